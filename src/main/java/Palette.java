/*
 * Holds the one font all text drawing shares, fetched at class load.
 */
import javax.microedition.lcdui.Font;

public final class Palette {
    public static final Font font = GameUtils.getFont();
}
