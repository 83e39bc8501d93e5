/*
 * Runs a board game screen. A power meter swings between 0 and 9, a key press sends a token around
 * a 56-space track by a distance tied to the meter, and the landing space opens a stage or a
 * credit panel. The stages are a memory board, three tile boards, a reel machine, a dice game, a
 * five-row two-column game and a three-way choice. tick() advances whatever the state field names,
 * handleKey() routes input for that state, and paint() draws it, skipping unchanged areas unless
 * needsRedraw is set. Stage winnings are counted into score by finishRound(), and control then
 * returns to the meter in state 20; with no credits left the game goes to a game-over panel and
 * then to name entry or a message screen. saveState() and loadState() use the same field order,
 * and loadState() needs start() to have run first so the card array and track exist.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen implements Layout {
  /**
   * Labels for the five rows of the state 12 game, top to bottom. Row r shows prizeLabels[r],
   * which equals what tick() adds when rounds is r + 1: rounds 5 adds 100, the bottom row.
   */
  private final String[] prizeLabels = {"1500", "750", "500", "250", "100"};
  /**
   * Y of the top row of 4x4 board cells, relative to the board frame. It is computed once in the
   * constructor from the font height, so the grid and title fit inside the 217-pixel frame.
   */
  private static int boardTop;
  /**
   * Y for board titles, centred in the space between the frame's inner edge and boardTop.
   */
  private static int titleY;
  /**
   * Current screen state; tick(), handleKey() and paint() each switch on it. enterStage() turns
   * stages 0 to 3 into 15, so those values do not remain.
   */
  public int state = -1;
  public int credits;
  public int score;
  public int winnings;
  private int menuIndex = 0;
  /**
   * Left edge of the scrolling ticker. setTicker() places it, usually at 240, the screen's right
   * edge, and tick() decreases it.
   */
  private int tickerX;
  /**
   * Meter reading from 0 to 9, stepped by advancePower(). It selects the move length and the move
   * delay from ProgressTrack's tables, and which sound playMoveSound() uses.
   */
  private int powerLevel;
  /**
   * Tick count saved by pause() and put back by resume(), so timed sequences continue where they
   * stopped.
   */
  private int pausedTicks;
  /**
   * Meaning depends on state. In states 7, 10, 11 and 15 it is a board index from 0 to 15, or -1
   * once that board's pick is settled. In states 14 and 16 it is the selected slot or option, from
   * 1 to 3. In state 12 it is the toggling column, 0 or 1.
   */
  private int cursor;
  /**
   * Face shown by the rolling die, from 0 to 5; it is drawn as dieFace + 1.
   */
  private byte dieFace;
  /**
   * Counter reused by several stages: the rows left in state 12 (5 down to 0), the pulls taken in
   * state 13 (0 to 5), and the passes of the die through face 0 in state 14.
   */
  private byte rounds;
  private int lastWin = 0;
  /**
   * Face, from 0 to 5, that the rolling die stops on; it is drawn at random when a roll starts.
   */
  private int targetFace;
  /**
   * Track spaces moved so far in the current move, compared with
   * ProgressTrack.stepTargets[powerLevel] to end the move.
   */
  private int travelled = 0;
  /**
   * Is 0 while the state 12 column toggles, and 1 from the key press until the result has been
   * applied. While it is 1, handleKey() ignores keys.
   */
  private byte phase = 0;
  public byte resumeState = -1;
  /**
   * One entry per dice slot. It is negative (-1, -2, -3) before that slot is rolled, 0 while
   * rolling, and 1 to 6 once the die has stopped on that face.
   */
  private byte[] claimed;
  public byte[] creditsText;
  /**
   * Y at which each fast-spinning reel's strip is drawn. tick() wraps it from past 142 back to 13.
   */
  private int[] reelY = {13, 33, 43};
  /**
   * Scroll offset of each reel's symbol cells, which grows only once the reel's speed is 11 or
   * less. Reel 0 slows every tick, so it adds 11 + 10 + ... + 1 = 66 and comes to rest at -3 + 66
   * = 63.
   */
  private int[] reelOffset = {-3, -3, -3};
  /**
   * Pixels each reel moves per tick. It starts at 22 and drops by one on each of the reel's
   * slowing ticks until it reaches 0.
   */
  private byte[] reelSpeed = {22, 22, 22};
  /**
   * A reel slows only on ticks divisible by its entry. At first reel 0 slows every tick, reel 1
   * every second tick and reel 2 every third; when a reel stops, the next one takes its period.
   */
  private int[] reelStopTicks = {1, 2, 3};
  /**
   * Symbols 0 to 4, indexed [row][reel]. Row 1 is the line reelPrize() pays on, and symbol 1 is
   * the symbol it treats apart.
   */
  private byte[][] reelSymbols = {{-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}};
  public boolean resultShown = false;
  public boolean bonusReady = false;
  public boolean doublePending = false;
  public boolean doubleMarked = false;
  public boolean autoResume = false;
  public boolean showSoftKey = true;
  /**
   * Static, so every instance shares it. While it is set, tick() does nothing and handleKey()
   * drives only the pause menu.
   */
  public static boolean paused = false;
  public boolean roundOver = false;
  /**
   * Direction of the meter: true while advancePower() counts down.
   */
  private boolean levelDown;
  /**
   * True while state 13 waits for a pull. It is cleared as the reels start and set again when the
   * result display ends.
   */
  public boolean rollPending = true;
  public boolean showIntro = false;
  private boolean flashing = false;
  public int tickerText = -1;
  public int softKeyText = 93;
  public int menuMessage = -1;
  public SubMenu inputField = null;
  private ProgressTrack track = null;
  private TextUtil text;
  private SpriteRenderer sprites;
  public String[][] highScores = new String[2][10];
  public byte[] slotFlags = new byte[24];
  public int[] slotValues = new int[24];
  /**
   * Requests a full repaint; paint() clears it at the end of each frame. While it is false, the
   * helpers that check it skip the background, the frame and unchanged cells, so any change
   * outside the cursor cells needs it set or the old image stays.
   */
  boolean needsRedraw = true;
  /**
   * Board cell the cursor just left, or -1. paint() redraws its outline in the frame colour to
   * erase the old highlight.
   */
  int lastCursor = -1;
  /**
   * Prize per face in state 7, indexed by face - 1; finding a second tile of face 5 pays 5000.
   */
  private final int[] pairPrizes;
  public byte missCount;
  public boolean bonusFound;
  public boolean blink;
  public boolean revealing;
  /**
   * Memory board of 16 cards, each a face from 1 to 8: negative while face down, positive once
   * turned. It persists across visits and saves until all 16 are matched.
   */
  private byte[] cards;
  /**
   * Board for states 7, 10 and 11, with the same sign rule as cards: negative means face down.
   */
  private byte[] tiles;
  /**
   * Index of the first turned card or tile, or -1 when there is none; secondPick works the same
   * way for the second.
   */
  public byte firstPick;
  public byte secondPick;
  /**
   * Cards matched so far, counted two per pair; 16 means the board is cleared.
   */
  private byte matchTotal;
  /**
   * Winning cell for state 11, from 0 to 15.
   */
  private byte targetSlot;
  /**
   * Bonus steps paid so far once the winning tiles are found in states 10 and 11.
   */
  private byte flipsUsed;
  /**
   * Starts at 16 and drops by one per flip, so it ends up as the number of tiles still face down.
   * The bonus pays one step per such tile.
   */
  private byte flipLimit;
  /**
   * Winning tiles turned so far in state 10; four ends the search.
   */
  public byte foundCount;
  /**
   * Prize of the current memory visit. prepareBoard(15) copies it from winnings, and drawBoard()
   * shows it in large digits after the turn.
   */
  private int roundPrize;
  /**
   * Frame of the reveal animation in state 7; the tile turns once this passes 2.
   */
  private byte peekTicks;
  /**
   * Time of the winning flip in states 10 and 11. Bonus steps wait until more than 2000 ms have
   * passed since it.
   */
  public long revealTime;

  public GameScreen() {
    byte[][] sequences = new byte[][]{{22, 21}, {22, 25, 21}, {22, 23, 26, 21}, {23, 26, 21, 21}, {26, 21, 21, 21}};
    this.pairPrizes = new int[]{10, 250, 1250, 2500, 5000};
    this.cards = null;
    this.revealTime = 0L;
    for (byte slot = 0; slot < 24; ++slot) {
      this.slotValues[slot] = 0;
      this.slotFlags[slot] = -1;
    }

    for (int entry = 0; entry < 10; ++entry) {
      this.highScores[0][entry] = "";
      this.highScores[1][entry] = "";
    }

    // Text and sprite helpers come from ObrSW.instance, which must already hold them when a
    // GameScreen is built.
    this.text = ObrSW.instance.text;
    this.sprites = ObrSW.instance.sprites;
    // Centres the four 40-pixel rows (160 pixels) and the title inside the 217-pixel frame. With a
    // font height of 15: (217 - 15 - 16 - 160 - 2) / 2 = 12, and 12 + 6 + 2 + 15 + 2 gives 37.
    boardTop = (217 - this.text.fontHeight(1) - 16 - 160 - 2) / 2 + 6 + 2 + this.text.fontHeight(1) + 2;
    // With the same font height, 8 + (37 - 6 - 2 - 15) / 2 = 15, halfway between the frame's inner
    // edge and the grid.
    titleY = 8 + (boardTop - 6 - 2 - this.text.fontHeight(1)) / 2;
  }

  /**
   * Resets the per-game fields and enters startState. Mode 0 starts a new game with 20 credits, a
   * score of 0, no bonus, a reset track and a freshly shuffled memory board. Any other mode keeps
   * the score, credits, bonus, track and board already held, such as those read by loadState().
   */
  public final void start(int startState, byte mode) {
    this.cursor = 0;
    this.softKeyText = 93;
    this.powerLevel = 0;
    this.winnings = 0;
    this.lastWin = 0;
    this.phase = 0;
    this.state = startState;
    if (mode == 0) {
      this.score = 0;
      this.credits = 20;
      this.bonusReady = false;
    }

    this.roundOver = false;
    this.levelDown = false;
    this.doubleMarked = false;
    paused = false;
    this.showIntro = false;
    this.flashing = false;
    this.showSoftKey = true;
    this.tickerText = -1;
    this.menuMessage = -1;
    // Text 28 follows the number only when exactly one credit is left; every other count uses text
    // 27.
    if (this.credits == 1) {
      this.creditsText = TextUtil.concat(TextUtil.encode(String.valueOf(this.credits)), this.text.getText(28), (byte) 5);
    } else {
      this.creditsText = TextUtil.concat(TextUtil.encode(String.valueOf(this.credits)), this.text.getText(27), (byte) 5);
    }

    // The track is built on the first start only; later starts reset it only for a new game.
    if (this.track == null) {
      this.track = new ProgressTrack();
    } else if (mode == 0) {
      this.track.reset();
    }

    this.initBoard(mode);
    // A fresh claimed array is made on each start, and enterStage(14) fills it before the dice
    // game reads it.
    this.claimed = new byte[3];
    if (mode == 0) {
      this.setTicker(29, 240, false);
      return;
    }

    this.setTicker(9, 240, false);
  }

  /**
   * Routes a key to the pause menu or to the current state. Keys 0 and 4 step backward and forward
   * (by one option, or by a board row of four), keys 1 and 3 step by one board cell, and key 2
   * selects.
   */
  public final void handleKey(int key) {
    // The pause menu has four entries, 0 to 3, and wraps at both ends.
    if (paused) {
      switch (key) {
        case 0:
          --this.menuIndex;
          if (this.menuIndex < 0) {
            this.menuIndex = 3;
            return;
          }
          break;
        case 2:
          switch (this.menuIndex) {
            case 0:
              this.sprites.soundEnabled = !this.sprites.soundEnabled;
              return;
            case 1:
              // Saving is allowed only from the meter, state 20. Elsewhere the menu shows message
              // 43 and stays open.
              if (this.state != 20) {
                this.menuMessage = 43;
                this.sprites.playSound((byte) 6, false);
                return;
              }

              // Marks a saved game before asking the store to save. It then leaves through state
              // 23, which hides the ticker, to a new MenuScreen with the timer delay set to 30.
              GameFlags.hasSavedGame = true;
              ObrSW.instance.store.save();
              this.changeState(23);
              ObrSW.instance.screen = new MenuScreen();
              this.sprites.playSound((byte) 0, true);
              this.menuMessage = -1;
              ObrSW.instance.timer.delay = 30;
              return;
            case 2:
              this.menuMessage = -1;
              // Quitting without saving clears hasSavedGame and leaves the same way.
              GameFlags.hasSavedGame = false;
              this.changeState(23);
              ObrSW.instance.screen = new MenuScreen();
              this.sprites.playSound((byte) 0, true);
              ObrSW.instance.timer.delay = 30;
              return;
            case 3:
              this.menuMessage = -1;
              this.resume();
              return;
            default:
              return;
          }
        case 4:
          this.menuIndex = (this.menuIndex + 1) % 4;
          return;
        default:
          break;
      }
      return;
    }

    // Outside the pause menu, keys are ignored while an intro shows, while the state 12 result is
    // being applied, while a round is ending, and while a stage's opening picture is up.
    if (!this.showIntro && this.phase != 1 && !this.roundOver && !this.flashing) {
      switch (this.state) {
        case 4:
        case 5:
        case 6:
        case 8:
          return;
        case 7:
        case 10:
        case 11:
        case 15:
          this.moveCursor(key);
          return;
        case 12:
          // Freezes the column. With ticks reset, tick() applies the prize or the loss for the
          // current cursor when ticks reaches 1.
          if (key == 2) {
            this.phase = 1;
            ObrSW.instance.timer.ticks = 0;
            return;
          }
          break;
        case 13:
          // Allows only five pulls per visit. Once rollPending clears, keys wait until the reels
          // have stopped and the result has shown.
          if (this.rollPending && this.rounds < 5) {
            if (key == 2) {
              // Order matters here: shuffleSymbols() resets the reel speeds and ticks, and only
              // then does rollPending become false, which lets tick() spin the reels.
              this.shuffleSymbols();
              ++this.rounds;
              this.setTicker(-1, 0, true);
              this.showSoftKey = false;
              this.rollPending = !this.rollPending;
              return;
            }
            break;
          }
          return;
        case 14:
          // Here cursor runs 1 to 3 and selects claimed[cursor - 1]; it is 0 from the third die's
          // stop until the next tick ends the round. A value of 0 means that slot's die is still
          // rolling, so every key is ignored until it stops.
          if (this.cursor == 0 || this.claimed[this.cursor - 1] == 0) {
            return;
          }

          switch (key) {
            case 0:
              --this.cursor;
              if (this.cursor <= 0) {
                this.cursor = 3;
              }
              break;
            case 2:
              if (this.claimed[this.cursor - 1] > 0) {
                return;
              }

              // Starts this slot's roll with a random stop face and a fresh pass count. Setting
              // claimed to 0 makes tick() advance this die and blocks other keys until it stops.
              if (this.claimed[this.cursor - 1] < 0) {
                this.claimed[this.cursor - 1] = 0;
                this.dieFace = 0;
                this.targetFace = Math.abs(ObrSW.instance.random.nextInt()) % 6;
                this.rounds = 0;
                ObrSW.instance.timer.ticks = 1;
                this.showSoftKey = false;
              }
              break;
            case 4:
              // Cycles 1, 2, 3, 1; key 0 above cycles the other way.
              this.cursor = (this.cursor + 1) % 4;
              if (this.cursor == 0) {
                this.cursor = 1;
              }
              break;
            default:
              break;
          }
          return;
        case 16:
          // Allows one choice per visit: roundOver and resultShown lock the options after the
          // first press.
          if (!this.roundOver && !this.resultShown) {
            switch (key) {
              case 0:
                --this.cursor;
                if (this.cursor <= 0) {
                  this.cursor = 3;
                }
                return;
              case 2:
                ObrSW.instance.timer.ticks = 0;
                this.roundOver = true;
                this.resultShown = true;
                this.showSoftKey = false;
                // Option 2 sets a fixed prize of 3500, counted out by finishRound(). Option 1 adds
                // three credits at once. Option 3 does nothing here, and tick() later opens the
                // reel stage.
                if (this.cursor == 2) {
                  this.winnings = 3500;
                  return;
                }

                if (this.cursor == 1) {
                  this.sprites.playSound((byte) 8, false);
                  this.credits += 3;
                  this.creditsText = TextUtil.concat(TextUtil.encode(String.valueOf(this.credits)), this.text.getText(27), (byte) 5);
                }
                return;
              case 4:
                this.cursor = (this.cursor + 1) % 4;
                if (this.cursor == 0) {
                  this.cursor = 1;
                }
                return;
              default:
                return;
            }
          }
          return;
        case 20:
          switch (key) {
            case 2:
              // With no credits the key does nothing, and tick() ends the game on its next run.
              if (this.credits > 0) {
                this.travelled = 0;
                // Starts a move. It records the start space, sets the timer delay for the current
                // meter level, and switches to state 21, where tick() advances the token.
                this.track.lastPosition = this.track.position;
                ObrSW.instance.timer.delay = ProgressTrack.stepDelays[this.powerLevel];
                ObrSW.instance.timer.ticks = 0;
                this.state = 21;
                this.showSoftKey = false;
                this.setTicker(30, 240, true);
                this.sprites.stopSound();
                this.playMoveSound(true);
              }
              break;
            default:
              break;
          }
          return;
        case 24:
          if (this.inputField != null) {
            // A name made only of spaces is not accepted; the key goes to the text field instead.
            if (key == 2 && !"".equals(this.inputField.getText().trim())) {
              this.recordScore(this.inputField.getText());
              ObrSW.instance.screen = new MessageScreen((byte) 40, this.levelForScore(), this.score);
              return;
            }

            this.inputField.handleKey(key);
            return;
          }
          break;
        default:
          break;
      }
      return;
    }
  }

  /**
   * Advances one step of the current state. Paused ticks do nothing. An intro lasts until ticks
   * passes 38, or 3 on the memory board.
   */
  public final void tick() {
    if (paused) {
      return;
    }

    if (this.showIntro) {
      if (ObrSW.instance.timer.ticks > 38 || this.state == 15 && ObrSW.instance.timer.ticks > 3) {
        this.showIntro = false;
        this.showSoftKey = true;
      }

      this.needsRedraw = true;
      return;
    }

    // The scrolling ticker moves 2 pixels every tick, and 4 while a round ends, the token moves, or
    // a pull is awaited.
    if (this.tickerText != -1) {
      this.tickerX -= 2;
      if (this.roundOver || this.state == 21 || this.rollPending && this.state == 13) {
        this.tickerX -= 2;
      }
    }

    switch (this.state) {
      case 4:
      case 5:
        // Credit and bonus panels (states 4, 5, 6 and 8) stay up until ticks passes 38, then
        // return to the meter.
        if (ObrSW.instance.timer.ticks > 38) {
          this.changeState(20);
          return;
        }
        break;
      case 6:
        if (ObrSW.instance.timer.ticks > 38) {
          this.changeState(20);
          return;
        }
        break;
      case 7:
      case 10:
      case 11:
        if (this.flashing && ObrSW.instance.timer.ticks > 38) {
          this.showSoftKey = true;
          this.flashing = false;
          this.needsRedraw = true;
        }

        this.updateRound();
        return;
      case 8:
        if (ObrSW.instance.timer.ticks > 38) {
          this.changeState(20);
          return;
        }
        break;
      case 12:
        if (this.roundOver) {
          this.finishRound();
          return;
        }

        if (this.flashing && ObrSW.instance.timer.ticks > 38) {
          this.showSoftKey = true;
          this.flashing = false;
        }

        // Phase 1 spans a few ticks. At tick 1 the press result is applied; on any tick after 3
        // the round either ends or moves to the next row.
        if (this.phase == 1) {
          if (ObrSW.instance.timer.ticks == 1) {
            if (this.cursor == 0) {
              this.showSoftKey = false;
              this.sprites.playSound((byte) 6, false);
              return;
            }

            this.sprites.stopSound();
            this.sprites.playSound((byte) 7, false);
            // Prize for the current row: rounds 5 pays 100 and rounds 1 pays 1500, matching
            // prizeLabels[rounds - 1].
            switch (this.rounds) {
              case 1:
                this.winnings += 1500;
                break;
              case 2:
                this.winnings += 750;
                break;
              case 3:
                this.winnings += 500;
                break;
              case 4:
                this.winnings += 250;
                break;
              case 5:
                this.winnings += 100;
                break;
              default:
                break;
            }
            return;
          }

          if (ObrSW.instance.timer.ticks > 3) {
            if (this.cursor == 0) {
              ObrSW.instance.timer.delay = 30;
              this.roundOver = true;
              this.phase = 0;
            } else {
              // A win moves up one row and flips the column. After the win at rounds 1 the count
              // reaches 0 and the round ends, so the largest total is 100 + 250 + 500 + 750 + 1500
              // = 3100.
              --this.rounds;
              if (this.rounds <= 0) {
                ObrSW.instance.timer.delay = 30;
                this.roundOver = true;
                this.showSoftKey = false;
              } else {
                this.cursor = (this.cursor + 1) % 2;
              }

              this.phase = 0;
            }

            ObrSW.instance.timer.ticks = 0;
            return;
          }
          break;
        }

        // While waiting, the column flips whenever ticks is a multiple of rounds: every 5 ticks on
        // the bottom row, and every tick on the top row.
        if (this.rounds != 0 && ObrSW.instance.timer.ticks % this.rounds == 0 && this.phase == 0) {
          this.cursor = (this.cursor + 1) % 2;
          return;
        }
        break;
      case 13:
        if (this.roundOver) {
          this.finishRound();
          return;
        }

        if (this.rollPending) {
          // After the fifth pull's result display has reset ticks, the round ends when ticks
          // reaches 32.
          if (this.rounds == 5 && ObrSW.instance.timer.ticks == 32) {
            this.roundOver = true;
            ObrSW.instance.timer.ticks = 0;
            return;
          }
          break;
        }

        // Each tick moves every reel by its speed. Offsets move only once the speed is 11 or less,
        // which is when paint() switches from the fast strip to separate symbol cells.
        for (byte reel = 0; reel < 3; ++reel) {
          this.reelY[reel] += this.reelSpeed[reel];
          if (this.reelSpeed[reel] <= 11) {
            this.reelOffset[reel] += this.reelSpeed[reel];
          }

          // The speed > 0 test keeps a stopped reel at 0. The later branches for reel 2 run only
          // once reel 2 has stopped.
          if (ObrSW.instance.timer.ticks % this.reelStopTicks[reel] == 0 && this.reelSpeed[reel] > 0) {
            this.reelSpeed[reel]--;
            // Once a reel stops, the next reel slows at the stopped reel's rate, so reel 1 goes
            // from every second tick to every tick.
            if (this.reelSpeed[reel] == 0 && reel < 2) {
              this.reelStopTicks[reel + 1] = this.reelStopTicks[reel];
            }

            // the last reel has stopped: pay out
            if (reel == 2 && this.reelSpeed[reel] == 0) {
              this.lastWin = this.reelPrize();
              this.resultShown = true;
              if (this.lastWin > 0) {
                this.sprites.playSound((byte) 7, false);
              } else {
                this.sprites.playSound((byte) 6, false);
              }

              this.winnings += this.lastWin;
              // Delay 30 and ticks 0 start the result display. After that, resultShown blinks on
              // even ticks, and tick 10 prepares the next pull.
              ObrSW.instance.timer.delay = 30;
              ObrSW.instance.timer.ticks = 0;
            }
          } else if (ObrSW.instance.timer.ticks == 10 && reel == 2 && this.reelSpeed[reel] == 0) {
            this.rollPending = true;
            this.showSoftKey = true;
            this.resultShown = false;
            this.lastWin = 0;
            ObrSW.instance.timer.ticks = 0;
            // After the fifth pull no soft key is offered, and the rollPending branch above ends
            // the round.
            if (this.rounds == 5) {
              this.showSoftKey = false;
            }

            this.setTicker(46 + this.rounds, 240, true);
          } else if (reel == 2 && this.reelSpeed[reel] == 0 && ObrSW.instance.timer.ticks % 2 == 0) {
            this.resultShown = !this.resultShown;
          }

          if (this.reelY[reel] > 142) {
            this.reelY[reel] = 13;
          }
        }
        return;
      case 14: {
        int claimedCount = 0;
        this.needsRedraw = true;
        // claimedCount is taken before this tick's claim, which is why the claim below tests
        // claimedCount + 1.
        for (byte slot = 0; slot < 3; ++slot) {
          if (this.claimed[slot] > 0) {
            ++claimedCount;
          }
        }

        if (this.roundOver) {
          this.finishRound();
          return;
        }

        // Once all three dice have stopped, the tick after the last claim sets roundOver, and
        // finishRound() takes over on the next tick.
        if (claimedCount >= 3) {
          ObrSW.instance.timer.ticks = 0;
          this.roundOver = true;
          this.showSoftKey = false;
          return;
        }

        // The die advances on even ticks, and only for the selected slot while it rolls. rounds
        // rises each time the face leaves 0, so at least one full pass is shown. For a stop face
        // of 3, the faces shown are 1, 2, 3, 4, 5, 0, 1, 2, 3, and the die stops on the ninth step
        // with a claim of 4.
        if (ObrSW.instance.timer.ticks % 2 == 0 && this.rounds < 3 && this.claimed[this.cursor - 1] == 0) {
          if (this.dieFace == 0) {
            ++this.rounds;
          }

          this.dieFace = (byte) ((this.dieFace + 1) % 6);
          if (this.rounds >= 2 && this.dieFace == this.targetFace) {
            this.claimed[this.cursor - 1] = (byte) (this.dieFace + 1);
            // The prize is face times slot number times 100: face 4 in slot 2 adds 4 * 2 * 100 =
            // 800, matching the "x 200" label drawn beside that slot.
            this.winnings += (this.dieFace + 1) * this.cursor * 100;
            this.sprites.playSound((byte) 7, false);
            if (claimedCount + 1 >= 3) {
              // Setting cursor to 0 hides the highlight and makes handleKey() ignore keys until
              // the round ends.
              this.cursor = 0;
              this.showSoftKey = false;
              return;
            }

            this.showSoftKey = true;
            return;
          }
        }
        break;
      }
      case 15:
        this.updateRound();
        return;
      case 16:
        this.needsRedraw = true;
        if (this.flashing && ObrSW.instance.timer.ticks > 38) {
          this.showSoftKey = true;
          this.flashing = false;
          this.needsRedraw = true;
        }

        // Options 1 and 3 blink the result until ticks reaches 10 and then act. Option 2 runs
        // finishRound() every tick, while blinking, to count out its prize.
        if (this.roundOver) {
          if (this.cursor == 2) {
            this.finishRound();
            this.resultShown = !this.resultShown;
            return;
          }

          if (ObrSW.instance.timer.ticks < 10) {
            this.resultShown = !this.resultShown;
            return;
          }

          this.resultShown = false;
          switch (this.cursor) {
            case 1:
              this.roundOver = false;
              this.changeState(20);
              return;
            case 2:
              return;
            case 3:
              // Option 3 opens the reel stage with a fresh set of five pulls.
              this.state = 13;
              this.enterStage(this.state);
              break;
            default:
              break;
          }
        }
        break;
      case 20:
        // The meter keeps swinging every tick while credits remain. At zero the game ends with a
        // sound, and ticks restarts for the panel that state 23 shows.
        if (this.credits > 0) {
          this.advancePower();
        } else {
          this.changeState(23);
          this.sprites.playSound((byte) 5, false);
          ObrSW.instance.timer.ticks = 0;
        }

        this.needsRedraw = true;
        return;
      case 21:
        // The move ends once the distance reaches the target for the meter level, and state 25
        // settles the landing on the next tick.
        if (this.travelled >= ProgressTrack.stepTargets[this.powerLevel]) {
          this.state = 25;
          ObrSW.instance.timer.delay = 30;
          ObrSW.instance.timer.ticks = 0;
          this.playMoveSound(false);
        } else {
          // Position wraps at 56, so the token can pass space 0.
          this.track.position = (this.track.position + this.track.step) % 56;
          this.travelled += this.track.step;
          // slow down for the last quarter of the move
          if (this.travelled > ProgressTrack.stepTargets[this.powerLevel] * 3 / 4) {
            // Each tick in that last quarter lengthens the delay, by 20 above level 4 or by 15
            // otherwise, and the step drops to 1. For a target of 20, this starts once more than
            // 15 spaces have been covered.
            if (this.powerLevel > 4) {
              ObrSW.instance.timer.delay += 20;
            } else {
              ObrSW.instance.timer.delay += 15;
            }

            this.track.step = 1;
          }
        }

        this.needsRedraw = true;
        return;
      case 23:
        if (ObrSW.instance.timer.ticks > 38) {
          // Name entry follows only when qualifiesForHighScore() allows it, and hasSavedGame is
          // cleared either way because this game has ended.
          if (this.qualifiesForHighScore()) {
            this.state = 24;
            if (this.inputField == null) {
              // The name field is built once and reset on later games.
              this.inputField = new SubMenu("", 1, (byte) 12);
            } else {
              this.inputField.reset();
            }

            this.softKeyText = 85;
          } else {
            ObrSW.instance.screen = new MessageScreen((byte) 40, this.levelForScore(), this.score);
          }

          GameFlags.hasSavedGame = false;
          return;
        }
        break;
      case 24:
        this.inputField.tick();
        return;
      case 25:
        // The move's credit is taken here on landing, not when the key is pressed.
        --this.credits;
        if (this.credits == 1) {
          this.creditsText = TextUtil.concat(TextUtil.encode(String.valueOf(this.credits)), this.text.getText(28), (byte) 5);
        } else {
          this.creditsText = TextUtil.concat(TextUtil.encode(String.valueOf(this.credits)), this.text.getText(27), (byte) 5);
        }

        this.travelled = 0;
        // Two spaces share one stage entry: space p reads stageMap[28 - p / 2]. Space 10 reads
        // entry 23, spaces 54 and 55 read entry 1, and space 1 reads entry 28, while space 0 is
        // sent to entry 0 instead.
        if (this.track.position == 0) {
          this.state = ProgressTrack.stageMap[0];
        } else {
          this.state = ProgressTrack.stageMap[28 - (this.track.position >> 1)];
        }

        // When autoResume is set, resumeState replaces the stage the token landed on.
        if (this.resumeState != -1 && this.autoResume) {
          this.state = this.resumeState;
        }

        this.enterStage(this.state);
        return;
      default:
        break;
    }
  }

  // Moves the power meter back and forth between 0 and 9.
  private void advancePower() {
    // From 0 the level climbs one per call to 9, then falls back to 0, giving 0, 1, ..., 9, 8,
    // ..., 0, 1. levelDown turns on when 9 is reached and off when 0 is reached.
    if (this.levelDown) {
      --this.powerLevel;
      if (this.powerLevel <= 0) {
        this.levelDown = false;
        return;
      }
    } else {
      ++this.powerLevel;
      if (this.powerLevel >= 9) {
        this.levelDown = true;
      }
    }
  }

  /**
   * Draws the frame for the current state. With needsRedraw set it redraws the whole background
   * image and the track. Otherwise it redraws only a region of the background image and the parts
   * that change, leaving the rest of the last frame in place.
   */
  public final void paint(Graphics g) {
    if (this.needsRedraw) {
      this.sprites.drawImage(g, (byte) 9, 0, 0, 20);
      this.text.font = 0;
      this.text.drawText(g, 93, 120, 116, 3);
    } else {
      this.sprites.drawRegion(g, (byte) 9, 0, 253, 240, 67, 0, 253, 0);
    }

    // The track is shown behind the meter, the move, the landing, the panels, game over and name
    // entry, and under the pause menu, an intro or an opening picture.
    if ((paused || this.showIntro || this.flashing || this.state == 24 || this.state == 23 || this.state == 25 || this.state == 20 || this.state == 21 || this.state == 5 || this.state == 6 || this.state == 4 || this.state == 8)
        && this.needsRedraw) {
      this.track.paint(g);
    }

    g.setClip(0, 0, 240, 320);
    if (this.tickerText != -1 && !paused) {
      this.text.font = 0;
      this.text.drawText(g, this.tickerText, this.tickerX, 281, 20);
    }

    // The pause menu is drawn over everything else and ends the frame early, clearing needsRedraw
    // itself.
    if (paused) {
      this.sprites.drawMenu(g, (byte) 0, this.menuIndex, this.menuMessage);
      this.sprites.drawSoftKey(g, 90, 160, 320, 36);
      this.sprites.drawSoftKey(g, 85, 0, 320, 36);
      this.needsRedraw = false;
      return;
    }

    this.text.font = 0;
    if (this.needsRedraw) {
      this.text.drawString(g, this.creditsText, 120, 198, 3);
    }

    this.text.font = 1;
    // The score is redrawn on every frame, whether or not needsRedraw is set.
    this.text.drawString(g, TextUtil.encode(String.valueOf(this.score)), 182, 264, 3);
    if (this.bonusReady && !this.doubleMarked && this.needsRedraw) {
      this.text.font = 0;
      this.text.drawText(g, 31, 120, 206, 17);
    }

    // Meter marker: a black 7x10 box stepped 7 pixels per level from x 84, so level 9 starts at x
    // 147, with a coloured 5x8 box inside it.
    if (this.needsRedraw) {
      g.setColor(0);
      g.fillRect(84 + this.powerLevel * 7, 78, 7, 10);
      g.setColor(5930192);
      g.fillRect(84 + this.powerLevel * 7 + 1, 79, 5, 8);
    }

    if (this.showIntro) {
      this.sprites.drawImage(g, (byte) 18, 71, 94, 20);
      return;
    }

    if (this.state != 23 && this.state != 24 && !this.showIntro && this.state != 25) {
      this.sprites.drawSoftKey(g, 6, 160, 320, 36);
    }

    if (this.showSoftKey && this.state != 25 && this.state != 23 && this.state != 24) {
      this.sprites.drawSoftKey(g, this.softKeyText, 0, 320, 36);
    }

    switch (this.state) {
      case 4:
        this.drawResultPanel(g, this.state);
        break;
      case 5:
        this.drawResultPanel(g, this.state);
        break;
      case 6:
        this.sprites.drawImage(g, (byte) 25, 71, 94, 20);
        break;
      case 7:
        if (this.flashing) {
          this.sprites.drawImage(g, (byte) 31, 71, 94, 20);
          break;
        }

        this.drawStatusBar(g);
        this.drawBoard(g);
        break;
      case 8:
        this.drawResultPanel(g, this.state);
        break;
      case 10:
        if (this.flashing) {
          this.sprites.drawImage(g, (byte) 29, 71, 94, 20);
          break;
        }

        this.drawStatusBar(g);
        this.drawBoard(g);
        break;
      case 11:
        if (this.flashing) {
          this.sprites.drawImage(g, (byte) 32, 71, 94, 20);
          break;
        }

        this.drawStatusBar(g);
        this.drawBoard(g);
        break;
      case 12: {
        if (this.flashing) {
          this.sprites.drawImage(g, (byte) 30, 71, 94, 20);
          return;
        }

        this.drawStatusBar(g);
        this.drawBackground(g);
        // Board drawing uses coordinates relative to the 217-pixel frame, shifted 11 right (half
        // of 240 - 217, rounded down) and 18 down. Each path must undo the shift before it
        // returns.
        g.translate(11, 18);
        this.drawFrame(g, 3160959);
        if (this.needsRedraw) {
          g.setColor(15658734);
          g.drawRect(68, 8, 70, 200);
          g.setColor(16365056);
          g.fillRect(69, 9, 69, 199);
        }

        for (byte row = 0; row < 5; ++row) {
          // Without a full redraw, only the active row and the row below it are repainted. The
          // active row is index rounds - 1, or row 0 once rounds is 0.
          if (this.needsRedraw || row + 1 == this.rounds || row == this.rounds) {
            int rowY = 38 + row * 28;
            g.setClip(33, rowY, 70, 28);
            // The active row's left cell is drawn from the sprite shifted 28 pixels further up
            // when cursor is 1, and its right cell 84 up instead of 56 when cursor is 0, which
            // marks the lit side.
            if (this.cursor == 1 && (row + 1 == this.rounds || row == this.rounds && this.rounds == 0)) {
              this.sprites.drawImage(g, (byte) 24, 68, rowY - 28, 17);
            } else {
              this.sprites.drawImage(g, (byte) 24, 68, rowY, 17);
            }

            g.setClip(0, 0, 240, 320);
            this.text.font = 1;
            this.text.drawString(g, TextUtil.encode(this.prizeLabels[row]), 67, rowY + 13, 3);
            g.setClip(104, rowY, 70, 28);
            if (this.cursor == 0 && (row + 1 == this.rounds || row == this.rounds && this.rounds == 0)) {
              this.sprites.drawImage(g, (byte) 24, 139, rowY - 84, 17);
            } else {
              this.sprites.drawImage(g, (byte) 24, 139, rowY - 56, 17);
            }

            g.setClip(0, 0, 240, 320);
            this.text.font = 1;
            this.text.drawText(g, 60, 138, rowY + 13, 3);
          }
        }

        g.translate(-11, -18);
        break;
      }
      case 13: {
        this.drawBackground(g);
        g.translate(11, 18);
        this.drawFrame(g, 7733366);
        // While waiting for a pull, the reel stage draws a still screen and returns early. It
        // clears needsRedraw itself because the last line of paint() is skipped.
        if (this.rollPending) {
          g.translate(-11, -18);
          this.drawStatusBar(g);
          g.translate(11, 18);
          this.sprites.drawImage(g, (byte) 22, 108, 7, 17);
          g.setColor(9315611);
          g.fillRect(7, 52, 203, 140);
          this.sprites.drawImage(g, (byte) 16, 108, 54, 17);
          g.setColor(7798896);
          g.fillRect(7, 192, 203, 18);
          this.text.font = 1;
          this.text.drawText(g, 45, 114, 211, 33);
          g.translate(-11, -18);
          this.needsRedraw = false;
          return;
        }

        g.translate(-11, -18);
        this.sprites.drawImage(g, (byte) 19, 0, 253, 20);
        this.text.font = 1;
        this.text.drawString(g, TextUtil.encode(String.valueOf(this.lastWin)), 46, 264, 3);
        g.translate(11, 18);
        this.sprites.drawImage(g, (byte) 22, 108, 7, 17);
        int clipTop = 0;
        int clipHeight = 0;
        for (byte reel = 0; reel < 3; ++reel) {
          // Slow reels draw three symbol cells, each 27 pixels tall, clipped at the window top, y
          // 64. Each cell draws the symbol strip shifted up by symbol * 27, so the chosen symbol
          // shows.
          if (this.reelSpeed[reel] <= 11) {
            // slow reel: draw each symbol cell clipped to the window
            for (byte row = 0; row < 3; ++row) {
              int cellY = this.reelOffset[reel] + row * 27;
              clipTop = 64 > cellY ? 64 : cellY;
              clipHeight = cellY + 27 - 64 > 27 ? 27 : cellY + 27 - 64;
              // A cell lying wholly above the window gets a clip height of 0.
              if (clipHeight < 0 || this.reelOffset[reel] + row * 27 + 27 < 64) {
                clipHeight = 0;
              }

              g.setClip(22 + reel * 63, clipTop, 43, clipHeight);
              this.sprites.drawImage(g, (byte) 15, 22 + reel * 63 + 21, this.reelOffset[reel] + row * 27 - this.reelSymbols[row][reel] * 27, 17);
            }

            // The part of the 78-pixel window below the last cell is filled from the top of the
            // strip.
            clipTop += clipHeight;
            g.setClip(22 + reel * 63, clipTop, 43, 78 - (clipTop - 64));
            this.sprites.drawImage(g, (byte) 15, 22 + reel * 63 + 21, clipTop, 17);
          } else {
            // Fast reels draw the strip at reelY across the whole 43x78 window. Once reelY passes
            // 60, a second copy with anchor 33 (HCENTER | BOTTOM in MIDP) is drawn at the same y
            // to cover the area above it.
            clipTop = 64;
            clipHeight = 78;
            g.setClip(22 + reel * 63, 64, 43, 78);
            this.sprites.drawImage(g, (byte) 15, 22 + reel * 63 + 21, this.reelY[reel], 17);
            if (this.reelY[reel] > 60) {
              this.sprites.drawImage(g, (byte) 15, 22 + reel * 63 + 21, this.reelY[reel], 33);
            }
          }
        }

        g.translate(-11, -18);
        g.setClip(0, 0, 240, 320);
        break;
      }
      case 14: {
        this.drawStatusBar(g);
        this.drawBackground(g);
        g.translate(11, 18);
        this.drawFrame(g, 8933472);
        for (byte slot = 0; slot < 3; ++slot) {
          int slotY = 35 + slot * 54;
          this.text.font = 1;
          this.text.drawString(g, TextUtil.encode(new StringBuffer().append("x ").append((slot + 1) * 100).toString()), 138,
              slotY + (39 - this.text.charHeight(1) >> 1), 17);
          // A stopped die shows its claimed face, a rolling die shows dieFace + 1, and an unrolled
          // slot shows a blank region of the sheet.
          if (this.claimed[slot] > 0) {
            this.drawDie(g, this.claimed[slot], 60, slotY);
          } else if (this.claimed[slot] == 0) {
            this.drawDie(g, this.dieFace + 1, 60, slotY);
          } else {
            this.sprites.drawRegion(g, (byte) 10, 60, slotY, 40, 38, 0, 160, 20);
          }

          // The yellow box marks the selected slot, except while its die rolls or after the round
          // has ended.
          if (slot == this.cursor - 1 && this.claimed[slot] != 0 && !this.roundOver) {
            g.setColor(16776960);
            g.drawRect(58, slotY - 2, 41, 40);
          }
        }

        g.translate(-11, -18);
        break;
      }
      case 15:
        this.drawBoard(g);
        break;
      case 16:
        if (this.flashing) {
          this.sprites.drawImage(g, (byte) 33, 71, 94, 20);
          break;
        }

        this.drawBackground(g);
        g.translate(11, 18);
        this.drawFrame(g, 3497109);
        this.text.font = 1;
        this.text.drawText(g, 63, 120, titleY, 17);
        for (byte option = 0; option < 3; ++option) {
          int optionY = 40 + option * 54;
          // The chosen option's halo is hidden while resultShown is set, so it blinks as tick()
          // toggles that flag.
          if (option == this.cursor - 1 && !this.resultShown) {
            g.setColor(13144072);
            g.fillRoundRect(20, optionY - 2, 176, 52, 35, 35);
          }

          g.setColor(10336);
          g.fillRoundRect(22, optionY, 172, 48, 35, 35);
          g.setClip(24, optionY + 5, 45, 37);
          this.sprites.drawImage(g, (byte) 14, 24, optionY + 5 - option * 37, 20);
          g.setClip(0, 0, 240, 320);
          this.text.font = 1;
          // Centres one text line in the 48-pixel option box; option 3 centres two lines the same
          // way.
          byte textOffset = (byte) (48 - this.text.lineHeight() >> 1);
          switch (option) {
            case 0:
              this.text.drawText(g, 64, 70, optionY + textOffset, 20);
              break;
            case 1:
              this.text.drawText(g, 65, 70, optionY + textOffset, 20);
              break;
            case 2: {
              byte twoLineOffset = (byte) (48 - this.text.lineHeight() * 2 >> 1);
              this.text.drawText(g, 94, 70, optionY + twoLineOffset, 20);
              this.text.drawText(g, 66, 70, optionY + twoLineOffset + this.text.lineHeight(), 20);
              break;
            }
            default:
              break;
          }
        }

        g.translate(-11, -18);
        break;
      case 21:
      case 25:
        this.sprites.drawImage(g, (byte) 18, 71, 94, 20);
        break;
      case 23:
        this.drawResultPanel(g, 23);
        break;
      case 24:
        if (this.inputField != null) {
          this.inputField.paint(g);
        }
        break;
      default:
        break;
    }

    // Each full path ends by clearing needsRedraw, so the next frame redraws only what changed.
    this.needsRedraw = false;
  }

  /**
   * Resets the round fields and sets up the stage the token landed on. Stages 0 to 3 all become
   * the memory board (15), with a prize of 100, 250, 500 or 750. Stages 4 and 5 add credits, and 6
   * grants the bonus, or a credit if the bonus is already held. Stage 8 only sets a ticker, 7, 10
   * and 11 deal their tile boards, and 12, 13, 14 and 16 set their counters.
   */
  private void enterStage(int stage) {
    this.setTicker(-1, 0, true);
    this.winnings = 0;
    this.lastWin = 0;
    this.resultShown = false;
    this.roundOver = false;
    this.doubleMarked = false;
    this.showIntro = false;
    this.showSoftKey = false;
    this.flashing = false;
    this.softKeyText = 85;
    this.needsRedraw = true;
    ObrSW.instance.timer.ticks = 0;
    switch (stage) {
      case 0:
        this.winnings = 100;
        stage = 15;
        this.prepareBoard(15);
        this.showIntro = true;
        this.setTicker(53, 240, true);
        break;
      case 1:
        this.winnings = 250;
        stage = 15;
        this.prepareBoard(15);
        this.showIntro = true;
        this.setTicker(53, 240, true);
        break;
      case 2:
        this.winnings = 500;
        stage = 15;
        this.prepareBoard(15);
        this.showIntro = true;
        this.setTicker(53, 240, true);
        break;
      case 3:
        this.winnings = 750;
        stage = 15;
        this.prepareBoard(15);
        this.showIntro = true;
        this.setTicker(53, 240, true);
        break;
      case 4:
        this.credits += 2;
        this.creditsText = TextUtil.concat(TextUtil.encode(String.valueOf(this.credits)), this.text.getText(27), (byte) 5);
        this.setTicker(41, 240, true);
        this.softKeyText = 93;
        this.track.lastPosition = this.track.position;
        break;
      case 5:
        this.credits += 3;
        this.creditsText = TextUtil.concat(TextUtil.encode(String.valueOf(this.credits)), this.text.getText(27), (byte) 5);
        this.setTicker(42, 240, true);
        this.softKeyText = 93;
        this.track.lastPosition = this.track.position;
        break;
      case 6:
        // Landing here while the bonus is already held gives one credit instead. Either way the
        // bonus stays held afterwards.
        if (this.bonusReady) {
          this.setTicker(36, 240, true);
          ++this.credits;
          this.creditsText = TextUtil.concat(TextUtil.encode(String.valueOf(this.credits)), this.text.getText(27), (byte) 5);
        } else {
          this.setTicker(38, 240, true);
        }

        this.bonusReady = true;
        this.softKeyText = 93;
        this.track.lastPosition = this.track.position;
        break;
      case 7:
        this.prepareBoard(stage);
        this.flashing = true;
        this.setTicker(58, 240, true);
        break;
      case 8:
        this.setTicker(37, 240, true);
        this.softKeyText = 93;
        this.track.lastPosition = this.track.position;
        break;
      case 10:
        this.prepareBoard(stage);
        this.flashing = true;
        this.setTicker(70, 240, true);
        break;
      case 11:
        this.prepareBoard(stage);
        this.flashing = true;
        this.setTicker(72, 240, true);
        break;
      case 12:
        // The state 12 game starts on the bottom row, with the column on side 1 and a timer delay
        // of 90.
        this.rounds = 5;
        this.cursor = 1;
        this.phase = 0;
        ObrSW.instance.timer.delay = 90;
        this.flashing = true;
        this.setTicker(61, 240, true);
        break;
      case 13:
        this.rounds = 0;
        this.winnings = 0;
        this.rollPending = true;
        this.showIntro = true;
        this.setTicker(44, 240, true);
        break;
      case 14:
        this.cursor = 1;
        this.dieFace = 0;
        this.rounds = 0;
        for (byte slot = 0; slot < 3; ++slot) {
          // Slots start at -1, -2 and -3; negative marks them as not yet rolled.
          this.claimed[slot] = (byte) (-1 * (slot + 1));
        }

        this.showIntro = true;
        this.setTicker(62, 240, true);
        break;
      case 16:
        this.flashing = true;
        this.setTicker(67, 240, true);
        this.cursor = 1;
        this.track.lastPosition = this.track.position;
        break;
      default:
        break;
    }

    // state is assigned only at the end, because stages 0 to 3 change stage to 15 above.
    this.state = stage;
    this.sprites.stopSound();
    this.sprites.playSound((byte) 10, false);
  }

  /**
   * Deals new symbols from 0 to 4 to every cell and resets each reel's speed, stop period and
   * offset. The outer index serves both as the symbol row and as the reel for the per-reel arrays,
   * which works because both run from 0 to 2.
   */
  private void shuffleSymbols() {
    for (byte row = 0; row < 3; row++) {
      for (byte reel = 0; reel < 3; reel++) {
        this.reelSymbols[row][reel] = (byte) (Math.abs(ObrSW.instance.random.nextInt()) % 5);
      }

      this.reelSpeed[row] = 22;
      this.reelStopTicks[row] = row + 1;
      this.reelOffset[row] = -3;
    }

    this.reelY[0] = 13;
    this.reelY[1] = 33;
    this.reelY[2] = 43;
    // Ticks restart at 0 so that every reel's ticks % period schedule starts together.
    ObrSW.instance.timer.delay = 20;
    ObrSW.instance.timer.ticks = 0;
  }

  /**
   * A text of -1 hides the ticker. tick() moves tickerX left from the given start.
   */
  private void setTicker(int textId, int x, boolean animate) {
    this.tickerText = textId;
    this.tickerX = x;
  }

  // Shows the round result, then moves the winnings into the score step by step.
  private void finishRound() {
    // Runs once per tick while roundOver is set. If the bonus is held, winnings are above 0 and
    // this is not the memory board, ticks 0 to 6 blink the bonus mark, and tick 7 doubles the
    // winnings, spends the bonus and restarts ticks. Ticks 0 to 3 then blink the amount, tick 4
    // starts the count-up sound, and later ticks move 25 (memory board) or 100 (elsewhere) per
    // tick into score.
    ObrSW.instance.timer.delay = 150;
    if (this.bonusReady && ObrSW.instance.timer.ticks < 7 && this.winnings > 0 && this.state != 15) {
      this.doubleMarked = !this.doubleMarked;
      return;
    }

    if (this.bonusReady && ObrSW.instance.timer.ticks == 7 && this.winnings > 0 && this.state != 15) {
      this.bonusReady = false;
      this.doublePending = true;
      this.winnings *= 2;
      ObrSW.instance.timer.ticks = 0;
      return;
    }

    if (ObrSW.instance.timer.ticks < 4 && this.winnings > 0) {
      this.resultShown = !this.resultShown;
      return;
    }

    if (ObrSW.instance.timer.ticks == 4 && this.winnings > 0) {
      this.track.lastPosition = this.track.position;
      this.sprites.playSound((byte) 4, true);
      this.setTicker(33, 240, true);
      this.resultShown = false;
      // doublePending is read only here and in saveState(), which restores bonusReady while it is
      // set. It is cleared at the tick 4 that follows the doubling.
      if (this.doublePending) {
        this.doublePending = false;
        return;
      }
    } else {
      if (this.winnings > 0) {
        int step;
        if (this.state == 15) {
          step = 25;
        } else {
          step = 100;
        }

        // For 350 outside the memory board, three ticks move 100 each and a fourth moves the last
        // 50.
        if (this.winnings >= step) {
          this.winnings -= step;
          this.score += step;
        } else {
          this.score += this.winnings;
          this.winnings = 0;
        }

        // Jumping ticks to 5 once the amount runs out means the screen returns to the meter only
        // when ticks passes 13, however long the count-up took.
        if (this.winnings <= 0) {
          ObrSW.instance.timer.ticks = 5;
        }
        return;
      }

      this.sprites.stopSound();
      // A round with nothing won skips the blinking and comes straight here, waiting until ticks
      // passes 13.
      if (ObrSW.instance.timer.ticks > 13) {
        ObrSW.instance.timer.delay = 30;
        this.changeState(20);
        this.setTicker(-1, 0, true);
        this.roundOver = false;
      }
    }
  }

  // Prize for the middle row of the reels.
  private int reelPrize() {
    // Checks the middle row in order: three equal symbols other than 1 pay 1500, three 1s pay
    // 2500, and two 1s in any two places pay 1000. No 1 at all pays nothing, and the case left,
    // exactly one 1, pays 500. For 1, 3, 1, the third pair test matches and pays 1000.
    if (this.reelSymbols[1][0] != 1 && this.reelSymbols[1][0] == this.reelSymbols[1][1] && this.reelSymbols[1][1] == this.reelSymbols[1][2]) {
      return 1500;
    }

    if (this.reelSymbols[1][0] == 1 && this.reelSymbols[1][0] == this.reelSymbols[1][1] && this.reelSymbols[1][1] == this.reelSymbols[1][2]) {
      return 2500;
    }

    if (this.reelSymbols[1][0] == 1 && this.reelSymbols[1][0] == this.reelSymbols[1][1]) {
      return 1000;
    }

    if (this.reelSymbols[1][1] == 1 && this.reelSymbols[1][1] == this.reelSymbols[1][2]) {
      return 1000;
    }

    if (this.reelSymbols[1][0] == 1 && this.reelSymbols[1][0] == this.reelSymbols[1][2]) {
      return 1000;
    }

    if (this.reelSymbols[1][0] != 1 && this.reelSymbols[1][1] != 1 && this.reelSymbols[1][2] != 1) {
      return 0;
    }

    return 500;
  }

  /**
   * The winnings amount is hidden while resultShown is set, and the bonus mark while doubleMarked
   * is set, so toggling either flag each tick makes it blink.
   */
  private void drawStatusBar(Graphics g) {
    this.sprites.drawImage(g, (byte) 19, 0, 253, 20);
    if (!this.resultShown) {
      this.text.font = 1;
      this.text.drawString(g, TextUtil.encode(String.valueOf(this.winnings)), 46, 264, 3);
    }

    if (this.bonusReady && !this.doubleMarked) {
      this.text.font = 1;
      this.text.drawText(g, 31, 93, 264 + this.text.charHeight(1), 36);
    }
  }

  /**
   * Draws a blank die from the sheet and places 1 to 6 pips at x offsets 4, 14 or 15, and 25, and
   * y offsets 4, 14 and 24. Any other face leaves the die blank.
   */
  private void drawDie(Graphics g, int face, int x, int y) {
    this.sprites.drawRegion(g, (byte) 10, x, y, 40, 38, 0, 198, 20);
    switch (face) {
      case 1:
        this.sprites.drawImage(g, (byte) 23, x + 14, y + 14, 20);
        return;
      case 2:
        this.sprites.drawImage(g, (byte) 23, x + 4, y + 4, 20);
        this.sprites.drawImage(g, (byte) 23, x + 25, y + 24, 20);
        return;
      case 3:
        this.sprites.drawImage(g, (byte) 23, x + 4, y + 4, 20);
        this.sprites.drawImage(g, (byte) 23, x + 15, y + 14, 20);
        this.sprites.drawImage(g, (byte) 23, x + 25, y + 24, 20);
        return;
      case 4:
        this.sprites.drawImage(g, (byte) 23, x + 4, y + 4, 20);
        this.sprites.drawImage(g, (byte) 23, x + 25, y + 4, 20);
        this.sprites.drawImage(g, (byte) 23, x + 4, y + 24, 20);
        this.sprites.drawImage(g, (byte) 23, x + 25, y + 24, 20);
        return;
      case 5:
        this.sprites.drawImage(g, (byte) 23, x + 4, y + 4, 20);
        this.sprites.drawImage(g, (byte) 23, x + 25, y + 4, 20);
        this.sprites.drawImage(g, (byte) 23, x + 4, y + 24, 20);
        this.sprites.drawImage(g, (byte) 23, x + 25, y + 24, 20);
        this.sprites.drawImage(g, (byte) 23, x + 15, y + 14, 20);
        return;
      case 6:
        this.sprites.drawImage(g, (byte) 23, x + 4, y + 4, 20);
        this.sprites.drawImage(g, (byte) 23, x + 25, y + 4, 20);
        this.sprites.drawImage(g, (byte) 23, x + 4, y + 24, 20);
        this.sprites.drawImage(g, (byte) 23, x + 25, y + 24, 20);
        this.sprites.drawImage(g, (byte) 23, x + 4, y + 14, 20);
        this.sprites.drawImage(g, (byte) 23, x + 25, y + 14, 20);
        break;
      default:
        break;
    }
  }

  /**
   * Tiles image 36 in 93x75 blocks over the top 253 rows, and only when needsRedraw is set. Rows
   * start at y 0, 75, 150 and 225; only the last row is clipped, to 253 - 225 = 28 pixels.
   */
  private void drawBackground(Graphics g) {
    if (!this.needsRedraw) {
      return;
    }

    for (short y = 0; y < 253; y += 75) {
      for (short x = 0; x < 240; x += 93) {
        if (253 - y < 75) {
          g.setClip(x, y, 93, 253 - y);
        }

        this.sprites.drawImage(g, (byte) 36, x, y, 20);
      }
    }

    g.setClip(0, 0, 240, 320);
  }

  /**
   * Draws the 217-pixel board square: an outer band, a black border starting 6 pixels in, and the
   * stage colour starting 8 pixels in. It is skipped unless needsRedraw is set.
   */
  private void drawFrame(Graphics g, int color) {
    if (!this.needsRedraw) {
      return;
    }

    g.setColor(5995988);
    g.fillRect(0, 0, 217, 217);
    g.setColor(0);
    g.fillRect(6, 6, 205, 205);
    g.setColor(color);
    g.fillRect(8, 8, 201, 201);
  }

  /**
   * Draws the 98x90 panel for states 4, 5, 8 and 23 with a one-pixel black border; any other value
   * draws only the black box.
   */
  private void drawResultPanel(Graphics g, int stage) {
    g.setColor(0);
    g.fillRect(71, 94, 98, 90);
    switch (stage) {
      case 4:
        g.setColor(3103378);
        g.fillRect(72, 95, 96, 88);
        this.sprites.drawImage(g, (byte) 27, 120, 139, 3);
        this.text.font = 1;
        this.text.drawString(g, TextUtil.encode("+1"), 119, 139, 3);
        this.text.font = 0;
        this.text.drawText(g, 32, 119, 95, 17);
        this.text.drawText(g, 32, 119, 183, 33);
        return;
      case 5:
        g.setColor(3103378);
        g.fillRect(72, 95, 96, 88);
        this.sprites.drawImage(g, (byte) 27, 120, 139, 3);
        this.text.font = 1;
        this.text.drawString(g, TextUtil.encode("+2"), 119, 139, 3);
        this.text.font = 0;
        this.text.drawText(g, 32, 119, 95, 17);
        this.text.drawText(g, 32, 119, 183, 33);
        return;
      case 8:
        g.setColor(3103378);
        g.fillRect(72, 95, 96, 88);
        this.sprites.drawImage(g, (byte) 26, 120, 139, 3);
        this.text.font = 0;
        this.text.drawText(g, 34, 119, 95, 17);
        this.text.drawText(g, 34, 119, 183, 33);
        return;
      case 23:
        g.setColor(10232595);
        g.fillRect(72, 95, 96, 88);
        this.sprites.drawImage(g, (byte) 28, 120, 94, 17);
        break;
      default:
        break;
    }
  }

  /**
   * Puts back the tick count saved by pause(). It restarts the move sound during a move, and the
   * count-up sound if a round was paying out with no doubling still to come.
   */
  public final void resume() {
    ObrSW.instance.timer.ticks = this.pausedTicks;
    paused = false;
    this.needsRedraw = true;
    if (this.state == 21) {
      this.playMoveSound(true);
      return;
    }

    if (this.roundOver && this.winnings > 0 && (!this.bonusReady || this.state == 15)) {
      this.sprites.playSound((byte) 4, true);
    }
  }

  /**
   * Ignored during game over and name entry. It stops the move sound, or the music during a
   * payout, so that resume() can start it again.
   */
  public final void pause() {
    if (!paused && this.state != 24 && this.state != 23) {
      this.pausedTicks = ObrSW.instance.timer.ticks;
      paused = true;
      this.menuIndex = 0;
      if (this.state == 21) {
        this.playMoveSound(false);
        return;
      }

      if (this.roundOver) {
        this.sprites.stopMusic();
      }
    }
  }

  /**
   * Writes a record in the order loadState() reads it. Before writing, it settles the live game as
   * if play stopped now: a payout already counting goes into score, an abandoned stage gives back
   * the credit its landing took, and a doubling in progress restores the bonus. These changes stay
   * in the running game as well.
   */
  public final void saveState(DataOutputStream out) throws Exception {
    boolean prizeCollected;
    // A choice made on the state 16 screen, or a payout past tick 4 with no doubling still to
    // come, counts as collected, and the rest of winnings goes into score.
    if (this.roundOver && this.state == 16) {
      prizeCollected = true;
    } else if (this.roundOver && (!this.bonusReady || this.state == 15) && ObrSW.instance.timer.ticks > 4) {
      prizeCollected = true;
    } else {
      prizeCollected = false;
    }

    if (prizeCollected) {
      this.score += this.winnings;
    }

    if (this.state != 24 && this.state != 23) {
      GameFlags.hasSavedGame = true;
    }

    out.writeBoolean(GameFlags.hasSavedGame);
    // The constant 20 is read back into state by loadState() and then replaced by the real state
    // written below.
    out.writeInt(20);
    out.writeInt(this.score);
    // a round interrupted in the middle gives its credit back
    if (this.state != 23 && this.state != 20 && this.state != 21 && !prizeCollected && this.state != 4 && this.state != 5 && this.state != 8 && this.state != 6) {
      // No refund in states 20 and 21, because the move's credit is taken only on landing in state
      // 25. The panels in states 4, 5, 6 and 8 have already applied their effect, so they give
      // none either.
      ++this.credits;
    }

    out.writeInt(this.credits);
    // doublePending is set only between the doubling and the following tick 4 in finishRound().
    if (this.doublePending) {
      this.bonusReady = true;
    }

    out.writeBoolean(this.bonusReady);
    out.writeInt(this.state);
    // The board, the track, the sound flag, ten name and score pairs, and 24 slot entries follow,
    // in that order.
    this.saveBoard(out);
    this.track.save(out);
    out.writeBoolean(this.sprites.soundEnabled);

    for (int entry = 0; entry < 10; ++entry) {
      out.writeUTF(this.highScores[0][entry]);
      out.writeUTF(this.highScores[1][entry]);
    }

    for (int slot = 0; slot < 24; ++slot) {
      out.writeByte(this.slotFlags[slot]);
      out.writeInt(this.slotValues[slot]);
    }
  }

  /**
   * Reads a record written by saveState(). Game fields are applied only when the record says a
   * game was saved; otherwise they are read and dropped, so the sound flag, high scores and slots
   * that follow still line up. The card array and the track must already exist, which needs
   * start() to have run once.
   */
  public final void loadState(DataInputStream in) throws Exception {
    GameFlags.hasSavedGame = in.readBoolean();
    if (GameFlags.hasSavedGame) {
      // This first int is the constant that saveState() writes; the real state comes two reads
      // later.
      this.state = in.readInt();
      this.score = in.readInt();
      this.credits = in.readInt();
      this.bonusReady = in.readBoolean();
      this.state = in.readInt();
      this.loadBoard(in, true);
      this.track.load(in, true);
    } else {
      in.readInt();
      in.readInt();
      in.readInt();
      in.readBoolean();
      in.readInt();
      this.loadBoard(in, false);
      this.track.load(in, false);
    }

    this.sprites.soundEnabled = in.readBoolean();

    for (int entry = 0; entry < 10; ++entry) {
      this.highScores[0][entry] = in.readUTF();
      this.highScores[1][entry] = in.readUTF();
    }

    for (int slot = 0; slot < 24; ++slot) {
      this.slotFlags[slot] = in.readByte();
      this.slotValues[slot] = in.readInt();
    }

    this.setTicker(9, 240, false);
  }

  /**
   * Starts one of three move sounds by meter level: 0 to 2, 3 to 6, or 7 to 9. When stopping, it
   * stops the music for any level below 10. Levels of 10 or more do nothing.
   */
  public final void playMoveSound(boolean start) {
    if (start) {
      if (this.powerLevel < 3) {
        this.sprites.playSound((byte) 1, false);
        return;
      }

      if (this.powerLevel < 7) {
        this.sprites.playSound((byte) 2, false);
        return;
      }

      if (this.powerLevel < 10) {
        this.sprites.playSound((byte) 3, false);
        return;
      }
    } else {
      if (this.powerLevel < 3) {
        this.sprites.stopMusic();
        return;
      }

      if (this.powerLevel < 7) {
        this.sprites.stopMusic();
        return;
      }

      if (this.powerLevel < 10) {
        this.sprites.stopMusic();
      }
    }
  }

  /**
   * Switches state with the side effects each target needs. 16 runs enterStage(16). 20 returns to
   * the meter, moving it one step and playing a sound if credits remain. 23 hides the ticker.
   */
  private void changeState(int newState) {
    switch (newState) {
      case 16:
        this.softKeyText = 85;
        this.enterStage(16);
        break;
      case 20:
        this.softKeyText = 93;
        this.track.lastPosition = this.track.position;
        this.showSoftKey = true;
        this.advancePower();
        if (this.credits > 0) {
          this.sprites.stopSound();
          this.sprites.playSound((byte) 9, false);
        }
        break;
      case 23:
        this.setTicker(-1, 0, false);
        break;
      default:
        break;
    }

    this.state = newState;
  }

  /**
   * Scans from the tenth entry upward: an empty entry, or any entry lower than score, qualifies. A
   * score equal to every entry does not qualify.
   */
  private boolean qualifiesForHighScore() {
    for (byte entry = 9; entry >= 0; entry--) {
      if (this.highScores[1][entry] == null || "".equals(this.highScores[1][entry])) {
        return true;
      }

      int entryScore = Integer.parseInt(this.highScores[1][entry]);
      if (this.score > entryScore) {
        return true;
      }
    }

    return false;
  }

  /**
   * Maps the final score to a level for the message screen, with lower levels for higher scores.
   * Below 25000 it is a random 9 to 11, below 26999 a random 6 to 8, and below 29999 a random 3 to
   * 5. Below 34999 it is 2, below 39999 it is 1, and it is 0 from 40000 up.
   */
  private byte levelForScore() {
    int level = -1;
    if (this.score < 25000) {
      level = Math.abs(ObrSW.instance.random.nextInt()) % 3 + 9;
    } else if (this.score < 26999) {
      level = Math.abs(ObrSW.instance.random.nextInt()) % 3 + 6;
    } else if (this.score < 29999) {
      level = Math.abs(ObrSW.instance.random.nextInt()) % 3 + 3;
    } else if (this.score < 34999) {
      level = 2;
    } else if (this.score < 39999) {
      level = 1;
    } else if (this.score >= 40000) {
      level = 0;
    }

    return (byte) level;
  }

  /**
   * Inserts the name above the first entry whose score is not higher, shifts later entries down
   * and drops the tenth. Empty entries count as 0, and unreadable ones are cleared first. The
   * store is asked to save whether or not an entry was made. A score of 3000 against 5000, 2000,
   * ... goes in at index 1.
   */
  private void recordScore(String name) {
    for (int entry = 0; entry < 10; ++entry) {
      int entryScore;
      try {
        if (this.highScores[1][entry] != null && !"".equals(this.highScores[1][entry])) {
          entryScore = Integer.parseInt(this.highScores[1][entry]);
        } else {
          entryScore = 0;
        }
      } catch (Exception e) {
        this.highScores[1][entry] = "";
        this.highScores[0][entry] = "";
        entryScore = 0;
      }

      if (this.score >= entryScore) {
        for (byte moved = 9; moved > entry; moved--) {
          this.highScores[1][moved] = this.highScores[1][moved - 1];
          this.highScores[0][moved] = this.highScores[0][moved - 1];
        }

        this.highScores[1][entry] = String.valueOf(this.score);
        this.highScores[0][entry] = name;
        ObrSW.instance.store.save();
        return;
      }
    }

    ObrSW.instance.store.save();
  }

  /**
   * Clears the tile board and creates the card array only once; resetBoard() keeps the existing
   * cards unless mode is 0.
   */
  private void initBoard(byte mode) {
    this.tiles = null;
    if (this.cards == null) {
      this.cards = new byte[16];
    }

    this.resetBoard(mode);
  }

  // Deals eight face-down pairs onto the memory board.
  private void resetBoard(byte mode) {
    // prepareBoard(15) resets the pick fields. Only mode 0 deals again, so a continued game keeps
    // its board.
    this.prepareBoard(15);
    if (mode == 0) {
      this.matchTotal = 0;

      for (byte card = 0; card < 16; ++card) {
        // Cards 0 and 1 get -1, cards 2 and 3 get -2, and so on up to -8.
        this.cards[card] = (byte) (-1 * (card / 2 + 1));
      }

      // A Fisher-Yates shuffle: each step swaps a random card from the first remaining ones into
      // the last of them.
      for (byte remaining = 16; remaining > 0; --remaining) {
        byte pick = (byte) (Math.abs(ObrSW.instance.random.nextInt()) % remaining);
        byte swap = this.cards[pick];
        this.cards[pick] = this.cards[remaining - 1];
        this.cards[remaining - 1] = swap;
      }
    }

    this.bonusFound = false;
  }

  /**
   * Deals the state 7 board: faces 1 to 5 on three tiles each, plus a sixteenth tile of face 1,
   * all face down and shuffled the same way. With only five faces, the sixth tile turned must
   * repeat one, so a round needs at most six reveals.
   */
  private void shuffleFaces() {
    this.peekTicks = 0;
    if (this.tiles == null) {
      this.tiles = new byte[16];
    }

    for (byte tile = 0; tile < 15; ++tile) {
      this.tiles[tile] = (byte) (-1 * (tile / 3 + 1));
    }

    this.tiles[15] = -1;

    for (byte remaining = 16; remaining > 0; --remaining) {
      byte pick = (byte) (Math.abs(ObrSW.instance.random.nextInt()) % remaining);
      byte swap = this.tiles[pick];
      this.tiles[pick] = this.tiles[remaining - 1];
      this.tiles[remaining - 1] = swap;
    }
  }

  /**
   * Numbers the state 11 tiles from -1 to -16, all face down, and picks the winning index.
   */
  private void pickTarget() {
    if (this.tiles == null) {
      this.tiles = new byte[16];
    }

    for (byte tile = 0; tile < 16; ++tile) {
      this.tiles[tile] = (byte) (-1 * (tile + 1));
    }

    this.targetSlot = (byte) (Math.abs(ObrSW.instance.random.nextInt()) % 16);
  }

  // Shuffles the tiles so that the four winning tiles never share the chosen row or column.
  private void shufflePairs() {
    if (this.tiles == null) {
      this.tiles = new byte[16];
    }

    for (byte tile = 0; tile < 16; ++tile) {
      // Four tiles each of faces 1 to 4, all face down; face 1 is the face state 10 counts as
      // found.
      this.tiles[tile] = (byte) (-1 * (tile / 4 + 1));
    }

    for (byte remaining = 16; remaining > 0; --remaining) {
      byte pick = (byte) (Math.abs(ObrSW.instance.random.nextInt()) % remaining);
      byte swap = this.tiles[pick];
      this.tiles[pick] = this.tiles[remaining - 1];
      this.tiles[remaining - 1] = swap;
    }

    // A random choice of row (useRow 1) or column, and a random line from 0 to 3.
    byte useRow = (byte) (Math.abs(ObrSW.instance.random.nextInt()) % 2);
    byte line = (byte) (Math.abs(ObrSW.instance.random.nextInt()) % 4);
    if (useRow == 1) {
      for (int tile = line * 4; tile < (line + 1) * 4; ++tile) {
        // Each tile in the chosen row that is not -1 is swapped with a -1 tile outside the row, so
        // all four -1 tiles end up filling that row. A swap partner always exists, because the row
        // holds fewer than four.
        if (this.tiles[tile] != -1) {
          for (byte other = 0; other < 16; ++other) {
            if (this.tiles[other] == -1 && (other < line * 4 || other >= (line + 1) * 4)) {
              byte swap = this.tiles[other];
              this.tiles[other] = this.tiles[tile];
              this.tiles[tile] = swap;
              break;
            }
          }
        }
      }
      return;
    }

    // The column branch does the same for tiles line, line + 4, line + 8 and line + 12.
    for (byte tile = line; tile < 16; tile += 4) {
      if (this.tiles[tile] != -1) {
        for (byte other = 0; other < 16; ++other) {
          if (this.tiles[other] == -1 && line != other % 4) {
            byte swap = this.tiles[other];
            this.tiles[other] = this.tiles[tile];
            this.tiles[tile] = swap;
            break;
          }
        }
      }
    }
  }

  /**
   * Clears the pick, miss and bonus fields shared by all boards, then deals the board for the
   * stage. For stage 15 the cards are kept and only the prize is taken from winnings, which
   * enterStage() sets just before.
   */
  private void prepareBoard(int stage) {
    this.cursor = 0;
    this.missCount = 0;
    this.flipsUsed = 0;
    this.flipLimit = 16;
    this.foundCount = 0;
    this.firstPick = -1;
    this.secondPick = -1;
    this.blink = false;
    this.bonusFound = false;
    this.roundPrize = 0;
    switch (stage) {
      case 7:
        this.shuffleFaces();
        return;
      case 10:
        this.shufflePairs();
        return;
      case 11:
        this.pickTarget();
        break;
      case 15:
        this.roundPrize = this.winnings;
        return;
      default:
        break;
    }
  }

  /**
   * Draws the 4x4 board for states 7, 10, 11 and 15 inside the frame. Cell i sits at x 9 + (i % 4)
   * * 50 and y boardTop + (i / 4) * 40, so cell 6 is at x 109 in row 1. Without a full redraw,
   * only the cursor cell, the cell it left and the cells the stage animates are repainted.
   */
  private void drawBoard(Graphics g) {
    byte shade = 0;
    byte shown = 0;
    switch (this.state) {
      case 7:
        this.drawBackground(g);
        g.translate(11, 18);
        this.drawFrame(g, 3497109);
        this.text.font = 1;
        this.text.drawText(g, 57, 108, titleY, 17);
        for (byte tile = 0; tile < 16; ++tile) {
          if (this.needsRedraw || tile == this.cursor || tile == this.lastCursor || tile == this.secondPick) {
            int cellX = 9 + tile % 4 * 50;
            int cellY = boardTop + tile / 4 * 40;
            if (this.tiles[tile] < 0) {
              // Face-down tiles use one of three backs by row: the top row, the two middle rows,
              // or the bottom row. Turned tiles use a fourth.
              if (tile / 4 == 0) {
                shade = 0;
              } else if (tile / 4 != 1 && tile / 4 != 2) {
                if (tile / 4 == 3) {
                  shade = 2;
                }
              } else {
                shade = 1;
              }
            } else {
              shade = 3;
            }

            this.sprites.drawRegion(g, (byte) 10, cellX, cellY, 50, 40, 0, 0 + shade * 40, 20);
            // The two matched tiles hide their faces while blink is set, which makes them flash.
            if (this.tiles[tile] > 0 && (this.secondPick == -1 || tile != this.secondPick && tile != this.firstPick || !this.blink)) {
              shade = (byte) (this.tiles[tile] - 1);
              this.sprites.drawRegion(g, (byte) 10, cellX + 25 + 3, cellY + 12, 50, 15, 217, 120 + shade * 15, 17);
            }
          }
        }

        if (this.lastCursor != -1) {
          int cellX = 9 + this.lastCursor % 4 * 50;
          int cellY = boardTop + this.lastCursor / 4 * 40;
          g.setColor(3497109);
          g.drawRect(cellX - 1, cellY - 1, 50, 40);
        }

        if (this.cursor != -1) {
          int cellX = 9 + this.cursor % 4 * 50;
          int cellY = boardTop + this.cursor / 4 * 40;
          // During a reveal, the cursor cell shows frame peekTicks of the turning animation
          // instead of the highlight.
          if (this.revealing) {
            this.sprites.drawRegion(g, (byte) 10, cellX, cellY, 50, 40, 217, 0 + this.peekTicks * 40, 20);
          } else {
            g.setColor(16776960);
            g.drawRect(cellX - 1, cellY - 1, 50, 40);
          }
        }

        g.translate(-11, -18);
        return;
      case 10:
        this.drawBackground(g);
        g.translate(11, 18);
        this.drawFrame(g, 3777098);
        this.text.font = 1;
        this.text.drawText(g, 69, 108, titleY, 17);
        for (byte tile = 0; tile < 16; ++tile) {
          if (this.needsRedraw || tile == this.cursor || tile == this.lastCursor || this.foundCount == 4) {
            int cellX = 9 + tile % 4 * 50;
            int cellY = boardTop + tile / 4 * 40;
            byte face;
            if (this.tiles[tile] < 0) {
              face = 0;
            } else {
              face = this.tiles[tile];
            }

            this.sprites.drawRegion(g, (byte) 10, cellX, cellY, 50, 40, 100, 0 + face * 40, 20);
            // After all four are found, face-down tiles in index order get a 150 badge, one more
            // tile each time flipsUsed grows, matching the 150 added per step.
            if (this.foundCount == 4 && this.tiles[tile] < 0 && shown < this.flipsUsed) {
              ++shown;
              g.setColor(9489470);
              g.fillRoundRect(cellX + 3, cellY + 3, 41, 32, 50, 50);
              this.text.drawString(g, TextUtil.encode("150"), cellX + 25, cellY + 18, 3);
            }
          }
        }

        if (this.lastCursor != -1) {
          int cellX = 9 + this.lastCursor % 4 * 50;
          int cellY = boardTop + this.lastCursor / 4 * 40;
          g.setColor(3777098);
          g.drawRect(cellX - 1, cellY - 1, 50, 40);
        }

        if (this.cursor != -1) {
          int cellX = 9 + this.cursor % 4 * 50;
          int cellY = boardTop + this.cursor / 4 * 40;
          g.setColor(16776960);
          g.drawRect(cellX - 1, cellY - 1, 50, 40);
        }

        g.translate(-11, -18);
        break;
      case 11:
        this.drawBackground(g);
        g.translate(11, 18);
        this.drawFrame(g, 16227639);
        this.text.font = 1;
        this.text.drawText(g, 71, 108, titleY, 17);
        for (byte tile = 0; tile < 16; ++tile) {
          if (this.needsRedraw || tile == this.cursor || tile == this.lastCursor || this.firstPick != -1) {
            int cellX = 9 + tile % 4 * 50;
            int cellY = boardTop + tile / 4 * 40;
            int frame;
            if (this.tiles[tile] < 0) {
              frame = 2;
            } else if (tile == this.targetSlot) {
              frame = 1;
            } else {
              frame = 0;
            }

            this.sprites.drawRegion(g, (byte) 10, cellX, cellY, 50, 40, 50, 80 + frame * 40, 20);
            // Same scheme, with 100 per face-down tile once the target is found. Before that,
            // face-down tiles show their number from 1 to 16, and turned tiles show one of two
            // texts, depending on whether they lie before or after the target.
            if (this.firstPick != -1 && this.tiles[tile] < 0 && shown < this.flipsUsed) {
              ++shown;
              this.text.drawString(g, TextUtil.encode("100"), cellX + 23, cellY + 18, 3);
            } else if (this.tiles[tile] < 0) {
              this.text.drawString(g, TextUtil.encode(String.valueOf(tile + 1)), cellX + 23,
                  cellY + 18, 3);
            } else if (tile < this.targetSlot) {
              this.text.drawWrapped(g, this.text.wrapText(73, 50, 1), cellX + 23, cellY + 18, 3, -3);
            } else if (tile > this.targetSlot) {
              this.text.drawWrapped(g, this.text.wrapText(74, 50, 1), cellX + 23, cellY + 18, 3, -3);
            }
          }
        }

        if (this.lastCursor != -1) {
          int cellX = 9 + this.lastCursor % 4 * 50;
          int cellY = boardTop + this.lastCursor / 4 * 40;
          g.setColor(16227639);
          g.drawRect(cellX - 1, cellY - 1, 49, 40);
        }

        if (this.cursor != -1) {
          int cellX = 9 + this.cursor % 4 * 50;
          int cellY = boardTop + this.cursor / 4 * 40;
          g.setColor(16776960);
          g.drawRect(cellX - 1, cellY - 1, 49, 40);
        }

        g.translate(-11, -18);
        return;
      case 15:
        this.drawBackground(g);
        g.translate(11, 18);
        this.drawFrame(g, 3497109);
        // After the memory turn ends, a found bonus pair shows its picture; otherwise a ring of 11
        // stars surrounds the prize in large digits.
        if (this.roundOver) {
          if (this.bonusFound) {
            this.sprites.drawImage(g, (byte) 17, 108, 108, 3);
            this.text.font = 1;
            this.text.drawText(g, 32, 114, 18, 17);
            this.text.drawText(g, 32, 114, 199, 33);
            return;
          }

          for (byte star = 0; star < 11; ++star) {
            this.sprites.drawRegion(g, (byte) 10, Layout.STAR_POSITIONS[0][star], Layout.STAR_POSITIONS[1][star], 35, 34, 40, 200, 20);
          }

          this.drawDigits(g, 2, String.valueOf(this.roundPrize), 108, 88, 17);
          return;
        }

        this.text.font = 1;
        this.text.drawText(g, 52, 108, titleY, 17);
        for (byte card = 0; card < 16; ++card) {
          if (this.needsRedraw || card == this.cursor || card == this.lastCursor) {
            int cellX = 9 + card % 4 * 50;
            int cellY = boardTop + card / 4 * 40;
            // Face-up cards draw picture value - 1 from a column of 26-pixel images.
            if (this.cards[card] < 0) {
              this.sprites.drawRegion(g, (byte) 10, cellX, cellY, 50, 40, 50, 40, 20);
            } else {
              this.sprites.drawRegion(g, (byte) 10, cellX, cellY, 50, 40, 50, 0, 20);
              this.sprites.drawRegion(g, (byte) 10, cellX + 6, cellY + 6, 31, 26, 179, 0 + 26 * (this.cards[card] - 1), 20);
            }
          }
        }

        if (this.lastCursor != -1) {
          int cellX = 9 + this.lastCursor % 4 * 50;
          int cellY = boardTop + this.lastCursor / 4 * 40;
          g.setColor(3497109);
          g.drawRect(cellX - 1, cellY - 1, 50, 40);
        }

        if (this.cursor != -1) {
          int cellX = 9 + this.cursor % 4 * 50;
          int cellY = boardTop + this.cursor / 4 * 40;
          g.setColor(16776960);
          g.drawRect(cellX - 1, cellY - 1, 50, 40);
        }

        g.translate(-11, -18);
        return;
      default:
        break;
    }
  }

  /**
   * Draws a number with the large digit strip: style 2, glyphs 29x41 with a one-pixel gap. It
   * reads the Graphics anchor bits: RIGHT (8) or HCENTER (1) shift x, and VCENTER (2) or BOTTOM
   * (32) shift y. For "750" at x 108 with anchor 17 the width is 3 * 30 = 90, so drawing starts at
   * 63.
   */
  private void drawDigits(Graphics g, int style, String digits, int x, int y, int anchor) {
    int glyphWidth = 0;
    int glyphHeight = 0;
    int sourceX = 0;
    if (style == 2) {
      sourceX = 150;
      glyphWidth = 29;
      glyphHeight = 41;
    }

    if ((anchor & 8) == 8) {
      x -= digits.length() * (glyphWidth + 1);
    } else if ((anchor & 1) == 1) {
      x -= digits.length() * (glyphWidth + 1) >> 1;
    }

    if ((anchor & 2) == 2) {
      y -= glyphHeight >> 1;
    } else if ((anchor & 0x20) == 32) {
      y -= glyphHeight;
    }

    for (int index = 0; index < digits.length(); index++) {
      // the glyph strip holds the digits 0, 1, 2, 5 and 7 in that order
      int glyph = -1;
      switch (digits.charAt(index)) {
        case '7':
          glyph++;
        case '5':
          glyph++;
        case '2':
          glyph++;
        case '1':
          glyph++;
        case '0':
          glyph++;
          break;
        default:
          break;
      }

      this.sprites.drawRegion(g, (byte) 10, x, y, glyphWidth, glyphHeight, sourceX, 0 + glyph * glyphHeight, 20);
      x += glyphWidth + 1;
    }
  }

  /**
   * Handles board keys for states 7, 10, 11 and 15: it moves the cursor in the 4x4 grid or turns
   * the tile under it. Nothing happens once the board's pick is settled, once the round is over,
   * or while a reveal is animating.
   */
  private void moveCursor(int key) {
    if (this.roundOver) {
      return;
    }

    if (this.state == 15 && this.secondPick != -1) {
      return;
    }

    if (this.state == 11 && this.firstPick != -1) {
      return;
    }

    if (this.state == 10 && this.foundCount == 4) {
      return;
    }

    if (this.state == 7 && this.secondPick != -1) {
      return;
    }

    if (this.revealing) {
      return;
    }

    switch (key) {
      case 0:
        this.lastCursor = this.cursor;
        if (this.cursor - 4 >= 0) {
          this.cursor -= 4;
          return;
        }
        break;
      case 1:
        this.lastCursor = this.cursor;
        // Keys 1 and 3 step through indices without regard to rows, so stepping back from cell 4
        // reaches cell 3 at the end of the row above.
        if (this.cursor - 1 >= 0) {
          --this.cursor;
          return;
        }
        break;
      case 2:
        switch (this.state) {
          case 7:
            // An already turned tile ignores the select key. A face-down tile starts the reveal
            // animation, and updateRound() turns it.
            if (this.tiles[this.cursor] > 0) {
              return;
            }

            this.sprites.stopSound();
            this.revealing = true;
            this.peekTicks = 0;
            return;
          case 10:
            if (this.tiles[this.cursor] > 0) {
              return;
            }

            // Turning flips the sign, and a tile of face 1 counts as found. flipLimit drops with
            // every flip, so it ends as the count still face down.
            this.tiles[this.cursor] *= -1;
            --this.flipLimit;
            this.sprites.stopSound();
            if (this.tiles[this.cursor] == 1) {
              ++this.foundCount;
              if (this.foundCount == 4) {
                this.lastCursor = this.cursor;
                this.cursor = -1;
                this.showSoftKey = false;
                this.setTicker(-1, 0, true);
                ObrSW.instance.timer.ticks = 0;
                this.sprites.playSound((byte) 8, false);
                // revealTime starts the 2-second wait before updateRound() pays the bonus steps.
                this.revealTime = System.currentTimeMillis();
              } else {
                this.sprites.playSound((byte) 7, false);
              }
            } else {
              this.sprites.playSound((byte) 11, false);
            }

            ObrSW.instance.timer.ticks = 0;
            return;
          case 11:
            if (this.tiles[this.cursor] > 0) {
              return;
            }

            this.tiles[this.cursor] *= -1;
            --this.flipLimit;
            this.sprites.stopSound();
            if (this.cursor == this.targetSlot) {
              this.lastCursor = this.cursor;
              this.firstPick = (byte) this.cursor;
              this.cursor = -1;
              this.showSoftKey = false;
              this.setTicker(-1, 0, true);
              ObrSW.instance.timer.ticks = 0;
              this.sprites.playSound((byte) 8, false);
              this.revealTime = System.currentTimeMillis();
            } else {
              this.sprites.playSound((byte) 11, false);
            }

            ObrSW.instance.timer.ticks = 0;
            return;
          case 15:
            if (this.cards[this.cursor] > 0) {
              return;
            }

            // The first pick turns one card. The second turns another and stops input until
            // updateRound() settles the pair after 12 ticks.
            if (this.firstPick == -1) {
              this.firstPick = (byte) this.cursor;
              this.cards[this.cursor] *= -1;
              this.sprites.stopSound();
              this.sprites.playSound((byte) 11, false);
              return;
            }

            if (this.firstPick != -1) {
              this.secondPick = (byte) this.cursor;
              this.cards[this.cursor] *= -1;
              this.lastCursor = this.cursor;
              this.cursor = -1;
              ObrSW.instance.timer.ticks = 0;
              this.showSoftKey = false;
              if (this.cards[this.firstPick] != this.cards[this.secondPick]) {
                this.sprites.stopSound();
                this.sprites.playSound((byte) 11, false);
                return;
              }

              this.sprites.stopSound();
              this.sprites.playSound((byte) 8, false);
              this.setTicker(-1, 0, true);
              return;
            }
            return;
          default:
            return;
        }
      case 3:
        this.lastCursor = this.cursor;
        if (this.cursor + 1 < 16) {
          ++this.cursor;
          return;
        }
        break;
      case 4:
        this.lastCursor = this.cursor;
        if (this.cursor + 4 < 16) {
          this.cursor += 4;
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Runs the timed part of each board stage once per tick; every branch hands over to
   * finishRound() once roundOver is set.
   */
  private void updateRound() {
    switch (this.state) {
      case 7:
        if (this.roundOver) {
          this.finishRound();
          return;
        }

        if (this.revealing) {
          // The animation advances on even ticks. After frame 2 the tile turns, and findMatch()
          // looks for an earlier tile with the same face.
          if (ObrSW.instance.timer.ticks % 2 == 0) {
            ++this.peekTicks;
          }

          if (this.peekTicks > 2) {
            this.tiles[this.cursor] *= -1;
            this.firstPick = (byte) this.cursor;
            this.revealing = false;
            if (this.findMatch()) {
              this.lastCursor = this.cursor;
              this.cursor = -1;
              this.blink = true;
              this.sprites.playSound((byte) 8, false);
              // Pays the prize for the matched face; face 3, for example, pays 1250.
              this.winnings += this.pairPrizes[this.tiles[this.firstPick] - 1];
              ObrSW.instance.timer.ticks = 0;
              this.showSoftKey = false;
              this.setTicker(-1, 0, true);
              this.needsRedraw = true;
              return;
            }

            this.sprites.playSound((byte) 11, false);
            return;
          }
          break;
        }

        // A match blinks for six ticks before the round ends.
        if (this.firstPick != -1 && this.secondPick != -1) {
          if (ObrSW.instance.timer.ticks < 6) {
            this.blink = !this.blink;
            return;
          }

          this.blink = false;
          this.roundOver = true;
          ObrSW.instance.timer.ticks = 0;
          return;
        }
        break;
      case 10:
        if (this.roundOver) {
          this.finishRound();
          return;
        }

        // Bonus steps come every 4th tick after tick 7, at least 2 seconds after the last tile was
        // found; once flipsUsed passes flipLimit, every face-down tile has been paid. If the last
        // tile is found on the 7th flip, 9 tiles remain, paying 9 * 150 = 1350.
        if (this.foundCount == 4 && ObrSW.instance.timer.ticks % 4 == 0 && ObrSW.instance.timer.ticks > 7 && System.currentTimeMillis() - this.revealTime > 2000L) {
          this.lastCursor = -1;
          ++this.flipsUsed;
          if (this.flipsUsed > this.flipLimit) {
            this.roundOver = true;
            ObrSW.instance.timer.ticks = 0;
            return;
          }

          this.sprites.stopMusic();
          this.sprites.playSound((byte) 12, false);
          this.winnings += 150;
        }
        break;
      case 11:
        if (this.roundOver) {
          this.finishRound();
          return;
        }

        // The same for state 11, every 3rd tick at 100 each: a target found on the 6th flip pays
        // 10 * 100 = 1000.
        if (this.firstPick != -1 && ObrSW.instance.timer.ticks % 3 == 0 && ObrSW.instance.timer.ticks > 7 && System.currentTimeMillis() - this.revealTime > 2000L) {
          ++this.flipsUsed;
          if (this.flipsUsed > this.flipLimit) {
            this.roundOver = true;
            this.revealTime = 0L;
            ObrSW.instance.timer.ticks = 0;
            return;
          }

          this.sprites.stopMusic();
          this.sprites.playSound((byte) 12, false);
          this.winnings += 100;
          return;
        }
        break;
      case 15:
        if (this.roundOver) {
          this.finishRound();
          return;
        }

        if (this.secondPick != -1 && ObrSW.instance.timer.ticks > 12) {
          if (this.cards[this.firstPick] != this.cards[this.secondPick]) {
            // no match: turn both cards back over
            this.cards[this.firstPick] *= -1;
            this.cards[this.secondPick] *= -1;
            // The cursor returns to the second card. Eight misses in one visit end the stage with
            // nothing paid and return to the meter.
            this.cursor = this.secondPick;
            this.lastCursor = this.firstPick;
            this.secondPick = -1;
            this.firstPick = -1;
            this.showSoftKey = true;
            ++this.missCount;
            if (this.missCount >= 8) {
              this.secondPick = -1;
              this.firstPick = -1;
              this.changeState(20);
              return;
            }
            break;
          }

          // A match ends the visit. The face-2 pair cancels the prize and, unless it was the last
          // pair, adds two credits instead. Clearing all 16 cards deals a new board and opens the
          // state 16 choice.
          this.matchTotal += 2;
          this.roundOver = true;
          if (this.cards[this.firstPick] == 2) {
            if (this.matchTotal != 16) {
              this.credits += 2;
              this.creditsText = TextUtil.concat(TextUtil.encode(String.valueOf(this.credits)), this.text.getText(27), (byte) 5);
            }

            this.winnings = 0;
            this.bonusFound = true;
          }

          if (this.matchTotal == 16) {
            this.resetBoard((byte) 0);
            this.winnings = 0;
            this.changeState(16);
          }

          this.secondPick = -1;
          this.firstPick = -1;
          ObrSW.instance.timer.ticks = 0;
          this.needsRedraw = true;
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Looks for another tile with exactly the same value as the first pick. Face-down tiles are
   * negative, so only an already turned tile of the same face can match.
   */
  private boolean findMatch() {
    if (this.firstPick == -1) {
      return false;
    }

    for (byte tile = 0; tile < 16; tile++) {
      if (tile != this.firstPick && this.tiles[tile] == this.tiles[this.firstPick]) {
        this.secondPick = tile;
        return true;
      }
    }

    return false;
  }

  private void saveBoard(DataOutputStream out) throws Exception {
    // cards turned up in an unfinished turn are stored face down
    if (this.state == 15 && (!this.roundOver || ObrSW.instance.timer.ticks <= 4)) {
      if (this.firstPick != -1 && this.secondPick != -1) {
        this.cards[this.firstPick] *= -1;
        this.cards[this.secondPick] *= -1;
      } else if (this.firstPick != -1) {
        this.cards[this.firstPick] *= -1;
      }
    }

    // Sixteen card ints, then matchTotal: 17 ints that loadBoard() reads back or skips.
    for (int card = 0; card < 16; ++card) {
      out.writeInt(this.cards[card]);
    }

    out.writeInt(this.matchTotal);
  }

  private void loadBoard(DataInputStream in, boolean apply) throws Exception {
    if (apply) {
      for (byte card = 0; card < 16; ++card) {
        this.cards[card] = (byte) in.readInt();
      }

      this.matchTotal = (byte) in.readInt();
      return;
    }

    for (byte card = 0; card < 16; ++card) {
      in.readInt();
    }

    in.readInt();
  }

  // Turns up every hidden card except one remaining pair.
  public final void revealRemaining() {
    // The first loop stops just past the lowest face-down card, so index reaches 16 when the scan
    // finds none.
    byte first = -1;
    byte second = -1;
    byte index;
    for (index = 0; first == -1 && index < 16; index++) {
      if (this.cards[index] < 0) {
        first = index;
      }
    }

    if (index == 16) {
      return;
    }

    for (byte card = 0; second == -1 && card < 16; card++) {
      if (this.cards[card] < 0 && card != first && this.cards[card] == this.cards[first]) {
        second = card;
      }
    }

    for (byte card = 0; card < 16; card++) {
      if (card != first && card != second && this.cards[card] < 0) {
        this.cards[card] *= -1;
      }
    }

    // With 14 of 16 matched, the one pair kept hidden is the last match, and finding it clears the
    // board.
    this.matchTotal = 14;
  }
}
