import javax.microedition.lcdui.Graphics;

/**
 * A positioned actor of the game-play class. x, y, startX and startY are 8.8 fixed point; the
 * boxes are whole pixels relative to the position, mirrored about x when facingLeft is set. The
 * frames come from sprite cache slot slot.
 */
public final class Sprite2 {
    int x;
    int y;
    int frame;
    boolean facingLeft;
    int state;
    int startTime;
    int stateElapsed;
    int startX;
    int startY;
    int boxLeft;
    int boxTop;
    int boxRight;
    int boxBottom;
    int altLeft;
    int altTop;
    int altRight;
    int altBottom;
    int margin;
    int height;
    int frameIndexB;
    int offsetX;
    int offsetY;
    private int slot;

    public Sprite2(int slot) {
        this.slot = slot;
    }

    public final void reset() {
        this.startTime = 0;
        this.stateElapsed = 0;
        this.frameIndexB = 0;
        this.frame = 0;
        this.facingLeft = false;
        this.state = 0;
    }

    /**
     * Selects the sprite cache slot the frames are taken from.
     */
    public final void setCacheSlot(int slot) {
        this.slot = slot;
    }

    /**
     * key, the resource key of the slot, is not kept.
     */
    public final void init(int startTime, int startX, int startY, int frameIndexB, int x, int y, int frame, int state, int slot, int key) {
        this.startTime = startTime;
        this.startX = startX;
        this.startY = startY;
        this.frameIndexB = frameIndexB;
        this.x = x;
        this.y = y;
        this.frame = frame;
        this.state = state;
        this.slot = slot;
    }

    /**
     * Copies position, animation values and both boxes.
     */
    public final void copyFrom(Sprite2 other) {
        this.startTime = other.startTime;
        this.stateElapsed = other.stateElapsed;
        this.startX = other.startX;
        this.startY = other.startY;
        this.frameIndexB = other.frameIndexB;
        this.x = other.x;
        this.y = other.y;
        this.frame = other.frame;
        this.facingLeft = other.facingLeft;
        this.state = other.state;
        this.boxLeft = other.boxLeft;
        this.boxTop = other.boxTop;
        this.boxRight = other.boxRight;
        this.boxBottom = other.boxBottom;
        this.altLeft = other.altLeft;
        this.altTop = other.altTop;
        this.altRight = other.altRight;
        this.altBottom = other.altBottom;
        this.slot = other.slot;
    }

    public final Sprite[] frames() {
        return TextCache.getFrames(this.slot);
    }

    public final void draw(Graphics g) {
        draw(g, this.frame, this.x, this.y, this.facingLeft);
    }

    // Positions are 8.8 fixed point.
    public final void draw(Graphics g, int frame, int x, int y, boolean mirror) {
        Sprite[] frames = TextCache.getFrames(this.slot);
        if (frame >= frames.length) {
            return;
        }
        frames[frame].draw(g, x >> 8, y >> 8, mirror ? 2 : 0);
    }

    /**
     * Body box against other's body box, this box mirrored by facing.
     */
    public final boolean intersects(Sprite2 other) {
        return intersects(other, this.boxTop, this.boxLeft, this.boxBottom, this.boxRight, true);
    }

    /**
     * Body box against other's body box; facing does not mirror this box.
     */
    public final boolean collidesWith(Sprite2 other) {
        return intersects(other, this.boxTop, this.boxLeft, this.boxBottom, this.boxRight, false);
    }

    /**
     * Attack box, mirrored by facing, against other's body box.
     */
    public final boolean touches(Sprite2 other) {
        return intersects(other, this.altTop, this.altLeft, this.altBottom, this.altRight, true);
    }

    /**
     * Attack box, not mirrored, against other's body box.
     */
    public final boolean hits(Sprite2 other) {
        return intersects(other, this.altTop, this.altLeft, this.altBottom, this.altRight, false);
    }

    /**
     * Whether the point lies inside the body box; a point exactly on an edge is outside.
     */
    public final boolean contains(int px, int py) {
        return contains(px, py, this.boxTop, this.boxLeft, this.boxBottom, this.boxRight);
    }

    /**
     * Whether the point lies inside the attack box.
     */
    public final boolean overlaps(int px, int py) {
        return contains(px, py, this.altTop, this.altLeft, this.altBottom, this.altRight);
    }

    private boolean contains(int px, int py, int top, int left, int bottom, int right) {
        return overlaps(top, left, bottom, right, true, px, py, px, py);
    }

    /**
     * Separating-axis test on the two boxes in whole pixels; boxes that only share an edge do not
     * intersect. other's box is always mirrored by its facing.
     */
    private boolean intersects(Sprite2 other, int top, int left, int bottom, int right, boolean mirror) {
        int otherX = other.x >> 8;
        int otherY = other.y >> 8;
        int otherLeft = other.facingLeft ? -other.boxRight : other.boxLeft;
        int otherRight = other.facingLeft ? -other.boxLeft : other.boxRight;
        return overlaps(top, left, bottom, right, mirror,
            otherX + otherLeft, otherY + other.boxTop, otherX + otherRight, otherY + other.boxBottom);
    }

    /**
     * Body box against a screen rectangle; touching edges do not count as overlap.
     */
    public final boolean isVisibleIn(boolean mirror, int rx, int ry, int rw, int rh) {
        return overlaps(this.boxTop, this.boxLeft, this.boxBottom, this.boxRight, mirror, rx, ry, rx + rw, ry + rh);
    }

    /**
     * The given box, mirrored by facing when mirror is set, against the rectangle x0..x1, y0..y1
     * in whole pixels; only a strict overlap counts.
     */
    private boolean overlaps(int top, int left, int bottom, int right, boolean mirror, int x0, int y0, int x1, int y1) {
        int x = this.x >> 8;
        int y = this.y >> 8;
        if (this.facingLeft && mirror) {
            int swap = left;
            left = -right;
            right = -swap;
        }
        return x + left < x1 && x + right > x0 && y + top < y1 && y + bottom > y0;
    }

    /**
     * Outlines the given box in red and marks its top-left corner with one cyan pixel.
     */
    public final void drawBox(Graphics g, int top, int left, int bottom, int right, boolean mirror) {
        int x = this.x >> 8;
        int y = this.y >> 8;
        if (this.facingLeft && mirror) {
            int swap = left;
            left = -right;
            right = -swap;
        }
        int x0 = x + left;
        int x1 = x + right;
        int y0 = y + top;
        int y1 = y + bottom;
        g.setColor(16711680);
        g.drawLine(x0, y0, x1, y0);
        g.drawLine(x0, y1, x1, y1);
        g.drawLine(x0, y0, x0, y1);
        g.drawLine(x1, y0, x1, y1);
        g.setColor(65535);
        g.drawLine(x0, y0, x0, y0);
    }
}
