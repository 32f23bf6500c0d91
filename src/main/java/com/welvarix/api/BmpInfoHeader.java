package com.welvarix.api;

/**
 * The 40-byte information header of a BMP file.
 */
class BmpInfoHeader
{
    int headerSize;
    int width;
    int height;
    int planes;
    int bitCount;
    int compression;
    int imageSize;
    int xPixelsPerMeter;
    int yPixelsPerMeter;
    int colorsUsed;
    int colorsImportant;
}
