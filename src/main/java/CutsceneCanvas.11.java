import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Cutscene screens: the stage handlers of the last three scenes, the resource group loaders
// and the readers for packed tables.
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
    private PageBuffer gameState;
    private byte[] buffer;
    private byte[] paletteAlt;
    private Image backgroundImage;
    private Random random;
    private int screenWidth;
    private int screenHeight;
    private int actionCounter;
    private byte[][] frameSet;
    private int bonusTime;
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
    private int bottomY;
    private int hudY;
    private int hudWidth;
    private GameView canvas;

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
}
