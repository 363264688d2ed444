package unnamed;

/** Binds a surface for sprite and text drawing; flags are ORed into every sprite draw (0 = none). */
public final class RenderState {
    static int flags;

    private RenderState() {
    }

    static void apply(Surface surface) {
        // Sprites and text are rebound together, so neither keeps drawing to the previous surface.
        SpriteSheet.setGraphics(surface);
        Gfx.setGraphics(surface);
    }
}
