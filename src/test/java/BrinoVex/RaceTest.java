/*
 * Plays the race as a phone would, pressing and releasing keys on the Game and stepping it frame
 * by frame through the Phone helpers. It then reads fields of the race canvas and its units to
 * check steps, sprints, jumps, blows, items, computer runners, finishing order, defeat, pause and
 * sound. Each test gets a fresh game from newGame, shares g, w and hero across its steps, and has
 * that game stopped afterwards.
 */
package BrinoVex;

import static BrinoVex.Phone.*;
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 10-19: the race, played with the keys on a canvas that Game joins to its world. */
public class RaceTest {
    Game g;
    GameCanvas w;
    Unit hero;

    /**
     * Rebuilt before every test, so no position, stage or key state carries over from one test
     * into the next.
     */
    @Before
    public void newGame() throws Exception {
        g = title();
        w = race(g);
        hero = w.hero;
    }

    @After
    public void stop() {
        g.stopGame();
        // soundEnabled is static on Game and outlives the game, so a test that switches sound off
        // through the menu would leave every later test silent without this reset.
        Game.soundEnabled = true;
    }

    /**
     * True while the named Sound field of the canvas reports SOUND_PLAYING. With the stub Sound, a
     * play also ends by itself once its tune's length has passed, so this can turn false without
     * stop().
     */
    boolean playing(String sound) throws Exception {
        return ((Sound) get(w, sound)).getState() == Sound.SOUND_PLAYING;
    }

    @Test
    public void newGameShowsTheBannerWipeFourRunnersAndTheHud() throws Exception {
        // Builds its own game instead of using the one from newGame, to see the banner and wipe
        // before they end; it is stopped at the end because @After only stops g.
        Game fresh = title();
        fresh.keyPressed(SOFT_LEFT);
        frames(fresh, 1);
        GameCanvas world = world(fresh);
        assertEquals(0, world.stage);
        assertEquals("\u7b2c1\u5173", get(world, "message"));
        assertTrue(world.wipeSize > 0);
        wipe(fresh);
        // The four runners start at x 0 on rows 106, 120, 134 and 158, with the hero, units[0], on
        // 120.
        int[] spots = {120, 106, 134, 158};
        for (int i = 0; i < 4; i++) {
            assertEquals(0, world.units[i].posX);
            assertEquals(spots[i], world.units[i].posY);
        }
        assertEquals(0x0069A0, pixel(Game.screenWidth - 3, Game.screenHeight - 2));
        assertEquals(0xFF0000, pixel(13, Game.screenHeight - 9));
        put(world.hero, 300, 120);
        frames(fresh, 1);
        // One frame after the hero is moved to x 300, the map scrolls so the hero sits at
        // mid-screen.
        assertEquals(Game.screenWidth / 2 - 300, world.mapX);
        fresh.stopGame();
    }

    @Test
    public void arrowsStepAHurdleStopsADoubleTapSprintsAndUpChangesRow() throws Exception {
        alone(w);
        g.keyPressed(RIGHT);
        frames(g, 3);
        // Holding RIGHT walks 3 px a frame, so 3 frames give 9, in state 11.
        assertEquals(9, hero.posX);
        assertEquals(11, hero.state);
        frames(g, 10);
        // The hurdle in column 1 costs 50.
        assertEquals(18, hero.posX);
        // Blocked at 18 after its sixth frame, the hero drops back to state 9 for the rest of the
        // frames.
        assertEquals(9, hero.state);
        g.keyReleased(RIGHT);

        put(hero, 60, 120);
        g.keyPressed(RIGHT);
        g.keyReleased(RIGHT);
        g.keyPressed(RIGHT);
        // Press, release and press before any frame counts as a double tap; the frame then moves 6
        // px, twice the walk step.
        frames(g, 1);
        assertTrue(hero.sprinting);
        assertEquals(66, hero.posX);
        g.keyReleased(RIGHT);
        frames(g, 1);
        assertFalse(hero.sprinting);

        g.keyPressed(UP);
        frames(g, 1);
        // UP moves the hero 3 px up in one frame.
        assertEquals(117, hero.posY);
    }

    @Test
    public void jumpsGoLeftInPlaceAndRightOverAHurdleAndUpOverStageTwosBand() throws Exception {
        alone(w);
        put(hero, 18, 120);
        g.keyPressed(KEY_3);
        frames(g, 1);
        assertEquals(1, hero.state);
        // KEY_3 starts a jump to the right, state 1 with bouncing set, on its first frame.
        assertTrue(hero.bouncing);
        frames(g, Unit.JUMP_FRAMES - 1);
        assertEquals(9, hero.state);
        // The jump moves 3 px on each of its JUMP_FRAMES frames and carries the hero past the
        // hurdle that stopped the walk at 18.
        assertEquals(18 + Unit.JUMP_FRAMES * 3, hero.posX);
        g.keyPressed(KEY_1);
        frames(g, Unit.JUMP_FRAMES);
        assertEquals(18, hero.posX);
        g.keyPressed(KEY_2);
        frames(g, Unit.JUMP_FRAMES / 2);
        // KEY_2 jumps in place: lift rises at mid-jump and is back to 0 when it ends, with x
        // unchanged.
        assertTrue(hero.lift > 0);
        frames(g, Unit.JUMP_FRAMES / 2);
        assertEquals(18, hero.posX);
        assertEquals(0, hero.lift);

        // Two nextStage calls reach stage index 2.
        w.nextStage();
        w.nextStage();
        wipe(g);
        assertEquals(538, hero.posY);
        g.keyPressed(UP);
        frames(g, 12);
        int below = hero.groundY;
        // Terrain 4 fills row 21, y 504 to 528.
        assertTrue(below > 528);
        assertEquals(9, hero.state);
        g.keyPressed(KEY_2);
        frames(g, Unit.JUMP_FRAMES);
        assertEquals(9, hero.state);
        // A jump in place takes the hero over the band, and it lands with groundY above row 21.
        assertTrue(hero.groundY < 504);
    }

    @Test
    public void blowsKnockBackAUnitInReachOnTheSameRowOnly() throws Exception {
        alone(w);
        put(hero, 60, 120);
        Unit right = rival(w, 1, 80, 120);
        right.mirrored = true;
        Unit otherRow = rival(w, 2, 80, 134);
        Unit left = rival(w, 3, 40, 120);
        frames(g, 1);
        g.keyPressed(POUND);
        // POUND sets the blow state 4 at once, before any frame.
        assertEquals(4, hero.state);
        frames(g, 2);
        assertEquals(8, right.state);
        assertTrue(right.hit);
        assertEquals(9, otherRow.state);
        // Only the unit in front on the same row is hurt; the one on row 134 and the one behind at
        // x 40 stay in state 9.
        assertEquals(9, left.state);
        // Cleared so the knockback can move the unit.
        right.frozen = false;
        frames(g, 2);
        assertTrue(right.posX > 80);

        frames(g, 2);
        g.keyPressed(STAR);
        // With no item in reach, STAR turns the hero to face the other way and strikes, reaching
        // the unit at x 40.
        assertTrue(hero.mirrored);
        frames(g, 2);
        assertEquals(8, left.state);
    }

    @Test
    public void itemsArePickedUpEatenThrownAndSwung() throws Exception {
        alone(w);
        Obstacle[] items = w.obstacles;
        put(hero, 510, 138);
        hero.health = 50;
        frames(g, 1);
        g.keyPressed(STAR);
        // STAR beside items[2] eats it: 50 + 20 gives 70, the slot is nulled and nothing is
        // carried.
        assertEquals(70, hero.health);
        assertNull(items[2]);
        assertNull(hero.carried);

        put(hero, 125, 120);
        Unit target = rival(w, 1, 200, 120);
        frames(g, 1);
        g.keyPressed(STAR);
        Obstacle stone = items[0];
        assertSame(stone, hero.carried);
        // Picked up, the stone is carried in state 1.
        assertEquals(1, stone.state);
        g.keyPressed(STAR);
        assertNull(hero.carried);
        // The second STAR throws it: state 2 and empty hands.
        assertEquals(2, stone.state);
        // Steps at most 20 frames, until the thrown stone lands on the target.
        for (int i = 0; i < 20 && target.health == 100; i++) {
            frames(g, 1);
        }
        assertEquals(90, target.health);
        assertEquals(13, target.state);
        // The hit takes 10 from 100 and puts the target in state 13; the stone is in state 6 until
        // it goes back to state 0 within 30 frames.
        assertEquals(6, stone.state);
        frames(g, 30);
        assertEquals(0, stone.state);

        put(hero, 245, 138);
        frames(g, 1);
        g.keyPressed(POUND);
        // POUND also picks up an item in reach.
        assertSame(items[1], hero.carried);
        Unit struck = rival(w, 2, 265, 138);
        frames(g, 1);
        g.keyPressed(POUND);
        frames(g, 3);
        assertEquals(90, struck.health);
        // A second POUND swings the held item: the unit at 265 loses 10, and the item stays in
        // hand.
        assertSame(items[1], hero.carried);
    }

    @Test
    public void computerRunnersRaceToTheEndAndClimbStageTwo() throws Exception {
        // Holds RIGHT for a single frame, then lets go, leaving the race to the computer runners.
        g.keyPressed(RIGHT);
        frames(g, 1);
        g.keyReleased(RIGHT);
        for (int i = 0; i < 600 && w.arrivalSlots[0] == -1; i++) {
            frames(g, 1);
        }
        // Slots start at -1 and take unit indexes, so a value above 0 means a computer runner
        // arrived first.
        assertTrue(w.arrivalSlots[0] > 0);

        w.nextStage();
        w.nextStage();
        int highest = Integer.MAX_VALUE;
        for (int i = 0; i < 400 && highest >= 480; i++) {
            frames(g, 1);
            for (int u = 1; u < 4; u++) {
                if (!w.units[u].finished) {
                    highest = Math.min(highest, w.units[u].groundY);
                }
            }
        }
        // Within 400 frames, some unfinished computer runner on stage index 2 has its groundY
        // above 480, the top of the row over the band.
        assertTrue(highest < 480);
    }

    @Test
    public void crossingTheRightEdgeFinishesInArrivalOrderAndTheSeventhEndsTheRace() throws Exception {
        Unit first = w.units[1];
        first.frozen = false;
        put(first, 578, 106);
        put(hero, 570, 110);
        frames(g, 1);
        assertTrue(first.finished);
        // The unit at 578 crosses the right edge in one frame and takes the first slot with its
        // index, 1.
        assertEquals(1, w.arrivalSlots[0]);
        g.keyPressed(RIGHT);
        frames(g, 3);
        g.keyReleased(RIGHT);
        // Three walked frames take the hero over the edge too; the hero's crossing moves the race
        // to stage 1, even with runners still out.
        assertEquals(1, w.stage);
        // The hero is in the second slot, as index 0.
        assertEquals(0, w.arrivalSlots[1]);
        assertEquals("\u7b2c2\u5173", get(w, "message"));
        assertEquals(0, hero.posX);
        assertTrue(hero.finished);
        // Finished flags clear frame by frame, the rival's first; the hero's then clears within 12
        // more frames.
        while (first.finished) {
            frames(g, 1);
        }
        assertTrue(hero.finished);
        for (int i = 0; i < 12 && hero.finished; i++) {
            frames(g, 1);
        }
        assertFalse(hero.finished);

        // Five more calls reach stage index 6, the last of seven.
        for (int stage = 2; stage <= 6; stage++) {
            w.nextStage();
        }
        wipe(g);
        put(hero, 570, 120);
        frames(g, 1);
        g.keyPressed(RIGHT);
        frames(g, 3);
        g.keyReleased(RIGHT);
        assertTrue(w.gameOver);
        assertEquals("\u60a8\u7684\u540d\u6b21\u662f\u7b2c1\u540d", get(w, "message"));
        // Crossing with no slot taken gives rank 1: the game ends won, with the rank message, and
        // the win sound plays.
        assertTrue(w.heroWon);
        assertTrue(playing("sndWin"));
        frames(g, 11);
        // The end picture is loaded within 11 frames.
        assertNotNull(w.imgEnd);
        for (int i = 0; i < 40 && state(g) == 22; i++) {
            frames(g, 1);
        }
        // Within 40 frames, state 22 gives way to 21, and the canvas has dropped its hero.
        assertEquals(21, state(g));
        assertNull(w.hero);
    }

    @Test
    public void theHeroOutOfStaminaFallsAndTheRaceEndsOnTheTitle() throws Exception {
        hero.health = 10;
        frames(g, 1);
        // The last argument true makes this a trap hit, which takes 10, leaving 0 and state 15.
        w.hitUnitsInRect(hero.leftEdge, hero.topEdge, hero.rightEdge, hero.bottomEdge, hero.groundY, null, true);
        assertEquals(0, hero.health);
        assertEquals(15, hero.state);
        frames(g, 1);
        // One frame later the race ends with the defeat message and goes through the same end
        // sequence.
        assertTrue(w.gameOver);
        assertEquals("\u4f60\u6302\u4e86\uff01", get(w, "message"));
        frames(g, 11);
        assertNotNull(w.imgEnd);
        for (int i = 0; i < 40 && state(g) == 22; i++) {
            frames(g, 1);
        }
        assertEquals(21, state(g));
    }

    @Test
    public void rightSoftKeyPausesAndLeftSoftKeyOpensTheMenuOverAStillRace() throws Exception {
        g.keyPressed(SOFT_RIGHT);
        // SOFT_RIGHT pauses, setting phase 2, and stops the music.
        assertEquals(2, ((Byte) get(g, "phase")).intValue());
        assertFalse(playing("sndBgm"));
        paint(g);
        Font font = Font.getFont(0, 0, 8);
        // Shift binds looser than minus, so this is (screenWidth − (label width + 4)) / 2: a box
        // 40 wide on a 176-wide screen starts at x 68.
        int x = Game.screenWidth - (font.stringWidth("\u6682\u505c\u4e2d") + 4) >> 1;
        int y = Game.screenHeight - (font.getHeight() + 2) >> 1;
        assertEquals(0xFF0000, pixel(x, y));
        g.keyPressed(SOFT_RIGHT);
        // A second SOFT_RIGHT resumes, back to phase 1.
        assertEquals(1, ((Byte) get(g, "phase")).intValue());

        alone(w);
        put(hero, 60, 120);
        g.keyPressed(RIGHT);
        // From here the game runs frames on its own, so real time replaces frames().
        g.showNotify();
        Thread.sleep(300);
        assertTrue(hero.posX > 60);
        g.keyPressed(SOFT_LEFT);
        // Gives any frame under way time to end before the position is sampled.
        Thread.sleep(150);
        int still = hero.posX;
        Thread.sleep(400);
        // With the menu open over the race, the hero does not move.
        assertEquals(still, hero.posX);
        g.keyPressed(SOFT_RIGHT);
        Thread.sleep(300);
        assertTrue(hero.posX > still);
        g.hideNotify();
    }

    @Test
    public void musicLoopsAHitCutsItAndSoundOffSilencesAll() throws Exception {
        assertTrue(playing("sndBgm"));
        // A hit stops the music and plays the hit sound, and a frame later the music is still off.
        w.playHit();
        assertFalse(playing("sndBgm"));
        assertTrue(playing("sndHit"));
        frames(g, 1);
        assertFalse(playing("sndBgm"));
        Thread.sleep(400);
        frames(g, 1);
        // After 400 ms the stub hit tune has run out, so the next frame starts the music again.
        assertTrue(playing("sndBgm"));

        g.keyPressed(SOFT_LEFT);
        g.keyPressed(DOWN);
        g.keyPressed(SOFT_LEFT);
        g.keyPressed(UP);
        g.keyPressed(SOFT_RIGHT);
        // This menu key sequence turns sound off and stops the music.
        assertFalse(Game.soundEnabled);
        assertFalse(playing("sndBgm"));
        g.keyPressed(SOFT_LEFT);
        // SOFT_LEFT closes the menu, back in state 22.
        assertEquals(22, state(g));
        w.playHit();
        frames(g, 1);
        // With sound off, a hit plays nothing, and no frame restarts the music.
        assertFalse(playing("sndHit"));
        assertFalse(playing("sndBgm"));

        g.keyPressed(SOFT_LEFT);
        g.keyPressed(SOFT_LEFT);
        g.keyPressed(UP);
        g.keyPressed(SOFT_RIGHT);
        // The same path with UP switches sound on, and the music starts again.
        assertTrue(playing("sndBgm"));
    }
}
