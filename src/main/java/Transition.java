/**
 * Slides a label in from the left edge to where it stands, over the given time.
 */
public final class Transition
{
    public Animation target;
    public Easing easing;
    public int duration;
    public short endX;

    public Transition(Animation target, Easing easing, int duration)
    {
        this.target = target;
        this.easing = easing;
        this.duration = duration;
        this.endX = target.posX;
    }

    public void apply(int elapsed)
    {
        // Progress is 16.16, held at 1.0 once elapsed reaches duration; a negative value, from a
        // clock running backwards, is raised to 0 below.
        int t = elapsed >= this.duration ? 65536 : (elapsed << 16) / this.duration;

        // Starts just off the left edge. For example, width 40 and endX 20 at half progress, with
        // easing returning t unchanged, gives x -10.
        int from = -this.target.width;

        this.target.setPosition(
            (short) (from + (((long) (this.endX - from) * this.easing.apply(t < 0 ? 0 : t)) >> 16)),
            this.target.posY
        );
    }
}
