/*
 * Drives whole races through Run's frame loop and checks what a player sees and is paid. start()
 * relaunches to the cover, puts a fresh PlayerData with a new car into slot 1, and stores mode,
 * subState and track on the menu. It then switches KartCanvas to state 13 and steps frames until
 * the race leaves its countdown. Each test then feeds keys and frames and asserts how
 * race.defaultState moves between racing (1), finished (2), pause (7) and the later panels.
 * RaceScreen.player and rivals are static, so every test begins with start() to replace them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    private static final KartCanvas game = Run.game;

    /** A new game as the star-car screen makes it, then KartCanvas state 13 with the menu's packet. */
    private static RaceScreen start(int mode, int subState) {
        // Hiding first makes toCover's onVisibilityChanged(true) restart from launch, whatever
        // state the last test left.
        game.onVisibilityChanged(false);
        MenuScreen menu = Run.toCover();
        game.playerData = new PlayerData();
        PlayerCar car = new PlayerCar();
        car.setup(game.playerData.getZodiac(), new Point3(120, 0, 280), 2);
        game.playerData.car = car;
        // Slot 1 receives the results; the first test reloads them through game.slots[1][1].
        game.updateSlot(1);
        menu.mode = (byte) mode;
        menu.subState = (byte) subState;
        menu.track = 0;
        game.setState((byte) 13);
        Run.frames(1);
        RaceScreen race = (RaceScreen) game.gameState;
        // Allows up to 60 frames of countdown, and every one of them must leave the player at
        // distance 0.
        for (int i = 0; i < 60 && race.defaultState != 1; i++) {
            assertEquals("no move in the countdown", 0, RaceScreen.player.distance);
            Run.frames(1);
        }
        assertEquals(1, race.defaultState);
        return race;
    }

    private static int raceLength(RaceScreen race) {
        // The full distance of the race; for example, a pattern length of 10 over 3 laps gives 10
        // * 207 * 3 = 6210. The finishing distance is asserted to equal it exactly.
        return ForestScene.trackLayer.getPatternLength() * 207 * race.totalLaps;
    }

    @Test
    public void aRaceDrivenToItsFinishRanksPaysFromTheStageTableAndReturnsToTheMenu() {
        RaceScreen race = start(1, 0);
        PlayerCar p = RaceScreen.player;
        assertEquals(5, RaceScreen.rivals.length);
        int[] rivalStart = new int[5];
        for (int i = 0; i < 5; i++) {
            rivalStart[i] = RaceScreen.rivals[i].distance;
        }
        int x = p.position.x;
        game.pressKey(-3);
        Run.frames(8);
        game.releaseKey(-3);
        assertTrue("LEFT steers", p.position.x < x);
        // Puts item 1 with one use in the first item slot, so that fire has something to throw.
        // Using it sets the slot to -1.
        p.slotData[0][0] = 1;
        p.slotData[0][1] = 1;
        Run.key(-5);
        assertEquals("fire uses the item", -1, p.slotData[0][0]);
        assertTrue("red bomb thrown", p.parts[3].active);
        // lap is the length of one lap, the modulus for the flag window below.
        int held = 0, flagged = 0, lap = raceLength(race) / race.totalLaps;
        for (int i = 0; i < 3000 && race.defaultState == 1; i++) {
            if (LapTransition.isActive()) {
                flagged++;
                // Flags may show only from 40 before a lap line to 46 after it. For example, with
                // lap 2070 and distance 2060, (2060 + 40) % 2070 = 30 < 87.
                assertTrue("flags only while passing the line", (p.distance + 40) % lap < 87);
            }
            // keep to the middle of the road; nitro when the gauge is full
            int c = Character.roadX(280, 0), k = p.position.x < c - 8 ? -4 : p.position.x > c + 8 ? -3 : 0;
            // A key is pressed or released only when the steering direction changes, so a held key
            // is not pressed again every frame.
            if (k != held) {
                game.releaseKey(held);
                game.pressKey(held = k);
            }
            // The gauge may be fired only while it is full and the car is in mode 1. Afterwards it
            // must read below 10.
            if (p.getProgress() == p.getMaxProgress() && p.mode == 1) {
                Run.key(-1);
                assertTrue("nitro", p.getProgress() < 10);
            }
            Run.frames(1);
        }
        game.releaseKey(held);
        assertEquals("finished", 2, race.defaultState);
        assertTrue("flags at the lap lines", flagged > 1);
        assertEquals(raceLength(race), p.distance);
        // The finish time is one 66 ms frame less than the last elapsedTime, so it is taken the
        // frame before the loop stops.
        assertEquals(race.elapsedTime - 66, p.finishTime);
        assertTrue("coins picked up", p.lapsDone[0] > 0);
        for (int i = 0; i < 5; i++) {
            // Every rival must have covered more than 5000 beyond its starting distance.
            assertTrue("rival " + i + " drove", RaceScreen.rivals[i].distance > rivalStart[i] + 5000);
        }
        int coins = game.playerData.coins;
        Run.key(-5);
        assertEquals(5, race.defaultState);
        UiNode row = BaseScreen.getLayer("rs").getChild("st" + p.rank).getChild(0);
        assertEquals(GameUtils.getString(13 + p.type), row.getChild("st1").text);
        Run.key(-5);
        assertEquals(10, race.defaultState);
        assertEquals(p.lapsDone[0] + "/" + p.lapsTotal[0], BaseScreen.getLayer("recount").getChild("st3").text);
        Run.key(-5);
        assertEquals(6, race.defaultState);
        ResourceLoader stage = ResourceLoader.getInstance();
        assertTrue(stage.load("/Data/script/stage", "2d"));
        // The prize is the stage table's first value times a per-rank tenth, with integer
        // division. For example, a value of 500 at rank 2 gives 500 * 7 / 10 = 350.
        int prize = stage.data[0][0] * new int[] {10, 8, 7, 5, 3, 1}[p.rank] / 10;
        stage.release();
        assertEquals(coins + prize, game.playerData.coins);
        assertEquals("a prize stone", 1, game.playerData.itemCount);
        Run.key(-5);
        assertEquals(10, game.state);
        assertTrue(game.gameState instanceof MenuScreen);
        assertEquals("next story stage", 1, game.playerData.stage);
        // Loading into a new PlayerData shows that the finish was written to storage, not only
        // kept in memory.
        PlayerData saved = new PlayerData();
        assertTrue(saved.load(game.slots[1][1]));
        assertEquals(coins + prize, saved.coins);
        assertEquals(1, saved.raceCount);
    }

    @Test
    public void pauseFreezesTheRaceShowsHelpAndGivingUpReturnsWithoutPrize() {
        RaceScreen race = start(5, 0);
        Run.frames(20);
        Run.key(-6);
        assertEquals(7, race.defaultState);
        assertTrue(BaseScreen.getLayer("pause").visible);
        assertFalse(BaseScreen.getLayer("match").visible);
        // These values are taken at the moment of pausing. Ten frames later they must be
        // unchanged, which shows the race is frozen.
        int d = RaceScreen.player.distance, t = race.elapsedTime, coins = game.playerData.coins;
        Run.frames(10);
        assertEquals(d, RaceScreen.player.distance);
        assertEquals(t, race.elapsedTime);
        // Two downs and fire pick the third pause entry, the help pages.
        Run.key(-2);
        Run.key(-2);
        Run.key(-5);
        assertEquals("help", 9, race.defaultState);
        assertTrue(BaseScreen.getLayer("about").visible);
        Run.key(-4);
        assertEquals(2, race.tutorialPage);
        Run.key(-7);
        assertEquals(7, race.defaultState);
        // Three downs reach the give-up entry. Fire opens the mb box, and five frames pass before
        // fire confirms.
        for (int i = 0; i < 3; i++) {
            Run.key(-2);
        }
        Run.key(-5);
        assertTrue(BaseScreen.getLayer("mb").visible);
        Run.frames(5);
        Run.key(-5);
        assertEquals("the tutorial race is given up as a story race", 1, race.mode);
        assertEquals(10, game.state);
        assertTrue(game.gameState instanceof MenuScreen);
        assertEquals(coins, game.playerData.coins);
        assertEquals(0, game.playerData.trackType);
    }

    @Test
    public void aRivalFinishingFirstEndsTheRaceTenSecondsLater() {
        // Mode 3 with subState 1 races against a single rival.
        RaceScreen race = start(3, 1);
        assertEquals("versus: one rival", 1, RaceScreen.rivals.length);
        RivalCar rival = RaceScreen.rivals[0];
        Run.frames(20);
        // Places the rival one unit short of the finish, so it crosses within the next two frames.
        rival.distance = (short) (raceLength(race) - 1);
        Run.frames(2);
        assertEquals(12, rival.mode);
        // The rival's finish time equals elapsedTime from before those two 66 ms frames, which is
        // 132 less.
        assertEquals(race.elapsedTime - 132, rival.finishTime);
        assertTrue("countdown shown", BaseScreen.getLayer("match").getChild("st22").visible);
        // After 2 + 145 frames, 147 * 66 = 9702 ms have passed since the rival finished and the
        // race goes on. Ten more frames make 10362 ms, past ten seconds, and the race times out.
        Run.frames(145);
        assertEquals(1, race.defaultState);
        Run.frames(10);
        assertEquals("timeout", 4, race.defaultState);
        assertTrue(RaceScreen.player.distance < raceLength(race));
        int coins = game.playerData.coins;
        Run.key(-5);
        assertEquals(10, game.state);
        assertTrue(game.gameState instanceof MenuScreen);
        assertEquals("no prize", coins, game.playerData.coins);
        assertEquals("a battle, not won", 1, game.playerData.counters[2]);
        assertEquals(0, game.playerData.counters[3]);
    }

    @Test
    public void anItemToastHidesAfterThreeSecondsOfEvenFrames() {
        start(5, 0);
        game.playerData.trackType = 1;
        RaceScreen.player.slotData[0][0] = 1;
        Run.frames(1);
        UiNode toast = BaseScreen.getLayer("match").getChild("ta0");
        assertTrue("shown", toast.visible);
        // Uses 100 ms frames, stepped directly rather than through Run.frames, with at most 40
        // tries.
        for (int i = 0; i < 40 && toast.visible; i++) {
            game.updateState();
            game.renderFrame(100, Run.g);
        }
        assertFalse("hidden after 3000 ms of 100 ms frames", toast.visible);
    }

    @Test
    public void backOnTheNitroOfferLetsTheCarDriveOn() {
        RaceScreen race = start(1, 0);
        // With saveVersion 1, back during the race opens the mb box and holds the car. The finally
        // block restores 0 so later tests don't inherit it.
        game.saveVersion = 1;
        try {
            Run.key(-7);
            assertTrue(BaseScreen.getLayer("mb").visible);
            assertEquals("held while asked", 0, RaceScreen.player.mode);
            Run.frames(5);
            Run.key(-7);
        } finally {
            game.saveVersion = 0;
        }
        assertFalse(BaseScreen.getLayer("mb").visible);
        assertEquals(1, race.defaultState);
        assertEquals(1, RaceScreen.player.mode);
    }
}
