/*
 * Fires each weapon family from the current worm of a fresh type-0 match and checks the result
 * through entity states and kinds, stock, sub-states and focus fields. setUp sets the clock,
 * starts the match, steps 40 frames and checks that the current worm is key-controlled. Weapons
 * are chosen by calling prepareWeapon and selectWeapon directly; FIRE is held for one frame.
 * Several tests call setUp again to get a fresh match per weapon. frames adds 50 ms before each
 * frame, and tearDown releases all keys and restores the clock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Each weapon family fired from a human worm's turn, chosen as the weapon menu chooses. */
public class WeaponTest {
    /**
     * Set by each setUp call, so a test that calls setUp again gets the new match's current worm.
     */
    private Entity worm;

    static void frames(final int n) {
        for (int i = 0; i < n; ++i) {
            KeyInput.clock += 50;
            Game.frame(MatchTest.SCREEN);
        }
    }

    static void hold(final int mask, final int n) {
        KeyInput.keyDown(mask);
        frames(n);
        KeyInput.keyUp(mask);
    }

    /**
     * Counts active entities in the given state over every slot; TurnTest and GameTypeTest-style
     * checks use it across classes.
     */
    static int count(final int state) {
        int n = 0;
        for (int i = 0; i < WorldScene.entityLimit; ++i) {
            if (WorldScene.entityActive[i] == 1 && WorldScene.entities[i].state == state) {
                ++n;
            }
        }
        return n;
    }

    /** Chooses a weapon as the menu does; the team gets one of it when it has none. */
    private void choose(final int weapon) {
        // A stock of 0 becomes 1 so the choice is possible; any other stock, unlimited -1
        // included, is left as it is.
        if (Game.teamWeapons[0][weapon] == 0) {
            Game.teamWeapons[0][weapon] = 1;
        }
        // Both calls must return true; the 2 frames let the choice take effect.
        assertTrue(worm.prepareWeapon((byte) weapon) && worm.selectWeapon((byte) weapon));
        frames(2);
    }

    /** Puts another worm right in front of the current one. */
    private Entity enemyInFront() {
        // The fifth worm slot, moved 12 pixels ahead of the current worm along its facing
        // (attributes[5] is 1 or -1) and put at the same height.
        final Entity e = WorldScene.entities[WorldScene.wormStart + 4];
        e.posX = worm.posX + worm.attributes[5] * (12 << 16);
        e.posY = worm.posY;
        return e;
    }

    @Before
    public void setUp() {
        KeyInput.clock = 1000000;
        Game.startMatch(0, 0, -1, 42);
        frames(40);
        worm = Game.player;
        assertEquals(1, worm.attributes[12]);
    }

    @After
    public void tearDown() {
        KeyInput.keyUp(-1);
        KeyInput.clock = -1;
    }

    @Test
    public void parachuteOpensWhenTheWormWalksOffIntoTheAir() {
        choose(8);
        final int stock = Game.teamWeapons[0][8];
        // Lifted 60 pixels, then it walks 3 frames in the direction it faces, which opens the
        // parachute (kind 21) and uses one from the stock.
        worm.posY -= 60 << 16;
        hold(worm.attributes[5] == 1 ? 8 : 4, 3);
        assertEquals(21, worm.kind);
        assertEquals(stock - 1, Game.teamWeapons[0][8]);
        final int y = worm.posY;
        frames(10);
        // Over 10 frames it falls less than 20 pixels.
        assertTrue("slow fall", worm.posY - y < 20 << 16);
    }

    @Test
    public void hitscanShotsPerTurnAndBurst() {
        choose(12);
        // Weapon 12 costs two actions: one FIRE uses one, and the worm goes back to aiming (kind
        // 3).
        assertEquals(2, worm.actionCost());
        hold(16, 1);
        assertEquals("one of two shots used", 1, Game.turnCount);
        assertEquals("back to aiming for the second", 3, worm.kind);
        setUp();
        choose(30);
        // Weapon 30 costs one; after its burst the single stock choose gave is used up and no
        // weapon is held (-1).
        assertEquals(1, worm.actionCost());
        hold(16, 1);
        assertEquals(5, worm.kind);
        frames(50);
        assertEquals("the burst is one shot", 0, Game.teamWeapons[0][30]);
        assertEquals(-1, worm.attributes[15]);
    }

    @Test
    public void meleeHitsTheWormInFront() {
        // Each weapon runs in a fresh match with an enemy in front; a hit shows as pending damage
        // or lost health.
        for (final int weapon : new int[] { 15, 21 }) {
            setUp();
            final Entity enemy = enemyInFront();
            choose(weapon);
            hold(16, 1);
            frames(30);
            assertTrue("weapon " + weapon, enemy.values[9] > 0 || enemy.health < 100);
        }
        setUp();
        choose(3);
        final int y = worm.posY;
        hold(16, 1);
        int top = y;
        // frames(1) runs in the loop's update, so the lowest y (the highest point) is read before
        // each of 60 frames.
        for (int i = 0; i < 60; ++i, frames(1)) {
            top = Math.min(top, worm.posY);
        }
        assertTrue("the uppercut lifts the worm", top < y - (10 << 16));
    }

    @Test
    public void secondFireDuringTheUppercutIsIgnored() {
        choose(3);
        hold(16, 1);
        frames(3);
        // The second FIRE leaves the worm in kind 18, and within 60 frames the turn ends
        // (sub-state 5 or more).
        hold(16, 1);
        assertEquals(18, worm.kind);
        frames(60);
        assertTrue("the turn ends", Game.subState >= 5);
    }

    @Test
    public void droppedBombSinksThroughAndLeaves() {
        choose(28);
        // Walks left 8 frames before dropping weapon 28; after 350 frames no state-2 entity
        // remains and turnCount is under 30.
        hold(4, 8);
        hold(16, 1);
        frames(350);
        assertEquals("gone off the map", 0, count(2));
        assertTrue(Game.turnCount < 30);
    }

    @Test
    public void walkingBombGoesOffOnFireAndTheOtherTakesOff() {
        choose(10);
        hold(16, 1);
        frames(2);
        // Weapon 10 leaves one state-11 entity that the launching FIRE does not set off; a second
        // FIRE 10 frames later removes it.
        assertEquals("the launching press does not set it off", 1, count(11));
        frames(10);
        hold(16, 1);
        assertEquals(0, count(11));
        setUp();
        // With weapon 16 the second FIRE leaves no state-11 entity and one in state 20, which
        // RIGHT then moves through followedEntity.
        choose(16);
        hold(16, 1);
        frames(10);
        hold(16, 1);
        assertEquals(0, count(11));
        assertEquals(1, count(20));
        final int x = Game.followedEntity.posX;
        hold(8, 10);
        assertNotEquals("steered", x, Game.followedEntity.posX);
    }

    @Test
    public void thrownCreaturesAndCharges() {
        // Pairs of weapon and state: firing each weapon adds one active entity in that state,
        // after 24 frames for weapon 27 and 2 for the rest.
        final int[][] weaponState = { { 22, 24 }, { 23, 23 }, { 27, 26 }, { 31, 15 }, { 4, 13 } };
        for (final int[] ws : weaponState) {
            setUp();
            final int before = count(ws[1]);
            choose(ws[0]);
            hold(16, 1);
            frames(ws[0] == 27 ? 24 : 2);
            assertEquals("weapon " + ws[0], before + 1, count(ws[1]));
        }
        // the worm that holds the Bird shows it over itself
        setUp();
        choose(1);
        // Screen pixel 8 above the worm, read with weapon 1 and again with weapon 23; the two must
        // differ.
        final int x = (worm.posX >> 16) - WorldScene.cameraX;
        final int y = (worm.posY >> 16) - WorldScene.cameraY - 8;
        final int empty = MatchTest.SCREEN.image.getRGB(x, y);
        choose(23);
        assertNotEquals(empty, MatchTest.SCREEN.image.getRGB(x, y));
    }

    @Test
    public void cursorMovesWithTheArrowsAndFireStrikesThere() {
        choose(5);
        final int x = worm.posX;
        final int cursor = WorldScene.focusX;
        // With weapon 5 the arrows move the cursor, not the worm: 10 frames of LEFT take focusX
        // more than 100 pixels left.
        hold(4, 10);
        assertEquals("the worm stays", x, worm.posX);
        assertTrue(WorldScene.focusX < cursor - 100);
        hold(16, 1);
        // FIRE drops 5 state-2 entities and sets Entity.targetX to the cursor's x.
        assertEquals(5, count(2));
        assertEquals(WorldScene.focusX, Entity.targetX);
    }

    @Test
    public void cursorStaysInsideTheWorld() {
        choose(17);
        // 80 frames each of LEFT and UP push the cursor to its limit of (15, 25); 200 of RIGHT
        // take it to viewWidth - 15.
        hold(4, 80);
        hold(1, 80);
        assertEquals(15, WorldScene.focusX);
        assertEquals(25, WorldScene.focusY);
        hold(8, 200);
        assertEquals(WorldScene.viewWidth - 15, WorldScene.focusX);
    }

    @Test
    public void teleportAndStrikes() {
        choose(14);
        // After 60 frames the worm stands at the x the cursor held when FIRE was pressed.
        hold(4, 3);
        final int x = WorldScene.focusX;
        hold(16, 1);
        frames(60);
        assertEquals(x, worm.posX >> 16);
        // Weapons 17 and 28 each put a state-2 entity in the world within 2 frames of FIRE.
        for (final int weapon : new int[] { 17, 28 }) {
            setUp();
            choose(weapon);
            hold(16, 1);
            frames(2);
            assertTrue("weapon " + weapon, count(2) > 0);
        }
    }

    @Test
    public void drillDigsDownUntilFireStopsIt() {
        choose(20);
        final int y = worm.posY;
        hold(16, 1);
        // Weapon 20 puts the worm in kind 22 and digs it more than 10 pixels down in 20 frames; a
        // second FIRE stops it. Weapon 26 enters the same kind.
        assertEquals(22, worm.kind);
        frames(20);
        assertTrue(worm.posY > y + (10 << 16));
        hold(16, 1);
        frames(2);
        assertNotEquals(22, worm.kind);
        setUp();
        choose(26);
        hold(16, 1);
        assertEquals(22, worm.kind);
    }

    @Test
    public void flyingBurnsFuelUntilItRunsOut() {
        choose(2);
        hold(16, 1);
        assertEquals(23, worm.kind);
        // values[7] is the fuel, starting at 100 in 16.16; holding UP burns it, and after 240
        // frames the flight has ended and no weapon is held.
        assertEquals(100 << 16, worm.values[7]);
        KeyInput.keyDown(1);
        frames(40);
        assertTrue(worm.values[7] < 100 << 16);
        frames(200);
        KeyInput.keyUp(1);
        assertNotEquals(23, worm.kind);
        assertEquals(-1, worm.attributes[15]);
    }

    @Test
    public void sweepStartsFromTheSky() {
        choose(29);
        hold(16, 1);
        // Weapon 29 puts one state-28 entity in the world and makes it the focus entity.
        assertEquals(1, count(28));
        // it moves on when the entity pool is full and no drop can fall
        final Entity sweep = WorldScene.entities[WorldScene.focusEntity];
        final int x = sweep.posX;
        // Empty body: allocEntity is called until it returns null, which takes every free slot.
        while (WorldScene.allocEntity(6) != null) {
        }
        // Even with no slot free for a drop, the sweep moves right within 150 frames.
        frames(150);
        assertTrue(sweep.posX > x);
    }

    @Test
    public void chooseAnotherWormPickAndRevive() {
        // Weapon 33 hands the turn to another worm of team 0.
        choose(33);
        assertNotEquals(worm, Game.player);
        assertEquals(0, Game.player.attributes[3]);
        setUp();
        final Entity dead = WorldScene.entities[WorldScene.wormStart + 4];
        // The fifth worm slot is set to 40 health; weapon 24 enters sub-state 13.
        dead.health = 40;
        choose(24);
        assertEquals(13, Game.subState);
        // At most 8 single-frame arrow presses, each toward the worm by comparing x, move
        // Entity.firstUnit onto it.
        for (int i = 0; i < 8 && Entity.firstUnit != dead; ++i) {
            hold(dead.posX > Entity.firstUnit.posX ? 8 : 4, 1);
        }
        assertEquals(dead, Entity.firstUnit);
        hold(16, 1);
        frames(60);
        // FIRE and 60 frames take its health from 40 to 70.
        assertEquals(70, dead.health);
    }

    @Test
    public void skipAndSurrender() {
        // Weapon 34 ends the turn (sub-state 5 or more) within 2 frames; weapon 35 takes team 0's
        // count to 0 within 40.
        choose(34);
        hold(16, 1);
        frames(2);
        assertTrue(Game.subState >= 5);
        setUp();
        choose(35);
        hold(16, 1);
        frames(40);
        assertEquals(0, Game.teamCounts[0]);
    }

    @Test
    public void cratesFallAndGiveHealthOrAWeapon() {
        final Entity health = WorldScene.spawnCrate(-1);
        // values[0] of -1 marks a health crate; a weapon crate holds a weapon from the first
        // crateTierSizes[0] entries of crateWeapons.
        assertEquals(-1, health.values[0]);
        final Entity weapon = WorldScene.spawnCrate(0);
        boolean inTier = false;
        for (int i = 0; i < Game.crateTierSizes[0]; ++i) {
            inTier |= Game.crateWeapons[i] == weapon.values[0];
        }
        assertTrue(inTier);
        // drop one in front of the worm and walk into it
        worm.setDirection(1);
        // Dropped 16 pixels ahead and 40 above with no vertical speed; 40 frames let it land
        // before the worm walks right for 30 frames.
        weapon.posX = worm.posX + (16 << 16);
        weapon.posY = worm.posY - (40 << 16);
        weapon.velY = 0;
        frames(40);
        // Puts the focus back on the worm before it walks.
        WorldScene.setFocus(worm.index);
        final int stock = Game.teamWeapons[0][weapon.values[0]];
        hold(8, 30);
        // Walking into it removes the crate and adds one to team 0's stock of its weapon.
        assertEquals(0, WorldScene.entityActive[weapon.index]);
        assertEquals(stock + 1, Game.teamWeapons[0][weapon.values[0]]);
    }

    @Test
    public void noCrateIsDroppedWhenThePoolIsFull() {
        int free = 0;
        // Counts free slots over the whole entityActive array, then spawns that many health
        // crates.
        for (int i = 0; i < WorldScene.entityActive.length; ++i) {
            free += WorldScene.entityActive[i] == 0 ? 1 : 0;
        }
        for (int i = 0; i < free; ++i) {
            WorldScene.spawnCrate(-1);
        }
        for (int turn = 0; turn < 6; ++turn) {
            Game.requestState(5);
            // untilNextTurn returns under 600 only when the turn passed inside the limit; all six
            // turns must pass.
            assertTrue("turn " + turn, TurnTest.untilNextTurn(600) < 600);
        }
    }

    @Test
    public void barrelsBurnAndMinesArmNearAWorm() {
        Entity barrel = null;
        Entity mine = null;
        // Keeps the last barrel (state 12) and the last mine in state 13 with kind 0, in slot
        // order.
        for (int i = 0; i < WorldScene.entityLimit; ++i) {
            if (WorldScene.entityActive[i] == 1 && WorldScene.entities[i].state == 12) {
                barrel = WorldScene.entities[i];
            }
            if (WorldScene.entityActive[i] == 1 && WorldScene.entities[i].state == 13 && WorldScene.entities[i].kind == 0) {
                mine = WorldScene.entities[i];
            }
        }
        // A blast on the barrel removes it within 2 frames and leaves at least one state-27
        // entity.
        WorldScene.applyExplosion(0, 30, barrel.posX, barrel.posY);
        frames(2);
        assertEquals(0, WorldScene.entityActive[barrel.index]);
        assertTrue("fire", count(27) > 0);
        // A worm 10 pixels from the mine arms it (kind 2); 20 frames later it is still active, and
        // 30 frames after that it has gone off.
        worm.posX = mine.posX + (10 << 16);
        worm.posY = mine.posY;
        frames(2);
        assertEquals("armed", 2, mine.kind);
        frames(20);
        assertEquals(1, WorldScene.entityActive[mine.index]);
        frames(30);
        assertTrue("gone off after its fuse (its slot may hold an effect now)", WorldScene.entityActive[mine.index] == 0 || mine.state != 13);
    }

    @Test
    public void hitscanHitKeepsTheTurnForTheSecondShot() {
        final Entity enemy = enemyInFront();
        // 12 + 40 puts the enemy 52 pixels ahead of the worm.
        enemy.posX += worm.attributes[5] * (40 << 16);
        choose(12);
        hold(16, 1);
        assertTrue("shot 1 hit", enemy.values[9] > 0);
        frames(60);
        // After a first shot that hits, the turn goes on 60 frames later in sub-state 2 with
        // turnState 2.
        assertEquals("the turn goes on", 2, Game.subState);
        assertEquals(2, Game.turnState);
        hold(16, 1);
        // The second shot makes turnCount 2 and ends the turn (sub-state 5) while the shooter is
        // still the player.
        assertEquals("shot 2 fired", 2, Game.turnCount);
        assertEquals("and ended the turn", 5, Game.subState);
        assertEquals(worm, Game.player);
    }

    @Test
    public void shotgunHurtsAWormLowOnTheMap() {
        // The seventh worm slot sits below y 320; the shooter is put 40 pixels to its right,
        // facing left.
        final Entity enemy = WorldScene.entities[WorldScene.wormStart + 6];
        assertTrue("below y 320", enemy.posY >> 16 > 320);
        worm.posX = enemy.posX + (40 << 16);
        worm.posY = enemy.posY;
        worm.setDirection(-1);
        choose(12);
        hold(16, 1);
        assertTrue(enemy.values[9] > 0);
    }

    @Test
    public void strikesComeDownOnTheCursor() {
        for (final int weapon : new int[] { 5, 11 }) {
            setUp();
            final Entity enemy = WorldScene.entities[WorldScene.wormStart + 4];
            choose(weapon);
            // The cursor is set straight onto the fifth worm slot before FIRE; a hit shows as
            // pending damage or lost health.
            WorldScene.focusX = enemy.posX >> 16;
            WorldScene.focusY = enemy.posY >> 16;
            hold(16, 1);
            frames(60);
            assertTrue("weapon " + weapon, enemy.values[9] > 0 || enemy.health < 100);
        }
    }

    @Test
    public void dashCarriesTheWormAlongItsAim() {
        choose(32);
        final int x = worm.posX;
        hold(16, 1);
        frames(15);
        // After 15 frames the worm is in kind 22, has moved more than 100 pixels in the direction
        // it faces and still has the turn (sub-state 2).
        assertEquals("not thrown by its own blast", 22, worm.kind);
        assertTrue(worm.attributes[5] * (worm.posX - x) > 100 << 16);
        assertEquals(2, Game.subState);
    }
}
