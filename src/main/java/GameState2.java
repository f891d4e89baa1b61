/**
 * A match or a player's score card, picked by type.
 * Matches: 10, 9, 2, 4 and 3 (built by Player2.newGame for game types 0 to 4); they hold the
 * players and whose turn it is (current). Cards: 1 ten frames, 7 the 13-stage target game, 6 the
 * streak game, 8 the tutorial's (outcomes only); current holds the score. A roll is kept as its code
 * in marks[frame * 2 + roll] (26 for the 13 target stages): 0..9 pins, 10 strike, 11 spare, 12 foul.
 * A match's phase is 1 for the single-shot game (type 3) and its lastPhase the player count; a target
 * card's stage is the layout to clear (TARGETS), its phase the try.
 * result is the last roll's outcome: 1 foul, 2 gutter, 3 strike, 4 third strike in a row, 5 to 8 a
 * spare of 1, 2, 3 or more pins, 9 a split converted, 10 no pin, 11 a split.
 */
public final class GameState2 {
	public byte type;
	public Player2[] players;
	public int current;
	public boolean over;
	public boolean finished;
	public boolean changed;
	public int phase;
	public int lastPhase;
	public int stage;
	public int streak;
	public int frame;
	public int roll;
	public int result;
	public int lastRoll;
	public int lastFrame;
	public int characterId;
	public int[] counts = new int[3];
	public int[] flags = new int[32];
	public byte[] marks = new byte[26];

	/** The pins standing in each of the 13 target stages (bit n = pin n; 0 the head pin, 6 to 9 the back row). */
	private static final short[] TARGETS = { 1023, 23, 960, 56, 7, 1, 512, 64, 10, 576, 34, 584, 325 };

	public GameState2(int type) {
		this.type = (byte) type;
		// Types 3 and 4 are the one-player matches (game types 4 and 3).
		if (type == 3 || type == 4) {
			// stage holds the game type the match is built for: 3 for type 4 and 4 for type 3. The
			// one player's card is built with it.
			stage = type == 4 ? 3 : 4;
			players = new Player2[] { new Player2(1, 0, 4, 0, 2, stage, 0) };
			// phase 1 makes nextTurn finish the match as soon as the one throw changes the card.
			phase = type == 3 ? 1 : 0;
			lastPhase = 1;
		}
	}

	public GameState2(int playMode, int count, int[] styles, int[] lanes, int[] statuses, int type) {
		this(0, playMode, count, styles, lanes, statuses, type);
	}

	/**
	 * A match of count players. The arrays hold each player's style, lane and status (null
	 * when the players are read from a save). Play mode 1 is two people; else the second player is
	 * the computer.
	 */
	public GameState2(int unused, int playMode, int count, int[] styles, int[] lanes, int[] statuses, int type) {
		this.type = (byte) type;
		// Types 10 and 9 are game types 0 and 1. Every other type given here is stored as 2.
		stage = type == 10 ? 0 : type == 9 ? 1 : 2;
		players = new Player2[count];
		lastPhase = count;
		if (styles != null) {
			for (int i = 0; i < count; i++) {
				// Unless it is a two-person game, every player after the first is built by the
				// shorter constructor, which takes no status.
				int limited = playMode != 1 && i > 0 ? 1 : 0;
				players[i] = limited == 1 ? new Player2(i + 1, styles[i], lanes[i], stage, 0)
						: new Player2(i + 1, limited, styles[i], lanes[i], statuses[i], stage, 0);
				players[i].game.characterId = styles[i];
			}
		}
	}

	public final boolean isSingleShot() {
		return type == 3;
	}

	public final boolean isMultiplayer() {
		return players != null && players.length > 1;
	}

	public final boolean isTargetMode() {
		return type == 9;
	}

	public final boolean isStreakMode() {
		return type == 2;
	}

	/** The framed game (ten frames, type 10): like the target and streak games it can be continued. */
	public final boolean isTimedMode() {
		return type == 10;
	}

	public final boolean isTutorial() {
		return type == 4;
	}

	/** No match type of Player2.newGame is a practice, a tournament or a silent one. */
	public final boolean isPractice() {
		return false;
	}

	public final boolean isTournament() {
		return false;
	}

	public final boolean isSilent() {
		return false;
	}

	public final Player2 opponent() {
		// With a single player this returns that player itself.
		return players[players.length > 1 ? 1 - current : 0];
	}

	/** The pins down on the current player's lane (bit set = down). */
	public final short standingPins() {
		return players[current].previousPins;
	}

	/** A target card's layout for its stage: the pins down (bit set), as Actor.advance parks them. */
	public final short targetPins() {
		// Stages past 12 use the last layout. For example, stage 4 keeps pins 0 to 2 standing (7),
		// so the result is 1023 & ~7 = 1016, with pins 3 to 9 down.
		return (short) (1023 & ~TARGETS[stage < 13 ? stage : 12]);
	}

	/** The match is over once every player's card is finished; a game over leaves nothing to continue. */
	public final boolean checkOver() {
		// With no players the loop is skipped, so the match counts as over.
		for (int i = 0; i < players.length; i++) {
			if (!players[i].game.finished) {
				return false;
			}
		}
		finished = true;
		changed = false;
		return true;
	}

	/**
	 * The next throw: after a frame thrown (a target stage cleared, a finished card) the next player
	 * whose card is not finished; that player's lane gets the pins the last throw left (pinState). The
	 * single-shot game is finished after its throw.
	 */
	public final void nextTurn() {
		GameState2 card = players[current].game;
		changed |= card.changed;
		// This is the single-shot game: its first change to the card ends the match.
		if (phase == 1 && card.changed) {
			finished = true;
		}
		// The turn passes only when a frame is complete (the card changed, back at roll 0 and
		// phase 0) or the card is finished. If every other card is finished, current stays.
		if (players.length > 1 && (card.changed && card.roll == 0 && card.phase == 0 || card.finished)) {
			for (int i = 1; i < players.length; i++) {
				if (!players[(current + i) % players.length].game.finished) {
					current = (current + i) % players.length;
					break;
				}
			}
		}
		card.changed = false;
		Player2 player = players[current];
		// The incoming player's lane starts from the pins the last throw left.
		player.previousPins = player.pinState;
	}

	public final int markAt(int f, int r) {
		return marks[f * 2 + r];
	}

	public final int pinsAt(int f, int r) {
		int code = markAt(f, r);
		// A spare code stands for the rest of the ten, so it must follow a first roll. For
		// example, codes 7 then 11 give 3. A foul counts 0.
		if (code == 11) {
			return 10 - pinsAt(f, r - 1);
		}
		return code == 12 ? 0 : code;
	}

	/** The streak card has no last frame: its marks grow by 26 when full. */
	public final void record(int code) {
		// Example: the 27th mark grows the array from 26 to 52 entries.
		if (frame * 2 + roll >= marks.length) {
			byte[] grown = new byte[marks.length + 26];
			System.arraycopy(marks, 0, grown, 0, marks.length);
			marks = grown;
		}
		marks[frame * 2 + roll] = (byte) code;
		changed = true;
	}

	/** The marks this card and its players' streak cards grew by past 26: the state file takes them too. */
	public final int grownMarks() {
		// Each card counts only what it holds beyond its first 26 marks; a card that never grew
		// adds 0.
		int n = marks.length - 26;
		for (int i = 0; players != null && i < players.length; i++) {
			n += players[i].game.grownMarks();
		}
		return n;
	}

	public final void markStrike() {
		streak++;
		// The third strike in a row, and every one after it, gives 4.
		result = streak >= 3 ? 4 : 3;
	}

	/** A spare of the pins standing before the throw (before: the pins down). */
	public final void markSpare(short before) {
		int standing = 0;
		for (int i = 0; i < 10; i++) {
			if (!Player2.isPinUp(before, i)) {
				standing++;
			}
		}
		// One, two or three pins give 5, 6 or 7, and four or more give 8. A split is tested first
		// and gives 9.
		result = Player2.isSplit(before) ? 9 : standing < 4 ? 4 + standing : 8;
	}

	/** Streak card (6): a strike scores 10 for each strike of the streak, a spare 10. */
	public final void advance(boolean strike) {
		if (strike) {
			// Example: the third strike of a streak adds 30.
			current += 10 * streak;
		} else if (roll == 0) {
			current += 10;
		}
		changed = true;
	}

	public final void nextFrame() {
		lastFrame = frame;
		lastRoll = roll;
		frame++;
		roll = 0;
		rescore();
	}

	public final void award(int stage, int points) {
		current += points;
	}

	/** Target card (7): a stage is worth 75 points, the last one 100 (1000 for all at the first try), divided by the try. */
	public final int pointsFor(int stage, int phase) {
		// Integer division: stage 5 on try 2 gives 75 / 2 = 37. phase must be at least 1, or this
		// divides by zero.
		return (stage == 12 ? 100 : 75) / phase;
	}

	/** Ten-pin score of the rolls so far, strikes and spares counting the next balls. */
	public final void rescore() {
		// 21 is the most balls a game can have: two in each of nine frames, plus three in the
		// tenth.
		int[] balls = new int[21];
		int[] start = new int[10];
		int n = 0;
		for (int f = 0; f < 10; f++) {
			start[f] = n;
			if (f == 9) {
				for (int r = 0; r < 3; r++) {
					// The tenth frame always reads three rolls. Rolls not yet thrown hold code 0
					// and so count 0 pins, which lets a game in progress be scored.
					balls[n++] = pinsAt(9, r);
				}
			} else if (markAt(f, 0) == 10) {
				balls[n++] = 10;
			} else {
				balls[n++] = pinsAt(f, 0);
				balls[n++] = pinsAt(f, 1);
			}
		}
		int score = 0;
		for (int f = 0; f < 10; f++) {
			int i = start[f];
			// Strikes, spares and the tenth frame count three balls. Example: a strike followed by
			// 3 and 4 scores 10 + 3 + 4 = 17, and the running total is 24.
			if (f == 9 || balls[i] == 10 || markAt(f, 1) == 11) {
				score += balls[i] + balls[i + 1] + balls[i + 2];
			} else {
				score += balls[i] + balls[i + 1];
			}
		}
		current = score;
	}

	public final void dispose() {
		players = null;
	}

	/** A match begins with its game type, play mode and player count (Player2's match read needs them). */
	public final void write(DataPipe out) {
		// The three header bytes come first, and only for a match. read starts after them, at
		// current.
		if (players != null) {
			out.setByteValue((byte) stage);
			// Play mode byte: 1 when there is a second player whose limit is not 1, otherwise 0.
			out.setByteValue((byte) (players.length > 1 && players[1].limit != 1 ? 1 : 0));
			out.setByteValue((byte) players.length);
		}
		out.setIntValue(current);
		out.setByteValue((byte) stage);
		out.setShortValue((short) frame);
		out.setByteValue((byte) roll);
		out.setShortValue((short) streak);
		out.setByteValue((byte) phase);
		out.setByteValue((byte) lastPhase);
		out.setByteValue((byte) result);
		out.setByteValue((byte) lastRoll);
		out.setByteValue((byte) lastFrame);
		// Bit 1 is finished, bit 2 is over and bit 4 is changed, in the order read decodes them.
		out.setByteValue((byte) ((finished ? 1 : 0) | (over ? 2 : 0) | (changed ? 4 : 0)));
		for (int i = 0; i < 3; i++) {
			out.setByteValue((byte) counts[i]);
		}
		out.setIntValue(flags[31]);
		// The length goes out first so that grown streak marks read back at their full size. Every
		// field must stay in the same order as read.
		out.setShortValue((short) marks.length);
		for (int i = 0; i < marks.length; i++) {
			out.setByteValue(marks[i]);
		}
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				players[i].write(out);
			}
		}
	}

	public final void read(DataPipe in) {
		current = in.getIntValue();
		stage = in.getByteValue();
		frame = in.getShortValue();
		roll = in.getByteValue();
		streak = in.getShortValue();
		phase = in.getByteValue();
		lastPhase = in.getByteValue();
		result = in.getByteValue();
		lastRoll = in.getByteValue();
		lastFrame = in.getByteValue();
		int bits = in.getByteValue();
		finished = (bits & 1) != 0;
		over = (bits & 2) != 0;
		changed = (bits & 4) != 0;
		for (int i = 0; i < 3; i++) {
			counts[i] = in.getByteValue();
		}
		flags[31] = in.getIntValue();
		// marks is replaced by an array of the saved length, so a grown card keeps its size.
		marks = new byte[in.getShortValue()];
		for (int i = 0; i < marks.length; i++) {
			marks[i] = in.getByteValue();
		}
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				// Each player's record begins with its limit byte; readPlayer reads the rest.
				int limited = in.getByteValue();
				// A match built with null styles has only null players until this loop fills them.
				Player2 player = new Player2(0);
				player.readPlayer(in, stage);
				player.limit = limited;
				if (limited == 1) {
					player.loadStyle();
				}
				player.game.characterId = player.index;
				players[i] = player;
			}
		}
	}
}
