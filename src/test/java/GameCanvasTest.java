/*
 * Tests TestHost's storage, resources and loop. Records are stored and read back through
 * TextCache, string tables are loaded per language, and sprites are cut from frame records. The
 * timed loop is started, hidden and shown, then stopped.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class GameCanvasTest {
    private final TestHost host = TestHost.create();

    @Test
    void recordIsSavedAndReadBack() {
        assertNull(host.loadBytes(77));
        assertTrue(TextCache.storeIntArray(77, new int[] {5, -2}, host));
        assertTrue(TextCache.storeIntArray(77, new int[] {6, -3}, host));
        // The second store replaces the first, and a load of length 3 pads the missing slot with
        // 0.
        assertArrayEquals(new int[] {6, -3, 0}, TextCache.loadIntArray(77, 3, false, host));
    }

    @Test
    void stringTableIsReadByIdInTheCurrentLanguage() {
        host.loadStringTable(7);
        assertEquals("one", host.getString(1));
        // Id 2 reads as an empty string, while table 8 gives null.
        assertEquals("", host.getString(2));
        assertEquals("three", host.getString(3));
        Selection.currentLanguage = 1;
        // getString uses the table as loaded, so the German strings stay after the language is set
        // back to 0.
        host.loadStringTable(7);
        Selection.currentLanguage = 0;
        assertEquals("eins", host.getString(1));
        host.loadStringTable(8);
        assertNull(host.getString(1));
    }

    @Test
    void spritesAreCutByTheFrameRecords() {
        Sprite[] frames = host.getSprites(7);
        assertEquals(2, frames.length);
        assertEquals(-2, frames[1].drawOffsetX);
        assertEquals(4, frames[1].imageX);
        assertEquals(4, frames[1].width);
        assertEquals(-300, frames[1].boundsY);
        assertNull(host.getSprites(8));
    }

    @Test
    void loopTicksBetweenStartAndExit() throws InterruptedException {
        host.setFrameTime(10);
        host.setMaxElapsed(100);
        host.start();
        while (host.ticks < 3) Thread.sleep(5);
        host.hideNotify();
        host.showNotify();
        host.stop();
        // The first 50 ms lets the loop thread end; the unchanged count 50 ms later shows that no
        // tick ran after stop.
        Thread.sleep(50);
        int ticks = host.ticks;
        Thread.sleep(50);
        assertEquals(ticks, host.ticks);
        assertEquals(List.of(0, 1, 2, 5, 3), host.events);
        assertTrue(host.getElapsedTicks() <= 100);
    }
}
