/*
 * Tracks boxes as four shorts, left, top, right and bottom, at an offset in a short array;
 * expandBounds widens the first box so that it also covers the second.
 */
package unnamed;

public final class Bounds
{
	public final static short[] bounds = new short[4];

	public static final void initBounds(short[] bounds, int offset)
	{
		// The box starts inverted, so the first expandBounds call takes every side from the added
		// box.
		bounds[offset+0] = 4096;
		bounds[offset+1] = 4096;
		bounds[offset+2] = -4096;
		bounds[offset+3] = -4096;
	}

	public static final void expandBounds(short[] box1, int offset1, short[] box2, int offset2)
	{
		short[] bounds = box1;
		int offset = offset1;
		short left = bounds[offset+0];
		short top = bounds[offset+1];
		short right = bounds[offset+2];
		short bottom = bounds[offset+3];

		bounds = box2;
		offset = offset2;
		short newLeft = bounds[offset+0];
		short newTop = bounds[offset+1];
		short newRight = bounds[offset+2];
		short newBottom = bounds[offset+3];

		if (left > newLeft)    box1[offset1+0] = newLeft;
		if (top > newTop)      box1[offset1+1] = newTop;
		if (right < newRight)  box1[offset1+2] = newRight;
		if (bottom < newBottom) box1[offset1+3] = newBottom;
	}
}
