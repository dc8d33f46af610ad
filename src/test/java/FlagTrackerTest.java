/*
 * Tests how FlagTracker turns TestHost key events into per-frame flags. frame() runs one game
 * frame: it invalidates the tracker, latches the host's pending keys, then processes them, in that
 * order. A pressed flag lasts a single frame while a held flag lasts until release, and game
 * actions and digits set their own flags.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.Test;

class FlagTrackerTest {
    private final TestHost host = TestHost.create();
    private final FlagTracker flags = new FlagTracker(host);

    private void frame() {
        flags.invalidate();
        host.latchKeys();
        flags.processKeys();
    }

    @Test
    void aPressIsDoneOnceAndSetWhileHeld() {
        host.keyPressed(-6);
        frame();
        assertTrue(flags.isPressed(4194304));
        assertTrue(flags.isHeld(4194304));
        frame();
        assertFalse(flags.isPressed(4194304));
        assertTrue(flags.isHeld(4194304));
        host.keyReleased(-6);
        frame();
        assertFalse(flags.isHeld(4194304));
    }

    @Test
    void gameActionsAndDigitsMapToTheirBits() {
        host.keyPressed(host.getKeyCode(Canvas.UP));
        // The key is released before the frame, yet the latched press still shows.
        host.keyReleased(host.getKeyCode(Canvas.UP));
        host.keyPressed('5');
        frame();
        assertTrue(flags.isPressed(131072) && flags.isPressed(1024));
        assertTrue(flags.canProceed());
        host.keyPressed(-8);
        frame();
        assertFalse(flags.canProceed());
        assertTrue(flags.isPressed(16777216));
    }
}
