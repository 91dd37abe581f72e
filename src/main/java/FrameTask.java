import java.util.TimerTask;

/** Repaints the game canvas while KartCanvas.updateState blocks on loading. */
public final class FrameTask extends TimerTask {
    public void run() {
        if (GameScreen.getCurrent() != null) {
            GameScreen.getCurrent().repaint();
        }
    }
}
