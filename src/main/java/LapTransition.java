/*
 * Builds and draws a scrolling road of 207 rows whose sideways curve follows a per-level pattern
 * table, each entry covering 207 units of position. setLevel loads the patterns and the straight
 * row edges. update reads the pattern at three points relative to position (+167 ahead, +80 and
 * -87 behind), bends the rows by adding or subtracting offsets, changes the player's speed on
 * curves and flags the finish. draw then paints each row as one line. The row arrays, the patterns
 * and the active and finished flags are static and shared.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class LapTransition extends GameUtils {
    private int currentIndex = 0;
    private static boolean active = false;
    private static boolean finished = false;

    /**
     * Left edge of each row on a straight road, set by setLevel.
     */
    public static int[] baseX;
    public static int[] widths;
    public static int[] currentX;

    /**
     * Last bent edges, so a turn into an opposite curve can bend from them instead of from baseX.
     */
    public static int[] savedX = null;
    /**
     * Road distance travelled; it gives both the segment (position / 207) and the row inside it
     * (position % 207).
     */
    public int position = 40;
    public int speed = 1;
    public int level = 0;

    public static short[][] patterns;
    // Curve offsets applied across the 207 visible rows
    public short[] offsets = {-5, -3, 0, 2, 5, 8, 9, 12, 14, 16, 17, 18, 20, 20, 22, 23, 24, 25, 26, 27, 27, 29, 29, 30, 30, 32, 32, 34, 34, 35, 35, 35, 37, 37, 39, 39, 40, 40, 41, 41, 41, 43, 43, 45, 45, 46, 46, 46, 46, 47, 47, 47, 48, 48, 49, 49, 49, 49, 50, 50, 49, 50, 50, 50, 50, 50, 50, 50, 50, 50, 51, 50, 50, 50, 50, 51, 50, 50, 50, 51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 52, 51, 52, 51, 52, 51, 52, 51, 51, 51, 50, 51, 50, 50, 49, 49, 48, 49, 48, 48, 48, 48, 49, 48, 49, 48, 48, 47, 47, 47, 47, 47, 47, 47, 46, 46, 45, 45, 45, 45, 45, 44, 44, 43, 44, 43, 43, 43, 43, 43, 42, 42, 42, 42, 41, 40, 39, 39, 39, 38, 38, 37, 37, 36, 36, 35, 35, 35, 34, 34, 32, 32, 31, 31, 30, 30, 29, 29, 28, 26, 25, 24, 24, 23, 23, 22, 21, 21, 18, 19, 18, 18, 16, 16, 15, 14, 12, 12, 12, 11, 10, 10, 8, 7, 7, 6, 5, 5, 4, 5, 3, 3, 1, 1, 0, 0, 0};
    /**
     * Pattern of the segment just left behind, used to blend into the next curve; -1 before the
     * first change.
     */
    public int lastPattern = -1;
    public int endIndex = 0;
    public int prevIndex = 0;
    public int tailIndex = 0;
    public int prevTail = 0;

    public LapTransition() {
        new Random();
    }

    /**
     * Drops the row arrays; setLevel must run again before update or draw.
     */
    public static void reset() {
        baseX = null;
        widths = null;
        currentX = null;
        savedX = null;
        setFinished(false);
    }

    public final void setLevel(int lvl) {
        ResourceLoader loader = ResourceLoader.getInstance();
        // If the load fails, patterns keeps its earlier value.
        if (loader.load(resourcePaths[3] + "track", "2d")) {
            patterns = loader.data;
            loader.release();
        }

        level = lvl;
        baseX = new int[207];
        widths = new int[207];
        currentX = new int[207];
        savedX = new int[207];

        // With k = i * 300 / 207, each row's edges move out by k on both sides around x 120.5.
        // Example: row 0 spans 105 to 136, and row 206 has k = 298, so baseX is -193 and the width
        // 31 + 596 = 627, ending at 434.
        for (int i = 0; i < 207; i++) {
            baseX[i] = 105 - i * 300 / 207;
            currentX[i] = baseX[i];
            widths[i] = 31 + i * 300 / 207 * 2;
        }
        setActive(false);
    }

    public static boolean isActive() {
        return active;
    }

    public static void setFinished(boolean v) {
        finished = v;
    }

    public static boolean isFinished() {
        return finished;
    }

    public final short getPatternLength() {
        return (short) patterns[level].length;
    }

    public static void setActive(boolean value) {
        active = value;
    }

    /**
     * Example: 10 patterns give a lap of 2070, so position 2100 gives 30.
     */
    public final int getOffset() {
        return position % (patterns[level].length * 207);
    }

    /**
     * Adds the curve to savedX rather than baseX, so it stacks on the bend left by the previous
     * opposite curve. Rows up to the cutoff c = (position + 167) % 207 take offsets[206 + i - c],
     * so row c gets offsets[206] and row 0 gets offsets[206 - c]; for c = 100, row 0 gets
     * offsets[106]. Later rows take offsets[205], or offsets[206] when c is 0, both 0 in the
     * table.
     */
    private void applyOffsetAdd() {
        int last = 0;
        int beforeLast = 0;
        for (int i = 0; i < 207; i++) {
            if (i <= (position + 167) % 207) {
                currentX[i] = savedX[i] + offsets[206 + i - ((position + 167) % 207)];
                beforeLast = last;
                last = i;
            } else {
                currentX[i] = savedX[i] + (offsets[206 - (last - beforeLast)]);
            }
        }
    }

    /**
     * Same walk as applyOffsetAdd, but it subtracts, bending the rows the other way.
     */
    private void applyOffsetSub() {
        int last = 0;
        int beforeLast = 0;
        for (int i = 0; i < 207; i++) {
            if (i <= (position + 167) % 207) {
                currentX[i] = savedX[i] - offsets[206 + i - ((position + 167) % 207)];
                beforeLast = last;
                last = i;
            } else {
                currentX[i] = savedX[i] - offsets[206 - (last - beforeLast)];
            }
        }
    }

    public final void update() {
        // Sets the static active flag once position has covered the whole pattern table speed
        // times.
        if (position >= patterns[level].length * 207 * speed) {
            setActive(true);
        }

        prevIndex = currentIndex;
        prevTail = tailIndex;
        // Example with 10 patterns and position 40: currentIndex is 207 / 207 = 1, endIndex is 120
        // / 207 = 0, and tailIndex is -47 / 207 = 0, since Java's % keeps the sign and the
        // division truncates toward zero.
        currentIndex = (position + 167) % (patterns[level].length * 207) / 207;
        endIndex = (position + 80) % (patterns[level].length * 207) / 207;
        tailIndex = (position - 87) % (patterns[level].length * 207) / 207;

        if (prevIndex != currentIndex) {
            lastPattern = patterns[level][prevIndex];
        }

        // Fires once, when the tail first enters the last segment, and records that segment in
        // ForestScene.lastSegment.
        if (tailIndex == patterns[level].length - 1 && prevTail != tailIndex) {
            setFinished(true);
            ForestScene.lastSegment = (short) (position / 207);
        }

        if (currentIndex >= patterns[level].length - 1) {
            currentIndex = patterns[level].length - 1;
        }

        // Pattern 1 adds offsets and pattern 2 subtracts them. Each starts from baseX and stores
        // the result in savedX, unless the previous segment curved the other way, in which case it
        // bends from savedX.
        if (patterns[level][currentIndex] == 1) {
            if (lastPattern == 2) {
                applyOffsetAdd();
            } else {
                int last = 0;
                int beforeLast = 0;
                for (int i = 0; i < 207; i++) {
                    if (i <= (position + 167) % 207) {
                        currentX[i] = baseX[i] + offsets[206 + i - ((position + 167) % 207)];
                        savedX[i] = currentX[i];
                        beforeLast = last;
                        last = i;
                    } else {
                        currentX[i] = baseX[i] + offsets[206 - (last - beforeLast)];
                        savedX[i] = currentX[i];
                    }
                }
            }
        } else if (patterns[level][currentIndex] == 2) {
            if (lastPattern == 1) {
                applyOffsetSub();
            } else {
                int last = 0;
                int beforeLast = 0;
                for (int i = 0; i < 207; i++) {
                    if (i <= (position + 167) % 207) {
                        currentX[i] = baseX[i] - offsets[206 + i - ((position + 167) % 207)];
                        savedX[i] = currentX[i];
                        beforeLast = last;
                        last = i;
                    } else {
                        currentX[i] = baseX[i] - offsets[206 - (last - beforeLast)];
                        savedX[i] = currentX[i];
                    }
                }
            }
        } else if (patterns[level][currentIndex] == 0) {
            // After a curve, a straight segment bends savedX the opposite way; with no previous
            // curve the rows return to baseX.
            if (lastPattern == 1) {
                applyOffsetSub();
            } else {
                if (lastPattern == 2) {
                    applyOffsetAdd();
                } else {
                    System.arraycopy(baseX, 0, currentX, 0, 207);
                }
            }
        }

        // While the segment at +80 is a curve, every update changes the player's speed by 2: up
        // for pattern 1, down for pattern 2.
        if (patterns[level][endIndex] == 1) {
            RaceScreen.player.changeSpeed(2);
        } else if (patterns[level][endIndex] == 2) {
            RaceScreen.player.changeSpeed(-2);
        }
    }

    public final void draw(Graphics g) {
        for (int i = 0; i < 207; i++) {
            // The colour comes from one palette slot per group of three levels: levels 0 to 2 use
            // palette[1] and levels 3 to 5 use palette[4].
            g.setColor(palette[(level / 3) * 3 + 1]);
            // Row i is drawn at y = 113 + i and shifted left by ForestScene.scrollOffset.
            g.drawLine(currentX[i] - ForestScene.scrollOffset + 0, 113 + i, currentX[i] + widths[i] - ForestScene.scrollOffset + 0, 113 + i);
        }
    }
}
