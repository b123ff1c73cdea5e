/*
 * Walks the player's first hole of a new game: the fly-down of the course, camera scrolling with 2
 * and 8, club choice with 1 and 3, aiming with 4 and 6 and its speed-up while a key is held, then
 * the swing phases and a shot that lands and counts. Driver.toAiming brings a test straight to the
 * aiming step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A player's first hole: the title, the view of the course, clubs and aim, the swing and the shot. */
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        Driver.start();
    }

    @Test
    public void newGameFliesDownHoleOne() throws Exception {
        Object game = Driver.game();
        Driver.choose(1);
        assertEquals(0, Driver.num(game, "screen"));
        assertEquals(0, Driver.num(game, "holeIndex"));
        assertTrue(Driver.waitFor(5000, () -> "观察球道".equals(Driver.get(game, "messageText"))));
        // The camera starts 516 above the map's bottom edge: a map height of 1024 gives a cameraY
        // of 508.
        assertEquals(Driver.num("GolfGame", "mapHeight") - 516, Driver.num("GolfGame", "cameraY"));
    }

    @Test
    public void twoAndEightScrollAndFiveGoesToTheClubs() throws Exception {
        Object game = Driver.game();
        Driver.choose(1);
        assertTrue(Driver.waitFor(8000, () -> Driver.state() == 5));
        int bottom = Driver.num("GolfGame", "targetCameraY");
        Driver.press('2');
        // Key 2 moves only the target, 10 up; the camera then follows on later ticks, and 8 puts
        // the target back.
        assertEquals(bottom - 10, Driver.num("GolfGame", "targetCameraY"));
        assertTrue(Driver.waitFor(2000, () -> Driver.num("GolfGame", "cameraY") < bottom));
        Driver.press('8');
        assertEquals(bottom, Driver.num("GolfGame", "targetCameraY"));
        Driver.press('5');
        assertEquals("选择球杆", Driver.get(game, "messageText"));
        assertTrue(Driver.waitFor(3000, () -> Driver.state() == 4));
    }

    @Test
    public void clubKeysAndAimKeysFasterWhileHeld() throws Exception {
        Object game = Driver.game();
        Object ball = Driver.ball();
        Driver.toAiming();
        // Aiming starts on club 13; key 1 steps down and key 3 steps back up.
        assertEquals(13, Driver.num(game, "clubIndex"));
        Driver.press('1');
        assertEquals(12, Driver.num(game, "clubIndex"));
        Driver.press('3');
        assertEquals(13, Driver.num(game, "clubIndex"));
        int heading = Driver.num(ball, "velocityDir");
        Driver.press('6');
        // Key 6 turns velocityDir by one, wrapping from 359 to 0, and key 4 turns it back.
        assertEquals((heading + 1) % 360, Driver.num(ball, "velocityDir"));
        Driver.press('4');
        assertEquals(heading, Driver.num(ball, "velocityDir"));
        // Held down, each tick turns the aim a step more than the last.
        Driver.locked(() -> {
            Driver.call(game, "keyPressed", (int) '6');
            return true;
        });
        Thread.sleep(700);
        Driver.locked(() -> {
            Driver.call(game, "keyReleased", (int) '6');
            return true;
        });
        // Adding 360 before the modulo keeps the turn positive across the wrap: from 355 to 10
        // gives 15.
        int turned = (Driver.num(ball, "velocityDir") - heading + 360) % 360;
        assertTrue("turned " + turned, turned > 10);
    }

    @Test
    public void swingHitsAShotThatLandsAndCounts() throws Exception {
        Object game = Driver.game();
        Object ball = Driver.ball();
        Driver.toAiming();
        // teeY holds the ball's targetX at the tee, compared after the shot to show that the ball
        // moved.
        int teeY = Driver.num(ball, "targetX");
        // The first hole teaches the keys in turn: a club, the aim, then the swing.
        Driver.press("165");
        assertEquals(1, Driver.num(game, "screen"));
        assertTrue(Driver.waitFor(3000, () -> Driver.num("GolfGame", "swingPhase") == 0));
        Driver.press('5');
        // Each 5 moves the swing on, from phase 0 to 2 and then to 3, with short pauses between
        // presses.
        assertEquals(2, Driver.num("GolfGame", "swingPhase"));
        Thread.sleep(300);
        Driver.press('5');
        assertEquals(3, Driver.num("GolfGame", "swingPhase"));
        Thread.sleep(300);
        Driver.swingEnd(9);
        assertTrue(Driver.waitFor(5000, () -> Driver.state() == 3));
        assertEquals(1, Driver.num("GolfGame", "shotCount"));
        // The ball flies, lands and stops; then it is the opponent's turn.
        assertTrue(Driver.waitFor(15000, () -> Driver.state() == 15));
        assertNotEquals(teeY, Driver.num(ball, "targetX"));
        assertEquals(0, Driver.num(ball, "height"));
    }
}
