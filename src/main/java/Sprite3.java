/**
 * Plays a clip (a kind-1 Element) over duration ms once it is started; at the end it posts event
 * 13 with listenerId to the listener. Kind 7 plays the music groups.
 */
public class Sprite3 extends Element
{
  public Element clip;
  public int duration;
  public int time;
  public int loops;
  public boolean running;
  public Widget listener;
  public int listenerId;
  public boolean muted;
  public byte music;

  /**
   * A duration of zero or less takes the clip's length. With no clip it stays as given, so the
   * first tick already reaches the end.
   */
  public Sprite3(Element clip, int duration, int mode)
  {
    super(4);
    this.clip = clip;
    if (duration <= 0 && clip != null)
    {
      duration = clip.length();
    }
    this.duration = duration;
  }

  public Sprite3(int kind)
  {
    super(kind);
    // -1 means no group is playing, so playMusic starts any group from 0 up.
    music = -1;
  }

  public final void setListener(Widget listener, int id)
  {
    this.listener = listener;
    listenerId = id;
  }

  // mode (2 at every caller, as in the constructor) is not used.
  public final void setLoop(int count, int mode)
  {
    loops = count;
  }

  /**
   * Starts from the beginning: the clip's targets store their base values first.
   */
  public final void start()
  {
    time = 0;
    if (clip != null)
    {
      clip.apply(0, true);
    }
    play();
  }

  public final void play()
  {
    if (!running)
    {
      running = true;
      activate();
    }
  }

  public final void rewind()
  {
    time = 0;
    if (clip != null)
    {
      clip.apply(0, false);
    }
  }

  public final void reset()
  {
    stop();
    time = 0;
    loops = 0;
  }

  private void stop()
  {
    if (running)
    {
      running = false;
      deactivate();
    }
  }

  public final void dispose()
  {
    stop();
    listener = null;
    clip = null;
  }

  /**
   * A negative loops repeats forever, a positive one is spent one per wrap, and zero ends the
   * clip. The wrap uses modulo, so one large step spends only one loop. For example, duration
   * 1000, time 950 and dt 100 wrap to 50.
   */
  public final void tick(int now, int dt)
  {
    if (!running)
    {
      return;
    }
    time += dt;
    if (time >= duration)
    {
      if (loops != 0)
      {
        if (loops > 0)
        {
          loops--;
        }
        time = duration > 0 ? time % duration : 0;
      }
      else
      {
        // Clamps to the end and applies it, so the clip shows its final values before event 13 is
        // posted.
        time = duration;
        if (clip != null)
        {
          clip.apply(time, false);
        }
        // Stopping before the dispatch lets a handler that calls start or play set running again
        // and reactivate.
        stop();
        if (listener != null)
        {
          listener.dispatchEvent(listener, 13, listenerId);
        }
        return;
      }
    }
    if (clip != null)
    {
      clip.apply(time, false);
    }
  }

  /**
   * Kind 7: plays sound resource grp of bundle 3 (released with the music on entering play) on the
   * sound channel, looping, unless muted or the same group is already playing.
   */
  public final void playMusic(byte grp)
  {
    if (muted || grp == music)
    {
      return;
    }
    // music is set before the resource check, so a group that is not a sound still counts as
    // current and repeats of it return early.
    stopMusic();
    music = grp;
    SceneNode sounds = Player2.root.scene.resources.getChild(3, false);
    if (sounds.slots == null || grp < 0 || grp >= sounds.slots.length || !(sounds.slots[grp] instanceof Player2))
    {
      return;
    }
    Player2 channel = Player2.getSoundManager().channels[0];
    channel.setOwner((Player2)sounds.getObject(grp));
    channel.soundPlayer.play(-1);
  }

  public final void stopMusic()
  {
    // Resetting music lets the next playMusic of any group play.
    music = -1;
    Player2.getSoundManager().stopAll();
  }
}
