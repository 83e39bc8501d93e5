import javax.microedition.lcdui.Graphics;

/**
 * The result of a game: a heading, the score and the rank title for the level (0 the best).
 */
public final class MessageScreen implements Layout {
  /**
   * Text 13 is the title of level 0; the twelve titles follow in order.
   */
  private static final int FIRST_RANK_TEXT = 13;
  private final byte heading;
  private final byte level;
  private final int score;

  public MessageScreen(byte heading, byte level, int score) {
    this.heading = heading;
    this.level = level;
    this.score = score;
  }

  public void handleKey(int key) {
    if (key == 2) {
      ObrSW.instance.screen = new MenuScreen();
      ObrSW.instance.sprites.playSound((byte) 0, true);
    }
  }

  public void tick() {
  }

  public void paint(Graphics g) {
    ObrSW app = ObrSW.instance;
    TextUtil text = app.text;
    app.sprites.drawImage(g, (byte) 9, 0, 0, 20);
    app.sprites.drawSoftKey(g, 85, 0, 320, 36);
    g.setColor(0);
    g.fillRect(30, 60, 180, 130);
    text.font = 1;
    text.drawText(g, this.heading, 120, 72, 17);
    text.font = 0;
    text.drawText(g, 25, 120, 110, 17);
    text.font = 1;
    text.drawString(g, TextUtil.encode(String.valueOf(this.score)), 120, 128, 17);
    text.drawText(g, FIRST_RANK_TEXT + this.level, 120, 166, 17);
  }
}
