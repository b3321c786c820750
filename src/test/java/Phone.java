import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless emulator with the stand-in phone and memory
 * records, as the emulator starts it, and drives the canvas with the phone's key codes.
 */
class Phone {

    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

    static GameCanvas canvas;

    /**
     * The running canvas; the MIDlet is started once for each test JVM. Display.setCurrent takes
     * effect on the emulator's event thread, so this waits for it.
     */
    static GameCanvas start() throws InterruptedException {
        if (canvas == null) {
            Headless.main( new String[]{ "--device", "phone/device.xml", "--rms", "memory", "--appclassloader", "system", "main" } );
            canvas = GameCanvas.midlet.canvas;
            for (int i = 0; i < 100 && Display.getDisplay( GameCanvas.midlet ).getCurrent( ) == null; ++i) {
                Thread.sleep( 50 );
            }
        }
        return canvas;
    }

    /** Starts the MIDlet, then stops its loop so the test ticks update() itself. */
    static GameCanvas drive() throws InterruptedException {
        start( );
        Thread loop = GameCanvas.gameThread;
        GameCanvas.gameThread = null;
        if (loop != null) {
            loop.join( );
        }
        return canvas;
    }

    /**
     * The menu on its first entry. The first run picks the first language; the intro is skipped,
     * since IntroTest walks it.
     */
    static GameCanvas toMenu() throws InterruptedException {
        drive( );
        if (GameCanvas.state == 0) {
            press( FIRE );
        }
        GameCanvas.state = 10;
        GameCanvas.transitionSpeed = 0;
        GameCanvas.menuIndex = 0;
        return canvas;
    }

    /** A new game from the menu, at level 0 with the thrower held back. */
    static GameCanvas play() throws InterruptedException {
        toMenu( );
        pressAndSettle( FIRE );
        GameCanvas.enemySprite[8] = Integer.MAX_VALUE;
        return canvas;
    }

    /** A new start: what main's constructor does, on the records left so far. */
    static GameCanvas restart() {
        canvas = GameCanvas.midlet.canvas = new GameCanvas( GameCanvas.midlet );
        return canvas;
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; ++i) {
            canvas.update( );
        }
    }

    /** Holds the key for the given ticks, then lets it go. */
    static void press(int key, int ticks) {
        canvas.keyPressed( key );
        tick( ticks );
        canvas.keyReleased( key );
    }

    static void press(int key) {
        press( key, 1 );
    }

    /** Presses the key, then waits out the screen transition it starts. */
    static void pressAndSettle(int key) {
        press( key );
        settle( );
    }

    /** Ticks until the screen transition in progress has ended. */
    static void settle() {
        for (int i = 0; i < 100 && GameCanvas.transitionSpeed != 0; ++i) {
            canvas.update( );
        }
    }
}
