import javax.microedition.lcdui.Image;

/**
 * An image: a PNG block whose palette can be swapped. Type 12 (mode 0) is one frame of the whole
 * image; type 4 (mode 1) adds a frame table (a var-short count, then x, y, width and height as
 * var-shorts per frame). As a source its width is in clipY and its height in width.
 */
public final class SpriteData extends Sprite2
{
  public byte mode;
  public Image image;
  public short[] frames;

  public SpriteData(int mode)
  {
    super(0);
    this.mode = (byte)mode;
  }

  public final void parse(SceneNode reader)
  {
    load(Player2.readBlock(reader));
    // One frame covering the whole image; clipY and width hold the image's width and height, as
    // load stores them.
    frames = new short[] { 0, 0, clipY, width };
  }

  public final void parseCompact(SceneNode reader)
  {
    load(Player2.readBlock(reader));
    // Four shorts per frame, so for example n 3 reads 12 shorts.
    int n = reader.readShort();
    frames = new short[n << 2];
    for (int i = 0; i < frames.length; i++)
    {
      frames[i] = reader.readShort();
    }
  }

  public final void load(byte[] bytes)
  {
    data = bytes;
    image = Image.createImage(bytes, 0, bytes.length);
    clipY = (short)image.getWidth();
    width = (short)image.getHeight();
  }

  /**
   * Puts palette (a PLTE payload and its CRC, 3n + 4 bytes) in place of the PNG's PLTE chunk and
   * rebuilds the image.
   */
  public final void setPalette(byte[] palette)
  {
    byte[] png = data;
    // Skips the 8-byte PNG signature. Each chunk is a 4-byte big-endian length, a 4-byte type, the
    // data and a 4-byte CRC, hence the steps of 12 + length.
    int at = 8;
    while (at + 8 <= png.length)
    {
      int length = (png[at] & 0xff) << 24 | (png[at + 1] & 0xff) << 16 | (png[at + 2] & 0xff) << 8 | png[at + 3] & 0xff;
      if (png[at + 4] == 'P' && png[at + 5] == 'L' && png[at + 6] == 'T' && png[at + 7] == 'E')
      {
        // palette ends with the new CRC, so its data is 4 bytes shorter; for example 16 colours
        // give 52 bytes and payload 48.
        int payload = palette.length - 4;
        int end = at + 12 + length;
        // The old data and CRC (length + 4 bytes) are replaced by the whole palette (payload + 4
        // bytes).
        byte[] out = new byte[png.length - length + payload];
        System.arraycopy(png, 0, out, 0, at);
        out[at] = (byte)(payload >> 24);
        out[at + 1] = (byte)(payload >> 16);
        out[at + 2] = (byte)(payload >> 8);
        out[at + 3] = (byte)payload;
        // Keeps the chunk type bytes.
        System.arraycopy(png, at + 4, out, at + 4, 4);
        System.arraycopy(palette, 0, out, at + 8, palette.length);
        System.arraycopy(png, end, out, at + 8 + palette.length, png.length - end);
        // Reloading replaces data, image and the sizes. With no PLTE chunk nothing changes.
        load(out);
        return;
      }
      at += 12 + length;
    }
  }

  public final Image getImage()
  {
    return image;
  }

  public final int frameCount()
  {
    // Four shorts per frame.
    return frames.length >> 2;
  }

  public final short frameWidth(int frame)
  {
    return frames[(frame << 2) + 2];
  }

  public final short frameHeight(int frame)
  {
    return frames[(frame << 2) + 3];
  }

  public final void renderSimple(int frame, Sprite2 target, short x, short y)
  {
    int f = frame << 2;
    target.drawClipped(this, x, y, frames[f], frames[f + 1], frames[f + 2], frames[f + 3]);
  }

  /**
   * Draws the frame at x, y; a stretch flag repeats it over w or h on that axis.
   */
  public final void renderTo(int frame, Sprite2 target, short x, short y, short w, short h, boolean stretchX, boolean stretchY)
  {
    int f = frame << 2;
    short fw = frames[f + 2];
    short fh = frames[f + 3];
    if (!stretchX && !stretchY)
    {
      renderSimple(frame, target, x, y);
      return;
    }
    // An axis that is not stretched covers just one frame.
    target.drawTiled(this, fw, fh, (short)0, (short)0, frames[f], frames[f + 1], fw, fh, x, y, stretchX ? w : fw, stretchY ? h : fh);
  }

  public final void drawPixels(Sprite2 source, int x, int y, int srcX, int srcY, int w, int h, byte flags)
  {
  }

  public final void drawRaw(short x, short y, short w, short h, boolean filled, int red, int green, int blue)
  {
  }
}
