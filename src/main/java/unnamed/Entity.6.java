package unnamed;

public final class Entity implements Screen {
    int type;
    int index;
    int flags;
    int posX;
    int posY;
    int frame;
    long lastActionTime;
    byte[] attributes;
    short[] counters;
    int[] values;
    byte[] scratch = new byte[4];
    byte action;
    int delay;
    private int countdown;
    boolean active;
    static int spawnCount = 0;
    boolean selected;
    private static int progress;
    static int lastIndex;
    static boolean aimLocked;
    static Entity attached;
    static Entity carried;
    static int direction = 1;
    static int inputMask;
    static int lastInput;
    static int mode = 0;
    int targetX;
    int targetY;
    private int stepCount;
    static byte respawnCount = 0;
    static boolean triggered = false;
    private static int candidateIndex = -1;
    static int rangeStart = 0;
    static int rangeCount = 0;
    static boolean paused = false;
    static boolean specialEnabled = true;
    static int currentSide = 0;
    private static int specialTarget = -1;
    private int chargeTicks = 0;
    int velocityX;
    int velocityY;

    /**
     * Runs once per tick during a timed burst. Physics is updated before the countdown is checked,
     * so the last tick still moves the entity before it settles.
     */
    private void updateCountdown() {
        if (Game.demoMode) {
            return;
        }
        updatePhysics();
        if (countdown <= 0) {
            // The turn ends only if a weapon is still held, its ammo entry is not -1, and this is
            // the first shot of the turn or free control is on. The shot counter is bumped either
            // way.
            if (attributes[15] != -1 && Game.ammoTable[attributes[3]][attributes[15]] != -1
                    && (Game.shotsThisTurn == 0 || Board.freeControl)) {
                endTurn();
            }
            Game.shotsThisTurn++;
            setAction((byte) 1);
            settle();
            return;
        }
        // Fire again every fifth tick while the countdown runs
        if (countdown % 5 == 0) {
            attributes[9] = 0;
            useWeapon(attributes[15]);
        }
        countdown--;
    }

    private void updateAnimationEnd() {
        if (Game.demoMode) {
            return;
        }
        if (attributes[9] == 0) {
            switch (attributes[15]) {
                case 0:
                case 1:
                case 6:
                case 7:
                case 13:
                case 19:
                case 25:
                    {
                        // Bit 0x20 skips the charge-up and fires at once.
                        boolean skipPressed = (inputMask & 0x20) != 0;
                        if (!skipPressed) {
                            // Adds 5 in 16.16 fixed point. From zero it takes 20 ticks for
                            // progress >> 16 to reach 100.
                            progress += 327680;
                        }
                        if (progress >> 16 < 100 && !skipPressed) {
                            break;
                        }
                        Game.advanceTurn();
                        useWeapon(attributes[15]);
                        setAction((byte) 0);
                        break;
                    }
                case 2:
                    setAction((byte) 23);
                    Game.playSound(2);
                    // 6553600 is 100 in 16.16 fixed point.
                    values[7] = 6553600;
                    endTurn();
                    break;
                case 3:
                    setAction((byte) 18);
                    break;
                case 4:
                case 5:
                case 9:
                case 10:
                case 11:
                case 12:
                case 14:
                case 16:
                case 17:
                case 18:
                case 22:
                case 23:
                case 24:
                case 28:
                case 31:
                case 33:
                case 102:
                    if (attributes[2] == 0) {
                        useWeapon(attributes[15]);
                        // Weapons 14, 17 and 28 stay in aiming state 3 unless the entity is
                        // already in the action each one expects. Only 14 and 28 lock the aim.
                        if (attributes[15] == 14 && action != 42 && action != 16) {
                            setAction((byte) 3);
                            Game.turnState = 3;
                            Board.showMessage(2);
                            aimLocked = true;
                            return;
                        }
                        if (attributes[15] == 17 && action != 30) {
                            setAction((byte) 3);
                            Game.turnState = 3;
                            Board.showMessage(3);
                            return;
                        }
                        if (attributes[15] == 28 && action != 31) {
                            setAction((byte) 3);
                            Game.turnState = 3;
                            Board.showMessage(3);
                            aimLocked = true;
                            return;
                        }
                        // Action 1 when the shot limit for the turn is reached, action 3 to aim
                        // again otherwise.
                        if (attributes[12] == 1 && action != 16) {
                            if (Game.shotsThisTurn >= maxShots()) {
                                setAction((byte) 1);
                            } else {
                                setAction((byte) 3);
                            }
                        }
                        // Single-use weapons are cleared after firing
                        if (attributes[15] == 5 || attributes[15] == 11 || attributes[15] == 24 || attributes[15] == 102
                                || attributes[15] == 10 || attributes[15] == 16 || attributes[15] == 22
                                || attributes[15] == 14 || attributes[15] == 17 || attributes[15] == 33
                                || attributes[15] == 9 || attributes[15] == 18) {
                            attributes[15] = -1;
                        }
                    }
                    break;
                case 15:
                    setAction((byte) 20);
                    break;
                case 20:
                case 26:
                    Board.resetCamera();
                    setAction((byte) 22);
                    break;
                case 21:
                    setAction((byte) 19);
                    break;
                case 27:
                    setAction((byte) 26);
                    break;
                case 32:
                    chargeTicks = 0;
                    Board.resetCamera();
                    setAction((byte) 22);
                    break;
                default:
                    break;
            }
        }
        // attributes[20] counts down once per tick in this state. Weapon 12 acts on the tick it
        // reads 0, and the decrement that follows moves it below zero so the next tick does not
        // act again.
        if (attributes[9] == 1) {
            if (attributes[20] == 0) {
                switch (attributes[15]) {
                    case 12:
                        if (Game.shotsThisTurn < maxShots()) {
                            if (attributes[12] == 1) {
                                setAction((byte) 3);
                                break;
                            }
                            setAction((byte) 1);
                            break;
                        }
                        setAction((byte) 1);
                        break;
                    default:
                        break;
                }
            }
            attributes[20]--;
        }
    }

    private void destroy(boolean finished) {
        Board.removeEntity(index);
        if (attached != null) {
            if (Game.currentEntity != null) {
                Game.currentEntity.attributes[15] = -1;
            }
            Board.removeEntity(attached.index);
            attached = null;
        }
        // These types are the live projectile, so its global handle and flag are cleared along
        // with the entity.
        if (type == 11 || type == 20 || type == 24 || type == 26) {
            Game.activeProjectile = null;
            Game.projectileActive = false;
            if (Game.demoMode) {
                Game.demoMode = false;
            }
        }
        if (type == 23 && Game.demoMode) {
            Game.demoMode = false;
        }
        // The current entity is set back to action 1 unless both velocity components are nonzero.
        if (Game.currentEntity != null && !(this.velocityX != 0 && velocityY != 0)) {
            Game.currentEntity.setAction((byte) 1);
        }
        // No end message is shown in states 18 and 19. Otherwise endReason is 0 for a finished
        // removal and 2 for any other.
        if (Game.getState() != 18 && Game.getState() != 19) {
            if (finished) {
                Game.endReason = 0;
            } else {
                Game.endReason = 2;
            }
            Board.showMessage(4);
        }
    }

    /**
     * Needs Game.currentEntity to be non-null. Every other entity in the six slots is moved 96 px
     * below ground level and gets bits 0x08 and 0x10, the bit respawnAtCursor looks for.
     */
    static void resetOtherTeam() {
        for (int slot = 0; slot < 6; slot++) {
            if (Game.currentEntity.index != Board.entities[Board.firstActor + slot].index) {
                Board.entities[Board.firstActor + slot].posY = (Board.groundLevel << 16) + 6291456;
                Board.entities[Board.firstActor + slot].flags |= 0x10;
                Board.entities[Board.firstActor + slot].flags |= 0x18;
            }
        }
    }

    final void respawnAtCursor() {
        // respawnCount is checked before it is incremented, so at most six respawns pass this
        // test.
        if (!isBlocked(Board.cursorX << 16, Board.cursorY << 16) && respawnCount <= 5) {
            int slot = 0;
            int found;
            while (true) {
                if (slot >= 6) {
                    found = -1;
                    break;
                }
                // Either test passes whenever bit 0x10 is set. The first slot with that bit is the
                // one reused.
                if ((Board.entities[Board.firstActor + slot].flags & 0x18) == 24
                        || (Board.entities[Board.firstActor + slot].flags & 0x10) == 16) {
                    found = Board.entities[Board.firstActor + slot].index;
                    break;
                }
                slot++;
            }
            if (found != -1) {
                respawnCount++;
                Board.entities[found].posX = Board.cursorX << 16;
                Board.entities[found].posY = Board.cursorY << 16;
                Board.entities[found].moveTo(Board.cursorX << 16, Board.cursorY << 16);
                // Clears both 0x10 and 0x08 so the entity is no longer treated as parked.
                Board.entities[found].flags &= ~0x10;
                Board.entities[found].flags &= ~0x18;
                Board.entities[found].velocityX = 0;
                Board.entities[found].velocityY = 0;
                Board.entities[found].attributes[25] = 0;
                Board.entities[found].setAction((byte) 7);
            }
        }
    }

    private void handleInput() {
        if (index != Game.controlledIndex) {
            return;
        }
        boolean aiming = false;
        boolean selecting = false;
        if (attributes[12] == 1 && Game.turnState == 3) {
            aiming = true;
        } else if (this == Board.getEntity(Board.selectedIndex) && Game.turnState == 2
                || Game.turnState == 5 && Board.freeControl) {
            attributes[9] = 0;
            selecting = true;
        }
        // Only one of aiming and selecting can be set, so equality means neither. Input is then
        // dropped, except in demo mode for an entity with attributes[12] == 1.
        if (aiming == selecting && (!Game.demoMode || attributes[12] != 1)) {
            inputMask = 0;
            return;
        }
        if (inputMask == 0) {
            if (action == 2) {
                setAction((byte) 0);
                return;
            }
            if (action == 1 || action == 3) {
                Game.idleTicks++;
            }
            return;
        }
        attributes[21] = 0;
        Game.idleTicks = 0;
        // Input bits: 1 left, 2 right, 4 and 8 jump, 0x10 fire, 0x20 skip charge, 0x40 up, 0x80
        // down.
        boolean left = (inputMask & 1) != 0;
        boolean right = (inputMask & 2) != 0;
        boolean up = (inputMask & 0x40) != 0;
        boolean down = (inputMask & 0x80) != 0;
        boolean jumpRight = (inputMask & 4) != 0;
        boolean jumpLeft = (inputMask & 8) != 0;
        // In this scheme a horizontal press is one move call and jumps are ignored.
        if (Game.controlScheme == 1 && Game.controlMode == 2) {
            if (left || right) {
                move(left ? -1 : 1);
                left = false;
                right = false;
            }
            jumpRight = false;
            jumpLeft = false;
        }
        // Opposite keys held together cancel out
        if (left && right || jumpRight && jumpLeft || up && down) {
            return;
        }
        if (!Game.demoMode && (inputMask & 0x10) != 0 && attributes[15] != 8 && attributes[15] != 34 && action != 25
                && action != 32) {
            inputMask = 0;
            if (attributes[15] == 29) {
                triggered = true;
                setAction((byte) 0);
                Entity spawned;
                (spawned = Board.spawn(28)).posX = Screen.WIDTH / 2 << 16;
                spawned.posY = 16777216;
                spawned.flags &= ~0x20;
                Game.cameraLocked = false;
                Board.follow(spawned.index);
                endTurn();
                return;
            }
            if (attributes[15] == 30) {
                Game.playSound(30);
                setAction((byte) 5);
                return;
            }
            setAction((byte) 4);
            return;
        }
        if (!up && !down) {
            if (!jumpRight && !jumpLeft) {
                if (left || right) {
                    // Walking clears the jump bits so a later tick does not read a stale jump.
                    inputMask = (inputMask & ~4) & ~8;
                    switch (action) {
                        case 1:
                        case 2:
                        case 3:
                            {
                                byte previousDirection = attributes[5];
                                move(left ? -1 : 1);
                                // A press that only turns the entity around takes no step that
                                // tick. A carried item switches to frame attributes[1] when facing
                                // right (1) and to attributes[0] otherwise.
                                if (previousDirection != attributes[5]) {
                                    if (Game.showsHeldItem() && carried != null && carried.attributes[1] != -1) {
                                        if (attributes[5] == 1) {
                                            carried.showFrame((int) carried.attributes[1]);
                                            return;
                                        }
                                        carried.showFrame((int) carried.attributes[0]);
                                    }
                                    return;
                                }
                                stepForward();
                                break;
                            }
                        case 21:
                            if (left) {
                                // Air control adds 0.25 px per tick to velocity, capped at 4 px
                                // per tick either way (262144 = 4 << 16).
                                velocityX -= 16384;
                                attributes[5] = -1;
                                flags &= ~1;
                                if (velocityX < -262144) {
                                    velocityX = -262144;
                                }
                                break;
                            }
                            if (right) {
                                attributes[5] = 1;
                                flags |= 1;
                                velocityX += 16384;
                                if (velocityX > 262144) {
                                    velocityX = 262144;
                                }
                            }
                            break;
                        case 25:
                        case 32:
                            stepForward();
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // attributes[7] is 1 for a jump toward the facing side and 0 for one away from it.
                // It is left unchanged if neither matches.
                if (attributes[5] == 1 && jumpRight || attributes[5] == -1 && jumpLeft) {
                    attributes[7] = 1;
                } else if (attributes[5] == 1 && jumpLeft || attributes[5] == -1 && jumpRight) {
                    attributes[7] = 0;
                }
                setAction((byte) 9);
                // Jumping clears the left and right bits so the jump is not followed by a walk.
                inputMask = (inputMask & ~1) & ~2;
            }
        } else if ((attributes[15] != 6 || attributes[15] != 29) && !aimLocked) {
            switch (action) {
                case 1:
                case 3:
                case 5:
                case 22:
                    if (!Game.demoMode && Game.canAim(attributes[15])) {
                        // These weapons step their aim in fixed increments
                        if (attributes[15] == 26) {
                            // Aim moves in quarter steps of 16384, at most once every 9 ticks.
                            // Weapon 26 stays between 16384 and 49152.
                            if (up && values[5] < 49152 && Game.tick - values[8] > 8) {
                                values[5] += 16384;
                                values[8] = Game.tick;
                            }
                            if (down && values[5] > 16384 && Game.tick - values[8] > 8) {
                                values[5] -= 16384;
                                values[8] = Game.tick;
                            }
                            break;
                        }
                        if (attributes[15] == 32) {
                            // The inclusive bounds let weapon 32 reach the full 0 to 65536 range
                            // in five positions.
                            if (up && values[5] <= 49152 && Game.tick - values[8] > 8) {
                                values[5] += 16384;
                                values[8] = Game.tick;
                            }
                            if (down && values[5] >= 16384 && Game.tick - values[8] > 8) {
                                values[5] -= 16384;
                                values[8] = Game.tick;
                            }
                            break;
                        }
                        if (attributes[15] == 20) {
                            values[5] = 0;
                            values[8] = Game.tick;
                            break;
                        }
                        // 1092 per tick crosses the 0 to 65536 range in about 60 ticks. Weapon 21
                        // only rises below 49152 and only falls above 32768, which keeps it near
                        // that band.
                        if (up && values[5] < 65536) {
                            if (values[5] < 49152 && attributes[15] == 21) {
                                values[5] += 1092;
                            }
                            if (attributes[15] != 21) {
                                values[5] += 1092;
                            }
                        }
                        if (down && values[5] > 0) {
                            if (values[5] > 32768 && attributes[15] == 21) {
                                values[5] -= 1092;
                            }
                            if (attributes[15] != 21) {
                                values[5] -= 1092;
                            }
                        }
                        if (values[5] > 65536) {
                            values[5] = 65536;
                        }
                        if (values[5] < 0) {
                            values[5] = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        Game.idleTicks = 0;
    }

    /**
     * Distance is in whole pixels. Ties keep the lower index. If no entity qualifies, 0 is
     * returned.
     */
    private static int nearestActor(int from) {
        int bestDistance = 999999999;
        int best = 0;
        for (int other = Board.firstActor; other < Board.actorCount + Board.firstActor; other++) {
            if (!Board.entities[other].isBusy() && other != from && Board.entities[other].attributes[12] != 0) {
                int dx = (Board.entities[from].posX >> 16) - (Board.entities[other].posX >> 16);
                int dy = (Board.entities[from].posY >> 16) - (Board.entities[other].posY >> 16);
                int distance = (int) Math.sqrt(dx * dx + dy * dy);
                if (bestDistance > distance) {
                    bestDistance = distance;
                    best = other;
                }
            }
        }
        return best;
    }

    private static byte pickWeapon(int side, byte slot) {
        int[] candidates = {-1, -1, -1};
        byte[] weapons;
        // Each weapons array starts with weights, and weapon ids are stored from index 4 onward.
        if (side == currentSide) {
            weapons = Game.sideOneWeapons;
        } else {
            weapons = Game.sideTwoWeapons;
        }
        if (specialEnabled) {
            int hasSpecial = 0;
            int pos = 4;
            // Scans the id entries for weapon 24.
            for (; hasSpecial == 0 && pos < weapons.length; hasSpecial = weapons[pos] == 24 ? 1 : 0, pos++) {}
            if (hasSpecial != 0) {
                int found = 0;
                byte team = Game.currentEntity.attributes[3];
                int start = 1;
                int end = 0;
                // The team's entities occupy a contiguous range after index 0, laid out in team
                // order by teamSizes.
                if (team == 1) {
                    end = (start = Game.teamSizes[0] + 1) + Game.teamSizes[1];
                } else if (team == 2) {
                    end = (start = Game.teamSizes[0] + Game.teamSizes[1] + 1) + Game.teamSizes[2];
                }
                for (int entity = start; entity < end; entity++) {
                    if (Board.entities[entity].isBusy()) {
                        candidates[found] = entity;
                        found++;
                    }
                }
                if (found >= 2) {
                    for (int c = 0; c < candidates.length; c++) {
                        if (candidates[c] != -1 && (Board.entities[candidates[c]].flags & 0x18) == 0) {
                            candidateIndex = candidates[c];
                            Entity target;
                            // The target must lie within 96..736 px horizontally and 96..416 px
                            // vertically.
                            if ((target = Board.entities[candidates[c]]).posX >= 6291456 && target.posX <= 48234496
                                    && target.posY >= 6291456 && target.posY <= 27262976) {
                                specialTarget = candidateIndex;
                                return 24;
                            }
                        }
                    }
                }
            }
        }
        // A zero weight for the slot means nothing can be chosen from it.
        if (weapons[slot] == 0) {
            return -1;
        }
        // Weighted random choice over the list
        int low = 4;
        int high = 4;
        for (int w = 0; w <= slot; w++) {
            low = (high += weapons[w]) - weapons[w];
        }
        return weapons[Game.random(low * 1000, high * 1000) / 1000];
    }

    /**
     * Returns true on the first guard that collides at (x, y).
     */
    private boolean touchesGuard(int x, int y) {
        for (int guard = Board.firstHitId; guard < Board.guardCount + Board.firstHitId - 1; guard++) {
            if (collides(Board.entities[guard], x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Probes nine points straight up, spaced 5 px apart and starting 5 px above y, so 5 to 45 px
     * above. Any nonzero collision cell fails the test.
     */
    private static boolean isColumnClear(int x, int y) {
        for (int step = 0; step <= 8; step++) {
            y -= 327680;
            if (Board.getCollision(x >> 16, y >> 16) != 0) {
                return false;
            }
        }
        return true;
    }
}
