import javax.microedition.lcdui.Graphics;

/** A vertical scroll bar over its track image: rows rows, a thumb of color at the current row. */
public class ScrollBar extends UiNode {
    private int rows = 1, row;

    public void setFrame(int rows) {
        this.rows = rows;
        row = 0;
    }

    /**
     * Only the upper end is clamped: a row past the end becomes rows - 1.
     */
    public void setScroll(int row) { this.row = row < rows ? row : rows - 1; }
    public void rewind() { if (row > 0) row--; }
    public void next() { if (row < rows - 1) row++; }

    void paint(Graphics g, int x, int y, int w, int h) {
        super.paint(g, x, y, w, h);
        g.setColor(color);
        // The thumb is h / rows tall and starts at row * h / rows. With h 100, rows 3 and row 2, a
        // 33-pixel thumb is drawn at y + 66.
        g.fillRect(x, y + row * h / rows, w, h / rows);
    }
}
