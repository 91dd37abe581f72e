/*
 * Launches the game and walks from the caution screen to the cover menu. It checks that strings,
 * track tables and images are loaded, then that hiding pauses the game and the right soft key
 * resumes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void launchReachesTheCoverWithStringsTablesAndImagesLoaded() {
        KartCanvas game = Run.game;
        // Hiding and then showing restarts the launch at state 3.
        game.onVisibilityChanged(false);
        game.onVisibilityChanged(true);
        assertEquals(3, game.state);
        Run.frames(60);
        assertEquals("caution waits for key 0 or a tap", 5, game.state);
        // A tap stands in for key 0 on the caution screen.
        Run.tap(120, 260);
        assertEquals(6, game.state);
        Run.key(-7);
        Run.frames(2);
        assertEquals(10, game.state);
        assertTrue(game.gameState instanceof MenuScreen);
        assertEquals(0, game.musicLevel[0]);
        assertNotNull(GameUtils.getString(271));
        assertEquals(12, game.tracks.length);
        assertNotNull(game.stones);
        assertNotNull(game.dresses);
        assertEquals("185 images and 28 layouts, with 3 tables 216 in all", 213, ImageLoader.getInstance().loadedCount);
        assertNotNull(ImageLoader.getInstance().getImage(184));
        // Two frames let the pause take effect before state 2 is checked.
        game.pauseGame();
        Run.frames(2);
        assertEquals("hidden, the game pauses", 2, game.state);
        Run.key(-7);
        assertEquals("the right soft key resumes", 10, game.state);
    }
}
