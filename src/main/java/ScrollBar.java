public class ScrollBar extends UiNode {
    public void setFrame(int rows) { }
    public void setScroll(int row) { }
    public void rewind() { }
    public void next() { }
}
