/*
 * Drives the shared game through its cover menu with simulated keys, taps and frames from Run,
 * checking the menu's state fields, layer visibility and texts. Each test starts with toPage,
 * which relaunches the cover and turns to a page. The key presses and their asserted effects then
 * pin down the paging, help, music and exit flows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoverTest {
    private static final KartCanvas game = Run.game;

    /** Launches afresh and turns the finished cover to the given page. */
    private static MenuScreen toPage(int page) {
        game.onVisibilityChanged(false);
        MenuScreen menu = Run.toCover();
        // Ten frames run before any key, so the cover is finished when it is paged.
        Run.frames(10);
        for (int i = 0; i < page; i++) {
            Run.key(-4);
        }
        assertEquals(page, menu.tutorialPage);
        return menu;
    }

    @Test
    public void helpPagesTurnOneToFourAndBackReturnsToTheCoverOnPage2() {
        MenuScreen menu = toPage(2);
        Run.key(-5);
        assertEquals(2, menu.defaultState);
        UiNode about = BaseScreen.getLayer("about");
        assertTrue(about.visible);
        assertEquals(GameUtils.getString(226), about.getChild("ta0").text);
        // On the help pages -3 goes back and stops at page 1, while -4 goes forward and stops at
        // page 4.
        Run.key(-3);
        assertEquals("page 1 is the first", 1, menu.tutorialPage);
        for (int i = 0; i < 4; i++) {
            Run.key(-4);
        }
        assertEquals("page 4 is the last", 4, menu.tutorialPage);
        UiNode tuto = BaseScreen.getLayer("tuto");
        assertTrue(tuto.visible);
        assertFalse(about.getChild("ta0").visible);
        assertEquals(GameUtils.getString(225), tuto.getChild("ta2").text);
        // Going back from page 4 puts string 220 into the tuto text; two more steps back leave the
        // tuto layer for the about layer.
        Run.key(-3);
        assertEquals(GameUtils.getString(220), tuto.getChild("ta0").text);
        Run.key(-3);
        Run.key(-3);
        assertFalse(tuto.visible);
        assertTrue(about.getChild("ta0").visible);
        // -7 closes help, returning defaultState to 1 with the page it was opened from (2) kept.
        Run.key(-7);
        assertEquals(1, menu.defaultState);
        assertFalse(about.visible);
        assertEquals(2, menu.tutorialPage);
        Run.frames(10);
        Run.key(-4);
        Run.key(-5);
        assertEquals("info page", 3, menu.defaultState);
        // A tap at 200,300 leaves the info page as -7 did, keeping tutorialPage 3.
        Run.tap(200, 300);
        assertEquals(1, menu.defaultState);
        assertEquals(3, menu.tutorialPage);
    }

    @Test
    public void musicPageTogglesTheMusicLevelTwice() {
        MenuScreen menu = toPage(1);
        assertEquals(0, game.musicLevel[0]);
        // musicLevel[0] flips to 1 on -5 and back to 0 on a tap, while the same menu stays in
        // state 1.
        Run.key(-5);
        assertEquals(1, game.musicLevel[0]);
        Run.tap(120, 280);
        assertEquals(0, game.musicLevel[0]);
        assertEquals(1, menu.defaultState);
        assertSame(menu, game.gameState);
    }

    @Test
    public void exitQuestionNoReturnsToTheCoverAndYesEndsTheGame() {
        MenuScreen menu = toPage(4);
        Run.key(-5);
        // State 4 is the exit question; -7 answers no and goes to state 10 with the same menu.
        assertEquals(4, game.state);
        Run.key(-7);
        assertEquals(10, game.state);
        assertSame(menu, game.gameState);
        Run.frames(2);
        assertEquals(1, menu.defaultState);
        Run.key(-6);
        assertEquals(4, game.state);
        // A pause must not drop the question: the next -7 only resumes to state 4, and the one
        // after that answers no.
        game.pauseGame();
        Run.key(-7);
        assertEquals("resumed on the question", 4, game.state);
        Run.key(-7);
        assertEquals("no after a pause", 10, game.state);
        Run.frames(2);
        Run.key(-6);
        // The first -6 reopens the question and the second answers yes, leaving state 1 and no
        // game state.
        Run.key(-6);
        assertEquals("state 1 makes GameScreen end the MIDlet", 1, game.state);
        assertEquals(null, game.gameState);
    }
}
