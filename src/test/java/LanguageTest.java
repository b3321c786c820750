/*
 * Drives a first start through the language list and checks that the choice is stored in record 1
 * and kept after a new start. It then loads the second language and checks which of its 31 texts
 * are broken into lines by '|' marks, and that each of those lines fits in 122 pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void firstRunListsTheLanguagesAndALaterStartKeepsTheChoice() throws Exception {
        GameCanvas canvas = Phone.drive( );
        assertEquals( 0, GameCanvas.state );
        assertArrayEquals( new String[]{ "English", "Deutsch" }, GameCanvas.languageNames );

        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        assertEquals( 1, GameCanvas.state );
        assertEquals( "Spielen", GameCanvas.strings[0] );
        // Picking the second entry stores its index as a single byte.
        assertArrayEquals( new byte[]{ 1 }, GameCanvas.recordStore.getRecord( 1 ) );

        canvas.saveRecords( );
        // Resetting the state and clearing strings means the checks after the restart prove that
        // the new canvas itself reached state 1 and reloaded the stored language.
        GameCanvas.state = 10;
        GameCanvas.strings = null;
        Phone.restart( );
        assertEquals( 1, GameCanvas.state );
        assertEquals( "Spielen", GameCanvas.strings[0] );
    }

    @Test
    public void loadsThirtyOneTextsAndWrapsTheLongOnes() throws Exception {
        GameCanvas canvas = Phone.drive( );
        canvas.loadLanguage( 1 );
        assertEquals( 31, GameCanvas.strings.length );
        for (int i = 0; i < 31; ++i) {
            String text = GameCanvas.strings[i];
            // Only texts 17 and 28 to 30 are wrapped; each of them ends with '|', and no other
            // text holds one.
            boolean wrapped = i == 17 || i >= 28;
            assertEquals( "text " + i, wrapped, text.endsWith( "|" ) );
            if (!wrapped) {
                assertFalse( "text " + i, text.indexOf( '|' ) >= 0 );
                continue;
            }
            // Each segment runs up to the next '|' and start then moves past it, so the trailing
            // mark closes the last line.
            for (int start = 0, end; ( end = text.indexOf( '|', start ) ) >= 0; start = end + 1) {
                assertTrue( "text " + i, GameCanvas.font.stringWidth( text.substring( start, end ) ) <= 122 );
            }
        }
        // More than three marks removed from text 29 means it wraps into at least four lines.
        assertTrue( GameCanvas.strings[29].length( ) - GameCanvas.strings[29].replace( "|", "" ).length( ) > 3 );
    }
}
