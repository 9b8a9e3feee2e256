/*
 * Checks, with the hero alone on the track, the rules the race depends on: start spots that cost
 * nothing, how far a jump may pass over costly ground, the rank taken from arrival slots, full
 * hands and the health cap on pickups, trap hits, and the wait before a unit can be struck again.
 * Each test starts a fresh game, and stop ends it.
 */
package BrinoVex;

import static BrinoVex.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the race rests on: start spots, step costs, the rank, pickups and hits. */
public class RulesTest {
    Game g;
    GameCanvas w;
    Unit hero;

    @Before
    public void newGame() throws Exception {
        g = title();
        w = race(g);
        hero = w.hero;
        alone(w);
    }

    @After
    public void stop() {
        g.stopGame();
    }

    @Test
    public void everyStartSpotIsFreeGroundOnAllSevenStages() throws Exception {
        for (int stage = 0; stage < 7; stage++) {
            if (stage > 0) {
                w.nextStage();
            }
            for (int i = 0; i < 4; i++) {
                Unit u = w.units[i];
                u.finished = false;
                u.frozen = true;
                // update is called so the hitbox and groundY read by pathCost match the start
                // spot.
                u.update();
                // The message names the stage and unit of a failing spot.
                assertEquals("stage " + stage + " unit " + i, 0, w.pathCost(u.hitboxLeft, u.hitboxTop, u.hitboxRight, u.groundY));
            }
        }
    }

    @Test
    public void aJumpPassesCostsUpTo200ButNotMoreAndCannotLandOnThem() throws Exception {
        // Row 4 above is terrain 10, 200 a cell; this spot touches only column 1.
        put(hero, 30, 104);
        frames(g, 1);
        g.keyPressed(UP);
        frames(g, 1);
        // UP leaves y at 104, since walking cannot enter the 200 row.
        assertEquals(104, hero.posY);
        g.keyPressed(KEY_2);
        frames(g, 3);
        assertTrue(hero.posY < 104);
        frames(g, Unit.JUMP_FRAMES);
        assertEquals(9, hero.state);
        assertEquals(30, hero.posX);
        // The jump rises over the 200 row but cannot land there, so it comes back to 30, 104 in
        // state 9.
        assertEquals(104, hero.posY);

        // Here the feet reach over columns 1 and 2: 400.
        put(hero, 40, 104);
        frames(g, 1);
        g.keyPressed(KEY_2);
        frames(g, 3);
        // At 400, the jump does not even rise.
        assertEquals(104, hero.posY);
    }

    @Test
    public void theRankIsTheHeroesArrivalSlotAndOnlyFirstPlayWinsTheJingle() throws Exception {
        for (int stage = 1; stage <= 6; stage++) {
            w.nextStage();
        }
        wipe(g);
        w.spawnPending = false;
        // Units 1 and 2 hold the first two slots, so the hero's crossing takes slot index 2 with
        // its index 0, giving rank 2 + 1 = 3.
        w.arrivalSlots[0] = 1;
        w.arrivalSlots[1] = 2;
        put(hero, 577, 120);
        frames(g, 1);
        assertEquals(0, w.arrivalSlots[2]);
        assertTrue(w.gameOver);
        assertEquals("\u60a8\u7684\u540d\u6b21\u662f\u7b2c3\u540d", get(w, "message"));
        assertFalse(w.heroWon);
        // Any rank but first leaves heroWon false and the win sound stopped.
        assertEquals(com.nokia.mid.sound.Sound.SOUND_STOPPED, ((com.nokia.mid.sound.Sound) get(w, "sndWin")).getState());
    }

    @Test
    public void fullHandsTakeNothingAndEatingStopsAt100() throws Exception {
        put(hero, 125, 120);
        frames(g, 1);
        g.keyPressed(STAR);
        Obstacle stone = hero.carried;
        assertNotNull(stone);
        put(hero, 245, 138);
        frames(g, 1);
        g.keyPressed(STAR);
        assertSame(stone, hero.carried);
        assertEquals(1, stone.state);
        // With the stone in hand, STAR beside items[1] takes nothing and leaves it in state 0.
        assertEquals(0, w.obstacles[1].state);

        Unit runner = rival(w, 1, 510, 138);
        runner.health = 90;
        frames(g, 1);
        w.collideObstacle(runner, 0, 0);
        // Eating adds 20, but 90 + 20 is held at 100, and the item slot is emptied.
        assertEquals(100, runner.health);
        assertNull(w.obstacles[2]);
    }

    @Test
    public void aTrapHitTakes10OnTheSameRowSparesItsThrowerAndAtZeroTheUnitIsOut() throws Exception {
        Unit runner = rival(w, 1, 100, 120);
        runner.health = 15;
        frames(g, 1);
        // A row 4 px off misses, and the thrower is never struck by its own hit.
        assertFalse(w.hitUnitsInRect(runner.leftEdge, runner.topEdge, runner.rightEdge, runner.bottomEdge, runner.groundY + 4, null, true));
        assertFalse(w.hitUnitsInRect(runner.leftEdge, runner.topEdge, runner.rightEdge, runner.bottomEdge, runner.groundY, runner, true));
        // A row within 3 px is hit: 15 − 10 gives 5, in state 13.
        assertTrue(w.hitUnitsInRect(runner.leftEdge, runner.topEdge, runner.rightEdge, runner.bottomEdge, runner.groundY + 3, null, true));
        assertEquals(5, runner.health);
        assertEquals(13, runner.state);
        w.hitUnitsInRect(runner.leftEdge, runner.topEdge, runner.rightEdge, runner.bottomEdge, runner.groundY, null, true);
        assertEquals(0, runner.health);
        // The next hit leaves 0, not −5, with the unit out in state 15, and startDash cannot bring
        // it back.
        assertEquals(15, runner.state);
        runner.startDash();
        assertEquals(15, runner.state);
    }

    @Test
    public void aBlowDoesNotLandAgainUntilHitClearsAfterTheUnitIsUp() throws Exception {
        Unit runner = rival(w, 1, 100, 120);
        runner.frozen = false;
        frames(g, 1);
        w.hitUnitsInRect(runner.leftEdge, runner.topEdge, runner.rightEdge, runner.bottomEdge, runner.groundY, null, false);
        // With false, a blow puts the unit in state 8.
        assertEquals(8, runner.state);
        frames(g, Unit.HURT_FRAMES);
        assertTrue(runner.state != 8 && runner.hit);
        w.hitUnitsInRect(runner.leftEdge, runner.topEdge, runner.rightEdge, runner.bottomEdge, runner.groundY, null, false);
        // Up again but with hit still set, the unit is not struck again.
        assertTrue(runner.state != 8);
        frames(g, Unit.HURT_FRAMES);
        assertFalse(runner.hit);
        w.hitUnitsInRect(runner.leftEdge, runner.topEdge, runner.rightEdge, runner.bottomEdge, runner.groundY, null, false);
        // Once hit clears, after another HURT_FRAMES, a blow lands again.
        assertEquals(8, runner.state);
    }
}
