import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the shared parts once, shows the menu and starts the loop.
 */
public final class ObrSW extends MIDlet {
  public static ObrSW instance;
  public TextUtil text;
  public SpriteRenderer sprites;
  public SaveStore store;
  public MainCanvas timer;
  public Layout screen;
  public Random random = new Random();
  public GameScreen game;

  protected void startApp() {
    // startApp runs again after a pause: the parts are built only the first time.
    if (this.game == null) {
      instance = this;
      this.text = new TextUtil();
      this.sprites = new SpriteRenderer();
      this.store = new SaveStore();
      this.timer = new MainCanvas();
      // GameScreen's constructor reads text and sprites; start creates the track and the cards
      // that a saved game is loaded into.
      this.game = new GameScreen();
      this.game.start(20, (byte) 0);
      this.store.load();
      this.screen = new MenuScreen();
      this.timer.delay = 30;
      this.sprites.playSound((byte) 0, true);
      new Thread(this.timer).start();
    }

    Display.getDisplay(this).setCurrent(this.timer);
  }

  protected void pauseApp() {
    if (this.screen == this.game) {
      this.game.pause();
    }
  }

  protected void destroyApp(boolean unconditional) {
    this.store.save();
    this.sprites.stopSound();
    this.timer.running = false;
  }
}
