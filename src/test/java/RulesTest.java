/*
 * Checks rules that play rests on: a flight's sideways drift in the wind, the layout of all 18
 * holes' terrain maps, and the colour the course is drawn with. The tests call GolfGame and the
 * ball directly inside Driver.locked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the play rests on: the wind, the course data, and drawing the course. */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Driver.start();
    }

    @Test
    public void aFlightIsCarriedByTheWind() throws Exception {
        Object game = Driver.game();
        Object ball = Driver.get("BilliardsCanvas", "otherBall");
        int[] drift = new int[2];
        for (int wind = 0; wind < 2; wind++) {
            int w = wind;
            // Each pass reloads hole 1, sets the wind to w * 10 in 16.16 fixed point (655360 for w
            // = 1, 0 for w = 0), launches club 13 at heading 270 and runs 40 flight steps.
            Driver.locked(() -> {
                Driver.set(game, "screen", 6);
                Driver.call("GolfGame", "loadLevel", 0);
                Driver.set(game, "pendingHole", -1);
                Driver.set(game, "clubIndex", 13);
                Driver.set(game, "playerWindX", w * 10 << 16);
                Driver.call(ball, "launch", ((int[]) Driver.get(game, "clubForce"))[13], 270);
                for (int step = 0; step < 40; step++) {
                    Driver.call(ball, "flightStep", 0L);
                }
                // The drift is the difference between localSpinX and terrainX after those steps.
                drift[w] = (int) ((Long) Driver.get(ball, "localSpinX") - Driver.num(ball, "terrainX"));
                return true;
            });
        }
        // Straight up the map with no wind; 10 units a second across with it, for the whole flight.
        assertEquals(0, drift[0]);
        long flight = 2 * (Long) Driver.get(ball, "totalSpin");
        // The expected drift is 10 times twice totalSpin, shifted back out of 16.16, within 1: a
        // totalSpin of 131072 gives 10 * 262144 >> 16 = 40.
        assertEquals(10 * flight >> 16, drift[1], 1);
    }

    @Test
    public void everyHoleLoadsWithItsTeeGreenAndCup() throws Exception {
        Object game = Driver.game();
        Object ball = Driver.ball();
        Set<Integer> terrains = new HashSet<>();
        Driver.choose(0);
        for (int hole = 0; hole < 18; hole++) {
            int h = hole;
            Driver.locked(() -> {
                Driver.set(game, "screen", 2);
                Driver.set(game, "holeIndex", h);
                return (Boolean) Driver.call("GolfGame", "loadLevel", h);
            });
            byte[][] map = (byte[][]) Driver.get("GolfGame", "terrainMap");
            int rows = Driver.num("GolfGame", "gridRows");
            // Each grid row is 64 units high, four 16-unit cells, so the map holds rows * 4 lines
            // of 32 cells.
            assertEquals(rows * 64, Driver.num("GolfGame", "mapHeight"));
            for (int r = 0; r < rows * 4; r++) {
                for (int c = 0; c < 32; c++) {
                    terrains.add((int) map[r][c]);
                }
            }
            assertEquals("tee of hole " + (h + 1), 14, Driver.num(ball, "currentTerrain"));
            int cupX = Driver.num(ball, "aimToX");
            int cupY = Driver.num(ball, "aimToY");
            // The tee is terrain 14 under the ball, and the cup's cell, found by shifting its
            // coordinates right 4, is terrain 4.
            assertEquals("cup of hole " + (h + 1), 4, map[cupY >> 4][cupX >> 4]);
            // The green lies inside its 12x8-cell slope palette, with two cells to spare.
            int left = Driver.num("GolfGame", "courseWidth") >> 4;
            // A courseWidth of 96 gives left cell 6, so green cells must lie in columns 8 to 15.
            int top = Driver.num("GolfGame", "courseHeight") >> 4;
            for (int r = 0; r < rows * 4; r++) {
                for (int c = 0; c < 32; c++) {
                    if (map[r][c] == 4) {
                        assertTrue(c >= left + 2 && c < left + 10 && r >= top + 2 && r < top + 6);
                    }
                }
            }
        }
        // Across all holes exactly 15 distinct terrain codes appear.
        assertEquals(15, terrains.size());
    }

    @Test
    public void theCourseIsDrawnFromItsTileSheet() throws Exception {
        Object game = Driver.game();
        Driver.choose(3);
        assertTrue(Driver.waitFor(5000, () -> Driver.state() == 5 || Driver.state() == 9));
        Image frame = (Image) Driver.get(game, "frame");
        int[] pixel = new int[1];
        Driver.locked(() -> {
            frame.getRGB(pixel, 0, 1, 64, 80, 1, 1);
            return true;
        });
        // tiluri.img is one colour, 0x44aa44, which 4-4-4 RGB keeps exactly.
        assertEquals(0x44aa44, pixel[0] & 0xffffff);
    }
}
