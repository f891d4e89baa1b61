/**
 * The look of a panel: cell size and the colour of each piece type (0..6), garbage (7) and ghost (8).
 */
public final class Skin
{
    public static final int[] COLORS = {
        0x00f0f0, 0xf0f000, 0xa000f0, 0x00f000, 0xf00000, 0x0000f0, 0xf0a000, 0x808080, 0x606060
    };

    public byte id;
    public short cell;
    /**
     * All skins share the one COLORS array, so changing an entry through colors changes it for
     * every skin that has not been given its own array.
     */
    public int[] colors = COLORS;

    public Skin(byte id)
    {
        this.id = id;
        // 11 px cells: the screen measures the drop effect in them (22, 66 above, 88, 154).
        this.cell = (short) (id == 34 ? 2 : 11);
    }
}
