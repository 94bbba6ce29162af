package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader
{
	/**
	 *  Draws a region of the given image.
	 *
	 * @param image The source image containing the region
	 * @param x The x-offset of the region to be drawn
	 * @param y The y-offset of the region to be drawn
	 * @param width The width of the region to be drawn
	 * @param height The height of the region to be drawn
	 * @param transform The transform to be applied to the image data before
	 *        drawing
	 * @param x_dst The x-offset of the upper-left corner where the region will
	 *        be drawn
	 * @param y_dst The y-offset of the upper-left corner where the region will
	 *        be drawn
	 * @param anchor An indication of how to interpret x_dst and y_dst.
	 */
	public final static void drawImageRegion(Graphics g, Image image, int x, int y, int width, int height, int transform, int x_dst, int y_dst, int anchor)
	{
		g.drawRegion(image, x, y, width, height, transform, x_dst, y_dst, anchor);
	}

	/**
	 *  This method is a shortcut for {@link ImageLoader#getImageCached} with
	 *  transform 0.
	 */
	public static final Image getImage(int index, int variant)
	{
		return ImageLoader.getImageCached(index, variant, 0);
	}

	/**
	 * Loads an image. Images whose resource flags have bit 0x20 set are kept
	 * in an internal cache; all others are loaded directly.
	 *
	 * @param index Index of the image; only the low 16 bits select the
	 *			resource flags.
	 * @param variant Palette variant of the image; 0 keeps the image's own
	 *			colours.
	 * @param transform Transform the image is drawn with; a non-zero
	 *			transform is loaded through the transform 0 image.
	 * @return Returns the image specified by the parameters, or null on
	 *			failure.
	 */
	public static final Image getImageCached(int index, int variant, int transform)
	{
		try
		{
			Image image;

			// initCache must run first. offsets[1] is where type 1 entries start in the flags
			// table, and only the low 16 bits of index choose the entry.
			if ((ResourceTable.flags[ImageLoader.offsets[1]+(index & 0xFFFF)] & 0x20) != 0)
			{
				Object key = null;

				if (transform != 0)
				{
					// Index sits in the low 16 bits, variant from bit 16 and transform from bit
					// 24; evict and isCached build the same keys.
					key = new Integer(index | variant << 16 | transform << 24);
				}
				else
				{
					key = new Integer(index | variant << 16);
				}

				Object cachedImage = null;

				if ((cachedImage = ImageLoader.cache.get(key)) == null)
				{
					if (transform == 0)
					{
						image = SpriteLoader.loadSprite(index, variant);
					}
					else
					{
						// A non-zero transform caches the transform 0 Image object under its
						// own key, loading transform 0 first when needed.
						image = ImageLoader.getImageCached(index, variant, 0);
					}

					// Failed loads are not cached, so the next call tries again.
					if (image != null)
					{
						ImageLoader.cache.put(key, image);
					}
				}
				else
				{
					image = (Image) cachedImage;
				}
			}
			else
			{
				// Uncached resources always load with variant 0, whatever was passed.
				image = SpriteLoader.loadSprite(index, 0);
			}

			return image;
		}
		catch (Exception e)
		{
			// Any exception, such as an index outside the flags table, yields null.
			return null;
		}
	}

	public final static void release(int index, int variant)
	{
		ImageLoader.evict(index, variant, 0);
	}

	/**
	 * Removes the given image from the internal cache, or flushes the
	 * resource when it is not cached.
	 *
	 * @param index Index of the image; only the low 16 bits select the
	 *			resource flags.
	 * @param variant Palette variant of the image.
	 * @param transform Transform used in the cache key.
	 */
	public static final void evict(int index, int variant, int transform)
	{
		int maskedIndex = index & 0xFFFF;

		if ((ResourceTable.flags[ImageLoader.offsets[1]+maskedIndex] & 0x20) != 0)
		{
			Object key = null;

			if (transform != 0)
			{
				key = new Integer(index | variant << 16 | transform << 24);
			}
			else
			{
				key = new Integer(index | variant << 16);
			}

			// Removing one key leaves any other transform's entry for the same image in place.
			ImageLoader.cache.remove(key);
		}
		else
		{
			ImageLoader.flush(1, maskedIndex);
		}
	}

	public final static boolean isCached(int index, int variant, int transform)
	{
		boolean isLoaded = true;

		int maskedIndex = index & 0xFFFF;

		if ((ResourceTable.flags[ImageLoader.offsets[1]+(index & 0xFFFF)] & 0x20) != 0)
		{
			Object key = null;

			if (transform != 0)
			{
				key = new Integer(index | variant << 16 | transform << 24);
			}
			else
			{
				key = new Integer(index | variant << 16);
			}

			Object cachedImage = null;

			if ((cachedImage = ImageLoader.cache.get(key)) == null)
			{
				isLoaded = false;
			}
		}
		else
		{
			isLoaded = SpriteLoader.isLoaded(1, maskedIndex);
		}

		return isLoaded;
	}

	/**
	 *  This method is a shortcut for {@link SpriteLoader#prepare}.
	 */
	public static final void prepareObjects(Object[] objects, int type, int offset, int count)
	{
		SpriteLoader.prepare(objects, type, offset, count, false);
	}

	/**
	 *  This method is a shortcut for {@link SpriteLoader#readResource}.
	 */
	public final static Object readResource(int type, int index) throws IOException
	{
		return SpriteLoader.readResource(type, index);
	}

	/**
	 *  This method is a shortcut for {@link SpriteLoader#openStream}; only
	 *  type 5 is supported.
	 */
	public final static DataInputStream getResourceStream(int type, int index) throws IOException
	{
		DataInputStream dataInputStream = null;

		// Any other type throws rather than returning null.
		if (type == 5)
		{
			dataInputStream = SpriteLoader.openStream(5, index);
		}
		else
		{
			throw new IOException("getResourceStream: invalid type");
		}
		return dataInputStream;
	}

	/**
	 *  This method is a shortcut for {@link SpriteLoader#flush}.
	 */
	public final static void flush(int type, int index)
	{
		SpriteLoader.flush(type, index);
	}

	private static Hashtable cache = null;

	public static final void initCache()
	{
		int totalResources = 0;

		// offsets[i] is the sum of the sizes before i, e.g. sizes {3, 5, 2} give {0, 3, 8}.
		ImageLoader.offsets = new int[ResourceTable.sizes.length];

		for (int i = 0; i < ResourceTable.sizes.length; i++)
		{
			ImageLoader.offsets[i] = totalResources;
			totalResources+= ResourceTable.sizes[i];
		}

		// Until this runs, offsets and cache are null.
		ImageLoader.cache = new Hashtable(100);
	}

	public static int[] offsets;
}
