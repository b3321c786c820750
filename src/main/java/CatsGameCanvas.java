/*
 * Runs a small arcade game on a fixed 128 x 160 MIDP Canvas, driven by one thread that calls
 * update() and then a synchronous repaint, aiming at about 66 ms per frame. update() either
 * advances a black-bar wipe between screens or handles input and logic for the current
 * screenState, and paint() draws that same state, so both switch on the same state numbers and
 * share static fields, several of which double as scratch values. In play, a mouse sprite spawns
 * enemies from a pre-rolled list of 50 types and the player's cat catches them as they fall. A
 * caught regular enemy scores a point, a caught shooter fires a shot that homes toward the top
 * right and scores its value on arrival, and the other types cost points or start a warning or a
 * score boost; a level passes at three quarters of its target. Positions are fixed point with 1024
 * units per pixel, and the language, high scores and a paused game persist in a RecordStore as
 * records 1 to 3, read in the constructor before startThread begins the loop.
 */
import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields, so update(), paint() and the key callbacks read and write
 * the same values; several ints (cursor, phase, frameCounter, nameCursor, tmp, shotIndex) are
 * reused for unrelated jobs depending on screenState.
 */
class CatsGameCanvas extends Canvas implements Runnable {
    
    static main midlet;
    /**
     * Layout and bounds use these fixed 128 x 160 pixel constants rather than the canvas' reported
     * size; C_WIDTH_1024 and the wipe midpoint (canvasH / 2 = 80) derive from them.
     */
    static final int canvasW = 128;
    static final int canvasH = 160;
    
    /**
     * Indexed by frame number: 0 holds whichever logo or splash the current screen shows, 2 the
     * play background, 3 to 49 sprite frames, and 51 a per-screen picture loaded on demand and
     * cleared after use; loadImages never fills slot 50.
     */
    static Image[] images;
    /**
     * Right-facing versions of cat and mouse frames, looked up as mirroredImages[frame - 31] when
     * a sprite's flip field [5] is non-zero.
     */
    static Image[] mirroredImages;
    
    /**
     * Raw key code of the key currently held, after keyPressed's remapping, or 0; states test it
     * for KEY_POUND and KEY_STAR, which both become FIRE in gameAction and so can only be told
     * apart here.
     */
    static int lastKey;
    /**
     * Canvas game action of the held key; it stays set while the key is held, so handlers that
     * must act once per press call keyReleased(0) to clear it.
     */
    static int gameAction;
    
    /**
     * Current screen: 0 language choice, 1 to 3 intro logos, 10 main menu, 198 black screen shown
     * while a picture loads, 200 play, 201 level complete, 202 level failed, 399 name entry, 400
     * high scores, 401 code, 500 how to play, 800 notes, 666 goodbye. 199, 203 and 204 only appear
     * as nextState and are turned into 200 when a wipe closes.
     */
    static int screenState;
    /**
     * Reused: fade stage in state 1, y below the last line of scrolled text in states 500 and 800,
     * and a scratch frame or slot value inside spawnEnemy.
     */
    static int phase;
    /**
     * Reused: highlighted language in state 0, grey level 0 to 255 in the logo fade, top y of
     * scrolled text in 500 and 800, y below the intro text in 401, and scratch type code or wave
     * direction during play.
     */
    static int cursor;
    /**
     * Frame count inside one fade stage of state 1; spawnEnemy reuses it for the enemy's second
     * animation frame.
     */
    static int frameCounter;
    /**
     * Increases once per update, wipes included; its low bits drive blinking (frameTick % 8 < 4)
     * and every-other-frame steps (frameTick & 1).
     */
    static int frameTick;
    /**
     * State entered when the running wipe reaches full cover.
     */
    static int nextState;
    /**
     * Wipe step in pixels per frame: positive closes black bars from top and bottom, negative
     * opens them, 0 means no wipe. Setting it to 8 together with a nextState is how screens from
     * the menu onward change.
     */
    static int wipeSpeed;
    /**
     * Height of each black bar, 0 to canvasH / 2.
     */
    static int wipeOffset;
    /**
     * Main menu item shown: 0 new game, 2 continue, 3 sound, 5 high scores, 6 how to play, 7
     * notes, 8 exit; navigation never stops on 1 or 4, and stops on 2 only while hasSave is true.
     */
    static int menuSelection;
    
    /**
     * Checked only by playSound, so turning it off silences new clips while the state machine
     * keeps calling playSound as usual.
     */
    static boolean soundOn = true;
    
    /**
     * Parallel lists: highScoreNames[i] belongs to highScores[i]; the name-entry handler keeps
     * them in descending score order with at most five rows, and saveRecords writes them to record
     * 2.
     */
    static Vector highScores;
    static Vector highScoreNames;
    /**
     * Running total across levels; addProgress changes it together with progress and clamps it at
     * 0.
     */
    static int score = 0;

    static CustomFont font;
    /**
     * Frame countdowns decremented once per play frame in updateSprites: warnTimer slows new
     * enemies and shortens the spawner's wait, boostTimer doubles progress gains, and bonusTimer
     * only keeps the bonus text on screen.
     */
    static int warnTimer;
    static int boostTimer;
    static int bonusTimer;
    
    /**
     * 36-step loop of x offsets in fixed point, about 21 pixels at the extremes; heavy-shooter
     * waves step through it by their [8] index.
     */
    static final int[] waveX = new int[] { 0, -4096, -8192, -11264, -14336, -16384, -18432, -20480, -21504, -21504, -21504,
                                           -20480, -18432, -16384, -14336, -11264, -8192, -4096, 0, 3072, 7168, 10240, 13312, 15360, 17408, 19456, 20480,
                                           20480, 20480, 19456, 17408, 15360, 13312, 10240, 7168, 3072 };
    /**
     * The same loop for y: each entry equals waveX nine steps (a quarter turn) later, e.g.
     * waveY[0] = waveX[9] = -21504, so a wave stepping through both tables circles its owner.
     */
    static final int[] waveY = new int[] { -21504, -21504, -20480, -18432, -16384, -14336, -11264, -8192, -4096, 0, 3072, 7168,
                                           10240, 13312, 15360, 17408, 19456, 20480, 20480, 20480, 19456, 17408, 15360, 13312, 10240, 7168, 3072, 0, -4096,
                                           -8192, -11264, -14336, -16384, -18432, -20480, -21504 };
    
    /**
     * Enemy type codes 0 to 6 for the 50 spawns of the current level, rolled in startLevel and
     * consumed from the end by spawnEnemy.
     */
    static byte[] levelTypes = new byte[50];
    /**
     * Zero-based level number; screens show level + 1, and enemy speed, spawn delay and timer
     * lengths scale with it.
     */
    static int level;
    /**
     * Points gained during the current level only; saveRecords and the retry path subtract it from
     * score to get the score at level start.
     */
    static int progress;
    /**
     * Sum of the positive values the level's enemies can yield (1 per regular, 5 per slow shooter,
     * 10 per heavy shooter); passing needs (totalTarget >> 1) + (totalTarget >> 2), about three
     * quarters, e.g. 75 for a total of 100.
     */
    static int totalTarget;
    
    /**
     * Player sprite in the same 12-field layout as pooled sprites; field [6] holds the hit-freeze
     * countdown instead of a type.
     */
    static int[] catSprite;
    /**
     * Spawner sprite with 9 fields: [6] base spawn delay from the level, [7] frames since the last
     * spawn, [8] frames to wait before the next one.
     */
    static int[] mouseSprite;
    
    /**
     * Slots per enemy pool; particleSprites gets twice as many. A spawn that finds no free slot is
     * dropped.
     */
    static int poolSize = 15;
    /**
     * enemySprites holds regular enemies and shotSprites holds slow shooters. otherSprites holds
     * every other enemy plus all type-210 shots, which is the pool the waves' [7] indexes.
     * particleSprites holds waves and splashes.
     */
    static int[][] enemySprites;
    static int[][] shotSprites;
    static int[][] otherSprites;
    static int[][] particleSprites;
    
    /**
     * Enemies still to spawn this level, counting down from 50; spawnEnemy turns 0 into -1, which
     * idles the mouse and lets play end once every pool is empty.
     */
    static int spawnsLeft;
    /**
     * Half of this value on each side of the cat's x is the horizontal hit range in hitsPlayer.
     */
    static int targetWidth;
    /**
     * Output of computeSlope, read right after each call to aim shots.
     */
    static int dirX;
    static int dirY;
    
    /**
     * Screen-shake offset in fixed point, set when a shot reaches the top and decayed by one pixel
     * per frame; only the score in drawHud is shifted by it.
     */
    static int scrollX;
    static int scrollY;
    /**
     * Frames per second the timers are scaled by; frameDelay = 1000 / 15 = 66 ms is the target
     * length of one loop iteration.
     */
    static int timeUnit = 15;
    static int frameDelay = ( 1000 / timeUnit );
    
    /**
     * Scratch value: character being matched in name entry, spawn x in spawnEnemy, running text y
     * in the name-entry screen, and insert position when adding a high score.
     */
    static int tmp;
    /**
     * Slot of the heavy shooter's new shot, and in spawnEnemy the new enemy's start speed.
     */
    static int shotIndex;
    
    /**
     * Eight-character name edited in state 399; it keeps the last entered name between entries.
     */
    static StringBuffer playerName;
    /**
     * Edited character position 0 to 7 in state 399; during state 3 it is the splash's upward
     * slide in pixels.
     */
    static int nameCursor;
    /**
     * Position in the alphabet string texts[texts.length - 4] of the character at nameCursor.
     */
    static int charIndex;
    /**
     * Left edge of the name's first character cell, set in paint.
     */
    static int textX;
    
    static Random random;
    public static Thread gameThread;
    /**
     * Where name entry returns: 1 means the main menu, any other value means the level-complete
     * screen.
     */
    static int returnFlag;
    /**
     * True while a paused or loaded game can be continued; it enables menu item 2 and decides
     * whether saveRecords writes or empties record 3.
     */
    boolean hasSave = false;
    /**
     * Code shown on screen 401, built on that screen's first frame and cleared when leaving it.
     */
    String code;
    
    /**
     * Names of the available languages, filled only on first run and released once one is chosen.
     */
    static String[] languages;
    /**
     * The 31 strings of the chosen language; the last three and index 17 are pre-wrapped with '|'
     * breaks, and texts.length - 4 is the character set for names.
     */
    static String[] texts;
    
    /**
     * Opened in loadRecords and closed in saveRecords, so saveRecords is its last use.
     */
    public static RecordStore recordStore;
    /**
     * True when record 3 was loaded at start-up, so Continue must rebuild the saved level instead
     * of resuming live sprites.
     */
    boolean savedThisRound = false;
    /**
     * Score waiting to be entered as a high score, or -1 when none; set when a level completes and
     * reset after entry.
     */
    int roundScore = -1;
    
    /**
     * Each clip is created from a resource in the constructor; once one creation throws, that clip
     * and the ones after it stay null.
     */
    static AudioClip menuMusic;
    static AudioClip explosionSound;
    static AudioClip meowSound;
    static AudioClip warnSound;
    static AudioClip failSound;
    static AudioClip hitSound;
    static AudioClip splatSound;
    /**
     * Clip playing now, kept so playSound can stop it before starting another.
     */
    static AudioClip currentClip;
    
    /**
     * Builds shared resources in an order the later steps rely on: the font first, because
     * loadRecords may call loadLanguage, which measures text with it; the score lists before
     * loadRecords fills them; images and sprite pools before anything draws. Sound failures are
     * swallowed and leave clips null, which playSound tolerates. startThread must be called
     * afterwards to begin the loop.
     */
    public CatsGameCanvas(main pMidlet)
    { 
        midlet = pMidlet;
        random = new Random();
        font = new CustomFont( "/font.cf", 0xFFFFFFFF, 0, 0xFFFFFFFF );
        highScores = new Vector();
        highScoreNames = new Vector();
        playerName = new StringBuffer( "AAAAAAAA" );
        loadImages();
        
        try
        {
            menuMusic = new AudioClip( 1, "/s0.mmf" );
            explosionSound = new AudioClip( 1, "/s1.mmf" );
            meowSound = new AudioClip( 1, "/s2.mmf" );
            warnSound = new AudioClip( 1, "/s3.mmf" );
            failSound = new AudioClip( 1, "/s4.mmf" );
            hitSound = new AudioClip( 1, "/s5.mmf" );
            splatSound = new AudioClip( 1, "/s6.mmf" );
        }
        catch( Exception e )
        {
            //--- TODO: At least turn the sound off and remove it from the
            //--- options.
        }
        
        loadRecords();
    }
    
    /**
     * Starts the single loop thread only when none is recorded; run() keeps looping only while
     * gameThread still refers to its own thread, so setting gameThread to null or to another
     * thread makes the old loop finish its current frame and exit.
     */
    public void startThread()
    {
        if( gameThread == null )
        {
            gameThread = new Thread( this );
            gameThread.start();
        }
    }
    
    /**
     * Feeds a # press while playing, so the next update takes state 200's pause path: back to the
     * menu with the game kept for Continue. In any other state it does nothing.
     */
    public void pressStart()
    {
        if( screenState == 200 )
            lastKey = KEY_POUND;
    }
    
    /**
     * Reads the text table from resource LANG<pChoice>.JUTF, which holds a language name followed
     * by 31 UTF strings. Read errors are swallowed, so entries not read stay null. Four long texts
     * are then wrapped to 118 pixels, 10 less than the canvas width, with '|' as the break that
     * drawWrappedText splits on.
     */
    void loadLanguage( int pChoice )
    {
        // Allocated fresh on each call, so a failed read leaves nulls rather than strings from an
        // earlier language.
        texts = new String[ 31 ];
        
        try
        { 
            DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( "/"+ "LANG" + pChoice +".JUTF" ) );
            dis.readUTF(); // skip language name
            
            for( int i=0; i < texts.length; i++ )
            {
                texts[i] = dis.readUTF();
            }
            dis.close();
        }
        catch( Exception ex ) { }
        
        // The last three texts are the code-screen intro (state 401), how to play (500) and the
        // notes (800).
        texts[ texts.length - 1 ] = wrapText( texts[ texts.length - 1 ], 118, '|' );
        texts[ texts.length - 2 ] = wrapText( texts[ texts.length - 2 ], 118, '|' );
        texts[ texts.length - 3 ] = wrapText( texts[ texts.length - 3 ], 118, '|' );
        // Text 17 is the level-failed message, drawn with drawWrappedText.
        texts[17] = wrapText( texts[17], 118, '|' );
    }
    
    /**
     * Opens or creates the store and picks the first screen. With no records it lists languages
     * and starts at state 0, which then creates records 1 to 3; otherwise it restores language,
     * high scores and any saved game and starts at the logo fade. Any exception is swallowed,
     * keeping whatever was loaded so far.
     */
    void loadRecords()
    {
        try
        {
            recordStore = RecordStore.openRecordStore( "CatsInLove", true );
            
            // Zero records means first run; state 0 later adds records in order so they get ids 1,
            // 2 and 3, the ids every getRecord and setRecord here relies on.
            if( recordStore.getNumRecords() < 1 )
            {
                //--- No record has been saved yet, which means we should prompt the user
                //--- for a language choice, and initialize all records so we can
                //--- set, update and close them all individually.

                Vector vec = new Vector();

                try
                {
                    // Probes LANG0, LANG1, and so on, keeping each file's first string as its
                    // name, until a read throws; the count found decides whether state 0 asks at
                    // all.
                    for ( int i=0; ; i++ )
                    {
                        DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( "/"+ "LANG" + i +".JUTF" ) );
                        vec.addElement( dis.readUTF() );
                        dis.close();
                        dis = null;
                    }
                }
                 //---- there's no LANGX.JUTF, we're done loading languages
                catch ( Exception ex ){ }
                
                languages = new String[ vec.size() ];
                
                for( int i = 0; i < vec.size(); i++ )
                    languages[i] = (String)vec.elementAt( i );

                vec.removeAllElements();
                vec = null;
                
                // cursor is borrowed as the number of placeholder rows (five) and reset to 0
                // afterwards, where state 0 uses it as the highlighted language.
                cursor = 5;

                screenState = 0;
            
                for( int i=0; i < cursor; i++ )
                {
                    highScoreNames.addElement( "EMPTY" );
                    highScores.addElement( new Integer(0) );
                }
                
                cursor = 0;
            }
            else
            {
                byte[] orig;
                DataInputStream dis;
                
                //--- Record 1 - Language index
                byte[] data = recordStore.getRecord( 1 );
                // Record 1 holds a single byte: the language index chosen in state 0.
                dis = new DataInputStream( new ByteArrayInputStream( data ) );
                int choice = dis.readByte();
                loadLanguage( choice );
                data = null;
                dis.close();
                dis = null;

                // Skips language selection and starts the fade with cursor at 0xFF, the white the
                // fade steps down from.
                screenState = 1;
                cursor = 0xFF;

                //--- Record 2 - High scores
                if( ( orig = recordStore.getRecord( 2 ) ) != null )
                {
                    // Record 2 is name and score pairs written back to back; the loop reads until
                    // the stream runs out and throws, which is the normal end. getRecord returns
                    // null for a record stored empty, which skips this block.
                    dis = new DataInputStream( new ByteArrayInputStream( orig ) );

                    try
                    {
                        do
                        {
                            highScoreNames.addElement( dis.readUTF() );
                            highScores.addElement( new Integer( dis.readInt() ) );
                        }
                        while( true );
                    }
                    catch( Exception ex )
                    {
                        orig = null;
                        dis.close();
                        dis = null;
                    }
                }
                
                //--- Record 3 - Saved game
                if( ( orig = recordStore.getRecord(3) ) != null )
                {
                    // Record 3 is level, start-of-level score and pending roundScore, in the order
                    // saveRecords writes them.
                    dis = new DataInputStream( new ByteArrayInputStream( orig ) );

                    level = dis.readInt();
                    score = dis.readInt();
                    roundScore = dis.readInt();
                    
                    dis = null;
                    hasSave = true;
                    // Preselects Continue in the menu; savedThisRound tells Continue to rebuild
                    // the level, since only these three numbers and not the sprites were stored.
                    menuSelection = 2;
                    savedThisRound = true;
                }
            }
        }
        catch(Exception ex){}
    }
    
    /**
     * Writes high scores to record 2 and the paused game to record 3, storing an empty record when
     * there is nothing, then closes the store. Both records must already exist, which state 0
     * ensures on first run. Failures are swallowed.
     */
    public void saveRecords()
    {
        try
        {
            if( highScoreNames.size() != 0 )
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream( baos );

                for( int i=0; i < highScoreNames.size(); i++ )
                {
                    dos.writeUTF( (String)highScoreNames.elementAt( i ) );
                    dos.writeInt( ( (Integer)highScores.elementAt( i ) ).intValue() );
                }

                dos.close();
                dos = null;

                byte[] data = baos.toByteArray();
                recordStore.setRecord( 2, data, 0, data.length );
                baos = null;
                data = null;
            }
            else
            {
                // An empty record reads back as null in loadRecords, which then leaves the score
                // lists empty.
                recordStore.setRecord( 2, null, 0, 0 );
            }
            
            if( hasSave )
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream( baos );
                
                dos.writeInt( level );
                // Stores the score at the start of the level, since progress is what this level
                // added, so Continue after a restart replays the level from its beginning.
                // Example: score 140 with progress 30 stores 110.
                dos.writeInt( score - progress );
                dos.writeInt( roundScore );
                dos.close();
                dos = null;
                
                byte[] data = baos.toByteArray();
                recordStore.setRecord( 3, data, 0, data.length );
                data = null;
                baos = null;
            }
            else
            {
                recordStore.setRecord( 3, null, 0, 0 );
            }
            
            // After closing, no further record call can succeed; state 667 calls this right before
            // destroyApp.
            recordStore.closeRecordStore();
        }
        catch( Exception ex ) {}
    }
    
    /**
     * Turns a key press into lastKey and gameAction. Keys 2, 4, 5, 6 and 8 are first replaced by
     * the device's key code for UP, LEFT, FIRE, RIGHT and DOWN, so getGameAction reports them as
     * those actions.
     */
    protected void keyPressed( int keyCode )
    {
        switch( keyCode )
        {
            //--- Map the number keys 2, 4, 5, 6 and 8 to directions and fire
            case KEY_NUM2: keyCode = getKeyCode(Canvas.UP); break;
            case KEY_NUM4: keyCode = getKeyCode(Canvas.LEFT); break;
            case KEY_NUM5: keyCode = getKeyCode(Canvas.FIRE); break;
            case KEY_NUM6: keyCode = getKeyCode(Canvas.RIGHT); break;
            case KEY_NUM8: keyCode = getKeyCode(Canvas.DOWN); break;
        }
        
        // * and # both act as FIRE; lastKey keeps the raw code, so states that test lastKey first
        // treat # and * separately and the rest treat both as FIRE.
        if( keyCode == KEY_STAR || keyCode == KEY_POUND )
        {
            gameAction = Canvas.FIRE;
        }
        else
        {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // such keys count as no action.
            try
            {
                gameAction = getGameAction( keyCode );
            }
            catch( IllegalArgumentException ex )
            {
                gameAction = 0;
            }
        }
       
        lastKey = keyCode;
    }
    
    /**
     * Clears both inputs on any key release, so only the latest key counts and releasing one of
     * two held keys stops both.
     */
    protected void keyReleased( int keyCode )
    {
        gameAction = 0;
        lastKey = 0;
    }
    
    /**
     * Game loop: waits 200 ms, then runs update() and sleeps out the rest of each frame for as
     * long as gameThread refers to this thread.
     */
    public void run()
    {
        long tickingAt;
        
        Thread ct = Thread.currentThread();
        
        try{ Thread.sleep( 200 ); }catch ( Exception e ){ }
        
        while( gameThread == ct )
        {
            tickingAt = System.currentTimeMillis();

            // An exception in one frame is swallowed so the loop continues with the next.
            try { update(); } catch(Exception ex){}
            
            throttle( ct, tickingAt );
        }
    }
    
    /**
     * One frame. While wipeSpeed is non-zero only the wipe advances and input is thrown away; at
     * full cover the per-nextState setup runs and screenState changes. Otherwise the current
     * screenState handles input or game logic. Each frame ends with a synchronous repaint.
     */
    public void update()
    {
        frameTick++;

        // Wipe timing at speed 8: the bars grow 8, 16, up to 88, clamped to 80 on the 11th frame
        // where the switch happens, then shrink back to 0 over 10 frames.
        if( wipeSpeed != 0 ) 
        {
            if( wipeSpeed > 0 )
            {
                wipeOffset += wipeSpeed;
                
                if( wipeOffset > ( canvasH / 2 ) )
                {
                    wipeOffset = canvasH / 2;
                    
                    //--- Process state logic related to start of next state
                    switch( nextState )
                    {
                        case 10:    // Main menu
                            // Menu music restarts only when the screen being left is play (state
                            // 200).
                            if( screenState == 200 )
                                playSound( menuMusic, -1 );
                            break;
                            
                        // Both startLevel calls run while the screen is fully covered: the first
                        // resets score and sets level to -1, the second builds level 0, so the
                        // bars open on a populated field.
                        case 199:   // New game
                            //--- This is hacky yes - start the new game and the level
                            //--- right away so that screen is full.
                            startLevel( true );
                            startLevel( false );
                            // Replacing nextState makes the assignment after this switch enter
                            // play directly, so 199 never becomes screenState.
                            nextState = 200; 
                            playSound( null, -1 );
                            break;
                            
                        case 200:   // In game
                            playSound( null, -1 );
                            
                            break;
                            
                        case 201:   // Level Complete
                            // When returning from name entry (screenState 399) the complete screen
                            // is re-entered without resetting roundScore or reloading its picture.
                            if( screenState != 399 )
                            {
                                // Captures the total score for the optional high-score entry this
                                // screen offers.
                                roundScore = score;
                                // State 198 plus a synchronous repaint puts a black screen with
                                // texts[12] up while the picture decodes into slot 51.
                                screenState = 198;
                                
                                repaint( 0, 0, canvasW, canvasH );
                                serviceRepaints();
                                
                                loadImage( images, 51, "levc" );
                                playSound( warnSound, 1 );
                            }
                            break;
                            
                        case 202:   // Level Failed
                            screenState = 198;
                            repaint( 0, 0, canvasW, canvasH );
                            serviceRepaints();
                            loadImage( images, 51, "levnc" );
                            playSound( failSound, 1 );
                            break;
                        
                        case 203:   // Complete => next level
                            // Frees the level-end picture, then builds the next level;
                            // startLevel(false) increments level.
                            images[51] = null;
                            startLevel( false );
                            nextState = 200; 
                            playSound( null, -1 );
                            break;
                            
                        case 204:   // Failed => next level
                            images[51] = null;
                            // Undoes the increment startLevel(false) is about to make, so the
                            // failed level is replayed, and removes the points earned in the
                            // failed attempt.
                            level--;
                            score -= progress;
                            startLevel( false );
                            nextState = 200;
                            playSound( null, -1 );
                            break;
                            
                        case 399: 
                            // Name entry starts at the first character and the first alphabet
                            // entry; playerName itself keeps its previous contents.
                            nameCursor = 0;
                            charIndex = 0;
                            break;
                            
                        case 400:   // High scores, How to play, Dev. notes
                        case 500:
                        case 800:
                            // cursor = 25 is the starting top y of scrolling text; phase = canvasH
                            // is only a start value, replaced by the y paint gets back from
                            // drawWrappedText.
                            cursor = 25;
                            phase = canvasH;
                            break;
                        
                        case 666:
                            // Loads the goodbye picture behind the black screen; state 666 then
                            // waits three seconds and wipes to 667.
                            screenState = 198;
                            repaint( 0, 0, canvasW, canvasH );
                            serviceRepaints();
                            loadImage( images, 51, "bye" );
                            break;
                        
                        case 667:
                            // Saves and closes the store before asking the MIDlet to end.
                            saveRecords();
                            midlet.destroyApp( false );
                            break;
                    }
                    
                    screenState = nextState;
					// Reversing the speed starts the opening half of the wipe on the new screen.
					wipeSpeed = -wipeSpeed;
                }
            }
            else
            {
                wipeOffset += wipeSpeed;

                // When fully open the wipe stops; screenState already equals nextState from the
                // closing half.
                if( wipeOffset <= 0 )
                {
                    screenState = nextState;
                    wipeSpeed = 0;
                }
            }

            // Discards any key pressed during a wipe, so a press cannot carry into the new screen.
            keyReleased( 0 );
        }
        else
        {
            switch( screenState )
            {
                case 0: // Language selection
                    
                    // With a single language the choice is made automatically on the first frame.
                    if( languages.length < 2 ) // don't allow language selection if only one choice
                    {
                        cursor = 0;
                        gameAction = Canvas.FIRE;
                    }
                    
                    // UP and DOWN wrap around the list, e.g. UP from 0 goes to the last language.
                    switch( gameAction )
                    {
                        case Canvas.UP:
                            cursor--;
                            
                            if( cursor < 0 )
                                cursor = languages.length - 1;
                            
                            break;
                            
                        case Canvas.DOWN:
                            cursor++;
                            
                            if( cursor >= languages.length )
                                cursor = 0;

                            break;
                            
                        // Confirming loads the texts, then adds record 1 (the language byte) and
                        // empty records 2 and 3 in that order, giving the ids loadRecords and
                        // saveRecords expect.
                        case Canvas.FIRE:
                            loadLanguage( cursor );
                            
                            //--- Add records for the first time
                            try
                            {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                DataOutputStream dos = new DataOutputStream( baos );

                                dos.writeByte(cursor);
                                dos.close();
                                dos = null;

                                byte[] data = baos.toByteArray();

                                recordStore.addRecord( data, 0, data.length );
                                recordStore.addRecord( null, 0, 0 );
                                recordStore.addRecord( null, 0, 0 );
                                
                                baos = null;
                                data = null;
                            }
                            catch( Exception ex )
                            {
                            }
                            
                            // Moves to state 1 with full white for the fade; the language names
                            // are no longer needed.
                            screenState++;
                            cursor = 0xFF;
                            
                            languages = null;
                            
                            break;
                    }
                    
                    // Input is cleared every frame, so each press moves the highlight once.
                    gameAction = 0;
                    lastKey = 0;
                    break;
                    
                // Four stages: 0 fades the whole screen from white to black, 1 fades the logo area
                // from black to white behind the logo, 2 holds, 3 fades the logo area down again.
                // Stages 0 to 2 last 16 frames, stage 3 lasts 18.
                case 1: // Fade logo in and out

                    switch( phase )
                    {
                        case 0:
                            // 17 per frame reaches 0 after 15 steps (255 - 15 * 17 = 0); the 16th
                            // step would give -17, so cursor is set to 0 in the same frame before
                            // painting.
                            cursor-=17;
                            frameCounter++;

                            if( frameCounter == 16 )
                            {
                                frameCounter = 0;
                                cursor = 0;
                                phase = 1;
                            }
                            break;
                        
                        case 1:
                            frameCounter++;
                            // Mirrors stage 0 upward: 0 + 15 * 17 = 255, and the 16th step is
                            // replaced by exactly 0xFF.
                            cursor+=17;

                            if( frameCounter == 16 )
                            {
                                frameCounter = 0;
                                cursor = 0xFF;
                                phase = 2;
                            }
                            break;
                            
                        case 2:
                            frameCounter++;

                            if( frameCounter == 16 ) 
                            {
                                phase = 3;
                                frameCounter = 0;
                            }
                            break;
                            
                        case 3:
                            frameCounter++;
                            cursor-=17;
                            // Clamped because 18 steps of 17 would go below 0, and setColor needs
                            // 0 to 255.
                            cursor = ( cursor < 0 ) ? 0 : cursor;

                            if( frameCounter > 17 )
                            {
                                // After 18 frames the second logo replaces slot 0 and state 2
                                // shows it.
                                loadImage( images, 0, "nicilogo" );
                                screenState++;
                                frameCounter = 0;
                            }
                            break;
                    }
                    break;
                    
                case 2: // Second logo, then splash
                    
                    // Blocks the game thread: the second logo stays for 1.5 s, the splash is
                    // loaded into slot 0 and painted at once, and after another second menu music
                    // starts. No input is read during these sleeps.
                    try{Thread.sleep( 1500 );}catch(Exception ex){}
					
					loadImage( images, 0, "splash" );
					repaint( 0, 0, canvasW, canvasH );
                    serviceRepaints();
                    
                    try{Thread.sleep( 1000 );}catch(Exception ex){}
                    
                    playSound( menuMusic, -1 );
					
                    screenState++;
                    // nameCursor is borrowed as the splash's upward slide for state 3.
                    nameCursor = 0;
                    break;
                    
                case 3:
                    
                    // Slides the splash up 2 pixels per frame until its top edge is within 6
                    // pixels of the screen top, where the menu draws it. Example: a 100-pixel
                    // splash starts with its top at 80 - 50 = 30, so the slide stops when
                    // nameCursor reaches 24, after 12 frames.
                    nameCursor+=2;
					
                    if( (canvasH / 2) - images[0].getHeight() / 2 - nameCursor > 6 )
					{
					}
					else
					{
						screenState = 10;
					}
					
                    break;
                
                // FIRE acts on the shown item, and # also counts as FIRE here; LEFT and RIGHT then
                // move the selection.
                case 10: // Main menu
                
                    switch( menuSelection )
                    {
                        case 0: // New game
                            
                            if( gameAction == Canvas.FIRE )
                            {
                                nextState = 199;
                                wipeSpeed = 8;
                                keyReleased( 0 );
                            }
                            break;
                            
                        // Continue: a game loaded from record 3 has only level and score, so
                        // level-- followed by startLevel(false) rebuilds that level with new
                        // random enemies; after a pause in this session the live sprites resume as
                        // they were.
                        case 2: // Continue
                            
                            if( gameAction == Canvas.FIRE )
                            {
                                nextState = 200;
                                wipeSpeed = 8;
                                
                                if( savedThisRound )
                                {
                                    level--;
                                    startLevel( false );
                                    savedThisRound = false;
                                }
                                
                                // The save is used up, and the selection returns to New game for
                                // the next visit.
                                hasSave = false;
                                menuSelection = 0; // Reset cursor selection
                                keyReleased( 0 );
                            }
                            break;
                            
                        case 3: // Sound
                            
                            if( gameAction == Canvas.FIRE )
                            {
                                // playSound always stops the current clip first, so with sound now
                                // off the music stops, and with it on the menu music starts again.
                                soundOn = !soundOn;
                                keyReleased( 0 );
								playSound( menuMusic, -1 );
                            }
                            break;
                            
                        case 5: // High scores
                        
                            if( gameAction == Canvas.FIRE )
                            {
                                nextState = 400;
                                wipeSpeed = 8;
                                gameAction = 0;
                            }

                            break;
                            
                        case 6: // How to play
                            
                            if( gameAction == Canvas.FIRE )
                            {
                                nextState = 500;
                                gameAction = 0;
                                wipeSpeed = 8;
                            }
                            
                            break;
                        case 7: // Dev notes
                            
                            if( gameAction == Canvas.FIRE )
                            {
                                nextState = 800;
                                gameAction = 0;
                                wipeSpeed = 8;
                            }
                            
                            break;
                            
                        case 8: // Exit
                                    
                            if( gameAction == Canvas.FIRE )
                            {
                                gameAction = 0;
                                nextState = 666;
                                wipeSpeed = 8;
                            }
                            
                            break;
                    }
                    
                    // Move menu cursor
                    if( gameAction == Canvas.RIGHT )
                    {
                        // RIGHT wraps 8 to 0, then skips item 1, item 2 when there is no save, and
                        // item 4. Example without a save: from 0 it goes to 1, then 2, then 3.
                        if( menuSelection == 8 ) menuSelection = 0; else menuSelection++;
                        if( menuSelection == 1 ) menuSelection++;
                        if( menuSelection == 2 && !hasSave ) menuSelection++;
                        if( menuSelection == 4 ) menuSelection++;
                        keyReleased( 0 );
                    }
                        
                    if( gameAction == Canvas.LEFT )
                    {
                        // LEFT applies the same skips in reverse order so they chain downward;
                        // without a save, 3 goes to 2, then 1, then 0.
                        if( menuSelection == 0 ) menuSelection = 8; else menuSelection--;
                        if( menuSelection == 4 ) menuSelection--;
                        if( menuSelection == 2 && !hasSave ) menuSelection--;
                        if( menuSelection == 1 ) menuSelection--;
                        keyReleased( 0 );
                    }

                    break;
                            
                case 200: // In game
                    
                    // # pauses: sprites stay as they are, Continue is preselected and a save is
                    // marked, and this frame's sprite update is skipped.
                    if( lastKey == KEY_POUND )
                    {
                        nextState = 10;
                        menuSelection = 2;
                        wipeSpeed = 8;
                        keyReleased( 0 );
                        hasSave = true;
                        break;
                    }
                    
                    // Moves every sprite and resolves collisions for this frame.
                    updateSprites();
                    
                    // Play ends only after the last enemy has spawned and no pool, particles
                    // included, has an active slot; each scan stops at the first active slot it
                    // finds.
                    if( spawnsLeft == -1 )
                    {
                        boolean poolsEmpty = true;
                        
                        for( int i=0; i < enemySprites.length; i++ )
                            if( enemySprites[i][0] >= 0 )
                            {
                                poolsEmpty = false;
                                break;
                            }
                        
                        if( poolsEmpty )
                        for( int i=0; i < shotSprites.length; i++ )
                            if( shotSprites[i][0] >= 0 )
                            {
                                poolsEmpty = false;
                                break;
                            }
                        
                        if( poolsEmpty )
                        for( int i=0; i < otherSprites.length; i++ )
                            if( otherSprites[i][0] >= 0 )
                            {
                                poolsEmpty = false;
                                break;
                            }
                        
                        if( poolsEmpty )
                        for( int i=0; i < particleSprites.length; i++ )
                            if( particleSprites[i][0] >= 0 )
                            {
                                poolsEmpty = false;
                                break;
                            }
                        
                        if( poolsEmpty )
                        {
                            // Pass needs three quarters of totalTarget. Example: totalTarget 143
                            // gives 71 + 35 = 106.
                            if( progress >= (totalTarget >> 1) + (totalTarget >> 2) )
                            {
                                nextState = 201; // Level Complete
                                returnFlag = 1;
                            }
                            else
                            {
                                nextState = 202; // Level Failed
                            }
                            
                            wipeSpeed = 8;
                            keyReleased( 0 );
                        }
                    }
                    
                    break;
                    
                case 201: // Level complete
                    
                    // # goes on to the next level. * opens name entry only while a score is
                    // pending, and returnFlag 0 brings it back here afterwards, where roundScore
                    // is then -1 and * does nothing.
                    if( lastKey == KEY_POUND )
                    {
                        nextState = 203; // next level
                        wipeSpeed = 8;
                        keyReleased( 0 );
                        break;
                    }
                        
                    if( lastKey == KEY_STAR )
                    {
                        if( roundScore > 0 )
                        {
                            nextState = 399; // Hi score update, then back to 201
                            wipeSpeed = 8;
                            returnFlag = 0;
                            keyReleased( 0 );
                        }
                    }
                    
                    break;
                    
                case 202: // Level Failed
                    
                    // # retries the same level via 204. * goes to name entry when a score from the
                    // last completed level is still pending, returning to the menu afterwards, or
                    // straight to the menu otherwise.
                    if( lastKey == KEY_POUND )
                    {
                        nextState = 204; // next level
                        wipeSpeed = 8;
                        keyReleased( 0 );
                        break;
                    }
                    
                    if( lastKey == KEY_STAR )
                    {
                        if( roundScore <= 0 )
                        {
                            nextState = 10;
                        }
                        else
                        {
                            nextState = 399;
                            returnFlag = 1;
                        }
                        
                        wipeSpeed = 8;
                        keyReleased( 0 );
                    }
                    
                    break;
                
                case 399: // High score entry
                
                    // While UP or DOWN is held, the character at nameCursor steps through the
                    // alphabet string texts[texts.length - 4], wrapping at both ends; LEFT and
                    // RIGHT move between the eight positions, also wrapping.
                    switch( gameAction )
                    {
                        case Canvas.UP:
                            // Skipping odd frames halves the repeat rate, since a held key keeps
                            // gameAction set every frame.
                            if( ( frameTick & 1 ) == 1 ) break; // hacky state-based throttle

                            charIndex--;
                            charIndex = ( charIndex < 0 ) ? texts[texts.length-4].length() -1 : charIndex;
                            playerName.setCharAt( nameCursor, texts[texts.length-4].charAt(charIndex) );
                            break;
                            
                        case Canvas.DOWN:
                            if( ( frameTick & 1 ) == 1 ) break;

                            charIndex++;
                            charIndex = ( charIndex >= texts[texts.length-4].length() ) ? 0 : charIndex;
                            playerName.setCharAt( nameCursor, texts[texts.length-4].charAt(charIndex) );
                            break;
                            
                        case Canvas.LEFT:
                            if( ( frameTick & 1 ) == 1 ) break;

                            nameCursor--;
                            nameCursor = ( nameCursor < 0 ) ? playerName.length() - 1 : nameCursor;
                            // After moving, charIndex is set to where the character now under the
                            // cursor appears in the alphabet, so UP and DOWN continue from it; a
                            // character not found there leaves charIndex unchanged.
                            tmp = playerName.charAt( nameCursor );
                            
                            for( int i=0; i < texts[texts.length-4].length(); i++ )
                                if( texts[texts.length-4].charAt(i) == (char)tmp )
                                { charIndex = i; break; }

                            break;
                            
                        case Canvas.RIGHT:
                            if( ( frameTick & 1 ) == 1 ) break;

                            nameCursor++;
                            nameCursor = ( nameCursor >= playerName.length() ) ? 0 : nameCursor;
                            tmp = playerName.charAt( nameCursor );
                            
                            for( int i=0; i < texts[texts.length-4].length(); i++ )
                                if( texts[texts.length-4].charAt(i) == (char)tmp )
                                { charIndex = i; break; }

                            break;
                            
                        case Canvas.FIRE:
                        
                            // FIRE stores the name and score, with tmp counting up to the insert
                            // position.
                            tmp = 0;
                            
                            //--- Vector processing of the hi score name and values
                            
                            if( highScores.size() == 0 )
                            {
                                highScoreNames.addElement( playerName.toString() );
                                highScores.addElement( new Integer( roundScore ) );
                            }
                            else
                            {
                                //--- Find the first entry with a lower score;
                                //--- "tmp" is the position to insert at.
                                for( int i=0; i < highScores.size(); i++, tmp++ )
                                    if( ( (Integer)highScores.elementAt( i ) ).intValue() < roundScore )
                                        break;

                                // tmp is the first index whose score is strictly lower, so a tie
                                // goes after existing equal scores. Example: scores 500, 300, 300,
                                // 100, 0 with roundScore 300 give tmp 3; the new row goes before
                                // 100 and the sixth row, 0, is then dropped.
                                highScoreNames.insertElementAt( playerName.toString(), tmp );
                                highScores.insertElementAt( new Integer( roundScore ), tmp );

                                // Keeps the table at five rows by dropping the lowest.
                                if( highScoreNames.size() == 6 )
                                {
                                    highScoreNames.removeElementAt( 5 );
                                    highScores.removeElementAt( 5 );
                                }
                            }
                            
                            // Clearing roundScore hides the * option on the complete screen and
                            // stops the same score being entered twice.
                            roundScore = -1; // Reset
                            
                            if( returnFlag != 1 )
                                nextState = 201; // Level Complete
                            else
                            {
                                nextState = 10; // Main menu
                                returnFlag = 0;
                            }
                            
                            wipeSpeed = 8;
                            keyReleased( 0 );
                            
                            break;
                    }
                    
                    break;
                    
                case 400: // High scores
                
                    // # opens the code screen only when the top score is non-zero; other FIRE
                    // keys, * included because # was handled first, return to the menu.
                    if( lastKey == KEY_POUND )
                    {
                        if( highScoreNames.size() > 0 )
                            if( ((Integer)highScores.elementAt(0)).intValue() != 0 )
                            {
                                nextState = 401; // Your code
                                wipeSpeed = 8;
                            }
                        
                        keyReleased( 0 );
                        break;
                    }
                        
                    if( gameAction == Canvas.FIRE )
                    {
                        nextState = 10; // Main menu
                        gameAction = 0;
                        wipeSpeed = 8;
                        keyReleased( 0 );
                    }
                    break;
                    
                case 401:   // Your code screen
                
                    // The code is built on this screen's first frame from the top score and kept
                    // until # leaves.
                    if( code == null )
                    {
                        code = buildCode( 
                            ((Integer)highScores.elementAt(0)).intValue()
                        );
                        
                        keyReleased( 0 );
                        break;
                    }
                    
                    if( lastKey == KEY_POUND )
                    {
                        code = null;
                        nextState = 400; // Back to high scores
                        wipeSpeed = 8;
                        keyReleased( 0 );
                    }
                    
                    break;
                    
                case 500:   // How to play
                case 800:
                
                    // UP scrolls the text back down one line until its top returns to y 25; DOWN
                    // scrolls it up one line while the last line, whose end is phase from the
                    // previous paint, still reaches into the bottom band. A held key scrolls one
                    // line per frame.
                    switch( gameAction )
                    {
                        case Canvas.UP:
                            if( cursor < 25 )
                                cursor += font.getLineHeight();
                            break;
                            
                        case Canvas.DOWN:
                            if( phase + font.getLineHeight() > canvasH - font.getLineHeight() )
                                cursor -= font.getLineHeight();
                            break;
                            
                        case Canvas.FIRE:
                            nextState = 10; // Main menu
                            keyReleased( 0 );
                            wipeSpeed = 8;
                            break;
                    }
                    break;
                    
                case 666: // Exiting
                    // Paints the goodbye picture, blocks the game thread for three seconds, then
                    // starts the wipe whose full cover saves and exits.
                    repaint( 0, 0, canvasW, canvasH );
                    serviceRepaints();
                    try{Thread.sleep( 3000 );}catch(Exception ex){}
                    
                    nextState = 667; // Quit
                    wipeSpeed = 8;
                    break;
            }
        }

        // serviceRepaints waits for the paint, so each frame is drawn before the next update
        // starts.
        repaint( 0, 0, canvasW, canvasH );
        serviceRepaints();
    }
    
    /**
     * Draws the play overlay: score at top right, shifted by the shake offset; remaining spawns at
     * top left, shown as 0 once spawnsLeft is -1; and blinking warning, power-up and bonus texts.
     * Warning and bonus show in frames 0 to 3 of every 8 and power-up in frames 4 to 7, so the
     * power-up text and the other two take turns rather than showing together.
     */
    final void drawHud( Graphics g )
    {
        //--- Score
        font.drawNumber( g, score, canvasW - 1 + (scrollX>>10), 1 + (scrollY>>10), Graphics.RIGHT | Graphics.TOP );
        
        //--- Enemies left
        if( spawnsLeft > 0 )
            font.drawNumber( g, spawnsLeft, 1, 1, Graphics.LEFT | Graphics.TOP );
        else
            font.drawNumber( g, 0, 1, 1, Graphics.LEFT | Graphics.TOP );

        //--- Warning
        if( warnTimer > 0 )
            if( frameTick % 8 < 4 )
                font.drawString( g, texts[11], canvasW >> 1, ( canvasH >> 1 ) - font.getLineHeight(), Graphics.TOP | Graphics.HCENTER );

        //--- Power Up
        if( boostTimer > 0 )
            if( frameTick % 8 > 3 )
                font.drawString( g, texts[13], canvasW >> 1, ( canvasH >> 1 ) - font.getLineHeight(), Graphics.BOTTOM | Graphics.HCENTER );

        //--- Bonus
        if( bonusTimer > 0 )
            if( frameTick % 8 < 4 )
                font.drawString( g, texts[14], canvasW >> 1, ( canvasH >> 1 ), Graphics.TOP | Graphics.HCENTER );
    }
    
    /**
     * Draws the current screenState, then during a wipe the two black bars on top, except on state
     * 198, which sets its own clip. Several cases skip their text while wipeSpeed is non-zero, so
     * text only appears once the bars are gone.
     */
    public void paint( Graphics g )
    {
        //--- The clip may still be narrowed from the previous frame (see state 198),
        //--- so always restore it first.
        g.setClip( 0, 0, canvasW, canvasH );
        
        String textBuf = null;
        
        switch( screenState )
        {
            case 0: // Language selection

                //--- Clear to white
                g.setColor( 0xFFFFFF );
                g.fillRect( 0, 0, canvasW, canvasH );
                
                int h = font.getLineHeight();
                // Centres the list vertically: with 3 languages and a 10-pixel line height the
                // first starts at (160 - 30) / 2 = 65.
                int y = ( canvasH - ( h * languages.length ) ) / 2;

                for( int i=0; i < languages.length; i++ )
                {
                    font.drawString( g, languages[i], canvasW / 2, y + ( i * h ), Graphics.HCENTER | Graphics.TOP );
                    
                    if( cursor == i )
                    {
                        // Arrows blink on for 3 of every 6 frames beside the highlighted name, 2
                        // pixels clear of its text.
                        if( ( frameTick % 6 ) < 3 ) 
                        {
                            // Arrow left of the text
                            g.drawImage( images[28], canvasW / 2 - font.stringWidth(languages[i])/2 - 2, y + ( i * h ) + ( font.getHeight()>>1 ), Graphics.RIGHT | Graphics.VCENTER );
                            // Arrow right of the text
                            g.drawImage( images[27], canvasW / 2 + font.stringWidth(languages[i])/2 + 2, y + ( i * h ) + ( font.getHeight()>>1 ), Graphics.LEFT | Graphics.VCENTER );
                        }
                    }
                }
                break;
            
            case 1: // Fade logo in and out
                
                switch( phase )
                {
                    case 0:
                        // The whole screen takes grey level cursor: the fade from white to black.
                        g.setColor( cursor, cursor, cursor );
                        g.fillRect( 0, 0, canvasW, canvasH );
                        break;
                        
                    case 1:
                        g.setColor( cursor, cursor, cursor );
                        // In stages 1 and 3 only the logo's rectangle is filled and drawn, and
                        // stage 2 draws nothing; the rest of the screen is not repainted.
                        g.fillRect( ( canvasW - images[0].getWidth() ) / 2, 
                                    ( canvasH - images[0].getHeight() ) / 2,
                                    images[0].getWidth(),
                                    images[0].getHeight() );

                        g.drawImage( images[0], ( canvasW - images[0].getWidth() ) / 2, 
                                                ( canvasH - images[0].getHeight() ) / 2, Graphics.TOP | Graphics.LEFT );
                        break;
                        
                    case 3:
                        g.setColor( cursor, cursor, cursor );
                        g.fillRect( ( canvasW - images[0].getWidth() ) / 2, 
                                    ( canvasH - images[0].getHeight() ) / 2,
                                    images[0].getWidth(),
                                    images[0].getHeight() );

                        g.drawImage( images[0], ( canvasW - images[0].getWidth() ) / 2, 
                                                ( canvasH - images[0].getHeight() ) / 2, Graphics.TOP | Graphics.LEFT );
                        break;
                }
                break;
                
            case 2: // Second logo
                
                g.setColor( 0xffffff );
                g.fillRect( 0, 0, canvasW, canvasH );
                g.drawImage( images[0], canvasW >> 1, canvasH >> 1, Graphics.VCENTER | Graphics.HCENTER );

                break;
                
            case 3: // Title screen
                
                g.setColor( 0xffffff );
                g.fillRect( 0, 0, canvasW, canvasH );
            
                // nameCursor is the upward slide from update's state 3.
                g.drawImage( images[0], canvasW >> 1, ( canvasH >> 1 ) - nameCursor, Graphics.VCENTER | Graphics.HCENTER );
            
                break;

            case 10: // Main menu
                
                g.setColor( 0xffffff );
                g.fillRect( 0, 0, canvasW, canvasH );
                // The splash sits 6 pixels from the top, where state 3's slide ended.
                g.drawImage( images[0], canvasW >> 1, 5 + 1, Graphics.TOP | Graphics.HCENTER );
                
                if( wipeSpeed != 0 )
                    break;
                
                switch( menuSelection )
                {
                    case 0: // New game
                        textBuf = texts[0];
                        break;
                        
                    case 2: // Continue
                        textBuf = texts[1];
                        break;
                        
                    case 3: // Sound                        
                        // Sound label followed by texts[8] or texts[9] depending on soundOn.
                        textBuf = ( soundOn ) ? texts[2] + texts[8] : texts[2] + texts[9];
                        break;
                        
                    case 4: // Option 4 (skipped by the menu navigation)
                        textBuf = ( soundOn ) ? texts[3] + texts[8] : texts[3] + texts[9];
                        break;
                        
                    case 5: // High scores:
                        textBuf = texts[4];
                        break;
                        
                    case 6: // How to play:
                        textBuf = texts[5];
                        break;
                        
                    case 7: // Developer notes
                        textBuf = texts[6];
                        break;
                        
                    case 8: // Exit
                        textBuf = texts[7];                        
                        break;
                }
                
                //--- Draw selected main menu option
                font.drawString( g, textBuf, canvasW / 2, canvasH - 15, Graphics.BOTTOM | Graphics.HCENTER );
                
                //--- Flashing menu selector
                if( ( frameTick % 10 ) < 5 )
                {
                    //--- Selection arrows
                    g.drawImage( images[27], 8, ( canvasH - 15 ) - font.getHeight()/2, Graphics.HCENTER | Graphics.VCENTER );
                    g.drawImage( images[28], canvasW - 8, ( canvasH - 15 ) - font.getHeight()/2, Graphics.HCENTER | Graphics.VCENTER );
                }

                g.drawImage( images[1], canvasW>>1, canvasH-2, Graphics.BOTTOM | Graphics.HCENTER );
                
                // Notice shown while a paused or loaded game can be continued.
                if( hasSave )
                    font.drawString( g, texts[10], canvasW>>1, ( canvasH>>1 ), Graphics.TOP | Graphics.HCENTER );
                
                break;
                
            case 198: // Level end wipe
                g.setColor( 0 );
                g.fillRect( 0, 0, canvasW, canvasH );
                g.setColor( 0xffffff ); 
                font.drawString( g, texts[12], canvasW>>1, canvasH-40, Graphics.TOP | Graphics.HCENTER );
                g.setClip( 0, wipeOffset, canvasW, canvasH - wipeOffset * 2 );
                break;
                
            case 200: // In game
                
                g.drawImage( images[2], 0, 0, Graphics.LEFT | Graphics.TOP );

                drawSprites( g );
                
                // During a wipe only the field is drawn; the HUD appears once the bars have gone.
                if( wipeSpeed != 0 )
                    break;
                
                g.drawImage( images[30], canvasW - 2, canvasH - 2, Graphics.BOTTOM | Graphics.RIGHT );
                
                drawHud( g );
                
                break;
                
            case 201: // Level complete

                g.setColor( 0xffffff );
                g.fillRect( 0, 0, canvasW, canvasH );

                if( images[51] != null )
                    g.drawImage( images[51], ( canvasW >> 1 ), ( canvasH >> 1 ), Graphics.VCENTER | Graphics.HCENTER );

                if( frameTick % 8 < 4 )
                {
                    font.drawString( g, texts[15], canvasW>>1, ( canvasH>>1 ) - font.getLineHeight(), Graphics.TOP | Graphics.HCENTER );
                    // level is zero-based, so the first level shows 1.
                    font.drawNumber( g, level + 1, canvasW>>1, ( canvasH>>1 ), Graphics.TOP | Graphics.HCENTER );
                    font.drawString( g, texts[16], canvasW>>1, ( canvasH>>1 ) + font.getLineHeight(), Graphics.TOP | Graphics.HCENTER );
                }

                font.drawString( g, texts[20], canvasW - 1, canvasH - 1, Graphics.BOTTOM | Graphics.RIGHT );
                
                // The * option (texts[4]) appears only while a score is pending, matching what
                // state 201's update accepts.
                if( roundScore > 0 )
                    font.drawString( g, texts[4], 1, canvasH - 1, Graphics.BOTTOM | Graphics.LEFT );
                
                break;
                
            case 202: // Level failed

                g.setColor( 0xffffff );
                g.fillRect( 0, 0, canvasW, canvasH );

                if( images[51] != null )
                    g.drawImage( images[51], ( canvasW >> 1 ), ( canvasH >> 1 ), Graphics.VCENTER | Graphics.HCENTER );

                // texts[17] is pre-wrapped; limitY 0 draws every line, from mid-screen down.
                if( frameTick % 8 < 4 )
                    drawWrappedText( g, texts[17], canvasW>>1, ( canvasH>>1 ), 0, canvasH );
                
                font.drawString( g, texts[19], canvasW - 1, canvasH - 1, Graphics.BOTTOM | Graphics.RIGHT );
                font.drawString( g, texts[25], 1, canvasH - 1, Graphics.BOTTOM | Graphics.LEFT );
                
                break;
            
            case 399: // High score entry

                g.setColor( 0xB41234 );
                g.fillRect( 0, 0, canvasW, canvasH );
                g.setColor( 0xFFFFFF );
                g.drawRect( 0, 0, canvasW - 1, canvasH - 1 );

                font.drawString( g, texts[23], canvasW>>1, 5 + 1, Graphics.TOP | Graphics.HCENTER );
                // tmp tracks the next row: title, a label, the pending score, another label, a
                // blank row, then the name.
                tmp = 6 + font.getLineHeight();
                font.drawString( g, texts[21], canvasW>>1, tmp, Graphics.TOP | Graphics.HCENTER );
                tmp += font.getLineHeight();
                // A roundScore of -1 means nothing is pending, so no number is drawn.
                if( roundScore >= 0 )
                    font.drawNumber( g, roundScore, canvasW>>1, tmp, Graphics.TOP | Graphics.HCENTER );
                tmp += font.getLineHeight();
                font.drawString( g, texts[22], canvasW>>1, tmp, Graphics.TOP | Graphics.HCENTER );
                tmp += font.getLineHeight() * 2;
                
                // The name is laid out in fixed cells as wide as 'W', centred for eight of them,
                // so characters keep their places while being edited.
                textX = ( ( canvasW - font.stringWidth( "WWWWWWWW" ) ) / 2 );
                char nameChar;
                int nameLen = playerName.length();
                int fontWidth = font.charWidth('W');
                
                for( int i=0; i < nameLen; i++ )
                {
                    nameChar = playerName.charAt( i );
                    font.drawChar( g, nameChar, textX + ( fontWidth * i ), tmp, Graphics.TOP | Graphics.LEFT );
                }
                
                font.drawString( g, texts[20], canvasW - 1, canvasH - 1, Graphics.BOTTOM | Graphics.RIGHT );

                // Up arrow
                g.drawImage( images[29], textX + ( font.charWidth('W') * nameCursor ) + ( font.charWidth( playerName.charAt( nameCursor ) )>>1 ), tmp - ( font.getLineHeight()>>1 ), Graphics.HCENTER | Graphics.VCENTER );

                // Down arrow
                g.drawImage( images[30], textX + ( font.charWidth('W') * nameCursor ) + ( font.charWidth( playerName.charAt( nameCursor ) )>>1 ), tmp + font.getLineHeight() + ( font.getLineHeight()>>1 ), Graphics.HCENTER | Graphics.VCENTER );
                
                break;
                
            case 400: // High scores
                
                g.setColor( 0xB41234 );
                g.fillRect( 0, 0, canvasW, canvasH );
                g.setColor( 0xFFFFFF );
                g.drawRect( 0, 0, canvasW - 1, canvasH - 1 );
                
                if( wipeSpeed != 0 )
                    break;

                font.drawString( g, texts[4], canvasW>>1, 5 + 1, Graphics.TOP | Graphics.HCENTER );

                h = font.getLineHeight() + 1;
                
                for( int i=0; i < highScoreNames.size(); i++ )
                {
                    font.drawString( g, ( i+1 ) +" "+ highScoreNames.elementAt(i), 5, 6 + h + ( h * i ), Graphics.LEFT | Graphics.TOP );
                    font.drawString( g, ((Integer)highScores.elementAt(i)).toString(), canvasW-5, 6 + h + ( h * i ), Graphics.RIGHT | Graphics.TOP );
                }
                
                font.drawString( g, texts[20], 1, canvasH - 1, Graphics.BOTTOM | Graphics.LEFT );
                
                // The code option is offered only when the top score is non-zero, matching state
                // 400's update.
                if( ((Integer)highScores.elementAt(0)).intValue() != 0 )
                    font.drawString( g, texts[26], canvasW - 1, canvasH - 1, Graphics.BOTTOM | Graphics.RIGHT );
                
                break;
                
            case 401:   // Your code screen
                
                g.setColor( 0xB41234 );
                g.fillRect( 0, 0, canvasW, canvasH );
                g.setColor( 0xFFFFFF );
                g.drawRect( 0, 0, canvasW - 1, canvasH - 1 );

                // cursor receives the y below the intro text; the best score and the code are
                // placed under it.
                cursor = drawWrappedText( g, texts[ texts.length-3 ], ( canvasW >> 1 ), 5, 0, canvasH );
                
                if( code != null )
                {
                    font.drawString( g, texts[3] + ((Integer)highScores.elementAt(0)).intValue(), canvasW>>1, cursor + (font.getLineHeight()>>1), Graphics.TOP | Graphics.HCENTER );
                    font.drawString( g, texts[24] + code, canvasW>>1, cursor + (font.getLineHeight()>>1) + font.getLineHeight(), Graphics.TOP | Graphics.HCENTER );
                }
                
                font.drawString( g, texts[20], canvasW - 1, canvasH - 1, Graphics.BOTTOM | Graphics.RIGHT );

                break;
                
            case 500: // How to play
            case 800: // Dev notes
                
                g.setColor( 0xB41234 );
                g.fillRect( 0, 0, canvasW, canvasH );
                
                if( wipeSpeed != 0 )
                    break;
                
                if( screenState == 500 )
                    textBuf = texts[texts.length - 2];
                else if( screenState == 800 )
                    textBuf = texts[texts.length - 1];

                // Lines whose bottom is above 6 + line height are skipped; phase gets the y after
                // the last line, which both the down arrow here and DOWN in update compare against
                // the bottom band.
                phase = drawWrappedText( g, textBuf, canvasW >> 1, cursor, 6 + font.getLineHeight(),  canvasH - font.getLineHeight() );
                
                //--- Cover the text outside the scroll area
                g.setColor( 0xB41234 );
                // Refilling the header and footer bands hides any line partly drawn over them.
                g.fillRect( 0, 0, canvasW, 6 + font.getLineHeight() );
                g.fillRect( 0, canvasH - font.getLineHeight(), canvasW, font.getLineHeight() );
                g.setColor( 0xFFFFFF );
                g.drawRect( 0, 0, canvasW - 1, canvasH - 1 );

                if( screenState == 500 )
                    textBuf = texts[5];
                else if( screenState == 800 )
                    textBuf = texts[6];

                font.drawString( g, textBuf, canvasW >> 1, 5 + 1, Graphics.TOP | Graphics.HCENTER );

                // Up arrow
                if( cursor < 25 )
                    g.drawImage( images[29], ( canvasW>>1 ) - 5, canvasH-5, Graphics.HCENTER | Graphics.VCENTER );

                // Down arrow
                if( phase + font.getLineHeight() > canvasH - font.getLineHeight() )
                    g.drawImage( images[30], ( canvasW>>1 ) + 5, canvasH-5, Graphics.HCENTER | Graphics.VCENTER );
                
                font.drawString( g, texts[20], canvasW - 1, canvasH - 1, Graphics.BOTTOM | Graphics.RIGHT );
                break;
                
            case 666: // Exiting
                
                g.setColor( 0xffffff );
                g.fillRect( 0, 0, canvasW, canvasH );
                g.drawImage( images[51], ( canvasW >> 1 ), ( canvasH >> 1 ), Graphics.VCENTER | Graphics.HCENTER );
                break;
        }
        
        // Bars of wipeOffset pixels at top and bottom; at 80 each they cover the whole 160-pixel
        // screen.
        if( wipeSpeed != 0 && screenState != 198 )
        {
            g.setColor( 0 );
            g.fillRect( 0, 0, canvasW, wipeOffset );
            g.fillRect( 0, canvasH - wipeOffset, canvasW, wipeOffset );
        }
    }
    
    /**
     * Advances play one frame: counts down timers and shake, moves the cat, runs the spawner, then
     * updates each active sprite in enemySprites, shotSprites, otherSprites and particleSprites by
     * the type in [6]. A sprite spawned during this pass is also updated this frame when its slot
     * lies ahead of the one being processed.
     */
    final void updateSprites()
    {
        if( warnTimer > 0 ) warnTimer--;
        if( boostTimer > 0 ) boostTimer--;
        if( bonusTimer > 0 ) bonusTimer--;

        // Shake decays toward 0 by one pixel (1024) per frame; a remainder under one pixel is
        // dropped.
        if( scrollX != 0 )
        {
            if( scrollX >= 1024 )
                scrollX -= 1024;
            else if( scrollX <= -1024 )
                scrollX += 1024;
            else
                scrollX = 0;
        }
        
        if( scrollY != 0 )
        {
            if( scrollY <= -1024 )
                scrollY += 1024;
            else if( scrollY >= 1024 )
                scrollY -= 1024;
            else
                scrollY = 0;
        }
        
        //--- Update player sprite
        moveCat();
        
        //--- Update mouse sprite
        updateEnemy();

        int[][] processArray = null;
        int[] tmpSprite;
        
        //--- Update all other sprites
        for( int s = 0; s < 4; s++ )
        {
            switch( s )
            {
                case 0: processArray = enemySprites; break;
                case 1: processArray = shotSprites;  break;
                case 2: processArray = otherSprites;   break;
                case 3: processArray = particleSprites; break;
            }
            
            for( int i=0; i < processArray.length; i++ )
            {
                tmpSprite = processArray[i];
                
                // Free slots hold -1 in [0].
                if( tmpSprite[0] <= -1 ) continue;
                    
                // Field use depends on type: for most enemies [7] and [8] are two animation frames
                // (206 uses them for sway, 207 [7] as a hold counter) and [10] marks that the
                // bottom splash happened; for shots [7] is the value, [8] and [9] velocity, [10]
                // age and [11] the cluster flag; for waves [7] is the owner slot and [8] the loop
                // index.
                switch( tmpSprite[6] )
                {
                    case 201: // Regular enemy
                    case 202: // Slow shooter
                    case 203: // Heavy shooter
                
                        // Enemies first rise with negative [9]; a positive [9] means the enemy has
                        // turned and is falling toward the cat.
                        if( tmpSprite[9] > 0 )
                        {
                            tmpSprite[3] += tmpSprite[9]; // Y speed
                            
                            // The first frame below the bottom edge makes the splash; after that
                            // the enemy keeps falling until yOffScreen, 32 pixels lower, removes
                            // it.
                            if( tmpSprite[10] == 0 && tmpSprite[3] > canvasH<<10 ) // [10] is set once the splash at the bottom was spawned
                            {
                                if( tmpSprite[6] != 203 )
                                {
                                    // Splash drops get a random x speed from -4096 to 4095 (about
                                    // 4 pixels either way per frame) and an upward speed of half
                                    // the fall speed plus up to half more. Example: [9] = 8192
                                    // gives a y speed between -8191 and -4096.
                                    spawnSprite( particleSprites, 18, tmpSprite[2], 158<<10, Graphics.HCENTER | Graphics.VCENTER, 0, 212, 0, randomInt(8192)-4096, (-tmpSprite[9]>>1)-randomInt(tmpSprite[9]>>1), 0, 0 );
                                    spawnSprite( particleSprites, 18, tmpSprite[2], 158<<10, Graphics.HCENTER | Graphics.VCENTER, 0, 212, 0, randomInt(8192)-4096, (-tmpSprite[9]>>1)-randomInt(tmpSprite[9]>>1), 0, 0 );
                                }
                                else // Hack - drop the waves at the point the bubbles touch bottom
                                {
                                    // A heavy shooter reaching the bottom releases its own waves,
                                    // found by type 211 and [7] equal to this slot, as falling
                                    // particles; [8] switches from loop index to x speed.
                                    for( int y=0; y < particleSprites.length; y++ )
                                        if( particleSprites[y][0] != -1 )
                                            if( particleSprites[y][6] == 211 )
                                                if( particleSprites[y][7] == i )
                                                {
                                                    particleSprites[y][6] = 212;
                                                    particleSprites[y][8] = randomInt( 8192 ) - 4096;
                                                    particleSprites[y][9] = (-tmpSprite[9]>>1)-randomInt ( tmpSprite[9]>>2 );
                                                }
                                }
                                
                                tmpSprite[10] = 1;
                            }
                            else if( tmpSprite[3] > yOffScreen )
                            {
                                // Removal zeroes every field, so anything still holding this slot
                                // index reads zeros afterwards.
                                removeSprite( tmpSprite );
                            }
                            //--- Check collision against the player; heavy shooters also test
                            //--- half a step back so they don't pass through at higher speeds
                            else
                            {
                                boolean colliding = hitsPlayer( tmpSprite );

                                if( ( tmpSprite[6] == 203 ) && !colliding )
                                {
                                    tmpSprite[3] = tmpSprite[3] - (tmpSprite[9]>>1);
                                    colliding = hitsPlayer( tmpSprite );
                                    tmpSprite[3] = tmpSprite[3] + ( tmpSprite[9]>>1 );
                                }

                                if( colliding )
                                {
                                    switch( tmpSprite[6] )
                                    {
                                        case 201:   // Regular enemy
                                            
                                            // A caught regular enemy scores 1 at once; shooters
                                            // instead score when their shot reaches the top.
                                            addProgress( 1 ); // advance level progress
                                            break;

                                        case 202: // slow shooter - fire a homing shot
                                            
                                            // Aims from the enemy toward x 116 pixels, y 5 pixels
                                            // (20 << 8 equals 5 << 10).
                                            computeSlope( tmpSprite[2], tmpSprite[3], 116<<10, ( 20<<8 ) );
                                            // The shot starts with no x speed and four times the
                                            // aimed y speed; its [7] of 5 is the points it adds on
                                            // arrival, and frame 45 is its popup image.
                                            spawnSprite( otherSprites, 45, tmpSprite[2], tmpSprite[3], Graphics.HCENTER | Graphics.VCENTER, 0, 210, 5, 0, dirY<<2, 0, 0 );
                                            break;
                                            
                                        case 203: // heavy shooter - fire a homing shot carrying its waves
                                            
                                            computeSlope( tmpSprite[2], tmpSprite[3], 116<<10, ( 20<<8 ) ); // aim before homing into
                                            // The enemy and its shot both live in otherSprites,
                                            // which is the pool the waves' [7] indexes.
                                            shotIndex = spawnSprite( otherSprites, 46, tmpSprite[2], tmpSprite[3], Graphics.HCENTER | Graphics.VCENTER, 0, 210, 10, 0, dirY<<2, 0, 1 );  // last parameter marks it clustered
                                            
                                            // re-attach the waves to the new shot, or let them
                                            // fall as particles when the pool had no slot for it
                                            for( int y=0; y < particleSprites.length; y++ )
                                                if( particleSprites[y][0] != -1 )
                                                    if( particleSprites[y][6] == 211 )
                                                        if( particleSprites[y][7] == i )
                                                        {
                                                            // The waves follow the new shot instead of the
                                                            // caught heavy shooter; when the pool had no free
                                                            // slot (-1) they fall as particles instead.
                                                            particleSprites[y][7] = shotIndex;
                                                            if( shotIndex == -1 ) particleSprites[y][6] = 212;
                                                        }
                                            
                                            playSound( explosionSound, 1 );
                                            break;
                                    }

                                    // Every catch shows hit frame 39 and freezes the cat for 2
                                    // frames through moveCat.
                                    catSprite[1] = 39;
                                    catSprite[6] = 2;
                                   
                                    removeSprite( tmpSprite );
                                }
                            }
                        }
                        else
                        {
                            // Still rising: once 32 pixels above the top the enemy turns round and
                            // re-enters at a random x from 12 to 114 pixels.
                            tmpSprite[3] += tmpSprite[9];

                            if( tmpSprite[3] < -(32<<10) )
                            {
                                tmpSprite[9] = -tmpSprite[9];
                                tmpSprite[2] = (randomInt(103)+12) << 10;
                                
                                // A heavy shooter gets six waves spaced 6 steps apart around the
                                // 36-step loop, all stepping +1, all -1, or alternating, each with
                                // odds of about a third (340 of 1024).
                                if( tmpSprite[6] == 203 )     // heavy shooter - new wave pattern
                                {
                                    //--- Pick the wave direction: up, down or alternating per wave
                                    int diceRoll = randomInt( 1024 );

                                         if( diceRoll < 340 ) cursor = 1;
                                    else if( diceRoll < 680 ) cursor = -1;

                                    for( int c=0,y=0; c < 6; c++, y+=6 )
                                    {
                                             if( diceRoll  < 340 ); // already set above for Up
                                        else if( diceRoll  < 680 ); // already set above for Down
                                        else
                                        {
                                            //--- Alternate the direction per wave
                                            if( ( c & 1 ) == 1 ) 
                                                cursor = 1;
                                            else
                                                cursor = -1;
                                        }
                                        
                                        // Waves start at the owner's position plus the loop
                                        // offset, with [7] the owner's slot i in this pool, [8]
                                        // the loop index and [9] the step direction.
                                        spawnSprite( particleSprites, 18, tmpSprite[2] + waveX[y],
                                                                     tmpSprite[3] + waveY[y], Graphics.HCENTER | Graphics.VCENTER, 0, 211, i, y, cursor, 0, 0 );
                                    }
                                }
                            }
                        }
                        
                        //--- Toggle between the two animation frames
                        if( ( frameTick & 3 ) == 1 )
                        {
                            // Every fourth frame the enemy swaps between the two frames stored in
                            // [7] and [8].
                            if( tmpSprite[1] == tmpSprite[7] ) 
                                tmpSprite[1] = tmpSprite[8];
                            else
                                tmpSprite[1] = tmpSprite[7];
                        }
                        
                        break;
                    
                    // Same rise-and-fall path as the other enemies, without a bottom splash; a
                    // catch costs 10 points through a -10 shot.
                    case 204: // Pooler
                    
                        if( tmpSprite[9] > 0 )
                        {
                            tmpSprite[3] += tmpSprite[9]; // Y speed
                            
                            if( tmpSprite[3] > yOffScreen )
                            {
                                removeSprite( tmpSprite );
                            }
                            //--- Check collision against the player, also half a step back so
                            //--- sprites don't pass through at higher speeds
                            else
                            {
                                boolean colliding = hitsPlayer( tmpSprite );

                                if( !colliding )
                                {
                                    tmpSprite[3] = tmpSprite[3] - (tmpSprite[9]>>1);
                                    colliding = hitsPlayer( tmpSprite );
                                    tmpSprite[3] = tmpSprite[3] + ( tmpSprite[9]>>1 );
                                }

                                if( colliding )
                                {
                                    computeSlope( tmpSprite[2], tmpSprite[3], 116<<10, ( 20<<8 ) );
                                    spawnSprite( otherSprites, 47, tmpSprite[2], tmpSprite[3], Graphics.HCENTER | Graphics.VCENTER, 0, 210, -10, 0, dirY<<2, 0, 0 );

                                    catSprite[1] = 39;
                                    catSprite[6] = 2;

                                    removeSprite( tmpSprite );
                                    
                                    playSound( splatSound, 1 );
                                }
                            }
                        }
                        else
                        {
                            tmpSprite[3] += tmpSprite[9];

                            if( tmpSprite[3] < -(32<<10) )
                            {
                                tmpSprite[9] = -tmpSprite[9];
                                tmpSprite[2] = (randomInt(103)+12) << 10;
                            }
                        }
                        
                        break;
                    
                    case 205: // Orb synth
                    
                        // Orb frames cycle 3 to 10, one per frame.
                        if( ++tmpSprite[1] > 10 ) tmpSprite[1] = 3;
                    
                        if( tmpSprite[9] > 0 )
                        {
                            tmpSprite[3] += tmpSprite[9]; // Y speed
                            
                            if( tmpSprite[10] == 0 && tmpSprite[3] > canvasH<<10 ) // [10] is set once the splash at the bottom was spawned
                            {
                                // Three drops, each with an upward speed from half to three
                                // quarters of the fall speed.
                                spawnSprite( particleSprites, 18, tmpSprite[2], 158<<10, Graphics.HCENTER | Graphics.VCENTER, 0, 212, 0, randomInt(8192)-4096, (-tmpSprite[9]>>1)-randomInt(tmpSprite[9]>>2), 0, 0 );
                                spawnSprite( particleSprites, 18, tmpSprite[2], 158<<10, Graphics.HCENTER | Graphics.VCENTER, 0, 212, 0, randomInt(8192)-4096, (-tmpSprite[9]>>1)-randomInt(tmpSprite[9]>>2), 0, 0 );
                                spawnSprite( particleSprites, 18, tmpSprite[2], 158<<10, Graphics.HCENTER | Graphics.VCENTER, 0, 212, 0, randomInt(8192)-4096, (-tmpSprite[9]>>1)-randomInt(tmpSprite[9]>>2), 0, 0 );

                                tmpSprite[10] = 1;
                            }
                            else if( tmpSprite[3] > yOffScreen )
                            {
                                removeSprite( tmpSprite );
                            }
                            //--- Check collision against the player, also half a step back so
                            //--- sprites don't pass through at higher speeds
                            else
                            {
                                boolean colliding = hitsPlayer( tmpSprite );

                                if( !colliding )
                                {
                                    tmpSprite[3] = tmpSprite[3] - (tmpSprite[9]>>1);
                                    colliding = hitsPlayer( tmpSprite );
                                    tmpSprite[3] = tmpSprite[3] + ( tmpSprite[9]>>1 );
                                }

                                if( colliding )
                                {
                                    //--- Player hit by Orb synth
                                    int damageValue = 10 - level;          // Base value
                                    // The warning lasts max(3, 10 - level, plus 1 on odd levels)
                                    // seconds at 15 frames each. Example: level 3 gives 7 + 1 = 8,
                                    // so 120 frames; from level 8 on it stays at 45 frames.
                                    if( ( level & 1 ) == 1 ) damageValue++;   // Top it off on odd levels
                                    warnTimer = Math.max( 3, damageValue ) * timeUnit;    // Set warning time

                                    catSprite[1] = 39;
                                    catSprite[6] = 2;

                                    removeSprite( tmpSprite );
                                    
                                    playSound( hitSound, 1 );
                                }
                            }
                        }
                        else
                        {
                            tmpSprite[3] += tmpSprite[9];

                            if( tmpSprite[3] < -(32<<10) )
                            {
                                tmpSprite[9] = -tmpSprite[9];
                                tmpSprite[2] = (randomInt(103)+12) << 10;
                            }
                        }
                    
                        break;
                        
                    case 206: // Superlaser - sways along the X axis
                    
                        // Sway: [7] is x velocity and [8] its change per frame, started at 0 and
                        // 1024 by spawnEnemy. The change reverses once the velocity's size exceeds
                        // 1024, so velocity runs 0, 1024, 2048, 1024, 0, -1024, -2048 and back,
                        // swinging x side to side.
                        tmpSprite[2] += tmpSprite[7];
                        
                        tmpSprite[7] += tmpSprite[8];
                        
                        if( Math.abs( tmpSprite[7] ) > 1024 )
                            tmpSprite[8] = -tmpSprite[8];

                        if( tmpSprite[9] > 0 )
                        {
                            tmpSprite[3] += tmpSprite[9]; // Y speed
                            
                            if( tmpSprite[3] > yOffScreen )
                            {
                                removeSprite( tmpSprite );
                            }
                            //--- Check collision against the player, also half a step back so
                            //--- sprites don't pass through at higher speeds
                            else
                            {
                                boolean colliding = hitsPlayer( tmpSprite );

                                if( !colliding )
                                {
                                    tmpSprite[3] = tmpSprite[3] - (tmpSprite[9]>>1);
                                    colliding = hitsPlayer( tmpSprite );
                                    tmpSprite[3] = tmpSprite[3] + ( tmpSprite[9]>>1 );
                                }

                                if( colliding )
                                {
                                    computeSlope( tmpSprite[2], tmpSprite[3], 116<<10, ( 20<<8 ) );
                                    // A caught superlaser costs 5 points through a -5 shot.
                                    spawnSprite( otherSprites, 48, tmpSprite[2], tmpSprite[3], Graphics.HCENTER | Graphics.VCENTER, 0, 210, -5, 0, dirY<<2, 0, 0 );

                                    catSprite[1] = 39;
                                    catSprite[6] = 2;

                                    removeSprite( tmpSprite );
                                    
                                    playSound( splatSound, 1 );
                                }
                            }
                        }
                        else
                        {
                            tmpSprite[3] += tmpSprite[9];

                            if( tmpSprite[3] < -(32<<10) )
                            {
                                tmpSprite[9] = -tmpSprite[9];
                                tmpSprite[2] = (randomInt(103)+12) << 10;
                            }
                        }
                        
                        break;
                        
                    case 207: // Toxico - Full animation changes
                        
                        // Frames 11 to 16: frame 11 is held while [7] counts past 5, then 12 to 16
                        // play one per frame and the cycle restarts with [7] = 0. The first hold
                        // ends at once because spawnEnemy stores 11 in [7].
                        if( tmpSprite[1] == 11 )
                        {
                            ++tmpSprite[7];
                            
                            if( tmpSprite[7] > 5 )
                                tmpSprite[1]++;
                        }
                        else if( ++tmpSprite[1] > 16 )
                        {
                            tmpSprite[1] = 11;
                            tmpSprite[7] = 0;
                        }

                        if( tmpSprite[9] > 0 )
                        {
                            tmpSprite[3] += tmpSprite[9]; // Y speed
                            
                            if( tmpSprite[10] == 0 && tmpSprite[3] > canvasH<<10 ) // [10] is set once the splash at the bottom was spawned
                            {
                                spawnSprite( particleSprites, 18, tmpSprite[2], 158<<10, Graphics.HCENTER | Graphics.VCENTER, 0, 212, 0, randomInt(8192)-4096, (-tmpSprite[9]>>1)-randomInt(tmpSprite[9]>>2), 0, 0 );
                                spawnSprite( particleSprites, 18, tmpSprite[2], 158<<10, Graphics.HCENTER | Graphics.VCENTER, 0, 212, 0, randomInt(8192)-4096, (-tmpSprite[9]>>1)-randomInt(tmpSprite[9]>>2), 0, 0 );
                                spawnSprite( particleSprites, 18, tmpSprite[2], 158<<10, Graphics.HCENTER | Graphics.VCENTER, 0, 212, 0, randomInt(8192)-4096, (-tmpSprite[9]>>1)-randomInt(tmpSprite[9]>>2), 0, 0 );

                                tmpSprite[10] = 1;
                            }
                            else if( tmpSprite[3] > yOffScreen )
                            {
                                removeSprite( tmpSprite );
                            }
                            //--- Check collision against the player, also half a step back so
                            //--- sprites don't pass through at higher speeds
                            else
                            {
                                boolean colliding = hitsPlayer( tmpSprite );

                                if( !colliding )
                                {
                                    tmpSprite[3] = tmpSprite[3] - (tmpSprite[9]>>1);
                                    colliding = hitsPlayer( tmpSprite );
                                    tmpSprite[3] = tmpSprite[3] + ( tmpSprite[9]>>1 );
                                }

                                if( colliding )
                                {
                                    //--- Player hit by Toxico => score boost
                                    int boostValue = 10 - level;              // Base value
                                    if( ( level & 1 ) == 1 ) boostValue++;   // Top it off on odd levels
                                    // The boost lasts max(4, 10 - level, plus 1 on odd levels)
                                    // seconds; while it runs addProgress doubles every amount,
                                    // including negative ones.
                                    boostTimer = Math.max( 4, boostValue ) * timeUnit;    // Set boost time

                                    catSprite[1] = 39;
                                    catSprite[6] = 2;

                                    removeSprite( tmpSprite );
                                    
                                    playSound( meowSound, 1 );
                                }
                            }
                        }
                        else
                        {
                            tmpSprite[3] += tmpSprite[9];

                            if( tmpSprite[3] < -(32<<10) )
                            {
                                tmpSprite[9] = -tmpSprite[9];
                                tmpSprite[2] = (randomInt(103)+12) << 10;
                            }
                        }
                    
                        break;
                    
                    // Shots move by [8] and [9] and age in [10]; they are re-aimed at ages 2, 5
                    // and 8 toward the same point, with the x speed multiplier doubling each time,
                    // and after age 8 both speeds grow by half every 8 frames (ages 9, 17, 25 and
                    // so on).
                    case 210: // Regular shots
                        
                        tmpSprite[2] += tmpSprite[8];
                        tmpSprite[3] += tmpSprite[9];
                        tmpSprite[10]++;
                        
                        if( tmpSprite[10] == 2 )
                        {
                            computeSlope( tmpSprite[2], tmpSprite[3], 116<<10, ( 20<<8 ) );
                            tmpSprite[8] = dirX; tmpSprite[9] = dirY<<2;
                        }
                        else if( tmpSprite[10] == 5 )
                        {
                            computeSlope( tmpSprite[2], tmpSprite[3], 116<<10, ( 20<<8 ) );
                            tmpSprite[8] = dirX<<1; tmpSprite[9] = dirY<<2;
                        }
                        else if( tmpSprite[10] == 8 )
                        {
                            computeSlope( tmpSprite[2], tmpSprite[3], 116<<10, ( 20<<8 ) );
                            tmpSprite[8] = dirX<<2; tmpSprite[9] = dirY<<2;
                        }
                        else if( tmpSprite[10] > 8 )
                        {
                            if( ( tmpSprite[10] & 7 ) ==  1 )
                            {
                                // v += v >> 1 is a 1.5 factor in integers, e.g. 2048 becomes 3072.
                                tmpSprite[8] += tmpSprite[8]>>1;
                                tmpSprite[9] += tmpSprite[9]>>1;
                            }
                        }
                        
                        // y is compared in fixed point, so the shot counts as arrived once its y
                        // falls below 5 units, at or above the top pixel row.
                        if( tmpSprite[3] < 5 )
                        {
                            //--- Shot reached the top: score it and shake the screen
                            addProgress( tmpSprite[7] ); // advance level progress
                            
                            // The shake is the shot's final velocity, decayed again by
                            // updateSprites.
                            scrollX += tmpSprite[8];
                            scrollY += tmpSprite[9];
                            
                            if( tmpSprite[11] != 0 ) // [11] is flag indicating if we're clustered
                                for( int y=0; y < particleSprites.length; y++ )
                                    if( particleSprites[y][0] != -1 )
                                        if( particleSprites[y][6] == 211 )
                                            if( particleSprites[y][7] == i )
                                            {
                                                // Waves carried by a heavy shooter's shot scatter as
                                                // particles drifting left with a small random
                                                // vertical speed.
                                                particleSprites[y][6] = 212;
                                                particleSprites[y][8] = -randomInt(4096);
                                                particleSprites[y][9] = randomInt(2048)-512;
                                            }

                            removeSprite( tmpSprite );
                        }
                        
                        break;
                        
                    case 211: // Waves
                        
                        // Steps the loop index by the wave's direction and wraps it within 0 to
                        // 35.
                        tmpSprite[8] += tmpSprite[9];

                        if( tmpSprite[8] >= waveX.length )
                            tmpSprite[8] = 0;
                        else if( tmpSprite[8] < 0 )
                            tmpSprite[8] = waveX.length - 1;
                            
                        // [7] is the slot of the owning shot or heavy shooter in otherSprites.
                        tmpSprite[2] = otherSprites[ tmpSprite[7] ][2] + waveX[ tmpSprite[8] ];
                        tmpSprite[3] = otherSprites[ tmpSprite[7] ][3] + waveY[ tmpSprite[8] ];
                        
                        //---Animate
                        if( ( frameTick & 1 ) == 1 )
                            if( ++tmpSprite[1] > 20 ) tmpSprite[1] = 18;

                        break;
                        
                    // Particles leave once past the left or right edge or below the bottom;
                    // otherwise they move and gain 0x200 (half a pixel per frame) of downward
                    // speed each frame.
                    case 212: // Particles
                        
                        if( tmpSprite[2] < 0 || tmpSprite[2] > C_WIDTH_1024 || tmpSprite[3] > canvasH<<10 )
                        {
                            removeSprite( tmpSprite );
                            break;
                        }
                            
                        tmpSprite[2] += tmpSprite[8];
                        tmpSprite[3] += tmpSprite[9];
                        tmpSprite[9] += 0x200;

                        //---Animate
                        if( ( frameTick & 1 ) == 1 )
                            if( ++tmpSprite[1] > 20 ) tmpSprite[1] = 18;
                        
                        break;
                }
            }
        }
    }
    
    /**
     * Adds pAmount to score and progress, doubled while boostTimer runs, and clamps both at 0. The
     * bonus starts only on the call that lifts progress from below the pass mark to it or above,
     * and only if no bonus is showing. Example: totalTarget 40 gives a mark of 20 + 10 = 30;
     * progress 28 plus a boosted 5 (10) reaches 38 and starts 75 frames of bonus.
     */
    final static void addProgress( int pAmount )
    {
        boolean warn = false;
        int target = ( totalTarget >> 1) + ( totalTarget >> 2 );

        if( progress < target )
            warn = true;

        if( boostTimer > 0 ) pAmount = pAmount << 1;

        score += pAmount;
        progress += pAmount;
        score = ( score < 0 ) ? 0 : score;
        progress = ( progress < 0 ) ? 0 : progress;

        if( bonusTimer == 0 )
            if( warn )
                if( progress >= target )
                    bonusTimer = timeUnit * 5; // Bonus
    }
    
    /**
     * True when the sprite's centre lies in the cat's upper three quarters: y between catY -
     * height and catY - height / 4, since the cat is anchored at its bottom, and x within half of
     * targetWidth either side of the cat's centre. All bounds are exclusive.
     */
    final static boolean hitsPlayer( int[] pSprite )
    {
        if( pSprite[3] > catSprite[3] - (C_CAT_HEIGHT) )
            if( pSprite[3] < catSprite[3] - (C_CAT_HEIGHT>>2) )
                    if( pSprite[2] > catSprite[2] - ( targetWidth>>1 ) )
                        if( pSprite[2] < catSprite[2] + ( targetWidth>>1 ) )
                            return true;

        return false;
    }
    
    /**
     * Applies held LEFT or RIGHT to the cat and picks its frame; while frame 39 shows, the cat
     * ignores input until [6], set to 2 on a catch, counts down to 0, and then returns to idle
     * frame 44.
     */
    final void moveCat()
    {
        if( catSprite[1] == 39 ) // damage animation
        {
            catSprite[6]--;

            if( catSprite[6] == 0 )
                catSprite[1] = 44;
        }
        else
        {
            switch( gameAction )
            {
                case Canvas.LEFT:
                    
                    // C_CAT_SPEED is about 5.8 pixels per frame; x is clamped so the cat's half
                    // width stays on screen.
                    catSprite[2] -= ( C_CAT_SPEED );

                    if( catSprite[2] < ( C_CAT_WIDTH>>1 ) )
                        catSprite[2] = ( C_CAT_WIDTH>>1 );

                    catSprite[5] = 0; // set direction to none flipped
                    
                    // Running cycles frames 31 to 38, starting at 31 when coming from idle; [5] =
                    // 1 on RIGHT makes drawSprites use the mirrored frames.
                    if( catSprite[1] == 44 )
                        catSprite[1] = 31;
                    else
                    {
                        if( ++catSprite[1] > 38 )
                            catSprite[1] = 31;
                    }
                    break;
                    
                case Canvas.RIGHT:
                  
                    catSprite[2] += ( C_CAT_SPEED );

                    if( catSprite[2] > (C_WIDTH_1024) - ( C_CAT_WIDTH>>1 ) )
                        catSprite[2] = (C_WIDTH_1024) - ( C_CAT_WIDTH>>1 );

                    catSprite[5] = 1; // set horizontal flipping
                    
                    if( catSprite[1] == 44 )
                        catSprite[1] = 31;
                    else
                    {
                        if( ++catSprite[1] > 38 )
                            catSprite[1] = 31;
                    }
                    
                    break;
                    
                default:
                    // With no direction held, including any other key, the cat shows the idle
                    // frame.
                    catSprite[1] = 44; // set 'idle' frame
                    break;
            }
        }
    }
    
    /**
     * Drives the spawner: counts frames in [7]; below the wait in [8] it shows base frame 40, at
     * the wait it steps to 41 and faces a random side, then on odd frames steps to 42, which
     * spawns an enemy, and past 42 returns to 40 with a new wait.
     */
    final void updateEnemy()
    {
         // Once spawns are used up the counter restarts every frame, so it never reaches [8],
         // which is always at least 3, and the mouse stays idle.
         if( spawnsLeft < 0 )
            mouseSprite[7] = 0;
            
        mouseSprite[7]++; // throttle

        if( mouseSprite[7] < mouseSprite[8] ) // T7 is throttle, T8 is throttle target
        {
            // Frame 40 is always paired with flip 0; mirroredImages has no image loaded at slot 9
            // (40 - 31).
            mouseSprite[1] = 40; // use base frame
            mouseSprite[5] = 0;
        }
        else if( mouseSprite[7] == mouseSprite[8] )
        {
            mouseSprite[1]++;

            if( randomInt(512) < 256 )
               mouseSprite[5] = 0;
            else
                mouseSprite[5] = 1;
        }
        else
        {
            //--- bit hackish to step every other frame
            if( ( frameTick & 1 ) == 1 )
            {
                if( ++mouseSprite[1] == 42 )
                {
                    spawnEnemy();
                }
                else if( mouseSprite[1] > 42 )
                {
                    // New wait: 10 to 19 frames during a warning, otherwise from the base to twice
                    // the base minus 1. Example: level 5 has base 6, giving 6 to 11 frames.
                    mouseSprite[1] = 40;
                    mouseSprite[7] = 0;
                    mouseSprite[5] = 0;
                    // T8 is number of ticks to wait before next enemy spawn
                    
                        if( warnTimer > 0 )
                            mouseSprite[8] = 10 + randomInt( 10 );
                        else
                            mouseSprite[8] = mouseSprite[6] + randomInt( mouseSprite[6] ); 
                    }
            }
        }
    }
    
    /**
     * Creates the next enemy from levelTypes, choosing its pool, type code, frames and start speed
     * by type, then places it beside the mouse. cursor, phase, frameCounter and shotIndex serve as
     * scratch here.
     */
    final void spawnEnemy()
    {
        cursor = -1;

        int[][] processArray = null;
        
        phase = -1;   // modstep
        frameCounter = -1; // default frame
        
        // Spawns are consumed from the end of levelTypes; at 0 the count becomes -1, the marker
        // the end-of-level check and the spawner wait for.
        byte type = levelTypes[--spawnsLeft];
        
        if( spawnsLeft == 0 ) spawnsLeft = -1; // Mark that we're running out of enemy
        
        // Types 0 to 2 alternate two frames; types 3 to 6 have one start frame and their second
        // value stays -1. Speeds are negative, meaning upward, in fixed point; -3640 is about 3.6
        // pixels per frame.
        switch( type )
        {
            case 0: // Regular
            
                cursor = 201;
                processArray = enemySprites;
                phase = 21;
                frameCounter = 22;
                shotIndex = -3640; // velocity
                break;
                
            case 1: // Slow shooter
            
                cursor = 202;
                processArray = shotSprites;
                phase = 23;
                frameCounter = 24;
                shotIndex = -5460; // velocity
                break;
                
            case 2: // Heavy shooter
            
                cursor = 203;
                processArray = otherSprites;
                phase = 25;
                frameCounter = 26;
                shotIndex = -7280; // velocity
                break;
                
            case 3: // Pooler
            
                cursor = 204;
                processArray = otherSprites;
                phase = 17;
                shotIndex = -( 3640 + randomInt( 3640 ) ); // velocity
                break;
                
            case 4: // Orb synth
            
                cursor = 205;
                processArray = otherSprites;
                phase = 3;
                shotIndex = -( 3640 + randomInt( 3640 ) ); // velocity
                break;
                
            case 5: // Super laser
            
                cursor = 206;
                processArray = otherSprites;
                phase = 49;
                shotIndex = -( 3640 + randomInt( 3640 ) ); // velocity
                break;
                
            case 6: // Toxico
            
                cursor = 207;
                processArray = otherSprites;
                phase = 11;
                shotIndex = -( 3640 + randomInt( 3640 ) ); // velocity
                break; 
        }
        
        // Each level adds 256 units (a quarter pixel per frame) of upward speed. Example: a
        // regular enemy on level 2 starts at -3640 - 512 = -4152.
        shotIndex -= 256 * level;
        
        // During a warning the speed is halved; shifting a negative value rounds toward more
        // negative, e.g. -4153 becomes -2077.
        if( warnTimer > 0 ) shotIndex >>= 1;
        
        // Spawn x is offset toward the side the mouse faces by a quarter of the current mouse
        // frame's height (height << 8 in fixed point is height / 4 pixels); y is the same quarter
        // above the mouse.
        if( mouseSprite[5] == 0 )
            tmp = mouseSprite[2] - ( images[mouseSprite[1]].getHeight()<<8 );
        else
            tmp = mouseSprite[2] + ( images[mouseSprite[1]].getHeight()<<8 );

        // phase receives the slot, or -1 when the pool is full; the enemy is then dropped though
        // already counted off spawnsLeft.
        phase = spawnSprite( processArray, 
                             phase, 
                             tmp, 
                             mouseSprite[3] - ( images[mouseSprite[1]].getHeight()<<8 ), 
                             Graphics.HCENTER | Graphics.VCENTER, 0, cursor, phase, frameCounter, shotIndex, 0, 0 );
        
        //---Add extra initial fields or sets if needed (not when the pool was full):
        if( cursor == 206 && phase != -1 )
        {
            // The superlaser's [7] and [8] become its sway velocity and acceleration, replacing
            // the frame values spawnSprite stored.
            processArray[phase][7] = 0;
            processArray[phase][8] = 1024;
        }
    }
    
    /**
     * Puts cat and mouse at their start positions and frees every pool slot; freed slots keep old
     * field values until spawnSprite overwrites all 12.
     */
    final void resetLevel()
    {
        //--- Set cat and mouse for new level
        catSprite[1] = C_CAT_START_FRAME;
        catSprite[2] = C_CAT_START_X;
        catSprite[3] = C_CAT_START_Y;
        catSprite[4] = C_CAT_ANCHOR;
        catSprite[5] = 0;

        mouseSprite[1] = 40;
        mouseSprite[2] = 16 << 10;
        mouseSprite[3] = C_MOUSE_START_Y;
        mouseSprite[4] = C_MOUSE_ANCHOR;
        mouseSprite[5] = 0;
        
        // Base spawn delay: 10 - level, plus 1 on odd levels, at least 3 frames. Example: level 4
        // gives 6, level 5 gives 5 + 1 = 6.
        int rate = 10 - level;
        if( ( level & 1 ) == 1 ) rate++;
        mouseSprite[6] = Math.max( 3, rate );
        mouseSprite[7] = 0;
        // The first wait is 10 frames, followed by the mouse's short spawn animation.
        mouseSprite[8] = 10;
        
        //--- Clear pools
        for( int i=0; i < enemySprites.length; i++ )
            enemySprites[i][0] = -1;
        
        for( int i=0; i < shotSprites.length; i++ )
            shotSprites[i][0] = -1;
        
        for( int i=0; i < otherSprites.length; i++ )
            otherSprites[i][0] = -1;
        
        for( int i=0; i < particleSprites.length; i++ )
            particleSprites[i][0] = -1;
    }
    
    /**
     * With pNewGame it only resets score, level (to -1) and the pending-save state without
     * building a level, so callers follow it with startLevel(false). Without it, it resets
     * sprites, advances level and rolls the 50 enemy types, summing their values into totalTarget.
     * Timers and progress are cleared either way.
     */
    final void startLevel( boolean pNewGame )
    {
        //--- At the beginning of every level we must inject the enemy
        //--- placement and find the total target
        progress = 0;
        totalTarget = 0;
        warnTimer = 0;
        boostTimer = 0;
        bonusTimer = 0;
        
        if( pNewGame )
        {
            level = -1; // start from 0
         
            score = 0;
            roundScore = -1;
            savedThisRound = false; // a new game leaves no loaded save to rebuild on Continue
        }
        else
        {
            resetLevel();
            level++;
            

            // spawnsLeft restarts at 50 so spawnEnemy reads levelTypes from index 49 down.
            spawnsLeft = levelTypes.length; // for method spawn
            
            for( int i=0; i < levelTypes.length; i++ )
            {
                // Out of 1024: regular 384 (37.5%), slow shooter 256 (25%), heavy shooter 128
                // (12.5%), and 64 (6.25%) each for pooler, orb synth, superlaser and toxico; only
                // the first three add to totalTarget, about 144 per level on average.
                int choice = randomInt( 1024 );
                
                if( choice < 384 )
                {
                    levelTypes[i] = 0; // Regular
                    totalTarget += 1;
                }
                else if( choice < 640 )
                {
                    levelTypes[i] = 1; // Slow shooter
                    totalTarget += 5;
                }
                else if( choice < 768 )
                {
                    levelTypes[i] = 2; // Heavy shooter
                    totalTarget += 10;
                }
                else if( choice < 832 )
                {
                    levelTypes[i] = 3; // Pooler
                }
                else if( choice < 896 )
                {
                    levelTypes[i] = 4; // Orb synth
                }
                else if( choice < 960 )
                {
                    levelTypes[i] = 5; // Super laser
                }
                else
                {
                    levelTypes[i] = 6; // Toxico
                }
            }
        }
    }
    
    /**
     * Turns a score into a numeric code: a fixed seed is derived, the score's digits are packed
     * into an eight-digit number, and the two are combined by XOR.
     */
    String buildCode( int pScore )
    {
        // A Random with a constant seed returns the same first long on every run, so seed is the
        // same value each call, taken from that long's last eight decimal digits.
        Random keyRandom = new Random( 80082406255l );
        String digits = "" + Math.abs( keyRandom.nextLong() );
        int seed = Integer.parseInt( digits.substring( digits.length() - 8 ) );

        digits = ""+pScore;

        StringBuffer sb = new StringBuffer( 8 );
        sb.append( digits );
        // The first digit is the score's digit count; copies of the score's digits, cycling from
        // its first, are then inserted right after it until eight digits exist. Example: score 123
        // gives 3123, 31123, 321123, 3321123, then 31321123.
        sb.insert( 0, digits.length() );

        int offs = 0;

        while( sb.length() < 8 )
        {
            sb.insert( 1, digits.charAt( offs ) );
            offs++;

            if( offs >= digits.length() )
                offs = 0;
        }

        digits = null;

        // The packed number is parsed and XORed with the seed, and the result is returned in
        // decimal.
        int result = Integer.parseInt( sb.toString() ) ^ seed;
        sb = null;
        return "" + result;
    }
    
    /**
     * Allocates the sprite pools, marks every slot free and loads all images; it also measures the
     * cat for movement and collision, so it must run before play.
     */
    public void loadImages()
    {
        catSprite = new int[C_TOTAL_SPRITE_VALUES];
        catSprite[0] = -1;
        
        // The mouse uses 9 fields, and its last three ([6] to [8]) hold spawner timing rather than
        // pooled-sprite data.
        mouseSprite = new int[ C_TOTAL_SPRITE_VALUES - 3 ]; // we don't need the store here
        mouseSprite[0] = -1;
        
        enemySprites = new int[poolSize][ C_TOTAL_SPRITE_VALUES ];
        for( int i=0; i < poolSize; i++ )
            enemySprites[i][0] = -1;
        
        shotSprites = new int[poolSize][ C_TOTAL_SPRITE_VALUES ];
        for( int i=0; i < poolSize; i++ )
            shotSprites[i][0] = -1;
        
        otherSprites = new int[poolSize][ C_TOTAL_SPRITE_VALUES ];
        for( int i=0; i < poolSize; i++ )
            otherSprites[i][0] = -1;
        
        particleSprites = new int[poolSize<<1][ C_TOTAL_SPRITE_VALUES ];
        for( int i=0; i < poolSize<<1; i++ )
            particleSprites[i][0] = -1;
        
        // Slot 50 is never loaded here, and update fills slot 51 per screen.
        images = new Image[52];
        
        // --- Logo frame
        loadImage( images, 0, "iecom" );
        
        // --- i - info image on the main menu
        loadImage( images, 1, "i" );
        
        // --- Background
        loadImage( images, 2, "back" );
        
        // --- Cat Loop Frags
        loadImage( images, 3, "cl0" );
        loadImage( images, 4, "cl1" );
        loadImage( images, 5, "cl2" );
        loadImage( images, 6, "cl3" );
        loadImage( images, 7, "cl4" );
        loadImage( images, 8, "cl5" );
        loadImage( images, 9, "cl6" );
        loadImage( images, 10, "cl7" );
        
        // --- Cat Run Loop Front
        loadImage( images, 11, "co0" );
        loadImage( images, 12, "co1" );
        loadImage( images, 13, "co2" );
        loadImage( images, 14, "co3" );
        loadImage( images, 15, "co4" );
        loadImage( images, 16, "co5" );
        
        // --- Fullbody Frags
        loadImage( images, 17, "fb" );
        
        // --- Particle frames
        loadImage( images, 18, "c0" );
        loadImage( images, 19, "c1" );
        loadImage( images, 20, "c2" );
        
        // --- Regular enemy frames
        loadImage( images, 21, "sh0" );
        loadImage( images, 22, "sh1" );
        
        // --- Slow shooter frames
        loadImage( images, 23, "mh0" );
        loadImage( images, 24, "mh1" );
        
        // --- Heavy shooter frames
        loadImage( images, 25, "bh0" );
        loadImage( images, 26, "bh1" );
        
        // --- Arrows
        loadImage( images, 27, "larrow" );
        loadImage( images, 28, "rarrow" );
        loadImage( images, 29, "uarrow" );
        loadImage( images, 30, "darrow" );
        
        // --- P0 - 8
        loadImage( images, 31, "p0" );
        loadImage( images, 32, "p1" );
        loadImage( images, 33, "p2" );
        loadImage( images, 34, "p3" );
        loadImage( images, 35, "p4" );
        loadImage( images, 36, "p5" );
        loadImage( images, 37, "p6" );
        loadImage( images, 38, "p7" );
        loadImage( images, 39, "p8" );
        // C_CAT_WIDTH, from the first run frame, limits the cat's x in moveCat; C_CAT_HEIGHT sets
        // the vertical hit band in hitsPlayer.
        C_CAT_WIDTH = ( images[31].getWidth() ) << 10; // Cat width for collision detection
        C_CAT_HEIGHT = ( images[31].getHeight() ) << 10; // Cat height for collision detection
        targetWidth = ( images[39].getWidth() ) << 10; // Width of cat when facing front for collisions
        
        // --- G0 - 3
        loadImage( images, 40, "g0" );
        loadImage( images, 41, "g1" );
        loadImage( images, 42, "g2" );
        loadImage( images, 43, "g3" );
        
        // --- P9 and score popups
        loadImage( images, 44, "p9" );
        loadImage( images, 45, "pl5" );
        loadImage( images, 46, "pl10" );
        loadImage( images, 47, "plm10" );
        loadImage( images, 48, "plm5" );
        
        // --- Bubble
        loadImage( images, 49, "bub" );
        
        //--- Flipped frames, indexed by frame - 31
        mirroredImages = new Image[14];
            // Index is frame - 31: slots 0 to 8 are cat frames 31 to 39, 10 to 12 mouse frames 41
            // to 43, and 13 the idle cat frame 44; slot 9 stays null.
            loadImage( mirroredImages, 0, "p0f" );
            loadImage( mirroredImages, 1, "p1f" );
            loadImage( mirroredImages, 2, "p2f" );
            loadImage( mirroredImages, 3, "p3f" );
            loadImage( mirroredImages, 4, "p4f" );
            loadImage( mirroredImages, 5, "p5f" );
            loadImage( mirroredImages, 6, "p6f" );
            loadImage( mirroredImages, 7, "p7f" );
            loadImage( mirroredImages, 8, "p8f" );

            loadImage( mirroredImages, 10, "g1f" );
            loadImage( mirroredImages, 11, "g2f" );
            loadImage( mirroredImages, 12, "g3f" );
            
            loadImage( mirroredImages, 13, "p9f" );
    }
    
    /**
     * Loads /<name>.png into the slot; the slot is cleared first, so a failed load leaves null
     * rather than the previous image.
     */
    final void loadImage( Image[] pImageArray, int pImageIndex, String pImageName )
    {
        try
        {
            pImageArray[pImageIndex] = null;
            pImageArray[pImageIndex] = Image.createImage( "/" + pImageName + ".png" );
        }
        catch ( Exception ex ){ }
    }
    
    /**
     * Claims the first free slot (marked -1 in [0]), fills all 12 fields and returns its index, or
     * -1 if every slot is taken. Callers keep the index when other sprites must refer to the new
     * one, as waves do.
     */
    public int spawnSprite( int[][] spriteArray, 
                             int frame, int xpos, int ypos, int anchor, int flip, int type, int tag, int condition, int speedY, int counter, int clustered )
    {
        int index = -1;

        for( int i=0; i < spriteArray.length; i++ )
        {
            if( spriteArray[ i ][ 0 ] == -1 )
            {
                spriteArray[ i ][ 0 ] = 1;             // Enabled flag
                spriteArray[ i ][ 1 ] = frame;         // Default frame to use
                spriteArray[ i ][ 2 ] = xpos;          // World X
                spriteArray[ i ][ 3 ] = ypos;          // World Y
                spriteArray[ i ][ 4 ] = anchor;         // Anchor used when drawing
                spriteArray[ i ][ 5 ] = flip;          // Flip flag
                spriteArray[ i ][ 6 ] = type;        // Type
                spriteArray[ i ][ 7 ] = tag;           // 0th tag
                spriteArray[ i ][ 8] = condition;       // 1st conditional value
                spriteArray[ i ][ 9] = speedY;           // Y speed
                spriteArray[ i ][ 10] = counter;          // Per-type counter or flag
                spriteArray[ i ][ 11] = clustered;           // Clustered flag
                index = i;
                // Setting i to the length ends the loop after the first free slot.
                i = spriteArray.length;
            }
        }
        
        return index;
    }
    
    /**
     * Frees the slot by marking [0] -1 and zeroes every other field.
     */
    final void removeSprite( int[] pSprite )
    {
        pSprite[ S_ENABLED ] = -1;
        
        for( int v = 1; v < pSprite.length; v++ ) pSprite[v] = 0;
    }
    
    /**
     * Sprite field layout: the named indices cover fields 0 to 5, and fields 6 to 11 are used by
     * number as type, two per-type values, y speed, counter and cluster flag.
     */
    static final int C_TOTAL_SPRITE_VALUES = 12;
    
    static final int S_ENABLED = 0x00;
    static final int S_FRAME   = S_ENABLED + 0x01;
    static final int S_POS_X   = S_FRAME + 0x01;
    static final int S_POS_Y   = S_POS_X + 0x01;
    static final int S_ANCHOR  = S_POS_Y + 0x01;
    static final int S_FLIP    = S_ANCHOR + 0x01;

    /**
     * Fixed-point scale: positions and speeds are in 1/1024 pixel.
     */
    static final int C_STEP_SIZE = ( 1024 ); // 1 pixel
    
    static final int C_CAT_SPEED = 5957;
    
    static final int C_WIDTH_1024 = canvasW << 10;
    
    static int C_CAT_WIDTH; // Calculated along with images in loadImages()
    static int C_CAT_HEIGHT; // Calculated along with images in loadImages()
    
    static final int C_CAT_START_FRAME = 31;

    static final int C_CAT_START_X = C_WIDTH_1024>>1; 
    /**
     * The mouse stands at y 58 pixels; the cat's bottom edge is at 157 pixels, 3 above the screen
     * bottom.
     */
    static final int C_MOUSE_START_Y = 58 << 10; 

    static final int C_CAT_START_Y = 157 << 10;
    
    /**
     * Stored in field [4] and used as the drawImage anchor. Spawned sprites use HCENTER | VCENTER.
     */
    static final int C_MOUSE_ANCHOR = Graphics.BOTTOM | Graphics.HCENTER;
    static final int C_CAT_ANCHOR = Graphics.BOTTOM | Graphics.HCENTER;
    
    /**
     * Falling sprites are removed 32 pixels below the 160-pixel screen.
     */
    static final int yOffScreen = 192 << 10;
    
    /**
     * Sets dirX and dirY to a step from (x, y) toward (x2, y2): the axis with the larger
     * difference gets plus or minus 1024, the other the ratio of the differences scaled to 1024.
     * Example: a difference of 16 pixels right and 95 up gives dirY = -1024 and dirX = 16384 / 95
     * = 172, about 0.17 pixel per step.
     */
    final void computeSlope( int x, int y, int x2, int y2 )
    {
        //--- Compute a direction from the first point towards the second and
        //--- store it into dirX and dirY (the major axis gets C_STEP_SIZE).
        
        int difX = x2 - x;
        int difY = y2 - y;
        
        // A non-negative major-axis difference under 1024 shifts to 0 and the division throws,
        // which the catch turns into no direction; a small negative one shifts to -1 instead.
        try
        {
            // The four quadrant tests overlap on the axes: with a zero difference more than one
            // block runs, and the last one to run sets the result.
            if( difX >= 0 && difY <= 0 ) // top right quadrant 
            {                                   
                     if( difX <= difY * -1 )    // more than 45 degrees -- vertical
                     {                               
                         // Shifting the major difference by 10 turns it into whole pixels before
                         // dividing, so the quotient is the minor difference per pixel of the
                         // major one, in fixed point.
                         dirX = (  (difX/(difY>>10))  * -1 );
                         dirY = ( ( -C_STEP_SIZE )      );
                     }
                     else                      // less than 45 degrees -- horizontal
                     {  
                         dirX = C_STEP_SIZE;
                         dirY = ( ( difY/(difX>>10) ) );
                     }
            }
            if( difX >= 0 && difY >= 0 ) // bottom right quadrant
            {                                   
                     if( difX >= difY )        // less than 45 degrees -- horizontal
                     {                               
                         dirX = C_STEP_SIZE;                        
                         dirY = ( (difY/(difX>>10)) );
                     }
                     else                      // more than 45 degrees -- vertical
                     {  
                         dirX = ( (difX/(difY>>10)) );
                         dirY = C_STEP_SIZE;
                     }
            }
            if( difX <= 0 && difY >= 0 ) // bottom left quadrant
            {                                   
                     if( difX * -1 <= difY )       // more than 45 degrees -- vertical
                     {                               
                         dirX = ( (difX/(difY>>10))  );
                         dirY = C_STEP_SIZE;                        
                     }
                     else                      // less than 45 degrees -- horizontal
                     {  
                         dirX = ( -C_STEP_SIZE );
                         dirY = (  (difY/(difX>>10))  * -1 );
                     }
            }
            if( difX <= 0 && difY <= 0 ) // top left quadrant 
            {                                   
                     if( difX <= difY )       // less than 45 degrees -- horizontal
                     {                               
                         dirX = ( -C_STEP_SIZE );
                         dirY = (  (difY/(difX>>10)) * -1);
                     }
                     else                      // more than 45 degrees -- vertical
                     {  
                         dirX = ( (difX/(difY>>10)) * -1 );
                         dirY = -C_STEP_SIZE;
                     }
            }
        }
        catch( ArithmeticException ex ) // Division by zero
        {
            //--- One of the differences is too small to divide by: no direction.

            dirX = 0;
            dirY = 0;
        }
    }
    
    /**
     * Draw order, back to front: mouse, enemy pool, shot pool, cat pool, particles, then the cat.
     * Positions are floored to whole pixels, and flipped sprites use mirroredImages[frame - 31].
     */
    public void drawSprites( Graphics g )
    {
        int posX = 0;
        int posY = 0;
        
        int[] targetSprite = null;
        
        //---Draw mouse sprite first
        {
            
            // The mouse is drawn first, so every other sprite covers it.
            targetSprite = mouseSprite;
            posX = targetSprite[ S_POS_X ]>>10;
            posY = targetSprite[ S_POS_Y ]>>10;

            if( targetSprite[ S_FLIP ] == 0 ) // 0 = no flip applied
                g.drawImage( images[ targetSprite[ S_FRAME ] ], posX, posY, targetSprite[ S_ANCHOR ] );
            else   // Use the flipped frame
                g.drawImage( mirroredImages[ targetSprite[ S_FRAME ] - 31 ], posX, posY, targetSprite[ S_ANCHOR ] );
        
        }
        
        boolean refreshPool = false;
        int[][] processArray = null;
        
        for( int i = 0; i < 4; i++ )
        {
            refreshPool = true;
            
            switch( i )
            {
                case 0:
                    processArray = enemySprites;
                    break;
                    
                case 1:
                    processArray = shotSprites;
                    break;
                    
                case 2:
                    processArray = otherSprites;
                    break;
                    
                case 3:
                    processArray = particleSprites;
                    break;
            }
            
            //--- Draw pooled sprites
            if( refreshPool ) 
            {
                refreshPool = false;

                for( int y=0; y < processArray.length; y++ )
                {
                    // Only active slots, where [0] is 1, are drawn.
                    if( processArray[y][0] > 0 )
                    {
                        targetSprite = processArray[y];
                        posX = targetSprite[ S_POS_X ]>>10;
                        posY = targetSprite[ S_POS_Y ]>>10;

                        if( targetSprite[ S_FLIP ] == 0 ) // 0 = no flip applied
                            g.drawImage( images[ targetSprite[ S_FRAME ] ], posX, posY, targetSprite[ S_ANCHOR ] );
                        else   // Use the flipped frame
                            g.drawImage( mirroredImages[ targetSprite[ S_FRAME ] - 31 ], posX, posY, targetSprite[ S_ANCHOR ] );

                    }
                }
            }
        }
        
        targetSprite = catSprite;
        posX = targetSprite[ S_POS_X ]>>10;
        posY = targetSprite[ S_POS_Y ]>>10;

        if( targetSprite[ S_FLIP ] == 0 ) // 0 = no flip applied
            g.drawImage( images[ targetSprite[ S_FRAME ] ], posX, posY, targetSprite[ S_ANCHOR ] );
        else   // Use the flipped frame
            g.drawImage( mirroredImages[ targetSprite[ S_FRAME ] - 31 ], posX, posY, targetSprite[ S_ANCHOR ] );
    }
    
    /**
     * Draws a '|'-separated text centred on x, one line per delimiter starting at y, and returns
     * the y below the last line processed. Lines whose bottom lies above limitY are skipped but
     * still advance y, and processing stops once y exceeds totalH. Text after the last '|' is
     * never drawn, so wrapText always ends its result with one.
     */
    final static int drawWrappedText( Graphics g, String msg, int x, int y, int limitY, int totalH )
    {
        //--- Logic relies on wrapText()
        final int fontHeight = font.getLineHeight();

        int py = 0;

        int textLen = msg.length();
        int lineStart = 0;
        int lastY = 0;

        py = y;

        for( int j=0; j < textLen; j++ )
        {
            if( msg.charAt( j ) == '|' )
            {
                if( py + fontHeight > limitY )
                {
                    font.drawString( g, msg.substring( lineStart, j ), x, py, Graphics.TOP | Graphics.HCENTER );
                }

                py += fontHeight;
                lineStart = j+1;
                lastY = py;

                if( py > totalH )
                    break;
            }
        }
        
        return lastY;
    }
    
    /**
     * Inserts pWDelimiter breaks so no line exceeds pMaxLineWidth pixels in the custom font. The
     * first pass wraps at spaces and existing delimiters, cutting back to the last break when a
     * word overflows; the second pass splits any single word still too wide. The result always
     * ends with the delimiter and gets a leading space if it would start with one.
     */
    static final String wrapText( String pIn, int pMaxLineWidth, char pWDelimiter )
    {
        StringBuffer lines = new StringBuffer();
        
        int lineWidth = 0;
        int lineHasWord = 0;
        int lastBreak = 0;
        int cursor = 0;

        for( cursor=0; cursor < pIn.length(); cursor++ )
        {
            char ch = pIn.charAt( cursor );

            if( ( ch != ' ' ) && ( ch != pWDelimiter ) )
            {
                lines.append( ch );
                lineWidth += font.charWidth( ch );
            }

            // An existing delimiter is kept as a forced break; it resets the width only when no
            // word has been placed since the last break.
            if( ch == pWDelimiter )
            {
                lines.append( pWDelimiter );

                if( lineHasWord == 0 )
                {
                    lineWidth = 0;
                    lastBreak = cursor;
                }
            }

            if( ( ch == ' ' ) || ( ( cursor+1 ) == pIn.length() ) || ( ch == pWDelimiter ) )
            {
                lineWidth += font.charWidth(' ');

                // A word overflows: if the line already has a word, the output is cut back to the
                // last break, a delimiter is added, and the scan restarts from that point so the
                // word begins the next line.
                if( lineWidth > pMaxLineWidth )
                {
                    if( lineHasWord == 1 )
                    {
                        lineHasWord = 0;
                        lines = new StringBuffer( lines.toString().substring( 0, lastBreak ) + pWDelimiter );
                        cursor = lastBreak;
                        lineWidth = 0;
                    }
                    else
                    {
                        // A first word wider than the line keeps a line of its own and is split
                        // later in the second pass.
                        lines.append( pWDelimiter );
                        lastBreak = cursor;
                        lineWidth = 0;
                        lineHasWord = 0;
                    }
                }
                else
                {
                    if( ch == ' ' ) lines.append(' ');
                       if( ch == pWDelimiter ) lineWidth = 0;
                       lastBreak = cursor;
                    lineHasWord = 1;
                }
            }
        }

        int splitWidth = 0;
        int splitLetters = 0;

        for( int i=0; i < lines.length(); i++ )
        {
            char ch = lines.charAt(i);

            if( ch == pWDelimiter )
            {
                splitWidth = 0;
                splitLetters = 0;
            }
            else
            {
                splitWidth += font.charWidth( ch );
                splitLetters++;

                if( splitWidth > pMaxLineWidth )
                {
                    // Steps back by half the letters counted on this line and breaks there; e.g.
                    // when 20 letters overflow, the break goes 10 letters back and counting
                    // resumes at the letter after it.
                    i -= splitLetters/2;
                    lines.insert( i, pWDelimiter );
                    splitWidth = 0;
                    splitLetters = 0;
                }
            }
        }

        if( lines.charAt( lines.length() -1 ) != pWDelimiter ) lines.append( pWDelimiter );
        if( lines.charAt( 0 ) == pWDelimiter ) lines.insert( 0, ' ' );

        return lines.toString();
    }
    
    /**
     * Returns a uniform value from 0 to pBound - 1 using random.nextInt(), for pBound > 0. An pBound of
     * 0 passes the power-of-two test and returns 0.
     */
    final int randomInt( int pBound )
    {
        int bits, value;
        
        // Power of two: keep the top bits of a 31-bit value. For example, pBound 1024 returns bits
        // 30 to 21.
        if( ( pBound & -pBound ) == pBound )
            return (int)( ( (long)pBound * ( random.nextInt( ) >>> 1 ) ) >> 31 );
        
        // Other bounds use rejection: a 31-bit value is redrawn while bits - value + pBound - 1
        // overflows below 0, which drops the incomplete last block so every remainder is equally
        // likely.
        do
        {
            bits = random.nextInt( ) >>> 1;
            value = bits % pBound;
        }
        while ( ( bits - value + (pBound-1) ) < 0 );
        
        return value;
	}
    
    /**
     * Sleeps the rest of the 66 ms frame, but at least 7 ms. Example: an update taking 50 ms
     * sleeps 16 ms; one taking 80 ms still sleeps 7.
     */
    final void throttle( Thread pThread, long pStartTime )
    {
        int sleepTime = Math.max( frameDelay - ( int ) ( System.currentTimeMillis() - pStartTime ), 7 );

        try
        {
            Thread.sleep( sleepTime );
        }
        catch ( Exception e ){ }
    }
    
    /**
     * Stops the clip now playing, then starts clip if it is non-null and sound is on, so a null
     * clip only stops. Negative loop counts are passed as 0, every call passes 5 as play's second
     * argument, and failures are swallowed.
     */
    static void playSound( AudioClip clip, int loops )
    {
        try
        {
            if( currentClip != null )
            {
                currentClip.stop();
                currentClip = null;
            }
            
            if( clip != null )
            {
                if( soundOn )
                {
                    if( loops < 0 ) loops = 0;

                    currentClip = clip;
                    currentClip.play( loops, 5 );
                }
            }
        }
        catch( Exception ex ){}
    }
}
