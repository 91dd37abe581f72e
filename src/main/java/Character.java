import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A kart racer that loads its frames and effect layers, counts down its effect clocks, and moves
 * along the track in update.
 */
public abstract class Character extends Sprite {
    // Freeze clock in ms: a freeze sets it to 0 and the race runs it up to 2000 (snow)
    public static int cooldown = 2000;
    // Effect time in ms of item kinds 0..8 (3 shield, 5 fog, 6 curse, 7 lightning, 8 freeze)
    static final short[] TIMES = {0, 0, 0, 5000, 0, 4000, 5000, 3000, 2000};
    public short distance;
    public int finishTime, team, speedLevel;
    public byte mode, rank;
    public Assets[] parts;
    // ms left of [0] shield, [1] curse (reversed steering), [2] slowdown
    public int[] counts;
    short[] frames;
    short[][] layouts;
    int timer, level, maxSpeed, rest;

    public void setup(int type, Point3 pos, int stageLevel) {
        this.type = (byte) type;
        position = pos;
        level = stageLevel;
    }

    // Loads the kart (zs_<type> frames, zs<type> image, nan/nv drivers) and the effect layers
    final void reset(int row) {
        // The whole zs_<type> resource has to fit in 200 bytes. offset is shared, so
        // readShortMatrix continues where readShortArray stopped.
        byte[] data = new byte[200];
        int[] offset = {0};
        loadResourceBytes(data, "zs/zs_" + type, 0);
        frames = readShortArray(data, frames, offset);
        layouts = readShortMatrix(data, layouts, offset);
        images = new Image[] {ImageLoader.loadImage("zs" + type), loadImage((byte) 5, "nan"), loadImage((byte) 5, "nv")};
        // A row past the end of the layout table leaves range as it was.
        if (row < layouts.length) {
            range = layouts[row];
        }
        // Index 0 is never filled. Every loop over parts starts at 1.
        parts = new Assets[12];
        for (int i = 1; i < 12; i++) {
            parts[i] = new Assets();
            parts[i].attach(this, (byte) i, position);
        }
        counts = new int[3];
        distance = 0;
        finishTime = speed = rest = stage = 0;
        mode = 0;
        active = true;
    }

    // Lane offset (pixels at the player's row) to screen x on the road row at screen y z
    static int roadX(int z, int lane) {
        // z is clamped to the 207 road rows, 0..206. lane is scaled by width / 512, so with width
        // 200 and z 213 (row 100), lane 256 gives currentX + 100 + 100, which is the right edge of
        // that row.
        int r = Math.max(0, Math.min(206, z - 113));
        return LapTransition.currentX[r] + LapTransition.widths[r] / 2 + lane * LapTransition.widths[r] / 512;
    }

    // 1 racing, 2 hit, 3 frozen, 7 boost, 12 finished, 0 held
    public void goToState(byte state) {
        mode = state;
        // A hit lasts 1000 ms. Every other state gets 2000 ms, but update only counts the timer
        // down in states 2, 3 and 7.
        timer = state == 2 ? 1000 : 2000;
        // Layer 6 runs only while boosting and layer 1 only while frozen. start(false, ...)
        // switches them off when another state is entered.
        parts[6].start(state == 7, 0, -1);
        parts[1].start(state == 3, 0, -1);
    }

    public void setAction(byte steer) {
        parts[11].start(steer != 0, 0, -1);
    }

    public int getCount(int i) {
        return counts[i];
    }

    public void hit(byte t) {
        // A shielded kart or one that has finished (mode 12) ignores hits.
        if (counts[0] <= 0 && mode != 12) {
            parts[t].start(true, 0, -1);
            goToState((byte) 2);
        }
    }

    public void applyEvent(int kind, int time, byte userTeam) {
        // Events from the kart's own team are ignored, and so are events reaching shielded or
        // finished karts.
        if (userTeam == team || counts[0] > 0 || mode == 12) {
            return;
        }
        if (kind == 8) {
            goToState((byte) 3);
            // timer is set after goToState so the freeze lasts the event's time instead of the
            // 2000 ms that goToState sets.
            timer = time;
        } else if (kind == 5 && this == RaceScreen.player) {
            RaceScreen.player.cloudX = time;
        } else {
            // Kind 6 fills the curse clock. Every other kind that reaches this line fills the
            // slowdown clock.
            counts[kind == 6 ? 1 : 2] = time;
        }
    }

    final void useItem(int k) {
        if (k == 0) {
            goToState((byte) 7);
        } else if (k < 3) {
            // red bomb at the car ahead, purple at the leader; the leader aims at the second
            parts[k + 2].start(true, 0, rank > 0 ? (k == 1 ? rank - 1 : 0) : 1);
        } else if (k == 3) {
            // The shield also ends any curse at once.
            counts[0] = TIMES[3];
            counts[1] = 0;
        } else if (k == 4) {
            parts[2].start(true, 0, -1);
        } else if (k == 7 && this == RaceScreen.player) {
            RivalCar.boostTimer = TIMES[7];
        } else {
            if (k == 8) {
                cooldown = 0;
            }
            // The remaining kinds go to the race with their time from TIMES and the sender's team.
            // Kind 8 has already restarted the shared freeze clock above.
            Pickup.race.applyEvent(rank, new short[] {(short) k, TIMES[k], -1}, (byte) team);
        }
    }

    public void update(int dt) {
        for (int i = 1; i < 12; i++) {
            parts[i].update(dt);
        }
        for (int i = 0; i < 3; i++) {
            // Clocks only count while positive, so they can end slightly below 0 and stay there
            // until set again.
            if (counts[i] > 0) {
                counts[i] -= dt;
            }
        }
        // Layers 5 (shield) and 9 (slowdown) are restarted only when their running state no longer
        // matches the clock, not every frame.
        if (counts[0] > 0 != parts[5].active) {
            parts[5].start(counts[0] > 0, 0, -1);
        }
        if (counts[2] > 0 != parts[9].active) {
            parts[9].start(counts[2] > 0, 0, -1);
        }
        if ((mode == 2 || mode == 3 || mode == 7) && (timer -= dt) <= 0) {
            goToState((byte) 1);
        }
        int top = mode == 7 ? 230 : mode == 1 ? maxSpeed : 0;
        if (counts[2] > 0) {
            // The slowdown halves the target. For example, a boost top of 230 becomes 115.
            top >>= 1;
        }
        // Hit and frozen karts stop at once. Otherwise speed climbs dt/8 toward top and falls
        // twice as fast. With dt 66 that is +8 or -16 per frame.
        speed = mode == 2 || mode == 3 ? 0 : speed < top ? Math.min(top, speed + dt / 8) : Math.max(top, speed - dt / 4);
        if (mode == 1 || mode > 6) {
            // distance moves speed units a second and stops at exactly the race length
            rest += speed * dt;
            distance = (short) Math.min(ForestScene.trackLayer.getPatternLength() * 207 * Pickup.race.totalLaps, distance + rest / 1000);
            // rest keeps the remainder below one distance unit, so slow speeds still add up. For
            // example, speed 10 over 66 ms adds 660, which only moves distance once rest reaches
            // 1000.
            rest %= 1000;
        }
        // Maps speed 0..230 onto levels 0..5. For example, 230 * 6 / 231 = 5.
        speedLevel = speed * 6 / 231;
        // stage 0 means the kart is inside screen rows 61..339. draw only paints the kart frame
        // then.
        stage = position.z > 60 && position.z < 340 ? 0 : 4;
    }

    public void draw(Graphics g) {
        if (stage == 0) {
            paintFrame(g);
        }
        // The loop stops at 10, so layer 11 (steering) is updated but not drawn here.
        for (int i = 1; i < 11; i++) {
            parts[i].draw(g);
        }
    }

    // Frees the kart and its effect layers at the end of the race
    public void drawLayers() {
        parts = null;
        images = null;
        frames = null;
        layouts = null;
    }

    public short[] getHitbox(int index) {
        short[] f = new short[5];
        // frames holds 5 shorts per hitbox, so index n starts at n * 5.
        System.arraycopy(frames, index * 5, f, 0, 5);
        return f;
    }

    public short[] getRange(byte frameId) {
        return layouts[frameId];
    }
}
