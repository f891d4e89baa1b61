// Stand-in: JSR-256 is not served by any registry; only the members the game calls.
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection
{
  void setDataListener(DataListener listener, int bufferSize);

  void removeDataListener();
}
