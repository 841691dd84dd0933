/*
 * Buffers bytes into four-byte blocks and passes each full block to the subclass's processBlock,
 * counting the bytes as they go. write first tops up a partly filled buffer, then sends whole
 * blocks straight from the caller's array, then buffers the rest. finish pads the data and then
 * calls appendLength and compress, in that order.
 */
package unnamed;

public abstract class BlockDigest implements Navigable {
    private byte[] buffer;
    private int bufferPos;
    /**
     * Holds a count of bytes, not bits; finish shifts it left by 3 to get bits.
     */
    private long bitCount;

    protected BlockDigest() {
        this.buffer = new byte[4];
        this.bufferPos = 0;
    }

    private void pushByte(byte b) {
        byte[] bArr = this.buffer;
        int pos = this.bufferPos;
        this.bufferPos = pos + 1;
        bArr[pos] = b;
        if (this.bufferPos == this.buffer.length) {
            processBlock(this.buffer, 0);
            this.bufferPos = 0;
        }
        this.bitCount++;
    }

    public final void write(byte[] data, int offset, int length) {
        int i = length;
        int pos = offset;
        while (this.bufferPos != 0 && i > 0) {
            pushByte(data[pos]);
            pos++;
            i--;
        }
        // The test is strictly greater, so a final whole block goes through pushByte, which
        // processes it when the buffer fills.
        while (i > this.buffer.length) {
            processBlock(data, pos);
            pos += this.buffer.length;
            i -= this.buffer.length;
            this.bitCount += (long) this.buffer.length;
        }
        while (i > 0) {
            pushByte(data[pos]);
            pos++;
            i--;
        }
    }

    // Pads with 0x80 and zero bytes up to a block boundary, then appends the length in bits.
    public final void finish() {
        // Read before padding, because pushByte also counts the pad bytes.
        long bitLength = this.bitCount << 3;
        pushByte(Byte.MIN_VALUE);
        while (this.bufferPos != 0) {
            pushByte((byte) 0);
        }
        appendLength(bitLength);
        compress();
    }

    public void flush() {
        this.bitCount = 0;
        this.bufferPos = 0;
        for (int i = 0; i < this.buffer.length; i++) {
            this.buffer[i] = 0;
        }
    }

    protected abstract void processBlock(byte[] bArr, int i);

    protected abstract void appendLength(long j);

    protected abstract void compress();
}
