import javax.microedition.lcdui.Image;

public class ListItem extends UiNode {
    public Image icon;
    public String badge;

    public void setImageId(int id) { }
    public void setFrameMode(int count) { }
}
