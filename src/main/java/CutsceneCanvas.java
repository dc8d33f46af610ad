import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CutsceneCanvas implements CodecTables {
    // ---------------------------------------------------------------
    // Class-level fields
    // ---------------------------------------------------------------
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
    // vertical bounce offsets, long and short variant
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
    private int lastTime;  // previous time the sprites were updated
    private Sprite2[] menuItems;
    /**
     * outX and outY are read right after interpolateInt as the computed point.
     */
    private int outX;  // returned interpolated x position (multiplied by 2^8)
    private int outY;  // returned interpolated y position (multiplied by 2^8)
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
    // entries of four: x, y, target y, event id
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
    // set by findSprite
    private int targetX;
    private int targetY;
    private int bestTime;
    private int distance;
    private int lastBoostTime;
    private int focusIndex;
    private int nextEventTime;
    private int penalty;
    private boolean dropped;
    private int timerStart;
    private int startY;
    private int lastUpdate;
    private boolean missileLaunched;
    private int fuel;
    private static final short EVENT_SPEED_DOWN = 201;
    private static final short EVENT_BALLOON = 202;
    private static final short EVENT_TURN_RIGHT = 207;
    private static final short EVENT_BOUNCE_RIGHT_STEP = 234;
    private static final short EVENT_BOUNCE_RIGHT_START = 235;
    private static final short EVENT_ENEMY1_TYPE87_0 = 210;
    private static final short EVENT_ENEMY1_TYPE87_1 = 211;
    private static final short EVENT_ENEMY1_TYPE87_LOCK0 = 214;
    private static final short EVENT_ENEMY1_TYPE87_LOCK1 = 215;
    private static final short EVENT_ENEMY2 = 212;
    private static final short EVENT_ENEMY2_TYPE87 = 216;
    /**
     * Added to every x offset from hitShortsB, so the arc always leads by 3.5 px (896). The lead
     * is negated along with the offset when moving left.
     */
    private static final int TRACK2_BASE_X = 896;
    private static final int STATE_RECURSE = 34;
    private static final int STATE_RETURN = 35;
    private int damage ;
    private int lastIndex ;
    private int sectorA;  // 'dx/dt' per unit
    private int sectorB;  // 'dy/dt' per unit

    private int curveValue;
    private int groundY;
    private int platformLeft;
    private int platformRight;
    private int maxSpeed;
    private boolean flagD;
    private int dropOffset;
    private int diveX;
    private int flashTimer;
    private int dropTimer;
    private int bossOffsetX;

    private int animationFrame;
    private int animationLength;
    private boolean flagsDisabled;
    private int waveOffset;
    private int finishLine;
    private int cloudDirection;
    private int climbTop;
    private int climbBottom;
    private boolean altClimbFrames;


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

    /**
     * Draws the level intro cutscenes and steps the commands that follow them. Sprite positions here
     * are 8.8 fixed point: pixels shifted left by 8.
     */

   /**
    * Draws the stage title and number lines centred on screenWidth. The first line appears after
    * startFrame and the rest two frames later. Locked and unlocked states use separate layouts.
    * When locked and vy matches convertSpeedAlt(difficulty), the extra lines stack at +0, +10 and
    * +20 below goalY.
    */
   private void drawStageLabel(Graphics g, int currentFrame, int startFrame, int difficulty, int vy) {
      String text = SoundPlayer.getString(107);
      final int frame = startFrame + 2;

      if (gameState.isLocked()) {
         final String labels = SoundPlayer.getText(2 * difficulty + 1, 4);
         TextFont font = getFont(6);
         int textWidth = Session.getInstance().stringWidth(text, font);
         int sw2 = screenWidth >> 1;
         int goalY = originY + 86 - 8;
         if (currentFrame > startFrame)
            drawShadowText(g, text, 9, sw2 - (textWidth >> 1), goalY);

         if (vy == convertSpeedAlt(difficulty)) {
            String value = "$" + SoundPlayer.getText(2 * difficulty, 4);
            goalY += 24;

            if (labels.length() > 0) {
               String hardStr = labels + "\"";
               if (difficulty == 0)
                  hardStr += "[\\";
               textWidth = Session.getInstance().stringWidth(hardStr, font);
               if (currentFrame > frame)
                  drawText(g, hardStr, font, sw2 - (textWidth >> 1), goalY + 20);
            } else {
               value += "\"";
            }
            textWidth = Session.getInstance().stringWidth(value, font);
            if (currentFrame > frame)
               drawText(g, value, font, sw2 - (textWidth >> 1), goalY + 10);
            text = SoundPlayer.getString(115) + ": " + (difficulty + 1);
            textWidth = Session.getInstance().stringWidth(text, font);
            if (currentFrame > frame)
               drawText(g, text, font, sw2 - (textWidth >> 1), goalY);
         } else {
            if (isHardTier(this.difficulty))
               text = SoundPlayer.getString(106);
            else
               text = SoundPlayer.getString(105) + ": " + (vy + 1);

            textWidth = Session.getInstance().stringWidth(text, font);
            goalY += 24;
            if (currentFrame > frame)
               drawText(g, text, font, sw2 - (textWidth >> 1), goalY);
         }
      }

      if (!gameState.isLocked()) {
         TextFont font = getFont(6);
         TextFont dfont = getFont(9);
         int textWidth = Session.getInstance().stringWidth(text, dfont);
         textWidth = (screenWidth - textWidth) >> 1;
         int goalY = originY + 86 - 8;
         if (currentFrame > startFrame) {
            drawText(g, text, font, textWidth, goalY);
         }
         final String value = SoundPlayer.getString(105) + ": " + (vy + 1);
         textWidth = Session.getInstance().stringWidth(value, dfont);
         textWidth = (screenWidth - textWidth) >> 1;
         goalY += 24;
         if (currentFrame > startFrame + 2) {
            drawText(g, value, dfont, textWidth, goalY);
         }
      }
   }

   /**
    * Draws one frame of the intro cutscene for levelNumber 1 to 5 behind a bottom-up reveal, then
    * restores the caller's clip. It returns the per-level value (525, 203, 365, 300, 160), or 10
    * for any other level, which gets only the black fill.
    */
   private int getFrame(Graphics graphics, int frameCount, int fadeAmount, int levelNumber)
   {
      int frameIndex = 10; // default frame index
      int drawOffset = fadeAmount;

      // A negative fade reveals nothing. The halved value is capped at screenHeight so the clip
      // never exceeds the screen.
      if (drawOffset < 0)
      {
         drawOffset = 0;
      }

      drawOffset = drawOffset >> 1;
      if (drawOffset > this.screenHeight)
      {
         drawOffset = this.screenHeight;
      }

      // Save current graphics clip
      int oldClipX = graphics.getClipX();
      int oldClipY = graphics.getClipY();
      int oldClipWidth = graphics.getClipWidth();
      int oldClipHeight = graphics.getClipHeight();
      graphics.setColor(0);
      // Everything above the revealed strip is cleared to black, then drawing is clipped to the
      // bottom drawOffset rows. A fadeAmount of 200 reveals the lowest 100 px.
      graphics.fillRect(this.originX, 0, this.screenWidth, this.screenHeight - drawOffset);
      graphics.setClip(this.originX, this.screenHeight - drawOffset, this.screenWidth, drawOffset);

      // sprite positions are 8.8 fixed point
      switch (levelNumber)
      {
         case 1:
            {
               frameIndex = 525;
               byte shipY = 0;

               // ship landing animation
               if (frameCount >= 482 && frameCount <= 505)
               {
                  // The sound and vibration start only on the first landing frame. landingStarted
                  // is not cleared in this method, so later passes stay silent.
                  if (!this.landingStarted)
                  {
                     playSound((byte) 13);
                     Platform.playSfx(250);
                  }
                  this.landingStarted = true;
                  // byteTableE is indexed by frameCount - 482 over frames 482 to 505, so it
                  // needs at least 24 entries.
                  shipY = this.byteTableE[frameCount - 482];
                  // baseY carries the current landing offset into the effect position below.
                  // It is zero outside the landing window.
                  this.baseY = shipY;
               }
               else
               {
                  this.baseY = 0;
               }

               drawLayer(graphics, 305, fadeAmount, 0, shipY, this.originX, this.originY);

               if (frameCount >= 49)
               {
                  drawLayer(graphics, 307, 0, 0, 0, this.originX, this.originY);
               }

               findSprite(403, 0);
               // findSprite gives whole pixels; the shift turns them into 8.8, so 40 becomes
               // 10240.
               this.targetX <<= 8;
               this.targetY <<= 8;

               if (frameCount >= 50)
               {
                  if (frameCount < 221)
                  {
                     this.bird.draw(graphics, 3, this.targetX, this.targetY, false);
                  }
                  else if (frameCount < 253)
                  {
                     this.bird.draw(graphics, 3, this.targetX, this.targetY, true);
                  }
                  else if (frameCount < 259)
                  {
                     this.bird.draw(graphics, 4, this.targetX, this.targetY, true);
                  }
                  else
                  {
                     this.bird.draw(graphics, 5, this.targetX, this.targetY, true);
                  }
               }

               findSprite(401, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;

               if (frameCount >= 50)
               {
                  if (frameCount < 221)
                  {
                     this.player.draw(graphics, 0, this.targetX, this.targetY, false);
                  }
                  else if (frameCount < 434)
                  {
                     // 1024 is a 4 px shift to the right in 8.8.
                     this.player.draw(graphics, 13, this.targetX + 1024, this.targetY, false);
                  }
                  else if (frameCount < 514)
                  {
                     this.player.draw(graphics, 6, this.targetX, this.targetY, false);
                  }
                  else
                  {
                     this.player.draw(graphics, 0, this.targetX, this.targetY, false);
                  }
               }

               if (frameCount >= 221)
               {
                  if (frameCount < 434)
                  {
                     // Effect positions here include originX and originY, unlike the sprite
                     // draw calls. 4352 and 4096 are 17 px and 16 px.
                     drawFrame0(graphics, 2, (this.originX << 8) + this.targetX + 4352, (this.originY << 8) + this.targetY - 4096);
                  }
                  else if (this.raceStarted && findSprite(412, 0) >= 0)
                  {
                     drawFrame0(graphics, 2, (this.originX << 8) + this.targetX << 8,
                           (this.originY << 8) + (this.targetY << 8) + (this.baseY << 8));
                  }
               }

               findSprite(414, 0);
               int carY = this.targetY << 8;
               // Minus binds tighter than the shift, so this is (screenWidth - 25) << 8;
               // screenWidth 176 gives 151 * 256 = 38656. midX is likewise the average of startX
               // and endX.
               int startX = this.screenWidth - 25 << 8;
               int endX = this.targetX << 8;
               int midX = startX + endX >> 1;

               if (frameCount >= 50)
               {
                  if (frameCount < 88)
                  {
                     this.carSprite.draw(graphics, 2, startX, carY, true);
                  }
                  else if (frameCount < 120)
                  {
                     int from = startX;
                     // This covers frames 88 to 119, moving from startX to midX. (frameCount - 88)
                     // / 6 runs 0 to 5, so only six walk frames are shown.
                     int x = from + (frameCount - 88) * (midX - from) / 32;
                     this.carSprite.draw(graphics, (frameCount - 88) / 6 % 8, x, carY, true);
                  }
                  else if (frameCount < 160)
                  {
                     int from = midX;
                     // The position reaches endX exactly at frame 160, where the next branch holds
                     // it.
                     int x = from + (frameCount - 120) * (endX - from) / 40;
                     this.carSprite.draw(graphics, 11, x, carY, true);
                  }
                  else if (frameCount < 306)
                  {
                     this.carSprite.draw(graphics, 11, endX, carY, true);
                  }
                  else if (frameCount >= 323 && frameCount < 334)
                  {
                     // colorTableA is indexed 0 to 10 in each long window and colorTableB
                     // 0 to 6 in each short one, so they need 11 and 7 entries. Frames between the
                     // windows fall through to the at-rest branch below frame 435.
                     this.carSprite.draw(graphics, 18, endX, carY - this.colorTableA[frameCount - 323], true);
                  }
                  else if (frameCount >= 346 && frameCount < 353)
                  {
                     this.carSprite.draw(graphics, 18, endX, carY - this.colorTableB[frameCount - 346], true);
                  }
                  else if (frameCount >= 355 && frameCount < 366)
                  {
                     this.carSprite.draw(graphics, 18, endX, carY - this.colorTableA[frameCount - 355], true);
                  }
                  else if (frameCount >= 376 && frameCount < 383)
                  {
                     this.carSprite.draw(graphics, 18, endX, carY - this.colorTableB[frameCount - 376], true);
                  }
                  else if (frameCount >= 387 && frameCount < 398)
                  {
                     this.carSprite.draw(graphics, 18, endX, carY - this.colorTableA[frameCount - 387], true);
                  }
                  else if (frameCount >= 408 && frameCount < 415)
                  {
                     this.carSprite.draw(graphics, 18, endX, carY - this.colorTableB[frameCount - 408], true);
                  }
                  else if (frameCount < 435)
                  {
                     this.carSprite.draw(graphics, 18, endX, carY, true);
                  }
                  else if (frameCount < 461)
                  {
                     // colorTableC and colorTableD are indexed 0 to 25 over frames 435 to 460.
                     this.carSprite.draw(graphics, 18, endX - this.colorTableC[frameCount - 435],
                           carY - this.colorTableD[frameCount - 435], true);
                  }
                  else if (frameCount < 481)
                  {
                     // The drop starts 7 px (1792) below carY and 12 px (3072) left of endX. It
                     // closes on y 30976 over 20 frames and is held there from frame 481.
                     int from = carY + 1792;
                     int y = from + (frameCount - 461) * (30976 - from) / 20;
                     this.carSprite.draw(graphics, 18, endX - 3072, y, true);
                  }
                  else
                  {
                     this.carSprite.draw(graphics, 18, endX - 3072, 30976, true);
                  }
               }

               // Layers drawn after the sprites paint over them, so the order of these calls sets
               // what covers what.
               drawLayer(graphics, 306, frameCount, fadeAmount, 0, this.originX, this.originY);

               findSprite(414, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               // This places the sprite 18 px left of and 29 px above the marker-414 position.
               this.targetX -= 4608;
               this.targetY -= 7424;

               if (frameCount >= 160)
               {
                  if (frameCount < 229)
                  {
                     this.sideSprite.x = this.targetX;
                     this.sideSprite.y = this.targetY;
                     drawSprite(graphics, this.sideSprite, 0, 0);
                  }
                  else if (frameCount < 434)
                  {
                     drawFrame0(graphics, 1, (this.originX << 8) + this.targetX, (this.originY << 8) + this.targetY);
                  }
               }

               // Layer 309 gets a frame count relative to frame 514, which is negative before it.
               drawLayer(graphics, 309, frameCount - 514, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 308, 0, this.statsTable.getValue(2), HighScoreTable.getBest(), this.originX, this.originY);

               findSprite(403, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;

               if (frameCount >= 269)
               {
                  if (frameCount < 277)
                  {
                     this.sideSprite.x = this.targetX - 3072;
                     this.sideSprite.y = this.targetY - 7168;
                     this.sideSprite.frame = 0;
                     this.sideSprite.state = 0;
                     drawSprite(graphics, this.sideSprite, 0, 0);
                  }
                  else if (frameCount < 305)
                  {
                     // Progress is a 16.16 fraction of the 28-frame hop. It is 0 at frame 277 and
                     // 27 * 65536 / 28 = 63195 at frame 304, so it never quite reaches 65536.
                     long progress = (frameCount - 277 << 16) / 28;
                     interpolateInt(this.intGrid, 0, progress, this.targetX - 3072, this.targetY - 7168);
                     int palette = pickIntIndex(this.intGrid, 0, progress);
                     // A negative result from pickIntIndex is used by its magnitude as the
                     // palette.
                     if (palette < 0)
                     {
                        palette = -palette;
                     }
                     this.sideSprite.x = this.outX;
                     this.sideSprite.y = this.outY;
                     this.sideSprite.frame = palette;
                     this.sideSprite.state = 0;
                     drawSprite(graphics, this.sideSprite, 0, 0);
                  }
                  else if (frameCount < 300)
                  {
                     this.sideSprite.x = this.targetX - 4352;
                     this.sideSprite.y = this.targetY - 7168;
                     this.sideSprite.frame = 0;
                     this.sideSprite.state = 0;
                     this.sideSprite.facingLeft = false;
                     drawSprite(graphics, this.sideSprite, 0, 0);
                  }
                  else if (frameCount < 514)
                  {
                     int anchorX = TextCache.getFrames(8)[0].anchorX;
                     int anchorY = TextCache.getFrames(8)[0].anchorY;
                     int x = this.targetX - 2304;
                     int y = this.targetY - 6144;
                     drawSprite(graphics, TextCache.getFrames(8), 0, (this.originX << 8) + x - (anchorX << 8),
                           (this.originY << 8) + y - (anchorY << 8));
                     // The anchor is in pixels, so it is shifted to 8.8 before it is combined with
                     // x and y.
                     int partX = x - (TextCache.getFrames(8)[1].anchorX + 2 << 8);
                     int partY = y + (TextCache.getFrames(8)[1].anchorY - anchorY / 2 << 8);
                     drawSprite(graphics, TextCache.getFrames(8), 1, (this.originX << 8) + partX, (this.originY << 8) + partY);
                  }
               }

               if (frameCount < 519)
               {
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getHead(), this.gameState.getTail());
               }
               break;
            }

         case 2:
            {
               frameIndex = 203;
               drawLayer(graphics, 305, fadeAmount, 0, 0, this.originX, this.originY);

               if (frameCount >= 49)
               {
                  drawLayer(graphics, 307, 0, 0, 0, this.originX, this.originY);
               }

               findSprite(403, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               if (frameCount >= 46)
               {
                  if (frameCount < 61)
                  {
                     this.bird.draw(graphics, 12, this.targetX, this.targetY, true);
                  }
                  else if (frameCount < 69)
                  {
                     this.bird.draw(graphics, 9, this.targetX, this.targetY, true);
                  }
                  else
                  {
                     this.bird.draw(graphics, 10, this.targetX, this.targetY, true);
                  }
               }

               findSprite(401, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               if (frameCount >= 46)
               {
                  this.player.draw(graphics, 0, this.targetX, this.targetY, false);
               }

               findSprite(414, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               if (frameCount >= 50)
               {
                  this.carSprite.draw(graphics, 2, this.targetX, this.targetY, true);
               }

               drawLayer(graphics, 306, frameCount, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 309, frameCount - 193, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 308, 0, this.statsTable.getValue(2), HighScoreTable.getBest(), this.originX, this.originY);

               findSprite(403, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               if (frameCount >= 69 && frameCount < 198)
               {
                  int anchorX = TextCache.getFrames(8)[0].anchorX;
                  int anchorY = TextCache.getFrames(8)[0].anchorY;
                  int x = this.targetX - 2304;
                  int y = this.targetY - 6144;
                  drawSprite(graphics, TextCache.getFrames(8), 0, (this.originX << 8) + x - (anchorX << 8),
                        (this.originY << 8) + y - (anchorY << 8));
                  int partX = x - (TextCache.getFrames(8)[2].anchorX + 2 << 8);
                  int partY = y + (TextCache.getFrames(8)[2].anchorY - anchorY / 2 << 8);
                  drawSprite(graphics, TextCache.getFrames(8), 2, (this.originX << 8) + partX, (this.originY << 8) + partY);
               }

               if (frameCount < 198)
               {
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getHead(), this.gameState.getTail());
               }
               break;
            }

         case 3:
            {
               frameIndex = 365;
               drawLayer(graphics, 305, fadeAmount, 0, 0, this.originX, this.originY);

               // flight path, interpolated between waypoints
               int shipX;
               int shipY;
               if (frameCount < 31)
               {
                  shipX = 528;
                  shipY = -5028;
               }
               else if (frameCount < 112)
               {
                  // Each segment interpolates linearly in 8.8 from one waypoint to the next over
                  // its own frame count (81, 63, 77, 46, 17). The y difference in the 175 to 251
                  // segment and the x difference in the 298 to 314 segment are zero.
                  int fromX = 528;
                  shipX = fromX + (frameCount - 31) * (3168 - fromX) / 81;
                  int fromY = -5028;
                  shipY = fromY + (frameCount - 31) * (13577 - fromY) / 81;
               }
               else if (frameCount < 175)
               {
                  int fromX = 3168;
                  shipX = fromX + (frameCount - 112) * (13464 - fromX) / 63;
                  int fromY = 13577;
                  shipY = fromY + (frameCount - 112) * (6160 - fromY) / 63;
               }
               else if (frameCount < 252)
               {
                  int fromX = 13464;
                  shipX = fromX + (frameCount - 175) * (26488 - fromX) / 77;
                  int fromY = 6160;
                  shipY = fromY + (frameCount - 175) * (6160 - fromY) / 77;
               }
               else if (frameCount < 298)
               {
                  int fromX = 26488;
                  shipX = fromX + (frameCount - 252) * (33088 - fromX) / 46;
                  int fromY = 6160;
                  shipY = fromY + (frameCount - 252) * (1257 - fromY) / 46;
               }
               else if (frameCount < 315)
               {
                  int fromX = 33088;
                  shipX = fromX + (frameCount - 298) * (33088 - fromX) / 17;
                  int fromY = 1257;
                  shipY = fromY + (frameCount - 298) * (-5028 - fromY) / 17;
               }
               else
               {
                  shipX = 33088;
                  shipY = -5028;
               }

               int shipFrame = 3 & frameCount >> 3;
               if (shipFrame == 3)
               {
                  shipFrame = 1;
               }
               drawSprite(graphics, TextCache.getFrames(13), shipFrame, (this.originX << 8) + shipX, (this.originY << 8) + shipY);

               int pose = 16;
               // The rider uses pose 17 on three of every four 8-frame steps and 16 on the fourth.
               if ((3 & frameCount >> 3) != 0)
               {
                  pose++;
               }

               int riderY;
               // The rider sits 3456 (13.5 px) below the ship. From frame 298 it drops from the
               // ship's last waypoint to marker 403 over 17 frames.
               if (frameCount < 298)
               {
                  riderY = shipY + 3456;
               }
               else if (frameCount < 315)
               {
                  findSprite(403, 0);
                  int fromY = 1257 + 3456;
                  riderY = fromY + (frameCount - 298) * (this.targetY * 256 - fromY) / 17;
               }
               else
               {
                  findSprite(403, 0);
                  riderY = this.targetY * 256;
                  pose = 16;
                  // Once landed, the rider holds pose 16 until frame 330, then switches to 0.
                  if (frameCount > 330)
                  {
                     pose = 0;
                  }
               }
               this.bird.draw(graphics, pose, shipX, riderY, false);

               findSprite(401, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               if (frameCount >= 31)
               {
                  if (frameCount < 158)
                  {
                     this.player.draw(graphics, 0, this.targetX, this.targetY, false);
                  }
                  else
                  {
                     this.player.draw(graphics, 6, this.targetX, this.targetY, false);
                  }
               }

               findSprite(414, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               if (frameCount >= 31)
               {
                  this.carSprite.draw(graphics, 2, this.targetX, this.targetY, true);
               }

               drawLayer(graphics, 306, frameCount, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 309, frameCount - 355, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 308, 0, this.statsTable.getValue(2), HighScoreTable.getBest(), this.originX, this.originY);

               if (frameCount >= 105)
               {
                  if (frameCount < 172)
                  {
                     drawFrame0(graphics, 15, (this.originX << 8) + 6776, (this.originY << 8) + 20742);
                  }
                  else if (frameCount >= 189)
                  {
                     if (frameCount < 238)
                     {
                        drawFrame0(graphics, 15, (this.originX << 8) + 19448, (this.originY << 8) + 13074);
                     }
                     else if (frameCount < 291)
                     {
                        drawFrame0(graphics, 15, (this.originX << 8) + 28160, (this.originY << 8) + 13074);
                     }
                     else if (frameCount < 330)
                     {
                        drawFrame0(graphics, 15, (this.originX << 8) + 37136, (this.originY << 8) + 10560);
                     }
                  }
               }

               if (frameCount < 460)
               {
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getHead(), this.gameState.getTail());
               }
               break;
            }

         case 4:
            {
               frameIndex = 300;
               drawLayer(graphics, 305, fadeAmount, 0, 0, this.originX, this.originY);

               if (frameCount >= 49)
               {
                  if (frameCount < 225)
                  {
                     this.actionCounter = this.totalLaps;
                     drawLayer(graphics, 307, 0, 0, 0, this.originX, this.originY);
                  }
                  else
                  {
                     // After frame 225 one candle goes every 4 frames, clamped at zero. With
                     // totalLaps 10 the last one is gone at frame 265.
                     this.actionCounter = this.totalLaps - (frameCount - 225 >> 2);
                     if (this.actionCounter < 0)
                     {
                        this.actionCounter = 0;
                     }
                     drawLayer(graphics, 307, 0, 0, 0, this.originX, this.originY);
                  }
               }
               // actionCounter is nonzero only around the layer-307 draw above. It is cleared before
               // the sprites and the remaining layers.
               this.actionCounter = 0;

               findSprite(416, 0);
               this.targetX <<= 8;
               // startX and startY copy the marker-416 position before the next findSprite
               // overwrites targetX and targetY.
               this.targetY <<= 8;
               int startX = this.targetX;
               int startY = this.targetY;

               findSprite(403, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;

               if (frameCount >= 46)
               {
                  if (frameCount < 61)
                  {
                     this.bird.draw(graphics, 3, startX, startY, false);
                  }
                  else if (frameCount < 229)
                  {
                     // The walk goes from marker 416 to marker 403 over 168 frames, frames 61 to
                     // 228.
                     this.bird.x = startX + (frameCount - 61) * (this.targetX - startX) / 168;
                     this.bird.y = startY;
                     this.bird.facingLeft = false;
                     // Frame is ((x - startX) >> 10) & 3. 1024 is 4 px in 8.8, so the walk
                     // cycle advances one step per 4 px travelled; 12 px gives 3072 >> 10 = 3.
                     this.bird.frame = 3 & this.bird.x - startX >> 10;
                     this.bird.draw(graphics);
                  }
                  else if (frameCount < 255)
                  {
                     this.bird.draw(graphics, 1, this.targetX, startY, false);
                  }
                  else
                  {
                     this.bird.draw(graphics, 1, this.targetX, startY, true);
                  }
               }

               findSprite(401, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               if (frameCount >= 46)
               {
                  this.player.draw(graphics, 0, this.targetX, this.targetY, false);
               }

               findSprite(405, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               if (frameCount >= 50)
               {
                  this.carSprite.draw(graphics, 2, this.targetX, this.targetY, true);
               }

               drawLayer(graphics, 306, frameCount, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 309, frameCount - 225, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 308, 0, this.statsTable.getValue(2), HighScoreTable.getBest(), this.originX, this.originY);

               if (frameCount < 198)
               {
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getHead(), this.gameState.getTail());
               }
               break;
            }

         case 5:
            {
               frameIndex = 160;
               drawLayer(graphics, 305, fadeAmount, 0, 0, this.originX, this.originY);
               this.actionCounter = 0;

               findSprite(401, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               if (frameCount >= 46)
               {
                  this.player.draw(graphics, 0, this.targetX, this.targetY, false);
               }

               drawLayer(graphics, 306, frameCount, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 309, frameCount - 225, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 308, 0, this.statsTable.getValue(2), HighScoreTable.getBest(), this.originX, this.originY);

               if (frameCount < 160)
               {
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getHead(), this.gameState.getTail());
               }
               break;
            }

         default:
            break;
      }

      // restore back to old clip frame
      graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

      return frameIndex;
   }

   /**
    * Runs the timed steps for the command ids handled here. It returns 5 once the level has been
    * reset, otherwise 0.
    */
   private int handleCommand(Graphics g, int currentFrame, int millis) {
      int limit = 124;
      int result = 0;
      // elapsed milliseconds are converted to frames at 60 per second
      switch (currentFrame) {
         case 504:
            // For example, millis 2500 gives (2500 - 500) * 60 / 1000 = 120 frames.
            drawPanel(g, (millis - 500) * 60 / 1000, millis);
            break;
         case 506:
            {
               ((GameCanvas) canvas).refresh(-1);
               break;
            }
         // Places bird, carSprite and player at their markers in 8.8 and sets up the travel step. On
         // level 3 with bossActive, an effect also starts at marker 419.
         case 507:
            {
               SoundPlayer.setMusicTrack(51);
               drawLayer(null, 310, 0, 0, 0, originX, originY);
               // These are per-step deltas in 8.8 for a 100-step move; cellWidth 50 gives 12800 /
               // 100 = 128, half a pixel per step. Minus binds tighter than the shift, so the
               // whole Y difference is shifted.
               scaleX = (cellWidth << 8) / 100;
               scaleY = (gaugeMax - gapHeight << 8) / 100;
               spriteCount = 0;
               bird.frame = 3;
               bird.facingLeft = true;
               findSprite(403, 0);
               bird.x = targetX << 8;
               bird.y = targetY << 8;
               findSprite(405, 0);
               carSprite.x = targetX << 8;
               carSprite.y = targetY << 8;
               findSprite(401, 0);
               player.x = targetX << 8;
               player.y = targetY << 8;
               if (bossActive && difficulty == 3) {
                  findSprite(419, 0);
                  addSprite(millis, targetX << 8, targetY << 8, 7, 0, 15);
               }
               break;
            }
         case 509:
            // This uses the same 60-per-second conversion as the boss screen. The reset fires once
            // (millis - 500) * 60 / 1000 exceeds 124, which is from millis 2584 onward.
            if ((millis - 500) * 60 / 1000 > limit) {
               raceStarted = false;
               exitRequested = false;
               resetLevel(millis);
               result = 5;
            }
            // The event goes out only on calls that did not reset the level.
            if (result == 0 && this.listener.hasDoneFlag(25165824)) {
               canvas.requestState(3, 0);
            }
            break;
         default:
            break;
      }
      return result;
   }

    /** Per-tick event handling while the chase runs; returns the follow-up code (0 = stay). */
    private int processEvent(Graphics graphics, int event, int delta, int time) {
        int retCode = 0;

        switch (event) {

            // ── Paint ────────────────────────────────────────────────────────────
            case 504:
                drawFrame(graphics, time, true, false);
                break;

            // ── Pause ────────────────────────────────────────────────────────────
            case 506: {
                // Pending work is flushed before the pause request is posted.
                flushPending();
                ((GameCanvas) canvas).refresh(-1);
                break;
            }

            // ── Resume ────────────────────────────────────────────────────────────
            case 507:
                // Held keys are cleared on resume, so a key released during the pause does not
                // stay held.
                keyRightHeld = false;
                keyLeftHeld = false;
                keyDownHeld = false;
                keyUpHeld = false;
                if (this.listener != null) {
                    this.listener.reset();
                }
                SoundPlayer.setMusicTrack(51);
                break;

            // ── Main loop ────────────────────────────────────────────────────────
            case 509:
                // This check comes first and returns 0 at once, so nothing else runs on the tick
                // the flag is seen.
                if (this.listener.hasDoneFlag(0x01800000)) {
                    canvas.requestState(3, 0);
                    return 0;
                }
                processInput(time);
                updatePlayer(delta, time);
                if (frameSet != null) {
                    updateBrake(time);
                    updateFuel(time);
                }
                update(time);
                updateSpawns(time);
                drawLayer(null, 304, time, statsTable.getValue(2), HighScoreTable.getBest(), originX, originY);
                // all laps completed
                if (actionCounter >= totalLaps) {
                    gear = 1;
                    retCode = 7;
                }
                int playerIndex = findPlayerIndex();
                if (playerIndex >= 0) {
                    gear = 4;
                    retCode = 6;
                }
                if (frameSet == null) {
                    // time limit reached before all laps were done
                    if (time >= 90000 && actionCounter < totalLaps) {
                        gear = 5;
                        bonusScore = 0;
                        bonusTime = 90000;
                        retCode = 7;
                    }
                } else {
                    if (!chaseDisabled) {
                        for (int i = 0; i < spriteCount; i++) {
                            Sprite2 spr = menuItems[i];
                            switch (spr.state) {
                                case 4:
                                    // Bit 2 of cheatFlags turns off every failure from sprites and
                                    // the car.
                                    if (player.intersects(spr) && (canvas.cheatFlags & 2) == 0) {
                                        spr.startTime = time;
                                        spr.state = 6;
                                        // Either way the sprite moves to state 6, so it is hit
                                        // only once. Only a state-4 sprite met by attack animation
                                        // 12 while not flipped causes no failure.
                                        if (!player.facingLeft && player.frame == 12) {
                                            // the player's attack facing this way lets it pass
                                        } else {
                                            gear = 3;
                                            retCode = 6;
                                        }
                                    }
                                    break;
                                case 5:
                                    if (player.intersects(spr) && (canvas.cheatFlags & 2) == 0) {
                                        spr.startTime = time;
                                        spr.state = 6;
                                        // Here the pass needs the opposite facing: flipped with
                                        // animation 12.
                                        if (player.facingLeft && player.frame == 12) {
                                            // the player's attack facing this way lets it pass
                                        } else {
                                            gear = 3;
                                            retCode = 6;
                                        }
                                    }
                                    break;
                                case 11:
                                case 12:
                                case 13:
                                    if (player.intersects(spr) && spr.frame < 3 && (canvas.cheatFlags & 2) == 0) {
                                        gear = 3;
                                        retCode = 6;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // player caught by the car; its box is widened for animations 8 and 9
                    if (!isKnockedBack() && !isDying() && !chaseDisabled) {
                        int extraRight = 0;
                        if (carSprite.frame == 8 || carSprite.frame == 9) {
                            extraRight = 16;
                        }
                        // The box is widened only for this one test and is narrowed again on both
                        // branches. It must never stay widened past the test, or every later
                        // intersects call would use the larger box.
                        carSprite.boxRight += extraRight;
                        if (player.intersects(carSprite) && (canvas.cheatFlags & 2) == 0) {
                            carSprite.boxRight -= extraRight;
                            gear = 2;
                            retCode = 6;
                        } else {
                            carSprite.boxRight -= extraRight;
                        }
                    }
                    if (!isKnockedBack() && chaseDisabled && player.intersects(carSprite)) {
                        if (isDying() && !chaseDisabled) {
                            resetPlatform();
                        }
                        startKnockback();
                        updateAchievements();
                    }
                }
                updateSpeed(delta);
                break;
            default:
                break;
        }
        return retCode;
    }

    /**
     * Returns the second view timer's output, which is 0 once it has faded out.
     */
    int getCounter() {
        return fallTimerOut;
    }

    /** Fades the two view timers in or out depending on whether sprites are inside the view. */
    private void updateSpeed(int timeTick) {
        int viewHeight = SoundPlayer.getViewHeight();
        int viewX = SoundPlayer.getViewX() + originX;
        int viewY = screenHeight - viewHeight;
        int viewWidth = SoundPlayer.getViewWidth();
        // The step is scaled by the view height. For example, tick 40 with view height 64 gives 40
        // * 64 >> 8 = 10.
        int dt = timeTick * viewHeight >> 8;
        int touchBits = 0;
        // The car counts only while a chase frame set exists.
        if (frameSet != null && carSprite.isVisibleIn(true, viewX, viewY, viewWidth, viewHeight)) {
            touchBits++;
        }
        if (player.isVisibleIn(true, viewX, viewY, viewWidth, viewHeight)) {
            touchBits++;
        }
        if (menuItems != null) {
            for (int si = 0; si < spriteCount; si++) {
                if (menuItems[si].isVisibleIn(false, viewX, viewY, viewWidth, viewHeight)) {
                    touchBits++;
                }
            }
        }
        int adjDamage = touchBits;
        // the first timer always counts down
        if (0 == 0) {
            if (jumpTimer > 0) {
                jumpTimer -= dt;
                jumpTimerOut = jumpTimer;
            } else {
                jumpTimer = -1;
                jumpTimerOut = 0;
            }
        } else if (jumpTimer == -1) {
            jumpTimer = 0;
            jumpTimerOut = 0;
        } else if (jumpTimer < viewHeight) {
            jumpTimer += dt;
            jumpTimerOut = jumpTimer;
        }
        // The second timer grows while any counted sprite is inside the view and shrinks once none
        // is. Its output is what getCounter returns.
        if (adjDamage == 0) {
            if (fallTimer > 0) {
                fallTimer -= dt;
                fallTimerOut = fallTimer;
            } else {
                fallTimer = -1;
                fallTimerOut = 0;
            }
        } else if (fallTimer == -1) {
            fallTimer = 0;
            fallTimerOut = 0;
        } else if (fallTimer < viewHeight) {
            fallTimer += dt;
            fallTimerOut = fallTimer;
        }
    }

    /** Places the bird, the car and the player at the start position and clears the chase state. */
    private void resetLevel(int level) {
        // Positions are ×256 fixed point. Each findSprite call comes before the targetX/targetY
        // reads that follow it.
        findSprite(403, 0);
        bird.x = targetX << 8;
        bird.y = targetY << 8;
        bird.frame = 3;
        bird.facingLeft = true;
        savedAction = actionCounter;
        // The bird starts in state 1 only when actionCounter is 0. Otherwise it starts in state 2.
        if (savedAction == 0) {
            bird.state = 1;
        } else {
            bird.state = 2;
        }
        bird.startTime = -1;
        bird.stateElapsed = 0;
        // Sprite 405 is used for the car's start before the race has started and 402 after.
        if (!raceStarted) {
            findSprite(405, 0);
            this.carSprite.x = targetX << 8;
            this.carSprite.y = targetY << 8;
        } else {
            findSprite(402, 0);
            this.carSprite.x = targetX << 8;
            this.carSprite.y = targetY << 8;
        }
        this.carSprite.frame = 18;
        this.carSprite.facingLeft = true;
        this.carSprite.boxLeft = -24;
        // Together these give boxLeft = -28.
        this.carSprite.boxLeft -= 4;
        this.carSprite.boxTop = -7;
        this.carSprite.boxRight = -2;
        this.carSprite.boxBottom = 7;
        // player.altRight is also cleared by this chained assignment, but it is set again to -8
        // further down.
        this.carSprite.altLeft = player.altRight = 0;
        this.carSprite.state = 3;
        this.carSprite.startTime = bestTime = -1;
        this.carSprite.stateElapsed = 0;
        distance = -1;
        lastBoostTime = -1;
        findSprite(401, 0);
        player.x = targetX << 8;
        player.y = targetY << 8;
        player.frame = 0;
        player.facingLeft = false;
        player.boxLeft = -29;
        player.boxTop = -5;
        player.boxRight = -2;
        player.boxBottom = 5;
        player.altLeft = -20;
        player.altTop = 2;
        player.altRight = -8;
        player.altBottom = 16;
        pendingIndex = -1;
        focusIndex = -1;
        resetPlayer(61, player.x, player.y, level);
        setHighSpeed(false);
        fastForward = false;
        // -1 in these fields marks "not started".
        fallStartTime = -1;
        animationStartTime = -1;
        lastTime = -1;
        cameraX = -1;
        cameraY = -1;
        cameraZ = -1;
        if (bossActive && difficulty == 3) {
            findSprite(419, 0);
            addSprite(0, targetX << 8, targetY << 8, 7, 0, 15);
        }
        nextEventTime = 5000;
        elapsed = 0L;
    }

    /** Half-width (fixed point, ×256) of an event-table object of the given type. */
    private int getTypeWidth(int type, int size) {
        // The default is 8 units. Types 210-217 and 220-221 use 10 units (2560). Types 240-243
        // take their width from the entry's size field.
        int w = 2048;
        switch (type) {
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217:
                w = 2560;
                break;
            case 220:
            case 221:
                w = 2560;
                break;
            case 240:
            case 241:
            case 242:
            case 243:
                w = size << 8;
                break;
            default:
                break;
        }
        return w;
    }

    /** Index of the event-table entry of type 240-243 near (x, y), or -1. */
    private int computeA(int x, int y) {
        // The event table holds four shorts per entry: x, y, size, type, with x and y in whole
        // units. The returned value is the index of the entry's first short, not an entry number.
        for (int i = 0; i < eventTable.length; i += 4) {
            short word3 = eventTable[i + 3];
            int px = eventTable[i + 0] << 8;
            int py = eventTable[i + 1] << 8;

            int dx = x - px;
            if (dx < 0) dx = -dx;
            int dy = y - py;
            if (dy < 0) dy = -dy;

            switch (word3) {
                case 0xF0:
                case 0xF1:
                case 0xF2:
                case 0xF3:
                    // dy < 768 means within 3 units vertically.
                    if (dx < getTypeWidth(word3, eventTable[i + 2]) && dy < 768) return i;
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    /** Index of the event-table entry of type 212, 213, 216, 217 or 221 near (x, y), or -1. */
    private int computeB(int x, int y) {
        for (int i = 0; i < eventTable.length; i += 4) {
            short word3 = eventTable[i + 3];
            int px = eventTable[i + 0] << 8;
            int py = eventTable[i + 1] << 8;

            int dx = x - px;
            if (dx < 0) dx = -dx;
            int dy = y - py;
            if (dy < 0) dy = -dy;

            switch (word3) {
                case 0xD4:
                case 0xD5:
                case 0xD8:
                case 0xD9:
                    if (dx < 2560 && dy < 768) return i;
                    break;
                case 0xDD:
                    if (dx < 2560 && dy < 768) return i;
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    /** Index of the event-table entry of type 210, 211, 214, 215 or 220 near (x, y), or -1. */
    private int computeC(int x, int y) {
        for (int i = 0; i < eventTable.length; i += 4) {
            short word3 = eventTable[i + 3];
            int px = eventTable[i + 0] << 8;
            int py = eventTable[i + 1] << 8;

            int dx = x - px;
            if (dx < 0) dx = -dx;
            int dy = y - py;
            if (dy < 0) dy = -dy;

            switch (word3) {
                case 0xD2:
                case 0xD3:
                case 0xD6:
                case 0xD7:
                    if (dx < 2560 && dy < 768) return i;
                    break;
                case 0xDC:
                    if (dx < 2560 && dy < 768) return i;
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Index of the first directional event-table entry on row {@code y} that lies between
     * {@code x1} and {@code x2} in the direction its type faces, or -1.
     */
    private int findHazardAt(int x1, int x2, int y) {
        for (int i = 0; i < eventTable.length; i += 4) {
            short word3 = eventTable[i + 3];
            int px = eventTable[i + 0] << 8;
            int dy = y - (eventTable[i + 1] << 8);
            if (dy < 0) dy = -dy;

            // Only entries within 3 units of row y are tested, and x1/x2 must be in the same ×256
            // scale as px.
            if (dy < 768) {
                switch (word3) {
                    case 0xC9:
                    case 0xCB:
                    case 0xCD:
                    case 0xCF:
                    case 0xE8:
                    case 0xEA:
                        // These types match only when x1 >= px >= x2. The opposite group below
                        // needs x1 <= px <= x2.
                        if (x1 >= px && x2 <= px) return i;
                        break;
                    case 0xCA:
                    case 0xCC:
                    case 0xCE:
                    case 0xE9:
                    case 0xEB:
                        if (x1 <= px && x2 >= px) return i;
                        break;
                    default:
                        break;
                }
            }
        }
        return -1;
    }

    /** Draws the fall animation started at {@code fallStartTime} at column {@code fallStartX}. */
    private void drawFallEffect(Graphics g, int timeTick) {
        // wf counts 60-per-second frames since the fall began. After 1000 ms, wf = 60, which gives
        // frames 0 over 8.
        int wf = (timeTick - fallStartTime) * 60 / 1000;
        if (fallStartTime != -1) {
            int frameIdx = -1;
            int frameIdx2 = -1;
            int extraY = 0;
            // From frame 85 on (about 1417 ms), the effect is switched off. Nothing is drawn on
            // that frame, since both indices stay -1.
            if (wf >= 85) {
                fallStartTime = -1;
            } else if (wf >= 74) {
                frameIdx2 = 8;
                extraY = -96 + (wf - 49) * 6;
            } else if (wf >= 61) {
                frameIdx = 0;
                frameIdx2 = 8;
                extraY = -96 + (wf - 49) * 6;
            } else if (wf >= 49) {
                frameIdx = 1;
                frameIdx2 = 8;
                extraY = -96 + (wf - 49) * 6;
            } else if (wf >= 37) {
                frameIdx = 1;
                frameIdx2 = 7;
                extraY = -108;
                if (wf >= 43) {
                    extraY += 4;
                }
                if (wf >= 45) {
                    extraY += 4;
                }
                if (wf >= 47) {
                    extraY += 4;
                }
            } else if (wf >= 29) {
                frameIdx = 1;
                frameIdx2 = 6;
                extraY = -108;
            } else if (wf >= 19) {
                frameIdx = 2;
                frameIdx2 = 5;
                extraY = -96;
                if (wf >= 25) {
                    extraY -= 4;
                }
            } else if (wf >= 12) {
                frameIdx = 3;
            } else if (wf >= 6) {
                frameIdx = 4;
            } else {
                frameIdx = 0;
            }
            int speed = extraY / 6;
            // bottom layer
            if (frameIdx2 != -1) {
                drawFrame1(g, frameIdx2, fallStartX, 51200);
            }
            // top layer
            if (frameIdx != -1) {
                drawFrame1(g, frameIdx, fallStartX, 51200);
            }
        }
    }

    /** Draws the whole scene; {@code playerOnTop} paints the player after the foreground. */
    private void drawFrame(Graphics graphics, int time, boolean showCar, boolean playerOnTop) {
        int frame = time * 60 / 1000;
        byte shakeY = 0;
        byte shakeX = 0;
        if (activeFrames != null) {
            int step = (time - animStart) * 60 / 1000;
            // activeFrames holds (x, y) shake pairs, one pair per frame at 60 frames per second.
            // Playback ends once the next pair would fall past the array's end.
            if (2 * step + 1 >= activeFrames.length) {
                activeFrames = null;
                baseY = 0;
            } else {
                shakeX = activeFrames[2 * step + 0];
                shakeY = activeFrames[2 * step + 1];
                // baseY follows the shake so that the marker drawn later shakes with the scene.
                baseY = shakeY;
            }
        } else {
            baseY = 0;
        }
        drawLayer(graphics, 305, 999999, shakeX, shakeY, originX, originY);
        drawLayer(graphics, 307, time, 0, playerOnTop ? 1 : 0, originX, originY);
        if (frameSet != null) {
            drawPointer(graphics);
            if (showCar) {
                carSprite.draw(graphics);
                if (carSprite.state == 81) {
                    int offsetX = 1024;
                    int offsetY = 4352;
                    if (!carSprite.facingLeft) {
                        offsetX = -offsetX;
                    }
                    drawFrame0(graphics, 2, carSprite.x + offsetX, carSprite.y - offsetY);
                }
            }
        }
        // The player is drawn after the foreground only when playerOnTop is set. Otherwise the
        // foreground covers it.
        if (playerOnTop) {
            drawSpawned(graphics);
            player.draw(graphics);
        } else {
            player.draw(graphics);
            drawSpawned(graphics);
        }
        // collision boxes
        if ((canvas.cheatFlags & 1) != 0) {
            if (player.frame == 12) {
                drawSpriteAlt(player, graphics);
            }
            drawSpriteFlipped(player, graphics);
            drawSpriteFlipped(carSprite, graphics);
            if (difficulty == 1) {
                drawSpriteFlipped(bossTop, graphics);
                drawSpriteFlipped(bossBottom, graphics);
            }
            drawSpriteFlipped(pickupA, graphics);
            drawSpriteFlipped(bannerSprite, graphics);
        }
        drawFallEffect(graphics, time);
        drawLayer(graphics, 306, frame + 999999, time, 0, originX, originY);
        if (raceStarted && findSprite(412, 0) >= 0) {
            // Since + binds tighter than <<, this is (originX + targetX) << 8 and (originY +
            // targetY + baseY) << 8, the same ×256 fixed point the sprites use.
            drawFrame0(graphics, 2, originX + targetX << 8, originY + targetY + baseY << 8);
        }
        drawLayer(graphics, 309, 999999, time, playerOnTop ? 1 : 0, originX, originY);
        if (showCar) {
            drawBackSprites(graphics);
        } else {
            drawFrontSprites(graphics);
        }
        drawLayer(graphics, 308, 0, statsTable.getValue(2), HighScoreTable.getBest(), originX, originY);
    }

    /** Event handling while the player's failure is played out; returns the follow-up code. */
    private int processFailEvent(Graphics graphics, int event, int delta, int time) {
        // Failures last 7000 ms. Gears 2 and 3, and gear 4 with nothing caught, cut this to 3000
        // ms.
        int duration = 7000;
        int result = 0;
        switch (event) {
            case 504:
                activeFrames = null;
                drawFrame(graphics, time, true, true);
                break;
            case 506: {
                ((GameCanvas) canvas).refresh(-1);
                break;
            }
            case 507:
                SoundPlayer.setMusicTrack(51);
                pendingIndex = -1;
                setHighSpeed(false);
                fastForward = false;
                // The start height is saved here because the gear-2 parabola is measured from it.
                this.player.startY = this.player.y;
                playSound((byte) 14);
                Platform.playSfx(250);
                keyRightHeld = false;
                keyLeftHeld = false;
                keyDownHeld = false;
                keyUpHeld = false;
                break;
            case 509:
                switch (gear) {
                    case 2:
                        // thrown up and falling down a parabola
                        this.player.y = this.player.startY + ((time - 500) * (time - 500) - 250000) / 70;
                        duration -= 4000;
                        // The four poses cycle every 360 ms, 90 ms each.
                        switch (time / 90 & 3) {
                            case 0:
                                this.player.frame = 14;
                                this.player.facingLeft = false;
                                break;
                            case 1:
                                this.player.frame = 15;
                                this.player.facingLeft = false;
                                break;
                            case 2:
                                this.player.frame = 15;
                                this.player.facingLeft = true;
                                break;
                            case 3:
                                this.player.frame = 14;
                                this.player.facingLeft = true;
                                break;
                            default:
                                break;
                        }
                        if (this.player.y > screenHeight << 8 && fallStartTime == -1) {
                            fallStartTime = time;
                            fallStartX = this.player.x;
                        }
                        break;
                    case 3:
                        duration -= 4000;
                        switch (time / 90 & 3) {
                            case 0:
                                this.player.frame = 14;
                                this.player.facingLeft = false;
                                break;
                            case 1:
                                this.player.frame = 15;
                                this.player.facingLeft = false;
                                break;
                            case 2:
                                this.player.frame = 15;
                                this.player.facingLeft = true;
                                break;
                            case 3:
                                this.player.frame = 14;
                                this.player.facingLeft = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4: {
                        int playerIndex = findPlayerIndex();
                        if (playerIndex >= 0) {
                            setSpriteAnchor(playerIndex, time);
                        } else {
                            duration -= 4000;
                        }
                        if (time < 2000) {
                            int spin = time / 90 & 3;
                            // Over the last 500 ms of the spin, a caught player is held in pose 3.
                            if (time > 1500 && playerIndex >= 0) {
                                spin = 3;
                            }
                            switch (spin) {
                                case 0:
                                    this.player.frame = 14;
                                    this.player.facingLeft = false;
                                    break;
                                case 1:
                                    this.player.frame = 15;
                                    this.player.facingLeft = false;
                                    break;
                                case 2:
                                    this.player.frame = 15;
                                    this.player.facingLeft = true;
                                    break;
                                case 3:
                                    this.player.frame = 14;
                                    this.player.facingLeft = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        int catchX = findPlayerX();
                        // screenWidth << 7 is half the screen width in ×256 fixed point, so bird
                        // and player are placed toward the middle. The offsets 5120 and 11520 are
                        // 20 and 45 units.
                        if (catchX > screenWidth << 7) {
                            bird.facingLeft = true;
                            bird.x = catchX - 5120;
                            this.player.facingLeft = false;
                            this.player.x = catchX - 11520;
                        } else {
                            bird.facingLeft = false;
                            bird.x = catchX + 5120;
                            this.player.facingLeft = true;
                            this.player.x = catchX + 11520;
                        }
                        Sprite2 caught = this.player;
                        bird.y = 48896;
                        caught.y = 48896;
                        this.player.frame = 9;
                        // The bird alternates its animation every 256 ms. Slot 4, and every slot
                        // from 11 on, falls to the default animation 8.
                        switch (time - 2000 >> 8) {
                            case 0:
                            case 2:
                            case 5:
                            case 7:
                            case 9:
                                bird.frame = 6;
                                break;
                            case 1:
                            case 3:
                            case 6:
                            case 8:
                            case 10:
                                bird.frame = 7;
                                break;
                            default:
                                bird.frame = 8;
                                break;
                        }
                        break;
                    }
                    case 5:
                        setHighSpeed(false);
                        break;
                    default:
                        break;
                }
                if (time > duration) {
                    result = 8;
                    flagI = false;
                    // Slot 3 of statsTable is taken as the remaining count. When it is used up,
                    // the next state is 11 if gameState is locked and 13 if not.
                    if (statsTable.getValue(3) <= 0) {
                        endGame();
                        nextState = 11;
                        if (gameState.isLocked()) {
                            nextState = 11;
                        }
                        if (!gameState.isLocked()) {
                            nextState = 13;
                        }
                    } else {
                        // Bit 4 of cheatFlags keeps the count from dropping.
                        if ((canvas.cheatFlags & 4) == 0) {
                            statsTable.decrement(3);
                        }
                        nextState = 4;
                    }
                }
                // The flag is checked only when no result was produced this tick, so a finished
                // failure still returns 8.
                if (result == 0 && this.listener.hasDoneFlag(0x01800000)) {
                    canvas.requestState(3, 0);
                }
                break;
            default:
                break;
        }
        return result;
    }

    /** Draws the scene and, when there is no chase, the level result text. */
    private void drawGameOver(Graphics g, int timeTick) {
        drawFrame(g, timeTick, true, true);
        if (frameSet == null) {
            String levelEndText = SoundPlayer.getString(108);
            // Text 108 is shown when all laps are done and text 109 when they are not.
            if (actionCounter < totalLaps) {
                levelEndText = SoundPlayer.getString(109);
            }
            TextFont font = getFont(9);
            int lw = Session.getInstance().stringWidth(levelEndText, font);
            // (screenWidth - lw) >> 1 centres the text, because - binds tighter than >>.
            int lx = screenWidth - lw >> 1;
            int lineHeight = Session.getInstance().format(font);
            int ly = 86 + (lineHeight + 2) + originY;
            drawShadowText(g, levelEndText, 9, lx, ly);

            String boostInfo;
            if (bonusScore > 0) {
                boostInfo = SoundPlayer.getString(110) + ": " + bonusScore + "(";
            } else {
                boostInfo = SoundPlayer.getString(111);
            }
            TextFont font2 = getFont(6);
            int w2 = Session.getInstance().stringWidth(boostInfo, font2);
            drawText(g, boostInfo, font2, screenWidth - w2 >> 1, ly + (lineHeight + 2));
        }
    }

    // ── 更新逻辑 ──────────────────────────────────────────────

    /** 过关动画事件：504 绘制，506 返回，507 进入，509 逐帧更新 */
    private int processEvent2(Graphics g, int op, int frame, int param) {
        // Ends once param passes 5000; difficulty 4 lowers this to 0 when the companion reaches
        // its target, so the end check below passes on that same update.
        int yTarget = 5000;
        int rc = 0;

        switch (op) {
            case 507:
                SoundPlayer.setMusicTrack(51);
                this.playStepSound(true);
                this.pendingIndex = -1;
                this.setHighSpeed(false);
                this.fastForward = false;

                if (this.findSprite(406, 0) >= 0) {
                    this.bird.x = this.targetX << 8;
                }

                this.bird.frame = 5;
                this.bird.facingLeft = true;
                this.player.startY = this.player.y;

                this.keyRightHeld = false;
                this.keyLeftHeld = false;
                this.keyDownHeld = false;
                this.keyUpHeld = false;
                break;

            case 506:
                ((GameCanvas) this.canvas).refresh(-1);
                break;

            case 504:
                this.activeFrames = null;
                this.drawGameOver(g, param);
                break;

            case 509:
                // 按当前档位播放不同的过关动画
                switch (this.difficulty) {
                    case 3:
                        // Sprite positions are in 1/256-pixel units, so this puts carSprite 1000
                        // px above the origin.
                        this.carSprite.y = -256000;

                        if (param < 1000) {
                            // 开始阶段：把玩家和同伴放到起始位置
                            this.findSprite(417, 0);
                            this.player.x = this.targetX << 8;
                            this.player.y = this.targetY << 8;
                            this.player.startY = this.player.y;

                            // 5120 is 20 px, so the companion starts 20 px to the side of the
                            // player.
                            this.bird.x = this.player.x + 5120;
                            this.bird.frame = 0;
                            this.bird.facingLeft = true;
                        } else if (this.player.y > this.bird.y) {
                            // 玩家向上跳，每 8 步为一个周期
                            int frame2 = (param - 1000) * 60 / 1000;
                            // Clamps to 0 because param may still be just under 1000 on the first
                            // update of this branch.
                            if (frame2 <  0) frame2 = 0;
                            int gap = frame2 >>  3;
                            int step = frame2 - (gap << 3);

                            // Multiplication binds before the shift, so each full cycle raises the
                            // player 5 px. At cycle 3 that is 15 px (3840).
                            this.player.y = this.player.startY - ( 5*gap << 8);
                            // 周期内的起跳高度分三级
                            if (step < 2) {
                                this.player.y -= (step << 8);
                            } else if (step == 2) {
                                this.player.y -= 768;
                            } else {
                                this.player.y -= 1280;
                            }
                            // 每个周期换一次朝向
                            this.player.facingLeft = (frame2 >> 3 & 1) == 1;
                            this.player.frame = 16;
                        } else {
                            // 到达同伴高度
                            this.player.y = this.bird.y;
                            this.player.frame = 6;
                            this.bird.frame = -5;
                        }
                        break;

                    case 4:
                        this.bird.facingLeft = true;
                        this.findSprite(416, 0);

                        // Puts the target on the same 1/256 scale as bird.x for the comparison and
                        // snap below.
                        this.targetX <<= 8;
                        this.targetY <<= 8;

                        // 同伴向目标移动
                        this.bird.x = this.bird.x - (frame << 3);
                        // Gap in 4-px units. At 40 px (10240) this is 10, so frame becomes 2,
                        // cycling 0-3 every 4 px.
                        int dx = (this.targetX - this.bird.x) >> 10;
                        this.bird.frame = dx & 3;

                        // 到达目标后停住，并立即允许结束
                        if (this.bird.x < this.targetX) {
                            yTarget = 0;
                            this.bird.x = this.targetX;
                        }
                        break;
                }

                // 动画结束：决定下一个状态
                if (param > yTarget) {
                    if (this.gameState.isLocked()) {
                        // Stat 0 reaching 15 ends with result state 10 in locked mode and 12
                        // otherwise. penalty keeps that mode's state for onPlayEvent to use when a
                        // cap is hit.
                        if (this.statsTable.getValue(0) >= 15) {
                            this.endGame();
                            this.nextState = 10;
                        } else if (!this.isHardTier(this.convertSpeed(this.statsTable.getValue(1) + 1))) {
                            if (this.isHardTier(this.difficulty)) {
                                this.nextState = 9;
                            } else {
                                this.setResult(3);
                                this.nextState = 2;
                            }
                        } else {
                            this.setResult(3);
                            this.nextState = 2;
                            if (!this.bossActive) {
                                this.nextState = 9;
                            }
                        }
                        this.penalty = 9;
                    }
                    if (!this.gameState.isLocked()) {
                        if (this.statsTable.getValue(0) >= 15) {
                            this.endGame();
                            this.nextState = 12;
                        } else {
                            this.setResult(3);
                            this.nextState = 2;
                        }
                        this.penalty = 12;
                    }
                    // Lets onPlayEvent run the progress settlement once for this clear.
                    this.flagI = true;
                    return 8;
                }

                if (rc == 0 && this.listener.hasDoneFlag(25165824)) {
                    this.canvas.requestState(3, 0);
                }
                break;
        }
        return rc;
    }

    // ── 辅助工具 ──────────────────────────────────────────────

    /**
     * 由进度值换算统计项 0
     */
    private int convertSpeedRaw(int rawValue) {
        // Locked: level / 5, so 14 gives 2. Otherwise levels 0-2 give 0, 3-7 give 1, and from 8 on
        // (level - 2) / 3 applies: 8 gives 2, 11 gives 3.
        int result = 0;

        if (this.gameState.isLocked()) {
            // 周期模式：每 5 级加一
            result = rawValue / 5;
        }

        if (!this.gameState.isLocked()) {
            // 渐进模式：初始 0-2，阶梯提升
            if (rawValue < 3) {
                result = 0;
            } else if (rawValue < 8) {
                result = 1;
            } else {
                result = (rawValue - 2) / 3;
            }
        }

        return result;
    }

    /**
     * convertSpeedRaw 的反向换算
     */
    private int convertSpeedAlt(int stat) {
        // Returns the lowest level that convertSpeedRaw maps to stat. Unlocked, 1 gives 3 and 3
        // gives 11; locked, stat * 5.
        int result = 0;

        if (this.gameState.isLocked()) {
            // 周期模式：stat * 5
            result = stat * 5;
        }

        if (!this.gameState.isLocked()) {
            // 渐进模式：初始 0-2，阶梯提升
            if (stat == 0) {
                result = 0;
            } else if (stat == 1) {
                result = 3;
            } else {
                result = stat * 3 + 2;
            }
        }

        return result;
    }

    /**
     * 由进度值换算档位（1-5）
     */
    private int convertSpeed(int level) {
        // Locked mode repeats the tier order 1, 2, 4, 3, 5 every five levels. Unlocked mode only
        // yields tiers 1-3: levels 0-2 give 1-3, 3-4 give 1-2, 5-7 give 1-3, and from 8 on they
        // cycle (8 gives 1, 10 gives 3).
        int rawResult = 1;

        if (this.gameState.isLocked()) {
            // 周期模式——5 阶段循环
            int phase = level % 5;
            switch (phase) {
                case 0: rawResult = 1; break;
                case 1: rawResult = 2; break;
                case 2: rawResult = 4; break;
                case 3: rawResult = 3; break;
                case 4: rawResult = 5; break;
            }
        }

        if (!this.gameState.isLocked()) {
            // 渐进模式
            if (level < 3) {
                rawResult = level + 1;
            } else if (level < 5) {
                rawResult = level - 2;
            } else if (level < 8) {
                rawResult = level - 4;
            } else {
                rawResult = (level - 2) % 3 + 1;
            }
        }

        return rawResult;
    }

    /**
     * 判断高难档位
     */
    private boolean isHardTier(int level) {
        // Only tier 5 counts, and convertSpeed returns 5 only in locked mode.
        return level > 4;
    }

    /**
     * 提交当前成绩
     */
    void endGame() {
        HighScoreTable.begin();
        HighScoreTable.show(
                this.statsTable.getValue(2),
                this.statsTable.getValue(0),
                this.statsTable.getValue(1),
                this.gameState.isDirty(),
                this.gameState.isLocked());
        HighScoreTable.end();
    }

    /**
     * 过关后的渐黑与进度结算
     */
    private int onPlayEvent(Graphics g, int op, int param) {
        int rc = 0;

        switch (op) {
            case 504: {
                this.drawFrame(g, param + 999999, this.gear != 4, true);
                // 自上而下渐黑
                g.setColor(0x000000);
                // The black band grows 1 px for every 2 units of param and is clamped to the
                // screen height.
                int overlayH = param >> 1;
                g.fillRect(this.originX, 0, this.screenWidth,
                    overlayH > this.screenHeight ? this.screenHeight : overlayH);
                break;
            }

            case 509: {
                // Subtraction binds before the shift, so this is (param - 500) / 2. Settlement
                // runs 500 units after the band covers the screen, and the music stops at that
                // covering point.
                int yOut = param - 500 >> 1;
                int halfUp = param >> 1;
                if (halfUp > this.screenHeight) {
                    SoundPlayer.setMusicTrack(-1);
                }
                if (yOut > this.screenHeight) {
                    if (this.nextState == 2 || this.nextState == 9 ||
                        this.nextState == 10 || this.nextState == 11 ||
                        this.nextState == 12 || this.nextState == 13) {
                        this.drawLayer(null, 0x12f, 0, 0, 0,
                            this.originX, this.originY);
                    }
                    // 结算一次过关进度
                    if (this.flagI) {
                        this.flagI = false;
                        this.statsTable.increment(1);

                        // 等级封顶到 46
                        if (!this.gameState.isLocked() && this.statsTable.getValue(1) >= 47) {
                            this.redrawPending = true;
                            this.statsTable.setValue(1, 46);
                        }

                        // 周期模式下，Boss 未出现时跳过第 5 档
                        if (this.gameState.isLocked() && 5 ==
                            this.convertSpeed(this.statsTable.getValue(1)) &&
                            !this.bossActive) {
                            // Moves one more level so that tier 5 is skipped whenever no boss is
                            // active.
                            this.statsTable.increment(1);
                        }

                        this.statsTable.setValue(0, this.convertSpeedRaw(this.statsTable.getValue(1)));

                        // 封顶到 14
                        if (this.gameState.isLocked() && this.statsTable.getValue(0) >= 15) {
                            this.redrawPending = true;
                            this.statsTable.setValue(0, 14);
                        }

                        // 记录最好成绩
                        if (!this.gameState.isLocked()) {
                            this.gameState.setLimit(this.statsTable.getValue(1));
                            if (this.gameState.getLimit() > this.gameState.getPosition()) {
                                this.gameState.setPosition(this.gameState.getLimit());
                                this.assetsLoaded = true;
                            }
                        } else {
                            this.gameState.setCount(this.statsTable.getValue(0));
                            if (this.gameState.getCount() > this.gameState.getOffset()) {
                                this.gameState.setOffset(this.gameState.getCount());
                                this.assetsLoaded = true;
                            }
                        }

                        // Takes the tier from the settled level, so the next round uses the
                        // skipped or capped value.
                        this.difficulty = this.convertSpeed(this.statsTable.getValue(1));
                        this.actionCounter = 0;
                        this.commitLevelState();
                        if (this.redrawPending) {
                            // Once a cap is reached, the state chosen earlier is replaced by the
                            // mode's penalty state, 9 or 12.
                            this.nextState = this.penalty;
                        }
                    }

                    if (this.nextState == 2) {
                        this.drawLayer(null, 0x12d, 0, 0, 0,
                            this.originX, this.originY);
                    }

                    // States 9-13 are handed to setResult, and the screen itself returns 2.
                    if (this.nextState == 9 || this.nextState == 10 ||
                        this.nextState == 11 || this.nextState == 12 ||
                        this.nextState == 13) {
                        this.prepare();
                        this.setResult(this.nextState);
                        this.nextState = 2;
                    }

                    TextCache.releaseUnused();
                    rc = this.nextState;
                }

                // Input is polled only until the black band fills the screen.
                if (rc == 0 && halfUp <= this.screenHeight) {
                    if (this.listener.hasDoneFlag(25165824)) {
                        this.canvas.requestState(3, 0);
                    }
                }
                break;
            }

            case 507:
                SoundPlayer.setMusicTrack(51);
                break;

            default:
                break;
        }
        return rc;
    }

    /**
     * 通关或创新纪录时提交成绩
     */
    private void commitLevelState() {
        // A new best (assetsLoaded) sends action 64 unless paused. Reaching a cap (redrawPending)
        // shows the result. Both can happen in one call.
        if (this.redrawPending && this.assetsLoaded) {
            if (!this.checkPaused()) {
                this.canvas.showMessageIds(64, 66, 2000);
            }
            this.endGame();
        } else if (this.redrawPending) {
            this.endGame();
        } else if (this.assetsLoaded && !this.checkPaused()) {
            this.canvas.showMessageIds(64, 66, 2000);
        }
    }

    /**
     * 截图界面的事件处理
     */
    private int onPauseEvent(Graphics g, int op, int param) {
        int rc = 0;

        switch (op) {
            case 509:
                // Stat 18 takes stat 2 in both branches. Action 2 is sent only when no cap was
                // reached.
                if (this.listener.hasDoneFlag(6292480)) {
                    if (this.redrawPending) {
                        rc = 10;
                    } else {
                        this.cachedImage = null;
                        this.drawLayer(null, 0x12d, 0, 0, 0, this.originX, this.originY);
                        this.setResult(3);
                        rc = 2;
                    }
                    this.statsTable.setValue(18, this.statsTable.getValue(2));
                    if (!this.redrawPending) {
                        this.canvas.requestState(2, 0);
                    }
                }
                break;

            case 507:
                this.cachedImage = this.getSplashImage();
                this.canvas.requestState(9, 0);
                break;

            case 506:
                ((GameCanvas) this.canvas).refresh(-1);
                break;

            case 504:
                // 居中绘制截图
                if (this.cachedImage != null) {
                    int cx = ((GameCanvas) this.canvas).getWidth() >> 1;
                    int cy = ((GameCanvas) this.canvas).getHeight() >> 1;
                    g.drawImage(this.cachedImage, cx, cy, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;

            default:
                break;
        }
        return rc;
    }

    /**
     * 打开界面的事件处理
     */
    private int onShowEvent(Graphics g, int op, int param, boolean flag) {
        int rc = 0;

        switch (op) {
            case 509:
                if (this.listener.hasDoneFlag(23069696)) {
                    this.canvas.requestState(1, 0);
                }
                break;

            case 507:
                // Reuses a captured image if one exists, so opening twice captures only once.
                if (this.cachedImage == null) {
                    this.cachedImage = this.getSplashImage();
                }
                this.canvas.requestState(9, flag ? 1 : 4);
                break;

            case 506:
                ((GameCanvas) this.canvas).refresh(-1);
                break;

            case 504:
                // 居中绘制截图
                if (this.cachedImage != null) {
                    int cx2 = ((GameCanvas) this.canvas).getWidth() >> 1;
                    int cy2 = ((GameCanvas) this.canvas).getHeight() >> 1;
                    g.drawImage(this.cachedImage, cx2, cy2, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;

            default:
                break;
        }
        return rc;
    }

    /**
     * 关闭界面的事件处理
     */
    private int onHideEvent(Graphics g, int op, int param, boolean flag) {
        int rc = 0;

        switch (op) {
            case 509:
                // Closes once param passes 4500.
                if (param > 4500) {
                    this.canvas.requestState(1, 0);
                }
                break;

            case 507:
                this.canvas.requestState(9, flag ? 2 : 3);
                break;

            case 506:
                // Drops the captured image when leaving this screen.
                this.cachedImage = null;
                ((GameCanvas) this.canvas).refresh(-1);
                break;

            case 504:
                // 黑屏
                g.setColor(0x000000);
                g.fillRect(this.originX, 0, this.screenWidth, this.screenHeight);
                break;

            default:
                break;
        }
        return rc;
    }

    // ── 动作选择 ──────────────────────────────────────────────

    /**
     * 按与玩家的相对位置选择新动作
     * @return 新动作 ID（若不变则返回原 ID）
     */
    private int chooseAction(int i) {
        // Both distances are in whole pixels; the subtraction happens before the shift.
        int dx = this.carSprite.x - this.player.x >> 8;
        int dy = this.carSprite.y - this.player.y >> 8;

        if (this.chaseDisabled) {
            // In power mode it only turns away from the player, to flee
            if (dy > -9 && dy < 8) {
                if (!this.carSprite.facingLeft) {
                    if (dx < 0) {
                        this.carSprite.facingLeft = true;
                    }
                } else if (dx > 0) {
                    this.carSprite.facingLeft = false;
                }
            }
            return this.carSprite.state;
        }

        // 11520 and 33536 are x = 45 px and 131 px. Outside that range the sprite keeps its
        // action.
        if (this.carSprite.x < 11520) return this.carSprite.state;
        if (this.carSprite.x > 33536) return this.carSprite.state;

        // After this, a positive dx means the player is on the side the sprite faces: left when
        // flipped, right otherwise.
        if (!this.carSprite.facingLeft) dx = -dx;

        // 玩家在下方
        if (dy > 17 && dy < 52 && dx > 21 && dx < 29) {
            this.bestTime = 830;
            this.carSprite.startTime = i;
            this.carSprite.stateElapsed = 0;
            return 6;
        }

        // 玩家在上方（近）
        dy = -dy;
        if (dy > 17 && dy < 52 && dx > 21 && dx < 29) {
            // Required stat 0 for t2/t3: locked and not dirty 3/2; locked and dirty 2/1; unlocked
            // and not dirty 3/2; unlocked and dirty, none.
            boolean t2 = true;
            boolean t3 = true;
            if (this.gameState.isLocked()) {
                if (!this.gameState.isDirty()) {
                    if (this.statsTable.getValue(0) < 3) t2 = false;
                    if (this.statsTable.getValue(0) < 2) t3 = false;
                } else {
                    if (this.statsTable.getValue(0) < 2) t2 = false;
                    if (this.statsTable.getValue(0) < 1) t3 = false;
                }
            }
            if (!this.gameState.isLocked() && !this.gameState.isDirty()) {
                if (this.statsTable.getValue(0) < 3) t2 = false;
                if (this.statsTable.getValue(0) < 2) t3 = false;
            }
            // One random bit chooses 31 about half the time. Otherwise 41 is used if t3 allows it.
            if (t2 && (this.nextRandom() & 0x100) != 0) {
                this.carSprite.startTime = i;
                this.carSprite.stateElapsed = 0;
                this.carSprite.startX = this.carSprite.x;
                this.carSprite.startY = this.carSprite.y;
                return 31;
            } else if (t3) {
                this.carSprite.startTime = i;
                this.carSprite.stateElapsed = 0;
                this.carSprite.startX = this.carSprite.x;
                this.carSprite.startY = this.carSprite.y;
                return 41;
            }
        }

        // 玩家在上方（远）
        if (dy > 52 && dy < 87 && dx > 21 && dx < 29) {
            // Same modes as above, but t5 needs 7 (or 4 when locked and dirty).
            boolean t4 = true;
            boolean t5 = true;
            if (this.gameState.isLocked()) {
                if (!this.gameState.isDirty()) {
                    if (this.statsTable.getValue(0) < 3) t4 = false;
                    if (this.statsTable.getValue(0) < 7) t5 = false;
                } else {
                    if (this.statsTable.getValue(0) < 2) t4 = false;
                    if (this.statsTable.getValue(0) < 4) t5 = false;
                }
            }
            if (!this.gameState.isLocked() && !this.gameState.isDirty()) {
                if (this.statsTable.getValue(0) < 3) t4 = false;
                if (this.statsTable.getValue(0) < 7) t5 = false;
            }
            if (t4 && (this.nextRandom() & 0x100) != 0) {
                this.carSprite.startTime = i;
                this.carSprite.stateElapsed = 0;
                this.carSprite.startX = this.carSprite.x;
                this.carSprite.startY = this.carSprite.y;
                return 31;
            } else if (t5) {
                this.carSprite.startTime = i;
                this.carSprite.stateElapsed = 0;
                this.carSprite.startX = this.carSprite.x;
                this.carSprite.startY = this.carSprite.y;
                return 32;
            }
        }

        return this.carSprite.state;
    }

    /**
     * 在身前生成一个飞行物
     */
    private void spawnChaser(int i, int x, int y, boolean flag) {
        if (this.chaseDisabled) return;
        // Spawns 8 px in front (left when flag is set) and 1706/256 px above.
        int offsetX = flag ? x - 2048 : x + 2048;
        this.addSprite(i, offsetX, y - 1706, 0, 0, flag ? 4 : 5);
        // 新精灵的碰撞框
        this.menuItems[this.spriteCount - 1].boxLeft = -20;
        this.menuItems[this.spriteCount - 1].boxTop = -2;
        this.menuItems[this.spriteCount - 1].boxRight = -8;
        this.menuItems[this.spriteCount - 1].boxBottom = 2;
    }

    /**
     * 玩家在同一高度且距离较远时发射飞行物
     */
    private int chooseTurnAction(int i) {
        int rc = this.carSprite.state;
        if (this.chaseDisabled) return rc;
        // Needs stat 0 of at least 6, or 4 when locked and dirty. Unlocked and dirty has no
        // minimum.
        if (this.gameState.isLocked()) {
            if (!this.gameState.isDirty()) {
                if (this.statsTable.getValue(0) < 6) return rc;
            } else {
                if (this.statsTable.getValue(0) < 4) return rc;
            }
        }
        if (!this.gameState.isLocked() && !this.gameState.isDirty()) {
            if (this.statsTable.getValue(0) < 6) return rc;
        }

        int dx = this.carSprite.x - this.player.x >> 8;
        int dy = this.carSprite.y - this.player.y >> 8;
        if (dx < 0) dx = -dx;
        // Fires only when the player is within -8..7 px vertically and more than half a screen
        // width away.
        if (dy > -9 && dy < 8 && dx > this.screenWidth >> 1) {
            this.carSprite.facingLeft = (this.carSprite.x > this.player.x);
            this.carSprite.startX = this.carSprite.x;
            this.carSprite.startY = this.carSprite.y;
            this.spawnChaser(i, this.carSprite.x, this.carSprite.y, this.carSprite.facingLeft);
            rc = 21;
        }
        return rc;
    }

    // ── 击中/倒地逻辑 ────────────────────────────────────────

    /**
     * 是否处于被击中动作（91-95）
     */
    private boolean isKnockedBack() {
        switch (this.carSprite.state) {
            case 91: case 92: case 93: case 94: case 95: return true;
            default: return false;
        }
    }

    /**
     * 开始被击中动作，方向取决于玩家所在一侧
     */
    private void startKnockback() {
        // An action already running is never restarted.
        if (this.isKnockedBack() || this.isDying()) return;

        if (this.player.x < this.carSprite.x) {
            this.carSprite.facingLeft = true;
            // screenWidth << 7 is half the screen width in 1/256 units. State 91 is used when the
            // sprite is in the screen half on its side away from the player; otherwise 92.
            if (this.carSprite.x > (this.screenWidth << 7)) {
                this.carSprite.state = 91;
            } else {
                this.carSprite.state = 92;
            }
        } else {
            this.carSprite.facingLeft = false;
            if (this.carSprite.x < (this.screenWidth << 7)) {
                this.carSprite.state = 91;
            } else {
                this.carSprite.state = 92;
            }
        }
        this.carSprite.startTime = -1;
        this.carSprite.stateElapsed = 0;
        this.carSprite.startX = this.carSprite.x;
        // Lifts the sprite 16 px and records the lifted height as the start point.
        this.carSprite.startY = (this.carSprite.y -= 4096);
        this.carSprite.frame = 15;
        this.statsTable.increment(20);
        this.dashLocked = false;
    }

    /**
     * 是否处于倒地动作（81-82）
     */
    private boolean isDying() {
        switch (this.carSprite.state) {
            case 81: case 82: return true;
            default: return false;
        }
    }

    /**
     * 开始倒地动作
     */
    private void playCollisionSound() {
        // Has no effect during hit or fall actions; otherwise it starts fall state 81 and reverses
        // the facing.
        if (this.isKnockedBack() || this.isDying()) return;
        this.dropped = true;
        this.carSprite.startTime = -1;
        this.carSprite.stateElapsed = 0;
        this.carSprite.startX = this.carSprite.x;
        this.carSprite.startY = this.carSprite.y;
        this.carSprite.frame = 10;
        // 反转朝向
        this.carSprite.facingLeft = !this.carSprite.facingLeft;
        this.carSprite.state = 81;
    }

	/**
	 * Advances the car sprite's state machine by one tick. Each state measures its own time from
	 * carSprite.startTime, and a state change at the end resets that clock. Positions are 8.8
	 * fixed point, so 256 units are one pixel.
	 */
	private void updateBrake(int now) {
		int delta = now - this.lastUpdate;
		switch (this.carSprite.state) {
		// Only the states listed here pause while fastForward is set. States 7, 33, 34, 61, 63 to
		// 65, 71, 72 and 91 to 95 keep running.
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 21:
		case 22:
		case 23:
		case 24:
		case 31:
		case 32:
		case 35:
		case 41:
		case 42:
		case 62:
		case 81:
		case 82:
			// Shift all timers forward so these states resume where they stopped
			if (this.fastForward) {
				this.carSprite.startTime += delta;
				this.lastUpdate += delta;
				this.lastBoostTime += delta;
				this.distance += delta;
				this.carSprite.stateElapsed += delta;
				this.lastUpdate = now;
				return;
			}
			break;
		default:
			break;
		}
		// A startTime of -1 marks a sprite that has not started yet. Every clock is seeded with
		// now so the first elapsed is 0.
		if (carSprite.startTime == -1) {
			distance = now;
			lastBoostTime = now;
			lastUpdate = now;
			carSprite.startTime = now;
			carSprite.stateElapsed = 0;
		}
		int stateTime = now - carSprite.startTime;
		int elapsed = now - carSprite.startTime;
		int nextState = carSprite.state;
		carSprite.stateElapsed = elapsed;
		switch (carSprite.state) {
		case 1:
			this.carSprite.frame = 2;
			if (elapsed <= 300 && !this.chaseDisabled) {
				break;
			}

			nextState = 2;
			// The wait in state 2 is 750 ms plus nextRandom() % 1250. With a non-negative random
			// value that gives 750 to 1999 ms.
			this.timerStart = 750 + this.nextRandom() % 1250;
			break;
		case 2:
			nextState = this.chooseNextAttack(now, delta, elapsed, nextState);
			break;
		// States 3, 4 and 5 flip the facing every 500 ms before falling back to state 1. Player
		// movement ends the sequence early.
		case 3:
			if (elapsed > 500) {
				nextState = 4;
				this.carSprite.facingLeft = !this.carSprite.facingLeft;
			} else if (this.chaseDisabled) {
				nextState = 1;
				int dy = this.carSprite.y - this.player.y;
				if (dy < 0) {
					dy = -dy;
				}

				// Under 3 units is about 1/85 pixel, so facing is only re-aimed when both sprites
				// are on practically the same row.
				if (dy < 3) {
					this.carSprite.facingLeft = this.carSprite.x <= this.player.x;
				}
			} else {
				nextState = this.chooseTurnAction(now);
			}

			this.carSprite.frame = 10;
			break;
		case 4:
			if (elapsed > 500) {
				nextState = 5;
				this.carSprite.facingLeft = !this.carSprite.facingLeft;
			} else if (this.chaseDisabled) {
				nextState = 1;
				int dy = this.carSprite.y - this.player.y;
				if (dy < 0) {
					dy = -dy;
				}

				if (dy < 3) {
					this.carSprite.facingLeft = this.carSprite.x <= this.player.x;
				}
			} else {
				nextState = this.chooseTurnAction(now);
			}

			this.carSprite.frame = 10;
			break;
		case 5:
			if (elapsed > 500) {
				nextState = 1;
				int dy = this.carSprite.y - this.player.y;
				if (dy < 0) {
					dy = -dy;
				}

				if (dy < 3) {
					this.carSprite.facingLeft = this.carSprite.x > this.player.x;
				}
			} else if (this.chaseDisabled) {
				nextState = 1;
				int dy = this.carSprite.y - this.player.y;
				if (dy < 0) {
					dy = -dy;
				}

				if (dy < 3) {
					this.carSprite.facingLeft = this.carSprite.x <= this.player.x;
				}
			} else {
				nextState = this.chooseTurnAction(now);
			}

			this.carSprite.frame = 10;
			break;
		case 6:
			nextState = this.updateGlide(delta, elapsed, nextState);
			break;
		case 7:
			{
				// The hop table plays at 60 frames per second, so 500 ms gives index 30.
				// dropTable must be at least as long as byteTableX.
				int frameIndex = (elapsed * 60) / 1000;
				if (frameIndex >= this.byteTableX.length) {
					this.carSprite.startX = this.carSprite.x;
					this.carSprite.startY = this.carSprite.y;
					nextState = 1;
					break;
				}
				this.carSprite.x = this.carSprite.startX;
				this.carSprite.y = this.carSprite.startY - this.dropTable[frameIndex];
				this.carSprite.frame = this.byteTableX[frameIndex];
				break;
			}
		case 10:
			if (elapsed > 250) {
				// 8960 is 35 pixels and 768 is 3 pixels. The check is whether the car sits within
				// 3 px of the point 35 px above the player.
				int distance = this.player.y - 8960 - this.carSprite.y;
				if (distance < 0) {
					distance = -distance;
				}

				if (this.chaseDisabled && distance < 768) {
					nextState = 2;
				} else {
					nextState = 12;
				}

				this.carSprite.startX = this.carSprite.x;
				this.carSprite.startY = this.carSprite.y;
			}

			this.carSprite.frame = 1;
			this.carSprite.facingLeft = false;
			break;
		case 11:
			if (elapsed > 250) {
				int distance = this.player.y - 8960 - this.carSprite.y;
				if (distance < 0) {
					distance = -distance;
				}

				if (this.chaseDisabled && distance < 768) {
					nextState = 2;
				} else {
					nextState = 13;
				}

				this.carSprite.startX = this.carSprite.x;
				this.carSprite.startY = this.carSprite.y;
			}

			this.carSprite.frame = 1;
			this.carSprite.facingLeft = true;
			break;
		case 12:
			nextState = this.updateJumpForward(now, elapsed, nextState);
			break;
		case 13:
			nextState = this.updateJumpBackward(now, elapsed, nextState);
			break;
		case 14:
			if (elapsed > 250) {
				// Same test as states 10 and 11, but measured against the point 35 px below the
				// player.
				int distance = this.player.y + 8960 - this.carSprite.y;
				if (distance < 0) {
					distance = -distance;
				}

				if (this.chaseDisabled && distance < 768) {
					nextState = 2;
				} else {
					nextState = 16;
				}

				this.carSprite.startX = this.carSprite.x;
				this.carSprite.startY = this.carSprite.y;
			}

			this.carSprite.frame = 6;
			this.carSprite.facingLeft = false;
			break;
		case 15:
			if (elapsed > 250) {
				int distance = this.player.y + 8960 - this.carSprite.y;
				if (distance < 0) {
					distance = -distance;
				}

				if (this.chaseDisabled && distance < 768) {
					nextState = 2;
				} else {
					nextState = 17;
				}

				this.carSprite.startX = this.carSprite.x;
				this.carSprite.startY = this.carSprite.y;
			}

			this.carSprite.frame = 6;
			this.carSprite.facingLeft = true;
			break;
		case 16:
			nextState = this.updateFallRight(now, elapsed, nextState);
			break;
		case 17:
			nextState = this.updateFallLeft(now, elapsed, nextState);
			break;
		case 21:
			nextState = this.fireAndRetreat(now, elapsed, nextState);
			break;
		case 22:
			nextState = this.fireAndHover(now, elapsed, nextState);
			break;
		case 23:
			nextState = this.fireAndWait(now, elapsed, nextState);
			break;
		case 24:
			nextState = this.approachOrWait(elapsed, nextState);
			break;
		case 31:
			nextState = this.computeF(elapsed, nextState);
			break;
		case 32:
			nextState = this.computeE(elapsed, nextState);
			break;
		case 33:
		case 34:
			nextState = this.stepTrack(now, elapsed, nextState);
			break;
		case 35:
			nextState = this.climbRight(elapsed, nextState);
			break;
		case 41:
			nextState = this.computeD(elapsed, nextState);
			break;
		case 42:
			nextState = this.climbLeft(elapsed, nextState);
			break;
		case 61:
			nextState = this.diveAtPlayer(now, elapsed, nextState);
			break;
		case 62:
			this.carSprite.frame = 3;
			break;
		case 63:
			{
				this.carSprite.frame = 6;
				// 30976 is pixel 121. The car moves linearly from startY to that row over 433 ms,
				// and startY is left at 30976 for state 64.
				int drop = this.carSprite.startY - 30976;
				if (stateTime >= 433) {
					this.carSprite.startY -= drop;
					this.carSprite.y = this.carSprite.startY;
					nextState = 64;
					break;
				}
				this.carSprite.y = this.carSprite.startY - drop * stateTime / 433;
				break;
			}
		case 64:
			{
				this.carSprite.frame = 6;
				int base = 27264;
				int halfTime = 167;
				int t = stateTime - halfTime;
				// This traces a parabola with its apex at base (pixel 106.5) when stateTime is
				// 167. The division runs before the multiply, so the start is slightly off. For
				// example, with startY 30976: 3712/167 gives 22, times 167 gives 3674, so y starts
				// at 30938.
				int offset = ((this.carSprite.startY - base) / halfTime) * ((t * t) / halfTime);
				this.carSprite.y = base + offset;
				if (t > 0 && this.carSprite.y >= 30976) {
					this.carSprite.startY = this.carSprite.y;
					nextState = 65;
					this.carSprite.facingLeft = !this.carSprite.facingLeft;
				}
				break;
			}
		case 65:
			// The car falls 29 units per ms (174/6), so 100 ms gives 2900 units, about 11.3 px. On
			// reaching row 121 it snaps to it and starts the landing animation.
			this.carSprite.y = this.carSprite.startY + (stateTime * 174) / 6;
			this.carSprite.frame = 6;
			if (this.carSprite.y >= 30976) {
				this.carSprite.frame = 0;
				nextState = 2;
				this.carSprite.startY = 30976;
				this.carSprite.y = 30976;
				this.activeFrames = this.byteTableF;
				this.playSound((byte) 13);
				Platform.playSfx(250);
				this.animStart = now;
			}
			break;
		case 71:
			nextState = this.ascendAlongTable(elapsed, nextState);
			break;
		case 72:
			nextState = this.descendAlongTable(elapsed, nextState);
			break;
		case 81:
			{
				// One step is 16000/60 ≈ 267 ms. Facing alternates with each step from step 2, and
				// step 28 (about 7.5 s) moves on to state 82.
				int step = (elapsed * 60) / 16000;
				if (step >= 28) {
					nextState = 82;
				}

				if (step >= 2) {
					this.carSprite.facingLeft = (1 & step) == 1;
				}

				this.carSprite.frame = 10;
				break;
			}
		case 82:
			nextState = this.hoverDrop(elapsed, nextState);
			break;
		case 91:
			nextState = this.turnAtEdgeDown(now, elapsed, nextState);
			break;
		case 92:
			nextState = this.turnAtEdgeUp(now, elapsed, nextState);
			break;
		case 93:
			nextState = this.zigzagFlight(now, elapsed, nextState);
			break;
		case 94:
			nextState = this.chargeIfClose(elapsed, nextState);
			break;
		case 95:
			nextState = this.followScript(elapsed, nextState);
			break;
		default:
			break;
		}

		// Positions are 8.8 fixed point; keep the sprite inside the 176 pixel wide field
		if (this.carSprite.facingLeft && this.carSprite.x >> 8 <= 0) {
			this.carSprite.facingLeft = !this.carSprite.facingLeft;
			// 1280 is pixel 5 and 43776 is pixel 171. The sprite is put back just inside the edge
			// it crossed.
			this.carSprite.x = 1280;
		}

		if (!this.carSprite.facingLeft && this.carSprite.x >> 8 > 176) {
			this.carSprite.facingLeft = !this.carSprite.facingLeft;
			this.carSprite.x = 43776;
		}

		// Only a real change of state restarts the state clock. Staying in the same state keeps
		// elapsed growing.
		if (this.carSprite.state != nextState) {
			this.carSprite.state = nextState;
			this.carSprite.startTime = now;
			this.carSprite.stateElapsed = 0;
		}

		this.lastUpdate = now;
	}

	/**
	 * States 41, 32 and 31 hold a 3.5 px (896 unit) shifted pose for 333 ms. 32 and 31 also set
	 * fuel to 35 px below the car before moving to track states 33 and 34.
	 */
	private int computeD(int elapsed, int nextState) {
      if(elapsed < 333) {
         this.carSprite.frame = 13;
         int offset = 896;
         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
      } else if(this.chaseDisabled) {
         nextState = 2;
      } else {
         nextState = 42;
         this.playSound((byte) 19);
      }

      return nextState;
   }

	private int computeE(int elapsed, int nextState) {
      if(elapsed < 333) {
         this.carSprite.frame = 13;
         int offset = 896;
         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
      } else {
         this.carSprite.startX = this.carSprite.x;
         this.carSprite.startY = this.carSprite.y;
         if(this.chaseDisabled) {
            nextState = 2;
         } else {
            this.fuel = this.carSprite.y + 8960;
            nextState = 33;
         }
      }

      return nextState;
   }

	private int computeF(int elapsed, int nextState) {
      if(elapsed < 333) {
         this.carSprite.frame = 13;
         int offset = 896;
         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
      } else {
         this.carSprite.startX = this.carSprite.x;
         this.carSprite.startY = this.carSprite.y;
         if(this.chaseDisabled) {
            nextState = 2;
         } else {
            this.fuel = this.carSprite.y + 8960;
            nextState = 34;
         }
      }

      return nextState;
   }

	private int followScript(int elapsed, int nextState) {
		// One step is 8000/60 ≈ 133 ms, so 16 steps take about 2.1 s. heightOffsets, animTable
		// and flagTable each need at least 16 entries.
		int step = elapsed * 60 / 8000;
		if(step < 16) {
			this.carSprite.y = this.carSprite.startY + this.heightOffsets[step];
			this.carSprite.frame = this.animTable[step];
			this.carSprite.facingLeft = flagTable[step];
		} else {
			nextState = 2;
			this.carSprite.y = this.carSprite.startY;
			this.carSprite.facingLeft = true;
			this.timerStart = 750 + this.nextRandom() % 1250;
		}

		return nextState;
   }

	private int chargeIfClose(int elapsed, int nextState) {
      // After 3 s without player movement, the car is placed at pixel 161 across and 191 + 35
      // down, then follows the script in state 95.
      if(elapsed > 3000 && !this.chaseDisabled) {
         this.carSprite.x = 41216;
         this.carSprite.startX = 41216;
         this.carSprite.y = 48896;
         this.carSprite.startY = 48896;
         this.carSprite.y += 8960;
         nextState = 95;
      }

      return nextState;
   }

	private int zigzagFlight(int now, int elapsed, int nextState) {
      // The offset is 24 units per ms of descent, with x drifting at half that rate. Shifting
      // happens before the multiply, so a very long elapsed would overflow int.
      int offset = (6 * elapsed << 2) * 6 / 6;
      this.carSprite.y = this.carSprite.startY + offset;
      // 22528 is pixel 88, the middle of the 176 px field. The sign is taken from the current x
      // each tick.
      if(this.carSprite.x > 22528) {
         offset = -offset;
      }

      this.carSprite.x = this.carSprite.startX + (offset >> 1);
      // fallStartTime == -1 and missileLaunched together ensure the effect fires only once. It fires
      // 32 px (8192) above the car.
      if(this.carSprite.y > this.screenHeight << 8 && this.fallStartTime == -1 && !this.missileLaunched) {
         this.fallStartTime = now;
         this.fallStartX = this.carSprite.x;
         playEffect(3000, 1, now, this.carSprite.x, this.carSprite.y - 8192, (byte) 15);
         Platform.playSfx(250);
         this.missileLaunched = true;
      }

      if(this.carSprite.y + (this.carSprite.height << 8) > this.screenHeight << 8) {
         nextState = 94;
      }

      // Cycles through four poses every 64 ms, a 256 ms period.
      switch(elapsed >> 6 & 3) {
      case 0:
         this.carSprite.frame = 15;
         this.carSprite.facingLeft = true;
         break;
      case 1:
         this.carSprite.frame = 14;
         this.carSprite.facingLeft = true;
         break;
      case 2:
         this.carSprite.frame = 14;
         this.carSprite.facingLeft = false;
         break;
      case 3:
         this.carSprite.frame = 15;
         this.carSprite.facingLeft = false;
         break;
      default:
         break;
      }

      return nextState;
   }

	private int turnAtEdgeUp(int now, int elapsed, int nextState) {
      // The car moves 32 units per ms, 1/8 px. The 100 ms grace lets it leave the edge it starts
      // at. It turns once within twice margin pixels of either side.
      int offset = (elapsed << 5) * 6 / 6;
      if(!this.carSprite.facingLeft) {
         offset = -offset;
      }

      this.carSprite.x = this.carSprite.startX + offset;
      int column = this.carSprite.x >> 8;
      if(elapsed > 100 && (column > 176 - (this.carSprite.margin << 1) || column < this.carSprite.margin << 1)) {
         this.carSprite.startX = this.carSprite.x;
         this.carSprite.startY = this.carSprite.y;
         if(this.carSprite.facingLeft) {
            this.activeFrames = this.byteTableG;
         } else {
            this.activeFrames = this.byteTableH;
         }

         this.animStart = now;
         nextState = 93;
         this.carSprite.facingLeft = !this.carSprite.facingLeft;
         Platform.playSfx(250);
      }

      return nextState;
   }

	private int turnAtEdgeDown(int now, int elapsed, int nextState) {
      int offset = (elapsed << 5) * 6 / 6;
      if(!this.carSprite.facingLeft) {
         offset = -offset;
      }

      this.carSprite.x = this.carSprite.startX + offset;
      int column = this.carSprite.x >> 8;
      if(elapsed > 100 && (column > 176 - (this.carSprite.margin << 1) || column < this.carSprite.margin << 1)) {
         this.carSprite.startX = this.carSprite.x;
         // Turning at the lower edge also lifts the car 16 px (4096) before the upward pass. So
         // 91, 92 and 93 run in sequence.
         this.carSprite.startY = this.carSprite.y = this.carSprite.y - 4096;
         if(!this.carSprite.facingLeft) {
            this.activeFrames = this.byteTableG;
         } else {
            this.activeFrames = this.byteTableH;
         }

         this.animStart = now;
         nextState = 92;
         this.carSprite.facingLeft = !this.carSprite.facingLeft;
         Platform.playSfx(250);
      }

      return nextState;
   }

	private int descendAlongTable(int elapsed, int nextState) {
      // The table plays at 60 steps per second. Past its end the car keeps falling 400 units per
      // step until it is back on startY. colorTableD must be at least as long as colorTableC, and
      // C must not be empty.
      int step = 60 * elapsed / 1000;
      if(step < this.colorTableC.length) {
         this.carSprite.x = this.carSprite.startX + this.colorTableC[step];
         this.carSprite.y = this.carSprite.startY - this.colorTableD[step];
      } else {
         this.carSprite.x = this.carSprite.startX + this.colorTableC[this.colorTableC.length - 1];
         this.carSprite.y = this.carSprite.startY - this.colorTableD[this.colorTableC.length - 1];
         int extra = step - this.colorTableC.length;
         this.carSprite.y += (extra * 2400) / 6;
      }

      if(this.carSprite.y >= this.carSprite.startY) {
         this.carSprite.frame = 0;
         nextState = 2;
         // Carrying the jump's final x into startX makes the next jump begin where this one
         // landed.
         this.carSprite.startX += this.colorTableC[this.colorTableC.length - 1];
         this.carSprite.y = this.carSprite.startY;
      }

      return nextState;
   }

	private int ascendAlongTable(int elapsed, int nextState) {
      int step = 60 * elapsed / 1000;
      if(step < this.colorTableC.length) {
         this.carSprite.x = this.carSprite.startX - this.colorTableC[step];
         this.carSprite.y = this.carSprite.startY - this.colorTableD[step];
      } else {
         this.carSprite.x = this.carSprite.startX - this.colorTableC[this.colorTableC.length - 1];
         this.carSprite.y = this.carSprite.startY - this.colorTableD[this.colorTableC.length - 1];
         int extra = step - this.colorTableC.length;
         this.carSprite.y += (extra * 2400) / 6;
      }

      if(this.carSprite.y >= this.carSprite.startY) {
         this.carSprite.frame = 0;
         nextState = 2;
         this.carSprite.startX -= this.colorTableC[this.colorTableC.length - 1];
         this.carSprite.y = this.carSprite.startY;
      }

      return nextState;
   }

	private int hoverDrop(int elapsed, int nextState) {
      // At 60 steps per second, steps 1–11 and 33–43 read colorTableA[0..10], and steps 22–28 and
      // 54–60 read colorTableB[0..6]. Other steps give no lift. Step 70 (about 1167 ms) ends the
      // hover.
      int step = 60 * elapsed / 1000;
      short lift = 0;
      if(step >= 1 && step <= 11) {
         lift = this.colorTableA[step - 1];
      }

      if(step >= 22 && step <= 28) {
         lift = this.colorTableB[step - 22];
      }

      if(step >= 33 && step <= 43) {
         lift = this.colorTableA[step - 33];
      }

      if(step >= 54 && step <= 60) {
         lift = this.colorTableB[step - 54];
      }

      this.carSprite.y = this.carSprite.startY - lift;
      this.carSprite.frame = 18;
      if(step >= 70) {
         this.carSprite.facingLeft = !this.carSprite.facingLeft;
         nextState = 2;
      }

      return nextState;
   }

	private int diveAtPlayer(int now, int elapsed, int nextState) {
      int step = 60 * elapsed / 1000;
      if(step < this.colorTableC.length) {
         // Like state 72, but with half the horizontal travel.
         this.carSprite.x = this.carSprite.startX - (this.colorTableC[step] >> 1);
         this.carSprite.y = this.carSprite.startY - this.colorTableD[step];
      } else {
         this.carSprite.x = this.carSprite.startX - (this.colorTableC[this.colorTableC.length - 1] >> 1);
         this.carSprite.y = this.carSprite.startY - this.colorTableD[this.colorTableC.length - 1];
         int extra = step - this.colorTableC.length;
         this.carSprite.y += (extra * 2400) / 6;
      }

      // Subtraction binds tighter than the shift, so this is (fuel - 18) << 8, with fuel read
      // as pixels. startY == -1 marks that the 18 px approach time has not been recorded yet.
      if(this.startY == -1 && this.carSprite.y >= this.fuel - 18 << 8) {
         this.startY = now;
      }

      if(this.carSprite.y >= this.fuel - 6 << 8) {
         this.carSprite.frame = 0;
         nextState = 62;
         this.carSprite.startX -= this.colorTableC[this.colorTableC.length - 1] >> 1;
         this.carSprite.y = this.carSprite.startY = this.fuel - 6 << 8;
      }

      return nextState;
   }

	private int climbRight(int elapsed, int nextState) {
      if(elapsed < 333) {
         int offset;
         if(elapsed < 266) {
            // elapsed - 266 is negative here, so the step runs from -15 up to 0. For example, at 0
            // ms it is -15, giving an offset of 2560 - 960 = 1600 units (6.25 px). Odd steps show
            // frame 9.
            int step = (elapsed - 266) * 60 / 1000;
            offset = (step << 6) + 2560;
            if((step & 1) != 0) {
               this.carSprite.frame = 9;
            } else {
               this.carSprite.frame = 8;
            }
         } else {
            offset = 3072;
            this.carSprite.frame = 8;
         }

         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
         this.carSprite.y = this.carSprite.startY;
      } else {
         this.carSprite.frame = 2;
         int offset = 1365;
         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
         this.carSprite.y = this.carSprite.startY;
         nextState = 1;
      }

      return nextState;
   }

	private int climbLeft(int elapsed, int nextState) {
      // Same climb as climbRight stretched to twice the time. At 0 ms the step is -31, giving an
      // offset of 576 units.
      if(elapsed < 666) {
         int offset;
         if(elapsed < 533) {
            int step = (elapsed - 533) * 60 / 1000;
            offset = (step << 6) + 2560;
            if((step & 1) != 0) {
               this.carSprite.frame = 9;
            } else {
               this.carSprite.frame = 8;
            }
         } else {
            offset = 3072;
            this.carSprite.frame = 8;
         }

         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
         this.carSprite.y = this.carSprite.startY;
      } else {
         this.carSprite.frame = 2;
         int offset = 1365;
         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
         this.carSprite.y = this.carSprite.startY;
         nextState = 1;
      }

      return nextState;
   }

	private int chooseNextAttack(int now, int delta, int elapsed, int nextState) {
      // When the wait runs out, the clock restarts in place. Inside pixels 45 to 131, half of the
      // random outcomes start turn states 3 to 5. The rest stay idle for a new wait.
      if(elapsed > this.timerStart) {
         this.carSprite.startTime = now;
         this.carSprite.stateElapsed = 0;
         this.timerStart = 750 + this.nextRandom() % 1250;
         if(this.carSprite.x >= 11520 && this.carSprite.x <= 33536) {
            switch(this.nextRandom() % 6) {
            case 0:
               nextState = 3;
               break;
            case 1:
               nextState = 4;
               break;
            case 2:
               nextState = 5;
               break;
            default:
               break;
            }
         }
      } else {
         nextState = this.chooseAction(now);
         if(nextState == 2) {
            nextState = this.updateSpeedAndCollide(now, delta, nextState);
         }

         // elapsed >> 7 & 7 counts 0 to 7 every 128 ms. Values above 4 fold down to 1 to 3, giving
         // the cycle 0,1,2,3,4,1,2,3.
         this.carSprite.frame = elapsed >> 7 & 7;
         if(this.carSprite.frame > 4) {
            this.carSprite.frame -= 4;
         }
      }

      return nextState;
   }

	private int approachOrWait(int elapsed, int nextState) {
      // This is the last link of the 21→22→23→24 firing chain, and the only one that spawns no
      // chaser.
      if(elapsed > 800) {
         nextState = 2;
         this.carSprite.x = this.carSprite.startX;
      } else if(elapsed > 400) {
         this.carSprite.frame = 12;
         this.carSprite.x = this.carSprite.startX;
      } else {
         this.carSprite.frame = 13;
         int offset = 2602;
         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
      }

      return nextState;
   }

	private int fireAndWait(int now, int elapsed, int nextState) {
      if(elapsed > 800) {
         this.carSprite.x = this.carSprite.startX;
         if(this.chaseDisabled) {
            nextState = 2;
         } else {
            nextState = 24;
            this.spawnChaser(now, this.carSprite.x, this.carSprite.y, this.carSprite.facingLeft);
         }
      } else if(elapsed > 400) {
         this.carSprite.frame = 12;
         this.carSprite.x = this.carSprite.startX;
      } else {
         this.carSprite.frame = 13;
         int offset = 2602;
         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
      }

      return nextState;
   }

	private int fireAndHover(int now, int elapsed, int nextState) {
      if(elapsed > 800) {
         this.carSprite.x = this.carSprite.startX;
         if(this.chaseDisabled) {
            nextState = 2;
         } else {
            nextState = 23;
            this.spawnChaser(now, this.carSprite.x, this.carSprite.y, this.carSprite.facingLeft);
         }
      } else if(elapsed > 400) {
         this.carSprite.frame = 12;
         this.carSprite.x = this.carSprite.startX;
      } else {
         this.carSprite.frame = 13;
         int offset = 2602;
         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
      }

      return nextState;
   }

	/**
	 * Lunges 2602 units (about 10.2 px) for 400 ms, then holds frame 12. At 800 ms it spawns a
	 * chaser and passes to 22, unless the player moved.
	 */
	private int fireAndRetreat(int now, int elapsed, int nextState) {
      if(elapsed > 800) {
         this.carSprite.x = this.carSprite.startX;
         if(this.chaseDisabled) {
            nextState = 2;
         } else {
            nextState = 22;
            this.spawnChaser(now, this.carSprite.x, this.carSprite.y, this.carSprite.facingLeft);
         }
      } else if(elapsed > 400) {
         this.carSprite.frame = 12;
         this.carSprite.x = this.carSprite.startX;
      } else {
         this.carSprite.frame = 13;
         int offset = 2602;
         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
      }

      return nextState;
   }

    /**
     * Cutscene section that runs a car sprite, a bird sprite and the player through timed states.
     * Positions are in 1/256 pixel, as the 5 * 256 screen margins and the << 8 on table values show.
     */

    private int stepTrack(int t, int start, int defaultState) {
        int state = defaultState;
        // Converts milliseconds to 60 Hz ticks, and each tick reads one (x, y) pair of hitShortsB.
        // start = 500 gives tick 30, which reads entries 60 and 61.
        int idx2 = (start * 60) / 1000;

        // Past the end of hitShortsB the last (x, y) pair is held, and each extra 60 Hz tick adds
        // 672 (42 * 16) to y, so the drop carries on in a straight line. For example, a 20-entry
        // table at tick 12 gives yy = 2 and adds 1344.
        if (idx2 * 2 >= hitShortsB.length) {
            int yy = (idx2 - (hitShortsB.length / 2));
            int xx = TRACK2_BASE_X + hitShortsB[hitShortsB.length - 2 + 0];
            if (carSprite.facingLeft) xx = -xx;
            carSprite.x = carSprite.startX + xx;
            carSprite.y = carSprite.startY + yy * 42 * 16;
            carSprite.y += hitShortsB[hitShortsB.length
                - 2 + 1];

            if (carSprite.y >= fuel) {
                activeFrames = byteTableF;
                playSound((byte) 13);
                Platform.playSfx(250);
                animStart = t;
                carSprite.y =
                    fuel;
                // Rebasing on the landing point makes the next arc start where this one ended
                // rather than back at the old base.
                carSprite.startX = carSprite.x;
                carSprite.startY = carSprite.y;
                // Two landings make one round. The first switches to STATE_RECURSE, facing the
                // player, with the next floor 8960 units (35 px) lower. The second, seen while
                // already in STATE_RECURSE, yields STATE_RETURN.
                if (carSprite.state == STATE_RECURSE) {
                    state = STATE_RETURN;
                } else {
                    carSprite.facingLeft =
                        carSprite.x > player.x;
                    fuel = carSprite.y + 8960;
                    state = STATE_RECURSE;
                }
            }
        } else {
            carSprite.frame = 8 + 5;

            int xx = TRACK2_BASE_X + hitShortsB[idx2 * 2 + 0];
            if (carSprite.facingLeft) xx = -xx;
            carSprite.x = carSprite.startX + xx;
            carSprite.y = carSprite.startY +
                hitShortsB[idx2 * 2 + 1];
        }
        return state;
    }

    private int updateGlide(int t, int start, int defaultState) {
        int state = defaultState;
        // The glide ends once its elapsed time passes bestTime. The base moves to the current
        // point for the next state.
        if (start > bestTime) {
            carSprite.startX = carSprite.x;
            carSprite.startY = carSprite.y;

            if (chaseDisabled) state = 2;
            else state = 7;
        } else {
            // dx is the distance for this call, 7 units per unit of t. The event tests below cover
            // the whole step, not just its end point.
            int dx = t * 42 / 6;
            if (carSprite.facingLeft) {
                carSprite.x -= dx;
                for (int i = 0; i < eventTable.length; i += 4) {
                    short event = eventTable[i + 3];
                    int x = eventTable[i + 0] << 8;
                    int y = eventTable[i + 1] << 8;
                    int yy = carSprite.y - y;
                    if (yy < 0) yy = -yy;

                    // Crossing test: the step from carSprite.x + dx down to carSprite.x passes over x,
                    // within 3 px vertically.
                    if (yy < 768 && carSprite.x + dx >= x && carSprite.x <= x) {
                        switch (event) {
                            case EVENT_SPEED_DOWN:
                            case EVENT_TURN_RIGHT:
                            case 232:
                                carSprite.facingLeft = false;
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                carSprite.x += dx;
                for (int i = 0; i < eventTable.length; i += 4) {
                    short event = eventTable[i + 3];
                    int x = eventTable[i + 0] << 8;
                    int y = eventTable[i + 1] << 8;
                    int yy = carSprite.y - y;
                    if (yy < 0) yy = -yy;

                    if (yy < 768 && carSprite.x - dx <= x && carSprite.x >= x) {
                        switch (event) {
                            case EVENT_BALLOON:
                            case 233:
                                carSprite.facingLeft = true;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // Six 33 ms steps make a cycle of about 200 ms, showing frames 7, 5, 5, 7, 6, 6.
            switch ((start / 33) % 6) {
                case 0:
                    carSprite.frame = 7;
                    break;
                case 1:
                    carSprite.frame = 5;
                    break;
                case 2:
                    carSprite.frame = 5;
                    break;
                case 3:
                    carSprite.frame = 7;
                    break;
                case 4:
                    carSprite.frame = 6;
                    break;
                case 5:
                    carSprite.frame = 6;
                    break;
                default:
                    break;
            }
        }
        return state;
    }

    private int updateJumpBackward(int t, int start, int defaultState) {
        int  state = defaultState;
        int time = (start * 60) / 1000;

        // The low 4 bits index the 16-entry byteTableU/V/W curve. The rest counts completed
        // curves, each moving 3 px back and 5 px down (768 and 1280 units). Tick 37, for example,
        // is entry 5 of the third curve.
        int idx2 = time & 15;
        int loop = time >> 4;

        // fuel is in whole pixels here, hence the shift before comparing with the 1/256-pixel
        // position.
        if (carSprite.y >= (fuel << 8)) {
            carSprite.x = carSprite.startX - 18 * 16 * 16;
            carSprite.y = fuel << 8;

            // Landing time; updateSpeedAndCollide ignores enemy events for 1000 ms after it.
            distance = t;

            int yy = player.y - carSprite.y;
            if (yy < 0) yy = -yy;

            // Only with chaseDisabled and the player within 3 px vertically does the car turn
            // round and keep going. Otherwise it goes to state 1.
            if (chaseDisabled &&
                yy <= 768) {
                carSprite.facingLeft =
                    !carSprite.facingLeft;
                state = 16;
                carSprite.startX = carSprite.x;
                carSprite.startY = carSprite.y;
            } else {
                state = 1;
            }
        } else {
            carSprite.x = carSprite.startX - loop * 3 * 16 * 16;
            carSprite.y = carSprite.startY + loop * 5 * 16 * 16;

            carSprite.x -= byteTableU[idx2] << 8;
            carSprite.y += byteTableV[idx2] << 8;
            carSprite.frame = byteTableW[idx2];
        }

        return state;
    }

    private int updateJumpForward(int t, int start, int defaultState) {
        int state = defaultState;
        int time = (start * 60) / 1000;

        int idx2 = time & 15;
        int loop = time >> 4;

        // Same curve as updateJumpBackward with x mirrored.
        if (carSprite.y >= (fuel << 8)) {
            carSprite.x = carSprite.startX + 18 * 16 * 16;
            carSprite.y = fuel << 8;

            distance = t;

            int yy = player.y - carSprite.y;
            if (yy < 0) yy = -yy;

            if (chaseDisabled &&
                yy <= 768) {
                carSprite.facingLeft =
                    !carSprite.facingLeft;
                state = 17;

                carSprite.startX = carSprite.x;
                carSprite.startY = carSprite.y;
            } else {
                state = 1;
            }
        } else {
            carSprite.x = carSprite.startX + loop * 3 * 16 * 16;
            carSprite.y = carSprite.startY + loop * 5 * 16 * 16;

            carSprite.x += byteTableU[idx2] << 8;
            carSprite.y += byteTableV[idx2] << 8;
            carSprite.frame = byteTableW[idx2];
        }

        return state;
    }

    private int updateFallLeft(int t, int start, int defaultState) {
        int state = defaultState;
        int time = (start * 60) / 1000;

        int idx2 = time & 15;
        int loop = time >> 4;

        // Ends once y has fallen to damage, in whole pixels. Direction flips on arrival whichever
        // state follows, unlike the jumps.
        if (carSprite.y <= (damage << 8)) {
            carSprite.facingLeft =
                !carSprite.facingLeft;
            carSprite.x = carSprite.startX -
                18 * 16 * 16;
            carSprite.y = damage << 8;

            distance = t;

            int yy = player.y - carSprite.y;
            if (yy < 0) yy = -yy;

            if (chaseDisabled &&
                yy <= 768) {
                state = 12;
                carSprite.startX = carSprite.x;
                carSprite.startY = carSprite.y;
            } else {
                state = 1;
            }
        } else {
            carSprite.x = carSprite.startX -
                loop * 3 * 16 * 16;
            carSprite.y = carSprite.startY -
                loop * 5 * 16 * 16;

            carSprite.x -= byteTableR[idx2] << 8;
            carSprite.y += stateBytes[idx2] << 8;
            carSprite.frame = byteTableT[idx2];
        }

        return state;
    }

    private int updateFallRight(int t, int start, int defaultState) {
        int state = defaultState;
        int time = (start * 60) / 1000;

        int idx2 = time & 15;
        int loop = time >> 4;

        // Same as updateFallLeft with x mirrored, reusing byteTableR/S/T.
        if (carSprite.y <= (damage << 8)) {
            carSprite.facingLeft =
                !carSprite.facingLeft;
            carSprite.x = carSprite.startX +
                18 * 16 * 16;
            carSprite.y = damage << 8;

            distance = t;

            int yy = player.y - carSprite.y;
            if (yy < 0) yy = -yy;

            if (chaseDisabled &&
                yy <= 768) {
                state = 13;
                carSprite.startX = carSprite.x;
                carSprite.startY = carSprite.y;
            } else {
                state = 1;
            }
        } else {
            carSprite.x = carSprite.startX +
                loop * 3 * 16 * 16;
            carSprite.y = carSprite.startY -
                loop * 5 * 16 * 16;

            carSprite.x += byteTableR[idx2] << 8;
            carSprite.y += stateBytes[idx2] << 8;
            carSprite.frame = byteTableT[idx2];
        }

        return state;
    }

    private int updateSpeedAndCollide(int t, int start, int defaultState) {
        int state = defaultState;
        // 9504 / 1056 is exactly 9, so di is 9 units per unit of start. start * 9504 stays within
        // int only for start below about 225,000.
        int di = start * 9504 / 1056;

        int oldX = carSprite.x;
        int oldX2 = oldX;
        if (carSprite.facingLeft) {
            carSprite.x -= di;
            if (carSprite.x <= 5 * 256) {
                carSprite.facingLeft = false;
                carSprite.x = 5 * 256;
            }
        } else {
            carSprite.x += di;
            if (carSprite.x >=
                screenWidth * 256 - 5 * 256) {
                carSprite.facingLeft = true;
                carSprite.x = (screenWidth - 5) * 256;
            }
        }
        if (oldX2 < carSprite.x) {
            oldX2 = carSprite.x;
        }
        if (oldX > carSprite.x) {
            oldX = carSprite.x;
        }

        for (int i = 0; i < eventTable.length; i += 4) {
            short event = eventTable[i + 3];
            int x = eventTable[i + 0] << 8;
            int y = eventTable[i + 1] << 8;

            int yy = carSprite.y - y;
            if (yy < 0) yy = -yy;

            int yyy = carSprite.y - player.y;
            if (yyy < 0) yyy = -yyy;

            // oldX..oldX2 is the span swept this call, so an event is still hit when a large step
            // jumps over its x. It must also lie within 768 units (3 px) vertically.
            if (yy < 768 && oldX2 >= x && oldX <= x) {
                if (event == EVENT_TURN_RIGHT) {
                    carSprite.facingLeft = true;
                    carSprite.x = x;
                    fuel = eventTable[i + 2];
                    carSprite.startX = carSprite.x;
                    carSprite.startY = carSprite.y;
                    state = 61;
                } else if (event == EVENT_BOUNCE_RIGHT_STEP && t - lastBoostTime > 600 && carSprite.facingLeft) {
                    if (carSprite.x < x)
                        carSprite.x = x;

                    carSprite.startX = carSprite.x;
                    carSprite.startY = carSprite.y;
                    state = 71;

                    lastBoostTime = t;
                } else if (event == EVENT_BOUNCE_RIGHT_START && t - lastBoostTime > 600 && !carSprite.facingLeft) {
                    if (carSprite.x > x)
                        carSprite.x = x;

                    carSprite.startX = carSprite.x;
                    carSprite.startY = carSprite.y;
                    state = 72;

                    lastBoostTime = t;
                } else if (event != 232 && event != EVENT_SPEED_DOWN && event != EVENT_BOUNCE_RIGHT_STEP) {
                    if (event != 233 && event != EVENT_BALLOON && event != EVENT_BOUNCE_RIGHT_START) {
                        // Enemy events fire only more than 1000 ms after the last landing recorded
                        // in distance, or, with chaseDisabled, when the player is within 2240
                        // units vertically.
                        if ((t - distance) > 1000 || (chaseDisabled && yyy < 2240)) {
                            int yyyy = (eventTable[i + 2] << 8) - player.y;
                            if (yyyy < 0) yyyy = -yyyy;

                            // With chaseDisabled, an event whose target y lies within 768 units of
                            // the player is ignored.
                            if (!chaseDisabled || yyyy > 768) {
                                switch (event) {
                                    case EVENT_ENEMY1_TYPE87_0:
                                    case EVENT_ENEMY1_TYPE87_LOCK0:
                                        carSprite.x = x;
                                        damage = eventTable[i + 1];
                                        fuel = eventTable[i + 2];
                                        carSprite.startTime = t;
                                        carSprite.stateElapsed = 0;
                                        break;
                                    case EVENT_ENEMY1_TYPE87_1:
                                    case EVENT_ENEMY1_TYPE87_LOCK1:
                                        if (chaseDisabled) {
                                            carSprite.x = x;
                                            damage =
                                                eventTable[i + 1];
                                            fuel =
                                                eventTable[i + 2];
                                            carSprite.startTime = t;
                                            carSprite.stateElapsed = 0;
                                        }
                                        break;
                                    // These two take their limits swapped compared with the other
                                    // enemy events: damage from the target y, fuel from y.
                                    case EVENT_ENEMY2:
                                    case EVENT_ENEMY2_TYPE87:
                                        carSprite.x = x;
                                        damage = eventTable[i + 2];
                                        fuel = eventTable[i + 1];
                                        carSprite.startTime = t;
                                        break;
                                    default:
                                        break;
                                }
                                switch (event) {
                                    case EVENT_ENEMY1_TYPE87_0:
                                        carSprite.facingLeft = false;
                                        state = 10;
                                        break;
                                    case EVENT_ENEMY1_TYPE87_1:
                                        if (chaseDisabled) {
                                            carSprite.facingLeft = false;
                                            state = 10;
                                        }
                                        break;
                                    case EVENT_ENEMY2:
                                        state = 14;
                                        break;
                                    case EVENT_ENEMY1_TYPE87_LOCK0:
                                        carSprite.facingLeft = true;
                                        state = 11;
                                        break;
                                    case EVENT_ENEMY1_TYPE87_LOCK1:
                                        if (chaseDisabled) {
                                            carSprite.facingLeft = true;
                                            state = 11;
                                        }
                                        break;
                                    case EVENT_ENEMY2_TYPE87:
                                        state = 15;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } else {
                        carSprite.facingLeft = true;
                        if (carSprite.x > x)
                            carSprite.x = x;
                    }
                } else {
                    carSprite.facingLeft = false;
                    if (carSprite.x < x)
                        carSprite.x = x;
                }
            }
            // Stops at the first event that leaves a state different from the car's current one.
            // Events that only flip direction or clamp x do not stop the scan.
            if (carSprite.state != state) break;
        }
        return state;
    }

    /**
     * Takes the time spent in the current bird state. Past 200 ms without flag 9, the frame
     * becomes 3 and startTime moves 200 ms later, so the next elapsed time is 200 ms smaller.
     * This stretches state 5's 300 ms wait to about 500 ms. The frame check makes it happen once
     * per state.
     */
    private void updateInputHold(int t) {
        if (TextCache.hasValue(9)) {
            bird.frame = 3;
        } else {
            if (t > 200) {
                if (bird.frame != 3) {
                    bird.startTime += 200;
                    bird.stateElapsed += 200;
                    bird.frame = 3;
                }
            } else {
                if (bird.frame < 2) {
                    bird.frame = 2;
                }
            }
        }
    }

    /**
     * Bird state machine walking the frameSet rows: [0] lane, [1] flags, [2] detour lane, [3] and
     * [4] spawn values. Flag 1 picks the side of the lane and the final facing, flag 4 visits lane
     * [2] first, and flag 8 holds spawning.
     */
    private void updateFuel(int t) {
        if (lastIndex == -1) {
            lastIndex = t;
        }

        int tt = t - lastIndex;
        if (tt < 0) {
            tt = 0;
        }

        if (frameSet == null) return;

        // While chaseDisabled or fastForward is set, the bird is frozen: startTime slides with t
        // so its elapsed time stays fixed.
        if (chaseDisabled) {
            bird.startTime = t - bird.stateElapsed;
            return;
        }

        if (fastForward) {
            bird.startTime = t - bird.stateElapsed;
            return;
        }

        int data0, data1, data2, data3, data4;

        // -1 marks a state whose timer has not started yet.
        if (bird.startTime == -1) {
            bird.startTime = t;
        }

        int start = t - bird.startTime;
        bird.stateElapsed = start;
        int state = bird.state;

        switch (bird.state) {
            case 1:
                bird.frame = 3;
                if (start > 300) {
                    state = 2;
                }
                break;
            case 2:
                bird.frame = 3;
                if (start > 300) {
                    data1 = frameSet[savedAction][1];

                    int goal;
                    if ((data1 & 4) != 0) {
                        state = 9;
                        data2 = frameSet[savedAction][2];
                        goal = computeLane(data2, data1) << 8;
                    } else {
                        state = 3;
                        data0 = frameSet[savedAction][0];
                        goal = computeLane(data0, data1) << 8;
                    }
                    // When the bird is already at the goal neither test fires, and the facing is
                    // kept.
                    if (bird.x < goal) bird.facingLeft = false;
                    if (bird.x > goal) bird.facingLeft = true;

                    bird.startX = bird.x;
                }
                break;
            case 3:
                data0 = frameSet[savedAction][0];
                data1 = frameSet[savedAction][1];

                int goal = computeLane(data0, data1) << 8;

                if (bird.facingLeft) {
                    // Moves 4 units per ms; the * 176 / 176 leaves the value unchanged short of
                    // overflow.
                    bird.x = bird.startX - 4 * start * 176 / 176;
                    if (bird.x <= goal) {
                        state = 4;
                        bird.x = bird.startX = goal;
                    }

                    if (TextCache.hasValue(9)) {
                        // A new walk frame every 1024 units (4 px): four frames with flag 9, five
                        // without.
                        bird.frame = ((((bird.startX - bird.x) >> 10) & (4 - 1)));
                    } else {
                        bird.frame = (((bird.startX - bird.x) >> 10) % (3 + 2));
                    }
                } else {
                    bird.x = bird.startX + 4 * start * 176 / 176;
                    if (bird.x >= goal) {
                        state = 4;
                        bird.x = bird.startX = goal;
                    }

                    if (TextCache.hasValue(9)) {
                        bird.frame = ((((bird.x - bird.startX) >> 10) & (4 - 1)));
                    } else {
                        bird.frame = (((bird.x - bird.startX) >> 10) % (3 + 2));
                    }
                }
                break;
            case 4:
                updateInputHold(start);
                if (start > 100) {
                    data1 = frameSet[savedAction][1];

                    if (bird.facingLeft) {
                        // Flag 1 set means the bird ends facing right, clear means facing left. A
                        // turn first goes through state 5's 300 ms pause.
                        if ((data1 & 1) != 0) {
                            bird.facingLeft = false;
                            state = 5;
                        } else {
                            state = 6;
                        }
                    } else {
                        if ((data1 & 1) != 0) {
                            state = 6;
                        } else {
                            bird.facingLeft = true;
                            state = 5;
                        }
                    }
                }
                break;
            case 5:
                updateInputHold(start);
                if (start > 300) {
                    state = 6;
                }
                break;
            case 6:
                updateInputHold(start);
                // savedAction must be below the last row here, so the increment in state 7 never
                // passes the end of frameSet.
                if (savedAction < frameSet.length - 1) {
                    boolean ok = true;
                    if (findFirstActive() >= 0) {
                        ok = false;
                    }
                    if (countActive() >= 10) {
                        ok = false;
                    }
                    if (chaseDisabled) {
                        ok = false;
                    }
                    if (ok) {
                        state = 7;
                    }
                }
                break;
            case 7:
                bird.frame = 4;
                if (TextCache.hasValue(9)) {
                    bird.frame = 5;
                }
                // A row with flag 8 keeps the bird in state 7, since savedAction only advances on a
                // spawn.
                if (start > 300 && (frameSet[savedAction][1] & 8) == 0 && countActive() < 10) {
                    data3 = frameSet[savedAction][3];
                    data4 = frameSet[savedAction][4];

                    int x;
                    if (bird.facingLeft) {
                        x = bird.x - (hudWidth << 8);
                    } else {
                        x = bird.x + (hudWidth << 8);
                    }
                    // Spawns hudWidth px ahead of the bird at gapHeight, both in pixels. The last
                    // value is (1 + data3) * 16, so data3 = 2 gives 48.
                    addSprite(t, x, gapHeight << 8, data4, 0, (1 + data3) << 4);
                    state = 8;
                    bird.frame = 5;
                    savedAction++;
                }
                break;
            case 8:
                bird.frame = 5;
                if (start > 500) {
                    state = 2;
                }
                break;
            case 9:
                bird.frame = 3;
                data1 = frameSet[savedAction][1];
                data2 = frameSet[savedAction][2];

                int goal2 = computeLane(data2, data1) << 8;
                if (bird.facingLeft) {
                    // The detour walks at 5 units per ms, with a new frame every 256 units across
                    // four frames.
                    bird.x = bird.startX - 5 * start;
                    if (bird.x <= goal2) {
                        state = 10;
                        bird.x = bird.startX = goal2;
                    }
                    bird.frame = (((bird.startX - bird.x) >> 8) & 3);
                } else {
                    bird.x = bird.startX + 5 * start;
                    if (bird.x >= goal2) {
                        state = 10;
                        bird.x = bird.startX = goal2;
                    }
                    bird.frame = (((bird.x - bird.startX) >> 8) & 3);
                }
                break;
            case 10:
                bird.frame = 3;
                if (start > 300) {
                    state = 11;
                    bird.facingLeft = !bird.facingLeft;
                }
                break;
            case 11:
                bird.frame = 3;
                if (start > 300) {
                    data0 = frameSet[savedAction][0];
                    data1 = frameSet[savedAction][1];

                    goal2 = computeLane(data0, data1) << 8;
                    if (bird.x < goal2) bird.facingLeft = false;
                    if (bird.x > goal2) bird.facingLeft = true;
                    state = 3;
                }
                break;
            default:
                break;
        }
        // Any state change restarts the state timer.
        if (bird.state != state) {
            bird.state = state;
            bird.startTime = t;
            bird.stateElapsed = 0;
        }
        lastIndex = t;
    }

    /**
     * The lane centre is bottomY + lane * hudY, offset by hudWidth to the left with flag 1 and to
     * the right without. For example, bottomY 40, hudY 20, hudWidth 8 and lane 2 give 72 or 88.
     */
    private int computeLane(int lane, int data1) {
        if ((data1 & 1) != 0) {
            return bottomY + lane * hudY - hudWidth;
        } else {
            return bottomY + lane * hudY + hudWidth;
        }
    }

    private void setState(int state) {
        player.state = state;
    }

    private void resetPlayer(int i, int x, int y, int t) {
        player.startY = player.y = y;
        player.startX = player.x = x;
        // When t <= 0 the old startTime is kept; elapsed time is zeroed either way.
        if (t > 0) player.startTime = t;
        player.stateElapsed = 0;
        player.state = i;
    }

    private void updateAchievements() {
        switch (player.state) {
            case 61:
            case 62:
                // Only one transition per pending period: pendingIndex must be -1, and it is then
                // set to 300.
                if (pendingIndex == -1) {
                    pendingIndex = (5 * 60);
                    setState(75);
                }
                break;

            case 63:
            case 64:
                if (pendingIndex == -1) {
                    pendingIndex = (5 * 60);
                    setState(player.state == 64 ? 66 : 65);
                }
                break;
            case 67:
                if (pendingIndex == -1) {
                    pendingIndex = (5 * 60);
                    setState(68);
                }
                break;
            default:
                break;
        }
        // Runs on every call, whether or not a state changed.
        listener.reset();
    }

    private void processInput(int t) {
        boolean up = listener.hasSetFlag(131202);
        boolean down = listener.hasSetFlag(270340);
        boolean left = listener.hasSetFlag(524808);
        boolean right = listener.hasSetFlag(1050640);

        boolean rup = false, rdown = false, rleft = false, rright = false;
        // Within each pair (up/down, left/right), a fresh press while the opposite key is marked
        // held clears that opposite mark. Both marks clear only once neither key of the pair is
        // down.
        if (up && !keyUpHeld) {
            if (keyDownHeld) rdown = true;
            keyUpHeld = true;
        }
        if (down && !keyDownHeld) {
            if (keyUpHeld) rup = true;
            keyDownHeld = true;
        }
        if (!down && !up) {
            keyUpHeld = keyDownHeld = false;
        }
        if (left && !keyLeftHeld) {
            if (keyRightHeld) rright = true;
            keyLeftHeld = true;
        }
        if (right && !keyRightHeld) {
            if (keyLeftHeld) rleft = true;
            keyRightHeld = true;
        }
        if (!right && !left) {
            keyLeftHeld = keyRightHeld = false;
        }

        if (rdown) {
            keyDownHeld = false;
        }
        if (rup) {
            keyUpHeld = false;
        }
        if (rleft) {
            keyLeftHeld = false;
        }
        if (rright) {
            keyRightHeld = false;
        }

        if (listener.hasDoneFlag(2098208)) {
            updateAchievements();
        }
    }

    /**
     * Switches the player mode, 5 for high speed and 4 otherwise. chaseDisabled mirrors the flag,
     * which doubles scores and pauses the path sprites.
     */
    private void setHighSpeed(boolean highSpeed) {
        boolean wasChaseDisabled = this.chaseDisabled;
        if (gameState.isLocked()) {
            if (highSpeed) {
                player.setMode(5);
            } else {
                player.setMode(4);
            }
        } else if (highSpeed) {
            player.setMode(5);
        } else {
            player.setMode(4);
        }
        this.chaseDisabled = highSpeed;
        // Sound 9 stops only on a change from high speed back to normal, not on repeated normal
        // calls.
        if (!this.chaseDisabled && wasChaseDisabled) {
            stopSound((byte) 9);
        }
    }

    /**
     * Types 0..3 share their value with the variant bases 16..112; other variant types such as 17
     * and unlisted types give 0.
     */
    private int getAttrMask(int type) {
        int mask = 0;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 16:
            case 32:
            case 48:
            case 64:
            case 80:
            case 96:
            case 112:
                mask = 14336;
                break;
            case 4:
            case 5:
                mask = 5120;
                break;
            case 6:
                mask = 5120;
                break;
            case 7:
            case 8:
                mask = 0x1400;
                break;
            case 9:
            case 10:
                mask = 0x0000;
                break;
            case 11:
            case 12:
                mask = 0xe800;
                break;
            case 13:
                mask = 0x7c07;
                break;
            case 14:
                mask = 0x1400;
                break;
            case 15:
                mask = 0x7c00;
                break;
        }
        return mask;
    }

    /**
     * 0 is both a listed value and the result for unlisted types, and types 9 and 10 give -1.
     */
    private int getTypeBits(int type) {
        int bits = 0;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 16:
            case 32:
            case 48:
            case 64:
            case 80:
            case 96:
            case 112:
                bits = 2;
                break;
            case 4:
            case 5:
                bits = 0;
                break;
            case 6:
                bits = 0;
                break;
            case 7:
            case 8:
                bits = 0;
                break;
            case 9:
            case 10:
                bits = -1;
                break;
            case 11:
            case 12:
                bits = 3;
                break;
            case 13:
                bits = 13;
                break;
            case 14:
                bits = 0;
                break;
            case 15:
                bits = 15;
                break;
        }
        return bits;
    }

    private void initSprite(int index, int type) {
        int typeBits = getTypeBits(type);
        menuItems[index] = new Sprite2(typeBits);
    }

    private void addSprite(int x, int y, int dx, int dy, int frame, int type) {
        // The first call builds 20 sprites, all constructed with this call's type bits; later
        // calls reuse them through init.
        if (menuItems == null) {
            menuItems = new Sprite2[20];
            for (int index = 0; index < menuItems.length; index++) {
                initSprite(index, type);
            }
        }
        // Grows by 10 when only one slot beyond the live sprites is left, so a spare slot always
        // remains. Existing sprites keep their objects and only the new slots are built.
        if (spriteCount >= menuItems.length - 1) {
            Sprite2[] grown = new Sprite2[menuItems.length + 10];
            for (int index = 0; index < menuItems.length; index++) {
                grown[index] = menuItems[index];
            }
            menuItems = grown;
            for (int length = grown.length - 10; length < grown.length; length++) {
                initSprite(length, type);
            }
        }
        // The hitbox and offsets below are set the same for every sprite, overwriting whatever a
        // reused slot held.
        menuItems[spriteCount].init(x, y, dx, dy, y, dx, frame, type, getTypeBits(type), getAttrMask(type));
        menuItems[spriteCount].boxLeft = -9;
        menuItems[spriteCount].boxTop = -2;
        menuItems[spriteCount].boxRight = 2;
        menuItems[spriteCount].boxBottom = 6;
        Sprite2 sprite = menuItems[spriteCount];
        menuItems[spriteCount].offsetY = 0;
        sprite.offsetX = 0;
        spriteCount++;
    }

    private boolean fireAt(Sprite2 sprite, int time) {
        int savedX = sprite.x;
        // Wraps x into the first screen width for the hit test only; the original x is put back on
        // both return paths. Negative x is not wrapped.
        while (sprite.x >= screenWidth << 8) {
            sprite.x -= screenWidth << 8;
        }
        // A hit returns true, and update then removes the sprite; nothing here removes it.
        if (sprite.hits(player)) {
            actionCounter++;
            int points = 50;
            // The thresholds are cumulative, since a smaller player.y passes every test: above 26496
            // scores 50, player.y 30000 scores 50 + 200 + 50 = 300, below 26496 scores 500. A disabled
            // chase doubles it, e.g. 300 becomes 600.
            if (player.y < 26496) {
                points += 200;
            }
            if (player.y < 35456) {
                points += 200;
            }
            if (player.y < 44416) {
                points += 50;
            }
            if (chaseDisabled) {
                points += points;
            }
            statsTable.increment(8);
            playEffect(points, 0, time, sprite.x, sprite.y - 2048, (byte) 15);
            sprite.x = savedX;
            return true;
        }
        sprite.x = savedX;
        return false;
    }

    /**
     * Advances every live sprite to time now, in ms, and removes expired ones. Positions are fixed
     * point, multiplied by 256.
     */
    private void update(int now) {
        boolean removed;
        int elapsed;
        // The first call only records the time, so the pause shifts below start from zero.
        if (lastTime < 0) {
            lastTime = now;
        }
        if (menuItems == null) {
            return;
        }
        for (int index = 0; index < spriteCount; index++) {
            removed = false;
            elapsed = now - menuItems[index].startTime;
            // Types from 16 up hold a variant in the high nibble (16..112) and a phase 0..3 in the
            // low nibble; state++ advances the phase. Lower types are handled one by one below, and
            // those with no case, such as 7 and 8, are left unchanged.
            if (menuItems[index].state >= 16) {
                switch (menuItems[index].state & 15) {
                    case 0:
                    case 1:
                    case 2:
                        removed = fireAt(menuItems[index], now);
                        break;
                }
                if (!chaseDisabled && !fastForward) {
                    switch (menuItems[index].state & 0xF) {
                        case 0: {
                            if (removed) {
                                break;
                            }
                            // An int table takes precedence; the short table is used only when
                            // none exists for this frameIndexB.
                            int[][] intTable = getPaletteTable(menuItems[index].frameIndexB);
                            short[][] shortTable = getFrameTable(menuItems[index].frameIndexB);
                            if (intTable != null) {
                                int seg = 0;
                                int rem;
                                // Subtracts each segment's duration (column 0) until the remaining
                                // time falls inside one. With durations 100 and 200 and elapsed
                                // 250, seg ends at 1 with rem 150. A zero-length segment is always
                                // stepped over, never divided by.
                                for (rem = elapsed; seg < intTable.length && rem >= intTable[seg][0]; rem -= intTable[seg][0], seg++) {
                                }
                                // Once the sprite is at or below gaugeMax the path counts as
                                // finished and it keeps its current position; only a path that
                                // runs out of time snaps to the last row's offset.
                                if (menuItems[index].y >= gaugeMax << 8) {
                                    seg = intTable.length;
                                } else if (seg >= intTable.length) {
                                    menuItems[index].x = menuItems[index].startX + intTable[intTable.length - 1][1] * scaleX;
                                    menuItems[index].y = menuItems[index].startY + intTable[intTable.length - 1][2] * scaleY;
                                    // A negative column 7 in the last row moves the end point two
                                    // screen widths right (screenWidth << 9 is twice the
                                    // fixed-point width).
                                    if (intTable[intTable.length - 1][7] < 0) {
                                        menuItems[index].x += screenWidth << 9;
                                    }
                                }
                                if (seg >= intTable.length) {
                                    // Rebases the sprite on its end point and carries the leftover
                                    // time into the next phase, so the phase change does not lose
                                    // part of a frame.
                                    menuItems[index].startTime = now - rem;
                                    menuItems[index].startX = menuItems[index].x;
                                    menuItems[index].startY = menuItems[index].y;
                                    // The next phase starts on the frame in the last column of the
                                    // last row, made positive.
                                    menuItems[index].frame = intTable[intTable.length - 1][intTable[intTable.length - 1].length - 1];
                                    if (menuItems[index].frame < 0) {
                                        menuItems[index].frame = -menuItems[index].frame;
                                    }
                                    menuItems[index].state++;
                                    playSound((byte) 23);
                                    break;
                                }
                                // 16.16 fixed-point progress through the current segment, e.g. rem
                                // 150 of a 200 ms segment gives 150 * 65536 / 200 = 49152, i.e.
                                // 0.75. rem is an int shifted before widening; it stays below the
                                // segment length, which fits a short in the short-table path.
                                long stepRate = (rem << 16) / intTable[seg][0];
                                interpolateInt(intTable, seg, stepRate, menuItems[index].startX, menuItems[index].startY);
                                menuItems[index].x = outX;
                                menuItems[index].y = outY;
                                switch (menuItems[index].state & 0xF0) {
                                    case 16:
                                    case 32:
                                        menuItems[index].frame = pickIntIndex(intTable, seg, stepRate);
                                        if (menuItems[index].frame < 0) {
                                            menuItems[index].frame = -menuItems[index].frame;
                                        }
                                        break;
                                    case 48:
                                    case 64:
                                    case 80:
                                    case 96:
                                        // During the first two segments these variants use frame
                                        // -15 and sit 1706 lower than the interpolated point.
                                        if (seg < 2) {
                                            menuItems[index].frame = -15;
                                            menuItems[index].y += 1706;
                                            break;
                                        }
                                        // Variant frames are the high nibble / 8 + 4: 48 gives 10,
                                        // 64 gives 12, 80 gives 14, 96 gives 16.
                                        menuItems[index].frame = ((menuItems[index].state & 0xF0) >> 3) + 4;
                                        break;
                                    case 112:
                                        menuItems[index].frame = pickIntIndex(intTable, seg, stepRate);
                                        break;
                                }
                                break;
                            }
                            int seg = 0;
                            int rem;
                            for (rem = elapsed; seg < shortTable.length && rem >= shortTable[seg][0]; rem -= shortTable[seg][0], seg++) {
                            }
                            if (menuItems[index].y >= gaugeMax << 8) {
                                seg = shortTable.length;
                            } else if (seg >= shortTable.length) {
                                menuItems[index].x = menuItems[index].startX + shortTable[shortTable.length - 1][1] * scaleX;
                                menuItems[index].y = menuItems[index].startY + shortTable[shortTable.length - 1][2] * scaleY;
                                if (shortTable[shortTable.length - 1][7] < 0) {
                                    menuItems[index].x += screenWidth << 9;
                                }
                            }
                            if (seg >= shortTable.length) {
                                menuItems[index].startTime = now - rem;
                                menuItems[index].startX = menuItems[index].x;
                                menuItems[index].startY = menuItems[index].y;
                                menuItems[index].frame = shortTable[shortTable.length - 1][shortTable[shortTable.length - 1].length - 1];
                                if (menuItems[index].frame < 0) {
                                    menuItems[index].frame = -menuItems[index].frame;
                                }
                                menuItems[index].state++;
                                playSound((byte) 23);
                                break;
                            }
                            long stepRate = (rem << 16) / shortTable[seg][0];
                            interpolateShort(shortTable, seg, stepRate, menuItems[index].startX, menuItems[index].startY);
                            menuItems[index].x = outX;
                            menuItems[index].y = outY;
                            switch (menuItems[index].state & 0xF0) {
                                case 16:
                                case 32:
                                    menuItems[index].frame = pickShortIndex(shortTable, seg, stepRate);
                                    if (menuItems[index].frame < 0) {
                                        menuItems[index].frame = -menuItems[index].frame;
                                    }
                                    break;
                                case 48:
                                case 64:
                                case 80:
                                case 96:
                                    if (seg < 2) {
                                        menuItems[index].frame = -15;
                                        menuItems[index].y += 1706;
                                        break;
                                    }
                                    menuItems[index].frame = ((menuItems[index].state & 0xF0) >> 3) + 4;
                                    break;
                                case 112:
                                    menuItems[index].frame = pickShortIndex(shortTable, seg, stepRate);
                                    break;
                            }
                            break;
                        }
                        case 1: {
                            if (removed) {
                                break;
                            }
                            // The waiting phase lasts 3000 ms, and is held as long as bit 0x20 of
                            // the canvas cheatFlags is set.
                            if (elapsed > 3000 && (canvas.cheatFlags & 0x20) == 0) {
                                menuItems[index].startTime = now;
                                menuItems[index].state++;
                                playSound((byte) 23);
                                break;
                            }
                            switch (menuItems[index].state & 0xF0) {
                                case 16: {
                                    if ((elapsed & 256) == 0) {
                                        menuItems[index].frame = 7;
                                        break;
                                    }
                                    menuItems[index].frame = 0;
                                    break;
                                }
                                case 32:
                                case 48:
                                case 64:
                                case 80:
                                case 96:
                                case 112:
                                    menuItems[index].frame = ((menuItems[index].state & 0xF0) >> 3) + 4;
                                    // Frame alternates every 256 ms between base + 1 and base.
                                    if ((elapsed & 256) == 0) {
                                        menuItems[index].frame++;
                                    }
                                    break;
                            }
                            break;
                        }
                        case 2: {
                            if (removed) {
                                break;
                            }
                            if (menuItems[index].y >= fallLimit << 8) {
                                menuItems[index].startTime = now;
                                menuItems[index].state++;
                                break;
                            }
                            // Falls at fallRate / 256 per ms from startY: elapsed 1000 with
                            // fallRate 512 moves down 2000.
                            menuItems[index].y = menuItems[index].startY + (elapsed * fallRate >> 8);
                            switch (menuItems[index].state & 0xF0) {
                                case 16: {
                                    if ((elapsed & 256) == 0) {
                                        menuItems[index].frame = 7;
                                        break;
                                    }
                                    menuItems[index].frame = 0;
                                    break;
                                }
                                case 32:
                                case 48:
                                case 64:
                                case 80:
                                case 96:
                                case 112:
                                    menuItems[index].frame = ((menuItems[index].state & 0xF0) >> 3) + 4;
                                    if ((elapsed & 256) == 0) {
                                        menuItems[index].frame++;
                                    }
                                    break;
                            }
                            break;
                        }
                        case 3: {
                            // The last phase keeps the sprite anchored for 5000 ms, then it is
                            // removed.
                            if (elapsed > 5000) {
                                removed = true;
                                break;
                            }
                            setSpriteAnchor(index, elapsed);
                            break;
                        }
                    }
                } else {
                    // While the chase is disabled or fast-forwarding, these sprites are frozen by
                    // pushing startTime forward by the time since the last update, so elapsed does
                    // not advance.
                    menuItems[index].startTime += now - lastTime;
                }
            } else {
                label457:
                {
                    switch (menuItems[index].state) {
                        case 4:
                        case 5: {
                            // Horizontal speed of 16 per ms in fixed point; type 4 moves left,
                            // type 5 right, both from startX.
                            int delta = 16 * elapsed * 6 / 6;
                            if (menuItems[index].state == 4) {
                                delta = -delta;
                            }
                            int prevX = menuItems[index].x;
                            int nextX = menuItems[index].startX + delta;
                            boolean hit = player.touches(menuItems[index]) && player.frame == 12;
                            // Besides a hit at the current position, a hit is taken while the
                            // sprite crosses the player's x in this update, but only when the
                            // player faces the oncoming direction and is in frame 12.
                            if (prevX > player.x && nextX < player.x || prevX < player.x && nextX > player.x) {
                                int playerX = player.x;
                                if (player.frame == 12) {
                                    if (player.facingLeft && menuItems[index].state == 5 && player.touches(menuItems[index])) {
                                        hit = true;
                                    }
                                    if (!player.facingLeft && menuItems[index].state == 4 && player.touches(menuItems[index])) {
                                        hit = true;
                                    }
                                }
                            }
                            if (hit) {
                                menuItems[index].startTime = now;
                                menuItems[index].state = 6;
                                statsTable.increment(10);
                                playEffect(100, 0, now, menuItems[index].x, menuItems[index].y - 4096, (byte) 11);
                                break;
                            }
                            menuItems[index].x = menuItems[index].startX + delta;
                            if (menuItems[index].x < 0) {
                                removed = true;
                            }
                            if (menuItems[index].x > screenWidth << 8) {
                                removed = true;
                            }
                            elapsed = now - menuItems[index].startTime;
                            // 3 & (elapsed >> 8) cycles frames 5..8, one every 256 ms.
                            menuItems[index].frame = 5 + (3 & elapsed >> 8);
                            break;
                        }
                        case 6: {
                            if (elapsed > 1000) {
                                removed = true;
                            }
                            break;
                        }
                        case 9: {
                            if (elapsed > 2000) {
                                removed = true;
                            }
                            break;
                        }
                        case 10: {
                            menuItems[index].facingLeft = (elapsed & 128) != 0;
                            if (elapsed > 4000) {
                                removed = true;
                            }
                            break;
                        }
                        case 11: {
                            if (elapsed < 383) {
                                menuItems[index].frame = 0;
                                if ((elapsed & 256) != 0) {
                                    menuItems[index].facingLeft = false;
                                    break;
                                }
                                menuItems[index].facingLeft = true;
                                break;
                            }
                            if (elapsed < 750) {
                                menuItems[index].frame = 1;
                            } else if (elapsed < 1000) {
                                menuItems[index].frame = 2;
                            } else {
                                menuItems[index].startTime = now;
                                menuItems[index].state = 12;
                                // The chaser is told which half the sprite is in; screenWidth << 7
                                // is half the width in fixed point.
                                spawnChaser(now, menuItems[index].x, menuItems[index].y, menuItems[index].x > screenWidth << 7);
                            }
                            // This still runs on the update that turned the sprite into type 12,
                            // so it leaves facing the screen centre.
                            if (menuItems[index].x < screenWidth << 7) {
                                menuItems[index].facingLeft = false;
                                break;
                            }
                            menuItems[index].facingLeft = true;
                            break;
                        }
                        case 12: {
                            if (elapsed > 300) {
                                menuItems[index].frame = 0;
                                if ((elapsed & 256) != 0) {
                                    menuItems[index].facingLeft = false;
                                } else {
                                    menuItems[index].facingLeft = true;
                                }
                            }
                            if (elapsed > 1300) {
                                removed = true;
                                break;
                            }
                            break;
                        }
                        case 13: {
                            if (menuItems[index].frame == 3) {
                                if (elapsed > 1300) {
                                    nextEventTime = now + 3000;
                                    removed = true;
                                    break;
                                }
                                break;
                            }
                            // Collected by a touch in player frame 12, or by any touch or overlap
                            // while the chase is disabled.
                            if (player.touches(menuItems[index]) && player.frame == 12 || (chaseDisabled && (player.intersects(menuItems[index]) || player.touches(menuItems[index])))) {
                                menuItems[index].startTime = now;
                                menuItems[index].frame = 3;
                                int seg = 0;
                                playEffect(1000, 0, now, menuItems[index].x + 1792, menuItems[index].y - 4096, (byte) 11);
                                statsTable.increment(9);
                                break;
                            }
                            // The fast-forward pause freezes this sprite the same way as the path
                            // sprites above.
                            if (fastForward) {
                                menuItems[index].startTime += now - lastTime;
                                continue;
                            }
                            short[][] table;
                            switch (menuItems[index].frameIndexB) {
                                case 1: {
                                    table = altSteps;
                                    break;
                                }
                                default: {
                                    table = frameCoords;
                                    break;
                                }
                            }
                            int seg = 0;
                            int rem;
                            for (rem = elapsed; seg < table.length && rem >= table[seg][0]; rem -= table[seg][0], seg++) {
                            }
                            // Running off the end of the path removes the sprite and schedules the
                            // next event, as does the end of the collected animation.
                            if (seg >= table.length) {
                                removed = true;
                                nextEventTime = now + 3000;
                            } else {
                                interpolateShort(table, seg, (rem << 16) / table[seg][0], menuItems[index].startX, menuItems[index].startY);
                                menuItems[index].x = outX;
                                menuItems[index].y = outY;
                            }
                            // Frame 3 is reserved as this sprite's collected marker (checked at
                            // the top of this case), so the walk cycle maps step 3 back to 1,
                            // giving 0,1,2,1. Letting the animation reach 3 would make the next
                            // update treat the sprite as collected.
                            menuItems[index].frame = 3 & elapsed >> 8;
                            if (menuItems[index].frame != 3) {
                                break;
                            }
                            menuItems[index].frame = 1;
                            break;
                        }
                        case 14: {
                            menuItems[index].frame = elapsed >> 7;
                            // frameIndexB doubles as a once flag, so the sound plays a single time
                            // per sprite.
                            if (elapsed > 300 && menuItems[index].frameIndexB == 0) {
                                playSound((byte) 21);
                                menuItems[index].frameIndexB = 1;
                            }
                            if (!player.intersects(menuItems[index])) break;
                            int points = 50;
                            if (player.y < 26496) {
                                points += 200;
                            }
                            if (player.y < 35456) {
                                points += 200;
                            }
                            if (player.y < 44416) {
                                points += 50;
                            }
                            if (chaseDisabled) {
                                points += points;
                            }
                            setHighSpeed(true);
                            pendingIndex = -1;
                            // Starting the animation 5000 ms in the past.
                            animationStartTime = now - 5000;
                            actionCounter++;
                            // actionCounter is also raised by every hit in fireAt, so both kinds
                            // of scoring count toward totalLaps.
                            if (actionCounter < totalLaps) {
                                playEffect(points, 0, now, player.x, player.y - 2048, (byte) 15);
                            } else {
                                bonusTime = now;
                                // Whole seconds left before 90000, rounded down, at 1000 points
                                // each: now 61500 gives 28 * 1000 = 28000.
                                bonusScore = 1000 * ((90000 - now) / 1000);
                                playEffectTimed(points + bonusScore, points, 0, now, player.x, player.y - 2048, (byte) 15);
                            }
                            statsTable.increment(13);
                            removed = true;
                            break;
                        }
                        case 15: {
                            // cameraZ holds the time of the last type-15 step, negative meaning
                            // unset. It is one field for all sprites, so a second type-15 sprite
                            // in the same update sees a zero step.
                            if (cameraZ < 0) {
                                cameraZ = now;
                            }
                            int elapsedC = now - cameraZ;
                            if (elapsedC < 0) {
                                elapsedC = 0;
                            }
                            if (elapsedC > 300) {
                                elapsedC = 300;
                            }
                            // The time since the last step is clamped to 0..300 ms so a long stall
                            // cannot throw the sprite far. At 20 ms, step is 160: the flying
                            // phases move x by 640 and y by 160.
                            int step = elapsedC << 3;
                            cameraZ = now;
                            switch (menuItems[index].frameIndexB) {
                                case 0: {
                                    menuItems[index].facingLeft = false;
                                    if (menuItems[index].x < menuItems[index].startX) {
                                        menuItems[index].x += step << 2;
                                        menuItems[index].y += step;
                                        menuItems[index].frame = elapsed >> 7 & 1;
                                        break label457;
                                    }
                                    menuItems[index].startTime = now;
                                    menuItems[index].x = menuItems[index].startX;
                                    menuItems[index].y = menuItems[index].startY;
                                    menuItems[index].frameIndexB = 2;
                                    break label457;
                                }
                                case 1: {
                                    menuItems[index].facingLeft = true;
                                    if (menuItems[index].x > menuItems[index].startX) {
                                        menuItems[index].x -= step << 2;
                                        menuItems[index].y += step;
                                        menuItems[index].frame = elapsed >> 7 & 1;
                                        break label457;
                                    }
                                    menuItems[index].startTime = now;
                                    menuItems[index].x = menuItems[index].startX;
                                    menuItems[index].y = menuItems[index].startY;
                                    menuItems[index].frameIndexB = 2;
                                    break label457;
                                }
                                case 2: {
                                    if (elapsed > 10000) {
                                        menuItems[index].startTime = now;
                                        // After 10000 ms of waiting the sprite leaves toward the
                                        // side away from the player.
                                        if (player.x > screenWidth << 7) {
                                            menuItems[index].frameIndexB = 4;
                                        } else {
                                            menuItems[index].frameIndexB = 3;
                                        }
                                    }
                                    // Touching the waiting sprite captures the player: other path
                                    // sprites pause through fastForward, and the player is put
                                    // 3925 to the side it faces.
                                    if (player.touches(menuItems[index])) {
                                        bossActive = true;
                                        statsTable.increment(16);
                                        playEffect(50, 0, now, menuItems[index].x, menuItems[index].y - 4096, (byte) 15);
                                        menuItems[index].startTime = now;
                                        menuItems[index].frameIndexB = 5;
                                        fastForward = true;
                                        player.frame = 17;
                                        if (player.facingLeft) {
                                            menuItems[index].facingLeft = false;
                                            player.x = menuItems[index].x + 3925;
                                            break label457;
                                        }
                                        menuItems[index].facingLeft = true;
                                        player.x = menuItems[index].x - 3925;
                                        break label457;
                                    }
                                    break;
                                }
                                case 3: {
                                    menuItems[index].facingLeft = false;
                                    if (menuItems[index].x < screenWidth << 8) {
                                        menuItems[index].x += step << 2;
                                        menuItems[index].y -= step;
                                        menuItems[index].frame = elapsed >> 7 & 1;
                                        break label457;
                                    }
                                    removed = true;
                                    break label457;
                                }
                                case 4: {
                                    menuItems[index].facingLeft = true;
                                    if (menuItems[index].x > 0) {
                                        menuItems[index].x -= step << 2;
                                        menuItems[index].y -= step;
                                        menuItems[index].frame = elapsed >> 7 & 1;
                                        break label457;
                                    }
                                    removed = true;
                                    break label457;
                                }
                                case 5: {
                                    if (elapsed > 2000) {
                                        menuItems[index].startTime = now;
                                        // The target comes from targetX and targetY as they stand
                                        // after findSprite.
                                        findSprite(419, 0);
                                        menuItems[index].startX = targetX << 8;
                                        menuItems[index].startY = targetY << 8;
                                        // Per-step velocity toward the target as a 1/64 of the
                                        // distance. With step = 8 per ms, phase 6 moves (8 * dx /
                                        // 64) / 64 = dx / 512 per ms: dx 64000 gives sectorA 1000
                                        // and, at 20 ms, 160 * 1000 >> 6 = 2500 per update,
                                        // arriving after about 512 ms.
                                        sectorA = menuItems[index].startX - menuItems[index].x >> 6;
                                        sectorB = menuItems[index].startY - menuItems[index].y >> 6;
                                        menuItems[index].frameIndexB = 6;
                                        player.frame = 0;
                                    }
                                    break label457;
                                }
                                case 6: {
                                    menuItems[index].facingLeft = false;
                                    // Arrival is judged on x alone; if the target is not to the
                                    // right the sprite snaps to it on this update.
                                    if (menuItems[index].x < menuItems[index].startX) {
                                        menuItems[index].x += step * sectorA >> 6;
                                        menuItems[index].y += step * sectorB >> 6;
                                        menuItems[index].frame = elapsed >> 7 & 1;
                                        break label457;
                                    }
                                    menuItems[index].startTime = now;
                                    menuItems[index].x = menuItems[index].startX;
                                    menuItems[index].y = menuItems[index].startY;
                                    menuItems[index].frameIndexB = 7;
                                    focusIndex = -1;
                                    // Arrival clears the capture, resuming the sprites paused by
                                    // fastForward.
                                    fastForward = false;
                                    break label457;
                                }
                                case 7: {
                                    // Phases 2 and 7 fall through to the blink animation; every
                                    // other phase skips it with break label457.
                                    break;
                                }
                                default:
                                    break label457;
                            }
                            // waiting phases blink and cycle through their frames
                            menuItems[index].facingLeft = (elapsed & 0x800) == 0;
                            // Codes 0..9 alternate frames 0 and 1 and codes 10..15 show frame 2, a
                            // 16 * 128 = 2048 ms cycle, the same period as the facing flip above.
                            int code = 15 & elapsed >> 7;
                            int result;
                            if (code >= 10) {
                                result = 2;
                            } else {
                                result = 1 & code;
                            }
                            menuItems[index].frame = result;
                            break;
                        }
                    }
                }
            }
            if (removed) {
                // shift the remaining sprites down over the removed one
                for (int j = index; j < spriteCount - 1; j++) {
                    menuItems[j].copyFrom(menuItems[j + 1]);
                }
                spriteCount--;
                // The slot now holds the next sprite, so the index is revisited. The last slot
                // keeps a copy of the old last sprite until addSprite reinitialises it.
                index--;
            }
        }
        // Kept for the pause shifts, which add the time between two updates.
        lastTime = now;
    }

    // ---------------------------------------------------------------
    // Sprite helpers
    // ---------------------------------------------------------------

    private void removeDeadSprites() {
        if (menuItems == null) {
            return;
        }
        for (int idx = 0; idx < spriteCount; idx++) {
            boolean remove = false;
            switch (menuItems[idx].state) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    remove = true;
                    break;
            }
            if (remove) {
                for (int k = idx; k < spriteCount - 1; k++) {
                    menuItems[k].copyFrom(menuItems[k + 1]);
                }
                spriteCount--;
                idx--;
            }
        }
    }

    /**
     * The high nibble of the type picks a frame pair; bit 512 of flags chooses the second value.
     * Negative frames go through drawFrame0 when drawn. Types whose high nibble matches no case
     * keep their frame.
     */
    private void setSpriteAnchor(int idx, int flags) {
        switch (menuItems[idx].state & 0xf0) {
            case 16:
                if ((flags & 512) == 0) {
                    menuItems[idx].frame = -1;
                } else {
                    menuItems[idx].frame = 0;
                }
                break;
            case 32:
                if ((flags & 512) == 0) {
                    menuItems[idx].frame = -14;
                } else {
                    menuItems[idx].frame = 8;
                }
                break;
            case 48:
            case 64:
            case 80:
            case 96:
                if ((flags & 512) == 0) {
                    menuItems[idx].frame = -15;
                } else {
                    menuItems[idx].frame = -16;
                }
                break;
            case 112:
                if ((flags & 512) == 0) {
                    menuItems[idx].frame = 18;
                } else {
                    menuItems[idx].frame = 19;
                }
                break;
        }
    }

    /**
     * x and y are in 1/256 px. The frame is anchored at its bottom centre: x=0x6400, width 20
     * gives left 90; y=0x5000, height 16 gives top 64.
     */
    public void drawFrame(Graphics g, Sprite[] seq, int frameIndex, int x, int y, int width, int height) {
        seq[frameIndex].draw(g, (x >> 8) - (width >> 1), (y >> 8) - height, 0);
    }

    private void drawSprite(Graphics g, Sprite2 s, int dx, int dy) {
        int sx = s.x + dx;
        int sy = s.y + dy;
        int sframe = s.frame;
        int stype = s.state;
        boolean sflip = s.facingLeft;
        int screenWrap = 0;

        // Type 15 stays in screen coordinates; all other types are shifted by the origin.
        switch (stype) {
            case 15:
                break;
            default:
                sx += originX << 8;
                sy += originY << 8;
                break;
        }

        // Bit 7 is the top of the 8-bit fraction, so adding a pixel here rounds to nearest when >>
        // 8 is taken later: 0x1280 (18.5 px) becomes 0x1380 and draws at 19. Bit 0 of screenWrap
        // records a rounded x, bit 1 a rounded y.
        if ((sx & 128) != 0) {
            screenWrap++;
            sx += 256;
        }
        if ((sy & 128) != 0) {
            screenWrap += 2;
            sy += 256;
        }

        if (stype >= 16) {
            int x;
            // Wraps a sprite that lies one or more screen widths right of the origin back into
            // view. Positions left of the origin are never changed.
            for (x = sx; x - (originX << 8) >= (screenWidth << 8); x -= screenWidth << 8) {
                ;
            }

            // A negative frame means "draw image -frame through drawFrame0"; setSpriteAnchor
            // stores such values.
            if (sframe < 0) {
                drawFrame0(g, -sframe, x, sy);
            } else {
                Sprite[] bones = s.frames();
                if (s.frame < bones.length) {
                    int height = bones[s.frame].getHeight(0);
                    drawFrame(g, bones, sframe, x, sy, bones[s.frame].getWidth(0), height);
                    if ((canvas.cheatFlags & 1) != 0) {
                        drawSpriteNoClip(s, g);
                    }
                }
            }
            return;
        }

        switch (stype) {
            case 0: {
                Sprite[] bones = s.frames();
                int height = bones[sframe].getHeight(0);
                drawFrame(g, bones, sframe, sx, sy, bones[sframe].getWidth(0), height);
                break;
            }

            case 4:
                drawFrame0(g, sframe, sx, sy);
                break;

            case 5:
                drawFrame0(g, sframe, sx, sy);
                break;

            case 6:
                drawFrame0(g, 9, sx, sy);
                break;

            case 9: {
                // Listed values print as fixed glyph sequences in font 1; any other value prints
                // as its decimal digits.
                switch (sframe) {
                    case 30:
                        clearTextBuffer().append(']').append('`');
                        break;
                    case 50:
                        clearTextBuffer().append('_').append('`');
                        break;
                    case 100:
                        clearTextBuffer().append('a').append('b');
                        break;
                    case 200:
                        clearTextBuffer().append('c').append('b');
                        break;
                    case 300:
                        clearTextBuffer().append('d').append('b');
                        break;
                    case 500:
                        clearTextBuffer().append('e').append('b');
                        break;
                    case 600:
                        clearTextBuffer().append('f').append('b');
                        break;
                    case 1000:
                        clearTextBuffer().append('a').append('b').append('`');
                        break;
                    default:
                        clearTextBuffer().append(sframe);
                }
                TextFont bigfnt = getFont(1);
                // Right-aligns the text as if every glyph were as wide as the first one.
                int chW = Session.getInstance().charWidth(textBuffer.charAt(0), bigfnt);
                drawText(g, textBuffer, bigfnt, (sx >> 8) - chW * textBuffer.length(), sy >> 8);
                break;
            }

            case 10: {
                int fntIdxA;
                StringBuffer textbuf = clearTextBuffer();
                textbuf.append(new StringBuffer().append(SoundPlayer.getString(110)).append(" !").toString());
                int fntIdxB = s.facingLeft ? 1 : 2;
                sx >>= 8;
                sy >>= 8;
                TextFont fnt1 = getFont(fntIdxB);
                fntIdxA = 1;
                TextFont fnt2 = getFont(fntIdxA);
                int textPosX = Session.getInstance().stringWidth(textbuf.toString(), fnt2);
                int textPosY = Session.getInstance().format(fnt2);
                int textPosY1 = SoundPlayer.getFontHeight();
                // The right clamp is applied first, so if both bounds conflict the left bound
                // wins. Coordinates are whole pixels in this case only.
                if (sx > originX + 176) {
                    sx = originX + 176;
                }
                if (sx < originX + textPosX) {
                    sx = originX + textPosX;
                }
                // Keeps both text lines plus one font height above the bottom of the screen.
                if (sy > (screenHeight - textPosY1) - (textPosY << 1)) {
                    sy = (screenHeight - textPosY1) - (textPosY << 1);
                }
                drawText(g, textbuf, fnt1, sx - textPosX, sy);
                textbuf = clearTextBuffer();
                textbuf.append(sframe).append('(');
                drawText(g, textbuf, fnt2, sx - textPosX, sy + textPosY);
                break;
            }

            case 11:
            case 12: {
                if (sframe == 0) {
                    int cx = g.getClipX();
                    int cy = g.getClipY();
                    int cw = g.getClipWidth();
                    int ch = g.getClipHeight();
                    // Frame 0 draws only every other scanline across the 32 rows above sy: 16
                    // one-pixel strips. The clip is restored after each strip because clipRect
                    // intersects with the current clip, so without the restore every later strip
                    // would be empty.
                    for (int k = 0; k < 32; k += 2) {
                        g.clipRect(0, (sy >> 8) - k, screenWidth, 1);
                        s.draw(g);
                        g.setClip(cx, cy, cw, ch);
                    }
                    g.setClip(cx, cy, cw, ch);
                } else {
                    s.draw(g);
                }
                if ((canvas.cheatFlags & 1) != 0) {
                    drawSpriteFlipped(s, g);
                }
                break;
            }

            case 13:
                drawSprite(g, TextCache.getFrames(13), sframe, sx, sy);
                break;

            case 14: {
                // Frames 5 and up also draw image 3 before the companion.
                if (sframe >= 5) {
                    drawFrame0(g, 3, sx, sy);
                }
                int hcSeq = -1;
                int HC_OFFSET = 2773;
                // Frames map symmetrically around 4 and 5 (0/9, 1/8, 2/3/6/7). Other frames draw
                // no companion.
                switch (sframe) {
                    case 0:
                    case 9:
                        hcSeq = 0;
                        break;
                    case 1:
                    case 8:
                        hcSeq = 1;
                        break;
                    case 2:
                    case 3:
                    case 6:
                    case 7:
                        hcSeq = 2;
                        break;
                    case 4:
                        hcSeq = 3;
                        break;
                    case 5:
                        hcSeq = 4;
                        break;
                }
                if (hcSeq >= 0) {
                    if (sx > (screenWidth << 7)) {
                        // Places the companion sprite 2773/256 (about 10.8) px toward screen
                        // centre, and flips it when on the left half. screenWidth << 7 is half the
                        // width in 1/256 px. The origin offset added at the top is removed, since
                        // pickupA keeps origin-relative coordinates.
                        pickupA.x = sx - HC_OFFSET - (originX << 8);
                        pickupA.facingLeft = false;
                    } else {
                        pickupA.x = sx + HC_OFFSET - (originX << 8);
                        pickupA.facingLeft = true;
                    }
                    pickupA.y = sy - (originY << 8);
                    pickupA.frame = hcSeq;
                    pickupA.draw(g);
                    if ((canvas.cheatFlags & 1) != 0) {
                        drawSpriteFlipped(pickupA, g);
                    }
                }
                break;
            }

            case 15:
                if (sflip) {
                    bannerSprite.facingLeft = true;
                } else {
                    bannerSprite.facingLeft = false;
                }
                bannerSprite.x = sx;
                bannerSprite.y = sy;
                bannerSprite.frame = sframe;
                bannerSprite.draw(g);
                if ((canvas.cheatFlags & 1) != 0) {
                    drawSpriteFlipped(bannerSprite, g);
                }
                break;
        }
    }

    /**
     * Low nibbles 0 to 3 draw 2 px right and 4 px down (512, 1024 in 1/256 px). Nibble 3 is drawn
     * here and again by drawFrontSprites, so it appears above the rest.
     */
    private void drawBackSprites(Graphics g) {
        if (menuItems == null) {
            return;
        }
        for (int idx = 0; idx < spriteCount; idx++) {
            switch (menuItems[idx].state & 0xf) {
                case 0:
                case 1:
                case 2:
                case 3:
                    drawSprite(g, menuItems[idx], 512, 1024);
                    break;
                default:
                    drawSprite(g, menuItems[idx], 0, 0);
            }
        }
    }

    private void drawFrontSprites(Graphics g) {
        if (menuItems == null) {
            return;
        }
        for (int idx = 0; idx < spriteCount; idx++) {
            switch (menuItems[idx].state & 0xf) {
                case 3:
                    drawSprite(g, menuItems[idx], 512, 1024);
                    break;
                default:
            }
        }
    }

    /**
     * Uses the first entry whose low nibble is 3. Its x gets the same 512 shift used when drawing.
     */
    private int findPlayerX() {
        if (menuItems != null) {
            int p = 0;
            while (p < spriteCount) {
                switch (menuItems[p].state & 0xf) {
                    case 3:
                        return menuItems[p].x + 512;
                    default:
                        p++;
                }
            }
        }
        return screenWidth >> 1;
    }

    private int findPlayerIndex() {
        if (menuItems != null) {
            int p = 0;
            while (p < spriteCount) {
                switch (menuItems[p].state & 0xf) {
                    case 3:
                        return p;
                    default:
                        p++;
                }
            }
        }
        return -1;
    }

    private int findFirstActive() {
        if (menuItems != null) {
            int p = 0;
            while (p < spriteCount) {
                switch (menuItems[p].state & 0xf) {
                    case 1:
                    case 2:
                    case 3:
                        return p;
                    default:
                        p++;
                }
            }
        }
        return -1;
    }

    /**
     * Counts low nibbles 0 to 3, whereas findFirstActive only looks for 1 to 3.
     */
    private int countActive() {
        int n = 0;
        if (menuItems != null) {
            for (int p = 0; p < spriteCount; p++) {
                switch (menuItems[p].state & 0xf) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        n++;
                        break;
                }
            }
        }
        return n;
    }

    /**
     * Compares the full type, not just a nibble.
     */
    private int countType(int sprType) {
        int n = 0;
        if (menuItems != null) {
            for (int p = 0; p < spriteCount; p++) {
                if (menuItems[p].state == sprType) {
                    n++;
                }
            }
        }
        return n;
    }

    private int countTypes(int typeA, int typeB) {
        int n = 0;
        if (menuItems != null) {
            for (int p = 0; p < spriteCount; p++) {
                if (menuItems[p].state == typeA || menuItems[p].state == typeB) {
                    n++;
                }
            }
        }
        return n;
    }

    // ---------------------------------------------------------------
    // Animation interpolation helpers
    // ---------------------------------------------------------------

    private int[][] getPaletteTable(int tableIdx) {
        switch (tableIdx) {
            case 1:
                return CodecTables.encodeTableA;
            case 2:
                return CodecTables.encodeTableB;
            case 3:
                return CodecTables.encodeTableC;
            case 4:
                return CodecTables.encodeTableD;
            default:
                return (int[][]) null;
        }
    }

    private short[][] getFrameTable(int tableIdx) {
        switch (tableIdx) {
            case 5:
                return gridA;
            case 6:
                return gridB;
            case 7:
                return gridC;
            case 8:
                return gridD;
            case 9:
                return gridE;
            case 10:
                return gridF;
            case 11:
                return backgroundMap;
            case 12:
                return gridH;
            case 13:
                return gridI;
            case 14:
                return gridJ;
            case 15:
                return gridK;
            case 16:
                return gridL;
            case 17:
                return gridM;
            case 18:
                return gridN;
            case 19:
                return gridO;
            case 20:
                return gridP;
            default:
                return (short[][]) null;
        }
    }

    /**
     * Row layout: [1],[2] end point, [3]..[6] Bezier controls, and [7] whose sign adds two screen
     * widths (screenWidth << 9 in 1/256 px) to the end x only. The start point is the previous
     * row's end, or the raw offset for row 0. t is a 16-bit fraction: 0 to 65535.
     */
    private void interpolateShort(short[][] data, int rowIdx, long t, int xOffset, int yOffset) {
        short[] frame = data[rowIdx];
        if (frame[3] == 0) {
            // The end point must be built before xOffset is turned into the start point below,
            // because both reuse the caller's original offset.
            int x2 = xOffset + frame[1] * this.scaleX;
            if (frame[7] < 0) {
                x2 += this.screenWidth << 9;
            }
            int y2 = yOffset + frame[2] * this.scaleY;
            long inv = 65535L - t;
            if (rowIdx > 0) {
                xOffset += data[rowIdx - 1][1] * this.scaleX;
                if (data[rowIdx - 1][7] < 0) {
                    xOffset += this.screenWidth << 9;
                }
                yOffset += data[rowIdx - 1][2] * this.scaleY;
            }
            // Linear case, e.g. start 0, end 25600, t=32768: (25600 * 32768) >> 16 = 12800. Since
            // inv is 65535 - t, t=0 yields the start scaled by 65535/65536, not exactly the start.
            this.outX = (int) (((long) xOffset * inv + (long) x2 * t) >> 16);
            this.outY = (int) (((long) yOffset * inv + (long) y2 * t) >> 16);
        } else {
            long t2 = t * t >> 16;
            long t3 = t2 * t >> 16;
            long inv = 65535L - t;
            long inv2 = inv * inv >> 16;
            long inv3 = inv2 * inv >> 16;
            long bc1 = 3L * t * inv2 >> 16;
            long bc2 = 3L * t2 * inv >> 16;
            int cx = xOffset + frame[1] * this.scaleX;
            if (frame[7] < 0) {
                cx += this.screenWidth << 9;
            }
            int cy = yOffset + frame[2] * this.scaleY;
            int cx2 = xOffset + frame[3] * this.scaleX;
            int cy2 = yOffset + frame[4] * this.scaleY;
            int cx3 = xOffset + frame[5] * this.scaleX;
            int cy3 = yOffset + frame[6] * this.scaleY;
            if (rowIdx > 0) {
                xOffset += data[rowIdx - 1][1] * this.scaleX;
                if (data[rowIdx - 1][7] < 0) {
                    xOffset += this.screenWidth << 9;
                }
                yOffset += data[rowIdx - 1][2] * this.scaleY;
            }
            // Cubic Bezier weights (1-t)^3, 3t(1-t)^2, 3t^2(1-t), t^3, each kept as a 16-bit
            // fraction. The first control point [3],[4] sits next to the start and [5],[6] next to
            // the end. The [7] shift applies only to the end point.
            this.outX = (int) (((long) xOffset * inv3 + (long) cx2 * bc1 + (long) cx3 * bc2 + (long) cx * t3) >> 16);
            this.outY = (int) (((long) yOffset * inv3 + (long) cy2 * bc1 + (long) cy3 * bc2 + (long) cy * t3) >> 16);
        }
    }

    private void interpolateInt(int[][] data, int rowIdx, long t, int xOffset, int yOffset) {
        int[] frame = data[rowIdx];
        if (frame[3] == 0) {
            int x2 = xOffset + frame[1] * this.scaleX;
            if (frame[7] < 0) {
                x2 += this.screenWidth << 9;
            }
            int y2 = yOffset + frame[2] * this.scaleY;
            long inv = 65535L - t;
            if (rowIdx > 0) {
                xOffset += data[rowIdx - 1][1] * this.scaleX;
                if (data[rowIdx - 1][7] < 0) {
                    xOffset += this.screenWidth << 9;
                }
                yOffset += data[rowIdx - 1][2] * this.scaleY;
            }
            this.outX = (int) (((long) xOffset * inv + (long) x2 * t) >> 16);
            this.outY = (int) (((long) yOffset * inv + (long) y2 * t) >> 16);
        } else {
            long t2 = t * t >> 16;
            long t3 = t2 * t >> 16;
            long inv = 65535L - t;
            long inv2 = inv * inv >> 16;
            long inv3 = inv2 * inv >> 16;
            long bc1 = 3L * t * inv2 >> 16;
            long bc2 = 3L * t2 * inv >> 16;
            int cx = xOffset + frame[1] * this.scaleX;
            if (frame[7] < 0) {
                cx += this.screenWidth << 9;
            }
            int cy = yOffset + frame[2] * this.scaleY;
            int cx2 = xOffset + frame[3] * this.scaleX;
            int cy2 = yOffset + frame[4] * this.scaleY;
            int cx3 = xOffset + frame[5] * this.scaleX;
            int cy3 = yOffset + frame[6] * this.scaleY;
            if (rowIdx > 0) {
                xOffset += data[rowIdx - 1][1] * this.scaleX;
                if (data[rowIdx - 1][7] < 0) {
                    xOffset += this.screenWidth << 9;
                }
                yOffset += data[rowIdx - 1][2] * this.scaleY;
            }
            this.outX = (int) (((long) xOffset * inv3 + (long) cx2 * bc1 + (long) cx3 * bc2 + (long) cx * t3) >> 16);
            this.outY = (int) (((long) yOffset * inv3 + (long) cy2 * bc1 + (long) cy3 * bc2 + (long) cy * t3) >> 16);
        }
    }

    private int pickIntIndex(int[][] data, int rowIdx, long t) {
        int pos = 7;
        // Offsets 7 onward hold a value followed by (threshold, value) pairs: the loop moves to
        // the next value once t reaches its threshold, and the sign of the value is dropped. With
        // [7]=-3, [8]=20000, [9]=4: t=10000 gives 3 and t=30000 gives 4. The row length must be
        // even, or a t past the last threshold reads past the row end.
        while (data[rowIdx].length >= pos + 2 && t >= (long) data[rowIdx][pos + 1]) {
            pos += 2;
        }
        if (data[rowIdx][pos] >= 0) {
            return data[rowIdx][pos];
        }
        return -data[rowIdx][pos];
    }

    private int pickShortIndex(short[][] data, int rowIdx, long t) {
        int pos = 7;
        // Thresholds are shorts here, so any step meant to fire at t above 32767 can't be stored
        // in these rows.
        while (data[rowIdx].length >= pos + 2 && t >= (long) data[rowIdx][pos + 1]) {
            pos += 2;
        }
        if (data[rowIdx][pos] >= 0) {
            return data[rowIdx][pos];
        }
        return -data[rowIdx][pos];
    }

    // ---------------------------------------------------------------
    // Scroll ground
    // ---------------------------------------------------------------

    private void resetScroll(int h, int maxH) {
        this.platformLeft = h;
        this.platformRight = maxH;
        this.curveValue = h << 8;
        this.groundY = 76;
        this.maxSpeed = 0;
        this.elapsed = 0L;
        this.eventTable[0] = (short) ((this.curveValue >> 8) - 11);
        this.eventTable[4] = (short) ((this.curveValue >> 8) + 11);
        this.endNanos = -1L;
    }

    /**
     * Only on difficulty 3, for player types 61 and 62 standing at y=86. It is a hit when the
     * player is inside the travel range but more than 2 px past an edge: with centre 100, edges 89
     * and 111, so a hit is at or below x 87 or at or above x 113.
     */
    private boolean isPlayerHit(int direction) {
        if (this.difficulty != 3) {
            return false;
        }
        if (this.player.y >> 8 == 86 && (this.player.state == 61 || this.player.state == 62)) {
            if ((this.platformLeft - 11) << 8 >= this.player.x) {
                return false;
            }
            if ((this.platformRight + 11) << 8 <= this.player.x) {
                return false;
            }
            int margin = 2;
            if ((this.eventTable[0] - margin) << 8 >= this.player.x) {
                return true;
            }
            if ((this.eventTable[4] + margin) << 8 <= this.player.x) {
                return true;
            }
            return false;
        }
        return false;
    }

    private void updateScroll(int seconds) {
        if (this.endNanos < 0L) {
            this.endNanos = seconds;
        }
        // Backward steps and jumps over 500 count as no time, and time only passes in game mode 5.
        int dSec = (int) (seconds - this.endNanos);
        if (dSec < 0) {
            dSec = 0;
        }
        if (dSec > 500) {
            dSec = 0;
        }
        if (this.gameMode != 5) {
            dSec = 0;
        }
        this.endNanos = seconds;
        int speed = dSec;
        this.elapsed += dSec;
        int prev = this.curveValue;
        boolean onPlatform = this.player.y >> 8 == 86 && (this.player.state == 61 || this.player.state == 62);
        // maxSpeed is a four-step cycle: 0 waits at platformLeft, 1 moves toward platformRight, 2
        // waits there, and 3 moves back. A wait ends after 8000 units, or at once when the player
        // standing on the platform's level has walked past its far end.
        switch (this.maxSpeed) {
            case 0: {
                if (onPlatform) {
                    if ((this.platformRight + 11) << 8 < this.player.x) {
                        this.maxSpeed++;
                    }
                } else if (this.elapsed > 8000L) {
                    this.maxSpeed++;
                }
                break;
            }
            case 1: {
                // speed << 4 is 1/16 px per unit: dSec 50 moves 800/256 = 3.125 px. On arrival the
                // position snaps to the end exactly.
                this.curveValue += speed << 4;
                if ((this.curveValue >> 8) >= this.platformRight) {
                    this.maxSpeed = 2;
                    this.curveValue = this.platformRight << 8;
                    this.elapsed = 0L;
                    this.flagD = false;
                }
                this.eventTable[0] = (short) ((this.curveValue >> 8) - 11);
                this.eventTable[4] = (short) ((this.curveValue >> 8) + 11);
                break;
            }
            case 2: {
                if (onPlatform) {
                    if ((this.platformLeft - 11) << 8 > this.player.x) {
                        this.maxSpeed++;
                    }
                } else if (this.elapsed > 8000L) {
                    this.maxSpeed++;
                }
                break;
            }
            case 3: {
                this.curveValue -= speed << 4;
                if ((this.curveValue >> 8) <= this.platformLeft) {
                    this.maxSpeed = 0;
                    this.curveValue = this.platformLeft << 8;
                    this.elapsed = 0L;
                    this.flagD = false;
                }
                this.eventTable[0] = (short) ((this.curveValue >> 8) - 11);
                this.eventTable[4] = (short) ((this.curveValue >> 8) + 11);
                break;
            }
        }
        // prev was taken before the move, so the player is carried by exactly this update's
        // displacement.
        if (this.flagD && this.player.y >> 8 < 103
                && (this.platformLeft - 11) << 8 <= this.player.x
                && (this.platformRight + 11) << 8 >= this.player.x) {
            this.player.x += this.curveValue - prev;
        }
    }

    private void drawHud(Graphics g) {
        // Drawn at the platform centre in pixels, at groundY.
        Sprite cursors = TextCache.getFrames(17)[0];
        cursors.draw(g, this.originX + (this.curveValue >> 8), this.originY + this.groundY, 0);
    }

	/**
	 * Updates the flag spawns and, in stage 3, the timed spawn of sprite type 15.
	 */
	private void updateSpawns(int now)
	{
		if (frameSet == null)
		{
			if (chaseDisabled && animationStartTime < now - 10000)
			{
				setHighSpeed(false);
			}
			// Cleared here so drawSpawned draws nothing in this mode; this branch always returns
			// before the code below.
			animationLength = 0;
			int typeCount = countType(14);
			if (pendingFlags != null)
			{                                              // if flags are still waiting
				for (int i = 0; i < pendingFlags.length; ++i)
				{
					if (pendingFlags[i] >= 0)
					{
						typeCount = 1;
					}
				}
			}
			// Zero means no type 14 sprite exists and no flag is waiting.
			if (typeCount == 0)
			{
				// Backdating cameraX makes the 1.5 second test below pass on this same call.
				cameraX = now - 20000;                                          // allow the next removal at once
				int spawnCount = countSprites(411);            // count number of flag spawn points
				// Picks 1..4 flags. The picks array below has 4 entries to match.
				int pick = 1 + (nextRandom() & 3);                      // pick how many to spawn
				if (pick > totalLaps - actionCounter)
				{                     // no more than the remaining laps
					pick = totalLaps - actionCounter;
				}
				if (pendingFlags == null)
				{                                            // if no spawn table
					pendingFlags = new int[totalLaps];                            // allocate spawn table
					for (int j = 0; j < totalLaps; ++j)
					{                            // initialise spawn table
						pendingFlags[j] = -1;
					}
				}
				if (flagArray == null)
				{                                               // if no points table
					flagArray = new boolean[totalLaps];                             // allocate points table
					for (int j = 0; j < totalLaps; ++j)
					{                            // initialise points table
						flagArray[j] = false;
					}
				}
				int[] picks = new int[4];                                           // picked spawn point indices
				for (int j = 0; j < pick; ++j)
				{                                  // for each pick
					boolean retry = true;                                       // no pick
					while (retry)
					{                                             // repeat until pick ok
						retry = false;
						// spawnCount must be non-zero, or % throws. Each pick indexes flagArray,
						// so spawnCount must not exceed totalLaps. The loop only ends while an
						// unused, unflagged point remains.
						picks[j] = (nextRandom() & 0xfff) % spawnCount;           // pick a spawn point index
						for (int k = 0; k < j; ++k)
						{                                // for each previous pick
							if (picks[j] == picks[k])
							{                              // if same as this pick
								retry = true;                                   // no pick
							}
						}
						if (flagArray[picks[j]])
						{                                   // if already have point for this
							retry = true;                                   // no pick
						}
					}
					// If no free entry is left, the pick is dropped.
					for (int k = 0; k < pendingFlags.length; ++k)
					{                              // search through spawn table
						if (pendingFlags[k] < 0)
						{                                    // if entry free
							pendingFlags[k] = picks[j];                               // fill with current pick
							break;                                              // move on to next pick
						}
					}
				}
				// Rebuilds flagArray from the entries still pending, so a point is barred from a
				// repeat pick only while its flag waits.
				for (int j = 0; j < totalLaps; ++j)
				{                            // clear points table
					flagArray[j] = false;
				}
				for (int j = 0; j < pendingFlags.length; ++j)
				{                              // search through spawn table
					if (pendingFlags[j] >= 0)
					{                                      // if entry used
						flagArray[pendingFlags[j]] = true;                            // mark point as picked
					}
				}
			}
			if (pendingFlags != null && cameraX < now - 1500)
			{            // no more than once per 1.5 seconds
				for (int j = 0; j < pendingFlags.length; ++j)
				{                              // search through spawn table
					if (pendingFlags[j] >= 0)
					{                                      // if spawn
						findSprite(411, pendingFlags[j]);                 // get spawn
						// Positions are 8.8 fixed point. dy >> 7 > 35 needs dy of at least 36 *
						// 128, so the flag appears only while the player is at least 18 pixels
						// away vertically.
						int dy = player.y - (targetY << 8);
						if (dy < 0)
						{
							dy = -dy;                                           // difference of y positions
						}
						if (dy >> 7 > 35)
						{
							addSprite(now, targetX << 8, targetY << 8, 0, 3, 14); // create flag
							pendingFlags[j] = -1;                                       // remove from spawn table
							cameraX = now;                                            // reset removal timer
							// Only one flag is placed per call, and cameraX restarts the 1.5
							// second gap.
							return;
						}
					}
				}
			}
			return;
		}
		else if (difficulty == 3)
		{
			// A negative cameraY means the 20 second timer has not started yet.
			if (cameraY < 0)
			{
				cameraY = now;
			}
			if (cameraY < now - 20000 && !bossActive && gameState.isLocked())
			{
				cameraY = now;
				int spawnCount = countSprites(418);            // count spawn points of type 418
				findSprite(418, (nextRandom() & 0xfff) % spawnCount);     // get random spawn point
				// Read before addSprite; the lines below set up the menuItems entry at this index.
				int slot = spriteCount;
				// screenWidth << 7 is half the screen width in fixed point.
				if (player.x > (screenWidth << 7))
				{
					int tx = targetX;      // spawn at left edge if player in right half of screen
					// The shift applies to the whole difference. A point 40 pixels from the edge
					// spawns 10 pixels higher.
					addSprite(now, 0, targetY - (tx >> 2) << 8, 0, 0, 15);
				}
				else
				{
					int dx = screenWidth - targetX; // spawn at right edge if player in left half of screen
					addSprite(now, screenWidth << 8, targetY - (dx >> 2) << 8, 1, 0, 15);
				}

				menuItems[slot].startX = targetX << 8;          // set starting point
				menuItems[slot].startY = targetY << 8;

				menuItems[slot].boxTop = -16;
				menuItems[slot].boxLeft = -2;
				menuItems[slot].boxBottom = 0;
				menuItems[slot].boxRight = 2;

				cameraZ = -1;
			}
		}

		// A negative animationStartTime starts a new cycle over all type 411 points.
		if (animationStartTime < 0)
		{
			animationStartTime = now;
			animationLength = countSprites(411);
			if (flagsDisabled)
			{
				animationLength = 0;
			}
		}

		if (chaseDisabled)
		{
			if (animationStartTime < now - 10000)
			{
				setHighSpeed(false);
			}
		}
		else if (animationLength != 0)
		{
			if (findSprite(411, animationFrame) >= 0)
			{  // If the spawn point exists
				// Tests the point 4 pixels above the spawn point. targetY was set by findSprite.
				targetY -= 4;
				if (player.frame == 12
					&& (player.contains(targetX, targetY)
					|| player.overlaps(targetX, targetY)))
				{

					removeDeadSprites();
					setHighSpeed(true);
					pendingIndex = -1;

					resetPlayer(76, player.x, player.y, now);

					animationLength = 0;
					animationStartTime = now;
					statsTable.increment(13);
					if (gameState.isDirty())
					{
						flagsDisabled = true;
					}

					playSound((byte) 9);

					// Each lane is 35 pixels tall. The values below are rows 86, 121, 156 and 191
					// shifted left by 8 (86 << 8 = 22016).
					int lane = (player.y >> 8) - 17;       // snap player y to a lane
					if (lane < 86)
					{
						player.y = 22016;
					}
					else if (lane < 121)
					{
						player.y = 30976;
					}
					else if (lane < 156)
					{
						player.y = 39936;
					}
					else
					{
						player.y = 48896;
					}

				}
			}
			// Every 6 seconds the shown point moves to the next spawn point, wrapping to 0.
			if (animationStartTime < now - 6000)
			{
				animationStartTime = now;
				animationFrame++;
				if (animationFrame >= animationLength)
				{
					animationFrame = 0;
				}
			}
		}
	}

	private void drawSpawned(Graphics graphics)
	{
		if (animationLength == 0)
		{
			return;                                              // nothing to draw
		}

		if (findSprite(411, animationFrame) >= 0)
		{     // get spawn point for animation position
			drawFrame0(graphics, 3, (targetX + originX) << 8, (targetY + originY) << 8);
		}
	}


	private void resetFlags()
	{

		loadSprite(16, 11266);

	}

	private void resetBoss()
	{
		findSprite(408, 0);
		bossTop.x = targetX << 8;
		bossTop.y = targetY << 8;
		bossTop.frame = 1;
		bossTop.facingLeft = false;
		bossTop.boxTop = -10;
		bossTop.boxLeft = -4;
		bossTop.boxBottom = -1;
		bossTop.boxRight = 4;

		bossTop.altBottom = bossTop.altTop = 0;

		findSprite(407, 0);
		bossBottom.x = targetX << 8;
		bossBottom.y = targetY << 8;
		bossBottom.frame = 1;
		bossBottom.facingLeft = false;
		bossBottom.boxTop = -15;
		bossBottom.boxLeft = -3;
		bossBottom.boxBottom = -1;
		bossBottom.boxRight = 3;

		bossBottom.altBottom = bossBottom.altTop = 0;
		// -1 means no flash, drop or frame time is running.
		flashTimer = -1;
		bossOffsetX = 0;
		dropOffset = 0;
		dropTimer = -1;
		dropped = false;

		// -1 makes the next update measure elapsed time from 0.
		endNanos = -1;
	}

	private final void releaseResources()
	{

		TextCache.markUnused(16);
	}

	private void drawSprite(Graphics graphics, int i1, int i2, int i3)
	{
		// Converts the pixel origin to fixed point and draws from cache slot 16 in 16 by 16 cells.
		drawFrame(graphics, TextCache.getFrames(16), i1, i2 + (originX << 8), i3 + (originY << 8),
			16,
			16);
	}

	private void updateBoss(int now)
	{
		if (endNanos < 0)
		{
			endNanos = now;
		} // check for last frame update time set
		// ms since the last update, clamped to 0 when time runs back or stalls over 500 ms, and
		// outside mode 5.
		int elapsed = (int) (now - endNanos);     // calculate elapsed milliseconds
		if (elapsed < 0)
		{
			elapsed = 0;  //    detect time going backwards
		}
		if (elapsed > 500)
		{
			elapsed = 0;  //    ignore long delays
		}
		if (gameMode != 5)
		{
			elapsed = 0;        // only advance in mode 5
		}

		endNanos = now;                            // set time of latest frame update

		if (player.facingLeft
			&& flashTimer == -1
			&& player.frame == 12
			&& player.collidesWith(bossBottom))
		{
			flashTimer = 0;
			playEffect(30, 0, now, bossBottom.x, bossBottom.y - (2 << 10), (byte) 11);
			statsTable.increment(15);
		}

		if (flashTimer != -1)
		{
			// bossOffsetX counts 60 ticks per second of flashTimer ms. It rises 0..17 over ticks
			// 0..17, then 36 - t falls back from 17 to 1, and the flash ends at tick 36, about 600
			// ms.
			bossOffsetX = flashTimer * 60 / 1000;
			if (bossOffsetX < 36)
			{
				if (bossOffsetX >= 18)
				{
					bossOffsetX = 36 - bossOffsetX;

					// The drop starts once, at the turn of the flash; a dropped top never starts
					// another.
					if (dropTimer == -1 && !dropped)
					{
						dropTimer = 0;
					}
				}
				if (bossOffsetX > 17)
				{
					bossOffsetX = 17;
				}
				// Scales the 0..17 step so that 17 moves the bottom part by the whole gap between
				// its left box edge and the top part's right box edge.
				bossOffsetX *= (bossTop.x + (bossTop.boxRight << 8)) - (bossBottom.x + (bossBottom.boxLeft << 8));
				bossOffsetX /= 17;
				flashTimer += elapsed;
			}
			else
			{
				flashTimer = -1;
				bossOffsetX = 0;
			}
		}

		if (!dropped)
		{
			if (dropTimer != -1)
			{
				int step = 500;

				// Each 60 Hz tick lowers the top by 500 units, just under 2 pixels, in 1/256 pixel
				// units.
				dropOffset = dropTimer * 60 / 1000;
				dropOffset *= step;

				// 50688 is pixel row 198 in fixed point, the floor the top stops at.
				if (bossTop.y + dropOffset > 50688)
				{
					bossTop.frame = 3;

					// The top stays on the floor with frame 3 until the unclamped drop has passed
					// it by 16 more ticks (8000 units), about 267 ms, and then vanishes.
					if (16 * step < (dropOffset - ((50688 - bossTop.y))))
					{
						dropped = true;
						dropTimer = -1;
					}
					dropOffset = (50688 - bossTop.y);
				}
				else
				{
					bossTop.frame = 2;
					// exitRequested is set whether or not the car is hit, so the car is tested
					// only once, when the top first passes the top of the car's box.
					if (!exitRequested && bossTop.y + dropOffset > carSprite.y + (carSprite.boxTop << 8))
					{
						// Sum of the two right half widths, in fixed point, used as the horizontal
						// hit reach.
						int reach = ((carSprite.boxRight + bossTop.boxRight << 8));
						if (bossTop.x + reach >= carSprite.x
							&& bossTop.x - reach <= carSprite.x
							)
						{
							playCollisionSound();
							int points = 1000;
							// The bonus grows with depth: past row 121 adds 1000, past row 156
							// adds another 1000, so the award is 1000, 2000 or 3000.
							if (bossTop.y + dropOffset > 30976)
							{
								points += 1000;
							}
							if (bossTop.y + dropOffset > 39936)
							{
								points += 1000;
							}
							statsTable.increment(19);
							playEffect(points, 1, now, screenWidth << 7, 15872, (byte) 12);
						}
						exitRequested = true;
					}
				}

				if (dropTimer != -1)
				{
					dropTimer += elapsed;
				}
			}
			else
			{
				bossTop.frame = 1;
			}
		}
	}

	private void drawBossAndPointer(Graphics graphics, int i1)
	{

		drawSprite(graphics, 0, (bossBottom.x + bossOffsetX), (bossBottom.y));
		if (!dropped)
		{
			drawSprite(graphics, bossTop.frame, (bossTop.x), (bossTop.y + dropOffset));
		}

	}

	private void showMessages()
	{

		loadSprite(10, 21506);

		// Slot 12 gets one of two sprites by lock state. releaseSounds frees the same three slots.
		if (gameState.isLocked())
		{
			loadSprite(12, 21509);
		}
		if (!gameState.isLocked())
		{
			loadSprite(12, 21508);
		}
		loadSprite(11, 21507);
	}

	private void resetBackdrops()
	{
		backdropA.state = 0;
		diveX = -1;
		backdropB.state = 0;
		waveOffset = 0;
		backdropC.state = 0;
		finishLine = 0;
		cloudDirection = 1;

		endNanos = -1;

		findSprite(415, 0);
		backdropA.x = targetX << 8;
		backdropA.y = targetY << 8;
	}

	private void releaseSounds()
	{
		TextCache.markUnused(10);
		TextCache.markUnused(12);
		TextCache.markUnused(11);
	}

	private void updateFall(int now)
	{
		frameStep = 4;
		if (diveX != -1)
		{
			// One phase step is 16 ms. frameStep goes 4,4,4,3,3,2,2,1, holds 0 through phase 27,
			// then 1..3 for phases 28..30. The dive ends at phase 31.
			int steps = (now - diveX) >> 4;
			int phase = steps;
			if (phase >= 27)
			{
				// Each animation switch happens only from its expected animation, so it fires
				// once.
				if (player.state == 78)
				{
					resetPlayer(79, player.x, player.y, now);
				}
				if (carSprite.state == 62)
				{
					carSprite.state = 63;
					carSprite.startTime = now;
					carSprite.stateElapsed = 0;
				}
			}
			if (phase >= 31)
			{
				diveX = -1;
			}
			else if (phase >= 28)
			{
				frameStep = phase - 27;
			}
			else if (phase < 3)
			{
				frameStep = 4;
			}
			else if (phase < 5)
			{
				frameStep = 3;
			}
			else if (phase < 7)
			{
				frameStep = 2;
			}
			else if (phase < 8)
			{
				frameStep = 1;
			}
			else
			{
				frameStep = 0;
			}
			// Table values are in pixels and are shifted to fixed point; past the table the offset
			// is 0.
			if (steps >= 0 && steps < buildingFlags.length)
			{
				waveOffset = buildingFlags[steps] << 8;
			}
			else
			{
				waveOffset = 0;
			}
		}
	}

	private void drawBackdrops(Graphics graphics, int timer, int now)
	{
		int layerY = 29;                                       // upper limit of the cloud movement
		if (timer < 60)
		{
			return;
		} // check timer to be set
		if (endNanos < 0)
		{
			endNanos = now;
		} // check for last frame update time set
		int elapsed = (int) (now - endNanos);     // calculate elapsed milliseconds
		if (elapsed < 0)
		{
			elapsed = 0;  //    detect time going backwards
		}
		if (elapsed > 500)
		{
			elapsed = 0;  //    ignore long delays
		}
		if (gameMode != 5)
		{
			elapsed = 0;        //    only advance in mode 5
		}
		endNanos = now;                            // set time of latest frame update
		// Equal to elapsed. The y moves 2 units per ms, so one sweep of 0..7424 (29 << 8) takes
		// about 3.7 s.
		int delta = elapsed * 6 / 6;              // change in y since last frame
		if (cloudDirection < 0)
		{                                            // going down
			finishLine -= (delta << 1);                      //  update y
			if (finishLine <= 0)
			{                                     //  going down complete
				cloudDirection = 1;                               //    change direction
				finishLine = 0;                           //    limit y
			}
		}
		else
		{                                                    // going up
			finishLine += (delta << 1);                      //  update y
			if (finishLine >= (layerY << 8))
			{                 //  going up complete
				cloudDirection = -1;                              //    change direction
				finishLine = (layerY << 8);               //    limit y
			}
		}

		if (player.state == 81)
		{
			// While the player has animation 81, the y follows the player instead of bouncing.
			finishLine = (player.y - 13141) + 256;
		}

		int baseLine = (finishLine - 256) & ~0xff;            // round y down to multiple of 256

		backdropB.draw(graphics, 0, backdropA.x - (12 << 8), backdropA.y + waveOffset - (7 << 8), false);
		backdropA.draw(graphics, frameStep, backdropA.x, backdropA.y, false);
		backdropA.draw(graphics, 5, backdropA.x, backdropA.y, false);
		// The x jitters from -2 to +1 fixed point units, changing every 512 ms.
		backdropC.draw(graphics, 0, backdropA.x + ((3 & (now >> 9)) - 2), baseLine, false);
		int midLine = baseLine + (42 << 8) - (20 << 8);
		backdropC.draw(graphics, 1, backdropA.x, midLine, false);
		// Cycles frames 2, 3, 4 every 512 ms, half a period out of step with the jitter.
		backdropC.draw(graphics, 2 + ((now + 256) >> 9) % 3, backdropA.x, midLine, false);
	}

	/*
	 * Draws a dithered 4 pixel wide vertical gradient from colour (i2, i3, i4) at row i1
	 * to colour (i6, i7, i8) at row i5; when z is set the top colour is kept for edge filling.
	 */
	private void fillGradient(Image image, boolean z, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8)
	{
		int height = image.getHeight();
		Graphics graphics = image.getGraphics();
		for (int y = 0; y < height; y++)
		{              // for each row of the image
			int t = y - i1;                                       //   offset of the row from top
			int span = i5 - i1;                                       //   height of the gradient in pixels
			if (t < 0)
			{
				t = 0;                                      //   offset in range
			}
			if (t > span)
			{
				t = span;
			}
			// t is clamped to 0..span, so rows outside i1..i5 take the end colours. span must be
			// non-zero.
			int r = i2 + (t * (i6 - i2)) / span;                 //     base red level of the row
			int g = i3 + (t * (i7 - i3)) / span;                 //     base green level of the row
			int b = i4 + (t * (i8 - i4)) / span;                 //     base blue level of the row
			for (int x = 0; x < 4; x++)
			{          //     for each pixel on the row
				int dither = codeMasks[((y & 3) << 2) + (x & 3)] >> 5;
				int mask = ~7;
				int rr = r + dither;                                  //       add dither value to red level of the row
				if (rr > 0xff)
				{                                 //    if red overflowed
					rr = 0xff;                                      //      reset to maximum red level
				}
				// Keeps the top 5 bits, then copies its high bits into the low 3 so full intensity
				// stays full: 0xF8 + 7 = 0xFF.
				int rv = rr & mask;
				int rOut = (rv + (rv >> 5));
				int gg = g + dither;                                  //       add dither value to green level of the row
				if (gg > 0xff)
				{                                 //    if green overflowed
					gg = 0xff;                                      //      reset to maximum green level
				}
				int gv = gg & mask;
				int gOut = (gv + (gv >> 5));
				int bb = b + dither;                                  //       add dither value to blue level of the row
				if (bb > 0xff)
				{                                 //    if blue overflowed
					bb = 0xff;                                      //    reset to maximum blue level
				}
				int bv = bb & mask;
				int bOut = (bv + (bv >> 5));
				graphics.setColor(rOut, gOut, bOut);         //       set colour in graphics object
				graphics.fillRect(x, y, 1, 1);               //       fill pixel
				// The stored colour is the edge fill that drawLayer uses for layer 305.
				if (x == 1 && y == 0 && z)
				{           //       for second pixel in top row only
					cursorX = rOut;                                    //         store red
					cursorY = gOut;                                    //         store green
					fillBlue = bOut;                                    //         store blue
				}
			}
		}
	}


	private void fillGradientStrips(Image image, boolean z, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8)
	{
		int width = image.getWidth();
		int height = image.getHeight();
		fillGradient(image, z, i1, i2, i3, i4, i5, i6, i7, i8);                            // draw 4 pixel wide strip
		Graphics graphics = image.getGraphics();
		// Copies the 4 pixel strip across by drawing the image into itself under a 4 pixel clip.
		for (int x = 4; x < width; x += 4)
		{              // rest of pixels
			graphics.setClip(x, 0, 4, height);                    //   clip to 4 pixel wide strip
			graphics.drawImage(image, x, 0, Graphics.TOP | Graphics.LEFT);                  //   draw first strip to clip
		}
		graphics.setClip(0, 0, width, height);                        // unclip
	}


	private void fillGradientTiles(Image image, boolean z, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8)
	{
		int width = image.getWidth();
		int height = image.getHeight();
		int tileH = height;
		Image i4Image = Image.createImage(4, tileH);                 // create tile
		fillGradient(i4Image, z, i1, i2, i3, i4, i5, i6, i7, i8);         // draw tile
		Graphics graphics = image.getGraphics();                     // graphics object for adding to original image
		// setClip takes a height, so the clip covers rows i1 to i1 + i5.
		graphics.setClip(0, i1, width, i5);                   // clipping for filling edges
		graphics.setColor(i6, i7, i8);                       // colour for filling edges
		for (int x = 0; x < width; x += 4)
		{              // for each 4 pixel column
			// The rightmost column sits at y 0 and each column to its left rises 1 pixel. At width
			// 176, x 0 is drawn at y -43.
			int y = -((width - (x + 4)) >> 2);                      //   y offset for the tile
			graphics.drawImage(i4Image, x, y, Graphics.TOP | Graphics.LEFT);    //   draw tile
			graphics.fillRect(x, y + tileH, 4, height);              //   fill below tile
		}
		graphics.setClip(0, 0, width, height);                        // unclip
	}

	private void drawScore(Graphics graphics, int value, int x, int y, int font)
	{    // padded with zeros to at least 7 digits
		clearTextBuffer().append(value);
		// Pads with leading zeros to 7 characters, so 4250 becomes 0004250. Longer values are left
		// as they are.
		for (int pad = 0; textBuffer.length() < 7; pad++)
		{
			textBuffer.insert(pad, '0');
		}
		drawText(graphics, textBuffer, getFont(font), x, y);
	}

	/**
	 * itemRow holds 4 shorts per entry: x, y, unused here, then type. Returns the entry of the
	 * index-th match counting from 0, or -1. On a match it sets targetX and targetY; on -1 they
	 * keep their old values.
	 */
	private int findSprite(int type, int index)
	{
		for (int i = 0; i < (itemRow.length >> 2); ++i)
		{
			if (type == itemRow[4 * i + 3])
			{
				if (index-- <= 0)
				{
					targetX = itemRow[4 * i + 0];
					targetY = itemRow[4 * i + 1];
					return i;
				}
			}
		}
		return -1;
	}

	private int countSprites(int type)
	{
		int count = 0;
		for (int i = 0; i < (itemRow.length >> 2); ++i)
		{
			if (type == itemRow[4 * i + 3])
			{
				++count;
			}
		}
		return count;
	}


	private void drawLayer(Graphics graphics, int i1, int i2, int i3, int i4, int i5, int i6)
	{
		if (302 == i1)
		{
			int stage;
			// Stage is difficulty when it is 1..5, otherwise 1. The chosen table needs 12 shorts
			// per stage.
			if (this.difficulty > 0 && this.difficulty <= 5)
			{
				stage = this.difficulty;
			}
			else
			{
				stage = 1;
			}
			short[] table;
			if (gameState.isLocked())
			{
				table = frameOffsetsX;
			}
			else
			{
				table = shortTableC;
			}
			if (table != null)
			{
				cellTopLeft = table[(stage - 1) * 12 + 0];
				cellTopRight = table[(stage - 1) * 12 + 1];
				cellBottomLeft = table[(stage - 1) * 12 + 2];
				cellBottomRight = table[(stage - 1) * 12 + 3];
				cellLeftEdge = table[(stage - 1) * 12 + 4];
				cellRightEdge = table[(stage - 1) * 12 + 5];
				cellTopEdge = table[(stage - 1) * 12 + 6];
				cellBottomEdge = table[(stage - 1) * 12 + 7];
				cellOffsetX = table[(stage - 1) * 12 + 8];
				cellOffsetY = table[(stage - 1) * 12 + 9];
				bestX = table[(stage - 1) * 12 + 10];
				bestY = table[(stage - 1) * 12 + 11];
			}
			// Resets the layer 305 edge fill to black unless a gradient stores another colour.
			cursorX = 0;
			cursorY = 0;
			fillBlue = 0;
		}
		switch (this.difficulty)
		{
			case 2:
				paintStepAlt(graphics, i1, i2, i3, i4, i5, i6);
				break;
			case 3:
				handlePhase3(graphics, i1, i2, i3, i4, i5, i6);
				break;
			case 4:
				handlePhase4(graphics, i1, i2, i3, i4, i5, i6);
				break;
			case 5:
				handlePhase5(graphics, i1, i2, i3, i4, i5, i6);
				break;
			default:
				paintStep(graphics, i1, i2, i3, i4, i5, i6);
				break;
		}
		if (i1 == 305)
		{
			int width = 176 + i5;
			graphics.setColor(cursorX, cursorY, fillBlue);
			graphics.fillRect(i5, 0, width, originY + baseY);
		}

	}

	private void playAttackSound()
	{
		switch (difficulty)
		{
			case 1:
				playSound((byte) 1);
				break;
			case 3:
				playSound((byte) 4);
				break;
			case 4:
				playSound((byte) 6);
				break;
		}
	}

	private void playStepSound(boolean rightStep)
	{
		switch (difficulty)
		{
			case 1:
				if (rightStep)
				{
					playSound((byte) 2);
				}
				break;
			case 2:
				if (rightStep)
				{
					playSound((byte) 3);
				}
				break;
			case 3:
				if (rightStep)
				{
					playSound((byte) 5);
				}
				break;
			case 4:
				if (rightStep)
				{
					playSound((byte) 6);
				}
				break;
			case 5:
				if (rightStep)
				{
					playSound((byte) 7);
				}
				else
				{
					playSound((byte) 8);
				}
				break;
		}
	}


	private void drawPointer(Graphics graphics)
	{

		// The frame is remapped only for this draw and restored after it, so the sprite's state is
		// unchanged.
		int savedState = bird.frame;
		switch (difficulty)
		{
			case 2:
				switch (bird.frame)
				{
					case 0:
					case 1:
					case 2:
					case 3:
						bird.frame += 9;
						break;
					case 4:
					case 5:
						bird.frame = 13;
						break;
				}
				break;
			case 3:
				switch (bird.frame)
				{
					case -5:
						bird.frame = 5;
						break;
					case 4:
						bird.frame += 10;
						break;
					case 5:
						bird.frame += 10;
						break;
				}
				break;
		}

		bird.draw(graphics);

		bird.frame = savedState;

	}

	private void drawSpriteFlipped(Sprite2 sprite, Graphics graphics)
	{
		// The colour is saved and put back so the caller's colour survives drawBox.
		int color = graphics.getColor();
		sprite.drawBox(graphics, sprite.boxTop, sprite.boxLeft, sprite.boxBottom, sprite.boxRight, true);
		graphics.setColor(color);
	}

	private void drawSpriteAlt(Sprite2 sprite, Graphics graphics)
	{
		int color = graphics.getColor();
		sprite.drawBox(graphics, sprite.altTop, sprite.altLeft, sprite.altBottom, sprite.altRight, true);
		graphics.setColor(color);
	}

	private void drawSpriteNoClip(Sprite2 sprite, Graphics graphics)
	{
		int color = graphics.getColor();
		sprite.drawBox(graphics, sprite.boxTop, sprite.boxLeft, sprite.boxBottom, sprite.boxRight, false);
		graphics.setColor(color);
	}

	private final void resetPlatform()
	{
		Platform.resetPlayer();
	}

	private final boolean checkPaused()
	{
		boolean valid = gameState.isValid();
		// The validity is read before assetsLoaded is cleared.
		assetsLoaded = false;
		return valid;
	}

	public final void setListener(GameView canvas)
	{
		this.canvas = canvas;
	}

    /**
     * Loads and releases the sprite resources of each phase and draws the layered
     * background and the lap markers.
     */

    /**
     * Sprite objects are created lazily. The player, bird and car are recreated together if any
     * one of them is null.
     */
    private void setupSprites() {
        loadSprite(3, 59392);
        if (this.gameState.isLocked()) {
            if (this.player == null || this.bird == null || this.carSprite == null) {
                this.player = new Sprite2(4);
                this.bird = new Sprite2(6);
                this.carSprite = new Sprite2(7);
            }
            if (this.bannerSprite == null) {
                this.bannerSprite = new Sprite2(15);
            }
            if (this.pickupA == null) {
                this.pickupA = new Sprite2(14);
            }
            loadSprite(4, 25600);
            loadSprite(5, 25601);
            // Difficulty 5 loads neither 6, 7 nor 9 and leaves the bird's animation as it was.
            // Difficulty 4 uses 9 in place of 6.
            if (this.difficulty != 5) {
                loadSprite(7, 20480);
                if (this.difficulty != 4) {
                    loadSprite(6, 20481);
                    this.bird.setMode(6);
                } else {
                    loadSprite(9, 24576);
                    this.bird.setMode(9);
                }
            }
        } else {
            if (this.player == null || this.bird == null || this.carSprite == null) {
                this.player = new Sprite2(4);
                this.bird = new Sprite2(6);
                this.carSprite = new Sprite2(7);
            }
            this.bird.setMode(6);
            loadSprite(5, 19459);
            loadSprite(4, 19458);
            loadSprite(6, 19457);
            loadSprite(7, 19456);
        }
        if (this.sideSprite == null) {
            this.sideSprite = new Sprite2(2);
        }
        if (this.difficulty == 2 && (this.backdropA == null || this.backdropB == null || this.backdropC == null)) {
            this.backdropA = new Sprite2(10);
            this.backdropB = new Sprite2(12);
            this.backdropC = new Sprite2(11);
        }
        if (this.difficulty == 1 && (this.bossTop == null || this.bossBottom == null)) {
            this.bossTop = new Sprite2(16);
            this.bossBottom = new Sprite2(16);
        }
        initSpeeds();
    }

    /**
     * This mirrors the branches in setupSprites, so each id loaded there is marked unused here.
     * Both must change together.
     */
    private void releaseSprites() {
        TextCache.markUnused(3);
        if (this.gameState.isLocked()) {
            TextCache.markUnused(4);
            TextCache.markUnused(5);
            if (this.difficulty != 5) {
                TextCache.markUnused(7);
                if (this.difficulty != 4) {
                    TextCache.markUnused(6);
                } else {
                    TextCache.markUnused(9);
                }
            }
        } else {
            TextCache.markUnused(5);
            TextCache.markUnused(4);
            TextCache.markUnused(6);
            TextCache.markUnused(7);
        }
        initSounds();
    }

    /**
     * An id that already has a value keeps its key, so repeated calls are harmless and never
     * replace an entry.
     */
    private void loadSprite(int id, int key) {
        if (!TextCache.hasValue(id)) {
            TextCache.putEntry(id, key);
        }
    }

    private void enterPhase1() {
        setupSprites();
        loadSprite(8, 23552);
        loadResourceGroup(1);
    }

    /**
     * Tables and the background are dropped before the sprites are marked unused.
     */
    private void exitPhase1() {
        this.frameIndexA = null;
        this.frameIndexB = null;
        this.byteGridA = (byte[][]) null;
        this.backgroundImage = null;
        releaseSprites();
        TextCache.markUnused(8);
    }

    private void enterPhase2() {
        setupSprites();
        showMessages();
        loadSprite(8, 23552);
        loadResourceGroup(2);
    }

    private void exitPhase2() {
        this.shortTableF = null;
        this.columnHeights = null;
        this.enemyY = null;
        this.buildingFlags = null;
        this.byteGridB = (byte[][]) null;
        this.backgroundImage = null;
        releaseSprites();
        TextCache.markUnused(8);
    }

    private void enterPhase3() {
        // While rendering a capture, the shared sprite setup and id 13 are not loaded. Id 17 is
        // loaded either way.
        if (!this.rendering) {
            setupSprites();
            loadSprite(13, 31751);
        }
        loadSprite(17, 31749);
        if (!this.rendering && this.gameState.isLocked()) {
            loadSprite(15, 31744);
        }
        if (!this.rendering) {
        }
        loadResourceGroup(3);
    }

    private void exitPhase3() {
        this.enemyTypes = null;
        this.byteGridC = (byte[][]) null;
        this.frameCoords = (short[][]) null;
        this.altSteps = (short[][]) null;
        this.backgroundImage = null;
        releaseSprites();
        TextCache.markUnused(13);
        TextCache.markUnused(17);
        if (this.gameState.isLocked()) {
            TextCache.markUnused(15);
        }
    }

    private void enterPhase4() {
        setupSprites();
        loadResourceGroup(4);
    }

    private void exitPhase4() {
        this.cardIds = null;
        this.bonusXs = null;
        this.byteGridD = (byte[][]) null;
        this.backgroundImage = null;
        releaseSprites();
    }

    private void enterPhase5() {
        setupSprites();
        loadSprite(14, 52225);
        loadResourceGroup(5);
    }

    private void exitPhase5() {
        this.bonusYs = null;
        this.menuCounts = null;
        this.backgroundImage = null;
        releaseSprites();
        TextCache.markUnused(14);
    }

    private final void paintStack(Graphics graphics, int index, int baseX, int baseY, int limit) {
        int count = 0;
        // Slots are painted from the last one down, so lower indexes end up on top. A slot is
        // skipped when empty (-1), when its limit is -1, or when its limit exceeds the given one.
        for (int j = this.paletteAlt.length - 1; j > -1; j--) {
            if (this.paletteAlt[j] != -1 && this.intRowG[j] <= limit && this.intRowG[j] != -1) {
                TextCache.getFrames(this.paletteAlt[j])[0].draw(graphics, baseX + this.intRowE[j], baseY + this.intRowF[j], 0);
            }
        }
        short offset = 0;
        // An empty or unloaded slot adds no height, so the fill starts right at its y.
        if (this.paletteAlt[index] != -1 && TextCache.hasValue(this.paletteAlt[index])) {
            offset = TextCache.getFrames(this.paletteAlt[index])[0].height;
        }
        // The fill is a fixed 176 wide, the same as the captured image width.
        int width = 176;
        int fillY = baseY + this.intRowF[index] + offset;
        fillBlueRect(graphics, baseX + this.intRowE[index], fillY, width, this.screenHeight - fillY);
    }

    private final void fillBlueRect(Graphics graphics, int x, int y, int w, int h) {
        // Draws an opaque blue fill in RGB (0, 71, 222).
        graphics.setColor(0, 71, 222);
        graphics.fillRect(x, y, w, h);
    }

    private final void drawSpawned(Graphics graphics, int x, int y, int limit) {
        int start = 0;
        // The prebuilt background replaces whatever sprite slot 0 holds. Anchor 20 is TOP|LEFT.
        if (this.backgroundImage != null) {
            graphics.drawImage(this.backgroundImage, x + this.spriteX[0], y + this.spriteY[0], 20);
            start = 1;
        }
        int skipped = 0;
        for (int k = start; k < this.buffer.length; k++) {
            // A slot is drawn only when it is non-empty and its threshold is at most limit.
            if (this.buffer[k] != -1 && this.intRowD[k] <= limit) {
                TextCache.getFrames(this.buffer[k])[0].draw(graphics, x + this.spriteX[k], y + this.spriteY[k], 0);
            }
        }
    }

    public void prepare() {
        if (this.cachedImage != null) {
            TextCache.resetCounters();
            return;
        }
        // Teardown comes first so that 301 reloads under difficulty 3 and the rendering flag.
        // rendering stays true until getSplashImage clears it.
        drawLayer(null, 303, 0, 0, 0, this.originX, this.originY);
        int savedDifficulty = this.difficulty;
        this.difficulty = 3;
        this.rendering = true;
        drawLayer(null, 301, 0, 0, 0, this.originX, this.originY);
        // Runs between the load step and the table step, after 303 has marked the old entries
        // unused.
        TextCache.releaseUnused();
        drawLayer(null, 302, 0, 0, 0, this.originX, this.originY);
        this.difficulty = savedDifficulty;
    }

    public Image getSplashImage() {
        // A cached image is handed out once and then dropped. The next call renders a new one.
        if (this.cachedImage != null) {
            Image cached = this.cachedImage;
            this.cachedImage = null;
            return cached;
        }
        // canvas must be a GameCanvas here, or the cast throws.
        int canvasHeight = ((GameCanvas) this.canvas).getHeight();
        Image image = Image.createImage(176, canvasHeight);
        Graphics graphics = image.getGraphics();
        int savedDifficulty = this.difficulty;
        this.difficulty = 3;
        int savedOriginX = this.originX;
        int savedOriginY = this.originY;
        int savedHeight = this.screenHeight;
        this.originX = 0;
        // This centres a 220-high layout in the image. A 240-high canvas gives 10, and one shorter
        // than 220 gives a negative origin, e.g. 208 gives -6.
        this.originY = (canvasHeight - 220) >> 1;
        // The fill below the stack runs to screenHeight, so this must match the image height or
        // the blue area stops short.
        this.screenHeight = canvasHeight;
        // 311 runs with no Graphics because it only builds backgroundImage. It must come before
        // 305, which draws that image into slot 0.
        drawLayer(null, 311, 0, 0, 0, this.originX, this.originY);
        drawLayer(graphics, 305, 0, 0, 0, this.originX, this.originY);
        drawLayer(graphics, 306, 0, 0, 0, this.originX, this.originY);
        // Teardown runs after painting, so sprite frames are still loaded while drawing.
        drawLayer(graphics, 303, 0, 0, 0, this.originX, this.originY);
        // Origin and height are restored before returning so later live drawing is not offset.
        this.originX = savedOriginX;
        this.originY = savedOriginY;
        this.screenHeight = savedHeight;
        TextCache.releaseUnused();
        TextCache.clearAll();
        this.rendering = false;
        this.difficulty = savedDifficulty;
        return image;
    }

    private void paintStep(Graphics graphics, int state, int value, int offsetX, int offsetY, int left, int top) {
        switch (state) {
            case 301:
                // Counters are reset before loading. The locked and unlocked modes load different
                // keys for ids 20 and 27.
                TextCache.resetCounters();
                if (this.gameState.isLocked()) {
                    loadSprite(20, 11265);
                    loadSprite(24, 11267);
                    loadSprite(25, 11268);
                    loadSprite(26, 59393);
                    if (!this.gameState.isDirty()) {
                        loadSprite(27, 15361);
                    }
                } else {
                    loadSprite(20, 11264);
                    loadSprite(24, 11267);
                    loadSprite(25, 11268);
                    loadSprite(26, 59393);
                    if (!this.gameState.isDirty()) {
                        loadSprite(27, 15360);
                    }
                }
                resetFlags();
                enterPhase1();
                break;
            case 302: {
                int count = 3;
                // buffer, spriteX, spriteY and intRowD are parallel, so they must stay the same
                // length. The same holds for paletteAlt and intRowE/F/G.
                this.buffer = new byte[count];
                this.spriteX = new int[count];
                this.spriteY = new int[count];
                this.intRowD = new int[count];
                if (this.gameState.isLocked()) {
                    this.buffer[0] = -1;
                    this.buffer[1] = -1;
                    if (!this.gameState.isDirty()) {
                        // Frame 27 is used only when not dirty, matching its load in 301 and its
                        // release in 303.
                        this.buffer[2] = 27;
                    } else {
                        this.buffer[2] = -1;
                    }
                    int slots = 3;
                    this.paletteAlt = new byte[slots];
                    this.intRowE = new int[slots];
                    this.intRowF = new int[slots];
                    this.intRowG = new int[slots];
                    this.paletteAlt[0] = 24;
                    this.paletteAlt[1] = 25;
                    this.paletteAlt[2] = 26;
                } else {
                    this.buffer[0] = -1;
                    this.buffer[1] = -1;
                    if (!this.gameState.isDirty()) {
                        this.buffer[2] = 27;
                    } else {
                        this.buffer[2] = -1;
                    }
                    // When not locked the first two stack slots are empty. 310 therefore places
                    // positions at indexes 2 to 4 instead of 0 to 2.
                    int slots = 5;
                    this.paletteAlt = new byte[slots];
                    this.intRowE = new int[slots];
                    this.intRowF = new int[slots];
                    this.intRowG = new int[slots];
                    this.paletteAlt[0] = -1;
                    this.paletteAlt[1] = -1;
                    this.paletteAlt[2] = 24;
                    this.paletteAlt[3] = 25;
                    this.paletteAlt[4] = 26;
                }
                // This must be sized before 310 runs, because 310 copies frameIndexA into it.
                this.eventTable = new short[this.frameIndexA.length];
                paintStep(graphics, 310, value, offsetX, offsetY, left, top);
                break;
            }
            case 303:
                TextCache.markUnused(20);
                releaseResources();
                if (this.gameState.isLocked()) {
                    TextCache.markUnused(21);
                    TextCache.markUnused(24);
                    TextCache.markUnused(25);
                    TextCache.markUnused(26);
                    if (!this.gameState.isDirty()) {
                        TextCache.markUnused(27);
                    }
                } else {
                    TextCache.markUnused(21);
                    TextCache.markUnused(22);
                    TextCache.markUnused(23);
                    TextCache.markUnused(24);
                    TextCache.markUnused(25);
                    TextCache.markUnused(26);
                    if (!this.gameState.isDirty()) {
                        TextCache.markUnused(27);
                    }
                }
                exitPhase1();
                break;
            case 304:
                updateBoss(value);
                break;
            case 305:
                drawSpawned(graphics, left + offsetX, top + offsetY, value);
                break;
            case 306:
                // The boss and pointer are drawn only for values above 999999.
                if (value > 999999) {
                    drawBossAndPointer(graphics, offsetX);
                }
                paintStack(graphics, this.paletteAlt.length - 1, left, top, value);
                break;
            case 307: {
                // Integer division gives one more marker per 80 units above 1000. For example
                // value 1400 gives 5, and any value below 1080 gives 0.
                int count = (value - 1000) / 80;
                for (int idx = 0; idx < this.totalLaps; idx++) {
                    // Markers sit four to a column, filling bottom-up as row grows. With totalLaps
                    // 24 this gives columns 0 to 5.
                    int col = idx >> 2;
                    int row = idx & 3;
                    // Once every lap is reached, the first count markers move to the x,y pairs
                    // stored at byteTableA[2*idx] and [2*idx+1].
                    if (idx < count && this.actionCounter == this.totalLaps) {
                        // Shift binds looser than +, so the whole sum is scaled by 256, not just
                        // the last term. For example left 0 and a byteTableA x of 10 give 2560.
                        // bird.offsetX is added outside the parentheses and so is not scaled.
                        drawFrame0(graphics, 0, this.bird.offsetX + (left + (this.byteTableA[idx + idx] * 6) / 6 << 8), top + (this.byteTableA[idx + idx + 1] * 6) / 6 << 8);
                    } else if (idx < this.actionCounter) {
                        // The whole coordinate is scaled by 256 here too. For example left 0, col
                        // 1 and row 2 give x (0+12+6)<<8 = 4608 and y (0+55-12)<<8 = 11008.
                        drawFrame0(graphics, 0, left + 12 + (6 * col) << 8, top + 55 - (6 * row) << 8);
                    } else if (!this.gameState.isLocked()) {
                        graphics.setColor(82, 44, 0);
                        graphics.drawLine(left + 9 + (6 * col), top + 47 - (6 * row), left + 9 + (6 * col),
                                top + 47 + 6 - (6 * row));
                        graphics.drawLine(left + 9 + (6 * col), top + 47 + 6 - (6 * row), left + 9 + 6 + (6 * col),
                                top + 47 + 6 - (6 * row));
                        // Only the last of the six columns gets a right edge. The other cells take
                        // theirs from the next column's left line.
                        if (col == 5) {
                            graphics.drawLine(left + 9 + 6 + (6 * col), top + 47 - (6 * row), left + 9 + 6 + (6 * col),
                                    top + 47 + 6 - (6 * row));
                        }
                    }
                }
                break;
            }
            case 308:
                drawHeader(graphics, left, top, offsetX, offsetY, 2, 26, 94, 118);
                break;
            case 309:
                drawTimes(graphics, value, left, top);
                break;
            case 310:
                if (this.gameState.isLocked()) {
                    if (!this.gameState.isDirty()) {
                        this.spriteX[2] = 72;
                        this.spriteY[2] = 137;
                        this.intRowD[2] = 0;
                    }
                    this.intRowE[0] = 4;
                    this.intRowF[0] = 72;
                    this.intRowG[0] = 24;
                    this.intRowE[1] = 159;
                    this.intRowF[1] = 72;
                    this.intRowG[1] = 33;
                    this.intRowE[2] = 0;
                    this.intRowF[2] = 196;
                    // A threshold of -1000 lets this slot paint for any limit of at least -1000.
                    this.intRowG[2] = -1000;
                } else {
                    if (!this.gameState.isDirty()) {
                        this.spriteX[2] = 82;
                        this.spriteY[2] = 131;
                        this.intRowD[2] = 0;
                    }
                    this.intRowE[2] = 4;
                    this.intRowF[2] = 72;
                    this.intRowG[2] = 24;
                    this.intRowE[3] = 159;
                    this.intRowF[3] = 72;
                    this.intRowG[3] = 33;
                    this.intRowE[4] = 0;
                    this.intRowF[4] = 196;
                    this.intRowG[4] = -1000;
                }
                this.spriteX[0] = 0;
                this.spriteY[0] = 0;
                this.intRowD[0] = 0;
                // eventTable is a separate copy here, so the negation below leaves frameIndexA
                // unchanged.
                for (int count = 0; count < this.frameIndexA.length; count++) {
                    this.eventTable[count] = this.frameIndexA[count];
                }
                // When not dirty the first entry is kept negated.
                if (!this.gameState.isDirty()) {
                    this.eventTable[0] = (short) -this.eventTable[0];
                }
                // These are shared references, not copies. Nulling the source fields on exit
                // leaves these still pointing at the old arrays.
                this.itemRow = this.frameIndexB;
                this.frameSet = this.byteGridA;
                this.totalLaps = 24;
                this.gapHeight = 20;
                this.gaugeMax = 189;
                // This is 189 + 7 = 196.
                this.fallLimit = this.gaugeMax + 7;
                this.cellWidth = 48;
                this.fallRate = 32;
                this.bottomY = 53;
                this.hudY = 6;
                this.hudWidth = 8;
                resetBoss();
                break;
            case 311:
                if (this.gameState.isLocked()) {
                    this.backgroundImage = Image.createImage(TextCache.getFrames(20)[0].width,
                            TextCache.getFrames(20)[0].height);
                    // When locked, the frame is drawn over gradient fills and baked into one
                    // image. The frame is then marked unused because only the baked copy is drawn.
                    fillGradientStrips(this.backgroundImage, false, 46, 62, 68, 47, 186, 106, 127, 87);
                    fillGradientTiles(this.backgroundImage, true, 0, 179, 126, 282, 52, 109, 100, 221);
                    TextCache.getFrames(20)[0].draw(this.backgroundImage.getGraphics(), 0, 0, 0);
                    TextCache.markUnused(20);
                    break;
                }
                // When not locked, the image holds the frame alone.
                this.backgroundImage = Image.createImage(TextCache.getFrames(20)[0].width, TextCache.getFrames(20)[0].height);
                TextCache.getFrames(20)[0].draw(this.backgroundImage.getGraphics(), 0, 0, 0);
                TextCache.markUnused(20);
                break;
        }
    }

    private void paintStepAlt(Graphics graphics, int state, int value, int offsetX, int offsetY, int left, int top) {
        switch (state) {
            case 301:
                TextCache.resetCounters();
                if (this.gameState.isLocked()) {
                    loadSprite(20, 21505);
                    loadSprite(22, 11267);
                    loadSprite(23, 11268);
                    loadSprite(24, 59393);
                } else {
                    loadSprite(20, 21504);
                    loadSprite(22, 11267);
                    loadSprite(23, 11268);
                    loadSprite(24, 59393);
                }
                enterPhase2();
                showMessages();
                break;
            case 302: {
                if (this.gameState.isLocked()) {
                    int count = 1;
                    this.buffer = new byte[count];
                    this.spriteX = new int[count];
                    this.spriteY = new int[count];
                    this.intRowD = new int[count];
                    this.buffer[0] = -1;
                } else {
                    int count = 1;
                    this.buffer = new byte[count];
                    this.spriteX = new int[count];
                    this.spriteY = new int[count];
                    this.intRowD = new int[count];
                    // When not locked, slot 0 draws frame 20 as a sprite, since 311 builds no
                    // background image in this mode.
                    this.buffer[0] = 20;
                }
                int count = 3;
                this.paletteAlt = new byte[count];
                this.intRowE = new int[count];
                this.intRowF = new int[count];
                this.intRowG = new int[count];
                this.paletteAlt[0] = 22;
                this.paletteAlt[1] = 23;
                this.paletteAlt[2] = 24;
                paintStepAlt(graphics, 310, value, offsetX, offsetY, left, top);
                break;
            }
            case 303:
                releaseSounds();
                TextCache.markUnused(20);
                if (this.gameState.isLocked()) {
                    TextCache.markUnused(22);
                    TextCache.markUnused(23);
                    TextCache.markUnused(24);
                } else {
                    TextCache.markUnused(22);
                    TextCache.markUnused(23);
                    TextCache.markUnused(24);
                }
                exitPhase2();
                break;
            case 304:
                updateFall(value);
                break;
            case 305:
                drawSpawned(graphics, left + offsetX, top + offsetY, value);
                break;
            case 306:
                drawBackdrops(graphics, value, offsetX);
                paintStack(graphics, 2, left, top, value);
                break;
            case 307: {
                int count = (value - 10) / 80;
                for (int idx = 0; idx < this.totalLaps; idx++) {
                    // enemyY holds one (x, y, depth) triple per lap. Laps not yet reached are
                    // drawn with depth 2 higher.
                    int depth = 10 + this.enemyY[(3 * idx) + 2];
                    if (idx >= this.actionCounter) {
                        depth += 2;
                    }
                    int yOffset = top + this.enemyY[(3 * idx) + 1] << 8;
                    // When all laps are reached and offsetY is non-zero, one marker is drawn 512
                    // scaled units (2 pixels) lower. It moves on every 320 value units. For
                    // example value 650 gives count 8, so lap 2 is lowered, wrapping by totalLaps.
                    if (this.actionCounter == this.totalLaps && offsetY != 0 && idx == (count >> 2) % this.totalLaps) {
                        yOffset += 512;
                    }
                    drawFrame0(graphics, depth, left + this.enemyY[(3 * idx) + 0] << 8, yOffset);
                }
                break;
            }
            case 308:
                drawHeader(graphics, left, top, offsetX, offsetY, 2, 26, 94, 118);
                break;
            case 309:
                drawTimes(graphics, value, left, top);
                break;
            case 310:
                if (this.gameState.isLocked()) {
                    this.spriteX[0] = 0;
                    this.spriteY[0] = 0;
                    this.intRowD[0] = 0;
                } else {
                    this.spriteX[0] = 0;
                    this.spriteY[0] = 0;
                    this.intRowD[0] = 0;
                }
                this.intRowE[0] = 0;
                this.intRowF[0] = 107;
                this.intRowG[0] = 24;
                this.intRowE[1] = 163;
                this.intRowF[1] = 107;
                this.intRowG[1] = 33;
                this.intRowE[2] = 0;
                this.intRowF[2] = 196;
                this.intRowG[2] = -1000;
                // Here eventTable aliases shortTableF directly, so changes to one show in the
                // other.
                this.eventTable = this.shortTableF;
                this.itemRow = this.columnHeights;
                this.frameSet = this.byteGridB;
                this.totalLaps = 16;
                this.gapHeight = 29;
                this.gaugeMax = 189;
                this.fallLimit = this.gaugeMax + 7;
                this.cellWidth = 48;
                this.fallRate = 28;
                this.bottomY = 83;
                this.hudY = 3;
                this.hudWidth = 8;
                resetBackdrops();
                break;
            case 311:
                if (this.gameState.isLocked()) {
                    this.backgroundImage = Image.createImage(TextCache.getFrames(20)[0].width,
                            TextCache.getFrames(20)[0].height);
                    fillGradientStrips(this.backgroundImage, true, 0, 0, 0, 64, 128, 101, 84, 238);
                    // A separate 54x147 image is filled and placed at 22,41 under the frame.
                    Image image = Image.createImage(54, 147);
                    fillGradientTiles(image, false, 0, 66, 0, 0, 147, 124, 0, 0);
                    this.backgroundImage.getGraphics().drawImage(image, 22, 41, 20);
                    TextCache.getFrames(20)[0].draw(this.backgroundImage.getGraphics(), 0, 0, 0);
                    Object marker = null;
                    TextCache.markUnused(20);
                    break;
                }
                break;
        }
    }

    // Cutscene screens: the stage handlers of the last three scenes, the resource group loaders
    // and the readers for packed tables.

    // Stage events of the third scene: 301 loads its sprites, 302 builds the layer lists,
    // 303 releases the sprites, 304-309 update and draw, 310 sets the layout, 311 renders the background.
    private void handlePhase3(Graphics graphics, int event, int frame, int valueX, int valueY, int x, int y) {
        switch (event) {
            case 301:
                // The load counters are reset before this scene's sprites are queued, as in the
                // first two scenes.
                TextCache.resetCounters();
                if (gameState.isLocked()) {
                    loadSprite(20, 31746);
                    loadSprite(23, 31748);
                    loadSprite(25, 59393);
                } else {
                    loadSprite(20, 31745);
                    loadSprite(23, 31747);
                    loadSprite(24, 31750);
                    loadSprite(25, 59393);
                }
                enterPhase3();
                break;
            case 302:
                if (gameState.isLocked()) {
                    int backCount = 1;
                    buffer = new byte[backCount];
                    spriteX = new int[backCount];
                    spriteY = new int[backCount];
                    intRowD = new int[backCount];
                    buffer[0] = -1;
                    int layerCount = 2;
                    paletteAlt = new byte[layerCount];
                    intRowE = new int[layerCount];
                    intRowF = new int[layerCount];
                    intRowG = new int[layerCount];
                    paletteAlt[0] = 23;
                    paletteAlt[1] = 25;
                } else {
                    int backCount = 1;
                    buffer = new byte[backCount];
                    spriteX = new int[backCount];
                    spriteY = new int[backCount];
                    intRowD = new int[backCount];
                    buffer[0] = 20;
                    int layerCount = 3;
                    paletteAlt = new byte[layerCount];
                    intRowE = new int[layerCount];
                    intRowF = new int[layerCount];
                    intRowG = new int[layerCount];
                    paletteAlt[0] = 23;
                    paletteAlt[1] = 24;
                    paletteAlt[2] = 25;
                }
                eventTable = new short[enemyTypes.length];
                // Event 310 writes into the arrays allocated above, so it can only run after them.
                // eventTable is sized from enemyTypes, so resource group 3 must already be loaded.
                handlePhase3(graphics, 310, frame, valueX, valueY, x, y);
                break;
            case 303:
                // Sprite 24 was loaded only outside locked mode, so it is released only there.
                TextCache.markUnused(20);
                if (gameState.isLocked()) {
                    TextCache.markUnused(23);
                    TextCache.markUnused(25);
                } else {
                    TextCache.markUnused(23);
                    TextCache.markUnused(24);
                    TextCache.markUnused(25);
                }
                exitPhase3();
                break;
            case 304:
                updateScroll(frame);
                break;
            case 305:
                drawSpawned(graphics, x + valueX, y + valueY, frame);
                break;
            case 306:
                drawHud(graphics);
                // The last index is passed so every layer list length works here, 2 in locked
                // mode and 3 otherwise.
                paintStack(graphics, paletteAlt.length - 1, x, y, frame);
                break;
            case 307:
                {
                    int step = (frame - 1000) / 80;
                    int shown = actionCounter;
                    // A full count draws the whole layer without clipping. A count of zero or less
                    // draws nothing of it.
                    if (shown == totalLaps) {
                        TextCache.getFrames(paletteAlt[0])[0].draw(graphics, x + intRowE[0], y + intRowF[0], 0);
                    } else if (shown > 0) {
                        // reveal the first layer from the bottom up as the count grows
                        int clipX = graphics.getClipX();
                        int clipY = graphics.getClipY();
                        int clipWidth = graphics.getClipWidth();
                        int clipHeight = graphics.getClipHeight();
                        int margin = 8;
                        int inset = 3;
                        short frameHeight = TextCache.getFrames(paletteAlt[0])[0].height;
                        int range = frameHeight - (margin + inset);
                        // The count is taken one lower so that a count of 1 reveals the smallest
                        // strip and totalLaps - 1 reveals all but the top margin.
                        shown--;
                        // The clip top rises from the layer's bottom toward its top as the count
                        // grows. With totalLaps 24 the divisor is 22; for a 40 px frame the range
                        // is 40 - 11 = 29. At shown 0 (after the decrement) only the bottom 3 px
                        // are visible, and at shown 22 the top sits 8 px below intRowF[0]. The
                        // divisor is zero if totalLaps is 2.
                        graphics.clipRect(0, y + (intRowF[0] + (frameHeight - inset) - range * shown / (totalLaps - 2)), screenWidth, screenHeight);
                        TextCache.getFrames(paletteAlt[0])[0].draw(graphics, x + intRowE[0], y + intRowF[0], 0);
                        // clipRect only narrows the current clip, so the saved clip is put back
                        // here, or later drawing this frame would stay cut off.
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    // Past frame 15 the HUD is drawn over the revealed layer.
                    if (frame > 15) {
                        drawHud(graphics);
                    }
                    break;
                }
            case 308:
                drawHeader(graphics, x, y, valueX, valueY, 2, 26, 94, 118);
                break;
            case 309:
                drawTimes(graphics, frame, x, y);
                break;
            case 310:
                if (gameState.isLocked()) {
                    spriteX[0] = 0;
                    spriteY[0] = 0;
                    intRowD[0] = 0;
                    intRowE[0] = 83;
                    intRowF[0] = 54;
                    intRowG[0] = -1;
                    intRowE[1] = 0;
                    intRowF[1] = 198;
                    intRowG[1] = -1000;
                } else {
                    spriteX[0] = 0;
                    spriteY[0] = 0;
                    intRowD[0] = 0;
                    intRowE[0] = 83;
                    intRowF[0] = 54;
                    intRowG[0] = -1;
                    intRowE[1] = 67;
                    intRowF[1] = 43;
                    intRowG[1] = 50;
                    intRowE[2] = 0;
                    intRowF[2] = 198;
                    intRowG[2] = -1000;
                }
                // eventTable is refilled from enemyTypes on every layout reset, dropping changes
                // made during play.
                for (int index = 0; index < enemyTypes.length; index++) {
                    eventTable[index] = enemyTypes[index];
                }
                itemRow = SEQUENCE_DATA;
                frameSet = byteGridC;
                totalLaps = 24;
                gapHeight = 20;
                gaugeMax = 189;
                // The panel bottom sits 7 px below its top, at y 196.
                fallLimit = gaugeMax + 7;
                cellWidth = 48;
                fallRate = 28;
                bottomY = 55;
                hudY = 3;
                hudWidth = 8;
                // Only this scene resets the scroll, and event 304 is the only one that updates
                // it.
                resetScroll(91, 105);
                break;
            case 311:
                if (gameState.isLocked()) {
                    // In locked mode sprite 20 is baked into one image together with a painted
                    // strip, then released. The back sprite entry is -1 in this mode, while the
                    // full mode keeps sprite 20 loaded as its back sprite.
                    backgroundImage = Image.createImage(TextCache.getFrames(20)[0].width, TextCache.getFrames(20)[0].height);
                    Graphics imageGraphics = backgroundImage.getGraphics();
                    fillGradientStrips(backgroundImage, true, 0, 0, 0, 0, 166, 207, 235, 207);
                    Image strip = Image.createImage(screenWidth, 38);
                    fillGradientStrips(strip, false, 0, 189, 215, 189, 13, 52, 54, 116);
                    // Anchor 20 is TOP | LEFT (16 + 4), so the strip's top-left corner lands at y
                    // 166.
                    imageGraphics.drawImage(strip, 0, 166, 20);
                    // The sprite is drawn after the painted fill and strip, so it covers them
                    // wherever it has pixels.
                    TextCache.getFrames(20)[0].draw(imageGraphics, 0, 0, 0);
                    // The image is copied into backgroundImage by now, so the sprite can go. The
                    // later release of 20 in event 303 then finds it already gone.
                    TextCache.markUnused(20);
                }
                break;
            default:
                break;
        }
    }

    // Stage events of the fourth scene, numbered as in handlePhase3.
    private void handlePhase4(Graphics graphics, int event, int frame, int valueX, int valueY, int x, int y) {
        switch (event) {
            case 301:
                TextCache.resetCounters();
                loadSprite(20, 41984);
                loadSprite(21, 11267);
                loadSprite(22, 11268);
                loadSprite(23, 59393);
                loadSprite(26, 41985);
                // Sprite 27 is loaded only for an uncompleted run. The second back sprite and its
                // position in event 310 follow the same test.
                if (!gameState.isDirty()) {
                    loadSprite(27, 41986);
                }
                enterPhase4();
                break;
            case 302:
                {
                    int backCount = 2;
                    buffer = new byte[backCount];
                    spriteX = new int[backCount];
                    spriteY = new int[backCount];
                    intRowD = new int[backCount];
                    buffer[0] = -1;
                    if (!gameState.isDirty()) {
                        buffer[1] = 27;
                    } else {
                        buffer[1] = -1;
                    }
                    int layerCount = 5;
                    paletteAlt = new byte[layerCount];
                    intRowE = new int[layerCount];
                    intRowF = new int[layerCount];
                    intRowG = new int[layerCount];
                    paletteAlt[0] = 21;
                    paletteAlt[1] = 22;
                    paletteAlt[2] = 21;
                    paletteAlt[3] = 22;
                    paletteAlt[4] = 23;
                    eventTable = new short[cardIds.length];
                    handlePhase4(graphics, 310, frame, valueX, valueY, x, y);
                    break;
                }
            case 303:
                TextCache.markUnused(20);
                TextCache.markUnused(21);
                TextCache.markUnused(22);
                TextCache.markUnused(23);
                TextCache.markUnused(26);
                // Sprite 27 is released whether or not event 301 loaded it.
                TextCache.markUnused(27);
                exitPhase4();
                break;
            case 305:
                drawSpawned(graphics, x + valueX, y + valueY, frame);
                break;
            case 306:
                // Index 4 is the last of the five layers built in event 302.
                paintStack(graphics, 4, x, y, frame);
                break;
            case 307:
                {
                    int lift = 0;
                    if (actionCounter < totalLaps) {
                        lift -= 4;
                    }
                    // While counting, the sprite sits 4 px higher and a further totalLaps -
                    // actionCounter px up. It lands at y + 0 when the count reaches the limit. For
                    // example, a count of 20 of 24 gives -4 - 4 = -8.
                    int offset = lift - (totalLaps - actionCounter);
                    TextCache.getFrames(26)[0].draw(graphics, x + 28, y + offset, 0);
                    break;
                }
            case 308:
                drawHeader(graphics, x, y, valueX, valueY, 2, 26, 94, 118);
                break;
            case 309:
                drawTimes(graphics, frame, x, y);
                break;
            case 310:
                spriteX[0] = 0;
                spriteY[0] = 0;
                intRowD[0] = 0;
                if (!gameState.isDirty()) {
                    spriteX[1] = 84;
                    spriteY[1] = 172;
                    intRowD[1] = 0;
                }
                intRowE[0] = 4;
                intRowF[0] = 72;
                intRowG[0] = 24;
                intRowE[1] = 159;
                intRowF[1] = 72;
                intRowG[1] = 29;
                intRowE[2] = 4;
                intRowF[2] = 107;
                intRowG[2] = 33;
                intRowE[3] = 159;
                intRowF[3] = 107;
                intRowG[3] = 39;
                intRowE[4] = 0;
                intRowF[4] = 196;
                intRowG[4] = -1000;
                // eventTable is sized from cardIds in event 302, which must run before this event.
                for (int index = 0; index < cardIds.length; index++) {
                    eventTable[index] = cardIds[index];
                }
                if (!gameState.isDirty()) {
                    // The sign flip lands in the copy made above, so cardIds keeps its loaded
                    // value for the next entry into this scene.
                    eventTable[0] = (short) -eventTable[0];
                }
                itemRow = bonusXs;
                frameSet = byteGridD;
                totalLaps = 24;
                gapHeight = 20;
                gaugeMax = 189;
                fallLimit = gaugeMax + 7;
                cellWidth = 48;
                fallRate = 32;
                bottomY = 53;
                hudY = 6;
                hudWidth = 8;
                break;
            case 311:
                // The background image takes the size of sprite 20, which must still be loaded
                // from event 301. It is released once drawn in.
                backgroundImage = Image.createImage(TextCache.getFrames(20)[0].width, TextCache.getFrames(20)[0].height);
                fillGradientStrips(backgroundImage, true, 0, 1, 0, 1, 158, 165, 0, 206);
                TextCache.getFrames(20)[0].draw(backgroundImage.getGraphics(), 0, 0, 0);
                TextCache.markUnused(20);
                break;
            default:
                break;
        }
    }

    // Stage events of the fifth scene, numbered as in handlePhase3; it shows a count and a 90 second timer.
    private void handlePhase5(Graphics graphics, int event, int frame, int valueX, int valueY, int x, int y) {
        switch (event) {
            case 301:
                TextCache.resetCounters();
                loadSprite(20, 52224);
                loadSprite(21, 11267);
                loadSprite(22, 11268);
                loadSprite(23, 59393);
                enterPhase5();
                break;
            case 302:
                {
                    int backCount = 1;
                    spriteX = new int[backCount];
                    spriteY = new int[backCount];
                    intRowD = new int[backCount];
                    buffer = new byte[backCount];
                    buffer[0] = -1;
                    int layerCount = 3;
                    paletteAlt = new byte[layerCount];
                    intRowE = new int[layerCount];
                    intRowF = new int[layerCount];
                    intRowG = new int[layerCount];
                    paletteAlt[0] = 21;
                    paletteAlt[1] = 22;
                    paletteAlt[2] = 23;
                    handlePhase5(graphics, 310, frame, valueX, valueY, x, y);
                    break;
                }
            case 303:
                TextCache.markUnused(20);
                TextCache.markUnused(21);
                TextCache.markUnused(22);
                TextCache.markUnused(23);
                exitPhase5();
                break;
            case 305:
                drawSpawned(graphics, x + valueX, y + valueY, frame);
                break;
            case 306:
                paintStack(graphics, paletteAlt.length - 1, x, y, frame);
                break;
            case 308:
                drawHeader(graphics, x, y, valueX, valueY, 2, 26, 94, 118);
                break;
            case 309:
                {
                    TextFont countFont = getFont(3);
                    TextFont timeFont = getFont(9);
                    if (frame >= 0) {
                        // + binds tighter than <<, so (x + 143) and (y + 38) are each shifted into
                        // 8-bit fixed point.
                        drawFrame0(graphics, 3, x + 143 << 8, y + 38 << 8);
                    }
                    if (frame >= 1) {
                        drawText(graphics, new StringBuffer().append(":").append(actionCounter).toString(), countFont, x + 147, y + 32);
                    }
                    if (frame >= 3) {
                        // valueX counts elapsed milliseconds against a 90 s budget. When valueY is
                        // nonzero the clock freezes at bonusTime. For example, valueX 25400
                        // gives 64 s, shown as "1:04".
                        int seconds = (90000 - valueX) / 1000;
                        if (valueY != 0) {
                            seconds = (90000 - bonusTime) / 1000;
                        }
                        // The timer stops at 0:00 instead of showing a negative time once the
                        // budget is spent.
                        if (seconds < 0) {
                            seconds = 0;
                        }
                        int remainder = seconds % 60;
                        // remainder / 10 % 10 is the tens digit of the seconds, so they always
                        // show two digits.
                        drawText(graphics, clearTextBuffer().append(seconds / 60).append(':').append(remainder / 10 % 10).append(remainder % 10), timeFont,
                                x + 141, y + 42);
                    }
                    break;
                }
            case 310:
                spriteX[0] = 0;
                spriteY[0] = 0;
                intRowD[0] = 0;
                intRowE[0] = 4;
                intRowF[0] = 107;
                intRowG[0] = 24;
                intRowE[1] = 159;
                intRowF[1] = 107;
                intRowG[1] = 33;
                intRowE[2] = 0;
                intRowF[2] = 196;
                intRowG[2] = -1000;
                // eventTable is the loaded bonusYs array itself, not a copy, so writes to eventTable
                // in this scene change bonusYs. The third and fourth scenes copy instead.
                eventTable = bonusYs;
                itemRow = menuCounts;
                // This scene has no grid. The other scenes set one from a loaded byte matrix.
                frameSet = (byte[][]) null;
                totalLaps = 24;
                gapHeight = 20;
                gaugeMax = 189;
                fallLimit = gaugeMax + 7;
                cellWidth = 48;
                fallRate = 32;
                bottomY = 53;
                hudY = 6;
                hudWidth = 8;
                // java.util.Random gives the same sequence for the same seed, so each level
                // replays identically. For example, level 3 seeds 4487440.
                random.setSeed(4487140 + 100 * gameState.getTail());
                break;
            case 311:
                backgroundImage = Image.createImage(TextCache.getFrames(20)[0].width, TextCache.getFrames(20)[0].height);
                fillGradientStrips(backgroundImage, true, 0, 2, 2, 255, 85, 255, 246, 202);
                fillGradientTiles(backgroundImage, false, 86, 248, 139, 122, 193, 139, 9, 8);
                TextCache.getFrames(20)[0].draw(backgroundImage.getGraphics(), 0, 0, 0);
                TextCache.markUnused(20);
                break;
            default:
                break;
        }
    }

    // resource loaders
    private void loadResourceGroup(int group) {
        // Each group reads the tables of one scene. Groups 3, 4 and 5 must load before the stage
        // events that read enemyTypes, cardIds, bonusXs, bonusYs and menuCounts.
        switch (group) {
            case 1:
                frameIndexA = readShortArray(62466);
                frameIndexB = readShortArray(62467);
                byteGridA = readByteMatrix(62465);
                byteTableA = readBytes(62464);
                break;
            case 2:
                shortTableF = readShortArray(22530);
                columnHeights = readShortArray(22531);
                enemyY = readShortArray(22528);
                byteGridB = readByteMatrix(22529);
                buildingFlags = readBytes(22532);
                break;
            case 3:
                byteGridC = readByteMatrix(32770);
                enemyTypes = readShortArray(32771);
                frameCoords = readShortMatrix(32768);
                altSteps = readShortMatrix(32769);
                break;
            case 4:
                cardIds = readShortArray(43009);
                bonusXs = readShortArray(43010);
                byteGridD = readByteMatrix(43008);
                break;
            case 5:
                bonusYs = readShortArray(53248);
                menuCounts = readShortArray(53249);
            default:
                break;
        }
        ((GameCanvas) canvas).refresh(-1);
    }

    /**
     * All shared tables are read in one pass. The canvas is told only after the last one is in
     * place.
     */
    private void loadAllTables() {
        shortTableC = readShortArray(63504);
        frameOffsetsX = readShortArray(63516);

        colorTableA = readShortArray(63524);
        colorTableB = readShortArray(63525);
        colorTableC = readShortArray(63526);
        colorTableD = readShortArray(63527);

        byteTableBB = readBytes(63521);
        byteTableC = readBytes(63522);
        bannerData = readBytes(63523);
        byteTableE = readBytes(63520);
        byteTableF = readBytes(63519);
        byteTableG = readBytes(63517);
        byteTableH = readBytes(63518);

        altitudeTableA = readBytes(63530);
        altitudeTableB = readBytes(63529);
        animFlags = readBytes(63531);
        byteTableM = readBytes(63532);
        altitudeTableC = readBytes(63534);
        altitudeTableD = readBytes(63533);
        byteTableP = readBytes(63535);
        byteTableQ = readBytes(63536);
        byteTableR = readBytes(63514);
        stateBytes = readBytes(63515);
        byteTableT = readBytes(63513);
        byteTableU = readBytes(63511);
        byteTableV = readBytes(63512);
        byteTableW = readBytes(63510);
        heightOffsets = readShortArray(63506);

        animTable = readBytes(63505);
        dropTable = readShortArray(63508);
        byteTableX = readBytes(63507);
        hitShortsB = readShortArray(63509);

        gridA = readShortMatrix(63492);
        gridB = readShortMatrix(63493);
        gridC = readShortMatrix(63494);
        gridD = readShortMatrix(63495);
        gridE = readShortMatrix(63496);
        gridF = readShortMatrix(63497);
        backgroundMap = readShortMatrix(63498);
        gridH = readShortMatrix(63499);
        gridI = readShortMatrix(63500);
        gridJ = readShortMatrix(63501);
        gridK = readShortMatrix(63502);
        gridL = readShortMatrix(63503);
        gridN = readShortMatrix(63489);
        gridM = readShortMatrix(63488);
        gridP = readShortMatrix(63491);
        gridO = readShortMatrix(63490);

        intGrid = readIntMatrix(63528);

        ((GameCanvas) canvas).refresh(-1);
    }

    /**
     * The byte table is returned as the canvas loads it, with no header parsed here.
     */
    private byte[] readBytes(int resId) {
        return ((GameCanvas) canvas).loadResource(resId);
    }

    /**
     * The layout is a big-endian int row width followed by row-major bytes. Read failures report
     * error 3 instead of throwing.
     */
    private byte[][] readByteMatrix(int resId) {
        DataInputStream stream = ((GameCanvas) canvas).openStream(resId);
        byte[][] grid = null;
        try {
            int width = stream.readInt();
            // Rows come from the bytes left after the 4-byte width header, so any trailing partial
            // row is never read. For example, width 10 with 53 bytes left gives 5 rows and leaves
            // 3 bytes. A width of 0 throws ArithmeticException, which is not caught here.
            int height = stream.available() / width;
            grid = new byte[height][width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // The grid is assigned before its rows are read, so an IOException part way
                    // through returns a partly filled grid, not null.
                    grid[y][x] = stream.readByte();
                }
            }
        } catch (IOException e) {
            ((GameCanvas) canvas).reportError(3);
        }
        return grid;
    }

    /**
     * Same layout as readByteMatrix, with 4-byte int cells.
     */
    private int[][] readIntMatrix(int resId) {
        DataInputStream stream = ((GameCanvas) canvas).openStream(resId);
        int[][] grid = null;
        try {
            int width = stream.readInt();
            // Each cell is a 4-byte big-endian int. For example, width 3 with 40 bytes left gives
            // 3 rows, and the last 4 bytes stay unread.
            int height = stream.available() / 4 / width;
            grid = new int[height][width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    grid[y][x] = stream.readInt();
                }
            }
        } catch (IOException e) {
            ((GameCanvas) canvas).reportError(3);
        }
        return grid;
    }

    private short[] readShortArray(int resId) {
        DataInputStream stream = ((GameCanvas) canvas).openStream(resId);
        short[] array = null;
        try {
            // The length is half the bytes available, so an odd trailing byte is ignored. Like the
            // matrix readers, this relies on available() reporting every remaining byte.
            array = new short[stream.available() / 2];
            for (int i = 0; i < array.length; i++) {
                array[i] = stream.readShort();
            }
        } catch (IOException e) {
            ((GameCanvas) canvas).reportError(3);
        }
        return array;
    }

    /**
     * Same layout as readByteMatrix, with 2-byte short cells.
     */
    private short[][] readShortMatrix(int resId) {
        DataInputStream stream = ((GameCanvas) canvas).openStream(resId);
        short[][] grid = null;
        try {
            int width = stream.readInt();
            // Each cell is a 2-byte big-endian short. Rows are counted as in readByteMatrix, so a
            // trailing partial row is dropped.
            int height = stream.available() / 2 / width;
            grid = new short[height][width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    grid[y][x] = stream.readShort();
                }
            }
        } catch (IOException e) {
            ((GameCanvas) canvas).reportError(3);
        }
        return grid;
    }

  // Positions are 8.8 fixed point; eventTable holds four shorts per entry (x, y, extent, type).
  private void updatePlayer(int delta, int now) {
    // focusIndex is not advanced while fastForward; update() sets it back to -1 when it ends the
    // freeze, so the first frame afterwards is seeded again.
    if (this.fastForward) {
      return;
    }
    // On the first call focusIndex is seeded, so elapsed is 0 and no step is taken.
    if (this.focusIndex == -1) {
      this.focusIndex = now;
    }
    int elapsed = now - this.focusIndex;
    int sinceStart = now - this.player.startTime;
    // Animation step at 60 steps per second since the current state began. For example, 250 ms
    // gives k = 15, and 1000 ms gives k = 60. Every table below is indexed by k, clamped or
    // guarded first.
    int k = sinceStart * 60 / 1000;
    if (TextCache.hasValue(13) && now >= this.nextEventTime) {
      // Type-13 sprite while cache slot 13 is loaded; its third argument is a random 0 or 1. The
      // 30 s push is cut to 3 s by update() once the sprite is gone.
      this.nextEventTime = now + 30000;
      addSprite(now, 0, 0, nextRandom() & 0x1, 0, 13);
    }
    // k is negative when startTime lies after now; clamping keeps table indices valid.
    if (k < 0) {
      k = 0;
    }
    switch (this.player.state) {
      case 61:
      case 62: {
        if (this.keyUpHeld) {
          int index = computeB(this.player.x, this.player.y);
          if (index >= 0) {
            switch (this.eventTable[index + 3]) {
              case 212:
              case 213:
                this.player.facingLeft = false;
                resetPlayer(72, this.eventTable[index + 0] << 8, this.eventTable[index + 1] << 8, now);
                // For climb-up entries the extent field is the top and y the bottom; climb-down
                // entries below use the reverse.
                this.climbTop = this.eventTable[index + 2];
                this.climbBottom = this.eventTable[index + 1];
                this.altClimbFrames = true;
                playSound((byte) 22);
                break;
              case 216:
              case 217:
                this.player.facingLeft = true;
                resetPlayer(70, this.eventTable[index + 0] << 8, this.eventTable[index + 1] << 8, now);
                this.climbTop = this.eventTable[index + 2];
                this.climbBottom = this.eventTable[index + 1];
                this.altClimbFrames = false;
                playSound((byte) 22);
                break;
              case 221:
                resetPlayer(74, this.eventTable[index + 0] << 8, this.eventTable[index + 1] << 8, now);
                this.climbTop = this.eventTable[index + 2];
                this.climbBottom = this.eventTable[index + 1];
                playSound((byte) 16);
            }

          }
        } else if (this.keyDownHeld) {
          int index = computeC(this.player.x, this.player.y);
          if (index >= 0) {
            switch (this.eventTable[index + 3]) {
              case 210:
              case 211:
                this.player.facingLeft = false;
                resetPlayer(69, this.eventTable[index + 0] << 8, this.eventTable[index + 1] << 8, now);
                this.climbTop = this.eventTable[index + 1];
                this.climbBottom = this.eventTable[index + 2];
                this.altClimbFrames = true;
                playSound((byte) 22);
                break;
              case 214:
              case 215:
                this.player.facingLeft = true;
                resetPlayer(71, this.eventTable[index + 0] << 8, this.eventTable[index + 1] << 8, now);
                this.climbTop = this.eventTable[index + 1];
                this.climbBottom = this.eventTable[index + 2];
                this.altClimbFrames = false;
                playSound((byte) 22);
                break;
              case 220:
                resetPlayer(73, this.eventTable[index + 0] << 8, this.eventTable[index + 1] << 8, now);
                this.climbTop = this.eventTable[index + 1];
                this.climbBottom = this.eventTable[index + 2];
                playSound((byte) 16);
            }

          }
        }

        if ((this.player.state == 62) && (!this.keyLeftHeld) && (!this.keyRightHeld)) {
          resetPlayer(61, this.player.x, this.player.y, now);
          this.pendingIndex = -1;
        }

        if ((this.player.state == 61) && ((this.keyLeftHeld) || (this.keyRightHeld))) {
          setState(62);
        }

        int nearIndex = computeA(this.player.x, this.player.y);
        // A speed boost disables spawners entirely.
        if (this.chaseDisabled) {
          nearIndex = -1;
        }
        // A spawner fires only while no type 11 or 12 sprite exists, so at most one wave is active
        // at a time.
        if ((nearIndex >= 0) && (countTypes(11, 12) == 0)) {
          short kind = this.eventTable[(nearIndex + 3)];
          int spawnX = this.eventTable[(nearIndex + 1)] << 8;
          int mode = 0;
          int offset = 12;

          int leftSpawn = 0; int rightSpawn = 0;
          // Mode 0, 1 or 2 depends on stats value 0, with lower thresholds in expert challenge
          // play. Outside challenge play expert mode always stays at 2.
          if (this.gameState.isLocked()) {
            mode = 2;
            if (!this.gameState.isDirty()) {
              if (this.statsTable.getValue(0) < 4)
                mode = 1;
              if (this.statsTable.getValue(0) < 1)
                mode = 0;
            } else {
              if (this.statsTable.getValue(0) < 3)
                mode = 1;
              if (this.statsTable.getValue(0) < 1) {
                mode = 0;
              }
            }
          }

          if (!this.gameState.isLocked()) {
            mode = 2;
            if (!this.gameState.isDirty()) {
              if (this.statsTable.getValue(0) < 4)
                mode = 1;
              if (this.statsTable.getValue(0) < 1) {
                mode = 0;
              }
            }
          }

          switch (kind) {
            case 240:
              if (mode == 1) {
                // Tests a single bit, so each side is picked about half the time.
                if ((nextRandom() & 0x8) != 0)
                  leftSpawn = 1;
                else {
                  rightSpawn = 1;
                }
              }
              else if (mode == 2) {
                // Each side is drawn independently and is picked for 7 of the 8 low-bit values, so
                // both, one or neither may spawn.
                if ((nextRandom() & 0x7) != 0)
                  leftSpawn = 1;
                if ((nextRandom() & 0x7) != 0) {
                  rightSpawn = 1;
                }
              }
              break;
            case 241:
              if (mode > 0) {
                leftSpawn = 1;
              }
              break;
            case 242:
              if (mode > 0) {
                rightSpawn = 1;
              }
              break;
            case 243:
              if (mode > 0) {
                leftSpawn = 1;
              }
              offset = 50;
          }

          if (leftSpawn != 0) {
            addSprite(now, offset << 8, spawnX, 0, 0, 11);
          }

          if (rightSpawn != 0) {
            // The minus binds before the shift, so this is (176 - offset) << 8, the mirror of the
            // left spawn. Offset 12 gives 164 px, and offset 50 gives 126 px.
            addSprite(now, (0xb0 - offset << 8), spawnX, 0, 0, 11);
          }

        }

        if (this.keyLeftHeld) {
          this.player.facingLeft = true;
        }
        if (this.keyRightHeld) {
          this.player.facingLeft = false;
        }

        if (this.player.state == 62) {
          // Keeps the walk frame non-negative if startTime lies ahead of now.
          if (now < this.player.startTime) {
            this.player.startTime = now;
          }
          this.player.frame = (now - this.player.startTime);
          if (this.chaseDisabled)
            this.player.frame /= 50;
          else {
            this.player.frame /= 100;
          }
          // The walk cycle has 6 frames, advancing every 100 ms, or every 50 ms with a boost.
          this.player.frame %= 6;
          int oldX = this.player.x;

          int drift = 0;

          // Horizontal step in 8.8 units. 1000/60 truncates to 16, so the divisor is 16*66 = 1056.
          // A 16 ms frame gives 16*64*176/1056 = 170, about 0.66 px; a boost adds half, giving
          // 255. An elapsed of 0 gives a step of 0.
          int stepX = elapsed * 64 * 176 / ((1000 / 60) * 66);
          if (this.chaseDisabled) {
            stepX += (stepX >> 1);
          }
          if (this.keyLeftHeld) {
            this.player.x -= stepX;
            if ((isDying()) && (!this.chaseDisabled))
            {
              // Repeats the step until the player no longer overlaps carSprite, so the player
              // ends up past it rather than stopped by it.
              while (this.player.intersects(this.carSprite))
                this.player.x -= stepX;
            }
          }

          if (this.keyRightHeld) {
            this.player.x += stepX;
            if ((isDying()) && (!this.chaseDisabled))
            {
              while (this.player.intersects(this.carSprite))
                this.player.x += stepX;
            }
          }

          if (isPlayerHit(oldX)) {
            int allowed = 1;

            // In platform phases (maxSpeed) 1 and 3, a hit while moving the way the player faces
            // undoes the step and skips the fall. facingLeft was set from the keys above, with right
            // winning when both are held.
            switch (this.maxSpeed) {
              case 1:
              case 3:
                if (this.player.facingLeft) {
                  if (this.keyLeftHeld) {
                    this.player.x += stepX;
                    allowed = 0;
                  }
                } else {
                  if (this.keyRightHeld) {
                    this.player.x -= stepX;
                    allowed = 0;
                  }
                }
            }

            if (allowed != 0) {
              resetPlayer(67, this.player.x, this.player.y, now);
              // A hit drops the player a fixed 35 px below the current row.
              this.climbTop = (this.player.y >> 8);
              this.climbBottom = (this.climbTop + 35);
              playSound((byte) 17);
            }

          }
          else
          {
            int hazard = findHazardAt(oldX, this.player.x, this.player.y);
            if (hazard >= 0) {
              short kind = this.eventTable[(hazard + 3)];
              int edgeX = this.eventTable[(hazard + 0)] << 8;
              int edgeY = this.eventTable[(hazard + 1)] << 8;
              int turn;
              switch (kind) {
                case 201:
                case 203:
                case 205:
                case 234:
                  // Fires only when this step crossed edgeX moving left, oldX >= edgeX >= x.
                  if ((oldX < edgeX) || (this.player.x > edgeX)) break;
                  this.flagD = false;
                  turn = -1;

                  // turn > 0 means the player passes this edge instead of dropping. Only phase 2
                  // then snaps onto the platform; in other phases nothing more happens.
                  if ((kind == 203) && ((this.maxSpeed == 0) || (this.maxSpeed == 3))) {
                    turn = 1;
                  }

                  if ((kind == 205) && (this.maxSpeed == 2)) {
                    turn = 1;
                  }

                  if (turn < 0) {
                    resetPlayer(67, edgeX, edgeY, now);
                    // For drop edges the entry's y is the top and its extent the bottom. Kinds 205
                    // and 206 fall a further 35 px.
                    this.climbTop = this.eventTable[(hazard + 1)];
                    this.climbBottom = this.eventTable[(hazard + 2)];
                    if (kind == 205) {
                      this.climbBottom += 35;
                    }
                    playSound((byte) 17);
                  } else if (this.maxSpeed == 2) {
                    this.player.x = this.curveValue;
                    this.maxSpeed = 3;
                    this.flagD = true;
                    playSound((byte) 18);
                  }

                  break;
                case 202:
                case 204:
                case 206:
                case 235:
                  // Fires only when this step crossed edgeX moving right, oldX <= edgeX <= x.
                  if ((oldX > edgeX) || (this.player.x < edgeX)) break;
                  this.flagD = false;
                  turn = -1;

                  if ((kind == 204) && (this.maxSpeed == 0)) {
                    turn = 1;
                  }

                  if ((kind == 206) && ((this.maxSpeed == 2) || (this.maxSpeed == 1))) {
                    turn = 1;
                  }

                  if (turn < 0) {
                    resetPlayer(67, edgeX, edgeY, now);
                    this.climbTop = this.eventTable[(hazard + 1)];
                    this.climbBottom = this.eventTable[(hazard + 2)];
                    if (kind == 206) {
                      this.climbBottom += 35;
                    }
                    playSound((byte) 17);
                  } else if (this.maxSpeed == 0) {
                    this.player.x = this.curveValue;
                    this.maxSpeed = 1;
                    this.flagD = true;
                    playSound((byte) 18);
                  }

                  break;
                case 207:
                  if ((oldX < edgeX) || (this.player.x > edgeX))
                    break;
                  resetPlayer(77, edgeX, edgeY, now);
                  this.climbTop = this.eventTable[(hazard + 1)];
                  this.climbBottom = this.eventTable[(hazard + 2)];
                  break;
                case 232:
                  if (!this.keyLeftHeld)
                    break;
                  if ((oldX < edgeX) || (this.player.x > edgeX))
                  {
                    break;
                  }
                  this.player.x = edgeX;
                  this.player.y = edgeY;

                  break;
                case 233:
                  if (!this.keyRightHeld)
                    break;
                  if ((oldX > edgeX) || (this.player.x < edgeX))
                  {
                    break;
                  }
                  this.player.x = edgeX;
                  this.player.y = edgeY;
              }

            }

            // wrap around the horizontal edges of the world
            if (this.player.x < 0) {
              this.player.x += (this.screenWidth << 8);
            }
            // The break leaves the whole state switch. The subtraction runs only once x has
            // reached the world width, wrapping it back by one width.
            if (this.player.x < this.screenWidth << 8) break; this.player.x -= (this.screenWidth << 8);
          }
        }

        break;
      }
      case 63:
      case 64:
        if (this.keyRightHeld) {
          this.player.facingLeft = false;
          this.player.frame = 4;
        }

        if (this.keyLeftHeld) {
          this.player.facingLeft = true;
          this.player.frame = 4;
        }

        if ((this.keyLeftHeld) || (this.keyRightHeld)) {
          int margin = 7;
          // Left or right within 7 px of either ladder end steps off onto that end. Both checks
          // can run, and the later one wins.
          if ((this.player.y >> 8 < this.climbTop + margin)) {
            this.player.frame = 0;
            resetPlayer(61, this.player.x, this.climbTop << 8, now);
            this.pendingIndex = -1;
          }

          if ((this.player.y >> 8 > this.climbBottom - margin)) {
            this.player.frame = 0;
            resetPlayer(61, this.player.x, this.climbBottom << 8, now);
            this.pendingIndex = -1;
          }

        }

        // Sees the state possibly already reset to 61 above, in which case neither branch runs.
        switch (this.player.state) {
          case 63:
            if (this.keyUpHeld) {
              this.player.facingLeft = true;
              resetPlayer(70, this.player.x, this.player.y, now);
              // Alternates between the two frame tables on each rung.
              this.altClimbFrames = (!this.altClimbFrames);
              playSound((byte) 22);
            }
            if (this.keyDownHeld) {
              this.player.facingLeft = false;
              resetPlayer(69, this.player.x, this.player.y, now);
              this.altClimbFrames = (!this.altClimbFrames);
              playSound((byte) 22);
            }

            break;
          case 64:
            if (this.keyUpHeld) {
              this.player.facingLeft = false;
              resetPlayer(72, this.player.x, this.player.y, now);
              this.altClimbFrames = (!this.altClimbFrames);
              playSound((byte) 22);
            }
            if (this.keyDownHeld) {
              this.player.facingLeft = true;
              resetPlayer(71, this.player.x, this.player.y, now);
              this.altClimbFrames = (!this.altClimbFrames);
              playSound((byte) 22);
            }
        }
        break;
      case 65:
      case 66:
        if (this.pendingIndex >= 100)
          this.player.frame = 12;
        break;
      case 67:
      case 68: {
        // Past 20 steps the fall continues linearly at 3 px per step from 12 px. For example, k =
        // 25 gives 27 px. bannerData is read only for k < 20.
        if (k >= 20)
          this.player.y = (this.player.startY + ((12 + 3 * (k - 20)) << 8));
        else {
          this.player.y = (this.player.startY + (this.bannerData[k] << 8));
        }

        // k is clamped only after y is computed, so y keeps falling while the frame and x offset
        // hold the last table entry.
        if (k >= this.byteTableBB.length) k = this.byteTableBB.length - 1;

        if (this.pendingIndex > 0) {
          if (this.pendingIndex >= 100)
            this.player.frame = 12;
          else
            this.player.frame = 11;
        }
        else {
          this.player.frame = this.byteTableBB[k];
        }

        int dx = this.byteTableC[k] << 8;
        if (this.player.facingLeft) {
          dx = -dx;
        }
        this.player.x = (this.player.startX + dx);

        if (this.player.y >= this.climbBottom << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbBottom << 8, now);
          this.pendingIndex = -1;
        }
        break;
      }
      case 69:
        this.player.facingLeft = false;

        // When the animation runs out, hold the last table entry and settle into the ladder-idle
        // state.
        if (k >= this.altitudeTableA.length) {
          int last = this.altitudeTableA.length - 1;
          this.player.frame = (!this.altClimbFrames ? this.altitudeTableA[last] : this.altitudeTableB[last]);
          this.player.x = (this.player.startX + (this.animFlags[last] << 8));
          this.player.y = (this.player.startY + (this.byteTableM[last] << 8));
          resetPlayer(63, this.player.x, this.player.y, now);
          this.pendingIndex = -1;
        } else {
          this.player.frame = (!this.altClimbFrames ? this.altitudeTableA[k] : this.altitudeTableB[k]);
          this.player.x = (this.player.startX + (this.animFlags[k] << 8));
          this.player.y = (this.player.startY + (this.byteTableM[k] << 8));
        }

        if (this.player.y >= this.climbBottom << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbBottom << 8, now);
          this.pendingIndex = -1;
        }

        break;
      case 70:
        this.player.facingLeft = true;

        if (k >= this.altitudeTableC.length) {
          int last = this.altitudeTableC.length - 1;
          this.player.frame = (!this.altClimbFrames ? this.altitudeTableC[last] : this.altitudeTableD[last]);
          // Left-facing ascent subtracts the x offsets, mirroring state 72.
          this.player.x = (this.player.startX - (this.byteTableP[last] << 8));
          this.player.y = (this.player.startY + (this.byteTableQ[last] << 8));
          resetPlayer(63, this.player.x, this.player.y, now);
          this.pendingIndex = -1;
        } else {
          this.player.frame = (!this.altClimbFrames ? this.altitudeTableC[k] : this.altitudeTableD[k]);
          this.player.x = (this.player.startX - (this.byteTableP[k] << 8));
          this.player.y = (this.player.startY + (this.byteTableQ[k] << 8));
        }

        if (this.player.y <= this.climbTop << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbTop << 8, now);
          this.pendingIndex = -1;
        }

        break;
      case 71:
        this.player.facingLeft = true;

        if (k >= this.altitudeTableA.length) {
          int last = this.altitudeTableA.length - 1;
          this.player.frame = (!this.altClimbFrames ? this.altitudeTableA[last] : this.altitudeTableB[last]);
          byte xOff = this.animFlags[last];
          byte yOff = this.byteTableM[last];
          // Left-facing descent subtracts the x offsets, mirroring state 69.
          this.player.x = (this.player.startX - (xOff << 8));
          this.player.y = (this.player.startY + (yOff << 8));
          resetPlayer(64, this.player.x, this.player.y, now);
          this.pendingIndex = -1;
        } else {
          this.player.frame = (!this.altClimbFrames ? this.altitudeTableA[k] : this.altitudeTableB[k]);
          byte xOff = this.animFlags[k];
          byte yOff = this.byteTableM[k];
          this.player.x = (this.player.startX - (xOff << 8));
          this.player.y = (this.player.startY + (yOff << 8));
        }

        if (this.player.y >= this.climbBottom << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbBottom << 8, now);
          this.pendingIndex = -1;
        }

        break;
      case 72:
        this.player.facingLeft = false;

        if (k >= this.altitudeTableC.length) {
          int last = this.altitudeTableC.length - 1;
          this.player.frame = (!this.altClimbFrames ? this.altitudeTableC[last] : this.altitudeTableD[last]);
          this.player.x = (this.player.startX + (this.byteTableP[last] << 8));
          this.player.y = (this.player.startY + (this.byteTableQ[last] << 8));
          resetPlayer(64, this.player.x, this.player.y, now);
          this.pendingIndex = -1;
        } else {
          this.player.frame = (!this.altClimbFrames ? this.altitudeTableC[k] : this.altitudeTableD[k]);
          this.player.x = (this.player.startX + (this.byteTableP[k] << 8));
          this.player.y = (this.player.startY + (this.byteTableQ[k] << 8));
        }

        if (this.player.y <= this.climbTop << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbTop << 8, now);
          this.pendingIndex = -1;
        }

        break;
      case 73: {
        // k splits into 8-step cycles. Each full cycle moves 5 px, and within a cycle col 0 and 1
        // add 0 and 1 px, col 2 adds 3 px and cols 3 to 7 add 5 px. For example, k = 19 is row 2,
        // col 3, giving 10 + 5 = 15 px below startY.
        int row = k >> 3;
        int col = k - (row << 3);
        this.player.y = (this.player.startY + ((5 * row) << 8));
        if (col < 2)
          this.player.y += (col << 8);
        else if (col == 2)
          this.player.y += 768;
        else {
          this.player.y += 1280;
        }

        // Facing flips every 8 steps, on each new row.
        this.player.facingLeft = ((k >> 3 & 0x1) == 1);
        this.player.frame = 16;

        if (this.player.y >= this.climbBottom << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbBottom << 8, now);
          this.pendingIndex = -1;
        }

        break;
      }
      case 74: {
        int row = k >> 3;
        int col = k - (row << 3);
        // Mirror of state 73, moving upward by the same 5 px per 8-step cycle.
        this.player.y = (this.player.startY - ((5 * row) << 8));
        if (col < 2)
          this.player.y -= (col << 8);
        else if (col == 2)
          this.player.y -= 768;
        else {
          this.player.y -= 1280;
        }

        this.player.facingLeft = ((k >> 3 & 0x1) != 0);
        this.player.frame = 16;

        if (this.player.y <= this.climbTop << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbTop << 8, now);
          this.pendingIndex = -1;
        }

        break;
      }
      case 75:
        if (this.pendingIndex <= 0) {
          setState(61);
          this.player.frame = 0;
          this.pendingIndex = -1;
        } else if (this.pendingIndex >= 100) {
          this.player.frame = 12;
        } else
          this.player.frame = 11;
        break;
      case 76:
        if (k < 6)
          this.player.frame = 12; else {
          if (k < 100) {
            this.player.frame = 6;
          }
          else if (k < 130) {
            this.player.frame = 11;
            // Shift binds looser than minus, so this reads screenWidth << 7, half the world width
            // in 8.8. The player turns to face whichever side holds the middle of the world.
            if (this.player.x > (this.screenWidth << 8 - 1))
              this.player.facingLeft = true; else
              this.player.facingLeft = false;
          }
          else {
            this.player.frame = 0;
            setState(61);
          }
        }
        break;
      case 77: {
        // Same fall curve as state 67, without the hurt frames.
        if (k >= 20)
          this.player.y = (this.player.startY + ((12 + 3 * (k - 20)) << 8));
        else {
          this.player.y = (this.player.startY + (this.bannerData[k] << 8));
        }

        if (k >= this.byteTableBB.length) k = this.byteTableBB.length - 1;

        this.player.frame = this.byteTableBB[k];

        int dx = this.byteTableC[k] << 8;
        if (this.player.facingLeft) {
          dx = -dx;
        }
        this.player.x = (this.player.startX + dx);

        if ((this.diveX == -1) && 
          (this.player.y >= this.climbBottom - 18 << 8)) {
          this.diveX = now;
        }

        // Landing point is 6 px above climbBottom, and the player is placed exactly there.
        if (this.player.y >= this.climbBottom - 6 << 8) {
          this.statsTable.increment(11);
          playSound((byte) 18);
          this.player.frame = 0;
          resetPlayer(78, this.player.x, this.climbBottom - 6 << 8, now);
          this.pendingIndex = -1;
        }

        break;
      }
      case 79: {
        this.player.frame = 6;
        // base = startY - 86 px, so after 640 ms y = startY - base = 22016, exactly 86 px.
        // Before that y moves linearly from startY toward 86 px. For example, at 320 ms it is
        // halfway.
        int base = this.player.startY - 86 * 256;
        if (sinceStart >= 640) {
          this.player.y = (this.player.startY - base);
          resetPlayer(80, this.player.x, this.player.y, now);
        } else {
          this.player.y = (this.player.startY - base * sinceStart / 640);
        }
        break;
      }
      case 80: {
        // 128*143 = 18304, which is 71.5 px in 8.8. With span = 167 the curve is a parabola whose
        // vertex is at baseY when sinceStart = 167. At sinceStart = 0, dist*dist/span is 167, so y
        // starts near startY. Integer division truncates each factor separately.
        int baseY = 128 * 143;
        int span = 167;
        int dist = sinceStart - span;
        int accel = dist * dist / span * ((this.player.startY - baseY) / span);
        this.player.y = (baseY + accel);
        this.player.frame = 6;

        // Only after the vertex (dist > 0) does reaching 22016 (86 px) hand over to state 82; the
        // earlier, rising half never triggers it.
        if ((dist > 0) && 
          (this.player.y >= 22016)) {
          resetPlayer(82, this.player.x, this.player.y, now);
        }

        if (this.player.y < this.finishLine - 256 + 13141)
        {
          int delay = 500;
          int burstX = this.player.x;
          if (this.chaseDisabled) {
            delay += 500;
            burstX *= 2;
          }
          playEffect(delay, 0, now, burstX, 12459, (byte) 15);

          resetPlayer(81, this.player.x, this.player.y, now);
        }
        break;
      }
      case 81:
        // 48/6 is 8 units per ms, about 31 px per second, stopping at 22016 (86 px).
        this.player.y = (this.player.startY + sinceStart * 48 / 6);
        this.player.frame = 6;

        if (this.player.y >= 22016) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, 22016, now);
          this.pendingIndex = -1;
        }
        break;
      case 82:
        // 174/6 is 29 units per ms, stopping at 30976 (121 px).
        this.player.y = (this.player.startY + sinceStart * 174 / 6);
        this.player.frame = 6;

        if (this.player.y >= 30976) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, 30976, now);
          this.pendingIndex = -1;
        }
        break;
    }

    // pendingIndex counts down by delta, is capped at 300 and uses -1 to mean inactive. Frame 12
    // shows at 100 and above, frame 11 below that.
    if (this.pendingIndex > 0) {
      this.pendingIndex -= delta;
      if (this.pendingIndex > 300) {
        this.pendingIndex = 300;
      }
      if (this.pendingIndex <= 0) {
        this.pendingIndex = -1;

        this.player.frame = 0;

        // Expiry returns each hurt state to its unhurt counterpart: 65 to 63, 66 to 64, 68 to 67,
        // and 75 to 61.
        switch (this.player.state) {
          case 65:
            setState(63);
            break;
          case 66:
            setState(64);
            break;
          case 68:
            setState(67);
            break;
          case 75:
            setState(61);
        }
      }

    }

    // Keeps x within 1..176 px. Facing left at column 0 or past 176 moves the player to 175 px,
    // and facing right past 176 moves the player to 1 px.
    if ((this.player.facingLeft) && 
      ((this.player.x >> 8 == 0) || (this.player.x >> 8 > (22 << 3)))) {
      this.player.x = (175 << 8);
    }

    if ((!this.player.facingLeft) && 
      (this.player.x >> 8 > (22 << 3))) {
      this.player.x = 256;
    }

    // Updated last so the next call measures elapsed from this frame.
    this.focusIndex = now;
  }
}
