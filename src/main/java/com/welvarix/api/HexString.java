package com.welvarix.api;

/**
 * Conversions between bytes and bare hex text (two digits a byte, no separators).
 */
public class HexString
{
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * @param data bytes to show
     * @return the bytes as bare hex, e.g. {0x8A, 0x04} gives "8A04"; "" for null
     */
    public static String bufferToHex(byte[] data)
    {
        return bufferToHex(data, 0, data == null ? 0 : data.length);
    }

    /**
     * @param data bytes to show
     * @param offset first byte
     * @param length number of bytes; the range is cut to the end of the array
     * @return the range as bare hex, "" when it is empty or data is null
     */
    public static String bufferToHex(byte[] data, int offset, int length)
    {
        StringBuilder sb = new StringBuilder();
        if (data == null)
        {
            return "";
        }
        int end = Math.min(data.length, offset + Math.max(0, length));
        for (int i = Math.max(0, offset); i < end; i++)
        {
            sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * @param hex hex digits, either case; an odd count is read as if led by a 0
     * @return the bytes
     * @throws NumberFormatException for a character that is not a hex digit
     */
    public static byte[] hexToBuffer(String hex)
    {
        if (hex.length() % 2 != 0)
        {
            hex = "0" + hex;
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) ((digit(hex.charAt(2 * i)) << 4) | digit(hex.charAt(2 * i + 1)));
        }
        return data;
    }

    private static int digit(char c)
    {
        int d = Character.digit(c, 16);
        if (d < 0)
        {
            throw new NumberFormatException("Not a hex digit: " + c);
        }
        return d;
    }

    /**
     * @param text text to show
     * @return the hex of the text's bytes, e.g. "12" gives "3132"
     */
    public static String stringToHex(String text)
    {
        return bufferToHex(text.getBytes());
    }
}
