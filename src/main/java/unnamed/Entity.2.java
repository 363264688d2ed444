package unnamed;

public final class Entity implements Screen {
    int state;
    int index;
    int cooldown;
    int flags;
    int posX, posY; // 16.16 fixed-point position
    int timer;
    /**
     * A millisecond timestamp in most states, but a tick counter in states 10, 17 and 32.
     */
    long lastActionTime;
    private long lastTickTime;
    byte[] attributes;
    /**
     * counters[0] counts ticks in states 2 and 15 and holds the source entity index in state 17.
     */
    short[] counters;
    int[] values;
    byte[] bounds = new byte[4]; // collision box: left, top, right, bottom
    byte kind;
    private byte actionType;
    int health;
    boolean active, active2;
    static int spawnCount = 0;
    boolean selected;
    private int lastDir = -1;
    static int targetX, targetY;
    static boolean paused;
    static Entity firstUnit;
    static int direction = 1;
    static int inputMask;
    private static long lastTime;
    static int focusIndex;
    private static int nextId;
    private static int bonusTimer = 0;
    private int actionCount = 0;
    private static boolean soundMuted = false;
    /**
     * Width in pixels of each block that state 28 advances by.
     */
    private static int blockSize = Screen.WIDTH;
    private static int cameraX = 26 / Entity.waveDivisor;
    static int mapWidth = 0;
    private int cameraRange = 0;
    int layer;
    int action2;
    private int frame;
    private int frameDelay;
    static boolean debugMode = false;
    static boolean cancelled = false;
    private static long lastCheck = 2000;
    private static int bestUnit = -1;
    static int firstActor = 0;
    static int actorCount = 0;
    static boolean debugMode2 = false;
    private static int targetIndex = -1;
    static long attackStartTime = 0;
    private Sprite target;
    private static int jumpSpeed = 7;
    int velX, velY; // 16.16 fixed-point velocity
    private static int effectsSpawned = 0;
    private static int hideTimer = 0;
    boolean dirty;
    private int bonusCount = 0;

    /**
     * Updates the entity depending on its current state.
     */
    final void update() {
        // State 0 and entities with flag 8 get no update at all. State 16 skips the movement step
        // but still animates.
        if (state == 0 || (flags & 8) != 0) return;
        Entity entity;
        if (state != 16) {
            entity = this;
            switch (state) {
                case 1: {
                    // Kind 14 moves only vertically, with no thrust and no hit test.
                    if (entity.kind == 14) {
                        entity.moveTo(entity.posX, entity.posY + entity.velY);
                        break;
                    }
                    // This runs on every tick while frame is 7 or more, not just once, at a point
                    // 15 pixels above the entity.
                    if (entity.kind == 18 && entity.frame >= 7) {
                        entity.performAction(entity.posX >> 16, (entity.posY >> 16) - 15, 2);
                    }
                    if (entity.kind != 7 && entity.kind != 11 && entity.kind != 23 && entity.kind != 12 && entity.kind != 21
                            && entity.kind != 10 && entity.kind != 18 && entity.kind != 15) {
                        break;
                    }
                    entity.applyThrust();
                    final int[] array = new int[1];
                    final Entity hit = entity.findHit(array);
                    // Kind 18 is still moved and hit-tested, but it never attaches to what it
                    // hits.
                    if (entity.kind != 18 && hit != null) {
                        entity.attachTo(hit, array[0]);
                    }
                    break;
                }
                case 2: {
                    // Below the bottom of the view, only velY is applied and timer is set to 6;
                    // thrust, wind and hits are skipped.
                    if (entity.posY >> 16 > Board.viewBottom) {
                        entity.setPosition(entity.posX, entity.posY + entity.velY);
                        entity.timer = 6;
                        break;
                    }
                    entity.applyThrust();
                    // applyThrust can change state, so state is checked again before wind is
                    // added.
                    if (entity.state == 2 && entity.actionType != 5) {
                        // Both factors are 16.16, so the long product is shifted right by 16 to
                        // stay 16.16; the long cast keeps the product from overflowing. Homing
                        // shots (actionType 5) get no wind.
                        entity.velX += (int) ((long) Game.projectileStats[entity.actionType][5] * Game.wind >> 16);
                    }
                    if (entity.actionType == 5 && Input.currentTime() - entity.lastActionTime >= 1000L) {
                        // pull toward the target point
                        long pullX = 327680L;
                        long pullY = 327680L;
                        if (Input.currentTime() - entity.lastTickTime >= 5000L) {
                            pullX = 0L;
                            pullY = 0L;
                        }
                        final int d = Game.distance(entity.posX - (targetX << 16), entity.posY - (Entity.targetY << 16));
                        // The offset to the target divided by the distance d gives the direction
                        // component, which splits the pull between the axes. d must be non-zero,
                        // since a long divide by zero throws.
                        final long n5 = pullX * ((targetX << 16) - entity.posX) / d;
                        final long n6 = pullY * ((Entity.targetY << 16) - entity.posY) / d;
                        entity.velX = (int) (entity.velX + n5);
                        entity.velY = (int) (entity.velY + n6);
                        final int maxSpeed = Game.speedLimit(6);
                        final int oldVelX = entity.velX;
                        final int oldVelY = entity.velY;
                        if (Math.abs(oldVelX) > maxSpeed) {
                            // abs(v) / v is the sign, +1 or -1. velX is non-zero here as long as
                            // maxSpeed is not negative.
                            entity.velX = Math.abs(entity.velX) / entity.velX * maxSpeed;
                            // Rescales the other axis by the same ratio, so the direction is kept.
                            // For example, velX 8.0, velY 4.0 and a limit of 6.0 give velX 6.0 and
                            // velY 3.0. The product is shifted down and back up, which drops its
                            // low 16 bits before the divide. Only one axis is clamped per tick.
                            entity.velY = (int) (((long) (int) ((long) entity.velX * entity.velY >> 16) << 16) / oldVelX);
                        } else if (Math.abs(oldVelY) > maxSpeed) {
                            entity.velY = Math.abs(entity.velY) / entity.velY * maxSpeed;
                            entity.velX = (int) (((long) (int) ((long) entity.velY * entity.velX >> 16) << 16) / oldVelY);
                        }
                    }
                    final int[] array = new int[1];
                    final Entity hit;
                    if ((hit = entity.findHit(array)) != null) {
                        // actionType 13 starts hideTimer at 50 and sets a state 33 target's health
                        // to 0, unless the target is in state 7.
                        if (entity.actionType == 13 && hit.state != 7) {
                            Entity.hideTimer = 50;
                            if (hit.state == 33) {
                                hit.health = 0;
                            }
                        }
                        if (entity.actionType == 21) {
                            // A blocked hit is passed through unless the target is in state 33.
                            // Otherwise the shot performs action 21, is kicked upward by 2.0 and
                            // bounces off instead of attaching.
                            if (hit.isBlocked(entity, 3) && hit.state != 33) {
                                break;
                            }
                            Entity.paused = false;
                            entity.performAction(entity.posX >> 16, entity.posY >> 16, 21);
                            entity.applyImpulse(0, -131072);
                            entity.bounceOff(hit, 3);
                            break;
                        }
                        entity.attachTo(hit, array[0]);
                    }
                    break;
                }
                case 9:
                case 11:
                case 13:
                case 15:
                case 20:
                case 24:
                case 26:
                case 27:
                case 31:
                case 33:
                case 34: {
                    entity.applyThrust();
                    final int[] array = new int[1];
                    final Entity hit;
                    if ((hit = entity.findHit(array)) != null) {
                        entity.attachTo(hit, array[0]);
                    }
                    break;
                }
                case 12:
                    entity.applyThrust();
                    break;
                default:
                    break;
            }
        }
        // The palette set here stays in force through the animation step below. For state 1 it is
        // reset to -1 afterwards.
        if (this != Game.player && state == 1) {
            SpriteLayer.setPalette(lastDir);
        }
        entity = this;
        // advance the animation frame
        if (entity.action2 >= 0) {
            // Frames do not advance when frameDelay is 0, or when both the hold bit 0x40 and the
            // finished bit 0x80 are set. 0x80 is cleared on every counted tick and set again only
            // when a held sequence runs past its last frame.
            if (entity.frameDelay != 0 && (entity.flags & 0xC0) != 0xC0) {
                entity.flags &= 0xFFFFFF7F;
                entity.frameDelay--;
                if (entity.frameDelay <= 0) {
                    final SpriteLayer spriteLayer = Game.spriteLayers[entity.layer];
                    entity.frame++;
                    if (entity.frame >= spriteLayer.frameCount(entity.action2)) {
                        // With 0x40 set, the sequence stops on its last frame and marks 0x80;
                        // otherwise it loops back to frame 0.
                        if ((entity.flags & 0x40) != 0x0) {
                            entity.frame--;
                            entity.flags |= 0x80;
                        } else {
                            entity.frame = 0;
                        }
                    }
                    entity.updateWeights();
                    entity.frameDelay = spriteLayer.frameDelay(entity.action2, entity.frame);
                }
            } else {
                entity.updateWeights();
            }
        }
        if (state == 1) {
            SpriteLayer.setPalette(-1);
        }
        switch (state) {
            case 1:
                think();
                return;
            case 2: {
                if (posX >= 0 && posX >> 16 <= Board.viewWidth && posY >> 16 <= Board.viewHeight) {
                    if (actionType == 22) {
                        // Below the bottom of the view, shots fall straight at 2 pixels per tick.
                        // For actionType 22 this is set only once; when velY is already 131072 it
                        // goes on to the lifetime checks instead of returning.
                        if (posY >> 16 > Board.viewBottom && velY != 131072) {
                            velX = 0;
                            velY = 131072;
                            return;
                        }
                    } else if (posY >> 16 > Board.viewBottom) {
                        velX = 0;
                        velY = 131072;
                        return;
                    }
                    counters[0]++;
                    final int computeFacing;
                    // Shifting a negative velocity right by 16 gives -1, not 0. So any leftward or
                    // upward motion updates the facing, while rightward or downward motion under 1
                    // pixel per tick does not.
                    if ((computeFacing = computeFacing(velX, velY)) != -1 && (velX >> 16 != 0 || velY >> 16 != 0)) {
                        frame = computeFacing;
                    }
                    updateWeights();
                    if ((actionType == 31 || actionType == 1 || actionType == 6 || actionType == 17 || actionType == 15)
                            && counters[0] >= Game.maxLifetime * 20) {
                        // actionType 15 expires only once it has stopped and the shared
                        // Game.idleTicks has passed 50. The other listed types expire as soon as
                        // counters[0] reaches Game.maxLifetime * 20 ticks.
                        if (actionType == 15 && velX == 0 && velY == 0) {
                            if (++Game.idleTicks > 50) {
                                Game.idleTicks = 0;
                                finishAction(true);
                                performAction(posX >> 16, posY >> 16, actionType);
                                return;
                            }
                        } else if (actionType != 15) {
                            finishAction(true);
                            performAction(posX >> 16, posY >> 16, actionType);
                        }
                    }
                    return;
                }
                finishAction(false);
                if (Game.cutsceneMode) {
                    Board.cameraMode = 3;
                    Board.focusEntity = Game.defaultFocus;
                }
                return;
            }
            case 5:
                // Removed once a held sequence (0x40) has finished.
                if ((flags & 0x40) != 0 && isReady()) {
                    break;
                }
                return;
            case 6: {
                int newX = posX + velX;
                int newY = posY + velY;
                if (newX >> 16 < 0 || newX >> 16 > Board.viewWidth || newY >> 16 > Board.viewBottom) {
                    // Stronger wind makes a respawn at the top less likely. Otherwise the entity
                    // re-enters at the upwind edge, which is x 0 when wind is zero or positive.
                    // Wind 1.0 (65536) gives a bound of 11.
                    if (Game.random(1 + (Math.abs(Game.wind) * 10 >> 16)) <= 2) {
                        newX = Game.random(Board.viewWidth << 16);
                        newY = 0;
                    } else {
                        newX = ((Game.wind >= 0) ? 0 : (Board.viewWidth << 16));
                        newY = Game.random(Board.viewBottom << 16);
                    }
                }
                setPosition(newX, newY);
                return;
            }
            case 9:
                if (posX >= 0 && posX >> 16 < Board.viewWidth && posY >> 16 <= Board.viewBottom) {
                    if (action2 != 3 && action2 != 2 && action2 != 4) {
                        return;
                    }
                    velX = 0;
                    if (isReady()) {
                        setSpriteId(action2);
                        flags &= ~0x40;
                        return;
                    }
                    return;
                }
                Board.removeEntity(index);
                return;
            case 10:
                // Rises 3 pixels per tick and is removed after 50 ticks or at the top of the view.
                posY -= 196608;
                lastActionTime += 1L;
                if (lastActionTime <= 50L && posY >= 0) {
                    return;
                }
                if (values[0] == 3) {
                    Game.triggerEvent(4096);
                }
                Board.removeEntity(index);
                return;
            case 11: {
                if (posX >= 0 && posX >> 16 <= Board.viewWidth && posY >> 16 <= Board.viewBottom && posY >> 16 >= 0) {
                    int n8 = 5000;
                    if (attributes[2] == 1) {
                        n8 = Game.powerupDuration;
                    }
                    // Board.pauseOffset is added to the start time, so time spent paused does not
                    // count toward the 5000 ms or Game.powerupDuration limit.
                    if (Input.currentTime() - (lastActionTime + Board.pauseOffset) >= n8) {
                        performAction(posX >> 16, posY >> 16, 9);
                        return;
                    }
                    final int scoreOf;
                    if ((scoreOf = scoreOf(velX, posX, posY)) == 1) {
                        final int roll = Game.random(5);
                        if (!Game.jumpToggle && roll == 0) {
                            Game.jumpToggle = true;
                            velY = -327680;
                            // attributes[0] is the direction, +1 or -1, and is negated on a
                            // bounce. 327680 is 5 pixels per tick, so a jump moves sideways at one
                            // third of that.
                            velX = attributes[0] * 327680 / 3;
                        } else {
                            Game.jumpToggle = false;
                            if (velX > 0 && velX != 327680) {
                                velX = 327680;
                            } else if (velX < 0 && Math.abs(velX) != 327680) {
                                velX = -327680;
                            }
                        }
                        setPosition(values[0], values[1]);
                    } else if (scoreOf == -1) {
                        if (!Game.jumpToggle) {
                            Game.jumpToggle = true;
                            velY = -327680 - (Game.random(-5) << 16);
                            velX = attributes[0] * 327680 / 2;
                        }
                        setPosition(values[0], values[1]);
                    } else {
                        velY = -327680;
                        attributes[0] = (byte) -attributes[0];
                        velX = -velX;
                    }
                    // A three-frame cycle chosen by direction: frames 82 to 84 for +1, 79 to 81
                    // otherwise.
                    if (attributes[0] == 1) {
                        frame = 82 + Game.tick % 3;
                    } else {
                        frame = 79 + Game.tick % 3;
                    }
                    updateAi();
                    return;
                }
                performAction(posX >> 16, posY >> 16, 9);
                return;
            }
            case 12:
                if (health <= 0) {
                    performAction(posX >> 16, posY >> 16, 28);
                    break;
                }
                return;
            case 13: {
                switch (kind) {
                    // kind goes from 0 (waiting for worm contact) to 1 (arming) to 2 (fuse, then
                    // explode). Kind 3 returns to 0 after 2000 ms.
                    case 0:
                        if (collidesWithWorm()) {
                            setKind((byte) 1);
                        }
                        break;
                    case 1: {
                        int n7 = 0;
                        // lastActionTime is pushed into the future, so the fuse in kind 2 lasts
                        // 2000 ms, or 4000 ms when attributes[0] is 1.
                        if (attributes[0] == 1) {
                            n7 = 2000;
                        }
                        lastActionTime = Input.currentTime() + n7;
                        setSpriteId(1);
                        setKind((byte) 2);
                        break;
                    }
                    case 2:
                        if (Input.currentTime() - lastActionTime >= 2000L) {
                            performAction(posX >> 16, posY >> 16, 3);
                            Board.removeEntity(index);
                        }
                        break;
                    case 3:
                        if (Input.currentTime() - lastActionTime >= 2000L) {
                            setKind((byte) 0);
                        }
                        break;
                    default:
                        break;
                }
                if (posX < 0 || posX >> 16 > Board.viewWidth || posY >> 16 > Board.viewBottom) {
                    Board.removeEntity(index);
                }
                return;
            }
            case 15:
                counters[0]++;
                if (posX >= 0 && posX >> 16 <= Board.viewWidth && posY >> 16 <= Board.viewBottom) {
                    if (counters[0] >= Game.maxLifetime * 20) {
                        performAction(posX >> 16, posY >> 16, 24);
                        return;
                    }
                    frame = 109 + Game.tick % 3;
                    return;
                }
                finishAction(false);
                return;
            case 17: {
                // lastActionTime is a tick counter here. A particle is emitted every attributes[2]
                // ticks, which must be non-zero. counters[0] holds the index of the source entity.
                lastActionTime += 1L;
                if (lastActionTime % attributes[2] == 0L) {
                    final Entity source = Board.entities[counters[0]];
                    // attributes[1] counts the remaining emissions, and attributes[3] set to 1
                    // keeps the emitter going without end. Nothing is emitted while the source has
                    // flag 0x10 or 0x08 set.
                    if ((attributes[1] > 0 || attributes[3] == 1) && (source.flags & 0x18) == 0) {
                        attributes[1]--;
                        final byte b = attributes[0];
                        final Entity allocEntity;
                        if ((allocEntity = Board.allocEntity(18)) != null) {
                            allocEntity.setSequence(3);
                            final Entity origin = Board.entities[counters[0]];
                            allocEntity.posX = origin.posX;
                            allocEntity.posY = origin.posY;
                            allocEntity.flags |= 0x40;
                            switch (b) {
                                case 0:
                                    allocEntity.setSpriteId(14);
                                    allocEntity.velX = Game.random(65536);
                                    // 4294967296 is 65536 squared, the square of 1.0 in 16.16.
                                    // Taking the square root of the remainder makes (velX, velY)
                                    // about unit length: velX 0 gives velY 65536, and velX 39322
                                    // (0.6) gives about 52429 (0.8).
                                    allocEntity.velY = (int) Game.sqrt(4294967296L - (long) allocEntity.velX * allocEntity.velX);
                                    // (random(2) << 1) - 1 maps 0 and 1 to -1 and +1, flipping
                                    // each axis on its own.
                                    allocEntity.velX *= (Game.random(2) << 1) - 1;
                                    allocEntity.velY *= (Game.random(2) << 1) - 1;
                                    allocEntity.timer = 0;
                                    break;
                                case 1:
                                    allocEntity.setSpriteId(15);
                                    // Scatters up to 20 pixels above and to either side, then
                                    // rises at 1 pixel per tick.
                                    allocEntity.posY -= Game.random(1310720);
                                    allocEntity.posX += Game.random(1310720) * ((Game.random(2) << 1) - 1);
                                    allocEntity.velX = 0;
                                    allocEntity.velY = -65536;
                                    break;
                                case 2:
                                    allocEntity.state = 30;
                                    allocEntity.setSequence(7);
                                    allocEntity.setSpriteId(3);
                                    allocEntity.velX = Game.random(65536);
                                    allocEntity.velY = (int) Game.sqrt(4294967296L - (long) allocEntity.velX * allocEntity.velX);
                                    // Here the multiplier (random(4) << 1) - 1 is -1, 1, 3 or 5
                                    // for results 0 to 3. Unlike case 0, the speed can be tripled
                                    // or quintupled as well as flipped.
                                    allocEntity.velX *= (Game.random(4) << 1) - 1;
                                    allocEntity.velY *= (Game.random(4) << 1) - 1;
                                    allocEntity.timer = 5;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (Game.player.attributes[15] == 23) {
                            bonusCount++;
                        }
                    }
                    // Only a finite emitter removes itself, and only when its count reaches
                    // exactly zero.
                    if (attributes[3] == 0 && attributes[1] == 0) {
                        Board.removeEntity(index);
                    }
                }
                return;
            }
            // No break: state 30 leaves a trail, then moves and expires exactly like state 18.
            case 30:
                spawnTrail();
            case 18: {
                // Removal does not stop this tick's move below.
                if (isReady()) {
                    Board.removeEntity(index);
                }
                posX += velX;
                posY += velY;
                if (action2 == 15) {
                    // Sequence 15 speeds up upward by 1 pixel per tick on every tick.
                    velY -= 65536;
                }
                return;
            }
            case 19: {
                // notifyEffects 61 is sent before the removal and 64 after it, and
                // Board.spawnCount drops by one.
                if (health == 0 && isReady()) {
                    Board.notifyEffects((short) 61, this, false);
                    Board.removeEntity(index);
                    Board.spawnCount--;
                    Board.notifyEffects((short) 64, this, false);
                    return;
                }
                // When attributes[0] is 1, a two-step swap runs: play sprite 48, then jump to
                // values[0], values[1] and play 48 again with only the hold bit in flags. With
                // attributes[0] now 0, the else branch restores sprite attributes[1] once that
                // finishes.
                if (attributes[0] == 1) {
                    if (action2 == attributes[1]) {
                        setSequence(0);
                        setSpriteId(48);
                        flags |= 0x40;
                        return;
                    }
                    if (action2 == 48 && isReady()) {
                        setSequence(0);
                        action2 = -1;
                        setSpriteId(attributes[1]);
                        attributes[0] = 0;
                        posX = values[0];
                        posY = values[1];
                        setSequence(0);
                        setSpriteId(48);
                        flags = 64;
                        return;
                    }
                } else if (action2 == 48 && isReady()) {
                    setSequence(0);
                    setSpriteId(attributes[1]);
                    flags &= 0xFFFFFFBF;
                }
                return;
            }
            case 20:
                updateAi();
                // Key 4112 ends the state only if more than 6 ticks have passed since
                // Game.lastKeyTick.
                if (Input.isKeyDown(4112) && Game.tick - Game.lastKeyTick > 6) {
                    performAction(posX >> 16, posY >> 16, 9);
                    return;
                }
                // The entity must stay 10 pixels inside the left, right and top edges.
                if (posX >> 16 >= 10 && posX >> 16 <= Board.viewWidth - 10 && posY >> 16 <= Board.viewBottom && posY >> 16 >= 10) {
                    if (Input.currentTime() - (lastActionTime + Board.pauseOffset) >= Game.powerupDuration) {
                        performAction(posX >> 16, posY >> 16, 9);
                        return;
                    }
                    return;
                }
                performAction(posX >> 16, posY >> 16, 9);
                return;
            case 23: {
                int n11;
                // Screens wider than 176 pixels get 6000 ms instead of 5000.
                if (Screen.WIDTH > 176) {
                    n11 = 6000;
                } else {
                    n11 = 5000;
                }
                if (Input.currentTime() - (lastActionTime + Board.pauseOffset) < n11 && posX >= 0 && posX >> 16 <= Board.viewWidth && posY >> 16 <= Board.viewBottom) {
                    if (posX >= 0 && posX >> 16 <= Board.viewWidth && posY >> 16 <= Board.viewBottom) {
                        posX += velX;
                        posY += velY;
                        spawnTrail();
                        return;
                    }
                    Game.bounceCount = 200;
                    finishAction(false);
                    stopTrail();
                    return;
                }
                Game.bounceCount = 200;
                stopTrail();
                bonusCount = 0;
                Board.removeEntity(index);
                if (Game.companion != null) {
                    Board.removeEntity(Game.companion.index);
                }
                finishAction(false);
                Game.specialEntity = null;
                return;
            }
            case 24: {
                Board.applyEffect(19, 13, posX, posY);
                // Game.bounceCount is shared; the sixth bounce ends the state.
                if (Game.bounceCount >= 6) {
                    Game.bounceCount = 0;
                    performAction(posX >> 16, posY >> 16, 33);
                    finishAction(false);
                    return;
                }
                if (posX >= 0 && posX >> 16 <= Board.viewWidth && posY >> 16 <= Board.viewBottom) {
                    final int scoreOf2;
                    if ((scoreOf2 = scoreOf(velX, posX, posY)) == 1) {
                        final int roll = Game.random(5);
                        if (!Game.jumpToggle && roll == 0) {
                            Game.jumpToggle = true;
                            velY = -131072;
                            velX = attributes[0] * 131072 / 3;
                        } else {
                            Game.jumpToggle = false;
                            if (velX > 0 && velX != 131072) {
                                velX = 131072;
                            } else if (velX < 0 && Math.abs(velX) != 131072) {
                                velX = -131072;
                            }
                        }
                        setPosition(values[0], values[1]);
                    } else if (scoreOf2 == -1) {
                        if (!Game.jumpToggle) {
                            Game.jumpToggle = true;
                            velY = -131072 - (Game.random(-2) << 16);
                            velX = attributes[0] * 131072 / 2;
                        }
                        setPosition(values[0], values[1]);
                    } else {
                        Game.bounceCount++;
                        performAction(posX >> 16, posY >> 16, 33);
                        // After a bounce, the entity is pushed 30 pixels back, against its
                        // direction of travel.
                        posX += ((attributes[0] == 1) ? -1966080 : 1966080);
                        velY = -131072;
                    }
                    if (collidesWithWorm()) {
                        performAction(posX >> 16, posY >> 16, 33);
                        posX += ((attributes[0] == 1) ? -1966080 : 1966080);
                        velY = 0;
                        Game.bounceCount++;
                        velY = -131072;
                    }
                    // A four-frame cycle, 182 to 185. Flag bit 1 follows whether attributes[0] is
                    // 1.
                    frame = 182 + Game.tick % 4;
                    if (attributes[0] == 1) {
                        flags |= 0x1;
                        return;
                    }
                    flags &= 0xFFFFFFFE;
                    return;
                }
                Game.bounceCount = 0;
                finishAction(false);
                return;
            }
            case 25: {
                Game.controlsEnabled = false;
                if (Board.cameraY > 0 && (posX < 0 || posX > Board.viewWidth << 16)) {
                    Board.removeEntity(index);
                    return;
                }
                // actionCount counts ticks. The camera follows this entity for the first 20 ticks,
                // then firstUnit, and the sequence ends at 50.
                Game.rescueTicks++;
                actionCount++;
                posX = firstUnit.posX;
                if (actionCount >= 20) {
                    if (Game.cutsceneMode) {
                        Board.setFocus(firstUnit.index);
                        firstUnit.setSpriteId(46);
                        if (actionCount >= 50) {
                            actionCount = 0;
                            Board.removeEntity(index);
                            Game.player.applyKind((byte) 0);
                            Game.setMode(5);
                            Game.showMessage(24);
                        }
                        return;
                    }
                    // soundMuted marks that firstUnit was busy and has been reset with health 1.
                    // It stays set across ticks, so the reset in the else branch is not repeated.
                    if (firstUnit.isBusy()) {
                        firstUnit.health = 1;
                        soundMuted = true;
                        Board.setFocus(firstUnit.index);
                        firstUnit.state = 1;
                        firstUnit.setSequence(0);
                        firstUnit.kind = 1;
                        firstUnit.timer = 2;
                        firstUnit.active2 = false;
                        firstUnit.setPriority(Game.teamPriorities[firstUnit.attributes[3]]);
                        firstUnit.selected = false;
                        firstUnit.setSpriteId(46);
                        // Counts only team 0 units rescued by a team 0 player, and not in levels
                        // 57 and 60.
                        if (firstUnit.attributes[3] == 0 && Game.player.attributes[3] == 0 && Game.levelId != 57 && Game.levelId != 60) {
                            Game.savedCount++;
                        }
                    } else {
                        if (!soundMuted) {
                            Board.setFocus(firstUnit.index);
                            firstUnit.state = 1;
                            firstUnit.kind = 1;
                            firstUnit.timer = 2;
                            firstUnit.selected = false;
                            firstUnit.active2 = false;
                            firstUnit.setSequence(0);
                            firstUnit.setSpriteId(46);
                        }
                        if (actionCount >= 50) {
                            if (soundMuted) {
                                Game.rescueCounts[firstUnit.attributes[3]]++;
                            }
                            actionCount = 0;
                            if (Game.difficulty == 3) {
                                firstUnit.health = 75;
                            } else if (soundMuted) {
                                soundMuted = false;
                                firstUnit.health += 29;
                            } else {
                                firstUnit.health += 30;
                            }
                            firstUnit.setAction((byte) 0);
                            Game.player.setAction((byte) 0);
                            finishAction(true);
                            Game.setMode(5);
                        }
                    }
                } else {
                    Board.setFocus(index);
                }
                if (posX < 0 || actionCount > 50) {
                    Board.removeEntity(index);
                }
                return;
            }
            case 26: {
                cameraRange++;
                if (attributes[0] == 1) {
                    frame = 45;
                } else {
                    frame = 46;
                }
                posX += velX;
                if (cameraRange <= 6) {
                    boolean hitEnemy = false;
                    for (int t = Board.firstEnemy; t < Board.firstEnemy + Board.enemyCount; t++) {
                        if (Board.slotStates[t] != 1 || Board.entities[t].state != 1 || Board.entities[t].isBusy()
                                || Board.entities[t].index == Game.player.index) {
                            continue;
                        }
                        final Entity other = Board.entities[t];
                        // The search box is widened by 15 pixels on every side, 30 in each
                        // dimension. bounds are pixel offsets from the position.
                        if (Game.rectsOverlap((posX >> 16) + bounds[0] - 15, (posY >> 16) + bounds[1] - 15,
                                bounds[2] - bounds[0] + 30, bounds[3] - bounds[1] + 30,
                                (other.posX >> 16) + other.bounds[0], (other.posY >> 16) + other.bounds[1],
                                other.bounds[2] - other.bounds[0], other.bounds[3] - other.bounds[1])) {
                            hitEnemy = true;
                            break;
                        }
                    }
                    // Hits are checked only during the first 6 ticks, and the state ends by the
                    // sixth tick even without a hit.
                    if (hitEnemy || cameraRange >= 6 || touchesWall(posX, posY)) {
                        performAction(posX >> 16, posY >> 16, 31);
                        cameraRange = 0;
                        finishAction(false);
                        Board.removeEntity(index);
                        return;
                    }
                }
                if (posX < 0 || posX >> 16 > Board.viewWidth || posY >> 16 > Board.viewBottom) {
                    cameraRange = 0;
                    finishAction(false);
                    Board.removeEntity(index);
                }
                return;
            }
            case 27:
                performAction(posX >> 16, posY >> 16, 34);
                if (posY >> 16 > Board.viewBottom) {
                    break;
                }
                return;
            case 28: {
                // The block column of the entity plus one, which raises the drop threshold. With
                // cameraX at 2, the entity moves on after 2 drops in column 0, then after 4 drops
                // in total in column 1.
                final int n16 = (posX >> 16) / Entity.blockSize + 1;
                // Leaving the right edge ends the sequence and restores controls and the drop
                // count.
                if (Board.cameraY > 0 && posX > Board.viewWidth << 16) {
                    Board.removeEntity(index);
                    Game.controlsEnabled = true;
                    Entity.debugMode = false;
                    Entity.mapWidth = 0;
                    Game.setMode(5);
                    return;
                }
                // A drop every 30 ticks, moving 3 pixels per tick sideways in a random direction
                // and 20 downward.
                if (Game.tick % 30 == 0) {
                    final int n17 = Screen.WIDTH - (Screen.WIDTH >> 3);
                    final int n18 = Screen.WIDTH >> 3;
                    final int n19 = 196608;
                    // + binds tighter than <<, so the camera offset and the random column are
                    // shifted into 16.16 together. n18 is one eighth and n17 seven eighths of
                    // Screen.WIDTH; for a width of 176 those are 22 and 154 pixels from
                    // Board.cameraX.
                    final int n20 = Board.cameraX + Board.randomRange(n18, n17) << 16;
                    final int n21 = Board.cameraY << 16;
                    final int n22 = (((Board.nextRandom() & 0x1) == 0x0) ? 1 : -1) * n19;
                    final Entity drop = Board.allocEntity(2);
                    drop.actionType = 22;
                    drop.updateTarget();
                    drop.velX = n22;
                    drop.velY = 1310720;
                    drop.setPosition(n20, n21);
                    Entity.mapWidth++;
                }
                Board.setFocus(index);
                Game.controlsEnabled = false;
                // mapWidth counts drops since this state began. Once it reaches cameraX times the
                // block number, the entity advances one block of Screen.WIDTH pixels.
                if (Entity.mapWidth >= Entity.cameraX * n16) {
                    posX += Entity.blockSize << 16;
                    lastActionTime = Input.currentTime();
                }
                return;
            }
            case 31: {
                switch (attributes[0]) {
                    case 0:
                        if (collidesWithWorm()) {
                            if (attributes[0] != 1) {
                                attributes[0] = 1;
                            }
                        }
                        break;
                    case 1: {
                        // attributes[0] is set to 1 on worm contact and acted on the next tick.
                        final Entity spawnMarker = Board.spawnMarker(3, posX >> 16, posY >> 16);
                        spawnMarker.timer = 6;
                        spawnMarker.values[1] = 10;
                        Game.startShake(10);
                        Board.removeEntity(index);
                        break;
                    }
                    default:
                        break;
                }
                if (posX < 0 || posX >> 16 > Board.viewWidth || posY >> 16 > Board.viewBottom) {
                    Board.removeEntity(index);
                }
                return;
            }
            case 32:
                posY -= 196608;
                lastActionTime += 1L;
                if (lastActionTime <= 20L && posY >= 0) {
                    return;
                }
                Board.removeEntity(index);
                // Each state 32 removal lowers effectsSpawned by one.
                Entity.effectsSpawned--;
                return;
            case 33:
                if (health <= 0) {
                    performAction(posX >> 16, posY >> 16, 0);
                    Board.removeEntity(index);
                    // Any of the three spawn slots that holds this index is cleared to -1.
                    for (int i = 0; i < 3; ++i) {
                        if (index == Board.spawnSlots[i]) {
                            Board.spawnSlots[i] = -1;
                        }
                    }
                    return;
                }
                return;
            case 34:
                if (posX >= 0 && posX >> 16 <= Board.viewWidth && posY >> 16 <= Board.viewBottom) {
                    return;
                }
                break;
            default:
                return;
        }
        // Shared removal for states 5, 12, 27 and 34 when they break out of the switch.
        Board.removeEntity(index);
    }
}
