import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: creates the game canvas and runs its thread
 */
public final class CMIDlet extends MIDlet {

    public static CMIDlet instance;

    public CMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (RallyCanvas.instance == null) {
            RallyCanvas canvas = new RallyCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
