import javax.microedition.lcdui.Graphics;

/**
 * The font cache the screens measure and draw text with. The glyph art is missing, so there is one
 * font, without frames, which GameCanvas draws with the platform font.
 */
final class Session {
    private static Session instance;

    private final TextFont text = new TextFont();
    private GameCanvas host;

    static Session getInstance() {
        if (instance == null)
            instance = new Session();
        return instance;
    }

    void attach(GameCanvas view) {
        host = view;
    }

    /** The body font (false) or the title font (true). */
    TextFont getInfo(boolean bold) {
        return text;
    }

    /** Numbered font id. */
    TextFont getEntry(int id) {
        return text;
    }

    /** Selects the font on the host and gives its line height. */
    int format(TextFont font) {
        host.setFont(font.font);
        return host.getFontHeight();
    }

    int stringWidth(String s, TextFont font) {
        host.setFont(font.font);
        return host.getStringWidth(s);
    }

    int charWidth(char ch, TextFont font) {
        host.setFont(font.font);
        return host.charWidth(ch);
    }

    /** Draws s with its top-left corner at x, y. */
    void drawString(Graphics g, String s, TextFont font, int x, int y) {
        host.setFont(font.font);
        host.drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    void drawString(Graphics g, StringBuffer s, TextFont font, int x, int y) {
        drawString(g, s.toString(), font, x, y);
    }

    /** Font banks were loaded and freed on state changes; without glyph art there are none. */
    void recordTransition(int from, int to) {
    }
}
