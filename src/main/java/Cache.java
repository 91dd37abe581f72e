/*
 * Keeps each image loaded by name in a table made on first use, so asking for a name again returns
 * the same Image without reading it again.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** The name-keyed cache of the images ImageLoader.loadImage reads from /Data/ui/. */
public final class Cache {
    private static Hashtable images;

    public static void clear() {
        if (images != null) {
            images.clear();
        }
    }

    public static void init() {
        images = new Hashtable();
    }

    static Image get(String name) {
        if (images == null) {
            init();
        }
        Image im = (Image) images.get(name);
        // A failed load gives null and is not stored, so the next get tries again.
        if (im == null && (im = GameUtils.loadImage((byte) 5, name)) != null) {
            images.put(name, im);
        }
        return im;
    }
}
