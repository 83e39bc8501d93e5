import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The 56 squares round the play area: the edge cells of a 15 × 15 grid of 16-pixel cells,
 * clockwise from square 0 at the top left.
 */
public final class ProgressTrack {
  /**
   * By power level 0 to 9: the tick delay of a move (more power, faster) and how many squares it
   * carries the token (more power, farther).
   */
  public static int[] stepDelays = {120, 110, 100, 90, 80, 70, 60, 50, 40, 30};
  public static int[] stepTargets = {6, 10, 14, 18, 22, 26, 30, 35, 40, 45};
  /**
   * The stage a landing starts: index 0 for square 0, 28 - square / 2 for the others. 0 to 3 are
   * the card stage with prizes 100, 250, 500 and 750.
   */
  public static int[] stageMap = {0, 8, 4, 12, 1, 7, 5, 8, 13, 2, 10, 4, 6, 11, 8, 3, 14, 5, 7, 4, 12, 8, 1, 10, 6, 13, 4, 11, 14};
  /**
   * A colour by stage, so each square shows the stage it starts.
   */
  private static final int[] STAGE_COLORS = {16765184, 16750848, 16737792, 16724736, 3135282, 1087568, 13382655,
      3381759, 8421504, 0, 16711935, 6750054, 16776960, 65535, 16777215};
  public int position = 0;
  public int lastPosition = 0;
  /**
   * Squares a tick moves the token.
   */
  public int step = 1;

  public void reset() {
    this.position = 0;
    this.lastPosition = 0;
  }

  public void paint(Graphics g) {
    // While a move runs, lastPosition is where it started: the squares from there to the token
    // are lit.
    int lit = (this.position - this.lastPosition + 56) % 56;
    for (int square = 0; square < 56; ++square) {
      int x = squareX(square);
      int y = squareY(square);
      int stage = square == 0 ? stageMap[0] : stageMap[28 - (square >> 1)];
      g.setColor((square - this.lastPosition + 56) % 56 <= lit && lit > 0 ? 16777215 : 0);
      g.fillRect(x, y, 16, 16);
      g.setColor(STAGE_COLORS[stage]);
      g.fillRect(x + 2, y + 2, 12, 12);
    }

    g.setColor(16711680);
    g.fillArc(squareX(this.position) + 3, squareY(this.position) + 3, 10, 10, 0, 360);
    g.setColor(0);
    g.drawArc(squareX(this.position) + 3, squareY(this.position) + 3, 9, 9, 0, 360);
  }

  public void save(DataOutputStream out) throws IOException {
    out.writeInt(this.position);
    out.writeInt(this.lastPosition);
  }

  // Reads the same two ints whether or not they are applied, so what follows stays aligned.
  public void load(DataInputStream in, boolean apply) throws IOException {
    int savedPosition = in.readInt();
    int savedLast = in.readInt();
    if (apply) {
      this.position = savedPosition;
      this.lastPosition = savedLast;
    }
  }

  private static int squareX(int square) {
    if (square <= 14) {
      return square * 16;
    }

    if (square <= 28) {
      return 224;
    }

    if (square <= 42) {
      return (42 - square) * 16;
    }

    return 0;
  }

  private static int squareY(int square) {
    if (square <= 14) {
      return 0;
    }

    if (square <= 28) {
      return (square - 14) * 16;
    }

    if (square <= 42) {
      return 224;
    }

    return (56 - square) * 16;
  }
}
