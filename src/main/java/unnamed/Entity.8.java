package unnamed;

/**
 * Positions, velocities and offsets are 16.16 fixed point: posX >> 16 is the pixel and x << 16
 * turns a pixel back into a position. The static fields hold targeting and turn state that all
 * instances share.
 */
public final class Entity implements GameConstants
{
    int state;
    int index;
    int cooldown;
    int flags;
    int posX;
    int posY;
    int timer;
    long lastActionTime;
    private long lastUpdateTime;
    byte[] attributes;
    int[] values;
    byte[] bounds = new byte[4];
    byte kind;
    private byte actionType;
    int height;
    boolean active;
    boolean selected;
    static int cursorX = 0;
    static int cursorY = 0;
    private int level = -1;
    private static int actionCounter;
    static int targetX;
    static int targetY;
    static boolean markerVisible;
    static Entity tempSirensEntity;
    static Entity secondaryEntity;
    private static int sirenSpawnIndex;
    static int frameStep = 1;
    private static long strikeTime;
    private int shotCount = 0;
    static int cursorIndex = 0;
    int animation;
    static byte currentTeam = 0;
    private static boolean autoControl = false;
    private static boolean firstTurnOfMission = false;
    static boolean waiting = false;
    private static long delay = 2000L;
    private static int pendingIndex = -1;
    static int originX = 0;
    static int originY = 0;
    static boolean busy = false;
    static int stepIndex = 0;
    private static int lastWeapon = -1;
    static long startTime = 0L;
    int velX;
    int velY;
    private int bounceY;
    boolean armorActive;
    private int homingTimer = 0;

    /**
     * Carries out the selected weapon: spawns its projectile or effect
     * entity and updates the shot counters afterwards.
     *
     * @param weaponType the weapon to fire
     */
    private void executeAction(int weaponType)
    {
        // attributes[9] is set to 1 below before anything is spawned, so a second call for the
        // same shot does nothing.
        if (attributes[9] == 1)
        {
            return;
        }

        attributes[20] = 10;
        attributes[9] = 1;
        Game.redrawPending = false;

        // aim angle in degrees
        int angle2 = (values[5] * 180) >> 16;

        // angle2 is in degrees: values[5] = 32768 gives (32768 * 180) >> 16 = 90.
        if (weaponType == 30)
        {
            // apply random deviation to the base launch angle
            angle2 += Game.randomBetween(-20, 20);
        }

        int speed2 = Game.getPower(weaponType);

        if (Game.isBoosted(weaponType))
        {
            // actionCounter is 16.16, and the long cast keeps the product from overflowing int.
            // With actionCounter = 50 << 16 the result is speed2 * 50 / 100, half the base power.
            // prepareWeapon's 327680 (5 << 16) gives 5%.
            speed2 = ((int)(((long)speed2 * actionCounter) >> 16)) / 100;
        }

        int cosAngle = Game.cos(angle2);
        int sinAngle = Game.sin(angle2);

        int launchOffset = getInitialOffset(weaponType);

        // Only the horizontal components are multiplied by attributes[5]. Vertical offset and
        // velocity are never mirrored.
        int offsetX = attributes[5] * (int)(((long)launchOffset * cosAngle) >> 16);
        int offsetY = (int)(((long)launchOffset * sinAngle) >> 16);

        int velocityX = attributes[5] * (int)(((long)speed2 * cosAngle) >> 16);
        int velocityY = (int)(((long)speed2 * sinAngle) >> 16);

        int centerY = getCenterY();
        int baseX = posX + offsetX;
        int baseY = centerY + offsetY;

        switch (weaponType)
        {
            case 0 ->
            {
                Entity grenade = World.allocEntity(5);
                grenade.setPosition(baseX, baseY);
                grenade.setSequence(7);
                grenade.setSpriteId(1);

                launchProjectile(baseX, baseY,
                    velocityX, velocityY, (byte)0, true);
            }

            case 1 ->
            {
                launchProjectile(baseX, baseY,
                    velocityX, velocityY, (byte)1, true);
            }

            case 4 -> {
                Entity airBomb = World.allocEntity(13);
                airBomb.setPosition(
                    ((baseX + velocityX + attributes[5] * 786432) >> 16) << 16,
                    (baseY + velocityY) >> 16 << 16
                );

                airBomb.velX = 0;
                airBomb.velY = 0;
                airBomb.bounceY = 0x4000;
                airBomb.initialize();
                airBomb.lastActionTime = Device.currentTime();
                airBomb.attributes[0] = 1;
                airBomb.setKind((byte)3);

                Game.playSound(4);
            }

            case 5, 11 ->
            {
                if (weaponType == 5)
                {
                    Game.playSound(5);
                    autoControl = false;
                }
                else
                {
                    Game.playSound(11);
                    autoControl = true;
                }

                World.stopTimer();
                // Any earlier marker is removed first, so only one marker entity exists through
                // tempSirensEntity.
                if (tempSirensEntity != null)
                {
                    World.removeEntity(tempSirensEntity.index);
                    tempSirensEntity = null;
                }
                tempSirensEntity = World.allocEntity(4);
                tempSirensEntity.setPosition(targetX << 16, targetY << 16);
                tempSirensEntity.setSequence(11);
                markerVisible = true;

                int baseAngle = 45;
                int cos = Game.cos(baseAngle);
                int sin = Game.sin(baseAngle);

                // cos << 16 / sin is the 16.16 ratio of the two. If both are equal at 45 degrees
                // the ratio is 1 << 16, and dist = targetY + 60 + 76, e.g. targetY 100 gives 236.
                // Weapon 11 takes 150 off that.
                int dist = (((targetY + 60) * ((int) ((((long)cos << 16) / sin)))) >> 16) + 76;
                if (weaponType == 11)
                    dist -= 150;

                // the unit with index 3 is spawned last
                for ( ; sirenSpawnIndex < 5 ; sirenSpawnIndex++)
                {
                    if (3 != sirenSpawnIndex)
                    {
                        spawnStrikeUnit(sirenSpawnIndex, sin, cos,
                            velocityX, velocityY, dist);
                    }
                }

                // sirenSpawnIndex is static and selectWeapon resets it to 0 for weapons 5, 6 and
                // 11. After the loop it is 5, so a repeated call without reselecting spawns only
                // unit 3.
                spawnStrikeUnit(3, sin, cos,
                    velocityX, velocityY, dist);
            }

            case 6 -> {
                Entity miniNuke = World.allocEntity(5);
                miniNuke.setPosition(baseX, baseY);
                miniNuke.setSequence(7);
                miniNuke.setSpriteId(1);

                launchProjectile(baseX, baseY,
                    velocityX, velocityY, (byte)5, true);

                Game.playSound(6);
            }

            case 7 -> {
                launchProjectile(baseX, baseY,
                    velocityX, velocityY, (byte)6, true);
            }

            case 10 ->
            {
                Game.followStartFrame = Game.frameCounter;

                Entity bomb = World.allocEntity(11);
                bomb.setPosition(
                    (baseX + velocityX) >> 16 << 16,
                    (baseY + velocityY) >> 16 << 16
                );

                World.stopTimer();
                World.setFocus(bomb.index);

                bomb.attributes[2] = 0;
                Game.followedEntity = bomb;

                Game.playSound(10);
            }

            case 12, 30 ->
            {
                int dx = velocityX;
                int dy = velocityY;

                int sx = baseX;
                int sy = baseY;

                Entity self = this;

                // A zero velocity would never move the probe. The loop below would then never
                // leave the map, so it is skipped.
                if (dx != 0 || dy != 0)
                {
                    Entity sirens = World.allocEntity(5);
                    sirens.setPosition(
                        (cursorX + World.cameraX) << 16,
                        (cursorY + World.cameraY) << 16
                    );

                    sirens.setSequence(7);
                    sirens.setSpriteId(1);

                    // step along the shot until it leaves the map, hits the terrain or hits a unit
                    sx += dx;
                    sy += dy;
                    int tileX = sx >> 16;
                    int tileY = sy >> 16;

                    // Both map edges are inclusive, so a probe exactly on mapWidth or mapHeight is
                    // still tested.
                    while (tileX >= 0 &&
                        tileX <= World.mapWidth &&
                        tileY >= 0 &&
                        tileY <= World.mapHeight)
                    {

                        if (World.hasCollisionCross(tileX, tileY, 2, 2))
                        {
                            self.performTypedAction(weaponType, tileX, tileY);
                            break;
                        }

                        boolean hit = false;

                        for (int i = World.firstEntity; i < World.firstEntity + World.entityCount; i++)
                        {
                            if (World.entityActive[i] == 1)
                            {
                                Entity entity = World.entities[i];

                                // The shooter is excluded, as are entities not in state 1 and busy
                                // ones. Only the first hit counts; performTypedAction runs once
                                // per shot.
                                if (entity != self &&
                                    entity.state == 1 &&
                                    !entity.isBusy() &&
                                    Game.rectHits(
                                        (entity.posX >> 16) + entity.bounds[0],
                                        (entity.posY >> 16) + entity.bounds[1],
                                        entity.bounds[2] - entity.bounds[0],
                                        entity.bounds[3] - entity.bounds[1],
                                        tileX,
                                        tileY,
                                        3))
                                {

                                    self.performTypedAction(weaponType, tileX, tileY);
                                    hit = true;
                                    break;
                                }
                            }
                        }

                        if (hit)
                        {
                            break;
                        }

                        sx += dx;
                        sy += dy;
                        tileX = sx >> 16;
                        tileY = sy >> 16;
                    }
                }
            }

            case 13 -> {
                launchProjectile(baseX, baseY,
                    velocityX, velocityY, (byte)11, true);
            }

            case 14 -> {

                // If placement fails, setStatus and the early return skip applyOrder and the shot
                // counters. attributes[9] stays 1.
                if (canPlaceAt(targetX << 16, targetY << 16))
                {
                    tempSirensEntity = World.allocEntity(4);

                    if (Game.player.attributes[12] == 1)
                    {
                        markerVisible = false;
                        tempSirensEntity.setPosition(
                            targetX << 16,
                            targetY << 16
                        );
                        tempSirensEntity.setSequence(11);
                    }
                }
                else if (Game.player.attributes[12] != 1)
                {
                    setStatus((byte)40);
                    return;
                }
            }

            case 15 -> {
                performAction(
                    (baseX >> 16) + (attributes[5] << 2),
                    baseY >> 16,
                    12
                );
            }

            case 16 -> {
                Game.followStartFrame = Game.frameCounter;

                Entity missile = World.allocEntity(11);
                missile.setPosition(
                    (baseX + velocityX) >> 16 << 16,
                    (baseY + velocityY) >> 16 << 16
                );

                World.stopTimer();
                World.setFocus(missile.index);

                missile.attributes[2] = 1;
                Game.followedEntity = missile;

                Game.playSound(16);
            }

            case 17 ->
            {
                // This branch runs only while firstTurnOfMission is false. It sets the flag
                // itself, so a second use does nothing until the flag is cleared.
                if (!firstTurnOfMission)
                {
                    values[3] = targetX << 16;
                    values[4] = targetY << 16;

                    Game.setPhase(2);
                    World.setCameraMode(3);

                    strikeTime = Device.currentTime();

                    tempSirensEntity = World.allocEntity(4);
                    tempSirensEntity.setPosition(
                        targetX  << 16,
                        targetY  << 16
                    );

                    tempSirensEntity.setSequence(11);
                    markerVisible = false;

                    firstTurnOfMission = true;

                    Game.playSound(17);

                    queueAction((byte)30);
                }
            }

            case 18 -> {
                Entity airStrike = World.allocEntity(33);
                airStrike.setPosition(
                    World.entities[Game.playerIndex].posX + World.entities[Game.playerIndex].attributes[5] * (10 << 16),
                    World.entities[Game.playerIndex].posY
                );

                for (int i = World.firstEntity; i < World.firstEntity + World.entityCount; i++)
                {
                    if (World.entityActive[i] == 1)
                    {
                        Entity unit = World.entities[i];
                        if (unit != null && !unit.isBusy())
                        {
                            // Every active, non-busy unit gets attributes[27] = 1, whatever its
                            // team.
                            unit.attributes[27] = 1;
                        }
                    }
                }

                // spawnSlots is indexed by attributes[3], the same value used as the team key into
                // weaponStock.
                World.spawnSlots[attributes[3]] = airStrike.index;
                queueAction((byte)2);

                Game.playSound(18);
            }

            case 19 -> {
                launchProjectile(baseX, baseY,
                    velocityX, velocityY, (byte)15, true);
            }

            case 21 -> {
                int mineX = baseX + (attributes[5] << 2);
                int mineY = baseY;
                performAction(
                    mineX >> 16,
                    mineY >> 16,
                    16
                );
            }

            case 22 -> {
                Game.followStartFrame = Game.frameCounter;
                Game.scrollState = 0;

                Entity sheep = World.allocEntity(24);
                sheep.setPosition(
                    (((baseX + velocityX) >> 16) + attributes[5] * 20) << 16,
                    (baseY + velocityY) >> 16 << 16
                );

                World.resetCamera();
                World.setFocus(sheep.index);

                sheep.attributes[2] = 0;
                Game.followedEntity = sheep;

                Game.playSound(22);
            }

            case 23 -> {
                Game.followStartFrame = Game.frameCounter;

                Entity sheep = World.allocEntity(23);

                if (sheep != null)
                {
                    int sheepX = (baseX + velocityX) >> 16;
                    int sheepY = (baseY + velocityY) >> 16;

                    targetX = posX;
                    targetY = posY;

                    // Here attributes[5] * 20 is added after the shift, so it moves the sheep by a
                    // 16.16 fraction, not by 20 pixels as in weapon 22.
                    sheep.setPosition(
                        (sheepX << 16) + attributes[5] * 20,
                        sheepY << 16
                    );

                    sheep.velX = velocityX;
                    sheep.velY = velocityY;

                    World.stopTimer();
                    World.setFocus(sheep.index);

                    Game.followedEntity = sheep;

                    homingTimer = 0;
                }
            }

            case 25 -> {
                launchProjectile(baseX, baseY,
                    velocityX, velocityY, (byte)17, true);
            }

            case 27 -> {
                Game.followStartFrame = Game.frameCounter;

                Entity missile = World.allocEntity(26);
                // This horizontal sign comes from attributes[0], not from attributes[5] as for the
                // other weapons.
                missile.setPosition(
                    ((baseX + (attributes[0] == 1 ? -velocityX : velocityX)) >> 16) << 16,
                    (baseY + velocityY) >> 16 << 16
                );

                World.resetCamera();
                World.setFocus(missile.index);

                missile.attributes[2] = 0;
            }

            case 28 -> {
                values[3] = targetX << 16;
                values[4] = targetY << 16;

                Game.setPhase(2);
                World.setCameraMode(3);

                strikeTime = Device.currentTime();

                markerVisible = false;

                queueAction((byte)31);

                Game.playSound(28);
            }

            case 31 -> {
                Entity boldArmor = World.allocEntity(15);
                boldArmor.setPosition(
                    ((baseX + velocityX + attributes[5] * 786432) >> 16) << 16,
                    (baseY + velocityY) >> 16 << 16
                );
            }

            default -> { }
        }

        // Weapon 30 skips applyOrder, and weapons 30, 14 and 12 never release the target here.
        if (weaponType != 30)
        {
            applyOrder();
        }

        int actionId = attributes[15];

        // The target is released only on the first shot of the turn, unless shots are unlimited.
        if (attributes[3] != -1 &&
            actionId != -1 &&
            weaponType != 30 &&
            weaponType != 14 &&
            weaponType != 12 &&
            Game.weaponStock[attributes[3]][actionId] != -1 &&
            (Game.shotsFired == 0 ||
                World.unlimitedShots))
        {

            releaseTarget();
        }

        // Weapons 30 and 14 never count as a shot, and in silent mode nothing is counted.
        if (weaponType != 30 &&
            weaponType != 14 &&
            !Game.silent)
        {

            Game.shotsFired++;
        }

        // once the weapon is used up, nobody in the team keeps it selected
        if (attributes[15] != -1 &&
            Game.weaponStock[attributes[3]][attributes[15]] == 0)
        {

            for (int ii = World.firstEntity; ii < World.firstEntity + World.entityCount; ii++)
            {
                if (World.entityActive[ii] == 1)
                {
                    final Entity entity2 = World.entities[ii];
                    if (entity2 != null &&
                        entity2.state == 1 &&
                        !entity2.isBusy())
                    {

                        // A unit counts as a holder of the used-up weapon only if both its team
                        // (attributes[3]) and its weapon (attributes[15]) match.
                        if (entity2.attributes[3] == attributes[3] &&
                            entity2.attributes[15] == attributes[15])
                        {

                            entity2.attributes[15] = -1;
                        }
                    }
                }
            }
            attributes[15] = -1;
        }
    }

    /**
     * Switches to the given animation. For the listed animations bit 0x40
     * of the flags is cleared, for all others it is set.
     *
     * @param action the new animation
     */
    final void setAction(int action)
    {
        // Calling again with the current animation keeps the sprite and flags untouched.
        if (animation != action)
        {
            setSpriteId(action);

            switch (action)
            {
                case 1, 4, 8, 12, 20, 21, 24, 26, 27, 28, 29, 30, 31, 32, 33,
                    34, 35, 36, 37, 39, 49, 56, 60, 61, 70, 71, 75, 76, 77 ->
                    flags &= ~0x40;

                default -> flags |= 0x40;
            }
        }
    }

    /**
     * Draws a number (or the unlimited sign for 1000) above the entity,
     * coloured by its value or by the entity's team.
     */
    private void drawLabel(int value, int screenX, int screenY, boolean byValue)
    {
        if (Game.isHudHidden())
        {
            return;
        }

        // When attributes[25] is 1 the label is drawn 30 pixels higher.
        int labelY = screenY - (attributes[25] == 1 ? 30 : 0);

        Game.textBuffer.clear();
        if (value == 1000)
        {
            Game.textBuffer.append(UNLIMITED_TEXT);
        }
        else
        {
            Game.textBuffer.append(value);
        }

        Object font;
        if (byValue)
        {
            // A value of 20 or less uses secondTeamFont, anything above uses thirdTeamFont.
            if (value <= 20)
            {
                font = Game.secondTeamFont;
            }
            else
            {
                font = Game.thirdTeamFont;
            }
        }
        else
        {
            // Silent mode hides only team-coloured labels; value-coloured ones are still drawn.
            if (Game.silent)
            {
                return;
            }

            // Team 1 uses the second font and team 2 the third. Any other team value falls back to
            // the first.
            switch (attributes[3])
            {
                case 1 -> font = Game.secondTeamFont;
                case 2 -> font = Game.thirdTeamFont;
                default -> font = Game.firstTeamFont;
            }
        }

        Game.drawText(Game.textBuffer, screenX, labelY, 33, font);
    }

    private void hurt(int param0, int param1)
    {
        // No damage is applied in states 18 and 19.
        if (Game.currentState() != 18 &&
            Game.currentState() != 19)
        {
            if (Game.player.attributes[12] == 1 && attributes[12] == 1)
            {
                Game.playerFault = true;
            }

            if (!Game.alarmRaised)
            {
                if (!isMismatch(attributes[3], Game.player.attributes[3])
                    && Game.activeRoute != -1)
                {
                    Game.alarmRaised = true;
                    if (Game.player.index != index && Game.player.attributes[15] != 24)
                    {
                        if (Game.player.attributes[12] == 1 && attributes[12] == 1)
                        {
                            Game.pursuit = true;
                            Game.alertLevel = 2;
                        }
                        else
                        {
                            Game.pursuit = false;
                            Game.alertLevel = 2;
                        }
                    }
                    else
                    {
                        // The alarm is not kept when the player hits itself or holds weapon 24.
                        Game.alarmRaised = false;
                    }
                }
            }

            // Weapons 12 and 30 release the target when the player is hit before its last shot.
            // For weapon 12 (cost 2) that means shotsFired is 0 or 1.
            if (index == Game.player.index &&
                !Game.isReplay &&
                (attributes[15] == 30 ||
                 attributes[15] == 12) &&
                Game.shotsFired <= Game.player.actionCost() - 1)
            {
                releaseTarget();

                World.updateState();
            }

            if (param0 == 12)
            {
                // Damage type 12 deals half the height, rounded down. It deals 1 at difficulty 3
                // and never less than 1; height 5 gives 2.
                param1 = height / 2;
                if (Game.difficulty == 3)
                {
                    param1 = 1;
                }

                if (param1 == 0)
                {
                    param1 = 1;
                }

                setAction(38);
                queueAction((byte)33);
            }

            // This runs after the type-12 rule, so difficulty 4 always ends with zero damage.
            if (Game.difficulty == 4)
            {
                param1 = 0;
            }

            values[9] += param1;

            if (Game.player.index == index && !World.unlimitedShots)
            {
                // A hit on the player uses up all its shots, ending its turn unless shots are
                // unlimited.
                Game.shotsFired = actionCost();
                Game.needsUpdate = true;

                if (!Game.isReplay)
                {
                    Game.setPhase(5);
                    World.stopTimer();
                }
            }
        }
    }

    private void drawEffects(int startX, int startY)
    {
        // Once a boosted weapon has fired, neither the power marks nor the crosshair are drawn.
        if (attributes[9] == 1 &&
            Game.isBoosted(attributes[15]))
        {
            return;
        }

        int angle2 = (values[5] * 180) >> 16;
        int cosAngle = Game.cos(angle2);
        int sinAngle = Game.sin(angle2);

        // crosshair position 75 pixels along the aim
        int velocityX = (attributes[5] * (int)(((long)(75 << 16) * cosAngle) >> 16)) >> 16;
        int velocityY = (int)(((long)(75 << 16) * sinAngle) >> 16) >> 16;

        int spacing = 0;

        if (attributes[9] == 0 &&
            (kind == 4 ||
             kind == 39))
        {
            // This is the integer part of actionCounter divided by 20, rounded up. 45 << 16 draws
            // 3 marks, 5 << 16 draws 1, 0 draws none.
            int count = ((actionCounter >> 16) + 20 - 1) / 20;

            for (int i = 0; i < count; i++)
            {
                Game.spriteSets[7].measureFrame(i + 7, 0, 0);

                int width = Game.spriteBounds[2] - Game.spriteBounds[0];
                int baseOffset = getInitialOffset(attributes[15]);

                int effectOffsetX = (attributes[5] * (int)(((long)(baseOffset + spacing) * cosAngle) >> 16)) >> 16;

                Game.spriteSets[7].drawFrame(i + 7,
                    startX + effectOffsetX,
                    startY - 12 + ((int)(((long)(baseOffset + spacing) * sinAngle) >> 16) >> 16),
                    0);

                // Each mark advances by three quarters of its width, in 16.16: width 8 adds 6 <<
                // 16.
                spacing += (width * 3) << 16 >> 2;
            }
        }

        if (Game.hasCrosshair(attributes[15]) &&
            attributes[15] != 23)
        {
            // The crosshair has 4 frames and each lasts 5 frames of frameCounter.
            Game.spriteSets[11].drawAnimationFrame(0,
                (Game.frameCounter / 5) % 4,
                startX + velocityX,
                startY - 12 + velocityY,
                0);
        }
    }

    static boolean isSpecialType(int type)
    {
        // Both ends are inclusive: 11, 12, 13 and 14.
        return type >= 11 && type <= 14;
    }

    final void setLevel(int level)
    {
        // Levels of 10 or more are stored as 9; lower values, negatives included, are stored as
        // given.
        if (level >= 10)
        {
            level = 9;
        }
        this.level = level;
    }

    static boolean isValidStyle(int style)
    {
        return style >= 0 && style <= 10;
    }

    /** Returns the sprite frame for a weapon in the given style, or -1 if there is none. */
    static int getSpriteFrame(int style, int weapon)
    {
        // A style outside 0..10 has no frame for any weapon.
        if (!isValidStyle(style))
        {
            return -1;
        }

        return switch (weapon)
        {
            case -1, 2, 3, 5, 8, 9, 11, 14, 15, 17, 18, 21, 24, 26, 27, 28, 29, 32, 33, 34, 102 -> -1;
            case 1 -> style + 68;
            case 4 -> 157;
            case 6 -> style;
            case 7 -> style + 135;
            case 10, 16 -> 79 + Game.frameCounter % 3;
            case 12 -> style + 11;
            case 13 -> style + 198;
            case 19 -> style + 209;
            case 22 -> 182 + Game.frameCounter % 4;
            case 23 -> style + 170;
            case 25 -> style + 221;
            case 30 -> style + 112;
            case 31 -> 108;
            // Weapons not listed use 11 frames per weapon, e.g. weapon 3 would map to 33 + style.
            default -> weapon * 11 + style;
        };
    }

    final int actionCost()
    {
        // Unlimited shots report a cost of 10000, far above any shotsFired reached in a turn.
        if (World.unlimitedShots)
        {
            return 10000;
        }

        // Weapon 12 allows two shots per turn, every other weapon one.
        if (attributes[15] == 12)
        {
            return 2;
        }
        return 1;
    }

    final boolean selectWeapon(byte weapon)
    {
        // These resets, the shot counter and the marker removal all happen even when the method
        // then returns false.
        attributes[14] = 0;
        byte previousWeapon = attributes[15];
        kind = 0;
        Game.shotsFired = 0;

        if (Game.isSpecialWeapon(weapon))
        {
            Game.menuState = 3;
        }

        if (tempSirensEntity != null)
        {
            World.removeEntity(tempSirensEntity.index);
            tempSirensEntity = null;
        }

        if (weapon == 18 && Game.isRestricted())
        {
            return false;
        }

        // A stock of 0 for this team refuses the weapon; attributes[15] is left unchanged.
        if (Game.weaponStock[attributes[3]][weapon] == 0)
        {
            return false;
        }

        attributes[15] = weapon;
        if ((kind == 17 || kind == 25) && weapon != 24)
        {
            kind = 1;
        }

        switch (attributes[15])
        {
            case 0, 1, 7, 13, 25 -> markerVisible = false;

            case 2 -> attributes[16] = 0;

            case 5, 6, 11 ->
            {
                targetX = posX >> 16;
                targetY = posY >> 16;
                sirenSpawnIndex = 0;
                markerVisible = true;
                Game.setPhase(3);
            }

            case 8 -> attributes[14] = 1;

            case 9, 24 ->
            {
                if (Game.silent)
                {
                    Game.player.values[9] = 0;
                }
                if (tempSirensEntity != null)
                {
                    World.removeEntity(tempSirensEntity.index);
                    tempSirensEntity = null;
                }
                markerVisible = true;
                queueAction((byte)3);
                Game.setPhase(13);
            }

            case 14, 17 ->
            {
                if (Game.player.attributes[12] == 1)
                {
                    markerVisible = true;
                }
                Game.setPhase(3);
                World.setCameraMode(1);
            }

            case 19 -> Game.menuState = 3;

            case 20 ->
            {
                // 32768 puts the aim at 90 degrees, the same reset used for weapons without a
                // crosshair below.
                values[5] = 32768;
                setAction(60);
            }

            case 21 -> values[5] = 32768;

            case 26 -> values[5] = 32768;

            case 28 ->
            {
                markerVisible = true;
                armorActive = true;
                values[3] = posX >> 16;
                values[4] = posY >> 16;
                Game.setPhase(3);
                World.setCameraMode(1);
            }

            case 32 ->
            {
                values[5] = 32768;
                setAction(62);
            }

            case 33 ->
            {
                // hand the turn to the first other unit of the same team
                byte team = attributes[3];
                // The current player is deselected first. Only the first matching unit is
                // selected, and later matches are explicitly deselected.
                Game.player.setSelected(false);
                boolean handedOver = false;

                for (int i = World.firstEntity; i < World.firstEntity + World.entityCount; i++)
                {
                    Entity unit;
                    if (World.entityActive[i] == 1 &&
                        (unit = World.entities[i]) != null &&
                        unit.attributes[3] == team &&
                        !unit.isBusy() &&
                        Game.player.index != unit.index)
                    {
                        if (Game.player.index != unit.index && !handedOver)
                        {
                            handedOver = true;
                            unit.setSelected(true);
                        }
                        else
                        {
                            unit.setSelected(false);
                        }
                    }
                }

                applyOrder();
                Game.shotsFired++;
                Game.player.releaseTarget();
                Game.playSound(33);
            }

            case 34 -> queueAction((byte)25);

            case 35 -> queueAction((byte)32);

            case 37 ->
            {
                // Weapon 37 is never kept: the previous weapon is restored and the menu is
                // requested instead.
                attributes[15] = previousWeapon;
                Game.menuRequested = true;
            }

            default -> markerVisible = false;
        }

        if (!Game.hasCrosshair(attributes[15]))
        {
            values[5] = 32768;
        }

        // The effects notice carries true only for weapon 105.
        if (weapon == 105)
        {
            World.notifyEffects((short)63, this, true);
        }
        else
        {
            World.notifyEffects((short)63, this, false);
        }

        Game.weaponChanged = true;
        Game.weaponChangeTime = Device.currentTime();
        updateWeaponAnimation();

        if (Game.settings[2] == 0)
        {
            World.updateState();
        }
        return true;
    }

    private void updateWeaponAnimation()
    {
        if (Device.hasFeature(10252))
        {
            return;
        }

        if (attributes[15] == 21)
        {
            if (Game.shotsFired < actionCost())
            {
                setAction(52);
            }
        }
        else if (attributes[15] == 15 && Game.shotsFired < actionCost())
        {
            setAction(79);
        }
    }

    final boolean prepareWeapon(byte weapon)
    {
        if (!Game.canUseWeapon(weapon))
        {
            return false;
        }

        switch (weapon)
        {
            case 0, 1, 7, 13, 19, 25 ->
            {
                values[5] = 32768;
                // 327680 is 5 << 16. It sets the charge that executeAction and drawEffects read.
                actionCounter = 327680;
            }

            default -> { }
        }
        return true;
    }

    final boolean isBusy()
    {
        // Both bits 0x08 and 0x10 must be set; either one alone does not make the entity busy.
        if ((flags & 0x18) == 24)
        {
            return true;
        }

        return switch (kind)
        {
            case 13, 14, 15 -> true;
            default -> false;
        };
    }

    final boolean isOnScreen()
    {
        int screenX = (posX >> 16) - World.cameraX;
        int screenY = (posY >> 16) - World.cameraY;

        // The comparisons are strict, so an entity on pixel column or row 0, or on the far edge,
        // counts as off screen.
        return screenX > 0 && screenX < Game.screenWidth &&
            screenY > 0 && screenY < Game.screenHeight;
    }
}
