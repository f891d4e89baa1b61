import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the falling-block game: the context, a session in the mode named by the JAD property
 * Race-Mode (0..5, 0 by default) and its screen on a canvas loop.
 */
public final class RaceMIDlet extends MIDlet
{
    public GameContext context;
    public RaceCanvas canvas;

    protected void startApp()
    {
        // startApp runs again after a pause. An existing canvas is just shown again, so no second
        // loop thread starts.
        if(this.canvas != null)
        {
            Display.getDisplay(this).setCurrent(this.canvas);

            return;
        }

        Game.app = this;

        if(Player2.root == null) { Player2.root = new Player2(30); }

        String mode = this.getAppProperty("Race-Mode");

        this.context = new GameContext();
        this.context.menuBar = new Sprite(0);
        // A Race-Mode value that is not a number makes Integer.parseInt throw. Surrounding spaces
        // are allowed.
        this.context.game = Game.newSession(mode == null ? 0 : Integer.parseInt(mode.trim()), System.currentTimeMillis());
        // Set before the screen exists, so advanceIntro sees the context as loaded.
        this.context.loaded = 1;

        this.canvas = new RaceCanvas(this, new RaceScreen((byte) 0, this.context.game));

        Display.getDisplay(this).setCurrent(this.canvas);

        new Thread(this.canvas).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        if(this.canvas != null) { this.canvas.running = false; }
    }
}
