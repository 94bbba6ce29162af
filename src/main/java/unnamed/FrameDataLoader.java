/*
 * Loads frame and table data from group-5 resource streams into static arrays that the rest of the
 * program shares. loadAll first reads a start and count header from each of twelve group
 * resources. It then reads item stats, the shared frames and the pair tables from resource 28, and
 * sizes frames so that every group's range fits. Group frames are reference-counted. retain reads
 * a group's frames into its reserved range on the first reference, and release nulls them when the
 * count falls below 1. Read failures are caught and ignored, so the arrays keep whatever had been
 * filled before the failure.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FrameDataLoader
{
	// per group: first frame, frame count, reference count
	public static short[]	slotTable;
	/**
	 * Each entry is a count followed by that many triples of shorts. Group ranges stay null until
	 * they are retained.
	 */
	public static short[][] frames;
	/**
	 * Each entry is a count followed by that many pairs of shorts.
	 */
	public static short[][] pairTable;
	public static short[]	itemStats;

	public static final void loadAll()
	{
		DataInputStream dis = null;
		slotTable = new short[36];
		try
		{
			// Only the header is read here. Each stream is closed and flushed, and gc is called,
			// before the next group is opened.
			for (int i = 0; i < 12; i++)
			{
				dis = ImageLoader.getResourceStream(5, 1 + i);
				readSlot(i, dis);
				dis.close();
				ImageLoader.flush(5, 1 + i);
				System.gc();
			}
			// These three readers share one stream and must run in this order. readFrames must
			// also come after the slot headers, because it sizes its array from them.
			readItems(dis = ImageLoader.getResourceStream(5, 28));
			readFrames(dis);
			readPairs(dis);
			dis.close();
		}
		catch (final Throwable e)
		{
		}
		ImageLoader.flush(5, 28);
		System.gc();
	}

	public static final void retain(int slot)
	{
		// This is a post-increment, so the data is loaded only when the count was 0 before this
		// call. Later calls just raise the count.
		if (slotTable[slot * 3 + 2]++ == 0)
		{
			DataInputStream dis = null;
			try
			{
				dis = ImageLoader.getResourceStream(5, 1 + slot);
				readSlot(slot, dis);
				readSlotFrames(slot, dis);
				dis.close();
				ImageLoader.flush(5, 1 + slot);
				System.gc();
			}
			catch (final Throwable e)
			{
			}
		}
	}

	public static final void release(int slot)
	{
		// When the count falls below 1, it is forced back to 0, so an extra release does not leave
		// it negative for the next retain.
		if (--slotTable[slot * 3 + 2] < 1)
		{
			final short start = slotTable[slot * 3 + 0];
			final short count = slotTable[slot * 3 + 1];
			for (int i = 0; i < count; i++)
				frames[i + start] = null;
			System.gc();
			slotTable[slot * 3 + 2] = 0;
		}
	}

	public static final void readItems(final DataInputStream stream) throws IOException
	{
		final short total = stream.readShort();
		itemStats = new short[total * 7];
		int ix = 0;
		for (int i = 0; i < total; i++)
		{
			itemStats[ix + 0] = stream.readShort();
			// The record's second field lands in slot 6, so the stored order differs from the
			// stream order.
			itemStats[ix + 1] = stream.readByte();
			itemStats[ix + 6] = stream.readByte();
			itemStats[ix + 2] = stream.readShort();
			itemStats[ix + 3] = stream.readShort();
			itemStats[ix + 4] = stream.readShort();
			itemStats[ix + 5] = stream.readShort();
			ix += 7;
		}
	}

	public static final short[] readFrameArray(final DataInputStream dis) throws IOException
	{
		final short count = dis.readByte();
		int ix = 0;
		// For example, count 2 gives the 7-short array [2, a, b, c, d, e, f].
		final short[] box = new short[1 + count * 3];
		box[ix++] = count;
		for (int index = 0; index < count; index++)
		{
			box[ix++] = dis.readShort();
			box[ix++] = dis.readShort();
			box[ix++] = dis.readShort();
		}
		return box;
	}

	public static final void readFrames(final DataInputStream stream) throws IOException
	{
		final short count = stream.readShort();
		int total = count;
		int index = 0;
		// room for the frames of every group loaded later on demand
		for (int i = 0; i < 12; i++)
		{
			// For example, a group that starts at 40 with 10 frames needs a length of 50. total
			// keeps the largest end and never drops below the shared count.
			final int end = slotTable[index + 0] + slotTable[index + 1];
			if (total < end)
				total = end;
			index += 3;
		}
		frames = new short[total][];
		for (int i = 0; i < count; i++)
			frames[i] = readFrameArray(stream);
		for (int i = count; i < total; i++)
			frames[i] = null;
	}

	public static final void readPairs(final DataInputStream stream) throws IOException
	{
		final short total = stream.readShort();
		pairTable = new short[total][];
		for (int index = 0; index < total; index++)
		{
			final short count = stream.readShort();
			int ix = 0;
			pairTable[index] = new short[1 + count * 2];
			pairTable[index][ix++] = count;
			for (int i = 0; i < count; i++)
			{
				pairTable[index][ix++] = stream.readShort();
				pairTable[index][ix++] = stream.readShort();
			}
		}
	}

	public static final void readSlot(final int group, final DataInputStream stream) throws IOException
	{
		final int ix = group * 3;
		slotTable[ix + 0] = stream.readShort();
		slotTable[ix + 1] = stream.readShort();
	}

	public static final void readSlotFrames(final int group, final DataInputStream dis) throws IOException
	{
		final short start = slotTable[group * 3 + 0];
		final short count = slotTable[group * 3 + 1];
		// Writes into frames as sized by readFrames, so loadAll must run before any retain.
		for (int i = 0; i < count; i++)
			frames[i + start] = readFrameArray(dis);
	}
}
