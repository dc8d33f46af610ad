/*
 * Checks that TextCache.wrapText splits text into lines no wider than a pixel limit measured on a
 * headless TestHost canvas, and breaks at newlines.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TextCacheTest {
    @Test
    void wrapKeepsEachLineWithinTheWidth() {
        TestHost host = TestHost.create();
        TextCache.initLineBreaks();
        String text = "The quick brown fox jumps over the lazy dog and back again";
        String[] lines = TextCache.wrapText(host, text, null, 60);
        assertTrue(lines.length > 2);
        for (String line : lines) assertTrue(host.getStringWidth(line) <= 60, line);
        // Joining with single spaces gives back the input, so wrapping drops only the spaces it
        // breaks at.
        assertEquals(text, String.join(" ", lines));
        // A newline forces a break and is not kept in either line.
        assertArrayEquals(new String[] {"ab", "cd"}, TextCache.wrapText(host, "ab\ncd", null, 60));
        // more lines than the first break buffer holds
        assertEquals(50, TextCache.wrapText(host, "ab ".repeat(50), null, 20).length);
    }
}
