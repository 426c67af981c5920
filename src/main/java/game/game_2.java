package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class game_2 extends MIDlet
{
    /**
     * Language of the texts; MultiOutPut reads this section of /level/trad.txt.
     */
    static String sLang = "en";

    GameScreen _screen;
    boolean _destroyed;

    /**
     * The Display is fetched before the GameScreen is built, and the screen is shown right after:
     * its loop thread starts in its constructor and waits for the canvas to be shown.
     */
    protected void startApp()
    {
        // startApp can run again after a pause; this guard keeps one screen and one loop thread.
        if(_screen != null) return;
        Display display = Display.getDisplay(this);
        _screen = new GameScreen(this);
        display.setCurrent(_screen);
    }

    protected void pauseApp()
    {
    }

    /**
     * The host calls GameScreen.hideNotify while it destroys the MIDlet, and hideNotify calls
     * this again, so the MIDlet ends only once.
     */
    public void destroyApp(boolean unconditional)
    {
        if(_destroyed) return;
        // This is set before notifyDestroyed, so the second call, coming from hideNotify, returns
        // at once.
        _destroyed = true;
        notifyDestroyed();
    }
}
