/*
 * Draws numbers and minute:second timers from a vertical strip image that is cut into equal-height
 * glyph rows, where row d holds digit d. A five-short form array holds the image group and index,
 * the glyph width, the glyph height and the multi flag. setFrame or initFromImage must fill the
 * form before any draw call, because every draw reads the cell size from it. The overloads without
 * an image look it up again from slots 0 and 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DigitDisplay
{
	public static final void setFrame(final short[] form, final int group, final int index, final boolean multi)
	{
		form[0] = (short) group;
		form[1] = (short) index;
		initFromImage(form, ImageLoader.getImage(group, index), multi);
	}

	public static final void initFromImage(final short[] form, final Image image, final boolean multi)
	{
		form[4] = (short) (multi ? 1 : 0);
		// The strip height is divided into 11 rows when the separator row is present, otherwise
		// 10. A 200-pixel strip in multi mode gives 18-pixel rows, because integer division drops
		// the remainder.
		final int count = multi ? 11 : 10;
		form[2] = (short) image.getWidth();
		form[3] = (short) (image.getHeight() / count);
	}

	public static final void drawTimer(final short[] form, final Graphics graphics, final int x, final int y, int time, final int anchor, final int clip)
	{
		drawTimer(form, graphics, ImageLoader.getImage(form[0], form[1]), x, y, time, anchor, clip);
	}

	public static final void drawTimer(final short[] form, final Graphics graphics, final Image image, int x, final int y, int time, final int anchor, final int clip)
	{
		// For example, 125 splits into minutes 2 and seconds 5, which are drawn as the cells 2,
		// separator, 0, 5. Minutes get a single cell.
		final int minutes = time / 60;
		time -= minutes * 60;
		final int seconds = time;
		final short width = form[2];
		final short height = form[3];
		ImageLoader.drawImageRegion(graphics, image, 0, minutes * height, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
		x += width;
		// row 10 holds the separator glyph
		if (form[4] != 0)
			ImageLoader.drawImageRegion(graphics, image, 0, 10 * height, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
		// The separator cell is skipped even when form[4] is 0, so the seconds always start two
		// cells after the minutes.
		x += width;
		ImageLoader.drawImageRegion(graphics, image, 0, (seconds / 10) * height, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
		x += width;
		ImageLoader.drawImageRegion(graphics, image, 0, (seconds % 10) * height, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final void drawNumber(final short[] form, final Graphics graphics, final int x, final int y, final int n, final int length)
	{
		drawNumber(form, graphics, ImageLoader.getImage(form[0], form[1]), x, y, n, length);
	}

	public static final void drawNumber(final short[] form, final Graphics graphics, final Image image, final int x, final int y, int n, final int length)
	{
		final short width = form[2];
		final short height = form[3];
		// Fills exactly length cells, from right to left, starting with the lowest digit, so short
		// numbers get leading zeros. For example, 42 with length 4 draws 0042.
		for (int i = 0; i < length; i++)
		{
			final int row = n % 10;
			ImageLoader.drawImageRegion(graphics, image, 0, row * height, width, height, 0, (length - i - 1) * width + x, y, Graphics.TOP | Graphics.LEFT);
			n /= 10;
		}
	}

	public static final void drawNumber(final short[] form, final Graphics graphics, final Image image, final int x, final int y, int n)
	{
		// Counts the digits first so the number is left-aligned at x. An n of 0 or below draws
		// nothing.
		int count = 0;
		for (int digits = n; digits > 0; digits /= 10)
			count++;
		int i = 0;
		final short width = form[2];
		final short height = form[3];
		while (n > 0)
		{
			final int row = n % 10;
			ImageLoader.drawImageRegion(graphics, image, 0, row * height, width, height, 0, (count - i - 1) * width + x, y, Graphics.TOP | Graphics.LEFT);
			n /= 10;
			i++;
		}
	}
}
