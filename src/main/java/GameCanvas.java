import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/**
 * The game's canvas as a ball sees it: the 128x128 frame, image slots, fixed-point helpers, the
 * club, wind and slope tables, turns, scores and the message box. BilliardsCanvas is the one the
 * MIDlet creates.
 */
public abstract class GameCanvas extends Canvas {
    public static short[] screenBuffer = new short[128 * 128];
    public static Object[] spriteData = new Object[7];
    static int[] spriteWidths = new int[7];
    public static boolean needsRedraw;
    public static byte gamePhase;
    public static int[] cosTable = new int[360];
    public static int[] sinTable = new int[360];
    public static final int fullCircleAtan2 = 205887;
    public static byte gameMode;

    Image frame = Image.createImage(128, 128);
    public Graphics gfx = frame.getGraphics();
    public DirectGraphics gfx2 = DirectUtils.getDirectGraphics(gfx);

    public byte clubIndex = 7;
    public byte spin = 7;
    public int[] clubOffset = {64, 182, 225, 268, 312, 355, 398, 441, 485, 527, 571, 614, 657, 700};
    public int[] clubForce = new int[14];
    // A full putt rolls about 130 units, across a green; the softest one slows below the 16.8 units
    // a second at which a ball near the cup drops, so a short putt can drop too.
    public int clubBase = 58 << 16;
    public int[] clubLofts = {12, 50, 45, 40, 36, 32, 28, 25, 22, 19, 17, 15, 13, 12};
    public int playerWindX;
    public int playerWindY;
    public int opponentWindX;
    public int opponentWindY;
    public int[] slopeDirections = {0, 0, 0, 1, 2, 3, 4, 5, 6, 7};
    public int[] slopeStrengths = {0, 0, 8, 8, 8, 8, 8, 8, 8, 8};
    public int[] opponentSlopeStrengths = {0, 0, 8, 8, 8, 8, 8, 8, 8, 8};

    public byte pendingHole = -1;
    public byte holeIndex;
    public byte[] holePar = {4, 3, 4, 4, 3, 4, 4, 3, 4, 4, 3, 4, 4, 3, 4, 4, 3, 4};
    public byte[] opponentStrokes = new byte[18];
    public byte[] savedScores = new byte[18];
    public byte[] holeRecords = new byte[19];
    public long ballStopTime;

    public boolean messageVisible;
    String messageText;
    String subtitleText;
    boolean subtitleNew;
    long messageTime;

    static {
        for (int a = 0; a < 360; a++) {
            cosTable[a] = (int) Math.floor(Math.cos(Math.toRadians(a)) * 65536 + 0.5);
            sinTable[a] = (int) Math.floor(Math.sin(Math.toRadians(a)) * 65536 + 0.5);
        }
    }

    GameCanvas() {
        // The opponent's putter is as strong as the player's. Each other club's launch speed is
        // for its full range, range = v * v * sin(2 * loft) / g; its aim point lies clubOffset * 33 / 30 ahead.
        clubForce[0] = clubBase;
        for (int c = 1; c < 14; c++) {
            double range = clubOffset[c] * 33 / 30;
            clubForce[c] = (int) (Math.sqrt(range * 9.807 / Math.sin(Math.toRadians(2 * clubLofts[c]))) * 65536);
        }
        for (int h = 0; h < 18; h++) {
            savedScores[h] = -128;
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void refreshScreen() {
        Display display = Display.getDisplay(CGameStarter.instance);
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        startLoop();
        repaint();
    }

    /** Starts the loop once the canvas is shown. */
    abstract void startLoop();

    /** Shows the frame for that ball; a flying ball pulls the camera along to stay in view. */
    public void updateBallState(GolfBall ball) {
        byte state = GolfGame.gameState;
        if ((state == 3 || state == 17 || state == 20) && !ball.hasTarget) {
            int y = ball.targetX - GolfGame.cameraY;
            if (y < 64 || y > 448) {
                ball.resetBallPosition();
                GolfGame.targetCameraY = GolfGame.cameraY;
            }
        }
        refreshScreen();
    }

    /** Reads the resource's images in order into the slots ids: flag 1 keeps an Image, 0 its 444 pixels. */
    public static void loadSprites(String name, byte[] ids, byte[] flags) {
        try {
            DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(name));
            for (int i = 0; i < ids.length && in.available() > 0; i++) {
                byte[] data = new byte[in.readUnsignedShort()];
                in.readFully(data);
                Image image = Image.createImage(data, 0, data.length);
                spriteWidths[ids[i]] = image.getWidth();
                if (flags[i] == 1) {
                    spriteData[ids[i]] = image;
                } else {
                    int[] rgb = new int[image.getWidth() * image.getHeight()];
                    image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                    short[] pixels = new short[rgb.length];
                    for (int p = 0; p < rgb.length; p++) {
                        pixels[p] = (short) ((rgb[p] >> 12 & 0xf00) | (rgb[p] >> 8 & 0xf0) | (rgb[p] >> 4 & 0xf));
                    }
                    spriteData[ids[i]] = pixels;
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /** Draws the part (sx, sy, w, h) of a slot at (dx, dy) on gfx. */
    public void drawSprite(int sx, int sy, int w, int h, int dx, int dy, byte slot) {
        Object data = spriteData[slot];
        int width = spriteWidths[slot];
        if (data == null || sx < 0 || sy < 0 || w <= 0 || h <= 0) {
            return;
        }
        if (data instanceof Image) {
            Image image = (Image) data;
            w = Math.min(w, width - sx);
            h = Math.min(h, image.getHeight() - sy);
            if (w > 0 && h > 0) {
                gfx.drawRegion(image, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            short[] pixels = (short[]) data;
            w = Math.min(w, width - sx);
            h = Math.min(h, pixels.length / width - sy);
            if (w > 0 && h > 0) {
                gfx2.drawPixels(pixels, false, sy * width + sx, width, dx, dy, w, h, 0, 444);
            }
        }
    }

    /** Copies the cell (sx, sy, w, h) of a slot's pixels, sheetWidth wide, into screenBuffer at (dx, dy). */
    public void invokeDrawSpriteTo(int sx, int sy, int w, int h, int dx, int dy, byte slot, int sheetWidth) {
        short[] pixels = (short[]) spriteData[slot];
        if (pixels == null) {
            return;
        }
        for (int row = Math.max(0, -dy); row < h && dy + row < 128; row++) {
            int from = (sy + row) * sheetWidth + sx;
            int to = (dy + row) * 128 + dx;
            int start = Math.max(0, -dx);
            int count = Math.min(w, 128 - dx) - start;
            if (count > 0 && from + start + count <= pixels.length) {
                System.arraycopy(pixels, from + start, screenBuffer, to + start, count);
            }
        }
    }

    /** A new message box; a subtitle set just before it, in the same tick, stays its second line. */
    public void showMessage(String text) {
        messageText = text;
        if (!subtitleNew) {
            subtitleText = null;
        }
        messageVisible = true;
        messageTime = System.currentTimeMillis();
    }

    public void setSubtitle(String text) {
        subtitleText = text;
        subtitleNew = true;
        messageVisible = true;
        messageTime = System.currentTimeMillis();
    }

    /** Draws the two-line message box while it shows; it goes after 1500 ms. */
    void drawMessage() {
        subtitleNew = false;
        if (messageVisible && System.currentTimeMillis() - messageTime >= 1500) {
            messageVisible = false;
        }
        if (!messageVisible) {
            return;
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int lineHeight = font.getHeight();
        int boxHeight = lineHeight * (subtitleText == null ? 1 : 2) + 6;
        int top = 64 - boxHeight / 2;
        gfx.setFont(font);
        gfx.setColor(0x000000);
        gfx.fillRect(8, top, 112, boxHeight);
        gfx.setColor(0xFFFFFF);
        gfx.drawRect(9, top + 1, 109, boxHeight - 3);
        gfx.drawString(messageText == null ? "" : messageText, 64, top + 3, Graphics.TOP | Graphics.HCENTER);
        if (subtitleText != null) {
            gfx.drawString(subtitleText, 64, top + 3 + lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** A short tone for each of the game's sounds 0..16. */
    public static void playSound(int n) {
        try {
            Manager.playTone(60 + n * 2, 80, 60);
        } catch (Exception e) {
        }
    }

    public static int normalizeAngle(int a) {
        return (a % 360 + 360) % 360;
    }

    public static long absLong(long v) {
        return v < 0 ? -v : v;
    }

    /** The angle of (dx, dy) in 16.16 radians, from -pi to pi. */
    public static int atan2Fixed(int dy, int dx) {
        return (int) Math.floor(Math.atan2(dy, dx) * 65536 + 0.5);
    }

    /** The square root of a whole number in 22.10 fixed point. */
    public static long sqrtFixed(long n) {
        return (long) (Math.sqrt(n) * 1024);
    }
}
