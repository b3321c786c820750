/*
 * Starts the MIDlet in the emulator, checks that the canvas is the current screen, and checks that
 * its own loop advances frameCount by more than five in one second.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

    @Test
    public void showsTheCanvasAndRunsItsLoop() throws Exception {
        GameCanvas canvas = Phone.start( );
        assertSame( canvas, Display.getDisplay( GameCanvas.midlet ).getCurrent( ) );
        int frame = GameCanvas.frameCount;
        Thread.sleep( 1000 );
        assertTrue( GameCanvas.frameCount > frame + 5 );
    }
}
