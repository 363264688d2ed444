package unnamed;

import java.io.IOException;

/**
 * Level script record. World triggers (type 60-65) fire on events in an area; UI triggers (80-96)
 * run an action args[1] ticks after they are enabled (WorldScene.tick counts args[0]).
 *
 * Record in a level file, after its type byte (little-endian, 41 bytes):
 *   u16 id, u8 active (0 = off), s16 left, s16 top, s16 width, s16 height (world pixels),
 *   9 x s16 args, 6 x s16 values.
 * args[0] should be 0. A world trigger links to up to six other triggers by id in args[2..4] and
 * args[6..8] (-1 = none; args[5] is the entity filter of types 60/61, args[1] the event of 65).
 */
public final class Trigger {
    byte type;
    int id;
    boolean active;
    int left;
    int top;
    int width;
    int height;
    final short[] args = new short[9];
    final int[] values = new int[6];

    void reset() {
        // id -1 and args of -1 mean no links. args[0] is the delay tick counter and starts at 0.
        id = -1;
        active = false;
        left = 0;
        top = 0;
        width = 0;
        height = 0;
        for (int i = 0; i < args.length; i++) {
            args[i] = -1;
        }
        args[0] = 0;
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
    }

    void read(ResourceStream in) throws IOException {
        // The fields must be read in record order: 2 + 1 + 8 + 18 + 12 = 41 bytes. A short record
        // throws EOFException with some fields already overwritten.
        id = in.readWord();
        active = in.read() != 0;
        // The (short) casts sign-extend, so 0xFFFF reads as -1, the "none" value for args. Only id
        // stays unsigned, 0..65535.
        left = (short) in.readWord();
        top = (short) in.readWord();
        width = (short) in.readWord();
        height = (short) in.readWord();
        for (int i = 0; i < args.length; i++) {
            args[i] = (short) in.readWord();
        }
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) in.readWord();
        }
    }

    /** Whether the pixel (x, y) lies in the trigger's rectangle. */
    boolean contains(int x, int y) {
        // Right and bottom edges are excluded: left 10 with width 5 covers x 10..14. A width or
        // height of 0 contains nothing.
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    /**
     * Enables the linked triggers, as UI trigger 82 does, and restarts their delay. The trigger
     * then switches itself off unless values[0] is non-zero (repeating).
     */
    void fire() {
        for (int i = 2; i <= 8; i++) {
            // args[5] is the entity filter, not a link.
            if (i == 5 || args[i] == -1) {
                continue;
            }
            Trigger linked = WorldScene.findTrigger(args[i]);
            // Ids with no trigger are ignored.
            if (linked != null) {
                linked.active = true;
                // Resets the delay counter, so the linked trigger waits its full args[1] ticks
                // again.
                linked.args[0] = 0;
            }
        }
        if (values[0] == 0) {
            active = false;
        }
    }
}
