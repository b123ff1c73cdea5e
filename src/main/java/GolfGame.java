/*
 * Runs a two-sided golf hole on a 128-pixel screen. It loads the hole's tile grid, terrain cells
 * and the opponent's scripted round from resource packs, and it scrolls a camera that only moves
 * vertically. It also redraws the track and HUD, takes aim, club and scroll keys, and drives a
 * two-meter swing that ends in a launch. Every field is static and shared with the canvas stored
 * by initGame, so initGame, initAnimations and initSprites must run before loadLevel, updateState
 * or updateSwing touch the arrays and sprites. updateState steps a state machine keyed on
 * gameState and ends by calling updateGame, which repaints the frame. game.pendingHole picks the
 * acting ball: 1 is the opponent, which replays clubIds, clubAngles and clubPowers, and any other
 * value is the player.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so only one hole is in play at a time; game is the canvas handed to
 * initGame and almost every method reads or writes its fields.
 */
public class GolfGame {
  /**
   * Selects the branch of updateState: 2 is the opening scroll set by loadLevel, 9 and 5 view the
   * course, 10 and 4 aim, 3 and 17 fly the player's and the opponent's ball, 11 waits for a ball
   * to settle, 6 shows results, 7 and 8 play the bonusPanel and holeSprite animations, 12 pauses
   * for a menu, 14 shows the background, 15 delays the opponent and 18 to 20 replay a shot.
   */
  public static byte gameState = 0;
  public static byte returnState = 0; //previous game state
  /**
   * Set to 1 when state 18 times out back to aiming; while it is 1, handleKey drops every key in
   * state 4 until the next state-4 tick of updateState clears it.
   */
  public static byte resumeFlag = 0;
  /**
   * Camera target captured whenever the aim or club changes; a '5' press or syncTarget moves
   * targetCameraX/Y back here after the player has scrolled away.
   */
  static short savedTargetX;
  static short savedTargetY;
  /**
   * True after a scroll key has moved the camera target; while set, updateHudPosition does not
   * clamp the aim cursor in state 4.
   */
  static boolean scrollActive;
  /**
   * Time state 11 began; that state only finishes a shot with ballMotion 2 once 2000 ms have
   * passed since this.
   */
  public static long phaseStart;
  /**
   * Player's strokes on this hole: cleared by loadCourse, raised by placeBallOnTrack on a fresh
   * launch and by addPenalty.
   */
  public static byte shotCount = 0;
  public static short positionX;
  public static short positionY;
  /**
   * Camera scroll per key press in world units; handleInput adds 4 on each repeat while an up or
   * down key is held, and resetStep puts it back to 10.
   */
  public static int scrollStep = 10;
  static boolean bonusGiven;
  public static boolean isSinking;
  public static boolean ballPocketed;
  protected static String statusText;
  protected static byte gridCols;
  protected static byte gridRows;
  /**
   * World units, four per screen pixel: mapWidth 512 is the 128-pixel screen width and mapHeight
   * is 64 units per tile row.
   */
  public static short mapWidth;
  public static short mapHeight;
  public static short pointerX;
  public static short pointerY;
  public static boolean tutorialDone;
  /**
   * Tile ids stored row by row, at most 20 rows of 8 columns; each tile is 16 pixels square.
   */
  protected static byte[][] tileGrid = null;
  /**
   * Terrain type per 4-pixel cell, four cells across and down per tile, so 80 by 32 matches the 20
   * by 8 tile grid.
   */
  protected static byte[][] terrainMap = null;
  /**
   * Largest camera move per tick in world units; 64 units is 16 pixels, one tile row.
   */
  private static byte hitInterval = 64;
  public static short cameraX;
  public static short cameraY;
  /**
   * Camera Y used for the last track render; -1 forces renderTrack to draw every visible row
   * instead of reusing the buffer.
   */
  public static short lastCameraY = -1;
  /**
   * Screen X and Y of the aim marker in slots 0 and 1, with slot 2 set to 1 when it should be
   * drawn.
   */
  public static short[] aimMarker = null;
  /**
   * Only slots 4 and 5 (screen position) and 6 (1 = drawn) are used, the same layout as
   * hintPosition and crosshairPos.
   */
  public static short[] hudMarker = null;
  /**
   * Either 1 or -1; it nudges the HUD marker one pixel vertically and updateHudPosition flips it
   * every third tick while lastKey is -100.
   */
  public static byte wobbleDir = -1;
  /**
   * World position of the aim point, at the current club's reach along ball.velocityDir, set by
   * setBallVelocity and aimShot.
   */
  public static short ballX;
  public static short ballY;
  /**
   * Blink flags for each side's ball marker; updateGame toggles the acting side's flag every 500
   * ms after startShot and clears it when no shot is shown.
   */
  public static byte playerTwoReady;
  public static byte playerOneReady;
  public static boolean shotStarted;
  public static long shotStartTime;
  /**
   * Where scrollCamera moves cameraY; the X target and cameraX are only ever set to 0 in this
   * class.
   */
  public static short targetCameraX;
  public static short targetCameraY;
  public static boolean resultShown;
  public static long resultStart;
  /**
   * Aim rotation per key event; handleInput grows it while a left or right key is held, with a cap
   * that depends on the club, and resetStep sets it back to 1.
   */
  public static short stepSize = 1;
  static boolean rewardPending;
  static boolean uploadScore;
  public static short courseWidth;
  public static short courseHeight;
  private static BilliardsCanvas game;
  /**
   * Ticks counted toward the next flip of wobbleDir.
   */
  private static short bounceCount;
  public static byte[] paletteData = null;
  public static long aimStartTime;
  public static long hitTime;
  /**
   * -1 until the first prompt in state 5, 0 in normal play, 1 when the next state-4 or state-5
   * tick must call resetAfterFail.
   */
  public static int shotState = -1;
  /**
   * Index of the opponent's current scripted stroke in clubIds, clubAngles and clubPowers; it
   * starts at -1 and state 4 raises it on each hand-over, unlike game.clubIndex, which is the club
   * in use.
   */
  public static byte clubIndex = -1;
  public static byte[] sectionData = null;
  /**
   * One entry per scripted opponent stroke, filled by loadBallData for the round picked at random.
   */
  public static short[] clubAngles = null;
  public static byte[] clubPowers = null;
  public static byte[] clubIds = null;
  public static long stateStartTime;
  /**
   * Flight outcome read by many branches: finishShot sets -1 when the ball must be placed again
   * and 2 when a replay from state 18 follows, and states 4 and 5 reset it to 0.
   */
  public static byte ballMotion;
  /**
   * State 6 treats 1 as a request to hole out the acting ball; states 4 and 5 clear it.
   */
  public static byte swingRequest;
  public static boolean showCursor = false;
  /**
   * Keys the tutorial accepts, indexed by the digit: '0' to '9' use their own slot, -4 and -3
   * share slots 6 and 4, -2 and -1 share slots 8/3 and 2/1, and any other negative key uses slot
   * 10.
   */
  static boolean[] tutorialFlags = null;
  /**
   * Swing stage for updateSwing and handleSwingKey: 0 idle, 2 and 3 while the two meters are
   * stopped in turn, 6 after both are stopped, 5 a short intro, 1 the swing animation, 4 just
   * after '5' opened the swing and 14 the background view.
   */
  public static byte swingPhase = 0;
  public static byte savedPhase = 0;
  static long lastSwingTick;
  /**
   * Ticks of the phase-5 intro; at 0 paintSwingUi loads the body sprites, above 3 it draws the
   * swing and at 6 the ball is launched.
   */
  static byte swingCounter;
  /**
   * Whether the close-up view was active at the last launch; state 8 uses it to restore the cursor
   * and club 0 after a penalty.
   */
  public static boolean ballInPlay;
  public static boolean hintShown;
  public static boolean hintShownEarly;
  /**
   * Count of '5' presses during the tutorial swing, capped at 3; handleSwingKey drops every other
   * key until it reaches 3.
   */
  static byte tutorialStep;
  /**
   * Despite the names, placeBallOnTrack turns powerMeter's miss from its stop position into a
   * heading offset and angleMeter's position into the force step.
   */
  static Oscillator powerMeter = null;
  static Oscillator angleMeter = null;
  public static FrameAnimation aimSprite = null;
  public static FrameAnimation resultPanel = null;
  public static FrameAnimation bonusPanel = null;
  public static FrameAnimation holeSprite = null;
  public static FrameAnimation cueSprite = null;
  public static FrameAnimation swingSprite = null;
  public static FrameAnimation cursorSprite = null;
  public static short cueWidth;
  public static short cueHeight;
  public static short[] hintPosition = null;
  /**
   * Time of the last swing-sprite height change; updateSwing changes it again only after
   * meterInterval milliseconds.
   */
  public static long lastMeterTime;
  public static short meterInterval;
  /**
   * Force factor per meter step in 16.16 fixed point, from 0 up to 65536, which is 1.0.
   */
  private static int[] powerTable = null;
  public static short[] crosshairPos = null;
  public static int lastShotForce = 0;

  /**
   * Moves the cue sprite to its last frame and to half the ball's offset from the camera, less 3;
   * terrainX and targetX serve as the ball's X and Y, as getTerrainAt also reads them.
   */
  public static void centerView(GolfBall ball) {
    cueSprite.frame = (byte) (cueSprite.frameCount - 1);
    cueSprite.setViewSize((short) (((ball.terrainX - cameraX) >> 1) - 3), (short) (((ball.targetX - cameraY) >> 1) - 3));
  }

  /**
   * Starts the marker blink only while ballMotion is 0 or below, arming the acting side's ready
   * flag; the cue sprite is switched on in every case.
   */
  public static void startShot() {
    if (ballMotion <= 0) {
      shotStarted = true;
      shotStartTime = System.currentTimeMillis();
      if (game.pendingHole <= 0) {
        playerOneReady = 1;
      } else {
        playerTwoReady = 1;
      }
    }
    cueSprite.active = true;
  }

  /**
   * Every call stamps lastKeyTime, but only states 4, 5 and 18 are applied. For those, the ball's
   * hit marker is cleared and the blink started. The view state 5 hides both the cursor and the
   * HUD marker. On the player's turn, the other states show the cursor on terrain 4 and the HUD
   * marker elsewhere.
   */
  public static void onMenuKey(byte newState, GolfBall ball) {
    game.lastKeyTime = System.currentTimeMillis();
    if (newState == 4 || newState == 5 || newState == 18) {
      startShot();
      ball.hitCounts[6] = 0;
      gameState = newState;
      if (newState == 5) {
        hudMarker[6] = 0;
        cursorSprite.active = false;
      } else if (game.pendingHole <= 0) {
        if (ball.currentTerrain == 4) {
          cursorSprite.active = true;
          hudMarker[6] = 0;
        } else {
          cursorSprite.active = false;
          hudMarker[6] = 1;
        }
      }
    }
  }

  /**
   * Must run first: it stores the canvas that every other method uses and sizes the grids for the
   * largest hole (20 tile rows), before any level loads.
   */
  public static void initGame(BilliardsCanvas game) {
    tutorialFlags = new boolean[11];
    sectionData = new byte[3];
    tileGrid = new byte[20][8];
    terrainMap = new byte[80][32];
    paletteData = new byte[160];
    gameState = 1;
    GolfGame.game = game;
    aimMarker = new short[3];
    pointerX = 0;
    pointerY = 0;
    hudMarker = new short[7];
  }

  /**
   * Aims the camera so the aim point sits 256 units (64 pixels, half the screen) below the top
   * edge. It clamps to the map from the top first and then from the bottom. Example: ballY 1000 on
   * a 1280-unit map gives 744, under the 764 limit; ballY 100 gives 0.
   */
  public static void resetCamera() {
    short minY = (short) (ballY - 256);
    if (minY < 0) {
      minY = 0;
    }
    // The extra 4 units keep the lowest visible tile row at gridRows - 1: with cameraY at this
    // limit, (cameraY + 512) >> 2 is 16 * gridRows - 1, and dividing by 16 gives gridRows - 1.
    short maxY = (short) (mapHeight - 512 - 4);
    if (minY > maxY) {
      minY = maxY;
    }
    targetCameraX = 0;
    targetCameraY = minY;
  }

  /**
   * Divides by 4 to reach pixels and again by 4 to reach 4-pixel terrain cells; for example
   * terrainX 200 is pixel 50 and column 12. The position must lie inside the map, as the array
   * index is not checked.
   */
  public static byte getTerrainAt(GolfBall ball) {
    byte col = (byte) ((ball.terrainX >> 2) / 4);
    byte row = (byte) ((ball.targetX >> 2) / 4);
    return terrainMap[row][col];
  }

  /**
   * Resets per-hole flags and sprite sets, reads the course and the opponent round, then places
   * both balls and starts state 2 with the camera at the top and its target at the bottom, so the
   * opening scroll runs down the hole. The result is loadCourse's.
   */
  public static boolean loadLevel(byte level) {
    BilliardsCanvas.hintShown = false;
    scrollActive = false;
    resultPanel.frame = 0;
    resultPanel.finished = true;
    GolfBall playerBall = BilliardsCanvas.playerBall;
    BilliardsCanvas.playerBall.windX = 0;
    playerBall.windY = 0;
    GolfBall otherBall = BilliardsCanvas.otherBall;
    BilliardsCanvas.otherBall.windX = 0;
    otherBall.windY = 0;
    isSinking = false;
    ballPocketed = false;
    BilliardsCanvas.spriteData[0] = null;
    BilliardsCanvas.spriteData[1] = null;
    byte[] ids = new byte[3];
    byte[] flags = new byte[3];
    ids[0] = 0;
    flags[0] = 1;
    ids[1] = 1;
    flags[1] = 1;
    ids[2] = 2;
    flags[2] = 1;
    // Sprite sets 0 to 2 come from one pack and set 5 from another; loadCourse must come after,
    // because getTerrainAt reads the terrain map it builds.
    BilliardsCanvas.loadSprites("/all.dat", ids, flags);
    ids[0] = 5;
    flags[0] = 1;
    BilliardsCanvas.loadSprites("/rymn_glbx.img", ids, flags);
    if (!loadCourse(level)) {
      return false;
    }
    loadBallData(level);
    BilliardsCanvas.playerBall.savedFrames[6] = 0;
    BilliardsCanvas.playerBall.frameSlots[6] = 0;
    BilliardsCanvas.otherBall.savedFrames[6] = 0;
    BilliardsCanvas.otherBall.frameSlots[6] = 0;
    // Marker positions for the close-up view: pixel offset from courseWidth/courseHeight, doubled,
    // then nudged. Example: aimToX 800 and courseWidth 400 give (200 - 100) << 1 = 200, less 4,
    // 196. The shift binds after the subtraction.
    BilliardsCanvas.playerBall.savedFrames[4] = (short) (((BilliardsCanvas.playerBall.aimToX >> 2) - (courseWidth >> 2) << 1) - 4);
    BilliardsCanvas.playerBall.savedFrames[5] = (short) (((BilliardsCanvas.playerBall.aimToY >> 2) - (courseHeight >> 2) << 1) - 14);
    BilliardsCanvas.otherBall.savedFrames[4] = (short) (((BilliardsCanvas.otherBall.aimToX >> 2) - (courseWidth >> 2) << 1) - 4);
    BilliardsCanvas.otherBall.savedFrames[5] = (short) (((BilliardsCanvas.otherBall.aimToY >> 2) - (courseHeight >> 2) << 1) - 14);
    BilliardsCanvas.playerBall.frameSlots[4] = (short) (((BilliardsCanvas.playerBall.aimToX >> 2) - (courseWidth >> 2) << 1) - 4);
    BilliardsCanvas.playerBall.frameSlots[5] = (short) (((BilliardsCanvas.playerBall.aimToY >> 2) - (courseHeight >> 2) << 1) - 1);
    BilliardsCanvas.otherBall.frameSlots[4] = (short) (((BilliardsCanvas.otherBall.aimToX >> 2) - (courseWidth >> 2) << 1) - 4);
    BilliardsCanvas.otherBall.frameSlots[5] = (short) (((BilliardsCanvas.otherBall.aimToY >> 2) - (courseHeight >> 2) << 1) - 1);
    BilliardsCanvas.playerBall.hitCounts[4] = (short) (((BilliardsCanvas.playerBall.aimToX >> 2) - (courseWidth >> 2) << 1) - 3);
    BilliardsCanvas.playerBall.hitCounts[5] = (short) (((BilliardsCanvas.playerBall.aimToY >> 2) - (courseHeight >> 2) << 1) - 2);
    BilliardsCanvas.otherBall.hitCounts[4] = (short) (((BilliardsCanvas.otherBall.aimToX >> 2) - (courseWidth >> 2) << 1) - 3);
    BilliardsCanvas.otherBall.hitCounts[5] = (short) (((BilliardsCanvas.otherBall.aimToY >> 2) - (courseHeight >> 2) << 1) - 2);
    BilliardsCanvas.playerBall.hitCounts[6] = 0;
    BilliardsCanvas.otherBall.hitCounts[6] = 0;
    BilliardsCanvas.playerBall.hasTarget = false;
    BilliardsCanvas.otherBall.hasTarget = false;
    centerView(BilliardsCanvas.playerBall);
    centerView(BilliardsCanvas.otherBall);
    cueSprite.frame = (byte) (cueSprite.frameCount - 1);
    // Club 13 and spin 13 are the defaults setBallVelocity reads while placing both balls just
    // below.
    game.randomizeWind();
    game.clubIndex = 13;
    game.spin = 13;
    placeBall(BilliardsCanvas.playerBall);
    placeBall(BilliardsCanvas.otherBall);
    cameraX = 0;
    cameraY = 0;
    targetCameraX = 0;
    // Start at the top and aim the camera at the bottom limit so state 2 scrolls the whole hole
    // before play.
    targetCameraY = (short) (mapHeight - 512 - 4);
    BilliardsCanvas.playerBall.updateStrength();
    BilliardsCanvas.otherBall.updateStrength();
    BilliardsCanvas.playerBall.hitCounts[6] = 0;
    BilliardsCanvas.otherBall.hitCounts[6] = 0;
    uploadScore = false;
    gameState = 2;
    bounceCount = 0;
    savedTargetX = 0;
    // Same top clamp as resetCamera, applied to the aim point left by the last placeBall; the
    // bottom clamp is not applied here.
    savedTargetY = (short) (ballY - 256);
    if (savedTargetY < 0) {
      savedTargetY = 0;
    }
    game.showDistance = true;
    game.showPower = true;
    game.showSelector = true;
    hudMarker[6] = 0;
    cursorSprite.active = false;
    bonusGiven = false;
    return true;
  }

  /**
   * Recomputes the aim point and then recentres the camera on it; resetCamera reads ballY, so the
   * order matters.
   */
  public static void placeBall(GolfBall ball) {
    setBallVelocity(ball);
    resetCamera();
  }

  /**
   * Points the ball with aimAt and adds a jitter of -14 to 14, since nextInt() % 15 keeps the
   * sign. The aim point is then set at the club's reach along the new heading, with cos and sin
   * table entries as 16.16 fixed-point factors.
   */
  public static void setBallVelocity(GolfBall ball) {
    ball.aimAt();
    Random rand = new Random();
    int jitter = rand.nextInt() % 15;
    ball.velocityDir = (short) (ball.velocityDir + jitter);
    ball.velocityDir = (short) BilliardsCanvas.normalizeAngle(ball.velocityDir);
    short heading = ball.velocityDir;
    // On terrain 4 the club is forced to 0 and its reach is used unscaled.
    if (ball.currentTerrain == 4) {
      game.clubIndex = 0;
      ballX = (short) (((long) game.clubOffset[game.clubIndex] * BilliardsCanvas.cosTable[heading]) >> 16);
      ballY = (short) (((long) game.clubOffset[game.clubIndex] * BilliardsCanvas.sinTable[heading]) >> 16);
      ballX = (short) (ballX + ball.terrainX);
      ballY = (short) (ballY + ball.targetX);
      return;
    }
    // pick the club for the player's turn
    if (game.pendingHole <= 0) {
      if (BilliardsCanvas.levelState != 2) {
        if (game.spin != 0) {
          game.clubIndex = game.spin;
        } else {
          game.clubIndex = (byte) 7;
        }
      } else if (game.clubIndex == 0 && !ballInPlay) {
        game.clubIndex = (byte) 7;
      }
    }
    // Reach is stretched by 33/30, a tenth further: a clubOffset of 300 becomes 330, and with a
    // cosine entry of 32768 (0.5) the X offset is 165.
    ballX = (short) (((long) (game.clubOffset[game.clubIndex] * 33 / 30) * BilliardsCanvas.cosTable[heading]) >> 16);
    ballY = (short) (((long) (game.clubOffset[game.clubIndex] * 33 / 30) * BilliardsCanvas.sinTable[heading]) >> 16);
    ballX = (short) (ballX + ball.terrainX);
    ballY = (short) (ballY + ball.targetX);
  }

  /**
   * Moves cameraY toward targetCameraY by at most hitInterval. Example: target 500 from 400 is a
   * gap of 100, so the camera moves 64 this tick and 36 the next. The result is moveCameraY's.
   */
  public static boolean scrollCamera() {
    short diff = (short) (targetCameraY - cameraY);
    if (diff >= 0) {
      if (diff <= hitInterval) {
        return moveCameraY(diff);
      }
      return moveCameraY((short) hitInterval);
    }
    if (-diff <= hitInterval) {
      return moveCameraY(diff);
    }
    return moveCameraY((short) -hitInterval);
  }

  /**
   * Clamps the move to [0, mapHeight - 516] and returns false when the clamp applies or the camera
   * lands exactly on 0. State 2 uses that false to detect the end of the opening scroll.
   */
  private static boolean moveCameraY(short delta) {
    short next = (short) (cameraY + delta);
    if (delta >= 0) {
      short maxY = (short) (mapHeight - 512 - 4);
      if (next <= maxY) {
        cameraY = next;
        return true;
      }
      cameraY = maxY;
      return false;
    }
    if (next <= 0) {
      cameraY = 0;
      return false;
    }
    cameraY = next;
    return true;
  }

  /**
   * Keeps a 128 by 128 pixel buffer of the track in screenBuffer and copies it to the screen. A
   * small camera move scrolls the buffer and redraws only the newly exposed tile rows; a move of
   * 128 pixels or more, or lastCameraY -1, redraws every visible row.
   */
  public static void renderTrack() {
    // Tile rows are 64 world units (16 pixels); the view spans 512 units, so rows fromRow to toRow
    // cover it. The addition happens before the shift.
    short fromRow = (short) ((cameraY >> 2) / 16);
    short toRow = (short) ((cameraY + 512 >> 2) / 16);
    short drawFrom = fromRow;
    short drawTo = toRow;
    short prevFrom = (short) ((lastCameraY >> 2) / 16);
    short prevTo = (short) ((lastCameraY + 512 >> 2) / 16);
    if (lastCameraY != -1) {
      if (lastCameraY == cameraY) {
        //same position no need to redraw the tiles
        game.gfx2.drawPixels(BilliardsCanvas.screenBuffer, false, 0, 128, 0, 0, 128, 128, 0, 444);
        game.refreshScreen();
        return;
      }
      // Camera movement in whole pixels; each buffer row is 128 ints, so a shift of s rows moves s
      // * 128 entries.
      short shift = (short) (BilliardsCanvas.absLong(cameraY - lastCameraY) >> 2);
      if (shift < 128) {
        // reuse the part of the buffer that is still visible, redraw only the new rows
        if (lastCameraY < cameraY) {
          // Camera moved down: keep the lower rows by moving them to the top, and draw from the
          // old last row to the new last row.
          drawFrom = prevTo;
          drawTo = toRow;
          System.arraycopy(BilliardsCanvas.screenBuffer, shift * 128, BilliardsCanvas.screenBuffer, 0, (128 - shift) * 128);
          // Snaps the camera to a whole pixel move, dropping the 0 to 3 leftover units, so the
          // kept buffer rows line up with the tiles drawn next. Example: from 100 to 166 is 16
          // pixels, so cameraY becomes 164.
          cameraY = (short) (lastCameraY + (shift << 2));
        } else {
          // Camera moved up: slide the rows down and draw from the new first row to the old first
          // row.
          drawFrom = fromRow;
          drawTo = prevFrom;
          System.arraycopy(BilliardsCanvas.screenBuffer, 0, BilliardsCanvas.screenBuffer, shift * 128, (128 - shift) * 128);
          cameraY = (short) (lastCameraY - (shift << 2));
        }
      }
    }
    // Store the snapped value so the next call measures its shift from what is actually in the
    // buffer.
    lastCameraY = cameraY;
    for (short row = drawFrom; row <= drawTo; row++) {
      for (short col = (short) 0; col < 8; col++) {
        short px = (short) (col << 4);
        short py = (short) ((row << 4) - (cameraY >> 2));
        // Tile sheets are 4 tiles wide: id 6 is taken from column 2, row 1 of sprite set 6, at
        // (32, 16), and placed at its row's pixel offset below the camera top.
        game.invokeDrawSpriteTo(tileGrid[row][col] % 4 << 4, tileGrid[row][col] / 4 << 4, 16, 16, px, py, (byte) 6, 64);
      }
    }
    game.gfx2.drawPixels(BilliardsCanvas.screenBuffer, false, 0, 128, 0, 0, 128, 128, 0, 444);
    game.refreshScreen();
  }

  /**
   * Draws the HUD layer over the track: ball markers, the hint, the cursor, the hit and aim
   * markers, the cue and the HUD marker, then refreshes. The acting side's marker blinks through
   * the ready flags; the other side's stays lit.
   */
  public static void drawHud(GolfBall ball) {
    short sx;
    short sy;
    if (!ball.hasTarget) {
      //marker for the other ball
      if (BilliardsCanvas.levelState != 2 && (game.pendingHole <= 0 || (game.pendingHole == 1 && (gameState == 11 || gameState == 18)) && shotStarted) && clubIndex != -1 && !isSinking) {
        sx = (short) ((BilliardsCanvas.otherBall.terrainX >> 2) - (cameraX >> 2) - 8);
        sy = (short) ((BilliardsCanvas.otherBall.targetX >> 2) - (cameraY >> 2) - 8);
        game.drawSprite(0, 19, 19, 13, sx, sy, (byte) 5);
      }
      //marker for the player ball
      if (game.pendingHole == 1 || (game.pendingHole <= 0 && (gameState == 11 || gameState == 18)) && shotStarted) {
        sx = (short) ((BilliardsCanvas.playerBall.terrainX >> 2) - (cameraX >> 2) - 8);
        sy = (short) ((BilliardsCanvas.playerBall.targetX >> 2) - (cameraY >> 2) - 8);
        game.drawSprite(0, 0, 19, 19, sx, sy, (byte) 5);
      }
      if (game.pendingHole <= 0 && ballMotion == 0 && playerOneReady == 1 && shotStarted) {
        sx = (short) ((ball.terrainX >> 2) - (cameraX >> 2) - 8);
        sy = (short) ((ball.targetX >> 2) - (cameraY >> 2) - 8);
        game.drawSprite(0, 0, 19, 19, sx, sy, (byte) 5);
      }
      if (game.pendingHole == 1 && ballMotion == 0 && playerTwoReady == 1 && shotStarted) {
        sx = (short) ((ball.terrainX >> 2) - (cameraX >> 2) - 8);
        sy = (short) ((ball.targetX >> 2) - (cameraY >> 2) - 8);
        game.drawSprite(0, 19, 19, 13, sx, sy, (byte) 5);
      }
    }
    // The hint appears while the acting side's blink flag is off and no shot has started, so it
    // alternates with the marker blinking below.
    if (hintPosition[6] == 1 && ballMotion <= 1 && ballMotion != -1 && (game.pendingHole <= 0 && playerOneReady == 0 || game.pendingHole == 1 && playerTwoReady == 0) && !shotStarted) {
      game.drawSprite(14, 53, 4, 3, hintPosition[4], hintPosition[5], (byte) 0);
    }
    //cursor position needs translation while drawing
    if ((cursorSprite.active || (BilliardsCanvas.playerBall.hasTarget && ballMotion == 0)) && game.pendingHole <= 0) {
      // The cursor is positioned in close-up coordinates, which are drawn 16 pixels right and 32
      // down; the offset is added only for this draw and removed again.
      cursorSprite.viewWidth += 16;
      cursorSprite.viewHeight += 32;
      cursorSprite.draw((byte) 0, game);
      cursorSprite.viewWidth -= 16;
      cursorSprite.viewHeight -= 32;
    }

    if (ball.hitCounts[6] == 1) {
      // Same 16 and 32 pixel close-up offset as the cursor.
      game.drawSprite(10, 53, 4, 4, (byte) ball.hitCounts[4] + 16, (byte) ball.hitCounts[5] + 32, (byte) 0);
    }
    if (aimMarker[2] == 1) {
      game.drawSprite(18, 41, 10, 13, aimMarker[0], aimMarker[1], (byte) 0);
    }

    // The cue shows under the same condition as the hint, while the acting side's marker is dark.
    if (cueSprite.active && (game.pendingHole <= 0 && playerOneReady == 0 || game.pendingHole == 1 && playerTwoReady == 0) && !shotStarted) {
      cueSprite.draw((byte) 0, game);
    }
    if (hudMarker[6] == 1 && game.pendingHole <= 0) {
      game.drawSprite(18, 0, 13, 8, hudMarker[4], hudMarker[5], (byte) 0);
    }

    game.refreshScreen();
  }

  /**
   * Per-frame repaint. It first decides whether the ball is on terrain 4 outside sand, which uses
   * the close-up view, and renders the track otherwise. It then moves the aim marker and HUD,
   * advances the blink, draws the HUD and adds the overlay for the current gameState.
   */
  public static void updateGame(GolfBall ball) {
    ball.hasTarget = false;
    if (ball.inSand == false && getTerrainAt(ball) == 4) {
      ball.hasTarget = true;
    } else {
      // Club 0 is only kept in the close-up view; anywhere else it becomes 7.
      if (game.clubIndex == 0) {
        game.clubIndex = 7;
      }
    }
    if (ball.hasTarget == false) {
      // Returning from the close-up (gamePhase 1) frees the sprite slot, reloads the track tiles
      // and sets lastCameraY to -1, since the buffer no longer holds track rows.
      if (BilliardsCanvas.gamePhase == 1) {
        BilliardsCanvas.gamePhase = 0;
        BilliardsCanvas.spriteData[6] = null;
        System.gc();
        byte[] ids = new byte[1];
        byte[] flags = new byte[1];
        ids[0] = 6;
        flags[0] = 0;
        lastCameraY = -1;
        BilliardsCanvas.loadSprites("/tiluri.img", ids, flags);
      }
      renderTrack();
    }
    // Aim marker in screen pixels: the quarter-scale offset from the camera, less 5 across and 13
    // up.
    aimMarker[0] = (short) ((ball.aimToX >> 2) - (cameraX >> 2) - 5);
    aimMarker[1] = (short) ((ball.aimToY >> 2) - (cameraY >> 2) - 13);
    ball.updateView(cameraX, cameraY);
    if (gameState != 6) {
      updateHudPosition(ball);
    }
    // The blink runs only outside states 11 and 18 and while ballMotion is 0 or below; after
    // startShot the acting side's flag flips every 500 ms, and otherwise it is held at 0.
    if (gameState != 11 && ballMotion <= 0 && gameState != 18) {
      //blink hints
      if (shotStarted) {
        if (System.currentTimeMillis() - shotStartTime > 500) {
          if (game.pendingHole <= 0) {
            playerOneReady = (byte) (playerOneReady == 1 ? 0 : 1);
          } else {
            playerTwoReady = (byte) (playerTwoReady == 1 ? 0 : 1);
          }
          shotStartTime = System.currentTimeMillis();
        }
      } else {
        if (game.pendingHole <= 0) {
          playerOneReady = 0;
        } else {
          playerTwoReady = 0;
        }
      }
    }
    drawHud(ball);
    switch (gameState) {
      case 2:
      case 5:
      case 9:
        game.drawBallInfo(ball);
        break;
      case 3:
        game.drawBallInfo(ball);
        game.drawClubSelector();
        break;
      case 4:
      case 10:
        if (shotState != 1) {
          game.drawBallInfo(ball);
          game.drawClubSelector();
        }
        break;
      case 6:
        // A 1-pixel black ring is drawn by filling a black circle 81 wide and a white one 79 wide
        // inside it, then the result panel animation is drawn over them.
        if (!resultPanel.finished) {
          game.gfx.setColor(0x000000);
          game.gfx.fillArc(24 + 1, 14 + 1, 81, 81, 0, 360);
          game.gfx.setColor(0xFFFFFF);
          game.gfx.fillArc(25 + 1, 15 + 1, 79, 79, 0, 360);
          resultPanel.draw((byte) 3, game);
          game.gfx.setColor(0x000000);
          game.gfx.drawLine(0, 128, 128, 128);
          game.gfx.drawLine(0, 0, 128, 0);
        }
        break;
      case 7:
        game.drawSprite(0, 0, 45, 56, 41 + 1, 30 + 1, (byte) 4);
        // The bonus sequence has non-blank frames only at positions 6 to 8, so this window skips
        // the padding entries.
        if (bonusPanel.frame >= 6 && bonusPanel.frame < 9) {
          bonusPanel.draw((byte) 3, game);
        }
        break;
      case 8:
        game.drawSprite(0, 0, 45, 56, 41 + 1, 30 + 1, (byte) 4);
        // Hole animation frames 4 to 7 are the ones set in its sequence; the sound is requested on
        // every tick that shows position 6.
        if (holeSprite.frame >= 4 && holeSprite.frame < 8) {
          holeSprite.draw((byte) 3, game);
        }
        if (holeSprite.frame == 6) {
          BilliardsCanvas.playSound(13);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Turns the heading by offset and puts the aim point at the club's reach, stretched by 33/30.
   * When the point leaves the allowed area, it is slid back along the same ray using similar
   * triangles, so the aim direction is kept.
   */
  public static void aimShot(int offset, GolfBall ball) {
    int heading = BilliardsCanvas.normalizeAngle(ball.velocityDir + offset);
    int dx = ((game.clubOffset[game.clubIndex] * 33 / 30) * BilliardsCanvas.cosTable[heading]) >> 16;
    int nx = ball.terrainX + dx;
    int dy = ((game.clubOffset[game.clubIndex] * 33 / 30) * BilliardsCanvas.sinTable[heading]) >> 16;
    int ny = ball.targetX + dy;
    if (ball.hasTarget == true) {
      // Close-up limits run from courseWidth - 16 to courseWidth + 224 across and from
      // courseHeight - 32 to courseHeight + 192 down.
      int xLimit = courseWidth + 192 + 16 * 2;
      int yLimit = courseHeight + 128 + 16 * 4;
      // Example: ball at X 1000, dx -300 and dy -400 with the left limit at 750 gives nx 750, and
      // ny moves dy * (-250) / (-300), about 333 up from the ball.
      if (nx < courseWidth - 16) {
        nx = courseWidth - 16;
        ny = ball.targetX;
        if (dx != 0) {
          ny += (dy * (nx - ball.terrainX)) / dx;
        }
      } else if (xLimit <= nx) {
        nx = xLimit - 1;
        if (dx != 0) {
          ny = ball.targetX + (dy * (nx - ball.terrainX)) / dx;
        }
      }

      if (ny < courseHeight - 32) {
        ny = courseHeight - 32;
        if (dy != 0) {
          nx = ball.terrainX + (dx * (ny - ball.targetX)) / dy;
        }
      } else if (yLimit <= ny) {
        ny = yLimit - 1;
        if (dy != 0) {
          nx = ball.terrainX + (dx * (int) BilliardsCanvas.absLong(ny - ball.targetX)) / dy;
        }
      }
    } else {
      // On the track the aim point is kept within the map, 0 to mapWidth - 1 across and 0 to
      // mapHeight - 1 down. Example: terrainX 100 with dx -200 hits X 0 halfway, so ny becomes
      // targetX + dy / 2.
      if (nx < 0) {
        nx = 0;
        ny = ball.targetX + (dy * (nx - ball.terrainX)) / dx;
      } else if (mapWidth <= nx) {
        nx = mapWidth - 1;
        ny = ball.targetX + (dy * (nx - ball.terrainX)) / dx;
      }
      if (ny < 0) {
        ny = 0;
        nx = ball.terrainX + (dx * (ny - ball.targetX)) / dy;
      } else if (mapHeight <= ny) {
        ny = mapHeight - 1;
        nx = ball.terrainX + (dx * (ny - ball.targetX)) / dy;
      }
    }
    // Only here is the rotated heading kept on the ball; ballX and ballY hold the clamped point.
    ball.velocityDir = (short) heading;
    ballX = (short) nx;
    ballY = (short) ny;
  }

  /**
   * Converts the aim point to screen pixels for the cursor (close-up, half scale from
   * courseWidth/courseHeight) or the HUD marker (track, quarter scale from the camera). It clamps
   * the result to the screen edge while aiming and advances the wobble.
   */
  public static void updateHudPosition(GolfBall ball) {
    int hx;
    int hy;
    if (ball.hasTarget == true) {
      hx = (ballX - courseWidth) >> 1;
      hy = (ballY - courseHeight) >> 1;
      hx = hx - 6;
      hy = hy - 6;
    } else {
      hx = (ballX >> 2) - (cameraX >> 2);
      hy = (ballY >> 2) - (cameraY >> 2);
      // With the camera at the top and the point at or above the screen edge, hy is pinned to 0;
      // in every other case a point at or below the edge is raised 8 pixels.
      if (hy > 0 || cameraY != 0) {
        if (hy > -1) {
          hy = hy - 8;
        }
      } else {
        hy = 0;
      }
      hx = hx - 7;
    }
    showCursor = false;

    // Clamping to at least -32 up and -16 to 116 across applies only while aiming without a scroll
    // on screen 0, on screen 1, or while the hole animation runs.
    if ((game.screen == 0 && gameState == 4 && !scrollActive && gameState != 10) || game.screen == 1 || !holeSprite.finished) {
      showCursor = true;
      if (ball.hasTarget) {
        if (hy < -32) {
          hy = -32;
        }
        if (hx < -16) {
          hx = -16;
        } else if (hx > 116) {
          hx = 116;
        }
      } else {
        if (hy < -32) {
          hy = -32;
        }
        if (hx < -16) {
          hx = -16;
        } else if (hx > 116) {
          hx = 116;
        }
      }
    }

    if (ball.hasTarget) {
      cursorSprite.setViewSize((short) hx, (short) hy);
    } else {
      // The cast to byte keeps values between -128 and 127; drawHud adds no offset for this
      // marker.
      hudMarker[4] = (short) (byte) hx;
      hudMarker[5] = (short) (byte) (hy - (1 * wobbleDir));
    }
    if (game.lastKey == -100) {
      bounceCount++;
      if (bounceCount > 2) {
        wobbleDir *= -1;
        bounceCount = 0;
      }
    }
  }

  /**
   * Called while a key is held. Left and right repeat the aim with growing stepSize; up and down
   * repeat the scroll in state 5, and only '2' and '8' do so in state 4, where -1 and -2 change
   * clubs.
   */
  public static void handleInput() {
    if (game.lastKey == '4' || game.lastKey == '6' || game.lastKey == -3 || game.lastKey == -4) {
      //accelerate while the key is held
      stepSize += (14 - game.clubIndex) / 5 + 1;
      //smaller clubs have smaller acceleration
      if (stepSize > 14 - game.clubIndex) {
        stepSize = (short) (15 - game.clubIndex);
      }
      handleKey(game.lastKey);
    }

    if (gameState == 5 && (game.lastKey == '2' || game.lastKey == '8' || game.lastKey == -1 || game.lastKey == -2)) {
      scrollStep += 4;
      handleKey(game.lastKey);
    }
    if (gameState == 4) {
      if (game.lastKey == '2' || game.lastKey == '8') {
        scrollStep += 4;
        handleKey(game.lastKey);
      }
    }
  }

  public static void resetStep() {
    stepSize = 1;
    scrollStep = 10;
  }

  /**
   * Single key handler for the course view (5) and aiming (4). Before that, it handles the '5'
   * that starts the opponent's hole-out and leaving the background view (14). Tutorial gating, the
   * camera snap-back and scroll keys come first; the switch then applies aim, club, strike and
   * menu keys.
   */
  protected static void handleKey(int key) {
    GolfBall ball;
    // Once the player has holed out, '5' only starts the opponent's hole-out, once; isSinking
    // blocks repeats.
    if (ballPocketed && key == '5') {
      if (!isSinking) {
        isSinking = true;
        BilliardsCanvas.otherBall.holeOut((byte) 1);
      }
      return;
    }
    // Leaving the background view reloads the track tiles, forces a full track redraw and restores
    // the screen and state saved on entry.
    if (gameState == 14) {
      BilliardsCanvas.gamePhase = 0;
      BilliardsCanvas.spriteData[6] = null;
      byte[] ids = new byte[1];
      byte[] flags = new byte[1];
      ids[0] = 6;
      flags[0] = 0;
      lastCameraY = -1;
      BilliardsCanvas.loadSprites("/tiluri.img", ids, flags);
      game.screen = game.subMode;
      gameState = returnState;
      return;
    }
    if (gameState != 4 && gameState != 5) {
      return;
    }
    if (gameState == 4 && resumeFlag == 1) {
      return;
    }
    ball = game.pendingHole == 1 ? BilliardsCanvas.otherBall : BilliardsCanvas.playerBall;
    if (game.firstHole) {
      if (tutorialDone) {
        if (game.scrolling) {
          game.stopScroll();
        }
      } else {
        // during the tutorial only the keys it unlocked are accepted
        if (key < 0) {
          switch (key) {
            case -4:
              if (!tutorialFlags[6]) {
                return;
              }
              break;
            case -3:
              if (!tutorialFlags[4]) {
                return;
              }
              break;
            case -2:
              if (!tutorialFlags[8] && !tutorialFlags[3]) {
                return;
              }
              break;
            case -1:
              if (!tutorialFlags[2] && !tutorialFlags[1]) {
                return;
              }
              break;
            default:
              if (!tutorialFlags[10]) {
                return;
              }
              break;
          }
        } else if (key - 48 < 0 || key - 48 > tutorialFlags.length - 1
                || !tutorialFlags[key - 48]) {
          return;
        }
      }
    }
    checkTutorialKey(key);
    // When the player has scrolled away, '5' first sends the camera back to the aim target. In
    // state 4 that press is used up, so the strike needs a second '5'; in state 5 it goes on to
    // the view's exit below.
    if (key == '5' && (targetCameraX != savedTargetX
            || targetCameraY != savedTargetY)) {
      targetCameraX = savedTargetX;
      targetCameraY = savedTargetY;
      if (gameState == 4) {
        return;
      }
    }
    game.updateBallState(ball);
    scrollActive = false;
    if (gameState == 5 || gameState == 4) {
      // In state 5, -1 and -2 scroll; in state 4 they fall through to the club cases in the
      // switch. scrollActive is left false when the target is already pinned at 0.
      if (key == '2' || (key == -1 && gameState == 5)) {
        targetCameraY -= scrollStep;
        if (targetCameraY < 0) {
          targetCameraY = 0;
        } else {
          scrollActive = true;
        }
        return;
      } else if (key == '8' || (key == -2 && gameState == 5)) {
        targetCameraY += scrollStep;
        short limit = (short) (mapHeight - 512 - 4);
        if (targetCameraY >= limit) {
          targetCameraY = limit;
        }
        scrollActive = true;
        return;
      } else if (key == '0' && game.screen != 7) {
        game.subMode = game.screen;
        if (gameState == 5) {
          BilliardsCanvas.menuCursor = 0;
        } else {
          BilliardsCanvas.menuCursor = 1;
        }
        BilliardsCanvas.resetPending = true;
        game.screen = 7;
        BilliardsCanvas.prepareMenu();
        game.updateBallState(ball);
      } else if (gameState == 5) {
        BilliardsCanvas.playSound(5);
        game.showMessage("选择球杆");
        game.setSubtitle(" 0键为帮助 ");
        onMenuKey((byte) 4, ball);
        gameState = 10;
        resetCamera();
        game.updateBallState(ball);
        return;
      }
    }
    switch (key) {
      case -7:
        game.subMode = 0;
        game.screen = 4;
        BilliardsCanvas.handleOptionsKey(key);
        break;
      case -4:
      case '6':// direction
        aimShot(stepSize, ball);
        if (!ball.hasTarget) {
          resetCamera();
        }
        savedTargetX = targetCameraX;
        savedTargetY = targetCameraY;
        break;
      case -3:
      case '4':
        aimShot(-stepSize, ball);
        if (!ball.hasTarget) {
          resetCamera();
        }
        savedTargetX = targetCameraX;
        savedTargetY = targetCameraY;
        break;
      case -2:
      // Club changes are locked on terrain 4. Stepping down onto 0 lifts it back to 1 with the
      // limit sound, so club 0 is only set by setBallVelocity and state 8. spin mirrors the choice
      // so later turns restore it.
      case '1':
        if (ball.currentTerrain == 4) {
          return;
        }
        if (game.clubIndex == 0) {
          BilliardsCanvas.playSound(12);
          return;
        }
        BilliardsCanvas.playSound(7);
        if (game.clubIndex - 1 >= 0) {
          game.clubIndex--;
          game.spin = game.clubIndex;
        }
        if (ball.currentTerrain != 4) {
          if (game.clubIndex == 0) {
            game.clubIndex = 1;
            game.spin = game.clubIndex;
            BilliardsCanvas.playSound(12);
          }
        }
        aimShot(0, ball);
        if (!ball.hasTarget) {
          resetCamera();
        }
        savedTargetX = targetCameraX;
        savedTargetY = targetCameraY;
        break;
      case -1:
      case '3':
        if (ball.currentTerrain == 4) {
          return;
        }
        // 13 is the top club; the press only plays the limit sound.
        if (game.clubIndex == 13) {
          BilliardsCanvas.playSound(12);
          return;
        } else {
          BilliardsCanvas.playSound(6);
        }
        if (game.clubIndex + 1 <= 13) {
          game.clubIndex++;
          game.spin = game.clubIndex;
        }
        aimShot(0, ball);
        if (!ball.hasTarget) {
          resetCamera();
        }
        savedTargetX = targetCameraX;
        savedTargetY = targetCameraY;
        break;
      case '5'://strike
        BilliardsCanvas.playSound(5);
        // openSwing hands control to the swing; phase 4 makes updateSwing show the hint or menu
        // before the meters start.
        game.openSwing(ball);
        swingPhase = 4;
        game.updateBallState(ball);
        break;
      case '0':
        if (game.screen == 7) {
          break;
        }
        game.subMode = game.screen;
        BilliardsCanvas.resetPending = true;
        if (gameState == 5) {
          BilliardsCanvas.menuCursor = 0;
        } else {
          BilliardsCanvas.menuCursor = 1;
        }
        BilliardsCanvas.prepareMenu();
        game.screen = 7;
        game.updateBallState(ball);
        break;
      default:
        break;
    }
  }

  /**
   * Per-tick state machine. Each case may change gameState, move the camera, run a ball or an
   * animation, or load sprites, and most cases fall through to updateGame for the repaint. States
   * 14 and 19, and the three state-6 endings that load new sprites, return before it.
   */
  public static void updateState() {
    long currentTimeMillis = System.currentTimeMillis();
    cursorSprite.advance(currentTimeMillis);
    GolfBall chosen = game.pendingHole == 1 ? BilliardsCanvas.otherBall : BilliardsCanvas.playerBall;
    switch (gameState) {
      case 2:
        // The opening scroll runs at full speed until the bottom clamp. Then the course view
        // starts through state 9, with the hole messages shown on the way down.
        if (!moveCameraY((short) hitInterval)) {
          onMenuKey((byte) 5, chosen);
          gameState = 9;
          game.updateBallState(chosen);
          game.showMessage("观察球道");
          game.setSubtitle(" 0键为帮助 ");
          hudMarker[6] = 1;
        } else {
          game.showMessage("球洞 " + (game.holeIndex + 1));
          game.setSubtitle("标准杆 " + game.holePar[game.holeIndex]);
        }
        game.paused = false;
        break;
      case 3:
        chosen.updateBall();
        // 0 marks that the opponent's turn is due at the next state-4 tick.
        game.pendingHole = 0;
        break;
      case 4:
      case 5:
        swingRequest = 0;
        ballMotion = 0;
        // the opponent takes its turn
        if (game.pendingHole == 0 && gameState == 4 && BilliardsCanvas.levelState != 2 && !isSinking) {
          gameState = 15;
          game.pendingHole = 1;
          aimStartTime = System.currentTimeMillis();
          if (ballMotion != 2) {
            clubIndex++;
          }
          game.showMessage("格劳");
          game.setSubtitle("第 " + (clubIndex + 1) + " 杆 ");
          game.spin = game.clubIndex;
          game.clubIndex = clubIds[clubIndex];
          tutorialDone = true;
          game.stopScroll();
        } else if (!ballPocketed) {
          if (shotState == -1 && gameState == 5 && currentTimeMillis - game.lastKeyTime >= 1000) {
            game.showMessage("雷曼");
            game.setSubtitle("第 " + (shotCount + 1) + " 杆");
            shotState = 0;
          }
          // -1 means the player's turn with no hand-over pending; the player's club is restored
          // from spin unless the close-up view picks its own.
          game.pendingHole = -1;
          GolfBall chosenBall = game.pendingHole == 1 ? BilliardsCanvas.otherBall : BilliardsCanvas.playerBall;
          if (BilliardsCanvas.levelState != 2 && !isSinking && !chosenBall.hasTarget) {
            game.clubIndex = game.spin;
          }
          if (!game.firstHole && currentTimeMillis - game.lastKeyTime >= 10000) {
            game.lastKeyTime = currentTimeMillis;
            game.showMessage("按5键进入");
            game.setSubtitle("下一个阶段");
          }
          if (cameraY != targetCameraY) {
            scrollCamera();
            if (cameraY == targetCameraY) {
              game.updateBallState(chosenBall);
            }
          }
        }

        chosen = game.pendingHole == 1 ? BilliardsCanvas.otherBall : BilliardsCanvas.playerBall;
        // A pending reset from state 6, 11 or 18 puts the acting ball back in position, freshly
        // aimed.
        if (shotState == 1) {
          if (game.pendingHole <= 0) {
            game.showMessage("雷曼");
            game.setSubtitle("第 " + (shotCount + 1) + " 杆 ");
            hudMarker[6] = 1;
          }
          resetAfterFail(chosen);
          shotState = 0;
        }
        resumeFlag = 0;
        break;
      case 6:
        // Hole-out request: the player's side sets ballPocketed and the opponent's sets isSinking,
        // so both flags set means both sides have finished.
        if (swingRequest == 1) {
          if (game.pendingHole <= 0) {
            ballPocketed = true;
            chosen.holeOut((byte) 0);
          } else {
            isSinking = true;
            chosen.holeOut((byte) 1);
          }
          shotState = 1;
          cueSprite.frame = 0;
          chosen.height = 0;
          swingRequest = 0;
        } else if (currentTimeMillis - resultStart >= 500) {
          if (chosen.hitCounts[6] == 1) {
            if (game.pendingHole <= 0
                    && ((game.savedScores[game.holeIndex] == -128)
                    || game.savedScores[game.holeIndex] + 117 > shotCount - game.holePar[game.holeIndex])
                    && BilliardsCanvas.levelState != 2 && !game.firstHole) {
              game.setSubtitle("新的个人最好");
            }
            if (uploadScore) {
              rewardPending = true;
              BilliardsCanvas.spriteData[4] = null;
              BilliardsCanvas.spriteData[3] = null;
              byte[] ids = new byte[1];
              byte[] flags = new byte[1];
              ids[0] = 3;
              flags[0] = 1;
              BilliardsCanvas.loadSprites("/rwrd.img", ids, flags);
            } else {
              rewardPending = false;
              resultPanel.finished = true;
            }
            game.showMessage(statusText);
          }
          chosen.hitCounts[6] = 0;
          resultShown = true;
        }
        // After 1500 ms, unless both sides have holed out or levelState is 2, play returns to
        // aiming with a reset pending; a finished hole hands the turn back to the player side.
        if (currentTimeMillis - resultStart >= 1500 && !(ballPocketed && isSinking) && BilliardsCanvas.levelState != 2) {
          gameState = 4;
          if (ballPocketed || game.pendingHole > 0) {
            game.pendingHole = 0;
          }
          shotState = 1;
          break;
        }
        if (!game.messageVisible && resultShown && ((ballPocketed && isSinking) || BilliardsCanvas.levelState == 2)) {
          resultPanel.tick(currentTimeMillis);
          if (rewardPending) {
            resultPanel.finished = false;
            rewardPending = false;
          }
          // When the result panel ends there are three exits: the tutorial goes back to screen 2,
          // levelState 2 ends the game, and a normal hole advances to the next and restarts
          // through startGame. Each frees and reloads the sprite sets it needs.
          if (resultPanel.finished) {
            if (game.firstHole && game.tutorialMode) {
              game.resumePlay();
              game.screen = 2;
              for (int k = 0; k < 6; k++) {
                BilliardsCanvas.spriteData[k] = null;
              }
              BilliardsCanvas.drawOffscreen = true;
              byte[] ids = new byte[2];
              byte[] flags = new byte[2];
              ids[0] = 0;
              flags[0] = 0;
              ids[1] = 1;
              flags[1] = 1;
              BilliardsCanvas.loadSprites("/t1.dat", ids, flags);
              BilliardsCanvas.needsRedraw = true;
              return;
            } else if (BilliardsCanvas.levelState == 2) {
              BilliardsCanvas.spriteData[6] = null;
              byte[] ids = new byte[1];
              byte[] flags = new byte[1];
              ids[0] = 3;
              flags[0] = 1;
              BilliardsCanvas.needsRedraw = true;
              BilliardsCanvas.loadSprites("/bridge.img", ids, flags);
              ids[0] = 5;
              flags[0] = 1;
              BilliardsCanvas.loadSprites("/rymn_glbx.img", ids, flags);
              BilliardsCanvas.gamePhase = 0;
              byte[] ids2 = new byte[1];
              byte[] flags2 = new byte[1];
              ids2[0] = 6;
              flags2[0] = 0;
              BilliardsCanvas.loadSprites("/tiluri.img", ids2, flags2);
              BilliardsCanvas.drawOffscreen = false;
              game.gameOver();
              game.paused = false;
              return;
            } else {
              game.paused = false;
              game.advanceHole();
              if (game.holeIndex == 17) {
                //final hole
                BilliardsCanvas.finalHole = true;
              }
              BilliardsCanvas.nextPhase = 3;
              BilliardsCanvas.savedLevel = game.holeIndex;
              BilliardsCanvas.spriteData[3] = null;
              BilliardsCanvas.spriteData[5] = null;
              BilliardsCanvas.spriteData[6] = null;
              System.gc();
              byte[] ids = new byte[1];
              byte[] flags = new byte[1];
              ids[0] = 3;
              flags[0] = 1;
              BilliardsCanvas.needsRedraw = true;
              BilliardsCanvas.loadSprites("/bridge.img", ids, flags);
              ids[0] = 5;
              flags[0] = 1;
              BilliardsCanvas.gamePhase = 0;
              BilliardsCanvas.loadSprites("/rymn_glbx.img", ids, flags);
              byte[] ids2 = new byte[1];
              byte[] flags2 = new byte[1];
              ids2[0] = 6;
              flags2[0] = 0;
              BilliardsCanvas.loadSprites("/tiluri.img", ids2, flags2);
              game.screen = 5;
              game.startGame();
              return;
            }
          }
        }
        break;
      case 7:
        if (bonusPanel.finished) {
          // Shows the terrain name of the cell recorded in GolfBall's escape fields, then clears
          // them to -1 so it is shown once.
          if (GolfBall.escapeCellY != -1 && GolfBall.escapeCellX != -1) {
            game.showMessage(GolfBall.ELEVATION_NAMES[terrainMap[GolfBall.escapeCellY][GolfBall.escapeCellX]]);
          }
          GolfBall.escapeCellX = -1;
          GolfBall.escapeCellY = -1;
          // The first bonus outside the tutorial goes through state 12, which opens a menu; later
          // ones go straight to state 11.
          if (bonusGiven || game.firstHole) {
            gameState = 11;
            phaseStart = currentTimeMillis;
            startShot();
            cueSprite.frame = (byte) (cueSprite.frameCount - 1);
            hudMarker[6] = 0;
          } else {
            bonusGiven = true;
            gameState = 12;
          }
        } else {
          bonusPanel.tick(currentTimeMillis);
        }
        break;
      case 8:
        // After the hole animation: one penalty stroke, the ball returns to where it last landed,
        // and state 18 waits. A ball launched from the close-up view gets its cursor and club 0
        // back.
        if (holeSprite.finished) {
          endTutorial();
          game.showMessage("  " + GolfBall.ELEVATION_NAMES[3] + " ");
          game.setSubtitle("罚杆+1");
          addPenalty();
          gameState = 18;
          stateStartTime = System.currentTimeMillis();
          chosen.terrainX = chosen.landedX;
          chosen.targetX = chosen.landedY;
          cueSprite.active = true;
          hintPosition[6] = 1;
          if (ballInPlay) {
            cursorSprite.active = true;
            chosen.fallFromX = chosen.landedX;
            chosen.fallFromY = chosen.landedY;
            game.clubIndex = 0;
          }
        } else {
          holeSprite.tick(currentTimeMillis);
        }
        break;
      case 9:
        // First hole: unlock only the scroll keys (2, 8, -1, -2) and start the course-view
        // tutorial text. Other holes open the menu once, guarded by practiceShown.
        if (game.firstHole) {
          if (!game.messageVisible) {
            if (!tutorialDone) {
              for (byte t = 0; t < 11; t++) {
                tutorialFlags[t] = false;
              }
              tutorialFlags[8] = true;
              tutorialFlags[2] = true;
              game.startScroll("    按2和8或上和下键观看路线。 ");
            }
            gameState = 5;
            game.updateBallState(chosen);
          }
        } else if (!game.practiceShown) {
          if (!game.messageVisible) {
            gameState = 5;
            game.subMode = 0;
            BilliardsCanvas.resetPending = true;
            BilliardsCanvas.menuCursor = 0;
            BilliardsCanvas.prepareMenu();
            game.screen = 7;
            game.practiceShown = true;
            game.updateBallState(chosen);
            break;
          }
        } else {
          gameState = 5;
          game.updateBallState(chosen);
        }
        break;
      case 10:
        // Same pattern for aiming: the tutorial unlocks only the club keys, and the menu opens
        // once, guarded by optionReady.
        if (game.firstHole) {
          if (!game.messageVisible) {
            if (!tutorialDone) {
              for (byte t = 0; t < 11; t++) {
                tutorialFlags[t] = false;
              }
              tutorialFlags[3] = true;
              tutorialFlags[1] = true;
              game.startScroll("    按1和3或上和下键更换球杆。  ");
            }
            gameState = 4;
          }
        } else if (!game.optionReady) {
          if (!game.messageVisible) {
            gameState = 4;
            game.subMode = 0;
            BilliardsCanvas.resetPending = true;
            BilliardsCanvas.menuCursor = 1;
            BilliardsCanvas.prepareMenu();
            game.screen = 7;
            game.optionReady = true;
            game.updateBallState(chosen);
          }
        } else {
          gameState = 4;
        }
        break;
      case 11:
        // Waits while ballMotion is above 1, except that ballMotion 2 moves on after 2000 ms.
        // Example: ballMotion 2 at 1500 ms waits, at 2100 ms finishes; ballMotion 0 finishes at
        // once.
        if ((ballMotion != 2 && ballMotion != -1 || currentTimeMillis - phaseStart < 2000) && ballMotion > 1) {
          break;
        }
        finishShot(chosen);
        shotState = 1;
        break;
      case 12:
        if (!game.messageVisible) {
          gameState = 11;
          phaseStart = currentTimeMillis;
          startShot();
          cueSprite.frame = (byte) (cueSprite.frameCount - 1);
          hudMarker[6] = 0;
          game.subMode = 0;
          BilliardsCanvas.resetPending = true;
          BilliardsCanvas.menuCursor = 3;
          BilliardsCanvas.prepareMenu();
          game.screen = 7;
          game.updateBallState(chosen);
        }
        break;
      case 14:
        // Background view: repaints the hole background and the two markers directly, skipping
        // updateGame.
        GolfBall.redrawBackground(game.holeIndex);
        game.drawSprite(10, 57, 6, 3, chosen.frameSlots[4] + 16, chosen.frameSlots[5] + 32, (byte) 0);
        game.drawSprite(24, 54, 5, 13, chosen.savedFrames[4] + 16, chosen.savedFrames[5] + 32, (byte) 0);
        return;
      case 15:
        // The opponent's swing starts after a 2 s pause; placeBallOnTrack with mode 0 reads its
        // scripted angle and power and sets state 17.
        if (currentTimeMillis - aimStartTime >= 2000) {
          gameState = 17;
          BilliardsCanvas.otherBall.accumulated = System.currentTimeMillis();
          BilliardsCanvas.otherBall.maxSpin = System.currentTimeMillis();
          BilliardsCanvas.otherBall.flightTime = 0L;
          resetCamera();
          resetMeterState();
          placeBallOnTrack(chosen, 0);
        }
        break;
      case 17:
        BilliardsCanvas.otherBall.updateBall();
        break;
      case 18:
        // A pending replay (ballMotion above 0) goes to state 19; otherwise after 1 s play returns
        // to aiming with keys held back by resumeFlag.
        if (ballMotion > 0) {
          gameState = 19;
          hitTime = System.currentTimeMillis();
          hudMarker[6] = 0;
          break;
        }
        if (currentTimeMillis - stateStartTime >= 1000) {
          resumeFlag = 1;
          gameState = 4;
          ballMotion = 0;
          if (ballPocketed) {
            game.pendingHole = 0;
          }
          if (game.pendingHole <= 0 && !chosen.hasTarget) {
            game.clubIndex = game.spin;
          }
        }
        break;
      case 19:
        hudMarker[6] = 0;
        chosen.accumulated = System.currentTimeMillis();
        chosen.maxSpin = System.currentTimeMillis();
        chosen.flightTime = 0L;
        // For a replay on the track, the club in use is saved as spin before placeBallOnTrack in
        // mode 1 launches from the ball's current spot with reduced force.
        if (ballMotion == 2 && !chosen.hasTarget && game.pendingHole <= 0) {
          game.spin = game.clubIndex;
        }
        resetMeterState();
        placeBallOnTrack(chosen, 1);
        gameState = 20;
        return;
      case 20:
        chosen.updateBall();
        if (gameState != 11) {
          hudMarker[6] = 0;
        }
        break;
      default:
        break;
    }
    updateGame(chosen);
  }

  /** Out of bounds or water: one stroke more for the side that played. */
  static void addPenalty() {
    if (game.pendingHole <= 0) {
      shotCount++;
    } else {
      game.opponentStrokes[game.holeIndex]++;
    }
  }

  /**
   * Sends the camera target back to where the aim last put it.
   */
  static void syncTarget() {
    if (targetCameraX != savedTargetX || targetCameraY != savedTargetY) {
      targetCameraX = savedTargetX;
      targetCameraY = savedTargetY;
    }
  }

  /**
   * Ends a settled shot. Terrain 1 or 2, or any ballMotion other than 0, marks the ball for
   * placing (-1); otherwise ballMotion becomes 2 for a replay. State 18 then decides what follows,
   * and the tutorial ends after the first shot.
   */
  static void finishShot(GolfBall ball) {
    if (getTerrainAt(ball) == 2 || getTerrainAt(ball) == 1) {
      ballMotion = -1;
    } else if (ballMotion == 0) {
      ballMotion = 2;
    } else {
      ballMotion = -1;
    }

    // Only a ball that is not being replayed records its landing spot and is re-aimed from it.
    if (ballMotion <= 0) {
      ball.landedX = ball.terrainX;
      ball.landedY = ball.targetX;
    }

    ball.fallFromX = ball.terrainX;
    ball.fallFromY = ball.targetX;
    onMenuKey((byte) 18, ball);
    if (ballMotion <= 0) {
      placeBall(ball);
      ball.updateStrength();
    }
    ball.height = 0;
    swingPhase = 0;
    savedTargetX = targetCameraX;
    savedTargetY = targetCameraY;
    if (ballMotion <= 0) {
      aimShot(0, ball);
    }
    endTutorial();
  }

  /**
   * Puts the ball back for a new shot with the same marker rules as onMenuKey, but without
   * changing gameState; the camera target is saved before resetBallPosition and the final aim.
   */
  static void resetAfterFail(GolfBall ball) {
    startShot();
    ball.hitCounts[6] = 0;
    if (game.pendingHole <= 0) {
      if (ball.currentTerrain == 4) {
        cursorSprite.active = true;
        hudMarker[6] = 0;
      } else {
        cursorSprite.active = false;
        hudMarker[6] = 1;
      }
    }
    placeBall(ball);
    ball.updateStrength();
    savedTargetX = targetCameraX;
    savedTargetY = targetCameraY;
    ball.resetBallPosition();
    aimShot(0, ball);
  }

  /**
   * Reads the opponent's rounds for a hole from a pack of records. Each record is 96 palette
   * bytes, then three stroke counts, then three rounds of count entries. Each entry is a club byte
   * per stroke, a two-byte angle per stroke and a power byte per stroke, four bytes a stroke. Any
   * exception leaves the arrays as they were.
   */
  public static void loadBallData(byte hole) {
    int j;
    int k;
    byte[] pair = new byte[2];
    byte[] counts = new byte[3];
    try {
      InputStream stream = "a".getClass().getResourceAsStream("/grn.pak");
      // Skips the earlier holes' records: 96 bytes plus 4 per stroke in each of their three
      // rounds.
      for (j = 0; j < hole; j++) {
        stream.skip(96);
        stream.read(counts, 0, 3);
        stream.skip(counts[0] * 4);
        stream.skip(counts[1] * 4);
        stream.skip(counts[2] * 4);
      }
      for (j = 0; j < 96; j++) {
        paletteData[j] = (byte) stream.read();
      }
      stream.read(counts, 0, 3);
      // choose one of the three stored opponent rounds
      int roll = new Random().nextInt();
      if (roll < 0) {
        roll = -roll;
      }
      int pick = roll % 3;
      for (k = 0; k < pick; k++) {
        stream.skip(counts[k] * 4);
      }
      // The chosen round's length is also the opponent's stroke count for this hole.
      game.opponentStrokes[game.holeIndex] = counts[pick];
      clubIds = new byte[counts[pick]];
      clubAngles = new short[counts[pick]];
      clubPowers = new byte[counts[pick]];
      for (k = 0; k < counts[pick]; k++) {
        clubIds[k] = (byte) stream.read();
      }
      for (k = 0; k < counts[pick]; k++) {
        stream.read(pair, 0, 2);
        // combineBytes is given the pair with the second byte first, as for the size fields in
        // loadCourse.
        clubAngles[k] = (short) BilliardsCanvas.combineBytes(pair[1], pair[0]);
      }
      for (k = 0; k < counts[pick]; k++) {
        clubPowers[k] = (byte) stream.read();
      }
      stream.close();
    } catch (Exception e) {
    }
  }

  /**
   * Reads one hole from a pack: a 36-byte table of two-byte offsets (18 holes), then the hole's
   * sizes, start and end positions, grid size and tile ids. It then builds terrainMap from
   * per-tile terrain data in a second resource. Positions are scaled by 4 into world units.
   */
  private static boolean loadCourse(byte hole) {
    int i;
    int j;
    shotCount = 0;

    Object loader = new Object();
    try {
      InputStream stream = loader.getClass().getResourceAsStream("/trn.pak");
      //reposition stream
      byte[] header = new byte[36];
      stream.read(header, 0, 36);

      // The skip is counted from the end of the table; here the pair is passed first byte first,
      // the opposite of the reads below.
      stream.skip((short) BilliardsCanvas.combineBytes(header[2 * hole], header[2 * hole + 1]));
      byte flag = (byte) stream.read();
      byte[] sizes = new byte[4];
      stream.read(sizes, 0, 4);
      courseWidth = (short) (BilliardsCanvas.combineBytes(sizes[1], sizes[0]));
      courseHeight = (short) (BilliardsCanvas.combineBytes(sizes[3], sizes[2]));
      courseWidth = (short) (courseWidth << 2);
      courseHeight = (short) (courseHeight << 2);
      byte[] rects = new byte[8];
      stream.read(rects, 0, 8);
      short sx = (short) BilliardsCanvas.combineBytes(rects[1], rects[0]);
      short sy = (short) BilliardsCanvas.combineBytes(rects[3], rects[2]);
      short sxScaled = (short) (sx << 2);
      short syScaled = (short) (sy << 2);
      short ex = (short) BilliardsCanvas.combineBytes(rects[5], rects[4]);
      short ey = (short) BilliardsCanvas.combineBytes(rects[7], rects[6]);
      short exScaled = (short) (ex << 2);
      short eyScaled = (short) (ey << 2);
      //set starting pos
      BilliardsCanvas.playerBall.setPosition(sxScaled, syScaled, exScaled, eyScaled);
      BilliardsCanvas.otherBall.setPosition(sxScaled, syScaled, exScaled, eyScaled);
      gridRows = (byte) stream.read();
      gridCols = (byte) stream.read();
      mapWidth = 512;
      // mapHeight follows the row count: 20 rows give 20 * 16 * 4 = 1280 units; the width is fixed
      // at 128 pixels.
      mapHeight = (short) ((gridRows * 16) << 2);
      j = 0;
      for (i = 0; i < gridRows; i++) {
        for (j = 0; j < gridCols; j++) {
          tileGrid[i][j] = (byte) stream.read();
        }
      }
      stream.close();
      //generate terrain map from the tile types
      InputStream stream2 = new Object().getClass().getResourceAsStream("/trn.bin");
      byte[] tiles = new byte[600];
      stream2.read(tiles);
      stream2.close();
      int row = 0;
      int col = 0;
      for (int i1 = 0; i1 < gridRows; i1++) {
        for (int j1 = 0; j1 < gridCols; j1++) {
          // Each tile type has 8 bytes, two per cell row, and each byte covers two side-by-side
          // cells. Example: k1 = 5 fills row 2 and columns 2 and 3 of the tile's 4 by 4 block. The
          // 600-byte table holds 75 tile types.
          int index = tileGrid[i1][j1] * 8;
          for (int k1 = 0; k1 < 8; k1++) {
            int colOffset = (k1 & 1) << 1;
            row = (k1 >> 1) + i1 * 4;
            col = colOffset + j1 * 4;
            // Only the low 4 bits hold the terrain type.
            terrainMap[row][col] = (byte) (tiles[index] & 0xf);
            terrainMap[row][col + 1] = (byte) (tiles[index] & 0xf);
            index++;
          }
        }
      }
      // Each ball's starting terrain is read here, which is why loadLevel reads the course before
      // placing the balls.
      BilliardsCanvas.playerBall.currentTerrain = getTerrainAt(BilliardsCanvas.playerBall);
      BilliardsCanvas.otherBall.currentTerrain = getTerrainAt(BilliardsCanvas.otherBall);
      return true;
    } catch (Exception e1) {
    }
    return true;
  }

  //tutorial utilities
  static void checkTutorialKey(int key) {
    // Advances the tutorial from the keys pressed. In the course view a scroll key unlocks '5'.
    // While aiming, the first club key unlocks the aim keys (flags 4 and 6 also cover -3 and -4),
    // and an aim key then unlocks '5'. Each message is shown once, guarded by its flag.
    if (game.firstHole && !tutorialDone) {
      if (gameState == 5) {
        if (key == '2' || key == '8' || key == -1 || key == -2) {
          if (!tutorialFlags[5]) {
            game.startScroll("    好极了！按5键进入下一个阶段。     ");
            tutorialFlags[5] = true;
          }
        }
      } else if (gameState == 4) {
        if ((key == '1' || key == '3' || key == -1 || key == -2) && !(tutorialFlags[4] | tutorialFlags[6])) {
          game.startScroll("    按4和6键或左和右键为瞄准。       ");
          tutorialFlags[6] = true;
          tutorialFlags[4] = true;
        } else if (key == '4' || key == '6' || key == -3 || key == -4) {
          if (!tutorialFlags[5]) {
            game.startScroll("    好极了！按5键进入下一个阶段。     ");
            tutorialFlags[5] = true;
          }
        }
      }
      if (key == '5') {
        game.stopScroll();
      }
    }
  }

  /**
   * Runs once, on the first hole while the tutorial is active, and restarts play through
   * startGame.
   */
  static void endTutorial() {
    if (game.firstHole && !tutorialDone) {
      tutorialDone = true;
      game.startScroll("    －教学结束－        ");
      game.startGame();
    }
  }

  /**
   * Builds the two meters and the force table; either meter failing its animation setup stops here
   * and leaves powerTable unset.
   */
  public static void initSprites() {
    powerMeter = new Oscillator(game, true, (byte) 59,
            (byte) 117, (short) 0, (short) 0, (short) 58,
            (short) 10, (byte) 114, (byte) 59, (byte) 107, (byte) 83,
            (short) 130, (byte) 12, (short) 67, (short) 0,
            (byte) 12, (byte) 14);
    if (!powerMeter.createAnimation((short) 200, (byte) 86,
            (byte) 118, (byte) 2, (short) 51, (short) 14, (byte) 6,
            (byte) 6, (byte) 1, (byte) 0)) {
      return;
    }
    angleMeter = new Oscillator(game, true, (byte) 3, (byte) 117, (short) 0,
            (short) 10, (short) 51,
            (short) 10, (byte) 114, (byte) 3, (byte) 48, (byte) 3,
            (short) 2, (byte) 5, (short) 61, (short) 0, (byte) 6,
            (byte) 14);
    if (!angleMeter.createAnimation((short) 200, (byte) 4,
            (byte) 118, (byte) 2, (short) 79, (short) 0, (byte) 4,
            (byte) 8, (byte) 0, (byte) 1)) {
      return;
    }
    // power factor (16.16 fixed point) for each step of the meter
    powerTable = new int[(int) BilliardsCanvas.absLong((angleMeter.maxPosition - angleMeter.minPosition) / angleMeter.step) + 1 + 1];
    powerTable[0] = 0;
    powerTable[1] = (int) 22000;
    powerTable[2] = (int) 31000;
    powerTable[3] = (int) 37000;
    powerTable[4] = (int) 43000;
    powerTable[5] = (int) 48000;
    powerTable[6] = (int) 52000;
    powerTable[7] = (int) 56000;
    powerTable[8] = (int) 60000;
    powerTable[9] = (int) 63500;
    powerTable[10] = (int) 65536;
  }

  /**
   * Builds every sprite animation in order; a failed init returns at once and leaves the later
   * sprites null.
   */
  public static void initAnimations() {
    aimSprite = new FrameAnimation();
    if (!aimSprite.init(true, (short) 100, false, (byte) 0, 34, 26, (byte) 4, false, (short) 0, (short) 0, (byte) 54,
            (byte) 60, (byte) 0, (byte) 1)) {
      return;
    }
    byte[] aimFrames = {0, 1, 2, 2, 0, 3, 3};
    aimSprite.setSequence(aimFrames);
    cueWidth = 80;
    cueHeight = 72;
    swingSprite = new FrameAnimation();
    if (!swingSprite.init(true, (short) 275, false, (byte) 0, 0, 0, (byte) 3, true, (short) 9, (short) 20, (byte) 9, (byte) 10,
            (byte) 0, (byte) 1)) {
      return;
    }
    swingSprite.finished = true;
    cueSprite = new FrameAnimation();
    if (!cueSprite.init(true, (short) 230, false, (byte) 0, (byte) cueWidth, (byte) cueHeight, (byte) 5, true, (short) 9, (short) 0,
            (byte) 9, (byte) 10, (byte) 0, (byte) 1)) {
      return;
    }
    cueSprite.finished = true;
    hintPosition = new short[7];
    hintShown = false;
    hintShownEarly = false;
    resultPanel = new FrameAnimation();
    if (!resultPanel.init(true, (short) 150, false, (byte) 0, 40, 25, (byte) 5, false, (short) 0, (short) 0, (byte) 51,
            (byte) 66, (byte) 0, (byte) 1)) {
      return;
    }
    byte[] resultFrames = {0, 1, 2, 3, 4, 3, 4, 3, 4, 2, 1, 0};
    resultPanel.setSequence(resultFrames);
    bonusPanel = new FrameAnimation();
    if (!bonusPanel.init(true, (short) 150, false, (byte) 0, 43, 58, (byte) 3, false, (short) 0, (short) 0, (byte) 29,
            (byte) 28, (byte) 0, (byte) 1)) {
      return;
    }
    // Positions 6 to 8 hold the only frames other than 5, matching the window that updateGame
    // draws.
    byte[] bonusFrames = {5, 5, 5, 5, 5, 5, 0, 1, 2, 5};
    bonusPanel.setSequence(bonusFrames);
    holeSprite = new FrameAnimation();
    if (!holeSprite.init(true, (short) 125, false, (byte) 0, 43, 32, (byte) 4, false, (short) 0, (short) 0, (byte) 42,
            (byte) 28, (byte) 0, (byte) 1)) {
      return;
    }
    // Positions 4 to 7 hold frames 0 to 3, and updateGame draws only positions 4 to 7.
    byte[] holeFrames = {5, 5, 5, 5, 0, 1, 2, 3, 5, 5};
    holeSprite.setSequence(holeFrames);
    cursorSprite = new FrameAnimation();
    if (!cursorSprite.init(true, (short) 100, true, (byte) 0, 0, 0, (byte) 2, true, (short) 18, (short) 19, (byte) 11, (byte) 11,
            (byte) 0, (byte) 1)) {
      return;
    }
    crosshairPos = new short[7];
    crosshairPos[6] = 0;
    crosshairPos[4] = 77;
    crosshairPos[5] = 68;
    meterInterval = 216;
    lastMeterTime = 0L;
  }

  /**
   * Puts the aim, cue and swing sprites back to frame 0 with the cue-sized view, resets both
   * meters and the hint flags, and returns the swing to phase 0.
   */
  public static void resetMeters(GolfBall ball) {
    //reset the swing
    game.lastKeyTime = System.currentTimeMillis();
    aimSprite.finished = false;
    aimSprite.frame = 0;
    cueSprite.finished = true;
    cueSprite.setViewSize(cueWidth, cueHeight);
    cueSprite.frame = 0;
    swingSprite.active = false;
    swingSprite.finished = true;
    swingSprite.setViewSize(cueWidth, cueHeight);
    swingSprite.frame = 0;
    powerMeter.reset();
    angleMeter.reset();
    hintShown = false;
    hintShownEarly = false;
    swingPhase = 0;
  }

  /**
   * Each meter's marker is drawn only while its spriteData[6] is 1, at the position in slots 4 and
   * 5.
   */
  public static void paintMeters(Graphics graphics) {
    if (powerMeter.spriteData[6] == 1) {
      game.drawSprite(67, 0, 12, 14, powerMeter.spriteData[4], powerMeter.spriteData[5], (byte) 1);
    }
    if (angleMeter.spriteData[6] == 1) {
      game.drawSprite(61, 0, 6, 14, angleMeter.spriteData[4], angleMeter.spriteData[5], (byte) 1);
    }
    if (swingSprite.active) {
      swingSprite.draw((byte) 0, game);
    }
    if (crosshairPos[6] == 1) {
      game.drawSprite(9, 61, 15, 19, (byte) crosshairPos[4], (byte) crosshairPos[5], (byte) 0);
    }
  }

  /**
   * Repaints the frame through updateGame, then draws the swing close-up on the track, the meter
   * strip along the bottom 13 pixels, both meters and the crosshair.
   */
  public static void paintSwingUi(GolfBall ball) {
    updateGame(ball);
    if (ball.hasTarget == false) {
      // Phase 5 frees sprite slots 3 and 4 and loads the body sprites on its first tick, and draws
      // only after more than three ticks so they are ready.
      if (swingPhase == 5) {
        if (swingCounter == 0) {
          byte[] ids = new byte[2];
          byte[] flags = new byte[2];
          ids[0] = 3;
          flags[0] = 1;
          BilliardsCanvas.spriteData[3] = null;
          BilliardsCanvas.spriteData[4] = null;
          BilliardsCanvas.loadSprites("/body.img", ids, flags);
        }
        if (swingCounter > 3) {
          game.gfx.setColor(0x000000);
          game.gfx.fillArc(24 + 1, 14 + 1, 81, 81, 0, 360);
          game.gfx.setColor(0xFFFFFF);
          game.gfx.fillArc(25 + 1, 15 + 1, 79, 79, 0, 360);
          swingSprite.active = true;
          swingSprite.draw((byte) 0, game);
          aimSprite.draw((byte) 3, game);
        }
      } else if (swingPhase == 1) {
        game.gfx.setColor(0x000000);
        game.gfx.fillArc(24 + 1, 14 + 1, 81, 81, 0, 360);
        game.gfx.setColor(0xFFFFFF);
        game.gfx.fillArc(25 + 1, 15 + 1, 79, 79, 0, 360);
        swingSprite.active = true;
        aimSprite.draw((byte) 3, game);
      }
    }
    game.gfx.setColor(0xfe12b9);
    game.gfx.fillRect(0, 115, 127, 13);
    //border for power
    game.gfx.setColor(0x000000);
    game.gfx.drawRect(0, 114, 128, 13);
    angleMeter.render();
    powerMeter.render();

    if (ball.hasTarget == false) {
      if (swingPhase == 1 && !game.messageVisible) {
        swingSprite.active = true;
      }
    } else {
      swingSprite.active = false;
    }
    paintMeters(game.gfx);
    if (ball.hasTarget == false) {
      // The crosshair shows only while the aim animation is on frame 3.
      if (swingPhase == 1) {
        if (aimSprite.frame == 3) {
          crosshairPos[6] = 1;
        } else {
          crosshairPos[6] = 0;
        }
      }
    }
  }

  /**
   * Per-tick swing update: an idle hint after 10 s, camera catch-up, meter movement and the phase
   * logic, and finally paintSwingUi, except in phase 14.
   */
  public static void updateSwing(GolfBall ball) {
    long currentTimeMillis = System.currentTimeMillis();

    if (currentTimeMillis - game.lastKeyTime >= 10000 && (swingPhase == 0 || swingPhase == 2 || swingPhase == 3)) {
      game.lastKeyTime = currentTimeMillis;
      game.showMessage("按5键");
      game.setSubtitle("击球。");
    }
    // keep scrolling the camera until it reaches its target
    if ((BilliardsCanvas.absLong(cameraY - targetCameraY) >> 2) != 0 && swingPhase != 1 && swingPhase != 5 && swingPhase != 4) {
      scrollCamera();
      paintSwingUi(ball);
      return;
    }
    // Steps of angleMeter's position below its maximum; more than 5 gives level 0, 3 to 5 gives
    // level 1 and fewer gives level 2, passed to angleMeter.advance.
    int stepIdx = (int) ((angleMeter.maxPosition - angleMeter.position) / BilliardsCanvas.absLong((long) angleMeter.step));
    int level;
    if (stepIdx > 5) {
      level = 0;
    } else if (stepIdx > 2) {
      level = 1;
    } else {
      level = 2;
    }
    switch (swingPhase) {
      case 1:
        angleMeter.advance(level);
        powerMeter.advance(1);
        // The swing ends when its sprite finishes, or at once in the close-up view; the ball's
        // timers start from here.
        if (hintShown || ball.hasTarget) {
          if (swingSprite.finished || ball.hasTarget) {
            game.screen = 0;
            if (ball.currentTerrain == 4) {
              cursorSprite.active = false;
            }
            ball.accumulated = System.currentTimeMillis();
            ball.maxSpin = System.currentTimeMillis();
            ball.flightTime = 0L;
            swingPhase = 0;
            break;
          }
          if (currentTimeMillis - lastMeterTime >= meterInterval) {
            lastMeterTime = currentTimeMillis;
            // Every meterInterval the swing sprite rises by an amount set by the club (5, 4 or 3
            // pixels), but stepIdx overrides it: under 3 gives 1 and 3 to 6 gives 2. Example: club
            // 8 with stepIdx 8 rises 4, with stepIdx 4 rises 2. Club 0 always rises 1.
            short targetY = (short) swingSprite.viewHeight;
            if (game.clubIndex < 5) {
              targetY = (short) (targetY - 5);
            }
            if (game.clubIndex >= 5 && game.clubIndex < 11) {
              targetY = (short) (targetY - 4);
            }
            if (game.clubIndex >= 11 && game.clubIndex < 14) {
              targetY = (short) (targetY - 3);
            }
            if (stepIdx < 3) {
              targetY = (short) (swingSprite.viewHeight - 1);
            }
            if (stepIdx >= 3 && stepIdx < 7) {
              targetY = (short) (swingSprite.viewHeight - 2);
            }
            if (game.clubIndex == 0) {
              swingSprite.setViewSize((short) swingSprite.viewWidth,
                      (short) (swingSprite.viewHeight - 1));
            } else {
              swingSprite.setViewSize((short) swingSprite.viewWidth,
                      targetY);
            }
          }
        }
        if (aimSprite.frame == 2 && !hintShownEarly) {
          hintShownEarly = true;
          BilliardsCanvas.playSound(16);
        }
        // When the aim animation reaches its next-to-last frame, the swing sprite starts and the
        // first rise is applied.
        if (aimSprite.frame == aimSprite.frameCount - 2 && !hintShown) {
          BilliardsCanvas.playSound(15);
          hintShown = true;
          swingSprite.finished = false;
          swingSprite.lastFrameTime = currentTimeMillis;
          lastMeterTime = currentTimeMillis;
          if (game.clubIndex == 0) {
            swingSprite.setViewSize((short) swingSprite.viewWidth, (short) (swingSprite.viewHeight - 1));
          } else {
            swingSprite.setViewSize((short) swingSprite.viewWidth, (short) (swingSprite.viewHeight - 3));
          }
        }
        if (!game.messageVisible) {
          aimSprite.tick(currentTimeMillis);
          swingSprite.advance(currentTimeMillis);
        }
        break;
      case 2:
        angleMeter.advance(level);
        break;
      case 3:
        angleMeter.advance(level);
        powerMeter.advance(1);
        break;
      case 4:
        if (game.firstHole) {
          if (!game.messageVisible) {
            if (!tutorialDone) {
              tutorialStep = 0;
              game.startScroll("   按5键为击球。         ");
            }
            swingPhase = 0;
          }
          break;
        }
        // Outside the first hole the menu opens once, guarded by game.scrollActive; later strikes
        // go straight to phase 0.
        if (!game.scrollActive) {
          if (!game.messageVisible) {
            swingPhase = 0;
            game.subMode = 1;
            BilliardsCanvas.menuCursor = 2;
            BilliardsCanvas.prepareMenu();
            game.screen = 7;
            BilliardsCanvas.resetPending = true;
            game.scrollActive = true;
            game.updateBallState(BilliardsCanvas.playerBall);
          }
        } else {
          swingPhase = 0;
        }
        break;
      case 5:
        angleMeter.advance(level);
        powerMeter.advance(1);
        game.pendingHole = 0;
        // Phase 5 runs six ticks at least 20 ms apart before launching; the close-up view launches
        // at once.
        if (ball.hasTarget) {
          resetMeterState();
          placeBallOnTrack(ball, 0);
          swingPhase = 1;
        } else {
          if (swingCounter == 6) {
            resetMeterState();
            placeBallOnTrack(ball, 0);
            swingPhase = 1;
          } else if (currentTimeMillis - lastSwingTick > 20) {
            lastSwingTick = currentTimeMillis;
            swingCounter++;
          }
        }
        break;
      case 6:
        angleMeter.advance(level);
        powerMeter.advance(1);
        game.pendingHole = 0;
        // Both meters are stopped. The close-up view launches at once with its cursor and marker
        // hidden; on the track the intro of phase 5 starts once any message is gone.
        if (ball.hasTarget) {
          resetMeterState();
          placeBallOnTrack(ball, 0);
          cursorSprite.active = false;
          hudMarker[6] = 0;
          swingPhase = 1;
          swingCounter = 0;
        } else {
          if (!game.messageVisible) {
            swingPhase = 5;
            lastSwingTick = System.currentTimeMillis();
            swingCounter = 0;
          }
        }
        break;
      case 14:
        GolfBall.redrawBackground(game.holeIndex);
        game.drawSprite(10, 57, 6, 3, ball.frameSlots[4] + 16, ball.frameSlots[5] + 32, (byte) 0);
        game.drawSprite(24, 54, 5, 13, ball.savedFrames[4] + 16, ball.savedFrames[5] + 32, (byte) 0);
        return;
      default:
        break;
    }
    paintSwingUi(ball);
  }

  /**
   * Restarts the aim animation and marks the swing sprite finished so updateSwing starts it again
   * at the right frame.
   */
  public static void resetMeterState() {
    aimSprite.finished = false;
    aimSprite.frame = 0;
    swingSprite.finished = true;
    if (game.clubIndex == 0) {
      BilliardsCanvas.playSound(14);
    }
  }

  /**
   * Swing keys: '5' stops the meters in order, '0' opens the menu, -7 opens options, and phase 14
   * returns from the background view. Keys are ignored in phases 1 and 5, and in the tutorial only
   * '5' works until three presses.
   */
  protected static void handleSwingKey(int key) {
    if (swingPhase == 1 || swingPhase == 5) {
      return;
    } else if (swingPhase == 14) {
      byte[] ids = new byte[1];
      byte[] flags = new byte[1];
      ids[0] = 6;
      flags[0] = 0;
      lastCameraY = -1;
      BilliardsCanvas.spriteData[6] = null;
      BilliardsCanvas.loadSprites("/tiluri.img", ids, flags);
      BilliardsCanvas.gamePhase = 0;
      game.screen = game.subMode;
      swingPhase = savedPhase;
      return;
    }
    if (game.firstHole && !tutorialDone && tutorialStep < 3 && key != '5') {
      return;
    }
    showTutorialHint(key);
    switch (key) {
      case -7:
        game.subMode = 1;
        BilliardsCanvas.handleOptionsKey(key);
        game.screen = 4;
        BilliardsCanvas.optionsOpen = true;
        break;
      case '0':
        if (game.screen == 7) {
          break;
        }
        game.subMode = game.screen;
        BilliardsCanvas.menuCursor = 2;
        BilliardsCanvas.resetPending = true;
        BilliardsCanvas.prepareMenu();
        game.screen = 7;
        break;
      case '5':// impact
        switch (swingPhase) {
          case 0:
            // The first '5' starts both meters with a value looked up by the player's terrain.
            angleMeter.advance(GolfBall.cameraBiasTable[getTerrainAt(BilliardsCanvas.playerBall)]);
            powerMeter.advance(GolfBall.cameraBiasTable[getTerrainAt(BilliardsCanvas.playerBall)]);
            swingPhase = 2;
            return;
          case 2:
            swingPhase = 3;
            angleMeter.pause();
            BilliardsCanvas.playSound(8);
            return;
          case 3:
            powerMeter.pause();
            // When the power meter stops exactly on its mark, its animation frame is aligned with
            // the angle meter's; both exact gives the praise message and sound.
            if (powerMeter.position == powerMeter.stopPosition) {
              powerMeter.animation.frame = angleMeter.animation.frame;
              powerMeter.animation.lastFrameTime = angleMeter.animation.lastFrameTime;
            }
            if (angleMeter.position == angleMeter.stopPosition
                    && powerMeter.position == powerMeter.stopPosition) {
              game.showMessage("漂亮的挥杆！");
              BilliardsCanvas.playSound(0);
            } else {
              BilliardsCanvas.playSound(9);
            }
            swingPhase = 6;
            return;
          default:
            return;
        }
      default:
        break;
    }
  }

  /**
   * Launches the ball. The heading is the aim turned by powerMeter's miss from its stop position,
   * or the opponent's scripted angle. The force is the club's force scaled by powerTable at
   * angleMeter's step, or the scripted power. Mode 0 is a fresh shot from a reset position; mode 1
   * replays from where the ball lies.
   */
  public static void placeBallOnTrack(GolfBall ball, int mode) {
    int heading;
    short startAngle = ball.velocityDir;
    if (game.pendingHole <= 0) {
      // the power meter's miss from its stop position turns the shot aside
      heading = BilliardsCanvas.normalizeAngle(startAngle + (short) (-(powerMeter.position - powerMeter.stopPosition)));
    } else {
      heading = clubAngles[clubIndex];
    }

    if (mode == 0) {
      ball.resetBallPosition();
    }
    if (mode == 0) {
      if (game.pendingHole <= 0) {
        gameState = 3;
      }
      if (game.pendingHole == 1) {
        gameState = 17;
      }
    }
    ball.velocityY = 0;
    int force = 0;
    int steps = (int) ((angleMeter.maxPosition - angleMeter.position) / BilliardsCanvas.absLong((long) angleMeter.step));
    if (game.pendingHole > 0) {
      steps = clubPowers[clubIndex];
    }
    byte club = game.clubIndex;
    // Terrain 14 adds one step, which is why powerTable has a spare slot.
    if (getTerrainAt(ball) == 14) {
      steps++;
    }
    try {
      // Example: clubForce 1000 at step 5 gives 1000 * 48000 >> 16 = 732. The player's club 0 uses
      // clubBase instead. An index error leaves force at its last value.
      force = (int) (((long) game.clubForce[club] * powerTable[steps]) >> 16);
      if (game.pendingHole <= 0 && club == 0) {
        force = (int) (((long) game.clubBase * powerTable[steps]) >> 16);
      }
      // A replay is weakened to 7/10 and then a third, and halved again for clubs 3 and 4: 1000
      // becomes 700, 233 and then 116.
      if (mode == 1 && ballMotion == 2) {
        force = 7 * force / 10;
        force = force / 3;
        if (club == 4 || club == 3) {
          force = force / 2;
        }
      }
    } catch (Exception e1) {
    }
    lastShotForce = force;
    ball.launch(force, (short) heading);

    // Only the player's fresh launches count as strokes; a replay with ballMotion 2 does not.
    if (game.pendingHole <= 0 && ballMotion != 2) {
      shotCount++;
    }
    if (ballMotion <= 0) {
      ballInPlay = ball.hasTarget;
    }
  }

  /**
   * Counts '5' presses in the tutorial up to 3: the first two show the two meter instructions and
   * the third stops the scrolling text.
   */
  static void showTutorialHint(int key) {
    if (game.firstHole && !tutorialDone) {
      if (key == '5') {
        if (tutorialStep < 3) {
          tutorialStep++;
        }
        switch (tutorialStep) {
          case 1:
            game.startScroll("    按5键为调节力度。为使击球更有力度，尽量使指针停于左侧。");
            break;
          case 2:
            game.startScroll("    按5键为调节方面，为使击球更加精确，尽量使指针停于中心。");
            break;
          case 3:
            game.stopScroll();
            break;
          default:
            break;
        }
      }
    }
  }
}
