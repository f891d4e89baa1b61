import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import unnamed.Phone;

/** The falling-block MIDlet, driven by keys in headless MicroEmulator (176 x 220). */
public class RaceMIDletTest
{
  private Phone p;

  /** Starts the MIDlet with Race-Mode in its JAD, the sound off (no audio device here). */
  private Object start(int mode) throws Exception
  {
    File home = Files.createTempDirectory("phone").toFile();
    File jad = new File(home, "race.jad");
    Files.write(jad.toPath(), ("Race-Mode: " + mode + "\n").getBytes());
    p = new Phone(home, "RaceMIDlet", "--propertiesjad", jad.getPath());
    assertTrue(Phone.until(() -> p.get(p.get("Game", "app"), "canvas") != null, 10000));
    p.set(context(), "announcer", p.type("Announcer").getConstructor().newInstance());
    p.set(p.get(context(), "announcer"), "enabled", false);
    return screen();
  }

  private Object context() throws Exception
  {
    return p.get(p.get("Game", "app"), "context");
  }

  private Object screen() throws Exception
  {
    return p.get(p.get(p.get("Game", "app"), "canvas"), "screen");
  }

  private Object car(Object s, int player) throws Exception
  {
    return p.get(((Object[])p.get(p.get(s, "session"), "players"))[player], "car");
  }

  private int phase(Object s) throws Exception
  {
    return (Byte)p.get(s, "phase");
  }

  private boolean playing(Object s) throws Exception
  {
    return (Integer)p.get(s, "screenState") == 3 && phase(s) == 3;
  }

  /** Pixels of one colour in a rectangle of the screen. */
  private static int count(int[] rgb, int x, int y, int w, int h, int colour)
  {
    int n = 0;
    for( int j = Math.max(0, y); j < y + h && j < 220; j++ )
    {
      for( int i = x; i < x + w; i++ )
      {
        n += (rgb[j * 176 + i] & 0xffffff) == colour ? 1 : 0;
      }
    }
    return n;
  }

  /** Hard drops (or the soft key on a round's result) until the game ends. */
  private void playToTheEnd(Object s) throws Exception
  {
    for( long end = System.currentTimeMillis() + 90000; phase(s) != 6 && System.currentTimeMillis() < end; )
    {
      p.key(phase(s) == 7 ? Phone.SOFT1 : Phone.UP);
    }
    assertEquals(6, phase(s));
  }

  @Test
  public void startsOnAFreshPlayfieldInModeZeroAndOnTwoLanesInModeFour() throws Exception
  {
    Object s = start(0);
    assertTrue(Phone.until(() -> playing(s), 5000));
    Object car = car(s, 0);
    assertEquals(0, p.get(car, "points"));
    assertEquals(40, p.get(p.get(car, "layout"), "start"));
    // The board stands at 38, 12 (80 x 160); its 20 shown rows start at row 20.
    Object route = p.get(car, "route");
    assertTrue(Phone.until(() -> (Integer)p.get(route, "row") >= 20, 3000));
    int[] rgb = p.screen();
    int colour = ((int[])p.get("Skin", "COLORS"))[(Integer)p.get(route, "type")];
    assertTrue("the falling piece", count(rgb, 38, 12, 80, 160, colour) >= 100);
    // The score label draws its text "0" in the archive's font: a black glyph box.
    Object score = p.get(s, "statusLabel");
    assertTrue(count(rgb, (Short)p.get(score, "posX"), (Short)p.get(score, "posY"), 30, 10, 0) >= 40);

    Object duel = start(4);
    assertTrue(Phone.until(() -> playing(duel), 5000));
    Object[] boards = (Object[])p.get(duel, "carSprites");
    assertSame("one board for both lanes", boards[0], boards[1]);
    assertSame(p.get(car(duel, 0), "layout"), p.get(car(duel, 1), "layout"));
    boolean[] lanes = (boolean[])p.get(duel, "laneFlags");
    assertTrue(lanes[0] && !lanes[1]);
    p.key(Phone.UP);
    assertTrue("the second lane's turn", Phone.until(() -> lanes[1] && !lanes[0], 5000));
  }

  @Test
  public void theIntroWaitsUntilTheContextIsLoaded() throws Exception
  {
    Object s = start(0);
    assertTrue(Phone.until(() -> (Integer)p.get(context(), "loaded") == 1, 5000));
    p.set(context(), "loaded", 0);
    assertTrue(Phone.until(() -> (Integer)p.get(p.get(s, "transitionTimer"), "elapsed") > 700, 5000));
    assertEquals(1, p.get(s, "screenState"));
    p.set(context(), "loaded", 1);
    assertTrue(Phone.until(() -> playing(s), 5000));
  }

  @Test
  public void keysReachTheScreenAndMoveTurnAndHoldThePiece() throws Exception
  {
    Object s = start(0);
    assertTrue(Phone.until(() -> playing(s), 5000));
    Object car = car(s, 0);
    Object route = p.get(car, "route");
    int column = (Integer)p.get(route, "column");
    p.key(Phone.LEFT);
    assertEquals(column - 1, p.get(route, "column"));
    p.key('5');
    assertEquals(1, p.get(route, "direction"));
    p.key('0');
    assertSame("held", route, p.get(car, "altRoute"));
    assertNotSame(route, p.get(car, "route"));
  }

  @Test
  public void eachModeIsPlayedByKeysToItsEndAndShowsTheResult() throws Exception
  {
    for( int mode = 0; mode < 6; mode++ )
    {
      Object s = start(mode);
      assertTrue(Phone.until(() -> (Integer)p.get(s, "screenState") == 3, 5000));
      playToTheEnd(s);
      Object banner = p.get(s, "stageBanner");
      assertTrue(Phone.until(() -> (Boolean)p.get(banner, "visible"), 1000));
      byte[] text = (byte[])p.get(p.get(banner, "sequence"), "bytes");
      assertEquals("003 res 11", new String(text, 0, 10));
      // Mode 3 names its winner on player 0's board; mode 4 is won (1) or lost (3) by player 0.
      int winner = mode == 3 && (Integer)p.get(car(s, 0), "round") == 2 ? 1 : 0;
      int outcome = (Integer)p.get(car(s, winner), "outcome");
      assertTrue("mode " + mode, mode == 3 ? outcome == 1 : mode == 4 ? outcome == 1 || outcome == 3 : outcome == 4);
    }
  }

  @Test
  public void theCloseEventTearsTheScreenDownReturnsEveryTimerAndEndsTheMidlet() throws Exception
  {
    Object s = start(0);
    assertTrue(Phone.until(() -> playing(s), 5000));
    playToTheEnd(s);
    Object app = p.get("Game", "app");
    p.key(Phone.SOFT2);
    assertTrue(Phone.until(() -> p.call("org.microemu.MIDletBridge", "getMIDletContext", app) == null, 3000));
    assertEquals(6, p.get(s, "screenState"));
    assertNull(((Object[])p.get(s, "carSprites"))[0]);
    // Only the app's clock runs again, as the screen's teardown restarts it.
    Vector running = (Vector)p.get("Game", "running");
    assertEquals(1, running.size());
    assertSame(p.get(context(), "clockTimer"), running.get(0));
    Vector pool = (Vector)p.get(context(), "timerPool");
    Object[] slots = (Object[])p.get(p.get(s, "resources"), "slots");
    for( Object o : slots )
    {
      assertTrue(o == null || !o.getClass().getName().equals("Timer") || pool.contains(o));
    }
    assertTrue(pool.contains(p.get(s, "transitionTimer")));
  }
}
