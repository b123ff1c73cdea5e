/*
 * Covers the screens around play: the tutorial that opens keys one step at a time under a
 * scrolling ticker, help pages opened with 0 or shown by themselves, and the options menu on key
 * code -7. Tests match the ticker's opening words and the screen and menuCursor numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tutorial's ticker and locked keys, the help pages and the options screen. */
public class ScreensTest {
    @BeforeClass
    public static void start() throws Exception {
        Driver.start();
    }

    static String ticker() throws Exception {
        Object game = Driver.game();
        // Gives the trimmed ticker text only while scrolling is on and an empty string otherwise,
        // so a test can poll it with startsWith at any time.
        return Driver.flag(game, "scrolling") ? ((String) Driver.get(game, "scrollText")).trim() : "";
    }

    @Test
    public void theTutorialUnlocksOneStepAtATimeAndEndsWithItsFirstShot() throws Exception {
        Object game = Driver.game();
        Object ball = Driver.ball();
        Driver.choose(0);
        assertTrue(Driver.waitFor(8000, () -> ticker().startsWith("按2和8")));
        Driver.press('5');
        assertEquals(5, Driver.state());
        Driver.press('2');
        assertTrue(ticker().startsWith("好极了"));
        Driver.press('5');
        assertTrue(Driver.waitFor(5000, () -> Driver.state() == 4 && ticker().startsWith("按1和3")));
        int heading = Driver.num(ball, "velocityDir");
        Driver.press('6');
        // Before the club step is done, key 6 leaves the heading as it was.
        assertEquals(heading, Driver.num(ball, "velocityDir"));
        Driver.press('1');
        assertTrue(ticker().startsWith("按4和6"));
        Driver.press("65");
        assertTrue(Driver.waitFor(5000, () -> ticker().startsWith("按5键为击球")));
        Driver.press('0');
        assertEquals(1, Driver.screen());
        Driver.press('5');
        assertTrue(ticker().startsWith("按5键为调节力度"));
        Driver.press('5');
        assertTrue(ticker().startsWith("按5键为调节方面"));
        Driver.swingEnd(5);
        // The first shot ends the tutorial once the ticker shows its closing line.
        assertTrue(Driver.waitFor(15000, () -> ticker().equals("－教学结束－")));
        // Started as the tutorial, its hole ends back at the title.
        Driver.holeOut(0);
        Driver.press('5');
        assertTrue(Driver.waitFor(15000, () -> Driver.screen() == 2));
        // A hole begun from the tutorial leads back to screen 2, with drawOffscreen set.
        assertTrue(Driver.flag(game, "drawOffscreen"));
    }

    @Test
    public void zeroOpensHelpForTheStepAndAKeyGoesBack() throws Exception {
        Driver.practiceHole(0, true);
        // Each step is the screen to return to and the help page: 0 from screen 0 opens page 1,
        // and 0 from screen 1 opens page 2; key 1 goes back and 5 starts the next step.
        int[][] steps = {{0, 1}, {1, 2}};
        for (int[] step : steps) {
            Driver.press('0');
            assertEquals(7, Driver.screen());
            assertEquals(step[1], Driver.num("BilliardsCanvas", "menuCursor"));
            Thread.sleep(100);
            Driver.press('1');
            assertEquals(step[0], Driver.screen());
            Driver.press('5');
            Driver.waitFor(3000, () -> Driver.num("GolfGame", "swingPhase") == 0);
        }
    }

    @Test
    public void helpPagesOpenByThemselvesTheFirstTime() throws Exception {
        Object game = Driver.game();
        Driver.choose(3);
        // Clearing practiceShown, optionReady and scrollActive before startHole(0) makes the hole
        // open help pages 0, 1 and 2 by itself, each closed by 1 onto the screen listed beside it.
        Driver.locked(() -> {
            Driver.set(game, "practiceShown", false);
            Driver.set(game, "optionReady", false);
            Driver.set(game, "scrollActive", false);
            Driver.call(game, "startHole", 0);
            return true;
        });
        int[][] pages = {{0, 0}, {1, 0}, {2, 1}};
        for (int[] page : pages) {
            assertTrue(Driver.waitFor(8000, () -> Driver.screen() == 7));
            assertEquals(page[0], Driver.num("BilliardsCanvas", "menuCursor"));
            Thread.sleep(100);
            Driver.press('1');
            assertEquals(page[1], Driver.screen());
            Driver.press('5');
        }
    }

    @Test
    public void theOptionsShowTheGreenMapAndGoBackToTheTitle() throws Exception {
        Driver.practiceHole(0, true);
        Driver.press(-7);
        assertEquals(4, Driver.screen());
        // 8 then 5 picks the second entry, which gives state 14 over screen 0; key 1 restores
        // state 4.
        Driver.press("85");
        assertEquals(14, Driver.state());
        assertEquals(0, Driver.screen());
        Driver.press('1');
        assertEquals(4, Driver.state());
        Driver.press('5');
        assertTrue(Driver.waitFor(3000, () -> Driver.num("GolfGame", "swingPhase") == 0));
        Driver.press(-7);
        Driver.press("85");
        // Opened during the swing, the same entry sets swingPhase 14 on screen 1, and key 1
        // returns it to phase 0.
        assertEquals(14, Driver.num("GolfGame", "swingPhase"));
        assertEquals(1, Driver.screen());
        Driver.press('1');
        assertEquals(0, Driver.num("GolfGame", "swingPhase"));
        Driver.press(-7);
        Driver.press("885");
        // Two presses of 8 and then 5 pick the third entry, back to the title on screen 2.
        assertEquals(2, Driver.screen());
    }
}
