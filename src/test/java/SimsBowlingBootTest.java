/*
 * Boots the SimsBowling MIDlet in a headless Phone with its own temporary home and checks the
 * screens a user reaches by keys. Each check polls with Phone.until and reads the running game's
 * fields by name through Phone.get, on the path root, scene, pendingTask. Screen type 12 is the
 * first-start screen, and 28 is the title.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import unnamed.Phone;

/** The bowling MIDlet's boot, driven as a user would in headless MicroEmulator. */
public class SimsBowlingBootTest
{
  /**
   * JUnit makes a new instance for each test, so each test starts with an empty home and no saves.
   */
  private final File home;

  public SimsBowlingBootTest() throws Exception
  {
    home = Files.createTempDirectory("phone").toFile();
  }

  /** The screen in front: the MenuScreen on top of the scene's screen stack (pendingTask). */
  private static Object screen(Phone p) throws Exception
  {
    // When the scene is not yet built this returns null, so polling does not read fields of a
    // missing scene.
    return p.get(p.get("Player2", "root"), "scene") == null ? null : p.get(p.get(p.get("Player2", "root"), "scene"), "pendingTask");
  }

  private static boolean showing(Phone p, int type) throws Exception
  {
    Object s = screen(p);
    return s != null && ((Byte)p.get(s, "type")) == type;
  }

  private static int selection(Phone p) throws Exception
  {
    return (Integer)p.get(screen(p), "selection");
  }

  private File store(String name)
  {
    File[] suites = new File(home, ".microemulator").listFiles();
    // A store is the file name.rs in the first suite folder under .microemulator. With no folder,
    // a bare name is returned and the caller's isFile check decides.
    return suites == null || suites.length == 0 ? new File(name) : new File(suites[0], name + ".rs");
  }

  @Test
  public void firstStartCreatesTheSavesAndShowsTheLanguageScreenWhoseKeysMoveAndRepeat() throws Exception
  {
    Phone p = new Phone(home, "SimsBowling", "--resizableDevice", "240", "320");
    assertTrue(Phone.until(() -> showing(p, 12), 60000));
    assertTrue(store("state.bin0").isFile());
    assertTrue(store("option.bin0").isFile());
    assertTrue(store("replay.bin0").isFile());

    p.key(Phone.DOWN);
    assertTrue(Phone.until(() -> selection(p) == 1, 2000));
    // A held key repeats: after the first step, one every 150 ms from 500 ms on.
    p.callOn(p.display(), "org.microemu.DisplayAccess", "keyPressed", Phone.DOWN);
    Thread.sleep(800);
    p.callOn(p.display(), "org.microemu.DisplayAccess", "keyReleased", Phone.DOWN);
    Thread.sleep(100);
    // The list has five entries and wraps, so adding 5 before the modulo keeps the count of moves
    // from 0 to 4.
    int moved = (selection(p) - 1 + 5) % 5;
    assertTrue("moves while held: " + moved, moved >= 2);

    p.key(Phone.FIRE);
    assertTrue(Phone.until(() -> showing(p, 28), 5000));
  }

  @Test
  public void aForcedLocaleGoesStraightToTheTitle() throws Exception
  {
    File jad = new File(home, "bowling.jad");
    Files.write(jad.toPath(), "Force-Locale: fr\n".getBytes());
    Phone p = new Phone(home, "SimsBowling", "--propertiesjad", jad.getPath(), "--resizableDevice", "240", "320");
    assertTrue(Phone.until(() -> showing(p, 28), 60000));
    assertEquals((byte)5, p.get(p.get(p.get("Player2", "root"), "scene"), "mode"));
  }

  @Test
  public void pauseStopsTheGameAndResumeRestartsIt() throws Exception
  {
    Phone p = new Phone(home, "SimsBowling", "--resizableDevice", "240", "320");
    assertTrue(Phone.until(() -> showing(p, 12), 60000));
    Object app = p.get("Player2", "app");
    Object access = p.midletAccess();
    Object display = p.call("javax.microedition.lcdui.Display", "getDisplay", app);
    Object form = p.type("javax.microedition.lcdui.Form").getConstructor(String.class).newInstance("away");
    p.callOn(display, "javax.microedition.lcdui.Display", "setCurrent", form);
    // The key pressed while halted must leave the selection at 0.
    p.callOn(access, "org.microemu.MIDletAccess", "pauseApp");
    assertTrue(Phone.until(() -> (Boolean)p.get(app, "halted"), 2000));
    p.key(Phone.DOWN);
    assertEquals(0, selection(p));

    // The phone gives the screen back and resumes the MIDlet.
    p.callOn(display, "javax.microedition.lcdui.Display", "setCurrent", p.get("Player2", "canvas"));
    p.callOn(access, "org.microemu.MIDletAccess", "startApp");
    assertTrue(Phone.until(() -> !(Boolean)p.get(app, "halted"), 2000));
    p.key(Phone.DOWN);
    assertTrue(Phone.until(() -> selection(p) == 1, 2000));
  }

  @Test
  public void theTitlesExitEndsTheMidlet() throws Exception
  {
    Phone p = new Phone(home, "SimsBowling", "--resizableDevice", "240", "320");
    assertTrue(Phone.until(() -> showing(p, 12), 60000));
    p.key(Phone.FIRE);
    assertTrue(Phone.until(() -> showing(p, 28), 5000));
    // SOFT2 on the title exits: the test waits until quitting is set and the game thread has
    // stopped.
    p.key(Phone.SOFT2);
    Object app = p.get("Player2", "app");
    assertTrue(Phone.until(() -> (Boolean)p.get(app, "quitting") && !((Thread)p.get(app, "gameThread")).isAlive(), 5000));
  }
}
