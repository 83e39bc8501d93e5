import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The menu's Exit saves and ends the MIDlet.
 */
public class ExitTest extends GameHarness {
  @Test
  public void exitSavesAndEndsTheMidlet() throws Exception {
    GameFlags.hasSavedGame = false;
    game.highScores[0][0] = "EXIT";
    game.highScores[1][0] = "5";
    app.screen = new MenuScreen();
    // up from New game wraps to Exit
    press(Canvas.UP);
    press(Canvas.FIRE);
    game.highScores[0][0] = "";
    app.store.load();
    assertEquals("EXIT", game.highScores[0][0]);
    // Once the test lets go of the canvas, the loop has ended: no more ticks.
    app.timer.wait(300);
    int ticks = app.timer.ticks;
    app.timer.wait(300);
    assertEquals(ticks, app.timer.ticks);
  }
}
