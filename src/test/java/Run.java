import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Test helper: runs KartCanvas as GameScreen does, a frame at a time. */
final class Run {
    /**
     * Each launch helper below restarts this same shared instance, so all test classes share one
     * game.
     */
    static final KartCanvas game;
    static final Graphics g;

    static {
        Phone.start();
        GameUtils.setScreenSize((short) 240, (short) 320);
        game = KartCanvas.getInstance();
        g = Image.createImage(240, 320).getGraphics();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.updateState();
            game.renderFrame(66, g);
            // The pointer is reset to -1, -1 after every frame, so a tap is seen for one frame
            // only.
            game.setPointerPosition(-1, -1);
        }
    }

    /**
     * A key press spans two frames: one with the key held, then one after its release.
     */
    static void key(int code) {
        game.pressKey(code);
        frames(1);
        game.releaseKey(code);
        frames(1);
    }

    static void tap(int x, int y) {
        game.setPointerPosition(x, y);
        game.renderFrame(66, g);
        frames(1);
    }

    /** From launch to the cover menu (KartCanvas state 10, MenuScreen current), sound off. */
    static MenuScreen toCover() {
        game.onVisibilityChanged(true);
        frames(60);
        // '0' passes the caution screen (state 5). Then -7, the right soft key, chooses sound off.
        key('0');
        key(-7);
        frames(3);
        return (MenuScreen) game.gameState;
    }

    /** A new game in slot 0 made through the keys, ending on the hub (112). */
    static MenuScreen newGame() {
        // Hidden first, so the toCover call runs the launch again from the start.
        game.onVisibilityChanged(false);
        toCover();
        frames(10);
        key(-5);
        frames(15);
        // A first byte of 0 marks slot 0 unused, so the keys make a new game rather than load one.
        game.slots[0][0] = 0;
        game.playerData = null;
        key(-5);
        frames(24);
        key(-5);
        frames(18);
        key(-5);
        // The tap at 50, 175 answers Yes on the message box.
        tap(50, 175);
        frames(9);
        key(-5);
        frames(6);
        MenuScreen menu = (MenuScreen) game.gameState;
        org.junit.Assert.assertEquals(112, menu.defaultState);
        return menu;
    }
}
