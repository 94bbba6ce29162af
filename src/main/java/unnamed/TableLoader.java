/*
 * Loads named groups of entries into parallel static tables indexed by group. shortTable holds
 * numbers, stringTable holds three strings per entry, and byteTable holds five bytes per entry.
 * locate maps a running index onto a group and a position inside it, using entry counts derived
 * from shortTable's lengths.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TableLoader {
    public static byte[][][] byteTable;
    public static String[] names;
    public static short[][] shortTable;
    public static String[][] stringTable;

    /**
     * Wraps index by GameWorld.stepTotal, then walks rows whose entry count is (row length - 2)
     * / 4 until the remainder fits; returns the row or the index within it.
     */
    public static final int locate(int index, boolean returnRow) {
        int row = -1;
        int rowSize = 0;

        int remaining;
        // Starting at row -1 with size 0 makes the first pass step onto group 0. With groups of 3
        // and 5 entries, index 5 skips three entries and gives group 1, position 2. A negative
        // remainder skips the loop and gives row -1.
        for (remaining = index % GameWorld.stepTotal; remaining >= rowSize; remaining -= rowSize, rowSize = (shortTable[++row].length - 2) / 4) {
        }

        return returnRow ? row : remaining;
    }

    public static final void load(DataInputStream stream) throws IOException {
        // Counts are signed bytes, so each is at most 127.
        byte total = stream.readByte();
        names = new String[total];
        shortTable = new short[total][];
        byteTable = new byte[total][][];
        stringTable = new String[total][];

        for (int i = 0; i < total; i++) {
            byte rows = stream.readByte();
            names[i] = GameWorld.readString(stream);
            // Two header values come first, then four values per entry.
            short[] shorts = shortTable[i] = new short[2 + rows * 4];
            String[] strings = stringTable[i] = new String[rows * 3];
            byte[][] bytes = byteTable[i] = new byte[rows][];
            shorts[0] = stream.readByte();
            int shortIndex = 2;
            shorts[1] = stream.readByte();
            int stringIndex = 0;

            for (int entry = 0; entry < rows; entry++) {
                strings[stringIndex + 0] = GameWorld.readString(stream);
                strings[stringIndex + 1] = GameWorld.readString(stream);
                strings[stringIndex + 2] = GameWorld.readString(stream);
                shorts[shortIndex + 0] = stream.readByte();
                // The reads fill the entry's slots in the order 0, 2, 1, 3; the int in slot 1
                // keeps only its low 16 bits.
                shorts[shortIndex + 2] = stream.readByte();
                shorts[shortIndex + 1] = (short) stream.readInt();
                shorts[shortIndex + 3] = stream.readByte();
                byte[] values = bytes[entry] = new byte[5];

                for (int j = 0; j < 5; j++) {
                    values[j] = stream.readByte();
                }

                shortIndex += 4;
                stringIndex += 3;
            }
        }

        System.gc();
    }
}
