package unnamed;

import java.io.IOException;

/**
 * Game object whose meaning is chosen by state: 1 is a worm, 12 a barrel, 19 an NPC. Positions and
 * velocities are 16.16 fixed point, so 65536 is one pixel.
 */
public final class Entity implements Config {
   int state;
   int index;
   int entityId;
   int flags;
   private int abilities;
   // positions are 16.16 fixed point
   int posX;
   int posY;
   int drawLayer;
   long lastActionTime;
   private long lastTickTime;
   byte[] attributes;
   short[] counters;
   int[] values;
   private int animFrame;
   byte[] bounds = new byte[4];
   byte kind;
   private byte actionType;
   int health;
   private int delay;
   boolean active;
   private int lastAction;
   boolean marked;
   static int sirenScreenX = 0;
   static int sirenScreenY = 0;
   boolean selected;
   private int palette = -1;
   private static int charge;
   static int targetX;
   static int targetY;
   static boolean paused;
   static Entity firstUnit;
   static Entity targetMarker;
   static Entity heldItem;
   private static int strikeUnitIndex;
   static int direction = 1;
   static int inputMask;
   private static long lastTime;
   static int fallDamage;
   private static int fallStartY;
   private static int aboveTopSince = 0;
   private static boolean aboveTop = false;
   private int reviveTicks = 0;
   private static boolean revivedWhileBusy = false;
   static boolean listsDirty;
   private static int blockSize = Config.SCREEN_WIDTH;
   /**
    * Static fields initialise in textual order, so blockSize must stay above this line. Both
    * divisions are integer: a block size of 32 gives 832 / 32 + 1 = 27 columns, and then 26 / 27 =
    * 0.
    */
   private static int columnCount = 832 / Entity.blockSize + 1;
   private static int dropsPerBlock = 26 / Entity.columnCount;
   static int dropCount = 0;
   private int flightTicks = 0;
   int layer;
   int spriteId;
   private int frame;
   private int frameDelay;
   static byte baseAction = 0;
   static boolean sweepActive = false;
   private static boolean autoPilot = false;
   private static boolean hasStarted = false;
   static boolean cancelled = false;
   static boolean levelDone = false;
   static int exitScrollX = 0;
   private static int retargetTimeMs = 2000;
   private static long aimWaitStart = 2000L;
   private static int bestUnit = -1;
   static int stallCount = 0;
   static int jumpCount = 0;
   static boolean approachDone = false;
   static boolean aimWaitOver = false;
   static boolean reviveAvailable = true;
   static int[] firstTeamWorms = new int[4];
   static int team1Strategy = 0;
   static int team2Strategy = 0;
   private static byte aiWeapon = 0;
   private static int targetIndex = -1;
   static int searchCalls = 0;
   private static int lastPlayerX = 0;
   private static int lastPlayerY = 0;
   static boolean attackStarted = false;
   private static int attackStartX = -1;
   private static int attackStartY = -1;
   static long attackStartTime = 0L;
   private int actionCounter = 0;
   private Projectile target;
   private int allowedAction;
   private static int freeNearRange = 66;
   private static int nearRange = 106;
   private static int farRange = 220;
   private static int maxJumps = 7;
   private static int longRange = 40;
   private static int shortRange = 13;
   private static int minOffsetY = 18;
   private static int minOffsetX = 13;
   private static int attackRange = 50;
   private static int retreatLimit = 90;
   private static int colorSlot = 3;
   private static int nearRadius = 66;
   private static int flagIndex = 3;
   private static int listIndex = 3;
   private static int[] routePlan = new int[40];
   static int noMoveTries = 0;
   int velX;
   int velY;
   private int mass;
   private int friction;
   private int bounceX;
   private int bounceY;
   private static int maxEffectsSpawned = 1;
   private static int effectsSpawned = 0;
   private static int hideTimer = 0;
   boolean dirty;
   private int animTick = 0;
   private int stampCount = 0;
   private int bonusCount = 0;

   /**
    * reset() never touches index, so a reused slot keeps the index set here.
    */
   public Entity(int index) {
      this.reset();
      this.index = index;
   }

   /**
    * Returns the entity to a blank state. animFrame = -1 makes the next updateBounds reload the
    * frame bounds; drawLayer starts at 1; state 0 is listed by isOpenKind.
    */
   public final void reset() {
      this.attributes = null;
      this.counters = null;
      this.values = null;
      this.selected = false;
      this.marked = false;
      this.active = false;
      this.dirty = true;
      this.abilities = 0;
      this.reviveTicks = 0;
      this.frame = 0;
      this.frameDelay = 0;
      this.spriteId = -1;
      this.flags = 0;
      this.health = 0;
      this.friction = 0;
      this.animFrame = -1;
      this.entityId = 0;
      this.mass = 0;
      this.delay = 0;
      this.palette = -1;
      this.allowedAction = 0;
      this.kind = 0;
      this.posX = 0;
      this.posY = 0;
      this.lastAction = 0;
      this.actionType = 0;
      this.target = null;
      this.lastTickTime = 0L;
      this.layer = 0;
      this.lastActionTime = 0L;
      this.animTick = 0;
      this.flightTicks = 0;
      this.state = 0;
      this.velX = 0;
      this.velY = 0;
      this.bounceX = 0;
      this.bounceY = 0;
      this.drawLayer = 1;
      this.bonusCount = 0;
      this.stampCount = 0;
      this.actionCounter = 0;
   }

   /**
    * Expects state, and actionType for state 2, to be set beforehand. The first switch sets the
    * draw and bounce factors, flags and ability bits. The second allocates the per-state arrays
    * the rest of the class indexes. readState writes into attributes for states 1, 16 and 19, so
    * it must run after this.
    */
   public final void setupKind() {
      Entity self = this;
      self.mass = 65536;
      // The char literal is 0x8000, half of 65536.
      self.friction = 32768;
      self.bounceX = '\uaaaa';
      self.bounceY = 13107;
      
      switch(self.state) {
      case 1:
         self.mass = 65536;
         self.flags |= 32;
         self.friction = 52428;
         self.abilities |= 129;
         break;
      case 2:
         self.mass = 65536;
         self.flags |= 32;
         switch(self.actionType) {
         case 15:
            self.bounceX = 39321;
            self.bounceY = 39321;
            self.mass = 65536;
            // Only this sub-case ORs into abilities; the others below replace it outright.
            self.abilities |= 419;
            break;
         case 17:
            self.abilities = 419;
            break;
         case 18:
            self.abilities = 419;
            break;
         case 21:
            self.mass = 131072;
            self.bounceX = 0;
            self.bounceY = 0;
            self.dirty = false;
            self.abilities |= 419;
            break;
         case 30:
            self.abilities = 226;
            break;
         default:
            self.abilities = 419;
         }
         self.abilities |= 256;
         break;
      case 7:
         self.flags |= 56;
         self.abilities |= 766;
         break;
      case 9:
         self.bounceY = 16384;
         self.flags |= 32;
         self.abilities = 1;
         break;
      case 11:
         self.mass = 65536;
         self.flags |= 32;
         self.bounceX = 65536;
         self.bounceY = 49152;
         self.friction = 0;
         self.abilities |= 35;
         break;
      case 12:
      case 33:
         self.abilities = 3;
         break;
      case 13:
         self.abilities |= 1;
         break;
      case 14:
         self.flags |= 32;
         break;
      case 15:
         self.bounceY = 16384;
         self.flags |= 32;
         self.abilities |= 3;
         break;
      case 20:
         self.mass = 65536;
         self.flags |= 32;
         self.abilities |= 419;
         break;
      case 23:
         self.mass = 65536;
         self.flags |= 32;
         self.bounceX = 65536;
         self.bounceY = 32768;
         self.friction = 0;
         self.abilities |= 2;
         break;
      case 24:
         self.mass = 65536;
         self.flags |= 32;
         self.bounceX = 39321;
         self.bounceY = 65536;
         self.friction = 0;
         self.abilities |= 1;
         break;
      case 26:
         self.mass = 65536;
         self.flags |= 32;
         self.bounceX = 39321;
         self.bounceY = 65536;
         self.friction = 0;
         self.abilities |= 1;
         break;
      case 28:
         // Falls through into case 27, so state 28 ends with abilities exactly 169, while 27 keeps
         // any bits it already had.
         self.abilities = 0;
      case 27:
         self.abilities |= 169;
         break;
      case 31:
      case 34:
         self.abilities |= 1;
         break;
      default:
         break;
      }

      switch(this.state) {
      case 1:
         this.attributes = new byte[28];
         this.counters = new short[1];
         this.values = new int[10];
         Entity worm = this;
         this.layer = 0;
         worm.kind = 0;
         worm.attributes[5] = -1;
         worm.values[5] = 32768;
         // Difficulty 3 starts worms at 75 health instead of 100.
         if(Game.gameMode == 3) {
            worm.health = 75;
         } else {
            worm.health = 100;
         }

         worm.marked = false;
         worm.selected = false;
         if(!Game.mirrored) {
            worm.setHealth(-1);
         } else {
            worm.setHealth(1);
         }

         worm.setSpriteId(7);
         worm.updateBounds();
         worm.attributes[18] = 0;
         fallDamage = 0;
         worm.dirty = false;
         worm.attributes[15] = -1;
         // Team 0 is drawn with palette 0; any other team gets 1.
         if(worm.attributes[3] == 0) {
            worm.palette = 0;
         } else {
            worm.palette = 1;
         }

         if(this.attributes[3] == 0) {
            WorldScene.checkAreaTriggers(this, this.posX, this.posY);
         }
         break;
      case 2:
         this.attributes = new byte[1];
         this.counters = new short[1];
         this.counters[0] = 0;
         this.lastActionTime = KeyInput.now();
         break;
      case 5:
         this.attributes = new byte[2];
         this.flags |= 64;
         break;
      case 9:
         this.velX = 0;
         this.velY = 0;
         this.values = new int[2];
         this.drawLayer = this.layerFor(this.state);
         break;
      case 10:
         this.values = new int[2];
         this.lastActionTime = 0L;
         break;
      case 11:
         this.layer = 2;
         this.spriteId = -1;
         this.attributes = new byte[3];
         this.values = new int[3];
         // These projectile states copy the firing worm's attributes[5] (-1 or 1) as their
         // direction, so Game.player must not be null here.
         this.attributes[0] = Game.player.attributes[5];
         if(this.attributes[0] == 1) {
            this.frame = 82 + Game.tick % 3;
         } else {
            this.frame = 79 + Game.tick % 3;
         }

         // 327680 is 5.0 in 16.16; with direction 1 this gives 109226 (about 1.67 px per step),
         // and with -1 gives -109226 because integer division truncates toward zero.
         this.velX = this.attributes[0] * 327680 / 3;
         this.velY = 0;
         this.actionType = 9;
         Game.cameraFollow = true;
         this.updateBounds();
         this.lastActionTime = KeyInput.now() - WorldScene.pauseOffset;
         break;
      case 12:
         this.health = 1;
         this.flags |= 32;
         this.layer = 10;
         this.setSpriteId(0);
         // Clears bit 64 while keeping bit 32 just set.
         this.flags &= -65;
         break;
      case 13:
         this.initialize();
         break;
      case 14:
         this.health = 1;
         this.flags |= 32;
         this.layer = 11;
         break;
      case 15:
         this.layer = 2;
         this.spriteId = -1;
         this.counters = new short[1];
         this.frame = 109 + Game.tick % 3;
         this.velX = 0;
         this.velY = 0;
         this.actionType = 24;
         this.updateBounds();
         this.lastActionTime = KeyInput.now();
         this.counters[0] = 0;
         break;
      case 16:
         this.attributes = new byte[21];
         break;
      case 17:
         this.attributes = new byte[4];
         this.counters = new short[1];
         break;
      case 19:
         this.flags |= 32;
         this.attributes = new byte[28];
         this.values = new int[10];
         // Returns early, so state 19 skips the drawLayer and updateBounds calls at the end of the
         // method.
         this.setLayer(0);
         return;
      case 20:
         this.layer = 2;
         this.spriteId = -1;
         this.attributes = new byte[3];
         this.values = new int[3];
         this.values[2] = 65536;
         this.attributes[0] = Game.player.attributes[5];
         this.actionType = 9;
         this.updateBounds();
         this.lastActionTime = KeyInput.now() - WorldScene.pauseOffset;
         break;
      case 23:
         this.layer = 2;
         this.spriteId = -1;
         this.attributes = new byte[2];
         this.values = new int[3];
         this.attributes[0] = Game.player.attributes[5];
         this.actionType = 9;
         Game.cameraFollow = false;
         this.updateBounds();
         Game.companion = WorldScene.spawnMarker((short)this.index, (byte)2, (byte)1, (byte)1);
         // spawn can return null; the companion is only configured when one was created.
         if(Game.companion != null) {
            Game.companion.attributes[3] = 1;
            Game.companion.setLayer(7);
            Game.companion.setSpriteId(3);
         }

         this.lastActionTime = KeyInput.now() - WorldScene.pauseOffset;
         break;
      case 24:
         this.layer = 2;
         this.spriteId = -1;
         this.attributes = new byte[3];
         this.values = new int[3];
         this.attributes[0] = Game.player.attributes[5];
         this.velX = this.attributes[0] * 327680 / 3;
         this.velY = 0;
         this.actionType = 9;
         Game.cameraFollow = true;
         this.updateBounds();
         this.lastActionTime = KeyInput.now();
         break;
      case 26:
         this.layer = 3;
         this.attributes = new byte[3];
         this.values = new int[3];
         this.attributes[0] = Game.player.attributes[5];
         // 1179648 is 18.0 in 16.16; halved this is a speed of 9 px (589824) in the facing
         // direction.
         this.velX = this.attributes[0] * 1179648 / 2;
         this.velY = 0;
         this.actionType = 31;
         Game.cameraFollow = true;
         this.updateBounds();
         this.lastActionTime = KeyInput.now();
         break;
      case 27:
         this.bounceY = 0;
         this.bounceX = 0;
         this.health = 100;
         this.setLayer(7);
         this.setSpriteId(4);
         WorldScene.setCameraMode(3);
         this.flags &= -65;
         this.flags |= 32;
         this.stampCount = 49;
         this.abilities = 163;
         break;
      case 28:
         this.flags &= -33;
         break;
      case 31:
         Entity coin = this;
         (new StringBuffer()).append("coininit called :").append(WorldScene.coinCount).append(" total: ").append(Game.levelTable[Game.level][14]).toString();
         coin.flags |= 32;
         coin.layer = 10;
         coin.setSpriteId(5);
         coin.flags &= -65;
         coin.attributes = new byte[1];
         coin.attributes[0] = 0;
         break;
      case 32:
         this.layer = 16;
         this.lastActionTime = 0L;
         break;
      case 33:
         this.layer = 2;
         this.spriteId = -1;
         this.frame = 233;
         this.health = 1;
         this.flags |= 32;
         break;
      case 34:
         this.flags |= 32;
         break;
      default:
         break;
      }

      // Timer is recomputed from the final state after all per-state setup.
      this.drawLayer = this.layerFor(this.state);
      this.updateBounds();
   }

   /**
    * computeFacing returning -1 means no usable direction, so the current frame is kept.
    */
   private void updateTarget() {
      if(this.actionType == 22) {
         this.layer = 7;
      } else {
         this.layer = 2;
      }

      int facing;
      if((facing = computeFacing(this.velX, this.velY)) != -1) {
         this.frame = facing;
      }

      if(this.actionType == 5) {
         this.lastTickTime = KeyInput.now();
      }

   }

   /**
    * Sets the hit box offsets relative to the position: bounds[0] left, [1] top, [2] right, [3]
    * bottom, each in pixels within byte range.
    */
   final void updateBounds() {
      switch(this.state) {
      case 1:
      case 19:
         this.bounds[0] = -6;
         this.bounds[2] = 6;
         this.bounds[1] = -20;
         this.bounds[3] = -4;
         return;
      case 2:
         if(this.actionType == 21) {
            this.bounds[0] = -16;
            this.bounds[2] = 4;
            this.bounds[1] = -64;
            this.bounds[3] = 4;
         } else {
            this.bounds[0] = -4;
            this.bounds[2] = 4;
            this.bounds[1] = -4;
            this.bounds[3] = 4;
         }

         return;
      case 9:
         this.bounds[0] = -4;
         this.bounds[2] = 4;
         this.bounds[1] = -4;
         this.bounds[3] = -1;
         return;
      case 11:
      case 24:
         this.bounds[0] = -3;
         this.bounds[2] = 3;
         this.bounds[1] = -20;
         this.bounds[3] = -4;
         return;
      case 12:
         this.bounds[0] = -8;
         this.bounds[2] = 8;
         this.bounds[1] = -16;
         this.bounds[3] = -6;
         return;
      case 15:
         this.bounds[0] = -4;
         this.bounds[2] = 4;
         this.bounds[1] = -4;
         this.bounds[3] = 4;
         return;
      case 26:
         this.bounds[0] = -1;
         this.bounds[2] = 1;
         this.bounds[1] = -1;
         this.bounds[3] = 1;
         return;
      case 27:
         this.bounds[0] = -1;
         this.bounds[2] = 1;
         this.bounds[1] = -1;
         this.bounds[3] = 1;
         return;
      case 28:
         // All three names alias the same array, so this zeroes the whole box.
         byte[] left = this.bounds;
         byte[] right = this.bounds;
         byte[] top = this.bounds;
         this.bounds[3] = 0;
         top[1] = 0;
         right[2] = 0;
         left[0] = 0;
         return;
      case 31:
      case 34:
         this.bounds[0] = -4;
         this.bounds[2] = 4;
         this.bounds[1] = -16;
         this.bounds[3] = 0;
         return;
      default:
         // other kinds take their box from the current sprite frame
         SpriteSheet sprites = Game.layers[this.layer];
         int frameId;
         if(this.spriteId >= 0) {
            frameId = sprites.frameFor(this.spriteId, this.frame);
         } else {
            frameId = this.frame;
         }

         // Bounds are reloaded only when the resolved frame changes; a frame of -1 leaves the
         // previous box in place.
         if(frameId != this.animFrame && frameId != -1) {
            this.animFrame = frameId;
            sprites.loadBounds(frameId, 0, this.flags);

            for(int i = 0; i < 4; ++i) {
               this.bounds[i] = (byte)Game.spriteBounds[i];
            }

            if(this.state == 9) {
               // Pulls the left and top edges in by 2 and the right and bottom edges by 4; a box
               // from -8 to 8 becomes -6 to 4.
               this.bounds[0] += 2;
               this.bounds[2] -= 4;
               this.bounds[1] += 2;
               this.bounds[3] -= 4;
            } else if(this.state == 13) {
               this.bounds[3] -= 3;
            }
         }

         return;
      }
   }

   /**
    * States other than worm, barrel and NPC print as an empty string.
    */
   public final String toString() {
      switch(this.state) {
      case 1:
         return "Worm " + this.index;
      case 12:
         return "Barrel " + this.index;
      case 19:
         return "NPC " + this.index;
      default:
         return "";
      }
   }

   /**
    * Reads one entity record. Every state starts with the entityId word; unknown states consume
    * only that word. Positions are level coordinates shifted by WorldScene.mapOriginX/mapOriginY.
    */
   public final void readState(ResourceStream reader, int state) throws IOException {
      this.entityId = reader.readWord();
      switch(state) {
      case 1: {
         int placed;
         // A zero placed byte marks the entity as off the map (flags 8 and 16).
         if((placed = reader.read() & 255) == 0) {
            this.flags |= 24;
         }

         this.attributes[11] = (byte)reader.read();
         byte team = (byte)reader.read();
         int facing = reader.read() & 255;
         int column = WorldScene.mapOriginX + reader.readWord();
         int row = WorldScene.mapOriginY + reader.readWord();
         if(placed == 0) {
            this.posX = column << 16;
            // 6291456 is 96 << 16, so an unplaced worm is parked 96 rows below the board bottom.
            this.posY = (WorldScene.viewBottom << 16) + 6291456;
         } else {
            this.setPosition(column << 16, this.findGround(column, row, false) << 16);
         }

         this.attributes[3] = team;
         // The team byte indexes teamCounts directly; a negative or too large team throws.
         Game.teamCounts[this.attributes[3]]++;
         if(facing == 1) {
            this.setDirection(1);
         } else {
            this.setDirection(-1);
         }

         if(this.attributes[3] != 0) {
            this.attributes[12] = 0;
         } else {
            this.attributes[12] = 1;
         }

         this.health = this.attributes[11];
         this.state = state;
         break;
      }
      case 5: {
         if((reader.read() & 255) == 0) {
            this.flags |= 24;
         }

         int sprite = reader.read() & 255;
         this.setLayer(3);
         this.setSpriteId(sprite);
         this.flags &= -65;
         // Addition binds tighter than the shift, so this is (offsetX + word) << 16.
         this.posX = WorldScene.mapOriginX + reader.readWord() << 16;
         this.posY = WorldScene.mapOriginY + reader.readWord() << 16;
         break;
      }
      // No break: barrels fall into the item case, so both share placement.
      case 12:
         ++WorldScene.barrelCount;
         if(WorldScene.barrelIndex == -1) {
            WorldScene.barrelIndex = this.index;
         }
      case 13: {
         // Consumes a byte from the stream; the value is overwritten two lines down by the
         // requested state.
         this.state = reader.read() & 255;
         int column = WorldScene.mapOriginX + reader.readWord();
         int row = WorldScene.mapOriginY + reader.readWord();
         // state must be set before updateBounds, which picks the box by state.
         this.state = state;
         this.updateBounds();
         this.setPosition(column << 16, this.findGround(column, row, false) << 16);

         if(state == 13) {
            if(WorldScene.gateIndex == -1) {
               WorldScene.gateIndex = this.index;
            }

            ++WorldScene.gateCount;
         } else if(state == 12) {
            WorldScene.markEntityArea(this, (byte)1);
         }
         break;
      }
      case 14: {
         this.health = (byte)reader.read();
         int column = WorldScene.mapOriginX + reader.readWord();
         int row = WorldScene.mapOriginY + reader.readWord();
         this.updateBounds();
         // State 14 keeps the stored row instead of snapping to the ground.
         this.setPosition(column << 16, row << 16);
         break;
      }
      case 16: {
         ResourceStream source = reader;
         this.attributes[20] = 0;
         // Entries 0 to 14 are read unsigned (0 to 255); entries 15 to 18 are sign-extended bytes
         // (-128 to 127).
         Game.loadout[0][0] = (short)(source.read() & 255);
         Game.loadout[0][1] = (short)(source.read() & 255);
         Game.loadout[0][2] = (short)(source.read() & 255);
         Game.loadout[0][3] = (short)(source.read() & 255);
         Game.loadout[0][4] = (short)(source.read() & 255);
         Game.loadout[0][5] = (short)(source.read() & 255);
         Game.loadout[0][6] = (short)(source.read() & 255);
         Game.loadout[0][7] = (short)(source.read() & 255);
         Game.loadout[0][8] = (short)(source.read() & 255);
         Game.loadout[0][9] = (short)(source.read() & 255);
         Game.loadout[0][10] = (short)(source.read() & 255);
         Game.loadout[0][11] = (short)(source.read() & 255);
         Game.loadout[0][12] = (short)(source.read() & 255);
         Game.loadout[0][13] = (short)(source.read() & 255);
         Game.loadout[0][14] = (short)(source.read() & 255);
         Game.loadout[0][15] = (byte)source.read();
         Game.loadout[0][16] = (byte)source.read();
         Game.loadout[0][17] = (byte)source.read();
         Game.loadout[0][18] = (byte)source.read();
         // Entry 19 starts as a copy of entry 3.
         Game.loadout[0][19] = Game.loadout[0][3];
         break;
      }
      case 19: {
         int placed = reader.read() & 255;
         this.attributes[1] = (byte)reader.read();
         this.setLayer(0);
         if(placed == 0) {
            this.flags |= 24;
         } else {
            this.setSpriteId(this.attributes[1]);
            this.flags &= -65;
         }

         this.attributes[11] = (byte)reader.read();
         if((reader.read() & 255) == 1) {
            this.flags |= 1;
         }

         byte team = (byte)reader.read();
         int column = WorldScene.mapOriginX + reader.readWord();
         this.setPosition(column << 16, this.findGround(column, WorldScene.mapOriginY + reader.readWord(), false) << 16);
         this.updateBounds();
         this.health = this.attributes[11];
         this.state = state;
         this.attributes[3] = team;
         Game.teamCounts[this.attributes[3]]++;
         break;
      }
      default:
         break;
      }

      this.drawLayer = this.layerFor(this.state);
   }

   /**
    * Worms move through moveTo and return its result; all other states are placed unconditionally
    * and report true.
    */
   public final boolean setPosition(int posX, int posY) {
      if(this.state == 1) {
         return this.moveTo(posX, posY);
      } else {
         this.posX = posX;
         this.posY = posY;
         return true;
      }
   }

   /**
    * Only layers 0 to 30 are accepted; anything else is ignored without error.
    */
   public final void setLayer(int layer) {
      if(layer < 31 && layer >= 0) {
         this.layer = layer;
      }
   }

   /**
    * With down set, scans upward from row while the cell is solid and returns the first free row,
    * stopping at row 24 for worms and row 0 otherwise. Without it, scans downward while free and
    * returns the row just above the first solid one. For example, start 10 with the first solid at
    * 14 returns 13, and a start row that is already solid returns row - 1. Worms test their own
    * hit box at 16.16 coordinates; other states test single board cells.
    */
   public final int findGround(int column, int row, boolean down) {
      int offset = 0;
      if (down) {
         switch (this.state) {
            case 1:
               for (; this.isBlocked(column << 16, row + offset << 16) && row + offset > 24; offset--) {}
               break;
            default:
               for (; !WorldScene.isClearBelow(column, row + offset) && row + offset > 0; offset--) {}
         }
         return row + offset;
      } else {
         switch (this.state) {
            case 1:
               for (; !this.isBlocked(column << 16, row + offset << 16) && row + offset < WorldScene.viewHeight; offset++) {}
               break;
            default:
               for (; WorldScene.isClearBelow(column, row + offset) && row + offset < WorldScene.viewHeight; offset++) {}
         }
         // If nothing solid is found, the scan stops at WorldScene.viewHeight, giving viewHeight - 1.
         return row + offset - 1;
      }
   }

   /**
    * Per-state value used for drawLayer. Worms of kind 14 or 17 get 6, others 2. State 5 gets 1 only
    * on layer 3 with spriteId in 1 to 12, 16 or 17.
    */
   private int layerFor(int state) {
      switch(state) {
         case 1:
            return this.kind != 14 && this.kind != 17 ? 2 : 6;
         case 2:
            return 5;
         case 4:
         case 8:
            return 6;
         case 5:
            return this.layer == 3 && (this.spriteId >= 1 && this.spriteId <= 12 || this.spriteId == 16 || this.spriteId == 17)?1:5;
         case 13:
         case 27:
            return 4;
         case 15:
            return 6;
         default:
            return 1;
      }
   }

   static boolean isOpenKind(int state) {
      switch(state) {
      case 0:
      case 1:
      case 6:
      case 7:
      case 12:
      case 13:
      case 19:
      case 21:
      case 23:
      case 25:
      case 30:
      case 32:
         return true;
      default:
         return false;
      }
   }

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
                    entity.applyGravity();
                    final int[] side = new int[1];
                    final Entity hit = entity.findHit(side);
                    // Kind 18 is still moved and hit-tested, but it never attaches to what it
                    // hits.
                    if (entity.kind != 18 && hit != null) {
                        entity.onCollision(hit, side[0]);
                    }
                    break;
                }
                case 2: {
                    // Below the bottom of the view, only velY is applied and drawLayer is set to 6;
                    // thrust, wind and hits are skipped.
                    if (entity.posY >> 16 > WorldScene.viewBottom) {
                        entity.setPosition(entity.posX, entity.posY + entity.velY);
                        entity.drawLayer = 6;
                        break;
                    }
                    entity.applyGravity();
                    // applyGravity can change state, so state is checked again before wind is
                    // added.
                    if (entity.state == 2 && entity.actionType != 5) {
                        // Both factors are 16.16, so the long product is shifted right by 16 to
                        // stay 16.16; the long cast keeps the product from overflowing. Homing
                        // shots (actionType 5) get no wind.
                        entity.velX += (int) ((long) Game.attackData[entity.actionType][5] * Game.wind >> 16);
                    }
                    if (entity.actionType == 5 && KeyInput.now() - entity.lastActionTime >= 1000L) {
                        // pull toward the target point
                        long pullX = 327680L;
                        long pullY = 327680L;
                        if (KeyInput.now() - entity.lastTickTime >= 5000L) {
                            pullX = 0L;
                            pullY = 0L;
                        }
                        final int d = Game.distance(entity.posX - (targetX << 16), entity.posY - (targetY << 16));
                        // The offset to the target divided by the distance d gives the direction
                        // component, which splits the pull between the axes. d must be non-zero,
                        // since a long divide by zero throws.
                        final long accelX = pullX * ((targetX << 16) - entity.posX) / d;
                        final long accelY = pullY * ((targetY << 16) - entity.posY) / d;
                        entity.velX = (int) (entity.velX + accelX);
                        entity.velY = (int) (entity.velY + accelY);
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
                    final int[] side = new int[1];
                    final Entity hit;
                    if ((hit = entity.findHit(side)) != null) {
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
                            if (hit.resolveCollision(entity, 3) && hit.state != 33) {
                                break;
                            }
                            Entity.paused = false;
                            entity.performAction(entity.posX >> 16, entity.posY >> 16, 21);
                            entity.applyImpulse(0, -131072);
                            entity.bounce(hit, 3);
                            break;
                        }
                        entity.onCollision(hit, side[0]);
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
                    entity.applyGravity();
                    final int[] side = new int[1];
                    final Entity hit;
                    if ((hit = entity.findHit(side)) != null) {
                        entity.onCollision(hit, side[0]);
                    }
                    break;
                }
                case 12:
                    entity.applyGravity();
                    break;
                default:
                    break;
            }
        }
        // The palette set here stays in force through the animation step below. For state 1 it is
        // reset to -1 afterwards.
        if (this != Game.player && state == 1) {
            SpriteSheet.setPalette(palette);
        }
        entity = this;
        // advance the animation frame
        if (entity.spriteId >= 0) {
            // Frames do not advance when frameDelay is 0, or when both the hold bit 0x40 and the
            // finished bit 0x80 are set. 0x80 is cleared on every counted tick and set again only
            // when a held sequence runs past its last frame.
            if (entity.frameDelay != 0 && (entity.flags & 0xC0) != 0xC0) {
                entity.flags &= 0xFFFFFF7F;
                entity.frameDelay--;
                if (entity.frameDelay <= 0) {
                    final SpriteSheet spriteLayer = Game.layers[entity.layer];
                    entity.frame++;
                    if (entity.frame >= spriteLayer.frameCount(entity.spriteId)) {
                        // With 0x40 set, the sequence stops on its last frame and marks 0x80;
                        // otherwise it loops back to frame 0.
                        if ((entity.flags & 0x40) != 0x0) {
                            entity.frame--;
                            entity.flags |= 0x80;
                        } else {
                            entity.frame = 0;
                        }
                    }
                    entity.updateBounds();
                    entity.frameDelay = spriteLayer.frameDelay(entity.spriteId, entity.frame);
                }
            } else {
                entity.updateBounds();
            }
        }
        if (state == 1) {
            SpriteSheet.setPalette(-1);
        }
        switch (state) {
            case 1:
                think();
                return;
            case 2: {
                if (posX >= 0 && posX >> 16 <= WorldScene.viewWidth && posY >> 16 <= WorldScene.viewHeight) {
                    if (actionType == 22) {
                        // Below the bottom of the view, shots fall straight at 2 pixels per tick.
                        // For actionType 22 this is set only once; when velY is already 131072 it
                        // goes on to the lifetime checks instead of returning.
                        if (posY >> 16 > WorldScene.viewBottom && velY != 131072) {
                            velX = 0;
                            velY = 131072;
                            return;
                        }
                    } else if (posY >> 16 > WorldScene.viewBottom) {
                        velX = 0;
                        velY = 131072;
                        return;
                    }
                    counters[0]++;
                    final int facing;
                    // Shifting a negative velocity right by 16 gives -1, not 0. So any leftward or
                    // upward motion updates the facing, while rightward or downward motion under 1
                    // pixel per tick does not.
                    if ((facing = computeFacing(velX, velY)) != -1 && (velX >> 16 != 0 || velY >> 16 != 0)) {
                        frame = facing;
                    }
                    updateBounds();
                    if ((actionType == 31 || actionType == 1 || actionType == 6 || actionType == 17 || actionType == 15)
                            && counters[0] >= Game.maxLifetime * 20) {
                        // actionType 15 expires only once it has stopped and the shared
                        // Game.idleTicks has passed 50. The other listed types expire as soon as
                        // counters[0] reaches Game.maxLifetime * 20 ticks.
                        if (actionType == 15 && velX == 0 && velY == 0) {
                            if (++Game.idleTicks > 50) {
                                Game.idleTicks = 0;
                                destroy(true);
                                performAction(posX >> 16, posY >> 16, actionType);
                                return;
                            }
                        } else if (actionType != 15) {
                            destroy(true);
                            performAction(posX >> 16, posY >> 16, actionType);
                        }
                    }
                    return;
                }
                destroy(false);
                if (Game.cutsceneMode) {
                    WorldScene.cameraMode = 3;
                    WorldScene.focusEntity = Game.defaultFocus;
                }
                return;
            }
            case 8:
                // A drowning spark is removed after 20 ticks.
                if (++lastActionTime > 20L) {
                    break;
                }
                return;
            case 5:
                // Removed once a held sequence (0x40) has finished.
                if ((flags & 0x40) != 0 && isReady()) {
                    break;
                }
                return;
            case 6: {
                int newX = posX + velX;
                int newY = posY + velY;
                if (newX >> 16 < 0 || newX >> 16 > WorldScene.viewWidth || newY >> 16 > WorldScene.viewBottom) {
                    // Stronger wind makes a respawn at the top less likely. Otherwise the entity
                    // re-enters at the upwind edge, which is x 0 when wind is zero or positive.
                    // Wind 1.0 (65536) gives a bound of 11.
                    if (Game.random(1 + (Math.abs(Game.wind) * 10 >> 16)) <= 2) {
                        newX = Game.random(WorldScene.viewWidth << 16);
                        newY = 0;
                    } else {
                        newX = ((Game.wind >= 0) ? 0 : (WorldScene.viewWidth << 16));
                        newY = Game.random(WorldScene.viewBottom << 16);
                    }
                }
                setPosition(newX, newY);
                return;
            }
            case 9:
                if (posX >= 0 && posX >> 16 < WorldScene.viewWidth && posY >> 16 <= WorldScene.viewBottom) {
                    if (spriteId != 3 && spriteId != 2 && spriteId != 4) {
                        return;
                    }
                    velX = 0;
                    if (isReady()) {
                        setSpriteId(spriteId);
                        flags &= ~0x40;
                        return;
                    }
                    return;
                }
                WorldScene.removeEntity(index);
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
                WorldScene.removeEntity(index);
                return;
            case 11: {
                if (posX >= 0 && posX >> 16 <= WorldScene.viewWidth && posY >> 16 <= WorldScene.viewBottom && posY >> 16 >= 0) {
                    int lifetime = 5000;
                    if (attributes[2] == 1) {
                        lifetime = Game.powerupDuration;
                    }
                    // WorldScene.pauseOffset is added to the start time, so time spent paused does not
                    // count toward the 5000 ms or Game.powerupDuration limit.
                    if (KeyInput.now() - (lastActionTime + WorldScene.pauseOffset) >= lifetime) {
                        performAction(posX >> 16, posY >> 16, 9);
                        return;
                    }
                    final int stepResult;
                    if ((stepResult = stepAlongSlope(velX, posX, posY)) == 1) {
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
                    } else if (stepResult == -1) {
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
                        int fuseDelay = 0;
                        // lastActionTime is pushed into the future, so the fuse in kind 2 lasts
                        // 2000 ms, or 4000 ms when attributes[0] is 1.
                        if (attributes[0] == 1) {
                            fuseDelay = 2000;
                        }
                        lastActionTime = KeyInput.now() + fuseDelay;
                        setSpriteId(1);
                        setKind((byte) 2);
                        break;
                    }
                    case 2:
                        if (KeyInput.now() - lastActionTime >= 2000L) {
                            performAction(posX >> 16, posY >> 16, 3);
                            WorldScene.removeEntity(index);
                        }
                        break;
                    case 3:
                        if (KeyInput.now() - lastActionTime >= 2000L) {
                            setKind((byte) 0);
                        }
                        break;
                    default:
                        break;
                }
                if (posX < 0 || posX >> 16 > WorldScene.viewWidth || posY >> 16 > WorldScene.viewBottom) {
                    WorldScene.removeEntity(index);
                }
                return;
            }
            case 15:
                counters[0]++;
                if (posX >= 0 && posX >> 16 <= WorldScene.viewWidth && posY >> 16 <= WorldScene.viewBottom) {
                    if (counters[0] >= Game.maxLifetime * 20) {
                        performAction(posX >> 16, posY >> 16, 24);
                        return;
                    }
                    frame = 109 + Game.tick % 3;
                    return;
                }
                destroy(false);
                return;
            case 17: {
                // lastActionTime is a tick counter here. A particle is emitted every attributes[2]
                // ticks, which must be non-zero. counters[0] holds the index of the source entity.
                lastActionTime += 1L;
                if (lastActionTime % attributes[2] == 0L) {
                    final Entity source = WorldScene.entities[counters[0]];
                    // attributes[1] counts the remaining emissions, and attributes[3] set to 1
                    // keeps the emitter going without end. Nothing is emitted while the source has
                    // flag 0x10 or 0x08 set.
                    if ((attributes[1] > 0 || attributes[3] == 1) && (source.flags & 0x18) == 0) {
                        attributes[1]--;
                        final byte particleType = attributes[0];
                        final Entity particle;
                        if ((particle = WorldScene.allocEntity(18)) != null) {
                            particle.setLayer(3);
                            final Entity origin = WorldScene.entities[counters[0]];
                            particle.posX = origin.posX;
                            particle.posY = origin.posY;
                            particle.flags |= 0x40;
                            switch (particleType) {
                                case 0:
                                    particle.setSpriteId(14);
                                    particle.velX = Game.random(65536);
                                    // 4294967296 is 65536 squared, the square of 1.0 in 16.16.
                                    // Taking the square root of the remainder makes (velX, velY)
                                    // about unit length: velX 0 gives velY 65536, and velX 39322
                                    // (0.6) gives about 52429 (0.8).
                                    particle.velY = (int) Game.sqrt(4294967296L - (long) particle.velX * particle.velX);
                                    // (random(2) << 1) - 1 maps 0 and 1 to -1 and +1, flipping
                                    // each axis on its own.
                                    particle.velX *= (Game.random(2) << 1) - 1;
                                    particle.velY *= (Game.random(2) << 1) - 1;
                                    particle.drawLayer = 0;
                                    break;
                                case 1:
                                    particle.setSpriteId(15);
                                    // Scatters up to 20 pixels above and to either side, then
                                    // rises at 1 pixel per tick.
                                    particle.posY -= Game.random(1310720);
                                    particle.posX += Game.random(1310720) * ((Game.random(2) << 1) - 1);
                                    particle.velX = 0;
                                    particle.velY = -65536;
                                    break;
                                case 2:
                                    particle.state = 30;
                                    particle.setLayer(7);
                                    particle.setSpriteId(3);
                                    particle.velX = Game.random(65536);
                                    particle.velY = (int) Game.sqrt(4294967296L - (long) particle.velX * particle.velX);
                                    // Here the multiplier (random(4) << 1) - 1 is -1, 1, 3 or 5
                                    // for results 0 to 3. Unlike case 0, the speed can be tripled
                                    // or quintupled as well as flipped.
                                    particle.velX *= (Game.random(4) << 1) - 1;
                                    particle.velY *= (Game.random(4) << 1) - 1;
                                    particle.drawLayer = 5;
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
                        WorldScene.removeEntity(index);
                    }
                }
                return;
            }
            // No break: state 30 leaves a trail, then moves and expires exactly like state 18.
            case 30:
                collideWithWorms();
            case 18: {
                // Removal does not stop this tick's move below.
                if (isReady()) {
                    WorldScene.removeEntity(index);
                }
                posX += velX;
                posY += velY;
                if (spriteId == 15) {
                    // Sequence 15 speeds up upward by 1 pixel per tick on every tick.
                    velY -= 65536;
                }
                return;
            }
            case 19: {
                // notifyTriggers 61 is sent before the removal and 64 after it, and
                // WorldScene.spawnCount drops by one.
                if (health == 0 && isReady()) {
                    WorldScene.notifyTriggers((short) 61, this, false);
                    WorldScene.removeEntity(index);
                    WorldScene.spawnCount--;
                    WorldScene.notifyTriggers((short) 64, this, false);
                    return;
                }
                // When attributes[0] is 1, a two-step swap runs: play sprite 48, then jump to
                // values[0], values[1] and play 48 again with only the hold bit in flags. With
                // attributes[0] now 0, the else branch restores sprite attributes[1] once that
                // finishes.
                if (attributes[0] == 1) {
                    if (spriteId == attributes[1]) {
                        setLayer(0);
                        setSpriteId(48);
                        flags |= 0x40;
                        return;
                    }
                    if (spriteId == 48 && isReady()) {
                        setLayer(0);
                        spriteId = -1;
                        setSpriteId(attributes[1]);
                        attributes[0] = 0;
                        posX = values[0];
                        posY = values[1];
                        setLayer(0);
                        setSpriteId(48);
                        flags = 64;
                        return;
                    }
                } else if (spriteId == 48 && isReady()) {
                    setLayer(0);
                    setSpriteId(attributes[1]);
                    flags &= 0xFFFFFFBF;
                }
                return;
            }
            case 20:
                updateAi();
                // Key 4112 ends the state only if more than 6 ticks have passed since
                // Game.lastInputFrame.
                if (KeyInput.isPressed(4112) && Game.tick - Game.lastInputFrame > 6) {
                    performAction(posX >> 16, posY >> 16, 9);
                    return;
                }
                // The entity must stay 10 pixels inside the left, right and top edges.
                if (posX >> 16 >= 10 && posX >> 16 <= WorldScene.viewWidth - 10 && posY >> 16 <= WorldScene.viewBottom && posY >> 16 >= 10) {
                    if (KeyInput.now() - (lastActionTime + WorldScene.pauseOffset) >= Game.powerupDuration) {
                        performAction(posX >> 16, posY >> 16, 9);
                        return;
                    }
                    return;
                }
                performAction(posX >> 16, posY >> 16, 9);
                return;
            case 23: {
                int lifetime;
                // Screens wider than 176 pixels get 6000 ms instead of 5000.
                if (Config.SCREEN_WIDTH > 176) {
                    lifetime = 6000;
                } else {
                    lifetime = 5000;
                }
                if (KeyInput.now() - (lastActionTime + WorldScene.pauseOffset) < lifetime && posX >= 0 && posX >> 16 <= WorldScene.viewWidth && posY >> 16 <= WorldScene.viewBottom) {
                    if (posX >= 0 && posX >> 16 <= WorldScene.viewWidth && posY >> 16 <= WorldScene.viewBottom) {
                        posX += velX;
                        posY += velY;
                        collideWithWorms();
                        return;
                    }
                    Game.bounceCount = 200;
                    destroy(false);
                    stopTrail();
                    return;
                }
                Game.bounceCount = 200;
                stopTrail();
                bonusCount = 0;
                WorldScene.removeEntity(index);
                if (Game.companion != null) {
                    WorldScene.removeEntity(Game.companion.index);
                }
                destroy(false);
                Game.followedEntity = null;
                return;
            }
            case 24: {
                WorldScene.applyExplosion(19, 13, posX, posY);
                // Game.bounceCount is shared; the sixth bounce ends the state.
                if (Game.bounceCount >= 6) {
                    Game.bounceCount = 0;
                    performAction(posX >> 16, posY >> 16, 33);
                    destroy(false);
                    return;
                }
                if (posX >= 0 && posX >> 16 <= WorldScene.viewWidth && posY >> 16 <= WorldScene.viewBottom) {
                    final int stepResult;
                    if ((stepResult = stepAlongSlope(velX, posX, posY)) == 1) {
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
                    } else if (stepResult == -1) {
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
                destroy(false);
                return;
            }
            case 25: {
                Game.controlsEnabled = false;
                if (WorldScene.cameraY > 0 && (posX < 0 || posX > WorldScene.viewWidth << 16)) {
                    WorldScene.removeEntity(index);
                    return;
                }
                // reviveTicks counts ticks. The camera follows this entity for the first 20 ticks,
                // then firstUnit, and the sequence ends at 50.
                Game.rescueTicks++;
                reviveTicks++;
                posX = firstUnit.posX;
                if (reviveTicks >= 20) {
                    if (Game.cutsceneMode) {
                        WorldScene.setFocus(firstUnit.index);
                        firstUnit.setSpriteId(46);
                        if (reviveTicks >= 50) {
                            reviveTicks = 0;
                            WorldScene.removeEntity(index);
                            Game.player.setAction((byte) 0);
                            Game.requestState(5);
                            Game.showMessage(24);
                        }
                        return;
                    }
                    // revivedWhileBusy marks that firstUnit was busy and has been reset with health 1.
                    // It stays set across ticks, so the reset in the else branch is not repeated.
                    if (firstUnit.isBusy()) {
                        firstUnit.health = 1;
                        revivedWhileBusy = true;
                        WorldScene.setFocus(firstUnit.index);
                        firstUnit.state = 1;
                        firstUnit.setLayer(0);
                        firstUnit.kind = 1;
                        firstUnit.drawLayer = 2;
                        firstUnit.marked = false;
                        firstUnit.setLevel(Game.teamPriorities[firstUnit.attributes[3]]);
                        firstUnit.selected = false;
                        firstUnit.setSpriteId(46);
                        // Counts only team 0 units rescued by a team 0 player, and not in levels
                        // 57 and 60.
                        if (firstUnit.attributes[3] == 0 && Game.player.attributes[3] == 0 && Game.levelId != 57 && Game.levelId != 60) {
                            Game.savedCount++;
                        }
                    } else {
                        if (!revivedWhileBusy) {
                            WorldScene.setFocus(firstUnit.index);
                            firstUnit.state = 1;
                            firstUnit.kind = 1;
                            firstUnit.drawLayer = 2;
                            firstUnit.selected = false;
                            firstUnit.marked = false;
                            firstUnit.setLayer(0);
                            firstUnit.setSpriteId(46);
                        }
                        if (reviveTicks >= 50) {
                            if (revivedWhileBusy) {
                                Game.rescueCounts[firstUnit.attributes[3]]++;
                            }
                            reviveTicks = 0;
                            if (Game.gameMode == 3) {
                                firstUnit.health = 75;
                            } else if (revivedWhileBusy) {
                                revivedWhileBusy = false;
                                firstUnit.health += 29;
                            } else {
                                firstUnit.health += 30;
                            }
                            firstUnit.setAction((byte) 0);
                            Game.player.setAction((byte) 0);
                            destroy(true);
                            Game.requestState(5);
                        }
                    }
                } else {
                    WorldScene.setFocus(index);
                }
                if (posX < 0 || reviveTicks > 50) {
                    WorldScene.removeEntity(index);
                }
                return;
            }
            case 26: {
                flightTicks++;
                if (attributes[0] == 1) {
                    frame = 45;
                } else {
                    frame = 46;
                }
                posX += velX;
                if (flightTicks <= 6) {
                    boolean hitEnemy = false;
                    for (int t = WorldScene.wormStart; t < WorldScene.wormStart + WorldScene.wormCount; t++) {
                        if (WorldScene.entityActive[t] != 1 || WorldScene.entities[t].state != 1 || WorldScene.entities[t].isBusy()
                                || WorldScene.entities[t].index == Game.player.index) {
                            continue;
                        }
                        final Entity other = WorldScene.entities[t];
                        // The search box is widened by 15 pixels on every side, 30 in each
                        // dimension. bounds are pixel offsets from the position.
                        if (Game.intersects((posX >> 16) + bounds[0] - 15, (posY >> 16) + bounds[1] - 15,
                                bounds[2] - bounds[0] + 30, bounds[3] - bounds[1] + 30,
                                (other.posX >> 16) + other.bounds[0], (other.posY >> 16) + other.bounds[1],
                                other.bounds[2] - other.bounds[0], other.bounds[3] - other.bounds[1])) {
                            hitEnemy = true;
                            break;
                        }
                    }
                    // Hits are checked only during the first 6 ticks, and the state ends by the
                    // sixth tick even without a hit.
                    if (hitEnemy || flightTicks >= 6 || isBlocked(posX, posY)) {
                        performAction(posX >> 16, posY >> 16, 31);
                        flightTicks = 0;
                        destroy(false);
                        WorldScene.removeEntity(index);
                        return;
                    }
                }
                if (posX < 0 || posX >> 16 > WorldScene.viewWidth || posY >> 16 > WorldScene.viewBottom) {
                    flightTicks = 0;
                    destroy(false);
                    WorldScene.removeEntity(index);
                }
                return;
            }
            case 27:
                performAction(posX >> 16, posY >> 16, 34);
                if (posY >> 16 > WorldScene.viewBottom) {
                    break;
                }
                return;
            case 28: {
                // The block column of the entity plus one, which raises the drop threshold. With
                // dropsPerBlock at 2, the entity moves on after 2 drops in column 0, then after 4 drops
                // in total in column 1.
                final int blockNumber = (posX >> 16) / Entity.blockSize + 1;
                // Leaving the right edge ends the sequence and restores controls and the drop
                // count.
                if (WorldScene.cameraY > 0 && posX > WorldScene.viewWidth << 16) {
                    WorldScene.removeEntity(index);
                    Game.controlsEnabled = true;
                    Entity.sweepActive = false;
                    Entity.dropCount = 0;
                    Game.requestState(5);
                    return;
                }
                // A drop every 30 ticks, moving 3 pixels per tick sideways in a random direction
                // and 20 downward.
                if (Game.tick % 30 == 0) {
                    final int maxColumn = Config.SCREEN_WIDTH - (Config.SCREEN_WIDTH >> 3);
                    final int minColumn = Config.SCREEN_WIDTH >> 3;
                    final int dropSpeed = 196608;
                    // + binds tighter than <<, so the camera offset and the random column are
                    // shifted into 16.16 together. minColumn is one eighth and maxColumn seven
                    // eighths of Config.SCREEN_WIDTH; for a width of 176 those are 22 and 154
                    // pixels from WorldScene.cameraX.
                    final int dropX = WorldScene.cameraX + WorldScene.randomRange(minColumn, maxColumn) << 16;
                    final int dropY = WorldScene.cameraY << 16;
                    final int dropVelX = (((WorldScene.nextRandom() & 0x1) == 0x0) ? 1 : -1) * dropSpeed;
                    final Entity drop = WorldScene.allocEntity(2);
                    if (drop != null) {
                        drop.actionType = 22;
                        drop.updateTarget();
                        drop.velX = dropVelX;
                        drop.velY = 1310720;
                        drop.setPosition(dropX, dropY);
                    }
                    Entity.dropCount++;
                }
                WorldScene.setFocus(index);
                Game.controlsEnabled = false;
                // dropCount counts drops since this state began. Once it reaches dropsPerBlock times the
                // block number, the entity advances one block of Config.SCREEN_WIDTH pixels.
                if (Entity.dropCount >= Entity.dropsPerBlock * blockNumber) {
                    posX += Entity.blockSize << 16;
                    lastActionTime = KeyInput.now();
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
                        final Entity label = WorldScene.spawnLabel(3, posX >> 16, posY >> 16);
                        label.drawLayer = 6;
                        label.values[1] = 10;
                        Game.addScore(10);
                        Game.startShake(10);
                        WorldScene.removeEntity(index);
                        break;
                    }
                    default:
                        break;
                }
                if (posX < 0 || posX >> 16 > WorldScene.viewWidth || posY >> 16 > WorldScene.viewBottom) {
                    WorldScene.removeEntity(index);
                }
                return;
            }
            case 32:
                posY -= 196608;
                lastActionTime += 1L;
                if (lastActionTime <= 20L && posY >= 0) {
                    return;
                }
                WorldScene.removeEntity(index);
                // Each state 32 removal lowers effectsSpawned by one.
                Entity.effectsSpawned--;
                return;
            case 33:
                if (health <= 0) {
                    performAction(posX >> 16, posY >> 16, 0);
                    WorldScene.removeEntity(index);
                    // Any of the three spawn slots that holds this index is cleared to -1.
                    for (int i = 0; i < 3; ++i) {
                        if (index == WorldScene.spawnSlots[i]) {
                            WorldScene.spawnSlots[i] = -1;
                        }
                    }
                    return;
                }
                return;
            case 34:
                if (posX >= 0 && posX >> 16 <= WorldScene.viewWidth && posY >> 16 <= WorldScene.viewBottom) {
                    return;
                }
                break;
            default:
                return;
        }
        // Shared removal for states 5, 8, 12, 27 and 34 when they break out of the switch.
        WorldScene.removeEntity(index);
    }

    /**
     * Ends the gas trail of state 23: the companion emitter (state 17, fed by this entity) stops
     * emitting and removes itself on its next tick.
     */
    private void stopTrail() {
        final Entity emitter = Game.companion;
        if (emitter != null && emitter.state == 17 && emitter.counters[0] == index) {
            emitter.attributes[1] = 0;
            emitter.attributes[3] = 0;
        }
    }

    static void spawnShot( int x, int y, int velX, int velY, byte action, boolean focus )
    {
        // velX and velY set the velocity, and x and y are passed to setPosition. updateTarget runs
        // after actionType is set.
        Entity shot = WorldScene.allocEntity( 2 );
        shot.actionType = action;
        shot.updateTarget();
        shot.velX = velX;
        shot.velY = velY;
        shot.setPosition( x, y );
        if( focus )
            WorldScene.setFocus( shot.index );
        return;
    }

    final void takeHit(int weapon, int strength)
    {
        switch(this.state)
            {
            case 1:
                if((flags & 24) != 0)
                    break;
                if(isBusy()) {
                    break;
                }
                hurt(weapon, strength);
                if(Game.selectedIndex == -1)
                    break;
                // selectedIndex was checked against -1 before it is used as an index.
                // hostileSelected is set only when isMismatch is false, a player exists, and this
                // entity is not the player.
                if(isMismatch(attributes[3], WorldScene.entities[Game.selectedIndex].attributes[3]) || Game.player == null || this == Game.player)
                    break;
                Game.hostileSelected = true;
                break;

            case 9:
            case 14:
                // These states are removed regardless of strength.
                this.health = 0;
                WorldScene.removeEntity(index);
                break;
            case 12:
                    // Health may go below zero from the subtraction, so it is clamped to 0.
                    this.health -= strength;
                    if(this.health > 0)
                        break;
                this.health = 0;
                break;

            case 33:
                this.health -= strength;
                if(this.health > 0)
                    break;
                this.health = 0;
                break;
            case 19:
                if((this.flags & 24) != 0) {
                    break;
                }
                this.setLayer(0);
                this.spriteId = -1;
                setSpriteId(this.attributes[1]);
                updateBounds();
                this.health = 0;
                this.flags |= 64;
            case 27:
            case 13:
                break;
        }
        return;
    }
    
    final int classifyAction()
    {
        // The first matching test wins, so the order decides the result. For example, state 1 with
        // kind 7 gives 1 while it is selected and 3 otherwise.
        if(state == 27 && !isBlocked(posX, posY+(1<<16))) 
            return index;
        if(state == 28) {
            // Besides returning 5, this moves the focus to this entity.
            WorldScene.setFocus(index);
            return 5;
        }
        if(state == 1 && Game.selectionActive)
            if(Game.selectedIndex == index && (kind == 7 || kind == 11 || kind == 23
                    || kind == 2 || kind == 12 || kind == 21 || kind == 10))
                return 1;
        if(state == 11|| state == 20 || (state == 2 && actionType != 22) || state == 23 || 
                state == 24 || state == 26 || state == 15)
            return 2;
        if(state == 1 && (kind == 7 || kind == 11 || kind == 12 || kind == 13 || kind == 14 || kind == 10))
            return 3;
        if(state == 13 && (kind == 2 || kind == 1 || Math.abs(velX) > 0 || Math.abs(velY) > 0))
            return 4;
        if(Game.highlightedIndex != -1 && Game.highlightedIndex == index && WorldScene.entities[Game.highlightedIndex].state == 1 && WorldScene.entities[Game.highlightedIndex].values[9] > 0) 
            return 6;
        return 200;
    }
    
    private void updateAi()
    {
        // Game.player must be non-null here. The scan covers only wormStart up to wormStart +
        // wormCount - 1.
        if(Game.player.attributes[12] == 0)
        {
            Entity self = this;
            boolean wormNear = false;
            int l = WorldScene.wormStart;
            do
            {
                if(l >= WorldScene.wormStart + WorldScene.wormCount)
                    break;
                Entity worm;
                if(WorldScene.entityActive[l] == 1 && 
                        (worm = WorldScene.entities[l]) != null && worm.state == 1
                        && !worm.isBusy() && worm.attributes[3] == 0 && 10 > Math.abs(worm.posX - self.posX) >> 16)
                {
                    wormNear = true;
                    break;
                }
                l++;
            } while(true);
            if(wormNear)
                performAction(posX >> 16, posY >> 16, 9);
        } else if(state == 11 && Game.tick - Game.lastInputFrame > 6 && KeyInput.isPressed(4112)){
            if(attributes[2] == 0)
            {
                performAction(posX >> 16, posY >> 16, 9);
                return;
            } else if(attributes[2] == 1)
            {
                Entity flyer = WorldScene.allocEntity(20);
                Game.rideStarted = true;
                // 1572864 is 24 << 16, so the new entity starts 24 units above this one. The
                // position is read before this entity is removed.
                flyer.setPosition(posX, this.posY - 1572864);
                WorldScene.setFocus(flyer.index);
                flyer.attributes[2] = 1;
                WorldScene.removeEntity(index);
                Game.followedEntity = flyer;
                Game.selectionActive = false;
                Game.lastInputFrame = Game.tick;
                return;
            }
        }
        if(state == 20 && attributes[2] == 1)
        {
            if(KeyInput.isPressed(4112) && Game.tick - Game.lastInputFrame > 6)
            {
                attributes[2] = 2;
                velX = 0;
                velY = 0;
                frame = 79;
                WorldScene.clearEntities();
                Game.lastInputFrame = Game.tick;
                return;
            }
            boolean upOrLeft = KeyInput.isHeld(2565);
            boolean downOrRight = KeyInput.isHeld(40970);
            if(this.posY > 0)
                aboveTop = false;
            // aboveTop latches the first frame spent above the top edge. It is cleared once
            // posY is positive again, and posY of exactly 0 leaves it as it is.
            if(this.posY < 0 && !aboveTop)
            {
                aboveTopSince = Game.tick;
                aboveTop = true;
            }
            // This finishes only after more than 24 consecutive frames with negative posY.
            if(this.posY < 0 && Game.tick - aboveTopSince > 24)
            {
                aboveTop = false;
                destroy(false);
            } else
            {

                if(attributes[0] == 1)
                {
                    if(upOrLeft)
                        values[2] += 3640;
                    if(downOrRight)
                        values[2] -= 3640;
                    // turn around when the angle leaves 0..65536
                    if(values[2] > 65536)      
                    {
                        attributes[0] = -1;
                        // This reflects the angle back inside the range while the direction flips.
                        // For example, 68000 becomes 63072.
                        values[2] = 131072 - values[2];
                    } else
                    if(values[2] < 0)
                    {
                        attributes[0] = -1;
                        values[2] = -values[2];
                    }
                } else
                if(attributes[0] == -1)
                {
                    if(upOrLeft)
                        values[2] -= 3640;
                    if(downOrRight)
                        values[2] += 3640;
                    // This has the same reflection as the branch above, but it flips the direction
                    // back to 1.
                    if(values[2] > 65536)      
                    {
                        attributes[0] = 1;
                        values[2] = 131072 - values[2];
                    } else
                    if(values[2] < 0)
                    {
                        attributes[0] = 1;
                        values[2] = -values[2];
                    }
                } 
                int degrees;
                // An angle in values[2] of 0..65536 maps to 0..180 degrees. For example, 32768
                // gives 90. Each 3640 step above is about 10 degrees (3640 * 180 / 65536 = 9.998).
                int sin = Game.sin(degrees = values[2] * 180 >> 16);
                int cos = Game.cos(degrees);
                // The product is done in long so that sin * 393216 cannot overflow int. The shift
                // by 16 leaves sin * 6. attributes[0] is 1 or -1 and mirrors the east/west
                // direction.
                velX = attributes[0] * (int)((sin * 393216L) >> 16);
                velY = (int)((cos * 393216L) >> 16);

                // (values[2] << 2) / 65536 is 0..4, so the frame lands in 147..156 and odd frames
                // alternate on each game frame. For example, 32768 gives 147 + (4 - 2) * 2 = 151,
                // plus 0 or 1. 65536 gives 147 or 148.
                int aimFrame = 147 + ((4 - (values[2] << 2) / 65536) << 1) + Game.tick % 2;
                if(attributes[0] == 1)
                    flags |= 1;
                else
                    flags &= -2;
                frame = aimFrame;
            }
            return;
        }
    }
    final void draw(Surface graphics) {
        int x = (posX >> 16) - WorldScene.cameraX; //draw xofset
        int y = (posY >> 16) - WorldScene.cameraY; //draw yofset
        // Flag 16 hides the entity, as does state 0.
        if(state == 0 || (flags & 16) != 0)
            return;
        Gfx.setGraphics(graphics);
        SpriteSheet.setGraphics(graphics);
        SpriteSheet sheet = Game.layers[layer];
        int drawFlags = flags & 7;
        switch(state) {
            default:
                // Layer 0 is never drawn in the default case. A negative spriteId selects the draw
                // call without an animation id.
                if(layer > 0){
                    if(spriteId >= 0)
                        sheet.drawFrame(spriteId, frame, x, y, drawFlags);
                    else
                        sheet.draw(frame, x, y, drawFlags);
                }
                return;
            case 1:
                drawWorm(graphics);
                return;
            case 2:
            case 25:
                if(actionType == 22 && velX > 0)
                    drawFlags = 1;
                if(layer > 0)
                {
                    if(spriteId >= 0) {
                        sheet.drawFrame(spriteId, frame, x, y, drawFlags);
                    } else {
                        sheet.draw(frame, x, y, drawFlags);
                    }
                }
                break;
            case 4:
                sheet.draw(4, x, y, drawFlags);
                break;

            case 7:
                break;
            case 10:
                if(Game.hudHidden || Game.isMenuOpen())
                    break;
                Gfx.setFont(Game.smallFont);
                switch(values[0]) {
                    case 0:
                        Game.textBuffer.clear();
                        Game.textBuffer.append(" + ");
                        if(Game.gameMode == 3)
                            Game.textBuffer.append(1);
                        else
                            Game.textBuffer.append(25);
                        Game.drawText(Game.textBuffer, x - 25, y, 24);
                        Game.layers[10].draw(26, x, y + 15, 0);
                        break;
                    case 1:
                        Game.textBuffer.clear();
                        Game.textBuffer.append(" - ");
                        Game.textBuffer.append(values[1]);
                        Game.drawText(Game.textBuffer, x - 25, y, 24);
                        Game.layers[10].draw(26, x, y + 15, 0);
                        break;
                    case 2:
                        // values[1] is used as a frame index into sheet 1 and as a skill number,
                        // so only 0..35 is drawn.
                        if(values[1] < 36 && values[1] >= 0)
                        {
                            Game.textBuffer.clear();
                            Game.textBuffer.append("+ 1X|");
                            Game.textBuffer.append(Game.weaponName(values[1]));
                            Game.drawText(Game.textBuffer, x, y, 100, 1);
                            Game.layers[1].draw(values[1], x, y - 15, 0);
                        }
                        break;
                    case 3:
                        Game.textBuffer.clear();
                        Game.textBuffer.append(values[1]);
                        Game.drawText(Game.textBuffer, x - 25, y + 17, 24);
                        Game.layers[10].draw(25, x, y + 33, 0);
                        break;
                    case 4:
                        Game.textBuffer.clear();
                        if(values[1] < 0) {
                            Game.textBuffer.append(" - ");
                            Game.textBuffer.append(" ");
                            Game.textBuffer.append(-1 * values[1]);
                        } else {
                            Game.textBuffer.append(" + ");
                            Game.textBuffer.append(" ");
                            Game.textBuffer.append(values[1]);
                        }
                        Game.drawText(Game.textBuffer, x - 25, y, 24);
                        Game.layers[10].draw(26, x, y + 15, 0);
                        break;
                }
                break;
            case 14:
                sheet.draw(4, x, y, drawFlags);
                return;
            case 11:
            case 20:
            case 24:
            case 26:
                sheet.draw(frame, x, y, drawFlags);
                return;
            case 15:
                sheet.draw(frame, x, y, drawFlags);
                break;
            case 16: 
                break;
            case 19: {
                int iX = (posX >> 16) - WorldScene.cameraX, iY = (posY >> 16) - WorldScene.cameraY;
                int i6 = flags & 7;
                Game.layers[layer].drawFrame(spriteId, frame, iX, iY, i6);
                break;
            }
            case 200:
                // This state changes layer and the color but draws nothing itself. A positive
                // counters[0] overrides the color chosen from attributes[colorSlot].
                layer = 10;
                if(attributes[colorSlot] == -1)
                    graphics.setColor(1048575);
                else
                    graphics.setColor(16711680);
                if(counters[0] > 0){
                    graphics.setColor(1044495);
                }
            break;
            case 23: 
            case 28:
                break;
            case 17: 
                break;
        }
        return;
    }
    
    private int computeFacing(int vx, int vy)
    {
        if(actionType == 9 || actionType == 24)
            return 30;
        if(actionType == 4)
        {
            if(direction == 1)
                flags |= 1;
            else
               flags &= -2;
            return 56;
        }
        int angle = Game.atan2Deg(vx >> 16,vy >> 16);
        // For angle within plus or minus 180 degrees, facing is 0..10. For example, angle = 90
        // gives 5. The cases below offset facing into a block of frames.
        int facing = (180 - Math.abs(angle)) / 17;
        int dist = Game.distance(vx >> 16,vy >> 16);
        // At zero distance with a nonzero second coordinate, every action type except 1 gets -1.
        if(actionType != 1 && dist == 0 && (vy >> 16) != 0)
            return -1;
        switch(actionType)
        {
           default:
            break;

        case 5:
            // For 1000 ms after lastActionTime, the frame cycles through 34..41 instead of
            // following the angle.
            if(actionType == 5 && KeyInput.now() - lastActionTime < 1000L)
                facing = 34 + Game.tick % 8;
            else
                facing += 34;
            // A non-negative angle sets bit 0, which is passed on as a draw flag.
            if(angle > -1)
                flags |= 1;
            else
                flags &= -2;
            break;

        case 0:
        case 4:
            facing += 45;
            if(angle > -1)
                flags |= 1;
            else
                flags &= -2;
            break;

        case 1:
            facing += 22;
            break;

        case 11:
            facing += 159;
            break;

        case 13:
            facing = 158;
            break;

        case 15:
            facing += 96;
            break;

        case 21:
            facing = 181;
            break;
        case 22:
            facing = 12 + Game.tick % 3;
            break;

        case 18:
            facing += 187;
            break;

        case 17:
            facing += 85;
            break;

        case 6:
            facing += 124;
            break;

        case 7:
            facing = 123;
            break;
        }
        return facing;
    }
    
    public final void setSpriteId(int spriteId)
    {
        // Flag 128 forces a restart even when the same sprite id is asked for. Otherwise an
        // unchanged id keeps the running animation.
        if(spriteId == this.spriteId && (this.flags & 128) == 0) {
            return;
        }
        this.spriteId = spriteId;
        this.frame = 0;
        // spriteId and frame must already be set, because the delay is looked up for the new
        // animation's first frame.
        this.frameDelay = Game.layers[this.layer].frameDelay(this.spriteId, this.frame);
        // This clears bit 128, so the forced restart is used once.
        this.flags &= 0xffffff7f;
        this.updateBounds();
        return;
    }

    public final boolean isReady()
    {
        if(this.spriteId < 0)
            return true;
        // Flag 128 makes the entity count as ready even while a frame delay is still pending.
        if(this.frameDelay != 0 && (this.flags & 128) == 0)
            return false;
        else
            return true;
    }
    
    final void handleEvent(byte subaction)
    {
        if(index < WorldScene.wormStart || index >= WorldScene.wormStart + WorldScene.wormCount)
            return;
        // The subaction is stored even when no case below handles it. attributes[1] is reset to -1
        // on every call.
        attributes[0] = subaction;
        attributes[1] = -1;
        switch(attributes[0]) {
            default:
                return;

            case 39:
                setAction((byte) 4);
                break;

            case 49:
                // This picks a new shared delay within 42500..43500.
                retargetTimeMs = Game.randomRange(42500, 43500);
                break;

            case 40:
                setAction((byte) 25);
                attributes[15] = 34;
                lastActionTime = KeyInput.now();
                break;

            case 50:
                aimWaitStart = KeyInput.now();
                Game.player.attributes[0] = 50;
                break;

            case 42:
                attributes[15] = 14;
                executeAction(14);
                paused = false;
                break;

            case 35:
                allowedAction = -1;
                // The player's attributes[3] decides whether team1Strategy or team2Strategy is passed on.
                if(Game.player.attributes[3] == 1)
                    chooseTarget(team1Strategy);
                else
                    chooseTarget(team2Strategy);
                target = null;
                break;
        }
    }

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
			// left, so its entry code such as the Game.teamCounts decrement runs once), or when index
			// lies outside wormStart..wormStart+wormCount, both ends included.
			if (kind == action || kind == 15 || index < WorldScene.wormStart || index > WorldScene.wormStart + WorldScene.wormCount)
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
					drawLayer = 2;
					break;
				case 22:
					applyOrder();
					releaseTarget();
					WorldScene.resumeTimer();
					break;
				case 23:
					Game.onRelease();
					break;
				default:
					break;
			}

			kind = action;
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
					stopMotion();
					if (Game.subState != 14)
					{
						setStance(7);
					}
					// Entities other than the player that are not active get a wait counter from
					// randomRange(40, 127), below the 127 the byte attributes[4] counts up to, and
					// skip startTurn.
					if (this != Game.player && !marked)
					{
						attributes[4] = 0;
						counters[0] = (short) Game.randomRange(40, 127);
						return;
					}
					startTurn();
					return;
				case 2:
					if (WorldScene.hasFocus)
					{
						WorldScene.setFocus(Game.focusTarget);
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
					charge = 0;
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
					delay = (base + 1) * 5 - 1;
					break;
				}
				case 7:
					attributes[8] = 0;
					if (0 == WorldScene.scanLine(posX, posY, posX, posY + Config.fallProbe - 1 * 65536, false, 0))
					{
						setStance(23);

						// Records the starting Y for case 8, which measures the drag from it.
						fallStartY = posY;
						fallDamage = 0;

						if (0 == WorldScene.scanLine(posX, posY + Config.fallProbe, posX, posY + Config.longFallProbe, false, 0))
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
					if (spriteId == 24)
					{
						if (Math.abs(posY - fallStartY) > Config.safeFall)
						{
							int delta = posY - fallStartY;
							if (delta > Config.fullDamageFall)
								delta = Config.fullDamageFall;

							// Scales the clamped delta onto 0..30 using a 16.16 quotient. Example:
							// delta = fullDamageFall / 2 gives 15. Clamping to at least 1 keeps any drag
							// past the threshold, including an upward one, from reading as 0.
							fallDamage = (int) (((long) (delta * 30) << 16) / Config.fullDamageFall) >> 16;

							if (fallDamage <= 0)
								fallDamage = 1;
							if (fallDamage > 30)
								fallDamage = 30;
						}
						else
						{
							fallDamage = 0;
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
					if (WorldScene.hasFocus)
					{
						WorldScene.setFocus(Game.focusTarget);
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
							if (!isMismatch(Game.player.attributes[3], attributes[3]) && !Game.statsSuspended())
							{
								Game.playerLosses++;
							}
						}
						else if (!Game.statsSuspended())
						{
							Game.enemyLosses++;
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
					drawLayer = 6;
					stopMotion();

					velY = 0x20000;
					if (posY >> 16 > WorldScene.viewBottom && posY >> 16 < WorldScene.viewBottom + 10)
					{
						return;
					}
					return;
				case 15:
					dirty = true;
					layer = 6;
					flags &= ~0x40;
					setSpriteId(Game.spriteIds[attributes[3]]);
					drawLayer = 2;
					performAction(posX >> 16, posY >> 16, 29);
					marked = false;
					selected = false;
					values[9] = 0;
					WorldScene.notifyTriggers((short) 61, this, false);
					// Decrements the count for this entity's team; the kind-15 guard at the top
					// stops a second decrement.
					Game.teamCounts[attributes[3]]--;
					return;
				case 16:
					attributes[10] = 1;
					return;
				case 17:
					setStance(7);
					drawLayer = 6;
					Game.setPhase(3);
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
					if (Game.teamWeapons[attributes[3]][8] != -1 && Game.teamWeapons[attributes[3]][8] != 0)
					{
						Game.teamWeapons[attributes[3]][8]--;
						Game.recordUse(this, 8);
					}

					attributes[14] = 0;
					return;
				case 22:
					Game.turnCount++;
					lastActionTime = KeyInput.now();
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
					lastActionTime = KeyInput.now();
					return;
				case 27:
				{
					if (attributes[15] == 9)
					{
						setAction((byte) 0);
						Game.setEvent(9);
						Game.setSoftKeys(451, -1);
						Game.setPhase(2);
						applyOrder();
						Game.turnCount++;
					}
					else
					{
						WorldScene.stopTimer();
						setStance(41);
						Game.setSoftKeys(451, -1);
					}

					// Only one targetMarker exists at a time; the previous one is removed before a
					// new one is allocated.
					if (targetMarker != null)
					{
						WorldScene.removeEntity(targetMarker.index);
						targetMarker = null;
					}
					if (Game.player.attributes[12] == 0)
					{
						// When attributes[12] of the player is 0, the target comes from
						// WorldScene.entities[targetIndex]; otherwise the static targetX, targetY and
						// firstUnit are used as they stand.
						targetX = WorldScene.entities[targetIndex].posX >> 16;
						targetY = WorldScene.entities[targetIndex].posY >> 16;
						firstUnit = WorldScene.entities[targetIndex];
					}

					targetMarker = WorldScene.allocEntity(4);
					// targetX and targetY are whole pixels here and are shifted into 16.16.
					targetMarker.setPosition(targetX << 16, targetY << 16);
					targetMarker.setLayer(11);

					paused = false;

					if (attributes[15] == 9)
					{
						firstUnit.attributes[25] = 1;
						firstUnit.attributes[26] = 0;
						return;
					}

					Entity eff = WorldScene.allocEntity(25);
					eff.posX = targetX;
					eff.flags |= 1;

					eff.setLayer(3);
					eff.setSpriteId(21);
					int length;
					if (Config.SCREEN_HEIGHT > 220)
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
					spawnShot(values[3], 0, -100, 1, (byte) 13, true);
					Game.setPhase(5);
					WorldScene.setCameraMode(3);
					hideTimer = 0;
					return;
				case 31:
					paused = false;
					spawnShot(values[3], 0, -50, 1, (byte) 21, true);
					WorldScene.setCameraMode(3);
					paused = false;
					Game.setPhase(5);
					return;
				case 32:
					setStance(70);
					return;
				case 33:
					if (isReady())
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
					WorldScene.spawnMarker((short) index, (byte) 1, (byte) 20, (byte) 1);

					flags |= 0x40;
					drawLayer = 2;
					marked = false;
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
					findSpawnPoint();
					return;
				}
				default:
					return;
			}

			Game.setSoftKeys(451, -1);
			// 327680 is 5 in 16.16 fixed point.
			charge = 327680;
			attributes[9] = 0;
			if (Game.turnCount < actionCost())
			{
				break;
			}
			action = 0;
		}
	}

	/**
	 * Kind-1 entry for the player or an active unit. setStance(7) has just replaced the pose, so
	 * the player gets the hold pose of weapons 21 and 15 back.
	 */
	private void startTurn()
	{
		if (this == Game.player)
		{
			updateWeaponAnimation();
		}
	}

	final void drawWorm(Surface graphics)
	{
		// Screen coordinates: the pixel position minus the camera.
		int baseX = (posX >> 16) - WorldScene.cameraX;
		int baseY = (posY >> 16) - WorldScene.cameraY;

		// The low three bits of flags are passed to every draw call as its mode.
		int drawFlags = flags & 7;

		SpriteSheet spriteLayer = Game.layers[layer];
		// With a negative sequence nothing is drawn and no sprite-layer selection is changed.
		if (spriteId < 0)
		{
			return;
		}

		if (!Game.isRemote)
		{
			if ((this != Game.player && state == 1) || kind == 24)
			{
				SpriteSheet.setPalette(palette);
			}
		}
		else
		{
			if (index != Game.player.index)
			{
				SpriteSheet.setPalette(0);
			}
		}

		SpriteSheet.heldWeapon = -1;
		if (state == 1)
		{
			SpriteSheet.heldWeapon = attributes[15];
		}

		spriteLayer.drawFrame(spriteId, frame, baseX, baseY, drawFlags);

		if (attributes[15] == 23 && (kind == 1 || kind == 3 || kind == 4))
		{
			Game.layers[2].draw(232, baseX, baseY, drawFlags);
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
						Game.layers[0].draw(277, baseX, baseY, drawFlags);
					else if (values[5] > 16384)
						Game.layers[0].draw(278, baseX, baseY, drawFlags);
					else
						Game.layers[0].draw(279, baseX, baseY, drawFlags);
				}

				if ((Game.subState != 9 || index == Game.turnPlayerIndex || Game.showAll) && Game.currentMode() != 4 && !Game.isOverlayOpen()
				        && (!Game.isHost || WorldScene.entities[WorldScene.focusEntity] != this))
				{
					// Weapon type 4 shows 1000 and type 3 shows 1 in place of health.
					if (Game.gameMode == 4)
					{
						drawLabel(0x3E8, baseX, baseY - 34, false);
					}
					else if (Game.gameMode == 3)
					{
						drawLabel(1, baseX, baseY - 34, false);
					}
					else
					{
						drawLabel(health, baseX, baseY - 34, false);
					}
				}

				switch (attributes[15])
				{
					case 5:
					case 11:
						if (paused)
						{
							int frameId = direction == -1 ? 2 : 1;
							Game.layers[11].draw(frameId, WorldScene.focusX - WorldScene.cameraX, WorldScene.focusY - WorldScene.cameraY, 0);
						}
						// break drawSwitch leaves both switches and skips the drawEffects check
						// below; a plain break, as in case 32, reaches that check.
						break drawSwitch;
					case 6:
						if (paused)
						{
							int mirrorFlag = direction == -1 ? 1 : 0;
							Game.layers[11].draw(0, WorldScene.focusX - WorldScene.cameraX, WorldScene.focusY - WorldScene.cameraY, mirrorFlag);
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
							int mirrorFlag = direction == -1 ? 1 : 0;
							int frameId = 0;
							if (isBlocked(WorldScene.focusX << 16, WorldScene.focusY << 16))
								frameId = 4;
							Game.layers[11].draw(frameId, WorldScene.focusX - WorldScene.cameraX, WorldScene.focusY - WorldScene.cameraY, mirrorFlag);
						}
						break drawSwitch;
					case 17:
					case 28:
						if (paused)
						{
							int mirrorFlag = direction == -1 ? 1 : 0;
							Game.layers[11].draw(0, WorldScene.focusX - WorldScene.cameraX, WorldScene.focusY - WorldScene.cameraY, mirrorFlag);
						}
						break drawSwitch;
					case 20:
						if (!KeyInput.isHeld(10252))
						{
							setStance(60);
						}
						break drawSwitch;
					case 27:
						if (!KeyInput.isHeld(10252))
						{
							setStance(78);
						}
						break drawSwitch;
					case 32:
						if (!KeyInput.isHeld(10252))
						{
							setStance(62);
						}
						break;
					case 102:
						if (paused)
						{
							Game.layers[11].draw(4, (targetX >> 16) - WorldScene.cameraX, (targetY >> 16) - WorldScene.cameraY, 0);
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
				Game.layers[12].draw(0, Config.SCREEN_WIDTH / 2
				        , Config.SCREEN_HEIGHT / 2, 0);
				break;
			case 23:
				drawLabel(values[7] >> 16, baseX, baseY - 40, true);
				break;
			default:
				break;
		}

		if (kind == 3 && !KeyInput.isHeld(10252))
		{
			switch (attributes[15])
			{
				case 10:
					Game.layers[0].draw(281, baseX, baseY, drawFlags);
					break;
				case 22:
					Game.layers[0].draw(280, baseX, baseY, drawFlags);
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
			SpriteSheet.setPalette(-1);
		}

		if (Game.isRemote)
		{
			return;
		}

		if (((!Game.isHost || WorldScene.entities[WorldScene.focusEntity] != this) && state == 1 && attributes[19] == 1
		        || state == 1 && attributes[21] > 0) && (Game.renderFlags & 1) == 0)
		{
			Game.layers[5].drawFrame(10, Game.tick % 5, baseX, baseY - 65, 0);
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
		if (KeyInput.isPressed(Game.LOOK_KEY))
		{
			resetCamera();
		}
		if (KeyInput.isPressed(8912960))
		{
			levelDone = false;
			cancelled = false;

			// Game.setPhase(5) changes lastFrameTime and lastTargetX, so they are saved and put
			// back after it.
			long lastFrame = Game.lastFrameTime;
			int savedTargetX = Game.lastTargetX;

			Game.setPhase(5);
			Game.lastFrameTime = lastFrame;
			Game.lastTargetX = savedTargetX;
			// This path returns before the clamp below, so exitScrollX is used as the scroll
			// value without a range check.
			Game.scrollX = exitScrollX;

			Game.requestState(7);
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
		int savedTargetX = Game.lastTargetX;
		Game.setPhase(5);
		Game.lastFrameTime = lastFrame;
		Game.lastTargetX = savedTargetX;
		Game.requestState(7);
		Game.focusLocked = false;
	}

    /**
     * Runs one tick for this unit in a fixed order: the fall-out check, the landing flag, the
     * player command machine unless levelDone, postThink(), the kind switch, the death check, and
     * finally the attributes[2] count. sweepActive skips all of it.
     */
    private void think() {
        if (sweepActive) {
            return;
        }
        // Falling more than 24 units (1572864 = 24 << 16) below viewBottom switches to action 14.
        // In that case the 0x400 flag is not cleared this tick.
        if (posY >= (WorldScene.viewBottom << 16) + 1572864) {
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
                                // For these attributes[15] values, approachDone becomes true after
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
                                approachDone = finished;
                                break;
                            }
                        case 43:
                            if (!isBusy()) {
                                if (aiWeapon == 4) {
                                    Game.turnCount++;
                                    // jumpCount counts the jumps (command 44) taken during this
                                    // approach. Reaching maxJumps (7) ends the approach.
                                    if (jumpCount >= maxJumps) {
                                        inputMask = 0;
                                        approachDone = true;
                                        if (!attackStarted) {
                                            handleEvent((byte) 40);
                                            break;
                                        }
                                        applyOrder();
                                        attributes[15] = -1;
                                        handleEvent((byte) 0);
                                        break;
                                    }
                                    // lastPlayerX and lastPlayerY hold the player's position from the
                                    // previous stepping tick, so equality here means the last step
                                    // made no progress.
                                    if (Game.player.posX == lastPlayerX && Game.player.posY == lastPlayerY) {
                                        inputMask = 0;
                                        approachDone = true;
                                        if (!attackStarted) {
                                            handleEvent((byte) 40);
                                            break;
                                        }
                                        applyOrder();
                                        attributes[15] = -1;
                                        handleEvent((byte) 0);
                                        break;
                                    }
                                    // targetIndex must name a filled slot in WorldScene.entities at
                                    // this point, because it is read without a null check.
                                    int dx = Game.player.posX - WorldScene.entities[targetIndex].posX;
                                    int dy = Game.player.posY - WorldScene.entities[targetIndex].posY;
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
                                        Entity spawned = WorldScene.allocEntity(13);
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
                                        attackStartX = Game.player.posX;
                                        attackStartY = Game.player.posY;
                                        attackStartTime = KeyInput.now();
                                        // After the spawn the walking direction flips: mask 1
                                        // becomes 2 and mask 2 becomes 1. Any other mask value,
                                        // including 0 and 3, becomes 1.
                                        if (inputMask == 1) {
                                            inputMask = 2;
                                            Game.player.attributes[5] = 1;
                                            setDirection(1);
                                        } else {
                                            inputMask = 1;
                                            Game.player.attributes[5] = -1;
                                            setDirection(-1);
                                        }
                                    }
                                    if (!attackStarted) {
                                        // With mask 1 the probe is the tile 10 units left and 10
                                        // up (655360 = 10 << 16). If that tile is solid or passes
                                        // touchesGuard, and the path is clear, the unit switches to
                                        // command 44 and the jump is counted.
                                        if (inputMask == 1 && (WorldScene.getCollision((Game.player.posX >> 16) - 10, (Game.player.posY >> 16) - 10) != 0
                                                || touchesGuard(Game.player.posX - 655360, Game.player.posY - 655360)) && isColumnClear(Game.player.posX, Game.player.posY)) {
                                            setDirection(1);
                                            Game.player.attributes[5] = 1;
                                            Game.player.attributes[7] = 1;
                                            attributes[0] = 44;
                                            Game.player.kind = 44;
                                            jumpCount++;
                                            break;
                                        }
                                        if (inputMask == 2 && (WorldScene.getCollision((Game.player.posX >> 16) + 10, (Game.player.posY >> 16) - 10) != 0
                                                || touchesGuard(Game.player.posX + 655360, Game.player.posY - 655360)) && isColumnClear(Game.player.posX, Game.player.posY)) {
                                            attributes[0] = 44;
                                            setDirection(-1);
                                            Game.player.attributes[5] = -1;
                                            Game.player.attributes[7] = 1;
                                            Game.player.kind = 44;
                                            jumpCount++;
                                            break;
                                        }
                                    } else {
                                        int movedX = Game.player.posX - attackStartX;
                                        int movedY = Game.player.posY - attackStartY;
                                        int tileMovedX = movedX >> 16;
                                        int tileMovedY = movedY >> 16;
                                        // Moving more than attackRange (50) units from the spot
                                        // where the attack started stops input, but the 5000 ms
                                        // timeout below is still checked in this same tick.
                                        if ((int) Math.sqrt(tileMovedX * tileMovedX + tileMovedY * tileMovedY) > attackRange) {
                                            inputMask = 0;
                                            approachDone = true;
                                        }
                                        if (KeyInput.now() - attackStartTime > 5000L) {
                                            applyOrder();
                                            attributes[15] = -1;
                                            Game.player.attributes[0] = 0;
                                            break;
                                        }
                                        if (inputMask == 1) {
                                            if ((WorldScene.getCollision((Game.player.posX >> 16) - 10, (Game.player.posY >> 16) - 10) != 0
                                                    || touchesGuard(Game.player.posX - 655360, Game.player.posY - 655360))
                                                    && isColumnClear(Game.player.posX, Game.player.posY)) {
                                                setDirection(1);
                                                Game.player.attributes[5] = 1;
                                                Game.player.attributes[7] = 1;
                                                attributes[0] = 44;
                                                Game.player.kind = 44;
                                                jumpCount++;
                                                break;
                                            }
                                        } else if (inputMask == 2 && (WorldScene.getCollision((Game.player.posX >> 16) + 10, (Game.player.posY >> 16) - 10) != 0
                                                || touchesGuard(Game.player.posX + 655360, Game.player.posY - 655360)) && isColumnClear(Game.player.posX, Game.player.posY)) {
                                            attributes[0] = 44;
                                            setDirection(-1);
                                            Game.player.attributes[5] = -1;
                                            Game.player.attributes[7] = 1;
                                            Game.player.kind = 44;
                                            jumpCount++;
                                            break;
                                        }
                                    }
                                    // The position is saved before moveStep() so that the next
                                    // tick can detect a stall by comparing against it.
                                    if (!approachDone) {
                                        lastPlayerX = Game.player.posX;
                                        lastPlayerY = Game.player.posY;
                                        setStance(8);
                                        moveStep();
                                    }
                                    break;
                                }
                                if (aiWeapon == 31) {
                                    Game.turnCount++;
                                    if (jumpCount >= maxJumps) {
                                        approachDone = true;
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
                                    if (Game.player.posX == lastPlayerX && Game.player.posY == lastPlayerY) {
                                        if (!attackStarted) {
                                            inputMask = 0;
                                            handleEvent((byte) 40);
                                            break;
                                        }
                                        inputMask = 0;
                                        handleEvent((byte) 0);
                                        approachDone = true;
                                    }
                                    int dx = Game.player.posX - WorldScene.entities[targetIndex].posX;
                                    int dy = Game.player.posY - WorldScene.entities[targetIndex].posY;
                                    int tileDx = dx >> 16;
                                    int tileDy = dy >> 16;
                                    int distance = (int) Math.sqrt(tileDx * tileDx + tileDy * tileDy);
                                    if (!attackStarted && distance < 25) {
                                        attributes[15] = 31;
                                        int centerY = getCenterY();
                                        int ownX = posX;
                                        Entity spawned = WorldScene.allocEntity(15);
                                        Game.turnCount++;
                                        spawned.setPosition(ownX + attributes[5] * 786432 >> 16 << 16, centerY >> 16 << 16);
                                        Game.player.attributes[9] = 1;
                                        attackStarted = true;
                                        attackStartX = Game.player.posX;
                                        attackStartY = Game.player.posY;
                                        attackStartTime = KeyInput.now();
                                        if (inputMask == 1) {
                                            inputMask = 2;
                                            Game.player.attributes[5] = 1;
                                            setDirection(1);
                                        } else {
                                            inputMask = 1;
                                            Game.player.attributes[5] = -1;
                                            setDirection(-1);
                                        }
                                    }
                                    if (!attackStarted) {
                                        if (inputMask == 1 && (WorldScene.getCollision((Game.player.posX >> 16) - 10, (Game.player.posY >> 16) - 10) != 0
                                                || touchesGuard(Game.player.posX - 655360, Game.player.posY - 655360)) && isColumnClear(Game.player.posX, Game.player.posY)) {
                                            setDirection(1);
                                            Game.player.attributes[5] = 1;
                                            Game.player.attributes[7] = 1;
                                            attributes[0] = 44;
                                            Game.player.kind = 44;
                                            jumpCount++;
                                            break;
                                        }
                                        if (inputMask == 2 && (WorldScene.getCollision((Game.player.posX >> 16) + 10, (Game.player.posY >> 16) - 10) != 0
                                                || touchesGuard(Game.player.posX + 655360, Game.player.posY - 655360)) && isColumnClear(Game.player.posX, Game.player.posY)) {
                                            attributes[0] = 44;
                                            setDirection(-1);
                                            Game.player.attributes[5] = -1;
                                            Game.player.attributes[7] = 1;
                                            Game.player.kind = 44;
                                            jumpCount++;
                                            break;
                                        }
                                    } else {
                                        int movedX = Game.player.posX - attackStartX;
                                        int movedY = Game.player.posY - attackStartY;
                                        int tileMovedX = movedX >> 16;
                                        int tileMovedY = movedY >> 16;
                                        if ((int) Math.sqrt(tileMovedX * tileMovedX + tileMovedY * tileMovedY) > retreatLimit) {
                                            applyOrder();
                                            attributes[15] = -1;
                                            inputMask = 0;
                                            Game.player.attributes[0] = 0;
                                            // endCpuTurn() fires only when both hold: the unit has
                                            // retreated past retreatLimit (90 units) and more than
                                            // 5000 ms have passed since the attack started.
                                            if (KeyInput.now() - attackStartTime > 5000L) {
                                                Game.endCpuTurn();
                                                approachDone = true;
                                            }
                                            break;
                                        }
                                        if (inputMask == 1 && (WorldScene.getCollision((Game.player.posX >> 16) - 10, (Game.player.posY >> 16) - 10) != 0
                                                || touchesGuard(Game.player.posX - 655360, Game.player.posY - 655360)) && isColumnClear(Game.player.posX, Game.player.posY)) {
                                            setDirection(1);
                                            Game.player.attributes[5] = 1;
                                            Game.player.attributes[7] = 1;
                                            attributes[0] = 44;
                                            Game.player.kind = 44;
                                            jumpCount++;
                                            break;
                                        }
                                        if (inputMask == 2 && (WorldScene.getCollision((Game.player.posX >> 16) + 10, (Game.player.posY >> 16) - 10) != 0
                                                || touchesGuard(Game.player.posX + 655360, Game.player.posY - 655360)) && isColumnClear(Game.player.posX, Game.player.posY)) {
                                            attributes[0] = 44;
                                            setDirection(-1);
                                            Game.player.attributes[5] = -1;
                                            Game.player.attributes[7] = 1;
                                            Game.player.kind = 44;
                                            jumpCount++;
                                            break;
                                        }
                                    }
                                    // Unlike the action 4 branch, this step runs even when
                                    // approachDone has just been set.
                                    lastPlayerX = Game.player.posX;
                                    lastPlayerY = Game.player.posY;
                                    setStance(8);
                                    moveStep();
                                    break;
                                }
                                if (!approachDone) {
                                    if (jumpCount >= maxJumps) {
                                        approachDone = true;
                                        inputMask = 0;
                                        handleEvent((byte) 40);
                                        break;
                                    }
                                    if (WorldScene.focusEntity == Game.playerIndex && (routePlan[0] != -1 && routePlan[0] != 0)) {
                                        int dx = Game.player.posX - WorldScene.entities[targetIndex].posX;
                                        int dy = Game.player.posY - WorldScene.entities[targetIndex].posY;
                                        int tileDx = dx >> 16;
                                        int tileDy = dy >> 16;
                                        // This covers a nearly vertical target, less than
                                        // minOffsetX (13) units across and more than minOffsetY (18)
                                        // units up or down. The unit switches to action 1 and goes
                                        // straight to command 45 without walking.
                                        if (Math.abs(tileDx) < minOffsetX && Math.abs(tileDy) > minOffsetY) {
                                            aiWeapon = 1;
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
                                                approachDone = true;
                                                setAction((byte) 0);
                                                // Resetting jumpCount on arrival gives the next
                                                // approach a fresh budget of jumps.
                                                jumpCount = 0;
                                                break;
                                            }
                                        } else if (distance < longRange) {
                                            inputMask = 0;
                                            attributes[0] = 45;
                                            approachDone = true;
                                            setAction((byte) 0);
                                            jumpCount = 0;
                                            break;
                                        }
                                        // inputMask is OR-ed at the start of this block, so a bit
                                        // left from an earlier tick survives. With both bits set,
                                        // neither jump check matches.
                                        if (inputMask == 1 && (WorldScene.getCollision((Game.player.posX >> 16) - 12, (Game.player.posY >> 16) - 12) != 0
                                                || touchesGuard(Game.player.posX - 786432, Game.player.posY - 786432)) && isColumnClear(Game.player.posX, Game.player.posY)) {
                                            inputMask = 0;
                                            setDirection(1);
                                            Game.player.attributes[5] = 1;
                                            Game.player.attributes[7] = 1;
                                            attributes[0] = 44;
                                            Game.player.kind = 44;
                                            jumpCount++;
                                            break;
                                        }
                                        if (inputMask == 2 && (WorldScene.getCollision((Game.player.posX >> 16) + 12, (Game.player.posY >> 16) - 12) != 0
                                                || touchesGuard(Game.player.posX + 786432, Game.player.posY - 786432)) && isColumnClear(Game.player.posX, Game.player.posY)) {
                                            inputMask = 0;
                                            attributes[0] = 44;
                                            setDirection(-1);
                                            Game.player.attributes[5] = -1;
                                            Game.player.attributes[7] = 1;
                                            Game.player.kind = 44;
                                            jumpCount++;
                                            break;
                                        }
                                        // Give up after standing still for several ticks.
                                        if (Game.player.posX == lastPlayerX && Game.player.posY == lastPlayerY && ++stallCount >= 3) {
                                            inputMask = 0;
                                            handleEvent((byte) 40);
                                            break;
                                        }
                                        lastPlayerX = Game.player.posX;
                                        lastPlayerY = Game.player.posY;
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
                                // handle. Those actions go through the allowedAction path instead,
                                // and the command returns to 37.
                                int pending = -1;
                                switch (aiWeapon) {
                                    case 5:
                                    case 11:
                                    case 17:
                                        {
                                            pending = 0;
                                            paused = false;
                                            int targetSlot = targetIndex;
                                            byte chosen = aiWeapon;
                                            strikeUnitIndex = 0;
                                            Entity targetEntity;
                                            // The target must be active, non-null, in state 1, not
                                            // busy, and have attributes[3] == 0. Otherwise the
                                            // unit only clears its command.
                                            if (WorldScene.entityActive[targetSlot] == 1 && (targetEntity = WorldScene.entities[targetSlot]) != null && targetEntity.state == 1
                                                    && !targetEntity.isBusy() && targetEntity.attributes[3] == 0) {
                                                targetX = targetEntity.posX;
                                                targetY = targetEntity.posY;
                                                if (chosen == 5 || chosen == 11) {
                                                    // Scans 200 to the right of the target first and
                                                    // sets direction 1 on a hit. With no hit, the scan
                                                    // is repeated to the left and direction becomes -1.
                                                    if (WorldScene.scanLine(targetX, targetY - 30, targetX + 200, 0, false, 0) != 0) {
                                                        direction = 1;
                                                    } else {
                                                        WorldScene.scanLine(targetX, targetY - 30, targetX - 200, 0, false, 0);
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
                                                    approachDone = true;
                                                    break;
                                                }
                                                targetX = targetEntity.posX >> 16;
                                                targetY = targetEntity.posY >> 16;
                                                switch (chosen) {
                                                    case 17:
                                                        attributes[15] = 17;
                                                        executeAction(17);
                                                        // targetMarker must be set before action 17 reaches
                                                        // this point. It is removed from the world and then
                                                        // cleared.
                                                        WorldScene.removeEntity(targetMarker.index);
                                                        targetMarker = null;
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
                                            approachDone = true;
                                            break;
                                        }
                                    case 12:
                                        {
                                            pending = 0;
                                            int targetSlot = targetIndex;
                                            Game.player.attributes[15] = 12;
                                            int tileDx = (WorldScene.entities[targetSlot].posX >> 16) - (Game.player.posX >> 16);
                                            int tileDy = (WorldScene.entities[targetSlot].posY >> 16) - (Game.player.posY >> 16);
                                            if (WorldScene.entities[targetSlot].posX > Game.player.posX) {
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
                                            // aimWaitOver is set by command 50 once 1800 ms have
                                            // passed. Until then, event 50 is raised instead of
                                            // running the action.
                                            if (!aimWaitOver) {
                                                handleEvent((byte) 50);
                                            } else {
                                                executeAction(12);
                                                handleEvent((byte) 39);
                                                setAction((byte) 5);
                                                attributes[0] = 0;
                                            }
                                            approachDone = true;
                                            break;
                                        }
                                    case 24:
                                        pending = 0;
                                        reviveAvailable = false;
                                        setAction((byte) 27);
                                        attributes[0] = 0;
                                        approachDone = true;
                                        break;
                                    case 30:
                                        {
                                            pending = 0;
                                            int targetSlot = targetIndex;
                                            Game.player.attributes[15] = 30;
                                            int tileDx = (WorldScene.entities[targetSlot].posX >> 16) - (Game.player.posX >> 16);
                                            int tileDy = (WorldScene.entities[targetSlot].posY >> 16) - (Game.player.posY >> 16);
                                            if (WorldScene.entities[targetSlot].posX > Game.player.posX) {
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
                                            if (!aimWaitOver) {
                                                handleEvent((byte) 50);
                                            } else {
                                                executeAction(30);
                                                handleEvent((byte) 39);
                                                setAction((byte) 5);
                                                attributes[0] = 0;
                                            }
                                            approachDone = true;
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
                                            int tileDx = WorldScene.entities[targetSlot].posX - Game.player.posX >> 16;
                                            // The player's getCenterY() in whole units is added to
                                            // the vertical difference, which makes the angle here
                                            // relative to that offset point.
                                            int tileDy = (WorldScene.entities[targetSlot].posY - Game.player.posY >> 16) + (Game.player.getCenterY() >> 16);
                                            if (WorldScene.entities[targetSlot].posX > Game.player.posX) {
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
                                            selectWeapon((byte) 32);
                                            Game.player.values[5] = (angle << 16) / 180;
                                            Game.player.values[8] = Game.tick;
                                            setAction((byte) 22);
                                            attributes[0] = 0;
                                            approachDone = true;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                if (pending != 0) {
                                    byte chosen = aiWeapon;
                                    // A allowedAction of -1 allows every action. Any other value
                                    // allows only the action equal to it.
                                    if (allowedAction == -1 || allowedAction == chosen) {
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
                                                    int slot = Game.attackIndex[chosen][0];
                                                    int edgeDamage = Game.attackData[slot][0];
                                                    int centreDamage = Game.attackData[slot][1];
                                                    int blastRadius = Game.attackData[slot][3];
                                                    boolean timedFuse = Game.attackData[slot][6] == 1;
                                                    // Uses a long product so that wind *
                                                    // attackData[slot][5] cannot overflow before the shift
                                                    // back to 16.16.
                                                    int windStep = (int) ((long) Game.wind * Game.attackData[slot][5] >> 16);
                                                    int halfGravity = (int) (32768L * Game.attackData[slot][4] >> 16);
                                                    int gravityStep = (int) ((long) mass * halfGravity >> 16);
                                                    int aimX = 0;
                                                    // best starts as the previous target, so a turn that
                                                    // finds no shot keeps the old one. found == 0 lets
                                                    // the first valid shot replace it without calling
                                                    // compareWith, and later shots only replace it when
                                                    // compareWith reports best as lower.
                                                    Projectile best = target;
                                                    int found = 0;
                                                    Entity targetEntity;
                                                    if (WorldScene.entityActive[targetSlot] == 1 && (targetEntity = WorldScene.entities[targetSlot]) != null && targetEntity.state == 1
                                                            && isMismatch(targetEntity.attributes[3], attributes[3]) && !targetEntity.isBusy()) {
                                                        // Units are numbered by side: side 0 is indices 1 to
                                                        // spawnCounts[0], and each later side follows on.
                                                        // With spawnCounts {3, 2, 2}, side 1 is 4 to 5 and
                                                        // side 2 is 6 to 7. For side 0, aimX stays 0.
                                                        int secondStart = Game.spawnCounts[0] + 1;
                                                        int thirdStart = Game.spawnCounts[0] + Game.spawnCounts[1] + 1;
                                                        if (Game.player.index >= secondStart && Game.player.index < secondStart + Game.spawnCounts[1]) {
                                                            aimX = targetEntity.posX + (Game.offsetA << 16);
                                                        } else if (Game.player.index >= thirdStart && Game.player.index < thirdStart + Game.spawnCounts[2]) {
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
                                                            if ((shot = simulateThrow(chosen, fromX, fromY, aimX, aimY, windStep, gravityStep,
                                                                    power * 20 >> 16, blastRadius, edgeDamage, centreDamage, timedFuse)) != null
                                                                    && (found == 0 || best.compareWith(shot) < 0)) {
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
                                                chooseMove(chosen);
                                                break;
                                            case 23:
                                            case 27:
                                                {
                                                    int targetSlot = targetIndex;
                                                    byte current = aiWeapon;
                                                    if (WorldScene.entities[targetSlot].posX > Game.player.posX) {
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
                                int nearest = nearestActor(index);
                                int nearestX = WorldScene.entities[nearest].posX;
                                int nearestY = WorldScene.entities[nearest].posY;
                                int facing;
                                if (nearestX > posX) {
                                    facing = 1;
                                } else {
                                    facing = -1;
                                }
                                if (nearestY < posY) {
                                    if (Math.abs((nearestY >> 16) - (posY >> 16)) < 40) {
                                        values[5] = 32768;
                                    } else {
                                        values[5] = 49152;
                                    }
                                } else if (Math.abs((nearestY >> 16) - (posY >> 16)) < 40) {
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
                                selectWeapon((byte) 26);
                                WorldScene.stopTimer();
                                setAction((byte) 22);
                                // The aim picked above is written back after selectWeapon(), stopTimer()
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
                                int nearest = nearestActor(index);
                                engage(WorldScene.entities[nearest].posX, WorldScene.entities[nearest].posY);
                                break;
                            }
                        case 49:
                            Game.player.setStance(51);
                            // Event 35 is raised on every tick of this command while less than
                            // retargetTimeMs of the turn remains.
                            if (WorldScene.remainingMs < retargetTimeMs) {
                                handleEvent((byte) 35);
                            }
                            break;
                        case 50:
                            // More than 1800 ms past aimWaitStart sets aimWaitOver and sends the unit
                            // back to command 45, which then runs the action instead of raising
                            // event 50.
                            if (KeyInput.now() - aimWaitStart > 1800L) {
                                aimWaitOver = true;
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
                            if (Config.ACTION_MODES[aiWeapon] == 0) {
                                Game.player.attributes[0] = 43;
                                break;
                            }
                            if (Game.player.attributes[15] == 14) {
                                Game.player.attributes[0] = 0;
                                break;
                            }
                            if (Config.ACTION_MODES[aiWeapon] != 1 && Config.ACTION_MODES[aiWeapon] != 2 && Game.player.attributes[15] != 0) {
                                break;
                            }
                            Game.player.attributes[0] = 45;
                            break;
                        case 25:
                            if (KeyInput.now() - lastActionTime >= 2500L) {
                                Game.showHints = false;
                                Game.turnCount++;
                                Game.requestState(5);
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
                setFrameFromAngle();
                break;
            case 4:
            case 39:
                updateAnimationEnd();
                break;
            case 5:
                updateCountdown();
                break;
            case 7:
                if (!isBlocked(posX, posY + 65536) && (flags & 0x8000) == 0) {
                    if (spriteId == 23 && isReady()) {
                        setSpriteId(24);
                    }
                    break;
                }
                setAction((byte) 8);
                break;
            case 8:
                if (isReady()) {
                    switch (spriteId) {
                        case 25:
                        case 38:
                            if (fallDamage != 0) {
                                hurt(26, fallDamage);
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
                    switch (spriteId) {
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
                    // The sprite and facing are left unchanged while distance returns 0 and
                    // there is vertical speed.
                    if (Game.distance(velX >> 16, velY >> 16) == 0 && velY >> 16 != 0) {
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
                    if (Game.subState == 5 && attributes[3] == 1) {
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
                    if ((Game.tick & 3) == 0 && (spark = WorldScene.allocEntity(8)) != null) {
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
                if (Game.isTouchHeld() && !Game.menuOpen && WorldScene.focusX - 96 > 8 && WorldScene.focusX - 96 < 208 && WorldScene.focusY - 96 > 53 && WorldScene.focusY - 96 < 153) {
                    Game.requestState(5);
                    Game.player.setAction((byte) 0);
                    Game.showMessage(389, -1, 0);
                    WorldScene.showScore = true;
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
                // Adds 0.2 of wind (13107 / 65536) to velX on every tick.
                velX += (int) (Game.wind * 13107L >> 16);
                if (isReady() && spriteId == 45) {
                    setStance(44);
                    flags &= ~0x40;
                }
                if (!isBlocked(posX, posY + 65536) && (flags & 0x8000) == 0) {
                    break;
                }
                setAction((byte) 8);
                Game.setSoftKeys(451, 452);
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
                    updateMovement();
                }
                break;
            case 23:
                Game.reloading = false;
                updateAttack();
                break;
            case 24:
                if (!Game.isTouchHeld()) {
                    cancelled = true;
                }
                setSpriteId(Game.altSpriteIds[attributes[3]]);
                flags &= ~0x40;
                break;
            case 25:
                if ((inputMask & 0x10) != 0) {
                    Game.playSound(34);
                    Game.showHints = false;
                    Game.turnCount++;
                    Game.requestState(5);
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
                WorldScene.pauseTimer();
                WorldScene.lastTimerEvent = 1000L;
                setAction((byte) 0);
                Game.player.setAction((byte) 3);
                Game.endCpuTurn();
                break;
            case 32:
                if (spriteId == 47 && isReady()) {
                    // Removes every unit in the route slots wormStart to wormStart + wormCount
                    // - 1 that is on the same side and has neither 0x08 nor 0x10 set in its flags.
                    for (int slot = WorldScene.wormStart; slot < WorldScene.wormStart + WorldScene.wormCount; slot++) {
                        Entity member;
                        if ((member = WorldScene.entities[slot]) != null && (member.flags & 0x18) == 0 && member.attributes[3] == attributes[3]) {
                            WorldScene.removeEntity(member.index);
                        }
                    }
                    Game.requestState(5);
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
                        Game.requestState(5);
                    }
                    break;
                }
                if ((inputMask & 0x10) != 0) {
                    Game.teamCounts[Game.player.attributes[3]] = 0;
                    Game.turnCount++;
                    for (int slot = WorldScene.wormStart; slot < WorldScene.wormStart + WorldScene.wormCount; slot++) {
                        Entity member;
                        // Each route slot is dereferenced directly here, so every slot in that
                        // range must hold an entity.
                        if (((member = WorldScene.entities[slot]).flags & 0x18) == 0 && member.attributes[3] == attributes[3]) {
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

    /**
     * Runs once per tick during a timed burst. Physics is updated before the countdown is checked,
     * so the last tick still moves the entity before it settles.
     */
    private void updateCountdown() {
        if (Game.demoMode) {
            return;
        }
        setFrameFromAngle();
        if (delay <= 0) {
            // The turn ends only if a weapon is still held, its ammo entry is not -1, and this is
            // the first shot of the turn or free control is on. The shot counter is bumped either
            // way.
            if (attributes[15] != -1 && Game.teamWeapons[attributes[3]][attributes[15]] != -1
                    && (Game.turnCount == 0 || Game.unlimitedMode)) {
                releaseTarget();
            }
            Game.turnCount++;
            setAction((byte) 1);
            applyOrder();
            return;
        }
        // Fire again every fifth tick while the countdown runs
        if (delay % 5 == 0) {
            attributes[9] = 0;
            executeAction(attributes[15]);
        }
        delay--;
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
                            // charge >> 16 to reach 100.
                            charge += 327680;
                        }
                        if (charge >> 16 < 100 && !skipPressed) {
                            break;
                        }
                        Game.setShotLifetime();
                        executeAction(attributes[15]);
                        setAction((byte) 0);
                        break;
                    }
                case 2:
                    setAction((byte) 23);
                    Game.playSound(2);
                    // 6553600 is 100 in 16.16 fixed point.
                    values[7] = 6553600;
                    releaseTarget();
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
                        executeAction(attributes[15]);
                        // Weapons 14, 17 and 28 stay in aiming state 3 unless the entity is
                        // already in the action each one expects. Only 14 and 28 lock the aim.
                        if (attributes[15] == 14 && kind != 42 && kind != 16) {
                            setAction((byte) 3);
                            Game.turnState = 3;
                            Game.showMessage(2);
                            paused = true;
                            return;
                        }
                        if (attributes[15] == 17 && kind != 30) {
                            setAction((byte) 3);
                            Game.turnState = 3;
                            Game.showMessage(3);
                            return;
                        }
                        if (attributes[15] == 28 && kind != 31) {
                            setAction((byte) 3);
                            Game.turnState = 3;
                            Game.showMessage(3);
                            paused = true;
                            return;
                        }
                        // Action 1 when the shot limit for the turn is reached, action 3 to aim
                        // again otherwise.
                        if (attributes[12] == 1 && kind != 16) {
                            if (Game.turnCount >= actionCost()) {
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
                    WorldScene.resetCamera();
                    setAction((byte) 22);
                    break;
                case 21:
                    setAction((byte) 19);
                    break;
                case 27:
                    setAction((byte) 26);
                    break;
                case 32:
                    actionCounter = 0;
                    WorldScene.resetCamera();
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
                        if (Game.turnCount < actionCost()) {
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
        WorldScene.removeEntity(index);
        if (targetMarker != null) {
            if (Game.player != null) {
                Game.player.attributes[15] = -1;
            }
            WorldScene.removeEntity(targetMarker.index);
            targetMarker = null;
        }
        // These types are the live projectile, so its global handle and flag are cleared along
        // with the entity.
        if (state == 11 || state == 20 || state == 24 || state == 26) {
            Game.followedEntity = null;
            Game.cameraFollow = false;
            if (Game.demoMode) {
                Game.demoMode = false;
            }
        }
        if (state == 23 && Game.demoMode) {
            Game.demoMode = false;
        }
        // The current entity is set back to action 1 unless both velocity components are nonzero.
        if (Game.player != null && !(velX != 0 && velY != 0)) {
            Game.player.setAction((byte) 1);
        }
        // No end message is shown in states 18 and 19. Otherwise endReason is 0 for a finished
        // removal and 2 for any other.
        if (Game.getState() != 18 && Game.getState() != 19) {
            if (finished) {
                Game.endReason = 0;
            } else {
                Game.endReason = 2;
            }
            Game.showMessage(4);
        }
    }

    /**
     * Needs Game.player to be non-null. Every other entity in the six slots is moved 96 px
     * below ground level and gets bits 0x08 and 0x10, the bit respawnAtCursor looks for.
     */
    static void resetOtherTeam() {
        for (int slot = 0; slot < 6; slot++) {
            if (Game.player.index != WorldScene.entities[WorldScene.wormStart + slot].index) {
                WorldScene.entities[WorldScene.wormStart + slot].posY = (WorldScene.viewBottom << 16) + 6291456;
                WorldScene.entities[WorldScene.wormStart + slot].flags |= 0x10;
                WorldScene.entities[WorldScene.wormStart + slot].flags |= 0x18;
            }
        }
    }

    final void respawnAtCursor() {
        // baseAction is checked before it is incremented, so at most six respawns pass this
        // test.
        if (!isBlocked(WorldScene.focusX << 16, WorldScene.focusY << 16) && baseAction <= 5) {
            int slot = 0;
            int found;
            while (true) {
                if (slot >= 6) {
                    found = -1;
                    break;
                }
                // Either test passes whenever bit 0x10 is set. The first slot with that bit is the
                // one reused.
                if ((WorldScene.entities[WorldScene.wormStart + slot].flags & 0x18) == 24
                        || (WorldScene.entities[WorldScene.wormStart + slot].flags & 0x10) == 16) {
                    found = WorldScene.entities[WorldScene.wormStart + slot].index;
                    break;
                }
                slot++;
            }
            if (found != -1) {
                baseAction++;
                WorldScene.entities[found].posX = WorldScene.focusX << 16;
                WorldScene.entities[found].posY = WorldScene.focusY << 16;
                WorldScene.entities[found].moveTo(WorldScene.focusX << 16, WorldScene.focusY << 16);
                // Clears both 0x10 and 0x08 so the entity is no longer treated as parked.
                WorldScene.entities[found].flags &= ~0x10;
                WorldScene.entities[found].flags &= ~0x18;
                WorldScene.entities[found].velX = 0;
                WorldScene.entities[found].velY = 0;
                WorldScene.entities[found].attributes[25] = 0;
                WorldScene.entities[found].setAction((byte) 7);
            }
        }
    }

    private void postThink() {
        if (index != Game.playerIndex) {
            return;
        }
        boolean aiming = false;
        boolean selecting = false;
        if (attributes[12] == 1 && Game.turnState == 3) {
            aiming = true;
        } else if (this == WorldScene.getEntity(WorldScene.focusEntity) && Game.turnState == 2
                || Game.turnState == 5 && Game.unlimitedMode) {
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
            if (kind == 2) {
                setAction((byte) 0);
                return;
            }
            if (kind == 1 || kind == 3) {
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
                setDirection(left ? -1 : 1);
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
        if (!Game.demoMode && (inputMask & 0x10) != 0 && attributes[15] != 8 && attributes[15] != 34 && kind != 25
                && kind != 32) {
            inputMask = 0;
            if (attributes[15] == 29) {
                sweepActive = true;
                setAction((byte) 0);
                Entity spawned;
                (spawned = WorldScene.allocEntity(28)).posX = Config.SCREEN_WIDTH / 2 << 16;
                spawned.posY = 16777216;
                spawned.flags &= ~0x20;
                Game.cameraLocked = false;
                WorldScene.setFocus(spawned.index);
                releaseTarget();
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
                    switch (kind) {
                        case 1:
                        case 2:
                        case 3:
                            {
                                byte previousDirection = attributes[5];
                                setDirection(left ? -1 : 1);
                                // A press that only turns the entity around takes no step that
                                // tick. A carried item switches to frame attributes[1] when facing
                                // right (1) and to attributes[0] otherwise.
                                if (previousDirection != attributes[5]) {
                                    if (Game.showsHeldItem() && heldItem != null && heldItem.attributes[1] != -1) {
                                        if (attributes[5] == 1) {
                                            heldItem.setSpriteId(heldItem.attributes[1]);
                                            return;
                                        }
                                        heldItem.setSpriteId(heldItem.attributes[0]);
                                    }
                                    return;
                                }
                                moveStep();
                                break;
                            }
                        case 21:
                            if (left) {
                                // Air control adds 0.25 px per tick to velocity, capped at 4 px
                                // per tick either way (262144 = 4 << 16).
                                velX -= 16384;
                                attributes[5] = -1;
                                flags &= ~1;
                                if (velX < -262144) {
                                    velX = -262144;
                                }
                                break;
                            }
                            if (right) {
                                attributes[5] = 1;
                                flags |= 1;
                                velX += 16384;
                                if (velX > 262144) {
                                    velX = 262144;
                                }
                            }
                            break;
                        case 25:
                        case 32:
                            moveStep();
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
        } else if ((attributes[15] != 6 || attributes[15] != 29) && !paused) {
            switch (kind) {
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
        for (int other = WorldScene.wormStart; other < WorldScene.wormCount + WorldScene.wormStart; other++) {
            if (!WorldScene.entities[other].isBusy() && other != from && WorldScene.entities[other].attributes[12] != 0) {
                int dx = (WorldScene.entities[from].posX >> 16) - (WorldScene.entities[other].posX >> 16);
                int dy = (WorldScene.entities[from].posY >> 16) - (WorldScene.entities[other].posY >> 16);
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
        if (side == team1Strategy) {
            weapons = Game.sideOneWeapons;
        } else {
            weapons = Game.sideTwoWeapons;
        }
        if (reviveAvailable) {
            int hasSpecial = 0;
            int pos = 4;
            // Scans the id entries for weapon 24.
            for (; hasSpecial == 0 && pos < weapons.length; hasSpecial = weapons[pos] == 24 ? 1 : 0, pos++) {}
            if (hasSpecial != 0) {
                int found = 0;
                byte team = Game.player.attributes[3];
                int start = 1;
                int end = 0;
                // The team's entities occupy a contiguous range after index 0, laid out in team
                // order by spawnCounts.
                if (team == 1) {
                    end = (start = Game.spawnCounts[0] + 1) + Game.spawnCounts[1];
                } else if (team == 2) {
                    end = (start = Game.spawnCounts[0] + Game.spawnCounts[1] + 1) + Game.spawnCounts[2];
                }
                for (int entity = start; entity < end; entity++) {
                    if (WorldScene.entities[entity].isBusy()) {
                        candidates[found] = entity;
                        found++;
                    }
                }
                if (found >= 2) {
                    for (int c = 0; c < candidates.length; c++) {
                        if (candidates[c] != -1 && (WorldScene.entities[candidates[c]].flags & 0x18) == 0) {
                            bestUnit = candidates[c];
                            Entity target;
                            // The target must lie within 96..736 px horizontally and 96..416 px
                            // vertically.
                            if ((target = WorldScene.entities[candidates[c]]).posX >= 6291456 && target.posX <= 48234496
                                    && target.posY >= 6291456 && target.posY <= 27262976) {
                                targetIndex = bestUnit;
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
        for (int guard = WorldScene.barrelIndex; guard < WorldScene.barrelCount + WorldScene.barrelIndex - 1; guard++) {
            if (collidesWith(WorldScene.entities[guard], x, y)) {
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
            if (WorldScene.getCollision(x >> 16, y >> 16) != 0) {
                return false;
            }
        }
        return true;
    }

	private static void chooseTarget(int strategy) {
		lastPlayerX = 0;
		lastPlayerY = 0;
		switch (strategy) {
		case 0:
			targetIndex = nearestActor(Game.player.index);
			int nearestDx = Game.player.posX - WorldScene.entities[targetIndex].posX;
		int nearestDy = Game.player.posY - WorldScene.entities[targetIndex].posY;
		// Positions are 16.16 fixed point, so shifting after subtracting gives the distance in
		// whole pixels.
		nearestDx >>= 16;
		nearestDy >>= 16;
		int nearestDistance = (int) Math.sqrt(nearestDx * nearestDx + nearestDy * nearestDy);
		clearScratch();
		if (planPath(Game.player.index, -1, targetIndex)) {
			if (nearestDistance < nearRange) {
				approachDone = false;
				Entity.aiWeapon = pickWeapon(strategy, (byte) 0);
				Game.player.attributes[15] = Entity.aiWeapon;
				// Result 24 is handled like an out-of-range target: no facing input is set.
				if (Entity.aiWeapon == 24) {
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
				Entity.aiWeapon = pickWeapon(strategy, (byte) 1);
				Game.player.attributes[15] = Entity.aiWeapon;
				Game.player.attributes[0] = 45;
			}
		} else {
			Entity.aiWeapon = pickWeapon(strategy, (byte) 1);
			Game.player.attributes[15] = Entity.aiWeapon;
			Game.player.attributes[0] = 45;
		}
		break;
		case 1:
			targetIndex = -1;
			// Leaves targetIndex at -1 when every listed entity is busy, and it is then used as an
			// array index below, so at least one of the first spawnCounts[0] entries must be free.
			for (int i = 0; i < Game.spawnCounts[0]; i++) {
				if (!WorldScene.entities[firstTeamWorms[i]].isBusy()) {
					targetIndex = firstTeamWorms[i];
					break;
				}
			}
			int freeDx = Game.player.posX - WorldScene.entities[targetIndex].posX;
			int freeDy = Game.player.posY - WorldScene.entities[targetIndex].posY;
			freeDx >>= 16;
			freeDy >>= 16;
			int freeDistance = (int) Math.sqrt(freeDx * freeDx + freeDy * freeDy);
			clearScratch();
			if (planPath(Game.player.index, -1, targetIndex)) {
				if (freeDistance < freeNearRange) {
					approachDone = false;
					Entity.aiWeapon = pickWeapon(strategy, (byte) 0);
					Game.player.attributes[15] = Entity.aiWeapon;
					if (Entity.aiWeapon == 24) {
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
					Entity.aiWeapon = pickWeapon(strategy, (byte) 1);
					Game.player.attributes[15] = Entity.aiWeapon;
					Game.player.attributes[0] = 45;
				}
			} else {
				Entity.aiWeapon = pickWeapon(strategy, (byte) 1);
				Game.player.attributes[15] = Entity.aiWeapon;
				Game.player.attributes[0] = 45;
			}
			break;
		case 2: {
			targetIndex = -1;
			// Prefer a free entity that has another free entity within 45 pixels
			findTarget: for (int i = WorldScene.wormStart; i < 5; i++) {
				Entity e = WorldScene.entities[i];
				if (!e.isBusy()) {
					for (int j = WorldScene.wormStart; j < 5; j++) {
						Entity other = WorldScene.entities[j];
						if (i != j && !other.isBusy()) {
							int gapX = (e.posX >> 16) - (other.posX >> 16);
							int gapY = (e.posY >> 16) - (other.posY >> 16);
							int gap = (int) Math.sqrt(gapX * gapX + gapY * gapY);
							if (gap < 45) {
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
					int id = WorldScene.wormStart + Game.random(Game.spawnCounts[0]);
					targetIndex = -1;
					Entity e = WorldScene.entities[id];
					if (!e.isBusy() && (e.flags & 24) == 0) {
						targetIndex = id;
					}
				} while (targetIndex == -1);
			}
			int dx = Game.player.posX - WorldScene.entities[targetIndex].posX;
			int dy = Game.player.posY - WorldScene.entities[targetIndex].posY;
			dx >>= 16;
			dy >>= 16;
		int distance = (int) Math.sqrt(dx * dx + dy * dy);
		clearScratch();
		if (planPath(Game.player.index, -1, targetIndex)) {
			if (distance < nearRange) {
				approachDone = false;
				Entity.aiWeapon = pickWeapon(strategy, (byte) 0);
				Game.player.attributes[15] = Entity.aiWeapon;
				if (Entity.aiWeapon == 24) {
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
				Entity.aiWeapon = pickWeapon(strategy, (byte) 1);
				Game.player.attributes[15] = Entity.aiWeapon;
				Game.player.attributes[0] = 45;
			}
		} else if (distance > farRange) {
			Entity.aiWeapon = pickWeapon(strategy, (byte) 2);
			Game.player.attributes[15] = Entity.aiWeapon;
			Game.player.attributes[0] = 45;
		} else {
			Entity.aiWeapon = pickWeapon(strategy, (byte) 1);
			Game.player.attributes[15] = Entity.aiWeapon;
			Game.player.attributes[0] = 45;
		}
	} break;
		case 3: {
			findTarget2: {
				int secondStart = Game.spawnCounts[0] + 1;
				int thirdStart = Game.spawnCounts[0] + Game.spawnCounts[1] + 1;
				// Player indices from spawnCounts[0]+1 up to, but not including, that plus
				// spawnCounts[1] form the first group and use TEAM1_TARGET_CLAIMS; the second group uses TEAM2_TARGET_CLAIMS.
				if (Game.player.index >= secondStart && Game.player.index < secondStart + Game.spawnCounts[1]) {
					int playerIndex = Game.player.index;
					int busyCount = 0;
					int freeIndex = -1;
					for (int i = 0; i < Game.spawnCounts[0]; i++) {
						// Counts busy entries; when all but one are busy, freeIndex holds the only
						// free one and both pairs target it.
						if (WorldScene.entities[firstTeamWorms[i]].isBusy()) {
							busyCount++;
							continue;
						}
						freeIndex = firstTeamWorms[i];
					}
					int teamStart = Game.spawnCounts[0] + 1;
					if (busyCount == Game.spawnCounts[0] - 1) {
						targetIndex = freeIndex;
					} else if ((playerIndex == teamStart) || (playerIndex == teamStart + 1)) {
						for (int i = 0; i < firstTeamWorms.length; i++) {
							if (!WorldScene.entities[firstTeamWorms[i]].isBusy()) {
								if (Config.TEAM1_TARGET_CLAIMS[i] != 2) {
									Config.TEAM1_TARGET_CLAIMS[i] = 1;
									targetIndex = firstTeamWorms[i];
									break findTarget2;
								}
							}
						}
						targetIndex = -1;
					} else if ((playerIndex == teamStart + 2) || (playerIndex == teamStart + 3)) {
						for (int i = 0; i < firstTeamWorms.length; i++) {
							if (!WorldScene.entities[firstTeamWorms[i]].isBusy()) {
								if (Config.TEAM1_TARGET_CLAIMS[i] != 1) {
									Config.TEAM1_TARGET_CLAIMS[i] = 2;
									targetIndex = firstTeamWorms[i];
									break findTarget2;
								}
							}
						}
						targetIndex = -1;
					} else {
						targetIndex = -1;
					}
				} else if (Game.player.index >= thirdStart && Game.player.index < thirdStart + Game.spawnCounts[2]) {
					int playerIndex = Game.player.index;
					int busyCount = 0;
					int freeIndex = -1;
					for (int i = 0; i < Game.spawnCounts[0]; i++) {
						if (WorldScene.entities[firstTeamWorms[i]].isBusy()) {
							busyCount++;
							continue;
						}
						freeIndex = firstTeamWorms[i];
					}
					int teamStart = Game.spawnCounts[0] + Game.spawnCounts[1] + 1;
					if (busyCount == Game.spawnCounts[0] - 1) {
						targetIndex = freeIndex;
					} else if ((playerIndex == teamStart) || (playerIndex == teamStart + 1)) {
						for (int i = 0; i < firstTeamWorms.length; i++) {
							if (!WorldScene.entities[firstTeamWorms[i]].isBusy()) {
								if (Config.TEAM2_TARGET_CLAIMS[i] != 2) {
									Config.TEAM2_TARGET_CLAIMS[i] = 1;
									targetIndex = firstTeamWorms[i];
									break findTarget2;
								}
							}
						}
						targetIndex = -1;
					} else if ((playerIndex == teamStart + 2) || (playerIndex == teamStart + 3)) {
						for (int i = 0; i < firstTeamWorms.length; i++) {
							if (!WorldScene.entities[firstTeamWorms[i]].isBusy()) {
								if (Config.TEAM2_TARGET_CLAIMS[i] != 1) {
									Config.TEAM2_TARGET_CLAIMS[i] = 2;
									targetIndex = firstTeamWorms[i];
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
			int dx = Game.player.posX - WorldScene.entities[targetIndex].posX;
			int dy = Game.player.posY - WorldScene.entities[targetIndex].posY;
			dx >>= 16;
			dy >>= 16;
		int distance = (int) Math.sqrt(dx * dx + dy * dy);
		clearScratch();
		if (planPath(Game.player.index, -1, targetIndex)) {
			if (distance < nearRange) {
				approachDone = false;
				Entity.aiWeapon = pickWeapon(strategy, (byte) 0);
				Game.player.attributes[15] = Entity.aiWeapon;
				if (Entity.aiWeapon == 24) {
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
				Entity.aiWeapon = pickWeapon(strategy, (byte) 1);
				Game.player.attributes[15] = Entity.aiWeapon;
				Game.player.attributes[0] = 45;
			}
		} else if (distance > farRange) {
			Entity.aiWeapon = pickWeapon(strategy, (byte) 2);
			Game.player.attributes[15] = Entity.aiWeapon;
			Game.player.attributes[0] = 45;
		} else {
			Entity.aiWeapon = pickWeapon(strategy, (byte) 1);
			Game.player.attributes[15] = Entity.aiWeapon;
			Game.player.attributes[0] = 45;
		}
	} break;
		default:
			break;
		}
	}
	
	static void clearInput() {
		inputMask = 0;
	}

	/**
	 * Maps held and pressed keys onto the shared input mask.
	 */
	final void updateFlags() {
		if (Game.paused)
			return;
		// Bits 1 and 2 follow the held state and are cleared on release; bits 64 and 128 are only
		// set here and stay set until clearInput.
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
		// Bits 512, 32 and 16 are exclusive: an open overlay wins, then kinds 4 (a second press
		// releases the charge), 22 and 23; a press during the uppercut (18) is dropped.
		if (KeyInput.isPressed(4112) && !Game.inMenu && attributes[15] != -1 && Game.gameState == 2) {
			if (Game.overlay != null && !Game.overlayClosed) {
				inputMask |= 512;
			} else if (kind == 4 || kind == 22 || kind == 23) {
				inputMask |= 32;
			} else if (!(attributes[15] == 35 && kind == 2) && kind != 18) {
				inputMask |= 16;
			}
		}
		if (KeyInput.isPressed(262144) && attributes[9] == 0 && kind == 3 && Game.hasFuse(attributes[15])
				&& WorldScene.focusEntity == Game.playerIndex && attributes[15] != 31) {
			Game.fuseSeconds++;
			if (Game.player != null) {
				Game.player.attributes[22] = 40;
			}
			// Keeps fuseSeconds in 1..5: a step from 5 wraps to 1.
			if (Game.fuseSeconds > 5) {
				Game.fuseSeconds = 1;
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
			for (int i = 0; i < WorldScene.entityLimit; i += 1) {
				if (WorldScene.entityActive[i] == 1 && (WorldScene.entities[i].state == 9 || WorldScene.entities[i].state == 31)
						&& collidesWith(WorldScene.entities[i], posX, posY)) {
					onCollision(WorldScene.entities[i], 0);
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
	private int stepAlongSlope(int dx, int x, int y) {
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
		return collidesWith(WorldScene.terrainEntity, nx, ny);
	}

	final boolean moveTo(int newX, int newY) {
		// Checks run in this order: the lower limit ends the move without updating position, the
		// deep line 24 units below viewBottom removes flagged entities, then x bounds, then
		// terrain.
		if (newY >= WorldScene.viewHeight << 16) {
			if (Game.subState == 5 && attributes[3] != 0) {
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
			if (Game.subState == 5 && attributes[3] != 0) {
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
				stopMotion();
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
			WorldScene.checkAreaTriggers(this, oldX, oldY);
		}
		// The cached barrel follows only the player.
		if (heldItem != null && this == Game.player) {
			heldItem.posX = this.posX;
			heldItem.posY = this.posY;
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
		lastTime = KeyInput.now();
		releaseTarget();
		setAction((byte) 16);
		return true;
	}
	
	private void spawnStrikeUnit(int i, int dirY, int dirX, int sx, int sy, int distance) {
		// Spawns are spaced 30 pixels apart per index.
		i *= 30;
		int x = 0;
		int y = -60;
		// 524288 is 8.0 in 16.16, so vy is eight times dirY; for example dirY of 65536 gives 524288,
		// eight units per step.
		int vy = (int) ((524288L * dirY) >> 16);
		int vx = sx;
		if (direction == 1) {
			x = targetX + distance - i;
			vx = -(int) ((524288L * dirX) >> 16);
		} else if (direction == -1) {
			x = targetX - distance + i;
			vx = (int) ((524288L * dirX) >> 16);
		}
		
		// Steps back along the scaled direction until x is inside the view, adding whole units
		// each pass.
		if (direction == 1) {
			while (x > WorldScene.viewWidth) {
				y += vy >> 16;
				x += vx >> 16;
		}
		} else {
			while (x < 0) {
				y += vy >> 16;
				x += vx >> 16;
			}
		}
		// x and y are pixels here and are shifted back to 16.16 for spawnUnit.
		spawnShot(x << 16, y << 16, vx, vy, (byte) 4, false);
	}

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
        int angle = (values[5] * 180) >> 16;

        // angle is in degrees: values[5] = 32768 gives (32768 * 180) >> 16 = 90.
        if (weaponType == 30)
        {
            // apply random deviation to the base launch angle
            angle += Game.randomRange(-20, 20);
        }

        int speed = Game.getPower(weaponType);

        if (Game.isCharged(weaponType))
        {
            // charge is 16.16, and the long cast keeps the product from overflowing int.
            // With charge = 50 << 16 the result is speed * 50 / 100, half the base power.
            // prepareWeapon's 327680 (5 << 16) gives 5%.
            speed = ((int)(((long)speed * charge) >> 16)) / 100;
        }

        int sinAngle = Game.sin(angle);
        int cosAngle = Game.cos(angle);

        int launchOffset = getInitialOffset(weaponType);

        // Only the horizontal components are multiplied by attributes[5]. Vertical offset and
        // velocity are never mirrored.
        int offsetX = attributes[5] * (int)(((long)launchOffset * sinAngle) >> 16);
        int offsetY = (int)(((long)launchOffset * cosAngle) >> 16);

        int velocityX = attributes[5] * (int)(((long)speed * sinAngle) >> 16);
        int velocityY = (int)(((long)speed * cosAngle) >> 16);

        int centerY = getCenterY();
        int baseX = posX + offsetX;
        int baseY = centerY + offsetY;

        switch (weaponType)
        {
            case 0 ->
            {
                Entity grenade = WorldScene.allocEntity(5);
                grenade.setPosition(baseX, baseY);
                grenade.setLayer(7);
                grenade.setSpriteId(1);

                spawnShot(baseX, baseY,
                    velocityX, velocityY, (byte)0, true);
            }

            case 1 ->
            {
                spawnShot(baseX, baseY,
                    velocityX, velocityY, (byte)1, true);
            }

            case 4 -> {
                Entity airBomb = WorldScene.allocEntity(13);
                airBomb.setPosition(
                    ((baseX + velocityX + attributes[5] * 786432) >> 16) << 16,
                    (baseY + velocityY) >> 16 << 16
                );

                airBomb.velX = 0;
                airBomb.velY = 0;
                airBomb.bounceY = 0x4000;
                airBomb.initialize();
                airBomb.lastActionTime = KeyInput.now();
                airBomb.attributes[0] = 1;
                airBomb.setKind((byte)3);

                Game.playSound(4);
            }

            case 5, 11 ->
            {
                if (weaponType == 5)
                {
                    Game.playSound(5);
                    autoPilot = false;
                }
                else
                {
                    Game.playSound(11);
                    autoPilot = true;
                }

                WorldScene.stopTimer();
                // Any earlier marker is removed first, so only one marker entity exists through
                // targetMarker.
                if (targetMarker != null)
                {
                    WorldScene.removeEntity(targetMarker.index);
                    targetMarker = null;
                }
                targetMarker = WorldScene.allocEntity(4);
                targetMarker.setPosition(targetX << 16, targetY << 16);
                targetMarker.setLayer(11);
                paused = true;

                int baseAngle = 45;
                int sin = Game.sin(baseAngle);
                int cos = Game.cos(baseAngle);

                // sin << 16 / cos is the 16.16 ratio of the two. If both are equal at 45 degrees
                // the ratio is 1 << 16, and dist = targetY + 60 + 76, e.g. targetY 100 gives 236.
                // Weapon 11 takes 150 off that.
                int dist = (((targetY + 60) * ((int) (((long)sin << 16) / cos))) >> 16) + 76;
                if (weaponType == 11)
                    dist -= 150;

                // the unit with index 3 is spawned last
                for ( ; strikeUnitIndex < 5 ; strikeUnitIndex++)
                {
                    if (3 != strikeUnitIndex)
                    {
                        spawnStrikeUnit(strikeUnitIndex, cos, sin,
                            velocityX, velocityY, dist);
                    }
                }

                // strikeUnitIndex is static and selectWeapon resets it to 0 for weapons 5, 6 and
                // 11. After the loop it is 5, so a repeated call without reselecting spawns only
                // unit 3.
                spawnStrikeUnit(3, cos, sin,
                    velocityX, velocityY, dist);
            }

            case 6 -> {
                Entity miniNuke = WorldScene.allocEntity(5);
                miniNuke.setPosition(baseX, baseY);
                miniNuke.setLayer(7);
                miniNuke.setSpriteId(1);

                spawnShot(baseX, baseY,
                    velocityX, velocityY, (byte)5, true);

                Game.playSound(6);
            }

            case 7 -> {
                spawnShot(baseX, baseY,
                    velocityX, velocityY, (byte)6, true);
            }

            case 10 ->
            {
                Game.followStartFrame = Game.tick;

                Entity bomb = WorldScene.allocEntity(11);
                bomb.setPosition(
                    (baseX + velocityX) >> 16 << 16,
                    (baseY + velocityY) >> 16 << 16
                );

                WorldScene.stopTimer();
                WorldScene.setFocus(bomb.index);
                // the fire press that launched it must not set it off
                Game.lastInputFrame = Game.tick;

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

                // A zero velocity would never move the probe. The loop below would then never
                // leave the map, so it is skipped.
                if (dx != 0 || dy != 0)
                {
                    Entity sirens = WorldScene.allocEntity(5);
                    sirens.setPosition(
                        (sirenScreenX + WorldScene.cameraX) << 16,
                        (Entity.sirenScreenY + WorldScene.cameraY) << 16
                    );

                    sirens.setLayer(7);
                    sirens.setSpriteId(1);

                    // step along the shot until it leaves the map, hits the terrain or hits a unit
                    sx += dx;
                    sy += dy;
                    int tileX = sx >> 16;
                    int tileY = sy >> 16;

                    // Both map edges are inclusive, so a probe exactly on viewWidth or viewHeight is
                    // still tested.
                    while (tileX >= 0 &&
                        tileX <= WorldScene.viewWidth &&
                        tileY >= 0 &&
                        tileY <= WorldScene.viewHeight)
                    {

                        if (WorldScene.hasCollisionCross(tileX, tileY, 2, 2))
                        {
                            performTypedAction(weaponType, tileX, tileY);
                            break;
                        }

                        boolean hit = false;

                        for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; i++)
                        {
                            if (WorldScene.entityActive[i] == 1)
                            {
                                Entity entity = WorldScene.entities[i];

                                // The shooter is excluded, as are entities not in state 1 and busy
                                // ones. Only the first hit counts; performTypedAction runs once
                                // per shot.
                                if (entity != this &&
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

                                    performTypedAction(weaponType, tileX, tileY);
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
                spawnShot(baseX, baseY,
                    velocityX, velocityY, (byte)11, true);
            }

            case 14 -> {

                // If placement fails, handleEvent and the early return skip applyOrder and the shot
                // counters. attributes[9] stays 1.
                if (engage(targetX << 16, targetY << 16))
                {
                    targetMarker = WorldScene.allocEntity(4);

                    if (Game.player.attributes[12] == 1)
                    {
                        paused = false;
                        targetMarker.setPosition(
                            targetX << 16,
                            targetY << 16
                        );
                        targetMarker.setLayer(11);
                    }
                }
                else if (Game.player.attributes[12] != 1)
                {
                    handleEvent((byte)40);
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
                Game.followStartFrame = Game.tick;

                Entity missile = WorldScene.allocEntity(11);
                missile.setPosition(
                    (baseX + velocityX) >> 16 << 16,
                    (baseY + velocityY) >> 16 << 16
                );

                WorldScene.stopTimer();
                WorldScene.setFocus(missile.index);
                // the fire press that launched it must not set it off
                Game.lastInputFrame = Game.tick;

                missile.attributes[2] = 1;
                Game.followedEntity = missile;

                Game.playSound(16);
            }

            case 17 ->
            {
                // This branch runs only while hasStarted is false. It sets the flag
                // itself, so a second use does nothing until the flag is cleared.
                if (!hasStarted)
                {
                    values[3] = targetX << 16;
                    values[4] = targetY << 16;

                    Game.setPhase(2);
                    WorldScene.setCameraMode(3);

                    lastTime = KeyInput.now();

                    targetMarker = WorldScene.allocEntity(4);
                    targetMarker.setPosition(
                        targetX  << 16,
                        targetY  << 16
                    );

                    targetMarker.setLayer(11);
                    paused = false;

                    hasStarted = true;

                    Game.playSound(17);

                    setAction((byte)30);
                }
            }

            case 18 -> {
                Entity airStrike = WorldScene.allocEntity(33);
                airStrike.setPosition(
                    WorldScene.entities[Game.playerIndex].posX + WorldScene.entities[Game.playerIndex].attributes[5] * (10 << 16),
                    WorldScene.entities[Game.playerIndex].posY
                );

                for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; i++)
                {
                    if (WorldScene.entityActive[i] == 1)
                    {
                        Entity unit = WorldScene.entities[i];
                        if (unit != null && !unit.isBusy())
                        {
                            // Every active, non-busy unit gets attributes[27] = 1, whatever its
                            // team.
                            unit.attributes[27] = 1;
                        }
                    }
                }

                // spawnSlots is indexed by attributes[3], the same value used as the team key into
                // teamWeapons.
                WorldScene.spawnSlots[attributes[3]] = airStrike.index;
                setAction((byte)2);

                Game.playSound(18);
            }

            case 19 -> {
                spawnShot(baseX, baseY,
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
                Game.followStartFrame = Game.tick;
                Game.scrollState = 0;

                Entity sheep = WorldScene.allocEntity(24);
                sheep.setPosition(
                    (((baseX + velocityX) >> 16) + attributes[5] * 20) << 16,
                    (baseY + velocityY) >> 16 << 16
                );

                WorldScene.resetCamera();
                WorldScene.setFocus(sheep.index);

                sheep.attributes[2] = 0;
                Game.followedEntity = sheep;

                Game.playSound(22);
            }

            case 23 -> {
                Game.followStartFrame = Game.tick;

                Entity sheep = WorldScene.allocEntity(23);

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

                    WorldScene.stopTimer();
                    WorldScene.setFocus(sheep.index);

                    Game.followedEntity = sheep;

                    bonusCount = 0;
                }
            }

            case 25 -> {
                spawnShot(baseX, baseY,
                    velocityX, velocityY, (byte)17, true);
            }

            case 27 -> {
                Game.followStartFrame = Game.tick;

                Entity missile = WorldScene.allocEntity(26);
                // This horizontal sign comes from attributes[0], not from attributes[5] as for the
                // other weapons.
                missile.setPosition(
                    ((baseX + (attributes[0] == 1 ? -velocityX : velocityX)) >> 16) << 16,
                    (baseY + velocityY) >> 16 << 16
                );

                WorldScene.resetCamera();
                WorldScene.setFocus(missile.index);

                missile.attributes[2] = 0;
            }

            case 28 -> {
                values[3] = targetX << 16;
                values[4] = targetY << 16;

                Game.setPhase(2);
                WorldScene.setCameraMode(3);

                lastTime = KeyInput.now();

                paused = false;

                setAction((byte)31);

                Game.playSound(28);
            }

            case 31 -> {
                Entity boldArmor = WorldScene.allocEntity(15);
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
            Game.teamWeapons[attributes[3]][actionId] != -1 &&
            (Game.turnCount == 0 ||
                Game.unlimitedMode))
        {

            releaseTarget();
        }

        // Weapons 30 and 14 never count as a shot, and in silent mode nothing is counted.
        if (weaponType != 30 &&
            weaponType != 14 &&
            !Game.silent)
        {

            Game.turnCount++;
        }

        // once the weapon is used up, nobody in the team keeps it selected
        if (attributes[15] != -1 &&
            Game.teamWeapons[attributes[3]][attributes[15]] == 0)
        {

            for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; i++)
            {
                if (WorldScene.entityActive[i] == 1)
                {
                    final Entity unit = WorldScene.entities[i];
                    if (unit != null &&
                        unit.state == 1 &&
                        !unit.isBusy())
                    {

                        // A unit counts as a holder of the used-up weapon only if both its team
                        // (attributes[3]) and its weapon (attributes[15]) match.
                        if (unit.attributes[3] == attributes[3] &&
                            unit.attributes[15] == attributes[15])
                        {

                            unit.attributes[15] = -1;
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
    final void setStance(int action)
    {
        // Calling again with the current animation keeps the sprite and flags untouched.
        if (spriteId != action)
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

    private void hurt(int damageType, int damage)
    {
        // No damage is applied in states 18 and 19.
        if (Game.getState() != 18 &&
            Game.getState() != 19)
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
            // For weapon 12 (cost 2) that means turnCount is 0 or 1.
            if (index == Game.player.index &&
                !Game.isReplay &&
                (attributes[15] == 30 ||
                 attributes[15] == 12) &&
                Game.turnCount <= Game.player.actionCost() - 1)
            {
                releaseTarget();

                WorldScene.pauseTimer();
            }

            if (damageType == 12)
            {
                // Damage type 12 deals half the health, rounded down. It deals 1 at gameMode 3
                // and never less than 1; health 5 gives 2.
                damage = health / 2;
                if (Game.gameMode == 3)
                {
                    damage = 1;
                }

                if (damage == 0)
                {
                    damage = 1;
                }

                setStance(38);
                setAction((byte)33);
            }

            // This runs after the type-12 rule, so gameMode 4 always ends with zero damage.
            if (Game.gameMode == 4)
            {
                damage = 0;
            }

            values[9] += damage;

            if (Game.player.index == index && !Game.unlimitedMode)
            {
                // A hit on the player uses up all its shots, ending its turn unless shots are
                // unlimited.
                Game.turnCount = actionCost();
                Game.needsUpdate = true;

                if (!Game.isReplay)
                {
                    Game.setPhase(5);
                    WorldScene.stopTimer();
                }
            }
        }
    }

    private void drawEffects(int startX, int startY)
    {
        // Once a boosted weapon has fired, neither the power marks nor the crosshair are drawn.
        if (attributes[9] == 1 &&
            Game.isCharged(attributes[15]))
        {
            return;
        }

        int angle = (values[5] * 180) >> 16;
        int sinAngle = Game.sin(angle);
        int cosAngle = Game.cos(angle);

        // crosshair position 75 pixels along the aim
        int crosshairX = (attributes[5] * (int)(((long)(75 << 16) * sinAngle) >> 16)) >> 16;
        int crosshairY = (int)(((long)(75 << 16) * cosAngle) >> 16) >> 16;

        int spacing = 0;

        if (attributes[9] == 0 &&
            (kind == 4 ||
             kind == 39))
        {
            // This is the integer part of charge divided by 20, rounded up. 45 << 16 draws
            // 3 marks, 5 << 16 draws 1, 0 draws none.
            int count = ((charge >> 16) + 20 - 1) / 20;

            for (int i = 0; i < count; i++)
            {
                Game.layers[7].loadBounds(i + 7, 0, 0);

                int width = Game.spriteBounds[2] - Game.spriteBounds[0];
                int baseOffset = getInitialOffset(attributes[15]);

                int effectOffsetX = (attributes[5] * (int)(((long)(baseOffset + spacing) * sinAngle) >> 16)) >> 16;

                Game.layers[7].draw(i + 7,
                    startX + effectOffsetX,
                    startY - 12 + ((int)(((long)(baseOffset + spacing) * cosAngle) >> 16) >> 16),
                    0);

                // Each mark advances by three quarters of its width, in 16.16: width 8 adds 6 <<
                // 16.
                spacing += (width * 3) << 16 >> 2;
            }
        }

        if (Game.hasCrosshair(attributes[15]) &&
            attributes[15] != 23)
        {
            // The crosshair has 4 frames and each lasts 5 frames of tick.
            Game.layers[11].drawFrame(0,
                (Game.tick / 5) % 4,
                startX + crosshairX,
                startY - 12 + crosshairY,
                0);
        }
    }

    static boolean isSpecialType(int type)
    {
        // Both ends are inclusive: 11, 12, 13 and 14.
        return type >= 11 && type <= 14;
    }

    /** Team colour (0xRRGGBB) the worm is drawn in; SpriteSheet.setPalette takes it. */
    final void setColor(int rgb)
    {
        this.palette = rgb;
    }

    /** Trigger 94: walks the worm along the ground toward x (16.16) until it is there or stopped. */
    final void walkTo(int x, int y)
    {
        setDirection(x < posX ? -1 : 1);
        for (int before = posX + 1; posX != before && Math.abs(x - posX) > 131072 && kind != 7 && kind != 21; )
        {
            before = posX;
            moveStep();
        }
    }

    final void setLevel(int level)
    {
        // Levels of 10 or more are stored as 9; lower values, negatives included, are stored as
        // given.
        if (level >= 10)
        {
            level = 9;
        }
        this.palette = level;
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
            case 10, 16 -> 79 + Game.tick % 3;
            case 12 -> style + 11;
            case 13 -> style + 198;
            case 19 -> style + 209;
            case 22 -> 182 + Game.tick % 4;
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
        // Unlimited shots report a cost of 10000, far above any turnCount reached in a turn.
        if (Game.unlimitedMode)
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
        Game.turnCount = 0;

        if (Game.isSpecialWeapon(weapon))
        {
            Game.menuState = 3;
        }

        if (targetMarker != null)
        {
            WorldScene.removeEntity(targetMarker.index);
            targetMarker = null;
        }

        if (weapon == 18 && Game.isRestricted())
        {
            return false;
        }

        // A stock of 0 for this team refuses the weapon; attributes[15] is left unchanged.
        if (Game.teamWeapons[attributes[3]][weapon] == 0)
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
            case 0, 1, 7, 13, 25 -> paused = false;

            case 2 -> attributes[16] = 0;

            case 5, 6, 11 ->
            {
                targetX = posX >> 16;
                targetY = posY >> 16;
                strikeUnitIndex = 0;
                paused = true;
                Game.setPhase(3);
                WorldScene.setCameraMode(1);
            }

            case 8 -> attributes[14] = 1;

            case 9, 24 ->
            {
                if (Game.silent)
                {
                    Game.player.values[9] = 0;
                }
                if (targetMarker != null)
                {
                    WorldScene.removeEntity(targetMarker.index);
                    targetMarker = null;
                }
                firstUnit = this;
                paused = true;
                setAction((byte)3);
                Game.setPhase(13);
            }

            case 14, 17 ->
            {
                if (Game.player.attributes[12] == 1)
                {
                    paused = true;
                }
                Game.setPhase(3);
                WorldScene.setCameraMode(1);
            }

            case 19 -> Game.menuState = 3;

            case 20 ->
            {
                // 32768 puts the aim at 90 degrees, the same reset used for weapons without a
                // crosshair below.
                values[5] = 32768;
                setStance(60);
            }

            case 21 -> values[5] = 32768;

            case 26 -> values[5] = 32768;

            case 28 ->
            {
                paused = true;
                dirty = true;
                values[3] = posX >> 16;
                values[4] = posY >> 16;
                Game.setPhase(3);
                WorldScene.setCameraMode(1);
            }

            case 32 ->
            {
                values[5] = 32768;
                setStance(62);
            }

            case 33 ->
            {
                // hand the turn to the first other unit of the same team
                byte team = attributes[3];
                // The current player is deselected first. Only the first matching unit is
                // selected, and later matches are explicitly deselected.
                Game.player.setSelected(false);
                boolean handedOver = false;

                for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; i++)
                {
                    Entity unit;
                    if (WorldScene.entityActive[i] == 1 &&
                        (unit = WorldScene.entities[i]) != null &&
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
                Game.turnCount++;
                // Game.player is the new unit by now; the stock used is this unit's weapon 33
                releaseTarget();
                Game.playSound(33);
            }

            case 34 -> setAction((byte)25);

            case 35 -> setAction((byte)32);

            case 37 ->
            {
                // Weapon 37 is never kept: the previous weapon is restored and the menu is
                // requested instead.
                attributes[15] = previousWeapon;
                Game.menuRequested = true;
            }

            default -> paused = false;
        }

        if (!Game.hasCrosshair(attributes[15]))
        {
            values[5] = 32768;
        }

        // The effects notice carries true only for weapon 105.
        if (weapon == 105)
        {
            WorldScene.notifyTriggers((short)63, this, true);
        }
        else
        {
            WorldScene.notifyTriggers((short)63, this, false);
        }

        Game.weaponChanged = true;
        Game.weaponChangeTime = KeyInput.now();
        updateWeaponAnimation();

        if (Game.settings[2] == 0)
        {
            WorldScene.pauseTimer();
        }
        return true;
    }

    /**
     * Weapon 33 hands control to another unit of the same team: true makes this unit the
     * controlled worm of its team (Game.player), false leaves the unit as it is.
     */
    final void setSelected(boolean selected)
    {
        if (selected)
        {
            Game.player = this;
            Game.playerIndex = index;
            Game.teamCurrentWorm[attributes[3]] = index;
        }
    }

    private void updateWeaponAnimation()
    {
        if (KeyInput.isHeld(10252))
        {
            return;
        }

        if (attributes[15] == 21)
        {
            if (Game.turnCount < actionCost())
            {
                setStance(52);
            }
        }
        else if (attributes[15] == 15 && Game.turnCount < actionCost())
        {
            setStance(79);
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
                charge = 327680;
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
        int screenX = (posX >> 16) - WorldScene.cameraX;
        int screenY = (posY >> 16) - WorldScene.cameraY;

        // The comparisons are strict, so an entity on pixel column or row 0, or on the far edge,
        // counts as off screen.
        return screenX > 0 && screenX < Game.screenWidth &&
            screenY > 0 && screenY < Game.screenHeight;
    }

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
        
        if (!WorldScene.hasFreeze) {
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
                    WorldScene.pauseTimer();
                    WorldScene.lastTimerEvent = 6000L;
                }
                    break;
                    
                case 1:
                case 7:
                case 13:
                case 19:
                case 25: {
                    WorldScene.pauseTimer();
                    // retreatTime is in seconds, so the value 3 set in processCommand gives 3000
                    // ms.
                    WorldScene.lastTimerEvent = Game.retreatTime * 1000;
                }
                    break;
                    
                case 10: {
                    WorldScene.pauseTimer();
                    WorldScene.lastTimerEvent = 5000L;
                }
                    break;
                    
                case 11:
                case 32: {
                    Game.requestState(5);
                }
                    break;
                    
                case 12: {
                    // The release only happens once at most one action remains before the cost is
                    // reached, and never while actions are locked. A shot left keeps the turn.
                    if (Game.turnCount >= actionCost() - 1 && !Game.actionLocked) {
                        releaseTarget();
                        
                        WorldScene.pauseTimer();
                        WorldScene.lastTimerEvent = 6000L;
                    } else if (Game.turnCount < actionCost() - 1) {
                        return;
                    }
                }
                    break;
                    
                case 14:
                case 17:
                case 28:
                    return;
                    
                case 16: {
                    WorldScene.pauseTimer();
                    // The same value goes to both the turn timer (as int) and the timer delay.
                    WorldScene.lastTimerEvent = Game.turnTimer = (int) WorldScene.remainingMs;
                }
                    break;
                    
                case 22: {
                    WorldScene.pauseTimer();
                    WorldScene.lastTimerEvent = 5000L;
                }
                    break;
                    
                case 23: {
                    WorldScene.pauseTimer();
                    WorldScene.lastTimerEvent = 5000L;
                }
                    break;
                    
                case 27: {
                    WorldScene.pauseTimer();
                    WorldScene.lastTimerEvent = 5000L;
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
            if (Game.teamWeapons[attributes[3]][attributes[15]] != -1) {
                Game.teamWeapons[attributes[3]][attributes[15]]--;
                
                Game.recordUse(this, attributes[15]);
                
                // For side 0, the shared stock is lowered by at most one per call, and only while
                // the team stock is non-negative and below it. This keeps the shared count from
                // staying above side 0's remaining stock.
                if (Game.modeVariant != 3) {
                    if (attributes[3] == 0) {
                        if (Game.sharedStock[attributes[15]] > 0) {
                            if (Game.teamWeapons[attributes[3]][attributes[15]] >= 0) {
                                if (Game.teamWeapons[attributes[3]][attributes[15]] < Game.sharedStock[attributes[15]]) {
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
            if (Game.teamWeapons[attributes[3]][attributes[15]] == 0) {
                byte command = attributes[15];
                
                for (int slot = WorldScene.wormStart; slot < WorldScene.wormStart + WorldScene.wormCount; slot++) {
                    Entity other;
                    
                    if (WorldScene.entityActive[slot] == 1) {
                        if ((other = WorldScene.entities[slot]) != null) {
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
    
    private static int getInitialOffset(int weapon) {
        int offset = 0;
        
        if (weapon == 0
                || weapon == 13
                || weapon == 1
                || weapon == 7
                || weapon == 25
                || weapon == 19
                || weapon == 6) {
            // Ten pixels in 16.16 for the listed weapons; every other weapon gets 0.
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
            
            px = WorldScene.randomRange(96, 736);
            int ry = WorldScene.randomRange(96, 416);
            
            posX = px << 16;
            posY = ry << 16;
            
            if (isBlocked(px << 16, ry << 16)) {
                if ((py = findGround(px, ry, true)) > 24) {
                    if (py < WorldScene.viewBottom) {
                        tries = 0;
                        foundSafeSpot = true;
                    }
                }
            } else if ((py = findGround(px, ry, false)) < WorldScene.viewBottom) {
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
                    int score = Game.scoreFor(true, health);

                    Entity marker;
                    // Clamps the score marker so it never starts within a quarter display width of
                    // the right edge.
                    if (posX >> 16 > WorldScene.viewWidth - (Config.SCREEN_WIDTH >> 2)) {
                        marker = WorldScene.spawnLabel(3, WorldScene.viewWidth - (Config.SCREEN_WIDTH >> 2), posY >> 16);
                    } else {
                        marker = WorldScene.spawnLabel(3, posX >> 16, posY >> 16);
                    }
                    
                    marker.values[1] = score;
                    marker.drawLayer = 6;
                    Game.addScore(score);
                }
            }
        }
        
        // With respawn on, the current worm is moved to a new spawn point instead of being
        // removed. The static baseAction is decremented for every other entity.
        if (Game.respawnEnabled) {
            if (index == Game.player.index) {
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
        
        actionCounter = 0;
        // Removal needs both bits 0x8 and 0x10 clear. Kind 15, or bit 0x8000, removes without
        // counting a loss or firing events.
        if ((flags & 0x18) == 0) {
            if ((flags & 0x8000) != 0 || kind == 15) {
                posY = (WorldScene.viewBottom << 16) + 65536 * 96;
                WorldScene.removeEntity(index);
                return;
            }
            
            if (Game.player != null) {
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
                    if (Game.player.attributes[12] == 1) {
                        if (attributes[3] == 0) {
                            if (!isMismatch(Game.player.attributes[3], attributes[3])) {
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
            
            if (Game.player != null) {
                if (index == Game.player.index) {
                    Game.turnBusy = false;
                    Game.requestState(5);
                }
            }
            
            WorldScene.notifyTriggers((short) 61, this, false);
            Game.teamCounts[attributes[3]]--;
            
            // Parks the entity 96 px below the view bottom before removal, so it is off screen
            // even if still drawn.
            posY = (WorldScene.viewBottom << 16) + (65536 * 96);
            WorldScene.removeEntity(index);
        }
    }

    private void updateStance() {
        if (this == Game.player) {
            if (attributes[18] == 1) {
                if (!WorldScene.hasFreeze) {
                    setStance(7);
                    attributes[18] = 0;
                    
                    Game.turnBusy = false;
                    Game.requestState(5);
                    return;
                }
            }
            if (this == Game.player) {
                if (!Game.turnBusy) {
                    if (Game.turnCount < actionCost()) {
                        if (attributes[15] != -1) {
                            setAction((byte) 3);
                        }
                    }
                }
            }
        } else {
            if (spriteId == 7) {
                if (attributes[4] > counters[0]) {
                    for (int slot = WorldScene.wormStart; slot < WorldScene.wormStart + WorldScene.wormCount; slot++) {
                        if (WorldScene.entityActive[slot] != 1) {
                        } else if (WorldScene.entities[slot].marked == false || WorldScene.entities[slot].state != 1) {
                        } else if (WorldScene.entities[slot].selected && Game.player.index != WorldScene.entities[slot].index) {
                            WorldScene.entities[slot].setStance(72);
                            continue;
                        }

                        if (!WorldScene.entities[slot].marked) {
                            setStance(Game.randomRange(50, 52));
                        }
                    }
                }
            } else if (isReady()) {
                setStance(7);
                attributes[4] = 0;
                
                {
                    // counters[0] holds the random idle threshold that attributes[4] is compared
                    // against; attributes[4] counts calls since the last reset, and as a byte it
                    // wraps after 127, so the threshold stays below that.
                    counters[0] = (short) Game.randomRange(40, 127);
                }
            }
            attributes[4]++;
        }
    }

    private void updateTimedAction() {
        if (attributes[10] == 1) {
            if (WorldScene.cameraSnapped) {
                setStance(47);
                attributes[10] = 0;
                return;
            }
        } else if (isReady()) {
            // lastTime is static, so it is one clock shared by all entities. The move to
            // values[3]/values[4] starts after 2.5 s; at 3.5 s the sprite switches to 48 and the
            // clock restarts.
            long elapsed = KeyInput.now() - lastTime;
            
            switch (spriteId) {
                case 47: {
                    if (elapsed > 3500L) {
                        setSpriteId(48);
                        
                        lastTime = KeyInput.now();
                    }
                    if (elapsed > 2500L) {
                        moveTo(values[3], values[4]);
                    }
                }
                    break;
                    
                case 48: {
                    if (!WorldScene.hasFreeze) {
                        Game.turnCount++;
                        
                        setAction((byte) 0);
                        attributes[18] = 1;
                        
                        WorldScene.removeEntity(targetMarker.index);
                        
                        Game.requestState(5);
                        
                        return;
                    }
                    Game.showMessage(14);
                    WorldScene.removeEntity(targetMarker.index);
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
        
        if (actionCounter < 20) {
            // values[5] uses 65536 for 180 degrees, so 32768 gives 90 and 16384 gives 45.
            int angle = values[5] * 180 >> 16;
            // values[0] and values[1] are reset to the current position on every call. Each step
            // therefore moves actionCounter times one component: step 0 does not move, and step 19
            // moves 19 components.
            values[0] += actionCounter * attributes[5] * Game.sin(angle);
            values[1] += actionCounter * Game.cos(angle);
            
            moveTo(values[0], values[1]);
            actionCounter++;
            
            WorldScene.stampBrush(posX >> 16, getCenterY() >> 16, 20);
            WorldScene.applyExplosion(2, 20, posX, posY);
        }
        
        if (actionCounter >= 20) {
            actionCounter = 0;
            Game.playEffect(2);
            spawnBlastSprites(posX >> 16, posY >> 16, 24);
            Game.player.setAction((byte) 0);
            
            posY = WorldScene.viewHeight << 16;
            
            if (!Game.respawnEnabled) {
                WorldScene.removeEntity(index);
                
                if (Game.player.attributes[12] == 1) {
                    if (attributes[3] == 0) {
                        if (!isMismatch(Game.player.attributes[3], attributes[3])) {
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
            WorldScene.applyExplosion(29, 30, posX, posY);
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
        if (KeyInput.now() - lastActionTime < 3000L) {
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
                    
                    // Computes sin(22) / cos(22) as a 16.16 ratio,
                    // multiplies it by the span in 16.16 and shifts back twice to get whole
                    // pixels. The long casts keep the intermediate products from overflowing int.
                    offset -= (int) ((long) (int) (((long) Game.sin(22)
                            << 16) / Game.cos(22)) * (Math.abs(span) << 16)
                            >> 16) >> 16;
                } else if (values[5] < 32768) {
                    span = attributes[5] == 1 ? 11 : -11;
                    offset += (int) ((long) (int) (((long) Game.sin(22)
                            << 16) / Game.cos(22)) * (Math.abs(span) << 16)
                            >> 16) >> 16;
                } else {
                    span = attributes[5] == 1 ? 23 : -23;
                }
                
                int midX = (posX >> 16) + span / 2;
                int midY = (getCenterY() >> 16) + offset;
                
                WorldScene.stampBrush(posX >> 16, midY, 12);
                WorldScene.stampBrush(midX, midY, 12);
                // Only the level case (span ±23) leaves offset at -4. It then gets a third brush
                // at the full span, so the wider trail has no gap.
                if (offset == -4) {
                    WorldScene.stampBrush(midX + span / 2, midY, 12);
                }
                
                WorldScene.applyExplosion(19, 13, midX << 16, midY << 16);
                
                moveStep();
                return;
            }
        }
        Game.turnCount++;
        setAction((byte) 0);
        applyOrder();
    }

    private void updateScout() {
        Game.vibrate(80);
        
        if (KeyInput.now() - lastActionTime < 5000L) {
            if ((inputMask & 0x20) == 0) {
                values[5] = 0;
                setStance(61);
                int span = attributes[5] == 1 ? 11 : -11;
                int offset = -4 + ((int) ((long) (int) (((long) Game.sin(22) << 16)
                        / Game.cos(22)) * (Math.abs(span) << 16)
                        >> 16) >> 16);
                int midX = posX >> 16;
                int midY = (getCenterY() >> 16) + offset;
                WorldScene.stampBrush(posX >> 16, midY, 12);
                WorldScene.stampBrush(midX, midY, 12);
                if (offset == -4) {
                    WorldScene.stampBrush(midX, midY, 12);
                }
                
                WorldScene.applyExplosion(19, 13, midX << 16, midY << 16);
                
                moveStep();
                return;
            }
        }
        Game.turnCount++;
        setAction((byte) 0);
        applyOrder();
    }

    private void updateAttack() {
        if (values[7] <= 0) {
            setAction((byte) 0);
            attributes[15] = -1;
            Game.setSoftKeys(451, 452);
            return;
        }
        
        attributes[16] = 0;

        // Keeps the unit at least 70 px (4587520) from the top and 50 px (3276800) from both
        // sides. Each clamp also zeroes velocity.
        if (posY < 4587520) {
            velX = 0;
            velY = 0;
            posY = 4587520;
            attributes[16] = 0;
        }

        if (posX < 3276800) {
            velX = 0;
            velY = 0;
            posX = 3276800;
            attributes[16] = 0;
        }
        
        if (posX > WorldScene.viewWidth - 50 << 16) {
            velX = 0;
            velY = 0;
            posX = WorldScene.viewWidth - 50 << 16;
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
        if ((inputMask & 0x20) != 0 || KeyInput.isPressed(4112)) {
            Game.showMessage(2);
            setAction((byte) 0);
            attributes[15] = -1;
            Game.setSoftKeys(451, 452);
        }
        
        setStance(39);
        
        if (attributes[16] == 1) {
            // Fuel drops by half a unit (32768) per thrusting call only when the point one pixel
            // below is not blocked, so thrusting while standing costs nothing.
            if (!isBlocked(posX, posY + 65536)) {
                values[7] -= 32768;
            }
            if (values[7] < 0) {
                velX = 0;
                velY = 0;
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
        
        WorldScene.spawnMarker((short) index, (byte) 1, (byte) 20, (byte) 1);
        
        flags |= 0x40;
        
        drawLayer = 2;
        setAction((byte) 0);
        
        if (Game.respawnEnabled) {
            setAction((byte) 0);
        }
        
        if (restart) {
            int px;
            
            // Places the new unit 25 px (1638400) right of the current worm, or 25 px left if the
            // right spot would lie past the visible screen edge.
            if ((px = Game.player.posX + 1638400) >> 16 > WorldScene.cameraX + Game.screenWidth) {
                px = Game.player.posX - 1638400;
            }
            
            setPosition(px,
                    Game.player.posY);
            
            return;
        }
        findSpawnPoint();
    }
    
    private static void clearScratch() {
        for (int i = 0; i < routePlan.length; i++) {
            routePlan[i] = 0;
        }
    }
    
    private static boolean planPath(int startId, int unused, int endId) {
        if (endId == -1) {
            return false;
        }
        
        int startSlot = findUnitIndex(null, startId);
        int endSlot = findUnitIndex(null, endId);
        boolean grounded = true;
        
        // A lookup result between -2 and 0 means not found, or slot 0, so no path is planned.
        if (endSlot >= -2 && endSlot <= 0 || startSlot >= -2 && startSlot <= 0) {
            return false;
        }
        
        int low;
        int high;
        if (startSlot > endSlot) {
            low = endSlot;
            high = startSlot;
        } else {
            low = startSlot;
            high = endSlot;
        }
        for (int scan = low; scan < high; scan++) {
            if (WorldScene.entities[scan].attributes[flagIndex] == -1) {
                grounded = false;
                break;
            }
        }
        
        // When no node from the lower index up to (but excluding) the higher one is marked -1, the
        // route is usable: routePlan[0] takes the end node.
        if (grounded) {
            routePlan[0] = endSlot;
            routePlan[1] = 1;
            return true;
        }
        
        if (startSlot > endSlot) {
            int swap = endSlot;
            endSlot = startSlot;
            startSlot = swap;
        }
        
        for (int step = startSlot + 1; step < endSlot - 1; step++) {
            if (WorldScene.entities[step].attributes[flagIndex] == -1) {
                return false;
            }
            routePlan[0] = step;
            routePlan[1] = 1;
        }
        
        return false;
    }
    
    /**
     * Returns the waypoint slot whose unit list contains id. It returns -1 when id is not positive
     * or a waypoint slot is empty, and -2 when no slot lists it.
     */
    private static int findUnitIndex(Entity unit, int id) {
        if (id > 0) {
            int result = id;
            for (int slot = WorldScene.startIndex; slot < WorldScene.entityCount + WorldScene.startIndex; slot++) {
                if (WorldScene.entities[slot] == null) {
                    return -1;
                }
                for (int k = 0; k < WorldScene.entities[slot].attributes[0]; k++) {
                    if (WorldScene.entities[slot].values[k] == id) {
                        return slot;
                    }
                }
                result = -2;
            }
            
            return result;
        }
        return -1;
    }
    
    // Snaps route nodes onto the terrain, then records which units and gates lie near each node.
    static void snapRouteNodes() {
        int ux;
        int uy;
        // Skips the first and last waypoint, because each node needs both a previous and a next
        // neighbour.
        for (int idx = WorldScene.startIndex + 1; idx < WorldScene.entityCount + WorldScene.startIndex - 1; idx++) {
            Entity unit;
            ux = (unit = WorldScene.entities[idx]).posX >> 16;
            uy = unit.posY >> 16;
            
            Entity prev = WorldScene.entities[idx - 1];
            Entity next = WorldScene.entities[idx + 1];
            
            int dx = prev.posX - next.posX;
            
            // Probes 16 times the prev-to-next vector turned by 90 degrees, in pixels. On a hit,
            // the node moves to the first terrain point found.
            if (WorldScene.scanLine(ux << 16, uy << 16, ux + (prev.posY - next.posY >> 16 << 4) << 16, uy + (-(dx >> 16) << 4) << 16, false, 0) != 0) {
                unit.posX = WorldScene.firstHitX;
                unit.posY = WorldScene.firstHitY;
            }
        }
        
        for (int idx = WorldScene.startIndex + 1; idx < WorldScene.entityCount + WorldScene.startIndex - 1; idx++) {
            Entity unit;
            ux = (unit = WorldScene.entities[idx]).posX >> 16;
            uy = unit.posY >> 16;
            
            // A node is marked grounded (1) only when both points 4 px left and right, 10 px below
            // it, are solid. Otherwise it is marked -1, which planPath treats as a break in the
            // route.
            if (WorldScene.getCollision(ux + 4, uy + 10) != 0) {
                if (WorldScene.getCollision(ux - 4, uy + 10) != 0) {
                    unit.attributes[flagIndex] = 1;
                } else {
                    unit.attributes[flagIndex] = -1;
                }
            } else {
                unit.attributes[flagIndex] = -1;
            }
            
            int self = idx;
            // attributes[0] is the count and values[0..count-1] the indexes of idle route units
            // within nearRadius (66 px). findUnitIndex searches this list.
            WorldScene.entities[self].attributes[0] = 0;
            WorldScene.entities[self].values[listIndex] = -1;
            
            for (int slot = WorldScene.wormStart; slot < WorldScene.wormStart + WorldScene.wormCount; slot++) {
                Entity other;
                if ((other = WorldScene.entities[slot]) != null) {
                    if (!other.isBusy()) {
                        int dx = (other.posX >> 16) - (WorldScene.entities[self].posX >> 16);
                        int dy = (other.posY >> 16) - (WorldScene.entities[self].posY >> 16);
                        
                        if (Game.sqrt(dx * dx + dy * dy) < nearRadius) {
                            WorldScene.entities[self].attributes[0]++;
                            WorldScene.entities[self].values[WorldScene.entities[self].attributes[0] - 1] =
                                    other.index;
                        }
                    }
                }
            }
            
            WorldScene.entities[self].counters[0] = -1;
            for (int gate = WorldScene.gateIndex; gate < WorldScene.gateIndex + WorldScene.gateCount; gate++) {
                Entity other;
                if ((other = WorldScene.entities[gate]) != null) {
                    int dx = (other.posX >> 16) - (WorldScene.entities[self].posX >> 16);
                    int dy = (other.posY >> 16) - (WorldScene.entities[self].posY >> 16);
                    
                    if (Game.sqrt(dx * dx + dy * dy) < nearRadius) {
                        WorldScene.entities[self].counters[0] = (short) gate;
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
                byte[] weapons;
                
                if (target != null) {
                    if (target.mode != -1) {
                        attributes[15] = target.type;
                        // A special command shortens the retreat time to 3 s and sets the current
                        // worm's attributes[22] to 40.
                        if (Game.isSpecialCommand(attributes[15])) {
                            Game.retreatTime = 3;
                            if (Game.player != null) {
                                Game.player.attributes[22] = 40;
                            }
                        }
                        allowedAction = attributes[15];
                        if (target.type == 15) {
                            values[5] = target.angle;
                        }
                        
                        handleEvent((byte) 38);
                        return;
                    }
                }
                // The first call only resets aiWeapon and moves the current worm to state 45;
                // the slot search runs from the second call on.
                if (searchCalls == 0) {
                    aiWeapon = 0;
                    searchCalls++;
                    Game.player.attributes[0] = 45;
                    return;
                }
                
                if (Game.player.attributes[3] == 1) {
                    weapons = Game.sideTwoWeapons;
                } else {
                    weapons = Game.sideOneWeapons;
                }
                boolean found = false;
                int idx = 4;
                // Slots before index 4 are not searched for kind 14.
                while (!found && idx < weapons.length) {
                    found = weapons[idx] == 14;
                    idx++;
                }
                if (found) {
                    int rx;
                    // The first column comes from 320..640 and every retry from 450..1000. Each
                    // column is scanned from y 32 to y 416 (2097152 and 27262976 in 16.16), and
                    // the loop repeats until the scan hits terrain.
                    for (rx = Game.pickCoordinate(320, 640); WorldScene.scanLine(rx << 16, 2097152, rx << 16, 27262976, false, 0) == 0; rx = Game.pickCoordinate(450, 1000)) {
                    }
                    targetX = WorldScene.firstHitX;
                    
                    // The target is placed 20 px (1310720) above the hit, then both coordinates
                    // are converted to pixels.
                    targetY = WorldScene.firstHitY - 1310720;
                    targetX >>= 16;
                    targetY >>= 16;
                    handleEvent((byte) 42);
                    return;
                }
                
                handleEvent((byte) 40);
                return;
            }
            
            case 38: {
                setDirection(target.dir);
                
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
                // ends the retreat, scout and attack updates. The charge is then pinned to
                // exactly the planned power.
                if (charge >> 16 >= target.speed >> 16) {
                    inputMask |= 0x20;
                    charge = target.speed;
                }
                
                break;
                
            case 40:
                if (KeyInput.now() - lastActionTime >= 2500L) {
                    Game.turnBusy = false;
                    Game.turnCount++;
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

  private void chooseMove(byte weapon) {
    int attack = Game.attackIndex[weapon][0];
    int edgeDamage = Game.attackData[attack][0];
    int centreDamage = Game.attackData[attack][1];

    Projectile targetProj = target;

    // For action 21, WorldScene.entities[targetIndex] must be valid; targetIndex starts at -1.
    if (Game.player.attributes[12] == 0 && aiWeapon == 21) {
      final int targetPosX = WorldScene.entities[targetIndex].posX;
      final int myX = Game.player.posX;
      final int myY = Game.player.posY;
      int direction;

      if (myX > targetPosX) {
        setDirection(-1);
        direction = -1;
      } else {
        setDirection(1);
        direction = 1;
      }

      target = evaluateMove(weapon, myX, myY, direction, edgeDamage, centreDamage);

      if (target == null) {
        // The third call in this branch that finds no attack fires event 40 instead of starting
        // another approach.
        if (++noMoveTries == 3) {
          handleEvent((byte) 40);
          return;
        }

        aiWeapon = 3;
        if (Game.player.posX > WorldScene.entities[targetIndex].posX) {
          inputMask = 1;
        } else {
          inputMask = 2;
        }

        Game.player.attributes[0] = 43;
        return;
      }
      return;
    }

    // Both facings are scored and the better one by compareWith is kept; the current target is
    // replaced only when one exists.
    for (int pass = 0; pass < 1; pass++) {
      final int selfX = Game.player.posX;
      final int selfY = Game.player.posY;
      for (int direction = -1; direction <= 1; direction += 2) {
        Projectile proj;
        if (((proj = evaluateMove(weapon, selfX, selfY, direction, edgeDamage, centreDamage)) != null
                || direction > 1)
            && (targetProj == null || targetProj.compareWith(proj) < 0)) {
          targetProj = proj;
        }
      }
    }

    if (targetProj != null) {
      target = targetProj;
    }
  }

  // Scores a close-range attack: returns null when it would hit no friendly target
  private Projectile evaluateMove(byte weapon, int fromX, int fromY,
                                  int direction, int edgeDamage, int centreDamage) {
    final Projectile proj = new Projectile();
    proj.type = weapon;
    proj.score = 0;
    proj.penalty = 0;
    proj.mode = 3;
    proj.x = fromX;
    proj.y = fromY;
    proj.dir = direction;
    proj.edgeDamage = edgeDamage;
    proj.centreDamage = centreDamage;

    Projectile dam = proj;
    Entity entity = this;

    int projX = dam.x >> 16;
    int projY = dam.y >> 16;
    int w = 0, h = 0;
    switch (dam.type) {
      case 3: {
        // 458752 is 7.0 in 16.16; height is lift * (lift + 1) / 2, the sum of the per-step drops.
        int lift = -(int) (458752L * Game.sin(90) >> 16);
        int height = (int) ((long) lift * (lift + 65536) >> 16) / 2;
        projY = dam.y - height >> 16;

        w = dam.dir * Game.attackData[2][3];
        h = height >> 16;
        break;
      }
      case 15:
        projX = (dam.x >> 16) + (dam.dir << 2);
        if (dam.dir == -1) {
          projX -= Game.attackData[12][3];
        }

        w = Game.attackData[12][3];
        h = Game.attackData[12][3];

        dam.angle = 32768;
        break;

      case 21:
        projX = (dam.x >> 16) + (dam.dir << 2);
        if (dam.dir == -1) {
          projX -= Game.attackData[16][3];
        }

        w = Game.attackData[16][3];
        h = Game.attackData[16][3];

        dam.angle = 36044;
        break;

      default:
        break;
    }

    // A left-facing type 3 gives a negative width; the box is flipped so Game.intersects gets a
    // positive width.
    if (w < 0) {
      projX += w;
      w = -w;
    }

    final int totalDamage = dam.centreDamage;
    int score = 0;
    int penalty = 0;
    // Only the route range from WorldScene.wormStart is scored, and this entity is skipped.
    for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; i++) {
      if (WorldScene.entityActive[i] != 1) {
        continue;
      }

      final Entity aggroTarget;
      if ((aggroTarget = WorldScene.entities[i]) == null) {
        continue;
      }

      if (aggroTarget.state != 1 || aggroTarget.isBusy()) {
        continue;
      }

      if (aggroTarget == entity) {
        continue;
      }

      boolean hit = false;
      // Types 15 and 21 test a circle of radius w around the origin; the other types test a
      // rectangle.
      if (dam.type != 21 && dam.type != 15) {
        if (Game.intersects(projX, projY, w, h,
                (aggroTarget.posX >> 16) + aggroTarget.bounds[0],
                (aggroTarget.posY >> 16) + aggroTarget.bounds[1],
                aggroTarget.bounds[2] - aggroTarget.bounds[0],
                aggroTarget.bounds[3] - aggroTarget.bounds[1])) {
          hit = true;
        }
      } else {
        Game.vector[0] = aggroTarget.posX - dam.x;
        Game.vector[1] = aggroTarget.getCenterY() - dam.y;

        if (Game.length(Game.vector) >> 16 < w) {
          hit = true;
        }
      }

      if (!hit) {
        continue;
      }

      // A hit on the same team adds five times centreDamage to the penalty; only other-team hits
      // raise the score that decides the return value.
      if (!isMismatch(entity.attributes[3], aggroTarget.attributes[3])) {
        penalty += totalDamage * 5;
      } else {
        score += totalDamage;
      }
    }

    dam.score = score;
    dam.penalty = penalty;

    return proj.score > 0 ? proj : null;
  }

  // Simulates a thrown attack step by step and scores the splash around the point of impact
  private Projectile simulateThrow(byte weapon, int srcX, int srcY, int dstX,
                                int dstY, int accelX, int accelY, int iter,
                                int radius, int edgeDamage, int centreDamage,
                                boolean timed) {
    final int tri = (iter * (iter + 1)) / 2;
    // The start step is chosen so the per-step additions of accelX and accelY still end near dstX;
    // with iter = 4, tri is 10. iter must be non-zero or this division throws.
    final int nStepX = ((dstX - srcX) - (accelX * tri)) / iter;
    final int nStepY = ((dstY - srcY) - (accelY * tri)) / iter;

    final Projectile proj = new Projectile();
    proj.velX = nStepX;
    proj.velY = nStepY;

    Projectile dam = proj;

    int stepX = proj.velX;
    int stepY = dam.velY;
    Game.vector[0] = stepX;
    Game.vector[1] = stepY;

    int distance = Game.length(Game.vector);
    int angle;
    int dir;
    int deg;
    // atan2 angles run 0..65535 per turn; the half at or above 32768 faces left. Angle 49152 gives
    // deg 32768, which is 90 degrees.
    if ((angle = Game.atan2(Game.vector[0], -Game.vector[1])) >= 32768) {
      deg = angle - 32768 << 1;
      dir = -1;
    } else {
      deg = 32768 - angle << 1;
      dir = 1;
    }

    int degrees = deg * 180 >> 16;

    // Game.getPower(weapon) must be non-zero.
    int power = (int) (((long) (distance * 100) << 16) /
                           Game.getPower(weapon));

    int sinX = dir * Game.sin(degrees);
    int cosY = Game.cos(degrees);

    dam.dir = dir;
    dam.angle = deg;
    dam.speed = power;
    dam.velX = (int) ((long) sinX * distance >> 16);
    dam.velY = (int) ((long) cosY * distance >> 16);

    int speed = proj.speed;
    int headingDeg;
    int sin = Game.sin(headingDeg = proj.angle * 180 >> 16);
    int cos = Game.cos(headingDeg);
    final int startRange = getInitialOffset(weapon);
    int startDX = proj.dir * (int) ((long) startRange * sin >> 16);
    int startDY = (int) ((long) startRange * cos >> 16);
    int startX = srcX + startDX;
    int startY = srcY + startDY;
    int moveX = proj.velX;
    int moveY = proj.velY;

    final int probeSize;
    // Keys 1, 7 and 19 probe terrain with an 8 px cross; the others use 2 px.
    switch (weapon) {
    case 1:
    case 7:
    case 19:
      probeSize = 16;
      break;
    default:
      probeSize = 4;
    }

    boolean collided = false;
    int collX = 0, collY = 0;
    final int[] interm = new int[2];
    interm[0] = startX;
    interm[1] = startY;

    int numIter;

    // advance one step per iteration, checking collisions along each step
    for (numIter = 0; numIter <= iter && !collided; ++numIter) {
      int nextX = interm[0] + moveX;
      int nextY = interm[1] + moveY;
      int ox = interm[0];
      int oy = interm[1];

      // Each step is split into sub-steps no more than about 6 pixels apart so thin walls are not
      // jumped over; a 20 px by 10 px move gives 30 / 6 + 1 = 6 sub-steps, and j = 0 re-tests the
      // start point.
      int steps = (Math.abs(nextX - interm[0]) +
                      Math.abs(nextY - interm[1]) >> 16) / 6 + 1;

      for (int j = 0; j <= steps; j++) {
        interm[0] = (nextX - ox) * j / steps + ox;
        interm[1] = (nextY - oy) * j / steps + oy;
        if (WorldScene.hasCollisionCross(interm[0] >> 16, interm[1] >> 16,
                probeSize / 2, probeSize / 2)) {
          collided = true;
          break;
        }
      }

      collX = interm[0] >> 16;
      collY = interm[1] >> 16; // store data for the last point

      moveX += accelX;
      moveY += accelY;
    }

    // Null when the throw never hits anything and timed is false, or when timed is true and it hits
    // more than two steps before iter.
    if (numIter <= 0 || (!collided && !timed) || (collided && timed && numIter < iter - 2)) {
      return null;
    }

    dam.type = weapon;
    dam.score = 0;
    dam.penalty = 0;
    dam.mode = 0;
    dam.x = srcX;
    dam.y = srcY;
    dam.endX = dstX;
    dam.endY = dstY;
    dam.hitX = collX << 16;
    dam.hitY = collY << 16;
    dam.speed = speed;
    dam.range = radius << 16;
    dam.edgeDamage = edgeDamage;
    dam.centreDamage = centreDamage;

    Projectile dam2 = dam;
    Entity entity = this;

    int cenX = dam2.hitX;
    int cenY = dam2.hitY;
    int score = 0;
    int penalty = 0;

    // skip when there is no splash radius
    if (dam2.range != 0) {
      int damageStart = dam2.edgeDamage;
      final int damageEnd = dam2.centreDamage;

      // check all objects in the area of propagation
      for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount;
           i++) {
        if (WorldScene.entityActive[i] != 1) {
          continue;
        }

        final Entity aggro = WorldScene.entities[i];

        if (aggro.state != 1) {
          continue;
        }

        final int thatX = aggro.posX;
        final int thatY = aggro.posY;
        // get distance from the point of impact to the entity
        Game.vector[0] = thatX - cenX;
        Game.vector[1] = thatY - cenY;

        int dist = Game.length(Game.vector);
        if (dist <= dam2.range) {
          // interpolate the damage between the start and end values by distance
          int damage = (damageStart << 16) +
                       (int) ((long) (damageEnd - damageStart << 16) *
                              (int) (((long) dam2.range - dist << 16) / dam2.range) >> 16);
          // ignore too low damages
          if (damage >> 16 <= 0) {
            continue;
          }

          // Damage is scaled by the entity's vertical distance from WorldScene.viewBottom; 6553600 is
          // 100.0 in 16.16 fixed point. The scale is 0 for an entity 150 px above it, which counts
          // no damage instead of dividing by zero.
          final int scale = Game.mulFixed(
                               (6553600 - Math.abs((WorldScene.viewBottom << 16) - thatY)) / 100,
                               131072) + 65536;
          if (scale == 0) {
            continue;
          }
          damage = (int) (((long) damage << 16) / scale);

          int factor = 0;
          // Same team adds three times the damage to the penalty; the other team adds to the
          // score, doubled when the target has attributes[12] == 1.
          if (!isMismatch(entity.attributes[3], aggro.attributes[3])) {
            factor = factor + 2;
          }

          if (factor != 0) {
            penalty = penalty + damage * (factor + 1);
          } else {
            if (aggro.attributes[12] == 1) {
              damage <<= 1;
            }
            score += damage;
          }
        }
      }
      dam2.score = score;

      dam2.penalty = penalty;
    }

    return proj;
  }

  // Moves by (velX, velY) one tile at a time; stops in front of the first
  // blocking entity, stores the blocked side in fList[0] and returns that entity
  private Entity findHit(int[] hitSide) {
    int startX = posX;
    int startY = posY;
    int xd = startX + velX;
    int yd = startY + velY;
    int sx = startX;
    int sy = startY;

    // still inside the same tile: no restriction needed
    if ((sx & ~0xFFFF) == (xd & ~0xFFFF) &&
        (sy & ~0xFFFF) == (yd & ~0xFFFF)) {
      setPosition(xd, yd);
      return null;
    }

    int cx = sx;
    int cy = sy;
    int fside, fpos;
    if (Math.abs(xd - sx) >= Math.abs(yd - sy)) // moving mostly along X
    {
      int dir = (sx < xd) ? 65536 : -65536;
      int dx = Math.abs(xd - sx);
      int ty = sy;
      while (sx != xd) {
        if (Math.abs(xd - sx) >= 65536) {
          // Addition binds tighter than &, so the sum is snapped to the next tile edge: 2.5 moving
          // right becomes 3.0, moving left becomes 1.0.
          sx = sx + dir & ~0xFFFF;
        } else {
          sx = xd;
        }

        Entity blocker;

        if ((blocker = findUnitAt(sx, ty)) != null) {
          if (dir < 0) {
            // fside codes the blocked side: 0 left, 1 right, 2 up, 3 down.
            fside = 0;
            fpos = cx & ~0xFFFF;
          } else {
            fside = 1;
            // 65536 - 1 is the last sub-unit of the current tile, so the entity stays flush
            // against the blocker without entering its tile.
            fpos = (cx & ~0xFFFF) + 65536 - 1;
          }

          setPosition(fpos, cy);
          hitSide[0] = fside;

          return blocker;
        }

        cx = sx;

        // The minor axis is interpolated by the share of the major-axis distance already covered.
        // dx is non-zero here, because a move that stays in one tile returned above.
        if (((ty = (int) ((long) (yd - sy) *
                   (int) (((long) dx - Math.abs(xd - sx) << 16) / dx) >> 16) + sy)
                & ~0xFFFF) != (cy & ~0xFFFF) &&
            (blocker = findUnitAt(sx, ty)) != null) {
          if (yd < sy) {
            fside = 2;
            fpos = cy & ~0xFFFF;
          } else {
            fside = 3;
            fpos = (cy & ~0xFFFF) + 65536 - 1;
          }

          setPosition(cx, fpos);
          hitSide[0] = fside;

          return blocker;
        }
        cy = ty;
      }
    } else // moving mostly along Y
    {
      int dir = (sy < yd) ? 65536 : -65536;
      int dy = Math.abs(yd - sy);
      int tx = sx;
      while (sy != yd) {
        if (Math.abs(yd - sy) >= 65536) {
          sy = sy + dir & ~0xFFFF;
        } else {
          sy = yd;
        }

        Entity blocker;

        if ((blocker = findUnitAt(tx, sy)) != null) {
          if (dir < 0) {
            fside = 2;
            fpos = cy & ~0xFFFF;
          } else {
            fside = 3;
            fpos = (cy & ~0xFFFF) + 65536 - 1;
          }

          setPosition(cx, fpos);
          hitSide[0] = fside;

          return blocker;
        }

        cy = sy;

        if (((tx = (int) ((long) (xd - sx) *
                   (int) (((long) dy - Math.abs(yd - sy) << 16) / dy) >> 16) + sx)
                & ~0xFFFF) != (cx & ~0xFFFF) &&
            (blocker = findUnitAt(tx, sy)) != null) {
          if (xd < sx) {
            fside = 0;
            fpos = cx & ~0xFFFF;
          } else {
            fside = 1;
            fpos = (cx & ~0xFFFF) + 65536 - 1;
          }

          setPosition(fpos, cy);
          hitSide[0] = fside;

          return blocker;
        }

        cx = tx;
      }
    }

    setPosition(xd, yd);
    return null;
  }

  private Entity findUnitAt(int x, int y) {
    for (int i = 0; i < WorldScene.entityLimit; i++) {
      if (WorldScene.entityActive[i] != 1) {
        continue;
      }

      final Entity aggro = WorldScene.entities[i];

      if (state == 2 && actionType == 4 && autoPilot) {
        // 9830400 is 150.0 in 16.16, the same 150 pixels as the targetY test; this branch does not
        // skip this entity itself.
        if (targetY - (y >> 16) <= 150 ||
            collidesWith(aggro, x, y + 9830400)) {
          return aggro;
        }
      } else if (aggro != this && collidesWith(aggro, x, y)) {
        return aggro;
      }
    }

    return null;
  }

  final boolean collidesWith(Entity entity, int checkX, int checkY) {
    // Both sides must have flag 0x20 set, otherwise nothing ever collides.
    if ((flags & 0x20) != 0 && entity != null &&
        (entity.flags & 0x20) != 0) {
      int entityType;
      switch (entity.state) {
      case 1:
        // Each state maps to one bit, and the pair counts as touching only when that bit is set in
        // abilities; kind 15 in state 1 uses bit 512 instead of 2.
        entityType = entity.kind != 15 ? 2 : 512;
        break;
      case 2:
        entityType = 4;
        break;
      case 7:
        entityType = 1;
        break;
      case 9:
        entityType = 128;
        break;
      case 11:
      case 20:
      case 23:
      case 24:
      case 26:
        entityType = 8;
        break;
      case 12:
        entityType = 32;
        break;
      case 13:
      case 27:
        entityType = 64;
        break;
      case 14:
        entityType = 256;
        break;
      case 15:
        entityType = 16;
        break;
      case 33:
        entityType = 32;
        break;
      default:
        entityType = 0;
        break;
      }

      if ((abilities & entityType) != 0) {
        if (state == 1 && attributes[12] == 0 &&
            entity.state == 9 &&
            entity.values[0] == -2) {
          return false;
        }
        if (Game.player != null && Game.player == entity &&
            state == 2 && counters[0] < 1) {
          return false;
        }

        // The box tested is this entity's bounds placed at (checkX, checkY), not at its current
        // position.
        int xx = (checkX >> 16) + bounds[0];
        int yy = (checkY >> 16) + bounds[1];
        final int w = bounds[2] - bounds[0];
        final int h = bounds[3] - bounds[1];
        // State 7 tests this entity's box against world terrain, not against the other entity's
        // box.
        if (entity.state == 7) {
          return WorldScene.hasCollisionRect(xx, yy, w, h);
        }
        return Game.intersects((entity.posX >> 16) + entity.bounds[0],
                (entity.posY >> 16) + entity.bounds[1],
                entity.bounds[2] - entity.bounds[0],
                entity.bounds[3] - entity.bounds[1], xx, yy, w, h);
      }
    }

    return false;
  }

  private void onCollision(Entity other, int side) {
    switch (state) {
    case 1: {
      boolean collide = true;
      if (other.state == 9 && this == Game.player && kind != 12 &&
          kind != 6 && kind != 11) {
        collide = false;
      }

      if (collide) {
        switch (kind) {
        case 7:
        case 10:
        case 21:
          if (side == 2) {
            stopMotion();
            return;
          }
          if (side == 3) {
            // A failed move one unit down turns this entity into kind 8.
            if (!setPosition(posX, posY + 65536)) {
              setAction((byte) 8);
              stopMotion();
              return;
            }
            setPosition(posX, posY);
            break;
          }
          if (velY > -65536) {
            if (!setPosition(posX, posY + 65536)) {
              setAction((byte) 8);
              return;
            }
            setPosition(posX, posY);
          }
          break;
        default:
          break;
        }

        // bounce runs only when the other entity does not take care of the collision itself.
        if (!other.resolveCollision(this, side)) {
          bounce(other, side);
        }
      }

      if ((kind == 11 || kind == 6 || kind == 12) && side != 2) {
        setAction((byte) 12);
      }

      // the player picks up items it touches
      if (this == Game.player && kind != 12 && kind != 6 && !isBusy()) {
        if (other.state == 9) {
          // A values[0] of -1 heals 25, -2 is a score bonus given only in gameType 1 with
          // attributes[12] == 1, and 0..35 is an inventory slot.
          if (other.values[0] == -1) {
            health += 25;
            if (Game.player.selected) {
              Game.player.selected = false;
              Game.player.marked = false;
            }
            WorldScene.spawnLabel(0, posX >> 16, posY >> 16);
            WorldScene.removeEntity(other.index);
          } else if (other.values[0] == -2) {
            if (Game.gameType == 1 && attributes[12] == 1) {
              Entity pickup;
              (pickup = WorldScene.spawnLabel(3, posX >> 16, posY >> 16)).drawLayer = 6;
              pickup.values[1] = 50;
              Game.addScore(50);
              WorldScene.removeEntity(other.index);
            }
          } else if (other.values[0] < 36) {
            // A slot holding -1 is never raised, and item 18 is counted only when attributes[12]
            // is non-zero.
            if (Game.teamWeapons[attributes[3]][other.values[0]] != -1 &&
                (attributes[12] != 0 || other.values[0] != 18)) {
              Game.teamWeapons[attributes[3]][other.values[0]]++;
            }
            if (attributes[12] == 1 && Game.gameType == 1) {
              Game.collected[other.values[0]]++;
            }
            Entity pickup;
            (pickup = WorldScene.spawnLabel(2, posX >> 16, posY >> 16)).values[1] = other.values[0];
            pickup.drawLayer = 6;
            WorldScene.removeEntity(other.index);
          }
          if (attributes[12] == 1 && !Game.statsSuspended()) {
            Game.pickupCount++;
            return;
          }
        } else if (other.state == 31 && Game.gameType == 1 &&
                   attributes[12] == 1) {
          Entity pickup;
          (pickup = WorldScene.spawnLabel(3, posX >> 16, posY >> 16)).drawLayer = 6;
          pickup.values[1] = 10;
          Game.addScore(10);
          WorldScene.removeEntity(other.index);
        }
      }
      return;
    }

    case 2:
      switch (actionType) {
        case 1:
        case 6:
        case 15:
        case 17:
          if (!other.resolveCollision(this, side)) {
            bounce(other, side);
            return;
          }
          return;

        case 4:
          // With autoPilot on, touching anything ends action 4.
          if (autoPilot)
            destroy(true);
          if (other.state == 2 && other.actionType == 4) {
            return;
          }
          break;

        case 11:
          destroy(true);
          onAction(posX, posY);
          return;

        default:
          break;
      }

      onAction(posX, posY);
      return;

    case 11:
      return;

    case 20:
      onAction(posX, posY);
      return;

    case 23:
      return;

    case 26:
      return;

    default: {
      if (!other.resolveCollision(this, side)) {
        bounce(other, side);
      }
      break;
    }

    }
  }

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
			other.stopMotion();
		}
		if (Math.abs(this.velX) + Math.abs(this.velY) < 39321) {
			this.stopMotion();
		}
		return true;
	}

	// Reflects the velocity after hitting something on the given side.
	private void bounce(Entity other, int side) {
		if (this.dirty) {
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
				this.stopMotion();
			}
			if (Math.abs(other.velX) + Math.abs(other.velY) < 39321) {
				other.stopMotion();
			}
		}
		if (Math.abs(this.velX) + Math.abs(this.velY) < 39321) {
			this.stopMotion();
		}
		if (Math.abs(other.velX) + Math.abs(other.velY) < 39321) {
			other.stopMotion();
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
			gravity = Game.attackData[this.actionType][4];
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
			if (!this.isBlocked(this.posX, this.posY + 65536)) {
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
			this.stopMotion();
		}
	}

	private void performAction(int targetX, int targetY, int actionType) {
		if (Game.player != null && Game.player.attributes[9] == 1 && WorldScene.hasFreeze) {
			Game.player.attributes[9] = 0;
		}

		int brushSize = Game.attackData[actionType][2];
		int blastRadius = Game.attackData[actionType][3];
		// Cases 4, 5 and 0 fall through into each other, so 4 also clears the cached worm and
		// finishes as case 0. Cases 13, 31 and 34, and 4 in autopilot, return early and skip the
		// shared brush stamp and effect below.
		switch (actionType) {
			case 4:
				Game.shakeView();
				Game.setShakeSize(3);
				if (autoPilot) {
					this.spawnBlastSprites(targetX, targetY, 0);
					spawnCross(targetX, targetY, brushSize);
					Game.setShakeSize(3);
					// Spawns three effects at offsets -5, 0 and +5 pixels.
					for (int i = -5; i <= 5; i += 5) {
						Entity effect = WorldScene.allocEntity(27);
						if (effect != null) {
							effect.setPosition(targetX + i << 16, targetY << 16);
							effect.stampCount = 49;
						}
					}
					if (targetMarker != null) {
						WorldScene.removeEntity(targetMarker.index);
						targetMarker = null;
					}
					Game.vibrate(128);
					return;
				}
				Game.vibrate(128);
				// falls through
			case 5:
				if (targetMarker != null) {
					WorldScene.removeEntity(targetMarker.index);
					targetMarker = null;
				}
				// falls through
			case 0:
				this.destroy(true);
				this.spawnBlastSprites(targetX, targetY, 0);
				Game.setShakeSize(2);
				Game.vibrate(80);
				break;
			case 1:
				this.spawnBlastSprites(targetX, targetY, 1);
				Game.shakeView();
				Game.setShakeSize(2);
				Game.vibrate(80);
				break;
			case 3:
				this.spawnBlastSprites(targetX, targetY, 3);
				Game.shakeView();
				Game.setShakeSize(2);
				Game.vibrate(80);
				break;
			case 6:
				this.spawnBlastSprites(targetX, targetY, 6);
				Game.shakeView();
				Game.setShakeSize(3);
				spawnBurst((byte) 7, targetX, targetY, 5);
				Game.vibrate(128);
				break;
			case 7:
				WorldScene.removeEntity(this.index);
				this.spawnBlastSprites(targetX, targetY, 7);
				Game.shakeView();
				Game.setShakeSize(3);
				Game.vibrate(32);
				break;
			case 9:
				this.destroy(true);
				if (Game.player.attributes[15] != 23) {
					this.spawnBlastSprites(targetX, targetY, 9);
					Game.shakeView();
					Game.setShakeSize(2);
					Game.vibrate(80);
				}
				Game.followedEntity = null;
				WorldScene.endPause();
				break;
			case 10:
				Game.turnState = 0;
				if (Game.turnCount < Game.player.actionCost() - 1) {
					WorldScene.endPause();
				}
				this.spawnBlastSprites(targetX, targetY, 10);
				break;
			case 11:
				this.spawnBlastSprites(targetX, targetY, 11);
				WorldScene.stampBrush(targetX, targetY, brushSize);
				spawnCross(targetX, targetY, brushSize);
				Game.shakeView();
				Game.setShakeSize(2);
				Game.vibrate(80);
				// Spawns three effects at offsets -15, -5 and +5 pixels.
				for (int i = -15; i < 15; i += 10) {
					Entity effect = WorldScene.allocEntity(27);
					if (effect != null) {
						effect.setPosition(targetX + i << 16, targetY << 16);
					}
				}
				Game.vibrate(80);
				break;
			case 13:
				Game.turnCount++;
				// The counter only grows on the else branch, so the big stamp fires on the 32nd
				// call. turnCount advances on every call.
				if (hideTimer > 30) {
					this.velY = 131072;
					hideTimer = 0;
					this.destroy(true);
					this.spawnBlastSprites(targetX, targetY, 13);
					WorldScene.stampBrush(targetX, targetY, 30);
					Game.shakeView();
					Game.setShakeSize(2);
				} else {
					++hideTimer;
					WorldScene.stampBrush(targetX, targetY, 10);
					Game.vibrate(80);
				}
				WorldScene.applyExplosion(actionType, blastRadius, targetX << 16, targetY << 16);
				return;
			case 15:
				Game.shakeView();
				Game.setShakeSize(3);
				destroyBonuses();
				this.spawnBlastSprites(targetX, targetY, 15);
				Game.vibrate(80);
				break;
			case 17:
			case 18:
				this.spawnBlastSprites(targetX, targetY, 17);
				Game.shakeView();
				Game.setShakeSize(3);
				if (actionType == 17) {
					spawnBurst((byte) 18, targetX, targetY, 5);
					Game.vibrate(128);
				} else {
					Game.vibrate(32);
					WorldScene.removeEntity(this.index);
				}
				break;
			case 20:
			case 23:
				Game.vibrate(128);
				this.spawnBlastSprites(targetX, targetY, 20);
				Game.shakeView();
				Game.setShakeSize(2);
				break;
			case 21:
				++Game.turnCount;
				this.spawnBlastSprites(this.posX >> 16, this.posY >> 16, 21);
				Game.shakeView();
				Game.setShakeSize(3);
				WorldScene.stampBrush(targetX, targetY, 35);
				this.bounceY = 52428;
				Game.vibrate(80);
				break;
			case 22:
				this.destroy(true);
				Game.vibrate(32);
				this.spawnBlastSprites(targetX, targetY, 22);
				Game.shakeView();
				Game.setShakeSize(3);
				break;
			case 24:
				this.flags |= 64;
				this.destroy(true);
				this.spawnBlastSprites(targetX, targetY, 24);
				Game.shakeView();
				Game.setShakeSize(3);
				Game.vibrate(128);
				break;
			case 25:
				this.spawnBlastSprites(targetX, targetY, 25);
				break;
			case 28:
				this.spawnBlastSprites(targetX, targetY, 28);
				Game.shakeView();
				Game.setShakeSize(3);
				break;
			case 29:
				this.spawnBlastSprites(targetX, targetY, 29);
				Game.shakeView();
				Game.setShakeSize(3);
				break;
			case 31: {
				Game.vibrate(32);
				Entity marker = WorldScene.allocEntity(5);
				marker.setPosition(targetX << 16, targetY << 16);
				marker.setLayer(3);
				marker.setSpriteId(20);
				WorldScene.applyExplosion(actionType, 25, targetX << 16, targetY << 16);
				WorldScene.removeEntity(this.index);
				return;
			}
			case 33:
				this.spawnBlastSprites(targetX, targetY, 33);
				Game.shakeView();
				Game.setShakeSize(2);
				Game.vibrate(80);
				break;
			case 34:
				// animTick counts calls and gains 5 extra while a worm is near. Every 250 it
				// stamps a small brush. After 50 stamps the entity removes itself.
				++this.animTick;
				if (this.animTick >= 250) {
					WorldScene.stampBrush(targetX, targetY, 5);
					this.animTick = 0;
					++this.stampCount;
				}
				if (this.collidesWithWorm()) {
					this.animTick += 5;
				}
				if (this.stampCount >= 50) {
					WorldScene.removeEntity(this.index);
				}
				WorldScene.applyExplosion(23, 10, targetX << 16, targetY << 16);
				return;
			default:
				break;
		}

		WorldScene.stampBrush(targetX, targetY, brushSize);
		// Type 27 stamps terrain but spawns no effect.
		if (actionType != 27) {
			int blastX = targetX;
			// Types 2 and 16 shift the effect sideways by attributes[5] times half the blast
			// radius.
			if (actionType == 2 || actionType == 16) {
				blastX += this.attributes[5] * Game.attackData[actionType][3] / 2;
			}
			WorldScene.applyExplosion(actionType, blastRadius, blastX << 16, targetY << 16);
		}

		if (actionType == 28) {
			for (int ex = targetX - brushSize; ex < targetX + brushSize; ++ex) {
				// Only columns where random(8) returns 0 get an effect. Columns whose ground lies
				// more than brushSize below the target are skipped.
				if (Game.random(8) != 0) {
					continue;
				}
				int groundY = this.findGround(ex, targetY, false);
				if (groundY > targetY + brushSize) {
					continue;
				}
				Entity effect = WorldScene.allocEntity(27);
				if (effect == null) {
					continue;
				}
				effect.setPosition(ex << 16, groundY << 16);
			}
		}
	}

	private void performTypedAction(int weaponType, int targetX, int targetY) {
		int actionType = 0;
		// 12 maps to 10 and 30 maps to 23. Every other type becomes action 0.
		if (weaponType == 12) {
			actionType = 10;
		} else if (weaponType == 30) {
			actionType = 23;
		}
		this.performAction(targetX, targetY, actionType);
	}

	private void stopMotion() {
		this.velX = 0;
		this.velY = 0;
	}

	private void spawnBlastSprites(int targetX, int targetY, int actionType) {
		Entity marker;
		// These types get sprite 1 and never the extra small entity.
		switch (actionType) {
			case 10:
			case 20:
			case 23:
			case 25:
				marker = WorldScene.allocEntity(5);
				marker.setPosition(targetX << 16, targetY << 16);
				marker.setLayer(7);
				marker.setSpriteId(1);
				marker.drawLayer = 6;
				return;
		}

		marker = WorldScene.allocEntity(5);
		marker.setPosition(targetX << 16, targetY << 16);
		marker.setLayer(7);
		marker.setSpriteId(0);
		marker.drawLayer = 6;
		if (Game.player.attributes[12] == 1) {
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
					// effectsSpawned counts the small entities alive, and the removal of one lowers it,
					// so at most maxEffectsSpawned of them exist at a time.
					if (effectsSpawned < maxEffectsSpawned) {
						++effectsSpawned;
						Entity small = WorldScene.allocEntity(32);
						small.setPosition(targetX << 16, targetY << 16);
						small.frame = Game.randomRange(0, 4);
						small.drawLayer = 6;
					}
			}
		}
	}

	/**
	 * Places markers at the centre, right, below and left of the target, but none above it.
	 */
	private static void spawnCross(int tx, int ty, int size) {
		Entity marker;

		marker = WorldScene.allocEntity(5);
		marker.setPosition(tx << 16, ty << 16);

		marker.setLayer(7);
		marker.setSpriteId(4);

		marker = WorldScene.allocEntity(5);
		marker.setPosition(tx + size << 16, ty << 16);

		marker.setLayer(7);
		marker.setSpriteId(4);

		marker = WorldScene.allocEntity(5);
		marker.setPosition(tx << 16, ty + size << 16);

		marker.setLayer(7);
		marker.setSpriteId(4);

		marker = WorldScene.allocEntity(5);
		marker.setPosition(tx - size << 16, ty << 16);

		marker.setLayer(7);
		marker.setSpriteId(4);
	}

	private static void spawnBurst(byte action, int x, int y, int size) {
		for (int i = 0; i < 5; ++i) {
			// The first two shards fly left and the other three fly right. Each goes 2 to 4 px
			// sideways and 3 to 6 px upward per tick.
			int dirX = i < 2 ? -1 : 1;
			int randX = dirX * Game.randomRange(131072, 262144);
			int randY = -Game.randomRange(196608, 393216);
			Entity shard = WorldScene.allocEntity(2);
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
		this.spriteId = -1;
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
		for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
			if (WorldScene.entityActive[i] != 1 || WorldScene.entities[i].state != 1 || WorldScene.entities[i].isBusy()) {
				continue;
			}
			Entity other = WorldScene.entities[i];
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
					continue;
				}
				if (Game.intersects(x1, y1, w1, h1, x2, y2, w2, h2)) {
					new StringBuffer().append("######## CheckCollisionsWithWorms coin collided with worm:").append(other.attributes[3])
							.toString();
					return true;
				}
				continue;
			}
			// States other than 31 count a worm as touching within a 15-pixel margin around their
			// own box. State 31 needs an exact overlap.
			if (!Game.intersects(x1 - 15, y1 - 15, w1 + 30, h1 + 30, x2, y2, w2, h2)) {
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
		for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
			if (WorldScene.entityActive[i] != 1) {
				continue;
			}
			Entity other = WorldScene.entities[i];
			// Skips the current player entity, itself and worms already selected, so each worm is
			// marked once. Every overlapping worm is marked, not only the first.
			if (other == null || other.state != 1 || other.isBusy() || other.index == Game.player.index || other == this || other.selected) {
				continue;
			}
			int x2 = (other.posX >> 16) + other.bounds[0];
			int y2 = (other.posY >> 16) + other.bounds[1];
			int w2 = other.bounds[2] - other.bounds[0];
			int h2 = other.bounds[3] - other.bounds[1];
			if (!Game.intersects(x1, y1, w1, h1, x2, y2, w2, h2)) {
				continue;
			}
			other.marked = true;
			other.selected = true;
			other.values[9] = 5;
			other.setStance(72);
			Game.lastHit = other.index;
		}
		// Removed, its trail stopped, once it leaves the map: left of 0, right of viewWidth, or
		// outside 0 to viewHeight vertically.
		if (this.posX < 0 || this.posX >> 16 > WorldScene.viewWidth || this.posY >> 16 > WorldScene.viewHeight || this.posY >> 16 < 0) {
			stopTrail();
			WorldScene.removeEntity(this.index);
		}
	}

	private static void destroyBonuses() {
		// Scans a fixed 150 slots and reads each one without a null check.
		for (int i = 0; i < 150; ++i) {
			if (WorldScene.entities[i].state != 18) {
				continue;
			}
			WorldScene.removeEntity(WorldScene.entities[i].index);
		}
	}
}
