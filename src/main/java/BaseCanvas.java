/*
 * Collects key, pointer and touch input for one screen and passes every event down a chain of
 * child canvases. Key events set pending bit flags taken from keyToFlag. commitState copies them
 * into the last* values that isPressed, isHeld and wasReleased read, so it must run once per frame
 * before input is read. setChild swaps the child, and clearState empties this canvas and its whole
 * chain.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends GameUtils {
    public boolean enabled;
    public boolean active;
    private BaseCanvas child;
    /**
     * Set by pressKey and cleared only by releaseKey or clearState, so a bit stays set while its
     * key is down.
     */
    private int pressedFlags;
    /**
     * Set by pressKey and cleared at every commitState, so a bit lasts for one committed frame
     * after the press.
     */
    private int heldFlags;
    private int releasedFlags;
    private int lastPressed;
    private int lastHeld;
    private int lastReleased;
    private int pointerX = -1;
    private int pointerY = -1;
    private int touchX = -1;
    private int touchY = -1;

    // Maps a key code to its bit flag
    public static int keyToFlag(int key) {
        // Keys 0 to 9 take bits 0x0001 to 0x0200 and star and pound take the next two, while codes
        // -1 to -7 take the bits above. -6 and -21 share a bit, as do -7 and -22. Other keys give
        // 0 and so change nothing.
        switch (key) {
            case Canvas.KEY_NUM0:
                return 0x0001;
            case Canvas.KEY_NUM1:
                return 0x0002;
            case Canvas.KEY_NUM2:
                return 0x0004;
            case Canvas.KEY_NUM3:
                return 0x0008;
            case Canvas.KEY_NUM4:
                return 0x0010;
            case Canvas.KEY_NUM5:
                return 0x0020;
            case Canvas.KEY_NUM6:
                return 0x0040;
            case Canvas.KEY_NUM7:
                return 0x0080;
            case Canvas.KEY_NUM8:
                return 0x0100;
            case Canvas.KEY_NUM9:
                return 0x0200;
            case Canvas.KEY_STAR:
                return 0x0400;
            case Canvas.KEY_POUND:
                return 0x0800;
            case -1:
                return 0x1000;
            case -2:
                return 0x2000;
            case -3:
                return 0x4000;
            case -4:
                return 0x8000;
            case -5:
                return 0x10000;
            case -6:
            case -21:
                return 0x20000;
            case -7:
            case -22:
                return 0x40000;
            default:
                return 0;
        }
    }

    /**
     * True only from the commit after a press event until the next commit.
     */
    public final boolean isHeld(int action) {
        return (lastHeld & action) != 0;
    }

    /**
     * Inclusive bounds test of the last pointer press; a hit clears the point, so one press
     * matches only one call.
     */
    public final boolean consumePointerPress(int x, int y, int width, int height) {
        if (pointerX <= x + width && pointerX >= x && pointerY >= y && pointerY <= y + height) {
            pointerX = -1;
            pointerY = -1;
            return true;
        }
        return false;
    }

    public final boolean wasReleased(int action) {
        return (lastReleased & action) != 0;
    }

    /**
     * True from the commit after a press until the commit after its release.
     */
    public final boolean isPressed(int action) {
        return (lastPressed & action) != 0;
    }

    /**
     * Inclusive bounds test; the touch point stays until clearState or a pointer press resets it.
     */
    public final boolean isTouchedIn(int x, int y, int width, int height) {
        return touchX >= x && touchX <= x + width && touchY >= y && touchY <= y + height;
    }

    public final void clearState() {
        pressedFlags = 0;
        heldFlags = 0;
        releasedFlags = 0;
        lastPressed = 0;
        lastHeld = 0;
        lastReleased = 0;
        pointerX = -1;
        pointerY = -1;
        touchX = -1;
        touchY = -1;
        if (child != null) {
            child.clearState();
        }
    }

    /**
     * The pending held and released bits start empty for the next frame, while pressed bits carry
     * over until their key is released.
     */
    public final void commitState() {
        lastPressed = pressedFlags;
        lastHeld = heldFlags;
        lastReleased = releasedFlags;
        heldFlags = 0;
        releasedFlags = 0;
    }

    public final void pressKey(int key) {
        int action = keyToFlag(key);
        heldFlags |= action;
        pressedFlags |= action;
        // Every event is passed down the child chain, so that chain must never loop back on
        // itself.
        if (child != null) {
            child.pressKey(key);
        }
    }

    public final void releaseKey(int key) {
        int action = keyToFlag(key);
        releasedFlags |= action;
        // Removes the key from the pressed bits so isPressed turns false at the next commit.
        pressedFlags &= ~action;
        if (child != null) {
            child.releaseKey(key);
        }
    }

    public final void setTouchPosition(int x, int y) {
        touchX = x;
        touchY = y;
        if (child != null) {
            child.setTouchPosition(x, y);
        }
    }

    public final void setPointerPosition(int x, int y) {
        pointerX = x;
        pointerY = y;
        // A pointer press drops any touch point, so isTouchedIn matches nothing until the next
        // touch.
        touchX = -1;
        touchY = -1;
        if (child != null) {
            child.setPointerPosition(x, y);
        }
    }

    /**
     * Every enable or disable also clears this canvas and its child chain.
     */
    public void setEnabled(boolean enabled) {
        clearState();
        this.enabled = enabled;
    }

    /**
     * The previous child is disabled, and so cleared, before the new one is enabled.
     */
    public final void setChild(BaseCanvas child) {
        if (this.child != null) {
            this.child.setEnabled(false);
            this.child = null;
        }
        if (child != null) {
            child.setEnabled(true);
            this.child = child;
        }
    }

    public void onVisibilityChanged(boolean show) {
        active = show;
    }

    /** Blocking work of a frame (loading); the start's game loop calls it. */
    public void updateState() {
    }

    /** Drawing and input of a frame; tick is the elapsed time in ms. */
    public void renderFrame(int tick, Graphics g) {
    }

    /** Drops input collected while paused, so the key that resumed is not read again. */
    public void onResume() {
        clearState();
    }
}
