/*
 * Boots the game inside the test's JVM and drives it with key events, polling and reflection.
 * start must run first, because the other helpers reach the display through MIDletBridge and read
 * the game's static fields. press holds each key for 200 ms so the loop can see it. await polls a
 * condition every 100 ms for about ten seconds. The navigation helpers toMenu, choose and moveTo
 * cap their presses, so a screen that does not react ends the loop instead of hanging the test.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game on the phone stand-in inside the test's JVM and presses the phone's keys.
 */
class Phone {

    /**
     * Key codes are passed unchanged to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, BACK = -21, SELECT = -22;

    static void start() {
        // The system class loader is used so that the test reads the same static game classes the
        // emulator runs. The device comes from the phone.device system property, and the MIDlet
        // attributes come from the built manifest.
        Headless.main(new String[] { "--appclassloader", "system", "-d", System.getProperty("phone.device"),
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "MainGame" });
    }

    /** Holds the key past one frame of the game loop, which reads it on its next pass. */
    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        sleep(200);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static void await(BooleanSupplier condition) {
        // Makes at most 100 checks 100 ms apart. The check after the loop decides whether the wait
        // timed out.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static void awaitMenu() {
        await(() -> MainGame.display.getCurrent() instanceof PuzzleCanvas && PuzzleCanvas.screen == 0);
    }

    /** Goes back to the menu from any screen of the game. */
    static void toMenu() {
        for (int i = 0; i < 3 && PuzzleCanvas.screen != 0; i++) {
            int screen = PuzzleCanvas.screen;
            // The key depends on the screen: 4 or 5 uses SELECT, screens below 4 use BACK, and
            // higher ones use FIRE. After three presses the loop stops even if the menu was not
            // reached.
            press(screen == 4 || screen == 5 ? SELECT : screen < 4 ? BACK : FIRE);
        }
    }

    static void choose(int item) {
        // Steps right at most six times. SELECT is pressed whether or not the item was reached.
        for (int i = 0; i < 6 && PuzzleCanvas.menuIndex != item; i++) {
            press(RIGHT);
        }
        press(SELECT);
    }

    /** Opens the first stage's grid. */
    static void newGame() {
        toMenu();
        choose(0);
        press(SELECT);
    }

    static int columns() {
        // Stages from level 3 on use five columns and earlier ones three. The level is read by
        // reflection.
        return (Integer) field(PuzzleCanvas.getInstance(), "level") >= 3 ? 5 : 3;
    }

    /** Moves the cursor onto each odd card of the grid and picks it. */
    static void solve() {
        int[] cards = (int[]) field(PuzzleCanvas.getInstance(), "cardStates");
        int columns = columns();
        for (int cell = 0; cell < cards.length; cell++) {
            // A value of -1 marks an odd card. The cell index is split into a column and a row, so
            // cell 4 of a three-column grid is column 1, row 1.
            if (cards[cell] == -1) {
                moveTo(cell % columns, cell / columns);
                press(FIRE);
            }
        }
    }

    static void moveTo(int column, int row) {
        int columns = columns();
        // Moves along the row first and then the column, with at most five and four presses.
        for (int i = 0; i < 5 && Counters.cursorIndex % columns != column; i++) {
            press(Counters.cursorIndex % columns < column ? RIGHT : LEFT);
        }
        for (int i = 0; i < 4 && Counters.cursorIndex / columns != row; i++) {
            press(Counters.cursorIndex / columns < row ? DOWN : UP);
        }
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            // setAccessible lets a non-public field be read. Any reflective failure becomes an
            // AssertionError, which fails the test.
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
