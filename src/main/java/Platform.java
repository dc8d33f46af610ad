import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Sounds, vibration and platform requests. Where the host cannot load or play a sound, it is
 * skipped and the game runs on silently.
 */
final class Platform {
    private static MIDlet midlet;
    private static Display display;
    private static boolean soundOn, vibrationOn;
    private static Player[] players;
    private static Player playing;

    static void init(MIDlet m, GameCanvas view) {
        midlet = m;
        display = Display.getDisplay(m);
    }

    static void setSoundEnabled(boolean on) {
        soundOn = on;
        if (!on)
            stopSounds();
    }

    /** The vibration switch. */
    static void setVibrationEnabled(boolean on) {
        vibrationOn = on;
    }

    /** Vibrates for ms milliseconds. */
    static void playSfx(int ms) {
        if (vibrationOn)
            display.vibrate(ms);
    }

    /** Loads sound i from /res/snd/names[i].wav, once; a sound that fails to load stays silent. */
    static void loadSounds(String[] names, int count) {
        if (players != null)
            return;
        players = new Player[count];
        for (int i = 0; i < count; i++) {
            try {
                players[i] = Manager.createPlayer(Platform.class.getResourceAsStream("/res/snd/" + names[i] + ".wav"), "audio/x-wav");
                players[i].realize();
            } catch (Exception e) {
                players[i] = null;
            }
        }
    }

    /** Plays sound id loops times from its start, stopping the sound playing before. */
    static void playSfx(int id, int loops) {
        if (!soundOn || players == null || players[id] == null)
            return;
        stopSounds();
        try {
            playing = players[id];
            playing.setMediaTime(0);
            playing.setLoopCount(loops);
            playing.start();
        } catch (Exception e) {
        }
    }

    static void stopSounds() {
        if (playing != null) {
            try {
                playing.stop();
            } catch (Exception e) {
            }
            playing = null;
        }
    }

    /** Stops the sounds and frees what they hold; they load again when next played. */
    static void freeSounds() {
        stopSounds();
        if (players != null) {
            for (int i = 0; i < players.length; i++)
                if (players[i] != null)
                    players[i].deallocate();
        }
    }

    static void openUrl(String url) throws ConnectionNotFoundException {
        midlet.platformRequest(url);
    }
}
