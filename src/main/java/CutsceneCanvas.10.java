import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads and releases the sprite resources of each phase and draws the layered
 * background and the lap markers.
 */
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
    short[] colorTableD;
    byte[] buildingFlags;
    byte[] stateBytes;
    byte[] byteTableT;
    byte[] byteTableW;
    byte[] byteTableX;
    byte[] animTable;
    byte[][] byteGridA;
    byte[][] byteGridB;
    byte[][] byteGridC;
    byte[][] byteGridD;
    short[][] frameCoords;
    short[][] altSteps;
    int[][] intGrid;
    private PageBuffer gameState;
    private byte[] buffer;
    private byte[] paletteAlt;
    private Image backgroundImage;
    private int screenHeight;
    private int actionCounter;
    private int baseY;
    private int originX;
    private int originY;
    private int cursorX;
    private int cursorY;
    private int fillBlue;
    static int lastResult;
    private int elapsedTicks;
    private boolean halfwayReached;
    private Sprite2 player;
    private Sprite2 bird;
    private Sprite2 carSprite;
    private Sprite2 sideSprite;
    private Sprite2 pickupA;
    private Sprite2 bannerSprite;
    public int difficulty;
    private byte[][] frameSet;
    private boolean[] flagArray;
    private Sprite2 bossTop;
    private Sprite2 bossBottom;
    private Sprite2 backdropA;
    private Sprite2 backdropB;
    private Sprite2 backdropC;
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
    private Image cachedImage;
    private boolean rendering;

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
}
