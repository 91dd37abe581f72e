/*
 * Loads and runs one race effect attached to a Character. The constructor loads the shared images
 * once. attach reads the per-layer frame tables for the effect type and picks its images, start
 * aims and launches the effect, and update moves, animates or ends it each tick. type (0 to 11)
 * selects the layer count, the images and the per-tick behaviour. direction picks the layer whose
 * tables setFrame, getRange, getHitbox and getShadowBox read, so attach must run before start,
 * update or draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Assets extends Sprite {
    /**
     * One flat array per layer, read as five-short records by getHitbox.
     */
    public short[][] hitboxes;
    /**
     * Per layer, one short array per sub-frame id; setFrame stores the one for the current
     * sub-frame in range.
     */
    public short[][][] ranges;
    /**
     * Per layer and frame (0 to 2), a list of (length, sub-frame) pairs that setFrame indexes with
     * phase * 2.
     */
    public short[][][] sequences;
    /**
     * Filled only for types 3 and 4, together with trailOffsets and shadowBoxes.
     */
    public short[][] trails;
    public short[][] trailOffsets;
    public short[][][] shadowFrames;
    public short[][][] shadowBoxes;
    /**
     * Indexed by type: the number of layers, and so of effect files, that loadEffects reads. Type
     * 0 has none.
     */
    public static final byte[] layerCounts = {0, 6, 1, 1, 1, 4, 4, 4, 4, 6, 1, 1};
    public static Image[][] fireImages = new Image[1][2];
    public static Image gasImage = null;
    public static Image wudiImage = null;
    public static Image bombImage = null;
    public static Image explosionImage = null;
    public static Image iceImage = null;
    public static Image fxImage = null;
    public static Image mineImage = null;
    public static Image mocaImage = null;
    private Character owner;
    private Character target;
    /**
     * Added to riseStep after each rise step; start sets it to 10 for the rising types 2, 3 and 4.
     */
    private int stepGrowth = 0;
    /**
     * Milliseconds collected from update's delta since the last rise step.
     */
    private int tickCounter = 0;

    /**
     * -1 until setFrame first runs; type 6 uses it to skip setting the same frame again.
     */
    public int currentFrame = -1;
    /**
     * Set by start: 1 when the target is the player, 0 when it is a rival.
     */
    public int targetType;

    public Assets() {
        images = new Image[3];

        for (int i = 0; i < fireImages.length; i++) {
            for (int j = 0; j < fireImages[i].length; j++) {
                // The images are static and loaded only while their slot is still null, so later
                // instances reuse them.
                if (fireImages[i][j] == null) {
                    fireImages[i][j] = GameUtils.loadImage((byte) 1, "fire_" + i + "_" + j);
                }
            }
        }

        if (gasImage == null) {
            gasImage = GameUtils.loadImage((byte) 1, "gas");
        }
        if (wudiImage == null) {
            wudiImage = GameUtils.loadImage((byte) 1, "wudi");
        }
        if (bombImage == null) {
            bombImage = GameUtils.loadImage((byte) 1, "bomb");
        }
        if (explosionImage == null) {
            explosionImage = GameUtils.loadImage((byte) 1, "baozha");
        }
        if (iceImage == null) {
            iceImage = GameUtils.loadImage((byte) 1, "ice");
        }
        if (fxImage == null) {
            fxImage = GameUtils.loadImage((byte) 1, "fx");
        }
        if (mineImage == null) {
            mineImage = GameUtils.loadImage((byte) 1, "mine");
        }
        if (mocaImage == null) {
            mocaImage = GameUtils.loadImage((byte) 1, "moca");
        }
    }

    private void loadEffects(int type) {
        hitboxes = new short[layerCounts[type]][];
        ranges = new short[layerCounts[type]][][];
        sequences = new short[layerCounts[type]][][];
        trails = new short[layerCounts[type]][];
        trailOffsets = new short[layerCounts[type]][];
        shadowFrames = new short[layerCounts[type]][][];
        shadowBoxes = new short[layerCounts[type]][][];

        int step = 0;
        for (int j = 0; j < layerCounts[type]; j++) {
            // Each layer's file is read into a fresh 20000-byte buffer.
            byte[] data = new byte[20000];
            // The read position is a one-element array handed to each reader in turn, so the
            // arrays come one after another from the same buffer.
            int[] offset = {0};

            try {
                // step records how far this layer got, so the error line below names the read that
                // failed.
                step = 1;
                // For type 6 with an owner of type 1, 2, 5 or 9, every layer reads the same file
                // eff1_6_0, so all four layers share one set of tables; owner must be set before
                // this runs.
                if (type == 6 && (owner.type == 1 || owner.type == 2 || owner.type == 5 || owner.type == 9)) {
                    loadResourceBytes(data, new StringBuffer().append("eff1_").append(type).append("_").append(0).toString(), 0);
                } else {
                    loadResourceBytes(data, new StringBuffer().append("effect_").append(type).append("_").append(j).toString(), 0);
                }

                step = 2;
                hitboxes[j] = readShortArray(data, hitboxes[j], offset);
                step = 3;
                ranges[j] = readShortMatrix(data, ranges[j], offset);
                step = 4;
                sequences[j] = readShortMatrix(data, sequences[j], offset);

                step = 5;
                // Only types 3 and 4 carry trail data; for other types trails, trailOffsets and
                // shadowBoxes stay null per layer, so getShadowBox returns null for them.
                if (type == 4 || type == 3) {
                    trails[j] = readShortArray(data, trails[j], offset);
                    trailOffsets[j] = readShortArray(data, trailOffsets[j], offset);
                    shadowBoxes[j] = groupRuns(trailOffsets[j]);
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append(" error = Action_Car").append(type).append("_").append(j).append(" bug = ").append(step).toString());
            }
        }
    }

    public final void attach(Character parent, byte type, Point3 position) {
        // owner is set first because loadEffects reads owner.type for type 6.
        owner = parent;
        this.type = type;
        this.position = position.copy();

        // The tables must load before setFrame below, which reads sequences[direction].
        loadEffects(type);
        setupSprites(type);

        speed = 0;
        setFrame(0, true);

        // Only type 7 becomes active on attach; the other types wait for start.
        if (type == 7) {
            setActive(true);
        }
    }

    private void setupSprites(byte type) {
        switch (type) {
            case 1:
                setImage(0, iceImage);
                break;
            case 2:
            case 3:
            case 4:
                setImage(0, bombImage);
                break;
            case 5:
                setImage(0, wudiImage);
                break;
            case 6:
                setImage(0, fireImages[0][0]);
                setImage(1, fireImages[0][1]);
                break;
            case 7:
                setImage(0, gasImage);
                break;
            case 8:
                setImage(0, explosionImage);
                break;
            case 9:
                setImage(0, fxImage);
                break;
            case 10:
                setImage(0, mineImage);
                break;
            case 11:
                setImage(0, mocaImage);
                break;
        }

        setFlagForType(type);
    }

    public final void updateDirection(byte dir) {
        // An inactive effect ignores direction changes.
        if (!active) {
            return;
        }
        // Types 2, 3, 4 and 10 have a single layer, so any direction above 0 ends the effect
        // instead.
        if (dir > 0 && (type == 2 || type == 3 || type == 4 || type == 10)) {
            setActive(false);
            return;
        }
        // Types 1 and 9 have 6 layers and take any direction. The others take a direction below
        // their layer count, which keeps the layer index in range.
        if (type == 1 || type == 9 || dir < layerCounts[type]) {
            direction = dir;
            // reset is false, so phase is kept and the animation goes on at the same step in the
            // new layer's frame 0.
            setFrame(0, false);
        }
    }

    private void setFlagForType(byte type) {
        switch (type) {
            case 6:
                stage = 1;
                break;
        }
    }

    /**
     * Loads frame (0 to 2) of the current layer and reads the (length, sub-frame) pair at phase.
     * Example: phase 2 reads frameData[4] as frameLength and frameData[5] as subFrame, and range
     * becomes ranges[direction][subFrame].
     */
    private void setFrame(int frame, boolean reset) {
        if (type == 6 && currentFrame == frame) {
            return;
        }
        // Frames 3 and up are ignored, so the current frame stays.
        if (frame >= 3) {
            return;
        }

        currentFrame = frame;
        frameData = sequences[direction][frame];

        switch (type) {
            // Type 6 starts at the fifth pair (phase 4) unless reset asks for phase 0 below.
            case 6:
                phase = 4;
                break;
        }

        if (reset) {
            phase = 0;
        }

        frameLength = (byte) frameData[phase << 1];
        subFrame = (byte) frameData[(phase << 1) + 1];
        range = getRange(subFrame);
    }

    public final void setActive(boolean value) {
        // Only a real change passes on to Sprite.setActive and restarts the sub-frame at 0.
        if (active == value) {
            return;
        }
        super.setActive(value);
        subFrame = 0;
    }

    /**
     * Aims and launches the effect. dir picks the layer, and rank (or -1 to keep the earlier
     * target) indexes RaceScreen.rankings, whose first column holds a rival index or, when it
     * equals rivalCount, the player. Example: with rivalCount 5, an entry of 3 targets rivals[3]
     * and an entry of 5 targets the player.
     */
    public final void start(boolean activate, int dir, int rank) {
        if (dir > 0 && (type == 2 || type == 3 || type == 4 || type == 10)) {
            setActive(false);
            return;
        }
        // The && binds first. Types 1 and 9 always restart, while others restart only for a
        // direction below their layer count and a change in active state.
        if (type == 1 || type == 9 || dir < layerCounts[type] && activate != active) {
            direction = (byte) dir;
            if (rank != -1) {
                if (RaceScreen.rankings[rank][0] == RaceScreen.rivalCount) {
                    target = RaceScreen.player;
                    targetType = 1;
                } else {
                    target = RaceScreen.rivals[RaceScreen.rankings[rank][0]];
                    targetType = 0;
                }
            }

            setActive(activate);
            subFrame = 0;
            // The effect restarts from the owner's position; the offsets below raise its value.
            position = owner.position.copy();

            switch (type) {
                case 2:
                    riseStep = 2;
                    stepGrowth = 10;
                    position.value += 50;
                    speed = owner.speed;
                    break;
                case 3:
                case 4:
                    // targetType was set above, or kept from an earlier call, so a rival target
                    // starts 50 higher and climbs, while a player target only takes the owner's
                    // speed.
                    if (targetType == 0) {
                        riseStep = 2;
                        stepGrowth = 10;
                        position.value += 50;
                        speed = owner.speed;
                    } else {
                        speed = owner.speed;
                    }
                    break;
                case 9:
                    position.value += 50;
                    speed = owner.speed;
                    break;
                case 10:
                    position.value += 10;
                    speed = owner.speed;
                    break;
            }

            setFrame(0, true);
        }
    }

    /**
     * Runs one tick of the effect's behaviour; the rising types add delta to tickCounter.
     */
    public final void update(int delta) {
        if (!active) {
            return;
        }

        switch (type) {
            case 1:
                position = owner.position.copy();
                break;

            case 2:
                if (owner instanceof PlayerCar) {
                    // Each time more than 150 of delta has built up, position.value moves by
                    // riseStep, which then grows by 10. The steps run 2, 12, 22 and so on until
                    // value passes 320.
                    if (tickCounter > 150) {
                        position.value += riseStep;
                        riseStep += stepGrowth;
                        tickCounter = 0;
                    }

                    // Once it has risen past 320, every rival in the rankings takes a hit of 10;
                    // the player's entry is skipped.
                    if (position.value > 320) {
                        for (int i = 0; i < RaceScreen.rankings.length; i++) {
                            if (RaceScreen.rankings[i][0] != RaceScreen.rivalCount) {
                                RaceScreen.rivals[RaceScreen.rankings[i][0]].hit((byte) 10);
                            }
                        }
                        setActive(false);
                    }
                    tickCounter += delta;
                } else {
                    // An effect owned by a rival strikes at once: the player and every rival on a
                    // different team from the owner take a hit of 10, and the effect ends on this
                    // same tick.
                    for (int i = 0; i < RaceScreen.rankings.length; i++) {
                        if (RaceScreen.rankings[i][0] == RaceScreen.rivalCount || RaceScreen.rivals[RaceScreen.rankings[i][0]].team != owner.team) {
                            if (RaceScreen.rankings[i][0] == RaceScreen.rivalCount) {
                                RaceScreen.player.hit((byte) 10);
                            } else {
                                RaceScreen.rivals[RaceScreen.rankings[i][0]].hit((byte) 10);
                            }
                        }
                    }
                    setActive(false);
                }
                break;

            case 3:
            case 4:
                // A rival target is hit with 8 once the effect rises past 320; a player target
                // ends the effect on its first tick with no hit here.
                if (targetType == 0) {
                    if (tickCounter > 150) {
                        position.value += riseStep;
                        riseStep += stepGrowth;
                        tickCounter = 0;
                    }

                    if (position.value > 320) {
                        if (target != null) {
                            target.hit((byte) 8);
                        }
                        setActive(false);
                    }
                    tickCounter += delta;
                } else {
                    setActive(false);
                }
                break;

            case 5:
                position = owner.position.copy();
                break;

            case 6:
                position = owner.position.copy();
                speed = owner.speed;
                // The frame follows speed levels in pairs: levels 0 and 1 give frame 0, 2 and 3 give
                // frame 1, and 4 and 5 give frame 2. Higher levels ask for frame 3 or more, which
                // setFrame ignores, so frame 2 stays.
                setFrame(owner.speedLevel / 2, false);
                break;

            case 7:
                position = owner.position.copy();
                speed = owner.speed;
                break;

            case 8:
                position = owner.position.copy();
                // Ends once the target is gone or the animation has finished
                if (target == null || target.active) {
                    if (!finished) {
                        return;
                    }
                }
                setActive(false);
                break;

            case 9:
                position = owner.position.copy();
                break;

            case 10:
                // Type 10 stays where it was placed and ends only when its animation finishes.
                if (!finished) {
                    return;
                }
                setActive(false);
                break;

            case 11:
                position = owner.position.copy();
                speed = owner.speed;
                break;
        }
    }

    public final void draw(Graphics g) {
        if (!active) {
            return;
        }
        // Types 1 and 9 draw whenever they are active; the others draw only while owner.stage is 3
        // or less.
        if (type == 1 || type == 9 || owner.stage <= 3) {
            paintFrame(g);
        }
    }

    /**
     * Returns null for a layer without shadow frames; otherwise it indexes by the current
     * subFrame.
     */
    public final short[] getShadowFrame() {
        if (shadowFrames[direction] == null) {
            return null;
        }
        return shadowFrames[direction][subFrame];
    }

    /**
     * Only layers of types 3 and 4 have boxes, built from trailOffsets in loadEffects; the others
     * return null.
     */
    public final short[] getShadowBox() {
        if (shadowBoxes[direction] == null) {
            return null;
        }
        return shadowBoxes[direction][subFrame];
    }

    public final short[] getRange(byte frameId) {
        return ranges[direction][frameId];
    }

    /**
     * Returns a new array holding the five-short record at index. Example: index 2 copies elements
     * 10 to 14 of the layer's array; an index past the end makes arraycopy throw
     * ArrayIndexOutOfBoundsException.
     */
    public final short[] getHitbox(int index) {
        short[] box = new short[5];
        System.arraycopy(hitboxes[direction], index * 5, box, 0, box.length);
        return box;
    }
}
