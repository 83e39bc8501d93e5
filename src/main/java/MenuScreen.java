import javax.microedition.lcdui.Graphics;

/**
 * The main menu: New game, Continue while a game is saved, High scores and Exit.
 */
public final class MenuScreen implements Layout {
  private int index = 0;
  private boolean showScores = false;

  public void handleKey(int key) {
    ObrSW app = ObrSW.instance;
    // any key leaves the high scores
    if (this.showScores) {
      this.showScores = false;
      return;
    }

    int[] items = app.sprites.menuItems((byte) 1);
    switch (key) {
      case 0:
        this.index = (this.index + items.length - 1) % items.length;
        return;
      case 4:
        this.index = (this.index + 1) % items.length;
        return;
      case 2:
        break;
      default:
        return;
    }

    switch (items[this.index]) {
      case 1:
      case 2:
        // Continue keeps the loaded score, credits, bonus, cards and track.
        app.game.start(20, (byte) (items[this.index] == 1 ? 0 : 1));
        app.sprites.stopSound();
        app.game.needsRedraw = true;
        app.screen = app.game;
        return;
      case 3:
        this.showScores = true;
        return;
      case 4:
        // notifyDestroyed does not call destroyApp: it saves, silences and ends the loop here.
        app.destroyApp(true);
        app.notifyDestroyed();
        return;
      default:
        return;
    }
  }

  public void tick() {
  }

  public void paint(Graphics g) {
    ObrSW app = ObrSW.instance;
    app.sprites.drawImage(g, (byte) 9, 0, 0, 20);
    app.sprites.drawSoftKey(g, 85, 0, 320, 36);
    if (!this.showScores) {
      app.sprites.drawMenu(g, (byte) 1, this.index, -1);
      return;
    }

    TextUtil text = app.text;
    String[][] scores = app.game.highScores;
    text.font = 1;
    text.drawText(g, 3, 120, 16, 17);
    text.font = 0;
    for (int entry = 0; entry < 10; ++entry) {
      int rowY = 50 + entry * 22;
      text.drawString(g, TextUtil.encode(new StringBuffer().append(entry + 1).append(".").toString()), 40, rowY, 24);
      text.drawString(g, TextUtil.encode(scores[0][entry]), 48, rowY, 20);
      text.drawString(g, TextUtil.encode(scores[1][entry]), 210, rowY, 24);
    }
  }
}
