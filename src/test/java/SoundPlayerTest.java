/*
 * Checks that pushLabels saves the current soft-key label pair and popLabels restores the pairs
 * last in, first out, including -1.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SoundPlayerTest {
    @Test
    void softKeyStackRestoresTheLabels() {
        // The labels are static, so the test resets them first.
        SoundPlayer.resetLabels();
        SoundPlayer.setLeftLabel(51);
        SoundPlayer.setRightLabel(-1);
        SoundPlayer.pushLabels();
        SoundPlayer.setLeftLabel(25);
        SoundPlayer.setRightLabel(28);
        SoundPlayer.pushLabels();
        SoundPlayer.setLeftLabel(24);
        SoundPlayer.setRightLabel(23);

        SoundPlayer.popLabels();
        assertEquals(25, SoundPlayer.left);
        assertEquals(28, SoundPlayer.right);
        SoundPlayer.popLabels();
        assertEquals(51, SoundPlayer.left);
        assertEquals(-1, SoundPlayer.right);
    }
}
