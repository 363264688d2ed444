package unnamed;

/**
 * One unit in the world. posX, posY, velX and velY are 16.16 fixed point, where >> 16 gives whole
 * units and 65536 is one unit. The statics hold the single shared state of the player's command
 * sequence.
 */
public final class Entity implements GameConstants {
    int state;
    int index;
    int category;
    int flags;
    private int stepCount;
    int posX;
    int posY;
    int variant;
    long lastActionTime;
    byte[] attributes;
    short[] counters;
    int[] values;
    private int holdTime;
    byte kind;
    int health;
    private int lastHit;
    boolean grounded;
    static int activeCount = 0;
    boolean visible;
    private int lastDir = -1;
    static int targetX;
    static int targetY;
    static boolean paused;
    static Entity selected;
    static Entity cachedWorm;
    private static int spriteSeq;
    static int direction = 1;
    /**
     * Bits 1 and 2 select the walking direction. Bit 0x10 is tested by kinds 25 and 32.
     */
    static int inputMask;
    private static long lastTick;
    static int focusIndex;
    private int moveTicks = 0;
    private static int stepRatio = 26 / Entity.stepDivisor;
    static int spawnedCount = 0;
    int weaponSlot;
    int stance;
    private int frame;
    static boolean debugMode = false;
    private static boolean hasStarted = false;
    static boolean cancelled = false;
    static boolean levelDone = false;
    private static int delay2 = 2000;
    private static long lastCheck = 2000L;
    static int firstActor = 0;
    static int actorCount = 0;
    static boolean debugMode2 = false;
    static boolean blocked = false;
    static boolean alive = true;
    static int turnIndex = 0;
    private static byte action = 0;
    private static int targetIndex = -1;
    private static int savedB = 0;
    private static int savedA = 0;
    static boolean attackStarted = false;
    private static int startX = -1;
    private static int startY = -1;
    static long attackStartTime = 0L;
    private Projectile target;
    private int lockedAction;
    private static int jumpSpeed = 7;
    private static int longRange = 40;
    private static int shortRange = 13;
    private static int gravity = 18;
    private static int minOffsetX = 13;
    private static int attackRange = 50;
    private static int retreatLimit = 90;
    private static int[] frameTable = new int[40];
    static int pendingEvents = 0;
    int velX;
    int velY;
    private int drawScaleX;
    private int bounceY;
    boolean marked;

    /**
     * Runs one tick for this unit in a fixed order: the fall-out check, the landing flag, the
     * player command machine unless levelDone, postThink(), the kind switch, the death check, and
     * finally the attributes[2] count. debugMode skips all of it.
     */
    private void think() {
        if (debugMode) {
            return;
        }
        // Falling more than 24 units (1572864 = 24 << 16) below viewBottom switches to action 14.
        // In that case the 0x400 flag is not cleared this tick.
        if (posY >= (World.viewBottom << 16) + 1572864) {
            setAction((byte) 14);
        } else if ((flags & 0x400) != 0 && kind != 18) {
            // Probes one unit (65536) below the feet. attributes[14] picks action 7 or action 21
            // when there is no ground.
            if (!isBlocked(posX, posY + 65536) && kind != 11 && kind != 23 && attributes[15] != 32) {
                if (attributes[14] == 0) {
                    setAction((byte) 7);
                } else {
                    setAction((byte) 21);
                }
            }
            flags &= ~0x400;
        }
        if (!levelDone) {
            // Drives the pending command (attributes[0]) of the player-controlled unit.
            controlPlayer: {
                // Only the unit that is both Game.player and at Game.playerIndex, with
                // attributes[12] == 0, runs the command machine in attributes[0].
                if (this == Game.player && index == Game.playerIndex && attributes[12] == 0) {
                    switch (attributes[0]) {
                        case 37:
                        case 38:
                        case 39:
                            {
                                processCommand();
                                boolean finished;
                                // For these attributes[15] values, debugMode2 becomes true after
                                // processCommand(), which ends the stepping in the following
                                // approach ticks.
                                switch (Game.player.attributes[15]) {
                                    case 0:
                                    case 1:
                                    case 5:
                                    case 7:
                                    case 11:
                                    case 13:
                                    case 17:
                                    case 19:
                                    case 25:
                                        finished = true;
                                        break;
                                    default:
                                        finished = false;
                                        break;
                                }
                                debugMode2 = finished;
                                break;
                            }
                        case 43:
                            if (!isBusy()) {
                                if (action == 4) {
                                    Game.turnCount++;
                                    // actorCount counts the jumps (command 44) taken during this
                                    // approach. Reaching jumpSpeed (7) ends the approach.
                                    if (actorCount >= jumpSpeed) {
                                        inputMask = 0;
                                        debugMode2 = true;
                                        if (!attackStarted) {
                                            handleEvent((byte) 40);
                                            break;
                                        }
                                        applyOrder();
                                        attributes[15] = -1;
                                        handleEvent((byte) 0);
                                        break;
                                    }
                                    // savedB and savedA hold the player's position from the
                                    // previous stepping tick, so equality here means the last step
                                    // made no progress.
                                    if (Game.player.posX == savedB && Game.player.posY == savedA) {
                                        inputMask = 0;
                                        debugMode2 = true;
                                        if (!attackStarted) {
                                            handleEvent((byte) 40);
                                            break;
                                        }
                                        applyOrder();
                                        attributes[15] = -1;
                                        handleEvent((byte) 0);
                                        break;
                                    }
                                    // targetIndex must name a filled slot in World.entities at
                                    // this point, because it is read without a null check.
                                    int dx = Game.player.posX - World.entities[targetIndex].posX;
                                    int dy = Game.player.posY - World.entities[targetIndex].posY;
                                    int tileDx = dx >> 16;
                                    int tileDy = dy >> 16;
                                    // The fractional 16 bits are dropped before squaring so the
                                    // square fits in an int. A raw 16.16 value of 10 units is
                                    // 655360, and its square overflows, whereas 10 * 10 = 100 does
                                    // not.
                                    int distance = (int) Math.sqrt(tileDx * tileDx + tileDy * tileDy);
                                    if (!attackStarted && distance < 15) {
                                        attributes[15] = 4;
                                        int centerY = getCenterY();
                                        int ownX = posX;
                                        Entity spawned = World.allocEntity(13);
                                        Game.turnCount++;
                                        // + binds tighter than >>, so the whole sum ownX + facing
                                        // * 12 units (786432 = 12 << 16) is truncated to a whole
                                        // unit, not only the offset. The Y value is truncated the
                                        // same way.
                                        spawned.setPosition(ownX + attributes[5] * 786432 >> 16 << 16, centerY >> 16 << 16);
                                        spawned.velX = 0;
                                        spawned.velY = 0;
                                        spawned.bounceY = 16384;
                                        spawned.lastActionTime = KeyInput.now();
                                        spawned.attributes[0] = 1;
                                        spawned.setKind((byte) 3);
                                        Game.player.attributes[9] = 1;
                                        attackStarted = true;
                                        startX = Game.player.posX;
                                        startY = Game.player.posY;
                                        attackStartTime = KeyInput.now();
                                        // After the spawn the walking direction flips: mask 1
                                        // becomes 2 and mask 2 becomes 1. Any other mask value,
                                        // including 0 and 3, becomes 1.
                                        if (inputMask == 1) {
                                            inputMask = 0;
                                            inputMask = 2;
                                            Game.player.attributes[5] = 1;
                                            setDirection(1);
                                        } else {
                                            inputMask = 0;
                                            inputMask = 1;
                                            Game.player.attributes[5] = -1;
                                            setDirection(-1);
                                        }
                                    }
                                    if (!attackStarted) {
                                        // With mask 1 the probe is the tile 10 units left and 10
                                        // up (655360 = 10 << 16). If that tile is solid or passes
                                        // isFacing, and the path is clear, the unit switches to
                                        // command 44 and the jump is counted.
                                        if (inputMask == 1 && (World.getCollision((Game.player.posX >> 16) - 10, (Game.player.posY >> 16) - 10) != 0
                                                || isFacing(Game.player.posX - 655360, Game.player.posY - 655360)) && isPathClear(Game.player.posX, Game.player.posY)) {
                                            setDirection(1);
                                            Game.player.attributes[5] = 1;
                                            Game.player.attributes[7] = 1;
                                            attributes[0] = 44;
                                            Game.player.kind = 44;
                                            actorCount++;
                                            break;
                                        }
                                        if (inputMask == 2 && (World.getCollision((Game.player.posX >> 16) + 10, (Game.player.posY >> 16) - 10) != 0
                                                || isFacing(Game.player.posX + 655360, Game.player.posY - 655360)) && isPathClear(Game.player.posX, Game.player.posY)) {
                                            attributes[0] = 44;
                                            setDirection(-1);
                                            Game.player.attributes[5] = -1;
                                            Game.player.attributes[7] = 1;
                                            Game.player.kind = 44;
                                            actorCount++;
                                            break;
                                        }
                                    } else {
                                        int movedX = Game.player.posX - startX;
                                        int movedY = Game.player.posY - startY;
                                        int tileMovedX = movedX >> 16;
                                        int tileMovedY = movedY >> 16;
                                        // Moving more than attackRange (50) units from the spot
                                        // where the attack started stops input, but the 5000 ms
                                        // timeout below is still checked in this same tick.
                                        if ((int) Math.sqrt(tileMovedX * tileMovedX + tileMovedY * tileMovedY) > attackRange) {
                                            inputMask = 0;
                                            debugMode2 = true;
                                        }
                                        if (KeyInput.now() - attackStartTime > 5000L) {
                                            applyOrder();
                                            attributes[15] = -1;
                                            Game.player.attributes[0] = 0;
                                            break;
                                        }
                                        if (inputMask == 1) {
                                            if ((World.getCollision((Game.player.posX >> 16) - 10, (Game.player.posY >> 16) - 10) != 0
                                                    || isFacing(Game.player.posX - 655360, Game.player.posY - 655360))
                                                    && isPathClear(Game.player.posX, Game.player.posY)) {
                                                setDirection(1);
                                                Game.player.attributes[5] = 1;
                                                Game.player.attributes[7] = 1;
                                                attributes[0] = 44;
                                                Game.player.kind = 44;
                                                actorCount++;
                                                break;
                                            }
                                        } else if (inputMask == 2 && (World.getCollision((Game.player.posX >> 16) + 10, (Game.player.posY >> 16) - 10) != 0
                                                || isFacing(Game.player.posX + 655360, Game.player.posY - 655360)) && isPathClear(Game.player.posX, Game.player.posY)) {
                                            attributes[0] = 44;
                                            setDirection(-1);
                                            Game.player.attributes[5] = -1;
                                            Game.player.attributes[7] = 1;
                                            Game.player.kind = 44;
                                            actorCount++;
                                            break;
                                        }
                                    }
                                    // The position is saved before moveStep() so that the next
                                    // tick can detect a stall by comparing against it.
                                    if (!debugMode2) {
                                        savedB = Game.player.posX;
                                        savedA = Game.player.posY;
                                        setStance(8);
                                        moveStep();
                                    }
                                    break;
                                }
                                if (action == 31) {
                                    Game.turnCount++;
                                    if (actorCount >= jumpSpeed) {
                                        debugMode2 = true;
                                        inputMask = 0;
                                        if (!attackStarted) {
                                            handleEvent((byte) 40);
                                        } else {
                                            handleEvent((byte) 0);
                                        }
                                        // With the attack already started, hitting the jump limit
                                        // does not end this tick. Execution carries on to the
                                        // stall, spawn and retreat checks below.
                                        if (!attackStarted) {
                                            break;
                                        }
                                    }
                                    // Unlike action 4, a stall after the attack has started falls
                                    // through and keeps running the retreat logic instead of
                                    // breaking.
                                    if (Game.player.posX == savedB && Game.player.posY == savedA) {
                                        if (!attackStarted) {
                                            inputMask = 0;
                                            handleEvent((byte) 40);
                                            break;
                                        }
                                        inputMask = 0;
                                        handleEvent((byte) 0);
                                        debugMode2 = true;
                                    }
                                    int dx = Game.player.posX - World.entities[targetIndex].posX;
                                    int dy = Game.player.posY - World.entities[targetIndex].posY;
                                    int tileDx = dx >> 16;
                                    int tileDy = dy >> 16;
                                    int distance = (int) Math.sqrt(tileDx * tileDx + tileDy * tileDy);
                                    if (!attackStarted && distance < 25) {
                                        attributes[15] = 31;
                                        int centerY = getCenterY();
                                        int ownX = posX;
                                        Entity spawned = World.allocEntity(15);
                                        Game.turnCount++;
                                        spawned.setPosition(ownX + attributes[5] * 786432 >> 16 << 16, centerY >> 16 << 16);
                                        Game.player.attributes[9] = 1;
                                        attackStarted = true;
                                        startX = Game.player.posX;
                                        startY = Game.player.posY;
                                        attackStartTime = KeyInput.now();
                                        if (inputMask == 1) {
                                            inputMask = 0;
                                            inputMask = 2;
                                            Game.player.attributes[5] = 1;
                                            setDirection(1);
                                        } else {
                                            inputMask = 0;
                                            inputMask = 1;
                                            Game.player.attributes[5] = -1;
                                            setDirection(-1);
                                        }
                                    }
                                    if (!attackStarted) {
                                        if (inputMask == 1 && (World.getCollision((Game.player.posX >> 16) - 10, (Game.player.posY >> 16) - 10) != 0
                                                || isFacing(Game.player.posX - 655360, Game.player.posY - 655360)) && isPathClear(Game.player.posX, Game.player.posY)) {
                                            setDirection(1);
                                            Game.player.attributes[5] = 1;
                                            Game.player.attributes[7] = 1;
                                            attributes[0] = 44;
                                            Game.player.kind = 44;
                                            actorCount++;
                                            break;
                                        }
                                        if (inputMask == 2 && (World.getCollision((Game.player.posX >> 16) + 10, (Game.player.posY >> 16) - 10) != 0
                                                || isFacing(Game.player.posX + 655360, Game.player.posY - 655360)) && isPathClear(Game.player.posX, Game.player.posY)) {
                                            attributes[0] = 44;
                                            setDirection(-1);
                                            Game.player.attributes[5] = -1;
                                            Game.player.attributes[7] = 1;
                                            Game.player.kind = 44;
                                            actorCount++;
                                            break;
                                        }
                                    } else {
                                        int movedX = Game.player.posX - startX;
                                        int movedY = Game.player.posY - startY;
                                        int tileMovedX = movedX >> 16;
                                        int tileMovedY = movedY >> 16;
                                        if ((int) Math.sqrt(tileMovedX * tileMovedX + tileMovedY * tileMovedY) > retreatLimit) {
                                            applyOrder();
                                            attributes[15] = -1;
                                            inputMask = 0;
                                            Game.player.attributes[0] = 0;
                                            // gameOver() fires only when both hold: the unit has
                                            // retreated past retreatLimit (90 units) and more than
                                            // 5000 ms have passed since the attack started.
                                            if (KeyInput.now() - attackStartTime > 5000L) {
                                                Game.gameOver();
                                                debugMode2 = true;
                                            }
                                            break;
                                        }
                                        if (inputMask == 1 && (World.getCollision((Game.player.posX >> 16) - 10, (Game.player.posY >> 16) - 10) != 0
                                                || isFacing(Game.player.posX - 655360, Game.player.posY - 655360)) && isPathClear(Game.player.posX, Game.player.posY)) {
                                            setDirection(1);
                                            Game.player.attributes[5] = 1;
                                            Game.player.attributes[7] = 1;
                                            attributes[0] = 44;
                                            Game.player.kind = 44;
                                            actorCount++;
                                            break;
                                        }
                                        if (inputMask == 2 && (World.getCollision((Game.player.posX >> 16) + 10, (Game.player.posY >> 16) - 10) != 0
                                                || isFacing(Game.player.posX + 655360, Game.player.posY - 655360)) && isPathClear(Game.player.posX, Game.player.posY)) {
                                            attributes[0] = 44;
                                            setDirection(-1);
                                            Game.player.attributes[5] = -1;
                                            Game.player.attributes[7] = 1;
                                            Game.player.kind = 44;
                                            actorCount++;
                                            break;
                                        }
                                    }
                                    // Unlike the action 4 branch, this step runs even when
                                    // debugMode2 has just been set.
                                    savedB = Game.player.posX;
                                    savedA = Game.player.posY;
                                    setStance(8);
                                    moveStep();
                                    break;
                                }
                                if (!debugMode2) {
                                    if (actorCount >= jumpSpeed) {
                                        debugMode2 = true;
                                        inputMask = 0;
                                        handleEvent((byte) 40);
                                        break;
                                    }
                                    if (World.focusEntity == Game.playerIndex && (frameTable[0] != -1 && frameTable[0] != 0)) {
                                        int dx = Game.player.posX - World.entities[targetIndex].posX;
                                        int dy = Game.player.posY - World.entities[targetIndex].posY;
                                        int tileDx = dx >> 16;
                                        int tileDy = dy >> 16;
                                        // This covers a nearly vertical target, less than
                                        // minOffsetX (13) units across and more than gravity (18)
                                        // units up or down. The unit switches to action 1 and goes
                                        // straight to command 45 without walking.
                                        if (Math.abs(tileDx) < minOffsetX && Math.abs(tileDy) > gravity) {
                                            action = 1;
                                            Game.player.attributes[15] = 1;
                                            inputMask = 0;
                                            attributes[0] = 45;
                                            break;
                                        }
                                        if (tileDx > 0) {
                                            inputMask |= 1;
                                            Game.player.attributes[5] = -1;
                                        } else {
                                            inputMask |= 2;
                                            Game.player.attributes[5] = 1;
                                        }
                                        int distance = (int) Math.sqrt(tileDx * tileDx + tileDy * tileDy);
                                        // For attributes[15] values 12, 30 and 27 the stop
                                        // distance is longRange (40). All others stop within
                                        // shortRange (13).
                                        if (Game.player.attributes[15] != 12 && Game.player.attributes[15] != 30 && Game.player.attributes[15] != 27) {
                                            if (distance < shortRange) {
                                                inputMask = 0;
                                                attributes[0] = 45;
                                                debugMode2 = true;
                                                setAction((byte) 0);
                                                // Resetting actorCount on arrival gives the next
                                                // approach a fresh budget of jumps.
                                                actorCount = 0;
                                                break;
                                            }
                                        } else if (distance < longRange) {
                                            inputMask = 0;
                                            attributes[0] = 45;
                                            debugMode2 = true;
                                            setAction((byte) 0);
                                            actorCount = 0;
                                            break;
                                        }
                                        // inputMask is OR-ed at the start of this block, so a bit
                                        // left from an earlier tick survives. With both bits set,
                                        // neither jump check matches.
                                        if (inputMask == 1 && (World.getCollision((Game.player.posX >> 16) - 12, (Game.player.posY >> 16) - 12) != 0
                                                || isFacing(Game.player.posX - 786432, Game.player.posY - 65536)) && isPathClear(Game.player.posX, Game.player.posY)) {
                                            inputMask = 0;
                                            setDirection(1);
                                            Game.player.attributes[5] = 1;
                                            Game.player.attributes[7] = 1;
                                            attributes[0] = 44;
                                            Game.player.kind = 44;
                                            actorCount++;
                                            break;
                                        }
                                        if (inputMask == 2 && (World.getCollision((Game.player.posX >> 16) + 12, (Game.player.posY >> 16) - 12) != 0
                                                || isFacing(Game.player.posX + 786432, Game.player.posY - 786432)) && isPathClear(Game.player.posX, Game.player.posY)) {
                                            inputMask = 0;
                                            attributes[0] = 44;
                                            setDirection(-1);
                                            Game.player.attributes[5] = -1;
                                            Game.player.attributes[7] = 1;
                                            Game.player.kind = 44;
                                            actorCount++;
                                            break;
                                        }
                                        // Give up after standing still for several ticks.
                                        if (Game.player.posX == savedB && Game.player.posY == savedA && ++firstActor >= 3) {
                                            inputMask = 0;
                                            handleEvent((byte) 40);
                                            break;
                                        }
                                        savedB = Game.player.posX;
                                        savedA = Game.player.posY;
                                        if (tileDx > 0) {
                                            inputMask |= 1;
                                            Game.player.attributes[5] = -1;
                                        } else {
                                            inputMask |= 2;
                                            Game.player.attributes[5] = 1;
                                        }
                                        setStance(8);
                                        moveStep();
                                    }
                                }
                                break;
                            }
                            // Reached only when isBusy() is true. It leaves the labelled block, so
                            // the kind switch just below is skipped for this tick, but postThink()
                            // still runs.
                            break controlPlayer;
                        case 44:
                            if (Game.player.kind != 9 && Game.player.kind != 10) {
                                setAction((byte) 9);
                                Game.player.attributes[0] = 9;
                                Game.player.kind = 9;
                            }
                            if (Game.player.kind == 8) {
                                Game.player.attributes[0] = 43;
                            }
                            break;
                        case 45:
                            {
                                // pending stays -1 for any action the switch below does not
                                // handle. Those actions go through the lockedAction path instead,
                                // and the command returns to 37.
                                int pending = -1;
                                switch (action) {
                                    case 5:
                                    case 11:
                                    case 17:
                                        {
                                            pending = 0;
                                            paused = false;
                                            int targetSlot = targetIndex;
                                            byte chosen = action;
                                            spriteSeq = 0;
                                            Entity targetEntity;
                                            // The target must be active, non-null, in state 1, not
                                            // busy, and have attributes[3] == 0. Otherwise the
                                            // unit only clears its command.
                                            if (World.entityActive[targetSlot] == 1 && (targetEntity = World.entities[targetSlot]) != null && targetEntity.state == 1
                                                    && !targetEntity.isBusy() && targetEntity.attributes[3] == 0) {
                                                targetX = targetEntity.posX;
                                                targetY = targetEntity.posY;
                                                if (chosen == 5 || chosen == 11) {
                                                    // Scans 200 to the right of the target first and
                                                    // sets direction 1 on a hit. With no hit, the scan
                                                    // is repeated to the left and direction becomes -1.
                                                    if (World.scanLine(targetX, targetY - 30, targetX + 200, 0, false, 0) != 0) {
                                                        direction = 1;
                                                    } else {
                                                        World.scanLine(targetX, targetY - 30, targetX - 200, 0, false, 0);
                                                        direction = -1;
                                                    }
                                                    // From here on, targetX and targetY hold whole
                                                    // units, not 16.16 values.
                                                    targetX >>= 16;
                                                    targetY >>= 16;
                                                    switch (chosen) {
                                                        case 5:
                                                            attributes[15] = 5;
                                                            executeAction(5);
                                                            paused = false;
                                                            break;
                                                        case 11:
                                                            attributes[15] = 11;
                                                            executeAction(11);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                if (chosen != 28 && chosen != 17) {
                                                    attributes[0] = 0;
                                                    debugMode2 = true;
                                                    break;
                                                }
                                                targetX = targetEntity.posX >> 16;
                                                targetY = targetEntity.posY >> 16;
                                                switch (chosen) {
                                                    case 17:
                                                        attributes[15] = 17;
                                                        executeAction(17);
                                                        // cachedWorm must be set before action 17 reaches
                                                        // this point. It is removed from the world and then
                                                        // cleared.
                                                        World.removeEntity(cachedWorm.index);
                                                        cachedWorm = null;
                                                        paused = false;
                                                        break;
                                                    case 28:
                                                        attributes[15] = 28;
                                                        executeAction(28);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            attributes[0] = 0;
                                            debugMode2 = true;
                                            break;
                                        }
                                    case 12:
                                        {
                                            pending = 0;
                                            int targetSlot = targetIndex;
                                            Game.player.attributes[15] = 12;
                                            int tileDx = (World.entities[targetSlot].posX >> 16) - (Game.player.posX >> 16);
                                            int tileDy = (World.entities[targetSlot].posY >> 16) - (Game.player.posY >> 16);
                                            if (World.entities[targetSlot].posX > Game.player.posX) {
                                                Game.player.attributes[5] = 1;
                                            } else {
                                                Game.player.attributes[5] = -1;
                                            }
                                            // Turn the quadrant-relative angle into the aim angle.
                                            int angle = Game.atan2Deg(Math.abs(tileDy), Math.abs(tileDx));
                                            if (tileDx < 0 && tileDy < 0) {
                                                angle += 90;
                                            }
                                            if (tileDx < 0 && tileDy >= 0) {
                                                angle = 90 - angle;
                                            }
                                            if (tileDx >= 0 && tileDy < 0) {
                                                angle += 90;
                                            }
                                            if (tileDx >= 0 && tileDy >= 0) {
                                                angle = 90 - angle;
                                            }
                                            if (angle < 0) {
                                                angle = -angle;
                                            }
                                            setDirection(Game.player.attributes[5]);
                                            // Scales degrees so that 180 maps to 65536: 90 gives
                                            // 32768 and 45 gives 16384. Case 46 writes values[5]
                                            // in the same scale.
                                            Game.player.values[5] = (angle << 16) / 180;
                                            // blocked is set by command 50 once 1800 ms have
                                            // passed. Until then, event 50 is raised instead of
                                            // running the action.
                                            if (!blocked) {
                                                handleEvent((byte) 50);
                                            } else {
                                                executeAction(12);
                                                handleEvent((byte) 39);
                                                setAction((byte) 5);
                                                attributes[0] = 0;
                                            }
                                            debugMode2 = true;
                                            break;
                                        }
                                    case 24:
                                        pending = 0;
                                        alive = false;
                                        setAction((byte) 27);
                                        attributes[0] = 0;
                                        debugMode2 = true;
                                        break;
                                    case 30:
                                        {
                                            pending = 0;
                                            int targetSlot = targetIndex;
                                            Game.player.attributes[15] = 30;
                                            int tileDx = (World.entities[targetSlot].posX >> 16) - (Game.player.posX >> 16);
                                            int tileDy = (World.entities[targetSlot].posY >> 16) - (Game.player.posY >> 16);
                                            if (World.entities[targetSlot].posX > Game.player.posX) {
                                                Game.player.attributes[5] = 1;
                                            } else {
                                                Game.player.attributes[5] = -1;
                                            }
                                            int angle = Game.atan2Deg(Math.abs(tileDy), Math.abs(tileDx));
                                            if (tileDx < 0 && tileDy < 0) {
                                                angle += 90;
                                            }
                                            if (tileDx < 0 && tileDy >= 0) {
                                                angle = 90 - angle;
                                            }
                                            if (tileDx >= 0 && tileDy < 0) {
                                                angle += 90;
                                            }
                                            if (tileDx >= 0 && tileDy >= 0) {
                                                angle = 90 - angle;
                                            }
                                            if (angle < 0) {
                                                angle = -angle;
                                            }
                                            setDirection(Game.player.attributes[5]);
                                            Game.player.values[5] = (angle << 16) / 180;
                                            if (!blocked) {
                                                handleEvent((byte) 50);
                                            } else {
                                                executeAction(30);
                                                handleEvent((byte) 39);
                                                setAction((byte) 5);
                                                attributes[0] = 0;
                                            }
                                            debugMode2 = true;
                                            break;
                                        }
                                    case 32:
                                        {
                                            pending = 0;
                                            int targetSlot = targetIndex;
                                            // Here the subtraction binds before the shift, so the
                                            // raw difference is shifted once. Cases 12 and 30
                                            // shift each position first, which can differ by one
                                            // unit.
                                            int tileDx = World.entities[targetSlot].posX - Game.player.posX >> 16;
                                            // The player's getCenterY() in whole units is added to
                                            // the vertical difference, which makes the angle here
                                            // relative to that offset point.
                                            int tileDy = (World.entities[targetSlot].posY - Game.player.posY >> 16) + (Game.player.getCenterY() >> 16);
                                            if (World.entities[targetSlot].posX > Game.player.posX) {
                                                Game.player.attributes[5] = 1;
                                            } else {
                                                Game.player.attributes[5] = -1;
                                            }
                                            int angle;
                                            if ((angle = Game.atan2Deg(tileDy, tileDx)) < 0) {
                                                angle = -angle;
                                            }
                                            setDirection(Game.player.attributes[5]);
                                            Game.player.attributes[15] = 32;
                                            canAct((byte) 32);
                                            Game.player.values[5] = (angle << 16) / 180;
                                            Game.player.values[8] = Game.tick;
                                            setAction((byte) 22);
                                            attributes[0] = 0;
                                            debugMode2 = true;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                if (pending != 0) {
                                    byte chosen = action;
                                    // A lockedAction of -1 allows every action. Any other value
                                    // allows only the action equal to it.
                                    if (lockedAction == -1 || lockedAction == chosen) {
                                        switch (chosen) {
                                            case 0:
                                            case 1:
                                            case 7:
                                            case 13:
                                            case 19:
                                            case 25:
                                                {
                                                    // Power runs from 13107 (0.2 in 16.16) up to 196608
                                                    // (3.0) in steps of 13107. That gives 15 tries,
                                                    // 13107 through 196605, and power * 20 >> 16 goes
                                                    // from 3 to 59. Actions 1, 7, 19 and 25 get a single
                                                    // try at 196608, which passes 60.
                                                    int minPower = 13107;
                                                    int maxPower = 196608;
                                                    if (chosen == 1 || chosen == 7 || chosen == 25 || chosen == 19) {
                                                        minPower = 196608;
                                                        maxPower = 196608;
                                                    }
                                                    int targetSlot = targetIndex;
                                                    int slot = Game.actionSlots[chosen][0];
                                                    int def0 = Game.tileDefs[slot][0];
                                                    int def1 = Game.tileDefs[slot][1];
                                                    int def3 = Game.tileDefs[slot][3];
                                                    boolean def6Set = Game.tileDefs[slot][6] == 1;
                                                    // Uses a long product so that gravityBase *
                                                    // tileDefs[slot][5] cannot overflow before the shift
                                                    // back to 16.16.
                                                    int gravityScaled = (int) ((long) Game.gravityBase * Game.tileDefs[slot][5] >> 16);
                                                    int speedScale = (int) (32768L * Game.tileDefs[slot][4] >> 16);
                                                    int scaledSpeed = (int) ((long) drawScaleX * speedScale >> 16);
                                                    int aimX = 0;
                                                    // best starts as the previous target, so a turn that
                                                    // finds no shot keeps the old one. found == 0 lets
                                                    // the first valid shot replace it without calling
                                                    // compareTo, and later shots only replace it when
                                                    // compareTo reports best as lower.
                                                    Projectile best = target;
                                                    int found = 0;
                                                    Entity targetEntity;
                                                    if (World.entityActive[targetSlot] == 1 && (targetEntity = World.entities[targetSlot]) != null && targetEntity.state == 1
                                                            && isMismatch(targetEntity.attributes[3], attributes[3]) && !targetEntity.isBusy()) {
                                                        // Units are numbered by side: side 0 is indices 1 to
                                                        // sideCounts[0], and each later side follows on.
                                                        // With sideCounts {3, 2, 2}, side 1 is 4 to 5 and
                                                        // side 2 is 6 to 7. For side 0, aimX stays 0.
                                                        int secondStart = Game.sideCounts[0] + 1;
                                                        int thirdStart = Game.sideCounts[0] + Game.sideCounts[1] + 1;
                                                        if (Game.player.index >= secondStart && Game.player.index < secondStart + Game.sideCounts[1]) {
                                                            aimX = targetEntity.posX + (Game.offsetA << 16);
                                                        } else if (Game.player.index >= thirdStart && Game.player.index < thirdStart + Game.sideCounts[2]) {
                                                            aimX = targetEntity.posX + (Game.offsetB << 16);
                                                        }
                                                        int aimY = targetEntity.getCenterY();
                                                        int fromX = Game.player.posX;
                                                        // Shots start 12 units (786432) above the player's
                                                        // position.
                                                        int fromY = Game.player.posY - 786432;
                                                        // Try each launch power and keep the best-rated shot.
                                                        for (int power = minPower; power <= maxPower; power += 13107) {
                                                            Projectile shot;
                                                            if ((shot = buildChain(chosen, fromX, fromY, aimX, aimY, gravityScaled, scaledSpeed,
                                                                    power * 20 >> 16, def3, def0, def1, def6Set)) != null
                                                                    && (found == 0 || best.compareTo(shot) < 0)) {
                                                                found = 1;
                                                                best = shot;
                                                            }
                                                        }
                                                    }
                                                    if (best != null) {
                                                        target = best;
                                                    }
                                                    break;
                                                }
                                            case 3:
                                            case 15:
                                            case 21:
                                                setStance(chosen);
                                                break;
                                            case 23:
                                            case 27:
                                                {
                                                    int targetSlot = targetIndex;
                                                    byte current = action;
                                                    if (World.entities[targetSlot].posX > Game.player.posX) {
                                                        Game.player.attributes[5] = 1;
                                                    } else {
                                                        Game.player.attributes[5] = -1;
                                                    }
                                                    executeAction(current);
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                    attributes[0] = 37;
                                }
                                break;
                            }
                        case 46:
                            {
                                // Aim is 32768 (90 degrees) when the vertical gap is under 40
                                // units. Otherwise it is 49152 (135) when the other unit is higher
                                // on screen and 16384 (45) when it is lower.
                                int side = sideFor(index);
                                int sideX = World.entities[side].posX;
                                int sideY = World.entities[side].posY;
                                int facing;
                                if (sideX > posX) {
                                    facing = 1;
                                } else {
                                    facing = -1;
                                }
                                if (sideY < posY) {
                                    if (Math.abs((sideY >> 16) - (posY >> 16)) < 40) {
                                        values[5] = 32768;
                                    } else {
                                        values[5] = 49152;
                                    }
                                } else if (Math.abs((sideY >> 16) - (posY >> 16)) < 40) {
                                    values[5] = 32768;
                                } else {
                                    values[5] = 16384;
                                }
                                setDirection(facing);
                                int aim = values[5];
                                if (facing == -1) {
                                    inputMask = 1;
                                }
                                if (facing == 1) {
                                    inputMask = 2;
                                }
                                canAct((byte) 26);
                                World.stopTimer();
                                setAction((byte) 22);
                                // The aim picked above is written back after canAct(), stopTimer()
                                // and setAction(), so it stands regardless of what those calls did
                                // to values[5].
                                values[5] = aim;
                                attributes[0] = 47;
                                // Recurses once with command 47, which no case handles. In this
                                // tick the kind switch, the attributes[21] countdown, the death
                                // check and the attributes[2] count therefore run twice, once
                                // inside the call and once after it returns.
                                think();
                                break;
                            }
                        case 48:
                            {
                                int side = sideFor(index);
                                engage(World.entities[side].posX, World.entities[side].posY);
                                break;
                            }
                        case 49:
                            Game.player.setStance(51);
                            // delay2 is 2000 ms. Event 35 is raised on every tick of this command
                            // while less time than that remains.
                            if (World.remainingMs < delay2) {
                                handleEvent((byte) 35);
                            }
                            break;
                        case 50:
                            // More than 1800 ms past lastCheck sets blocked and sends the unit
                            // back to command 45, which then runs the action instead of raising
                            // event 50.
                            if (KeyInput.now() - lastCheck > 1800L) {
                                blocked = true;
                                Game.player.attributes[0] = 45;
                            }
                            break;
                        default:
                            break;
                    }
                    switch (kind) {
                        case 0:
                            if (!isBlocked(posX, posY + 65536) && (flags & 0x8000) == 0) {
                                setAction((byte) 7);
                                break;
                            }
                            setAction((byte) 1);
                            break;
                        case 8:
                            // ACTION_MODES is indexed by the static action, so action must stay
                            // within that table's range.
                            if (GameConstants.ACTION_MODES[action] == 0) {
                                Game.player.attributes[0] = 43;
                                break;
                            }
                            if (Game.player.attributes[15] == 14) {
                                Game.player.attributes[0] = 0;
                                break;
                            }
                            if (GameConstants.ACTION_MODES[action] != 1 && GameConstants.ACTION_MODES[action] != 2 && Game.player.attributes[15] != 0) {
                                break;
                            }
                            Game.player.attributes[0] = 45;
                            break;
                        case 25:
                            if (KeyInput.now() - lastActionTime >= 2500L) {
                                Game.showHints = false;
                                Game.turnCount++;
                                Game.setState(5);
                                setAction((byte) 0);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            postThink();
        }
        // previousKind lets attributes[2] count consecutive ticks spent in the same kind. A tick
        // where the kind changes does not increment it.
        byte previousKind = kind;
        // attributes[21] counts down only while gameState is 2 and never goes below 0.
        if (Game.gameState == 2 && attributes[21] > 0) {
            attributes[21]--;
        }
        switch (kind) {
            case 0:
                hasStarted = false;
                if (!isBlocked(posX, posY + 65536) && (flags & 0x8000) == 0) {
                    setAction((byte) 7);
                    break;
                }
                setAction((byte) 1);
                break;
            case 1:
                if (Game.paused) {
                    if (!isBlocked(posX, posY + 65536) && (flags & 0x8000) == 0) {
                        setAction((byte) 7);
                        break;
                    }
                    updateStance();
                    break;
                }
                updateStance();
                break;
            case 2:
                // With neither direction bit set the unit stops. Otherwise it keeps walking with
                // stance 8.
                if ((inputMask & 1) == 0 && (inputMask & 2) == 0) {
                    setAction((byte) 0);
                    break;
                }
                setStance(8);
                break;
            case 3:
            case 38:
                // && binds tighter than ||, so hints block walking only while flag 0x8000 is
                // clear. The listed attributes[15] values block it always.
                if (Game.showHints && (flags & 0x8000) == 0 || attributes[15] == 26 || attributes[15] == 20 || attributes[15] == 21 || attributes[15] == 15
                        || attributes[15] == 8 || attributes[15] == 32 || attributes[15] == 2 || attributes[15] == 27) {
                    break;
                }
                updateWalk();
                break;
            case 4:
            case 39:
                updateAim();
                break;
            case 5:
                updateCharge();
                break;
            case 7:
                if (!isBlocked(posX, posY + 65536) && (flags & 0x8000) == 0) {
                    if (stance == 23 && isReady()) {
                        setSpriteId(24);
                    }
                    break;
                }
                setAction((byte) 8);
                break;
            case 8:
                if (isReady()) {
                    switch (stance) {
                        case 25:
                        case 38:
                            if (focusIndex != 0) {
                                attack(26, focusIndex);
                                attributes[18] = 1;
                                setSpriteId(20);
                                Game.setPhase(2);
                                break;
                            }
                            setSpriteId(22);
                            break;
                        default:
                            setAction((byte) 1);
                            break;
                    }
                }
                break;
            case 9:
                if (isReady()) {
                    if (attributes[7] == 1) {
                        setStance(11);
                        // attributes[7] == 1 launches at 7 units (458752) speed at 85 degrees,
                        // against the facing in attributes[5]. Otherwise the launch is 4 units
                        // (262144) at 65 degrees with the facing. Both products are shifted back
                        // by 16.
                        velX = -attributes[5] * (int) (458752L * Game.cos(85) >> 16);
                        velY -= (int) (458752L * Game.sin(85) >> 16);
                    } else {
                        setStance(4);
                        velX = attributes[5] * (int) (262144L * Game.cos(65) >> 16);
                        velY -= (int) (262144L * Game.sin(65) >> 16);
                    }
                    setAction((byte) 10);
                }
                break;
            case 10:
                if (attributes[2] != 0) {
                    switch (stance) {
                        case 4:
                        case 11:
                            // Dropping below values[2] switches to falling, chosen by
                            // attributes[14]. Landing on solid ground one unit down switches to
                            // action 8.
                            if (posY > values[2]) {
                                if (attributes[14] == 0) {
                                    setAction((byte) 7);
                                    break;
                                }
                                setAction((byte) 21);
                                break;
                            }
                            if (isBlocked(posX, posY + 65536)) {
                                setAction((byte) 8);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 11:
                {
                    int angle = Game.atan2Deg(velX >> 16, velY >> 16);
                    // spriteStep ranges from 0 to 6 because 180 / 26 truncates to 6. An angle of 0
                    // gives sprite 18 and an angle of 180 or -180 gives sprite 12.
                    int spriteStep = (180 - Math.abs(angle)) / 26;
                    // The sprite and facing are left unchanged while isBlockedDir returns 0 and
                    // there is vertical speed.
                    if (Game.isBlockedDir(velX >> 16, velY >> 16) == 0 && velY >> 16 != 0) {
                        break;
                    }
                    setSpriteId(spriteStep + 12);
                    if (angle > -1) {
                        setDirection(1);
                        break;
                    }
                    setDirection(-1);
                    break;
                }
            case 12:
                // 1966080 is 30 units, so moving more than 30 units vertically from values[2]
                // switches to action 11.
                if (Math.abs(posY - values[2]) > 1966080) {
                    setAction((byte) 11);
                }
                if (velX == 0 && velY == 0) {
                    setAction((byte) 0);
                }
                break;
            case 13:
                if (isReady()) {
                    if (Game.stage == 5 && attributes[3] == 1) {
                        if (attributes[23] == 1) {
                            performAction(posX >> 16, posY >> 16, 29);
                            setAction((byte) 34);
                        }
                        break;
                    }
                    setAction((byte) 15);
                    Game.setPhase(16);
                }
                break;
            case 14:
                {
                    Entity spark;
                    // A spark spawns every fourth tick, 10 units ahead and 30 units up.
                    // allocEntity may return null, and then no spark is placed.
                    if ((Game.tick & 3) == 0 && (spark = World.allocEntity(8)) != null) {
                        spark.posX = posX + attributes[5] * 655360;
                        spark.posY = posY - 1966080;
                    }
                    break;
                }
            case 16:
                updateTimedAction();
                break;
            case 17:
                if (Game.gameState == 2) {
                    Game.player.setAction((byte) 1);
                }
                // Both focus coordinates minus 96 must fall strictly inside the box 8..208 by
                // 53..153.
                if (Game.isTouchHeld() && !Game.menuOpen && World.focusX - 96 > 8 && World.focusX - 96 < 208 && World.focusY - 96 > 53 && World.focusY - 96 < 153) {
                    Game.setState(5);
                    Game.player.setAction((byte) 0);
                    Game.playFx(389, -1, 0);
                    World.showScore = true;
                    Game.menuOpen = true;
                }
                break;
            case 18:
                if (frame == 7) {
                    velX = 0;
                    // At frame 7 the unit is launched straight up at 7 units. Once it stops
                    // rising, at frame 7 or later, it goes back to falling.
                    velY = -(int) (458752L * Game.sin(90) >> 16);
                }
                if (frame >= 7 && velY >= 0) {
                    setAction((byte) 7);
                    applyOrder();
                }
                break;
            case 19:
            case 20:
                if (isReady()) {
                    executeAction(attributes[15]);
                    setAction((byte) 1);
                }
                break;
            case 21:
                // Adds 0.2 of gravityBase (13107 / 65536) to velX on every tick.
                velX += (int) (Game.gravityBase * 13107L >> 16);
                if (isReady() && stance == 45) {
                    setStance(44);
                    flags &= ~0x40;
                }
                if (!isBlocked(posX, posY + 65536) && (flags & 0x8000) == 0) {
                    break;
                }
                setAction((byte) 8);
                Game.setFlag(451, 452);
                break;
            case 22:
                if (attributes[15] == 26) {
                    updateRetreat();
                    break;
                }
                if (attributes[15] == 20) {
                    updateScout();
                    break;
                }
                if (attributes[15] == 32) {
                    updateAttack();
                }
                break;
            case 23:
                Game.reloading = false;
                updateIdle();
                break;
            case 24:
                if (!Game.isTouchHeld()) {
                    cancelled = true;
                }
                setSpriteId(Game.stepDelays[attributes[3]]);
                flags &= ~0x40;
                break;
            case 25:
                if ((inputMask & 0x10) != 0) {
                    Game.playSound(34);
                    Game.showHints = false;
                    Game.turnCount++;
                    Game.setState(5);
                    attributes[15] = -1;
                    setAction((byte) 0);
                }
                break;
            case 26:
                if (frame == 12) {
                    executeAction(27);
                }
                if (frame >= 12) {
                    setAction((byte) 1);
                    applyOrder();
                }
                break;
            case 28:
                World.pauseTimer();
                World.lastTimerEvent = 1000L;
                setAction((byte) 0);
                Game.player.setAction((byte) 3);
                Game.gameOver();
                break;
            case 32:
                if (stance == 47 && isReady()) {
                    // Removes every unit in the route slots routeStart to routeStart + routeCount
                    // - 1 that is on the same side and has neither 0x08 nor 0x10 set in its flags.
                    for (int slot = World.routeStart; slot < World.routeStart + World.routeCount; slot++) {
                        Entity member;
                        if ((member = World.entities[slot]) != null && (member.flags & 0x18) == 0 && member.attributes[3] == attributes[3]) {
                            World.removeEntity(member.index);
                        }
                    }
                    Game.setState(5);
                    // Returning here skips the death check and the attributes[2] count for this
                    // tick.
                    return;
                }
                if (Game.paused) {
                    setStance(70);
                    if ((inputMask & 0x10) != 0) {
                        Game.playSound(35);
                        attributes[15] = -1;
                        setAction((byte) 0);
                        Game.setState(5);
                    }
                    break;
                }
                if ((inputMask & 0x10) != 0) {
                    Game.claimed[Game.player.attributes[3]] = 0;
                    Game.turnCount++;
                    for (int slot = World.routeStart; slot < World.routeStart + World.routeCount; slot++) {
                        Entity member;
                        // Each route slot is dereferenced directly here, so every slot in that
                        // range must hold an entity.
                        if (((member = World.entities[slot]).flags & 0x18) == 0 && member.attributes[3] == attributes[3]) {
                            member.setAction((byte) 32);
                            member.setStance(47);
                        }
                    }
                }
                break;
            case 33:
                if (isReady()) {
                    setStance(7);
                    setAction((byte) 1);
                }
                break;
            default:
                break;
        }
        // This runs every tick, so a unit with health at or below 0 is sent to action 13 again
        // until its kind is 15, unless the game is paused or touch is held.
        if (health <= 0 && kind != 15 && !Game.paused && !Game.isTouchHeld()) {
            setAction((byte) 13);
        }
        if (kind == previousKind) {
            attributes[2]++;
        }
    }
}
