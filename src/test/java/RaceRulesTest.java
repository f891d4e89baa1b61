import static org.junit.Assert.*;

import org.junit.Test;

/** The falling-block rules through Game's statics, called as RaceScreen calls them. */
public class RaceRulesTest
{
  /** Player 0's board of a new session with an empty matrix and a flat I piece at its spawn. */
  private static Game board(Game session)
  {
    Game car = session.players[0].board;
    car.route = new Route(0);
    return car;
  }

  /** After the next piece comes, fills the bottom rows but for the four columns a flat I piece covers, drops one there and clears. */
  private static void dropIntoRows(Game session, int rows)
  {
    Game.simulateStep(100, session);
    Game car = board(session);
    for( int r = 0; r < rows; r++ )
    {
      car.layout.rows[39 - r].mask = 1023 & ~(15 << 3);
    }
    car.layout.start = 40 - rows;
    Game.hardDrop(car);
    Game.simulateStep(16, session);
    Game.simulateStep(300, session);
  }

  @Test
  public void fullRowsAreClearedAndScoredByHowManyAtOnce()
  {
    Game session = Game.newSession(0, 1);
    Game car = session.players[0].board;
    car.layout.rows[38].mask = 1;
    dropIntoRows(session, 1);
    assertEquals(1, car.combo);
    assertEquals(100, car.result);
    assertEquals(1, car.rowsCleared);
    assertEquals("the row above moved down", 1, car.layout.rows[39].mask);
    assertTrue(session.players[0].events[15]);

    // A column 4 deep: the vertical I piece clears four rows for 800 at level 0.
    session = Game.newSession(0, 1);
    car = session.players[0].board;
    for( int r = 36; r < 40; r++ )
    {
      car.layout.rows[r].mask = 1023 & ~(1 << 4);
    }
    car.layout.start = 36;
    car.route = new Route(0);
    car.route.direction = 1;
    car.route.column = 3;
    Game.hardDrop(car);
    Game.simulateStep(16, session);
    Game.simulateStep(300, session);
    assertEquals(4, car.combo);
    assertEquals(800, car.result);
    assertEquals(40, car.layout.start);
    assertTrue(session.players[0].events[5]);
  }

  @Test
  public void movesAndTurnsAreBlockedAtTheWalls()
  {
    Game session = Game.newSession(0, 1);
    Game car = board(session);
    car.route.direction = 1;
    for( int i = 0; i < 10; i++ )
    {
      Game.steer(0, car);
    }
    // Standing upright in column 0, the piece can neither go further left nor turn flat.
    assertEquals(-1, car.route.column);
    Game.steer(2, car);
    Game.steer(3, car);
    assertEquals(1, car.route.direction);
    assertEquals(-1, car.route.column);
    for( int i = 0; i < 10; i++ )
    {
      Game.steer(1, car);
    }
    assertEquals(8, car.route.column);
    Game.steer(3, car);
    assertEquals(1, car.route.direction);
  }

  @Test
  public void aPieceLockedAboveTheShownRowsEndsTheGameAndTheOtherPlayerWins()
  {
    int[] outcome = { 4, 4, 4, 0, 3, 4 };
    for( int mode = 0; mode < 6; mode++ )
    {
      Game session = Game.newSession(mode, 1);
      Game car = board(session);
      for( int r = 20; r < 40; r++ )
      {
        car.layout.rows[r].mask = 1022;
      }
      car.layout.start = 20;
      car.route.row = 17;
      Game.hardDrop(car);
      Game.simulateStep(16, session);
      assertEquals("mode " + mode, 6, car.kind);
      assertEquals("mode " + mode, outcome[mode], car.outcome);
      assertTrue(session.players[0].events[17]);
      if( mode == 3 )
      {
        assertEquals("player 1 named the winner", 2, car.round);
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
    int[] limit = { 0, 90000, 0, 120000 };
    for( int mode = 1; mode <= 3; mode += 2 )
    {
      Game session = Game.newSession(mode, 1);
      Game car = session.players[0].board;
      while( car.time < limit[mode] - 100 )
      {
        Game.simulateStep(100, session);
        assertNotEquals(6, car.kind);
      }
      Game.simulateStep(100, session);
      assertEquals(6, car.kind);
      assertTrue(session.players[0].events[10]);
      Game winner = session.players[mode == 3 && car.round == 2 ? 1 : 0].board;
      assertEquals(2, winner.outcome);
      if( mode == 3 )
      {
        assertTrue(winner.points >= session.players[1 - (car.round - 1)].board.points);
      }
    }
  }

  @Test
  public void theGoalAndTheStagedRoundsEndByRowsCleared()
  {
    // Mode 2 counts up from -40: its 40th row wins.
    Game session = Game.newSession(2, 1);
    Game car = session.players[0].board;
    assertEquals(-40, car.rowsCleared);
    car.rowsCleared = -2;
    dropIntoRows(session, 1);
    assertEquals(0, car.outcome);
    dropIntoRows(session, 1);
    assertEquals(1, car.outcome);
    assertEquals(6, car.kind);

    // Mode 5: ten rows end a round, the next starts with two more garbage rows; the last round ends the game.
    session = Game.newSession(5, 1);
    car = session.players[0].board;
    car.rowsCleared = 9;
    dropIntoRows(session, 1);
    assertEquals(1, session.round);
    assertEquals(0, car.kind);
    Game.resetBoard(session.garbageRows, car);
    assertEquals(2, car.kind);
    assertEquals(38, car.layout.start);
    assertEquals(9, Integer.bitCount(car.layout.rows[38].mask));
    session.round = session.roundCount - 1;
    Game.resetBoard(0, car);
    car.rowsCleared = 9;
    dropIntoRows(session, 1);
    assertEquals(6, car.kind);
    assertEquals(1, car.outcome);
  }

  @Test
  public void modeZeroScoreTargetsGoFrom500To1000ThenByMultiplesOf5000()
  {
    Game session = Game.newSession(0, 1);
    RaceScreen screen = new RaceScreen((byte)0, session);
    int[] points = { 499, 500, 1000, 4999, 5000, 12000 };
    int[] target = { 500, 1000, 5000, 5000, 10000, 15000 };
    for( int i = 0; i < points.length; i++ )
    {
      session.players[0].board.points = points[i];
      Game.updateScore(screen);
      assertEquals("points " + points[i], target[i], screen.targetScore);
    }
  }
}
