import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import unnamed.Phone;

/** The bowling game's choices (game type, players) made by keys in the menus, as the match plays them. */
public class SimsBowlingChoicesTest
{
  private final File home;
  private Phone p;

  public SimsBowlingChoicesTest() throws Exception
  {
    home = Files.createTempDirectory("phone").toFile();
  }

  private Object scene() throws Exception
  {
    return p.get(p.get("Player2", "root"), "scene");
  }

  private int type() throws Exception
  {
    return (Byte)p.get(p.get(scene(), "pendingTask"), "type");
  }

  private void await(int type) throws Exception
  {
    // The message reads the type again to show the screen actually in front.
    if( !Phone.until(() -> type() == type, 10000) ) fail("screen kind " + type + " not " + type());
  }

  private Object match() throws Exception
  {
    return p.get(p.get(scene(), "game"), "game");
  }

  private Object player(int i) throws Exception
  {
    return ((Object[])p.get(match(), "players"))[i];
  }

  private int get(Object o, String field) throws Exception
  {
    // Through Number, so byte, short and int fields all read the same way.
    return ((Number)p.get(o, field)).intValue();
  }

  /** Starts the phone (English) and goes through the title to the main menu. */
  private void boot() throws Exception
  {
    File jad = new File(home, "bowling.jad");
    Files.write(jad.toPath(), "Force-Locale: en\n".getBytes());
    p = new Phone(home, "SimsBowling", "--propertiesjad", jad.getPath(), "--resizableDevice", "240", "320");
    await(28);
    p.key(Phone.FIRE);
    await(14);
  }

  /** Moves a list's focus n down (up when negative), then selects. */
  private void pick(int n) throws Exception
  {
    for( int i = 0; i < Math.abs(n); i++ )
    {
      p.key(n > 0 ? Phone.DOWN : Phone.UP);
    }
    p.key(Phone.FIRE);
  }

  /** From the main menu, a game mode (the list opens on its second: 0 ten frames, 1 streak, 2 target, 3 two people). */
  private void mode(int item) throws Exception
  {
    pick(1);
    await(7);
    // The list opens on its second entry, so item 1 needs no move and item 0 one step up.
    pick(item - 1);
    // Two people leads to a different screen (22) than the other modes (6).
    await(item == 3 ? 22 : 6);
  }

  /** Past the intro (hints on: once a session) into the match. */
  private void play() throws Exception
  {
    // The intro (1) shows only before the first game of a session; later games go straight to play
    // (3).
    assertTrue(Phone.until(() -> type() == 1 || type() == 3, 10000));
    if( type() == 1 )
    {
      p.key(Phone.FIRE);
    }
    await(3);
  }

  @Test
  public void eachGameTypeChosenIsTheMatchPlayed() throws Exception
  {
    boot();
    // Ten frames, target, streak: match type and card type; back to the main menu through the pause menu.
    int[][] modes = { { 0, 10, 1 }, { 2, 9, 7 }, { 1, 2, 6 } };
    for( int[] m : modes )
    {
      mode(m[0]);
      pick(0);
      play();
      assertEquals(m[1], ((Byte)p.get(match(), "type")).intValue());
      assertEquals(m[2], ((Byte)p.get(p.get(player(0), "game"), "type")).intValue());
      // The pause menu (18); its third entry leads back to the main menu (14).
      p.key(Phone.SOFT2);
      await(18);
      pick(2);
      await(14);
    }
    // Two people: each picks a Sim; both throw for themselves.
    mode(3);
    pick(0);
    await(7);
    pick(1);
    pick(1);
    play();
    assertEquals(2, ((Object[])p.get(match(), "players")).length);
    for( int i = 0; i < 2; i++ )
    {
      // Limit 0 on both: neither is thrown by the computer, whose player has 1.
      assertEquals(0, get(player(i), "limit"));
      assertEquals(i + 1, get(p.get(player(i), "game"), "characterId"));
    }
    assertEquals(10, ((Byte)p.get(match(), "type")).intValue());
  }

  @Test
  public void theOpponentChosenMakesTheMatchAndIsKeptAfterARestart() throws Exception
  {
    boot();
    // Options, Sim (4 the user's own): the first.
    pick(3);
    await(2);
    pick(5);
    await(7);
    pick(-3);
    await(2);
    p.key(Phone.SOFT2);
    await(14);
    // The main menu keeps its focus on the options entry; three ups return it to the top, where
    // mode() expects it.
    for( int i = 0; i < 3; i++ )
    {
      p.key(Phone.UP);
    }
    // Ten frames, opponent: none, a one-player match.
    mode(0);
    pick(-1);
    await(7);
    // Moves from wherever the list opens to entry 4, none.
    pick(4 - get(p.get(scene(), "pendingTask"), "selection"));
    play();
    assertEquals(1, ((Object[])p.get(match(), "players")).length);
    assertEquals(1, get(p.get(player(0), "game"), "characterId"));

    p.callOn(p.midletAccess(), "org.microemu.MIDletAccess", "destroyApp", true);
    boot();
    mode(0);
    pick(-1);
    await(7);
    // After the restart the list opens on the kept choice, 4.
    assertEquals(4, get(p.get(scene(), "pendingTask"), "selection"));
    // The third Sim, thrown for by the computer.
    pick(-1);
    play();
    assertEquals(1, get(player(1), "limit"));
    assertEquals(3, get(p.get(player(1), "game"), "characterId"));
    // It carries its style's values {mirror, style} from the archive's table 13 + 3.
    Object table = p.callOn(p.callOn(p.get(scene(), "resources"), "SceneNode", "getChild", 16, true), "SceneNode", "getObject", 0);
    int[] style = (int[])p.get(table, "values");
    assertEquals(style[0], get(player(1), "status"));
    assertEquals(style[1], get(player(1), "counter"));
    assertEquals(1, get(p.get(player(0), "game"), "characterId"));
  }

  @Test
  public void theComputersFramesDiffer() throws Exception
  {
    boot();
    mode(0);
    pick(0);
    play();
    Object computer = p.get(player(1), "game");
    // Bounded at 90 s so a stuck match fails instead of hanging.
    for( long end = System.currentTimeMillis() + 90000; get(computer, "frame") < 7; )
    {
      assertTrue(System.currentTimeMillis() < end);
      // The human's throws: power under the foul line, the rest as it is.
      Object m = p.get(scene(), "game");
      // Bits 16 to 23 of status hold the power in state 2; above 0xc0 it is lowered first.
      if( get(m, "state") == 2 && (get(m, "status") >> 16 & 0xff) > 0xc0 )
      {
        p.key(Phone.LEFT);
        continue;
      }
      p.key(Phone.FIRE);
    }
    // Its frames' balls (a strike, or the pins of each ball): not all the same.
    Set<Integer> frames = new HashSet<>();
    byte[] marks = (byte[])p.get(computer, "marks");
    for( int f = 0; f < 7; f++ )
    {
      // A frame's two marks as one key; marks are at most 12, so multiplying by 16 keeps different
      // pairs apart.
      frames.add(marks[f * 2] * 16 + marks[f * 2 + 1]);
    }
    assertTrue(frames.toString(), frames.size() > 1);
  }
}
