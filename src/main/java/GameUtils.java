/*
 * Static helpers shared by the game screens: screen size, a lazily created font and random source,
 * string table lookup with %s formatting, a comma splitter and run grouper, MIDP image loading and
 * region drawing, overlap tests, and readers for big-endian short tables in resource files. The
 * binary readers share an int[1] cursor that each read advances, so successive calls on one buffer
 * continue where the last one stopped. Image and file loading errors are printed rather than
 * thrown.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameUtils
{
    private static short screenWidth, screenHeight;
    private static Font font;
    private static Random random;
    /**
     * Twelve RGB colors; ForestScene picks entries 0, 3, 6 and 9 for the ground.
     */
    public static final int [] palette = {0x2c9205,0xffe998,0xf7de82,0x4928,0x5f74,0x7077,0x6a190e,0xffd09a,0xffc290,0xdec797,0x1f6eb9,0x2572be};
    /**
     * strings is filled by loadStrings; messages holds the last message and exception text
     * recorded by logError.
     */
    private static String[] strings, messages = new String[] {"", ""};
    /**
     * Maps a transform code 0 to 7 from the data files to the MIDP Sprite transform constant that
     * drawRegion takes.
     */
    public static final int [] transformTable = { 0, 5, 3, 6, 2, 4, 1, 7 };
    /**
     * Indexed by loadImage's imageType byte; entry 1, the map directory, is also where
     * loadResourceBytes reads.
     */
    public static String[] resourcePaths = { "/Data/m3g/", "/Data/map/", "/Data/quest/", "/Data/script/", "/Data/snd/", "/Data/ui/", "/Data/map/hat/" };
    
    public static void setScreenSize(final short width, final short height) {
        screenWidth = width;
        screenHeight = height;
    }
    
    /**
     * Returns 0 until setScreenSize has been called.
     */
    public static short getScreenWidth() {
        return screenWidth;
    }
    
    public static short getScreenHeight() {
        return screenHeight;
    }
    
    public static Font getFont() {
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return font;
    }
    
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
    
    /**
     * Seeded from the clock on first use. The unsigned shift clears the sign bit, so the result
     * lies in [0, max); max must be positive.
     */
    public static int randomInt(final int max) {
        if (random == null) {
            random = new Random(currentTimeMillis());
        }
        return (random.nextInt() >>> 1) % max;
    }
    
    /**
     * Keeps the sign of nextInt, so the result lies in (-range, range).
     */
    public static int randomSigned(final int range) {
        if (random == null) {
            random = new Random(currentTimeMillis());
        }
        return random.nextInt() % range;
    }
    
    /**
     * Reads a table through ResourceLoader from the script directory and keeps column 1 of each
     * row as the text for that row's index. Returns false and keeps the previous table when
     * loading fails.
     */
    public static boolean loadStrings(final String fileName) {
        final ResourceLoader cwaFile = ResourceLoader.getInstance();
        Object[][] allStrings = null;
        if (cwaFile.load(resourcePaths[3] + fileName, "cwa")) {
            allStrings = cwaFile.readTable();
            cwaFile.release();
            strings = new String[allStrings.length];
            for (int i = 0; i < allStrings.length; ++i) {
                strings[i] = (String)allStrings[i][1];
            }
            return true;
        }
        return false;
    }
    
    public static int getStringWidth(final int index) {
        return stringWidth(getString(index));
    }

    public static int stringWidth(final String string)
    {
        return getFont().stringWidth(string);
    }

    /**
     * Index 0 always means no text and never touches the table, so it works before loadStrings has
     * run.
     */
    public static String getString(final int index) {
        if (index == 0) {
            return "";
        }
        return strings[index];
    }
    
    /**
     * Replaces only the first %s; a string without one is returned unchanged. Example: "Lap %s"
     * with 3 gives "Lap 3".
     */
    public static String formatString(final int index, final int number) {
        if (index == 0) {
            return "";
        }
        final int start;
        if ((start = getString(index).indexOf("%s")) == -1) {
            return getString(index);
        }
        return getString(index).substring(0, start) + number + getString(index).substring(start + 2);
    }
    
    public static String formatString(final int index, final String text) {
        if (index == 0) {
            return "";
        }
        final int start;
        if ((start = getString(index).indexOf("%s")) == -1) {
            return getString(index);
        }
        return getString(index).substring(0, start) + text + getString(index).substring(start + 2);
    }
    
    /**
     * Replaces each %s in turn with the next array element; for example, "%s/%s" with {2, 5} gives
     * "2/5". The array needs at least as many elements as there are placeholders.
     */
    public static String formatString(final int index, final int[] argument) {
        if (index == 0) {
            return "";
        }
        int i = 0;
        String str = "";
        int end;
        if ((end = getString(index).indexOf("%s", 0)) == -1) {
            return getString(index);
        }
        int start = 0;
        for (; end != -1; end = getString(index).indexOf("%s", start)) {
            str = str + getString(index).substring(start, end) + argument[i];
            i++;
            start = end + 2;
        }
        return str + getString(index).substring(start);
    }
    
    /**
     * Same as the int[] form, but with string arguments.
     */
    public static String formatString(final int index, final String[] argument) {
        if (index == 0) {
            return "";
        }
        int i = 0;
        String str = "";
        int end;
        if ((end = getString(index).indexOf("%s", 0)) == -1) {
            return getString(index);
        }
        int start = 0;
        for (; end != -1; end = getString(index).indexOf("%s", start)) {
            str = str + getString(index).substring(start, end) + argument[i];
            i++;
            start = end + 2;
        }
        return str + getString(index).substring(start);
    }
    
    /**
     * Splits an array of five-short records into runs of consecutive records whose first short is
     * the same, returning one array per run. Example: 15 shorts whose records lead with 0, 0, 1
     * give a 10-short run from index 0 and a 5-short run from index 10. The input must not be
     * empty.
     */
    public static short[][] groupRuns(final short[] array) {
        short previousValue = array[0];
        int runCount = 0;
        int runStart = 0;
        final StringBuffer csvBuffer = new StringBuffer();
        for (int i = 0; i < array.length / 5; ++i) {
            final short currentValue = array[i * 5 + 0];
            if (previousValue != currentValue) {
                runCount++;
                // Each run is written as its start record and its length in shorts, then parsed
                // back out of the text below.
                csvBuffer.append(runStart).append(",").append(i * 5 - runStart * 5).append(",");
                runStart = i;
                previousValue = currentValue;
            }
        }
        final int shortsRemaining = array.length - runStart * 5;
        ++runCount;
        csvBuffer.append(runStart).append(",").append(shortsRemaining);
        final short[][] result = new short[runCount][];
        String[] columns = splitCsv(csvBuffer.toString());
        for (int srcIndex = 0; srcIndex < result.length; ++srcIndex) {
            result[srcIndex] = new short[Integer.parseInt(columns[srcIndex * 2 + 1])];
            System.arraycopy(array, Integer.parseInt(columns[srcIndex * 2]) * 5, result[srcIndex], 0, result[srcIndex].length);
        }
        return result;
    }
    
    /**
     * Splits on commas (code 44) and returns the pieces in order; text with no comma comes back as
     * a single piece.
     */
    public static String[] splitCsv(final String csv) {
        final Vector segments = new Vector();
        int start = 0;
        int separator = 0;
        while (separator != -1 && (separator = csv.trim().indexOf(44, start)) != -1) {
            final String part = csv.trim().substring(start, separator);
            start = separator + 1;
            segments.addElement(part);
        }
        segments.addElement(csv.substring(start));
        final String[] result = new String[segments.size()];
        segments.copyInto(result);
        return result;
    }
    
    /**
     * Fills the half-open range [start, end).
     */
    public static void fillBytes(final byte[] array, final int value, final int start, final int end) {
        for (int i = start; i < end; ++i) {
            array[i] = (byte)value;
        }
    }
    
    public static void fillShorts(final short[] array, final int value, final int start, final int end) {
        for (int i = start; i < end; ++i) {
            array[i] = (short)value;
        }
    }
    
    public static void drawImageRegion(final Graphics g, final Image img, final int x, final int y, final int w, final int h, final int type, final int destX, final int destY) {
        // The anchor is TOP|LEFT, so destX and destY give the top-left corner of the drawn region.
        g.drawRegion(img, x, y, w, h, type, destX, destY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * array is a five-short frame record whose entries 1 to 4 give the source rectangle; type is
     * mapped through transformTable first.
     */
    public static void drawSprite(final Graphics g, final short[] array, final int tx, final int ty,
                                  int type, final Image img)
    {
        drawImageRegionAt(g, array[1], array[2], array[3], array[4], transformTable[type], tx, ty, img);
    }

    /**
     * Maps the looked-up transform through {2, 3, 0, 1}, swapping none with mirror and rotate-180
     * with mirror-rotate-180, so transformTable[type] must be 0 to 3.
     */
    public static void drawSpriteFlipped(final Graphics g, final short[] array, final int tx, final int ty, int type, final Image img)
    {
        final byte[] transforms = { 2, 3, 0, 1 };
        drawImageRegionAt(g, array[1], array[2], array[3], array[4], transforms[transformTable[type]], tx, ty, img);
    }

    /**
     * Maps 0 to 1, 1 to 2, 2 to 3 and 3 to 0 through a four-entry table, so transformTable[type]
     * must be 0 to 3.
     */
    public static void drawSpriteRotated(final Graphics g, final short[] array, final int tx, final int ty, int type, final Image img)
    {
        final byte[] transforms = { 1, 2, 3, 0 };
        drawImageRegionAt(g, array[1], array[2], array[3], array[4], transforms[transformTable[type]], tx, ty, img);
    }

    public static void drawImageRegionAt(final Graphics g, final int startx, final int starty, final int width, final int height, final int trans, final int tx, final int ty, final Image img) {
        drawImageRegion(g, img, startx, starty, width, height, trans, tx, ty);
    }
    
    /**
     * Builds the path from the directory at resourcePaths[imageType], the name and ".png". On
     * failure it logs and returns null, so callers receive null instead of an exception.
     */
    public static Image loadImage(final byte imageType, final String imagePath) {
        Image image = null;
        try {
            image = Image.createImage(resourcePaths[imageType] + imagePath + ".png");
        }
        catch (Exception e) {
            logError(e, resourcePaths[imageType] + imagePath + ".png error!!!");
            return null;
        }
        return image;
    }
    
    /**
     * Prints the message and the stack trace, and keeps both texts in messages; a null argument
     * stores an empty string.
     */
    public static void logError(final Throwable e, final String message) {
        if (message != null) {
            messages[0] = message;
            System.out.println(messages[0]);
        }
        else {
            messages[0] = "";
            System.out.println(messages[0]);
        }
        if (e != null) {
            e.printStackTrace();
            messages[1] = e.toString();
        }
        else {
            messages[1] = "";
        }
    }
    
    /**
     * Rectangles are {x, y, width, height}. Edges that only touch count as overlapping; for
     * example, {0,0,10,10} and {10,0,5,5} overlap.
     */
    public static boolean rectsOverlap(final int[] rect1, final int[] rect2) {
        return rect1[0] + rect1[2] >= rect2[0] && rect1[1] + rect1[3] >= rect2[1] && rect2[0] + rect2[2] >= rect1[0] && rect2[1] + rect2[3] >= rect1[1];
    }
    
    /**
     * Same test as rectsOverlap, with the values passed as separate arguments.
     */
    public static boolean rectOverlap(final int px, final int py, final int pw, final int ph, final int mx, final int my, final int mw, final int mh) {
        return px + pw >= mx && py + ph >= my && mx + mw >= px && my + mh >= py;
    }
    
    /**
     * Paths are always under the map directory. Reads until the buffer is full or the file ends,
     * and errors are only printed, leaving the buffer zeroed.
     */
    public static void loadResourceBytes(final byte[] buffer, final String fileName, final int skipBytes) {
        try {
            final InputStream is = GameUtils.class.getResourceAsStream(GameUtils.resourcePaths[1] + fileName);
            final DataInputStream input = new DataInputStream(is);
            input.skip(skipBytes);
            int n = 0, r;
            // read may return fewer bytes than requested, so the loop keeps reading until the
            // buffer is full or the stream returns no more.
            while (n < buffer.length && (r = input.read(buffer, n, buffer.length - n)) > 0) {
                n += r;
            }
            input.close();
        }
        catch (Exception ex) {
            System.out.println("GameInf err at getStream()  :  " + ex);
        }
    }
    
    /**
     * Multiplies two header shorts to get the element count (3 and 5 give 15 shorts), then reads
     * big-endian signed values. The array argument is replaced, so only the return value holds the
     * data.
     */
    public static short[] readShortArray(final byte[] data, short[] array, final int[] offsetRef) {
        array = new short[readShort(data, offsetRef) * readShort(data, offsetRef)];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (short)(data[offsetRef[0]++] << 8 | (data[offsetRef[0]++] & 0xFF));
        }
        return array;
    }
    
    /**
     * The header holds the row count and the column count; each row then starts with its own short
     * giving how many groups of cols values follow.
     */
    public static short[][] readShortMatrix(final byte[] data, short[][] matrix, final int[] offsetRef) {
        final short rows = readShort(data, offsetRef);
        final short cols = readShort(data, offsetRef);
        matrix = new short[rows][];
        for (int i = 0; i < rows; ++i) {
            matrix[i] = new short[readShort(data, offsetRef) * cols];
            for (int j = 0; j < matrix[i].length; ++j) {
                matrix[i][j] = (short)(data[offsetRef[0]++] << 8 | (data[offsetRef[0]++] & 0xFF));
            }
        }
        return matrix;
    }
    
    /**
     * Joins two bytes, high byte first, into a short and moves the cursor forward by two.
     */
    public static short readShort(final byte[] source, final int[] index) {
        final int offset = index[0]++;
        return (short)((source[offset] & 0xFF) << 8 | (source[index[0]++] & 0xFF));
    }
}
