/*
 * Sends shots from set positions on chosen holes into water, trees, out of bounds, bunker, rough
 * and push tiles, then checks the penalty strokes, messages, where the ball ends and the launch
 * angle or force the game used. The terrain helper asks GolfGame.getTerrainAt for the code under
 * the shared ball.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Shots that reach water, trees, the map's edge, bunker and rough, push tiles, and the tee's extra power. */
public class HazardTest {
    @BeforeClass
    public static void start() throws Exception {
        Driver.start();
    }

    static int terrain() throws Exception {
        // The result comes back boxed as a Number and is narrowed to int for comparisons and array
        // lookups.
        return ((Number) Driver.call("GolfGame", "getTerrainAt", Driver.ball())).intValue();
    }

    @Test
    public void waterCostsAStrokeMessageAndTheBallGoesBack() throws Exception {
        Object game = Driver.game();
        Driver.practiceHole(1, true);
        int teeX = Driver.x();
        int teeY = Driver.y();
        int strokes = Driver.num("GolfGame", "shotCount");
        Driver.aim(teeX, teeY, 5, 270);
        Driver.swing(9);
        // The ball passes through state 8 before state 18, by which time the penalty message is
        // shown.
        assertTrue(Driver.waitFor(15000, () -> Driver.state() == 8));
        assertTrue(Driver.waitFor(5000, () -> Driver.state() == 18));
        assertEquals("  水区 ", Driver.get(game, "messageText"));
        assertEquals("罚杆+1", Driver.get(game, "subtitleText"));
        // The count grows by two, the shot itself and one penalty stroke, and the ball is put back
        // on the tee.
        assertEquals(strokes + 2, Driver.num("GolfGame", "shotCount"));
        assertEquals(teeX, Driver.x());
        assertEquals(teeY, Driver.y());
    }

    @Test
    public void aLowBallInTreesMovesToTheFirstFreeTile() throws Exception {
        Object game = Driver.game();
        Driver.practiceHole(2, true);
        Driver.aim(Driver.x(), Driver.y(), 7, 304);
        Driver.swing(9);
        assertTrue(Driver.waitFor(15000, () -> Driver.state() == 7));
        // Once the tree shot settles in state 7, the ball sits on neither terrain 5 nor terrain 3.
        assertTrue(terrain() != 5 && terrain() != 3);
        // The first trees of a hole outside the first one open help page 3.
        assertTrue(Driver.waitFor(5000, () -> Driver.num(game, "screen") == 7));
        assertEquals(3, Driver.num("BilliardsCanvas", "menuCursor"));
        String[] names = (String[]) Driver.get("GolfBall", "ELEVATION_NAMES");
        // The message is the elevation name of the tile the ball now rests on, looked up by its
        // terrain code.
        assertEquals(names[terrain()], Driver.get(game, "messageText"));
    }

    @Test
    public void outOfBoundsAddsAStrokeAndReturns() throws Exception {
        Object game = Driver.game();
        Driver.practiceHole(0, true);
        int teeX = Driver.x();
        int teeY = Driver.y();
        Driver.aim(teeX, teeY, 13, 0);
        Driver.swing(9);
        assertTrue(Driver.waitFor(15000, () -> "界外球".equals(Driver.get(game, "messageText"))));
        assertEquals("罚杆+1", Driver.get(game, "subtitleText"));
        // Club 13 at heading 0 from the tee leaves the map; one stroke plus one penalty gives 2.
        assertEquals(2, Driver.num("GolfGame", "shotCount"));
        assertEquals(teeX, Driver.x());
        assertEquals(teeY, Driver.y());
    }

    @Test
    public void bunkerAndRoughLowerTheLaunch() throws Exception {
        Driver.practiceHole(4, true);
        int[] lofts = (int[]) Driver.get(Driver.game(), "clubLofts");
        // Hole 5's bunker lies left of the green, the rough beside the fairway.
        int[][] cases = {{2 * 64 + 8, 2 * 64 + 8, 7, 10}, {2 * 64 + 8, 2 * 64 + 8, 1, lofts[1] - 30}, {40, 5 * 64, 7, lofts[7] - 10}};
        // Each case is x, y, club and the expected launchAngle: 2 * 64 + 8 = 136 puts the first
        // two on the bunker, where club 7 launches at 10 and club 1 at its loft less 30, and the
        // rough at (40, 320) takes 10 off club 7's loft.
        for (int[] c : cases) {
            Driver.aim(c[0], c[1], c[2], 270);
            Driver.swing(3);
            assertTrue(Driver.waitFor(5000, () -> Driver.state() == 3));
            assertEquals(c[3], Driver.num("GolfBall", "launchAngle"));
            assertTrue(Driver.waitFor(15000, () -> Driver.state() == 4));
        }
    }

    @Test
    public void pushTilesPushALowBallAndTheTeeAddsAStep() throws Exception {
        Driver.practiceHole(3, true);
        int teeX = Driver.x();
        Driver.aim(teeX, Driver.y(), 2, 270);
        Driver.swing(9);
        assertTrue(Driver.waitFor(5000, () -> Driver.state() == 3));
        // Nine steps of the meter from the tee strike with the tenth, full power.
        int[] force = (int[]) Driver.get(Driver.game(), "clubForce");
        // The force equals clubForce[2] exactly, club 2's full force reached through the tee's
        // extra step.
        assertEquals(force[2], Driver.num("GolfGame", "lastShotForce"));
        assertTrue(Driver.waitFor(15000, () -> Driver.state() == 4));
        // Hole 4's row 14 pushes left: the ball, struck straight up, comes to rest left of the tee.
        assertTrue("x " + Driver.x(), Driver.x() < teeX);
        // The tile the ball rests on must have a terrain code outside 6 to 13.
        assertTrue(terrain() < 6 || terrain() > 13);
    }
}
