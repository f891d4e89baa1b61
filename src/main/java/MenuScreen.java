/**
 * A screen of the game, pushed by BowlingScene.openScreen. The last constructor argument is the
 * kind: 28 a dialog (title, text, soft keys, buttons), 12 the language choice, 3 the in-game
 * screen, 11 the name entry, 2 the options, 10 the stats, 1 the intro, 17 the replays; the kinds in
 * MENUS are lists whose choices lead to screens (13 and 8 after a game, left by back to the main
 * menu); any other kind is a plain screen that back closes.
 * The screen bundle (22 + kind % 20, or the one given) holds in slot 0 the layout: a Sprite with
 * the title, text, left and right soft key labels, also in slots 1 to 4 (the name entry's text box
 * in 5). Texts come from bank 12: a list shows its focused choice as the text (label 32 + index).
 * The options are the profile's (option.bin0): sound is pinState (the title's question, all bits
 * set or none), music its bit of value 2, vibra the flagged byte, hints the active flag: the
 * intro before play, shown once a session (ready) while on.
 * The other kind-7 screens are choices of players (CHOICE), kept in option.bin0 as Player2.loadModeSettings
 * reads them: 57 the user's Sim (options.state, 4 the user's own; setStyle draws new opponents), 58 the
 * opponent in the game type (counter, baseIndex or mark by options.count; 4 none, a one-player match, 5 any
 * one), then a new game (Play opens it first while hints are on), 56 the two-person game's players
 * (history[0], then history[1]), then its new game.
 */
public class MenuScreen extends FocusNode {
	/** Languages in the order of the choice: de, en, es, fr, it (BowlingScene.setPhase codes). */
	private static final byte[] LANGUAGES = { 7, 3, 4, 5, 8 };
	/** The lists by kind: the screen each choice opens (109, continue, only when there is a save). */
	private static final byte[][] MENUS = new byte[29][];
	static {
		MENUS[14] = new byte[] { 108, 55, 105, 37, 39, 44, 31, 32 };	// main menu (42)
		MENUS[7] = new byte[] { 101, 102, 103, 54 };			// game modes (55)
		MENUS[6] = new byte[] { 111, 109, 58 };				// a mode's new game, continue, opponent
		MENUS[22] = new byte[] { 56, 109 };				// the two-person game's players, continue
		MENUS[18] = new byte[] { 83, 37, 107, 32, 87 };			// pause (47), last the replays (50)
		MENUS[2] = new byte[] { 0, 1, 2, 3, 28, 57 };			// options: sound, music, vibra, hints, name, Sim
		MENUS[13] = MENUS[8] = new byte[] { 111, 84, 85 };		// after a game (68): again, stats, main menu
	}

	public byte type;
	public BowlingScene owner;
	public int bundleId;
	public int[] args;
	public boolean flag;
	public int choices;
	public SceneNode bundle;
	public byte[] items;
	public BowlingScene box;
	/** A choice of players: the number of choices by its byte (1 is the game modes), and the player chosen (56). */
	private static final byte[] CHOICE = { 5, 0, 6, 5 };
	public int step;

	public MenuScreen(int kind) {
		// A literal 0 is an int, so this calls the (int, int) constructor, not the byte one.
		this(0, kind);
	}

	public MenuScreen(boolean flag, int kind) {
		this(kind);
		this.flag = flag;
	}

	public MenuScreen(byte value, int kind) {
		this(kind);
		args = new int[] { value };
	}

	public MenuScreen(int value, int kind) {
		type = (byte) kind;
		// Example: kind 28 uses bundle 30, kind 14 bundle 36 and kind 2 bundle 24. The in-game
		// screen (3) takes its bundle from value.
		bundleId = kind == 3 ? value : 22 + kind % 20;
		args = new int[] { value };
		choices = kind == 12 ? LANGUAGES.length : 1;
	}

	/** Dialog: text ids of title, text and soft keys, the soft keys' codes, and where its buttons lead. */
	public MenuScreen(int title, int text, int leftLabel, int leftKey, int rightLabel, int rightKey, boolean two,
			int second, int next, int value, int kind) {
		this(kind);
		// The first four entries become the labels of slots 1 to 4. act takes next for the first
		// button and second for the other. back takes the right key.
		args = new int[] { title, text, leftLabel, rightLabel, leftKey, rightKey, second, next, value };
		choices = two ? 2 : 1;
	}

	/** Shows the screen over the owner (the scene) with its layout and texts. */
	public final void setOwner(BowlingScene owner) {
		this.owner = owner;
		// The screen shown so far is this one's follower: pushing detaches it, closing brings it back.
		next = owner.pendingTask;
		if (next instanceof MenuScreen && ((MenuScreen) next).type == type && type != 28) {
			// A screen opened again over itself (the main menu after more games) takes its place.
			Player2.popFocus(1);
			next = owner.pendingTask;
		}
		bundle = owner.resources.getChild(bundleId, false);
		owner.resources.depth = bundleId;
		// The in-game screen has no layout and no texts; its views are attached in startPlay.
		if (type == 3) {
			startPlay();
			return;
		}
		Sprite layout = (Sprite) bundle.getObject(0);
		setBounds(owner.posX, owner.posY, owner.width, owner.height);
		layout.setParent(this);
		setParent(owner);
		if (type == 28) {
			for (int i = 0; i < 4; i++) {
				setLabel(i + 1, args[i]);
			}
			// The flag (the title's sound setting) focuses the first button, else the second.
			selection = args[8] != 0 || choices == 1 ? 0 : 1;
		} else if (type != 12) {
			// The title is the text of the same id as the kind. The soft keys are always texts 29
			// and 26.
			setLabel(1, type);
			setLabel(3, 29);
			setLabel(4, 26);
		}
		Player2 options = owner.options;
		playMusic();
		if (MENUS[type] != null) {
			items = MENUS[type];
			// Without a save, continue (109) is dropped. For example, the mode menu's three
			// choices become two: 111 and 58.
			if (!owner.saveData.hasSave()) {
				items = new byte[items.length];
				int n = 0;
				for (int i = 0; i < items.length; i++) {
					if (MENUS[type][i] != 109) {
						items[n++] = MENUS[type][i];
					}
				}
				byte[] shown = new byte[n];
				System.arraycopy(items, 0, shown, 0, n);
				items = shown;
			}
			choices = items.length;
			selection = type == 7 ? args[0] % choices : 0;
		} else if (type == 11) {
			box = (BowlingScene) bundle.getObject(5);
			box.inputBuffer.copyFrom(options.name);
			box.updateText();
			box.setParent(this);
		} else if (type == 17) {
			openReplays();
		}
		// Kind 7 with args[0] 1 stays the game-mode list. The other player choices drop the list
		// and take their count from CHOICE, so choosing the opponent (2) offers 6.
		if (type == 7 && args[0] != 1) {
			int[] opponent = { options.counter, options.baseIndex, options.mark };
			int now = args[0] == 0 ? options.state : args[0] == 2 ? opponent[options.count] : options.history[0];
			items = null;
			choices = CHOICE[args[0]];
			// A stored value below 0 focuses the first choice.
			selection = now < 0 ? 0 : now % choices;
		}
		showChoice();
	}

	/**
	 * The options at work: the menus' music (group 0 of the kind-7 player) plays while music is on,
	 * and the sound manager vibrates (Player2.vibrate) while vibra is on.
	 */
	private void playMusic() {
		// ready follows the vibra option. It is set on every call so that a toggle takes effect at
		// once.
		Player2.getSoundManager().ready = owner.options.flagged;
		Sprite3 music = owner.music;
		music.muted = (owner.options.pinState & 2) == 0;
		if (music.muted) {
			music.stopMusic();
		} else {
			music.playMusic((byte) 0);
		}
	}

	/** The name entry hands the focus to its text box (setFocus asks for this). */
	public Widget asWidget() {
		return box != null ? box : this;
	}

	private void setLabel(int slot, int textId) {
		NullTermBytes text = (NullTermBytes) owner.resources.getChild(12, false).getObject(textId);
		((Animation) bundle.getObject(slot)).setSequence(new NullTermBytes(text));
	}

	/** The focused choice: a dialog's button is its soft key label, a language is shown as the text. */
	private void showChoice() {
		if (type == 28) {
			Player2.root.scene.setFocus((Widget) bundle.getObject(3 + selection));
		} else if (type == 12) {
			setLabel(2, 16 + selection);
		} else if (type == 2) {
			// An option shows its label and then on (62) or off (63); the last one is the name.
			NullTermBytes text = new NullTermBytes(label(32 + selection));
			Player2 options = owner.options;
			if (selection < 4) {
				// Sound is on when pinState has any bit set, and music when its bit of value 2 is
				// set.
				boolean on = selection == 0 ? options.pinState != 0 : selection == 1 ? (options.pinState & 2) != 0 : selection == 2 ? options.flagged : options.active;
				text.append(label(on ? 62 : 63).bytes);
			}
			((Animation) bundle.getObject(2)).setSequence(text);
		} else if (type == 10) {
			// The stats (the kind-36 record): games, best and total by game type, clean games.
			Player2 stats = owner.stats;
			NullTermBytes text = new NullTermBytes(label(type));
			for (int i = 0; i < 3; i++) {
				text.append(Player2.fromString(" " + stats.gamesPlayed[i] + "/" + stats.records[i] + "/" + stats.values[i]).bytes);
			}
			text.append(Player2.fromString(" " + stats.cleanGames).bytes);
			((Animation) bundle.getObject(2)).setSequence(text);
		} else if (items != null || type == 7) {
			setLabel(2, 32 + selection);
		} else if (type == 17) {
			previewReplay();
		}
	}

	private NullTermBytes label(int textId) {
		return (NullTermBytes) owner.resources.getChild(12, false).getObject(textId);
	}

	/** Arrows move the focus between the choices (a held key repeats through -120); 5 selects, 6 goes back. */
	public boolean handleEvent(Widget w, int evt, int code) {
		if (super.handleEvent(w, evt, code)) {
			return true;
		}
		if (type == 3) {
			return playEvent(evt, code);
		}
		if (evt != -120 || type == 3) {
			return false;
		}
		if (type == 17) {
			return replayKey(code);
		}
		if (code >= 1 && code <= 4) {
			// choices must be at least 1. Up or left add choices - 1, which steps back one: with 5
			// choices, 0 goes to 4.
			selection = (selection + (code == 1 || code == 3 ? choices - 1 : 1)) % choices;
			showChoice();
			return true;
		}
		if (code == 5) {
			if (type == 12) {
				owner.setPhase(LANGUAGES[selection]);
				// The choice closes this screen; its bundle and the text bank reload in the language.
				Player2.popFocus(1);
				owner.resources.releaseSlot(bundleId);
				owner.resources.releaseSlot(12);
				owner.openScreen(71);
			} else if (type == 28) {
				act(selection == 0 ? args[7] : args[6]);
			} else if (type == 2 && selection < 4) {
				Player2 options = owner.options;
				if (selection == 0) {
					// Sound turns on only when it is fully off (pinState 0).
					options.setSoundOn(options.pinState == 0);
				} else if (selection == 1) {
					options.pinState ^= 2;
				} else if (selection == 2) {
					options.flagged = !options.flagged;
				} else {
					options.active = !options.active;
				}
				// The option is saved first, then the music and the vibra state follow it.
				owner.saveData.saveOptions();
				playMusic();
				showChoice();
			} else if (items != null) {
				owner.openScreen(items[selection]);
			} else if (type == 7) {
				choose();
			} else if (type == 11) {
				// The name is kept in option.bin0; a new profile's entry (30) goes on to play.
				owner.options.name = new NullTermBytes(box.inputBuffer);
				owner.saveData.saveOptions();
				// On 124 this goes on to play. On 1 the screen only closes.
				act(flag ? 124 : 1);
			} else {
				back();
			}
			return true;
		}
		if (code == 6) {
			back();
			return true;
		}
		return false;
	}

	/** A choice of players is kept; the opponent's and the two players' go on to a new game. */
	private void choose() {
		Player2 options = owner.options;
		if (args[0] == 0) {
			options.setStyle(selection);
		} else if (args[0] == 2) {
			options.position = 0;
			if (options.count == 0) {
				options.counter = selection;
			} else if (options.count == 1) {
				options.baseIndex = selection;
			} else {
				options.mark = selection;
			}
		} else {
			// Each player bowls on a lane (0 and 1) of the palettes the match draws.
			options.history[step] = selection;
			options.gamesPlayed[step] = step;
		}
		owner.saveData.saveOptions();
		// The two-person choice runs twice. step is 0 for the first player, then shows again for
		// the second before the new game opens.
		if (args[0] == 3 && step++ == 0) {
			showChoice();
			return;
		}
		// Choosing the Sim only closes the screen; every other choice opens a new game (111).
		act(args[0] == 0 ? 1 : 111);
	}

	/**
	 * A dialog's button or soft key: 25 is the game's exit (-110), 0 and 1 close it, 6 (dialog 60's
	 * yes) keeps the last replay and closes it, any other code is the screen it opens in its place.
	 */
	private void act(int code) {
		if (code == 25) {
			dispatchEvent(this, -110, 0);
			return;
		}
		if (code == 6) {
			// Dialog 60's yes: the last throw's replay (its category kept in loadMode) goes into the slot shown.
			owner.replayIndex.category = owner.replayIndex.loadMode;
			owner.saveData.storeReplayEntry();
		}
		// This screen is popped before any other is opened, so a new screen takes its place rather
		// than stacking on it.
		Player2.popFocus(1);
		if (code == 6) {
			((MenuScreen) owner.pendingTask).previewReplay();
		}
		// Codes 0 and 1 only close the screen.
		if (code > 1 && code != 6) {
			owner.openScreen(code);
		}
	}

	/** Back: the dialog's right soft key, the main menu asks to exit, the pause menu resumes. */
	private void back() {
		if (type == 28) {
			act(args[5]);
		} else if (type == 14) {
			owner.openScreen(32);
		} else if (type == 18) {
			owner.openScreen(83);
		} else if (type == 1) {
			// Leaving the intro opens screen 62 in its place.
			act(62);
		} else if (type == 13 || type == 8) {
			owner.openScreen(85);
		} else if (type == 17) {
			owner.openScreen(92);
		} else if (type != 12) {
			act(1);
		}
	}

	public final void refresh() {
		repaintArea();
	}

	public final void goTo(int id) {
		owner.openScreen(id);
	}

	// The in-game screen (type 3): the match's views, its clock and the keys that aim.

	/** Aim steps 1 to 4 (start position, power, direction, spin): their byte of the aim and their prompt. */
	private static final int[] AIM_SHIFT = { 24, 16, 8, 0 };
	private static final int[] AIM_TEXT = { 282, 284, 285, 287 };

	/** The lane view (BowlingScene 6, shared), the HUD (8) and the result view (12 a throw's, 10 the match's end). */
	public BowlingScene lane;
	public BowlingScene hud;
	public BowlingScene result;
	/** Time into the throw shown from its track, and how long the result still shows. */
	public int playTime;
	public int holdTime;
	public boolean resultDue;

	/** Enters play (again after a pause): the views over the scene; the match then runs on this screen's ticks. */
	private void startPlay() {
		setBounds(owner.posX, owner.posY, owner.width, owner.height);
		setParent(owner);
		lane = owner.getOverlay();
		// The shared lane view is loaded only the first time. Later entries reuse it.
		if (lane.lane == null) {
			lane.loadResources();
			lane.attachResources();
		}
		lane.setBounds((short) 0, (short) 0, width, height);
		lane.setParent(this);
		hud = new BowlingScene(8);
		hud.loadResources();
		hud.setBounds((short) 0, (short) 0, width, height);
		hud.setParent(this);
		// result is never null after this, which closeResult and closeView depend on.
		result = new BowlingScene(10);
		lane.setPinStanding(owner.game.displayPins());
		showScore();
		activate();
		// After a pause, a match that was waiting on the HUD asks again.
		if (owner.game.state == 8 || owner.game.state == 10) {
			prompt();
		}
	}

	/**
	 * The match waits (event 21) on the HUD's select: a finished turn (state 8) on its scores panel
	 * (8), the question whether to skip the others' turns (10) on its yes/no buttons (9).
	 */
	private void prompt() {
		boolean ask = owner.game.state == 10;
		hud.confirm = ask;
		hud.setVisibleByMode(ask ? 9 : 8, true);
		hud.focusOptions();
	}

	public void onDeactivate() {
		if (type == 3) {
			closeResult();
			lane.setParent(null);
			deactivate();
		} else if (type == 17) {
			closeReplays();
		}
	}

	/** The scores, the player's name and, while aiming, the step's prompt (the HUD's panel 7; 8 the scores only). */
	private void showScore() {
		Player2 match = owner.game;
		hud.setVisible(true);
		hud.setVisibleByMode(match.isAiming() ? 7 : 8, true);
		hud.setLabelText(0, 278);
		hud.setLabelText(2, 286);
		if (match.game.isMultiplayer()) {
			hud.setLabelText(1, 280);
		}
		if (match.isAiming()) {
			// state - 1 indexes the four aim steps, so only states 1 to 4 can reach this line.
			hud.setLabelText(6, AIM_TEXT[match.state - 1]);
		}
	}

	/**
	 * The match's clock: a result shows for its time, else the match takes its next step: a throw (5)
	 * runs and is shown, the computer throws (6), and the turn steps (11 to 13) go on; 8 and 10 wait on the HUD.
	 */
	public void tick(int time, int dt) {
		Player2 match = owner.game;
		if (type == 17) {
			watchReplay(match, dt);
			return;
		}
		// A result on show comes first, then a result that is due. Only after both does the match
		// take its next step.
		if (holdTime > 0) {
			holdTime -= dt;
			if (holdTime <= 0) {
				closeResult();
			}
			return;
		}
		if (resultDue) {
			openResult();
			return;
		}
		switch (match.state) {
		case 5:
			// At rest the throw is scored.
			if (playThrow(match, dt)) {
				endThrow();
			}
			break;
		case 6:
			match.launch();
			break;
		case 11:
		case 12:
		case 13:
			match.update();
			showScore();
			break;
		case 9:
		case 15:
			// The game is over and its result was shown: its stats are saved, then the after-game screen
			// (once: this screen stops ticking).
			deactivate();
			owner.saveData.saveMatch();
			goTo(69);
			break;
		default:
			break;
		}
	}

	/** The throw at rest (a key rests it at once) is scored. */
	private void endThrow() {
		playTime = 0;
		owner.game.update();
		owner.saveData.setDirty(true);
		showScore();
	}

	/**
	 * The result of a throw over the lane (12: its popups, a foul thrown again there; it ends itself
	 * with event 18) or the match's end (state 15) on its own (10), for a while or until a key.
	 */
	private void openResult() {
		resultDue = false;
		openView(owner.game.state == 15 ? 10 : 12);
		// The match's end shows for 2 s and a throw's result for 15 s. A key or event 18 cuts this
		// to 1 ms, so the next tick closes it.
		holdTime = result.state == 10 ? 2000 : 15000;
		if (result.state == 12) {
			Player2.getSoundManager().vibrate(400);
		}
		if (mood > 0) {
			// The feedback of the player's mood (event 23) follows the result's text: texts 273 to 276.
			SceneNode texts = owner.resources.getChild(43, true);
			Animation text = (Animation) texts.getObject(8);
			NullTermBytes shown = new NullTermBytes(text.sequence);
			shown.append(Player2.fromString(" ").bytes);
			// mood runs from 1 to 4, so this appends texts 273 to 276.
			shown.append(((NullTermBytes) texts.getObject(272 + mood)).bytes);
			text.setSequence(shown);
			mood = 0;
		}
	}

	private void closeResult() {
		holdTime = 0;
		// This does nothing until a view with a track has been opened. Closing one puts the lane
		// and the HUD back and returns the focus to this screen.
		if (result.track != null) {
			closeView();
			lane.setParent(this);
			lane.setBounds((short) 0, (short) 0, width, height);
			hud.setParent(this);
			Player2.root.scene.setFocus(this);
		}
	}

	/**
	 * The match's events and the keys: arrows move the aim's byte of the step, 5 goes to the next step
	 * (the last one throws), back pauses. A key ends a result or a throw's showing early.
	 */
	private boolean playEvent(int evt, int code) {
		Player2 match = owner.game;
		switch (evt) {
		case 1:
			lane.setPinStanding((short) code);
			return true;
		case 3:
		case 17:
			resultDue = true;
			return true;
		case 18:
			// The remaining time drops to 1 ms only while a result shows, so event 18 never opens
			// a hold.
			holdTime = holdTime > 0 ? 1 : 0;
			return true;
		case 23:
			// Kept plus 1 so that 0 can mean no feedback. Codes 0 to 3 give moods 1 to 4.
			mood = code + 1;
			return true;
		case 21:
			if (code == 1 || code == 2) {
				prompt();
			}
			return true;
		case 22:
			// The HUD's select sends its panel; on the buttons (9) it waits for their answer, 4 yes or 5 no.
			if (code != 9) {
				Player2.root.scene.setFocus(this);
				showScore();
				if (match.state == 8) {
					match.afterBonus();
				} else if (match.state == 10) {
					match.setSkipped(code == 4);
				}
			}
			return true;
		case -120:
			if (holdTime > 0) {
				holdTime = 1;
			} else if (match.state == 5) {
				endThrow();
			} else if (code == 6 && !match.game.finished) {
				goTo(88);
			} else if (match.isAiming() && code == 5) {
				match.advanceAim();
				showScore();
			} else if (match.isAiming() && code >= 1 && code <= 4) {
				int shift = AIM_SHIFT[match.state - 1];
				// Right and down add 8, left and up take away 8. The byte is clamped to 0..255, so
				// 250 + 8 gives 255.
				int value = (match.status >> shift & 0xff) + (code == 1 || code == 4 ? 8 : -8);
				value = value < 0 ? 0 : value > 255 ? 255 : value;
				// Only the current step's byte of status changes. Example: power (state 2) is bits
				// 16 to 23.
				match.status = match.status & ~(0xff << shift) | value << shift;
			}
			return true;
		default:
			// Events 2 to 27 that are not handled above are still consumed.
			return evt >= 2 && evt <= 27;
		}
	}

	/** The mood feedback (event 23) to show with the next result, plus 1; 0 none. */
	public int mood;

	// The replays (type 17, screen 50): the ten slots of replay.bin0 over the lane, reached from the pause menu.

	/** The user's last throw (the match's savedState, limit and mark), which a watched replay takes over. */
	private int[] lastThrow;

	/** Shows the slots over the lane; the match is saved, as the replays take its lane and its state. */
	private void openReplays() {
		// Saved first, because closeReplays reads the match back from this save.
		owner.saveData.saveMatch();
		// Loading a replay overwrites these match fields, so they are kept here and restored by
		// keepLastThrow.
		lastThrow = new int[] { owner.game.savedState, owner.game.limit, owner.game.mark };
		lane = owner.getOverlay();
		if (lane.lane == null) {
			lane.loadResources();
			lane.attachResources();
		}
		choices = 10;
		activate();
	}

	/**
	 * The slot (replayIndex.status) on the lane: a kept one with its pins (loadReplay(true)), the
	 * text its number and category (3 empty), a kind-3 view; a watched one plays in a kind-4 view.
	 */
	private void previewReplay() {
		keepLastThrow();
		Player2 replayIndex = owner.replayIndex;
		owner.saveData.loadReplay(true);
		showReplay(3);
		NullTermBytes text = new NullTermBytes(label(type));
		text.append(Player2.fromString(" " + (replayIndex.status + 1) + " " + replayIndex.category).bytes);
		((Animation) bundle.getObject(2)).setSequence(text);
	}

	private void showReplay(int kind) {
		closeView();
		openView(kind);
		// The texts and soft keys over the lane.
		((Widget) bundle.getObject(0)).setParent(this);
	}

	/** A view of the given BowlingScene kind over this screen: a throw's result, the match's end, a replay. */
	private void openView(int kind) {
		result = new BowlingScene(kind);
		result.loadResources();
		result.attachResources();
		result.setParent(this);
		result.onShow();
		result.open();
	}

	private void closeView() {
		if (result != null && result.track != null) {
			result.close();
			result.releaseResources();
			result.setParent(null);
		}
	}

	/**
	 * Arrows step through the slots (cycle); select watches a kept slot, or asks (dialog 60) to keep
	 * the last throw's replay in an empty one; back ends a watched replay, then leaves to the pause menu.
	 */
	private boolean replayKey(int code) {
		Player2 replayIndex = owner.replayIndex;
		// While a replay plays (state 5), only back takes effect: it stops the replay and shows
		// the slot.
		if (owner.game.state == 5) {
			if (code == 6) {
				previewReplay();
			}
			return true;
		}
		if (code >= 1 && code <= 4) {
			replayIndex.cycle(code == 1 || code == 3);
			previewReplay();
		} else if (code == 5 && replayIndex.unlocked[replayIndex.status]) {
			owner.saveData.loadReplay(false);
			showReplay(4);
			playTime = 0;
			owner.game.launch();
		} else if (code == 5 && replayIndex.loadMode != 3) {
			// The chosen slot is stored in counter for dialog 60.
			replayIndex.counter = replayIndex.status;
			owner.openScreen(60);
		} else if (code == 6) {
			back();
		}
		return true;
	}

	/** A watched replay plays as a throw does; at its end the slot shows again. */
	private void watchReplay(Player2 match, int dt) {
		if (match.state == 5 && playThrow(match, dt)) {
			previewReplay();
		}
	}

	/** The throw (or its replay) runs on the clock and is shown from its track; true once it is at rest. */
	private boolean playThrow(Player2 match, int dt) {
		Player2 track = match.actor.body;
		// The clock runs until the throw settles. Drawing goes on until the track's last sample
		// time.
		if (!match.isSettled()) {
			match.advanceClock(dt);
		}
		playTime += dt;
		lane.showSample(track.sampleIndex(playTime));
		// Example: with stepTime 40 and index 50, the throw ends 2000 ms in. stepTime must not be
		// 0.
		return match.isSettled() && playTime / track.stepTime >= track.index;
	}

	/** Leaving the replays: the view goes and the match is read back from state.bin0 as it was saved. */
	private void closeReplays() {
		closeView();
		deactivate();
		Player2 saves = owner.saveData;
		Player2 file = new Player2(saves.fileName(0, saves.stateBytes[0]), (byte) 0, 29);
		// The 6 bytes in front of the match record are skipped, so game.read starts at its first
		// field.
		file.seekTo(file.tell() + 6);
		owner.game.read(file);
		file.close();
		keepLastThrow();
	}

	/** The last throw back in the match (after a replay watched), for the next replay kept. */
	private void keepLastThrow() {
		owner.game.savedState = lastThrow[0];
		owner.game.limit = lastThrow[1];
		owner.game.mark = lastThrow[2];
	}
}
