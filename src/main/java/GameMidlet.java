import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows GameView and runs its loop; pause and destroy hand on to the canvas.
 */
public class GameMidlet extends MIDlet {
    private GameView view;

    protected void startApp() {
        if (view == null) {
            view = new GameView(this);
            Display.getDisplay(this).setCurrent(view);
            view.start();
        } else
            view.event(2);
    }

    protected void pauseApp() {
        view.event(1);
    }

    public void destroyApp(boolean unconditional) {
        view.stop();
        notifyDestroyed();
    }
}
