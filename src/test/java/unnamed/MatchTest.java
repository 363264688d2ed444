/*
 * Shared fixtures for the other test classes: one screen surface that every frame draws into, a
 * frame stepper and a finder for a standing worm. Two checks on a normal match follow. setUp
 * starts game type 0 with seed 42 before each test, so terrain and worm placement repeat from run
 * to run. frames calls Game.frame only and never moves KeyInput.clock; classes that need time to
 * pass use their own steppers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Before;
import org.junit.Test;

/** A match set up as the start sets it up, on generated terrain with a fixed seed. */
public class MatchTest {
    /**
     * Static and shared, so any test can read back pixels of the last frame drawn by any stepper.
     */
    static final Surface SCREEN = new Surface(new BufferedImage(Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT, BufferedImage.TYPE_INT_RGB));

    static void frames(final int n) {
        for (int i = 0; i < n; ++i) {
            Game.frame(SCREEN);
        }
    }

    /**
     * Returns the first worm of the team in slot order that is not busy and stands above
     * viewBottom, or null when there is none.
     */
    static Entity worm(final int team) {
        for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
            final Entity e = WorldScene.entities[i];
            if (e.attributes[3] == team && !e.isBusy() && e.posY >> 16 < WorldScene.viewBottom) {
                return e;
            }
        }
        return null;
    }

    @Before
    public void setUp() {
        Game.startMatch(0, 0, -1, 42);
    }

    @Test
    public void wormsOfBothTeamsStandOnTheGround() {
        frames(40);
        int[] standing = new int[2];
        for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
            final Entity e = WorldScene.entities[i];
            if (e.posY >> 16 < WorldScene.viewBottom && !e.isBusy()) {
                // 65536 is one pixel in 16.16 fixed point, so this tests the pixel just under the
                // worm's feet.
                assertTrue("worm " + i + " has ground under its feet", e.isBlocked(e.posX, e.posY + 65536));
                ++standing[e.attributes[3]];
            }
        }
        assertTrue(standing[0] > 0 && standing[1] > 0);
    }

    @Test
    public void explosionClearsTerrainAndHurtsOnlyWormsInItsRadius() {
        frames(40);
        final Entity near = worm(0);
        Entity far = null;
        for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
            final Entity e = WorldScene.entities[i];
            // Keeps the last worm in slot order that is more than 100 pixels away horizontally,
            // whatever its team; the 30-radius blast centred on near must leave it unhurt.
            if (Math.abs((e.posX - near.posX) >> 16) > 100) {
                far = e;
            }
        }
        final int x = near.posX >> 16;
        int y = near.posY >> 16;
        // Walks down from the worm's position to the first solid pixel, stopping at viewBottom.
        while (WorldScene.getCollision(x, y) == 0 && y < WorldScene.viewBottom) {
            ++y;
        }
        // Stamps at that ground point before the blast, then the explosion is centred on the near
        // worm itself.
        WorldScene.stampBrush(x, y, 20);
        WorldScene.applyExplosion(0, 30, near.posX, near.posY);
        assertEquals(0, WorldScene.getCollision(x, y));
        assertTrue(near.values[9] > 0);
        assertEquals(0, far.values[9]);
    }
}
