/**
 * A font the screens measure and draw text with: its glyph frames, handed to GameCanvas.setFont,
 * and the colour its missing art had.
 */
final class TextFont {
    Sprite[] font;
    int color;
}
