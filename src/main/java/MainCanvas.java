import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The loop and the keys. Every screen paints into one offscreen image that is kept between frames,
 * because GameScreen repaints only what changed.
 */
public final class MainCanvas extends Canvas implements Runnable {
  /**
   * Milliseconds between ticks; the screens change it.
   */
  public int delay = 30;
  /**
   * Ticks since the screens last reset it; it goes up before each tick().
   */
  public int ticks;
  /**
   * destroyApp ends the loop.
   */
  volatile boolean running = true;
  private final Image buffer = Image.createImage(240, 320);

  public MainCanvas() {
    this.setFullScreenMode(true);
  }

  public void run() {
    while (this.running) {
      this.step();
      this.repaint();
      this.serviceRepaints();
      try {
        Thread.sleep(this.delay);
      } catch (InterruptedException e) {
        // the next pass comes early
      }
    }
  }

  // One pass of the loop. The lock keeps keys, and tests that hold it, out of the middle of a pass.
  synchronized void step() {
    ++this.ticks;
    ObrSW.instance.screen.tick();
    // A new Graphics each frame starts untranslated and unclipped, as a Canvas's paint does.
    ObrSW.instance.screen.paint(this.buffer.getGraphics());
  }

  protected synchronized void paint(Graphics g) {
    g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  protected synchronized void keyPressed(int keyCode) {
    ObrSW app = ObrSW.instance;
    switch (keyCode) {
      case -6:
        app.screen.handleKey(2);
        return;
      case -7:
        // The right soft key opens and closes the pause menu in play; elsewhere it selects.
        if (app.screen != app.game) {
          app.screen.handleKey(2);
        } else if (GameScreen.paused) {
          app.game.resume();
        } else {
          app.game.pause();
        }
        return;
      case KEY_POUND:
        app.game.revealRemaining();
        return;
      case KEY_STAR:
        // Pins the stage being played so that every landing goes back to it, or unpins it. The
        // card stage (15) is entered as stage 0, which deals it and sets its prize.
        app.game.resumeState = (byte) (app.game.state == 15 ? 0 : app.game.state);
        app.game.autoResume = !app.game.autoResume;
        return;
      default:
        break;
    }

    switch (this.getGameAction(keyCode)) {
      case UP:
        app.screen.handleKey(0);
        break;
      case LEFT:
        app.screen.handleKey(1);
        break;
      case FIRE:
        app.screen.handleKey(2);
        break;
      case RIGHT:
        app.screen.handleKey(3);
        break;
      case DOWN:
        app.screen.handleKey(4);
        break;
      default:
        break;
    }
  }
}
