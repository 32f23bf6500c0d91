package com.welvarix.api;

import java.util.Arrays;

/**
 * A growable list of bytes, used to build frames and collect replies.
 */
class ByteBuffer
{
    private byte[] data = new byte[64];
    private int count = 0;

    void appendByte(byte b)
    {
        if (count == data.length)
        {
            data = Arrays.copyOf(data, count * 2);
        }
        data[count++] = b;
    }

    void appendBytes(byte[] bytes)
    {
        appendBytes(bytes, bytes.length);
    }

    /**
     * Appends the first n bytes; n of 0 or less appends nothing.
     */
    void appendBytes(byte[] bytes, int n)
    {
        for (int i = 0; i < n; i++)
        {
            appendByte(bytes[i]);
        }
    }

    /**
     * @return a copy of exactly the bytes held, empty when there are none
     */
    byte[] getBuffer()
    {
        return Arrays.copyOf(data, count);
    }

    int length()
    {
        return count;
    }
}
