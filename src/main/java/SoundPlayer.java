import javax.microedition.media.Player;

/**
 * One sound channel: plays its clip through the manager's HandlerPool, which keeps at most four
 * clips open.
 */
public final class SoundPlayer
{
  public SoundClip clip;

  public final void setClip(SoundClip clip)
  {
    // The old clip is stopped first so it does not keep playing after this channel stops holding
    // it.
    stop();
    this.clip = clip;
  }

  /**
   * Plays the clip loopCount times (-1 forever); nothing plays while the manager's paused flag is
   * set.
   */
  public final void play(int loopCount)
  {
    Player2 manager = Player2.getSoundManager();
    SoundClip clip = this.clip;
    if (clip == null || manager.paused)
    {
      return;
    }
    synchronized (manager)
    {
      // If opening fails before a player exists, player stays null and the check below returns
      // without playing.
      if (clip.player == null)
      {
        manager.bank.addClip(clip);
        clip.open();
      }
      Player p = clip.player;
      if (p == null)
      {
        return;
      }
      try
      {
        p.setLoopCount(loopCount);
        p.start();
      }
      catch (Exception ignore)
      {
      }
    }
  }

  public final void stop()
  {
    SoundClip clip = this.clip;
    if (clip == null)
    {
      return;
    }
    synchronized (Player2.getSoundManager())
    {
      // Stopping leaves the player open and in the bank; only close releases it.
      if (clip.player != null && clip.getState() == Player.STARTED)
      {
        try
        {
          clip.player.stop();
        }
        catch (Exception ignore)
        {
        }
      }
    }
  }
}
