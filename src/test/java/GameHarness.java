import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Boots the MIDlet in MicroEmulator inside the test's JVM and drives ObrSW.instance. While a test
 * runs it holds the canvas's lock, so the loop's thread waits and only the test ticks.
 */
public abstract class GameHarness {
  /**
   * Math.abs(SHUFFLE_KEEP) % n is n - 1 for every n up to 16, so each shuffle leaves its array as
   * dealt.
   */
  static final int SHUFFLE_KEEP = 720719;
  static ObrSW app;
  static GameScreen game;
  /**
   * What startApp showed.
   */
  static Layout firstScreen;

  @Rule
  public final TestRule holdLoop = new TestRule() {
    public Statement apply(final Statement base, Description description) {
      return new Statement() {
        public void evaluate() throws Throwable {
          synchronized (app.timer) {
            base.evaluate();
          }
        }
      };
    }
  };

  @BeforeClass
  public static void boot() throws Exception {
    org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320", "ObrSW"});
    for (int wait = 0; wait < 400 && (ObrSW.instance == null || ObrSW.instance.screen == null); ++wait) {
      Thread.sleep(50);
    }

    app = ObrSW.instance;
    game = app.game;
    firstScreen = app.screen;
  }

  // One pass of the loop each: a tick, then a paint into the offscreen image.
  static void steps(int count) {
    for (int step = 0; step < count; ++step) {
      app.timer.step();
    }
  }

  static void press(int gameAction) {
    app.timer.keyPressed(app.timer.getKeyCode(gameAction));
  }

  static void press(int gameAction, int times) {
    for (int time = 0; time < times; ++time) {
      press(gameAction);
    }
  }

  // Every later nextInt() gives the values in turn, round and round.
  static void script(final int... values) {
    app.random = new Random() {
      private int next = 0;

      public int nextInt() {
        return values[this.next++ % values.length];
      }
    };
  }

  // New game from the menu's first item.
  static void newGame() {
    app.screen = new MenuScreen();
    press(Canvas.FIRE);
  }

  // Launches from state 20 and steps until the landing has started a stage.
  static void launch() {
    press(Canvas.FIRE);
    for (int step = 0; step < 400 && (game.state == 21 || game.state == 25); ++step) {
      steps(1);
    }
  }

  // Makes every square start stage, launches, and puts the track's stages back.
  static void landOn(int stage) {
    int[] map = ProgressTrack.stageMap.clone();
    for (int entry = 0; entry < map.length; ++entry) {
      ProgressTrack.stageMap[entry] = stage;
    }

    launch();
    ProgressTrack.stageMap = map;
  }

  // Steps until the state is reached, at most limit passes.
  static void stepUntilState(int state, int limit) {
    for (int step = 0; step < limit && game.state != state; ++step) {
      steps(1);
    }
  }

  // The colour the canvas shows at x, y.
  static int pixel(int x, int y) {
    Image screen = Image.createImage(240, 320);
    app.timer.paint(screen.getGraphics());
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 16777215;
  }

  static int privateInt(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return ((Number) field.get(owner)).intValue();
  }

  static Object privateField(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }
}
