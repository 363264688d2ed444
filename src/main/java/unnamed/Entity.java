package unnamed;

import java.io.IOException;

/**
 * Game object whose meaning is chosen by state: 1 is a worm, 12 a barrel, 19 an NPC. Positions and
 * velocities are 16.16 fixed point, so 65536 is one pixel.
 */
public final class Entity implements Screen {
   int state;
   int index;
   int cooldown;
   int flags;
   private int abilities;
   // positions are 16.16 fixed point
   int posX;
   int posY;
   int timer;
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
   boolean active2;
   static int spawnCount = 0;
   static int baseY = 0;
   boolean selected;
   private int lastDir = -1;
   private static int accumulator;
   static int targetX;
   static int targetY;
   static boolean paused;
   static Entity firstUnit;
   static Entity cachedWorm;
   static Entity cachedBarrel;
   private static int lastSpriteIndex;
   static int direction = 1;
   static int inputMask;
   private static long lastTime;
   static int focusIndex;
   private static int nextId;
   private static int bonusTimer = 0;
   private static boolean debugEnabled = false;
   private int actionCount = 0;
   private static boolean soundMuted = false;
   private static int blockSize = Screen.BLOCK_SIZE;
   /**
    * Static fields initialise in textual order, so blockSize must stay above this line. Both
    * divisions are integer: a block size of 32 gives 832 / 32 + 1 = 27 columns, and then 26 / 27 =
    * 0.
    */
   private static int columnCount = 832 / Entity.blockSize + 1;
   private static int cameraX = 26 / Entity.columnCount;
   static int mapWidth = 0;
   private int cameraRange = 0;
   int layer;
   int action2;
   private int frame;
   private int frameDelay;
   static byte baseAction = 0;
   static boolean debugMode = false;
   private static boolean autoPilot = false;
   private static boolean hasStarted = false;
   static boolean cancelled = false;
   static boolean levelDone = false;
   static int pendingEvents = 0;
   private static int delay2 = 2000;
   private static long lastCheck = 2000L;
   private static int bestUnit = -1;
   static int firstActor = 0;
   static int actorCount = 0;
   static boolean debugMode2 = false;
   static boolean blocked = false;
   static boolean alive = true;
   static int[] pixelOffsets = new int[4];
   static int firstHitId = 0;
   static int hitTotal = 0;
   private static byte action = 0;
   private static int targetIndex = -1;
   static int firstTargetId = 0;
   private static int lastTargetX = 0;
   private static int collisionsSeen = 0;
   static boolean attackStarted = false;
   private static int savedA = -1;
   private static int savedB = -1;
   static long attackStartTime = 0L;
   private int actionCounter = 0;
   private Sprite target;
   private int lastAction2;
   private static int gold = 66;
   private static int panelOffset = 106;
   private static int panelWidth = 220;
   private static int jumpSpeed = 7;
   private static int longRange = 40;
   private static int shortRange = 13;
   private static int gravity = 18;
   private static int minOffsetX = 13;
   private static int attackRange = 50;
   private static int retreatLimit = 90;
   private static int colorSlot = 3;
   private static int dropWidth = 66;
   private static int flagIndex = 3;
   private static int listIndex = 3;
   private static int[] frameTable = new int[40];
   static int barrelKills = 0;
   int velX;
   int velY;
   private int drawScaleX;
   private int drawScaleY;
   private int bounceX;
   private int bounceY;
   private static int initialStep = 1;
   private static int effectsSpawned = 0;
   private static int hideTimer = 0;
   boolean dirty;
   private int animTick = 0;
   private int cooldown2 = 0;
   private int bonusCount = 0;

   /**
    * reset() never touches index, so a reused slot keeps the index set here.
    */
   public Entity(int index) {
      this.reset();
      this.index = index;
   }

   /**
    * Returns the entity to a blank state. animFrame = -1 makes the next updateWeights reload the
    * frame bounds; timer starts at 1; state 0 is listed by isOpenKind.
    */
   public final void reset() {
      this.attributes = null;
      this.counters = null;
      this.values = null;
      this.selected = false;
      this.active2 = false;
      this.active = false;
      this.dirty = true;
      this.abilities = 0;
      this.actionCount = 0;
      this.frame = 0;
      this.frameDelay = 0;
      this.action2 = -1;
      this.flags = 0;
      this.health = 0;
      this.drawScaleY = 0;
      this.animFrame = -1;
      this.cooldown = 0;
      this.drawScaleX = 0;
      this.delay = 0;
      this.lastDir = -1;
      this.lastAction2 = 0;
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
      this.cameraRange = 0;
      this.state = 0;
      this.velX = 0;
      this.velY = 0;
      this.bounceX = 0;
      this.bounceY = 0;
      this.timer = 1;
      this.bonusCount = 0;
      this.cooldown2 = 0;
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
      self.drawScaleX = 65536;
      // The char literal is 0x8000, half of 65536.
      self.drawScaleY = '耀';
      self.bounceX = '\uaaaa';
      self.bounceY = 13107;
      
      switch(self.state) {
      case 1:
         self.drawScaleX = 65536;
         self.flags |= 32;
         self.drawScaleY = 52428;
         self.abilities |= 129;
         break;
      case 2:
         self.drawScaleX = 65536;
         self.flags |= 32;
         switch(self.actionType) {
         case 15:
            self.bounceX = 39321;
            self.bounceY = 39321;
            self.drawScaleX = 65536;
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
            self.drawScaleX = 131072;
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
         self.drawScaleX = 65536;
         self.flags |= 32;
         self.bounceX = 65536;
         self.bounceY = 49152;
         self.drawScaleY = 0;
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
         self.drawScaleX = 65536;
         self.flags |= 32;
         self.abilities |= 419;
         break;
      case 23:
         self.drawScaleX = 65536;
         self.flags |= 32;
         self.bounceX = 65536;
         self.bounceY = '耀';
         self.drawScaleY = 0;
         self.abilities |= 2;
         break;
      case 24:
         self.drawScaleX = 65536;
         self.flags |= 32;
         self.bounceX = 39321;
         self.bounceY = 65536;
         self.drawScaleY = 0;
         self.abilities |= 1;
         break;
      case 26:
         self.drawScaleX = 65536;
         self.flags |= 32;
         self.bounceX = 39321;
         self.bounceY = 65536;
         self.drawScaleY = 0;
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
         if(Game.difficulty == 3) {
            worm.health = 75;
         } else {
            worm.health = 100;
         }

         worm.active2 = false;
         worm.selected = false;
         if(!Game.mirrored) {
            worm.setHealth(-1);
         } else {
            worm.setHealth(1);
         }

         worm.setSpriteId(7);
         worm.updateWeights();
         worm.attributes[18] = 0;
         focusIndex = 0;
         worm.dirty = false;
         worm.attributes[15] = -1;
         // Team 0 faces with lastDir 0; any other team gets 1.
         if(worm.attributes[3] == 0) {
            worm.lastDir = 0;
         } else {
            worm.lastDir = 1;
         }

         if(this.attributes[3] == 0) {
            Board.placeWorm(this, this.posX, this.posY);
         }
         break;
      case 2:
         this.attributes = new byte[1];
         this.counters = new short[1];
         this.counters[0] = 0;
         this.lastActionTime = Input.now();
         break;
      case 5:
         this.attributes = new byte[2];
         this.flags |= 64;
         break;
      case 9:
         this.velX = 0;
         this.velY = 0;
         this.values = new int[2];
         this.timer = this.layerFor(this.state);
         break;
      case 10:
         this.values = new int[2];
         this.lastActionTime = 0L;
         break;
      case 11:
         this.layer = 2;
         this.action2 = -1;
         this.attributes = new byte[3];
         this.values = new int[3];
         // These projectile states copy the firing worm's attributes[5] (-1 or 1) as their
         // direction, so Game.activeWorm must not be null here.
         this.attributes[0] = Game.activeWorm.attributes[5];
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
         this.updateWeights();
         this.lastActionTime = Input.now() - Board.timeOffset;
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
         this.action2 = -1;
         this.counters = new short[1];
         this.frame = 109 + Game.tick % 3;
         this.velX = 0;
         this.velY = 0;
         this.actionType = 24;
         this.updateWeights();
         this.lastActionTime = Input.now();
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
         // Returns early, so state 19 skips the timer and updateWeights calls at the end of the
         // method.
         this.setSequence(0);
         return;
      case 20:
         this.layer = 2;
         this.action2 = -1;
         this.attributes = new byte[3];
         this.values = new int[3];
         this.values[2] = 65536;
         this.attributes[0] = Game.activeWorm.attributes[5];
         this.actionType = 9;
         this.updateWeights();
         this.lastActionTime = Input.now() - Board.timeOffset;
         break;
      case 23:
         this.layer = 2;
         this.action2 = -1;
         this.attributes = new byte[2];
         this.values = new int[3];
         this.attributes[0] = Game.activeWorm.attributes[5];
         this.actionType = 9;
         Game.cameraFollow = false;
         this.updateWeights();
         Game.companion = Board.spawn((short)this.index, (byte)2, (byte)1, (byte)1);
         // spawn can return null; the companion is only configured when one was created.
         if(Game.companion != null) {
            Game.companion.attributes[3] = 1;
            Game.companion.setSequence(7);
            Game.companion.setSpriteId(3);
         }

         this.lastActionTime = Input.now() - Board.timeOffset;
         break;
      case 24:
         this.layer = 2;
         this.action2 = -1;
         this.attributes = new byte[3];
         this.values = new int[3];
         this.attributes[0] = Game.activeWorm.attributes[5];
         this.velX = this.attributes[0] * 327680 / 3;
         this.velY = 0;
         this.actionType = 9;
         Game.cameraFollow = true;
         this.updateWeights();
         this.lastActionTime = Input.now();
         break;
      case 26:
         this.layer = 3;
         this.attributes = new byte[3];
         this.values = new int[3];
         this.attributes[0] = Game.activeWorm.attributes[5];
         // 1179648 is 18.0 in 16.16; halved this is a speed of 9 px (589824) in the facing
         // direction.
         this.velX = this.attributes[0] * 1179648 / 2;
         this.velY = 0;
         this.actionType = 31;
         Game.cameraFollow = true;
         this.updateWeights();
         this.lastActionTime = Input.now();
         break;
      case 27:
         this.bounceY = 0;
         this.bounceX = 0;
         this.health = 100;
         this.setSequence(7);
         this.setSpriteId(4);
         Board.setMode(3);
         this.flags &= -65;
         this.flags |= 32;
         this.cooldown2 = 49;
         this.abilities = 163;
         break;
      case 28:
         this.flags &= -33;
         break;
      case 31:
         Entity coin = this;
         (new StringBuffer()).append("coininit called :").append(Board.coinsCollected).append(" total: ").append(Board.coinsTotal).toString();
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
         this.action2 = -1;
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
      this.timer = this.layerFor(this.state);
      this.updateWeights();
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
         this.lastTickTime = Input.now();
      }

   }

   /**
    * Sets the hit box offsets relative to the position: bounds[0] left, [1] top, [2] right, [3]
    * bottom, each in pixels within byte range.
    */
   final void updateWeights() {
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
         SpriteLayer sprites = Game.spriteLayers[this.layer];
         int frameId;
         if(this.action2 >= 0) {
            frameId = sprites.frameFor(this.action2, this.frame);
         } else {
            frameId = this.frame;
         }

         // Bounds are reloaded only when the resolved frame changes; a frame of -1 leaves the
         // previous box in place.
         if(frameId != this.animFrame && frameId != -1) {
            this.animFrame = frameId;
            sprites.loadBounds(frameId, 0, this.flags);

            for(int i = 0; i < 4; ++i) {
               this.bounds[i] = (byte)Game.frameBounds[i];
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
    * Reads one entity record. Every state starts with the cooldown word; unknown states consume
    * only that word. Positions are level coordinates shifted by Board.offsetX/offsetY.
    */
   public final void readState(Writer reader, int state) throws IOException {
      this.cooldown = reader.readWord();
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
         int column = Board.offsetX + reader.readWord();
         int row = Board.offsetY + reader.readWord();
         if(placed == 0) {
            this.posX = column << 16;
            // 6291456 is 96 << 16, so an unplaced worm is parked 96 rows below the board bottom.
            this.posY = (Board.bottomY << 16) + 6291456;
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
         this.setSequence(3);
         this.setSpriteId(sprite);
         this.flags &= -65;
         // Addition binds tighter than the shift, so this is (offsetX + word) << 16.
         this.posX = Board.offsetX + reader.readWord() << 16;
         this.posY = Board.offsetY + reader.readWord() << 16;
         break;
      }
      // No break: barrels fall into the item case, so both share placement.
      case 12:
         ++Board.barrelCount;
         if(Board.firstBarrel == -1) {
            Board.firstBarrel = this.index;
         }
      case 13: {
         // Consumes a byte from the stream; the value is overwritten two lines down by the
         // requested state.
         this.state = reader.read() & 255;
         int column = Board.offsetX + reader.readWord();
         int row = Board.offsetY + reader.readWord();
         // state must be set before updateWeights, which picks the box by state.
         this.state = state;
         this.updateWeights();
         this.setPosition(column << 16, this.findGround(column, row, false) << 16);

         if(state == 13) {
            if(Board.firstItem == -1) {
               Board.firstItem = this.index;
            }

            ++Board.itemCount;
         } else if(state == 12) {
            Board.registerBarrel(this, (byte)1);
         }
         break;
      }
      case 14: {
         this.health = (byte)reader.read();
         int column = Board.offsetX + reader.readWord();
         int row = Board.offsetY + reader.readWord();
         this.updateWeights();
         // State 14 keeps the stored row instead of snapping to the ground.
         this.setPosition(column << 16, row << 16);
         break;
      }
      case 16: {
         Writer source = reader;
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
         this.setSequence(0);
         if(placed == 0) {
            this.flags |= 24;
         } else {
            this.setSpriteId((int)this.attributes[1]);
            this.flags &= -65;
         }

         this.attributes[11] = (byte)reader.read();
         if((reader.read() & 255) == 1) {
            this.flags |= 1;
         }

         byte team = (byte)reader.read();
         int column = Board.offsetX + reader.readWord();
         this.setPosition(column << 16, this.findGround(column, Board.offsetY + reader.readWord(), false) << 16);
         this.updateWeights();
         this.health = this.attributes[11];
         this.state = state;
         this.attributes[3] = team;
         Game.teamCounts[this.attributes[3]]++;
         break;
      }
      default:
         break;
      }

      this.timer = this.layerFor(this.state);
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
    * Only sequences 0 to 30 are accepted; anything else is ignored without error.
    */
   public final void setSequence(int sequence) {
      if(sequence < 31 && sequence >= 0) {
         this.layer = sequence;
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
               for (; !Board.isEmpty(column, row + offset) && row + offset > 0; offset--) {}
         }
         return row + offset;
      } else {
         switch (this.state) {
            case 1:
               for (; !this.isBlocked(column << 16, row + offset << 16) && row + offset < Board.mapHeight; offset++) {}
               break;
            default:
               for (; Board.isEmpty(column, row + offset) && row + offset < Board.mapHeight; offset++) {}
         }
         // If nothing solid is found, the scan stops at Board.mapHeight, giving mapHeight - 1.
         return row + offset - 1;
      }
   }

   /**
    * Per-state value used for timer. Worms of kind 14 or 17 get 6, others 2. State 5 gets 1 only
    * on layer 3 with action2 in 1 to 12, 16 or 17.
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
            return this.layer == 3 && (this.action2 >= 1 && this.action2 <= 12 || this.action2 == 16 || this.action2 == 17)?1:5;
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

}
