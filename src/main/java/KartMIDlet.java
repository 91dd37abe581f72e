import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game canvas and starts the game once; pausing the MIDlet pauses the game. */
public final class KartMIDlet extends MIDlet {
    private GameScreen canvas;

    protected void startApp() {
        // startApp runs again after a pause. Only the first call builds the screen and starts its
        // thread.
        if (canvas == null) {
            canvas = new GameScreen(this);
            Display.getDisplay(this).setCurrent(canvas);
            KartCanvas.getInstance().onVisibilityChanged(true);
            canvas.start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        KartCanvas.getInstance().pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        // The game loop stops at its next check of running.
        canvas.running = false;
    }
}
