/*
 * Forms a tree of nodes that draws itself recursively. draw moves the origin by the node's
 * position, paints the node through paint, which subclasses such as ProgressBar and ScrollBar
 * override, and then draws each child on top at the new origin; tick advances frame animations
 * down the same tree. The picture is either an image set directly or one looked up by id from
 * ImageLoader. paint shows a region of it or, when codes is set, a row of digit glyphs from it,
 * then the wrapped text lines centred in the box. setText wraps at once with the current width and
 * font, so both should be set before the text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A layout node: layer root, frame piece, label, text or button. x/y are relative to the parent.
 * Labels: two digits a glyph when the strip holds more than 10 glyphs, else one digit (or after setMode(1)).
 */
public class UiNode {
    public boolean visible = true;
    public boolean selected;
    public String text;
    public int color;
    public int outlineColor;
    public Font font;
    public int frameDelay;
    String name, codes;
    int type, x, y, w, h, img = -1, srcX, srcY, anchor, mode, glyphW, glyphH, time;
    Image image;
    UiNode parent;
    Vector kids = new Vector(), lines = new Vector();

    public UiNode getChild(String name) {
        for (int i = 0; i < kids.size(); i++) {
            UiNode c = (UiNode) kids.elementAt(i);
            // Returns the first match, so a later child with the same name cannot be reached by
            // name.
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    public UiNode getChild(int index) {
        return (UiNode) kids.elementAt(index);
    }

    public int childCount(int type) {
        int n = 0;
        for (int i = 0; i < kids.size(); i++) {
            if (((UiNode) kids.elementAt(i)).type == type) {
                n++;
            }
        }
        return n;
    }

    public void setSelected(boolean selected) { this.selected = selected; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setWidth(int width) { w = width; }
    public void setHeight(int height) { h = height; }

    /** Wraps at the node width; a backslash breaks the line. */
    public void setText(String text) {
        this.text = text;
        lines.removeAllElements();
        if (text != null) {
            Font f = font();
            int n = text.length(), s = 0, w = width();
            for (int i = 0; i <= n; i++) {
                boolean br = i < n && text.charAt(i) == '\\';
                // A line closes at the end of the text, at a backslash (which is dropped), or when
                // adding character i would make it wider than w; e.g. w 20 with 10-pixel glyphs
                // splits "abcd" into "ab" and "cd". The i > s test keeps at least one character
                // per line, so a glyph wider than w still goes out alone.
                if (i == n || br || i > s && f.substringWidth(text, s, i - s + 1) > w) {
                    lines.addElement(text.substring(s, i));
                    s = br ? i + 1 : i;
                }
            }
        }
    }

    /** imageId -1 keeps the current strip. */
    public void setLabel(int imageId, String codes, int glyphW, int glyphH) {
        if (imageId >= 0) {
            img = imageId;
        }
        this.codes = codes;
        this.glyphW = glyphW;
        this.glyphH = glyphH;
    }

    public void setFrame(int slot, int imageId) {
        img = imageId;
        image = null;
        codes = null;
    }

    public void setPosition(int srcX, int srcY) {
        this.srcX = srcX;
        this.srcY = srcY;
        codes = null;
    }

    /** 1: width, 2: height follow the parent (x/y kept as margins); 4 alone: centred in the parent. */
    public void setAnchor(int flags) { anchor = flags; }

    /** Mode m > 1 shows variant row m - 1 of the image; 1 reads a label one digit a glyph. */
    public void setMode(int mode) { this.mode = mode; }

    public void setImage(Image image) { this.image = image; }

    Font font() {
        return font != null ? font : Palette.font;
    }

    int width() {
        // With anchor bit 1 the width is the parent's minus x on both sides, so x acts as a
        // margin; e.g. parent width 240 and x 10 give 220. The call climbs through anchored
        // parents.
        return (anchor & 1) != 0 && parent != null ? parent.width() - 2 * x : w;
    }

    int height() {
        return (anchor & 2) != 0 && parent != null ? parent.height() - 2 * y : h;
    }

    Image picture() {
        return image != null ? image : ImageLoader.getInstance().getImage(img);
    }

    void draw(Graphics g, int px, int py) {
        if (visible) {
            int w = width(), h = height();
            // (anchor & 5) == 4 means bit 4 set and bit 1 clear; only then is the node centred
            // horizontally, added on top of x.
            px += x + ((anchor & 5) == 4 && parent != null ? (parent.width() - w) / 2 : 0);
            py += y;
            paint(g, px, py, w, h);
            // The outline is drawn before the children, so children paint over it.
            if (selected) {
                g.setColor(color);
                g.drawRect(px, py, w - 1, h - 1);
            }
            for (int i = 0; i < kids.size(); i++) {
                ((UiNode) kids.elementAt(i)).draw(g, px, py);
            }
        }
    }

    void paint(Graphics g, int x, int y, int w, int h) {
        Image im = picture();
        if (codes == null) {
            // The image is placed so that srcX,srcY falls on the box origin, and the clip shows w
            // by h of it. Mode m > 1 shifts it up by (m - 1) box heights to show a lower row.
            blit(g, im, x - srcX, y - srcY - (mode > 1 ? (mode - 1) * h : 0), x, y, w, h);
        } else if (im != null) {
            // With mode not 1 and a strip wider than 10 glyphs, each glyph index takes two digits,
            // so codes "0312" draws glyphs 3 and 12; otherwise each digit is one glyph. A row of n
            // glyphs narrower than the box is centred.
            int step = mode != 1 && im.getWidth() / glyphW > 10 ? 2 : 1, n = codes.length() / step;
            x += Math.max(0, w - n * glyphW) / 2;
            for (int i = 0; i < n; i++, x += glyphW) {
                // Shifting the strip left by glyphW times the index puts that glyph inside the
                // clipped cell.
                blit(g, im, x - glyphW * Integer.parseInt(codes.substring(i * step, i * step + step)), y, x, y, glyphW, glyphH);
            }
        }
        Font f = font();
        int n = lines.size();
        y += Math.max(0, h - n * f.getHeight()) / 2;
        for (int i = 0; i < n; i++, y += f.getHeight()) {
            String s = (String) lines.elementAt(i);
            drawText(g, s, x + (w - f.stringWidth(s)) / 2, y);
        }
    }

    void drawText(Graphics g, String s, int x, int y) {
        g.setFont(font());
        g.setColor(outlineColor);
        // The string is drawn one pixel left, right, above and below in outlineColor before the
        // body in color, giving a one-pixel outline.
        for (int i = -1; i < 2; i += 2) {
            g.drawString(s, x + i, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x, y + i, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void blit(Graphics g, Image im, int dx, int dy, int x, int y, int w, int h) {
        if (im != null) {
            // The clip is saved and restored around the narrowed one, so a blit never shrinks the
            // clip for later drawing.
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
            g.clipRect(x, y, w, h);
            g.drawImage(im, dx, dy, Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
        }
    }

    void tick(int dt) {
        // After each frameDelay ms the source window moves right by one node width and wraps to 0
        // past the image width; e.g. width 30 on a 90-wide strip cycles srcX through 0, 30, 60, 0.
        // Time beyond frameDelay is dropped when time resets.
        if (frameDelay > 0 && (time += dt) >= frameDelay) {
            Image im = picture();
            time = 0;
            srcX += width();
            if (im == null || srcX >= im.getWidth()) {
                srcX = 0;
            }
        }
        for (int i = 0; i < kids.size(); i++) {
            ((UiNode) kids.elementAt(i)).tick(dt);
        }
    }
}
