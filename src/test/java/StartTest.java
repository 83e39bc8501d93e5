/*
 * Checks that the menu offers Continue only while a save exists, and that a new game waits with a
 * power level that swings between 0 and 9. It also checks that a launch moves the token by the
 * step count for that level, taking one credit, and opens the stage that ProgressTrack.stageMap
 * gives for the square.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The MIDlet starts on the menu, a new game waits with the meter swinging, and a
 * launch lands on the stage that the track gives.
 */
public class StartTest extends GameHarness {
  @Test
  public void startShowsTheMenuWithContinueOnlyWhileSaved() {
    assertTrue(firstScreen instanceof MenuScreen);
    GameFlags.hasSavedGame = false;
    assertArrayEquals(new int[]{1, 3, 4}, app.sprites.menuItems((byte) 1));
    GameFlags.hasSavedGame = true;
    assertArrayEquals(new int[]{1, 2, 3, 4}, app.sprites.menuItems((byte) 1));
    // The flag is static, so it is reset here to keep other tests free of a save.
    GameFlags.hasSavedGame = false;
  }

  @Test
  public void newGameWaitsWithTheMeterSwinging() throws Exception {
    newGame();
    assertEquals(app.game, app.screen);
    assertEquals(20, game.state);
    assertEquals(0, game.score);
    assertEquals(20, game.credits);
    assertFalse(game.bonusReady);
    assertEquals(29, game.tickerText);
    int highest = 0;
    boolean fellBack = false;
    // The level is read by reflection each tick: it must stay within 0 to 9, reach 9 within 20
    // ticks and drop at least once.
    int last = privateInt(game, "powerLevel");
    for (int step = 0; step < 20; ++step) {
      steps(1);
      int level = privateInt(game, "powerLevel");
      assertTrue(level >= 0 && level <= 9);
      highest = Math.max(highest, level);
      fellBack |= level < last;
      last = level;
    }

    assertEquals(9, highest);
    assertTrue(fellBack);
  }

  @Test
  public void launchGoesAsFarAsTheMeterSaysAndStartsTheStageUnderTheToken() throws Exception {
    newGame();
    steps(5);
    int level = privateInt(game, "powerLevel");
    Object track = privateField(game, "track");
    int from = privateInt(track, "position");
    press(Canvas.FIRE);
    assertEquals(21, game.state);
    // The first step's delay comes from the level at the moment of the press.
    assertEquals(ProgressTrack.stepDelays[level], app.timer.delay);
    int slowest = app.timer.delay;
    // Both states 21 and 25 count as the token still moving, and the delay must grow past its
    // starting value.
    while (game.state == 21 || game.state == 25) {
      steps(1);
      slowest = Math.max(slowest, app.timer.delay);
    }

    int square = privateInt(track, "position");
    // The track wraps at 56 squares, so from square 50 a target of 10 lands on square 4.
    assertEquals((from + ProgressTrack.stepTargets[level]) % 56, square);
    assertTrue(slowest > ProgressTrack.stepDelays[level]);
    assertEquals(19, game.credits);
    // Squares other than 0 index the map at 28 minus half the square, so square 10 uses entry 23,
    // and stages 0 to 3 all open state 15.
    int stage = square == 0 ? ProgressTrack.stageMap[0] : ProgressTrack.stageMap[28 - square / 2];
    assertEquals(stage < 4 ? 15 : stage, game.state);
  }
}
