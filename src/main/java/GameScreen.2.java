/*
 * Runs a game's top-level state machine on a 128x160 canvas. update advances GameView.alive and
 * latches keys, then calls updateGame. updateGame steps whatever the current state shows: the
 * loader, the logo, a menu screen, a dialog or the playfield. render then paints the matching
 * state. Transitions are only queued by requestState and take effect in applyPendingState at the
 * end of each updateGame, where the previous state decides which screens are built and whether
 * GameView state is pushed or popped. Every screen built here shares the same input, settings,
 * tokens and playfield objects.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Owns all per-state data. States seen here: -2 and 14 load step by step, -1 shows the logo, 1 and
 * 3 show a built screen, 2 runs the playfield, 4, 8 and 13 show a dialog, 9 overlays a screen on
 * the playfield, and 5 exits.
 */
public final class GameScreen extends GameView {
    private String version;
    private String internalVersion;
    private Glyph settings;
    private Glyph tokens;
    private Playfield playfield;
    private Glyph screen;
    /**
     * Current top-level state, starting at -2. It changes only inside applyPendingState or from
     * onStateChange status 3.
     */
    private int state;
    /**
     * Phase within state 2. 1 calls beginLoad, 2 waits for pollLoaded, 3 steps and paints the
     * playfield. 0 and 1 still paint the progress label.
     */
    private int subState;
    /**
     * Logical screen size. onStateChange statuses 0 and 4 reset it to 128x160 and recompute the
     * halves, so the halves stay equal to size >> 1.
     */
    private int width = 128;
    private int halfWidth = 64;
    private int height = 160;
    private int halfHeight = 80;
    private Glyph[] logoGlyphs;
    /**
     * Next initCurrentState step. It is reset to 0 on entering -2 or 14 and after loading ends.
     * render uses it as progress out of 6.
     */
    private int loadStep;
    /**
     * Milliseconds passed to every step call in this updateGame run. In fixed-step mode it is
     * exactly 33.
     */
    private int frameDelta;
    /**
     * Time below one 33 ms step, kept between frames in fixed-step mode.
     */
    private int carriedTime;
    /**
     * GameView.alive when the logo state began. The logo leaves after more than 2000 ms from here.
     */
    private int stateStartTime;
    private Glyph input;
    /**
     * Queued transition written by requestState. A second request before applyPendingState
     * overwrites the first.
     */
    private boolean hasPendingState;
    private int pendingState;
    private int pendingArg;
    /**
     * Time of the last accepted sound or vibration toggle. It stays -1 until the first one.
     * Toggles within 250 ms of it are ignored.
     */
    private int lastToggleTime = -1;
    /**
     * Chooses the dialog text and the key handling in states 4, 8 and 13. It is copied from
     * requestedDialog.
     */
    private int dialogKind;
    private Glyph dialog;
    /**
     * -1 means none. Any value of 0 or more is consumed once at the end of updateGame to build a
     * dialog.
     */
    int requestedDialog = -1;
    /**
     * Text of the timed overlay. During loading it also serves as the progress bar label, so null
     * there selects the plain please-wait screen.
     */
    private String message;
    private String messageDetail;
    /**
     * Milliseconds the overlay stays visible. It is reduced by frameDelta and may go below zero.
     */
    private int messageTimer;
    /**
     * Bitmask of cheat effects. Each completed cheat flips its own bit with XOR.
     */
    int cheatFlags;
    /**
     * Indexed by GameView.resourceStage, which the language dialog keeps in 0..4.
     */
    private String[] pleaseWaitTexts = {"Please wait...", "Un instant...", "Bitte warten ...", "Attendi", "Espere..."};

    /**
     * Sets up GameView core and state, then reads application properties before any frame runs.
     */
    public GameScreen(MIDlet dlet) {
        super(dlet);
        GameView.initCore();
        GameView.initState();
        String cheats;
        // Cheats are on only when the property exists and parseIntOr returns a positive value.
        // Otherwise both branches leave them off.
        if ((cheats = super.midlet.getAppProperty("PP-Cheats-Enabled")) != null) {
            if (GameView.parseIntOr(cheats, 0) > 0)
                GameView.cheatsEnabled = true;
            else
                GameView.cheatsEnabled = false;
        } else
            GameView.cheatsEnabled = false;
        String versionProperty;
        if ((versionProperty = ((GameView) this).midlet.getAppProperty("MIDlet-Version")) != null) {
            // Strips the prefix, so "Version:2.0" is stored as "2.0".
            if (versionProperty.startsWith("Version:"))
                versionProperty = versionProperty.substring("Version:".length());
            this.version = versionProperty;
        }
        // Only the presence of the property is checked. internalVersion copies the public version,
        // and buildInfoText prints it as a second line when it is non-null.
        if (((GameView) this).midlet.getAppProperty("Internal-Version") != null)
            this.internalVersion = this.version;
        else
            this.internalVersion = null;
        ((GameView) this).midlet.getAppProperty("More-Namco-Games-URL");
        // Input exists before loading, because update latches keys on every frame, even in state
        // -2.
        this.input = new Glyph(this, 0, 0);
        this.state = -2;
        this.loadStep = 0;
        GameView.setMidlet(dlet);
    }

    /**
     * Handles lifecycle notifications from GameView by numeric status and always passes them on to
     * super at the end. 0 builds the settings, tokens and input. 1 and 2 pause or resume. 5
     * restores sound. 4 handles a resize. 3 forces the exit state.
     */
    public final void onStateChange(int status) {
        if (status == 0) {
            this.width = 0x80;
            this.height = 0xa0;
            this.halfWidth = this.width >> 1;
            this.halfHeight = this.height >> 1;
            this.input = new Glyph(this, 0, 0);
            this.settings = new Glyph(this, 0);
            this.tokens = new Glyph(this);
            // A long maxFrameTime lets slow loading frames through. Once the logo has shown,
            // updateGame lowers it to 100.
            super.targetFrameTime = 10;
            super.maxFrameTime = 1000;
        } else if (status == 1) {
            // Restarting the logo timer after an interruption keeps the splash on screen for a
            // full 2000 ms.
            if (this.state == -1)
                this.stateStartTime = GameView.alive;
            if (this.state >= 0) {
                // The playfield is only created in load step 5. States 0 and above are reached
                // only after loading ends, so it exists here.
                this.playfield.pause();
                this.input.resetKeys();
            }
        } else if (status == 2) {
            if (this.state == -1)
                this.stateStartTime = GameView.alive;
            if (this.state >= 0) {
                this.input.resetKeys();
                // Resuming during play opens the state-3 screen at once by applying the transition
                // here instead of waiting for the next updateGame.
                switch (this.state) {
                    case 2:
                        this.requestState(3, 0);
                        this.applyPendingState();
                        break;
                }
            }
        } else if (status == 5) {
            if (this.state >= 0) {
                // Sound is enabled only if audio is available and the stored setting is on.
                if (this.settings.isAudioAvailable())
                    GameView.setSoundEnabled(this.settings.isSoundOn());
                else
                    GameView.setSoundEnabled(false);
                // Sound 0 is replayed only for menu screen types 1 and 3 and for dialog kinds 2, 4
                // and 5.
                switch (this.state) {
                    case 1:
                        switch (this.screen.screenType) {
                            case 1:
                            case 3:
                                GameView.playSound(0);
                                break;
                        }
                        break;
                    case 8:
                        switch (this.dialogKind) {
                            case 2:
                            case 4:
                            case 5:
                                GameView.playSound(0);
                                break;
                        }
                        break;
                }
            }
        } else if (status == 4) {
            this.width = 0x80;
            this.height = 0xa0;
            this.halfWidth = this.width >> 1;
            this.halfHeight = this.height >> 1;
            // Each object may still be null if the resize arrives before loading or before any
            // screen or dialog is built.
            if (this.playfield != null)
                this.playfield.setSize(this.width, this.height);
            if (this.screen != null)
                this.screen.setWidth(this.width);
            if (this.dialog != null)
                this.dialog.setWidth(this.width);
            // In dialog states the shared sprite's text style is reapplied and the dialog is laid
            // out again for the new width.
            switch (this.state) {
                case 4:
                case 8:
                case 13:
                    Glyph sprite = GameView.getSharedSprite();
                    Glyph ds = this.dialog;
                    sprite.setTextStyle(sprite.getTextStyle(false));
                    ds.relayout();
                    break;
            }
        } else if (status == 3) {
            // Jumps straight to state 5 without going through applyPendingState, so the playfield
            // is not stopped here.
            this.state = 5;
            GameView.stopSounds();
        }
        super.onStateChange(status);
    }

    /**
     * Replaces the current screen with a fresh menu screen. It stops the playfield and sound
     * players and resets GameView state first, so nothing from the previous screen keeps running.
     */
    private void showDialog(boolean withBack) {
        if (this.playfield != null)
            this.playfield.stop();
        GameView.stopSoundPlayers();
        GameView.resetState();
        Glyph dlg, hudA, hudB, hudC;
        Playfield hudD;
        hudA = this.input;
        hudB = this.settings;
        hudC = GameScreen.this.tokens;
        hudD = this.playfield;
        Glyph hudE = hudC;
        Glyph hudF = hudB;
        Glyph hudG = hudA;
        GameScreen GS = GameScreen.this;
        // The new screen shares the same input, settings, tokens and playfield instances as every
        // other screen.
        dlg = new Glyph(GS, hudG, hudF, hudE, hudD);
        // withBack selects screenType 2, used after the logo, dialog 4 or overlay 9. Otherwise
        // screenType 4 is used, after play or the state-3 screen.
        if (withBack)
            dlg.screenType = 2;
        else
            dlg.screenType = 4;
        dlg.originX = 0;
        dlg.originY = 0;
        dlg.mode = 0;
        // The screen starts at the origin in mode 0 with a timer of 20. Mode 0 is recorded as the
        // bottom of its mode stack, so stackDepth becomes at least 1.
        dlg.timer = 20;
        dlg.modeStack[0] = dlg.mode;
        dlg.stackDepth++;
        this.screen = dlg;
    }

    /**
     * Only queues the change. For example, requestState(3,0) then requestState(1,2) in the same
     * frame leaves state 1 with arg 2.
     */
    public final void requestState(int state, int arg) {
        this.hasPendingState = true;
        this.pendingState = state;
        this.pendingArg = arg;
    }

    /**
     * Performs the queued transition. Which work is done depends on the pair of new state and
     * previous state. Any transition, including one without a case below, ends by preparing the
     * screen image and notifying the shared sprite.
     */
    private void applyPendingState() {
        if (!this.hasPendingState) return;
        this.hasPendingState = false;
        // The previous state is kept because building screens, pushing or popping, and stopping
        // the playfield all depend on where the transition came from.
        int prev = this.state;
        this.state = this.pendingState;
        int arg = this.pendingArg;
        switch (this.state) {
            case 1:
                this.input.resetKeys();
                switch (prev) {
                    // Coming from the logo, dialog 4 or overlay 9, the loaded chunk and all slots
                    // are released before the menu with back is built.
                    case -1:
                    case 4:
                    case 9:
                        super.unloadChunk();
                        GameView.clearAllSlots();
                        this.showDialog(true);
                        break;
                    case 2:
                    case 3:
                        GameView.clearAllSlots();
                        this.showDialog(false);
                        break;
                    case 6:
                    case 7:
                        GameView.popState();
                        break;
                    // Dialogs pass their dialogKind as arg. Kind 3, the in-play dialog whose
                    // 0x400000 key quits the playfield, rebuilds the menu. The listed other kinds
                    // just drop the dialog and pop the state the dialog pushed.
                    case 8:
                        switch (arg) {
                            case 0:
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                            case 6:
                                this.dialog = null;
                                GameView.popState();
                                break;
                            case 3:
                                GameView.clearAllSlots();
                                this.showDialog(false);
                                break;
                        }
                        break;
                }
                break;
            case 2:
                this.input.resetKeys();
                switch (prev) {
                    case 3:
                        // Returning from the state-3 screen pops the state pushed when it opened.
                        // It also restarts the playfield load through subState 1.
                        GameView.resetCounters();
                        this.subState = 1;
                        GameView.popState();
                        this.screen = null;
                        break;
                    case 1:
                        GameView.resetState();
                        this.screen = null;
                        // Coming from the menu, the playfield starts immediately at subState 3,
                        // with no loading phase.
                        this.playfield.start();
                        this.subState = 3;
                        break;
                    case 8:
                        GameView.popState();
                        this.dialog = null;
                        break;
                    case 9:
                        GameView.popState();
                        this.screen = null;
                        break;
                }
                break;
            case 3:
                switch (prev) {
                    case 2:
                        // Leaving play silences the players and pushes GameView state, which the
                        // later return to state 2 pops. Screen type 5 then starts with timer 53.
                        GameView.stopSoundPlayers();
                        this.subState = 0;
                        GameView.pushState();
                        Glyph dlg1, hudA1, hudB1, hudC1;
                        Playfield hudD1;
                        hudA1 = this.input;
                        hudB1 = this.settings;
                        hudC1 = GameScreen.this.tokens;
                        hudD1 = this.playfield;
                        Glyph hudE1 = hudC1;
                        Glyph hudF1 = hudB1;
                        Glyph hudG1 = hudA1;
                        GameScreen GS1 = GameScreen.this;
                        dlg1 = new Glyph(GS1, hudG1, hudF1, hudE1, hudD1);
                        dlg1.screenType = 5;
                        dlg1.originX = 0;
                        dlg1.originY = 0;
                        dlg1.mode = 0;
                        dlg1.timer = 53;
                        dlg1.modeStack[0] = dlg1.mode;
                        dlg1.stackDepth++;
                        this.screen = dlg1;
                        break;
                    case 8:
                        GameView.popState();
                        this.dialog = null;
                        break;
                }
                break;
            case 5:
                switch (prev) {
                    case 2:
                    case 3:
                    case 9:
                        // Leaving from play-related states stops the playfield before the app is
                        // destroyed. From the menu, only the screen is dropped.
                        this.playfield.stop();
                        this.screen = null;
                        break;
                    case 1:
                        this.screen = null;
                        break;
                }
                ((PopeyeMIDlet) super.midlet).destroyApp(true);
                break;
            case 9:
                switch (prev) {
                    // Only the first entry from play pushes state. The fall-through into case 9
                    // means re-entering 9 from 9 rebuilds the overlay without another push.
                    case 2:
                        GameView.stopSoundPlayers();
                        GameView.pushState();
                        // falls through
                    case 9:
                        Glyph dlg2, hudA2, hudB2, hudC2;
                        Playfield hudD2;
                        hudA2 = this.input;
                        hudB2 = this.settings;
                        // The overlay draws over the playfield's background and receives settings
                        // separately, through fields rather than the constructor.
                        hudC2 = this.playfield.background;
                        hudD2 = this.playfield;
                        dlg2 = new Glyph(this, hudA2, null, this.tokens, hudD2);
                        dlg2.screenType = 8;
                        dlg2.originX = 0;
                        dlg2.originY = 0;
                        dlg2.background = hudC2;
                        dlg2.settings = hudB2;
                        dlg2.mode = 0;
                        dlg2.timer = 53;
                        dlg2.modeStack[0] = dlg2.mode;
                        dlg2.stackDepth++;
                        dlg2.softKeys = new int[1];
                        // The timer of 53 set above is replaced by -1 before the overlay is used.
                        dlg2.timer = -1;
                        int tmp = 0;
                        // arg 0..4 picks the middle soft-key entry: 14, 16, 18, 15 or 17. Any
                        // other arg leaves 0. The six entries are packed into one int by
                        // packFlags.
                        switch (arg) {
                            case 0:
                                tmp = 14;
                                break;
                            case 1:
                                tmp = 16;
                                break;
                            case 2:
                                tmp = 18;
                                break;
                            case 3:
                                tmp = 15;
                                break;
                            case 4:
                                tmp = 17;
                                break;
                        }
                        int[] buttons = {0, tmp, -1, 1, 1, 0};
                        dlg2.softKeys[0] = GameView.packFlags(buttons, 0);
                        this.screen = dlg2;
                        break;
                }
                break;
            case -2:
                // Restarting loading from step 0 makes initCurrentState run all six steps again.
                this.loadStep = 0;
                break;
            case 14:
                this.loadStep = 0;
                // Clearing the message makes load step 0 read the progress label again from the
                // string table that is currently selected.
                this.message = null;
                break;
            case -1:
                this.message = null;
                // The logo timer starts at the moment of the transition.
                this.stateStartTime = GameView.alive;
                break;
        }
        GameView.prepareScreenImage(this.state);
        GameView.getSharedSprite().stateChanged(prev, this.state);
    }

    /**
     * Runs one load step per call and then advances loadStep. Steps run in order 0..5 whatever the
     * order of the cases. The call made once loadStep has reached 6 returns false, which the
     * caller treats as loading finished.
     */
    private boolean initCurrentState() {
        switch (this.loadStep) {
            case 0:
                boolean created = false;
                // A missing settings record gets defaults. Only a newly created record is saved
                // here, and a failed save shows the storage message through clearChunk.
                if (!(this.settings.exists())) {
                    created = true;
                    this.settings.createDefaults();
                }
                GameView.setVibrationEnabled(this.settings.isVibrationOn());
                if (created && !this.settings.save())
                    this.clearChunk();
                GameView.setSoundEnabled(this.settings.isSoundOn());
                // A stored language index of 0 or more selects the resource stage. A negative one
                // later triggers the language dialog.
                if (this.settings.getLanguage() >= 0)
                    GameView.resourceStage = this.settings.getLanguage();
                if (this.message == null) {
                    // The label is read only if absent, so a label set earlier survives a reload.
                    super.readStringTable(9216);
                    this.message = super.readString(61);
                }
                this.logoGlyphs = super.loadGlyphs(1024);
                break;
            case 1:
                GameView.textBank = this;
                GameView.currentSprite = GameView.newSprite(16);
                if (GameView.stackValues == null)
                    GameView.stackValues = new int[4];
                GameView.loadSlot(this);
                break;
            case 5:
                // The playfield comes last because it needs the settings and tokens prepared
                // earlier and the current size. It is wired to this screen and the shared input.
                this.playfield = new Playfield(this.settings, this.tokens);
                this.playfield.owner = this;
                this.playfield.setSize(this.width, this.height);
                this.playfield.input = this.input;
                break;
            case 3:
                this.tokens.initialize();
                break;
            case 4:
                break;
            case 2:
                GameView.setSoundEnabled(this.settings.isSoundOn());
                break;
            default:
                return false;
        }
        this.loadStep++;
        return true;
    }

    /**
     * Steps the current state by frameDelta, handles dialog keys, builds any requested dialog,
     * then applies the queued transition. The result is true only in state 2 with subState other
     * than 2 and a playfield status of 5. update uses it to decide whether to keep running fixed
     * steps.
     */
    private boolean updateGame() {
        switch (this.state) {
            case 5:
                break;
            default:
                // Keys are processed in every state except exit.
                this.input.processKeys();
                break;
        }

        switch (this.state) {
            case -2:
                GameView.getSharedSprite().owner = this;
                // When loading finishes, the logo state is requested and loadStep reset, so a
                // later reload starts from 0.
                if (!this.initCurrentState()) {
                    this.requestState(-1, 0);
                    this.loadStep = 0;
                }
                break;
            case -1:
                // Example: with the logo entered at alive 5000, the first frame after 7000 moves
                // on. It requests the language dialog (6) if no language is stored, otherwise the
                // sound dialog (0). The requested dialog is built and applied in the same call.
                if (GameView.alive - this.stateStartTime > 2000) {
                    super.targetFrameTime = 10;
                    super.maxFrameTime = 100;
                    if (this.settings.getLanguage() < 0)
                        this.requestedDialog = 6;
                    else
                        this.requestedDialog = 0;
                    this.logoGlyphs = null;
                }
                break;
            case 14:
                GameView.getSharedSprite().owner = this;
                if (!this.initCurrentState()) {
                    // After reloading, the string table is read again before the menu opens, so
                    // menu texts match the current language.
                    super.readStringTable(9216);
                    this.requestState(1, 0);
                    this.loadStep = 0;
                }
                break;
            case 1:
                this.screen.step(this.frameDelta);
                this.ensureCharBuffer(this.frameDelta);
                this.handleCheats();
                // Sound and vibration toggle keys are ignored while the menu screen is in mode 1.
                if (this.screen.mode != 1)
                    this.loadChunk(GameView.alive);
                break;
            case 2:
                // Loading takes at least two frames. subState 1 calls beginLoad, then each frame
                // polls until loaded, and only then is the playfield stepped.
                switch (this.subState) {
                    case 1:
                        this.playfield.beginLoad();
                        this.subState = 2;
                        break;
                    case 2:
                        if (this.playfield.pollLoaded())
                            this.subState = 3;
                        break;
                    case 3:
                        this.playfield.step(this.frameDelta);
                        break;
                }
                this.loadChunk(GameView.alive);
                this.ensureCharBuffer(this.frameDelta);
                break;
            case 3:
                this.screen.step(this.frameDelta);
                this.handleCheats();
                this.loadChunk(GameView.alive);
                this.ensureCharBuffer(this.frameDelta);
                break;
            case 4:
            case 8:
            case 13:
                this.dialog.step(this.frameDelta);
                switch (this.dialogKind) {
                    case 0:
                        // Sound dialog. Mask 0x800000 stores sound off, 0x600400 stores sound on,
                        // and both return to the menu with this kind. 0x1000000 switches in place
                        // to kind 1 with text 69.
                        if (this.input.isPressed(0x800000)) {
                            this.settings.setSoundOn(false);
                            GameView.setSoundEnabled(this.settings.isSoundOn());
                            if (!(this.settings.save()))
                                this.clearChunk();
                            this.requestState(1, this.dialogKind);
                        } else if (this.input.isPressed(0x600400)) {
                            this.settings.setSoundOn(true);
                            GameView.setSoundEnabled(this.settings.isSoundOn());
                            this.requestState(1, this.dialogKind);
                            if (!(this.settings.save()))
                                this.clearChunk();
                        } else if (this.input.isPressed(0x1000000)) {
                            this.dialogKind = 1;
                            String[] messages = GameView.wrapText(this, GameView.getText(69),
                                    GameView.getSharedSprite().getTextStyle(false).font, 0x60);
                            this.dialog.setLines(messages);
                            GameView.setCursorState(0x18);
                            GameView.setSelectedIndex(0x17);
                        }
                        break;
                    case 1:
                        // Kind 1 reached from the sound dialog. 0x1800000 returns to kind 0's
                        // text, and 0x400000 exits the game through state 5.
                        if (this.input.isPressed(0x1800000)) {
                            this.dialogKind = 0;
                            String[] messages = GameView.wrapText(this, GameView.getText(68),
                                    GameView.getSharedSprite().getTextStyle(false).font, 0x60);
                            this.dialog.setLines(messages);
                            GameView.setCursorState(0x18);
                            GameView.setSelectedIndex(0x17);
                        } else if (this.input.isPressed(0x400000))
                            this.requestState(5, 0);
                        break;
                    case 2:
                        if (this.input.isPressed(0x1800000))
                            this.requestState(1, this.dialogKind);
                        else if (this.input.isPressed(0x400000))
                            this.requestState(5, 0);
                        break;
                    case 3:
                        if (this.input.isPressed(0x1800000))
                            this.requestState(3, 0);
                        else if (this.input.isPressed(0x400000)) {
                            // Quits the playfield before returning to the menu. applyPendingState
                            // then sees arg 3 and rebuilds the menu screen.
                            this.playfield.quit();
                            this.requestState(1, this.dialogKind);
                        }
                        break;
                    case 5:
                        if (this.input.isPressed(0x1800000))
                            this.requestState(5, 0);
                        else if (this.input.isPressed(0x400000))
                            this.requestState(1, this.dialogKind);
                        break;
                    case 4:
                        if (this.input.isPressed(0x1800000))
                            this.requestState(1, this.dialogKind);
                        else if (this.input.isPressed(0x400000))
                            ;
                        break;
                    case 6:
                        // Language dialog. The index wraps in 0..4: going down from 0 gives 4, and
                        // going up from 4 gives 0.
                        if (this.input.isPressed(0x80208)) {
                            GameView.resourceStage--;
                            if (GameView.resourceStage < 0)
                                GameView.resourceStage = 4;
                        }
                        if (this.input.isPressed(0x100810)) {
                            GameView.resourceStage++;
                            if (GameView.resourceStage > 4)
                                GameView.resourceStage = 0;
                        }
                        // 0x180A18 is the union of both step masks, 0x80208 | 0x100810, so the
                        // label is redrawn after either step.
                        if (this.input.isPressed(0x180A18)) {
                            String[] messages = new String[3];
                            messages[0] = " ";
                            messages[1] = new StringBuffer()
                                    .append("<   ")
                                    .append(GameView.getText(83 + GameView.resourceStage))
                                    .append("   >")
                                    .toString();
                            messages[2] = " ";
                            this.dialog.setLines(messages);
                        }
                        // Confirming stores the language, reloads strings and the progress label,
                        // and requests the sound dialog. That dialog is built just below in this
                        // same call.
                        if (this.input.isPressed(0x600400)) {
                            this.settings.setLanguage(GameView.resourceStage);
                            super.readStringTable(9216);
                            this.message = super.readString(61);
                            this.requestedDialog = 0;
                        }
                        break;
                }
                this.ensureCharBuffer(this.frameDelta);
                break;
            case 9:
                this.playfield.step(this.frameDelta);
                if (this.screen != null)
                    this.screen.step(this.frameDelta);
                this.loadChunk(GameView.alive);
                this.ensureCharBuffer(this.frameDelta);
                break;
        }

        GameScreen this_d = this;
        // Consumes a dialog request. It picks the target state (4 for kind 0, 8 for kinds 2 to 4,
        // 13 for kind 6), the text index and the cursor values. Text is wrapped to 0x60 (96)
        // pixels with the shared sprite's font.
        if (this_d.requestedDialog >= 0) {
            this_d.dialogKind = this_d.requestedDialog;
            this_d.requestedDialog = -1;
            int cursorPos = 0;
            int selIndex = 0;
            int msgIndex = 0;
            switch (this_d.dialogKind) {
                case 0:
                    this_d.requestState(4, 0);
                    cursorPos = 0x18;
                    selIndex = 0x17;
                    msgIndex = 68;
                    break;
                case 2:
                    this_d.requestState(8, 0);
                    cursorPos = 0x18;
                    selIndex = 0x17;
                    msgIndex = 69;
                    break;
                case 3:
                    this_d.requestState(8, 0);
                    cursorPos = 0x18;
                    selIndex = 0x17;
                    msgIndex = 72;
                    break;
                case 4:
                    this_d.requestState(8, 0);
                    cursorPos = 0x18;
                    selIndex = 0x17;
                    msgIndex = 73;
                    break;
                case 6:
                    this_d.requestState(13, 0);
                    cursorPos = 0;
                    selIndex = 0x52;
                    break;
            }
            this_d.dialog = Glyph.createDialog(this_d, -1);
            // The language dialog shows a single arrowed line with the language name, text 83 plus
            // the stage. For example, stage 2 reads text 85.
            if (this_d.dialogKind == 6) {
                String[] messages = new String[3];
                messages[0] = " ";
                messages[1] = new StringBuffer()
                        .append("<   ")
                        .append(GameView.getText(83 + GameView.resourceStage))
                        .append("   >")
                        .toString();
                messages[2] = " ";
                this_d.dialog.setLines(messages);
            } else {
                String[] messages = GameView.wrapText(this_d, GameView.getText(msgIndex),
                        GameView.getSharedSprite().getTextStyle(false).font, 0x60);
                this_d.dialog.setLines(messages);
            }
            // GameView state is pushed when the dialog opens. Later transitions out of dialog
            // states pop it.
            GameView.pushState();
            GameView.setCursorState(cursorPos);
            GameView.setSelectedIndex(selIndex);
        }
        // Applied last, so a transition queued by input or a dialog request in this call takes
        // effect before render.
        this.applyPendingState();
        switch (this.state) {
            case 2:
                if (this.subState == 2)
                    return false;
                if (this.playfield.status == 5)
                    return true;
                return false;
        }
        return false;
    }

    /**
     * Advances the global clock by the frame time and latches keys once per frame. In play with
     * playfield status 5 it runs fixed 33 ms steps. Otherwise it runs one variable step.
     */
    public final void update() {
        int delta = super.frameTime;
        GameView.alive += delta;
        if (this.input != null)
            this.input.latchKeys();
        boolean isLoading = false;
        switch (this.state) {
            case 2:
                if (this.playfield.status == 5)
                    isLoading = true;
                break;
        }
        if (!isLoading) {
            this.frameDelta = delta;
            super.swapInputState();
            this.updateGame();
            return;
        }
        // Run in fixed 33 ms steps, carrying the remainder to the next frame
        int steps = 0;
        // Example: a 100 ms frame runs steps at 100, 67 and 34, leaving 1 ms for carriedTime. A
        // step that returns false ends the frame, and the remaining time is not carried.
        while (delta > 33) {
            this.frameDelta = 33;
            super.swapInputState();
            if (!this.updateGame())
                return;
            delta -= 33;
            steps++;
        }
        if (steps > 0) {
            this.carriedTime += delta;
            // Carried time is spent in whole 33 ms steps. Anything of 33 ms or less stays carried.
            while (this.carriedTime > 33) {
                this.frameDelta = 33;
                super.swapInputState();
                if (!this.updateGame())
                    return;
                this.carriedTime -= 33;
            }
        } else {
            this.frameDelta = delta;
            // A short frame borrows from carried time to reach 33. Example: delta 20 with 20
            // carried needs 13, leaving 7 carried and a 33 ms step. With 5 carried, the step is 25
            // ms and the carry drops to 0.
            if (this.frameDelta < 33) {
                int carry = 33 - this.frameDelta;
                if (carry < this.carriedTime) {
                    this.carriedTime -= carry;
                    this.frameDelta = 33;
                } else {
                    this.frameDelta += this.carriedTime;
                    this.carriedTime = 0;
                }
            }
            super.swapInputState();
            this.updateGame();
        }
    }

    /**
     * Handles the vibration (0x10000) and sound (0x8000) toggle keys. passed stays true, meaning
     * ignored, unless this is the first toggle or more than 250 ms have passed since the last one.
     * Example: accepted at 1000, ignored at 1200, accepted at 1300.
     */
    private void loadChunk(int time) {
        boolean used = false;
        boolean passed = true;
        if (this.input.isPressed(0x10000) || this.input.isPressed(0x8000))
            if (this.lastToggleTime < 0) {
                this.lastToggleTime = time;
                passed = false;
            } else if (time - this.lastToggleTime > 250) {
                this.lastToggleTime = time;
                passed = false;
            }
        if (this.input.isPressed(0x10000) && !passed) {
            this.settings.setVibrationOn(!this.settings.isVibrationOn());
            GameView.setVibrationEnabled(this.settings.isVibrationOn());
            if (this.settings.isVibrationOn())
                GameView.vibrate2(100);
            used = true;
        }
        if (this.input.isPressed(0x8000) && !passed) {
            this.settings.setSoundOn(!this.settings.isSoundOn());
            GameView.setSoundEnabled(this.settings.isSoundOn());
            GameView.playSound(15);
            used = true;
        }
        // A change is saved at once. Keys are reset so the same press is not handled again. A
        // failed save shows the message only when playfield status is not 5.
        if (used) {
            if (!(this.settings.save())) {
                if (this.playfield.status != 5)
                    this.clearChunk();
            }
            this.input.resetKeys();
        }
    }

    /**
     * Shows an overlay in upper case for duration milliseconds. Either line may be null.
     */
    private void showMessage(String message, String subtitle, int duration) {
        this.message = message;
        this.messageDetail = subtitle;
        if (this.message != null)
            this.message = this.message.toUpperCase();
        if (this.messageDetail != null)
            this.messageDetail = this.messageDetail.toUpperCase();
        this.messageTimer = duration;
    }

    /**
     * Shows texts 64 and 66 for 2000 ms. Every call here follows a failed settings save.
     */
    public final void clearChunk() {
        this.showMessage(GameView.getText(64),
                GameView.getText(66),
                2000);
    }

    /**
     * Counts the overlay timer down by the step length. Callers pass frameDelta once per step.
     */
    private final void ensureCharBuffer(int delta) {
        if (this.messageTimer > 0)
            this.messageTimer -= delta;
    }

    /**
     * Draws the overlay only while its timer is positive. Text is centred vertically, and a white
     * box with a grey border is sized to the wider line plus 4 px padding. Example: width 60 on a
     * 128 px screen gives box x 30 and width 68. Anchor 17 is HCENTER|TOP.
     */
    private final void drawMessage(Graphics g, int w, int h) {
        if (this.messageTimer > 0 && this.message != null) {
            super.refreshSprite(GameView.getSharedSprite().getStyle(10).font);
            int lineHeight;
            int boxH = lineHeight = super.getLineHeight();
            if (this.messageDetail != null)
                boxH += lineHeight;
            int textY = (h - boxH) / 2;
            int textW = super.measureText(this.message);
            int w2;
            if (this.messageDetail != null && (w2 = super.measureText(this.messageDetail)) > textW)
                textW = w2;
            int boxX = (w - textW) / 2 - 4;
            int boxW = textW + 8;
            int boxY = textY - 4;
            boxH += 8;
            g.setColor(0xffffff);
            g.fillRect(boxX, boxY, boxW, boxH);
            g.setColor(0xc0c0c0);
            g.drawRect(boxX, boxY, boxW, boxH);
            super.drawString(g, this.message,
                    w / 2,
                    textY,
                    17);
            if (this.messageDetail != null)
                super.drawString(g, this.messageDetail,
                        w / 2,
                        textY + lineHeight,
                        17);
            if (this.messageTimer == 0) {
                this.message = null;
                this.messageDetail = null;
            }
        }
    }

    /**
     * Matches cheat key sequences only in states 1 and 3. selectedTab is the position within a
     * sequence and pendingSound is the spawnTable row chosen by the first key. A wrong key, or
     * more than 1000 ms since the last correct key, calls resetAudioState.
     */
    private final void handleCheats() {
        switch (this.state) {
            case 1:
            case 3:
                break;
            default:
                return;
        }
        if (!GameView.cheatsEnabled)
            return;
        if (GameView.selectedTab == 0) {
            // The first key picks the first non-null row whose first entry is pressed. The loop
            // stops there, so earlier rows win when two rows share a first key.
            for (byte i = 0; i < GameView.spawnTable.length; i++)
                if (GameView.spawnTable[i] != null && this.input.isPressed(GameView.spawnTable[i][GameView.selectedTab])) {
                    GameView.pendingSound = i;
                    GameView.selectedTab++;
                    GameView.cursorPos = GameView.alive;
                    return;
                }
        } else {
            if (this.input.anyKeyPressed())
                if (this.input.isPressed(GameView.spawnTable[GameView.pendingSound][GameView.selectedTab])) {
                    GameView.selectedTab++;
                    GameView.cursorPos = GameView.alive;
                    // The sequence is complete when selectedTab reaches the row's length. The row
                    // index selects the effect.
                    if (GameView.selectedTab >= GameView.spawnTable[GameView.pendingSound].length) {
                        int f = 0;
                        boolean hasStatus = true;
                        String name = null;
                        byte soundIndex = GameView.pendingSound;
                        boolean handled;
                        switch (soundIndex) {
                            case 0:
                                name = "Extra Info";
                                f = 1;
                                handled = true;
                                break;
                            case 1:
                                f = 2;
                                name = "Invincible";
                                handled = true;
                                break;
                            case 2:
                                f = 4;
                                name = "Infinite Lives";
                                handled = true;
                                break;
                            case 3:
                                f = 8;
                                name = "Round Override";
                                // The round override and the one-shot cheats set hasStatus false,
                                // so their overlay shows the name without ON or OFF.
                                this.settings.clearRound();
                                this.settings.setRound(46);
                                hasStatus = false;
                                handled = true;
                                break;
                            case 4:
                                f = 0x10;
                                name = "XCEPT 1";
                                // Lives and the first extra cheat only reach the playfield from
                                // state 3. In state 1 only the flag and the message change.
                                if (this.state == 3)
                                    this.playfield.applyCheat(0);
                                hasStatus = false;
                                handled = true;
                                break;
                            case 5:
                                f = 0x20;
                                name = "Olives Stay";
                                handled = true;
                                break;
                            case 6:
                                f = 0x40;
                                name = "Frame Rate";
                                handled = true;
                                break;
                            case 7:
                                f = 0x80;
                                name = "Add 10 Lives";
                                if (this.state == 3)
                                    this.playfield.applyCheat(1);
                                hasStatus = false;
                                handled = true;
                                break;
                            case 8:
                                f = 0x100;
                                name = "Add Tokens";
                                this.tokens.addTokens(50);
                                hasStatus = false;
                                handled = true;
                                break;
                            default:
                                handled = false;
                                break;
                        }
                        // The flag flips even for one-shot cheats. For example, using "Add Tokens"
                        // twice toggles 0x100 on and then off again.
                        this.cheatFlags ^= f;
                        if (f != 0 && handled == true) {
                            String status;
                            if (hasStatus) {
                                if ((this.cheatFlags & f) != 0)
                                    status = "ON";
                                else
                                    status = "OFF";
                            } else
                                status = null;
                            // Cheat messages stay for 500 ms. Toggle cheats report the new state
                            // of their bit.
                            this.showMessage(name, status, 500);
                        }
                        GameView.resetAudioState();
                    }
                } else
                    GameView.resetAudioState();
            if (GameView.alive > GameView.cursorPos + 1000)
                GameView.resetAudioState();
        }
    }

    /**
     * Paints the current state using the logical size rather than the display size. Most states
     * draw the shared score boxes after their content and the timed overlay last.
     */
    public final void render(Graphics g) {
        int w = this.width;
        int h = this.height;
        switch (this.state) {
            case -2:
            case 14:
                if (this.message == null) {
                    // Before load step 0 sets the label, a plain please-wait text in the current
                    // language is shown. After that, a bar for loadStep out of 6 is drawn.
                    GameView.drawLoadingScreen(g, this, this.pleaseWaitTexts[GameView.resourceStage],
                            w, h);
                } else {
                    GameView.drawProgressBar(g, this, this.message, 0, w, h, this.loadStep, 6, true);
                }
                break;
            case -1:
                g.setColor(0x000000);
                g.fillRect(0, 0, this.width, this.height);
                g.setColor(0xffffff);
                short spriteHeight = this.logoGlyphs[0].height;
                short spriteWidth = this.logoGlyphs[0].width;
                // A white band 2 px taller than the logo, centred vertically. Example: a 20 px
                // logo gives y 69 and height 22.
                g.fillRect(0, halfHeight - (spriteHeight >> 1) - 1, this.width, spriteHeight + 2);
                this.logoGlyphs[0].draw(g, this.halfWidth - (spriteWidth >> 1), this.halfHeight - (spriteHeight >> 1), 0);
                if (this.message != null)
                    this.drawMessage(g, w, h);
                break;
            case 1:
                this.screen.paint(g, w, h);
                this.drawBackground(g, w, h);
                if (this.message != null)
                    this.drawMessage(g, w, h);
                break;
            case 13:
            case 8:
            case 4:
                // The in-play dialog, kind 3, gets a blue-grey fill. The other listed kinds get
                // black. The dialog paints over it.
                switch (this.dialogKind) {
                    case 3:
                        g.setColor(60, 60, 130);
                        g.fillRect(0, 0, w, h);
                        g.setColor(0);
                        break;
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                        g.setColor(0);
                        g.fillRect(0, 0, w, h);
                        break;
                }
                this.dialog.paint(g, w, h);
                this.drawBackground(g, w, h);
                if (this.message != null)
                    this.drawMessage(g, w, h);
                break;
            case 2:
                switch (this.subState) {
                    case 0:
                    case 1:
                    case 2:
                        // While the playfield loads, the label bar shows GameView memory progress.
                        this.drawLabel(g, this, 0, w, h,
                                GameView.memoryLevel(), GameView.memoryTarget(), false);
                        break;
                    case 3:
                        this.playfield.paint(g);
                        // The state image is drawn at the bottom-right corner, shifted by the
                        // playfield's vertical offset, whenever cursorState is 0 or more.
                        if (GameView.cursorState >= 0)
                            g.drawImage(GameView.screenImage, w, h + this.playfield.offsetY,
                                    Graphics.BOTTOM | Graphics.RIGHT);
                        if (this.message != null)
                            this.drawMessage(g, w, h);
                        break;
                }
                break;
            case 9:
                this.screen.paint(g, w, h);
                this.drawBackground(g, w, h);
                if (this.message != null)
                    this.drawMessage(g, w, h);
                break;
            case 3:
                this.screen.paint(g, w, h);
                this.drawBackground(g, w, h);
                if (this.message != null)
                    this.drawMessage(g, w, h);
                break;
        }
    }

    /**
     * Draws the shared score boxes using GameView's selected index and cursor state.
     */
    private static void drawBackground(Graphics g, int screenWidth, int screenHeight) {
        GameView.drawScoreBoxes(g, GameView.selectedIndex, GameView.cursorState, screenWidth,
                screenHeight);
    }

    public static void setDefaultLevel() {
        GameView.menuIndex = 3;
    }

    public static void drawLabel(Graphics g, GameView view, int bgItem, int width, int height,
                                 int memoryUsed, int memoryTarget, boolean flip) {
        // Uses text 61, the same label the loader reads, with the given progress values.
        GameView.drawProgressBar(g, view, GameView.getText(61), 0, width, height, memoryUsed, memoryTarget, flip);
    }

    public static void registerFirstKeys() {
        GameView.setSlot(16, 11265);
    }

    public static void registerMoreKeys() {
        GameView.setSlot(10, 21506);
        GameView.setSlot(12, 21508);
        GameView.setSlot(11, 21507);
    }

    public static void drawHeader(Graphics g, int x, int y, int frameId) {
        GameView.drawSpriteAt(g, GameView.getSlotGlyphs(0),
                x, y, frameId, 12, 9);
    }

    public static void initDefaults() {
        GameView.releaseSlot(3);
        GameView.releaseSlot(5);
        GameView.releaseSlot(4);
        GameView.releaseSlot(6);
        GameView.releaseSlot(7);
        GameView.releaseCoreSlots();
    }

    /**
     * Returns a text for a string table and entry, caching it in currentSprite under key2 in the
     * high 16 bits and key1 in the low 16 bits. Example: entry 40 of table 9216 caches under (9216
     * << 16) | 40.
     */
    public static String buildInfoText(int key1, int key2) {
        key2 = GameView.softKeyCode(key2);
        String messageText;
        int cacheHash = key2 << 16 | (key1 & 0xffff);

        if ((messageText = (String) GameView.getSlotValue(GameView.currentSprite, cacheHash))
                == null) {
            // The string table is reloaded only when a different table was read last.
            if (GameView.cachedTextKey != key2) {
                ((GameView) GameView.textBank).readStringTable(key2);
                GameView.cachedTextKey = key2;
            }

            // These tables always read a fixed entry: 1 for 58370 and 0 for the others. The cache
            // key still uses the key1 that was passed in.
            switch (key2) {
                case 58370:
                    key1 = 1;
                    break;
                case 58371:
                case 58372:
                    key1 = 0;
                    break;
            }

            messageText = ((GameView) GameView.textBank).readString(key1);

            switch (key2) {
                case 9216:
                    switch (key1) {
                        // Entry 40 of table 9216 gets a version line appended. It reads
                        // "<unknown>" when no version was found, and an internal version line
                        // follows when that is set.
                        case 40:
                            StringBuffer buf = new StringBuffer(messageText.length() + 20);

                            buf.append(messageText);
                            buf.append('\n');
                            buf.append(((GameView) GameView.textBank).readString(50));

                            if (GameView.textBank.version == null) {
                                buf.append("<unknown>");
                            } else {
                                buf.append(GameView.textBank.version);
                            }

                            if (GameView.textBank.internalVersion != null) {
                                buf.append('\n');
                                buf.append(((GameView) GameView.textBank).readString(49));
                                buf.append(GameView.textBank.internalVersion);
                            }

                            messageText = buf.toString();
                            break;
                    }
                    break;
            }

            GameView.setSlotValue(GameView.currentSprite, cacheHash, messageText);
        }

        return messageText;
    }

    public static void registerBaseKeys() {
        GameView.setSlot(2, 14336);
        GameView.setSlot(0, 5120);
        GameView.setSlot(1, 13312);
    }
}
