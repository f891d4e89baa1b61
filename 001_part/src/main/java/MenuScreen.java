/**
 * A screen of the game, pushed by BowlingScene.openScreen. The last constructor argument is the
 * kind: 28 a dialog (title, text, soft keys, buttons), 12 the language choice, 3 the in-game
 * screen; the other kinds are the menus (issue 4) and the match (issue 5).
 * The screen bundle (22 + kind % 20, or the one given) holds in slot 0 the layout: a Sprite with
 * the title, text, left and right soft key labels, also in slots 1 to 4. Texts come from bank 12.
 */
public class MenuScreen extends FocusNode {
	/** Languages in the order of the choice: de, en, es, fr, it (BowlingScene.setPhase codes). */
	private static final byte[] LANGUAGES = { 7, 3, 4, 5, 8 };

	public byte type;
	public BowlingScene owner;
	public int bundleId;
	public int[] args;
	public boolean flag;
	public int choices;
	public SceneNode bundle;

	public MenuScreen(int kind) {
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
		bundleId = kind == 3 ? value : 22 + kind % 20;
		args = new int[] { value };
		choices = kind == 12 ? LANGUAGES.length : 1;
	}

	/** Dialog: text ids of title, text and soft keys, the soft keys' codes, and where its buttons lead. */
	public MenuScreen(int title, int text, int leftLabel, int leftKey, int rightLabel, int rightKey, boolean two,
			int second, int next, int value, int kind) {
		this(kind);
		args = new int[] { title, text, leftLabel, rightLabel, leftKey, rightKey, second, next, value };
		choices = two ? 2 : 1;
	}

	/** Shows the screen over the owner (the scene) with its layout and texts. */
	public final void setOwner(BowlingScene owner) {
		this.owner = owner;
		bundle = owner.timeline.getChild(bundleId, false);
		owner.timeline.depth = bundleId;
		if (type == 3) {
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
		}
		showChoice();
	}

	private void setLabel(int slot, int textId) {
		NullTermBytes text = (NullTermBytes) owner.timeline.getChild(12, false).getObject(textId);
		((Animation) bundle.getObject(slot)).setSequence(new NullTermBytes(text));
	}

	/** The focused choice: a dialog's button is its soft key label, a language is shown as the text. */
	private void showChoice() {
		if (type == 28) {
			Player2.root.scene.setFocus((Widget) bundle.getObject(3 + selection));
		} else if (type == 12) {
			setLabel(2, 16 + selection);
		}
	}

	/** Arrows move the focus between the choices (a held key repeats through -120); 5 selects, 6 goes back. */
	public boolean handleEvent(Widget w, int evt, int code) {
		if (super.handleEvent(w, evt, code)) {
			return true;
		}
		if (evt != -120 || type != 28 && type != 12) {
			return false;
		}
		if (code >= 1 && code <= 4) {
			selection = (selection + (code == 1 || code == 3 ? choices - 1 : 1)) % choices;
			showChoice();
			return true;
		}
		if (code == 5) {
			if (type == 12) {
				owner.setPhase(LANGUAGES[selection]);
				// The choice closes this screen; its bundle and the text bank reload in the language.
				Player2.popFocus(1);
				owner.timeline.releaseSlot(bundleId);
				owner.timeline.releaseSlot(12);
				owner.openScreen(71);
			} else {
				owner.openScreen(selection == 0 ? args[7] : args[6]);
			}
			return true;
		}
		if (code == 6 && type == 28) {
			// The right soft key code 25 (the title's) is the game's exit; else it is a screen id.
			if (args[5] == 25) {
				dispatchEvent(this, -110, 0);
			} else {
				owner.openScreen(args[5]);
			}
			return true;
		}
		return false;
	}

	public final void refresh() {
		repaintArea();
	}

	public final void goTo(int id) {
		owner.openScreen(id);
	}
}
