/*
 * Tests that drive Game's static rules on player 0's board of a new session and read back its
 * fields and event flags. Most tests change the matrix rows and the piece's Route directly, call
 * hardDrop or steer, then run simulateStep so the lock and any clear take effect. The two helpers
 * share one order: a first 100 ms step, then a fresh Route(0) in place of the current piece, then
 * the drop. Mode numbers 0 to 5 pick each session's rules.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The falling-block rules through Game's statics, called as RaceScreen calls them. */
public class RaceRulesTest
{
  /** Player 0's board of a new session with an empty matrix and a flat I piece at its spawn. */
  private static Game board(Game session)
  {
    Game board = session.players[0].board;
    board.route = new Route(0);
    return board;
  }

  /** After the next piece comes, fills the bottom rows but for the four columns a flat I piece covers, drops one there and clears. */
  private static void dropIntoRows(Game session, int rows)
  {
    Game.simulateStep(100, session);
    Game board = board(session);
    for( int r = 0; r < rows; r++ )
    {
      // Row 39 is the bottom row, and the mask bits are columns. 1023 sets ten bits, and ~(15 <<
      // 3) clears bits 3 to 6, so each filled row is 903 with a four-wide gap.
      board.layout.rows[39 - r].mask = 1023 & ~(15 << 3);
    }
    // start holds the topmost filled row index. With no filled rows it is 40, as a later assertion
    // expects after all rows clear.
    board.layout.start = 40 - rows;
    Game.hardDrop(board);
    // The 16 ms step is what the top-out test needs for the lock to take effect. The 300 ms step
    // that follows lets the clear finish before its results are read.
    Game.simulateStep(16, session);
    Game.simulateStep(300, session);
  }

  @Test
  public void fullRowsAreClearedAndScoredByHowManyAtOnce()
  {
    Game session = Game.newSession(0, 1);
    Game board = session.players[0].board;
    // A single cell sits above the row to be cleared, so the test can see that it moved down to
    // row 39.
    board.layout.rows[38].mask = 1;
    dropIntoRows(session, 1);
    assertEquals(1, board.combo);
    assertEquals(100, board.result);
    assertEquals(1, board.rowsCleared);
    assertEquals("the row above moved down", 1, board.layout.rows[39].mask);
    assertTrue(session.players[0].events[15]);

    // A column 4 deep: the vertical I piece clears four rows for 800 at level 0.
    session = Game.newSession(0, 1);
    board = session.players[0].board;
    for( int r = 36; r < 40; r++ )
    {
      // Only column 4 stays open in rows 36 to 39.
      board.layout.rows[r].mask = 1023 & ~(1 << 4);
    }
    board.layout.start = 36;
    board.route = new Route(0);
    board.route.direction = 1;
    // An upright piece covers cell column + 1, so column 3 drops it into cell column 4. At the
    // walls, -1 is cell 0 and 8 is cell 9.
    board.route.column = 3;
    Game.hardDrop(board);
    Game.simulateStep(16, session);
    Game.simulateStep(300, session);
    assertEquals(4, board.combo);
    assertEquals(800, board.result);
    assertEquals(40, board.layout.start);
    assertTrue(session.players[0].events[5]);
  }

  @Test
  public void movesAndTurnsAreBlockedAtTheWalls()
  {
    Game session = Game.newSession(0, 1);
    Game board = board(session);
    board.route.direction = 1;
    for( int i = 0; i < 10; i++ )
    {
      Game.steer(0, board);
    }
    // Standing upright in column 0, the piece can neither go further left nor turn flat.
    assertEquals(-1, board.route.column);
    // Steers 2 and 3 try the turns. Each turn would push the flat piece past the wall, so the
    // direction stays 1.
    Game.steer(2, board);
    Game.steer(3, board);
    assertEquals(1, board.route.direction);
    assertEquals(-1, board.route.column);
    for( int i = 0; i < 10; i++ )
    {
      Game.steer(1, board);
    }
    assertEquals(8, board.route.column);
    Game.steer(3, board);
    assertEquals(1, board.route.direction);
  }

  @Test
  public void aPieceLockedAboveTheShownRowsEndsTheGameAndTheOtherPlayerWins()
  {
    // The expected board.outcome after a top-out, indexed by mode.
    int[] outcome = { 4, 4, 4, 0, 3, 4 };
    for( int mode = 0; mode < 6; mode++ )
    {
      Game session = Game.newSession(mode, 1);
      Game board = board(session);
      for( int r = 20; r < 40; r++ )
      {
        // 1022 leaves column 0 empty, so none of the twenty rows clears.
        board.layout.rows[r].mask = 1022;
      }
      board.layout.start = 20;
      // Row 17 is above the shown rows 20 to 39, so the piece locks there.
      board.route.row = 17;
      Game.hardDrop(board);
      Game.simulateStep(16, session);
      assertEquals("mode " + mode, 6, board.kind);
      assertEquals("mode " + mode, outcome[mode], board.outcome);
      assertTrue(session.players[0].events[17]);
      if( mode == 3 )
      {
        assertEquals("player 1 named the winner", 2, board.round);
        assertEquals(1, session.players[1].board.outcome);
      }
      if( mode == 5 )
      {
        assertEquals("a top-out ends the last round", session.roundCount, session.round);
      }
    }
  }

  @Test
  public void timedModesEndWhenTheirTimeIsUp()
  {
    // The time limits in ms, indexed by mode. Only modes 1 and 3 are read.
    int[] limit = { 0, 90000, 0, 120000 };
    for( int mode = 1; mode <= 3; mode += 2 )
    {
      Game session = Game.newSession(mode, 1);
      Game board = session.players[0].board;
      // Runs up to 100 ms before the limit, checking that the game has not yet ended; the next
      // step then crosses the limit.
      while( board.time < limit[mode] - 100 )
      {
        Game.simulateStep(100, session);
        assertNotEquals(6, board.kind);
      }
      Game.simulateStep(100, session);
      assertEquals(6, board.kind);
      assertTrue(session.players[0].events[10]);
      // In mode 3's second round, player 1 is the expected winner.
      Game winner = session.players[mode == 3 && board.round == 2 ? 1 : 0].board;
      assertEquals(2, winner.outcome);
      if( mode == 3 )
      {
        assertTrue(winner.points >= session.players[1 - (board.round - 1)].board.points);
      }
    }
  }

  @Test
  public void theGoalAndTheStagedRoundsEndByRowsCleared()
  {
    // Mode 2 counts up from -40: its 40th row wins.
    Game session = Game.newSession(2, 1);
    Game board = session.players[0].board;
    assertEquals(-40, board.rowsCleared);
    // From -2, the first single-row clear reaches -1 with no outcome, and the second reaches 0 and
    // wins.
    board.rowsCleared = -2;
    dropIntoRows(session, 1);
    assertEquals(0, board.outcome);
    dropIntoRows(session, 1);
    assertEquals(1, board.outcome);
    assertEquals(6, board.kind);

    // Mode 5: ten rows end a round, the next starts with two more garbage rows; the last round ends the game.
    session = Game.newSession(5, 1);
    board = session.players[0].board;
    board.rowsCleared = 9;
    dropIntoRows(session, 1);
    assertEquals(1, session.round);
    assertEquals(0, board.kind);
    // The next round starts with two garbage rows, so start is 38 and row 38 holds nine cells.
    Game.resetBoard(session.garbageRows, board);
    assertEquals(2, board.kind);
    assertEquals(38, board.layout.start);
    assertEquals(9, Integer.bitCount(board.layout.rows[38].mask));
    // The round is set to the last one, so ten more rows end the game.
    session.round = session.roundCount - 1;
    Game.resetBoard(0, board);
    board.rowsCleared = 9;
    dropIntoRows(session, 1);
    assertEquals(6, board.kind);
    assertEquals(1, board.outcome);
  }

  @Test
  public void modeZeroScoreTargetsGoFrom500To1000ThenByMultiplesOf5000()
  {
    Game session = Game.newSession(0, 1);
    RaceScreen screen = new RaceScreen((byte)0, session);
    int[] points = { 499, 500, 1000, 4999, 5000, 12000 };
    // The expected target for each entry of points. For example, 12000 maps to 15000, the next
    // multiple of 5000 above it.
    int[] target = { 500, 1000, 5000, 5000, 10000, 15000 };
    for( int i = 0; i < points.length; i++ )
    {
      session.players[0].board.points = points[i];
      Game.updateScore(screen);
      assertEquals("points " + points[i], target[i], screen.targetScore);
    }
  }
}
