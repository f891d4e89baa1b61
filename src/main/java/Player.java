/**
 * One player of a session: the board it plays (car) and the events the rules raise for the screen.
 */
public final class Player
{
    public Game car;
    public boolean[] events = new boolean[19];
    public int inputMode;       //  1 = keys
    public boolean mirrored;
    public int orientation;
    public Game session;

    public Player(Game session, Game car, int inputMode)
    {
        this.session = session;
        this.car = car;
        this.inputMode = inputMode;
    }
}
