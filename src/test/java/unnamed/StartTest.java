/*
 * Checks the opening of a normal type-0 match as Game.frame draws it: the game state, the camera
 * on the current worm, both teams present, HUD and minimap pixels, and the weather particles. It
 * also checks that looking around is allowed only in phase 5. Frames are stepped with
 * MatchTest.frames on a clock fixed at -1, so no turn time passes. press gives each key one frame
 * down and one frame up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The start: a match set up as main sets it up, stepped and drawn by Game.frame. */
public class StartTest {
    @Before
    public void setUp() {
        KeyInput.clock = -1;
        Game.startMatch(0, 0, -1, 42);
    }

    @Test
    public void matchOpensOnTheCurrentWormWithBothTeamsAndTheHud() {
        MatchTest.frames(40);
        // After 40 frames the game is in state 7 and the camera follows the player's slot.
        assertEquals(7, Game.getState());
        assertEquals(Game.playerIndex, WorldScene.focusEntity);
        // World pixels minus the camera give screen pixels, which must fall inside the screen.
        final int x = (Game.player.posX >> 16) - WorldScene.cameraX;
        final int y = (Game.player.posY >> 16) - WorldScene.cameraY;
        assertTrue("worm on screen at " + x + "," + y, x >= 0 && x < Config.SCREEN_WIDTH && y >= 0 && y < Config.SCREEN_HEIGHT);
        assertNotNull(MatchTest.worm(0));
        assertNotNull(MatchTest.worm(1));
        // the team bar of team 1 (bottom row) is full and in its colour; the timer box is black
        assertEquals(Game.teamColor[1], MatchTest.SCREEN.image.getRGB(Config.SCREEN_WIDTH / 2 + 20, Config.SCREEN_HEIGHT - 4) & 0xFFFFFF);
        assertEquals(0, MatchTest.SCREEN.image.getRGB(1, Config.SCREEN_HEIGHT - 12) & 0xFFFFFF);
        // One minimap pixel shows the minimap colour.
        assertEquals(Game.MINIMAP_COLOR, Game.minimapImage.getRGB(85, 63));
        int particles = 0;
        for (int i = 0; i < WorldScene.entityLimit; ++i) {
            // Active entities in state 6 are the weather particles; there are exactly
            // WEATHER_COUNT of them.
            if (WorldScene.entityActive[i] == 1 && WorldScene.entities[i].state == 6) {
                ++particles;
            }
        }
        assertEquals(Game.WEATHER_COUNT, particles);
    }

    @Test
    public void lookAroundOnlyWhileTheTurnEndsAndShiftsTheViewByThirds() {
        MatchTest.frames(5);
        // In state 7 the look key does nothing; after setPhase(5) the same key enters LOOK_STATE.
        press(Game.LOOK_KEY);
        assertEquals(7, Game.getState());
        Game.setPhase(5);
        press(Game.LOOK_KEY);
        assertEquals(Game.LOOK_STATE, Game.getState());
        // Three LEFT presses take scrollX to -(scrollRange - 10); mask 64 then leaves and sets
        // scrollX back to 0.
        press(4);
        press(4);
        press(4);
        assertEquals(-(Game.scrollRange - 10), Game.scrollX);
        press(64);
        assertEquals(7, Game.getState());
        assertEquals(0, Game.scrollX);
    }

    /**
     * The extra frame after the release makes each call a separate press, so three calls count as
     * three.
     */
    private static void press(final int mask) {
        KeyInput.keyDown(mask);
        MatchTest.frames(1);
        KeyInput.keyUp(mask);
        MatchTest.frames(1);
    }
}
