import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CutsceneCanvas implements CodecTables {
    // ---------------------------------------------------------------
    // Class-level fields
    // ---------------------------------------------------------------
    short[] hudLayoutLocked;
    short[] hudLayoutUnlocked;
    short[] stage1Events;
    short[] stage1Markers;
    byte[] stage1TallySpots;
    short[] stage2Events;
    short[] stage2Markers;
    short[] stage2TallySpots;
    short[] stage3Events;
    short[] stage4Events;
    short[] stage4Markers;
    short[] stage5Events;
    short[] stage5Markers;
    // vertical bounce offsets, long and short variant
    short[] bounceHeightsLong;
    short[] bounceHeightsShort;
    short[] jumpArcX;
    short[] jumpArcY;
    byte[] fallFrames;
    byte[] fallOffsetsX;
    byte[] fallOffsetsY;
    byte[] introLandingShake;
    byte[] landingShake;
    byte[] turnShakeRight;
    byte[] turnShakeLeft;
    byte[] waveOffsetTable;
    byte[] climbDownFrames;
    byte[] climbDownFramesAlt;
    byte[] climbDownOffsetsX;
    byte[] climbDownOffsetsY;
    byte[] climbUpFrames;
    byte[] climbUpFramesAlt;
    byte[] climbUpOffsetsX;
    byte[] climbUpOffsetsY;
    byte[] enemyClimbUpX;
    byte[] enemyClimbUpY;
    byte[] enemyClimbUpFrames;
    byte[] enemyClimbDownX;
    byte[] enemyClimbDownY;
    byte[] enemyClimbDownFrames;
    short[] heightOffsets;
    short[] hopHeights;
    short[] leapArc;
    byte[] hopFrames;
    byte[] animTable;
    byte[][] stage1BirdScript;
    byte[][] stage2BirdScript;
    byte[][] stage3BirdScript;
    byte[][] stage4BirdScript;
    short[][] pathTable5;
    short[][] pathTable6;
    short[][] pathTable7;
    short[][] pathTable8;
    short[][] pathTable9;
    short[][] pathTable10;
    short[][] pathTable11;
    short[][] pathTable12;
    short[][] pathTable13;
    short[][] pathTable14;
    short[][] pathTable15;
    short[][] pathTable16;
    short[][] pathTable17;
    short[][] pathTable18;
    short[][] pathTable19;
    short[][] pathTable20;
    short[][] bonusPath;
    short[][] bonusPathAlt;
    int[][] introHopPath;
    private final StringBuffer textBuffer = new StringBuffer(15);
    private FlagTracker listener;
    private PageBuffer gameState;
    private StoredArray tokenStore;
    private byte[] backSlots;
    private byte[] stackSlots;
    private Image backgroundImage;
    private Random random;
    private boolean progressUnsaved;
    private int screenWidth;
    private int screenHeight;
    private int gameMode;
    private int hudIconX;
    private int hudIconY;
    private int hudLivesColonX;
    private int hudLivesColonY;
    private int hudLivesX;
    private int hudLivesY;
    private int hudStageLabelX;
    private int hudStageLabelY;
    private int hudStageColonX;
    private int hudStageColonY;
    private int hudStageX;
    private int hudStageY;
    private int actionCounter;
    boolean lastLevelReached;
    private int shakeOffsetY;
    private int originX;
    private int originY;
    private int edgeRed;
    private int edgeGreen;
    private int edgeBlue;
    static int modeAfterLoading;
    private int elapsedTicks;
    private int frameCount;
    private boolean tokensAdded;
    CounterArray statsTable;
    private int initStep;
    private boolean finished;
    private boolean landingStarted;
    private boolean halfwayReached;
    private int unusedSlide;
    private int labelSlide;
    private int unusedDrop;
    private int labelDrop;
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
    private int birdRow;
    public int stageKind;
    private boolean raceStarted;
    private int shakeStartTime;
    private byte[] shakeFrames;
    private int fallStartX;
    private int fallStartTime;
    private int endReason;
    private int nextState;
    private boolean levelCleared;
    private byte[][] birdScript;
    private int strikeTimer;
    private boolean chaseDisabled;
    private boolean playerCaptured;
    private int spriteCount;
    private int lastTime;  // previous time the sprites were updated
    private Sprite2[] spriteList;
    /**
     * outX and outY are read right after interpolateInt as the computed point.
     */
    private int outX;  // returned interpolated x position (multiplied by 2^8)
    private int outY;  // returned interpolated y position (multiplied by 2^8)
    private long platformWaitTime;
    private int bonusTime;
    private int bonusScore;
    private boolean dashLocked;
    private boolean[] pickedPoints;
    private int[] pendingFlags;
    private int lastFlagTime;
    private int type15SpawnTime;
    private int type15StepTime;
    private boolean bossActive;
    private int animationStartTime;
    private Sprite2 bossTop;
    private Sprite2 bossBottom;
    private boolean dropHitTested;
    private Sprite2 backdropA;
    private Sprite2 backdropB;
    private Sprite2 backdropC;
    private long lastStageUpdate;
    int frameStep;
    // entries of four: x, y, target y, event id
    private short[] eventTable;
    private short[] stageMarkers;
    private int[] backLayerX;
    private int[] backLayerY;
    private int[] backLayerThreshold;
    private int[] frontLayerX;
    private int[] frontLayerY;
    private int[] frontLayerThreshold;
    int itemsRequired;
    private int pathTopY;
    private int pathBottomY;
    private int fallLimit;
    private int fallRate;
    private int pathWidth;
    private int scaleX;
    private int scaleY;
    private int laneOriginX;
    private int laneStep;
    private int laneOffset;
    private GameView canvas;
    private Image cachedImage;
    private boolean rendering;
    private static final short[] STAGE3_MARKERS = {129, 121, 0, 414, 43, 86, 0, 401, 129, 121, 0, 402, 130, 52, 0,
            403, 43, 86, 0, 404, 129, 121, 0, 405, 130, 52, 0, 406, 0, 0, 0, 413, 170, 110, 0, 411, 170, 147, 0, 411,
            96, 156, 0, 418, 139, 43, 0, 419, 89, 149, 0, 417};
    // set by findMarker
    private int markerX;
    private int markerY;
    private int glideDuration;
    private int lastLandingTime;
    private int lastGapJumpTime;
    private int lastPlayerUpdate;
    private int nextEventTime;
    private int capNextState;
    private boolean dropped;
    private int turnDelay;
    private int carTouchdownTime;
    private int lastUpdate;
    private boolean fallBonusAwarded;
    private int carFloorY;
    private static final short EVENT_LEFT_EDGE = 201;
    private static final short EVENT_RIGHT_EDGE = 202;
    private static final short EVENT_JUMP_DOWN = 207;
    private static final short EVENT_GAP_JUMP_LEFT = 234;
    private static final short EVENT_GAP_JUMP_RIGHT = 235;
    private static final short EVENT_LADDER_DOWN_RIGHT = 210;
    private static final short EVENT_LADDER_DOWN_RIGHT_FLEE = 211;
    private static final short EVENT_LADDER_DOWN_LEFT = 214;
    private static final short EVENT_LADDER_DOWN_LEFT_FLEE = 215;
    private static final short EVENT_LADDER_UP_RIGHT = 212;
    private static final short EVENT_LADDER_UP_LEFT = 216;
    /**
     * Added to every x offset from leapArc, so the arc always leads by 3.5 px (896). The lead
     * is negated along with the offset when moving left.
     */
    private static final int DROP_LEAD_X = 896;
    private static final int STATE_LAST_DROP = 34;
    private static final int STATE_DROP_RECOVER = 35;
    private int carTopY ;
    private int lastBirdUpdate ;
    private int flightDx;  // 'dx/dt' per unit
    private int flightDy;  // 'dy/dt' per unit

    private int platformX;
    private int platformY;
    private int platformLeft;
    private int platformRight;
    private int platformPhase;
    private boolean ridingPlatform;
    private int dropOffset;
    private int touchdownTime;
    private int slideTimer;
    private int dropTimer;
    private int bossOffsetX;

    private int powerSpotIndex;
    private int powerSpotCount;
    private boolean powerSpotsDisabled;
    private int waveOffset;
    private int cloudY;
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
    public CutsceneCanvas(PageBuffer gameState, StoredArray tokenStore) {
        screenWidth = 176;
        screenHeight = 208;
        gameMode = 1;
        tokensAdded = false;
        statsTable = null;
        landingStarted = false;
        halfwayReached = false;
        unusedSlide = -1;
        labelSlide = -1;
        unusedDrop = 0;
        labelDrop = 0;
        stageKind = 1;
        shakeFrames = null;
        fallStartTime = -1;
        endReason = 0;
        levelCleared = false;
        strikeTimer = -1;
        spriteCount = 0;
        lastTime = -1;
        spriteList = null;
        lastFlagTime = -1;
        type15SpawnTime = -1;
        type15StepTime = -1;
        bossActive = false;
        animationStartTime = -1;
        frameStep = 4;
        eventTable = null;
        stageMarkers = null;
        backLayerX = null;
        backLayerY = null;
        backLayerThreshold = null;
        frontLayerX = null;
        frontLayerY = null;
        frontLayerThreshold = null;
        canvas = null;
        this.tokenStore = tokenStore;
        this.gameState = gameState;
    }

    /**
     * Cheat 0 puts actionCounter one below itemsRequired. Cheat 1 adds 10 to slot 3. Any other cheat
     * does nothing.
     */
    final void applyCheatEffect(int cheat) {
        switch (cheat) {
            case 0:
                actionCounter = itemsRequired - 1;
                break;
            case 1:
                statsTable.add(3, 10);
                break;
            default:
                break;
        }
    }

    private final void setModeAfterLoading(int mode) {
        modeAfterLoading = mode;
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
     * The cached image is dropped on every pause, but saveProgress runs only while a save is
     * pending (progressUnsaved).
     */
    public final void release() {
        cachedImage = null;
        if (progressUnsaved) {
            saveProgress();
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
            SoundPlayer.setLeftLabel(-1);
            SoundPlayer.setRightLabel(-1);
            dispatchState(null, 506, 0);
            this.gameMode = mode;
            dispatchState(null, 507, 0);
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
                result = updateLoading(graphics, event, this.elapsedTicks);
                break;
            case 3:
                result = updateIntro(graphics, event, this.elapsedTicks);
                break;
            case 4:
                result = updateRetry(graphics, event, this.elapsedTicks);
                break;
            case 5:
                result = updatePlay(graphics, event, arg, this.elapsedTicks);
                break;
            case 6:
                result = processFailEvent(graphics, event, arg, this.elapsedTicks);
                break;
            case 7:
                result = processLevelClear(graphics, event, arg, this.elapsedTicks);
                break;
            case 8:
                result = processFadeOut(graphics, event, this.elapsedTicks);
                break;
            case 9:
                result = processWellDone(graphics, event, this.elapsedTicks);
                break;
            case 10:
                result = processLockedEnd(graphics, event, this.elapsedTicks, true);
                break;
            case 11:
                result = processLockedEnd(graphics, event, this.elapsedTicks, false);
                break;
            case 12:
                result = processUnlockedEnd(graphics, event, this.elapsedTicks, true);
                break;
            case 13:
                result = processUnlockedEnd(graphics, event, this.elapsedTicks, false);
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
            this.canvas.setAlign(0);
            // 0xFFFFFF, white.
            graphics.setColor(16777215);
            this.canvas.drawCentered(graphics, Integer.toString(fps), this.canvas.getWidth() >> 1, this.canvas.getHeight() >> 1, 65);
        }
        return result;
    }

    public final void paint(Graphics graphics) {
        dispatchState(graphics, 504, -1);
    }

    public final void sendEvent(int elapsed) {
        dispatchState(null, 509, elapsed);
    }

    private void loadCommonSprites() {
        loadSprite(2, 14336);
        loadSprite(0, 5120);
        loadSprite(1, 13312);
    }

    private void releaseCommonSprites() {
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

    private void addScore(int points, int popupType, int time, int popupX, int popupY, byte sound) {
        addScoreShowing(points, points, popupType, time, popupX, popupY, sound);
    }

    /**
     * Slot 2 holds the score and points is what is added to it. The score is measured against the
     * old and new value so that each threshold crossed adds once, even several in one call. With a
     * 7500 step, going from 7000 to 22500 crosses 7500, 15000 and 22500, so slot 3 gains 3.
     */
    private void addScoreShowing(int points, int shownPoints, int popupType, int time, int popupX, int popupY, byte sound) {
        int scoreBefore = this.statsTable.getValue(2);
        int step = 7500;
        if (gameState.isArcade()) {
            step = 7500;
        }
        if (!gameState.isArcade()) {
            step = 40000;
        }
        // The quotients are taken before the add; moving this below the add would make every
        // difference zero.
        int stepsBefore = scoreBefore / step;
        int fiveStepsBefore = scoreBefore / 5000;
        this.statsTable.add(2, points);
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
        // Every 5000 points adds to tokenStore slot 0 and raises tokensAdded, whatever the step is.
        // For example, 4900 plus 200 gives 5100, which adds 1. saveAddedTokens consumes the flag
        // later.
        if (fiveStepsAfter != fiveStepsBefore) {
            this.tokenStore.add(0, fiveStepsAfter - fiveStepsBefore);
            tokensAdded = true;
        }
        switch (popupType) {
            case 0:
                addSprite(time, popupX, popupY, 0, shownPoints, (byte) 9);
                break;
            case 1:
                addSprite(time, popupX, popupY, 0, shownPoints, (byte) 10);
                break;
        }
    }

    /**
     * The flag is cleared even when no effect fires, so one batch of 5000-point crossings triggers
     * at most one effect.
     */
    private void saveAddedTokens() {
        if (tokensAdded) {
            if (GameCanvas.extrasEnabled && !this.tokenStore.writeTokens()) {
                this.canvas.showMessageIds(64, 65, 2000);
            }
            tokensAdded = false;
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
        return Session.getInstance().getFontById(index);
    }

    /**
     * The detail levels are cumulative: 0 draws the lives icon, 1 adds the slot 3 count, and 3 adds
     * the stage label. Detail 2 adds nothing over 1.
     */
    private void drawLivesAndStage(Graphics graphics, int detail, int x, int y) {
        if (detail >= 0) {
            // + binds tighter than <<, so the sum is converted to 8.8 fixed point as a whole.
            drawFrame0(graphics, 4, this.hudIconX + x << 8, this.hudIconY + y << 8);
        }
        if (detail >= 1) {
            TextFont font = getFont(3);
            drawText(graphics, clearTextBuffer().append(':'), font, this.hudLivesColonX + x, this.hudLivesColonY + y - 4);
            // The count is shown as two digits. 7 becomes "07" and anything above 99 shows as
            // "99".
            if (this.statsTable.getValue(3) < 10) {
                clearTextBuffer().append('0').append(this.statsTable.getValue(3));
            } else if (this.statsTable.getValue(3) > 99) {
                clearTextBuffer().append('9').append('9');
            } else {
                clearTextBuffer().append(this.statsTable.getValue(3));
            }
            drawText(graphics, this.textBuffer, font, this.hudLivesX + x, this.hudLivesY + y - 4);
        }
        if (detail >= 3) {
            TextFont font = getFont(9);
            if (gameState.isArcade()) {
                drawText(graphics, clearTextBuffer().append(SoundPlayer.getString(113)), font, this.hudStageLabelX + x, this.hudStageLabelY + y - 4);
                drawText(graphics, clearTextBuffer().append(':'), font, this.hudStageColonX + x, this.hudStageColonY + y - 4);
                // The stage is stored from zero and shown from one, padded to two digits. A stored
                // 0 shows "01" and a stored 9 shows "10".
                if (this.statsTable.getValue(0) < 9) {
                    clearTextBuffer().append('0').append(this.statsTable.getValue(0) + 1);
                } else {
                    clearTextBuffer().append(this.statsTable.getValue(0) + 1);
                }
            }
            if (!gameState.isArcade()) {
                drawText(graphics, clearTextBuffer().append(SoundPlayer.getString(114)), font, this.hudStageLabelX + x, this.hudStageLabelY + y - 4);
                drawText(graphics, clearTextBuffer().append(':'), font, this.hudStageColonX + x, this.hudStageColonY + y - 4);
                if (this.statsTable.getValue(1) < 9) {
                    clearTextBuffer().append('0').append(this.statsTable.getValue(1) + 1);
                } else {
                    clearTextBuffer().append(this.statsTable.getValue(1) + 1);
                }
            }
            drawText(graphics, this.textBuffer, font, this.hudStageX + x, this.hudStageY + y - 4);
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
     * start level in classic mode and from the start stage in arcade mode. The stage kind must be
     * set after slot 1, which it is derived from.
     */
    private void refreshState() {
        int saveFailed = 0;
        resetSounds();
        if (this.progressUnsaved && !saveProgress()) {
            saveFailed = 1;
        }
        int initial = 0;
        if (!gameState.isArcade()) {
            this.statsTable.setValue(0, stageOfLevel(gameState.getStartLevel()));
            this.statsTable.setValue(1, gameState.getStartLevel());
        } else {
            this.statsTable.setValue(0, gameState.getStartStage());
            this.statsTable.setValue(1, firstLevelOfStage(gameState.getStartStage()));
        }
        this.statsTable.setValue(2, initial);
        // Slot 3 starts at 4 when the state is not easy and at 2 otherwise. Slot 4 mirrors the
        // same flag as 1 or 0.
        if (!gameState.isEasy()) {
            this.statsTable.setValue(3, 4);
        } else {
            this.statsTable.setValue(3, 2);
        }
        this.statsTable.setValue(4, gameState.isEasy() ? 0 : 1);
        this.statsTable.setValue(5, gameState.isArcade() ? 1 : 0);
        this.statsTable.setValue(7, gameState.getStartStage());
        this.stageKind = tierOfLevel(this.statsTable.getValue(1));
        drawLayer(null, 301, 0, 0, 0, originX, originY);
        this.lastLevelReached = false;
        if (saveFailed != 0) {
            this.canvas.showMessageIds(64, 66, 2000);
        }
    }

    /**
     * Each 509 event runs exactly one initialisation step. The order is required: statsTable is
     * created in step 1 before refreshState uses it in step 5. After step 5 the method returns
     * mode 2 and queues mode 3 in modeAfterLoading, which the loader returns once loading ends.
     */
    private int updateStart(Graphics graphics, int event, int elapsed) {
        int result = 0;
        switch (event) {
            case 504:
                // Drawn as 0 of 31, so the bar stays empty during these steps.
                drawLoadingBar(graphics, this.canvas, this.originX, this.screenWidth, this.screenHeight, 0, 31, false);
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
                        this.stageKind = 1;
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
                        setModeAfterLoading(3);
                        break;
                }
                this.initStep++;
                break;
        }
        return result;
    }

    /**
     * Mode 2 loads cached assets one per tick. When loadNext reports completion, it switches to
     * whatever mode was last stored through setModeAfterLoading.
     */
    private int updateLoading(Graphics graphics, int event, int elapsed) {
        int result = 0;
        switch (event) {
            case 504:
                drawLoadingBar(graphics, this.canvas, this.originX, this.screenWidth, this.screenHeight, TextCache.getLoadedCount(), TextCache.getTotalCount(), false);
                break;
            case 507:
                resetSounds();
                TextCache.releaseUnused();
                break;
            case 509:
                if (TextCache.loadNext(this.canvas)) {
                    TextCache.resetCounters();
                    result = modeAfterLoading;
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

    public static void drawLoadingBar(Graphics graphics, GameCanvas canvas, int x, int width, int height, int value, int max, boolean wide) {
        drawProgressBar(graphics, canvas, SoundPlayer.getString(61), x, width, height, value, max, wide);
    }

    /**
     * arg is the mode's elapsed milliseconds. time counts 60 steps per second after a 500 ms
     * lead-in, so 1500 ms gives step 60. Before 500 ms it is negative.
     */
    private int updateIntro(Graphics graphics, int event, int arg) {
        int result = 0;
        switch (event) {
            case 504:
                int time = ((arg - 500) * 60) / 1000;
                // drawIntro returns the last step it shows. Once time passes it, painting alone
                // ends the intro, even without a tick.
                if (time > drawIntro(graphics, time, arg, this.stageKind)) {
                    this.finished = true;
                    this.dropHitTested = false;
                    resetLevel(arg);
                    result = 5;
                }
                break;
            case 506:
                this.canvas.unloadChunk(-1);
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
                // pickupA and bannerSprite are reset only in arcade mode.
                if (gameState.isArcade()) {
                    this.pickupA.reset();
                    this.bannerSprite.reset();
                }
                setPowerMode(false);
                this.playerCaptured = false;
                this.landingStarted = false;
                this.halfwayReached = false;
                gameState.setCurrentStage(this.statsTable.getValue(0));
                gameState.setCurrentLevel(this.statsTable.getValue(1));
                drawLayer(null, 302, 0, 0, 0, originX, originY);
                drawLayer(null, 311, 0, 0, 0, originX, originY);
                TextCache.releaseUnused();
                // Percentages are turned into 8.8 fixed point. A pathWidth of 50 gives 128, that
                // is 0.5.
                this.scaleX = (this.pathWidth << 8) / 100;
                this.scaleY = ((this.pathBottomY - this.pathTopY) << 8) / 100;
                SoundPlayer.setLeftLabel(51);
                this.finished = false;
                break;
            case 509:
                // This becomes true from 1350 ms, because (850 * 60) / 1000 = 51. The flag makes
                // the attack sound play only once per intro.
                if (((arg - 500) * 60) / 1000 > 50) {
                    if (!this.halfwayReached) {
                        playAttackSound();
                    }
                    this.halfwayReached = true;
                }
                if (this.listener.isPressed(25165824)) {
                    this.canvas.requestState(3, 0);
                }
                // A finish set elsewhere is acted on here on the next tick, by resetting the level
                // and switching to mode 5.
                if (this.finished) {
                    this.dropHitTested = false;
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
        if (this.birdScript != null) {
            if (step >= 60) {
                this.bird.facingLeft = true;
                this.bird.frame = 5;
                drawBird(graphics);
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
    * startFrame and the rest two frames later. Arcade and classic modes use separate layouts.
    * In arcade mode, when level matches firstLevelOfStage(stage), the extra lines stack at +0,
    * +10 and +20 below goalY.
    */
   private void drawStageLabel(Graphics g, int currentFrame, int startFrame, int stage, int level) {
      String text = SoundPlayer.getString(107);
      final int frame = startFrame + 2;

      if (gameState.isArcade()) {
         final String labels = SoundPlayer.getText(2 * stage + 1, 4);
         TextFont font = getFont(6);
         int textWidth = Session.getInstance().stringWidth(text, font);
         int centerX = screenWidth >> 1;
         int goalY = originY + 86 - 8;
         if (currentFrame > startFrame)
            drawShadowText(g, text, 9, centerX - (textWidth >> 1), goalY);

         if (level == firstLevelOfStage(stage)) {
            String value = "$" + SoundPlayer.getText(2 * stage, 4);
            goalY += 24;

            if (labels.length() > 0) {
               String hardStr = labels + "\"";
               if (stage == 0)
                  hardStr += "[\\";
               textWidth = Session.getInstance().stringWidth(hardStr, font);
               if (currentFrame > frame)
                  drawText(g, hardStr, font, centerX - (textWidth >> 1), goalY + 20);
            } else {
               value += "\"";
            }
            textWidth = Session.getInstance().stringWidth(value, font);
            if (currentFrame > frame)
               drawText(g, value, font, centerX - (textWidth >> 1), goalY + 10);
            text = SoundPlayer.getString(115) + ": " + (stage + 1);
            textWidth = Session.getInstance().stringWidth(text, font);
            if (currentFrame > frame)
               drawText(g, text, font, centerX - (textWidth >> 1), goalY);
         } else {
            if (isHardTier(this.stageKind))
               text = SoundPlayer.getString(106);
            else
               text = SoundPlayer.getString(105) + ": " + (level + 1);

            textWidth = Session.getInstance().stringWidth(text, font);
            goalY += 24;
            if (currentFrame > frame)
               drawText(g, text, font, centerX - (textWidth >> 1), goalY);
         }
      }

      if (!gameState.isArcade()) {
         TextFont font = getFont(6);
         TextFont dfont = getFont(9);
         int textWidth = Session.getInstance().stringWidth(text, dfont);
         textWidth = (screenWidth - textWidth) >> 1;
         int goalY = originY + 86 - 8;
         if (currentFrame > startFrame) {
            drawText(g, text, font, textWidth, goalY);
         }
         final String value = SoundPlayer.getString(105) + ": " + (level + 1);
         textWidth = Session.getInstance().stringWidth(value, dfont);
         textWidth = (screenWidth - textWidth) >> 1;
         goalY += 24;
         if (currentFrame > startFrame + 2) {
            drawText(g, value, dfont, textWidth, goalY);
         }
      }
   }

   /**
    * Draws one frame of the intro cutscene for stage kind 1 to 5 behind a bottom-up reveal, then
    * restores the caller's clip. It returns the kind's last frame (525, 203, 365, 300, 160), or 10
    * for any other kind, which gets only the black fill.
    */
   private int drawIntro(Graphics graphics, int frameCount, int fadeAmount, int kind)
   {
      int lastFrame = 10; // last frame for any other kind
      int visibleHeight = fadeAmount;

      // A negative fade reveals nothing. The halved value is capped at screenHeight so the clip
      // never exceeds the screen.
      if (visibleHeight < 0)
      {
         visibleHeight = 0;
      }

      visibleHeight = visibleHeight >> 1;
      if (visibleHeight > this.screenHeight)
      {
         visibleHeight = this.screenHeight;
      }

      // Save current graphics clip
      int oldClipX = graphics.getClipX();
      int oldClipY = graphics.getClipY();
      int oldClipWidth = graphics.getClipWidth();
      int oldClipHeight = graphics.getClipHeight();
      graphics.setColor(0);
      // Everything above the revealed strip is cleared to black, then drawing is clipped to the
      // bottom visibleHeight rows. A fadeAmount of 200 reveals the lowest 100 px.
      graphics.fillRect(this.originX, 0, this.screenWidth, this.screenHeight - visibleHeight);
      graphics.setClip(this.originX, this.screenHeight - visibleHeight, this.screenWidth, visibleHeight);

      // sprite positions are 8.8 fixed point
      switch (kind)
      {
         case 1:
            {
               lastFrame = 525;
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
                  // introLandingShake is indexed by frameCount - 482 over frames 482 to 505, so it
                  // needs at least 24 entries.
                  shipY = this.introLandingShake[frameCount - 482];
                  // shakeOffsetY carries the current landing offset into the effect position below.
                  // It is zero outside the landing window.
                  this.shakeOffsetY = shipY;
               }
               else
               {
                  this.shakeOffsetY = 0;
               }

               drawLayer(graphics, 305, fadeAmount, 0, shipY, this.originX, this.originY);

               if (frameCount >= 49)
               {
                  drawLayer(graphics, 307, 0, 0, 0, this.originX, this.originY);
               }

               findMarker(403, 0);
               // findMarker gives whole pixels; the shift turns them into 8.8, so 40 becomes
               // 10240.
               this.markerX <<= 8;
               this.markerY <<= 8;

               if (frameCount >= 50)
               {
                  if (frameCount < 221)
                  {
                     this.bird.draw(graphics, 3, this.markerX, this.markerY, false);
                  }
                  else if (frameCount < 253)
                  {
                     this.bird.draw(graphics, 3, this.markerX, this.markerY, true);
                  }
                  else if (frameCount < 259)
                  {
                     this.bird.draw(graphics, 4, this.markerX, this.markerY, true);
                  }
                  else
                  {
                     this.bird.draw(graphics, 5, this.markerX, this.markerY, true);
                  }
               }

               findMarker(401, 0);
               this.markerX <<= 8;
               this.markerY <<= 8;

               if (frameCount >= 50)
               {
                  if (frameCount < 221)
                  {
                     this.player.draw(graphics, 0, this.markerX, this.markerY, false);
                  }
                  else if (frameCount < 434)
                  {
                     // 1024 is a 4 px shift to the right in 8.8.
                     this.player.draw(graphics, 13, this.markerX + 1024, this.markerY, false);
                  }
                  else if (frameCount < 514)
                  {
                     this.player.draw(graphics, 6, this.markerX, this.markerY, false);
                  }
                  else
                  {
                     this.player.draw(graphics, 0, this.markerX, this.markerY, false);
                  }
               }

               if (frameCount >= 221)
               {
                  if (frameCount < 434)
                  {
                     // Effect positions here include originX and originY, unlike the sprite
                     // draw calls. 4352 and 4096 are 17 px and 16 px.
                     drawFrame0(graphics, 2, (this.originX << 8) + this.markerX + 4352, (this.originY << 8) + this.markerY - 4096);
                  }
                  else if (this.raceStarted && findMarker(412, 0) >= 0)
                  {
                     drawFrame0(graphics, 2, (this.originX << 8) + this.markerX << 8,
                           (this.originY << 8) + (this.markerY << 8) + (this.shakeOffsetY << 8));
                  }
               }

               findMarker(414, 0);
               int carY = this.markerY << 8;
               // Minus binds tighter than the shift, so this is (screenWidth - 25) << 8;
               // screenWidth 176 gives 151 * 256 = 38656. midX is likewise the average of startX
               // and endX.
               int startX = this.screenWidth - 25 << 8;
               int endX = this.markerX << 8;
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
                     // bounceHeightsLong is indexed 0 to 10 in each long window and bounceHeightsShort
                     // 0 to 6 in each short one, so they need 11 and 7 entries. Frames between the
                     // windows fall through to the at-rest branch below frame 435.
                     this.carSprite.draw(graphics, 18, endX, carY - this.bounceHeightsLong[frameCount - 323], true);
                  }
                  else if (frameCount >= 346 && frameCount < 353)
                  {
                     this.carSprite.draw(graphics, 18, endX, carY - this.bounceHeightsShort[frameCount - 346], true);
                  }
                  else if (frameCount >= 355 && frameCount < 366)
                  {
                     this.carSprite.draw(graphics, 18, endX, carY - this.bounceHeightsLong[frameCount - 355], true);
                  }
                  else if (frameCount >= 376 && frameCount < 383)
                  {
                     this.carSprite.draw(graphics, 18, endX, carY - this.bounceHeightsShort[frameCount - 376], true);
                  }
                  else if (frameCount >= 387 && frameCount < 398)
                  {
                     this.carSprite.draw(graphics, 18, endX, carY - this.bounceHeightsLong[frameCount - 387], true);
                  }
                  else if (frameCount >= 408 && frameCount < 415)
                  {
                     this.carSprite.draw(graphics, 18, endX, carY - this.bounceHeightsShort[frameCount - 408], true);
                  }
                  else if (frameCount < 435)
                  {
                     this.carSprite.draw(graphics, 18, endX, carY, true);
                  }
                  else if (frameCount < 461)
                  {
                     // jumpArcX and jumpArcY are indexed 0 to 25 over frames 435 to 460.
                     this.carSprite.draw(graphics, 18, endX - this.jumpArcX[frameCount - 435],
                           carY - this.jumpArcY[frameCount - 435], true);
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

               findMarker(414, 0);
               this.markerX <<= 8;
               this.markerY <<= 8;
               // This places the sprite 18 px left of and 29 px above the marker-414 position.
               this.markerX -= 4608;
               this.markerY -= 7424;

               if (frameCount >= 160)
               {
                  if (frameCount < 229)
                  {
                     this.sideSprite.x = this.markerX;
                     this.sideSprite.y = this.markerY;
                     drawSprite(graphics, this.sideSprite, 0, 0);
                  }
                  else if (frameCount < 434)
                  {
                     drawFrame0(graphics, 1, (this.originX << 8) + this.markerX, (this.originY << 8) + this.markerY);
                  }
               }

               // Layer 309 gets a frame count relative to frame 514, which is negative before it.
               drawLayer(graphics, 309, frameCount - 514, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 308, 0, this.statsTable.getValue(2), HighScoreTable.getBest(), this.originX, this.originY);

               findMarker(403, 0);
               this.markerX <<= 8;
               this.markerY <<= 8;

               if (frameCount >= 269)
               {
                  if (frameCount < 277)
                  {
                     this.sideSprite.x = this.markerX - 3072;
                     this.sideSprite.y = this.markerY - 7168;
                     this.sideSprite.frame = 0;
                     this.sideSprite.state = 0;
                     drawSprite(graphics, this.sideSprite, 0, 0);
                  }
                  else if (frameCount < 305)
                  {
                     // Progress is a 16.16 fraction of the 28-frame hop. It is 0 at frame 277 and
                     // 27 * 65536 / 28 = 63195 at frame 304, so it never quite reaches 65536.
                     long progress = (frameCount - 277 << 16) / 28;
                     interpolateInt(this.introHopPath, 0, progress, this.markerX - 3072, this.markerY - 7168);
                     int hopFrame = pickIntIndex(this.introHopPath, 0, progress);
                     // A negative result from pickIntIndex is used by its magnitude as the
                     // frame.
                     if (hopFrame < 0)
                     {
                        hopFrame = -hopFrame;
                     }
                     this.sideSprite.x = this.outX;
                     this.sideSprite.y = this.outY;
                     this.sideSprite.frame = hopFrame;
                     this.sideSprite.state = 0;
                     drawSprite(graphics, this.sideSprite, 0, 0);
                  }
                  else if (frameCount < 300)
                  {
                     this.sideSprite.x = this.markerX - 4352;
                     this.sideSprite.y = this.markerY - 7168;
                     this.sideSprite.frame = 0;
                     this.sideSprite.state = 0;
                     this.sideSprite.facingLeft = false;
                     drawSprite(graphics, this.sideSprite, 0, 0);
                  }
                  else if (frameCount < 514)
                  {
                     int anchorX = TextCache.getFrames(8)[0].anchorX;
                     int anchorY = TextCache.getFrames(8)[0].anchorY;
                     int x = this.markerX - 2304;
                     int y = this.markerY - 6144;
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
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getCurrentStage(), this.gameState.getCurrentLevel());
               }
               break;
            }

         case 2:
            {
               lastFrame = 203;
               drawLayer(graphics, 305, fadeAmount, 0, 0, this.originX, this.originY);

               if (frameCount >= 49)
               {
                  drawLayer(graphics, 307, 0, 0, 0, this.originX, this.originY);
               }

               findMarker(403, 0);
               this.markerX <<= 8;
               this.markerY <<= 8;
               if (frameCount >= 46)
               {
                  if (frameCount < 61)
                  {
                     this.bird.draw(graphics, 12, this.markerX, this.markerY, true);
                  }
                  else if (frameCount < 69)
                  {
                     this.bird.draw(graphics, 9, this.markerX, this.markerY, true);
                  }
                  else
                  {
                     this.bird.draw(graphics, 10, this.markerX, this.markerY, true);
                  }
               }

               findMarker(401, 0);
               this.markerX <<= 8;
               this.markerY <<= 8;
               if (frameCount >= 46)
               {
                  this.player.draw(graphics, 0, this.markerX, this.markerY, false);
               }

               findMarker(414, 0);
               this.markerX <<= 8;
               this.markerY <<= 8;
               if (frameCount >= 50)
               {
                  this.carSprite.draw(graphics, 2, this.markerX, this.markerY, true);
               }

               drawLayer(graphics, 306, frameCount, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 309, frameCount - 193, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 308, 0, this.statsTable.getValue(2), HighScoreTable.getBest(), this.originX, this.originY);

               findMarker(403, 0);
               this.markerX <<= 8;
               this.markerY <<= 8;
               if (frameCount >= 69 && frameCount < 198)
               {
                  int anchorX = TextCache.getFrames(8)[0].anchorX;
                  int anchorY = TextCache.getFrames(8)[0].anchorY;
                  int x = this.markerX - 2304;
                  int y = this.markerY - 6144;
                  drawSprite(graphics, TextCache.getFrames(8), 0, (this.originX << 8) + x - (anchorX << 8),
                        (this.originY << 8) + y - (anchorY << 8));
                  int partX = x - (TextCache.getFrames(8)[2].anchorX + 2 << 8);
                  int partY = y + (TextCache.getFrames(8)[2].anchorY - anchorY / 2 << 8);
                  drawSprite(graphics, TextCache.getFrames(8), 2, (this.originX << 8) + partX, (this.originY << 8) + partY);
               }

               if (frameCount < 198)
               {
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getCurrentStage(), this.gameState.getCurrentLevel());
               }
               break;
            }

         case 3:
            {
               lastFrame = 365;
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
                  findMarker(403, 0);
                  int fromY = 1257 + 3456;
                  riderY = fromY + (frameCount - 298) * (this.markerY * 256 - fromY) / 17;
               }
               else
               {
                  findMarker(403, 0);
                  riderY = this.markerY * 256;
                  pose = 16;
                  // Once landed, the rider holds pose 16 until frame 330, then switches to 0.
                  if (frameCount > 330)
                  {
                     pose = 0;
                  }
               }
               this.bird.draw(graphics, pose, shipX, riderY, false);

               findMarker(401, 0);
               this.markerX <<= 8;
               this.markerY <<= 8;
               if (frameCount >= 31)
               {
                  if (frameCount < 158)
                  {
                     this.player.draw(graphics, 0, this.markerX, this.markerY, false);
                  }
                  else
                  {
                     this.player.draw(graphics, 6, this.markerX, this.markerY, false);
                  }
               }

               findMarker(414, 0);
               this.markerX <<= 8;
               this.markerY <<= 8;
               if (frameCount >= 31)
               {
                  this.carSprite.draw(graphics, 2, this.markerX, this.markerY, true);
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
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getCurrentStage(), this.gameState.getCurrentLevel());
               }
               break;
            }

         case 4:
            {
               lastFrame = 300;
               drawLayer(graphics, 305, fadeAmount, 0, 0, this.originX, this.originY);

               if (frameCount >= 49)
               {
                  if (frameCount < 225)
                  {
                     this.actionCounter = this.itemsRequired;
                     drawLayer(graphics, 307, 0, 0, 0, this.originX, this.originY);
                  }
                  else
                  {
                     // After frame 225 one candle goes every 4 frames, clamped at zero. With
                     // itemsRequired 10 the last one is gone at frame 265.
                     this.actionCounter = this.itemsRequired - (frameCount - 225 >> 2);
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

               findMarker(416, 0);
               this.markerX <<= 8;
               // startX and startY copy the marker-416 position before the next findMarker
               // overwrites markerX and markerY.
               this.markerY <<= 8;
               int startX = this.markerX;
               int startY = this.markerY;

               findMarker(403, 0);
               this.markerX <<= 8;
               this.markerY <<= 8;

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
                     this.bird.x = startX + (frameCount - 61) * (this.markerX - startX) / 168;
                     this.bird.y = startY;
                     this.bird.facingLeft = false;
                     // Frame is ((x - startX) >> 10) & 3. 1024 is 4 px in 8.8, so the walk
                     // cycle advances one step per 4 px travelled; 12 px gives 3072 >> 10 = 3.
                     this.bird.frame = 3 & this.bird.x - startX >> 10;
                     this.bird.draw(graphics);
                  }
                  else if (frameCount < 255)
                  {
                     this.bird.draw(graphics, 1, this.markerX, startY, false);
                  }
                  else
                  {
                     this.bird.draw(graphics, 1, this.markerX, startY, true);
                  }
               }

               findMarker(401, 0);
               this.markerX <<= 8;
               this.markerY <<= 8;
               if (frameCount >= 46)
               {
                  this.player.draw(graphics, 0, this.markerX, this.markerY, false);
               }

               findMarker(405, 0);
               this.markerX <<= 8;
               this.markerY <<= 8;
               if (frameCount >= 50)
               {
                  this.carSprite.draw(graphics, 2, this.markerX, this.markerY, true);
               }

               drawLayer(graphics, 306, frameCount, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 309, frameCount - 225, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 308, 0, this.statsTable.getValue(2), HighScoreTable.getBest(), this.originX, this.originY);

               if (frameCount < 198)
               {
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getCurrentStage(), this.gameState.getCurrentLevel());
               }
               break;
            }

         case 5:
            {
               lastFrame = 160;
               drawLayer(graphics, 305, fadeAmount, 0, 0, this.originX, this.originY);
               this.actionCounter = 0;

               findMarker(401, 0);
               this.markerX <<= 8;
               this.markerY <<= 8;
               if (frameCount >= 46)
               {
                  this.player.draw(graphics, 0, this.markerX, this.markerY, false);
               }

               drawLayer(graphics, 306, frameCount, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 309, frameCount - 225, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 308, 0, this.statsTable.getValue(2), HighScoreTable.getBest(), this.originX, this.originY);

               if (frameCount < 160)
               {
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getCurrentStage(), this.gameState.getCurrentLevel());
               }
               break;
            }

         default:
            break;
      }

      // restore back to old clip frame
      graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

      return lastFrame;
   }

   /**
    * Mode 4, the retry after a lost life: reveals the scene and places the actors. It returns 5
    * once the level has been reset, otherwise 0.
    */
   private int updateRetry(Graphics g, int event, int millis) {
      int limit = 124;
      int result = 0;
      // elapsed milliseconds are converted to frames at 60 per second
      switch (event) {
         case 504:
            // For example, millis 2500 gives (2500 - 500) * 60 / 1000 = 120 frames.
            drawPanel(g, (millis - 500) * 60 / 1000, millis);
            break;
         case 506:
            {
               canvas.unloadChunk(-1);
               break;
            }
         // Places bird, carSprite and player at their markers in 8.8 and sets up the travel step. On
         // level 3 with bossActive, an effect also starts at marker 419.
         case 507:
            {
               SoundPlayer.setLeftLabel(51);
               drawLayer(null, 310, 0, 0, 0, originX, originY);
               // These are per-step deltas in 8.8 for a 100-step move; pathWidth 50 gives 12800 /
               // 100 = 128, half a pixel per step. Minus binds tighter than the shift, so the
               // whole Y difference is shifted.
               scaleX = (pathWidth << 8) / 100;
               scaleY = (pathBottomY - pathTopY << 8) / 100;
               spriteCount = 0;
               bird.frame = 3;
               bird.facingLeft = true;
               findMarker(403, 0);
               bird.x = markerX << 8;
               bird.y = markerY << 8;
               findMarker(405, 0);
               carSprite.x = markerX << 8;
               carSprite.y = markerY << 8;
               findMarker(401, 0);
               player.x = markerX << 8;
               player.y = markerY << 8;
               if (bossActive && stageKind == 3) {
                  findMarker(419, 0);
                  addSprite(millis, markerX << 8, markerY << 8, 7, 0, 15);
               }
               break;
            }
         case 509:
            // This uses the same 60-per-second conversion as the boss screen. The reset fires once
            // (millis - 500) * 60 / 1000 exceeds 124, which is from millis 2584 onward.
            if ((millis - 500) * 60 / 1000 > limit) {
               raceStarted = false;
               dropHitTested = false;
               resetLevel(millis);
               result = 5;
            }
            // The event goes out only on calls that did not reset the level.
            if (result == 0 && this.listener.isPressed(25165824)) {
               canvas.requestState(3, 0);
            }
            break;
         default:
            break;
      }
      return result;
   }

    /** Per-tick event handling while the chase runs; returns the follow-up code (0 = stay). */
    private int updatePlay(Graphics graphics, int event, int delta, int time) {
        int retCode = 0;

        switch (event) {

            // ── Paint ────────────────────────────────────────────────────────────
            case 504:
                drawFrame(graphics, time, true, false);
                break;

            // ── Pause ────────────────────────────────────────────────────────────
            case 506: {
                // Pending work is flushed before the pause request is posted.
                saveAddedTokens();
                canvas.unloadChunk(-1);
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
                SoundPlayer.setLeftLabel(51);
                break;

            // ── Main loop ────────────────────────────────────────────────────────
            case 509:
                // This check comes first and returns 0 at once, so nothing else runs on the tick
                // the flag is seen.
                if (this.listener.isPressed(0x01800000)) {
                    canvas.requestState(3, 0);
                    return 0;
                }
                processInput(time);
                updatePlayer(delta, time);
                if (birdScript != null) {
                    updateCar(time);
                    updateBird(time);
                }
                updateSprites(time);
                updateSpawns(time);
                drawLayer(null, 304, time, statsTable.getValue(2), HighScoreTable.getBest(), originX, originY);
                // all items collected
                if (actionCounter >= itemsRequired) {
                    endReason = 1;
                    retCode = 7;
                }
                int playerIndex = findLandedIndex();
                if (playerIndex >= 0) {
                    endReason = 4;
                    retCode = 6;
                }
                if (birdScript == null) {
                    // time limit reached before all items were collected
                    if (time >= 90000 && actionCounter < itemsRequired) {
                        endReason = 5;
                        bonusScore = 0;
                        bonusTime = 90000;
                        retCode = 7;
                    }
                } else {
                    if (!chaseDisabled) {
                        for (int i = 0; i < spriteCount; i++) {
                            Sprite2 spr = spriteList[i];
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
                                            endReason = 3;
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
                                            endReason = 3;
                                            retCode = 6;
                                        }
                                    }
                                    break;
                                case 11:
                                case 12:
                                case 13:
                                    if (player.intersects(spr) && spr.frame < 3 && (canvas.cheatFlags & 2) == 0) {
                                        endReason = 3;
                                        retCode = 6;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // player caught by the car; its box is widened for animations 8 and 9
                    if (!isKnockedBack() && !isKnockedDown() && !chaseDisabled) {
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
                            endReason = 2;
                            retCode = 6;
                        } else {
                            carSprite.boxRight -= extraRight;
                        }
                    }
                    if (!isKnockedBack() && chaseDisabled && player.intersects(carSprite)) {
                        if (isKnockedDown() && !chaseDisabled) {
                            resetSounds();
                        }
                        startKnockback();
                        startAttack();
                    }
                }
                updateLabelSlide(delta);
                break;
            default:
                break;
        }
        return retCode;
    }

    /**
     * Returns the second view timer's output, which is 0 once it has faded out.
     */
    int getLabelDrop() {
        return labelDrop;
    }

    /** Fades the two view timers in or out depending on whether sprites are inside the view. */
    private void updateLabelSlide(int timeTick) {
        int viewHeight = SoundPlayer.getViewHeight();
        int viewX = SoundPlayer.getViewX() + originX;
        int viewY = screenHeight - viewHeight;
        int viewWidth = SoundPlayer.getViewWidth();
        // The step is scaled by the view height. For example, tick 40 with view height 64 gives 40
        // * 64 >> 8 = 10.
        int dt = timeTick * viewHeight >> 8;
        int spritesInView = 0;
        // The car counts only while a chase frame set exists.
        if (birdScript != null && carSprite.isVisibleIn(true, viewX, viewY, viewWidth, viewHeight)) {
            spritesInView++;
        }
        if (player.isVisibleIn(true, viewX, viewY, viewWidth, viewHeight)) {
            spritesInView++;
        }
        if (spriteList != null) {
            for (int si = 0; si < spriteCount; si++) {
                if (spriteList[si].isVisibleIn(false, viewX, viewY, viewWidth, viewHeight)) {
                    spritesInView++;
                }
            }
        }
        int adjDamage = spritesInView;
        // the first timer always counts down
        if (0 == 0) {
            if (unusedSlide > 0) {
                unusedSlide -= dt;
                unusedDrop = unusedSlide;
            } else {
                unusedSlide = -1;
                unusedDrop = 0;
            }
        } else if (unusedSlide == -1) {
            unusedSlide = 0;
            unusedDrop = 0;
        } else if (unusedSlide < viewHeight) {
            unusedSlide += dt;
            unusedDrop = unusedSlide;
        }
        // The second timer grows while any counted sprite is inside the view and shrinks once none
        // is. Its output is what getLabelDrop returns.
        if (adjDamage == 0) {
            if (labelSlide > 0) {
                labelSlide -= dt;
                labelDrop = labelSlide;
            } else {
                labelSlide = -1;
                labelDrop = 0;
            }
        } else if (labelSlide == -1) {
            labelSlide = 0;
            labelDrop = 0;
        } else if (labelSlide < viewHeight) {
            labelSlide += dt;
            labelDrop = labelSlide;
        }
    }

    /** Places the bird, the car and the player at the start position and clears the chase state. */
    private void resetLevel(int time) {
        // Positions are ×256 fixed point. Each findMarker call comes before the markerX/markerY
        // reads that follow it.
        findMarker(403, 0);
        bird.x = markerX << 8;
        bird.y = markerY << 8;
        bird.frame = 3;
        bird.facingLeft = true;
        birdRow = actionCounter;
        // The bird starts in state 1 only when actionCounter is 0. Otherwise it starts in state 2.
        if (birdRow == 0) {
            bird.state = 1;
        } else {
            bird.state = 2;
        }
        bird.startTime = -1;
        bird.stateElapsed = 0;
        // Sprite 405 is used for the car's start before the race has started and 402 after.
        if (!raceStarted) {
            findMarker(405, 0);
            this.carSprite.x = markerX << 8;
            this.carSprite.y = markerY << 8;
        } else {
            findMarker(402, 0);
            this.carSprite.x = markerX << 8;
            this.carSprite.y = markerY << 8;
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
        this.carSprite.startTime = glideDuration = -1;
        this.carSprite.stateElapsed = 0;
        lastLandingTime = -1;
        lastGapJumpTime = -1;
        findMarker(401, 0);
        player.x = markerX << 8;
        player.y = markerY << 8;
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
        strikeTimer = -1;
        lastPlayerUpdate = -1;
        resetPlayer(61, player.x, player.y, time);
        setPowerMode(false);
        playerCaptured = false;
        // -1 in these fields marks "not started".
        fallStartTime = -1;
        animationStartTime = -1;
        lastTime = -1;
        lastFlagTime = -1;
        type15SpawnTime = -1;
        type15StepTime = -1;
        if (bossActive && stageKind == 3) {
            findMarker(419, 0);
            addSprite(0, markerX << 8, markerY << 8, 7, 0, 15);
        }
        nextEventTime = 5000;
        platformWaitTime = 0L;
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
    private int findSpawnerAt(int x, int y) {
        // The event table holds four shorts per entry: x, y, size, type, with x and y in whole
        // units. The returned value is the index of the entry's first short, not an entry number.
        for (int i = 0; i < eventTable.length; i += 4) {
            short type = eventTable[i + 3];
            int px = eventTable[i + 0] << 8;
            int py = eventTable[i + 1] << 8;

            int dx = x - px;
            if (dx < 0) dx = -dx;
            int dy = y - py;
            if (dy < 0) dy = -dy;

            switch (type) {
                case 0xF0:
                case 0xF1:
                case 0xF2:
                case 0xF3:
                    // dy < 768 means within 3 units vertically.
                    if (dx < getTypeWidth(type, eventTable[i + 2]) && dy < 768) return i;
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    /** Index of the event-table entry of type 212, 213, 216, 217 or 221 near (x, y), or -1. */
    private int findClimbUpAt(int x, int y) {
        for (int i = 0; i < eventTable.length; i += 4) {
            short type = eventTable[i + 3];
            int px = eventTable[i + 0] << 8;
            int py = eventTable[i + 1] << 8;

            int dx = x - px;
            if (dx < 0) dx = -dx;
            int dy = y - py;
            if (dy < 0) dy = -dy;

            switch (type) {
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
    private int findClimbDownAt(int x, int y) {
        for (int i = 0; i < eventTable.length; i += 4) {
            short type = eventTable[i + 3];
            int px = eventTable[i + 0] << 8;
            int py = eventTable[i + 1] << 8;

            int dx = x - px;
            if (dx < 0) dx = -dx;
            int dy = y - py;
            if (dy < 0) dy = -dy;

            switch (type) {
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
            short type = eventTable[i + 3];
            int px = eventTable[i + 0] << 8;
            int dy = y - (eventTable[i + 1] << 8);
            if (dy < 0) dy = -dy;

            // Only entries within 3 units of row y are tested, and x1/x2 must be in the same ×256
            // scale as px.
            if (dy < 768) {
                switch (type) {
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
        // frame counts 60-per-second frames since the fall began. After 1000 ms, frame = 60, which gives
        // frames 0 over 8.
        int frame = (timeTick - fallStartTime) * 60 / 1000;
        if (fallStartTime != -1) {
            int topFrame = -1;
            int bottomFrame = -1;
            int extraY = 0;
            // From frame 85 on (about 1417 ms), the effect is switched off. Nothing is drawn on
            // that frame, since both indices stay -1.
            if (frame >= 85) {
                fallStartTime = -1;
            } else if (frame >= 74) {
                bottomFrame = 8;
                extraY = -96 + (frame - 49) * 6;
            } else if (frame >= 61) {
                topFrame = 0;
                bottomFrame = 8;
                extraY = -96 + (frame - 49) * 6;
            } else if (frame >= 49) {
                topFrame = 1;
                bottomFrame = 8;
                extraY = -96 + (frame - 49) * 6;
            } else if (frame >= 37) {
                topFrame = 1;
                bottomFrame = 7;
                extraY = -108;
                if (frame >= 43) {
                    extraY += 4;
                }
                if (frame >= 45) {
                    extraY += 4;
                }
                if (frame >= 47) {
                    extraY += 4;
                }
            } else if (frame >= 29) {
                topFrame = 1;
                bottomFrame = 6;
                extraY = -108;
            } else if (frame >= 19) {
                topFrame = 2;
                bottomFrame = 5;
                extraY = -96;
                if (frame >= 25) {
                    extraY -= 4;
                }
            } else if (frame >= 12) {
                topFrame = 3;
            } else if (frame >= 6) {
                topFrame = 4;
            } else {
                topFrame = 0;
            }
            int speed = extraY / 6;
            // bottom layer
            if (bottomFrame != -1) {
                drawFrame1(g, bottomFrame, fallStartX, 51200);
            }
            // top layer
            if (topFrame != -1) {
                drawFrame1(g, topFrame, fallStartX, 51200);
            }
        }
    }

    /** Draws the whole scene; {@code playerOnTop} paints the player after the foreground. */
    private void drawFrame(Graphics graphics, int time, boolean showCar, boolean playerOnTop) {
        int frame = time * 60 / 1000;
        byte shakeY = 0;
        byte shakeX = 0;
        if (shakeFrames != null) {
            int step = (time - shakeStartTime) * 60 / 1000;
            // shakeFrames holds (x, y) shake pairs, one pair per frame at 60 frames per second.
            // Playback ends once the next pair would fall past the array's end.
            if (2 * step + 1 >= shakeFrames.length) {
                shakeFrames = null;
                shakeOffsetY = 0;
            } else {
                shakeX = shakeFrames[2 * step + 0];
                shakeY = shakeFrames[2 * step + 1];
                // shakeOffsetY follows the shake so that the marker drawn later shakes with the scene.
                shakeOffsetY = shakeY;
            }
        } else {
            shakeOffsetY = 0;
        }
        drawLayer(graphics, 305, 999999, shakeX, shakeY, originX, originY);
        drawLayer(graphics, 307, time, 0, playerOnTop ? 1 : 0, originX, originY);
        if (birdScript != null) {
            drawBird(graphics);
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
                drawAttackBox(player, graphics);
            }
            drawBodyBox(player, graphics);
            drawBodyBox(carSprite, graphics);
            if (stageKind == 1) {
                drawBodyBox(bossTop, graphics);
                drawBodyBox(bossBottom, graphics);
            }
            drawBodyBox(pickupA, graphics);
            drawBodyBox(bannerSprite, graphics);
        }
        drawFallEffect(graphics, time);
        drawLayer(graphics, 306, frame + 999999, time, 0, originX, originY);
        if (raceStarted && findMarker(412, 0) >= 0) {
            // Since + binds tighter than <<, this is (originX + markerX) << 8 and (originY +
            // markerY + shakeOffsetY) << 8, the same ×256 fixed point the sprites use.
            drawFrame0(graphics, 2, originX + markerX << 8, originY + markerY + shakeOffsetY << 8);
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
        // Failures last 7000 ms. End reasons 2 and 3, and end reason 4 with nothing caught, cut
        // this to 3000 ms.
        int duration = 7000;
        int result = 0;
        switch (event) {
            case 504:
                shakeFrames = null;
                drawFrame(graphics, time, true, true);
                break;
            case 506: {
                canvas.unloadChunk(-1);
                break;
            }
            case 507:
                SoundPlayer.setLeftLabel(51);
                strikeTimer = -1;
                setPowerMode(false);
                playerCaptured = false;
                // The start height is saved here; the endReason-2 parabola is measured from it.
                this.player.startY = this.player.y;
                playSound((byte) 14);
                Platform.playSfx(250);
                keyRightHeld = false;
                keyLeftHeld = false;
                keyDownHeld = false;
                keyUpHeld = false;
                break;
            case 509:
                switch (endReason) {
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
                        int playerIndex = findLandedIndex();
                        if (playerIndex >= 0) {
                            setLandedFrame(playerIndex, time);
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
                        int catchX = findLandedX();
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
                        bird.y = 48896;
                        this.player.y = 48896;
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
                        setPowerMode(false);
                        break;
                    default:
                        break;
                }
                if (time > duration) {
                    result = 8;
                    levelCleared = false;
                    // Slot 3 of statsTable is taken as the remaining count. When it is used up,
                    // the next state is 11 if gameState is in arcade mode and 13 if not.
                    if (statsTable.getValue(3) <= 0) {
                        endGame();
                        nextState = 11;
                        if (gameState.isArcade()) {
                            nextState = 11;
                        }
                        if (!gameState.isArcade()) {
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
                if (result == 0 && this.listener.isPressed(0x01800000)) {
                    canvas.requestState(3, 0);
                }
                break;
            default:
                break;
        }
        return result;
    }

    /** Draws the scene and, when there is no chase, the level result text. */
    private void drawLevelResult(Graphics g, int timeTick) {
        drawFrame(g, timeTick, true, true);
        if (birdScript == null) {
            String levelEndText = SoundPlayer.getString(108);
            // Text 108 is shown when all items are collected and text 109 when they are not.
            if (actionCounter < itemsRequired) {
                levelEndText = SoundPlayer.getString(109);
            }
            TextFont font = getFont(9);
            int lw = Session.getInstance().stringWidth(levelEndText, font);
            // (screenWidth - lw) >> 1 centres the text, because - binds tighter than >>.
            int lx = screenWidth - lw >> 1;
            int lineHeight = Session.getInstance().getLineHeight(font);
            int ly = 86 + (lineHeight + 2) + originY;
            drawShadowText(g, levelEndText, 9, lx, ly);

            String bonusText;
            if (bonusScore > 0) {
                bonusText = SoundPlayer.getString(110) + ": " + bonusScore + "(";
            } else {
                bonusText = SoundPlayer.getString(111);
            }
            TextFont font2 = getFont(6);
            int w2 = Session.getInstance().stringWidth(bonusText, font2);
            drawText(g, bonusText, font2, screenWidth - w2 >> 1, ly + (lineHeight + 2));
        }
    }

    // ── Update logic ──────────────────────────────────────────────

    /** Level-clear animation events: 504 draws, 506 leaves, 507 enters, 509 updates every tick. */
    private int processLevelClear(Graphics g, int event, int delta, int time) {
        // Ends once time passes 5000; stage kind 4 lowers this to 0 when the companion reaches
        // its target, so the end check below passes on that same update.
        int endTime = 5000;
        int rc = 0;

        switch (event) {
            case 507:
                SoundPlayer.setLeftLabel(51);
                this.playStepSound(true);
                this.strikeTimer = -1;
                this.setPowerMode(false);
                this.playerCaptured = false;

                if (this.findMarker(406, 0) >= 0) {
                    this.bird.x = this.markerX << 8;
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
                this.canvas.unloadChunk(-1);
                break;

            case 504:
                this.shakeFrames = null;
                this.drawLevelResult(g, time);
                break;

            case 509:
                // Plays a tier-specific level-clear animation (tiers 3 and 4 only).
                switch (this.stageKind) {
                    case 3:
                        // Sprite positions are in 1/256-pixel units, so this puts carSprite 1000
                        // px above the origin.
                        this.carSprite.y = -256000;

                        if (time < 1000) {
                            // Opening: put the player and the companion at their start positions.
                            this.findMarker(417, 0);
                            this.player.x = this.markerX << 8;
                            this.player.y = this.markerY << 8;
                            this.player.startY = this.player.y;

                            // 5120 is 20 px, so the companion starts 20 px to the side of the
                            // player.
                            this.bird.x = this.player.x + 5120;
                            this.bird.frame = 0;
                            this.bird.facingLeft = true;
                        } else if (this.player.y > this.bird.y) {
                            // The player jumps upward; every 8 steps make one cycle.
                            int tick = (time - 1000) * 60 / 1000;
                            // Clamps to 0 because time may still be just under 1000 on the first
                            // update of this branch.
                            if (tick <  0) tick = 0;
                            int cycle = tick >>  3;
                            int step = tick - (cycle << 3);

                            // Multiplication binds before the shift, so each full cycle raises the
                            // player 5 px. At cycle 3 that is 15 px (3840).
                            this.player.y = this.player.startY - ( 5*cycle << 8);
                            // Within a cycle the take-off height has three levels.
                            if (step < 2) {
                                this.player.y -= (step << 8);
                            } else if (step == 2) {
                                this.player.y -= 768;
                            } else {
                                this.player.y -= 1280;
                            }
                            // The facing changes once per cycle.
                            this.player.facingLeft = (tick >> 3 & 1) == 1;
                            this.player.frame = 16;
                        } else {
                            // Reached the companion's height.
                            this.player.y = this.bird.y;
                            this.player.frame = 6;
                            this.bird.frame = -5;
                        }
                        break;

                    case 4:
                        this.bird.facingLeft = true;
                        this.findMarker(416, 0);

                        // Puts the target on the same 1/256 scale as bird.x for the comparison and
                        // snap below.
                        this.markerX <<= 8;
                        this.markerY <<= 8;

                        // The companion moves toward the target.
                        this.bird.x = this.bird.x - (delta << 3);
                        // Gap in 4-px units. At 40 px (10240) this is 10, so frame becomes 2,
                        // cycling 0-3 every 4 px.
                        int dx = (this.markerX - this.bird.x) >> 10;
                        this.bird.frame = dx & 3;

                        // Stops once the target is reached and lets the animation end at once.
                        if (this.bird.x < this.markerX) {
                            endTime = 0;
                            this.bird.x = this.markerX;
                        }
                        break;
                }

                // Animation over: decide the next state.
                if (time > endTime) {
                    if (this.gameState.isArcade()) {
                        // Stat 0 reaching 15 ends with result state 10 in arcade mode and 12
                        // otherwise. capNextState keeps that mode's state for processFadeOut to use when a
                        // cap is hit.
                        if (this.statsTable.getValue(0) >= 15) {
                            this.endGame();
                            this.nextState = 10;
                        } else if (!this.isHardTier(this.tierOfLevel(this.statsTable.getValue(1) + 1))) {
                            if (this.isHardTier(this.stageKind)) {
                                this.nextState = 9;
                            } else {
                                this.setModeAfterLoading(3);
                                this.nextState = 2;
                            }
                        } else {
                            this.setModeAfterLoading(3);
                            this.nextState = 2;
                            if (!this.bossActive) {
                                this.nextState = 9;
                            }
                        }
                        this.capNextState = 9;
                    }
                    if (!this.gameState.isArcade()) {
                        if (this.statsTable.getValue(0) >= 15) {
                            this.endGame();
                            this.nextState = 12;
                        } else {
                            this.setModeAfterLoading(3);
                            this.nextState = 2;
                        }
                        this.capNextState = 12;
                    }
                    // Lets processFadeOut run the progress settlement once for this clear.
                    this.levelCleared = true;
                    return 8;
                }

                if (rc == 0 && this.listener.isPressed(25165824)) {
                    this.canvas.requestState(3, 0);
                }
                break;
        }
        return rc;
    }

    // ── Helpers ──────────────────────────────────────────────

    /**
     * Converts a progress value (the level, stat 1) into stat 0 (the stage).
     */
    private int stageOfLevel(int level) {
        // Arcade: level / 5, so 14 gives 2. Otherwise levels 0-2 give 0, 3-7 give 1, and from 8 on
        // (level - 2) / 3 applies: 8 gives 2, 11 gives 3.
        int result = 0;

        if (this.gameState.isArcade()) {
            // Arcade mode: one more every 5 levels.
            result = level / 5;
        }

        if (!this.gameState.isArcade()) {
            // Classic mode: levels 0-2 first, then rising in steps.
            if (level < 3) {
                result = 0;
            } else if (level < 8) {
                result = 1;
            } else {
                result = (level - 2) / 3;
            }
        }

        return result;
    }

    /**
     * Inverse of stageOfLevel.
     */
    private int firstLevelOfStage(int stage) {
        // Returns the lowest level that stageOfLevel maps to stage. Classic, 1 gives 3 and 3
        // gives 11; arcade, stage * 5.
        int result = 0;

        if (this.gameState.isArcade()) {
            // Arcade mode: stage * 5
            result = stage * 5;
        }

        if (!this.gameState.isArcade()) {
            // Classic mode: levels 0-2 first, then rising in steps.
            if (stage == 0) {
                result = 0;
            } else if (stage == 1) {
                result = 3;
            } else {
                result = stage * 3 + 2;
            }
        }

        return result;
    }

    /**
     * Converts the level into a tier: 1-5 in arcade mode, 1-3 in classic mode.
     */
    private int tierOfLevel(int level) {
        // Arcade mode repeats the tier order 1, 2, 4, 3, 5 every five levels. Classic mode only
        // yields tiers 1-3: levels 0-2 give 1-3, 3-4 give 1-2, 5-7 give 1-3, and from 8 on they
        // cycle (8 gives 1, 10 gives 3).
        int tier = 1;

        if (this.gameState.isArcade()) {
            // Arcade mode: a cycle of 5 phases.
            int phase = level % 5;
            switch (phase) {
                case 0: tier = 1; break;
                case 1: tier = 2; break;
                case 2: tier = 4; break;
                case 3: tier = 3; break;
                case 4: tier = 5; break;
            }
        }

        if (!this.gameState.isArcade()) {
            // Classic mode
            if (level < 3) {
                tier = level + 1;
            } else if (level < 5) {
                tier = level - 2;
            } else if (level < 8) {
                tier = level - 4;
            } else {
                tier = (level - 2) % 3 + 1;
            }
        }

        return tier;
    }

    /**
     * Tells whether the tier is the hard one.
     */
    private boolean isHardTier(int tier) {
        // Only tier 5 counts, and tierOfLevel returns 5 only in arcade mode.
        return tier > 4;
    }

    /**
     * Submits the current score.
     */
    void endGame() {
        HighScoreTable.begin();
        HighScoreTable.insertScore(
                this.statsTable.getValue(2),
                this.statsTable.getValue(0),
                this.statsTable.getValue(1),
                this.gameState.isEasy(),
                this.gameState.isArcade());
        HighScoreTable.end();
    }

    /**
     * Fade to black after a level clear or a lost life; after a clear it also settles the
     * progress once.
     */
    private int processFadeOut(Graphics g, int event, int time) {
        int rc = 0;

        switch (event) {
            case 504: {
                this.drawFrame(g, time + 999999, this.endReason != 4, true);
                // Fades to black from the top down.
                g.setColor(0x000000);
                // The black band grows 1 px for every 2 units of time and is clamped to the
                // screen height.
                int overlayH = time >> 1;
                g.fillRect(this.originX, 0, this.screenWidth,
                    overlayH > this.screenHeight ? this.screenHeight : overlayH);
                break;
            }

            case 509: {
                // Subtraction binds before the shift, so this is (time - 500) / 2. Settlement
                // runs 500 units after the band covers the screen, and the music stops at that
                // covering point.
                int yOut = time - 500 >> 1;
                int halfUp = time >> 1;
                if (halfUp > this.screenHeight) {
                    SoundPlayer.setLeftLabel(-1);
                }
                if (yOut > this.screenHeight) {
                    if (this.nextState == 2 || this.nextState == 9 ||
                        this.nextState == 10 || this.nextState == 11 ||
                        this.nextState == 12 || this.nextState == 13) {
                        this.drawLayer(null, 0x12f, 0, 0, 0,
                            this.originX, this.originY);
                    }
                    // Settles the level-clear progress once.
                    if (this.levelCleared) {
                        this.levelCleared = false;
                        this.statsTable.increment(1);

                        // Caps the level at 46.
                        if (!this.gameState.isArcade() && this.statsTable.getValue(1) >= 47) {
                            this.lastLevelReached = true;
                            this.statsTable.setValue(1, 46);
                        }

                        // In arcade mode, skips tier 5 while the boss has not appeared.
                        if (this.gameState.isArcade() && 5 ==
                            this.tierOfLevel(this.statsTable.getValue(1)) &&
                            !this.bossActive) {
                            // Moves one more level so that tier 5 is skipped whenever no boss is
                            // active.
                            this.statsTable.increment(1);
                        }

                        this.statsTable.setValue(0, this.stageOfLevel(this.statsTable.getValue(1)));

                        // Caps at 14.
                        if (this.gameState.isArcade() && this.statsTable.getValue(0) >= 15) {
                            this.lastLevelReached = true;
                            this.statsTable.setValue(0, 14);
                        }

                        // Records the best progress reached.
                        if (!this.gameState.isArcade()) {
                            this.gameState.setStartLevel(this.statsTable.getValue(1));
                            if (this.gameState.getStartLevel() > this.gameState.getMaxLevel()) {
                                this.gameState.setMaxLevel(this.gameState.getStartLevel());
                                this.progressUnsaved = true;
                            }
                        } else {
                            this.gameState.setStartStage(this.statsTable.getValue(0));
                            if (this.gameState.getStartStage() > this.gameState.getMaxStage()) {
                                this.gameState.setMaxStage(this.gameState.getStartStage());
                                this.progressUnsaved = true;
                            }
                        }

                        // Takes the tier from the settled level, so the next round uses the
                        // skipped or capped value.
                        this.stageKind = this.tierOfLevel(this.statsTable.getValue(1));
                        this.actionCounter = 0;
                        this.commitLevelState();
                        if (this.lastLevelReached) {
                            // Once a cap is reached, the state chosen earlier is replaced by the
                            // mode's capNextState, 9 or 12.
                            this.nextState = this.capNextState;
                        }
                    }

                    if (this.nextState == 2) {
                        this.drawLayer(null, 0x12d, 0, 0, 0,
                            this.originX, this.originY);
                    }

                    // States 9-13 are handed to setModeAfterLoading, and the screen itself returns 2.
                    if (this.nextState == 9 || this.nextState == 10 ||
                        this.nextState == 11 || this.nextState == 12 ||
                        this.nextState == 13) {
                        this.prepare();
                        this.setModeAfterLoading(this.nextState);
                        this.nextState = 2;
                    }

                    TextCache.releaseUnused();
                    rc = this.nextState;
                }

                // Input is polled only until the black band fills the screen.
                if (rc == 0 && halfUp <= this.screenHeight) {
                    if (this.listener.isPressed(25165824)) {
                        this.canvas.requestState(3, 0);
                    }
                }
                break;
            }

            case 507:
                SoundPlayer.setLeftLabel(51);
                break;

            default:
                break;
        }
        return rc;
    }

    /**
     * On a new best, checks the save and warns if it failed; when a cap was reached, submits
     * the score.
     */
    private void commitLevelState() {
        // A pending save (progressUnsaved) shows messages 64/66 if saveProgress fails. Reaching a cap
        // (lastLevelReached) shows the result. Both can happen in one call.
        if (this.lastLevelReached && this.progressUnsaved) {
            if (!this.saveProgress()) {
                this.canvas.showMessageIds(64, 66, 2000);
            }
            this.endGame();
        } else if (this.lastLevelReached) {
            this.endGame();
        } else if (this.progressUnsaved && !this.saveProgress()) {
            this.canvas.showMessageIds(64, 66, 2000);
        }
    }

    /**
     * Event handling of the screenshot screen.
     */
    private int processWellDone(Graphics g, int event, int time) {
        int rc = 0;

        switch (event) {
            case 509:
                // Stat 18 takes stat 2 in both branches. Action 2 is sent only when no cap was
                // reached.
                if (this.listener.isPressed(6292480)) {
                    if (this.lastLevelReached) {
                        rc = 10;
                    } else {
                        this.cachedImage = null;
                        this.drawLayer(null, 0x12d, 0, 0, 0, this.originX, this.originY);
                        this.setModeAfterLoading(3);
                        rc = 2;
                    }
                    this.statsTable.setValue(18, this.statsTable.getValue(2));
                    if (!this.lastLevelReached) {
                        this.canvas.requestState(2, 0);
                    }
                }
                break;

            case 507:
                this.cachedImage = this.getSplashImage();
                this.canvas.requestState(9, 0);
                break;

            case 506:
                this.canvas.unloadChunk(-1);
                break;

            case 504:
                // Draws the screenshot centred.
                if (this.cachedImage != null) {
                    int cx = this.canvas.getWidth() >> 1;
                    int cy = this.canvas.getHeight() >> 1;
                    g.drawImage(this.cachedImage, cx, cy, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;

            default:
                break;
        }
        return rc;
    }

    /**
     * Event handling of the arcade-mode end screens (mode 10 complete, 11 game over).
     */
    private int processLockedEnd(Graphics g, int event, int time, boolean completed) {
        int rc = 0;

        switch (event) {
            case 509:
                if (this.listener.isPressed(23069696)) {
                    this.canvas.requestState(1, 0);
                }
                break;

            case 507:
                // Reuses a captured image if one exists, so opening twice captures only once.
                if (this.cachedImage == null) {
                    this.cachedImage = this.getSplashImage();
                }
                this.canvas.requestState(9, completed ? 1 : 4);
                break;

            case 506:
                this.canvas.unloadChunk(-1);
                break;

            case 504:
                // Draws the screenshot centred.
                if (this.cachedImage != null) {
                    int cx2 = this.canvas.getWidth() >> 1;
                    int cy2 = this.canvas.getHeight() >> 1;
                    g.drawImage(this.cachedImage, cx2, cy2, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;

            default:
                break;
        }
        return rc;
    }

    /**
     * Event handling of the classic-mode end screens (mode 12 complete, 13 game over).
     */
    private int processUnlockedEnd(Graphics g, int event, int time, boolean completed) {
        int rc = 0;

        switch (event) {
            case 509:
                // Closes once time passes 4500.
                if (time > 4500) {
                    this.canvas.requestState(1, 0);
                }
                break;

            case 507:
                this.canvas.requestState(9, completed ? 2 : 3);
                break;

            case 506:
                // Drops the captured image when leaving this screen.
                this.cachedImage = null;
                this.canvas.unloadChunk(-1);
                break;

            case 504:
                // Black screen.
                g.setColor(0x000000);
                g.fillRect(this.originX, 0, this.screenWidth, this.screenHeight);
                break;

            default:
                break;
        }
        return rc;
    }

    // ── Action choice ──────────────────────────────────────────────

    /**
     * Chooses a new action from the car's position relative to the player.
     * @return the new action id (the old id when unchanged)
     */
    private int chooseAction(int now) {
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

        // Player 18-51 px above the car (y grows downward).
        if (dy > 17 && dy < 52 && dx > 21 && dx < 29) {
            this.glideDuration = 830;
            this.carSprite.startTime = now;
            this.carSprite.stateElapsed = 0;
            return 6;
        }

        // Player 18-51 px below the car (near).
        dy = -dy;
        if (dy > 17 && dy < 52 && dx > 21 && dx < 29) {
            // Required stat 0 for canDrop/canLunge: arcade and not easy 3/2; arcade and easy 2/1;
            // classic and not easy 3/2; classic and easy, none.
            boolean canDrop = true;
            boolean canLunge = true;
            if (this.gameState.isArcade()) {
                if (!this.gameState.isEasy()) {
                    if (this.statsTable.getValue(0) < 3) canDrop = false;
                    if (this.statsTable.getValue(0) < 2) canLunge = false;
                } else {
                    if (this.statsTable.getValue(0) < 2) canDrop = false;
                    if (this.statsTable.getValue(0) < 1) canLunge = false;
                }
            }
            if (!this.gameState.isArcade() && !this.gameState.isEasy()) {
                if (this.statsTable.getValue(0) < 3) canDrop = false;
                if (this.statsTable.getValue(0) < 2) canLunge = false;
            }
            // One random bit chooses 31 about half the time. Otherwise 41 is used if canLunge
            // allows it.
            if (canDrop && (this.nextRandom() & 0x100) != 0) {
                this.carSprite.startTime = now;
                this.carSprite.stateElapsed = 0;
                this.carSprite.startX = this.carSprite.x;
                this.carSprite.startY = this.carSprite.y;
                return 31;
            } else if (canLunge) {
                this.carSprite.startTime = now;
                this.carSprite.stateElapsed = 0;
                this.carSprite.startX = this.carSprite.x;
                this.carSprite.startY = this.carSprite.y;
                return 41;
            }
        }

        // Player 53-86 px below the car (far).
        if (dy > 52 && dy < 87 && dx > 21 && dx < 29) {
            // Same modes as above, but canDropTwo needs 7 (or 4 in arcade mode on easy).
            boolean canDropFar = true;
            boolean canDropTwo = true;
            if (this.gameState.isArcade()) {
                if (!this.gameState.isEasy()) {
                    if (this.statsTable.getValue(0) < 3) canDropFar = false;
                    if (this.statsTable.getValue(0) < 7) canDropTwo = false;
                } else {
                    if (this.statsTable.getValue(0) < 2) canDropFar = false;
                    if (this.statsTable.getValue(0) < 4) canDropTwo = false;
                }
            }
            if (!this.gameState.isArcade() && !this.gameState.isEasy()) {
                if (this.statsTable.getValue(0) < 3) canDropFar = false;
                if (this.statsTable.getValue(0) < 7) canDropTwo = false;
            }
            if (canDropFar && (this.nextRandom() & 0x100) != 0) {
                this.carSprite.startTime = now;
                this.carSprite.stateElapsed = 0;
                this.carSprite.startX = this.carSprite.x;
                this.carSprite.startY = this.carSprite.y;
                return 31;
            } else if (canDropTwo) {
                this.carSprite.startTime = now;
                this.carSprite.stateElapsed = 0;
                this.carSprite.startX = this.carSprite.x;
                this.carSprite.startY = this.carSprite.y;
                return 32;
            }
        }

        return this.carSprite.state;
    }

    /**
     * Spawns a flying object in front of the given point.
     */
    private void fireProjectile(int now, int x, int y, boolean facingLeft) {
        if (this.chaseDisabled) return;
        // Spawns 8 px in front (left when facingLeft is set) and 1706/256 px above.
        int offsetX = facingLeft ? x - 2048 : x + 2048;
        this.addSprite(now, offsetX, y - 1706, 0, 0, facingLeft ? 4 : 5);
        // Collision box of the new sprite.
        this.spriteList[this.spriteCount - 1].boxLeft = -20;
        this.spriteList[this.spriteCount - 1].boxTop = -2;
        this.spriteList[this.spriteCount - 1].boxRight = -8;
        this.spriteList[this.spriteCount - 1].boxBottom = 2;
    }

    /**
     * Fires a flying object when the player is at the same height and far away.
     */
    private int chooseFireAction(int now) {
        int rc = this.carSprite.state;
        if (this.chaseDisabled) return rc;
        // Needs stat 0 of at least 6, or 4 in arcade mode on easy. Classic on easy has no
        // minimum.
        if (this.gameState.isArcade()) {
            if (!this.gameState.isEasy()) {
                if (this.statsTable.getValue(0) < 6) return rc;
            } else {
                if (this.statsTable.getValue(0) < 4) return rc;
            }
        }
        if (!this.gameState.isArcade() && !this.gameState.isEasy()) {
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
            this.fireProjectile(now, this.carSprite.x, this.carSprite.y, this.carSprite.facingLeft);
            rc = 21;
        }
        return rc;
    }

    // ── Hit / knock-down logic ────────────────────────────────────────

    /**
     * Whether the car is in a being-hit action (91-95).
     */
    private boolean isKnockedBack() {
        switch (this.carSprite.state) {
            case 91: case 92: case 93: case 94: case 95: return true;
            default: return false;
        }
    }

    /**
     * Starts the being-hit action; its direction depends on the player's side.
     */
    private void startKnockback() {
        // An action already running is never restarted.
        if (this.isKnockedBack() || this.isKnockedDown()) return;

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
     * Whether the car is in a knocked-down action (81-82).
     */
    private boolean isKnockedDown() {
        switch (this.carSprite.state) {
            case 81: case 82: return true;
            default: return false;
        }
    }

    /**
     * Starts the knocked-down action.
     */
    private void startKnockDown() {
        // Has no effect during hit or fall actions; otherwise it starts fall state 81 and reverses
        // the facing.
        if (this.isKnockedBack() || this.isKnockedDown()) return;
        this.dropped = true;
        this.carSprite.startTime = -1;
        this.carSprite.stateElapsed = 0;
        this.carSprite.startX = this.carSprite.x;
        this.carSprite.startY = this.carSprite.y;
        this.carSprite.frame = 10;
        // Reverses the facing.
        this.carSprite.facingLeft = !this.carSprite.facingLeft;
        this.carSprite.state = 81;
    }

	/**
	 * Advances the car sprite's state machine by one tick. Each state measures its own time from
	 * carSprite.startTime, and a state change at the end resets that clock. Positions are 8.8
	 * fixed point, so 256 units are one pixel.
	 */
	private void updateCar(int now) {
		int delta = now - this.lastUpdate;
		switch (this.carSprite.state) {
		// Only the states listed here pause while playerCaptured is set. States 7, 33, 34, 61, 63
		// to 65, 71, 72 and 91 to 95 keep running.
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
		case STATE_DROP_RECOVER:
		case 41:
		case 42:
		case 62:
		case 81:
		case 82:
			// Shift all timers forward so these states resume where they stopped
			if (this.playerCaptured) {
				this.carSprite.startTime += delta;
				this.lastUpdate += delta;
				this.lastGapJumpTime += delta;
				this.lastLandingTime += delta;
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
			lastLandingTime = now;
			lastGapJumpTime = now;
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
			this.turnDelay = 750 + this.nextRandom() % 1250;
			break;
		case 2:
			nextState = this.chooseNextAttack(now, delta, elapsed, nextState);
			break;
		// States 3, 4 and 5 flip the facing every 500 ms before falling back to state 1. Power
		// mode (chaseDisabled) ends the sequence early.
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
				nextState = this.chooseFireAction(now);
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
				nextState = this.chooseFireAction(now);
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
				nextState = this.chooseFireAction(now);
			}

			this.carSprite.frame = 10;
			break;
		case 6:
			nextState = this.updateGlide(delta, elapsed, nextState);
			break;
		case 7:
			{
				// The hop table plays at 60 frames per second, so 500 ms gives index 30.
				// hopHeights must be at least as long as hopFrames.
				int frameIndex = (elapsed * 60) / 1000;
				if (frameIndex >= this.hopFrames.length) {
					this.carSprite.startX = this.carSprite.x;
					this.carSprite.startY = this.carSprite.y;
					nextState = 1;
					break;
				}
				this.carSprite.x = this.carSprite.startX;
				this.carSprite.y = this.carSprite.startY - this.hopHeights[frameIndex];
				this.carSprite.frame = this.hopFrames[frameIndex];
				break;
			}
		case 10:
			if (elapsed > 250) {
				// 8960 is 35 pixels and 768 is 3 pixels. The check is whether the car sits within
				// 3 px of the point 35 px above the player.
				int rowGap = this.player.y - 8960 - this.carSprite.y;
				if (rowGap < 0) {
					rowGap = -rowGap;
				}

				if (this.chaseDisabled && rowGap < 768) {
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
				int rowGap = this.player.y - 8960 - this.carSprite.y;
				if (rowGap < 0) {
					rowGap = -rowGap;
				}

				if (this.chaseDisabled && rowGap < 768) {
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
			nextState = this.descendRight(now, elapsed, nextState);
			break;
		case 13:
			nextState = this.descendLeft(now, elapsed, nextState);
			break;
		case 14:
			if (elapsed > 250) {
				// Same test as states 10 and 11, but measured against the point 35 px below the
				// player.
				int rowGap = this.player.y + 8960 - this.carSprite.y;
				if (rowGap < 0) {
					rowGap = -rowGap;
				}

				if (this.chaseDisabled && rowGap < 768) {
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
				int rowGap = this.player.y + 8960 - this.carSprite.y;
				if (rowGap < 0) {
					rowGap = -rowGap;
				}

				if (this.chaseDisabled && rowGap < 768) {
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
			nextState = this.ascendRight(now, elapsed, nextState);
			break;
		case 17:
			nextState = this.ascendLeft(now, elapsed, nextState);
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
			nextState = this.windUpDropOne(elapsed, nextState);
			break;
		case 32:
			nextState = this.windUpDropTwo(elapsed, nextState);
			break;
		case 33:
		case STATE_LAST_DROP:
			nextState = this.updateDropArc(now, elapsed, nextState);
			break;
		case STATE_DROP_RECOVER:
			nextState = this.lungeShort(elapsed, nextState);
			break;
		case 41:
			nextState = this.windUpLunge(elapsed, nextState);
			break;
		case 42:
			nextState = this.lungeLong(elapsed, nextState);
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
				this.shakeFrames = this.landingShake;
				this.playSound((byte) 13);
				Platform.playSfx(250);
				this.shakeStartTime = now;
			}
			break;
		case 71:
			nextState = this.hopLeft(elapsed, nextState);
			break;
		case 72:
			nextState = this.hopRight(elapsed, nextState);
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
			nextState = this.waitThenReenter(elapsed, nextState);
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
	 * carFloorY to 35 px below the car before moving to drop-arc states 33 and 34.
	 */
	private int windUpLunge(int elapsed, int nextState) {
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

	private int windUpDropTwo(int elapsed, int nextState) {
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
            this.carFloorY = this.carSprite.y + 8960;
            nextState = 33;
         }
      }

      return nextState;
   }

	private int windUpDropOne(int elapsed, int nextState) {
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
            this.carFloorY = this.carSprite.y + 8960;
            nextState = STATE_LAST_DROP;
         }
      }

      return nextState;
   }

	private int followScript(int elapsed, int nextState) {
		// One step is 8000/60 ≈ 133 ms, so 16 steps take about 2.1 s. heightOffsets, animTable
		// and scriptFacingLeft each need at least 16 entries.
		int step = elapsed * 60 / 8000;
		if(step < 16) {
			this.carSprite.y = this.carSprite.startY + this.heightOffsets[step];
			this.carSprite.frame = this.animTable[step];
			this.carSprite.facingLeft = scriptFacingLeft[step];
		} else {
			nextState = 2;
			this.carSprite.y = this.carSprite.startY;
			this.carSprite.facingLeft = true;
			this.turnDelay = 750 + this.nextRandom() % 1250;
		}

		return nextState;
   }

	private int waitThenReenter(int elapsed, int nextState) {
      // After 3 s, unless power mode (chaseDisabled) is on, the car is placed at pixel 161 across
      // and 191 + 35 down, then follows the script in state 95.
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
      // fallStartTime == -1 and fallBonusAwarded together ensure the effect fires only once. It
      // fires 32 px (8192) above the car.
      if(this.carSprite.y > this.screenHeight << 8 && this.fallStartTime == -1 && !this.fallBonusAwarded) {
         this.fallStartTime = now;
         this.fallStartX = this.carSprite.x;
         addScore(3000, 1, now, this.carSprite.x, this.carSprite.y - 8192, (byte) 15);
         Platform.playSfx(250);
         this.fallBonusAwarded = true;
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
            this.shakeFrames = this.turnShakeRight;
         } else {
            this.shakeFrames = this.turnShakeLeft;
         }

         this.shakeStartTime = now;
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
            this.shakeFrames = this.turnShakeRight;
         } else {
            this.shakeFrames = this.turnShakeLeft;
         }

         this.shakeStartTime = now;
         nextState = 92;
         this.carSprite.facingLeft = !this.carSprite.facingLeft;
         Platform.playSfx(250);
      }

      return nextState;
   }

	private int hopRight(int elapsed, int nextState) {
      // The table plays at 60 steps per second. Past its end the car keeps falling 400 units per
      // step until it is back on startY. jumpArcY must be at least as long as jumpArcX, and
      // jumpArcX must not be empty.
      int step = 60 * elapsed / 1000;
      if(step < this.jumpArcX.length) {
         this.carSprite.x = this.carSprite.startX + this.jumpArcX[step];
         this.carSprite.y = this.carSprite.startY - this.jumpArcY[step];
      } else {
         this.carSprite.x = this.carSprite.startX + this.jumpArcX[this.jumpArcX.length - 1];
         this.carSprite.y = this.carSprite.startY - this.jumpArcY[this.jumpArcX.length - 1];
         int extra = step - this.jumpArcX.length;
         this.carSprite.y += (extra * 2400) / 6;
      }

      if(this.carSprite.y >= this.carSprite.startY) {
         this.carSprite.frame = 0;
         nextState = 2;
         // Carrying the jump's final x into startX makes the next jump begin where this one
         // landed.
         this.carSprite.startX += this.jumpArcX[this.jumpArcX.length - 1];
         this.carSprite.y = this.carSprite.startY;
      }

      return nextState;
   }

	private int hopLeft(int elapsed, int nextState) {
      int step = 60 * elapsed / 1000;
      if(step < this.jumpArcX.length) {
         this.carSprite.x = this.carSprite.startX - this.jumpArcX[step];
         this.carSprite.y = this.carSprite.startY - this.jumpArcY[step];
      } else {
         this.carSprite.x = this.carSprite.startX - this.jumpArcX[this.jumpArcX.length - 1];
         this.carSprite.y = this.carSprite.startY - this.jumpArcY[this.jumpArcX.length - 1];
         int extra = step - this.jumpArcX.length;
         this.carSprite.y += (extra * 2400) / 6;
      }

      if(this.carSprite.y >= this.carSprite.startY) {
         this.carSprite.frame = 0;
         nextState = 2;
         this.carSprite.startX -= this.jumpArcX[this.jumpArcX.length - 1];
         this.carSprite.y = this.carSprite.startY;
      }

      return nextState;
   }

	private int hoverDrop(int elapsed, int nextState) {
      // At 60 steps per second, steps 1–11 and 33–43 read bounceHeightsLong[0..10], and steps 22–28 and
      // 54–60 read bounceHeightsShort[0..6]. Other steps give no lift. Step 70 (about 1167 ms) ends the
      // hover.
      int step = 60 * elapsed / 1000;
      short lift = 0;
      if(step >= 1 && step <= 11) {
         lift = this.bounceHeightsLong[step - 1];
      }

      if(step >= 22 && step <= 28) {
         lift = this.bounceHeightsShort[step - 22];
      }

      if(step >= 33 && step <= 43) {
         lift = this.bounceHeightsLong[step - 33];
      }

      if(step >= 54 && step <= 60) {
         lift = this.bounceHeightsShort[step - 54];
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
      if(step < this.jumpArcX.length) {
         // Like state 72, but with half the horizontal travel.
         this.carSprite.x = this.carSprite.startX - (this.jumpArcX[step] >> 1);
         this.carSprite.y = this.carSprite.startY - this.jumpArcY[step];
      } else {
         this.carSprite.x = this.carSprite.startX - (this.jumpArcX[this.jumpArcX.length - 1] >> 1);
         this.carSprite.y = this.carSprite.startY - this.jumpArcY[this.jumpArcX.length - 1];
         int extra = step - this.jumpArcX.length;
         this.carSprite.y += (extra * 2400) / 6;
      }

      // Subtraction binds tighter than the shift, so this is (carFloorY - 18) << 8, with carFloorY read
      // as pixels. carTouchdownTime == -1 marks that the 18 px approach time has not been recorded yet.
      if(this.carTouchdownTime == -1 && this.carSprite.y >= this.carFloorY - 18 << 8) {
         this.carTouchdownTime = now;
      }

      if(this.carSprite.y >= this.carFloorY - 6 << 8) {
         this.carSprite.frame = 0;
         nextState = 62;
         this.carSprite.startX -= this.jumpArcX[this.jumpArcX.length - 1] >> 1;
         this.carSprite.y = this.carSprite.startY = this.carFloorY - 6 << 8;
      }

      return nextState;
   }

	private int lungeShort(int elapsed, int nextState) {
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

	private int lungeLong(int elapsed, int nextState) {
      // Same lunge as lungeShort stretched to twice the time. At 0 ms the step is -31, giving an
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
      if(elapsed > this.turnDelay) {
         this.carSprite.startTime = now;
         this.carSprite.stateElapsed = 0;
         this.turnDelay = 750 + this.nextRandom() % 1250;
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
            nextState = this.updateWalk(now, delta, nextState);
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
            this.fireProjectile(now, this.carSprite.x, this.carSprite.y, this.carSprite.facingLeft);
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
            this.fireProjectile(now, this.carSprite.x, this.carSprite.y, this.carSprite.facingLeft);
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
	 * chaser and passes to 22, unless power mode (chaseDisabled) is on.
	 */
	private int fireAndRetreat(int now, int elapsed, int nextState) {
      if(elapsed > 800) {
         this.carSprite.x = this.carSprite.startX;
         if(this.chaseDisabled) {
            nextState = 2;
         } else {
            nextState = 22;
            this.fireProjectile(now, this.carSprite.x, this.carSprite.y, this.carSprite.facingLeft);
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

    private int updateDropArc(int now, int elapsed, int defaultState) {
        int state = defaultState;
        // Converts milliseconds to 60 Hz ticks, and each tick reads one (x, y) pair of leapArc.
        // elapsed = 500 gives tick 30, which reads entries 60 and 61.
        int tick = (elapsed * 60) / 1000;

        // Past the end of leapArc the last (x, y) pair is held, and each extra 60 Hz tick adds
        // 672 (42 * 16) to y, so the drop carries on in a straight line. For example, a 20-entry
        // table at tick 12 gives extraTicks = 2 and adds 1344.
        if (tick * 2 >= leapArc.length) {
            int extraTicks = (tick - (leapArc.length / 2));
            int dx = DROP_LEAD_X + leapArc[leapArc.length - 2 + 0];
            if (carSprite.facingLeft) dx = -dx;
            carSprite.x = carSprite.startX + dx;
            carSprite.y = carSprite.startY + extraTicks * 42 * 16;
            carSprite.y += leapArc[leapArc.length
                - 2 + 1];

            if (carSprite.y >= carFloorY) {
                shakeFrames = landingShake;
                playSound((byte) 13);
                Platform.playSfx(250);
                shakeStartTime = now;
                carSprite.y =
                    carFloorY;
                // Rebasing on the landing point makes the next arc start where this one ended
                // rather than back at the old base.
                carSprite.startX = carSprite.x;
                carSprite.startY = carSprite.y;
                // Two landings make one round. The first switches to STATE_LAST_DROP, facing the
                // player, with the next floor 8960 units (35 px) lower. The second, seen while
                // already in STATE_LAST_DROP, yields STATE_DROP_RECOVER.
                if (carSprite.state == STATE_LAST_DROP) {
                    state = STATE_DROP_RECOVER;
                } else {
                    carSprite.facingLeft =
                        carSprite.x > player.x;
                    carFloorY = carSprite.y + 8960;
                    state = STATE_LAST_DROP;
                }
            }
        } else {
            carSprite.frame = 8 + 5;

            int dx = DROP_LEAD_X + leapArc[tick * 2 + 0];
            if (carSprite.facingLeft) dx = -dx;
            carSprite.x = carSprite.startX + dx;
            carSprite.y = carSprite.startY +
                leapArc[tick * 2 + 1];
        }
        return state;
    }

    private int updateGlide(int delta, int elapsed, int defaultState) {
        int state = defaultState;
        // The glide ends once its elapsed time passes glideDuration. The base moves to the current
        // point for the next state.
        if (elapsed > glideDuration) {
            carSprite.startX = carSprite.x;
            carSprite.startY = carSprite.y;

            if (chaseDisabled) state = 2;
            else state = 7;
        } else {
            // dx is the distance for this call, 7 units per unit of delta. The event tests below
            // cover the whole step, not just its end point.
            int dx = delta * 42 / 6;
            if (carSprite.facingLeft) {
                carSprite.x -= dx;
                for (int i = 0; i < eventTable.length; i += 4) {
                    short event = eventTable[i + 3];
                    int x = eventTable[i + 0] << 8;
                    int y = eventTable[i + 1] << 8;
                    int dy = carSprite.y - y;
                    if (dy < 0) dy = -dy;

                    // Crossing test: the step from carSprite.x + dx down to carSprite.x passes over x,
                    // within 3 px vertically.
                    if (dy < 768 && carSprite.x + dx >= x && carSprite.x <= x) {
                        switch (event) {
                            case EVENT_LEFT_EDGE:
                            case EVENT_JUMP_DOWN:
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
                    int dy = carSprite.y - y;
                    if (dy < 0) dy = -dy;

                    if (dy < 768 && carSprite.x - dx <= x && carSprite.x >= x) {
                        switch (event) {
                            case EVENT_RIGHT_EDGE:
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
            switch ((elapsed / 33) % 6) {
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

    private int descendLeft(int now, int elapsed, int defaultState) {
        int  state = defaultState;
        int tick = (elapsed * 60) / 1000;

        // The low 4 bits index the 16-entry enemyClimbDownX/Y/Frames curve. The rest counts completed
        // curves, each moving 3 px back and 5 px down (768 and 1280 units). Tick 37, for example,
        // is entry 5 of the third curve.
        int curveIndex = tick & 15;
        int cycles = tick >> 4;

        // carFloorY is in whole pixels here, hence the shift before comparing with the 1/256-pixel
        // position.
        if (carSprite.y >= (carFloorY << 8)) {
            carSprite.x = carSprite.startX - 18 * 16 * 16;
            carSprite.y = carFloorY << 8;

            // Landing time; updateWalk ignores enemy events for 1000 ms after it.
            lastLandingTime = now;

            int dy = player.y - carSprite.y;
            if (dy < 0) dy = -dy;

            // Only with chaseDisabled and the player within 3 px vertically does the car turn
            // round and keep going. Otherwise it goes to state 1.
            if (chaseDisabled &&
                dy <= 768) {
                carSprite.facingLeft =
                    !carSprite.facingLeft;
                state = 16;
                carSprite.startX = carSprite.x;
                carSprite.startY = carSprite.y;
            } else {
                state = 1;
            }
        } else {
            carSprite.x = carSprite.startX - cycles * 3 * 16 * 16;
            carSprite.y = carSprite.startY + cycles * 5 * 16 * 16;

            carSprite.x -= enemyClimbDownX[curveIndex] << 8;
            carSprite.y += enemyClimbDownY[curveIndex] << 8;
            carSprite.frame = enemyClimbDownFrames[curveIndex];
        }

        return state;
    }

    private int descendRight(int now, int elapsed, int defaultState) {
        int state = defaultState;
        int tick = (elapsed * 60) / 1000;

        int curveIndex = tick & 15;
        int cycles = tick >> 4;

        // Same curve as descendLeft with x mirrored.
        if (carSprite.y >= (carFloorY << 8)) {
            carSprite.x = carSprite.startX + 18 * 16 * 16;
            carSprite.y = carFloorY << 8;

            lastLandingTime = now;

            int dy = player.y - carSprite.y;
            if (dy < 0) dy = -dy;

            if (chaseDisabled &&
                dy <= 768) {
                carSprite.facingLeft =
                    !carSprite.facingLeft;
                state = 17;

                carSprite.startX = carSprite.x;
                carSprite.startY = carSprite.y;
            } else {
                state = 1;
            }
        } else {
            carSprite.x = carSprite.startX + cycles * 3 * 16 * 16;
            carSprite.y = carSprite.startY + cycles * 5 * 16 * 16;

            carSprite.x += enemyClimbDownX[curveIndex] << 8;
            carSprite.y += enemyClimbDownY[curveIndex] << 8;
            carSprite.frame = enemyClimbDownFrames[curveIndex];
        }

        return state;
    }

    private int ascendLeft(int now, int elapsed, int defaultState) {
        int state = defaultState;
        int tick = (elapsed * 60) / 1000;

        int curveIndex = tick & 15;
        int cycles = tick >> 4;

        // Ends once y has risen to carTopY, in whole pixels. Direction flips on arrival whichever
        // state follows, unlike the jumps.
        if (carSprite.y <= (carTopY << 8)) {
            carSprite.facingLeft =
                !carSprite.facingLeft;
            carSprite.x = carSprite.startX -
                18 * 16 * 16;
            carSprite.y = carTopY << 8;

            lastLandingTime = now;

            int dy = player.y - carSprite.y;
            if (dy < 0) dy = -dy;

            if (chaseDisabled &&
                dy <= 768) {
                state = 12;
                carSprite.startX = carSprite.x;
                carSprite.startY = carSprite.y;
            } else {
                state = 1;
            }
        } else {
            carSprite.x = carSprite.startX -
                cycles * 3 * 16 * 16;
            carSprite.y = carSprite.startY -
                cycles * 5 * 16 * 16;

            carSprite.x -= enemyClimbUpX[curveIndex] << 8;
            carSprite.y += enemyClimbUpY[curveIndex] << 8;
            carSprite.frame = enemyClimbUpFrames[curveIndex];
        }

        return state;
    }

    private int ascendRight(int now, int elapsed, int defaultState) {
        int state = defaultState;
        int tick = (elapsed * 60) / 1000;

        int curveIndex = tick & 15;
        int cycles = tick >> 4;

        // Same as ascendLeft with x mirrored, reusing enemyClimbUpX/Y/Frames.
        if (carSprite.y <= (carTopY << 8)) {
            carSprite.facingLeft =
                !carSprite.facingLeft;
            carSprite.x = carSprite.startX +
                18 * 16 * 16;
            carSprite.y = carTopY << 8;

            lastLandingTime = now;

            int dy = player.y - carSprite.y;
            if (dy < 0) dy = -dy;

            if (chaseDisabled &&
                dy <= 768) {
                state = 13;
                carSprite.startX = carSprite.x;
                carSprite.startY = carSprite.y;
            } else {
                state = 1;
            }
        } else {
            carSprite.x = carSprite.startX +
                cycles * 3 * 16 * 16;
            carSprite.y = carSprite.startY -
                cycles * 5 * 16 * 16;

            carSprite.x += enemyClimbUpX[curveIndex] << 8;
            carSprite.y += enemyClimbUpY[curveIndex] << 8;
            carSprite.frame = enemyClimbUpFrames[curveIndex];
        }

        return state;
    }

    private int updateWalk(int now, int delta, int defaultState) {
        int state = defaultState;
        // 9504 / 1056 is exactly 9, so step is 9 units per unit of delta. delta * 9504 stays within
        // int only for delta below about 225,000.
        int step = delta * 9504 / 1056;

        int minX = carSprite.x;
        int maxX = minX;
        if (carSprite.facingLeft) {
            carSprite.x -= step;
            if (carSprite.x <= 5 * 256) {
                carSprite.facingLeft = false;
                carSprite.x = 5 * 256;
            }
        } else {
            carSprite.x += step;
            if (carSprite.x >=
                screenWidth * 256 - 5 * 256) {
                carSprite.facingLeft = true;
                carSprite.x = (screenWidth - 5) * 256;
            }
        }
        if (maxX < carSprite.x) {
            maxX = carSprite.x;
        }
        if (minX > carSprite.x) {
            minX = carSprite.x;
        }

        for (int i = 0; i < eventTable.length; i += 4) {
            short event = eventTable[i + 3];
            int x = eventTable[i + 0] << 8;
            int y = eventTable[i + 1] << 8;

            int dyEvent = carSprite.y - y;
            if (dyEvent < 0) dyEvent = -dyEvent;

            int dyPlayer = carSprite.y - player.y;
            if (dyPlayer < 0) dyPlayer = -dyPlayer;

            // minX..maxX is the span swept this call, so an event is still hit when a large step
            // jumps over its x. It must also lie within 768 units (3 px) vertically.
            if (dyEvent < 768 && maxX >= x && minX <= x) {
                if (event == EVENT_JUMP_DOWN) {
                    carSprite.facingLeft = true;
                    carSprite.x = x;
                    carFloorY = eventTable[i + 2];
                    carSprite.startX = carSprite.x;
                    carSprite.startY = carSprite.y;
                    state = 61;
                } else if (event == EVENT_GAP_JUMP_LEFT && now - lastGapJumpTime > 600 && carSprite.facingLeft) {
                    if (carSprite.x < x)
                        carSprite.x = x;

                    carSprite.startX = carSprite.x;
                    carSprite.startY = carSprite.y;
                    state = 71;

                    lastGapJumpTime = now;
                } else if (event == EVENT_GAP_JUMP_RIGHT && now - lastGapJumpTime > 600 && !carSprite.facingLeft) {
                    if (carSprite.x > x)
                        carSprite.x = x;

                    carSprite.startX = carSprite.x;
                    carSprite.startY = carSprite.y;
                    state = 72;

                    lastGapJumpTime = now;
                } else if (event != 232 && event != EVENT_LEFT_EDGE && event != EVENT_GAP_JUMP_LEFT) {
                    if (event != 233 && event != EVENT_RIGHT_EDGE && event != EVENT_GAP_JUMP_RIGHT) {
                        // Enemy events fire only more than 1000 ms after the last landing recorded
                        // in lastLandingTime, or, with chaseDisabled, when the player is within 2240
                        // units vertically.
                        if ((now - lastLandingTime) > 1000 || (chaseDisabled && dyPlayer < 2240)) {
                            int dyTarget = (eventTable[i + 2] << 8) - player.y;
                            if (dyTarget < 0) dyTarget = -dyTarget;

                            // With chaseDisabled, an event whose target y lies within 768 units of
                            // the player is ignored.
                            if (!chaseDisabled || dyTarget > 768) {
                                switch (event) {
                                    case EVENT_LADDER_DOWN_RIGHT:
                                    case EVENT_LADDER_DOWN_LEFT:
                                        carSprite.x = x;
                                        carTopY = eventTable[i + 1];
                                        carFloorY = eventTable[i + 2];
                                        carSprite.startTime = now;
                                        carSprite.stateElapsed = 0;
                                        break;
                                    case EVENT_LADDER_DOWN_RIGHT_FLEE:
                                    case EVENT_LADDER_DOWN_LEFT_FLEE:
                                        if (chaseDisabled) {
                                            carSprite.x = x;
                                            carTopY =
                                                eventTable[i + 1];
                                            carFloorY =
                                                eventTable[i + 2];
                                            carSprite.startTime = now;
                                            carSprite.stateElapsed = 0;
                                        }
                                        break;
                                    // These two take their limits swapped compared with the other
                                    // enemy events: carTopY from the target y, carFloorY from y.
                                    case EVENT_LADDER_UP_RIGHT:
                                    case EVENT_LADDER_UP_LEFT:
                                        carSprite.x = x;
                                        carTopY = eventTable[i + 2];
                                        carFloorY = eventTable[i + 1];
                                        carSprite.startTime = now;
                                        break;
                                    default:
                                        break;
                                }
                                switch (event) {
                                    case EVENT_LADDER_DOWN_RIGHT:
                                        carSprite.facingLeft = false;
                                        state = 10;
                                        break;
                                    case EVENT_LADDER_DOWN_RIGHT_FLEE:
                                        if (chaseDisabled) {
                                            carSprite.facingLeft = false;
                                            state = 10;
                                        }
                                        break;
                                    case EVENT_LADDER_UP_RIGHT:
                                        state = 14;
                                        break;
                                    case EVENT_LADDER_DOWN_LEFT:
                                        carSprite.facingLeft = true;
                                        state = 11;
                                        break;
                                    case EVENT_LADDER_DOWN_LEFT_FLEE:
                                        if (chaseDisabled) {
                                            carSprite.facingLeft = true;
                                            state = 11;
                                        }
                                        break;
                                    case EVENT_LADDER_UP_LEFT:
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
    private void updateBirdWait(int elapsed) {
        if (TextCache.hasValue(9)) {
            bird.frame = 3;
        } else {
            if (elapsed > 200) {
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
     * Bird state machine walking the birdScript rows: [0] lane, [1] flags, [2] detour lane, [3] and
     * [4] spawn values. Flag 1 picks the side of the lane and the final facing, flag 4 visits lane
     * [2] first, and flag 8 holds spawning.
     */
    private void updateBird(int now) {
        if (lastBirdUpdate == -1) {
            lastBirdUpdate = now;
        }

        int tt = now - lastBirdUpdate;
        if (tt < 0) {
            tt = 0;
        }

        if (birdScript == null) return;

        // While chaseDisabled or playerCaptured is set, the bird is frozen: startTime slides
        // with now so its elapsed time stays fixed.
        if (chaseDisabled) {
            bird.startTime = now - bird.stateElapsed;
            return;
        }

        if (playerCaptured) {
            bird.startTime = now - bird.stateElapsed;
            return;
        }

        int lane, flags, detourLane, variant, pathIndex;

        // -1 marks a state whose timer has not started yet.
        if (bird.startTime == -1) {
            bird.startTime = now;
        }

        int elapsed = now - bird.startTime;
        bird.stateElapsed = elapsed;
        int state = bird.state;

        switch (bird.state) {
            case 1:
                bird.frame = 3;
                if (elapsed > 300) {
                    state = 2;
                }
                break;
            case 2:
                bird.frame = 3;
                if (elapsed > 300) {
                    flags = birdScript[birdRow][1];

                    int goal;
                    if ((flags & 4) != 0) {
                        state = 9;
                        detourLane = birdScript[birdRow][2];
                        goal = computeLane(detourLane, flags) << 8;
                    } else {
                        state = 3;
                        lane = birdScript[birdRow][0];
                        goal = computeLane(lane, flags) << 8;
                    }
                    // When the bird is already at the goal neither test fires, and the facing is
                    // kept.
                    if (bird.x < goal) bird.facingLeft = false;
                    if (bird.x > goal) bird.facingLeft = true;

                    bird.startX = bird.x;
                }
                break;
            case 3:
                lane = birdScript[birdRow][0];
                flags = birdScript[birdRow][1];

                int goal = computeLane(lane, flags) << 8;

                if (bird.facingLeft) {
                    // Moves 4 units per ms; the * 176 / 176 leaves the value unchanged short of
                    // overflow.
                    bird.x = bird.startX - 4 * elapsed * 176 / 176;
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
                    bird.x = bird.startX + 4 * elapsed * 176 / 176;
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
                updateBirdWait(elapsed);
                if (elapsed > 100) {
                    flags = birdScript[birdRow][1];

                    if (bird.facingLeft) {
                        // Flag 1 set means the bird ends facing right, clear means facing left. A
                        // turn first goes through state 5's 300 ms pause.
                        if ((flags & 1) != 0) {
                            bird.facingLeft = false;
                            state = 5;
                        } else {
                            state = 6;
                        }
                    } else {
                        if ((flags & 1) != 0) {
                            state = 6;
                        } else {
                            bird.facingLeft = true;
                            state = 5;
                        }
                    }
                }
                break;
            case 5:
                updateBirdWait(elapsed);
                if (elapsed > 300) {
                    state = 6;
                }
                break;
            case 6:
                updateBirdWait(elapsed);
                // birdRow must be below the last row here, so the increment in state 7 never
                // passes the end of birdScript.
                if (birdRow < birdScript.length - 1) {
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
                // A row with flag 8 keeps the bird in state 7, since birdRow only advances on a
                // spawn.
                if (elapsed > 300 && (birdScript[birdRow][1] & 8) == 0 && countActive() < 10) {
                    variant = birdScript[birdRow][3];
                    pathIndex = birdScript[birdRow][4];

                    int x;
                    if (bird.facingLeft) {
                        x = bird.x - (laneOffset << 8);
                    } else {
                        x = bird.x + (laneOffset << 8);
                    }
                    // Spawns laneOffset px ahead of the bird at pathTopY, both in pixels. The last
                    // value is (1 + variant) * 16, so variant = 2 gives 48.
                    addSprite(now, x, pathTopY << 8, pathIndex, 0, (1 + variant) << 4);
                    state = 8;
                    bird.frame = 5;
                    birdRow++;
                }
                break;
            case 8:
                bird.frame = 5;
                if (elapsed > 500) {
                    state = 2;
                }
                break;
            case 9:
                bird.frame = 3;
                flags = birdScript[birdRow][1];
                detourLane = birdScript[birdRow][2];

                int goal2 = computeLane(detourLane, flags) << 8;
                if (bird.facingLeft) {
                    // The detour walks at 5 units per ms, with a new frame every 256 units across
                    // four frames.
                    bird.x = bird.startX - 5 * elapsed;
                    if (bird.x <= goal2) {
                        state = 10;
                        bird.x = bird.startX = goal2;
                    }
                    bird.frame = (((bird.startX - bird.x) >> 8) & 3);
                } else {
                    bird.x = bird.startX + 5 * elapsed;
                    if (bird.x >= goal2) {
                        state = 10;
                        bird.x = bird.startX = goal2;
                    }
                    bird.frame = (((bird.x - bird.startX) >> 8) & 3);
                }
                break;
            case 10:
                bird.frame = 3;
                if (elapsed > 300) {
                    state = 11;
                    bird.facingLeft = !bird.facingLeft;
                }
                break;
            case 11:
                bird.frame = 3;
                if (elapsed > 300) {
                    lane = birdScript[birdRow][0];
                    flags = birdScript[birdRow][1];

                    goal2 = computeLane(lane, flags) << 8;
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
            bird.startTime = now;
            bird.stateElapsed = 0;
        }
        lastBirdUpdate = now;
    }

    /**
     * The lane centre is laneOriginX + lane * laneStep, offset by laneOffset to the left with flag
     * 1 and to the right without. For example, laneOriginX 40, laneStep 20, laneOffset 8 and
     * lane 2 give 72 or 88.
     */
    private int computeLane(int lane, int flags) {
        if ((flags & 1) != 0) {
            return laneOriginX + lane * laneStep - laneOffset;
        } else {
            return laneOriginX + lane * laneStep + laneOffset;
        }
    }

    private void setState(int state) {
        player.state = state;
    }

    private void resetPlayer(int state, int x, int y, int time) {
        player.startY = player.y = y;
        player.startX = player.x = x;
        // When time <= 0 the old startTime is kept; elapsed time is zeroed either way.
        if (time > 0) player.startTime = time;
        player.stateElapsed = 0;
        player.state = state;
    }

    private void startAttack() {
        switch (player.state) {
            case 61:
            case 62:
                // Only one transition per pending period: strikeTimer must be -1, and it is then
                // set to 300.
                if (strikeTimer == -1) {
                    strikeTimer = (5 * 60);
                    setState(75);
                }
                break;

            case 63:
            case 64:
                if (strikeTimer == -1) {
                    strikeTimer = (5 * 60);
                    setState(player.state == 64 ? 66 : 65);
                }
                break;
            case 67:
                if (strikeTimer == -1) {
                    strikeTimer = (5 * 60);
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
        boolean up = listener.isHeld(131202);
        boolean down = listener.isHeld(270340);
        boolean left = listener.isHeld(524808);
        boolean right = listener.isHeld(1050640);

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

        if (listener.isPressed(2098208)) {
            startAttack();
        }
    }

    /**
     * Switches power mode: the player draws from sprite slot 5 when enabled and 4 otherwise.
     * chaseDisabled mirrors the flag, which doubles scores and pauses the path sprites.
     */
    private void setPowerMode(boolean enabled) {
        boolean wasChaseDisabled = this.chaseDisabled;
        if (gameState.isArcade()) {
            if (enabled) {
                player.setCacheSlot(5);
            } else {
                player.setCacheSlot(4);
            }
        } else if (enabled) {
            player.setCacheSlot(5);
        } else {
            player.setCacheSlot(4);
        }
        this.chaseDisabled = enabled;
        // Sound 9 stops only on a change from power mode back to normal, not on repeated normal
        // calls.
        if (!this.chaseDisabled && wasChaseDisabled) {
            stopSound((byte) 9);
        }
    }

    /**
     * Types 0..3 share their value with the variant bases 16..112; other variant types such as 17
     * and unlisted types give 0.
     */
    private int getSpriteKey(int type) {
        int key = 0;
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
                key = 14336;
                break;
            case 4:
            case 5:
                key = 5120;
                break;
            case 6:
                key = 5120;
                break;
            case 7:
            case 8:
                key = 0x1400;
                break;
            case 9:
            case 10:
                key = 0x0000;
                break;
            case 11:
            case 12:
                key = 0xe800;
                break;
            case 13:
                key = 0x7c07;
                break;
            case 14:
                key = 0x1400;
                break;
            case 15:
                key = 0x7c00;
                break;
        }
        return key;
    }

    /**
     * 0 is both a listed value and the result for unlisted types, and types 9 and 10 give -1.
     */
    private int getSpriteSlot(int type) {
        int slot = 0;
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
                slot = 2;
                break;
            case 4:
            case 5:
                slot = 0;
                break;
            case 6:
                slot = 0;
                break;
            case 7:
            case 8:
                slot = 0;
                break;
            case 9:
            case 10:
                slot = -1;
                break;
            case 11:
            case 12:
                slot = 3;
                break;
            case 13:
                slot = 13;
                break;
            case 14:
                slot = 0;
                break;
            case 15:
                slot = 15;
                break;
        }
        return slot;
    }

    private void initSprite(int index, int type) {
        spriteList[index] = new Sprite2(getSpriteSlot(type));
    }

    private void addSprite(int time, int spawnX, int spawnY, int variant, int frame, int type) {
        // The first call builds 20 sprites, all constructed with this call's sprite slot; later
        // calls reuse them through init.
        if (spriteList == null) {
            spriteList = new Sprite2[20];
            for (int index = 0; index < spriteList.length; index++) {
                initSprite(index, type);
            }
        }
        // Grows by 10 when only one slot beyond the live sprites is left, so a spare slot always
        // remains. Existing sprites keep their objects and only the new slots are built.
        if (spriteCount >= spriteList.length - 1) {
            Sprite2[] grown = new Sprite2[spriteList.length + 10];
            for (int index = 0; index < spriteList.length; index++) {
                grown[index] = spriteList[index];
            }
            spriteList = grown;
            for (int length = grown.length - 10; length < grown.length; length++) {
                initSprite(length, type);
            }
        }
        // The hitbox and offsets below are set the same for every sprite, overwriting whatever a
        // reused slot held.
        spriteList[spriteCount].init(time, spawnX, spawnY, variant, spawnX, spawnY, frame, type, getSpriteSlot(type), getSpriteKey(type));
        spriteList[spriteCount].boxLeft = -9;
        spriteList[spriteCount].boxTop = -2;
        spriteList[spriteCount].boxRight = 2;
        spriteList[spriteCount].boxBottom = 6;
        spriteList[spriteCount].offsetY = 0;
        spriteList[spriteCount].offsetX = 0;
        spriteCount++;
    }

    private boolean checkCatch(Sprite2 sprite, int time) {
        int savedX = sprite.x;
        // Wraps x into the first screen width for the hit test only; the original x is put back on
        // both return paths. Negative x is not wrapped.
        while (sprite.x >= screenWidth << 8) {
            sprite.x -= screenWidth << 8;
        }
        // A catch returns true, and updateSprites then removes the sprite; nothing here removes it.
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
            addScore(points, 0, time, sprite.x, sprite.y - 2048, (byte) 15);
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
    private void updateSprites(int now) {
        boolean removed;
        int elapsed;
        // The first call only records the time, so the pause shifts below start from zero.
        if (lastTime < 0) {
            lastTime = now;
        }
        if (spriteList == null) {
            return;
        }
        for (int index = 0; index < spriteCount; index++) {
            removed = false;
            elapsed = now - spriteList[index].startTime;
            // Types from 16 up hold a variant in the high nibble (16..112) and a phase 0..3 in the
            // low nibble; state++ advances the phase. Lower types are handled one by one below, and
            // those with no case, such as 7 and 8, are left unchanged.
            if (spriteList[index].state >= 16) {
                switch (spriteList[index].state & 15) {
                    case 0:
                    case 1:
                    case 2:
                        removed = checkCatch(spriteList[index], now);
                        break;
                }
                if (!chaseDisabled && !playerCaptured) {
                    switch (spriteList[index].state & 0xF) {
                        case 0: {
                            if (removed) {
                                break;
                            }
                            // An int table takes precedence; the short table is used only when
                            // none exists for this frameIndexB.
                            int[][] intTable = getIntPathTable(spriteList[index].frameIndexB);
                            short[][] shortTable = getShortPathTable(spriteList[index].frameIndexB);
                            if (intTable != null) {
                                int seg = 0;
                                int rem;
                                // Subtracts each segment's duration (column 0) until the remaining
                                // time falls inside one. With durations 100 and 200 and elapsed
                                // 250, seg ends at 1 with rem 150. A zero-length segment is always
                                // stepped over, never divided by.
                                for (rem = elapsed; seg < intTable.length && rem >= intTable[seg][0]; rem -= intTable[seg][0], seg++) {
                                }
                                // Once the sprite is at or below pathBottomY the path counts as
                                // finished and it keeps its current position; only a path that
                                // runs out of time snaps to the last row's offset.
                                if (spriteList[index].y >= pathBottomY << 8) {
                                    seg = intTable.length;
                                } else if (seg >= intTable.length) {
                                    spriteList[index].x = spriteList[index].startX + intTable[intTable.length - 1][1] * scaleX;
                                    spriteList[index].y = spriteList[index].startY + intTable[intTable.length - 1][2] * scaleY;
                                    // A negative column 7 in the last row moves the end point two
                                    // screen widths right (screenWidth << 9 is twice the
                                    // fixed-point width).
                                    if (intTable[intTable.length - 1][7] < 0) {
                                        spriteList[index].x += screenWidth << 9;
                                    }
                                }
                                if (seg >= intTable.length) {
                                    // Rebases the sprite on its end point and carries the leftover
                                    // time into the next phase, so the phase change does not lose
                                    // part of a frame.
                                    spriteList[index].startTime = now - rem;
                                    spriteList[index].startX = spriteList[index].x;
                                    spriteList[index].startY = spriteList[index].y;
                                    // The next phase starts on the frame in the last column of the
                                    // last row, made positive.
                                    spriteList[index].frame = intTable[intTable.length - 1][intTable[intTable.length - 1].length - 1];
                                    if (spriteList[index].frame < 0) {
                                        spriteList[index].frame = -spriteList[index].frame;
                                    }
                                    spriteList[index].state++;
                                    playSound((byte) 23);
                                    break;
                                }
                                // 16.16 fixed-point progress through the current segment, e.g. rem
                                // 150 of a 200 ms segment gives 150 * 65536 / 200 = 49152, i.e.
                                // 0.75. rem is an int shifted before widening; it stays below the
                                // segment length, which fits a short in the short-table path.
                                long progress = (rem << 16) / intTable[seg][0];
                                interpolateInt(intTable, seg, progress, spriteList[index].startX, spriteList[index].startY);
                                spriteList[index].x = outX;
                                spriteList[index].y = outY;
                                switch (spriteList[index].state & 0xF0) {
                                    case 16:
                                    case 32:
                                        spriteList[index].frame = pickIntIndex(intTable, seg, progress);
                                        if (spriteList[index].frame < 0) {
                                            spriteList[index].frame = -spriteList[index].frame;
                                        }
                                        break;
                                    case 48:
                                    case 64:
                                    case 80:
                                    case 96:
                                        // During the first two segments these variants use frame
                                        // -15 and sit 1706 lower than the interpolated point.
                                        if (seg < 2) {
                                            spriteList[index].frame = -15;
                                            spriteList[index].y += 1706;
                                            break;
                                        }
                                        // Variant frames are the high nibble / 8 + 4: 48 gives 10,
                                        // 64 gives 12, 80 gives 14, 96 gives 16.
                                        spriteList[index].frame = ((spriteList[index].state & 0xF0) >> 3) + 4;
                                        break;
                                    case 112:
                                        spriteList[index].frame = pickIntIndex(intTable, seg, progress);
                                        break;
                                }
                                break;
                            }
                            int seg = 0;
                            int rem;
                            for (rem = elapsed; seg < shortTable.length && rem >= shortTable[seg][0]; rem -= shortTable[seg][0], seg++) {
                            }
                            if (spriteList[index].y >= pathBottomY << 8) {
                                seg = shortTable.length;
                            } else if (seg >= shortTable.length) {
                                spriteList[index].x = spriteList[index].startX + shortTable[shortTable.length - 1][1] * scaleX;
                                spriteList[index].y = spriteList[index].startY + shortTable[shortTable.length - 1][2] * scaleY;
                                if (shortTable[shortTable.length - 1][7] < 0) {
                                    spriteList[index].x += screenWidth << 9;
                                }
                            }
                            if (seg >= shortTable.length) {
                                spriteList[index].startTime = now - rem;
                                spriteList[index].startX = spriteList[index].x;
                                spriteList[index].startY = spriteList[index].y;
                                spriteList[index].frame = shortTable[shortTable.length - 1][shortTable[shortTable.length - 1].length - 1];
                                if (spriteList[index].frame < 0) {
                                    spriteList[index].frame = -spriteList[index].frame;
                                }
                                spriteList[index].state++;
                                playSound((byte) 23);
                                break;
                            }
                            long progress = (rem << 16) / shortTable[seg][0];
                            interpolateShort(shortTable, seg, progress, spriteList[index].startX, spriteList[index].startY);
                            spriteList[index].x = outX;
                            spriteList[index].y = outY;
                            switch (spriteList[index].state & 0xF0) {
                                case 16:
                                case 32:
                                    spriteList[index].frame = pickShortIndex(shortTable, seg, progress);
                                    if (spriteList[index].frame < 0) {
                                        spriteList[index].frame = -spriteList[index].frame;
                                    }
                                    break;
                                case 48:
                                case 64:
                                case 80:
                                case 96:
                                    if (seg < 2) {
                                        spriteList[index].frame = -15;
                                        spriteList[index].y += 1706;
                                        break;
                                    }
                                    spriteList[index].frame = ((spriteList[index].state & 0xF0) >> 3) + 4;
                                    break;
                                case 112:
                                    spriteList[index].frame = pickShortIndex(shortTable, seg, progress);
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
                                spriteList[index].startTime = now;
                                spriteList[index].state++;
                                playSound((byte) 23);
                                break;
                            }
                            switch (spriteList[index].state & 0xF0) {
                                case 16: {
                                    if ((elapsed & 256) == 0) {
                                        spriteList[index].frame = 7;
                                        break;
                                    }
                                    spriteList[index].frame = 0;
                                    break;
                                }
                                case 32:
                                case 48:
                                case 64:
                                case 80:
                                case 96:
                                case 112:
                                    spriteList[index].frame = ((spriteList[index].state & 0xF0) >> 3) + 4;
                                    // Frame alternates every 256 ms between base + 1 and base.
                                    if ((elapsed & 256) == 0) {
                                        spriteList[index].frame++;
                                    }
                                    break;
                            }
                            break;
                        }
                        case 2: {
                            if (removed) {
                                break;
                            }
                            if (spriteList[index].y >= fallLimit << 8) {
                                spriteList[index].startTime = now;
                                spriteList[index].state++;
                                break;
                            }
                            // Falls at fallRate / 256 per ms from startY: elapsed 1000 with
                            // fallRate 512 moves down 2000.
                            spriteList[index].y = spriteList[index].startY + (elapsed * fallRate >> 8);
                            switch (spriteList[index].state & 0xF0) {
                                case 16: {
                                    if ((elapsed & 256) == 0) {
                                        spriteList[index].frame = 7;
                                        break;
                                    }
                                    spriteList[index].frame = 0;
                                    break;
                                }
                                case 32:
                                case 48:
                                case 64:
                                case 80:
                                case 96:
                                case 112:
                                    spriteList[index].frame = ((spriteList[index].state & 0xF0) >> 3) + 4;
                                    if ((elapsed & 256) == 0) {
                                        spriteList[index].frame++;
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
                            setLandedFrame(index, elapsed);
                            break;
                        }
                    }
                } else {
                    // While the chase is disabled or the player is captured, these sprites are
                    // frozen by pushing startTime forward by the time since the last update, so
                    // elapsed does not advance.
                    spriteList[index].startTime += now - lastTime;
                }
            } else {
                label457:
                {
                    switch (spriteList[index].state) {
                        case 4:
                        case 5: {
                            // Horizontal speed of 16 per ms in fixed point; type 4 moves left,
                            // type 5 right, both from startX.
                            int delta = 16 * elapsed * 6 / 6;
                            if (spriteList[index].state == 4) {
                                delta = -delta;
                            }
                            int prevX = spriteList[index].x;
                            int nextX = spriteList[index].startX + delta;
                            boolean hit = player.touches(spriteList[index]) && player.frame == 12;
                            // Besides a hit at the current position, a hit is taken while the
                            // sprite crosses the player's x in this update, but only when the
                            // player faces the oncoming direction and is in frame 12.
                            if (prevX > player.x && nextX < player.x || prevX < player.x && nextX > player.x) {
                                if (player.frame == 12) {
                                    if (player.facingLeft && spriteList[index].state == 5 && player.touches(spriteList[index])) {
                                        hit = true;
                                    }
                                    if (!player.facingLeft && spriteList[index].state == 4 && player.touches(spriteList[index])) {
                                        hit = true;
                                    }
                                }
                            }
                            if (hit) {
                                spriteList[index].startTime = now;
                                spriteList[index].state = 6;
                                statsTable.increment(10);
                                addScore(100, 0, now, spriteList[index].x, spriteList[index].y - 4096, (byte) 11);
                                break;
                            }
                            spriteList[index].x = spriteList[index].startX + delta;
                            if (spriteList[index].x < 0) {
                                removed = true;
                            }
                            if (spriteList[index].x > screenWidth << 8) {
                                removed = true;
                            }
                            elapsed = now - spriteList[index].startTime;
                            // 3 & (elapsed >> 8) cycles frames 5..8, one every 256 ms.
                            spriteList[index].frame = 5 + (3 & elapsed >> 8);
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
                            spriteList[index].facingLeft = (elapsed & 128) != 0;
                            if (elapsed > 4000) {
                                removed = true;
                            }
                            break;
                        }
                        case 11: {
                            if (elapsed < 383) {
                                spriteList[index].frame = 0;
                                if ((elapsed & 256) != 0) {
                                    spriteList[index].facingLeft = false;
                                    break;
                                }
                                spriteList[index].facingLeft = true;
                                break;
                            }
                            if (elapsed < 750) {
                                spriteList[index].frame = 1;
                            } else if (elapsed < 1000) {
                                spriteList[index].frame = 2;
                            } else {
                                spriteList[index].startTime = now;
                                spriteList[index].state = 12;
                                // The chaser is told which half the sprite is in; screenWidth << 7
                                // is half the width in fixed point.
                                fireProjectile(now, spriteList[index].x, spriteList[index].y, spriteList[index].x > screenWidth << 7);
                            }
                            // This still runs on the update that turned the sprite into type 12,
                            // so it leaves facing the screen centre.
                            if (spriteList[index].x < screenWidth << 7) {
                                spriteList[index].facingLeft = false;
                                break;
                            }
                            spriteList[index].facingLeft = true;
                            break;
                        }
                        case 12: {
                            if (elapsed > 300) {
                                spriteList[index].frame = 0;
                                if ((elapsed & 256) != 0) {
                                    spriteList[index].facingLeft = false;
                                } else {
                                    spriteList[index].facingLeft = true;
                                }
                            }
                            if (elapsed > 1300) {
                                removed = true;
                                break;
                            }
                            break;
                        }
                        case 13: {
                            if (spriteList[index].frame == 3) {
                                if (elapsed > 1300) {
                                    nextEventTime = now + 3000;
                                    removed = true;
                                    break;
                                }
                                break;
                            }
                            // Collected by a touch in player frame 12, or by any touch or overlap
                            // while the chase is disabled.
                            if (player.touches(spriteList[index]) && player.frame == 12 || (chaseDisabled && (player.intersects(spriteList[index]) || player.touches(spriteList[index])))) {
                                spriteList[index].startTime = now;
                                spriteList[index].frame = 3;
                                addScore(1000, 0, now, spriteList[index].x + 1792, spriteList[index].y - 4096, (byte) 11);
                                statsTable.increment(9);
                                break;
                            }
                            // The capture pause (playerCaptured) freezes this sprite the same
                            // way as the path sprites above.
                            if (playerCaptured) {
                                spriteList[index].startTime += now - lastTime;
                                continue;
                            }
                            short[][] table;
                            switch (spriteList[index].frameIndexB) {
                                case 1: {
                                    table = bonusPathAlt;
                                    break;
                                }
                                default: {
                                    table = bonusPath;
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
                                interpolateShort(table, seg, (rem << 16) / table[seg][0], spriteList[index].startX, spriteList[index].startY);
                                spriteList[index].x = outX;
                                spriteList[index].y = outY;
                            }
                            // Frame 3 is reserved as this sprite's collected marker (checked at
                            // the top of this case), so the walk cycle maps step 3 back to 1,
                            // giving 0,1,2,1. Letting the animation reach 3 would make the next
                            // update treat the sprite as collected.
                            spriteList[index].frame = 3 & elapsed >> 8;
                            if (spriteList[index].frame != 3) {
                                break;
                            }
                            spriteList[index].frame = 1;
                            break;
                        }
                        case 14: {
                            spriteList[index].frame = elapsed >> 7;
                            // frameIndexB doubles as a once flag, so the sound plays a single time
                            // per sprite.
                            if (elapsed > 300 && spriteList[index].frameIndexB == 0) {
                                playSound((byte) 21);
                                spriteList[index].frameIndexB = 1;
                            }
                            if (!player.intersects(spriteList[index])) break;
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
                            setPowerMode(true);
                            strikeTimer = -1;
                            // Starting the animation 5000 ms in the past.
                            animationStartTime = now - 5000;
                            actionCounter++;
                            // actionCounter is also raised by every catch in checkCatch, so both kinds
                            // of scoring count toward itemsRequired.
                            if (actionCounter < itemsRequired) {
                                addScore(points, 0, now, player.x, player.y - 2048, (byte) 15);
                            } else {
                                bonusTime = now;
                                // Whole seconds left before 90000, rounded down, at 1000 points
                                // each: now 61500 gives 28 * 1000 = 28000.
                                bonusScore = 1000 * ((90000 - now) / 1000);
                                addScoreShowing(points + bonusScore, points, 0, now, player.x, player.y - 2048, (byte) 15);
                            }
                            statsTable.increment(13);
                            removed = true;
                            break;
                        }
                        case 15: {
                            // type15StepTime holds the time of the last type-15 step, negative
                            // meaning unset. It is one field for all sprites, so a second type-15
                            // sprite in the same update sees a zero step.
                            if (type15StepTime < 0) {
                                type15StepTime = now;
                            }
                            int elapsedC = now - type15StepTime;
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
                            type15StepTime = now;
                            switch (spriteList[index].frameIndexB) {
                                case 0: {
                                    spriteList[index].facingLeft = false;
                                    if (spriteList[index].x < spriteList[index].startX) {
                                        spriteList[index].x += step << 2;
                                        spriteList[index].y += step;
                                        spriteList[index].frame = elapsed >> 7 & 1;
                                        break label457;
                                    }
                                    spriteList[index].startTime = now;
                                    spriteList[index].x = spriteList[index].startX;
                                    spriteList[index].y = spriteList[index].startY;
                                    spriteList[index].frameIndexB = 2;
                                    break label457;
                                }
                                case 1: {
                                    spriteList[index].facingLeft = true;
                                    if (spriteList[index].x > spriteList[index].startX) {
                                        spriteList[index].x -= step << 2;
                                        spriteList[index].y += step;
                                        spriteList[index].frame = elapsed >> 7 & 1;
                                        break label457;
                                    }
                                    spriteList[index].startTime = now;
                                    spriteList[index].x = spriteList[index].startX;
                                    spriteList[index].y = spriteList[index].startY;
                                    spriteList[index].frameIndexB = 2;
                                    break label457;
                                }
                                case 2: {
                                    if (elapsed > 10000) {
                                        spriteList[index].startTime = now;
                                        // After 10000 ms of waiting the sprite leaves toward the
                                        // side away from the player.
                                        if (player.x > screenWidth << 7) {
                                            spriteList[index].frameIndexB = 4;
                                        } else {
                                            spriteList[index].frameIndexB = 3;
                                        }
                                    }
                                    // Touching the waiting sprite captures the player: other path
                                    // sprites pause through playerCaptured, and the player is put
                                    // 3925 to the side it faces.
                                    if (player.touches(spriteList[index])) {
                                        bossActive = true;
                                        statsTable.increment(16);
                                        addScore(50, 0, now, spriteList[index].x, spriteList[index].y - 4096, (byte) 15);
                                        spriteList[index].startTime = now;
                                        spriteList[index].frameIndexB = 5;
                                        playerCaptured = true;
                                        player.frame = 17;
                                        if (player.facingLeft) {
                                            spriteList[index].facingLeft = false;
                                            player.x = spriteList[index].x + 3925;
                                            break label457;
                                        }
                                        spriteList[index].facingLeft = true;
                                        player.x = spriteList[index].x - 3925;
                                        break label457;
                                    }
                                    break;
                                }
                                case 3: {
                                    spriteList[index].facingLeft = false;
                                    if (spriteList[index].x < screenWidth << 8) {
                                        spriteList[index].x += step << 2;
                                        spriteList[index].y -= step;
                                        spriteList[index].frame = elapsed >> 7 & 1;
                                        break label457;
                                    }
                                    removed = true;
                                    break label457;
                                }
                                case 4: {
                                    spriteList[index].facingLeft = true;
                                    if (spriteList[index].x > 0) {
                                        spriteList[index].x -= step << 2;
                                        spriteList[index].y -= step;
                                        spriteList[index].frame = elapsed >> 7 & 1;
                                        break label457;
                                    }
                                    removed = true;
                                    break label457;
                                }
                                case 5: {
                                    if (elapsed > 2000) {
                                        spriteList[index].startTime = now;
                                        // The target comes from markerX and markerY as they stand
                                        // after findMarker.
                                        findMarker(419, 0);
                                        spriteList[index].startX = markerX << 8;
                                        spriteList[index].startY = markerY << 8;
                                        // Per-step velocity toward the target as a 1/64 of the
                                        // distance. With step = 8 per ms, phase 6 moves (8 * dx /
                                        // 64) / 64 = dx / 512 per ms: dx 64000 gives flightDx 1000
                                        // and, at 20 ms, 160 * 1000 >> 6 = 2500 per update,
                                        // arriving after about 512 ms.
                                        flightDx = spriteList[index].startX - spriteList[index].x >> 6;
                                        flightDy = spriteList[index].startY - spriteList[index].y >> 6;
                                        spriteList[index].frameIndexB = 6;
                                        player.frame = 0;
                                    }
                                    break label457;
                                }
                                case 6: {
                                    spriteList[index].facingLeft = false;
                                    // Arrival is judged on x alone; if the target is not to the
                                    // right the sprite snaps to it on this update.
                                    if (spriteList[index].x < spriteList[index].startX) {
                                        spriteList[index].x += step * flightDx >> 6;
                                        spriteList[index].y += step * flightDy >> 6;
                                        spriteList[index].frame = elapsed >> 7 & 1;
                                        break label457;
                                    }
                                    spriteList[index].startTime = now;
                                    spriteList[index].x = spriteList[index].startX;
                                    spriteList[index].y = spriteList[index].startY;
                                    spriteList[index].frameIndexB = 7;
                                    lastPlayerUpdate = -1;
                                    // Arrival clears the capture, resuming the sprites paused by
                                    // playerCaptured.
                                    playerCaptured = false;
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
                            spriteList[index].facingLeft = (elapsed & 0x800) == 0;
                            // Codes 0..9 alternate frames 0 and 1 and codes 10..15 show frame 2, a
                            // 16 * 128 = 2048 ms cycle, the same period as the facing flip above.
                            int code = 15 & elapsed >> 7;
                            int result;
                            if (code >= 10) {
                                result = 2;
                            } else {
                                result = 1 & code;
                            }
                            spriteList[index].frame = result;
                            break;
                        }
                    }
                }
            }
            if (removed) {
                // shift the remaining sprites down over the removed one
                for (int j = index; j < spriteCount - 1; j++) {
                    spriteList[j].copyFrom(spriteList[j + 1]);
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

    private void removeChaserSprites() {
        if (spriteList == null) {
            return;
        }
        for (int idx = 0; idx < spriteCount; idx++) {
            boolean remove = false;
            switch (spriteList[idx].state) {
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
                    spriteList[k].copyFrom(spriteList[k + 1]);
                }
                spriteCount--;
                idx--;
            }
        }
    }

    /**
     * The high nibble of the type picks a frame pair; bit 512 of time chooses the second value.
     * Negative frames go through drawFrame0 when drawn. Types whose high nibble matches no case
     * keep their frame.
     */
    private void setLandedFrame(int idx, int time) {
        switch (spriteList[idx].state & 0xf0) {
            case 16:
                if ((time & 512) == 0) {
                    spriteList[idx].frame = -1;
                } else {
                    spriteList[idx].frame = 0;
                }
                break;
            case 32:
                if ((time & 512) == 0) {
                    spriteList[idx].frame = -14;
                } else {
                    spriteList[idx].frame = 8;
                }
                break;
            case 48:
            case 64:
            case 80:
            case 96:
                if ((time & 512) == 0) {
                    spriteList[idx].frame = -15;
                } else {
                    spriteList[idx].frame = -16;
                }
                break;
            case 112:
                if ((time & 512) == 0) {
                    spriteList[idx].frame = 18;
                } else {
                    spriteList[idx].frame = 19;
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
        int roundedBits = 0;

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
        // 8 is taken later: 0x1280 (18.5 px) becomes 0x1380 and draws at 19. Bit 0 of roundedBits
        // records a rounded x, bit 1 a rounded y.
        if ((sx & 128) != 0) {
            roundedBits++;
            sx += 256;
        }
        if ((sy & 128) != 0) {
            roundedBits += 2;
            sy += 256;
        }

        if (stype >= 16) {
            int x;
            // Wraps a sprite that lies one or more screen widths right of the origin back into
            // view. Positions left of the origin are never changed.
            for (x = sx; x - (originX << 8) >= (screenWidth << 8); x -= screenWidth << 8) {
                ;
            }

            // A negative frame means "draw image -frame through drawFrame0"; setLandedFrame
            // stores such values.
            if (sframe < 0) {
                drawFrame0(g, -sframe, x, sy);
            } else {
                Sprite[] images = s.frames();
                if (s.frame < images.length) {
                    int height = images[s.frame].getHeight(0);
                    drawFrame(g, images, sframe, x, sy, images[s.frame].getWidth(0), height);
                    if ((canvas.cheatFlags & 1) != 0) {
                        drawUnmirroredBodyBox(s, g);
                    }
                }
            }
            return;
        }

        switch (stype) {
            case 0: {
                Sprite[] images = s.frames();
                int height = images[sframe].getHeight(0);
                drawFrame(g, images, sframe, sx, sy, images[sframe].getWidth(0), height);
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
                StringBuffer textbuf = clearTextBuffer();
                textbuf.append(new StringBuffer().append(SoundPlayer.getString(110)).append(" !").toString());
                int fntIdxB = s.facingLeft ? 1 : 2;
                sx >>= 8;
                sy >>= 8;
                TextFont fnt1 = getFont(fntIdxB);
                TextFont fnt2 = getFont(1);
                int textWidth = Session.getInstance().stringWidth(textbuf.toString(), fnt2);
                int lineHeight = Session.getInstance().getLineHeight(fnt2);
                int labelHeight = SoundPlayer.getBarHeight();
                // The right clamp is applied first, so if both bounds conflict the left bound
                // wins. Coordinates are whole pixels in this case only.
                if (sx > originX + 176) {
                    sx = originX + 176;
                }
                if (sx < originX + textWidth) {
                    sx = originX + textWidth;
                }
                // Keeps both text lines plus one font height above the bottom of the screen.
                if (sy > (screenHeight - labelHeight) - (lineHeight << 1)) {
                    sy = (screenHeight - labelHeight) - (lineHeight << 1);
                }
                drawText(g, textbuf, fnt1, sx - textWidth, sy);
                textbuf = clearTextBuffer();
                textbuf.append(sframe).append('(');
                drawText(g, textbuf, fnt2, sx - textWidth, sy + lineHeight);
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
                    drawBodyBox(s, g);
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
                int companionFrame = -1;
                int COMPANION_OFFSET = 2773;
                // Frames map symmetrically around 4 and 5 (0/9, 1/8, 2/3/6/7). Other frames draw
                // no companion.
                switch (sframe) {
                    case 0:
                    case 9:
                        companionFrame = 0;
                        break;
                    case 1:
                    case 8:
                        companionFrame = 1;
                        break;
                    case 2:
                    case 3:
                    case 6:
                    case 7:
                        companionFrame = 2;
                        break;
                    case 4:
                        companionFrame = 3;
                        break;
                    case 5:
                        companionFrame = 4;
                        break;
                }
                if (companionFrame >= 0) {
                    if (sx > (screenWidth << 7)) {
                        // Places the companion sprite 2773/256 (about 10.8) px toward screen
                        // centre, and flips it when on the left half. screenWidth << 7 is half the
                        // width in 1/256 px. The origin offset added at the top is removed, since
                        // pickupA keeps origin-relative coordinates.
                        pickupA.x = sx - COMPANION_OFFSET - (originX << 8);
                        pickupA.facingLeft = false;
                    } else {
                        pickupA.x = sx + COMPANION_OFFSET - (originX << 8);
                        pickupA.facingLeft = true;
                    }
                    pickupA.y = sy - (originY << 8);
                    pickupA.frame = companionFrame;
                    pickupA.draw(g);
                    if ((canvas.cheatFlags & 1) != 0) {
                        drawBodyBox(pickupA, g);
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
                    drawBodyBox(bannerSprite, g);
                }
                break;
        }
    }

    /**
     * Low nibbles 0 to 3 draw 2 px right and 4 px down (512, 1024 in 1/256 px). Nibble 3 is drawn
     * here and again by drawFrontSprites, so it appears above the rest.
     */
    private void drawBackSprites(Graphics g) {
        if (spriteList == null) {
            return;
        }
        for (int idx = 0; idx < spriteCount; idx++) {
            switch (spriteList[idx].state & 0xf) {
                case 0:
                case 1:
                case 2:
                case 3:
                    drawSprite(g, spriteList[idx], 512, 1024);
                    break;
                default:
                    drawSprite(g, spriteList[idx], 0, 0);
            }
        }
    }

    private void drawFrontSprites(Graphics g) {
        if (spriteList == null) {
            return;
        }
        for (int idx = 0; idx < spriteCount; idx++) {
            switch (spriteList[idx].state & 0xf) {
                case 3:
                    drawSprite(g, spriteList[idx], 512, 1024);
                    break;
                default:
            }
        }
    }

    /**
     * Uses the first entry whose low nibble is 3. Its x gets the same 512 shift used when drawing.
     */
    private int findLandedX() {
        if (spriteList != null) {
            int p = 0;
            while (p < spriteCount) {
                switch (spriteList[p].state & 0xf) {
                    case 3:
                        return spriteList[p].x + 512;
                    default:
                        p++;
                }
            }
        }
        return screenWidth >> 1;
    }

    private int findLandedIndex() {
        if (spriteList != null) {
            int p = 0;
            while (p < spriteCount) {
                switch (spriteList[p].state & 0xf) {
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
        if (spriteList != null) {
            int p = 0;
            while (p < spriteCount) {
                switch (spriteList[p].state & 0xf) {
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
        if (spriteList != null) {
            for (int p = 0; p < spriteCount; p++) {
                switch (spriteList[p].state & 0xf) {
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
        if (spriteList != null) {
            for (int p = 0; p < spriteCount; p++) {
                if (spriteList[p].state == sprType) {
                    n++;
                }
            }
        }
        return n;
    }

    private int countTypes(int typeA, int typeB) {
        int n = 0;
        if (spriteList != null) {
            for (int p = 0; p < spriteCount; p++) {
                if (spriteList[p].state == typeA || spriteList[p].state == typeB) {
                    n++;
                }
            }
        }
        return n;
    }

    // ---------------------------------------------------------------
    // Animation interpolation helpers
    // ---------------------------------------------------------------

    private int[][] getIntPathTable(int tableIdx) {
        switch (tableIdx) {
            case 1:
                return CodecTables.pathTable1;
            case 2:
                return CodecTables.pathTable2;
            case 3:
                return CodecTables.pathTable3;
            case 4:
                return CodecTables.pathTable4;
            default:
                return null;
        }
    }

    private short[][] getShortPathTable(int tableIdx) {
        switch (tableIdx) {
            case 5:
                return pathTable5;
            case 6:
                return pathTable6;
            case 7:
                return pathTable7;
            case 8:
                return pathTable8;
            case 9:
                return pathTable9;
            case 10:
                return pathTable10;
            case 11:
                return pathTable11;
            case 12:
                return pathTable12;
            case 13:
                return pathTable13;
            case 14:
                return pathTable14;
            case 15:
                return pathTable15;
            case 16:
                return pathTable16;
            case 17:
                return pathTable17;
            case 18:
                return pathTable18;
            case 19:
                return pathTable19;
            case 20:
                return pathTable20;
            default:
                return null;
        }
    }

    /**
     * Row layout: [1],[2] end point, [3]..[6] Bezier controls, and [7] whose sign adds two screen
     * widths (screenWidth << 9 in 1/256 px) to the end x only. The start point is the previous
     * row's end, or the raw offset for row 0. t is a 16-bit fraction: 0 to 65535.
     */
    private void interpolateShort(short[][] data, int rowIdx, long t, int xOffset, int yOffset) {
        short[] row = data[rowIdx];
        if (row[3] == 0) {
            // The end point must be built before xOffset is turned into the start point below,
            // because both reuse the caller's original offset.
            int x2 = xOffset + row[1] * this.scaleX;
            if (row[7] < 0) {
                x2 += this.screenWidth << 9;
            }
            int y2 = yOffset + row[2] * this.scaleY;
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
            int cx = xOffset + row[1] * this.scaleX;
            if (row[7] < 0) {
                cx += this.screenWidth << 9;
            }
            int cy = yOffset + row[2] * this.scaleY;
            int cx2 = xOffset + row[3] * this.scaleX;
            int cy2 = yOffset + row[4] * this.scaleY;
            int cx3 = xOffset + row[5] * this.scaleX;
            int cy3 = yOffset + row[6] * this.scaleY;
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
        int[] row = data[rowIdx];
        if (row[3] == 0) {
            int x2 = xOffset + row[1] * this.scaleX;
            if (row[7] < 0) {
                x2 += this.screenWidth << 9;
            }
            int y2 = yOffset + row[2] * this.scaleY;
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
            int cx = xOffset + row[1] * this.scaleX;
            if (row[7] < 0) {
                cx += this.screenWidth << 9;
            }
            int cy = yOffset + row[2] * this.scaleY;
            int cx2 = xOffset + row[3] * this.scaleX;
            int cy2 = yOffset + row[4] * this.scaleY;
            int cx3 = xOffset + row[5] * this.scaleX;
            int cy3 = yOffset + row[6] * this.scaleY;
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
        while (data[rowIdx].length >= pos + 2 && t >= data[rowIdx][pos + 1]) {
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
        while (data[rowIdx].length >= pos + 2 && t >= data[rowIdx][pos + 1]) {
            pos += 2;
        }
        if (data[rowIdx][pos] >= 0) {
            return data[rowIdx][pos];
        }
        return -data[rowIdx][pos];
    }

    // ---------------------------------------------------------------
    // Moving platform
    // ---------------------------------------------------------------

    private void initPlatform(int left, int right) {
        this.platformLeft = left;
        this.platformRight = right;
        this.platformX = left << 8;
        this.platformY = 76;
        this.platformPhase = 0;
        this.platformWaitTime = 0L;
        this.eventTable[0] = (short) ((this.platformX >> 8) - 11);
        this.eventTable[4] = (short) ((this.platformX >> 8) + 11);
        this.lastStageUpdate = -1L;
    }

    /**
     * Only on stage kind 3, for player types 61 and 62 standing at y=86. The player is off the
     * platform when inside the travel range but more than 2 px past an edge: with centre 100, edges
     * 89 and 111, that is at or below x 87 or at or above x 113.
     */
    private boolean isOffPlatform(int oldX) {
        if (this.stageKind != 3) {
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

    private void updatePlatform(int now) {
        if (this.lastStageUpdate < 0L) {
            this.lastStageUpdate = now;
        }
        // Backward steps and jumps over 500 count as no time, and time only passes in game mode 5.
        int delta = (int) (now - this.lastStageUpdate);
        if (delta < 0) {
            delta = 0;
        }
        if (delta > 500) {
            delta = 0;
        }
        if (this.gameMode != 5) {
            delta = 0;
        }
        this.lastStageUpdate = now;
        int speed = delta;
        this.platformWaitTime += delta;
        int prev = this.platformX;
        boolean onPlatform = this.player.y >> 8 == 86 && (this.player.state == 61 || this.player.state == 62);
        // platformPhase is a four-step cycle: 0 waits at platformLeft, 1 moves toward platformRight, 2
        // waits there, and 3 moves back. A wait ends after 8000 units, or at once when the player
        // standing on the platform's level has walked past its far end.
        switch (this.platformPhase) {
            case 0: {
                if (onPlatform) {
                    if ((this.platformRight + 11) << 8 < this.player.x) {
                        this.platformPhase++;
                    }
                } else if (this.platformWaitTime > 8000L) {
                    this.platformPhase++;
                }
                break;
            }
            case 1: {
                // speed << 4 is 1/16 px per unit: delta 50 moves 800/256 = 3.125 px. On arrival the
                // position snaps to the end exactly.
                this.platformX += speed << 4;
                if ((this.platformX >> 8) >= this.platformRight) {
                    this.platformPhase = 2;
                    this.platformX = this.platformRight << 8;
                    this.platformWaitTime = 0L;
                    this.ridingPlatform = false;
                }
                this.eventTable[0] = (short) ((this.platformX >> 8) - 11);
                this.eventTable[4] = (short) ((this.platformX >> 8) + 11);
                break;
            }
            case 2: {
                if (onPlatform) {
                    if ((this.platformLeft - 11) << 8 > this.player.x) {
                        this.platformPhase++;
                    }
                } else if (this.platformWaitTime > 8000L) {
                    this.platformPhase++;
                }
                break;
            }
            case 3: {
                this.platformX -= speed << 4;
                if ((this.platformX >> 8) <= this.platformLeft) {
                    this.platformPhase = 0;
                    this.platformX = this.platformLeft << 8;
                    this.platformWaitTime = 0L;
                    this.ridingPlatform = false;
                }
                this.eventTable[0] = (short) ((this.platformX >> 8) - 11);
                this.eventTable[4] = (short) ((this.platformX >> 8) + 11);
                break;
            }
        }
        // prev was taken before the move, so the player is carried by exactly this update's
        // displacement.
        if (this.ridingPlatform && this.player.y >> 8 < 103
                && (this.platformLeft - 11) << 8 <= this.player.x
                && (this.platformRight + 11) << 8 >= this.player.x) {
            this.player.x += this.platformX - prev;
        }
    }

    private void drawPlatform(Graphics g) {
        // Drawn at the platform centre in pixels, at platformY.
        Sprite platformSprite = TextCache.getFrames(17)[0];
        platformSprite.draw(g, this.originX + (this.platformX >> 8), this.originY + this.platformY, 0);
    }

	/**
	 * Updates the flag spawns and, in stage 3, the timed spawn of sprite type 15.
	 */
	private void updateSpawns(int now)
	{
		if (birdScript == null)
		{
			if (chaseDisabled && animationStartTime < now - 10000)
			{
				setPowerMode(false);
			}
			// Cleared here so drawSpawned draws nothing in this mode; this branch always returns
			// before the code below.
			powerSpotCount = 0;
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
				// Backdating lastFlagTime makes the 1.5 second test below pass on this same call.
				lastFlagTime = now - 20000;                                          // allow the next removal at once
				int spawnCount = countMarkers(411);            // count number of flag spawn points
				// Picks 1..4 flags. The picks array below has 4 entries to match.
				int pick = 1 + (nextRandom() & 3);                      // pick how many to spawn
				if (pick > itemsRequired - actionCounter)
				{                     // no more than the remaining items
					pick = itemsRequired - actionCounter;
				}
				if (pendingFlags == null)
				{                                            // if no spawn table
					pendingFlags = new int[itemsRequired];                            // allocate spawn table
					for (int j = 0; j < itemsRequired; ++j)
					{                            // initialise spawn table
						pendingFlags[j] = -1;
					}
				}
				if (pickedPoints == null)
				{                                               // if no points table
					pickedPoints = new boolean[itemsRequired];                             // allocate points table
					for (int j = 0; j < itemsRequired; ++j)
					{                            // initialise points table
						pickedPoints[j] = false;
					}
				}
				int[] picks = new int[4];                                           // picked spawn point indices
				for (int j = 0; j < pick; ++j)
				{                                  // for each pick
					boolean retry = true;                                       // no pick
					while (retry)
					{                                             // repeat until pick ok
						retry = false;
						// spawnCount must be non-zero, or % throws. Each pick indexes pickedPoints,
						// so spawnCount must not exceed itemsRequired. The loop only ends while an
						// unused, unflagged point remains.
						picks[j] = (nextRandom() & 0xfff) % spawnCount;           // pick a spawn point index
						for (int k = 0; k < j; ++k)
						{                                // for each previous pick
							if (picks[j] == picks[k])
							{                              // if same as this pick
								retry = true;                                   // no pick
							}
						}
						if (pickedPoints[picks[j]])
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
				// Rebuilds pickedPoints from the entries still pending, so a point is barred from a
				// repeat pick only while its flag waits.
				for (int j = 0; j < itemsRequired; ++j)
				{                            // clear points table
					pickedPoints[j] = false;
				}
				for (int j = 0; j < pendingFlags.length; ++j)
				{                              // search through spawn table
					if (pendingFlags[j] >= 0)
					{                                      // if entry used
						pickedPoints[pendingFlags[j]] = true;                            // mark point as picked
					}
				}
			}
			if (pendingFlags != null && lastFlagTime < now - 1500)
			{            // no more than once per 1.5 seconds
				for (int j = 0; j < pendingFlags.length; ++j)
				{                              // search through spawn table
					if (pendingFlags[j] >= 0)
					{                                      // if spawn
						findMarker(411, pendingFlags[j]);                 // get spawn
						// Positions are 8.8 fixed point. dy >> 7 > 35 needs dy of at least 36 *
						// 128, so the flag appears only while the player is at least 18 pixels
						// away vertically.
						int dy = player.y - (markerY << 8);
						if (dy < 0)
						{
							dy = -dy;                                           // difference of y positions
						}
						if (dy >> 7 > 35)
						{
							addSprite(now, markerX << 8, markerY << 8, 0, 3, 14); // create flag
							pendingFlags[j] = -1;                                       // remove from spawn table
							lastFlagTime = now;                                            // reset removal timer
							// Only one flag is placed per call, and lastFlagTime restarts the 1.5
							// second gap.
							return;
						}
					}
				}
			}
			return;
		}
		else if (stageKind == 3)
		{
			// A negative type15SpawnTime means the 20 second timer has not started yet.
			if (type15SpawnTime < 0)
			{
				type15SpawnTime = now;
			}
			if (type15SpawnTime < now - 20000 && !bossActive && gameState.isArcade())
			{
				type15SpawnTime = now;
				int spawnCount = countMarkers(418);            // count spawn points of type 418
				findMarker(418, (nextRandom() & 0xfff) % spawnCount);     // get random spawn point
				// Read before addSprite; the lines below set up the spriteList entry at this index.
				int slot = spriteCount;
				// screenWidth << 7 is half the screen width in fixed point.
				if (player.x > (screenWidth << 7))
				{
					int tx = markerX;      // spawn at left edge if player in right half of screen
					// The shift applies to the whole difference. A point 40 pixels from the edge
					// spawns 10 pixels higher.
					addSprite(now, 0, markerY - (tx >> 2) << 8, 0, 0, 15);
				}
				else
				{
					int dx = screenWidth - markerX; // spawn at right edge if player in left half of screen
					addSprite(now, screenWidth << 8, markerY - (dx >> 2) << 8, 1, 0, 15);
				}

				spriteList[slot].startX = markerX << 8;          // set starting point
				spriteList[slot].startY = markerY << 8;

				spriteList[slot].boxTop = -16;
				spriteList[slot].boxLeft = -2;
				spriteList[slot].boxBottom = 0;
				spriteList[slot].boxRight = 2;

				type15StepTime = -1;
			}
		}

		// A negative animationStartTime starts a new cycle over all type 411 points.
		if (animationStartTime < 0)
		{
			animationStartTime = now;
			powerSpotCount = countMarkers(411);
			if (powerSpotsDisabled)
			{
				powerSpotCount = 0;
			}
		}

		if (chaseDisabled)
		{
			if (animationStartTime < now - 10000)
			{
				setPowerMode(false);
			}
		}
		else if (powerSpotCount != 0)
		{
			if (findMarker(411, powerSpotIndex) >= 0)
			{  // If the spawn point exists
				// Tests the point 4 pixels above the spawn point. markerY was set by findMarker.
				markerY -= 4;
				if (player.frame == 12
					&& (player.contains(markerX, markerY)
					|| player.overlaps(markerX, markerY)))
				{

					removeChaserSprites();
					setPowerMode(true);
					strikeTimer = -1;

					resetPlayer(76, player.x, player.y, now);

					powerSpotCount = 0;
					animationStartTime = now;
					statsTable.increment(13);
					if (gameState.isEasy())
					{
						powerSpotsDisabled = true;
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
				powerSpotIndex++;
				if (powerSpotIndex >= powerSpotCount)
				{
					powerSpotIndex = 0;
				}
			}
		}
	}

	private void drawSpawned(Graphics graphics)
	{
		if (powerSpotCount == 0)
		{
			return;                                              // nothing to draw
		}

		if (findMarker(411, powerSpotIndex) >= 0)
		{     // get spawn point for animation position
			drawFrame0(graphics, 3, (markerX + originX) << 8, (markerY + originY) << 8);
		}
	}


	private void loadBossSprite()
	{

		loadSprite(16, 11266);

	}

	private void resetBoss()
	{
		findMarker(408, 0);
		bossTop.x = markerX << 8;
		bossTop.y = markerY << 8;
		bossTop.frame = 1;
		bossTop.facingLeft = false;
		bossTop.boxTop = -10;
		bossTop.boxLeft = -4;
		bossTop.boxBottom = -1;
		bossTop.boxRight = 4;

		bossTop.altBottom = bossTop.altTop = 0;

		findMarker(407, 0);
		bossBottom.x = markerX << 8;
		bossBottom.y = markerY << 8;
		bossBottom.frame = 1;
		bossBottom.facingLeft = false;
		bossBottom.boxTop = -15;
		bossBottom.boxLeft = -3;
		bossBottom.boxBottom = -1;
		bossBottom.boxRight = 3;

		bossBottom.altBottom = bossBottom.altTop = 0;
		// -1 means no slide, drop or frame time is running.
		slideTimer = -1;
		bossOffsetX = 0;
		dropOffset = 0;
		dropTimer = -1;
		dropped = false;

		// -1 makes the next update measure elapsed time from 0.
		lastStageUpdate = -1;
	}

	private final void releaseBossSprite()
	{

		TextCache.markUnused(16);
	}

	private void drawSprite(Graphics graphics, int frame, int x, int y)
	{
		// Converts the pixel origin to fixed point and draws from cache slot 16 in 16 by 16 cells.
		drawFrame(graphics, TextCache.getFrames(16), frame, x + (originX << 8), y + (originY << 8),
			16,
			16);
	}

	private void updateBoss(int now)
	{
		if (lastStageUpdate < 0)
		{
			lastStageUpdate = now;
		} // check for last frame update time set
		// ms since the last update, clamped to 0 when time runs back or stalls over 500 ms, and
		// outside mode 5.
		int elapsed = (int) (now - lastStageUpdate);     // calculate elapsed milliseconds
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

		lastStageUpdate = now;                            // set time of latest frame update

		if (player.facingLeft
			&& slideTimer == -1
			&& player.frame == 12
			&& player.collidesWith(bossBottom))
		{
			slideTimer = 0;
			addScore(30, 0, now, bossBottom.x, bossBottom.y - (2 << 10), (byte) 11);
			statsTable.increment(15);
		}

		if (slideTimer != -1)
		{
			// bossOffsetX counts 60 ticks per second of slideTimer ms. It rises 0..17 over ticks
			// 0..17, then 36 - t falls back from 17 to 1, and the slide ends at tick 36, about 600
			// ms.
			bossOffsetX = slideTimer * 60 / 1000;
			if (bossOffsetX < 36)
			{
				if (bossOffsetX >= 18)
				{
					bossOffsetX = 36 - bossOffsetX;

					// The drop starts once, at the turn of the slide; a dropped top never starts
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
				slideTimer += elapsed;
			}
			else
			{
				slideTimer = -1;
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
					// dropHitTested is set whether or not the car is hit, so the car is tested
					// only once, when the top first passes the top of the car's box.
					if (!dropHitTested && bossTop.y + dropOffset > carSprite.y + (carSprite.boxTop << 8))
					{
						// Sum of the two right half widths, in fixed point, used as the horizontal
						// hit reach.
						int reach = ((carSprite.boxRight + bossTop.boxRight << 8));
						if (bossTop.x + reach >= carSprite.x
							&& bossTop.x - reach <= carSprite.x
							)
						{
							startKnockDown();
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
							addScore(points, 1, now, screenWidth << 7, 15872, (byte) 12);
						}
						dropHitTested = true;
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

	private void drawBoss(Graphics graphics, int offsetX)
	{

		drawSprite(graphics, 0, (bossBottom.x + bossOffsetX), (bossBottom.y));
		if (!dropped)
		{
			drawSprite(graphics, bossTop.frame, (bossTop.x), (bossTop.y + dropOffset));
		}

	}

	private void loadBackdropSprites()
	{

		loadSprite(10, 21506);

		// Slot 12 gets one of two sprites by lock state. releaseBackdropSprites frees the same three slots.
		if (gameState.isArcade())
		{
			loadSprite(12, 21509);
		}
		if (!gameState.isArcade())
		{
			loadSprite(12, 21508);
		}
		loadSprite(11, 21507);
	}

	private void resetBackdrops()
	{
		backdropA.state = 0;
		touchdownTime = -1;
		backdropB.state = 0;
		waveOffset = 0;
		backdropC.state = 0;
		cloudY = 0;
		cloudDirection = 1;

		lastStageUpdate = -1;

		findMarker(415, 0);
		backdropA.x = markerX << 8;
		backdropA.y = markerY << 8;
	}

	private void releaseBackdropSprites()
	{
		TextCache.markUnused(10);
		TextCache.markUnused(12);
		TextCache.markUnused(11);
	}

	private void updateTouchdown(int now)
	{
		frameStep = 4;
		if (touchdownTime != -1)
		{
			// One phase step is 16 ms. frameStep goes 4,4,4,3,3,2,2,1, holds 0 through phase 27,
			// then 1..3 for phases 28..30. The dive ends at phase 31.
			int steps = (now - touchdownTime) >> 4;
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
				touchdownTime = -1;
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
			if (steps >= 0 && steps < waveOffsetTable.length)
			{
				waveOffset = waveOffsetTable[steps] << 8;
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
		if (lastStageUpdate < 0)
		{
			lastStageUpdate = now;
		} // check for last frame update time set
		int elapsed = (int) (now - lastStageUpdate);     // calculate elapsed milliseconds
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
		lastStageUpdate = now;                            // set time of latest frame update
		// Equal to elapsed. The y moves 2 units per ms, so one sweep of 0..7424 (29 << 8) takes
		// about 3.7 s.
		int delta = elapsed * 6 / 6;              // change in y since last frame
		if (cloudDirection < 0)
		{                                            // going down
			cloudY -= (delta << 1);                      //  update y
			if (cloudY <= 0)
			{                                     //  going down complete
				cloudDirection = 1;                               //    change direction
				cloudY = 0;                           //    limit y
			}
		}
		else
		{                                                    // going up
			cloudY += (delta << 1);                      //  update y
			if (cloudY >= (layerY << 8))
			{                 //  going up complete
				cloudDirection = -1;                              //    change direction
				cloudY = (layerY << 8);               //    limit y
			}
		}

		if (player.state == 81)
		{
			// While the player has animation 81, the y follows the player instead of bouncing.
			cloudY = (player.y - 13141) + 256;
		}

		int baseLine = (cloudY - 256) & ~0xff;            // round y down to multiple of 256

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
	 * Draws a dithered 4 pixel wide vertical gradient from colour (topRed, topGreen, topBlue) at
	 * row topRow to colour (bottomRed, bottomGreen, bottomBlue) at row bottomRow; when storeEdge is
	 * set the top colour is kept for edge filling.
	 */
	private void fillGradient(Image image, boolean storeEdge, int topRow, int topRed, int topGreen, int topBlue, int bottomRow, int bottomRed, int bottomGreen, int bottomBlue)
	{
		int height = image.getHeight();
		Graphics graphics = image.getGraphics();
		for (int y = 0; y < height; y++)
		{              // for each row of the image
			int t = y - topRow;                                       //   offset of the row from top
			int span = bottomRow - topRow;                                       //   height of the gradient in pixels
			if (t < 0)
			{
				t = 0;                                      //   offset in range
			}
			if (t > span)
			{
				t = span;
			}
			// t is clamped to 0..span, so rows outside topRow..bottomRow take the end colours. span must be
			// non-zero.
			int r = topRed + (t * (bottomRed - topRed)) / span;                 //     base red level of the row
			int g = topGreen + (t * (bottomGreen - topGreen)) / span;                 //     base green level of the row
			int b = topBlue + (t * (bottomBlue - topBlue)) / span;                 //     base blue level of the row
			for (int x = 0; x < 4; x++)
			{          //     for each pixel on the row
				int dither = ditherMatrix[((y & 3) << 2) + (x & 3)] >> 5;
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
				if (x == 1 && y == 0 && storeEdge)
				{           //       for second pixel in top row only
					edgeRed = rOut;                                    //         store red
					edgeGreen = gOut;                                    //         store green
					edgeBlue = bOut;                                    //         store blue
				}
			}
		}
	}


	private void fillGradientStrips(Image image, boolean storeEdge, int topRow, int topRed, int topGreen, int topBlue, int bottomRow, int bottomRed, int bottomGreen, int bottomBlue)
	{
		int width = image.getWidth();
		int height = image.getHeight();
		fillGradient(image, storeEdge, topRow, topRed, topGreen, topBlue, bottomRow, bottomRed, bottomGreen, bottomBlue);                            // draw 4 pixel wide strip
		Graphics graphics = image.getGraphics();
		// Copies the 4 pixel strip across by drawing the image into itself under a 4 pixel clip.
		for (int x = 4; x < width; x += 4)
		{              // rest of pixels
			graphics.setClip(x, 0, 4, height);                    //   clip to 4 pixel wide strip
			graphics.drawImage(image, x, 0, Graphics.TOP | Graphics.LEFT);                  //   draw first strip to clip
		}
		graphics.setClip(0, 0, width, height);                        // unclip
	}


	private void fillGradientTiles(Image image, boolean storeEdge, int topRow, int topRed, int topGreen, int topBlue, int bottomRow, int bottomRed, int bottomGreen, int bottomBlue)
	{
		int width = image.getWidth();
		int height = image.getHeight();
		int tileH = height;
		Image tileImage = Image.createImage(4, tileH);                 // create tile
		fillGradient(tileImage, storeEdge, topRow, topRed, topGreen, topBlue, bottomRow, bottomRed, bottomGreen, bottomBlue);         // draw tile
		Graphics graphics = image.getGraphics();                     // graphics object for adding to original image
		// setClip takes a height, so the clip covers rows topRow to topRow + bottomRow.
		graphics.setClip(0, topRow, width, bottomRow);                   // clipping for filling edges
		graphics.setColor(bottomRed, bottomGreen, bottomBlue);                       // colour for filling edges
		for (int x = 0; x < width; x += 4)
		{              // for each 4 pixel column
			// The rightmost column sits at y 0 and each column to its left rises 1 pixel. At width
			// 176, x 0 is drawn at y -43.
			int y = -((width - (x + 4)) >> 2);                      //   y offset for the tile
			graphics.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);    //   draw tile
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
	 * stageMarkers holds 4 shorts per entry: x, y, unused here, then type. Returns the entry of the
	 * index-th match counting from 0, or -1. On a match it sets markerX and markerY; on -1 they
	 * keep their old values.
	 */
	private int findMarker(int type, int index)
	{
		for (int i = 0; i < (stageMarkers.length >> 2); ++i)
		{
			if (type == stageMarkers[4 * i + 3])
			{
				if (index-- <= 0)
				{
					markerX = stageMarkers[4 * i + 0];
					markerY = stageMarkers[4 * i + 1];
					return i;
				}
			}
		}
		return -1;
	}

	private int countMarkers(int type)
	{
		int count = 0;
		for (int i = 0; i < (stageMarkers.length >> 2); ++i)
		{
			if (type == stageMarkers[4 * i + 3])
			{
				++count;
			}
		}
		return count;
	}


	private void drawLayer(Graphics graphics, int layerId, int value, int i3, int i4, int left, int top)
	{
		if (302 == layerId)
		{
			int stage;
			// Stage is stageKind when it is 1..5, otherwise 1. The chosen table needs 12 shorts
			// per stage.
			if (this.stageKind > 0 && this.stageKind <= 5)
			{
				stage = this.stageKind;
			}
			else
			{
				stage = 1;
			}
			short[] table;
			if (gameState.isArcade())
			{
				table = hudLayoutLocked;
			}
			else
			{
				table = hudLayoutUnlocked;
			}
			if (table != null)
			{
				hudIconX = table[(stage - 1) * 12 + 0];
				hudIconY = table[(stage - 1) * 12 + 1];
				hudLivesColonX = table[(stage - 1) * 12 + 2];
				hudLivesColonY = table[(stage - 1) * 12 + 3];
				hudLivesX = table[(stage - 1) * 12 + 4];
				hudLivesY = table[(stage - 1) * 12 + 5];
				hudStageLabelX = table[(stage - 1) * 12 + 6];
				hudStageLabelY = table[(stage - 1) * 12 + 7];
				hudStageColonX = table[(stage - 1) * 12 + 8];
				hudStageColonY = table[(stage - 1) * 12 + 9];
				hudStageX = table[(stage - 1) * 12 + 10];
				hudStageY = table[(stage - 1) * 12 + 11];
			}
			// Resets the layer 305 edge fill to black unless a gradient stores another colour.
			edgeRed = 0;
			edgeGreen = 0;
			edgeBlue = 0;
		}
		switch (this.stageKind)
		{
			case 2:
				handlePhase2(graphics, layerId, value, i3, i4, left, top);
				break;
			case 3:
				handlePhase3(graphics, layerId, value, i3, i4, left, top);
				break;
			case 4:
				handlePhase4(graphics, layerId, value, i3, i4, left, top);
				break;
			case 5:
				handlePhase5(graphics, layerId, value, i3, i4, left, top);
				break;
			default:
				handlePhase1(graphics, layerId, value, i3, i4, left, top);
				break;
		}
		if (layerId == 305)
		{
			int width = 176 + left;
			graphics.setColor(edgeRed, edgeGreen, edgeBlue);
			graphics.fillRect(left, 0, width, originY + shakeOffsetY);
		}

	}

	private void playAttackSound()
	{
		switch (stageKind)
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
		switch (stageKind)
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


	private void drawBird(Graphics graphics)
	{

		// The frame is remapped only for this draw and restored after it, so the sprite's state is
		// unchanged.
		int savedFrame = bird.frame;
		switch (stageKind)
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

		bird.frame = savedFrame;

	}

	private void drawBodyBox(Sprite2 sprite, Graphics graphics)
	{
		// The colour is saved and put back so the caller's colour survives drawBox.
		int color = graphics.getColor();
		sprite.drawBox(graphics, sprite.boxTop, sprite.boxLeft, sprite.boxBottom, sprite.boxRight, true);
		graphics.setColor(color);
	}

	private void drawAttackBox(Sprite2 sprite, Graphics graphics)
	{
		int color = graphics.getColor();
		sprite.drawBox(graphics, sprite.altTop, sprite.altLeft, sprite.altBottom, sprite.altRight, true);
		graphics.setColor(color);
	}

	private void drawUnmirroredBodyBox(Sprite2 sprite, Graphics graphics)
	{
		int color = graphics.getColor();
		sprite.drawBox(graphics, sprite.boxTop, sprite.boxLeft, sprite.boxBottom, sprite.boxRight, false);
		graphics.setColor(color);
	}

	private final void resetSounds()
	{
		Platform.freeSounds();
	}

	private final boolean saveProgress()
	{
		boolean valid = gameState.writeSettings();
		// The settings are saved before progressUnsaved is cleared.
		progressUnsaved = false;
		return valid;
	}

	public final void setListener(GameView canvas)
	{
		this.canvas = canvas;
	}

    /**
     * Loads and releases the sprite resources of each phase and draws the layered
     * background and the item markers.
     */

    /**
     * Sprite objects are created lazily. The player, bird and car are recreated together if any
     * one of them is null.
     */
    private void setupSprites() {
        loadSprite(3, 59392);
        if (this.gameState.isArcade()) {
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
            // Stage kind 5 loads neither 6, 7 nor 9 and leaves the bird's animation as it was.
            // Stage kind 4 uses 9 in place of 6.
            if (this.stageKind != 5) {
                loadSprite(7, 20480);
                if (this.stageKind != 4) {
                    loadSprite(6, 20481);
                    this.bird.setCacheSlot(6);
                } else {
                    loadSprite(9, 24576);
                    this.bird.setCacheSlot(9);
                }
            }
        } else {
            if (this.player == null || this.bird == null || this.carSprite == null) {
                this.player = new Sprite2(4);
                this.bird = new Sprite2(6);
                this.carSprite = new Sprite2(7);
            }
            this.bird.setCacheSlot(6);
            loadSprite(5, 19459);
            loadSprite(4, 19458);
            loadSprite(6, 19457);
            loadSprite(7, 19456);
        }
        if (this.sideSprite == null) {
            this.sideSprite = new Sprite2(2);
        }
        if (this.stageKind == 2 && (this.backdropA == null || this.backdropB == null || this.backdropC == null)) {
            this.backdropA = new Sprite2(10);
            this.backdropB = new Sprite2(12);
            this.backdropC = new Sprite2(11);
        }
        if (this.stageKind == 1 && (this.bossTop == null || this.bossBottom == null)) {
            this.bossTop = new Sprite2(16);
            this.bossBottom = new Sprite2(16);
        }
        loadCommonSprites();
    }

    /**
     * This mirrors the branches in setupSprites, so each id loaded there is marked unused here.
     * Both must change together.
     */
    private void releaseSprites() {
        TextCache.markUnused(3);
        if (this.gameState.isArcade()) {
            TextCache.markUnused(4);
            TextCache.markUnused(5);
            if (this.stageKind != 5) {
                TextCache.markUnused(7);
                if (this.stageKind != 4) {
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
        releaseCommonSprites();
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
        this.stage1Events = null;
        this.stage1Markers = null;
        this.stage1BirdScript = (byte[][]) null;
        this.backgroundImage = null;
        releaseSprites();
        TextCache.markUnused(8);
    }

    private void enterPhase2() {
        setupSprites();
        loadBackdropSprites();
        loadSprite(8, 23552);
        loadResourceGroup(2);
    }

    private void exitPhase2() {
        this.stage2Events = null;
        this.stage2Markers = null;
        this.stage2TallySpots = null;
        this.waveOffsetTable = null;
        this.stage2BirdScript = (byte[][]) null;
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
        if (!this.rendering && this.gameState.isArcade()) {
            loadSprite(15, 31744);
        }
        if (!this.rendering) {
        }
        loadResourceGroup(3);
    }

    private void exitPhase3() {
        this.stage3Events = null;
        this.stage3BirdScript = (byte[][]) null;
        this.bonusPath = (short[][]) null;
        this.bonusPathAlt = (short[][]) null;
        this.backgroundImage = null;
        releaseSprites();
        TextCache.markUnused(13);
        TextCache.markUnused(17);
        if (this.gameState.isArcade()) {
            TextCache.markUnused(15);
        }
    }

    private void enterPhase4() {
        setupSprites();
        loadResourceGroup(4);
    }

    private void exitPhase4() {
        this.stage4Events = null;
        this.stage4Markers = null;
        this.stage4BirdScript = (byte[][]) null;
        this.backgroundImage = null;
        releaseSprites();
    }

    private void enterPhase5() {
        setupSprites();
        loadSprite(14, 52225);
        loadResourceGroup(5);
    }

    private void exitPhase5() {
        this.stage5Events = null;
        this.stage5Markers = null;
        this.backgroundImage = null;
        releaseSprites();
        TextCache.markUnused(14);
    }

    private final void paintStack(Graphics graphics, int index, int baseX, int baseY, int limit) {
        int count = 0;
        // Slots are painted from the last one down, so lower indexes end up on top. A slot is
        // skipped when empty (-1), when its limit is -1, or when its limit exceeds the given one.
        for (int j = this.stackSlots.length - 1; j > -1; j--) {
            if (this.stackSlots[j] != -1 && this.frontLayerThreshold[j] <= limit && this.frontLayerThreshold[j] != -1) {
                TextCache.getFrames(this.stackSlots[j])[0].draw(graphics, baseX + this.frontLayerX[j], baseY + this.frontLayerY[j], 0);
            }
        }
        short offset = 0;
        // An empty or unloaded slot adds no height, so the fill starts right at its y.
        if (this.stackSlots[index] != -1 && TextCache.hasValue(this.stackSlots[index])) {
            offset = TextCache.getFrames(this.stackSlots[index])[0].height;
        }
        // The fill is a fixed 176 wide, the same as the captured image width.
        int width = 176;
        int fillY = baseY + this.frontLayerY[index] + offset;
        fillBlueRect(graphics, baseX + this.frontLayerX[index], fillY, width, this.screenHeight - fillY);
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
            graphics.drawImage(this.backgroundImage, x + this.backLayerX[0], y + this.backLayerY[0], 20);
            start = 1;
        }
        int skipped = 0;
        for (int k = start; k < this.backSlots.length; k++) {
            // A slot is drawn only when it is non-empty and its threshold is at most limit.
            if (this.backSlots[k] != -1 && this.backLayerThreshold[k] <= limit) {
                TextCache.getFrames(this.backSlots[k])[0].draw(graphics, x + this.backLayerX[k], y + this.backLayerY[k], 0);
            }
        }
    }

    public void prepare() {
        if (this.cachedImage != null) {
            TextCache.resetCounters();
            return;
        }
        // Teardown comes first so that 301 reloads under stage kind 3 and the rendering flag.
        // rendering stays true until getSplashImage clears it.
        drawLayer(null, 303, 0, 0, 0, this.originX, this.originY);
        int savedDifficulty = this.stageKind;
        this.stageKind = 3;
        this.rendering = true;
        drawLayer(null, 301, 0, 0, 0, this.originX, this.originY);
        // Runs between the load step and the table step, after 303 has marked the old entries
        // unused.
        TextCache.releaseUnused();
        drawLayer(null, 302, 0, 0, 0, this.originX, this.originY);
        this.stageKind = savedDifficulty;
    }

    public Image getSplashImage() {
        // A cached image is handed out once and then dropped. The next call renders a new one.
        if (this.cachedImage != null) {
            Image cached = this.cachedImage;
            this.cachedImage = null;
            return cached;
        }
        int canvasHeight = this.canvas.getHeight();
        Image image = Image.createImage(176, canvasHeight);
        Graphics graphics = image.getGraphics();
        int savedDifficulty = this.stageKind;
        this.stageKind = 3;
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
        this.stageKind = savedDifficulty;
        return image;
    }

    private void handlePhase1(Graphics graphics, int event, int value, int offsetX, int offsetY, int left, int top) {
        switch (event) {
            case 301:
                // Counters are reset before loading. The arcade and classic modes load different
                // keys for ids 20 and 27.
                TextCache.resetCounters();
                if (this.gameState.isArcade()) {
                    loadSprite(20, 11265);
                    loadSprite(24, 11267);
                    loadSprite(25, 11268);
                    loadSprite(26, 59393);
                    if (!this.gameState.isEasy()) {
                        loadSprite(27, 15361);
                    }
                } else {
                    loadSprite(20, 11264);
                    loadSprite(24, 11267);
                    loadSprite(25, 11268);
                    loadSprite(26, 59393);
                    if (!this.gameState.isEasy()) {
                        loadSprite(27, 15360);
                    }
                }
                loadBossSprite();
                enterPhase1();
                break;
            case 302: {
                int count = 3;
                // backSlots, backLayerX, backLayerY and backLayerThreshold are parallel, so they must stay the same
                // length. The same holds for stackSlots and frontLayerX/Y/Threshold.
                this.backSlots = new byte[count];
                this.backLayerX = new int[count];
                this.backLayerY = new int[count];
                this.backLayerThreshold = new int[count];
                if (this.gameState.isArcade()) {
                    this.backSlots[0] = -1;
                    this.backSlots[1] = -1;
                    if (!this.gameState.isEasy()) {
                        // Frame 27 is used only when not easy, matching its load in 301 and its
                        // release in 303.
                        this.backSlots[2] = 27;
                    } else {
                        this.backSlots[2] = -1;
                    }
                    int slots = 3;
                    this.stackSlots = new byte[slots];
                    this.frontLayerX = new int[slots];
                    this.frontLayerY = new int[slots];
                    this.frontLayerThreshold = new int[slots];
                    this.stackSlots[0] = 24;
                    this.stackSlots[1] = 25;
                    this.stackSlots[2] = 26;
                } else {
                    this.backSlots[0] = -1;
                    this.backSlots[1] = -1;
                    if (!this.gameState.isEasy()) {
                        this.backSlots[2] = 27;
                    } else {
                        this.backSlots[2] = -1;
                    }
                    // In classic mode the first two stack slots are empty. 310 therefore places
                    // positions at indexes 2 to 4 instead of 0 to 2.
                    int slots = 5;
                    this.stackSlots = new byte[slots];
                    this.frontLayerX = new int[slots];
                    this.frontLayerY = new int[slots];
                    this.frontLayerThreshold = new int[slots];
                    this.stackSlots[0] = -1;
                    this.stackSlots[1] = -1;
                    this.stackSlots[2] = 24;
                    this.stackSlots[3] = 25;
                    this.stackSlots[4] = 26;
                }
                // This must be sized before 310 runs, because 310 copies stage1Events into it.
                this.eventTable = new short[this.stage1Events.length];
                handlePhase1(graphics, 310, value, offsetX, offsetY, left, top);
                break;
            }
            case 303:
                TextCache.markUnused(20);
                releaseBossSprite();
                if (this.gameState.isArcade()) {
                    TextCache.markUnused(21);
                    TextCache.markUnused(24);
                    TextCache.markUnused(25);
                    TextCache.markUnused(26);
                    if (!this.gameState.isEasy()) {
                        TextCache.markUnused(27);
                    }
                } else {
                    TextCache.markUnused(21);
                    TextCache.markUnused(22);
                    TextCache.markUnused(23);
                    TextCache.markUnused(24);
                    TextCache.markUnused(25);
                    TextCache.markUnused(26);
                    if (!this.gameState.isEasy()) {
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
                // The boss is drawn only for values above 999999.
                if (value > 999999) {
                    drawBoss(graphics, offsetX);
                }
                paintStack(graphics, this.stackSlots.length - 1, left, top, value);
                break;
            case 307: {
                // Integer division gives one more marker per 80 units above 1000. For example
                // value 1400 gives 5, and any value below 1080 gives 0.
                int count = (value - 1000) / 80;
                for (int idx = 0; idx < this.itemsRequired; idx++) {
                    // Markers sit four to a column, filling bottom-up as row grows. With itemsRequired
                    // 24 this gives columns 0 to 5.
                    int col = idx >> 2;
                    int row = idx & 3;
                    // Once every item is collected, the first count markers move to the x,y pairs
                    // stored at stage1TallySpots[2*idx] and [2*idx+1].
                    if (idx < count && this.actionCounter == this.itemsRequired) {
                        // Shift binds looser than +, so the whole sum is scaled by 256, not just
                        // the last term. For example left 0 and a stage1TallySpots x of 10 give 2560.
                        // bird.offsetX is added outside the parentheses and so is not scaled.
                        drawFrame0(graphics, 0, this.bird.offsetX + (left + (this.stage1TallySpots[idx + idx] * 6) / 6 << 8), top + (this.stage1TallySpots[idx + idx + 1] * 6) / 6 << 8);
                    } else if (idx < this.actionCounter) {
                        // The whole coordinate is scaled by 256 here too. For example left 0, col
                        // 1 and row 2 give x (0+12+6)<<8 = 4608 and y (0+55-12)<<8 = 11008.
                        drawFrame0(graphics, 0, left + 12 + (6 * col) << 8, top + 55 - (6 * row) << 8);
                    } else if (!this.gameState.isArcade()) {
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
                drawLivesAndStage(graphics, value, left, top);
                break;
            case 310:
                if (this.gameState.isArcade()) {
                    if (!this.gameState.isEasy()) {
                        this.backLayerX[2] = 72;
                        this.backLayerY[2] = 137;
                        this.backLayerThreshold[2] = 0;
                    }
                    this.frontLayerX[0] = 4;
                    this.frontLayerY[0] = 72;
                    this.frontLayerThreshold[0] = 24;
                    this.frontLayerX[1] = 159;
                    this.frontLayerY[1] = 72;
                    this.frontLayerThreshold[1] = 33;
                    this.frontLayerX[2] = 0;
                    this.frontLayerY[2] = 196;
                    // A threshold of -1000 lets this slot paint for any limit of at least -1000.
                    this.frontLayerThreshold[2] = -1000;
                } else {
                    if (!this.gameState.isEasy()) {
                        this.backLayerX[2] = 82;
                        this.backLayerY[2] = 131;
                        this.backLayerThreshold[2] = 0;
                    }
                    this.frontLayerX[2] = 4;
                    this.frontLayerY[2] = 72;
                    this.frontLayerThreshold[2] = 24;
                    this.frontLayerX[3] = 159;
                    this.frontLayerY[3] = 72;
                    this.frontLayerThreshold[3] = 33;
                    this.frontLayerX[4] = 0;
                    this.frontLayerY[4] = 196;
                    this.frontLayerThreshold[4] = -1000;
                }
                this.backLayerX[0] = 0;
                this.backLayerY[0] = 0;
                this.backLayerThreshold[0] = 0;
                // eventTable is a separate copy here, so the negation below leaves stage1Events
                // unchanged.
                for (int count = 0; count < this.stage1Events.length; count++) {
                    this.eventTable[count] = this.stage1Events[count];
                }
                // When not easy the first entry is kept negated.
                if (!this.gameState.isEasy()) {
                    this.eventTable[0] = (short) -this.eventTable[0];
                }
                // These are shared references, not copies. Nulling the source fields on exit
                // leaves these still pointing at the old arrays.
                this.stageMarkers = this.stage1Markers;
                this.birdScript = this.stage1BirdScript;
                this.itemsRequired = 24;
                this.pathTopY = 20;
                this.pathBottomY = 189;
                // This is 189 + 7 = 196.
                this.fallLimit = this.pathBottomY + 7;
                this.pathWidth = 48;
                this.fallRate = 32;
                this.laneOriginX = 53;
                this.laneStep = 6;
                this.laneOffset = 8;
                resetBoss();
                break;
            case 311:
                if (this.gameState.isArcade()) {
                    this.backgroundImage = Image.createImage(TextCache.getFrames(20)[0].width,
                            TextCache.getFrames(20)[0].height);
                    // In arcade mode, the frame is drawn over gradient fills and baked into one
                    // image. The frame is then marked unused because only the baked copy is drawn.
                    fillGradientStrips(this.backgroundImage, false, 46, 62, 68, 47, 186, 106, 127, 87);
                    fillGradientTiles(this.backgroundImage, true, 0, 179, 126, 282, 52, 109, 100, 221);
                    TextCache.getFrames(20)[0].draw(this.backgroundImage.getGraphics(), 0, 0, 0);
                    TextCache.markUnused(20);
                    break;
                }
                // In classic mode, the image holds the frame alone.
                this.backgroundImage = Image.createImage(TextCache.getFrames(20)[0].width, TextCache.getFrames(20)[0].height);
                TextCache.getFrames(20)[0].draw(this.backgroundImage.getGraphics(), 0, 0, 0);
                TextCache.markUnused(20);
                break;
        }
    }

    private void handlePhase2(Graphics graphics, int event, int value, int offsetX, int offsetY, int left, int top) {
        switch (event) {
            case 301:
                TextCache.resetCounters();
                if (this.gameState.isArcade()) {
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
                loadBackdropSprites();
                break;
            case 302: {
                if (this.gameState.isArcade()) {
                    int count = 1;
                    this.backSlots = new byte[count];
                    this.backLayerX = new int[count];
                    this.backLayerY = new int[count];
                    this.backLayerThreshold = new int[count];
                    this.backSlots[0] = -1;
                } else {
                    int count = 1;
                    this.backSlots = new byte[count];
                    this.backLayerX = new int[count];
                    this.backLayerY = new int[count];
                    this.backLayerThreshold = new int[count];
                    // In classic mode, slot 0 draws frame 20 as a sprite, since 311 builds no
                    // background image in this mode.
                    this.backSlots[0] = 20;
                }
                int count = 3;
                this.stackSlots = new byte[count];
                this.frontLayerX = new int[count];
                this.frontLayerY = new int[count];
                this.frontLayerThreshold = new int[count];
                this.stackSlots[0] = 22;
                this.stackSlots[1] = 23;
                this.stackSlots[2] = 24;
                handlePhase2(graphics, 310, value, offsetX, offsetY, left, top);
                break;
            }
            case 303:
                releaseBackdropSprites();
                TextCache.markUnused(20);
                if (this.gameState.isArcade()) {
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
                updateTouchdown(value);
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
                for (int idx = 0; idx < this.itemsRequired; idx++) {
                    // stage2TallySpots holds one (x, y, frame) triple per item. Items not yet collected are
                    // drawn with a frame 2 higher.
                    int iconFrame = 10 + this.stage2TallySpots[(3 * idx) + 2];
                    if (idx >= this.actionCounter) {
                        iconFrame += 2;
                    }
                    int yOffset = top + this.stage2TallySpots[(3 * idx) + 1] << 8;
                    // When all items are collected and offsetY is non-zero, one marker is drawn 512
                    // scaled units (2 pixels) lower. It moves on every 320 value units. For
                    // example value 650 gives count 8, so marker 2 is lowered, wrapping by itemsRequired.
                    if (this.actionCounter == this.itemsRequired && offsetY != 0 && idx == (count >> 2) % this.itemsRequired) {
                        yOffset += 512;
                    }
                    drawFrame0(graphics, iconFrame, left + this.stage2TallySpots[(3 * idx) + 0] << 8, yOffset);
                }
                break;
            }
            case 308:
                drawHeader(graphics, left, top, offsetX, offsetY, 2, 26, 94, 118);
                break;
            case 309:
                drawLivesAndStage(graphics, value, left, top);
                break;
            case 310:
                if (this.gameState.isArcade()) {
                    this.backLayerX[0] = 0;
                    this.backLayerY[0] = 0;
                    this.backLayerThreshold[0] = 0;
                } else {
                    this.backLayerX[0] = 0;
                    this.backLayerY[0] = 0;
                    this.backLayerThreshold[0] = 0;
                }
                this.frontLayerX[0] = 0;
                this.frontLayerY[0] = 107;
                this.frontLayerThreshold[0] = 24;
                this.frontLayerX[1] = 163;
                this.frontLayerY[1] = 107;
                this.frontLayerThreshold[1] = 33;
                this.frontLayerX[2] = 0;
                this.frontLayerY[2] = 196;
                this.frontLayerThreshold[2] = -1000;
                // Here eventTable aliases stage2Events directly, so changes to one show in the
                // other.
                this.eventTable = this.stage2Events;
                this.stageMarkers = this.stage2Markers;
                this.birdScript = this.stage2BirdScript;
                this.itemsRequired = 16;
                this.pathTopY = 29;
                this.pathBottomY = 189;
                this.fallLimit = this.pathBottomY + 7;
                this.pathWidth = 48;
                this.fallRate = 28;
                this.laneOriginX = 83;
                this.laneStep = 3;
                this.laneOffset = 8;
                resetBackdrops();
                break;
            case 311:
                if (this.gameState.isArcade()) {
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
                if (gameState.isArcade()) {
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
                if (gameState.isArcade()) {
                    int backCount = 1;
                    backSlots = new byte[backCount];
                    backLayerX = new int[backCount];
                    backLayerY = new int[backCount];
                    backLayerThreshold = new int[backCount];
                    backSlots[0] = -1;
                    int layerCount = 2;
                    stackSlots = new byte[layerCount];
                    frontLayerX = new int[layerCount];
                    frontLayerY = new int[layerCount];
                    frontLayerThreshold = new int[layerCount];
                    stackSlots[0] = 23;
                    stackSlots[1] = 25;
                } else {
                    int backCount = 1;
                    backSlots = new byte[backCount];
                    backLayerX = new int[backCount];
                    backLayerY = new int[backCount];
                    backLayerThreshold = new int[backCount];
                    backSlots[0] = 20;
                    int layerCount = 3;
                    stackSlots = new byte[layerCount];
                    frontLayerX = new int[layerCount];
                    frontLayerY = new int[layerCount];
                    frontLayerThreshold = new int[layerCount];
                    stackSlots[0] = 23;
                    stackSlots[1] = 24;
                    stackSlots[2] = 25;
                }
                eventTable = new short[stage3Events.length];
                // Event 310 writes into the arrays allocated above, so it can only run after them.
                // eventTable is sized from stage3Events, so resource group 3 must already be loaded.
                handlePhase3(graphics, 310, frame, valueX, valueY, x, y);
                break;
            case 303:
                // Sprite 24 was loaded only outside arcade mode, so it is released only there.
                TextCache.markUnused(20);
                if (gameState.isArcade()) {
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
                updatePlatform(frame);
                break;
            case 305:
                drawSpawned(graphics, x + valueX, y + valueY, frame);
                break;
            case 306:
                drawPlatform(graphics);
                // The last index is passed so every layer list length works here, 2 in arcade
                // mode and 3 otherwise.
                paintStack(graphics, stackSlots.length - 1, x, y, frame);
                break;
            case 307:
                {
                    int step = (frame - 1000) / 80;
                    int shown = actionCounter;
                    // A full count draws the whole layer without clipping. A count of zero or less
                    // draws nothing of it.
                    if (shown == itemsRequired) {
                        TextCache.getFrames(stackSlots[0])[0].draw(graphics, x + frontLayerX[0], y + frontLayerY[0], 0);
                    } else if (shown > 0) {
                        // reveal the first layer from the bottom up as the count grows
                        int clipX = graphics.getClipX();
                        int clipY = graphics.getClipY();
                        int clipWidth = graphics.getClipWidth();
                        int clipHeight = graphics.getClipHeight();
                        int margin = 8;
                        int inset = 3;
                        short frameHeight = TextCache.getFrames(stackSlots[0])[0].height;
                        int range = frameHeight - (margin + inset);
                        // The count is taken one lower so that a count of 1 reveals the smallest
                        // strip and itemsRequired - 1 reveals all but the top margin.
                        shown--;
                        // The clip top rises from the layer's bottom toward its top as the count
                        // grows. With itemsRequired 24 the divisor is 22; for a 40 px frame the range
                        // is 40 - 11 = 29. At shown 0 (after the decrement) only the bottom 3 px
                        // are visible, and at shown 22 the top sits 8 px below frontLayerY[0]. The
                        // divisor is zero if itemsRequired is 2.
                        graphics.clipRect(0, y + (frontLayerY[0] + (frameHeight - inset) - range * shown / (itemsRequired - 2)), screenWidth, screenHeight);
                        TextCache.getFrames(stackSlots[0])[0].draw(graphics, x + frontLayerX[0], y + frontLayerY[0], 0);
                        // clipRect only narrows the current clip, so the saved clip is put back
                        // here, or later drawing this frame would stay cut off.
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    // Past frame 15 the platform is drawn over the revealed layer.
                    if (frame > 15) {
                        drawPlatform(graphics);
                    }
                    break;
                }
            case 308:
                drawHeader(graphics, x, y, valueX, valueY, 2, 26, 94, 118);
                break;
            case 309:
                drawLivesAndStage(graphics, frame, x, y);
                break;
            case 310:
                if (gameState.isArcade()) {
                    backLayerX[0] = 0;
                    backLayerY[0] = 0;
                    backLayerThreshold[0] = 0;
                    frontLayerX[0] = 83;
                    frontLayerY[0] = 54;
                    frontLayerThreshold[0] = -1;
                    frontLayerX[1] = 0;
                    frontLayerY[1] = 198;
                    frontLayerThreshold[1] = -1000;
                } else {
                    backLayerX[0] = 0;
                    backLayerY[0] = 0;
                    backLayerThreshold[0] = 0;
                    frontLayerX[0] = 83;
                    frontLayerY[0] = 54;
                    frontLayerThreshold[0] = -1;
                    frontLayerX[1] = 67;
                    frontLayerY[1] = 43;
                    frontLayerThreshold[1] = 50;
                    frontLayerX[2] = 0;
                    frontLayerY[2] = 198;
                    frontLayerThreshold[2] = -1000;
                }
                // eventTable is refilled from stage3Events on every layout reset, dropping changes
                // made during play.
                for (int index = 0; index < stage3Events.length; index++) {
                    eventTable[index] = stage3Events[index];
                }
                stageMarkers = STAGE3_MARKERS;
                birdScript = stage3BirdScript;
                itemsRequired = 24;
                pathTopY = 20;
                pathBottomY = 189;
                // The panel bottom sits 7 px below its top, at y 196.
                fallLimit = pathBottomY + 7;
                pathWidth = 48;
                fallRate = 28;
                laneOriginX = 55;
                laneStep = 3;
                laneOffset = 8;
                // Only this scene sets up the platform, and event 304 is the only one that moves
                // it.
                initPlatform(91, 105);
                break;
            case 311:
                if (gameState.isArcade()) {
                    // In arcade mode sprite 20 is baked into one image together with a painted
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
                if (!gameState.isEasy()) {
                    loadSprite(27, 41986);
                }
                enterPhase4();
                break;
            case 302:
                {
                    int backCount = 2;
                    backSlots = new byte[backCount];
                    backLayerX = new int[backCount];
                    backLayerY = new int[backCount];
                    backLayerThreshold = new int[backCount];
                    backSlots[0] = -1;
                    if (!gameState.isEasy()) {
                        backSlots[1] = 27;
                    } else {
                        backSlots[1] = -1;
                    }
                    int layerCount = 5;
                    stackSlots = new byte[layerCount];
                    frontLayerX = new int[layerCount];
                    frontLayerY = new int[layerCount];
                    frontLayerThreshold = new int[layerCount];
                    stackSlots[0] = 21;
                    stackSlots[1] = 22;
                    stackSlots[2] = 21;
                    stackSlots[3] = 22;
                    stackSlots[4] = 23;
                    eventTable = new short[stage4Events.length];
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
                    if (actionCounter < itemsRequired) {
                        lift -= 4;
                    }
                    // While counting, the sprite sits 4 px higher and a further itemsRequired -
                    // actionCounter px up. It lands at y + 0 when the count reaches the limit. For
                    // example, a count of 20 of 24 gives -4 - 4 = -8.
                    int offset = lift - (itemsRequired - actionCounter);
                    TextCache.getFrames(26)[0].draw(graphics, x + 28, y + offset, 0);
                    break;
                }
            case 308:
                drawHeader(graphics, x, y, valueX, valueY, 2, 26, 94, 118);
                break;
            case 309:
                drawLivesAndStage(graphics, frame, x, y);
                break;
            case 310:
                backLayerX[0] = 0;
                backLayerY[0] = 0;
                backLayerThreshold[0] = 0;
                if (!gameState.isEasy()) {
                    backLayerX[1] = 84;
                    backLayerY[1] = 172;
                    backLayerThreshold[1] = 0;
                }
                frontLayerX[0] = 4;
                frontLayerY[0] = 72;
                frontLayerThreshold[0] = 24;
                frontLayerX[1] = 159;
                frontLayerY[1] = 72;
                frontLayerThreshold[1] = 29;
                frontLayerX[2] = 4;
                frontLayerY[2] = 107;
                frontLayerThreshold[2] = 33;
                frontLayerX[3] = 159;
                frontLayerY[3] = 107;
                frontLayerThreshold[3] = 39;
                frontLayerX[4] = 0;
                frontLayerY[4] = 196;
                frontLayerThreshold[4] = -1000;
                // eventTable is sized from stage4Events in event 302, which must run before this event.
                for (int index = 0; index < stage4Events.length; index++) {
                    eventTable[index] = stage4Events[index];
                }
                if (!gameState.isEasy()) {
                    // The sign flip lands in the copy made above, so stage4Events keeps its loaded
                    // value for the next entry into this scene.
                    eventTable[0] = (short) -eventTable[0];
                }
                stageMarkers = stage4Markers;
                birdScript = stage4BirdScript;
                itemsRequired = 24;
                pathTopY = 20;
                pathBottomY = 189;
                fallLimit = pathBottomY + 7;
                pathWidth = 48;
                fallRate = 32;
                laneOriginX = 53;
                laneStep = 6;
                laneOffset = 8;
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
                    backLayerX = new int[backCount];
                    backLayerY = new int[backCount];
                    backLayerThreshold = new int[backCount];
                    backSlots = new byte[backCount];
                    backSlots[0] = -1;
                    int layerCount = 3;
                    stackSlots = new byte[layerCount];
                    frontLayerX = new int[layerCount];
                    frontLayerY = new int[layerCount];
                    frontLayerThreshold = new int[layerCount];
                    stackSlots[0] = 21;
                    stackSlots[1] = 22;
                    stackSlots[2] = 23;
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
                paintStack(graphics, stackSlots.length - 1, x, y, frame);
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
                backLayerX[0] = 0;
                backLayerY[0] = 0;
                backLayerThreshold[0] = 0;
                frontLayerX[0] = 4;
                frontLayerY[0] = 107;
                frontLayerThreshold[0] = 24;
                frontLayerX[1] = 159;
                frontLayerY[1] = 107;
                frontLayerThreshold[1] = 33;
                frontLayerX[2] = 0;
                frontLayerY[2] = 196;
                frontLayerThreshold[2] = -1000;
                // eventTable is the loaded stage5Events array itself, not a copy, so writes to eventTable
                // in this scene change stage5Events. The third and fourth scenes copy instead.
                eventTable = stage5Events;
                stageMarkers = stage5Markers;
                // This scene has no grid. The other scenes set one from a loaded byte matrix.
                birdScript = (byte[][]) null;
                itemsRequired = 24;
                pathTopY = 20;
                pathBottomY = 189;
                fallLimit = pathBottomY + 7;
                pathWidth = 48;
                fallRate = 32;
                laneOriginX = 53;
                laneStep = 6;
                laneOffset = 8;
                // java.util.Random gives the same sequence for the same seed, so each level
                // replays identically. For example, level 3 seeds 4487440.
                random.setSeed(4487140 + 100 * gameState.getCurrentLevel());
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
        // events that read stage3Events, stage4Events, stage4Markers, stage5Events and stage5Markers.
        switch (group) {
            case 1:
                stage1Events = readShortArray(62466);
                stage1Markers = readShortArray(62467);
                stage1BirdScript = readByteMatrix(62465);
                stage1TallySpots = readBytes(62464);
                break;
            case 2:
                stage2Events = readShortArray(22530);
                stage2Markers = readShortArray(22531);
                stage2TallySpots = readShortArray(22528);
                stage2BirdScript = readByteMatrix(22529);
                waveOffsetTable = readBytes(22532);
                break;
            case 3:
                stage3BirdScript = readByteMatrix(32770);
                stage3Events = readShortArray(32771);
                bonusPath = readShortMatrix(32768);
                bonusPathAlt = readShortMatrix(32769);
                break;
            case 4:
                stage4Events = readShortArray(43009);
                stage4Markers = readShortArray(43010);
                stage4BirdScript = readByteMatrix(43008);
                break;
            case 5:
                stage5Events = readShortArray(53248);
                stage5Markers = readShortArray(53249);
            default:
                break;
        }
        canvas.unloadChunk(-1);
    }

    /**
     * All shared tables are read in one pass. The canvas is told only after the last one is in
     * place.
     */
    private void loadAllTables() {
        hudLayoutUnlocked = readShortArray(63504);
        hudLayoutLocked = readShortArray(63516);

        bounceHeightsLong = readShortArray(63524);
        bounceHeightsShort = readShortArray(63525);
        jumpArcX = readShortArray(63526);
        jumpArcY = readShortArray(63527);

        fallFrames = readBytes(63521);
        fallOffsetsX = readBytes(63522);
        fallOffsetsY = readBytes(63523);
        introLandingShake = readBytes(63520);
        landingShake = readBytes(63519);
        turnShakeRight = readBytes(63517);
        turnShakeLeft = readBytes(63518);

        climbDownFrames = readBytes(63530);
        climbDownFramesAlt = readBytes(63529);
        climbDownOffsetsX = readBytes(63531);
        climbDownOffsetsY = readBytes(63532);
        climbUpFrames = readBytes(63534);
        climbUpFramesAlt = readBytes(63533);
        climbUpOffsetsX = readBytes(63535);
        climbUpOffsetsY = readBytes(63536);
        enemyClimbUpX = readBytes(63514);
        enemyClimbUpY = readBytes(63515);
        enemyClimbUpFrames = readBytes(63513);
        enemyClimbDownX = readBytes(63511);
        enemyClimbDownY = readBytes(63512);
        enemyClimbDownFrames = readBytes(63510);
        heightOffsets = readShortArray(63506);

        animTable = readBytes(63505);
        hopHeights = readShortArray(63508);
        hopFrames = readBytes(63507);
        leapArc = readShortArray(63509);

        pathTable5 = readShortMatrix(63492);
        pathTable6 = readShortMatrix(63493);
        pathTable7 = readShortMatrix(63494);
        pathTable8 = readShortMatrix(63495);
        pathTable9 = readShortMatrix(63496);
        pathTable10 = readShortMatrix(63497);
        pathTable11 = readShortMatrix(63498);
        pathTable12 = readShortMatrix(63499);
        pathTable13 = readShortMatrix(63500);
        pathTable14 = readShortMatrix(63501);
        pathTable15 = readShortMatrix(63502);
        pathTable16 = readShortMatrix(63503);
        pathTable18 = readShortMatrix(63489);
        pathTable17 = readShortMatrix(63488);
        pathTable20 = readShortMatrix(63491);
        pathTable19 = readShortMatrix(63490);

        introHopPath = readIntMatrix(63528);

        canvas.unloadChunk(-1);
    }

    /**
     * The byte table is returned as the canvas loads it, with no header parsed here.
     */
    private byte[] readBytes(int resId) {
        return canvas.loadResource(resId);
    }

    /**
     * The layout is a big-endian int row width followed by row-major bytes. Read failures report
     * error 3 instead of throwing.
     */
    private byte[][] readByteMatrix(int resId) {
        DataInputStream stream = canvas.openStream(resId);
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
            canvas.reportError(3);
        }
        return grid;
    }

    /**
     * Same layout as readByteMatrix, with 4-byte int cells.
     */
    private int[][] readIntMatrix(int resId) {
        DataInputStream stream = canvas.openStream(resId);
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
            canvas.reportError(3);
        }
        return grid;
    }

    private short[] readShortArray(int resId) {
        DataInputStream stream = canvas.openStream(resId);
        short[] array = null;
        try {
            // The length is half the bytes available, so an odd trailing byte is ignored. Like the
            // matrix readers, this relies on available() reporting every remaining byte.
            array = new short[stream.available() / 2];
            for (int i = 0; i < array.length; i++) {
                array[i] = stream.readShort();
            }
        } catch (IOException e) {
            canvas.reportError(3);
        }
        return array;
    }

    /**
     * Same layout as readByteMatrix, with 2-byte short cells.
     */
    private short[][] readShortMatrix(int resId) {
        DataInputStream stream = canvas.openStream(resId);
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
            canvas.reportError(3);
        }
        return grid;
    }

  // Positions are 8.8 fixed point; eventTable holds four shorts per entry (x, y, extent, type).
  private void updatePlayer(int delta, int now) {
    // lastPlayerUpdate is not advanced while playerCaptured; updateSprites() sets it back to -1 when it ends the
    // freeze, so the first frame afterwards is seeded again.
    if (this.playerCaptured) {
      return;
    }
    // On the first call lastPlayerUpdate is seeded, so elapsed is 0 and no step is taken.
    if (this.lastPlayerUpdate == -1) {
      this.lastPlayerUpdate = now;
    }
    int elapsed = now - this.lastPlayerUpdate;
    int sinceStart = now - this.player.startTime;
    // Animation step at 60 steps per second since the current state began. For example, 250 ms
    // gives animTick = 15, and 1000 ms gives animTick = 60. Every table below is indexed by animTick, clamped or
    // guarded first.
    int animTick = sinceStart * 60 / 1000;
    if (TextCache.hasValue(13) && now >= this.nextEventTime) {
      // Type-13 sprite while cache slot 13 is loaded; its third argument is a random 0 or 1. The
      // 30 s push is cut to 3 s by updateSprites() once the sprite is gone.
      this.nextEventTime = now + 30000;
      addSprite(now, 0, 0, nextRandom() & 0x1, 0, 13);
    }
    // animTick is negative when startTime lies after now; clamping keeps table indices valid.
    if (animTick < 0) {
      animTick = 0;
    }
    switch (this.player.state) {
      case 61:
      case 62: {
        if (this.keyUpHeld) {
          int index = findClimbUpAt(this.player.x, this.player.y);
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
          int index = findClimbDownAt(this.player.x, this.player.y);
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
          this.strikeTimer = -1;
        }

        if ((this.player.state == 61) && ((this.keyLeftHeld) || (this.keyRightHeld))) {
          setState(62);
        }

        int spawnerIndex = findSpawnerAt(this.player.x, this.player.y);
        // A speed boost disables spawners entirely.
        if (this.chaseDisabled) {
          spawnerIndex = -1;
        }
        // A spawner fires only while no type 11 or 12 sprite exists, so at most one wave is active
        // at a time.
        if ((spawnerIndex >= 0) && (countTypes(11, 12) == 0)) {
          short kind = this.eventTable[(spawnerIndex + 3)];
          int spawnY = this.eventTable[(spawnerIndex + 1)] << 8;
          int mode = 0;
          int offset = 12;

          int leftSpawn = 0; int rightSpawn = 0;
          // Mode 0, 1 or 2 depends on stats value 0, with lower thresholds in expert challenge
          // play. Outside challenge play expert mode always stays at 2.
          if (this.gameState.isArcade()) {
            mode = 2;
            if (!this.gameState.isEasy()) {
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

          if (!this.gameState.isArcade()) {
            mode = 2;
            if (!this.gameState.isEasy()) {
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
            addSprite(now, offset << 8, spawnY, 0, 0, 11);
          }

          if (rightSpawn != 0) {
            // The minus binds before the shift, so this is (176 - offset) << 8, the mirror of the
            // left spawn. Offset 12 gives 164 px, and offset 50 gives 126 px.
            addSprite(now, (0xb0 - offset << 8), spawnY, 0, 0, 11);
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
            if ((isKnockedDown()) && (!this.chaseDisabled))
            {
              // Repeats the step until the player no longer overlaps carSprite, so the player
              // ends up past it rather than stopped by it.
              while (this.player.intersects(this.carSprite))
                this.player.x -= stepX;
            }
          }

          if (this.keyRightHeld) {
            this.player.x += stepX;
            if ((isKnockedDown()) && (!this.chaseDisabled))
            {
              while (this.player.intersects(this.carSprite))
                this.player.x += stepX;
            }
          }

          if (isOffPlatform(oldX)) {
            int allowed = 1;

            // In platform phases (platformPhase) 1 and 3, stepping off while moving the way the player faces
            // undoes the step and skips the fall. facingLeft was set from the keys above, with right
            // winning when both are held.
            switch (this.platformPhase) {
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
              // Stepping off the platform drops the player a fixed 35 px below the current row.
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
                  this.ridingPlatform = false;
                  turn = -1;

                  // turn > 0 means the player passes this edge instead of dropping. Only phase 2
                  // then snaps onto the platform; in other phases nothing more happens.
                  if ((kind == 203) && ((this.platformPhase == 0) || (this.platformPhase == 3))) {
                    turn = 1;
                  }

                  if ((kind == 205) && (this.platformPhase == 2)) {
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
                  } else if (this.platformPhase == 2) {
                    this.player.x = this.platformX;
                    this.platformPhase = 3;
                    this.ridingPlatform = true;
                    playSound((byte) 18);
                  }

                  break;
                case 202:
                case 204:
                case 206:
                case 235:
                  // Fires only when this step crossed edgeX moving right, oldX <= edgeX <= x.
                  if ((oldX > edgeX) || (this.player.x < edgeX)) break;
                  this.ridingPlatform = false;
                  turn = -1;

                  if ((kind == 204) && (this.platformPhase == 0)) {
                    turn = 1;
                  }

                  if ((kind == 206) && ((this.platformPhase == 2) || (this.platformPhase == 1))) {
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
                  } else if (this.platformPhase == 0) {
                    this.player.x = this.platformX;
                    this.platformPhase = 1;
                    this.ridingPlatform = true;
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
            this.strikeTimer = -1;
          }

          if ((this.player.y >> 8 > this.climbBottom - margin)) {
            this.player.frame = 0;
            resetPlayer(61, this.player.x, this.climbBottom << 8, now);
            this.strikeTimer = -1;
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
        if (this.strikeTimer >= 100)
          this.player.frame = 12;
        break;
      case 67:
      case 68: {
        // Past 20 steps the fall continues linearly at 3 px per step from 12 px. For example, animTick =
        // 25 gives 27 px. fallOffsetsY is read only for animTick < 20.
        if (animTick >= 20)
          this.player.y = (this.player.startY + ((12 + 3 * (animTick - 20)) << 8));
        else {
          this.player.y = (this.player.startY + (this.fallOffsetsY[animTick] << 8));
        }

        // animTick is clamped only after y is computed, so y keeps falling while the frame and x offset
        // hold the last table entry.
        if (animTick >= this.fallFrames.length) animTick = this.fallFrames.length - 1;

        if (this.strikeTimer > 0) {
          if (this.strikeTimer >= 100)
            this.player.frame = 12;
          else
            this.player.frame = 11;
        }
        else {
          this.player.frame = this.fallFrames[animTick];
        }

        int dx = this.fallOffsetsX[animTick] << 8;
        if (this.player.facingLeft) {
          dx = -dx;
        }
        this.player.x = (this.player.startX + dx);

        if (this.player.y >= this.climbBottom << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbBottom << 8, now);
          this.strikeTimer = -1;
        }
        break;
      }
      case 69:
        this.player.facingLeft = false;

        // When the animation runs out, hold the last table entry and settle into the ladder-idle
        // state.
        if (animTick >= this.climbDownFrames.length) {
          int last = this.climbDownFrames.length - 1;
          this.player.frame = (!this.altClimbFrames ? this.climbDownFrames[last] : this.climbDownFramesAlt[last]);
          this.player.x = (this.player.startX + (this.climbDownOffsetsX[last] << 8));
          this.player.y = (this.player.startY + (this.climbDownOffsetsY[last] << 8));
          resetPlayer(63, this.player.x, this.player.y, now);
          this.strikeTimer = -1;
        } else {
          this.player.frame = (!this.altClimbFrames ? this.climbDownFrames[animTick] : this.climbDownFramesAlt[animTick]);
          this.player.x = (this.player.startX + (this.climbDownOffsetsX[animTick] << 8));
          this.player.y = (this.player.startY + (this.climbDownOffsetsY[animTick] << 8));
        }

        if (this.player.y >= this.climbBottom << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbBottom << 8, now);
          this.strikeTimer = -1;
        }

        break;
      case 70:
        this.player.facingLeft = true;

        if (animTick >= this.climbUpFrames.length) {
          int last = this.climbUpFrames.length - 1;
          this.player.frame = (!this.altClimbFrames ? this.climbUpFrames[last] : this.climbUpFramesAlt[last]);
          // Left-facing ascent subtracts the x offsets, mirroring state 72.
          this.player.x = (this.player.startX - (this.climbUpOffsetsX[last] << 8));
          this.player.y = (this.player.startY + (this.climbUpOffsetsY[last] << 8));
          resetPlayer(63, this.player.x, this.player.y, now);
          this.strikeTimer = -1;
        } else {
          this.player.frame = (!this.altClimbFrames ? this.climbUpFrames[animTick] : this.climbUpFramesAlt[animTick]);
          this.player.x = (this.player.startX - (this.climbUpOffsetsX[animTick] << 8));
          this.player.y = (this.player.startY + (this.climbUpOffsetsY[animTick] << 8));
        }

        if (this.player.y <= this.climbTop << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbTop << 8, now);
          this.strikeTimer = -1;
        }

        break;
      case 71:
        this.player.facingLeft = true;

        if (animTick >= this.climbDownFrames.length) {
          int last = this.climbDownFrames.length - 1;
          this.player.frame = (!this.altClimbFrames ? this.climbDownFrames[last] : this.climbDownFramesAlt[last]);
          byte xOff = this.climbDownOffsetsX[last];
          byte yOff = this.climbDownOffsetsY[last];
          // Left-facing descent subtracts the x offsets, mirroring state 69.
          this.player.x = (this.player.startX - (xOff << 8));
          this.player.y = (this.player.startY + (yOff << 8));
          resetPlayer(64, this.player.x, this.player.y, now);
          this.strikeTimer = -1;
        } else {
          this.player.frame = (!this.altClimbFrames ? this.climbDownFrames[animTick] : this.climbDownFramesAlt[animTick]);
          byte xOff = this.climbDownOffsetsX[animTick];
          byte yOff = this.climbDownOffsetsY[animTick];
          this.player.x = (this.player.startX - (xOff << 8));
          this.player.y = (this.player.startY + (yOff << 8));
        }

        if (this.player.y >= this.climbBottom << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbBottom << 8, now);
          this.strikeTimer = -1;
        }

        break;
      case 72:
        this.player.facingLeft = false;

        if (animTick >= this.climbUpFrames.length) {
          int last = this.climbUpFrames.length - 1;
          this.player.frame = (!this.altClimbFrames ? this.climbUpFrames[last] : this.climbUpFramesAlt[last]);
          this.player.x = (this.player.startX + (this.climbUpOffsetsX[last] << 8));
          this.player.y = (this.player.startY + (this.climbUpOffsetsY[last] << 8));
          resetPlayer(64, this.player.x, this.player.y, now);
          this.strikeTimer = -1;
        } else {
          this.player.frame = (!this.altClimbFrames ? this.climbUpFrames[animTick] : this.climbUpFramesAlt[animTick]);
          this.player.x = (this.player.startX + (this.climbUpOffsetsX[animTick] << 8));
          this.player.y = (this.player.startY + (this.climbUpOffsetsY[animTick] << 8));
        }

        if (this.player.y <= this.climbTop << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbTop << 8, now);
          this.strikeTimer = -1;
        }

        break;
      case 73: {
        // animTick splits into 8-step cycles. Each full cycle moves 5 px, and within a cycle col 0 and 1
        // add 0 and 1 px, col 2 adds 3 px and cols 3 to 7 add 5 px. For example, animTick = 19 is row 2,
        // col 3, giving 10 + 5 = 15 px below startY.
        int row = animTick >> 3;
        int col = animTick - (row << 3);
        this.player.y = (this.player.startY + ((5 * row) << 8));
        if (col < 2)
          this.player.y += (col << 8);
        else if (col == 2)
          this.player.y += 768;
        else {
          this.player.y += 1280;
        }

        // Facing flips every 8 steps, on each new row.
        this.player.facingLeft = ((animTick >> 3 & 0x1) == 1);
        this.player.frame = 16;

        if (this.player.y >= this.climbBottom << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbBottom << 8, now);
          this.strikeTimer = -1;
        }

        break;
      }
      case 74: {
        int row = animTick >> 3;
        int col = animTick - (row << 3);
        // Mirror of state 73, moving upward by the same 5 px per 8-step cycle.
        this.player.y = (this.player.startY - ((5 * row) << 8));
        if (col < 2)
          this.player.y -= (col << 8);
        else if (col == 2)
          this.player.y -= 768;
        else {
          this.player.y -= 1280;
        }

        this.player.facingLeft = ((animTick >> 3 & 0x1) != 0);
        this.player.frame = 16;

        if (this.player.y <= this.climbTop << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbTop << 8, now);
          this.strikeTimer = -1;
        }

        break;
      }
      case 75:
        if (this.strikeTimer <= 0) {
          setState(61);
          this.player.frame = 0;
          this.strikeTimer = -1;
        } else if (this.strikeTimer >= 100) {
          this.player.frame = 12;
        } else
          this.player.frame = 11;
        break;
      case 76:
        if (animTick < 6)
          this.player.frame = 12; else {
          if (animTick < 100) {
            this.player.frame = 6;
          }
          else if (animTick < 130) {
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
        if (animTick >= 20)
          this.player.y = (this.player.startY + ((12 + 3 * (animTick - 20)) << 8));
        else {
          this.player.y = (this.player.startY + (this.fallOffsetsY[animTick] << 8));
        }

        if (animTick >= this.fallFrames.length) animTick = this.fallFrames.length - 1;

        this.player.frame = this.fallFrames[animTick];

        int dx = this.fallOffsetsX[animTick] << 8;
        if (this.player.facingLeft) {
          dx = -dx;
        }
        this.player.x = (this.player.startX + dx);

        if ((this.touchdownTime == -1) && 
          (this.player.y >= this.climbBottom - 18 << 8)) {
          this.touchdownTime = now;
        }

        // Landing point is 6 px above climbBottom, and the player is placed exactly there.
        if (this.player.y >= this.climbBottom - 6 << 8) {
          this.statsTable.increment(11);
          playSound((byte) 18);
          this.player.frame = 0;
          resetPlayer(78, this.player.x, this.climbBottom - 6 << 8, now);
          this.strikeTimer = -1;
        }

        break;
      }
      case 79: {
        this.player.frame = 6;
        // riseDistance = startY - 86 px, so after 640 ms y = startY - riseDistance = 22016, exactly 86 px.
        // Before that y moves linearly from startY toward 86 px. For example, at 320 ms it is
        // halfway.
        int riseDistance = this.player.startY - 86 * 256;
        if (sinceStart >= 640) {
          this.player.y = (this.player.startY - riseDistance);
          resetPlayer(80, this.player.x, this.player.y, now);
        } else {
          this.player.y = (this.player.startY - riseDistance * sinceStart / 640);
        }
        break;
      }
      case 80: {
        // 128*143 = 18304, which is 71.5 px in 8.8. With span = 167 the curve is a parabola whose
        // vertex is at apexY when sinceStart = 167. At sinceStart = 0, dist*dist/span is 167, so y
        // starts near startY. Integer division truncates each factor separately.
        int apexY = 128 * 143;
        int span = 167;
        int dist = sinceStart - span;
        int apexOffset = dist * dist / span * ((this.player.startY - apexY) / span);
        this.player.y = (apexY + apexOffset);
        this.player.frame = 6;

        // Only after the vertex (dist > 0) does reaching 22016 (86 px) hand over to state 82; the
        // earlier, rising half never triggers it.
        if ((dist > 0) && 
          (this.player.y >= 22016)) {
          resetPlayer(82, this.player.x, this.player.y, now);
        }

        if (this.player.y < this.cloudY - 256 + 13141)
        {
          int points = 500;
          int burstX = this.player.x;
          if (this.chaseDisabled) {
            points += 500;
            burstX *= 2;
          }
          addScore(points, 0, now, burstX, 12459, (byte) 15);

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
          this.strikeTimer = -1;
        }
        break;
      case 82:
        // 174/6 is 29 units per ms, stopping at 30976 (121 px).
        this.player.y = (this.player.startY + sinceStart * 174 / 6);
        this.player.frame = 6;

        if (this.player.y >= 30976) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, 30976, now);
          this.strikeTimer = -1;
        }
        break;
    }

    // strikeTimer counts down by delta, is capped at 300 and uses -1 to mean inactive. Frame 12
    // shows at 100 and above, frame 11 below that.
    if (this.strikeTimer > 0) {
      this.strikeTimer -= delta;
      if (this.strikeTimer > 300) {
        this.strikeTimer = 300;
      }
      if (this.strikeTimer <= 0) {
        this.strikeTimer = -1;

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
    this.lastPlayerUpdate = now;
  }
}
