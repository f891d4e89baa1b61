// Stand-in: the "sensor:" connection for MicroEmulator's Connector, which has no JSR-256.
package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorManager;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in accelerometer connection. The host (a test, or whatever moves the emulated phone)
 * hands it samples through {@link #sample}; each one goes to the listener set on an open
 * connection, one Data per axis.
 */
public class Connection implements ClosedConnection, SensorConnection
{
  private static Connection open;

  private DataListener listener;
  private ChannelInfo[] channels;

  public javax.microedition.io.Connection open(String name) throws IOException
  {
    if( !name.startsWith("sensor:acceleration") )
    {
      throw new IOException("no such sensor: " + name);
    }
    channels = SensorManager.findSensors("acceleration", null)[0].getChannelInfos();
    open = this;
    return this;
  }

  /**
   * bufferSize is ignored: each sample reaches the listener at once, not in buffers of that size
   * as in JSR-256.
   */
  public synchronized void setDataListener(DataListener listener, int bufferSize)
  {
    this.listener = listener;
  }

  public synchronized void removeDataListener()
  {
    listener = null;
  }

  public void close()
  {
    removeDataListener();
    if( open == this )
    {
      open = null;
    }
  }

  /** Hands one three-axis sample to the listener of the open connection; false if none listens. */
  public static boolean sample(int x, int y, int z)
  {
    Connection c = open;
    DataListener l;
    if( c == null )
    {
      return false;
    }
    synchronized( c )
    {
      l = c.listener;
    }
    if( l == null )
    {
      return false;
    }
    int[] xyz = { x, y, z };
    Data[] data = new Data[3];
    for( int i = 0; i < 3; i++ )
    {
      data[i] = new Data(c.channels[i], new int[] { xyz[i] });
    }
    l.dataReceived(c, data, false);
    return true;
  }
}
