/*
 * Plays the puzzle with emulated keys and checks the canvas state after each step. The tests cover
 * menu wrapping and scroll, the music switch in settings, help and about, moving between stages,
 * the cursor limits, the time penalty and the lost game, pausing, and resuming a game. The phone
 * starts once for the whole class, so all tests share one running game. Each test first returns to
 * the menu through toMenu or newGame. Non-public fields are read by reflection on the single
 * canvas, while screen, menuIndex and the cursor are read from static fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class PuzzleCanvasTest {

    /**
     * Fetched once after the menu appears, and every test reads its fields.
     */
    private static PuzzleCanvas canvas;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
        Phone.awaitMenu();
        canvas = PuzzleCanvas.getInstance();
    }

    private static int intField(String name) {
        return (Integer) Phone.field(canvas, name);
    }

    /**
     * Counts only the first cells entries, which is the size of the grid being checked.
     */
    private static int oddCards(int cells) {
        int[] cards = (int[]) Phone.field(canvas, "cardStates");
        int odd = 0;
        for (int i = 0; i < cells; i++) {
            odd += cards[i] == -1 ? 1 : 0;
        }
        return odd;
    }

    @Test
    public void menuWrapsAtBothEndsAndFireOpensTheChosenItem() {
        Phone.toMenu();
        // Walks to index 0 with no cap on presses, relying on the menu wrapping around.
        while (PuzzleCanvas.menuIndex != 0) {
            Phone.press(Phone.RIGHT);
        }
        int last = intField("menuLastIndex");
        Phone.press(Phone.LEFT);
        assertEquals(last, PuzzleCanvas.menuIndex);
        // The menu scrolls by 13 per item, so stepping left from item 0 wraps to the last item
        // with scroll last * 13.
        assertEquals(last * 13, intField("menuScroll"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, PuzzleCanvas.menuIndex);
        assertEquals(0, intField("menuScroll"));
        Phone.press(Phone.RIGHT);
        assertEquals(13, intField("menuScroll"));
        // FIRE opens the chosen item, here item 1, which shows screen 1.
        Phone.press(Phone.FIRE);
        assertEquals(1, PuzzleCanvas.screen);
        Phone.press(Phone.BACK);
        assertEquals(0, PuzzleCanvas.screen);
    }

    @Test
    public void settingsTurnTheMusicOffAndOn() {
        Phone.toMenu();
        Phone.choose(1);
        assertEquals(1, PuzzleCanvas.screen);
        // FIRE turns the music off and leaves the player prefetched. SELECT turns it back on and
        // starts it again.
        Phone.press(Phone.FIRE);
        assertFalse(PuzzleCanvas.musicOn);
        assertEquals(Player.PREFETCHED, PuzzleCanvas.musicPlayer.getState());
        Phone.press(Phone.SELECT);
        assertTrue(PuzzleCanvas.musicOn);
        assertEquals(Player.STARTED, PuzzleCanvas.musicPlayer.getState());
        Phone.press(Phone.BACK);
        assertEquals(0, PuzzleCanvas.screen);
    }

    @Test
    public void helpAndAboutGoBackToTheMenu() {
        Phone.toMenu();
        Phone.choose(2);
        assertEquals(2, PuzzleCanvas.screen);
        Phone.press(Phone.BACK);
        assertEquals(0, PuzzleCanvas.screen);
        Phone.choose(3);
        assertEquals(3, PuzzleCanvas.screen);
        Phone.press(Phone.BACK);
        assertEquals(0, PuzzleCanvas.screen);
    }

    @Test
    public void findingTheOddCardOpensTheNextStage() {
        Phone.toMenu();
        Phone.choose(0);
        // Item 0 shows screen 5 first, and SELECT moves on to the grid on screen 4.
        assertEquals(5, PuzzleCanvas.screen);
        Phone.press(Phone.SELECT);
        assertEquals(4, PuzzleCanvas.screen);
        assertEquals(0, Counters.cursorIndex);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals(4, Counters.cursorIndex);
        // In the three-column first stage, index 4 is column 1, row 1. Its position is the left
        // edge 58 plus 20, and the top 78 plus 20.
        assertEquals(78, Counters.cursorX);
        assertEquals(98, Counters.cursorY);
        Phone.solve();
        assertEquals(0, oddCards(6));
        // After the last odd card a countdown runs, and FIRE leads to screen 5 with level still
        // reading 0.
        assertTrue(intField("revealCountdown") > 0);
        Phone.press(Phone.FIRE);
        assertEquals(5, PuzzleCanvas.screen);
        assertEquals(0, intField("level"));
    }

    @Test
    public void cursorStaysInEachGridAndTheSixthStageWins() {
        Phone.newGame();
        // Each entry is columns, rows and odd cards for stages one to six. For example, {5, 4, 2}
        // is a 5 by 4 grid with two odd cards.
        int[][] grids = { { 3, 2, 1 }, { 3, 2, 2 }, { 3, 4, 1 }, { 3, 4, 2 }, { 5, 4, 1 }, { 5, 4, 2 } };
        for (int[] grid : grids) {
            if (PuzzleCanvas.screen == 5) {
                Phone.press(Phone.SELECT);
            }
            // The grid's left edge is 88 - columns * 10, giving 58 for three columns and 38 for
            // five. Cells are 20 apart.
            int columns = grid[0], rows = grid[1], left = 88 - columns * 10;
            assertEquals(grid[2], oddCards(columns * rows));
            // LEFT and UP at the top-left cell must leave the cursor there, and RIGHT and DOWN at
            // the bottom-right cell must too.
            Phone.press(Phone.LEFT);
            Phone.press(Phone.UP);
            assertEquals(0, Counters.cursorIndex);
            assertEquals(left, Counters.cursorX);
            assertEquals(78, Counters.cursorY);
            Phone.moveTo(columns - 1, rows - 1);
            Phone.press(Phone.RIGHT);
            Phone.press(Phone.DOWN);
            assertEquals(columns * rows - 1, Counters.cursorIndex);
            assertEquals(left + (columns - 1) * 20, Counters.cursorX);
            assertEquals(78 + (rows - 1) * 20, Counters.cursorY);
            Phone.solve();
            Phone.press(Phone.FIRE);
        }
        // Screen 7 follows the sixth stage and returns to the menu without a key press.
        assertEquals(7, PuzzleCanvas.screen);
        Phone.awaitMenu();
    }

    @Test
    public void wrongPicksCostTimeUntilTheGameIsLost() {
        Phone.newGame();
        int[] cards = (int[]) Phone.field(canvas, "cardStates");
        // If cell 0 holds the odd card, the cursor steps right so the pick is wrong.
        if (cards[0] == -1) {
            Phone.press(Phone.RIGHT);
        }
        int before = intField("timeLeft");
        Phone.press(Phone.FIRE);
        int after = intField("timeLeft");
        // A wrong pick takes 100 off timeLeft. The allowance of up to 9 more covers the timer
        // running during the 200 ms press.
        assertTrue(after <= before - 100 && after > before - 110);
        // Nine more wrong picks use up the time, which ends on screen 6 with timeLeft at 0.
        for (int i = 0; i < 9; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.await(() -> PuzzleCanvas.screen == 6);
        assertEquals(0, intField("timeLeft"));
        Phone.press(Phone.FIRE);
        assertEquals(0, PuzzleCanvas.screen);
    }

    @Test
    public void backPausesTheTimerAndLeavingTheScreenStopsTheMusic() {
        Phone.newGame();
        Phone.press(Phone.BACK);
        assertTrue(PuzzleCanvas.paused);
        int time = intField("timeLeft");
        // While paused, 300 ms must leave timeLeft unchanged. Once unpaused, it must fall.
        Phone.sleep(300);
        assertEquals(time, intField("timeLeft"));
        Phone.press(Phone.BACK);
        assertFalse(PuzzleCanvas.paused);
        Phone.sleep(300);
        assertTrue(intField("timeLeft") < time);
        // Calls the hide and show callbacks directly, the way the platform does when the canvas
        // leaves the display and comes back.
        canvas.hideNotify();
        assertTrue(PuzzleCanvas.paused);
        assertEquals(Player.PREFETCHED, PuzzleCanvas.musicPlayer.getState());
        canvas.showNotify();
        assertEquals(Player.STARTED, PuzzleCanvas.musicPlayer.getState());
    }

    @Test
    public void selectLeavesPlayAndTheSixthItemResumesIt() {
        Phone.newGame();
        Phone.solve();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SELECT);
        // A copy of the card states, compared after resuming to show that the grid was kept.
        int[] cards = ((int[]) Phone.field(canvas, "cardStates")).clone();
        Phone.press(Phone.SELECT);
        assertEquals(0, PuzzleCanvas.screen);
        assertEquals(5, PuzzleCanvas.menuIndex);
        Phone.press(Phone.FIRE);
        assertEquals(4, PuzzleCanvas.screen);
        assertEquals(0, intField("level"));
        assertArrayEquals(cards, (int[]) Phone.field(canvas, "cardStates"));
    }
}
