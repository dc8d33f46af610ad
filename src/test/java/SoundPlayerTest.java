import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SoundPlayerTest {
    @Test
    void softKeyStackRestoresTheLabels() {
        SoundPlayer.stopAll();
        SoundPlayer.setMusicTrack(51);
        SoundPlayer.setStepTrack(-1);
        SoundPlayer.startMusic();
        SoundPlayer.setMusicTrack(25);
        SoundPlayer.setStepTrack(28);
        SoundPlayer.startMusic();
        SoundPlayer.setMusicTrack(24);
        SoundPlayer.setStepTrack(23);

        SoundPlayer.stopMusic();
        assertEquals(25, SoundPlayer.left);
        assertEquals(28, SoundPlayer.right);
        SoundPlayer.stopMusic();
        assertEquals(51, SoundPlayer.left);
        assertEquals(-1, SoundPlayer.right);
    }
}
