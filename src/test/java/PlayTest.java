/*
 * Plays the game from Phone.play and drives scoring by placing items straight onto the player with
 * addSprite. It checks what each kind of item is worth and when it counts, the double-score timer,
 * how a level with no throws left is judged against its target, and the screens after a completed
 * or failed level. It also covers a full sprite pool and pause and continue. In each pool, element
 * 0 of a row is -1 for a free slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class PlayTest {

    /**
     * Drops an item of the given pool, frame and command onto the player and ticks once, so it is
     * caught in that tick.
     */
    static void catchItem(int[][] pool, int frame, int cmd) {
        int[] player = GameCanvas.playerSprite;
        Phone.canvas.addSprite( pool, frame, player[2], player[3] - ( GameCanvas.playerHeight >> 1 ) - 1024,
                Graphics.HCENTER | Graphics.VCENTER, 0, cmd, frame, frame, 1024, 0, 0 );
        Phone.tick( 1 );
        // A 39 in slot 1 of the player row after the tick is what this test takes as the catch.
        assertEquals( "caught", 39, player[1] );
    }

    /** Ticks until the score popups have reached the counter. */
    static void landPopups() {
        // Capped at 200 ticks, so a popup that never lands fails the assertion instead of hanging
        // the test.
        for (int i = 0; i < 200 && active( GameCanvas.projectiles ); ++i) {
            Phone.tick( 1 );
        }
        assertTrue( !active( GameCanvas.projectiles ) );
    }

    static boolean active(int[][] pool) {
        for (int i = 0; i < pool.length; ++i) {
            // Any row whose element 0 is 0 or more counts as in use.
            if (pool[i][0] >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Plays out the level with the given share of its target, 100. */
    static void endLevel(int progress) {
        GameCanvas.totalProgress = 100;
        GameCanvas.levelProgress = progress;
        // With spawnsLeft at -1 no throws remain, so the next tick judges the level; settle then
        // waits out the screen change.
        GameCanvas.spawnsLeft = -1;
        Phone.tick( 1 );
        Phone.settle( );
    }

    @Test
    public void caughtItemsScore() throws Exception {
        Phone.play( );
        // Frame 21 with command 201 in the falling pool is the +1 item.
        catchItem( GameCanvas.fallingObjects, 21, 201 );
        assertEquals( "a +1 item scores at once", 1, GameCanvas.score );

        // the other kinds score when their popup reaches the counter
        int[][] kinds = { { 1, 23, 202, 5 }, { 2, 25, 203, 10 }, { 2, 49, 206, -5 }, { 2, 17, 204, -10 } };
        for (int k = 0; k < kinds.length; ++k) {
            int[][] pool = kinds[k][0] == 1 ? GameCanvas.flyingObjects : GameCanvas.projectiles;
            GameCanvas.score = 20;
            catchItem( pool, kinds[k][1], kinds[k][2] );
            assertEquals( 20, GameCanvas.score );
            landPopups( );
            assertEquals( "item " + kinds[k][2], 20 + kinds[k][3], GameCanvas.score );
        }

        // From 3, a -10 item would give -7, but the score stops at 0.
        GameCanvas.score = 3;
        catchItem( GameCanvas.projectiles, 17, 204 );
        landPopups( );
        assertEquals( "never below 0", 0, GameCanvas.score );
    }

    @Test
    public void doubleScoreDoublesWhatIsCaught() throws Exception {
        Phone.play( );
        // Command 207 starts the double-score timer and adds nothing itself; a +1 item caught
        // three ticks later adds 2.
        catchItem( GameCanvas.projectiles, 11, 207 );
        assertEquals( 0, GameCanvas.score );
        assertTrue( GameCanvas.doubleScoreTimer > 0 );
        Phone.tick( 3 );
        catchItem( GameCanvas.fallingObjects, 21, 201 );
        assertEquals( 2, GameCanvas.score );
    }

    @Test
    public void aLevelWithItsThrowsUsedUpEndsByItsTarget() throws Exception {
        Phone.play( );
        // 75 of 100 completes the level (state 201) and 74 fails it (state 202), so the line is at
        // 75.
        endLevel( 75 );
        assertEquals( 201, GameCanvas.state );
        Phone.play( );
        endLevel( 74 );
        assertEquals( 202, GameCanvas.state );
    }

    @Test
    public void levelCompleteGoesOnOrToNameEntryAndBack() throws Exception {
        GameCanvas canvas = Phone.play( );
        GameCanvas.score = 80;
        endLevel( 80 );
        assertEquals( 80, canvas.lastScore );

        // Soft left from the complete screen goes to name entry (399), and fire there returns to
        // 201. Soft right then starts level 1.
        Phone.pressAndSettle( Phone.SOFT_LEFT );
        assertEquals( 399, GameCanvas.state );
        Phone.pressAndSettle( Phone.FIRE );
        assertEquals( 201, GameCanvas.state );

        Phone.pressAndSettle( Phone.SOFT_RIGHT );
        assertEquals( 200, GameCanvas.state );
        assertEquals( 1, GameCanvas.level );
    }

    @Test
    public void levelFailedRetriesOrGoesToTheMenu() throws Exception {
        GameCanvas canvas = Phone.play( );
        GameCanvas.score = 35;
        endLevel( 5 );
        Phone.pressAndSettle( Phone.SOFT_RIGHT );
        assertEquals( 200, GameCanvas.state );
        assertEquals( 0, GameCanvas.level );
        // 35 points with 5 earned in the level gives back 30 when the level is retried.
        assertEquals( "the score the level started with", 30, GameCanvas.score );

        // no score to enter: straight to the menu
        endLevel( 5 );
        // A lastScore of -1 means there is no score to enter, so soft left skips name entry.
        canvas.lastScore = -1;
        Phone.pressAndSettle( Phone.SOFT_LEFT );
        assertEquals( 10, GameCanvas.state );

        // with a score: through name entry
        Phone.play( );
        endLevel( 5 );
        canvas.lastScore = 30;
        Phone.pressAndSettle( Phone.SOFT_LEFT );
        assertEquals( 399, GameCanvas.state );
        Phone.pressAndSettle( Phone.FIRE );
        assertEquals( 10, GameCanvas.state );
    }

    @Test
    public void aFullPoolDropsWhatItHasNoSlotFor() throws Exception {
        GameCanvas canvas = Phone.play( );
        int[][] pool = GameCanvas.projectiles;
        int[] player = GameCanvas.playerSprite;
        // Fills every projectile slot before anything is thrown.
        for (int i = 0; i < pool.length; ++i) {
            canvas.addSprite( pool, 17, 0, 0, Graphics.HCENTER | Graphics.VCENTER, 0, 204, 17, 17, -1024, 0, 0 );
        }
        // a wobbling item thrown now is lost
        GameCanvas.spawnTypes[GameCanvas.spawnsLeft - 1] = 5;
        canvas.spawnObject( );

        // a +10 item caught with no slot left for its popup: its orbiting piece falls off
        pool[pool.length - 1][0] = -1;
        canvas.addSprite( GameCanvas.effects, 18, player[2], player[3], Graphics.HCENTER | Graphics.VCENTER, 0, 211, pool.length - 1, 0, 1, 0, 0 );
        catchItem( pool, 25, 203 );
        for (int i = 0; i < 100 && active( GameCanvas.effects ); ++i) {
            Phone.tick( 1 );
        }
        assertTrue( !active( GameCanvas.effects ) );
    }

    @Test
    public void pauseAndContinueKeepTheGame() throws Exception {
        Phone.play( );
        GameCanvas.score = 12;
        // Soft right pauses to the menu on entry 2; fire there resumes the same level and score.
        Phone.pressAndSettle( Phone.SOFT_RIGHT );
        assertEquals( 10, GameCanvas.state );
        assertEquals( 2, GameCanvas.menuIndex );
        Phone.pressAndSettle( Phone.FIRE );
        assertEquals( 200, GameCanvas.state );
        assertEquals( 0, GameCanvas.level );
        assertEquals( 12, GameCanvas.score );

        // The host's pauseApp leads to the same menu on the next tick.
        GameCanvas.midlet.pauseApp( );
        Phone.tick( 1 );
        Phone.settle( );
        assertEquals( 10, GameCanvas.state );
        assertEquals( 2, GameCanvas.menuIndex );
    }
}
