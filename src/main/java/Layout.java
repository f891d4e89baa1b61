/**
 * The matrix: 40 rows of 10 cells, row 0 at the top; rows 20..39 are shown. A row's mask holds one
 * bit per filled column, so 1023 is a full row.
 */
public final class Layout
{
    public Row[] rows;
    public int start;           //  topmost row holding a cell (40 when empty)
    public int first;
    public int last;
    public int target;
    public boolean dirty;       //  the board panel must be redrawn

    public static final class Row
    {
        public int mask;
        public byte[] colors = new byte[10];
    }

    public Layout()
    {
        this.rows = new Row[40];

        // Every row is allocated here, so no entry of rows is ever null.
        for(int i = 0; i < 40; i++)
        {
            this.rows[i] = new Row();
        }

        this.start = 40;
        this.first = -1;
        this.last = -1;
        this.target = -1;
        // The board starts dirty so that it is drawn once before any change.
        this.dirty = true;
    }
}
