import javax.microedition.lcdui.Graphics;

public class CutsceneCanvas implements CodecTables {

    // ---------------------------------------------------------------
    // Class-level fields
    // ---------------------------------------------------------------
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
    private final StringBuffer textBuffer;
    private int screenWidth;
    private int screenHeight;
    private int gameMode;
    boolean redrawPending;
    private int originX;
    private int originY;
    private Sprite2 player;
    private Sprite2 pickupA;
    private Sprite2 bannerSprite;
    public int difficulty;
    private int spriteCount;
    private Sprite2[] menuItems;
    private int outX;
    private int outY;

    private int curveValue;
    private int groundY;
    private int platformLeft;
    private int platformRight;
    private int maxSpeed;
    private long elapsed;
    private boolean flagD;
    private long endNanos;
    private short[] eventTable;
    private int scaleX;
    private int scaleY;

    private GameView canvas;

    // ---------------------------------------------------------------
    // Sprite helpers
    // ---------------------------------------------------------------

    private void removeDeadSprites() {
        if (menuItems == null) {
            return;
        }
        for (int idx = 0; idx < spriteCount; idx++) {
            boolean remove = false;
            switch (menuItems[idx].state) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    remove = true;
                    break;
            }
            if (remove) {
                for (int k = idx; k < spriteCount - 1; k++) {
                    menuItems[k].copyFrom(menuItems[k + 1]);
                }
                spriteCount--;
                idx--;
            }
        }
    }

    /**
     * The high nibble of the type picks a frame pair; bit 512 of flags chooses the second value.
     * Negative frames go through drawFrame0 when drawn. Types whose high nibble matches no case
     * keep their frame.
     */
    private void setSpriteAnchor(int idx, int flags) {
        switch (menuItems[idx].state & 0xf0) {
            case 16:
                if ((flags & 512) == 0) {
                    menuItems[idx].frame = -1;
                } else {
                    menuItems[idx].frame = 0;
                }
                break;
            case 32:
                if ((flags & 512) == 0) {
                    menuItems[idx].frame = -14;
                } else {
                    menuItems[idx].frame = 8;
                }
                break;
            case 48:
            case 64:
            case 80:
            case 96:
                if ((flags & 512) == 0) {
                    menuItems[idx].frame = -15;
                } else {
                    menuItems[idx].frame = -16;
                }
                break;
            case 112:
                if ((flags & 512) == 0) {
                    menuItems[idx].frame = 18;
                } else {
                    menuItems[idx].frame = 19;
                }
                break;
        }
    }

    /**
     * x and y are in 1/256 px. The frame is anchored at its bottom centre: x=0x6400, width 20
     * gives left 90; y=0x5000, height 16 gives top 64.
     */
    public void drawFrame(Graphics g, Sprite[] seq, int frameIndex, int x, int y, int width, int height) {
        seq[frameIndex].draw(g, (x >> 8) - (width >> 1), (y >> 8) - height, 0);
    }

    private void drawSprite(Graphics g, Sprite2 s, int dx, int dy) {
        int sx = s.x + dx;
        int sy = s.y + dy;
        int sframe = s.frame;
        int stype = s.state;
        boolean sflip = s.facingLeft;
        int screenWrap = 0;

        // Type 15 stays in screen coordinates; all other types are shifted by the origin.
        switch (stype) {
            case 15:
                break;
            default:
                sx += originX << 8;
                sy += originY << 8;
                break;
        }

        // Bit 7 is the top of the 8-bit fraction, so adding a pixel here rounds to nearest when >>
        // 8 is taken later: 0x1280 (18.5 px) becomes 0x1380 and draws at 19. Bit 0 of screenWrap
        // records a rounded x, bit 1 a rounded y.
        if ((sx & 128) != 0) {
            screenWrap++;
            sx += 256;
        }
        if ((sy & 128) != 0) {
            screenWrap += 2;
            sy += 256;
        }

        if (stype >= 16) {
            int x;
            // Wraps a sprite that lies one or more screen widths right of the origin back into
            // view. Positions left of the origin are never changed.
            for (x = sx; x - (originX << 8) >= (screenWidth << 8); x -= screenWidth << 8) {
                ;
            }

            // A negative frame means "draw image -frame through drawFrame0"; setSpriteAnchor
            // stores such values.
            if (sframe < 0) {
                drawFrame0(g, -sframe, x, sy);
            } else {
                Sprite[] bones = s.frames();
                if (s.frame < bones.length) {
                    int height = bones[s.frame].getHeight(0);
                    drawFrame(g, bones, sframe, x, sy, bones[s.frame].getWidth(0), height);
                    if ((canvas.cheatFlags & 1) != 0) {
                        drawSpriteNoClip(s, g);
                    }
                }
            }
            return;
        }

        switch (stype) {
            case 0: {
                Sprite[] bones = s.frames();
                int height = bones[sframe].getHeight(0);
                drawFrame(g, bones, sframe, sx, sy, bones[sframe].getWidth(0), height);
                break;
            }

            case 4:
                drawFrame0(g, sframe, sx, sy);
                break;

            case 5:
                drawFrame0(g, sframe, sx, sy);
                break;

            case 6:
                drawFrame0(g, 9, sx, sy);
                break;

            case 9: {
                // Listed values print as fixed glyph sequences in font 1; any other value prints
                // as its decimal digits.
                switch (sframe) {
                    case 30:
                        clearTextBuffer().append(']').append('`');
                        break;
                    case 50:
                        clearTextBuffer().append('_').append('`');
                        break;
                    case 100:
                        clearTextBuffer().append('a').append('b');
                        break;
                    case 200:
                        clearTextBuffer().append('c').append('b');
                        break;
                    case 300:
                        clearTextBuffer().append('d').append('b');
                        break;
                    case 500:
                        clearTextBuffer().append('e').append('b');
                        break;
                    case 600:
                        clearTextBuffer().append('f').append('b');
                        break;
                    case 1000:
                        clearTextBuffer().append('a').append('b').append('`');
                        break;
                    default:
                        clearTextBuffer().append(sframe);
                }
                TextFont bigfnt = getFont(1);
                // Right-aligns the text as if every glyph were as wide as the first one.
                int chW = Session.getInstance().charWidth(textBuffer.charAt(0), bigfnt);
                drawText(g, textBuffer, bigfnt, (sx >> 8) - chW * textBuffer.length(), sy >> 8);
                break;
            }

            case 10: {
                int fntIdxA;
                StringBuffer textbuf = clearTextBuffer();
                textbuf.append(new StringBuffer().append(SoundPlayer.getString(110)).append(" !").toString());
                int fntIdxB = s.facingLeft ? 1 : 2;
                sx >>= 8;
                sy >>= 8;
                TextFont fnt1 = getFont(fntIdxB);
                fntIdxA = 1;
                TextFont fnt2 = getFont(fntIdxA);
                int textPosX = Session.getInstance().stringWidth(textbuf.toString(), fnt2);
                int textPosY = Session.getInstance().format(fnt2);
                int textPosY1 = SoundPlayer.getFontHeight();
                // The right clamp is applied first, so if both bounds conflict the left bound
                // wins. Coordinates are whole pixels in this case only.
                if (sx > originX + 176) {
                    sx = originX + 176;
                }
                if (sx < originX + textPosX) {
                    sx = originX + textPosX;
                }
                // Keeps both text lines plus one font height above the bottom of the screen.
                if (sy > (screenHeight - textPosY1) - (textPosY << 1)) {
                    sy = (screenHeight - textPosY1) - (textPosY << 1);
                }
                drawText(g, textbuf, fnt1, sx - textPosX, sy);
                textbuf = clearTextBuffer();
                textbuf.append(sframe).append('(');
                drawText(g, textbuf, fnt2, sx - textPosX, sy + textPosY);
                break;
            }

            case 11:
            case 12: {
                if (sframe == 0) {
                    int cx = g.getClipX();
                    int cy = g.getClipY();
                    int cw = g.getClipWidth();
                    int ch = g.getClipHeight();
                    // Frame 0 draws only every other scanline across the 32 rows above sy: 16
                    // one-pixel strips. The clip is restored after each strip because clipRect
                    // intersects with the current clip, so without the restore every later strip
                    // would be empty.
                    for (int k = 0; k < 32; k += 2) {
                        g.clipRect(0, (sy >> 8) - k, screenWidth, 1);
                        s.draw(g);
                        g.setClip(cx, cy, cw, ch);
                    }
                    g.setClip(cx, cy, cw, ch);
                } else {
                    s.draw(g);
                }
                if ((canvas.cheatFlags & 1) != 0) {
                    drawSpriteFlipped(s, g);
                }
                break;
            }

            case 13:
                drawSprite(g, TextCache.getFrames(13), sframe, sx, sy);
                break;

            case 14: {
                // Frames 5 and up also draw image 3 before the companion.
                if (sframe >= 5) {
                    drawFrame0(g, 3, sx, sy);
                }
                int hcSeq = -1;
                int HC_OFFSET = 2773;
                // Frames map symmetrically around 4 and 5 (0/9, 1/8, 2/3/6/7). Other frames draw
                // no companion.
                switch (sframe) {
                    case 0:
                    case 9:
                        hcSeq = 0;
                        break;
                    case 1:
                    case 8:
                        hcSeq = 1;
                        break;
                    case 2:
                    case 3:
                    case 6:
                    case 7:
                        hcSeq = 2;
                        break;
                    case 4:
                        hcSeq = 3;
                        break;
                    case 5:
                        hcSeq = 4;
                        break;
                }
                if (hcSeq >= 0) {
                    if (sx > (screenWidth << 7)) {
                        // Places the companion sprite 2773/256 (about 10.8) px toward screen
                        // centre, and flips it when on the left half. screenWidth << 7 is half the
                        // width in 1/256 px. The origin offset added at the top is removed, since
                        // pickupA keeps origin-relative coordinates.
                        pickupA.x = sx - HC_OFFSET - (originX << 8);
                        pickupA.facingLeft = false;
                    } else {
                        pickupA.x = sx + HC_OFFSET - (originX << 8);
                        pickupA.facingLeft = true;
                    }
                    pickupA.y = sy - (originY << 8);
                    pickupA.frame = hcSeq;
                    pickupA.draw(g);
                    if ((canvas.cheatFlags & 1) != 0) {
                        drawSpriteFlipped(pickupA, g);
                    }
                }
                break;
            }

            case 15:
                if (sflip) {
                    bannerSprite.facingLeft = true;
                } else {
                    bannerSprite.facingLeft = false;
                }
                bannerSprite.x = sx;
                bannerSprite.y = sy;
                bannerSprite.frame = sframe;
                bannerSprite.draw(g);
                if ((canvas.cheatFlags & 1) != 0) {
                    drawSpriteFlipped(bannerSprite, g);
                }
                break;
        }
    }

    /**
     * Low nibbles 0 to 3 draw 2 px right and 4 px down (512, 1024 in 1/256 px). Nibble 3 is drawn
     * here and again by drawFrontSprites, so it appears above the rest.
     */
    private void drawBackSprites(Graphics g) {
        if (menuItems == null) {
            return;
        }
        for (int idx = 0; idx < spriteCount; idx++) {
            switch (menuItems[idx].state & 0xf) {
                case 0:
                case 1:
                case 2:
                case 3:
                    drawSprite(g, menuItems[idx], 512, 1024);
                    break;
                default:
                    drawSprite(g, menuItems[idx], 0, 0);
            }
        }
    }

    private void drawFrontSprites(Graphics g) {
        if (menuItems == null) {
            return;
        }
        for (int idx = 0; idx < spriteCount; idx++) {
            switch (menuItems[idx].state & 0xf) {
                case 3:
                    drawSprite(g, menuItems[idx], 512, 1024);
                    break;
                default:
            }
        }
    }

    /**
     * Uses the first entry whose low nibble is 3. Its x gets the same 512 shift used when drawing.
     */
    private int findPlayerX() {
        if (menuItems != null) {
            int p = 0;
            while (p < spriteCount) {
                switch (menuItems[p].state & 0xf) {
                    case 3:
                        return menuItems[p].x + 512;
                    default:
                        p++;
                }
            }
        }
        return screenWidth >> 1;
    }

    private int findPlayerIndex() {
        if (menuItems != null) {
            int p = 0;
            while (p < spriteCount) {
                switch (menuItems[p].state & 0xf) {
                    case 3:
                        return p;
                    default:
                        p++;
                }
            }
        }
        return -1;
    }

    private int findFirstActive() {
        if (menuItems != null) {
            int p = 0;
            while (p < spriteCount) {
                switch (menuItems[p].state & 0xf) {
                    case 1:
                    case 2:
                    case 3:
                        return p;
                    default:
                        p++;
                }
            }
        }
        return -1;
    }

    /**
     * Counts low nibbles 0 to 3, whereas findFirstActive only looks for 1 to 3.
     */
    private int countActive() {
        int n = 0;
        if (menuItems != null) {
            for (int p = 0; p < spriteCount; p++) {
                switch (menuItems[p].state & 0xf) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        n++;
                        break;
                }
            }
        }
        return n;
    }

    /**
     * Compares the full type, not just a nibble.
     */
    private int countType(int sprType) {
        int n = 0;
        if (menuItems != null) {
            for (int p = 0; p < spriteCount; p++) {
                if (menuItems[p].state == sprType) {
                    n++;
                }
            }
        }
        return n;
    }

    private int countTypes(int typeA, int typeB) {
        int n = 0;
        if (menuItems != null) {
            for (int p = 0; p < spriteCount; p++) {
                if (menuItems[p].state == typeA || menuItems[p].state == typeB) {
                    n++;
                }
            }
        }
        return n;
    }

    // ---------------------------------------------------------------
    // Animation interpolation helpers
    // ---------------------------------------------------------------

    private int[][] getPaletteTable(int tableIdx) {
        switch (tableIdx) {
            case 1:
                return CodecTables.encodeTableA;
            case 2:
                return CodecTables.encodeTableB;
            case 3:
                return CodecTables.encodeTableC;
            case 4:
                return CodecTables.encodeTableD;
            default:
                return (int[][]) null;
        }
    }

    private short[][] getFrameTable(int tableIdx) {
        switch (tableIdx) {
            case 5:
                return gridA;
            case 6:
                return gridB;
            case 7:
                return gridC;
            case 8:
                return gridD;
            case 9:
                return gridE;
            case 10:
                return gridF;
            case 11:
                return backgroundMap;
            case 12:
                return gridH;
            case 13:
                return gridI;
            case 14:
                return gridJ;
            case 15:
                return gridK;
            case 16:
                return gridL;
            case 17:
                return gridM;
            case 18:
                return gridN;
            case 19:
                return gridO;
            case 20:
                return gridP;
            default:
                return (short[][]) null;
        }
    }

    /**
     * Row layout: [1],[2] end point, [3]..[6] Bezier controls, and [7] whose sign adds two screen
     * widths (screenWidth << 9 in 1/256 px) to the end x only. The start point is the previous
     * row's end, or the raw offset for row 0. t is a 16-bit fraction: 0 to 65535.
     */
    private void interpolateShort(short[][] data, int rowIdx, long t, int xOffset, int yOffset) {
        short[] frame = data[rowIdx];
        if (frame[3] == 0) {
            // The end point must be built before xOffset is turned into the start point below,
            // because both reuse the caller's original offset.
            int x2 = xOffset + frame[1] * this.scaleX;
            if (frame[7] < 0) {
                x2 += this.screenWidth << 9;
            }
            int y2 = yOffset + frame[2] * this.scaleY;
            long inv = 65535L - t;
            if (rowIdx > 0) {
                xOffset += data[rowIdx - 1][1] * this.scaleX;
                if (data[rowIdx - 1][7] < 0) {
                    xOffset += this.screenWidth << 9;
                }
                yOffset += data[rowIdx - 1][2] * this.scaleY;
            }
            // Linear case, e.g. start 0, end 25600, t=32768: (25600 * 32768) >> 16 = 12800. Since
            // inv is 65535 - t, t=0 yields the start scaled by 65535/65536, not exactly the start.
            this.outX = (int) (((long) xOffset * inv + (long) x2 * t) >> 16);
            this.outY = (int) (((long) yOffset * inv + (long) y2 * t) >> 16);
        } else {
            long t2 = t * t >> 16;
            long t3 = t2 * t >> 16;
            long inv = 65535L - t;
            long inv2 = inv * inv >> 16;
            long inv3 = inv2 * inv >> 16;
            long bc1 = 3L * t * inv2 >> 16;
            long bc2 = 3L * t2 * inv >> 16;
            int cx = xOffset + frame[1] * this.scaleX;
            if (frame[7] < 0) {
                cx += this.screenWidth << 9;
            }
            int cy = yOffset + frame[2] * this.scaleY;
            int cx2 = xOffset + frame[3] * this.scaleX;
            int cy2 = yOffset + frame[4] * this.scaleY;
            int cx3 = xOffset + frame[5] * this.scaleX;
            int cy3 = yOffset + frame[6] * this.scaleY;
            if (rowIdx > 0) {
                xOffset += data[rowIdx - 1][1] * this.scaleX;
                if (data[rowIdx - 1][7] < 0) {
                    xOffset += this.screenWidth << 9;
                }
                yOffset += data[rowIdx - 1][2] * this.scaleY;
            }
            // Cubic Bezier weights (1-t)^3, 3t(1-t)^2, 3t^2(1-t), t^3, each kept as a 16-bit
            // fraction. The first control point [3],[4] sits next to the start and [5],[6] next to
            // the end. The [7] shift applies only to the end point.
            this.outX = (int) (((long) xOffset * inv3 + (long) cx2 * bc1 + (long) cx3 * bc2 + (long) cx * t3) >> 16);
            this.outY = (int) (((long) yOffset * inv3 + (long) cy2 * bc1 + (long) cy3 * bc2 + (long) cy * t3) >> 16);
        }
    }

    private void interpolateInt(int[][] data, int rowIdx, long t, int xOffset, int yOffset) {
        int[] frame = data[rowIdx];
        if (frame[3] == 0) {
            int x2 = xOffset + frame[1] * this.scaleX;
            if (frame[7] < 0) {
                x2 += this.screenWidth << 9;
            }
            int y2 = yOffset + frame[2] * this.scaleY;
            long inv = 65535L - t;
            if (rowIdx > 0) {
                xOffset += data[rowIdx - 1][1] * this.scaleX;
                if (data[rowIdx - 1][7] < 0) {
                    xOffset += this.screenWidth << 9;
                }
                yOffset += data[rowIdx - 1][2] * this.scaleY;
            }
            this.outX = (int) (((long) xOffset * inv + (long) x2 * t) >> 16);
            this.outY = (int) (((long) yOffset * inv + (long) y2 * t) >> 16);
        } else {
            long t2 = t * t >> 16;
            long t3 = t2 * t >> 16;
            long inv = 65535L - t;
            long inv2 = inv * inv >> 16;
            long inv3 = inv2 * inv >> 16;
            long bc1 = 3L * t * inv2 >> 16;
            long bc2 = 3L * t2 * inv >> 16;
            int cx = xOffset + frame[1] * this.scaleX;
            if (frame[7] < 0) {
                cx += this.screenWidth << 9;
            }
            int cy = yOffset + frame[2] * this.scaleY;
            int cx2 = xOffset + frame[3] * this.scaleX;
            int cy2 = yOffset + frame[4] * this.scaleY;
            int cx3 = xOffset + frame[5] * this.scaleX;
            int cy3 = yOffset + frame[6] * this.scaleY;
            if (rowIdx > 0) {
                xOffset += data[rowIdx - 1][1] * this.scaleX;
                if (data[rowIdx - 1][7] < 0) {
                    xOffset += this.screenWidth << 9;
                }
                yOffset += data[rowIdx - 1][2] * this.scaleY;
            }
            this.outX = (int) (((long) xOffset * inv3 + (long) cx2 * bc1 + (long) cx3 * bc2 + (long) cx * t3) >> 16);
            this.outY = (int) (((long) yOffset * inv3 + (long) cy2 * bc1 + (long) cy3 * bc2 + (long) cy * t3) >> 16);
        }
    }

    private int pickIntIndex(int[][] data, int rowIdx, long t) {
        int pos = 7;
        // Offsets 7 onward hold a value followed by (threshold, value) pairs: the loop moves to
        // the next value once t reaches its threshold, and the sign of the value is dropped. With
        // [7]=-3, [8]=20000, [9]=4: t=10000 gives 3 and t=30000 gives 4. The row length must be
        // even, or a t past the last threshold reads past the row end.
        while (data[rowIdx].length >= pos + 2 && t >= (long) data[rowIdx][pos + 1]) {
            pos += 2;
        }
        if (data[rowIdx][pos] >= 0) {
            return data[rowIdx][pos];
        }
        return -data[rowIdx][pos];
    }

    private int pickShortIndex(short[][] data, int rowIdx, long t) {
        int pos = 7;
        // Thresholds are shorts here, so any step meant to fire at t above 32767 can't be stored
        // in these rows.
        while (data[rowIdx].length >= pos + 2 && t >= (long) data[rowIdx][pos + 1]) {
            pos += 2;
        }
        if (data[rowIdx][pos] >= 0) {
            return data[rowIdx][pos];
        }
        return -data[rowIdx][pos];
    }

    // ---------------------------------------------------------------
    // Scroll ground
    // ---------------------------------------------------------------

    private void resetScroll(int h, int maxH) {
        this.platformLeft = h;
        this.platformRight = maxH;
        this.curveValue = h << 8;
        this.groundY = 76;
        this.maxSpeed = 0;
        this.elapsed = 0L;
        this.eventTable[0] = (short) ((this.curveValue >> 8) - 11);
        this.eventTable[4] = (short) ((this.curveValue >> 8) + 11);
        this.endNanos = -1L;
    }

    /**
     * Only on difficulty 3, for player types 61 and 62 standing at y=86. It is a hit when the
     * player is inside the travel range but more than 2 px past an edge: with centre 100, edges 89
     * and 111, so a hit is at or below x 87 or at or above x 113.
     */
    private boolean isPlayerHit(int direction) {
        if (this.difficulty != 3) {
            return false;
        }
        if (this.player.y >> 8 == 86 && (this.player.state == 61 || this.player.state == 62)) {
            if ((this.platformLeft - 11) << 8 >= this.player.x) {
                return false;
            }
            if ((this.platformRight + 11) << 8 <= this.player.x) {
                return false;
            }
            int margin = 2;
            if ((this.eventTable[0] - margin) << 8 >= this.player.x) {
                return true;
            }
            if ((this.eventTable[4] + margin) << 8 <= this.player.x) {
                return true;
            }
            return false;
        }
        return false;
    }

    private void updateScroll(int seconds) {
        if (this.endNanos < 0L) {
            this.endNanos = seconds;
        }
        // Backward steps and jumps over 500 count as no time, and time only passes in game mode 5.
        int dSec = (int) (seconds - this.endNanos);
        if (dSec < 0) {
            dSec = 0;
        }
        if (dSec > 500) {
            dSec = 0;
        }
        if (this.gameMode != 5) {
            dSec = 0;
        }
        this.endNanos = seconds;
        int speed = dSec;
        this.elapsed += dSec;
        int prev = this.curveValue;
        boolean onPlatform = this.player.y >> 8 == 86 && (this.player.state == 61 || this.player.state == 62);
        // maxSpeed is a four-step cycle: 0 waits at platformLeft, 1 moves toward platformRight, 2
        // waits there, and 3 moves back. A wait ends after 8000 units, or at once when the player
        // standing on the platform's level has walked past its far end.
        switch (this.maxSpeed) {
            case 0: {
                if (onPlatform) {
                    if ((this.platformRight + 11) << 8 < this.player.x) {
                        this.maxSpeed++;
                    }
                } else if (this.elapsed > 8000L) {
                    this.maxSpeed++;
                }
                break;
            }
            case 1: {
                // speed << 4 is 1/16 px per unit: dSec 50 moves 800/256 = 3.125 px. On arrival the
                // position snaps to the end exactly.
                this.curveValue += speed << 4;
                if ((this.curveValue >> 8) >= this.platformRight) {
                    this.maxSpeed = 2;
                    this.curveValue = this.platformRight << 8;
                    this.elapsed = 0L;
                    this.flagD = false;
                }
                this.eventTable[0] = (short) ((this.curveValue >> 8) - 11);
                this.eventTable[4] = (short) ((this.curveValue >> 8) + 11);
                break;
            }
            case 2: {
                if (onPlatform) {
                    if ((this.platformLeft - 11) << 8 > this.player.x) {
                        this.maxSpeed++;
                    }
                } else if (this.elapsed > 8000L) {
                    this.maxSpeed++;
                }
                break;
            }
            case 3: {
                this.curveValue -= speed << 4;
                if ((this.curveValue >> 8) <= this.platformLeft) {
                    this.maxSpeed = 0;
                    this.curveValue = this.platformLeft << 8;
                    this.elapsed = 0L;
                    this.flagD = false;
                }
                this.eventTable[0] = (short) ((this.curveValue >> 8) - 11);
                this.eventTable[4] = (short) ((this.curveValue >> 8) + 11);
                break;
            }
        }
        // prev was taken before the move, so the player is carried by exactly this update's
        // displacement.
        if (this.flagD && this.player.y >> 8 < 103
                && (this.platformLeft - 11) << 8 <= this.player.x
                && (this.platformRight + 11) << 8 >= this.player.x) {
            this.player.x += this.curveValue - prev;
        }
    }

    private void drawHud(Graphics g) {
        // Drawn at the platform centre in pixels, at groundY.
        Sprite cursors = TextCache.getFrames(17)[0];
        cursors.draw(g, this.originX + (this.curveValue >> 8), this.originY + this.groundY, 0);
    }

}
