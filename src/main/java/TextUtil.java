/*
 * Reads /texts.txt as UTF-8, splits it at newlines into texts 1 to 95 and keeps each one as glyph
 * indexes, the positions of its characters in GLYPHS. To draw, each index is turned back into its
 * character and drawn one char at a time with drawChar, moving right by that char's width, so
 * stringWidth and drawString agree on every width. wrapText breaks a text at glyph 5 into lines,
 * and drawWrapped stacks them. The public font field picks both the font and the colour for
 * drawString, lineHeight and drawWrapped, so callers set it before they draw.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The texts, kept as glyph indexes, and the two fonts that draw them. Line N of /texts.txt is text N.
 */
public final class TextUtil {
  /**
   * Every character a text may hold. The space is glyph 5: GameScreen joins a count and its word
   * with (byte) 5.
   */
  private static final String GLYPHS = "!',-. 0123456789:?+()/ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
  private static final Font[] FONTS = {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)};
  /**
   * One colour per font, with the same index as FONTS.
   */
  private static final int[] COLORS = {16777215, 16769024};
  /**
   * 0 the small font, 1 the large bold one.
   */
  public int font = 0;
  /**
   * Slot 0 is never filled from the file, because reading starts at id 1. Lines past the 95th are
   * dropped.
   */
  private byte[][] texts = new byte[96][];

  public TextUtil() {
    StringBuffer read = new StringBuffer();
    try {
      InputStream in = this.getClass().getResourceAsStream("/texts.txt");
      InputStreamReader reader = new InputStreamReader(in, "UTF-8");
      for (int c = reader.read(); c != -1; c = reader.read()) {
        read.append((char) c);
      }

      reader.close();
    } catch (Exception e) {
      // Without the file every text stays empty.
    }

    String all = read.toString();
    int id = 1;
    int lineStart = 0;
    // The loop runs to all.length() inclusive so that a last line with no trailing newline is
    // still stored. For example, "Ab\ncd" gives text 1 "Ab" and text 2 "cd". A '\r' left by CRLF
    // line ends is not in GLYPHS, so it encodes as a trailing space.
    for (int index = 0; index <= all.length(); ++index) {
      if (index == all.length() || all.charAt(index) == '\n') {
        if (id < this.texts.length) {
          this.texts[id] = encode(all.substring(lineStart, index));
        }

        ++id;
        lineStart = index + 1;
      }
    }

    // After this, ids 0 to 95 never hold null; unused ids read as empty.
    for (id = 0; id < this.texts.length; ++id) {
      if (this.texts[id] == null) {
        this.texts[id] = new byte[0];
      }
    }
  }

  // Characters missing from the glyph table become spaces.
  public static byte[] encode(String s) {
    byte[] glyphs = new byte[s.length()];
    for (int index = 0; index < glyphs.length; ++index) {
      int glyph = GLYPHS.indexOf(s.charAt(index));
      // GLYPHS has 74 characters, so every index from 0 to 73 fits in a byte.
      glyphs[index] = (byte) (glyph < 0 ? 5 : glyph);
    }

    return glyphs;
  }

  public static byte[] concat(byte[] a, byte[] b, byte between) {
    // The result is a, then one between glyph, then b. For example, "1" and "credit" joined by 5
    // give "1 credit".
    byte[] joined = new byte[a.length + 1 + b.length];
    System.arraycopy(a, 0, joined, 0, a.length);
    joined[a.length] = between;
    System.arraycopy(b, 0, joined, a.length + 1, b.length);
    return joined;
  }

  public byte[] getText(int id) {
    return this.texts[id];
  }

  public int fontHeight(int font) {
    return FONTS[font].getHeight();
  }

  public int charHeight(int font) {
    // This is the baseline offset from the top, not the full line height.
    return FONTS[font].getBaselinePosition();
  }

  public int lineHeight() {
    return this.fontHeight(this.font);
  }

  public int stringWidth(byte[] s, int font) {
    int width = 0;
    for (int index = 0; index < s.length; ++index) {
      width += FONTS[font].charWidth(GLYPHS.charAt(s[index]));
    }

    return width;
  }

  public void drawText(Graphics g, int id, int x, int y, int anchor) {
    this.drawString(g, this.texts[id], x, y, anchor);
  }

  // Places the block by the anchor itself, since lcdui's drawString refuses VCENTER.
  public void drawString(Graphics g, byte[] s, int x, int y, int anchor) {
    Font current = FONTS[this.font];
    // HCENTER shifts x left by half the width, rounding down: a width of 41 at x 120 starts at
    // 100. Without HCENTER or RIGHT, x is the left edge. Any vertical flag other than VCENTER or
    // BOTTOM, BASELINE included, draws from the top.
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= this.stringWidth(s, this.font) >> 1;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= this.stringWidth(s, this.font);
    }

    if ((anchor & Graphics.VCENTER) != 0) {
      y -= current.getHeight() >> 1;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= current.getHeight();
    }

    g.setFont(current);
    g.setColor(COLORS[this.font]);
    for (int index = 0; index < s.length; ++index) {
      char c = GLYPHS.charAt(s[index]);
      g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
      x += current.charWidth(c);
    }
  }

  // Breaks text id at its spaces into lines no wider than width.
  public byte[][] wrapText(int id, int width, int font) {
    byte[] s = this.texts[id];
    // There can be at most one line per space plus one, so s.length + 1 slots always suffice.
    byte[][] lines = new byte[s.length + 1][];
    int count = 0;
    int lineStart = 0;
    int lastSpace = -1;
    for (int index = 0; index <= s.length; ++index) {
      if (index == s.length || s[index] == 5) {
        byte[] candidate = slice(s, lineStart, index);
        // A break happens only when the line up to this word is too wide and an earlier space
        // exists after lineStart. A single word wider than width stays whole on its own line. For
        // example, with "aa bb cc", if "aa bb cc" is too wide but "aa bb" fits, the line is "aa
        // bb" and the next starts at "cc".
        if (this.stringWidth(candidate, font) > width && lastSpace > lineStart) {
          lines[count++] = slice(s, lineStart, lastSpace);
          lineStart = lastSpace + 1;
        }

        lastSpace = index;
      }
    }

    // The remainder is always added, so an empty text gives one empty line.
    lines[count++] = slice(s, lineStart, s.length);
    byte[][] result = new byte[count][];
    System.arraycopy(lines, 0, result, 0, count);
    return result;
  }

  // Draws the lines one under another, gap pixels apart, the block placed by the anchor.
  public void drawWrapped(Graphics g, byte[][] lines, int x, int y, int anchor, int gap) {
    int step = this.lineHeight() + gap;
    // The last line adds no gap. A negative gap overlaps the lines: with 2 lines of height 20 and
    // a gap of -3, the step is 17 and the block is 37 high.
    int height = lines.length * step - gap;
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= height >> 1;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= height;
    }

    // Only the horizontal part of the anchor is kept, because the vertical placement of the whole
    // block was done above.
    int across = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
    for (int line = 0; line < lines.length; ++line) {
      this.drawString(g, lines[line], x, y + line * step, across | Graphics.TOP);
    }
  }

  private static byte[] slice(byte[] s, int from, int to) {
    byte[] part = new byte[to - from];
    System.arraycopy(s, from, part, 0, part.length);
    return part;
  }
}
