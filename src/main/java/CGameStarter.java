/*
 * MIDlet entry point whose constructor records itself in instance and builds the one
 * BilliardsCanvas; startApp sets the display backlight to full and redraws, pauseApp pauses the
 * game, destroyApp clears the display and exits.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CGameStarter extends MIDlet {
    static BilliardsCanvas game = null;
    static CGameStarter instance;
    static long magic = 1234;

    public CGameStarter() {
        instance = this;
        game = new BilliardsCanvas();
    }

    public void startApp() {
        DeviceControl.setLights(0, 100);
        game.refreshScreen();
    }

    protected void pauseApp() {
        game.pauseGame();
    }

    protected void destroyApp(boolean z) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
}
