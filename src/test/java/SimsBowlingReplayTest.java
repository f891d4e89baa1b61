import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import unnamed.Phone;

/** The bowling game's kept replays, a match's end, vibra and the mood feedback, by keys from the MIDlet's start. */
public class SimsBowlingReplayTest
{
  private final File home;
  /**
   * Replaced by each menu() call. The new phone shares the storage, so replays and stats outlive
   * the old one.
   */
  private Phone p;

  public SimsBowlingReplayTest() throws Exception
  {
    home = Files.createTempDirectory("phone").toFile();
  }

  private Object scene() throws Exception
  {
    return p.get(p.get("Player2", "root"), "scene");
  }

  private Object top() throws Exception
  {
    return p.get(scene(), "pendingTask");
  }

  private int type() throws Exception
  {
    return (Byte)p.get(top(), "type");
  }

  private void await(int type) throws Exception
  {
    assertTrue("screen kind " + type, Phone.until(() -> type() == type, 10000));
  }

  private Object match() throws Exception
  {
    return p.get(scene(), "game");
  }

  private int get(Object o, String field) throws Exception
  {
    return ((Number)p.get(o, field)).intValue();
  }

  /** Powers the phone on (a kill, when one was on) and goes through the language and the title to the main menu. */
  private void menu() throws Exception
  {
    p = new Phone(home, "SimsBowling", "--resizableDevice", "240", "320");
    // The language screen (12) shows only while no language is stored. Later starts open on the
    // title (28).
    assertTrue(Phone.until(() -> type() == 12 || type() == 28, 20000));
    if( type() == 12 )
    {
      p.key(Phone.FIRE);
      await(28);
    }
    p.key(Phone.FIRE);
    await(14);
  }

  /** From the main menu: the game modes (focused on the streak game), their first choices and the intro, to a match. */
  private void play() throws Exception
  {
    play(false);
  }

  /** The same, with the ten-frame game (the choice above the streak game) when asked for. */
  private void play(boolean tenFrames) throws Exception
  {
    p.key(Phone.DOWN);
    p.key(Phone.FIRE);
    await(7);
    if( tenFrames )
    {
      p.key(Phone.UP);
    }
    // Presses FIRE until the match (3) shows, since the screens in between vary; the intro, for
    // one, appears once a session. Each poll presses only while the match is not yet there.
    assertTrue(Phone.until(() -> {
      if( type() != 3 )
      {
        p.key(Phone.FIRE);
      }
      return type() == 3;
    }, 20000));
  }

  /** Presses an arrow (a step of 8) until the aim's byte is about the value. */
  private void aim(int shift, int value) throws Exception
  {
    // A press moves the byte by 8, so a tolerance of 4 stops the loop without overshooting. For
    // example, from 0x70 toward 0x80: RIGHT gives 0x78, then RIGHT gives 0x80.
    for( int b; Math.abs((b = get(match(), "status") >> shift & 0xff) - value) > 4; )
    {
      p.key(b > value ? Phone.LEFT : Phone.RIGHT);
    }
  }

  /** Throws by keys until the check holds: aimed into the pocket for strikes, else the first aim (a foul). */
  private void bowl(boolean strikes, Phone.Check until) throws Exception
  {
    // Ninety seconds in all; the loop stops as soon as the check holds.
    for( long end = System.currentTimeMillis() + 90000; !until.test(); )
    {
      assertTrue(System.currentTimeMillis() < end);
      int state = get(match(), "state");
      if( strikes && state >= 2 && state <= 4 )
      {
        // Aim states 2 to 4 read the bytes at shifts 16, 8 and 0, with targets 0xc0, 0x80 and 0x78
        // respectively.
        aim(32 - 8 * state, new int[] { 0xc0, 0x80, 0x78 }[state - 2]);
      }
      // No press in state 15, nor while another screen is on top.
      if( type() == 3 && state != 15 )
      {
        // A quick press: the game loop takes a key every 10 ms.
        p.callOn(p.display(), "org.microemu.DisplayAccess", "keyPressed", Phone.FIRE);
        p.callOn(p.display(), "org.microemu.DisplayAccess", "keyReleased", Phone.FIRE);
        // The press is taken before the next aim, however busy the machine.
        for( long taken = System.currentTimeMillis() + 200; get(match(), "state") == state && System.currentTimeMillis() < taken; )
        {
          Thread.sleep(5);
        }
      }
    }
  }

  private void pick(int item) throws Exception
  {
    for( int i = 0; i < item; i++ )
    {
      p.key(Phone.DOWN);
    }
    p.key(Phone.FIRE);
  }

  @Test
  public void aStrikeReplayKeptIsBrowsedPreviewedAndWatchedAfterARestart() throws Exception
  {
    menu();
    play();
    // Strikes until state 13, then a foul to bring back the first throw to aim (state 1).
    bowl(true, () -> get(match(), "state") == 13);
    bowl(false, () -> get(match(), "state") == 1);
    // The pause menu's replays: the first of ten slots is empty; select asks to keep the last throw there.
    p.key(Phone.SOFT2);
    await(18);
    pick(4);
    await(17);
    Object flags = p.get(scene(), "replayIndex");
    assertEquals(0, get(flags, "status"));
    assertEquals(3, get(flags, "category"));
    p.key(Phone.FIRE);
    await(28);
    p.key(Phone.UP);
    p.key(Phone.FIRE);
    await(17);
    // Once kept, slot 0 is no longer empty (category 3).
    assertEquals(0, get(flags, "category"));

    // The phone is killed without an exit; the replay kept in slot 0 must survive this.
    menu();
    play();
    p.key(Phone.SOFT2);
    await(18);
    pick(4);
    await(17);
    Object slots = p.get(scene(), "replayIndex");
    assertEquals(0, get(slots, "category"));
    assertTrue(((boolean[])p.get(slots, "unlocked"))[0]);
    // Browsed: the next slot is empty, back to the kept strike, whose pins all stand.
    p.key(Phone.RIGHT);
    assertEquals(1, get(slots, "status"));
    assertEquals(3, get(slots, "category"));
    p.key(Phone.LEFT);
    assertEquals(0, get(slots, "category"));
    assertEquals(0, ((Number)p.callOn(match(), "Player2", "displayPins")).intValue());
    // Watched: the ball rolls down the lane into the pins, then the slot shows again.
    p.key(Phone.FIRE);
    Object ball = p.get(p.get(p.get(scene(), "overlayScene"), "ballModel"), "pointA");
    assertTrue(Phone.until(() -> (Boolean)p.get(match(), "replaying") && get(match(), "state") == 5, 5000));
    // The depth is compared in units of 65536: -10 << 16 is -655360.
    assertTrue(Phone.until(() -> get(ball, "depth") < -10 << 16, 10000));
    // 1023 has all ten low bits set, one per pin.
    assertTrue(Phone.until(() -> ((Number)p.callOn(p.get(match(), "actor"), "Actor", "buildMask")).intValue() == 1023, 10000));
    assertTrue(Phone.until(() -> get(match(), "state") == 16, 15000));
    // Back in the pause menu the match is as it was: its first throw to aim.
    p.key(Phone.SOFT2);
    await(18);
    p.key(Phone.FIRE);
    await(3);
    assertEquals(1, get(match(), "state"));
    assertEquals(0, get(p.get(((Object[])p.get(p.get(match(), "game"), "players"))[0], "game"), "frame"));
  }

  @Test
  public void aReplayKeptAfterWatchingAnotherIsTheLastThrow() throws Exception
  {
    menu();
    play();
    // The first throw (the first aim: a foul, its pins shown all down) is kept in slot 1.
    bowl(false, () -> throwsMade() == 1 && get(match(), "state") == 1);
    p.key(Phone.SOFT2);
    await(18);
    pick(4);
    await(17);
    p.key(Phone.FIRE);
    await(28);
    p.key(Phone.UP);
    p.key(Phone.FIRE);
    await(17);
    assertEquals(1023, ((Number)p.callOn(match(), "Player2", "displayPins")).intValue());
    // Back to the match: the next throw, into the pocket (a spare of the full rack).
    p.key(Phone.SOFT2);
    await(18);
    p.key(Phone.FIRE);
    await(3);
    bowl(true, () -> throwsMade() == 2 && get(match(), "state") == 1);
    // The aim of the throw about to be kept; the replay must restore it.
    int aim = get(match(), "savedState");
    // Slot 1 watched to its end, then the last throw kept in slot 2: its category, pins and aim.
    p.key(Phone.SOFT2);
    await(18);
    pick(4);
    await(17);
    p.key(Phone.FIRE);
    assertTrue(Phone.until(() -> (Boolean)p.get(match(), "replaying") && get(match(), "state") == 5, 5000));
    assertTrue(Phone.until(() -> get(match(), "state") == 16, 15000));
    // RIGHT moves to the second slot (index 1), which stays empty until kept here.
    p.key(Phone.RIGHT);
    p.key(Phone.FIRE);
    await(28);
    p.key(Phone.UP);
    p.key(Phone.FIRE);
    await(17);
    Object flags = p.get(scene(), "replayIndex");
    assertEquals(1, get(flags, "category"));
    assertEquals(0, ((Number)p.callOn(match(), "Player2", "displayPins")).intValue());
    p.key(Phone.FIRE);
    assertTrue(Phone.until(() -> (Boolean)p.get(match(), "replaying") && get(match(), "state") == 5, 5000));
    assertEquals(aim, get(match(), "savedState"));
  }

  /** Plays (fouls, the first aim) until the after-game screen shows. */
  private void finish() throws Exception
  {
    // State 15 is the match's end. Pressing stops there, then waits for the after-game screen.
    bowl(false, () -> type() == 13 || get(match(), "state") == 15);
    await(13);
    assertArrayEquals(new byte[] { 111, 84, 85 }, (byte[])p.get(top(), "items"));
  }

  @Test
  public void aMatchPlayedToItsEndShowsTheAfterGameScreenWhoseChoicesWork() throws Exception
  {
    menu();
    play();
    finish();
    // The stats, over the main menu (38 opens 42 and 49 first, and back goes through them).
    pick(1);
    await(10);
    p.key(Phone.SOFT2);
    await(4);
    p.key(Phone.SOFT2);
    await(14);
    play();
    finish();
    // The main menu.
    pick(2);
    await(14);
  }

  @Test
  public void aFinishedMatchsStatsAreKeptWhenTheMidletIsKilled() throws Exception
  {
    menu();
    play();
    finish();
    // Again: a new match of the same game, then the phone is switched off without an exit.
    p.key(Phone.FIRE);
    assertTrue(Phone.until(() -> type() == 3, 10000));
    Object card = p.get(((Object[])p.get(p.get(match(), "game"), "players"))[0], "game");
    assertFalse((Boolean)p.get(card, "finished"));
    assertEquals(0, get(card, "frame"));
    // A new phone without an exit: the stats must already have been saved when the match finished.
    menu();
    pick(4);
    await(10);
    int[] played = (int[])p.get(p.get(scene(), "stats"), "gamesPlayed");
    // Summed over the three game kinds, as only one match was finished.
    assertEquals(1, played[0] + played[1] + played[2]);
    Object text = p.callOn(p.get(top(), "bundle"), "SceneNode", "getObject", 2);
    String shown = (String)p.call("Player2", "toJavaString", p.get(text, "sequence"));
    assertTrue(shown, shown.contains(" 1/"));
  }

  /** The durations the phone vibrated for, from now on (MicroEmulator's device takes Display.vibrate). */
  private List<Integer> vibrations() throws Exception
  {
    List<Integer> durations = new ArrayList<>();
    Class<?> factory = p.type("org.microemu.device.DeviceFactory");
    Class<?> api = p.type("org.microemu.device.Device");
    Object device = factory.getMethod("getDevice").invoke(null);
    // Only positive durations count, as vibrate(0) stops the vibra. Every call is still passed on
    // to the real device.
    InvocationHandler h = (o, m, a) -> {
      if( m.getName().equals("vibrate") && (Integer)a[0] > 0 )
      {
        durations.add((Integer)a[0]);
      }
      return m.invoke(device, a);
    };
    // The interface comes from the phone's class loader, so the proxy must be defined there too.
    factory.getMethod("setDevice", api).invoke(null, Proxy.newProxyInstance(p.loader, new Class<?>[] { api }, h));
    return durations;
  }

  /** The result shown over the lane: its text. */
  private String resultText() throws Exception
  {
    Object texts = p.callOn(p.get(scene(), "resources"), "SceneNode", "getChild", 43, true);
    Object text = p.callOn(texts, "SceneNode", "getObject", 8);
    return (String)p.call("Player2", "toJavaString", p.get(text, "sequence"));
  }

  private int throwsMade() throws Exception
  {
    Object card = p.get(((Object[])p.get(p.get(match(), "game"), "players"))[0], "game");
    // Two throws per frame before the current one: frame 1, roll 1 gives 3.
    return get(card, "frame") * 2 + get(card, "roll");
  }

  @Test
  public void withVibraOnAThrowsResultVibratesAndWithItOffNot() throws Exception
  {
    menu();
    // Installed before the match, so the first result's vibration is caught.
    List<Integer> vibrations = vibrations();
    play(true);
    bowl(false, () -> vibrations.size() > 0);
    bowl(false, () -> get(match(), "state") == 1);
    assertEquals(1, vibrations.size());
    // Vibra off in the pause menu's options, then back to the match.
    p.key(Phone.SOFT2);
    await(18);
    // Options is the second item in the pause menu, and vibra is its third item.
    pick(1);
    await(2);
    pick(2);
    p.key(Phone.SOFT2);
    await(18);
    // UP then FIRE resumes the match, the item above.
    p.key(Phone.UP);
    p.key(Phone.FIRE);
    await(3);
    int thrown = throwsMade();
    bowl(false, () -> throwsMade() != thrown);
    bowl(false, () -> get(match(), "state") == 1);
    assertEquals(1, vibrations.size());
  }

  @Test
  public void aStrikeShowsTheMoodFeedbackWithItsResult() throws Exception
  {
    menu();
    play();
    bowl(true, () -> get(match(), "state") == 13);
    // Text 253 (a strike), then the mood's feedback: a gain of 10 or more (274).
    assertTrue(resultText(), resultText().matches("T\\d+\\.253 T\\d+\\.274"));
  }
}
