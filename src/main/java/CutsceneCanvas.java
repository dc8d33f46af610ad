import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CutsceneCanvas implements CodecTables {
    short[] frameOffsetsX;
    short[] shortTableC;
    short[] frameIndexA;
    short[] frameIndexB;
    byte[] byteTableA;
    short[] shortTableF;
    short[] columnHeights;
    short[] enemyY;
    short[] enemyTypes;
    short[] cardIds;
    short[] bonusXs;
    short[] bonusYs;
    short[] menuCounts;
    short[] colorTableA;
    short[] colorTableB;
    short[] colorTableC;
    short[] colorTableD;
    byte[] byteTableBB;
    byte[] byteTableC;
    byte[] bannerData;
    byte[] byteTableE;
    byte[] byteTableF;
    byte[] byteTableG;
    byte[] byteTableH;
    byte[] buildingFlags;
    byte[] altitudeTableA;
    byte[] altitudeTableB;
    byte[] animFlags;
    byte[] byteTableM;
    byte[] altitudeTableC;
    byte[] altitudeTableD;
    byte[] byteTableP;
    byte[] byteTableQ;
    byte[] byteTableR;
    byte[] stateBytes;
    byte[] byteTableT;
    byte[] byteTableU;
    byte[] byteTableV;
    byte[] byteTableW;
    short[] heightOffsets;
    short[] dropTable;
    short[] hitShortsB;
    byte[] byteTableX;
    byte[] animTable;
    byte[][] byteGridA;
    byte[][] byteGridB;
    byte[][] byteGridC;
    byte[][] byteGridD;
    short[][] gridA;
    short[][] gridB;
    short[][] gridC;
    short[][] gridD;
    short[][] gridE;
    short[][] gridF;
    short[][] backgroundMap;
    short[][] gridH;
    short[][] gridI;
    short[][] gridJ;
    short[][] gridK;
    short[][] gridL;
    short[][] gridM;
    short[][] gridN;
    short[][] gridO;
    short[][] gridP;
    short[][] frameCoords;
    short[][] altSteps;
    int[][] intGrid;
    private final StringBuffer textBuffer = new StringBuffer(15);
    private FlagTracker listener;
    private PageBuffer gameState;
    private StoredArray settings;
    private byte[] buffer;
    private byte[] paletteAlt;
    private Image backgroundImage;
    private Random random;
    private boolean assetsLoaded;
    private int screenWidth;
    private int screenHeight;
    private int gameMode;
    private int cellTopLeft;
    private int cellTopRight;
    private int cellBottomLeft;
    private int cellBottomRight;
    private int cellLeftEdge;
    private int cellRightEdge;
    private int cellTopEdge;
    private int cellBottomEdge;
    private int cellOffsetX;
    private int cellOffsetY;
    private int bestX;
    private int bestY;
    private int actionCounter;
    boolean redrawPending;
    private int baseY;
    private int originX;
    private int originY;
    private int cursorX;
    private int cursorY;
    private int fillBlue;
    static int lastResult;
    private int elapsedTicks;
    private int frameCount;
    private boolean timeChanged;
    CounterArray statsTable;
    private int initStep;
    private boolean finished;
    private boolean landingStarted;
    private boolean halfwayReached;
    private int jumpTimer;
    private int fallTimer;
    private int jumpTimerOut;
    private int fallTimerOut;
    private boolean keyUpHeld;
    private boolean keyDownHeld;
    private boolean keyLeftHeld;
    private boolean keyRightHeld;
    private Sprite2 player;
    private Sprite2 bird;
    private Sprite2 carSprite;
    private Sprite2 sideSprite;
    private Sprite2 pickupA;
    private Sprite2 bannerSprite;
    private int savedAction;
    public int difficulty;
    private boolean raceStarted;
    private int animStart;
    private byte[] activeFrames;
    private int fallStartX;
    private int fallStartTime;
    private int gear;
    private int nextState;
    private boolean flagI;
    private byte[][] frameSet;
    private int pendingIndex;
    private boolean chaseDisabled;
    private boolean fastForward;
    private int spriteCount;
    private int lastTime;
    private Sprite2[] menuItems;
    private int outX;
    private int outY;
    private long elapsed;
    private int bonusTime;
    private int bonusScore;
    private boolean dashLocked;
    private boolean[] flagArray;
    private int[] pendingFlags;
    private int cameraX;
    private int cameraY;
    private int cameraZ;
    private boolean bossActive;
    private int animationStartTime;
    private Sprite2 bossTop;
    private Sprite2 bossBottom;
    private boolean exitRequested;
    private Sprite2 backdropA;
    private Sprite2 backdropB;
    private Sprite2 backdropC;
    private long endNanos;
    int frameStep;
    private short[] eventTable;
    private short[] itemRow;
    private int[] spriteX;
    private int[] spriteY;
    private int[] intRowD;
    private int[] intRowE;
    private int[] intRowF;
    private int[] intRowG;
    int totalLaps;
    private int gapHeight;
    private int gaugeMax;
    private int fallLimit;
    private int fallRate;
    private int cellWidth;
    private int scaleX;
    private int scaleY;
    private int bottomY;
    private int hudY;
    private int hudWidth;
    private GameView canvas;
    private Image cachedImage;
    private boolean rendering;
    private static final short[] SEQUENCE_DATA = {129, 121, 0, 414, 43, 86, 0, 401, 129, 121, 0, 402, 130, 52, 0,
            403, 43, 86, 0, 404, 129, 121, 0, 405, 130, 52, 0, 406, 0, 0, 0, 413, 170, 110, 0, 411, 170, 147, 0, 411,
            96, 156, 0, 418, 139, 43, 0, 419, 89, 149, 0, 417};

    void setListener(FlagTracker listener) {
        this.listener = listener;
    }

    /**
     * The screen defaults to 176 x 208 until setViewSize is called. statsTable stays null until
     * updateStart step 1 creates it.
     */
    public CutsceneCanvas(PageBuffer gameState, StoredArray settings) {
        screenWidth = 176;
        screenHeight = 208;
        gameMode = 1;
        timeChanged = false;
        statsTable = null;
        landingStarted = false;
        halfwayReached = false;
        jumpTimer = -1;
        fallTimer = -1;
        jumpTimerOut = 0;
        fallTimerOut = 0;
        difficulty = 1;
        activeFrames = null;
        fallStartTime = -1;
        gear = 0;
        flagI = false;
        pendingIndex = -1;
        spriteCount = 0;
        lastTime = -1;
        menuItems = null;
        cameraX = -1;
        cameraY = -1;
        cameraZ = -1;
        bossActive = false;
        animationStartTime = -1;
        frameStep = 4;
        eventTable = null;
        itemRow = null;
        spriteX = null;
        spriteY = null;
        intRowD = null;
        intRowE = null;
        intRowF = null;
        intRowG = null;
        canvas = null;
        this.settings = settings;
        this.gameState = gameState;
    }

    /**
     * Type 0 puts actionCounter one below totalLaps. Type 1 adds 10 to slot 3. Any other type
     * does nothing.
     */
    final void handleAction(int type) {
        switch (type) {
            case 0:
                actionCounter = totalLaps - 1;
                break;
            case 1:
                statsTable.add(3, 10);
                break;
            default:
                break;
        }
    }

    private final void setResult(int result) {
        lastResult = result;
    }

    void clearFlags() {
        keyUpHeld = false;
        keyDownHeld = false;
        keyLeftHeld = false;
        keyRightHeld = false;
    }

    void reset() {
        gameMode = 1;
        initStep = 0;
    }

    void setViewSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /**
     * The cached image is dropped on every pause, but checkPaused runs only after the assets are
     * loaded.
     */
    public final void release() {
        cachedImage = null;
        if (assetsLoaded) {
            checkPaused();
        }
    }

    /**
     * A negative draw has its sign flipped, so callers get a magnitude.
     */
    private int nextRandom() {
        int nextInt = this.random.nextInt();
        return nextInt < 0 ? -nextInt : nextInt;
    }

    /**
     * Zero means "stay in the current mode". The order matters: music stops, the old mode gets 506
     * while gameMode still names it, then the new mode gets 507. Swapping these would send the
     * leave event to the new mode.
     */
    private void setMode(int mode) {
        if (mode > 0) {
            SoundPlayer.setMusicTrack(-1);
            SoundPlayer.setStepTrack(-1);
            dispatchState((Graphics) null, 506, 0);
            this.gameMode = mode;
            dispatchState((Graphics) null, 507, 0);
        }
    }

    int getMode() {
        return gameMode;
    }

    // Events: 504 paints, 506 leaves the current mode, 507 enters it, 509 advances time.
    private int dispatchState(Graphics graphics, int event, int arg) {
        switch (event) {
            case 504:
                this.frameCount++;
                break;
            case 507:
                this.elapsedTicks = 0;
                this.frameCount = 0;
                break;
            case 509:
                this.elapsedTicks += arg;
                break;
        }
        int result = 0;
        switch (this.gameMode) {
            case 1:
                result = updateStart(graphics, event, this.elapsedTicks);
                break;
            case 2:
                result = updateTick(graphics, event, this.elapsedTicks);
                break;
            case 3:
                result = updateRace(graphics, event, this.elapsedTicks);
                break;
            case 4:
                result = handleCommand(graphics, event, this.elapsedTicks);
                break;
            case 5:
                result = processEvent(graphics, event, arg, this.elapsedTicks);
                break;
            case 6:
                result = processFailEvent(graphics, event, arg, this.elapsedTicks);
                break;
            case 7:
                result = processEvent2(graphics, event, arg, this.elapsedTicks);
                break;
            case 8:
                result = onPlayEvent(graphics, event, this.elapsedTicks);
                break;
            case 9:
                result = onPauseEvent(graphics, event, this.elapsedTicks);
                break;
            case 10:
                result = onShowEvent(graphics, event, this.elapsedTicks, true);
                break;
            case 11:
                result = onShowEvent(graphics, event, this.elapsedTicks, false);
                break;
            case 12:
                result = onHideEvent(graphics, event, this.elapsedTicks, true);
                break;
            case 13:
                result = onHideEvent(graphics, event, this.elapsedTicks, false);
                break;
        }
        // If this switches mode, the overlay below reads the counters just reset by 507.
        setMode(result);
        // Frames per second overlay when the debug flag is set
        if (event == 504 && (this.canvas.cheatFlags & 0x40) != 0) {
            int fps;
            if (this.elapsedTicks > 0) {
                // elapsedTicks is treated as milliseconds, so 90 frames over 3000 ticks gives 30.
                // Zero elapsed time shows 0 and avoids a division by zero.
                fps = (this.frameCount * 1000) / this.elapsedTicks;
            } else {
                fps = 0;
            }
            ((GameCanvas) this.canvas).setAlign(0);
            // 0xFFFFFF, white.
            graphics.setColor(16777215);
            ((GameCanvas) this.canvas).drawCentered(graphics, Integer.toString(fps), ((GameCanvas) this.canvas).getWidth() >> 1, ((GameCanvas) this.canvas).getHeight() >> 1, 65);
        }
        return result;
    }

    public final void paint(Graphics graphics) {
        dispatchState(graphics, 504, -1);
    }

    public final void sendEvent(int elapsed) {
        dispatchState((Graphics) null, 509, elapsed);
    }

    private void initSpeeds() {
        loadSprite(2, 14336);
        loadSprite(0, 5120);
        loadSprite(1, 13312);
    }

    private void initSounds() {
        TextCache.markUnused(2);
        TextCache.markUnused(0);
        TextCache.markUnused(1);
    }

    private void playSound(byte sound) {
        Platform.playSfx(sound, 1);
    }

    private void stopSound(byte sound) {
        Platform.stopSounds();
    }

    private void playEffect(int x, int y, int z, int duration, int volume, byte sound) {
        playEffectTimed(x, x, y, z, duration, volume, sound);
    }

    /**
     * Slot 2 holds the score and x is the points added to it. The score is measured against the
     * old and new value so that each threshold crossed adds once, even several in one call. With a
     * 7500 step, going from 7000 to 22500 crosses 7500, 15000 and 22500, so slot 3 gains 3.
     */
    private void playEffectTimed(int x, int y, int z, int duration, int volume, int delay, byte sound) {
        int scoreBefore = this.statsTable.getValue(2);
        int step = 7500;
        if (gameState.isLocked()) {
            step = 7500;
        }
        if (!gameState.isLocked()) {
            step = 40000;
        }
        // The quotients are taken before the add; moving this below the add would make every
        // difference zero.
        int stepsBefore = scoreBefore / step;
        int fiveStepsBefore = scoreBefore / 5000;
        this.statsTable.add(2, x);
        if (this.statsTable.getValue(2) > HighScoreTable.getBest()) {
            HighScoreTable.setBest(this.statsTable.getValue(2));
        }
        // The best score is updated before the bonuses, so it holds the new total even when a
        // threshold is crossed.
        int stepsAfter = this.statsTable.getValue(2) / step;
        int fiveStepsAfter = this.statsTable.getValue(2) / 5000;
        if (stepsAfter != stepsBefore) {
            this.statsTable.add(3, stepsAfter - stepsBefore);
        }
        // Every 5000 points adds to settings slot 0 and raises timeChanged, whatever the step is.
        // For example, 4900 plus 200 gives 5100, which adds 1. flushPending consumes the flag
        // later.
        if (fiveStepsAfter != fiveStepsBefore) {
            this.settings.add(0, fiveStepsAfter - fiveStepsBefore);
            timeChanged = true;
        }
        switch (z) {
            case 0:
                addSprite(duration, volume, delay, 0, y, (byte) 9);
                break;
            case 1:
                addSprite(duration, volume, delay, 0, y, (byte) 10);
                break;
        }
    }

    /**
     * The flag is cleared even when no effect fires, so one batch of 5000-point crossings triggers
     * at most one effect.
     */
    private void flushPending() {
        if (timeChanged) {
            if (GameCanvas.extrasEnabled && !this.settings.isValid()) {
                this.canvas.showMessageIds(64, 65, 2000);
            }
            timeChanged = false;
        }
    }

    private final void drawHeader(Graphics graphics, int x, int y, int score, int best, int scoreLabelX, int scoreX, int topLabelX, int topX) {
        TextFont font = getFont(3);
        TextFont font2 = getFont(6);
        scoreLabelX += 0;
        scoreX += 0;
        topLabelX += 0;
        topX += 0;
        clearTextBuffer().append('1').append('%').append('&');
        drawText(graphics, clearTextBuffer().append('1').append('%').append('&'), font, x + scoreLabelX, 0);
        drawScore(graphics, score, x + scoreX, 0, 4);
        drawText(graphics, clearTextBuffer().append('T').append('O').append('P'), font2, x + topLabelX, 0);
        drawScore(graphics, best, x + topX, 0, 2);
    }

    private final void drawText(Graphics graphics, String text, TextFont font, int x, int y) {
        Session.getInstance().drawString(graphics, text, font, x, y);
    }

    private final void drawText(Graphics graphics, StringBuffer buffer, TextFont font, int x, int y) {
        Session.getInstance().drawString(graphics, buffer, font, x, y);
    }

    private TextFont getFont(int index) {
        return Session.getInstance().getEntry(index);
    }

    /**
     * The levels are cumulative: 0 draws the icon, 1 adds the slot 3 count, and 3 adds the stage
     * label. Level 2 adds nothing over 1.
     */
    private void drawTimes(Graphics graphics, int level, int x, int y) {
        if (level >= 0) {
            // + binds tighter than <<, so the sum is converted to 8.8 fixed point as a whole.
            drawFrame0(graphics, 4, this.cellTopLeft + x << 8, this.cellTopRight + y << 8);
        }
        if (level >= 1) {
            TextFont font = getFont(3);
            drawText(graphics, clearTextBuffer().append(':'), font, this.cellBottomLeft + x, this.cellBottomRight + y - 4);
            // The count is shown as two digits. 7 becomes "07" and anything above 99 shows as
            // "99".
            if (this.statsTable.getValue(3) < 10) {
                clearTextBuffer().append('0').append(this.statsTable.getValue(3));
            } else if (this.statsTable.getValue(3) > 99) {
                clearTextBuffer().append('9').append('9');
            } else {
                clearTextBuffer().append(this.statsTable.getValue(3));
            }
            drawText(graphics, this.textBuffer, font, this.cellLeftEdge + x, this.cellRightEdge + y - 4);
        }
        if (level >= 3) {
            TextFont font = getFont(9);
            if (gameState.isLocked()) {
                drawText(graphics, clearTextBuffer().append(SoundPlayer.getString(113)), font, this.cellTopEdge + x, this.cellBottomEdge + y - 4);
                drawText(graphics, clearTextBuffer().append(':'), font, this.cellOffsetX + x, this.cellOffsetY + y - 4);
                // The stage is stored from zero and shown from one, padded to two digits. A stored
                // 0 shows "01" and a stored 9 shows "10".
                if (this.statsTable.getValue(0) < 9) {
                    clearTextBuffer().append('0').append(this.statsTable.getValue(0) + 1);
                } else {
                    clearTextBuffer().append(this.statsTable.getValue(0) + 1);
                }
            }
            if (!gameState.isLocked()) {
                drawText(graphics, clearTextBuffer().append(SoundPlayer.getString(114)), font, this.cellTopEdge + x, this.cellBottomEdge + y - 4);
                drawText(graphics, clearTextBuffer().append(':'), font, this.cellOffsetX + x, this.cellOffsetY + y - 4);
                if (this.statsTable.getValue(1) < 9) {
                    clearTextBuffer().append('0').append(this.statsTable.getValue(1) + 1);
                } else {
                    clearTextBuffer().append(this.statsTable.getValue(1) + 1);
                }
            }
            drawText(graphics, this.textBuffer, font, this.bestX + x, this.bestY + y - 4);
        }
    }

    /**
     * StringBuffer.delete clamps the end to the current length, so shorter contents are fully
     * removed. Contents past 15 characters would remain, so callers keep text within that length.
     */
    private StringBuffer clearTextBuffer() {
        return this.textBuffer.delete(0, 15);
    }

    // Coordinates are in 8.8 fixed point
    private void drawSprite(Graphics graphics, Sprite[] sprites, int index, int x, int y) {
        sprites[index].draw(graphics, x >> 8, y >> 8, 0);
    }

    private void drawFrame1(Graphics graphics, int frame, int x, int y) {
        // originX and originY are pixels and are moved into fixed point before being added to x
        // and y.
        drawFrame(graphics, TextCache.getFrames(1), frame, (originX << 8) + x, (originY << 8) + y, 32, 24);
    }

    /**
     * Unlike drawFrame1, x and y here are already absolute and in fixed point.
     */
    private void drawFrame0(Graphics graphics, int frame, int x, int y) {
        drawFrame(graphics, TextCache.getFrames(0), frame, x, y - 0, 20, 16);
    }

    /**
     * Whether to fire the effect is decided before any stats change. Slots 0 and 1 come from the
     * limit when unlocked and from the count when locked. The difficulty must be set after slot 1,
     * which it is derived from.
     */
    private void refreshState() {
        int flag = 0;
        resetPlatform();
        if (this.assetsLoaded && !checkPaused()) {
            flag = 1;
        }
        int initial = 0;
        if (!gameState.isLocked()) {
            this.statsTable.setValue(0, convertSpeedRaw(gameState.getLimit()));
            this.statsTable.setValue(1, gameState.getLimit());
        } else {
            this.statsTable.setValue(0, gameState.getCount());
            this.statsTable.setValue(1, convertSpeedAlt(gameState.getCount()));
        }
        this.statsTable.setValue(2, initial);
        // Slot 3 starts at 4 when the state is not dirty and at 2 otherwise. Slot 4 mirrors the
        // same flag as 1 or 0.
        if (!gameState.isDirty()) {
            this.statsTable.setValue(3, 4);
        } else {
            this.statsTable.setValue(3, 2);
        }
        this.statsTable.setValue(4, gameState.isDirty() ? 0 : 1);
        this.statsTable.setValue(5, gameState.isLocked() ? 1 : 0);
        this.statsTable.setValue(7, gameState.getCount());
        this.difficulty = convertSpeed(this.statsTable.getValue(1));
        drawLayer((Graphics) null, 301, 0, 0, 0, originX, originY);
        this.redrawPending = false;
        if (flag != 0) {
            this.canvas.showMessageIds(64, 66, 2000);
        }
    }

    /**
     * Each 509 event runs exactly one initialisation step. The order is required: statsTable is
     * created in step 1 before refreshState uses it in step 5. After step 5 the method returns
     * mode 2 and queues mode 3 in lastResult, which the loader returns once loading ends.
     */
    private int updateStart(Graphics graphics, int event, int elapsed) {
        int result = 0;
        switch (event) {
            case 504:
                // Drawn as 0 of 31, so the bar stays empty during these steps.
                drawTransition(graphics, this.canvas, this.originX, this.screenWidth, this.screenHeight, 0, 31, false);
                break;
            case 507:
                this.initStep = 0;
                break;
            case 509:
                // Initialisation runs one step per update
                switch (this.initStep) {
                    case 0:
                        this.random = new Random(System.currentTimeMillis());
                        break;
                    case 1:
                        this.difficulty = 1;
                        this.statsTable = new CounterArray();
                        this.statsTable.clear();
                        break;
                    case 2:
                        HighScoreTable.reset();
                        break;
                    case 3:
                        loadAllTables();
                        break;
                    case 4:
                        TextCache.clearAll();
                        break;
                    case 5:
                        refreshState();
                        break;
                    default:
                        result = 2;
                        setResult(3);
                        break;
                }
                this.initStep++;
                break;
        }
        return result;
    }

    /**
     * Mode 2 loads cached assets one per tick. When loadNext reports completion, it switches to
     * whatever mode was last stored through setResult.
     */
    private int updateTick(Graphics graphics, int event, int elapsed) {
        int result = 0;
        switch (event) {
            case 504:
                drawTransition(graphics, this.canvas, this.originX, this.screenWidth, this.screenHeight, TextCache.getTotalCount(), TextCache.getLoadedCount(), false);
                break;
            case 507:
                resetPlatform();
                TextCache.releaseUnused();
                break;
            case 509:
                if (TextCache.loadNext(this.canvas)) {
                    TextCache.resetCounters();
                    result = lastResult;
                }
                break;
        }
        return result;
    }

    /**
     * The bar is 30 px high and centred vertically, with a 28 px inset on both sides. On a 176 x
     * 208 screen it is 120 px wide at y 89. Unless wide is set, the panel width is fixed at 176
     * whatever the width passed.
     */
    public static void drawProgressBar(Graphics graphics, GameCanvas canvas, String label, int x, int width, int height, int value, int max, boolean wide) {
        graphics.setColor(0);
        graphics.fillRect(x, 0, width, height);
        int panelWidth;
        if (wide) {
            panelWidth = width;
        } else {
            panelWidth = 176;
        }
        int barX = x + 28;
        int barY = (height - 30) >> 1;
        int barWidth = panelWidth - 56;
        // 0xFAFAFA background, with 0xFF0000 for the fill.
        graphics.setColor(16448250);
        graphics.fillRect(barX, barY, barWidth, 30);
        canvas.setAlign(0);
        canvas.drawCentered(graphics, label, width >> 1, barY, 33);
        graphics.setColor(16711680);
        int filled;
        // A max of zero or below draws an empty bar instead of dividing by zero. A value above max
        // is clamped, so the fill never passes the bar. For example, 10 of 31 fills 120 * 10 / 31
        // = 38 px.
        if (max <= 0) {
            filled = 0;
        } else {
            int clamped = value;
            if (clamped > max) {
                clamped = max;
            }
            filled = (barWidth * clamped) / max;
        }
        graphics.fillRect(barX, barY, filled, 30);
    }

    public static void drawTransition(Graphics graphics, GameCanvas canvas, int x, int width, int height, int value, int max, boolean wide) {
        drawProgressBar(graphics, canvas, SoundPlayer.getString(61), x, width, height, value, max, wide);
    }

    /**
     * arg is the mode's elapsed milliseconds. time counts 60 steps per second after a 500 ms
     * lead-in, so 1500 ms gives step 60. Before 500 ms it is negative.
     */
    private int updateRace(Graphics graphics, int event, int arg) {
        int result = 0;
        switch (event) {
            case 504:
                int time = ((arg - 500) * 60) / 1000;
                // getFrame returns the last step it shows. Once time passes it, painting alone
                // ends the race, even without a tick.
                if (time > getFrame(graphics, time, arg, this.difficulty)) {
                    this.finished = true;
                    this.exitRequested = false;
                    resetLevel(arg);
                    result = 5;
                }
                break;
            case 506:
                ((GameCanvas) this.canvas).refresh(-1);
                break;
            case 507:
                this.raceStarted = true;
                this.bossActive = false;
                this.dashLocked = false;
                this.actionCounter = 0;
                this.spriteCount = 0;
                this.player.reset();
                this.carSprite.reset();
                this.bird.reset();
                // pickupA and bannerSprite are reset only in the locked state.
                if (gameState.isLocked()) {
                    this.pickupA.reset();
                    this.bannerSprite.reset();
                }
                setHighSpeed(false);
                this.fastForward = false;
                this.landingStarted = false;
                this.halfwayReached = false;
                gameState.setHead(this.statsTable.getValue(0));
                gameState.setTail(this.statsTable.getValue(1));
                drawLayer((Graphics) null, 302, 0, 0, 0, originX, originY);
                drawLayer((Graphics) null, 311, 0, 0, 0, originX, originY);
                TextCache.releaseUnused();
                // Percentages are turned into 8.8 fixed point. A cellWidth of 50 gives 128, that
                // is 0.5.
                this.scaleX = (this.cellWidth << 8) / 100;
                this.scaleY = ((this.gaugeMax - this.gapHeight) << 8) / 100;
                SoundPlayer.setMusicTrack(51);
                this.finished = false;
                break;
            case 509:
                // This becomes true from 1350 ms, because (850 * 60) / 1000 = 51. The flag makes
                // the attack sound play only once per race.
                if (((arg - 500) * 60) / 1000 > 50) {
                    if (!this.halfwayReached) {
                        playAttackSound();
                    }
                    this.halfwayReached = true;
                }
                if (this.listener.hasDoneFlag(25165824)) {
                    this.canvas.requestState(3, 0);
                }
                // A finish set elsewhere is acted on here on the next tick, by resetting the level
                // and switching to mode 5.
                if (this.finished) {
                    this.exitRequested = false;
                    resetLevel(arg);
                    result = 5;
                }
                break;
        }
        return result;
    }

    private void drawShadowText(Graphics graphics, String text, int fontIndex, int x, int y) {
        // The shadow is drawn three times before the main text, so the main text ends up on top.
        TextFont shadow = getFont(10);
        TextFont main = getFont(fontIndex);
        drawText(graphics, text, shadow, x - 1, y - 1);
        drawText(graphics, text, shadow, x + 1, y + 1);
        drawText(graphics, text, shadow, x + 2, y + 2);
        drawText(graphics, text, main, x, y);
    }

    // Reveals the scene from the bottom up; the visible height is half of reveal
    private void drawPanel(Graphics graphics, int step, int reveal) {
        // A negative reveal counts as 0, and half never exceeds the screen height. A reveal of 100
        // shows the bottom 50 px, and everything above is painted black.
        int height = reveal;
        if (height < 0) {
            height = 0;
        }
        int half = height >> 1;
        if (half > this.screenHeight) {
            half = this.screenHeight;
        }
        // The caller's clip is saved here and restored at the end. Any new early return must
        // restore it too.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setColor(0);
        graphics.fillRect(this.originX, 0, this.screenWidth, this.screenHeight - half);
        graphics.setClip(this.originX, this.screenHeight - half, this.screenWidth, half);
        drawLayer(graphics, 305, reveal, 0, 0, originX, originY);
        // Parts of the scene appear only once step reaches 59 or 60. The later layers take step
        // shifted by 10 and by 50 as their own start times.
        if (step >= 59) {
            drawLayer(graphics, 307, 0, 0, 0, originX, originY);
        }
        if (this.frameSet != null) {
            if (step >= 60) {
                this.bird.facingLeft = true;
                this.bird.frame = 5;
                drawPointer(graphics);
            }
            if (step >= 60) {
                this.carSprite.draw(graphics, 18, this.carSprite.x, this.carSprite.y, true);
            }
        }
        if (step >= 60) {
            this.player.draw(graphics, 0, this.player.x, this.player.y, false);
        }
        drawLayer(graphics, 306, step - 10, reveal, 0, originX, originY);
        drawLayer(graphics, 309, step - 50, reveal, 0, originX, originY);
        drawStageLabel(graphics, step, 55, this.statsTable.getValue(0), this.statsTable.getValue(1));
        drawLayer(graphics, 308, 0, this.statsTable.getValue(2), HighScoreTable.getBest(), originX, originY);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
