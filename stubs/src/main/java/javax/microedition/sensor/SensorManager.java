// Stand-in: JSR-256 is not served by any registry; this plays the one device this project needs.
package javax.microedition.sensor;

/**
 * Stand-in for the JSR-256 sensor registry of a phone with one three-axis accelerometer.
 */
public final class SensorManager
{
  private static final SensorInfo ACCELEROMETER = new SensorInfo()
  {
    private final ChannelInfo[] channels = { new ChannelInfo("axis_x"), new ChannelInfo("axis_y"), new ChannelInfo("axis_z") };

    public String getUrl()
    {
      return "sensor:acceleration;contextType=user;model=standin";
    }

    public String[] getPropertyNames()
    {
      return new String[0];
    }

    public ChannelInfo[] getChannelInfos()
    {
      return channels;
    }
  };

  private SensorManager()
  {
  }

  /** The sensors that match; never null. Either argument may be null to match any. */
  public static SensorInfo[] findSensors(String quantity, String contextType)
  {
    if( (quantity == null || quantity.equals("acceleration")) && (contextType == null || contextType.equals("user")) )
    {
      return new SensorInfo[] { ACCELEROMETER };
    }
    return new SensorInfo[0];
  }
}
