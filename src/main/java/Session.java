import javax.microedition.lcdui.Graphics;

/**
 * The font cache the screens measure and draw text with. The glyph art is missing, so the fonts
 * have no frames and GameCanvas draws them with the platform font: a dark one (the body font and
 * the shadow font 10) and a light one (the other numbered fonts).
 */
final class Session {
    private static Session instance;

    private final TextFont darkFont = new TextFont();
    private final TextFont lightFont = new TextFont();
    private GameCanvas host;

    static Session getInstance() {
        if (instance == null) {
            instance = new Session();
            instance.lightFont.color = 0xffffff;
        }
        return instance;
    }

    void attach(GameCanvas view) {
        host = view;
    }

    /** The body font (false) or the title font (true). */
    TextFont getTextFont(boolean bold) {
        return darkFont;
    }

    /** Numbered font id. */
    TextFont getFontById(int id) {
        return id == 10 ? darkFont : lightFont;
    }

    private void select(TextFont font) {
        host.setFont(font.font);
        host.textColor = font.color;
    }

    /** Selects the font on the host and gives its line height. */
    int getLineHeight(TextFont font) {
        select(font);
        return host.getFontHeight();
    }

    int stringWidth(String s, TextFont font) {
        select(font);
        return host.getStringWidth(s);
    }

    int charWidth(char ch, TextFont font) {
        select(font);
        return host.charWidth(ch);
    }

    /** Draws s with its top-left corner at x, y. */
    void drawString(Graphics g, String s, TextFont font, int x, int y) {
        select(font);
        host.drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    void drawString(Graphics g, StringBuffer s, TextFont font, int x, int y) {
        drawString(g, s.toString(), font, x, y);
    }

    /** Font banks were loaded and freed on state changes; without glyph art there are none. */
    void recordTransition(int from, int to) {
    }
}
