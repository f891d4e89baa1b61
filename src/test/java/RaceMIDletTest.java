import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import unnamed.Phone;

/** The falling-block MIDlet, driven by keys in headless MicroEmulator on its 240 x 320 device. */
public class RaceMIDletTest
{
  /**
   * The phone the helpers and lambdas read. Each start replaces it, and the mode loop sets it
   * before using any helper.
   */
  private Phone p;
  /**
   * Rows filled by the place that plan chose last.
   */
  private int planned;

  /** Starts the MIDlet with Race-Mode in its JAD, the sound off (no audio device here). */
  private Object start(int mode) throws Exception
  {
    // Each start gets its own temporary home.
    File home = Files.createTempDirectory("phone").toFile();
    File jad = new File(home, "race.jad");
    Files.write(jad.toPath(), ("Race-Mode: " + mode + "\n").getBytes());
    // The 240 x 320 size matches the constants in count and assertLabelsOnScreen.
    p = new Phone(home, "RaceMIDlet", "--propertiesjad", jad.getPath(), "--resizableDevice", "240", "320");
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

  private Object board(Object s, int player) throws Exception
  {
    return p.get(((Object[])p.get(p.get(s, "session"), "players"))[player], "board");
  }

  private int phase(Object s) throws Exception
  {
    // Phases used here: 3 play, 6 game over, 7 a round's result.
    return (Byte)p.get(s, "phase");
  }

  private boolean playing(Object s) throws Exception
  {
    // Both the screen state and the phase must be 3 before keys move a piece.
    return (Integer)p.get(s, "screenState") == 3 && phase(s) == 3;
  }

  /** Pixels of one colour in a rectangle of the screen. */
  private static int count(int[] rgb, int x, int y, int w, int h, int colour)
  {
    int n = 0;
    // Rows are clipped to the screen but columns are not, so x + w must not pass 240.
    for( int j = Math.max(0, y); j < y + h && j < 320; j++ )
    {
      for( int i = x; i < x + w; i++ )
      {
        // The alpha byte is masked off before comparing.
        n += (rgb[j * 240 + i] & 0xffffff) == colour ? 1 : 0;
      }
    }
    return n;
  }

  /** The text a label shows. */
  private String text(Object label) throws Exception
  {
    // Label bytes end at the first NUL and are read in the platform's default charset.
    return new String((byte[])p.get(p.get(label, "sequence"), "bytes")).split("\0", 2)[0];
  }

  /** Hard drops (or the soft key on a round's result) until the game ends. */
  private void playToTheEnd(Object s) throws Exception
  {
    // Gives up after 90 s, and the assert then reports the phase reached.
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
    Object board = board(s, 0);
    assertEquals(0, p.get(board, "points"));
    assertEquals(40, p.get(p.get(board, "layout"), "start"));
    // The board stands at 62, 12 (110 x 220); its 20 shown rows start at row 20.
    Object route = p.get(board, "route");
    // Row 20 is the first shown row, so the piece is then on the screen.
    assertTrue(Phone.until(() -> (Integer)p.get(route, "row") >= 20, 3000));
    int[] rgb = p.screen(240, 320);
    int colour = ((int[])p.get("Skin", "COLORS"))[(Integer)p.get(route, "type")];
    assertTrue("the falling piece", count(rgb, 62, 12, 110, 220, colour) >= 300);
    // The score label draws its text "0" in the archive's font: a black glyph box.
    Object score = p.get(s, "scoreLabel");
    assertTrue(count(rgb, (Short)p.get(score, "posX"), (Short)p.get(score, "posY"), 30, 10, 0) >= 40);

    Object duel = start(4);
    assertTrue(Phone.until(() -> playing(duel), 5000));
    Object[] boards = (Object[])p.get(duel, "boardPanels");
    assertSame("one board for both lanes", boards[0], boards[1]);
    assertSame(p.get(board(duel, 0), "layout"), p.get(board(duel, 1), "layout"));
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
    // With loaded at 0, the intro stays in state 1 even after its timer passes 700 ms.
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
    Object board = board(s, 0);
    Object route = p.get(board, "route");
    int column = (Integer)p.get(route, "column");
    p.key(Phone.LEFT);
    // Checked right after p.key with no wait, so the key has been taken by the time p.key returns.
    assertEquals(column - 1, p.get(route, "column"));
    p.key('5');
    assertEquals(1, p.get(route, "direction"));
    p.key('0');
    assertSame("held", route, p.get(board, "altRoute"));
    Object next = p.get(board, "route");
    assertNotSame(route, next);
    // A soft drop pressed long after the piece came falls a row each 30 ms from the press.
    assertTrue(Phone.until(() -> (Integer)p.get(board, "fall") >= 600, 3000));
    int row = (Integer)p.get(next, "row");
    long pressed = System.currentTimeMillis();
    // Pressed and not released, so the key is held for a soft drop.
    p.callOn(p.display(), "org.microemu.DisplayAccess", "keyPressed", Phone.DOWN);
    assertTrue(Phone.until(() -> (Integer)p.get(next, "row") > row, 1000));
    // Example: 300 ms after the press, at most 4 + 10 = 14 rows.
    assertTrue("rows fallen since the press", (Integer)p.get(next, "row") - row <= 4 + (System.currentTimeMillis() - pressed) / 30);
  }

  /** Presses and releases keys at once: the game takes them in order at its next frame. */
  private void press(int... keys) throws Exception
  {
    for( int k : keys )
    {
      p.callOn(p.display(), "org.microemu.DisplayAccess", "keyPressed", k);
      p.callOn(p.display(), "org.microemu.DisplayAccess", "keyReleased", k);
    }
  }

  private static int cell(String pieces, int type, int dir, int k, int column)
  {
    // PIECES holds digits: 32 per type, 8 per direction, and a row and a column per cell. Type 1,
    // direction 2, cell 3, column gives index 32 + 16 + 6 + 1 = 55.
    return pieces.charAt(type * 32 + dir * 8 + k * 2 + column) - '0';
  }

  private static boolean fits(String pieces, int[] rows, int type, int dir, int row, int column)
  {
    for( int k = 0; k < 4; k++ )
    {
      // Column digits are stored one higher than the column offset.
      int r = row + cell(pieces, type, dir, k, 0), c = column + cell(pieces, type, dir, k, 1) - 1;
      // The board is 10 columns by 40 rows. Bit c of a row mask is column c, and rows above 0 are
      // free.
      if( c < 0 || c > 9 || r > 39 || r >= 0 && (rows[r] & 1 << c) != 0 )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * The keys a player presses for the falling piece, turns, moves and the hard drop, to the place
   * that fills rows and keeps the stack low and free of holes; or, giving up, to the worst place.
   * Clears of a row count whose bit is set in skip are shunned; planned takes the rows it clears.
   */
  private int[] plan(Object board, boolean worst, int skip) throws Exception
  {
    String pieces = (String)p.get("Game", "PIECES");
    Object route = p.get(board, "route");
    int type = (Integer)p.get(route, "type"), dir0 = (Integer)p.get(route, "direction");
    int col0 = (Integer)p.get(route, "column"), row0 = (Integer)p.get(route, "row");
    Object[] layoutRows = (Object[])p.get(p.get(board, "layout"), "rows");
    int[] rows = new int[40];
    for( int r = 0; r < 40; r++ )
    {
      rows[r] = (Integer)p.get(layoutRows[r], "mask");
    }
    // When no place is reached, the plan is just a hard drop.
    int[] keys = { Phone.UP };
    // best spans all four turns, so the single best place wins.
    for( int turns = 0, best = Integer.MIN_VALUE; turns < 4; turns++ )
    {
      int dir = (dir0 + turns) & 3;
      for( int column = -1; column < 10; column++ )
      {
        boolean reached = true;
        // The piece turns first, then slides at its starting row, so every column on the way must
        // fit.
        for( int c = Math.min(column, col0); c <= Math.max(column, col0); c++ )
        {
          reached &= fits(pieces, rows, type, dir, row0, c);
        }
        int row = row0;
        while( reached && fits(pieces, rows, type, dir, row + 1, column) )
        {
          row++;
        }
        int[] masks = rows.clone();
        for( int k = 0; k < 4 && reached; k++ )
        {
          int r = row + cell(pieces, type, dir, k, 0);
          // Cells above the top are counted on row 0. The shift is by column + digit - 1.
          masks[Math.max(r, 0)] |= 1 << column + cell(pieces, type, dir, k, 1) - 1;
        }
        // Full rows count for; the stack's height, holes and bumps against.
        int score = 0, covered = 0, full = 0;
        int[] height = new int[11];
        for( int r = 0; r < 40; r++ )
        {
          full += masks[r] == 1023 ? 1 : 0;
          // A full row scores 76. Each empty cell under a filled one in a row above costs 36. Full
          // rows cover nothing, as they clear.
          score += masks[r] == 1023 ? 76 : -36 * Integer.bitCount(covered & ~masks[r]);
          for( int c = 0; c < 10 && masks[r] != 1023; c++ )
          {
            // A column's height is 40 minus the first row from the top that it is filled in, with
            // full rows left out.
            height[c] = height[c] == 0 && (masks[r] & 1 << c) != 0 ? 40 - r : height[c];
          }
          covered |= masks[r] == 1023 ? 0 : masks[r];
        }
        for( int c = 0; c < 10; c++ )
        {
          // Each unit of height costs 51, and each unit of step between neighbours costs 18.
          score -= 51 * height[c] + (c > 0 ? 18 * Math.abs(height[c] - height[c - 1]) : 0);
        }
        // skip >> full & 1 tests bit full of skip: skip 30 shuns clearing 1 to 4 rows, and skip 8
        // shuns exactly 3.
        score = (worst ? -score : score) - (skip >> full & 1) * 100000;
        if( reached && score > best )
        {
          best = score;
          planned = full;
          // Keys: one '5' per turn, one move per column, then the hard drop.
          keys = new int[turns + Math.abs(column - col0) + 1];
          java.util.Arrays.fill(keys, 0, turns, '5');
          java.util.Arrays.fill(keys, turns, keys.length - 1, column < col0 ? Phone.LEFT : Phone.RIGHT);
          keys[keys.length - 1] = Phone.UP;
        }
      }
    }
    return keys;
  }

  /** Every shown label and frame of the screen's bank lies on the 240 x 320 screen. */
  private void assertLabelsOnScreen(Object s, int mode) throws Exception
  {
    for( Object o : (Object[])p.get(p.get(s, "resources"), "slots") )
    {
      int x = 0, y = 0;
      boolean shown = o != null && (o.getClass().getName().equals("Animation") || o.getClass().getName().equals("Sprite"));
      // Shown only if the object and every parent are visible. Positions add up along the parents.
      for( Object w = o; shown && w != null; w = p.get(w, "parent") )
      {
        shown = (Boolean)p.get(w, "visible");
        x += (Short)p.get(w, "posX");
        y += (Short)p.get(w, "posY");
      }
      if( shown )
      {
        assertTrue("mode " + mode + " at " + x + ", " + y, x >= 0 && y >= 0 && x + (Short)p.get(o, "width") <= 240 && y + (Short)p.get(o, "height") <= 320);
      }
    }
  }

  @Test
  public void eachModeIsPlayedByKeysToItsEndAndShowsTheResult() throws Exception
  {
    // Each mode on its own phone: the two timed modes (mode 3 alone lasts two minutes) beside the
    // others, which run one after another (0, 2, 4, 5), so that three phones at most share the machine.
    Phone[] phones = new Phone[6];
    Object[] screens = new Object[6];
    Object[] last = new Object[6];
    long[] sent = new long[6];
    boolean[] queueShown = new boolean[6];
    Object[] boards = new Object[6];
    // start sets p, and each phone is kept under its mode.
    for( int mode : new int[] { 1, 3, 0 } )
    {
      screens[mode] = start(mode);
      phones[mode] = p;
    }
    // Five minutes at most. left counts modes not yet over, including those not yet started.
    for( long end = System.currentTimeMillis() + 300000, left = 6; left > 0 && System.currentTimeMillis() < end; Thread.sleep(20) )
    {
      left = 0;
      for( int mode = 0; mode < 6; mode++ )
      {
        // The helpers read p, so it is set to this mode's phone first.
        p = phones[mode];
        Object s = screens[mode];
        if( p == null )
        {
          left++;
          continue;
        }
        if( phase(s) == 6 )
        {
          // When the time ran out, the clock label must read 0; otherwise both sides are "0".
          assertEquals("mode " + mode + ": the clock at the time's end", "0", (Boolean)p.get(s, "timeUp") ? text(p.get(s, "clockLabel")) : "0");
          // Chains 0, 2, 4, 5. Modes 1, 3 and 5 name mode 1, which already runs, so they start
          // nothing.
          int next = mode == 0 ? 2 : mode == 2 ? 4 : mode == 4 ? 5 : 1;
          if( phones[next] == null )
          {
            screens[next] = start(next);
            phones[next] = p;
          }
          continue;
        }
        left++;
        if( phase(s) == 7 )
        {
          // SOFT1 passes a round's result.
          press(Phone.SOFT1);
          continue;
        }
        Object board = board(s, 0);
        int kind = (Integer)p.get(board, "kind"), rest = 90000 - (Integer)p.get(board, "time");
        // A piece is handled once, keyed by its route object. Mode 1 acts again in its last 300
        // ms, and the other modes resend after 2 s.
        if( !playing(s) || kind != 2 && kind != 4 || p.get(board, "route") == last[mode] && (mode == 1 ? rest >= 300 : System.currentTimeMillis() < sent[mode] + 2000) )
        {
          continue;
        }
        // The first handled piece of a mode.
        if( last[mode] == null )
        {
          assertLabelsOnScreen(s, mode);
          assertTrue("mode " + mode + ": the level from the start", mode == 4 || text(p.get(s, "playerLabel")).equals("" + p.get(board, "level")));
        }
        if( mode == 3 )
        {
          assertFalse("no cpu place on the player's board", (Boolean)p.get(p.get(s, "rivalPanel"), "visible"));
        }
        // Slot 7's visibility is kept for the end check, which skips mode 4.
        queueShown[mode] = (Boolean)p.get(((Object[])p.get(p.get(s, "resources"), "slots"))[7], "visible");
        // Mode 0 ends at a top-out; the duel's player gives up once both lanes have cleared rows.
        boolean cleared = mode == 4 && (Integer)p.get(board, "rowsCleared") > 0 && (Integer)p.get(board(s, 1), "rowsCleared") > 0;
        // A round's first clear in mode 5 scores at the round's level.
        int rows = (Integer)p.get(board, "rowsCleared"), combo = (Integer)p.get(board, "combo");
        assertTrue("mode 5 round's first clear", mode != 5 || rows != combo || (Integer)p.get(board, "result") == ((int[])p.get("Game", "CLEAR_POINTS"))[combo] * ((Integer)p.get(p.get(s, "session"), "round") + 1));
        // Mode 2 passes its goal by its last clear. Mode 1 clears no rows but in its last 20 s:
        // its pieces fall at level 0's pace once the stack is 6 rows high, and there they are
        // dropped at once but for the first piece in the last 6 s that clears rows: it falls, to
        // be hard-dropped rows above its place in the last 300 ms, its clear under way and its
        // drop markers shown when the time runs out.
        int[] keys = mode == 0 ? new int[] { Phone.UP } : plan(board, cleared, mode == 2 && rows > -5 ? 1 << -rows : 0);
        if( mode == 1 && rest >= 300 )
        {
          // In the last 6 s a clearing piece is sent without its hard drop, so it keeps falling.
          boolean keep = rest < 6000 && planned > 0;
          // Before the last 20 s, clears of 1 to 4 rows are shunned (30 sets bits 1 to 4).
          keys = rest < 20000 ? keys : plan(board, false, 30);
          if( keep || rest >= 20000 && (Integer)p.get(p.get(board, "layout"), "start") < 35 )
          {
            // Drops the last key, the hard drop.
            keys = java.util.Arrays.copyOf(keys, keys.length - 1);
          }
        }
        // A new piece is told apart by a new route object.
        last[mode] = p.get(board, "route");
        sent[mode] = System.currentTimeMillis();
        // The board panel is kept for the drop-marker check after the game.
        boards[mode] = ((Object[])p.get(s, "boardPanels"))[0];
        press(keys);
      }
    }
    for( int mode = 0; mode < 6; mode++ )
    {
      p = phones[mode];
      Object s = screens[mode];
      Object board = board(s, 0);
      assertEquals("mode " + mode, 6, phase(s));
      Object banner = p.get(s, "stageBanner");
      assertTrue(Phone.until(() -> (Boolean)p.get(banner, "visible"), 1000));
      byte[] text = (byte[])p.get(p.get(banner, "sequence"), "bytes");
      assertEquals("003 res 11", new String(text, 0, 10));
      assertTrue("mode " + mode, mode == 4 || queueShown[mode]);
      assertEquals("the score label", "" + p.get(board, "points"), text(p.get(s, "scoreLabel")));
      // Each mode's own end: a top-out (0), the time (1, 3), 40 rows (2), the duel with rows
      // cleared by both lanes (4; won 1 or lost 3), all rounds (5). Mode 3 names its winner.
      int winner = mode == 3 && (Integer)p.get(board, "round") == 2 ? 1 : 0;
      int outcome = (Integer)p.get(board(s, winner), "outcome");
      int rows = (Integer)p.get(board, "rowsCleared");
      // The expected outcome is indexed by mode; mode 4 accepts 1 or 3.
      assertEquals("mode " + mode, new int[] { 4, 2, 1, 2, outcome == 3 ? 3 : 1, 1 }[mode], outcome);
      // The timed modes end with their clock at exactly 90000 or 120000 ms.
      assertTrue("mode " + mode, mode != 1 && mode != 3 || (Integer)p.get(board, "time") == (mode == 1 ? 90000 : 120000));
      assertTrue("mode " + mode, mode != 2 || rows > 0);
      assertEquals("mode " + mode + ": rows left", "0", mode == 2 ? text(p.get(s, "progressLabel")) : "0");
      for( Object marker : (Object[])p.get(boards[mode], "markers") )
      {
        assertFalse("mode " + mode + ": no drop marker left", (Boolean)p.get(marker, "visible"));
      }
      for( Object row : (Object[])p.get(p.get(board, "layout"), "rows") )
      {
        assertTrue("mode " + mode + ": rows filled before the time's end are cleared", mode != 1 && mode != 3 || (Integer)p.get(row, "mask") != 1023);
      }
      assertTrue("mode " + mode, mode != 4 || rows > 0 && (Integer)p.get(board(s, 1), "rowsCleared") > 0);
      assertTrue("mode " + mode, mode != 5 || (Integer)p.get(p.get(s, "session"), "round") == 5);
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
    // A null MIDlet context means the MIDlet has ended.
    assertTrue(Phone.until(() -> p.call("org.microemu.MIDletBridge", "getMIDletContext", app) == null, 3000));
    assertEquals(6, p.get(s, "screenState"));
    assertNull(((Object[])p.get(s, "boardPanels"))[0]);
    // Only the app's clock runs again, as the screen's teardown restarts it.
    Vector running = (Vector)p.get("Game", "running");
    assertEquals(1, running.size());
    assertSame(p.get(context(), "clockTimer"), running.get(0));
    Vector pool = (Vector)p.get(context(), "timerPool");
    Object[] slots = (Object[])p.get(p.get(s, "resources"), "slots");
    for( Object o : slots )
    {
      // Every Timer in the bank has gone back to the pool.
      assertTrue(o == null || !o.getClass().getName().equals("Timer") || pool.contains(o));
    }
    assertTrue(pool.contains(p.get(s, "transitionTimer")));
  }
}
