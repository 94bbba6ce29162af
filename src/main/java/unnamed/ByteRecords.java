/*
 * Treats a byte array as three leading bytes, a header, then fixed 29-byte records; record offsets
 * read the header size from data[1], and every read returns a signed byte.
 */
package unnamed;

public final class ByteRecords {

	public static final byte[] newRecords(int headerSize, int count) {
		return new byte[3 + headerSize + (count * 29)];
	}

	public static final int headerOffset(byte[] data) {
		return 3;
	}

	public static final int readField(byte[] data, int i) {
		return data[3 + i];
	}

	
	public static final int recordOffset(byte[] data, int index) {
		return 3 + data[1] + (index * 29);
	}

	
	public static final int readRecordField(byte[] data, int index, int i) {
		return data[recordOffset(data, index) + i];
	}
}
