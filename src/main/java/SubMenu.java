import javax.microedition.lcdui.Graphics;

/**
 * Name entry: up and down change the letter under the cursor, left and right move it.
 */
public final class SubMenu {
  /**
   * The letters up and down cycle through; the space lets a letter be blanked again.
   */
  private static final String LETTERS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  private final StringBuffer name = new StringBuffer();
  private final int font;
  private final byte maxLength;
  private int cursor = 0;
  private boolean cursorShown = true;

  public SubMenu(String text, int font, byte maxLength) {
    this.name.append(text);
    this.font = font;
    this.maxLength = maxLength;
  }

  public String getText() {
    return this.name.toString();
  }

  public void reset() {
    this.name.setLength(0);
    this.cursor = 0;
  }

  public void handleKey(int key) {
    switch (key) {
      case 0:
      case 4: {
        // The cursor may stand one past the last letter, on a blank that up or down fills.
        if (this.cursor == this.name.length()) {
          this.name.append(' ');
        }

        int letter = LETTERS.indexOf(this.name.charAt(this.cursor)) + (key == 0 ? 1 : -1);
        this.name.setCharAt(this.cursor, LETTERS.charAt((letter + LETTERS.length()) % LETTERS.length()));
        break;
      }
      case 1:
        if (this.cursor > 0) {
          --this.cursor;
        }
        break;
      case 3:
        if (this.cursor < this.name.length() && this.cursor + 1 < this.maxLength) {
          ++this.cursor;
        }
        break;
      default:
        break;
    }
  }

  // blinks the cursor, ten ticks on and ten off
  public void tick() {
    this.cursorShown = ObrSW.instance.timer.ticks / 10 % 2 == 0;
  }

  public void paint(Graphics g) {
    TextUtil text = ObrSW.instance.text;
    int cellWidth = 16;
    int left = 120 - this.maxLength * cellWidth / 2;
    g.setColor(0);
    g.fillRect(left - 8, 94, this.maxLength * cellWidth + 16, 70);
    text.font = 0;
    text.drawText(g, 12, 120, 100, 17);
    text.font = this.font;
    for (int cell = 0; cell < this.maxLength; ++cell) {
      int cellX = left + cell * cellWidth;
      if (cell < this.name.length()) {
        text.drawString(g, TextUtil.encode(String.valueOf(this.name.charAt(cell))), cellX + cellWidth / 2, 148, 33);
      }

      g.setColor(cell == this.cursor && this.cursorShown ? 16776960 : 6316128);
      g.fillRect(cellX + 2, 150, cellWidth - 4, 2);
    }
  }
}
