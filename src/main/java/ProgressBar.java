import javax.microedition.lcdui.Graphics;

/** A gauge showing the part progress/maxProgress of its image: direction 2 fills bottom-up, else left to right. */
public class ProgressBar extends UiNode {
    public int direction;
    public int maxProgress;
    private int progress;

    public void setProgress(int progress) { this.progress = progress; }

    void paint(Graphics g, int x, int y, int w, int h) {
        // 30 of 100 over h 40 gives 12 px. maxProgress 0 draws nothing.
        int f = maxProgress > 0 ? progress * (direction == 2 ? h : w) / maxProgress : 0;
        if (direction == 2) {
            // Only the bottom f rows are drawn.
            blit(g, picture(), x, y, x, y + h - f, w, f);
        } else {
            blit(g, picture(), x, y, x, y, f, h);
        }
    }
}
