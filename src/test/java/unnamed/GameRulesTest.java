/*
 * Checks the board game's rules held in GameData's static fields: buying, rent, the start money
 * and going out. Each test sets current, cash and squares directly, then calls move, buy, payRent
 * and endTurn and reads the results.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The board game's rules on the shipped board: 12 squares, 3 players, 300 to start, 20 for the start. */
public class GameRulesTest
{
  @Before
  public void newGame() throws Exception
  {
    // Made only for its effect: it resets the static game state before each test.
    new GameData();
  }

  @Test
  public void rentGoesToTheOwnerButNotForOnesOwnSquare()
  {
    // Player 1 moves to square 3, buys it for 100, and pays no rent on its own square.
    GameData.current = 1;
    GameData.move(3);
    assertTrue(GameData.canBuy());
    GameData.buy();
    assertEquals(300 - 100, GameData.cash[1]);
    assertEquals(0, GameData.payRent());

    GameData.current = 0;
    GameData.move(3);
    assertFalse(GameData.canBuy());
    // Player 0 lands on the same square and pays 80, which moves from cash[0] to cash[1].
    assertEquals(80, GameData.payRent());
    assertEquals(220, GameData.cash[0]);
    assertEquals(280, GameData.cash[1]);

    // The start square is not for sale, and no square is sold to a player short of its price.
    GameData.current = 2;
    assertFalse(GameData.canBuy());
    // 59 is less than the price of square 1.
    GameData.cash[2] = 59;
    GameData.move(1);
    assertFalse(GameData.canBuy());
  }

  @Test
  public void passingOrReachingTheStartPays()
  {
    // From square 0, 11 stops short of the start; 1 more lands on it (+20); 12 passes it (340); 10
    // then 5 wraps to 15 mod 12 = 3 and pays again (360).
    assertFalse(GameData.move(11));
    assertEquals(300, GameData.cash[0]);
    assertTrue(GameData.move(1));
    assertEquals(0, GameData.square[0]);
    assertTrue(GameData.move(12));
    assertEquals(340, GameData.cash[0]);
    GameData.move(10);
    assertTrue(GameData.move(5));
    assertEquals(3, GameData.square[0]);
    assertEquals(360, GameData.cash[0]);
  }

  @Test
  public void belowZeroIsOutAndTheLastOneLeftWins()
  {
    GameData.current = 1;
    GameData.move(1);
    GameData.buy();
    // Cash below zero at endTurn puts player 1 out, frees its square and passes the turn to player
    // 2; with two players left there is no winner.
    GameData.cash[1] = -1;
    GameData.endTurn();
    assertTrue(GameData.bankrupt[1]);
    assertEquals(-1, GameData.owner[1]);
    assertEquals(2, GameData.current);
    assertEquals(-1, GameData.winner);

    GameData.endTurn();
    assertEquals("the player who is out is skipped", 0, GameData.current);
    // Zero is not below zero, so player 0 stays in.
    GameData.cash[0] = 0;
    GameData.endTurn();
    assertEquals(-1, GameData.winner);
    GameData.cash[2] = -5;
    GameData.endTurn();
    assertEquals(0, GameData.winner);
  }
}
