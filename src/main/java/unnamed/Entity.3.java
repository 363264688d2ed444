package unnamed;

public final class Entity implements Screen
{
     int state;          // current state
     int index;           // index in entity list
     int cooldown;
     /**
      * Bit 16 hides drawing, bit 128 forces an animation restart, and bits 8 and 16 block the
      * actions in updateAction.
      */
     int flags;           // low three bits are passed on as draw flags
     int posX;           // position in map (x,y) in 65536's
     int posY;
     int timer;
     long lastActionTime; // last time an action was performed
     byte[] attributes;    // variable attributes
     short[] counters;
     int[] values;
     byte kind;        // type of entity
    private byte actionType;  // action to be executed
    int health;
    boolean active2;

    static int spawnCount = 0;
    static boolean paused;
    static int direction = 1, selectedGroup;
    private static int bonusTimer = 0;
    private static boolean debugEnabled = false;
     int layer;
     int action2;             // the animation to display
    private int frame;
    private int frameDelay;        // delay until the next frame
    private static int delay2 = 2000;
    private static long lastCheck = 2000L;
    static int firstActor = 0, actorCount = 0, firstHitId = 0, hitTotal = 0;
    private static int targetIndex = -1;
    static long attackStartTime = 0L;
    private Sprite target;
    private int lastAction2;
    /**
     * This is the attributes slot that picks the colour in state 200.
     */
    private static int colorSlot = 3;
     int velX; // velocity towards east/west
     int velY; // velocity towards north/south
    
    static void spawnUnit( int hp, int count, int x, int y, byte action, boolean lookup )
    {
        // x and y set the velocity, and hp and count are passed to setPosition. updateTarget runs
        // after actionType is set.
        Entity ai1 = World.allocEntity( 2 );
        ai1.actionType = action;
        ai1.updateTarget();
        ai1.velX = x;
        ai1.velY = y;
        ai1.setPosition( hp, count );
        if( lookup )
            World.setFocus( ai1.index );
        return;
    }

    final void updateAction(int i, int strength)
    {
        switch(this.state)
            {
            case 1:
                if((flags & 24) != 0)
                    break;
                if(isBusy()) {
                    break;
                }
                attack(i, strength);
                if(Game.selectedIndex == -1)
                    break;
                // selectedIndex was checked against -1 before it is used as an index.
                // hostileSelected is set only when isMismatch is false, a player exists, and this
                // entity is not the player.
                if(isMismatch(attributes[3], World.entities[Game.selectedIndex].attributes[3]) || Game.player == null || this == Game.player)
                    break;
                Game.hostileSelected = true;
                break;

            case 9:
            case 14:
                // These states are removed regardless of strength.
                this.health = 0;
                World.removeEntity(index);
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
                this.setSequence(0);
                this.action2 = -1;
                setSpriteId(this.attributes[1]);
                updateWeights();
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
            World.setFocus(index);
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
        if(Game.highlightedIndex != -1 && Game.highlightedIndex == index && World.entities[Game.highlightedIndex].state == 1 && World.entities[Game.highlightedIndex].values[9] > 0) 
            return 6;
        return 200;
    }
    
    private void updateAi()
    {
        // Game.player must be non-null here. The scan covers only routeStart up to routeStart +
        // routeCount - 1.
        if(Game.player.attributes[12] == 0)
        {
            Entity ai1 = this;
            boolean flag = false;
            int l = World.routeStart;
            do
            {
                if(l >= World.routeStart + World.routeCount)
                    break;
                Entity ai2;
                if(World.entityActive[l] == 1 && 
                        (ai2 = World.entities[l]) != null && ai2.state == 1
                        && !ai2.isBusy() && ai2.attributes[3] == 0 && 10 > Math.abs(ai2.posX - ai1.posX) >> 16)
                {
                    flag = true;
                    break;
                }
                l++;
            } while(true);
            if(flag)
                performAction(posX >> 16, posY >> 16, 9);
        } else if(state == 11 && Game.frameCount - Game.lastInputFrame > 6 && Device.keyPressed(4112)){
            if(attributes[2] == 0)
            {
                performAction(posX >> 16, posY >> 16, 9);
                return;
            } else if(attributes[2] == 1)
            {
                Entity ai1 = World.allocEntity(20);
                Game.rideStarted = true;
                // 1572864 is 24 << 16, so the new entity starts 24 units above this one. The
                // position is read before this entity is removed.
                ai1.setPosition(posX, this.posY - 1572864);
                World.setFocus(ai1.index);
                ai1.attributes[2] = 1;
                World.removeEntity(index);
                Game.rideEntity = ai1;
                Game.selectionActive = false;
                Game.lastInputFrame = Game.frameCount;
                return;
            }
        }
        if(state == 20 && attributes[2] == 1)
        {
            if(Device.keyPressed(4112) && Game.frameCount - Game.lastInputFrame > 6)
            {
                attributes[2] = 2;
                velX = 0;
                velY = 0;
                frame = 79;
                World.removeFlaggedEntities();
                Game.lastInputFrame = Game.frameCount;
                return;
            }
            boolean flag1 = Device.keyHeld(2565);
            boolean flag2 = Device.keyHeld(40970);
            if(this.posY > 0)
                debugEnabled = false;
            // debugEnabled latches the first frame spent above the top edge. It is cleared once
            // posY is positive again, and posY of exactly 0 leaves it as it is.
            if(this.posY < 0 && !debugEnabled)
            {
                bonusTimer = Game.frameCount;
                debugEnabled = true;
            }
            // This finishes only after more than 24 consecutive frames with negative posY.
            if(this.posY < 0 && Game.frameCount - bonusTimer > 24)
            {
                debugEnabled = false;
                finishAction(false);
            } else
            {

                if(attributes[0] == 1)
                {
                    if(flag1)
                        values[2] += 3640;
                    if(flag2)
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
                    if(flag1)
                        values[2] -= 3640;
                    if(flag2)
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
                int i2;
                // An angle in values[2] of 0..65536 maps to 0..180 degrees. For example, 32768
                // gives 90. Each 3640 step above is about 10 degrees (3640 * 180 / 65536 = 9.998).
                int j2 = Game.sin(i2 = values[2] * 180 >> 16);
                int k = Game.cos(i2);
                // The product is done in long so that j2 * 393216 cannot overflow int. The shift
                // by 16 leaves j2 * 6. attributes[0] is 1 or -1 and mirrors the east/west
                // direction.
                velX = attributes[0] * (int)((j2 * 393216L) >> 16);
                velY = (int)((k * 393216L) >> 16);

                // (values[2] << 2) / 65536 is 0..4, so the frame lands in 147..156 and odd frames
                // alternate on each game frame. For example, 32768 gives 147 + (4 - 2) * 2 = 151,
                // plus 0 or 1. 65536 gives 147 or 148.
                int i1 = 147 + ((4 - (values[2] << 2) / 65536) << 1) + Game.frameCount % 2;
                if(attributes[0] == 1)
                    flags |= 1;
                else
                    flags &= -2;
                frame = i1;
            }
            return;
        }
    }
    final void draw(Graphics graphics) {
        int i = 0 + (posX >> 16) - World.cameraX; //draw xofset
        int i1 = 0 + (posY >> 16) - World.cameraY; //draw yofset
        // Flag 16 hides the entity, as does state 0.
        if(state == 0 || (flags & 16) != 0)
            return;
        FontRenderer.setGraphics(graphics);
        SpriteSheet.setGraphics(graphics);
        SpriteSheet ac1 = Game.spriteSheets[layer];
        int i2 = flags & 7;
        switch(state) {
            default:
                // Layer 0 is never drawn in the default case. A negative action2 selects the draw
                // call without an animation id.
                if(layer > 0){
                    if(action2 >= 0)
                        ac1.drawFrame(action2, frame, i, i1, i2);
                    else
                        ac1.drawFrame(frame, i, i1, i2);
                }
                return;
            case 1:
                drawUnit(graphics);
                return;
            case 2:
            case 25:
                if(actionType == 22 && velX > 0)
                    i2 = 1;
                if(layer > 0)
                {
                    if(action2 >= 0) {
                        ac1.drawFrame(action2, frame, i, i1, i2);
                    } else {
                        ac1.drawFrame(frame, i, i1, i2);
                    }
                }
                break;
            case 4:
                ac1.drawFrame(4, i, i1, i2);
                break;

            case 7:
                break;
            case 10:
                if(Game.hudHidden || Game.isMenuOpen())
                    break;
                FontRenderer.setFont(Game.smallFont);
                switch(values[0]) {
                    case 0:
                        Game.textBuffer.clear();
                        Game.textBuffer.append(" + ");
                        if(Game.gameMode == 3)
                            Game.textBuffer.append(1);
                        else
                            Game.textBuffer.append(25);
                        Game.drawText(Game.textBuffer, i - 25, i1, 24);
                        // i1 - -15 is i1 + 15.
                        Game.spriteSheets[10].drawFrame(26, i, i1 - -15, 0);
                        break;
                    case 1:
                        Game.textBuffer.clear();
                        Game.textBuffer.append(" - ");
                        Game.textBuffer.append(values[1]);
                        Game.drawText(Game.textBuffer, i - 25, i1, 24);
                        Game.spriteSheets[10].drawFrame(26, i, i1 - -15, 0);
                        break;
                    case 2:
                        // values[1] is used as a frame index into sheet 1 and as a skill number,
                        // so only 0..35 is drawn.
                        if(values[1] < 36 && values[1] >= 0)
                        {
                            Game.textBuffer.clear();
                            Game.textBuffer.append("+ 1X|");
                            Game.textBuffer.append(Game.skillName(values[1]));
                            Game.drawText(Game.textBuffer, i, i1, 100, 1);
                            Game.spriteSheets[1].drawFrame(values[1], i, i1 - 15, 0);
                        }
                        break;
                    case 3:
                        Game.textBuffer.clear();
                        Game.textBuffer.append(values[1]);
                        Game.drawText(Game.textBuffer, i - 25, i1 - -17, 24);
                        Game.spriteSheets[10].drawFrame(25, i, i1 + 33, 0);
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
                        Game.drawText(Game.textBuffer, i - 25, i1, 24);
                        Game.spriteSheets[10].drawFrame(26, i, i1 - -15, 0);
                        break;
                }
                break;
            case 14:
                ac1.drawFrame(4, i, i1, i2);
                return;
            case 11:
            case 20:
            case 24:
            case 26:
                ac1.drawFrame(frame, i, i1, i2);
                return;
            case 15:
                ac1.drawFrame(frame, i, i1, i2);
                break;
            case 16: 
                break;
            case 19: {
                int iX = 0 + (posX >> 16) - World.cameraX, iY = 0 + (posY >> 16) - World.cameraY;
                int i6 = flags & 7;
                Game.spriteSheets[layer].drawFrame(action2, frame, iX, iY, i6);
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
    
    private int computeFacing(int distance1, int i)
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
        int j = Game.angle(distance1 >> 16,i >> 16);
        // For j within plus or minus 180 degrees, k is 0..10. For example, j = 90 gives 5. The
        // cases below offset k into a block of frames.
        int k = (180 - Math.abs(j)) / 17;
        int l = Game.distance(distance1 >> 16,i >> 16);
        // At zero distance with a nonzero second coordinate, every action type except 1 gets -1.
        if(actionType != 1 && l == 0 && (i >> 16) != 0)
            return -1;
        switch(actionType)
        {
           default:
            break;

        case 5:
            // For 1000 ms after lastActionTime, the frame cycles through 34..41 instead of
            // following the angle.
            if(actionType == 5 && Device.currentTime() - lastActionTime < 1000L)
                k = 34 + Game.frameCount % 8;
            else
                k += 34;
            // A non-negative angle sets bit 0, which is passed on as a draw flag.
            if(j > -1)
                flags |= 1;
            else
                flags &= -2;
            break;

        case 0:
        case 4:
            k += 45;
            if(j > -1)
                flags |= 1;
            else
                flags &= -2;
            break;

        case 1:
            k += 22;
            break;

        case 11:
            k += 159;
            break;

        case 13:
            k = 158;
            break;

        case 15:
            k += 96;
            break;

        case 21:
            k = 181;
            break;
        case 22:
            k = 12 + Game.frameCount % 3;
            break;

        case 18:
            k += 187;
            break;

        case 17:
            k += 85;
            break;

        case 6:
            k += 124;
            break;

        case 7:
            k = 123;
            break;
        }
        return k;
    }
    
    public final void setSpriteId(int i)
    {
        // Flag 128 forces a restart even when the same sprite id is asked for. Otherwise an
        // unchanged id keeps the running animation.
        if(i == this.action2 && (this.flags & 128) == 0) {
            return;
        }
        this.action2 = i;
        this.frame = 0;
        // action2 and frame must already be set, because the delay is looked up for the new
        // animation's first frame.
        this.frameDelay = Game.spriteSheets[this.layer].frameDuration(this.action2, this.frame);
        // This clears bit 128, so the forced restart is used once.
        this.flags &= 0xffffff7f;
        this.updateWeights();
        return;
    }

    public final boolean isReady()
    {
        if(this.action2 < 0)
            return true;
        // Flag 128 makes the entity count as ready even while a frame delay is still pending.
        if(this.frameDelay != 0 && (this.flags & 128) == 0)
            return false;
        else
            return true;
    }
    
    final void handleEvent(byte subaction)
    {
        Entity ai1 = this;
        if(index < World.routeStart || ai1.index > World.routeStart + World.routeCount)
            return;
        // The subaction is stored even when no case below handles it. attributes[1] is reset to -1
        // on every call.
        ai1.attributes[0] = subaction;
        ai1.attributes[1] = -1;
        switch(ai1.attributes[0]) {
            default:
                return;

            case 39:
                ai1.setAction((byte) 4);
                break;

            case 49:
                // This picks a new shared delay within 42500..43500.
                delay2 = Game.randomRange(42500, 43500);
                break;

            case 40:
                ai1.setAction((byte) 25);
                ai1.attributes[15] = 34;
                ai1.lastActionTime = Device.currentTime();
                break;

            case 50:
                lastCheck = Device.currentTime();
                Game.player.attributes[0] = 50;
                break;

            case 42:
                ai1.attributes[15] = 14;
                ai1.executeAction(14);
                paused = false;
                break;

            case 35:
                ai1.lastAction2 = -1;
                // The player's attributes[3] decides whether firstHitId or hitTotal is passed on.
                if(Game.player.attributes[3] == 1)
                    chooseTarget(firstHitId);
                else
                    chooseTarget(hitTotal);
                ai1.target = null;
                break;
        }
    }
}
