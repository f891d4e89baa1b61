/*
 * Draws on a MIDP Graphics inside a fixed rectangle given by the inherited clipX, clipY, width and
 * clipHeight. drawRaw shifts coordinates by offsetX and offsetY and fills either a whole box or
 * its edges through clipFill. drawPixels and drawAt copy from another Sprite2's image. reset puts
 * the clip back after those calls have narrowed it. As a Sprite2, it reports one frame the size of
 * its rectangle and no image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipRenderer extends Sprite2 {
	public Graphics graphics;

	private void clipFill(short x, short y, short w, short h) {
		// Clamps each edge of the request to the rectangle. For example, clip x 0 with width 100
		// and a request at x 90 with w 20 give x2 110, which is cut to 100, so the fill is 10
		// wide.
		int right = clipX + width;
		int x2 = x + w;
		int bottom = this.clipY + clipHeight;
		int y2 = y + h;
		if (clipX > x)
			x = clipX;

		if (this.clipY > y)
			y = this.clipY;

		if (right < x2)
			x2 = right;

		if (bottom < y2)
			y2 = bottom;

		Graphics g = this.graphics;
		short clippedW = (short) (x2 - x);
		short clippedH = (short) (y2 - y);
		g.setClip(x, y, clippedW, clippedH);
		this.graphics.fillRect(x, y, clippedW, clippedH);
	}

	public final void drawPixels(Sprite2 source, int x, int y, int srcX, int srcY, int w, int h, byte flip) {
		Image image = source.getImage();
		graphics.setClip(x, y, w, h);
		if (flip != 0) {
			// A flipped copy needs drawRegion, which transforms only the chosen source area.
			graphics.drawRegion(image, srcX, srcY, w, h, flip, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}

		// Drawing the whole image shifted by the source offset puts source point (srcX, srcY) at
		// (x, y), and the clip keeps only the w by h window. For example, srcX 16 at x 40 draws
		// the image at 24.
		graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}

	public ClipRenderer(int[] values) {
		super(values, 0);
	}

	public final void drawRaw(short x, short y, short w, short h, boolean fill, int red, int green, int blue) {
		graphics.setColor(red, green, blue);
		short left = (short) (x + offsetX);
		short top = (short) (y + offsetY);
		if (!fill) {
			// An edge is drawn only if it lies inside the clip on its side, so an outline cut by
			// the clip loses that edge instead of showing a line at the boundary.
			if (this.clipY <= top)
				clipFill(left, top, w, (short) 1);
			if (clipX <= left)
				clipFill(left, top, (short) 1, h);
			if (this.clipY + clipHeight >= top + h)
				clipFill(left, (short) (top + h - 1), w, (short) 1);
			if (clipX + width >= left + w)
				clipFill((short) (left + w - 1), top, (short) 1, h);
		} else {
			clipFill(left, top, w, h);
		}
	}

	public final void reset() {
		graphics.setClip(clipX, clipY, width, clipHeight);
	}

	public final void drawAt(Sprite2 source, int x, int y) {
		Image image = source.getImage();
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void load(byte[] bytes) {
	}

	public final Image getImage() {
		return null;
	}

	public final void renderTo(int frame, Sprite2 target, short x, short y, short w, short h, boolean stretchX, boolean stretchY) {
	}

	public final void renderSimple(int frame, Sprite2 target, short x, short y) {
	}

	public final short frameWidth(int frame) {
		return width;
	}

	public final short frameHeight(int frame) {
		return clipHeight;
	}

	public final int frameCount() {
		return 1;
	}
}
