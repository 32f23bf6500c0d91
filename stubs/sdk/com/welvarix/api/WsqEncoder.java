// Stand-in for a WSQ encoder (no served package encodes WSQ): a plain one of the project's own, written from the
// WSQ file format and kept to what FpsImageAPI.bConvertRaw2Wsq needs. It splits the image into the format's 64
// wavelet subbands with the standard 9/7 filters, quantizes the 60 coded ones with one uniform step derived from the
// bitrate, and codes them in one block with one fixed Huffman table (an 8-bit code for every symbol).
package com.welvarix.api;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class WsqEncoder
{
    // Analysis filters, centre tap first: lowpass (9 taps) and highpass (7 taps)
    private static final double[] LO = {0.852698679009, 0.377402855613, -0.110624404418, -0.023849465020, 0.037828455507};
    private static final double[] HI = {0.788485616406, -0.418092273222, -0.040689417609, 0.064538882629};
    // The decomposition, in the order the decoder reads the subbands: '(' splits a region into four (top left, top
    // right, bottom left, bottom right; a right or bottom child keeps its high band first), 'L' is a coded subband
    // and 'D' the highest one, which WSQ leaves out
    private static final String TREE = "(((((LLLL)LLL)(LLLL)(LLLL)(LLLL))((LLLL)(LLLL)(LLLL)(LLLL))((LLLL)(LLLL)(LLLL)(LLLL))L)"
            + "(LLLL)(LLLL)D)";

    static void encode(OutputStream out, WsqImage image, float bitrate, boolean nistHeader, String comment) throws IOException
    {
        int w = image.getWidth();
        int h = image.getHeight();
        float[] f = new float[w * h];
        for (int i = 0; i < f.length; i++)
        {
            f[i] = (image.getData()[i] & 0xFF) - 128; // shift 128, scale 1
        }
        List<int[]> bands = new ArrayList<>();
        split(f, w, 0, 0, 0, w, h, false, false, bands);

        // One step for every coded subband, 8 / bitrate grey levels, in hundredths as the table holds it; with a bin
        // centre of 0.5 and a zero bin as wide as the step, the decoder rebuilds a coefficient as step * q
        int iStep = Math.round(800 / bitrate);
        // The coded data: symbol s has the 8-bit code s - 1. 1..100 are runs of zeros, 105/106 longer runs counted
        // in the next one/two bytes, 107..254 the values s - 180, 101..104 a positive/negative value in the next
        // one/two bytes
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int zeros = 0;
        for (int[] b : bands)
        {
            for (int y = b[1]; y < b[1] + b[3]; y++)
            {
                for (int x = b[0]; x < b[0] + b[2]; x++)
                {
                    int q = Math.round(f[y * w + x] * 100 / iStep);
                    if (q == 0)
                    {
                        zeros++;
                        continue;
                    }
                    zeros = putZeros(data, zeros);
                    int a = Math.abs(q);
                    if (q >= -73 && q <= 74)
                    {
                        put(data, q + 180 - 1);
                    }
                    else if (a < 256)
                    {
                        put(data, (q > 0 ? 101 : 102) - 1);
                        put(data, a);
                    }
                    else
                    {
                        put(data, (q > 0 ? 103 : 104) - 1);
                        put(data, a >> 8);
                        put(data, a & 0xFF);
                    }
                }
            }
        }
        putZeros(data, zeros);

        DataOutputStream o = new DataOutputStream(out);
        o.writeShort(0xFFA0); // SOI
        if (nistHeader) // the usual NISTCOM comment with the image's attributes
        {
            writeComment(o, "NIST_COM 7\nPIX_WIDTH " + w + "\nPIX_HEIGHT " + h + "\nPIX_DEPTH " + image.depth
                    + "\nPPI " + image.ppi + "\nLOSSY " + image.lossy + "\nWSQ_BITRATE " + bitrate);
        }
        o.writeShort(0xFFA4); // DTT: filter lengths, then sign, decimal scale and value of each half filter's taps
        o.writeShort(4 + 6 * (LO.length + HI.length));
        o.writeByte(2 * LO.length - 1);
        o.writeByte(2 * HI.length - 1);
        for (int i = 0; i < LO.length + HI.length; i++)
        {
            double c = i < LO.length ? LO[i] : HI[i - LO.length];
            o.writeByte(c < 0 ? 1 : 0);
            o.writeByte(9);
            o.writeInt((int) Math.round(Math.abs(c) * 1e9));
        }
        o.writeShort(0xFFA5); // DQT: bin centre, then step and zero bin of the 64 subbands
        o.writeShort(5 + 6 * 64);
        o.writeByte(1);
        o.writeShort(5);
        for (int i = 0; i < 64; i++)
        {
            int v = i < bands.size() ? iStep : 0;
            o.writeByte(2);
            o.writeShort(v);
            o.writeByte(2);
            o.writeShort(v);
        }
        o.writeShort(0xFFA6); // DHT: table 0, 254 codes of 8 bits for the symbols 1..254
        o.writeShort(3 + 16 + 254);
        o.writeByte(0);
        for (int i = 1; i <= 16; i++)
        {
            o.writeByte(i == 8 ? 254 : 0);
        }
        for (int s = 1; s <= 254; s++)
        {
            o.writeByte(s);
        }
        o.writeShort(0xFFA2); // SOF: black, white, height, width, shift 128, scale 1, encoder, software
        o.writeShort(17);
        o.writeByte(0);
        o.writeByte(255);
        o.writeShort(h);
        o.writeShort(w);
        o.writeByte(0);
        o.writeShort(128);
        o.writeByte(0);
        o.writeShort(1);
        o.writeByte(2);
        o.writeShort(0);
        o.writeShort(0xFFA3); // SOB with table 0
        o.writeShort(3);
        o.writeByte(0);
        data.writeTo(o);
        o.writeShort(0xFFA1); // EOI
        o.flush();
    }

    // Transforms the region for the TREE node at pos, lists its coded subbands, returns the position after it
    private static int split(float[] f, int w, int pos, int x, int y, int cw, int ch, boolean invRow, boolean invCol,
                             List<int[]> bands)
    {
        char c = TREE.charAt(pos++);
        if (c != '(')
        {
            if (c == 'L')
            {
                bands.add(new int[] {x, y, cw, ch});
            }
            return pos;
        }
        for (int r = 0; r < ch; r++)
        {
            analyse(f, (y + r) * w + x, 1, cw, invRow);
        }
        for (int k = 0; k < cw; k++)
        {
            analyse(f, y * w + x + k, w, ch, invCol);
        }
        int fw = invRow ? cw / 2 : (cw + 1) / 2;
        int fh = invCol ? ch / 2 : (ch + 1) / 2;
        pos = split(f, w, pos, x, y, fw, fh, false, false, bands);
        pos = split(f, w, pos, x + fw, y, cw - fw, fh, true, false, bands);
        pos = split(f, w, pos, x, y + fh, fw, ch - fh, false, true, bands);
        pos = split(f, w, pos, x + fw, y + fh, cw - fw, ch - fh, true, true, bands);
        return pos + 1;
    }

    // One level of the 1-D transform with mirrored ends: lowpass at even samples, highpass at odd ones
    private static void analyse(float[] f, int start, int step, int n, boolean inv)
    {
        float[] s = new float[n];
        for (int i = 0; i < n; i++)
        {
            s[i] = f[start + i * step];
        }
        int nl = (n + 1) / 2;
        for (int k = 0; k < n; k++)
        {
            double[] t = (k & 1) == 0 ? LO : HI;
            double v = t[0] * s[k];
            for (int j = 1; j < t.length; j++)
            {
                v += t[j] * (s[mirror(k - j, n)] + s[mirror(k + j, n)]);
            }
            int o = (k & 1) == 0 ? (inv ? n / 2 : 0) + k / 2 : (inv ? 0 : nl) + k / 2;
            f[start + o * step] = (float) v;
        }
    }

    private static int mirror(int i, int n)
    {
        int p = 2 * n - 2;
        i = Math.abs(i) % p;
        return i < n ? i : p - i;
    }

    private static int putZeros(ByteArrayOutputStream data, int n)
    {
        for (int k; n > 0; n -= k)
        {
            k = Math.min(n, 0xFFFF);
            if (k <= 100)
            {
                put(data, k - 1);
            }
            else if (k < 256)
            {
                put(data, 105 - 1);
                put(data, k);
            }
            else
            {
                put(data, 106 - 1);
                put(data, k >> 8);
                put(data, k & 0xFF);
            }
        }
        return 0;
    }

    // A byte of the coded data; a 0xFF is followed by a stuffed 0 so that it is not read as a marker
    private static void put(ByteArrayOutputStream data, int b)
    {
        data.write(b);
        if (b == 0xFF)
        {
            data.write(0);
        }
    }

    private static void writeComment(DataOutputStream o, String text) throws IOException
    {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        o.writeShort(0xFFA8);
        o.writeShort(2 + b.length);
        o.write(b);
    }
}
