import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Images by id from /<id>.png, the soft-key labels, the menus, and the sounds /<id>.mid.
 */
public final class SpriteRenderer {
  public boolean soundEnabled = true;
  private final Image[] images = new Image[37];
  private Player player;

  // Each image is loaded the first time it is drawn and kept.
  private Image image(byte id) {
    if (this.images[id] == null) {
      try {
        this.images[id] = Image.createImage("/" + id + ".png");
      } catch (IOException e) {
        throw new RuntimeException("/" + id + ".png: " + e.getMessage());
      }
    }

    return this.images[id];
  }

  public void drawImage(Graphics g, byte id, int x, int y, int anchor) {
    g.drawImage(this.image(id), x, y, anchor);
  }

  public void drawRegion(Graphics g, byte id, int x, int y, int width, int height, int srcX, int srcY, int anchor) {
    g.drawRegion(this.image(id), srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, anchor);
  }

  public void drawSoftKey(Graphics g, int textId, int x, int y, int anchor) {
    TextUtil text = ObrSW.instance.text;
    text.font = 0;
    text.drawText(g, textId, x, y, anchor);
  }

  /**
   * The text ids of a menu's items. Menu 0 is the pause menu (sound, save and quit, quit, back),
   * menu 1 the main menu, which offers Continue only while a game is saved.
   */
  public int[] menuItems(byte menu) {
    if (menu == 0) {
      return new int[]{this.soundEnabled ? 5 : 7, 8, 10, 11};
    }

    if (GameFlags.hasSavedGame) {
      return new int[]{1, 2, 3, 4};
    }

    return new int[]{1, 3, 4};
  }

  // A box of items with index highlighted, and text id message under them unless it is -1.
  public void drawMenu(Graphics g, byte menu, int index, int message) {
    TextUtil text = ObrSW.instance.text;
    int[] items = this.menuItems(menu);
    int rowHeight = text.fontHeight(1) + 8;
    byte[][] lines = message == -1 ? new byte[0][] : text.wrapText(message, 164, 0);
    int height = items.length * rowHeight + lines.length * text.fontHeight(0) + 16;
    int top = 253 - height >> 1;
    g.setColor(0);
    g.fillRect(20, top, 200, height);
    g.setColor(5995988);
    g.drawRect(20, top, 199, height - 1);
    for (int item = 0; item < items.length; ++item) {
      int rowY = top + 8 + item * rowHeight;
      if (item == index) {
        g.setColor(3497109);
        g.fillRect(28, rowY, 184, rowHeight - 2);
      }

      text.font = 1;
      text.drawText(g, items[item], 120, rowY + (rowHeight - 2 >> 1), 3);
    }

    if (lines.length > 0) {
      text.font = 0;
      text.drawWrapped(g, lines, 120, top + 8 + items.length * rowHeight, 17, 0);
    }
  }

  // Stops what plays and plays sound id, while sound is on.
  public void playSound(byte id, boolean loop) {
    if (!this.soundEnabled) {
      return;
    }

    this.stopSound();
    try {
      this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/" + id + ".mid"), "audio/midi");
      if (loop) {
        this.player.setLoopCount(-1);
      }

      this.player.start();
    } catch (Exception e) {
      // A phone without audio plays on silently.
      this.player = null;
    }
  }

  public void stopSound() {
    if (this.player != null) {
      this.player.close();
      this.player = null;
    }
  }

  public void stopMusic() {
    this.stopSound();
  }
}
