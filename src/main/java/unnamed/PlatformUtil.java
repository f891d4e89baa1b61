package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The phone's services for the game: frame clock and pacing, key mapping, tones, jar resources
 * (found by numeric id) and record stores.
 */
public class PlatformUtil
{
  /**
   * Key kinds past Canvas.GAME_D (12), so the soft keys never share a kind with a game action.
   */
  public static final int KEY_SOFT1 = 13;
  public static final int KEY_SOFT2 = 14;

  // One frame every 40 ms: the callSerially loop is not paced by the host.
  private static final int FRAME_MS = 40;

  private static long lastMillis;
  private static long nextFrame;
  private static int clock;
  private static int timeLimit;
  private static int keyState;
  private static boolean soundOn;

  /**
   * Room for 32 mappings; once all are taken, mapKey drops a new code.
   */
  private static int[] keyCodes = new int[32];
  private static int[] keyKinds = new int[32];
  private static int keyCount;

  public static void initPlatform()
  {
    lastMillis = System.currentTimeMillis();
    // Starting at 1 keeps getTime from ever returning 0.
    clock = 1;
    timeLimit = 0;
    keyCount = 0;
    // Default keys: the arrows and fire, the keypad 2/4/6/8/5 and the two soft keys.
    int[] codes = { -1, -2, -3, -4, -5, '2', '8', '4', '6', '5', -6, -7 };
    int[] kinds = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE, KEY_SOFT1, KEY_SOFT2 };
    for( int i = 0; i < codes.length; i++ )
    {
      mapKey(codes[i], kinds[i]);
    }
  }

  /** The longest step, in ms, the frame clock takes between two readings. */
  public static void setTimeLimit(int ms)
  {
    timeLimit = ms;
  }

  public static void pause() throws IOException
  {
    // Held keys are forgotten until the next pollInput samples them again.
    keyState = 0;
  }

  /** Once per frame: waits out the rest of the frame, then samples the held keys. */
  public static void pollInput() throws Exception
  {
    // nextFrame starts at 0, so the first call does not wait, and a late frame does not sleep.
    long wait = nextFrame - System.currentTimeMillis();
    if( wait > 0 )
    {
      Thread.sleep(wait);
    }
    // Counted from now, not from the last deadline, so a late frame never makes the frames after
    // it shorter.
    nextFrame = System.currentTimeMillis() + FRAME_MS;
    keyState = GameScreen.instance.getKeyStates();
  }

  public static int pollKey() throws IOException
  {
    return keyState;
  }

  /** Kind in the high 16 bits, the key code in the low 16; 0 for a key with no mapping. */
  public static int translateKey(int keyCode)
  {
    for( int i = 0; i < keyCount; i++ )
    {
      if( keyCodes[i] == keyCode )
      {
        // Example: code -1 mapped to Canvas.UP (1) gives 0x1FFFF. A negative code keeps only its
        // low 16 bits.
        return (keyKinds[i] << 16) | (keyCode & 0xFFFF);
      }
    }
    return 0;
  }

  public static boolean isMapped(int keyCode)
  {
    return translateKey(keyCode) != 0;
  }

  /** Maps a key code to a kind, replacing its old mapping. */
  public static void mapKey(int keyCode, int kind)
  {
    int i = 0;
    // Stops at the code's slot, or at keyCount when the code is new.
    while( i < keyCount && keyCodes[i] != keyCode )
    {
      i++;
    }
    if( i < keyCodes.length )
    {
      keyCodes[i] = keyCode;
      keyKinds[i] = kind;
      if( i == keyCount )
      {
        keyCount++;
      }
    }
  }

  /** Milliseconds of the frame clock since initPlatform; starts at 1, never 0. */
  public static int getTime()
  {
    long now = System.currentTimeMillis();
    long step = now - lastMillis;
    lastMillis = now;
    // A limit of 0 means no cap. With a limit of 100, a two-second gap adds only 100.
    if( timeLimit > 0 && step > timeLimit )
    {
      step = timeLimit;
    }
    // A clock that went back adds nothing.
    if( step > 0 )
    {
      clock += (int)step;
    }
    return clock;
  }

  public static void setSound(boolean on)
  {
    soundOn = on;
  }

  /** A tone of the MIDI note lasting tenths x 100 ms; volume 0 means full volume. */
  public static void playTone(int note, int tenths, int volume) throws IOException
  {
    if( !soundOn )
    {
      return;
    }
    try
    {
      // The duration is in ms: tenths 3 gives 300 ms. Any failure is ignored, so a phone without
      // tones plays nothing.
      Manager.playTone(note, tenths * 100, volume == 0 ? 100 : volume);
    }
    catch( Exception e )
    {
    }
  }

  // Tones from Manager.playTone are short and end by themselves; no player is held to stop.
  public static void stopSound()
  {
  }

  public static void stopAll()
  {
    // Tones stay off until setSound(true).
    soundOn = false;
  }

  public static DataInputStream openStream(int resId) throws IOException
  {
    // Resources sit at the jar root, named by their decimal id: 519 is "/519".
    InputStream in = PlatformUtil.class.getResourceAsStream("/" + resId);
    if( in == null )
    {
      throw new IOException("no resource " + resId);
    }
    return new DataInputStream(in);
  }

  public static byte[] readResource(int resId) throws IOException
  {
    DataInputStream in = openStream(resId);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[512];
    int n;
    while( (n = in.read(buffer)) > 0 )
    {
      out.write(buffer, 0, n);
    }
    closeStream(in);
    return out.toByteArray();
  }

  /** Writes record rec of the store name, adding records until it exists; 1 on success. */
  public static int writeFile(String name, int rec, byte[] data)
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(name, true);
      // Record ids start at 1. For rec 3 in a new store, empty records 1 to 3 are added, then 3 is
      // set.
      while( store.getNextRecordID() <= rec )
      {
        store.addRecord(null, 0, 0);
      }
      store.setRecord(rec, data, 0, data.length);
      return 1;
    }
    catch( Exception e )
    {
      // Any failure, a null data included, gives 0, and the store is still closed.
      return 0;
    }
    finally
    {
      closeStore(store);
    }
  }

  /** Record rec of the store name, or null when either is missing. */
  public static byte[] readFile(String name, int rec)
  {
    RecordStore store = null;
    try
    {
      // With false, reading never creates a store.
      store = RecordStore.openRecordStore(name, false);
      return store.getRecord(rec);
    }
    catch( Exception e )
    {
      return null;
    }
    finally
    {
      closeStore(store);
    }
  }

  private static void closeStore(RecordStore store)
  {
    try
    {
      if( store != null )
      {
        store.closeRecordStore();
      }
    }
    catch( Exception e )
    {
    }
  }

  /**
   * Takes any object. Null and other types are ignored, and close errors are dropped.
   */
  public static void closeStream(Object stream)
  {
    try
    {
      if( stream instanceof InputStream )
      {
        ((InputStream)stream).close();
      }
      else if( stream instanceof java.io.OutputStream )
      {
        ((java.io.OutputStream)stream).close();
      }
    }
    catch( IOException e )
    {
    }
  }
}
