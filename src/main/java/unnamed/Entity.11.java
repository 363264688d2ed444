package unnamed;

// Entity physics, collision handling and the effects spawned when an entity acts.
// Positions and velocities are 16.16 fixed point.
public final class Entity implements Screen {
	int state;
	int index;
	int subType;
	int flags;
	int posX;
	int posY;
	int timer;
	byte[] attributes;
	int[] values;
	byte[] bounds = new byte[4];
	byte kind;
	private byte actionType;
	boolean active2;
	static int frameCounter = 0;
	static int tickCount = 0;
	boolean selected;
	private static int spawnCounter;
	static boolean paused;
	static Entity cachedWorm;
	private static int spawnIndex;
	static int speedFactor = 1;
	private static int lastType;
	private static int hitCount = 0;
	private int stepCount = 0;
	private static int displayMode = Screen.DEFAULT_MODE;
	static int selectedIndex = 0;
	int layer;
	int action2;
	private int frame;
	static byte currentTeam = 0;
	static boolean effectsPending = false;
	private static boolean autoPilot = false;
	static int scrollX = 0;
	static int scrollY = 0;
	static boolean soundEnabled = true;
	static int wormCount = 0;
	private static int turnCounter = 0;
	private static int[] scratch = new int[40];
	int velX;
	int velY;
	private int mass;
	private int friction;
	private int bounceX;
	private int bounceY;
	private static int initialStep = 1;
	private static int effectsSpawned = 0;
	private static int hideTimer = 0;
	boolean simpleBounce;
	private int animTick = 0;
	private int cooldown2 = 0;

	// Exchanges momentum with another entity hit on the given side; returns true when the hit is handled.
	private boolean resolveCollision(Entity other, int side) {
		switch (this.state) {
			case 1:
				return false;
			case 7:
				if (other.state != 11 && other.state != 23 && other.state != 24 && other.state != 26) {
					return false;
				}
				return true;
			case 9:
			case 12:
			case 13:
				return false;
			case 11:
			case 15:
			case 23:
				return true;
			case 27:
				return true;
			case 28:
				return false;
			default:
				break;
		}
		int pushX;
		int pushY;
		switch (side) {
			case 0:
			case 1: {
				// Momentum is velocity times mass in 16.16, so velocity 2.0 at mass 1.0 gives
				// 131072.
				int otherMomentum = (int) ((long) other.velX * other.mass >> 16);
				int ownMomentum = (int) ((long) this.velX * this.mass >> 16);
				// Friction damps the other entity's motion across the contact axis. Anything left
				// under about 0.6 px (39321) is zeroed so it does not creep.
				other.velY = (int) ((long) other.velY * other.friction >> 16);
				if (Math.abs(other.velY) < 39321) {
					other.velY = 0;
				}
				// A zero momentum counts as negative here. When both move the same way and the
				// other is no faster, it is not catching up, so the hit counts as handled with no
				// impulse.
				if ((otherMomentum > 0 ? 1 : -1) == (ownMomentum > 0 ? 1 : -1) && Math.abs(other.velX) <= Math.abs(this.velX)) {
					return true;
				}
				// Differences of 0.6 or more are halved (shift left 15, right 16). A difference of
				// 2.0 (131072) gives a push of 1.0 (65536).
				if (Math.abs(otherMomentum - ownMomentum) >= 39321) {
					pushX = (int) ((long) (otherMomentum - ownMomentum) << 15 >> 16);
				} else {
					pushX = otherMomentum - ownMomentum;
				}
				pushY = 0;
				break;
			}
			case 2:
			case 3: {
				int otherMomentum = (int) ((long) other.velY * other.mass >> 16);
				int ownMomentum = (int) ((long) this.velY * this.mass >> 16);
				other.velX = (int) ((long) other.velX * other.friction >> 16);
				if (Math.abs(other.velX) < 39321) {
					other.velX = 0;
				}
				if ((otherMomentum > 0 ? 1 : -1) == (ownMomentum > 0 ? 1 : -1) && Math.abs(other.velY) <= Math.abs(this.velY)) {
					return true;
				}
				if (Math.abs(otherMomentum - ownMomentum) >= 39321) {
					pushY = (int) ((long) (otherMomentum - ownMomentum) << 15 >> 16);
				} else {
					pushY = otherMomentum - ownMomentum;
				}
				pushX = 0;
				break;
			}
			default:
				pushY = 0;
				pushX = 0;
				break;
		}
		// Equal and opposite pushes, so total momentum is unchanged apart from the halving above.
		this.applyImpulse(pushX, pushY);
		other.applyImpulse(-pushX, -pushY);
		// Below a combined speed of about 0.6 px per tick an entity is stopped outright.
		if (Math.abs(other.velX) + Math.abs(other.velY) < 39321) {
			other.clearHover();
		}
		if (Math.abs(this.velX) + Math.abs(this.velY) < 39321) {
			this.clearHover();
		}
		return true;
	}

	// Reflects the velocity after hitting something on the given side.
	private void bounce(Entity other, int side) {
		if (this.simpleBounce) {
			switch (side) {
				case 0:
				case 1:
					this.velX = -(int) ((long) this.velX * this.bounceX >> 16);
					this.velY = (int) ((long) this.velY * this.friction >> 16);
					break;
				case 2:
				case 3:
					this.velX = (int) ((long) this.velX * this.friction >> 16);
					this.velY = -(int) ((long) this.velY * this.bounceY >> 16);
					break;
				default:
					break;
			}
		} else {
			int step = 65536;
			switch (side) {
				case 0:
				case 1: {
					int dir = this.velX < 0 ? -65536 : 65536;
					// try to climb or slide along a slope before reflecting
					if (this.setPosition(this.posX + dir, this.posY - step)) {
						this.velX = (int) ((long) this.velX * (this.friction * 30 / 32) >> 16);
						break;
					}
					if (this.setPosition(this.posX + dir, this.posY + step)) {
						this.velX = (int) ((long) this.velX * (this.friction * 30 / 32) >> 16);
						break;
					}
					// Only when neither diagonal step fits does the horizontal velocity reverse.
					this.velX = -(int) ((long) this.velX * this.bounceX >> 16);
					this.velY = (int) ((long) this.velY * this.friction >> 16);
					break;
				}
				case 2:
				case 3:
					this.velX = (int) ((long) this.velX * this.friction >> 16);
					this.velY = -(int) ((long) this.velY * this.bounceY >> 16);
					break;
				default:
					break;
			}
			if (Math.abs(this.velX) + Math.abs(this.velY) < 39321) {
				this.clearHover();
			}
			if (Math.abs(other.velX) + Math.abs(other.velY) < 39321) {
				other.clearHover();
			}
		}
		if (Math.abs(this.velX) + Math.abs(this.velY) < 39321) {
			this.clearHover();
		}
		if (Math.abs(other.velX) + Math.abs(other.velY) < 39321) {
			other.clearHover();
		}
	}

	/**
	 * mass is 16.16 and must be non-zero. An impulse of 1.0 (65536) on mass 2.0 (131072) adds 0.5
	 * (32768) to the velocity.
	 */
	final void applyImpulse(int dx, int dy) {
		this.velX += (int) (((long) dx << 16) / this.mass);
		this.velY += (int) (((long) dy << 16) / this.mass);
	}

	private boolean applyGravity() {
		int gravity = 65536;
		if (this.state == 1 && this.kind == 21) {
			// This state and kind falls at about a tenth (6553) of normal gravity.
			gravity = 6553;
		}
		if (this.state == 2) {
			gravity = Game.actionTable[this.actionType][4];
		}
		// The per-tick increase is mass times half the gravity. With gravity 1.0 and mass 1.0 that
		// is 32768, or 0.5 px per tick.
		int delta = (int) ((long) this.mass * (int) (32768L * gravity >> 16) >> 16);
		// A zero increase means no gravity applies, so the caller gets false.
		if (delta == 0) {
			return false;
		}
		if (this.state == 27) {
			// State 27 falls at a fixed speed of five times gravity instead of accelerating. While
			// nothing solid lies one pixel below, it drifts sideways with the wind.
			this.velY = (int) (32768L * gravity >> 16) * 10;
			this.velX = 0;
			if (!this.isSolidAt(this.posX, this.posY + 65536)) {
				this.velX = Game.wind;
				this.posX += this.velX;
			} else {
				this.velX = 0;
			}
		} else {
			this.velY += delta;
		}
		return true;
	}

	private void onAction(int targetX, int targetY) {
		if (this.state == 2 || this.state == 20) {
			// Targets arrive in 16.16 and are passed on in whole pixels.
			this.performAction(targetX >> 16, targetY >> 16, this.actionType);
		} else {
			this.clearHover();
		}
	}

	private void performAction(int targetX, int targetY, int actionType) {
		if (Game.world != null && Game.world.attributes[9] == 1 && Level.hasFreeze) {
			Game.world.attributes[9] = 0;
		}

		int brushSize = Game.actionTable[actionType][2];
		int effectId = Game.actionTable[actionType][3];
		// Cases 4, 5 and 0 fall through into each other, so 4 also clears the cached worm and
		// finishes as case 0. Cases 13, 31 and 34, and 4 in autopilot, return early and skip the
		// shared brush stamp and effect below.
		switch (actionType) {
			case 4:
				Game.beginAction();
				Game.setAnimState(3);
				if (autoPilot) {
					this.setPath(targetX, targetY, 0);
					spawnCross(targetX, targetY, brushSize);
					Game.setAnimState(3);
					// Spawns three effects at offsets -5, 0 and +5 pixels.
					for (int i = -5; i <= 5; i += 5) {
						Entity effect = Level.allocEntity(27);
						if (effect != null) {
							effect.setPosition(targetX + i << 16, targetY << 16);
							effect.cooldown2 = 49;
						}
					}
					if (cachedWorm != null) {
						Level.removeEntity(cachedWorm.index);
						cachedWorm = null;
					}
					Game.setDelay(128);
					return;
				}
				Game.setDelay(128);
				// falls through
			case 5:
				if (cachedWorm != null) {
					Level.removeEntity(cachedWorm.index);
					cachedWorm = null;
				}
				// falls through
			case 0:
				this.finishAction(true);
				this.setPath(targetX, targetY, 0);
				Game.setAnimState(2);
				Game.setDelay(80);
				break;
			case 1:
				this.setPath(targetX, targetY, 1);
				Game.beginAction();
				Game.setAnimState(2);
				Game.setDelay(80);
				break;
			case 3:
				this.setPath(targetX, targetY, 3);
				Game.beginAction();
				Game.setAnimState(2);
				Game.setDelay(80);
				break;
			case 6:
				this.setPath(targetX, targetY, 6);
				Game.beginAction();
				Game.setAnimState(3);
				spawnBurst((byte) 7, targetX, targetY, 5);
				Game.setDelay(128);
				break;
			case 7:
				Level.removeEntity(this.index);
				this.setPath(targetX, targetY, 7);
				Game.beginAction();
				Game.setAnimState(3);
				Game.setDelay(32);
				break;
			case 9:
				this.finishAction(true);
				if (Game.world.attributes[15] != 23) {
					this.setPath(targetX, targetY, 9);
					Game.beginAction();
					Game.setAnimState(2);
					Game.setDelay(80);
				}
				Game.activeTarget = null;
				Level.endPause();
				break;
			case 10:
				Game.turnState = 0;
				if (Game.routeIndex < Game.world.entityCount() - 1) {
					Level.endPause();
				}
				this.setPath(targetX, targetY, 10);
				break;
			case 11:
				this.setPath(targetX, targetY, 11);
				Level.stampBrush(targetX, targetY, brushSize);
				spawnCross(targetX, targetY, brushSize);
				Game.beginAction();
				Game.setAnimState(2);
				Game.setDelay(80);
				// Spawns three effects at offsets -15, -5 and +5 pixels.
				for (int i = -15; i < 15; i += 10) {
					Entity effect = Level.allocEntity(27);
					if (effect != null) {
						effect.setPosition(targetX + i << 16, targetY << 16);
					}
				}
				Game.setDelay(80);
				break;
			case 13:
				Game.routeIndex++;
				// The counter only grows on the else branch, so the big stamp fires on the 32nd
				// call. routeIndex advances on every call.
				if (hideTimer > 30) {
					this.velY = 131072;
					hideTimer = 0;
					this.finishAction(true);
					this.setPath(targetX, targetY, 13);
					Level.stampBrush(targetX, targetY, 30);
					Game.beginAction();
					Game.setAnimState(2);
				} else {
					++hideTimer;
					Level.stampBrush(targetX, targetY, 10);
					Game.setDelay(80);
				}
				Level.applyEffect(actionType, effectId, targetX << 16, targetY << 16);
				return;
			case 15:
				Game.beginAction();
				Game.setAnimState(3);
				destroyBonuses();
				this.setPath(targetX, targetY, 15);
				Game.setDelay(80);
				break;
			case 17:
			case 18:
				this.setPath(targetX, targetY, 17);
				Game.beginAction();
				Game.setAnimState(3);
				if (actionType == 17) {
					spawnBurst((byte) 18, targetX, targetY, 5);
					Game.setDelay(128);
				} else {
					Game.setDelay(32);
					Level.removeEntity(this.index);
				}
				break;
			case 20:
			case 23:
				Game.setDelay(128);
				this.setPath(targetX, targetY, 20);
				Game.beginAction();
				Game.setAnimState(2);
				break;
			case 21:
				++Game.routeIndex;
				this.setPath(this.posX >> 16, this.posY >> 16, 21);
				Game.beginAction();
				Game.setAnimState(3);
				Level.stampBrush(targetX, targetY, 35);
				this.bounceY = 52428;
				Game.setDelay(80);
				break;
			case 22:
				this.finishAction(true);
				Game.setDelay(32);
				this.setPath(targetX, targetY, 22);
				Game.beginAction();
				Game.setAnimState(3);
				break;
			case 24:
				this.flags |= 64;
				this.finishAction(true);
				this.setPath(targetX, targetY, 24);
				Game.beginAction();
				Game.setAnimState(3);
				Game.setDelay(128);
				break;
			case 25:
				this.setPath(targetX, targetY, 25);
				break;
			case 28:
				this.setPath(targetX, targetY, 28);
				Game.beginAction();
				Game.setAnimState(3);
				break;
			case 29:
				this.setPath(targetX, targetY, 29);
				Game.beginAction();
				Game.setAnimState(3);
				break;
			case 31: {
				Game.setDelay(32);
				Entity marker = Level.allocEntity(5);
				marker.setPosition(targetX << 16, targetY << 16);
				marker.setSequence(3);
				marker.setSpriteId(20);
				Level.applyEffect(actionType, 25, targetX << 16, targetY << 16);
				Level.removeEntity(this.index);
				return;
			}
			case 33:
				this.setPath(targetX, targetY, 33);
				Game.beginAction();
				Game.setAnimState(2);
				Game.setDelay(80);
				break;
			case 34:
				// animTick counts calls and gains 5 extra while a worm is near. Every 250 it
				// stamps a small brush. After 50 stamps the entity removes itself.
				++this.animTick;
				if (this.animTick >= 250) {
					Level.stampBrush(targetX, targetY, 5);
					this.animTick = 0;
					++this.cooldown2;
				}
				if (this.collidesWithWorm()) {
					this.animTick += 5;
				}
				if (this.cooldown2 >= 50) {
					Level.removeEntity(this.index);
				}
				Level.applyEffect(23, 10, targetX << 16, targetY << 16);
				return;
			default:
				break;
		}

		Level.stampBrush(targetX, targetY, brushSize);
		// Type 27 stamps terrain but spawns no effect.
		if (actionType != 27) {
			int shakeX = targetX;
			int shakeY = targetY;
			// Types 2 and 16 shift the effect sideways by attributes[5] times half the table's
			// effect value.
			if (actionType == 2 || actionType == 16) {
				shakeX += this.attributes[5] * Game.actionTable[actionType][3] / 2;
			}
			Level.applyEffect(actionType, effectId, shakeX << 16, shakeY << 16);
		}

		if (actionType == 28) {
			for (int ex = targetX - brushSize; ex < targetX + brushSize; ++ex) {
				// Only columns where chance(8) returns 0 get an effect. Columns whose ground lies
				// more than brushSize below the target are skipped.
				if (Game.chance(8) != 0) {
					continue;
				}
				int groundY = this.findGround(ex, targetY, false);
				if (groundY > targetY + brushSize) {
					continue;
				}
				Entity effect = Level.allocEntity(27);
				if (effect == null) {
					continue;
				}
				effect.setPosition(ex << 16, groundY << 16);
			}
		}
	}

	private void performTypedAction(int typeA, int targetX, int targetY) {
		int actionType = 0;
		// 12 maps to 10 and 30 maps to 23. Every other type becomes action 0.
		if (typeA == 12) {
			actionType = 10;
		} else if (typeA == 30) {
			actionType = 23;
		}
		this.performAction(targetX, targetY, actionType);
	}

	private void clearHover() {
		this.velX = 0;
		this.velY = 0;
	}

	private void setPath(int targetX, int targetY, int actionType) {
		Entity wp;
		// These types get sprite 1 and never the extra small entity.
		switch (actionType) {
			case 10:
			case 20:
			case 23:
			case 25:
				wp = Level.allocEntity(5);
				wp.setPosition(targetX << 16, targetY << 16);
				wp.setSequence(7);
				wp.setSpriteId(1);
				wp.timer = 6;
				return;
		}

		wp = Level.allocEntity(5);
		wp.setPosition(targetX << 16, targetY << 16);
		wp.setSequence(7);
		wp.setSpriteId(0);
		wp.timer = 6;
		if (Game.world.attributes[12] == 1) {
			int isoX = targetX;
			switch (actionType) {
				case 33:
				case 31:
				case 24:
				case 22:
				case 21:
				case 17:
				case 16:
				case 15:
				case 13:
				case 12:
				case 11:
				case 9:
				case 6:
				case 5:
				case 4:
				case 3:
				case 2:
				case 1:
				case 0:
					// effectsSpawned is static and is never reset here, so across all entities at
					// most initialStep small entities are ever spawned by this path.
					if (effectsSpawned < initialStep) {
						++effectsSpawned;
						Entity small = Level.allocEntity(32);
						small.setPosition(isoX << 16, targetY << 16);
						small.frame = Game.randomRange(0, 4);
						small.timer = 6;
					}
			}
		}
	}

	/**
	 * Places markers at the centre, right, below and left of the target, but none above it.
	 */
	private static void spawnCross(int tx, int ty, int size) {
		Entity marker;

		marker = Level.allocEntity(5);
		marker.setPosition(tx << 16, ty << 16);

		marker.setSequence(7);
		marker.setSpriteId(4);

		marker = Level.allocEntity(5);
		marker.setPosition(tx + size << 16, ty << 16);

		marker.setSequence(7);
		marker.setSpriteId(4);

		marker = Level.allocEntity(5);
		marker.setPosition(tx << 16, ty + size << 16);

		marker.setSequence(7);
		marker.setSpriteId(4);

		marker = Level.allocEntity(5);
		marker.setPosition(tx - size << 16, ty << 16);

		marker.setSequence(7);
		marker.setSpriteId(4);
	}

	private static void spawnBurst(byte action, int x, int y, int size) {
		for (int i = 0; i < 5; ++i) {
			// The first two shards fly left and the other three fly right. Each goes 2 to 4 px
			// sideways and 3 to 6 px upward per tick.
			int dirX = i < 2 ? -1 : 1;
			int randX = dirX * Game.randomRange(131072, 262144);
			int randY = -Game.randomRange(196608, 393216);
			Entity shard = Level.allocEntity(2);
			// actionType is set before updateTarget is called on the shard.
			shard.actionType = action;
			shard.updateTarget();
			shard.setPosition(x << 16, y << 16);
			shard.velX = randX;
			shard.velY = randY;
		}
	}

	private void initialize() {
		this.flags |= 32;
		this.layer = 10;
		this.action2 = -1;
		this.frame = 3;
		// -65 clears flag bit 64 and leaves every other bit intact.
		this.flags &= -65;
		this.attributes = new byte[1];
		this.attributes[0] = 0;
		this.kind = 0;
	}

	private void setKind(byte kind) {
		if (this.kind == kind) {
			return;
		}
		this.kind = kind;
	}

	final boolean collidesWithWorm() {
		for (int i = Level.firstActor; i < Level.firstActor + Level.actorCount; ++i) {
			if (Level.entityActive[i] != 1 || Level.entities[i].state != 1 || Level.entities[i].isBusy()) {
				continue;
			}
			Entity other = Level.entities[i];
			// bounds holds left, top, right and bottom offsets in pixels from the entity position.
			int x1 = (this.posX >> 16) + this.bounds[0];
			int y1 = (this.posY >> 16) + this.bounds[1];
			int w1 = this.bounds[2] - this.bounds[0];
			int h1 = this.bounds[3] - this.bounds[1];
			int x2 = (other.posX >> 16) + other.bounds[0];
			int y2 = (other.posY >> 16) + other.bounds[1];
			int w2 = other.bounds[2] - other.bounds[0];
			int h2 = other.bounds[3] - other.bounds[1];
			if (this.state == 31) {
				if (other.attributes[3] != 0) {
					return false;
				}
				if (Game.overlaps(x1, y1, w1, h1, x2, y2, w2, h2)) {
					new StringBuffer().append("######## CheckCollisionsWithWorms coin collided with worm:").append(other.attributes[3])
							.toString();
					return true;
				}
				continue;
			}
			// States other than 31 count a worm as touching within a 15-pixel margin around their
			// own box. State 31 needs an exact overlap.
			if (!Game.overlaps(x1 - 15, y1 - 15, w1 + 30, h1 + 30, x2, y2, w2, h2)) {
				continue;
			}
			return true;
		}
		return false;
	}

	private void collideWithWorms() {
		int x1 = (this.posX >> 16) + this.bounds[0];
		int y1 = (this.posY >> 16) + this.bounds[1];
		int w1 = this.bounds[2] - this.bounds[0];
		int h1 = this.bounds[3] - this.bounds[1];
		for (int i = Level.firstActor; i < Level.firstActor + Level.actorCount; ++i) {
			if (Level.entityActive[i] != 1) {
				continue;
			}
			Entity other = Level.entities[i];
			// Skips the current world entity, itself and worms already selected, so each worm is
			// marked once. Every overlapping worm is marked, not only the first.
			if (other == null || other.state != 1 || other.isBusy() || other.index == Game.world.index || other == this || other.selected) {
				continue;
			}
			int x2 = (other.posX >> 16) + other.bounds[0];
			int y2 = (other.posY >> 16) + other.bounds[1];
			int w2 = other.bounds[2] - other.bounds[0];
			int h2 = other.bounds[3] - other.bounds[1];
			if (!Game.overlaps(x1, y1, w1, h1, x2, y2, w2, h2)) {
				continue;
			}
			other.active2 = true;
			other.selected = true;
			other.values[9] = 5;
			other.setStance(72);
			Game.lastHit = other.index;
		}
		// Removed once it leaves the map: left of 0, right of mapWidth, or outside 0 to viewHeight
		// vertically.
		if (this.posX < 0 || this.posX >> 16 > Level.mapWidth || this.posY >> 16 > Level.viewHeight || this.posY >> 16 < 0) {
			Level.removeEntity(this.index);
		}
	}

	private static void destroyBonuses() {
		// Scans a fixed 150 slots and reads each one without a null check.
		for (int i = 0; i < 150; ++i) {
			if (Level.entities[i].state != 18) {
				continue;
			}
			Level.removeEntity(Level.entities[i].index);
		}
	}
}
