/*
 * Draws one frame cut from a shared image, placed by offsets from an anchor point and optionally
 * mirrored or rotated by a flip code. With flip 0 the frame is clipped straight out of the image;
 * any other code copies the frame's pixels with getRGB, reorders them with the private flip and
 * rotate helpers, and draws them with drawRGB. Every draw path saves the Graphics clip and
 * restores it before returning, so callers keep their own clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    Image image;

    public short drawOffsetX;
    public short drawOffsetY;

    public short width;
    public short height;

    public short anchorX;
    public short anchorY;

    public short boundsX;
    public short boundsY;

    short imageX;
    short imageY;

    Sprite(Image img) {
        image = img;
    }

    /**
     * p holds ten shorts in this order: draw offset x and y, source x and y in the image, width,
     * height, anchor x and y, bounds x and y.
     */
    final void setParams(short[] p) {
        drawOffsetX = p[0];
        drawOffsetY = p[1];
        imageX = p[2];
        imageY = p[3];
        width = p[4];
        height = p[5];
        anchorX = p[6];
        anchorY = p[7];
        boundsX = p[8];
        boundsY = p[9];
    }

    public void draw(Graphics g, int x, int y, int flip) {
        // Bit 2 of flip mirrors the frame about the anchor horizontally and bit 1 vertically: with
        // drawOffsetX -4 and width 10, a mirrored frame starts at x - 6 instead of x - 4. getDrawX
        // and getDrawY compute the same offsets.
        int left = x + ((flip & 2) != 0 ? -(drawOffsetX + width) : drawOffsetX);
        int top = y + ((flip & 1) != 0 ? -(drawOffsetY + height) : drawOffsetY);

        // This path skips the pixel copy: it clips to the frame and draws the whole image shifted
        // back by imageX and imageY, anchored top-left.
        if (flip == 0) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            g.clipRect(left, top, width, height);
            g.drawImage(image, left - imageX, top - imageY, Graphics.TOP | Graphics.LEFT);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            return;
        }

        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.clipRect(left, top, width, height);

        short curW = width;
        short curH = height;
        int[] rgb = new int[curW * curH];
        // curW and curH track the buffer's shape; the rotations below return a new transposed
        // array and swap them.
        image.getRGB(rgb, 0, curW, imageX, imageY, curW, curH);

        // Flip codes 1 to 7 each pick a transform; any other nonzero code draws the copied pixels
        // unchanged.
        if (flip == 5) {
            rgb = rotateClockwise(rgb, curW, curH);
            short tmp = curW; curW = curH; curH = tmp;
        } else if (flip == 3) {
            flipVertical(rgb, curW, curH);
        } else if (flip == 6) {
            rgb = rotateCounterClockwise(rgb, curW, curH);
            short tmp = curW; curW = curH; curH = tmp;
        } else if (flip == 2) {
            flipHorizontal(rgb, curW, curH);
        } else if (flip == 7) {
            flipHorizontal(rgb, curW, curH);
            rgb = rotateClockwise(rgb, curW, curH);
            short tmp = curW; curW = curH; curH = tmp;
        } else if (flip == 1) {
            flipHorizontal(rgb, curW, curH);
            flipVertical(rgb, curW, curH);
        } else if (flip == 4) {
            flipHorizontal(rgb, curW, curH);
            rgb = rotateCounterClockwise(rgb, curW, curH);
            short tmp = curW; curW = curH; curH = tmp;
        }

        if (rgb != null) {
            try {
                // processAlpha is true, so transparent pixels in the buffer stay transparent.
                g.drawRGB(rgb, 0, curW, left, top, curW, curH, true);
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("flip ").append(flip).append(" ").append(ex).toString());
            }
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    public void draw(Graphics g, int x, int y, int flip, int ox, int oy, int ow, int oh) {
        // All four trims zero means no extra clipping, so the plain draw is used.
        if (ox == 0 && oy == 0 && ow == 0 && oh == 0) {
            draw(g, x, y, flip);
            return;
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // Narrows the clip by ox and oy from the left and top and by ow and oh from the right and
        // bottom, with the sides swapped when mirrored; the inner draw's clipRect intersects this,
        // so both limits apply. With width 20, ox 2, ow 3 and no mirroring, the visible strip is
        // 15 pixels wide starting 2 in.
        g.clipRect(
            x + getDrawX(flip) + ((flip & 2) != 0 ? ow : ox),
            y + getDrawY(flip) + ((flip & 1) != 0 ? oh : oy),
            width - (ox + ow),
            height - (oy + oh)
        );
        draw(g, x, y, flip);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    public int getDrawX(int flip) {
        if ((flip & 2) == 0) return drawOffsetX;
        return -(drawOffsetX + width);
    }

    public int getDrawY(int flip) {
        if ((flip & 1) == 0) return drawOffsetY;
        return -(drawOffsetY + height);
    }

    /**
     * Returns the unrotated width whatever flip is.
     */
    public int getWidth(int flip) {
        return width;
    }

    public int getHeight(int flip) {
        return height;
    }

    private void flipHorizontal(int[] buf, int w, int h) {
        for (int row = 0; row < h; row++)
            for (int col = 0; col < w / 2; col++) {
                // Swaps columns col and w-1-col within each row; for odd w the middle column stays
                // put.
                int tmp = buf[row * w + (w - 1 - col)];
                buf[row * w + (w - 1 - col)] = buf[row * w + col];
                buf[row * w + col] = tmp;
            }
    }

    private int[] rotateClockwise(int[] buf, int w, int h) {
        int[] out = new int[w * h];
        for (int row = 0; row < h; row++)
            for (int col = 0; col < w; col++)
                out[h - 1 - row + col * h] = buf[row * w + col];
        return out;
    }

    private void flipVertical(int[] buf, int w, int h) {
        int tmp = 0;
        // Swaps element i with element w*h-1-i up to the middle, which reverses the whole buffer,
        // so both row order and the order within each row are reversed.
        for (int i = 0, j = w * h - 1; i < w * h >> 1; i++, j--) {
            tmp = buf[i];
            buf[i] = buf[j];
            buf[j] = tmp;
        }
    }

    private int[] rotateCounterClockwise(int[] buf, int w, int h) {
        int[] out = new int[w * h];
        for (int row = 0; row < h; row++)
            for (int col = 0; col < w; col++)
                out[(w - 1 - col) * h + row] = buf[row * w + col];
        return out;
    }
}
