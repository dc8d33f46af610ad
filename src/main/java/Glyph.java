/*
 * Acts as one multipurpose object whose role depends on which constructor built it. It can be a
 * frame cut from an Image, a holder of a Glyph[] font or frame set, an int record saved through
 * GameView, a per-frame key-flag sampler, a fixed-size hash table, a menu-screen state machine, or
 * a positioned entity with hitboxes. The menu role ties the others together: update advances the
 * state from elapsed time and from key masks sampled by the itemsCache instance, processOp moves
 * through the menu table held in values, layoutItems and layout size the panel, and paint draws it
 * with fonts fetched through the shared sprite's childFor and getChild caches. Fields are reused
 * with different meanings per role, so a field's name describes only one of its uses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Glyph {
    /**
     * Contents depend on role. In a settings record, word 0 holds bit flags (1 enabled, 4 locked,
     * 8 visible) and later words hold numbers. In the hash table it holds the stored keys. In the
     * menu role it is the packed table read by loadResource, with marker bits 0x800000 on a
     * group's first row, 0x400000 on its last row and 0x1000000 on rows that navigation and
     * painting treat as shown.
     */
    public int[] values;
    public GameScreen host;
    /**
     * Built lazily by selectChild and dropped by clearSelection(true, ...); getChild(false)
     * returns it and is null until selectChild has run at least once.
     */
    private Glyph cachedChild;
    /**
     * Points at the same object as cachedChild only after selectChild(true); getChild(true)
     * returns it, and clearSelection(..., true) clears it.
     */
    private Glyph selectedChild;
    /**
     * In the shared-sprite role this is a slot container made by GameView.newSprite(9) that caches
     * fonts per key for childFor. In the menu role it is the key sampler whose hasUnitFlag masks
     * drive update and which setState resets on every transition.
     */
    private Glyph itemsCache;
    /**
     * Glyph frames or font glyphs held by this object; childrenFor(1) returns it early when it is
     * non-null, and releaseCaches sets it back to null.
     */
    public Glyph[] children;
    /**
     * In the shared-sprite role a slot container for childrenFor; in the menu role the settings
     * record whose flag bits and values[4], values[6], values[7] the options rows edit and save.
     */
    public Glyph menu;
    /**
     * Reused heavily: hash-table capacity, record length, the mask of keys pressed this frame in
     * the input role, the state to return to while in state 10, or the sprite-set index passed to
     * GameView.getSpriteFrames.
     */
    public int count;
    /**
     * Hash-table occupancy, the mask of keys held when sampling began in the input role, or the
     * pixel width to subtract from textWidth when state 10 rewraps text.
     */
    private int filledCount;
    /**
     * Input role: once true, setFlag stops recording held keys until clearReady or
     * clearCacheAndReset. Menu role: true when the content has more lines than fit, which makes
     * paint draw the scroll arrows.
     */
    private boolean ready;
    private Object[] slots;
    /**
     * Menu role: index in values of the highlighted row. Entity role: x position in 24.8 fixed
     * point, shifted right by 8 before use.
     */
    public int cursor;
    /**
     * Index of the first row (the one carrying 0x800000) of the group the cursor is in; processOp
     * and paint use it to choose the title and content.
     */
    public int row;
    public int state;
    /**
     * Text id of the title drawn above the panel, with -1 meaning no title; -1 also makes setLines
     * lay out more lines and center the panel. Entity role: right edge of the body box.
     */
    public int actionId;
    /**
     * Number of lines the text area shows at once, which sets its height in layout. Entity role:
     * left edge of the body box.
     */
    public int pageCount;
    /**
     * Most negative value scrollOffset may take; paint compares against it to decide whether to
     * draw the lower arrow.
     */
    private int scrollLimit;
    /**
     * Pixel shift applied to every line, zero or negative: it equals minus depth times (lineHeight
     * + 2) once a scroll has settled.
     */
    public int scrollOffset;
    private byte flags;
    /**
     * Number of lines the window is scrolled down; update moves scrollOffset toward the matching
     * pixel value.
     */
    private byte depth;
    /**
     * depth saved at each cursorStack level so popping restores the scroll position; same capacity
     * as cursorStack.
     */
    private byte[] depths;
    /**
     * Saved cursor positions for nested groups; stackTop is -1 when empty, and the main
     * constructor puts the root row in slot 0, so four nested pushes fit in the capacity of 5.
     */
    public int[] cursorStack;
    public int stackTop;
    private int originX;
    public int originY;
    public int width;
    public int height;
    /**
     * Screen y where the text area starts, set by layout. Entity role: top offset of the body box
     * from the position.
     */
    public int top;
    /**
     * Height in pixels of the text area and of its clip rectangle. Entity role: bottom offset of
     * the body box.
     */
    public int visibleHeight;
    /**
     * Inner width of the text area (panel width minus 2); right-aligned values are drawn at
     * originX plus this width.
     */
    private int textWidth;
    private Glyph[] cornerGlyphs;
    private Glyph[] cursorGlyphs;
    private Glyph[] arrowGlyphs;
    private Glyph stats;
    public Glyph parent;
    private Playfield cache;
    public boolean flag;
    public int timer;
    /**
     * Text for the current text page; a leading '$' means centered, '|' and '%' followed by a
     * digit mark a value that paint fills in, and score lines use '|', '%' and '#' as column
     * splits.
     */
    private String[] lines;
    /**
     * -1 for plain text pages; on the score page the pixel offset of the second column, which is
     * also what paint case 20 tests. Entity role: y position in 24.8 fixed point.
     */
    public int selectedLine;
    public int col1;
    public int col2;
    /**
     * Milliseconds accumulated in menu states 3, 6 and 9; it drives the count-up animation on the
     * results page.
     */
    public int elapsed;
    /**
     * Step index inside the staged loading states 4 and 5. Entity role: left edge of the attack
     * box used by hits.
     */
    public int stateCounter;
    /**
     * Milliseconds spent in the current state, compared against 2000 for every timed transition.
     * Entity role: top edge of the attack box.
     */
    public int timeInState;
    private Image image;
    /**
     * Frame geometry filled by setFrame: frameX and frameY are the draw offsets from the anchor
     * point, frameW and frameH the size, and srcX and srcY the source position in image.
     */
    public short frameX;
    public short frameY;
    public short frameW;
    public short frameH;
    public short offsetX;
    public short offsetY;
    public short anchor;
    public short pivot;
    private short srcX;
    private short srcY;

    static {
        (new String[1])[0] = "audio/x-wav";
    }

    public Glyph() {
    }

    /**
     * Host-only instance; the hash table, record and menu roles use other constructors.
     */
    public Glyph(GameScreen host) {
        this.host = host;
    }

    public final void addToFirst(int delta) {
        this.values[0] += delta;
    }

    /**
     * Replaces values with GameView.readIntArray(2, 5, true) and returns true unconditionally;
     * unlike loadOrReset it makes no default array.
     */
    public final boolean loadValues() {
        this.values = GameView.readIntArray(2, 5, true);
        return true;
    }

    /**
     * Shared-sprite role: creates the two slot containers, menu for the childrenFor cache and
     * itemsCache for the childFor cache.
     */
    public Glyph(int unused) {
        this.menu = GameView.newSprite(3);

        this.itemsCache = GameView.newSprite(9);
    }

    /**
     * Runs two switches in order. The first, on kind, clears selections or releases caches
     * depending on code. The second, on code alone, selects, reloads or preloads. Example: kind 1
     * with code 2 clears both selections, then code 2 preloads fonts, so the next draw finds them
     * cached. Kind 2 with code 5 clears the selected child and releases the caches, then releases
     * them again and clears both children.
     */
    public final void onKeyAction(int kind, int code) {
        switch (kind) {
            case 1:
                switch (code) {
                    case 2:
                        clearSelection(true, true);
                        break;
                    case 6:
                    case 7:
                    case 8:
                        break;
                    default:
                        releaseCaches();
                        clearSelection(false, true);
                        break;
                }
                break;

            case 9:
                switch (code) {
                    case 2:
                        clearSelection(false, false);
                        break;
                }
                break;

            case 2:
                clearSelection(false, true);
                switch (code) {
                    case 3:
                    case 9:
                        break;
                    default:
                        releaseCaches();
                        break;
                }
                break;

            case 8:
                switch (code) {
                    case 1:
                        releaseCaches();
                        break;
                }
                break;

           case 3:
                switch (code) {
                    case 1:
                        releaseCaches();
                        break;
                    case 2:
                        clearSelection(true, true);
                        break;
                }
                break;
        }

        // Runs whatever the first switch did, so a cache dropped above can be filled again here in
        // the same call.
        switch (code) {
            case 1:
            case 4:
            case 8:
            case 13:
                selectChild(true);
                break;

            case 5:
                releaseCaches();
                clearSelection(true, true);
                break;

            case 2:
                // Warms both font caches so later draws find the entries in their slots; the
                // second childFor(7) finds the entry the first one stored and loads nothing.
                childrenFor(1);
                childrenFor(2);
                childrenFor(0);
                childFor(1);
                childFor(2);
                childFor(7);
                childFor(7);
                childFor(10);
                break;

            case 6:
            case 7:
                selectChild(false);
                break;

            case 3:
            case 9:
                selectChild(true);
                break;

            case -1:
                selectChild(false);
                break;
        }
    }

    /**
     * Loads glyph bank 2048 only when no cached child exists, so repeated calls reuse one object
     * until clearSelection(true, ...) drops it; select also makes it the selected child.
     */
    private void selectChild(boolean select) {
        if (this.cachedChild == null) {
            this.cachedChild = new Glyph(((GameView)this.host).loadGlyphs(2048));
        }

        if (select) this.selectedChild = this.cachedChild;
    }

    private void clearSelection(boolean clearCached, boolean clearSelected) {
        if (clearCached) this.cachedChild = null;
        if (clearSelected) this.selectedChild = null;
    }

    public final Glyph getChild(boolean selected) {

        return selected ? this.selectedChild : this.cachedChild;
    }

    /**
     * Each measure and draw helper calls setGlyphs with the given child's glyphs first, so the
     * host measures or draws with that font rather than with whichever font was set last.
     */
    public final int measureWith(Glyph child) {
        ((GameView)this.host).setGlyphs(child.children);
        return ((GameView)this.host).getLineHeight();
    }

    public final int measureText(String text, Glyph child) {
        ((GameView)this.host).setGlyphs(child.children);
        return ((GameView)this.host).measureText(text);
    }

    public final int measureBuffer(StringBuffer sb, Glyph child) {
        ((GameView)this.host).setGlyphs(child.children);
        return ((GameView)this.host).measureText(sb);
    }

    public final int measureChar(char c, Glyph child) {
        ((GameView)this.host).setGlyphs(child.children);
        return ((GameView)this.host).measureChar(c);
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the top-left corner of the text.
     */
    public final void drawText(Graphics g, String text, Glyph child, int x, int y) {
        ((GameView)this.host).setGlyphs(child.children);
        ((GameView)this.host).drawString(g, text, x, y, 20);
    }

    public final void drawBuffer(Graphics g, StringBuffer sb, Glyph child, int x, int y) {
        ((GameView)this.host).setGlyphs(child.children);
        ((GameView)this.host).drawStringBuffer(g, sb, x, y, 20);
    }

    /**
     * Empties both slot containers and drops children, so the next childFor or childrenFor call
     * for any key loads its glyphs again.
     */
    private void releaseCaches() {
        GameView.refreshSprite(this.menu);

        this.children = null;

        GameView.refreshSprite(this.itemsCache);
    }

    /**
     * Returns the cached font for key if its slot holds one. Otherwise keys 1, 2, 7 and 10 read a
     * resource chunk and decode it as bank 3072, while any other key loads bank 3072 directly. The
     * new Glyph is stored before it is returned. Example: the first childFor(7) reads chunk 3081
     * and stores the result; every later call returns that same object until releaseCaches.
     */
    public final Glyph childFor(int key) {
        Glyph child = (Glyph) GameView.getSlotValue(this.itemsCache, key);
        if (child != null) return child;

        int resId = -1;

        switch (key) {
            case 1:
                resId = 3074;
                break;
            case 2:
                resId = 3075;
                break;
            case 7:
                resId = 3081;
                break;
            case 10:
                resId = 3080;
                break;
        }

        Glyph[] children;

        // resId stays -1 for keys without a chunk of their own, which sends them to the plain bank
        // load.
        if (resId > 0) {
            byte[] data = ((GameView)this.host).readChunkBytes(resId);
            children = ((GameView)this.host).loadGlyphsFromBuffer(3072, data);
            child = new Glyph(children);
        } else {
            children = ((GameView)this.host).loadGlyphs(3072);
            child = new Glyph(children);
        }

        GameView.setSlotValue(this.itemsCache, key, child);

        return child;
    }

    /**
     * Same caching pattern as childFor but for bank 4096 in the menu container, and it returns the
     * glyph array rather than its wrapper. Key 1 first returns this.children when that is set.
     * Keys 1 and 2 decode chunks 4098 and 4099, and any other key loads bank 4096 directly.
     */
    private Glyph[] childrenFor(int key) {
        Glyph child;
        Glyph[] loaded;
        int resId = -1;

        switch (key) {
            case 1:
                resId = 4098;
                if (this.children != null) return this.children;
                break;

            case 2:
                resId = 4099;
                break;
        }

        child = (Glyph)GameView.getSlotValue(this.menu, key);

        // A slot hit reuses the stored glyphs; a miss loads them and stores a wrapper so the next
        // call with this key does no loading.
        if (child != null) {
            loaded = child.children;
        } else {
            if (resId < 0) {
                loaded = ((GameView)this.host).loadGlyphs(4096);
            } else {
                byte[] data = ((GameView)this.host).readChunkBytes(resId);
                loaded = ((GameView)this.host).loadGlyphsFromBuffer(4096, data);
            }

            child = new Glyph(loaded);
            GameView.setSlotValue(this.menu, key, child);

        }

        return loaded;
    }

    /**
     * Draws a StringBuffer top-left aligned with the font cached under key, loading it on first
     * use.
     */
    public final void drawLines(Graphics g, StringBuffer sb, int x, int y, int key) {
        Glyph[] font = childrenFor(key);

        ((GameView)this.host).setGlyphs(font);
        ((GameView)this.host).drawStringBuffer(g, sb, x, y, 20);
    }

    /**
     * Record of 21 ints, all zero until set.
     */
    public Glyph(int unused1, int unused2) {
        this.count = 21;
        this.values = new int[this.count];
    }

    public final void setValue(int key, int value) {
        this.values[key] = value;
    }

    /**
     * Zeroes only the first count entries, which is the whole array for instances built with count
     * equal to the length.
     */
    public final void clearValues() {
        for (int i = 0; i < this.count; ++i) {
            this.values[i] = 0;
        }
    }

    public final int getValue(int key) {
        return this.values[key];
    }

    public final void incrementValue(int key) {
        this.values[key]++;
    }

    public final void decrementTimer() {
        this.values[3]--;
    }

    public final void addValue(int key, int value) {
        this.values[key] += value;
    }

    /**
     * Settings record with 8 slots; values stays null until loadOrReset, so hasValues reports
     * whether it was loaded.
     */
    public Glyph(GameScreen host, int unused) {
        this.count = 8;
        this.host = host;
    }

    public final boolean hasValues() {
        if (this.values != null) {
            return true;
        }

        return false;
    }

    /**
     * Bit 0 of word 0; setEnabled and the kind-2 menu rows flip it.
     */
    public final boolean isEnabled() {
        if ((this.values[0] & 1) == 1) {
            return true;
        }

        return false;
    }

    private void setEnabled(boolean enabled) {
        if (enabled) {
            this.values[0] |= 1;
        } else {
            this.values[0] &= ~1;
        }
    }

    public final int getTimer() {
        return this.values[3];
    }

    public final int getSpeed() {
        return this.values[4];
    }

    public final void setSpeed(int speed) {
        this.values[4] = speed;
    }

    /**
     * Writes the fixed value 14 into word 5.
     */
    public final void resetTotal() {
        this.values[5] = 14;
    }

    public final int getLimit() {
        return this.values[6];
    }

    public final int getCount() {
        return this.values[7];
    }

    public final void setLimit(int limit) {
        this.values[6] = limit;
    }

    public final void setLevel(int level) {
        this.values[1] = level;
    }

    public final int getLevel() {
        return this.values[2];
    }

    public final void setScore(int score) {
        this.values[2] = score;
    }

    public final void setCountValue(int count) {
        this.values[7] = count;
    }

    /**
     * Bit 2 of word 0; in the menu role this bit is the sound switch that toggleSound flips and
     * GameView.setSoundEnabled receives.
     */
    public final boolean isLocked() {
        if ((this.values[0] & 4) == 4) {
            return true;
        }

        return false;
    }

    public final void setLocked(boolean locked) {
        if (locked) {
            this.values[0] |= 4;
        } else {
            this.values[0] &= ~4;
        }
    }

    /**
     * Bit 3 of word 0; in the menu role this bit is the vibration switch used by toggleVibration.
     */
    public final boolean isVisible() {
        if ((this.values[0] & 8) == 8) {
            return true;
        }

        return false;
    }

    public final void setVisible(boolean visible) {
        if (visible) {
            this.values[0] |= 8;
        } else {
            this.values[0] &= ~8;
        }
    }

    /**
     * Reads count ints from record 0. When nothing comes back it installs a zeroed array with word
     * 7 set to -1 and returns false, so the caller can tell defaults from loaded data. Example:
     * with count 8 a missing record gives {0,0,0,0,0,0,0,-1}.
     */
    public final boolean loadOrReset() {
        this.values = GameView.readIntArray(0, this.count, false);
        if (this.values == null) {
            this.values = new int[this.count];
            this.values[7] = -1;
            return false;
        }

        return true;
    }

    /**
     * Returns GameView.writeIntArray's result; update reacts to false by calling host.clearSlots.
     */
    public final boolean saveValues() {
        return GameView.writeIntArray(0, this.values);
    }

    /**
     * Defaults: enabled off, words 3 and 4 zeroed, and both the visible bit (vibration) and the
     * locked bit (sound) set, so those two options start switched on.
     */
    public final void resetState() {
        setEnabled(false);
        this.values[3] = 0;
        this.values[4] = 0;
        setVisible(true);
        setLocked(true);
    }

    public Glyph(GameScreen host, int unused1, int unused2) {
        this.host = null;
        this.host = host;
    }

    /**
     * Input role: clears the host's input state and both masks, and clears ready so the next
     * loadFlags records held keys again; setState calls this on every transition.
     */
    public final void clearCacheAndReset() {
        ((GameView)this.host).clearInputState();
        this.count = 0;
        this.filledCount = 0;
        this.ready = false;
    }

    /**
     * True only when the host reports that keys changed on the last frame and none of keys 9, 15
     * or 4 is down. The title state uses a true result to start loading the menu.
     */
    public final boolean isBlocked() {
        if (!((GameView)this.host).keysChangedLast) return false;

        if (((GameView)this.host).isKeyDown((byte)9)) {
            return false;
        }

        if (((GameView)this.host).isKeyDown((byte)15)) {
            return false;
        }

        if (((GameView)this.host).isKeyDown((byte)4)) {
            return false;
        }

        return true;
    }

    /**
     * Tests the held-key mask, which loadFlags fills only on its first call after ready was
     * cleared; later calls leave it zero.
     */
    public final boolean hasUnitFlag(int mask) {
        if ((this.filledCount & mask) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Tests the mask of keys reported as pressed on the last loadFlags call.
     */
    public final boolean hasCountFlag(int mask) {
        if ((this.count & mask) != 0) {
            return true;
        }

        return false;
    }

    /**
     * A key pressed this frame always sets its bit in count; a held key sets its bit in
     * filledCount only while ready is false.
     */
    private void setFlag(int mask, byte key) {
        if (((GameView)this.host).isKeyPressed(key)) {
            this.count |= mask;
        }

        if (this.ready) {
            return;
        }

        if (((GameView)this.host).isKeyDown(key)) {
            this.filledCount |= mask;
        }
    }

    public final void clearReady() {
        this.ready = false;
    }

    /**
     * Rebuilds both masks from scratch each call and sets ready last, so only the first call after
     * a reset can add held keys. Bit 16777216 is set by key 4 or key 15. The masks tested in
     * update are sums of these bits; for example 6292480 is 4194304 + 2097152 + 1024, set by keys
     * 27, 8 or 21.
     */
    public final void loadFlags() {
        this.count = 0;
        this.filledCount = 0;
        setFlag(131072, (byte)1);
        setFlag(524288, (byte)2);
        setFlag(1048576, (byte)5);
        setFlag(262144, (byte)6);
        setFlag(2097152, (byte)8);
        setFlag(32, (byte)16);
        setFlag(64, (byte)17);
        setFlag(128, (byte)18);
        setFlag(256, (byte)19);
        setFlag(512, (byte)20);
        setFlag(1024, (byte)21);
        setFlag(2048, (byte)22);
        setFlag(4096, (byte)23);
        setFlag(8192, (byte)24);
        setFlag(16384, (byte)25);
        setFlag(32768, (byte)10);
        setFlag(65536, (byte)3);
        setFlag(16777216, (byte)4);
        setFlag(16777216, (byte)15);
        setFlag(4194304, (byte)27);
        setFlag(8388608, (byte)29);
        this.ready = true;
    }

    /**
     * Hash-table role: key and entry arrays of the given capacity, with count holding the capacity
     * and filledCount the number of stored entries.
     */
    public Glyph(int capacity, int unused1, int unused2) {
        this.values = new int[capacity];
        this.slots = new Object[capacity];

        this.count = capacity;
        this.filledCount = 0;
    }

    /**
     * Drops every entry and key so the table can be refilled from empty.
     */
    public final void clearAll() {
        for (int i = 0; i < this.count; ++i) {
            this.slots[i] = null;
            this.values[i] = 0;
        }

        this.filledCount = 0;
    }

    // Open addressing with linear probing; keys are kept in values, entries in slots.
    public final void put(int key, Object entry) {
        // A full table throws rather than probing forever, since the probe loop below needs a free
        // slot to end.
        if (this.filledCount == this.count) throw new NullPointerException();

        // Java's % keeps the sign of key, so a negative key gives a negative index; both are
        // negated. Example: key -13 with capacity 5 gives -3, so the probe starts at slot 3 and 13
        // is stored. Keys k and -k therefore map to the same stored key.
        int idx = key % this.count;
        if (key < 0) {
            idx = -idx;
            key = -key;
        }

        // Linear probe with wrap to slot 0; duplicate keys are not detected, so a second put adds
        // another entry and get returns whichever the probe reaches first.
        while (this.slots[idx] != null) {
            idx++;
            if (idx >= this.count) idx = 0;
        }

        this.slots[idx] = entry;
        this.values[idx] = key;
        this.filledCount++;
    }

    /**
     * Probes from the same home slot as put, comparing stored keys rather than slot occupancy, and
     * returns null after stepping through count slots without a match.
     */
    public final Object get(int key) {
        int idx = key % this.count;
        if (key < 0) {
            idx = -idx;
            key = -key;
        }

        int checked = 0;

        while (this.values[idx] != key) {
            idx++;

            if (checked == this.count) return null;

            if (idx >= this.count) idx = 0;

            checked++;
        }

        return this.slots[idx];
    }

    /**
     * Entering state 4 or 5 restarts the loading step counter and timer. Entering 10 stores the
     * previous state in count so update case 10 can return to it. Every transition resets the
     * input sampler, so the next loadFlags samples held keys afresh.
     */
    private void setState(int next) {
        int prev = this.state;
        this.state = next;

        switch (this.state) {
            case 4:
                this.stateCounter = 0;
                this.timeInState = 0;
                // fall through

            case 5:
                this.stateCounter = 0;
                this.timeInState = 0;
                break;

            case 10:
                this.count = prev;
                break;
        }

        this.itemsCache.clearCacheAndReset();
    }

    /**
     * Minimal instance for createEmptyLabel; only host and selectedLine are set here.
     */
    private Glyph(GameScreen host, int unused1, int unused2, int unused3) {
        this.selectedLine = -1;
        String[] loadingTexts = { "Loading...", "Chargement...", "Laden ...", "Caricamento...", "Cargando..." };
        this.host = host;
    }

    /**
     * Starts on the title screen (state 1) with the root row 0 pushed as the first stack frame at
     * depth 0. The blink timer starts at 350 ms with the prompt visible.
     */
    public Glyph(GameScreen host, Glyph itemsCache, Glyph menu, Glyph stats, Playfield game) {
        this.selectedLine = -1;
        String[] loadingTexts = { "Loading...", "Chargement...", "Laden ...", "Caricamento...", "Cargando..." };
        this.host = host;

        this.itemsCache = itemsCache;
        this.menu = menu;
        this.stats = stats;
        this.cache = game;

        this.cursorStack = new int[5];
        this.depths = new byte[5];
        this.stackTop = -1;

        this.state = 1;
        this.row = 0;
        this.actionId = 20;
        this.cursorStack[0] = this.row;
        this.stackTop++;
        this.timer = 350;
        this.flag = true;

        this.depth = 0;
        this.depths[0] = this.depth;
    }

    /**
     * Builds a state-7 panel with no title and one empty line. pageCount 2 sizes the text area,
     * and a title id of -1 makes layout center the panel vertically.
     */
    public static Glyph createEmptyLabel(GameScreen host, int unused) {
        Glyph e = new Glyph(host, 0, 0, 0);
        e.state = 7;
        e.actionId = -1;
        String text = "";

        if (e.lines == null || e.lines.length != 1) {
            e.lines = new String[1];
        }

        e.lines[0] = text;

        e.pageCount = 2;
        e.layout(GameView.getSharedSprite().measureWith(GameView.getSharedSprite().getChild(false)), 128, e.actionId == -1);

        return e;
    }

    /**
     * Turns the chunk into ints four bytes at a time through GameView.readInt32, so n bytes give n
     * / 4 entries and any trailing 1 to 3 bytes are left out. The cursor and arrow glyphs load
     * only once, even across repeated calls.
     */
    private void loadResource(int resourceId) {
        byte[] bytes = ((GameView)this.host).readChunkBytes(resourceId);

        int count = bytes.length >> 2;
        this.values = new int[count];

        for (int i = this.values.length - 1; i >= 0; --i) {
            this.values[i] = GameView.readInt32(bytes, i << 2);
        }

        if (this.cursorGlyphs == null) {
            this.cursorGlyphs = ((GameView)this.host).loadGlyphs(57344);
        }

        if (this.arrowGlyphs == null) {
            this.arrowGlyphs = ((GameView)this.host).loadGlyphs(6144);
        }
    }

    /**
     * Steps forward within the group until the row carrying 0x400000. The first row with levelFlag
     * set ends the search, after which rows failing isSelectable are also skipped. Reaching the
     * group end without such a row returns the starting row, so the cursor stays put.
     */
    private int findNextRow(int row, int levelFlag) {
        int tmp = row;

        while (row < this.values.length && (this.values[row] & 0x400000) == 0) {
            row++;

            if ((this.values[row] & levelFlag) != 0) {
                while (!isSelectable((this.values[row] >> 8) & 0xFF, this.values[row] >> 26)) {
                    row++;
                }

                return row;
            } else if ((this.values[row] & 0x400000) != 0) {
                return tmp;
            }
        }

        return tmp;
    }

    /**
     * Counts rows between row and cursor that lack 0x1000000, the rows layoutItems marked as not
     * shown. Subtracting this from cursor - row gives the cursor's index among shown rows.
     */
    private int countVisible() {
        int count = 0;
        for (int i = this.row; i != this.cursor; ++i) {
            if ((this.values[i] & 0x1000000) == 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Steps backward until the group's first row. The first flagged row found ends the search and
     * is returned only if selectable; otherwise the starting row is returned. Example: moving up
     * from a row whose predecessor is flagged but not selectable leaves the cursor where it was.
     */
    private int findPrevRow(int row, int levelFlag) {
        int tmp = row;

        while ((this.values[row] & 0x800000) == 0) {
            row--;

            if ((this.values[row] & levelFlag) != 0 && isSelectable((this.values[row] >> 8) & 0xFF, this.values[row] >> 26)) {
                tmp = row;
            }

            if ((this.values[row] & levelFlag) != 0) {
                return tmp;
            }
        }

        if ((this.values[row] & levelFlag) != 0 && isSelectable((this.values[row] >> 8) & 0xFF, this.values[row] >> 26)) {
            return row;
        }

        return tmp;
    }

    /**
     * Adds three capped terms from the parent record: word 13 capped at 420 worth up to 500, and
     * words 19 and 20 capped at 15 and 60 worth up to 250 each, so the maximum is 1000. Example:
     * 210, 15 and 30 give 250 + 250 + 125 = 625.
     */
    private int computeScore() {
        int score = 0;

        int first = this.parent.values[13];
        if (first > 420) first = 420;
        score += first * 500 / 420;

        int second = this.parent.values[19];
        if (second > 15) second = 15;
        score += second * 250 / 15;

        int third = this.parent.values[20];
        if (third > 60) third = 60;
        score += third * 250 / 60;

        return score;
    }

    /**
     * Stores the width to reserve, enters state 10 (which saves the current state), and pushes
     * GameView's state. Update case 10 pops it, restores the state and rewraps the text narrower
     * by the reserved width.
     */
    private void setTimeAndReset(int time) {
        this.filledCount = time;
        setState(10);
        GameView.pushState();
    }

    /**
     * Flips the visible bit and passes the new value to GameView; a 100 vibration plays only when
     * the option is turned on.
     */
    private void toggleVibration() {
        this.menu.setVisible(!this.menu.isVisible());
        GameView.setVibrationEnabled(this.menu.isVisible());
        if (this.menu.isVisible()) {
            GameView.vibrate2(100);
        }
    }

    /**
     * Same pattern for sound using the locked bit; sound 15 plays only when sound is turned on.
     */
    private void toggleSound() {
        this.menu.setLocked(!this.menu.isLocked());
        GameView.setSoundEnabled(this.menu.isLocked());
        if (this.menu.isLocked()) {
            GameView.playSound(15);
        }
    }

    /**
     * Moves menu word 4 through 0..word 6 with wrap-around and returns whether it changed, which
     * tells update whether to save. Example: with a maximum of 2, forward from 2 gives 0 and back
     * from 0 gives 2. With a maximum of 0 both directions return false.
     */
    private boolean moveSelection(boolean forward) {
        int current = this.menu.values[4];
        int max = this.menu.values[6];

        if (forward) {
            int next = current + 1;
            if (next > max) next = 0;
            if (current == next) return false;
            this.menu.values[4] = next;
        } else {
            int next = current - 1;
            if (next < 0) next = max > 0 ? max : 0;
            if (current == next) return false;
            this.menu.values[4] = next;
        }

        return true;
    }

    /**
     * A push saves cursor and depth on the stack, jumps to target, skips unselectable rows and
     * resets scrolling. Only kinds 0, 10, 12, 13 and 19 push; other kinds passed in still pass
     * through the title switch and layoutItems. A pop restores the saved cursor and depth,
     * rebuilds scrollOffset from depth, and walks back to the group's first row. A pop with an
     * empty stack leaves the position unchanged.
     */
    private void processOp(boolean push, int target, int kind) {
        if (push) {
            switch (kind) {
                case 0:
                case 10:
                case 12:
                case 13:
                case 19:
                    this.stackTop++;
                    this.cursorStack[this.stackTop] = this.cursor;

                    this.cursor = target;

                    // Stops on the first selectable row at or after target; the loop needs at
                    // least one selectable row after target to end.
                    while (!isSelectable((this.values[this.cursor] >> 8) & 0xFF, this.values[this.cursor] >> 26)) {
                        this.cursor++;
                    }

                    this.depths[this.stackTop] = this.depth;
                    this.scrollOffset = 0;
                    this.depth = 0;
                    this.row = this.cursor;
                    break;
            }
        } else if (this.stackTop >= 0) {
            this.cursor = this.cursorStack[this.stackTop];
            this.depth = this.depths[this.stackTop];
            this.stackTop--;

            int lineHeight = GameView.getSharedSprite().measureWith(GameView.getSharedSprite().getChild(false));
            // Rebuilds the pixel offset from the restored line depth. Example: depth 3 with a line
            // height of 10 gives -36.
            this.scrollOffset = (-this.depth * (lineHeight + 2));
            this.row = this.cursor;
            while ((this.values[this.row] & 0x800000) == 0) {
                this.row--;
            }
        }

        // After moving, the group's first row picks the title for the state, and some rows also
        // build text. Row numbers are fixed positions in the table loaded for that state.
        switch (this.state) {
            case 3: {
                Glyph font = GameView.getSharedSprite().getChild(false);
                switch (this.row) {
                    case 0:
                        this.actionId = 20;
                        break;

                    case 8:
                        this.actionId = 21;
                        break;

                    case 12:
                        this.actionId = 2;
                        GameView.optionIndex = GameView.resourceStage;
                        break;

                    case 15:
                    case 17:
                    case 18:
                        this.actionId = 3;
                        break;

                    case 19:
                        this.actionId = 4;
                        break;

                    case 20:
                        this.actionId = 22;
                        break;

                    case 28:
                        this.actionId = 13;
                        break;

                    case 29:
                        this.actionId = 19;
                        break;

                    case 30:
                        this.actionId = 18;
                        break;

                    case 31:
                        this.actionId = 2;
                        break;

                    case 32:
                        this.actionId = 16;
                        break;

                    case 33:
                        this.actionId = 17;
                        break;

                    case 34:
                        this.actionId = 15;
                        break;

                    case 35:
                        this.actionId = 14;
                        break;
                }

                switch (this.row) {
                    case 0:
                    case 8:
                    case 12:
                    case 15:
                    case 20:
                        this.selectedLine = -1;
                        break;

                    case 17:
                    case 18:
                        // Reserves a quarter of the text width when the info text is wrapped in
                        // state 10.
                        setTimeAndReset(this.textWidth >> 2);
                        break;

                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                        setTimeAndReset(0);
                        break;

                    // With no stored scores the row's info text is shown. Otherwise each score
                    // becomes two lines. The even line is "rank:", then '|' or (above 1000000
                    // points) '%', then the points, '#', a text and a number. The odd line is a
                    // text, then '|', then an empty right part. Paint case 20 splits the lines at
                    // these markers.
                    case 19: {
                        GameView.loadScores();
                        int scoreCount = GameView.countScores();

                        if (scoreCount <= 0) {
                            String text = GameScreen.buildInfoText(this.values[this.row] & 0xff, (this.values[this.row] >> 16) & 15);
                            this.lines = GameView.wrapText(this.host, text, font.children, this.textWidth);

                            this.selectedLine = -1;
                        } else {
                            // selectedLine gets the width of "5:" as the second-line indent, and
                            // col1 and col2 get right edges sized for six- and seven-digit
                            // numbers; a positive selectedLine is also what switches paint to the
                            // score layout.
                            this.selectedLine = GameView.getSharedSprite().measureText("5:", GameView.getSharedSprite().getChild(false));
                            this.col1 = this.selectedLine + GameView.getSharedSprite().measureText("000000", GameView.getSharedSprite().getChild(false));
                            this.col2 = this.selectedLine + GameView.getSharedSprite().measureText("0000000", GameView.getSharedSprite().getChild(false));

                            this.lines = new String[scoreCount << 1];
                            StringBuffer sb = new StringBuffer(7);
                            for (int i = 0; i < scoreCount; ++i) {
                                sb.append(i + 1);
                                sb.append(':');
                                int points = GameView.getScoreField(i, 0);
                                if (points > 1000000) {
                                    sb.append('%');
                                } else {
                                    sb.append('|');
                                }
                                sb.append(points);
                                sb.append('#');

                                if (GameView.getScoreField(i, 4) > 0) {
                                    sb.append(GameView.getText(54));
                                    sb.append(GameView.getScoreField(i, 1) + 1);
                                } else {
                                    sb.append(GameView.getText(55));
                                    sb.append(GameView.getScoreField(i, 2) + 1);
                                }

                                this.lines[i << 1] = sb.toString();
                                sb.setLength(0);

                                if (GameView.getScoreField(i, 3) > 0) {
                                    sb.append(GameView.getText(56));
                                } else {
                                    sb.append(GameView.getText(57));
                                }

                                sb.append('|');
                                sb.append("");
                                this.lines[(i << 1) + 1] = sb.toString();
                                sb.setLength(0);
                            }
                        }

                        // Releases the score data once its text is built; paint reads only lines.
                        GameView.clearScores();
                        break;
                    }
                }
                break;
            }

            case 6:
                switch (this.row) {
                    case 0:
                        this.actionId = 53;
                        break;

                    case 4:
                    case 17:
                        this.actionId = 2;
                        break;

                    case 6:
                        this.actionId = 22;
                        break;

                    case 14:
                        this.actionId = 13;
                        break;

                    case 15:
                        this.actionId = 19;
                        break;

                    case 16:
                        this.actionId = 18;
                        break;

                    case 18:
                        this.actionId = 16;
                        break;

                    case 19:
                        this.actionId = 17;
                        break;

                    case 20:
                        this.actionId = 15;
                        break;

                    case 21:
                        this.actionId = 14;
                        break;
                }

                switch (this.row) {
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                        setTimeAndReset(0);
                }
                break;
        }

        layoutItems();
    }

    /**
     * Called once per frame with delta in milliseconds; each case either stays in its state or
     * calls setState and often returns right away so the new state starts next frame.
     */
    public final void update(int delta) {
        int tmp = 0;
        switch (this.state) {

            // Title screen: the prompt toggles every 350 ms. A key change other than keys 9, 15
            // and 4 starts the state-4 load and drops the title art. Otherwise a held key 4 or 15
            // asks the host for submenu 2.
            case 1:
                this.timer -= delta;
                if (this.timer < 0) {
                    this.timer = 350;
                    this.flag = !this.flag;
                }

                if (this.itemsCache.isBlocked()) {
                    setState(4);
                    this.children = null;
                    this.cornerGlyphs = null;
                    ((GameView)this.host).unloadChunk();
                    return;
                } else {
                    if (this.itemsCache.hasUnitFlag(16777216)) {
                        this.host.pendingSubmenu = 2;
                        return;
                    }
                }
                break;

            // Splash: the first frame loads the art, both title fonts and 24 sounds and applies
            // the saved sound setting. After 2000 ms sound 0 plays and the title screen starts.
            case 2:
                if (this.children == null) {
                    this.children = ((GameView)this.host).loadGlyphs(60416);

                    if (this.cornerGlyphs == null)
                        this.cornerGlyphs = ((GameView)this.host).loadGlyphs(1024);
                    Glyph shared = GameView.getSharedSprite();
                    shared.childFor(10);
                    shared.childFor(7);
                    GameView.setSoundEnabled(this.menu.isLocked());
                    GameView.loadSounds(new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
                            "15", "16", "17", "18", "19", "20", "21", "22", "23", "24" }, 24);
                    ((GameView)this.host).unloadChunk();
                }

                this.timeInState += delta;
                if (this.timeInState > 2000) {
                    GameView.playSound(0);
                    setState(1);
                    return;
                }
                break;

            // Shared handling for menu states 3 and 6 and the results state 9: first the scroll
            // animation, then one key action picked by the first matching mask.
            case 3:
            case 6:
            case 9: {
                // Low nibble of flags is the scroll direction, high nibble the scroll step.
                int scrollDir = this.flags & 0xF;
                if (scrollDir != 0) {
                    int step = (this.flags & 0xF0) >> 4;
                    // delta / 33 counts the nominal frames that passed, so a slow frame scrolls
                    // further. Example: flags 65 mean direction 1 and step 4; with delta 70,
                    // frames is 2 and the step becomes 8.
                    int frames = delta / 33;
                    if (frames > 1) {
                        step *= frames;
                    }

                    int lineHeight = GameView.getSharedSprite().measureWith(GameView.getSharedSprite().getChild(false));
                    int goal = (this.depth * (lineHeight + 2));
                    // Direction 1 lowers scrollOffset toward -goal and any other nonzero direction
                    // raises it; both clamp exactly to -goal and clear the direction once it is
                    // reached.
                    if (scrollDir == 1) {
                        if (this.scrollOffset > (-goal)) {
                            this.scrollOffset -= step;
                            if (this.scrollOffset <= (-goal)) {
                                this.scrollOffset = -goal;
                            }
                        } else {
                            this.scrollOffset = (-goal);
                            scrollDir = 0;
                        }
                    } else {
                        if (this.scrollOffset < (-goal)) {
                            this.scrollOffset += step;
                            if (this.scrollOffset >= (-goal)) {
                                this.scrollOffset = -goal;
                            }
                        } else {
                            this.scrollOffset = -goal;
                            scrollDir = 0;
                        }
                    }

                    // The step is written back one smaller but never below 1, so the motion slows
                    // toward the target.
                    if (step > 1) step--;
                    this.flags = (byte) (scrollDir | step << 4);
                }

                this.elapsed += delta;

                // Entry layout: kind in bits 26 and up, target row in bits 8-15.
                int entry = this.values[this.cursor];
                int kind = entry >> 26;
                int target = (entry >> 8) & 0xFF;

                // Select keys act on the highlighted row by kind; tmp = 1 marks a settings change
                // that must be saved after the switch.
                if (this.itemsCache.hasUnitFlag(6292480)) {
                    switch (kind) {
                        case 0:
                        case 10:
                        case 11:
                        case 12:
                        case 20:
                            processOp(true, target, kind);
                            break;

                        case 1:
                            this.host.requestState(2, 0);
                            break;

                        case 2:
                            this.menu.setEnabled(!this.menu.isEnabled());
                            tmp = 1;
                            break;

                        case 3:
                            tmp = 1;
                            break;

                        case 4:
                            if (moveSelection(true)) {
                                tmp = 1;
                            }
                            break;

                        case 5:
                            toggleSound();
                            tmp = 1;
                            break;

                        case 6:
                            toggleVibration();
                            tmp = 1;
                            break;

                        case 7:
                            this.host.pendingSubmenu = 4;
                            break;

                        case 9:
                            switch (this.state) {
                                case 3:
                                    this.host.pendingSubmenu = 2;
                                    break;
                                case 6:
                                    tmp = 1;
                                    this.host.pendingSubmenu = 3;
                                    break;
                            }
                            break;

                        // Targets 17 and 18 first check the stats record and ask the host for
                        // state 6 or 7 when their condition holds; otherwise they open the group
                        // like any other kind-19 row.
                        case 19:
                            switch (target) {
                                case 17:
                                    if (this.stats.values[0] > this.stats.values[1]) {
                                        this.host.requestState(6, 0);
                                        break;
                                    }
                                    processOp(true, target, kind);
                                    break;

                                case 18:
                                    if (this.stats.values[4] > 0) {
                                        this.host.requestState(7, 0);
                                        break;
                                    }
                                    processOp(true, target, kind);
                                    break;

                                default:
                                    processOp(true, target, kind);
                                    break;
                            }
                            break;

                        // Cycles optionIndex through 0..4; the choice is applied to resourceStage
                        // only when leaving row 12 in state 3.
                        case 21:
                            GameView.optionIndex++;
                            if (GameView.optionIndex > 4) {
                                GameView.optionIndex = 0;
                            }
                            break;
                    }
                } else if (this.itemsCache.hasUnitFlag(1050640)) {
                    switch (kind) {
                        case 2:
                            this.menu.setEnabled(!this.menu.isEnabled());
                            tmp = 1;
                            break;

                        case 3:
                            tmp = 1;
                            break;

                        case 4:
                            if (moveSelection(true)) {
                                tmp = 1;
                            }
                            break;

                        case 5:
                            toggleSound();
                            tmp = 1;
                            break;

                        case 6:
                            toggleVibration();
                            tmp = 1;
                            break;

                        case 21:
                            GameView.optionIndex++;
                            if (GameView.optionIndex > 4) {
                                GameView.optionIndex = 0;
                            }
                            break;
                    }
                } else if (this.itemsCache.hasUnitFlag(524808)) {
                    switch (kind) {
                        case 2:
                            this.menu.setEnabled(!this.menu.isEnabled());
                            tmp = 1;
                            break;

                        case 3:
                            tmp = 1;
                            break;

                        case 4:
                            if (moveSelection(false)) {
                                tmp = 1;
                            }
                            break;

                        case 5:
                            toggleSound();
                            tmp = 1;
                            break;

                        case 6:
                            toggleVibration();
                            tmp = 1;
                            break;

                        case 21:
                            GameView.optionIndex--;

                            if (GameView.optionIndex < 0) {
                                GameView.optionIndex = 4;
                            }
                            break;
                    }
                } else if (this.itemsCache.hasUnitFlag(131202)) {
                    switch (kind) {
                        case 8:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 20:
                            // On text pages up scrolls the text one line while any line is hidden
                            // above, and flags 66 start the animation (direction 2, step 4).
                            if (this.depth != 0) {
                                this.depth--;
                                this.flags = 66;
                            }
                            break;

                        default: {
                            // In lists the cursor moves to the previous shown row. If it moved and
                            // is not on the group's first row, it scrolls up when its line within
                            // the window (cursor - depth - row - countVisible()) is 0.
                            int prev = this.cursor;
                            this.cursor = findPrevRow(this.cursor, 16777216);
                            if ((this.values[this.cursor] & 0x800000) == 0 && prev != this.cursor && (this.cursor - this.depth - this.row - countVisible() == 0)) {
                                this.depth--;
                                this.flags = 66;
                            }
                            break;
                        }
                    }
                } else if (this.itemsCache.hasUnitFlag(270340)) {
                    switch (kind) {
                        case 8:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 20:
                            // Down scrolls only while lines remain below the window; for example 9
                            // lines with pageCount 5 allow depth up to 4.
                            if (this.depth + this.pageCount < this.lines.length) {
                                this.depth++;
                                this.flags = 65;
                            }
                            break;

                        default: {
                            int prev = this.cursor;
                            this.cursor = findNextRow(this.cursor, 16777216);
                            if ((this.values[this.cursor] & 0x400000) == 0 && prev != this.cursor) {
                                // The window's last line index is 4, or 3 when ready. Example:
                                // cursor 7, row 2, depth 1 and one unshown row give 7 - 1 - 2 - 1
                                // = 3, so with ready set depth becomes 2.
                                int lastVisible = 4;
                                if (this.ready) {
                                    lastVisible--;
                                }
                                if (this.cursor - this.depth - this.row - countVisible() == lastVisible) {
                                    this.depth++;
                                    this.flags = 65;
                                }
                            }
                            break;
                        }
                    }
                } else if (this.itemsCache.hasUnitFlag(25165824)) {
                    // Back key: at the root of state 3 it opens submenu 2, and at the root of
                    // state 6 it requests state 2. Elsewhere it pops a group; on row 12 a changed
                    // optionIndex is committed, saved and followed by a request for state 14
                    // before the pop.
                    switch (this.state) {
                        case 3:
                            switch (this.row) {
                                case 0:
                                    this.host.pendingSubmenu = 2;
                                    break;

                                case 12:
                                    if (GameView.optionIndex != GameView.resourceStage) {
                                        GameView.resourceStage = GameView.optionIndex;
                                        this.menu.setCountValue(GameView.resourceStage);
                                        this.host.requestState(14, 0);
                                        tmp = 1;
                                    }
                                    processOp(false, target, kind);
                                    break;

                                default:
                                    processOp(false, target, kind);
                                    break;
                            }
                            break;

                        case 6:
                            switch (this.row) {
                                case 0:
                                    this.host.requestState(2, 0);
                                    break;

                                default:
                                    processOp(false, target, kind);
                                    break;
                            }
                            break;

                        default:
                            break;
                    }
                }

                // Saves the settings record after any change; a failed write makes the host clear
                // its slots.
                if (tmp != 0 && !this.menu.saveValues()) {
                    this.host.clearSlots();
                }
                break;
            }

            // Staged load, one step per frame so the loading label keeps drawing. Step 0 does
            // nothing and step 1 loads table 55296. Later frames wait until 2000 ms have passed,
            // then lay out the menu in state 3.
            case 4: {
                this.timeInState += delta;
                boolean advance = true;
                switch (this.stateCounter) {
                    case 0:
                        break;

                    case 1:
                        loadResource(55296);
                        break;

                    default:
                        advance = false;
                        if (this.timeInState > 2000) {
                            setState(3);
                            layoutItems();
                            this.stateCounter = 0;
                            this.timeInState = 0;
                            ((GameView)this.host).unloadChunk();
                        }
                        break;
                }

                if (advance) {
                    this.stateCounter++;
                    return;
                }
                break;
            }

            // Same staged pattern for the post-game menu: step 0 ends the game and requests
            // garbage collection, step 1 loads table 54272, and after 2000 ms state 6 starts.
            case 5: {
                boolean advance = true;
                this.timeInState += delta;
                switch (this.stateCounter) {
                    case 0:
                        this.cache.endGame();
                        System.gc();
                        break;

                    case 1:
                        loadResource(54272);
                        break;

                    default:
                        advance = false;
                        if (this.timeInState > 2000) {
                            this.stateCounter = 0;
                            this.timeInState = 0;
                            setState(6);
                            layoutItems();
                            ((GameView)this.host).unloadChunk();
                        }
                        break;
                }

                if (advance) {
                    this.stateCounter++;
                    return;
                }
                break;
            }

            case 7:
                return;

            // Results: after 2000 ms the page text is built for the current row's kind and state 9
            // starts; until then only the label is painted.
            case 8: {
                this.timeInState += delta;
                if (this.timeInState > 2000) {
                    setState(9);
                    this.arrowGlyphs = ((GameView)this.host).loadGlyphs(6144);

                    int kind = this.values[this.cursor] >> 26;

                    GameView.getSharedSprite().measureWith(GameView.getSharedSprite().getChild(false));

                    computeWidth();

                    switch (this.row) {
                        case 0:
                            switch (kind) {
                                case 14: {
                                    this.actionId = 70;
                                    // Index of the info text pair: parent word 0 minus 1, plus one
                                    // when the game object reports facingLeft; a negative result
                                    // builds no lines.
                                    int level = this.parent.values[0] - 1;
                                    if (this.cache.facingLeft) level += 1;

                                    if (level >= 0) {
                                        StringBuffer sb = new StringBuffer();
                                        String intro = GameScreen.buildInfoText(level << 1, 4);
                                        sb.append('\\');
                                        sb.append(intro);
                                        sb.append('\n');
                                        sb.append(GameScreen.buildInfoText((level << 1) + 1, 4));
                                        sb.append('"');
                                        if (level == 0) {
                                            sb.append('\u00a1');
                                        }

                                        Glyph font = GameView.getSharedSprite().getChild(false);
                                        String[] wrapped = GameView.wrapText(this.host, sb.toString(), font.children, this.width);

                                        // One header, the wrapped lines, then three value lines,
                                        // all counted into 4 + wrapped.length.
                                        this.lines = new String[4 + wrapped.length];
                                        int n = 0;
                                        sb = new StringBuffer();
                                        sb.append('$');
                                        sb.append(GameView.getText(90) + " ");
                                        sb.append(level + 1);
                                        sb.append(" " + GameView.getText(93));
                                        this.lines[n++] = sb.toString();

                                        for (int i = 0; i < wrapped.length; ++i) {
                                            sb.setLength(0);
                                            sb.append('$');
                                            sb.append(wrapped[i]);
                                            this.lines[n++] = sb.toString();
                                        }

                                        // "label:|n" lines are drawn by paint as the label on the
                                        // left and value n right-aligned at the text width.
                                        this.lines[n++] = GameView.getText(91) + ":|1";
                                        this.lines[n++] = GameView.getText(95) + ":|2";
                                        this.lines[n] = GameView.getText(92) + ":|3";
                                    }
                                    break;
                                }

                                case 15:
                                case 18: {
                                    this.actionId = -1;
                                    // Kinds 15 and 18 give a short page; only kind 18 has the
                                    // extra header line.
                                    boolean withHeader = (18 == kind);

                                    int size = 1;
                                    if (withHeader) size++;
                                    this.lines = new String[size];
                                    int n = 0;
                                    if (withHeader) {
                                        this.lines[n++] = GameView.getText(94);
                                    }
                                    this.lines[n] = GameView.getText(104);
                                    break;
                                }

                                case 16:
                                case 17: {
                                    this.actionId = 71;
                                    boolean withHeader = (16 == kind);
                                    // col1 is the width of "000", the right edge for the numbers
                                    // on "%n" lines.
                                    this.col1 = GameView.getSharedSprite().measureText("000", GameView.getSharedSprite().getChild(false));

                                    int size = 8;
                                    if (withHeader) size++;
                                    this.lines = new String[size];
                                    int n = 0;
                                    if (withHeader) {
                                        StringBuffer sb = new StringBuffer();
                                        sb.append('$');
                                        sb.append(GameView.getText(94));
                                        this.lines[n++] = sb.toString();
                                    }

                                    int score = computeScore();

                                    this.lines[n++] = GameView.getText(95) + ":|7";

                                    // The score reaches 1000 only when all three terms in
                                    // computeScore are at their caps.
                                    if (score >= 1000) {
                                        this.lines[n++] = GameView.getText(97);
                                    } else {
                                        this.lines[n++] = GameView.getText(98) + ":|5";
                                    }

                                    this.lines[n++] = GameView.getText(99) + ":";
                                    // For "%1 ..." paint draws parent word 13 right-aligned at
                                    // col1 and the rest of the line after the two marker
                                    // characters; 420 and 60 match the caps in computeScore.
                                    this.lines[n++] = "%1 " + GameView.getText(103) + " 420";
                                    this.lines[n++] = GameView.getText(100) + ":";
                                    this.lines[n++] = "%2";
                                    this.lines[n++] = GameView.getText(102) + ":";
                                    this.lines[n] = "%4 " + GameView.getText(103) + " 60";
                                    break;
                                }
                            }
                            break;
                    }

                    layoutItems();
                    ((GameView)this.host).unloadChunk();
                }
                return;
            }

            // Restores the state saved by setTimeAndReset and pops GameView's state. The row's
            // info text is then rewrapped narrower by the reserved width stored in filledCount.
            case 10: {
                GameView.popState();
                setState(this.count);
                int reserved = this.filledCount;

                Glyph font = GameView.getSharedSprite().getChild(false);

                int entry = this.values[this.row];
                String text = GameScreen.buildInfoText((entry) & 255, (entry >> 16) & 15);

                this.selectedLine = -1;
                this.lines = GameView.wrapText(this.host, text, font.children, this.textWidth - reserved);
                layoutItems();
                return;
            }
        }
    }

    /**
     * Kinds 3, 7, 10 and 13 are never selectable. Targets 32 and 33 in state 3 and targets 18 and
     * 19 in state 6 are also skipped. Everything else can take the cursor.
     */
    private boolean isSelectable(int target, int kind) {
        switch (kind) {
            case 3:
            case 7:
                return false;
        }

        switch (kind) {
            case 10:
            case 13:
                return false;
        }

        switch (this.state) {
            case 3:
                switch (target) {
                    case 32:
                    case 33:
                        return false;
                }
                break;

            case 6:
                switch (target) {
                    case 18:
                    case 19:
                        return false;
                }
                break;
        }

        return true;
    }

    public final void paint(Graphics g, int w, int h) {
        // If the last frame step would carry timeInState past 2000, it is pinned to 2000 and
        // frameSkip reset. animFrame then becomes the change in timeInState since the previous
        // paint, and frameSkip records the current value for the next one.
        if (GameView.animFrame > (2000 - this.timeInState)) {
            this.timeInState = 2000;
            GameView.frameSkip = 0;
        }

        GameView.animFrame = this.timeInState - GameView.frameSkip;
        GameView.frameSkip = this.timeInState;

        switch (this.state) {
            case 1: {
                // When the screen is taller than the logo, the band above it is filled with sky
                // color. The logo sits on the bottom edge, or is centered when the screen is
                // shorter.
                if (this.children[0].frameH < h) {
                    g.setColor(82, 206, 231);
                    g.fillRect(0, 0, w, h - this.children[0].frameH);
                }

                int logoY = h;
                if (h < this.children[0].frameH) {
                    logoY = (h >> 1) + (this.children[0].frameH >> 1);
                }

                this.children[0].drawFrame(g, (w >> 1) - (this.children[0].frameW >> 1), logoY, 0);
                this.cornerGlyphs[0].drawFrame(g, w - this.cornerGlyphs[0].frameW, h - this.cornerGlyphs[0].frameH, 0);

                String text = GameView.getText(47);

                Glyph shared = GameView.getSharedSprite();
                Glyph outlineFont = shared.childFor(10);
                Glyph textFont = shared.childFor(7);

                // Falls back to the second text when the first is 128 pixels wide or more, then
                // centers whichever is used.
                if (shared.measureText(text, outlineFont) >= 128) {
                    text = GameView.getText(48);
                }

                int textPixels = shared.measureText(text, outlineFont);

                int lineHeight = ((GameView)this.host).getLineHeight();

                int x0 = (w >> 1) - (textPixels >> 1);
                int y0 = (h >> 1) - (lineHeight >> 1);

                // Only on blink-on frames: five offset copies in the outline font (four diagonals
                // and a 2-pixel shadow), then the text font on top.
                if (this.flag) {
                    shared.drawText(g, text, outlineFont, x0 - 1, y0 - 1);
                    shared.drawText(g, text, outlineFont, x0 + 1, y0 + 1);
                    shared.drawText(g, text, outlineFont, x0 - 1, y0 + 1);
                    shared.drawText(g, text, outlineFont, x0 + 1, y0 - 1);
                    shared.drawText(g, text, outlineFont, x0 + 2, y0 + 2);
                    shared.drawText(g, text, textFont, x0, y0);
                }
                break;
            }

            case 2:
                GameScreen.drawLabel(g, this.host, 0, w, h, this.timeInState, 2000, true);
                break;

            case 3:
            case 6:
            case 9: {
                g.setColor(60, 60, 130);
                g.fillRect(0, 0, w, h);

                int scan = this.cursor;
                int skipped = 0;

                int parentKind = this.values[this.cursorStack[this.stackTop]] >> 26;

                // Walks back to the group's first row counting rows marked 0x1000000. That many
                // findPrevRow steps then give entryIndex, the first row to draw.
                while (scan == 1 || (scan > 1 && (this.values[scan] & 0x800000) == 0)) {
                    scan--;
                    if ((this.values[scan] & 0x1000000) != 0) {
                        skipped++;
                    }
                }

                int entryIndex = this.cursor;
                for (int k = 0; k < skipped; ++k) {
                    entryIndex = findPrevRow(entryIndex, 16777216);
                }

                // Finds the last marked row before the group's end; drawing stops after it.
                int lastIndex = entryIndex;
                int probe = entryIndex;
                while (true) {
                    if ((this.values[probe] & 0x1000000) != 0) {
                        lastIndex = probe;
                    }
                    if ((this.values[probe] & 0x400000) != 0) {
                        break;
                    }
                    probe++;
                }

                paintSelector(g, w);

                int x0 = this.originX;
                int areaTop = this.top;

                ((GameView)this.host).setClipRect(g, 0, this.top, 128, this.visibleHeight);

                int lineHeight = GameView.getSharedSprite().measureWith(GameView.getSharedSprite().getChild(false));

                // Lines start at scrollOffset above the area's top; the clip and the per-line
                // overlap test hide lines outside the window.
                int y0 = areaTop + this.scrollOffset;
                boolean more;
                do {
                    int entry = this.values[entryIndex];
                    int kind = entry >> 26;

                    if ((entry & 0x1000000) != 0) {
                        switch (kind) {
                            case 8:
                                for (int i = 0; i < this.lines.length; ++i) {
                                    if (y0 + lineHeight > this.top && y0 < this.top + this.visibleHeight) {
                                        ((GameView)this.host).drawString(g, this.lines[i], x0, y0, 20);
                                    }
                                    y0 += lineHeight + 2;
                                }
                                break;

                            case 11:
                            case 15:
                            case 18: {
                                int cx = x0 + (this.textWidth >> 1);

                                for (int i = 0; i < this.lines.length; ++i) {
                                    if (y0 + lineHeight > this.top && y0 < this.top + this.visibleHeight) {
                                        ((GameView)this.host).drawStringRange(g, this.lines[i], 0, this.lines[i].length(), cx, y0, 17);
                                    }
                                    y0 += lineHeight + 2;
                                }
                                break;
                            }

                            case 14:
                            case 16:
                            case 17: {
                                // The count-up starts 2000 ms into the page and runs 1500 ms.
                                // Example: parent word 18 at 1000, word 2 at 4000 and elapsed 2750
                                // give progress 750 and gained 1500, so "|2" shows 2500.
                                int progress = this.elapsed - 2000;
                                if (progress < 0) {
                                    progress = 0;
                                }
                                if (progress > 1500) {
                                    progress = 1500;
                                }

                                int gained = (this.parent.values[2] - this.parent.values[18]) * progress / 1500;
                                // Starting quotients let '3' and '4' show how many multiples of
                                // 40000 and 5000 the running total passed; from 39000 to 81000,
                                // '3' shows 2 - 0 = 2.
                                int startLarge = this.parent.values[18] / 40000;
                                int startSmall = this.parent.values[18] / 5000;

                                for (int i = 0; i < this.lines.length; ++i) {
                                    if (y0 + lineHeight > this.top && y0 < this.top + this.visibleHeight) {
                                        int mark = this.lines[i].indexOf('$');
                                        if (mark != -1) {
                                            int cx = x0 + (this.textWidth >> 1);
                                            ((GameView)this.host).drawStringRange(g, this.lines[i], mark + 1, this.lines[i].length() - mark - 1, cx, y0, 17);
                                        } else if ((mark = this.lines[i].indexOf('|')) != -1) {
                                            ((GameView)this.host).drawStringRange(g, this.lines[i], 0, mark, x0, y0, 20);
                                            String value;

                                            switch (this.lines[i].charAt(mark + 1)) {
                                                case '1':
                                                    value = String.valueOf(gained);
                                                    break;

                                                case '2':
                                                    value = String.valueOf(this.parent.values[18] + gained);
                                                    break;

                                                case '3':
                                                    value = String.valueOf((this.parent.values[18] + gained) / 40000 - startLarge);
                                                    break;

                                                case '4':
                                                    value = String.valueOf((this.parent.values[18] + gained) / 5000 - startSmall);
                                                    break;

                                                case '5':
                                                    value = String.valueOf(computeScore());
                                                    break;

                                                case '6':
                                                    value = String.valueOf(this.stats.values[0]);
                                                    break;

                                                case '7':
                                                    value = String.valueOf(this.parent.values[2]);
                                                    break;
                                                default:
                                                    value = "";
                                                    break;
                                            }

                                            ((GameView)this.host).drawString(g, value, x0 + this.textWidth, y0, 24);
                                        } else if ((mark = this.lines[i].indexOf('%')) != -1) {
                                            String value;
                                            switch (this.lines[i].charAt(mark + 1)) {
                                                case '1':
                                                    value = String.valueOf(this.parent.values[13]);
                                                    break;

                                                case '2':
                                                    value = String.valueOf(this.parent.values[19]);
                                                    break;

                                                case '3':
                                                    value = String.valueOf(this.parent.values[16]);
                                                    break;

                                                case '4':
                                                    value = String.valueOf(this.parent.values[20]);
                                                    break;

                                                default:
                                                    value = "";
                                                    break;
                                            }

                                            ((GameView)this.host).drawString(g, value, x0 + this.col1, y0, 24);
                                            ((GameView)this.host).drawStringRange(g, this.lines[i], mark + 2, this.lines[i].length() - mark - 2, x0 + this.col1, y0, 20);
                                        } else {
                                            ((GameView)this.host).drawString(g, this.lines[i], x0, y0, 20);
                                        }
                                    }

                                    y0 += lineHeight + 2;
                                }
                                break;
                            }

                            // A positive selectedLine means the score table layout; otherwise the
                            // lines are centered from top with no scroll offset.
                            case 20:
                                if (this.selectedLine > 0) {
                                    for (int i = 0; i < this.lines.length; ++i) {
                                        if (y0 + lineHeight > this.top && y0 < this.top + this.visibleHeight) {
                                            // Even lines give rank, points at the col1 or col2
                                            // edge, and trailing text at the right edge; odd lines
                                            // give text at the selectedLine indent and a
                                            // right-aligned part.
                                            if ((i & 1) == 0) {
                                                int bar = this.lines[i].indexOf('|');

                                                int percent = this.lines[i].indexOf('%');
                                                int hash = this.lines[i].indexOf('#');

                                                if (bar < 0) {
                                                    ((GameView)this.host).drawStringRange(g, this.lines[i], 0, percent, x0, y0, 20);
                                                    ((GameView)this.host).drawStringRange(g, this.lines[i], percent + 1, hash - percent - 1, x0 + this.col2, y0, 24);
                                                } else {
                                                    ((GameView)this.host).drawStringRange(g, this.lines[i], 0, bar, x0, y0, 20);
                                                    ((GameView)this.host).drawStringRange(g, this.lines[i], bar + 1, hash - bar - 1, x0 + this.col1, y0, 24);
                                                }

                                                ((GameView)this.host).drawStringRange(g, this.lines[i], hash + 1, this.lines[i].length() - hash - 1, x0 + this.textWidth, y0, 24);
                                            } else {
                                                int bar = this.lines[i].indexOf('|');
                                                ((GameView)this.host).drawStringRange(g, this.lines[i], 0, bar, x0 + this.selectedLine, y0, 20);
                                                ((GameView)this.host).drawStringRange(g, this.lines[i], bar + 1, this.lines[i].length() - bar - 1, x0 + this.textWidth, y0, 24);
                                            }
                                        }
                                        y0 += lineHeight + 2;
                                    }
                                    break;
                                }

                                x0 = this.originX + (this.width >> 1);
                                y0 = this.top;

                                for (int i = 0; i < this.lines.length; ++i) {
                                    if (y0 + lineHeight > this.top && y0 < this.top + this.visibleHeight) {
                                        ((GameView)this.host).drawString(g, this.lines[i], x0, y0, 17);
                                    }
                                    y0 += lineHeight + 2;
                                }
                                break;

                            // Ordinary menu item: the cursor glyph marks the highlighted row, the
                            // label comes from the text id, and kinds 2 to 6 and 21 add a
                            // right-aligned value.
                            default:
                                if (entryIndex == this.cursor) {
                                    this.cursorGlyphs[0].drawFrame(g, x0 + this.cursorGlyphs[0].frameW, y0, 0);
                                }
                                if (y0 + lineHeight > this.top && y0 < this.top + this.visibleHeight) {
                                    int group = (this.values[this.row] >> 16) & 15;
                                    int textId = entry & 255;
                                    if (kind == 4) {
                                        textId--;
                                    }

                                    // A text 88 longer than 7 characters is shortened to its first
                                    // 4 characters plus a period for kind-21 rows.
                                    if (kind == 21 && GameView.getText(88).length() > 7) {
                                        ((GameView)this.host).drawString(g, GameView.getText(88).substring(0, 4) + ".", x0 + this.cursorGlyphs[0].frameW, y0, 20);
                                    } else {
                                        drawIcon(g, textId, x0 + this.cursorGlyphs[0].frameW, y0, 20, false, group);
                                    }
                                    switch (kind) {
                                        case 6:
                                            ((GameView)this.host).drawString(g, GameView.getText(this.menu.isVisible() ? 29 : 30), x0 + this.textWidth, y0, 24);
                                            break;

                                        case 2:
                                            ((GameView)this.host).drawString(g, GameView.getText(this.menu.isEnabled() ? 32 : 31), x0 + this.textWidth, y0, 24);
                                            break;

                                        case 5:
                                            ((GameView)this.host).drawString(g, GameView.getText(this.menu.isLocked() ? 29 : 30), x0 + this.textWidth, y0, 24);
                                            break;

                                        // Shows menu word 4 plus one, wrapped in "<" and ">" only
                                        // when word 6 allows more than one value.
                                        case 4: {
                                            StringBuffer sb = new StringBuffer(5);

                                            int shown = this.menu.values[4] + 1;
                                            boolean arrows = this.menu.values[6] > 0;

                                            if (arrows) sb.append("<");
                                            sb.append(shown);
                                            if (arrows) sb.append(">");
                                            ((GameView)this.host).drawString(g, sb.toString(), x0 + this.textWidth, y0, 24);
                                            break;
                                        }

                                        case 3:
                                            ((GameView)this.host).drawString(g, GameView.getText(33), x0 + this.textWidth, y0, 24);
                                            break;

                                        case 21:
                                            ((GameView)this.host).drawString(g, "<" + GameView.getText(83 + GameView.optionIndex) + ">", x0 + this.textWidth, y0, 24);
                                            break;
                                    }
                                }
                                y0 += lineHeight + 2;
                                break;
                        }
                    }

                    // Steps only while shown rows remain up to lastIndex, so each drawn row
                    // advances y0 by one line.
                    more = entryIndex < lastIndex;
                    if (more) {
                        entryIndex = findNextRow(entryIndex, 16777216);
                    }
                } while (more);

                // Groups entered from a kind-10 row get a footer on the last visible line showing
                // stats word 0 minus word 1, floored at 0.
                switch (parentKind) {
                    case 10: {
                        int footerY = this.top + this.visibleHeight - lineHeight;
                        int remaining = this.stats.values[0] - this.stats.values[1];
                        if (remaining < 0) remaining = 0;
                        String label = GameView.getText(60);
                        ((GameView)this.host).drawString(g, label, x0, footerY, 20);
                        ((GameView)this.host).drawString(g, String.valueOf(remaining), x0 + this.textWidth, footerY, 24);
                        break;
                    }
                }

                ((GameView)this.host).clipToScreen(g);

                // The up arrow shows when the view is scrolled off the top, and the down arrow
                // (frame flipped with transform 1) until scrollOffset reaches scrollLimit.
                if (this.ready) {
                    int arrowX = this.originX + (this.width >> 1);

                    if (this.scrollOffset != 0) {
                        this.arrowGlyphs[0].drawFrame(g, arrowX, this.originY + 2, 0);
                    }
                    if (this.scrollOffset != this.scrollLimit) {
                        this.arrowGlyphs[0].drawFrame(g, arrowX, this.originY + this.height - 4, 1);
                    }
                }

                if ((this.host.cheatFlags & 1) != 0) {
                    g.setColor(16711680);
                    g.drawRect(x0, this.top, this.textWidth, this.visibleHeight);
                }
                break;
            }

            case 4:
                GameScreen.drawLabel(g, this.host, 0, w, h, this.timeInState, 2000, true);
                break;

            case 5:
                GameScreen.drawLabel(g, this.host, 0, w, h, this.timeInState, 2000, true);
                break;

            // Plain centered label page as built by createEmptyLabel or setLines; a null lines
            // array draws only the panel.
            case 7: {
                paintSelector(g, w);
                int lineHeight = GameView.getSharedSprite().measureWith(GameView.getSharedSprite().getChild(false));

                int cx = this.originX + (this.width >> 1);
                int y = this.top;
                if (this.lines != null) {
                    for (int i = 0; i < this.lines.length; ++i) {
                        if (y + lineHeight > this.top && y < this.top + this.visibleHeight) {
                            ((GameView)this.host).drawString(g, this.lines[i], cx, y, 17);
                        }
                        y += lineHeight + 2;
                    }
                }
                break;
            }

            case 8:
                GameScreen.drawLabel(g, this.host, 0, w, h, this.timeInState, 2000, true);
                break;

            case 10:
                GameView.drawLabel(g, this.host, w, h);
                break;
        }
    }

    /**
     * pageCount is GameView.clamp of the line count against 4, or 6 without a title, and is raised
     * by one when that result is 1 or less; layout then centers untitled panels.
     */
    public final void setLines(String[] lines) {
        this.lines = lines;
        this.pageCount = GameView.clamp(this.lines.length, 4 + (this.actionId == -1 ? 2 : 0));
        if (this.pageCount <= 1) {
            this.pageCount++;
        }
        layout(GameView.getSharedSprite().measureWith(GameView.getSharedSprite().getChild(false)), 128, this.actionId == -1);
    }

    /**
     * Draws two horizontal bars around the panel, the panel itself, and, when a title exists, a
     * top bar, a title box sized to the title text plus one ui glyph width, and the title text.
     * The bars widen to at least the title box width.
     */
    private void paintSelector(Graphics g, int w) {
        int sx = originX;
        int sy = originY;
        int sw = width;
        int sh = height;
        int action = actionId;
        int thickness = 1;
        int acw = 0;

        if (action != -1) {
            Glyph titleFont = GameView.getSharedSprite().getChild(true);
            ((GameView)this.host).setGlyphs(titleFont.children);

            acw = ((GameView)this.host).measureText(GameScreen.buildInfoText(action, 0)) + GameView.uiGlyphs[0].frameW;
            int barWidth = acw + (GameView.uiGlyphs[0].frameW) + 4;
            thickness = 2;
            int barX = (GameView.uiGlyphs[0].frameW + w - barWidth) >> 1;
            GameView.drawHudBar(g, barX, 0, barWidth, 2);
        }

        int colorBoxWidth = sw + (GameView.uiGlyphs[0].frameW << 2);
        if (colorBoxWidth < acw + GameView.uiGlyphs[0].frameW) colorBoxWidth = acw + GameView.uiGlyphs[0].frameW;
        int x = (GameView.uiGlyphs[0].frameW + w - colorBoxWidth) >> 1;
        GameView.drawHudBar(g, x, sy - 4, colorBoxWidth, thickness);
        GameView.drawHudBar(g, x, sy + sh, colorBoxWidth, thickness);

        GameView.drawPanel(g, sx, sy, sw, sh, 0, true);

        if (action != -1) {
            // Title box height runs from y 4 to 2 pixels above the upper bar and is rounded up to
            // an even value.
            int titleHeight = sy - 4 - 2;
            if ((titleHeight & 1) != 0) {
                titleHeight++;
            }
            GameView.drawPanel(g, (w - acw) >> 1, 4, acw, titleHeight, 0, true);
        }

        if (this.actionId != -1) {
            drawIcon(g, this.actionId, w >> 1, 6, 17, true, 0);
        }
    }

    /**
     * Panel width is 128 minus four times GameView.getFirstHeight(), less the cursor glyph width
     * once that glyph is loaded, or less 8 before.
     */
    public final void computeWidth() {
        if (this.cursorGlyphs != null) {
            this.width = 128 - (GameView.getFirstHeight() << 2) - this.cursorGlyphs[0].frameW;
            return;
        }
        this.width = 128 - (GameView.getFirstHeight() << 2);
        this.width -= 8;
    }

    /**
     * Example: lineHeight 10 and pageCount 4 give textHeight 48; without arrow glyphs height is
     * 56, and centered originY is (160 - 56 - 12) >> 1 = 46 with top 46 + 4 = 50. A non-centered
     * panel starts at lineHeight + 12.
     */
    private void layout(int lineHeight, int screenWidth, boolean centered) {
        int textHeight = this.pageCount * (lineHeight + 2);
        computeWidth();
        this.textWidth = this.width - 2;
        // Shift binds looser than minus, so this is (128 - width) >> 1, which centers the panel on
        // 128 pixels.
        this.originX = 128 - this.width >> 1;

        if (this.arrowGlyphs != null) {
            this.height = textHeight + ((this.arrowGlyphs[0].frameH + 4) << 1);
        } else {
            this.height = textHeight + 8;
        }

        // Height is kept even so the half-differences used for top come out exact.
        if ((this.height & 1) != 0) this.height++;

        if (centered) {
            this.originY = (160 - this.height - (lineHeight + 2)) >> 1;
        } else {
            this.originY = (lineHeight + 4) + 8;
        }

        this.top = this.originY + ((this.height - textHeight) >> 1);
        this.visibleHeight = textHeight;
    }

    /**
     * Text kinds size the window from lines: at most 5 lines, and scrolling is enabled above 5.
     * List groups count selectable rows and clear 0x1000000 on the rest so navigation and paint
     * skip them. The group starting at row 15 gets two extra lines. GameView is then told the
     * group start or page kind for the current state.
     */
    private void layoutItems() {
        try {
            GameView.refreshCurrent();

            int kind = this.values[this.cursor] >> 26;

            int first = this.cursor;
            int lineHeight = GameView.getSharedSprite().measureWith(GameView.getSharedSprite().getChild(false));

            switch (kind) {
                case 8:
                case 11:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 20:
                    this.ready = (this.lines.length > 5);
                    this.pageCount = GameView.clamp(this.lines.length, 5);
                    this.scrollLimit = -((this.lines.length - this.pageCount) * (lineHeight + 2));
                    break;

                default:
                    int last = this.cursor;

                    while ((this.values[first] & 0x800000) == 0) {
                        first--;
                    }
                    while ((this.values[last] & 0x400000) == 0) {
                        last++;
                    }

                    int visible = 0;

                    for (int i = first; i <= last; i++) {
                        if (isSelectable((this.values[i] >> 8) & 0xFF, this.values[i] >> 26)) {
                            visible++;
                        } else {
                            this.values[i] &= 0xfeffffff;
                        }
                    }

                    this.ready = visible > 4;
                    // Adds two lines to the count for the group starting at row 15 before
                    // pageCount and scrollLimit are computed.
                    if (first == 15) visible += 2;

                    this.pageCount = GameView.clamp(visible, 4);
                    this.scrollLimit = -((visible - this.pageCount) * (lineHeight + 2));
                    break;
            }

            layout(lineHeight, 128, false);

            switch (this.state) {
                case 3:
                    GameView.setLevelState(first);
                    break;

                case 6:
                    GameView.setMenuState(first);
                    break;

                case 9:
                    GameView.setSceneScreen(kind);
                    break;
            }
        } catch (Exception e) {}
    }

    /**
     * Same precedence as in layout: (screenWidth - width) >> 1.
     */
    public final void centerIn(int screenWidth) {
        this.originX = screenWidth - this.width >> 1;
    }

    /**
     * selected picks the title font (getChild(true)) instead of the body font before drawing the
     * info text for textId and group.
     */
    private void drawIcon(Graphics g, int textId, int x, int y, int anchor, boolean selected, int group) {
        Glyph font = GameView.getSharedSprite().getChild(selected);
        ((GameView)this.host).setGlyphs(font.children);
        ((GameView)this.host).drawString(g, GameScreen.buildInfoText(textId, group), x, y, anchor);
    }

    /**
     * Entity role: count selects the sprite set that getSpriteFrames returns; position and
     * animation fields start at zero.
     */
    public Glyph(int count, int unused1, int unused2, int unused3) {
        this.originY = 0;
        this.scrollOffset = 0;
        this.elapsed = 0;
        this.col2 = 0;
        this.flag = false;
        this.height = 0;
        this.count = count;
    }

    public final void reset() {
        this.originY = 0;
        this.scrollOffset = 0;
        this.elapsed = 0;
        this.col2 = 0;
        this.flag = false;
        this.height = 0;
    }

    /**
     * Besides the named fields, cursor receives width and selectedLine receives col1, so the 24.8
     * position starts at those values.
     */
    public final void init(int originY, int width, int col1, int elapsed, int col2, int height, int count) {
        this.originY = originY;
        this.width = width;
        this.col1 = col1;
        this.elapsed = elapsed;
        this.cursor = width;
        this.selectedLine = col1;
        this.col2 = col2;
        this.height = height;
        this.count = count;
    }

    /**
     * Copies position, animation values and both hitboxes but not values, lines or children, which
     * stay this object's own.
     */
    public final void copyFrom(Glyph other) {
        this.originY = other.originY;
        this.scrollOffset = other.scrollOffset;
        this.width = other.width;
        this.col1 = other.col1;
        this.elapsed = other.elapsed;
        this.cursor = other.cursor;
        this.selectedLine = other.selectedLine;
        this.col2 = other.col2;
        this.flag = other.flag;
        this.height = other.height;
        this.actionId = other.actionId;
        this.pageCount = other.pageCount;
        this.top = other.top;
        this.visibleHeight = other.visibleHeight;
        this.timer = other.timer;
        this.stateCounter = other.stateCounter;
        this.timeInState = other.timeInState;
        this.state = other.state;
        this.count = other.count;
    }

    public final Glyph[] getFrames() {
        return GameView.getSpriteFrames(this.count);
    }

    public final void drawSprite(Graphics g) {
        drawSprite(g, this.col2, this.cursor, this.selectedLine, this.flag);
    }

    // Positions are 24.8 fixed point.
    public final void drawSprite(Graphics g, int frame, int x, int y, boolean mirror) {
        Glyph[] frames = GameView.getSpriteFrames(this.count);
        if (frame >= frames.length) {
            return;
        }
        frames[frame].drawFrame(g, x >> 8, (y >> 8) + GameView.viewY, mirror ? 2 : 0);
    }

    /**
     * Body box offsets are top, pageCount (left), visibleHeight (bottom) and actionId (right) from
     * the position. mirror decides whether this object's facing flag flips its box, while other's
     * flag always flips other's box.
     */
    public final boolean collidesWith(Glyph other) {
        return intersects(other, this.top, this.pageCount, this.visibleHeight, this.actionId, false);
    }

    public final boolean collidesWithMirrored(Glyph other) {
        return intersects(other, this.top, this.pageCount, this.visibleHeight, this.actionId, true);
    }

    /**
     * Tests the attack box (timeInState top, stateCounter left, state bottom, timer right), always
     * flipped by facing, against other's body box.
     */
    public final boolean hits(Glyph other) {
        return intersects(other, this.timeInState, this.stateCounter, this.state, this.timer, true);
    }

    /**
     * Uses strict comparisons, so a point exactly on an edge is outside. When flag is set the box
     * mirrors about x: left -4 and right 10 become -10 and 4.
     */
    public final boolean contains(int px, int py) {
        int x = this.cursor >> 8;
        int y = this.selectedLine >> 8;
        int boxTop = this.top;
        int left = this.pageCount;
        int bottom = this.visibleHeight;
        int right = this.actionId;
        if (this.flag) {
            int swap = left;
            left = -right;
            right = -swap;
        }
        if (x + left >= px) {
            return false;
        }
        if (x + right <= px) {
            return false;
        }
        if (y + boxTop >= py) {
            return false;
        }
        if (y + bottom <= py) {
            return false;
        }
        return true;
    }

    public final boolean hitContains(int px, int py) {
        int x = this.cursor >> 8;
        int y = this.selectedLine >> 8;
        int boxTop = this.timeInState;
        int left = this.stateCounter;
        int bottom = this.state;
        int right = this.timer;
        if (this.flag) {
            int swap = left;
            left = -right;
            right = -swap;
        }
        if (x + left >= px) {
            return false;
        }
        if (x + right <= px) {
            return false;
        }
        if (y + boxTop >= py) {
            return false;
        }
        if (y + bottom <= py) {
            return false;
        }
        return true;
    }

    /**
     * Separating-axis test on the two boxes in whole pixels; boxes that only share an edge do not
     * intersect.
     */
    private boolean intersects(Glyph other, int boxTop, int left, int bottom, int right, boolean mirror) {
        int x = this.cursor >> 8;
        int y = this.selectedLine >> 8;
        int otherX = other.cursor >> 8;
        int otherY = other.selectedLine >> 8;
        if (this.flag && mirror) {
            int swap = left;
            left = -right;
            right = -swap;
        }
        int otherTop = other.top;
        int otherLeft = other.pageCount;
        int otherBottom = other.visibleHeight;
        int otherRight = other.actionId;
        if (other.flag) {
            int swap = otherLeft;
            otherLeft = -otherRight;
            otherRight = -swap;
        }
        if (x + left >= otherX + otherRight) {
            return false;
        }
        if (x + right <= otherX + otherLeft) {
            return false;
        }
        if (y + boxTop >= otherY + otherBottom) {
            return false;
        }
        if (y + bottom <= otherY + otherTop) {
            return false;
        }
        return true;
    }

    /**
     * Same box as collidesWith but in screen space (viewY added to y) against a rectangle;
     * touching edges do not count as overlap.
     */
    public final boolean overlapsRect(boolean mirror, int rx, int ry, int rw, int rh) {
        int x = this.cursor >> 8;
        int y = this.selectedLine >> 8;
        int left = this.pageCount;
        int right = this.actionId;
        int bottom = this.visibleHeight;
        int boxTop = this.top;
        if (this.flag && mirror) {
            int swap = left;
            left = -right;
            right = -swap;
        }
        int x0 = x + left;
        int x1 = x + right;
        int y0 = y + boxTop + GameView.viewY;
        int y1 = y + bottom + GameView.viewY;
        if (x1 <= rx) {
            return false;
        }
        if (x0 >= rx + rw) {
            return false;
        }
        if (y1 <= ry) {
            return false;
        }
        if (y0 >= ry + rh) {
            return false;
        }
        return true;
    }

    /**
     * Outlines the given box in red and marks its top-left corner with one cyan pixel.
     */
    public final void drawBounds(Graphics g, int boxTop, int left, int bottom, int right, boolean mirror) {
        int x = this.cursor >> 8;
        int y = this.selectedLine >> 8;
        if (this.flag && mirror) {
            int swap = left;
            left = -right;
            right = -swap;
        }
        int x0 = x + left;
        int x1 = x + right;
        int y0 = y + boxTop + GameView.viewY;
        int y1 = y + bottom + GameView.viewY;
        g.setColor(16711680);
        g.drawLine(x0, y0, x1, y0);
        g.drawLine(x0, y1, x1, y1);
        g.drawLine(x0, y0, x0, y1);
        g.drawLine(x1, y0, x1, y1);
        g.setColor(65535);
        g.drawLine(x0, y0, x0, y0);
    }

    private Glyph(Glyph[] children) {
        this.children = children;
    }

    public Glyph(Image image) {
        this.image = image;
    }

    /**
     * Expects at least ten shorts in this order: draw offset x and y, source x and y, width,
     * height, then offsetX, offsetY, anchor and pivot.
     */
    public final void setFrame(short[] data) {
        this.frameX = data[0];
        this.frameY = data[1];
        this.srcX = data[2];
        this.srcY = data[3];
        this.frameW = data[4];
        this.frameH = data[5];
        this.offsetX = data[6];
        this.offsetY = data[7];
        this.anchor = data[8];
        this.pivot = data[9];
    }

    /**
     * Under transform 2 (mirror) or 1 (vertical flip) the offset is reflected so the frame flips
     * about the anchor point. Example: frameX -5 and frameW 20 mirrored draw from x - 15. Frames
     * with no width or height draw nothing.
     */
    public final void drawFrame(Graphics g, int x, int y, int transform) {
        int drawX = x + ((transform & 2) != 0 ? -(this.frameX + this.frameW) : (int) this.frameX);
        int drawY = y + ((transform & 1) != 0 ? -(this.frameY + this.frameH) : (int) this.frameY);
        short w = this.frameW;
        short h = this.frameH;
        short sx = this.srcX;
        short sy = this.srcY;
        if (w > 0 && h > 0) {
            g.drawRegion(this.image, sx, sy, w, h, transform, drawX, drawY, 20);
        }
    }

    // Draws the frame with cutTop rows removed from the top and cutBottom rows from the bottom.
    public final void drawFrameClipped(Graphics g, int x, int y, int transform, int cutTop, int cutBottom) {
        // Narrows the source region in place for one draw and restores srcY and frameH afterward,
        // since the frame object is reused. Example: frameH 20 with cuts 3 and 2 draws 15 rows
        // starting 3 rows down, or 3 rows up when flipped.
        this.srcY += cutTop;
        this.frameH -= cutTop + cutBottom;
        drawFrame(g, x, y + ((transform & 1) != 0 ? -cutTop : cutTop), transform);
        this.srcY -= cutTop;
        this.frameH += cutTop + cutBottom;
    }
}
