package unnamed;

/** A plain screen rectangle, used for the loading bar. */
public class ProgressBar
{
  public int x;
  public int y;
  public int width;
  public int height;

  /**
   * The fields are kept as given, and Renderer reads them with no checks.
   */
  public void setBounds(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
