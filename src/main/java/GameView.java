/*
 * Runs a MIDP game as a state machine driven by tick and paint. Each tick adds the elapsed time to
 * a static clock, latches keys and calls updateState, either once or in fixed steps. updateState
 * works the current state's screen, then turns any pending dialog into a state request, then
 * applies the queued state, whose entry actions build or drop the menu, pause, result, comic and
 * dialog screens. Startup runs initStep one step per tick, shows the logo, asks for language and
 * sound, and then opens the menu. paint draws whatever the current state owns, with the timed
 * message box on top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The three handlers below all share one set of fields: currentState, the screens, savedSettings
 * and the message fields. handleEvent always passes the event on to GameCanvas after its own
 * handling.
 */
public class GameView extends GameCanvas {
    /**
     * The two negative ids mark startup and the logo; the currentState >= 0 tests in handleEvent
     * leave both of them out.
     */
    private static final int    STATE_STARTUP = -2;
    private static final int    STATE_LOGO = -1;
    private static final int    STATE_MENU = 1;

    private static final int    STATE_PLAY = 2;
    private static final int    STATE_PAUSE = 3;
    private static final int    STATE_SOUND_DIALOG = 4;
    private static final int    STATE_CLOSING = 5;
    private static final int    STATE_GET_COMIC = 6;
    private static final int    STATE_MY_COMICS = 7;
    private static final int    STATE_CONFIRM_DIALOG = 8;
    private static final int    STATE_RESULTS = 9;
    private static final int    STATE_LANGUAGE_DIALOG = 13;
    private static final int    STATE_RELOAD = 14;

    /**
     * MESSAGE_DELAY serves twice: as the logo wait measured against clock, and as the display time
     * of warning messages counted down by delta.
     */
    private static final int    FRAME_TIME = 10;
    private static final int    MESSAGE_DELAY = 2000;

    /**
     * Dialog ids share no number space with the STATE_ values, so LANGUAGE_DIALOG (6) and
     * STATE_GET_COMIC (6) never meet. A dialog id is also passed as the param of
     * requestState(STATE_MENU, ...), so that applyPendingState can tell which dialog closed.
     */
    private static final int    LANGUAGE_DIALOG = 6;
    private static final int    CREDITS_DIALOG = 5;
    private static final int    MORE_GAMES_DIALOG = 4;
    private static final int    QUIT_DIALOG = 3;
    private static final int    EXIT_DIALOG = 2;
    private static final int    SOUND_EXIT_DIALOG = 1;
    private static final int    SOUND_DIALOG = 0;

    /**
     * These sizes hold only until handleEvent types 0 and 4 read the real canvas size. The half
     * values are always the full ones shifted right by one, so 176 gives 88.
     */
    private int viewWidth = 176, viewHeight = 208, halfWidth = 88, halfHeight = 104;

    String      version, internalVersion;
    String      moreGamesUrl;

    /**
     * MIDlet.getAppProperty returns null for an attribute that is absent, and each branch below
     * falls back on that. The method returns true on every path.
     */
    private boolean readAppProperties() {
        String      value;

        value = midlet.getAppProperty("PP-Cheats-Enabled");
        if (value != null) {
            // Cheats are on only when the attribute parses to a number above zero.
            if (parseInt(value, 0) > 0) {
                cheatsEnabled = true;
            } else
                cheatsEnabled = false;
        } else
            cheatsEnabled = false;

        value = midlet.getAppProperty("Comic-URL");
        if (value != null) {
            extrasEnabled = true;
            comicUrl = value;
        } else
            extrasEnabled = false;

        // The query text is appended whether or not Comic-URL was present. Without it, comicUrl is
        // just this query on the empty starting string.
        comicUrl += "fn=getcomic&type=png&size=medium&id=";

        version = midlet.getAppProperty("MIDlet-Version");
        if (version != null) {
            // A value such as "Version:" followed by a number keeps only the part after the
            // prefix.
            if (version.startsWith("Version:"))
                version = version.substring("Version:".length());
        }

        value = midlet.getAppProperty("Internal-Version");
        if (value != null)
            internalVersion = value;
        else
            internalVersion = null;

        value = midlet.getAppProperty("More-Namco-Games-URL");
        // When the attribute is absent, moreGamesUrl keeps its earlier value, which starts as
        // null.
        if (value != null)
            moreGamesUrl = value;

        return true;
    }

    /**
     * Created in handleEvent type 0. It holds the sound, vibration and language settings and the
     * stage and level limits that the round cheat raises.
     */
    private PageBuffer      savedSettings;
    private StoredArray      tokens;
    MenuScreen      comicScreen;
    private CutsceneCanvas   scene;
    /**
     * One field serves the main menu, the pause screen and the result screen. applyPendingState
     * replaces it or sets it to null on each change between those states.
     */
    private MenuScreen  menuScreen;
    private int         currentState;

    private final int   defaultDelay = 100;

    /**
     * Loaded at init step 0 and dropped once the logo wait ends; only the STATE_LOGO branch of
     * paint reads it.
     */
    private Sprite      logoSprites[];

    /**
     * The clock is static, so it keeps counting across state changes. The logo wait, the cheat
     * timeout and the input debounce all measure against it.
     */
    private static int clock;

    /**
     * Made in the constructor and made again in handleEvent type 0. Most updates start with
     * flags.processKeys, and later checks read the processed key bits through isPressed.
     */
    private FlagTracker flags;

    /**
     * Index of the next startup step, 0 to 5. paint shows it as progress out of 6, and initStep()
     * returns false once it reaches 6.
     */
    private int         initStep;
    String      comicUrl = "";

    private final int       maxAttempts = 6;
    int         counter = 0;

    private MenuScreen  dialogScreen;
    /**
     * -1 means no dialog is waiting. requestDialog sets the field and openPendingDialog consumes
     * it.
     */
    private int         pendingDialog = -1;
    private int         currentDialog;

    /**
     * messageTop null means no message. messageTimer counts down by each update's delta, and
     * drawMessage draws the box only while it is above zero.
     */
    private String      messageTop, messageBottom;
    private int         messageTimer;

    private static boolean cheatsEnabled = false;
    /**
     * cheatProgress counts the keys matched so far in the sequence cheatIndex, and cheatStartTick
     * is the clock at the last match. They are static, like clock, so partial input survives a new
     * GameView.
     */
    private static int      cheatStartTick;
    private static byte     cheatProgress;
    private static byte     cheatIndex;

    // key sequences; the index of a sequence selects the cheat in activateCheat
    private static final int[][] cheatCodes = {
        { 512, 64, 64, 16384 },                         // "Extra Info"
        { 8192, 2048, 4096, 256, 32, 16384 },           // "Invincible"
        { 16384, 512, 64, 128, 128 },                   // "Infinite Lives"
        { 2048, 64, 16384, 4096 },                      // "Round Override"
        { 256, 4096, 8192, 16384 },                     // "XCEPT 1"
        { 64, 64, 2048, 4096 },                         // "Olives Stay"
        { 4096, 64, 64, 16384 },                        // "Frame Rate"
        { 128, 16384, 64 },                             // "Add 10 Lives"
        { 32, 2048, 64, 64 }                            // "Add Tokens"
    };
    /**
     * Holds one bit per cheat, 1 << index, toggled by activateCheat. A cheat entered twice turns
     * its bit off again.
     */
    int         cheatFlags;

    /**
     * LANGUAGE_DIALOG keeps Selection.currentLanguage in 0..4, which matches these five entries.
     */
    String[]    loadingTexts = { "Please wait...", "Un instant...", "Bitte warten ...", "Attendi", "Espere..." };

    /**
     * delta is the time handed to the current update. remainder keeps the time left over from
     * fixed stepping for later ticks. logoStart is the clock value at which the logo wait began.
     */
    private int delta, remainder, logoStart;
    private final static int stepLength = 100;
    /**
     * -1 (or any value up to 0) means no vibration or sound toggle has been accepted yet, so the
     * next one passes the debounce at once.
     */
    private int lastInputTick = -1;

    /**
     * Text caches and app properties are set up before anything reads them. The state starts at
     * STATE_STARTUP with initStep 0, so the first ticks run the startup sequence.
     */
    public GameView(MIDlet midlet) {
        super(midlet);
        TextCache.initCache(31);
        TextCache.initLineBreaks();
        readAppProperties();

        flags = new FlagTracker(this);
        currentState = STATE_STARTUP;
        initStep = 0;
        Platform.init(midlet, this);
    }

    public void handleEvent(int type) {
        switch (type) {
            case 0:
                // savedSettings and tokens must exist before the first tick in STATE_STARTUP,
                // because loadSettings at init step 0 reads savedSettings straight away.
                viewWidth = getWidth();
                viewHeight = getHeight();
                halfWidth = viewWidth >> 1;
                halfHeight = viewHeight >> 1;

                flags = new FlagTracker(this);
                savedSettings = new PageBuffer(this);
                tokens = new StoredArray(this);
                setFrameTime(FRAME_TIME);
                // This longest elapsed time of 1000 stays until the logo wait ends, when updateState
                // sets defaultDelay (100).
                setMaxElapsed(1000);
                break;
            case 1:
                // Both types 1 and 2 restart the logo wait. Only after startup do they also touch
                // the scene and the key flags, which may not exist earlier.
                if (currentState == STATE_LOGO)
                    logoStart = clock;
                if (currentState >= 0) {
                    scene.clearFlags();
                    flags.reset();
                }
                break;
            case 2:
                if (currentState == STATE_LOGO)
                    logoStart = clock;
                if (currentState >= 0) {
                    flags.reset();
                    // pauseIfPlaying applies the pause at once instead of waiting for the next
                    // tick.
                    pauseIfPlaying();
                }
                break;
            case 5:
                if (currentState >= 0) {
                    if (savedSettings.isAllocated()) {
                        // Sound follows the sound-on flag only once savedSettings is allocated. Before
                        // that, sound stays off.
                        Platform.setSoundEnabled(savedSettings.isSoundOn());
                    } else
                        Platform.setSoundEnabled(false);

                    switch(currentState) {
                        case STATE_MENU:
                            // Only menu screen mode 3 is rebuilt here, as a title menu.
                            switch(menuScreen.getScreenMode()) {
                                case 3:
                                    // force regeneration of result image
                                    openMainMenu(true);
                                    break;
                            }
                            break;
                    }
                }
                break;
            case 4:
                // the view size has changed
                viewWidth = getWidth();
                viewHeight = getHeight();
                halfWidth = viewWidth >> 1;
                halfHeight = viewHeight >> 1;

                // Each screen is told of the new size only if it exists, since any of them can be
                // null depending on the state.
                if (scene != null)
                    scene.setViewSize(viewWidth, viewHeight);
                if (menuScreen != null)
                    menuScreen.centerContent(viewWidth);
                if (dialogScreen != null)
                    dialogScreen.centerContent(viewWidth);

                switch(currentState) {
                    case STATE_MENU:
                    case STATE_PAUSE:
                        switch(menuScreen.getScreenMode()) {
                            default:
                                break;
                        }
                        break;
                    case STATE_SOUND_DIALOG:
                    case STATE_CONFIRM_DIALOG:
                    case STATE_LANGUAGE_DIALOG:
                        // The open dialog's content width is recomputed from the line height of
                        // the current text font.
                        Session session = Session.getInstance();

                        dialogScreen.computeContentWidth(session.getLineHeight(session.getTextFont(false)));
                        break;
                }
                break;
            case 3: {
                // The state is set directly, not through requestState, so the STATE_CLOSING entry
                // actions in applyPendingState, including destroyApp, do not run here. updateState
                // also skips processKeys while closing.
                int previousState = currentState;

                currentState = STATE_CLOSING;
                Platform.freeSounds();
                break;
            }
        }
        // The base class handles every event after the local handling, including type 3.
        super.handleEvent(type);
    }

    /**
     * The scene is released and all sound stopped before the new menu screen is created.
     */
    private void openMainMenu(boolean withTitle) {
        // withTitle is true when the menu follows the logo, the sound dialog, results or a mode 3
        // refresh. It is false when coming back from play, pause or the quit dialog.
        if (scene != null)
            scene.release();
        Platform.stopSounds();
        SoundPlayer.resetLabels();

        // The new screen receives the current scene along with the settings, tokens and key flags.
        menuScreen = MenuScreen.createScreen(withTitle, this, flags, savedSettings, tokens, scene);
    }

    /**
     * Hold the last request from requestState until applyPendingState reads them.
     */
    private int nextState, nextParam;

    /**
     * Only STATE_PLAY moves to pause; every other state is left as it is.
     */
    private void pauseIfPlaying() {
        switch(currentState) {
            case STATE_PLAY:
                requestState(STATE_PAUSE, 0);
                applyPendingState();
                break;
        }
    }

    private boolean stateQueued;

    /**
     * Queues a state change. Nothing happens until applyPendingState runs, either at the end of
     * updateState or from pauseIfPlaying.
     */
    public void requestState(int state, int param) {
        if (stateQueued) {
            // a state that is still queued is replaced by the new one
        }
        stateQueued = true;
        nextState = state;
        nextParam = param;
    }


    /**
     * Entry actions depend on both the new state and previousState; pairs not listed only change
     * currentState. A trace: the logo opens SOUND_DIALOG, whose openPendingDialog pushes labels.
     * Answering it enters STATE_MENU from STATE_SOUND_DIALOG, which runs openMainMenu(true) and so
     * SoundPlayer.resetLabels instead of a pop.
     */
    private void applyPendingState() {
        boolean changed;

        // check to see if we really have a pending state
        if (!stateQueued)
            return;
        stateQueued = false;
        // changed is always true. SoundPlayer.stateChanged is therefore called and the transition
        // recorded on every applied request, even when the new state equals the old one.
        changed = true;

        int previousState = currentState;

        currentState = nextState;

        // param is read only when entering STATE_MENU from STATE_CONFIRM_DIALOG, where it is a
        // dialog id, and when building the result screen.
        int param = nextParam;

        switch (currentState) {
            case STATE_STARTUP:
                initStep = 0;
                break;
            case STATE_LOGO:
                messageTop = null;
                logoStart = clock;
                break;
            case STATE_MENU:
                flags.reset();

                // STATE_MENU entered from STATE_RELOAD has no case here, so only the flags are
                // reset and menuScreen keeps the screen it already held.
                switch(previousState) {
                    case STATE_LOGO:
                    case STATE_SOUND_DIALOG:
                    case STATE_RESULTS:
                        // The caches are freed before a fresh title menu is built.
                        unloadChunk(-1);
                        TextCache.clearAll();
                        openMainMenu(true);
                        break;
                    case STATE_PLAY:
                    case STATE_PAUSE:
                        openMainMenu(false);
                        break;
                    case STATE_GET_COMIC:
                    case STATE_MY_COMICS:
                        comicScreen = null;
                        SoundPlayer.popLabels();
                        break;
                    case STATE_CONFIRM_DIALOG:
                        // param carries the currentDialog the dialogScreen was shown for. Only
                        // QUIT_DIALOG opens a new main menu; the others just drop the dialogScreen
                        // and go back to the menu screen that was open.
                        switch(param) {
                            case SOUND_DIALOG:
                            case SOUND_EXIT_DIALOG:
                            case EXIT_DIALOG:
                            case MORE_GAMES_DIALOG:
                            case CREDITS_DIALOG:
                            case LANGUAGE_DIALOG:
                                dialogScreen = null;
                                SoundPlayer.popLabels();
                                break;
                            case QUIT_DIALOG:
                                openMainMenu(false);
                                break;
                            default:
                                break;
                        }
                        break;
                }
                break;
            case STATE_PLAY:
                flags.reset();

                // Coming from the menu, the scene is reset for a new game. From pause or results
                // the scene is kept and only the overlay screen goes.
                switch(previousState) {
                    case STATE_MENU:
                        SoundPlayer.resetLabels();
                        menuScreen = null;
                        scene.reset();
                        break;
                    case STATE_PAUSE:
                    case STATE_RESULTS:
                        SoundPlayer.popLabels();
                        menuScreen = null;
                        break;
                    case STATE_CONFIRM_DIALOG:
                        SoundPlayer.popLabels();
                        dialogScreen = null;
                        break;
                }
                break;
            case STATE_PAUSE:
                switch(previousState) {
                    case STATE_PLAY:
                        // Sound stops and the labels are pushed before the pause screen is built,
                        // so that leaving the pause through popLabels restores the play labels.
                        Platform.stopSounds();
                        SoundPlayer.pushLabels();
                        menuScreen = MenuScreen.createPauseScreen(this, flags, savedSettings, tokens, scene);
                        break;
                    case STATE_CONFIRM_DIALOG:
                        SoundPlayer.popLabels();
                        dialogScreen = null;
                        break;
                }
                break;
            case STATE_CLOSING:
                switch(previousState) {
                    case STATE_MENU:
                        menuScreen = null;
                        break;
                    case STATE_PLAY:
                    case STATE_PAUSE:
                    case STATE_RESULTS:
                        // The scene is released only in the states where it was in use.
                        scene.release();
                        menuScreen = null;
                        break;
                }
                ((GameMidlet) midlet).destroyApp(true);
                break;
            case STATE_GET_COMIC:
            case STATE_MY_COMICS:
                // When extras are disabled the state still changes, but no comic screen is built,
                // and updateState and paint then skip the state.
                if (extrasEnabled) {
                    SoundPlayer.pushLabels();
                    Platform.stopSounds();
                    // menuScreen has to be non-null here, because the comic screen is built from
                    // the menu screen's selected item.
                    comicScreen = MenuScreen.createComicScreen(this, tokens, flags, menuScreen.getSelectedItem(), currentState == STATE_MY_COMICS);
                }
                break;
            case STATE_RESULTS:
                switch(previousState) {
                    case STATE_PLAY:
                        Platform.stopSounds();
                        SoundPlayer.pushLabels();
                        // The STATE_RESULTS menu screen is built only when coming from STATE_PLAY or
                        // STATE_RESULTS. From any other state, menuScreen keeps whatever it held,
                        // which is why updateState checks it for null.
                        menuScreen = MenuScreen.createResultScreen(this, flags, savedSettings, scene.statsTable, scene, tokens, param);
                        break;
                    case STATE_RESULTS:
                        menuScreen = MenuScreen.createResultScreen(this, flags, savedSettings, scene.statsTable, scene, tokens, param);
                        break;
                }
                break;
            case STATE_RELOAD:
                // Restarts the startup steps. With messageTop null, paint shows the loading text
                // until init step 0 sets the message.
                initStep = 0;
                messageTop = null;
                break;
        }

        if (changed) {
            SoundPlayer.stateChanged(currentState);
            Session.getInstance().recordTransition(previousState, currentState);

        }
    }

    /**
     * Built at init step 5, after tokens were read at step 3. It is sized to the current canvas.
     */
    private void createScene() {
        scene = new CutsceneCanvas(savedSettings, tokens);
        scene.setListener(this);
        scene.setViewSize(getWidth(), getHeight());
        scene.setListener(flags);
    }

    /**
     * Does one startup step per call, so each tick does one part and paint can show progress in
     * between. Steps 0 to 5 return true and advance initStep; the seventh call returns false and
     * leaves initStep at 6.
     */
    private boolean initStep() {
        switch(initStep) {
            case 0:
                // savedSettings is set up first because later steps read its sound setting. The
                // texts come first: loadSettings may show the 64/66 warning.
                SoundPlayer.init(this);
                loadSettings();

                // The loading message is set only once. A message already set, for example by the
                // LANGUAGE_DIALOG confirm, is kept.
                if (messageTop == null) {
                    // Entry 61 of the loaded table is the text that drawPleaseWait also uses.
                    loadStringTable(9216);
                    messageTop = getString(61);
                }
                logoSprites = getSprites(1024);
                break;
            case 1:
                MenuScreen.preloadSprites(this);
                break;
            case 2:
                // Applies the stored sound flag again, now that the menu sprites are loaded.
                Platform.setSoundEnabled(savedSettings.isSoundOn());
                break;
            case 3:
                tokens.readTokens();
                break;
            case 4:
                HighScoreTable.prepare(this);
                break;
            case 5:
                createScene();
                break;
            default:
                return false;
        }
        initStep++;
        return true;
    }

    /**
     * When readSettings fails, savedSettings is reset. The 64/66 warning is shown only if saving it
     * after the reset fails.
     */
    private final void loadSettings() {
        boolean reset = false;

        if (!savedSettings.readSettings()) {
            reset = true;
            savedSettings.reset();
        }

        // Vibration follows the settings, reset or not, before any write is tried.
        Platform.setVibrationEnabled(savedSettings.isVibrationOn());

        if (reset && !savedSettings.writeSettings()) {
            showMessageIds(64, 66, MESSAGE_DELAY);
        }

        Platform.setSoundEnabled(savedSettings.isSoundOn());

        // A negative language means nothing is stored, and Selection.currentLanguage keeps its
        // current value.
        if (savedSettings.getLanguage() >= 0)
            Selection.currentLanguage = savedSettings.getLanguage();
    }

    /**
     * Runs one update with the delta set by tick. It returns true only while play runs in scene
     * mode 5, which tells tick to keep stepping.
     */
    private boolean updateState() {
        // Key processing is skipped once closing has begun.
        switch(currentState) {
            case STATE_CLOSING:
                break;
            default:
                flags.processKeys();
                break;
        }

        switch (currentState) {
            case STATE_STARTUP:
                // The session is attached on every startup tick, before each step.
                Session.getInstance().attach(this);
                if (!initStep()) {
                    requestState(STATE_LOGO, 0);
                    // Leaves initStep at 0 for later use; the logo is entered at the end of this
                    // tick.
                    initStep = 0;
                }
                break;
            case STATE_LOGO:
                // The logo stays up for MESSAGE_DELAY (2000) clock units after logoStart.
                // handleEvent types 1 and 2 move logoStart forward, which restarts this wait.
                if ((clock - logoStart) > MESSAGE_DELAY) {
                    setFrameTime(FRAME_TIME);
                    setMaxElapsed(defaultDelay);

                    // A negative stored value means no language has been saved yet, so
                    // LANGUAGE_DIALOG asks for one first. Otherwise the sound question comes at once.
                    if (savedSettings.getLanguage() < 0) {
                        requestDialog(LANGUAGE_DIALOG);
                    } else
                        requestDialog(SOUND_DIALOG);
                    // paint never reads logoSprites after this point. The dialog requested just above
                    // is turned into a state request and applied before this tick ends, so STATE_LOGO
                    // is already left.
                    logoSprites = null;
                }
                break;
            case STATE_MENU:
                // The screen update runs before the cheat check and the toggles, so they see the
                // flags this update processed.
                menuScreen.update(delta);
                SoundPlayer.updateLabels(delta);
                decrementMessageTimer(delta);
                checkCheat();
                // Input toggles are not handled while the menu screen's current group is 1.
                if (menuScreen.getCurrentGroup() != 1) {
                    handleInput(clock);
                }
                break;
            case STATE_PLAY:
                // The scene gets the delta of this update, which is 100 in fixed stepping and the
                // measured elapsed time otherwise.
                scene.sendEvent(delta);
                SoundPlayer.updateLabels(delta);
                handleInput(clock);
                decrementMessageTimer(delta);
                break;
            case STATE_PAUSE:
                menuScreen.update(delta);
                SoundPlayer.updateLabels(delta);
                checkCheat();
                handleInput(clock);
                decrementMessageTimer(delta);
                break;
            case STATE_SOUND_DIALOG:
            case STATE_CONFIRM_DIALOG:
            case STATE_LANGUAGE_DIALOG:
                dialogScreen.update(delta);
                SoundPlayer.updateLabels(delta);
                // updateDialog reads the dialog's key flags after the screen has updated.
                updateDialog(delta);
                decrementMessageTimer(delta);
                break;
            case STATE_GET_COMIC:
            case STATE_MY_COMICS:
                // Without comics these states do nothing, since no comic screen was ever created.
                if (extrasEnabled) {
                    SoundPlayer.updateLabels(delta);
                    comicScreen.update(delta);
                    handleInput(clock);
                    decrementMessageTimer(delta);
                }
                break;
            case STATE_RESULTS:
                // The scene keeps running under the result screen.
                scene.sendEvent(delta);
                if (menuScreen != null)
                    menuScreen.update(delta);
                SoundPlayer.updateLabels(delta);
                handleInput(clock);
                decrementMessageTimer(delta);
                break;
            case STATE_RELOAD:
                Session.getInstance().attach(this);
                // Reload reruns the same startup steps and then goes straight to the menu, without
                // the logo or dialogs.
                if (!initStep()) {
                    loadStringTable(9216);
                    requestState(STATE_MENU, 0);
                    initStep = 0;
                }
                break;
        }
        // openPendingDialog runs before applyPendingState so that a dialog requested during this
        // update requests its state, and that state is entered within the same tick. Dialogs are
        // requested by the logo wait and by the LANGUAGE_DIALOG confirm.
        openPendingDialog();
        applyPendingState();

        // tells the caller whether further fixed steps should run this tick
        switch (currentState) {
            case STATE_PLAY:
                return scene.getMode() == 5;
            default:
                return false;
        }
    }

    /**
     * Every tick feeds clock, which the logo wait, cheat timeout and toggle debounce all read.
     * flags.invalidate runs before any update; the null check allows a tick before the constructor
     * has set flags.
     */
    public void tick() {
        int elapsed = getElapsedTicks();
        boolean singleStep;

        clock += elapsed;
        if (flags != null)
            flags.invalidate();

        singleStep = true;
        switch (currentState) {
            case STATE_PLAY:
                if (scene.getMode() == 5)
                    singleStep = false;
                break;
        }

        // Every state except play in scene mode 5 gets exactly one update with the raw elapsed
        // time.
        if (singleStep) {
            delta = elapsed;
            latchKeys();
            updateState();
        } else {
            // update in fixed steps, carrying the leftover time over to later ticks
            int steps = 0;

            // Only while play runs in scene mode 5 is time cut into fixed steps of stepLength
            // (100). With elapsed 250, two steps of 100 run here and the 50 left over is added to
            // remainder below.
            while (elapsed > stepLength) {
                delta = stepLength;
                latchKeys();
                // updateState returns false once the state is no longer play in scene mode 5. The
                // rest of this tick's steps are then dropped, and the time not yet stepped is not
                // added to remainder.
                if (!updateState())
                    return;
                steps++;
                elapsed -= stepLength;
            }
            // With remainder 60 before a tick of 250: two steps run, 50 is added to make 110, one
            // more step runs and 10 is carried over.
            if (steps > 0) {
                remainder += elapsed;
                while (remainder > stepLength) {
                    delta = stepLength;
                    latchKeys();
                    if(!updateState())
                        return;
                    steps++;
                    remainder -= stepLength;
                }
            } else {
                delta = elapsed;

                if (delta < stepLength) {
                    int topUp = stepLength - delta;

                    if (topUp < remainder) {
                        remainder -= topUp;
                        delta += topUp;
                    } else {
                        delta += remainder;
                        remainder = 0;
                    }
                }
                steps++;
                latchKeys();
                updateState();
            }
        }
    }

    /**
     * tick is the clock value. Bit 65536 toggles vibration and bit 32768 toggles sound, and one
     * debounce guards both.
     */
    private void handleInput(int tick) {
        boolean refresh = false;
        boolean ignoreToggles = true;

        // ignore toggles that follow the previous one within 250 ms
        if (flags.isPressed(65536) || flags.isPressed(32768)) {
            if (lastInputTick <= 0) {
                lastInputTick = tick;
                ignoreToggles = false;
            } else if ((tick - lastInputTick) > 250) {
                lastInputTick = tick;
                ignoreToggles = false;
            }
        }

        if (flags.isPressed(65536) && ! ignoreToggles){
            // The vibration-on flag of savedSettings drives vibration and the sound-on flag drives
            // sound, here and in loadSettings. Its flags are what the platform switches are set from.
            savedSettings.setVibrationOn(!savedSettings.isVibrationOn());
            Platform.setVibrationEnabled(savedSettings.isVibrationOn());
            if (savedSettings.isVibrationOn())
                Platform.playSfx(100);
            refresh = true;
        }

        if (flags.isPressed(32768) && !ignoreToggles) {
            savedSettings.setSoundOn(!savedSettings.isSoundOn());
            Platform.setSoundEnabled(savedSettings.isSoundOn());
            Platform.playSfx(15, 1);
            refresh = true;
        }

        // reset the flags to prevent multiple taps.
        if (refresh) {
            // writeSettings is always tried first. The warning is shown only when it fails outside
            // scene mode 5.
            if (!savedSettings.writeSettings() && scene.getMode() != 5) {
                showMessageIds(64, 66, MESSAGE_DELAY);
            }
            // Resetting flags after a change keeps the same press from being handled again.
            flags.reset();
        }
    }

    /**
     * Only records the dialog. openPendingDialog turns it into a state request near the end of the
     * next updateState run, or of the current one if this is called during an update.
     */
    void requestDialog(int event) {
        if (pendingDialog >= 0) {
            // a dialog that is still pending is replaced by the new one
        }
        pendingDialog = event;
    }

    /**
     * Consumes the pending dialog once; -1 means there is none. The dialog id becomes
     * currentDialog, which updateDialog and paint keep reading until the next dialog.
     */
    private void openPendingDialog() {
        int messageId, leftLabel, rightLabel;

        if (pendingDialog < 0)
            return;
        // Resetting pendingDialog means each request opens its dialog only once.
        currentDialog = pendingDialog;
        pendingDialog = -1;
        leftLabel = rightLabel = messageId = 0;

        // Each case queues the dialog's state and sets its message entry and soft-key label
        // entries. LANGUAGE_DIALOG keeps messageId 0 and a left label of 0.
        switch (currentDialog) {
            case SOUND_DIALOG:
                requestState(STATE_SOUND_DIALOG, 0);
                leftLabel = 24;
                rightLabel = 23;
                messageId = 68;
                break;
            case EXIT_DIALOG:
                requestState(STATE_CONFIRM_DIALOG, 0);
                leftLabel = 24;
                rightLabel = 23;
                messageId = 69;
                break;
            case QUIT_DIALOG:
                requestState(STATE_CONFIRM_DIALOG, 0);
                leftLabel = 24;
                rightLabel = 23;
                messageId = 72;
                break;
            case MORE_GAMES_DIALOG:
                requestState(STATE_CONFIRM_DIALOG, 0);
                leftLabel = 24;
                rightLabel = 23;
                messageId = 73;
                break;
            case LANGUAGE_DIALOG:
                requestState(STATE_LANGUAGE_DIALOG, 0);
                rightLabel = 82;
                break;
        }

        dialogScreen = MenuScreen.createMessageScreen(this, -1);
        // LANGUAGE_DIALOG starts with the first line (entry 83) marked. The marker moves once
        // updateDialog sees a selection flag.
        if (currentDialog == LANGUAGE_DIALOG) {
            String[] lines = new String[5];

            lines[0] = "=>  " + SoundPlayer.getString(83) + "  <=";
            for (int i = 0; i < 4; i++)
                lines[1+i] = SoundPlayer.getString(84 + i);

            dialogScreen.setItems(lines);
        } else {
            // Dialogs without a case above keep messageId 0 and leave the state unchanged.
            dialogScreen.setItems(TextCache.wrapText(this, SoundPlayer.getString(messageId), Session.getInstance().getTextFont(false).font, 132));
        }

        // Labels are pushed before the dialog's own labels are set, so a later popLabels on
        // leaving brings the earlier ones back.
        SoundPlayer.pushLabels();
        SoundPlayer.setLeftLabel(leftLabel);
        SoundPlayer.setRightLabel(rightLabel);
    }

    /**
     * Uses the flags processed in this update. Each answer either queues a state or switches text
     * in place. A dialog id is passed as param where applyPendingState needs it to drop
     * dialogScreen.
     */
    private void updateDialog(int delta)
    {
        switch (currentDialog) {
            case SOUND_DIALOG:
                // Sound off is written before the state request and sound on after it. Both come
                // to the same thing, since requestState only queues.
                if (flags.isPressed(8388608)) {
                    savedSettings.setSoundOn(false);
                    Platform.setSoundEnabled(savedSettings.isSoundOn());
                    if (!savedSettings.writeSettings())
                        showMessageIds(64, 66, MESSAGE_DELAY);
                    // Entered from STATE_SOUND_DIALOG, the menu is rebuilt by openMainMenu(true);
                    // the param does not matter here.
                    requestState(STATE_MENU, currentDialog);
                } else if (flags.isPressed(6292480)) {
                    savedSettings.setSoundOn(true);
                    Platform.setSoundEnabled(savedSettings.isSoundOn());
                    requestState(STATE_MENU, currentDialog);
                    if (!savedSettings.writeSettings())
                        showMessageIds(64, 66, MESSAGE_DELAY);
                } else if (flags.isPressed(16777216)) {
                    // Switches between the two text pages in place. The state stays the same; only
                    // the dialog text and the soft-key labels change.
                    currentDialog = SOUND_EXIT_DIALOG;

                    dialogScreen.setItems(TextCache.wrapText(this, SoundPlayer.getString(69), Session.getInstance().getTextFont(false).font, 132));
                    SoundPlayer.setLeftLabel(24);
                    SoundPlayer.setRightLabel(23);
                }
                break;
            case SOUND_EXIT_DIALOG:
                if (flags.isPressed(25165824)) {
                    currentDialog = SOUND_DIALOG;
                    dialogScreen.setItems(TextCache.wrapText(this, SoundPlayer.getString(68), Session.getInstance().getTextFont(false).font, 132));
                    SoundPlayer.setLeftLabel(24);
                    SoundPlayer.setRightLabel(23);
                } else if (flags.isPressed(4194304)) {
                    // Closing from the sound dialog runs no cleanup case in applyPendingState and
                    // goes straight to destroyApp.
                    requestState(STATE_CLOSING, 0);
                }
                break;
            case EXIT_DIALOG:
                if (flags.isPressed(25165824)) {
                    requestState(STATE_MENU, currentDialog);
                } else if (flags.isPressed(4194304)) {
                    requestState(STATE_CLOSING, 0);
                }
                break;
            case QUIT_DIALOG:
                if (flags.isPressed(25165824)) {
                    // Back to pause: entering STATE_PAUSE from STATE_CONFIRM_DIALOG pops the
                    // labels and drops the dialog, and keeps the scene.
                    requestState(STATE_PAUSE, 0);
                } else if (flags.isPressed(4194304)) {
                    // The game is ended before the menu request. Param QUIT_DIALOG then makes
                    // applyPendingState open a fresh menu without a title.
                    scene.endGame();
                    requestState(STATE_MENU, currentDialog);
                }
                break;
            case MORE_GAMES_DIALOG:
                if (flags.isPressed(25165824)) {
                    requestState(STATE_MENU, currentDialog);
                } else if (flags.isPressed(4194304)) {
                    // Any exception from opening the URL is caught and ignored, and closing is
                    // requested either way.
                    try {
                        Platform.openUrl(moreGamesUrl);
                    }
                    catch (Exception ex) { }

                    requestState(STATE_CLOSING, 0);
                }
                break;
            case CREDITS_DIALOG:
                // In this dialog the 25165824 flag closes and 4194304 returns to the menu, the
                // reverse of EXIT_DIALOG.
                if (flags.isPressed(25165824)) {
                    requestState(STATE_CLOSING, 0);
                } else if (flags.isPressed(4194304)) {
                    requestState(STATE_MENU, currentDialog);
                }
                break;
            case LANGUAGE_DIALOG:
                // Selection.currentLanguage wraps within 0..4: going below 0 gives 4, and going
                // above 4 gives 0.
                if (flags.isPressed(131202)) {
                    // If both the decrease and increase flags are set in one update, the two steps
                    // cancel out.
                    Selection.currentLanguage--;
                    if (Selection.currentLanguage < 0)
                        Selection.currentLanguage = 4;
                }
                if (flags.isPressed(270340)) {
                    Selection.currentLanguage++;
                    if (Selection.currentLanguage > 4)
                        Selection.currentLanguage = 0;
                }

                // The dialogScreen is rebuilt with arrows around the selected line, using entries
                // 83 to 87.
                if (flags.isPressed(401542)) {
                    String message[] = new String[5];

                    for (int i = 0; i < 5; i++) {
                        if (i == Selection.currentLanguage)
                            message[i] = "=>  " +
                                SoundPlayer.getString(83 + i) +
                                "  <=";
                        else
                            message[i] = SoundPlayer.getString(83 + i);
                    }
                    dialogScreen.setItems(message);
                }

                // The choice is stored through savedSettings.setLanguage, and SOUND_DIALOG is
                // requested next.
                if (flags.isPressed(6292480)) {
                    Selection.currentLanguage = Selection.currentLanguage;
                    // After storing the choice, the string table is reloaded so the sound dialog
                    // opened next uses the new language.
                    savedSettings.setLanguage(Selection.currentLanguage);
                    loadStringTable(9216);
                    messageTop = getString(61);
                    // The sound dialog's state is requested within this same tick, since
                    // openPendingDialog runs after updateDialog in updateState.
                    requestDialog(SOUND_DIALOG);
                }
                break;
        }
    }

    /**
     * Both lines are stored upper-cased; a null line stays null and is not drawn. delay is in the
     * same units as delta, 2000 for warnings and 500 for cheat notices.
     */
    public void showMessage(String top, String bottom, int delay) {
        messageTop = top;
        messageBottom = bottom;

        if (messageTop != null)
            messageTop = messageTop.toUpperCase();

        if (messageBottom != null)
            messageBottom = messageBottom.toUpperCase();
        messageTimer = delay;
    }

    public void showMessageIds(int topId, int bottomId, int delay) {
        showMessage(SoundPlayer.getString(topId), SoundPlayer.getString(bottomId), delay);
    }

    /**
     * Only a positive timer is lowered, so the timer can end below zero. With delay 500 and delta
     * 30 it goes from 20 to -10.
     */
    private final void decrementMessageTimer(int delta) {
        if (messageTimer > 0) {
            messageTimer -= delta;
        }
    }

    /**
     * cheatIndex -1 means no sequence is chosen; progress 0 sends checkCheat back to scanning
     * first keys.
     */
    private final void resetCheat() {
        cheatProgress = 0;
        cheatIndex = -1;
    }

    /**
     * Only the menu and pause states check cheat input, and only when the app property enabled
     * cheats.
     */
    private final void checkCheat() {
        boolean checksEnabled = false;

        switch(currentState) {
            case STATE_MENU:
            case STATE_PAUSE:
                checksEnabled = true;
                break;
        }

        if (!checksEnabled || !cheatsEnabled)
            return;

        if (cheatProgress == 0) {
            // look for the first key of any sequence and remember that sequence in cheatIndex
            for (byte i = 0; i < cheatCodes.length; i++) {
                if (cheatCodes[i] == null)
                    continue;
                if (flags.isPressed(cheatCodes[i][cheatProgress])) {
                    cheatIndex = i;
                    cheatProgress++;
                    cheatStartTick = clock;
                    return;
                }
            }
            return;
        } else if (flags.canProceed()) {
            if (flags.isPressed(cheatCodes[cheatIndex][cheatProgress])) {
                cheatProgress += 1;
                cheatStartTick = clock;

                if (cheatProgress >= cheatCodes[cheatIndex].length) {
                    activateCheat(cheatIndex);
                    resetCheat();
                }
            } else
                resetCheat();
        }
        
        // check elapsed game-ticks
        if (clock > (cheatStartTick + 1000))
            resetCheat();
    }

    /**
     * cheatFlag is 1 << cheat for cases 0 to 8. Cases 3, 4, 7 and 8 are one-shot effects and show
     * only their title. The others show ON or OFF after the toggle.
     */
    private final void activateCheat(int cheat) {
        String cheatTitle = null;
        boolean showState = true, showMessage = true;
        int cheatFlag = 0;

        switch (cheat) {
            case 0:
                cheatTitle = "Extra Info";
                cheatFlag = 1;
                showMessage = true;
                break;
            case 1:
                cheatFlag = 2;
                cheatTitle = "Invincible";
                break;
            case 2:
                cheatFlag = 4;
                cheatTitle = "Infinite Lives";
                break;
            case 3:
                cheatFlag = 8;
                cheatTitle = "Round Override";
                savedSettings.setMaxStage(14);
                savedSettings.setMaxLevel(46);
                showState = false;
                break;
            case 4:
                cheatFlag = 16;
                cheatTitle = "XCEPT 1";
                // Effects 4 and 7 change the scene only when entered from pause; from the menu
                // only the bit is toggled.
                if (currentState == STATE_PAUSE)
                    scene.applyCheatEffect(0);
                showState = false;
                break;
            case 5:
                cheatFlag = 32;
                cheatTitle = "Olives Stay";
                break;
            case 6:
                cheatFlag = 64;
                cheatTitle = "Frame Rate";
                break;
            case 7:
                cheatFlag = 128;
                cheatTitle = "Add 10 Lives";
                if (currentState == STATE_PAUSE)
                    scene.applyCheatEffect(1);
                showState = false;
                break;
            case 8:
                cheatFlag = 256;
                cheatTitle = "Add Tokens";
                tokens.add(0, 50);
                showState = false;
                break;
            default:
                showMessage = false;
                break;
        }

        // XOR makes a second entry undo the first. From cheatFlags 0, case 1 gives 2 and shows
        // "ON"; entering it again gives 0 and shows "OFF".
        cheatFlags ^= cheatFlag;
        // An unknown index leaves cheatFlag 0, so nothing toggles and no message appears.
        if ((cheatFlag != 0) && showMessage)
            showMessage(cheatTitle, showState ? ((cheatFlags & cheatFlag) != 0 ? "ON" : "OFF") : null, 500);
    }
    
    private void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, viewWidth, viewHeight);
    }

    /**
     * Draws a white box with a grey border around one or two centered lines. The parameters shadow
     * the fields of the same names.
     */
    private final void drawMessage(Graphics g, int viewWidth, int viewHeight) {
        if (messageTimer > 0 && messageTop != null) {
            int w, w2;
            int h;
            int lineHeight;
            int top;
            int margin;

            setFont(Session.getInstance().getFontById(10).font);
            lineHeight = getFontHeight();
            h = lineHeight;

            if (messageBottom != null)
                h += lineHeight;
            // With line height 12 and two lines, h is 24. In a 208 high view top is 92, and the
            // box spans y 88 to 120 with the 4 pixel margin.
            top = (viewHeight - h) /2;
            w = getStringWidth(messageTop);
            if (messageBottom != null) {
                w2 = getStringWidth(messageBottom);
                if (w2 > w)
                    w = w2;
            }

            margin = 4;
            // With a widest line of 60 in a 176 wide view, boxX is (176 - 60) / 2 - 4 = 54 and
            // boxWidth is 68.
            int boxX = (viewWidth - w) /2 - margin;
            int boxWidth = w + margin * 2;
            int boxY = top - margin;
            int boxHeight = h + margin * 2;
            g.setColor(0xffffff);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            g.setColor(0xc0c0c0);
            g.drawRect(boxX, boxY, boxWidth, boxHeight);

            w = viewWidth / 2;
            drawString(g, messageTop, w, top, Graphics.HCENTER | Graphics.TOP);
            if (messageBottom != null) {
                drawString(g, messageBottom, w, top + lineHeight, Graphics.HCENTER | Graphics.TOP);
            }

            if (messageTimer == 0) {
                messageTop = null;
                messageBottom = null;
            }
        }
    }

    /**
     * Each state draws its own layers from back to front: scene, drawWorld, overlay screen,
     * soft-key labels, then the message box when messageTop is set.
     */
    public void paint(Graphics g) {
        int viewWidth = this.viewWidth;
        int viewHeight = this.viewHeight;

        switch (currentState) {
            case STATE_RELOAD:
            case STATE_STARTUP:
                if (messageTop == null) {
                    // Selection.currentLanguage indexes loadingTexts, so it must be in 0 to 4
                    // here. After init step 0 sets messageTop, a progress bar replaces this text.
                    drawCenteredText(g, this, loadingTexts[Selection.currentLanguage], viewWidth, viewHeight);
                } else {
                    CutsceneCanvas.drawProgressBar(g, this, messageTop, 0, viewWidth, viewHeight, initStep, 5 + 1, true);
                }
                break;
            case STATE_LOGO: {
                int spriteId = 0;

                fillBackground(g, 0x000000);

                g.setColor(0xffffff);

                int height = logoSprites[spriteId].height;
                int width = logoSprites[spriteId].width;

                // A white band two pixels taller than sprite 0 sits behind it, one pixel above.
                // With height 40 and halfHeight 104, the band starts at 83 and the sprite at 84.
                int y = halfHeight - (height >> 1) - 1;
                int x = halfWidth - (width >> 1);

                g.fillRect(0, y, this.viewWidth, height + 2);
                logoSprites[spriteId].draw(g, x, halfHeight - (height >> 1), 0);

                if (messageTop != null) {
                    drawMessage(g, viewWidth, viewHeight);
                }
                break;
            }
            case STATE_MENU:
                menuScreen.paint(g, viewWidth, viewHeight);
                SoundPlayer.drawLabels(g, viewWidth, viewHeight);

                if (messageTop != null) {
                    drawMessage(g, viewWidth, viewHeight);
                }
                break;
            case STATE_PLAY:
                scene.paint(g);

                drawWorld(g);

                // During play the labels are drawn with the scene passed in, unlike the other
                // states.
                SoundPlayer.drawLabelsWithScene(g, viewWidth, viewHeight, scene);

                if (messageTop != null) {
                    drawMessage(g, viewWidth, viewHeight);
                }
                break;
            case STATE_PAUSE:
                scene.paint(g);
                drawWorld(g);

                menuScreen.paint(g, viewWidth, viewHeight);
                SoundPlayer.drawLabels(g, viewWidth, viewHeight);

                if (messageTop != null) {
                    drawMessage(g, viewWidth, viewHeight);
                }
                break;
            case STATE_SOUND_DIALOG:
            case STATE_CONFIRM_DIALOG:
            case STATE_LANGUAGE_DIALOG:
                // Only QUIT_DIALOG draws the scene behind the dialog. Every other dialog gets a black
                // screen.
                switch (currentDialog) {
                    case SOUND_DIALOG:
                    case SOUND_EXIT_DIALOG:
                    case EXIT_DIALOG:
                    case MORE_GAMES_DIALOG:
                    case CREDITS_DIALOG:
                    case LANGUAGE_DIALOG:
                        g.setColor(0);
                        g.fillRect(0, 0, viewWidth, viewHeight);
                        break;
                    case QUIT_DIALOG:
                        scene.paint(g);
                        drawWorld(g);
                        break;
                }

                dialogScreen.paint(g, viewWidth, viewHeight);
                SoundPlayer.drawLabels(g, viewWidth, viewHeight);

                if (messageTop != null) {
                    drawMessage(g, viewWidth, viewHeight);
                }
                break;
            case STATE_GET_COMIC:
            case STATE_MY_COMICS:
                if (extrasEnabled) {
                    comicScreen.paint(g, viewWidth, viewHeight);
                    SoundPlayer.drawLabels(g, viewWidth, viewHeight);
                    if (messageTop != null) {
                        drawMessage(g, viewWidth, viewHeight);
                    }
                }
                break;
            case STATE_RESULTS:
                scene.paint(g);
                drawWorld(g);
                menuScreen.paint(g, viewWidth, viewHeight);
                SoundPlayer.drawLabels(g, viewWidth, viewHeight);
                if (messageTop != null) {
                    drawMessage(g, viewWidth, viewHeight);
                }
                break;
        }
    }

    /**
     * The body is empty, so each call after scene.paint draws nothing more.
     */
    void drawWorld(Graphics g) {

    }

    /**
     * Data that arrives before the comic screen exists, or when comics are disabled, is dropped.
     */
    public void setMenuData(int type, byte[] data) {
        if (extrasEnabled && comicScreen != null)
            comicScreen.setBytes(type, data);
    }

    /**
     * Draws string entry 61 in the middle of a black screen.
     */
    public static void drawPleaseWait(Graphics g, GameCanvas canvas, int width, int height) {
        drawCenteredText(g, canvas, SoundPlayer.getString(61), width, height);
    }

    /**
     * Clears the given area to black and draws white text centered on the horizontal middle, with
     * its baseline on the vertical middle.
     */
    public static void drawCenteredText(Graphics g, GameCanvas canvas, String text, int viewWidth, int viewHeight) {
        int x = viewWidth >> 1,
            y = viewHeight >> 1;

        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        g.setColor(0xffffff);
        canvas.setBackground(0x000000);
        canvas.drawString(g, text, x, y, Graphics.HCENTER | Graphics.BASELINE);
    }

}
