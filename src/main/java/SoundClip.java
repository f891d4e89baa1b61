/*
 * Plays in-memory audio through the Java ME media API: open builds a Player from data with locator
 * as its content type and realizes it, getState reports that player's state or 0 when there is
 * none, and close removes the clip from the manager's bank and closes the player. Each of these
 * synchronizes on the sound manager object, and errors in open and close are ignored.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundClip
{
  public String locator = new String();

  public byte[] data = null;
  public Player player;

  public final void close()
  {
    synchronized (Player2.getSoundManager())
    {
      Player2.getSoundManager().bank.removeClip(this);
      try
      {
        player.close();
      }
      catch (Exception ignore)
      {
      }
      player = null;
    }
  }

  public final int getState()
  {
    int state = 0;
    synchronized (Player2.getSoundManager())
    {
      if (player != null)
      {
        state = player.getState();
      }
    }
    return state;
  }

  public final void open()
  {
    try
    {
      Player p;
      synchronized (Player2.getSoundManager())
      {
        p = this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), this.locator);
        p.realize();
      }
    }
    catch (Throwable ignore)
    {
    }
  }

}
