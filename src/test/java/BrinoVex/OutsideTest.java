/*
 * Steps fresh canvases frame by frame through every screen outside the race: the splash, loading,
 * the opening clip, the title menu, settings, credits, help, the score table and the loading bar.
 * Each test builds its starting point with Phone's helpers, presses keys, runs frames, and reads
 * private fields by reflection to see where that leaves the canvas.
 */
package BrinoVex;

import static BrinoVex.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 1-6, 8 and 9: the screens outside the race. */
public class OutsideTest {

    @Test
    public void startBuildsTheCanvasOnceThenTheSplashFadesAndAKeyLoadsTheWorld() throws Exception {
        CatMID m = start();
        Game first = CatMID.game;
        // A second startApp keeps the canvas that the first one built.
        m.startApp();
        assertSame(first, CatMID.game);

        Game g = game();
        // State 23 is the splash, and setting loadTimer chooses how far the fade has gone.
        assertEquals(23, state(g));
        set(g, "loadTimer", new Integer(50));
        paint(g);
        // Half of the black overlay over the white splash.
        assertEquals(0x7F, pixel(1, 1) & 0xFF, 2);
        set(g, "loadTimer", new Integer(30));
        // At 30 no overlay is left, so the corner pixel is pure white.
        paint(g);
        assertEquals(0xFFFFFF, pixel(1, 1));

        // A key cuts the splash short, and two frames later the world's images and intro frames
        // are loaded for the opening, state 24.
        g.keyPressed(SELECT);
        frames(g, 2);
        assertEquals(24, state(g));
        GameCanvas w = world(g);
        assertNotNull(w.imgObj);
        assertNotNull(w.imgMap);
        assertNotNull(w.introFrames);
    }

    @Test
    public void openingPlaysClipThreeOnceOverTheStageOneMapThenTheTitle() throws Exception {
        Game g = game();
        g.keyPressed(SELECT);
        frames(g, 2);
        GameCanvas w = world(g);
        int frames = 0;
        // The 200-frame bound turns a stuck opening into a failed assertion instead of a hang.
        while (state(g) == 24 && frames < 200) {
            frames(g, 1);
            frames++;
        }
        // After the opening the title, state 21, is showing, the intro frames are released, and
        // the stage one map, 24 by 24 pixels wide, stays loaded.
        assertEquals(21, state(g));
        // 32 frames, each held for two ticks.
        assertTrue(frames >= 60);
        assertNull(w.introFrames);
        assertEquals(24 * 24, w.mapPixelWidth);
        assertTrue(w.introDone);

        // Here DOWN is the key that skips the opening, so the title is current as soon as it is
        // pressed.
        Game skipped = game();
        skipped.keyPressed(SELECT);
        frames(skipped, 3);
        skipped.keyPressed(DOWN);
        assertEquals(21, state(skipped));
    }

    @Test
    public void titleChoosesWithUpAndDownAndTakesWithTheLeftSoftKeyOnly() throws Exception {
        Game g = title();
        assertTrue(((Boolean) get(g, "menuOpen")).booleanValue());
        // The menu opens on its first entry, and UP wraps to index 4.
        g.keyPressed(UP);
        assertEquals(4, ((Integer) get(g, "menuIndex")).intValue());
        g.keyPressed(DOWN);
        g.keyPressed(DOWN);
        // The right soft key leaves both the title and its menu as they are.
        g.keyPressed(SOFT_RIGHT);
        assertEquals(21, state(g));
        assertTrue(((Boolean) get(g, "menuOpen")).booleanValue());
        paint(g);
        // Index 1 is settings, state 2.
        g.keyPressed(SOFT_LEFT);
        assertEquals(2, state(g));
    }

    @Test
    public void settingsCaptureANewKeyForARowAndSwitchSoundOnTheLastRow() throws Exception {
        Game g = title();
        g.keyPressed(DOWN);
        g.keyPressed(SOFT_LEFT);
        assertEquals(2, state(g));
        paint(g);
        // The right soft key starts capture on row 0, and the next key, 52, becomes that row's
        // binding.
        g.keyPressed(SOFT_RIGHT);
        g.keyPressed(52);
        g.keyPressed(SOFT_RIGHT);
        assertEquals(52, ((int[]) get(g, "keyCodes"))[0]);
        // The cursor wraps both ways between row 0 and row 9, the sound row.
        g.keyPressed(UP);
        assertEquals(9, ((Short) get(g, "cursor")).intValue());
        g.keyPressed(DOWN);
        assertEquals(0, ((Short) get(g, "cursor")).intValue());
        g.keyPressed(UP);
        // Each right soft key on row 9 flips the sound flag.
        g.keyPressed(SOFT_RIGHT);
        assertFalse(Game.soundEnabled);
        g.keyPressed(SOFT_RIGHT);
        assertTrue(Game.soundEnabled);
        g.keyPressed(SOFT_LEFT);
        assertEquals(21, state(g));
    }

    @Test
    public void creditsCycleTheClipsWithCaptionsAndAnyKeyGoesBack() throws Exception {
        Game g = title();
        g.keyPressed(DOWN);
        g.keyPressed(DOWN);
        g.keyPressed(SOFT_LEFT);
        assertEquals(3, state(g));
        GameCanvas w = world(g);
        boolean captioned = false;
        // Runs until the third clip, index 2, noting on the way whether a caption was up
        // (blinkTimer not negative); 400 frames bound the wait.
        for (int i = 0; i < 400 && w.clipIndex != 2; i++) {
            frames(g, 1);
            captioned |= w.blinkTimer >= 0;
        }
        assertEquals(2, w.clipIndex);
        assertTrue(captioned);
        // Any key, here 3, goes back to the title.
        g.keyPressed(KEY_3);
        assertEquals(21, state(g));
        paint(g);
    }

    @Test
    public void helpWrapsTheTextScrollsAndLeavesOnSelect() throws Exception {
        Game g = title();
        // Two UPs from the first entry reach index 3, help, which is state 4.
        g.keyPressed(UP);
        g.keyPressed(UP);
        g.keyPressed(SOFT_LEFT);
        assertEquals(4, state(g));
        String[] lines = (String[]) get(g, "helpLines");
        javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getFont(0, 0, 8);
        // Each wrapped line fits the screen width in the small font, and the array's filled lines
        // end at the first null.
        for (int i = 0; i < lines.length && lines[i] != null; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= Game.screenWidth);
        }
        paint(g);
        // Two steps down and one up leave the scroll at 1.
        g.keyPressed(DOWN);
        g.keyPressed(DOWN);
        g.keyPressed(UP);
        assertEquals(1, ((Integer) get(g, "helpScroll")).intValue());
        // Scrolled to the end, help paints no row past its last line.
        for (int i = 0; i < 50; i++) {
            g.keyPressed(DOWN);
        }
        paint(g);
        g.keyPressed(SELECT);
        assertEquals(21, state(g));
        assertFalse(((Boolean) get(g, "threadSuspended")).booleanValue());
    }

    @Test
    public void submitScoreKeepsTenSlotsHighestFirstAndSavesThem() throws Exception {
        Game g = game();
        // An empty name is stored as a fixed default name, which ends up third here.
        g.submitScore("", 300);
        g.submitScore("b", 500);
        g.submitScore("c", 300);
        g.hideNotify();
        String[] names = (String[]) get(g, "scoreNames");
        assertEquals("b", names[0]);
        // An equal score goes above the one already there.
        assertEquals("c", names[1]);
        assertEquals("\u73a9\u5bb6", names[2]);
        assertEquals(3, ((Integer) get(g, "scoreCount")).intValue());
        // Eight scores of 400 fill the ten slots: each one goes below b's 500 and above c's 300,
        // so c ends last and the default name drops out.
        for (int i = 0; i < 8; i++) {
            g.submitScore("x" + i, 400);
        }
        g.hideNotify();
        assertEquals(10, ((Integer) get(g, "scoreCount")).intValue());
        assertEquals("c", names[9]);
        // A score below the last kept one changes nothing.
        g.submitScore("low", 1);
        assertEquals("c", names[9]);

        Game next = game();
        assertEquals("b", ((String[]) get(next, "scoreNames"))[0]);
        assertEquals(400, ((int[]) get(next, "scoreValues"))[1]);
    }

    @Test
    public void loadingScreenFillsItsBarToTheProgressAndClampsAdvance() throws Exception {
        start();
        LoadingScreen s = new LoadingScreen();
        assertTrue(s.thread.isAlive());
        // At half progress, about half of the bar's width on the middle row is red.
        s.setProgress(50, 100);
        Image img = Image.createImage(Game.screenWidth, Game.screenHeight);
        s.paint(img.getGraphics());
        int[] rgb = new int[Game.screenWidth];
        img.getRGB(rgb, 0, Game.screenWidth, 0, Game.screenHeight / 2, Game.screenWidth, 1);
        int red = 0;
        for (int i = 0; i < rgb.length; i++) {
            red += (rgb[i] & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
        }
        assertEquals(s.barWidth / 2, red, 1);
        // Steps of 30 from 50 give 80, and the next step stops at 100 instead of 110.
        s.setStep(30);
        s.advance();
        assertEquals(80, s.value);
        s.advance();
        assertEquals(100, s.value);

        // Another screen ends the thread; showing the bar again starts a new one.
        Thread first = s.thread;
        Display display = Display.getDisplay(midlet);
        display.setCurrent(s);
        // This waits up to two seconds until the bar is really shown, so that the switch back to
        // the canvas is a real hide.
        for (int i = 0; i < 80 && !s.isShown(); i++) {
            Thread.sleep(25);
        }
        display.setCurrent(CatMID.game);
        first.join(2000);
        assertFalse(first.isAlive());
        display.setCurrent(s);
        for (int i = 0; i < 80 && s.thread == null; i++) {
            Thread.sleep(25);
        }
        assertTrue(s.thread.isAlive());
    }
}
