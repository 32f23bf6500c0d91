// Stand-in for a contact smart card slot of the terminal (the two card readers and the SAM slot): it may hold a
// Card, powers it up (its ATR) and down, tells whether a card is there, passes APDUs to it and turns the reader's
// own file and record commands into the card's operations.
package standin;

import com.welvarix.api.HexString;

import java.util.Arrays;

public class CardUnit implements Terminal.Unit
{
    private volatile Card card;
    private volatile boolean powered;

    /** "no" or "" leaves the slot empty; hex digits give a card with that ATR; anything else a plain card. */
    public CardUnit(String card)
    {
        if (card != null && !card.isEmpty() && !card.equalsIgnoreCase("no"))
            insert(card.matches("([0-9A-Fa-f]{2})+") ? new Card(HexString.hexToBuffer(card)) : new Card());
    }

    /** Puts a card in the slot; it stays unpowered until a power up. */
    public synchronized void insert(Card c)
    {
        card = c;
        powered = false;
    }

    /** Takes the card out; returns it, or null when the slot was empty. */
    public synchronized Card remove()
    {
        Card c = card;
        card = null;
        powered = false;
        return c;
    }

    /** The card in the slot, or null. */
    public Card card()
    {
        return card;
    }

    public boolean isPowered()
    {
        return powered;
    }

    @Override
    public synchronized void handle(Terminal terminal, int cls, int cmd, byte[] payload)
    {
        Card c = card;
        int status = 0x80;
        byte[] answer = null;
        if (cmd == 3)
            answer = new byte[] {(byte) (c == null ? 0 : 1)};
        else if (c == null)
        {
            status = 0x40;
            answer = new byte[] {(byte) 0xC0}; // not present
        }
        else if (cmd == 1 && powered)
        {
            status = 0x40;
            answer = new byte[] {1}; // present and powered up already
        }
        else if (cmd == 1)
        {
            powered = true;
            answer = c.reset();
        }
        else if (cmd == 2)
            powered = false;
        else if (!powered)
        {
            status = 0x40;
            answer = new byte[] {1}; // present, not powered
        }
        else if (cmd == 4)
            answer = c.transmit(payload);
        else
        {
            answer = command(c, cmd, payload);
            int n = answer.length;
            if (answer[n - 2] != (byte) 0x90 || answer[n - 1] != 0)
            {
                status = 0x40;
                answer = Arrays.copyOfRange(answer, n - 2, n);
            }
            else if (n > 2)
                answer = Arrays.copyOf(answer, n - 2);
        }
        terminal.reply(Terminal.frame(cls, cmd, status, answer));
    }

    /** The reader's file and record commands (05-10), payload layouts as the SmartCard class builds them. */
    private static byte[] command(Card c, int cmd, byte[] p)
    {
        try
        {
            switch (cmd)
            {
                case 0x05:
                    return c.createFile(word(p, 0), word(p, 2));
                case 0x06:
                    return c.delete(word(p, 0));
                case 0x07:
                    return c.select(word(p, 0));
                case 0x08:
                    return c.readBinary(word(p, 0) & 0x7FFF, p[2] & 0xFF);
                case 0x09:
                    return c.updateBinary(0, data(p, 0));
                case 0x0A:
                    return c.updateBinary(word(p, 0) & 0x7FFF, data(p, 2));
                case 0x0B:
                    return c.eraseBinary(word(p, 0) & 0x7FFF, word(p, 3)); // after the flag byte; 0 = to the end
                case 0x0C:
                    return c.createRecordFile(word(p, 0), p[2] & 0xFF, word(p, 3));
                case 0x0D:
                case 0x10:
                    return c.updateRecord(p[0] & 0xFF, data(p, 2));
                case 0x0E:
                    return c.readRecord(p[0] & 0xFF, p[2] & 0xFF);
                case 0x0F:
                    return c.appendRecord(data(p, 0));
                default:
                    return Card.sw(Card.WRONG_INS);
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            return Card.sw(Card.WRONG_LENGTH);
        }
    }

    private static int word(byte[] p, int i)
    {
        return (p[i] & 0xFF) << 8 | p[i + 1] & 0xFF;
    }

    /** The data after the length byte at i. */
    private static byte[] data(byte[] p, int i)
    {
        byte[] d = new byte[p[i] & 0xFF];
        System.arraycopy(p, i + 1, d, 0, d.length);
        return d;
    }
}
