/*
 * Computes SHA-1, starting from the standard initial state words. The BlockDigest base supplies
 * input four bytes at a time through processBlock, which packs them into the schedule and runs
 * compress once 16 words are stored. appendLength puts the 64-bit message length into the last two
 * words. read calls the inherited finish, writes the five state words as 20 bytes and then
 * flushes, so one instance can hash message after message.
 */
package unnamed;

public final class DigestAlgorithm extends BlockDigest
{
    
    private int h0;

    private int h1;

    private int h2;

    private int h3;

    private int h4;

    /**
     * Holds the 16 message words of the current block, followed by the 64 words compress expands
     * from them.
     */
    private int schedule[];

    /**
     * Number of words stored in the current block, from 0 to 16.
     */
    private int blockPos;

    public DigestAlgorithm()
    {
        schedule = new int[80];
        flush();
    }

    public final String getName()
    {
        return "SHA-1";
    }

    protected final void processBlock(byte[] in, int startBlock)
    {
        // Packs the bytes big-endian. Masking keeps the sign of the later bytes out of the high
        // bits, and the first byte's sign bits are shifted away by << 24.
        schedule[blockPos] = in[startBlock++] << 24 | (in[startBlock++] & 0xff) << 16 | (in[startBlock++] & 0xff) << 8 | in[startBlock] & 0xff;
        blockPos++;
        if(blockPos == 16)
            compress();
    }

    protected final void appendLength(long len)
    {
        // The length needs words 14 and 15; if more than 14 words are already used, the block is
        // compressed first, which leaves it zeroed.
        if(blockPos > 14)
            compress();
        schedule[14] = (int)(len >>> 32);
        schedule[15] = (int)len;
    }

    public final int read(byte out[], int outOff)
    {
        finish();
        Widget.writeInt(h0, out, outOff);
        Widget.writeInt(h1, out, outOff + 4);
        Widget.writeInt(h2, out, outOff + 8);
        Widget.writeInt(h3, out, outOff + 12);
        Widget.writeInt(h4, out, outOff + 16);
        flush();
        return 20;
    }

    public final void flush()
    {
        super.flush();
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0xc3d2e1f0;
        blockPos = 0;
        for(int i = 0; i != schedule.length; i++)
            schedule[i] = 0;

    }

    private static int choose(int x, int y, int z)
    {
        // Takes each bit from y where x has a 1 and from z where x has a 0.
        return x & y | ~x & z;
    }

    private static int majority(int x, int y, int z)
    {
        // A bit is set when it is set in at least two of the three inputs.
        return x & y | x & z | y & z;
    }

    protected final void compress()
    {
        // Each expanded word is the XOR of four earlier words, rotated left by one.
        for(int t = 16; t < 80; t++)
        {
            int temp = (schedule[t - 3] ^ schedule[t - 8] ^ schedule[t - 14] ^ schedule[t - 16]);
            schedule[t] = temp << 1 | temp >>> 31;
        }

        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        int idx = 0;
        // The 80 steps are unrolled five per iteration. Instead of shifting a to e along, each
        // line changes which variable plays which role, so after five steps they are back in their
        // starting roles.
        for(int j = 0; j < 4; j++)
        {
            e += (a << 5 | a >>> 27) + choose(b, c, d) + schedule[idx++] + 0x5a827999;
            b = b << 30 | b >>> 2;
            d += (e << 5 | e >>> 27) + choose(a, b, c) + schedule[idx++] + 0x5a827999;
            a = a << 30 | a >>> 2;
            c += (d << 5 | d >>> 27) + choose(e, a, b) + schedule[idx++] + 0x5a827999;
            e = e << 30 | e >>> 2;
            b += (c << 5 | c >>> 27) + choose(d, e, a) + schedule[idx++] + 0x5a827999;
            d = d << 30 | d >>> 2;
            a += (b << 5 | b >>> 27) + choose(c, d, e) + schedule[idx++] + 0x5a827999;
            c = c << 30 | c >>> 2;
        }

        for(int j = 0; j < 4; j++)
        {
            e += (a << 5 | a >>> 27) + (b ^ c ^ d) + schedule[idx++] + 0x6ed9eba1;
            b = b << 30 | b >>> 2;
            d += (e << 5 | e >>> 27) + (a ^ b ^ c) + schedule[idx++] + 0x6ed9eba1;
            a = a << 30 | a >>> 2;
            c += (d << 5 | d >>> 27) + (e ^ a ^ b) + schedule[idx++] + 0x6ed9eba1;
            e = e << 30 | e >>> 2;
            b += (c << 5 | c >>> 27) + (d ^ e ^ a) + schedule[idx++] + 0x6ed9eba1;
            d = d << 30 | d >>> 2;
            a += (b << 5 | b >>> 27) + (c ^ d ^ e) + schedule[idx++] + 0x6ed9eba1;
            c = c << 30 | c >>> 2;
        }

        for(int j = 0; j < 4; j++)
        {
            // Subtracting this value equals, modulo 2^32, adding the standard third-round
            // constant; the fourth round works the same way.
            e += (a << 5 | a >>> 27) + majority(b, c, d) + schedule[idx++] - 0x70e44324;
            b = b << 30 | b >>> 2;
            d += (e << 5 | e >>> 27) + majority(a, b, c) + schedule[idx++] - 0x70e44324;
            a = a << 30 | a >>> 2;
            c += (d << 5 | d >>> 27) + majority(e, a, b) + schedule[idx++] - 0x70e44324;
            e = e << 30 | e >>> 2;
            b += (c << 5 | c >>> 27) + majority(d, e, a) + schedule[idx++] - 0x70e44324;
            d = d << 30 | d >>> 2;
            a += (b << 5 | b >>> 27) + majority(c, d, e) + schedule[idx++] - 0x70e44324;
            c = c << 30 | c >>> 2;
        }

        for(int j = 0; j <= 3; j++)
        {
            e += (a << 5 | a >>> 27) + (b ^ c ^ d) + schedule[idx++] - 0x359d3e2a;
            b = b << 30 | b >>> 2;
            d += (e << 5 | e >>> 27) + (a ^ b ^ c) + schedule[idx++] - 0x359d3e2a;
            a = a << 30 | a >>> 2;
            c += (d << 5 | d >>> 27) + (e ^ a ^ b) + schedule[idx++] - 0x359d3e2a;
            e = e << 30 | e >>> 2;
            b += (c << 5 | c >>> 27) + (d ^ e ^ a) + schedule[idx++] - 0x359d3e2a;
            d = d << 30 | d >>> 2;
            a += (b << 5 | b >>> 27) + (c ^ d ^ e) + schedule[idx++] - 0x359d3e2a;
            c = c << 30 | c >>> 2;
        }

        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        // Words 16 to 79 are overwritten on every call, so only the first 16 need clearing for the
        // next block.
        blockPos = 0;
        for(int i = 0; i < 16; i++)
            schedule[i] = 0;

    }

}
