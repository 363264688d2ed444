package unnamed;

/**
 * Keys and clock. Keys are bit masks: 1 up, 2 down, 4 left, 8 right, 16 fire, digit n = 1 << (7 + n),
 * '*' = 1 << 17, '#' = 1 << 18, soft keys 1 << 19 and 1 << 23. The host calls keyDown/keyUp from its
 * key events and poll() once at the start of every frame.
 */
public final class KeyInput {
    /** Fixed time in ms for tests; -1 means the real clock. */
    static long clock = -1;
    /**
     * Read by isHeld and isPressed without taking the lock.
     */
    private static volatile int held;
    private static volatile int pressed;
    private static int pending;

    private KeyInput() {
    }

    /** Milliseconds of the game clock. */
    static long now() {
        return clock >= 0 ? clock : System.currentTimeMillis();
    }

    /** True while any key of the mask is down. */
    static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    /** True during the one frame after any key of the mask went down. */
    static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /** Host: keys of the mask went down (repeats of a held key are ignored). */
    static synchronized void keyDown(int mask) {
        // Only keys not already held count as new presses. With held = 1, keyDown(1 | 16) adds
        // only 16.
        pending |= mask & ~held;
        held |= mask;
    }

    /** Host: keys of the mask went up. */
    static synchronized void keyUp(int mask) {
        held &= ~mask;
    }

    /** Host, once per frame: the keys that went down since the last poll become "pressed". */
    static synchronized void poll() {
        // keyUp never clears pending, so a key pressed and released between two polls still reads
        // as pressed for one frame.
        pressed = pending;
        pending = 0;
    }
}
