/*
 * Checks the save slot screen end to end. toSlots relaunches and goes from the cover to state 16,
 * and card reads one slot's card under the savedata layer. The first test makes a game in slot 0
 * through the keys and checks the slot record. It then relaunches and loads the game back into a
 * new PlayerData. The second writes slot 2 directly and saves the config, deletes it with key '0'
 * and a confirming tap, then shows that an empty slot can't be deleted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveSlotTest {
    private static final KartCanvas game = Run.game;

    /** Launches afresh and goes from the cover's page 0 to the save slots (state 16). */
    private static MenuScreen toSlots() {
        // Hiding first makes toCover start again from launch.
        game.onVisibilityChanged(false);
        Run.toCover();
        Run.frames(10);
        Run.key(-5);
        Run.frames(15);
        MenuScreen menu = (MenuScreen) game.gameState;
        assertEquals(16, menu.defaultState);
        return menu;
    }

    private static UiNode card(int slot, String child) {
        return BaseScreen.getLayer("savedata").getChild("st" + slot).getChild(0).getChild(child);
    }

    @Test
    public void newGameInSlot0IsSavedAndLoadsAfterARestart() {
        MenuScreen menu = toSlots();
        // A first byte of 0 marks slot 0 as empty, so fire starts a new game there instead of
        // loading one.
        game.slots[0][0] = 0;
        Run.key(-5);
        Run.frames(15);
        assertEquals(17, menu.defaultState);
        Run.frames(9);
        // These keys set the two fields shown as "04" and "03" before they are confirmed.
        for (int i = 0; i < 3; i++) {
            Run.key(-2);
        }
        Run.key(-4);
        Run.key(-2);
        Run.key(-2);
        assertEquals("04", BaseScreen.getLayer("g5").getChild("st1").codes);
        assertEquals("03", BaseScreen.getLayer("g5").getChild("st2").codes);
        assertEquals(10, BaseScreen.getLayer("newdata").getChild("st0").getChild(0).getChild("st7").img);
        Run.key(-5);
        Run.frames(9);
        assertEquals(18, menu.defaultState);
        Run.frames(9);
        Run.key(-3);
        Run.key(-5);
        Run.tap(50, 175);
        Run.frames(9);
        assertEquals(19, menu.defaultState);
        byte id = game.slots[0][1];
        // The slot record is a used flag, the id as the game chose it, and two bytes of 3 that
        // match the month and day loaded later.
        assertArrayEquals(new byte[] {1, id, 3, 3}, game.slots[0]);
        Run.key(-5);
        assertEquals(112, menu.defaultState);

        PlayerData made = game.playerData;
        // Relaunching before loading makes the data come from storage, and assertNotSame confirms
        // a new object.
        menu = toSlots();
        assertEquals(GameUtils.formatString(9, new int[] {4, 3}), card(0, "st9").text);
        assertEquals(10, card(0, "st8").img);
        Run.key(-5);
        Run.frames(15);
        assertEquals(21, menu.defaultState);
        PlayerData loaded = game.playerData;
        assertNotSame(made, loaded);
        assertEquals(3, loaded.month);
        assertEquals(3, loaded.day);
        assertEquals(1, loaded.sex);
        assertEquals(0, loaded.getZodiac());
        assertEquals(0, loaded.currentKart);
        assertEquals(1, loaded.kartStates[0]);
        assertEquals(1, loaded.getKartCount());
        assertEquals(0, loaded.car.type);
        Run.key(-5);
        assertEquals(112, menu.defaultState);
    }

    @Test
    public void key0DeletesAUsedSlotAfterYesAndRefusesAnEmptyOne() {
        toSlots();
        // saveConfig stores the hand-written slot, and the next toSlots relaunch reads it back.
        game.slots[2] = new byte[] {1, 9, 6, 30};
        game.saveConfig();
        toSlots();
        // Key -1 moves the cursor to slot 2, as the delete shows, and '0' asks for confirmation.
        Run.key(-1);
        Run.key('0');
        assertEquals(GameUtils.getString(233), BaseScreen.getLayer("mb").getChild("ta0").text);
        Run.tap(50, 175);
        assertEquals(0, game.slots[2][0]);
        assertEquals(GameUtils.getString(8), card(2, "st9").text);

        // A further relaunch shows the deletion was stored, and that the empty slot is refused
        // with a message instead of deleted.
        toSlots();
        assertEquals(0, game.slots[2][0]);
        Run.key(-1);
        Run.key('0');
        assertTrue(BaseScreen.getLayer("mb").visible);
        assertEquals("\u65e0\u5b58\u6863\u53ef\u5220\u9664", BaseScreen.getLayer("mb").getChild("ta0").text);
    }
}
