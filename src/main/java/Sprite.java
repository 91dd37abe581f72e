import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite extends BaseCanvas {
    public Image[] images;
    public byte type, direction, frameLength, subFrame;
    public Point3 position;
    public int speed, phase, stage, riseStep;
    public boolean finished;
    public short[] frameData, range;

    // Frame record i: {image, x, y, w, h}
    public abstract short[] getHitbox(int index);

    // Parts of a subframe, 4 shorts each: frame, dx, dy, transform
    public abstract short[] getRange(byte frameId);

    public void setActive(boolean value) {
        active = value;
        finished = false;
    }

    public final void setImage(int index, Image image) {
        images[index] = image;
    }

    /**
     * Draws the parts of the current subframe relative to position, then steps the sequence:
     * frameData holds {length, subframe} per phase; past the last phase it wraps and sets finished.
     */
    public final void paintFrame(Graphics g) {
        // A null range draws nothing. Each part takes 4 shorts, so a range of length 8 draws two
        // parts.
        for (int i = 0; range != null && i < range.length / 4; i++) {
            short[] f = getHitbox(range[i * 4]);
            // The screen x is shifted by the scene scroll. The screen y is the ground z, less the
            // height value, plus the part offset, less the scene base.
            drawSprite(g, f, position.x + range[i * 4 + 1] - ForestScene.scrollOffset, position.z - position.value + range[i * 4 + 2] - ForestScene.baseOffset, range[i * 4 + 3], images[f[0]]);
        }
        // frameLength counts down once per paint. A new phase loads only when it reaches zero.
        if (frameData != null && --frameLength <= 0) {
            // Take frameData of length 6, which is three phases. Going from phase 2 to 3 gives 3 *
            // 2 + 1 = 7 >= 6, so it wraps to 0 and finished is set.
            if (++phase * 2 + 1 >= frameData.length) {
                phase = 0;
                finished = true;
            }
            // Both values come from the phase just chosen, so the wrap above must happen first.
            frameLength = (byte) frameData[phase * 2];
            subFrame = (byte) frameData[phase * 2 + 1];
            range = getRange(subFrame);
        }
    }
}
