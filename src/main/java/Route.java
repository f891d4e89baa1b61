/**
 * A falling piece: its shape (type 0..6), the column and row of its 4x4 box in the 40-row matrix,
 * and its rotation.
 */
public final class Route
{
    public int type;
    public int column;
    public int row;
    public int direction;
    public boolean blocked;     //  resting on the stack
    public boolean done;        //  dropped, to be locked by the next step

    public Route(int type)
    {
        // direction, blocked and done keep their defaults: rotation 0, not resting, not dropped.
        this.type = type;
        this.column = 4;
        this.row = 19;
    }
}
