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
    /**
     * Integer division: 176 / 32 is 5, giving 7 columns (224 px), and 208 / 32 is 6, giving 8 rows
     * (256 px).
     */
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
    static final int MINIMAP_COLOR = 0xFFD8B888;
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
    /** After the match: the team left (-1 when none is), shown by drawMenu. */
    static boolean matchOver;
    static int winner = -1;
    /** The weapon menu (right soft key, F2): open flag, weapons on offer, cursor, sub-state to go back to. */
    static boolean weaponMenu;
    static final int[] menuWeapons = new int[36];
    private static int menuCount;
    static int menuCursor;
    private static int menuPhase;
    private static final int MENU_COLUMNS = 7;

    // ---------------------------------------------------------------------------------------
    // Teams and worms

    /** The worm whose turn it is, and its entity index. */
    static Entity player;
    static int playerIndex = -1;
    /** The worm whose turn startCpuTurn saw last. */
    private static Entity aiWorm;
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
    static int turnPlayerIndex = -1;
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
    /** Ammo per team and weapon: -1 unlimited, 0 none; [37] (-1) lets weapon 37 ask for the menu. */
    static int[][] teamWeapons = new int[3][38];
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
    /**
     * CPU weapon lists: counts of categories 0..3 (near, mid, far, special), then the ids. Near:
     * close hits the worm walks up to; mid and far: thrown weapons whose power the search tries.
     */
    static byte[] sideOneWeapons = { 3, 2, 2, 0, 15, 3, 21, 0, 13, 13, 0 };
    static byte[] sideTwoWeapons = { 3, 2, 2, 0, 15, 3, 21, 0, 13, 13, 0 };
    static int wind = 32768;
    static boolean windChanged;
    static boolean bonusApplied;
    /** Fuse setting 1..5. */
    static int fuseSeconds = 3;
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
    /** 2: the CPU's commands run (Entity.processCommand). */
    static int controlMode = 2;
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
    /** The key (bit 5) that starts look-around; Entity.handleInput leaves it on the same key. */
    static final int LOOK_KEY = 32;
    /** Top state while looking around (requestState(7) leaves it). */
    static final int LOOK_STATE = 8;
    /** Wind particles (Entity state 6) spread over the field. */
    static final int WEATHER_COUNT = 16;

    // ---------------------------------------------------------------------------------------
    // HUD, score banner

    static int targetScore;
    static int displayedScore;
    static int scoreBase;
    static int bannerState;
    static int bannerY = -32;
    static int bannerRestY = -12;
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
    /** A press of the pointer not yet handled by the frame, and where it was (screen pixels). */
    private static boolean touchPressed;
    private static int touchX;
    private static int touchY;
    /** The message on screen (text id, -1 none) and the ticks it stays (-1 until closed). */
    static int messageId = -1;
    static int messageTicks;
    /** Soft-key labels (text ids, -1 none): left (F1) opens the in-match menu, right (F2) the weapons. */
    static int softLeft = 451;
    static int softRight = 452;
    static final int SOFT_LEFT = 1 << 19;
    static final int SOFT_RIGHT = 1 << 23;
    /** The in-match menu: highlighted item (0 resume, 1 quit) and whether the timer was held by it. */
    static int menuItem;
    private static boolean timerHeld;
    /** Text ids of the menu title and its items. */
    private static final int[] MENU_TEXTS = { 455, 453, 454 };
    private static HashMap<Integer, String> texts;
    /** View shake: ticks left and size in pixels. */
    static int shakeTicks;
    static int shakeSize = 2;

    // ---------------------------------------------------------------------------------------
    // Misc shared state

    static int bounceCount;
    static int idleTicks;
    static boolean jumpToggle;
    static boolean selectionActive;
    static int lastEvent;
    static final int[] vector = new int[2];
    static final Random random = new Random();
    private static final HashMap<Integer, Clip> sounds = new HashMap<Integer, Clip>();

    static {
        // Plain rows: an explosion of radius 30 with a crater of 20, normal gravity, a tenth of the
        // wind (wind runs -1..1 px/tick^2, so a full wind drifts a shot about 80 px in 2 s).
        for (int i = 0; i < attackData.length; ++i) {
            // 6554 / 65536 is about 0.1, the tenth of the wind. Every row starts as its own array,
            // so the timed loop below changes one row only.
            attackData[i] = new int[] { 10, 50, 20, 30, 65536, 6554, 0 };
        }
        // the shots that bounce until maxLifetime runs out (Entity state 2) have a timed fuse
        final int[] timed = { 1, 6, 15, 17 };
        for (int i = 0; i < timed.length; ++i) {
            // Runs before the rows below are replaced whole. A timed row that is later given a new
            // array would lose this fuse flag.
            attackData[timed[i]][6] = 1;
        }
        // None of the replaced rows is in the timed list (1, 6, 15, 17), so their fuse flags stay
        // set.
        attackData[2] = new int[] { 0, 30, 0, 20, 0, 0, 0 };
        attackData[9] = new int[] { 10, 50, 24, 35, 0, 0, 0 };
        attackData[10] = new int[] { 5, 25, 8, 12, 0, 0, 0 };
        attackData[12] = new int[] { 5, 30, 0, 20, 0, 0, 0 };
        attackData[16] = new int[] { 0, 25, 0, 20, 0, 0, 0 };
        attackData[19] = new int[] { 5, 20, 13, 13, 0, 0, 0 };
        // the weapon-28 drop falls straight: wind would wedge its tall box beside its own blasts
        attackData[21] = new int[] { 10, 50, 20, 30, 65536, 0, 0 };
        attackData[23] = new int[] { 2, 10, 10, 10, 0, 0, 0 };
        // strike bombs fly the straight 45-degree line spawnStrikeUnit lays through the cursor
        attackData[4] = new int[] { 10, 50, 20, 30, 0, 0, 0 };
        attackData[29] = new int[] { 10, 40, 25, 30, 0, 0, 0 };
        attackData[31] = new int[] { 10, 30, 25, 25, 0, 0, 0 };
        // weapon -> row, as the code that fires each weapon uses them
        final int[] weapons = { 0, 1, 3, 6, 7, 12, 13, 15, 19, 21, 25, 30 };
        final int[] rows = { 0, 1, 2, 5, 6, 10, 11, 12, 15, 16, 17, 23 };
        for (int i = 0; i < weapons.length; ++i) {
            // Weapons not listed keep row 0 of attackData, because attackIndex starts out all
            // zeros.
            attackIndex[weapons[i]][0] = rows[i];
        }
        for (int t = 0; t < 3; ++t) {
            // updateSpecialMode's fill writes -1 over the whole array, index 37 included, so this
            // entry holds in every mode.
            teamWeapons[t][37] = -1;
        }
        for (int i = 0; i < levelTable.length; ++i) {
            // Team 2's colour is always one step ahead of team 1's (mod 4), so both teams never
            // share a colour on a level.
            levelTable[i][3] = i % 4;
            // Worm health rises 2 per level: 60 on level 0, 114 on level 27.
            levelTable[i][5] = 60 + 2 * i;
            levelTable[i][7] = (i + 1) % 4;
            levelTable[i][9] = 60 + 2 * i;
            // Coins per level: 3 on levels 0..6, 4 on 7..13, 5 on 14..20, 6 on 21..27.
            levelTable[i][14] = 3 + i / 7;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Match set-up and frame step

    /**
     * Sets up a match: gameType 0 quick match, 1 campaign, 2 multi-team, 3 challenge; level -1 =
     * none (generated terrain); seed -1 = random. Starts the first turn of team 0.
     */
    static void startMatch(final int type, final int mode, final int campaignLevel, final int seed) {
        // type 5 is the boss match: against the CPU with matchType 5
        gameType = type == 5 ? 0 : type;
        matchType = type == 5 ? 5 : 0;
        gameMode = mode;
        // the campaign starts at level 0; spawnTeams places the teams afresh on generated terrain
        // and on levels with level % 7 == 6 (challengeMode), and turns them to face each other on
        // those levels and in mode 6
        level = gameType == 1 ? Math.max(0, campaignLevel) : campaignLevel;
        challengeMode = gameType == 1 || gameType == 3;
        unlimitedMode = false;
        respawnEnabled = false;
        targetScore = 0;
        displayedScore = 0;
        scoreBase = 0;
        endTimer = 0;
        setBannerState(0);
        bannerY = bannerRestY;
        if (seed != -1) {
            // With seed -1 the shared Random keeps its current state, so consecutive random
            // matches differ.
            random.setSeed(seed);
        }
        // two teams of four: team 0 plays from the keys, the CPU plays the others in mode 0
        spawnCounts[0] = 4;
        spawnCounts[1] = 4;
        spawnCounts[2] = 0;
        for (int i = 0; i < 17; ++i) {
            if (layers[i] == null) {
                try {
                    // A sheet that fails to load leaves its slot null. drawWeaponMarker checks for
                    // that before drawing.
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
        final boolean generated = gameType != 1;
        // 24 level files (progressFlags): a challenge level plays the terrain of the level before it
        WorldScene.loadWorld(generated, generated ? 0 : level - (level + 1) / 7, -1, seed);
        // the parity fill must run before loadTerrain moves the map origin
        for (int c = 0; c < 20; ++c) {
            WorldScene.shadeColumn(c);
        }
        WorldScene.loadTerrain(-1);
        WorldScene.spawnTeams(generated, level);
        WorldScene.spawnRouteEntities();
        buildMinimap();
        spawnWeather();
        // spawnTeams parks every worm (0x10) until it is placed: they come in where it put them
        for (int i = WorldScene.wormStart; i >= 0 && i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
            WorldScene.entities[i].flags &= ~0x10;
        }
        // nextTurn moves on to (2 + 1) % 3 = 0, so team 0 gets the first turn when it has a living
        // worm.
        currentTeam = 2;
        nextTurn();
        if (gameType == 1 && (level == 6 || level == 20)) {
            showMessage(302, -1, 0);
        }
        if (respawnEnabled) {
            // the other worms of the first six slots wait parked until placed at the cursor
            Entity.resetOtherTeam();
        }
    }

    /**
     * Campaign: 3 s after a level ended (subState 12) the next level starts with the score kept, or
     * the same level again without its points when team 0 lost. The last level stays ended.
     */
    static void updateLevel() {
        // levels 6 and 20 leave team 0 without weapons (WorldScene.setupTeamWeapons): walking into all
        // the coins they spawn (levelTable[level][14], "coins required") ends them
        if (gameType == 1 && (level == 6 || level == 20) && subState != 12 && !coinsLeft()) {
            endTimer = 0;
            setPhase(12);
        }
        // Because of the short-circuit, endTimer only counts while a campaign level has ended. 60
        // ticks of 50 ms is the 3 s wait.
        if (gameType != 1 || subState != 12 || ++endTimer < 60) {
            return;
        }
        final boolean won = hasLivingWorm(0);
        // Index 27, the last row of levelTable: a won final level is not restarted.
        if (won && level == levelTable.length - 1) {
            return;
        }
        // The total is taken before startMatch, because startMatch zeroes scoreBase and
        // targetScore. It is put back after.
        final int score = scoreBase + (won ? targetScore : 0);
        startMatch(1, 0, won ? level + 1 : level, -1);
        scoreBase = score;
    }

    private static boolean coinsLeft() {
        for (int i = 0; i < WorldScene.entityLimit; ++i) {
            if (WorldScene.entityActive[i] == 1 && WorldScene.entities[i].state == 31) {
                return true;
            }
        }
        return false;
    }

    /** One 50 ms step: keys, the controlled worm, the world, the timer, the turn, the picture. */
    static void frame(final Surface surface) {
        screen = surface;
        KeyInput.poll();
        if (updateMenu(surface)) {
            // A paused frame, or one that opened or closed the menu, returns before tick advances
            // and before the world steps.
            return;
        }
        ++tick;
        if (state == LOOK_STATE) {
            Entity.handleInput();
        }
        else if (!startLookAround() && player != null && player.attributes[12] == 1) {
            // the pressed bits (jump, fire, aim) last one frame; the CPU keeps its own mask
            Entity.clearInput();
            player.updateFlags();
            takeTarget();
        }
        updateWeaponMenu();
        WorldScene.tick();
        WorldScene.updateTimer();
        updateTurn();
        startCpuTurn();
        updateLevel();
        updateWeather();
        Gfx.setGraphics(surface);
        final int shake = nextShake(surface);
        // The shake offset applies to the scene only. It is undone before the HUD and menus are
        // drawn, so those stay still.
        surface.g.translate(shake, -shake);
        // The look-around shift (scrollX) only moves the picture. The world's camera is restored
        // after drawing, so game logic never sees the shift.
        final int cameraX = WorldScene.cameraX;
        shiftView(scrollX);
        WorldScene.render(surface);
        WorldScene.cameraX = cameraX;
        surface.g.translate(-shake, shake);
        drawHud(surface);
        drawMenu(surface);
    }

    /**
     * A cursor weapon (sub-state 3) or a pick-a-worm weapon (9/24, sub-state 13) waits for its target:
     * the arrows move the cursor (WorldScene.tick) or the choice, not the worm; fire takes the target
     * and fires (6 only takes it and goes back to aiming). The view is off the worm, so its own
     * postThink would drop the keys.
     */
    static void takeTarget() {
        // A pick needs firstUnit, because both the target and the focus are read from it below.
        final boolean pick = subState == 13 && Entity.firstUnit != null;
        if (!pick && !(Entity.paused && subState == 3)) {
            return;
        }
        // These are the same masks that move the weapon menu cursor back and forward. Here they
        // step to the neighbouring lead entity.
        if (pick && (KeyInput.isPressed(2052) || KeyInput.isPressed(8200))) {
            final Entity next = WorldScene.getLeadEntity(KeyInput.isPressed(2052) ? 1 : 0);
            if (next != null) {
                Entity.firstUnit = next;
                WorldScene.setFocus(next.index);
            }
        }
        if ((Entity.inputMask & 0x10) != 0) {
            // Positions are 16.16, and the target is kept in whole pixels.
            Entity.targetX = pick ? Entity.firstUnit.posX >> 16 : WorldScene.focusX;
            Entity.targetY = pick ? Entity.firstUnit.posY >> 16 : WorldScene.focusY;
            if (pick) {
                player.setAction((byte) 27);
            }
            else if (player.attributes[15] == 6) {
                Entity.paused = false;
                WorldScene.setFocus(playerIndex);
                setPhase(2);
            }
            else {
                player.setAction((byte) 4);
            }
        }
        // The mask is cleared on every targeting frame, so the worm never walks or fires on keys
        // that were meant for the cursor.
        Entity.inputMask = 0;
    }

    /**
     * Turn logic. An end-of-turn request (sub-state 5: time up, the shot done, the worm hurt, dead
     * or skipping) waits for the retreat after a shot to run out (the worm still walks), takes the
     * keys away, waits until nothing has moved for half a second and counts each hurt worm's
     * pending damage off its health (applyDamage; a worm at 0 dies and leaves a grave, whose blast
     * may hurt others, so the wait starts again). Sub-state 5 lasts until those deaths have played
     * (the boss match's weak worms come back then; the other team's other dying or drowned worms
     * wait it out, Entity action 13 and moveTo), then sub-state 6 lets them go and the same waits
     * run again. Then the team bars are refreshed and the next team plays, or the match ends. The
     * waits give up after 30 s.
     */
    static void updateTurn() {
        updateHealthBars();
        // a hit with a shot left held the timer and the keys (Entity.performAction case 10): give them back
        if (state == 7 && !turnEnding && subState != 12 && turnState == 0 && player != null
                && turnCount < player.actionCost() && isSettled()) {
            WorldScene.resumeAfterPause();
            turnState = 2;
            gameState = 2;
        }
        if (state != 7 || !turnEnding || subState == 12) {
            return;
        }
        if (weaponMenu) {
            closeWeaponMenu();
        }
        // 600 ticks is 30 s. Once it passes, waiting is false and the retreat and settle waits
        // below are skipped.
        final boolean waiting = ++waitTicks < 600;
        if (retreating && WorldScene.timerState != 0 && waiting) {
            // the shot is over: the view and the keys go back to the worm for its retreat
            if (WorldScene.focusEntity != playerIndex && isSettled()) {
                WorldScene.setFocus(playerIndex);
            }
            return;
        }
        // a stopped timer ends the retreat as well (the worm was hurt in it)
        retreating = false;
        turnState = 0;
        gameState = 0;
        if (highlightedIndex == -1) {
            if (waiting && !isSettled()) {
                // Any movement restarts the count, so the 10 ticks (0.5 s) below must be settled
                // frames in a row.
                settleTicks = 0;
                return;
            }
            if (++settleTicks < 10) {
                return;
            }
        }
        // a crate falls at every other turn start: health or a weapon (score in campaigns), while
        // crates leave room in the entity pool for what a turn spawns (allocEntity gives null when
        // the pool is full)
        if (gameMode != 4 && !bonusApplied && random(2) == 0 && poolHasRoom()) {
            // Half the turns at most. Campaigns pass random(3) - 2 (-2..0), other types random(3)
            // - 1 (-1..1).
            WorldScene.spawnCrate(random(3) - (gameType == 1 ? 2 : 1));
        }
        WorldScene.updateBonuses();
        // Damage is counted one step per frame. The turn does not move on while any worm still has
        // some pending.
        if (applyDamage()) {
            settleTicks = 0;
            return;
        }
        if (subState == 5) {
            // The first pass ends here. Sub-state 6 runs the settle and damage waits again before
            // the turn changes.
            setPhase(6);
            settleTicks = 0;
            return;
        }
        WorldScene.snapshotTeamHealth();
        nextTurn();
    }

    /**
     * Counts the pending damage of one hurt worm at a time (Entity values[9], added by hurt) off its
     * health, 2 a tick: the worm is followed and drawn on top (highlightedIndex), a label shows the
     * loss and its health label counts down. True while there is damage left to count.
     */
    private static boolean applyDamage() {
        if (highlightedIndex == -1) {
            for (int i = WorldScene.wormStart; i >= 0 && i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
                final Entity e = WorldScene.entities[i];
                if (WorldScene.entityActive[i] == 1 && e.state == 1 && !e.isBusy() && e.values[9] > 0) {
                    highlightedIndex = i;
                    WorldScene.setFocus(i);
                    WorldScene.spawnLabel(1, e.posX >> 16, e.posY >> 16).values[1] = e.values[9];
                    break;
                }
            }
            if (highlightedIndex == -1) {
                return false;
            }
        }
        final Entity e = WorldScene.entities[highlightedIndex];
        // At most 2 a tick: 5 pending damage takes 2, 2 and 1 over three ticks.
        final int step = Math.min(2, e.values[9]);
        e.health -= step;
        e.values[9] -= step;
        // Counting stops at 0 health, or when the worm changes state or gets busy. Whatever is
        // still pending is then dropped, not carried over.
        if (e.values[9] <= 0 || e.health <= 0 || e.state != 1 || e.isBusy()) {
            e.health = Math.max(0, e.health);
            e.values[9] = 0;
            highlightedIndex = -1;
        }
        return true;
    }

    /** After snapshotTeamHealth the bars run from previousTeamHealth down to teamHealth by healthDrainRate a tick. */
    private static void updateHealthBars() {
        if (!healthAnimating) {
            return;
        }
        // Cleared first and set again below only while some bar still differs, so the animation
        // stops by itself.
        healthAnimating = false;
        for (int t = 0; t < 3; ++t) {
            if (previousTeamHealth[t] != teamHealth[t]) {
                previousTeamHealth[t] -= healthDrainRate[t];
                // The drain rate need not divide the gap, so an overshoot snaps to the target. For
                // example, 100 to 95 at rate 2 gives 98, 96 and then 95. A negative rate handles
                // health going up.
                if (healthDrainRate[t] > 0 ? previousTeamHealth[t] < teamHealth[t] : previousTeamHealth[t] > teamHealth[t]) {
                    previousTeamHealth[t] = teamHealth[t];
                }
                healthAnimating |= previousTeamHealth[t] != teamHealth[t];
            }
        }
    }

    /**
     * Starts the turn of the next team that has a living worm, with that team's next worm: shot
     * counter 0, a new wind, the turn timer and a 5 s retreat time. Ends the match when one team
     * (or none) is left; drawMenu then says which team won.
     */
    static void nextTurn() {
        turnEnding = false;
        waitTicks = 0;
        settleTicks = 0;
        highlightedIndex = -1;
        weaponMenu = false;
        // a strike's cursor lock (Entity.paused) does not outlive its turn
        Entity.paused = false;
        int alive = 0;
        int last = -1;
        for (int t = 0; t < 3; ++t) {
            if (hasLivingWorm(t)) {
                ++alive;
                last = t;
            }
        }
        // With no team left the winner stays -1, which drawMenu shows as a draw.
        matchOver = alive < 2;
        if (matchOver) {
            winner = last;
            WorldScene.stopTimer();
            turnState = 0;
            gameState = 0;
            state = 7;
            setPhase(12);
            return;
        }
        final Entity previous = player;
        // This loop ends because at least two teams have a living worm at this point.
        do {
            currentTeam = (currentTeam + 1) % 3;
        } while (!hasLivingWorm(currentTeam));
        // hasLivingWorm and nextEntityIndex use the same test, so a worm of currentTeam is found.
        playerIndex = WorldScene.nextEntityIndex();
        teamCurrentWorm[currentTeam] = playerIndex;
        player = WorldScene.entities[playerIndex];
        // the kamikaze (weapon 32, applyExplosion type 2) pushes each other worm once and never the
        // worm whose turn it is
        for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
            WorldScene.entities[i].active = i == playerIndex;
        }
        // only a fall in its own turn ends a worm's turn (Entity.updateStance)
        player.attributes[18] = 0;
        // the last worm puts its weapon down
        if (previous != null && previous != player && previous.state == 1 && previous.kind == 3) {
            previous.setAction((byte) 1);
        }
        focusTarget = playerIndex;
        defaultFocus = playerIndex;
        turnPlayerIndex = playerIndex;
        turnCount = 0;
        turnBusy = false;
        bonusApplied = false;
        retreating = false;
        retreatSkipped = false;
        retreatTime = 5;
        maxLifetime = 5;
        // randomRange excludes its upper bound, so the wind runs from -65536 to 65536 inclusive,
        // that is -1.0..1.0.
        wind = randomRange(-65536, 65537);
        windChanged = true;
        turnState = 2;
        gameState = 2;
        followedEntity = null;
        cameraFollow = false;
        demoMode = false;
        Entity.clearInput();
        WorldScene.setFocus(playerIndex);
        // The timer starts before setPhase(2), so the sub-state's time stamp is no earlier than
        // the start of the turn.
        WorldScene.startTimer();
        state = 7;
        setPhase(2);
    }

    /** Same test as WorldScene.nextEntityIndex, so that it finds a worm. */
    private static boolean hasLivingWorm(final int team) {
        // With no worms spawned, wormStart is -1 and no team has a living worm.
        if (WorldScene.wormStart < 0) {
            return false;
        }
        for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
            final Entity e = WorldScene.entities[i];
            if (e.state == 1 && !e.isBusy() && e.attributes[3] == team && (e.flags & 0x18) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Half the pool free: a turn's shots, blasts, fire and labels take up to about 70 of its 150 slots. */
    private static boolean poolHasRoom() {
        int free = 0;
        for (int i = 0; i < WorldScene.entityActive.length; ++i) {
            // Each slot is counted as 0 or 1 active, so 1 - value adds one per free slot.
            free += 1 - WorldScene.entityActive[i];
        }
        // Strictly more than half: with 150 slots, 76 must be free.
        return free > WorldScene.entityActive.length / 2;
    }

    /** A worm of another team than the first that died, or whose next step leaves the world, in sub-state 5 (Entity action 13, moveTo). */
    private static boolean waitsOutSubState5(final Entity e) {
        // The position after this frame's velocity, compared against the field edges below.
        final int x = e.posX + e.velX;
        return subState == 5 && e.attributes[3] != 0 && (e.kind == 13 && e.isReady()
            || e.posY + e.velY >= WorldScene.viewHeight << 16 || x <= 0 || x >= WorldScene.viewWidth << 16);
    }

    /** No shot or fire in flight and no worm (parked ones aside) charging, jumping, flying, falling, teleporting or dying. */
    private static boolean isSettled() {
        for (int i = 0; i < WorldScene.entityLimit; ++i) {
            if (WorldScene.entityActive[i] != 1) {
                continue;
            }
            final Entity e = WorldScene.entities[i];
            switch (e.state) {
                case 2: case 11: case 15: case 20: case 23: case 24: case 26: case 27: case 28:
                    return false;
                case 1:
                    // Only a worm with both 0x18 bits set is skipped. One with a single bit set
                    // still counts.
                    if ((e.flags & 0x18) == 0x18 || waitsOutSubState5(e)) {
                        break;
                    }
                    switch (e.kind) {
                        case 4: case 5: case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14:
                        case 16: case 18: case 19: case 20: case 21: case 22: case 23: case 26:
                            return false;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * HUD over the scene: the current worm's name (top left) and weapon (top right, below the
     * challenge line and the score banner, shown or resting), the minimap under them while a level script shows it or
     * while looking around, the turn time (bottom left), the team bars (bottom centre, running
     * down from previousTeamHealth while healthAnimating) and the wind (bottom right).
     */
    static void drawHud(final Surface g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // The HUD starts lower under the challenge line (18), the campaign banner (25 while shown,
        // 13 at rest) or nothing (1).
        int top = gameType == 3 ? 18 : gameType == 1 ? (bannerState != 0 ? 25 : 13) : 1;
        if (player != null && player.state == 1) {
            final int team = player.attributes[3];
            int number = 1;
            // The worm number is its rank inside its team by entity index, counting from 1.
            for (int i = WorldScene.wormStart; i >= 0 && i < player.index; ++i) {
                if (WorldScene.entities[i].attributes[3] == team) {
                    ++number;
                }
            }
            final String name = "Team " + (team + 1) + " Worm " + number;
            final Font font = team == 1 ? secondTeamFont : team == 2 ? thirdTeamFont : firstTeamFont;
            g.setColor(0x000000);
            g.fillRect(0, top - 1, g.g.getFontMetrics(font).stringWidth(name) + 4, 13);
            drawText(name, 2, top, 20, font);
            final int weapon = player.attributes[15];
            if (weapon >= 0) {
                // while the count '#' sets runs down, the fuse in seconds stands beside the name
                String label = weaponName(weapon);
                if (player.attributes[22] > 0) {
                    label += " " + fuseSeconds + "s";
                    // The count goes down once per drawn frame. Frames stopped by the pause menu
                    // do not shorten the fuse label.
                    --player.attributes[22];
                }
                final int width = g.g.getFontMetrics(smallFont).stringWidth(label) + 21;
                g.setColor(0x000000);
                g.fillRect(screenWidth - width, top - 1, width, 16);
                drawText(label, screenWidth - 19, top, 24, smallFont);
                drawWeaponMarker(weapon, screenWidth - 9, top + 7);
            }
            top += 16;
        }
        if ((WorldScene.showMap || state == LOOK_STATE) && minimapImage != null) {
            drawMinimap(g, (screenWidth - 170) / 2, top);
        }
        if (!WorldScene.hasFreeze) {
            final long ms = Math.max(0L, WorldScene.remainingMs);
            g.setColor(0x000000);
            g.fillRect(0, screenHeight - 13, 20, 13);
            // Rounds up: 1..1000 ms shows 1, 1001 ms shows 2, 0 shows 0.
            drawText(String.valueOf((ms + 999L) / 1000L), 10, screenHeight - 1, 33, smallFont);
        }
        final int windX = screenWidth - 28;
        final int windY = screenHeight - 6;
        // The 16.16 wind is scaled to 24 px at full strength. A wind of 32768 (0.5) draws 12 px,
        // right of the centre mark for positive values.
        final int windLength = Math.max(-24, Math.min(24, (int)((long) wind * 24 >> 16)));
        g.setColor(0x000000);
        g.fillRect(windX - 26, windY - 1, 52, 6);
        g.setColor(0x80C0FF);
        if (windLength >= 0) {
            g.fillRect(windX, windY, windLength, 4);
        }
        else {
            g.fillRect(windX + windLength, windY, -windLength, 4);
        }
        g.setColor(0xFFFFFF);
        g.fillRect(windX, windY - 1, 1, 6);
        int row = 0;
        // Team 2 takes the bottom row. Teams with no worms are skipped without leaving a gap.
        for (int t = 2; t >= 0; --t) {
            if (spawnCounts[t] == 0) {
                continue;
            }
            final int health = healthAnimating ? previousTeamHealth[t] : teamHealth[t];
            // 0 when the maximum is unset. Otherwise, for example, 240 of 480 draws 25 of the 50
            // px.
            int length = maxTeamHealth > 0 ? health * 50 / maxTeamHealth : 0;
            length = Math.max(0, Math.min(50, length));
            final int y = screenHeight - 6 - 7 * row++;
            g.setColor(0x000000);
            g.fillRect(screenWidth / 2 - 26, y - 1, 52, 6);
            g.setColor(teamColor[t]);
            g.fillRect(screenWidth / 2 - 25, y, length, 4);
        }
    }

    /**
     * The minimap at (x, y): the terrain image on a dark box, the worms as dots in their team
     * colour and the part of the field on screen as a frame (stampBrush's mapping).
     */
    static void drawMinimap(final Surface g, final int x, final int y) {
        // The image height is 64 minus minimapTop, and it must match what buildMinimap made.
        final int h = 64 - minimapTop;
        final int fieldW = WorldScene.viewWidth - 2 * WorldScene.mapOriginX;
        final int fieldH = WorldScene.viewHeight - WorldScene.mapOriginY - WorldScene.mapMarginBottom;
        g.setColor(0x102030);
        g.fillRect(x - 1, y - 1, 172, h + 2);
        g.drawImage(minimapImage, x, y, 0);
        g.setClip(x, y, 170, h);
        for (int i = WorldScene.wormStart; i >= 0 && i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
            final Entity e = WorldScene.entities[i];
            // Field pixels are mapped to the 170 px width. A 1700 px field, for example, maps at 1
            // px per 10.
            final int mx = ((e.posX >> 16) - WorldScene.mapOriginX) * 170 / fieldW;
            final int my = ((e.posY >> 16) - WorldScene.mapOriginY) * h / fieldH;
            if (WorldScene.entityActive[i] == 1 && e.state == 1 && !e.isBusy() && mx >= 0 && mx < 170 && my >= 0 && my < h) {
                // (tick & 4) blinks the current worm white for 4 ticks (200 ms) and then shows it
                // in colour for 4 ticks.
                g.setColor(e == player && (tick & 4) != 0 ? 0xFFFFFF : teamColor[e.attributes[3]]);
                g.fillRect(x + mx - 1, y + my - 1, 3, 3);
            }
        }
        g.setColor(0xFFFFFF);
        g.drawRect(x + (WorldScene.cameraX + scrollX - WorldScene.mapOriginX) * 170 / fieldW, y + (WorldScene.cameraY - WorldScene.mapOriginY) * h / fieldH,
            screenWidth * 170 / fieldW, screenHeight * h / fieldH);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Fills minimapPixels from the terrain with stampBrush's mapping, and makes minimapImage. */
    static void buildMinimap() {
        // Only land pixels are written below, so the buffer is cleared first or old terrain would
        // remain.
        fillInts(minimapPixels, 0);
        final int fieldW = WorldScene.viewWidth - 2 * WorldScene.mapOriginX;
        final int fieldH = WorldScene.viewHeight - WorldScene.mapOriginY - WorldScene.mapMarginBottom;
        for (int y = 0; y < fieldH; ++y) {
            for (int x = 0; x < fieldW; ++x) {
                if (WorldScene.getCollision(WorldScene.mapOriginX + x, WorldScene.mapOriginY + y) != 0) {
                    // Several field pixels fall on one minimap pixel; any land among them colours
                    // it.
                    minimapPixels[y * (64 - minimapTop) / fieldH * 170 + x * 170 / fieldW] = MINIMAP_COLOR;
                }
            }
        }
        minimapImage = Gfx.createImage(minimapPixels, 170, 64 - minimapTop, 256);
    }

    // ---------------------------------------------------------------------------------------
    // Camera: look-around, the view shift, wind particles

    /**
     * Look-around, offered while a turn winds down: Entity.handleInput leaves it through
     * setPhase(5), the end-of-turn phase, keeping its time stamp. LOOK_KEY stops the CPU's
     * commands (Entity.levelDone) and hands the keys to Entity.handleInput, which moves the view by
     * scrollX and leaves on LOOK_KEY (the shift stays) or on bit 6 or a soft key (exitScrollX).
     */
    private static boolean startLookAround() {
        if (state != 7 || !turnEnding || !KeyInput.isPressed(LOOK_KEY)) {
            return false;
        }
        state = LOOK_STATE;
        Entity.levelDone = true;
        Entity.clearInput();
        return true;
    }

    /** Moves the drawn view by dx within the field; frame puts the camera back after drawing. */
    private static void shiftView(final int dx) {
        if (dx == 0) {
            return;
        }
        // Clamped to [0, viewWidth - screenWidth]. On a field narrower than the screen the result
        // is 0.
        WorldScene.cameraX = Math.max(0, Math.min(WorldScene.viewWidth - screenWidth, WorldScene.cameraX + dx));
        WorldScene.updateTileWindow();
    }

    /** Wind particles (state 6, Entity.update moves them and brings them back upwind) over the field. */
    static void spawnWeather() {
        for (int i = 0; i < WEATHER_COUNT; ++i) {
            final Entity e = WorldScene.allocEntity(6);
            if (e == null) {
                // With a full pool fewer particles are made. The ones already made still receive
                // the wind.
                return;
            }
            e.setLayer(7);
            e.setSpriteId(3);
            e.setPosition(random(WorldScene.viewWidth << 16), random(WorldScene.viewBottom << 16));
        }
        // This makes the next updateWeather give the new particles their speed.
        windChanged = true;
    }

    /** When the wind changed, the particles take it on: wind x 4 sideways, 1 to 2 px a tick down. */
    static void updateWeather() {
        if (!windChanged) {
            return;
        }
        windChanged = false;
        for (int i = 0; i < WorldScene.entityLimit; ++i) {
            final Entity e = WorldScene.entities[i];
            if (WorldScene.entityActive[i] == 1 && e.state == 6) {
                // Sideways speed is four times the wind, with up to 0.25 px a tick of spread
                // either way.
                e.velX = wind * 4 + random(-16384, 16384);
                e.velY = random(65536, 131072);
            }
        }
    }

    /** The mouse as the touch pointer (window thread); a press is handled by the next frame. */
    static void touch(final int x, final int y, final boolean down) {
        // Only the edge of a press is recorded, so holding the button down does not repeat it.
        if (down && !touchHeld) {
            touchPressed = true;
        }
        touchX = x;
        touchY = y;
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
        // a level or match that has ended (12) stays ended until startMatch starts the next
        if (subState == 12) {
            return;
        }
        subState = s;
        // The time stamp and lastTargetX are reset on every phase change, even a change to the
        // same sub-state.
        lastFrameTime = KeyInput.now();
        lastTargetX = 0;
        if (s == 5) {
            // turnEnding is set only here and cleared only by nextTurn.
            turnEnding = true;
        }
    }

    /** 5 ends the current worm's turn, 7 returns to play. */
    static void requestState(final int s) {
        if (s == 7) {
            // 7 sets only the top state. The sub-state is not touched.
            state = 7;
            return;
        }
        setPhase(s);
    }

    /** Ends the current CPU turn. */
    static void endCpuTurn() {
        requestState(5);
    }

    /**
     * Once a turn, as it starts: a CPU worm (attributes[12] == 0) gets event 49; when its delay is
     * over (2.5..3.5 s into the turn) its command machine (Entity.think) picks a target and a
     * weapon, walks or jumps where it must, aims and fires. The AI's per-turn counters start again.
     */
    static void startCpuTurn() {
        if (player == aiWorm) {
            return;
        }
        // Recorded before the checks, so a human worm's turn is also seen only once and the CPU
        // set-up never reruns within a turn.
        aiWorm = player;
        if (player == null || player.attributes[12] != 0 || state != 7) {
            return;
        }
        Entity.attackStarted = false;
        Entity.aimWaitOver = false;
        Entity.jumpCount = 0;
        Entity.stallCount = 0;
        Entity.noMoveTries = 0;
        Entity.searchCalls = 0;
        // the delay is measured against this turn's time, not the last one's
        WorldScene.updateTimer();
        player.handleEvent((byte) 49);
    }

    /** A charged weapon is released: a shot with a timed fuse lives the fuse setting's seconds. */
    static void setShotLifetime() {
        maxLifetime = player != null && hasFuse(player.attributes[15]) ? fuseSeconds : 5;
    }

    /** Nothing in these matches suspends the kill counts. */
    static boolean statsSuspended() {
        return false;
    }

    /** No match here is a demo. */
    static boolean isDemoMode() {
        return false;
    }

    /**
     * Game mode 5, free play: shots and turn time are unlimited (the turn ends by skipping it), a
     * worm that dies or falls out respawns, and parked worms are placed with the pointer.
     */
    static void startSpecialMode() {
        unlimitedMode = true;
        respawnEnabled = true;
    }

    /** Game mode 5: every team keeps every weapon unlimited. */
    static void updateSpecialMode() {
        for (int t = 0; t < 3; ++t) {
            fillInts(teamWeapons[t], -1);
        }
    }

    // Hooks with nothing to do in these matches: no caller needs more of them.

    static void handleSpawnFailure() {
    }

    static void clearEffects() {
    }

    static void onRelease() {
    }

    /** Raises event ev for the level triggers of type 65. */
    static void triggerEvent(final int ev) {
        lastEvent = ev;
        WorldScene.notifyTriggers((short) 65, null, false);
    }

    static void setEvent(final int ev) {
        triggerEvent(ev);
    }

    // ---------------------------------------------------------------------------------------
    // Weapons

    /** Full launch speed of a weapon, 16.16 px per tick (charged weapons scale it by the charge). */
    static int getPower(final int weapon) {
        // 16 << 16 is 16 px a tick for charged weapons, 8 px for the others.
        return isCharged(weapon) ? 16 << 16 : 8 << 16;
    }

    /** Weapons whose launch power is charged with the fire key. */
    static boolean isCharged(final int weapon) {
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

    /** Weapons whose shots live maxLifetime seconds (rows 1, 6, 17 and the charge 31): '#' cycles their fuse. */
    static boolean hasFuse(final int weapon) {
        return weapon == 1 || weapon == 7 || weapon == 25 || weapon == 31;
    }

    static boolean canUseWeapon(final int weapon) {
        // True with no current worm, for ids outside 0..35, and for any stock other than 0 (-1
        // included).
        return player == null || weapon < 0 || weapon >= 36 || teamWeapons[player.attributes[3]][weapon] != 0;
    }

    /** Weapon 18 is banned in game mode 3. */
    static boolean isRestricted() {
        return gameMode == 3;
    }

    // No weapon or command is special and no held item is shown in these matches.

    static boolean isSpecialWeapon(final int weapon) {
        return false;
    }

    static boolean isSpecialCommand(final int weapon) {
        return false;
    }

    static boolean showsHeldItem() {
        return false;
    }

    static String weaponName(final int weapon) {
        return text(100 + weapon);
    }

    /** Called after a team's stock of a weapon went down. */
    static void recordUse(final Entity worm, final int weapon) {
    }

    // ---------------------------------------------------------------------------------------
    // Weapon menu

    /**
     * The weapon menu, run after the worm has read the keys: the right soft key (F2), or weapon 37
     * through menuRequested, opens it over the current team's stock while a human worm may still
     * shoot this turn; the arrows move its cursor, FIRE chooses (Entity.prepareWeapon, then
     * selectWeapon), F2 again closes it. The worm takes no keys while it is open (sub-state 4, which
     * also stops the arrows scrolling); the turn timer runs on.
     */
    static void updateWeaponMenu() {
        final boolean requested = menuRequested;
        // A request is used up on every frame, including frames where the menu cannot open.
        menuRequested = false;
        if (!weaponMenu) {
            if ((requested || KeyInput.isPressed(SOFT_RIGHT)) && canChooseWeapon()) {
                openWeaponMenu();
            }
            return;
        }
        Entity.clearInput();
        if (!canChooseWeapon() || KeyInput.isPressed(SOFT_RIGHT)) {
            closeWeaponMenu();
            return;
        }
        if (KeyInput.isPressed(2052)) {
            // Adding menuCount - 1 keeps the operand non-negative, so going back from 0 wraps to
            // the last weapon. menuCount is at least 1 while the menu is open.
            menuCursor = (menuCursor + menuCount - 1) % menuCount;
        }
        if (KeyInput.isPressed(8200)) {
            menuCursor = (menuCursor + 1) % menuCount;
        }
        // Up moves only from the second row down, and down only into a cell that exists, so the
        // cursor never leaves the list.
        if (KeyInput.isPressed(513) && menuCursor >= MENU_COLUMNS) {
            menuCursor -= MENU_COLUMNS;
        }
        if (KeyInput.isPressed(32770) && menuCursor + MENU_COLUMNS < menuCount) {
            menuCursor += MENU_COLUMNS;
        }
        if (KeyInput.isPressed(4112)) {
            // The weapon is read before the menu closes. The sub-state goes to 2, not back to
            // menuPhase.
            final byte weapon = (byte) menuWeapons[menuCursor];
            weaponMenu = false;
            setPhase(2);
            if (player.prepareWeapon(weapon)) {
                player.selectWeapon(weapon);
            }
        }
    }

    /**
     * A human worm's turn that is still running, before its last shot, standing, walking, aiming or
     * in a pose that selectWeapon leaves (17, 25).
     */
    private static boolean canChooseWeapon() {
        return state == 7 && !turnEnding && !paused && player != null && player.attributes[12] == 1 && gameState == 2
            && turnCount < player.actionCost() && (player.kind >= 0 && player.kind <= 3 || player.kind == 17 || player.kind == 25);
    }

    /** Lists the team's weapons with a stock (-1 unlimited or n > 0), the cursor on the one held. */
    private static void openWeaponMenu() {
        final int[] stock = teamWeapons[player.attributes[3]];
        menuCount = 0;
        menuCursor = 0;
        for (int w = 0; w < 36; ++w) {
            if (stock[w] != 0) {
                if (w == player.attributes[15]) {
                    menuCursor = menuCount;
                }
                menuWeapons[menuCount++] = w;
            }
        }
        // With nothing in stock the menu does not open and the sub-state stays as it was.
        if (menuCount == 0) {
            return;
        }
        weaponMenu = true;
        // Saved before setPhase(4) overwrites it, so closeWeaponMenu can return to it.
        menuPhase = subState;
        setPhase(4);
        Entity.clearInput();
    }

    private static void closeWeaponMenu() {
        weaponMenu = false;
        // Only when the sub-state is still 4. A phase set while the menu was open takes
        // precedence.
        if (subState == 4) {
            setPhase(menuPhase);
        }
    }

    /**
     * Over the scene: the open weapon menu (icon, amount or "--" for unlimited, the name of the
     * weapon under the cursor), or once the match is over the team that won.
     */
    static void drawMenu(final Surface g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (matchOver) {
            g.setColor(0x000000);
            g.fillRect(20, 80, screenWidth - 40, 30);
            g.setColor(0xFFFFFF);
            g.drawRect(20, 80, screenWidth - 41, 29);
            final Object font = winner == 0 ? firstTeamFont : winner == 1 ? secondTeamFont : winner == 2 ? thirdTeamFont : smallFont;
            drawText(winner < 0 ? "Draw" : "Team " + (winner + 1) + " wins", screenWidth / 2, 95, 3, font);
            return;
        }
        if (!weaponMenu) {
            return;
        }
        final int cellW = 24;
        final int cellH = 26;
        final int w = MENU_COLUMNS * cellW + 4;
        // Rows are rounded up: 8 weapons make 2 rows, 72 px high. The width is 7 * 24 + 4 = 172
        // px, inside the 176 px screen.
        final int h = (menuCount + MENU_COLUMNS - 1) / MENU_COLUMNS * cellH + 20;
        final int x = (screenWidth - w) / 2;
        final int y = 4;
        g.setColor(0x000000);
        g.fillRect(x, y, w, h);
        g.setColor(teamColor[currentTeam]);
        g.drawRect(x, y, w - 1, h - 1);
        for (int i = 0; i < menuCount; ++i) {
            final int cx = x + 2 + i % MENU_COLUMNS * cellW;
            final int cy = y + 2 + i / MENU_COLUMNS * cellH;
            if (i == menuCursor) {
                g.setColor(0xFFFFFF);
                g.drawRect(cx, cy, cellW - 1, cellH - 1);
            }
            drawWeaponMarker(menuWeapons[i], cx + cellW / 2, cy + 9);
            final int amount = teamWeapons[player.attributes[3]][menuWeapons[i]];
            drawText(amount < 0 ? Config.UNLIMITED_TEXT : String.valueOf(amount), cx + cellW / 2, cy + cellH, 33, smallFont);
        }
        drawText(weaponName(menuWeapons[menuCursor]), screenWidth / 2, y + h - 2, 33, smallFont);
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

    /**
     * Drawn over the scene in play: the message (counted down here, after the worm has read the
     * keys, so the FIRE that closes a blocking message does not also fire), the soft-key labels
     * and, while paused, the in-match menu.
     */
    static void drawOverlay(final Surface g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (messageBlocking && activeDialog != null && !isOverlayOpen()) {
            overlay = activeDialog;
            overlayClosed = false;
            // A blocking message gets -1 ticks, so it never times out and only FIRE (closeDialog)
            // removes it.
            messageTicks = -1;
        }
        if (!paused && messageId >= 0) {
            if (isOverlayOpen() && KeyInput.isPressed(4112)) {
                closeDialog(0);
            }
            else if (messageTicks > 0 && --messageTicks == 0) {
                if (activeDialog != null) {
                    closeDialog(0);
                }
                messageId = -1;
            }
        }
        if (messageId >= 0) {
            final String message = text(messageId);
            if (message.length() > 0) {
                final int lines = message.split("\\|").length;
                final int h = lines * g.g.getFontMetrics(smallFont).getHeight() + 6;
                g.setColor(0x000000);
                g.fillRect(8, 30, screenWidth - 16, h);
                g.setColor(0xFFFFFF);
                g.drawRect(8, 30, screenWidth - 17, h - 1);
                drawText(message, screenWidth / 2, 33, 17, smallFont);
            }
        }
        if (paused) {
            final int w = 100;
            final int x = (screenWidth - w) / 2;
            final int y = 60;
            g.setColor(0x000000);
            g.fillRect(x, y, w, 64);
            g.setColor(0xFFFFFF);
            g.drawRect(x, y, w - 1, 63);
            drawText(text(MENU_TEXTS[0]), screenWidth / 2, y + 4, 17, smallFont);
            for (int i = 0; i < 2; ++i) {
                final int itemY = y + 24 + i * 18;
                if (i == menuItem) {
                    g.setColor(0x4060C0);
                    g.fillRect(x + 4, itemY - 1, w - 8, 16);
                }
                drawText(text(MENU_TEXTS[i + 1]), screenWidth / 2, itemY, 17, smallFont);
            }
            // Returns before the soft-key labels, so they are hidden under the in-match menu.
            return;
        }
        if (softLeft >= 0) {
            drawText(text(softLeft), 2, screenHeight - 12, 36, smallFont);
        }
        if (softRight >= 0) {
            drawText(text(softRight), screenWidth - 2, screenHeight - 12, 40, smallFont);
        }
    }

    /** Challenge HUD (game type 3): the level and the enemy worms left, at the top. */
    static void drawChallengeHud() {
        int foes = 0;
        for (int i = WorldScene.wormStart; i >= 0 && i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
            final Entity e = WorldScene.entities[i];
            if (e.attributes[3] != 0 && e.state == 1 && !e.isBusy() && (e.flags & 0x18) == 0) {
                ++foes;
            }
        }
        drawText("Challenge " + (level + 1) + "   Foes " + foes, screenWidth / 2, 4, 17, smallFont);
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
     * not a Font means the small font. Team fonts draw in the team colour.
     */
    static void drawText(final Object text, final int x, final int y, int anchor, final Object font) {
        if (screen == null || text == null) {
            return;
        }
        final Font f = (font instanceof Font) ? (Font) font : smallFont;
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
            // The first line is moved up so the last one ends at y. Three lines of height 12, for
            // example, start at y - 24.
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

    /** Text by id from /texts.txt (lines "id text", '|' starts a new line); "" when it has none. */
    static String text(final int id) {
        // Loaded once. If reading fails, the map stays empty and every id gives "" from then on.
        if (texts == null) {
            final HashMap<Integer, String> map = new HashMap<Integer, String>();
            try (java.io.InputStream in = Game.class.getResourceAsStream("/texts.txt")) {
                if (in != null) {
                    final java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(in, "UTF-8"));
                    for (String line; (line = reader.readLine()) != null; ) {
                        final int space = line.indexOf(' ');
                        // Comment lines and lines with no space after the id are skipped. A
                        // non-numeric id throws, and the lines after it are not read.
                        if (space > 0 && !line.startsWith("#")) {
                            map.put(Integer.parseInt(line.substring(0, space)), line.substring(space + 1).trim());
                        }
                    }
                }
            }
            catch (Exception ex) {}
            texts = map;
        }
        final String s = texts.get(id);
        return s != null ? s : "";
    }

    /** A hint shown for 2 s. */
    static void showMessage(final int id) {
        messageId = id;
        // 40 ticks of 50 ms is 2 s.
        messageTicks = 40;
    }

    /**
     * A dialog message (trigger 81, the end menu): shown for 3 s, or until FIRE when the caller then
     * sets messageBlocking; closeDialog (trigger 95) takes it away.
     */
    static void showMessage(final int textId, final int arg, final int flags) {
        messageId = textId;
        // 60 ticks is 3 s.
        messageTicks = 60;
        activeDialog = text(textId);
        dialogDepth = 0;
    }

    /** Soft-key labels (text ids, -1 none). */
    static void setSoftKeys(final int left, final int right) {
        softLeft = left;
        softRight = right;
    }

    static void closeDialog(final int how) {
        --dialogDepth;
        // Only the last close of a nested dialog clears the message and the overlay.
        if (dialogDepth < 0) {
            activeDialog = null;
            overlay = null;
            overlayClosed = true;
            messageBlocking = false;
            messageId = -1;
        }
    }

    /**
     * The pause check at the top of the frame. The left soft key, or the end menu that worm kind 17
     * asks for with menuOpen, pauses the match and opens the in-match menu (resume, quit): the world
     * does not step, the turn timer is held (endPause / resumeAfterPause) and the frame only draws
     * the menu over the last picture. Outside the menu a pointer press moves the cursor (the
     * WorldScene focus) and, when worms respawn, places a parked worm there. Returns true when the
     * frame stops here (paused, or the menu opened or closed on this frame's keys).
     */
    static boolean updateMenu(final Surface surface) {
        final boolean press = touchPressed;
        // The press is used up on every frame, so it never carries over to a later frame.
        touchPressed = false;
        if (!paused) {
            if (state != 7) {
                return false;
            }
            if (press) {
                // Screen pixels plus the camera give a position on the field.
                WorldScene.focusX = WorldScene.cameraX + touchX;
                WorldScene.focusY = WorldScene.cameraY + touchY;
                if (respawnEnabled && player != null && player.attributes[12] == 1) {
                    player.respawnAtCursor();
                }
            }
            if (!menuOpen && !KeyInput.isPressed(SOFT_LEFT)) {
                return false;
            }
            paused = true;
            inMenu = true;
            menuOpen = true;
            menuItem = 0;
            // The timer is only ended and resumed when it was running. A stopped timer stays
            // stopped after the menu.
            timerHeld = WorldScene.timerState != 0;
            if (timerHeld) {
                WorldScene.endPause();
            }
        }
        else {
            boolean select = KeyInput.isPressed(4112);
            if (KeyInput.isPressed(513 | 32770)) {
                menuItem = 1 - menuItem;
            }
            final int x = (screenWidth - 100) / 2;
            for (int i = 0; i < 2 && press; ++i) {
                // These are the item boxes of drawOverlay: y = 60 puts item i at 84 + 18i, and its
                // box covers 83 + 18i up to 99 + 18i.
                if (touchX >= x && touchX < x + 100 && touchY >= 83 + i * 18 && touchY < 99 + i * 18) {
                    menuItem = i;
                    select = true;
                }
            }
            if (select && menuItem == 1) {
                System.exit(0);
            }
            if (select || KeyInput.isPressed(SOFT_LEFT | SOFT_RIGHT)) {
                paused = false;
                inMenu = false;
                menuOpen = false;
                if (timerHeld) {
                    WorldScene.resumeAfterPause();
                }
                timerHeld = false;
                // Returns true so the key that closed the menu does not also reach the worm on
                // this frame.
                return true;
            }
        }
        Gfx.setGraphics(surface);
        drawOverlay(surface);
        return true;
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
            // A clip already playing is not restarted, so overlapping plays of the same sound are
            // dropped.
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

    /** Stand-in: a phone would vibrate for ms milliseconds; the desktop has no vibrator, so nothing happens. */
    static void vibrate(final int ms) {
    }

    /** Explosion feedback: shakes the view for 8 ticks (setShakeSize gives the size). */
    static void shakeView() {
        shakeTicks = 8;
    }

    /** Shake size in pixels: 2 small, 3 big explosions. */
    static void setShakeSize(final int size) {
        shakeSize = size;
    }

    static void startShake(final int ticks) {
        shakeTicks = ticks;
        shakeSize = 2;
    }

    /** This frame's view offset while shaking (0 when not); clears the screen so no edge is left stale. */
    private static int nextShake(final Surface g) {
        if (shakeTicks <= 0) {
            return 0;
        }
        --shakeTicks;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        // The shifted picture leaves a strip on one edge, which is cleared to black here.
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The sign alternates each tick. Over 8 ticks the offsets run -, +, -, + and so on, ending
        // at + on the last tick.
        return (shakeTicks & 1) == 0 ? shakeSize : -shakeSize;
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
            // A negative bound is used as its size: random(-5) gives 0..4, like random(5).
            return random.nextInt(-n);
        }
        return 0;
    }

    /** Uniform in [lo, hi). */
    static int random(final int lo, final int hi) {
        return randomRange(lo, hi);
    }

    /** Uniform in [lo, hi). */
    static int randomRange(final int lo, final int hi) {
        return lo + random(hi - lo);
    }

    /** Uniform in [lo, hi). */
    static int pickCoordinate(final int lo, final int hi) {
        return randomRange(lo, hi);
    }

    // ---------------------------------------------------------------------------------------
    // Maths: 16.16 fixed point, trig in whole degrees

    static int mulFixed(final int a, final int b) {
        // The product is taken in long before the shift, so it cannot overflow: 3.0 * 0.5 is
        // 196608 * 32768 >> 16 = 98304, i.e. 1.5.
        return (int)((long) a * b >> 16);
    }

    static int fixedDiv(final int a, final int b) {
        // Shifted in long before the division. b == 0 throws ArithmeticException.
        return (int)(((long) a << 16) / b);
    }

    /** Sine of whole degrees (any int), 16.16: sin(90) == 65536. */
    static int sin(final int degrees) {
        // % 360 keeps the sign, so -90 stays -90. StrictMath gives the same result on every JVM.
        return (int) Math.round(StrictMath.sin(Math.toRadians(degrees % 360)) * 65536.0);
    }

    /** Cosine of whole degrees (any int), 16.16. */
    static int cos(final int degrees) {
        return (int) Math.round(StrictMath.cos(Math.toRadians(degrees % 360)) * 65536.0);
    }

    /** Angle of atan2(x, y) in 65536 per turn, 0..65535: (0, 1) is 0, (1, 0) is 16384. */
    static int atan2(final int x, final int y) {
        // Masking maps the negative half turn into range: (-1, 0) gives -16384, which becomes
        // 49152.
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

    /**
     * Length of a 16.16 vector, 16.16; the vector is left scaled to length 1.0 (the callers use it
     * as a direction: the blast push in applyExplosion, the route bend in subdivideRoute).
     */
    static int length(final int[] v) {
        final int d = distance(v[0], v[1]);
        if (d != 0) {
            // After the divisions the vector has length 65536 (1.0), pointing the same way.
            v[0] = fixedDiv(v[0], d);
            v[1] = fixedDiv(v[1], d);
        }
        return d;
    }

    /** Integer square root (floor). */
    static long sqrt(final long n) {
        if (n <= 0L) {
            return 0L;
        }
        // The double estimate may be off by one for large n. The two loops correct it to the exact
        // floor.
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
        // Strict comparisons: boxes that only touch at an edge do not intersect.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Box (x, y, w, h) against the point (px, py) widened by r. */
    static boolean rectHits(final int x, final int y, final int w, final int h, final int px, final int py, final int r) {
        // The point becomes a box 2r wide and high, centred on it.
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
