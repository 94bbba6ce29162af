/*
 * Reads a short array as two-column rows after one leading element; for odd lengths sumValues adds
 * every row's second column.
 */
package unnamed;

public final class ShortTable {

	public static final short getEntry(short[] data, int rowIndex, int column) {
		return data[1 + (rowIndex * 2) + column];
	}


	public static final int sumValues(short[] data) {
		int sum = 0;

		int i = data.length-2;
		while(i >= 1)
		{
			sum+=data[i+1];
			i-=2;
		}
		return sum;
	}
	
}
