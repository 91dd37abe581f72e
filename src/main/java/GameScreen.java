import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The lcdui Canvas the game draws to. Its thread runs KartCanvas.updateState about every 66 ms
 * and repaints; paint hands the elapsed milliseconds to KartCanvas.renderFrame. A finger down
 * is the touch point; lifting it is the tap, which lasts one frame.
 */
public final class GameScreen extends Canvas implements Runnable {
    private static GameScreen current;
    public MIDlet midlet;
    public boolean running;
    private long lastPaint;
    private int touchX = -1;
    private int touchY;

    public GameScreen(MIDlet midlet) {
        this.midlet = midlet;
        // current always holds the last screen built. FrameTask repaints that one.
        current = this;
        setFullScreenMode(true);
        GameUtils.setScreenSize((short) getWidth(), (short) getHeight());
    }

    public static GameScreen getCurrent() {
        return current;
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void run() {
        KartCanvas kart = KartCanvas.getInstance();
        while (running) {
            long start = System.currentTimeMillis();
            kart.updateState();
            repaint();
            serviceRepaints();
            // State 1 ends the program. The loop exits right after the destroy notice.
            if (kart.state == 1) {
                running = false;
                midlet.notifyDestroyed();
                return;
            }
            try {
                // Sleeps for what is left of the 66 ms frame, and at least 1 ms. For example, a 50
                // ms update sleeps 16.
                Thread.sleep(Math.max(1, 66 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        long now = System.currentTimeMillis();
        // The first paint after start gets 0 elapsed instead of the time since the epoch.
        int tick = lastPaint == 0 ? 0 : (int) (now - lastPaint);
        lastPaint = now;
        KartCanvas kart = KartCanvas.getInstance();
        kart.renderFrame(tick, g);
        // a tap that no check consumed in this frame is dropped
        kart.setPointerPosition(-1, -1);
        // A finger still down is sent again every frame, so a held touch survives the reset above.
        if (touchX >= 0) {
            kart.setTouchPosition(touchX, touchY);
        }
    }

    protected void sizeChanged(int w, int h) {
        GameUtils.setScreenSize((short) w, (short) h);
    }

    protected void hideNotify() {
        // the purchase form hides the canvas too, and the screen waits for its answer
        if (!(Display.getDisplay(midlet).getCurrent() instanceof PromptScreen)) {
            KartCanvas.getInstance().pauseGame();
        }
    }

    protected void keyPressed(int key) {
        KartCanvas.getInstance().pressKey(key);
    }

    protected void keyReleased(int key) {
        KartCanvas.getInstance().releaseKey(key);
    }

    protected void pointerPressed(int x, int y) {
        // touchX >= 0 marks a finger down until pointerReleased sets it back to -1.
        touchX = x;
        touchY = y;
        KartCanvas.getInstance().setTouchPosition(x, y);
    }

    protected void pointerDragged(int x, int y) {
        pointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y) {
        // Only lifting the finger sets the tap position that checks in the next frame consume.
        touchX = -1;
        KartCanvas.getInstance().setPointerPosition(x, y);
    }
}
