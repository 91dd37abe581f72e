import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader {
    private static ImageLoader instance;
    public int loadedCount;

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void prepareGroup(String group, int count) { }
    public void loadGroup(String group, String[] names) { }
    public Image getImage(int id) { return null; }
    public UiNode getLayer(String name) { return null; }
    public void setLayerVisible(String name, boolean visible) { }
    public void draw(Graphics g) { }
    public void update(int dt) { }
    public void clear() { }
    public static Image loadImage(String name) { return null; }
    public static Image[] loadImages(String base, int count) { return null; }
}
