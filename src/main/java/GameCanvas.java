import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The whole game on one canvas: a state machine in update, drawn in paint, driven by its own
 * thread at 15 ticks per second. Nearly all state is static and shared between the two.
 */
class GameCanvas extends Canvas implements Runnable {

    /*
    GAME STATES:
    
    0 = language selector
    1 = game boot
    2 - show logo
    10 = main menu
    200 = game started
    201 = level complete
    202 = game over
    399 = high score name input
    400 = high scores
    500 = how to play
    800 - credits
    666 - exit screen
     */
    // reference to the MIDlet
    static main midlet;
    // game's current lang. visual resources
    static Image[] images;
    /**
     * Mirrored frames, indexed by frame - 31.
     */
    static Image[] mirroredImages;
    // last key code and game action pressed
    static int lastKey, gameAction;
    // game state machine constants
    static int state, menuIndex, nextState;
    // game score
    static int score = 0;
    // FX / MUSIC CONTROL
    static boolean musicOn = true;
    // sprites
    // 0 - active (-1 = free slot)
    // 1 - frame
    // 2 - x coordinate
    // 3 - y
    // 4 - anchor
    // 5 - mirrored
    // 6 - cmd
    // 7 - ext cmd
    // 8 - ext data
    // 9 - velocity
    static int[] playerSprite, enemySprite;
    /**
     * Pool rows hold 12 fields. [10] is the ground-hit flag or the popup's tick count, and [11]
     * marks a popup carrying orbiting pieces. [7] to [9] change meaning per command.
     */
    static int[][] fallingObjects, flyingObjects, projectiles, effects;
    /**
     * Screen shake offset in 1/1024 px.
     */
    static int scrollX, scrollY;
    /**
     * Effects get twice this size.
     */
    static int poolSize = 15;
    // game physics
    static int playerWidth, playerHeight, targetWidth, velocityX, velocityY;
    // bitmap font
    static CustomFont font;
    // random generator
    static Random random;
    // application thread
    public static Thread gameThread;
    // temporary values used throughout some methods
    // (in order to reuse objects and reduce code)
    static int cursor, phase, phaseTimer, tempValue, spawnValue, textX, cursorPos, letterIndex, nameFromMenu, transitionOffset, transitionSpeed;
    // high score variables
    static Vector highScoreNames;
    /**
     * Parallel to highScoreNames, in descending order, at most five entries.
     */
    static Vector highScores;
    /**
     * The eight letters being edited; kept between entries.
     */
    static StringBuffer nameBuffer;
    // languages
    static String[] languageNames;
    // storage vars
    public static RecordStore recordStore;
    // increments once per tick, easy way of controlling animations
    static int frameCount;
    // trig.
    // NOTE: this does not cover every single angle! (in a circle)
    static final int[] arcOffsetX = new int[]{
        0,
        -4 << 10,
        -8 << 10,
        -11 << 10,
        -14 << 10,
        -16 << 10,
        -18 << 10,
        -20 << 10,
        (-21 << 10),
        (-21 << 10),
        (-21 << 10),
        (-20 << 10),
        (-18 << 10),
        (-16 << 10),
        (-14 << 10),
        (-11 << 10),
        (-8 << 10),
        (-4 << 10),
        0,
        (3 << 10),
        (7 << 10),
        (10 << 10),
        (13 << 10),
        (15 << 10),
        (17 << 10),
        (19 << 10),
        (20 << 10),
        (20 << 10),
        (20 << 10),
        (19 << 10),
        (17 << 10),
        (15 << 10),
        (13 << 10),
        (10 << 10),
        (7 << 10),
        (3 << 10),};
    // NOTE: this does not cover every single angle! (in a circle)
    static final int[] arcOffsetY = new int[]{
        (-21 << 10),
        (-21 << 10),
        (-20 << 10),
        (-18 << 10),
        (-16 << 10),
        (-14 << 10),
        (-11 << 10),
        (-8 << 10),
        (-4 << 10),
        0,
        (3 << 10),
        (7 << 10),
        (10 << 10),
        (13 << 10),
        (15 << 10),
        (17 << 10),
        (19 << 10),
        (20 << 10),
        (20 << 10),
        (20 << 10),
        (19 << 10),
        (17 << 10),
        (15 << 10),
        (13 << 10),
        (10 << 10),
        (7 << 10),
        (3 << 10),
        0,
        (-4 << 10),
        (-8 << 10),
        (-11 << 10),
        (-14 << 10),
        (-16 << 10),
        (-18 << 10),
        (-20 << 10),
        (-21 << 10)
    };
    //
    // spawning variables
    static byte[] spawnTypes = new byte[50];
    /**
     * spawnsLeft counts down from 50 and becomes -1 after the last throw. The timers count ticks.
     */
    static int level, levelProgress, totalProgress, spawnsLeft, comboTimer, doubleScoreTimer, bonusTimer;
    /**
     * Ticks per second; timers multiply seconds by it.
     */
    static int timerUnit = 15;
    // frame duration in milliseconds
    static int frameDelay = 1000 / timerUnit;
    // music
    static Player music;
    /**
     * The chosen language's 31 texts.
     */
    static String[] strings;
    // vars used mainly in the menu
    boolean hasSave = false, restoredFromSave = false;
    String codeText;
    /**
     * -1 means there is no score to enter.
     */
    int lastScore = -1;

    /**
     * font must exist before loadSaveData, since loadLanguage wraps text by font widths. The high
     * score vectors must exist before loadSaveData fills them.
     */
    public GameCanvas(main midlet) {
        setFullScreenMode( true );
        // save MIDlet reference
        this.midlet = midlet;
        // initialize game's resources
        random = new Random( );
        font = new CustomFont( "/font.cf", 0xffffffff, 0x00000000, 0xffffffff );
        // high scores & name input
        highScoreNames = new Vector( );
        highScores = new Vector( );
        nameBuffer = new StringBuffer( "AAAAAAAA" );
        // load game's images and sprite pools
        loadResources( );
        // load our RecordStore
        loadSaveData( );
    }

    /**
     * Only one game thread is started; later calls do nothing while gameThread is set.
     */
    public void startThread() {
        // if we haven't started our game thread, start it
        if (gameThread == null) {
            // start application thread
            gameThread = new Thread( this );
            gameThread.start( );
        }
    }

    /**
     * During play, fakes the -4 key so the next tick pauses to the menu with the game kept for
     * continue.
     */
    public void checkContinue() {
        if (state == 200) {
            lastKey = -4;
        }
    }

    /**
     * Reads LANG<n>.JUTF: the language name, then 31 UTF strings.
     */
    void loadLanguage(int menuIndex) {
        DataInputStream input;
        // load language
        strings = new String[31];
        try {
            input = new DataInputStream( getClass( ).getResourceAsStream( "/LANG" + menuIndex + ".JUTF" ) );
            // skip the language name
            input.readUTF( );

            for (int i = 0; i < strings.length; ++i) {
                strings[i] = input.readUTF( );
            }
            input.close( );
        } catch (Exception e) {
        }
        // do the wordwrapping of the long texts
        strings[strings.length - 1] = wrapText( strings[strings.length - 1], 0x7a, '|' );
        // The last three texts and text 17 are wrapped to 122 px (0x7a) so drawWrappedText can
        // show them; each gets a trailing '|'.
        strings[strings.length - 2] = wrapText( strings[strings.length - 2], 0x7a, '|' );
        strings[strings.length - 3] = wrapText( strings[strings.length - 3], 0x7a, '|' );
        strings[17] = wrapText( strings[17], 0x7a, '|' );
    }

    // Load *ALL* RecordStore data
    void loadSaveData() {
        // Records: 1 is the chosen language as one byte, 2 the high scores as name/int pairs, 3
        // the saved game as level, score and lastScore.
        int i;
        DataInputStream input;
        byte[] bytes;
        try {
            // load record store
            recordStore = RecordStore.openRecordStore( "CatsInLove", true );
            // if we don't have any records,
            if (recordStore.getNumRecords( ) < 1) {
                // either first run or
                // user wants to reinstall the game
                // read the number of supported languages
                Vector languages = new Vector( );
                input = null;
                try {
                    // The loop ends only by exception. When LANG<i> is missing the stream is null
                    // and readUTF throws, so languages holds LANG0 up to the first gap.
                    for (i = 0;; ++i) {
                        // load each and proceed
                        input = new DataInputStream( getClass( ).getResourceAsStream( "/LANG" + i + ".JUTF" ) );
                        // read the language's name
                        languages.addElement( input.readUTF( ) );
                        // close stream
                        input.close( );
                        input = null;
                    }
                } catch (Exception e) {
                    // save that array!
                    languageNames = new String[languages.size( )];
                    for (i = 0; i < languages.size( ); ++i) {
                        languageNames[i] = (String) ( languages.elementAt( i ) );
                    }
                    // go!
                    languages.removeAllElements( );
                    // cursor briefly counts the five placeholder rows, then is reset to 0 as the
                    // language cursor.
                    cursor = 5;
                    state = 0;
                    // create a fake high score place holder
                    for (i = 0; i < cursor; ++i) {
                        highScoreNames.addElement( "EMPTY" );
                        highScores.addElement( new Integer( 0 ) );
                    }
                    cursor = 0;
                }
            } else {
                // it's been installed once...
                // read what the user has picked as a language
                bytes = recordStore.getRecord( 1 );
                input = new DataInputStream( new ByteArrayInputStream( bytes ) );
                loadLanguage( input.readByte( ) );
                // close stream
                input.close( );
                input = null;
                bytes = null;
                // jump to the title screen
                state = 1;
                cursor = 255;
                // load highscores
                if ((bytes = recordStore.getRecord( 2 )) != null) {
                    // A record stored with no data comes back as null, which marks an empty high
                    // score or saved game record.
                    input = new DataInputStream( new ByteArrayInputStream( bytes ) );
                    bytes = null;
                    try {
                        // Reads pairs until the end of the data throws.
                        while (true) {
                            // read data
                            highScoreNames.addElement( input.readUTF( ) );
                            highScores.addElement( new Integer( input.readInt( ) ) );
                        }
                    } catch (Exception e) {
                    }
                    // close stream
                    input.close( );
                    input = null;
                }
                // did the user save the game?
                if ((bytes = recordStore.getRecord( 3 )) != null) {
                    input = new DataInputStream( new ByteArrayInputStream( bytes ) );
                    bytes = null;
                    // read data
                    level = input.readInt( );
                    score = input.readInt( );
                    lastScore = input.readInt( );

                    hasSave = true;
                    // The menu opens on continue.
                    menuIndex = 2;
                    restoredFromSave = true;
                    input = null;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes records 2 and 3, or empties them, then closes the store, so record calls after this
     * would throw. The shown code calls it only right before the MIDlet is destroyed.
     */
    public void saveRecords() {
        int i;
        ByteArrayOutputStream output;
        DataOutputStream dataOutput;
        byte[] recordData;
        try {
            if (highScoreNames.size( ) != 0) {
                // save high scores
                output = new ByteArrayOutputStream( );
                dataOutput = new DataOutputStream( output );
                // write data
                for (i = 0; i < highScoreNames.size( ); ++i) {
                    dataOutput.writeUTF( (String) ( highScoreNames.elementAt( i ) ) );
                    dataOutput.writeInt( ((Integer) highScores.elementAt( i )).intValue( ) );
                }
                // close stream
                dataOutput.close( );
                dataOutput = null;


                recordData = output.toByteArray( );
                recordStore.setRecord( 2, recordData, 0, recordData.length );

                recordData = null;


                output.close( );
                output = null;
            } else {
                // delete the record
                recordStore.setRecord( 2, new byte[0], 0, 0 );
            }
            // save game?
            if (hasSave) {
                // save
                output = new ByteArrayOutputStream( );
                dataOutput = new DataOutputStream( output );
                // write data
                dataOutput.writeInt( level );
                // Stores the score from before the current level, because continuing a loaded save
                // replays that level. E.g. 120 with 30 earned this level saves 90.
                dataOutput.writeInt( score - levelProgress );
                dataOutput.writeInt( lastScore );
                // close stream


                dataOutput.close( );



                recordData = output.toByteArray( );
                recordStore.setRecord( 3, recordData, 0, recordData.length );

                recordData = null;


                output.close( );
                output = null;
                dataOutput = null;
            } else {
                // delete the record
                recordStore.setRecord( 3, new byte[0], 0, 0 );
            }
            // close storing system
            recordStore.closeRecordStore( );
        } catch (Exception ex) {
        }
    }

    /**
     * -1 and -4 count as FIRE (8) without getGameAction. lastKey keeps the raw code so states can
     * tell the two apart.
     */
    protected void keyPressed(int key) {
        // convert to game action, if necessary
        if (key != -1 && key != -4) {
            try {
                // getGameAction throws IllegalArgumentException for an invalid key code.
                gameAction = this.getGameAction( key );
            } catch (IllegalArgumentException e) {
                // key without a game action
                gameAction = 0;
            }
        } else {
            gameAction = FIRE;
        }
        // save last key pressed
        lastKey = key;
    }

    /**
     * Any release clears both, so only a key still held keeps acting.
     */
    protected void keyReleased(int key) {
        gameAction = 0;
        lastKey = 0;
    }

    /**
     * Runs while gameThread refers to this thread, so reassigning gameThread ends it after the
     * current frame.
     */
    public void run() {
        // save thread
        Thread thread = Thread.currentThread( );
        long startTime;
        // short delay before the first frame
        try {
            Thread.sleep( 200 );
        } catch (Exception ex) {
        }
        // this is the main loop. the loop where the game logic and canvas updates
        // are called, as long as this is the game thread
        while (gameThread == thread) {
            // save time @ start
            startTime = System.currentTimeMillis( );
            // update everything
            try {
                // An exception in one frame is dropped so the loop keeps running.
                update( );
            } catch (Exception e) {
            }
            // dispatch frame
            limitFrameRate( thread, startTime );
        }
    }

    /**
     * One tick: either the screen transition or the current state's logic, then a synchronous
     * paint.
     */
    public void update() {
        int i;
        // incr frame counter
        ++frameCount;
        // handle screen transitions
        if (transitionSpeed != 0) {
            if (transitionSpeed > 0) {
                // on its way in
                transitionOffset += transitionSpeed;
                if (transitionOffset > 88) {
                    // just hit
                    transitionOffset = 88;
                    //
                    switch (nextState) {
                        // go game
                        case 199:
                            // init game engine, first game started
                            startLevel( true );
                            // The first call resets the run to level -1, and the second starts
                            // level 0.
                            startLevel( false );
                            // ready to receive commands after the transition?
                            nextState = 200;
                            break;
                        // level complete
                        case 201:
                            // save current score if we're not
                            // coming back from the name input
                            if (state != 399) {
                                // Skipped when coming back from the name input, since the picture
                                // and music are already in place.
                                lastScore = score;
                                //
                                state = 198;
                                // State 198 is shown only while the picture loads; it is
                                // overwritten with nextState right after the switch.
                                repaint( 0, 0, 0x84, 0xb0 );
                                serviceRepaints( );
                                // level complete picture
                                loadImage( images, 51, "levc" );
                                playMusic( "/s3.MID", 1 );
                            }
                            break;

                        case 202:
                            //
                            state = 198;
                            repaint( 0, 0, 0x84, 0xb0 );
                            serviceRepaints( );
                            // level lost picture
                            loadImage( images, 51, "levnc" );
                            playMusic( "/s4.MID", 1 );
                            break;
                        // next level
                        case 203:
                            images[51] = null;
                            // add a level
                            startLevel( false );
                            nextState = 200;
                            //
                            playMusic( "/s0.MID", -1 );
                            break;
                        // try again
                        case 204:
                            // Replays the same level: startLevel raises level back, and the score
                            // loses what this level had added.
                            images[51] = null;
                            // decr a level
                            --level;
                            // decr score
                            score -= levelProgress;
                            // add a level
                            startLevel( false );
                            nextState = 200;
                            //
                            playMusic( "/s0.MID", -1 );
                            break;
                        // high score input
                        case 399:
                            // reset name input
                            cursorPos = letterIndex = 0;
                            break;
                        // high score list
                        case 400:
                            // how to play
                        case 500:
                            // credits
                        case 800:
                            // reset the text scroll
                            cursor = 25;
                            phase = 176;
                            break;
                        case 666:
                            //
                            state = 198;
                            repaint( 0, 0, 0x84, 0xb0 );
                            serviceRepaints( );
                            // goodbye picture
                            loadImage( images, 51, "bye" );
                            break;
                        // Reached only after the exit screen. Records are written and the store
                        // closed before the MIDlet ends.
                        case 667:
                            saveRecords( );
                            midlet.destroyApp( false );
                            break;
                    }
                    // get ready!
                    state = nextState;
                    // invert scroll (off to the other direction)
                    transitionSpeed = -transitionSpeed;
                }
            } // on its way out
            else {
                transitionOffset += transitionSpeed;
                if (transitionOffset <= 0) {
                    // finally, we're there!
                    state = nextState;
                    // no more transition
                    transitionSpeed = 0;
                }
            }
            // empty command packet
            keyReleased( 0 );
        } else {
            // no transition required
            // our state machine
            switch (state) {
                // external language selector
                case 0:
                    // do we just NOT have a choice to pick?
                    if (languageNames.length < 2) {
                        // With a single language there is nothing to choose, so it is picked at
                        // once.
                        cursor = 0;
                        gameAction = FIRE;
                    }
                    // user moved up?
                    switch (gameAction) {
                        case UP:
                            // is the cursor still in the menu?
                            if (--cursor < 0) {
                                // we're on the top, so we move it to the bottom
                                cursor = languageNames.length - 1;
                            }
                            break;
                        case DOWN:
                            if (++cursor >= languageNames.length) {
                                cursor = 0;
                            }
                            break;
                        // element picked
                        case FIRE:
                            // load user's choice
                            loadLanguage( cursor );
                            // record it in our RMS file
                            try {
                                ByteArrayOutputStream output = new ByteArrayOutputStream( );
                                DataOutputStream dataOutput = new DataOutputStream( output );
                                // write data
                                dataOutput.writeByte( cursor );
                                // close stream
                                dataOutput.close( );
                                dataOutput = null;
                                byte[] recordData = output.toByteArray( );

                                // On a fresh store these three adds create records 1 (language
                                // byte), 2 (high scores) and 3 (saved game) in that order, which
                                // loadSaveData and saveRecords address by id.
                                recordStore.addRecord( recordData, 0, recordData.length );
                                recordData = null;

                                // reserve record for high scores
                                recordStore.addRecord( null, 0, 0 );
                                // reserve record for the saved game
                                recordStore.addRecord( null, 0, 0 );
                            } catch (Exception ex) {
                            }
                            // we don't need that anymore
                            languageNames = null;
                            // jump to the title screen
                            state = 1;
                            // 255 makes the boot fade start from white.
                            cursor = 255;
                            break;
                    }
                    // clean cmds
                    gameAction = lastKey = 0;
                    break;
                // boot logo fades
                case 1:
                    switch (phase) {
                        // Phase 0 darkens from 255 to 0 in 15 steps of 17, and the 16th tick sets
                        // exactly 0. Phase 1 brightens back to 255 the same way, phase 2 holds for
                        // 16 ticks, and phase 3 darkens again.
                        case 0:
                            // fade the screen to black
                            cursor -= 17;
                            // phase duration
                            ++phaseTimer;
                            // reset counter
                            if (phaseTimer == 16) {
                                phaseTimer = 0;
                                // reset brightness var
                                cursor = 0;
                                phase = 1;
                            }
                            break;
                        case 1:
                            // fade the logo area in
                            ++phaseTimer;
                            cursor += 17;
                            // reset phase timer
                            if (phaseTimer == 16) {
                                phaseTimer = 0;
                                cursor = 255;
                                phase = 2;
                            }
                            break;
                        // hold the logo
                        case 2:
                            ++phaseTimer;
                            if (phaseTimer == 16) {
                                phase = 3;
                                phaseTimer = 0;
                            }
                            break;
                        // fade out
                        case 3:
                            ++phaseTimer;
                            cursor -= 17;
                            if (cursor < 0) {
                                cursor = 0;
                            }
                            // After 18 ticks the next logo replaces images[0].
                            if (phaseTimer > 17) {
                                // load the next logo
                                loadImage( images, 0, "nicilogo" );
                                // continue
                                ++state;
                                phaseTimer = 0;
                            }
                            break;
                    }
                    break;
                // logo, then splash screen
                case 2:
                    try {
                        // These sleeps block the game thread, so nothing updates for 2.5 s.
                        Thread.sleep( 1500 );
                    } catch (Exception ex) {
                    }
                    loadImage( images, 0, "splash" );
                    repaint( 0, 0, 0x84, 0xb0 );
                    serviceRepaints( );

                    try {
                        Thread.sleep( 1000 );
                    } catch (Exception ex) {
                    }
                    playMusic( "/s0.MID", -1 );
                    // roll the splash up
                    ++state;
                    cursorPos = 0;
                    break;
                // splash rollup
                case 3:
                    cursorPos += 2;
                    // Stops once the splash top edge is at y 6 or above, where the menu draws the
                    // logo. For a 100 px tall image, 88 - 50 - cursorPos <= 6 needs cursorPos 32,
                    // which is 16 ticks.
                    if (88 - images[0].getHeight( ) / 2 - cursorPos <= 6) {
                        // go to the main menu
                        state = 10;
                        //
                    }
                    break;
                // Main Menu
                case 10:
                    // Menu entries run 0 to 8. Entries 1 and 4 are always skipped, and entry 2
                    // only appears with a saved game.
                    switch (menuIndex) {
                        // play
                        case 0:
                            if (gameAction == FIRE) {
                                // 1st level
                                nextState = 199;
                                transitionSpeed = 9;
                                // clean input
                                keyReleased( 0 );
                            }
                            break;
                        // continue
                        case 2:
                            if (gameAction == FIRE) {
                                // continue from where we left...
                                nextState = 200;
                                transitionSpeed = 9;
                                // did we just load the game?
                                if (restoredFromSave) {
                                    // then, discard current level state
                                    --level;
                                    // A save loaded at start holds the score from before its
                                    // level, so the level is replayed (--level, then startLevel
                                    // raises it back). A pause in the same run resumes exactly
                                    // where it stopped.
                                    startLevel( false );
                                    restoredFromSave = false;
                                }
                                // only allow this option once
                                // if the user wants to continue, make him pause & save
                                hasSave = false;
                                // The continue entry is gone now, so the menu goes back to play.
                                // Unless the player pauses again, the saved game is emptied on
                                // exit.
                                menuIndex = 0;
                                // clean input
                                keyReleased( 0 );
                            }
                            break;
                        // music on
                        case 3:
                            if (gameAction == FIRE) {
                                musicOn = !musicOn;
                                // clean input
                                keyReleased( 0 );
                                playMusic( "/s0.MID", -1 );
                            }
                            break;
                        // high scores
                        case 5:
                            if (gameAction == FIRE) {
                                nextState = 400;
                                transitionSpeed = 9;
                                gameAction = 0;
                            }
                            break;
                        // how to play
                        case 6:
                            if (gameAction == FIRE) {
                                nextState = 500;
                                gameAction = 0;
                                transitionSpeed = 9;
                            }
                            break;
                        // credits
                        case 7:
                            if (gameAction == FIRE) {
                                nextState = 800;
                                gameAction = 0;
                                transitionSpeed = 9;
                            }
                            break;
                        // exit
                        case 8:
                            if (gameAction == FIRE) {
                                gameAction = 0;
                                nextState = 666;
                                transitionSpeed = 9;
                            }
                            break;
                    }
                    // next menu entry
                    if (gameAction == RIGHT) {
                        if (menuIndex == 8) {
                            menuIndex = 0;
                        } else {
                            ++menuIndex;
                        }
                        // skip 1
                        if (menuIndex == 1) {
                            // The skips are checked in increasing order so they chain: from 0,
                            // entry 1 moves to 2 and, without a save, on to 3.
                            ++menuIndex;
                        }
                        // cont. is optional
                        if (menuIndex == 2 &&
                                !hasSave) {
                            ++menuIndex;
                        }
                        // skip 4
                        if (menuIndex == 4) {
                            ++menuIndex;
                        }
                        // clean input
                        keyReleased( 0 );
                    }
                    // previous menu entry
                    if (gameAction == LEFT) {
                        if (menuIndex == 0) {
                            menuIndex = 8;
                        } else {
                            --menuIndex;
                        }
                        // skip 4
                        if (menuIndex == 4) {
                            // Checked in decreasing order for the same reason.
                            --menuIndex;
                        }
                        // cont. is opt.
                        if (menuIndex == 2 &&
                                !hasSave) {
                            --menuIndex;
                        }
                        // skip 1
                        if (menuIndex == 1) {
                            --menuIndex;
                        }
                        // clean input
                        keyReleased( 0 );
                    }
                    break;
                // game
                case 200:
                    // -4 pauses: back to the menu with continue selected and the game kept.
                    if (lastKey == -4) {
                        nextState = 10;
                        menuIndex = 2;
                        transitionSpeed = 9;
                        // clean cmds
                        keyReleased( 0 );
                        // we can continue right now
                        hasSave = true;
                        break;
                    }
                    // Once spawnsLeft is -1 every throw is out, and the level ends when no pool
                    // has an active slot.
                    updateSprites( );
                    // check spawning,
                    // we finished this level only if
                    // 1. the enemy doesn't have any spawns left
                    // 2. no object is left on screen
                    if (spawnsLeft == -1) {
                        // let's see if there aren't any objects left
                        boolean noObjectsLeft = true;
                        // falling objects
                        for (i = 0; i < fallingObjects.length; ++i) {
                            if (fallingObjects[i][0] >= 0) {
                                noObjectsLeft = false;
                                break;
                            }
                        }
                        // flying objects
                        if (noObjectsLeft) {
                            for (i = 0; i < flyingObjects.length; ++i) {
                                if (flyingObjects[i][0] >= 0) {
                                    noObjectsLeft = false;
                                    break;
                                }
                            }
                        }
                        // projectiles
                        if (noObjectsLeft) {
                            for (i = 0; i < projectiles.length; ++i) {
                                if (projectiles[i][0] >= 0) {
                                    noObjectsLeft = false;
                                    break;
                                }
                            }
                        }
                        // and effects!
                        if (noObjectsLeft) {
                            for (i = 0; i < effects.length; ++i) {
                                if (effects[i][0] >= 0) {
                                    noObjectsLeft = false;
                                    break;
                                }
                            }
                        }
                        // to the next level, if we're done
                        if (noObjectsLeft) {
                            // the level is complete with at least 75% of its progress
                            if (levelProgress >= ( totalProgress >> 1 ) + ( totalProgress >> 2 )) {
                                // officially done
                                nextState = 201;
                                // Passing needs 75% of totalProgress, e.g. 100 gives 50 + 25 = 75.
                                nameFromMenu = 1;
                            } else {
                                // try again?
                                nextState = 202;
                            }
                            transitionSpeed = 9;
                            // clean input
                            keyReleased( 0 );
                        }
                    }
                    break;


                // next level
                case 201:
                    if (lastKey == -4) {
                        // go to the next level
                        nextState = 203;
                        transitionSpeed = 9;
                        // clean cmds
                        keyReleased( 0 );
                        break;
                    }
                    // did we get on the high scores list? enter name
                    if (lastKey == -1 &&
                            lastScore > 0) {
                        // Name entry is offered only if lastScore > 0, and it is set to -1 after
                        // entry so each result is entered once. nameFromMenu 0 returns here after
                        // the entry; 1 goes to the menu.
                        nextState = 399;
                        transitionSpeed = 9;
                        // come back here after the name input
                        nameFromMenu = 0;
                        // clean input
                        keyReleased( 0 );
                    }
                    break;
                // game lost
                case 202:
                    if (lastKey == -4) {
                        // try the level again
                        nextState = 204;
                        transitionSpeed = 9;
                        // clean input
                        keyReleased( 0 );
                        break;
                    }
                    // name input or back to the main menu
                    if (lastKey == -1) {
                        if (lastScore <= 0) {
                            nextState = 10;
                        } else {
                            nextState = 399;
                            // go to the main menu after the name input
                            nameFromMenu = 1;
                        }
                        transitionSpeed = 9;
                        // clean cmds
                        keyReleased( 0 );
                    }
                    break;

                // high score name input
                case 399:
                    // control
                    switch (gameAction) {
                        // gameAction stays set while a key is held, so acting only on even ticks
                        // limits cycling to 7.5 steps per second.
                        case UP:
                            // only act every other frame
                            if ((frameCount & 1) == 1) {
                                break;
                            }
                            // cycle through the letters
                            if (--letterIndex < 0) {
                                // strings[length - 4] is the set of letters to pick from.
                                letterIndex = strings[strings.length - 4].length( ) - 1;
                            }
                            nameBuffer.setCharAt( cursorPos, strings[strings.length - 4].charAt( letterIndex ) );
                            break;
                        case LEFT:
                            // only act every other frame
                            if ((frameCount & 1) == 1) {
                                break;
                            }
                            // left
                            if (--cursorPos < 0) {
                                cursorPos = nameBuffer.length( ) - 1;
                            }
                            // Resyncs letterIndex to the character now under the cursor. If it is
                            // not among the letters, letterIndex keeps its old value.
                            tempValue = nameBuffer.charAt( cursorPos );
                            for (i = 0; i < strings[strings.length - 4].length( ); ++i) {
                                if (strings[strings.length - 4].charAt( i ) == tempValue) {
                                    letterIndex = i;
                                    break;
                                }
                            }
                            break;
                        case RIGHT:
                            // only act every other frame
                            if ((frameCount & 1) == 1) {
                                break;
                            }
                            // right
                            if (++cursorPos >= nameBuffer.length( )) {
                                cursorPos = 0;
                            }
                            tempValue = nameBuffer.charAt( cursorPos );
                            for (i = 0; i < strings[strings.length - 4].length( ); ++i) {
                                if (strings[strings.length - 4].charAt( i ) == tempValue) {
                                    letterIndex = i;
                                    break;
                                }
                            }
                            break;
                        case DOWN:
                            // only act every other frame
                            if ((frameCount & 1) == 1) {
                                break;
                            }
                            // cycle through the letters
                            if (++letterIndex >= strings[strings.length - 4].length( )) {
                                letterIndex = 0;
                            }
                            nameBuffer.setCharAt( cursorPos, strings[strings.length - 4].charAt( letterIndex ) );
                            break;
                        case FIRE:
                            // save user's score in high score box
                            tempValue = 0;
                            if (highScores.size( ) == 0) {
                                highScoreNames.addElement( nameBuffer.toString( ) );
                                highScores.addElement( new Integer( lastScore ) );
                            } else {
                                // tempValue counts scores at or above lastScore, so a tie goes
                                // below the existing ones and the list stays descending.
                                for (i = 0; i < highScores.size( ) &&
                                        ((Integer) ( highScores.elementAt( i ) )).intValue( ) >= lastScore; ++i) {
                                    ++tempValue;
                                }
                                // tempValue = index where the score goes to
                                highScoreNames.insertElementAt( nameBuffer.toString( ), tempValue );
                                highScores.insertElementAt( new Integer( lastScore ), tempValue );
                                // kill last place if list is full
                                if (highScoreNames.size( ) == 6) {
                                    // At most five entries are kept; a score lower than all five
                                    // is inserted at 5 and removed at once.
                                    highScoreNames.removeElementAt( 5 );
                                    highScores.removeElementAt( 5 );
                                }
                            }
                            lastScore = -1;
                            // back to the level complete screen?
                            if (nameFromMenu != 1) {
                                nextState = 201;
                            } // no, to the main menu
                            else {
                                nextState = 10;
                                nameFromMenu = 0;
                            }
                            transitionSpeed = 9;
                            keyReleased( 0 );
                            break;
                    }
                    break;
                // high scores
                case 400:
                    if (lastKey == -4) {
                        // got scores? show the code
                        if (highScoreNames.size( ) > 0 &&
                                ((Integer) ( highScores.elementAt( 0 ) )).intValue( ) != 0) {
                            // The code screen needs a non-zero best score.
                            nextState = 401;
                            transitionSpeed = 9;
                        }

                        keyReleased( 0 );
                        break;
                    }
                    // control
                    if (gameAction == FIRE) {
                        nextState = 10;
                        gameAction = 0;
                        transitionSpeed = 9;
                        // clean
                        keyReleased( 0 );
                    }
                    break;

                // high score code
                case 401:
                    // get code
                    if (codeText == null) {
                        // generate code
                        codeText = buildScoreCode( ((Integer) ( highScores.elementAt( 0 ) )).intValue( ) );
                        keyReleased( 0 );
                        break;
                    }
                    if (lastKey == -4) {
                        codeText = null;
                        nextState = 400;
                        transitionSpeed = 9;
                        // clean cmds
                        keyReleased( 0 );
                    }
                    break;

                // how to
                case 500:
                    // credits
                case 800:
                    switch (gameAction) {
                        // scroll control
                        // up
                        case UP:
                            // still has text offscreen?
                            if (cursor < 25) {
                                // cursor is the text's top y, starting at 25, and scrolling up
                                // stops at that start.
                                cursor += font.getLineHeight( );
                            }
                            break;
                        // down
                        case DOWN:
                            // bottom reached?
                            if (phase + font.getLineHeight( ) > 176 - font.getLineHeight( )) {
                                // phase is the text bottom returned by drawWrappedText in the last
                                // paint. Scrolling down is allowed while the text still reaches
                                // into the bottom band, and phase is set to 176 on entry so the
                                // first tick allows it.
                                cursor -= font.getLineHeight( );
                            }
                            break;
                        case FIRE:
                            nextState = 10;
                            keyReleased( 0 );
                            transitionSpeed = 9;
                            break;
                    }
                    break;

                // exit screen
                case 666:
                    repaint( 0, 0, 0x84, 0xb0 );
                    serviceRepaints( );

                    try {
                        Thread.sleep( 3000 );
                    } catch (Exception ex) {
                    }

                    nextState = 667;
                    transitionSpeed = 9;
                    break;
            }
        }
        // force drawing
        repaint( 0, 0, 0x84, 0xb0 );
        // serviceRepaints returns only after paint has run, so paint and update never overlap and
        // can share the static scratch fields. For example, phase carries the text bottom from
        // paint to the scroll check.
        serviceRepaints( );
    }

    /**
     * The score is right-aligned at x 131 plus the shake offset.
     */
    final void drawHud(Graphics g) {
        font.drawNumber( g, score, 0x83 + ( scrollX >> 10 ), 1 + ( scrollY >> 10 ), Graphics.TOP | Graphics.RIGHT );
        // how many more to go?
        if (spawnsLeft > 0) {
            // spawnsLeft is -1 once all throws are out, and that shows as 0.
            font.drawNumber( g, spawnsLeft, 1, 1, Graphics.TOP | Graphics.LEFT );
        } // spawns are over (counter is -1)
        else {
            font.drawNumber( g, 0, 1, 1, Graphics.TOP | Graphics.LEFT );
        }
        // combo active
        if (comboTimer > 0 &&
                ((frameCount % 8) < 4)) {
            // Combo and double score texts share a spot and blink in opposite halves of each
            // 8-tick cycle, so both can show without overlapping.
            font.drawString( g, strings[11], 66, 88 - font.getLineHeight( ), Graphics.TOP | Graphics.HCENTER );
        }
        // double score
        if (doubleScoreTimer > 0 &&
                frameCount % 8 > 3) {
            font.drawString( g, strings[13], 66, 88 - font.getLineHeight( ), Graphics.HCENTER | Graphics.BOTTOM );
        }
        // level progress
        if (bonusTimer > 0 &&
                frameCount % 8 < 4) {
            font.drawString( g, strings[14], 66, 88, Graphics.TOP | Graphics.HCENTER );
        }
    }

    /** Draws the current game state. */
    public void paint(Graphics g) {
        String menu = null;
        switch (state) {
            // language selector
            case 0:
                g.setColor( 0xffffff );
                g.fillRect( 0, 0, 0x84, 0xb0 );

                int spacing = font.getLineHeight( );
                // top
                int alignY = ( 176 - spacing * languageNames.length ) / 2;

                for (int i = 0; i < languageNames.length; ++i) {
                    // list languages in the center of the screen
                    font.drawString( g, languageNames[i], 66, alignY + i * spacing, Graphics.HCENTER | Graphics.TOP );
                    // draw arrows aside selected element
                    if (cursor == i &&
                            frameCount % 6 < 3) {
                        g.drawImage( images[28], 0x42 - font.stringWidth( languageNames[i] ) / 2 - 2, alignY + i * spacing + font.getHeight( ) / 2, Graphics.RIGHT | Graphics.VCENTER );
                        g.drawImage( images[27], 0x42 + font.stringWidth( languageNames[i] ) / 2 + 2, alignY + i * spacing + font.getHeight( ) / 2, Graphics.LEFT | Graphics.VCENTER );
                    }
                }

                break;
            // logo fades
            case 1:
                switch (phase) {
                    // go dark
                    case 0:
                        g.setColor( cursor, cursor, cursor );
                        g.fillRect( 0, 0, 0x84, 0xb0 );
                        break;

                    // go bright
                    case 1:
                        g.setColor( cursor, cursor, cursor );
                        g.fillRect( ( 0x84 - images[0].getWidth( ) ) / 2, ( 176 - images[0].getHeight( ) ) / 2, images[0].getWidth( ), images[0].getHeight( ) );

                        g.drawImage( images[0], ( 0x84 - images[0].getWidth( ) ) / 2, ( 176 - images[0].getHeight( ) ) / 2, Graphics.TOP | Graphics.LEFT );
                        break;
                    // fade out
                    case 3:
                        g.setColor( cursor, cursor, cursor );
                        g.fillRect( ( 0x84 - images[0].getWidth( ) ) / 2, ( 176 - images[0].getHeight( ) ) / 2, images[0].getWidth( ), images[0].getHeight( ) );

                        g.drawImage( images[0], ( 0x84 - images[0].getWidth( ) ) / 2, ( 176 - images[0].getHeight( ) ) / 2, Graphics.TOP | Graphics.LEFT );
                        break;
                }
                break;
            // logo / splash
            case 2:
                g.setColor( 0xffffff );
                g.fillRect( 0, 0, 0x84, 0xb0 );
                g.drawImage( images[0], 66, 88, Graphics.VCENTER | Graphics.HCENTER );
                break;
            // splash roll
            case 3:
                g.setColor( 0xffffff );
                g.fillRect( 0, 0, 0x84, 0xb0 );
                g.drawImage( images[0], 66, 88 - cursorPos, Graphics.VCENTER | Graphics.HCENTER );
                break;
            // main menu
            case 10:
                // menu background
                g.setColor( 0xffffff );
                g.fillRect( 0, 0, 0x84, 0xb0 );

                // logo on top
                g.drawImage( images[0], 0x42, 6, Graphics.HCENTER | Graphics.TOP );

                // no menu text during screen transitions
                if (transitionSpeed != 0) {
                    break;
                }

                switch (menuIndex) {
                    // play
                    case 0:
                        menu = strings[0];
                        break;
                    // continue
                    case 2:
                        menu = strings[1];
                        break;
                    // music on/off
                    case 3:
                        menu = strings[2];
                        if (!musicOn) {
                            menu += strings[9];
                        } else {
                            menu += strings[8];
                        }
                        break;
                    // effects on/off
                    case 4:
                        menu = strings[3];
                        if (!musicOn) {
                            menu += strings[9];
                        } else {
                            menu += strings[8];
                        }
                        break;
                    // high scores
                    case 5:
                        menu = strings[4];
                        break;
                    // how to play
                    case 6:
                        menu = strings[5];
                        break;
                    // credits
                    case 7:
                        menu = strings[6];
                        break;
                    // exit
                    case 8:
                        menu = strings[7];
                        break;
                }
                // draw the centered text
                font.drawString( g, menu, 0x42, 161, Graphics.BOTTOM | Graphics.HCENTER );
                // flashing arrows
                if (frameCount % 10 < 5) {
                    // left arrow
                    g.drawImage( images[27], 8, 161 - font.getHeight( ) / 2, Graphics.VCENTER | Graphics.HCENTER );
                    // right arrow
                    g.drawImage( images[28], 124, 161 - font.getHeight( ) / 2, Graphics.VCENTER | Graphics.HCENTER );
                }
                // & the bottom icon
                g.drawImage( images[1], 0x42, 176 - 2, Graphics.HCENTER | Graphics.BOTTOM );

                if (hasSave) {
                    font.drawString( g, strings[10], 0x42, 88, Graphics.HCENTER | Graphics.TOP );
                }
                break;
            case 198:
                // loading screen behind the transition
                g.setColor( 0 );
                g.fillRect( 0, 0, 0x84, 0xb0 );
                // lettering
                g.setColor( 0xffffff );
                font.drawString( g, strings[12], 66, 132, Graphics.TOP | Graphics.HCENTER );
                g.setClip( 0, transitionOffset, 0x84, 0xb0 - transitionOffset * 2 );
                break;
            // game state
            case 200:
                // game back
                g.drawImage( images[2], 0, 0, Graphics.TOP | Graphics.LEFT );
                // draw game contents
                drawSprites( g );
                if (transitionSpeed != 0) {
                    break;
                }
                // quick pause button
                g.drawImage( images[30], 0x82, 176 - 2, Graphics.BOTTOM | Graphics.RIGHT );
                // hud
                drawHud( g );

                break;
            // level complete
            case 201:
                g.setColor( 0xffffff );
                g.fillRect( 0, 0, 0x84, 0xb0 );
                // level complete picture
                if (images[51] != null) {
                    g.drawImage( images[51], 0x42, 88, Graphics.VCENTER | Graphics.HCENTER );
                }
                // level complete text blink y/n
                if (frameCount % 8 < 4) {
                    font.drawString( g, strings[15], 0x42, 88 - font.getLineHeight( ), Graphics.TOP | Graphics.HCENTER );
                    // level number
                    font.drawNumber( g, level + 1, 0x42, 88, Graphics.TOP | Graphics.HCENTER );
                    // complete
                    font.drawString( g, strings[16], 0x42, 88 + font.getLineHeight( ), Graphics.TOP | Graphics.HCENTER );
                }
                // press...
                font.drawString( g, strings[20], 0x83, 176 - 1, Graphics.BOTTOM | Graphics.RIGHT );
                if (lastScore > 0) {
                    font.drawString( g, strings[4], 1, 176 - 1, Graphics.BOTTOM | Graphics.LEFT );
                }
                break;
            // lose!
            case 202:
                g.setColor( 0xffffff );
                g.fillRect( 0, 0, 0x84, 0xb0 );
                if (images[51] != null) {
                    g.drawImage( images[51], 0x42, 88, Graphics.VCENTER | Graphics.HCENTER );
                }

                // text here
                if (frameCount % 8 < 4) {
                    drawWrappedText( g, strings[17], 0x42, 88, 0, 176 );
                }
                font.drawString( g, strings[19], 0x83, 176 - 1, Graphics.BOTTOM | Graphics.RIGHT );
                // continue
                font.drawString( g, strings[25], 1, 176 - 1, Graphics.BOTTOM | Graphics.LEFT );
                break;

            // high score name input
            case 399:
                // background
                g.setColor( 0xb41234 );
                g.fillRect( 0, 0, 0x84, 0xb0 );
                g.setColor( 0xffffff );
                // rectangle of the whole area
                g.drawRect( 0, 0, 0x83, 0xaf );
                // you scored
                font.drawString( g, strings[23], 66, 6, Graphics.TOP | Graphics.HCENTER );
                tempValue = 6 + font.getLineHeight( );
                font.drawString( g, strings[21], 66, tempValue, Graphics.TOP | Graphics.HCENTER );
                // score
                tempValue += font.getLineHeight( );
                if (lastScore >= 0) {
                    font.drawNumber( g, lastScore, 66, tempValue, Graphics.TOP | Graphics.HCENTER );
                }
                tempValue += font.getLineHeight( );
                font.drawString( g, strings[22], 66, tempValue, Graphics.TOP | Graphics.HCENTER );
                // the name input box
                tempValue += font.getLineHeight( ) * 2;
                // Letters sit on a fixed grid of 'W' widths, centered as if all eight were 'W', so
                // the name does not shift as letters change.
                textX = ( 0x84 - font.stringWidth( "WWWWWWWW" ) ) / 2;
                int length = nameBuffer.length( );
                // letter "W" is the widest of them all
                int letterWidth = font.charWidth( 'W' );
                // draw the name
                for (int x = 0; x < length; ++x) {
                    font.drawChar( g, nameBuffer.charAt( x ), textX + letterWidth * x, tempValue, Graphics.TOP | Graphics.LEFT );
                }
                font.drawString( g, strings[20], 0x83, 176 - 1, Graphics.BOTTOM | Graphics.RIGHT );
                // letter selection arrows
                // up
                g.drawImage( images[29], textX + font.charWidth( 'W' ) * cursorPos + font.charWidth( nameBuffer.charAt( cursorPos ) ) / 2, tempValue - font.getLineHeight( ) / 2, Graphics.HCENTER | Graphics.VCENTER );
                // down
                g.drawImage( images[30], textX + font.charWidth( 'W' ) * cursorPos + font.charWidth( nameBuffer.charAt( cursorPos ) ) / 2, tempValue + font.getLineHeight( ) + font.getLineHeight( ) / 2, Graphics.HCENTER | Graphics.VCENTER );
                break;
            // high scores
            case 400:
                // background
                g.setColor( 0xb41234 );
                g.fillRect( 0, 0, 0x84, 0xb0 );
                g.setColor( 0xffffff );
                // rectangle of the whole area
                g.drawRect( 0, 0, 0x83, 0xaf );
                // nothing more during transitions
                if (transitionSpeed != 0) {
                    break;
                }
                // title
                font.drawString( g, strings[4], 66, 6, Graphics.TOP | Graphics.HCENTER );
                // row spacing
                int rowHeight = font.getLineHeight( ) + 1;
                for (int i = 0; i < highScoreNames.size( ); ++i) {
                    // ranking place
                    font.drawString( g, ( i + 1 ) + " " + highScoreNames.elementAt( i ), 5, 6 + rowHeight + i * rowHeight, Graphics.TOP | Graphics.LEFT );
                    // score
                    font.drawString( g, ((Integer) highScores.elementAt( i )).toString( ), 0x7f, 6 + rowHeight + i * rowHeight, Graphics.TOP | Graphics.RIGHT );
                }
                font.drawString( g, strings[20], 1, 176 - 1, Graphics.BOTTOM | Graphics.LEFT );
                if (( (Integer) ( highScores.elementAt( 0 ) ) ).intValue( ) != 0) {
                    // get code
                    font.drawString( g, strings[26], 0x83, 176 - 1, Graphics.BOTTOM | Graphics.RIGHT );
                }
                break;
            // score code
            case 401:
                // background
                g.setColor( 0xb41234 );
                g.fillRect( 0, 0, 0x84, 0xb0 );
                g.setColor( 0xffffff );
                // rectangle of the whole area
                g.drawRect( 0, 0, 0x83, 0xaf );
                // explanation text
                cursor = drawWrappedText( g, strings[strings.length - 3], 66, 5, 0, 176 );
                // cursor holds the y below the explanation text.
                if (codeText != null) {
                    // score
                    font.drawString( g, strings[3] + ((Integer) highScores.elementAt( 0 )).intValue( ), 66, cursor + font.getLineHeight( ) / 2, Graphics.TOP | Graphics.HCENTER );
                    // code
                    font.drawString( g, strings[24] + codeText, 66, cursor + font.getLineHeight( ) / 2 + font.getLineHeight( ), Graphics.TOP | Graphics.HCENTER );
                }
                font.drawString( g, strings[20], 0x83, 176 - 1, Graphics.BOTTOM | Graphics.RIGHT );
                break;
            // how to play
            case 500:
                // credits
            case 800:
                // background
                g.setColor( 0xb41234 );
                g.fillRect( 0, 0, 0x84, 0xb0 );

                // nothing more during transitions
                if (transitionSpeed != 0) {
                    break;
                }
                // pick the text
                if (state == 500) {
                    menu = strings[strings.length - 2];
                } else if (state == 800) {
                    menu = strings[strings.length - 1];
                }
                // phase keeps the text's bottom y for the scroll check in update.
                phase = drawWrappedText( g, menu, 0x42, cursor, 6 + font.getLineHeight( ), 176 - font.getLineHeight( ) );
                // cover the text at top + bottom
                g.setColor( 0xb41234 );
                // Bands under the title and footer hide scrolled text there.
                g.fillRect( 0, 0, 0x84, 6 + font.getLineHeight( ) );
                g.fillRect( 0, 176 - font.getLineHeight( ), 0x84, font.getLineHeight( ) );
                // draw white border
                g.setColor( 0xffffff );
                g.drawRect( 0, 0, 0x83, 0xaf );

                // draw the appropriate menu title
                if (state == 500) {
                    menu = strings[5];
                } else if (state == 800) {
                    menu = strings[6];
                }
                font.drawString( g, menu, 0x42, 6, Graphics.TOP | Graphics.HCENTER );

                // scroll arrows at the bottom
                if (cursor < 25) {
                    // up
                    g.drawImage( images[29], 0x42 - 5, 176 + 3 - 8, Graphics.VCENTER | Graphics.HCENTER );
                }
                if (phase + font.getLineHeight( ) > 176 - font.getLineHeight( )) {
                    // down
                    g.drawImage( images[30], 0x42 + 5, 176 + 3 - 8, Graphics.VCENTER | Graphics.HCENTER );
                }
                font.drawString( g, strings[20], 0x83, 176 - 1, Graphics.BOTTOM | Graphics.RIGHT );
                break;

            case 666:
                g.setColor( 0xffffff );
                g.fillRect( 0, 0, 0x84, 0xb0 );
                g.drawImage( images[51], 0x42, 88, Graphics.HCENTER | Graphics.VCENTER );
                break;
        }

        // Bars of height transitionOffset from top and bottom meet at 88 and cover the 176 px
        // screen. State 198 is left out because the loading screen is the covered view.
        if (transitionSpeed != 0 &&
                state != 198) {
            g.setColor( 0 );
            // TOP ( >= 0)
            g.fillRect( 0, 0, 132, transitionOffset );
            // BOTTOM
            g.fillRect( 0, 176 - transitionOffset, 132, transitionOffset );
        }
    }

    /**
     * Per-tick play logic: timers, shake decay, player and enemy, then every active slot of the
     * four pools by its command in [6].
     */
    final void updateSprites() {
        int x, j, i = 0;
        int[][] sprites;
        // the timers count down every frame
        if (comboTimer > 0) {
            --comboTimer;
        }
        if (doubleScoreTimer > 0) {
            --doubleScoreTimer;
        }
        if (bonusTimer > 0) {
            --bonusTimer;
        }
        // let the screen shake settle down
        if (scrollX != 0) {
            // Shake decays by 1 px (1024) per tick towards 0, and a remainder below 1 px snaps to
            // 0.
            if (scrollX >= 1024) {
                scrollX -= 1024;
            } else if (scrollX <= -1024) {
                scrollX += 1024;
            } else {
                scrollX = 0;
            }
        }
        if (scrollY != 0) {
            if (scrollY <= -1024) {
                scrollY += 1024;
            } else if (scrollY >= 1024) {
                scrollY -= 1024;
            } else {
                scrollY = 0;
            }
        }
        // player/enemy AI update
        updatePlayer( );
        updateEnemy( );
        // misc. object update (moving/rotating objects)
        sprites = null;
        for (i = 0; i < 4; ++i) {
            // get the correct array to process
            switch (i) {
                case 0:
                    sprites = fallingObjects;
                    break;
                case 1:
                    sprites = flyingObjects;
                    break;
                case 2:
                    sprites = projectiles;
                    break;
                case 3:
                    sprites = effects;
                    break;
            }
            // start parsing
            for (j = 0; j < sprites.length; ++j) {
                if (sprites[j][0] > -1) {
                    switch (sprites[j][6]) {
                        // falling
                        case 201:
                        // flying
                        case 202:
                        // projectile
                        case 203:
                            // moving down?
                            if (sprites[j][9] > 0) {
                                // For falling kinds, [10] marks the ground hit as handled. The
                                // debris therefore spawns only once, while the object keeps
                                // falling until it is 208 px down and is cleared.
                                sprites[j][3] += sprites[j][9];

                                // hit the ground?
                                if (sprites[j][10] == 0 &&
                                        sprites[j][3] > 176 << 10) {
                                    // the projectile releases its orbiting pieces
                                    if (sprites[j][6] == 203) {
                                        for (x = 0; x < effects.length; ++x) {
                                            if (effects[x][0] != -1) {
                                                if (effects[x][6] == 211 &&
                                                        effects[x][7] == j) {
                                                    // let them fall
                                                    effects[x][6] = 212;
                                                    effects[x][8] = randomInt( 8192 ) - 4096;
                                                    effects[x][9] = ( -sprites[j][9] >> 1 ) - randomInt( sprites[j][9] >> 2 );
                                                }
                                            }
                                        }
                                    } // impact smoke
                                    else {
                                        // Debris gets a sideways speed of -4 to +4 px per tick and
                                        // bounces up with half the fall speed minus a random part.
                                        // It starts at 174 px so the bounds check of the caltrop
                                        // case does not drop it on its first tick.
                                        addSprite( effects, 18, sprites[j][2], 174 << 10, Graphics.VCENTER | Graphics.HCENTER, 0, 212, 0, randomInt( 8192 ) - 4096, ( -sprites[j][9] >> 1 ) - randomInt( sprites[j][9] >> 1 ), 0, 0 );
                                        addSprite( effects, 18, sprites[j][2], 174 << 10, Graphics.VCENTER | Graphics.HCENTER, 0, 212, 0, randomInt( 8192 ) - 4096, ( -sprites[j][9] >> 1 ) - randomInt( sprites[j][9] >> 1 ), 0, 0 );
                                    }
                                    // ground hit handled
                                    sprites[j][10] = 1;
                                } // has fallen out of the screen
                                else if (sprites[j][3] > ( 208 << 10 )) {
                                    // discard this falling object
                                    clearSprite( sprites[j] );
                                } // check collision with the player
                                else {
                                    boolean hit = isInTarget( sprites[j] );
                                    // projectiles are also checked half a step back
                                    if (sprites[j][6] == 203 && !hit) {
                                        // A fast object moves several pixels per tick and can jump
                                        // over the thin hit band. Testing the midpoint between its
                                        // last two positions as well catches that; e.g. at 8008
                                        // per tick (about 7.8 px) the extra test sits about 3.9 px
                                        // back. The position is restored right after.
                                        sprites[j][3] -= sprites[j][9] >> 1;
                                        hit = isInTarget( sprites[j] );
                                        sprites[j][3] += sprites[j][9] >> 1;
                                    }
                                    if (hit) {
                                        // Falling objects add 1 point at once. The others send a
                                        // popup worth 5 or 10 (its [7]) towards (119, 5) px next
                                        // to the score, and the points are added only when it
                                        // arrives.
                                        switch (sprites[j][6]) {
                                            case 201:
                                                addProgress( 1 );
                                                break;
                                            case 202:
                                                // throw a score popup upwards
                                                computeVelocity( sprites[j][2], sprites[j][3], 119 << 10, 5 << 10 );
                                                addSprite( projectiles, 45, sprites[j][2], sprites[j][3], Graphics.HCENTER | Graphics.VCENTER, 0, 210, 5, 0, velocityY << 2, 0, 0 );
                                                break;
                                            case 203:
                                                // throw a score popup upwards
                                                computeVelocity( sprites[j][2], sprites[j][3], 119 << 10, 5 << 10 );
                                                // The popup takes another slot of the same pool
                                                // while slot j is still active, so tempValue differs
                                                // from j. Its [11] = 1 makes the popup release the
                                                // pieces when it arrives.
                                                tempValue = addSprite( projectiles, 46, sprites[j][2], sprites[j][3], Graphics.HCENTER | Graphics.VCENTER, 0, 210, 10, 0, velocityY << 2, 0, 1 );
                                                // the orbiting pieces follow the popup, or
                                                // fall when the pool had no slot for it
                                                for (x = 0; x < effects.length; ++x) {
                                                    if (effects[x][0] != -1) {
                                                        if (effects[x][6] == 211 &&
                                                                effects[x][7] == j) {
                                                            effects[x][7] = tempValue;
                                                            if (tempValue == -1) {
                                                                effects[x][6] = 212;
                                                            }
                                                        }
                                                    }
                                                }
                                                break;
                                        }
                                        // player anim feedback
                                        playerSprite[1] = 39;
                                        playerSprite[6] = 2;
                                        // discard object
                                        clearSprite( sprites[j] );
                                    }
                                }

                            } // moving up
                            else {
                                // Thrown objects start with a negative speed and rise first. Past
                                // 32 px above the screen they turn and fall at the same speed from
                                // a random x of 13 to 118 px.
                                sprites[j][3] += sprites[j][9];
                                // reached the scr top (!!)
                                if (sprites[j][3] < -( 32 << 10 )) {
                                    // invert speed
                                    sprites[j][9] = -sprites[j][9];
                                    // randomize x placement
                                    sprites[j][2] = ( randomInt( 106 ) + 13 ) << 10;

                                    // spawn the orbiting pieces
                                    if (sprites[j][6] == 203) {
                                        // Roughly a third each: all pieces orbit one way (below
                                        // 340), all the other way (below 680), or they alternate
                                        // piece by piece. cursor and cursorPos are scratch here;
                                        // the screens that read them set them again on entry.
                                        tempValue = randomInt( 1024 );
                                        if (tempValue < 340) {
                                            cursor = 1;
                                        } else if (tempValue < 680) {
                                            cursor = -1;
                                        }
                                        // cursorPos steps by 6 through the 36-entry arc tables,
                                        // giving six pieces a sixth of the table apart.
                                        for (x = 0, cursorPos = 0; x < 6; ++x, cursorPos += 6) {
                                            if (tempValue >= 680) {
                                                if (( x & 1 ) == 1) {
                                                    cursor = 1;
                                                } else {
                                                    cursor = -1;
                                                }
                                            }
                                            // For an orbiting piece, [7] holds the owner's slot j,
                                            // [8] the arc index and [9] the step (+1 or -1) taken
                                            // each tick.
                                            addSprite( effects, 18, sprites[j][2] + arcOffsetX[cursorPos], sprites[j][3] + arcOffsetY[cursorPos], Graphics.VCENTER | Graphics.HCENTER, 0, 211, j, cursorPos, cursor, 0, 0 );
                                        }
                                    }
                                }
                            }

                            // & animate every 4 frames
                            if (( frameCount & 3 ) == 1) {
                                // On ticks where frameCount % 4 == 1, toggles between the two
                                // frames stored in [7] and [8] at spawn.
                                if (sprites[j][1] == sprites[j][7]) {
                                    sprites[j][1] = sprites[j][8];
                                } else {
                                    sprites[j][1] = sprites[j][7];
                                }
                            }
                            break;

                        // negative item
                        case 204:
                            // moving down?
                            if (sprites[j][9] > 0) {
                                sprites[j][3] += sprites[j][9];

                                // has fallen out of the screen
                                if (sprites[j][3] > 208 << 10) {
                                    // discard this falling object
                                    clearSprite( sprites[j] );
                                } // check collision with the player
                                else {
                                    boolean hit = isInTarget( sprites[j] );
                                    if (!hit) {
                                        sprites[j][3] -= sprites[j][9] >> 1;
                                        hit = isInTarget( sprites[j] );
                                        sprites[j][3] += sprites[j][9] >> 1;
                                    }
                                    if (hit) {
                                        // throw a score popup upwards
                                        computeVelocity( sprites[j][2], sprites[j][3], 119 << 10, 5 << 10 );
                                        addSprite( projectiles, 47, sprites[j][2], sprites[j][3], Graphics.HCENTER | Graphics.VCENTER, 0, 210, -10, 0, velocityY << 2, 0, 0 );
                                        // player anim feedback
                                        playerSprite[1] = 39;
                                        playerSprite[6] = 2;
                                        // discard object
                                        clearSprite( sprites[j] );
                                    }
                                }

                            } // moving up
                            else {
                                sprites[j][3] += sprites[j][9];
                                // reached the scr top (!!)
                                if (sprites[j][3] < -( 32 << 10 )) {
                                    // invert speed
                                    sprites[j][9] = -sprites[j][9];
                                    // randomize x placement
                                    sprites[j][2] = ( randomInt( 106 ) + 13 ) << 10;
                                }
                            }
                            break;
                        // combo bomb
                        case 205:
                            // animation
                            if (++sprites[j][1] > 10) {
                                // Frames 3 to 10 loop, one per tick.
                                sprites[j][1] = 3;
                            }
                            // moving down?
                            if (sprites[j][9] > 0) {
                                sprites[j][3] += sprites[j][9];

                                // hit the ground?
                                if (sprites[j][10] == 0 &&
                                        sprites[j][3] > 176 << 10) {
                                    // debris
                                    addSprite( effects, 18, sprites[j][2], 174 << 10, Graphics.VCENTER | Graphics.HCENTER, 0, 212, 0, randomInt( 8192 ) - 4096, ( -sprites[j][9] >> 1 ) - randomInt( sprites[j][9] >> 2 ), 0, 0 );
                                    addSprite( effects, 18, sprites[j][2], 174 << 10, Graphics.VCENTER | Graphics.HCENTER, 0, 212, 0, randomInt( 8192 ) - 4096, ( -sprites[j][9] >> 1 ) - randomInt( sprites[j][9] >> 2 ), 0, 0 );
                                    addSprite( effects, 18, sprites[j][2], 174 << 10, Graphics.VCENTER | Graphics.HCENTER, 0, 212, 0, randomInt( 8192 ) - 4096, ( -sprites[j][9] >> 1 ) - randomInt( sprites[j][9] >> 2 ), 0, 0 );

                                    // ground hit handled
                                    sprites[j][10] = 1;
                                } // has fallen out of the screen
                                else if (sprites[j][3] > ( 208 << 10 )) {
                                    // discard this falling object
                                    clearSprite( sprites[j] );
                                } // check collision with the player
                                else {
                                    boolean hit = isInTarget( sprites[j] );
                                    if (!hit) {
                                        sprites[j][3] -= sprites[j][9] >> 1;
                                        hit = isInTarget( sprites[j] );
                                        sprites[j][3] += sprites[j][9] >> 1;
                                    }
                                    if (hit) {
                                        // combo duration shrinks with the level
                                        // Duration in ticks is 10 - level rounded up to even, at
                                        // least 3, times 15 ticks per second. Level 0 gives 10 x
                                        // 15 = 150 ticks, level 3 gives 8 x 15 = 120, and level 9
                                        // and above give 3 x 15 = 45.
                                        tempValue = 10 - level;
                                        if (( tempValue & 1 ) == 1) {
                                            ++tempValue;
                                        }
                                        comboTimer = Math.max( 3, tempValue ) * timerUnit;
                                        // discard object
                                        clearSprite( sprites[j] );
                                        // player anim feedback
                                        playerSprite[1] = 39;
                                        playerSprite[6] = 2;
                                    }
                                }

                            } // moving up
                            else {
                                sprites[j][3] += sprites[j][9];
                                // reached the scr top (!!)
                                if (sprites[j][3] < -( 32 << 10 )) {
                                    // invert speed
                                    sprites[j][9] = -sprites[j][9];
                                    // randomize x placement
                                    sprites[j][2] = ( randomInt( 106 ) + 13 ) << 10;
                                }
                            }
                            break;

                        // moving
                        case 206:
                            // [7] is the sideways speed and [8] its change per tick. The sign of
                            // [8] flips whenever |[7]| exceeds 1024, so the speed swings between
                            // -2048 and 2048 (about 2 px per tick). Starting from 0 with 1024: 0,
                            // 1024, 2048 (flip), 1024, 0, -1024, -2048 (flip), ...
                            sprites[j][2] += sprites[j][7];
                            // sideways swing
                            sprites[j][7] += sprites[j][8];

                            // invert direction
                            if (Math.abs( sprites[j][7] ) > 1024) {
                                sprites[j][8] = -sprites[j][8];
                            }

                            // moving down?
                            if (sprites[j][9] > 0) {
                                sprites[j][3] += sprites[j][9];

                                // has fallen out of the screen
                                if (sprites[j][3] > 208 << 10) {
                                    // discard this falling object
                                    clearSprite( sprites[j] );
                                } // check collision with the player
                                else {
                                    boolean hit = isInTarget( sprites[j] );
                                    if (!hit) {
                                        sprites[j][3] -= sprites[j][9] >> 1;
                                        hit = isInTarget( sprites[j] );
                                        sprites[j][3] += sprites[j][9] >> 1;
                                    }
                                    if (hit) {
                                        // throw a score popup upwards
                                        computeVelocity( sprites[j][2], sprites[j][3], 119 << 10, 5 << 10 );
                                        addSprite( projectiles, 48, sprites[j][2], sprites[j][3], Graphics.HCENTER | Graphics.VCENTER, 0, 210, -5, 0, velocityY << 2, 0, 0 );
                                        // player anim feedback
                                        playerSprite[1] = 39;
                                        playerSprite[6] = 2;
                                        // discard object
                                        clearSprite( sprites[j] );
                                    }
                                }

                            } // moving up
                            else {
                                sprites[j][3] += sprites[j][9];
                                // reached the scr top (!!)
                                if (sprites[j][3] < -( 32 << 10 )) {
                                    // invert speed
                                    sprites[j][9] = -sprites[j][9];
                                    // randomize x placement
                                    sprites[j][2] = ( randomInt( 106 ) + 13 ) << 10;
                                }
                            }
                            break;
                        // double score
                        case 207:
                            // ball animation
                            if (sprites[j][1] == 11) {
                                // pause for 5 frames
                                if (++sprites[j][7] > 5) {
                                    // Frame 11 is held until [7] passes 5. Frames 12 to 16 then
                                    // run one per tick and wrap back to 11 with the counter
                                    // cleared.
                                    ++sprites[j][1];
                                }
                            } // normal 1 by 1 update
                            else {
                                if (++sprites[j][1] > 16) {
                                    // reset
                                    sprites[j][1] = 11;
                                    sprites[j][7] = 0;
                                }
                            }
                            // moving down?
                            if (sprites[j][9] > 0) {
                                sprites[j][3] += sprites[j][9];

                                // hit the ground?
                                if (sprites[j][10] == 0 &&
                                        sprites[j][3] > 176 << 10) {
                                    // debris
                                    addSprite( effects, 18, sprites[j][2], 174 << 10, Graphics.VCENTER | Graphics.HCENTER, 0, 212, 0, randomInt( 8192 ) - 4096, ( -sprites[j][9] >> 1 ) - randomInt( sprites[j][9] >> 2 ), 0, 0 );
                                    addSprite( effects, 18, sprites[j][2], 174 << 10, Graphics.VCENTER | Graphics.HCENTER, 0, 212, 0, randomInt( 8192 ) - 4096, ( -sprites[j][9] >> 1 ) - randomInt( sprites[j][9] >> 2 ), 0, 0 );
                                    addSprite( effects, 18, sprites[j][2], 174 << 10, Graphics.VCENTER | Graphics.HCENTER, 0, 212, 0, randomInt( 8192 ) - 4096, ( -sprites[j][9] >> 1 ) - randomInt( sprites[j][9] >> 2 ), 0, 0 );

                                    // ground hit handled
                                    sprites[j][10] = 1;
                                } // has fallen out of the screen
                                else if (sprites[j][3] > ( 208 << 10 )) {
                                    // discard this falling object
                                    clearSprite( sprites[j] );
                                } // check collision with the player
                                else {
                                    boolean hit = isInTarget( sprites[j] );
                                    if (!hit) {
                                        sprites[j][3] -= sprites[j][9] >> 1;
                                        hit = isInTarget( sprites[j] );
                                        sprites[j][3] += sprites[j][9] >> 1;
                                    }
                                    if (hit) {
                                        // double score duration shrinks with the level
                                        // Same rule with a floor of 4: level 7 gives 4 x 15 = 60
                                        // ticks.
                                        tempValue = 10 - level;
                                        if (( tempValue & 1 ) == 1) {
                                            ++tempValue;
                                        }
                                        doubleScoreTimer = Math.max( 4, tempValue ) * timerUnit;
                                        // discard object
                                        clearSprite( sprites[j] );
                                        // player anim feedback
                                        playerSprite[1] = 39;
                                        playerSprite[6] = 2;
                                    }
                                }
                            } // moving up
                            else {
                                sprites[j][3] += sprites[j][9];
                                // reached the scr top (!!)
                                if (sprites[j][3] < -( 32 << 10 )) {
                                    // invert speed
                                    sprites[j][9] = -sprites[j][9];
                                    // randomize x placement
                                    sprites[j][2] = ( randomInt( 106 ) + 13 ) << 10;
                                }
                            }
                            break;

                        // score popup flying to the score display
                        case 210:
                            // update x,y
                            sprites[j][2] += sprites[j][8];
                            sprites[j][3] += sprites[j][9];

                            // [10] counts this popup's ticks. The arrival check below compares y
                            // in raw 1/1024 units, so it fires once the popup reaches the top
                            // edge, not at y 5 px.
                            ++sprites[j][10];

                            // re-aim and speed up along the way
                            if (sprites[j][10] == 2) {
                                // Re-aims at ticks 2, 5 and 8. The horizontal factor doubles each
                                // time (x1, x2, x4) while the vertical one stays x4, so the path
                                // curves towards the score.
                                computeVelocity( sprites[j][2], sprites[j][3], 119 << 10, 5 << 10 );
                                sprites[j][8] = velocityX ;
                                sprites[j][9] = velocityY << 2;
                            } else if (sprites[j][10] == 5) {
                                computeVelocity( sprites[j][2], sprites[j][3], 119 << 10, 5 << 10 );
                                sprites[j][8] = velocityX << 1;
                                sprites[j][9] = velocityY << 2;
                            } else if (sprites[j][10] == 8) {
                                computeVelocity( sprites[j][2], sprites[j][3], 119 << 10, 5 << 10 );
                                sprites[j][8] = velocityX << 2;
                                sprites[j][9] = velocityY << 2;
                            } else if (sprites[j][10] > 8) {
                                // accelerate
                                if (( sprites[j][10] & 7 ) == 1) {
                                    // Past tick 8, every eighth tick (9, 17, 25, ...) both speeds
                                    // grow by half, e.g. 4096 becomes 6144.
                                    sprites[j][8] += sprites[j][8] >> 1;
                                    sprites[j][9] += sprites[j][9] >> 1;
                                }
                            }

                            // has reached the screen top
                            if (sprites[j][3] < 5) {
                                // add the points
                                addProgress( sprites[j][7] );
                                // screen shake
                                scrollX += sprites[j][8];
                                // The popup's last speed kicks the shake offset. updateSprites
                                // pulls it back by 1 px per tick, and only drawHud reads it, so
                                // only the score number shakes.
                                scrollY += sprites[j][9];
                                // release the attached orbiting pieces
                                if (sprites[j][11] != 0) {
                                    for (x = 0; x < effects.length; ++x) {
                                        if (effects[x][0] != -1) {
                                            if (effects[x][6] == 211 &&
                                                    effects[x][7] == j) {
                                                // let them fall
                                                effects[x][6] = 212;
                                                effects[x][8] = -randomInt( 4096 );
                                                effects[x][9] = randomInt( 2048 ) - 512;
                                            }
                                        }
                                    }
                                }
                                // discard object
                                clearSprite( sprites[j] );
                            }
                            break;

                        // piece orbiting a projectile
                        case 211:
                            // next position on the circle
                            sprites[j][8] += sprites[j][9];
                            // The index wraps on arcOffsetX.length and is then used for arcOffsetY
                            // as well, so both tables must keep the same length (36 entries).
                            if (sprites[j][8] >= arcOffsetX.length) {
                                sprites[j][8] = 0;
                            } else if (sprites[j][8] < 0) {
                                sprites[j][8] = arcOffsetX.length - 1;
                            }
                            // update position
                            sprites[j][2] = projectiles[sprites[j][7]][2] + arcOffsetX[sprites[j][8]];
                            sprites[j][3] = projectiles[sprites[j][7]][3] + arcOffsetY[sprites[j][8]];


                            // 1 OUT OF 2 frames
                            if (( frameCount & 1 ) == 1) {
                                // animation
                                if (++sprites[j][1] > 20) {
                                    sprites[j][1] = 18;
                                }
                            }
                            break;

                        // caltrop
                        case 212:
                            // check if out of bounds
                            if (sprites[j][2] < 0 ||
                                    sprites[j][2] > 132 << 10 ||
                                    sprites[j][3] > 176 << 10) {
                                clearSprite( sprites[j] );
                            } else {
                                // move with gravity
                                sprites[j][2] += sprites[j][8];
                                sprites[j][3] += sprites[j][9];
                                // Gravity adds half a pixel per tick to the downward speed.
                                sprites[j][9] += 1 << 9;

                                // 1 OUT OF 2
                                if (( frameCount & 1 ) == 1) {
                                    // animation
                                    if (++sprites[j][1] > 20) {
                                        sprites[j][1] = 18;
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Adds points to both score and levelProgress. During double score every amount is doubled,
     * negative ones included, and both totals are floored at 0.
     */
    static final void addProgress(int x) {
        // 75% of totalProgress from two shifts, e.g. 60 gives 30 + 15 = 45.
        int threshold = ( totalProgress >> 1 ) + ( totalProgress >> 2 );
        // were we still below 75% of the level?
        int wasBelow = 0;
        if (levelProgress < threshold) {
            wasBelow = 1;
        }
        // double score progress?
        if (doubleScoreTimer > 0) {
            x <<= 1;
        }
        // add progress
        score += x;
        levelProgress += x;
        // no negative values
        score = Math.max( 0, score );
        levelProgress = Math.max( 0, levelProgress );
        // announce reaching 75%
        if (bonusTimer == 0 &&
                wasBelow != 0 &&
                levelProgress >= threshold) {
            // Announced only on the call that crosses 75% from below. bonusTimer == 0 keeps it
            // from restarting while shown, and 5 x 15 = 75 ticks is 5 seconds.
            bonusTimer = 5 * timerUnit;
        }
    }

    /**
     * The object's point must lie in the upper three quarters of the player, which is anchored at
     * its bottom. It must also be within half the width of hit frame 39 of the player's center.
     */
    static final boolean isInTarget(int[] sprite) {
        if (sprite[3] > playerSprite[3] - playerHeight &&
                sprite[3] < playerSprite[3] - ( playerHeight >> 2 ) &&
                sprite[2] > playerSprite[2] - ( targetWidth >> 1 ) &&
                sprite[2] < playerSprite[2] + ( targetWidth >> 1 )) {
            return true;
        }
        return false;
    }

    final void updatePlayer() {
        if (playerSprite[1] == 39) {
            // While hit frame 39 shows, [6] counts down from 2 and input is ignored. At 0 the
            // player goes to idle frame 44.
            if (--playerSprite[6] == 0) {
                playerSprite[1] = 44;
            }
        } else {
            switch (gameAction) {
                case LEFT:
                    // move left
                    playerSprite[2] -= 6 << 10;
                    // Moves 6 px per tick and is kept at least half a player width from each edge.
                    // Facing 0 draws from images and 1 from mirroredImages.
                    if (playerSprite[2] < ( playerWidth >> 1 )) {
                        playerSprite[2] = ( playerWidth >> 1 );
                    }

                    // direction
                    playerSprite[5] = 0;

                    // if Idle, set Animation Frame
                    if (playerSprite[1] == 44) {
                        playerSprite[1] = 31;
                    } // motion++
                    else {
                        // The walk cycle is frames 31 to 38.
                        if (++playerSprite[1] > 38) {
                            playerSprite[1] = 31;
                        }
                    }
                    break;
                case RIGHT:
                    // move right
                    playerSprite[2] += 6 << 10;
                    if (playerSprite[2] > ( 132 << 10 ) - ( playerWidth >> 1 )) {
                        playerSprite[2] = ( 132 << 10 ) - ( playerWidth >> 1 );
                    }

                    // direction
                    playerSprite[5] = 1;

                    // if Idle, set Animation Frame
                    if (playerSprite[1] == 44) {
                        playerSprite[1] = 31;
                    } // motion++
                    else {
                        if (++playerSprite[1] > 38) {
                            playerSprite[1] = 31;
                        }
                    }
                    break;

                // idle
                default:
                    playerSprite[1] = 44;
                    break;
            }
        }
    }

    /**
     * Enemy throw cycle. [7] counts ticks, [8] is the pause before the next throw, and [6] is the
     * level's base pause from resetLevel.
     */
    final void updateEnemy() {
        // no spawns left? stay idle
        if (spawnsLeft < 0) {
            // After the last spawn the counter is held at 0 every tick, so [7] never reaches [8]
            // (at least 3). This way spawnObject is never called with spawnsLeft at -1.
            enemySprite[7] = 0;
        }
        ++enemySprite[7];
        // Frame 40 is only ever shown with facing 0, since mirroredImages has no entry for 40 - 31 =
        // 9.
        if (enemySprite[7] < enemySprite[8]) {
            enemySprite[1] = 40;
            enemySprite[5] = 0;
        } // we need to start charging
        else if (enemySprite[7] == enemySprite[8]) {
            // Shows charge frame 41 and picks a random facing. After this, frames advance on odd
            // ticks only: 42 throws, and the step after resets to idle 40 with facing 0.
            ++enemySprite[1];
            // randomize direction
            if (randomInt( 512 ) < 256) {
                // left
                enemySprite[5] = 0;
            } else {
                enemySprite[5] = 1;
            }
        } else if (( frameCount & 1 ) == 1) {
            // throw
            if (++enemySprite[1] == 42) {
                // call spawn method
                spawnObject( );
            } // revert to idle
            else if (enemySprite[1] > 42) {
                enemySprite[1] = 40;
                // restart cycle
                enemySprite[7] = 0;
                // reset face direction
                enemySprite[5] = 0;
                // faster throws during a combo
                if (comboTimer > 0) {
                    // During a combo the pause is 10 to 19 ticks; otherwise it is [6] to 2 x [6] -
                    // 1 ticks.
                    enemySprite[8] = 10 + randomInt( 10 );
                } else {
                    // randomize the pause before the next throw
                    enemySprite[8] = enemySprite[6] + randomInt( enemySprite[6] );
                }
            }
        }
    }

    /**
     * Throws the next spawn type, reading spawnTypes from the end downwards.
     */
    final void spawnObject() {
        int[][] sprites = null;

        // fill info for picked type
        // sprites - the pool to add to
        // cursor - main cmd
        // phase - frame / ext cmd
        // phaseTimer - second frame
        // spawnValue - base speed
        cursor = -1;
        phase = -1;
        phaseTimer = -1;
        // get from top of list
        byte type = spawnTypes[--spawnsLeft];
        // after the last spawn the counter is set to -1
        if (spawnsLeft == 0) {
            // A count of 0 would let the enemy throw again and read index -1. Turning it into -1
            // both keeps the enemy idle and is the mark the level-end check in update waits for.
            spawnsLeft = -1;
        }
        // pick item
        switch (type) {
            // falling object
            case 0:
                cursor = 201;
                sprites = fallingObjects;
                phase = 21;
                phaseTimer = 22;
                // Speeds are in 1/1024 px per tick and negative so the object rises first; 4004 is
                // about 3.9 px. Kinds without a second frame leave [8] at -1.
                spawnValue = -4004;
                break;
            // flying
            case 1:
                cursor = 202;
                sprites = flyingObjects;
                phase = 23;
                phaseTimer = 24;
                spawnValue = -6006;
                break;
            // combo bomb
            case 4:
                cursor = 205;
                sprites = projectiles;
                phase = 3;
                // A random base between 4004 and 8007.
                spawnValue = -( 4004 + randomInt( 4004 ) );
                break;
            // projectile
            case 2:
                cursor = 203;
                sprites = projectiles;
                phase = 25;
                phaseTimer = 26;
                spawnValue = -8008;
                break;
            // negative item
            case 3:
                cursor = 204;
                sprites = projectiles;
                phase = 17;
                spawnValue = -( 4004 + randomInt( 4004 ) );
                break;
            // moving negative item
            case 5:
                cursor = 206;
                sprites = projectiles;
                phase = 49;
                spawnValue = -( 4004 + randomInt( 4004 ) );
                break;
            // x2
            case 6:
                cursor = 207;
                sprites = projectiles;
                phase = 11;
                spawnValue = -( 4004 + randomInt( 4004 ) );
                break;
        }

        // faster every level
        spawnValue -= ( 1 << 8 ) * level;
        // and slower during combos
        if (comboTimer > 0) {
            // Each level adds 256 (a quarter pixel per tick) to the throw speed. During a combo
            // the speed is halved, e.g. -4004 becomes -2002.
            spawnValue >>= 1;
        }

        // start position depends on the enemy's facing direction
        if (enemySprite[5] == 0) {
            // The start x is offset to the side the enemy faces. Enemy coordinates are set with <<
            // 8 but drawn with >> 10, so 64 << 8 lands at x 16 px and 252 << 8 at y 63 px.
            tempValue = enemySprite[2] - ( images[enemySprite[1]].getHeight( ) << 8 );
        } else {
            tempValue = enemySprite[2] + ( images[enemySprite[1]].getHeight( ) << 8 );
        }
        // finally, add sprite
        phase = addSprite( sprites, phase, tempValue, enemySprite[3] - ( images[enemySprite[1]].getHeight( ) << 8 ),
                Graphics.HCENTER | Graphics.VCENTER, 0, cursor, phase, phaseTimer,
                // speed
                spawnValue, 0, 0 );

        // additional vars (object); a full pool adds nothing
        if (cursor == 206 && phase != -1) {
            // sideways speed
            sprites[phase][7] = 0;
            // sideways acceleration
            sprites[phase][8] = 1 << 10;
        }
    }

    final void resetLevel() {
        int i;
        // clean positions
        // PLAYER
        playerSprite[1] = 31;
        // x center
        playerSprite[2] = 66 << 10;
        // The player starts at (66, 173) px, anchored at its bottom center.
        playerSprite[3] = 173 << 10;
        playerSprite[4] = Graphics.BOTTOM | Graphics.HCENTER;
        // face right
        playerSprite[5] = 0;
        // and enemy
        enemySprite[1] = 40;
        enemySprite[2] = 64 << 8;
        enemySprite[3] = 252 << 8;
        enemySprite[4] = Graphics.BOTTOM | Graphics.HCENTER;
        // face right
        enemySprite[5] = 0;
        // base pause between throws, shorter on higher levels
        tempValue = 10 - level;
        // Base pause between throws: levels 0 and 1 give 10 ticks, levels 2 and 3 give 8, and from
        // level 8 on it stays at 3.
        if (( level & 1 ) == 1) {
            ++tempValue;
        }
        enemySprite[6] = Math.max( 3, tempValue );
        enemySprite[7] = 0;
        // The first throw of a level comes after 10 ticks.
        enemySprite[8] = 10;

        // clean any remaining object;
        for (i = 0; i < fallingObjects.length; ++i) {
            // Only the free mark is reset. addSprite overwrites all 12 fields when a slot is
            // reused.
            fallingObjects[i][0] = -1;
        }
        for (i = 0; i < flyingObjects.length; ++i) {
            flyingObjects[i][0] = -1;
        }
        for (i = 0; i < projectiles.length; ++i) {
            projectiles[i][0] = -1;
        }
        for (i = 0; i < effects.length; ++i) {
            effects[i][0] = -1;
        }
    }

    /**
     * isInit true only resets the run (level -1, score 0). It must be followed by
     * startLevel(false), which raises level to 0 and fills the spawn list.
     */
    final void startLevel(boolean isInit) {
        int i;
        // reset state
        levelProgress = totalProgress = comboTimer = doubleScoreTimer = bonusTimer = 0;
        if (isInit) {
            level = -1;
            score = 0;
            lastScore = -1;
            // a new game leaves no loaded save to rebuild on continue
            restoredFromSave = false;
        } else {
            // clean up previous level
            resetLevel( );
            // level up
            ++level;
            // 50 throws per level, consumed from the end of the list.
            spawnsLeft = spawnTypes.length;
            // choose the spawn types randomly
            tempValue = 0;
            for (i = 0; i < spawnTypes.length; ++i) {
                // Out of 1024: 384 falling (37.5%), 256 flying (25%), 128 projectiles (12.5%), and
                // 64 (6.25%) for each of the other four kinds.
                tempValue = randomInt( 1024 );
                // falling objects, most often
                if (tempValue < 384) {
                    spawnTypes[i] = 0;
                    // totalProgress sums what the positive kinds pay when caught: 1, 5 or 10, the
                    // same values as their popups. Double score can push levelProgress past it.
                    ++totalProgress;
                } // flying objects
                else if (tempValue < 640) {
                    spawnTypes[i] = 1;
                    totalProgress += 5;
                } // projectiles
                else if (tempValue < 768) {
                    spawnTypes[i] = 2;
                    totalProgress += 10;
                }// negative item
                else if (tempValue < 832) {
                    spawnTypes[i] = 3;
                } // combo bomb
                else if (tempValue < 896) {
                    spawnTypes[i] = 4;
                } // moving negative item
                else if (tempValue < 960) {
                    spawnTypes[i] = 5;
                } // double score
                else {
                    spawnTypes[i] = 6;
                }
            }
        }
    }

    /**
     * Builds the high score code: an 8-digit key XORed with an 8-digit form of the score.
     */
    String buildScoreCode(int score) {
        // A fixed seed gives the same key on every run and device, since java.util.Random's
        // sequence is defined for a given seed.
        Random random = new Random( 80082406255l );
        // The key is the last 8 digits of this number, at most 99999999, which fits an int.
        String digits = "" + Math.abs( random.nextLong( ) );
        // 8 digit code
        int code;
        // get key
        code = Integer.parseInt( digits.substring( digits.length( ) - 8 ) );
        digits = "" + score;
        StringBuffer scoreText = new StringBuffer( 8 );
        scoreText.append( digits );
        // prefix with the digit count
        scoreText.insert( 0, digits.length( ) );

        // pad to 8 digits by repeating the score's digits
        int i = 0;
        // The text is prefixed with the digit count, then the score's digits are inserted
        // cyclically at index 1 until it is 8 long (for scores of up to 7 digits). For 345:
        // "3345", "33345", "343345", "3543345", "33543345".
        while (scoreText.length( ) < 8) {
            scoreText.insert( 1, digits.charAt( i++ ) );
            // is this the last char? roll back & repeat... again
            if (i >= digits.length( )) {
                i = 0;
            }
        }
        // encrypt string
        code ^= Integer.parseInt( scoreText.toString( ) );
        scoreText = null;
        return "" + code;
    }

    /*
    Creates the sprite pools and loads the images
     */
    public void loadResources() {
        // create arrays
        playerSprite = new int[12];
        // playerSprite[6] is the hit countdown. enemySprite has 9 fields: [6] base pause, [7] tick
        // counter, [8] current pause.
        playerSprite[0] = -1;
        enemySprite = new int[9];
        enemySprite[0] = -1;
        // sprite pools
        // falling objects
        fallingObjects = new int[poolSize][12];
        for (int x = 0; x < poolSize; ++x) {
            fallingObjects[x][0] = -1;
        }
        // flying objects
        flyingObjects = new int[poolSize][12];
        for (int x = 0; x < poolSize; ++x) {
            flyingObjects[x][0] = -1;
        }
        // dynamic objects
        projectiles = new int[poolSize][12];
        for (int x = 0; x < poolSize; ++x) {
            projectiles[x][0] = -1;
        }
        // effects or FX
        effects = new int[poolSize << 1][12];
        // Effects get twice the slots because one projectile alone brings six orbiting pieces.
        for (int x = 0; x < poolSize << 1; ++x) {
            effects[x][0] = -1;
        }

        // load images
        images = new Image[52];

        // images[0] is replaced by each boot screen, and the menu shows whichever was loaded last.
        // Slot 51 holds the current result or exit picture and is set to null when leaving.
        loadImage( images, 0, "iecom" );

        // menu icon
        loadImage( images, 1, "i" );

        // back
        loadImage( images, 2, "back" );

        // combo bomb frames
        loadImage( images, 3, "cl0" );
        loadImage( images, 4, "cl1" );
        loadImage( images, 5, "cl2" );
        loadImage( images, 6, "cl3" );
        loadImage( images, 7, "cl4" );
        loadImage( images, 8, "cl5" );
        loadImage( images, 9, "cl6" );
        loadImage( images, 10, "cl7" );

        // double score frames
        loadImage( images, 11, "co0" );
        loadImage( images, 12, "co1" );
        loadImage( images, 13, "co2" );
        loadImage( images, 14, "co3" );
        loadImage( images, 15, "co4" );
        loadImage( images, 16, "co5" );

        // negative item
        loadImage( images, 17, "fb" );

        // debris / orbiting pieces
        loadImage( images, 18, "c0" );
        loadImage( images, 19, "c1" );
        loadImage( images, 20, "c2" );

        // falling object
        loadImage( images, 21, "sh0" );
        loadImage( images, 22, "sh1" );

        // flying object
        loadImage( images, 23, "mh0" );
        loadImage( images, 24, "mh1" );
        // projectile
        loadImage( images, 25, "bh0" );
        loadImage( images, 26, "bh1" );

        // messages arrows
        loadImage( images, 27, "larrow" );
        loadImage( images, 28, "rarrow" );
        loadImage( images, 29, "uarrow" );
        loadImage( images, 30, "darrow" );

        // player
        loadImage( images, 31, "p0" );
        loadImage( images, 32, "p1" );
        loadImage( images, 33, "p2" );
        loadImage( images, 34, "p3" );
        loadImage( images, 35, "p4" );
        loadImage( images, 36, "p5" );
        loadImage( images, 37, "p6" );
        loadImage( images, 38, "p7" );
        loadImage( images, 39, "p8" );
        // Sizes are in 1/1024 px. The hit width comes from hit frame 39.
        playerWidth = ( images[31].getWidth( ) << 10 );
        playerHeight = ( images[31].getHeight( ) << 10 );
        targetWidth = ( images[39].getWidth( ) << 10 );

        // enemy
        loadImage( images, 40, "g0" );
        loadImage( images, 41, "g1" );
        loadImage( images, 42, "g2" );
        loadImage( images, 43, "g3" );

        // idle
        loadImage( images, 44, "p9" );

        // positive score popups
        loadImage( images, 45, "pl5" );
        loadImage( images, 46, "pl10" );

        // negative score popups
        loadImage( images, 47, "plm10" );
        loadImage( images, 48, "plm5" );

        // moving negative item
        loadImage( images, 49, "bub" );

        // mirrored images, indexed from frame 31
        // player
        mirroredImages = new Image[14];
        loadImage( mirroredImages, 0, "p0f" );
        loadImage( mirroredImages, 1, "p1f" );
        loadImage( mirroredImages, 2, "p2f" );
        loadImage( mirroredImages, 3, "p3f" );
        loadImage( mirroredImages, 4, "p4f" );
        loadImage( mirroredImages, 5, "p5f" );
        loadImage( mirroredImages, 6, "p6f" );
        loadImage( mirroredImages, 7, "p7f" );
        loadImage( mirroredImages, 8, "p8f" );
        // enemy
        loadImage( mirroredImages, 10, "g1f" );
        loadImage( mirroredImages, 11, "g2f" );
        loadImage( mirroredImages, 12, "g3f" );

        loadImage( mirroredImages, 13, "p9f" );
    }

    /**
     * Clearing first lets the old image be collected before the new one is decoded. It also leaves
     * the slot null if loading fails, which paint checks for slot 51.
     */
    final void loadImage(Image imageArray[], int i, String name) {
        try {
            imageArray[i] = null;
            imageArray[i] = Image.createImage( "/" + name + ".png" );
        } catch (Exception ex) {
        }
    }

    /**
     * This method adds a new sprite to the given sprite set in the given x, y location<br>
     *
     * @param sprites the array of sprites to add this sprite to
     * @param frame the image index of the sprite to insert
     * @param x initial horizontal coord of the sprite
     * @param y initial vertical coord of the sprite
     * @param anchor the initial anchor
     * @param mirrored non-zero draws the mirrored image
     * @param cmd the command index for the AI
     * @return id of the inserted sprite, -1 if the set is full
     */
    public int addSprite(int[][] sprites, int frame, int x, int y, int anchor, int mirrored, int cmd,
            int extCmd, int extData, int velocity, int data3,
            int data4) {
        // The first free slot wins, and the loop ends by pushing i past the end. When the pool is
        // full the sprite is dropped and -1 is returned.
        int index = -1;

        // seek a free slot
        for (int i = 0; i < sprites.length; ++i) {
            // Any value other than -1 counts as active for updateSprites and the level-end check.
            // drawSprites draws only values above 0.
            if (sprites[i][0] == -1) {
                // mark as active
                sprites[i][0] = 1;
                // set frame
                sprites[i][1] = frame;
                // coordinates
                sprites[i][2] = x;
                sprites[i][3] = y;
                // anchor
                sprites[i][4] = anchor;
                // mirrored image
                sprites[i][5] = mirrored;
                // cmd
                sprites[i][6] = cmd;
                // cmd ext
                sprites[i][7] = extCmd;
                // cmd ext 2
                sprites[i][8] = extData;
                // cmd velocity
                sprites[i][9] = velocity;
                // extra stuff
                sprites[i][10] = data3;
                sprites[i][11] = data4;
                // done
                index = i;
                // stop looping
                i = sprites.length;
            }
        }
        return index;
    }

    /**
     * Zeroes every field, so the [10] and [11] flags start clear when the slot is reused.
     */
    final void clearSprite(int[] sprite) {
        // dead
        sprite[0] = -1;

        // clean data
        for (int i = 1; i < sprite.length; ++i) {
            sprite[i] = 0;
        }
    }

    /*
    Calculates the velocity (1024 = 1 unit) towards the target,
    the longer axis gets the full unit
     */
    final void computeVelocity(int fromX, int fromY, int toX, int toY) {
        // The axis with the larger delta gets 1024 (one pixel per tick) with its sign. The other
        // gets its delta divided by the longer delta in whole pixels. From (60, 100) px to (119,
        // 5) px: dx = 60416, dy = -97280, giving velocityX = 60416 / -95 * -1 = 635 and velocityY
        // = -1024.
        int dx, dy;
        // delta x,y
        dx = toX - fromX;
        dy = toY - fromY;
        try {
            // right, up
            if (( dx >= 0 && dy <= 0 )) {
                // When dx or dy is 0, more than one branch matches, and the last matching branch
                // sets the result.
                if (dx <= dy * -1) {
                    velocityX = ( dx / ( dy >> 10 ) * -1 );
                    velocityY = ( -1 << 10 );
                } else {
                    velocityX = ( 1 << 10 );
                    velocityY = ( dy / ( dx >> 10 ) );
                }
            }
            // right, down
            if (( dx >= 0 && dy >= 0 )) {
                if (dx >= dy) {
                    velocityX = ( 1 << 10 );
                    velocityY = ( dy / ( dx >> 10 ) );
                } else {
                    velocityX = ( dx / ( dy >> 10 ) );
                    velocityY = ( 1 << 10 );
                }
            }
            // left, down
            if (( dx <= 0 && dy >= 0 )) {
                if (dx * -1 <= dy) {
                    velocityX = ( dx / ( dy >> 10 ) );
                    velocityY = ( 1 << 10 );
                } else {
                    velocityX = ( -1 << 10 );
                    velocityY = ( dy / ( dx >> 10 ) * -1 );
                }
            }
            // left, up
            if (( dx <= 0 && dy <= 0 )) {
                if (dx <= dy) {
                    velocityX = ( -1 << 10 );
                    velocityY = ( dy / ( dx >> 10 ) * -1 );
                } else {
                    velocityX = ( dx / ( dy >> 10 ) * -1 );
                    velocityY = ( -1 << 10 );
                }
            }
        } // deltas below one unit give a division by zero
        catch (ArithmeticException ex) {
            // Reached when the divisor delta shifts to 0 (values 0 to 1023); both speeds then
            // become 0.
            velocityX = 0;
            velocityY = 0;
        }
    }

    /** Paints the world */
    public void drawSprites(Graphics g) {
        int i = 0, j = 0;
        int[][] sprites = null;
        // draw enemy
        j = enemySprite[2] >> 10;
        i = enemySprite[3] >> 10;


        if (enemySprite[5] == 0) {
            g.drawImage( images[enemySprite[1]], j, i, enemySprite[4] );
        } else {
            // 31 = first frame of the mirrored images
            g.drawImage( mirroredImages[enemySprite[1] - 31], j, i, enemySprite[4] );
        }

        // loop through each sprite type and get/draw them, one by one
        for (int n = 0; n < 4; ++n) {
            // get the correct array to draw
            switch (n) {
                case 0:
                    sprites = fallingObjects;
                    break;
                case 1:
                    sprites = flyingObjects;
                    break;
                case 2:
                    sprites = projectiles;
                    break;
                case 3:
                    sprites = effects;
                    break;
            }
            // start parsing
            for (int m = 0; m < sprites.length; ++m) {
                if (sprites[m][0] > 0) {
                    j = sprites[m][2] >> 10;
                    i = sprites[m][3] >> 10;

                    // face left or right
                    if (sprites[m][5] == 0) {
                        g.drawImage( images[sprites[m][1]], j, i, sprites[m][4] );
                    } else {
                        // 31 = first frame of the mirrored images
                        g.drawImage( mirroredImages[sprites[m][1] - 31], j, i, sprites[m][4] );
                    }
                }
            }
        }

        // player too!
        j = playerSprite[2] >> 10;
        i = playerSprite[3] >> 10;

        if (playerSprite[5] == 0) {
            g.drawImage( images[playerSprite[1]], j, i, playerSprite[4] );
        } else {
            // 31 = first frame of the mirrored images
            g.drawImage( mirroredImages[playerSprite[1] - 31], j, i, playerSprite[4] );
        }
    }

    /**
     * Draws each line ended by '|', centered on x, starting at y. Lines ending above minY are
     * skipped but still advance, and drawing stops after a line passes maxY. Returns the y under
     * the last handled line, or 0 when the text has no '|'. Text after the last '|' is never
     * drawn.
     */
    static final int drawWrappedText(Graphics g, String text, int x, int y, int minY, int maxY) {
        // line height
        int lineHeight = font.getLineHeight( );
        // y below the last drawn line
        int resY = 0;

        int textLength = text.length( );
        int startPos = 0;
        int curY = y;
        //
        for (int i = 0; i < textLength; ++i) {
            // lines end with '|'
            if (text.charAt( i ) == '|') {
                // draw the line from startPos until here, if it's visible
                if (curY + lineHeight > minY) {
                    font.drawString( g, text.substring( startPos, i ), x, curY, Graphics.TOP | Graphics.HCENTER );
                }
                curY += lineHeight;
                startPos = i + 1;
                resY = curY;
                // stop below the visible area
                if (curY > maxY) {
                    break;
                }
            }
        }
        return resY;
    }

    /**
     * Greedy word wrap to w pixels using the font's widths, marking line ends with separator.
     * Separators already in the text stay as breaks.
     */
    static final String wrapText(String text, int w, char separator) {
        StringBuffer sb = new StringBuffer( );
        char ch;
        int i;
        // accumulated width
        int lineWidth = 0;

        // index of the last word boundary
        int lastBoundary = 0;

        // 1 if the current line already holds a word
        int lineHasWord = 0;
        for (i = 0; i < text.length( ); i++) {
            // read single character
            ch = text.charAt( i );

            // copy regular characters
            if (ch != ' ' &&
                    ch != separator) {
                sb.append( ch );
                lineWidth += font.charWidth( ch );
            }

            // existing line break
            if (ch == separator) {
                // blindly insert separator
                sb.append( separator );
                if (lineHasWord == 0) {
                    lineWidth = 0;
                    // reference index in case word is split
                    lastBoundary = i;
                }
            }
            // end of a word
            if (ch == ' ' ||
                    i + 1 == text.length( ) ||
                    ch == separator) {
                // add current space
                lineWidth += font.charWidth( ' ' );
                // line too wide?
                if (lineWidth > w) {
                    // move the last word to a new line
                    if (lineHasWord == 1) {

                        // The word overflowed a line that already holds one: the buffer is cut
                        // back to the last boundary, the line is ended there, and scanning resumes
                        // from that word.
                        lineHasWord = 0;
                        sb = new StringBuffer( sb.toString( ).substring( 0, lastBoundary ) + separator );
                        lineWidth = 0;
                        // set pointer one word back
                        i = lastBoundary;
                    } else {
                        sb.append( separator );
                        lineWidth = 0;
                        lastBoundary = i;
                        lineHasWord = 0;
                    }
                } else {
                    if (ch == ' ') {
                        // add the original char
                        sb.append( ch );
                    }
                    // new line starts at zero width
                    if (ch == separator) {
                        lineWidth = 0;
                    }
                    // remember the word boundary for jumping back
                    lastBoundary = i;
                    lineHasWord = 1;
                }
            }
        }

        // split words that are still wider than the line
        int splitWidth = 0;
        int splitLetters = 0;
        // Second pass: a single word wider than w is split by stepping back half the letters
        // counted and inserting a separator there.
        for (i = 0; i < sb.length( ); ++i) {
            ch = sb.charAt( i );
            if (ch == separator) {
                splitWidth = 0;
                splitLetters = 0;
            } else {
                splitWidth += font.charWidth( ch );
                ++splitLetters;
                if (splitWidth > w) {
                    // break the line in the middle of the word
                    i -= splitLetters / 2;
                    sb.insert( i, separator );
                    // reset length
                    splitWidth = 0;
                    splitLetters = 0;
                }
            }
        }

        // add the ending separator if needed
        if (sb.charAt( sb.length( ) - 1 ) != separator) {
            // drawWrappedText only draws text that is followed by a separator.
            sb.append( separator );
        }
        // text starting with a separator
        if (sb.charAt( 0 ) == separator) {
            sb.insert( 0, ' ' );
        }


        return sb.toString( );
    }

    /**
     * Returns an even draw in 0..w-1 for w > 0; randomInt(0) returns 0.
     */
    final int randomInt(int w) {
        // powers of two: take the high bits
        if (( w & -w ) == w) {
            // For a power of two the 31-bit value is scaled, e.g. w = 1024 keeps its top 10 bits.
            return (int) ( ( w * (long) ( random.nextInt( ) >>> 1 ) ) >> 31 );
        }

        // otherwise reject values that would bias the modulo
        int bits, val;
        int rs;

        rs = w - 1;
        // Draws that fall in the top partial range of w are rejected so every result is equally
        // likely. rs + (bits - val) overflows to negative only for those draws.
        do {
            bits = random.nextInt( ) >>> 1;
            val = bits % w;
        } while (rs + ( bits - val ) < 0);

        return val;
    }

    /**
     * Sleeps for the rest of the 66 ms frame (1000 / 15), and at least 7 ms so other threads get
     * time even when a frame overruns. A 70 ms update still sleeps 7 ms.
     */
    final void limitFrameRate(Thread thread, long initialTime) {
        // time left in this frame
        // sleep at least 7 ms
        int delta = Math.max( (int) ( frameDelay - ( System.currentTimeMillis( ) - initialTime ) ), 7 );

        try {
            Thread.sleep( delta );
        } catch (Exception ex) {
        }
    }

    // This method plays the specified music.
    static void playMusic(String filename, int loops) {
        // Each teardown step has its own try so one failing call does not skip the others.
        if (music != null) {
            try {
                music.stop( );
            } catch (Exception ex) {
            }
            try {
                music.deallocate( );
            } catch (Exception ex) {
            }
            try {
                music.close( );
            } catch (Exception ex) {
            }
            music = null;
        }

        // A null filename only stops the music. With music off nothing starts, which is how the
        // menu toggle silences it.
        if (filename != null && musicOn) {
            try {
                music = Manager.createPlayer( filename.getClass( ).getResourceAsStream( filename ), "audio/midi" );
                // The player must be realized before setLoopCount and getControl. -1 loops forever
                // and 1 plays once.
                music.realize( );
                music.setLoopCount( loops );
                VolumeControl control = (VolumeControl) music.getControl( "VolumeControl" );
                // Half of the 0..100 volume range.
                control.setLevel( 50 );
                music.prefetch( );
                music.start( );
            } catch (Exception ex) {
            }
        }
    }
}
