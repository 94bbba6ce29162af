/*
 * Base for a digest that buffers input into four-byte blocks, passes each full block to
 * processBlock and counts the bytes. finish pads the input, appends the bit length and calls
 * computeDigest; subclasses supply those three steps.
 */
package unnamed;

public abstract class BlockDigest {
    private byte[] buffer = new byte[4];
    private int bufferPos = 0;
    private long byteCount;

    public final void update(byte b) {
        this.buffer[this.bufferPos++] = b;
        if (this.bufferPos == this.buffer.length) {
            this.processBlock(this.buffer, 0);
            this.bufferPos = 0;
        }

        this.byteCount += 1L;
    }

    public final void update(byte[] input, int offset, int length) {
        while (this.bufferPos != 0 && length > 0) {
            this.update(input[offset]);
            ++offset;
            --length;
        }

        // Full blocks go straight from input while more than one block remains; the rest goes
        // through the byte path so bufferPos stays right.
        while (length > this.buffer.length) {
            this.processBlock(input, offset);
            offset += this.buffer.length;
            length -= this.buffer.length;
            this.byteCount += this.buffer.length;
        }

        while (length > 0) {
            this.update(input[offset]);
            ++offset;
            --length;
        }
    }

    public final void finish() {
        // The length is taken before padding, so pad bytes are not counted.
        long bitCount = this.byteCount << 3;
        // padding: a single 0x80 byte followed by zeros up to the block boundary
        this.update((byte)-128);

        // Zeros fill out the block; if 0x80 completed a block, bufferPos is already 0 and none are
        // added.
        while (this.bufferPos != 0) {
            this.update((byte)0);
        }

        this.appendLength(bitCount);
        this.computeDigest();
    }

    public void reset() {
        this.byteCount = 0L;
        this.bufferPos = 0;

        for (int i = 0; i < this.buffer.length; i++) {
            this.buffer[i] = 0;
        }
    }

    public abstract void processBlock(byte[] block, int offset);

    public abstract void appendLength(long bitLength);

    public abstract void computeDigest();
}
