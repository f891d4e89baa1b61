import java.util.Vector;

/**
 * What the app shares with its screen: loading state, sound, key map and held keys, the clock, the
 * menu bar, the timer pool and the session.
 */
public final class GameContext
{
    public int loaded;
    public Announcer announcer = new Announcer();
    public short[] keyMap = new short[32];
    /**
     * keyMap and pressedKeys both have 32 entries, so a key index must be below 32.
     */
    public boolean[] pressedKeys = new boolean[32];
    public int pressedCount;
    public Timer clockTimer = new Timer();
    public Sprite menuBar;
    public Vector timerPool = new Vector();
    public Game game;
    public int features;
}
