/**
 * Draws one of four kinds of content in a widget box, chosen by the type byte fixed in the
 * constructor: text (0), an image sprite (1), a colour rectangle (2) or one frame of a frame
 * source (any other value). readState reads each kind's fields from a SceneNode in a fixed order,
 * applyProperty routes property 7 to type 3 and property 8 to type 2, and paint draws from the
 * resulting state. Fields are shared between kinds: frameOffsets holds line starts for wrapped
 * text but red, green and blue for the rectangle, and animated means wrapping for text, tiling for
 * images and the filled argument of drawRaw for rectangles.
 */
public final class Animation extends Widget
{
  public boolean stretchY;
  public boolean animated;
  public short wrapWidth;
  public Player2 renderer;
  public Sprite2 target;
  public int[] args;
  public Sprite2 frameSource;
  public byte mode;
  public short[] frameOffsets;
  public short firstLine;
  public short lineCount;
  public NullTermBytes sequence;
  public int frameIndex;
  public short[] lineWidths;
  public byte type;

  public final void paint(Sprite2 g)
  {
    switch (type)
    {
    case 0:
      NullTermBytes str = sequence;
      Player2 renderer = this.renderer;
      // A first byte of 0 is an empty string, so nothing is drawn.
      if (str.bytes[0] == 0)
      {
        return;
      }

      if (renderer == null)
      {
        return;
      }

      // Only wrapped text with two or more lines takes the line-by-line path; a single line,
      // wrapped or not, is drawn with one call further down.
      if ((animated) && (lineCount > 1))
      {
        short[] offsets = frameOffsets;
        short lineCount = this.lineCount;
        short textX = posX;
        short textY = posY;
        short textW = width;
        short textH = height;
        short textFirstLine = this.firstLine;
        byte justify = mode;
        short[] lineWidths = this.lineWidths;
        if (renderer == null)
        {
          return;
        }

        int lineHeight = renderer.fontHeight();
        int firstHeight = lineHeight;
        // Line tops are lineStep apart: a font height of 12 with loadMode 2 puts them 14 pixels
        // apart, leaving a 2-pixel gap below each line.
        int lineStep = lineHeight + renderer.loadMode;
        short screenX = (short)(textX + g.offsetX);
        short originY = g.offsetY;
        short screenY = (short)(textY + originY);
        // True when the whole text width lies inside the clip horizontally; a line can then skip
        // clipping if it also fits vertically.
        boolean fullXSpan = (screenX >= g.clipX) && ((short)(screenX + textW - 1) <= (short)(g.clipX + g.width - 1));

        short clipTop = g.clipY;
        short clipEnd = (short)(g.clipY + g.clipHeight - 1);
        short textBottom = (short)(screenY + textH - 1);
        // Pixels of the text box above the clip top; zero or negative means the first line starts
        // inside the clip.
        int hidden = clipTop - screenY;
        int line = textFirstLine;
        int drawTop = screenY;
        if (hidden > 0)
        {
          // skip the lines above the clip
          drawTop = screenY + hidden;
          if (hidden > lineHeight)
          {
            line = textFirstLine + 1 + (hidden - lineHeight) / lineStep;
            firstHeight = lineStep;
          }
        }

        // Scrolled or clipped past the last line, so there is nothing to draw.
        if (line > lineCount - 1)
        {
          return;
        }

        short drawBottom = textBottom;
        if (textBottom > clipEnd)
        {
          drawBottom = clipEnd;
        }

        // From here positions are in widget coordinates, without the surface offset: skipped is
        // the pixel distance from the first line to the starting line, and visibleTop and
        // visibleBottom are the clip's vertical span moved into the same space.
        int skipped = (line - textFirstLine) * lineStep;
        short lineY = (short)(screenY - g.offsetY + skipped);
        int visibleTop = drawTop - originY;
        int visibleBottom = drawBottom - originY;
        int index = line;
        int top = textY + skipped;
        int bottom = top + firstHeight;
        do
        {
          // Set per line so drawText skips clipping only for lines wholly inside the clip; lines
          // crossing the top or bottom edge are still clipped.
          g.insideClip = (fullXSpan) && (top >= visibleTop) && (bottom - 1 <= visibleBottom);
          // frameOffsets holds lineCount+1 line starts, so index+1 is valid for every line drawn.
          int length = offsets[index + 1] - offsets[index];
          renderer.drawText(g, str, (short)(textX + Player2.alignOffset(justify, textW, lineWidths[index])), lineY, offsets[index], length);
          lineY += lineStep;
          index++;
          top = bottom;
          bottom += lineStep;
        }
        while ((index < lineCount) && (top <= visibleBottom));

        // Cleared so later draws on the same surface clip again.
        g.insideClip = false;
        return;
      }

      int textLength = Player2.lengthOf(sequence.bytes);
      short firstWidth = lineWidths[0];
      if (str.bytes[0] == 0)
      {
        return;
      }

      short drawX = (short)(posX + g.offsetX);
      short drawY = (short)(posY + g.offsetY);
      short clipX = g.clipX;
      short clipY = g.clipY;
      short clipW = g.width;
      short clipH = g.clipHeight;
      // A box fully inside the clip lets drawing skip clipping; otherwise a box that does not even
      // touch the clip returns without drawing.
      if ((drawX >= clipX) && (drawY >= clipY) && ((short)(drawX + width - 1) <= (short)(clipX + clipW - 1)) && ((short)(drawY + height - 1) <= (short)(clipY + clipH - 1)))
      {
        g.insideClip = true;
      }
      else
      {
        boolean overlaps = (drawX + width >= clipX) && (drawY + height >= clipY) && (clipX + clipW >= drawX) && (clipY + clipH >= drawY);
        if (!overlaps)
        {
          return;
        }
      }

      renderer.drawText(g, str, (short)(posX + Player2.alignOffset(mode, width, firstWidth)), posY, 0, textLength);
      g.insideClip = false;
      return;
    case 1:
      if (target == null)
      {
        return;
      }

      // Without either flag the image is drawn once from its top-left corner, cropped to the
      // widget box; with either flag it is repeated across the box, using the target's clipY and
      // width as the tile size, the same pair setTarget takes as the widget size.
      if ((!animated) && (!stretchY))
      {
        g.drawClipped(target, posX, posY, (short)0, (short)0, width, height);
        return;
      }

      g.drawTiled(target, target.clipY, target.width, (short)0, (short)0, (short)0, (short)0, target.clipY, target.width, posX, posY, width, height);
      return;
    case 2:
      // frameOffsets holds the red, green and blue values set by readRect or property 8.
      g.drawRaw(posX, posY, width, height, animated, frameOffsets[0], frameOffsets[1], frameOffsets[2]);
      return;
    default:
      // Nothing is drawn until a frame source is set, which readState does.
      if (frameSource == null)
      {
        return;
      }

      frameSource.renderTo(frameIndex, g, posX, posY, width, height, animated, stretchY);
      return;
    }
  }

  /**
   * The widget takes the image's size only when neither flag is set, matching the untiled paint
   * branch; tiled images keep the current box size.
   */
  public final void setTarget(Sprite2 target)
  {
    this.target = target;
    if ((target != null) && (!animated) && (!stretchY))
    {
      setSize(target.clipY, target.width);
    }
  }

  /**
   * Frame (3) and rectangle (2) kinds handle their own property first; every other type goes
   * straight to the Widget handling.
   */
  public final void applyProperty(int id, boolean write, Element element)
  {
    switch (type)
    {
    case 3:
      applyFrame(id, write, element);
      return;
    case 2:
      applyColor(id, write, element);
      return;
    }

    super.applyProperty(id, write, element);
  }

  /**
   * Rewraps and remeasures the new text, scrolls back to the first line and repaints; wrapText may
   * also resize the widget.
   */
  public final void setSequence(NullTermBytes str)
  {
    sequence = str;
    wrapText();
    if (!animated)
    {
      measureText(true);
    }

    firstLine = 0;
    if ((firstLine >= lineCount) && (lineCount > 0))
    {
      firstLine = (short)(lineCount - 1);
    }

    repaintArea();
  }

  /**
   * The reads must follow the stored order: base widget state, text, renderer, alignment mode, a
   * short, then the wrap flag; wrapping and measuring can run only once both text and renderer are
   * known.
   */
  private void readText(SceneNode node)
  {
    super.readState(node);
    sequence = null;
    sequence = (NullTermBytes)node.readValue((byte)21, false, false);
    renderer = (Player2)node.readValue((byte)15, false, false);
    mode = node.readByte();
    // Read only to move past this value; it is not kept.
    node.readShort();
    animated = node.readBoolean();
    wrapText();
    if (!animated)
    {
      measureText(true);
    }
  }

  /**
   * The state byte packs two flags: bit 0 sets animated and bit 1 sets stretchY, so 3 sets both
   * and 2 only stretchY.
   */
  private void readImage(SceneNode node)
  {
    super.readState(node);
    target = (Sprite2)node.readValue((byte)-21, true, false);
    byte state = node.readByte();
    animated = (state & 0x1) != 0;
    stretchY = (state & 0x2) != 0;
  }

  private void readRect(SceneNode node)
  {
    super.readState(node);
    animated = node.readBoolean();
    // Example: 0xFFFF gives 0xF8|7, 0xFC|3 and 0xF8|7, all 255, while 0 gives 7, 3 and 7, so
    // full-scale 565 values reach 255.
    short color = node.readShort();
    // expand an RGB565 value into three 8-bit channels
    Player2.copy3(new short[] { (short)((color & 0xF800) >> 8 | 7), (short)((color & 0x7E0) >> 3 | 3), (short)((color & 0x1F) << 3 | 7) }, frameOffsets);
  }

  /**
   * Only the first entry is filled, with the width of the whole string, for the single-line paint
   * path; returns early without text or renderer, and in wrap mode before any line starts exist.
   */
  public final void measureText(boolean exact)
  {
    Player2 player = renderer;
    NullTermBytes str = sequence;
    if ((str == null) || (player == null))
    {
      return;
    }
    if ((animated) && (frameOffsets == null))
    {
      return;
    }

    short[] widths = new short[lineCount];
    widths[0] = (short)player.measure(str, 0, Player2.lengthOf(str.bytes), exact);
    lineWidths = widths;
  }

  /**
   * Text kind's state hook: repaints only when visible and wrapping, then runs the Widget
   * handling.
   */
  private void refresh()
  {
    if ((visible) && (animated))
    {
      repaintArea();
    }

    super.onStateChanged();
  }

  public final void setFrame(int frameIndex)
  {
    // Ignored until a frame source exists.
    if (frameSource == null)
    {
      return;
    }

    // Frame numbers wrap by the source count; a negative remainder is moved into range.
    this.frameIndex = (frameIndex % frameSource.frameCount());
    // Example: with 5 frames, -7 % 5 is -2 and is moved to 3, while 12 gives 2.
    if (this.frameIndex < 0)
    {
      this.frameIndex += frameSource.frameCount();
    }
    short newWidth = frameSource.frameWidth(this.frameIndex);
    short newHeight = frameSource.frameHeight(this.frameIndex);
    // The frame's own size is used, except that animated keeps the current width and stretchY
    // keeps the current height.
    if (animated)
    {
      newWidth = width;
    }
    if (stretchY)
    {
      newHeight = height;
    }

    setSize(newWidth, newHeight);
  }

  /**
   * Greedy line breaking: characters are added while they fit the width; bytes 13, 32 and 29 are
   * remembered as break points, and 31 as a weaker one used only when none of those occurred on
   * the line. On overflow the line ends at the last break point, or before the current character
   * if there is none, and scanning resumes after it. Nothing happens with zero width or no
   * renderer, and without the wrap flag the text is one line.
   */
  public final void wrapText()
  {
    short width = this.width;
    Player2 renderer = this.renderer;
    if ((width != 0) && (renderer != null))
    {
      if (!animated)
      {
        lineCount = 1;
        return;
      }
      NullTermBytes str = sequence;
      short pos = 0;
      short lastLineBreak = -1;
      int lineWidth = 0;
      int lastLineBreakW = 0;
      // Each line holds at least one byte, so the text breaks into at most its length plus one
      // lines.
      int capacity = Player2.lengthOf(str.bytes) + 1;
      short[] lineStarts = new short[capacity];
      short[] lineWidths = new short[capacity];
      short lastSoftBreak = -1;
      int lastSoftBreakW = 0;
      short lines = 1;
      lineStarts[0] = 0;
      byte[] text = str.bytes;
      while (true)
      {
        byte ch = text[pos];
        if (ch == 0)
        {
          break;
        }
        if ((ch == 13) || (ch == 32) || (ch == 29))
        {
          lastLineBreak = pos;
          lastLineBreakW = lineWidth;
        }
        else if (ch == 31)
        {
          lastSoftBreak = pos;
          lastSoftBreakW = lineWidth;
        }
        // Code 13 always forces a new line; any other character does so when it would pass the
        // width, unless it starts the line, which takes it however wide it is.
        if ((ch != 13) && ((lineWidth == 0) || (lineWidth + renderer.charWidth(ch, lineWidth == 0, true) <= width)))
        {
          lineWidth += renderer.charWidth(ch, lineWidth == 0, false);
        }
        else
        {
          // start a new line after the last break point, or before the current character
          byte last = 0;
          if ((lastLineBreak == -1) && (lastSoftBreak != -1))
          {
            lastLineBreak = lastSoftBreak;
            lastLineBreakW = lastSoftBreakW;
          }
          if (lastLineBreak == -1)
          {
            // No break point on this line: the previous character ends it and the current one
            // starts the next.
            lastLineBreak = (short)(pos - 1);
            lastLineBreakW = lineWidth;
            last = text[lastLineBreak];
          }
          else if (lastLineBreak > 0)
          {
            last = text[lastLineBreak - 1];
          }
          lastSoftBreak = -1;
          lastSoftBreakW = 0;
          // Swaps the width of the line's last kept character, as added during the scan, for its
          // width with the third argument true, the form the fit test used.
          lastLineBreakW += renderer.charWidth(last, lastLineBreakW == 0, true) - renderer.charWidth(last, lastLineBreakW == 0, false);
          lineWidths[lines - 1] = (short)lastLineBreakW;
          lineStarts[lines++] = (short)(lastLineBreak + 1);
          // pos++ below then resumes scanning at the new line's first byte.
          pos = lastLineBreak;
          lastLineBreak = -1;
          lineWidth = 0;
        }
        pos++;
      }
      short[] starts = new short[lines + 1];
      short[] widths = new short[lines];
      for (int i = 0; i < lines; i++)
      {
        starts[i] = lineStarts[i];
        widths[i] = lineWidths[i];
      }

      if (pos > 0)
      {
        byte last = text[pos - 1];
        lineWidth += renderer.charWidth(last, lineWidth == 0, true) - renderer.charWidth(last, lineWidth == 0, false);
      }
      // The final entry is the text end, which closes the last line.
      starts[lines] = pos;
      widths[lines - 1] = (short)lineWidth;
      frameOffsets = starts;
      this.lineWidths = widths;
      lineCount = lines;
      // Remembered so onBoundsChanged rewraps only when the width actually changes.
      wrapWidth = width;
      // Height is one font height per line plus the gaps between lines: 3 lines at font height 12
      // and loadMode 2 give 2 * 14 + 12 = 40.
      setSize(width, (short)((lines - 1) * (renderer.fontHeight() + renderer.loadMode) + renderer.fontHeight()));
    }
  }

  /**
   * Property 7 is the frame number: writing takes slot 0, plus slot 4 when hasOffset is non-zero,
   * so slots holding 2 and 3 select frame 5 before setFrame wraps it; reading puts the current
   * frame into slot 4.
   */
  private void applyFrame(int id, boolean write, Element element)
  {
    switch (id)
    {
    case 7:
      if (write)
      {
        int[] values = args;
        for (int i = 0; i < 1; i++)
        {
          values[i] = element.slots[i];
          if (element.hasOffset != 0)
          {
            values[i] += element.slots[4 + i];
          }
        }
        setFrame(values[0]);
        return;
      }

      int[] current = new int[] { frameIndex };
      for (int i = 0; i < 1; i++)
      {
        element.slots[4 + i] = current[i];
      }
      return;
    }

    super.applyProperty(id, write, element);
  }

  /**
   * Property 8 is the rectangle colour in slots 0 to 2, plus slots 4 to 6 when hasOffset is
   * non-zero; each sum keeps only its low 8 bits, so 200 + 100 becomes 44. The widget repaints
   * only when the colour changed, and reading returns the colour in slots 4 to 6.
   */
  private void applyColor(int id, boolean write, Element element)
  {
    switch (id)
    {
    case 8:
      if (write)
      {
        int[] values = element.slots;
        short[] rgb = new short[3];
        if (element.hasOffset != 0)
        {
          rgb[0] = (short)((byte)(values[0] + values[4]) & 0xFF);
          rgb[1] = (short)((byte)(values[1] + values[5]) & 0xFF);
          rgb[2] = (short)((byte)(values[2] + values[6]) & 0xFF);
        }
        else
        {
          rgb[0] = (short)((byte)values[0] & 0xFF);
          rgb[1] = (short)((byte)values[1] & 0xFF);
          rgb[2] = (short)((byte)values[2] & 0xFF);
        }
        if (!Player2.sameColor(rgb, frameOffsets))
        {
          Player2.copy3(rgb, frameOffsets);
          repaintArea();
        }
        return;
      }

      int[] values = element.slots;
      values[4] = frameOffsets[0];
      values[5] = frameOffsets[1];
      values[6] = frameOffsets[2];
      return;
    }

    super.applyProperty(id, write, element);
  }

  public final void onStateChanged()
  {
    if (type != 0)
    {
      super.onStateChanged();
    }
    else
    {
      refresh();
    }
  }

  public final void onBoundsChanged()
  {
    // Text kind rewraps only in wrap mode and only when the width differs from the one last
    // wrapped to; it does not run the Widget bounds handling.
    if (type != 0)
    {
      super.onBoundsChanged();
    }
    else
    {
      if ((animated) && (wrapWidth != width))
      {
        wrapText();
      }
    }
  }

  public Animation(int componentType)
  {
    // Type 0 falls out of the switch to get alignment 0, an empty string and one line; type 1
    // needs no setup, type 2 gets three colour channels, and every other type gets the one-element
    // buffer used by property 7.
    type = (byte)componentType;

    switch (componentType)
    {
    default:
      args = new int[1];
      return;
    case 1:
      return;
    case 2:
      frameOffsets = new short[3];
      return;
    case 0:
    }

    mode = 0;
    sequence = new NullTermBytes();
    lineCount = 1;
  }

  public final void readState(SceneNode data)
  {
    switch (type)
    {
    // Frame kind clears the image target, reads the shared image flags, then the frame source and
    // start frame; setFrame then wraps the frame number and sizes the widget.
    default:
      target = null;
      readImage(data);
      frameSource = (Sprite2)data.readValue((byte)-56, true, false);
      frameIndex = data.readInt();
      setFrame(frameIndex);
      return;
    case 1:
      readImage(data);
      return;
    case 2:
      readRect(data);
      return;
    case 0:
    }

    readText(data);
  }

}
