/**
 * A font the screens measure and draw text with: its glyph frames, handed to GameCanvas.setFont.
 */
final class TextFont {
    Sprite[] font;
}
