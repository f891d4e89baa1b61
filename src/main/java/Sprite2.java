/*
 * Abstract drawing surface with a clip rectangle (clipX, clipY, width, clipHeight), a translation
 * offset and up to three dirty rectangles. Subclasses do the pixel work through drawPixels,
 * drawRaw and the frame methods. drawClipped adds the offset, clips to the clip rectangle unless
 * insideClip is set, and hands the result to drawPixels; drawTiled clips once, then sets
 * insideClip and calls drawClipped for each tile cell. markDirty collects changed areas, merging
 * rectangles when a merge wastes little area or when all three slots are in use.
 */
import javax.microedition.lcdui.Image;

public abstract class Sprite2
{
  public short clipX;
  public short clipY;
  public short width;
  public short clipHeight;
  public short offsetX;
  public short offsetY;
  public int[] dimensions;
  public byte[] data;
  public short[] rectX;
  public short[] rectY;
  public short[] rectW;
  public short[] rectH;
  public int[] rectAreas;
  public int count;
  public short[] bounds;
  public boolean insideClip;
  public int wasteAllowance;
  public int frameIndex;
  public boolean active;

  /**
   * Only this constructor allocates the three dirty slots; a merge may add up to wasteAllowance
   * pixels of area beyond the two rectangles, here dimensions[0].
   */
  public Sprite2(int[] dimensions, int param)
  {
    rectX = new short[3];
    rectY = new short[3];
    rectW = new short[3];
    rectH = new short[3];
    rectAreas = new int[3];
    frameIndex = -1;
    active = true;
    this.dimensions = new int[] { dimensions[0], dimensions[1], dimensions[2] };
    this.bounds = Player2.makeShortQuad((short)0, (short)0, (short)dimensions[0], (short)dimensions[1]);
    wasteAllowance = dimensions[0];
  }

  /**
   * Leaves the dirty-rectangle arrays unallocated; markDirty relies on the arrays the other
   * constructor creates.
   */
  public Sprite2(int type)
  {
    if (type != 1)
    {
      this.data = null;
    }
  }

  /**
   * Takes coordinates relative to the current offset and stores the clip in surface coordinates.
   */
  public final void setClipOffset(short x, short y, short width, short height)
  {
    setClipRect((short)(x + offsetX), (short)(y + offsetY), width, height);
  }

  /**
   * Empty rectangles are ignored. A new area merges into the first stored rectangle whose union
   * adds at most wasteAllowance pixels; failing that it takes a free slot; failing that the
   * smaller union wins between merging it into its closest stored rectangle and merging the
   * closest stored pair, which frees a slot for it.
   */
  public final void markDirty(short x, short y, short w, short h)
  {
    if ((w > 0) && (h > 0))
    {
      short bestX = 0;
      short bestY = 0;
      short bestW = 0;
      short bestH = 0;
      int bestArea = 2000000;
      int bestIndex = 0;
      int secondIndex = 1;
      boolean split = false;
      int area = w * h;
      int[] areas = this.rectAreas;
      int n = this.count;
      // grow an existing rectangle when the union wastes little space
      for (int i = 0; i < n; i++)
      {
        short oldX = rectX[i];
        short oldY = rectY[i];
        short oldW = rectW[i];
        short oldH = rectH[i];
        short newX = x;
        if (oldX < x)
          newX = oldX;
        short newY = y;
        if (oldY < y)
          newY = oldY;
        short maxX = (short)(oldX + oldW);
        short endX = (short)(x + w);
        if (maxX > endX)
          endX = maxX;
        short newW = (short)(endX - newX);
        short maxY = (short)(oldY + oldH);
        short endY = (short)(y + h);
        if (maxY > endY)
          endY = maxY;
        short newH = (short)(endY - newY);
        int newArea = newW * newH;
        // Example: stored 0,0,10,10 and new 10,0,10,10 give a 20 by 10 union of 200 against 100 +
        // 100, so nothing is wasted and they merge; overlap is counted twice here, which lowers
        // the waste further.
        int oldArea = areas[i] + area;
        if (newArea - oldArea <= wasteAllowance)
        {
          rectX[i] = newX;
          rectY[i] = newY;
          rectW[i] = newW;
          rectH[i] = newH;
          areas[i] = newArea;
          return;
        }
        if (newArea < bestArea)
        {
          bestArea = newArea;
          bestX = newX;
          bestY = newY;
          bestW = newW;
          bestH = newH;
          bestIndex = i;
        }
      }
      if (n < 3)
      {
        rectX[n] = x;
        rectY[n] = y;
        rectW[n] = w;
        rectH[n] = h;
        areas[n] = (w * h);
        this.count++;
        return;
      }
      // all slots are used: merge the cheapest pair of stored rectangles if that beats merging the new one
      for (int i = 0; i < 2; i++)
      {
        for (int j = i + 1; j < 3; j++)
        {
          short baseX = rectX[i];
          short baseY = rectY[i];
          short baseW = rectW[i];
          short baseH = rectH[i];
          short compX = rectX[j];
          short compY = rectY[j];
          short compW = rectW[j];
          short compH = rectH[j];
          short mergeX = compX;
          if (baseX < compX)
            mergeX = baseX;
          short mergeY = compY;
          if (baseY < compY)
            mergeY = baseY;
          short baseRight = (short)(baseX + baseW);
          short mergeRight = (short)(compX + compW);
          if (baseRight > mergeRight)
            mergeRight = baseRight;
          short mergeW = (short)(mergeRight - mergeX);
          short baseBottom = (short)(baseY + baseH);
          short mergeBottom = (short)(compY + compH);
          if (baseBottom > mergeBottom)
            mergeBottom = baseBottom;
          short mergeH = (short)(mergeBottom - mergeY);
          int mergedArea = mergeW * mergeH;
          if (mergedArea < bestArea)
          {
            split = true;
            bestArea = mergedArea;
            bestX = mergeX;
            bestY = mergeY;
            bestW = mergeW;
            bestH = mergeH;
            bestIndex = i;
            secondIndex = j;
          }
        }
      }
      rectX[bestIndex] = bestX;
      rectY[bestIndex] = bestY;
      rectW[bestIndex] = bestW;
      rectH[bestIndex] = bestH;
      areas[bestIndex] = bestArea;
      // A pair merge puts the pair's union in bestIndex and the new rectangle in the freed slot;
      // otherwise the new rectangle was merged into bestIndex.
      if (split)
      {
        rectX[secondIndex] = x;
        rectY[secondIndex] = y;
        rectW[secondIndex] = w;
        rectH[secondIndex] = h;
        areas[secondIndex] = (w * h);
      }
    }
  }

  public final void setClipRect(short x, short y, short width, short height)
  {
    clipX = x;
    clipY = y;
    this.width = width;
    clipHeight = height;
  }

  public abstract void load(byte[] bytes);

  public abstract Image getImage();

  /**
   * insideClip means the caller already clipped; otherwise the target is cut to the clip and the
   * source origin moves by the amount cut. Example: clip x 10 to 110, target x 4 and width 20 draw
   * x 10 to 24 from source x srcX + 6.
   */
  public final void drawClipped(Sprite2 source, short x, short y, short srcX, short srcY, short w, short h)
  {
    short destX = (short)(x + offsetX);
    short destY = (short)(y + offsetY);
    short drawX = destX;
    short drawY = destY;
    short drawW = w;
    short drawH = h;
    // clipping is skipped while the caller already keeps the area inside the clip
    if (!insideClip)
    {
      short left = this.clipX;
      short top = this.clipY;
      int clipRight = left + width;
      int right = destX + w;
      int clipBottom = top + clipHeight;
      int bottom = destY + h;
      if (left > destX)
        drawX = left;
      if (top > destY)
        drawY = top;
      if (clipRight < right)
        right = clipRight;
      if (clipBottom < bottom)
        bottom = clipBottom;
      drawW = (short)(right - drawX);
      drawH = (short)(bottom - drawY);
    }
    // An area with no width or height left after clipping draws nothing.
    if (drawW > 0)
    {
      if (drawH <= 0)
        return;
      drawPixels(source, drawX, drawY, srcX + (drawX - destX), srcY + (drawY - destY), drawW, drawH, (byte)0);
    }
  }

  public abstract void drawPixels(Sprite2 source, int x, int y, int srcX, int srcY, int w, int h, byte flags);

  /**
   * Takes surface coordinates: the offset is removed here because drawClipped adds it back. The
   * whole source is drawn, sized by its clipY and width.
   */
  public void drawAt(Sprite2 source, int x, int y)
  {
    drawClipped(source, (short)(x - offsetX), (short)(y - offsetY), (short)0, (short)0, source.clipY, source.width);
  }

  public abstract void renderTo(int frame, Sprite2 target, short x, short y, short w, short h, boolean stretchX, boolean stretchY);

  public abstract void renderSimple(int frame, Sprite2 target, short x, short y);

  /**
   * Repeats the source across the destination box. Cells are measured from destX and destY modulo
   * the tile size, so the pattern stays anchored to the box when the clip cuts into it. In each
   * cell the source part begins tileOffX, tileOffY into the cell, spans at most srcW by srcH and
   * is taken from srcX, srcY.
   */
  public final void drawTiled(Sprite2 source, short tileW, short tileH, short tileOffX, short tileOffY, short srcX, short srcY,
     short srcW, short srcH, short destX, short destY, short destW, short destH)
  {
    short offX = offsetX;
    short offY = offsetY;
    short left = (short)(destX + offX);
    short top = (short)(destY + offY);
    int clipRight = clipX + width;
    int right = left + destW;
    int clipBottom = clipY + clipHeight;
    int bottom = top + destH;
    if (clipX > left)
      left = clipX;
    if (clipY > top)
      top = clipY;
    if (clipRight < right)
      right = clipRight;
    if (clipBottom < bottom)
      bottom = clipBottom;
    short visibleW = (short)(right - left);
    short visibleH = (short)(bottom - top);
    if (visibleW > 0)
    {
      if (visibleH <= 0)
        return;
      int startX = left - offX;
      int endX = startX + visibleW;
      int rowY = top - offY;
      int endY = rowY + visibleH;
      int stepY;
      // walk the visible area one tile cell at a time
      for (; rowY < endY; rowY += stepY)
      {
        // Example: destY 0, tile height 16 and rowY 20 give cellY 4; with enough rows left the
        // step is 12, so the next row starts at 32 on a cell boundary.
        int cellY = (rowY - destY) % tileH;
        int cellBottom = endY - rowY + cellY;
        if (tileH < cellBottom)
          cellBottom = tileH;
        stepY = cellBottom - cellY;
        int skipY = tileOffY - cellY;
        if (skipY < 0)
          skipY = 0;
        int cutY = cellY - tileOffY;
        if (cutY < 0)
          cutY = 0;
        int partH = cellBottom - tileOffY;
        if (srcH < partH)
          partH = srcH;
        int drawH = partH - cutY;
        if (drawH < 0)
          drawH = 0;
        int stepX;
        for (int colX = startX; colX < endX; colX += stepX)
        {
          int cellX = (colX - destX) % tileW;
          int cellRight = endX - colX + cellX;
          if (tileW < cellRight)
            cellRight = tileW;
          stepX = cellRight - cellX;
          int skipX = tileOffX - cellX;
          if (skipX < 0)
            skipX = 0;
          int cutX = cellX - tileOffX;
          if (cutX < 0)
            cutX = 0;
          int partW = cellRight - tileOffX;
          if (srcW < partW)
            partW = srcW;
          int drawW = partW - cutX;
          if (drawW < 0)
            drawW = 0;
          // Set for each cell because the area was already clipped above, so drawClipped does not
          // clip again; cleared once all cells are drawn.
          insideClip = true;
          drawClipped(source, (short)(colX + skipX), (short)(rowY + skipY), (short)(srcX + cutX), (short)(srcY + cutY), (short)drawW, (short)drawH);
        }
      }
      insideClip = false;
    }
  }

  public abstract void drawRaw(short x, short y, short w, short h, boolean filled, int red, int green, int blue);

  public void reset()
  {
  }

  /**
   * Offsets accumulate, and drawClipped, drawTiled and setClipOffset add them to local
   * coordinates; applying the opposite amounts returns to the previous offset.
   */
  public final void translate(short dx, short dy)
  {
    this.offsetX = (short)(this.offsetX + dx);
    this.offsetY = (short)(this.offsetY + dy);
  }

  public abstract short frameWidth(int frame);

  public abstract short frameHeight(int frame);

  public abstract int frameCount();

  /**
   * Images with a palette take a new one here; other surfaces ignore it.
   */
  public void setPalette(byte[] palette)
  {
  }
}
