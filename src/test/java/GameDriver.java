import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.util.JadProperties;

/**
 * The game as the host runs it: GameMidlet creates GameView and starts its loop on the headless
 * emulator. Keys go in through the canvas's key events; state and settings are read back by
 * reflection.
 */
class GameDriver implements AutoCloseable {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final GameMidlet midlet;
    final GameView view;

    /** Starts the game with these descriptor lines ("Key: value"). */
    GameDriver(String... descriptor) {
        TestHost.create();
        JadProperties jad = (JadProperties) get(MIDletBridge.getMicroEmulator(), "jad");
        jad.clear();
        for (String line : descriptor) {
            String[] kv = line.split(": ", 2);
            jad.getMainAttributes().putValue(kv[0], kv[1]);
        }
        try {
            field(SoundPlayer.class, "texts").set(null, null); // a start is a new process: no texts read yet
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        midlet = new GameMidlet();
        MIDletBridge.setCurrentMIDlet(midlet); // as the host does: the loop thread loads through it
        midlet.startApp();
        view = (GameView) get(midlet, "view");
    }

    /** Deletes the game's records: settings 0, scores 1, tokens 2. */
    static void clearStore() {
        for (int id = 0; id < 3; id++) {
            try {
                RecordStore.deleteRecordStore("r" + id);
            } catch (Exception e) {
            }
        }
    }

    /** Stops the loop; the language goes back to a new process's 0. */
    public void close() {
        view.stop();
        Selection.currentLanguage = 0;
    }

    int state() {
        return (Integer) get(view, "currentState");
    }

    MenuScreen menuScreen() {
        return (MenuScreen) get(view, "menuScreen");
    }

    PageBuffer savedSettings() {
        return (PageBuffer) get(view, "savedSettings");
    }

    static String[] lines(MenuScreen screen) {
        return (String[]) get(screen, "lines");
    }

    int key(int gameAction) {
        return view.getKeyCode(gameAction);
    }

    /** Each key pressed and released, then two frames for the game to take it. */
    void press(int... keyCodes) {
        for (int code : keyCodes) {
            view.keyPressed(code);
            view.keyReleased(code);
            frames(2);
        }
    }

    /** Waits until the loop has run n more frames, or has ended. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            int clock = (Integer) get(view, "clock");
            until(() -> (Integer) get(view, "clock") != clock || !running());
        }
    }

    boolean running() {
        return get(view, "thread") != null;
    }

    void until(BooleanSupplier condition) {
        for (int t = 0; !condition.getAsBoolean(); t += 5) {
            assertTrue(t < 10000, "timed out");
            sleep(5);
        }
    }

    /** From a start to the main menu list: English, sound on, past the title. */
    void toMenu() {
        until(() -> state() == 13 || state() == 4);
        if (state() == 13) {
            press(key(Canvas.FIRE));
            until(() -> state() == 4);
        }
        press(LEFT_SOFT); // sound on
        until(() -> state() == 1 && menuScreen().getScreenMode() == 1);
        press(key(Canvas.FIRE));
        until(() -> menuScreen().getScreenMode() == 3);
    }

    /** The text ids of the current list's entries, top to bottom; the cursor ends at the top. */
    List<Integer> entries() {
        List<Integer> ids = new ArrayList<>();
        for (int last = -1; menuScreen().getSelectedItem() != last; press(key(Canvas.DOWN)))
            ids.add(last = menuScreen().getSelectedItem());
        for (int i = 1; i < ids.size(); i++)
            press(key(Canvas.UP));
        return ids;
    }

    /** Moves the cursor down to the entry with text id text and selects it. */
    void select(int text) {
        until(() -> {
            if (menuScreen().getSelectedItem() == text) return true;
            press(key(Canvas.DOWN));
            return false;
        });
        press(key(Canvas.FIRE));
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError(name);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
