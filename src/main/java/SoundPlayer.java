import javax.microedition.lcdui.Graphics;

/**
 * The framework's text lookup and soft-key bar. Texts come from the host's string tables through a
 * small cache. The bar shows a left and a right label (text ids, -1 for none); pushLabels saves
 * both before a dialog or overlay and popLabels restores them.
 */
final class SoundPlayer {
    private static GameView host;

    // texts by (table << 16) | id; a full cache starts again empty
    private static Slots texts;
    private static int textCount;
    private static int loadedTable;

    static int left = -1, right = -1;
    // each level holds (left << 16) | (right & 0xffff)
    private static final int[] stack = new int[4];
    private static int depth;

    static void init(GameView view) {
        host = view;
        texts = TextCache.createSlots(16);
        textCount = 0;
        loadedTable = -1;
    }

    static String getString(int id) {
        return getText(id, 0);
    }

    /**
     * Text id on page page, which is string table 9216 | page. Entry 40 of table 9216 gets the
     * version lines: text 50 and MIDlet-Version, then text 49 and the internal version when set.
     */
    static String getText(int id, int page) {
        int table = 9216 | page;
        int key = table << 16 | (id & 0xffff);
        String text = (String) TextCache.getSlot(texts, key);

        if (text == null) {
            if (loadedTable != table) {
                host.loadStringTable(table);
                loadedTable = table;
            }
            text = host.getString(id);

            if (table == 9216 && id == 40) {
                StringBuffer buf = new StringBuffer(text.length() + 20);

                buf.append(text);
                buf.append('\n');
                buf.append(host.getString(50));
                buf.append(host.version == null ? "<unknown>" : host.version);
                if (host.internalVersion != null) {
                    buf.append('\n');
                    buf.append(host.getString(49));
                    buf.append(host.internalVersion);
                }
                text = buf.toString();
            }

            if (textCount == 16) {
                TextCache.clearSlots(texts);
                textCount = 0;
            }
            TextCache.setSlot(texts, key, text);
            textCount++;
        }
        return text;
    }

    static void setLeftLabel(int id) {
        left = id;
    }

    static void setRightLabel(int id) {
        right = id;
    }

    static void clearCommands() {
        left = right = -1;
    }

    static void pushLabels() {
        stack[depth++] = left << 16 | (right & 0xffff);
    }

    static void popLabels() {
        int labels = stack[--depth];

        left = labels >> 16;
        right = (short) labels;
    }

    static void resetLabels() {
        depth = 0;
        left = right = -1;
    }

    /** The bar is drawn from the labels each frame, so a state change has nothing to prepare. */
    static void stateChanged(int state) {
    }

    /** Nothing in the bar moves with time. */
    static void updateLabels(int delta) {
    }

    /** Height of the bar: a line of text and a pixel above and below. */
    static int getBarHeight() {
        return host.getFontHeight() + 2;
    }

    private static int labelWidth(int id) {
        return id < 0 ? 0 : host.getStringWidth(getString(id)) + 4;
    }

    private static void drawLabel(Graphics g, int id, int x, int bottom) {
        if (id < 0)
            return;
        int h = getBarHeight();

        g.setColor(0x000000);
        g.fillRect(x, bottom - h, labelWidth(id), h);
        host.setBackground(0x000000);
        host.drawString(g, getString(id), x + 2, bottom - h + 1, Graphics.TOP | Graphics.LEFT);
    }

    /** The left label in the bottom-left corner, the right one in the bottom-right corner. */
    static void drawLabels(Graphics g, int width, int height) {
        drawLabel(g, left, 0, height);
        drawLabel(g, right, width - labelWidth(right), height);
    }

    /**
     * During play only the left label shows, in the bottom-right corner (the view box below). It
     * slides down by the scene's label drop (getLabelDrop) while sprites are under it.
     */
    static void drawLabelsWithScene(Graphics g, int width, int height, CutsceneCanvas scene) {
        drawLabel(g, left, width - labelWidth(left), height + scene.getLabelDrop());
    }

    static int getViewX() {
        return host.getWidth() - getViewWidth();
    }

    static int getViewWidth() {
        return labelWidth(left);
    }

    static int getViewHeight() {
        return getBarHeight();
    }
}
