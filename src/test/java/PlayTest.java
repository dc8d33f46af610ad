import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.JadProperties;

/**
 * A game played through GameView as its loop runs it, but on a clock that moves 100 ms a tick, so
 * a whole game takes a moment: event 0, then ticks each followed by a paint, and keys.
 */
class PlayTest {
    private final TestHost host = TestHost.create();
    private final GameView view;
    private final Graphics screen = Image.createImage(176, 208).getGraphics();

    PlayTest() {
        ((JadProperties) GameDriver.get(MIDletBridge.getMicroEmulator(), "jad")).clear();
        view = new GameView(host.midlet) {
            int getElapsedTicks() {
                return 100;
            }
        };
    }

    private int state() {
        return (Integer) GameDriver.get(view, "currentState");
    }

    private void tick() {
        view.tick();
        view.paint(screen);
    }

    @Test
    void anUnplayedGameLosesItsLivesAndEndsInTheScoreTable() {
        GameDriver.clearStore();
        view.handleEvent(0);
        // '5' now and then: English, sound on, past the title, then Play and Start
        for (int i = 0; i < 600 && state() != 2; i++) {
            if (i % 10 == 0)
                view.keyPressed('5');
            tick();
            view.keyReleased('5');
        }
        assertEquals(2, state());

        CutsceneCanvas scene = (CutsceneCanvas) GameDriver.get(view, "scene");
        int first = -1, lives = -1, shortest = 9999, run = 0;
        for (int i = 0; i < 4000 && state() == 2; i++) {
            tick();
            if (scene.getMode() == 5) {
                lives = scene.statsTable.getValue(3);
                if (first < 0)
                    first = lives;
                run++;
            } else if (run > 0) {
                shortest = Math.min(shortest, run);
                run = 0;
            }
        }
        assertEquals(4, first);
        assertEquals(0, lives);
        // each life is played a while before the enemy or a dropped item takes it
        assertTrue(shortest > 20, "shortest life " + shortest + " ticks");
        // game over: the result screen, and the game in the score table
        assertEquals(9, state());
        assertEquals(11, scene.getMode());
        HighScoreTable.open();
        assertEquals(1, HighScoreTable.size());
        assertEquals(1, HighScoreTable.get(0, 4));
        HighScoreTable.close();
    }
}
