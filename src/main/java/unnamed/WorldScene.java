/*
 * Keeps the battlefield as static state and drives it: a one-bit-per-pixel collision map, the
 * terrain outline that fills it, a scrolling tile surface painted from that map, the camera, a
 * fixed pool of 150 entities, level triggers and the turn timer. loadWorld clears everything and
 * builds the outline, either generated from a seeded spline route or read from a level resource.
 * loadTerrain then sorts the map's 32-pixel tiles by their collision bits and widens the world
 * with 96-pixel margins. spawnTeams places worms, props and triggers and sets up team weapons,
 * health and colours. Each frame, tick moves the camera, repaints tiles the scroll exposed,
 * updates entities and counts down UI triggers, and render draws the tile surface and the visible
 * entity layers. stampBrush carves circles out of the collision map and repaints the tiles and
 * minimap it touched.
 */
package unnamed;

/**
 * Every member is static, so only one world exists at a time, and methods talk to each other
 * through the fields below rather than through arguments.
 */
public final class WorldScene implements Config
{
    /**
     * Recomputed by countAliveTeams as the number of the first three teams whose summed health is
     * not zero.
     */
    static int aliveTeamCount = 2;
    /**
     * Milliseconds added up in tick from the gap between KeyInput.now readings; loadWorld zeroes
     * it and restarts lastTickTime so the first gap is short.
     */
    private static int elapsedMs;
    private static long lastTickTime;
    /**
     * One entry per level index; loadWorld zeroes the entry of a numbered level it loads from a
     * resource, which needs levelIndex below 24.
     */
    private static int[] progressFlags = new int[24];
    /**
     * Lowest usable ground line, kept at viewHeight - 32: 288 for the default 320-pixel view, 416
     * after loadTerrain. Spawns must land above it and scroll focus stops 10 pixels short of it.
     */
    static int viewBottom;
    /**
     * Route resource id of the last numbered level, or 0 for generated maps and for levels 90–93;
     * spawnTeams reads that level's entities and triggers from the next resource id.
     */
    private static int levelResource;
    /**
     * These three counters are only reset to zero here and in loadWorld.
     */
    static int loadCount = 0;
    static int loadIndex = 0;
    static int loadTotal = 0;
    /**
     * When set, sumTeamHealth and snapshotTeamHealth leave team health alone, updateTimer stops
     * counting down, and trigger 87 zeroes the turn time. Trigger 86 sets it, and updateTimer
     * forces it on in unlimited mode.
     */
    static boolean hasFreeze;
    /**
     * When set by trigger 86, stampBrush returns at once, so no terrain can be carved.
     */
    private static boolean indestructible;
    /**
     * These display switches are cleared by loadWorld and set together by trigger 86, except
     * showScore, which loadWorld turns on in demo mode.
     */
    static boolean showHints;
    static boolean showMap;
    static boolean showChat;
    static boolean showTimer;
    static boolean showScore;
    /**
     * Top-left corner of the screen in world pixels. updateCamera keeps it within 0 and viewWidth
     * - screenWidth (or viewHeight - screenHeight).
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Camera behaviour chosen through setCameraMode: 0 keeps the focus point inside an 80-pixel
     * margin, 1 glides to targetX/targetY, 2 centres on the focus point, 3 follows focusEntity.
     * Leaving mode 4 clears hasFocus.
     */
    public static int cameraMode;
    /**
     * Camera position that modes 1 and 3 move toward; stepCamera snaps onto it once within one
     * step.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Set by stepCamera only when the camera was already exactly on the target; a move that lands
     * on the target leaves it false.
     */
    public static boolean cameraSnapped;
    /**
     * Pixels per camera step; set to 8 when a glide or follow starts and raised by 4 each update
     * up to cameraSpeedCap (30).
     */
    private static int cameraSpeed;
    /**
     * Zero means no limit; otherwise stepCamera rescales a larger step so its two components add
     * up to this many pixels.
     */
    static int cameraMaxStep;
    static int cameraSpeedCap;
    /**
     * Distance from the camera corner to the focus point, captured when a glide or follow starts
     * so the focus point travels with the camera.
     */
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    /**
     * World point the player steers with the scroll keys in modes 0 and 2; it starts at the middle
     * of the screen.
     */
    public static int focusX;
    public static int focusY;
    /**
     * Scroll speed per tick in pixels: 13 on the first held tick, 26 after, and zero when no key
     * of that axis is held.
     */
    private static int scrollDX;
    private static int scrollDY;
    /**
     * Entity handle followed in mode 3; getEntity uses its low 16 bits as the slot index, and -1
     * means none.
     */
    public static int focusEntity;
    public static boolean hasFocus;
    /**
     * One byte per map tile, indexed column + row * mapWidthTiles, holding the 8/16/32 class set
     * by loadTerrain and later narrowed by stampBrush and drawTile.
     */
    private static byte[] tileFlags;
    /**
     * Layer holding the terrain texture; -1 until loadTerrain picks one.
     */
    private static int tileSpriteSlot;
    /**
     * Backdrop layer drawn in the lower tile band; drawTile also picks the fill colour of the
     * other rows from it, and loadWorld and loadTerrain unload it before a new one is loaded.
     */
    private static int groundSpriteSlot;
    /**
     * Map size in tiles including margins; after loadTerrain 20 + 6 = 26 columns and 10 + (96 +
     * 32) / 32 = 14 rows.
     */
    private static int mapWidthTiles;
    private static int mapHeightTiles;
    /**
     * Requests a full repaint of the tile surface on the next updateTileWindow; spawnTeams sets
     * it, and so does updateTileWindow when a scroll jumps further than the surface holds.
     */
    static boolean viewDirty;
    /**
     * Total margin columns on both sides of the 20 playfield columns: 2 * 96 / 32 = 6 after
     * loadTerrain, so 3 per side.
     */
    private static int tilesPerRow;
    /**
     * Lazily filled copy of frame 0 of the terrain texture, kept so partial tiles need not fetch
     * the pixels again; resetWorld drops it.
     */
    private static int[][] tileCache;
    /**
     * Scratch pixels for one 32 x 32 tile (1024 ints) that drawTile masks before drawing.
     */
    private static int[] tileBuffer;
    /**
     * Dirty rectangle in world pixels: updateClipping reads entries 0–3 as left, top, right and
     * bottom, then hands the array to Game.resetBounds.
     */
    private static int[] clipBounds;
    /**
     * updateClipping does its work only while this is true and clears it first.
     */
    private static boolean clipDirty;
    /**
     * Map tile column/row shown at the logical left/top of the tile surface, which works as a ring
     * buffer.
     */
    private static int tileOffsetX;
    private static int tileOffsetY;
    /**
     * Physical column/row of the tile surface that holds the tile at tileOffsetX/tileOffsetY;
     * columns to the left of it hold the far right of the window.
     */
    private static int tileWrapX;
    private static int tileWrapY;
    /**
     * Control points of the terrain outline in 16.16 pixels; 16 fit and pathPointCount says how
     * many the current style uses.
     */
    private static int pathPointCount;
    private static int[][] pathPoints;
    /**
     * Number of entries used in routePoints, the spline control points in 16.16 pixels that
     * traceRoute turns into the terrain outline; loadWorld allocates 4096 of them.
     */
    private static int routeLength;
    static int[][] routePoints;
    /**
     * State of this class's own generator (nextRandom and randomRange), kept apart from
     * Game.random so that a given seed rebuilds the same terrain and spawn spots.
     */
    private static int randomSeed;
    private static int routeStyle;
    /**
     * Displacement settings taken from the seed in loadWorld: A and B bound the midpoint offset
     * scale, C and D scale its x and y parts.
     */
    private static int routeCurveA;
    private static int routeCurveB;
    private static int routeCurveC;
    private static int routeCurveD;
    /**
     * Size of the world in pixels including margins: 640 x 320 by default, 832 x 448 after
     * loadTerrain.
     */
    static int viewWidth;
    static int viewHeight;
    /**
     * Size of the collision map in pixels; only the static block assigns it, so it stays 640 x
     * 320.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Where the last query-mode scanLine met solid pixels; firstHitX/firstHitY keep the first hit
     * of that call, all in 16.16.
     */
    private static int hitX;
    private static int hitY;
    static int firstHitX;
    static int firstHitY;
    /**
     * Fixed pool of 150 entities created once by initEntities; slots are reused, never replaced.
     */
    static Entity[] entities;
    /**
     * Seven draw layers of 150 entries each, refilled every frame by collectVisible with the
     * entities near the screen.
     */
    private static Entity[][] entityGroups;
    private static int[] groupCounts;
    /**
     * Type 7 entity allocated first by spawnTeams; spawnCrate and spawnGroup test candidate spots
     * against it to find terrain.
     */
    static Entity terrainEntity;
    /**
     * 1 for a slot in use, 0 for a free slot that allocEntity may hand out.
     */
    static byte[] entityActive;
    static int[] spawnSlots;
    /**
     * Slot of the first worm (type 1); loops treat wormStart through wormStart + wormCount - 1 as
     * the worm range, which assumes the worms got consecutive slots.
     */
    static int wormStart;
    static int wormCount;
    /**
     * First slot and count of type 12 entities placed by spawnGroup; gateIndex/gateCount and
     * coinIndex/coinCount do the same for types 13 and 31.
     */
    static int barrelIndex;
    static int barrelCount;
    static int gateIndex;
    static int gateCount;
    /**
     * Number of type 19 entities allocated since loadWorld; trigger type 64 fires when it reaches
     * a set value.
     */
    static int spawnCount;
    /**
     * Slot of the first route node made by spawnRouteEntities.
     */
    static int startIndex;
    static int entityCount;
    static boolean refreshView;
    static int lastSnapIndex;
    /**
     * One more than the highest active slot; loops over entities stop here, and removeEntity
     * shrinks it.
     */
    static int entityLimit;
    static int coinIndex;
    static int coinCount;
    /**
     * Collision map, one bit per pixel: 640 * 320 bits is 25600 bytes, allocated with one extra
     * byte.
     */
    private static byte[] collisionBits;
    /**
     * World position of the collision map's top-left pixel and the empty band below it: 0 while a
     * route is drawn, 96/96/32 after loadTerrain.
     */
    static int mapOriginX;
    static int mapOriginY;
    static int mapMarginBottom;
    /**
     * Time left in the turn, computed by updateTimer from startTime, the duration and pauseOffset.
     */
    public static long remainingMs;
    private static long startTime;
    /**
     * Normal turn length in ms; updateTimer uses 16000 instead when gameMode is 1 and gameType is
     * 2.
     */
    private static long durationMs;
    /**
     * Switches meaning with the pause calls: endPause turns it into a timestamp (now minus the
     * stored length), and resumeAfterPause turns it back into an elapsed length. Example: 0, pause
     * at 10000 gives 10000, resume at 13000 gives 3000, so remainingMs grows by 3000.
     */
    public static long pauseOffset;
    /**
     * Zero means updateTimer does nothing; setTimerState ignores a request for the current state.
     */
    public static int timerState;
    public static long pauseStart;
    /**
     * After pauseTimer starts a retreat, updateTimer ends it once more than this many ms have
     * passed since pauseStart + pauseOffset.
     */
    public static long lastTimerEvent;
    public static boolean mapLoaded;
    /**
     * Triggers read from the level: types 60–65 go to worldTriggers and are fired by
     * notifyTriggers and checkAreaTriggers; types 80–96 go to uiTriggers and are counted down in
     * tick. Each array holds 250.
     */
    private static int worldTriggerCount;
    private static int uiTriggerCount;
    private static Trigger[] worldTriggers;
    private static Trigger[] uiTriggers;
    /**
     * Defaults before any level: focus at the middle of the screen, nothing followed, no sprites
     * loaded (-1 slots), a 640 x 320 world with no margins, four free spawn slots and a cleared
     * collision map.
     */
    static 
    {
        int[] colors = { 8416592, 6775146, 11308650, 5061401, 5987971 };
        cameraSnapped = false;
        cameraSpeed = 0;
        cameraMaxStep = 0;
        cameraSpeedCap = 30;
        focusX = Config.SCREEN_WIDTH / 2;
        focusY = Config.SCREEN_HEIGHT / 2;
        focusEntity = -1;
        hasFocus = false;
        tileSpriteSlot = -1;
        groundSpriteSlot = -1;
        tilesPerRow = 0;
        tileBuffer = new int[1024];
        clipBounds = new int[5];
        clipDirty = true;
        pathPoints = new int[16][2];
        viewWidth = 640;
        viewHeight = 320;
        mapWidth = 640;
        mapHeight = 320;
        spawnSlots = new int[] { -1, -1, -1, -1 };
        wormStart = -1;
        spawnCount = 0;
        entityCount = 0;
        refreshView = true;
        lastSnapIndex = -1;
        collisionBits = new byte[25601];
        mapOriginX = 0;
        mapOriginY = 0;
        mapMarginBottom = 0;
        durationMs = 46000L;
        pauseOffset = 0L;
        mapLoaded = false;
    }
    
    /**
     * Drops triggers, the texture cache, camera position and all entities between levels;
     * System.gc runs after each group of references is released.
     */
    static void resetWorld() {
        uiTriggerCount = 0;
        worldTriggerCount = 0;
        worldTriggers = null;
        uiTriggers = null;
        System.gc();
        tileCache = null;
        cameraX = 0;
        cameraY = 0;
        System.gc();
        // resetAll goes through removeEntity, which leaves worms (state 1) marked active;
        // initEntities in loadWorld frees those slots again.
        resetAll();
        Game.overlayVisible = false;
        System.gc();
    }
    
    /**
     * Resets all per-level state and builds the collision map. With generate true, style (-1 for
     * random) and seed (-1 for random) drive a generated outline; otherwise levelIndex names a
     * stored route. loadTerrain has to follow, since it reads the collision bits written here and
     * allocates the tileFlags this method drops.
     */
    static void loadWorld(final boolean generate, final int levelIndex, final int style, final int seed) {
        // Stays 0 except for numbered levels loaded from a resource; it ends up in levelResource.
        int resourceId = 0;
        if (WorldScene.groundSpriteSlot != -1) {
            Game.unloadSprite(WorldScene.groundSpriteSlot);
        }
        // A fresh 4096-point route buffer per level; buildRoute and loadRoute both fill it from
        // index 0.
        routePoints = new int[4096][2];
        WorldScene.tileFlags = null;
        System.gc();
        // The collision map must be empty before any outline is drawn, since traceRoute toggles
        // bits instead of setting them.
        Game.fillBytes(WorldScene.collisionBits, (byte)0);
        WorldScene.lastTickTime = KeyInput.now();
        WorldScene.elapsedMs = 0;
        barrelIndex = -1;
        barrelCount = 0;
        wormStart = -1;
        wormCount = 0;
        gateIndex = -1;
        gateCount = 0;
        coinIndex = -1;
        coinCount = 0;
        spawnCount = 0;
        entityCount = 0;
        WorldScene.lastTimerEvent = 0L;
        routeLength = 0;
        startIndex = 0;
        Game.roundEnded = false;
        resetCamera();
        Entity.sirenScreenX = 0;
        Game.fillInts(WorldScene.spawnSlots, -1);
        Game.overlayVisible = false;
        Game.cameraFollow = false;
        Entity.paused = false;
        Entity.sweepActive = false;
        Game.turnPhase = 2;
        Game.fillInts(Game.teamCurrentWorm, 0);
        Game.fillInts(Game.teamCounts, 0);
        Game.fillInts(Game.teamScores, 0);
        WorldScene.hasFreeze = false;
        WorldScene.indestructible = false;
        WorldScene.showHints = false;
        WorldScene.showMap = false;
        WorldScene.showChat = false;
        WorldScene.showScore = false;
        WorldScene.showTimer = false;
        if (Game.isDemoMode()) {
            WorldScene.showScore = true;
        }
        // Builds the 150-entity pool on first use, then frees every slot, so spawnTeams starts
        // allocating from slot 0.
        initEntities();
        uiTriggerCount = 0;
        worldTriggerCount = 0;
        // Both trigger arrays are refilled with fresh objects every level; loadTriggers hands them
        // out in order up to the counts.
        worldTriggers = new Trigger[250];
        uiTriggers = new Trigger[250];
        for (int i = 0; i < 250; ++i) {
            worldTriggers[i] = new Trigger();
        }
        for (int i = 0; i < 250; ++i) {
            uiTriggers[i] = new Trigger();
        }
        Game.turnCount = 0;
        Game.roundCounter = 0;
        // Back to a 640 x 320 world with the collision map at the origin, so a generated route is
        // drawn in collision-map pixels; loadTerrain adds the margins later.
        WorldScene.viewWidth = 640;
        WorldScene.mapOriginX = 0;
        WorldScene.viewHeight = 320;
        WorldScene.mapOriginY = 0;
        WorldScene.mapMarginBottom = 0;
        WorldScene.viewBottom = WorldScene.viewHeight - 32;
        Game.wind = 32768;
        Game.windChanged = false;
        Game.healthAnimating = false;
        Game.pendingMessage = null;
        Game.activeDialog = null;
        Game.inputLocked = false;
        WorldScene.mapLoaded = false;
        if (Game.gameMode == 5) {
            Game.startSpecialMode();
        }
        WorldScene.loadCount = 0;
        WorldScene.loadIndex = 0;
        WorldScene.loadTotal = 0;
        // The tile surface may still hold a narrow clip from the last drawTile call, so it is
        // opened to its full size.
        Game.tileSurface.setClip(0, 0, Game.tileSurfaceWidth, Game.tileSurfaceHeight);
        if (generate) {
            int routeSeed = seed;
            int routeType = style;
            // -1 means pick a style at random; the switch below handles styles 0–3 and 5.
            if (style == -1) {
                routeType = Game.random(4);
            }
            // -1 means seed the generator from Game.random and take one step, so the route seed
            // comes from this class's own sequence.
            if (routeSeed == -1) {
                WorldScene.randomSeed = Game.random.nextInt();
                routeSeed = nextRandom();
            }
            WorldScene.mapOriginX = 0;
            // Two base-101 digits of the seed's low 16 bits, each turned into 16.16 between 0.5
            // and 2.5. Example: 12345 gives 12345 % 101 = 23 and 122 % 101 = 21, and A becomes (23
            // << 16) / 50 + 32768 = 62914, about 0.96.
            final int curve = routeSeed & 0xffff;
            WorldScene.routeCurveA = curve % 101;
            WorldScene.routeCurveB = curve / 101 % 101;
            // The seed is stored before C and D are drawn, so the same seed gives the same curve
            // settings and the same midpoint offsets.
            WorldScene.randomSeed = routeSeed;
            WorldScene.routeStyle = routeType;
            WorldScene.routeCurveA = (WorldScene.routeCurveA << 16) / 50 + 32768;
            WorldScene.routeCurveB = (WorldScene.routeCurveB << 16) / 50 + 32768;
            // C lies between 1.0 and just under 2.0 and D between 1.0 and about 1.5 in 16.16, so
            // vertical displacement is damped more than horizontal.
            WorldScene.routeCurveC = 65536 + (nextRandom() & 0xffff);
            WorldScene.routeCurveD = 65536 + (nextRandom() & 0xffff) / 2;
            final int currentStyle = WorldScene.routeStyle;
            // control points of the terrain outline, 16.16 fixed point
            switch (currentStyle) {
                // Two ends on the bottom row (y 319) at x 40 and 600 with two raised points at y
                // 120 between them: one broad hill.
                case 0: {
                    WorldScene.pathPointCount = 4;
                    WorldScene.pathPoints[0][0] = 1 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[0][1] = 16 * WorldScene.mapHeight / 16 - 1 << 16;
                    WorldScene.pathPoints[1][0] = 2 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[1][1] = 6 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[2][0] = 14 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[2][1] = 6 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[3][0] = 15 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[3][1] = 16 * WorldScene.mapHeight / 16 - 1 << 16;
                    break;
                }
                // Same outline as style 0 but the raised points sit at y 240, giving a low hill.
                case 1: {
                    WorldScene.pathPointCount = 4;
                    WorldScene.pathPoints[0][0] = 1 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[0][1] = 16 * WorldScene.mapHeight / 16 - 1 << 16;
                    WorldScene.pathPoints[1][0] = 2 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[1][1] = 12 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[2][0] = 14 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[2][1] = 12 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[3][0] = 15 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[3][1] = 16 * WorldScene.mapHeight / 16 - 1 << 16;
                    break;
                }
                // Two peaks near y 80 at x 80 and 560 with a point on the bottom row at x 320
                // between them.
                case 2: {
                    WorldScene.pathPointCount = 5;
                    WorldScene.pathPoints[0][0] = 1 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[0][1] = 16 * WorldScene.mapHeight / 16 - 1 << 16;
                    WorldScene.pathPoints[1][0] = 2 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[1][1] = 4 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[2][0] = 8 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[2][1] = 16 * WorldScene.mapHeight / 16 - 1 << 16;
                    WorldScene.pathPoints[3][0] = 14 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[3][1] = 4 * WorldScene.mapHeight / 16 - 1 << 16;
                    WorldScene.pathPoints[4][0] = 15 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[4][1] = 16 * WorldScene.mapHeight / 16 - 1 << 16;
                    break;
                }
                // Plateaus at y 120 on both sides with a stretch at y 320 between x 240 and 400,
                // splitting the ground into two parts.
                case 3: {
                    WorldScene.pathPointCount = 8;
                    WorldScene.pathPoints[0][0] = 1 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[0][1] = 16 * WorldScene.mapHeight / 16 - 1 << 16;
                    WorldScene.pathPoints[1][0] = 2 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[1][1] = 6 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[2][0] = 5 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[2][1] = 6 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[3][0] = 6 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[3][1] = 16 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[4][0] = 10 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[4][1] = 16 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[5][0] = 11 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[5][1] = 6 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[6][0] = 14 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[6][1] = 6 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[7][0] = 15 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[7][1] = 16 * WorldScene.mapHeight / 16 - 1 << 16;
                    break;
                }
                // Sixteen points across the full width, from (0, 320) to (640, 320), rising to y
                // 260 near x 160 and x 480 and dipping back to 320 around the centre.
                case 5: {
                    WorldScene.pathPointCount = 16;
                    WorldScene.pathPoints[0][0] = 0;
                    WorldScene.pathPoints[0][1] = 16 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[1][0] = 1 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[1][1] = 15 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[2][0] = 2 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[2][1] = 14 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[3][0] = 3 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[3][1] = 13 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[4][0] = 4 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[4][1] = 13 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[5][0] = 5 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[5][1] = 14 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[6][0] = 6 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[6][1] = 15 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[7][0] = 13 * WorldScene.mapWidth / 32 << 16;
                    WorldScene.pathPoints[7][1] = 16 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[8][0] = 19 * WorldScene.mapWidth / 32 << 16;
                    WorldScene.pathPoints[8][1] = 16 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[9][0] = 10 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[9][1] = 15 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[10][0] = 11 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[10][1] = 14 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[11][0] = 12 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[11][1] = 13 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[12][0] = 13 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[12][1] = 13 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[13][0] = 14 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[13][1] = 14 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[14][0] = 15 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[14][1] = 15 * WorldScene.mapHeight / 16 << 16;
                    WorldScene.pathPoints[15][0] = 16 * WorldScene.mapWidth / 16 << 16;
                    WorldScene.pathPoints[15][1] = 16 * WorldScene.mapHeight / 16 << 16;
                    break;
                }
                default: {
                    break;
                }
            }
            // The second argument is the length in pixels below which subdivideRoute stops
            // splitting a segment, so style 1 uses Config.ROUTE_MID_Y while the others stop at 64.
            if (currentStyle == 1) {
                buildRoute(currentStyle, Config.ROUTE_MID_Y);
            }
            else {
                buildRoute(currentStyle, 64);
            }
        }
        else {
            // Resources 90–93 are routes named directly by levelIndex; any other level reads
            // resource 86 + 2 * levelIndex, e.g. level 5 reads 96 and spawnTeams later reads its
            // entities from 97.
            if (levelIndex >= 90 && levelIndex <= 93) {
                loadRoute(levelIndex);
            }
            else {
                Game.gameMode = 0;
                int routeResource = 86;
                for (int i = 0; i < levelIndex; ++i) {
                    routeResource += 2;
                }
                WorldScene.progressFlags[levelIndex] = 0;
                resourceId = routeResource;
                loadRoute(routeResource);
            }
            // Loaded routes are traced onto a cleared map here; a generated route gets the same
            // clear and trace at the end of buildRoute.
            Game.fillBytes(WorldScene.collisionBits, (byte)0);
            traceRoute();
        }
        WorldScene.levelResource = resourceId;
    }
    
    /**
     * Fills Game.teamWeapons (36 slots per team) for the game type and mode, then forces slots 34
     * and 35 of all three teams to -1. For gameType 1 levels 6, 20, 13 and 27 it returns early, so
     * that last step is skipped: levels 6 and 20 leave team 0 empty, while 13 and 27 set 34 and 35
     * themselves.
     */
    private static void setupTeamWeapons() {
        WorldScene.refreshView = true;
        for (int i = 0; i < 36; ++i) {
            Game.teamWeapons[0][i] = 0;
        }
        // gameType 0 and 2 set up all three teams in the else branch below; type 3 and type 1 set
        // up team 0 only, and any other type leaves team 0 cleared.
        if (Game.gameType != 0 && Game.gameType != 2) {
            if (Game.gameType == 3) {
                // The first nine table entries are always given; the remaining entries are
                // shuffled and the first slotLimit - 9 of them are added, e.g. nine extras when
                // slotLimit is 18.
                for (int i = 0; i < 9; ++i) {
                    Game.teamWeapons[0][Config.WEAPON_SLOTS[i]] = Config.WEAPON_AMOUNTS[i];
                }
                final int slotLimit = Game.randomRange(17, 20);
                final int extra = Config.WEAPON_SLOTS.length - 9;
                final byte[] slots = new byte[extra];
                final byte[] amounts = new byte[extra];
                System.arraycopy(Config.WEAPON_SLOTS, 9, slots, 0, extra);
                System.arraycopy(Config.WEAPON_AMOUNTS, 9, amounts, 0, extra);
                int remaining = Config.WEAPON_IDS.length;
                // shuffle the optional weapons
                for (int k = 0; k < Config.WEAPON_IDS.length - 1; ++k) {
                    // Swaps entry k with a random entry from k to k + remaining - 1; shrinking
                    // remaining each step gives every order of the tail an equal chance.
                    final int offset = Game.random.nextInt(remaining);
                    final byte slot = slots[k];
                    final byte amount = amounts[k];
                    slots[k] = slots[k + offset];
                    amounts[k] = amounts[k + offset];
                    slots[k + offset] = slot;
                    amounts[k + offset] = amount;
                    --remaining;
                }
                int filled = 9;
                int pick = 0;
                while (filled < slotLimit) {
                    Game.teamWeapons[0][slots[pick]] = amounts[pick];
                    ++filled;
                    ++pick;
                }
            }
            else if (Game.gameType == 1) {
                if (Game.level == 6 || Game.level == 20) {
                    return;
                }
                if (Game.level == 13 || Game.level == 27) {
                    Game.teamWeapons[0][0] = -1;
                    Game.teamWeapons[0][1] = -1;
                    Game.teamWeapons[0][12] = 2;
                    Game.teamWeapons[0][31] = 2;
                    Game.teamWeapons[0][3] = -1;
                    Game.teamWeapons[0][34] = -1;
                    Game.teamWeapons[0][35] = -1;
                    Game.teamWeapons[0][13] = 2;
                    Game.teamWeapons[0][25] = 2;
                    Game.teamWeapons[0][2] = 2;
                    Game.teamWeapons[0][19] = 2;
                    return;
                }
                // Normal play adds the base, bonus and extra tables; unlimited mode sets every
                // slot to -1.
                if (!Game.unlimitedMode) {
                    System.arraycopy(Game.baseWeapons, 0, Game.teamWeapons[0], 0, 36);
                    for (int i = 0; i < 36; ++i) {
                        Game.teamWeapons[0][i] += Game.bonusWeapons[i];
                        Game.teamWeapons[0][i] += Game.extraWeapons[i];
                    }
                }
                else {
                    for (int i = 0; i < 36; ++i) {
                        Game.teamWeapons[0][i] = -1;
                    }
                }
                // Demo play keeps refreshView off, undoing the true set at the top of this method.
                if (Game.isDemoMode()) {
                    WorldScene.refreshView = false;
                }
                applyWeaponRules(Game.teamWeapons[0]);
            }
        }
        else {
            for (int team = 0; team < 3; ++team) {
                // Mode 1 and mode 4 with gameType 2 use fixed loadouts and skip applyWeaponRules.
                if (Game.gameMode == 1 && Game.gameType == 2) {
                    for (int j = 0; j < 36; ++j) {
                        Game.teamWeapons[team][j] = 0;
                    }
                    Game.teamWeapons[team][0] = -1;
                    Game.teamWeapons[team][1] = -1;
                    Game.teamWeapons[team][34] = -1;
                    Game.teamWeapons[team][35] = -1;
                }
                else if (Game.gameMode == 4 && Game.gameType == 2) {
                    for (int j = 0; j < 36; ++j) {
                        Game.teamWeapons[team][j] = 0;
                    }
                    Game.teamWeapons[team][0] = -1;
                    Game.teamWeapons[team][1] = -1;
                    Game.teamWeapons[team][3] = -1;
                    Game.teamWeapons[team][31] = 3;
                    Game.teamWeapons[team][7] = 3;
                    Game.teamWeapons[team][8] = 3;
                    Game.teamWeapons[team][12] = 3;
                    Game.teamWeapons[team][14] = 3;
                    Game.teamWeapons[team][17] = 1;
                    Game.teamWeapons[team][21] = 3;
                    Game.teamWeapons[team][30] = 1;
                    Game.teamWeapons[team][22] = 1;
                    Game.teamWeapons[team][34] = -1;
                    Game.teamWeapons[team][35] = -1;
                }
                else {
                    // Mode 2 with gameType 2 starts from a fixed loadout; since gameMode is not 1
                    // it still gets extraWeapons added below, then applyWeaponRules.
                    if (Game.gameMode == 2 && Game.gameType == 2) {
                        for (int j = 0; j < 36; ++j) {
                            Game.teamWeapons[team][j] = 0;
                        }
                        Game.teamWeapons[team][0] = -1;
                        Game.teamWeapons[team][2] = -1;
                        Game.teamWeapons[team][8] = -1;
                        Game.teamWeapons[team][34] = -1;
                        Game.teamWeapons[team][35] = -1;
                    }
                    else {
                        System.arraycopy(Game.baseWeapons, 0, Game.teamWeapons[team], 0, 36);
                        for (int j = 0; j < 36; ++j) {
                            Game.teamWeapons[team][j] += Game.bonusWeapons[j];
                        }
                    }
                    // In this branch gameType is 0 or 2, so the test reduces to gameMode != 1.
                    if (Game.gameType != 3 && Game.gameMode != 1) {
                        for (int j = 0; j < 36; ++j) {
                            Game.teamWeapons[team][j] += Game.extraWeapons[j];
                        }
                    }
                    applyWeaponRules(Game.teamWeapons[team]);
                }
            }
        }
        for (int team = 0; team < 3; ++team) {
            Game.teamWeapons[team][34] = -1;
            Game.teamWeapons[team][35] = -1;
        }
    }
    
    /**
     * Mode 6 zeroes the Config.DISABLED_SLOTS entries of the array passed in. Mode 3 zeroes slot
     * 18 on all three teams whatever array is passed, which pairs with spawnCrate rerolling weapon
     * 18 in that mode.
     */
    private static void applyWeaponRules(final int[] weapons) {
        if (Game.gameMode == 6) {
            for (int i = 0; i < Config.DISABLED_SLOTS.length; ++i) {
                weapons[Config.DISABLED_SLOTS[i]] = 0;
            }
            return;
        }
        if (Game.gameMode == 3) {
            for (int i = 0; i < 3; ++i) {
                Game.teamWeapons[i][18] = 0;
            }
        }
    }
    
    /**
     * Per-frame world update: reads scroll keys into the focus point, then updates camera, tile
     * surface, dirty-rect repaint and entities in that order, so the surface matches the camera
     * before entities move. It then counts down UI triggers and slides the score banner. Any
     * exception ends the tick silently.
     */
    static void tick() {
        final long now = KeyInput.now();
        WorldScene.elapsedMs = (int)(WorldScene.elapsedMs + (now - WorldScene.lastTickTime));
        WorldScene.lastTickTime = now;
        if (Game.gameMode == 5) {
            Game.updateSpecialMode();
        }
        try {
            // Scrolling by keys only works in camera modes 0 and 2, and not in state 7 while
            // subState is 11, 4 or 7.
            if ((Game.getState() != 7 || (Game.subState != 11 && Game.subState != 4 && Game.subState != 7)) && (WorldScene.cameraMode == 2 || WorldScene.cameraMode == 0)) {
                // A held key mask ramps the speed one way; pressing the opposite way first resets
                // it to zero. Example: holding 2052 moves the focus 13 pixels on the first tick
                // and 26 on each later one.
                if (KeyInput.isHeld(2052)) {
                    if (WorldScene.scrollDX > 0) {
                        WorldScene.scrollDX = 0;
                    }
                    WorldScene.scrollDX -= 13;
                    if (WorldScene.scrollDX < -26) {
                        WorldScene.scrollDX = -26;
                    }
                }
                else if (KeyInput.isHeld(8200)) {
                    if (WorldScene.scrollDX < 0) {
                        WorldScene.scrollDX = 0;
                    }
                    WorldScene.scrollDX += 13;
                    if (WorldScene.scrollDX > 26) {
                        WorldScene.scrollDX = 26;
                    }
                }
                else {
                    WorldScene.scrollDX = 0;
                }
                if (KeyInput.isHeld(513)) {
                    if (WorldScene.scrollDY > 0) {
                        WorldScene.scrollDY = 0;
                    }
                    WorldScene.scrollDY -= 13;
                    if (WorldScene.scrollDY < -26) {
                        WorldScene.scrollDY = -26;
                    }
                }
                else if (KeyInput.isHeld(32770)) {
                    if (WorldScene.scrollDY < 0) {
                        WorldScene.scrollDY = 0;
                    }
                    WorldScene.scrollDY += 13;
                    if (WorldScene.scrollDY > 26) {
                        WorldScene.scrollDY = 26;
                    }
                }
                else {
                    WorldScene.scrollDY = 0;
                }
                // Focus is clamped only on the side it moves toward: x between 15 and viewWidth -
                // 15 (817 after loadTerrain), y no lower than viewBottom - 10.
                if (WorldScene.scrollDX > 0) {
                    WorldScene.focusX += WorldScene.scrollDX;
                    if (WorldScene.focusX > WorldScene.viewWidth - 15) {
                        WorldScene.focusX = WorldScene.viewWidth - 15;
                    }
                }
                else if (WorldScene.scrollDX < 0) {
                    WorldScene.focusX += WorldScene.scrollDX;
                    if (WorldScene.focusX < 15) {
                        WorldScene.focusX = 15;
                    }
                }
                if (WorldScene.scrollDY > 0) {
                    WorldScene.focusY += WorldScene.scrollDY;
                    if (WorldScene.focusY > WorldScene.viewBottom - 10) {
                        WorldScene.focusY = WorldScene.viewBottom - 10;
                    }
                }
                else if (WorldScene.scrollDY < 0) {
                    WorldScene.focusY += WorldScene.scrollDY;
                    // Focus may go 55 pixels above the world, but only down to y 25 in state 18 or
                    // in state 7 while the player holds one of the listed attribute-15 values.
                    int minY = -55;
                    if (Game.getState() == 7 && (Game.player.attributes[15] == 14 || Game.player.attributes[15] == 28 || Game.player.attributes[15] == 17 || Game.player.attributes[15] == 6 || Game.player.attributes[15] == 17 || Game.player.attributes[15] == 5 || Game.player.attributes[15] == 11) || Game.getState() == 18) {
                        minY = 25;
                    }
                    if (WorldScene.focusY < minY) {
                        WorldScene.focusY = minY;
                    }
                }
            }
            updateCamera();
            updateTileWindow();
            updateClipping();
            updateEntities();
            // Each tick raises args[0] by one until it equals args[1]; the next tick deactivates
            // the trigger and runs its action once. Example: args[0] 0 and args[1] 30 run the
            // action on the 31st tick after activation.
            for (int i = 0; i < WorldScene.uiTriggerCount; ++i) {
                final Trigger trigger = WorldScene.uiTriggers[i];
                if (trigger.active) {
                    if (trigger.args[0] < trigger.args[1]) {
                        ++trigger.args[0];
                    }
                    else {
                        trigger.active = false;
                        switch (trigger.type) {
                            // Activates the entity whose id is args[2]; findEntityById also
                            // searches inactive slots, which is how a not-yet-shown entity is
                            // found.
                            case 80: {
                                final Entity target = findEntityById(trigger.args[2]);
                                if (target != null) {
                                    activateEntity(target.index);
                                }
                                break;
                            }
                            // Shows message args[2] with option values[1], blocking if values[2]
                            // is positive; a player whose attributes[12] is 1 is set to action 0
                            // first.
                            case 81: {
                                if (Game.player != null && Game.player.attributes[12] == 1) {
                                    Game.player.setAction((byte)0);
                                }
                                Game.showMessage(trigger.args[2], -1, trigger.values[1]);
                                if (trigger.values[2] > 0) {
                                    Game.messageBlocking = true;
                                }
                                break;
                            }
                            // Activates up to seven other triggers whose ids sit in args[2..8]; -1
                            // marks an unused entry. Type 83 below deactivates the ids in
                            // args[2..7].
                            case 82: {
                                for (int j = 2; j <= 8; ++j) {
                                    if (trigger.args[j] != -1) {
                                        findTrigger(trigger.args[j]).active = true;
                                    }
                                }
                                break;
                            }
                            case 83: {
                                for (int j = 2; j <= 7; ++j) {
                                    if (trigger.args[j] != -1) {
                                        findTrigger(trigger.args[j]).active = false;
                                    }
                                }
                                break;
                            }
                            // Replaces the held indicator with a new type 5 entity on the target.
                            // It shows sprite values[1] when that is not -1 and the target's
                            // attributes[5] is 1, and sprite values[0] otherwise.
                            case 84: {
                                final Entity target = findEntityById(trigger.args[2]);
                                if (target != null) {
                                    if (Entity.heldItem != null) {
                                        removeEntity(Entity.heldItem.index);
                                        Entity.heldItem = null;
                                    }
                                    final Entity indicator = allocEntity(5);
                                    indicator.setPosition(target.posX, target.posY);
                                    indicator.setLayer(3);
                                    indicator.attributes[0] = (byte)trigger.values[0];
                                    indicator.attributes[1] = (byte)trigger.values[1];
                                    if (indicator.attributes[1] != -1 && target.attributes[5] == 1) {
                                        indicator.setSpriteId(indicator.attributes[1]);
                                    }
                                    else {
                                        indicator.setSpriteId(indicator.attributes[0]);
                                    }
                                    indicator.flags &= ~0x40;
                                    Entity.heldItem = indicator;
                                }
                                break;
                            }
                            case 85: {
                                if (findEntityById(trigger.args[2]) != null && Entity.heldItem != null) {
                                    removeEntity(Entity.heldItem.index);
                                    Entity.heldItem = null;
                                }
                                break;
                            }
                            // Sets all the display and rule switches at once from values[0..5];
                            // turning the map off also requests a view refresh and records the
                            // current screen.
                            case 86: {
                                WorldScene.hasFreeze = (trigger.values[0] > 0);
                                WorldScene.indestructible = (trigger.values[1] > 0);
                                WorldScene.showHints = (trigger.values[2] > 0);
                                WorldScene.showMap = (trigger.values[3] > 0);
                                WorldScene.showChat = (trigger.values[4] > 0);
                                WorldScene.showTimer = (trigger.values[5] > 0);
                                if (!WorldScene.showMap) {
                                    WorldScene.refreshView = true;
                                    WorldScene.lastSnapIndex = Game.currentScreen();
                                }
                                break;
                            }
                            // Reactivates entity args[4] and resets it: action, health from
                            // attributes[11], sprite 48, and a position on the ground found from
                            // (args[2], args[3]). The two setAction calls run in order, leaving
                            // action 16.
                            case 87: {
                                final Entity target = findEntityById(trigger.args[4]);
                                if (target != null) {
                                    final short destX = trigger.args[2];
                                    final short destY = trigger.args[3];
                                    activateEntity(target.index);
                                    target.layer = 0;
                                    target.kind = 0;
                                    target.setDirection(-1);
                                    target.values[5] = 32768;
                                    target.health = target.attributes[11];
                                    target.setAction((byte)7);
                                    target.updateBounds();
                                    target.attributes[18] = 0;
                                    Entity.fallDamage = 0;
                                    target.dirty = false;
                                    target.setAction((byte)16);
                                    target.attributes[10] = 0;
                                    target.setSpriteId(48);
                                    target.flags |= 0x40;
                                    target.setPosition(destX << 16, target.findGround(destX, destY, false) << 16);
                                    if (WorldScene.hasFreeze) {
                                        Game.turnTime = 0;
                                    }
                                }
                                break;
                            }
                            case 88: {
                                final Entity target = findEntityById(trigger.args[2]);
                                if (target != null) {
                                    target.attributes[15] = (byte)trigger.values[0];
                                }
                                break;
                            }
                            // values[0] of -1 empties the target's whole team weapon set and
                            // clears its selection. Any other value empties that one slot, and
                            // clears the selection only when the player holds that weapon.
                            case 89: {
                                final Entity target = findEntityById(trigger.args[2]);
                                if (target != null) {
                                    if (trigger.values[0] == -1) {
                                        Game.fillInts(Game.teamWeapons[target.attributes[3]], 0);
                                        target.attributes[15] = -1;
                                        target.setAction((byte)1);
                                        break;
                                    }
                                    Game.teamWeapons[target.attributes[3]][trigger.values[0]] = 0;
                                    if (Game.player != null && Game.player == target && Game.player.attributes[15] == trigger.values[0]) {
                                        Game.player.attributes[15] = -1;
                                        target.setAction((byte)1);
                                    }
                                }
                                break;
                            }
                            // Glides the camera so (args[2], args[3]) ends at the middle of the
                            // screen, then enters phase 11 with args[4] as the cutscene target.
                            case 90: {
                                setTarget(trigger.args[2] - (Game.screenWidth >> 1), trigger.args[3] - (Game.screenHeight >> 1));
                                Game.setPhase(11);
                                Game.cutsceneTarget = trigger.args[4];
                                break;
                            }
                            // Sets flag bits 0x18, the same bits removeEntity sets; a state 19
                            // entity also has its collision footprint cleared.
                            case 91: {
                                final Entity target = findEntityById(trigger.args[2]);
                                if (target != null) {
                                    target.flags |= 0x18;
                                    if (target.state == 19) {
                                        clearEntityArea(target);
                                    }
                                }
                                break;
                            }
                            case 92: {
                                Game.endTimer = 0;
                                Game.setPhase(12);
                                break;
                            }
                            case 93: {
                                final Entity target = findEntityById(trigger.args[2]);
                                if (target != null) {
                                    Game.teamWeapons[target.attributes[3]][trigger.values[0]] = trigger.values[1];
                                }
                                break;
                            }
                            // Moves entity args[4] to (args[2], args[3]): a live state 1 entity
                            // engages there when values[0] is 1 and walks otherwise. A state 19
                            // entity gets the spot as its destination in values[0..1] with a
                            // sprite reset. Anything else is placed there at once.
                            case 94: {
                                final Entity target = findEntityById(trigger.args[4]);
                                if (target != null) {
                                    final short destX = trigger.args[2];
                                    final short destY = trigger.args[3];
                                    if (target.state == 1 && (target.flags & 0x18) == 0) {
                                        if (trigger.values[0] == 1) {
                                            target.engage(destX << 16, destY << 16);
                                            break;
                                        }
                                        target.walkTo(destX << 16, destY << 16);
                                        break;
                                    }
                                    if (target.state == 19 && (target.flags & 0x18) == 0) {
                                        final int savedSprite = target.layer;
                                        target.setLayer(0);
                                        target.spriteId = -1;
                                        target.setSpriteId(target.attributes[1]);
                                        target.values[0] = destX << 16;
                                        target.values[1] = destY << 16;
                                        target.attributes[0] = 1;
                                        target.setLayer(savedSprite);
                                        break;
                                    }
                                    target.posX = destX << 16;
                                    target.posY = destY << 16;
                                }
                                break;
                            }
                            // Closes dialogs one level at a time until dialogDepth drops below
                            // zero.
                            case 95: {
                                while (Game.dialogDepth >= 0) {
                                    Game.closeDialog(1);
                                }
                                Game.activeDialog = null;
                                break;
                            }
                            case 96: {
                                if (trigger.values[0] == 0) {
                                    Game.inputLocked = true;
                                    break;
                                }
                                Game.inputLocked = false;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
            // While the shown score lags the target, banner state 2 slides bannerY up to 0 and
            // then switches to 3, where render counts the score up. Once they match, the banner is
            // held for bannerHoldTime ticks before state 1 slides it back to bannerRestY and state
            // 0 leaves it there.
            if (Game.targetScore != Game.displayedScore) {
                if (Game.bannerState == 2) {
                    if (Game.bannerY < 0) {
                        Game.bannerY += Game.bannerSpeed;
                        if (Game.bannerY > 0) {
                            Game.bannerY = 0;
                        }
                    }
                    else {
                        Game.setBannerState(3);
                    }
                }
            }
            else if (Game.bannerHold < Game.bannerHoldTime) {
                ++Game.bannerHold;
            }
            else {
                Game.setBannerState(1);
            }
            if (Game.bannerState == 1) {
                if (Game.bannerY > Game.bannerRestY) {
                    Game.bannerY -= Game.bannerSpeed;
                    if (Game.bannerY <= Game.bannerRestY) {
                        Game.bannerY = Game.bannerRestY;
                    }
                }
                else {
                    Game.setBannerState(0);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Draws the world for one frame, and for gameType 1 (not unlimited, subState not 12) the score
     * banner over it; exceptions are swallowed so a failed draw skips the rest of the frame.
     */
    static void render(final Surface surface) {
        try {
            surface.setClip(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
            collectVisible();
            renderScene(surface, true);
            if (Game.gameType == 1 && !Game.unlimitedMode && Game.subState != 12) {
                Game.scoreLabel.reset();
                Gfx.setFont(Game.scoreFont);
                // Centres the score text in the 32-pixel banner: a 20-pixel font gives (32 - 20)
                // >> 1 = 6.
                final int textOffset = (32 - Gfx.fontHeight() >> 1);
                if (Game.bannerState == 2) {
                    Game.layers[5].draw(60, 50, Game.bannerY, 0);
                    Game.scoreLabel.setNumber(Game.scoreBase + Game.displayedScore);
                    Game.drawText(Game.scoreLabel, 50, Game.bannerY + textOffset, 24, Game.scoreFont);
                }
                // State 3 draws the banner at rest and moves the shown score 2 points per frame
                // toward the target without passing it: 95 toward 100 shows 97, 99, then 100.
                if (Game.bannerState == 3) {
                    Game.layers[5].draw(60, 50, 0, 0);
                    if (Game.displayedScore < Game.targetScore) {
                        Game.displayedScore += 2;
                    }
                    if (Game.displayedScore > Game.targetScore) {
                        Game.displayedScore = Game.targetScore;
                    }
                    Game.scoreLabel.setNumber(Game.scoreBase + Game.displayedScore);
                    Game.drawText(Game.scoreLabel, 50, textOffset, 24, Game.scoreFont);
                }
                if (Game.bannerState == 1) {
                    Game.layers[5].draw(60, 50, Game.bannerY, 0);
                    Game.scoreLabel.setNumber(Game.scoreBase + Game.displayedScore);
                    Game.drawText(Game.scoreLabel, 50, Game.bannerY + textOffset, 24, Game.scoreFont);
                }
                if (Game.bannerState == 0) {
                    Game.layers[5].draw(60, 50, Game.bannerRestY, 0);
                    Game.scoreLabel.setNumber(Game.scoreBase + Game.displayedScore);
                    Game.drawText(Game.scoreLabel, 50, Game.bannerRestY + textOffset, 24, Game.scoreFont);
                }
            }
            if (Game.gameType == 3 && Game.subState != 17 && Game.menuState != 20) {
                Game.drawChallengeHud();
            }
        }
        catch (Exception ex) {}
    }
    
    private static void countAliveTeams()
    {
        WorldScene.aliveTeamCount = 0;
        for (int i = 0; i < 3; i++)
        {
            if (Game.teamHealth[i] != 0)
            {
                WorldScene.aliveTeamCount++;
            }
        }
    }
    
    /**
     * Adds up the health of live worms (state 1, not busy) per team from attributes[3] and records
     * the largest total in maxTeamHealth. In mode 1 with gameType 2 each live worm is first set to
     * 200 health.
     */
    private static void sumTeamHealth() {
        if (WorldScene.hasFreeze) {
            return;
        }
        Game.fillInts(Game.teamHealth, 0);
        for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
            if (WorldScene.entities[i].state == 1 && !WorldScene.entities[i].isBusy()) {
                if (Game.gameMode == 1 && Game.gameType == 2) {
                    WorldScene.entities[i].health = 200;
                }
                Game.teamHealth[WorldScene.entities[i].attributes[3]] += WorldScene.entities[i].health;
            }
        }
        Game.maxTeamHealth = Game.teamHealth[0];
        for (int i = 1; i < Game.teamHealth.length; ++i) {
            if (Game.maxTeamHealth < Game.teamHealth[i]) {
                Game.maxTeamHealth = Game.teamHealth[i];
            }
        }
    }
    
    /**
     * Keeps the old team totals in previousTeamHealth, recomputes them and starts the health bar
     * animation. The drain rate is the loss over 20 plus 2 in its direction: a drop from 150 to
     * 100 gives 50 / 20 + 2 = 4, and no change gives -2.
     */
    static void snapshotTeamHealth() {
        if (WorldScene.hasFreeze) {
            return;
        }
        System.arraycopy(Game.teamHealth, 0, Game.previousTeamHealth, 0, 3);
        Game.fillInts(Game.teamHealth, 0);
        for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
            if (WorldScene.entities[i].state == 1 && !WorldScene.entities[i].isBusy()) {
                Game.teamHealth[WorldScene.entities[i].attributes[3]] += WorldScene.entities[i].health;
            }
        }
        Game.healthAnimating = true;
        for (int i = 0; i < 3; ++i) {
            Game.healthDrainRate[i] = (Game.previousTeamHealth[i] - Game.teamHealth[i]) / 20;
            Game.healthDrainRate[i] = Game.healthDrainRate[i] + (((Game.healthDrainRate[i] > 0) ? 1 : -1) << 1);
        }
        Game.healthAnimStart = KeyInput.now();
    }
    
    /**
     * Puts each active entity whose bounding box meets the screen widened by 100 pixels on each
     * side and 80 above and below into the list for its drawLayer; the player is always listed.
     * Each layer list can hold the whole pool.
     */
    static void collectVisible() {
        Game.fillInts(WorldScene.groupCounts, 0);
        for (int i = 0; i < WorldScene.entityLimit; ++i) {
            if (WorldScene.entityActive[i] == 1) {
                final Entity entity = WorldScene.entities[i];
                final int layer = entity.drawLayer;
                if (Game.intersects(WorldScene.cameraX - 100, WorldScene.cameraY - 80, Game.screenWidth + 100 + 100, Game.screenHeight + 80 + 80, (entity.posX >> 16) + entity.bounds[0], (entity.posY >> 16) + entity.bounds[1], entity.bounds[2] - entity.bounds[0], entity.bounds[3] - entity.bounds[1]) || entity == Game.player) {
                    WorldScene.entityGroups[layer][WorldScene.groupCounts[layer]] = WorldScene.entities[i];
                    ++WorldScene.groupCounts[layer];
                }
            }
        }
    }
    
    /**
     * Picks team colours, with light and dark shades, for the game type, then paints every active
     * worm with its team's colour from attributes[3].
     */
    private static void assignTeamColors() {
        if (Game.gameType == 0 || (Game.gameType == 2 && Game.multiplayerMode == 0)) {
            // gameType 2 copies team 0's colour into teams 1 and 2 so the loop runs at least once,
            // then draws random palette entries until all three colours differ.
            if (Game.gameType != 0) {
                Game.teamColor[1] = Game.teamColor[0];
                Game.teamColor[2] = Game.teamColor[0];
                // pick distinct colours for the opponents
                while (Game.teamColor[0] == Game.teamColor[1] || Game.teamColor[1] == Game.teamColor[2] || Game.teamColor[0] == Game.teamColor[2]) {
                    final int first = Game.randomRange(0, 4);
                    final int second = Game.randomRange(0, 4);
                    Game.teamColor[1] = Game.paletteColors[first];
                    Game.teamColorLight[1] = Game.paletteLight[first];
                    Game.teamColorDark[1] = Game.paletteDark[first];
                    Game.teamColor[2] = Game.paletteColors[second];
                    Game.teamColorLight[2] = Game.paletteLight[second];
                    Game.teamColorDark[2] = Game.paletteDark[second];
                }
            }
            else {
                Game.teamColor[0] = Game.paletteColors[0];
                Game.teamColorLight[0] = Game.paletteLight[0];
                Game.teamColorDark[0] = Game.paletteDark[0];
                Game.teamColor[1] = Game.paletteColors[Game.opponentColor + 1];
                Game.teamColorLight[1] = Game.paletteLight[Game.opponentColor + 1];
                Game.teamColorDark[1] = Game.paletteDark[Game.opponentColor + 1];
            }
        }
        else if (Game.gameType == 1) {
            Game.teamColor[0] = Game.paletteColors[0];
            Game.teamColorLight[0] = Game.paletteLight[0];
            Game.teamColorDark[0] = Game.paletteDark[0];
            // Level columns 3 and 7 pick the opponents' palette entries, offset by one because
            // entry 0 is team 0's colour.
            if (Game.level != -1 && !Game.isDemoMode()) {
                Game.teamColor[1] = Game.paletteColors[Game.levelTable[Game.level][3] + 1];
                Game.teamColorLight[1] = Game.paletteLight[Game.levelTable[Game.level][3] + 1];
                Game.teamColorDark[1] = Game.paletteDark[Game.levelTable[Game.level][3] + 1];
                Game.teamColor[2] = Game.paletteColors[Game.levelTable[Game.level][7] + 1];
                Game.teamColorLight[2] = Game.paletteLight[Game.levelTable[Game.level][7] + 1];
                Game.teamColorDark[2] = Game.paletteDark[Game.levelTable[Game.level][7] + 1];
            }
        }
        for (int i = 0; i < WorldScene.entityLimit; ++i) {
            if (WorldScene.entityActive[i] == 1 && WorldScene.entities[i].state == 1) {
                WorldScene.entities[i].setColor(Game.teamColor[WorldScene.entities[i].attributes[3]]);
            }
        }
    }
    
    /**
     * Fills a loaded world with entities. For a numbered level (fresh false) that is not a
     * challenge level, they come from resource levelResource + 1, after which the type 62 triggers
     * fire. Otherwise worms are scattered at random with props and coins. Either way it then sets
     * health, weapons, team count and colours.
     */
    public static void spawnTeams(final boolean fresh, final int level) {
        int resourceBase = 0;
        // A challenge level is every seventh level (level % 7 == 6) in challenge mode; it is
        // always generated at random, even when fresh is false.
        final boolean challenge = Game.challengeMode && Game.level % 7 == 6;
        WorldScene.viewDirty = true;
        if (!fresh) {
            resourceBase = WorldScene.levelResource;
        }
        if (Game.gameMode == 6) {
            final int leftSprite = 17 + Game.leftTeamSprite;
            if (Game.layers[leftSprite] == null) {
                try {
                    Game.loadSprite(leftSprite);
                }
                catch (Exception ex) {}
            }
            final int rightSprite = 17 + Game.rightTeamSprite;
            if (Game.layers[rightSprite] == null) {
                try {
                    Game.loadSprite(rightSprite);
                }
                catch (Exception ex) {}
            }
        }
        // Allocated before anything else, so it takes the lowest free slot; placement code tests
        // against it.
        WorldScene.terrainEntity = allocEntity(7);
        if (Game.gameMode == 6) {
            final Entity leftBase = allocEntity(34);
            // Both bases sit at the top of the map, centred over their team's spawn band: with
            // mapOriginX 96, (96 + 100 + 96 + 220) >> 1 = 256, and the right base lands at 576.
            final int leftX = WorldScene.mapOriginX + 100 + (WorldScene.mapOriginX + 220) >> 1;
            final int leftY = WorldScene.mapOriginY;
            leftBase.posX = leftX << 16;
            leftBase.posY = leftY << 16;
            leftBase.layer = 17 + Game.leftTeamSprite;
            leftBase.setSpriteId(0);
            leftBase.flags &= ~0x40;
            final Entity rightBase = allocEntity(34);
            final int rightX = WorldScene.mapOriginX + 420 + (WorldScene.mapOriginX + 540) >> 1;
            final int rightY = WorldScene.mapOriginY;
            rightBase.posX = rightX << 16;
            rightBase.posY = rightY << 16;
            rightBase.layer = 17 + Game.rightTeamSprite;
            rightBase.setSpriteId(0);
            rightBase.flags &= ~0x40;
        }
        if (!fresh && !challenge) {
            loadTriggers(resourceBase + 1);
            notifyTriggers((short)62, null, false);
        }
        else {
            final int[] teamSizes = Game.spawnCounts;
            // Worms take consecutive slots from here, which the wormStart/wormCount range depends
            // on.
            WorldScene.wormStart = -1;
            int spawned = 0;
            for (int team = 0; team < teamSizes.length; ++team) {
                for (int k = 0; k < teamSizes[team]; ++k) {
                    final int placedBefore = spawned;
                    int spawnX = 0;
                    int spawnY = 0;
                    final Entity worm = allocEntity(1);
                    boolean placed = false;
                    final boolean challengeLevel = Game.challengeMode && Game.level % 7 == 6;
                    int minX;
                    int maxX;
                    // Horizontal spawn band per team: the left or right part in mode 6, x 40–600
                    // past the origin on challenge levels, and 196–736 otherwise, which is the
                    // playfield of a 96-pixel margin.
                    if (Game.gameMode == 6) {
                        if (team == 0) {
                            minX = WorldScene.mapOriginX + 20;
                            maxX = WorldScene.mapOriginX + 220;
                        }
                        else {
                            minX = WorldScene.mapOriginX + 340;
                            maxX = WorldScene.mapOriginX + 640;
                        }
                    }
                    else if (challengeLevel) {
                        if (team == 0) {
                            minX = WorldScene.mapOriginX + 40;
                            maxX = WorldScene.mapOriginX + 600;
                        }
                        else {
                            minX = WorldScene.mapOriginX + 40;
                            maxX = WorldScene.mapOriginX + 600;
                        }
                    }
                    else {
                        minX = 196;
                        maxX = 736;
                    }
                    // Draws spots from this class's seeded generator until one fits. If the probe
                    // point is inside terrain, findGround(true) must give a y below 24 and above
                    // viewBottom; in open air findGround(false) must give a y above viewBottom.
                    // The spot must also be at least 30 pixels (larger of dx and dy) from every
                    // earlier worm.
                    while (!placed) {
                        spawnX = randomRange(minX, maxX);
                        final int probeY = randomRange(96, 416);
                        worm.posX = spawnX << 16;
                        worm.posY = probeY << 16;
                        if (worm.isBlocked(spawnX << 16, probeY << 16)) {
                            if ((spawnY = worm.findGround(spawnX, probeY, true)) > 24 && spawnY < WorldScene.viewBottom) {
                                placed = true;
                            }
                        }
                        else if ((spawnY = worm.findGround(spawnX, probeY, false)) < WorldScene.viewBottom) {
                            placed = true;
                        }
                        if (placed && WorldScene.wormStart != -1) {
                            for (int other = WorldScene.wormStart; other < WorldScene.wormStart + placedBefore; ++other) {
                                final int distanceX = Math.abs((WorldScene.entities[other].posX >> 16) - spawnX);
                                final int distanceY = Math.abs((WorldScene.entities[other].posY >> 16) - spawnY);
                                if (((distanceX > distanceY) ? distanceX : distanceY) < 30) {
                                    placed = false;
                                    break;
                                }
                            }
                        }
                    }
                    worm.setPosition(spawnX << 16, spawnY << 16);
                    if (WorldScene.wormStart == -1) {
                        WorldScene.wormStart = worm.index;
                    }
                    ++spawned;
                    worm.setHealth(team);
                    // Outside demo play every new worm gets flag 0x10.
                    if (!Game.isDemoMode()) {
                        worm.flags |= 0x10;
                    }
                    // Campaign health: 75 in mode 3, 250 on levels 6 and 20, otherwise 100 for
                    // team 0 and level columns 5 and 9 for teams 1 and 2.
                    if (Game.gameType == 1) {
                        if (Game.gameMode == 3) {
                            worm.health = 75;
                        }
                        else if (Game.level != 6 && Game.level != 20) {
                            if (worm.attributes[3] == 0) {
                                worm.health = 100;
                            }
                            else if (worm.attributes[3] == 1) {
                                worm.health = Game.levelTable[Game.level][5];
                            }
                            else if (worm.attributes[3] == 2) {
                                worm.health = Game.levelTable[Game.level][9];
                            }
                        }
                        else {
                            worm.health = 250;
                        }
                    }
                    final boolean mirrored = Game.challengeMode && Game.level % 7 == 6;
                    // In mode 6 and on challenge levels team 0 faces direction 1 and the others
                    // -1.
                    if (Game.gameMode == 6 || mirrored) {
                        worm.setDirection((team == 0) ? 1 : -1);
                    }
                    ++Game.teamCounts[team];
                }
            }
            WorldScene.wormCount = spawned;
            // Three type 12 and three type 13 props, except in gameType 3 and mode 6; campaign
            // levels add the coin count from level column 14.
            if (Game.gameType != 3 && Game.gameMode != 6) {
                spawnGroup(3, 12);
                spawnGroup(3, 13);
            }
            if (Game.gameType == 1) {
                new StringBuffer().append("total coins required:").append(Game.levelTable[Game.level][14]).toString();
                spawnGroup(Game.levelTable[Game.level][14], 31);
            }
        }
        // The order matters: health totals need the worm range, weapons and alive count need the
        // health totals, and colours are applied to the worms just placed.
        ResourceStream.releaseCache();
        System.gc();
        resetCamera();
        sumTeamHealth();
        setupTeamWeapons();
        countAliveTeams();
        assignTeamColors();
        Entity.listsDirty = true;
        // The first Game.spawnCounts[0] worm slots, counted from wormStart, are recorded as team
        // 0's worms.
        if (Game.spawnCounts != null) {
            int slot = 0;
            int wormIndex = WorldScene.wormStart;
            while (slot < Game.spawnCounts[0]) {
                Entity.firstTeamWorms[slot] = wormIndex;
                ++slot;
                ++wormIndex;
            }
        }
        for (int i = 0; i < Config.TEAM1_TARGET_CLAIMS.length; ++i) {
            Config.TEAM1_TARGET_CLAIMS[i] = 0;
            Config.TEAM2_TARGET_CLAIMS[i] = 0;
        }
    }
    
    /**
     * Loads the terrain texture and backdrop, widens the world by 96 pixels left, right and above
     * and 32 below, and sorts the 20 x 10 playfield tiles from the collision bits. theme -1 picks
     * a random texture, any other value uses Game.themeSprite.
     */
    static void loadTerrain(final int theme) {
        if (WorldScene.groundSpriteSlot != -1) {
            Game.unloadSprite(WorldScene.groundSpriteSlot);
        }
        if (theme != -1) {
            WorldScene.tileSpriteSlot = Game.themeSprite;
        }
        else {
            WorldScene.tileSpriteSlot = Game.random(5) + 21;
        }
        try {
            Game.loadSprite(WorldScene.tileSpriteSlot);
            int backdrop;
            // Texture slots 21–25 pair with backdrop slots 26–30; any other slot falls back to 21.
            // Load errors are swallowed, leaving the slots set.
            switch (WorldScene.tileSpriteSlot) {
                case 21: {
                    backdrop = 26;
                    break;
                }
                case 22: {
                    backdrop = 27;
                    break;
                }
                case 23: {
                    backdrop = 28;
                    break;
                }
                case 24: {
                    backdrop = 29;
                    break;
                }
                case 25: {
                    backdrop = 30;
                    break;
                }
                default: {
                    backdrop = 21;
                    break;
                }
            }
            WorldScene.groundSpriteSlot = backdrop;
            Game.loadSprite(backdrop);
        }
        catch (Exception ex) {}
        WorldScene.mapOriginX = 96;
        WorldScene.mapOriginY = 96;
        WorldScene.mapMarginBottom = 32;
        // With the 96/96/32 margins: 6 margin columns, a 26 x 14 tile map and an 832 x 448 world
        // whose ground line is 416.
        WorldScene.tilesPerRow = 2 * WorldScene.mapOriginX / 32;
        WorldScene.mapWidthTiles = 20 + WorldScene.tilesPerRow;
        WorldScene.mapHeightTiles = 10 + (WorldScene.mapOriginY + WorldScene.mapMarginBottom) / 32;
        WorldScene.viewWidth = 640 + 2 * WorldScene.mapOriginX;
        WorldScene.viewHeight = 320 + WorldScene.mapOriginY + WorldScene.mapMarginBottom;
        WorldScene.viewBottom = WorldScene.viewHeight - 32;
        // Allocated only when loadWorld has dropped it; every tile starts empty (32) so the
        // margins never get texture.
        if (WorldScene.tileFlags == null) {
            WorldScene.tileFlags = new byte[WorldScene.mapWidthTiles * WorldScene.mapWidthTiles];
        }
        Game.fillBytes(WorldScene.tileFlags, (byte)32);
        // classify each 32x32 tile: 8 = solid, 16 = partly solid, 32 = empty
        for (int i = 0; i < 200; ++i) {
            // Offsets address the raw bytes: a pixel row is 80 bytes, a tile row 32 of them (2560
            // bytes), and a tile column starts every 4 bytes. A byte of -1 (all 8 pixels set) is
            // solid. Any byte with only some bits set marks the tile partial at once. After each
            // line the flag is recomputed from everything seen so far, and bytes past the array
            // count as empty.
            boolean hasEmpty = false;
            boolean hasSolid = false;
            int flag = -1;
            final int column = i % 20;
            final int row = i / 20;
            for (int line = 0; line < 32; ++line) {
                for (int j = 0; j < 8; ++j) {
                    final int offset;
                    if ((offset = row * 2560 + line * 80 + (column << 2) + j) < WorldScene.collisionBits.length) {
                        final byte bits = WorldScene.collisionBits[offset];
                        if (bits == -1) {
                            hasSolid = true;
                        }
                        else {
                            if (bits != 0) {
                                flag = 16;
                                break;
                            }
                            hasEmpty = true;
                        }
                    }
                    else {
                        hasEmpty = true;
                    }
                }
                if (flag == 16) {
                    break;
                }
                if (hasEmpty && hasSolid) {
                    flag = 16;
                }
                else if (hasEmpty) {
                    flag = 32;
                }
                else {
                    flag = 8;
                }
            }
            // Shifts the playfield tile past the margins: 3 columns in and 3 rows down in the
            // 26-wide map, so i 0 becomes tile 81 (column 3, row 3) and i 20 becomes 107 (column
            // 3, row 4).
            final int tile = i + WorldScene.tilesPerRow / 2 + i / 20 * WorldScene.tilesPerRow + WorldScene.mapOriginY / 32 * WorldScene.mapWidthTiles;
            WorldScene.tileFlags[tile] = (byte)flag;
        }
    }
    
    /**
     * Puts the camera at the world's top-left, focus at the middle of the screen, with the default
     * speed, cap and no step limit; the mode is left as it was.
     */
    public static void resetCamera() {
        WorldScene.cameraSpeedCap = 30;
        WorldScene.cameraSpeed = 8;
        WorldScene.cameraMaxStep = 0;
        WorldScene.cameraSnapped = false;
        WorldScene.focusX = Config.SCREEN_WIDTH / 2;
        WorldScene.focusY = Config.SCREEN_HEIGHT / 2;
        WorldScene.cameraX = 0;
        WorldScene.cameraY = 0;
    }
    
    /**
     * Starts a glide (mode 1) toward a camera corner; only negative values are clamped here, the
     * upper limits are applied while stepping. The current focus offset is recorded so the focus
     * point moves with the camera.
     */
    public static void setTarget(int targetX, int targetY) {
        if (targetX < 0) {
            targetX = 0;
        }
        WorldScene.targetX = targetX;
        if (targetY < 0) {
            targetY = 0;
        }
        WorldScene.targetY = targetY;
        WorldScene.cameraOffsetX = WorldScene.focusX - WorldScene.cameraX;
        WorldScene.cameraOffsetY = WorldScene.focusY - WorldScene.cameraY;
        WorldScene.cameraSpeed = 8;
        setCameraMode(1);
    }
    
    /**
     * Starts following an entity handle (mode 3) at speed 8; if mode 3 is already active only the
     * handle changes, because setCameraMode ignores a switch to the current mode.
     */
    public static void setFocus(final int entityIndex) {
        WorldScene.focusEntity = entityIndex;
        WorldScene.cameraSpeed = 8;
        setCameraMode(3);
    }
    
    /**
     * Undoes what the old mode left behind before switching: leaving 0 unpauses entities, leaving
     * 2 puts the focus at the middle of the screen, leaving 3 forgets the followed entity, leaving
     * 4 clears hasFocus.
     */
    static void setCameraMode(final int newMode) {
        if (WorldScene.cameraMode == newMode) {
            return;
        }
        switch (WorldScene.cameraMode) {
            case 0: {
                Entity.paused = false;
                break;
            }
            case 2: {
                WorldScene.focusX = WorldScene.cameraX + Config.SCREEN_WIDTH / 2;
                WorldScene.focusY = WorldScene.cameraY + Config.SCREEN_HEIGHT / 2;
                break;
            }
            case 3: {
                WorldScene.focusEntity = -1;
                break;
            }
            case 4: {
                WorldScene.hasFocus = false;
                break;
            }
            default: {
                break;
            }
        }
        WorldScene.cameraMode = newMode;
    }
    
    /**
     * Moves the camera one frame according to cameraMode; every branch leaves it inside the world.
     */
    static void updateCamera() {
        switch (WorldScene.cameraMode) {
            case 0: {
                // Mode 0 moves the camera only when the focus gets within 80 pixels of an edge.
                // Example: camera at 0, a 240-wide screen and focus x 200 pass 200 + 80 - 240 =
                // 40, so the camera moves to 40.
                if (WorldScene.cameraX > WorldScene.focusX - 80 && (WorldScene.cameraX = WorldScene.focusX - 80) < 0) {
                    WorldScene.cameraX = 0;
                }
                if (WorldScene.cameraX < WorldScene.focusX + 80 - Game.screenWidth && (WorldScene.cameraX = WorldScene.focusX + 80 - Game.screenWidth) > WorldScene.viewWidth - Game.screenWidth) {
                    WorldScene.cameraX = WorldScene.viewWidth - Game.screenWidth;
                }
                if (WorldScene.cameraY > WorldScene.focusY - 80 && (WorldScene.cameraY = WorldScene.focusY - 80) < 0) {
                    WorldScene.cameraY = 0;
                }
                if (WorldScene.cameraY + Game.screenHeight < WorldScene.focusY + 80 && (WorldScene.cameraY = WorldScene.focusY + 80 - Game.screenHeight) > WorldScene.viewHeight - Game.screenHeight) {
                    WorldScene.cameraY = WorldScene.viewHeight - Game.screenHeight;
                }
                return;
            }
            case 1: {
                boolean arrived = false;
                WorldScene.cameraSpeed += 4;
                if (WorldScene.cameraSpeed > WorldScene.cameraSpeedCap) {
                    WorldScene.cameraSpeed = WorldScene.cameraSpeedCap;
                }
                // stepCamera returns true after a move or snap, and arrival then counts only if a
                // bound clamped the camera. A snap onto a free target is noticed on the next
                // update, when stepCamera finds distance 0 and returns false, and the camera then
                // switches to mode 2.
                if (stepCamera()) {
                    if (WorldScene.cameraX < 0) {
                        WorldScene.cameraX = 0;
                        arrived = true;
                    }
                    if (WorldScene.cameraX > WorldScene.viewWidth - Game.screenWidth) {
                        WorldScene.cameraX = WorldScene.viewWidth - Game.screenWidth;
                        arrived = true;
                    }
                    if (WorldScene.cameraY < 0) {
                        WorldScene.cameraY = 0;
                        arrived = true;
                    }
                    if (WorldScene.cameraY > WorldScene.viewHeight - Game.screenHeight) {
                        WorldScene.cameraY = WorldScene.viewHeight - Game.screenHeight;
                        arrived = true;
                    }
                }
                else {
                    if (WorldScene.cameraX < 0) {
                        WorldScene.cameraX = 0;
                    }
                    if (WorldScene.cameraX > WorldScene.viewWidth - Game.screenWidth) {
                        WorldScene.cameraX = WorldScene.viewWidth - Game.screenWidth;
                    }
                    if (WorldScene.cameraY < 0) {
                        WorldScene.cameraY = 0;
                    }
                    if (WorldScene.cameraY > WorldScene.viewHeight - Game.screenHeight) {
                        WorldScene.cameraY = WorldScene.viewHeight - Game.screenHeight;
                    }
                    arrived = true;
                }
                WorldScene.focusX = WorldScene.cameraX + WorldScene.cameraOffsetX;
                WorldScene.focusY = WorldScene.cameraY + WorldScene.cameraOffsetY;
                if (arrived) {
                    setCameraMode(2);
                }
                return;
            }
            case 2: {
                WorldScene.cameraX = WorldScene.focusX - (Game.screenWidth >> 1);
                WorldScene.cameraY = WorldScene.focusY - (Game.screenHeight >> 1);
                if (WorldScene.cameraX < 0) {
                    WorldScene.cameraX = 0;
                }
                if (WorldScene.cameraX > WorldScene.viewWidth - Game.screenWidth) {
                    WorldScene.cameraX = WorldScene.viewWidth - Game.screenWidth;
                }
                if (WorldScene.cameraY < 0) {
                    WorldScene.cameraY = 0;
                }
                if (WorldScene.cameraY > WorldScene.viewHeight - Game.screenHeight) {
                    WorldScene.cameraY = WorldScene.viewHeight - Game.screenHeight;
                }
                return;
            }
            case 3: {
                // Mode 3 aims the middle of the screen at the followed entity, 40 pixels higher
                // during a demo dialog in state 7. When the player aims a crosshair weapon it
                // leads by attributes[5] * Config.CAMERA_LEAD. If the handle no longer names an
                // active slot the camera stays put.
                final Entity followed;
                if ((followed = getEntity(WorldScene.focusEntity)) != null) {
                    WorldScene.cameraSpeed += 4;
                    if (WorldScene.cameraSpeed > WorldScene.cameraSpeedCap) {
                        WorldScene.cameraSpeed = WorldScene.cameraSpeedCap;
                    }
                    int lift = 0;
                    if (Game.getState() == 7 && Game.activeDialog != null && Game.isDemoMode()) {
                        lift = 40;
                    }
                    if (followed.state == 1 && followed == Game.player && !Game.retreating && Game.hasCrosshair(followed.attributes[15])) {
                        WorldScene.targetX = (followed.posX >> 16) - (Game.screenWidth >> 1) + followed.attributes[5] * Config.CAMERA_LEAD;
                    }
                    else {
                        WorldScene.targetX = (followed.posX >> 16) - (Game.screenWidth >> 1);
                    }
                    WorldScene.targetY = (followed.posY >> 16) - (Game.screenHeight >> 1) - lift;
                    // The offset is re-captured before stepping so that only the camera's move
                    // this frame shifts the focus point.
                    WorldScene.cameraOffsetX = WorldScene.focusX - WorldScene.cameraX;
                    WorldScene.cameraOffsetY = WorldScene.focusY - WorldScene.cameraY;
                    if (WorldScene.targetX < 0) {
                        WorldScene.targetX = 0;
                    }
                    if (WorldScene.targetX > WorldScene.viewWidth - Game.screenWidth) {
                        WorldScene.targetX = WorldScene.viewWidth - Game.screenWidth;
                    }
                    if (WorldScene.targetY < 0) {
                        WorldScene.targetY = 0;
                    }
                    if (WorldScene.targetY > WorldScene.viewHeight - Game.screenHeight) {
                        WorldScene.targetY = WorldScene.viewHeight - Game.screenHeight;
                    }
                    stepCamera();
                    WorldScene.focusX = WorldScene.cameraX + WorldScene.cameraOffsetX;
                    WorldScene.focusY = WorldScene.cameraY + WorldScene.cameraOffsetY;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Moves the camera toward the target and reports whether it moved. Distance is measured as
     * |dx| + |dy|. At zero it sets cameraSnapped and returns false; within one step it jumps onto
     * the target; otherwise it takes one step.
     */
    private static boolean stepCamera() {
        final int dx = WorldScene.targetX - WorldScene.cameraX;
        final int dy = WorldScene.targetY - WorldScene.cameraY;
        final int absX = Math.abs(dx);
        final int absY = Math.abs(dy);
        final int distance = absX + absY;
        WorldScene.cameraSnapped = false;
        if (distance <= 0) {
            WorldScene.cameraX = WorldScene.targetX;
            WorldScene.cameraY = WorldScene.targetY;
            WorldScene.cameraSnapped = true;
            return false;
        }
        if (distance <= WorldScene.cameraSpeed) {
            WorldScene.cameraX = WorldScene.targetX;
            WorldScene.cameraY = WorldScene.targetY;
            WorldScene.cameraSnapped = false;
            return true;
        }
        final int major = (absX > absY) ? absX : absY;
        // step in 1/64 pixel units
        int stepX = (dx * WorldScene.cameraSpeed << 6) / major;
        // The longer axis moves cameraSpeed pixels and the other in proportion. Example: dx 100,
        // dy 50, speed 8 give stepX 512 and stepY 256 in 1/64 pixels, i.e. 8 and 4 pixels.
        int stepY = (dy * WorldScene.cameraSpeed << 6) / major;
        final int total;
        // With cameraMaxStep 4, steps of 512 and 256 (total 768) become 512 * 256 / 768 = 170 and
        // 85, about 4 pixels together.
        if (WorldScene.cameraMaxStep != 0 && (total = Math.abs(stepX) + Math.abs(stepY)) > WorldScene.cameraMaxStep) {
            stepX = (stepX * WorldScene.cameraMaxStep << 6) / total;
            stepY = (stepY * WorldScene.cameraMaxStep << 6) / total;
        }
        // The fraction is not kept between calls and >> rounds down, so a step of +51/64 moves
        // nothing while -51/64 moves one pixel.
        WorldScene.cameraX = (WorldScene.cameraX << 6) + stepX >> 6;
        WorldScene.cameraY = (WorldScene.cameraY << 6) + stepY >> 6;
        return true;
    }
    
    /**
     * Repaints the dirty rectangle onto the tile surface: the rectangle is cut to the part the
     * window holds, converted to surface positions, and split where the surface wraps.
     */
    static void updateClipping() {
        if (!WorldScene.clipDirty) {
            return;
        }
        WorldScene.clipDirty = false;
        final int left = WorldScene.clipBounds[0];
        final int top = WorldScene.clipBounds[1];
        final int width = WorldScene.clipBounds[2] - WorldScene.clipBounds[0];
        final int height = WorldScene.clipBounds[3] - WorldScene.clipBounds[1];
        int x0 = left;
        int y0 = top;
        int x1 = left + width;
        int y1 = top + height;
        final int originX = WorldScene.tileOffsetX << 5;
        final int originY = WorldScene.tileOffsetY << 5;
        final int wrapX = WorldScene.tileWrapX << 5;
        final int wrapY = WorldScene.tileWrapY << 5;
        final int surfaceWidth = Game.tileSurfaceWidth;
        final int surfaceHeight = Game.tileSurfaceHeight;
        if (left < originX) {
            x0 = originX;
        }
        if (x1 > originX + surfaceWidth) {
            x1 = originX + surfaceWidth;
        }
        if (x1 - x0 > 0) {
            if (top < originY) {
                y0 = originY;
            }
            if (y1 > originY + surfaceHeight) {
                y1 = originY + surfaceHeight;
            }
            if (y1 - y0 > 0) {
                // the tile surface wraps around, so the region may split into four parts
                final int srcX = x0 + wrapX - originX;
                int wrappedX;
                if ((wrappedX = srcX - surfaceWidth) < 0) {
                    wrappedX = 0;
                }
                final int spanX = x1 - x0;
                int firstWidth;
                if ((firstWidth = surfaceWidth - srcX) > spanX) {
                    firstWidth = spanX;
                }
                int secondWidth;
                if ((secondWidth = spanX - firstWidth) > spanX) {
                    secondWidth = spanX;
                }
                final int secondX = x0 + spanX - secondWidth;
                final int srcY = y0 + wrapY - originY;
                int wrappedY;
                if ((wrappedY = srcY - surfaceHeight) < 0) {
                    wrappedY = 0;
                }
                final int spanY = y1 - y0;
                int firstHeight;
                if ((firstHeight = surfaceHeight - srcY) > spanY) {
                    firstHeight = spanY;
                }
                int secondHeight;
                if ((secondHeight = spanY - firstHeight) > spanY) {
                    secondHeight = spanY;
                }
                final int secondY = y0 + spanY - secondHeight;
                if (firstWidth > 0) {
                    if (firstHeight > 0) {
                        drawTileRegion(srcX, srcY, firstWidth, firstHeight, x0, y0, false);
                    }
                    if (secondHeight > 0) {
                        drawTileRegion(srcX, wrappedY, firstWidth, secondHeight, x0, secondY, false);
                    }
                }
                if (secondWidth > 0) {
                    if (firstHeight > 0) {
                        drawTileRegion(wrappedX, srcY, secondWidth, firstHeight, secondX, y0, false);
                    }
                    if (secondHeight > 0) {
                        drawTileRegion(wrappedX, wrappedY, secondWidth, secondHeight, secondX, secondY, false);
                    }
                }
            }
        }
        Game.resetBounds(WorldScene.clipBounds);
    }
    
    /**
     * Scrolls the tile ring buffer after the camera moves. Instead of copying pixels it moves the
     * wrap point and paints only the columns or rows that came into view; a jump of a whole
     * surface or more, or viewDirty, repaints everything.
     */
    static void updateTileWindow() {
        if (!WorldScene.viewDirty) {
            final int offset;
            // offset is how far the screen's left edge lies past the window's first tile; negative
            // means new columns are needed on the left, with steps = ceil(-offset / 32), e.g.
            // offset -10 needs (31 + 10) / 32 = 1 column.
            if ((offset = WorldScene.cameraX - (WorldScene.tileOffsetX << 5)) < 0) {
                final int steps;
                if ((steps = (31 - offset) / 32) >= Game.tileColumns) {
                    WorldScene.viewDirty = true;
                }
                else {
                    WorldScene.tileWrapX -= steps;
                    WorldScene.tileOffsetX -= steps;
                    // When the wrap point passes column 0, the new columns split in two. Example
                    // with 12 columns, wrap 1 and 3 steps: wrap becomes -2 and head 1, so physical
                    // column 0 gets map column tileOffsetX + 2, and physical columns 10 and 11 get
                    // tileOffsetX and tileOffsetX + 1.
                    if (WorldScene.tileWrapX < 0) {
                        final int head;
                        if ((head = steps + WorldScene.tileWrapX) != 0) {
                            drawTileRowWrap(0, head, WorldScene.tileOffsetX - WorldScene.tileWrapX);
                        }
                        WorldScene.tileWrapX += Game.tileColumns;
                        drawTileRowWrap(WorldScene.tileWrapX, steps - head, WorldScene.tileOffsetX);
                    }
                    else {
                        drawTileRowWrap(WorldScene.tileWrapX, steps, WorldScene.tileOffsetX);
                    }
                }
            }
            else if (offset > Game.tileSurfaceWidth - Game.screenWidth) {
                final int steps;
                if ((steps = (offset - (Game.tileSurfaceWidth - Game.screenWidth) + 31) / 32) >= Game.tileColumns) {
                    WorldScene.viewDirty = true;
                }
                else {
                    final int overflow;
                    if ((overflow = WorldScene.tileWrapX + steps - Game.tileColumns) >= 0) {
                        drawTileRowWrap(WorldScene.tileWrapX, Game.tileColumns - WorldScene.tileWrapX, WorldScene.tileOffsetX + Game.tileColumns);
                        if (overflow != 0) {
                            drawTileRowWrap(0, overflow, WorldScene.tileOffsetX + Game.tileColumns + Game.tileColumns - WorldScene.tileWrapX);
                        }
                        WorldScene.tileWrapX = overflow;
                    }
                    else {
                        drawTileRowWrap(WorldScene.tileWrapX, steps, WorldScene.tileOffsetX + Game.tileColumns);
                        WorldScene.tileWrapX += steps;
                    }
                    WorldScene.tileOffsetX += steps;
                }
            }
        }
        // Same scheme for rows, run after the columns so row strips are painted with the updated
        // tileWrapX.
        if (!WorldScene.viewDirty) {
            final int offset;
            if ((offset = WorldScene.cameraY - (WorldScene.tileOffsetY << 5)) < 0) {
                final int steps;
                if ((steps = (31 - offset) / 32) >= Game.tileRows) {
                    WorldScene.viewDirty = true;
                }
                else {
                    WorldScene.tileWrapY -= steps;
                    WorldScene.tileOffsetY -= steps;
                    if (WorldScene.tileWrapY < 0) {
                        final int head;
                        if ((head = steps + WorldScene.tileWrapY) != 0) {
                            drawTileColWrap(0, head, WorldScene.tileOffsetY - WorldScene.tileWrapY);
                        }
                        WorldScene.tileWrapY += Game.tileRows;
                        drawTileColWrap(WorldScene.tileWrapY, steps - head, WorldScene.tileOffsetY);
                    }
                    else {
                        drawTileColWrap(WorldScene.tileWrapY, steps, WorldScene.tileOffsetY);
                    }
                }
            }
            else if (offset > Game.tileSurfaceHeight - Game.screenHeight) {
                final int steps;
                if ((steps = (offset - (Game.tileSurfaceHeight - Game.screenHeight) + 31) / 32) >= Game.tileRows) {
                    WorldScene.viewDirty = true;
                }
                else {
                    final int overflow;
                    if ((overflow = WorldScene.tileWrapY + steps - Game.tileRows) >= 0) {
                        drawTileColWrap(WorldScene.tileWrapY, Game.tileRows - WorldScene.tileWrapY, WorldScene.tileOffsetY + Game.tileRows);
                        if (overflow != 0) {
                            drawTileColWrap(0, overflow, WorldScene.tileOffsetY + Game.tileRows + Game.tileRows - WorldScene.tileWrapY);
                        }
                        WorldScene.tileWrapY = overflow;
                    }
                    else {
                        drawTileColWrap(WorldScene.tileWrapY, steps, WorldScene.tileOffsetY + Game.tileRows);
                        WorldScene.tileWrapY += steps;
                    }
                    WorldScene.tileOffsetY += steps;
                }
            }
        }
        // Full repaint: the window restarts at the camera's tile, kept within the map, with no
        // wrap.
        if (WorldScene.viewDirty) {
            WorldScene.viewDirty = false;
            WorldScene.tileOffsetX = WorldScene.cameraX / 32;
            if (WorldScene.tileOffsetX > WorldScene.mapWidthTiles - Game.tileColumns) {
                WorldScene.tileOffsetX = WorldScene.mapWidthTiles - Game.tileColumns;
            }
            WorldScene.tileOffsetY = WorldScene.cameraY / 32;
            if (WorldScene.tileOffsetY > WorldScene.mapHeightTiles - Game.tileRows) {
                WorldScene.tileOffsetY = WorldScene.mapHeightTiles - Game.tileRows;
            }
            WorldScene.tileWrapX = 0;
            WorldScene.tileWrapY = 0;
            drawTileBlock(0, 0, Game.tileColumns, Game.tileRows, WorldScene.tileOffsetX, WorldScene.tileOffsetY);
        }
    }
    
    /**
     * Paints `columns` physical columns starting at `column` over the full window height. When the
     * rows are wrapped, the physical rows above tileWrapY take the window's last map rows and the
     * rest take its first ones.
     */
    private static void drawTileRowWrap(final int column, final int columns, final int mapColumn) {
        if (WorldScene.tileWrapY > 0) {
            drawTileBlock(column, 0, columns, WorldScene.tileWrapY, mapColumn, WorldScene.tileOffsetY + Game.tileRows - WorldScene.tileWrapY);
            drawTileBlock(column, WorldScene.tileWrapY, columns, Game.tileRows - WorldScene.tileWrapY, mapColumn, WorldScene.tileOffsetY);
            return;
        }
        drawTileBlock(column, 0, columns, Game.tileRows, mapColumn, WorldScene.tileOffsetY);
    }
    
    /**
     * Paints `rows` physical rows starting at `row` over the full window width, split at tileWrapX
     * as drawTileRowWrap splits at tileWrapY.
     */
    private static void drawTileColWrap(final int row, final int rows, final int mapRow) {
        if (WorldScene.tileWrapX > 0) {
            drawTileBlock(0, row, WorldScene.tileWrapX, rows, WorldScene.tileOffsetX + Game.tileColumns - WorldScene.tileWrapX, mapRow);
            drawTileBlock(WorldScene.tileWrapX, row, Game.tileColumns - WorldScene.tileWrapX, rows, WorldScene.tileOffsetX, mapRow);
            return;
        }
        drawTileBlock(0, row, Game.tileColumns, rows, WorldScene.tileOffsetX, mapRow);
    }
    
    /**
     * Paints a block of map tiles, starting at (mapColumn, mapRow), onto the tile surface at
     * physical tile (column, row), clipped to the block. The single-column and single-row cases
     * walk the same indices with one loop.
     */
    private static void drawTileBlock(final int column, final int row, final int columns, final int rows, final int mapColumn, final int mapRow) {
        final int left = column << 5;
        final int top = row << 5;
        final int width = columns << 5;
        final int height = rows << 5;
        Game.tileSurface.setClip(left, top, width, height);
        RenderState.apply(Game.tileSurface);
        if (columns == 1) {
            final int bottom = top + height;
            int tile = mapColumn + mapRow * WorldScene.mapWidthTiles;
            int y = top;
            while (y < bottom) {
                drawTile(tile, left, y);
                y += 32;
                tile += WorldScene.mapWidthTiles;
            }
            return;
        }
        if (rows == 1) {
            final int right = left + width;
            int tile = mapColumn + mapRow * WorldScene.mapWidthTiles;
            int x = left;
            while (x < right) {
                drawTile(tile, x, top);
                x += 32;
                ++tile;
            }
            return;
        }
        final int right = left + width;
        final int bottom = top + height;
        int rowTile = mapColumn + mapRow * WorldScene.mapWidthTiles;
        int y = top;
        while (y < bottom) {
            int tile = rowTile;
            int x = left;
            while (x < right) {
                drawTile(tile, x, y);
                x += 32;
                ++tile;
            }
            y += 32;
            rowTile += WorldScene.mapWidthTiles;
        }
    }
    
    private static void drawTileRegion(int srcX, int srcY, int width, int height, int destX, int destY, final boolean flag) {
        // split large regions into smaller parts
        while (width * height > 20480) {
            if (width > height) {
                drawTileRegion(srcX, srcY, width >> 1, height, destX, destY, flag);
                final int nextX = srcX + (width >> 1);
                destX += width >> 1;
                width -= width >> 1;
                srcX = nextX;
                continue;
            }
            drawTileRegion(srcX, srcY, width, height >> 1, destX, destY, flag);
            final int nextY = srcY + (height >> 1);
            destY += height >> 1;
            height -= height >> 1;
            srcY = nextY;
        }
        RenderState.flags = 0;
        RenderState.apply(Game.tileSurface);
        final int tileX = destX / 32;
        final int tileY = destY / 32;
        int rowTile = tileX + tileY * WorldScene.mapWidthTiles;
        final int startX = (tileX << 5) - destX;
        int y = (tileY << 5) - destY;
        while (y < height) {
            int tile = rowTile;
            int x = startX;
            while (x < width) {
                drawTile(tile, x, y);
                x += 32;
                ++tile;
            }
            y += 32;
            rowTile += WorldScene.mapWidthTiles;
        }
        final int savedX = WorldScene.cameraX;
        final int savedY = WorldScene.cameraY;
        WorldScene.cameraX = destX;
        WorldScene.cameraY = destY;
        WorldScene.cameraX = savedX;
        WorldScene.cameraY = savedY;
        RenderState.flags = 0;
    }
    
    /**
     * Paints one tile at surface pixel (x, y): a backdrop or plain colour underneath, then terrain
     * texture for solid tiles, or texture masked by the collision map for partial ones. Negative
     * indices are ignored.
     */
    private static void drawTile(final int tile, final int x, final int y) {
        if (tile < 0) {
            return;
        }
        Game.tileSurface.setClip(x, y, 32, 32);
        RenderState.apply(Game.tileSurface);
        final int row = tile / WorldScene.mapWidthTiles;
        final int lastRow = WorldScene.mapHeightTiles - 1;
        // Rows from lastRow - 6 up to but not including the last row show the backdrop, shifted so
        // neighbouring tiles show neighbouring 32-pixel pieces. The pattern repeats every 10
        // columns; with 14 rows, rows 7–12 get it.
        final int firstBottomRow = lastRow - 6;
        if (row < lastRow && row >= firstBottomRow) {
            final int offsetX = tile % WorldScene.mapWidthTiles % 10 << 5;
            final int offsetY = (row - firstBottomRow) % 6 << 5;
            Game.layers[WorldScene.groundSpriteSlot].draw(0, x - offsetX, y - offsetY, 0);
        }
        else {
            final Surface surface = Game.tileSurface;
            int color;
            if (WorldScene.groundSpriteSlot != 26) {
                if (WorldScene.groundSpriteSlot == 27) {
                    color = 1310720;
                }
                else if (WorldScene.groundSpriteSlot == 28) {
                    color = 14121317;
                }
                else if (WorldScene.groundSpriteSlot == 29) {
                    color = 1055000;
                }
                else if (WorldScene.groundSpriteSlot == 30) {
                    color = 2691901;
                }
                else {
                    color = 1118556;
                }
            }
            else {
                color = 1118556;
            }
            surface.setColor(color);
            Game.tileSurface.fillRect(x, y, 32, 32);
        }
        if (0 < Game.layers[WorldScene.tileSpriteSlot].frameCount) {
            // Flag bit 8 means fully solid, so the texture frame is drawn whole.
            if ((WorldScene.tileFlags[tile] & 0x8) != 0x0) {
                RenderState.flags = 0;
                Game.layers[WorldScene.tileSpriteSlot].draw(0, x, y, 0);
                return;
            }
            if ((WorldScene.tileFlags[tile] & 0x10) != 0x0) {
                final Surface surface = Game.tileSurface;
                Game.fillInts(WorldScene.tileBuffer, 0);
                final int column = tile % WorldScene.mapWidthTiles;
                final int tileRow = tile / WorldScene.mapWidthTiles;
                // Only playfield tiles whose flag is exactly 16 are masked; other tiles with bit
                // 16 draw the zeroed buffer.
                if (column >= WorldScene.tilesPerRow / 2 && column < 20 + WorldScene.tilesPerRow / 2 && tileRow >= WorldScene.mapOriginY / 32 && tileRow < 10 + WorldScene.mapOriginY / 32 && WorldScene.tileFlags[tile] == 16) {
                    if (WorldScene.tileCache == null) {
                        WorldScene.tileCache = new int[Game.layers[WorldScene.tileSpriteSlot].frameCount][];
                    }
                    if (WorldScene.tileCache[0] == null) {
                        WorldScene.tileCache[0] = new int[1024];
                        System.arraycopy(Game.layers[WorldScene.tileSpriteSlot].getPixels(0, 0, 0), 0, WorldScene.tileCache[0], 0, 1024);
                    }
                    System.arraycopy(WorldScene.tileCache[0], 0, WorldScene.tileBuffer, 0, 1024);
                    int solidPixels = 0;
                    final int baseX = tile % WorldScene.mapWidthTiles << 5;
                    final int baseY = tile / WorldScene.mapWidthTiles << 5;
                    // mask out texture pixels that are no longer solid
                    for (int i = 0; i < 32; ++i) {
                        for (int j = 0; j < 32; ++j) {
                            final int collision = getCollision(baseX + i, baseY + j);
                            final int pixel = i + (j << 5);
                            if (collision < 1) {
                                WorldScene.tileBuffer[pixel] = 0;
                            }
                            else {
                                ++solidPixels;
                            }
                        }
                    }
                    // A tile with no solid pixel left is marked empty so later repaints skip the
                    // texture.
                    if (solidPixels == 0) {
                        WorldScene.tileFlags[tile] = 32;
                    }
                }
                surface.drawRGB(WorldScene.tileBuffer, 32, x, y, 32, 32);
            }
        }
    }
    
    // cubic B-spline point for parameter t (16.16) over four route points
    private static int[] splinePoint(final int t, final int start) {
        // Weights are the B-spline basis times 6 in 16.16, and the sum is divided by 6 at the end.
        // At t 0 they are 65536, 262144, 65536 and 0, so the point is (P0 + 4 * P1 + P2) / 6.
        final int[] weights = new int[4];
        final int t2 = (int)((long)t * t >> 16);
        final int t3 = (int)((long)t * t2 >> 16);
        weights[0] = -t3 + t2 * 3 - t * 3 + 65536;
        weights[1] = t3 * 3 - t2 * 6 + 262144;
        weights[2] = t3 * -3 + t2 * 3 + t * 3 + 65536;
        weights[3] = t3;
        final int[] point = new int[2];
        for (int i = 0; i < 2; ++i) {
            point[i] = ((int)((long)weights[0] * WorldScene.routePoints[start][i] >> 16) + (int)((long)weights[1] * WorldScene.routePoints[start + 1][i] >> 16) + (int)((long)weights[2] * WorldScene.routePoints[start + 2][i] >> 16) + (int)((long)weights[3] * WorldScene.routePoints[start + 3][i] >> 16)) / 6;
        }
        return point;
    }
    
    static void spawnRouteEntities() {
        // 6291456 is 96 << 16, moving route points from collision-map pixels to world pixels past
        // the 96-pixel margins.
        final int offsetX = 6291456;
        final int offsetY = 6291456;
        // One type 200 entity per route point, in route order, so node i sits in slot startIndex +
        // i while the slots come out consecutive.
        WorldScene.entityCount = WorldScene.routeLength;
        for (int i = 0; i < WorldScene.routeLength; ++i) {
            final Entity node = allocEntity(200);
            node.updateBounds();
            if (i == 0) {
                WorldScene.startIndex = node.index;
            }
            node.counters = new short[20];
            node.values = new int[20];
            node.attributes = new byte[10];
            node.posX = WorldScene.routePoints[i][0] + offsetX;
            node.posY = WorldScene.routePoints[i][1] + offsetY;
        }
        Entity.snapRouteNodes();
    }
    
    // toggles collision bits along the spline outline, filled later per column
    private static void traceRoute() {
        // Samples each segment at t = 0, 13107, 26214, 39321 and 52428 (steps of a fifth). Between
        // consecutive samples it toggles one pixel in each column whose centre lies between them.
        // A column crossed twice cancels out, so shadeColumn's top-down parity fill stays inside
        // the outline.
        int prevX = 0;
        int prevY = 0;
        boolean first = true;
        // The last four route points are repeated copies of the end point, so stopping at
        // routeLength - 4 keeps start + 3 in range for splinePoint.
        for (int segment = 0; segment < WorldScene.routeLength - 4; ++segment) {
            for (int t = 0; t < 65536; t += 13107) {
                int[] point;
                if (first) {
                    first = false;
                    point = splinePoint(t, segment);
                }
                else {
                    point = splinePoint(t, segment);
                    // Coordinates drop to 8 fractional bits, and the pair is ordered left to right
                    // so the column walk always goes right.
                    final int fromX = prevX >> 8;
                    int endY = point[1] >> 8;
                    int endX = point[0] >> 8;
                    int startY = prevY >> 8;
                    int startX = fromX;
                    if (fromX > endX) {
                        final int swapX = startX;
                        startX = endX;
                        endX = swapX;
                        final int swapY = startY;
                        startY = endY;
                        endY = swapY;
                    }
                    // Columns whose centre (x + 0.5) lies in [startX, endX): from 10.0 to 13.5
                    // pixels that is columns 10, 11 and 12. A segment inside one column toggles
                    // nothing.
                    int column = startX + 128 - 1 >> 8;
                    final int lastColumn = endX + 128 - 1 >> 8;
                    if (column != lastColumn) {
                        final int scaledStartY = startY << 8;
                        final int scaledEndY = endY << 8;
                        final int slope = (scaledEndY - scaledStartY) / (endX - startX);
                        final int yAtStart = scaledStartY + slope * ((column << 8) + 128 - startX);
                        final int yAtEnd = scaledEndY + slope * ((lastColumn << 8) + 128 - endX);
                        // Adding 32768 (half a pixel in 16.16) makes the later >> 16 round to the
                        // nearest row; rows above 0 are pinned to row 0.
                        int yPos = yAtStart + 32768;
                        int steps = lastColumn - column;
                        final int step = (yAtEnd - yPos) / steps;
                        while (steps-- > 0) {
                            int py = yPos >> 16;
                            final int px = column++;
                            if (py < 0) {
                                py = 0;
                            }
                            setCollision(px, py, (byte)(getCollision(px, py) ^ 0x1));
                            yPos += step;
                        }
                    }
                }
                prevX = point[0];
                prevY = point[1];
            }
        }
    }
    
    static void shadeColumn(final int column) {
        // Walks down each of the 32 pixel columns of tile column `column`, flipping an inside
        // state at every set pixel and setting pixels while inside. Example: outline pixels at 120
        // and 200 fill rows 120–199, and 200 stays set; a single pixel at 120 fills down to the
        // map's bottom.
        for (int x = column << 5; x < column + 1 << 5; ++x) {
            byte inside = 0;
            for (int y = 0; y < WorldScene.mapHeight; ++y) {
                if ((inside ^= getCollision(x, y)) != 0) {
                    setCollision(x, y, inside);
                }
            }
        }
    }
    
    static int nextRandom() {
        // One step of a linear congruential generator with int overflow wrapping; the new state is
        // also the result.
        return WorldScene.randomSeed = WorldScene.randomSeed * 1664525 + 1013904223;
    }
    
    static int randomRange(final int min, final int max) {
        // Result runs from min up to max - 1 (before any sign trouble from Math.abs); equal bounds
        // divide by zero and throw ArithmeticException.
        return min + Math.abs(nextRandom()) % (max - min);
    }
    
    private static void buildRoute(final int style, final int minLength) {
        // Three copies of the first control point make the spline start exactly there: (P + 4P +
        // P) / 6 = P.
        WorldScene.routeLength = 0;
        for (int i = 0; i < 3; ++i) {
            WorldScene.routePoints[WorldScene.routeLength][0] = WorldScene.pathPoints[0][0];
            WorldScene.routePoints[WorldScene.routeLength][1] = WorldScene.pathPoints[0][1];
            ++WorldScene.routeLength;
        }
        int previous = 0;
        // The straight control polygon is drawn first as an obstacle, so subdivideRoute rejects
        // displaced midpoints whose halves would cross another segment.
        for (int next = 1; next < WorldScene.pathPointCount; ++next) {
            scanLine(WorldScene.pathPoints[previous][0], WorldScene.pathPoints[previous][1], WorldScene.pathPoints[next][0], WorldScene.pathPoints[next][1], true, 1);
            previous = next;
        }
        previous = 0;
        // Each control segment gets its own seed from the generator, so one seed reproduces the
        // whole route.
        for (int next = 1; next < WorldScene.pathPointCount; ++next) {
            subdivideRoute(WorldScene.pathPoints[previous][0], WorldScene.pathPoints[previous][1], WorldScene.pathPoints[next][0], WorldScene.pathPoints[next][1], minLength, nextRandom(), style);
            previous = next;
        }
        for (int i = 0; i < 4; ++i) {
            WorldScene.routePoints[WorldScene.routeLength][0] = WorldScene.pathPoints[WorldScene.pathPointCount - 1][0];
            WorldScene.routePoints[WorldScene.routeLength][1] = WorldScene.pathPoints[WorldScene.pathPointCount - 1][1];
            ++WorldScene.routeLength;
        }
        // The obstacle drawing is wiped and only the spline outline is traced for the real
        // terrain.
        Game.fillBytes(WorldScene.collisionBits, (byte)0);
        traceRoute();
    }
    
    // draws a line (16.16 coordinates) into the collision map, or counts solid pixels along it
    static int scanLine(final int x0, final int y0, final int x1, final int y1, final boolean draw, final int value) {
        // With draw true it writes `value` to one pixel per step along the line and returns 0.
        // Otherwise it counts solid pixels along the line, also testing the next pixel when the
        // minor coordinate changes, and records hitX/hitY and firstHitX/firstHitY. Steps run along
        // the longer axis from pixel centres, e.g. x 10 to 20 visits columns 10–19.
        final int fromX = x0 >> 8;
        final int toX = x1 >> 8;
        final int fromY = y0 >> 8;
        final int toY = y1 >> 8;
        int result;
        if (Math.abs(toX - fromX) >= Math.abs(toY - fromY)) {
            int hits = 0;
            int column = fromX + 128 - 1 >> 8;
            final int lastColumn = toX + 128 - 1 >> 8;
            int count;
            // Ends in the same column (or row) give 0 without touching the map, so very short
            // lines neither draw nor hit.
            if (column == lastColumn) {
                count = 0;
            }
            else {
                final int startY = fromY << 8;
                final int endY = toY << 8;
                final int slope = (endY - startY) / (toX - fromX);
                final int yAtStart = startY + slope * ((column << 8) + 128 - fromX);
                final int yAtEnd = endY + slope * ((lastColumn << 8) + 128 - toX);
                final int span = lastColumn - column;
                final int deltaY = yAtEnd - yAtStart;
                int steps = Math.abs(span);
                final int direction = (span < 0) ? -1 : 1;
                int yPos = yAtStart + 32768;
                final int step = deltaY / steps;
                if (draw) {
                    while (steps-- > 0) {
                        setCollision(column, yPos >> 16, (byte)value);
                        column += direction;
                        yPos += step;
                    }
                    count = 0;
                }
                else {
                    int total = 0;
                    while (steps-- > 0) {
                        final int before = total;
                        final int row = yPos >> 16;
                        total += getCollision(column, row);
                        if ((yPos += step) >> 16 != row) {
                            total += getCollision(column, yPos >> 16);
                        }
                        if (total != before) {
                            ++hits;
                            WorldScene.hitX = column << 16;
                            WorldScene.hitY = yPos;
                            if (hits == 1) {
                                WorldScene.firstHitX = WorldScene.hitX;
                                WorldScene.firstHitY = WorldScene.hitY;
                            }
                        }
                        column += direction;
                    }
                    count = total;
                }
            }
            result = count;
        }
        else {
            int hits = 0;
            int row = fromY + 128 - 1 >> 8;
            final int lastRow = toY + 128 - 1 >> 8;
            int count;
            if (row == lastRow) {
                count = 0;
            }
            else {
                final int startX = fromX << 8;
                final int endX = toX << 8;
                final int slope = (endX - startX) / (toY - fromY);
                final int xAtStart = startX + slope * ((row << 8) + 128 - fromY);
                final int deltaX = endX + slope * ((lastRow << 8) + 128 - toY) - xAtStart;
                final int span = lastRow - row;
                int steps = Math.abs(span);
                final int direction = (span < 0) ? -1 : 1;
                int xPos = xAtStart + 32768;
                final int step = deltaX / steps;
                if (draw) {
                    while (steps-- > 0) {
                        setCollision(xPos >> 16, row, (byte)value);
                        row += direction;
                        xPos += step;
                    }
                    count = 0;
                }
                else {
                    int total = 0;
                    while (steps-- > 0) {
                        final int before = total;
                        final int column = xPos >> 16;
                        total += getCollision(column, row);
                        if ((xPos += step) >> 16 != column) {
                            total += getCollision(xPos >> 16, row);
                        }
                        if (total != before) {
                            ++hits;
                            WorldScene.hitX = xPos;
                            WorldScene.hitY = row << 16;
                            if (hits == 1) {
                                WorldScene.firstHitX = WorldScene.hitX;
                                WorldScene.firstHitY = WorldScene.hitY;
                            }
                        }
                        row += direction;
                    }
                    count = total;
                }
            }
            result = count;
        }
        return result;
    }
    
    // recursively displaces segment midpoints and records the resulting route points
    private static void subdivideRoute(int x0, int y0, final int x1, final int y1, final int minLength, int seed, final int style) {
        // Midpoint displacement. The first half recurses and the loop carries on with the second,
        // so points are added left to right. A piece shorter than minLength pixels adds only its
        // start point, and buildRoute appends the final end point.
        while (true) {
            Game.vector[0] = x1 - x0;
            Game.vector[1] = y1 - y0;
            final int length;
            if ((length = Game.length(Game.vector)) >> 16 < minLength) {
                break;
            }
            // The segment's own pixels are cleared first so the crossing test below does not count
            // the segment being split.
            scanLine(x0, y0, x1, y1, true, 0);
            int midX = x0 + x1 >> 1;
            int midY = y0 + y1 >> 1;
            // The midpoint moves only when it lies at least 16 pixels inside the map. The offset
            // is perpendicular (-dy, dx), scaled by seed bits in [-0.5, 0.5) times an amplitude
            // from length × (A + (B - A) × ratio), with C and D weighting x and y.
            if (midX >> 16 >= 16 && midY >> 16 >= 16 && midX >> 16 < WorldScene.mapWidth - 16 && midY >> 16 < WorldScene.mapHeight - 16) {
                final int ratio = Game.fixedDiv(length / WorldScene.mapWidth, 65536);
                final int amplitude = (int)((long)(WorldScene.routeCurveA + (int)((long)(WorldScene.routeCurveB - WorldScene.routeCurveA) * ratio >> 16)) * length >> 16);
                final int deltaX = Game.vector[0];
                final int deltaY = Game.vector[1];
                final int offset = (int)((long)((seed & 0xffff) - 32768) * amplitude >> 16);
                midX -= (int)((long)(int)((long)deltaY * offset >> 16) * WorldScene.routeCurveC >> 16);
                midY += (int)((long)(int)((long)deltaX * offset >> 16) * WorldScene.routeCurveD >> 16);
                // Falls back to the plain midpoint if the moved point leaves the 16-pixel border
                // or either half would cross solid pixels.
                if (midX >> 16 < 16 || midY >> 16 < 16 || midX >> 16 >= WorldScene.mapWidth - 16 || midY >> 16 >= WorldScene.mapHeight - 16 || scanLine(x0, y0, midX, midY, false, 0) != 0 || scanLine(midX, midY, x1, y1, false, 0) != 0) {
                    midX = x0 + x1 >> 1;
                    midY = y0 + y1 >> 1;
                }
            }
            scanLine(x0, y0, midX, midY, true, 1);
            scanLine(midX, midY, x1, y1, true, 1);
            subdivideRoute(x0, y0, midX, midY, minLength, (int)(seed * 1664525 + 1013904223L), style);
            // The second half continues with a differently mixed seed so the two halves of a split
            // do not get the same offsets.
            seed = (int)(seed * 1164525 + 1013904223L + 2000000000L);
            y0 = midY;
            x0 = midX;
        }
        WorldScene.routePoints[WorldScene.routeLength][0] = x0;
        // Style 1 lowers stored points: above ROUTE_TOP_Y by ROUTE_MID_Y, and between ROUTE_TOP_Y
        // and ROUTE_MID_Y by ROUTE_MID_SHIFT. Only the stored point moves, not the obstacle
        // drawing.
        if (style == 1) {
            if (y0 >> 16 < Config.ROUTE_TOP_Y) {
                WorldScene.routePoints[WorldScene.routeLength][1] = y0 + (Config.ROUTE_MID_Y << 16);
            }
            else if (y0 >> 16 < Config.ROUTE_MID_Y && y0 >> 16 >= Config.ROUTE_TOP_Y) {
                WorldScene.routePoints[WorldScene.routeLength][1] = y0 + (Config.ROUTE_MID_SHIFT << 16);
            }
            else {
                WorldScene.routePoints[WorldScene.routeLength][1] = y0;
            }
        }
        else {
            WorldScene.routePoints[WorldScene.routeLength][1] = y0;
        }
        ++WorldScene.routeLength;
    }
    
    // carves a filled circle out of the terrain and refreshes minimap and tiles
    static void stampBrush(final int centerX, final int centerY, final int radius) {
        if (WorldScene.indestructible) {
            return;
        }
        // Builds a filled-circle mask with the midpoint circle method, stride 2r + 1; the buffer
        // of 4(r + 1)^2 bytes covers the (2r + 1)^2 needed. Each step fills four horizontal spans:
        // rows centre ± dy with half-width dx and rows centre ± dx with half-width dy.
        final byte[] buffer = new byte[4 * (radius + 1) * (radius + 1)];
        final int center = radius;
        int error = 1 - radius;
        int ddx = 1;
        int ddy = radius * -2;
        int dx = 0;
        int dy = radius;
        final int stride = (radius << 1) + 1;
        // Seeds the top and bottom points and fills the middle row end to end before the loop
        // handles the other rows.
        buffer[center + (dy + radius) * stride] = 1;
        buffer[center] = 1;
        buffer[center + radius + dy * stride] = 1;
        buffer[dy * stride] = 1;
        final int middleRow = dy * stride;
        for (int i = 0; i <= center + radius; ++i) {
            buffer[i + middleRow] = 1;
        }
        while (dx < dy) {
            if (error >= 0) {
                --dy;
                ddy += 2;
                error += ddy;
            }
            ++dx;
            ddx += 2;
            error += ddx;
            final int lowerRow = (center + dy) * stride;
            for (int i = radius - dx; i <= radius + dx; ++i) {
                buffer[i + lowerRow] = 1;
            }
            final int upperRow = (center - dy) * stride;
            for (int i = radius - dx; i <= radius + dx; ++i) {
                buffer[i + upperRow] = 1;
            }
            final int lowerWideRow = (center + dx) * stride;
            for (int i = radius - dy; i <= radius + dy; ++i) {
                buffer[i + lowerWideRow] = 1;
            }
            final int upperWideRow = (center - dx) * stride;
            for (int i = radius - dy; i <= radius + dy; ++i) {
                buffer[i + upperWideRow] = 1;
            }
        }
        final int size = radius << 1;
        final int top = centerY - radius;
        final int left = centerX - radius;
        for (int i = 0; i < size; ++i) {
            for (int j = 0; j < size; ++j) {
                if (buffer[i + j * (size + 1)] != 0) {
                    setCollision(left + i, top + j, (byte)0);
                    // Minimap x scales the 640-pixel playfield onto 170 pixels: world x 416 gives
                    // (416 - 96) * 170 / 640 = 85.
                    final int miniX = (left + i - WorldScene.mapOriginX) * 170 / (WorldScene.viewWidth - 2 * WorldScene.mapOriginX);
                    final int miniY = (top + j - WorldScene.mapOriginY) * (64 - Game.minimapTop) / (WorldScene.viewHeight - WorldScene.mapOriginY - WorldScene.mapMarginBottom);
                    if (miniX >= 0 && miniX < 170 && miniY >= Game.minimapTop && miniY < 64) {
                        Game.minimapPixels[miniY * 170 + miniX] = 0;
                    }
                }
            }
        }
        // Visits every 32-pixel tile the brush box touches: solid tiles become partial, empty ones
        // are skipped, and each one still inside the tile window is repainted on the surface. The
        // bottom-margin row is excluded.
        final int startX = left / 32 << 5;
        final int startY = top / 32 << 5;
        for (int px = startX; px < left + size; px += 32) {
            for (int py = startY; py < top + size; py += 32) {
                final int tile;
                if ((tile = px / 32 + py / 32 * WorldScene.mapWidthTiles) >= 0 && tile < WorldScene.mapWidthTiles * (WorldScene.mapHeightTiles - WorldScene.mapMarginBottom / 32)) {
                    if (WorldScene.tileFlags[tile] == 8) {
                        WorldScene.tileFlags[tile] = 16;
                    }
                    else if (WorldScene.tileFlags[tile] == 32) {
                        continue;
                    }
                    int firstColumn = px / 32;
                    int firstRow = py / 32;
                    int endColumn = (px + 32 - 1) / 32 + 1;
                    int endRow = (py + 32 - 1) / 32 + 1;
                    if (firstColumn < WorldScene.tileOffsetX) {
                        firstColumn = WorldScene.tileOffsetX;
                    }
                    if (endColumn > WorldScene.tileOffsetX + Game.tileColumns) {
                        endColumn = WorldScene.tileOffsetX + Game.tileColumns;
                    }
                    if (endColumn - firstColumn > 0) {
                        if (firstRow < WorldScene.tileOffsetY) {
                            firstRow = WorldScene.tileOffsetY;
                        }
                        if (endRow > WorldScene.tileOffsetY + Game.tileRows) {
                            endRow = WorldScene.tileOffsetY + Game.tileRows;
                        }
                        if (endRow - firstRow > 0) {
                            // Same wrap split as updateClipping, but in whole tiles, since each
                            // visited tile is one column and one row wide.
                            final int srcColumn = firstColumn + WorldScene.tileWrapX - WorldScene.tileOffsetX;
                            int wrappedColumn;
                            if ((wrappedColumn = srcColumn - Game.tileColumns) < 0) {
                                wrappedColumn = 0;
                            }
                            final int spanColumns = endColumn - firstColumn;
                            int firstColumns;
                            if ((firstColumns = Game.tileColumns - srcColumn) > spanColumns) {
                                firstColumns = spanColumns;
                            }
                            int secondColumns;
                            if ((secondColumns = spanColumns - firstColumns) > spanColumns) {
                                secondColumns = spanColumns;
                            }
                            final int secondColumn = firstColumn + spanColumns - secondColumns;
                            final int srcRow = firstRow + WorldScene.tileWrapY - WorldScene.tileOffsetY;
                            int wrappedRow;
                            if ((wrappedRow = srcRow - Game.tileRows) < 0) {
                                wrappedRow = 0;
                            }
                            final int spanRows = endRow - firstRow;
                            int firstRows;
                            if ((firstRows = Game.tileRows - srcRow) > spanRows) {
                                firstRows = spanRows;
                            }
                            int secondRows;
                            if ((secondRows = spanRows - firstRows) > spanRows) {
                                secondRows = spanRows;
                            }
                            final int secondRow = firstRow + spanRows - secondRows;
                            if (firstColumns > 0) {
                                if (firstRows > 0) {
                                    drawTileBlock(srcColumn, srcRow, firstColumns, firstRows, firstColumn, firstRow);
                                }
                                if (secondRows > 0) {
                                    drawTileBlock(srcColumn, wrappedRow, firstColumns, secondRows, firstColumn, secondRow);
                                }
                            }
                            if (secondColumns > 0) {
                                if (firstRows > 0) {
                                    drawTileBlock(wrappedColumn, srcRow, secondColumns, firstRows, secondColumn, firstRow);
                                }
                                if (secondRows > 0) {
                                    drawTileBlock(wrappedColumn, wrappedRow, secondColumns, secondRows, secondColumn, secondRow);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The minimap image is rebuilt from the changed pixels, and every live worm gets flag
        // 0x400.
        Game.minimapImage = null;
        Game.minimapImage = Gfx.createImage(Game.minimapPixels, 170, 64 - Game.minimapTop, 256);
        for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
            if (WorldScene.entityActive[i] == 1 && WorldScene.entities[i].state == 1) {
                WorldScene.entities[i].flags |= 0x400;
            }
        }
    }
    
    /**
     * Creates the pool, its active flags and the seven layer lists on first use only, then frees
     * every slot.
     */
    static void initEntities() {
        if (WorldScene.entities == null) {
            WorldScene.entities = new Entity[150];
            WorldScene.entityActive = new byte[150];
            for (int i = 0; i < 150; ++i) {
                WorldScene.entities[i] = new Entity(i);
            }
            WorldScene.entityGroups = new Entity[7][150];
            WorldScene.groupCounts = new int[7];
        }
        resetEntities();
    }
    
    /**
     * Resets every slot and marks it free; terrainEntity is cleared because its slot is now free.
     */
    static void resetEntities() {
        for (int i = 0; i < 150; ++i) {
            if (WorldScene.entities[i] != null) {
                WorldScene.entities[i].reset();
                WorldScene.entityActive[i] = 0;
            }
        }
        WorldScene.entityLimit = 0;
        WorldScene.terrainEntity = null;
    }
    
    /**
     * Draws the tile ring buffer image so its wrap point lines up with the camera, then repaints
     * any dirty rectangle, then entity layers 1–5 and 6; layer 0 is not drawn here.
     */
    static void renderScene(final Surface surface, final boolean drawTerrain) {
        RenderState.apply(surface);
        if (drawTerrain) {
            // World x of physical surface column 0 is (tileOffsetX - tileWrapX) * 32, so drawX
            // puts that column at the right screen place.
            final int scrollX = WorldScene.cameraX - (WorldScene.tileOffsetX - WorldScene.tileWrapX << 5);
            final int scrollY = WorldScene.cameraY - (WorldScene.tileOffsetY - WorldScene.tileWrapY << 5);
            final int drawX = -scrollX;
            final int drawY = -scrollY;
            final int overflowX = Game.screenWidth - Game.tileSurfaceWidth - drawX;
            // the tile surface is a ring buffer, draw it in up to four parts
            if (overflowX > 0) {
                final int firstWidth = Game.tileSurfaceWidth + drawX;
                final int secondX = drawX + Game.tileSurfaceWidth;
                final int overflowY = Game.screenHeight - Game.tileSurfaceHeight - drawY;
                if (overflowY > 0) {
                    final int firstHeight = Game.tileSurfaceHeight + drawY;
                    final int secondY = drawY + Game.tileSurfaceHeight;
                    surface.setClip(0, 0, firstWidth, firstHeight);
                    surface.drawImage(Game.tileImage, drawX, drawY, 0);
                    surface.setClip(0, secondY, firstWidth, overflowY);
                    surface.drawImage(Game.tileImage, drawX, secondY, 0);
                    surface.setClip(secondX, 0, overflowX, Game.screenHeight);
                    surface.drawImage(Game.tileImage, secondX, drawY, 0);
                    surface.setClip(secondX, secondY, overflowX, overflowY);
                    surface.drawImage(Game.tileImage, secondX, secondY, 0);
                }
                else {
                    surface.setClip(0, 0, firstWidth, Game.screenHeight);
                    surface.drawImage(Game.tileImage, drawX, drawY, 0);
                    surface.setClip(secondX, 0, overflowX, Game.screenHeight);
                    surface.drawImage(Game.tileImage, secondX, drawY, 0);
                }
            }
            else {
                final int overflowY = Game.screenHeight - Game.tileSurfaceHeight - drawY;
                if (overflowY > 0) {
                    final int firstHeight = Game.tileSurfaceHeight + drawY;
                    final int secondY = drawY + Game.tileSurfaceHeight;
                    surface.setClip(0, 0, Game.screenWidth, firstHeight);
                    surface.drawImage(Game.tileImage, drawX, drawY, 0);
                    surface.setClip(0, secondY, Game.screenWidth, overflowY);
                    surface.drawImage(Game.tileImage, drawX, secondY, 0);
                }
                else {
                    surface.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    surface.drawImage(Game.tileImage, drawX, drawY, 0);
                }
            }
            surface.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            updateClipping();
        }
        for (int i = 1; i < 6; ++i) {
            for (int j = 0; j < WorldScene.groupCounts[i]; ++j) {
                WorldScene.entityGroups[i][j].draw(surface);
            }
        }
        for (int i = 0; i < WorldScene.groupCounts[6]; ++i) {
            WorldScene.entityGroups[6][i].draw(surface);
        }
        // Player kind 3 holding weapon 1, 7, 19 or 25 gets a marker drawn 37 pixels above it.
        if (Game.player != null && Game.player.kind == 3 && (Game.player.attributes[15] == 1 || Game.player.attributes[15] == 7 || Game.player.attributes[15] == 19 || Game.player.attributes[15] == 25)) {
            final int markerX = (Game.player.posX >> 16) - WorldScene.cameraX;
            final int markerY = (Game.player.posY >> 16) - WorldScene.cameraY;
            Game.drawWeaponMarker(Game.player.attributes[15], markerX, markerY - 37);
        }
        if (Game.getState() == 7 || Game.getState() == 18 || Game.getState() == 19) {
            Game.drawOverlay(surface);
        }
    }
    
    /**
     * entityLimit is read on every pass, so an entity allocated in a higher slot during this loop
     * is updated in the same tick.
     */
    static void updateEntities() {
        for (int i = 0; i < WorldScene.entityLimit; ++i) {
            if (WorldScene.entityActive[i] == 1) {
                WorldScene.entities[i].update();
            }
        }
    }
    
    /**
     * Reads a level's entities and triggers. Each record starts with a type byte: 60–65 make world
     * triggers, 80–96 UI triggers, other non-zero types entities that read their own data, and 0
     * is skipped. Type 1 entities extend the worm range. A read error ends the loop silently.
     */
    private static void loadTriggers(final int resource) {
        try {
            ResourceStream stream = null;
            try {
                stream = new ResourceStream(resource);
                while (stream.available() > 0) {
                    final int type;
                    if ((type = (stream.read() & 0xFF)) >= 60 && type <= 65) {
                        Trigger trigger;
                        if (WorldScene.worldTriggerCount >= 250) {
                            trigger = null;
                        }
                        else {
                            trigger = WorldScene.worldTriggers[WorldScene.worldTriggerCount++];
                            trigger.type = (byte)type;
                            trigger.reset();
                        }
                        trigger.read(stream);
                        continue;
                    }
                    if (type >= 80 && type <= 96) {
                        Trigger trigger;
                        if (WorldScene.uiTriggerCount >= 250) {
                            trigger = null;
                        }
                        else {
                            trigger = WorldScene.uiTriggers[WorldScene.uiTriggerCount++];
                            trigger.type = (byte)type;
                            trigger.reset();
                        }
                        trigger.read(stream);
                        continue;
                    }
                    if (type != 0) {
                        final Entity entity = allocEntity(type);
                        entity.readState(stream, type);
                        if (type == 1) {
                            if (WorldScene.wormStart == -1) {
                                WorldScene.wormStart = entity.index;
                            }
                            ++WorldScene.wormCount;
                            if (!Game.isDemoMode()) {
                                entity.flags |= 0x10;
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {}
            stream.close();
            ResourceStream.releaseCache();
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    private static void loadRoute(final int resource) {
        WorldScene.routeLength = 0;
        ResourceStream stream = null;
        try {
            try {
                stream = new ResourceStream(resource);
                while (stream.available() > 0) {
                    // Blocks of a little-endian 16-bit count followed by that many points, each
                    // two signed little-endian 16-bit pixel values turned into 16.16; blocks are
                    // appended until the stream ends.
                    final int count = (stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8);
                    for (int i = 0; i < count; ++i) {
                        WorldScene.routePoints[WorldScene.routeLength][0] = ((short)((stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8)) << 16);
                        WorldScene.routePoints[WorldScene.routeLength][1] = ((short)((stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8)) << 16);
                        ++WorldScene.routeLength;
                    }
                }
            }
            catch (Exception ex) {}
            stream.close();
            ResourceStream.releaseCache();
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Linear search by id over slots below entityLimit, active or not, which lets triggers reach
     * an entity that has not been activated yet.
     */
    private static Entity findEntityById(final int id) {
        for (int i = 0; i < WorldScene.entityLimit; ++i) {
            if (WorldScene.entities[i].entityId == id) {
                return WorldScene.entities[i];
            }
        }
        return null;
    }
    
    /**
     * A negative handle or an inactive slot gives null; only the low 16 bits are used as the slot.
     */
    static Entity getEntity(final int handle) {
        if (handle < 0) {
            return null;
        }
        final int index = handle & 0xffff;
        if (WorldScene.entityActive[index] == 1) {
            return WorldScene.entities[index];
        }
        return null;
    }
    
    /**
     * Frees a slot. Props and worms (states 12, 9, 1) and state 33 first clear their collision
     * footprint, and state 33 also resets attributes[27] on live worms. Worms stay marked active
     * with flags 0x18 set. entityLimit then drops to just past the highest active slot.
     */
    static void removeEntity(final int index) {
        final Entity entity = WorldScene.entities[index];
        if (entity.state == 12 || entity.state == 9 || entity.state == 1) {
            clearEntityArea(entity);
        }
        if (entity.state == 33) {
            for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
                final Entity worm;
                if (WorldScene.entityActive[i] == 1 && (worm = WorldScene.entities[i]) != null && !worm.isBusy()) {
                    worm.attributes[27] = 0;
                }
            }
            clearEntityArea(entity);
        }
        if (entity.state != 1) {
            WorldScene.entityActive[index] = 0;
        }
        if (entity.state == 19) {
            entity.flags &= ~0x20;
        }
        int last = WorldScene.entityLimit - 1;
        while (last >= 0 && WorldScene.entityActive[last] != 1) {
            --last;
        }
        WorldScene.entityLimit = last + 1;
        entity.flags |= 0x18;
    }
    
    /**
     * Marks a slot active and clears flags 0x18. A state 19 entity also has its bounds rebuilt
     * from sprite attributes[1] and then shows sprite 48.
     */
    private static void activateEntity(final int index) {
        WorldScene.entityActive[index] = 1;
        WorldScene.entities[index].flags &= ~0x18;
        if (WorldScene.entities[index].state == 19) {
            WorldScene.entities[index].setLayer(0);
            WorldScene.entities[index].spriteId = -1;
            WorldScene.entities[index].setSpriteId(WorldScene.entities[index].attributes[1]);
            WorldScene.entities[index].updateBounds();
            WorldScene.entities[index].setLayer(0);
            WorldScene.entities[index].setSpriteId(48);
            WorldScene.entities[index].flags |= 0x40;
        }
    }
    
    /**
     * Hands out the lowest free slot, or null when all 150 are used, and raises entityLimit if
     * needed. The entity is reset and set up for its type; type 19 also raises spawnCount.
     */
    static Entity allocEntity(final int type) {
        final Entity[] pool = WorldScene.entities;
        Entity entity = null;
        int slot = 0;
        if (pool == WorldScene.entities) {
            int free = -1;
            for (int i = 0; i < 150; ++i) {
                if (WorldScene.entityActive[i] == 0) {
                    free = i;
                    break;
                }
            }
            slot = free;
            if (free < 0) {
                return null;
            }
            entity = WorldScene.entities[slot];
            WorldScene.entityActive[slot] = 1;
            if (type == 19) {
                ++WorldScene.spawnCount;
            }
            if (slot >= WorldScene.entityLimit) {
                WorldScene.entityLimit = slot + 1;
            }
        }
        entity.reset();
        entity.state = type;
        entity.index = slot;
        entity.setupKind();
        return entity;
    }
    
    /**
     * Allocates a type 17 entity, the type clearEntities removes, holding value, kind and variant;
     * returns null when the pool is full.
     */
    static Entity spawnMarker(final short value, final byte kind, final byte variant, final byte flag) {
        final Entity marker;
        if ((marker = allocEntity(17)) == null) {
            return null;
        }
        marker.setPosition(marker.posX, marker.posX);
        marker.counters[0] = value;
        marker.attributes[0] = kind;
        marker.attributes[1] = variant;
        marker.attributes[2] = 1;
        marker.lastActionTime = 0L;
        return marker;
    }
    
    static Entity spawnCrate(final int contents) {
        final Entity crate;
        (crate = allocEntity(9)).layer = 10;
        crate.setSpriteId(2);
        crate.updateBounds();
        crate.flags |= 0x40;
        crate.flags |= 0x20;
        crate.posX = 0;
        boolean placed = false;
        // Retries random points until the crate overlaps terrainEntity, then sets y to 50 pixels
        // (3276800 = 50 << 16). The loop does not end until such a point is found.
        while (!placed) {
            final int spawnX = randomRange(196, 636);
            final int spawnY = randomRange(96, 416);
            crate.posX = spawnX << 16;
            crate.posY = spawnY << 16;
            if (crate.collidesWith(WorldScene.terrainEntity, crate.posX, crate.posY)) {
                placed = true;
                crate.posY = 3276800;
            }
        }
        // The camera follows the crate while it drops.
        setFocus(crate.index);
        crate.layer = 10;
        crate.flags |= 0x40;
        crate.flags |= 0x20;
        // -1 and -2 are special crates with their own sprites. Any other value picks a random
        // weapon from the first crateTierSizes[tier] entries of crateWeapons, tier = (level + 1) /
        // 7 capped at the last tier; level 13 gives tier 2.
        if (contents == -1) {
            crate.values[0] = contents;
            crate.setSpriteId(3);
        }
        else if (contents == -2) {
            crate.values[0] = -2;
            crate.setSpriteId(4);
        }
        else {
            int tier;
            if ((tier = (Game.level + 1) / 7) >= Game.crateTierSizes.length) {
                tier = Game.crateTierSizes.length - 1;
            }
            final int choices = Game.crateTierSizes[tier];
            crate.values[0] = Game.crateWeapons[Game.random(choices)];
            if (Game.gameMode == 3) {
                while (crate.values[0] == 18) {
                    crate.values[0] = Game.crateWeapons[Game.random(choices)];
                }
            }
            crate.setSpriteId(2);
        }
        return crate;
    }
    
    /**
     * Places count entities of one type, up to 40 tries each, drawn from Game's generator. An
     * entity that never fits is removed, and accepted ones extend that type's first-index and
     * count fields.
     */
    private static void spawnGroup(final int count, final int type) {
        for (int i = 0; i < count; ++i) {
            final Entity entity = allocEntity(type);
            entity.updateBounds();
            boolean placed = false;
            int attempts = 0;
            while (!placed && attempts < 40) {
                final int spawnX = Game.randomRange(WorldScene.mapOriginX, 640 + WorldScene.mapOriginX);
                final int spawnY = Game.randomRange(WorldScene.mapOriginY, 320 + WorldScene.mapOriginY);
                entity.posX = spawnX << 16;
                entity.posY = spawnY << 16;
                int groundY;
                // In open air the ground below must be above viewBottom. Inside terrain types 12
                // and 13 are refused, while others need findGround(true) to give a y below 24 and
                // above viewBottom.
                if (!entity.collidesWith(WorldScene.terrainEntity, spawnX << 16, spawnY << 16)) {
                    if ((groundY = entity.findGround(spawnX, spawnY, false)) < WorldScene.viewBottom) {
                        placed = true;
                    }
                }
                else {
                    if (type == 13 || type == 12) {
                        placed = false;
                        continue;
                    }
                    // findGround gives whole pixels: the ground must lie more than 24 pixels down.
                    if ((groundY = entity.findGround(spawnX, spawnY, true)) > 24 && groundY < WorldScene.viewBottom) {
                        placed = true;
                    }
                }
                entity.setPosition(spawnX << 16, groundY << 16);
                // Types 13 and 31 may not touch a worm.
                if (placed && (type == 13 || type == 31) && entity.collidesWithWorm()) {
                    placed = false;
                }
                if (placed) {
                    int rangeStart = -1;
                    int rangeEnd = -1;
                    if (type == 12 && WorldScene.barrelIndex != -1) {
                        rangeStart = WorldScene.barrelIndex;
                        rangeEnd = WorldScene.barrelIndex + WorldScene.barrelCount;
                    }
                    else if (type == 13 && WorldScene.gateIndex != -1) {
                        rangeStart = WorldScene.gateIndex;
                        rangeEnd = WorldScene.gateIndex + WorldScene.gateCount;
                    }
                    else if (type == 31 && WorldScene.coinIndex != -1) {
                        rangeStart = WorldScene.coinIndex;
                        rangeEnd = WorldScene.coinIndex + WorldScene.coinCount;
                    }
                    // Spacing: 30 pixels from others of the same type, gates 6 from barrels, coins
                    // 8 from barrels and gates, and barrels may not overlap a live worm.
                    if (rangeStart != -1) {
                        placed = isFarFrom(entity, rangeStart, rangeEnd, 30);
                    }
                    if (type == 13 && placed && WorldScene.barrelIndex != -1) {
                        placed = isFarFrom(entity, WorldScene.barrelIndex, WorldScene.barrelIndex + WorldScene.barrelCount, 6);
                    }
                    if (type == 31 && placed && WorldScene.barrelIndex != -1) {
                        placed = isFarFrom(entity, WorldScene.barrelIndex, WorldScene.barrelIndex + WorldScene.barrelCount, 8);
                    }
                    if (type == 31 && placed && WorldScene.gateIndex != -1) {
                        placed = isFarFrom(entity, WorldScene.gateIndex, WorldScene.gateIndex + WorldScene.gateCount, 8);
                    }
                }
                if (placed && type == 12) {
                    for (int k = WorldScene.wormStart; k < WorldScene.wormStart + WorldScene.wormCount; ++k) {
                        if (WorldScene.entityActive[k] == 1 && WorldScene.entities[k].state == 1 && !WorldScene.entities[k].isBusy() && entity.collidesWith(WorldScene.entities[k], entity.posX, entity.posY)) {
                            placed = false;
                            break;
                        }
                    }
                }
                ++attempts;
            }
            if (!placed) {
                removeEntity(entity.index);
            }
            else {
                if (type == 12) {
                    // A placed barrel's box becomes solid in the collision map.
                    markEntityArea(entity, (byte)1);
                    if (WorldScene.barrelIndex == -1) {
                        WorldScene.barrelIndex = entity.index;
                    }
                    ++WorldScene.barrelCount;
                }
                if (type == 13) {
                    if (WorldScene.gateIndex == -1) {
                        WorldScene.gateIndex = entity.index;
                    }
                    ++WorldScene.gateCount;
                }
                if (type == 31) {
                    if (WorldScene.coinIndex == -1) {
                        WorldScene.coinIndex = entity.index;
                    }
                    ++WorldScene.coinCount;
                }
            }
        }
    }
    
    // true when no entity in [start, end) lies within the given distance
    private static boolean isFarFrom(final Entity entity, int start, final int end, final int distance) {
        // Distances are whole pixels compared squared: dx 20 and dy 25 give 1025, not below 900,
        // so they pass for distance 30.
        if (start < 0) {
            start = 0;
        }
        for (int i = start; i < end; ++i) {
            final int dx = Math.abs(WorldScene.entities[i].posX - entity.posX) >> 16;
            final int dy = Math.abs(WorldScene.entities[i].posY - entity.posY) >> 16;
            if (dx * dx + dy * dy < distance * distance) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Allocates a type 10 entity 25 pixels right of and 34 above (x, y), holding value.
     */
    static Entity spawnLabel(final int value, final int x, final int y) {
        final Entity label;
        (label = allocEntity(10)).setPosition(x + 25 << 16, y - 34 << 16);
        label.values[0] = value;
        return label;
    }
    
    /**
     * Next usable worm of the current team after its current one, wrapping to wormStart: with
     * worms in slots 1–6 and current 6 the search goes to 7 and wraps to 1. A usable worm is live,
     * not busy, on the team and has no 0x18 flags.
     */
    public static int nextEntityIndex() {
        int index = Game.teamCurrentWorm[Game.currentTeam];
        do {
            ++index;
            if (index < WorldScene.wormStart) {
                index = WorldScene.wormStart;
            }
            if (index > WorldScene.wormStart + WorldScene.wormCount - 1) {
                index = WorldScene.wormStart;
            }
        } while (WorldScene.entities[index].state != 1 || WorldScene.entities[index].isBusy() || WorldScene.entities[index].attributes[3] != Game.currentTeam || (WorldScene.entities[index].flags & 0x18) != 0);
        return index;
    }
    
    /**
     * Pushes and damages every eligible entity within radius pixels of the centre; weapon-specific
     * exclusions, such as the player for some weapons, come first. Force falls linearly from
     * maxForce at the centre to minForce at the edge. Example: min 10, max 40, halfway out gives
     * 25.
     */
    static void applyExplosion(final int weapon, final int radius, final int centerX, final int centerY) {
        final int range = radius << 16;
        final int minForce = Game.attackData[weapon][0];
        final int maxForce = Game.attackData[weapon][1];
        for (int i = 0; i < WorldScene.entityLimit; ++i) {
            final Entity entity;
            if (WorldScene.entityActive[i] == 1 && ((entity = WorldScene.entities[i]).state == 1 || entity.state == 12 || entity.state == 13 || entity.state == 9 || entity.state == 14 || entity.state == 19 || entity.state == 27 || entity.state == 33) && range != 0 && (weapon != 31 || entity != Game.player) && ((weapon != 28 && weapon != 0) || entity != Game.player || entity.kind != 22 || entity.attributes[15] != 32) && ((weapon != 16 && weapon != 12) || entity.state != 1 || entity != Game.player) && (weapon != 19 || entity.state != 1 || entity.kind != 22) && (weapon != 8 || entity.state != 1 || entity.attributes[13] != 1)) {
                Game.vector[0] = entity.posX - centerX;
                Game.vector[1] = entity.getCenterY() - centerY;
                // Weapons 31 and 2 push along the player's attributes[5] direction, whichever side
                // the target is on.
                if (weapon == 31 || weapon == 2) {
                    Game.vector[0] = Game.player.attributes[5] * Math.abs(entity.posX - centerX);
                }
                final int distance;
                if ((distance = Game.length(Game.vector)) <= range) {
                    int force;
                    if (weapon == 31) {
                        // 1966080 is a fixed force of 30 in 16.16.
                        force = 1966080;
                    }
                    else {
                        force = (minForce << 16) + (int)((long)(maxForce - minForce << 16) * (int)(((long)range - distance << 16) / range) >> 16);
                    }
                    if (force >> 16 != 0) {
                        // Weapon 2 hits each worm once per blast, using entity.active as the mark;
                        // kind 18 worms are skipped.
                        if (weapon == 2 && entity.state == 1) {
                            if (entity.kind == 18 || entity.active) {
                                continue;
                            }
                            entity.active = true;
                        }
                        // Push is distance × force / 3, and the impulse applied is 4/5 of that,
                        // zero in demo play.
                        int pushX = (int)((long)Game.vector[0] * force >> 16) / 3;
                        int pushY = (int)((long)Game.vector[1] * force >> 16) / 3;
                        if (weapon == 16 && entity.state == 1) {
                            final int angle = Game.player.values[5] * 180 >> 16;
                            final int sine = Game.sin(angle);
                            final int cosine = Game.cos(angle);
                            pushX = Game.player.attributes[5] * (int)(983040L * sine >> 16);
                            pushY = (int)(983040L * cosine >> 16);
                            entity.attributes[17] = 1;
                        }
                        if (weapon == 12) {
                            pushX = 0;
                            pushY = 0;
                        }
                        if (weapon == 23) {
                            pushY = -131072;
                        }
                        if (weapon == 2) {
                            pushX = 131072 * ((Game.vector[0] > 0) ? 1 : -1);
                            pushY = -786432;
                        }
                        int impulseX = pushX;
                        int impulseY = pushY;
                        if (Game.isDemoMode()) {
                            impulseX = 0;
                            impulseY = 0;
                        }
                        entity.applyImpulse((impulseX << 2) / 5, (impulseY << 2) / 5);
                        if (entity.state == 1) {
                            entity.setAction((byte)11);
                        }
                        entity.takeHit(weapon, force >> 16);
                    }
                }
            }
        }
    }
    
    /**
     * Slot of the closest live worm by |dx| + |dy| in 16.16; the earliest slot wins ties, and -1
     * means none.
     */
    static int nearestEntity(final int x, final int y, final int unused) {
        boolean found = false;
        int bestDistance = 0;
        int bestIndex = -1;
        for (int i = 0; i < WorldScene.entityLimit; ++i) {
            if (WorldScene.entityActive[i] == 1 && WorldScene.entities[i].state == 1) {
                final int distance = Math.abs(WorldScene.entities[i].posX - x) + Math.abs(WorldScene.entities[i].posY - y);
                if (!found || distance < bestDistance) {
                    bestDistance = distance;
                    found = true;
                    bestIndex = i;
                }
            }
        }
        return bestIndex;
    }
    
    /**
     * Removes every type 17 entity, i.e. those made by spawnMarker.
     */
    static void clearEntities() {
        for (int i = 0; i < WorldScene.entityLimit; ++i) {
            if (WorldScene.entities[i].state == 17) {
                removeEntity(i);
            }
        }
    }
    
    /**
     * Calls removeEntity on every slot; worms keep their active mark, as removeEntity leaves them.
     */
    static void resetAll() {
        if (WorldScene.entities == null) {
            return;
        }
        for (int i = 0; i < 150; ++i) {
            removeEntity(i);
        }
        Entity.heldItem = null;
    }
    
    /**
     * Closest eligible worm to Entity.firstUnit on the right (direction 0) or the left, within
     * 1000 pixels (65536000 is 1000 << 16). In unlimited mode with no candidate it returns
     * firstUnit itself.
     */
    static Entity getLeadEntity(final int direction) {
        int best = 65536000;
        int bestIndex = -1;
        boolean skipDead = false;
        if (Game.player.attributes[15] == 9) {
            skipDead = true;
        }
        for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
            if (i != Entity.firstUnit.index && (WorldScene.entities[i].flags & 0x10) != 0x10 && WorldScene.entityActive[i] == 1 && WorldScene.entities[i].state == 1 && (!skipDead || !WorldScene.entities[i].isBusy()) && WorldScene.entities[i].posY < (WorldScene.viewBottom << 16) + 1572864 && WorldScene.entities[i].posY < WorldScene.viewHeight << 16 && WorldScene.entities[i].posX > 96 && WorldScene.entities[i].posX < WorldScene.viewWidth - 96 << 16 && WorldScene.entities[i].posX >> 16 > 96) {
                final int dx = WorldScene.entities[i].posX - Entity.firstUnit.posX;
                if (direction == 0) {
                    if (dx > 0 && dx < best) {
                        best = dx;
                        bestIndex = i;
                    }
                }
                else if (dx < 0 && Math.abs(dx) < Math.abs(best)) {
                    best = dx;
                    bestIndex = i;
                }
            }
        }
        if (Game.unlimitedMode && bestIndex == -1) {
            bestIndex = Entity.firstUnit.index;
        }
        if (bestIndex == -1) {
            return null;
        }
        return WorldScene.entities[bestIndex];
    }
    
    /**
     * Once per round, outside mode 4: marked live worms get attackData[12][0] added to values[9],
     * and selected ones get camera focus and sprite 72.
     */
    static void updateBonuses() {
        if (Game.gameMode != 4 && !Game.bonusApplied) {
            for (int i = WorldScene.wormStart; i < WorldScene.wormStart + WorldScene.wormCount; ++i) {
                if (WorldScene.entityActive[i] == 1 && WorldScene.entities[i].marked && WorldScene.entities[i].state == 1) {
                    WorldScene.entities[i].values[9] += Game.attackData[12][0];
                    if (WorldScene.entities[i].selected) {
                        setFocus(WorldScene.entities[i].index);
                        WorldScene.entities[i].setLayer(0);
                        WorldScene.entities[i].setSpriteId(72);
                    }
                }
            }
            Game.bonusApplied = true;
        }
    }
    
    // collision map is one bit per pixel, relative to the map origin
    private static void setCollision(final int x, final int y, final byte solid) {
        // Points outside the map are ignored. Bits run from least significant: map pixel (10, 1)
        // is bit 650, i.e. byte 81, bit 2.
        if (x < WorldScene.mapWidth + WorldScene.mapOriginX && y < WorldScene.mapHeight + WorldScene.mapOriginY && x >= WorldScene.mapOriginX && y >= WorldScene.mapOriginY) {
            final int bit = x - WorldScene.mapOriginX + (y - WorldScene.mapOriginY) * WorldScene.mapWidth;
            final int offset = bit >> 3;
            final int shift = bit & 0x7;
            if (solid != 0) {
                WorldScene.collisionBits[offset] |= (byte)(1 << shift);
                return;
            }
            WorldScene.collisionBits[offset] &= (byte)~(1 << shift);
        }
    }
    
    /**
     * Returns 1 for a set pixel and 0 for a clear one or any point outside the map, so everything
     * past the edges counts as open.
     */
    public static int getCollision(final int x, final int y) {
        if (x < WorldScene.mapWidth + WorldScene.mapOriginX && y < WorldScene.mapHeight + WorldScene.mapOriginY && x >= WorldScene.mapOriginX && y >= WorldScene.mapOriginY) {
            final int bit = x - WorldScene.mapOriginX + (y - WorldScene.mapOriginY) * WorldScene.mapWidth;
            final int offset = bit >> 3;
            if ((WorldScene.collisionBits[offset] & 1 << (bit & 0x7)) != 0x0) {
                return 1;
            }
            return 0;
        }
        return 0;
    }
    
    /**
     * True when the pixel one below (x, y) is open.
     */
    static boolean isClearBelow(final int x, final int y) {
        if (0 == getCollision(x, y + 1)) {
            return true;
        }
        return false;
    }
    
    /**
     * Marks every pixel of the entity's bounding box solid, the box taken from bounds[0..3] around
     * its whole-pixel position.
     */
    static void markEntityArea(final Entity entity, final byte value) {
        final int left = (entity.posX >> 16) + entity.bounds[0];
        final int top = (entity.posY >> 16) + entity.bounds[1];
        final int width = entity.bounds[2] - entity.bounds[0];
        final int height = entity.bounds[3] - entity.bounds[1];
        for (int i = left; i < left + width; ++i) {
            for (int j = top; j < top + height; ++j) {
                setCollision(i, j, (byte)1);
            }
        }
    }
    
    /**
     * Clears every pixel of the entity's bounding box; removeEntity and some triggers use it.
     */
    private static void clearEntityArea(final Entity entity) {
        final int left = (entity.posX >> 16) + entity.bounds[0];
        final int top = (entity.posY >> 16) + entity.bounds[1];
        final int width = entity.bounds[2] - entity.bounds[0];
        final int height = entity.bounds[3] - entity.bounds[1];
        for (int i = left; i < left + width; ++i) {
            for (int j = top; j < top + height; ++j) {
                setCollision(i, j, (byte)0);
            }
        }
    }
    
    /**
     * Tests only five points: the four corners of the box and its centre, so solid pixels between
     * them are not seen.
     */
    static boolean hasCollisionRect(final int x, final int y, final int width, final int height) {
        if (getCollision(x, y) <= 0 && getCollision(x + width, y) <= 0 && getCollision(x, y + height) <= 0 && getCollision(x + width / 2, y + height / 2) <= 0 && getCollision(x + width, y + height) <= 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Tests the centre and the four corners of a box reaching halfWidth and halfHeight around (x,
     * y).
     */
    static boolean hasCollisionCross(final int x, final int y, final int halfWidth, final int halfHeight) {
        if (getCollision(x - halfWidth, y - halfHeight) <= 0 && getCollision(x + halfWidth, y - halfHeight) <= 0 && getCollision(x, y) <= 0 && getCollision(x - halfWidth, y + halfHeight) <= 0 && getCollision(x + halfWidth, y + halfHeight) <= 0) {
            return false;
        }
        return true;
    }
    
    static void setTimerState(final int newStage) {
        if (WorldScene.timerState == newStage) {
            return;
        }
        WorldScene.timerState = newStage;
    }
    
    /**
     * Updates the turn clock. Unlimited mode freezes it. During a retreat, time from pauseStart +
     * pauseOffset past lastTimerEvent, or a skip, ends the retreat unless it is blocked. Otherwise
     * remainingMs is recomputed; under 6 s sound 1 plays on every call unless setting bit 0 is
     * set, and at zero in subStates 2–4 phase 5 starts.
     */
    static void updateTimer() {
        if (Game.unlimitedMode) {
            WorldScene.hasFreeze = true;
        }
        if (WorldScene.timerState == 0) {
            return;
        }
        if (Game.retreating && !WorldScene.hasFreeze) {
            if ((KeyInput.now() - (WorldScene.pauseStart + WorldScene.pauseOffset) > WorldScene.lastTimerEvent || Game.retreatSkipped) && !Game.retreatBlocked) {
                Game.retreating = false;
                setTimerState(0);
            }
        }
        else {
            if (WorldScene.hasFreeze) {
                return;
            }
            if (Game.gameMode == 1 && Game.gameType == 2) {
                WorldScene.remainingMs = WorldScene.startTime + 16000L - KeyInput.now() + WorldScene.pauseOffset;
            }
            else {
                WorldScene.remainingMs = WorldScene.startTime + WorldScene.durationMs - KeyInput.now() + WorldScene.pauseOffset;
            }
            if (WorldScene.remainingMs < 6000L && (Game.settingsFlags & 0x1) == 0x0) {
                Game.playSound(1);
            }
            if (WorldScene.remainingMs <= 0L && (Game.subState == 2 || Game.subState == 4 || Game.subState == 3)) {
                Game.setPhase(5);
                if (Game.player != null && Game.player.kind == 2) {
                    Game.player.setAction((byte)1);
                }
            }
        }
    }
    
    /**
     * Starts a fresh turn clock from now with no pause time.
     */
    static void startTimer() {
        WorldScene.pauseOffset = 0L;
        WorldScene.startTime = KeyInput.now();
        setTimerState(2);
    }
    
    static void resumeTimer() {
        WorldScene.pauseOffset = 0L;
        setTimerState(1);
    }
    
    /**
     * A player whose attributes[12] is 1 starts a retreat, timed from now, since pauseStart +
     * pauseOffset then equals now; one whose attributes[12] is 0 just stops the clock.
     */
    static void pauseTimer() {
        if (Game.player != null && Game.player.attributes[12] == 1) {
            Game.retreating = true;
            WorldScene.pauseStart = KeyInput.now() - WorldScene.pauseOffset;
        }
        if (Game.player != null && Game.player.attributes[12] == 0) {
            setTimerState(0);
        }
    }
    
    static void stopTimer() {
        setTimerState(0);
    }
    
    static void freezeTimer() {
        setTimerState(2);
    }
    
    /**
     * Stops the clock and turns pauseOffset into the pause's start time minus any pause already
     * counted.
     */
    static void endPause() {
        WorldScene.pauseOffset = KeyInput.now() - WorldScene.pauseOffset;
        setTimerState(0);
    }
    
    /**
     * Shifts the player's lastActionTime by now minus pauseOffset. If the clock was stopped,
     * pauseOffset becomes the total pause length and the clock restarts.
     */
    static void resumeAfterPause() {
        if (Game.player != null) {
            Game.player.lastActionTime += KeyInput.now() - WorldScene.pauseOffset;
        }
        if (WorldScene.timerState != 0) {
            return;
        }
        WorldScene.pauseOffset = KeyInput.now() - WorldScene.pauseOffset;
        setTimerState(1);
    }
    
    /**
     * Counts entries into type 60 areas for entities matching args[5] (-1 matches any): inside now
     * and not at the previous position. When the count reaches values[1] the trigger fires and the
     * count restarts; a target of 0 fires on every call.
     */
    static void checkAreaTriggers(final Entity entity, final int previousX, final int previousY) {
        for (int i = 0; i < WorldScene.worldTriggerCount; ++i) {
            if (WorldScene.worldTriggers[i].type == 60) {
                final Trigger trigger = WorldScene.worldTriggers[i];
                final int oldY = previousY >> 16;
                final int oldX = previousX >> 16;
                if (trigger.active && (trigger.args[5] == -1 || entity.entityId == trigger.args[5])) {
                    // count entities that entered the trigger area
                    if (trigger.contains(entity.posX >> 16, entity.posY >> 16) && !trigger.contains(oldX, oldY)) {
                        ++trigger.values[2];
                    }
                    if (trigger.values[2] >= trigger.values[1]) {
                        trigger.fire();
                        trigger.values[2] = 0;
                    }
                }
            }
        }
    }
    
    /**
     * Fires active world triggers of one type when their condition holds: 61 needs entity args[5]
     * inside the area, 62 fires always, 63 compares the entity's attributes[15] (or 105 when
     * special) with values[1], 64 compares spawnCount and 65 compares Game.lastEvent. Only 62 and
     * special 63 work with a null entity.
     */
    static void notifyTriggers(final short type, final Entity entity, final boolean special) {
        for (int i = 0; i < WorldScene.worldTriggerCount; ++i) {
            if (WorldScene.worldTriggers[i].type == type) {
                final Trigger trigger = WorldScene.worldTriggers[i];
                if (trigger.active) {
                    switch (trigger.type) {
                        case 61: {
                            if (entity.entityId == trigger.args[5] && trigger.contains(entity.posX >> 16, entity.posY >> 16)) {
                                trigger.fire();
                            }
                            break;
                        }
                        case 62: {
                            trigger.fire();
                            break;
                        }
                        case 63: {
                            if (special) {
                                if (trigger.values[1] == 105) {
                                    trigger.fire();
                                }
                                break;
                            }
                            if (entity.attributes[15] == trigger.values[1]) {
                                trigger.fire();
                            }
                            break;
                        }
                        case 64: {
                            if (WorldScene.spawnCount == trigger.values[1]) {
                                trigger.fire();
                            }
                            break;
                        }
                        case 65: {
                            if (Game.lastEvent == trigger.args[1]) {
                                trigger.fire();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Looks up a trigger id among world triggers first, then UI triggers; null when neither has
     * it.
     */
    static Trigger findTrigger(final int id) {
        for (int i = 0; i < WorldScene.worldTriggerCount; ++i) {
            if (WorldScene.worldTriggers[i].id == id) {
                return WorldScene.worldTriggers[i];
            }
        }
        for (int i = 0; i < WorldScene.uiTriggerCount; ++i) {
            if (WorldScene.uiTriggers[i].id == id) {
                return WorldScene.uiTriggers[i];
            }
        }
        return null;
    }
}
