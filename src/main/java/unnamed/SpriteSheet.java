package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Frames and animations of one sprite slot, read from the class path file "/sprites/<slot>.txt":
 *   F first last w h hotX hotY        frames first..last, w x h with the hot spot at (hotX, hotY)
 *   A anim frame:delay frame:delay    an animation; delays in ticks, 0 = hold (animation done)
 * '#' starts a comment. The pictures are placeholders: a box of the frame's size (light fill and
 * outline, coloured by slot or team palette); slots 21-30 (terrain textures and ground strips) are
 * plain colours. Flag bit 0 mirrors a frame horizontally. A frame without an F line is an 8 x 8
 * box around its hot spot.
 */
public final class SpriteSheet {
    /** Weapon held by the worm being drawn, or -1. */
    static int heldWeapon = -1;
    /**
     * Shared by all sheets. RenderState.apply sets it.
     */
    private static Surface target;
    /**
     * Shared by all sheets. It stays in effect until it is set back to -1.
     */
    private static int palette = -1;
    private static final int[] TEAM_COLORS = { 0xE03030, 0x3060E0, 0x30B040, 0xD0B020, 0xB040C0 };

    /** Highest frame id + 1. */
    int frameCount;
    private final int slot;
    private final Map<Integer, int[]> frames = new HashMap<>();
    private final Map<Integer, int[][]> anims = new HashMap<>();

    SpriteSheet(int slot) {
        this.slot = slot;
        try (InputStream in = SpriteSheet.class.getResourceAsStream("/sprites/" + slot + ".txt")) {
            if (in != null) {
                parse(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            // a sheet that cannot be read stays empty
        }
        // Terrain slots always get frame 0: slots 21-25 are 32 x 32, slots 26-30 are 320 x 192,
        // with the hot spot at the top-left corner.
        if (slot >= 21 && slot <= 30 && !frames.containsKey(0)) {
            frames.put(0, slot <= 25 ? new int[] { 32, 32, 0, 0 } : new int[] { 320, 192, 0, 0 });
            frameCount = Math.max(frameCount, 1);
        }
    }

    private void parse(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            // The comment is cut off before splitting, so a '#' inside a token also ends the line.
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            // Trimming first avoids an empty leading token. A blank line gives [""] and matches
            // neither form.
            String[] t = line.trim().split("\\s+");
            try {
                if (t[0].equals("F") && t.length >= 7) {
                    int first = Integer.parseInt(t[1]);
                    int last = Integer.parseInt(t[2]);
                    // One box array is shared by every frame from first to last. A later F line
                    // for a frame replaces its box.
                    int[] box = { Integer.parseInt(t[3]), Integer.parseInt(t[4]), Integer.parseInt(t[5]), Integer.parseInt(t[6]) };
                    // When first is greater than last, no frame is added.
                    for (int f = first; f <= last; f++) {
                        frames.put(f, box);
                        frameCount = Math.max(frameCount, f + 1);
                    }
                } else if (t[0].equals("A") && t.length >= 3) {
                    int[][] a = new int[t.length - 2][2];
                    for (int i = 2; i < t.length; i++) {
                        String[] fd = t[i].split(":");
                        a[i - 2][0] = Integer.parseInt(fd[0]);
                        // A frame written without ":delay" gets delay 1.
                        a[i - 2][1] = fd.length > 1 ? Integer.parseInt(fd[1]) : 1;
                        // frameCount also covers frames that only an animation names.
                        frameCount = Math.max(frameCount, a[i - 2][0] + 1);
                    }
                    // A bad animation id skips the line, but frameCount may already have grown
                    // from its frames.
                    anims.put(Integer.parseInt(t[1]), a);
                }
            } catch (NumberFormatException e) {
                // malformed lines are skipped
            }
        }
    }

    static void setGraphics(Surface g) {
        target = g;
    }

    /** Team palette for the next draws: -1 none, a small index picks a team colour, else 0xRRGGBB. */
    static void setPalette(int p) {
        palette = p;
    }

    /** Draws frame number `frame` of animation `anim`. */
    void drawFrame(int anim, int frame, int x, int y, int flags) {
        draw(frameFor(anim, frame), x, y, flags);
    }

    /** Draws a frame with its hot spot at (x, y). */
    void draw(int frameId, int x, int y, int flags) {
        // frameFor returns -1 for frames past an animation's end, so those draw nothing.
        if (target == null || frameId < 0) {
            return;
        }
        int[] b = box(frameId);
        // A frame with zero or negative width or height draws nothing.
        if (b[0] <= 0 || b[1] <= 0) {
            return;
        }
        // Bit 0 of the per-call flags or of RenderState.flags mirrors the frame.
        boolean mirror = ((flags | RenderState.flags) & 1) != 0;
        // When mirrored, the hot spot is measured from the right edge. With w 20 and hotX 5, left
        // is x - 5 normally and x - 15 mirrored.
        int left = x - (mirror ? b[0] - b[2] : b[2]);
        int top = y - b[3];
        Graphics2D g = target.g;
        // The caller's colour is restored afterwards, so sprite draws leave the surface colour
        // unchanged.
        Color old = g.getColor();
        if (slot >= 21 && slot <= 30) {
            g.setColor(new Color(plainColor()));
            g.fillRect(left, top, b[0], b[1]);
        } else {
            int c = boxColor();
            g.setColor(new Color(light(c)));
            g.fillRect(left, top, b[0], b[1]);
            g.setColor(new Color(c));
            // Graphics.drawRect covers w + 1 pixels, so w - 1 keeps the outline inside the box.
            g.drawRect(left, top, b[0] - 1, b[1] - 1);
        }
        g.setColor(old);
    }

    /** Frame id of frame number `frame` of an animation, or -1. */
    int frameFor(int anim, int frame) {
        int[][] a = anims.get(anim);
        if (a == null) {
            // For an undefined animation, frame 0 uses the animation id as the frame id.
            return frame == 0 ? anim : -1;
        }
        return frame >= 0 && frame < a.length ? a[frame][0] : -1;
    }

    /** Number of frames of an animation (1 when it is not defined). */
    int frameCount(int anim) {
        int[][] a = anims.get(anim);
        return a == null ? 1 : a.length;
    }

    /** Ticks to show a frame of an animation; 0 ends the animation. */
    int frameDelay(int anim, int frame) {
        int[][] a = anims.get(anim);
        // Outside a defined animation, every frame lasts 1 tick.
        return a != null && frame >= 0 && frame < a.length ? a[frame][1] : 1;
    }

    /** Writes the frame's box (left, top, right, bottom from the hot spot) to Game.spriteBounds. */
    void loadBounds(int frameId, int unused, int flags) {
        int[] b = box(frameId);
        int left = -b[2];
        int right = b[0] - b[2];
        // Only the flags argument mirrors here; RenderState.flags is not applied. With w 20 and
        // hotX 5, left -5 and right 15 become -15 and 5.
        if ((flags & 1) != 0) {
            int l = left;
            left = -right;
            right = -l;
        }
        Game.spriteBounds[0] = left;
        // Top is -hotY and bottom is h - hotY, so a 10 pixel high frame with hotY 10 gives -10 and
        // 0.
        Game.spriteBounds[1] = -b[3];
        Game.spriteBounds[2] = right;
        Game.spriteBounds[3] = b[1] - b[3];
    }

    /** ARGB pixels of a frame, row by row (the placeholder picture). */
    int[] getPixels(int frame, int unusedA, int unusedB) {
        int[] b = box(frame);
        int w = Math.max(b[0], 0);
        int h = Math.max(b[1], 0);
        // Negative sizes are clamped to 0 and give an empty array.
        int[] px = new int[w * h];
        boolean plain = slot >= 21 && slot <= 30;
        int fill = 0xFF000000 | (plain ? plainColor() : light(boxColor()));
        int edge = 0xFF000000 | (plain ? plainColor() : boxColor());
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // The border is one pixel wide on all four sides.
                boolean border = i == 0 || j == 0 || i == w - 1 || j == h - 1;
                px[i + j * w] = border ? edge : fill;
            }
        }
        return px;
    }

    private int[] box(int frameId) {
        int[] b = frames.get(frameId);
        // An unknown frame gets a new 8 x 8 box with its hot spot at the centre.
        return b != null ? b : new int[] { 8, 8, 4, 4 };
    }

    private int boxColor() {
        if (palette >= 0) {
            // Palette 0-4 picks a team colour; 5 and above are taken as 0xRRGGBB.
            return palette < TEAM_COLORS.length ? TEAM_COLORS[palette] : palette & 0xFFFFFF;
        }
        // The hue steps 47 degrees per slot to spread slots apart. Slot 3 gets 141 degrees.
        return Color.HSBtoRGB((slot * 47 % 360) / 360f, 0.7f, 0.8f) & 0xFFFFFF;
    }

    // terrain textures (21-25) and ground strips (26-30)
    private int plainColor() {
        switch (slot) {
            case 21: return 0x8B5A2B;
            case 22: return 0x6B7B2F;
            case 23: return 0x7A7A80;
            case 24: return 0xC2A878;
            case 25: return 0x8B4A3A;
            case 26: return 0x3A3AA0;
            case 27: return 0x5A2020;
            case 28: return 0xE8A090;
            case 29: return 0x305048;
            default: return 0x603A80;
        }
    }

    private static int light(int c) {
        // Each channel moves halfway to 255 (+ binds before >>). 0xE03030 becomes 0xEF9797.
        int r = (c >> 16 & 255) + 255 >> 1;
        int g = (c >> 8 & 255) + 255 >> 1;
        int b = (c & 255) + 255 >> 1;
        return r << 16 | g << 8 | b;
    }
}
