/*
 * Draws font characters by cutting each glyph's rectangle out of a wrapped sprite, using the
 * eight-short record per glyph; frames map one to one to glyphs, while loading and the image pass
 * to the wrapped sprite.
 */
import javax.microedition.lcdui.Image;

/**
 * A font's glyph image. metrics holds eight shorts per glyph: [0] x and [1] y in the sheet, [2]
 * width, [3] height, [4] left bearing, [5] y offset, [6] advance, [7] char code.
 */
public final class GlyphSheet extends Sprite2
{
  public short[] metrics;
  public Sprite2 sprite;

  public GlyphSheet()
  {
    super(0);
  }

  public final int glyphCount()
  {
    // Eight shorts per glyph: a 96-short table holds 12 glyphs.
    return metrics.length >> 3;
  }

  public final void drawGlyph(int glyph, Sprite2 target, short x, short y, short advance, short code, boolean stretchX, boolean stretchY)
  {
    // Glyph 3's record starts at index 24.
    int g = glyph << 3;
    // Copies the glyph's sheet rectangle to target at x, moving y down by the glyph's y offset;
    // advance, code and stretch flags go unread.
    target.drawClipped(sprite, x, (short)(y + metrics[g + 5]), metrics[g], metrics[g + 1], metrics[g + 2], metrics[g + 3]);
  }

  public final void load(byte[] bytes)
  {
    // sprite must be set before loading.
    sprite.load(bytes);
  }

  public final Image getImage()
  {
    return sprite.getImage();
  }

  public final int frameCount()
  {
    return glyphCount();
  }

  public final short frameWidth(int glyph)
  {
    return metrics[(glyph << 3) + 2];
  }

  public final short frameHeight(int glyph)
  {
    return metrics[(glyph << 3) + 3];
  }

  public final void renderSimple(int glyph, Sprite2 target, short x, short y)
  {
    drawGlyph(glyph, target, x, y, (short)0, (short)0, false, false);
  }

  public final void renderTo(int glyph, Sprite2 target, short x, short y, short w, short h, boolean stretchX, boolean stretchY)
  {
    drawGlyph(glyph, target, x, y, w, h, stretchX, stretchY);
  }

  public final void drawPixels(Sprite2 source, int x, int y, int srcX, int srcY, int w, int h, byte flags)
  {
  }

  public final void drawRaw(short x, short y, short w, short h, boolean filled, int red, int green, int blue)
  {
  }
}
