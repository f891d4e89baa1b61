/**
 * Maps a time fraction (16.16, 0..65536) to a progress fraction; the default eases out.
 */
public final class Easing
{
    public int apply(int t)
    {
        if(t >= 65536) { return 65536; }

        // Example: t 32768 leaves u 32768 and gives 65536 - 16384 = 49152. The square is taken in
        // long because 65536 squared overflows an int.
        int u = 65536 - t;

        return 65536 - (int) (((long) u * u) >> 16);
    }
}
