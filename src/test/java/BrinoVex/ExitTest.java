/*
 * Takes a started MIDlet to the title, changes one key binding, the sound flag and the top score,
 * then leaves through the title menu. It checks that the MIDlet and its loop end, and that a new
 * canvas built afterwards reads those values back.
 */
package BrinoVex;

import static BrinoVex.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7, in a JVM of its own, since the MIDlet ends. */
public class ExitTest {

    @Test
    public void exitSavesBindingsSoundAndScoresStopsTheLoopAndTheNextStartReadsThem() throws Exception {
        CatMID m = start();
        Game g = CatMID.game;
        g.hideNotify();
        Thread.sleep(100);
        title(g);
        ((int[]) get(g, "keyCodes"))[8] = 57;
        ((String[]) get(g, "scoreNames"))[0] = "a";
        ((int[]) get(g, "scoreValues"))[0] = 7;
        Game.soundEnabled = false;
        Thread thread = (Thread) get(g, "gameThread");

        // UP wraps the title menu from its first entry to index 4, and the left soft key takes
        // that entry, which ends the MIDlet.
        g.keyPressed(UP);
        g.keyPressed(SOFT_LEFT);
        assertNull(CatMID.midlet);
        thread.join(1000);
        assertFalse(thread.isAlive());

        // Sound is switched back on here, so the false read after the new canvas can only come
        // from what was saved.
        Game.soundEnabled = true;
        Game next = new Game(m);
        next.stopGame();
        assertEquals(57, ((int[]) get(next, "keyCodes"))[8]);
        // Row 0 was not changed, so it keeps -3, which Phone names LEFT.
        assertEquals(-3, ((int[]) get(next, "keyCodes"))[0]);
        assertFalse(Game.soundEnabled);
        assertEquals("a", ((String[]) get(next, "scoreNames"))[0]);
        assertEquals(7, ((int[]) get(next, "scoreValues"))[0]);
    }
}
