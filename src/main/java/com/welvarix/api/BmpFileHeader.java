package com.welvarix.api;

/**
 * The 14-byte file header of a BMP file.
 */
class BmpFileHeader
{
    char signature1;
    char signature2;
    int fileSize;
    int reserved;
    int dataOffset;
}
