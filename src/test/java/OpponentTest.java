/*
 * Replays the opponent's recorded rounds from the grn.pak resource one stroke at a time, and
 * watches the opponent's turn come between the player's strokes and end after the player holes
 * out. The file test puts each round straight into GolfGame fields inside Driver.locked before
 * stepping it, so no player input takes part.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The opponent's recorded rounds and its turns between the player's strokes. */
public class OpponentTest {
    @BeforeClass
    public static void start() throws Exception {
        Driver.start();
    }

    @Test
    public void everyRecordedRoundHolesOutOnItsLastStroke() throws Exception {
        Object game = Driver.game();
        try (InputStream file = OpponentTest.class.getResourceAsStream("/grn.pak")) {
            DataInputStream in = new DataInputStream(file);
            // Each of the 18 hole blocks begins with 96 bytes that are skipped, then three bytes
            // giving the stroke counts of its three rounds.
            for (int hole = 0; hole < 18; hole++) {
                in.skipBytes(96);
                int[] lengths = {in.read(), in.read(), in.read()};
                // A round stores all its club bytes, then a low-byte-first 16-bit angle per
                // stroke, then all its power bytes; bytes 0x0E and 0x01 give the angle 0x010E =
                // 270.
                for (int round = 0; round < 3; round++) {
                    int n = lengths[round];
                    byte[] clubs = new byte[n];
                    short[] angles = new short[n];
                    byte[] powers = new byte[n];
                    in.readFully(clubs);
                    for (int k = 0; k < n; k++) {
                        angles[k] = (short) (in.read() | in.read() << 8);
                    }
                    in.readFully(powers);
                    int h = hole;
                    // Screen 6 and levelState 0 are set and the hole reloaded before the round
                    // replaces clubIds, clubAngles and clubPowers; ballPocketed and isSinking are
                    // cleared so that an earlier round cannot count as holed.
                    Driver.locked(() -> {
                        Driver.set(game, "screen", 6);
                        Driver.set(game, "holeIndex", h);
                        Driver.set("BilliardsCanvas", "levelState", 0);
                        Driver.call("GolfGame", "loadLevel", h);
                        Driver.set("GolfGame", "clubIds", clubs);
                        Driver.set("GolfGame", "clubAngles", angles);
                        Driver.set("GolfGame", "clubPowers", powers);
                        Driver.set("GolfGame", "ballPocketed", false);
                        Driver.set("GolfGame", "isSinking", false);
                        return true;
                    });
                    // opponentStroke must answer true for the round's last stroke and false for
                    // each earlier one.
                    for (int k = 0; k < n; k++) {
                        assertEquals("hole " + (h + 1) + " round " + round + " stroke " + (k + 1),
                                k == n - 1, Driver.opponentStroke(k));
                    }
                }
            }
        }
    }

    @Test
    public void turnsAlternateAfterEachStroke() throws Exception {
        Object game = Driver.game();
        Driver.practiceHole(0, false);
        Driver.swing(9);
        // pendingHole turning 1 marks the opponent's turn, begun with club index 0; it returns to
        // -1 with the ball in state 4 and the subtitle on stroke 2.
        assertTrue(Driver.waitFor(15000, () -> Driver.num(game, "pendingHole") == 1));
        assertEquals("格劳", Driver.get(game, "messageText"));
        assertEquals(0, Driver.num("GolfGame", "clubIndex"));
        assertTrue(Driver.waitFor(20000, () -> Driver.num(game, "pendingHole") == -1 && Driver.state() == 4));
        assertTrue(Driver.waitFor(3000, () -> "第 2 杆 ".equals(Driver.get(game, "subtitleText"))));
    }

    @Test
    public void fiveAfterHolingEndsTheOpponentsHole() throws Exception {
        Object game = Driver.game();
        Driver.practiceHole(0, false);
        int length = ((byte[]) Driver.get(game, "opponentStrokes"))[0];
        Driver.holeOut(0);
        Driver.press('5');
        assertTrue((Boolean) Driver.get("GolfGame", "isSinking"));
        int par = ((byte[]) Driver.get(game, "holePar"))[0];
        String[] names = {"老鹰球", "小鸟球", "平标准杆", "柏忌", "双柏忌"};
        // k is the opponent's recorded strokes less par, and names covers -2 to 2: a 5-stroke
        // round on a par-4 hole gives k = 1 and names[3].
        int k = length - par;
        assertEquals(k >= -2 && k <= 2 ? names[k + 2] : "+" + k, Driver.get("GolfGame", "statusText"));
        assertTrue(Driver.waitFor(15000, () -> Driver.num(game, "screen") == 5));
    }
}
