import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

/** The game started as the host starts it: through the MIDlet, up to the logo. */
class StartTest {
    @Test
    void midletShowsGameViewAndReachesTheLogo() throws Exception {
        TestHost.create(); // the headless emulator
        GameMidlet midlet = new GameMidlet();
        midlet.startApp();

        Field viewField = GameMidlet.class.getDeclaredField("view");
        viewField.setAccessible(true);
        GameView view = (GameView) viewField.get(midlet);
        Field state = GameView.class.getDeclaredField("currentState");
        state.setAccessible(true);
        for (int t = 0; t < 10000 && state.getInt(view) != -1; t += 20)
            Thread.sleep(20);
        assertEquals(-1, state.getInt(view)); // STATE_LOGO
        view.stop();
    }
}
