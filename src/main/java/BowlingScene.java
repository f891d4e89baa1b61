/*
 * A single scene class whose role is fixed by the state byte given to the constructor: state 1 is
 * the global root that boots from saved records and opens menu screens, state 0 is a multi-tap
 * text-entry field, state 6 is the perspective lane view that draws pins and projects world nodes
 * to the screen, and states 8, 10 and 12 are panels and result views with timed popups. Nearly
 * every method switches on state, and the constructor creates a different set of fields for each
 * state. Scenes reach shared objects such as game, saveData, resource node 43, the menu lists and
 * focus through Player2.root.scene, which initLayout sets. attachResources reads the track and
 * background that loadResources fetched, and releaseResources drops them again. In state 1, tick
 * walks phase 0 to 4: wait for resource node 0, read the profile, game and unlock records, pick a
 * language, then open the first screen.
 */
import javax.microedition.rms.RecordStore;

public final class BowlingScene extends Sprite {

	/**
	 * Its meaning depends on state: getMode returns mode when true and screenId when false,
	 * nextKeyChar yields only digits when true, and sendEvent drops events while it is false.
	 */
	public boolean running;

	/**
	 * Copy of the bounds of each pinSprites entry (x, y, width, height), taken by loadResources
	 * and read by drawPins.
	 */
	public short[][] hitOffsets;

	/**
	 * Countdown, in the tick's elapsed units, until the caret widget's visibility flips again;
	 * moveCaret and handleMenuKey reset it to 800, and postKey sets it to Integer.MAX_VALUE while
	 * a key is held so the blink pauses.
	 */
	public int timeLeft;

	public Sprite background;

	public Animation promptLabel;

	public Element cursor;

	public Player2 options;

	public Sprite3 messagePopup;

	/**
	 * Lane view (state 6) that result views drive; set by onShow for states 5, 9 and 13 or created
	 * on first use by getOverlay.
	 */
	public BowlingScene overlayScene;

	public Animation scoreLabel;

	/**
	 * Bounds copies of the pinFrames entries, drawn at their own top edge by drawPins.
	 */
	public short[][] pinOffsets;

	public Sprite2 stage;

	/**
	 * Reused per state: in state 6 a 16.16 lane-skew fraction, in state 0 the keyBuffer index of
	 * the pending multi-tap character, in state 8 the visible panel id, in state 12 elapsed replay
	 * time, and in state 1 the more-games mode read at construction.
	 */
	public int frameIndex;

	/**
	 * In text entry, nextKeyChar returns letters a to z in upper case while this is true.
	 */
	public boolean paused;

	public Player2[] pins;

	public Player2 cheats;

	public SceneNode samplePosition;

	public Animation[] pinSprites;

	public Sprite lane;

	public Player2 aiTables;

	/**
	 * Raw key code currently held, or 0; postKey sends its release before a new press is handled.
	 */
	public int pendingKey;

	public Animation textLabel;

	/**
	 * Selects which branch every method takes; fixed by the constructor.
	 */
	public byte state;

	/**
	 * Maximum input length in bytes; typeKey stops inserting once the buffer reaches it (255 after
	 * loadKeyTable).
	 */
	public short scale;

	/**
	 * In state 6 the lane mode, 8 or 9, toggled by autoSwitchMode; in state 1 the language code,
	 * where 0 means not yet chosen.
	 */
	public byte mode;

	/**
	 * In state 1, tells tick phase 0 to go to phase 3, which calls stopAll and opens the screen
	 * stored in frameCount.
	 */
	public boolean restartFlag;

	public Sprite3[] hudTimers;

	public Player2 ballModel;

	public Sprite cursorSprite;

	/**
	 * In text entry the key code last typed; in state 1 a pending screen id that openScreen uses
	 * instead of its argument; in result views it picks which button object gets the caret
	 * element.
	 */
	public int selectedIndex;

	public Animation aimGuide;

	public Animation[] pinFrames;

	/**
	 * In text entry the caret position as a byte offset into inputBuffer; in state 1 the screen id
	 * that stopAll opens.
	 */
	public int frameCount;

	public Sprite3 messageButton;

	public boolean started;

	/**
	 * Read by setActive: when 0, a type 3 menu screen regaining focus either saves and refreshes
	 * or jumps to screen 88.
	 */
	public byte focusKind;

	/**
	 * Three element lists: addMenuItem adds to index 1, attachResources adds to index 2, and
	 * removeFromMenus removes from all three.
	 */
	public Element[] menuItems;

	public Animation shadow;

	public Animation otherScoreLabel;

	public Player2 game;

	public Widget rootWidget;

	/**
	 * When true, pressing a key while another is held only releases the held one; when false the
	 * new key is then pressed too.
	 */
	public boolean autoRelease;

	/**
	 * Screen or result id; when running is false it also acts as the mode that getMode returns.
	 */
	public byte screenId;

	public Animation[] tipSprites;

	/**
	 * Four palettes; applyPalette picks one by the game's theme index.
	 */
	public byte[][] palettes;

	public Player2 replayIndex;

	/**
	 * Child scene made in the constructor (state 5 for states 3 and 4, state 13 for states 10 and
	 * 12) that sits inside background.
	 */
	public BowlingScene overlay;

	/**
	 * Bounds of each pinBodies entry; drawPins uses x as the row origin and y as the first row.
	 */
	public short[][] tileTable;

	public Animation[] pinGroup;

	/**
	 * In states 1 and 7 a 26-entry key remap table filled by setKeyMap and read by postKey; in
	 * state 6 the two-entry saved background position that releaseResources restores.
	 */
	public short[] rect;

	/**
	 * Bounds of each pinGroup entry; drawPins skews each part by the lane offset at its bottom
	 * edge.
	 */
	public short[][] pinTable;

	public Animation[] pinBodies;

	public SceneNode sampleAngles;

	public SceneNode resources;

	public boolean enabled;

	/**
	 * Characters that multi-tap keys cycle through; frameIndices holds each key's start offset
	 * into it.
	 */
	public NullTermBytes keyBuffer;

	public boolean focused;

	/**
	 * In state 0, above 0 while a multi-tap letter waits for a repeat press (counts down from
	 * 800), and -1 once committed; in state 1 the boot step from 0 to 4.
	 */
	public int phase;

	/**
	 * In state 0 a 20-entry table where entries k and k+1 bound the keyBuffer range for key code
	 * k; in state 6 a 55-entry projection table of five values per row.
	 */
	public int[] frameIndices;

	public Sprite3 retryPopup;

	public Sprite2 themedPicture;

	public Sprite3 tipPopup;

	public Animation[] pinGlyphs;

	/**
	 * Top of the focus stack; stopAll pops until it becomes null.
	 */
	public FocusNode pendingTask;

	public Player2 stats;

	public Player2 saveData;

	/**
	 * Bytes typed so far in the text-entry field.
	 */
	public NullTermBytes inputBuffer;

	/**
	 * In text entry, whether the field has focus and the caret shows; in views, whether the scene
	 * is active.
	 */
	public boolean confirm;

	public Sprite3 music;

	public Widget[] actors;

	public Sprite optionsPanel;

	public Sprite track;

	/**
	 * Only the root scene (state 1) saves. running is cleared around the save so sendEvent ignores
	 * events meanwhile, and saveData is unlocked only after a pending match was written.
	 */
	public final void saveOnExit() {
		if (state != 1) {
			return;
		}
		running = false;
		saveData.setLocked(true);
		if (saveData.pending) {
			saveData.saveMatch();
			saveData.setLocked(false);
		}
		running = true;
	}

	/**
	 * Per-frame update: acc is the elapsed time each branch counts down or accumulates, and dt is
	 * passed on only to the superclass.
	 */
	public final void tick(int dt, int acc) {
		switch (state) {
		case 0:
			// Text entry: blinks the caret and commits a pending multi-tap letter when its wait
			// runs out.
			if (confirm) {
				timeLeft -= acc;
				// Each time timeLeft reaches 0 the caret visibility flips and the wait restarts at
				// 800, so the caret toggles every 800 units.
				if (rootWidget != null && timeLeft <= 0) {
					boolean toggle;
					if (!rootWidget.visible) {
						toggle = true;
					} else {
						toggle = false;
					}
					if (rootWidget != null) {
						timeLeft = 800;
						rootWidget.setVisible(toggle);
					}
				}
				// A letter waiting for repeat presses is committed by moving the caret past it
				// once phase falls to 0 or below.
				if (phase > 0) {
					phase -= acc;
					if (phase <= 0) {
						moveCaret(1);
					}
				}
			}
			return;

		case 1:
			switch (phase) {
			case 0:
				// advanceQueue returns true once resource node 0 is loaded; until then tick
				// returns and retries on the next frame. restartFlag wins over enabled, and
				// enabled (set by the constructor, cleared by screen 47) chooses loading over a
				// fresh save.
				if (advanceQueue(true, true)) {
					if (restartFlag) {
						restartFlag = false;
						phase = 3;
						return;
					}
					if (enabled) {
						phase = 1;
						return;
					}
					phase = 2;
					return;
				}
				break;

			case 1: {
				// Inside this outer case state is 1, so initModels runs and the loadKeyTable
				// branch is not taken.
				if (state != 0) {
					initModels();
				} else {
					loadKeyTable();
				}
				Player2 saves = saveData;
				boolean allOpened = true;
				// Every pending flag is cleared first so only stores that fail this pass are
				// marked.
				for (int r = 0; r < saves.pendingSaves.length; r++) {
					for (int col = 0; col < saves.pendingSaves[r].length; col++) {
						saves.pendingSaves[r][col] = false;
					}
				}
				// Probes the three record stores of row 0 without creating them; openRecordStore
				// with false throws when a store does not exist, and any store that fails to open
				// or close is marked pending.
				for (int r = 0; r < 1; r++) {
					for (int col = 0; col < 3; col++) {
						NullTermBytes name = saves.fileName(col, (byte) r);
						RecordStore rs = null;
						boolean ok = true;
						try {
							rs = RecordStore.openRecordStore(Player2.toJavaString(name), false);
						} catch (Throwable t) {
							ok = false;
						}
						try {
							if (rs != null) {
								rs.closeRecordStore();
							}
						} catch (Throwable t) {
							ok = false;
						}
						if (!ok) {
							allOpened = false;
							saves.pendingSaves[r][col] = true;
						}
					}
				}
				// Only when every store opened is the header checked; otherwise all stores are
				// rebuilt by flushSaves.
				if (allOpened) {
					saves = saveData;
					boolean valid = true;
					for (int r = 0; r < 1; r++) {
						for (int col = 0; col < 3; col++) {
							if (!saves.pendingSaves[r][col]) {
								Player2 stream = new Player2(saves.fileName(col, (byte) r), (byte) 0, 29);
								if (stream.ready) {
									// Only the record in column 0 carries the header, a short and
									// an int that must equal 79 and 1048565 exactly.
									if (col == 0) {
										short version = stream.getShortValue();
										int magic = stream.getIntValue();
										if (79 != version || 1048565 != magic) {
											valid = false;
										}
									}
								} else {
									saves.pendingSaves[r][col] = true;
								}
								stream.close();
							}
						}
					}
					// If the header is valid but some records are missing or fail to open as
					// streams, those are rebuilt by flushSaves(). An invalid header overrides this
					// with a full reset.
					boolean missing = false;
					for (int r = 0; r < 1; r++) {
						for (int col = 0; col < 3; col++) {
							if (saves.pendingSaves[r][col]) {
								missing = true;
							}
						}
					}
					if (!valid) {
						saves.saveAll();
					} else if (missing) {
						saves.flushSaves();
					}
				} else {
					saveData.flushSaves();
				}

				// profile record
				saves = saveData;
				BowlingScene world = Player2.root.scene;
				Player2 dataStream = new Player2(saves.fileName(1, saves.stateBytes[1]), (byte) 0, 29);
				dataStream.seekTo(dataStream.tell() + 0);
				Player2 options = world.options;
				Player2 game = Player2.root.scene.game;
				options.pinState = dataStream.getShortValue();
				options.active = dataStream.getByteValue() == 1;
				options.flagged = dataStream.getByteValue() == 1;
				options.position = dataStream.getByteValue();
				options.count = dataStream.getByteValue();
				options.status = dataStream.getByteValue();
				options.counter = dataStream.getByteValue();
				options.baseIndex = dataStream.getByteValue();
				options.mark = dataStream.getByteValue();
				for (int i = 0; i < 2; i++) {
					options.history[i] = dataStream.getByteValue();
					options.gamesPlayed[i] = dataStream.getByteValue();
					options.records[i] = dataStream.getByteValue();
				}
				options.limit = dataStream.getByteValue();
				options.savedState = dataStream.getByteValue();
				for (int i = 0; i < 2; i++) {
					options.extraValues[i] = dataStream.getByteValue();
					options.values[i] = dataStream.getByteValue();
					options.variancePercent[i] = dataStream.getByteValue();
				}
				options.previous = dataStream.getByteValue();
				// The saved match settings are mirrored into the game: limit to index, savedState
				// to position, the three two-entry arrays and previous to count.
				game.index = options.limit;
				game.position = options.savedState;
				for (int k = 0; k < 2; k++) {
					game.values[k] = options.extraValues[k];
					game.gamesPlayed[k] = options.values[k];
					game.records[k] = options.variancePercent[k];
				}
				game.count = options.previous;
				options.state = dataStream.getByteValue();
				options.slotRecord.read(dataStream);
				options.index = dataStream.getByteValue();
				options.pending = dataStream.getByteValue() == 1;
				// When savedState is 0, the first game slot is taken from the state, index and
				// pending bytes instead of the saved pair. records[0] is 1 only when pending is
				// false.
				if (options.savedState == 0) {
					game.values[0] = options.state;
					game.gamesPlayed[0] = options.index;
					game.records[0] = !options.pending ? 1 : 0;
				}
				NullTermBytes playerName = options.name;
				// The name is stored as an int length followed by a string, and only the first
				// length bytes are kept.
				int nameLength = dataStream.getIntValue();
				playerName.copyFrom(new NullTermBytes(dataStream.getStringValue()).substring(0, nameLength));
				dataStream.close();

				// game record
				saves = saveData;
				// The game record is read after skipping its first 6 bytes, then game and stats
				// each consume their own part of the stream in that order.
				dataStream = new Player2(saves.fileName(0, saves.stateBytes[0]), (byte) 0, 29);
				dataStream.seekTo(dataStream.tell() + 6);
				world = Player2.root.scene;
				world.game.read(dataStream);
				world.stats.read(dataStream);
				dataStream.close();

				// unlock record
				saves = saveData;
				// The unlock record skips 80 bytes, then holds ten flags, one byte each, where 1
				// means unlocked.
				dataStream = new Player2(saves.fileName(2, saves.stateBytes[2]), (byte) 0, 29);
				dataStream.seekTo(dataStream.tell() + 80);
				Player2 replayIndex = Player2.root.scene.replayIndex;
				for (int bit = 0; bit < 10; bit++) {
					replayIndex.unlocked[bit] = dataStream.getByteValue() == 1;
				}
				replayIndex.countUnlocked();
				dataStream.close();

				// Five code bytes are passed with count 5 to decodeLocales, whose result selects
				// the language.
				byte[] codes = new byte[5];
				codes[0] = 7;
				codes[1] = 3;
				codes[2] = 4;
				codes[3] = 5;
				codes[4] = 8;
				// Language is derived only when mode is still 0. "menu" gives 2, an unmatched
				// string gives 1, otherwise 3 plus a third of the match offset, so "en" at 0 gives
				// 3 and "fr" at 6 gives 5.
				if (this.mode == 0) {
					String locale = Player2.app.decodeLocales(codes, 5);
					byte language;
					if (locale.equals("menu")) {
						language = 2;
					} else {
						String lower = locale.toLowerCase();
						int at = "en-es-fr-da-de-it-pt-nl-zh-ja-no-sv-fi-sc-tc-ru".indexOf(lower);
						if (at == -1) {
							language = 1;
						} else {
							language = (byte) (3 + at / 3);
						}
					}
					this.mode = language;
				}
				// setPhase accepts only 3, 4, 5, 7 and 8, so a language of 1, 2, 6 or above 8 (for
				// example "da", 6) opens screen 40 instead of 71.
				if (setPhase(this.mode)) {
					openScreen(71);
				} else {
					openScreen(40);
				}
				deactivate();
				// Phase 4 has no case, so later ticks in state 1 do nothing.
				phase = 4;
				return;
			}

			case 2:
				// Fresh start: all stores are written from defaults, music stops and the title
				// screen 71 opens.
				saveData.saveAll();
				music.stopMusic();
				deactivate();
				phase = 4;
				openScreen(71);
				return;

			case 3:
				// Opens the screen stored in frameCount by an earlier openScreen call (82 to 90)
				// after emptying the focus stack.
				stopAll();
				deactivate();
				phase = 4;
				break;

			default:
				break;
			}
			return;

		case 2:
			// Lane views flip between modes 8 and 9 every frame as the ball's depth crosses the
			// threshold.
			autoSwitchMode();
			return;

		case 6:
			autoSwitchMode();
			return;

		case 7:
			return;

		case 12:
			// Replay: while screen 4 is active, the game clock advances and, until the game
			// settles, the lane view shows the sample for the accumulated time in frameIndex.
			if (4 == screenId && confirm) {
				BowlingScene world = Player2.root.scene;
				Player2 game = world.game;
				game.advanceClock(acc);
				if (!game.isSettled()) {
					frameIndex += acc;
					world.getOverlay().showSample(game.actor.body.sampleIndex(frameIndex));
				}
			}
			return;

		default:
			super.tick(dt, acc);
			return;
		}
	}

	/**
	 * Adds to list 1; removeFromMenus is the matching removal.
	 */
	public final void addMenuItem(Element item) {
		menuItems[1].add(item);
	}

	public final void removeFromMenus(Element item) {
		for (int i = 0; i < 3; i++) {
			menuItems[i].remove(item);
		}
	}

	/**
	 * Routes events to a per-state handler; states without a case use the superclass.
	 */
	public final boolean handleEvent(Widget widget, int evt, int code) {
		switch (state) {
		case 1:
			return handleBackKey(widget, evt, code);

		case 2:
		case 6:
			return handleRoundKey(widget, evt, code);

		case 3:
		case 4:
			return handleGameKey(widget, evt, code);

		case 8: {
			boolean handled;
			switch (evt) {
			// Widgets with id 22 and 23 are turned into event 22 with codes 4 and 5, sent through
			// the root scene, which dispatches only while it is running.
			case -125:
				if (code == 0) {
					byte id = ((Sprite) widget).id;
					if (22 == id) {
						Player2.root.scene.sendEvent(22, 4);
					} else if (23 == id) {
						Player2.root.scene.sendEvent(22, 5);
					}
				}
				handled = true;
				break;
			case -121:
				// A press with code 5 forwards the current panel id unless panel 3 is shown.
				if (code == 5 && 3 != frameIndex) {
					Player2.root.scene.sendEvent(22, frameIndex);
					handled = true;
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
			}
			return handled;
		}

		case 10:
			return handleCancelKey(widget, evt, code);

		case 12: {
			boolean handled = false;
			BowlingScene root = Player2.root.scene.getOverlay();
			// Event 11 shows the lane view's track; event 13 with code 0 hides it and still
			// reaches handleCancelKey, because handled stays false.
			if (11 == evt) {
				confirm = true;
				root.track.setVisible(true);
				handled = true;
			} else if (13 == evt && code == 0) {
				confirm = false;
				root.track.setVisible(false);
			}
			if (!handled && !handleCancelKey(widget, evt, code)) {
				return false;
			}
			return true;
		}

		default:
			return super.handleEvent(widget, evt, code);
		}
	}

	/**
	 * Text-entry scenes (state 0) handle keys themselves; all other states use the superclass.
	 */
	public final boolean handleKey(Widget widget, int evt, int code) {
		if (state != 0) {
			return super.handleKey(widget, evt, code);
		} else {
			return handleMenuKey(widget, evt, code);
		}
	}

	/**
	 * Undoes loadResources for the same state. States 10 and 12 dispose their popups and leave the
	 * menus; other states outside 6 and 8 only detach.
	 */
	public final void releaseResources() {
		byte state = this.state;
		if (state != 6) {
			if (state != 8) {
				if (state != 10 && state != 12) {
					detachResources();
					return;
				}
				if (messageButton != null) {
					messageButton.dispose();
					messageButton = null;
				}
				if (retryPopup != null) {
					retryPopup.dispose();
					retryPopup = null;
				}
				if (tipPopup != null) {
					tipPopup.dispose();
					tipPopup = null;
				}
				if (messagePopup != null) {
					messagePopup.dispose();
					messagePopup = null;
				}
				Player2.root.scene.removeFromMenus(this);
				detachResources();
				return;
			}
			// State 8 drops references only; the background is detached from this scene and the
			// panel id goes back to 6.
			scoreLabel = null;
			otherScoreLabel = null;
			textLabel = null;
			lane = null;
			track = null;
			shadow = null;
			aimGuide = null;
			promptLabel = null;
			optionsPanel = null;
			frameIndex = 6;
			background.setParent(null);
			background = null;
			return;
		}
		// lane is non-null only after loadResources ran for state 6, so this block frees what it
		// loaded.
		if (lane != null) {
			messagePopup.dispose();
			messagePopup = null;
			for (int i = 0; i < 2; i++) {
				hudTimers[i].dispose();
				hudTimers[i] = null;
			}
			track.setParent(null);
			track = null;
			cursorSprite = null;
			// The background is put back at the position saved in rect, because setScore moves it
			// sideways with the lane skew.
			Widget view = background;
			short[] point = rect;
			view.setPosition(point[0], point[1]);
			background = null;
			for (int i = 0; i < pinBodies.length; i++) {
				pinBodies[i] = null;
			}
			for (int i = 0; i < actors.length; i++) {
				actors[i] = null;
			}
			for (int i = 0; i < pinSprites.length; i++) {
				pinSprites[i] = null;
			}
			for (int i = 0; i < pinGroup.length; i++) {
				pinGroup[i] = null;
			}
			for (int i = 0; i < pinFrames.length; i++) {
				pinFrames[i] = null;
			}
			for (int i = 0; i < tipSprites.length; i++) {
				tipSprites[i] = null;
			}
			for (int i = 0; i < pinGlyphs.length; i++) {
				pinGlyphs[i] = null;
			}
			for (int i = 0; i < frameIndices.length; i++) {
				frameIndices[i] = 0;
			}
			themedPicture = null;
			stage = null;
			for (int i = 0; i < palettes.length; i++) {
				palettes[i] = null;
			}
			lane.setParent(null);
			lane = null;
		}
		// Pins and the ball model were built by the state 6 constructor and are disposed here even
		// if resources were not loaded.
		for (int i = 0; i < 10; i++) {
			pins[i].dispose();
			pins[i] = null;
		}
		ballModel.dispose();
		ballModel = null;
	}

	/**
	 * Fetches this state's objects from resource node 43 by fixed object ids; state 6 also copies
	 * bounds into the tables drawPins and projectPoint read.
	 */
	public final void loadResources() {
		byte state = this.state;
		if (state != 6) {
			if (state != 3 && state != 4) {
				if (state != 8) {
					SceneNode node = Player2.root.scene.resources.getChild(43, true);
					track = (Sprite) node.getObject(4);
					background = (Sprite) node.getObject(14);
					lane = (Sprite) node.getObject(15);
					return;
				}
				// State 8 takes the score, text and option widgets from the children of object
				// 246: child 0 holds the lane and its text label, child 1 the track with three
				// labels.
				SceneNode node = Player2.root.scene.resources.getChild(43, true);
				background = (Sprite) node.getObject(243);
				scoreLabel = (Animation) node.getObject(244);
				otherScoreLabel = (Animation) node.getObject(245);
				Sprite parent = (Sprite) node.getObject(246);

				lane = (Sprite) parent.getChild(0);
				textLabel = (Animation) lane.getChild(0);

				track = (Sprite) parent.getChild(1);
				shadow = (Animation) track.getChild(1);
				aimGuide = (Animation) track.getChild(2);
				promptLabel = (Animation) track.getChild(3);

				optionsPanel = (Sprite) node.getObject(247);
				background.setParent(this);
				return;
			}
			SceneNode node = Player2.root.scene.resources.getChild(43, true);
			track = (Sprite) node.getObject(23);
			background = (Sprite) node.getObject(24);
			return;
		}
		SceneNode node = Player2.root.scene.resources.getChild(43, true);
		lane = (Sprite) node.getObject(168);
		lane.setParent(this);
		track = (Sprite) node.getObject(170);
		track.setVisible(false);
		background = (Sprite) node.getObject(167);
		// Saves the background's starting position so releaseResources can restore it after
		// setScore shifts it.
		Player2.copy2(background.getPosition(), rect);
		for (int i = 0; i < 1; i++) {
			pinBodies[i] = (Animation) node.getObject(173 + i);
			actors[i] = (Widget) node.getObject(219 + i);
			Player2.copy4(pinBodies[i].getBounds(), tileTable[i]);
		}
		for (int i = 0; i < 1; i++) {
			pinSprites[i] = (Animation) node.getObject(184 + i);
			Player2.copy4(pinSprites[i].getBounds(), hitOffsets[i]);
		}
		for (int i = 0; i < 10; i++) {
			pinGroup[i] = (Animation) node.getObject(185 + i);
			Player2.copy4(pinGroup[i].getBounds(), pinTable[i]);
		}
		for (int i = 0; i < 10; i++) {
			pinFrames[i] = (Animation) node.getObject(195 + i);
			Player2.copy4(pinFrames[i].getBounds(), pinOffsets[i]);
		}
		for (int i = 0; i < 10; i++) {
			// tipSprites is filled in reverse from the same objects as pinGroup, so tipSprites[j]
			// is pinGroup[9 - j].
			tipSprites[9 - i] = (Animation) node.getObject(185 + i);
			pinGlyphs[i] = (Animation) node.getObject(205 + i);
		}
		for (int i = 0; i < 4; i++) {
			palettes[i] = (byte[]) node.getObject(238 + i);
		}
		themedPicture = (Sprite2) node.getObject(165);
		stage = (Sprite2) node.getObject(242);
		cursorSprite = (Sprite) node.getObject(172);
		messagePopup = new Sprite3((Element) node.getObject(217), 1500, 2);
		Element clip = (Element) node.getObject(215);
		hudTimers[0] = new Sprite3(clip, 1000, 2);
		clip = (Element) node.getObject(216);
		hudTimers[1] = new Sprite3(clip, 0, 2);

		Player2 viewTable = (Player2) node.getObject(218);
		// Copies the 55-value projection table; projectPoint reads entries base to base + 9 with
		// base five times the row.
		for (int i = 0; i < 55; i++) {
			frameIndices[i] = viewTable.values[i];
		}

		for (int i = 0; i < 10; i++) {
			// Each pin gets one marker, taken from object 183 down to 174.
			pins[i].marker = (Animation) Player2.root.scene.resources.getChild(43, true).getObject(183 - i);
		}

		ballModel.loadTables();
	}

	/**
	 * States 6 and 2 register in the root's list 2; state 6 also attaches its track. Other states
	 * size themselves to the track and lay the overlay over the background, so loadResources must
	 * have run first.
	 */
	public final void attachResources() {
		byte state = this.state;
		if (state != 6) {
			if (state != 2) {
				track.setParent(this);
				setBounds((short) 0, (short) 0, track.width, track.height);
				overlay.setParent(background);
				overlay.needsLayout = true;
				overlay.setBounds((short) 0, (short) 0, background.width, background.height);
				return;
			}
			Player2.root.scene.menuItems[2].add(this);
			return;
		}
		Player2.root.scene.menuItems[2].add(this);
		track.setParent(this);
	}

	/**
	 * State 12 returns the lane view to screen 8; state 8 resets the panel id to 6; all states
	 * hide.
	 */
	public final void close() {
		byte state = this.state;
		if (state != 12) {
			if (state != 8) {
				overlay.confirm = false;
				setVisible(false);
				return;
			}
			setVisible(false);
			frameIndex = 6;
			return;
		}
		Player2.root.scene.getOverlay().setScreenById((byte) 8);
		overlay.confirm = false;
		setVisible(false);
	}

	/**
	 * States 12 and 10 build the result view, 11 only lays out, and the rest lay out then resume
	 * the overlay.
	 */
	public final void open() {
		byte state = this.state;
		if (state != 12) {
			if (state != 11) {
				if (state != 10) {
					finishRound();
					overlay.resume();
					return;
				}
				setupResult();
				return;
			}
			finishRound();
			return;
		}
		setupResult();
		// For result screens other than those listed, the lane view is set to screen 9, stops
		// running and shows the replay sample at time 8000.
		if (4 != screenId && 10 != screenId && 11 != screenId && 9 != screenId && 12 != screenId && 13 != screenId
				&& 14 != screenId && 15 != screenId && 16 != screenId && 5 != screenId) {
			BowlingScene scene = Player2.root.scene.getOverlay();
			scene.setScreen((byte) 9, true);
			scene.running = false;
			scene.showSample(Player2.root.scene.game.actor.body.sampleIndex(8000));
		}
	}

	/**
	 * Outside state 12 screen ids 0 to 4 count as round over; in state 12 only 4 and 5 do.
	 */
	private boolean isRoundOver() {
		if (state != 12) {
			if (screenId >= 0 && screenId <= 4) {
				return true;
			} else {
				return false;
			}
		} else {
			if (4 == screenId || 5 == screenId) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Each state builds only the fields its own branches use, so a method must run on a scene
	 * whose state created what it touches.
	 */
	public BowlingScene(int stateValue) {
		super(1);

		state = (byte) stateValue;

		switch (stateValue) {
		case 0:
			frameIndices = new int[20];

			inputBuffer = new NullTermBytes();

			keyBuffer = new NullTermBytes();

			// state is 0 in this case, so loadKeyTable runs and initModels does not.
			if (state != 0) {
				initModels();
				return;
			}
			loadKeyTable();
			return;
		case 1:
			// initLayout makes this scene Player2.root.scene before the menus, save data,
			// resources and options are created.
			initLayout();
			menuItems = new Element[3];
			phase = 0;
			enabled = true;
			screenId = 0;
			selectedIndex = 0;
			frameCount = 0;
			running = true;

			for (int i = 0; i < 3; i++) {
				menuItems[i] = new Element(1);
				menuItems[i].activate();
			}
			cheats = new Player2(18);

			saveData = new Player2(38);

			resources = new SceneNode(6);

			options = new Player2(2);

			// Kept in frameIndex; openScreen 81 falls back to screen 45 when this is 3.
			frameIndex = Player2.app.getMoreGamesMode();

			activate();
			return;
		case 2:
			initPlay();
			return;
		case 3:
			overlay = new BowlingScene(5);
			return;
		case 4:
			overlay = new BowlingScene(5);
			return;
		// initPlay also creates pins, hudTimers and the sample nodes; the array sizes here match
		// the loop counts in loadResources and drawPins.
		case 6:
			initPlay();

			pinBodies = new Animation[1];

			tileTable = Player2.newShortTable(1);

			actors = new Widget[1];

			pinSprites = new Animation[1];

			hitOffsets = Player2.newShortTable(1);

			pinGroup = new Animation[10];

			pinTable = Player2.newShortTable(10);

			pinFrames = new Animation[10];

			pinOffsets = Player2.newShortTable(10);

			tipSprites = new Animation[10];

			pinGlyphs = new Animation[10];

			palettes = new byte[4][];

			frameIndices = new int[55];

			// 32768 is 0.5 in 16.16, which laneSkew treats as the centred lane.
			frameIndex = 32768;

			rect = new short[2];

			for (int i = 0; i < 10; i++) {
				pins[i] = new Player2(5);
			}

			ballModel = new Player2(8);
			return;
		case 7:
			initLayout();
			return;
		case 8:
			frameIndex = 6;
			setVisible(false);
			return;
		case 9:
		case 11:
			return;
		case 10:
			// States 10 and 12 start on screen 18 with a state 13 overlay.
			screenId = 18;
			overlay = new BowlingScene(13);
			return;
		case 12:
			screenId = 18;
			overlay = new BowlingScene(13);
			return;
		default:
			return;
		}
	}

	/**
	 * In state 6 the score is scaled from 0 to 255 into a 16.16 fraction: 255 gives 65536 and 128
	 * gives 32896. The background is then moved sideways by the lane skew at its bottom edge.
	 */
	public final void setScore(int score, boolean reset) {
		if (state != 6) {
			gotoMenuIfIdle(reset);
			return;
		}
		gotoMenuIfIdle(reset);
		int amount = (int) (((long) (score << 16) << 16) / 16711680);
		invalidate();
		frameIndex = amount;
		short[] point = new short[2];
		Player2.copy2(Player2.makeShortPair((short) (rect[0] + laneSkew(rect[1] + background.height)), rect[1]), point);
		background.setPosition(point[0], point[1]);
	}

	public final void setScreen(byte screen, boolean confirm) {
		if (state != 6) {
			this.confirm = confirm;
			screenId = screen;
			return;
		}
		byte value = screen;
		// In state 6 screen 12 is shown as 8, and the menus and markers are refreshed for the new
		// mode.
		if (12 == screen) {
			value = 8;
		}
		this.confirm = confirm;
		screenId = value;
		updateMenus();
	}

	public final void setRect(short x, short y, short w, short h) {
		setBounds(x, y, w, h);
	}

	/**
	 * The cursor sprite shows only in mode 9 and the background in every other mode; each pin
	 * marker and the ball marker refresh.
	 */
	private void updateMenus() {
		if (state != 6) {
			return;
		}
		Widget backdrop = cursorSprite;
		backdrop.setVisible(9 == getMode());
		backdrop = background;
		backdrop.setVisible(9 != getMode());
		for (int i = 0; i < 10; i++) {
			pins[i].refreshMarker();
		}
		ballModel.refreshMarker();
	}

	/**
	 * Both branches defer to setScore without reset, so the menu switch happens only when screenId
	 * is not 7.
	 */
	public final void setFrame(int score) {
		if (state != 6) {
			setScore(score, false);
			return;
		}

		setScore(score, false);
	}

	public final void setScreenById(byte screen) {
		if (state != 6) {
			setScreen(screen, false);
		} else {
			setScreen(screen, false);
		}
	}

	/**
	 * Views in states 5, 9 and 13 keep the lane view; every other state forwards to its overlay.
	 */
	public final void onShow() {
		byte state = this.state;
		if (state != 9 && state != 5 && state != 13) {
			overlay.onShow();
			return;
		}
		overlayScene = Player2.root.scene.getOverlay();
	}

	/**
	 * The lane view paints its skewed pins before the children drawn by the superclass.
	 */
	public final void paint(Sprite2 g) {
		if (state != 6) {
			super.paint(g);
			return;
		}
		drawPins(g);
	}

	/**
	 * Draws an image at y with x shifted by the lane skew at skewY, after resetting g's state.
	 */
	private void drawPinPart(Sprite2 image, Sprite2 g, int skewY, int x, int y) {
		g.reset();
		g.drawAt(image, (short) (laneSkew(skewY) + x), y);
	}

	/**
	 * In mode 9 only the children are painted. Otherwise each body is drawn one row at a time, 150
	 * rows, each shifted by the skew of its own row, and rows outside the matching actor's
	 * vertical span are skipped.
	 */
	private void drawPins(Sprite2 g) {
		if (9 != getMode()) {
			for (int i = 0; i < 1; i++) {
				for (int k = 0; k < 150; k++) {
					int rowY = tileTable[i][1] + k;
					short top = actors[i].posY;
					if (top <= rowY && rowY <= top + actors[i].height) {
						pinBodies[i].frameSource.renderSimple(k, g, (short) (tileTable[i][0] + laneSkew(rowY)), (short) rowY);
					}
				}
			}

			for (int i = 0; i < 1; i++) {
				Animation spr = pinSprites[i];
				if (spr.visible) {
					Sprite2 image = spr.target;
					short partY = hitOffsets[i][1];
					// The skew is taken at the part's bottom edge (y plus height), so the whole
					// part moves with its base.
					drawPinPart(image, g, partY + hitOffsets[i][3], hitOffsets[i][0], partY);
				}
			}

			for (int i = 0; i < 10; i++) {
				Animation spr = pinGroup[i];
				if (spr.visible) {
					Sprite2 image = spr.target;
					short partY = pinTable[i][1];
					drawPinPart(image, g, partY + pinTable[i][3], pinTable[i][0], partY);

					Sprite2 frameImage = pinFrames[i].target;
					short frameY = pinOffsets[i][1];
					drawPinPart(frameImage, g, frameY, pinOffsets[i][0], frameY);
				}
			}
		}

		super.paint(g);
	}

	/**
	 * Returns the current player unless its limit is 1, in which case the opponent is returned.
	 */
	public final Player2 getHumanPlayer() {
		Player2 game = Player2.root.scene.game;
		if (game.currentPlayer().limit != 1) {
			return game.currentPlayer();
		}
		return game.game.opponent();
	}

	/**
	 * Restarts the popup from the start when one exists; otherwise it reports event 18 to the
	 * root.
	 */
	public final void onShowEvent() {
		running = true;
		Player2.root.scene.removeFromMenus(this);
		if (messagePopup != null) {
			Sprite3 timer = messagePopup;
			timer.rewind();
			timer.play();
			return;
		}
		Player2.root.scene.sendEvent(18, 0);
	}

	/**
	 * Play views start on screen 7 in mode 8 with two HUD timers, ten pin slots and two sample
	 * nodes.
	 */
	private void initPlay() {
		hudTimers = new Sprite3[2];
		pins = new Player2[10];

		screenId = 7;

		mode = 8;

		samplePosition = new SceneNode(2);
		sampleAngles = new SceneNode(2);
	}

	/**
	 * Sets up the 26-entry key remap so codes 22, 23 and 25 become 6 and codes 20 and 24 become 5.
	 */
	private void initLayout() {
		rect = new short[26];

		mode = 0;
		pendingKey = 0;
		autoRelease = true;

		focusKind = 0;

		cursor = new Element(1);

		// This constructor path makes the new scene the engine's global scene. Many methods reach
		// shared state through Player2.root.scene, so that scene must be the one built with
		// states 1 or 7.
		Player2.root.scene = this;
		rootWidget = this;

		short[] screen = Player2.sharedSprite.bounds;
		setBounds(screen[0], screen[1], screen[2], screen[3]);

		setKeyMap(22, 6);
		setKeyMap(23, 6);
		setKeyMap(20, 5);
		setKeyMap(24, 5);
		setKeyMap(25, 6);
	}

	/**
	 * Multi-tap insert for key code code: frameIndices[code] to frameIndices[code + 1] bounds its
	 * characters in keyBuffer. With loadKeyTable, key 9 covers offsets 3 to 6, so it types "a" and
	 * repeats cycle a, b, c, 2.
	 */
	private void typeKey(int code) {
		if (Player2.lengthOf(inputBuffer.bytes) >= scale) {
			return;
		}
		// A letter still waiting for repeats is committed before a different key starts a new one.
		if (phase > 0) {
			phase = -1;
			moveCaret(1);
		}
		selectedIndex = code;

		frameIndex = frameIndices[selectedIndex];
		// A key with an empty range, such as 17 (37 to 37), types nothing.
		if (frameIndex == frameIndices[selectedIndex + 1]) {
			return;
		}

		byte c = nextKeyChar();
		inputBuffer.insertByte(frameCount, c);

		updateText();

		int repeat = 0;
		// Letters wait 800 for repeat presses only when the key has more than one character and
		// digit-only mode is off; otherwise the caret moves past at once.
		if (!running && frameIndices[selectedIndex] != frameIndices[selectedIndex + 1] - 1) {
			repeat = 1;
		}
		if (repeat != 0) {
			phase = 800;
			moveCaret(0);
		} else {
			moveCaret(1);
		}
		// Reports the edit with code 1; deletions use 0 and multi-tap replacements 2.
		dispatchEvent(this, -111, 1);
	}

	/**
	 * Detaches the track and the overlay, and deactivates the overlay so it stops taking events.
	 */
	private void detachResources() {
		track.setParent(null);
		track = null;
		background = null;
		if (overlay.confirm) {
			overlay.confirm = false;
		}
		overlay.setParent(null);
	}

	/**
	 * Empties the focus stack, then opens the deferred screen in frameCount and clears it. The
	 * loop ends only when popFocus leaves pendingTask null.
	 */
	private void stopAll() {
		resources.depth = -1;
		while (pendingTask != null) {
			Player2.popFocus(8);
		}
		openScreen(frameCount);
		frameCount = 0;
		System.gc();
	}

	/**
	 * Picks the message clip and its duration from screenId, creates the popup with this scene as
	 * listener 1 and starts it.
	 */
	private void showPopup() {
		updateBackdrop();
		BowlingScene root = Player2.root.scene;
		SceneNode node = root.resources.getChild(43, true);
		int clipId = -1;
		int duration = 0;
		switch (screenId) {
		case 0:
			clipId = 19;
			duration = 4250;
			break;

		case 1:
			clipId = 20;
			duration = 4250;
			break;

		case 2:
			clipId = 21;
			duration = 4250;
			break;

		case 3:
			clipId = 22;
			duration = 4250;
			break;

		case 4: {
			// Screen 4 passes mask 1023 (all ten low bits set) to the lane view and switches it to
			// screen 9, not running.
			BowlingScene scene = root.getOverlay();
			scene.setPinStanding((short) 1023);
			scene.setScreen((byte) 9, true);
			scene.running = false;
			clipId = 18;
			duration = 4250;
			break;
		}

		case 5:
			clipId = 16;
			duration = 2000;
			break;

		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			clipId = 16;
			duration = 4250;
			break;

		default:
			break;
		}
		messagePopup = new Sprite3((Element) node.getObject(clipId), duration, 2);
		messagePopup.setListener(this, 1);
		messagePopup.start();
	}

	/**
	 * Unless the match is silent, picks a music group from screenId (16 for ids not listed), then
	 * leaves the menus and resumes the overlay.
	 */
	private void updateBackdrop() {
		if (!Player2.root.scene.game.game.isSilent()) {
			int grp = 16;
			switch (screenId) {
			case 0:
			case 5:
			case 9:
			case 10:
			case 12:
			case 14:
			case 15:
				grp = 7;
				break;
			case 1:
			case 16:
				grp = 8;
				break;
			case 2:
				grp = 8;
				break;
			case 3:
				grp = 9;
				break;
			case 4:
			case 6:
			case 7:
			case 8:
			case 11:
			case 13:
				grp = 6;
				break;
			default:
				break;
			}
			Player2.root.scene.music.playMusic((byte) grp);
		}
		Player2.root.scene.removeFromMenus(this);
		overlay.resume();
	}

	/**
	 * Puts the lane view inside the overlay, sizes both to the background, takes focus and shows
	 * this view.
	 */
	private void finishRound() {
		BowlingScene scene = Player2.root.scene.getOverlay();
		scene.setParent(overlay);

		Widget view = overlay;
		short width = background.width;
		short height = background.height;
		view.setBounds((short) 0, (short) 0, width, height);

		scene.setRect((short) 0, (short) 0, width, height);

		Player2.root.scene.setFocus(this);
		setVisible(true);
	}

	/**
	 * Chooses the result screen and selected button from the game state, builds the three popups,
	 * sets the message text and starts the popup that fits the screen.
	 */
	private void setupResult() {
		finishRound();

		BowlingScene root = Player2.root.scene;
		Player2 game = root.game;

		// Game state 12 shows screen 5; state 15 is the end of the match; any other state maps the
		// current player's result code.
		if (12 == game.state) {
			selectedIndex = 0;
			screenId = 5;
		} else if (15 == game.state) {
			selectedIndex = 0;
			GameState2 match = game.game;
			int playerScore = match.players[0].game.current;
			int enemyScore = match.players[match.players.length - 1].game.current;

			screenId = 9;
			// When the second player's limit is not 1, the result is 15 for a loss, 16 for a tie
			// and 14 for a win; the block below runs only if screenId is still 9, which covers a
			// second player with limit 1.
			if (match.isMultiplayer() && match.players[1].limit != 1 && 9 == screenId) {
				if (playerScore < enemyScore) {
					screenId = 15;
				} else if (playerScore == enemyScore) {
					screenId = 16;
				} else {
					screenId = 14;
				}
			}

			if (match.isMultiplayer() && 9 == screenId) {
				if (playerScore < enemyScore) {
					screenId = 13;
					selectedIndex = 1;
				} else if (playerScore == enemyScore) {
					screenId = 16;
				} else {
					screenId = 12;
				}
			}

			// The stats mood flags replace the plain end screen 9 only when no earlier rule
			// changed it.
			if (root.stats.mood.ready && 9 == screenId) {
				screenId = 10;
			} else if (root.stats.mood.flagged && 9 == screenId) {
				screenId = 11;
			}
		} else {
			switch (game.currentPlayer().game.result) {
			case 1:
				screenId = 4;
				selectedIndex = 1;
				break;

			case 2:
				screenId = 6;
				selectedIndex = 1;
				break;

			case 3:
				screenId = 0;
				selectedIndex = 0;
				break;

			case 4:
				screenId = 3;
				selectedIndex = 2;
				break;

			case 5:
			case 6:
			case 7:
			case 8:
				screenId = 1;
				selectedIndex = 0;
				break;

			case 9:
				screenId = 2;
				selectedIndex = 0;
				break;

			case 10:
				screenId = 8;
				selectedIndex = 1;
				break;

			case 11:
				screenId = 7;
				selectedIndex = 1;
				break;

			default:
				break;
			}
		}

		SceneNode node = Player2.root.scene.resources.getChild(43, true);
		messageButton = new Sprite3((Element) node.getObject(5), 5000, 2);
		retryPopup = new Sprite3((Element) node.getObject(6), 5000, 2);
		tipPopup = new Sprite3((Element) node.getObject(7), 5000, 2);

		Animation buttonTarget;
		// selectedIndex 1 uses object 10 as the button and hides 9; any other value does the
		// reverse.
		if (selectedIndex == 1) {
			((Animation) node.getObject(9)).setVisible(false);
			buttonTarget = (Animation) node.getObject(10);
		} else {
			((Animation) node.getObject(10)).setVisible(false);
			buttonTarget = (Animation) node.getObject(9);
		}

		if (5 == screenId) {
			Element sprite = (Element) node.getObject(13);
			sprite.attach(buttonTarget, sprite.anchor);
		} else if (isRoundOver()) {
			Element sprite = (Element) node.getObject(12);
			sprite.attach(buttonTarget, sprite.anchor);
		} else {
			Element sprite = (Element) node.getObject(11);
			sprite.attach(buttonTarget, sprite.anchor);
		}

		// The message text object is 253 plus screenId, so screen 3 uses 256; tutorial and
		// tournament screens pick from 270 upward instead.
		int frameId = 253 + screenId;
		GameState2 match = Player2.root.scene.game.game;

		if (screenId == 0 && match.isTutorial()) {
			frameId = Player2.randomShort((short) 270, (short) 271);
		} else if (1 == screenId) {
			if (match.isTutorial()) {
				frameId = 272;
			} else if (match.isTournament()) {
				frameId = 270 + match.players[match.current].game.characterId;
			}
		}

		((Animation) node.getObject(8)).setSequence((NullTermBytes) node.getObject(frameId));

		if (5 == screenId) {
			tipPopup.start();
		} else if (isRoundOver()) {
			retryPopup.start();
		} else {
			messageButton.start();
		}

		// Round-over screens add this view to the menus and apply the theme palette; in state 12
		// screens 4 and 5 also start a slide popup.
		if (isRoundOver()) {
			if (state != 12) {
				showResult();
				return;
			}

			showResult();

			BowlingScene world = Player2.root.scene;
			Player2 current = world.game;
			Actor actor = current.actor;
			SceneNode popups = world.resources.getChild(43, true);
			int slideId = -1;
			int delay = -1;
			if (4 == screenId) {
				// Screen 4 starts the replay: frameIndex restarts at 0 for tick to accumulate, the
				// ball is advanced and given an impulse from the game's values, and HUD timer 0
				// starts.
				frameIndex = 0;
				confirm = false;

				actor.advance(current.topFixed(), current.displayPins());
				actor.addImpulse(current.topFixed(), Player2.toFixedUnit(current.highByte()), Player2.toFixedUnit(current.midByte()), Player2.toFixedSigned(current.lowByte()));

				world.getOverlay().startHudTimer((byte) 0);

				slideId = 16;
				delay = 1800;
			} else if (5 == screenId) {
				slideId = 17;
				delay = 3000;
			}
			messagePopup = new Sprite3((Element) popups.getObject(slideId), delay, 2);
			messagePopup.setListener(this, 0);
			messagePopup.start();
			return;
		}

		// Other screens skip the slide: state 12 shows a message popup, other states only update
		// music and resume.
		if (state != 12) {
			updateBackdrop();
			return;
		}
		showPopup();
	}

	/**
	 * Focus moves from the current rootWidget to n; each chain is counted including the widget
	 * itself, so a new widget at depth 3 and an old one at depth 1 pass 2. rootWidget must be
	 * non-null here.
	 */
	public final void setFocus(Widget n) {
		Widget newActive = n.asWidget();
		Widget oldActive = rootWidget;
		rootWidget = newActive;

		int newDepth = 0;
		Widget ancestor = newActive;
		do {
			newDepth++;
		} while ((ancestor = ancestor.parent) != null);

		int oldDepth = 0;
		ancestor = oldActive;
		do {
			oldDepth++;
		} while ((ancestor = ancestor.parent) != null);

		Player2.moveFocus(oldActive, newActive, newDepth - oldDepth);
	}

	/**
	 * Switches to screen 7 when asked to or when another screen is up, then rechecks the ball's
	 * depth for mode 8 or 9.
	 */
	private void gotoMenuIfIdle(boolean reset) {
		if (reset || screenId != 7) {
			running = false;
			setScreenById((byte) 7);
			autoSwitchMode();
		}
	}

	/**
	 * Removes the first occurrence of val from keyBuffer and shifts every later key range down by
	 * one. Removing "@" at offset 1 moves key 9's start from 3 to 2 while key 8's start stays 1,
	 * so key 8 then types only "1".
	 */
	public final void removeKey(byte val) {
		NullTermBytes keys = keyBuffer;
		int length = Player2.lengthOf(keys.bytes);
		int at = -1;
		for (int i = 0; i < length; i++) {
			if (keys.bytes[i] == val) {
				at = i;
				break;
			}
		}

		if (at >= 0) {
			keyBuffer.removeChars(at, 1);
			for (int i = 0; i < 20; i++) {
				if (frameIndices[i] > at) {
					frameIndices[i]--;
				}
			}
		}
	}

	/**
	 * Panels 3, 7 and 9 show the lane, track and options panel respectively; 8 and 10 hide all
	 * three. Other ids are ignored.
	 */
	public final void setVisibleByMode(int panel, boolean shown) {
		switch (panel) {
		case 3:
		case 7:
		case 8:
		case 9:
		case 10:
			lane.setVisible(shown && 3 == panel);
			track.setVisible(shown && 7 == panel);
			optionsPanel.setVisible(shown && 9 == panel);
			frameIndex = panel;
			break;

		default:
			break;
		}
	}

	/**
	 * Registers in the root's list 1 and themes the lane view.
	 */
	private void showResult() {
		Player2.root.scene.addMenuItem(this);
		Player2.root.scene.getOverlay().applyPalette();
	}

	/**
	 * Pin i's glyph, tip and marker are hidden when isPinUp reports its bit and shown otherwise;
	 * the result is always true.
	 */
	public final boolean setPinStanding(short mask) {
		for (int i = 0; i < 10; i++) {
			boolean toggle = true;
			if (Player2.isPinUp(mask, i)) {
				toggle = false;
			}
			pinGlyphs[i].setVisible(toggle);
			tipSprites[i].setVisible(toggle);
			pins[i].marker.setVisible(toggle);
		}
		return true;
	}

	/**
	 * Key handling for the text field: -128 is a focus change with code 1 for gained, and -122 to
	 * -120 are key events where only -122 edits the text.
	 */
	private boolean handleMenuKey(Widget widget, int evt, int code) {
		if (evt == -128) {
			boolean toggle;
			if (code == 1) {
				toggle = true;
			} else {
				toggle = false;
			}
			// On a focus change the caret jumps to the end of the text and shows or hides with
			// focus; gaining focus also takes the root focus.
			if (toggle != confirm) {
				confirm = toggle;
				phase = 0;
				frameCount = Player2.lengthOf(inputBuffer.bytes);
				moveCaret(0);
				if (rootWidget != null) {
					timeLeft = 800;
					rootWidget.setVisible(toggle);
				}
				if (confirm) {
					Player2.root.scene.setFocus(this);
					activate();
				} else {
					deactivate();
				}
			}
			return true;
		} else if (evt >= -122 && evt <= -120) {
			boolean allowExit;
			// Edit keys are 6, 23, 25 and 6 to 18; other codes go to the superclass.
			if (code == 25 || code == 23 || code == 6) {
				allowExit = true;
			} else if (code >= 6 && code < 19) {
				allowExit = true;
			} else {
				allowExit = false;
			}
			if (allowExit) {
				// Backspace on an empty buffer is left unhandled (returns false) after committing
				// any pending letter, so the event can travel on.
				if ((code != 6 && code != 23) || Player2.lengthOf(inputBuffer.bytes) != 0) {
					if (evt == -122) {
						switch (code) {
						case 6:
						case 23:
							if (phase > 0) {
								phase = -1;
								moveCaret(1);
							}
							// Backspace removes the byte before the caret and moves the caret back
							// one.
							if (frameCount > 0) {
								inputBuffer.removeChars(frameCount - 1, 1);
								updateText();
								moveCaret(-1);
								dispatchEvent(this, -111, 0);
							}
							break;
						case 17: {
							if (phase > 0) {
								phase = -1;
								moveCaret(1);
							}
							boolean toggle;
							if (!paused) {
								toggle = true;
							} else {
								toggle = false;
							}
							// Key 17 toggles upper case, but while restartFlag is set paused is
							// forced to true.
							if (restartFlag || toggle) {
								toggle = true;
							}
							paused = toggle;
							break;
						}
						default:
							if (running) {
								// In digit-only mode only key codes 7 to 16 are accepted.
								if (code < 7 || code > 16) {
									return true;
								}
							}
							if (phase > 0) {
								// Pressing the pending key again replaces the letter with the next
								// one in its range and wraps. Key 9 at "2" (offset 6) steps to 7,
								// which equals the next key's start, so it returns to "a" at 3.
								if (code != selectedIndex) {
									typeKey(code);
								} else {
									frameIndex++;
									phase = 800;
									if (frameIndex == frameIndices[selectedIndex + 1]) {
										frameIndex = frameIndices[selectedIndex];
									}
									inputBuffer.removeChars(frameCount, 1);
									inputBuffer.insertByte(frameCount, nextKeyChar());
									updateText();
									moveCaret(0);
									dispatchEvent(this, -111, 2);
								}
							} else {
								typeKey(code);
							}
							break;
						}
					}
					return true;
				} else {
					if (phase > 0) {
						phase = -1;
						moveCaret(1);
					}
					return false;
				}
			} else {
				return super.handleKey(widget, evt, code);
			}
		} else {
			return super.handleKey(widget, evt, code);
		}
	}

	/**
	 * Switches the lane between mode 8 and 9 when the ball's depth crosses -1114112 (-17 in
	 * 16.16), writing mode or screenId as getMode reads them, and only while confirm is false.
	 */
	private void autoSwitchMode() {
		byte mode = getMode();
		if (8 == mode && !confirm && ballModel.pointA.depth < -1114112) {
			if (running) {
				this.mode = 9;
			} else {
				screenId = 9;
			}
			updateMenus();
			return;
		}
		if (9 == mode && !confirm && ballModel.pointA.depth >= -1114112) {
			if (running) {
				this.mode = 8;
			} else {
				screenId = 8;
			}
			updateMenus();
		}
	}

	public final byte getMode() {
		if (running) {
			return mode;
		} else {
			return screenId;
		}
	}

	private int laneSkew(int y) {
		int offset = 0;
		// Only modes 2, 7 and 8 skew the lane; every other mode returns 0.
		if (7 == getMode() || 2 == getMode() || 8 == getMode()) {
			// frameIndex is a 16.16 fraction. With the constructor's 32768 (0.5), bottomShift = 95 - 95 =
			// 0 and topShift = 20 - 20 = 0, so the offset is 0 and the lane stays centred. At 0 the
			// values are -95 and -20. At 65536 they are 95 and 20.
			int bottomShift = (frameIndex * 190 >> 16) - 95;
			int topShift = (frameIndex * 41 >> 16) - 20;

			int spread = bottomShift - topShift;

			int below = y - 97;
			if (below < 0) {
				below = 0;
			}
			// The shifts and the 9830400 divisor (150 << 16) turn below into below / 150 as a
			// 16.16 value. Multiplying by -spread and shifting back gives whole pixels. For example,
			// y 247 gives below 150, which is 1.0, so offset = -spread - topShift. Rows at or above
			// 97 are clamped to 0 and shift only by -topShift.
			offset = ((int) (((long) (below << 16) << 16) / 9830400) * -spread >> 16) - topShift;
		}
		return offset;
	}

	// handles a key press, or its release when released is true, and forwards it to the focused widget
	public final boolean postKey(int key, boolean released) {
		// Key 0 is ignored; a non-zero entry in rect replaces the code sent to widgets, while
		// pendingKey keeps the raw key.
		if (key == 0) {
			return false;
		}
		int mapped = key;
		if (rect[key] != 0) {
			mapped = rect[key];
		}
		int heldKey = pendingKey;
		Widget target = rootWidget;

		if (released) {
			if (heldKey == key) {
				pendingKey = 0;
				target.dispatchEvent(target, -122, mapped);
			} else if (autoRelease) {
				postKey(heldKey, true);
			}
		} else if (heldKey != 0) {
			postKey(heldKey, true);
			if (!autoRelease) {
				postKey(key, false);
			}
		} else {
			pendingKey = key;
			timeLeft = Integer.MAX_VALUE;
			target.dispatchEvent(target, -121, mapped);
			// The follow-up -120 event goes out only if handling -121 did not move focus away.
			if (rootWidget == target) {
				target.dispatchEvent(target, -120, mapped);
			}
		}
		return true;
	}

	private boolean handleGameKey(Widget widget, int evt, int code) {
		if (super.handleEvent(widget, evt, code)) {
			return true;
		}
		return false;
	}

	/**
	 * Key events are reported unhandled even when the superclass took them. Event 13 is a timer's
	 * end: code 0 and 1 are the HUD timers and code 2 the popup, each unhooked before its event is
	 * sent so it does not call back again.
	 */
	private boolean handleRoundKey(Widget widget, int evt, int code) {
		boolean result = super.handleEvent(widget, evt, code);
		switch (evt) {
		case -122:
			result = false;
			break;
		case -121:
			result = false;
			break;
		case -120:
			result = false;
			break;
		case 1:
			// Event 1 carries a pin mask in code.
			result = setPinStanding((short) code);
			break;
		case 13:
			if (code == 0) {
				Sprite3 timer = hudTimers[code];
				timer.listener = null;
				timer.listenerId = -1;
				Player2.root.scene.sendEvent(11, 0);
			}
			if (code == 1) {
				Sprite3 timer = hudTimers[code];
				timer.listener = null;
				timer.listenerId = -1;
				Player2.root.scene.sendEvent(16, 0);
			}
			if (code == 2) {
				Sprite3 timer = messagePopup;
				timer.listener = null;
				timer.listenerId = -1;
				Player2.root.scene.sendEvent(25, 0);
			}
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Event -110 locks and saves, notifies the top screen with -116 once per run, then exits.
	 */
	private boolean handleBackKey(Widget widget, int evt, int code) {
		boolean result = super.handleEvent(widget, evt, code);
		if (evt == -110) {
			saveData.setLocked(true);
			saveOnExit();
			BowlingScene root = Player2.root.scene;
			if (!root.started) {
				Widget top = root.pendingTask;
				if (top != null) {
					top.dispatchEvent(top, -116, -1);
				}
				root.started = true;
			}
			Player2.app.exitGame();
		}
		return result;
	}

	/**
	 * Event 13 code 0 is the message popup ending: it is disposed, then this scene either
	 * re-enters with code 1 while running, or moves on to music or a popup. Code 1 disposes every
	 * popup and reports event 18 to the root.
	 */
	private boolean handleCancelKey(Widget widget, int evt, int code) {
		boolean handled = false;

		if (13 == evt) {
			if (code == 0) {
				handled = true;

				Sprite3 timer = messagePopup;
				timer.listener = null;
				timer.listenerId = -1;

				messagePopup.dispose();
				messagePopup = null;

				if (running) {
					// As a clip's end does, the nested call names this view (the listener) as the
					// target, with code 1.
					handleEvent(this, 13, 1);
					running = false;
				} else if (state != 12) {
					updateBackdrop();
				} else {
					showPopup();
				}
			} else if (1 == code) {
				handled = true;

				running = false;

				if (messagePopup != null) {
					Sprite3 timer = messagePopup;
					timer.listener = null;
					timer.listenerId = -1;
					messagePopup.dispose();
					messagePopup = null;
				}

				if (messageButton != null) {
					Sprite3 timer = messageButton;
					timer.listener = null;
					timer.listenerId = -1;
					messageButton.dispose();
					messageButton = null;
				}

				if (retryPopup != null) {
					Sprite3 timer = retryPopup;
					timer.listener = null;
					timer.listenerId = -1;
					retryPopup.dispose();
					retryPopup = null;
				}

				if (tipPopup != null) {
					Sprite3 timer = tipPopup;
					timer.listener = null;
					timer.listenerId = -1;
					tipPopup.dispose();
					tipPopup = null;
				}

				Player2.root.scene.sendEvent(18, 0);
			}
		}

		if (!handled) {
			handled = super.handleEvent(widget, evt, code);
		}

		return handled;
	}

	/**
	 * Unhooks both HUD timers and rewinds them without restarting.
	 */
	public final void stopHudTimers() {
		for (int i = 0; i < 2; i++) {
			Sprite3 timer = hudTimers[i];
			timer.listener = null;
			timer.listenerId = -1;
			hudTimers[i].rewind();
		}
	}

	private void loadKeyTable() {
		scale = 255;
		keyBuffer.copyFrom(Player2.fromString("0@1abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9 "));

		frameIndices[7] = 0;
		frameIndices[8] = 1;
		frameIndices[9] = 3;
		frameIndices[10] = 7;
		frameIndices[11] = 11;
		frameIndices[12] = 15;
		frameIndices[13] = 19;
		frameIndices[14] = 23;
		frameIndices[15] = 28;
		frameIndices[16] = 32;
		frameIndices[17] = 37;
		frameIndices[18] = 37;
		frameIndices[19] = 38;
	}

	/**
	 * Requests resource nodes 1 and 13 to 17, builds the game, stats, AI tables, music and replay
	 * objects, and seeds the root counter from the clock.
	 */
	private void initModels() {
		resources.getChild(1, false);

		resources.getChild(13, false);

		resources.getChild(15, false);

		resources.getChild(14, false);

		resources.getChild(16, false);

		resources.getChild(17, false);

		game = new Player2(27);

		stats = new Player2(36);

		aiTables = new Player2(26);
		aiTables.loadTables();

		music = new Sprite3(7);

		replayIndex = new Player2(13);

		int seed = (int) System.currentTimeMillis();
		Player2.root.counter = seed;

		Player2 settings = Player2.getMenuObject();
		if (!settings.active) {
			settings.active = true;
		}
	}

	/**
	 * Puts the input into the label; a single-line label wider than the room left beside the caret
	 * is widened and scrolled into view, while a multi-line label sizes this scene to it.
	 */
	public final void updateText() {
		NullTermBytes text = new NullTermBytes(inputBuffer);
		textLabel.setSequence(text);

		short inset = 0;
		if (rootWidget != null) {
			inset = rootWidget.width;
		}

		if (!textLabel.animated) {
			textLabel.measureText(false);

			short room = (short) (width - inset);
			if (textLabel.lineWidths[0] >= room || textLabel.width > room) {
				Widget view = textLabel;
				short right = textLabel.lineWidths[0];
				short newWidth = room;
				if (right > room) {
					newWidth = right;
				}
				view.setSize(newWidth, textLabel.height);
				scrollTo(textLabel, true);
				return;
			}
		} else {
			setSize((short) (textLabel.width + inset), textLabel.height);
		}
	}

	/**
	 * Opens screen id: a pending selectedIndex replaces id and is cleared. Cases either build a
	 * MenuScreen pushed at the end with this scene as owner, recurse into another id, or defer
	 * through frameCount and restartFlag for tick's next pass.
	 */
	public final void openScreen(int id) {
		MenuScreen screen = null;
		Player2.root.scene.setFocus(this);
		if (selectedIndex != 0) {
			id = selectedIndex;
			selectedIndex = 0;
		}
		switch (id) {
		case 1:
			Player2.popFocus(id);
			break;

		case 26:
			screen = new MenuScreen(26);
			break;
		case 28:
			screen = new MenuScreen(false, 11);
			break;
		case 29:
			screen = new MenuScreen(20);
			break;
		case 30:
			screen = new MenuScreen(true, 11);
			break;
		case 31:
			screen = new MenuScreen(14, 15, 27, 0, 26, 1, false, 0, 0, 0, 28);
			break;
		case 32:
			screen = new MenuScreen(10, 11, 29, 5, 26, 1, true, 1, 25, 0, 28);
			break;
		case 34:
			screen = new MenuScreen(27);
			break;
		case 35:
			music.stopMusic();
			Player2.root.scene.resources.releaseSlot(3);
			// Music stays off for a match that is not finished.
			if (!game.game.finished) {
				music.muted = true;
			}
			resources.releaseSlot(12);
			resources.releaseSlot(18);
			screen = new MenuScreen(43, 3);
			break;
		case 36:
			paused = true;
			openScreen(83);
			break;

		case 37:
			screen = new MenuScreen(2);
			break;
		case 38:
			// The two screens are opened and closed at once before screen 39 opens.
			openScreenPair(42);
			openScreenPair(49);
			openScreen(39);
			break;
		case 39:
			screen = new MenuScreen(10);
			break;
		case 40:
			resources.releaseSlot(12);
			resources.releaseSlot(18);
			screen = new MenuScreen(12);
			break;

		case 42:
			screen = new MenuScreen(14);
			break;
		case 44:
			screen = new MenuScreen(21, 23, 29, 5, 26, 1, true, 1, 81, 0, 28);
			break;
		case 45:
			screen = new MenuScreen(21, 22, 27, 0, 26, 1, false, 0, 0, 0, 28);
			break;
		case 47:
			enabled = false;
			screen = new MenuScreen(18);
			break;
		case 49:
			screen = new MenuScreen(4);
			break;
		case 50:
			screen = new MenuScreen(17);
			break;
		case 51:
			Player2.clearChanged();
			screen = new MenuScreen(0);
			break;
		case 52:
		case 53: {
			boolean flag;
			if (id == 53) {
				flag = true;
			} else {
				flag = false;
			}
			screen = new MenuScreen(flag, 24);
			break;
		}
		case 54:
			options.position = 1;
			screen = new MenuScreen(22);
			break;

		case 55:
			screen = new MenuScreen((byte) 1, 7);
			break;
		case 56:
			screen = new MenuScreen((byte) 3, 7);
			break;
		case 57:
			screen = new MenuScreen((byte) 0, 7);
			break;
		case 58:
			screen = new MenuScreen((byte) 2, 7);
			break;
		case 60:
			screen = new MenuScreen(16, 17, 29, 5, 26, 1, true, 1, 6, 0, 28);
			break;
		case 62:
			openScreen(83);
			break;

		case 70:
			// Falls through to 68 with confirm cleared; normal matches use screen type 13,
			// tournaments and tutorials type 8.
			confirm = false;
		case 68:
			if (!game.game.isTournament() && !game.game.isTutorial()) {
				screen = new MenuScreen(confirm, 13);
			} else {
				screen = new MenuScreen(confirm, 8);
			}
			break;

		case 69:
			// Deferred open: tick phase 0 sees restartFlag, moves to phase 3, and stopAll opens
			// frameCount, here screen 68 with confirm set.
			frameCount = 68;
			confirm = true;
			restartFlag = true;
			phase = 0;
			activate();
			break;

		case 71: {
			int hasProfile;
			if (options.pinState != 0) {
				hasProfile = 1;
			} else {
				hasProfile = 0;
			}
			screen = new MenuScreen(27, 20, 29, 5, 28, 25, true, 126, 125, hasProfile, 28);
			break;
		}
		case 72:
			screen = new MenuScreen(19);
			break;
		case 73:
			screen = new MenuScreen(15);
			break;
		case 78: {
			GameState2 match = game.game;
			int ready;
			if (!match.isPractice() && !match.isTournament() && !match.isTutorial()) {
				ready = 0;
			} else {
				ready = 1;
			}
			screen = new MenuScreen(ready, 1);
			break;
		}
		case 81: {
			SimsBowling app = Player2.app;
			boolean opened;
			// Only more-games modes 2 and 3 may hand a link to the platform, and only when the app
			// property enables browser launch and a link is set.
			if (app.getMoreGamesMode() != 2 && app.getMoreGamesMode() != 3) {
				opened = false;
			} else {
				String url = app.getAppProperty("MoreGames_WAP_URI");
				boolean launched = false;
				String enabledFlag = app.getAppProperty("Browser-Launch-Enabled");
				if (enabledFlag != null && enabledFlag.equals("1") && url != null) {
					try {
						app.platformRequested = true;
						app.platformUrl = url;
						app.exitGame();
						launched = true;
					} catch (Throwable t) {
					}
				}
				opened = launched;
			}
			// With nothing launched and frameIndex 3 the fallback is screen 45; otherwise screen
			// 42 opens.
			if (!opened && frameIndex == 3) {
				openScreen(45);
				break;
			}
			openScreen(42);
			break;
		}
		// 82 to 90 defer screens 34, 35, 38, 42, 50, 47 and 56 through the same tick path.
		case 82:
			frameCount = 34;
			restartFlag = true;
			phase = 0;
			activate();
			break;
		case 83:
			frameCount = 35;
			restartFlag = true;
			phase = 0;
			activate();
			break;
		case 84:
			frameCount = 38;
			restartFlag = true;
			phase = 0;
			activate();
			break;
		case 85:
			frameCount = 42;
			restartFlag = true;
			phase = 0;
			activate();
			break;

		case 87:
			frameCount = 50;
			restartFlag = true;
			phase = 0;
			activate();
			break;

		case 88:
			frameCount = 47;
			restartFlag = true;
			phase = 0;
			activate();
			break;

		case 90:
			frameCount = 56;
			restartFlag = true;
			phase = 0;
			activate();
			break;

		case 92:
			frameCount = 47;
			stopAll();
			break;
		case 98:
			// The first match with options.active shows screen 78 once; later calls go on to 62.
			if (options.active && !options.ready) {
				options.ready = true;
				openScreen(78);
				break;
			}
			openScreen(62);
			break;
		case 101:
			options.position = 0;
			options.count = 0;
			screen = new MenuScreen(6);
			break;
		case 102:
			options.position = 0;
			options.count = 2;
			screen = new MenuScreen(6);
			break;
		case 103:
			options.position = 0;
			options.count = 1;
			screen = new MenuScreen(6);
			break;
		case 105:
			Player2.clearChanged();
			game.index = 3;
			game.position = 0;
			game.startMatch();
			openScreen(98);
			break;
		case 106:
			Player2.clearChanged();
			openScreen(1);
			break;
		case 107:
			if (saveData.hasSave()) {
				screen = new MenuScreen(12, 13, 29, 5, 26, 1, true, 1, 95, 0, 28);
				break;
			}
			openScreen(85);
			break;
		case 108:
			// An empty player name clears the options and opens name entry (30); otherwise 124
			// continues.
			if (options.name.contentEquals(Player2.fromString(""))) {
				options.clear();
				openScreen(30);
				break;
			}
			openScreen(124);
			break;
		case 109:
			if (saveData.hasSave()) {
				openScreen(98);
				break;
			}
			openScreen(111);
			break;
		case 111:
			game.setupMatch();
			game.startMatch();
			openScreen(98);
			break;
		// Leaving a match that can be continued (107's yes): it is saved, then the main menu.
		case 95:
			saveData.save(true);
			openScreen(85);
			break;
		case 124:
			if (options.active) {
				openScreen(58);
				break;
			}
			openScreen(109);
			break;
		// The title's buttons: sound on or off, then the main menu.
		case 125:
		case 126:
			options.setSoundOn(id == 125);
			saveData.saveOptions();
			openScreen(85);
			break;
		default:
			break;
		}
		if (screen != null) {
			screen.setOwner(this);
			Player2.pushFocus((byte) 2, screen, -2);
		}
	}

	/**
	 * Plays the timer again from the start without changing its listener.
	 */
	public final void restartHudTimer(byte index) {
		Sprite3 timer = hudTimers[index];
		timer.rewind();
		timer.play();
	}

	public final void applyPalette() {
		int theme = Player2.root.scene.game.themeIndex();
		// themeIndex must be between 0 and 3, because palettes holds four.
		themedPicture.setPalette(palettes[theme]);
		stage.setPalette(palettes[theme]);
	}

	/**
	 * Delivers the event to the root's focused widget, only while this scene's running is true.
	 */
	public final void sendEvent(int evt, int code) {
		if (running) {
			Widget focus = Player2.root.scene.rootWidget;
			focus.dispatchEvent(focus, evt, code);
		}
	}

	/**
	 * In digit mode key code 7 gives "0" through 16 giving "9"; otherwise the byte at frameIndex,
	 * raised to upper case by offset while paused.
	 */
	private byte nextKeyChar() {
		if (running) {
			return (byte) (48 + (selectedIndex - 7));
		}

		byte ch = keyBuffer.bytes[frameIndex];

		byte result = ch;
		if (paused) {
			int letter = ch - 97;
			if (letter >= 0 && letter <= 26) {
				result = (byte) (65 + letter);
			}
		}

		return result;
	}

	/**
	 * Only samples after the track's position and up to its index are shown; stream 0 places the
	 * ball and streams 1 to 10 the pins.
	 */
	public final void showSample(int sample) {
		Player2 track = Player2.root.scene.game.actor.body;
		if (sample > track.position && sample <= track.index) {
			SceneNode node = samplePosition;
			SceneNode angles = sampleAngles;
			track.fillNodes((byte) 0, sample, node, angles);
			ballModel.placeMarker(node);
			ballModel.aimMarker(angles);

			for (int i = 0; i < 10; i++) {
				track.fillNodes((byte) (i + 1), sample, node, angles);
				Player2 pin = pins[i];
				pin.placeMarker(node);
				pin.aimMarker(angles);
			}
		}
	}

	/**
	 * Clears any held key and maps key index to c in the remap table.
	 */
	private void setKeyMap(int index, int c) {
		pendingKey = 0;
		rect[index] = (short) c;
	}

	/**
	 * Opens a screen, then takes the new top of the focus stack out of the menus and closes it.
	 */
	private void openScreenPair(int id) {
		openScreen(id);
		removeFromMenus(pendingTask);
		pendingTask.close();
	}

	/**
	 * Builds the text for textId, filling scores or player labels into the template for ids 278 to
	 * 288, then sets it on the label chosen by index 0, 1, 2, 4, 5 or 6.
	 */
	public final void setLabelText(int index, int textId) {
		BowlingScene root = Player2.root.scene;
		SceneNode node = root.resources.getChild(43, true);
		Player2 player = getHumanPlayer();
		GameState2 match = root.game.game;
		NullTermBytes text = new NullTermBytes(Player2.fromString(""));
		Player2 local = root.game.currentPlayer();
		NullTermBytes template = (NullTermBytes) node.getObject(textId);
		switch (textId) {
		case 278:
		case 281:
			Player2.replacePlaceholder(text, template, new NullTermBytes(player.game.current));
			break;
		case 280: {
			Player2 other;
			// Text 280 shows the score of whichever side getHumanPlayer did not return.
			if (player == local) {
				other = match.opponent();
			} else {
				other = local;
			}
			Player2.replacePlaceholder(text, template, new NullTermBytes(other.game.current));
			break;
		}
		case 283:
			text.append(match.players[1].label().bytes);
			text.append(template.bytes);
			break;
		case 286:
			text.append(player.label().bytes);
			text.append(template.bytes);
			break;
		case 288:
			text.append(template.bytes);
			text.append(match.players[1].label().bytes);
			text.append(((NullTermBytes) node.getObject(289)).bytes);
			break;
		default:
			text.append(template.bytes);
			break;
		}
		Animation label = null;
		switch (index) {
		case 0:
			label = scoreLabel;
			break;
		case 1:
			label = otherScoreLabel;
			break;
		case 2:
			label = textLabel;
			break;
		case 4:
			label = shadow;
			break;
		case 5:
			label = aimGuide;
			break;
		case 6:
			label = promptLabel;
			break;
		default:
			break;
		}
		label.setSequence(new NullTermBytes(text));
	}

	/**
	 * Moves the caret by delta bytes and places the cursor widget: the byte offset becomes a
	 * column and row, the text before it is measured on that line, and the cursor is centred on
	 * that point or set just before it at line end, clamped to the label's width.
	 */
	public final void moveCaret(int delta) {
		frameCount += delta;
		boolean visible = confirm;
		if (rootWidget != null) {
			timeLeft = 800;
			rootWidget.setVisible(visible);
		}
		Animation text = textLabel;
		int position = frameCount;
		short[] cell;
		if (!text.animated) {
			// Single-line text keeps every position on row 0.
			cell = Player2.makeShortPair((short) position, (short) 0);
		} else {
			short row;
			// The caret row is the last line whose start is at or before the position. A position
			// past the last line is clamped to the last row.
			for (row = 0; row < text.lineCount && position >= text.frameOffsets[row + 1]; row++) {
			}
			if (row == text.lineCount) {
				row--;
			}
			cell = Player2.makeShortPair((short) (position - text.frameOffsets[row]), row);
		}
		short[] caret = Player2.toPair(cell);
		Animation source = textLabel;
		short caretLine = caret[1];
		NullTermBytes lineText;
		if (!source.animated) {
			lineText = source.sequence;
		} else {
			lineText = new NullTermBytes(source.sequence, source.frameOffsets[caretLine], source.frameOffsets[caretLine + 1] - source.frameOffsets[caretLine]);
		}
		NullTermBytes copy = new NullTermBytes(lineText);
		int lineWidth = textLabel.renderer.measure(copy, 0, Player2.lengthOf(copy.bytes), false);
		int caretX = textLabel.renderer.measure(copy, 0, caret[0], false);
		int x = caretX;
		short align = Player2.alignOffset(textLabel.mode, textLabel.width, (short) lineWidth);
		if (rootWidget != null) {
			// Centring example: caretX 30 with a cursor 5 wide gives x = 30 - 3 = 27.
			if (caretX >= lineWidth) {
				x = caretX - rootWidget.width;
			} else if (caretX >= 0) {
				x = caretX - (rootWidget.width + 1) / 2;
			}
			Widget cursorWidget = rootWidget;
			int left = x + align;
			int limit;
			if (left < (limit = textLabel.width)) {
				limit = left;
			}
			cursorWidget.setPosition((short) limit, (short) (caret[1] * textLabel.renderer.fontHeight()));
			scrollTo(rootWidget, true);
		}
	}

	/**
	 * When resource node 0 is loaded, init attaches its background and sets its content visible to
	 * clear, while a false init detaches both. Returns true only for init with the node loaded.
	 */
	private boolean advanceQueue(boolean init, boolean clear) {
		SceneNode node = resources.getChild(0, true);

		boolean newPop = node.isLoaded();
		if (newPop) {
			Widget bg = (Sprite) node.getObject(0);
			Widget content = (Animation) node.getObject(1);
			if (init) {
				if (bg.parent != this) {
					bg.setParent(this);
					content.setVisible(clear);
				}
			} else {
				bg.setParent(null);
				content.setVisible(false);
			}
		}
		if (init && newPop) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Acts only on a change. Gaining focus releases any held key; in state 1 a type 3 screen on
	 * top may then save or move on.
	 */
	public final void setActive(boolean v) {
		if (focused != v) {
			focused = v;
			if (v) {
				postKey(pendingKey, true);
				if (state != 1) {
					return;
				}
				MenuScreen screen = (MenuScreen) pendingTask;
				if (screen != null) {
					if (screen.type != 3) {
						return;
					}
					BowlingScene world = Player2.root.scene;
					// When focusKind is 0 and the game is finished, it saves and refreshes. If the
					// game is not finished, it jumps to 88. A non-zero focusKind does nothing.
					boolean focusChanging = world.focusKind != 0;
					if (!focusChanging) {
						if (world.game.game.finished) {
							world.saveData.save(false);
							screen.refresh();
							return;
						}
						screen.goTo(88);
					}
				}
			}
		}
	}

	/**
	 * Timer 0 plays once from the start; timer 1 is started, rewound and set to loop.
	 */
	public final void startHudTimer(byte index) {
		hudTimers[index].setListener(this, index);
		hudTimers[index].reset();
		if (index == 0) {
			hudTimers[index].start();
			return;
		}
		hudTimers[index].start();
		hudTimers[index].rewind();
		hudTimers[index].setLoop(-1, 2);
	}

	/**
	 * With confirm set, the options panel gets focus on its first item; otherwise this scene takes
	 * focus.
	 */
	public final void focusOptions() {
		if (confirm) {
			optionsPanel.setSelection(0);
			Player2.root.scene.setFocus(optionsPanel);
			return;
		}
		Player2.root.scene.setFocus(this);
	}

	/**
	 * This maps the language-derived phase to a resources index: 7 gives 0, 3 gives 1, 4 gives 2, 5
	 * gives 3 and 8 gives 4. Any other value returns false and leaves index and screenId
	 * unchanged.
	 */
	public final boolean setPhase(byte phase) {
		switch (phase) {
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
			resources.positionY = -1;
			resources.positionY++;

			if (phase != 7) {
				resources.positionY++;
				if (phase != 3) {
					resources.positionY++;
					if (phase != 4) {
						resources.positionY++;
						if (phase != 5) {
							resources.positionY++;
						}
					}
				}
			}

			// screenId keeps the language code that passed.
			screenId = phase;
			return true;
		default:
			return false;
		}
	}

	/**
	 * State 5 shows the game's pins and state 13 the actor's mask on the lane view; every state
	 * sets confirm.
	 */
	private void resume() {
		byte state = this.state;
		if (state != 13) {
			if (state != 5) {
				confirm = true;
				return;
			}
			confirm = true;
			overlayScene.setPinStanding(Player2.root.scene.game.displayPins());
			return;
		}
		confirm = true;
		overlayScene.setPinStanding(Player2.root.scene.game.actor.buildMask());
	}

	/**
	 * Attaches the loading node without showing its content; see advanceQueue.
	 */
	public final boolean tryStart(boolean popup) {
		return advanceQueue(popup, false);
	}

	/**
	 * Creates the lane view on first use and returns the same one afterwards.
	 */
	public final BowlingScene getOverlay() {
		if (overlayScene == null) {
			overlayScene = new BowlingScene(6);
		}
		return overlayScene;
	}

	/**
	 * Restores a text field: cursor widget and label, then length limit, case, restart and digit
	 * flags in that order; the cursor is reattached to this scene, shown per confirm and moved to
	 * the caret.
	 */
	private void loadState(SceneNode node) {
		super.readState(node);
		rootWidget = (Widget) node.readValue((byte) -57, true, false);
		textLabel = (Animation) node.readValue((byte) 20, true, false);
		inputBuffer.copyFrom(textLabel.sequence);
		textLabel.setParent(this);

		scale = node.readShort();
		paused = node.readBoolean();
		restartFlag = node.readBoolean();
		running = node.readBoolean();

		Widget cursorWidget = rootWidget;
		if (rootWidget != null) {
			rootWidget.setParent(null);
			rootWidget = null;
		}
		rootWidget = cursorWidget;
		if (rootWidget != null) {
			rootWidget.setParent(this);
			rootWidget.setVisible(confirm);
			moveCaret(0);
		}
		needsLayout = true;
	}

	/**
	 * Maps a world node to screen coordinates. In mode 9 a flat map scales x and depth by 195 over
	 * fixed spans; otherwise a perspective table gives each 2.0-deep row a y and four x columns,
	 * and the point is blended between rows and columns.
	 */
	public final short[] projectPoint(SceneNode node) {
		short[] result = new short[2];
		short y;
		short x;
		if (getMode() != 9) {
			short[] nearStart = new short[2];
			short[] nearEnd = new short[2];
			short[] farStart = new short[2];
			short[] farEnd = new short[2];
			int depth = node.depth;
			if (depth < 0) {
				depth = -depth;
			}
			// row is the whole part of depth / 131072; depth 196608 gives row 1 and base 5.
			int row = (int) (((long) depth << 16) / 131072) >> 16 << 16 >> 16;
			int base = row * 5;
			int blend;
			// Negative positionX blends between columns 1 and 2 over 14811; above 69075 between
			// columns 3 and 4; between them, columns 2 and 3 over 69075.
			if (node.positionX < 0) {
				Player2.copy2(Player2.makeShortPair((short) frameIndices[base + 1], (short) frameIndices[base]), nearStart);
				Player2.copy2(Player2.makeShortPair((short) frameIndices[base + 2], (short) frameIndices[base]), nearEnd);
				Player2.copy2(Player2.makeShortPair((short) frameIndices[base + 5 + 1], (short) frameIndices[base + 5]), farStart);
				Player2.copy2(Player2.makeShortPair((short) frameIndices[base + 5 + 2], (short) frameIndices[base + 5]), farEnd);
				blend = (int) (((long) (14811 + node.positionX) << 16) / 14811);
			} else if (node.positionX > 69075) {
				Player2.copy2(Player2.makeShortPair((short) frameIndices[base + 3], (short) frameIndices[base]), nearStart);
				Player2.copy2(Player2.makeShortPair((short) frameIndices[base + 4], (short) frameIndices[base]), nearEnd);
				Player2.copy2(Player2.makeShortPair((short) frameIndices[base + 5 + 3], (short) frameIndices[base + 5]), farStart);
				Player2.copy2(Player2.makeShortPair((short) frameIndices[base + 5 + 4], (short) frameIndices[base + 5]), farEnd);
				blend = (int) (((long) (node.positionX - 69075) << 16) / 14811);
			} else {
				Player2.copy2(Player2.makeShortPair((short) frameIndices[base + 2], (short) frameIndices[base]), nearStart);
				Player2.copy2(Player2.makeShortPair((short) frameIndices[base + 3], (short) frameIndices[base]), nearEnd);
				Player2.copy2(Player2.makeShortPair((short) frameIndices[base + 5 + 2], (short) frameIndices[base + 5]), farStart);
				Player2.copy2(Player2.makeShortPair((short) frameIndices[base + 5 + 3], (short) frameIndices[base + 5]), farEnd);
				blend = (int) (((long) node.positionX << 16) / 69075);
			}
			int step = 2 * row;
			// t is the 16.16 fraction into the row: depth 196608 at row 1 gives (196608 - 131072)
			// / 131072, so 32768.
			int t = (int) (((long) (depth - (step << 16)) << 16) / 131072);
			int right = nearEnd[0] - (t * (nearEnd[0] - farEnd[0]) >> 16);
			// y is interpolated from the near row's y toward the far row's y, then shifted down by
			// 97. The skew boundary in laneSkew uses the same 97.
			y = (short) (t * (farStart[1] - nearStart[1]) + (nearStart[1] + 97 << 16) >> 16);
			int left = nearStart[0] - (t * (nearStart[0] - farStart[0]) >> 16);
			// x blends left to right by the column fraction, adds the lane skew at y and moves
			// left by 96.
			x = (short) (blend * (right - left) + (left + laneSkew(y) - 96 << 16) >> 16);
		} else {
			// Map view: y counts upward from 247 as depth goes below -1171749, and x starts at 40.
			int d = -node.depth - 1171749;
			x = (short) (40 + ((int) (((long) (node.positionX * 195) << 16) / 83886) >> 16));
			y = (short) (247 - ((int) (((long) (d * 195) << 16) / 83678) >> 16));
		}
		Player2.copy2(Player2.makeShortPair(x, y), result);
		return result;
	}

	/**
	 * Text fields (state 0) restore their own fields through loadState; other states use the
	 * superclass.
	 */
	public final void readState(SceneNode n) {
		if (state != 0) {
			super.readState(n);
		} else {
			loadState(n);
		}
	}

	public boolean loading;
	public Player2 config;
}
