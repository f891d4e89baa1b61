import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen. Key presses and releases go to the MIDlet's command queue; paint draws the
 * scene into the renderer's dirty rectangles. Game keys: 1 up, 2 down, 3 left, 4 right, 5 select,
 * 7 to 16 the digits 0 to 9, 17 '*', 18 '#', 20 left soft key, 22 right soft key, 23 clear.
 */
public final class BowlingCanvas extends Canvas {
	public int lastTime;

	public BowlingCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * Digits, '*' and '#' are matched by character first, then the soft and clear keys by raw
	 * code, and only then the platform's game actions. An unknown key maps to 0.
	 */
	public final int toGameKey(int keyCode) {
		if (keyCode >= '0' && keyCode <= '9') {
			return 7 + keyCode - '0';
		}
		switch (keyCode) {
		case '*':
			return 17;
		case '#':
			return 18;
		case -6:
			return 20;
		case -7:
			return 22;
		case -8:
			return 23;
		default:
			break;
		}
		int action = 0;
		try {
			// getGameAction throws for a code that is not a valid key. Such a code keeps action 0
			// and maps to 0.
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 3;
		case RIGHT:
			return 4;
		case FIRE:
			return 5;
		default:
			return 0;
		}
	}

	protected final void keyPressed(int keyCode) {
		Player2.app.enqueueCommand(keyCode, 0);
	}

	protected final void keyReleased(int keyCode) {
		Player2.app.enqueueCommand(keyCode, 1);
	}

	protected final void showNotify() {
		Player2.app.resumePending = true;
	}

	protected final void paint(Graphics g) {
		synchronized (Player2.lock) {
			ClipRenderer r = (ClipRenderer) Player2.sharedSprite;
			BowlingScene scene = Player2.root.scene;
			r.graphics = g;
			// A paint the platform asks for (no dirty rectangle queued) redraws the whole clip.
			if (r.count == 0) {
				r.setClipRect((short) g.getClipX(), (short) g.getClipY(), (short) g.getClipWidth(), (short) g.getClipHeight());
				r.offsetX = 0;
				r.offsetY = 0;
				scene.paint(r);
			}
			for (int i = 0; i < r.count; i++) {
				r.setClipRect(r.rectX[i], r.rectY[i], r.rectW[i], r.rectH[i]);
				r.reset();
				r.offsetX = 0;
				r.offsetY = 0;
				scene.paint(r);
			}
			// Clearing the list means the next paint with nothing queued redraws the whole
			// platform clip.
			r.count = 0;
		}
	}
}
