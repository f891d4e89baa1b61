/**
 * Anything the frame loop advances while it is registered (Game.registerTimer).
 */
public interface Ticker
{
    /**
     * Timer reads delta as the ms passed since the previous call.
     */
    void tick(int delta);
}
