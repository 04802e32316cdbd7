/*
 * Boots the game, waits for the menu and has it ask the emulator to open a page while the game
 * keeps running. It then picks menu item 4 and checks that the music stops, the game loop ends,
 * the same page request is logged again and the current MIDlet is no longer the game.
 */
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class ExitTest {

    @Test
    public void exitStopsMusicAsksForTheWapPageAndDestroysTheMidlet() {
        List<String> messages = new Vector<>();
        // Every message text the emulator reports is collected here. The Vector lets the
        // emulator's threads add to it while the test polls it.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        String request = "MIDlet requests that the device handle the following URL: "
                + "http://127.0.0.1:82/qwfogame.php";
        Phone.start();
        Phone.awaitMenu();
        // The emulator handles the page with the MIDlet running (platformRequest answers false)
        MainGame.openWap();
        Phone.await(() -> messages.contains(request));
        Phone.sleep(500);
        assertSame(MainGame.instance, MIDletBridge.getCurrentMIDlet());
        // Cleared so that the second wait only sees a request made by the exit item.
        messages.clear();
        Phone.choose(4);
        assertNotEquals(Player.STARTED, PuzzleCanvas.musicPlayer.getState());
        assertFalse(PuzzleCanvas.running);
        Phone.await(() -> messages.contains(request));
        Phone.await(() -> MIDletBridge.getCurrentMIDlet() != MainGame.instance);
    }
}
