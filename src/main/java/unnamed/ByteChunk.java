/*
 * Holds its own copy of a byte range, so later writes to the source array leave data unchanged.
 */
package unnamed;

public final class ByteChunk implements Chunk {
    public byte[] data;

    public ByteChunk(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    public ByteChunk(byte[] bytes, int offset, int length) {
        System.arraycopy(bytes, offset, this.data = new byte[length], 0, length);
    }
}
