/**
 * Flags shared by the play screen, the menu and the save store.
 */
public final class GameFlags {
  /**
   * True while a game is saved, so the menu offers Continue.
   */
  public static boolean hasSavedGame = false;
}
