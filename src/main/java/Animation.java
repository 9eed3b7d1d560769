import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// A sprite sheet: name.png cut into frames as name.ani describes it
// (byte columns, byte rows; byte sequence count, each a byte length and its frame numbers,
// none meaning one sequence of all frames; byte attach point count, each byte x, byte y).
public final class Animation {
	// [0] the frames as drawn, [1] as cut from the sheet
	public ImageFrame[][] frames;

	public byte[][] sequences;

	public byte[][] points;

	public int frameWidth;

	public int frameHeight;

	// the current sequence and the position in it
	public int direction;

	public int frame;

	// where it was last placed on screen
	public int x;

	public int y;

	public int width;

	public int height;

	public boolean visible = true;

	public Animation(String name) throws Exception {
		ImageFrame sheet = new ImageFrame(name);
		DataInputStream in = new DataInputStream(GameBase.openResource(name + ".ani"));
		int columns = in.readByte();
		int rows = in.readByte();
		// integer division: pixels left over at the right and bottom of the sheet are never used
		frameWidth = sheet.width / columns;
		frameHeight = sheet.height / rows;
		ImageFrame[] cut = new ImageFrame[columns * rows];
		for (int i = 0; i < cut.length; i++)
			cut[i] = new ImageFrame(sheet, i % columns, i / columns, frameWidth, frameHeight);
		// both sets share one array until setVariant gives the drawn set its own
		frames = new ImageFrame[][] {cut, cut};
		sequences = new byte[in.readByte()][];
		for (int s = 0; s < sequences.length; s++) {
			sequences[s] = new byte[in.readByte()];
			in.readFully(sequences[s]);
		}
		if (sequences.length == 0) {
			sequences = new byte[][] {new byte[cut.length]};
			for (int i = 0; i < cut.length; i++)
				sequences[0][i] = (byte) i;
		}
		// each attach point is exactly two bytes, filled by readFully
		points = new byte[in.readByte()][2];
		for (int p = 0; p < points.length; p++)
			in.readFully(points[p]);
		in.close();
		width = frameWidth;
		height = frameHeight;
	}

	/**
	 * the copy shares the frames, sequences and points; it starts at frame 0 and visible
	 */
	public Animation(Animation source) {
		frames = source.frames;
		sequences = source.sequences;
		points = source.points;
		frameWidth = width = source.frameWidth;
		frameHeight = height = source.frameHeight;
		direction = source.direction;
	}

	public final void setSequence(int sequence) {
		direction = sequence;
		frame = 0;
	}

	// keeps the position in the sequence
	public final void setLoop(int sequence) {
		direction = sequence;
		setFrame(frame);
	}

	public final void setFrame(int position) {
		// a position past the end of the new sequence goes back to its start
		frame = position < sequences[direction].length ? position : 0;
	}

	// for a sheet of glyphs: frame number i of the first sequence
	public final void selectFrame(int i) {
		direction = 0;
		frame = i;
	}

	// steps to the next frame; false when the sequence has ended and starts again
	public final boolean advance() {
		if (++frame < sequences[direction].length)
			return true;
		frame = 0;
		return false;
	}

	public final void drawFrame(Graphics g, int x, int y) {
		frames[0][sequences[direction][frame]].draw(g, x, y);
	}

	public final void drawFrame(Graphics g, int set, int index, int x, int y, int anchor) {
		frames[set][index].drawAt(g, x, y, anchor);
	}

	// where child's top left goes, from this frame's top left, for the child to be centred on
	// attach point point; a point that the sheet lacks is its centre
	public final byte[] computeOffset(int point, Animation child) {
		int px = frameWidth / 2;
		int py = frameHeight / 2;
		if (point >= 0 && point < points.length) {
			px = points[point][0];
			py = points[point][1];
		}
		// point (10, 4) with an 8 by 8 child gives (6, 0); offsets outside -128..127 wrap in the
		// byte
		return new byte[] {(byte) (px - child.frameWidth / 2), (byte) (py - child.frameHeight / 2)};
	}
}
