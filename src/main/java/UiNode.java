import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class UiNode {
    public boolean visible = true;
    public boolean selected;
    public String text;
    public int color;
    public int outlineColor;
    public Font font;
    public int frameDelay;

    public UiNode getChild(String name) { return null; }
    public UiNode getChild(int index) { return null; }
    public int childCount(int type) { return 0; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public void setX(int x) { }
    public void setY(int y) { }
    public void setWidth(int width) { }
    public void setHeight(int height) { }
    public void setText(String text) { this.text = text; }
    public void setLabel(int imageId, String codes, int glyphW, int glyphH) { }
    public void setFrame(int slot, int imageId) { }
    public void setPosition(int srcX, int srcY) { }
    public void setAnchor(int flags) { }
    public void setMode(int mode) { }
    public void setImage(Image image) { }
}
