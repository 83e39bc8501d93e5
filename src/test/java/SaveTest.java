/*
 * Drives the game through the shared harness to check the pause menu, saving and Continue, game
 * over and the high score table. The right soft key goes straight to app.timer.keyPressed to open
 * the pause menu, press moves through and picks menu items, and steps advances the game by ticks.
 * Each test then reads the static game, app and GameFlags state, and some read private fields by
 * reflection. Persistence is checked by clearing or resetting values in memory and calling
 * app.store.load to bring the saved ones back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The pause menu, Continue, the end of a game and the high scores.
 */
public class SaveTest extends GameHarness {
  /**
   * Raw key code that these tests send to app.timer.keyPressed to open the pause menu.
   */
  private static final int RIGHT_SOFT_KEY = -7;

  @Test
  public void pauseMenuTogglesSoundSavesOnlyBeforeALaunchQuitsAndResumes() {
    newGame();
    app.timer.keyPressed(RIGHT_SOFT_KEY);
    assertTrue(GameScreen.paused);
    boolean sound = app.sprites.soundEnabled;
    // The first pause item flips the sound setting, so a second FIRE puts it back before UP and
    // FIRE resume play.
    press(Canvas.FIRE);
    assertEquals(!sound, app.sprites.soundEnabled);
    press(Canvas.FIRE);
    press(Canvas.UP);
    press(Canvas.FIRE);
    assertFalse(GameScreen.paused);
    landOn(8);
    // After a landing the second pause item no longer saves: it leaves message 43 and stays on the
    // game screen.
    app.timer.keyPressed(RIGHT_SOFT_KEY);
    press(Canvas.DOWN);
    press(Canvas.FIRE);
    assertEquals(43, game.menuMessage);
    assertSame(game, app.screen);
    // The next item down quits to the menu, and no save exists because saving was refused.
    press(Canvas.DOWN);
    press(Canvas.FIRE);
    assertTrue(app.screen instanceof MenuScreen);
    assertFalse(GameFlags.hasSavedGame);
    // A fresh game with no landing yet lets the same item save before returning to the menu.
    newGame();
    app.timer.keyPressed(RIGHT_SOFT_KEY);
    press(Canvas.DOWN);
    press(Canvas.FIRE);
    assertTrue(app.screen instanceof MenuScreen);
    assertTrue(GameFlags.hasSavedGame);
  }

  @Test
  public void continueAfterARestartRestoresTheSavedGame() throws Exception {
    script(SHUFFLE_KEEP);
    newGame();
    // Landing on square 6 arms the bonus, and the card pair taken below adds 500, so the restore
    // can be checked by these values.
    landOn(6);
    stepUntilState(20, 60);
    landOn(2);
    steps(4);
    press(Canvas.FIRE);
    press(Canvas.RIGHT);
    press(Canvas.FIRE);
    stepUntilState(20, 300);
    int square = privateInt(privateField(game, "track"), "position");
    assertNotEquals(0, square);
    app.timer.keyPressed(RIGHT_SOFT_KEY);
    press(Canvas.DOWN);
    press(Canvas.FIRE);
    // as the MIDlet starts: a fresh game, then the saved one loaded, then the menu
    game.start(20, (byte) 0);
    assertEquals(0, privateInt(privateField(game, "track"), "position"));
    // Loading replaces the fresh game with the saved one.
    app.store.load();
    app.screen = new MenuScreen();
    // While a save exists Continue is the second menu item.
    press(Canvas.DOWN);
    press(Canvas.FIRE);
    assertSame(game, app.screen);
    assertEquals(500, game.score);
    assertEquals(18, game.credits);
    assertTrue(game.bonusReady);
    assertEquals(square, privateInt(privateField(game, "track"), "position"));
    byte[] cards = (byte[]) privateField(game, "cards");
    // The signs of the first three cards come back from the save: the pair taken is positive and
    // the third card is negative.
    assertTrue(cards[0] > 0 && cards[1] > 0 && cards[2] < 0);
  }

  @Test
  public void gameOverWithAHighScoreTakesANameAndKeepsIt() {
    // An empty table lets any final score rank.
    clearTable();
    newGame();
    // the last credit
    game.credits = 1;
    landOn(8);
    stepUntilState(24, 200);
    press(Canvas.FIRE);
    assertEquals(24, game.state);
    // These keys spell the name AB that is checked below.
    press(Canvas.UP);
    press(Canvas.RIGHT);
    press(Canvas.UP, 2);
    press(Canvas.FIRE);
    assertTrue(app.screen instanceof MessageScreen);
    steps(1);
    assertEquals("AB", game.highScores[0][0]);
    // Blanking the entry in memory shows that the load brings the name back from the store.
    game.highScores[0][0] = "";
    app.store.load();
    assertEquals("AB", game.highScores[0][0]);
    press(Canvas.FIRE);
    assertTrue(app.screen instanceof MenuScreen);
  }

  @Test
  public void gameOverWithoutAHighScoreShowsTheResult() {
    // Ten rows at 90000 mean a score from a single empty landing cannot rank.
    for (int entry = 0; entry < 10; ++entry) {
      game.highScores[0][entry] = "ACE";
      game.highScores[1][entry] = "90000";
    }

    newGame();
    game.credits = 1;
    landOn(8);
    // Steps are capped at 200 so a game that never ends fails the assertions instead of hanging.
    for (int step = 0; step < 200 && app.screen == game; ++step) {
      steps(1);
    }

    assertTrue(app.screen instanceof MessageScreen);
    assertEquals(23, game.state);
  }

  @Test
  public void highScoresShowFromTheMenuUntilAKey() {
    clearTable();
    app.screen = new MenuScreen();
    // With no save the menu holds items 1, 3 and 4, so one DOWN reaches the high scores.
    GameFlags.hasSavedGame = false;
    assertFalse(headingShown());
    press(Canvas.DOWN);
    press(Canvas.FIRE);
    assertTrue(headingShown());
    press(Canvas.FIRE);
    assertFalse(headingShown());
  }

  private static void clearTable() {
    for (int entry = 0; entry < 10; ++entry) {
      game.highScores[0][entry] = "";
      game.highScores[1][entry] = "";
    }
  }

  // True when the top rows of the screen hold the large font's colour: the High scores heading.
  private static boolean headingShown() {
    // Paints off screen at 240 by 320 and scans rows 10 to 39, masking off alpha before comparing
    // colours.
    Image screen = Image.createImage(240, 320);
    app.screen.paint(screen.getGraphics());
    int[] pixels = new int[240 * 30];
    screen.getRGB(pixels, 0, 240, 0, 10, 240, 30);
    for (int pixel = 0; pixel < pixels.length; ++pixel) {
      if ((pixels[pixel] & 16777215) == 16769024) {
        return true;
      }
    }

    return false;
  }
}
