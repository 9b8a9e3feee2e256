package BrinoVex;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts MicroEmulator headless in the test JVM, once, and steps the MIDlet's canvas frame by
 * frame: its own loop idles (hideNotify) and each frame runs updateState, then paints as the phone
 * would after flushRepaint.
 */
class Phone {
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, POUND = 35, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51;
    static CatMID midlet;
    static Image screen;

    static synchronized CatMID start() throws Exception {
        if (midlet == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BrinoVex.CatMID"});
            // Shown first, so that a later showNotify cannot wake the canvas' loop again.
            for (int i = 0; i < 200 && (CatMID.game == null || !CatMID.game.isShown()); i++) {
                Thread.sleep(25);
            }
            midlet = CatMID.midlet;
            screen = Image.createImage(Game.screenWidth, Game.screenHeight);
        }
        return midlet;
    }

    /** A new canvas, as CatMID.startApp builds it, held on the splash. */
    static Game game() throws Exception {
        Game g = new Game(start());
        g.hideNotify();
        Thread.sleep(100);
        return g;
    }

    /** A key cuts the splash short, the world loads, and a second key skips the opening. */
    static Game title() throws Exception {
        return title(game());
    }

    static Game title(Game g) throws Exception {
        g.keyPressed(SELECT);
        frames(g, 2);
        g.keyPressed(SELECT);
        frames(g, 1);
        return g;
    }

    /** 新游戏 on the title, then the frames of the stage banner's wipe. */
    static GameCanvas race(Game g) throws Exception {
        g.keyPressed(SOFT_LEFT);
        frames(g, 1);
        wipe(g);
        return world(g);
    }

    /** The frames while the stage banner's wipe runs. */
    static void wipe(Game g) throws Exception {
        while (world(g).wipeSize > 0) {
            frames(g, 1);
        }
    }

    static void frames(Game g, int count) {
        for (int i = 0; i < count; i++) {
            g.updateState();
            paint(g);
        }
    }

    static Graphics paint(Game g) {
        Graphics graphics = screen.getGraphics();
        g.paint(graphics);
        return graphics;
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static GameCanvas world(Game g) throws Exception {
        return (GameCanvas) get(g, "world");
    }

    /** Takes the computer's runners off the track, so that only the hero acts. */
    static void alone(GameCanvas w) {
        for (int i = 1; i < 4; i++) {
            w.units[i].finished = true;
        }
    }

    /** A rival back on the track that stands still where it is put: frozen, as at the start. */
    static Unit rival(GameCanvas w, int index, int x, int y) {
        Unit u = w.units[index];
        u.finished = false;
        u.frozen = true;
        put(u, x, y);
        return u;
    }

    /** Puts a unit at a spot; the next frame places its boxes there. */
    static void put(Unit u, int x, int y) {
        u.posX = x;
        u.posY = y;
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static int state(Game g) throws Exception {
        return ((Integer) get(g, "state")).intValue();
    }
}
