import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Runs the game in MicroEmulator inside the test's JVM and reaches its classes, as that
 * emulator's MIDlet class loader holds them, by reflection; keys are pressed on its canvas.
 */
final class Driver {
    static MIDlet midlet;

    private Driver() {
    }

    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory", "CGameStarter"}));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 60000;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || canvas() == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(100);
        }
    }

    static Canvas canvas() {
        return (Canvas) Display.getDisplay(midlet).getCurrent();
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The lock the game's loop ticks under, so that a read never sees half a tick. */
    private static Object lock() throws Exception {
        Object game = field(type("CGameStarter"), "game").get(null);
        return field(game.getClass(), "lock").get(game);
    }

    /** A field of a class (static) or, with `of` set, of that object. */
    static Object get(String cls, String name) throws Exception {
        synchronized (lock()) {
            return field(type(cls), name).get(null);
        }
    }

    static Object get(Object of, String name) throws Exception {
        synchronized (lock()) {
            return field(of.getClass(), name).get(of);
        }
    }

    static int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static int num(Object of, String name) throws Exception {
        return ((Number) get(of, name)).intValue();
    }

    static boolean flag(Object of, String name) throws Exception {
        return (Boolean) get(of, name);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        Field f = field(c, name);
        Object v = value;
        if (value instanceof Integer && f.getType() == byte.class) {
            v = (byte) (int) (Integer) value;
        } else if (value instanceof Integer && f.getType() == short.class) {
            v = (short) (int) (Integer) value;
        } else if (value instanceof Integer && f.getType() == long.class) {
            v = (long) (int) (Integer) value;
        }
        f.set(target instanceof String ? null : target, v);
    }

    /** Calls a method by name on a class (static) or an object, with the first that takes the arguments. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    Object[] a = args.clone();
                    for (int i = 0; i < a.length; i++) {
                        if (a[i] instanceof Integer && m.getParameterTypes()[i] == byte.class) {
                            a[i] = (byte) (int) (Integer) a[i];
                        } else if (a[i] instanceof Integer && m.getParameterTypes()[i] == short.class) {
                            a[i] = (short) (int) (Integer) a[i];
                        }
                    }
                    return m.invoke(target instanceof String ? null : target, a);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object game() throws Exception {
        return get("CGameStarter", "game");
    }

    /** Runs a step of the game's own code between two ticks of its loop. */
    static Object locked(Check step) throws Exception {
        synchronized (lock()) {
            return step.ok();
        }
    }

    /** Back to the title screen, then the menu entry `entry` (0 tutorial .. 4 exit) chosen with 8 and 5. */
    static void choose(int entry) throws Exception {
        locked(() -> {
            call(game(), "showTitle");
            return true;
        });
        for (int i = 0; i < entry; i++) {
            press('8');
        }
        press('5');
    }

    static Object ball() throws Exception {
        return get("BilliardsCanvas", "playerBall");
    }

    static int screen() throws Exception {
        return num(game(), "screen");
    }

    /** Where the player's ball is: x, and y (which GolfBall calls targetX). */
    static int x() throws Exception {
        return num(ball(), "terrainX");
    }

    static int y() throws Exception {
        return num(ball(), "targetX");
    }

    static int state() throws Exception {
        return num("GolfGame", "gameState");
    }

    /** New game, hole 1: waits for the view of the course, then 2 and 5 to the club choice. */
    static void toAiming() throws Exception {
        choose(1);
        waitFor(8000, () -> state() == 5);
        press("25");
        waitFor(5000, () -> state() == 4);
    }

    /** Presses and lets go a key, as a player does. */
    static void press(int key) throws Exception {
        Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        Method released = Canvas.class.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(game(), key);
        released.invoke(game(), key);
        Thread.sleep(120);
    }

    static void press(String keys) throws Exception {
        for (char k : keys.toCharArray()) {
            press(k);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to `ms` for the check to hold, and says whether it did. */
    static boolean waitFor(long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Hole `hole` as a game hole (`practice` false: with the opponent) or as practice, started from
     * the title's 练习 with the help pages already seen; waits until the player aims.
     */
    static void practiceHole(int hole, boolean practice) throws Exception {
        Object game = game();
        choose(3);
        locked(() -> {
            set(game, "practiceShown", true);
            set(game, "optionReady", true);
            set(game, "scrollActive", true);
            set("BilliardsCanvas", "levelState", practice ? 2 : 0);
            if (!practice) {
                set("BilliardsCanvas", "gameMode", 0);
            }
            set("BilliardsCanvas", "finalHole", hole == 17);
            call(game, "startHole", hole);
            return true;
        });
        waitFor(8000, () -> state() == 5);
        press('5');
        waitFor(5000, () -> state() == 4);
    }

    /** The player's ball drops in the cup after `strokes` (0: as many as played), as GolfBall holes a ball. */
    static void holeOut(int strokes) throws Exception {
        locked(() -> {
            if (strokes > 0) {
                set("GolfGame", "shotCount", strokes);
            }
            set("GolfGame", "ballPocketed", true);
            call(ball(), "holeOut", 0);
            return true;
        });
    }

    /** Starts the MIDlet anew in the same emulator; its record store stays. */
    static void restart() throws Exception {
        MIDlet old = midlet;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(10000, () -> MIDletBridge.getCurrentMIDlet() != old);
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor(10000, () -> canvas() != null && get("CGameStarter", "game") != null);
    }

    /** Puts the player's ball at rest at (x, y) and aims it with that club at that heading. */
    static void aim(int x, int y, int club, int heading) throws Exception {
        Object game = game();
        Object ball = ball();
        locked(() -> {
            for (String f : new String[] {"terrainX", "fallFromX", "landedX"}) {
                set(ball, f, x);
            }
            for (String f : new String[] {"targetX", "fallFromY", "landedY"}) {
                set(ball, f, y);
            }
            set(ball, "currentTerrain", call("GolfGame", "getTerrainAt", ball));
            set(ball, "inSand", num(ball, "currentTerrain") != 4);
            call("GolfGame", "placeBall", ball);
            set(ball, "velocityDir", heading);
            set(game, "clubIndex", club);
            set(game, "spin", club);
            set(game, "playerWindX", 0);
            set(game, "playerWindY", 0);
            set("GolfGame", "savedTargetX", get("GolfGame", "targetCameraX"));
            set("GolfGame", "savedTargetY", get("GolfGame", "targetCameraY"));
            return true;
        });
        Thread.sleep(100);
    }

    /**
     * Swings as a player does, the meters stopped so that the stroke has `steps` of power and
     * goes where it is aimed.
     */
    static void swing(int steps) throws Exception {
        Object game = game();
        press('5');
        waitFor(5000, () -> num(game, "screen") == 1 && num("GolfGame", "swingPhase") == 0);
        press("55");
        swingEnd(steps);
    }

    static void swingEnd(int steps) throws Exception {
        Object game = game();
        Object angle = get("GolfGame", "angleMeter");
        Object power = get("GolfGame", "powerMeter");
        locked(() -> {
            set(angle, "position", num(angle, "maxPosition") - steps * Math.abs(num(angle, "step")));
            call(game, "keyPressed", (int) '5');
            set(power, "position", num(power, "stopPosition"));
            call(game, "keyReleased", (int) '5');
            return true;
        });
    }

    /**
     * Plays the opponent's stroke k of the round in GolfGame through the game's own states, as
     * after a stroke of the player, with each wait cut short; says whether it holed out.
     */
    static boolean opponentStroke(int k) throws Exception {
        Object game = game();
        Object other = get("BilliardsCanvas", "otherBall");
        locked(() -> {
            set(game, "screen", 6);
            set("GolfGame", "clubIndex", k - 1);
            set(game, "pendingHole", 0);
            set("GolfGame", "gameState", 4);
            return true;
        });
        boolean left = false;
        for (int tick = 0; tick < 5000; tick++) {
            boolean started = left;
            Object done = locked(() -> {
                for (String wait : new String[] {"aimStartTime", "stateStartTime", "phaseStart", "resultStart"}) {
                    set("GolfGame", wait, 0);
                }
                set(get("GolfGame", "holeSprite"), "lastFrameTime", 0);
                set(get("GolfGame", "bonusPanel"), "lastFrameTime", 0);
                set(other, "accumulated", 0);
                set(game, "messageVisible", false);
                set(game, "screen", 6);
                call("GolfGame", "updateState");
                return (Boolean) get("GolfGame", "isSinking") || started && state() == 4;
            });
            if ((Boolean) done) {
                return (Boolean) get("GolfGame", "isSinking");
            }
            left = left || state() != 4;
        }
        throw new IllegalStateException("the stroke did not end");
    }
}
