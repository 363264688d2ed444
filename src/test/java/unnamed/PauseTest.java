/*
 * Checks the in-match menu, timed messages and pointer input. step adds 50 ms to KeyInput.clock
 * before each frame. While paused, the clock keeps running but Game.tick and
 * WorldScene.remainingMs stay where they were. setUp starts from a clock of 100000 and a fresh
 * type-0 match, and tearDown puts the clock back to -1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The in-match menu holds the world and the turn timer; messages show and go. */
public class PauseTest {
    @Before
    public void setUp() {
        // Set before startMatch, so the match starts on this positive time.
        KeyInput.clock = 100000L;
        Game.startMatch(0, 0, -1, 42);
    }

    @After
    public void tearDown() {
        KeyInput.clock = -1L;
    }

    /** n frames of 50 ms each. */
    static void step(final int n) {
        // The clock moves before the frame, unlike in TurnTest.frames, so every frame here sees 50
        // ms more than the last.
        for (int i = 0; i < n; ++i) {
            KeyInput.clock += 50L;
            Game.frame(MatchTest.SCREEN);
        }
    }

    /**
     * Down for exactly one frame, then released with no further frame; the release is seen by the
     * next step.
     */
    static void press(final int mask) {
        KeyInput.keyDown(mask);
        step(1);
        KeyInput.keyUp(mask);
    }

    @Test
    public void softKeyPausesAndTheTimerGoesOnFromWhereItWas() {
        step(10);
        // Taken after 10 frames; the pause must leave this value unchanged.
        final long before = WorldScene.remainingMs;
        press(Game.SOFT_LEFT);
        assertTrue(Game.paused && Game.isMenuOpen());
        final int tick = Game.tick;
        // 200 frames are 10 s on the clock, yet neither tick nor the turn timer moves while the
        // menu is open.
        step(200);
        assertEquals(tick, Game.tick);
        assertEquals(before, WorldScene.remainingMs);
        press(Game.SOFT_LEFT);
        assertFalse(Game.paused);
        step(1);
        // only the 50 ms up to the opening and the frame after the closing count
        assertEquals(before - 100L, WorldScene.remainingMs);
    }

    @Test
    public void messageShowsAndClears() {
        // A plain message: it shows on the next frame and is gone after 40 more (2 s).
        Game.showMessage(24);
        step(1);
        assertEquals(24, Game.messageId);
        assertEquals("Worm rescued!", Game.text(24));
        step(40);
        assertEquals(-1, Game.messageId);
        // a blocking message (trigger 81 with values[2] > 0) stays until FIRE
        Game.showMessage(14, -1, 0);
        Game.messageBlocking = true;
        step(100);
        assertTrue(Game.isOverlayOpen());
        // Mask 16 is FIRE, which closes the blocking overlay and clears messageId to -1.
        press(16);
        assertFalse(Game.isOverlayOpen());
        assertEquals(-1, Game.messageId);
    }

    @Test
    public void pointerPlacesAParkedWormInTheSpecialMode() {
        Game.startMatch(0, 5, -1, 42);
        // Both 0x18 flag bits set marks this second worm as parked in the special mode.
        final Entity parked = WorldScene.entities[WorldScene.wormStart + 1];
        assertEquals(0x18, parked.flags & 0x18);
        // The touch x of 20 is relative to the screen, so the worm should land at world x cameraX
        // + 20.
        final int x = WorldScene.cameraX + 20;
        Game.touch(20, 40, true);
        step(1);
        Game.touch(20, 40, false);
        assertEquals(0, parked.flags & 0x18);
        assertEquals(x, parked.posX >> 16);
    }
}
