/*
 * Covers name entry and the high-score table. It edits the eight-letter name with the arrow keys
 * and keeps the five best scores from high to low. It saves the table and reloads it after a new
 * start. It opens the score-code screen (401) from the table (400), which stays shut with a best
 * score of 0 and opens with 345.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Vector;

import org.junit.Test;

public class ScoresTest {

    /** Name entry for the score, leaving the entered name as it stands. */
    static void enter(int score) {
        Phone.canvas.lastScore = score;
        // With lastScore and nameFromMenu set, fire in state 399 files the score under the current
        // name and returns to the menu, state 10.
        GameCanvas.nameFromMenu = 1;
        GameCanvas.state = 399;
        GameCanvas.cursorPos = GameCanvas.letterIndex = 0;
        Phone.pressAndSettle( Phone.FIRE );
    }

    /** Each step acts on every other tick, so a key is held for two. */
    static void step(int key) {
        Phone.press( key, 2 );
    }

    @Test
    public void nameEntryEditsTheNameAndKeepsTheTopFive() throws Exception {
        Phone.toMenu( );
        GameCanvas.nameBuffer = new StringBuffer( "AAAAAAAA" );
        GameCanvas.state = 399;
        GameCanvas.cursorPos = GameCanvas.letterIndex = 0;
        // Down moves the letter forward: two presses turn A into C, and three presses of up from C
        // wrap past A to Z.
        step( Phone.DOWN );
        step( Phone.DOWN );
        assertEquals( "CAAAAAAA", GameCanvas.nameBuffer.toString( ) );
        step( Phone.UP );
        step( Phone.UP );
        step( Phone.UP );
        assertEquals( "the letters wrap", "ZAAAAAAA", GameCanvas.nameBuffer.toString( ) );
        // Left from place 0 wraps to place 7, the last of eight. Two presses of right then reach
        // place 1, where down turns A into B.
        step( Phone.LEFT );
        assertEquals( "the places wrap", 7, GameCanvas.cursorPos );
        step( Phone.RIGHT );
        step( Phone.RIGHT );
        step( Phone.DOWN );
        assertEquals( "ZBAAAAAA", GameCanvas.nameBuffer.toString( ) );

        GameCanvas.highScores.removeAllElements( );
        GameCanvas.highScoreNames.removeAllElements( );
        // Entered out of order, the scores come back sorted high to low; 5 is below the lowest
        // score of a full table and is dropped.
        enter( 50 );
        enter( 70 );
        enter( 60 );
        enter( 20 );
        enter( 10 );
        assertEquals( "[70, 60, 50, 20, 10]", GameCanvas.highScores.toString( ) );
        enter( 5 );
        assertEquals( "[70, 60, 50, 20, 10]", GameCanvas.highScores.toString( ) );
        // Every entry used the name left in the buffer.
        assertEquals( "ZBAAAAAA", GameCanvas.highScoreNames.elementAt( 0 ) );
        assertEquals( 10, GameCanvas.state );
    }

    @Test
    public void theTableSurvivesANewStart() throws Exception {
        Phone.toMenu( );
        GameCanvas.highScoreNames.setElementAt( "KEPT", 0 );
        GameCanvas.highScores.setElementAt( new Integer( 90 ), 0 );
        // Vector.equals compares the elements in order, so the reloaded tables must hold equal
        // names and scores in the same places.
        Vector names = GameCanvas.highScoreNames, scores = GameCanvas.highScores;
        Phone.canvas.saveRecords( );
        Phone.restart( );
        assertEquals( names, GameCanvas.highScoreNames );
        assertEquals( scores, GameCanvas.highScores );
    }

    @Test
    public void theScoreCodeOpensOnlyForABestScore() throws Exception {
        GameCanvas canvas = Phone.toMenu( );
        GameCanvas.highScores.setElementAt( new Integer( 0 ), 0 );
        GameCanvas.state = 400;
        // With a best score of 0, soft right stays on the table.
        Phone.pressAndSettle( Phone.SOFT_RIGHT );
        assertEquals( 400, GameCanvas.state );

        GameCanvas.highScores.setElementAt( new Integer( 345 ), 0 );
        Phone.pressAndSettle( Phone.SOFT_RIGHT );
        assertEquals( 401, GameCanvas.state );
        Phone.tick( 1 );
        assertNotNull( canvas.codeText );
        // The tick after entering state 401 fills codeText with buildScoreCode of the best score.
        assertEquals( canvas.buildScoreCode( 345 ), canvas.codeText );
        // the key cancels out: what is left is the score padded to 8 digits after its length
        assertEquals( 33543345 ^ 10000000, Integer.parseInt( canvas.codeText ) ^ Integer.parseInt( canvas.buildScoreCode( 0 ) ) );

        // Soft right on the code screen returns to the table.
        Phone.pressAndSettle( Phone.SOFT_RIGHT );
        assertEquals( 400, GameCanvas.state );
    }
}
