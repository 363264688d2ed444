package unnamed;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Random;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * The central all-static class: shared state, tables, maths helpers, the match set-up
 * (startMatch) and the 50 ms frame step (frame). Positions are 16.16 fixed point, trig takes whole
 * degrees and returns 16.16, time runs in ticks of 50 ms and timestamps in ms.
 */
public final class Game {

    // ---------------------------------------------------------------------------------------
    // Screen, tile ring buffer, sprites, fonts

    static int screenWidth = Config.SCREEN_WIDTH;
    static int screenHeight = Config.SCREEN_HEIGHT;
    /** The tile ring buffer is one 32 px tile wider and taller than the screen on each side. */
    static int tileColumns = screenWidth / 32 + 2;
    static int tileRows = screenHeight / 32 + 2;
    static int tileSurfaceWidth = tileColumns * 32;
    static int tileSurfaceHeight = tileRows * 32;
    static BufferedImage tileImage = new BufferedImage(tileSurfaceWidth, tileSurfaceHeight, BufferedImage.TYPE_INT_RGB);
    static Surface tileSurface = new Surface(tileImage);
    /** Sprite sheets by slot (0..16 game, 17+ team bases, 21..25 textures, 26..30 ground). */
    static SpriteSheet[] layers = new SpriteSheet[31];
    /** left, top, right, bottom of the last frame measured by SpriteSheet.loadBounds. */
    static final int[] spriteBounds = new int[4];
    static int[] minimapPixels = new int[170 * 64];
    static BufferedImage minimapImage;
    static int minimapTop = 0;
    static Font smallFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    static Font scoreFont = new Font(Font.SANS_SERIF, Font.BOLD, 12);
    static Font firstTeamFont = new Font(Font.SANS_SERIF, Font.BOLD, 10);
    static Font secondTeamFont = new Font(Font.SANS_SERIF, Font.BOLD, 10);
    static Font thirdTeamFont = new Font(Font.SANS_SERIF, Font.BOLD, 10);
    static TextBuffer textBuffer = new TextBuffer();
    static TextBuffer scoreLabel = new TextBuffer();
    /** The surface of the frame being drawn; text goes there. */
    private static Surface screen;

    // ---------------------------------------------------------------------------------------
    // Game state, turn and timers

    /** Top state: 7 while a match runs. */
    private static int state = 0;
    static int subState = 0;
    static int gameState = 0;
    static int turnState = 0;
    static int turnPhase = 0;
    static int menuState = 0;
    static int nextState;
    static int tick;
    static int lastInputFrame;
    static long lastFrameTime;
    static int lastTargetX;
    /** Shots/actions used by the current worm this turn. */
    static int turnCount;
    static boolean turnBusy;
    static boolean showHints;
    static boolean actionLocked;
    static boolean retreating;
    static boolean retreatBlocked;
    static boolean retreatSkipped;
    /** Retreat time in seconds after a shot. */
    static int retreatTime = 5;
    static int turnTimer;
    static int turnTime;
    static int roundCounter;
    static boolean roundEnded;
    static int endTimer;
    static int endReason;
    static boolean firstDeathSeen;
    static boolean deathProcessed;
    static int deathStage;
    static boolean hasTarget;
    static boolean targetLeft;
    /** True from the end-of-turn request until the next turn starts. */
    private static boolean turnEnding;
    private static int waitTicks;
    private static int settleTicks;

    // ---------------------------------------------------------------------------------------
    // Teams and worms

    /** The worm whose turn it is, and its entity index. */
    static Entity player;
    static int playerIndex = -1;
    static int currentTeam;
    /** Worms per team; worms are numbered from entity 1 in team order. */
    static int[] spawnCounts = { 4, 4, 0 };
    static int[] teamCounts = new int[3];
    static int[] teamCurrentWorm = new int[3];
    static int[] teamHealth = new int[3];
    static int[] previousTeamHealth = new int[3];
    static int[] healthDrainRate = new int[3];
    static int maxTeamHealth;
    static boolean healthAnimating;
    static long healthAnimStart;
    static int[] teamScores = new int[3];
    static int[] rescueCounts = new int[3];
    static final int[] paletteColors = { 0xD03030, 0x3050D0, 0x30A030, 0xD0B020, 0xA040C0 };
    static final int[] paletteLight = { 0xF08080, 0x8098F0, 0x80D080, 0xF0E080, 0xD090E0 };
    static final int[] paletteDark = { 0x801818, 0x182880, 0x186018, 0x806010, 0x602070 };
    static int[] teamColor = { paletteColors[0], paletteColors[1], paletteColors[2] };
    static int[] teamColorLight = { paletteLight[0], paletteLight[1], paletteLight[2] };
    static int[] teamColorDark = { paletteDark[0], paletteDark[1], paletteDark[2] };
    static int opponentColor = 0;
    /** Per team: grave animation, kind-24 animation, palette index. */
    static int[] spriteIds = { 0, 1, 2 };
    static int[] altSpriteIds = { 0, 1, 2 };
    static int[] teamPriorities = { 0, 1, 2 };
    static Entity companion;
    static int selectedIndex = -1;
    static int highlightedIndex = -1;
    static int activeRoute = -1;
    static int teamId = -1;
    static boolean hostileSelected;
    static int lastHit;
    static boolean mirrored;
    static int offsetA;
    static int offsetB;
    static boolean alarmRaised;
    static int alertLevel;
    static boolean pursuit;
    static boolean playerFault;
    static int playerLosses;
    static int enemyLosses;
    static int pickupCount;
    static int rescueTicks;
    static int savedCount;

    // ---------------------------------------------------------------------------------------
    // Weapons, projectile table, wind

    /**
     * Projectile/explosion rows: 0 damage at the edge, 1 damage at the centre, 2 crater radius,
     * 3 blast radius (px), 4 gravity (16.16), 5 wind factor (16.16), 6 timed fuse.
     */
    static final int[][] attackData = new int[35][];
    /** Weapon id -> row of attackData, in column 0. */
    static final int[][] attackIndex = new int[36][1];
    /** Ammo per team and weapon: -1 unlimited, 0 none. */
    static int[][] teamWeapons = new int[3][36];
    static final int[] baseWeapons = {
        -1, -1, 1, -1, 1, 1, 2, 2, 2, 1, 1, 1, 2, 2, 1, -1, 1, 1,
        1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, -1, -1 };
    static int[] bonusWeapons = new int[36];
    static int[] extraWeapons = new int[36];
    static int[] sharedStock = new int[36];
    static int[] collected = new int[36];
    /** Crate weapons in unlock order; a tier draws from the first crateTierSizes[tier]. */
    static final int[] crateWeapons = { 6, 7, 12, 13, 2, 8, 14, 21, 5, 10, 19, 31, 11, 16, 22, 25, 17, 28, 30, 29 };
    static final int[] crateTierSizes = { 4, 8, 12, 16, 20 };
    /** CPU weapon lists: counts of categories 0..3 (near, mid, far, special), then the ids. */
    static byte[] sideOneWeapons = { 2, 1, 1, 0, 3, 15, 0, 1 };
    static byte[] sideTwoWeapons = { 2, 1, 1, 0, 3, 15, 0, 1 };
    static int wind = 32768;
    static boolean windChanged;
    static boolean bonusApplied;
    /** Fuse setting 1..5. */
    static int cycle = 3;
    static int maxLifetime = 5;
    static int powerupDuration = 5000;
    static boolean menuRequested;
    static boolean needsUpdate;
    static boolean redrawPending;
    static boolean reloading;
    static boolean weaponChanged;
    static long weaponChangeTime;

    // ---------------------------------------------------------------------------------------
    // Levels and settings

    static int level = -1;
    static int levelId = -1;
    /** Per campaign level: [3]/[7] colour of teams 1/2, [5]/[9] their worm health, [14] coins. */
    static final int[][] levelTable = new int[28][15];
    static short[][] loadout = new short[1][20];
    static int leftTeamSprite;
    static int rightTeamSprite;
    static int themeSprite = 21;
    static int gameType;
    static int gameMode;
    static int matchType;
    static int modeVariant;
    static int multiplayerMode;
    static boolean challengeMode;
    static boolean unlimitedMode;
    static int controlMode;
    static int controlScheme;
    static int displayMode;
    /** Options; [2] != 0 keeps the turn timer running when a weapon is chosen. */
    static int[] settings = { 0, 0, 1 };
    static int settingsFlags;
    static boolean paused;
    static boolean respawnEnabled;
    static boolean showDamage;
    static boolean silent;
    static boolean isHost;
    static boolean isRemote;
    static boolean isReplay;

    // ---------------------------------------------------------------------------------------
    // Camera and followed projectile

    static Entity followedEntity;
    static boolean cameraFollow;
    static boolean cameraLocked;
    static boolean demoMode;
    static boolean rideStarted;
    static boolean cutsceneMode;
    static int cutsceneTarget;
    static int focusTarget;
    static int defaultFocus;
    static boolean focusLocked;
    static int followStartFrame;
    static int scrollRange = screenWidth / 2;
    static int scrollX;
    static int scrollState;

    // ---------------------------------------------------------------------------------------
    // HUD, score banner

    static int targetScore;
    static int displayedScore;
    static int scoreBase;
    static int bannerState;
    static int bannerY = -32;
    static int bannerRestY = -24;
    static int bannerSpeed = 4;
    static int bannerHold;
    static int bannerHoldTime = 40;
    static boolean hudHidden;
    static boolean showAll;
    static int renderFlags;

    // ---------------------------------------------------------------------------------------
    // Menus, dialogs, overlays, touch

    static Object activeDialog;
    static Object pendingMessage;
    static Object overlay;
    static boolean overlayClosed;
    static boolean overlayVisible;
    static int dialogDepth = -1;
    static boolean inMenu;
    static boolean menuOpen;
    static boolean inputLocked;
    static boolean controlsEnabled = true;
    static boolean messageBlocking;
    private static boolean touchHeld;

    // ---------------------------------------------------------------------------------------
    // Misc shared state

    static int bounceCount;
    static int idleTicks;
    static boolean jumpToggle;
    static boolean selectionActive;
    static int eventCounter;
    static final int[] vector = new int[2];
    static final Random random = new Random();
    private static final HashMap<Integer, Clip> sounds = new HashMap<Integer, Clip>();

    static {
        // Plain rows: an explosion of radius 30 with a crater of 20, normal gravity and wind.
        for (int i = 0; i < attackData.length; ++i) {
            attackData[i] = new int[] { 10, 50, 20, 30, 65536, 65536, 0 };
        }
        attackData[0] = new int[] { 10, 50, 20, 30, 65536, 0, 1 };
        attackData[2] = new int[] { 0, 30, 0, 20, 0, 0, 0 };
        attackData[9] = new int[] { 10, 50, 24, 35, 0, 0, 0 };
        attackData[10] = new int[] { 5, 25, 8, 12, 0, 0, 0 };
        attackData[11] = new int[] { 10, 50, 20, 30, 65536, 0, 1 };
        attackData[12] = new int[] { 5, 30, 0, 20, 0, 0, 0 };
        attackData[16] = new int[] { 0, 25, 0, 20, 0, 0, 0 };
        attackData[19] = new int[] { 5, 20, 13, 13, 0, 0, 0 };
        attackData[23] = new int[] { 2, 10, 10, 10, 0, 0, 0 };
        attackData[29] = new int[] { 10, 40, 25, 30, 0, 0, 0 };
        attackData[31] = new int[] { 10, 30, 25, 25, 0, 0, 0 };
        // weapon -> row, as the code that fires each weapon uses them
        final int[] weapons = { 0, 1, 3, 6, 7, 12, 13, 15, 19, 21, 25, 30 };
        final int[] rows = { 0, 1, 2, 5, 6, 10, 11, 12, 15, 16, 17, 23 };
        for (int i = 0; i < weapons.length; ++i) {
            attackIndex[weapons[i]][0] = rows[i];
        }
        for (int i = 0; i < levelTable.length; ++i) {
            levelTable[i][3] = i % 4;
            levelTable[i][5] = 100;
            levelTable[i][7] = (i + 1) % 4;
            levelTable[i][9] = 100;
            levelTable[i][14] = 3;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Match set-up and frame step

    /**
     * Sets up a match: gameType 0 quick match, 1 campaign, 2 multi-team, 3 challenge; level -1 =
     * none (generated terrain); seed -1 = random. Starts the first turn of team 0.
     */
    static void startMatch(final int type, final int mode, final int campaignLevel, final int seed) {
        gameType = type;
        gameMode = mode;
        level = campaignLevel;
        if (seed != -1) {
            random.setSeed(seed);
        }
        // two teams of four: team 0 plays from the keys, the CPU plays the others in mode 0
        spawnCounts[0] = 4;
        spawnCounts[1] = 4;
        spawnCounts[2] = 0;
        for (int i = 0; i < 17; ++i) {
            if (layers[i] == null) {
                try {
                    loadSprite(i);
                }
                catch (Exception ex) {}
            }
        }
        state = 0;
        subState = 0;
        turnEnding = false;
        player = null;
        playerIndex = -1;
        tick = 0;
        WorldScene.resetWorld();
        final boolean generated = gameType != 1 || level < 0;
        WorldScene.loadWorld(generated, generated ? 0 : level, -1, seed);
        // the parity fill must run before loadTerrain moves the map origin
        for (int c = 0; c < 20; ++c) {
            WorldScene.shadeColumn(c);
        }
        WorldScene.loadTerrain(-1);
        WorldScene.spawnTeams(generated, level);
        WorldScene.spawnRouteEntities();
        // spawnTeams parks every worm (0x10) until it is placed: they come in where it put them
        for (int i = WorldScene.routeStart; i >= 0 && i < WorldScene.routeStart + WorldScene.routeCount; ++i) {
            WorldScene.entities[i].flags &= ~0x10;
        }
        currentTeam = 2;
        nextTurn();
    }

    /** One 50 ms step: keys, the controlled worm, the world, the timer, the turn, the picture. */
    static void frame(final Surface surface) {
        screen = surface;
        KeyInput.poll();
        ++tick;
        if (player != null && player.attributes[12] == 1) {
            player.updateFlags();
        }
        WorldScene.tick();
        WorldScene.updateTimer();
        updateTurn();
        Gfx.setGraphics(surface);
        WorldScene.render(surface);
        drawHud(surface);
    }

    /**
     * Turn logic: once the end of the turn was requested, waits for the retreat to end and for
     * everything to stay settled for 1 s (at most 30 s in all), then starts the next team's turn.
     */
    static void updateTurn() {
        if (state != 7 || !turnEnding) {
            return;
        }
        if (++waitTicks < 600) {
            if (retreating || !isSettled()) {
                settleTicks = 0;
                return;
            }
            if (++settleTicks < 20) {
                return;
            }
        }
        WorldScene.updateBonuses();
        WorldScene.snapshotCamera();
        nextTurn();
    }

    /** Starts the turn of the next team with a living worm; ends the match when one team is left. */
    static void nextTurn() {
        int alive = 0;
        for (int t = 0; t < 3; ++t) {
            if (hasLivingWorm(t)) {
                ++alive;
            }
        }
        turnEnding = false;
        waitTicks = 0;
        settleTicks = 0;
        if (alive < 2) {
            WorldScene.stopTimer();
            state = 7;
            setPhase(12);
            return;
        }
        do {
            currentTeam = (currentTeam + 1) % 3;
        } while (!hasLivingWorm(currentTeam));
        playerIndex = WorldScene.nextEntityIndex();
        teamCurrentWorm[currentTeam] = playerIndex;
        player = WorldScene.entities[playerIndex];
        focusTarget = playerIndex;
        defaultFocus = playerIndex;
        teamId = playerIndex;
        turnCount = 0;
        turnBusy = false;
        bonusApplied = false;
        retreating = false;
        retreatSkipped = false;
        retreatTime = 5;
        turnState = 2;
        gameState = 2;
        followedEntity = null;
        cameraFollow = false;
        demoMode = false;
        Entity.resetMode();
        WorldScene.setFocus(playerIndex);
        WorldScene.startTimer();
        state = 7;
        setPhase(2);
    }

    /** Same test as WorldScene.nextEntityIndex, so that it finds a worm. */
    private static boolean hasLivingWorm(final int team) {
        if (WorldScene.routeStart < 0) {
            return false;
        }
        for (int i = WorldScene.routeStart; i < WorldScene.routeStart + WorldScene.routeCount; ++i) {
            final Entity e = WorldScene.entities[i];
            if (e.state == 1 && !e.isBusy() && e.attributes[3] == team && (e.flags & 0x18) == 0) {
                return true;
            }
        }
        return false;
    }

    /** No projectile in flight and no worm jumping, falling or dying. */
    private static boolean isSettled() {
        for (int i = 0; i < WorldScene.entityLimit; ++i) {
            if (WorldScene.entityActive[i] != 1) {
                continue;
            }
            final Entity e = WorldScene.entities[i];
            switch (e.state) {
                case 2: case 11: case 15: case 20: case 23: case 24: case 26: case 28:
                    return false;
                case 1:
                    if (e.kind == 7 || e.kind == 8 || e.kind == 10 || e.kind == 13 || e.kind == 14) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /** Plain HUD: turn time (bottom left), wind (bottom right), team health bars (bottom centre). */
    static void drawHud(final Surface g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (!WorldScene.hasFreeze) {
            final long ms = Math.max(0L, WorldScene.remainingMs);
            drawText(String.valueOf((ms + 999L) / 1000L), 3, screenHeight - 2, 36, smallFont);
        }
        final int windX = screenWidth - 36;
        final int windY = screenHeight - 8;
        final int windLength = Math.max(-30, Math.min(30, (int)((long) wind * 30 >> 16)));
        g.setColor(0x000000);
        g.fillRect(windX - 32, windY - 1, 64, 6);
        g.setColor(0x80C0FF);
        if (windLength >= 0) {
            g.fillRect(windX, windY, windLength, 4);
        }
        else {
            g.fillRect(windX + windLength, windY, -windLength, 4);
        }
        int row = 0;
        for (int t = 0; t < 3; ++t) {
            if (spawnCounts[t] == 0) {
                continue;
            }
            int length = maxTeamHealth > 0 ? teamHealth[t] * 50 / maxTeamHealth : 0;
            length = Math.max(0, Math.min(50, length));
            final int y = screenHeight - 8 - 7 * row++;
            g.setColor(0x000000);
            g.fillRect(screenWidth / 2 - 26, y - 1, 52, 6);
            g.setColor(teamColor[t]);
            g.fillRect(screenWidth / 2 - 25, y, length, 4);
        }
    }

    /** The mouse as the touch pointer. */
    static void touch(final int x, final int y, final boolean down) {
        touchHeld = down;
    }

    // ---------------------------------------------------------------------------------------
    // State machine

    static int getState() {
        return state;
    }

    static int currentMode() {
        return state;
    }

    static int currentScreen() {
        return state;
    }

    /** Sets the sub-state and stamps the time; 5 asks for the end of the turn. */
    static void setPhase(final int s) {
        subState = s;
        lastFrameTime = KeyInput.now();
        lastTargetX = 0;
        if (s == 5) {
            turnEnding = true;
        }
    }

    static void setCameraMode(final int s) {
        setPhase(s);
    }

    /** 5 ends the current worm's turn, 7 returns to play. */
    static void requestState(final int s) {
        if (s == 7) {
            state = 7;
            return;
        }
        setPhase(s);
    }

    /** Ends the current CPU turn. */
    static void gameOver() {
        requestState(5);
    }

    /** A charged weapon was released (turn bookkeeping is done by updateTurn). */
    static void advanceTurn() {
    }

    static boolean statsSuspended() {
        return false;
    }

    static boolean isDemoMode() {
        return false;
    }

    /** Game mode 5: later work. */
    static void startSpecialMode() {
    }

    static void updateSpecialMode() {
    }

    static void handleSpawnFailure() {
    }

    static void clearEffects() {
    }

    static void onRelease() {
    }

    /** Raises event ev for the level triggers of type 65. */
    static void triggerEvent(final int ev) {
        eventCounter = ev;
        WorldScene.notifyEffects((short) 65, null, false);
    }

    static void setEvent(final int ev) {
        triggerEvent(ev);
    }

    // ---------------------------------------------------------------------------------------
    // Weapons

    /** Full launch speed of a weapon, 16.16 px per tick (charged weapons scale it by the charge). */
    static int getPower(final int weapon) {
        return isBoosted(weapon) ? 16 << 16 : 8 << 16;
    }

    /** Weapons whose launch power is charged with the fire key. */
    static boolean isBoosted(final int weapon) {
        switch (weapon) {
            case 0: case 1: case 6: case 7: case 13: case 19: case 25:
                return true;
            default:
                return false;
        }
    }

    /** Weapons aimed with the crosshair; the others keep the aim horizontal. */
    static boolean hasCrosshair(final int weapon) {
        switch (weapon) {
            case 0: case 1: case 6: case 7: case 12: case 13: case 19: case 23: case 25: case 30:
                return true;
            default:
                return false;
        }
    }

    /** Weapons whose aim the up/down keys change. */
    static boolean canAim(final int weapon) {
        return hasCrosshair(weapon) || weapon == 20 || weapon == 21 || weapon == 26 || weapon == 32;
    }

    /** Weapons with a timed fuse (rows 0 and 11), whose setting '#' cycles. */
    static boolean isWeapon(final int weapon) {
        return weapon == 0 || weapon == 13;
    }

    static boolean canUseWeapon(final int weapon) {
        return player == null || weapon < 0 || weapon >= 36 || teamWeapons[player.attributes[3]][weapon] != 0;
    }

    /** Weapon 18 is banned in game mode 3. */
    static boolean isRestricted() {
        return gameMode == 3;
    }

    static boolean isSpecialWeapon(final int weapon) {
        return false;
    }

    static boolean isSpecialCommand(final int weapon) {
        return false;
    }

    static boolean showsHeldItem() {
        return false;
    }

    static String skillName(final int weapon) {
        return "Weapon " + weapon;
    }

    /** Called after a team's stock of a weapon went down. */
    static void recordUse(final Entity worm, final int weapon) {
    }

    // ---------------------------------------------------------------------------------------
    // Score, HUD, text

    /** Adds campaign points and slides the score banner in. */
    static void addScore(final int points) {
        targetScore += points;
        setBannerState(2);
    }

    static void setBannerState(final int s) {
        bannerState = s;
        bannerHold = 0;
    }

    /** Points for a killed enemy worm. */
    static int scoreFor(final boolean kill, final int health) {
        return kill ? 100 : 0;
    }

    static boolean isHudHidden() {
        return hudHidden || isMenuOpen();
    }

    /** Menus and dialogs over the scene: later work. */
    static void drawOverlay(final Surface g) {
    }

    /** Challenge HUD (game type 3): later work. */
    static void drawChallengeHud() {
    }

    /** Icon of the aimed weapon above the current worm. */
    static void drawWeaponMarker(final int weapon, final int x, final int y) {
        if (layers[1] != null) {
            layers[1].draw(weapon, x, y, 0);
        }
    }

    /** Draws text in the small font (the one the callers select before). */
    static void drawText(final Object text, final int x, final int y, final int anchor) {
        drawText(text, x, y, anchor, smallFont);
    }

    /**
     * Draws text with MIDP anchors on the frame's surface; '|' starts a new line. A font that is
     * not a Font (an int from Entity.3) means the small font. Team fonts draw in the team colour.
     */
    static void drawText(final Object text, final int x, final int y, int anchor, final Object font) {
        if (screen == null || text == null) {
            return;
        }
        final Font f = (font instanceof Font) ? (Font) font : smallFont;
        Gfx.setFont(f);
        screen.g.setFont(f);
        int color = 0xFFFFFF;
        if (f == firstTeamFont) {
            color = teamColor[0];
        }
        else if (f == secondTeamFont) {
            color = teamColor[1];
        }
        else if (f == thirdTeamFont) {
            color = teamColor[2];
        }
        else if (f == scoreFont) {
            color = 0x000000;
        }
        screen.setColor(color);
        if ((anchor & 64) != 0) {
            // baseline is drawn as bottom
            anchor = (anchor & ~64) | 32;
        }
        final String[] lines = text.toString().split("\\|");
        final int height = screen.g.getFontMetrics(f).getHeight();
        int top = y;
        if ((anchor & 32) != 0) {
            top = y - (lines.length - 1) * height;
        }
        else if ((anchor & 2) != 0) {
            top = y - (lines.length - 1) * height / 2;
        }
        for (int i = 0; i < lines.length; ++i) {
            screen.drawString(lines[i], x, top + i * height, anchor);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Menus, messages, overlays

    /** Texts by id: later work. */
    static void showMessage(final int id) {
    }

    static void showMessage(final int textId, final int arg, final int flags) {
    }

    /** Soft-key labels (text ids, -1 none): later work. */
    static void spawnEffect(final int left, final int right) {
    }

    static void closeDialog(final int how) {
        --dialogDepth;
        if (dialogDepth < 0) {
            activeDialog = null;
        }
    }

    static boolean isOverlayOpen() {
        return overlay != null && !overlayClosed;
    }

    static boolean isMenuOpen() {
        return inMenu;
    }

    static boolean isTouchHeld() {
        return touchHeld;
    }

    // ---------------------------------------------------------------------------------------
    // Sound and feedback

    /** Plays /sounds/<id>.wav when the resources hold it; none ship. */
    static void playSound(final int id) {
        try {
            Clip clip = sounds.get(id);
            if (clip == null) {
                final java.net.URL url = Game.class.getResource("/sounds/" + id + ".wav");
                if (url == null) {
                    return;
                }
                clip = AudioSystem.getClip();
                clip.open(AudioSystem.getAudioInputStream(url));
                sounds.put(id, clip);
            }
            if (!clip.isRunning()) {
                clip.setFramePosition(0);
                clip.start();
            }
        }
        catch (Exception | LinkageError ex) {}
    }

    static void playEffect(final int id) {
        playSound(id);
    }

    /** Vibration for ms milliseconds: the desktop has none. */
    static void setDelay(final int ms) {
    }

    /** Explosion feedback (shake/flash): later work. */
    static void beginAction() {
    }

    static void setAnimState(final int level) {
    }

    static void startShake(final int amount) {
    }

    // ---------------------------------------------------------------------------------------
    // Sprites

    static void loadSprite(final int slot) throws Exception {
        layers[slot] = new SpriteSheet(slot);
    }

    static void unloadSprite(final int slot) {
        layers[slot] = null;
    }

    // ---------------------------------------------------------------------------------------
    // Random

    /** Uniform in [0, |n|); 0 for n == 0. */
    static int random(final int n) {
        if (n > 0) {
            return random.nextInt(n);
        }
        if (n < 0) {
            return random.nextInt(-n);
        }
        return 0;
    }

    /** Uniform in [lo, hi). */
    static int random(final int lo, final int hi) {
        return lo + random(hi - lo);
    }

    /** Uniform in [lo, hi). */
    static int randomRange(final int lo, final int hi) {
        return lo + random(hi - lo);
    }

    /** Uniform in [lo, hi). */
    static int pickCoordinate(final int lo, final int hi) {
        return lo + random(hi - lo);
    }

    // ---------------------------------------------------------------------------------------
    // Maths: 16.16 fixed point, trig in whole degrees

    static int mulFixed(final int a, final int b) {
        return (int)((long) a * b >> 16);
    }

    static int fixedDiv(final int a, final int b) {
        return (int)(((long) a << 16) / b);
    }

    /** Sine of whole degrees (any int), 16.16: sin(90) == 65536. */
    static int sin(final int degrees) {
        return (int) Math.round(StrictMath.sin(Math.toRadians(degrees % 360)) * 65536.0);
    }

    /** Cosine of whole degrees (any int), 16.16. */
    static int cos(final int degrees) {
        return (int) Math.round(StrictMath.cos(Math.toRadians(degrees % 360)) * 65536.0);
    }

    /** Angle of atan2(x, y) in 65536 per turn, 0..65535: (0, 1) is 0, (1, 0) is 16384. */
    static int atan2(final int x, final int y) {
        return (int) Math.round(StrictMath.atan2(x, y) * 32768.0 / Math.PI) & 0xFFFF;
    }

    /** Whole degrees of atan2(a, b), -180..180. */
    static int atan2Deg(final int a, final int b) {
        return (int) Math.round(Math.toDegrees(StrictMath.atan2(a, b)));
    }

    /** Length of (dx, dy) in the unit of the inputs. */
    static int distance(final int dx, final int dy) {
        return (int) sqrt((long) dx * dx + (long) dy * dy);
    }

    /** Length of a 16.16 vector, 16.16. */
    static int length(final int[] v) {
        return distance(v[0], v[1]);
    }

    /** Integer square root (floor). */
    static long sqrt(final long n) {
        if (n <= 0L) {
            return 0L;
        }
        long r = (long) Math.sqrt((double) n);
        while (r * r > n) {
            --r;
        }
        while ((r + 1) * (r + 1) <= n) {
            ++r;
        }
        return r;
    }

    /** A speed limit of n px per tick, 16.16. */
    static int speedLimit(final int n) {
        return n << 16;
    }

    static boolean intersects(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Box (x, y, w, h) against the point (px, py) widened by r. */
    static boolean rectHits(final int x, final int y, final int w, final int h, final int px, final int py, final int r) {
        return intersects(x, y, w, h, px - r, py - r, 2 * r, 2 * r);
    }

    /** Empties a dirty rectangle (left, top, right, bottom, spare). */
    static void resetBounds(final int[] r) {
        java.util.Arrays.fill(r, 0);
    }

    static void fillBytes(final byte[] a, final byte v) {
        java.util.Arrays.fill(a, v);
    }

    static void fillInts(final int[] a, final int v) {
        java.util.Arrays.fill(a, v);
    }
}
