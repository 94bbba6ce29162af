package unnamed;

public final class Checksums
{
	/**
	 * Lookup table for CRC-32, allocated lazily.
	 */
	public static int[] crcTable;

	/**
	 * Standard reflected CRC-32; the 256-entry table is built on the first call. A zero length
	 * returns 0.
	 */
	public static final int crc32(byte[] data, int offset, int length)
	{
		if (crcTable == null)
		{
			crcTable = new int[256];

			for (int i = 0; i < crcTable.length; i++)
			{
				int crc = i;

				for (int bit = 8; --bit >= 0; )
				{
					if ((crc & 1) != 0)
					{
						crc = (crc >>> 1) ^ 0xEDB88320;
					}
					else
					{
						crc >>>= 1;
					}
				}

				crcTable[i] = crc;
			}
		}

		int crc = 0xFFFFFFFF;

		while (--length >= 0)
		{
			crc = crcTable[(crc ^ data[offset++]) & 0xFF] ^ (crc >>> 8);
		}

		return ~crc;
	}

	public static final int adler32(byte[] data, int offset, int length)
	{
		int a = 1;
		int b = 0;

		while (length > 0)
		{
			// 5552 bytes is the longest run whose sums cannot overflow 32 bits before the modulo;
			// b may pass 2^31, so it is reduced as an unsigned value.
			int chunk = length < 5552 ? length : 5552;

			length-= chunk;

			while (--chunk >= 0)
			{
				b+= a+= data[offset++] & 0xFF;
			}

			a%= 65521;
			b = (int) ((b & 0xFFFFFFFFL) % 65521);
		}

		return b << 16 | a;
	}
}
