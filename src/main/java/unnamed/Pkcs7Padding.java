package unnamed;

/**
 * PKCS7 is standard for padding.
 */
public final class Pkcs7Padding {

	/**
	 * Add padding to provided array. The content must be provided. Padding is
	 * done from offset to end of array.
	 *
	 * @param dest   the destination
	 * @param offset where padding start
	 * @return int how many bytes are padded
	 */
	public final int pad(byte[] dest, int offset) {
		// The pad value is the number of bytes left. For example, a 16-byte array with offset 11
		// gets five bytes of 5.
		byte needed = (byte) (dest.length - offset);
		while (offset < dest.length) {
			dest[offset++] = needed;
		}
		return needed;
	}

	/**
	 * Return how many padding bytes the array ends with.
	 *
	 * @param dest the padded array
	 * @return int the number of padding bytes
	 * @throws PaddingException if the padding is corrupted
	 */
	public final int unpad(byte[] dest) throws PaddingException {
		// The last byte, read unsigned, is the pad length; at least one byte is always padded.
		int needed = dest[dest.length - 1] & 0xFF;
		if (needed == 0 || needed >  dest.length) {
			throw new PaddingException("pad block corrupted");
		}
		// Each of the last needed bytes must equal the pad length.
		for (int i = 1; i <= needed; i++) {
			if (dest[dest.length - i] != needed) {
				throw new PaddingException("pad block corrupted");
			}
		}
		return needed;
	}

}
