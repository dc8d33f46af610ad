/*
 * Runs two levels through phase codes 301 to 311, one handler per level: 301 loads sprite slots
 * and level tables, 302 sizes the per-level arrays and then resets through 310, 303 releases
 * everything, 304 advances timed state, 305 to 309 draw layers, and 311 sets bounds. The level
 * tables come from resource chunks on the canvas, read by the helper readers at the bottom. Both
 * handlers share one set of timing fields, actors and "current" tables, so 301 must run before 302
 * and 310, and 303 leaves the tables null until 301 runs again.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Playfield {
    /**
     * Band tables are filled only by loadLevelData(1).
     */
    private short[] bandXs;
    private short[] bandYs;
    private byte[] bandFlags;
    /**
     * Level one tables, loaded by phase 301 and installed as the current tables by phase 310.
     */
    private short[] stageValues;
    private short[] stageCoins;
    /** Item records of three shorts each: x, y, sprite offset. */
    private short[] itemLayout;
    /**
     * Pristine level two values; phase 310 copies them into currentValues so that platform motion,
     * which rewrites indices 0 and 4, never alters this source.
     */
    private short[] platformValues;
    private short[] hitBoxes;
    private short[] auxShorts;
    private short[] spawnTable;
    private byte[] brickMap;
    /** Per-step camera offsets applied while the fire window runs. */
    private byte[] shakeTable;
    private byte[] brickFlags;
    private byte[] brickTypes;
    private byte[] brickStates;
    private byte[][] bandRows;
    private byte[][] stageMaps;
    private byte[][] platformMaps;
    private short[][] shortRows;
    private short[][] platformGrid;
    private short[][] platformLayer;
    private int[][] intRows;
    private Actor partnerActor;
    private byte[] layerSprites;
    private byte[] activeSprites;
    private Random random;
    /**
     * View size in pixels; the overlay reveal uses it as the clip rectangle's width and height.
     */
    private int viewWidth = 128;
    private int viewHeight = 160;
    /**
     * Timers advance only while this is 5; in any other state the phase 304 and 306 handlers force
     * dt to 0, so waits and animations pause.
     */
    int gameState = 1;
    private int cursorIndex;
    boolean enabled;
    /**
     * These three bounds are set only by level two's phase 311 (41, 41 and 82).
     */
    private int boundLeft;
    private int boundRight;
    private int boundSpan;
    private Actor actorA;
    private Actor actor;
    private byte[][] activeMaps;
    private Actor[] actors = null;

    /**
     * Platform position in 8.8 fixed point; 16384 is 64 << 8, which equals minBound at reset.
     */
    private int scrollPos;
    private int limitZ;
    /**
     * Platform travel limits in whole pixels, compared against scrollPos >> 8.
     */
    private int minBound;
    private int maxBound;
    /**
     * Platform cycle: 0 waits at minBound, 1 moves right, 2 waits at maxBound, 3 moves left.
     */
    private int patternIndex;
    /**
     * Sum of clamped dt since the platform last arrived; a wait ends once it passes 8000.
     */
    private long elapsedMs;
    /**
     * Cleared each time the platform arrives; the player is carried along only while it is true.
     */
    private boolean bounceFlag;
    private Actor bgActor;
    private Actor bottomSprite;
    private Actor centerSprite;
    /**
     * Vertical shake in 8.8 fixed point, added to the bottom sprite's y.
     */
    private int cameraOffset = 0;
    /**
     * Swings between 0 and 4608 in the direction held by lookDirection (1 up, -1 down).
     */
    private int lookOffset = 0;
    private int lookDirection = 0;
    /**
     * -1 marks "no previous tick", so the first tick sets the baseline and yields a dt of 0.
     */
    private long lastTickMs;
    /**
     * Start of the fire window; -1 means no window is running.
     */
    private int endTick;
    /**
     * Background frame 4 is the resting frame, used whenever no window is running.
     */
    private int bgFrame = 4;
    private short[] currentValues = null;
    private short[] coinTable = null;

    /**
     * Per-layer arrays, sized by phase 302 to the level's layer count.
     */
    private int[] frameIndex = null;
    private int[] levelTable = null;
    private int[] delays = null;

    /**
     * Per-overlay position arrays, sized by phase 302 to the level's overlay count.
     */
    private int[] overlayXs = null;
    private int[] overlayYs = null;
    private int[] overlayFlags = null;

    private int itemCount;
    private int offsetBaseY;
    private int baseY2;
    private int baseYLimit;
    private int colWidth;
    private int rangeA;
    private int blockHeight;
    private int blockWidth;
    private int blockGap;
    private int baseX;
    private int baseY;

    public GameScreen canvas = null;

    /**
     * Dispatches one phase code for level one; several cases draw with offsetX and offsetY and use
     * param, paramX and paramY differently per phase.
     */
    private void handlePhaseLevelOne(Graphics graphics, int phase, int param, int paramX, int paramY, int offsetX, int offsetY) {
        switch (phase) {

            case 301:
                // Loads sprite slots and entities before loadLevelData(2), which fills the stage
                // tables that phase 310 later installs.
                GameView.resetCounters();
                GameView.setSlot(20, 21504);
                GameView.setSlot(21, 21505);
                this.initEntities();
                GameScreen.registerMoreKeys();
                GameView.setSlot(8, 23552);
                this.loadLevelData(2);
                return;

            case 302:
                // Level one has two layers and one overlay slot; the overlay sprite is -1.
                this.layerSprites = new byte[2];
                this.frameIndex = new int[2];
                this.levelTable = new int[2];
                this.delays = new int[2];
                this.layerSprites[0] = 20;
                this.layerSprites[1] = 21;
                this.activeSprites = new byte[1];
                this.overlayXs = new int[1];
                this.overlayYs = new int[1];
                this.overlayFlags = new int[1];
                this.activeSprites[0] = -1;
                // Reuses the reset phase so that a fresh start and a restart set identical state.
                handlePhaseLevelOne(graphics, 310, param, paramX, paramY, offsetX, offsetY);
                return;

            case 303:
                GameView.releaseSlot(20);
                GameView.releaseSlot(21);
                GameView.releaseSlots();
                // After release the stage tables are null, so 301 must run again before 302 or
                // 310.
                stageValues = null;
                stageCoins = null;
                itemLayout = null;
                shakeTable = null;
                stageMaps = null;
                GameScreen.initDefaults();
                GameView.releaseSlot(8);
                return;

            // fire window: picks the background frame and camera shake from the elapsed steps
            case 304:
                {
                    // Each step spans 16 time units: now - endTick = 450 gives step 28, which
                    // selects bgFrame 1.
                    int now = param;
                    this.bgFrame = 4;
                    if (this.endTick != -1) {
                        int step = now - this.endTick >> 4;
                        if (step >= 27) {
                            // At step 27 the player switches from animation 78 to 79, and the
                            // second actor from 62 to 63 with its frame restarted.
                            if (this.actorA.animation == 78) {
                                this.setPlayerActor(79, this.actorA.x, this.actorA.y, now);
                            }
                            if (this.actor.animation == 62) {
                                this.actor.animation = 63;
                                this.actor.animationStart = now;
                                this.actor.frame = 0;
                            }
                        }

                        // Frames run 4, 3, 2, 1, 0 over steps 0 to 27, then 1 to 3 over steps 28
                        // to 30, and the window closes at step 31.
                        if (step >= 31) {
                            this.endTick = -1;
                        } else if (step >= 28) {
                            this.bgFrame = step - 27;
                        } else if (step < 3) {
                            this.bgFrame = 4;
                        } else if (step < 5) {
                            this.bgFrame = 3;
                        } else if (step < 7) {
                            this.bgFrame = 2;
                        } else if (step < 8) {
                            this.bgFrame = 1;
                        } else {
                            this.bgFrame = 0;
                        }
                        // Steps outside the shake table, including a negative step before the
                        // window starts, leave no shake.
                        if (step >= 0 && step < shakeTable.length) {
                            this.cameraOffset = shakeTable[step] << 8;
                            return;
                        }
                        this.cameraOffset = 0;
                    }
                    return;
                }

            case 305:
                this.drawEnemies(graphics, offsetX + paramX, offsetY + paramY, param);
                return;

            // background look animation; time deltas over 500 ms or outside play are ignored
            case 306:
                {
                    int now = paramX;
                    // The background is drawn only when param is 60 or more; the foreground is
                    // drawn either way.
                    if (param >= 60) {
                        if (this.lastTickMs < 0L) {
                            this.lastTickMs = now;
                        }
                        int dt = (int) (now - this.lastTickMs);
                        if (dt < 0) {
                            dt = 0;
                        }
                        // A gap over 500 ms is treated as a pause or a stall and moves nothing.
                        if (dt > 500) {
                            dt = 0;
                        }
                        if (this.gameState != 5) {
                            dt = 0;
                        }
                        this.lastTickMs = now;

                        // Offset moves 2 * (dt * 6 / 10), about 1.2 units per ms: dt 50 gives step
                        // 30 and a change of 60, so a full 0 to 4608 sweep takes about 3840 ms.
                        int step = dt * 6 / 10;
                        if (this.lookDirection < 0) {
                            this.lookOffset -= step << 1;
                            if (this.lookOffset <= 0) {
                                this.lookDirection = 1;
                                this.lookOffset = 0;
                            }
                        } else {
                            this.lookOffset += step << 1;
                            if (this.lookOffset >= 4608) {
                                this.lookDirection = -1;
                                this.lookOffset = 4608;
                            }
                        }
                        // Animation 81 pins the offset to the player's y instead of the swing.
                        if (this.actorA.animation == 81) {
                            this.lookOffset = this.actorA.y - 7884 + 768;
                        }
                        // quantized to whole pixels in 8.8 fixed point
                        int rowQuantOffset = (this.lookOffset - 768) & ~0xff;
                        // Only the bottom sprite takes the camera shake; the other layers stay
                        // fixed.
                        bottomSprite.draw(graphics, 0, bgActor.x - 1843, bgActor.y + this.cameraOffset - 1075, false);
                        bgActor.draw(graphics, this.bgFrame, bgActor.x, bgActor.y, false);
                        bgActor.draw(graphics, 5, bgActor.x, bgActor.y, false);
                        // (3 & now >> 9) - 2 gives a sideways jitter from -2 to 1 that changes
                        // every 512 time units.
                        centerSprite.draw(graphics, 0, bgActor.x + (3 & now >> 9) - 2, rowQuantOffset, false);
                        // The lower layer sits 3328 (13 pixels) below the quantized row.
                        int lowerOffset = rowQuantOffset + 6400 - 3072;
                        centerSprite.draw(graphics, 1, bgActor.x, lowerOffset, false);
                        // Frames 2 to 4 cycle once per 512 time units, with the phase shifted by
                        // 256.
                        centerSprite.draw(graphics, 2 + (now + 256 >> 9) % 3, bgActor.x, lowerOffset, false);
                    }
                    this.drawForeground(graphics, 0, offsetX, offsetY, param);
                    return;
                }

            case 307:
                {
                    // Bounce timing: the bouncing item moves on every 320 units of param, because
                    // animStep is shifted right by 2.
                    int animStep = (param - 10) / 80;
                    for (int item = 0; item < itemCount; item++) {
                        int sprite = 10 + itemLayout[item * 3 + 2];
                        // Items at or past the cursor use the sprite two entries further on.
                        if (item >= cursorIndex) {
                            sprite += 2;
                        }
                        int itemY = (offsetY + itemLayout[item * 3 + 1]) << 8;
                        // Once every item is collected and paramY is nonzero, one item at a time
                        // drops 307 (about 1.2 pixels) to bounce; itemCount must be nonzero for
                        // the modulo.
                        if (cursorIndex == itemCount && paramY != 0 && item == (animStep >> 2) % itemCount) {
                            itemY += 307;
                        }
                        // Layout values are pixels; they are shifted into 8.8 for the sprite call.
                        GameScreen.drawEnemySprite(graphics, sprite, (offsetX + itemLayout[item * 3]) << 8, itemY);
                    }
                    break;
                }

            case 308:
                this.drawHeader(graphics, offsetX, paramX, paramY);
                return;

            case 309:
                this.drawClock(graphics, param, offsetX, offsetY);
                break;

            case 310:
                frameIndex[0] = 0;
                levelTable[0] = 0;
                delays[0] = 0;
                frameIndex[1] = 86;
                levelTable[1] = 6;
                delays[1] = 0;
                overlayXs[0] = 0;
                overlayYs[0] = 132;
                activeSprites[0] = -1;
                // Installs the loaded stage tables as the shared current ones used by the draw
                // phases.
                this.currentValues = stageValues;
                this.coinTable = stageCoins;
                this.activeMaps = stageMaps;
                this.itemCount = 16;
                this.offsetBaseY = 19;
                this.baseY2 = 119;
                this.baseYLimit = baseY2 + 6;
                this.rangeA = 32;
                this.colWidth = 24;
                this.blockHeight = 62;
                this.blockWidth = 2;
                this.blockGap = 5;
                bgActor.animation = 0;
                // Clears the fire window and the look swing, and -1 makes the next tick set a
                // fresh time baseline.
                this.endTick = -1;
                bottomSprite.animation = 0;
                this.cameraOffset = 0;
                centerSprite.animation = 0;
                this.lookOffset = 0;
                this.lookDirection = 1;
                this.lastTickMs = -1L;
                // The call comes before baseX and baseY are read, which are then placed into
                // bgActor in 8.8 fixed point.
                findLevelEntry(415, 0);
                bgActor.x = this.baseX << 8;
                bgActor.y = this.baseY << 8;
                return;

            case 311:
                return;

            default:
                break;
        }
    }

    /**
     * Dispatches one phase code for level two, whose 304 phase moves a platform instead of running
     * a fire window.
     */
    private void handlePhaseLevelTwo(Graphics graphics, int phase, int param, int paramX, int paramY, int offsetX, int offsetY) {
        switch (phase) {

            case 301:
                GameView.resetCounters();
                // Loads sprite slots and entities, then loadLevelData(3) for the platform tables.
                GameView.setSlot(20, 31744);
                GameView.setSlot(21, 31745);
                this.initEntities();
                GameView.setSlot(13, 31747);
                GameView.setSlot(17, 31746);
                this.loadLevelData(3);
                return;

            case 302:
                this.layerSprites = new byte[1];
                this.frameIndex = new int[1];
                this.levelTable = new int[1];
                this.delays = new int[1];
                this.layerSprites[0] = 20;
                // One layer and two overlay slots; the first overlay always uses sprite slot 21.
                this.activeSprites = new byte[2];
                this.overlayXs = new int[2];
                this.overlayYs = new int[2];
                this.overlayFlags = new int[2];
                this.activeSprites[0] = 21;
                // Needs platformValues loaded by 301; a separate array keeps the platform edits
                // away from the source table.
                this.currentValues = new short[this.platformValues.length];
                handlePhaseLevelTwo(graphics, 310, param, paramX, paramY, offsetX, offsetY);
                return;

            case 303:
                GameView.releaseSlot(20);
                GameView.releaseSlot(21);
                platformValues = null;
                platformMaps = null;
                platformGrid = null;
                platformLayer = null;
                GameScreen.initDefaults();
                GameView.releaseSlot(13);
                GameView.releaseSlot(17);
                return;

            // moving platform: waits at each end, then travels to the other one
            case 304:
                {
                    int now = param;
                    // Same dt clamping as level one: first tick, negative gaps, gaps over 500 ms,
                    // and ticks outside state 5 all count as 0.
                    if (lastTickMs < 0L) {
                        lastTickMs = now;
                    }
                    int dt = (int) (now - lastTickMs);
                    if (dt < 0) {
                        dt = 0;
                    }
                    if (dt > 500) {
                        dt = 0;
                    }
                    if (this.gameState != 5) {
                        dt = 0;
                    }
                    lastTickMs = now;
                    elapsedMs += (long) dt;
                    int prev = scrollPos;
                    // The player counts as on the platform when standing at pixel row 49 in
                    // animation 61 or 62.
                    boolean onPlatform = (this.actorA.y >> 8) == 49
                            && (actorA.animation == 61 || actorA.animation == 62);
                    switch (patternIndex) {
                        case 0:
                            // While the player stands on it, the wait ignores the timer and ends
                            // only once the player's x passes maxBound + 6 pixels.
                            if (onPlatform) {
                                if (((maxBound + 6) << 8) < actorA.x) {
                                    patternIndex++;
                                }
                                break;
                            }
                            if (elapsedMs > 8000L) {
                                patternIndex++;
                            }
                            break;
                        case 1:
                            // dt << 4 moves 1/16 pixel per ms, so the 14-pixel trip from 64 to 78
                            // takes 224 ms.
                            scrollPos += dt << 4;
                            if ((scrollPos >> 8) >= maxBound) {
                                patternIndex = 2;
                                // Snaps to the exact bound so overshoot does not build up over
                                // several trips.
                                scrollPos = maxBound << 8;
                                elapsedMs = 0L;
                                bounceFlag = false;
                            }
                            // Platform edges sit 6 pixels either side of its centre: at 64 they
                            // are 58 and 70.
                            currentValues[0] = (short) ((scrollPos >> 8) - 6);
                            currentValues[4] = (short) ((scrollPos >> 8) + 6);
                            break;
                        case 2:
                            if (onPlatform) {
                                // Mirror of the right-hand wait: the player must move below
                                // minBound - 6 pixels to release it.
                                if (((minBound - 6) << 8) > actorA.x) {
                                    patternIndex++;
                                }
                                break;
                            }
                            if (elapsedMs > 8000L) {
                                patternIndex++;
                            }
                            break;
                        case 3:
                            scrollPos -= dt << 4;
                            if ((scrollPos >> 8) <= minBound) {
                                patternIndex = 0;
                                scrollPos = minBound << 8;
                                elapsedMs = 0L;
                                bounceFlag = false;
                            }
                            currentValues[0] = (short) ((scrollPos >> 8) - 6);
                            currentValues[4] = (short) ((scrollPos >> 8) + 6);
                            break;
                        default:
                            break;
                    }
                    // carry the player along with the platform
                    if (bounceFlag && actorA.y >> 8 < 61
                            && ((minBound - 6) << 8) <= actorA.x && ((maxBound + 6) << 8) >= actorA.x) {
                        actorA.x += scrollPos - prev;
                    }
                    return;
                }

            case 305:
                this.drawEnemies(graphics, offsetX + paramX, offsetY + paramY, param);
                return;

            case 306:
                drawHint(graphics);
                this.drawForeground(graphics, 1, offsetX, offsetY, param);
                return;

            // reveals the overlay sprite from the bottom as the cursor advances
            case 307:
                {
                    // Overlay reveal: nothing is drawn at cursor 0, and the full sprite is drawn
                    // once the cursor reaches itemCount.
                    int cursor = this.cursorIndex;
                    if (cursor == this.itemCount) {
                        GameView.getSprites(this.activeSprites[0])[0].draw(graphics, offsetX + this.overlayXs[0], offsetY + this.overlayYs[0], 0);
                    } else if (cursor > 0) {
                        // The clip is saved because clipRect only narrows it, and it is restored
                        // after the partial draw.
                        final int clipX = graphics.getClipX();
                        final int clipY = graphics.getClipY();
                        final int clipW = graphics.getClipWidth();
                        final int clipH = graphics.getClipHeight();
                        short spriteHeight = GameView.getSprites(this.activeSprites[0])[0].height;
                        int travel = spriteHeight - 6;
                        cursor--;
                        // The top edge rises from height - 2 to 4 rows into the sprite: with
                        // height 30 and itemCount 24, cursor 1 shows 2 rows and cursor 23 shows
                        // 26.
                        graphics.clipRect(0, this.overlayYs[0] + (spriteHeight - 2) - travel * cursor / (this.itemCount - 2) + offsetY,
                                this.viewWidth, this.viewHeight);
                        GameView.getSprites(this.activeSprites[0])[0].draw(graphics, offsetX + this.overlayXs[0], offsetY + this.overlayYs[0], 0);
                        graphics.setClip(clipX, clipY, clipW, clipH);
                    }
                    // The hint is drawn only when param is above 15.
                    if (param > 15) {
                        this.drawHint(graphics);
                        return;
                    }
                    break;
                }

            case 308:
                this.drawHeader(graphics, offsetX, paramX, paramY);
                return;

            case 309:
                this.drawClock(graphics, param, offsetX, offsetY);
                break;

            case 310:
                this.frameIndex[0] = 0;
                this.levelTable[0] = 0;
                this.delays[0] = 0;
                this.overlayXs[0] = 60;
                this.overlayYs[0] = 33;
                this.overlayFlags[0] = -1;
                this.overlayXs[1] = 0;
                this.overlayYs[1] = 132;
                this.activeSprites[1] = -1;
                // Restores the pristine platform values over any edits from an earlier run.
                for (int i = 0; i < platformValues.length; i++) {
                    currentValues[i] = platformValues[i];
                }
                // Level two uses the shared default coin table rather than its own.
                this.coinTable = GameView.defaultCoinTable;
                this.activeMaps = platformMaps;
                this.itemCount = 24;
                this.offsetBaseY = 14;
                this.baseY2 = 119;
                this.baseYLimit = baseY2 + 6;
                this.rangeA = 32;
                this.colWidth = 24;
                this.blockHeight = 41;
                this.blockWidth = 2;
                this.blockGap = 5;
                minBound = 64;
                maxBound = 78;
                // Starts the cycle parked at minBound, waiting, with the edge values set to match.
                scrollPos = 16384;
                limitZ = 43;
                patternIndex = 0;
                elapsedMs = 0L;
                currentValues[0] = (short) ((scrollPos >> 8) - 6);
                currentValues[4] = (short) ((scrollPos >> 8) + 6);
                lastTickMs = -1L;
                return;

            case 311:
                boundLeft = 41;
                boundRight = 41;
                boundSpan = 82;
                return;

            default:
                break;
        }
    }

    private void loadLevelData(int levelToLoad) {
        // Each level id maps to its own chunk ids, and the chunk is unloaded after every case,
        // including an unknown id.
        switch (levelToLoad) {
            case 1:
                bandXs = readShorts(62466);
                bandYs = readShorts(62467);
                bandRows = readByteTable(62465);
                bandFlags = readBytes(62464);
                break;
            case 2:
                stageValues = readShorts(22530);
                stageCoins = readShorts(22531);
                itemLayout = readShorts(22528);
                stageMaps = readByteTable(22529);
                shakeTable = readBytes(22532);
                break;
            case 3:
                platformMaps = readByteTable(32770);
                platformValues = readShorts(32771);
                platformGrid = readShortTable(32768);
                platformLayer = readShortTable(32769);
                break;
            default:
                break;
        }
        ((GameView) canvas).unloadChunk();
    }

    private byte[] readBytes(int sptr) {
        return ((GameView) canvas).readChunkBytes(sptr);
    }

    /**
     * Chunk layout: an int column count followed by row-major bytes; rows = remaining bytes /
     * columns, so a trailing partial row is dropped (4 + 10 bytes with 5 columns gives 2 rows).
     * This assumes available() reports every remaining byte.
     */
    private byte[][] readByteTable(int sptr) {
        DataInputStream dataInputBytes = ((GameView) canvas).openChunkStream(sptr);

        int maxColumns;
        byte[][] n_tmp2D = null;
        try {
            maxColumns = dataInputBytes.readInt();

            int lines = dataInputBytes.available() / maxColumns;
            n_tmp2D = new byte[lines][maxColumns];
            for (int i = 0; i < lines; i++) {
                for (int j = 0; j < maxColumns; j++) {
                    n_tmp2D[i][j] = dataInputBytes.readByte();
                }
            }
        } catch (IOException e) {
            ((GameView) canvas).requestState(3);
        }
        return n_tmp2D;
    }

    private int[][] readIntTable(int sptr) {
        DataInputStream dataInputBytes = ((GameView) canvas).openChunkStream(sptr);

        int maxColumns;
        int[][] n_tmp2D = null;
        try {
            maxColumns = dataInputBytes.readInt();

            // Divides by 4 because each cell is a 4-byte int.
            int lines = dataInputBytes.available() / 4 / maxColumns;
            n_tmp2D = new int[lines][maxColumns];
            for (int i = 0; i < lines; i++) {
                for (int j = 0; j < maxColumns; j++) {
                    n_tmp2D[i][j] = dataInputBytes.readInt();
                }
            }
        } catch (IOException e) {
            ((GameView) canvas).requestState(3);
        }
        return n_tmp2D;
    }

    private short[] readShorts(int sptr) {
        DataInputStream dataInputBytes = ((GameView) canvas).openChunkStream(sptr);
        short[] n_tmp1D = null;
        try {
            // No header here: the whole chunk is 2-byte shorts, and an odd trailing byte is
            // ignored.
            n_tmp1D = new short[dataInputBytes.available() / 2];
            for (int j = 0; j < n_tmp1D.length; j++) {
                n_tmp1D[j] = dataInputBytes.readShort();
            }
        } catch (IOException e) {
            ((GameView) canvas).requestState(3);
        }
        return n_tmp1D;
    }

    private short[][] readShortTable(int sptr) {
        DataInputStream dataInputBytes = ((GameView) canvas).openChunkStream(sptr);
        short[][] n_tmp2D = null;
        try {
            int maxColumns = dataInputBytes.readInt();

            // Same layout as the byte table, but each cell is a 2-byte short.
            int lines = dataInputBytes.available() / 2 / maxColumns;
            n_tmp2D = new short[lines][maxColumns];
            for (int i = 0; i < lines; i++) {
                for (int j = 0; j < maxColumns; j++) {
                    n_tmp2D[i][j] = dataInputBytes.readShort();
                }
            }
        } catch (IOException e) {
            ((GameView) canvas).requestState(3);
        }
        return n_tmp2D;
    }
}
