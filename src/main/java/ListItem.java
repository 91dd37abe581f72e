import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A grid cell or item slot: ui image id (or an icon Image, which wins), quantity shown when > 0, badge text. */
public class ListItem extends UiNode {
    public Image icon;
    public String badge;
    private int count;

    public void setImageId(int id) { img = id; }
    public void setFrameMode(int count) { this.count = count; }

    Image picture() {
        return icon != null ? icon : super.picture();
    }

    void paint(Graphics g, int x, int y, int w, int h) {
        super.paint(g, x, y, w, h);
        // A count of 0 or less hides the number.
        if (count > 0) {
            String s = "" + count;
            // The number sits in the bottom-right corner, 1 px inside the cell.
            drawText(g, s, x + w - font().stringWidth(s) - 1, y + h - font().getHeight());
        }
        if (badge != null) {
            drawText(g, badge, x + 1, y);
        }
    }
}
