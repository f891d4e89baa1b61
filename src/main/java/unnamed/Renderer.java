package unnamed;

import javax.microedition.lcdui.Graphics;

/** Drawing on the canvas Graphics for one frame. */
public class Renderer
{
  public int width;
  public int height;
  private final Graphics g;

  public Renderer(Graphics g, int width, int height)
  {
    this.g = g;
    this.width = width;
    this.height = height;
  }

  public void setClip(int x, int y, int w, int h)
  {
    g.setClip(x, y, w, h);
  }

  /** Begins a frame: drawing starts from the screen's origin. */
  public void render()
  {
    // Undoes any translation left on the Graphics, so frame coordinates are screen coordinates.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
  }

  /** Fills the rectangle, or the whole screen when it is null. */
  public void fillArea(ProgressBar r, int rgb)
  {
    if( r == null )
    {
      fillRect(0, 0, width, height, rgb);
    }
    else
    {
      fillRect(r.x, r.y, r.width, r.height, rgb);
    }
  }

  public void drawBar(ProgressBar r, int rgb)
  {
    drawRect(r.x, r.y, r.width, r.height, rgb);
  }

  public void fillRect(int x, int y, int w, int h, int rgb)
  {
    g.setColor(rgb);
    g.fillRect(x, y, w, h);
  }

  public void drawRect(int x, int y, int w, int h, int rgb)
  {
    g.setColor(rgb);
    // Graphics.drawRect covers w + 1 by h + 1 pixels; the - 1 keeps the outline on the area
    // fillRect would fill.
    g.drawRect(x, y, w - 1, h - 1);
  }

  /** Draws the text with its top left at x, y. */
  public void drawText(FontData font, TextItem text, int x, int y, int rgb)
  {
    g.setColor(rgb);
    font.draw(g, text, x, y);
  }
}
