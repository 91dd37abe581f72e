/*
 * Draws and advances a scrolling roadside scene: a wrapping background, a middle strip resting on
 * the horizon at y 113, a ground fill, the track layer, then up to four trees that slide down from
 * the horizon and change size in stages. loadLevel must run first. It builds the track layer,
 * reads the tree and flag sprite data, loads the images and fills all four tree slots. On each
 * frame, render or renderAll draws the scene, and drawing also writes the per-tree speeds in
 * treeTimers, which update then uses to move each tree; a tree that reaches 207 is emptied and
 * respawned. Horizontal and vertical shifts come from the shared statics scrollOffset and
 * baseOffset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/***
 * Scrolling scene: background, mid layer, ground, trees and flags.
 */
public final class ForestScene extends GameUtils {
    /**
     * scrollOffset is the horizontal view shift subtracted from every drawn x; setScroll keeps it
     * in [-60, 60]. baseOffset is subtracted from tree and flag y positions.
     */
    public static short scrollOffset = 0, baseOffset = 0;
    /**
     * The scrollOffset seen by the previous drawMidLayer call, used to tell which way the view
     * moved since the last draw.
     */
    private short lastScrollOffset = 0;
    /**
     * Top-left corner of the ground fill; loadLevel sets it to (0, 113), the horizon line.
     */
    private int originX = 0, originY;
    private static ForestScene instance = null;
    public static LapTransition trackLayer = null;
    /**
     * Only the second entry, 3, is read here: the amount the middle strip's extra offset changes
     * per drawn frame while the view is scrolling.
     */
    private static short[] scrollSpeeds = new short[] { 1, 3 };
    public static Image backgroundImage = null;
    public static Image[] midImages;
    public static Image[] treeImages;
    public static Image flagImage = null;
    /**
     * Indexed by levelIndex / 3. Each row starts with how many middle images to load, followed by
     * their numbers, so {2,2,3} loads mid2 and mid3, and {1,4} loads only mid4.
     */
    public static short[][] midLayerTable = { {2,0,1}, {2,2,3}, {1,4}, {1,5}};
    /**
     * Speed per slot, recomputed by computeTreeStage during drawTrees and used by update as timer
     * * frameLength / 1000 units per frame.
     */
    public static int[] treeTimers;
    /**
     * Row levelIndex names the three tree images for that level; position in the row matches the
     * tree type 0 to 2 stored in each slot.
     */
    public static String[][] treeNames = {
        {"tree0","tree1","tree2"}, {"tree0","tree1","tree2"}, {"tree0","tree1","tree2"},
        {"tree3","tree4","tree5"}, {"tree3","tree4","tree5"}, {"tree3","tree4","tree5"},
        {"tree6","tree7","tree8"}, {"tree6","tree7","tree8"}, {"tree6","tree7","tree8"},
        {"tree9","tree10","tree11"}, {"tree9","tree10","tree11"}, {"tree9","tree10","tree11"}
    };
    /**
     * Row levelIndex gives the numbers of the three "tree_N" data files read by loadTreeData;
     * position in the row is the tree type.
     */
    public static short[][] treeIndexTable = {
        {0,1,2}, {0,1,2}, {0,1,2},{3,4,5}, {3,4,5}, {3,4,5},{6,7,8}, {6,7,8}, {6,7,8},{9,10,11}, {9,10,11}, {9,10,11}
    };
    /**
     * Y of a newly spawned tree, which spawnTree always sets to the horizon, 113.
     */
    public short groundY;
    /**
     * Four slots of five shorts each: active flag (1 or 0), side (-1 or 1), tree type 0 to 2,
     * extra x shift, and spawn y.
     */
    public short[] treeState;
    /**
     * Distance each tree has travelled below the horizon. It is also the track row index and the
     * input to computeTreeStage, and it is below 207 after every update.
     */
    public short[] treeOffsets;
    /**
     * One triple per slot. spawnTree takes the side from the second value and the x shift from the
     * third, so the slots alternate sides with shifts of -15 and 15.
     */
    public short[] spawnPattern = { 0, -1, -15,1, 1, 15,  1, -1, -15,2, 1, 15 };
    /**
     * Per tree type, a flat run of five shorts per sprite frame; entries 1 to 4 are the source x,
     * y, width and height in the tree image.
     */
    public short[][] treeFrames = null;
    /**
     * Per tree type and growth stage, groups of four shorts per drawn part, starting with a frame
     * number into treeFrames, then an x offset and a y offset.
     */
    public short[][][] treeHitboxes = null;
    public short[] flagFrames = null;
    /**
     * One row per value of flagIndexFor, with groups of four shorts: frame number into flagFrames,
     * x offset, y offset, and an index into transformTable.
     */
    public short[][] flagPlacements = null;
    private int levelIndex = 0;
    private int scrollAccumulator = 0;
    /**
     * Scratch copy of the current five-short frame record, overwritten for every drawn part.
     */
    public short[] frameRect = new short[5];
    public int spawnParam = -1;
    public int frameIndex = 0;
    /**
     * update compares (position - 87) / 207 with lastSegment to switch the flag display off.
     */
    public static short currentSegment = 0, lastSegment = 0;
    
    /**
     * Creates the single shared scene on first use; the constructor is private, so this is the
     * only way to get one.
     */
    public static ForestScene getInstance() {
        if (instance == null) {
            instance = new ForestScene();
        }
        return instance;
    }
    
    /**
     * Drops the level images and data so memory can be reclaimed, and resets the track layer.
     * flagImage stays loaded. After this, loadLevel must run again before any draw, because the
     * draw methods read midImages, treeImages and trackLayer.
     */
    public final void release() {
        backgroundImage = null;
        treeTimers = null;
        treeFrames = null;
        treeHitboxes = null;
        flagFrames = null;
        flagPlacements = null;
        treeOffsets = null;
        treeState = null;
        for (int i = 0; i < midImages.length; ++i) {
            if (midImages[i] != null) {
                midImages[i] = null;
            }
        }
        midImages = null;
        for (int i = 0; i < treeImages.length; ++i) {
            if (treeImages[i] != null) {
                treeImages[i] = null;
            }
        }
        treeImages = null;
        LapTransition.reset();
        trackLayer = null;
        System.gc();
    }
    
    private ForestScene() {
    }
    
    /**
     * Zeroes every field of the slot that holds 1, not only the active flag, so a right-side slot
     * also loses its side value. spawnTree rewrites all five fields when the slot is refilled.
     */
    private void resetTree(final int treeIndex) {
        for (int i = 0; i < 5; ++i) {
            if (treeState[treeIndex * 5 + i] == 1) {
                treeState[treeIndex * 5 + i] = 0;
            }
        }
    }
    
    /**
     * Weighted pick over a roll of 0 to 99. A roll below 5 gives type 1 (5%), 5 to 39 gives type 0
     * (35%), and 40 to 99 gives type 2 (60%).
     */
    private static int pickRandomTreeType() {
        int roll = randomInt(100);
        if (roll < 5) {
            return 1;
        }
        if (roll < 40) {
            return 0;
        }
        if (roll < 100) {
            return 2;
        }
        return 0;
    }
    
    /**
     * Fills the slot's five fields from its spawnPattern triple and resets its speed to 0, so the
     * tree does not move until drawTrees has computed a speed for it. Levels below 3 use the
     * weighted type pick; later levels pick evenly among the three types.
     */
    private void spawnTree(final int index) {
        short[] params = new short[3];
        System.arraycopy(this.spawnPattern, index * 3, params, 0, params.length);
        this.spawnParam = params[1];
        this.groundY = 113;
        this.treeTimers[index] = 0;
        this.treeState[index * 5 + 0] = 1;
        this.treeState[index * 5 + 1] = (short) this.spawnParam;
        if (this.levelIndex < 3) {
            this.treeState[index * 5 + 2] = (short) pickRandomTreeType();
        } else {
            this.treeState[index * 5 + 2] = (short) randomInt(3);
        }
        this.treeState[index * 5 + 3] = params[2];
        this.treeState[index * 5 + 4] = this.groundY;
    }
    
    /**
     * Refills every empty slot. update calls this first, so a slot emptied by the previous update
     * is filled again before the next draw.
     */
    private void spawnMissingTrees() {
        for (int i = 0; i < 4; ++i) {
            if (this.treeState[i * 5 + 0] == 0) {
                this.spawnTree(i);
            }
        }
    }
    
    /**
     * For each of the three tree types, reads "tree_N" into a 5000-byte buffer and parses the
     * frame table, then the part table. Both reads share one offset cursor, so the second starts
     * where the first ended. The flag file is read the same way into a 20000-byte buffer.
     */
    private void loadTreeData(final int levelIndex) {
        this.treeFrames = new short[this.treeIndexTable[levelIndex].length][];
        this.treeHitboxes = new short[this.treeIndexTable[levelIndex].length][][];
        for (int i = 0; i < this.treeIndexTable[levelIndex].length; ++i) {
            byte[] data = new byte[5000];
            final int[] offset = { 0 };
            loadResourceBytes(data, "tree_" + this.treeIndexTable[levelIndex][i], 0);
            this.treeFrames[i] = readShortArray(data, this.treeFrames[i], offset);
            this.treeHitboxes[i] = readShortMatrix(data, this.treeHitboxes[i], offset);
        }
        final byte[] flagData = new byte[20000];
        final int[] flagOffset = { 0 };
        loadResourceBytes(flagData, "flag_all", 0);
        this.flagFrames = readShortArray(flagData, this.flagFrames, flagOffset);
        this.flagPlacements = new short[7][];
        this.flagPlacements = readShortMatrix(flagData, this.flagPlacements, flagOffset);
    }
    
    /**
     * The track layer must be built before loadTreeData and the draw calls, because drawTrees and
     * drawFlags index the currentX and widths arrays of LapTransition.
     */
    public final void loadLevel(final int levelIndex) {
        this.levelIndex = levelIndex;
        this.originX = 0;
        this.originY = 113;
        // Starting from the current scroll keeps the first drawMidLayer call from counting a
        // change of direction.
        this.lastScrollOffset = scrollOffset;
        this.scrollAccumulator = 0;
        ResourceLoader.getInstance();
        trackLayer = new LapTransition();
        trackLayer.setLevel(levelIndex);
        this.loadTreeData(levelIndex);
        // Loaded only when null, so a background loaded for an earlier level stays until release
        // clears it. Example: level 4 gives 4 / 3 = 1, which loads bg1 and midLayerTable row
        // {2,2,3}.
        if (backgroundImage == null) {
            backgroundImage = loadImage((byte)1, "bg" + levelIndex / 3);
        }
        if (flagImage == null) {
            flagImage = loadImage((byte)1, "flag");
        }
        midImages = new Image[midLayerTable[levelIndex / 3][0]];
        for (int i = 0; i < midImages.length; ++i) {
            midImages[i] = loadImage((byte)1, "mid" + midLayerTable[levelIndex / 3][i + 1]);
        }
        treeImages = new Image[3];
        for (int j = 0; j < treeNames[levelIndex].length; ++j) {
            treeImages[j] = loadImage((byte)1, treeNames[levelIndex][j]);
        }
        // The new array is all zeros, so every slot is empty and the loop below spawns all four.
        this.treeState = new short[20];
        treeTimers = new int[4];
        // Different starting distances keep the four trees from reaching the bottom at the same
        // time.
        this.treeOffsets = new short[] { 0, 0, 30, 50 };
        for (int i = 0; i < 4; ++i) {
            if (this.treeState[i * 5 + 0] == 0) {
                this.spawnTree(i);
            }
        }
        
    }
    
    /**
     * Tiles the background across the screen. Example with bgW 240 and scrollOffset 20: bgOffset
     * is 20, so a mirrored (transform 2) 220-pixel region is drawn at x 0, and the first 20 pixels
     * are drawn unmirrored at screen width minus 20. Negative scrolls place the two pieces the
     * other way round.
     */
    private static void drawBackground(final Graphics g) {
        final int bgW = backgroundImage.getWidth();
        final int bgH = backgroundImage.getHeight();
        // Java's % keeps the sign of scrollOffset, so a negative remainder is raised by one width
        // to land in [0, bgW).
        int bgOffset = scrollOffset % bgW;
        if (bgOffset < 0) {
            bgOffset += bgW;
        }
        if (scrollOffset < 0) {
            drawImageRegion(g, backgroundImage, bgW - bgOffset, 0, bgOffset, bgH, 2, getScreenWidth() - bgOffset, 0);
            drawImageRegion(g, backgroundImage, bgOffset, 0, bgW - bgOffset, bgH, 0, 0, 0);
        } else {
            drawImageRegion(g, backgroundImage, 0, 0, bgW - bgOffset, bgH, 2, 0, 0);
            drawImageRegion(g, backgroundImage, 0, 0, bgOffset, bgH, 0, getScreenWidth() - bgOffset, 0);
        }
    }
    
    private void drawMidLayer(final Graphics g) {
        final int midW = midImages[0].getWidth();
        final int midH = midImages[0].getHeight();
        // Each draw while the view moves adds or subtracts 3, so holding one scroll direction
        // keeps pushing the strip further; the sum is clamped to ±240 below.
        if (this.lastScrollOffset < scrollOffset) {
            this.scrollAccumulator += scrollSpeeds[1];
        } else if (this.lastScrollOffset > scrollOffset) {
            this.scrollAccumulator -= scrollSpeeds[1];
        }
        // Example: midW 240, scrollOffset 10 and accumulator 6 give 16. The positive branch draws
        // the first 16 pixels of the second image (or of the only one) at the right edge, and the
        // rest of the first image from x 16 at the left. The strip's bottom sits on the horizon at
        // 113.
        int offset = scrollOffset % midW + this.scrollAccumulator;
        if (offset < -240) {
            offset = -240;
        } else if (offset > 240) {
            offset = 240;
        }
        // Stored after the comparison above, so the next draw compares against this frame's value.
        this.lastScrollOffset = scrollOffset;
        if (offset > 0) {
            if (midImages.length == 1) {
                drawImageRegion(g, midImages[0], 0, 0, offset, midH, 0, getScreenWidth() - offset, 113 - midH);
            } else {
                drawImageRegion(g, midImages[1], 0, 0, offset, midH, 0, getScreenWidth() - offset, 113 - midH);
            }
            drawImageRegion(g, midImages[0], offset, 0, midW - offset, midH, 0, 0, 113 - midH);
        } else {
            if (midImages.length == 1) {
                drawImageRegion(g, midImages[0], midW + offset, 0, -offset, midH, 0, 0, 113 - midH);
            } else {
                drawImageRegion(g, midImages[1], midW + offset, 0, -offset, midH, 0, 0, 113 - midH);
            }
            drawImageRegion(g, midImages[0], 0, 0, midW + offset, midH, 0, -offset, 113 - midH);
        }
    }
    
    private void drawTrees(Graphics g, int frameLength) {
        for (int i = 0; i < this.treeState.length / 5; ++i) {
            if (this.treeState[i * 5 + 0] != 0) {
                int depth = 0, leafX = 0, leafY = 0;
                // depth - 113 equals treeOffsets[i], which selects both the track row used for x
                // and the growth stage.
                depth = this.treeState[i * 5 + 4] + this.treeOffsets[i];
                // Also writes treeTimers[i], which update uses to move the tree, so a tree only
                // advances after it has been drawn.
                this.frameIndex = computeTreeStage(depth - 113, i, frameLength);
                short[] frameParts = this.treeHitboxes[this.treeState[i * 5 + 2]][this.frameIndex];
                for (int j = 0; j < frameParts.length / 4; ++j) {
                    System.arraycopy(this.treeFrames[this.treeState[i * 5 + 2]], frameParts[j * 4] * 5, this.frameRect, 0, this.frameRect.length);
                    leafY = this.treeState[i * 5 + 4] + this.treeOffsets[i] + frameParts[j * 4 + 2] - baseOffset;
                    // x is the row start plus half the row width (the row's midpoint), plus side
                    // times half the width, plus the slot's ±15 shift and the part's offset, minus
                    // the scroll.
                    leafX = LapTransition.currentX[depth - 113] +LapTransition.widths[depth - 113] / 2 
                            + this.treeState[i * 5 + 1] * LapTransition.widths[depth - 113] / 2 + this.treeState[i * 5 + 3] + frameParts[j * 4 + 1] - scrollOffset;
                    drawImageRegion(g, treeImages[this.treeState[i * 5 + 2]],frameRect[1], frameRect[2], frameRect[3], frameRect[4], 2, leafX , leafY);
                }
            }
        }
    }
    
    private void drawFlags(final Graphics g) {
        // The flag row is (position - 87) % 207. flagIndexFor turns it into one of seven bands,
        // and the band picks both the placement row and the entry in the track arrays.
        final int flagIndex = flagIndexFor((trackLayer.position - 87) % 207);
        for (int i = 0; i < this.flagPlacements[flagIndex].length / 4; ++i) {
            System.arraycopy(this.flagFrames, this.flagPlacements[flagIndex][i * 4 + 0] * 5, this.frameRect, 0, this.frameRect.length);
            final int x = LapTransition.currentX[flagIndex] + LapTransition.widths[flagIndex] / 2 + this.flagPlacements[flagIndex][i * 4 + 1] - scrollOffset;
            final int y = 113 + (trackLayer.position - 87) % 207 + this.flagPlacements[flagIndex][i * 4 + 2] - baseOffset;
            drawImageRegion(g, flagImage, this.frameRect[1], this.frameRect[2], this.frameRect[3], this.frameRect[4], transformTable[this.flagPlacements[flagIndex][i * 4 + 3]], x, y);
            // 16777215 is 0xFFFFFF, white. Each flag gets two 2-pixel poles on either side of the
            // midpoint, one frame width away, as tall as the absolute y offset.
            g.setColor(16777215);
            g.fillRect(LapTransition.currentX[flagIndex] + LapTransition.widths[flagIndex] / 2 - this.frameRect[3] - scrollOffset, y, 2, Math.abs(this.flagPlacements[flagIndex][i * 4 + 2]));
            g.fillRect(LapTransition.currentX[flagIndex] + LapTransition.widths[flagIndex] / 2 + this.frameRect[3] - scrollOffset, y, 2, Math.abs(this.flagPlacements[flagIndex][i * 4 + 2]));
        }
    }
    
    /**
     * This picks the sprite size stage from the distance below the horizon: near the top gives
     * stage 6 and far gives stage 0. It also sets the tree's speed (per-second units scaled by
     * frame time) plus the player speed. Values of 185 or more keep the timer and return 0.
     */
    private static int computeTreeStage(final int threshold, final int treeIndex, final int frameLength) {
        int stage = 0;
        // Example: threshold 30, frameLength 50 and player speed 10 give stage 3 and a timer of
        // 3000 / 50 + 10 = 70, which update turns into 70 * 50 / 1000 = 3 units of movement per
        // frame. frameLength must be nonzero.
        if (threshold < 5) {
            treeTimers[treeIndex] = 1000 / frameLength + RaceScreen.player.speed;
            stage = 6;
        } else if (threshold < 15) {
            treeTimers[treeIndex] = 1000 / frameLength + RaceScreen.player.speed;
            stage = 5;
        } else if (threshold < 25) {
            treeTimers[treeIndex] = 2000 / frameLength + RaceScreen.player.speed;
            stage = 4;
        } else if (threshold < 40) {
            treeTimers[treeIndex] = 3000 / frameLength + RaceScreen.player.speed;
            stage = 3;
        } else if (threshold < 56) {
            treeTimers[treeIndex] = 4000 / frameLength + RaceScreen.player.speed;
            stage = 2;
        } else if (threshold < 80) {
            treeTimers[treeIndex] = 6000 / frameLength + RaceScreen.player.speed;
            stage = 1;
        } else if (threshold < 185) {
            treeTimers[treeIndex] = 8000 / frameLength + RaceScreen.player.speed;
            stage = 0;
        }
        return stage;
    }
    
    /**
     * Splits 0 to 202 into seven bands of 29, counting down from 6; for example, 63 gives 4.
     * Negative values give 6, and 203 or more give 0.
     */
    private static int flagIndexFor(final int yPos) {
        int index = 0;
        if (yPos < 29) {
            index = 6;
        } else if (yPos < 58) {
            index = 5;
        } else if (yPos < 87) {
            index = 4;
        } else if (yPos < 116) {
            index = 3;
        } else if (yPos < 145) {
            index = 2;
        } else if (yPos < 174) {
            index = 1;
        } else if (yPos < 203) {
            index = 0;
        }
        return index;
    }
    
    /**
     * Fills 240 by 207 pixels below the horizon with palette entry 0, 3, 6 or 9, one entry per
     * group of three levels.
     */
    private void drawGround(final Graphics g) {
        g.setColor(GameUtils.palette[this.levelIndex / 3 * 3]);
        g.fillRect(this.originX, this.originY, 240, 207);
    }
    
    /**
     * Clamps the requested scroll to [-60, 60].
     */
    public static void setScroll(final short value) {
        if (value <= -60) {
            scrollOffset = -60;
        } else if (value >= 60) {
            scrollOffset = 60;
        } else {
            scrollOffset = value;
        }
    }
    
    /**
     * Draws back to front, so trees cover the track and ground. Flags are drawn separately by
     * renderFlags, and only while LapTransition reports active.
     */
    public final void render(final Graphics g, int frameLength) {
        drawBackground(g);
        drawMidLayer(g);
        drawGround(g);
        trackLayer.draw(g);
        drawTrees(g, frameLength);
    }
    
    public final void renderFlags(final Graphics g) {
        if (LapTransition.isActive()) {
            drawFlags(g);
        }
        
    }
    
    /**
     * Same as render, but clears the screen to black instead of drawing the background image. A
     * call to either method advances the middle strip's accumulator.
     */
    public final void renderAll(final Graphics g, int frameLength) {
        g.setColor(0);
        g.fillRect(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
        drawMidLayer(g);
        drawGround(g);
        trackLayer.draw(g);
        drawTrees(g, frameLength);
    }
    
    /**
     * Nothing advances until the player speed is positive. A tree offset gains timer*frameLength/1000 per
     * frame; when it reaches 207 the slot is emptied, and spawnMissingTrees refills it on the next
     * update.
     */
    public final void update(int frameLength) {
        if (RaceScreen.player.speed <= 0) {
            return;
        }
        this.spawnMissingTrees();
        // Advances the track; its position feeds both drawFlags and the segment check below.
        trackLayer.update();
        for (int i = 0; i < this.treeOffsets.length; ++i) {
            if (this.treeState[i * 5 + 0] == 1) {
                // Example: a timer of 70 and frameLength 50 add 3; the cast to short drops any
                // fraction.
                this.treeOffsets[i] += (short)(treeTimers[i] * frameLength / 1000);
            }
            if (this.treeOffsets[i] >= 207) {
                this.treeOffsets[i] = 0;
                treeTimers[i] = 0;
                this.resetTree(i);
            }
        }
        // The flag display is switched off once the flag row (position - 87, as drawFlags draws
        // it) crosses into a new 207-unit segment after the one recorded at the lap trigger.
        if (LapTransition.isActive()) {
            currentSegment = (short)((trackLayer.position - 87) / 207);
            if (currentSegment != lastSegment) {
                LapTransition.setActive(false);
            }
        }
    }
}
