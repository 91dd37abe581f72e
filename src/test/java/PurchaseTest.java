import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

public class PurchaseTest {
    private static final KartCanvas game = Run.game;

    static {
        // the SMS form goes back to the game's lcdui Canvas, which a test has to make
        new GameScreen(org.microemu.MIDletBridge.getCurrentMIDlet());
        // The layouts and the tap points in these tests assume this 240 by 320 screen.
        GameUtils.setScreenSize((short) 240, (short) 320);
    }

    /** The ready panel of a story race (mode 1), which offers the activation while unpaid. */
    private static MenuScreen readyPanel() {
        MenuScreen menu = Run.newGame();
        game.playerData.coins = 100;
        menu.mode = 1;
        menu.goToState((byte) 34);
        Run.frames(6);
        return menu;
    }

    /**
     * Set on the display's event thread and polled here, so it must be volatile.
     */
    private static volatile boolean handled;

    /**
     * Waits till the phone shows d and has handled the events this queued (the hideNotify of the
     * screen before must see d current; a paint of the game must not overlap the test's frames).
     */
    private static void shown(Displayable d) {
        Display display = Display.getDisplay(GameScreen.getCurrent().midlet);
        // The form is shown asynchronously, so this waits until it is current.
        while (display.getCurrent() != d) {
            Thread.yield();
        }
        // Each round waits for a runnable queued behind the pending events. The second round also
        // covers events the first ones queued.
        for (int i = 0; i < 2; i++) {
            handled = false;
            display.callSerially(new Runnable() {
                public void run() {
                    handled = true;
                }
            });
            while (!handled) {
                Thread.yield();
            }
        }
    }

    /** Confirms the panel of state, then sends the SMS form. */
    private static void send(MenuScreen menu, int state) {
        assertEquals(state, menu.defaultState);
        assertTrue(BaseScreen.getLayer("sms").visible);
        Run.key(-6);
        shown(menu.promptForm);
        // The send command is fired directly, which submits the form without any UI.
        menu.promptForm.commandAction(menu.promptForm.send, menu.promptForm);
        shown(GameScreen.getCurrent());
        Run.frames(6);
        assertFalse(BaseScreen.getLayer("sms").visible);
    }

    @After
    public void unpaid() {
        // The config is saved unpaid so that the next test loads it unpaid.
        CodeSender.paid = false;
        game.saveVersion = 0;
        game.saveConfig();
    }

    @Test
    public void unpaidAnswerReturnsToTheReadyPanelAndBackFromTheActivationLeavesToTheHub() {
        MenuScreen menu = readyPanel();
        Run.key(-5);
        // The offer text is string 185, then 179 formatted with 8, 2 and 4, then string 180.
        assertEquals(GameUtils.getString(185) + GameUtils.formatString(179, new int[] {8, 2, 4}) + GameUtils.getString(180),
                BaseScreen.getLayer("sms").getChild("ta0").text);
        send(menu, 113);
        assertEquals(34, menu.defaultState);
        // An unpaid answer grants nothing: saveVersion and coins are unchanged.
        assertEquals(0, game.saveVersion);
        assertEquals(100, game.playerData.coins);
        Run.key(-5);
        assertEquals(113, menu.defaultState);
        Run.key(-7);
        assertEquals(112, menu.defaultState);
    }

    @Test
    public void paidAnswerGrantsEachReward() {
        CodeSender.paid = true;
        MenuScreen menu = readyPanel();
        PlayerData p = game.playerData;
        Run.key(-5);
        send(menu, 113);
        assertEquals(1, game.saveVersion);
        // Activation sets saveVersion 1 and adds 5000 coins: 100 becomes 5100.
        assertEquals(5100, p.coins);
        assertEquals(34, menu.defaultState);

        Run.key(-3);
        Run.frames(8);
        Run.key(-5);
        assertEquals(96, menu.defaultState);
        Run.key(-5);
        send(menu, 116);
        // State 116 grants a bonus of 10. State 114 then adds 10000 coins.
        assertEquals(10, p.bonus);
        Run.key(-4);
        Run.key(-5);
        send(menu, 114);
        assertEquals(15100, p.coins);
        assertEquals(96, menu.defaultState);

        // From synthesis, message 212 offers to buy. State 115 grants one item 16.
        menu.goToState((byte) 84);
        Run.key(-5);
        Run.key(-5);
        Run.frames(5);
        Run.key(-5);
        assertEquals(GameUtils.getString(212), BaseScreen.getLayer("mb").getChild("ta0").text);
        Run.key(-5);
        send(menu, 115);
        assertEquals(1, p.getItemCount((short) 16));
        assertEquals(84, menu.defaultState);
    }
}
