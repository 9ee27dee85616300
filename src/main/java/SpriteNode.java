/*
 * Places an animated sprite in a chain of parent offsets, using 8.8 fixed-point coordinates, steps
 * its animation and draws it or reports its bounds. The sign of tick picks the mode. A
 * non-negative tick plays the animation sequence that advance steps. A negative tick makes draw
 * and getBounds use animIndex as a direct index into the sheet, or, when that is negative, frame.
 * setAnim resets frame and tick only when the animation changes, so calling it every update does
 * not restart playback.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteNode {

	// Position in 8.8 fixed point.
	int x;
	int y;
	int flags;
	Sprite sheet;
	int animIndex;
	int frame;
	int tick;
	private int[] bounds;
	SpriteNode parent;

	SpriteNode() {
	}

	SpriteNode(final Sprite sheet, final int x, final int y, final SpriteNode parent) {
		// Shifted into 8.8 fixed point, e.g. 10 becomes 2560; draw shifts back by 8.
		this.x = (x << 8);
		this.y = (y << 8);
		this.sheet = sheet;
		this.bounds = new int[4];
		this.parent = parent;
	}

	final void setAnim(final int value) {
		if (value != this.animIndex) {
			this.animIndex = value;
			this.frame = 0;
			this.tick = 0;
		}
	}

	final boolean isAtLastFrame() {
		if (this.animIndex < 0) {
			return true;
		}
		// The frame count is an unsigned byte, so the last frame is count minus one.
		if (this.frame != (this.sheet.animFrameCounts[this.animIndex] & 0xFF) - 1) {
			return false;
		}
		final int duration;
		// A zero duration means the frame is held, so it counts as finished at once; otherwise
		// tick must reach duration minus one, e.g. tick 2 for duration 3.
		if ((duration = this.sheet.getPartAttr(this.animIndex, this.frame)) != 0 && this.tick != duration - 1) {
			return false;
		}
		return true;
	}

	/**
	 * Sums the per-frame durations of animation n, e.g. frames lasting 2, 3 and 0 give 5.
	 */
	final int animLength(final int n) {
		int total = 0;
		for (int frames = this.sheet.animFrameCounts[n] & 0xFF, i = 0; i < frames; ++i) {
			total += this.sheet.getPartAttr(n, i);
		}
		return total;
	}

	final void draw(final Graphics graphics) {
		if (this.sheet == null) {
			return;
		}
		int px = this.x;
		int py = this.y;
		// Parent offsets are added in fixed point before shifting, so their fractions add up
		// before the result is rounded down.
		for (SpriteNode spriteNode = this.parent; spriteNode != null; spriteNode = spriteNode.parent) {
			px += spriteNode.x;
			py += spriteNode.y;
		}
		final int sx = px >> 8;
		final int sy = py >> 8;
		if (this.tick >= 0) {
			this.sheet.drawSequence(graphics, this.animIndex, this.frame, sx, sy, this.flags, 0, 0);
			return;
		}
		if (this.animIndex >= 0) {
			this.sheet.drawPart(graphics, -1, this.animIndex, sx, sy, this.flags);
			return;
		}
		if (this.frame >= 0) {
			this.sheet.drawSequence(graphics, -1, this.frame, sx, sy, this.flags, 0, 0);
		}
	}

	// Position of the n-th empty module of the current frame, or null if there is none.
	final int[] findAnchor(int n) {
		final int[] pos = new int[2];
		pos[0] = this.x >> 8;
		pos[1] = this.y >> 8;
		final Sprite sheet = this.sheet;
		// Frame records take five bytes: byte 0 is the frame id, bytes 2 and 3 are offsets, and
		// byte 4 holds flags.
		final int frameIndex = (sheet.animFrameOffsets[this.animIndex] + this.frame) * 5;
		final int frameId = sheet.animFrameData[frameIndex] & 0xFF;
		// With bit 0 of flags set, x offsets are subtracted, mirroring the layout.
		if ((this.flags & 1) != 0) {
			pos[0] -= sheet.animFrameData[frameIndex + 2];
		} else {
			pos[0] += sheet.animFrameData[frameIndex + 2];
		}
		pos[1] += sheet.animFrameData[frameIndex + 3];
		final int parts = sheet.partCounts[frameId] & 0xFF;
		for (int i = 0; i < parts; ++i) {
			// By precedence this is (offset + i) << 2, so each part takes four bytes.
			final int part = sheet.partOffsets[frameId] + i << 2;
			final int high = sheet.partData[part + 3] & 0xFF;
			// The top two bits of byte 3 extend the module index to ten bits, e.g. 0x40 adds 256.
			final int module = (sheet.partData[part] & 0xFF) | (high & 0xC0) << 2;
			final int width = sheet.frameWidths[module] & 0xFF;
			final int height = sheet.frameHeights[module] & 0xFF;
			// Zero-size modules count as anchors, and n counts down past the earlier ones.
			if (width <= 0 || height <= 0) {
				if (n == 0) {
					if ((this.flags & 1) != 0) {
						pos[0] -= sheet.partData[part + 1];
					} else {
						pos[0] += sheet.partData[part + 1];
					}
					pos[1] += sheet.partData[part + 2];
					return pos;
				}
				--n;
			}
		}
		return null;
	}

	final void advance() {
		if (this.sheet == null) {
			return;
		}
		if (this.tick < 0) {
			return;
		}
		final int duration;
		// A zero duration freezes the current frame.
		if ((duration = this.sheet.getPartAttr(this.animIndex, this.frame)) == 0) {
			return;
		}
		++this.tick;
		if (duration > this.tick) {
			return;
		}
		this.tick = 0;
		++this.frame;
		// Past the last frame, playback loops back to frame 0.
		if (this.frame >= (this.sheet.animFrameCounts[this.animIndex] & 0xFF)) {
			this.frame = 0;
		}
	}

	// Bounding box in 8.8 fixed point.
	final int[] getBounds() {
		if (this.bounds == null) {
			this.bounds = new int[4];
		}
		if (this.sheet != null) {
			if (this.tick >= 0) {
				final Sprite sheet = this.sheet;
				final int frameIndex = (sheet.animFrameOffsets[this.animIndex] + this.frame) * 5;
				final int frameId = sheet.animFrameData[frameIndex] & 0xFF;
				final int offsetX;
				if ((this.flags & 1) != 0) {
					offsetX = sheet.animFrameData[frameIndex + 2];
				} else {
					offsetX = -sheet.animFrameData[frameIndex + 2];
				}
				final int offsetY = -sheet.animFrameData[frameIndex + 3];
				// By precedence this is flags XOR (byte 4 & 0xF), combining the node's flags with
				// the frame's own.
				sheet.computeBox(this.bounds, frameId, this.x, this.y, this.flags ^ sheet.animFrameData[frameIndex + 4] & 0xF, offsetX, offsetY);
			} else if (this.animIndex >= 0) {
				this.bounds[0] = this.x;
				this.bounds[1] = this.y;
				// Pixel sizes are shifted into fixed point to match x and y.
				this.bounds[2] = this.x + ((this.sheet.frameWidths[this.animIndex] & 0xFF) << 8);
				this.bounds[3] = this.y + ((this.sheet.frameHeights[this.animIndex] & 0xFF) << 8);
			} else if (this.frame >= 0) {
				this.sheet.computeBox(this.bounds, this.frame, this.x, this.y, this.flags, 0, 0);
			}
		}
		return this.bounds;
	}

	final void drawAt(final Graphics graphics, final int x, final int y, final int animIndex) {
		// Stored without shifting, so callers must pass fixed-point coordinates.
		this.x = x;
		this.y = y;
		this.setAnim(animIndex);
		this.draw(graphics);
	}
}
