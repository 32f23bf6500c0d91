// Stand-in for a smart card (a contact card, the SAM, later a contactless card): an ATR and a small file tree
// (MF 3F00, DF 7000 and the EFs made on it) kept in memory, answering ISO 7816-4 APDUs and the file and record
// operations a reader asks of it. Every answer is its data, if any, followed by the status word.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Card
{
    public static final int OK = 0x9000, WRONG_LENGTH = 0x6700, INCOMPATIBLE = 0x6981, NO_EF = 0x6986,
            WRONG_P1P2 = 0x6A86, NOT_FOUND = 0x6A82, RECORD_NOT_FOUND = 0x6A83, FULL = 0x6A84, EXISTS = 0x6A89,
            WRONG_OFFSET = 0x6B00, WRONG_INS = 0x6D00, WRONG_CLA = 0x6E00;

    /** A file: a DF holds files, a transparent EF holds bytes, a record EF holds records (null = not yet written). */
    public static class File
    {
        public final int id;
        public final File parent;
        public final List<File> children = new ArrayList<>();
        public byte[] data;
        public byte[][] records;
        public int recordSize;

        File(File parent, int id)
        {
            this.parent = parent;
            this.id = id;
            if (parent != null)
                parent.children.add(this);
        }

        boolean isDf()
        {
            return data == null && records == null;
        }
    }

    /** A plain T=0 card whose historical bytes spell "CARD". */
    public static final byte[] DEFAULT_ATR = {0x3B, 0x04, 'C', 'A', 'R', 'D'};

    public final byte[] atr;
    public final File mf = new File(null, 0x3F00);
    private File df = mf;
    private File ef;

    public Card()
    {
        this(DEFAULT_ATR);
    }

    public Card(byte[] atr)
    {
        this.atr = atr.clone();
        new File(mf, 0x7000);
    }

    /** The file with this id anywhere in the tree, or null. */
    public synchronized File file(int id)
    {
        return find(mf, id);
    }

    private static File find(File f, int id)
    {
        if (f.id == id)
            return f;
        for (File c : f.children)
        {
            File hit = find(c, id);
            if (hit != null)
                return hit;
        }
        return null;
    }

    /** Answer to reset: the MF becomes current. */
    public synchronized byte[] reset()
    {
        df = mf;
        ef = null;
        return atr.clone();
    }

    /** One short APDU: CLA INS P1 P2 [Lc data] [Le]. */
    public synchronized byte[] transmit(byte[] apdu)
    {
        if (apdu == null || apdu.length < 4)
            return sw(WRONG_LENGTH);
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        if (apdu.length > 5 && apdu.length != 5 + lc && apdu.length != 6 + lc)
            return sw(WRONG_LENGTH);
        byte[] data = Arrays.copyOfRange(apdu, 5, 5 + lc);
        int le = apdu.length == 5 ? apdu[4] & 0xFF : apdu.length == 6 + lc ? apdu[5 + lc] & 0xFF : 0;
        int p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        if (apdu[0] != 0)
            return sw(WRONG_CLA);
        switch (apdu[1] & 0xFF)
        {
            case 0xA4:
                if (p1 != 0)
                    return sw(WRONG_P1P2);
                if (lc == 0)
                    return select(0x3F00);
                return lc == 2 ? select((data[0] & 0xFF) << 8 | data[1] & 0xFF) : sw(WRONG_LENGTH);
            case 0xB0:
                return readBinary((p1 & 0x7F) << 8 | p2, le);
            case 0xD6:
                return updateBinary((p1 & 0x7F) << 8 | p2, data);
            default:
                return sw(WRONG_INS);
        }
    }

    /** Selects the MF, the current DF, a file in it, its parent or a file beside it. */
    public synchronized byte[] select(int id)
    {
        File f = id == mf.id ? mf : id == df.id ? df : child(df, id);
        if (f == null && df.parent != null)
            f = df.parent.id == id ? df.parent : child(df.parent, id);
        if (f == null)
            return sw(NOT_FOUND);
        if (f.isDf())
        {
            df = f;
            ef = null;
        }
        else
        {
            df = f.parent;
            ef = f;
        }
        return sw(OK);
    }

    private static File child(File dir, int id)
    {
        for (File c : dir.children)
            if (c.id == id)
                return c;
        return null;
    }

    /** Makes a transparent EF of size bytes in the current DF and selects it. */
    public synchronized byte[] createFile(int size, int id)
    {
        if (id == mf.id || child(df, id) != null)
            return sw(EXISTS);
        ef = new File(df, id);
        ef.data = new byte[size];
        return sw(OK);
    }

    /** Makes a record EF of count records of up to size bytes in the current DF and selects it. */
    public synchronized byte[] createRecordFile(int size, int count, int id)
    {
        if (id == mf.id || child(df, id) != null)
            return sw(EXISTS);
        ef = new File(df, id);
        ef.records = new byte[count][];
        ef.recordSize = size;
        return sw(OK);
    }

    public synchronized byte[] delete(int id)
    {
        File f = child(df, id);
        if (f == null)
            return sw(NOT_FOUND);
        df.children.remove(f);
        if (ef == f)
            ef = null;
        return sw(OK);
    }

    /** Le 0 reads up to 256 bytes; a read past the end gives what there is. */
    public synchronized byte[] readBinary(int offset, int le)
    {
        int error = check(false);
        if (error == 0 && offset >= ef.data.length)
            error = WRONG_OFFSET;
        if (error != 0)
            return sw(error);
        int n = Math.min(le == 0 ? 256 : le, ef.data.length - offset);
        return answer(Arrays.copyOfRange(ef.data, offset, offset + n));
    }

    public synchronized byte[] updateBinary(int offset, byte[] data)
    {
        int error = check(false);
        if (error == 0 && offset + data.length > ef.data.length)
            error = WRONG_LENGTH;
        if (error != 0)
            return sw(error);
        System.arraycopy(data, 0, ef.data, offset, data.length);
        return sw(OK);
    }

    /** Sets length bytes from offset to 00; length 0 erases to the end. */
    public synchronized byte[] eraseBinary(int offset, int length)
    {
        int error = check(false);
        if (error == 0 && offset > ef.data.length)
            error = WRONG_OFFSET;
        if (error != 0)
            return sw(error);
        Arrays.fill(ef.data, offset, length == 0 ? ef.data.length : Math.min(ef.data.length, offset + length), (byte) 0);
        return sw(OK);
    }

    /** Record n (from 1), cut to le when le is not 0. */
    public synchronized byte[] readRecord(int n, int le)
    {
        int error = check(true);
        if (error == 0 && (n < 1 || n > ef.records.length || ef.records[n - 1] == null))
            error = RECORD_NOT_FOUND;
        if (error != 0)
            return sw(error);
        byte[] r = ef.records[n - 1];
        return answer(Arrays.copyOf(r, le == 0 ? r.length : Math.min(le, r.length)));
    }

    public synchronized byte[] updateRecord(int n, byte[] data)
    {
        int error = check(true);
        if (error == 0 && (n < 1 || n > ef.records.length))
            error = RECORD_NOT_FOUND;
        else if (error == 0 && data.length > ef.recordSize)
            error = WRONG_LENGTH;
        if (error != 0)
            return sw(error);
        ef.records[n - 1] = data.clone();
        return sw(OK);
    }

    /** Writes the first record not yet written. */
    public synchronized byte[] appendRecord(byte[] data)
    {
        int error = check(true);
        if (error != 0)
            return sw(error);
        for (int n = 1; n <= ef.records.length; n++)
            if (ef.records[n - 1] == null)
                return updateRecord(n, data);
        return sw(FULL);
    }

    /** 0 when a current EF of the asked structure is there, else the status word. */
    private int check(boolean records)
    {
        if (ef == null)
            return NO_EF;
        return (ef.records != null) == records ? 0 : INCOMPATIBLE;
    }

    private static byte[] answer(byte[] data)
    {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) 0x90;
        return r;
    }

    static byte[] sw(int sw)
    {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }
}
