/*
 * Runs the game's screens as a small state machine: the language list, the menu, options, records
 * and play, with state picking what handleKey acts on and what draw paints. Each frame, update
 * turns the clock's step into countdowns, and so paces the phone's players and the user's shake
 * rolls. roll, endTurn and gameOver carry a move through GameData, then write the progress into
 * message and the records into GameScreen. Keys only move the cursor or trigger these same steps,
 * and the game is saved after every finished turn.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * The board game: the language screen, the menu (new game, continue, options, records, exit)
 * and play. Two dice, players with cash taking turns round a board of squares, buying squares
 * and paying rent, money for passing the start; a player below zero is out and the last one left
 * wins. Player 0 is the user, the others are played by the phone.
 */
public class GameEngine
{
  /**
   * Values of state; show is the one place that sets it, and it also resets the cursor.
   */
  static final int LANGUAGE = 0, MENU = 1, OPTIONS = 2, RECORDS = 3, PLAY = 4;

  // Text ids in resource 519.
  static final int T_NEW = 1, T_SOUND = 6, T_ON = 10, T_OFF = 11, T_PLAYED = 12, T_WON = 13, T_BEST = 14,
      T_PLAYER = 16, T_CASH = 17, T_ROLL = 18, T_BUY = 19, T_RENT = 20, T_START = 21, T_OUT = 22, T_WINS = 23;

  // Slots in GameScreen.options; slot 7 (shake) is the one the shell itself reads.
  static final int[] OPTION_SLOTS = { 0, 1, 7 };

  /**
   * Indexed by player number, both for tokens and cash lines and for a square's owner.
   */
  static final int[] COLOURS = { 0x2060E0, 0xE04020, 0x20A040, 0xC0A000 };

  // Time the phone's players wait before each move, ms.
  static final int MOVE_DELAY = 300;

  /**
   * Milliseconds left in which update and handleKey do nothing; update lowers it by each frame's
   * step.
   */
  public int pauseDelay;
  int state;
  int cursor;
  /**
   * True while the user decides on buying the square just landed on; until a key settles it, the
   * turn stays open.
   */
  boolean buying;
  /**
   * Kept after the roll so that drawBoard can show the last dice.
   */
  int die1, die2;
  TextItem message = new TextItem();
  private int lastTime;
  /**
   * Countdown in ms to the next move of a phone player.
   */
  private int wait;
  private Random random = new Random();

  /**
   * The arguments are not kept; all shared state is reached through the static members of
   * GameScreen and GameData.
   */
  public GameEngine(GameScreen screen, GameData data)
  {
  }

  public void start() throws IOException
  {
    GameScreen.initFonts();
    boolean choose = GameScreen.initLanguage();
    int lang = TextStore.getLanguage();
    GameScreen.setFontsDataIndex(TextStore.getFontIndex(lang));
    GameScreen.setSoundEnabled(GameScreen.options[OPTION_SLOTS[0]]);
    GameScreen.setVibrateEnabled(GameScreen.options[OPTION_SLOTS[1]]);
    show(choose ? LANGUAGE : MENU);
    // Set after show, which zeroes the cursor, so the language list opens with the current
    // language highlighted.
    cursor = choose ? lang : 0;
    lastTime = PlatformUtil.getTime();
  }

  private void show(int newState)
  {
    state = newState;
    cursor = 0;
    GameScreen.clearKeys();
  }

  public void update(int heldKeys) throws IOException
  {
    // Moves come from handleKey; held keys are not used.
    int now = PlatformUtil.getTime();
    int step = now - lastTime;
    lastTime = now;
    boolean shake = GameScreen.shakeDetected;
    // Cleared every frame, paused or not, so a shake seen during a pause or off the play screen
    // cannot roll later.
    GameScreen.shakeDetected = false;
    if( pauseDelay > 0 )
    {
      pauseDelay -= step;
      return;
    }
    if( state != PLAY || GameData.winner >= 0 )
    {
      return;
    }
    if( GameData.current != 0 )
    {
      wait -= step;
      if( wait <= 0 )
      {
        wait = MOVE_DELAY;
        // Runs once a countdown of MOVE_DELAY ms runs out, so the phone's players move at most
        // about one roll per 300 ms.
        roll();
      }
    }
    else if( shake && !buying )
    {
      // A shake rolls for the user only when no buy prompt is open, the same case in which fire
      // would roll.
      roll();
    }
  }

  public void handleKey(int kind, int code) throws IOException
  {
    if( pauseDelay > 0 )
    {
      return;
    }
    boolean fire = kind == Canvas.FIRE || kind == PlatformUtil.KEY_SOFT1;
    boolean back = kind == PlatformUtil.KEY_SOFT2;
    // Number of rows the cursor cycles through; it is 0 for play and records, so there the arrows
    // do nothing.
    int items = (state == LANGUAGE) ? GameScreen.getLanguageCount() : (state == MENU) ? 5 : (state == OPTIONS) ? 4 : 0;
    if( kind == Canvas.UP && items > 0 )
    {
      // Adding items before the modulo keeps the result non-negative: with 5 items and the cursor
      // on 0, (0 + 5 - 1) % 5 = 4 wraps to the last row.
      cursor = (cursor + items - 1) % items;
    }
    else if( kind == Canvas.DOWN && items > 0 )
    {
      cursor = (cursor + 1) % items;
    }
    else if( state == LANGUAGE && fire )
    {
      GameScreen.setLanguage(cursor);
      GameScreen.saveSettings();
      show(MENU);
    }
    else if( state == MENU && fire )
    {
      choose(cursor);
    }
    else if( state == OPTIONS && fire )
    {
      toggle(cursor);
    }
    else if( state == PLAY && GameData.winner < 0 )
    {
      // The phone's players move by themselves; the user buys or skips, rolls, or leaves.
      if( buying && (fire || back) )
      {
        // Fire buys and back declines; either way the turn held open by roll ends here.
        if( fire )
        {
          GameData.buy();
        }
        buying = false;
        endTurn();
      }
      else if( fire && GameData.current == 0 )
      {
        roll();
      }
      else if( back )
      {
        show(MENU);
      }
    }
    else if( fire || back )
    {
      // Reached on the records screen and after a win: any fire or back returns to the menu.
      show(MENU);
    }
  }

  public void handleKeyRelease(int code) throws IOException
  {
    // Every move acts on the key press.
  }

  private void choose(int item) throws IOException
  {
    if( item == 0 )
    {
      new GameData();
      buying = false;
      message.clear();
      show(PLAY);
    }
    else if( item == 1 )
    {
      // Play resumes only when GameScreen.loadGame returns true and the loaded game has no winner
      // yet; otherwise the menu stays.
      if( GameScreen.loadGame() && GameData.winner < 0 )
      {
        buying = false;
        message.clear();
        show(PLAY);
      }
    }
    else if( item == 2 )
    {
      show(OPTIONS);
    }
    else if( item == 3 )
    {
      show(RECORDS);
    }
    else
    {
      GameScreen.instance.exitGame();
    }
  }

  private void toggle(int item) throws IOException
  {
    // Row 3 is the language entry, not a toggle; the cursor is set after show so the list opens on
    // the current language.
    if( item == 3 )
    {
      show(LANGUAGE);
      cursor = TextStore.getLanguage();
      return;
    }
    // Flips the option slot for rows 0 to 2 and keeps the new value, which is then passed on to
    // sound, vibration or the shake sensor.
    boolean on = GameScreen.options[OPTION_SLOTS[item]] = !GameScreen.options[OPTION_SLOTS[item]];
    if( item == 0 )
    {
      GameScreen.setSoundEnabled(on);
    }
    else if( item == 1 )
    {
      GameScreen.setVibrateEnabled(on);
    }
    else if( on )
    {
      GameScreen.instance.openSensor();
    }
    else
    {
      GameScreen.instance.closeSensor();
    }
    GameScreen.saveSettings();
  }

  /** Rolls the two dice for the current player and plays out the square the token lands on. */
  private void roll() throws IOException
  {
    int p = GameData.current;
    die1 = 1 + random.nextInt(6);
    die2 = 1 + random.nextInt(6);
    // The tone rises with the dice total: a roll of 3 and 4 plays note 67.
    GameScreen.playTone(1, 60 + die1 + die2);
    // Rebuilds message from scratch for each roll: the player number (1-based), then the start and
    // rent texts when they apply.
    GameScreen.formatText(GameScreen.loadTextInto(T_PLAYER, message), p + 1);
    if( GameData.move(die1 + die2) )
    {
      GameScreen.concatText(message, GameScreen.loadText(T_START));
    }
    int rent = GameData.payRent();
    if( rent > 0 )
    {
      GameScreen.formatText(GameScreen.concatText(message, GameScreen.loadText(T_RENT)), rent);
      if( p == 0 )
      {
        GameScreen.vibrate(200);
      }
    }
    if( GameData.canBuy() )
    {
      // Only the user is asked; a phone player buys whenever GameData.canBuy allows.
      if( p == 0 )
      {
        buying = true;
        // Returns before endTurn; handleKey ends the turn after the user's answer.
        return;
      }
      GameData.buy();
    }
    endTurn();
  }

  private void endTurn() throws IOException
  {
    // Read before GameData.endTurn, so the check and the out text refer to the player who has just
    // moved.
    int p = GameData.current;
    GameData.endTurn();
    if( GameData.bankrupt[p] )
    {
      GameScreen.concatText(message, GameScreen.loadText(T_OUT));
    }
    if( GameData.winner >= 0 )
    {
      gameOver();
    }
    // The game is saved after every turn, and after the game ends as well.
    GameScreen.saveGame();
  }

  /** Counts the game in the records; the user's cash and turns enter the best three if high enough. */
  private void gameOver()
  {
    GameScreen.gamesPlayed++;
    if( GameData.winner == 0 )
    {
      GameScreen.gamesWon++;
    }
    int cash = GameData.cash[0];
    int turns = GameData.turns[0];
    // Insertion into the top three: each entry beaten is swapped out and carried down to compete
    // for the next slot. With 500, 300, 100 and cash 400, slot 1 takes 400 and passes 300 on, slot
    // 2 takes 300, and the table becomes 500, 400, 300.
    for( int i = 0; i < 3; i++ )
    {
      if( cash > GameScreen.playerCash[i] )
      {
        int c = GameScreen.playerCash[i];
        int t = GameScreen.playerTurns[i];
        GameScreen.playerCash[i] = cash;
        GameScreen.playerTurns[i] = turns;
        cash = c;
        turns = t;
      }
    }
    GameScreen.saveSettings();
  }

  public void pause() throws IOException
  {
    GameScreen.stopAudio();
  }

  public void resume() throws IOException
  {
    GameScreen.clearKeys();
    lastTime = PlatformUtil.getTime();
  }

  public void draw(Renderer r)
  {
    r.fillArea(null, 0xDAF0E0);
    FontData font = GameScreen.getFont(1);
    if( state == PLAY )
    {
      drawBoard(r, GameScreen.getFont(0));
      return;
    }
    int lines = 0;
    // Large enough for every list: five menu rows, four options, five record lines, or one row per
    // language.
    TextItem[] line = new TextItem[5 + GameScreen.getLanguageCount()];
    if( state == LANGUAGE )
    {
      for( ; lines < GameScreen.getLanguageCount(); lines++ )
      {
        line[lines] = GameScreen.getText(lines);
      }
    }
    else if( state == MENU )
    {
      for( ; lines < 5; lines++ )
      {
        line[lines] = GameScreen.loadText(T_NEW + lines);
      }
    }
    else if( state == OPTIONS )
    {
      for( ; lines < 4; lines++ )
      {
        line[lines] = GameScreen.loadText(T_SOUND + lines);
        if( lines < 3 )
        {
          // Only the first three options get an on or off suffix; the fourth row is the language
          // entry.
          GameScreen.concatText(line[lines], GameScreen.loadText(GameScreen.options[OPTION_SLOTS[lines]] ? T_ON : T_OFF));
        }
      }
    }
    else
    {
      line[lines++] = GameScreen.formatText(GameScreen.loadText(T_PLAYED), GameScreen.gamesPlayed);
      line[lines++] = GameScreen.formatText(GameScreen.loadText(T_WON), GameScreen.gamesWon);
      for( int i = 0; i < 3; i++ )
      {
        line[lines++] = GameScreen.formatText(GameScreen.formatText(GameScreen.loadText(T_BEST), GameScreen.playerCash[i]), GameScreen.playerTurns[i]);
      }
    }
    for( int i = 0; i < lines; i++ )
    {
      // Rows are font height plus 10 apart, starting at 30; records has no selectable rows, so it
      // draws no highlight box.
      int y = 30 + i * (font.height + 10);
      if( i == cursor && state != RECORDS )
      {
        r.drawRect(6, y - 4, r.width - 12, font.height + 8, 0x0000FF);
      }
      r.drawText(font, line[i], 12, y, 0x000000);
    }
  }

  /** The squares round the edge of a square grid, the players' cash and the dice inside it. */
  private void drawBoard(Renderer r, FontData font)
  {
    int count = GameData.owner.length;
    int side = count / 4;
    int cell = (r.width - 8) / (side + 1);
    for( int s = 0; s < count; s++ )
    {
      int k = s % side;
      int edge = s / side;
      int col = (edge == 0) ? k : (edge == 1) ? side : (edge == 2) ? side - k : 0;
      int row = (edge == 0) ? 0 : (edge == 1) ? k : (edge == 2) ? side : side - k;
      int x = 4 + col * cell;
      int y = 4 + row * cell;
      int owner = GameData.owner[s];
      // Owned squares take the owner's colour, unowned ones with a positive first board value are
      // white, and the rest are grey.
      r.fillRect(x, y, cell, cell, (owner >= 0) ? COLOURS[owner] : (GameData.board[s][0] > 0) ? 0xFFFFFF : 0xB0B0B0);
      r.drawRect(x, y, cell, cell, 0x000000);
      for( int p = 0; p < GameData.players; p++ )
      {
        if( GameData.square[p] == s && !GameData.bankrupt[p] )
        {
          // Each player's token sits 9 pixels to the right of the previous one, so tokens on the
          // same square do not overlap; it is a 7 x 7 black square with a 5 x 5 coloured centre.
          r.fillRect(x + 4 + p * 9, y + cell - 12, 7, 7, 0x000000);
          r.fillRect(x + 5 + p * 9, y + cell - 11, 5, 5, COLOURS[p]);
        }
      }
    }
    // The cash lines and dice are drawn inside the ring, starting one cell in from the top left.
    int y = 8 + cell;
    for( int p = 0; p < GameData.players; p++, y += font.height + 4 )
    {
      TextItem t = GameScreen.formatText(GameScreen.loadText(T_PLAYER), p + 1);
      r.drawText(font, GameScreen.formatText(GameScreen.concatText(t, GameScreen.loadText(T_CASH)), GameData.cash[p]), cell + 8, y, COLOURS[p]);
    }
    r.fillRect(cell + 8, y, 14, 14, 0xFFFFFF);
    r.fillRect(cell + 26, y, 14, 14, 0xFFFFFF);
    for( int i = 0; i < die1 || i < die2; i++ )
    {
      // One pip per point, three to a row: a plain count of each die.
      if( i < die1 )
      {
        r.fillRect(cell + 10 + (i % 3) * 4, y + 3 + (i / 3) * 5, 2, 2, 0x000000);
      }
      if( i < die2 )
      {
        r.fillRect(cell + 28 + (i % 3) * 4, y + 3 + (i / 3) * 5, 2, 2, 0x000000);
      }
    }
    // Below the grid: the roll's message, then a prompt line. A win comes first, then the buy
    // offer with its price, then the call to roll.
    y = 12 + (side + 1) * cell;
    r.drawText(font, message, 4, y, 0x000000);
    TextItem prompt = null;
    if( GameData.winner >= 0 )
    {
      prompt = GameScreen.formatText(GameScreen.loadText(T_WINS), GameData.winner + 1);
    }
    else if( buying )
    {
      prompt = GameScreen.formatText(GameScreen.loadText(T_BUY), GameData.board[GameData.square[0]][0]);
    }
    else if( GameData.current == 0 )
    {
      prompt = GameScreen.loadText(T_ROLL);
    }
    if( prompt != null )
    {
      r.drawText(font, prompt, 4, y + font.height + 6, 0x000000);
    }
  }
}
