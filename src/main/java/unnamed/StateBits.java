package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StateBits
{
	// Bounds that sprites are anchored to.
	public static int left;
	public static int right;
	public static int top;
	public static int bottom;

	public static boolean flipped;
	/**
	 * Holds one element's left, top, right and bottom during buildSpriteBoxes, and is reused by
	 * every call.
	 */
	private static final short[] scratchBox = new short[4];

	public static final void setBounds(int left, int top, int right, int bottom)
	{
		StateBits.left = left;
		StateBits.right = right;
		StateBits.top = top;
		StateBits.bottom = bottom;
	}
	
	/**
	 * Slots 0 to 2 at -1 mean no template, flag 1 makes the animation loop, and anchor 0 places
	 * the sprite at the bottom centre.
	 */
	public static final void clearState(short r[])
	{
		r[2] = -1;
		r[1] = -1;
		r[0] = -1;
		r[5] = 1;
		r[4] = 0;
	}
	
	public static final void setTemplate(short r[], short templateId)
	{
		r[0] = templateId;
		r[1] = 0;
		r[2] = FrameDataLoader.pairTable[templateId][2];
		
		// Bit 4 marks a frame change; r[3] is set to -1 so that totalDelay computes the
		// total again.
		r[5] |= 4;
		r[3] = -1;
		totalDelay(r);
	}

	public static final void drawBits(short r[], Graphics g, int x, int y)
	{
		if (r[0] < 0)
			return;

		short sequence = FrameDataLoader.pairTable[r[0]][1 + r[1] * 2 + 0];

		short[] frameData = FrameDataLoader.frames[sequence];

		int ix, iy;
		int item;

		// Horizontal anchor: center, left or right of the view bounds
		int flags = r[4];
		switch(flags & 3)
		{
			case 0:
				// For example, with view bounds 0 and 240, flags 0 add 120; an anchor value of 3
				// leaves x unchanged.
				x += ((right+left)>>1);
				break;
			case 1:
				x +=  (left);
				break;
			case 2:
				x +=  (right);
				break;
			default:
				break;
		}

		// Vertical anchor: bottom, top or middle of the view bounds
		switch(flags & 0xc)
		{
			case 0:
				y +=  (bottom);
				break;
			case 4:
				y +=  (top);
				break;
			case 8:
				y += (bottom+top)>>1;
				break;
			default:
				break;
		}

		final int num_elements = frameData[0]; 
		
		int j = 1;
		for (int i = 0; i < num_elements; i++, j += 3)
		{
			ix = frameData[j+1];
			iy = frameData[j+2];

			item = frameData[j+0] * 7;
			
			short clip_x = FrameDataLoader.itemStats[item+2];
			short clip_y = FrameDataLoader.itemStats[item+3];
			short width = FrameDataLoader.itemStats[item+4];
			short height = FrameDataLoader.itemStats[item+5];
			
			short orientation = FrameDataLoader.itemStats[item+6];

			// A variant of -1 maps to 0, and any other value shifts up by 1.
			int img = FrameDataLoader.itemStats[item+1];

			img = ( img < 0 ? 0 : img + 1 );
			
			int img_idx = FrameDataLoader.itemStats[item+0];
			img_idx = img_idx + 3;

			if( flipped )
			{
				switch( orientation )
				{
					case 0: orientation = 2; break;
					case 2: orientation = 0; break;
					default: break;
				}

				// Mirrors the element about the anchor; for example, ix 10 with width 20 becomes
				// -30, so its right edge lands at -10.
				ix = -ix - width;
			}

			Image im = ImageLoader.getImageCached( img_idx, img, orientation );
			
			// Elements whose image is not available are skipped.
			if( im != null)
				ImageLoader.drawImageRegion(g, im,
					clip_x, clip_y,
					width, height,
					orientation ,
					x + ix, y + iy,
					Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public static final void stepBits(short r[], int elapsed)
	{
		if (r[0] < 0)
			return;
		
		short remaining = (short) (r[2] - elapsed);
		// Bits 2 and 4 are cleared on every call, so they report only what happened in this call.
		short info = r[5] &= ~6;
		
		if (remaining <= 0)
		{
			// Go to next frame
			short frame = (short) (r[1] + 1);
			info |= 4;

			short[] template = FrameDataLoader.pairTable[r[0]];
			
			if (frame >= template[0])
			{
				// Bit 2 marks the end of the sequence; without the loop bit, the last frame
				// repeats.
				info |= 2;
				
				if ((info & 1) != 0)
					frame = 0;
				else
					frame--; //repeat last frame
			}

			r[5] = info;
			r[1] = frame;
			
			final short duration = template[1 + (frame * 2) + 1];
			// remaining is at most zero here, so the result is always exactly the next frame's
			// duration. For example, 30 left with 50 elapsed gives -20, then +100 gives 80, which
			// is raised to 100. At most one frame advances per call.
			remaining += duration;

			if (remaining < duration)
				remaining = duration;
		} 
		
		r[2] = remaining;
	}
	
	/**
	 * Writes left, top, right and bottom at resultOffset; returns false and leaves result
	 * untouched when the sprite has no template.
	 */
	public static final boolean computeSpriteBox(short r[], short result[], int resultOffset)
	{
		if (r[0] < 0)
			return false;

		final short sequence = FrameDataLoader.pairTable[r[0]] [1 + (r[1] * 2) + 0];
		buildSpriteBoxes(FrameDataLoader.frames[sequence], result, resultOffset);
		
		// Mirror the box when flipped
		if (flipped)
		{
			// Flipping swaps and negates the horizontal edges; for example, left 5 and right 25
			// become -25 and -5.
			short temp = result[resultOffset + 0];
			result[resultOffset + 0] = (short) -result[resultOffset + 2];
			result[resultOffset + 2] = (short) -temp;
		}
		
		return true;
	}

	public static final int totalDelay(short r[])
	{
		// A non-negative value counts as cached.
		if (r[3] > -1)
			return r[3];

		final int value = r[3] + ShortTable.sumValues(FrameDataLoader.pairTable[r[0]]);

		// The total is cached only when it fits in a short; otherwise it is computed again on
		// every call.
		if (value < 32768)
			r[3] = (short) value;

		return value;
	}

	public static final void buildSpriteBoxes(short r[], short box[], int boxOffset)
	{
		// Starts from reset bounds and grows the box by each element's rectangle, from its offset
		// to its offset plus the width and height in itemStats.
		Bounds.initBounds(box, boxOffset);
			
		final int num_elements = r[0];
		int j = 1;
		
		for (int i = 0; i < num_elements; i++, j += 3)
		{
			short x = scratchBox[0] = r[j+1];
			short y = scratchBox[1] = r[j+2];

			int item = r[j+0] * 7;
			scratchBox[2] = (short) (x + FrameDataLoader.itemStats[item+4]);
			scratchBox[3] = (short) (y + FrameDataLoader.itemStats[item+5]);

			Bounds.expandBounds(box, boxOffset, scratchBox, 0);
		}
	}

	/**
	 * Restarts the current template from frame 0, keeping the template, anchor and loop bit.
	 */
	public static final void resetBits(short r[])
	{
		if (r[0] < 0)
			return;

		r[1] = 0;
		r[2] = FrameDataLoader.pairTable[r[0]][2];
		r[5] &= ~6;
	}

	/**
	 * Loads the images of every frame of the current template, leaving r unchanged.
	 */
	public static final void loadImages(short r[])
	{
		if (r[0] < 0)
			return;

		short[] template = FrameDataLoader.pairTable[r[0]];

		for (int f = 1; f < template.length; f += 2)
		{
			short[] frameData = FrameDataLoader.frames[template[f]];

			for (int j = 1; j < frameData.length; j += 3)
			{
				int item = frameData[j] * 7;
				int img = FrameDataLoader.itemStats[item+1];

				ImageLoader.getImageCached(FrameDataLoader.itemStats[item+0] + 3, img < 0 ? 0 : img + 1, FrameDataLoader.itemStats[item+6]);
			}
		}
	}
}
