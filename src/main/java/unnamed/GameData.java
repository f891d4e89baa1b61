package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One game on the board: each player's cash, square and turns, the owner of each square, whose
 * turn it is and the winner (-1 while the game goes on), with the rules that change them. The
 * state is static because the shell saves and loads it through the static write and read.
 */
public class GameData
{
  // Resource 520: square count, starting cash, money for passing the start, player count.
  static int[] rules = new int[4];
  // Resource 521: for each square its price (0: not for sale, e.g. the start) and its rent.
  static int[][] board;

  /**
   * cash, square, turns and bankrupt are indexed by player; owner by square, with -1 for unowned.
   */
  static int players;
  static int[] cash;
  static int[] square;
  static int[] turns;
  static boolean[] bankrupt;
  static int[] owner;
  static int current;
  static int winner;

  /** A new game: every player on the start with the starting cash, every square unowned. */
  public GameData() throws IOException
  {
    // The rule resources are read once; later games reuse them.
    if( board == null )
    {
      GameScreen.readInts(rules, 4, 520);
      board = new int[rules[0]][2];
      GameScreen.readIntGrid(board, rules[0], 2, 521);
    }
    // A new game always has rules[3] players, while a loaded one has the saved count.
    setPlayers(rules[3]);
    for( int i = 0; i < players; i++ )
    {
      cash[i] = rules[1];
    }
    owner = new int[rules[0]];
    for( int s = 0; s < owner.length; s++ )
    {
      owner[s] = -1;
    }
    current = 0;
    winner = -1;
  }

  private static void setPlayers(int count)
  {
    players = count;
    cash = new int[count];
    square = new int[count];
    turns = new int[count];
    bankrupt = new boolean[count];
  }

  /**
   * Order: players, current, winner, then per player cash, square, turns and bankrupt, then each
   * square's owner. read must follow the same order. No square count is written.
   */
  public static void write(DataOutputStream out) throws IOException
  {
    out.writeInt(players);
    out.writeInt(current);
    out.writeInt(winner);
    for( int i = 0; i < players; i++ )
    {
      out.writeInt(cash[i]);
      out.writeInt(square[i]);
      out.writeInt(turns[i]);
      out.writeBoolean(bankrupt[i]);
    }
    for( int s = 0; s < owner.length; s++ )
    {
      out.writeInt(owner[s]);
    }
  }

  public static void read(DataInputStream in) throws IOException
  {
    setPlayers(in.readInt());
    current = in.readInt();
    winner = in.readInt();
    for( int i = 0; i < players; i++ )
    {
      cash[i] = in.readInt();
      square[i] = in.readInt();
      turns[i] = in.readInt();
      bankrupt[i] = in.readBoolean();
    }
    // owner must already exist with the board's square count, since the saved data holds none.
    for( int s = 0; s < owner.length; s++ )
    {
      owner[s] = in.readInt();
    }
  }

  /** Moves the current player on; true when the start was passed or reached, which pays. */
  static boolean move(int steps)
  {
    // For example, 40 squares, on 38, rolling 5: lands on 3 and is paid. Landing exactly on the
    // start pays too.
    int to = square[current] + steps;
    square[current] = to % owner.length;
    if( to >= owner.length )
    {
      cash[current] += rules[2];
      return true;
    }
    return false;
  }

  /** The current player pays the rent of a square another player owns; returns the rent. */
  static int payRent()
  {
    int s = square[current];
    // Unowned or own squares cost nothing. Cash may go below zero; endTurn handles that.
    if( owner[s] < 0 || owner[s] == current )
    {
      return 0;
    }
    cash[current] -= board[s][1];
    cash[owner[s]] += board[s][1];
    return board[s][1];
  }

  static boolean canBuy()
  {
    int s = square[current];
    // Price 0 marks squares not for sale. Cash equal to the price is enough.
    return owner[s] < 0 && board[s][0] > 0 && cash[current] >= board[s][0];
  }

  /**
   * No checks here; both callers test canBuy first.
   */
  static void buy()
  {
    cash[current] -= board[square[current]][0];
    owner[square[current]] = current;
  }

  /**
   * Ends the current player's turn: below zero the player is out and the squares they own are
   * free again; when one player is left that player wins, otherwise the next one still in plays.
   */
  static void endTurn()
  {
    // Counted even when the player goes out on this turn.
    turns[current]++;
    if( cash[current] < 0 )
    {
      bankrupt[current] = true;
      for( int s = 0; s < owner.length; s++ )
      {
        if( owner[s] == current )
        {
          owner[s] = -1;
        }
      }
    }
    // winner ends as the last player still in and is kept only when exactly one is left.
    int left = 0;
    for( int i = 0; i < players; i++ )
    {
      if( !bankrupt[i] )
      {
        left++;
        winner = i;
      }
    }
    if( left > 1 )
    {
      winner = -1;
      // At least two players are still in, so this loop ends.
      do
      {
        current = (current + 1) % players;
      }
      while( bankrupt[current] );
    }
  }
}
