/*
 * Plays shots on the green of a shared game: a putt's force and its drop into the cup, a sloped
 * green's pull, the names of scores against par, the message an approach earns by where it lands,
 * and a personal best kept across a restart. Driver.aim takes a position, a club index and a
 * heading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** On the green: the putter, slopes, holing out, the score's name and the personal best. */
public class GreenTest {
    @BeforeClass
    public static void start() throws Exception {
        Driver.start();
    }

    @Test
    public void aPuttOnTheGreenDropsIntoTheCup() throws Exception {
        Object game = Driver.game();
        Object ball = Driver.ball();
        Driver.practiceHole(0, false);
        Driver.aim(256, 110, 0, 270);
        assertTrue(Driver.waitFor(2000, () -> Driver.flag(ball, "hasTarget")));
        // Aiming at this spot on hole 1 gives gamePhase 1 with club index 0.
        assertEquals(1, Driver.num("BilliardsCanvas", "gamePhase"));
        assertEquals(0, Driver.num(game, "clubIndex"));
        Driver.swing(1);
        assertTrue(Driver.waitFor(5000, () -> Driver.state() == 3));
        // With Driver.swing(1), lastShotForce is clubBase * 22000 >> 16, about a third of
        // clubBase: a clubBase of 3000 gives 66000000 >> 16 = 1007.
        assertEquals(Driver.num(game, "clubBase") * 22000L >> 16, Driver.num("GolfGame", "lastShotForce"));
        assertTrue(Driver.waitFor(10000, () -> (Boolean) Driver.get("GolfGame", "ballPocketed")));
        assertEquals("一杆进洞", Driver.get("GolfGame", "statusText"));
    }

    @Test
    public void aSlopeBendsThePutt() throws Exception {
        // Hole 7's green falls to the left on its right-hand side; hole 1's is flat.
        int[][] cases = {{6, 296, -6}, {0, 296, 0}};
        // Each case is a hole index, the starting x and the least leftward drift: on hole index 6
        // the ball must end 6 or more left of 296, on hole index 0 exactly at 296.
        for (int[] c : cases) {
            Driver.practiceHole(c[0], true);
            Driver.aim(c[1], 124, 0, 270);
            Driver.swing(3);
            assertTrue(Driver.waitFor(5000, () -> Driver.state() == 3));
            assertTrue(Driver.waitFor(10000, () -> Driver.state() != 3));
            assertTrue("x " + Driver.x(), c[2] < 0 ? Driver.x() - c[1] <= c[2] : Driver.x() == c[1]);
        }
    }

    @Test
    public void theScoreIsNamedAgainstPar() throws Exception {
        Object game = Driver.game();
        Driver.practiceHole(0, false);
        String[] names = {"一杆进洞", "老鹰球", "小鸟球", "平标准杆", "柏忌", "双柏忌", "+3"};
        int[] strokes = {1, 2, 3, 4, 5, 6, 7};
        // Each pass forces screen 6 and a stroke count, then calls holeOut directly; 7 strokes
        // show as +3, so par is 4, and uploadScore is set only for 4 strokes or fewer.
        for (int i = 0; i < strokes.length; i++) {
            int n = strokes[i];
            Driver.locked(() -> {
                Driver.set(game, "screen", 6);
                Driver.set("GolfGame", "uploadScore", false);
                Driver.set("GolfGame", "shotCount", n);
                Driver.call(Driver.ball(), "holeOut", 0);
                return true;
            });
            assertEquals(names[i], Driver.get("GolfGame", "statusText"));
            assertEquals(n <= 4, Driver.get("GolfGame", "uploadScore"));
        }
    }

    @Test
    public void anApproachNamesWhereItLands() throws Exception {
        Object game = Driver.game();
        Driver.practiceHole(0, true);
        Driver.aim(256, 396, 3, 270);
        Driver.swing(9);
        // Bound for the green, the ball brings up the green view while it still comes down.
        assertTrue(Driver.waitFor(5000, () -> Driver.state() == 3));
        // The short wait lets the flight go on before checking, under the lock, that the ball is
        // still in state 3 and not flagged inSand.
        Thread.sleep(200);
        assertEquals(true, Driver.locked(() -> Driver.state() == 3 && !Driver.flag(Driver.ball(), "inSand")));
        assertTrue(Driver.waitFor(15000, () -> "好球！".equals(Driver.get(game, "messageText"))));
        // The same shot from x 300 instead of 256 ends with the other message.
        Driver.practiceHole(0, true);
        Driver.aim(300, 396, 3, 270);
        Driver.swing(9);
        assertTrue(Driver.waitFor(15000, () -> "果岭".equals(Driver.get(game, "messageText"))));
    }

    @Test
    public void aNewBestIsShownAndKeptAcrossARestart() throws Exception {
        Object game = Driver.game();
        Driver.practiceHole(5, false);
        ((byte[]) Driver.get(game, "savedScores"))[5] = -128;
        // Slot 5 holds -128 before hole 6 is holed in 3; the new-best subtitle follows, and after
        // the restart a new game object reads 3 - 4 - 117 = -118 there.
        Driver.holeOut(3);
        assertTrue(Driver.waitFor(3000, () -> "新的个人最好".equals(Driver.get(game, "subtitleText"))));
        Driver.press('5');
        assertTrue(Driver.waitFor(15000, () -> Driver.num(game, "screen") == 5));
        Driver.restart();
        assertEquals(3 - 4 - 117, ((byte[]) Driver.get(Driver.game(), "savedScores"))[5]);
        assertFalse(Driver.game() == game);
    }
}
