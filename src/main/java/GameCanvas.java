import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's framework canvas: it runs its own loop thread that calls tick() and repaints, passes
 * lifecycle events to handleEvent, keeps key state under the key ids FlagTracker reads, and loads
 * resources, strings and records by id.
 */
public abstract class GameCanvas extends Canvas implements GameBase, Runnable {
    /** Set from the descriptor's Comic-URL; gates the token and comic features. */
    static boolean extrasEnabled;

    MIDlet midlet;

    private final Object lock = new Object();
    private Thread thread;
    private int frameTime, maxElapsed, elapsed;

    // Key bits are 1 << key id. down follows the key events, hits gathers presses between frames,
    // held and pressed are the state latched by latchKeys.
    private int down, hits, held, pressed;

    private String[] strings;
    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    abstract void tick();

    /**
     * Codes: 0 before the first tick, 1 hidden, 2 shown, 4 size changed, 5 re-apply audio, 3 exit.
     * Exit ends the loop after the current frame.
     */
    public void handleEvent(int type) {
        if (type == 3) thread = null;
    }

    /** Sends event 0 and starts the loop thread. */
    public void start() {
        handleEvent(0);
        thread = new Thread(this);
        thread.start();
    }

    /** Sends event 3, which ends the loop. */
    public void stop() {
        event(3);
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (thread == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            elapsed = (int)Math.min(now - last, maxElapsed);
            last = now;
            synchronized (lock) {
                tick();
            }
            repaint();
            serviceRepaints();
            long wait = now + frameTime - System.currentTimeMillis();
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    // Events reach the game only while the loop runs, and never in the middle of a tick.
    void event(int type) {
        synchronized (lock) {
            if (thread != null) handleEvent(type);
        }
    }

    protected void hideNotify() {
        event(1);
    }

    protected void showNotify() {
        event(2);
        event(5);
    }

    protected void sizeChanged(int w, int h) {
        event(4);
    }

    /** Shortest time of one frame, in ms. */
    void setFrameTime(int ms) {
        frameTime = ms;
    }

    /** Longest time one tick is told has passed, in ms. */
    void setMaxElapsed(int ms) {
        maxElapsed = ms;
    }

    int getElapsedTicks() {
        return elapsed;
    }

    // Digits give ids 16-25, the soft keys 27 (left) and 29 (right), clear 4, '*' 10 (sound),
    // '#' 3 (vibration); other keys their game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8).
    private int keyBit(int keyCode) {
        int id;
        if (keyCode >= '0' && keyCode <= '9') id = keyCode - '0' + 16;
        else if (keyCode == -6) id = 27;
        else if (keyCode == -7) id = 29;
        else if (keyCode == -8) id = 4;
        else if (keyCode == '*') id = 10;
        else if (keyCode == '#') id = 3;
        else id = getGameAction(keyCode);
        return id > 0 ? 1 << id : 0;
    }

    protected void keyPressed(int keyCode) {
        synchronized (lock) {
            down |= keyBit(keyCode);
            hits |= keyBit(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (lock) {
            down &= ~keyBit(keyCode);
        }
    }

    /**
     * Latches the keys for the next step: a key pressed since the last call counts as pressed and
     * as held, even when it was released again before this call.
     */
    void latchKeys() {
        synchronized (lock) {
            pressed = hits;
            held = down | hits;
            hits = 0;
        }
    }

    /** True when the key was pressed since the frame before. */
    boolean wasKeyPressed(byte key) {
        return (pressed & (1 << key)) != 0;
    }

    /** True while the key is held. */
    boolean isKeyHeld(byte key) {
        return (held & (1 << key)) != 0;
    }

    /** True when any key was pressed since the frame before. */
    boolean anyKeyPressed() {
        return pressed != 0;
    }

    /** Forgets every key, held ones included, until they are pressed again. */
    void resetKeys() {
        synchronized (lock) {
            down = hits = held = pressed = 0;
        }
    }

    private byte[] read(String name) {
        InputStream in = getClass().getResourceAsStream("/res/" + name);
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    byte[] loadResource(int id) {
        return read(Integer.toString(id));
    }

    DataInputStream openStream(int id) {
        byte[] data = loadResource(id);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Each resource id is its own file, read on demand, so no chunk stays cached to drop. */
    void unloadChunk(int chunk) {
    }

    /**
     * The frames of sprite set id: image id.png cut by the 10-short records of id.frm, or one frame
     * of the whole image when there is no .frm.
     */
    Sprite[] getSprites(int id) {
        Image image;
        try {
            image = Image.createImage("/res/" + id + ".png");
        } catch (IOException e) {
            return null;
        }
        byte[] records = read(id + ".frm");
        Sprite[] frames = new Sprite[records == null ? 1 : records.length / 20];
        short[] params = new short[10];
        params[4] = (short)image.getWidth();
        params[5] = (short)image.getHeight();
        for (int i = 0; i < frames.length; i++) {
            for (int k = 0; records != null && k < 10; k++)
                params[k] = (short)((records[i * 20 + k * 2] << 8) | (records[i * 20 + k * 2 + 1] & 255));
            frames[i] = new Sprite(image);
            frames[i].setParams(params);
        }
        return frames;
    }

    /** Reads string table id in the language Selection.currentLanguage names; none when missing. */
    void loadStringTable(int table) {
        strings = null;
        byte[] data = read(table + "." + Selection.currentLanguage + ".txt");
        if (data == null) return;
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (IOException e) {
            return;
        }
        int count = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) count++;
        strings = new String[count];
        int start = 0;
        for (int k = 0; k < count; k++) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            strings[k] = text.substring(start, end);
            start = end + 1;
        }
    }

    /** String i of the table loadStringTable read, or null when there is none. */
    String getString(int i) {
        return strings == null || i >= strings.length ? null : strings[i];
    }

    byte[] loadBytes(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("r" + id, false);
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    boolean saveBytes(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("r" + id, true);
            try {
                if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
                else store.setRecord(1, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    void reportError(int code) {
        System.out.println("resource error " + code);
    }

    static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // The bitmap-font art is missing: all text is drawn with one platform font. The art gave each
    // font its colour; textColor stands for it: dark by default, set by Session per font, and
    // light on a dark background.
    int textColor;

    void setFont(Sprite[] font) {
        textColor = 0;
    }

    void setAlign(int style) {
    }

    void setBackground(int rgb) {
        textColor = ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) < 384 ? 0xffffff : 0;
    }

    int getFontHeight() {
        return font.getHeight();
    }

    int charWidth(char ch) {
        return font.charWidth(ch);
    }

    int getStringWidth(String s) {
        return font.stringWidth(s);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setColor(textColor);
        g.setFont(font);
        g.drawString(s, x, y, anchor);
    }

    void drawCentered(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    void drawSubstring(Graphics g, String s, int off, int len, int x, int y, int anchor) {
        g.setColor(textColor);
        g.setFont(font);
        g.drawSubstring(s, off, len, x, y, anchor);
    }

    void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    void resetClip(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
    }
}
