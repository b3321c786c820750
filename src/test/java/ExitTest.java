/*
 * Picks the Exit entry, index 8, from the menu and checks the goodbye state 666 with its image.
 * The next tick then ends the MIDlet. Afterwards the high-score record is read back to confirm
 * that the name set before exiting was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitShowsGoodbyeSavesAndEndsTheMidlet() throws Exception {
        Phone.toMenu( );
        GameCanvas.highScoreNames.setElementAt( "LEAVING", 0 );
        GameCanvas.menuIndex = 8;
        Phone.pressAndSettle( Phone.FIRE );
        assertEquals( 666, GameCanvas.state );
        assertEquals( Image.createImage( "/bye.png" ).getWidth( ), GameCanvas.images[51].getWidth( ) );

        // After the MIDlet has ended, the emulator serves no more repaints, so the tick that ends it
        // never returns: it runs on a thread of its own.
        Thread exit = new Thread( new Runnable( ) {
            public void run() {
                Phone.tick( 1 );
                Phone.settle( );
            }
        } );
        exit.setDaemon( true );
        exit.start( );
        // Polls up to 200 times at 50 ms each, about ten seconds, for the emulator to drop the
        // MIDlet's context.
        for (int i = 0; i < 200 && MIDletBridge.getMIDletContext( GameCanvas.midlet ) != null; ++i) {
            Thread.sleep( 50 );
        }
        assertNull( "ended through notifyDestroyed", MIDletBridge.getMIDletContext( GameCanvas.midlet ) );
        // Record 2 starts with the first high-score name as written by writeUTF, so readUTF
        // returns the name set at the start.
        byte[] scores = RecordStore.openRecordStore( "CatsInLove", false ).getRecord( 2 );
        assertEquals( "LEAVING", new DataInputStream( new ByteArrayInputStream( scores ) ).readUTF( ) );
    }
}
