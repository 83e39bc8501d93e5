import javax.microedition.lcdui.Graphics;

/**
 * A screen the loop shows: MainCanvas hands it the keys (0 up, 1 left, 2 fire, 3 right, 4 down),
 * ticks it and paints it.
 */
public interface Layout {
  /**
   * [0] the x and [1] the y of the 11 stars round the card stage's prize, in the coordinates of
   * the 217-pixel frame. They ring the digits drawn at 108, 88 (about 90 × 41) without touching
   * them.
   */
  int[][] STAR_POSITIONS = {
      {14, 91, 168, 30, 152, 14, 168, 30, 152, 52, 130},
      {14, 14, 14, 52, 52, 90, 90, 132, 132, 170, 170}};

  void handleKey(int key);

  void tick();

  void paint(Graphics g);
}
