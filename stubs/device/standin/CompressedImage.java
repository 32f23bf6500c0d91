// Stand-in for the fingerprint scanner's image compressor: writes the compressed raw format that the SDK's decoder reads.
package standin;

/**
 * The scanner's compressed raw image: a 12-byte raw header, two level bytes, then two or three passes,
 * each a frequency table and an arithmetic code. Every 2x2 block of pixels becomes one sample in each of four
 * subbands: the block mean A (sent as differences to the sample before, modulo 256), then the horizontal,
 * vertical and diagonal details, which the decoder adds back as A+T+H+F, A-T+H-F, A+T-H-F, A-T-H+F.
 * Pass one codes the mean subband, pass two the three detail subbands one after another, or, in three
 * passes, the horizontal and vertical ones, leaving the diagonal one to pass three. A block is
 * rebuilt exactly when its four pixels allow it, and otherwise within a grey level or two.
 */
public class CompressedImage
{
    private static final long HALF = 32768, QUARTER = 16384;

    /**
     * @param pixels width x height grey pixels, row by row
     * @param step the detail quantizer, 1, 2, 4...; the level byte holds its log2 plus one
     * @param passes 2 or 3
     * @return the compressed image, header included
     */
    public static byte[] encode(byte[] pixels, int width, int height, int step, int passes)
    {
        int n = width * height / 4;
        int[] mean = new int[n], details = new int[3 * n];
        int[] best = new int[4], c = new int[4];
        for (int p = 0; p < n; p++)
        {
            int o = (p / (width / 2)) * 2 * width + (p % (width / 2)) * 2;
            int a = pixels[o] & 0xFF, b = pixels[o + 1] & 0xFF, d = pixels[o + width] & 0xFF, e = pixels[o + width + 1] & 0xFF;
            double[] exact = { (a + b + d + e) / 4.0, (a - b + d - e) / 4.0 / step, (a + b - d - e) / 4.0 / step, (a - b - d + e) / 4.0 / step };
            long bestCost = Long.MAX_VALUE;
            for (int k = 0; k < 16; k++)
            {
                for (int i = 0; i < 4; i++)
                    c[i] = (int) ((k >> i & 1) == 0 ? Math.floor(exact[i]) : Math.ceil(exact[i]));
                c[0] = Math.max(0, Math.min(255, c[0]));
                for (int i = 1; i < 4; i++)
                    c[i] = Math.max(-128 / step, Math.min(127 / step, c[i]));
                int t = (byte) (c[1] * step), h = (byte) (c[2] * step), f = (byte) (c[3] * step);
                int e0 = clamp(c[0] + t + h + f) - a, e1 = clamp(c[0] - t + h - f) - b;
                int e2 = clamp(c[0] + t - h - f) - d, e3 = clamp(c[0] - t - h + f) - e;
                int worst = Math.max(Math.max(Math.abs(e0), Math.abs(e1)), Math.max(Math.abs(e2), Math.abs(e3)));
                long cost = (long) worst << 20 | (e0 * e0 + e1 * e1 + e2 * e2 + e3 * e3);
                if (cost < bestCost)
                {
                    bestCost = cost;
                    System.arraycopy(c, 0, best, 0, 4);
                }
            }
            mean[p] = best[0];
            for (int i = 0; i < 3; i++)
                details[i * n + p] = best[i + 1] & 0xFF;
        }
        for (int p = n - 1; p > 0; p--)
            mean[p] = (mean[p] - mean[p - 1]) & 0xFF;

        Bits out = new Bits();
        for (byte b : FingerUnit.header(0x3C))
            out.writeByte(b & 0xFF);
        int level = 32 - Integer.numberOfLeadingZeros(step);
        out.writeByte((passes - 1) << 4 | 1); // the passes less one; mean subband at step 1
        out.writeByte(level << 4 | level);
        pass(out, mean);
        if (passes == 3)
        {
            pass(out, java.util.Arrays.copyOf(details, 2 * n));
            pass(out, java.util.Arrays.copyOfRange(details, 2 * n, 3 * n));
        }
        else
            pass(out, details);
        return out.toByteArray();
    }

    private static int clamp(int v)
    {
        return v < 0 ? 0 : Math.min(255, v);
    }

    /** Writes one pass: its frequency table, then its arithmetic code padded to the bytes the decoder reads. */
    private static void pass(Bits out, int[] symbols)
    {
        long[] count = new long[256];
        long max = 1;
        for (int s : symbols)
            max = Math.max(max, ++count[s]);
        // A frequency has 14 bits at most: 6 in its code byte and 8 in the next
        double scale = Math.min(16000.0 / symbols.length, 16383.0 / max);
        int[] freq = new int[256];
        for (int i = 0; i < 256; i++)
            freq[i] = count[i] == 0 ? 0 : (int) Math.max(1, count[i] * scale);
        for (int i = 0; i < 256; )
        {
            if (freq[i] == 0)
            {
                int run = 0;
                while (i < 256 && freq[i] == 0 && run < 63)
                {
                    run++;
                    i++;
                }
                out.writeByte(0x80 | run);
                continue;
            }
            if (freq[i] < 128)
                out.writeByte(freq[i]);
            else
            {
                out.writeByte(0xC0 | freq[i] & 0x3F);
                out.writeByte(freq[i] >> 6);
            }
            i++;
        }
        long[] low = new long[256], high = new long[256];
        long total = 0;
        for (int i = 0; i < 256; i++)
        {
            low[i] = total;
            total += freq[i];
            high[i] = total;
        }

        long lo = 0, hi = 0xFFFF;
        int pending = 0;
        for (int s : symbols)
        {
            long range = hi - lo + 1;
            hi = lo + high[s] * range / total - 1;
            lo = lo + range * low[s] / total;
            while (true)
            {
                if (hi < HALF)
                {
                    out.bitPlusPending(0, pending);
                    pending = 0;
                }
                else if (lo >= HALF)
                {
                    out.bitPlusPending(1, pending);
                    pending = 0;
                    lo -= HALF;
                    hi -= HALF;
                }
                else if (lo >= QUARTER && hi < 3 * QUARTER)
                {
                    pending++;
                    lo -= QUARTER;
                    hi -= QUARTER;
                }
                else
                    break;
                lo <<= 1;
                hi = hi << 1 | 1;
            }
        }
        // A value inside the last interval, then zeros up to the 16 bits the decoder holds beyond the shifts.
        out.bitPlusPending(lo < QUARTER ? 0 : 1, pending + 1);
        for (int i = 2; i < 16; i++)
            out.bit(0);
        out.align();
    }

    /** A bit writer, most significant bit first. */
    private static class Bits
    {
        private final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        private int current, used;

        void bit(int b)
        {
            current = current << 1 | b;
            if (++used == 8)
            {
                bytes.write(current);
                current = 0;
                used = 0;
            }
        }

        void bitPlusPending(int b, int pending)
        {
            bit(b);
            for (int i = 0; i < pending; i++)
                bit(1 - b);
        }

        void align()
        {
            while (used != 0)
                bit(0);
        }

        void writeByte(int v)
        {
            bytes.write(v & 0xFF);
        }

        byte[] toByteArray()
        {
            return bytes.toByteArray();
        }
    }
}
