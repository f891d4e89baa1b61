/**
 * One player of a session: the board it plays and the events the rules raise for the screen.
 */
public final class Player
{
    public Game board;
    /**
     * One flag per event number, 0 to 18.
     */
    public boolean[] events = new boolean[19];
    public int inputMode;       //  1 = keys
    public boolean mirrored;
    public int orientation;
    public Game session;

    public Player(Game session, Game board, int inputMode)
    {
        this.session = session;
        this.board = board;
        this.inputMode = inputMode;
    }
}
