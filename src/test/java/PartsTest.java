/*
 * Runs against the booted MIDlet, with the harness holding the loop's lock. It checks how a credit
 * count is joined to its word, where drawString puts a text for each anchor, that text 73 wraps
 * into two lines fitting a 50-pixel tile, and that a track load reads the same bytes whether or
 * not it applies them. The anchor and wrap checks measure the bounding box of the non-white pixels
 * drawn into a fresh image. These tests set text.font and the game's credits, which stay changed
 * afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the game rests on in TextUtil and ProgressTrack: joined texts, anchors, wrapping, and
 * the track's save and load.
 */
public class PartsTest extends GameHarness {
  @Test
  public void creditCountJoinsItsWordWithASpace() {
    game.credits = 1;
    // Mode 1 keeps the credits set just above. The test expects creditsText to be rebuilt from
    // them: the singular word at 1 and the plural at 20.
    game.start(20, (byte) 1);
    assertArrayEquals(TextUtil.encode("1 credit"), game.creditsText);
    game.credits = 20;
    game.start(20, (byte) 1);
    assertArrayEquals(TextUtil.encode("20 credits"), game.creditsText);
  }

  @Test
  public void drawStringPlacesTheBlockByEveryAnchorGameScreenUses() {
    TextUtil text = app.text;
    text.font = 1;
    // The width is measured in font 1, the same font drawString uses here, so the expected left
    // edges match its shift.
    int width = text.stringWidth(text.getText(93), 1);
    int height = text.fontHeight(1);
    // Each row holds an anchor, the expected left and the expected top. For example, VCENTER at y
    // 100 expects a top of 100 - height / 2.
    int[][] cases = {
        {Graphics.HCENTER | Graphics.VCENTER, 120 - width / 2, 100 - height / 2},
        {Graphics.HCENTER | Graphics.TOP, 120 - width / 2, 100},
        {Graphics.LEFT | Graphics.TOP, 120, 100},
        {Graphics.HCENTER | Graphics.BOTTOM, 120 - width / 2, 100 - height},
        {Graphics.LEFT | Graphics.BOTTOM, 120, 100 - height}};
    for (int index = 0; index < cases.length; ++index) {
      // A fresh image for each case keeps ink from the previous case out of the box.
      Image image = Image.createImage(240, 200);
      text.drawText(image.getGraphics(), 93, 120, 100, cases[index][0]);
      int[] box = ink(image);
      // The ink's left edge may be up to two pixels off. Its top and bottom must lie within one
      // font height of the expected top.
      assertTrue("left, anchor " + cases[index][0], Math.abs(box[0] - cases[index][1]) <= 2);
      assertTrue("top, anchor " + cases[index][0], box[1] >= cases[index][2] && box[3] <= cases[index][2] + height);
    }
  }

  @Test
  public void hintsWrapToTwoLinesInsideTheFiftyPixelTile() {
    TextUtil text = app.text;
    text.font = 1;
    byte[][] lines = text.wrapText(73, 50, 1);
    assertEquals(2, lines.length);
    Image image = Image.createImage(240, 200);
    text.drawWrapped(image.getGraphics(), lines, 120, 100, Graphics.HCENTER | Graphics.VCENTER, -3);
    int[] box = ink(image);
    assertTrue(box[2] - box[0] < 50 && box[3] - box[1] < 40);
    assertTrue(box[0] >= 95 && box[1] >= 80 && box[3] <= 120);
  }

  @Test
  public void trackLoadReadsTheSameIntsWhetherItAppliesThemOrNot() throws Exception {
    ProgressTrack saved = new ProgressTrack();
    saved.position = 37;
    saved.lastPosition = 30;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    saved.save(out);
    saved.save(out);
    // Two saved copies are followed by a marker int, so the test can tell exactly how many bytes
    // the two loads used.
    out.writeInt(12345);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    ProgressTrack loaded = new ProgressTrack();
    loaded.load(in, false);
    // With apply false nothing changes, yet the first copy's eight bytes must still be read.
    assertEquals(0, loaded.position);
    loaded.load(in, true);
    assertEquals(37, loaded.position);
    assertEquals(30, loaded.lastPosition);
    // Reading the marker proves that each load took exactly two ints.
    assertEquals(12345, in.readInt());
  }

  // {left, top, right, bottom} of the pixels that are not the image's blank white.
  private static int[] ink(Image image) {
    int[] pixels = new int[image.getWidth() * image.getHeight()];
    image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    // The box starts inverted, so an image with no ink returns it unchanged.
    int[] box = {image.getWidth(), image.getHeight(), -1, -1};
    for (int pixel = 0; pixel < pixels.length; ++pixel) {
      if ((pixels[pixel] & 16777215) != 16777215) {
        // The pixels are row-major, so the index splits into x and y by the image width.
        int x = pixel % image.getWidth();
        int y = pixel / image.getWidth();
        box[0] = Math.min(box[0], x);
        box[1] = Math.min(box[1], y);
        box[2] = Math.max(box[2], x);
        box[3] = Math.max(box[3], y);
      }
    }

    return box;
  }
}
