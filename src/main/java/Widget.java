/**
 * Base node of a tree whose parents are Sprite objects, each node with a position relative to its
 * parent, a size and a visible flag. The geometry setters mark the old area dirty on
 * Player2.sharedSprite, change the fields, call onBoundsChanged and mark the new area, so both
 * places get redrawn. A widget counts as shown only while its chain of parents ends at
 * Player2.root.scene, and setParent uses this to pair repaints with onActivation. Events climb
 * from a widget through its parents. applyProperty moves position, size and visibility to and from
 * an Element's slots.
 */
public abstract class Widget extends Element {
	public Widget sibling;
	public boolean visible;
	public short posX;
	public short width;
	public Sprite parent;
	public short height;
	public short posY;

	public Widget() {
		super(2);
		visible = true;
	}

	public final void setParent(Sprite newParent) {
		Sprite oldParent = this.parent;
		if (oldParent != null) {
			// Repaints and deactivates before removal, while the chain still reaches the scene;
			// after removal repaintArea would mark nothing.
			if (isShown()) {
				repaintArea();
				onActivation(false);
			}
			oldParent.removeChild(this);
		}
		this.parent = newParent;
		if (newParent != null) {
			newParent.addChild(this);
			if (isShown()) {
				repaintArea();
				onActivation(true);
			}
		}
	}

	public Widget asWidget() {
		return this;
	}

	public final boolean isInside(Widget testTarget) {
		for (; testTarget != null; testTarget = testTarget.parent) {
			if (testTarget == this)
				return true;
		}

		return false;
	}

	public final void dispatchEvent(Widget target, int event, int code) {
		Widget current = this;
		do {
			// At each level handleKey runs before handleEvent, and the first true stops the climb,
			// so a parent sees the event only if nothing below took it.
			if (current.handleKey(target, event, code))
				return;
			if (current.handleEvent(target, event, code))
				return;
		} while ((current = current.parent) != null);
	}

	public boolean handleKey(Widget target, int event, int code) {
		return false;
	}

	public boolean handleEvent(Widget target, int event, int code) {
		return false;
	}

	public final void setBounds(short posX, short posY, short width, short height) {
		repaintArea();
		this.posX = posX;
		this.posY = posY;
		this.width = width;
		this.height = height;
		onBoundsChanged();
		repaintArea();
	}

	public final void setPosition(short posX, short posY) {
		repaintArea();
		this.posX = posX;
		this.posY = posY;
		onBoundsChanged();
		repaintArea();
	}

	public final short getScreenY() {
		Sprite parent = this.parent;
		if (parent != null) {
			// Adds the parent's screen position and subtracts its origin. For example, posY 10
			// under a parent at 50 with originY 20 gives 40.
			return (short) (posY + parent.getScreenY() - parent.originY);
		} else {
			return posY;
		}
	}

	public final short getScreenX() {
		Sprite parent = this.parent;
		if (parent != null) {
			return (short) (posX + parent.getScreenX() - parent.originX);
		} else {
			return posX;
		}
	}

	public final void setSize(short width, short height) {
		repaintArea();
		this.width = width;
		this.height = height;
		onBoundsChanged();
		repaintArea();
	}

	public final void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			onStateChanged();
			repaintArea();
		}
	}

	public final boolean isShown() {
		Widget node = this;
		Widget root;
		do {
			root = node;
		} while ((node = node.parent) != null);
		if (root == Player2.root.scene) {
			return true;
		} else {
			return false;
		}
	}

	public void onActivation(boolean active) {
		// When the scene's rootWidget is deactivated, focus goes back to the scene.
		if (!active && Player2.root.scene.rootWidget == this)
			Player2.root.scene.setFocus(Player2.root.scene);
	}

	public final void repaintArea() {
		Sprite2 screen = Player2.sharedSprite;
		short x0 = posX;
		short y0 = posY;
		short w0 = width;
		short h0 = height;
		Sprite p;
		if ((p = parent) != null) {
			Widget top = this;
			short dx = 0;
			short dy = 0;
			// A hidden ancestor or a chain that does not end at the scene means nothing is marked.
			// dx and dy sum each ancestor's position minus its origin, turning posX and posY into
			// screen coordinates.
			for (; p != null; p = p.parent) {
				if (!p.visible)
					return;
				dx = (short) (dx + p.posX - p.originX);
				dy = (short) (dy + p.posY - p.originY);
				top = p;
			}

			if (Player2.root.scene != top)
				return;
			short x = (short) (x0 + dx);
			short y = (short) (y0 + dy);
			// px and py are the parent's screen corner, and the area is clipped to the parent
			// only. For example, a parent right edge of 130 cuts x 120 with width 20 down to width
			// 10.
			short px = (short) (dx + parent.originX);
			short py = (short) (dy + parent.originY);
			int parentRight = px + parent.width;
			int right = x + w0;
			int parentBottom = py + parent.height;
			int bottom = y + h0;
			if (px > x)
				x = px;
			if (py > y)
				y = py;
			if (parentRight < right)
				right = parentRight;
			if (parentBottom < bottom)
				bottom = parentBottom;
			screen.markDirty(x, y, (short) (right - x), (short) (bottom - y));
		} else if (this == Player2.root.scene) {
			screen.markDirty(x0, y0, w0, h0);
		}
	}

	public void onStateChanged() {
	}

	public void onBoundsChanged() {
	}

	public final short[] getPosition() {
		return Player2.makeShortPair(posX, posY);
	}

	public final short[] getBounds() {
		return Player2.makeShortQuad(posX, posY, width, height);
	}

	public void readState(SceneNode reader) {
		posX = reader.readShort();
		posY = reader.readShort();
		width = reader.readShort();
		height = reader.readShort();
		// Reads x, y, width and height, then bit 0 of one byte as visibility.
		visible = (reader.readByte() & 1) != 0;
	}

	public abstract void paint(Sprite2 g);

	public void applyProperty(int key, boolean write, Element element) {
		if (write) {
			short w = 0;
			short h = 0;
			// Keys 1 to 3 take a pair from slots 0 and 1, adding slots 4 and 5 when hasOffset is
			// set.
			if (key == 1 || key == 2 || key == 3) {
				int[] slots = element.slots;
				if (element.hasOffset != 0)
					w = (short) (slots[0] + slots[4]);
				else
					w = (short) slots[0];
				if (element.hasOffset != 0)
					h = (short) (slots[1] + slots[5]);
				else
					h = (short) slots[1];
			}
			switch (key) {
			case 1:
				setPosition(w, h);
				return;

			case 2:
				setSize(w, h);
				return;

			case 3:
				// Resizes about the current centre. For example, posX 10 with width 40 and a new w
				// of 20 gives x 20.
				setBounds((short) (posX + (width >> 1) - (w >> 1)), (short) (posY + (height >> 1) - (h >> 1)), w, h);
				return;

			case 4:
				short rect[] = element.getRect();
				setBounds(rect[0], rect[1], rect[2], rect[3]);
				return;

			case 5:
				int[] slots = element.slots;
				int flag;
				if (element.hasOffset != 0)
					flag = slots[0] + slots[4];
				else
					flag = slots[0];
				setVisible((flag & 1) != 0);
				return;
			}
		} else {
			switch (key) {
			case 1:
				element.slots[4] = posX;
				element.slots[5] = posY;
				return;

			case 2:
			// Keys 2 and 3 both report the size.
			case 3:
				element.slots[4] = width;
				element.slots[5] = height;
				return;

			case 4:
				element.storeRect(posX, posY, width, height);
				return;

			case 5:
				int[] slots = element.slots;
				int flag;
				if (visible)
					flag = 1;
				else
					flag = 0;
				slots[4] = flag;
				return;
			}
		}
		// Only keys that no case above handles reach here.
		super.applyProperty(key, write, element);
	}
}
