/*
 * Loads the shared images and every UI layout, then keeps the node trees and draws or ticks them.
 * A caller first sizes a group's array with prepareGroup; loadGroup then fills it and afterwards
 * parses every layout file. Each step counts up loadedCount so another thread can show progress.
 * Top-level nodes are kept in order, which draw and update walk. Top-level and group nodes are
 * also found by name through layers. getImage reads only the "ui" group, and clear drops
 * everything, Cache included.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image groups, named images and the UI layers. A layout /Data/ui/<file>.ui has one node a line:
 * "name x y w h [imageId [anchor [colour [outlineColour]]]]" (colours hex), indented one space a level.
 * Depth 0 starts a hidden layer; a g<digit> node is a visible group getLayer also finds. The name's
 * prefix gives the kind: bt button (type 1), ta text, sl ListItem, gu ProgressBar, sb ScrollBar.
 * Files load and draw in the order of FILES (mb last, on top).
 */
public final class ImageLoader {
    private static final String[] FILES = {"about", "sms", "savedata", "newdata", "newsex", "newcar", "chat", "gamemenu", "etor", "free", "ftrack", "ready", "lock", "astro", "stse", "grid", "syn", "trophy", "book", "carsel", "match", "rs", "recount", "prize", "pause", "g0", "tuto", "mb"};
    private static ImageLoader instance;
    /**
     * Volatile so a reader on another thread sees each increment; one step is one image or one
     * layout file.
     */
    public volatile int loadedCount;
    private Hashtable groups = new Hashtable(), layers = new Hashtable();
    private Vector order = new Vector();

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void prepareGroup(String group, int count) {
        groups.put(group, new Image[count]);
    }

    public void loadGroup(String group, String[] names) {
        // The array must already exist from prepareGroup with at least names.length slots.
        Image[] images = (Image[]) groups.get(group);
        for (int i = 0; i < names.length; i++) {
            images[i] = GameUtils.loadImage((byte) 5, names[i]);
            loadedCount++;
        }
        for (int i = 0; i < FILES.length; i++) {
            loadLayout(FILES[i]);
            loadedCount++;
        }
    }

    private void loadLayout(String file) {
        try {
            // Index 5 is the same resource folder that images are read from with type 5.
            InputStream in = getClass().getResourceAsStream(GameUtils.resourcePaths[5] + file + ".ui");
            StringBuffer b = new StringBuffer();
            // Each byte becomes one char, so the text is read as single-byte characters.
            for (int c; (c = in.read()) >= 0; ) {
                b.append((char) c);
            }
            in.close();
            String s = b.toString();
            // stack[d] holds the latest node at depth d, so a deeper line's parent is the last
            // node one level up; depth stays below 9.
            UiNode[] stack = new UiNode[9];
            for (int p = 0, e; p < s.length(); p = e + 1) {
                e = s.indexOf('\n', p);
                // The added space ends the last token, so the split loop below also catches it.
                String l = s.substring(p, e) + ' ';
                String[] t = new String[9];
                int d = 0, n = 0;
                while (l.charAt(d) == ' ') {
                    d++;
                }
                // Each token runs up to the next space: "bt1 4 8 40 20" gives t[0..4] and n = 5.
                for (int i = d, j; (j = l.indexOf(' ', i)) > 0; i = j + 1) {
                    t[n++] = l.substring(i, j);
                }
                String name = t[0];
                // Each prefix sits at an even offset, so halving the index gives the kind: "sl" at
                // 6 gives 3 and "st" gives 0. A prefix not in the string gives -1 >> 1 = -1, a
                // plain UiNode of type -1.
                int k = "stbttaslgusb".indexOf(name.substring(0, 2)) >> 1;
                UiNode u = k == 3 ? new ListItem() : k == 4 ? new ProgressBar() : k == 5 ? new ScrollBar() : new UiNode();
                // A "g" plus one character, such as "g0".
                boolean group = name.length() == 2 && name.charAt(0) == 'g';
                u.name = name;
                u.type = k;
                u.x = Integer.parseInt(t[1]);
                u.y = Integer.parseInt(t[2]);
                u.w = Integer.parseInt(t[3]);
                u.h = Integer.parseInt(t[4]);
                u.img = n > 5 ? Integer.parseInt(t[5]) : -1;
                u.anchor = n > 6 ? Integer.parseInt(t[6]) : 0;
                // Colours are hex digits; without one the text is white.
                u.color = n > 7 ? Integer.parseInt(t[7], 16) : 0xFFFFFF;
                u.outlineColor = n > 8 ? Integer.parseInt(t[8], 16) : 0;
                // A top-level layer starts hidden unless it is a group, while children start
                // visible, so showing a layer shows its contents.
                u.visible = d > 0 || group;
                stack[d] = u;
                if (d > 0) {
                    u.parent = stack[d - 1];
                    u.parent.kids.addElement(u);
                } else {
                    order.addElement(u);
                }
                // A later node with the same name replaces the earlier entry.
                if (d == 0 || group) {
                    layers.put(name, u);
                }
            }
        } catch (Exception e) {
            // A missing or unreadable file is logged, and the nodes parsed before the error stay
            // in place.
            GameUtils.logError(e, file);
        }
    }

    public Image getImage(int id) {
        Image[] images = (Image[]) groups.get("ui");
        // Returns null before the "ui" group exists or for an id outside it.
        return images == null || id < 0 || id >= images.length ? null : images[id];
    }

    public UiNode getLayer(String name) {
        return (UiNode) layers.get(name);
    }

    public void setLayerVisible(String name, boolean visible) {
        UiNode layer = getLayer(name);
        if (layer != null) {
            layer.visible = visible;
        }
    }

    public void draw(Graphics g) {
        // Files added earlier are drawn first, so later ones cover them.
        for (int i = 0; i < order.size(); i++) {
            ((UiNode) order.elementAt(i)).draw(g, 0, 0);
        }
    }

    public void update(int dt) {
        for (int i = 0; i < order.size(); i++) {
            ((UiNode) order.elementAt(i)).tick(dt);
        }
    }

    public void clear() {
        groups.clear();
        layers.clear();
        order.removeAllElements();
        loadedCount = 0;
        Cache.clear();
    }

    public static Image loadImage(String name) {
        return Cache.get(name);
    }

    public static Image[] loadImages(String base, int count) {
        Image[] images = new Image[count];
        for (int i = 0; i < count; i++) {
            // loadImages("zs", 3) asks the cache for zs0, zs1 and zs2.
            images[i] = loadImage(base + i);
        }
        return images;
    }
}
