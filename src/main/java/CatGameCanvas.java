/*
 * Runs a whole catch-the-falling-items game on a 240x320 full-screen canvas. A background thread
 * calls update about fifteen times a second; update advances a state machine keyed by screenState
 * and then repaints, and paint draws whatever that state shows. Every screen change goes through a
 * shared black-bar wipe driven by transitionOffset and transitionDelta, and the work for the new
 * state runs in the switch on nextState when the bars meet. During play the thrower works through
 * a random list of item types, items fly up, turn and fall, and each is tested against the player.
 * Caught values fly to the score counter as popups. Language choice, high scores and a paused game
 * are kept in a record store, and nearly all state is static and shared between update and paint.
 */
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
 * Keeps every game object as a slot in an int array. Index 0 is -1 when free and 1 when used, 1 is
 * the image index, 2 and 3 are x and y in fixed point with 10 fraction bits, 4 is the drawImage
 * anchor, 5 picks sprites or mirroredImages, 6 is the behaviour code, and 7 to 11 hold per-behaviour
 * values. Input arrives through keyPressed on the event thread and is read and consumed by update
 * on the game thread.
 */
class CatGameCanvas extends Canvas implements Runnable {
    // State constants
    static final int ST_INIT = 0;
    /**
     * Screen states. Other states use bare numbers in the switches: 0 language choice, 1 to 3 logo
     * and splash screens, 198 loading, 199 start of a new game, 399 name entry, 400 and 401 high
     * scores and score code, 500 and 800 scrolling text, and 666 and 667 goodbye and exit.
     */
    static final int ST_MENU = 10;
    static final int ST_GAME = 200;
    static final int ST_GAME_WON = 201;
    static final int ST_GAME_END = 202;
    static final int ST_STAGE_END = 203;
    static final int ST_RETRY = 204;

    /**
     * Feeds in key code -7, the code the ST_GAME branch of update checks, so the next update
     * leaves to the menu with the game kept for Continue. Outside play it does nothing.
     */
    public void requestStart() {
        if (screenState == ST_GAME) {
            pressedKey = -7;
        }
    }

    // References
    static main midlet;
    /**
     * Indexed by fixed numbers used across the class. Slot 0 is reloaded several times during the
     * intro, and slot 51 holds the end-of-level or goodbye picture, which is cleared again before
     * play resumes.
     */
    static Image[] sprites;
    /**
     * Alternate images, chosen when an object's slot 5 is non-zero. They are indexed by image
     * number minus 31, so sprite numbers 31 to 44 map to 0 to 13.
     */
    static Image[] mirroredImages;

    // Key input state
    static int pressedKey;
    /**
     * Canvas game action of the held key (1 up, 2 left, 5 right, 6 down, 8 fire), or 0 once the
     * key is consumed or released. pressedKey beside it keeps the raw key code.
     */
    static int gameAction;

    // Core state
    static int screenState;
    /**
     * Selected main menu entry, 0 to 8. Entries 1 and 4 are always skipped, and 2 is only
     * reachable while hasSave is set.
     */
    static int menuIndex;
    /**
     * Target of the current wipe. The switch in update handles it when the bars close, and it
     * becomes screenState again when they open.
     */
    static int nextState;
    static int score = 0;
    static boolean soundOn = true;

    // Game objects
    static int[] player;
    /**
     * Thrower slots: 1 pose image, 2 and 3 position, 4 anchor, 5 facing side, 6 base throw delay,
     * 7 tick counter, and 8 the count that ends the current wait.
     */
    static int[] opponent;
    /**
     * leftPool takes thrown type 0 items and rightPool type 1. All other thrown items and every
     * score popup share effectPool, and debrisPool holds particles.
     */
    static int[][] leftPool;
    static int[][] rightPool;
    static int[][] effectPool;
    static int[][] debrisPool;

    // Scrolling
    static int scrollX;
    /**
     * Shake offsets for the score readout, in fixed point. Arriving popups add their velocity, and
     * updateObjects pulls both back toward 0 by 1024 a tick.
     */
    static int scrollY;

    // Pool and layout
    static int poolSize = 15;
    /**
     * playerWidth, playerHeight and catchWidth are image sizes shifted left by 10, so they compare
     * directly with slot coordinates; a 40 pixel wide image gives 40960.
     */
    static int playerWidth;
    static int playerHeight;
    static int catchWidth;

    // Direction computed by computeVelocity
    static int velX;
    /**
     * Output of computeVelocity, read right after each call. Both stay in fixed point, and the
     * longer axis is 2048 after the final doubling.
     */
    static int velY;

    // Font for rendering
    static CustomFont font;

    // Random generator
    static Random random;

    // Threading
    public static Thread gameThread;

    // Cross-state temp counters
    static int cursor;
    /**
     * cursor, subState and frameCounter are reused by many states for different jobs: fade level,
     * text scroll position, text bottom reported by paint, or temporaries inside spawnObject. Any
     * state that reads them must set them first.
     */
    static int subState;

    // Shared scratch values
    static int frameCounter;
    /**
     * scratch and lastIndex are temporaries. scratch carries a character in name entry, a text y
     * in paint and an insertion index on save; lastIndex holds a throw speed in spawnObject and a
     * popup slot in updateObjects.
     */
    static int scratch;
    static int lastIndex;

    // Left edge of the name entry letters
    static int textX;

    // Name entry state
    static int nameCursor;
    /**
     * Position, within the name alphabet texts[texts.length - 4], of the character under
     * nameCursor in nameBuffer.
     */
    static int letterIndex;
    /**
     * Set to 1 when name entry should return to the menu afterwards, and 0 when it should go back
     * to the level-won screen.
     */
    static int nameMode;

    // Transition effects
    static int transitionOffset;
    /**
     * Positive while the bars close, negative while they open, 0 when no wipe runs. update sets
     * 17, so the bars pass the 160 limit after 10 ticks (170) and take about 10 more to open.
     */
    static int transitionDelta;

    // High score data
    static Vector highScoreNames;
    /**
     * highScoreNames and highScores are parallel lists sorted by score, highest first. Name entry
     * trims them back to five whenever an insert makes six.
     */
    static Vector highScores;
    /**
     * Eight characters edited in place during name entry; paint and the cursor arrows assume eight
     * fixed-width cells.
     */
    static StringBuffer nameBuffer;
    /**
     * Language names taken from the first string of each language resource. They are filled only
     * on first run and dropped once one is picked.
     */
    static String[] languages;

    // Persistent storage
    public static RecordStore recordStore;

    // Tick counter
    static int tick;

    // Orbit offsets for particles circling an item
    static final int[] waveX = {0, -4096, -8192, -11264, -14336, -16384, -18432, -20480, -21504, -21504, -21504, -20480, -18432, -16384, -14336, -11264, -8192, -4096, 0, 3072, 7168, 10240, 13312, 15360, 17408, 19456, 20480, 20480, 20480, 19456, 17408, 15360, 13312, 10240, 7168, 3072};
    /**
     * waveX and waveY are indexed together by a particle's slot 8 over 36 steps. Spawned particles
     * start 6 steps apart, and the step wraps at both ends in updateObjects.
     */
    static final int[] waveY = {-21504, -21504, -20480, -18432, -16384, -14336, -11264, -8192, -4096, 0, 3072, 7168, 10240, 13312, 15360, 17408, 19456, 20480, 20480, 20480, 19456, 17408, 15360, 13312, 10240, 7168, 3072, 0, -4096, -8192, -11264, -14336, -16384, -18432, -20480, -21504};

    // Level state (one spawn type per thrown item)
    static byte[] spawnTypes = new byte[50];
    /**
     * Zero-based level. startLevel(true) sets -1 so the next startLevel(false) starts at 0; the
     * value raises throw speed and shortens timers.
     */
    static int level;
    /**
     * levelProgress is the points gained in the current level, and spawnBudget is the points the
     * level's positive items could give. The level is won once levelProgress reaches three quarters of
     * the budget.
     */
    static int levelProgress;
    static int spawnBudget;
    /**
     * Throws left. It is set to 50 at level start, counted down by spawnObject and set to -1 after
     * the last throw, which tells update to start checking for the end of the level.
     */
    static int spawnCount;
    /**
     * alertTimer, flashTimer and bonusTimer count down one a tick in updateObjects. Their start
     * values are multiples of timerScale, so 15 ticks is about one second.
     */
    static int alertTimer;
    static int flashTimer;
    static int bonusTimer;

    // Save state flags
    boolean hasSave = false;
    /**
     * hasSave shows the Continue entry and makes saveRecords write progress. resumable marks
     * progress that came from the record store, whose level must be rebuilt before play.
     */
    boolean resumable = false;

    // Password/code for high scores
    String code;
    /**
     * Score waiting for name entry, or -1 when there is none. It is set when a level is won and
     * cleared once the name is stored.
     */
    int entryScore = -1;

    // Timing
    static int timerScale = 15;
    /**
     * Target frame time in milliseconds: 1000 / 15 = 66.
     */
    static int frameDelay = 1000 / timerScale;

    // Audio
    static Player introMusic;
    /**
     * Players are created and realized once in the constructor and started only through playMusic.
     */
    static Player stageMusic;
    static Player bonusMusic;
    static Player nameMusic;
    static Player endMusic;
    static Player dangerMusic;
    static Player catchMusic;

    // Localized text strings
    static String[] texts;

    /**
     * Builds all shared state in order: full screen mode, font, empty score lists and the default
     * name, then images and pools, then seven MIDI players at volume 50, and finally the saved
     * records. Those records decide whether the game opens on language choice or on the logo
     * screens.
     */
    public CatGameCanvas(main midlet) {
        super.setFullScreenMode(true);
        CatGameCanvas.midlet = midlet;
        random = new Random();
        font = new CustomFont("/font.cf", -1, 0, -1);
        highScoreNames = new Vector();
        highScores = new Vector();
        nameBuffer = new StringBuffer("AAAAAAAA");
        initImages();
        // One try covers all players, so a failure leaves that player and every later one null.
        // playMusic catches the exceptions from stopping them.
        try {
            introMusic = Manager.createPlayer(getClass().getResourceAsStream("/s0.MID"), "audio/midi");
            introMusic.realize();
            ((VolumeControl)introMusic.getControl("VolumeControl")).setLevel(50);

            stageMusic = Manager.createPlayer(getClass().getResourceAsStream("/s1.MID"), "audio/midi");
            stageMusic.realize();
            ((VolumeControl)stageMusic.getControl("VolumeControl")).setLevel(50);

            bonusMusic = Manager.createPlayer(getClass().getResourceAsStream("/s2.MID"), "audio/midi");
            bonusMusic.realize();
            ((VolumeControl)bonusMusic.getControl("VolumeControl")).setLevel(50);

            nameMusic = Manager.createPlayer(getClass().getResourceAsStream("/s3.MID"), "audio/midi");
            nameMusic.realize();
            ((VolumeControl)nameMusic.getControl("VolumeControl")).setLevel(50);

            endMusic = Manager.createPlayer(getClass().getResourceAsStream("/s4.MID"), "audio/midi");
            endMusic.realize();
            ((VolumeControl)endMusic.getControl("VolumeControl")).setLevel(50);

            dangerMusic = Manager.createPlayer(getClass().getResourceAsStream("/s5.MID"), "audio/midi");
            dangerMusic.realize();
            ((VolumeControl)dangerMusic.getControl("VolumeControl")).setLevel(50);

            catchMusic = Manager.createPlayer(getClass().getResourceAsStream("/s6.MID"), "audio/midi");
            catchMusic.realize();
            ((VolumeControl)catchMusic.getControl("VolumeControl")).setLevel(50);
        }
        catch (Exception e) {}
        // Runs last because it may call loadTexts, which needs the font for wrapping, and it fills
        // the score lists created above.
        loadRecords();
    }

    /**
     * Starts the loop only once; run keeps looping only while gameThread still refers to its own
     * thread.
     */
    public void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Reads one language resource: the first string is the language name and is skipped, then 31
     * texts follow in order.
     */
    void loadTexts(int langIndex) {
        texts = new String[31];
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/LANG" + langIndex + ".JUTF"));
            stream.readUTF();
            for (int i = 0; i < texts.length; i++) {
                texts[i] = stream.readUTF();
            }
            stream.close();
        }
        catch (Exception e) {}
        // The last three texts and text 17 are later drawn by drawWrappedText, which only prints
        // segments ended by '|', so they are split to 230 pixels here once.
        texts[texts.length - 1] = wrapText(texts[texts.length - 1], 230, '|');
        texts[texts.length - 2] = wrapText(texts[texts.length - 2], 230, '|');
        texts[texts.length - 3] = wrapText(texts[texts.length - 3], 230, '|');
        texts[17] = wrapText(texts[17], 230, '|');
    }

    /**
     * On first run (no records) it collects the language names and five empty score lines and
     * leaves screenState at 0 for language choice. On later runs record 1 gives the language,
     * record 2 the score list and record 3 a paused game, and the intro starts at state 1.
     */
    void loadRecords() {
        try {
            recordStore = RecordStore.openRecordStore("CatsInLove", true);
            if (recordStore.getNumRecords() < 1) {
                Vector tempList = new Vector();
                int idx = 0;

                // Find available language files
                try {
                    // Probes LANG0, LANG1 and so on until a read throws, normally at the first
                    // missing resource. The catch is the normal end of this loop.
                    while (true) {
                        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/LANG" + idx + ".JUTF"));
                        tempList.addElement(stream.readUTF());
                        stream.close();
                        ++idx;
                    }
                }
                catch (Exception e) {
                    // All language files found
                    languages = new String[tempList.size()];
                    // Copies the names in probe order, so languages[i] matches resource LANGi and
                    // the byte later saved for the choice.
                    for (int i = 0; i < tempList.size(); i++) {
                        languages[i] = (String)tempList.elementAt(i);
                    }
                    tempList.removeAllElements();

                    // Initialize high scores
                    cursor = 5;
                    // Adds five placeholder entries with score 0. cursor is only a loop bound here
                    // and is reset to 0 to serve as the language list cursor.
                    screenState = ST_INIT;
                    for (int i = 0; i < cursor; i++) {
                        highScoreNames.addElement("EMPTY");
                        highScores.addElement(new Integer(0));
                    }
                    cursor = 0;
                }
            }
            else {
                // Load existing records
                byte[] record = recordStore.getRecord(1);
                // Record 1 holds a single byte, the language index written by the language screen.
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                loadTexts(stream.readByte());
                stream.close();

                // Skips language choice; cursor 0xff is the starting brightness for the fade in
                // state 1.
                screenState = 1;
                cursor = 0xff;

                // Load high scores
                record = recordStore.getRecord(2);
                // Reads name and int pairs until the stream runs out, so any number of entries
                // load; the exception at the end of the data ends the loop.
                if (record != null) {
                    stream = new DataInputStream(new ByteArrayInputStream(record));
                    try {
                        while (true) {
                            highScoreNames.addElement(stream.readUTF());
                            highScores.addElement(new Integer(stream.readInt()));
                        }
                    }
                    catch (Exception e) {
                        stream.close();
                    }
                }

                // Load saved game progress
                record = recordStore.getRecord(3);
                // Progress record: level, the score at the start of that level, and the pending
                // entry score, in the order saveRecords writes them. menuIndex 2 preselects
                // Continue.
                if (record != null) {
                    stream = new DataInputStream(new ByteArrayInputStream(record));
                    level = stream.readInt();
                    score = stream.readInt();
                    entryScore = stream.readInt();
                    hasSave = true;
                    menuIndex = 2;
                    resumable = true;
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Writes the score list to record 2 and, if hasSave is set, the paused game to record 3, then
     * closes the store, so it only fits the end of the program. Records 2 and 3 were created by
     * the language screen, so setRecord can replace them.
     */
    public void saveRecords() {
        try {
            ByteArrayOutputStream outStream;
            DataOutputStream dataOut;
            byte[] data;

            // Save high scores
            if (highScoreNames.size() != 0) {
                outStream = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(outStream);
                for (int i = 0; i < highScoreNames.size(); i++) {
                    dataOut.writeUTF((String)highScoreNames.elementAt(i));
                    dataOut.writeInt(((Integer)highScores.elementAt(i)).intValue());
                }
                dataOut.close();
                data = outStream.toByteArray();
                recordStore.setRecord(2, data, 0, data.length);
                outStream.close();
            }
            else {
                recordStore.setRecord(2, null, 0, 0);
            }

            // Save game progress
            if (hasSave) {
                outStream = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(outStream);
                dataOut.writeInt(level);
                // Takes off the points from the current level, so a resumed game restarts the
                // level from the score it began with. Resuming lowers level by one before
                // startLevel(false) raises it again.
                dataOut.writeInt(score - levelProgress);
                dataOut.writeInt(entryScore);
                dataOut.close();
                data = outStream.toByteArray();
                recordStore.setRecord(3, data, 0, data.length);
                outStream.close();
            }
            else {
                recordStore.setRecord(3, null, 0, 0);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e) {}
    }

    /**
     * Codes -6 and -7 both count as fire, so either one selects in menus, while pressedKey keeps
     * the raw code for screens that treat them differently. A code with no game action gives 0.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            gameAction = FIRE;
        }
        else {
            try {
                gameAction = getGameAction(keyCode);
            }
            catch (IllegalArgumentException e) {
                gameAction = 0;
            }
        }
        pressedKey = keyCode;
    }

    /**
     * update also calls this with 0 to consume input, so a held key confirms only once. The key
     * code argument is ignored.
     */
    protected void keyReleased(int keyCode) {
        gameAction = 0;
        pressedKey = 0;
    }

    // Main game loop
    public void run() {
        // The short sleep before the first update gives the canvas time to be shown. Giving
        // gameThread any other value ends the loop after the current frame.
        Thread threadInstance = Thread.currentThread();
        try {
            Thread.sleep(200L);
        }
        catch (Exception e) {}
        while (gameThread == threadInstance) {
            long startTime = System.currentTimeMillis();
            try {
                // Exceptions from one frame are swallowed so the loop keeps running; throttle then
                // sleeps away the rest of the frame.
                update();
            }
            catch (Exception e) {}
            throttle(threadInstance, startTime);
        }
    }

    /**
     * Called once per frame from run. While a wipe runs, only the wipe advances and input is
     * dropped; otherwise the current screen handles input and game logic. It always ends with a
     * synchronous repaint, so paint sees the state this frame left.
     */
    public void update() {
        tick++;

        // Once the closing bars pass 160 they cover the whole 320 pixel screen. The work for the
        // next state is done then, while nothing shows, and the delta is negated so the bars open.
        if (transitionDelta != 0) {
            // Handle state transitions with screen wipe effect
            if (transitionDelta > 0) {
                // Wipe out
                transitionOffset += transitionDelta;
                if (transitionOffset > 160) {
                    transitionOffset = 160;

                    // Some branches rewrite nextState or screenState here. 199 and both level-end
                    // codes become ST_GAME, and the won, failed and goodbye branches first show
                    // loading screen 198 while their picture loads.
                    switch (nextState) {
                        case ST_MENU:
                            if (screenState == ST_GAME) {
                                playMusic(introMusic, -1);
                            }
                            break;
                        // New game: startLevel(true) resets score and sets level to -1, and
                        // startLevel(false) then builds level 0.
                        case 199:
                            startLevel(true);
                            startLevel(false);
                            nextState = ST_GAME;
                            playMusic(null, -1);
                            break;
                        case ST_GAME:
                            playMusic(null, -1);
                            break;
                        case ST_GAME_WON:
                            // Coming back from name entry, the picture and music are already in
                            // place, so they are not reloaded; entryScore takes the score only on
                            // the first arrival.
                            if (screenState != 399) {
                                entryScore = score;
                                screenState = 198;
                                repaint(0, 0, 240, 320);
                                serviceRepaints();
                                // Loaded while the loading screen is shown; if the load fails the
                                // slot stays null, which paint checks.
                                loadImage(sprites, 51, "levc");
                                playMusic(nameMusic, 1);
                            }
                            break;
                        case ST_GAME_END:
                            // Screen 198 is painted at once so the loading text shows during the
                            // blocking image load that follows.
                            screenState = 198;
                            repaint(0, 0, 240, 320);
                            serviceRepaints();
                            loadImage(sprites, 51, "levnc");
                            playMusic(endMusic, 1);
                            break;
                        case ST_STAGE_END:
                            // Next level: the picture is released and startLevel(false) raises
                            // level by one.
                            sprites[51] = null;
                            startLevel(false);
                            nextState = ST_GAME;
                            playMusic(null, -1);
                            break;
                        case ST_RETRY:
                            sprites[51] = null;
                            // Retry: level and score go back to their values at the start of this
                            // level, and startLevel(false) then raises level to the same number
                            // again.
                            level--;
                            score -= levelProgress;
                            startLevel(false);
                            nextState = ST_GAME;
                            playMusic(null, -1);
                            break;
                        case 399:
                            nameCursor = 0;
                            letterIndex = 0;
                            break;
                        case 400:
                        case 500:
                        case 800:
                            cursor = 25;
                            // Text screens start with their top at y 25, the scroll limit, and
                            // with a bottom value of 320 until paint reports the real one.
                            subState = 320;
                            break;
                        case 666:
                            screenState = 198;
                            repaint(0, 0, 240, 320);
                            serviceRepaints();
                            loadImage(sprites, 51, "bye");
                            break;
                        case 667:
                            // Saves before the midlet is told to exit.
                            saveRecords();
                            midlet.destroyApp(false);
                        default:
                            break;
                    }

                    // Changing screenState here, while the screen is covered, makes the next paint
                    // draw the new screen under the opening bars.
                    screenState = nextState;
                    transitionDelta = -transitionDelta;
                }
            }
            else {
                // Wipe in
                transitionOffset += transitionDelta;
                // Once the bars are fully open the wipe ends, and normal updates resume on the
                // next tick.
                if (transitionOffset <= 0) {
                    screenState = nextState;
                    transitionDelta = 0;
                }
            }

            // Drops any key pressed during the wipe.
            keyReleased(0);
        }
        else {
            // Normal state update
            switch (screenState) {

                // Language selection
                case 0:
                    // With only one language there is nothing to choose, so it is picked at once.
                    if (languages.length < 2) {
                        cursor = 0;
                        gameAction = FIRE;
                    }
                    // Up and down wrap the cursor and fire stores the choice. Both input fields
                    // are cleared every tick, so one press moves exactly one line.
                    switch (gameAction) {
                        case UP:
                            if (--cursor < 0) {
                                cursor = languages.length - 1;
                            }
                            break;
                        case DOWN:
                            if (++cursor >= languages.length) {
                                cursor = 0;
                            }
                            break;
                        case FIRE:
                            loadTexts(cursor);
                            try {
                                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                                DataOutputStream dataOut = new DataOutputStream(outStream);
                                // Record 1 gets the language byte, and records 2 and 3 are added
                                // empty. That gives the fixed ids 1, 2 and 3 that loadRecords and
                                // saveRecords use.
                                dataOut.writeByte(cursor);
                                dataOut.close();
                                byte[] data = outStream.toByteArray();
                                recordStore.addRecord(data, 0, data.length);
                                recordStore.addRecord(null, 0, 0);
                                recordStore.addRecord(null, 0, 0);
                            }
                            catch (Exception e) {}
                            screenState = 1;
                            cursor = 0xff;
                            languages = null;
                            break;
                    }
                    gameAction = 0;
                    pressedKey = 0;
                    break;

                // Logo splash fade
                case 1:
                    // Fades with cursor as a gray level. subState 0 goes from 255 down by 17 for
                    // 16 ticks (255 - 16*17 = -17, then set to 0), and 1 goes back up to 255
                    // behind the logo. 2 holds for 16 ticks, and 3 fades down, clamped at 0,
                    // loading the next logo after 18 ticks.
                    switch (subState) {
                        case 0:
                            cursor -= 17;
                            frameCounter++;
                            if (frameCounter == 16) {
                                frameCounter = 0;
                                cursor = 0;
                                subState = 1;
                            }
                            break;
                        case 1:
                            frameCounter++;
                            cursor += 17;
                            if (frameCounter == 16) {
                                frameCounter = 0;
                                cursor = 0xff;
                                subState = 2;
                            }
                            break;
                        case 2:
                            if (++frameCounter == 16) {
                                subState = 3;
                                frameCounter = 0;
                            }
                            break;
                        case 3:
                            frameCounter++;
                            cursor -= 17;
                            cursor = Math.max(0, cursor);
                            if (frameCounter > 17) {
                                loadImage(sprites, 0, "nicilogo");
                                screenState = 2;
                                frameCounter = 0;
                            }
                            break;
                    }
                    break;

                // Publisher logo, then splash screen
                case 2:
                    // Blocks the game thread on purpose. The second logo stays for 1.5 seconds,
                    // then the splash image replaces slot 0 and stays 1 second before the music
                    // starts.
                    try {
                        Thread.sleep(1500L);
                    }
                    catch (Exception e) {}
                    loadImage(sprites, 0, "splash");
                    repaint(0, 0, 240, 320);
                    serviceRepaints();
                    try {
                        Thread.sleep(1000L);
                    }
                    catch (Exception e) {}
                    playMusic(introMusic, -1);
                    screenState++;
                    nameCursor = 0;
                    break;

                // Logo slides up
                case 3:
                    // nameCursor is reused as the splash's upward offset, 2 pixels a tick. The
                    // slide stops when the image top, 160 - height/2 - offset, reaches 12, where
                    // the menu draws the image top-anchored.
                    nameCursor += 2;
                    if (160 - (sprites[0].getHeight() / 2) - nameCursor <= 12) {
                        screenState = ST_MENU;
                    }
                    break;

                // Main menu
                case ST_MENU:
                    // Fire acts on the selected entry: 0 new game, 2 continue, 3 sound, 5 high
                    // scores, 6 and 7 text screens, 8 exit.
                    switch (menuIndex) {
                        case 0:
                            if (gameAction == FIRE) {
                                // 199 starts a fresh game through the wipe switch, where score and
                                // level are reset.
                                nextState = 199;
                                transitionDelta = 17;
                                keyReleased(0);
                            }
                            break;
                        case 2:
                            if (gameAction == FIRE) {
                                nextState = ST_GAME;
                                transitionDelta = 17;
                                // A game loaded from records has no level built yet, so that level
                                // is rebuilt. A game paused in this session keeps its objects as
                                // they were.
                                if (resumable) {
                                    level--;
                                    startLevel(false);
                                    resumable = false;
                                }
                                hasSave = false;
                                menuIndex = 0;
                                keyReleased(0);
                            }
                            break;
                        case 3:
                            if (gameAction == FIRE) {
                                // Turning sound on restarts the intro; turning it off makes
                                // playMusic only stop everything.
                                soundOn = !soundOn;
                                keyReleased(0);
                                playMusic(introMusic, -1);
                            }
                            break;
                        case 5:
                            if (gameAction == FIRE) {
                                nextState = 400;
                                transitionDelta = 17;
                                gameAction = 0;
                            }
                            break;
                        case 6:
                            if (gameAction == FIRE) {
                                nextState = 500;
                                gameAction = 0;
                                transitionDelta = 17;
                            }
                            break;
                        case 7:
                            if (gameAction == FIRE) {
                                nextState = 800;
                                gameAction = 0;
                                transitionDelta = 17;
                            }
                            break;
                        case 8:
                            if (gameAction == FIRE) {
                                gameAction = 0;
                                nextState = 666;
                                transitionDelta = 17;
                            }
                            break;
                    }

                    // Right moves forward, wrapping from 8 to 0, and skips 1, 4 and, without a
                    // save, 2. From 0 without a save it steps to 1, 2 and lands on 3.
                    if (gameAction == RIGHT) {
                        if (menuIndex == 8) {
                            menuIndex = 0;
                        }
                        else {
                            menuIndex++;
                        }
                        if (menuIndex == 1) {
                            menuIndex++;
                        }
                        if (menuIndex == 2 && !hasSave) {
                            menuIndex++;
                        }
                        if (menuIndex == 4) {
                            menuIndex++;
                        }
                        keyReleased(0);
                    }

                    // Left applies the same skips in reverse order, so from 3 without a save it
                    // goes 2, 1 and lands on 0.
                    if (gameAction == LEFT) {
                        if (menuIndex == 0) {
                            menuIndex = 8;
                        }
                        else {
                            menuIndex--;
                        }
                        if (menuIndex == 4) {
                            menuIndex--;
                        }
                        if (menuIndex == 2 && !hasSave) {
                            menuIndex--;
                        }
                        if (menuIndex == 1) {
                            menuIndex--;
                        }
                        keyReleased(0);
                    }
                    break;

                // In-game loop
                case ST_GAME:
                    // Key -7 pauses: the game goes back to the menu with Continue selected and the
                    // level kept in memory.
                    if (pressedKey == -7) {
                        nextState = ST_MENU;
                        menuIndex = 2;
                        transitionDelta = 17;
                        keyReleased(0);
                        hasSave = true;
                        break;
                    }
                    // After the last throw, the level ends only once every pool is empty, so items
                    // still in the air and all particles finish first.
                    updateObjects();
                    if (spawnCount == -1) {
                        boolean idle = true;

                        // Check all object pools for active items
                        for (int i = 0; i < leftPool.length; i++) {
                            if (leftPool[i][0] >= 0) {
                                idle = false;
                                break;
                            }
                        }
                        if (idle) {
                            for (int i = 0; i < rightPool.length; i++) {
                                if (rightPool[i][0] >= 0) {
                                    idle = false;
                                    break;
                                }
                            }
                        }
                        if (idle) {
                            for (int i = 0; i < effectPool.length; i++) {
                                if (effectPool[i][0] >= 0) {
                                    idle = false;
                                    break;
                                }
                            }
                        }
                        if (idle) {
                            for (int i = 0; i < debrisPool.length; i++) {
                                if (debrisPool[i][0] >= 0) {
                                    idle = false;
                                    break;
                                }
                            }
                        }

                        if (idle) {
                            // Winning needs three quarters of the budget, the same threshold
                            // addScore uses; a budget of 120 needs 60 + 30 = 90 points.
                            if (levelProgress >= (spawnBudget >> 1) + (spawnBudget >> 2)) {
                                nextState = ST_GAME_WON;
                                nameMode = 1;
                            }
                            else {
                                nextState = ST_GAME_END;
                            }
                            transitionDelta = 17;
                            keyReleased(0);
                        }
                    }
                    break;

                // Level complete (advance)
                case ST_GAME_WON:
                    // -7 goes on to the next level. -6 opens name entry only while an unentered
                    // score exists, and nameMode 0 brings the player back here afterwards.
                    if (pressedKey == -7) {
                        nextState = ST_STAGE_END;
                        transitionDelta = 17;
                        keyReleased(0);
                        break;
                    }
                    if (pressedKey == -6 && entryScore > 0) {
                        nextState = 399;
                        transitionDelta = 17;
                        nameMode = 0;
                        keyReleased(0);
                    }
                    break;

                // Level failed
                case ST_GAME_END:
                    // -7 retries the same level. -6 goes to the menu, or first to name entry when
                    // a score from an earlier won level is still pending.
                    if (pressedKey == -7) {
                        nextState = ST_RETRY;
                        transitionDelta = 17;
                        keyReleased(0);
                        break;
                    }
                    if (pressedKey == -6) {
                        if (entryScore <= 0) {
                            nextState = ST_MENU;
                        }
                        else {
                            nextState = 399;
                            nameMode = 1;
                        }
                        transitionDelta = 17;
                        keyReleased(0);
                    }
                    break;

                // Name entry for high score
                case 399:
                    // Letters come from the alphabet string texts[texts.length - 4]. Each
                    // direction acts only on even ticks, so a held key repeats every second frame.
                    switch (gameAction) {
                        case UP:
                            if ((tick & 1) == 1) {
                                break;
                            }
                            if (--letterIndex < 0) {
                                letterIndex = texts[texts.length - 4].length() - 1;
                            }
                            nameBuffer.setCharAt(nameCursor, texts[texts.length - 4].charAt(letterIndex));
                            break;
                        case LEFT:
                            if ((tick & 1) == 1) {
                                break;
                            }
                            // Moving left or right wraps over the eight cells and looks up the new
                            // cell's character in the alphabet, so up and down continue from it.
                            // If the character is not in the alphabet, letterIndex keeps its old
                            // value.
                            if (--nameCursor < 0) {
                                nameCursor = nameBuffer.length() - 1;
                            }
                            scratch = nameBuffer.charAt(nameCursor);
                            for (int i = 0; i < texts[texts.length - 4].length(); i++) {
                                if (texts[texts.length - 4].charAt(i) == scratch) {
                                    letterIndex = i;
                                    break;
                                }
                            }
                            break;
                        case RIGHT:
                            if ((tick & 1) == 1) {
                                break;
                            }
                            if (++nameCursor >= nameBuffer.length()) {
                                nameCursor = 0;
                            }
                            scratch = nameBuffer.charAt(nameCursor);
                            for (int i = 0; i < texts[texts.length - 4].length(); i++) {
                                if (texts[texts.length - 4].charAt(i) == scratch) {
                                    letterIndex = i;
                                    break;
                                }
                            }
                            break;
                        case DOWN:
                            if ((tick & 1) == 1) {
                                break;
                            }
                            if (++letterIndex >= texts[texts.length - 4].length()) {
                                letterIndex = 0;
                            }
                            nameBuffer.setCharAt(nameCursor, texts[texts.length - 4].charAt(letterIndex));
                            break;
                        case FIRE:
                            // scratch ends at the first index whose score is below entryScore, so
                            // equal scores stay ahead of the new one. Entering 40 into 50, 40, 40,
                            // 10, 0 inserts at 3 and then drops the trailing 0.
                            scratch = 0;
                            if (highScores.size() == 0) {
                                highScoreNames.addElement(nameBuffer.toString());
                                highScores.addElement(new Integer(entryScore));
                            }
                            else {
                                while (scratch < highScores.size() && ((Integer)highScores.elementAt(scratch)).intValue() >= entryScore) {
                                    ++scratch;
                                }
                                highScoreNames.insertElementAt(nameBuffer.toString(), scratch);
                                highScores.insertElementAt(new Integer(entryScore), scratch);
                                // Only a list that was already full grows to six, so dropping one
                                // entry keeps five.
                                if (highScoreNames.size() == 6) {
                                    highScoreNames.removeElementAt(5);
                                    highScores.removeElementAt(5);
                                }
                            }
                            entryScore = -1;
                            // nameMode 0 returns to the won screen with entryScore now -1, which
                            // hides the entry option; nameMode 1 goes to the menu.
                            if (nameMode != 1) {
                                nextState = ST_GAME_WON;
                            }
                            else {
                                nextState = ST_MENU;
                                nameMode = 0;
                            }
                            transitionDelta = 17;
                            keyReleased(0);
                            break;
                    }
                    break;

                // High score table
                case 400:
                    // -7 opens the code screen only when the list is not empty and the top score
                    // is not 0; fire returns to the menu.
                    if (pressedKey == -7) {
                        if (highScoreNames.size() > 0 && ((Integer)highScores.elementAt(0)).intValue() != 0) {
                            nextState = 401;
                            transitionDelta = 17;
                        }
                        keyReleased(0);
                        break;
                    }
                    if (gameAction == FIRE) {
                        nextState = ST_MENU;
                        gameAction = 0;
                        transitionDelta = 17;
                        keyReleased(0);
                    }
                    break;

                // Score code screen
                case 401:
                    // The code is built once on entry and dropped on leaving, so it encodes the
                    // top score at that moment.
                    if (code == null) {
                        code = buildCode(((Integer)highScores.elementAt(0)).intValue());
                        keyReleased(0);
                        break;
                    }
                    if (pressedKey == -7) {
                        code = null;
                        nextState = 400;
                        transitionDelta = 17;
                        keyReleased(0);
                    }
                    break;

                // Info/help screen
                case 500:
                // cursor is the text top and subState the y after its last line, as set by paint,
                // so scrolling depends on the previous frame's paint. Up moves the text down a
                // line until the top is back at 25; down moves it up while text still reaches into
                // the bottom band.
                case 800:
                    switch (gameAction) {
                        case UP:
                            if (cursor < 25) {
                                cursor += font.getLineHeight();
                            }
                            break;
                        case DOWN:
                            if (subState + font.getLineHeight() > 320 - font.getLineHeight()) {
                                cursor -= font.getLineHeight();
                            }
                            break;
                        case FIRE:
                            nextState = ST_MENU;
                            keyReleased(0);
                            transitionDelta = 17;
                            break;
                    }
                    break;

                // Goodbye screen and exit
                case 666:
                    // Paints the goodbye image and holds it 3 seconds by blocking the thread, then
                    // starts the wipe into 667, which saves and exits.
                    repaint(0, 0, 240, 320);
                    serviceRepaints();
                    try {
                        Thread.sleep(3000L);
                    }
                    catch (Exception e) {}
                    nextState = 667;
                    transitionDelta = 17;
                    break;
            }
        }

        // serviceRepaints waits for paint to finish, so the next update cannot change state in the
        // middle of drawing.
        repaint(0, 0, 240, 320);
        serviceRepaints();
    }

    final void drawHud(Graphics g) {
        // The score is right-aligned at 239 and shifted by the shake offsets. The left figure is
        // throws remaining, shown as 0 once spawnCount is -1.
        font.drawNumber(g, score, 239 + (scrollX >> 10), 1 + (scrollY >> 10), Graphics.TOP | Graphics.RIGHT);

        if (spawnCount > 0) {
            font.drawNumber(g, spawnCount, 1, 1, Graphics.TOP | Graphics.LEFT);
        }
        else {
            font.drawNumber(g, 0, 1, 1, Graphics.TOP | Graphics.LEFT);
        }

        // Each message blinks for half of an 8-tick cycle; the alert and flash texts use opposite
        // halves of the cycle.
        if (alertTimer > 0 && tick % 8 < 4) {
            font.drawString(g, texts[11], 120, 160 - font.getLineHeight(), Graphics.HCENTER | Graphics.TOP);
        }

        if (flashTimer > 0 && tick % 8 > 3) {
            font.drawString(g, texts[13], 120, 160 - font.getLineHeight(), Graphics.HCENTER | Graphics.BOTTOM);
        }

        if (bonusTimer > 0 && tick % 8 < 4) {
            font.drawString(g, texts[14], 120, 160, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws from state set by update and changes no game state, apart from layout values (cursor,
     * subState, scratch, textX) that text screens pass back. Each state paints its whole
     * background first, and the wipe bars go on top last.
     */
    public void paint(Graphics g) {
        String text = null;

        switch (screenState) {

            // Language selection
            case 0:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                int lineHeight = font.getLineHeight();
                // Centers the language list vertically; three names with 20 pixel lines start at
                // (320 - 60) / 2 = 130.
                int top = (320 - (lineHeight * languages.length)) / 2;
                for (int i = 0; i < languages.length; i++) {
                    font.drawString(g, languages[i], 120, top + (i * lineHeight), Graphics.TOP | Graphics.HCENTER);
                    // Arrows blink on the selected name for three of every six ticks, placed 2
                    // pixels outside the text on each side.
                    if (cursor == i && tick % 6 < 3) {
                        g.drawImage(sprites[28], 120 - (font.stringWidth(languages[i]) / 2) - 2, top + (i * lineHeight) + (font.getHeight() / 2), Graphics.RIGHT | Graphics.VCENTER);
                        g.drawImage(sprites[27], 120 + (font.stringWidth(languages[i]) / 2) + 2, top + (i * lineHeight) + (font.getHeight() / 2), Graphics.LEFT | Graphics.VCENTER);
                    }
                }
                break;

            // Logo fade-in
            case 1:
                // subState 0 fills the whole screen in the current gray. 1 and 3 fill only the
                // logo's rectangle in that gray and draw the logo over it, and 2 draws nothing.
                switch (subState) {
                    case 0:
                        g.setColor(cursor, cursor, cursor);
                        g.fillRect(0, 0, 240, 320);
                        break;

                    case 1:
                        g.setColor(cursor, cursor, cursor);
                        g.fillRect((240 - sprites[0].getWidth()) / 2, (320 - sprites[0].getHeight()) / 2, sprites[0].getWidth(), sprites[0].getHeight());
                        g.drawImage(sprites[0], (240 - sprites[0].getWidth()) / 2, (320 - sprites[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                        break;

                    case 3:
                        g.setColor(cursor, cursor, cursor);
                        g.fillRect((240 - sprites[0].getWidth()) / 2, (320 - sprites[0].getHeight()) / 2, sprites[0].getWidth(), sprites[0].getHeight());
                        g.drawImage(sprites[0], (240 - sprites[0].getWidth()) / 2, (320 - sprites[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                        break;
                }
                break;

            // Publisher logo
            case 2:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(sprites[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                break;

            // Logo slide-up
            case 3:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(sprites[0], 120, 160 - nameCursor, Graphics.HCENTER | Graphics.VCENTER);
                break;

            // Main menu
            case ST_MENU:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(sprites[0], 120, 12, Graphics.TOP | Graphics.HCENTER);

                // During a wipe only the background and logo are drawn, so no menu text appears
                // under the bars.
                if (transitionDelta != 0) {
                    break;
                }

                switch (menuIndex) {
                    case 0:
                        text = texts[0];
                        break;
                    case 2:
                        text = texts[1];
                        break;
                    case 3:
                        text = texts[2];
                        if (!soundOn) {
                            // The sound label gets texts[9] appended when sound is off and
                            // texts[8] when it is on.
                            text += texts[9];
                        }
                        else {
                            text += texts[8];
                        }
                        break;
                    case 4:
                        text = texts[3];
                        if (!soundOn) {
                            text += texts[9];
                        }
                        else {
                            text += texts[8];
                        }
                        break;
                    case 5:
                        text = texts[4];
                        break;
                    case 6:
                        text = texts[5];
                        break;
                    case 7:
                        text = texts[6];
                        break;
                    case 8:
                        text = texts[7];
                        break;
                }

                // The selected label sits above the bottom image, with arrows blinking at both
                // screen edges every other 5 ticks; the mid-screen hint shows while hasSave is
                // set.
                font.drawString(g, text, 120, 305, Graphics.BOTTOM | Graphics.HCENTER);
                if (tick % 10 < 5) {
                    g.drawImage(sprites[27], 8, 305 - (font.getHeight() / 2), Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(sprites[28], 232, 305 - (font.getHeight() / 2), Graphics.VCENTER | Graphics.HCENTER);
                }
                g.drawImage(sprites[1], 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
                if (hasSave) {
                    font.drawString(g, texts[10], 120, 160, Graphics.HCENTER | Graphics.TOP);
                }
                break;

            // Loading screen
            case 198:
                // Loading screen. update paints it once just before a blocking image load, so it
                // stays visible during the load.
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xFFFFFF);
                font.drawString(g, texts[12], 120, 240, Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, transitionOffset, 240, 320 - (transitionOffset * 2));
                break;

            // In-game rendering
            case ST_GAME:
                g.drawImage(sprites[2], 0, 0, Graphics.TOP | Graphics.LEFT);
                drawSprites(g);
                // During a wipe the HUD and corner arrow are left out, so only the play field
                // shows under the bars.
                if (transitionDelta != 0) {
                    break;
                }
                g.drawImage(sprites[30], 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                drawHud(g);
                break;

            // Level complete (won)
            case ST_GAME_WON:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                // The picture may be null if its load failed, so it is checked before drawing.
                if (sprites[51] != null) {
                    g.drawImage(sprites[51], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Blinks two texts with the one-based level number between them. texts[20] is
                // always at bottom right, and texts[4] is at bottom left only while a score awaits
                // entry.
                if (tick % 8 < 4) {
                    font.drawString(g, texts[15], 120, 160 - font.getLineHeight(), Graphics.HCENTER | Graphics.TOP);
                    font.drawNumber(g, level + 1, 120, 160, Graphics.HCENTER | Graphics.TOP);
                    font.drawString(g, texts[16], 120, 160 + font.getLineHeight(), Graphics.HCENTER | Graphics.TOP);
                }
                font.drawString(g, texts[20], 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
                if (entryScore > 0) {
                    font.drawString(g, texts[4], 1, 319, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;

            // Level complete (failed)
            case ST_GAME_END:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                if (sprites[51] != null) {
                    g.drawImage(sprites[51], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (tick % 8 < 4) {
                    drawWrappedText(g, texts[17], 120, 160, 0, 320);
                }
                font.drawString(g, texts[19], 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
                font.drawString(g, texts[25], 1, 319, Graphics.BOTTOM | Graphics.LEFT);
                break;

            // Name entry
            case 399:
                // Name entry shows a title, a prompt, the pending score and an instruction, then
                // the name two lines further down.
                g.setColor(0xB41234);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xFFFFFF);
                g.drawRect(0, 0, 239, 319);
                font.drawString(g, texts[23], 120, 6, Graphics.TOP | Graphics.HCENTER);
                scratch = 6 + font.getLineHeight();
                font.drawString(g, texts[21], 120, scratch, Graphics.TOP | Graphics.HCENTER);
                scratch += font.getLineHeight();
                if (entryScore >= 0) {
                    font.drawNumber(g, entryScore, 120, scratch, Graphics.TOP | Graphics.HCENTER);
                }
                scratch += font.getLineHeight();
                font.drawString(g, texts[22], 120, scratch, Graphics.TOP | Graphics.HCENTER);
                scratch += 2 * font.getLineHeight();
                // Each character gets a cell as wide as 'W', starting where eight such cells would
                // be centered, so cells never shift as letters change; a 'W' width of 20 gives
                // textX = (240 - 160) / 2 = 40.
                textX = (240 - font.stringWidth("WWWWWWWW")) / 2;
                int bufLen = nameBuffer.length();
                int charWidth = font.charWidth('W');
                for (int i = 0; i < bufLen; i++) {
                    font.drawChar(g, nameBuffer.charAt(i), textX + (charWidth * i), scratch, Graphics.TOP | Graphics.LEFT);
                }
                font.drawString(g, texts[20], 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
                // The up and down arrows sit above and below the current cell, centered on its
                // character.
                g.drawImage(sprites[29], textX + (font.charWidth('W') * nameCursor) + (font.charWidth(nameBuffer.charAt(nameCursor)) / 2), scratch - (font.getLineHeight() / 2), Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(sprites[30], textX + (font.charWidth('W') * nameCursor) + (font.charWidth(nameBuffer.charAt(nameCursor)) / 2), scratch + font.getLineHeight() + (font.getLineHeight() / 2), Graphics.VCENTER | Graphics.HCENTER);
                break;

            // High score table
            case 400:
                g.setColor(0xB41234);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xFFFFFF);
                g.drawRect(0, 0, 239, 319);

                // Entries are drawn only after the wipe ends, and each row takes the line height
                // plus 1 pixel.
                if (transitionDelta != 0) {
                    break;
                }

                font.drawString(g, texts[4], 120, 6, Graphics.TOP | Graphics.HCENTER);
                int lineH = 1 + font.getLineHeight();
                for (int i = 0; i < highScoreNames.size(); i++) {
                    font.drawString(g, (i + 1) + " " + highScoreNames.elementAt(i), 5, 6 + lineH + (i * lineH), Graphics.LEFT | Graphics.TOP);
                    font.drawString(g, ((Integer)highScores.elementAt(i)).toString(), 235, 6 + lineH + (i * lineH), Graphics.RIGHT | Graphics.TOP);
                }
                font.drawString(g, texts[20], 1, 319, Graphics.BOTTOM | Graphics.LEFT);
                // Reads entry 0 directly, so this screen expects at least one entry. The code hint
                // shows only when the top score is not 0, matching the check in update.
                if (((Integer)highScores.elementAt(0)).intValue() != 0) {
                    font.drawString(g, texts[26], 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
                }
                break;

            // Score code display
            case 401:
                g.setColor(0xB41234);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xFFFFFF);
                g.drawRect(0, 0, 239, 319);
                // cursor receives the y below the intro text so the score and code lines follow
                // it. code is null on the first frame, until update builds it.
                cursor = drawWrappedText(g, texts[texts.length - 3], 120, 5, 0, 320);
                if (code != null) {
                    font.drawString(g, texts[3] + ((Integer)highScores.elementAt(0)).intValue(), 120, cursor + (font.getLineHeight() / 2), Graphics.TOP | Graphics.HCENTER);
                    font.drawString(g, texts[24] + code, 120, cursor + (font.getLineHeight() / 2) + font.getLineHeight(), Graphics.TOP | Graphics.HCENTER);
                }
                font.drawString(g, texts[20], 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            // Info/help scroll
            case 500:
            case 800:
                g.setColor(0xB41234);
                g.fillRect(0, 0, 240, 320);

                if (transitionDelta != 0) {
                    break;
                }

                if (screenState == 500) {
                    text = texts[texts.length - 2];
                }
                else if (screenState == 800) {
                    text = texts[texts.length - 1];
                }
                // Draws the text at scroll position cursor, skipping lines above the header band,
                // and stores the y after the last drawn line in subState for update's scroll
                // check. The header and footer bands are then refilled to hide lines that run into
                // them.
                subState = drawWrappedText(g, text, 120, cursor, 6 + font.getLineHeight(), 320 - font.getLineHeight());
                g.setColor(0xB41234);
                g.fillRect(0, 0, 240, 6 + font.getLineHeight());
                g.fillRect(0, 320 - font.getLineHeight(), 240, font.getLineHeight());
                g.setColor(0xFFFFFF);
                g.drawRect(0, 0, 239, 319);

                if (screenState == 500) {
                    text = texts[5];
                }
                else if (screenState == 800) {
                    text = texts[6];
                }

                font.drawString(g, text, 120, 6, Graphics.TOP | Graphics.HCENTER);
                // The arrows appear under the same conditions update uses to allow scrolling in
                // each direction.
                if (cursor < 25) {
                    g.drawImage(sprites[29], 115, 315, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (subState + font.getLineHeight() > 320 - font.getLineHeight()) {
                    g.drawImage(sprites[30], 125, 315, Graphics.VCENTER | Graphics.HCENTER);
                }
                font.drawString(g, texts[20], 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            // Goodbye screen
            case 666:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(sprites[51], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                break;
        }

        // Bars grow from top and bottom, each transitionOffset tall, and meet at 160. State 198 is
        // left uncovered so the loading text stays readable.
        if (transitionDelta != 0 && screenState != 198) {
            g.setColor(0);
            g.fillRect(0, 0, 240, transitionOffset);
            g.fillRect(0, 320 - transitionOffset, 240, transitionOffset);
        }
    }

    /**
     * Runs one game tick: counts down the timers, relaxes the score shake, and moves the player
     * and then the thrower. A throw can fill a slot that the pass below updates in the same tick.
     * Each active slot in the four pools then runs the behaviour named by its slot 6.
     */
    final void updateObjects() {
        int[] obj;

        if (alertTimer > 0) {
            --alertTimer;
        }
        if (flashTimer > 0) {
            --flashTimer;
        }
        if (bonusTimer > 0) {
            --bonusTimer;
        }

        // Decay scroll offsets
        if (scrollX != 0) {
            // Moves 1024, one pixel, toward 0 each tick; a value under one pixel snaps to 0.
            if (scrollX >= 1024) {
                scrollX -= 1024;
            }
            else if (scrollX <= -1024) {
                scrollX += 1024;
            }
            else {
                scrollX = 0;
            }
        }

        if (scrollY != 0) {
            if (scrollY <= -1024) {
                scrollY += 1024;
            }
            else if (scrollY >= 1024) {
                scrollY -= 1024;
            }
            else {
                scrollY = 0;
            }
        }

        updatePlayer();
        updateOpponent();

        int[][] pool = null;

        for (int p = 0; p < 4; p++) {
            switch (p) {
                case 0:
                    pool = leftPool;
                    break;
                case 1:
                    pool = rightPool;
                    break;
                case 2:
                    pool = effectPool;
                    break;
                case 3:
                    pool = debrisPool;
                    break;
            }

            for (int i = 0; i < pool.length; i++) {
                obj = pool[i];

                if (obj[0] <= -1) {
                    continue;
                }

                switch (obj[6]) {

                    // Items go up with a negative slot 9, turn at the top and come down. Slots 7
                    // and 8 hold the two animation frames, and slot 10 marks an item that has
                    // already crossed the ground line at 320 pixels (327680).
                    case 201: // +1 point item
                    case 202: // +5 point item
                    case 203: // +10 point item with orbiting particles
                        if (obj[9] > 0) {
                            // Object moving downward
                            obj[3] += obj[9];

                            // Reached the ground
                            if (obj[10] == 0 && obj[3] > 327680) {
                                // Burst particles start at y 318 pixels (325632) with a sideways
                                // speed of -4096 to 4095 and an upward speed from half to nearly
                                // all of the fall speed; a fall speed of 8192 gives -4096 down to
                                // -8191.
                                if (obj[6] != 203) {
                                    // Burst into particles
                                    addSprite(debrisPool, 18, obj[2], 325632, Graphics.HCENTER | Graphics.VCENTER, 0, 212, 0, randomInt(8192) - 4096, (-obj[9] >> 1) - randomInt(obj[9] >> 1), 0, 0);
                                    addSprite(debrisPool, 18, obj[2], 325632, Graphics.HCENTER | Graphics.VCENTER, 0, 212, 0, randomInt(8192) - 4096, (-obj[9] >> 1) - randomInt(obj[9] >> 1), 0, 0);
                                }
                                else {
                                    // Release the orbiting particles
                                    for (int j = 0; j < debrisPool.length; j++) {
                                        // Particles are linked to their item by behaviour 211 and
                                        // the host's effectPool index in slot 7. Releasing them
                                        // turns them into falling particles with new velocities.
                                        if (debrisPool[j][0] != -1 && debrisPool[j][6] == 211 && debrisPool[j][7] == i) {
                                            debrisPool[j][6] = 212;
                                            debrisPool[j][8] = randomInt(8192) - 4096;
                                            debrisPool[j][9] = (-obj[9] >> 1) - randomInt(obj[9] >> 2);
                                        }
                                    }
                                }
                                // Marks the burst as done so it happens once; the item keeps
                                // falling until 352 pixels (360448) and is then freed.
                                obj[10] = 1;
                            }
                            else if (obj[3] > 360448) {
                                removeSprite(obj);
                            }
                            else {
                                // Tests the current position and, for 203, also the point half a
                                // step back, so a fast item cannot slip through the catch band
                                // between two ticks. y is restored after the second test.
                                boolean hit = collidesWithPlayer(obj);
                                // Second check halfway back for type 203
                                if (obj[6] == 203 && !hit) {
                                    obj[3] -= obj[9] >> 1;
                                    hit = collidesWithPlayer(obj);
                                    obj[3] += obj[9] >> 1;
                                }

                                if (hit) {
                                    switch (obj[6]) {
                                        case 201:
                                            addScore(1);
                                            break;
                                        case 202:
                                            // The popup starts at the item and aims at 216, 5
                                            // pixels (221184, 5120), near the score readout. At
                                            // first only the vertical speed is used, times four.
                                            computeVelocity(obj[2], obj[3], 221184, 5120);
                                            addSprite(effectPool, 45, obj[2], obj[3], Graphics.HCENTER | Graphics.VCENTER, 0, 210, 5, 0, velY << 2, 0, 0);
                                            break;
                                        case 203:
                                            computeVelocity(obj[2], obj[3], 221184, 5120);
                                            // lastIndex is the popup's effectPool index; moving
                                            // the particles' links to it makes them circle the
                                            // popup instead of the freed item. With no slot free
                                            // (-1) they fall instead.
                                            lastIndex = addSprite(effectPool, 46, obj[2], obj[3], Graphics.HCENTER | Graphics.VCENTER, 0, 210, 10, 0, velY << 2, 0, 1);
                                            // Link orbiting particles to the score popup
                                            for (int j = 0; j < debrisPool.length; j++) {
                                                if (debrisPool[j][0] != -1 && debrisPool[j][6] == 211 && debrisPool[j][7] == i) {
                                                    debrisPool[j][7] = lastIndex;
                                                    if (lastIndex == -1) {
                                                        debrisPool[j][6] = 212;
                                                    }
                                                }
                                            }
                                            playMusic(stageMusic, 1);
                                            break;
                                    }
                                    // Pose 39 shows the catch for two ticks, counted down in
                                    // updatePlayer.
                                    player[1] = 39;
                                    player[6] = 2;
                                    removeSprite(obj);
                                }
                            }
                        }
                        else {
                            // Object moving upward
                            obj[3] += obj[9];

                            // Turn around above the screen at a random column
                            if (obj[3] < -32768) {
                                // The item turns 32 pixels above the top and picks a new column.
                                // Precedence makes it (randomInt(192) + 24) << 10, so x is 24 to
                                // 215 pixels.
                                obj[9] = -obj[9];
                                obj[2] = randomInt(192) + 24 << 10;

                                if (obj[6] == 203) {
                                    // Spawn orbiting particles
                                    int rnd = randomInt(1024);
                                    // A third of big items get all particles circling one way, a
                                    // third the other way, and the rest alternate direction per
                                    // particle. cursor carries that step into slot 9.
                                    if (rnd < 340) {
                                        cursor = 1;
                                    }
                                    else if (rnd < 680) {
                                        cursor = -1;
                                    }

                                    int waveIdx = 0;
                                    // Six particles start at orbit steps 0, 6, 12, 18, 24 and 30,
                                    // spread evenly over the 36-step table.
                                    for (int k = 0; k < 6; k++) {
                                        if (rnd >= 680) {
                                            cursor = (k & 1) == 1 ? 1 : -1;
                                        }
                                        addSprite(debrisPool, 18, obj[2] + waveX[waveIdx], obj[3] + waveY[waveIdx], Graphics.HCENTER | Graphics.VCENTER, 0, 211, i, waveIdx, cursor, 0, 0);
                                        waveIdx += 6;
                                    }
                                }
                            }
                        }

                        // Animate sprite (swap between two frames)
                        if ((tick & 3) == 1) {
                            // Switches between the frames in slots 7 and 8 on one tick in four.
                            if (obj[1] == obj[7]) {
                                obj[1] = obj[8];
                            }
                            else {
                                obj[1] = obj[7];
                            }
                        }
                        break;

                    // When caught on the way down it sends a -10 popup. It has no ground burst,
                    // and like types 205 to 207 it always gets the half-step test.
                    case 204: // -10 point item
                        if (obj[9] > 0) {
                            obj[3] += obj[9];
                            if (obj[3] > 360448) {
                                removeSprite(obj);
                            }
                            else {
                                boolean hit = collidesWithPlayer(obj);
                                if (!hit) {
                                    obj[3] -= obj[9] >> 1;
                                    hit = collidesWithPlayer(obj);
                                    obj[3] += obj[9] >> 1;
                                }
                                if (hit) {
                                    computeVelocity(obj[2], obj[3], 221184, 5120);
                                    addSprite(effectPool, 47, obj[2], obj[3], Graphics.HCENTER | Graphics.VCENTER, 0, 210, -10, 0, velY << 2, 0, 0);
                                    player[1] = 39;
                                    player[6] = 2;
                                    removeSprite(obj);
                                    playMusic(catchMusic, 1);
                                }
                            }
                        }
                        else {
                            obj[3] += obj[9];
                            if (obj[3] < -32768) {
                                obj[9] = -obj[9];
                                obj[2] = randomInt(192) + 24 << 10;
                            }
                        }
                        break;

                    // The animation cycles images 3 to 10, one per tick, whatever the movement.
                    case 205: // Speeds up throwing for a while
                        if (++obj[1] > 10) {
                            obj[1] = 3;
                        }

                        if (obj[9] > 0) {
                            obj[3] += obj[9];

                            if (obj[10] == 0 && obj[3] > 327680) {
                                // Three particles, with upward speed from half to three quarters
                                // of the fall speed, since only a quarter is randomized here.
                                addSprite(debrisPool, 18, obj[2], 325632, Graphics.HCENTER | Graphics.VCENTER, 0, 212, 0, randomInt(8192) - 4096, (-obj[9] >> 1) - randomInt(obj[9] >> 2), 0, 0);
                                addSprite(debrisPool, 18, obj[2], 325632, Graphics.HCENTER | Graphics.VCENTER, 0, 212, 0, randomInt(8192) - 4096, (-obj[9] >> 1) - randomInt(obj[9] >> 2), 0, 0);
                                addSprite(debrisPool, 18, obj[2], 325632, Graphics.HCENTER | Graphics.VCENTER, 0, 212, 0, randomInt(8192) - 4096, (-obj[9] >> 1) - randomInt(obj[9] >> 2), 0, 0);
                                obj[10] = 1;
                            }
                            else if (obj[3] > 360448) {
                                removeSprite(obj);
                            }
                            else {
                                boolean hit = collidesWithPlayer(obj);
                                if (!hit) {
                                    obj[3] -= obj[9] >> 1;
                                    hit = collidesWithPlayer(obj);
                                    obj[3] += obj[9] >> 1;
                                }
                                if (hit) {
                                    // Uses the same level formula as resetLevel: 10 - level, plus
                                    // 1 on odd levels, at least 3 seconds. Level 0 gives 150
                                    // ticks, level 3 gives 8 * 15 = 120, and level 9 gives max(3,
                                    // 2) * 15 = 45.
                                    int value = 10 - level;
                                    if ((level & 1) == 1) {
                                        value += 1;
                                    }
                                    alertTimer = Math.max(3, value) * timerScale;
                                    player[1] = 39;
                                    player[6] = 2;
                                    removeSprite(obj);
                                    playMusic(dangerMusic, 1);
                                }
                            }
                        }
                        else {
                            obj[3] += obj[9];
                            if (obj[3] < -32768) {
                                obj[9] = -obj[9];
                                obj[2] = randomInt(192) + 24 << 10;
                            }
                        }
                        break;

                    case 206: // -5 point item, wobbling sideways
                        // Slot 7 is the sideways speed and slot 8 its change per tick. Starting
                        // from 0 and 1024, the speed runs 0, 1024, 2048, flips the change, then
                        // 1024, 0, -1024, -2048 and flips again, so the item sways as it moves.
                        obj[2] += obj[7];
                        obj[7] += obj[8];

                        if (Math.abs(obj[7]) > 1024) {
                            obj[8] = -obj[8];
                        }

                        if (obj[9] > 0) {
                            obj[3] += obj[9];

                            if (obj[3] > 360448) {
                                removeSprite(obj);
                            }
                            else {
                                boolean hit = collidesWithPlayer(obj);
                                if (!hit) {
                                    obj[3] -= obj[9] >> 1;
                                    hit = collidesWithPlayer(obj);
                                    obj[3] += obj[9] >> 1;
                                }
                                if (hit) {
                                    computeVelocity(obj[2], obj[3], 221184, 5120);
                                    addSprite(effectPool, 48, obj[2], obj[3], Graphics.HCENTER | Graphics.VCENTER, 0, 210, -5, 0, velY << 2, 0, 0);
                                    player[1] = 39;
                                    player[6] = 2;
                                    removeSprite(obj);
                                    playMusic(catchMusic, 1);
                                }
                            }
                        }
                        else {
                            obj[3] += obj[9];
                            if (obj[3] < -32768) {
                                obj[9] = -obj[9];
                                obj[2] = randomInt(192) + 24 << 10;
                            }
                        }
                        break;

                    case 207: // Doubles points for a while
                        // Image 11 is held while slot 7 counts past 5, then images 12 to 16 play
                        // one a tick. After each round slot 7 restarts at 0, so image 11 holds for
                        // six ticks.
                        if (obj[1] == 11) {
                            if (++obj[7] > 5) {
                                obj[1]++;
                            }
                        }
                        else {
                            if (++obj[1] > 16) {
                                obj[1] = 11;
                                obj[7] = 0;
                            }
                        }

                        if (obj[9] > 0) {
                            obj[3] += obj[9];

                            if (obj[10] == 0 && obj[3] > 327680) {
                                addSprite(debrisPool, 18, obj[2], 325632, Graphics.HCENTER | Graphics.VCENTER, 0, 212, 0, randomInt(8192) - 4096, (-obj[9] >> 1) - randomInt(obj[9] >> 2), 0, 0);
                                addSprite(debrisPool, 18, obj[2], 325632, Graphics.HCENTER | Graphics.VCENTER, 0, 212, 0, randomInt(8192) - 4096, (-obj[9] >> 1) - randomInt(obj[9] >> 2), 0, 0);
                                addSprite(debrisPool, 18, obj[2], 325632, Graphics.HCENTER | Graphics.VCENTER, 0, 212, 0, randomInt(8192) - 4096, (-obj[9] >> 1) - randomInt(obj[9] >> 2), 0, 0);
                                obj[10] = 1;
                            }
                            else if (obj[3] > 360448) {
                                removeSprite(obj);
                            }
                            else {
                                boolean hit = collidesWithPlayer(obj);
                                if (!hit) {
                                    obj[3] -= obj[9] >> 1;
                                    hit = collidesWithPlayer(obj);
                                    obj[3] += obj[9] >> 1;
                                }
                                if (hit) {
                                    int value = 10 - level;
                                    if ((level & 1) == 1) {
                                        value += 1;
                                    }
                                    // While flashTimer runs, addScore doubles every point change,
                                    // including negative ones; this timer's minimum is 4 seconds.
                                    flashTimer = Math.max(4, value) * timerScale;
                                    player[1] = 39;
                                    player[6] = 2;
                                    removeSprite(obj);
                                    playMusic(bonusMusic, 1);
                                }
                            }
                        }
                        else {
                            obj[3] += obj[9];
                            if (obj[3] < -32768) {
                                obj[9] = -obj[9];
                                obj[2] = randomInt(192) + 24 << 10;
                            }
                        }
                        break;

                    // A popup starts by flying straight up. At ticks 2, 5 and 8 of its life it
                    // re-aims at the counter with one, two and four times the sideways unit, and
                    // from tick 9 both speeds grow by half every eighth tick.
                    case 210: // Score popup flying to the counter
                        obj[2] += obj[8];
                        obj[3] += obj[9];
                        obj[10]++;

                        if (obj[10] == 2) {
                            computeVelocity(obj[2], obj[3], 221184, 5120);
                            obj[8] = velX;
                            obj[9] = velY << 2;
                        }
                        else if (obj[10] == 5) {
                            computeVelocity(obj[2], obj[3], 221184, 5120);
                            obj[8] = velX << 1;
                            obj[9] = velY << 2;
                        }
                        else if (obj[10] == 8) {
                            computeVelocity(obj[2], obj[3], 221184, 5120);
                            obj[8] = velX << 2;
                            obj[9] = velY << 2;
                        }
                        else if (obj[10] > 8 && (obj[10] & 7) == 1) {
                            obj[8] += obj[8] >> 1;
                            obj[9] += obj[9] >> 1;
                        }

                        // Popup reached the score counter
                        if (obj[3] < 5) {
                            // Fires once y drops below 5 fixed-point units, less than one pixel
                            // from the top. The value in slot 7 is added to the score and the
                            // arrival speed is added to the shake offsets.
                            addScore(obj[7]);
                            scrollX += obj[8];
                            scrollY += obj[9];

                            // Slot 11 is 1 only for popups of big items, which carry orbiting
                            // particles. They are released here with a leftward speed up to 4
                            // pixels and a vertical speed of -512 to 1535, then fall under
                            // gravity.
                            if (obj[11] != 0) {
                                // Release linked particles
                                for (int j = 0; j < debrisPool.length; j++) {
                                    if (debrisPool[j][0] != -1 && debrisPool[j][6] == 211 && debrisPool[j][7] == i) {
                                        debrisPool[j][6] = 212;
                                        debrisPool[j][8] = -randomInt(4096);
                                        debrisPool[j][9] = randomInt(2048) - 512;
                                    }
                                }
                            }
                            removeSprite(obj);
                        }
                        break;

                    // Slot 7 is the host's effectPool index, slot 8 the orbit step and slot 9 the
                    // step direction. The particle is placed at the host position plus the table
                    // offset every tick, so it follows a moving host.
                    case 211: // Particle orbiting an item
                        obj[8] += obj[9];

                        if (obj[8] >= waveX.length) {
                            obj[8] = 0;
                        }
                        else if (obj[8] < 0) {
                            obj[8] = waveX.length - 1;
                        }

                        obj[2] = effectPool[obj[7]][2] + waveX[obj[8]];
                        obj[3] = effectPool[obj[7]][3] + waveY[obj[8]];

                        if ((tick & 1) == 1 && ++obj[1] > 20) {
                            obj[1] = 18;
                        }
                        break;

                    // Removed once it leaves 0 to 240 pixels sideways or drops below 320 pixels.
                    // Gravity adds 512, half a pixel, to its vertical speed every tick, and frames
                    // 18 to 20 cycle on odd ticks.
                    case 212: // Falling particle
                        if (obj[2] < 0 || obj[2] > 245760 || obj[3] > 327680) {
                            removeSprite(obj);
                        }
                        else {
                            obj[2] += obj[8];
                            obj[3] += obj[9];
                            obj[9] += 512;

                            if ((tick & 1) == 1 && ++obj[1] > 20) {
                                obj[1] = 18;
                            }
                        }
                        break;
                }
            }
        }
    }

    // Add points and show the goal message when the level target is first reached
    static final void addScore(int points) {
        // The bonus notice shows only on the change that takes levelProgress from below the threshold
        // to at or above it, and only when no notice is already running.
        boolean triggerBonus = false;
        // Three quarters of spawnBudget, built from shifts that each round down; a budget of 150
        // gives 75 + 37 = 112.
        int threshold = (spawnBudget >> 1) + (spawnBudget >> 2);

        if (levelProgress < threshold) {
            triggerBonus = true;
        }

        if (flashTimer > 0) {
            // Doubling applies to negative values too, so -10 becomes -20.
            points <<= 1;
        }

        score += points;
        levelProgress += points;

        // Neither score nor levelProgress can fall below 0, so a penalty larger than the level's points
        // only empties levelProgress.
        score = Math.max(0, score);
        levelProgress = Math.max(0, levelProgress);

        if (bonusTimer == 0 && triggerBonus && levelProgress >= threshold) {
            bonusTimer = timerScale * 5;
        }
    }

    // Check collision between object and player
    static final boolean collidesWithPlayer(int[] obj) {
        // The catch band runs from playerHeight above the player's bottom anchor to a quarter of
        // playerHeight above it, and across catchWidth centered on the player; all values are in
        // fixed point.
        if (obj[3] > player[3] - playerHeight && obj[3] < player[3] - (playerHeight >> 2) && obj[2] > player[2] - (catchWidth >> 1) && obj[2] < player[2] + (catchWidth >> 1)) {
            return true;
        }
        return false;
    }

    // Update player movement
    final void updatePlayer() {
        // Pose 39 blocks movement until the countdown in slot 6 reaches 0, and then the idle pose
        // 44 is set.
        if (player[1] == 39) {
            // Player just caught an object
            if (--player[6] == 0) {
                player[1] = 44;
            }
        }
        else {
            switch (gameAction) {
                // 11170 fixed-point units is about 10.9 pixels a tick. x is clamped so half the
                // player image stays on screen, slot 5 records facing, and walking cycles poses 31
                // to 38, starting at 31 from idle.
                case LEFT:
                    player[2] -= 11170;
                    if (player[2] < playerWidth >> 1) {
                        player[2] = playerWidth >> 1;
                    }
                    player[5] = 0;

                    if (player[1] == 44) {
                        player[1] = 31;
                    }
                    else {
                        if (++player[1] > 38) {
                            player[1] = 31;
                        }
                    }
                    break;

                case RIGHT:
                    player[2] += 11170;
                    // The right limit is 240 pixels (245760) minus half the player width.
                    if (player[2] > 245760 - (playerWidth >> 1)) {
                        player[2] = 245760 - (playerWidth >> 1);
                    }

                    player[5] = 1;

                    if (player[1] == 44) {
                        player[1] = 31;
                    }
                    else {
                        if (++player[1] > 38) {
                            player[1] = 31;
                        }
                    }
                    break;

                // Any other action, including none, shows the idle pose.
                default: // Idle
                    player[1] = 44;
                    break;
            }
        }
    }

    // Update the thrower
    final void updateOpponent() {
        // After the last throw the counter is reset every tick, so the thrower stays in pose 40
        // and never throws again.
        if (spawnCount < 0) {
            opponent[7] = 0;
        }

        // Waits slot 8 ticks in pose 40, then faces a random side in pose 41 and advances one pose
        // every odd tick. Reaching 42 throws, and going past it restarts the wait.
        if (++opponent[7] < opponent[8]) {
            opponent[1] = 40;
            opponent[5] = 0;
        }
        else if (opponent[7] == opponent[8]) {
            opponent[1]++;
            // Randomly choose direction
            if (randomInt(512) < 256) {
                opponent[5] = 0;
            }
            else {
                opponent[5] = 1;
            }
        }
        else if ((tick & 1) == 1) {
            if (++opponent[1] == 42) {
                spawnObject();
            }
            else if (opponent[1] > 42) {
                opponent[1] = 40;
                opponent[7] = 0;
                opponent[5] = 0;

                // Randomize spawn delay
                if (alertTimer > 0) {
                    // During an alert the wait is 10 to 19 ticks. Otherwise it runs from the base
                    // to twice the base minus 1: base 10 gives 10 to 19, and base 3 gives 3 to 5.
                    opponent[8] = 10 + randomInt(10);
                }
                else {
                    opponent[8] = opponent[6] + randomInt(opponent[6]);
                }
            }
        }
    }

    // Throw the next item
    final void spawnObject() {
        // Takes the next type from the end of spawnTypes and picks its behaviour code, pool, two
        // frame images and upward speed. The new item starts beside the thrower, on the side it
        // faces.
        cursor = -1;
        subState = -1;
        frameCounter = -1;
        int[][] pool = null;

        // At 0 the counter becomes -1, which starts the end-of-level check in update and makes the
        // HUD count show 0.
        byte spawnType = spawnTypes[--spawnCount];
        if (spawnCount == 0) {
            spawnCount = -1;
        }

        switch (spawnType) {
            // Fixed speeds grow with value: -7281, -10921 and -14562 are about 7.1, 10.7 and 14.2
            // pixels a tick upward. The other types draw a random speed from -7281 to -14561 and
            // leave frameCounter at -1 as their second frame.
            case 0:
                cursor = 201;
                pool = leftPool;
                subState = 21;
                frameCounter = 22;
                lastIndex = -7281;
                break;

            case 1:
                cursor = 202;
                pool = rightPool;
                subState = 23;
                frameCounter = 24;
                lastIndex = -10921;
                break;

            case 2:
                cursor = 203;
                pool = effectPool;
                subState = 25;
                frameCounter = 26;
                lastIndex = -14562;
                break;

            case 3:
                cursor = 204;
                pool = effectPool;
                subState = 17;
                lastIndex = -(7281 + randomInt(7281));
                break;

            case 4:
                cursor = 205;
                pool = effectPool;
                subState = 3;
                lastIndex = -(7281 + randomInt(7281));
                break;

            case 5:
                cursor = 206;
                pool = effectPool;
                subState = 49;
                lastIndex = -(7281 + randomInt(7281));
                break;

            case 6:
                cursor = 207;
                pool = effectPool;
                subState = 11;
                lastIndex = -(7281 + randomInt(7281));
                break;
        }

        // Faster throws at higher levels
        lastIndex = lastIndex - (256 * level);
        // Each level adds 256 (a quarter pixel) to the upward speed, and during an alert the
        // result is then halved. For level 2, type 1 gives -11433, halved to -5717 by the
        // arithmetic shift.
        if (alertTimer > 0) {
            lastIndex >>= 1;
        }

        // Calculate spawn position
        if (opponent[5] == 0) {
            // Shifting the image height left by 8 gives a quarter of it in pixels, as fixed point.
            // The item starts that far to the thrower's left or right, and that far above its
            // anchor.
            scratch = opponent[2] - (sprites[opponent[1]].getHeight() << 8);
        }
        else {
            scratch = opponent[2] + (sprites[opponent[1]].getHeight() << 8);
        }

        // Create the new object
        subState = addSprite(pool, subState, scratch, opponent[3] - (sprites[opponent[1]].getHeight() << 8), Graphics.HCENTER | Graphics.VCENTER, 0, cursor, subState, frameCounter, lastIndex, 0, 0);

        // Sideways wobble for type 206, unless the pool was full
        if (cursor == 206 && subState != -1) {
            // subState now holds the new slot index. Slots 7 and 8 are reset for the sway, because
            // addSprite stored the frame values there.
            pool[subState][7] = 0;
            pool[subState][8] = 1024;
        }
    }

    // Reset level (player and opponent positions)
    final void resetLevel() {
        // The player starts at 120, 317 pixels and the thrower at 30, 111 pixels, both anchored at
        // bottom center. All pool slots are then freed.
        player[1] = 31;
        player[2] = 122880;
        player[3] = 324608;
        player[4] = Graphics.BOTTOM | Graphics.HCENTER;
        player[5] = 0;

        opponent[1] = 40;
        opponent[2] = 30720;
        opponent[3] = 113664;
        opponent[4] = Graphics.BOTTOM | Graphics.HCENTER;
        opponent[5] = 0;

        // Base wait between throws: 10 - level, plus 1 on odd levels, never below 3. Levels 4 and
        // 5 both give 6.
        int value = 10 - level;
        if ((level & 1) == 1) {
            value += 1;
        }
        opponent[6] = Math.max(3, value);
        opponent[7] = 0;
        // The first throw of a level comes after 10 ticks.
        opponent[8] = 10;

        for (int i = 0; i < leftPool.length; i++) {
            leftPool[i][0] = -1;
        }
        for (int i = 0; i < rightPool.length; i++) {
            rightPool[i][0] = -1;
        }
        for (int i = 0; i < effectPool.length; i++) {
            effectPool[i][0] = -1;
        }
        for (int i = 0; i < debrisPool.length; i++) {
            debrisPool[i][0] = -1;
        }
    }

    // Initialize or advance level
    final void startLevel(boolean init) {
        // Both modes clear the level counters and timers. init also resets score, level and
        // entryScore; the other mode builds the next level with a fresh item list.
        levelProgress = 0;
        spawnBudget = 0;
        alertTimer = 0;
        flashTimer = 0;
        bonusTimer = 0;

        if (init) {
            level = -1;
            score = 0;
            entryScore = -1;
            // A new game leaves no loaded save to rebuild on Continue.
            resumable = false;
        }
        else {
            resetLevel();
            level++;

            // Fifty throws per level, drawn with odds out of 1024: 384 for type 0 (1 point), 256
            // for type 1 (5), 128 for type 2 (10) and 64 each for types 3 to 6, which add nothing
            // to spawnBudget.
            spawnCount = spawnTypes.length;

            // Generate random spawn types
            for (int i = 0; i < spawnTypes.length; i++) {
                int rnd = randomInt(1024);
                if (rnd < 384) {
                    spawnTypes[i] = 0;
                    spawnBudget++;
                }
                else if (rnd < 640) {
                    spawnTypes[i] = 1;
                    spawnBudget = spawnBudget + 5;
                }
                else if (rnd < 768) {
                    spawnTypes[i] = 2;
                    spawnBudget = spawnBudget + 10;
                }
                else if (rnd < 832) {
                    spawnTypes[i] = 3;
                }
                else if (rnd < 896) {
                    spawnTypes[i] = 4;
                }
                else if (rnd < 960) {
                    spawnTypes[i] = 5;
                }
                else {
                    spawnTypes[i] = 6;
                }
            }
        }
    }

    // Generate verification code from score
    String buildCode(int score) {
        // The fixed seed makes the first nextLong, and so the mask, the same on every call; the
        // mask is the last 8 decimal digits of that value's absolute value.
        Random rng = new Random(80082406255L);
        String seedStr = "" + Math.abs(rng.nextLong());
        int mask = Integer.parseInt(seedStr.substring(seedStr.length() - 8));
        
        // Builds 8 digits: the score's digit count first, then score digits inserted after it in a
        // cycle until the length is 8, then the score itself. 123 goes 3123, 31123, 321123,
        // 3321123, 31321123, and 0 gives 10000000.
        String scoreStr = "" + score;
        StringBuffer padded = new StringBuffer(8);
        padded.append(scoreStr);
        padded.insert(0, scoreStr.length());
        
        int charIndex = 0;
        while (padded.length() < 8) {
            padded.insert(1, scoreStr.charAt(charIndex));
            ++charIndex;
            if (charIndex >= scoreStr.length()) {
                charIndex = 0;
            }
        }
        
        // XORs the digits with the mask and prints the result in decimal, so the same score always
        // gives the same code.
        int code = Integer.parseInt(padded.toString()) ^ mask;
        return "" + code;
    }

    // Initialize object arrays and images
    public void initImages() {
        // Pool sizes come from poolSize, and every slot starts free. Images load by fixed index,
        // and the player and catch-pose sizes are read in fixed point right after those images
        // load.
        player = new int[12];
        player[0] = -1;
        opponent = new int[9];
        opponent[0] = -1;
        leftPool = new int[poolSize][12];
        for (int i = 0; i < poolSize; i++) {
            leftPool[i][0] = -1;
        }
        rightPool = new int[poolSize][12];
        for (int i = 0; i < poolSize; i++) {
            rightPool[i][0] = -1;
        }
        effectPool = new int[poolSize][12];
        for (int i = 0; i < poolSize; i++) {
            effectPool[i][0] = -1;
        }
        debrisPool = new int[poolSize << 1][12];
        for (int i = 0; i < (poolSize << 1); i++) {
            debrisPool[i][0] = -1;
        }
        sprites = new Image[52];
        loadImage(sprites, 0, "iecom");
        loadImage(sprites, 1, "i");
        loadImage(sprites, 2, "back");
        loadImage(sprites, 3, "cl0");
        loadImage(sprites, 4, "cl1");
        loadImage(sprites, 5, "cl2");
        loadImage(sprites, 6, "cl3");
        loadImage(sprites, 7, "cl4");
        loadImage(sprites, 8, "cl5");
        loadImage(sprites, 9, "cl6");
        loadImage(sprites, 10, "cl7");
        loadImage(sprites, 11, "co0");
        loadImage(sprites, 12, "co1");
        loadImage(sprites, 13, "co2");
        loadImage(sprites, 14, "co3");
        loadImage(sprites, 15, "co4");
        loadImage(sprites, 16, "co5");
        loadImage(sprites, 17, "fb");
        loadImage(sprites, 18, "c0");
        loadImage(sprites, 19, "c1");
        loadImage(sprites, 20, "c2");
        loadImage(sprites, 21, "sh0");
        loadImage(sprites, 22, "sh1");
        loadImage(sprites, 23, "mh0");
        loadImage(sprites, 24, "mh1");
        loadImage(sprites, 25, "bh0");
        loadImage(sprites, 26, "bh1");
        loadImage(sprites, 27, "larrow");
        loadImage(sprites, 28, "rarrow");
        loadImage(sprites, 29, "uarrow");
        loadImage(sprites, 30, "darrow");
        loadImage(sprites, 31, "p0");
        loadImage(sprites, 32, "p1");
        loadImage(sprites, 33, "p2");
        loadImage(sprites, 34, "p3");
        loadImage(sprites, 35, "p4");
        loadImage(sprites, 36, "p5");
        loadImage(sprites, 37, "p6");
        loadImage(sprites, 38, "p7");
        loadImage(sprites, 39, "p8");
        // playerWidth limits walking at the screen edges, while catchWidth, from image 39, is the
        // width used for catching.
        playerWidth = sprites[31].getWidth() << 10;
        playerHeight = sprites[31].getHeight() << 10;
        catchWidth = sprites[39].getWidth() << 10;
        loadImage(sprites, 40, "g0");
        loadImage(sprites, 41, "g1");
        loadImage(sprites, 42, "g2");
        loadImage(sprites, 43, "g3");
        loadImage(sprites, 44, "p9");
        loadImage(sprites, 45, "pl5");
        loadImage(sprites, 46, "pl10");
        loadImage(sprites, 47, "plm10");
        loadImage(sprites, 48, "plm5");
        loadImage(sprites, 49, "bub");
        mirroredImages = new Image[14];
        loadImage(mirroredImages, 0, "p0f");
        loadImage(mirroredImages, 1, "p1f");
        loadImage(mirroredImages, 2, "p2f");
        loadImage(mirroredImages, 3, "p3f");
        loadImage(mirroredImages, 4, "p4f");
        loadImage(mirroredImages, 5, "p5f");
        loadImage(mirroredImages, 6, "p6f");
        loadImage(mirroredImages, 7, "p7f");
        loadImage(mirroredImages, 8, "p8f");
        loadImage(mirroredImages, 10, "g1f");
        loadImage(mirroredImages, 11, "g2f");
        loadImage(mirroredImages, 12, "g3f");
        loadImage(mirroredImages, 13, "p9f");
    }

    // Load image from resources
    final void loadImage(Image[] imageArray, int idx, String name) {
        // Clears the slot first, so a failed load leaves null rather than the old image.
        try {
            imageArray[idx] = null;
            imageArray[idx] = Image.createImage("/" + name + ".png");
        }
        catch (Exception e) {}
    }

    // Add sprite to pool
    public int addSprite(int[][] pool, int frame, int x, int y, int anchor, int mirrored, int behaviour, int val7, int val8, int val9, int val10, int val11) {
        // Fills the first free slot and returns its index, or -1 when the pool is full and nothing
        // is added. Setting i to pool.length ends the loop after one fill.
        int index = -1;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i][0] == -1) {
                pool[i][0] = 1;
                pool[i][1] = frame;
                pool[i][2] = x;
                pool[i][3] = y;
                pool[i][4] = anchor;
                pool[i][5] = mirrored;
                pool[i][6] = behaviour;
                pool[i][7] = val7;
                pool[i][8] = val8;
                pool[i][9] = val9;
                pool[i][10] = val10;
                pool[i][11] = val11;
                index = i;
                i = pool.length;
            }
        }
        return index;
    }

    // Remove sprite from pool
    final void removeSprite(int[] obj) {
        // Frees the slot and zeroes every other field, so nothing from the old object stays
        // behind.
        obj[0] = -1;
        for (int i = 1; i < obj.length; i++) {
            obj[i] = 0;
        }
    }

    // Compute velocity vector toward target
    final void computeVelocity(int fromX, int fromY, int toX, int toY) {
        // Gives a direction whose longer axis is 1024 and whose shorter axis is scaled by the
        // ratio, chosen by quadrant, then doubles both. From 120, 200 to 216, 5 pixels, dx is
        // 98304 and dy is -199680, and dy >> 10 is -195. So velX = 98304 / -195 * -1 = 504 and
        // velY = -1024, doubled to 1008 and -2048.
        int dx = toX - fromX;
        int dy = toY - fromY;
        
        // On an axis, two neighbouring quadrant tests can both run, and the later one wins. A
        // positive distance under 1024 shifts to a divisor of 0 and throws, which leaves the
        // result at 0, 0.
        try {
            if (dx >= 0 && dy <= 0) {
                if (dx <= dy * -1) {
                    velX = dx / (dy >> 10) * -1;
                    velY = -1024;
                }
                else {
                    velX = 1024;
                    velY = dy / (dx >> 10);
                }
            }
            
            if (dx >= 0 && dy >= 0) {
                if (dx >= dy) {
                    velX = 1024;
                    velY = dy / (dx >> 10);
                }
                else {
                    velX = dx / (dy >> 10);
                    velY = 1024;
                }
            }
            
            if (dx <= 0 && dy >= 0) {
                if (dx * -1 <= dy) {
                    velX = dx / (dy >> 10);
                    velY = 1024;
                }
                else {
                    velX = -1024;
                    velY = dy / (dx >> 10) * -1;
                }
            }
            
            if (dx <= 0 && dy <= 0) {
                if (dx <= dy) {
                    velX = -1024;
                    velY = dy / (dx >> 10) * -1;
                }
                else {
                    velX = dx / (dy >> 10) * -1;
                    velY = -1024;
                }
            }
        }
        catch (ArithmeticException e) {
            velX = 0;
            velY = 0;
        }
        
        velX <<= 1;
        velY <<= 1;
    }

    // Render all sprites
    public void drawSprites(Graphics g) {
        // Draws in a fixed order: the thrower, then the four pools in update's order, then the
        // player on top. Positions go from fixed point to pixels by shifting right by 10.
        int sx = 0;
        int sy = 0;
        int[] obj = null;

        // Draw opponent
        obj = opponent;
        sx = obj[2] >> 10;
        sy = obj[3] >> 10;

        if (obj[5] == 0) {
            g.drawImage(sprites[obj[1]], sx, sy, obj[4]);
        }
        else {
            g.drawImage(mirroredImages[obj[1] - 31], sx, sy, obj[4]);
        }

        int[][] pool = null;

        // Draw all active sprites
        for (int p = 0; p < 4; p++) {
            switch (p) {
                case 0:
                    pool = leftPool;
                    break;
                case 1:
                    pool = rightPool;
                    break;
                case 2:
                    pool = effectPool;
                    break;
                case 3:
                    pool = debrisPool;
                    break;
            }

            for (int i = 0; i < pool.length; i++) {
                // Only slots with flag 1 are drawn.
                if (pool[i][0] > 0) {
                    obj = pool[i];
                    sx = obj[2] >> 10;
                    sy = obj[3] >> 10;

                    if (obj[5] == 0) {
                        g.drawImage(sprites[obj[1]], sx, sy, obj[4]);
                    }
                    else {
                        g.drawImage(mirroredImages[obj[1] - 31], sx, sy, obj[4]);
                    }
                }
            }
        }

        // Draw player
        obj = player;
        sx = obj[2] >> 10;
        sy = obj[3] >> 10;

        if (obj[5] == 0) {
            g.drawImage(sprites[obj[1]], sx, sy, obj[4]);
        }
        else {
            g.drawImage(mirroredImages[obj[1] - 31], sx, sy, obj[4]);
        }
    }

    // Draw multi-line text
    static final int drawWrappedText(Graphics g, String text, int x, int startY, int minY, int maxY) {
        // Prints one line per '|'-ended segment from startY down. Lines whose bottom is not below
        // minY are skipped but still take space, and it stops after the first line past maxY.
        // Text after the last '|' is never drawn, and the return value is the y after the last
        // counted line, or 0 when there is no '|'.
        int lineH = font.getLineHeight();
        int yPos = 0;
        int charTotal = text.length();
        int lineStart = 0;
        int y = startY;
        
        for (int i = 0; i < charTotal; i++) {
            if (text.charAt(i) == '|') {
                if (y + lineH > minY) {
                    font.drawString(g, text.substring(lineStart, i), x, y, Graphics.TOP | Graphics.HCENTER);
                }
                y += lineH;
                lineStart = i + 1;
                yPos = y;
                if (y > maxY) {
                    return yPos;
                }
            }
        }
        
        return yPos;
    }

    // Wrap text to fit width
    static final String wrapText(String text, int maxWidth, char separator) {
        // First pass: rebuilds the string with separators as line ends, summing character widths
        // per line plus a space width at each possible break. When a line passes maxWidth it
        // breaks at the last break point: with a break recorded it rewinds the buffer and the scan
        // to lastBreak, otherwise it appends a separator at the current spot.
        StringBuffer buffer = new StringBuffer();
        int totalWidth = 0;
        int lastBreak = 0;
        boolean lastWasBreak = false;
        
        for (int pos = 0; pos < text.length(); pos++) {
            char current = text.charAt(pos);
            
            if (current != ' ' && current != separator) {
                buffer.append(current);
                totalWidth += font.charWidth(current);
            }

            if (current == separator) {
                buffer.append(separator);
                if (!lastWasBreak) {
                    totalWidth = 0;
                    lastBreak = pos;
                }
            }

            if (current == ' ' || pos + 1 == text.length() || current == separator) {
                totalWidth += font.charWidth(' ');

                if (totalWidth > maxWidth) {
                    if (lastWasBreak) {
                        lastWasBreak = false;
                        buffer = new StringBuffer(buffer.toString().substring(0, lastBreak) + separator);
                        pos = lastBreak;
                        totalWidth = 0;
                    }
                    else {
                        buffer.append(separator);
                        lastBreak = pos;
                        totalWidth = 0;
                        lastWasBreak = false;
                    }
                }
                else {
                    if (current == ' ') {
                        buffer.append(' ');
                    }
                    if (current == separator) {
                        totalWidth = 0;
                    }
                    lastBreak = pos;
                    lastWasBreak = true;
                }
            }
        }
        
        int splitWidth = 0;
        int splitLetters = 0;

        // Break words that are still too wide on their own
        for (int i = 0; i < buffer.length(); i++) {
            // Second pass: any run still wider than maxWidth, such as one long word, is split by
            // stepping back half its characters and inserting a separator there.
            char ch = buffer.charAt(i);
            
            if (ch == separator) {
                splitWidth = 0;
                splitLetters = 0;
            }
            else {
                splitWidth += font.charWidth(ch);
                splitLetters++;
                
                if (splitWidth > maxWidth) {
                    i -= splitLetters / 2;
                    buffer.insert(i, separator);
                    splitWidth = 0;
                    splitLetters = 0;
                }
            }
        }
        
        // Guarantees a trailing separator, so drawWrappedText also prints the last line.
        if (buffer.charAt(buffer.length() - 1) != separator) {
            buffer.append(separator);
        }
        
        if (buffer.charAt(0) == separator) {
            buffer.insert(0, ' ');
        }
        
        return buffer.toString();
    }

    // Generate random number up to bound
    final int randomInt(int bound) {
        // Same method as Random.nextInt(bound). For a power of two it multiplies the 31-bit value
        // and keeps its top bits; otherwise it rejects values from the incomplete last block, so
        // every result from 0 to bound - 1 is equally likely. A bound of 0 passes the power-of-two
        // test and returns 0.
        if ((bound & -bound) == bound) {
            return (int)((long)bound * (random.nextInt() >>> 1) >> 31);
        }
        int bits;
        int val;
        do {
            bits = random.nextInt() >>> 1;
            val = bits % bound;
        } while (bits - val + (bound - 1) < 0);
        return val;
    }

    // Enforce frame timing
    final void throttle(Thread thread, long startTime) {
        // Sleeps the rest of the 66 ms frame, but at least 7 ms, so even a slow frame yields to
        // the event thread.
        int remaining = frameDelay - (int)(System.currentTimeMillis() - startTime);
        int sleep = Math.max(remaining, 7);
        try {
            Thread.sleep(sleep);
        }
        catch (Exception e) {}
    }

    // Play music track
    static void playMusic(Player player, int loopCount) {
        // Stops every track except catchMusic first. With sound off that silence is the result,
        // and a null player only stops the others. A loopCount of -1 repeats indefinitely and 1
        // plays once.
        try {
            introMusic.stop();
            stageMusic.stop();
            bonusMusic.stop();
            nameMusic.stop();
            endMusic.stop();
            dangerMusic.stop();
        }
        catch (Exception e) {}

        if (!soundOn) {
            return;
        }

        if (player != null) {
            player.setLoopCount(loopCount);
            try {
                // Failures in prefetch or start are ignored, so the result is silence and no
                // exception reaches update.
                player.prefetch();
                player.start();
            }
            catch (Exception e) {}
        }
    }
}
