/*
 * Checks what play keeps from hole to hole in one game started once for the class: stroke records,
 * the saved level, the opponent's strokes, the end-of-game total and pause. Each test opens a hole
 * with Driver.practiceHole, true for a practice hole and false for a hole of a full game, then
 * drives it with key presses and waits on the screen number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Holes in turn, the end of a game, practice, saved progress and pause. */
public class GameTest {
    @BeforeClass
    public static void start() throws Exception {
        Driver.start();
    }

    @Test
    public void aHoleClosesIntoTheNextAndContinueResumesItAfterARestart() throws Exception {
        Object game = Driver.game();
        Driver.practiceHole(0, false);
        Driver.holeOut(5);
        Driver.press('5');
        // After holing out in 5 and pressing 5, screen 5 shows savedLevel at 1 and holeRecords[0]
        // at 5.
        assertTrue(Driver.waitFor(15000, () -> Driver.screen() == 5));
        assertEquals(1, Driver.num("BilliardsCanvas", "savedLevel"));
        assertEquals(5, ((byte[]) Driver.get(game, "holeRecords"))[0]);
        Driver.press('5');
        assertTrue(Driver.waitFor(3000, () -> Driver.screen() == 0));
        assertEquals(1, Driver.num(game, "holeIndex"));
        // Kept so the game resumed through title entry 2 after the restart can be shown to carry
        // the same opponent strokes.
        byte opponent = ((byte[]) Driver.get(game, "opponentStrokes"))[0];
        Driver.restart();
        Driver.choose(2);
        assertEquals(0, Driver.screen());
        assertEquals(1, Driver.num(Driver.game(), "holeIndex"));
        assertEquals(opponent, ((byte[]) Driver.get(Driver.game(), "opponentStrokes"))[0]);
    }

    @Test
    public void theLastHoleEndsTheGameWithTheTotals() throws Exception {
        Object game = Driver.game();
        Driver.practiceHole(17, false);
        byte[] records = (byte[]) Driver.get(game, "holeRecords");
        // Seventeen holes of 4 make 68, so holing the last in 3 gives the total of 71.
        for (int h = 0; h < 17; h++) {
            records[h] = 4;
        }
        Driver.holeOut(3);
        Driver.press('5');
        assertTrue(Driver.waitFor(15000, () -> Driver.screen() == 5));
        Driver.press('5');
        assertEquals(2, Driver.screen());
        assertEquals("总杆数 71", Driver.get(game, "messageText"));
        assertEquals(0, records[18]);
    }

    @Test
    public void aPracticeHoleEndsInGameOver() throws Exception {
        Object game = Driver.game();
        Driver.practiceHole(4, true);
        byte[] records = (byte[]) Driver.get(game, "holeRecords");
        // Slot 18 is preset to 9 and must keep it, while the shown total counts only this hole's 2
        // strokes.
        records[18] = 9;
        Driver.holeOut(2);
        assertTrue(Driver.waitFor(15000, () -> Driver.screen() == 2 && "总杆数 2".equals(Driver.get(game, "messageText"))));
        assertEquals(9, records[18]);
    }

    @Test
    public void pauseHoldsTheGameAndAKeyGoesOn() throws Exception {
        Object game = Driver.game();
        Driver.practiceHole(0, true);
        Driver.press('5');
        assertEquals(1, Driver.screen());
        Driver.call(Driver.midlet, "pauseApp");
        assertTrue(Driver.flag(game, "paused"));
        Driver.call(Driver.midlet, "startApp");
        Thread.sleep(300);
        assertEquals("暂停", Driver.get(game, "messageText"));
        // Read during the pause so that key 1, which ends the pause, can be shown to leave the
        // swing phase alone; only the next 5 moves it, to 2.
        int phase = Driver.num("GolfGame", "swingPhase");
        Driver.press('1');
        assertTrue(!Driver.flag(game, "paused"));
        assertEquals(phase, Driver.num("GolfGame", "swingPhase"));
        Driver.press('5');
        assertEquals(2, Driver.num("GolfGame", "swingPhase"));
    }
}
