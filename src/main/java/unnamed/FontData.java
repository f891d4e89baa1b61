package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font. Its own resource holds the metrics as ints (height, gap, glyph count, then each
 * glyph's width); the shared map resource holds, one UTF-8 line per data set, the characters in
 * glyph order. The glyph art is a placeholder: each glyph is drawn as its box.
 */
public class FontData
{
  public int height;
  private int gap;
  private int[] widths;
  private String[] maps;
  private int dataIndex;

  public FontData(int type)
  {
  }

  /**
   * The metrics are big-endian ints as DataInputStream reads them. widths[i] belongs to the i-th
   * character of each map line.
   */
  public void load(int metricsRes, int mapRes, int sets, boolean fixedWidth) throws IOException
  {
    DataInputStream in = PlatformUtil.openStream(metricsRes);
    height = in.readInt();
    gap = in.readInt();
    widths = new int[in.readInt()];
    for( int i = 0; i < widths.length; i++ )
    {
      widths[i] = in.readInt();
    }
    PlatformUtil.closeStream(in);
    // One map per line of the map resource; no caller asks for a fixed-width font.
    maps = TextStore.split(new String(PlatformUtil.readResource(mapRes), "UTF-8"));
  }

  /**
   * Picks the map line for glyph lookup; it must be below the number of lines loaded.
   */
  public void setDataIndex(int index)
  {
    dataIndex = index;
  }

  private int glyph(char c)
  {
    return maps[dataIndex].indexOf(c);
  }

  private int advance(int glyph)
  {
    // Unknown characters still advance by gap. For example, widths {5, 7} and gap 1: glyph 1
    // advances 8, an unknown character 1.
    return (glyph < 0) ? gap : widths[glyph] + gap;
  }

  /** Draws the text with its top left at x, y; characters not in the map are skipped. */
  public void draw(Graphics g, TextItem text, int x, int y)
  {
    for( int i = 0; i < text.length; i++ )
    {
      char c = text.charAt(i);
      int glyph = glyph(c);
      // A space has a glyph for its width but draws no box.
      if( glyph >= 0 && c != ' ' )
      {
        // drawRect draws one pixel wider and taller than its arguments, so the box covers exactly
        // the glyph width by height.
        g.drawRect(x, y, widths[glyph] - 1, height - 1);
      }
      x += advance(glyph);
    }
  }
}
