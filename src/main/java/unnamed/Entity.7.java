package unnamed;

public final class Entity implements GameConstants {

	int state;
	int index;
	int cooldown;
	int flags;
	int posX;
	int posY;
	int timer;
	long lastActionTime;
	byte[] attributes;
	int[] values;
	byte kind;
	private byte action;
	private int cols;
	boolean isVisible;
	private int repeatCount;
	boolean isDead;
	static int spawnedCount;
private static int accumulator;

	// ── Combat / AI / Input state ─────────────────────────────────────────────
	static int targetX;
	static Entity cachedBarrel;
	static int direction;
	static int inputMask;
	private static long lastTime;
	static int firstActor;
	static boolean debugMode2;
	static int[] pixelOffsets;
	private static byte action2;
	private static int targetIndex;
	private static int lastTargetX;
	private static int collisionsSeen;
	private Projectile target;
	private static int gold = 66;
	private static int nearRange = 106;
	private static int farRange = 220;
	static {
		lastTime = 0L;
		direction = 1;
		targetX = 0;
		firstActor = 0;
		debugMode2 = false;
		pixelOffsets = new int[4];
		inputMask = 0;
		action2 = 0;
		targetIndex = -1;
		lastTargetX = 0;
		collisionsSeen = 0;
	}


	private static void chooseTarget(int action) {
		lastTargetX = 0;
		collisionsSeen = 0;
		switch (action) {
		case 0:
			targetIndex = sideFor(Game.player.index);
			int prev = (Game.player.posX - WorldScene.entities[targetIndex].posX);
		int prev2 = (Game.player.posY - WorldScene.entities[targetIndex].posY);
		// Positions are 16.16 fixed point, so shifting after subtracting gives the distance in
		// whole pixels.
		prev >>= 16;
		prev2 >>=16;
		int len = (int) Math.sqrt(prev * prev + prev2 * prev2);
		clearScratch();
		if (planPath(Game.player.index, -1, targetIndex)) {
			if (len < nearRange) {
				debugMode2 = false;
				action2 = pickAction(action, (byte) 0);
				Game.player.attributes[15] = action2;
				// Result 24 is handled like an out-of-range target: no facing input is set.
				if (action2 == 24) {
					Game.player.attributes[0] = 45;
				} else {
					// Bit 1 when the player is to the right of the target, bit 2 otherwise, the
					// same bits updateFlags drives from the keys.
					if (Game.player.posX > WorldScene.entities[targetIndex].posX) {
						inputMask = 1;
					} else {
						inputMask = 2;
					}
					Game.player.attributes[0] = 43;
				}
			} else {
				action2 = pickAction(action, (byte) 1);
				Game.player.attributes[15] = action2;
				Game.player.attributes[0] = 45;
			}
		} else {
			action2 = pickAction(action, (byte) 1);
			Game.player.attributes[15] = action2;
			Game.player.attributes[0] = 45;
		}
		break;
		case 1:
			targetIndex = -1;
			// Leaves targetIndex at -1 when every listed entity is busy, and it is then used as an
			// array index below, so at least one of the first spawnCounts[0] entries must be free.
			for (int i = 0; i < Game.spawnCounts[0]; i++) {
				if (!WorldScene.entities[pixelOffsets[i]].isBusy()) {
					targetIndex = pixelOffsets[i];
					break;
				}
			}
			int prev3 = (Game.player.posX - WorldScene.entities[targetIndex].posX);
			int prev4 = (Game.player.posY - WorldScene.entities[targetIndex].posY);
			prev3 >>= 16;
			prev4 >>=16;
			int len2 = (int) Math.sqrt(prev3 * prev3 + prev4 * prev4);
			clearScratch();
			if (planPath(Game.player.index, -1, targetIndex)) {
				if (len2 < gold) {
					debugMode2 = false;
					action2 = pickAction(action, (byte) 0);
					Game.player.attributes[15] = action2;
					if (action2 == 24) {
						Game.player.attributes[0] = 45;
					} else {
						if (Game.player.posX > WorldScene.entities[targetIndex].posX) {
							inputMask = 1;
						} else {
							inputMask = 2;
						}
						Game.player.attributes[0] = 43;
					}
				} else {
					action2 = pickAction(action, (byte) 1);
					Game.player.attributes[15] = action2;
					Game.player.attributes[0] = 45;
				}
			} else {
				action2 = pickAction(action, (byte) 1);
				Game.player.attributes[15] = action2;
				Game.player.attributes[0] = 45;
			}
			break;
		case 2: {
			targetIndex = -1;
			// Prefer a free entity that has another free entity within 45 pixels
			findTarget: for (int i = WorldScene.routeStart; i < 5; i++) {
				Entity e = WorldScene.entities[i];
				if (!e.isBusy()) {
					for (int j = WorldScene.routeStart; j < 5; j++) {
						Entity e2 = WorldScene.entities[j];
						if (i != j && !e2.isBusy()) {
							int prev5 = ((e.posX >> 16) - (e2.posX >> 16));
							int prev6 = ((e.posY >> 16) - (e2.posY >> 16));
							int len3 = (int) Math.sqrt(prev5 * prev5 + prev6 * prev6);
							if (len3 < 45) {
								targetIndex = i;
								break findTarget;
							}
						}
					}
				}
			}
			if (targetIndex == -1) {
				// Draws random slots until one is free with flag bits 8 and 16 clear; the loop
				// only ends once such an entity exists.
				do {
					int id = (WorldScene.routeStart + Game.randomInt(Game.spawnCounts[0]));
					targetIndex = -1;
					Entity e = WorldScene.entities[id];
					if (!e.isBusy() && ((e.flags & 24) == 0)) {
						targetIndex = id;
					}
				} while (targetIndex == -1);
			}
			int prev7 = (Game.player.posX - WorldScene.entities[targetIndex].posX);
			int prev8 = (Game.player.posY - WorldScene.entities[targetIndex].posY);
			prev7 >>= 16;
			prev8 >>=16;
		int len4 = (int) Math.sqrt(prev7 * prev7 + prev8 * prev8);
		clearScratch();
		if (planPath(Game.player.index, -1, targetIndex)) {
			if (len4 < nearRange) {
				debugMode2 = false;
				action2 = pickAction(action, (byte) 0);
				Game.player.attributes[15] = action2;
				if (action2 == 24) {
					Game.player.attributes[0] = 45;
				} else {
					if (Game.player.posX > WorldScene.entities[targetIndex].posX) {
						inputMask = 1;
					} else {
						inputMask = 2;
					}
					Game.player.attributes[0] = 43;
				}
			} else {
				action2 = pickAction(action, (byte) 1);
				Game.player.attributes[15] = action2;
				Game.player.attributes[0] = 45;
			}
		} else if (len4 > farRange) {
			action2 = pickAction(action, (byte) 2);
			Game.player.attributes[15] = action2;
			Game.player.attributes[0] = 45;
		} else {
			action2 = pickAction(action, (byte) 1);
			Game.player.attributes[15] = action2;
			Game.player.attributes[0] = 45;
		}
	} break;
		case 3: {
			findTarget2: {
				int off1 = Game.spawnCounts[0] + 1;
				int off2 = Game.spawnCounts[0] + Game.spawnCounts[1] + 1;
				// Player indices from spawnCounts[0]+1 up to, but not including, that plus
				// spawnCounts[1] form the first group and use slotA; the second group uses slotB.
				if (Game.player.index >= off1 && Game.player.index < off1 + Game.spawnCounts[1]) {
					int playerIndex = Game.player.index;
					int teamAlive = 0;
					int deadIdx = -1;
					for (int i = 0; i < Game.spawnCounts[0]; i++) {
						// Counts busy entries; when all but one are busy, deadIdx holds the only
						// free one and both pairs target it.
						if (WorldScene.entities[pixelOffsets[i]].isBusy()) {
							teamAlive++;
							continue;
						}
						deadIdx = pixelOffsets[i];
					}
					int subTeam = Game.spawnCounts[0] + 1;
					if (teamAlive == Game.spawnCounts[0] - 1) {
						targetIndex = deadIdx;
					} else if ((playerIndex == subTeam) || (playerIndex == subTeam + 1)) {
						for (int i = 0; i < pixelOffsets.length; i++) {
							if (!WorldScene.entities[pixelOffsets[i]].isBusy()) {
								if (GameConstants.slotA[i] != 2) {
									GameConstants.slotA[i] = 1;
									targetIndex = pixelOffsets[i];
									break findTarget2;
								}
							}
						}
						targetIndex = -1;
					} else if ((playerIndex == subTeam + 2) || (playerIndex == subTeam + 3)) {
						for (int i = 0; i < pixelOffsets.length; i++) {
							if (!WorldScene.entities[pixelOffsets[i]].isBusy()) {
								if (GameConstants.slotA[i] != 1) {
									GameConstants.slotA[i] = 2;
									targetIndex = pixelOffsets[i];
									break findTarget2;
								}
							}
						}
						targetIndex = -1;
					} else {
						targetIndex = -1;
					}
				} else if (Game.player.index >= off2 && Game.player.index < off2 + Game.spawnCounts[2]) {
					int playerIndex = Game.player.index;
					int teamAlive = 0;
					int deadIdx = -1;
					for (int i = 0; i < Game.spawnCounts[0]; i++) {
						if (WorldScene.entities[pixelOffsets[i]].isBusy()) {
							teamAlive++;
							continue;
						}
						deadIdx = pixelOffsets[i];
					}
					int subTeam = Game.spawnCounts[0] + Game.spawnCounts[1] + 1;
					if (teamAlive == Game.spawnCounts[0] - 1) {
						targetIndex = deadIdx;
					} else if ((playerIndex == subTeam) || (playerIndex == subTeam + 1)) {
						for (int i = 0; i < pixelOffsets.length; i++) {
							if (!WorldScene.entities[pixelOffsets[i]].isBusy()) {
								if (GameConstants.slotB[i] != 2) {
									GameConstants.slotB[i] = 1;
									targetIndex = pixelOffsets[i];
									break findTarget2;
								}
							}
						}
						targetIndex = -1;
					} else if ((playerIndex == subTeam + 2) || (playerIndex == subTeam + 3)) {
						for (int i = 0; i < pixelOffsets.length; i++) {
							if (!WorldScene.entities[pixelOffsets[i]].isBusy()) {
								if (GameConstants.slotB[i] != 1) {
									GameConstants.slotB[i] = 2;
									targetIndex = pixelOffsets[i];
									break findTarget2;
								}
							}
						}
						targetIndex = -1;
					} else {
						targetIndex = -1;
					}
				}
			}
			int prev9 = (Game.player.posX - WorldScene.entities[targetIndex].posX);
			int prev10 =(Game.player.posY - WorldScene.entities[targetIndex].posY);
			prev9 >>= 16;
			prev10 >>=16;
		int len5 = (int) Math.sqrt(prev9 * prev9 + prev10 * prev10);
		clearScratch();
		if (planPath(Game.player.index, -1, targetIndex)) {
			if (len5 < nearRange) {
				debugMode2 = false;
				action2 = pickAction(action, (byte) 0);
				Game.player.attributes[15] = action2;
				if (action2 == 24) {
					Game.player.attributes[0] = 45;
				} else {
					if (Game.player.posX > WorldScene.entities[targetIndex].posX) {
						inputMask = 1;
					} else {
						inputMask = 2;
					}
					Game.player.attributes[0] = 43;
				}
			} else {
				action2 = pickAction(action, (byte) 1);
				Game.player.attributes[15] = action2;
				Game.player.attributes[0] = 45;
			}
		} else if (len5 > farRange) {
			action2 = pickAction(action, (byte) 2);
			Game.player.attributes[15] = action2;
			Game.player.attributes[0] = 45;
		} else {
			action2 = pickAction(action, (byte) 1);
			Game.player.attributes[15] = action2;
			Game.player.attributes[0] = 45;
		}
	} break;
		default:
			break;
		}
	}
	
	static void resetMode() {
		inputMask = 0;
	}

	/**
	 * Maps held and pressed keys onto the shared input mask.
	 */
	final void updateFlags() {
		if (Game.paused)
			return;
		// Bits 1 and 2 follow the held state and are cleared on release; bits 64 and 128 are only
		// set here and stay set until resetMode.
		if (KeyInput.isHeld(2052)) {
			inputMask |= 1;
		} else {
			inputMask &= ~1;
		}
		if (KeyInput.isHeld(8200)) {
			inputMask |= 2;
		} else {
			inputMask &= ~2;
		}
		if (KeyInput.isHeld(513)) {
			inputMask |= 64;
		}
		if (KeyInput.isHeld(32770)) {
			inputMask |= 128;
		}
		if (KeyInput.isPressed(256) && kind != 21 && kind != 23 && !KeyInput.isPressed(65536)) {
			inputMask |= 4;
		}
		if (KeyInput.isPressed(1024) && kind != 21 && kind != 23 && !KeyInput.isPressed(65536)) {
			inputMask |= 8;
		}
		// Bits 512, 32 and 16 are exclusive: an open overlay wins, then kinds 22 and 23.
		if (KeyInput.isPressed(4112) && !Game.inMenu && attributes[15] != -1 && Game.gameState == 2) {
			if ((Game.overlay != null && !Game.overlayClosed)) {
				inputMask |= 512;
			} else if (kind == 22 || kind == 23) {
				inputMask |= 32;
			} else if (!(attributes[15] == 35 && kind == 2)) {
				inputMask |= 16;
			}
		}
		if (KeyInput.isPressed(262144) && attributes[9] == 0 && kind == 3 && Game.isWeapon(attributes[15])
				&& WorldScene.focusEntity == Game.currentLevel && attributes[15] != 31) {
			Game.cycle++;
			if (Game.player != null) {
				Game.player.attributes[22] = 40;
			}
			// Keeps cycle in 1..5: a step from 5 wraps to 1.
			if (Game.cycle > 5) {
				Game.cycle = 1;
			}
		}
	}

	private void moveStep() {
		// Two units per attributes[5] step in 16.16; kind 22 doubles it once values[5] reaches
		// 32768, half a unit.
		int spd = 131072 * attributes[5];
		if (kind == 22 && values[5] >= 32768) {
			spd <<= 1;
		}
		int r;
		if (kind == 22 && attributes[15] == 20) {
			r = stepAlongX(0, posX, posY);
		} else {
			r = stepAlongX(spd, posX, posY);
		}
		// -1 means no ground within eight units; kind 22 stops without moving, the others still
		// move to the advanced x.
		if (r == -1) {
			if (kind == 22) {
				setAction((byte) 0);
				return;
			} else {
				if (attributes[14] == 0) {
					setAction((byte) 7);
				} else {
					setAction((byte) 21);
				}
			}
		}
		if (r == 1) {
			if (kind != 2 && kind != 22)
				setAction((byte) 2);
			Entity self = this;
			for (int i = 0; i < WorldScene.entityLimit; i += 1) {
				if (WorldScene.entityActive[i] == 1 && (WorldScene.entities[i].state == 9 || WorldScene.entities[i].state == 31)
						&& self.canAttack(WorldScene.entities[i], self.posX, self.posY)) {
					self.attachTo(WorldScene.entities[i], 0);
				}
			}
		} else if (kind == 2 || kind == 3) {
			setAction((byte) 0);
		}
		moveTo(values[0], values[1]);
	}

	/**
	 * Writes the new position into values[0] and values[1]; returns 1 after climbing up to four
	 * units or finding ground within eight, 0 if still blocked after four, -1 with no ground.
	 */
	private int stepAlongX(int dx, int x, int y) {
		values[0] = x;
		values[1] = y;
		int nx = values[0] + dx;
		int ny = values[1];
		int step = 65536;
		// Check cell: if y is solid, try raising it
		if (isBlocked(nx, ny)) {
			boolean ok = false;
			int i;
			for (i = 0; i < 4; i++) {
				ny -= step;
				if (!isBlocked(nx, ny)) {
					ok = true;
					break;
				}
			}
			if (!ok) {
				return 0;
			}
			values[0] = nx;
			values[1] = ny;
			// The first raise leaves attributes[6] unchanged; only a climb of two or more units
			// marks it as 1.
			if (i > 0) {
				attributes[6] = 1;
			}
			return 1;
		}
		// Otherwise look up to eight cells down for ground to snap onto
		boolean canSnap = false;
		int i;
		for (i = 0; i < 8; i++) {
			if (isBlocked(nx, ny + step)) {
				canSnap = true;
				break;
			}
			ny += step;
		}
		if (canSnap) {
			// After descending, -1 marks a further drop ahead when the cell two units below the
			// next step is open.
			if (i > 0 && !isBlocked(nx + dx, ny + (step << 1))) {
				attributes[6] = -1;
			} else {
				attributes[6] = 0;
			}
			values[0] = nx;
			values[1] = ny;
			return 1;
		}
		values[0] = nx;
		return -1;
	}

	/**
	 * Same stepping as stepAlongX but records the slope in attributes[1].
	 */
	private int scoreOf(int dx, int x, int y) {
		values[0] = x;
		values[1] = y;
		int nx = values[0] + dx;
		int ny = values[1];
		int step = 65536;
		// Check cell: if y is solid, try raising it
		if (isBlocked(nx, ny)) {
			boolean ok = false;
			int i;
			for (i = 0; i < 4; i++) {
				ny -= step;
				if (!isBlocked(nx, ny)) {
					ok = true;
					break;
				}
			}
			if (!ok) {
				return 0;
			}
			values[0] = nx;
			values[1] = ny;
			if (i > 0) {
				attributes[1] = 1;
			}
			return 1;
		}
		// Otherwise look up to eight cells down for ground to snap onto
		boolean canSnap = false;
		int i;
		for (i = 0; i < 8; i++) {
			if (isBlocked(nx, ny + step)) {
				canSnap = true;
				break;
			}
			ny += step;
		}
		if (canSnap) {
			if (i > 0 && !isBlocked(nx + dx, ny + (step << 1))) {
				attributes[1] = -1;
			} else {
				attributes[1] = 0;
			}
			values[0] = nx;
			values[1] = ny;
			return 1;
		}
		values[0] = nx;
		return -1;
	}
	
	final boolean isBlocked(int nx, int ny) {
		return collidesAt(WorldScene.terrain, nx, ny);
	}

	final boolean moveTo(int newX, int newY) {
		// Checks run in this order: the lower limit ends the move without updating position, the
		// deep line 24 units below viewBottom removes flagged entities, then x bounds, then
		// terrain.
		if (newY >= WorldScene.viewHeight << 16) {
			if (Game.phase == 5 && attributes[3] != 0) {
				if (attributes[23] == 1) {
					setAction((byte) 34);
				}
			} else {
				updateIdle();
			}
			return true;
		}
		if (newY >= (WorldScene.viewBottom << 16) + 1572864) {
			if ((flags & 32768) != 0) {
				WorldScene.removeEntity(index);
				return true;
			}
			setAction((byte) 14);
		}
		if (newX <= 0 || newX >= WorldScene.viewWidth << 16) {
			if (Game.phase == 5 && attributes[3] != 0) {
				if (attributes[23] == 1) {
					setAction((byte) 34);
				}
			} else {
				updateIdle();
			}
			return true;
		}
		// Returns false only here; every bounds case returns true even though the position is
		// kept.
		if (isBlocked(newX, newY)) {
			if (kind != 12 && kind != 11)
				clearHover();
			if (isBusy())
				setAction((byte) 15);
			return false;
		}
		int oldX = this.posX;
		int oldY = this.posY;
		this.posX = newX;
		this.posY = newY;
		// Hit effects get the old position, so it is read before posX and posY change.
		if (attributes[3] == 0) {
			WorldScene.applyHitEffects(this, oldX, oldY);
		}
		// The cached barrel follows only the player.
		if (cachedBarrel != null && this == Game.player) {
			cachedBarrel.posX = this.posX;
			cachedBarrel.posY = this.posY;
		}
		return true;
	}

	final boolean engage(int x, int y) {
		// Refuses a blocked destination before changing phase, camera or target.
		if (isBlocked(x, y)) {
			return false;
		}
		values[3] = x;
		values[4] = y;
		Game.setPhase(2);
		WorldScene.setCameraMode(3);
		lastTime = KeyInput.currentTime();
		releaseTarget();
		setAction((byte) 16);
		return true;
	}
	
	private void scrollTo(int i, int dx, int dy, int sx, int sy, int numberOfSpawnPerSide) {
		// Spawns are spaced 30 pixels apart per index.
		i *= 30;
		int x = 0;
		int y = -60;
		// 524288 is 8.0 in 16.16, so ax is eight times dx; for example dx of 65536 gives 524288,
		// eight units per step.
		int ax = (int) ((524288L * dx) >> 16);
		int ay = sx;
		if (direction == 1) {
			x = targetX + numberOfSpawnPerSide - i;
			ay = -(int) ((524288L * dy) >> 16);
		} else if (direction == -1) {
			x = targetX - numberOfSpawnPerSide + i;
			ay = (int) ((524288L * dy) >> 16);
		}
		
		// Steps back along the scaled direction until x is inside the view, adding whole units
		// each pass.
		if (direction == 1) {
			while (x > WorldScene.viewWidth) {
				y += ax >> 16;
				x += ay >> 16;
		}
		} else {
			while (x < 0) {
				y += ax >> 16;
				x += ay >> 16;
			}
		}
		// x and y are pixels here and are shifted back to 16.16 for spawnUnit.
		spawnUnit(x << 16, y << 16, ay, ax, (byte) 4, false);
	}
	
}
