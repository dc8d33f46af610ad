/*
 * Runs the game's front-end screens: a blinking title screen, staged loading steps, nested menu
 * lists read from a packed int table, scrolling text pages (help, stats, high scores) and a
 * one-line message box. update() advances a state machine keyed on screenMode: it reads keys from
 * the FlagTracker, changes the settings PageBuffer and moves a cursor through the table. paint()
 * draws whatever the current mode shows. Entering a submenu pushes the current node and first visible row
 * onto small parallel stacks, and leaving pops them. After every change, refreshItems() recomputes
 * the visible rows, the scroll limit, the box layout and the soft-key commands. The factory
 * methods pick the starting mode, and the loading modes must fill nodes before any list mode runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {
    /**
     * Mode that was active when mode 10 was entered; update() restores it once mode 10 has run for
     * one frame.
     */
    private int savedState; 
    /**
     * Width trim passed to loadGroupText when mode 10 ends, so the reloaded text is wrapped to the
     * same narrower width.
     */
    private int savedTrim; 
    private final byte KIND_NONE = 0;
    private final byte KIND_SIMPLE = 1; 
    private final byte KIND_GROUP = 2; 
    private final byte KIND_LINK = 4; 
    // Packed entries: kind in bits 26+, argument in bits 8..15, text id in bits 0..7, text page in bits 16..19;
    // 0x800000 starts a group, 0x400000 ends it, 0x1000000 marks a shown entry.
    private int[] nodes; 
    /**
     * Index in nodes of the highlighted entry; its kind (bits 26 and up) decides what the activate
     * key does in update().
     */
    private int currentNode; 
    /**
     * Index of the group-start entry (bit 0x800000) that owns the current list. The switches in
     * updateMainMenuGroup, updatePauseMenuGroup and the back handling also use it as the screen
     * identifier.
     */
    private int currentGroup; 
    /**
     * 1 blinking title, 2 timed transition, 3/6/9 interactive lists, 4/5/8 staged loading, 7
     * message box, 10 overlay that returns to savedState, 11 comic screen.
     */
    private int screenMode; 
    /**
     * Text id drawn in the header tab by drawHeader; -1 means no header, which also lets setItems
     * and setMessage use a taller or centered layout.
     */
    private int titleTextId; 
    /**
     * Number of rows the box shows at once; layoutContent multiplies it by the row pitch
     * (lineHeight + 2) to size the box.
     */
    private int visibleCount; 
    /**
     * Most negative value scrollOffset may reach, zero or below, computed in refreshItems as
     * -(rows - visibleCount) * pitch.
     */
    private int maxScroll; 
    /**
     * Pixel shift added to every row's y. It is zero or negative, so scrolling moves the content
     * upward.
     */
    private int scrollOffset;
    /**
     * Scroll animation state: the low nibble is the direction (1 scrolls content up, 2 down, 0
     * idle) and the high nibble is the per-frame pixel step. For example, 65 is direction 1 with
     * step 4.
     */
    private byte scrollState;
    /**
     * Index of the first row visible in the box; animateScroll eases scrollOffset toward
     * -firstRow * pitch.
     */
    private byte firstRow;
    /**
     * Parallel stacks with five slots: savedNode holds the node to return to and savedFirstRow holds
     * the first visible row at each nesting level, and stackTop indexes the top slot.
     */
    private byte[] savedFirstRow;
    private int[] savedNode;
    private int stackTop; 
    /**
     * Box geometry from layoutContent: originX/originY is the outer box corner, contentTop is the
     * first row's y, viewHeight is the clipped row area, and textWidth is the usable row width for
     * right-aligned values.
     */
    private int originX; 
    private int originY;
    private int contentWidth;
    private int contentHeight;
    private int contentTop;
    private int viewHeight;
    private int textWidth; 
    /**
     * Set by refreshItems when there are more rows than fit; it enables the scroll arrows and
     * shrinks the downward scroll trigger row from 5 to 4.
     */
    private boolean hasScrollbar; 
    private Sprite[] backgroundSprites;
    private Sprite[] cornerSprites;
    private Image splashImage;
    /**
     * Comic screen: the comic shown (null while it loads or after a failure), its id, and the
     * download that fetches it.
     */
    private Image comic;
    private int comicId;
    private DownloadManager downloads;
    private Sprite[] cursorSprites; 
    private Sprite[] scrollArrows;
    private FlagTracker keys;
    private PageBuffer settings;
    private StoredArray stats;
    private CounterArray counters;
    private CutsceneCanvas renderer; 
    private GameView host;
    /**
     * Title prompt visibility, flipped every 350 ms by update() in mode 1.
     */
    private boolean blinkOn;
    private int blinkTimer;
    /**
     * Rows of the current text page or message. Inline markers select the drawing: a leading '$'
     * centers the row, "|n" adds a computed value on the right, "%n" adds a counter in the value
     * column, and '#' splits high-score rows.
     */
    private String[] lines;
    private final char SEP_BAR = '|';
    private final char SEP_PERCENT = '%';
    private final char SEP_HASH = '#';
    private final char SEP_PIPE = '|';
    /**
     * -1 means the high-score page draws plain centered text; a positive value is the pixel indent
     * of second rows and switches drawNodes to the column layout.
     */
    private int indentOffset = -1;
    /**
     * x offsets, relative to the row start, where right-aligned numbers end: valueColumnX is for
     * stats and high-score values, and wideValueColumnX is for high-score rows without a '|'.
     */
    private int valueColumnX; 
    private int wideValueColumnX;
    private final char PREFIX_DOLLAR = '$';
    /**
     * Static frame timing shared by every instance: paint() stores the stateTimer growth since the
     * previous paint in frameTime.
     */
    private static int frameTime = 0;
    private static int lastFrameTick = 0;
    private static Sprite[] commonSprites;
    private final char ESC_BAR = '|';
    private final char ESC_PERCENT = '%';
    /**
     * Milliseconds spent in list modes; drawNodes uses it to animate counters between 2000 and
     * 3500 ms.
     */
    private int elapsedTime; 
    /**
     * Loading step index and elapsed time for modes 2, 4, 5 and 8; setScreenMode and the factories
     * reset both.
     */
    private int subState; 
    private int stateTimer; 
    String[] loadingTexts = { "Loading...", "Chargement...", "Laden ...", "Caricamento...", "Cargando..." };

    public int getCurrentGroup() {
        return this.currentGroup;
    }

    public int getScreenMode() {
        return this.screenMode;
    }

    /**
     * Text id of the highlighted entry; the comic screen GameView opens from it uses it as its
     * header.
     */
    public int getSelectedItem() {
        return this.nodes[this.currentNode] & 0xFF;
    }

    /**
     * Switches mode and prepares it: the loading modes restart their step sequence, and mode 10
     * records the mode it interrupts. keys.reset() clears pending input so the key that caused the
     * switch is not handled again by the new mode.
     */
    public void setScreenMode(int mode) {
        final int prevMode = this.screenMode;
        this.screenMode = mode;

        switch (this.screenMode) {
            case 4 -> {
                this.subState = 0;
                this.stateTimer = 0;
            }
            case 5 -> {
                this.subState = 0;
                this.stateTimer = 0;
            }
            case 10 -> this.savedState = prevMode;
        }

        this.keys.reset();
    }

    /**
     * Minimal constructor for the message box: keys, settings, stats and renderer stay null, so
     * only the message mode's drawing and layout may run on such an instance.
     */
    private MenuScreen(GameView host) {
        this.host = host;
    }

    /**
     * Seeds the navigation stack with node 0 at level 0 (stackTop goes from -1 to 0) and starts
     * the title blink. The factories then increment stackTop again, so a new screen starts with
     * stackTop 1 and both of the first two slots hold 0.
     */
    private MenuScreen(GameView host, FlagTracker keys, PageBuffer settings, StoredArray stats, CutsceneCanvas renderer) {
        this.host = host;
        this.keys =keys;
        this.settings =settings;
        this.stats = stats;
        this.renderer = renderer;
        savedNode = new int[5];
        savedFirstRow = new byte[5];
        stackTop = -1;
        screenMode = 1;
        currentGroup = 0;
        titleTextId = 20;
        savedNode[0] = currentGroup;
        stackTop++;
        blinkTimer = 350;
        blinkOn = true;
        firstRow = 0;
        savedFirstRow[0] = firstRow;
    }

    /**
     * With showTitle set, the screen starts in mode 2 (a 2000 ms transition, then the blinking title);
     * otherwise it goes straight to mode 4, the staged load into the main menu list.
     */
    public static MenuScreen createScreen(boolean showTitle, GameView host, FlagTracker keys, PageBuffer settings, StoredArray stats, CutsceneCanvas renderer) {
        MenuScreen screen = new MenuScreen(host, keys, settings, stats, renderer);
        if (showTitle) {
            screen.screenMode = 2;
        } else {
            screen.screenMode = 4;
        }
        screen.subState = 0;
        screen.stateTimer = 0;
        screen.currentGroup = 0;
        screen.titleTextId = 20;
        screen.savedNode[0] = screen.currentGroup;
        screen.stackTop++;
        return screen;
    }

    /**
     * Starts in mode 5, whose load step reads a different node table and then switches to list
     * mode 6.
     */
    public static MenuScreen createPauseScreen(GameView host, FlagTracker keys, PageBuffer settings, StoredArray stats, CutsceneCanvas renderer) {
        MenuScreen screen = new MenuScreen(host, keys, settings, stats, renderer);
        screen.screenMode = 5;
        screen.subState = 0;
        screen.stateTimer = 0;
        screen.currentGroup = 0;
        screen.titleTextId = 53;
        screen.savedNode[0] = screen.currentGroup;
        screen.stackTop++;
        return screen;
    }

    /**
     * Builds a one-entry node table for a single page. The constructor gets null settings, which
     * are set afterward along with counters. mode 0 to 4 picks a value of 14, 16, 18, 15 or 17;
     * update() in mode 8 later reads nodes[0] >> 26 and passes it to buildResultPage, whose cases are
     * exactly 14 to 18.
     */
    public static MenuScreen createResultScreen(GameView host, FlagTracker keys, PageBuffer settings, CounterArray counters, CutsceneCanvas renderer, StoredArray stats, int mode) {
        MenuScreen screen = new MenuScreen(host, keys, null, stats, renderer);
        screen.screenMode = 8;
        screen.subState = 0;
        screen.stateTimer = 0;
        screen.counters = counters;
        screen.settings = settings;
        screen.currentGroup = 0;
        screen.titleTextId = 53;
        screen.savedNode[0] = screen.currentGroup;
        screen.stackTop++;
        screen.nodes = new int[1];

        int kind = 0;
        screen.titleTextId = -1;

        switch (mode) {
            case 0 -> kind = 14;
            case 1 -> kind = 16;
            case 2 -> kind = 18;
            case 3 -> kind = 15;
            case 4 -> kind = 17;
        }

        int[] data = { 0, kind, -1, 1, 1, 0 };
        screen.nodes[0] = BitUtil.pack(data, 0, 1);
        return screen;
    }

    /**
     * Message-only screen in mode 7; setMessage("") allocates the single row and lays out the box
     * right away, using a centered layout when titleId is -1.
     */
    public static MenuScreen createMessageScreen(GameView host, int titleId) {
        MenuScreen screen = new MenuScreen(host);
        screen.screenMode = 7;
        screen.titleTextId = titleId;
        screen.setMessage("");
        return screen;
    }

    /**
     * Comic screen in mode 11 with header titleId. Without owned it fetches the next comic,
     * stats 4 + 1, which spends a token when it arrives; with owned it starts on the newest comic
     * owned, stats 4. The download starts on the first update.
     */
    public static MenuScreen createComicScreen(GameView host, StoredArray stats, FlagTracker keys, int titleId, boolean owned) {
        MenuScreen screen = new MenuScreen(host, keys, null, stats, null);
        screen.screenMode = 11;
        screen.titleTextId = titleId;
        screen.downloads = new DownloadManager(host);
        screen.loadComic(owned ? stats.getValue(4) : stats.getValue(4) + 1);
        SoundPlayer.setLeftLabel(-1);
        SoundPlayer.setRightLabel(28);
        return screen;
    }

    /**
     * Drops any download under way and shows text 61 until comic id arrives.
     */
    private void loadComic(int id) {
        DownloadManager.activeThread = null;
        this.comicId = id;
        this.comic = null;
        this.subState = 0;
        this.setMessage(SoundPlayer.getString(61));
    }

    /**
     * The comic download's result, through GameView.setMenuData: code is the HTTP status (or
     * HttpDownloader's negative code) and data the PNG. Anything but a 200 with an image shows
     * text 63. A comic newer than stats 4 spends a token (stats 1) and becomes the newest owned.
     */
    public void setBytes(int code, byte[] data) {
        if (code == 200) {
            try {
                this.comic = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
            }
        }
        if (this.comic == null) {
            this.setMessage(SoundPlayer.getString(63));
        } else if (this.comicId > this.stats.getValue(4)) {
            this.stats.increment(1);
            this.stats.setValue(4, this.comicId);
            if (!this.stats.writeTokens()) {
                this.host.showMessageIds(64, 65, 2000);
            }
        }
        this.subState = 2;
    }

    /**
     * Big-endian 32-bit read; masking each byte with 0xff stops sign extension. For example, bytes
     * 01 02 03 04 give 0x01020304.
     */
    private int readInt(byte[] bs, int i) {
        return ((bs[i] & 0xff) << 24) + ((bs[i + 1] & 0xff) << 16) + ((bs[i + 2] & 0xff) << 8) + (bs[i + 3] & 0xff);
    }

    /**
     * Fills nodes with one int per four bytes of the resource; any trailing one to three bytes are
     * ignored. The cursor and arrow sprites are fetched only on the first load and kept for later
     * tables.
     */
    private void loadNodes(int resId) {
        byte[] b = host.loadResource(resId);
        int count = b.length >> 2;
        nodes = new int[count];
        for (int k = count - 1; k >= 0; k--) {
            nodes[k] = readInt(b, (k + 0) << 2);
        }
        if (cursorSprites == null) {
            cursorSprites = host.getSprites(57344);
        }
        if (scrollArrows == null) {
            scrollArrows = host.getSprites(6144);
        }
    }

    /**
     * Walks forward from start toward the group end (bit 0x400000) and stops at the first entry
     * that has a mask bit. It then advances past entries that isNodeEnabled rejects and returns
     * the first accepted index. If the end marker is reached first, it returns start unchanged, so
     * the cursor stays on the last row.
     */
    private int findNextSelectable(int start, int mask) {
        int origin = start;
        while (start < nodes.length && (nodes[start] & 0x400000) == 0) {
            start++;
            if ((nodes[start] & mask) != 0) {
                do {
                    if (!isNodeEnabled((nodes[start] >> 8) & 0xFF, nodes[start] >> 26)) {
                        start++;
                    }
                } while (!isNodeEnabled((nodes[start] >> 8) & 0xFF, nodes[start] >> 26));
                return start;
            }
            if ((nodes[start] & 0x400000) != 0) {
                return origin;
            }
        }
        return origin;
    }

    /**
     * Counts entries from the group start up to the cursor that lack the shown bit. Row arithmetic
     * subtracts this so hidden entries do not count as rows. For example, currentGroup 10,
     * currentNode 14 and entry 12 hidden gives 1.
     */
    private int countHidden() {
        int count = 0;
        for (int i = currentGroup; i != currentNode; i++) {
            if ((nodes[i] & 0x1000000) == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Steps backward one entry at a time toward the group start (bit 0x800000) and returns the
     * first earlier entry that has a mask bit. origin is replaced only when that entry is also
     * enabled. If no masked entry lies before the start marker, the marker itself is returned when
     * it is masked and enabled.
     */
    private int findPrevSelectable(int start, int mask) {
        int origin = start;
        while ((nodes[start] & 0x800000) == 0) {
            start--;
            if ((nodes[start] & mask) != 0 && isNodeEnabled((nodes[start] >> 8) & 0xFF, nodes[start] >> 26)) {
                origin = start;
            }
            if ((nodes[start] & mask) != 0) {
                return origin;
            }
        }
        if ((nodes[start] & mask) != 0 && isNodeEnabled((nodes[start] >> 8) & 0xFF, nodes[start] >> 26)) {
            return start;
        }
        return origin;
    }

    /**
     * Builds the stage-clear page for stage index counters.getValue(0) - 1, one more when the renderer has
     * reached the last level, and returns with lines unchanged if that is negative. Texts come from
     * pages 4 and 5 at 2*stageIndex, 2*stageIndex + 1 and stageIndex. The array size is the 4 or 5 fixed rows
     * plus both wrapped blocks plus one for the '$' heading before the second block.
     */
    private void buildStageClearLines() {
        int stageIndex = counters.getValue(0) - 1;
        if (renderer.lastLevelReached) {
            stageIndex++;
        }
        if (stageIndex < 0) {
            return;
        }
        StringBuffer buffer = new StringBuffer();

        // The two texts on page 4 are joined with a newline into one block that is wrapped 2 px
        // narrower than the box.
        String stageName = SoundPlayer.getText(2 * stageIndex, 4);
        buffer.append('\\');
        buffer.append(stageName);
        buffer.append('\n');
        buffer.append(SoundPlayer.getText(2 * stageIndex + 1, 4));
        buffer.append('"');
        if (stageIndex == 0) {
            buffer.append('\u00a1');
        }

        TextFont font = Session.getInstance().getTextFont(false);
        String[] stageLines = TextCache.wrapText(host, buffer.toString(), font.font, contentWidth - 2);
        String[] tipLines = TextCache.wrapText(host, SoundPlayer.getText(stageIndex, 5), font.font, contentWidth - 2);

        int fixedRows = 4;
        if (GameCanvas.extrasEnabled) {
            fixedRows++;
        }
        this.lines = new String[fixedRows + stageLines.length + (tipLines.length + 1)];
        int li = 0;
        StringBuffer rowBuffer = new StringBuffer();

        // The '$' prefix makes drawNodes center this row; the shown number is stageIndex + 1, so the
        // first entry reads as 1.
        rowBuffer.append(PREFIX_DOLLAR);
        rowBuffer.append(new StringBuffer().append(SoundPlayer.getString(90)).append(" ").toString());
        rowBuffer.append(stageIndex + 1);
        rowBuffer.append(new StringBuffer().append(" ").append(SoundPlayer.getString(93)).toString());
        this.lines[li++] = rowBuffer.toString();

        for (int li2 = 0; li2 < stageLines.length; li2++) {
            rowBuffer.setLength(0);
            rowBuffer.append(PREFIX_DOLLAR);
            rowBuffer.append(stageLines[li2]);
            this.lines[li++] = rowBuffer.toString();
        }

        // The "|1", "|2" and "|3" suffixes make drawNodes draw the label left and a computed value
        // right-aligned: the animated gain, the animated total and the unit thresholds crossed.
        this.lines[li++] = new StringBuffer().append(SoundPlayer.getString(91)).append(":|1").toString();
        this.lines[li++] = new StringBuffer().append(SoundPlayer.getString(95)).append(":|2").toString();
        this.lines[li++] = new StringBuffer().append(SoundPlayer.getString(92)).append(":|3").toString();

        // A fourth value row "|4" is added only with extras, matching the extra slot reserved in
        // the array size.
        if (GameCanvas.extrasEnabled) {
            this.lines[li++] = new StringBuffer().append(SoundPlayer.getString(96)).append(":|4").toString();
        }

        rowBuffer.setLength(0);
        rowBuffer.append(PREFIX_DOLLAR);
        rowBuffer.append(new StringBuffer().append(SoundPlayer.getString(89)).append(":").toString());
        this.lines[li++] = rowBuffer.toString();

        for (int li2 = 0; li2 < tipLines.length; li2++) {
            rowBuffer.setLength(0);
            rowBuffer.append(tipLines[li2]);
            this.lines[li++] = rowBuffer.toString();
        }

    }
    
    /**
     * Scores four counters out of 250 each, capping them at 420, 15, 15 and 60, so the total is 0
     * to 1000. Integer division means a term reaches 250 only at its cap, so 1000 needs all four
     * capped. For example, 210, 15, 30 and 0 give 125 + 250 + 250 + 0 = 625.
     */
    private int computeScore() {
        int base = 0;
        int maxItems = 420;
        int itemsCollected = counters.getValue(13);
        if (itemsCollected > maxItems) {
            itemsCollected = maxItems;
        }
        
        int sum = base + (itemsCollected * 250) / maxItems;
        int maxBossHits = 15;
        int bossHits = counters.getValue(19);
        if (bossHits > maxBossHits) {
            bossHits = maxBossHits;
        }
        
        sum += (bossHits * 250) / maxBossHits;
        int maxRescues = 15;
        int rescues = counters.getValue(16);
        if (rescues > maxRescues) {
            rescues = maxRescues;
        }
        
        sum += (rescues * 250) / maxRescues;
        int maxStunned = 60;
        int enemiesStunned = counters.getValue(20);
        if (enemiesStunned > maxStunned) {
            enemiesStunned = maxStunned;
        }
        
        return sum + (enemiesStunned * 250) / maxStunned;
    }

    /**
     * Builds the stats page; valueColumnX is the width of "000", so "%n" rows right-align their
     * counter there and continue the text after it. There are 10 fixed rows, plus one with extras
     * and one for the congratulate '$' heading, so the allocation matches the rows written below.
     */
    private void buildStatLines(final boolean congratulate) {
        this.valueColumnX = Session.getInstance().stringWidth("000", Session.getInstance().getTextFont(false));
        int count = 10;

        if (GameCanvas.extrasEnabled) {
            count++;
        }

        if (congratulate) {
            count++;
        }

        this.lines = new String[count];
        int li = 0;

		if (congratulate) {
			StringBuffer buffer = new StringBuffer();

			buffer.append(PREFIX_DOLLAR);
			buffer.append(SoundPlayer.getString(94));
			this.lines[li++] = buffer.toString();
		}

		int score = computeScore();
		this.lines[li++] = new StringBuffer().append(SoundPlayer.getString(95)).append(":|7").toString();

		if (GameCanvas.extrasEnabled) {
			this.lines[li++] = new StringBuffer().append(SoundPlayer.getString(96)).append(":|6").toString();
		}

		// A full score of 1000 replaces the "|5" score row with a single text row.
		if (score >= 1000) {
			this.lines[li++] = SoundPlayer.getString(97);
		} else {
			this.lines[li++] = new StringBuffer().append(SoundPlayer.getString(98)).append(":|5").toString();
		}

		this.lines[li++] = new StringBuffer().append(SoundPlayer.getString(99)).append(":").toString();
		// The trailing " 420", " 15" and " 60" match the caps in computeScore; drawNodes prints
		// the counter before them and skips the two marker characters "%n".
		this.lines[li++] = new StringBuffer().append("%1 ").append(SoundPlayer.getString(103)).append(" 420").toString();
		this.lines[li++] = new StringBuffer().append(SoundPlayer.getString(100)).append(":").toString();
		this.lines[li++] = "%2";
		this.lines[li++] = new StringBuffer().append(SoundPlayer.getString(101)).append(":").toString();
		this.lines[li++] = new StringBuffer().append("%3 ").append(SoundPlayer.getString(103)).append(" 15").toString();
		this.lines[li++] = new StringBuffer().append(SoundPlayer.getString(102)).append(":").toString();
		this.lines[li++] = new StringBuffer().append("%4 ").append(SoundPlayer.getString(103)).append(" 60").toString();
	}

    /**
     * Plain text page: one row of text 104, preceded by row 94 when congratulate is set.
     */
    private void buildGameOverLines(boolean congratulate) {
        int count = 1;
        if (congratulate) {
            count++;
        }
        this.lines = new String[count];
        int li = 0;
        if (congratulate) {
            this.lines[li++] = SoundPlayer.getString(94);
        }
        this.lines[li++] = SoundPlayer.getString(104);
    }

    /**
     * Prepares a result-screen page. It runs only when the list is at group 0, which holds for
     * screens from createResultScreen. 14 builds the stage-clear page with header 70, 15 and 18 build a plain page
     * without a header (18 adds the extra row), and 16 and 17 build stats with header 71 (16 adds
     * the heading row).
     */
    private void buildResultPage(int kind) {
        switch (currentGroup) {
            case 0 -> {
                switch (kind) {
                    case 14 -> {
                        titleTextId = 70;
                        buildStageClearLines();
                    }
                    case 15, 18 -> {
                        titleTextId = -1;
                        buildGameOverLines((18 == kind));
                    }
                    case 16, 17 -> {
                        titleTextId = 71;
                        buildStatLines((16 == kind));
                    }
                }
            }
        }
    }

    /**
     * Mode 6 counterpart of updateMainMenuGroup: it picks the header text for the group just
     * entered or returned to. For groups 14 to 21 it also wraps that group's own text into lines
     * at full width.
     */
    private void updatePauseMenuGroup(final boolean enter, int node, int kind) {
		switch (currentGroup) {
		case 0: {
			titleTextId = 53;
			break;
		}
		case 4: {
			titleTextId = 2;
			break;
		}
		case 6: {
			titleTextId = 22;
			break;
		}
		case 14: {
			titleTextId = 13;
			break;
		}
		case 15: {
			titleTextId = 19;
			break;
		}
		case 16: {
			titleTextId = 18;
			break;
		}
		case 17: {
			titleTextId = 2;
			break;
		}
		case 18: {
			titleTextId = 16;
			break;
		}
		case 19: {
			titleTextId = 17;
			break;
		}
		case 20: {
			titleTextId = 15;
			break;
		}
		case 21: {
			titleTextId = 14;
			break;
		}
		}
		switch (currentGroup) {
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21: {
			this.loadGroupText(0);
			break;
		}
		}
	}

    /**
     * Mode 3 header and body setup after moving between groups. Group 12 copies the active
     * language into pendingLanguage so the picker starts on the current choice and back can
     * compare the two.
     */
    private void updateMainMenuGroup(boolean enter, int node, int kind) {
        TextFont font = Session.getInstance().getTextFont(false);
        switch (currentGroup) {
            case 0 -> titleTextId = 20;
            case 8 -> titleTextId = 21;
            case 12 -> {
                titleTextId = 2;
                BitUtil.pendingLanguage = Selection.currentLanguage;
            }
            case 15, 17, 18 -> titleTextId = 3;
            case 19 -> titleTextId = 4;
            case 20 -> titleTextId = 22;
            case 28 -> titleTextId = 13;
            case 29 -> titleTextId = 19;
            case 30 -> titleTextId = 18;
            case 31 -> titleTextId = 2;
            case 32 -> titleTextId = 16;
            case 33 -> titleTextId = 17;
            case 34 -> titleTextId = 15;
            case 35 -> titleTextId = 14;
        }
        int trim = 0;
        switch (currentGroup) {
            // Plain menu groups: indentOffset -1 keeps drawNodes from using the high-score column
            // layout.
            case 0, 8, 12, 15, 20 -> {
                this.indentOffset = -1;
            }
            case 17, 18 -> {
                // These pages wrap their text a quarter of the text width narrower; for example,
                // textWidth 140 trims 35 px.
                trim = textWidth >> 2;
                this.loadGroupText(trim);
            }
            case 28, 29, 30, 31, 32, 33, 34, 35 -> {
                this.loadGroupText(trim);
            }
            // High-score page. The table is opened, read and closed within this case. With no
            // entries, the group's own text is wrapped instead and indentOffset stays -1, so
            // drawNodes centers it.
            case 19 -> {
                HighScoreTable.open();
                int count = HighScoreTable.size();
                if (count <= 0) {
                    this.lines = TextCache.wrapText(this.host, SoundPlayer.getText(this.nodes[this.currentGroup] & 0xFF, this.nodes[this.currentGroup] >> 16 & 0xF), font.font, this.textWidth - 2);
                    this.indentOffset = -1;
                } else {
                    // Column anchors from sample strings: the rank column is the width of "5:",
                    // scores end six digits further on, and the other column ends seven digits
                    // further on.
                    this.indentOffset = Session.getInstance().stringWidth("5:", Session.getInstance().getTextFont(false));
                    this.valueColumnX = this.indentOffset + Session.getInstance().stringWidth("000000", Session.getInstance().getTextFont(false));
                    this.wideValueColumnX = this.indentOffset + Session.getInstance().stringWidth("0000000", Session.getInstance().getTextFont(false));
                    this.lines = new String[count * 2];
                    StringBuffer buffer = new StringBuffer(7);
                    // Each entry makes two rows. The first is "rank:", then '%' if the score
                    // exceeds 1,000,000 (drawn in the wider column) or '|' otherwise, then the
                    // score, '#', a text and a stored value plus one. The second is two texts
                    // joined by '|'. For example, rank 1, score 1234, field 4 at 0 and field 2 at
                    // 2 gives "1:|1234#" + text55 + "3".
                    for (int r = 0; r < count; ++r) {
                        buffer.append(r + 1);
                        buffer.append(':');
                        int score = HighScoreTable.get(r, 0);
                        if (score > 1000000) {
                            buffer.append(SEP_PERCENT);
                        } else {
                            buffer.append(SEP_BAR);
                        }
                        buffer.append(score);
                        buffer.append(SEP_HASH);
                        int arcade = HighScoreTable.get(r, 4);
                        if (arcade > 0) {
                            buffer.append(SoundPlayer.getString(54));
                            buffer.append(HighScoreTable.get(r, 1) + 1);
                        } else {
                            buffer.append(SoundPlayer.getString(55));
                            buffer.append(HighScoreTable.get(r, 2) + 1);
                        }
                        this.lines[r * 2 + 0] = buffer.toString();
                        buffer.setLength(0);
                        if (HighScoreTable.get(r, 3) > 0) {
                            buffer.append(SoundPlayer.getString(56));
                        } else {
                            buffer.append(SoundPlayer.getString(57));
                        }
                        buffer.append(SEP_PIPE);
                        if (arcade > 0) {
                            buffer.append(SoundPlayer.getString(59));
                        } else {
                            buffer.append(SoundPlayer.getString(58));
                        }
                        this.lines[r * 2 + 1] = buffer.toString();
                        buffer.setLength(0);
                    }
                }
                HighScoreTable.close();
            }
        }
    }

    /**
     * Rewraps the text of the current group's start entry (text id in the low byte, page in bits
     * 16..19) at textWidth - 2 - trim. It then calls refreshItems, because the row count and
     * scroll limits depend on the new lines.
     */
    private void loadGroupText(int trim) {
        TextFont font = Session.getInstance().getTextFont(false);
        this.indentOffset = -1;
        lines = TextCache.wrapText(host, SoundPlayer.getText(this.nodes[this.currentGroup] & 0xFF, this.nodes[this.currentGroup] >> 16 & 0xF), font.font, this.textWidth - 2 - trim);
        this.refreshItems();
    }

    /**
     * The settings' vibration-on flag serves as the vibration switch: it is flipped, pushed to Platform,
     * and a 100 ms vibration plays when the flag becomes set.
     */
    private void toggleVibration() {
        this.settings.setVibrationOn(!this.settings.isVibrationOn());
        Platform.setVibrationEnabled(this.settings.isVibrationOn());

        if (this.settings.isVibrationOn()) {
            Platform.playSfx(100);
        }
    }

    /**
     * The sound-on flag serves as the sound switch, and sound 15 plays once as feedback when it
     * turns on.
     */
    private void toggleSound() {
        this.settings.setSoundOn(!this.settings.isSoundOn());
        Platform.setSoundEnabled(this.settings.isSoundOn());

        if (this.settings.isSoundOn()) {
            Platform.playSfx(15, 1);
        }
    }

    /**
     * Cycles a choice in settings: start stage up to max stage in arcade mode, start level up to max level otherwise.
     * Forward wraps past max to 0 and backward wraps below 0 to max. It returns false when nothing
     * changed. For example, max 2 at value 2 forward gives 0, at value 0 backward gives 2, and max
     * 0 always stays 0.
     */
    private boolean stepValue(boolean forward) {
        int max;
        int value;
        int old;
        if (forward) {
            if (this.settings.isArcade()) {
                max = this.settings.getMaxStage();
                value = this.settings.getStartStage();
            } else {
                max = this.settings.getMaxLevel();
                value = this.settings.getStartLevel();
            }

            old = value;
            if (++value > max) {
                value = 0;
            }
            if (old == value) {
                return false;
            }
            if (this.settings.isArcade()) {
                this.settings.setStartStage(value);
            } else {
                this.settings.setStartLevel(value);
            }
        } else {
            if (!this.settings.isArcade()) {
                max = this.settings.getMaxLevel();
                value = this.settings.getStartLevel();
            } else {
                max = this.settings.getMaxStage();
                value = this.settings.getStartStage();
            }

            old = value;
            --value;
            if (value < 0) {
                if (max > 0) {
                    value = max;
                } else {
                    value = 0;
                }
            }

            if (old == value) {
                return false;
            }
            if (!this.settings.isArcade()) {
                this.settings.setStartLevel(value);
            } else {
                this.settings.setStartStage(value);
            }
        }
        return true;
    }

    /**
     * enter pushes a level only for kinds 0, 10, 12, 13 and 19: the current node is saved, the
     * cursor jumps to node and moves past disabled entries, first row and scroll reset, and the new
     * group start becomes currentGroup. Any other enter call, and any back call with an empty
     * stack, still runs the header update and refreshItems below.
     */
    private void enterNode(boolean enter, int node, int kind) {
        if (enter) {
            switch (kind) {
                case 0, 10, 12, 13, 19 -> {
                    ++this.stackTop;
                    this.savedNode[this.stackTop] = this.currentNode;
                    this.currentNode = node;
                    do {
                        if (!this.isNodeEnabled(this.nodes[this.currentNode] >> 8 & 0xFF, this.nodes[this.currentNode] >> 26)) {
                            ++this.currentNode;
                        }
                    } while (!this.isNodeEnabled(this.nodes[this.currentNode] >> 8 & 0xFF, this.nodes[this.currentNode] >> 26));
                    this.savedFirstRow[this.stackTop] = this.firstRow;
                    this.scrollOffset = 0;
                    this.firstRow = 0;
                    this.currentGroup = this.currentNode;
                }
            }
        }
        else if (this.stackTop >= 0) {
            // Popping restores the cursor and first visible row, and sets scrollOffset directly to the
            // first row's position without animation. For example, first row 2 with rowHeight 12
            // gives -28. currentGroup is then walked back to the group start.
            this.currentNode = this.savedNode[this.stackTop];
            this.firstRow = this.savedFirstRow[this.stackTop];
            --this.stackTop;
            int rowHeight = Session.getInstance().getLineHeight(Session.getInstance().getTextFont(false));
            this.scrollOffset = -this.firstRow * (rowHeight + 2);
            for (this.currentGroup = this.currentNode; (this.nodes[this.currentGroup] & 0x800000) == 0; --this.currentGroup) {}
        }
        // Only list modes 3 and 6 have per-group headers and bodies; other modes keep theirs.
        switch (this.screenMode) {
            case 3 -> this.updateMainMenuGroup(enter, node, kind);
            case 6 -> this.updatePauseMenuGroup(enter, node, kind);
        }
        this.refreshItems();
    }

    public void update(int delta) {
        boolean dirty = false;
        switch (this.screenMode) {
            // Title screen: the prompt blinks every 350 ms. Proceeding plays sound 0, switches to
            // loading and frees the title art; the other key set hands control to host state 2.
            case 1 -> {
                this.blinkTimer -= delta;
                if (this.blinkTimer < 0) {
                    this.blinkTimer = 350;
                    this.blinkOn = !this.blinkOn;
                }
                if (this.keys.canProceed()) {
                    Platform.playSfx(0, 1);
                    this.setScreenMode(4);
                    this.releaseSprites();
                } else if (this.keys.isPressed(16777216)) {
                    this.host.requestDialog(2);
                }
            }
            // Transition: title art and sounds are loaded on the first frame (loadSprites does
            // nothing after that), and the title appears once 2000 ms have passed.
            case 2 -> {
                this.loadSprites();
                this.stateTimer += delta;
                if (this.stateTimer > 2000) {
                    this.setScreenMode(1);
                }
            }
            // Interactive list. The entry under the cursor supplies the kind (bits 26 and up) and
            // argument (bits 8..15). At most one key set is handled per frame, in the order of the
            // checks below. dirty marks a settings change so the settings are saved at the end.
            case 3, 6, 9 -> {
                this.animateScroll(delta);
                elapsedTime += delta;
                int entry = this.nodes[this.currentNode];
                int kind = entry >> 26;
                int arg = entry >> 8 & 0xFF;
                // Activation: menu kinds descend into the group at arg. Toggle and step kinds
                // change settings, kind 21 cycles the pending language through 0..4, and other
                // kinds post events or change the host state.
                if (this.keys.isPressed(6292480)) {
                    switch (kind) {
                        case 0, 10, 11, 12, 20 -> this.enterNode(true, arg, kind);
                        case 1 -> this.host.requestState(2, 0);
                        case 2 -> {
                            this.settings.setEasy(!this.settings.isEasy());
                            dirty = true;
                        }
                        case 3 -> {
                            this.settings.setArcade(!this.settings.isArcade());
                            dirty = true;
                        }
                        case 4 -> {
                            if (this.stepValue(true)) {
                                dirty = true;
                            }
                        }
                        case 6 -> {
                            this.toggleVibration();
                            dirty = true;
                        }
                        case 5 -> {
                            this.toggleSound();
                            dirty = true;
                        }
                        case 21 -> {
                            BitUtil.pendingLanguage++;
                            if (BitUtil.pendingLanguage > 4) {
                                BitUtil.pendingLanguage = 0;
                            }
                        }
                        case 7 -> this.host.requestDialog(4);
                        // Kind 19 guards two submenus: arg 17 posts event 6 instead of entering
                        // when stats 0 exceeds stats 1, and arg 18 posts event 7 when stats 4 is
                        // positive.
                        case 19 -> {
                            switch (arg) {
                                case 17 -> {
                                    if (this.stats.getValue(0) > this.stats.getValue(1)) {
                                        this.host.requestState(6, 0);
                                    } else {
                                        this.enterNode(true, arg, kind);
                                    }
                                }
                                case 18 -> {
                                    if (this.stats.getValue(4) > 0) {
                                        this.host.requestState(7, 0);
                                    } else {
                                        this.enterNode(true, arg, kind);
                                    }
                                }
                                default -> this.enterNode(true, arg, kind);
                            }
                        }
                        case 9 -> {
                            switch (this.screenMode) {
                                case 3 -> {
                                    this.host.requestDialog(2);
                                }
                                case 6 -> {
                                    dirty = true;
                                    this.host.requestDialog(3);
                                }
                            }
                        }
                    }
                }
                else if (this.keys.isPressed(1050640)) {
                    switch (kind) {
                        case 2 -> {
                            this.settings.setEasy(!this.settings.isEasy());
                            dirty = true;
                        }
                        case 3 -> {
                            this.settings.setArcade(!this.settings.isArcade());
                            dirty = true;
                        }
                        case 4 -> {
                            if (this.stepValue(true)) {
                                dirty = true;
                            }
                        }
                        case 6 -> {
                            this.toggleVibration();
                            dirty = true;
                        }
                        case 5 -> {
                            this.toggleSound();
                            dirty = true;
                        }
                        case 21 -> {
                            BitUtil.pendingLanguage++;
                            if (BitUtil.pendingLanguage > 4) {
                                BitUtil.pendingLanguage = 0;
                            }
                        }
                    }
                }
                else if (this.keys.isPressed(524808)) {
                    switch (kind) {
                        case 2 -> {
                            this.settings.setEasy(!this.settings.isEasy());
                            dirty = true;
                        }
                        case 3 -> {
                            this.settings.setArcade(!this.settings.isArcade());
                            dirty = true;
                        }
                        case 4 -> {
                            if (this.stepValue(false)) {
                                dirty = true;
                            }
                        }
                        case 6 -> {
                            this.toggleVibration();
                            dirty = true;
                        }
                        case 5 -> {
                            this.toggleSound();
                            dirty = true;
                        }
                        case 21 -> {
                            BitUtil.pendingLanguage--;
                            if (BitUtil.pendingLanguage < 0) {
                                BitUtil.pendingLanguage = 4;
                            }
                        }
                    }
                }
                else if (this.keys.isPressed(131202)) {
                    switch (kind) {
                        case 8, 14, 15, 16, 17, 18, 20 -> {
                            if (this.firstRow != 0) {
                                --this.firstRow;
                                // 66 is direction 2 with a 4 px starting step; animateScroll moves
                                // the content down toward the new first visible row.
                                this.scrollState = 66;
                            }
                        }
                        default -> {
                            int oldSelectable = this.currentNode;
                            this.currentNode = this.findPrevSelectable(this.currentNode, 16777216);
                            if ((this.nodes[this.currentNode] & 0x800000) == 0 && oldSelectable != this.currentNode && this.currentNode - this.firstRow - this.currentGroup - this.countHidden() == 0) {
                                --this.firstRow;
                                this.scrollState = 66;
                            }
                        }
                    }
                }
                else if (this.keys.isPressed(270340)) {
                    switch (kind) {
                        case 8, 14, 15, 16, 17, 18, 20 -> {
                            if (this.firstRow + this.visibleCount < this.lines.length) {
                                ++this.firstRow;
                                this.scrollState = 65;
                            }
                        }
                        default -> {
                            int oldSelectable = this.currentNode;
                            this.currentNode = this.findNextSelectable(this.currentNode, 16777216);
                            if ((this.nodes[this.currentNode] & 0x400000) == 0) {
                                if (oldSelectable != this.currentNode) {
                                    int i = 5;
                                    if (this.hasScrollbar) {
                                        --i;
                                    }
                                    if (this.currentNode - this.firstRow - this.currentGroup - this.countHidden() == i) {
                                        ++this.firstRow;
                                        this.scrollState = 65;
                                    }
                                }
                            }
                        }
                    }
                }
                else if (this.keys.isPressed(25165824)) {
                    switch (this.screenMode) {
                        case 3 -> {
                            switch (this.currentGroup) {
                                case 12 -> {
                                    if (BitUtil.pendingLanguage != Selection.currentLanguage) {
                                        Selection.currentLanguage = BitUtil.pendingLanguage;
                                        this.settings.setLanguage(Selection.currentLanguage);
                                        this.host.requestState(14, 0);
                                        dirty = true;
                                    }
                                    this.enterNode(false, arg, kind);
                                }
                                case 0 -> this.host.requestDialog(2);
                                default -> this.enterNode(false, arg, kind);
                            }
                        }
                        case 6 -> {
                            switch (this.currentGroup) {
                                case 0 -> {
                                    this.host.requestState(2, 0);
                                }
                                default -> this.enterNode(false, arg, kind);
                            }
                        }
                    }
                }
                else {
                    switch (kind) {}
                }

                // After any settings change, a notice is shown when settings.writeSettings() reports
                // false.
                if (dirty && !this.settings.writeSettings()) {
                    this.host.showMessageIds(64, 66, 2000);
                }
            }
            // Staged load, one step per frame so each frame stays short: prepare the renderer,
            // read node table 55296, load text (this step repeats until TextCache.loadNext succeeds),
            // grab the splash image, then enter list mode 3. Setting advance to false on the last step
            // keeps subState from counting on.
            case 4 -> {
                this.stateTimer += delta;
                boolean advance = true;
                switch (this.subState) {
                    case 0 -> this.renderer.prepare();
                    case 1 -> this.loadNodes(55296);
                    case 2 -> {
                        if (!TextCache.loadNext(this.host)) {
                            advance = false;
                        }
                    }
                    case 3 -> {
                        this.splashImage = this.renderer.getSplashImage();
                    }
                    default -> {
                        advance = false;
                        this.setScreenMode(3);
                        this.refreshItems();
                        this.subState = 0;
                        this.stateTimer = 0;
                        this.host.unloadChunk(-1);
                    }
                }
                if (advance) {
                    ++this.subState;
                }
            }
            // Same scheme with an empty first step, table 54272 and list mode 6.
            case 5 -> {
                boolean advance = true;
                this.stateTimer += delta;
                switch (this.subState) {
                    case 0 -> {

                    }
                    case 1 -> this.loadNodes(54272);
                    default -> {
                        advance = false;
                        this.subState = 0;
                        this.stateTimer = 0;
                        this.setScreenMode(6);
                        this.refreshItems();
                        this.host.unloadChunk(-1);
                    }
                }
                if (advance) {
                    ++this.subState;
                }
            }
            // Result-screen setup in a single frame: it switches to mode 9, computes the box
            // width, builds the page for the entry's kind and lays it out.
            case 8 -> {
                this.stateTimer += delta;
                boolean advance = true;
                switch (this.subState) {
                    default -> {
                        advance = false;
                        this.setScreenMode(9);
                        this.scrollArrows = this.host.getSprites(6144);
                        int entryKind = this.nodes[this.currentNode] >> 26;
                        this.computeContentWidth(Session.getInstance().getLineHeight(Session.getInstance().getTextFont(false)));
                        this.buildResultPage(entryKind);
                        this.refreshItems();
                        this.host.unloadChunk(-1);
                    }
                }
                if (advance) {
                    ++this.subState;
                }
            }
            // Overlay mode lasts one update: it restores the soft-key commands and the saved mode,
            // then rewraps the text with the saved trim.
            case 10 -> {
                SoundPlayer.popLabels();
                this.setScreenMode(this.savedState);
                this.loadGroupText(this.savedTrim);
            }
            // Comic screen: subState 0 starts the download, 1 waits for it (a failure or a 20 s
            // stall shows text 63), 2 shows the result. Left and right step through the comics
            // owned, 1 to stats 4; back returns to the menu.
            case 11 -> {
                switch (this.subState) {
                    case 0 -> {
                        this.subState = 1;
                        this.downloads.start(this.host.comicUrl + this.comicId);
                    }
                    case 1 -> {
                        if (this.downloads.hasFailed(delta)) {
                            this.setBytes(-9, null);
                        }
                    }
                }
                if (this.keys.isPressed(25165824)) {
                    this.host.requestState(1, 0);
                } else if (this.keys.isPressed(524808) && this.comicId > 1) {
                    this.loadComic(this.comicId - 1);
                } else if (this.keys.isPressed(1050640) && this.comicId < this.stats.getValue(4)) {
                    this.loadComic(this.comicId + 1);
                }
            }
        }
    }

    /**
     * Draws a menu group or text page. It first counts shown entries between the cursor and the
     * group start and steps back that many shown entries, which lands on the group's first shown
     * entry. Then it finds the last shown entry before the group end, and draws every shown entry
     * in between, each shifted by scrollOffset and clipped to the row area.
     */
    private void drawNodes(Graphics graphics, int screenWidth) {
        int node = this.currentNode;
        int currentKind = this.currentNode >> 26;
        int shownAbove = 0;
        // Kind of the node saved at the stack top, which is the entry that opened this group; kind
        // 10 adds a footer row below.
        int topKind = this.nodes[this.savedNode[this.stackTop]] >> 26;

        while (node == 1 || node > 1 && (this.nodes[node] & 0x800000) == 0) {
            --node;
            if ((this.nodes[node] & 0x1000000) != 0) {
                ++shownAbove;
            }
        }

        int scan = this.currentNode;
        for (int step = 0; step < shownAbove; ++step) {
            scan = this.findPrevSelectable(scan, 16777216);
        }

        int lastVisible = scan;
        int walker = scan;

        while (true) {
            if ((this.nodes[walker] & 0x1000000) != 0) {
                lastVisible = walker;
            }

            // Drawing happens once the group-end entry is reached, and the method then returns;
            // walker only locates lastVisible.
            if ((this.nodes[walker] & 0x400000) != 0) {
                this.drawHeader(graphics, screenWidth);
                int value2 = 0;
                int value3 = 0;
                int x = this.originX;
                int rowsTop = this.contentTop;
                this.host.setClip(graphics, 0, this.contentTop, this.host.getWidth(), this.viewHeight);
                int lineHeight = Session.getInstance().getLineHeight(Session.getInstance().getTextFont(false));
                int rowY = rowsTop + this.scrollOffset;

                boolean more;
                do {
                    int entry = this.nodes[scan];
                    int kind = entry >> 26;
                    ++value3;

                    if ((entry & 0x1000000) != 0) {
                        switch (kind) {

                            // Anchor 20 is TOP|LEFT, 17 is TOP|HCENTER and 24 is TOP|RIGHT in MIDP
                            // Graphics. Rows outside the view are skipped but still advance rowY,
                            // so scrolling stays consistent.
                            case 8 -> {
                                for (int k = 0; k < this.lines.length; ++k) {
                                    if (rowY + lineHeight > this.contentTop && rowY < this.contentTop + this.viewHeight) {
                                        this.host.drawString(graphics, this.lines[k], x, rowY, 20);
                                    }
                                    rowY += lineHeight + 2;
                                }
                            }

                            case 11, 15, 18 -> {
                                int cx = x + (this.textWidth >> 1);
                                for (int k = 0; k < this.lines.length; ++k) {
                                    if (rowY + lineHeight > this.contentTop && rowY < this.contentTop + this.viewHeight) {
                                        this.host.drawSubstring(graphics, this.lines[k], 0, this.lines[k].length(), cx, rowY, 17);
                                    }
                                    rowY += lineHeight + 2;
                                }
                            }
                            // Stats and stage-clear pages animate the gain counters.getValue(2) -
                            // counters.getValue(18) from 0 to full between 2000 and 3500 ms of
                            // elapsedTime. For example, 9000 and 6000 at 2750 ms give anim 750, so
                            // animVal is 1500 and "|2" shows 7500.
                            case 14, 16, 17 -> {
                                int anim = elapsedTime - 2000;
                                if (anim < 0) {
                                    anim = 0;
                                }
                                if (anim > 1500) {
                                    anim = 1500;
                                }

                                int animVal = ((counters.getValue(2) - counters.getValue(18)) * anim) / 1500;
                                int unit = 7500;
                                if (settings.isArcade()) {
                                    unit = 7500;
                                }
                                if (!settings.isArcade()) {
                                    unit = 40000;
                                }

                                // Thresholds crossed during the animation are counted per unit:
                                // 7500 in arcade mode, 40000 otherwise, and 5000 for "|4". For
                                // example, 6000 rising by 1500 with unit 7500 gives 7500/7500 -
                                // 6000/7500 = 1.
                                int livesBefore = counters.getValue(18) / unit;
                                int tokensBefore = counters.getValue(18) / 5000;
                                for (int k = 0; k < this.lines.length; ++k) {
                                    if (rowY + lineHeight > this.contentTop && rowY < this.contentTop + this.viewHeight) {
                                        // Row markers are checked in order: '$' centers the text
                                        // after it, "|n" draws the left label plus a right-aligned
                                        // value, "%n" draws a counter right-aligned at
                                        // valueColumnX followed by the rest, and anything else is
                                        // drawn as plain left-aligned text.
                                        int dollar = this.lines[k].indexOf(PREFIX_DOLLAR);
                                        if (dollar != -1) {
                                            int cx = x + (this.textWidth >> 1);
                                            this.host.drawSubstring(graphics, this.lines[k], dollar + 1, this.lines[k].length() - dollar - 1, cx, rowY, 17);
                                        } else {
                                            int bar = this.lines[k].indexOf(SEP_BAR);
                                            if (bar != -1) {
                                                this.host.drawSubstring(graphics, this.lines[k], 0, bar, x, rowY, 20);
                                                char valueCode = this.lines[k].charAt(bar + 1);

                                                String s = "";
                                                switch (valueCode) {
                                                    case '1' -> s = String.valueOf(animVal);
                                                    case '2' -> s = String.valueOf(counters.getValue(18) + animVal);
                                                    case '3' -> s = String.valueOf(((counters.getValue(18) + animVal) / unit) - livesBefore);
                                                    case '4' -> s = String.valueOf(((counters.getValue(18) + animVal) / 5000) - tokensBefore);
                                                    case '5' -> s = String.valueOf(this.computeScore());
                                                    case '6' -> s = String.valueOf(stats.getValue(0));
                                                    case '7' -> s = String.valueOf(counters.getValue(2));
                                                }

                                                this.host.drawString(graphics, s, x + this.textWidth, rowY, 24);
                                            } else {
                                                int pct = this.lines[k].indexOf(SEP_PERCENT);
                                                if (pct != -1) {
                                                    char counterCode = this.lines[k].charAt(pct + 1);
                                                    String s = "";
                                                    switch (counterCode) {
                                                        case '1' -> s = String.valueOf(counters.getValue(13));
                                                        case '2' -> s = String.valueOf(counters.getValue(19));
                                                        case '3' -> s = String.valueOf(counters.getValue(16));
                                                        case '4' -> s = String.valueOf(counters.getValue(20));
                                                    }

                                                    this.host.drawString(graphics, s, x + this.valueColumnX, rowY, 24);
                                                    this.host.drawSubstring(graphics, this.lines[k], pct + 2, this.lines[k].length() - pct - 2, x + this.valueColumnX, rowY, 20);
                                                } else {
                                                    this.host.drawString(graphics, this.lines[k], x, rowY, 20);
                                                }
                                            }
                                        }
                                    }
                                    rowY += lineHeight + 2;
                                }
                            }
                            // High-score page. Column mode is used when indentOffset is positive:
                            // even rows split at '|' (or '%') and '#' into rank, right-aligned
                            // number and trailing text, and odd rows split at '|' into an indented
                            // left part and a right-aligned part. Otherwise rows are centered
                            // starting at contentTop, ignoring scrollOffset.
                            case 20 -> {
                                if (this.indentOffset > 0) {
                                    for (int k = 0; k < this.lines.length; ++k) {
                                        if (rowY + lineHeight > this.contentTop && rowY < this.contentTop + this.viewHeight) {
                                            if ((k & 0x1) == 0) {
                                                int bar = this.lines[k].indexOf(SEP_BAR);
                                                int pct = this.lines[k].indexOf(SEP_PERCENT);
                                                int hash = this.lines[k].indexOf(SEP_HASH);
                                                if (bar < 0) {
                                                    this.host.drawSubstring(graphics, this.lines[k], 0, pct, x, rowY, 20);
                                                    this.host.drawSubstring(graphics, this.lines[k], pct + 1, hash - pct - 1, x + this.wideValueColumnX, rowY, 24);
                                                } else {
                                                    this.host.drawSubstring(graphics, this.lines[k], 0, bar, x, rowY, 20);
                                                    this.host.drawSubstring(graphics, this.lines[k], bar + 1, hash - bar - 1, x + this.valueColumnX, rowY, 24);
                                                }
                                                this.host.drawSubstring(graphics, this.lines[k], hash + 1, this.lines[k].length() - hash - 1, x + this.textWidth, rowY, 24);
                                            }
                                            else {
                                                int bar = this.lines[k].indexOf(SEP_PIPE);
                                                this.host.drawSubstring(graphics, this.lines[k], 0, bar, x + this.indentOffset, rowY, 20);
                                                this.host.drawSubstring(graphics, this.lines[k], bar + 1, this.lines[k].length() - bar - 1, x + this.textWidth, rowY, 24);
                                            }
                                        }
                                        rowY += lineHeight + 2;
                                    }
                                }
                                else {
                                    x = this.originX + (contentWidth >> 1);
                                    rowY = this.contentTop;
                                    for (int k = 0; k < this.lines.length; ++k) {
                                        if (rowY + lineHeight > this.contentTop && rowY < this.contentTop + this.viewHeight) {
                                            this.host.drawString(graphics, this.lines[k], x, rowY, 17);
                                        }
                                        rowY += lineHeight + 2;
                                    }
                                }
                            }
                            // Ordinary menu entry: the cursor sprite marks the current row, and
                            // the label uses the entry's text id (low byte) on the page of the
                            // group start. Value kinds add a right-aligned state.
                            default -> {
                                if (scan == this.currentNode) {
                                    this.cursorSprites[0].draw(graphics, x + this.cursorSprites[0].width, rowY, 0);
                                }

                                if (rowY + lineHeight > this.contentTop && rowY < this.contentTop + this.viewHeight) {
                                    int textPage = this.nodes[this.currentGroup] >> 16 & 0xF;
                                    int textId = entry & 0xFF;
                                    switch (kind) {
                                        // In classic mode, the step entry shows the text id one
                                        // below its own.
                                        case 4 -> {
                                            if (!this.settings.isArcade()) {
                                                --textId;
                                            }
                                        }
                                    }

                                    drawLabel(graphics, textId, x + this.cursorSprites[0].width, rowY, 20, false, textPage);
                                    switch (kind) {

                                        case 21 -> {
                                            this.host.drawString(graphics, new StringBuffer().append("<").append(SoundPlayer.getString(83 + BitUtil.pendingLanguage)).append(">").toString(), x + this.textWidth, rowY, 24);
                                        }
                                        // Shows the stepped value 1-based, wrapped in "<" and ">"
                                        // only when its range allows more than one value. For
                                        // example, start level 0 with max level 2 draws "<1>".
                                        case 4 -> {
                                            StringBuffer buffer = new StringBuffer(5);
                                            int angle = 0;
                                            int shown;
                                            if (this.settings.isArcade()) {
                                                shown = this.settings.getStartStage() + 1;
                                                if (this.settings.getMaxStage() > 0) {
                                                    angle = 1;
                                                }
                                            } else {
                                                shown = this.settings.getStartLevel() + 1;
                                                if (this.settings.getMaxLevel() > 0) {
                                                    angle = 1;
                                                }
                                            }
                                            if (angle != 0) {
                                                buffer.append("<");
                                            }
                                            buffer.append(shown);
                                            if (angle != 0) {
                                                buffer.append(">");
                                            }
                                            this.host.drawString(graphics, buffer.toString(), x + this.textWidth, rowY, 24);
                                        }

                                        case 6 -> {
                                            this.host.drawString(graphics, SoundPlayer.getString(this.settings.isVibrationOn() ? 29 : 30), x + this.textWidth, rowY, 24);
                                        }

                                        case 2 -> {
                                            this.host.drawString(graphics, SoundPlayer.getString(this.settings.isEasy() ? 32 : 31), x + this.textWidth, rowY, 24);
                                        }

                                        case 3 -> {
                                            this.host.drawString(graphics, SoundPlayer.getString(this.settings.isArcade() ? 34 : 33), x + this.textWidth, rowY, 24);
                                        }

                                        case 5 -> {
                                            this.host.drawString(graphics, SoundPlayer.getString(this.settings.isSoundOn() ? 29 : 30), x + this.textWidth, rowY, 24);
                                        }
                                    }
                                }
                                rowY += lineHeight + 2;
                            }
                        }
                    }

                    // lastVisible bounds the loop; findNextSelectable advances through shown
                    // entries only.
                    more = scan < lastVisible;
                    if (more) {
                        scan = this.findNextSelectable(scan, 16777216);
                    }
                }
                while (more);

                // Footer on the bottom row for groups opened from a kind-10 entry: text 60 and
                // stats 0 minus stats 1, floored at 0.
                switch (topKind) {
                    case 10 -> {
                        int footY = this.contentTop + this.viewHeight - lineHeight;
                        int diff = stats.getValue(0) - stats.getValue(1);

                        if (diff < 0) {
                            diff = 0;
                        }

                        this.host.drawString(graphics, SoundPlayer.getString(60), x, footY, 20);
                        this.host.drawString(graphics, String.valueOf(diff), x + this.textWidth, footY, 24);
                    }
                }

                this.host.resetClip(graphics);

                // Arrows are drawn only when some rows don't fit: the up arrow when scrolled at
                // all, the down arrow until maxScroll is reached.
                if (this.hasScrollbar) {
                    int arrowX = this.originX + (this.contentWidth >> 1);

                    if (this.scrollOffset != 0) {
                        this.scrollArrows[0].draw(graphics, arrowX, this.originY + 2, 0);
                    }

                    if (this.scrollOffset != this.maxScroll) {
                        this.scrollArrows[0].draw(graphics, arrowX, this.originY + this.contentHeight - 4, 1);
                    }
                }

                // Debug bit 0 outlines the text area in red.
                if ((host.cheatFlags & 0x1) != 0) {
                    graphics.setColor(16711680);
                    graphics.drawRect(x, this.contentTop, this.textWidth, this.viewHeight);
                }

                return;
            }

            ++walker;
        }
    }

    /**
     * Eases scrollOffset toward -firstRow * pitch. The step is multiplied by whole 33 ms frames
     * when a frame runs late, shrinks by one per call down to 1, and the direction clears on
     * arrival. For example, state 65 at 33 ms with a 14 px target moves 0, -4, -7, -9, -10 and so
     * on, one pixel at a time, until it clamps at -14.
     */
    private final void animateScroll(int delta) {
        int scrollDirection = this.scrollState & 0xF;
        if (scrollDirection != 0) {
            int step = (this.scrollState & 0xF0) >> 4;
            int n = 0;
            int frames = delta / 33;

            if (frames > 1) {
                if (delta > 1000) {
                    n = 1;
                }
                step *= frames;
            }

            int lineHeight = Session.getInstance().getLineHeight(Session.getInstance().getTextFont(false));
            int target = this.firstRow * (lineHeight + 2);

            if (scrollDirection == 1) {
                if (this.scrollOffset > -target) {
                    this.scrollOffset -= step;
                    if (this.scrollOffset <= -target) {
                        this.scrollOffset = -target;
                    }
                }
                else {
                    this.scrollOffset = -target;
                    scrollDirection = 0;
                }
            }
            else if (this.scrollOffset < -target) {
                this.scrollOffset += step;
                if (this.scrollOffset >= -target) {
                    this.scrollOffset = -target;
                }
            }
            else {
                this.scrollOffset = -target;
                scrollDirection = 0;
            }

            if (step > 1) {
                --step;
            }

            // Repacks the direction and the shrunken step for the next call; scrollDirection 0 stops further
            // movement.
            this.scrollState = (byte) (scrollDirection | (step << 4));
        }
    }

    /**
     * Decides whether an entry takes part in the menu. Kind 7 needs host.moreGamesUrl, kind 10
     * needs extras, and kind 13 is always excluded. Argument 33 in mode 3 and argument 19 in mode
     * 6 also need extras. Everything else is enabled.
     */
    private boolean isNodeEnabled(int arg, int kind) {
        switch (kind) {
            case 7 -> {
                if (host.moreGamesUrl == null) {
                    return false;
                }
            }
            case 10 -> {
                if(!GameCanvas.extrasEnabled){
                    return false;
                }
            }
            case 13 -> {
                return false;
            }
        }

        switch (this.screenMode) {
            case 3 -> {
                switch (arg) {
                    case 33 -> {
                        if (!GameCanvas.extrasEnabled) {
                            return false;
                        }
                        return true;
                    }
                }
            }
            case 6 -> {
                switch (arg) {
                    case 19 -> {
                        if (!GameCanvas.extrasEnabled) {
                            return false;
                        }
                        return true;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The static frame timing measures stateTimer growth between paints. If the previous frame's
     * growth would overshoot the 2000 ms window, the timer is pinned at 2000 and the tick base
     * reset, which ends the mode 2 transition.
     */
    void paint(Graphics graphics, int width, int height) {
        if (MenuScreen.frameTime > 2000 - this.stateTimer) {
            this.stateTimer = 2000;
            MenuScreen.lastFrameTick = 0;
        }
        MenuScreen.frameTime = this.stateTimer - MenuScreen.lastFrameTick;
        MenuScreen.lastFrameTick = this.stateTimer;

        switch (this.screenMode) {
            case 1 -> this.drawTitleScreen(graphics, width, height);
            case 2 -> CutsceneCanvas.drawLoadingBar(graphics, host, 0, width, height, this.stateTimer, 2000, true);
            // Mode 3 layers the splash image centered (anchor 3 is HCENTER|VCENTER), then the host
            // background, then the menu box.
            case 3 -> {
                if (splashImage != null) {
                    graphics.drawImage(splashImage, width >> 1, height >> 1, 3);
                }
                host.drawWorld(graphics);
                this.drawNodes(graphics, width);
            }
            case 6, 9 -> this.drawNodes(graphics, width);
            // Message box: the header, then lines centered in the row area with the same clipping
            // test as the lists. The comic screen clears to black and shows its comic in place of
            // the box once it has arrived.
            case 7, 11 -> {
                if (this.screenMode == 11) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, width, height);
                    if (this.comic != null) {
                        graphics.drawImage(this.comic, width >> 1, height >> 1, 3);
                        return;
                    }
                }
                this.drawHeader(graphics, width);
                int lineHeight = Session.getInstance().getLineHeight(Session.getInstance().getTextFont(false));
                int cx = this.originX + (this.contentWidth >> 1);
                int y = this.contentTop;

                if (lines != null) {
                    for (int k = 0; k < lines.length; k++) {
                        if (y + lineHeight > this.contentTop && y < this.contentTop + this.viewHeight) {
                            this.host.drawString(graphics, lines[k], cx, y, 17);
                        }
                        y += lineHeight + 2;
                    }
                }
            }
            case 10 -> GameView.drawPleaseWait(graphics, host, width, height);
        }
    }

    /**
     * Reuses a one-slot array when one exists. Two rows of height keep room below the message, and
     * the box is centered vertically when there is no header.
     */
    public void setMessage(String s) {
        if (this.lines == null || this.lines.length != 1) {
            this.lines = new String[1];
        }

        this.lines[0] = s;
        this.visibleCount = 2;
        layoutContent(Session.getInstance().getLineHeight(Session.getInstance().getTextFont(false)), this.host.getWidth(), this.host.getHeight(), this.titleTextId == -1);
    }

    /**
     * Shows a caller's item list: visibleCount is bounded by TextCache.clamp with an upper limit
     * of 5, or 7 without a header, and then raised to at least 2 so the box never collapses to one
     * row.
     */
    public void setItems(String[] items) {
        this.lines = items;

        this.visibleCount = TextCache.clamp(0, items.length, 5 + ((titleTextId == -1) ? 2 : 0));

        if (this.visibleCount <= 1) {
            ++this.visibleCount;
        }
        layoutContent(Session.getInstance().getLineHeight(Session.getInstance().getTextFont(false)), this.host.getWidth(), this.host.getHeight(), titleTextId == -1);
    }
    /**
     * Title art: the strip above the background sprite is filled with a flat color when the screen
     * is taller than the sprite, and the sprite is centered vertically when the screen is shorter.
     * The corner sprite sits at the bottom right.
     */
    private void drawTitleScreen(Graphics graphics, int width, int height) {
        if (this.backgroundSprites[0].height < height) {
            graphics.setColor(82, 206, 231);
            graphics.fillRect(0, 0, width, height - this.backgroundSprites[0].height);
        }

        int inset = 0;
        int spriteY = height;
        if (height < this.backgroundSprites[0].height) {
            spriteY = (height >> 1) + (this.backgroundSprites[0].height >> 1);
        }
        this.backgroundSprites[0].draw(graphics, (width >> 1) - (this.backgroundSprites[0].width >> 1), spriteY, 0);
        this.cornerSprites[0].draw(graphics, width - this.cornerSprites[0].width - inset, height - this.cornerSprites[0].height, 0);

        String s = SoundPlayer.getString(47);
        Session fm = Session.getInstance();

        TextFont bigFont = fm.getFontById(10);
        TextFont smallFont = fm.getFontById(7);

        // Falls back to text 48 when text 47 is as wide as the screen or wider in the big font.
        if (fm.stringWidth(s, bigFont) >= this.host.getWidth()) {
            s = SoundPlayer.getString(48);
        }

        int textW = fm.stringWidth(s, bigFont);
        int textH = this.host.getFontHeight();
        final int textX = (width >> 1) - (textW >> 1);
        final int textY = (height >> 1) - (textH >> 1);

        // Outline effect: the big font is drawn at four diagonal offsets plus a 2 px shadow, then
        // the small font on top at the true position. Nothing is drawn during the blink-off phase.
        if (this.blinkOn) {
            fm.drawString(graphics, s, bigFont, textX - 1, textY - 1);
            fm.drawString(graphics, s, bigFont, textX + 1, textY + 1);
            fm.drawString(graphics, s, bigFont, textX - 1, textY + 1);
            fm.drawString(graphics, s, bigFont, textX + 1, textY - 1);
            fm.drawString(graphics, s, bigFont, textX + 2, textY + 2);
            fm.drawString(graphics, s, smallFont, textX, textY);
        }
    }

    /**
     * Loads title art, primes fonts 10 and 7, applies the sound setting and loads sounds "1" to
     * "24", once while backgroundSprites is null. releaseSprites clears it, so the next title
     * screen loads again.
     */
    private void loadSprites() {
        if (this.backgroundSprites == null) {
            this.backgroundSprites = this.host.getSprites(60416);
            if (this.cornerSprites == null) {
                this.cornerSprites = this.host.getSprites(1024);
            }

            Session fm = Session.getInstance();

            fm.getFontById(10);
            fm.getFontById(7);

            Platform.setSoundEnabled(settings.isSoundOn());

            Platform.loadSounds(new String[]{
                    "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
                    "12", "13", "14", "15", "16", "17", "18", "19", "20", "21",
                    "22", "23", "24"
            }, 24);
            this.host.unloadChunk(-1);
        }
    }

    private void releaseSprites() {
        this.backgroundSprites = null;
        this.cornerSprites = null;
        this.host.unloadChunk(-1);
	}

    /**
     * Box frame plus the header label centered horizontally at the top, drawn bold with
     * TOP|HCENTER.
     */
    private final void drawHeader(Graphics graphics, int width) {
        drawMenuBox(graphics, this.originX, this.originY, this.contentWidth, this.contentHeight, this.titleTextId, width);

        int titleY = getRowPadding() + 5 - 2;
        if (titleTextId != -1) {
            drawLabel(graphics, titleTextId, width >> 1, titleY, 17, true, 0);
        }
    }

    /**
     * Mode 9 soft keys: pages 14, 16 and 17 get left command 27; other pages keep the commands
     * refreshItems cleared.
     */
    private void setResultSoftKeys(int kind) {
        switch (kind) {
            case 14 -> SoundPlayer.setLeftLabel(27);
            case 16, 17 -> SoundPlayer.setLeftLabel(27);
        }
    }

    /**
     * Mode 6 soft keys per group: groups 14 to 21 hide the left command (-1), and all groups use
     * right command 28.
     */
    private void setPauseSoftKeys(int group) {
        switch (group) {
            case 0 -> {
                SoundPlayer.setLeftLabel(25);
                SoundPlayer.setRightLabel(28);
            }
            case 14, 15, 16, 17, 18, 19, 20, 21 -> {
                SoundPlayer.setLeftLabel(-1);
                SoundPlayer.setRightLabel(28);
            }
            default -> {
                SoundPlayer.setLeftLabel(25);
                SoundPlayer.setRightLabel(28);
            }
        }
    }

    /**
     * Mode 3 soft keys: the root group gets right command 26, text and score groups hide the left
     * command, and the rest keep both.
     */
    private void setMainMenuSoftKeys(int group) {
        switch (group) {
            case 0 -> {
                SoundPlayer.setLeftLabel(25);
                SoundPlayer.setRightLabel(26);
            }
            case 17, 18, 19, 28, 29, 30, 31, 32, 33, 34, 35 -> {
                SoundPlayer.setLeftLabel(-1);
                SoundPlayer.setRightLabel(28);
            }
            default -> {
                SoundPlayer.setLeftLabel(25);
                SoundPlayer.setRightLabel(28);
            }
        }
    }

    /**
     * Box width is 176 px minus four border-icon widths minus the cursor width, or minus 8 when
     * cursor sprites are not loaded yet. For example, icon 6 and cursor 8 give 144. commonSprites
     * must be preloaded first.
     */
    public final void computeContentWidth(int lineHeight) {
        int base = 176;
        if (cursorSprites != null) {
            this.contentWidth = base - (this.getIconWidth() << 2) - this.cursorSprites[0].width;
        } else {
            this.contentWidth = base - (this.getIconWidth() << 2);
            this.contentWidth -= 8;
        }
    }

    /**
     * Sizes and places the box: rows * (lineHeight + 2) plus arrow room above and below (or 4 px),
     * rounded up to an even height. By operator precedence, originX is (screenWidth - contentWidth) >> 1,
     * which centers the box. For example, 5 rows of 12 px with 6 px arrows give 70 + 16 = 86, and
     * contentTop = originY + 8.
     */
    private final void layoutContent(int lineHeight, int screenWidth, int screenHeight, boolean centered) {
        final int total = this.visibleCount * (lineHeight + 2);
        computeContentWidth(lineHeight);
        this.textWidth = this.contentWidth - 2;
        this.originX = screenWidth - this.contentWidth >> 1;
        if (this.scrollArrows != null) {
            this.contentHeight = total + (this.scrollArrows[0].height + 2 << 1);
        } else {
            this.contentHeight = total + 4;
        }

        if ((this.contentHeight & 0x1) != 0x0) {
            ++this.contentHeight;
        }
        if (centered) {
            // Centered layout leaves room for one extra row below. Otherwise the box sits under
            // the header tab, at the padding plus a row plus 10 px.
            this.originY = screenHeight - this.contentHeight - (lineHeight + 2) >> 1;
        } else {
            this.originY = getRowPadding() + lineHeight + 10;
        }
        this.contentTop = this.originY + (this.contentHeight - total >> 1);
        this.viewHeight = total;
    }

    /**
     * Recomputes row count, scroll limit, layout and soft keys after navigation or new text.
     * Text-page kinds scroll over lines, seven at a time.
     */
    private final void refreshItems() {
        try {
            SoundPlayer.clearCommands();
            int kind = this.nodes[this.currentNode] >> 26;
            int groupStart = this.currentNode;
            int lineHeight = Session.getInstance().getLineHeight(Session.getInstance().getTextFont(false));

            switch (kind) {
                case 8, 11, 14, 15, 16, 17, 18, 20 -> {
                    this.hasScrollbar = (this.lines.length > 7);
                    this.visibleCount = TextCache.clamp(0, this.lines.length, 7);
                    this.maxScroll = -(this.lines.length - this.visibleCount) * (lineHeight + 2);
                }

                // Menus scan the whole group from start marker to end marker and count enabled
                // entries. Disabled ones lose the shown bit, so navigation and drawing skip them
                // from then on; nothing here sets the bit back.
                default -> {
                    int groupEnd = this.currentNode;

                    while ((this.nodes[groupStart] & 0x800000) == 0) {
                        --groupStart;
                    }
                    while ((this.nodes[groupEnd] & 0x400000) == 0) {
                        ++groupEnd;
                    }

                    int count = 0;
                    for (int k = groupStart; k <= groupEnd; ++k) {
                        if (this.isNodeEnabled((this.nodes[k] >> 8) & 0xFF, this.nodes[k] >> 26)) {
                            ++count;
                        } else {
                            this.nodes[k] &= 0xFEFFFFFF;
                        }
                    }

                    this.hasScrollbar = (count > 5);
                    // groupStart now holds the group start. The group starting at entry 15 reserves two
                    // extra rows in the count, which also widens its scroll range.
                    if (groupStart == 15) {
                        count += 2;
                    }

                    this.visibleCount = TextCache.clamp(0, count, 5);
                    this.maxScroll = -(count - this.visibleCount) * (lineHeight + 2);
                }
            }
            this.layoutContent(lineHeight, this.host.getWidth(), this.host.getHeight(), false);
            switch (this.screenMode) {
                case 3 -> this.setMainMenuSoftKeys(groupStart);
                case 6 -> this.setPauseSoftKeys(groupStart);
                case 9 -> this.setResultSoftKeys(kind);
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Re-centers the box horizontally for screenWidth, keeping its size.
     */
    public final void centerContent(final int screenWidth) {
        this.originX = screenWidth - this.contentWidth >> 1;
    }

    /**
     * Must run before any layout or frame drawing, since getIconWidth, drawBorder and drawMenuBox
     * read commonSprites[0]; the sprites are static and shared by all screens.
     */
    public static void preloadSprites(GameView host) {
        if (MenuScreen.commonSprites == null) {
            MenuScreen.commonSprites = host.getSprites(56320);
        }
    }

    /**
     * Going by the calls, textId is the text id, textX, textY and anchor are passed to drawString,
     * and page is the text page. The host font is switched as a side
     * effect.
     */
    private final void drawLabel(Graphics graphics, int textId, int textX, int textY, int anchor, boolean bold, int page) {
        this.host.setFont(Session.getInstance().getTextFont(bold).font);

        this.host.drawString(graphics, SoundPlayer.getText(textId, page), textX, textY, anchor);
    }

    /**
     * Pixel width of text textId on page page in the bold or regular font; it also leaves that font set
     * on the host.
     */
    private final int measureLabel(final int textId, final boolean bold, final int page) {
        this.host.setFont(Session.getInstance().getTextFont(bold).font);

        return this.host.getStringWidth(SoundPlayer.getText(textId, page));
    }

    private final int getIconWidth() {
        return MenuScreen.commonSprites[0].width;
    }

    /**
     * Returns 5; the lower bound of 4 never takes effect with this constant.
     */
    static final int getRowPadding() {
        int pad = 5;
        if (pad < 4) {
            pad = 4;
        }
        return pad;
    }

    /**
     * Fills a horizontal bar of width and height at (x, y) with highlight bands, then six
     * vertical stripes stripeWidth wide at symmetric offsets. For example, width 100 and stripeWidth 2 give stripes at
     * 1, 97, 51, 47, 25 and 75.
     */
    static final void drawBar(final Graphics graphics, final int x, final int y, final int width, final int height, final int stripeWidth) {
        graphics.setColor(9699328);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(13525859);

        graphics.fillRect(x, y + 1, width, 1);

        if (height > 4) {
            graphics.setColor(6488064);
            graphics.fillRect(x, y + 3, width, height - 4);
        }
        graphics.setColor(1572864);
        graphics.fillRect(x + 1, y, stripeWidth, height);
        graphics.fillRect(x + width - (1 + stripeWidth), y, stripeWidth, height);
        graphics.fillRect(x + (width >> 1) + 1, y, stripeWidth, height);
        graphics.fillRect(x + (width >> 1) - (1 + stripeWidth), y, stripeWidth, height);
        graphics.fillRect(x + (width >> 2), y, stripeWidth, height);
        graphics.fillRect(x + ((width << 1) + width >> 2), y, stripeWidth, height);
    }

    /**
     * Fills the box in white, places the corner sprite in four orientations and closes the left
     * edge. When the box is shorter than twice the corner height, cornerTrim trims the corners and the
     * edge fill is skipped. With shaded set, four bottom lines stepping in gray add a shaded edge.
     */
    private final void drawBorder(final Graphics graphics, final int boxX, final int boxY, final int boxWidth, final int boxHeight, final int margin, final boolean shaded, final boolean b2) {
        graphics.setColor(16777215);

        graphics.fillRect(boxX, boxY - margin, boxWidth, boxHeight + (margin << 1));

        final short cornerWidth = MenuScreen.commonSprites[0].width;
        final short cornerHeight = MenuScreen.commonSprites[0].height;

        final boolean tooShort = boxHeight >> 1 < cornerHeight;

        final int cornerTrim = tooShort ? (cornerHeight - (boxHeight >> 1)) : 0;

        MenuScreen.commonSprites[0].draw(graphics, boxX - cornerWidth, boxY + cornerHeight, 1, 0, cornerTrim, 0, 0);
        MenuScreen.commonSprites[0].draw(graphics, boxX - cornerWidth, boxY + boxHeight - cornerHeight, 0, 0, cornerTrim, 0, 0);
        if (cornerTrim > 0) {
            MenuScreen.commonSprites[0].draw(graphics, boxX + boxWidth + cornerWidth, boxY, 2, 0, 0, 0, cornerTrim);
            MenuScreen.commonSprites[0].draw(graphics, boxX + boxWidth + cornerWidth, boxY + boxHeight, 3, 0, 0, 0, cornerTrim);
        }
        else {
            MenuScreen.commonSprites[0].draw(graphics, boxX + boxWidth + cornerWidth, boxY, 2, 0, 0, 0, cornerTrim);
            MenuScreen.commonSprites[0].draw(graphics, boxX + boxWidth + cornerWidth, boxY + boxHeight, 3, 0, 0, 0, cornerTrim);
        }

        if (!tooShort) {
            graphics.fillRect(boxX - cornerWidth - 1, boxY + cornerHeight, cornerWidth + 1, boxHeight - (cornerHeight << 1));
        }

        if (shaded) {
            int yy = boxY + boxHeight - 1;
            graphics.setColor(8421504);
            graphics.drawLine(boxX, yy, boxX + boxWidth + MenuScreen.commonSprites[0].width - 1, yy);

            --yy;
            graphics.setColor(10526880);
            graphics.drawLine(boxX, yy, boxX + boxWidth + MenuScreen.commonSprites[0].width - 2, yy);

            --yy;
            graphics.setColor(12632256);
            graphics.drawLine(boxX, yy, boxX + boxWidth + MenuScreen.commonSprites[0].width - 2, yy);

            --yy;
            graphics.setColor(14737632);
            graphics.drawLine(boxX, yy, boxX + boxWidth + MenuScreen.commonSprites[0].width - 2, yy);
        }
    }

    /**
     * Draws the decorated box. When there is a title, a tab of label width plus one icon gets a
     * centered bar at the top of the screen. Bars as wide as the box plus four icons (at least the
     * tab plus one icon) go just above and below the box. The border goes around the box, and the
     * tab border is drawn last so it overlaps the top bar.
     */
    private final void drawMenuBox(final Graphics graphics, final int boxX, final int boxY, final int boxWidth, final int boxHeight, final int titleId, final int screenWidth) {
        int tabWidth = 0;
        final int rowPadding = getRowPadding();
        int stripeWidth = 2;

        if (titleId != -1) {
            tabWidth = this.measureLabel(titleId, true, 0) + MenuScreen.commonSprites[0].width;
            final int topBarWidth = tabWidth + MenuScreen.commonSprites[0].width + rowPadding;

            if (stripeWidth < 2) {
                stripeWidth = 2;
            }

            drawBar(graphics, MenuScreen.commonSprites[0].width + screenWidth - topBarWidth >> 1, 0, topBarWidth, rowPadding, stripeWidth);
        }

        int barWidth = boxWidth + (MenuScreen.commonSprites[0].width << 2);

        if (barWidth < tabWidth + MenuScreen.commonSprites[0].width) {
           barWidth = tabWidth + MenuScreen.commonSprites[0].width;
        }

        final int barX = MenuScreen.commonSprites[0].width + screenWidth - barWidth >> 1;
        drawBar(graphics, barX, boxY - rowPadding, barWidth, rowPadding, stripeWidth);
        drawBar(graphics, barX, boxY + boxHeight, barWidth, rowPadding, stripeWidth);
        this.drawBorder(graphics, boxX, boxY, boxWidth, boxHeight, 0, true, false);

        if (titleId != -1) {
            // Tab height reaches from the padding down to half a padding above the box's top bar,
            // rounded up to an even number.
            int tabHeight = boxY - rowPadding - (rowPadding >> 1);
            if ((tabHeight & 0x1) != 0x0) {
                ++tabHeight;
            }
            this.drawBorder(graphics, screenWidth - tabWidth >> 1, rowPadding, tabWidth, tabHeight, 0, true, true);
        }
    }

    public Image getSplashImage() {
        return this.splashImage;
    }
}
