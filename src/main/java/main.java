import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one GameCanvas, shows it and runs its loop.
 */
public class main extends MIDlet {

    // the canvas loads everything and keeps its state in statics, so only one is made
    GameCanvas canvas;

    public main() {
        canvas = new GameCanvas( this );
    }

    protected void startApp() {
        Display.getDisplay( this ).setCurrent( canvas );
        canvas.startThread( );
    }

    /**
     * Pauses play to the menu with continue.
     */
    protected void pauseApp() {
        canvas.checkContinue( );
    }

    /**
     * Public and without a throws clause: GameCanvas calls it at its exit state. Saves for when
     * the host ends the MIDlet, ends the loop, stops the music and tells the host we are done.
     */
    public void destroyApp(boolean unconditional) {
        canvas.saveRecords( );
        GameCanvas.gameThread = null;
        GameCanvas.playMusic( null, 0 );
        notifyDestroyed( );
    }
}
