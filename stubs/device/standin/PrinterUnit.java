// Stand-in for the terminal's thermal printer (class byte 92): it acknowledges each print and control frame,
// keeps what it prints as lines of paper, and answers the battery, peripheral, serial and firmware queries.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterUnit implements Terminal.Unit
{
    /** Marks a text row printed in a 180-degree font (D0..D7). */
    public static final String TURNED = "(180) ";

    /**
     * The paper, one line an entry, in the order it comes out of the printer: text and table rows as their
     * characters (24 or 42 a row, trailing blanks cut; 180-degree rows marked with TURNED and, as the printer
     * prints each frame of them last row first, in reverse reading order), "barcode TT data" for a barcode of
     * type byte TT, bitmap and packet rows as 384 dots ('#' black, '.' white), unicode rows as their UTF-8 text,
     * a blank line for a paper feed and "TEST PRINT serial firmware" for a test print.
     */
    public final List<String> paper = Collections.synchronizedList(new ArrayList<>());

    public int battery = Integer.getInteger("standin.battery", 75);
    public int peripherals = Integer.getInteger("standin.peripherals", 0x7F);
    public String serialNumber = System.getProperty("standin.serial", "PRN000482913");
    public String firmware = System.getProperty("standin.firmware", "PRN1.04.2");

    @Override
    public void handle(Terminal terminal, int cls, int cmd, byte[] payload)
    {
        byte[] head = { (byte) 0x8A, (byte) cls, (byte) cmd };
        switch (cmd)
        {
        case 0x10: // firmware: 9 characters at [3..11] of a 13-byte reply
            terminal.reply(concat(head, field(firmware, 9), new byte[] { 4 }));
            return;
        case 0x12: // peripherals: one byte at [4] of a 6-byte reply
            terminal.reply(new byte[] { (byte) 0x8A, (byte) cls, (byte) cmd, (byte) 0x80, (byte) peripherals, 4 });
            return;
        case 0x13: // battery: its decimal digits from [3], 7 bytes for two digits, 8 for three
            byte[] level = String.format("%02d", battery).getBytes(StandardCharsets.US_ASCII);
            terminal.reply(concat(head, level, new byte[] { 0, 4 }));
            return;
        case 0x14: // serial: a 13-byte field at [3..15] of a 17-byte reply, the serial and blanks
            terminal.reply(concat(head, field(serialNumber, 13), new byte[] { 4 }));
            return;
        default:
            terminal.reply(Terminal.frame(cls, cmd, print(cmd, payload) ? 0x80 : 0x60, null));
        }
    }

    /** Puts a print frame on the paper; false for a frame it cannot read (a packet error). */
    private boolean print(int cmd, byte[] p)
    {
        List<String> lines = new ArrayList<>();
        switch (cmd)
        {
        case 0x01: // diagnostics
        case 0x11: // reset
            return true;
        case 0x02:
            lines.add(("TEST PRINT " + serialNumber + " " + firmware).trim());
            break;
        case 0x03:
            lines.add("");
            break;
        case 0x04: // text rows [font][01][24 or 42 characters]
        case 0x19: // one table row, laid out the same
            List<String> turned = new ArrayList<>();
            for (int i = 0; i < p.length; )
            {
                int font = p[i] & 0xFF;
                int width = (font & 0x02) != 0 ? 42 : 24;
                if (i + 2 + width > p.length || p[i + 1] != 1)
                    return false;
                String row = new String(p, i + 2, width, StandardCharsets.ISO_8859_1).stripTrailing();
                if ((font & 0xD0) == 0xD0)
                    turned.add(0, TURNED + row);
                else
                {
                    lines.addAll(turned);
                    turned.clear();
                    lines.add(row);
                }
                i += 2 + width;
            }
            lines.addAll(turned);
            break;
        case 0x05: // [type][data]
            if (p.length < 2)
                return false;
            lines.add(String.format("barcode %02X %s", p[0] & 0xFF, new String(p, 1, p.length - 1, StandardCharsets.US_ASCII)));
            break;
        case 0x06: // run-length rows: [repeat] then 24 n bytes.., 40 n (FF run), 5E n (00 run), ending 25; a row of
                   // an image narrower than 384 dots has fewer than 48 bytes, and the rest of it is white
            for (int i = 0; i < p.length; )
            {
                int repeat = p[i++] & 0xFF;
                byte[] row = new byte[48];
                int n = 0;
                while (i < p.length && p[i] != 0x25)
                {
                    int code = p[i++];
                    int count = i < p.length ? p[i++] & 0xFF : 0;
                    if (n + count > 48 || (code == 0x24 && i + count > p.length) || (code != 0x24 && code != 0x40 && code != 0x5E))
                        return false;
                    for (int k = 0; k < count; k++)
                        row[n++] = code == 0x24 ? p[i++] : code == 0x40 ? (byte) 0xFF : 0;
                }
                if (i++ >= p.length || n == 0)
                    return false;
                for (int k = 0; k < repeat; k++)
                    lines.add(dots(row, 0));
            }
            break;
        case 0x0F: // 48 bytes a row, one bit a dot, most significant bit leftmost
            if (p.length == 0 || p.length % 48 != 0)
                return false;
            for (int i = 0; i < p.length; i += 48)
                lines.add(dots(p, i));
            break;
        case 0x1E: // FF 01 then the text
            if (p.length < 3 || (p[0] & 0xFF) != 0xFF || p[1] != 1)
                return false;
            lines.add(new String(p, 2, p.length - 2, StandardCharsets.UTF_8));
            break;
        default:
            return false;
        }
        paper.addAll(lines);
        return true;
    }

    private static String dots(byte[] b, int off)
    {
        StringBuilder sb = new StringBuilder(384);
        for (int i = 0; i < 384; i++)
            sb.append((b[off + i / 8] & (0x80 >> (i % 8))) != 0 ? '#' : '.');
        return sb.toString();
    }

    /** The text cut or padded with blanks to n bytes. */
    private static byte[] field(String s, int n)
    {
        return String.format("%-" + n + "." + n + "s", s).getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts)
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts)
            out.writeBytes(part);
        return out.toByteArray();
    }
}
