import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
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
    private final List<String> drawn = new ArrayList<>();

    PlayTest() {
        ((JadProperties) GameDriver.get(MIDletBridge.getMicroEmulator(), "jad")).clear();
        view = new GameView(host.midlet) {
            int getElapsedTicks() {
                return 100;
            }

            void drawString(Graphics g, String s, int x, int y, int anchor) {
                drawn.add(s);
                super.drawString(g, s, x, y, anchor);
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

    /** From a new start into the first stage. */
    private CutsceneCanvas play() {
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
        return (CutsceneCanvas) GameDriver.get(view, "scene");
    }

    private static void call(CutsceneCanvas scene, String method, Class<?>[] types, Object... args) throws Exception {
        Method m = CutsceneCanvas.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        m.invoke(scene, args);
    }

    @Test
    void anUnplayedGameLosesItsLivesAndEndsInTheScoreTable() {
        CutsceneCanvas scene = play();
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

    @Test
    void theCarStaysOnTheFieldTheBonusIsNamedAndTheSpriteListGrows() throws Exception {
        CutsceneCanvas scene = play();
        for (int i = 0; i < 100 && scene.getMode() != 5; i++)
            tick();
        // a car that has walked past the left edge is put back inside it, facing right
        Sprite2 car = (Sprite2) GameDriver.get(scene, "carSprite");
        car.x = -512;
        car.facingLeft = true;
        car.state = 1;
        call(scene, "updateCar", new Class<?>[] {int.class}, 0);
        assertEquals(1280, car.x);
        assertFalse(car.facingLeft);

        // the bonus stage cleared with time left: its result names the bonus
        GameDriver.field(CutsceneCanvas.class, "birdScript").set(scene, null);
        GameDriver.field(CutsceneCanvas.class, "actionCounter").set(scene, scene.itemsRequired);
        GameDriver.field(CutsceneCanvas.class, "bonusScore").set(scene, 5000);
        drawn.clear();
        call(scene, "drawLevelResult", new Class<?>[] {Graphics.class, int.class}, screen, 0);
        assertTrue(drawn.containsAll(List.of("Stage clear!", "Bonus: 5000(")), drawn.toString());

        // the sprite list grows past the twenty it starts with
        Class<?>[] six = {int.class, int.class, int.class, int.class, int.class, int.class};
        for (int i = 0; i < 20; i++)
            call(scene, "addSprite", six, 0, 0, 0, 0, 0, 15);
        assertTrue((Integer) GameDriver.get(scene, "spriteCount") >= 20);
    }
}
