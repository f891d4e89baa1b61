import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** The score card rules: a player's rolls applied as Player2.applyRoll applies them. */
public class GameState2Test
{
  private final Method applyRoll;

  public GameState2Test() throws Exception
  {
    // applyRoll is private, so it is reached through reflection, with a short pin mask and two
    // flags.
    applyRoll = Player2.class.getDeclaredMethod("applyRoll", short.class, boolean.class, boolean.class);
    applyRoll.setAccessible(true);
  }

  /** A player of the given game type (0 ten frames, 1 target, 2 streak) with a fresh card. */
  private static Player2 player(int gameType)
  {
    return new Player2(1, 0, 0, 0, 0, gameType, 0);
  }

  /** Knocks down n more of the standing pins; the lane is set up again as the ten-frame game does. */
  private void roll(Player2 p, int n) throws Exception
  {
    // Sets the lowest n bits that isPinUp reports false for; 1023 has all ten set.
    short pins = p.previousPins;
    for( int i = 0; i < 10 && n > 0; i++ )
    {
      if( !Player2.isPinUp(pins, i) )
      {
        pins |= 1 << i;
        n--;
      }
    }
    applyRoll.invoke(p, pins, false, false);
    // A new rack (roll back at 0, or all ten bits set) starts with no bits.
    p.previousPins = p.game.roll == 0 || pins == 1023 ? 0 : pins;
  }

  private void rolls(Player2 p, int... pins) throws Exception
  {
    for( int n : pins )
    {
      roll(p, n);
    }
  }

  @Test
  public void strikesAndSparesCountTheNextBallsAndOpenFramesTheirPins() throws Exception
  {
    Player2 p = player(0);
    rolls(p, 3, 7);
    assertEquals(8, p.game.result);
    rolls(p, 4, 2);
    // The spare scores 10 plus the next ball 4 = 14, then the open frame 4 + 2 = 6.
    assertEquals(14 + 6, p.game.current);
    rolls(p, 10, 5, 3);
    // The strike scores 10 + 5 + 3 = 18, then that frame's own 5 + 3 = 8: 20 + 18 + 8 = 46.
    assertEquals(20 + 18 + 8, p.game.current);
    assertEquals(10, p.game.markAt(2, 0));
    rolls(p, 10, 10, 10);
    assertEquals(4, p.game.result);
    rolls(p, 0, 0);
    // The three strikes score 10+10+10, 10+10+0 and 10+0+0.
    assertEquals(46 + 30 + 20 + 10, p.game.current);
    assertFalse(p.game.finished);
  }

  @Test
  public void theTenthFrameGivesAThirdBallOnlyAfterAStrikeOrASpare() throws Exception
  {
    Player2 open = player(0);
    // Eighteen zeros fill nine frames, and the tenth is an open 4 + 5.
    rolls(open, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 5);
    assertTrue(open.game.finished);
    assertEquals(9, open.game.current);

    Player2 spare = player(0);
    rolls(spare, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 4);
    assertFalse(spare.game.finished);
    roll(spare, 7);
    assertTrue(spare.game.finished);
    // 6 + 4 + 7 = 17.
    assertEquals(17, spare.game.current);
  }

  @Test
  public void twelveStrikesAreAPerfectGame() throws Exception
  {
    Player2 p = player(0);
    for( int i = 0; i < 12; i++ )
    {
      assertFalse(p.game.finished);
      roll(p, 10);
    }
    assertTrue(p.game.finished);
    assertEquals(300, p.game.current);
    assertEquals(4, p.game.result);
  }

  @Test
  public void aTargetStageIsClearedWithItsPinsAndThreeMissesEndTheGame() throws Exception
  {
    Player2 p = player(1);
    GameState2 card = p.game;
    // Stage 0 is the full rack: cleared at the first try it is worth 75.
    p.previousPins = card.targetPins();
    applyRoll.invoke(p, (short)1023, false, false);
    assertEquals(1, card.stage);
    assertEquals(75, card.current);
    assertEquals(1, card.counts[0]);
    // Stage 1 leaves four pins; knocking some of them is a miss, the third one ends the game.
    short layout = card.targetPins();
    assertEquals(4, 10 - Integer.bitCount(layout));
    for( int i = 0; i < 3; i++ )
    {
      assertFalse(card.finished);
      p.previousPins = layout;
      // Knocks pin 0 on top of the layout, and the score stays at 75.
      applyRoll.invoke(p, (short)(layout | 1), false, false);
    }
    assertTrue(card.finished);
    assertEquals(75, card.current);
  }
}
