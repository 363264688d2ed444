package unnamed;

public final class Entity implements GameConstants
{
	int state;

	int index;

	int cooldown;

	int flags;

	/**
	 * Position in 16.16 fixed point; posX >> 16 is the pixel column.
	 */
	int posX;

	int posY;

	int timer;

	long lastActionTime;

	byte[] attributes;

	short[] counters;

	int[] values;

	byte[] bounds = new byte[4];

	byte kind;

	int health;

	private int delay;

	private int lastAction;

	boolean active2;

	static int firstActor = 0;

	static int spawnCount = 0;

	boolean selected;

	private int lastDir = -1;

	private static int accumulator;

	static int targetX;

	static int targetY;

	static boolean paused;

	static Entity firstUnit;

	static Entity cachedWorm;

	static int direction = 1;

	static int focusX;

	static int focusY;

	private static int focusIndex;

	private int actionCount = 0;

	private static int scaledSize = 26 / Entity.sizeDivisor;

	static int actorCount = 0;

	int layer;

	int action2;

	private int frame;

	static byte baseAction = 0;

	static boolean cancelled = false;

	static boolean levelDone = false;

	static int pendingEvents = 0;

	static int eventCount = 0;

	static int eventIndex = 0;

	static boolean debugMode = false;

	static boolean blocked = false;

	static int[] pixelOffsets = new int[4];

	private static int targetIndex = -1;

	private static int lastTarget = 0;

	private Projectile target;

	private static int defaultWidth = 0x6A;

	private static int defaultHeight = 0xDC;

	int velY;

	private int bounceX;

	private int bounceY;

	private static int hideTimer = 0;

	boolean dirty;

	/**
	 * Runs entry and exit handling for a change of kind. A case that sets action and continues
	 * re-enters the loop, so one call can pass through several kinds. The loop acts only while
	 * state is 1.
	 */
	final void setAction(byte action)
	{
		// 行動が切り替わった場合はループで再処理する
		while (state == 1)
		{
			// Exits with no change when the kind is already the target, when the kind is 15 (never
			// left, so its entry code such as the Game.counts decrement runs once), or when index
			// lies outside routeStart..routeStart+routeCount, both ends included.
			if (this.kind == action || this.kind == 15 || index < World.routeStart || index > World.routeStart + World.routeCount)
			{
				return;
			}
			// First switch: exit handling for the kind being left.
			switch (kind)
			{
				case 10:
					dirty = false;
					break;
				case 12:
					bounceY = 13107;
					bounceX = 43690;
					break;
				case 17:
					timer = 2;
					break;
				case 22:
					applyOrder();
					releaseTarget();
					World.resumeTimer();
					break;
				case 23:
					Game.onRelease();
					break;
				default:
					break;
			}

			this.kind = action;
			attributes[2] = 0;

			// Second switch: entry handling for the new kind. Only cases 4 and 5 break out to the
			// shared tail below the switch.
			switch (kind)
			{
				case 1:
					if (Game.isRemote)
					{
						switch (lastAction)
						{
							case 21:
								Game.setEvent(8);
								break;
							default:
								break;
						}
					}
					clearHover();
					if (Game.phase != 14)
					{
						setStance(7);
					}
					// Entities other than the player that are not active get a wait counter from
					// randomRange(40, 280) and skip startTurn.
					if (this != Game.player && !active2)
					{
						attributes[4] = 0;
						counters[0] = (short) Game.randomRange(40, 280);
						return;
					}
					startTurn();
					return;
				case 2:
					if (World.hasFocus)
					{
						World.setFocus(Game.focusTarget);
					}
					return;
				case 3:
					// Once the turn count reaches the action cost, the request turns into action 0
					// and the loop handles that instead.
					if (Game.turnCount >= actionCost())
					{
						action = 0;
						continue;
					}
					attributes[9] = 0;
					accumulator = 0;
					if (attributes[5] == 1)
					{
						flags |= 1;
					}
					if (attributes[15] == 34 && attributes[12] == 1)
					{
						setAction((byte) 25);
					}
					if (attributes[15] == 35 && attributes[12] == 1)
					{
						action = 32;
						continue;
					}
					return;
				case 4:
					break;
				case 5:
				{
					int base;
					if (Game.player.attributes[15] == 12)
						base = 2;
					else
						base = 8;

					// Example: base 2 gives (2 + 1) * 5 - 1 = 14; base 8 gives 44.
					this.delay = (base + 1) * 5 - 1;
					break;
				}
				case 7:
					attributes[8] = 0;
					if (0 == World.scanLine(posX, posY, posX, posY + GameConstants.scanStart - 1 * 65536, false, 0))
					{
						setStance(23);

						// Records the starting Y for case 8, which measures the drag from it.
						focusIndex = posY;
						focusY = 0;

						if (0 == World.scanLine(posX, posY + GameConstants.scanStart, posX, posY + GameConstants.scanEnd, false, 0))
						{
							// Set only when the second scan also returns 0; case 8 then picks
							// stance 38 over 25.
							attributes[8] = 1;
							return;
						}
						return;
					}
					setStance(21);
					return;
				case 8:
					if (action2 == 24)
					{
						if (Math.abs(posY - focusIndex) > GameConstants.dragThreshold)
						{
							int delta = posY - focusIndex;
							if (delta > GameConstants.maxDelta)
								delta = GameConstants.maxDelta;

							// Scales the clamped delta onto 0..30 using a 16.16 quotient. Example:
							// delta = maxDelta / 2 gives 15. Clamping to at least 1 keeps any drag
							// past the threshold, including an upward one, from reading as 0.
							focusY = (int) (((long) (delta * 30) << 16) / GameConstants.maxDelta) >> 16;

							if (focusY <= 0)
								focusY = 1;
							if (focusY > 30)
								focusY = 30;
						}
						else
						{
							focusY = 0;
						}

						if (attributes[8] == 1)
						{
							setStance(38);
							return;
						}
						setStance(25);
						return;
					}
					setStance(22);
					return;
				case 9:
					if (World.hasFocus)
					{
						World.setFocus(Game.focusTarget);
					}
					values[2] = posY;
					if (attributes[7] == 0)
					{
						setStance(3);
						return;
					}
					setStance(10);
					return;
				case 10:
					dirty = true;
					return;
				case 11:
					setStance(12);
					return;
				case 12:
					bounceY = 21845;
					bounceX = 13107;
					setStance(1);
					values[2] = posY;
					return;
				case 13:
					dirty = true;
					if (Game.player != null && Game.player.attributes[12] == 1)
					{
						if (attributes[3] == 0)
						{
							if (!isMismatch(Game.player.attributes[3], attributes[3]) && !Game.hasActive())
							{
								Game.missCount++;
							}
						}
						else if (!Game.hasActive())
						{
							Game.hitCount++;
						}
					}
					if (Game.player.attributes[15] != 24)
					{
						Game.hasTarget = true;
						if (attributes[12] == 1)
						{
							Game.targetLeft = true;
							Game.nextState = 1;
						}
						else
						{
							Game.targetLeft = false;
							Game.nextState = 1;
						}
					}
					setStance(9);
					return;
				case 14:
					if (!Game.hasTarget)
					{
						Game.hasTarget = true;
						if (attributes[12] == 1)
						{
							Game.targetLeft = true;
							Game.nextState = 1;
						}
						else
						{
							Game.targetLeft = false;
							Game.nextState = 0;
						}
					}
					dirty = true;
					setStance(26);
					timer = 6;
					clearHover();

					velY = 0x20000;
					if (posY >> 16 > World.viewBottom && posY >> 16 < World.viewBottom + 10)
					{
						return;
					}
					return;
				case 15:
					dirty = true;
					layer = 6;
					flags &= ~0x40;
					setSpriteId(Game.spriteIds[attributes[3]]);
					timer = 2;
					performAction(posX >> 16, posY >> 16, 29);
					active2 = false;
					selected = false;
					values[9] = 0;
					World.notifyEffects((short) 61, this, false);
					// Decrements the count for this entity's team; the kind-15 guard at the top
					// stops a second decrement.
					Game.counts[attributes[3]]--;
					return;
				case 16:
					attributes[10] = 1;
					return;
				case 17:
					setStance(7);
					timer = 6;
					Game.setCameraMode(3);
					return;
				case 18:
					Game.turnCount++;
					releaseTarget();
					setStance(19);
					return;
				case 19:
					setStance(53);
					return;
				case 20:
					setStance(54);
					return;
				case 21:
					lastAction = 21;
					setStance(45);
					velY = 0;
					if (Game.stats[attributes[3]][8] != -1 && Game.stats[attributes[3]][8] != 0)
					{
						Game.stats[attributes[3]][8]--;
						Game.applyBonus(this, 8);
					}

					attributes[14] = 0;
					return;
				case 22:
					Game.turnCount++;
					lastActionTime = KeyInput.currentTime();
					return;
				case 23:
					lastAction = 23;
					return;
				case 24:
					if (!Game.isOverlayOpen())
					{
						cancelled = true;
					}
					setSpriteId(Game.altSpriteIds[attributes[3]]);
					flags &= ~(0x40);
					return;
				case 25:
					setStance(49);
					return;
				case 26:
					Game.turnCount++;
					releaseTarget();
					setStance(71);
					lastActionTime = KeyInput.currentTime();
					return;
				case 27:
				{
					if (attributes[15] == 9)
					{
						setAction((byte) 0);
						Game.setEvent(9);
						Game.spawnEffect(451, -1);
						Game.setCameraMode(2);
						applyOrder();
						Game.turnCount++;
					}
					else
					{
						World.stopTimer();
						setStance(41);
						Game.spawnEffect(451, -1);
					}

					// Only one cachedWorm exists at a time; the previous one is removed before a
					// new one is allocated.
					if (cachedWorm != null)
					{
						World.removeEntity(cachedWorm.index);
						cachedWorm = null;
					}
					if (Game.player.attributes[12] == 0)
					{
						// When attributes[12] of the player is 0, the target comes from
						// World.entities[targetIndex]; otherwise the static targetX, targetY and
						// firstUnit are used as they stand.
						targetX = World.entities[targetIndex].posX;
						targetY = World.entities[targetIndex].posY;
						firstUnit = World.entities[targetIndex];
					}

					cachedWorm = World.allocEntity(4);
					// targetX and targetY are whole pixels here and are shifted into 16.16.
					cachedWorm.setPosition(targetX << 16, targetY << 16);
					cachedWorm.setSequence(11);

					paused = false;

					if (attributes[15] == 9)
					{
						firstUnit.attributes[25] = 1;
						firstUnit.attributes[26] = 0;
						return;
					}

					Entity eff = World.allocEntity(25);
					eff.posX = targetX;
					eff.flags |= 1;

					eff.setSequence(3);
					eff.setSpriteId(21);
					int length;
					if (GameConstants.screenHeight > 220)
						length = 200;
					else
						length = 120;

					eff.posY = firstUnit.posY - (length << 16);
					return;
				}
				case 28:
					return;
				case 29:
					setStance(46);
					flags &= ~(0x40);
					return;
				case 30:
					Game.scrollX = 0;
					spawnUnit(values[3], 0, -100, 1, (byte) 13, true);
					Game.setCameraMode(5);
					World.setCameraMode(3);
					hideTimer = 0;
					return;
				case 31:
					paused = false;
					spawnUnit(values[3], 0, -50, 1, (byte) 21, true);
					World.setCameraMode(3);
					paused = false;
					Game.setCameraMode(5);
					return;
				case 32:
					setStance(70);
					return;
				case 33:
					if (canAct())
					{
						setStance(7);
						action = 1;
						continue;
					}
					return;
				case 34:
				{
					if (Game.player.attributes[12] == 1)
					{
						Game.clearEffects();
					}
					dirty = true;
					layer = 0;
					setStance(47);
					World.spawnProjectile((short) index, (byte) 1, (byte) 20, (byte) 1);

					flags |= 0x40;
					timer = 2;
					active2 = false;
					selected = false;
					values[9] = 0;
					attributes[24]++;
					// Health after a revive is 10 per revive up to 60. Example: the third revive
					// gives 30; the seventh and later give 60.
					if (attributes[24] <= 6)
					{
						health = attributes[24] * 10;
					}
					else
					{
						health = 60;
					}
					// Re-enters setAction while kind is 34, so the exit switch does nothing for
					// it.
					setAction((byte) 1);
					resumeAfterPause();
					return;
				}
				default:
					return;
			}

			Game.spawnEffect(451, -1);
			// 327680 is 5 in 16.16 fixed point.
			accumulator = 327680;
			attributes[9] = 0;
			if (Game.turnCount < actionCost())
			{
				break;
			}
			action = 0;
		}
	}

	final void draw2(Renderer graphics)
	{
		// Screen coordinates: the pixel position minus the camera.
		int baseX = 0 + (posX >> 16) - World.cameraX;
		int baseY = 0 + (posY >> 16) - World.cameraY;

		// The low three bits of flags are passed to every draw call as its mode.
		int sys = flags & 7;

		SpriteLayer spriteLayer = Game.layers[layer];
		// With a negative sequence nothing is drawn and no sprite-layer selection is changed.
		if (action2 < 0)
		{
			return;
		}

		if (!Game.isRemote)
		{
			if ((this != Game.player && state == 1) || kind == 24)
			{
				SpriteLayer.select(lastDir);
			}
		}
		else
		{
			if (index != Game.player.index)
			{
				SpriteLayer.select(0);
			}
		}

		SpriteLayer.activeIndex = -1;
		if (state == 1)
		{
			SpriteLayer.activeIndex = attributes[15];
		}

		spriteLayer.drawFrame(action2, frame, baseX, baseY, sys);

		if (attributes[15] == 23 && kind == 1 && kind == 3 && kind == 4)
		{
			Game.layers[2].draw(232, baseX, baseY, sys);
		}

		drawSwitch:
		switch (kind)
		{
			case 1:
			case 3:
			case 38:
				if (attributes[15] == 26)
				{
					// Picks frame 277, 278 or 279 as values[5] crosses 32768 and 16384.
					if (values[5] > 32768)
						Game.layers[0].draw(277, baseX, baseY, sys);
					else if (values[5] > 16384)
						Game.layers[0].draw(278, baseX, baseY, sys);
					else
						Game.layers[0].draw(279, baseX, baseY, sys);
				}

				if ((Game.phase != 9 || index == Game.teamId || Game.showAll) && Game.currentMode() != 4 && !Game.isOverlayOpen()
				        && (!Game.isHost || World.entities[World.focusEntity] != this))
				{
					// Weapon type 4 shows 1000 and type 3 shows 1 in place of health.
					if (Game.weaponType == 4)
					{
						showMessage(0x3E8, baseX, baseY - 34, false);
					}
					else if (Game.weaponType == 3)
					{
						showMessage(1, baseX, baseY - 34, false);
					}
					else
					{
						showMessage(health, baseX, baseY - 34, false);
					}
				}

				switch (attributes[15])
				{
					case 5:
					case 11:
						if (paused)
						{
							int version = direction == -1 ? 2 : 1;
							Game.layers[11].draw(version, World.cursorX - World.cameraX, World.cursorY - World.cameraY, 0);
						}
						// break drawSwitch leaves both switches and skips the drawEffects check
						// below; a plain break, as in case 32, reaches that check.
						break drawSwitch;
					case 6:
						if (paused)
						{
							int version = direction == -1 ? 1 : 0;
							Game.layers[11].draw(0, World.cursorX - World.cameraX, World.cursorY - World.cameraY, version);
							break drawSwitch;
						}
						// When not paused, only kinds 3 and 38 draw effects here.
						if (kind != 3 && kind != 38)
						{
							break drawSwitch;
						}
						drawEffects(baseX, baseY);
						break drawSwitch;
					case 9:
					case 18:
					case 24:
					case 33:
					case 35:
						break drawSwitch;
					case 14:
						if (paused)
						{
							int poseIndex = direction == -1 ? 1 : 0;
							int version = 0;
							if (isBlocked(World.cursorX << 16, World.cursorY << 16))
								version = 4;
							Game.layers[11].draw(version, World.cursorX - World.cameraX, World.cursorY - World.cameraY, poseIndex);
						}
						break drawSwitch;
					case 17:
					case 28:
						if (paused)
						{
							int version = direction == -1 ? 1 : 0;
							Game.layers[11].draw(0, World.cursorX - World.cameraX, World.cursorY - World.cameraY, version);
						}
						break drawSwitch;
					case 20:
						if (!KeyInput.isDown(10252))
						{
							setStance(60);
						}
						break drawSwitch;
					case 27:
						if (!KeyInput.isDown(10252))
						{
							setStance(78);
						}
						break drawSwitch;
					case 32:
						if (!KeyInput.isDown(10252))
						{
							setStance(62);
						}
						break;
					case 102:
						if (paused)
						{
							Game.layers[11].draw(4, (targetX >> 16) - World.cameraX, (targetY >> 16) - World.cameraY, 0);
						}
						break drawSwitch;
					default:
						break;
				}

				if (kind != 3 && kind != 38 && kind != 5)
				{
					break;
				}
				drawEffects(baseX, baseY);
				break;

			case 4:
			case 5:
				switch (attributes[15])
				{
					case -1:
					case 5:
					case 8:
					case 9:
					case 11:
					case 14:
					case 17:
					case 18:
					case 24:
					case 28:
					case 29:
					case 33:
					case 102:
						break;
					default:
						drawEffects(baseX, baseY);
						break;
				}
				break;
			case 17:
				Game.layers[12].draw(0, GameConstants.screenWidth / 2
				        , GameConstants.screenHeight / 2, 0);
				break;
			case 23:
				showMessage(values[7] >> 16, baseX, baseY - 40, true);
				break;
			default:
				break;
		}

		if (kind == 3 && !KeyInput.isDown(10252))
		{
			switch (attributes[15])
			{
				case 10:
					Game.layers[0].draw(281, baseX, baseY, sys);
					break;
				case 22:
					Game.layers[0].draw(280, baseX, baseY, sys);
					break;
				default:
					break;
			}
		}

		if (attributes[25] == 1 && !isBusy())
		{
			Game.layers[3].drawFrame(22, attributes[26], baseX, baseY - 50, 0);

			// Cycles the frame through 0..11, one step per draw while not busy.
			attributes[26]++;
			attributes[26] %= 12;
		}

		if (state == 1)
		{
			// Undoes the selection made above for state 1.
			SpriteLayer.select(-1);
		}

		if (Game.isRemote)
		{
			return;
		}

		if (((!Game.isHost || World.entities[World.focusEntity] != this) && state == 1 && attributes[19] == 1
		        || state == 1 && attributes[21] > 0) && (Game.renderFlags & 1) == 0)
		{
			Game.layers[5].drawFrame(10, Game.frameCounter % 5, baseX, baseY - 65, 0);
		}
	}

	static void handleInput()
	{
		if (KeyInput.isPressed(2052))
		{
			// Each press scrolls by a third of scrollRange; the result is clamped below.
			Game.scrollX -= Game.scrollRange / 3;
		}
		if (KeyInput.isPressed(8200))
		{
			Game.scrollX += Game.scrollRange / 3;
		}
		if (KeyInput.isPressed(32))
		{
			resetCamera();
		}
		if (KeyInput.isPressed(8912960))
		{
			levelDone = false;
			cancelled = false;

			// setCameraMode(5) changes lastFrameTime and lastTargetX, so they are saved and put
			// back after it.
			long lastFrame = Game.lastFrameTime;
			int tempV = Game.lastTargetX;

			Game.setCameraMode(5);
			Game.lastFrameTime = (long) lastFrame;
			Game.lastTargetX = tempV;
			// This path returns before the clamp below, so pendingEvents is used as the scroll
			// value without a range check.
			Game.scrollX = pendingEvents;

			Game.setMode(7);
			Game.focusLocked = false;
			return;
		}
		// Keeps scrollX within ±(scrollRange - 10).
		if (Game.scrollX > Game.scrollRange - 10)
		{
			Game.scrollX = Game.scrollRange - 10;
		}
		if (Game.scrollX < -(Game.scrollRange - 10))
		{
			Game.scrollX = -Game.scrollRange + 10;
		}

	}

	/**
	 * Same reset as the key path in handleInput, but scrollX is left unchanged.
	 */
	public static void resetCamera()
	{
		levelDone = false;
		cancelled = false;
		long lastFrame = Game.lastFrameTime;
		int tempV = Game.lastTargetX;
		Game.setCameraMode(5);
		Game.lastFrameTime = (long) lastFrame;
		Game.lastTargetX = tempV;
		Game.setMode(7);
		Game.focusLocked = false;
	}
}
