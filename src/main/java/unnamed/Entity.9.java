package unnamed;

public final class Entity implements Screen {
    int state;
    int index;
    int cooldown;
    int flags;
    private int abilities;
    int posX;
    int posY;
    int timer;
    long lastActionTime;
    byte[] attributes;
    short[] counters;
    int[] values;
    private int animFrame;
    byte[] scratchBytes = new byte[4];
    byte kind;
    int health;
    private int delay;
    boolean active;
    private int lastAction;
    boolean active2;
    static int sharedCounter = 0;
    boolean selected;
    private int lastDir = -1;
    private static int accumulator;
    static int targetX;
    static int targetY;
    static boolean paused;
    static Entity cachedUnit;
    static Entity cachedWorm;
    static Entity spareUnit;
    static int inputMask;
    private static long lastTime;
    private static boolean triggered = false;
    private int stepCount = 0;
    static int phase = 0;
    int layer;
    int action2;
    static byte baseAction = 0;
    static int roundCounter = 0;
    static int tick = 0;
    static int tickLimit = 0;
    static int tickStep = 0;
    private static byte action = 0;
    static int firstTargetId = 0;
    private int actionCount = 0;
    private AimPlan target;
    private int lastTargetCommand;
    private static int rangeNear = 106;
    private static int rangeFar = 220;
    private static int dropWidth = 66;
    private static int flagIndex = 3;
    private static int listIndex = 3;
    private static int[] frameTable = new int[40];
    static int pendingCount = 0;
    int velocityX;
    int velocityY;
    boolean dirty;

    // Positions are 16.16 fixed point; the centre lies 12 pixels above posY.
    final int getCenterY() {
        return posY - 786432;
    }
    
    /**
     * The value is stored as a byte. Bit 0 of flags is set only for facing 1; any other value
     * clears it.
     */
    final void setDirection(int direction) {
        attributes[5] = (byte) direction;
        
        if (attributes[5] == 1) {
            flags |= 1;
            return;
        }
        flags &= ~1;
    }
    
    /**
     * Sets the timer delay for the held command, then requests state 5. The exception is commands
     * 14, 17 and 28, which return without changing state. When the level is complete, no delay is
     * set and only the state request happens.
     */
    private void applyOrder() {
        byte command = attributes[15];
        Entity self = this;
        
        if (!World.levelComplete) {
            switch (command) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 9:
                case 15:
                case 18:
                case 20:
                case 21:
                case 26:
                case 30:
                case 31:
                case 33:
                case 102: {
                    World.pauseTimer();
                    World.timerDelay = 6000L;
                }
                    break;
                    
                case 1:
                case 7:
                case 13:
                case 19:
                case 25: {
                    World.pauseTimer();
                    // retreatTime is in seconds, so the value 3 set in processCommand gives 3000
                    // ms.
                    World.timerDelay = Game.retreatTime * 1000;
                }
                    break;
                    
                case 10: {
                    World.pauseTimer();
                    World.timerDelay = 5000L;
                }
                    break;
                    
                case 11:
                case 32: {
                    Game.requestState(5);
                }
                    break;
                    
                case 12: {
                    // The release only happens once at most one action remains before the cost is
                    // reached, and never while actions are locked.
                    if (Game.actionsTaken >= self.actionCost() - 1 && !Game.actionLocked) {
                        self.releaseTarget();
                        
                        World.pauseTimer();
                        World.timerDelay = 6000L;
                    }
                }
                    break;
                    
                case 14:
                case 17:
                case 28:
                    return;
                    
                case 16: {
                    World.pauseTimer();
                    // The same value goes to both the turn timer (as int) and the timer delay.
                    World.timerDelay = Game.turnTimer = (int) World.roundTime;
                }
                    break;
                    
                case 22: {
                    World.pauseTimer();
                    World.timerDelay = 5000L;
                }
                    break;
                    
                case 23: {
                    World.pauseTimer();
                    World.timerDelay = 5000L;
                }
                    break;
                    
                case 27: {
                    World.pauseTimer();
                    World.timerDelay = 5000L;
                }
                    break;
                    
                default:
                    break;
            }
        }
        
        Game.requestState(5);
    }

    /**
     * In mode 60, sides must match exactly. In every other mode only zero versus non-zero counts,
     * so 1 and 2 are treated as the same side while 0 and 3 are not.
     */
    static boolean isMismatch(int a, int b) {
        if (Game.gameMode == 60) {
            if (a != b) {
                return true;
            }
            return false;
        }
        
        if (a == 0 && b != 0) {
            return true;
        }
        if (a != 0 && b == 0) {
            return true;
        }
        return false;
    }

    private void setFrameFromAngle() {
        int stance;
        
        // The multiply happens before the shift. For example 32768 gives 27 + (360448 >> 16) = 32.
        // From about 59578 upward the result is capped at 37, but negative angles are not clamped
        // from below.
        if ((stance = 27 + (11 * values[5] >> 16)) > 37) {
            stance = 37;
        }
        setStance(stance);
    }
    
    final void releaseTarget() {
        // A stock of -1 is never decremented, and it never triggers the clearing below.
        if (attributes[15] != -1) {
            if (Game.teamStock[attributes[3]][attributes[15]] != -1) {
                Game.teamStock[attributes[3]][attributes[15]]--;
                
                Game.recordUse(this, attributes[15]);
                
                // For side 0, the shared stock is lowered by at most one per call, and only while
                // the team stock is non-negative and below it. This keeps the shared count from
                // staying above side 0's remaining stock.
                if (Game.modeVariant != 3) {
                    if (attributes[3] == 0) {
                        if (Game.sharedStock[attributes[15]] > 0) {
                            if (Game.teamStock[attributes[3]][attributes[15]] >= 0) {
                                if (Game.teamStock[attributes[3]][attributes[15]] < Game.sharedStock[attributes[15]]) {
                                    Game.sharedStock[attributes[15]]--;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // This check also runs when the stock was already 0 before this call. Once a command runs
        // out, every idle same-side unit in the route range that still holds it is reset to -1.
        if (attributes[15] != -1) {
            if (Game.teamStock[attributes[3]][attributes[15]] == 0) {
                byte command = attributes[15];
                
                for (int slot = World.routeStart; slot < World.routeStart + World.routeCount; slot++) {
                    Entity other;
                    
                    if (World.slotActive[slot] == 1) {
                        if ((other = World.entities[slot]) != null) {
                            if (other.state == 1) {
                                if (!other.isBusy()) {
                                    if (other.attributes[3] == attributes[3]) {
                                        if (other.attributes[15] == command) {
                                            other.attributes[15] = -1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    private static int getInitialOffset(int kind) {
        int offset = 0;
        
        if (kind == 0
                || kind == 13
                || kind == 1
                || kind == 7
                || kind == 25
                || kind == 19
                || kind == 6) {
            // Ten pixels in 16.16 for the listed kinds; every other kind gets 0.
            offset = 65536 * 10;
        }
        return offset;
    }
    
    /**
     * side -1 assigns the side by index parity. attributes[12] is 1 except for non-zero sides in
     * game mode 0. In match type 5, side 0 gets 200 health, side 1 gets 10 with attributes[23]
     * set, and other sides keep their health.
     */
    final void setHealth(int side) {
        if (side == -1) {
            attributes[3] = (byte) (index % 2);
        } else {
            attributes[3] = (byte) side;
        }
        
        attributes[12] = 1;
        
        if (attributes[3] != 0) {
            if (Game.gameMode == 0) {
                attributes[12] = 0;
            }
        }
        
        if (Game.matchType == 5) {
            attributes[24] = 1;
            
            if (attributes[3] == 0) {
                health = 200;
            } else if (attributes[3] == 1) {
                health = 10;
                attributes[23] = 1;
            }
        }
    }

    private void findSpawnPoint() {
        int px = 0;
        int py = 0;
        int tries = 0;
        
        // Tries random pixel spots until one has ground above viewBottom. A spot inside terrain
        // also needs that ground to lie below y 24. posX and posY are written on every try, so
        // after a failure they hold the last spot tried.
        for (boolean foundSafeSpot = false; !foundSafeSpot; ) {
            
            px = World.randomRange(96, 736);
            int ry = World.randomRange(96, 416);
            
            posX = px << 16;
            posY = ry << 16;
            
            if (isBlocked(px << 16, ry << 16)) {
                if ((py = findGround(px, ry, true)) > 24) {
                    if (py < World.viewBottom) {
                        tries = 0;
                        foundSafeSpot = true;
                    }
                }
            } else if ((py = findGround(px, ry, false)) < World.viewBottom) {
                tries = 0;
                foundSafeSpot = true;
            }
            
            // The post-increment lets tries 0 through 100 pass, so the failure handler runs on the
            // 102nd unsuccessful try.
            if (tries++ > 100) {
                Game.handleSpawnFailure();
                return;
            }
        }
        
        setPosition(px << 16, py << 16);
    }
    
    private void updateIdle() {
        if (Game.showDamage) {
            if (Game.displayMode == 0) {
                if (attributes[3] != 0 && (
                        kind == 14 || !isBusy())) {
                    int spawned = Game.scoreFor(true, health);

                    Entity marker;
                    // Clamps the score marker so it never starts within a quarter display width of
                    // the right edge.
                    if (posX >> 16 > World.viewWidth - (Screen.DISPLAY_WIDTH >> 2)) {
                        marker = World.spawnMarker(3, World.viewWidth - (Screen.DISPLAY_WIDTH >> 2), posY >> 16);
                    } else {
                        marker = World.spawnMarker(3, posX >> 16, posY >> 16);
                    }
                    
                    marker.values[1] = spawned;
                    marker.timer = 6;
                    Game.registerScore(spawned);
                }
            }
        }
        
        // With respawn on, the current worm is moved to a new spawn point instead of being
        // removed. The static baseAction is decremented for every other entity.
        if (Game.respawnEnabled) {
            if (index == Game.currentWorm.index) {
                attributes[25] = 0;
                
                findSpawnPoint();
                
                values[0] = posX;
                values[1] = posY;
                moveTo(values[0], values[1]);
                setAction((byte) 7);
                return;
            }
            baseAction--;
        }
        
        actionCount = 0;
        // Removal needs both bits 0x8 and 0x10 clear. Kind 15, or bit 0x8000, removes without
        // counting a loss or firing events.
        if ((flags & 0x18) == 0) {
            if ((flags & 0x8000) != 0 || kind == 15) {
                posY = (World.viewBottom << 16) + 65536 * 96;
                World.removeEntity(index);
                return;
            }
            
            if (Game.currentWorm != null) {
                boolean hasSeenA;
                
                if (layer == 6) {
                    hasSeenA = true;
                } else {
                    hasSeenA = false;
                }
                
                // Losses count only when the current worm has attributes[12] == 1 and this entity
                // is not on layer 6. Side 0 losses also require the same side as the current worm,
                // under isMismatch rules.
                if (hasSeenA == false) {
                    if (Game.currentWorm.attributes[12] == 1) {
                        if (attributes[3] == 0) {
                            if (!isMismatch(Game.currentWorm.attributes[3], attributes[3])) {
                                if (!Game.statsSuspended()) {
                                    Game.playerLosses++;
                                }
                            }
                        } else if (!Game.statsSuspended()) {
                            Game.enemyLosses++;
                        }
                    }
                }
            }
            if (!Game.firstDeathSeen) {
                Game.firstDeathSeen = true;
                Game.deathProcessed = false;
                Game.deathStage = 1;
            }
            Game.triggerEvent(16);
            
            if (Game.currentWorm != null) {
                if (index == Game.currentWorm.index) {
                    Game.turnBusy = false;
                    Game.requestState(5);
                }
            }
            
            World.notifyEffects((short) 61, this, false);
            Game.teamCounts[attributes[3]]--;
            
            // Parks the entity 96 px below the view bottom before removal, so it is off screen
            // even if still drawn.
            posY = (World.viewBottom << 16) + (65536 * 96);
            World.removeEntity(index);
        }
    }

    private void updateStance() {
        if (this == Game.currentWorm) {
            if (attributes[18] == 1) {
                if (!World.levelComplete) {
                    setStance(7);
                    attributes[18] = 0;
                    
                    Game.turnBusy = false;
                    Game.requestState(5);
                    return;
                }
            }
            if (this == Game.currentWorm) {
                if (!Game.turnBusy) {
                    if (Game.actionsTaken < actionCost()) {
                        if (attributes[15] != -1) {
                            setAction((byte) 3);
                        }
                    }
                }
            }
        } else {
            if (action2 == 7) {
                if (attributes[4] > counters[0]) {
                    for (int slot = World.routeStart; slot < World.routeStart + World.routeCount; slot++) {
                        if (World.slotActive[slot] != 1) {
                        } else if (World.entities[slot].active2 == false || World.entities[slot].state != 1) {
                        } else if (World.entities[slot].selected && Game.currentWorm.index != World.entities[slot].index) {
                            World.entities[slot].setStance(72);
                            continue;
                        }

                        if (!World.entities[slot].active2) {
                            setStance(Game.randomBetween(50, 52));
                        }
                    }
                }
            } else if (isReady()) {
                setStance(7);
                attributes[4] = 0;
                
                {
                    // counters[0] holds the random idle threshold that attributes[4] is compared
                    // against; attributes[4] counts calls since the last reset.
                    counters[0] = (short) Game.randomBetween(40, 140);
                }
            }
            attributes[4]++;
        }
    }

    private void updateTimedAction() {
        if (attributes[10] == 1) {
            if (World.eventReady) {
                setStance(47);
                attributes[10] = 0;
                return;
            }
        } else if (isReady()) {
            // lastTime is static, so it is one clock shared by all entities. The move to
            // values[3]/values[4] starts after 2.5 s; at 3.5 s the sprite switches to 48 and the
            // clock restarts.
            long elapsed = Input.now() - lastTime;
            
            switch (action2) {
                case 47: {
                    if (elapsed > 3500L) {
                        setSpriteId(48);
                        
                        lastTime = Input.now();
                    }
                    if (elapsed > 2500L) {
                        moveTo(values[3], values[4]);
                    }
                }
                    break;
                    
                case 48: {
                    if (!World.levelComplete) {
                        Game.actionsTaken++;
                        
                        setAction((byte) 0);
                        attributes[18] = 1;
                        
                        World.removeEntity(cachedWorm.index);
                        
                        Game.requestState(5);
                        
                        return;
                    }
                    Game.showMessage(14);
                    World.removeEntity(cachedWorm.index);
                    setAction((byte) 0);
                }
                    break;
                    
                default:
                    break;
            }
        }
    }

    private void updateMovement() {
        values[0] = posX;
        values[1] = posY;
        
        if (actionCount < 20) {
            // values[5] uses 65536 for 180 degrees, so 32768 gives 90 and 16384 gives 45.
            int angle = values[5] * 180 >> 16;
            // values[0] and values[1] are reset to the current position on every call. Each step
            // therefore moves actionCount times one component: step 0 does not move, and step 19
            // moves 19 components.
            values[0] += actionCount * attributes[5] * Game.horizontalComponent(angle);
            values[1] += actionCount * Game.verticalComponent(angle);
            
            moveTo(values[0], values[1]);
            actionCount++;
            
            World.stampBrush(posX >> 16, getCenterY() >> 16, 20);
            World.applyEffect(2, 20, posX, posY);
        }
        
        if (actionCount >= 20) {
            actionCount = 0;
            Game.playEffect(2);
            setPath(posX >> 16, posY >> 16, 24);
            Game.currentWorm.setAction((byte) 0);
            
            posY = World.viewHeight << 16;
            
            if (!Game.respawnEnabled) {
                World.removeEntity(index);
                
                if (Game.currentWorm.attributes[12] == 1) {
                    if (attributes[3] == 0) {
                        if (!isMismatch(Game.currentWorm.attributes[3], attributes[3])) {
                            if (!Game.statsSuspended()) {
                                Game.playerLosses++;
                            }
                        }
                    }
                }
            } else {
                findSpawnPoint();
            }
            
            values[0] = posX;
            values[1] = posY;
            applyOrder();
            World.applyEffect(29, 30, posX, posY);
        }
        
        // The strict comparisons are tested first, so the >= and <= branches only catch the exact
        // values. 49152 gives stance 66, 16384 gives 67, and anything strictly between gives 65.
        if (values[5] > 49152) {
            setStance(69);
        } else if (values[5] < 16384) {
            setStance(68);
        } else if (values[5] >= 49152) {
            setStance(66);
        } else if (values[5] <= 16384) {
            setStance(67);
        } else {
            setStance(65);
        }
    }

    private void updateRetreat() {
        // Runs for 3 seconds (5 in updateScout) or until bit 0x20 is set. After that it counts an
        // action, resets, and applies the held order.
        if (Input.now() - lastActionTime < 3000L) {
            if ((inputMask & 0x20) == 0) {
                if (attributes[5] == 1) {
                    inputMask |= 0x2;
                } else {
                    inputMask |= 0x1;
                }
                
                if (values[5] > 32768) {
                    setStance(75);
                } else if (values[5] < 32768) {
                    setStance(77);
                } else {
                    setStance(76);
                }
                
                int span = 0;
                int offset = -4;
                
                // The slope of the trail uses the fixed-point ratio of the two angle components at 22.
                if (values[5] > 32768) {
                    span = attributes[5] == 1 ? 11 : -11;
                    
                    // Computes horizontalComponent(22) / verticalComponent(22) as a 16.16 ratio,
                    // multiplies it by the span in 16.16 and shifts back twice to get whole
                    // pixels. The long casts keep the intermediate products from overflowing int.
                    offset -= (int) ((long) (int) (((long) Game.horizontalComponent(22)
                            << 16) / Game.verticalComponent(22)) * (Math.abs(span) << 16)
                            >> 16) >> 16;
                } else if (values[5] < 32768) {
                    span = attributes[5] == 1 ? 11 : -11;
                    offset += (int) ((long) (int) (((long) Game.horizontalComponent(22)
                            << 16) / Game.verticalComponent(22)) * (Math.abs(span) << 16)
                            >> 16) >> 16;
                } else {
                    span = attributes[5] == 1 ? 23 : -23;
                }
                
                int midX = (posX >> 16) + span / 2;
                int midY = (getCenterY() >> 16) + offset;
                
                World.stampBrush(posX >> 16, midY, 12);
                World.stampBrush(midX, midY, 12);
                // Only the level case (span ±23) leaves offset at -4. It then gets a third brush
                // at the full span, so the wider trail has no gap.
                if (offset == -4) {
                    World.stampBrush(midX + span / 2, midY, 12);
                }
                
                World.applyEffect(19, 13, midX << 16, midY << 16);
                
                moveStep();
                return;
            }
        }
        Game.actionsTaken++;
        setAction((byte) 0);
        applyOrder();
    }

    private void updateScout() {
        Game.pulse(80);
        
        if (Input.now() - lastActionTime < 5000L) {
            if ((inputMask & 0x20) == 0) {
                values[5] = 0;
                setStance(61);
                int span = attributes[5] == 1 ? 11 : -11;
                int offset = -4 + ((int) ((long) (int) (((long) Game.horizontalComponent(22) << 16)
                        / Game.verticalComponent(22)) * (Math.abs(span) << 16)
                        >> 16) >> 16);
                int midX = posX >> 16;
                int midY = (getCenterY() >> 16) + offset;
                World.stampBrush(posX >> 16, midY, 12);
                World.stampBrush(midX, midY, 12);
                if (offset == -4) {
                    World.stampBrush(midX, midY, 12);
                }
                
                World.applyEffect(19, 13, midX << 16, midY << 16);
                
                moveStep();
                return;
            }
        }
        Game.actionsTaken++;
        setAction((byte) 0);
        applyOrder();
    }

    private void updateAttack() {
        if (values[7] <= 0) {
            setAction((byte) 0);
            attributes[15] = -1;
            Game.showPrompt(451, 452);
            return;
        }
        
        attributes[16] = 0;

        // Keeps the unit at least 70 px (4587520) from the top and 50 px (3276800) from both
        // sides. Each clamp also zeroes velocity.
        if (posY < 4587520) {
            velocityX = 0;
            velocityY = 0;
            posY = 4587520;
            attributes[16] = 0;
        }

        if (posX < 3276800) {
            velocityX = 0;
            velocityY = 0;
            posX = 3276800;
            attributes[16] = 0;
        }
        
        if (posX > World.viewWidth - 50 << 16) {
            velocityX = 0;
            velocityY = 0;
            posX = World.viewWidth - 50 << 16;
            attributes[16] = 0;
        }
        
        if ((inputMask & 0x40) != 0) {
            applyImpulse(0, -65536);
            attributes[16] = 1;
        }
        
        // Left is checked before right, so when both bits are set the thrust goes left. Sideways
        // thrust is a quarter of the upward thrust (16384 against 65536).
        if ((inputMask & 0x1) != 0) {
            applyImpulse(-16384, 0);
            attributes[16] = 1;
            setDirection(-1);
        } else if ((inputMask & 0x2) != 0) {
            applyImpulse(16384, 0);
            attributes[16] = 1;
            setDirection(1);
        }
        
        // Cancelling does not return early, so the stance and fuel code below still run on this
        // call.
        if ((inputMask & 0x20) != 0 || Input.isPressed(4112)) {
            Game.showMessage(2);
            setAction((byte) 0);
            attributes[15] = -1;
            Game.showPrompt(451, 452);
        }
        
        setStance(39);
        
        if (attributes[16] == 1) {
            // Fuel drops by half a unit (32768) per thrusting call only when the point one pixel
            // below is not blocked, so thrusting while standing costs nothing.
            if (!isBlocked(posX, posY + 65536)) {
                values[7] -= 32768;
            }
            if (values[7] < 0) {
                velocityX = 0;
                velocityY = 0;
                values[7] = 0;
                return;
            }
        } else {
            setStance(56);
        }
    }
    
    private void beginMove(boolean restart) {
        dirty = true;
        layer = 0;
        
        setStance(47);
        
        World.spawnProjectile((short) index, (byte) 1, (byte) 20, (byte) 1);
        
        flags |= 0x40;
        
        timer = 2;
        setAction((byte) 0);
        
        if (Game.respawnEnabled) {
            setAction((byte) 0);
        }
        
        if (restart) {
            int px;
            
            // Places the new unit 25 px (1638400) right of the current worm, or 25 px left if the
            // right spot would lie past the visible screen edge.
            if ((px = Game.currentWorm.posX + 1638400) >> 16 > World.cameraX + Game.screenWidth) {
                px = Game.currentWorm.posX - 1638400;
            }
            
            setPosition(px,
                    Game.currentWorm.posY);
            
            return;
        }
        findSpawnPoint();
    }
    
    private static void clearScratch() {
        for (int i = 0; i < frameTable.length; i++) {
            frameTable[i] = 0;
        }
    }
    
    private static boolean planPath(int startId, int unused, int endId) {
        if (endId == -1) {
            return false;
        }
        
        int idx1 = findUnitIndex(null, startId);
        int idx2 = findUnitIndex(null, endId);
        boolean grounded = true;
        
        // A lookup result between -2 and 0 means not found, or slot 0, so no path is planned.
        if (idx2 >= -2 && idx2 <= 0 || idx1 >= -2 && idx1 <= 0) {
            return false;
        }
        
        int low;
        int high;
        if (idx1 > idx2) {
            low = idx2;
            high = idx1;
        } else {
            low = idx1;
            high = idx2;
        }
        for (int scan = low; scan < high; scan++) {
            if (World.entities[scan].attributes[flagIndex] == -1) {
                grounded = false;
                break;
            }
        }
        
        // When no node from the lower index up to (but excluding) the higher one is marked -1, the
        // route is usable: frameTable[0] takes the end node.
        if (grounded) {
            frameTable[0] = idx2;
            frameTable[1] = 1;
            return true;
        }
        
        if (idx1 > idx2) {
            int swap = idx2;
            idx2 = idx1;
            idx1 = swap;
        }
        
        for (int step = idx1 + 1; step < idx2 - 1; step++) {
            if (World.entities[step].attributes[flagIndex] == -1) {
                return false;
            }
            frameTable[0] = step;
            frameTable[1] = 1;
        }
        
        return false;
    }
    
    /**
     * Returns the waypoint slot whose unit list contains id. It returns -1 when id is not positive
     * or a waypoint slot is empty, and -2 when no slot lists it.
     */
    private static int findUnitIndex(Entity unit, int id) {
        int result;
        if (id > 0) {
            int result2 = id;
            for (int slot = World.waypointStart; slot < World.waypointCount + World.waypointStart; slot++) {
                if (World.entities[slot] == null) {
                    return -1;
                }
                for (int k = 0; k < World.entities[slot].attributes[0]; k++) {
                    if (World.entities[slot].values[k] == id) {
                        return slot;
                    }
                }
                result = -2;
                
                result2 = result;
            }
            
            return result2;
        }
        return -1;
    }
    
    // Snaps route nodes onto the terrain, then records which units and gates lie near each node.
    static void updateFlocking() {
        int ux;
        int uy;
        // Skips the first and last waypoint, because each node needs both a previous and a next
        // neighbour.
        for (int idx = World.waypointStart + 1; idx < World.waypointCount + World.waypointStart - 1; idx++) {
            Entity unit;
            ux = (unit = World.entities[idx]).posX >> 16;
            uy = unit.posY >> 16;
            
            Entity prev = World.entities[idx - 1];
            Entity next = World.entities[idx + 1];
            
            int dx = prev.posX - next.posX;
            
            // Probes 16 times the prev-to-next vector turned by 90 degrees, in pixels. On a hit,
            // the node moves to the first terrain point found.
            if (World.scanLine(ux << 16, uy << 16, ux + (prev.posY - next.posY >> 16 << 4) << 16, uy + (-(dx >> 16) << 4) << 16, false, 0) != 0) {
                unit.posX = World.firstHitX;
                unit.posY = World.firstHitY;
            }
        }
        
        for (int idx = World.waypointStart + 1; idx < World.waypointCount + World.waypointStart - 1; idx++) {
            Entity unit;
            ux = (unit = World.entities[idx]).posX >> 16;
            uy = unit.posY >> 16;
            
            // A node is marked grounded (1) only when both points 4 px left and right, 10 px below
            // it, are solid. Otherwise it is marked -1, which planPath treats as a break in the
            // route.
            if (World.getCollision(ux + 4, uy + 10) != 0) {
                if (World.getCollision(ux - 4, uy + 10) != 0) {
                    unit.attributes[flagIndex] = 1;
                } else {
                    unit.attributes[flagIndex] = -1;
                }
            } else {
                unit.attributes[flagIndex] = -1;
            }
            
            int self = idx;
            // attributes[0] is the count and values[0..count-1] the indexes of idle route units
            // within dropWidth (66 px). findUnitIndex searches this list.
            World.entities[self].attributes[0] = 0;
            World.entities[self].values[listIndex] = -1;
            
            for (int slot = World.routeStart; slot < World.routeStart + World.routeCount; slot++) {
                Entity other;
                if ((other = World.entities[slot]) != null) {
                    if (!other.isBusy()) {
                        int dx = (other.posX >> 16) - (World.entities[self].posX >> 16);
                        int dy = (other.posY >> 16) - (World.entities[self].posY >> 16);
                        
                        if (Game.isqrt(dx * dx + dy * dy) < dropWidth) {
                            World.entities[self].attributes[0]++;
                            World.entities[self].values[World.entities[self].attributes[0] - 1] =
                                    other.index;
                        }
                    }
                }
            }
            
            for (int gate = World.gateIndex; gate < World.gateIndex + World.gateCount; gate++) {
                World.entities[self].counters[0] = -1;
                Entity other;
                if ((other = World.entities[gate]) != null) {
                    int dx = (other.posX >> 16) - (World.entities[self].posX >> 16);
                    int dy = (other.posY >> 16) - (World.entities[self].posY >> 16);
                    
                    if (Game.isqrt(dx * dx + dy * dy) < dropWidth) {
                        World.entities[self].counters[0] = (short) gate;
                    }
                }
            }
        }
    }
    
    private void processCommand() {
        // Commands are only processed in control mode 2.
        if (Game.controlMode != 2) {
            return;
        }
        
        switch (attributes[0]) {
            case 37: {
                byte[] bytes;
                
                if (target != null) {
                    if (target.status != -1) {
                        attributes[15] = target.command;
                        // A special command shortens the retreat time to 3 s and sets the current
                        // worm's attributes[22] to 40.
                        if (Game.isSpecialCommand(attributes[15])) {
                            Game.retreatTime = 3;
                            if (Game.currentWorm != null) {
                                Game.currentWorm.attributes[22] = 40;
                            }
                        }
                        lastTargetCommand = attributes[15];
                        if (target.command == 15) {
                            values[5] = target.angle;
                        }
                        
                        handleEvent((byte) 38);
                        return;
                    }
                }
                // The first call only resets the action and moves the current worm to state 45;
                // the slot search runs from the second call on.
                if (firstTargetId == 0) {
                    action = 0;
                    firstTargetId++;
                    Game.currentWorm.attributes[0] = 45;
                    return;
                }
                
                if (Game.currentWorm.attributes[3] == 1) {
                    bytes = Game.secondTeamSlots;
                } else {
                    bytes = Game.firstTeamSlots;
                }
                boolean found = false;
                int idx = 4;
                // Slots before index 4 are not searched for kind 14.
                while (!found && idx < bytes.length) {
                    found = bytes[idx] == 14;
                    idx++;
                }
                if (found) {
                    int rx;
                    // The first column comes from 320..640 and every retry from 450..1000. Each
                    // column is scanned from y 32 to y 416 (2097152 and 27262976 in 16.16), and
                    // the loop repeats until the scan hits terrain.
                    for (rx = Game.pickCoordinate(320, 640); World.scanLine(rx << 16, 2097152, rx << 16, 27262976, false, 0) == 0; rx = Game.pickCoordinate(450, 1000)) {
                    }
                    targetX = World.firstHitX;
                    
                    // The target is placed 20 px (1310720) above the hit, then both coordinates
                    // are converted to pixels.
                    targetY = World.firstHitY - 1310720;
                    targetX >>= 16;
                    targetY >>= 16;
                    handleEvent((byte) 42);
                    return;
                }
                
                handleEvent((byte) 40);
                return;
            }
            
            case 38: {
                setDirection(target.direction);
                
                // Turns by 1092 per call (about 3 degrees when 65536 is 180). Within one step it
                // snaps to the exact target angle, so the angle can never overshoot and swing back
                // and forth.
                if (Math.abs(target.angle - values[5]) < 1092) {
                    values[5] = target.angle;
                    handleEvent((byte) 39);
                    if (attributes[15] == 30) {
                        setAction((byte) 5);
                    }
                    
                    return;
                }
                if (values[5] < target.angle) {
                    values[5] += 1092;
                    return;
                }
                if (values[5] > target.angle) {
                    values[5] -= 1092;
                    return;
                }
            }
                break;
                
            case 39:
                // Compares whole units only (>> 16). Setting bit 0x20 is the release signal that
                // ends the retreat, scout and attack updates. The accumulator is then pinned to
                // exactly the planned power.
                if (accumulator >> 16 >= target.power >> 16) {
                    inputMask |= 0x20;
                    accumulator = target.power;
                }
                
                break;
                
            case 40:
                if (Input.now() - lastActionTime >= 2500L) {
                    Game.turnBusy = false;
                    Game.actionsTaken++;
                    Game.requestState(5);
                    setAction((byte) 0);
                    return;
                }
                break;
                
            case 42:
                paused = false;
                return;
                
            default:
                break;
        }
    }
}
