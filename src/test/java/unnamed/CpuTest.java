/*
 * Runs the default match on a fixed game clock with seed 5. Frames are stepped until the player's
 * attributes[12] reaches 0 and a worm whose attributes[3] is 1 becomes the player. The tests then
 * check that this worm's shot ends near a worm with attributes[3] 0 and that its turn passes on
 * within 700 frames. tearDown puts the real clock back for other tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The default match against the CPU: the player lets the time run out, then team 1 plays. */
public class CpuTest {
    private Entity cpu;

    /** One 50 ms frame on the game clock. */
    private static void frame() {
        // Advancing the fixed clock by 50 ms each step gives time-based logic the same step as
        // Main's loop, and the same result on every run.
        KeyInput.clock += 50;
        MatchTest.frames(1);
    }

    @Before
    public void setUp() {
        KeyInput.clock = 1000000;
        Game.startMatch(0, 0, -1, 5);
        // Gives up after 1500 frames, which is 75 s of game time. The assertions then fail.
        for (int i = 0; i < 1500 && Game.player.attributes[12] != 0; ++i) {
            frame();
        }
        cpu = Game.player;
        assertEquals(0, cpu.attributes[12]);
        assertEquals(1, cpu.attributes[3]);
    }

    @After
    public void tearDown() {
        KeyInput.clock = -1;
    }

    @Test
    public void cpuShotLandsNearAWormOfTheOtherTeam() {
        int[] last = null;
        // Keeps the position of an active entity in state 2 each frame. It stops on the first
        // frame after that entity is gone, so last holds where it ended.
        for (int i = 0; i < 600 && Game.player == cpu; ++i) {
            frame();
            int[] shot = null;
            for (int j = 0; j < WorldScene.entityLimit; ++j) {
                final Entity e = WorldScene.entities[j];
                if (WorldScene.entityActive[j] == 1 && e.state == 2) {
                    shot = new int[] { e.posX, e.posY };
                }
            }
            if (shot == null && last != null) {
                break;
            }
            last = shot != null ? shot : last;
        }
        assertNotNull("the CPU fired", last);
        int nearest = Integer.MAX_VALUE;
        for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
            final Entity e = WorldScene.entities[i];
            if (e.attributes[3] == 0) {
                // Positions are 16.16 fixed point, so shifting by 16 gives pixels. The distance is
                // measured to the worm's centre.
                nearest = Math.min(nearest, Game.distance((e.posX - last[0]) >> 16, (e.getCenterY() - last[1]) >> 16));
            }
        }
        assertTrue("the shot ended " + nearest + " px from a worm of team 0", nearest < 40);
    }

    @Test
    public void cpuTurnEndsOnItsOwn() {
        int frames = 0;
        while (frames < 700 && Game.player == cpu) {
            frame();
            ++frames;
        }
        assertEquals(1, cpu.attributes[9]);
        assertEquals(0, Game.player.attributes[3]);
        // A count below 700 shows the turn changed on its own rather than the loop running out.
        assertTrue(frames < 700);
    }
}
