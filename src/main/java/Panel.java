/*
 * Builds the drawn parts of a playfield in three shapes: a bare element of a given kind, a board
 * of 20 rows of 10 cells with four hidden markers and arrows, and a piece box of four cells. The
 * board and piece constructors first run the kind constructor, then make their widgets through
 * Game.box and Game.label. The board registers its two timers with the frame loop and hands itself
 * to Game.refreshPanel. The piece box ends with Game.showRoute with no route.
 */
import java.util.Vector;

/**
 * A drawn part of the playfield. Kind 3 wraps another element; kind 8 is a board (20 shown rows of
 * 10 cells drawn from its layout, with the drop markers); any other kind shows one piece: 4, 5, 6
 * and 7 on the board at the piece's place, -1..2 in a box of their own (the next queue and hold).
 */
public final class Panel extends Sprite
{
    public int kind;
    public int state;
    public int mode;
    public Route route;
    public Skin skin;
    public short cell;
    public Timer fadeTimer;
    public Timer delayTimer;
    public Timer timer;
    public Sprite[] rows;
    public Animation[] cells;
    public Animation[] markers;
    public NullTermBytes[] labels;
    public Widget[] arrows;
    public Layout layout;
    public boolean highlight;
    public Animation frame;
    public Vector clips = new Vector();

    public Panel(int kind)
    {
        super(0);

        this.kind = kind;
    }

    public Panel(Layout layout, Skin skin, boolean main, int layer)
    {
        this(8);

        this.skin = skin;
        this.cell = skin.cell;
        this.layout = layout;
        // The frame covers exactly 10 by 20 cells, so with 11 px cells the board is 110 by 220.
        this.frame = Game.box(this, 0, 0, 10 * this.cell, 20 * this.cell, 0x404040, false);
        this.rows = new Sprite[20];

        for(int r = 0; r < 20; r++)
        {
            Sprite row = new Sprite(0);

            // Row r sits r cells down, so with 11 px cells row 19 starts at y 209.
            row.setBounds((short) 0, (short) (r * this.cell), (short) (10 * this.cell), this.cell);

            row.setParent(this);

            this.rows[r] = row;

            for(int c = 0; c < 10; c++)
            {
                // Each cell box is one pixel smaller than the cell, which leaves a one-pixel gap
                // between neighbours.
                Game.box(row, c * this.cell, 0, this.cell - 1, this.cell - 1, 0, true);
            }
        }

        this.markers = new Animation[4];
        this.labels = new NullTermBytes[4];
        this.arrows = new Widget[4];

        for(int k = 0; k < 4; k++)
        {
            this.markers[k] = Game.label();
            this.markers[k].setBounds((short) 0, (short) 0, this.cell, this.cell);
            this.markers[k].setVisible(false);
            this.markers[k].setParent(this);
            // The four markers take their labels from strings 40 to 43, one per index.
            this.labels[k] = new NullTermBytes(Game.getString((byte) (40 + k)));
            this.arrows[k] = Game.box(this, 0, 0, this.cell, this.cell, 0xffffff, false);
            this.arrows[k].setVisible(false);
        }

        this.fadeTimer = new Timer();
        this.delayTimer = new Timer();

        // Registering lets Game.tick advance these timers each frame.
        Game.registerTimer(this.fadeTimer);
        Game.registerTimer(this.delayTimer);

        this.setSize((short) (10 * this.cell), (short) (20 * this.cell));

        Game.refreshPanel(this);
    }

    public Panel(Layout layout, Skin skin, int layer)
    {
        this(layout, skin, false, layer);
    }

    public Panel(Skin skin, int kind, int layer)
    {
        this(kind);

        this.skin = skin;
        // Kinds 0 to 2 are drawn at three quarters size (11 px gives 33 / 4 = 8); kind -1 keeps
        // the full cell size but still gets the frame below.
        this.cell = (short) (kind >= 0 && kind <= 2 ? skin.cell * 3 / 4 : skin.cell);

        if(kind <= 2)
        {
            // The frame is four cells plus 4 px (36 px for 8 px cells).
            this.frame = Game.box(this, 0, 0, 4 * this.cell + 4, 4 * this.cell + 4, 0x808080, false);
        }

        this.cells = new Animation[4];

        for(int k = 0; k < 4; k++)
        {
            this.cells[k] = Game.box(this, 0, 0, this.cell - 1, this.cell - 1, 0, true);
        }

        // The size is the same box size whether or not a frame was made.
        this.setSize((short) (4 * this.cell + 4), (short) (4 * this.cell + 4));

        Game.showRoute(null, false, this);
    }

    public Panel(Skin skin, int layer)
    {
        this(skin, 0, layer);
    }

    public Panel(Skin skin, int kind, Timer timer, int layer)
    {
        this(skin, kind, layer);

        this.timer = timer;
    }
}
