/*
 * MIDlet entry point. The constructor stores the running instance and its Display in static
 * fields, so other classes reach the screen through MainGame.display, and then shows the splash
 * screen. The lifecycle callbacks do nothing, and openWap passes the Wap-URL application property
 * to platformRequest.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainGame extends MIDlet {

    public static Display display;
    public static boolean wapOpened;
    public static MainGame instance;

    public MainGame() {
        instance = this;
        display = Display.getDisplay(this);
        display.setCurrent(SplashCanvas.getInstance());
    }

    protected void startApp() throws MIDletStateChangeException {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * Asks the platform to open the page; when platformRequest returns true, the MIDlet must exit
     * before the page opens, so it destroys itself and exits.
     */
    public static void openWap() {
        try {
            // A false return means the request needs no exit. A ConnectionNotFoundException also
            // leaves wapOpened false, so the MIDlet keeps running.
            wapOpened = instance
                    .platformRequest(instance.getAppProperty("Wap-URL"));
            System.out.println("openWap OK");
        } catch (ConnectionNotFoundException e) {
            wapOpened = false;
        }
        if (wapOpened) try{
            instance.destroyApp(false);
            instance.notifyDestroyed();
        }catch(MIDletStateChangeException e){
            e.printStackTrace();
        }
    }

}
