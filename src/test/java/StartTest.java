/*
 * Starts the game and follows the splash screen. Progress stays under 40 during the logos, one key
 * jumps it to between 60 and 80 for the bar, and a second key leaves the splash showing until the
 * menu appears.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    private static int progress() {
        return (Integer) Phone.field(SplashCanvas.getInstance(), "progress");
    }

    @Test
    public void splashShowsLogosThenBarThenMenu() {
        Phone.start();
        SplashCanvas splash = SplashCanvas.getInstance();
        Phone.await(() -> MainGame.display.getCurrent() == splash);
        assertTrue(progress() < 40);
        // a key skips the logos
        Phone.press(Phone.FIRE);
        assertTrue(progress() >= 60 && progress() < 81);
        // but not the progress bar
        Phone.press(Phone.FIRE);
        assertSame(splash, MainGame.display.getCurrent());
        Phone.awaitMenu();
    }
}
