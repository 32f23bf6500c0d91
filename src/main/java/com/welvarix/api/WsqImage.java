package com.welvarix.api;

/**
 * An 8-bit grey image, row by row, as WSQ encodes and decodes it.
 */
class WsqImage
{
    private final byte[] data;
    private final int width;
    private final int height;
    final int ppi;
    final int depth;
    final int lossy;

    WsqImage(byte[] data, int width, int height, int ppi, int depth, int lossy)
    {
        this.data = data;
        this.width = width;
        this.height = height;
        this.ppi = ppi;
        this.depth = depth;
        this.lossy = lossy;
    }

    int getWidth()
    {
        return width;
    }

    int getHeight()
    {
        return height;
    }

    byte[] getData()
    {
        return data;
    }
}
