/*
 * Plays the hub's routes into a race: the story chat, a story stage race and a free race. Each
 * route ends in race(), which asserts state 10 and a RaceScreen whose mode, sub state and track
 * came from the menu. Setting game state 12 after a race gives a fresh MenuScreen, whose
 * defaultState and track show what the menu restores. Tests set saveVersion to 1 to unlock gated
 * entries, and lock resets it to 0 after every test so each test starts locked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class HubTest {
    private static final KartCanvas game = Run.game;

    /** The race KartCanvas state 13 started from the menu's packet. */
    private static void race(int mode, int subState, int track) {
        assertEquals(10, game.state);
        RaceScreen race = (RaceScreen) game.gameState;
        assertEquals(mode, race.mode);
        assertEquals(subState, race.subState);
        assertEquals(track, race.track);
    }

    @After
    public void lock() {
        game.saveVersion = 0;
    }

    @Test
    public void storyChatLeadsToTheReadyPanelAndTheTutorialRace() {
        MenuScreen menu = Run.newGame();
        assertTrue("unpaid", BaseScreen.getLayer("lock").visible);
        Run.key(-5);
        Run.frames(5);
        assertEquals(32, menu.defaultState);
        UiNode chat = BaseScreen.getLayer("chat");
        assertTrue(chat.visible);
        assertEquals("\u6b22\u8fce\u6765\u5230\u661f\u5ea7\u5361\u4e01\u8f66\u7684\u4e16\u754c\uff01", chat.getChild("ta0").text);
        Run.key(-5);
        Run.tap(120, 100);
        Run.key(-5);
        // defaultState 34 is the ready panel. With saveVersion still 0, lock2 shows and -7 leads
        // to state 112 instead of a race.
        assertEquals(34, menu.defaultState);
        assertTrue(BaseScreen.getLayer("lock2").visible);
        Run.key(-7);
        Run.frames(5);
        assertEquals(112, menu.defaultState);
        Run.key(-5);
        Run.frames(5);
        for (int i = 0; i < 3; i++) {
            Run.key(-5);
        }
        Run.key(-5);
        // The tutorial race is mode 5, sub state 0, on track 0.
        race(5, 0, 0);

        // With trackType 1, the menu returning from state 12 offers the second tutorial race, on
        // track 3.
        game.playerData.trackType = 1;
        game.setState((byte) 12);
        Run.frames(2);
        menu = (MenuScreen) game.gameState;
        assertEquals("second tutorial race of the pair", 34, menu.defaultState);
        assertEquals(3, menu.track);
        Run.key(-5);
        race(5, 0, 3);
    }

    @Test
    public void storyRaceRunsOnTheTrackOfTheStoryStage() {
        MenuScreen menu = Run.newGame();
        // Unlocked at story stage 2, the ready panel shows string 35 and the race runs in mode 1
        // on track 2, so the stage picks the track.
        game.saveVersion = 1;
        game.playerData.stage = 2;
        game.playerData.coins = 100;
        Run.key(-5);
        Run.frames(5);
        assertEquals(32, menu.defaultState);
        Run.frames(60);
        Run.key(-5);
        Run.key(-5);
        assertEquals(34, menu.defaultState);
        assertEquals(GameUtils.getString(35), BaseScreen.getLayer("ready").getChild("st9").text);
        Run.key(-5);
        assertEquals(36, menu.defaultState);
        Run.frames(5);
        Run.key(-5);
        race(1, 0, 2);
    }

    @Test
    public void freeRaceTrackAndMatchTypeStartTheRaceAndItsPacketComesBack() {
        MenuScreen menu = Run.newGame();
        // While locked, -3 leaves the cursor at 0; once unlocked, the same key moves it to 1.
        Run.key(-3);
        assertEquals("locked while unpaid", 0, menu.cursor);
        game.saveVersion = 1;
        Run.key(-3);
        Run.frames(8);
        assertEquals(1, menu.cursor);
        Run.key(-5);
        Run.frames(5);
        // 64 is the free panel. Its sub panels 65, 66 and 67 are opened by -5, and the first two
        // confirm back to 64; -2 moves between entries.
        assertEquals(64, menu.defaultState);
        Run.key(-5);
        Run.frames(4);
        assertEquals(65, menu.defaultState);
        Run.key(-4);
        Run.frames(8);
        Run.key(-4);
        Run.frames(8);
        Run.key(-5);
        assertEquals(64, menu.defaultState);
        Run.frames(4);
        Run.key(-2);
        Run.key(-5);
        assertEquals(66, menu.defaultState);
        Run.key(-2);
        Run.key(-5);
        assertEquals(64, menu.defaultState);
        assertEquals(GameUtils.getString(32), BaseScreen.getLayer("free").getChild("st4").text);
        Run.key(-2);
        Run.key(-5);
        Run.frames(4);
        assertEquals(67, menu.defaultState);
        Run.key(-5);
        assertEquals(68, menu.defaultState);
        Run.key(-5);
        // The race packet carries mode 3, sub state 1 and track 2 from the choices made above.
        race(3, 1, 2);

        // Back through state 12, the free panel reopens with track 2 and the same st4 text.
        game.setState((byte) 12);
        Run.frames(2);
        menu = (MenuScreen) game.gameState;
        assertEquals(64, menu.defaultState);
        assertEquals(2, menu.track);
        assertEquals(GameUtils.getString(32), BaseScreen.getLayer("free").getChild("st4").text);
    }
}
