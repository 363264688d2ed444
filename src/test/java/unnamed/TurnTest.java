/*
 * Plays a worm's turn through Game.frame with key masks and checks the turn rules: moving, aiming,
 * firing, fuses, wind, stock, damage, graves, time limits and turn order. setUp puts the clock at
 * 1000000, keeps the fuse at 3 s, starts a type-0 match, marks every worm key-controlled and steps
 * 40 frames. The helpers build on one another: frames under press and hold, press under choose and
 * fire, and untilNextTurn to wait for the player to change. frames draws before adding 50 ms to
 * the clock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A worm's turn through Game.frame with keys, and the turn rules. Every worm plays from the keys. */
public class TurnTest {
    /**
     * Bit masks passed to KeyInput.keyDown; the number keys and hash sit at bit 8 and above, clear
     * of the arrows and FIRE.
     */
    static final int RIGHT = 8, LEFT = 4, UP = 1, DOWN = 2, FIRE = 16, KEY1 = 1 << 8, KEY3 = 1 << 10, HASH = 1 << 18;

    /** Steps n frames of 50 ms on the test clock. */
    static void frames(final int n) {
        for (int i = 0; i < n; ++i) {
            Game.frame(MatchTest.SCREEN);
            KeyInput.clock += 50;
        }
    }

    /**
     * One frame down and one frame up, so repeated calls register as separate presses.
     */
    static void press(final int mask) {
        KeyInput.keyDown(mask);
        frames(1);
        KeyInput.keyUp(mask);
        frames(1);
    }

    static void hold(final int mask, final int n) {
        KeyInput.keyDown(mask);
        frames(n);
        KeyInput.keyUp(mask);
    }

    /** Steps until the turn passes (at most n frames); returns the frames it took. */
    static int untilNextTurn(final int n) {
        // Compares the player by identity and stops early when the match ends. i++ runs only while
        // the turn has not passed, so with n = 2 and no change the loop steps 2 frames and returns
        // 3; a result of n + 1 means the limit ran out.
        final Entity before = Game.player;
        int i = 0;
        while (Game.player == before && !Game.matchOver && i++ < n) {
            frames(1);
        }
        return i;
    }

    /** Chooses a weapon in the menu: open it, arrows to the weapon, FIRE. */
    static void choose(final int weapon) {
        // SOFT_RIGHT opens the menu; RIGHT moves the cursor at most 40 times until it reaches the
        // weapon, and FIRE picks it and closes the menu.
        press(Game.SOFT_RIGHT);
        assertTrue(Game.weaponMenu);
        for (int i = 0; i < 40 && menuWeapon() != weapon; ++i) {
            press(RIGHT);
        }
        press(FIRE);
        assertFalse(Game.weaponMenu);
        // Three frames let the pick take effect; attributes[15] then holds the player's weapon.
        frames(3);
        assertEquals(weapon, Game.player.attributes[15]);
    }

    static int menuWeapon() {
        return Game.menuWeapons[Game.menuCursor];
    }

    /** Charges for n frames and releases with a second FIRE; returns the shot in flight. */
    static Entity fire(final int charge) {
        // From the first FIRE down to the second is charge frames: with charge 8 that is 1 + 1
        // from the first press and 6 waited. Math.max keeps a charge below 2 from giving a
        // negative wait.
        press(FIRE);
        frames(Math.max(0, charge - 2));
        press(FIRE);
        // Returns the first active state-2 entity in slot order, taken as the shot, or null when
        // none is in flight.
        for (int i = 0; i < WorldScene.entityLimit; ++i) {
            if (WorldScene.entityActive[i] == 1 && WorldScene.entities[i].state == 2) {
                return WorldScene.entities[i];
            }
        }
        return null;
    }

    @Before
    public void setUp() {
        KeyInput.clock = 1000000;
        // the fuse setting outlives a match
        Game.fuseSeconds = 3;
        Game.startMatch(0, 0, -1, 42);
        // Applied to every slot in the worm range, so both teams' worms answer the keys.
        for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
            WorldScene.entities[i].attributes[12] = 1;
        }
        frames(40);
    }

    @After
    public void tearDown() {
        KeyInput.clock = -1;
    }

    @Test
    public void walkTurnAroundJumpAndBackflip() {
        final Entity worm = Game.player;
        // Faces right first so the RIGHT hold walks instead of turning; 5 idle frames let it
        // settle.
        worm.setDirection(1);
        final int x = worm.posX;
        hold(RIGHT, 10);
        frames(5);
        assertTrue("walks right", worm.posX > x);
        assertTrue("stands on the ground", worm.isBlocked(worm.posX, worm.posY + 65536));
        final int x2 = worm.posX;
        press(LEFT);
        assertEquals("the first press only turns", -1, worm.attributes[5]);
        assertEquals(x2, worm.posX);
        // KEY1 jumps; four frames later the worm is left of where it stood and its kind is 9 or
        // above.
        press(KEY1);
        frames(4);
        assertTrue("key 1 jumps forward (left)", worm.posX < x2 && worm.kind >= 9);
        // A fresh match, so the flip starts from a worm standing on the ground.
        setUp();
        final Entity other = Game.player;
        other.setDirection(-1);
        final int x3 = other.posX;
        press(KEY3);
        frames(6);
        assertTrue("key 3 flips backward (right)", other.posX > x3);
    }

    @Test
    public void fallingFarHurtsAndEndsTheTurn() {
        final Entity worm = Game.player;
        // Stamps every 8 pixels from the feet down to 112 pixels below; three frames later the
        // worm falls (kind 7).
        for (int d = 0; d < 120; d += 8) {
            WorldScene.stampBrush(worm.posX >> 16, (worm.posY >> 16) + d, 10);
        }
        frames(3);
        assertEquals("falls", 7, worm.kind);
        untilNextTurn(400);
        // Worms start at 100 health, so a lower value shows the fall hurt, and the turn has passed
        // to another worm.
        assertTrue(worm.health < 100);
        assertNotEquals(worm, Game.player);
    }

    @Test
    public void aimUpAndDown() {
        choose(1);
        // values[5] is the aim: 10 frames of UP raise it, and 20 of DOWN take it below where it
        // began.
        final int aim = Game.player.values[5];
        hold(UP, 10);
        assertTrue(Game.player.values[5] > aim);
        hold(DOWN, 20);
        assertTrue(Game.player.values[5] < aim);
    }

    @Test
    public void menuChoosesChargesAndFiresAThrownWeaponWithItsFuse() {
        choose(1);
        final int fuse = Game.fuseSeconds;
        press(HASH);
        // Hash cycles the fuse through 1 to 5: from 3 it becomes 4, and from 5 it goes back to 1.
        assertEquals(fuse % 5 + 1, Game.fuseSeconds);
        final Entity shot = fire(8);
        assertTrue(shot != null);
        // One shot counts one action; the unlimited stock (-1) of weapon 1 does not go down, and
        // the worm retreats.
        assertEquals(1, Game.turnCount);
        assertEquals("unlimited stays unlimited", -1, Game.teamWeapons[0][1]);
        assertTrue(Game.retreating);
        // At 20 frames a second the fuse of 4 s lasts 80 frames; 70 frames on the shot is still in
        // flight, and 30 more are enough for it to go off.
        frames(Game.fuseSeconds * 20 - 10);
        assertEquals("lives the fuse", 1, WorldScene.entityActive[shot.index]);
        frames(30);
        assertTrue("then goes off", WorldScene.entityActive[shot.index] != 1 || shot.state != 2);
    }

    @Test
    public void hashChangesTheFuseOnEveryPressThoughShiftComesUpFirst() {
        choose(1);
        // Any Canvas serves as the event source for the listener's KeyEvents.
        final Canvas source = new Canvas();
        for (int i = 0; i < 2; ++i) {
            final int fuse = Game.fuseSeconds;
            // Shift+3 typed as '#', then Shift released before the 3, on each of two runs; each
            // must still advance the fuse once.
            Main.keys.keyPressed(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_3, '#'));
            frames(1);
            Main.keys.keyReleased(new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
            Main.keys.keyReleased(new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_3, '3'));
            frames(1);
            assertEquals(fuse % 5 + 1, Game.fuseSeconds);
        }
    }

    @Test
    public void aWormHurtByAFallInAnotherTeamsTurnKeepsItsNextTurn() {
        // Team 1's worms are lifted 150 pixels and put in action 7, so they fall during team 0's
        // turn.
        for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
            final Entity e = WorldScene.entities[i];
            if (e.attributes[3] == 1) {
                e.posY -= 150 << 16;
                e.setAction((byte) 7);
            }
        }
        frames(40);
        // attributes[18] is 1 on a team-1 worm hurt by that fall.
        assertEquals("hurt by the fall", 1, MatchTest.worm(1).attributes[18]);
        Game.requestState(5);
        untilNextTurn(600);
        final Entity fallen = Game.player;
        assertEquals(1, fallen.attributes[3]);
        // After 20 frames the fallen worm still holds the turn, in sub-state 2.
        frames(20);
        assertEquals("fallen " + fallen.index + " sub " + Game.subState + " a18 " + fallen.attributes[18] + " hp " + fallen.health, fallen, Game.player);
        assertEquals(2, Game.subState);
    }

    @Test
    public void windMovesALaunchedWeapon() {
        final int[] drift = new int[2];
        for (int run = 0; run < 2; ++run) {
            setUp();
            choose(0);
            // -65536 and 65536 are a wind of -1 and +1 in 16.16; each run starts a fresh match
            // with weapon 0 aimed 30 frames up.
            Game.wind = run == 0 ? -65536 : 65536;
            hold(UP, 30);
            final Entity shot = fire(10);
            final int x = shot.posX;
            frames(8);
            drift[run] = shot.posX - x;
        }
        // The shot drifts more than 10 pixels further right in the +1 wind than in the -1 wind
        // over 8 frames.
        assertTrue(drift[1] - drift[0] > 10 << 16);
    }

    @Test
    public void stockGoesDownAndAnEmptyWeaponLeavesTheMenu() {
        // Team 0 starts with two of weapon 7, and one firing takes the stock to 1.
        assertEquals(2, Game.teamWeapons[0][7]);
        choose(7);
        fire(6);
        assertEquals(1, Game.teamWeapons[0][7]);
        // With team 1's stock at 0, weapon 7 must not come up at any cursor position of its menu,
        // checked over at most 40 moves.
        Game.teamWeapons[1][7] = 0;
        untilNextTurn(1200);
        press(Game.SOFT_RIGHT);
        for (int i = 0; i < 40 && Game.weaponMenu; ++i) {
            assertNotEquals(7, menuWeapon());
            press(RIGHT);
        }
    }

    @Test
    public void explosionPushesAndItsDamageIsCountedOffAtTheEnd() {
        final Entity target = MatchTest.worm(1);
        // A blast 10 pixels left of the target at its centre height pushes it right at under 20
        // pixels a frame.
        WorldScene.applyExplosion(1, 30, target.posX - (10 << 16), target.getCenterY());
        assertTrue("pushed", target.velX > 0 && target.velX < 20 << 16);
        // The damage waits in values[9] until team 0's turn ends; meanwhile the target is
        // highlighted, then health drops by that amount and values[9] returns to 0.
        final int damage = target.values[9];
        assertTrue(damage > 0);
        Game.requestState(5);
        boolean shown = false;
        for (int i = 0; i < 400 && Game.player.attributes[3] == 0; ++i) {
            frames(1);
            shown |= Game.highlightedIndex == target.index;
        }
        assertTrue(shown);
        assertEquals(100 - damage, target.health);
        assertEquals(0, target.values[9]);
    }

    @Test
    public void aWormAtNoHealthLeavesAGraveAndDrowningRemovesAWorm() {
        final Entity dead = MatchTest.worm(1);
        // 150 pending damage is more than the 100 a worm starts with, so this worm ends as a
        // grave.
        dead.values[9] = 150;
        final Entity drowned = WorldScene.entities[dead.index + 1];
        // the turn ends first, so the drowned worm of team 1 is held at the bottom (sub-state 5)
        Game.requestState(5);
        // + binds tighter than <<, so this is (viewBottom + 30) << 16: 30 pixels below the view.
        drowned.setPosition(drowned.posX, WorldScene.viewBottom + 30 << 16);
        frames(2);
        assertEquals(14, drowned.kind);
        untilNextTurn(600);
        assertEquals("grave", 15, dead.kind);
        assertTrue("drowned and taken off", (drowned.flags & 0x18) == 0x18);
        // Two of team 1's four worms are gone, leaving two.
        assertEquals(2, Game.teamCounts[1]);
        frames(25);
        // WeaponTest.count(8) counts active state-8 entities, which must all be gone 25 frames
        // later.
        assertEquals("its drowning sparks go out", 0, WeaponTest.count(8));
    }

    @Test
    public void timeUpEndsTheTurnAndAShotLeavesRetreatTime() {
        final Entity first = Game.player;
        // With no key pressed, the turn passes only when time runs out: more than 800 frames is
        // over 40 s at 50 ms a frame. Team 1 then plays with turnCount back at 0.
        assertTrue(untilNextTurn(1200) > 800);
        assertEquals(1, Game.currentTeam);
        assertEquals(0, Game.turnCount);
        choose(1);
        fire(5);
        frames(20);
        // After a shot the worm is retreating, may still walk and keeps the turn; the retreat
        // lasts more than 60 frames (3 s).
        assertTrue(Game.retreating);
        final Entity shooter = Game.player;
        hold(LEFT, 10);
        assertEquals("still its turn in the retreat", shooter, Game.player);
        final int took = untilNextTurn(400);
        assertTrue(took > 60);
        assertEquals(0, Game.currentTeam);
        // The turn returns to team 0 but to another of its worms.
        assertNotEquals("the team's next worm", first, Game.player);
    }

    @Test
    public void turnOrderSkipsDeadWormsAndTeamsAndTheMatchEndsWithAWinner() {
        // worms 5..8 are team 1: make 7 and 8 a third team, then kill team 1 and worm 2 of team 0
        WorldScene.entities[7].attributes[3] = 2;
        WorldScene.entities[8].attributes[3] = 2;
        // Registers the third team's two worms; it is set back to 0 at the end, since it is static
        // state that later tests share.
        Game.spawnCounts[2] = 2;
        WorldScene.entities[5].values[9] = 200;
        WorldScene.entities[6].values[9] = 200;
        WorldScene.entities[2].values[9] = 200;
        Game.requestState(5);
        untilNextTurn(1200);
        // Team 1 has no worm alive, so the turn goes from team 0 to team 2.
        assertEquals("team 1 has none left", 2, Game.currentTeam);
        Game.requestState(5);
        untilNextTurn(200);
        assertEquals(0, Game.currentTeam);
        // Back on team 0, worm 2 is dead and the turn goes to worm 3.
        assertEquals("worm 2 is dead", 3, Game.playerIndex);
        WorldScene.entities[7].values[9] = 200;
        WorldScene.entities[8].values[9] = 200;
        Game.requestState(5);
        untilNextTurn(1200);
        // With teams 1 and 2 wiped out, the match ends with team 0 as winner.
        assertTrue(Game.matchOver);
        assertEquals(0, Game.winner);
        frames(5);
        Game.spawnCounts[2] = 0;
    }

    @Test
    public void aStrikesCursorLockEndsWithItsTurn() {
        // Gives team 0 one each of weapons 5 and 32, fires the cursor strike (5) and lets two
        // turns pass.
        Game.teamWeapons[0][5] = 1;
        Game.teamWeapons[0][32] = 1;
        choose(5);
        press(FIRE);
        untilNextTurn(1200);
        Game.requestState(5);
        untilNextTurn(1200);
        frames(40);
        choose(32);
        final int aim = Game.player.values[5];
        hold(UP, 15);
        // Back on team 0 with weapon 32, UP changes the aim again, so the strike's cursor lock did
        // not last past its turn.
        assertTrue(Game.player.values[5] > aim);
    }

    @Test
    public void theSkipTurnPoseIsLeftByChoosingAnotherWeapon() {
        // Weapon 34 puts the worm in pose kind 25; choosing weapon 1 takes it out of that pose.
        choose(34);
        assertEquals(25, Game.player.kind);
        choose(1);
        assertNotEquals(25, Game.player.kind);
    }

    @Test
    public void weapon37AsksForTheMenu() {
        choose(1);
        // Selecting weapon 37 opens the weapon menu and leaves weapon 1 in attributes[15].
        Game.player.selectWeapon((byte) 37);
        frames(1);
        assertTrue(Game.weaponMenu);
        assertEquals(1, Game.player.attributes[15]);
    }
}
