/*
 * Exercises the main menu. It runs the intro from state 1 to the menu state 10 and checks the
 * splash image. It checks the order in which left and right visit the entries, with and without a
 * saved game. It also covers the music toggle and the scrolling of the text screens in states 500
 * and 800. Entries are chosen by setting menuIndex directly and pressing fire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {

    @Test
    public void introRollsTheSplashUpToTheMenu() throws Exception {
        Phone.drive( );
        // On the first run in this JVM the language list is still showing; fire picks the first
        // language.
        if (GameCanvas.state == 0) {
            Phone.press( Phone.FIRE );
        }
        assertEquals( 1, GameCanvas.state );
        for (int i = 0; i < 200 && GameCanvas.state != 10; ++i) {
            Phone.tick( 1 );
        }
        assertEquals( 10, GameCanvas.state );
        Image splash = Image.createImage( "/splash.png" );
        assertEquals( splash.getWidth( ), GameCanvas.images[0].getWidth( ) );
        assertEquals( splash.getHeight( ), GameCanvas.images[0].getHeight( ) );
        // cursorPos must be no more than 6 short of 88 minus half the splash height, which is the
        // top row of a splash centred on row 88.
        assertTrue( 88 - splash.getHeight( ) / 2 - GameCanvas.cursorPos <= 6 );
    }

    /**
     * Presses the key seven times and appends menuIndex after each press, so the string records
     * the order of the visits.
     */
    static String cycle(int key) {
        String entries = "";
        for (int i = 0; i < 7; ++i) {
            Phone.press( key );
            entries += GameCanvas.menuIndex;
        }
        return entries;
    }

    @Test
    public void arrowsCycleTheEntriesWithContinueOnlyWhileSaved() throws Exception {
        GameCanvas canvas = Phone.toMenu( );
        canvas.hasSave = false;
        // Without a save, right from 0 visits 3, 5, 6, 7 and 8 and then wraps to 0, skipping entry
        // 2; entries 1 and 4 never come up in either direction.
        assertEquals( "3567803", cycle( Phone.RIGHT ) );
        GameCanvas.menuIndex = 0;
        assertEquals( "8765308", cycle( Phone.LEFT ) );
        canvas.hasSave = true;
        GameCanvas.menuIndex = 0;
        // With a save, entry 2 joins the cycle between 0 and 3.
        assertEquals( "2356780", cycle( Phone.RIGHT ) );
        assertEquals( "8765320", cycle( Phone.LEFT ) );
    }

    @Test
    public void fireOnMusicTogglesIt() throws Exception {
        Phone.toMenu( );
        GameCanvas.menuIndex = 3;
        GameCanvas.musicOn = true;
        Phone.press( Phone.FIRE );
        assertFalse( GameCanvas.musicOn );
        Phone.press( Phone.FIRE );
        assertTrue( GameCanvas.musicOn );
    }

    /** Opens the text screen of the menu entry and checks it starts at the top. */
    static void open(int entry, int state) throws Exception {
        Phone.toMenu( );
        GameCanvas.menuIndex = entry;
        Phone.pressAndSettle( Phone.FIRE );
        assertEquals( state, GameCanvas.state );
        // Every text screen starts with cursor at 25; each press of down lowers it by one line
        // height and up raises it again.
        assertEquals( 25, GameCanvas.cursor );
    }

    @Test
    public void howToPlayAndCreditsScrollAndGoBack() throws Exception {
        open( 6, 500 );
        int line = GameCanvas.font.getLineHeight( );
        Phone.press( Phone.UP );
        assertEquals( "no scrolling above the start", 25, GameCanvas.cursor );
        Phone.press( Phone.DOWN );
        assertEquals( 25 - line, GameCanvas.cursor );
        Phone.press( Phone.UP );
        assertEquals( 25, GameCanvas.cursor );
        // down stops once the text's end is above the bottom band
        Phone.press( Phone.DOWN, 100 );
        assertTrue( GameCanvas.cursor < 25 - line );
        // Taken together, these bounds put phase between 176 - 3 * line, exclusive, and 176 - 2 *
        // line. With a line height of 10 that is above 116 and at most 146, so scrolling stopped
        // at the first step that cleared the band.
        assertTrue( GameCanvas.phase + line <= 176 - line );
        assertTrue( "stops at the first step that clears the band", GameCanvas.phase + 2 * line > 176 - line );
        Phone.pressAndSettle( Phone.FIRE );
        assertEquals( 10, GameCanvas.state );

        // the credits fit on the screen, so they do not scroll
        open( 7, 800 );
        // The credits fit on the screen, so down leaves cursor at 25.
        Phone.press( Phone.DOWN );
        assertEquals( 25, GameCanvas.cursor );
        Phone.pressAndSettle( Phone.FIRE );
        assertEquals( 10, GameCanvas.state );
    }
}
