/*
 * Drives the bowling MIDlet's menus on an emulated phone by key presses and checks its state by
 * reading fields through Phone's get, call and callOn. Each test builds a phone with menu(): it
 * adds a 240 by 320 resizable device to any extra options and steps through three screens with
 * FIRE. scene and top reach the screen on top, type reads its kind byte, and await polls for a
 * kind. JUnit makes one instance per test method, so every phone in a test shares one temporary
 * home, and a later phone loads what an earlier one saved.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

import unnamed.Phone;

/** The bowling game's menu screens, driven by keys in headless MicroEmulator. */
public class SimsBowlingMenuTest
{
  /**
   * Temporary storage directory handed to every phone the test builds; a second phone on it stands
   * for a restart.
   */
  private final File home;

  public SimsBowlingMenuTest() throws Exception
  {
    home = Files.createTempDirectory("phone").toFile();
  }

  /**
   * Reads the static root of class Player2, then its scene; top, options and the music and game
   * reads all start here.
   */
  private static Object scene(Phone p) throws Exception
  {
    return p.get(p.get("Player2", "root"), "scene");
  }

  /** The screen on top, or null. */
  private static Object top(Phone p) throws Exception
  {
    return p.get(scene(p), "pendingTask");
  }

  private static int type(Phone p) throws Exception
  {
    // The field is a byte, so it is unboxed as Byte and widened to int before being compared with
    // a kind.
    return (Byte)p.get(top(p), "type");
  }

  private static void await(Phone p, int type) throws Exception
  {
    // Reads the kind anew on each check and fails, naming the kind awaited, if it is not on top
    // within 5000 ms.
    assertTrue("screen kind " + type, Phone.until(() -> type(p) == type, 5000));
  }

  /** Starts the phone on its 240 x 320 device and goes from the language screen through the title to the main menu. */
  private Phone menu(String... options) throws Exception
  {
    // Copies the caller's options into an array three longer; e.g. {"--propertiesjad", path}
    // becomes those two, then --resizableDevice 240 320.
    String[] args = java.util.Arrays.copyOf(options, options.length + 3);
    System.arraycopy(new String[] { "--resizableDevice", "240", "320" }, 0, args, options.length, 3);
    Phone p = new Phone(home, "SimsBowling", args);
    // Each FIRE waits until the expected kind is on top (12, then 28), so no key reaches a screen
    // that is still being set up; kind 14 is the main menu callers start from.
    await(p, 12);
    p.key(Phone.FIRE);
    await(p, 28);
    p.key(Phone.FIRE);
    await(p, 14);
    return p;
  }

  /**
   * Counts from wherever the cursor is, so callers must first bring it back to item 0.
   */
  private static void pick(Phone p, int item) throws Exception
  {
    for( int i = 0; i < item; i++ )
    {
      p.key(Phone.DOWN);
    }
    p.key(Phone.FIRE);
  }

  private static Object options(Phone p) throws Exception
  {
    return p.get(scene(p), "options");
  }

  @Test
  public void eachScreenReachedByKeysAndLeftByBack() throws Exception
  {
    Phone p = menu();
    // Play (no name yet: the name entry), game modes, options, stats, more games, help, exit.
    int[][] screens = { { 0, 11 }, { 1, 7 }, { 3, 2 }, { 4, 10 }, { 5, 28 }, { 6, 28 }, { 7, 28 } };
    for( int[] s : screens )
    {
      // Each pair holds a main-menu item index and the kind its screen shows; several items share
      // kind 28.
      pick(p, s[0]);
      await(p, s[1]);
      p.key(Phone.SOFT2);
      await(p, 14);
      // Back must return to the main menu with the cursor still on the item just opened.
      assertEquals(s[0], p.get(top(p), "selection"));
      // 8 - item DOWN presses bring the cursor back to item 0, which relies on the cursor wrapping
      // after eight items; e.g. from item 3, five presses.
      for( int i = 0; i < 8 - s[0]; i++ )
      {
        p.key(Phone.DOWN);
      }
    }
    // Game modes (kind 7), then a mode's choices (kind 6), then kind 1 and the match (kind 3).
    pick(p, 1);
    await(p, 7);
    p.key(Phone.FIRE);
    await(p, 6);
    // No match to continue: a mode offers a new game and the opponent only.
    assertArrayEquals(new byte[] { 111, 58 }, (byte[])p.get(top(p), "items"));
    p.key(Phone.FIRE);
    await(p, 1);
    p.key(Phone.FIRE);
    await(p, 3);
    // The intro (hints on) is shown once a session.
    assertTrue((Boolean)p.get(options(p), "ready"));
  }

  @Test
  public void nameTypedWithMultiTapShiftAndDeleteIsKeptAfterRestart() throws Exception
  {
    Phone p = menu();
    p.key(Phone.FIRE);
    await(p, 11);
    // Two quick 2s under the shift give B; the next shift and 3 add a letter that -8 removes, and
    // 5 adds j, leaving Bj.
    for( int k : new int[] { '*', '2', '2', '*', '3', -8, '5' } )
    {
      p.key(k);
      // Leaving no pause between the two 2s keeps them on one letter; 900 ms after every other key
      // lets the tap time out, so the next key starts a new letter.
      Thread.sleep(k == '2' ? 0 : 900);
    }
    p.key(Phone.FIRE);
    await(p, 7);
    assertEquals("Bj", p.call("Player2", "toJavaString", p.get(options(p), "name")));

    Phone q = menu();
    assertEquals("Bj", q.call("Player2", "toJavaString", q.get(options(q), "name")));
  }

  @Test
  public void optionsSwitchedAndKeptAfterRestartAndMusicFollows() throws Exception
  {
    Phone p = menu();
    pick(p, 3);
    await(p, 2);
    // The music object is read once, and the same instance is checked again after the toggles.
    Object music = p.get(scene(p), "music");
    assertFalse((Boolean)p.get(music, "muted"));
    // Music, vibra and hints off.
    for( int i = 0; i < 3; i++ )
    {
      p.key(Phone.DOWN);
      p.key(Phone.FIRE);
    }
    assertTrue((Boolean)p.get(music, "muted"));
    assertEquals((byte)-1, p.get(music, "music"));
    // The cast makes the expected value a Short, 191 with bit 1 cleared (189); an int would not
    // equal the boxed short field.
    assertEquals((short)(191 & ~2), p.get(options(p), "pinState"));
    assertFalse((Boolean)p.get(options(p), "active"));
    // The sound manager, got from Player2.getSoundManager, is no longer ready once music is off.
    assertFalse((Boolean)p.get(p.call("Player2", "getSoundManager"), "ready"));

    Phone q = menu();
    assertEquals((short)(191 & ~2), q.get(options(q), "pinState"));
    assertFalse((Boolean)q.get(options(q), "active") || (Boolean)q.get(options(q), "flagged"));
    assertTrue((Boolean)q.get(q.get(scene(q), "music"), "muted"));
  }

  @Test
  public void statsShowTheRecord() throws Exception
  {
    Phone p = menu();
    pick(p, 4);
    await(p, 10);
    // Child 2 of the screen's bundle holds the stats text; its sequence is turned into a String.
    Object text = p.callOn(p.get(top(p), "bundle"), "SceneNode", "getObject", 2);
    String shown = (String)p.call("Player2", "toJavaString", p.get(text, "sequence"));
    // A fresh home has nothing played, so the text ends in three 0/0/0 groups and a 0.
    assertTrue(shown, shown.endsWith(" 0/0/0 0/0/0 0/0/0 0"));
  }

  @Test
  public void moreGamesWithAndWithoutItsJadProperties() throws Exception
  {
    Phone p = menu();
    pick(p, 5);
    await(p, 28);
    // UP then FIRE picks a choice on the kind-28 screen; without the JAD properties the main menu
    // returns, with no next screen.
    p.key(Phone.UP);
    p.key(Phone.FIRE);
    await(p, 14);
    assertNull(p.get(top(p), "next"));

    // The JAD, written into home, names a WAP more-games page and enables the browser launch;
    // --propertiesjad passes it ahead of the device arguments.
    File jad = new File(home, "more.jad");
    try( FileWriter w = new FileWriter(jad) )
    {
      w.write("MIDlet-Name: SimsBowling\nMIDlet-Version: 1.0\nMIDlet-Vendor: x\nMoreGames_Impl: wap\n"
          + "MoreGames_WAP_URI: http://more.example/\nBrowser-Launch-Enabled: 1\n");
    }
    Phone q = menu("--propertiesjad", jad.getPath());
    pick(q, 5);
    await(q, 28);
    q.key(Phone.UP);
    q.key(Phone.FIRE);
    Object app = q.get("Player2", "app");
    assertTrue(Phone.until(() -> (Boolean)q.get(app, "quitting"), 2000));
    assertEquals("http://more.example/", q.get(app, "platformUrl"));
  }

  @Test
  public void pauseShowsThePauseMenuAndResumeReturnsToTheMatch() throws Exception
  {
    Phone p = menu();
    pick(p, 2);
    await(p, 1);
    p.key(Phone.FIRE);
    await(p, 3);
    // pauseApp through the emulator's MIDletAccess brings up the pause menu (kind 18); startApp
    // and FIRE then resume the match.
    p.callOn(p.midletAccess(), "org.microemu.MIDletAccess", "pauseApp");
    await(p, 18);
    p.callOn(p.midletAccess(), "org.microemu.MIDletAccess", "startApp");
    p.key(Phone.FIRE);
    await(p, 3);

    // A match begun (as by a throw) is kept: leaving it asks first (107), then saves (95) and a
    // mode offers to continue it (109).
    p.set(p.get(p.get(scene(p), "game"), "game"), "changed", true);
    p.key(Phone.SOFT2);
    await(p, 18);
    pick(p, 2);
    await(p, 28);
    // Index 7 of the confirmation's args carries the text it shows.
    assertEquals(95, ((int[])p.get(top(p), "args"))[7]);
    p.key(Phone.UP);
    p.key(Phone.FIRE);
    await(p, 14);
    pick(p, 1);
    await(p, 7);
    p.key(Phone.FIRE);
    await(p, 6);
    assertArrayEquals(new byte[] { 111, 109, 58 }, (byte[])p.get(top(p), "items"));
  }

  @Test
  public void exitSavesAndEndsTheMidlet() throws Exception
  {
    Phone p = menu();
    pick(p, 3);
    await(p, 2);
    // FIRE switches the first option; two backs then lead through the main menu to the exit
    // confirmation.
    p.key(Phone.FIRE);
    p.key(Phone.SOFT2);
    await(p, 14);
    p.key(Phone.SOFT2);
    await(p, 28);
    p.key(Phone.UP);
    p.key(Phone.FIRE);
    Object app = p.get("Player2", "app");
    assertTrue(Phone.until(() -> (Boolean)p.get(app, "quitting"), 2000));
    // The save data is locked once the app is quitting.
    assertTrue((Boolean)p.get(p.get(scene(p), "saveData"), "locked"));

    Phone q = menu();
    assertEquals((short)0, q.get(options(q), "pinState"));
  }
}
