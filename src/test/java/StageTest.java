import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Each stage started by a landing, played with the keys, and its winnings
 * counted into the score.
 */
public class StageTest extends GameHarness {
  @Test
  public void creditSquaresAddTwoOrThreeCreditsForThirtyEightTicks() {
    newGame();
    landOn(4);
    assertEquals(4, game.state);
    assertEquals(21, game.credits);
    steps(38);
    assertEquals(4, game.state);
    steps(1);
    assertEquals(20, game.state);
    landOn(5);
    assertEquals(5, game.state);
    assertEquals(23, game.credits);
  }

  @Test
  public void bonusSquareArmsTheBonusThenAddsACredit() {
    newGame();
    landOn(6);
    assertTrue(game.bonusReady);
    assertEquals(19, game.credits);
    stepUntilState(20, 60);
    landOn(6);
    assertTrue(game.bonusReady);
    assertEquals(19, game.credits);
  }

  @Test
  public void emptySquareWinsNothing() {
    newGame();
    landOn(8);
    assertEquals(8, game.state);
    stepUntilState(20, 60);
    assertEquals(0, game.score);
    assertEquals(19, game.credits);
  }

  @Test
  public void pairTilesPayTheSecondTileOfAValue() {
    script(SHUFFLE_KEEP);
    newGame();
    landOn(7);
    steps(39);
    // Dealt in order: tiles 6 to 8 hold the 3s.
    press(Canvas.RIGHT, 6);
    press(Canvas.FIRE);
    steps(8);
    assertEquals(0, game.winnings);
    press(Canvas.RIGHT);
    press(Canvas.FIRE);
    steps(8);
    assertEquals(1250, game.winnings);
    stepUntilState(20, 300);
    assertEquals(1250, game.score);
  }

  @Test
  public void fourWinnersPayEachUnusedFlip() throws Exception {
    script(SHUFFLE_KEEP);
    newGame();
    landOn(10);
    steps(39);
    // With the shuffle kept, the winners are gathered in the bottom row.
    press(Canvas.DOWN, 3);
    press(Canvas.FIRE);
    for (int tile = 0; tile < 3; ++tile) {
      press(Canvas.RIGHT);
      press(Canvas.FIRE);
    }

    assertEquals(4, game.foundCount);
    // the free reveals wait two seconds of wall-clock time
    Thread.sleep(2100);
    stepUntilState(20, 400);
    assertEquals(12 * 150, game.score);
  }

  @Test
  public void findTheNumberPaysEachUnusedFlip() throws Exception {
    script(SHUFFLE_KEEP);
    newGame();
    landOn(11);
    steps(39);
    // The number hides under tile 16; tile 1 is a miss.
    press(Canvas.FIRE);
    assertEquals(-1, game.firstPick);
    press(Canvas.RIGHT, 15);
    press(Canvas.FIRE);
    assertEquals(15, game.firstPick);
    Thread.sleep(2100);
    stepUntilState(20, 400);
    assertEquals(14 * 100, game.score);
  }

  @Test
  public void ladderPaysEachRowClimbedUntilTheOutSide() {
    newGame();
    landOn(12);
    // The light starts on the prize side and changes sides every `rows left` ticks.
    steps(40);
    press(Canvas.FIRE);
    steps(4);
    assertEquals(100, game.winnings);
    steps(4);
    press(Canvas.FIRE);
    steps(4);
    assertEquals(350, game.winnings);
    steps(3);
    press(Canvas.FIRE);
    steps(4);
    assertEquals(850, game.winnings);
    // the light is on Out now
    press(Canvas.FIRE);
    steps(4);
    assertTrue(game.roundOver);
    stepUntilState(20, 300);
    assertEquals(850, game.score);
  }

  @Test
  public void reelsPayTheMiddleRow() {
    newGame();
    landOn(13);
    steps(39);
    // Nine symbols a pull, row by row; the middle row is 1 1 1, then 3 3 3, 1 3 1, 4 1 0, 2 3 4.
    script(0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 3, 3, 3, 0, 0, 0, 0, 0, 0, 1, 3, 1, 0, 0, 0,
        0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 0, 2, 3, 4, 0, 0, 0);
    int[] totals = {2500, 4000, 5000, 5500, 5500};
    for (int pull = 0; pull < 5; ++pull) {
      press(Canvas.FIRE);
      assertFalse(game.rollPending);
      for (int step = 0; step < 300 && !game.rollPending; ++step) {
        steps(1);
      }

      assertEquals(totals[pull], game.winnings);
    }

    stepUntilState(20, 500);
    assertEquals(5500, game.score);
  }

  @Test
  public void diePaysFaceTimesSlotTimesOneHundred() {
    newGame();
    landOn(14);
    steps(39);
    // every die stops at face 4
    script(3);
    int[] totals = {400, 1200, 2400};
    for (int slot = 0; slot < 3; ++slot) {
      if (slot > 0) {
        press(Canvas.DOWN);
      }

      press(Canvas.FIRE);
      for (int step = 0; step < 100 && game.winnings < totals[slot]; ++step) {
        steps(1);
      }

      assertEquals(totals[slot], game.winnings);
    }

    // A key in the tick between the third die's stop and the round's end is ignored.
    press(Canvas.DOWN);
    stepUntilState(20, 500);
    assertEquals(2400, game.score);
  }

  @Test
  public void cardPairPaysThePrizeAndStaysUpOnTheNextVisit() {
    script(SHUFFLE_KEEP);
    newGame();
    landOn(2);
    assertEquals(15, game.state);
    steps(4);
    // Dealt in order: cards 1 and 2 are the 1s.
    press(Canvas.FIRE);
    press(Canvas.RIGHT);
    press(Canvas.FIRE);
    steps(20);
    // The prize shows with its stars, and the board's field keeps its colour round them.
    assertTrue(game.roundOver);
    assertEquals(3497109, pixel(211, 218));
    stepUntilState(20, 300);
    assertEquals(500, game.score);
    landOn(2);
    steps(4);
    press(Canvas.FIRE);
    assertEquals(-1, game.firstPick);
  }

  @Test
  public void cardBonusPairGivesTwoCreditsInsteadOfThePrize() {
    script(SHUFFLE_KEEP);
    newGame();
    landOn(1);
    steps(4);
    press(Canvas.RIGHT, 2);
    press(Canvas.FIRE);
    press(Canvas.RIGHT);
    press(Canvas.FIRE);
    steps(13);
    assertTrue(game.bonusFound);
    assertEquals(21, game.credits);
    stepUntilState(20, 300);
    assertEquals(0, game.score);
  }

  @Test
  public void eighthCardMissEndsTheVisitWithNothing() {
    script(SHUFFLE_KEEP);
    newGame();
    landOn(3);
    steps(4);
    // Cards 1 and 3 never match; a miss leaves the cursor on the second pick.
    for (int miss = 1; miss <= 8; ++miss) {
      assertEquals(15, game.state);
      press(Canvas.FIRE);
      press(miss % 2 == 1 ? Canvas.RIGHT : Canvas.LEFT, 2);
      press(Canvas.FIRE);
      steps(13);
    }

    assertEquals(20, game.state);
    assertEquals(0, game.score);
  }

  @Test
  public void pinnedCardStageComesBackDealtWithAPrize() {
    script(SHUFFLE_KEEP);
    newGame();
    landOn(2);
    steps(4);
    app.timer.keyPressed(Canvas.KEY_STAR);
    press(Canvas.FIRE);
    press(Canvas.RIGHT);
    press(Canvas.FIRE);
    stepUntilState(20, 300);
    launch();
    assertEquals(15, game.state);
    steps(4);
    // the pair on cards 5 and 6
    press(Canvas.RIGHT, 4);
    press(Canvas.FIRE);
    press(Canvas.RIGHT);
    press(Canvas.FIRE);
    stepUntilState(20, 300);
    assertEquals(500 + 100, game.score);
    app.timer.keyPressed(Canvas.KEY_STAR);
  }

  @Test
  public void clearedBoardLeadsToThreeOptionsThatStarPinsAndUnpins() {
    script(SHUFFLE_KEEP);
    newGame();
    landOn(0);
    steps(4);
    // # turns up all but the pair on cards 1 and 2, and matching it clears the board.
    app.timer.keyPressed(Canvas.KEY_POUND);
    press(Canvas.FIRE);
    press(Canvas.RIGHT);
    press(Canvas.FIRE);
    steps(13);
    assertEquals(16, game.state);
    app.timer.keyPressed(Canvas.KEY_STAR);
    steps(39);
    press(Canvas.FIRE);
    assertEquals(19 + 3, game.credits);
    stepUntilState(20, 30);
    launch();
    assertEquals(16, game.state);
    steps(39);
    press(Canvas.DOWN);
    press(Canvas.FIRE);
    stepUntilState(20, 300);
    assertEquals(3500, game.score);
    launch();
    steps(39);
    press(Canvas.DOWN, 2);
    press(Canvas.FIRE);
    stepUntilState(13, 30);
    assertEquals(13, game.state);
    app.timer.keyPressed(Canvas.KEY_STAR);
    assertFalse(game.autoResume);
  }

  @Test
  public void armedBonusDoublesWinningsExceptInTheCardStage() {
    script(SHUFFLE_KEEP);
    newGame();
    landOn(6);
    stepUntilState(20, 60);
    landOn(12);
    steps(40);
    press(Canvas.FIRE);
    steps(4);
    press(Canvas.FIRE);
    steps(4);
    assertEquals(100, game.winnings);
    assertEquals(200, countIntoScore(100));
    assertFalse(game.bonusReady);
    landOn(6);
    stepUntilState(20, 60);
    landOn(3);
    steps(4);
    press(Canvas.FIRE);
    press(Canvas.RIGHT);
    press(Canvas.FIRE);
    assertEquals(200 + 750, countIntoScore(25));
    assertTrue(game.bonusReady);
  }

  // Steps until launching resumes, checking that no tick moves more than step into the score.
  private static int countIntoScore(int step) {
    int largest = 0;
    for (int pass = 0; pass < 400 && game.state != 20; ++pass) {
      int before = game.score;
      steps(1);
      largest = Math.max(largest, game.score - before);
    }

    assertEquals(step, largest);
    return game.score;
  }
}
