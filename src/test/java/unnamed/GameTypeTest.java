/*
 * Starts a match of each game type through Game.startMatch and checks the campaign's level
 * triggers, level changes, arsenals and boss set-ups. Every test begins with its own startMatch,
 * because all match state lives in static fields of Game, WorldScene and KeyInput. Tests step
 * frames with MatchTest.frames, which leaves KeyInput.clock alone, or with WeaponTest.frames,
 * which adds 50 ms before each frame. tearDown releases every key and restores the clock, so
 * neither leaks into the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Each game type started as Main starts it, and the level triggers the campaign rests on. */
public class GameTypeTest {
    /**
     * Scans every slot below entityLimit and returns the first active entity whose entityId
     * matches, in slot order. It returns null when none matches, so an assert that reads a field
     * of the result fails with a NullPointerException.
     */
    static Entity byId(final int id) {
        for (int i = 0; i < WorldScene.entityLimit; ++i) {
            if (WorldScene.entityActive[i] == 1 && WorldScene.entities[i].entityId == id) {
                return WorldScene.entities[i];
            }
        }
        return null;
    }

    /**
     * Walks the worm range [wormStart, wormStart + wormCount) without checking entityActive. It
     * counts worms whose attributes[3] equals team and whose attributes[12] equals weaponsOrWorms.
     */
    static int count(final int team, final int weaponsOrWorms) {
        int n = 0;
        for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
            final Entity e = WorldScene.entities[i];
            n += e.attributes[3] == team && e.attributes[12] == weaponsOrWorms ? 1 : 0;
        }
        return n;
    }

    @After
    public void tearDown() {
        // -1 has every bit set, so this releases any key mask a test left down, including one held
        // when an assert failed before its keyUp.
        KeyInput.keyUp(-1);
        // Puts the clock back to -1, the same value the other test classes restore after setting
        // their own start time.
        KeyInput.clock = -1;
    }

    @Test
    public void campaignLevelLoadsItsFileAndCoinsScore() {
        // Level 0 of game type 1 with seed 42; the 15 frames run before the level's set-up is
        // read.
        Game.startMatch(1, 0, 0, 42);
        MatchTest.frames(15);
        // Four team-0 worms with attributes[12] at 1 and four team-1 worms with it at 0.
        assertEquals(4, count(0, 1));
        assertEquals(4, count(1, 0));
        // The entity with id 5 starts with the health held in column 5 of the level's row in
        // levelTable.
        assertEquals(Game.levelTable[0][5], byId(5).health);
        assertEquals(12, byId(20).state);
        assertEquals(301, Game.messageId);
        assertTrue(WorldScene.showTimer && !WorldScene.showMap);
        final Entity coin = byId(30);
        // Positions are 16.16 fixed point, so >> 16 gives pixels; the coin rests on terrain
        // because the pixel 3 below it is solid.
        assertTrue(WorldScene.getCollision(coin.posX >> 16, (coin.posY >> 16) + 3) != 0);
        // Puts the player 12 pixels left of the coin at the same height, then holds mask 8 (RIGHT
        // in TurnTest) to walk into it.
        Game.player.setPosition(coin.posX - (12 << 16), coin.posY);
        KeyInput.keyDown(8);
        // Steps at most 60 frames and stops on the first frame that sets targetScore.
        for (int i = 0; i < 60 && Game.targetScore == 0; ++i) {
            MatchTest.frames(1);
        }
        KeyInput.keyUp(8);
        assertEquals(10, Game.targetScore);
        // displayedScore reaches the 10 already in targetScore within these 20 frames.
        MatchTest.frames(20);
        assertEquals(10, Game.displayedScore);
        assertEquals(3, Game.bannerState);
    }

    @Test
    public void leaderFallingEndsTheLevelAndTheNextOneStarts() {
        Game.startMatch(1, 0, 1, 42);
        MatchTest.frames(15);
        // Preset so the check after the level change can show that scoreBase takes over this 30.
        Game.targetScore = 30;
        final Entity leader = byId(5);
        // (viewHeight + 1) << 16 puts the leader one pixel below the view, in 16.16 fixed point.
        leader.setPosition(leader.posX, (WorldScene.viewHeight + 1) << 16);
        // Bounded at 100 frames so a level that never ends fails on the asserts instead of
        // hanging.
        for (int i = 0; i < 100 && Game.subState != 12; ++i) {
            MatchTest.frames(1);
        }
        assertEquals(303, Game.messageId);
        assertEquals(12, Game.subState);
        // After 60 more frames level 2 is running, and its leader's health comes from row 2 of
        // levelTable.
        MatchTest.frames(60);
        assertEquals(2, Game.level);
        assertEquals(30, Game.scoreBase);
        assertEquals(Game.levelTable[2][5], byId(5).health);
    }

    @Test
    public void leaderKilledAtTheTurnsEndEndsTheLevel() {
        // WeaponTest.frames adds 50 ms per frame to this starting clock.
        KeyInput.clock = 1000000;
        Game.startMatch(1, 0, 1, 42);
        WeaponTest.frames(15);
        // values[9] holds damage that is counted off health when the turn ends (see TurnTest's
        // explosion test); requestState(5) then ends the turn.
        byId(5).values[9] = 500;
        Game.requestState(5);
        for (int i = 0; i < 200 && Game.subState != 12; ++i) {
            WeaponTest.frames(1);
        }
        assertEquals(303, Game.messageId);
        WeaponTest.frames(80);
        assertEquals(2, Game.level);
    }

    @Test
    public void levelSixWithoutWeaponsIsWonByWalkingIntoItsCoins() {
        Game.startMatch(1, 0, 6, 42);
        MatchTest.frames(15);
        assertEquals(302, Game.messageId);
        // Each active entity in state 31 is a coin here; the player is put on it and given 2
        // frames to collect it.
        for (int i = 0; i < WorldScene.entityLimit; ++i) {
            final Entity coin = WorldScene.entities[i];
            if (WorldScene.entityActive[i] == 1 && coin.state == 31) {
                Game.player.posX = coin.posX;
                Game.player.posY = coin.posY;
                MatchTest.frames(2);
            }
        }
        // One more frame after the last coin lets sub-state 12 take hold; 60 frames later level 7
        // is running.
        MatchTest.frames(1);
        assertEquals(12, Game.subState);
        MatchTest.frames(60);
        assertEquals(7, Game.level);
    }

    @Test
    public void areaAndWeaponTriggersShowTheirMessages() {
        Game.startMatch(1, 0, 0, 42);
        MatchTest.frames(15);
        final Trigger area = WorldScene.findTrigger(110);
        // Puts the player 20 pixels inside the trigger's left edge and 40 pixels higher, so one
        // frame is enough to fire it.
        Game.player.setPosition((area.left + 20) << 16, Game.player.posY - (40 << 16));
        MatchTest.frames(1);
        assertEquals(302, Game.messageId);
        // Once fired, the area trigger is no longer active.
        assertTrue(!area.active);
        // Choosing weapon 1 shows message 304 on the next frame.
        Game.player.selectWeapon((byte) 1);
        MatchTest.frames(1);
        assertEquals(304, Game.messageId);
    }

    @Test
    public void campaignChallengeLevelsAreBossAndFixedArsenal() {
        Game.startMatch(1, 0, 6, 42);
        int coins = 0;
        // The number of active state-31 coins on level 6 matches column 14 of that level's row.
        for (int i = 0; i < WorldScene.entityLimit; ++i) {
            coins += WorldScene.entityActive[i] == 1 && WorldScene.entities[i].state == 31 ? 1 : 0;
        }
        assertEquals(Game.levelTable[6][14], coins);
        // Every worm has 250 health, and attributes[5] (the facing set by setDirection) is 1 for
        // team 0 and -1 for every other team.
        for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
            assertEquals(250, WorldScene.entities[i].health);
            assertEquals(WorldScene.entities[i].attributes[3] == 0 ? 1 : -1, WorldScene.entities[i].attributes[5]);
        }
        assertEquals(0, Game.teamWeapons[0][0]);
        // Level 13 gives two of weapon 12 and none of weapon 4 to team 0.
        Game.startMatch(1, 0, 13, 42);
        assertEquals(2, Game.teamWeapons[0][12]);
        assertEquals(0, Game.teamWeapons[0][4]);
    }

    @Test
    public void challengeHasARandomArsenalAndItsHud() {
        Game.startMatch(3, 0, 6, 42);
        int given = 0;
        // Counts the slots in Config.WEAPON_SLOTS where team 0's stock is nonzero; with seed 42,
        // game type 3 gives 17 to 19 of them.
        for (int i = 0; i < Config.WEAPON_SLOTS.length; ++i) {
            given += Game.teamWeapons[0][Config.WEAPON_SLOTS[i]] != 0 ? 1 : 0;
        }
        assertTrue(given >= 17 && given < 20);
        assertEquals(1, WorldScene.entities[WorldScene.wormStart].attributes[5]);
        MatchTest.frames(1);
        boolean text = false;
        // getRGB includes the alpha byte, so the mask keeps only the colour; one pure white pixel
        // in row 8, for x from 40 to 135, shows the HUD text was drawn.
        for (int x = 40; x < 136; ++x) {
            text |= (MatchTest.SCREEN.image.getRGB(x, 8) & 0xFFFFFF) == 0xFFFFFF;
        }
        assertTrue(text);
    }

    @Test
    public void twoPlayersTakeTurnsOnOneKeyboard() {
        // With game type 2, the second argument changes team 1's arsenal: 2 gives unlimited (-1)
        // stock of weapon 8, and 4 gives three of weapon 7.
        Game.startMatch(2, 2, -1, 42);
        assertEquals(-1, Game.teamWeapons[1][8]);
        Game.startMatch(2, 4, -1, 42);
        assertEquals(3, Game.teamWeapons[1][7]);
        KeyInput.clock = 1000;
        Game.startMatch(2, 1, -1, 42);
        // All four team-1 worms have attributes[12] at 1, the flag TurnTest sets so a worm plays
        // from the keys.
        assertEquals(4, count(1, 1));
        // Each frame adds 50 ms, so 600 frames cover 30 s; the loop stops as soon as a team-1 worm
        // is the player.
        for (int i = 0; i < 600 && Game.player.attributes[3] != 1; ++i) {
            KeyInput.clock += 50;
            MatchTest.frames(1);
        }
        assertEquals(1, Game.player.attributes[12]);
        assertEquals(200, Game.player.health);
        // The turn passed before 50 s had gone by on the test clock.
        assertTrue(KeyInput.clock < 1000 + 20000 + 30000);
        final int x = Game.player.posX;
        // Mask 4 is LEFT; 15 frames held move the team-1 worm.
        KeyInput.keyDown(4);
        MatchTest.frames(15);
        assertTrue(Game.player.posX != x);
    }

    @Test
    public void basesBossMatchAndSpecialMode() {
        // Game type 0 with 6 as the second argument: entities 1 and 2 are in state 34, team 0's
        // first standing worm is within 220 pixels of mapOriginX, and team 0 has no weapon 5.
        Game.startMatch(0, 6, -1, 42);
        assertEquals(34, WorldScene.entities[1].state);
        assertEquals(34, WorldScene.entities[2].state);
        assertTrue(MatchTest.worm(0).posX >> 16 < WorldScene.mapOriginX + 220);
        assertEquals(0, Game.teamWeapons[0][5]);
        // In the boss match (type 5), team 0's worm has 200 health and team 1's has 10.
        Game.startMatch(5, 0, -1, 42);
        assertEquals(200, MatchTest.worm(0).health);
        assertEquals(10, MatchTest.worm(1).health);
        // Second argument 5 sets unlimitedMode and hasFreeze after one frame, and gives team 1
        // unlimited stock of weapon 18.
        Game.startMatch(0, 5, -1, 42);
        MatchTest.frames(1);
        assertTrue(Game.unlimitedMode && WorldScene.hasFreeze);
        assertEquals(-1, Game.teamWeapons[1][18]);
    }

    @Test
    public void bossMatchWeakWormKilledAtTheTurnsEndComesBack() {
        Game.startMatch(5, 0, -1, 42);
        MatchTest.frames(40);
        final Entity weak = MatchTest.worm(1);
        final int x = weak.posX;
        // 50 of pending damage against the 10 health the boss match gives this worm, then the turn
        // is ended.
        weak.values[9] = 50;
        Game.requestState(5);
        MatchTest.frames(60);
        // Kind 15 is the grave TurnTest checks for; the worm is back with health above 0 instead.
        assertTrue("not a grave", weak.kind != 15 && weak.health > 0);
        assertTrue("at a new spawn point", weak.posX != x);
    }
}
