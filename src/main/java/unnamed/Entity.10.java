package unnamed;

// Game entity class
public final class Entity implements Screen {
  int state;
  int index; // Array index
  int cooldown;
  int flags; // Behavior flags
  private int abilities; // Bit mask of entity kinds this entity collides with
  int posX; // Position X (fixed point)
  int posY; // Position Y (fixed point)
  int timer;
  byte[] attributes;
  short[] counters;
  int[] values;
  byte[] bounds = new byte[4]; // Collision bounds
  byte kind;
  private byte actionType;
  int health; // Health points
  private int delay;
  boolean active2;
  static int spawnCount = 0;
  boolean selected;
  private static int accumulator;
  static int targetX;
  static int targetY;
  static Entity firstUnit;
  static int direction = 1;
  static int inputMask;
  private static long lastTime;
  static int focusIndex;
  int layer;

  static boolean DEBUG = false;
  private static boolean autoPilot = false;
  private static long lastCheck = 2000L;
  static int firstActor = 0;
  static int actorCount = 0;
  private static byte action = 0;
  private static int targetIndex = -1;
  static long attackStartTime = 0L;
  private Projectile target;

  private static int gold = 66;
  static int barrelKills = 0;
  int velX;
  int velY;

  private void chooseMove(byte fkey) {
    int attack = Game.attackIndex[fkey][0];
    int rangeA = Game.attackData[attack][0];
    int weight = Game.attackData[attack][1];

    Projectile targetProj = target;

    // For action 21, World.entities[targetIndex] must be valid; targetIndex starts at -1.
    if (Game.player.attributes[12] == 0 && action == 21) {
      final int targetPosX = World.entities[targetIndex].posX;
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

      target = evaluateMove(fkey, myX, myY, direction, rangeA, weight);

      if (target == null) {
        // The third call in this branch that finds no attack fires event 40 instead of starting
        // another approach.
        if (++barrelKills == 3) {
          handleEvent((byte) 40);
          return;
        }

        action = 3;
        if (Game.player.posX > World.entities[targetIndex].posX) {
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
        if (((proj = evaluateMove(fkey, selfX, selfY, direction, rangeA, weight)) != null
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
  private Projectile evaluateMove(byte fkey, int targetX, int targetY,
                                  int direction, int velX, int velY) {
    final Projectile proj = new Projectile();
    proj.type = fkey;
    proj.score = 0;
    proj.penalty = 0;
    proj.mode = 3;
    proj.x = targetX;
    proj.y = targetY;
    proj.dir = direction;
    // The parameters velX and velY hide the fields of the same names and are stored as rangeA and
    // weight.
    proj.rangeA = velX;
    proj.weight = velY;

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

    final int totalDamage = dam.weight;
    int score = 0;
    int penalty = 0;
    // Only the route range from World.routeStart is scored, and this entity is skipped.
    for (int i = World.routeStart; i < World.routeStart + World.routeCount; i++) {
      if (World.entityActive[i] != 1) {
        continue;
      }

      final Entity aggroTarget;
      if ((aggroTarget = World.entities[i]) == null) {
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
        Game.vec[0] = aggroTarget.posX - dam.x;
        Game.vec[1] = aggroTarget.getCenterY() - dam.y;

        if (Game.length(Game.vec) >> 16 < w) {
          hit = true;
        }
      }

      if (!hit) {
        continue;
      }

      // A hit on the same team adds five times the weight to the penalty; only other-team hits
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
  private Projectile buildChain(byte fkey, int srcX, int srcY, int dstX,
                                int dstY, int dirX, int dirY, int iter,
                                int radius, int level, int upgradeCostA,
                                boolean msg) {
    final int tri = (iter * (iter + 1)) / 2;
    // The start step is chosen so the per-step additions of dirX and dirY still end near dstX;
    // with iter = 4, tri is 10. iter must be non-zero or this division throws.
    final int nStepX = ((dstX - srcX) - (dirX * tri)) / iter;
    final int nStepY = ((dstY - srcY) - (dirY * tri)) / iter;

    final Projectile proj = new Projectile();
    proj.velX = nStepX;
    proj.velY = nStepY;

    Projectile dam = proj;

    int stepX = proj.velX;
    int stepY = dam.velY;
    Game.vec[0] = stepX;
    Game.vec[1] = stepY;

    int distance = Game.length(Game.vec);
    int angle;
    int dir;
    int deg;
    // atan2 angles run 0..65535 per turn; the half at or above 32768 faces left. Angle 49152 gives
    // deg 32768, which is 90 degrees.
    if ((angle = Game.atan2(Game.vec[0], -Game.vec[1])) >= 32768) {
      deg = angle - 32768 << 1;
      dir = -1;
    } else {
      deg = 32768 - angle << 1;
      dir = 1;
    }

    int degrees = deg * 180 >> 16;

    // Game.attackSpeed(fkey) must be non-zero.
    int angleDist = (int) (((long) (distance * 100) << 16) /
                           Game.attackSpeed(fkey));

    int sinX = dir * Game.sin(degrees);
    int cosY = Game.cos(degrees);

    dam.dir = dir;
    dam.angle = deg;
    dam.speed = angleDist;
    dam.velX = (int) ((long) sinX * distance >> 16);
    dam.velY = (int) ((long) cosY * distance >> 16);

    int speed = proj.speed;
    int headingDeg;
    int sin = Game.sin(headingDeg = proj.angle * 180 >> 16);
    int cos = Game.cos(headingDeg);
    final int startRange = getInitialOffset(fkey);
    int startDX = proj.dir * (int) ((long) startRange * sin >> 16);
    int startDY = (int) ((long) startRange * cos >> 16);
    int startX = srcX + startDX;
    int startY = srcY + startDY;
    int moveX = proj.velX;
    int moveY = proj.velY;

    final int moveStep;
    // Keys 1, 7 and 19 probe terrain with an 8 px cross; the others use 2 px.
    switch (fkey) {
    case 1:
    case 7:
    case 19:
      moveStep = 16;
      break;
    default:
      moveStep = 4;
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
        if (World.hasCollisionCross(interm[0] >> 16, interm[1] >> 16,
                moveStep / 2, moveStep / 2)) {
          collided = true;
          break;
        }
      }

      collX = interm[0] >> 16;
      collY = interm[1] >> 16; // store data for the last point

      moveX += dirX;
      moveY += dirY;
    }

    // Null when the throw never hits anything and msg is false, or when msg is true and it hits
    // more than two steps before iter.
    if (numIter <= 0 || (!collided && !msg) || (collided && msg && numIter < iter - 2)) {
      return null;
    }

    dam.type = fkey;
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
    dam.rangeA = level;
    dam.weight = upgradeCostA;

    Projectile dam2 = dam;
    Entity entity = this;

    int cenX = dam2.hitX;
    int cenY = dam2.hitY;
    int d2 = 0;
    int d3 = 0;

    // skip when there is no splash radius
    if (dam2.range != 0) {
      int damageStart = dam2.rangeA;
      final int damageEnd = dam2.weight;

      // check all objects in the area of propagation
      for (int i = World.routeStart; i < World.routeStart + World.routeCount;
           i++) {
        if (World.entityActive[i] != 1) {
          continue;
        }

        final Entity aggro = World.entities[i];

        if (aggro.state != 1) {
          continue;
        }

        final int thatX = aggro.posX;
        final int thatY = aggro.posY;
        // get distance from the point of impact to the entity
        Game.vec[0] = thatX - cenX;
        Game.vec[1] = thatY - cenY;

        int dist = Game.length(Game.vec);
        if (dist <= dam2.range) {
          // interpolate the damage between the start and end values by distance
          int damage = (damageStart << 16) +
                       (int) ((long) (damageEnd - damageStart << 16) *
                              (int) (((long) dam2.range - dist << 16) / dam2.range) >> 16);
          // ignore too low damages
          if (damage >> 16 <= 0) {
            continue;
          }

          // Damage is scaled by the entity's vertical distance from World.groundLevel; 6553600 is
          // 100.0 in 16.16 fixed point.
          damage = (int) (((long) damage << 16) /
                          (Game.mulFixed(
                               (6553600 - Math.abs((World.groundLevel << 16) - thatY)) / 100,
                               131072) + 65536));

          int factor = 0;
          // Same team adds three times the damage to the penalty; the other team adds to the
          // score, doubled when the target has attributes[12] == 1.
          if (!isMismatch(entity.attributes[3], aggro.attributes[3])) {
            factor = factor + 2;
          }

          if (factor != 0) {
            d3 = d3 + damage * (factor + 1);
          } else {
            if (aggro.attributes[12] == 1) {
              damage <<= 1;
            }
            d2 += damage;
          }
        }
      }
      dam2.score = d2;

      dam2.penalty = d3;
    }

    return proj;
  }

  // Moves by (velX, velY) one tile at a time; stops in front of the first
  // blocking entity, stores the blocked side in fList[0] and returns that entity
  private Entity findHit(int[] fList) {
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

        Entity con;

        if ((con = findUnitAt(sx, ty)) != null) {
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
          fList[0] = fside;

          return con;
        }

        cx = sx;

        // The minor axis is interpolated by the share of the major-axis distance already covered.
        // dx is non-zero here, because a move that stays in one tile returned above.
        if (((ty = (int) ((long) (yd - sy) *
                   (int) (((long) dx - Math.abs(xd - sx) << 16) / dx) >> 16) + sy)
                & ~0xFFFF) != (cy & ~0xFFFF) &&
            (con = findUnitAt(sx, ty)) != null) {
          if (yd < sy) {
            fside = 2;
            fpos = cy & ~0xFFFF;
          } else {
            fside = 3;
            fpos = (cy & ~0xFFFF) + 65536 - 1;
          }

          setPosition(cx, fpos);
          fList[0] = fside;

          return con;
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

        Entity con;

        if ((con = findUnitAt(tx, sy)) != null) {
          if (dir < 0) {
            fside = 2;
            fpos = cy & ~0xFFFF;
          } else {
            fside = 3;
            fpos = (cy & ~0xFFFF) + 65536 - 1;
          }

          setPosition(cx, fpos);
          fList[0] = fside;

          return con;
        }

        cy = sy;

        if (((tx = (int) ((long) (xd - sx) *
                   (int) (((long) dy - Math.abs(yd - sy) << 16) / dy) >> 16) + sx)
                & ~0xFFFF) != (cx & ~0xFFFF) &&
            (con = findUnitAt(tx, sy)) != null) {
          if (xd < sx) {
            fside = 0;
            fpos = cx & ~0xFFFF;
          } else {
            fside = 1;
            fpos = (cx & ~0xFFFF) + 65536 - 1;
          }

          setPosition(fpos, cy);
          fList[0] = fside;

          return con;
        }

        cx = tx;
      }
    }

    setPosition(xd, yd);
    return null;
  }

  private Entity findUnitAt(int x, int y) {
    for (int i = 0; i < World.entityLimit; i++) {
      if (World.entityActive[i] != 1) {
        continue;
      }

      final Entity aggro = World.entities[i];

      if (state == 2 && actionType == 4 && autoPilot) {
        // 9830400 is 150.0 in 16.16, the same 150 pixels as the targetY test; this branch does not
        // skip this entity itself.
        if (targetY - (y >> 16) <= 150 ||
            canAttack(aggro, x, y + 9830400)) {
          return aggro;
        }
      } else if (aggro != this && canAttack(aggro, x, y)) {
        return aggro;
      }
    }

    return null;
  }

  final boolean canAttack(Entity entity, int checkX, int checkY) {
    // Both sides must have flag 0x20 set, otherwise nothing ever collides.
    if ((flags & 0x20) != 0 && entity != null &&
        (entity.flags & 0x20) != 0) {
      int entityType;
      final int actorType = abilities;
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

      if ((actorType & entityType) != 0) {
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
          return World.hasCollisionRect(xx, yy, w, h);
        }
        return Game.intersects((entity.posX >> 16) + entity.bounds[0],
                (entity.posY >> 16) + entity.bounds[1],
                entity.bounds[2] - entity.bounds[0],
                entity.bounds[3] - entity.bounds[1], xx, yy, w, h);
      }
    }

    return false;
  }

  private void attachTo(Entity target, int direction) {
    switch (state) {
    case 1: {
      boolean collide = true;
      if (target.state == 9 && this == Game.player && kind != 12 &&
          kind != 6 && kind != 11) {
        collide = false;
      }

      if (collide) {
        switch (kind) {
        case 7:
        case 10:
        case 21:
          if (direction == 2) {
            stopMotion();
            return;
          }
          if (direction == 3) {
            // A failed move one unit down turns this entity into kind 8.
            if (!setPosition(posX, posY + 65536)) {
              setKind((byte) 8);
              stopMotion();
              return;
            }
            setPosition(posX, posY);
            break;
          }
          if (velY > -65536) {
            if (!setPosition(posX, posY + 65536)) {
              setKind((byte) 8);
              return;
            }
            setPosition(posX, posY);
          }
          break;
        default:
          break;
        }

        // bounceOff runs only when the target does not take care of the collision itself.
        if (!target.resolveCollision(this, direction)) {
          bounceOff(target, direction);
        }
      }

      if ((kind == 11 || kind == 6 || kind == 12) && direction != 2) {
        setKind((byte) 12);
      }

      // the player picks up items it touches
      if (this == Game.player && kind != 12 && kind != 6 && !isBusy()) {
        if (target.state == 9) {
          // A values[0] of -1 heals 25, -2 is a score bonus given only in gameMode 1 with
          // attributes[12] == 1, and 0..35 is an inventory slot.
          if (target.values[0] == -1) {
            health += 25;
            if (Game.player.selected) {
              Game.player.selected = false;
              Game.player.active2 = false;
            }
            World.spawn(0, posX >> 16, posY >> 16);
            World.remove(target.index);
          } else if (target.values[0] == -2) {
            if (Game.gameMode == 1 && attributes[12] == 1) {
              Entity pickup;
              (pickup = World.spawn(3, posX >> 16, posY >> 16)).timer = 6;
              pickup.values[1] = 50;
              Game.addScore(50);
              World.remove(target.index);
            }
          } else if (target.values[0] < 36) {
            // A slot holding -1 is never raised, and item 18 is counted only when attributes[12]
            // is non-zero.
            if (Game.inventory[attributes[3]][target.values[0]] != -1 &&
                (attributes[12] != 0 || target.values[0] != 18)) {
              Game.inventory[attributes[3]][target.values[0]]++;
            }
            if (attributes[12] == 1 && Game.gameMode == 1) {
              Game.collected[target.values[0]]++;
            }
            Entity pickup;
            (pickup = World.spawn(2, posX >> 16, posY >> 16)).values[1] = target.values[0];
            pickup.timer = 6;
            World.remove(target.index);
          }
          if (attributes[12] == 1 && !Game.isActive()) {
            Game.pickupCount++;
            return;
          }
        } else if (target.state == 31 && Game.gameMode == 1 &&
                   attributes[12] == 1) {
          Entity pickup;
          (pickup = World.spawn(3, posX >> 16, posY >> 16)).timer = 6;
          pickup.values[1] = 10;
          Game.addScore(10);
          World.remove(target.index);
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
          if (!target.resolveCollision(this, direction)) {
            bounceOff(target, direction);
            return;
          }
          return;

        case 4:
          // With autoPilot on, touching anything ends action 4.
          if (autoPilot)
            finishAction(true);
          if (target.state == 2 && target.actionType == 4) {
            return;
          }
          break;

        case 11:
          finishAction(true);
          moveTo2(posX, posY);
          return;

        default:
          break;
      }

      moveTo2(posX, posY);
      return;

    case 11:
      return;

    case 20:
      moveTo2(posX, posY);
      return;

    case 23:
      return;

    case 26:
      return;

    default: {
      if (!target.resolveCollision(this, direction)) {
        bounceOff(target, direction);
      }
      break;
    }

    }
  }
}
