/*
 * Converts fingerprint images between several forms: a compressed raw stream; an uncompressed raw
 * layout; 8-bit and 24-bit BMP; WSQ; and an ISO FIR record. The uncompressed raw layout is a
 * 12-byte header, with the row count in bytes 2–3 and the column count in bytes 4–5 (both
 * little-endian), followed by 8-bit pixels. Decompression goes from bGetUncompressedRawData to
 * getUncompressedLength and decodeCompressedRaw, then to decodeBlocks. For each coded level,
 * decodeBlocks calls readFrequencyTable and then arithmeticDecode, and it finally calls
 * interleaveSubbands to rebuild pixels from four subbands. The static cumulativeHigh,
 * cumulativeLow and totalFrequency tables live between allocateTables and releaseTables, so two
 * decodes running at once would overwrite each other's tables. The WSQ methods flip the rows of a
 * 256x400 image around WsqEncoder and WsqDecoder, and bGetFpsImageBmpData pads that image with
 * white to 384x400 before writing a 24-bit BMP.
 */
package com.welvarix.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * FpsImageAPI converts fingerprint images between compressed raw data,
 * uncompressed raw data, BMP, WSQ and ISO FIR formats.
 */
public class FpsImageAPI {

    // --- Private constants ---//
    private static final String TAG = "Ezy FPS Image ";

    /**
     * Result codes that decodeCompressedRaw reports after translating the internal decoder codes
     * declared further down; ERROR_MEMORY and ERROR_ALLOC share the value -6.
     */
    private static final int ERROR_MEMORY = -6;
    private static final int ERROR_GENERIC = -1;

    private static final int ERROR_NONE = 0;

    /**
     * COLUMN_STEP divides the row count into level sizes in decodeBlocks and is the row alignment
     * checked in bGetBmpFileData. BYTES_PER_PIXEL is the three B, G, R bytes written per pixel of
     * a 24-bit BMP.
     */
    static private final int COLUMN_STEP = 4;
    static private final int BYTES_PER_PIXEL = 3;

    /**
     * Per-symbol cumulative frequency bounds for the arithmetic decoder, filled by
     * readFrequencyTable. After it runs, cumulativeHigh[i] is the sum of the counts of symbols
     * 0..i and cumulativeLow[i] the sum of symbols 0..i-1, so symbol i owns the slice [low, high).
     * For example, counts 3, 0, 5 give high 3, 3, 8 and low 0, 3, 3, with a total of 8.
     */
    private static int[] cumulativeHigh;
    private static int[] cumulativeLow;
    private static int totalFrequency;

    // Arithmetic decoder range limits
    private static final int MAX_RANGE = 65535;        // 2^16 - 1
    /**
     * Interval boundaries used by arithmeticDecode to decide when the 16-bit interval can be
     * doubled: wholly in the lower half, wholly in the upper half, or inside the middle two
     * quarters.
     */
    private static final int QUARTER_RANGE = 16384;    // 2^14
    private static final int HALF_RANGE = 32768;       // 2^15
    private static final int THREE_QUARTER_RANGE = 49152;	// 2^16 - 2^14

    /**
     * Internal status codes from decodeBlocks and arithmeticDecode, which decodeCompressedRaw maps
     * onto the result codes above. The -11 that readFrequencyTable can return is not among them
     * and falls to that mapping's default.
     */
    private static final int ERROR_NULL_INPUT = -691;
    private static final int ERROR_BAD_LEVELS = -692;
    private static final int ERROR_ALLOC = -6;
    private static final int ERROR_INVALID_ARGS = -5;
    private static final int ERROR_CORRUPT = -376;
    private static final int ERROR_DECODE_OVERRUN = -690;

    private static int bitCounter = 5;

    /**
     * Linear scan for the first symbol whose cumulative upper bound exceeds the scaled count.
     * Because cumulativeHigh never decreases, that is the symbol whose [low, high) slice contains
     * the count. With high bounds 3, 3, 8, a count of 2 gives symbol 0 and a count of 3 or 4 gives
     * symbol 2, skipping the zero-count symbol 1. A count at or above totalFrequency matches
     * nothing and yields 0.
     */
    private static int findSymbol(int frequentCount) {

        int index;

        for (index = 0; index < 256; ++index) {
            if (cumulativeHigh[index] > frequentCount) {
                return index;
            }
        }

        // No symbol found: fall back to the first one
        return 0;
    }

    /**
     * Decodes the stream that follows the 12-byte raw header into rows*binsLenInBytes pixels. A
     * two-byte level header selects one to three coding passes; each pass has its own frequency
     * table and arithmetic-coded block of symbols. Passes write consecutive regions of one subband
     * buffer, which interleaveSubbands then turns into the image. binsLenInBytes is the column
     * count, and bytesRead is the number of valid bytes in bCompressedImageBuffer. The result is
     * ERROR_NONE or a negative code.
     */
    private static int decodeBlocks(int decode_mode,
                                    byte[] bDecomprImageByteBuffer,
                                    int binsLenInBytes,
                                    int l_iNoofRows,
                                    byte[] bCompressedImageBuffer,
                                    int bytesRead
    ) {
        int l_i_Ret = 0;
        int[] l_iNoofLevels = new int[4];
        int[] l_iStartIndexes = new int[4];
        int[] l_iNoofElementsinLevels = new int[4];

        int l_iStartPosOfCompresImgBuffer = 0;
        int l_iCurrLevel = 0;
        int l_iLevelHeaderSize = 0;

        byte[] l_DecodedSubbands;
        byte[] l_RemainingData;

        if (decode_mode != 0) { // Only decode mode 0 is supported
            return ERROR_NULL_INPUT;
        }

        if (bDecomprImageByteBuffer == null) {
            return ERROR_NULL_INPUT;
        }

        // Get the Levels for each Cycle...
        // The cycle depends on the ImageSize...

        l_iNoofLevels[0] = (bCompressedImageBuffer[0]) >> 4;
        // Byte 0 holds levels[0] in its high nibble and levels[1] in its low nibble, and byte 1
        // holds levels[2] and levels[3] the same way. Shifting a signed byte makes a first byte of
        // 0x80 or above give a negative levels[0], which ends in ERROR_BAD_LEVELS.
        l_iNoofLevels[1] = (bCompressedImageBuffer[0]) & 0x0F;
        l_iNoofLevels[2] = (bCompressedImageBuffer[1]) >> 4;
        l_iNoofLevels[3] = (bCompressedImageBuffer[1]) & 0x0F;

        // Check for errors and get the size for each level

        l_iLevelHeaderSize = 2; // The level header takes the first two bytes

        // levels[1] must be non-zero, and a non-zero levels[3] is only accepted together with a
        // non-zero levels[2].
        if ((l_iNoofLevels[1]) == 0) {
            l_i_Ret = ERROR_BAD_LEVELS;
        } else if (((l_iNoofLevels[2]) == 0)
                && ((l_iNoofLevels[3]) != 0)) {

            l_i_Ret = ERROR_BAD_LEVELS;
        } else {

            // Sizes are counted in rows of binsLenInBytes symbols. The first subband takes a
            // quarter of the rows; when levels[2] is set, the middle pair takes half; when
            // levels[3] is set, the last subband takes a quarter. With 400 rows these are 100, 200
            // and 100, which together cover the whole image.
            l_iNoofElementsinLevels[0] = l_iNoofRows / COLUMN_STEP;
            l_iNoofElementsinLevels[1] = ((l_iNoofLevels[2]) != 0) ? (l_iNoofRows / (COLUMN_STEP / 2)) : 0;

            l_iNoofElementsinLevels[2] = ((l_iNoofLevels[3]) != 0) ? (l_iNoofRows / COLUMN_STEP) : 0;


            // levels[0] is the number of passes minus one. Case 0 folds every size into a single
            // pass starting at index 0, case 1 splits off the first subband, and case 2 gives each
            // of the three regions its own pass.
            switch (l_iNoofLevels[0]) {

                case 0: {

                    l_iStartIndexes[0] = 0;
                    l_iNoofElementsinLevels[0] += l_iNoofElementsinLevels[1];
                    l_iNoofElementsinLevels[0] += l_iNoofElementsinLevels[2];

                    break;
                }
                case 1: {

                    if ((l_iNoofLevels[1]) == 0) {
                        return (ERROR_BAD_LEVELS);
                    }

                    l_iStartIndexes[0] = 0;
                    // Each later pass starts right after the symbols of the previous one. For 400
                    // rows and 256 columns, case 2 gives start indexes 0, 25600 and 76800, and the
                    // last region ends at 102400 = 400 * 256.
                    l_iStartIndexes[1] = l_iNoofElementsinLevels[0] * binsLenInBytes;
                    l_iNoofElementsinLevels[1] += l_iNoofElementsinLevels[2];

                    break;
                }
                case 2: {

                    if ((l_iNoofLevels[2]) == 0) {

                        return (ERROR_BAD_LEVELS);
                    }

                    l_iStartIndexes[0] = 0;
                    l_iStartIndexes[1] = l_iNoofElementsinLevels[0] * binsLenInBytes;

                    l_iStartIndexes[2] = l_iStartIndexes[1] + l_iNoofElementsinLevels[1] * binsLenInBytes;

                    break;
                }
                default: {

                    return (ERROR_BAD_LEVELS);
                }
            }

            // The nibbles of levels 1–3 become multipliers: a nibble n gives 1 << (n - 1), so 1
            // gives 1 and 3 gives 4. Zero stays 0, which tells interleaveSubbands to treat that
            // subband as empty. levels[0] is left as it is because it still drives the pass count
            // below.
            l_iNoofLevels[1] = (l_iNoofLevels[1] != 0) ? (1 << (l_iNoofLevels[1] - 1)) : 0;
            l_iNoofLevels[2] = (l_iNoofLevels[2] != 0) ? (1 << (l_iNoofLevels[2] - 1)) : 0;
            l_iNoofLevels[3] = (l_iNoofLevels[3] != 0) ? (1 << (l_iNoofLevels[3] - 1)) : 0;

            /* Allocate the arrays...*/
            allocateTables();
            // One symbol per output pixel; each pass fills its own region of this buffer.
            l_DecodedSubbands = new byte[l_iNoofRows * binsLenInBytes];
            if (l_DecodedSubbands == null) {

                System.out.println("COMPRESS_RET_ALLOC_FAILED");
                return (ERROR_ALLOC);
            }

            // The coded data for the first pass begins after the two level-header bytes.
            l_iStartPosOfCompresImgBuffer = l_iLevelHeaderSize;
            l_iCurrLevel = 0;

            // Runs levels[0] + 1 passes. Each pass reads a frequency table and then its coded
            // symbols, and both calls return how many bytes they consumed so the read position can
            // move forward. The remaining bytes are copied into a fresh array because both callees
            // index their input from 0.
            while (l_iCurrLevel <= l_iNoofLevels[0]) {

                l_RemainingData = new  byte[bytesRead - l_iStartPosOfCompresImgBuffer];
                System.arraycopy(bCompressedImageBuffer, l_iStartPosOfCompresImgBuffer, l_RemainingData, 0, (bytesRead - l_iStartPosOfCompresImgBuffer));

                // A table whose run-length codes reach past the remaining bytes throws here, and
                // bGetUncompressedRawData catches that and returns null.
                l_i_Ret = readFrequencyTable(l_RemainingData);  // returns the number of table bytes read
                if (l_i_Ret < 0) {
                    break;
                }

                l_iStartPosOfCompresImgBuffer += l_i_Ret;
                l_RemainingData = new  byte[bytesRead - l_iStartPosOfCompresImgBuffer];
                System.arraycopy(bCompressedImageBuffer, l_iStartPosOfCompresImgBuffer, l_RemainingData, 0, (bytesRead - l_iStartPosOfCompresImgBuffer));

                // Decodes binsLenInBytes times the element count of this pass, using the tables
                // just read and writing from this pass's start index.
                l_i_Ret = arithmeticDecode(l_RemainingData,
                        (bytesRead - l_iStartPosOfCompresImgBuffer),
                        binsLenInBytes,
                        l_iNoofElementsinLevels[l_iCurrLevel],
                        l_DecodedSubbands,
                        l_iStartIndexes[l_iCurrLevel]);

                // Leaves the negative code in l_i_Ret so it becomes this method's result.
                if (l_i_Ret < 0) {
                    break;
                }

                l_iStartPosOfCompresImgBuffer += l_i_Ret;
                l_iCurrLevel++;

            }

            // The image is only rebuilt when every pass succeeded.
            if (l_i_Ret >= 0) {

                interleaveSubbands(bDecomprImageByteBuffer, binsLenInBytes, l_iNoofRows, l_DecodedSubbands,
                        l_iNoofLevels[1], l_iNoofLevels[2], l_iNoofLevels[3]);
                l_i_Ret = ERROR_NONE;
            }

            // Runs after the loop on success and on failure alike, so the shared tables are
            // dropped once allocateTables has been called.
            releaseTables();

            System.out.println("retval l_i_Ret : " + l_i_Ret);
        }

        return (l_i_Ret);
    }

    /**
     * A 16-bit integer arithmetic decoder that reads bits most significant first. It first loads
     * 16 bits into the value register. For each symbol it scales the value's position in [low,
     * high] to a cumulative count, looks the symbol up, and narrows the interval to that symbol's
     * slice. It then doubles the interval and shifts in a new bit for as long as the
     * renormalisation tests allow. The result is the number of bytes consumed, or
     * ERROR_DECODE_OVERRUN.
     */
    private static int arithmeticDecode(byte[] i_p_CompressedBuffer,
                                        int i_i_CompressedSize,
                                        int i_i_NoofCols,
                                        int i_i_NoofRows,
                                        byte[] o_p_DecodedSubbands,
                                        int i_i_StartIndex) {

        int l_i_ByteCount;
        int l_i_BitCount;
        long l_l_High;
        long l_l_Low;
        long l_l_Range;
        int l_i_Value;
        long l_l_FrequentCount;
        int l_loop_i;
        int l_i_BytesLeft;
        int l_i_Index;
        int l_i_OutIdx = 0;
        l_i_ByteCount = 0;
        l_i_BitCount = 7;
        l_i_Value = 0;
        l_loop_i = 0;
        l_i_BytesLeft = i_i_CompressedSize;

        // Load the first 16 bits into the value register
        while (l_loop_i < 16) {
            // Shifting and then masking with 0x01 extracts bit l_i_BitCount correctly even when
            // the byte is negative.
            l_i_Value = ((l_i_Value) << 1) + (((i_p_CompressedBuffer[l_i_ByteCount]) >> (l_i_BitCount)) & 0x01);
            l_i_BitCount--;

            if ((l_i_BitCount) == -1) {

                l_i_BitCount = 7;
                l_i_ByteCount++;
                l_i_BytesLeft--;

                // l_i_BytesLeft drops by one for each fully read byte; reaching -1 means more
                // bytes were read than i_i_CompressedSize allows.
                if (l_i_BytesLeft == -1) {
                    return (ERROR_DECODE_OVERRUN);
                }
            }

            l_loop_i++;
        }

        // Each level's symbols are written from that level's start index
        l_i_OutIdx = i_i_StartIndex;
        l_loop_i = 0;
        l_l_Low = 0;
        l_l_High = MAX_RANGE;


        // A pass always decodes exactly i_i_NoofCols * i_i_NoofRows symbols.
        while (l_loop_i < (i_i_NoofCols * i_i_NoofRows)) {

            l_l_Range = (l_l_High - l_l_Low) + 1;
            // Maps the value's position inside the interval onto the scale 0..totalFrequency-1.
            // For example, with value 30000, low 0, range 65536 and a total of 8, the count is
            // (30001 * 8 - 1) / 65536 = 3, which lies in symbol 2's slice [3, 8) for the counts 3,
            // 0, 5.
            l_l_FrequentCount = (((l_i_Value - (l_l_Low)) + 1) * totalFrequency - 1) / l_l_Range;

            l_i_Index = findSymbol((int) l_l_FrequentCount);

            o_p_DecodedSubbands[l_i_OutIdx++] = (byte) l_i_Index;

            // High must be computed before low because both formulas need the old low. For the
            // slice [3, 8) of 8 in the full range, high stays 65535 and low becomes 65536 * 3 / 8
            // = 24576.
            l_l_High = cumulativeHigh[l_i_Index] * l_l_Range / (totalFrequency) + (l_l_Low) - 1;
            l_l_Low = l_l_Range * cumulativeLow[l_i_Index] / (totalFrequency) + (l_l_Low);

            while (true) {
                // An interval wholly in the lower half needs no offset and only the doubling
                // below.
                if (l_l_High < HALF_RANGE) {
                } else if (l_l_Low >= HALF_RANGE) {

                    // An interval wholly in the upper half is moved down by half before doubling,
                    // and the value is moved with it.
                    l_i_Value -= HALF_RANGE;
                    l_l_Low -= HALF_RANGE;
                    l_l_High -= HALF_RANGE;
                } else if (l_l_Low >= QUARTER_RANGE && l_l_High < THREE_QUARTER_RANGE) {

                    // An interval straddling the middle but inside the central two quarters is
                    // shifted down a quarter, so doubling keeps it inside 0..65535.
                    l_i_Value -= QUARTER_RANGE;
                    l_l_Low -= QUARTER_RANGE;
                    l_l_High -= QUARTER_RANGE;
                } else {
                    // Neither half nor the middle quarters contain the interval, so no further
                    // bits can be shifted in for this symbol. In the 24576..65535 example above,
                    // low passes the quarter test but high is not below 49152.
                    break;
                }

                // Doubling low and doubling high plus one keep the interval's size in step with
                // the value, which takes one new stream bit here.
                l_l_Low = (l_l_Low) << 1;
                l_l_High = ((l_l_High) << 1) + 1;
                l_i_Value = ((l_i_Value) << 1) + (((i_p_CompressedBuffer[l_i_ByteCount]) >> (l_i_BitCount)) & 0x01);
                l_i_BitCount--;

                if ((l_i_BitCount) == -1) {

                    l_i_BitCount = 7;
                    l_i_ByteCount++;
                    l_i_BytesLeft--;
                    if (l_i_BytesLeft == -1) {

                        System.out.println("loop :end y " + l_i_ByteCount);
                        System.out.println("loop :end " + l_i_BytesLeft);
                        return (ERROR_DECODE_OVERRUN);
                    }
                }
            }

            l_loop_i++;
        }

        // A partly read last byte is counted as consumed, so the next pass's frequency table
        // starts on a byte boundary.
        if ((l_i_BitCount) != 7) {

            l_i_BytesLeft--;
            if (l_i_BytesLeft == -1) {
                System.out.println("COMP_arit_decode i_i_CompressedSize in if loop :end " + l_i_BytesLeft);
                return (ERROR_DECODE_OVERRUN);
            }
        }

        // Bytes consumed by this pass, used by decodeBlocks to advance its read position.
        return (i_i_CompressedSize - l_i_BytesLeft);
    }

    /**
     * Splits the decoded symbols into four subbands of rows*cols/4 samples each, in order. From
     * each sample position it rebuilds one 2x2 block of pixels from an average a and three detail
     * terms b, c, d: top-left a+b+c+d, top-right a-b+c-d, bottom-left a+b-c-d, bottom-right
     * a-b-c+d. Each pixel is clamped to 0..255. The loops step by two, so the row and column
     * counts are expected to be even.
     */
    private static int interleaveSubbands(byte[] o_p_ImageBuffer,
                                          int i_i_NoofCols,
                                          int i_i_NoofRows,
                                          byte[] i_p_DecodedSubbands,
                                          int i_i_NoofLevelsLevel1,
                                          int i_i_NoofLevelsLevel2,
                                          int i_i_NoofLevelsLevel3) {
        byte[] l_p_Level1 = null;
        byte[] l_p_Level2 = null;
        byte[] l_p_Level3 = null;
        byte[] l_p_Level4 = null;

        int l_i_Row = 0;
        int l_i_Col = 0;

        int l_i_Pixel = 0;
        int l_i_AddPixel_1 = 0;
        int l_i_DiffPixel_1 = 0;
        int l_i_AddPixel_2 = 0;
        int l_i_DiffPixel_2 = 0;

        int l_d_Avg = 0;

        byte l_d_LevelTwoData = 0;
        byte l_d_LevelThreeData = 0;
        byte l_d_LevelFourData = 0;

        // Four equal subbands; together they hold rows*cols samples, matching the buffer filled by
        // decodeBlocks.
        l_p_Level1 = new byte[i_i_NoofRows * i_i_NoofCols / 4];
        l_p_Level2 = new byte[i_i_NoofRows * i_i_NoofCols / 4];
        l_p_Level3 = new byte[i_i_NoofRows * i_i_NoofCols / 4];
        l_p_Level4 = new byte[i_i_NoofRows * i_i_NoofCols / 4];

        System.arraycopy(i_p_DecodedSubbands, 0, l_p_Level1, 0, (i_i_NoofRows * i_i_NoofCols / 4));

        // With a zero multiplier, that subband array stays all zeros, and the matching detail term
        // keeps its initial 0 in the loop below.
        if (i_i_NoofLevelsLevel2 != 0) {
            System.arraycopy(i_p_DecodedSubbands, (i_i_NoofRows * i_i_NoofCols / 4), l_p_Level2, 0, (i_i_NoofRows * i_i_NoofCols / 4));
            System.arraycopy(i_p_DecodedSubbands, (2 * i_i_NoofRows * i_i_NoofCols / 4), l_p_Level3, 0, (i_i_NoofRows * i_i_NoofCols / 4));
        }
        if (i_i_NoofLevelsLevel3 != 0) {
            System.arraycopy(i_p_DecodedSubbands, (3 * i_i_NoofRows * i_i_NoofCols / 4), l_p_Level4, 0, (i_i_NoofRows * i_i_NoofCols / 4));
        }

        l_i_Row = 0;

        // Every subband sample rebuilds one 2x2 block of output pixels
        while (l_i_Row < i_i_NoofRows) {

            l_i_Col = 0;
            while (l_i_Col < i_i_NoofCols) {

                // The first subband is stored as differences to the previous sample
                if (l_i_Pixel != 0) {
                    // The first subband is a running sum across the whole subband, continuing from
                    // one row to the next, and each sum is stored back in place for the next
                    // sample. Addition binds tighter than the mask, so stored bytes 10, 5, -3
                    // become 10, 15, 12.
                    l_p_Level1[l_i_Pixel] = (byte) (l_p_Level1[l_i_Pixel] + l_p_Level1[l_i_Pixel - 1] & 0xFF);
                }

                // The mask makes the average unsigned: a stored byte of -56 (0xC8) with multiplier
                // 1 gives 200.
                l_d_Avg = (l_p_Level1[l_i_Pixel]) * (i_i_NoofLevelsLevel1) & 0xFF;

                if (i_i_NoofLevelsLevel2 != 0) {
                    // The products are cast back to byte, so the detail terms are signed values
                    // between -128 and 127; a sample of 20 with multiplier 4 gives 80.
                    l_d_LevelTwoData = (byte) (l_p_Level2[l_i_Pixel] * i_i_NoofLevelsLevel2);
                    l_d_LevelThreeData = (byte) (l_p_Level3[l_i_Pixel] * i_i_NoofLevelsLevel2);
                }

                if (i_i_NoofLevelsLevel3 != 0) {
                    l_d_LevelFourData = (byte) (l_p_Level4[l_i_Pixel] * i_i_NoofLevelsLevel3);
                }

                l_i_Pixel++;

                // Example: with a = 200, b = 30, c = 40 and d = 0, the four pixels come out as 270
                // clamped to 255, then 210, 190 and 130.
                l_i_AddPixel_1 = l_d_Avg + l_d_LevelTwoData + l_d_LevelThreeData + l_d_LevelFourData;
                if (l_i_AddPixel_1 < 0) {
                    l_i_AddPixel_1 = 0;
                } else if (l_i_AddPixel_1 > 255) {
                    l_i_AddPixel_1 = 255;
                }
                o_p_ImageBuffer[i_i_NoofCols * l_i_Row + l_i_Col] = (byte) (l_i_AddPixel_1 & 0xFF);

                l_i_DiffPixel_1 = l_d_Avg - l_d_LevelTwoData + l_d_LevelThreeData - l_d_LevelFourData;
                if (l_i_DiffPixel_1 < 0) {
                    l_i_DiffPixel_1 = 0;
                } else if (l_i_DiffPixel_1 > 255) {
                    l_i_DiffPixel_1 = 255;
                }
                o_p_ImageBuffer[i_i_NoofCols * l_i_Row + l_i_Col + 1] = (byte) (l_i_DiffPixel_1 & 0xFF);

                l_i_AddPixel_2 = l_d_Avg + l_d_LevelTwoData - l_d_LevelThreeData - l_d_LevelFourData;
                if (l_i_AddPixel_2 < 0) {
                    l_i_AddPixel_2 = 0;
                } else if (l_i_AddPixel_2 > 255) {
                    l_i_AddPixel_2 = 255;
                }
                o_p_ImageBuffer[(l_i_Row + 1) * i_i_NoofCols + l_i_Col] = (byte) (l_i_AddPixel_2 & 0xFF);

                l_i_DiffPixel_2 = l_d_Avg - l_d_LevelTwoData - l_d_LevelThreeData + l_d_LevelFourData;
                if (l_i_DiffPixel_2 < 0) {
                    l_i_DiffPixel_2 = 0;
                } else if (l_i_DiffPixel_2 > 255) {
                    l_i_DiffPixel_2 = 255;
                }
                o_p_ImageBuffer[(l_i_Row + 1) * i_i_NoofCols + l_i_Col + 1] = (byte) (l_i_DiffPixel_2 & 0xFF);

                // Each subband sample covers two columns and two rows of the output.
                l_i_Col += 2;

            }
            l_i_Row += 2;
        }

        return 0;
    }

    /**
     * Decodes a compressed raw image buffer into an uncompressed raw image
     *
     * @param compressed The compressed block of bytes
     * @param compressedLen Bytes length of the compressed buffer
     * @param raw    Buffer to receive the uncompressed data
     * @param rawLen Bytes length of the raw buffer
     * @return Zero (0) if success. A negative number if a catchable error
     */
    private static int decodeCompressedRaw(byte[] compressed,
                                           int compressedLen,
                                           byte[] raw,
                                           int rawLen) {    // the output raw length required for decoding

        // The result starts at 0 and is overwritten on every path.
        int l_i_Ret = 0;

        // The input must at least hold its 12-byte header, and the output must be longer than the
        // compressed input.
        if (compressed == null || compressedLen < 12) {

            l_i_Ret = ERROR_INVALID_ARGS;
        } else if (raw == null || rawLen <= compressedLen) {

            l_i_Ret = ERROR_INVALID_ARGS;
        } else {

            // Both buffers hold exactly the pixel count. The compressed payload after the header
            // fits because rawLen is greater than compressedLen.
            byte[] bCompressedDataBytes = new byte[rawLen - 12];
            byte[] l_DecData = new byte[rawLen - 12];
            System.arraycopy(compressed, 12, bCompressedDataBytes, 0, (compressedLen - 12));
            int l_iNoofColumns = 0;
            int l_iNoofRows = 0;
            int l_iLowCount = 0;
            int l_iHighCount = 0;

            // Header bytes 4–5 are the little-endian column count and bytes 2–3 the row count; for
            // example, bytes 0x00, 0x01 give 256.
            l_iLowCount = compressed[4] & 0xFF;
            l_iHighCount = compressed[5] & 0xFF;
            l_iLowCount += (l_iHighCount) * 256;
            l_iNoofColumns = l_iLowCount;
            l_iLowCount = compressed[2] & 0xFF;
            l_iHighCount = compressed[3] & 0xFF;
            l_iLowCount += l_iHighCount * 256;
            l_iNoofRows = l_iLowCount;

            System.out.println("NoofRows : " + l_iNoofRows);
            System.out.println("NoofColumns: " + l_iNoofColumns);

            // The column count is passed as binsLenInBytes, the width of every row that
            // decodeBlocks and interleaveSubbands work on.
            l_i_Ret = decodeBlocks(0, l_DecData, l_iNoofColumns, l_iNoofRows, bCompressedDataBytes, (compressedLen - 12));

            if (l_i_Ret < 0) {

                // Narrows the internal codes down to ERROR_GENERIC, ERROR_INVALID_ARGS and
                // ERROR_MEMORY; any other negative value, such as -11 from readFrequencyTable,
                // becomes ERROR_GENERIC.
                switch (l_i_Ret) {

                    case ERROR_NULL_INPUT:

                        l_i_Ret = ERROR_GENERIC;
                        break;

                    case ERROR_DECODE_OVERRUN:

                        l_i_Ret = ERROR_INVALID_ARGS;
                        break;

                    case ERROR_ALLOC:

                        l_i_Ret = ERROR_MEMORY;
                        break;

                    case ERROR_BAD_LEVELS:
                    case ERROR_CORRUPT:

                        l_i_Ret = ERROR_INVALID_ARGS;
                        break;

                    default:

                        l_i_Ret = ERROR_GENERIC;
                        break;
                }
            } else {

                // Keeps the first 10 header bytes, including the row and column counts, and fixes
                // bytes 10 and 11. bConvertRaw2bmp reads byte 11 as the bit count.
                System.arraycopy(compressed, 0, raw, 0, 10);
                raw[10] = 44;
                raw[11] = 8;

                System.arraycopy(l_DecData, 0, raw, 12, (rawLen - 12));
                l_i_Ret = ERROR_NONE;
            }
        }
        return (l_i_Ret);
    }

    /*
     * convert a source Bitmap to 16 bit (RGB_565) bitmap Image
     */
    private static Bitmap toRgb565(Bitmap bitmap) {
        // Returns the input object itself when it is already RGB_565. Otherwise it draws the input
        // onto a new bitmap of the same size, and any exception makes the result null.
        Bitmap bitmapRgb565 = null;
        try {
            // return original bitmap
            if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
                bitmapRgb565 = bitmap;
            }
            // convert a source bitmap to 16 bit bitmap
            else {
                bitmapRgb565 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmapRgb565);
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                canvas.drawBitmap(bitmap, 0, 0, paint);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmapRgb565 = null;
        }

        return bitmapRgb565;
    }

    /**
     * Places the three bitmaps side by side, left to right, on an RGB_565 bitmap whose width is
     * the sum of theirs; 64 + 256 + 64 gives 384. It returns null when the three heights differ.
     */
    private static Bitmap mergeBitmap(Bitmap firstBitmap, Bitmap secondBitmap, Bitmap thirdBitmap) {
        Setup.logDebug(TAG, "mergeBitmap");
        Bitmap mergeBitmap = null;

        // The height of all three image should be same
        if ((firstBitmap.getHeight() == secondBitmap.getHeight()) && (firstBitmap.getHeight() == thirdBitmap.getHeight())) {
            int resultantWidth = firstBitmap.getWidth() + secondBitmap.getWidth() + thirdBitmap.getWidth();
            Setup.logDebug(TAG, "Resultant Width : " + resultantWidth);
            mergeBitmap = Bitmap.createBitmap(resultantWidth, firstBitmap.getHeight(), Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(mergeBitmap);
            canvas.drawBitmap(firstBitmap, 0, 0, null);
            canvas.drawBitmap(secondBitmap, firstBitmap.getWidth(), 0, null);
            canvas.drawBitmap(thirdBitmap, firstBitmap.getWidth() + secondBitmap.getWidth(), 0, null);
        }
        return mergeBitmap;
    }

    /**
     * True for positive indexes that are multiples of iWidth - 1; width 5 gives 4, 8, 12 and so
     * on.
     */
    private static boolean isRowBoundary(int iWidth, int indx) {
        if ((indx > 0) && ((indx % (iWidth - 1)) == 0)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Prefixes the decoded WSQ pixels with a constant 12-byte raw header. W and H are only logged,
     * so the header bytes are the same whatever size was decoded.
     */
    private static byte[] buildRawImage(WsqImage image) {
        Setup.logDebug(TAG, "convertBit");

        int W = image.getWidth();
        int H = image.getHeight();
        byte[] RawData = image.getData();
        byte[] headerData = null;
        // 12-byte raw header: marker 000a, 400 rows (0x0190), 256 columns (0x0100), ...
        headerData = HexString.hexToBuffer("000a90010001f401f4012c08");

        Setup.logDebug(TAG, "Header Data : " + HexString.bufferToHex(headerData));
        byte[] bOut = new byte[(RawData.length + 12)];
        System.arraycopy(headerData, 0, bOut, 0, headerData.length);
        System.arraycopy(RawData, 0, bOut, 12, RawData.length);
        Setup.logInfo(TAG, "Processed Image Width:" + W + ", Height:" + H + ", Len:" + RawData.length);
        Setup.logDebug(TAG, "Processed Raw Data Len : " + bOut.length);
        return bOut;
    }

    /**
     * Little-endian: 0x1234 becomes 0x34, 0x12.
     */
    private static byte[] shortToBytes(short value) throws IOException {
        byte[] shortBuf = new byte[2];
        shortBuf[0] = (byte) (value & 0xFF);
        shortBuf[1] = (byte) ((value & 0xFF00) >> 8);
        return shortBuf;
    }

    /**
     * Parses a run-length coded table of 256 symbol counts and then turns it into cumulative
     * bounds. A byte with the top bit clear is a count of 0..127. A byte with bits 7 and 6 set
     * takes the next byte shifted left by 6 plus its own low six bits. A byte with only bit 7 set
     * is a run of zero counts. For example, 0x05, 0x83, 0xC2, 0x01 gives symbol 0 a count of 5,
     * symbols 1–3 a count of 0 and symbol 4 a count of 66, using four bytes. The result is the
     * number of bytes read, or -11.
     */
    private static int readFrequencyTable(byte[] frequencyTable) {
        int l_i_Idx = 0;
        int l_i_Value = 0;
        int l_i_Repeat;

        for (int i = 0; i < 256; i++) {
            // Read the Length
            l_i_Value = frequencyTable[l_i_Idx++] & 0xFF;
            // Check For Repeat
            if ((l_i_Value & 0x80) != 0) {
                l_i_Repeat = l_i_Value & 0x7F;

                if ((l_i_Repeat & 0x40) != 0) {
                    if (cumulativeHigh != null) {
                        l_i_Value = frequencyTable[l_i_Idx++] & 0xFF;
                        l_i_Value <<= 6;
                        cumulativeHigh[i] = l_i_Value + (l_i_Repeat & 0x3F);
                        continue;
                    }
                } else {
                    l_i_Repeat = l_i_Repeat & 0x7F;    //read repeat count
                    while (l_i_Repeat-- != 0) {
                        // A zero run that reaches past symbol 255 fails with -11.
                        if (i == 256) {
                            return (-11);
                        }
                        if (cumulativeHigh != null) {
                            cumulativeHigh[i++] = 0;
                        }
                    }
                    // Steps back so the loop's increment lands on the first symbol after the run.
                    // A run byte of 0x80 therefore consumes a byte but assigns no symbol.
                    i--;

                    continue;
                }
            } else if (cumulativeHigh != null) {
                // Set the Length Value
                cumulativeHigh[i] = l_i_Value & 0x7F;
            }
        }

        // The prefix sums must run in ascending order: each step reads cumulativeHigh[i - 1] after
        // it has already been summed, so low gets the exclusive total and high the inclusive one.
        if (cumulativeLow != null) {
            cumulativeLow[0] = 0;
        }
        // Set Cumulative Total
        for (int i = 1; i < 256; i++) {
            if (cumulativeHigh != null && cumulativeLow != null) {
                cumulativeHigh[i] += cumulativeHigh[i - 1];
                cumulativeLow[i] = cumulativeHigh[i - 1];
            }
        }
        if (cumulativeHigh != null) {
            // The sum of all 256 counts, used as the scale in arithmeticDecode.
            totalFrequency = cumulativeHigh[255];
        }

        return (l_i_Idx);    // the number of bytes read
    }

    /**
     * Checks the two marker bytes 0x00, 0x0A and returns the size of the uncompressed raw buffer,
     * which is the pixel count plus the 12-byte header; 256 columns by 400 rows gives 102412. On a
     * bad header it returns ERROR_INVALID_ARGS. The array allocation in bGetUncompressedRawData
     * then throws, and its catch turns that into null.
     */
    private static int getUncompressedLength(byte[] i_p_CompressedBuffer, int i_i_CompressedSize) {

        int l_i_Ret;
        int l_i_NoofColumns = 0, l_i_NoofRows = 0;
        int l_i_LowValue = 0;
        int l_i_HighValue = 0;

        if ((i_p_CompressedBuffer == null) || (i_i_CompressedSize <= 0)) {
            l_i_Ret = ERROR_INVALID_ARGS;
        } else if (i_p_CompressedBuffer[0] != 0) {

            l_i_Ret = ERROR_INVALID_ARGS;
        } else if (i_p_CompressedBuffer[1] != 0X0A) {

            l_i_Ret = ERROR_INVALID_ARGS;
        } else {

            l_i_LowValue = i_p_CompressedBuffer[4] & 0xFF;
            l_i_HighValue = i_p_CompressedBuffer[5] & 0xFF;
            l_i_NoofColumns = l_i_LowValue;
            l_i_NoofColumns += ((l_i_HighValue) * 256);
            l_i_LowValue = i_p_CompressedBuffer[2] & 0xFF;
            l_i_HighValue = i_p_CompressedBuffer[3] & 0xFF;
            l_i_NoofRows = l_i_LowValue;
            l_i_NoofRows += (l_i_HighValue * 256);
            // Allocate the Output Buffer
            l_i_Ret = (l_i_NoofColumns * l_i_NoofRows) + 12;
            Setup.logDebug(TAG, "The Uncmpressed Length : " + l_i_Ret);
        }
        return (l_i_Ret);
    }

    /**
     * A 24-bit row of width*3 bytes is a multiple of 4 bytes exactly when the width is.
     */
    private static boolean needsRowPadding(int width) {
        return ((width % 4) > 0);
    }

    /*
     * Converts uncompressed raw image data (12-byte header + pixels) to ISO FIR data
     */
    public static byte[] bConvertRaw2ISOFIR(byte[] bUncompressedRawImageData) {
        // Builds a fixed tag followed by the raw pixels without their 12-byte header. The output
        // is 34 bytes longer than the input. An input of 1 to 11 bytes makes the pixel copy throw,
        // which the catch turns into null.
        byte[] bFIR_Data = null;

        try {
            Setup.logDebug(TAG, "ConvertRaw2ISOFIR");
            if ((bUncompressedRawImageData != null) && (bUncompressedRawImageData.length != 0)) {
                // Raw FIR TAG Data Size = Total Data Size + TAG Size (46 bytes ) - Header Size(12)
                bFIR_Data = new byte[bUncompressedRawImageData.length + 46 - 12];
                // Set the TAG Values ...

                byte[] l_b_FIR_TAG = HexString.hexToBuffer("464952003031300000000001902e0000001f010101f401f401f401f4080000000001900e00010100000100019000");
                System.arraycopy(l_b_FIR_TAG, 0, bFIR_Data, 0, l_b_FIR_TAG.length);
                System.arraycopy(bUncompressedRawImageData, 12, bFIR_Data, l_b_FIR_TAG.length, (bUncompressedRawImageData.length - 12));
            } else {
                if (bUncompressedRawImageData == null) {
                    Log.e(TAG, "Invalid bUncompressedRawImageData ");
                } else {
                    Log.e(TAG, "Invalid bUncompressedRawImageData Length " + bUncompressedRawImageData.length);
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            bFIR_Data = null;
        }
        return bFIR_Data;
    }

    public static byte[] bConvertRaw2Wsq(byte[] bRAWImageData, float fBitrate, boolean blNistHdrRequired) {
        byte[] bWSQImage = null;
        // Temp Byte array
        byte[] bTemp = null;

        // The raw data must be 102412 bytes and fBitrate in between 0.75 and 2.25
        try {
            // 102412 is 12 header bytes plus 256 * 400 pixels, the size that
            // bGetUncompressedRawData produces for a 256x400 image. Any other length, or null,
            // leaves the result null.
            if ((bRAWImageData != null) && (bRAWImageData.length == 102412)) {
                if ((fBitrate >= 0.75f) && (fBitrate <= 2.25f)) {
                    Setup.logVerbose(TAG, "fBitrate is in Range [0.75 - 2.25]");
                    Setup.logVerbose(TAG, "bConvertRAW2WSQ Raw_Len: " + bRAWImageData.length);
                    if (blNistHdrRequired) {
                        Log.i(TAG, "NIST Header is Required");
                    } else {
                        Log.i(TAG, "NIST Header is NOT Required");
                    }
                    bTemp = new byte[bRAWImageData.length - 12];
                    System.arraycopy(bRAWImageData, 12, bTemp, 0, bTemp.length);
                    Setup.logInfo(TAG, "Creating Bitmap");
                    byte[] bRotation = new byte[bTemp.length];
                    // Flip the 256x400 image rows vertically

                    int indx = 0;
                    // Output row 0 is input row 399, so the first byte written is bTemp[399 * 256]
                    // = bTemp[102144].
                    for (int i = (400 - 1); i >= 0; i--) {
                        for (int j = 0; j < 256; j++) {
                            bRotation[indx] = bTemp[(i * 256) + j];
                            indx++;
                        }
                    }
                    Setup.logInfo(TAG, "Bitmap Rotated");
                    WsqImage wsq = new WsqImage(bRotation, 256, 400, -1, 8, 1);
                    Setup.logInfo(TAG, "Bitmap Generated.... Encoding WSQ.... ");
                    ByteArrayOutputStream wsqStrm = new ByteArrayOutputStream();

                    // The encoded bytes collect in the in-memory stream, and an encoder exception
                    // ends in the catch with a null result.
                    WsqEncoder.encode(wsqStrm, wsq, fBitrate, blNistHdrRequired, "");
                    bWSQImage = wsqStrm.toByteArray();
                    if (bWSQImage != null) {
                        Setup.logInfo(TAG, "Error bout len ....... " + bWSQImage.length);
                    } else {
                        Setup.logInfo(TAG, "Error due to bytos.......");
                    }
                } else {
                    Log.e(TAG, "fBitrate out of Range [0.75 - 2.25]");
                    // An out-of-range bitrate returns null at once; a bad length also ends with
                    // null, but only after falling through.
                    return null;
                }
            } else {
                if (bRAWImageData == null) {
                    Log.e(TAG, "Invalid bRAWImageData ");
                } else {
                    Log.e(TAG, "Invalid bRAWImageData Length " + bRAWImageData.length);
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            bWSQImage = null;
        }
        return bWSQImage;
    }

    public static byte[] bConvertRaw2bmp(byte[] bUncompressedRawImageData) {
        // Builds an 8-bit BMP: 14-byte file header, 40-byte info header, a 1024-byte grayscale
        // palette, and then the raw pixels without their 12-byte header.
        byte[] l_b_BMP_DATA = null;

        if ((bUncompressedRawImageData != null) && (bUncompressedRawImageData.length != 0)) {
            try {
                // BMP headers and palette take 1078 bytes; the 12-byte raw header is not copied
                l_b_BMP_DATA = new byte[bUncompressedRawImageData.length + 1078];
                // Set the TAG Values ...
                BmpFileHeader l_BMP_FileHeader = new BmpFileHeader();
                BmpInfoHeader l_BMP_FileInfoHeader = new BmpInfoHeader();

                l_BMP_FileHeader.signature1 = 'B';
                l_BMP_FileHeader.signature2 = 'M';
                // Counts the headers, palette and pixels; a 102412-byte raw input gives 103478.
                l_BMP_FileHeader.fileSize = (bUncompressedRawImageData.length + 1078 - 12);
                l_BMP_FileHeader.reserved = 0;
                l_BMP_FileHeader.dataOffset = 1078;

                l_BMP_FileInfoHeader.headerSize = 40;
                //Raw header bytes 2 - 5 hold the image height and width...
                l_BMP_FileInfoHeader.width = ((bUncompressedRawImageData[5] & 0xFF) << 8) | (bUncompressedRawImageData[4] & 0xFF);
                l_BMP_FileInfoHeader.height = ((bUncompressedRawImageData[3] & 0xFF) << 8) | (bUncompressedRawImageData[2] & 0xFF);
                l_BMP_FileInfoHeader.planes = 1;
                l_BMP_FileInfoHeader.bitCount = bUncompressedRawImageData[11]; // Bit Count from the raw header
                l_BMP_FileInfoHeader.compression = 0;
                l_BMP_FileInfoHeader.imageSize = 0;
                l_BMP_FileInfoHeader.xPixelsPerMeter = 0;
                l_BMP_FileInfoHeader.yPixelsPerMeter = 0;
                l_BMP_FileInfoHeader.colorsUsed = 0;
                l_BMP_FileInfoHeader.colorsImportant = 0;

/*BmpFileHeader*/
                l_b_BMP_DATA[0] = 'B';
                l_b_BMP_DATA[1] = 'M';
                l_b_BMP_DATA[2] = (byte) (l_BMP_FileHeader.fileSize & 0X00FF);
                l_b_BMP_DATA[3] = (byte) ((l_BMP_FileHeader.fileSize >> 8) & 0X00FF);
                l_b_BMP_DATA[4] = (byte) ((l_BMP_FileHeader.fileSize >> 16) & 0X00FF);
                l_b_BMP_DATA[5] = (byte) ((l_BMP_FileHeader.fileSize >> 24) & 0X00FF);
                l_b_BMP_DATA[6] = (byte) (l_BMP_FileHeader.reserved & 0X00FF);
                l_b_BMP_DATA[7] = (byte) (l_BMP_FileHeader.reserved & 0X00FF);
                l_b_BMP_DATA[8] = (byte) (l_BMP_FileHeader.reserved & 0X00FF);
                l_b_BMP_DATA[9] = (byte) (l_BMP_FileHeader.reserved & 0X00FF);
                l_b_BMP_DATA[10] = (byte) (l_BMP_FileHeader.dataOffset & 0X00FF);
                l_b_BMP_DATA[11] = (byte) ((l_BMP_FileHeader.dataOffset >> 8) & 0X00FF);
                l_b_BMP_DATA[12] = (byte) ((l_BMP_FileHeader.dataOffset >> 16) & 0X00FF);
                l_b_BMP_DATA[13] = (byte) ((l_BMP_FileHeader.dataOffset >> 24) & 0X00FF);
/*BmpInfoHeader*/
                l_b_BMP_DATA[14] = (byte) (l_BMP_FileInfoHeader.headerSize & 0X00FF);
                l_b_BMP_DATA[15] = (byte) ((l_BMP_FileInfoHeader.headerSize >> 8) & 0X00FF);
                l_b_BMP_DATA[16] = (byte) ((l_BMP_FileInfoHeader.headerSize >> 16) & 0X00FF);
                l_b_BMP_DATA[17] = (byte) ((l_BMP_FileInfoHeader.headerSize >> 24) & 0X00FF);

                l_b_BMP_DATA[18] = (byte) (l_BMP_FileInfoHeader.width & 0X00FF);
                l_b_BMP_DATA[19] = (byte) ((l_BMP_FileInfoHeader.width >> 8) & 0X00FF);
                l_b_BMP_DATA[20] = (byte) ((l_BMP_FileInfoHeader.width >> 16) & 0X00FF);
                l_b_BMP_DATA[21] = (byte) ((l_BMP_FileInfoHeader.width >> 24) & 0X00FF);

                // The raw row-count bytes are copied straight into the low half of the height, and
                // the upper two bytes are set to zero. The height is therefore positive, which BMP
                // readers take as bottom-up row order.
                l_b_BMP_DATA[22] = bUncompressedRawImageData[2];
                l_b_BMP_DATA[23] = bUncompressedRawImageData[3];
                l_b_BMP_DATA[24] = (byte) 0X00; // Remaining data to complete the word

                l_b_BMP_DATA[25] = (byte) 0X00; // Remaining data to complete the word

                l_b_BMP_DATA[26] = (byte) (l_BMP_FileInfoHeader.planes & 0X00FF);
                l_b_BMP_DATA[27] = (byte) ((l_BMP_FileInfoHeader.planes >> 8) & 0X00FF);
                // The bit count written is 8, one palette index per pixel.
                l_b_BMP_DATA[28] = 8;
                l_b_BMP_DATA[29] = 00;

                l_b_BMP_DATA[30] = (byte) (l_BMP_FileInfoHeader.compression & 0X00FF);
                l_b_BMP_DATA[31] = (byte) ((l_BMP_FileInfoHeader.compression >> 8) & 0X00FF);
                l_b_BMP_DATA[32] = (byte) ((l_BMP_FileInfoHeader.compression >> 16) & 0X00FF);
                l_b_BMP_DATA[33] = (byte) ((l_BMP_FileInfoHeader.compression >> 24) & 0X00FF);

                l_b_BMP_DATA[34] = (byte) (l_BMP_FileInfoHeader.imageSize & 0X00FF);
                l_b_BMP_DATA[35] = (byte) ((l_BMP_FileInfoHeader.imageSize >> 8) & 0X00FF);
                l_b_BMP_DATA[36] = (byte) ((l_BMP_FileInfoHeader.imageSize >> 16) & 0X00FF);
                l_b_BMP_DATA[37] = (byte) ((l_BMP_FileInfoHeader.imageSize >> 24) & 0X00FF);

                l_b_BMP_DATA[38] = (byte) (l_BMP_FileInfoHeader.xPixelsPerMeter & 0X00FF);
                l_b_BMP_DATA[39] = (byte) ((l_BMP_FileInfoHeader.xPixelsPerMeter >> 8) & 0X00FF);
                l_b_BMP_DATA[40] = (byte) ((l_BMP_FileInfoHeader.xPixelsPerMeter >> 16) & 0X00FF);
                l_b_BMP_DATA[41] = (byte) ((l_BMP_FileInfoHeader.xPixelsPerMeter >> 24) & 0X00FF);

                l_b_BMP_DATA[42] = (byte) (l_BMP_FileInfoHeader.yPixelsPerMeter & 0X00FF);
                l_b_BMP_DATA[43] = (byte) ((l_BMP_FileInfoHeader.yPixelsPerMeter >> 8) & 0X00FF);
                l_b_BMP_DATA[44] = (byte) ((l_BMP_FileInfoHeader.yPixelsPerMeter >> 16) & 0X00FF);
                l_b_BMP_DATA[45] = (byte) ((l_BMP_FileInfoHeader.yPixelsPerMeter >> 24) & 0X00FF);

                l_b_BMP_DATA[46] = (byte) (l_BMP_FileInfoHeader.colorsUsed & 0X00FF);
                l_b_BMP_DATA[47] = (byte) ((l_BMP_FileInfoHeader.colorsUsed >> 8) & 0X00FF);
                l_b_BMP_DATA[48] = (byte) ((l_BMP_FileInfoHeader.colorsUsed >> 16) & 0X00FF);
                l_b_BMP_DATA[49] = (byte) ((l_BMP_FileInfoHeader.colorsUsed >> 24) & 0X00FF);

                l_b_BMP_DATA[50] = (byte) (l_BMP_FileInfoHeader.colorsImportant & 0X00FF);
                l_b_BMP_DATA[51] = (byte) ((l_BMP_FileInfoHeader.colorsImportant >> 8) & 0X00FF);
                l_b_BMP_DATA[52] = (byte) ((l_BMP_FileInfoHeader.colorsImportant >> 16) & 0X00FF);
                l_b_BMP_DATA[53] = (byte) ((l_BMP_FileInfoHeader.colorsImportant >> 24) & 0X00FF);
                // Grayscale palette
                int indx = 54;
                // Entry i has equal blue, green and red of value i, four bytes per entry; after
                // 256 entries indx is 54 + 1024 = 1078, the data offset written above.
                for (int i = 0; i <= 255; i++) {
                    l_b_BMP_DATA[indx] = (byte) i; // Blue
                    indx++;
                    l_b_BMP_DATA[indx] = (byte) i; // Green
                    indx++;
                    l_b_BMP_DATA[indx] = (byte) i; // Red
                    indx++;
                    l_b_BMP_DATA[indx] = (byte) 0; // Reserved
                    indx++;
                }
                System.arraycopy(bUncompressedRawImageData, 12, l_b_BMP_DATA, indx, (bUncompressedRawImageData.length - 12));
                return l_b_BMP_DATA;
            } catch (Exception ee) {
                ee.printStackTrace();
                l_b_BMP_DATA = null;
            }
        }
        return l_b_BMP_DATA;
    }

    /*
     * Decodes a WSQ Image Data Buffer and returns BMP file data
     */
    public static byte[] bConvertWsq2Bmp(byte[] bWSQImageData) {
        // Chains bConvertWsq2Raw and bConvertRaw2bmp. A null raw result passes through as null,
        // because bConvertRaw2bmp returns null for null input.
        byte[] bBMP_Image_Data = null;
        try {
            Setup.logDebug(TAG, "bConvertWSQ2BMP");
            if ((bWSQImageData != null) && (bWSQImageData.length != 0)) {
                // convert the input data in WSQ format to Raw Data in Byte
                byte[] bRawDataBuffer = bConvertWsq2Raw(bWSQImageData);

                bBMP_Image_Data = bConvertRaw2bmp(bRawDataBuffer);
            } else {
                if (bWSQImageData == null) {
                    Log.e(TAG, "Invalid bWSQImageData ");
                } else {
                    Log.e(TAG, "Invalid bWSQImageData Length " + bWSQImageData.length);
                }
            }
        } catch (Exception ee) {
            bBMP_Image_Data = null;
        }
        return bBMP_Image_Data;
    }

    public static byte[] bConvertWsq2Raw(byte[] bWSQImageData) {
        // Decodes WSQ data into pixels, puts them under the fixed header from buildRawImage, and
        // flips their rows. The flip indexes up to 399 * 256 + 255 = 102399, so a decoded image
        // smaller than 102400 pixels throws and the result is null. For a larger one, the bytes
        // past 102400 stay zero.
        byte[] bRawImageData = null;
        byte[] bDecodedPixels = null;
        byte[] bData = null;
        try {
            Setup.logDebug(TAG, "bConvertWSQ2RAW");
            if ((bWSQImageData != null) && (bWSQImageData.length != 0)) {
                WsqImage image = WsqDecoder.decode(new ByteArrayInputStream(bWSQImageData));

                bRawImageData = buildRawImage(image);

                Setup.logInfo(TAG, ">>>>> Len of bOut : " + bRawImageData.length);
                byte[] bHDR = new byte[12];

                // Saves the header so it can be put back in front of the flipped pixels.
                System.arraycopy(bRawImageData, 0, bHDR, 0, bHDR.length);
                bDecodedPixels = new byte[bRawImageData.length - 12];

                bData = new byte[bRawImageData.length - 12];
                System.arraycopy(bRawImageData, 12, bDecodedPixels, 0, bDecodedPixels.length);
                Setup.logInfo(TAG, "Copy Complete....");
                // Flip the 256x400 image rows vertically
                int indx = 0;
                for (int i = (400 - 1); i >= 0; i--) {
                    for (int j = 0; j < 256; j++) {
                        bData[indx] = bDecodedPixels[(i * 256) + j];
                        indx++;
                    }
                }
                Setup.logInfo(TAG, "INVERT Complete....");
                // A fresh array of the same length receives the saved header and then the flipped
                // pixels.
                bRawImageData = new byte[bRawImageData.length];
                System.arraycopy(bHDR, 0, bRawImageData, 0, bHDR.length);
                System.arraycopy(bData, 0, bRawImageData, 12, bData.length);
                Setup.logInfo(TAG, "Hdr + Data Complete....");
            } else {
                if (bWSQImageData == null) {
                    Log.e(TAG, "Invalid bWSQImageData ");
                } else {
                    Log.e(TAG, "Invalid bWSQImageData Length " + bWSQImageData.length);
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            bRawImageData = null;
        }
        return bRawImageData;
    }

    /*
     Encodes a bitmap 384 pixels wide as 24-bit BMP file data.
     */
    public static byte[] bGetBmpFileData(Bitmap bmpInput) {
        // Writes a 24-bit bottom-up BMP for a bitmap exactly 384 pixels wide and of any height. It
        // returns null for null input, a different width, or any exception, including a null
        // result from toRgb565.
        byte[] l_b_BMP_Buffer = null;

        try {
            if (bmpInput == null) {
                return l_b_BMP_Buffer;
            } else if (bmpInput.getWidth() != 384) {
                Log.e(TAG, "Invalid Input BMP Image, "
                        + " Width:" + bmpInput.getWidth() + ", Height:" + bmpInput.getHeight());
                return l_b_BMP_Buffer;
            } else {
                // Convert the bitmap to RGB 565 before processing...
                if (bmpInput.getConfig() != Bitmap.Config.RGB_565) {
                    bmpInput = toRgb565(bmpInput);
                }
                int width = bmpInput.getWidth();
                int height = bmpInput.getHeight();
                int count = 0;

                boolean hasPadding = needsRowPadding(width);
                byte[] padBytes = null;
                if (hasPadding) {
                    // Pads by whole pixels of 0xFF bytes: a width of 382 gives 4 - 2 = 2 pixels,
                    // or 6 bytes.
                    int padLen = (COLUMN_STEP - ((width) % COLUMN_STEP));
                    padBytes = new byte[padLen * BYTES_PER_PIXEL];
                    for (int i = 0; i < padBytes.length; i++) {
                        padBytes[i] = ((byte) 0xFF);
                    }
                }

                int[] pixels = new int[width * height];

                // For 384x400, the pixel data is 153600 * 3 = 460800 bytes and the file is 460854
                // bytes; the ByteBuffer has exactly this capacity, so writing more would overflow
                // it and end in the catch.
                int imgSize = ((pixels.length * BYTES_PER_PIXEL))
                        + ((padBytes == null) ? 0 : (padBytes.length * height));
                int bmpSize = 54 + imgSize;

                // Fills pixels with packed ARGB ints, one row after another from the top.
                bmpInput.getPixels(pixels, 0, width, 0, 0, width, height);

                ByteBuffer buff = ByteBuffer.allocate(bmpSize);

                // Write BMP File Header (14 Bytes)
                buff.put((byte) 'B');
                buff.put((byte) 'M');
                buff.put(intToBytes(bmpSize));
                buff.put(shortToBytes((short) 0x0000));
                buff.put(shortToBytes((short) 0x0000));
                buff.put(intToBytes(54));
                // Write BMP Info Header (40 Bytes)
                buff.put(intToBytes(40));
                buff.put(intToBytes(width));
                buff.put(intToBytes(height));
                buff.put(shortToBytes((short) 1));

                // 8 bits times three bytes gives a bit count of 24.
                buff.put(shortToBytes((short) (8 * BYTES_PER_PIXEL)));
                buff.put(intToBytes(0));
                buff.put(intToBytes(imgSize));
                buff.put(intToBytes(0));
                buff.put(intToBytes(0));
                buff.put(intToBytes(0));
                buff.put(intToBytes(0));
                // Write Image Data (Bottom->Top, Left->Right, BGR Data)
                for (int y = height; y > 0; y--) {
                    count = (y * width);
                    for (int x = (y - 1) * width; x < count; x++) {
                        buff.put(pixelToBgrBytes(pixels[x]));
                        if (hasPadding && isRowBoundary(width, x)) {
                            buff.put(padBytes);
                        }
                    }
                }
                // Convert ByteBuffer to byte array and return...
                l_b_BMP_Buffer = buff.array();
            }
        } catch (Exception e) {
            e.printStackTrace();
            l_b_BMP_Buffer = null;
        }

        return l_b_BMP_Buffer;
    }

    /*
     * Takes a 256x400 fingerprint bitmap and returns BMP file data of the image
     * composed as
     * 			- Padding Image (64 x 400, white)
     * 			- Input Fps Image (256 x 400)
     * 			- Padding Image (64 x 400, white)
     * 			- resultant image = 384 x 400
     * */
    public static byte[] bGetFpsImageBmpData(Bitmap bFpsImage) {
        // Centres a 256x400 fingerprint between two white 64x400 strips and hands the 384x400
        // result to bGetBmpFileData. bFpsImage must be non-null, because the size check
        // dereferences it and this method has no catch.
        byte[] bResultantBmpData = null;
        int l_i_PerfectImageHeight = 400;
        int l_i_PerfectImageWidth = 256;
        Bitmap bResultantImage = null;
        int iPaddingWidth = 64;

        if ((bFpsImage.getWidth() != l_i_PerfectImageWidth)
                || (bFpsImage.getHeight() != l_i_PerfectImageHeight)) {
            Log.e(TAG, "Invalid Input Fps Image, "
                    + " Width:" + bFpsImage.getWidth() + ", Height:" + bFpsImage.getHeight());
            return bResultantBmpData;
        } else {
            // The white paint fills each padding strip through drawPaint.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            Bitmap bPadLeft = Bitmap.createBitmap(iPaddingWidth, l_i_PerfectImageHeight/* Always set height = 400 */, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bPadLeft);
            canvas.drawPaint(paint);
            canvas.save();
            canvas.restore();

            Bitmap bPadRight = Bitmap.createBitmap(iPaddingWidth, l_i_PerfectImageHeight/* Always set height = 400 */, Bitmap.Config.RGB_565);
            canvas = new Canvas(bPadRight);
            canvas.drawPaint(paint);
            canvas.save();
            canvas.restore();

            // Form the Resultant Image

            bResultantImage = mergeBitmap(bPadLeft, bFpsImage, bPadRight);
            Setup.logDebug(TAG, "The Final bitmap is  "
                    + " Width:" + bResultantImage.getWidth() + ", Height:" + bFpsImage.getHeight());
            // Get the Byte array of the image
            bResultantBmpData = bGetBmpFileData(bResultantImage);

        }
        return bResultantBmpData;
    }

    /**
     * Decodes compressed raw data into the uncompressed raw layout: it reads the size from the
     * header, allocates the output, and decodes into it. Null or empty input, a bad header, a
     * decode error or any exception gives null. A 256x400 image gives 102412 bytes, the length
     * bConvertRaw2Wsq requires.
     */
    public static byte[] bGetUncompressedRawData(byte[] bCompressedRawData) {
        byte[] bUncompressedRawData = null;
        int l_i_UncompressedDataLen;

        bitCounter = 5;

        if ((bCompressedRawData != null) && (bCompressedRawData.length != 0)) {
            try {
                l_i_UncompressedDataLen = getUncompressedLength(bCompressedRawData, bCompressedRawData.length);
                bUncompressedRawData = new byte[l_i_UncompressedDataLen];

                // A decode error leaves no image rather than a blank one
                if (decodeCompressedRaw(bCompressedRawData, bCompressedRawData.length, bUncompressedRawData, bUncompressedRawData.length) != ERROR_NONE) {
                    bUncompressedRawData = null;
                }

            } catch (Exception ee) {
                ee.printStackTrace();
                bUncompressedRawData = null;
            }
        }
        return bUncompressedRawData;
    }

    /**
     * Writes Int to Pack Bytes
     */
    private static byte[] intToBytes(int value) throws IOException {
        // Little-endian: 54 becomes 0x36, 0x00, 0x00, 0x00. The cast keeps only the low eight bits
        // of each shifted value, so negative values also come out right.
        byte[] intBuf = new byte[4];
        intBuf[0] = (byte) (value & 0xFF);
        intBuf[1] = (byte) ((value & 0xFF00) >> 8);
        intBuf[2] = (byte) ((value & 0xFF0000) >> 16);
        intBuf[3] = (byte) ((value & 0xFF000000) >> 24);
        return intBuf;
    }

    /**
     * Writes a Pixel as a Pack of 3 Bytes (BGR)
     */
    private static byte[] pixelToBgrBytes(int pixel) throws IOException {
        // Packed ARGB has blue in the lowest byte, so 0xFF102030 becomes 0x30, 0x20, 0x10 and
        // alpha is dropped.
        byte[] pixBuf = new byte[BYTES_PER_PIXEL];
        pixBuf[0] = (byte) (pixel & 0xFF);        //B
        pixBuf[1] = (byte) ((pixel & 0xFF00) >> 8);    //G
        pixBuf[2] = (byte) ((pixel & 0xFF0000) >> 16);    //R
        return pixBuf;
    }

    /**
     * Fresh tables for each decode; readFrequencyTable and findSymbol only touch the first 256
     * entries of each.
     */
    private static int allocateTables() {
        totalFrequency = 0;
        cumulativeHigh = new int[1024];
        cumulativeLow = new int[1024];
        return 0;
    }

    /**
     * Drops both tables after a decode. While they are null, readFrequencyTable writes nothing
     * into them.
     */
    private static int releaseTables() {
        cumulativeLow = null;
        cumulativeHigh = null;
        return 0;
    }
}
