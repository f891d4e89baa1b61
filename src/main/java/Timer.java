import java.util.Vector;

/**
 * A clock in ms that runs while registered and not paused, at speed (16.16, 65536 = 1.0, negative
 * runs backwards), and applies its transitions at each step.
 */
public final class Timer implements Ticker
{
    public int elapsed;
    public boolean paused;
    public int speed = 65536;
    public Vector transitions = new Vector();

    public void tick(int delta)
    {
        if(!this.paused)
        {
            // Scales in 64 bits so a large delta times speed does not overflow; for example delta
            // 20 at speed 32768 (0.5) adds 10.
            this.elapsed += (int) (((long) delta * this.speed) >> 16);

            this.sync(0, 0);
        }
    }

    /**
     * Transitions apply in list order, so a later one on the same label has the last word.
     */
    public void sync(int from, int to)
    {
        for(int i = 0; i < this.transitions.size(); i++)
        {
            ((Transition) this.transitions.elementAt(i)).apply(this.elapsed);
        }
    }
}
