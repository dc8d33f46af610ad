/*
 * Checks that the comic screen fetches a comic from a local HTTP server, paints it and moves the
 * token counters, and that a failed fetch shows a message and leaves the counters alone. open()
 * points the view's comic URL at the given port and prepares the sound player, session, menu
 * sprites and tokens before it builds the screen. run() then steps the screen in 20 ms updates, as
 * the game loop would.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.Test;

/** The comic screen fetching comics over HTTP, from the stand-in in stubs/ on 127.0.0.1. */
class ComicScreenTest {
    private final GameView view = new GameView(TestHost.create().midlet);
    private final StoredArray tokens = new StoredArray(view);

    /** "Get a comic" with one token earned and none spent, as the menu opens it. */
    private MenuScreen open(int port) {
        // The extras flag and the session singleton are static, so open() sets them again for each
        // test.
        GameCanvas.extrasEnabled = true;
        // The port comes from the caller, so each run reaches only the server it started; the
        // query ends in an empty id= parameter.
        view.comicUrl = "http://127.0.0.1:" + port + "/comic?fn=getcomic&type=png&size=medium&id=";
        SoundPlayer.init(view);
        Session.getInstance().attach(view);
        MenuScreen.preloadSprites(view);
        tokens.readTokens();
        tokens.setValue(0, 1);
        tokens.setValue(1, 0);
        // Counter 4 starts at 0 so that run() can wait for it to change.
        tokens.setValue(4, 0);
        view.comicScreen = MenuScreen.createComicScreen(view, tokens, new FlagTracker(view), 37, false);
        return view.comicScreen;
    }

    /** Steps the screen as GameView does until done, for at most 10 s. */
    private static void run(MenuScreen screen, BooleanSupplier done) throws InterruptedException {
        // Steps of 20 up to 10000 give at most 500 updates; the condition is checked first, so a
        // screen that is already done gets no update.
        for (int t = 0; t < 10000 && !done.getAsBoolean(); t += 20) {
            screen.update(20);
            Thread.sleep(20);
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port, and the socket closes on return so the server
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void comicArrivesIsShownAndSpendsAToken() throws Exception {
        int port = freePort();
        // Runs the server as a single-file source program on this test's own JDK, with the port as
        // its argument; stderr is merged so readLine sees any output.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ComicServer.java",
            String.valueOf(port)).redirectErrorStream(true).start();
        try {
            // Blocks until the first line, so the screen's request cannot arrive before the server
            // accepts connections.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); // printed once it listens
            MenuScreen screen = open(port);
            run(screen, () -> tokens.getValue(4) == 1);
            assertEquals(1, tokens.getValue(4));
            assertEquals(1, tokens.getValue(1));

            Image frame = Image.createImage(176, 208);
            screen.paint(frame.getGraphics(), 176, 208);
            int[] pixel = new int[1];
            // Reads one ARGB pixel at (10, 40) of the painted 176x208 frame.
            frame.getRGB(pixel, 0, 1, 10, 40, 1, 1);
            // the stand-in's flat colour for comic 1
            assertEquals(Color.getHSBColor(0.13f, 0.6f, 0.9f).getRGB(), pixel[0]);
        } finally {
            server.destroy();
        }
    }

    @Test
    void failedDownloadShowsTheMessageAndSpendsNothing() throws Exception {
        // freePort has already closed its socket, so the connection is refused.
        MenuScreen screen = open(freePort()); // nothing listens there
        // The screen keeps its text in a private field, which is read by reflection.
        Field lines = MenuScreen.class.getDeclaredField("lines");
        lines.setAccessible(true);
        run(screen, () -> {
            try {
                return "Download failed".equals(((String[]) lines.get(screen))[0]);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("Download failed", ((String[]) lines.get(screen))[0]);
        // Neither counter moves when the download fails.
        assertEquals(0, tokens.getValue(1));
        assertEquals(0, tokens.getValue(4));
    }
}
