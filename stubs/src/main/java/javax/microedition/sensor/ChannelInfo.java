// Stand-in: JSR-256 is not served by any registry; only the members the game calls.
package javax.microedition.sensor;

/** One channel (axis) of a sensor. */
public class ChannelInfo
{
  private final String name;

  public ChannelInfo(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
