/*
 * Exercises the game menu's six entries and checks the player's items, coins, counters and
 * equipped slots after each purchase, sale, synthesis or equip. open starts a new game, sets the
 * coins, switches the menu to mode 4 and state 80, moves to the entry with -3 presses and confirms
 * into state 81 + entry. message reads the mb layer's ta0 text, or null while mb is hidden, and
 * confirm is a -5 press followed by six frames. lock resets saveVersion after each test, since
 * some tests set it to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MenuScreensTest {
    private static final KartCanvas game = Run.game;

    /** Opens the game menu as the hub's entry 2 does, then its entry (0..5) by the keys. */
    private static MenuScreen open(int entry, int coins) {
        MenuScreen menu = Run.newGame();
        game.playerData.coins = coins;
        menu.mode = 4;
        menu.goToState((byte) 80);
        Run.frames(6);
        for (int i = 0; i < entry; i++) {
            Run.key(-3);
            Run.frames(8);
        }
        Run.key(-5);
        Run.frames(6);
        // e.g. entry 5 lands in 86, the shop state that the money panel also returns to.
        assertEquals(81 + entry, menu.defaultState);
        return menu;
    }

    private static String message() {
        UiNode mb = BaseScreen.getLayer("mb");
        return mb.visible ? mb.getChild("ta0").text : null;
    }

    private static void confirm() {
        Run.key(-5);
        Run.frames(6);
    }

    @After
    public void lock() {
        game.saveVersion = 0;
    }

    @Test
    public void astroBoardBuysAHoleAndSetsThenReplacesAStone() {
        MenuScreen menu = open(0, 150);
        PlayerData p = game.playerData;
        confirm();
        confirm();
        // Holding -3 for 12 frames moves the cursor by only one, to 1.
        game.pressKey(-3);
        Run.frames(12);
        game.releaseKey(-3);
        Run.frames(1);
        assertEquals(1, menu.cursor);
        confirm();
        assertEquals(GameUtils.getString(238), message());
        confirm();
        // Buying the hole costs 100 coins (150 to 50) and sets slot 6 of items[1] to -2.
        assertEquals(-2, p.items[1][6]);
        assertEquals(50, p.coins);
        // The stone id is 4 times items[1][2]; owning that stone and the next one lets the board
        // set one and then replace it.
        int stone = 4 * p.items[1][2];
        p.addItem(stone, 1);
        p.addItem(stone + 1, 1);
        confirm();
        assertTrue(BaseScreen.getLayer("stse").visible);
        confirm();
        // Setting a stone takes it out of the bag; replacing it first asks through mb, then puts
        // stone + 1 in the slot.
        assertEquals(stone, p.items[1][6]);
        assertEquals(0, p.getItemCount((short) stone));
        confirm();
        confirm();
        assertEquals("\u66ff\u6362\u5b9d\u77f3\u5c06\u4f7f\u539f\u5b9d\u77f3\u6d88\u5931,\u662f\u5426\u66ff\u6362?", message());
        confirm();
        assertEquals(stone + 1, p.items[1][6]);
        Run.key(-7);
        assertEquals(80, menu.defaultState);
    }

    @Test
    public void shopSellsAStoneAndADressThatTheBookEquips() {
        MenuScreen menu = open(5, 1000);
        PlayerData p = game.playerData;
        confirm();
        confirm();
        // Stone 0 costs 30 coins (1000 to 970). After three -2 presses a dress costing 500 sets
        // progress[0][0] and shows message 269.
        assertEquals(1, p.getItemCount((short) 0));
        assertEquals(970, p.coins);
        confirm();
        for (int i = 0; i < 3; i++) {
            Run.key(-2);
        }
        confirm();
        confirm();
        assertEquals(1, p.progress[0][0]);
        assertEquals(470, p.coins);
        assertEquals(GameUtils.getString(269), message());
        Run.key(-4);
        confirm();
        // Declining with -4 leaves slotA at -1. Two -3 presses in the menu reach state 82, the
        // book, where two confirms equip the dress into slotA 0.
        assertEquals(-1, p.slotA);
        Run.key(-7);
        Run.frames(6);
        Run.key(-3);
        Run.frames(8);
        Run.key(-3);
        Run.frames(8);
        confirm();
        assertEquals(82, menu.defaultState);
        Run.frames(6);
        confirm();
        confirm();
        assertEquals(0, p.slotA);
        assertEquals(GameUtils.getString(256), BaseScreen.getLayer("book").getChild("st17").text);
    }

    @Test
    public void shopTapsOnTheYesSpotBuyOnlyWhereThereIsAYesButton() {
        open(5, 1000);
        PlayerData p = game.playerData;
        for (int i = 0; i < 3; i++) {
            Run.key(-2);
        }
        confirm();
        // A tap at 50,175 acts as yes where the message has one: it equips the dress. Later, on
        // message 255, the same tap only closes the message and the coins stay at 470.
        Run.tap(50, 175);
        Run.frames(6);
        assertEquals(GameUtils.getString(269), message());
        Run.tap(50, 175);
        assertEquals(0, p.slotA);
        confirm();
        for (int i = 0; i < 3; i++) {
            Run.key(-1);
        }
        confirm();
        confirm();
        assertEquals("the stone after a dress equipped by a tap", 1, p.getItemCount((short) 0));
        assertEquals(470, p.coins);
        confirm();
        for (int i = 0; i < 3; i++) {
            Run.key(-2);
        }
        confirm();
        assertEquals(GameUtils.getString(255), message());
        Run.tap(50, 175);
        assertEquals(null, message());
        assertEquals(470, p.coins);
    }

    @Test
    public void theBookShowsStoneZeroAfterAnOddNumberOfDresses() {
        open(1, 0);
        short[][] dresses = game.dresses;
        // dresses is cut to 7 entries, an odd count, and restored in finally for the other tests.
        game.dresses = new short[7][];
        System.arraycopy(dresses, 0, game.dresses, 0, 7);
        try {
            game.playerData.progress[0] = new byte[7];
            // With progress[0] all zeroes and progress[1][0] at 1, four -4 page turns reach the
            // page whose first cell must name stone 0 by its strings stone[2] and stone[1].
            game.playerData.progress[1][0] = 1;
            Run.frames(6);
            confirm();
            for (int i = 0; i < 4; i++) {
                Run.key(-4);
                Run.frames(10);
            }
            short[] stone = game.stones[0];
            assertEquals(GameUtils.getString(stone[2]) + GameUtils.getString(stone[1]),
                    BaseScreen.getLayer("book").getChild("st9").getChild(0).getChild("st0").text);
        } finally {
            game.dresses = dresses;
        }
    }

    @Test
    public void bagSellsStonesWithTheNumberPicker() {
        MenuScreen menu = open(2, 0);
        game.playerData.addItem(0, 3);
        Run.key(-7);
        Run.frames(6);
        confirm();
        assertEquals(83, menu.defaultState);
        Run.key(-6);
        Run.frames(5);
        Run.key(-1);
        confirm();
        // One of three stones is left and the coins rose from 0 to 30, so two were sold at 15
        // each.
        assertEquals(1, game.playerData.getItemCount((short) 0));
        assertEquals(30, game.playerData.coins);
    }

    @Test
    public void synthesisUsesTheRecipeAndTheFeeAndKeepsTheLevelLock() {
        MenuScreen menu = open(3, 300);
        PlayerData p = game.playerData;
        p.addItem(0, 3);
        p.addItem(4, 2);
        confirm();
        confirm();
        assertTrue(BaseScreen.getLayer("syn").visible);
        confirm();
        // Three of stone 0 and two of stone 4 make one stone 16 for a 200-coin fee (300 to 100);
        // both inputs are used up and counters[4] goes to 1.
        assertEquals(1, p.getItemCount((short) 16));
        assertEquals(0, p.getItemCount((short) 0) + p.getItemCount((short) 4));
        assertEquals(100, p.coins);
        assertEquals(1, p.counters[4]);
        confirm();
        confirm();
        Run.key(-2);
        Run.key(-2);
        confirm();
        // A further try, on the recipe two -2 presses down, shows message 200 and stays in state
        // 84.
        assertEquals(GameUtils.getString(200), message());
        assertEquals(84, menu.defaultState);
    }

    @Test
    public void trophiesShowTheCountersAndBackLeavesThroughTheMenu() {
        MenuScreen menu = open(4, 0);
        game.playerData.counters[0] = 3;
        game.playerData.counters[5] = 1;
        Run.key(-7);
        Run.frames(6);
        confirm();
        // counters[0] shows as "3" in st8 and counters[5] as "1/8" in st13. Two -7 presses back
        // out to 80 and then to 112.
        assertEquals("3", BaseScreen.getLayer("trophy").getChild("st8").text);
        assertEquals("1/8", BaseScreen.getLayer("trophy").getChild("st13").text);
        Run.key(-7);
        Run.frames(6);
        assertEquals(80, menu.defaultState);
        Run.key(-7);
        Run.frames(6);
        assertEquals(112, menu.defaultState);
    }

    @Test
    public void kartSkinsAreBehindTheActivationAndCost8000() {
        MenuScreen menu = Run.newGame();
        game.playerData.coins = 9000;
        // While locked, -4 keeps the cursor at 0. Once unlocked it opens 96, where two more -4
        // presses and two confirms set kartStates[0] to 1 and take 8000 coins.
        assertTrue(BaseScreen.getLayer("lock").visible);
        Run.key(-4);
        Run.frames(8);
        assertEquals(0, menu.cursor);
        game.saveVersion = 1;
        Run.key(-4);
        Run.frames(8);
        confirm();
        assertEquals(96, menu.defaultState);
        Run.key(-4);
        Run.key(-4);
        confirm();
        confirm();
        assertEquals(1, game.playerData.kartStates[0]);
        assertEquals(1000, game.playerData.coins);
        Run.key(-7);
        assertEquals(112, menu.defaultState);
    }

    @Test
    public void tooLittleMoneyOpensTheMoneyPanelAndBackReturnsToTheShop() {
        MenuScreen menu = open(5, 0);
        confirm();
        confirm();
        // With 0 coins the buy shows message 211. Confirming opens the money panel 114, whose ta0
        // starts with string 246, and -7 returns to the shop state 86.
        assertEquals(GameUtils.getString(211), message());
        confirm();
        assertEquals(114, menu.defaultState);
        assertTrue(BaseScreen.getLayer("sms").getChild("ta0").text.startsWith(GameUtils.getString(246)));
        Run.key(-7);
        assertEquals(86, menu.defaultState);
    }
}
