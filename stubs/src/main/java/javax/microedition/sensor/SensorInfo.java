// Stand-in: JSR-256 is not served by any registry; only the members the game calls.
package javax.microedition.sensor;

public interface SensorInfo
{
  String getUrl();

  String[] getPropertyNames();

  ChannelInfo[] getChannelInfos();
}
