package unnamed;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Current text target and font, and images made from pixels. */
public final class Gfx {
    /**
     * Used when no Font is given to setFont, and as the starting font.
     */
    private static final Font DEFAULT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    private static Surface surface;
    private static Font font = DEFAULT_FONT;
    private static Graphics2D metrics;

    private Gfx() {
    }

    /** Text goes to this surface, in the current font. */
    static void setGraphics(Surface target) {
        surface = target;
        if (surface != null) {
            // A newly bound surface picks up the current font, so text drawn after a surface
            // switch keeps the font.
            surface.g.setFont(font);
        }
    }

    /** A java.awt.Font; anything else selects the default font. */
    static void setFont(Object f) {
        font = f instanceof Font ? (Font) f : DEFAULT_FONT;
        if (surface != null) {
            surface.g.setFont(font);
        }
    }

    /** Line height of the current font in pixels. */
    static int fontHeight() {
        if (metrics == null) {
            // A 1 x 1 image is enough to measure text, so font height works before any surface is
            // bound.
            metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        }
        return metrics.getFontMetrics(font).getHeight();
    }

    /**
     * Image of w x h ARGB pixels. When the array holds more than w * h pixels, the last w * h are
     * used (the minimap keeps its rows at the bottom of its array). Flag 256 keeps the alpha
     * channel (alpha 0 is transparent); without it the image is opaque.
     */
    static BufferedImage createImage(int[] argb, int w, int h, int flags) {
        // Sizes are clamped to 1 so a zero or negative size still gives a 1 x 1 image instead of
        // an exception.
        BufferedImage image = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
        if (argb == null || w <= 0 || h <= 0) {
            return image;
        }
        int n = Math.min(w * h, argb.length);
        // For example, 100 pixels with w * h = 60 gives offset 40. A short array gives offset 0,
        // and the pixels it lacks stay 0, which is transparent.
        int offset = argb.length - n;
        int[] px = new int[w * h];
        for (int i = 0; i < n; i++) {
            px[i] = (flags & 256) != 0 ? argb[offset + i] : argb[offset + i] | 0xFF000000;
        }
        image.setRGB(0, 0, w, h, px, 0, w);
        return image;
    }
}
