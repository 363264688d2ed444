package unnamed;

/**
 * Constants shared by Entity and WorldScene. Distances marked 16.16 are fixed point (65536 = one
 * pixel); the two ROUND arrays are the only mutable members.
 */
public interface Config {
    /** Screen size in pixels. */
    int SCREEN_WIDTH = 176;
    int SCREEN_HEIGHT = 208;

    /** AI target claims per worm slot of teams 1 and 2 (0 free, 1 or 2 claimed); zeroed per round. */
    int[] TEAM1_TARGET_CLAIMS = new int[4];
    /**
     * Both arrays are shared and mutable. Whatever zeroes them for a new round has to clear both
     * of them, or one team keeps the claims from the last round.
     */
    int[] TEAM2_TARGET_CLAIMS = new int[4];

    /**
     * How the AI uses each weapon id: 0 = walk up to the target first, 1 = fire from where it
     * stands, 2 = aim at a point with the cursor (airstrikes, teleport, strikes).
     */
    byte[] ACTION_MODES = {
        1, 1, 0, 0, 1, 2, 1, 1, 0, 0,   // 0..9
        1, 2, 1, 1, 2, 0, 1, 2, 1, 1,   // 10..19
        0, 0, 1, 1, 0, 1, 0, 1, 2, 2,   // 20..29
        1, 0, 0, 0, 0, 0, 0, 0, 0, 0    // 30..39
    };

    /** Fall probe below a worm (16.16): no ground within fallProbe starts a fall, none within longFallProbe a long one. */
    int fallProbe = 10 << 16;
    /**
     * 10 << 16 is 655360, which is ten pixels. The long probe is four times deeper, at 40 px.
     */
    int longFallProbe = 40 << 16;
    /** Falls shorter than safeFall do no damage; fullDamageFall or more does the full 30 (16.16). */
    int safeFall = 48 << 16;
    /**
     * In pixels these are 48 and 240, so falls that do damage span the 192 px between the two
     * values.
     */
    int fullDamageFall = 240 << 16;

    /** Shown instead of an amount of 1000 (unlimited). */
    String UNLIMITED_TEXT = "--";

    /** Pixels the camera looks ahead of a worm that aims. */
    int CAMERA_LEAD = 40;

    /** Terrain style 1: points above ROUTE_TOP_Y move down by ROUTE_MID_Y, points above ROUTE_MID_Y by ROUTE_MID_SHIFT. */
    int ROUTE_TOP_Y = 64;
    int ROUTE_MID_Y = 96;
    int ROUTE_MID_SHIFT = 32;

    /**
     * Challenge arsenal (gameType 3): the first 9 slots are always given, the other 11 are
     * shuffled and some of them given. WEAPON_AMOUNTS is parallel (-1 = unlimited).
     */
    byte[] WEAPON_SLOTS = { 0, 1, 3, 8, 12, 13, 19, 33, 34, 2, 4, 5, 6, 7, 10, 11, 15, 16, 17, 20 };
    /**
     * Entry i is the stock for WEAPON_SLOTS[i], so the two arrays must stay 20 long and be edited
     * together. For example, slot 1 gets 3 and slot 34 (index 8) is unlimited.
     */
    byte[] WEAPON_AMOUNTS = { -1, 3, 2, 2, 2, 2, 2, 2, -1, 1, 1, 1, 1, 2, 1, 1, 2, 1, 1, 1 };
    /** The shuffled part of WEAPON_SLOTS; its length is WEAPON_SLOTS.length - 9. */
    byte[] WEAPON_IDS = { 2, 4, 5, 6, 7, 10, 11, 15, 16, 17, 20 };

    /** Weapons switched off in the base-against-base mode (gameMode 6). */
    int[] DISABLED_SLOTS = { 5, 11, 14, 17, 28, 29 };
}
