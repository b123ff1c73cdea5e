/*
 * Runs the game on its own thread, which every 50 ms ticks the current screen under `lock` and
 * then repaints; key presses and releases take the same lock, so a key is handled only between
 * ticks. Keys go by `screen` either to GolfGame's course and swing handlers or to the title,
 * options, card and help handlers here. The title choice sets the mode flags and calls startHole.
 * advanceHole stores each hole's strokes and best score and writes the 55-byte record, which the
 * between-holes card, continue and gameOver then read.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: the loop that ticks every 50 ms, the keys, the title, options, help and
 * between-holes screens, the HUD and the saved records. `screen` says which part runs: 0 the
 * course, 1 the swing, 2 the title, 3 the next hole loading, 4 options, 5 between holes, 7 help.
 */
public class BilliardsCanvas extends GameCanvas implements Runnable {
    /**
     * Static so that GolfGame and the static handlers reach them; tick follows otherBall while
     * pendingHole is 1 and playerBall otherwise.
     */
    public static GolfBall playerBall;
    public static GolfBall otherBall;
    /**
     * 2 marks practice (title entry 3): gameOver then shows only the current hole's strokes and
     * saves nothing.
     */
    public static byte levelState;
    public static boolean hintShown;
    public static byte menuCursor;
    public static boolean resetPending;
    public static boolean drawOffscreen;
    public static boolean finalHole;
    /**
     * The screen the between-holes card moves to when '5' is pressed.
     */
    public static int nextPhase;
    /**
     * The hole screen 3 loads; drawCard also takes savedLevel - 1 as the hole just played.
     */
    public static byte savedLevel;
    public static boolean optionsOpen;
    /**
     * Indexed by GameCanvas.clubIndex, with one name for each of the 14 entries in the club
     * tables.
     */
    static final String[] CLUB_NAMES = {"推杆", "沙坑杆", "挖起杆", "9号铁", "8号铁", "7号铁", "6号铁", "5号铁", "4号铁", "3号铁", "5号木", "4号木", "3号木", "1号木"};
    static final String[] TITLE_MENU = {"教学", "新游戏", "继续", "练习", "退出"};
    static final String[] OPTIONS_MENU = {"继续", "果岭图", "返回标题"};
    /**
     * Eight 45-degree sectors, starting at 0 degrees; drawBallInfo picks one.
     */
    static final String[] WIND_NAMES = {"东", "东南", "南", "西南", "西", "西北", "北", "东北"};
    /**
     * Each page's first line is its heading. drawList skips it because it is passed in as the very
     * same String object.
     */
    static final String[][] HELP_PAGES = {
        {"观察球道", "2和8键:上下看", "5键:选择球杆", "0键:帮助"},
        {"球杆与瞄准", "1和3键:换球杆", "4和6键:瞄准", "5键:挥杆"},
        {"挥杆", "5键:开始", "5键:定力度", "5键:定方向"},
        {"树区", "球进了树区,", "会移到旁边", "的空地上。"}};
    static String[] helpLines = HELP_PAGES[0];
    static int optionsCursor;

    public int screen;
    public int subMode;
    /**
     * -100 means no key is held; keyReleased restores it.
     */
    public int lastKey = -100;
    public long lastKeyTime;
    public boolean firstHole;
    public boolean tutorialMode;
    public boolean practiceShown;
    public boolean optionReady;
    public boolean scrollActive;
    public boolean scrolling;
    public boolean paused;
    public boolean showDistance;
    public boolean showPower;
    public boolean showSelector;
    String scrollText;
    int scrollX;
    int titleCursor;
    final Object lock = new Object();
    Thread loop;
    final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public BilliardsCanvas() {
        playerBall = new GolfBall();
        otherBall = new GolfBall();
        playerBall.initialize(this);
        otherBall.initialize(this);
        GolfGame.initGame(this);
        GolfGame.initSprites();
        GolfGame.initAnimations();
        loadRecords();
        showTitle();
    }

    void startLoop() {
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * The loop never ends and ignores interrupts; repaint runs outside the lock so the handlers
     * are not kept waiting.
     */
    public void run() {
        while (true) {
            synchronized (lock) {
                tick();
            }
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    void tick() {
        long now = System.currentTimeMillis();
        GolfBall ball = pendingHole == 1 ? otherBall : playerBall;
        // Pausing only affects the course and swing screens. The box is set again on every tick,
        // so its 1500 ms timeout never hides it.
        if (paused && screen < 2) {
            showMessage("暂停");
            setSubtitle("按任意键继续");
        } else if (screen == 0) {
            // Auto-repeat: the press itself goes through handleKey, and a key held past 250 ms
            // then calls handleInput on every 50 ms tick.
            if (lastKey != -100 && now - lastKeyTime > 250) {
                GolfGame.handleInput();
            }
            GolfGame.updateState();
            updateBallState(ball);
        } else if (screen == 1) {
            GolfGame.updateSwing(ball);
        } else if (screen == 2) {
            drawTitle();
        } else if (screen == 3) {
            // startHole sets screen to 0, so the hole loads only once, on the loop thread.
            startHole(savedLevel);
        } else if (screen == 4) {
            drawList("选项", OPTIONS_MENU, optionsCursor);
        } else if (screen == 5) {
            drawCard();
        } else if (screen == 7) {
            drawList(helpLines[0], helpLines, -1);
            // Stays true only while a key is still held, so the key that opened help cannot close
            // it at once.
            resetPending = resetPending && lastKey != -100;
        }
        // The ticker moves 3 px per tick and wraps once it is fully off the left edge. For
        // example, a 60 px text reaches -61 after 63 ticks, about 3.2 s.
        if (scrolling) {
            gfx.setFont(font);
            gfx.setColor(0x000000);
            gfx.fillRect(0, 100, 128, 14);
            gfx.setColor(0xFFFF00);
            gfx.drawString(scrollText, scrollX, 101, Graphics.TOP | Graphics.LEFT);
            scrollX -= 3;
            if (scrollX < -font.stringWidth(scrollText)) {
                scrollX = 128;
            }
        }
        // Drawn last so that the message box lies over everything else.
        drawMessage();
    }

    protected void keyPressed(int key) {
        // Code -5 is handled as '5', so either one confirms.
        if (key == -5) {
            key = '5';
        }
        synchronized (lock) {
            lastKey = key;
            lastKeyTime = System.currentTimeMillis();
            // Any key resumes play and is used up by doing so.
            if (paused && screen < 2) {
                paused = false;
                messageVisible = false;
            } else if (screen == 0) {
                GolfGame.handleKey(key);
            } else if (screen == 1) {
                GolfGame.handleSwingKey(key);
            } else if (screen == 2) {
                titleKey(key);
            } else if (screen == 4) {
                handleOptionsKey(key);
            } else if (screen == 5 && key == '5') {
                // After the last hole, once its strokes are recorded, the game ends; otherwise
                // play goes on to nextPhase.
                if (finalHole && holeRecords[17] != 0) {
                    gameOver();
                } else {
                    screen = nextPhase;
                }
            } else if (screen == 7 && !resetPending) {
                screen = subMode;
            }
        }
    }

    protected void keyReleased(int key) {
        synchronized (lock) {
            // Clearing lastKey stops the auto-repeat in tick.
            lastKey = -100;
            GolfGame.resetStep();
        }
    }

    /** Plays hole `hole` from its start: the opponent's stroke count and the turn start anew. */
    void startHole(byte hole) {
        holeIndex = hole;
        pendingHole = -1;
        GolfGame.clubIndex = -1;
        GolfGame.shotState = -1;
        GolfGame.ballMotion = 0;
        GolfGame.swingPhase = 0;
        GolfGame.lastCameraY = -1;
        drawOffscreen = false;
        gamePhase = 0;
        // Cleared before the reload, so if loading fails drawSprite skips slot 6 and does not draw
        // the old tiles.
        spriteData[6] = null;
        loadSprites("/tiluri.img", new byte[] {6}, new byte[] {0});
        GolfGame.loadLevel(hole);
        screen = 0;
    }

    /** A game is kept to continue: the last hole finished is one of the first 17. */
    boolean canContinue() {
        // holeRecords[18] holds the hole to resume; 0 means there is nothing to continue, and
        // gameOver sets it to 0.
        return holeRecords[18] > 0 && holeRecords[18] < 18;
    }

    void titleKey(int key) {
        if (key == '2' || key == -1) {
            // Adding 4 mod 5 moves up one entry and wraps, for example from 0 to 4.
            titleCursor = (titleCursor + 4) % 5;
        } else if (key == '8' || key == -2) {
            titleCursor = (titleCursor + 1) % 5;
        } else if (key == '5' && titleCursor == 4) {
            CGameStarter.instance.destroyApp(true);
        } else if (key == '5' && (titleCursor != 2 || canContinue())) {
            tutorialMode = titleCursor == 0;
            firstHole = titleCursor < 2;
            GolfGame.tutorialDone = !firstHole;
            levelState = (byte) (titleCursor == 3 ? 2 : 0);
            // gameMode is 0 for a new game, 1 for continue and 2 for tutorial or practice.
            gameMode = (byte) (titleCursor == 1 ? 0 : titleCursor == 2 ? 1 : 2);
            if (titleCursor == 1) {
                // A new game clears all 19 entries, including the resume slot.
                for (int h = 0; h < 19; h++) {
                    holeRecords[h] = 0;
                }
            }
            byte hole = 0;
            if (titleCursor == 2) {
                hole = holeRecords[18];
            } else if (titleCursor == 3) {
                // The unsigned shift makes the value non-negative, so % 18 gives a hole from 0 to
                // 17.
                hole = (byte) ((new Random().nextInt() >>> 1) % 18);
            }
            finalHole = hole == 17;
            startHole(hole);
        }
    }

    void showTitle() {
        screen = 2;
        titleCursor = 0;
        // Drops all seven image slots before the title images go into slots 0 and 1 as Images.
        for (int k = 0; k < 7; k++) {
            spriteData[k] = null;
        }
        loadSprites("/t1.dat", new byte[] {0, 1}, new byte[] {0, 1});
        drawOffscreen = true;
    }

    void drawTitle() {
        gfx.setColor(0xFFFFFF);
        gfx.fillRect(0, 0, 128, 128);
        if (drawOffscreen) {
            drawSprite(0, 0, 128, 128, 0, 0, (byte) 0);
            drawSprite(0, 0, 128, 40, 0, 0, (byte) 1);
        }
        gfx.setFont(font);
        for (int i = 0; i < 5; i++) {
            int y = 44 + i * (font.getHeight() + 2);
            gfx.setColor(i == titleCursor ? 0x000080 : 0xFFFFFF);
            gfx.fillRect(34, y, 60, font.getHeight() + 1);
            // Continue is shown grey when canContinue is false.
            gfx.setColor(i == titleCursor ? 0xFFFFFF : i == 2 && !canContinue() ? 0x999999 : 0x000000);
            gfx.drawString(TITLE_MENU[i], 64, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** A page of lines on white: the first is the heading; `cursor` marks one line, -1 none. */
    void drawList(String heading, String[] lines, int cursor) {
        gfx.setColor(0xFFFFFF);
        gfx.fillRect(0, 0, 128, 128);
        gfx.setFont(font);
        gfx.setColor(0x000080);
        gfx.drawString(heading, 64, 4, Graphics.TOP | Graphics.HCENTER);
        // The test compares references. A heading passed as lines[0] is not drawn twice, and rows
        // keep their index-based y, so the first drawn row is at 24 + height + 4.
        for (int i = heading == lines[0] ? 1 : 0; i < lines.length; i++) {
            int y = 24 + i * (font.getHeight() + 4);
            gfx.setColor(i == cursor ? 0xFF0000 : 0x000000);
            gfx.drawString(lines[i], 64, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** The between-holes card: each side's strokes on the hole just played and so far. */
    void drawCard() {
        gfx.setColor(0xFFFFFF);
        gfx.fillRect(0, 0, 128, 128);
        drawSprite(0, 0, 128, 128, 0, 0, (byte) 3);
        // For example, savedLevel 5 gives index 4, shown as 第 5 洞. After the final hole it is 17.
        int played = finalHole && holeRecords[17] != 0 ? 17 : savedLevel - 1;
        drawList("第 " + (played + 1) + " 洞", new String[] {"雷曼 " + holeRecords[played] + " 杆",
            "格劳 " + opponentStrokes[played] + " 杆",
            "总计 " + total(holeRecords, played) + " : " + total(opponentStrokes, played), "按5键继续"}, -1);
    }

    /** The strokes of holes 0 to last. */
    static int total(byte[] strokes, int last) {
        int sum = 0;
        for (int h = 0; h <= last; h++) {
            sum += strokes[h];
        }
        return sum;
    }

    public static void handleOptionsKey(int key) {
        // Being static, it reaches the running canvas through CGameStarter.game.
        BilliardsCanvas game = CGameStarter.game;
        if (key == -7) {
            optionsOpen = true;
            optionsCursor = 0;
        } else if (key == '2' || key == -1) {
            optionsCursor = (optionsCursor + 2) % 3;
        } else if (key == '8' || key == -2) {
            optionsCursor = (optionsCursor + 1) % 3;
        } else if (key == '5') {
            optionsOpen = false;
            // Entry 1 loads the green tiles into slot 6 and moves the course or swing into state
            // 14, first saving the state to return to.
            if (optionsCursor == 1) {
                spriteData[6] = null;
                gamePhase = 1;
                needsRedraw = true;
                loadSprites("/tiles_green.img", new byte[] {6}, new byte[] {0});
                if (game.subMode == 0) {
                    GolfGame.returnState = GolfGame.gameState;
                    GolfGame.gameState = 14;
                } else {
                    GolfGame.savedPhase = GolfGame.swingPhase;
                    GolfGame.swingPhase = 14;
                }
            }
            // For entry 2, showTitle then sets screen to 2 in place of subMode.
            game.screen = game.subMode;
            if (optionsCursor == 2) {
                game.showTitle();
            }
        }
    }

    /** Lays out help page menuCursor: 0 viewing the course, 1 club and aim, 2 the swing, 3 the trees. */
    public static void prepareMenu() {
        // menuCursor must be 0 to 3.
        helpLines = HELP_PAGES[menuCursor];
    }

    public void drawBallInfo(GolfBall ball) {
        gfx.setFont(font);
        gfx.setColor(0x000000);
        gfx.fillRect(0, 0, 128, 2 * font.getHeight());
        gfx.setColor(0xFFFFFF);
        if (showDistance) {
            gfx.drawString("距离 " + ball.velocityX + " " + GolfBall.ELEVATION_NAMES[GolfGame.getTerrainAt(ball)], 1, 0, Graphics.TOP | Graphics.LEFT);
        }
        // On the opponent's turn the stroke number comes from GolfGame.clubIndex + 1 and not from
        // shotCount.
        int stroke = pendingHole == 1 ? GolfGame.clubIndex + 1 : GolfGame.shotCount + 1;
        gfx.drawString("第" + stroke + "杆", 1, font.getHeight(), Graphics.TOP | Graphics.LEFT);
        int windX = pendingHole == 1 ? opponentWindX : playerWindX;
        int windY = pendingHole == 1 ? opponentWindY : playerWindY;
        if (showPower && (windX != 0 || windY != 0)) {
            // Example: windX = windY = 1 << 16. atan2Fixed gives 51472, times 180 is 9264960,
            // divided by 205887 is 45, so the angle is 45. Then (45 + 22) / 45 % 8 = 1 picks 东南.
            // The strength is (2 << 32) >> 32 = 2, and sqrtFixed(2) = 1448, >> 10 gives 1.
            int angle = normalizeAngle(atan2Fixed(windY, windX) * 180 / fullCircleAtan2);
            // Adding 22 rounds the angle to the nearest 45-degree sector.
            gfx.drawString("风" + WIND_NAMES[(angle + 22) / 45 % 8] + (sqrtFixed(((long) windX * windX + (long) windY * windY) >> 32) >> 10), 40, font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawClubSelector() {
        if (showSelector) {
            gfx.setFont(font);
            gfx.setColor(0xFFFF00);
            // Uses the canvas's own clubIndex (starting at 7), not GolfGame.clubIndex.
            gfx.drawString(CLUB_NAMES[clubIndex], 127, font.getHeight(), Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** '5' while aiming: on to the swing screen with the meters reset. */
    public void openSwing(GolfBall ball) {
        screen = 1;
        GolfGame.resetMeters(ball);
    }

    public void startScroll(String text) {
        scrollText = text;
        scrollX = 128;
        scrolling = true;
    }

    public void stopScroll() {
        scrolling = false;
    }

    public void randomizeWind() {
        Random random = new Random();
        // nextInt() % 9 lies in -8 to 8; the shift makes each axis a whole 16.16 value.
        playerWindX = (random.nextInt() % 9) << 16;
        playerWindY = (random.nextInt() % 9) << 16;
    }

    public void pauseGame() {
        paused = true;
    }

    /** The hole is over: its strokes and any new best are kept, and the index moves on. */
    public void advanceHole() {
        // savedScores keeps the best score against par, minus 117, with -128 meaning none. For
        // example, 5 strokes on a par 4 gives score 1, stored as -116, and a later 4 (score 0,
        // stored -117) replaces it.
        int score = GolfGame.shotCount - holePar[holeIndex];
        holeRecords[holeIndex] = GolfGame.shotCount;
        if (savedScores[holeIndex] == -128 || savedScores[holeIndex] + 117 > score) {
            savedScores[holeIndex] = (byte) (score - 117);
        }
        // Saved before the index moves on; on hole 17 the index stays at 17.
        saveRecords();
        if (holeIndex < 17) {
            holeIndex++;
        }
    }

    /** From here on the hole is played as a normal game; only the tutorial keeps its first hole. */
    public void startGame() {
        firstHole = tutorialMode;
    }

    public void resumePlay() {
        tutorialMode = false;
        firstHole = false;
    }

    /** Shows the totals and goes back to the title; a finished game can no longer be continued. */
    public void gameOver() {
        // Practice shows only this hole's strokes, and a game shows the total of all 18.
        int mine = levelState == 2 ? GolfGame.shotCount : total(holeRecords, 17);
        if (levelState != 2) {
            // Clearing the resume slot makes canContinue false.
            holeRecords[18] = 0;
            saveRecords();
        }
        showTitle();
        showMessage("总杆数 " + mine);
        if (levelState != 2) {
            // Set after showMessage in the same tick, so showMessage has not cleared it and it
            // stays as the second line.
            setSubtitle("格劳 " + total(opponentStrokes, 17));
        }
        levelState = 0;
    }

    public static int combineBytes(byte hi, byte lo) {
        // Unsigned big-endian: hi 0x01 and lo 0xFF give 511.
        return (hi & 0xff) << 8 | lo & 0xff;
    }

    void loadRecords() {
        try {
            // Record 1 holds 55 bytes: savedScores at 0 to 17, holeRecords at 18 to 36 and
            // opponentStrokes at 37 to 54. On any error the defaults stay.
            RecordStore store = RecordStore.openRecordStore("golf", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                System.arraycopy(record, 0, savedScores, 0, 18);
                System.arraycopy(record, 18, holeRecords, 0, 19);
                System.arraycopy(record, 37, opponentStrokes, 0, 18);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    void saveRecords() {
        // Uses the same layout as loadRecords; record 1 is overwritten, or added when the store is
        // empty.
        byte[] record = new byte[55];
        System.arraycopy(savedScores, 0, record, 0, 18);
        System.arraycopy(holeRecords, 0, record, 18, 19);
        System.arraycopy(opponentStrokes, 0, record, 37, 18);
        try {
            RecordStore store = RecordStore.openRecordStore("golf", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
