/*
 * Entry point for the device runtime: startApp builds the GameCanvas and a ChannelSelector page
 * once and shows the canvas, and destroyApp calls SaveStorage.saveSave(0, true) before releasing
 * the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class shuiHuMIDlet extends MIDlet {
    public static GameCanvas canvas = null;
    public static DataSource page = null;
    
    public shuiHuMIDlet() {
    }
    
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        SaveStorage.saveSave(0, true);
        canvas = null;
        this.notifyDestroyed();
    }
    
    public void pauseApp() {
    }
    
    public void startApp() throws MIDletStateChangeException {
        // Skipped on resume, so the same canvas is shown again.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            page = new ChannelSelector();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }
}
