/*
 * Saves a paused game with saveRecords and rebuilds the canvas with Phone.restart on the same
 * records. It checks that the continue entry, index 2, comes back and replays the saved level from
 * its starting score. Once that save has been continued and saved again, it is gone. A game paused
 * after a new start still continues where it was paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SavedGameTest {

    @Test
    public void aPausedGameContinuesAfterANewStartOnce() throws Exception {
        GameCanvas canvas = Phone.play( );
        // level 2, begun with 20 points and 10 earned since
        GameCanvas.level = 2;
        GameCanvas.score = 30;
        GameCanvas.levelProgress = 10;
        Phone.pressAndSettle( Phone.SOFT_RIGHT );
        // what the Exit entry does before the MIDlet ends
        canvas.saveRecords( );

        canvas = Phone.restart( );
        assertTrue( canvas.hasSave );
        assertEquals( 2, GameCanvas.menuIndex );
        GameCanvas.state = 10;
        Phone.pressAndSettle( Phone.FIRE );
        assertEquals( 200, GameCanvas.state );
        assertEquals( "the saved level is replayed", 2, GameCanvas.level );
        // A score of 30 with 10 earned in the level restores 20.
        assertEquals( "from its starting score", 20, GameCanvas.score );

        // continued, then saved again: the save is used up
        canvas.saveRecords( );
        canvas = Phone.restart( );
        assertFalse( canvas.hasSave );
        // The used-up save leaves record 3 without data, so getRecord returns null.
        assertNull( GameCanvas.recordStore.getRecord( 3 ) );
    }

    @Test
    public void aNewGameInsteadOfTheSavedOneContinuesWhereItWasPaused() throws Exception {
        GameCanvas canvas = Phone.play( );
        Phone.pressAndSettle( Phone.SOFT_RIGHT );
        canvas.saveRecords( );
        Phone.restart( );

        // A new game is started here instead of continuing the save.
        Phone.play( );
        GameCanvas.levelProgress = 10;
        Phone.pressAndSettle( Phone.SOFT_RIGHT );
        Phone.pressAndSettle( Phone.FIRE );
        assertEquals( 200, GameCanvas.state );
        assertEquals( "the paused level goes on", 10, GameCanvas.levelProgress );
    }
}
