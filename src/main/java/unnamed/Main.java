/*
 * Parses the options, starts the match, and shows an off-screen image in a fixed-size window. Key
 * events go through the keys adapter into KeyInput and mouse events into Game.touch. The loop then
 * runs forever: Game.frame draws into the Surface over that image while holding KeyInput's class
 * lock, the panel is repainted from the image, and the thread sleeps out the rest of 50 ms.
 * KeyInput's static synchronized methods take that same lock, so key events cannot change its
 * masks in the middle of a frame.
 */
package unnamed;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * The start: a window of the screen's size, keys into KeyInput's masks, the mouse as the touch
 * pointer, and the 50 ms frame loop. Options: type=N mode=N level=N seed=N (match against the CPU
 * on generated terrain when none is given).
 */
public final class Main {
    public static void main(final String[] args) throws Exception {
        // Defaults are type 0, mode 0, level -1 and seed -1. An argument such as "level=3" sets
        // options[2] to 3, and a later argument with the same prefix wins. A value that is not a
        // number makes parseInt throw, which ends main before any window opens.
        final int[] options = { 0, 0, -1, -1 };
        final String[] names = { "type=", "mode=", "level=", "seed=" };
        for (final String arg : args) {
            for (int i = 0; i < names.length; ++i) {
                if (arg.startsWith(names[i])) {
                    options[i] = Integer.parseInt(arg.substring(names[i].length()));
                }
            }
        }
        Game.startMatch(options[0], options[1], options[2], options[3]);
        final BufferedImage image = new BufferedImage(Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT, BufferedImage.TYPE_INT_RGB);
        final Surface screen = new Surface(image);
        final Panel panel = new Panel() {
            // Paints straight away instead of letting the default update clear the background
            // first, so the image is not erased between frames.
            public void update(final Graphics g) {
                paint(g);
            }

            public void paint(final Graphics g) {
                g.drawImage(image, 0, 0, null);
            }
        };
        panel.setPreferredSize(new java.awt.Dimension(Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT));
        // The panel only gets key events while it has focus, which is why the focus is requested
        // after the frame is shown.
        panel.addKeyListener(keys);
        final MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(final MouseEvent e) {
                Game.touch(e.getX(), e.getY(), true);
            }

            public void mouseDragged(final MouseEvent e) {
                Game.touch(e.getX(), e.getY(), true);
            }

            // A release reports the pointer as up at its last position. Press and drag both report
            // it as down.
            public void mouseReleased(final MouseEvent e) {
                Game.touch(e.getX(), e.getY(), false);
            }
        };
        panel.addMouseListener(mouse);
        panel.addMouseMotionListener(mouse);
        final Frame frame = new Frame("unnamed");
        frame.add(panel);
        frame.setResizable(false);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(final WindowEvent e) {
                System.exit(0);
            }
        });
        frame.setVisible(true);
        panel.requestFocus();
        while (true) {
            final long start = System.currentTimeMillis();
            synchronized (KeyInput.class) {
                Game.frame(screen);
            }
            panel.repaint();
            // A frame that took 30 ms sleeps 20 ms. One that took 70 ms still sleeps 1 ms, so the
            // loop runs at about 20 frames per second at most.
            Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - start)));
        }
    }

    /** Keys into KeyInput's masks: a release clears what its key's press set (Shift may come up first). */
    static final KeyAdapter keys = new KeyAdapter() {
        // Maps each key code to the mask its press produced. The release clears exactly that mask
        // even if maskFor would now answer differently. A repeated press overwrites the same
        // entry.
        private final HashMap<Integer, Integer> held = new HashMap<Integer, Integer>();

        public void keyPressed(final KeyEvent e) {
            held.put(e.getKeyCode(), maskFor(e));
            KeyInput.keyDown(maskFor(e));
        }

        public void keyReleased(final KeyEvent e) {
            // A release with no recorded press, such as a key pressed before the panel had focus,
            // falls back to the current mapping.
            final Integer mask = held.remove(e.getKeyCode());
            KeyInput.keyUp(mask != null ? mask : maskFor(e));
        }
    };

    /**
     * Arrows, Enter/Space = fire, digits n = 1 << (7 + n), '*', '#', soft keys F1/F2; C = bit 5 (the
     * look-around key), Esc/Backspace = bit 6 (leaves look-around and centres the view again).
     */
    static int maskFor(final KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP: return 1;
            case KeyEvent.VK_DOWN: return 2;
            case KeyEvent.VK_LEFT: return 4;
            case KeyEvent.VK_RIGHT: return 8;
            case KeyEvent.VK_ENTER:
            case KeyEvent.VK_SPACE: return 16;
            case KeyEvent.VK_F1: return Game.SOFT_LEFT;
            case KeyEvent.VK_F2: return Game.SOFT_RIGHT;
            case KeyEvent.VK_C: return Game.LOOK_KEY;
            case KeyEvent.VK_ESCAPE:
            case KeyEvent.VK_BACK_SPACE: return 64;
        }
        // Keys outside the switch are matched by their character: '3' gives 1 << 10 = 1024.
        // Anything else gives 0, which leaves KeyInput's masks unchanged.
        final char c = e.getKeyChar();
        if (c >= '0' && c <= '9') {
            return 1 << (7 + c - '0');
        }
        return c == '*' ? 1 << 17 : c == '#' ? 1 << 18 : 0;
    }
}
