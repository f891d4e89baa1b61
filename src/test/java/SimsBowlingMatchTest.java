import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import unnamed.Phone;

/** Matches of the bowling MIDlet, thrown by keys in headless MicroEmulator. */
public class SimsBowlingMatchTest
{
  private final File home;
  private Phone p;

  public SimsBowlingMatchTest() throws Exception
  {
    home = Files.createTempDirectory("phone").toFile();
  }

  private Object scene() throws Exception
  {
    return p.get(p.get("Player2", "root"), "scene");
  }

  private Object match() throws Exception
  {
    return p.get(scene(), "game");
  }

  private Object card(int player) throws Exception
  {
    return p.get(((Object[])p.get(p.get(match(), "game"), "players"))[player], "game");
  }

  private int get(Object o, String field) throws Exception
  {
    return ((Number)p.get(o, field)).intValue();
  }

  private boolean playing() throws Exception
  {
    Object s = p.get(scene(), "pendingTask");
    return s != null && ((Byte)p.get(s, "type")) == 3;
  }

  /** Boots to the title (after the saves are read). */
  private void boot() throws Exception
  {
    File jad = new File(home, "bowling.jad");
    Files.write(jad.toPath(), "Force-Locale: en\n".getBytes());
    p = new Phone(home, "SimsBowling", "--propertiesjad", jad.getPath(), "--resizableDevice", "240", "320");
    assertTrue(Phone.until(() -> ((Byte)p.get(p.get(scene(), "pendingTask"), "type")) == 28, 20000));
  }

  /**
   * Boots, then by keys from the main menu: the game modes (mode 0 ten frames, 1 target, 2 streak, where the list
   * opens), then a new game against the opponent chosen (111; 4 = none) or the match kept (109).
   */
  private void start(int screen, int mode, int opponent) throws Exception
  {
    boot();
    p.key(Phone.FIRE);
    assertTrue(Phone.until(() -> ((Byte)p.get(p.get(scene(), "pendingTask"), "type")) == 14, 5000));
    // The mode list opens on streak, so mode 2 needs no move (0 is skipped); the last move chooses
    // a new game (111) or the kept one (109).
    int[] keys = { Phone.DOWN, Phone.FIRE, mode == 0 ? Phone.UP : mode == 1 ? Phone.DOWN : 0, Phone.FIRE, screen == 109 ? Phone.DOWN : Phone.UP,
        Phone.FIRE };
    for( int k : keys )
    {
      if( k != 0 )
      {
        p.key(k);
      }
    }
    if( screen == 111 )
    {
      assertTrue(Phone.until(() -> ((Byte)p.get(p.get(scene(), "pendingTask"), "type")) == 7, 5000));
      // Walks the six entries with wraparound; an opponent outside 0 to 5 would never be reached.
      for( int i = get(p.get(scene(), "pendingTask"), "selection"); i != opponent; i = (i + 1) % 6 )
      {
        p.key(Phone.DOWN);
      }
      p.key(Phone.FIRE);
    }
    // The intro shows before the first game; a key leaves it.
    assertTrue(Phone.until(() -> ((Byte)p.get(p.get(scene(), "pendingTask"), "type")) == 1 || playing(), 10000));
    if( !playing() )
    {
      p.key(Phone.FIRE);
    }
    assertTrue(Phone.until(this::playing, 10000));
  }

  /** Presses an arrow (a step of 8) until the aim's byte is about the value. */
  private void aim(int shift, int value) throws Exception
  {
    // Each key moves the byte by 8; stopping within 4 means a value is always reached instead of
    // stepped over.
    for( int b; Math.abs((b = get(match(), "status") >> shift & 0xff) - value) > 4; )
    {
      p.key(b > value ? Phone.LEFT : Phone.RIGHT);
    }
  }

  /**
   * Plays by keys until the check holds: the human aims (centred, a power under the foul line, spun into the
   * pocket when strikes are asked for), a key ends each playback and result; the computer throws itself.
   */
  private void play(boolean strikes, Phone.Check until) throws Exception
  {
    // Bounded at two minutes so a match that never reaches the check fails.
    for( long end = System.currentTimeMillis() + 120000; !until.test(); )
    {
      assertTrue(System.currentTimeMillis() < end);
      int state = get(match(), "state");
      if( state == 2 )
      {
        // State 2 sets the power (bits 16 to 23), 3 the aim (bits 8 to 15), 4 the spin (bits 0 to
        // 7).
        aim(16, 0xc0);
      }
      else if( state == 3 )
      {
        aim(8, 0x80);
      }
      else if( state == 4 )
      {
        // 0x78 spins the ball into the pocket for strikes; 0x80 throws it straight.
        aim(0, strikes ? 0x78 : 0x80);
      }
      p.key(Phone.FIRE);
    }
  }

  /** Ten-pin score from the card's marks (strike 10, spare 11, foul 12), each bonus counted forward. */
  private int recount(Object card) throws Exception
  {
    byte[] m = (byte[])p.get(card, "marks");
    // 21 marks: two for each of frames 1 to 9 and three for the tenth.
    int[] balls = new int[21];
    int n = 0;
    for( int i = 0; i < 21; i++ )
    {
      // In frames 1 to 9 a strike leaves its second mark unused, so it is skipped.
      if( i < 18 && i % 2 == 1 && m[i - 1] == 10 )
      {
        continue;
      }
      // A spare (11) counts the pins the first ball left; a foul (12) counts 0.
      balls[n] = m[i] == 11 ? 10 - balls[n - 1] : m[i] == 12 ? 0 : m[i];
      n++;
    }
    int score = 0;
    for( int f = 0, b = 0; f < 10; f++ )
    {
      boolean strike = balls[b] == 10, spare = !strike && balls[b] + balls[b + 1] == 10;
      score += balls[b] + balls[b + 1] + (strike || spare ? balls[b + 2] : 0);
      // A strike in frames 1 to 9 takes one ball; other frames take two. A strike then 3 and 4
      // scores 17, then 7.
      b += strike && f < 9 ? 1 : 2;
    }
    return score;
  }

  @Test
  public void aOnePlayerGameThrownByKeysScoresThePinsAndUpdatesTheStats() throws Exception
  {
    start(111, 0, 4);
    assertEquals(1, ((Object[])p.get(p.get(match(), "game"), "players")).length);
    Object screen = p.get(scene(), "pendingTask");
    play(false, () -> get(card(0), "frame") >= 5);
    play(true, () -> get(match(), "state") == 15 || !playing());
    // The game's end screen (9, or 10 and 11 by the mood) shows before the menu.
    assertTrue(Phone.until(() -> get(p.get(screen, "result"), "screenId") >= 9 && get(p.get(screen, "result"), "screenId") <= 11, 5000));
    Object card = card(0);
    assertTrue((Boolean)p.get(card, "finished"));
    int score = get(card, "current");
    assertEquals(recount(card), score);
    // Over 100 shows that strike bonuses were added.
    assertTrue("strikes counted forward: " + score, score > 100);
    assertTrue(Phone.until(() -> !playing(), 10000));
    // The stats are kept in state.bin0: read back after a restart.
    p.callOn(p.midletAccess(), "org.microemu.MIDletAccess", "destroyApp", true);
    boot();
    Object stats = p.get(scene(), "stats");
    assertEquals(1, ((int[])p.get(stats, "gamesPlayed"))[0]);
    assertEquals(score, ((int[])p.get(stats, "records"))[0]);
    assertEquals(score, ((int[])p.get(stats, "history"))[4]);
  }

  @Test
  public void theComputerThrowsItsOwnFramesToTheEnd() throws Exception
  {
    start(111, 0, 1);
    assertEquals(1, get(((Object[])p.get(p.get(match(), "game"), "players"))[1], "limit"));
    Object screen = p.get(scene(), "pendingTask");
    play(true, () -> get(match(), "state") == 15 || !playing());
    // The end screen compares the two scores (12 won, 13 lost, 16 a draw).
    assertTrue(Phone.until(() -> get(p.get(screen, "result"), "screenId") >= 12 && get(p.get(screen, "result"), "screenId") <= 16, 5000));
    assertTrue((Boolean)p.get(card(1), "finished"));
    // Once the player was done, the HUD's yes skipped the computer's last turns.
    assertTrue((Boolean)p.get(match(), "skipped"));
    assertEquals(recount(card(1)), get(card(1), "current"));
    assertEquals(recount(card(0)), get(card(0), "current"));
  }

  @Test
  public void theTargetGameClearsItsStagesUntilThreeMisses() throws Exception
  {
    start(111, 1, 4);
    play(true, () -> get(card(0), "stage") == 1);
    assertEquals(75, get(card(0), "current"));
    play(false, () -> get(match(), "state") == 1);
    assertEquals(1023 - 23, ((Number)p.callOn(match(), "Player2", "displayPins")).intValue());
    play(false, () -> get(match(), "state") == 15 || !playing());
    assertTrue((Boolean)p.get(card(0), "finished"));
  }

  @Test
  public void aStreakOfFifteenStrikesScoresEachGoesOnAfterARestartAndEndsAtItsFirstOpenFrame() throws Exception
  {
    start(111, 2, 4);
    for( int n = 1; n <= 15; n++ )
    {
      int strikes = n;
      play(true, () -> get(card(0), "frame") == strikes && get(match(), "state") == 1);
      // Each strike scores 10 for each strike of the streak.
      assertEquals(5 * n * (n + 1), get(card(0), "current"));
    }
    // The card past 13 frames is kept in the save and goes on after a restart.
    p.callOn(p.midletAccess(), "org.microemu.MIDletAccess", "destroyApp", true);
    start(109, 2, 4);
    play(false, () -> get(match(), "state") == 15 || !playing());
    assertTrue((Boolean)p.get(card(0), "finished"));
    assertEquals(15, get(card(0), "frame"));
    // 5 × 15 × 16 is 1200; the open frame adds nothing.
    assertEquals(1200, get(card(0), "current"));
  }

  @Test
  public void aTwoPlayerMatchIsSavedAfterAStreakRecordLongerThanTheSavesSpareRoom() throws Exception
  {
    // A streak of 104 strikes, ended at its first open frame, is the record.
    start(111, 2, 4);
    for( int n = 1; n <= 104; n++ )
    {
      int strikes = n;
      // 104 strikes total 5 × 104 × 105, the 54600 read back below.
      play(true, () -> get(card(0), "frame") == strikes && get(match(), "state") == 1);
    }
    play(false, () -> !playing());
    assertTrue(Phone.until(() -> ((Byte)p.get(p.get(scene(), "pendingTask"), "type")) == 13, 10000));
    p.callOn(p.midletAccess(), "org.microemu.MIDletAccess", "destroyApp", true);
    // The record's card (234 marks) is read back; a match against the computer is saved when the replays open.
    start(111, 0, 1);
    byte[] record = (byte[])p.get(p.get(p.get(scene(), "stats"), "thirdGame"), "marks");
    assertEquals(234, record.length);
    // Stopped after the first ball of a frame, so the save must keep a frame in progress.
    play(false, () -> get(card(0), "roll") == 1 && get(match(), "state") == 1);
    p.key(Phone.SOFT2);
    assertTrue(Phone.until(() -> ((Byte)p.get(p.get(scene(), "pendingTask"), "type")) == 18, 5000));
    // Four down from the top of the pause menu is the replays entry.
    for( int k : new int[] { Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE } )
    {
      p.key(k);
    }
    assertTrue(Phone.until(() -> ((Byte)p.get(p.get(scene(), "pendingTask"), "type")) == 17, 5000));
    p.callOn(p.midletAccess(), "org.microemu.MIDletAccess", "destroyApp", true);
    start(109, 0, 1);
    // The restored match resumes at the same ball.
    assertEquals(1, get(card(0), "roll"));
    assertEquals(54600, ((int[])p.get(p.get(scene(), "stats"), "records"))[2]);
  }

  @Test
  public void aStrikePlaysBackAndIsReplayedFromItsTrack() throws Exception
  {
    start(111, 0, 4);
    play(true, () -> get(match(), "state") == 13);
    assertEquals(10, ((byte[])p.get(card(0), "marks"))[0]);
    Object screen = p.get(scene(), "pendingTask");
    Object ball = p.get(p.get(p.get(scene(), "overlayScene"), "ballModel"), "pointA");
    // The strike's result shows, then the throw is replayed from its track on the lane view.
    assertTrue(Phone.until(() -> get(screen, "holdTime") > 0, 10000));
    // It plays its popup over the lane (view 12).
    assertEquals(12, get(p.get(screen, "result"), "state"));
    assertEquals(0, get(p.get(screen, "result"), "screenId"));
    assertTrue(Phone.until(() -> (Boolean)p.get(match(), "replaying") && get(match(), "state") == 5, 10000));
    // Depth is fixed point with 16 fraction bits; -10 << 16 is -655360, ten whole units.
    assertTrue(Phone.until(() -> get(ball, "depth") < -10 << 16, 10000));
    assertTrue(Phone.until(() -> !(Boolean)p.get(match(), "replaying"), 10000));
    assertEquals(1, get(match(), "state"));
    // 10 after the first strike, whose bonus balls are still to come.
    assertEquals(10, get(card(0), "current"));
  }

  @Test
  public void aMatchLeftMidwayContinuesAfterARestart() throws Exception
  {
    start(111, 0, 4);
    play(false, () -> get(card(0), "frame") == 3 && get(match(), "state") == 1);
    int score = get(card(0), "current");
    p.callOn(p.midletAccess(), "org.microemu.MIDletAccess", "destroyApp", true);

    start(109, 0, 4);
    assertEquals(3, get(card(0), "frame"));
    assertEquals(score, get(card(0), "current"));
    play(false, () -> get(card(0), "frame") == 4);
  }
}
