/*
 * Entry point of the program. The first startApp call builds the single GameScreen. It then loads,
 * in order, the SMS config, the saved purchase counts, the world and the logo. Every call starts a
 * thread on the screen and shows it.
 */
package MIDLET;

import game.ErrorLog;
import game.GameScreen;
import game.sms.SmsSender;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    private static Midlet midletInstance = null;
    private static GameScreen gameScreen = null;

    public Midlet() {
        Midlet.midletInstance = this;
    }

    public void startApp() {
        ErrorLog.log("startApp");
        if (gameScreen == null) {
            ErrorLog.log("creating game.");
            gameScreen = new GameScreen();
            ErrorLog.log("init game.");
            GameScreen.midlet = this;
            new SmsSender();
            SmsSender.loadConfig("/XKAbout.txt");
            SmsSender.loadState();
            GameScreen.initWorld();
            GameScreen.loadLogo();
            ErrorLog.log("game inited.");
        }
        // This runs on every startApp call, not only the first, so each resume starts another
        // thread on the same GameScreen.
        new Thread(gameScreen).start();
        Display.getDisplay(Midlet.midletInstance).setCurrent(Midlet.gameScreen);
    }
    
    public void pauseApp() {
    }

    public void destroyApp(final boolean unconditional) {
        if (Midlet.gameScreen != null) {
            Midlet.gameScreen = null;
        }
        this.notifyDestroyed();
    }
}
