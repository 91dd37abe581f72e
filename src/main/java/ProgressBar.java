public class ProgressBar extends UiNode {
    public int direction;
    public int maxProgress;

    public void setProgress(int progress) { }
}
