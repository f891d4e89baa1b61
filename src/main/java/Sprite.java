/**
 * Container widget. Children are linked through sibling in paint order and are placed relative to
 * the container's box less its scroll origin. Kinds 2 and 3 are lists whose arrow keys move the
 * focus between the children, up and down for kind 2, left and right for kind 3.
 */
public class Sprite extends Widget
{
  public byte type;
  public byte id;
  public short originX;
  public short originY;
  public Widget child;
  public boolean needsLayout;
  public int selection;

  public Sprite(int kind)
  {
    type = (byte)kind;
  }

  /**
   * Widget base, then a byte id, a var-short child count and that many dynamic child widgets.
   */
  public void readState(SceneNode reader)
  {
    super.readState(reader);
    id = reader.readByte();
    int n = reader.readShort();
    for (int i = 0; i < n; i++)
    {
      Widget w = (Widget)reader.readValue((byte)0, true, false);
      if (w != null)
      {
        w.setParent(this);
      }
    }
  }

  public final void addChild(Widget w)
  {
    // Clearing sibling first keeps a widget taken from another list from bringing that list's tail
    // along with it.
    w.sibling = null;
    if (child == null)
    {
      child = w;
      return;
    }
    Widget last = child;
    while (last.sibling != null)
    {
      last = last.sibling;
    }
    last.sibling = w;
  }

  public final void removeChild(Widget w)
  {
    if (child == w)
    {
      child = w.sibling;
    }
    else
    {
      for (Widget c = child; c != null; c = c.sibling)
      {
        if (c.sibling == w)
        {
          c.sibling = w.sibling;
          break;
        }
      }
    }
    // A widget not in the list leaves the list unchanged, but its sibling is still cleared.
    w.sibling = null;
  }

  public final Widget getChild(int index)
  {
    Widget c = child;
    // A negative index yields the first child, and an index past the end yields null.
    while (c != null && index-- > 0)
    {
      c = c.sibling;
    }
    return c;
  }

  /**
   * Paints the visible children clipped to this box, translated by its position less its origin.
   */
  public void paint(Sprite2 g)
  {
    short cx = g.clipX;
    short cy = g.clipY;
    short cw = g.width;
    short ch = g.clipHeight;
    int left = posX + g.offsetX;
    int top = posY + g.offsetY;
    int right = left + width;
    int bottom = top + height;
    // The box is intersected with the current clip; if the result is empty, nothing is painted.
    if (left < cx)
      left = cx;
    if (top < cy)
      top = cy;
    if (right > cx + cw)
      right = cx + cw;
    if (bottom > cy + ch)
      bottom = cy + ch;
    if (right <= left || bottom <= top)
      return;
    g.setClipRect((short)left, (short)top, (short)(right - left), (short)(bottom - top));
    short dx = (short)(posX - originX);
    short dy = (short)(posY - originY);
    g.translate(dx, dy);
    for (Widget c = child; c != null; c = c.sibling)
    {
      if (c.visible)
      {
        c.paint(g);
      }
    }
    // Translation and clip are put back so later siblings paint in the frame the caller set.
    g.translate((short)-dx, (short)-dy);
    g.setClipRect(cx, cy, cw, ch);
  }

  public void invalidate()
  {
    repaintArea();
  }

  /**
   * Focus goes to the selected child of a list.
   */
  public Widget asWidget()
  {
    if (type == 2 || type == 3)
    {
      Widget c = getChild(selection);
      if (c != null)
      {
        // A list inside a list hands the focus on down to its own selected child.
        return c.asWidget();
      }
    }
    return this;
  }

  public void setSelection(int index)
  {
    selection = index;
    Widget c = getChild(index);
    // The selection is stored even while hidden; focus moves only while this is shown.
    if (c != null && isShown())
    {
      Player2.root.scene.setFocus(c);
    }
  }

  /**
   * Scrolls so that w, one of the children, lies inside this box; with centre set it is centred.
   */
  public final void scrollTo(Widget w, boolean centre)
  {
    short ox = originX;
    short oy = originY;
    if (centre)
    {
      // Example: a child at posX 100 and width 20 in a box 60 wide gives ox 100 + 10 - 30 = 80.
      ox = (short)(w.posX + (w.width >> 1) - (width >> 1));
      oy = (short)(w.posY + (w.height >> 1) - (height >> 1));
    }
    else
    {
      if (w.posX < ox)
        ox = w.posX;
      // For a child larger than the box, this later test wins, so its right and bottom edges stay
      // in view.
      if (w.posX + w.width > ox + width)
        ox = (short)(w.posX + w.width - width);
      if (w.posY < oy)
        oy = w.posY;
      if (w.posY + w.height > oy + height)
        oy = (short)(w.posY + w.height - height);
    }
    if (ox != originX || oy != originY)
    {
      originX = ox;
      originY = oy;
      repaintArea();
    }
  }

  /**
   * A list moves the focus to the previous or next visible child on an arrow key (1 up, 2 down,
   * 3 left, 4 right) and its select key (5) activates the focused child with event -125.
   */
  public boolean handleEvent(Widget target, int evt, int code)
  {
    if (type != 2 && type != 3)
    {
      return false;
    }
    // This test comes before the arrow test so the select key on a child activates it instead of
    // being refused below.
    if (evt == -120 && code == 5 && target != this)
    {
      target.dispatchEvent(target, -125, 0);
      return true;
    }
    if (evt != -121 && evt != -120)
    {
      return false;
    }
    int step;
    if (code == (type == 2 ? 1 : 3))
      step = -1;
    else if (code == (type == 2 ? 2 : 4))
      step = 1;
    else
      return false;
    int n = 0;
    for (Widget c = child; c != null; c = c.sibling)
    {
      n++;
    }
    int at = selection;
    for (int i = 0; i < n; i++)
    {
      // The index wraps both ways; example: 4 children, at 0 and step -1 give 3. With no children
      // the loop never runs, so n is never a zero divisor.
      at = (at + step + n) % n;
      Widget c = getChild(at);
      if (c.visible)
      {
        selection = at;
        scrollTo(c, false);
        Player2.root.scene.setFocus(c);
        return true;
      }
    }
    // Reached only when no child is visible; the selection stays as it was.
    return false;
  }
}
