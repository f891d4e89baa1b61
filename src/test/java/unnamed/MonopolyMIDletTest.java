/*
 * Runs the board-game MIDlet on an emulated phone and checks, by keys and field reads, its loading
 * and language screens, options, saving, play, pause handling and error alert. Vibrator is
 * installed as the phone's device and counts the vibrations started; Speaker stands in as a Java
 * Sound mixer and counts the lines opened, one per tone. The static block points SourceDataLine at
 * Speaker, and Speaker lists its mixer only while that property names it. Each test has its own
 * temporary home, so a phone started later in a test loads what an earlier one wrote. start waits
 * until GameScreen's game exists before a test presses keys.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.Test;

/** Each job of the board-game MIDlet, driven as a user would in headless MicroEmulator. */
public class MonopolyMIDletTest
{
  static
  {
    // The emulator plays tones through Java Sound: here on the Speaker below.
    System.setProperty("javax.sound.sampled.SourceDataLine", Speaker.class.getName());
  }

  /** The phone's device, counting the vibrations started on it. */
  public static class Vibrator extends org.microemu.device.j2se.J2SEDevice
  {
    /**
     * Static, so it is read by class name through the phone; only positive durations count, so
     * vibrate(0), which stops a vibration, adds nothing.
     */
    static int started;

    public boolean vibrate(int ms)
    {
      started += (ms > 0) ? 1 : 0;
      // Reports success without calling J2SEDevice's own vibrate.
      return true;
    }
  }

  /** A sound card (listed in META-INF/services) counting the lines opened on it, one a tone. */
  public static class Speaker extends MixerProvider implements InvocationHandler
  {
    /**
     * Raised on each getLine call on any proxy that getMixer returns.
     */
    static int tones;
    /**
     * An anonymous subclass, because Mixer.Info's constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("speaker", "test", "counts tones", "1") {};

    public Mixer.Info[] getMixerInfo()
    {
      // Java Sound sees this mixer only while the property names this class; once the property is
      // cleared or changed, the speaker disappears.
      return getClass().getName().equals(System.getProperty("javax.sound.sampled.SourceDataLine")) ? new Mixer.Info[] { INFO } : new Mixer.Info[0];
    }

    public Mixer getMixer(Mixer.Info info)
    {
      // A new proxy on each call. It implements both Mixer and SourceDataLine, so it can hand
      // itself back as the line, and every method goes to invoke.
      return (Mixer)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Mixer.class, SourceDataLine.class }, this);
    }

    public Object invoke(Object line, Method m, Object[] args)
    {
      String name = m.getName();
      tones += name.equals("getLine") ? 1 : 0;
      Class<?> type = m.getReturnType();
      // getLine returns the proxy itself and getMixerInfo returns INFO; boolean methods are true
      // only for isLineSupported; int, long and float methods give -1, 0 and 0f; all others, void
      // included, get null.
      return name.equals("getLine") ? line : name.equals("getMixerInfo") ? INFO : (type == boolean.class) ? (Object)name.equals("isLineSupported")
          : (type == int.class) ? (Object)(-1) : (type == long.class) ? (Object)0L : (type == float.class) ? (Object)0f : null;
    }
  }

  private final File home;

  public MonopolyMIDletTest() throws Exception
  {
    home = Files.createTempDirectory("phone").toFile();
  }

  private Phone start() throws Exception
  {
    // --device names Vibrator as the emulator's device class.
    Phone p = new Phone(home, "com.ea.monopoly.MonopolyMIDlet", "--device", Vibrator.class.getName());
    assertTrue(Phone.until(() -> p.get("GameScreen", "game") != null, 10000));
    return p;
  }

  /** Starts a new game and rolls by keys, skipping every purchase, until the user pays rent. */
  private void newGameUntilRent(Phone p) throws Exception
  {
    menu(p, 0);
    // cash and after start at 0, so the loop runs at least once; it stops when the user's cash
    // after a turn is lower than at that turn's start.
    for( int cash = 0, after = 0; after >= cash; after = ((int[])p.get("GameData", "cash"))[0] )
    {
      // The user owns nothing: over a turn its cash drops by rent alone, which beats the start's money.
      assertTrue(Phone.until(() -> (Integer)p.get("GameData", "current") == 0, 5000));
      cash = ((int[])p.get("GameData", "cash"))[0];
      p.key(Phone.FIRE);
      // SOFT2 turns down an offered purchase, so the user never owns a square.
      if( (Boolean)p.get(p.get("GameScreen", "game"), "buying") )
      {
        p.key(Phone.SOFT2);
      }
    }
    // Leaves the game; callers go on to pick from the main menu.
    p.key(Phone.SOFT2);
  }

  /** Picks the second language on the language screen that a first start shows. */
  private Phone firstStart() throws Exception
  {
    Phone p = start();
    // Waits for the language screen a start without a stored language shows; DOWN and FIRE then
    // pick item 1.
    assertTrue(Phone.until(() -> p.engine("state") == GameEngine.LANGUAGE, 5000));
    p.key(Phone.DOWN);
    p.key(Phone.FIRE);
    assertTrue(Phone.until(() -> p.engine("state") == GameEngine.MENU, 2000));
    return p;
  }

  private void menu(Phone p, int item) throws Exception
  {
    // Counts from the current cursor, so item is relative to where the last action left it.
    for( int i = 0; i < item; i++ )
    {
      p.key(Phone.DOWN);
    }
    p.key(Phone.FIRE);
  }

  private void exit(Phone p) throws Exception
  {
    // Item 4 of the main menu exits; the exited flag shows the MIDlet has ended.
    menu(p, 4);
    assertTrue(Phone.until(() -> (Boolean)p.get("GameScreen", "exited"), 2000));
  }

  @Test
  public void loadingBarThenLanguageScreenOnThePhonesLanguageAlsoFromOptionsThenMenuAndLanguageKept() throws Exception
  {
    // Set before the phone starts so the language screen can preselect German; it is cleared after
    // the choice so later phones do not see it.
    System.setProperty("microedition.locale", "de-DE");
    Phone p = new Phone(home);
    // The loading screen: light green with the bar across the middle, red as the classes it
    // preloads are absent.
    assertTrue(Phone.until(() -> {
      int[] s = p.screen();
      // Pixels come from a 176-wide buffer with alpha masked off: row 5, column 5 must be the
      // light green, and row 115, column 3 the bar's red.
      return (s[176 * 5 + 5] & 0xFFFFFF) == 0xDAF0E0 && (s[176 * 115 + 3] & 0xFFFFFF) == 0xFF0000;
    }, 5000));
    // The engine is set before it starts: the language screen stands once its clock runs.
    assertTrue(Phone.until(() -> p.engine("lastTime") != 0 && p.engine("state") == GameEngine.LANGUAGE, 10000));
    // The choice starts on German, the language of the phone and of the texts, in German's fonts.
    assertEquals(1, p.engine("cursor"));
    assertEquals(1, p.get(((Object[])p.get("GameScreen", "fonts"))[1], "dataIndex"));
    // Left with nothing chosen, Options > Language opens on German too; there German is chosen.
    p.key(Phone.SOFT2);
    assertTrue(Phone.until(() -> p.engine("state") == GameEngine.MENU, 2000));
    // Main-menu item 2 opens the options; the cursor then stays there, so item 3 below it is
    // reached by three DOWNs from the options' first item.
    menu(p, 2);
    menu(p, 3);
    assertEquals(GameEngine.LANGUAGE, p.engine("state"));
    assertEquals(1, p.engine("cursor"));
    p.key(Phone.FIRE);
    assertTrue(Phone.until(() -> p.engine("state") == GameEngine.MENU, 2000));
    System.clearProperty("microedition.locale");
    // Language 1 is stored, and loadText(1) returns the German text for id 1.
    assertEquals(1, p.get("GameScreen", "language"));
    assertEquals("de 1", p.call("GameScreen", "loadText", 1).toString());
    exit(p);

    // A second start on the same home goes straight to the menu with the stored language.
    Phone again = start();
    assertTrue(Phone.until(() -> again.engine("state") == GameEngine.MENU, 2000));
    assertEquals(1, again.get("GameScreen", "language"));
    assertEquals("de 1", again.call("GameScreen", "loadText", 1).toString());
  }

  @Test
  public void soundAndVibrationFollowTheirOptionsKeptAcrossRestartsAndCorruptSettingsReset() throws Exception
  {
    Phone p = firstStart();
    newGameUntilRent(p);
    int tones = (Integer)p.get("unnamed.MonopolyMIDletTest$Speaker", "tones");
    assertTrue(tones > 0);
    // Exactly one vibration was started over those turns.
    assertEquals(1, p.get("unnamed.MonopolyMIDletTest$Vibrator", "started"));
    // Options, then FIRE, DOWN FIRE, DOWN FIRE switch off its first three items: sound, vibration
    // and shake.
    menu(p, 2);
    p.key(Phone.FIRE);
    p.key(Phone.DOWN);
    p.key(Phone.FIRE);
    p.key(Phone.DOWN);
    p.key(Phone.FIRE);
    assertFalse((Boolean)p.get("GameScreen", "soundEnabled"));
    assertFalse((Boolean)p.get("PlatformUtil", "soundOn"));
    assertFalse((Boolean)p.get("GameScreen", "vibrateEnabled"));
    // With shake off, sample on the emulator's sensor Connection returns false.
    assertFalse((Boolean)p.call("org.microemu.cldc.sensor.Connection", "sample", 300, 300, 300));
    p.key(Phone.SOFT2);
    newGameUntilRent(p);
    // The second game adds no tones and no vibrations.
    assertEquals(tones, p.get("unnamed.MonopolyMIDletTest$Speaker", "tones"));
    assertEquals(1, p.get("unnamed.MonopolyMIDletTest$Vibrator", "started"));
    exit(p);

    Phone q = start();
    assertTrue(Phone.until(() -> q.engine("state") == GameEngine.MENU, 2000));
    boolean[] options = (boolean[])q.get("GameScreen", "options");
    assertFalse(options[0] || options[1] || options[7]);
    assertFalse((Boolean)q.get("PlatformUtil", "soundOn"));
    exit(q);
    // Overwrites record 1 of settings.dat with three bytes that the next start must reject.
    assertEquals(1, q.call("PlatformUtil", "writeFile", "settings.dat", 1, new byte[] { 1, 2, 3 }));

    Phone r = start();
    assertTrue(Phone.until(() -> r.engine("state") == GameEngine.LANGUAGE, 2000));
    options = (boolean[])r.get("GameScreen", "options");
    // Defaults come back: options 0, 1 and 7 on, no language (-1), and settings.dat rewritten at
    // 52 bytes.
    assertTrue(options[0] && options[1] && options[7]);
    assertEquals(-1, r.get("GameScreen", "language"));
    assertEquals(52, ((byte[])r.call("PlatformUtil", "readFile", "settings.dat", 1)).length);
  }

  @Test
  public void gamePlayedByKeysAndShakeToItsEndUpdatesTheRecords() throws Exception
  {
    Phone p = firstStart();
    // Shake switched off and on again in the options.
    menu(p, 2);
    // Two DOWNs reach item 2; two FIREs switch shake off and on again.
    p.key(Phone.DOWN);
    p.key(Phone.DOWN);
    p.key(Phone.FIRE);
    p.key(Phone.FIRE);
    p.key(Phone.SOFT2);
    menu(p, 0);
    assertEquals(GameEngine.PLAY, p.engine("state"));
    assertEquals(-1, p.get("GameData", "winner"));
    // One roll by shaking the phone: every axis drops by more than the threshold.
    assertTrue((Boolean)p.call("org.microemu.cldc.sensor.Connection", "sample", 300, 300, 300));
    assertTrue((Boolean)p.call("org.microemu.cldc.sensor.Connection", "sample", 100, 100, 100));
    // The shake's roll shows as die1 above zero, and the shake flag is cleared afterwards.
    assertTrue(Phone.until(() -> p.engine("die1") > 0, 2000));
    assertFalse((Boolean)p.get("GameScreen", "shakeDetected"));
    // Then keys: fire rolls, and buys whenever a square is offered.
    assertTrue(Phone.until(() -> {
      // A winner index of 0 or more ends the loop; FIRE is pressed only on player 0's turn,
      // rolling or buying, and the other players move without keys.
      if( (Integer)p.get("GameData", "winner") >= 0 )
      {
        return true;
      }
      if( (Integer)p.get("GameData", "current") == 0 )
      {
        p.key(Phone.FIRE);
      }
      return false;
    }, 120000));
    // won is 1 only when the user, player 0, won.
    int won = (Integer)p.get("GameData", "winner") == 0 ? 1 : 0;
    int[] cash = (int[])p.get("GameData", "cash");
    assertEquals(1, p.get("GameScreen", "gamesPlayed"));
    assertEquals(won, p.get("GameScreen", "gamesWon"));
    // playerCash[0] keeps the final cash after a win and 0 otherwise.
    assertEquals(won == 1 ? cash[0] : 0, ((int[])p.get("GameScreen", "playerCash"))[0]);
    p.key(Phone.FIRE);
    assertEquals(GameEngine.MENU, p.engine("state"));
    // Continue does not offer a finished game.
    menu(p, 1);
    assertEquals(GameEngine.MENU, p.engine("state"));
    // The cursor was left on continue (item 1), so two DOWNs reach item 3, the records.
    menu(p, 2);
    assertEquals(GameEngine.RECORDS, p.engine("state"));
    p.key(Phone.SOFT2);

    // The records were saved at the game's end, and the sensor let go.
    exit(p);
    assertFalse((Boolean)p.call("org.microemu.cldc.sensor.Connection", "sample", 300, 300, 300));
    Phone q = start();
    assertTrue(Phone.until(() -> q.engine("state") == GameEngine.MENU, 2000));
    assertEquals(1, q.get("GameScreen", "gamesPlayed"));
    assertEquals(won, q.get("GameScreen", "gamesWon"));
  }

  @Test
  public void gameSavedQuitRestartedAndContinued() throws Exception
  {
    Phone p = firstStart();
    menu(p, 0);
    // Two user turns, each turning down any purchase, waiting each time until the turn comes back
    // to player 0.
    for( int turn = 0; turn < 2; turn++ )
    {
      p.key(Phone.FIRE);
      if( (Boolean)p.get(p.get("GameScreen", "game"), "buying") )
      {
        p.key(Phone.SOFT2);
      }
      assertTrue(Phone.until(() -> (Integer)p.get("GameData", "current") == 0, 5000));
    }
    // Copies, so the check after the restart compares against the values at the moment of leaving,
    // not the live arrays.
    int[] cash = ((int[])p.get("GameData", "cash")).clone();
    int[] square = ((int[])p.get("GameData", "square")).clone();
    int[] owner = ((int[])p.get("GameData", "owner")).clone();
    p.key(Phone.SOFT2);
    assertEquals(GameEngine.MENU, p.engine("state"));
    exit(p);

    Phone q = start();
    assertTrue(Phone.until(() -> q.engine("state") == GameEngine.MENU, 2000));
    // Item 1, continue, restores cash, squares and owners, with the user's turn count at 2.
    menu(q, 1);
    assertEquals(GameEngine.PLAY, q.engine("state"));
    assertArrayEquals(cash, (int[])q.get("GameData", "cash"));
    assertArrayEquals(square, (int[])q.get("GameData", "square"));
    assertArrayEquals(owner, (int[])q.get("GameData", "owner"));
    assertEquals(2, ((int[])q.get("GameData", "turns"))[0]);
  }

  @Test
  public void pauseAndResumeIgnoreInputForThreeSeconds() throws Exception
  {
    Phone p = firstStart();
    Object display = p.callOn(p.display(), "org.microemu.DisplayAccess", "getDisplay");
    // A Form is put on the display before pauseApp, as an incoming call would be.
    Object form = p.type("javax.microedition.lcdui.Form").getConstructor(String.class).newInstance("call");
    p.callOn(display, "javax.microedition.lcdui.Display", "setCurrent", form);
    p.callOn(p.midletAccess(), "org.microemu.MIDletAccess", "pauseApp");
    assertTrue(Phone.until(() -> (Boolean)p.get("GameScreen", "suspended"), 2000));
    // Pressed while suspended; the cursor check below shows it had no effect.
    p.key(Phone.DOWN);
    p.callOn(p.midletAccess(), "org.microemu.MIDletAccess", "startApp");
    assertTrue(Phone.until(() -> !(Boolean)p.get("GameScreen", "suspended"), 2000));
    long resumed = System.currentTimeMillis();
    p.key(Phone.DOWN);
    // A DOWN right after resuming is ignored, so the cursor stays on 0.
    assertEquals(0, p.engine("cursor"));
    // Sleeps until 3.3 s after the resume, 300 ms past the three seconds; e.g. if 100 ms have gone
    // by, it sleeps 3200.
    Thread.sleep(Math.max(0, resumed + 3300 - System.currentTimeMillis()));
    p.key(Phone.DOWN);
    assertEquals(1, p.engine("cursor"));
  }

  @Test
  public void throwableInTheLoopShowsTheErrorAlertAndDismissingItEndsTheMidlet() throws Exception
  {
    Phone p = firstStart();
    // A font lost under the running loop makes the next frame throw.
    p.set("GameScreen", "fonts", java.lang.reflect.Array.newInstance(p.type("FontData"), 3));
    Class<?> alert = p.type("javax.microedition.lcdui.Alert");
    assertTrue(Phone.until(() -> alert.isInstance(p.current()), 2000));
    assertEquals("Error (1)", p.callOn(p.current(), "javax.microedition.lcdui.Displayable", "getTitle"));
    // The alert is dismissed through DisplayAccess's commandAction with its DISMISS_COMMAND, which
    // ends the MIDlet.
    p.callOn(p.display(), "org.microemu.DisplayAccess", "commandAction", alert.getField("DISMISS_COMMAND").get(null), p.current());
    assertTrue((Boolean)p.get("GameScreen", "exited"));
  }

  @Test
  public void exitSavesTheSettings() throws Exception
  {
    Phone p = firstStart();
    // Set directly; exit must write it to the settings for the next start to read.
    p.set("GameScreen", "gamesPlayed", 7);
    exit(p);
    Phone q = start();
    assertEquals(7, q.get("GameScreen", "gamesPlayed"));
  }
}
