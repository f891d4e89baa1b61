// Stand-in: JSR-256 is not served by any registry; only the members the game calls.
package javax.microedition.sensor;

/** The samples of one channel. */
public class Data
{
  private final ChannelInfo channel;
  private final int[] values;

  public Data(ChannelInfo channel, int[] values)
  {
    this.channel = channel;
    this.values = values;
  }

  public ChannelInfo getChannelInfo()
  {
    return channel;
  }

  public int[] getIntValues()
  {
    return values;
  }
}
