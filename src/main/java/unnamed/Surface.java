package unnamed;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Drawing context over a BufferedImage with the calls of a phone graphics API. Colours are
 * 0xRRGGBB; anchors: 1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM, 64 BASELINE,
 * 0 = TOP|LEFT.
 */
public final class Surface {
    final BufferedImage image;
    final Graphics2D g;
    private BufferedImage rgbBuffer;

    public Surface(BufferedImage image) {
        this.image = image;
        this.g = image.createGraphics();
        // Drawing starts in black.
        g.setColor(Color.BLACK);
    }

    /** Replaces the clip rectangle. */
    void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    void setColor(int rgb) {
        // Alpha bits are dropped, so colours are always opaque.
        g.setColor(new Color(rgb & 0xFFFFFF));
    }

    void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** Outline covering w + 1 by h + 1 pixels, as on the phone API. */
    void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    void drawImage(BufferedImage img, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        x = anchorX(x, img.getWidth(), anchor);
        y = anchorY(y, img.getHeight(), anchor);
        g.drawImage(img, x, y, null);
    }

    /** Draws w x h ARGB pixels (row length scan) at (x, y); alpha 0 is transparent. */
    void drawRGB(int[] argb, int scan, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // The buffer only grows. A smaller draw reuses its top-left w x h area.
        if (rgbBuffer == null || rgbBuffer.getWidth() < w || rgbBuffer.getHeight() < h) {
            rgbBuffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }
        // setRGB replaces every pixel of the w x h area, alpha included, so nothing from an
        // earlier draw shows. argb needs at least (h - 1) * scan + w values.
        rgbBuffer.setRGB(0, 0, w, h, argb, 0, scan);
        // Only the top-left w x h of a possibly larger buffer is copied.
        g.drawImage(rgbBuffer, x, y, x + w, y + h, 0, 0, w, h, null);
    }

    void drawString(String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        FontMetrics fm = g.getFontMetrics();
        x = anchorX(x, fm.stringWidth(text), anchor);
        // Graphics.drawString takes the baseline. For any other anchor, y becomes the top of the
        // text, then the ascent is added.
        if ((anchor & 64) == 0) {
            y = anchorY(y, fm.getHeight(), anchor) + fm.getAscent();
        }
        g.drawString(text, x, y);
    }

    private static int anchorX(int x, int w, int anchor) {
        if ((anchor & 1) != 0) {
            // HCENTER wins over RIGHT. Width 40 centred at x 100 starts at 80.
            return x - w / 2;
        }
        if ((anchor & 8) != 0) {
            return x - w;
        }
        return x;
    }

    private static int anchorY(int y, int h, int anchor) {
        // VCENTER wins over BOTTOM.
        if ((anchor & 2) != 0) {
            return y - h / 2;
        }
        if ((anchor & 32) != 0) {
            return y - h;
        }
        return y;
    }
}
