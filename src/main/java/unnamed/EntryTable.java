/*
 * Entries are ten shorts after a three-short header; entry 2 starts at 23.
 */
package unnamed;

public final class EntryTable
{
	public static final short[] createEntries(int count)
	{
		return new short[3+count*10];
	}

	public static final int entryOffset(short[] table, int index)
	{
		return 3+index*10;
	}
}
