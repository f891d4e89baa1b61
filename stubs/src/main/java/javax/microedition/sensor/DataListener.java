// Stand-in: JSR-256 is not served by any registry; only the members the game calls.
package javax.microedition.sensor;

public interface DataListener
{
  void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
