// Stand-in for the terminal's contactless (RF) reader: a field that may hold a card with a 4- or 7-byte UID,
// whose APDUs a Card answers, and the reader's state (initialized, card woken by the ATQ request, card selected).
package standin;

import com.welvarix.api.HexString;

import java.util.Arrays;

public class ContactlessUnit implements Terminal.Unit
{
    private volatile byte[] uid;
    private volatile Card chip;
    private boolean initialized, woken, selected;

    /** A UID in hex (8 or 14 digits) puts a card with that UID in the field; anything else leaves it empty. */
    public ContactlessUnit(String uid)
    {
        if (uid != null && uid.matches("[0-9A-Fa-f]{8}|[0-9A-Fa-f]{14}"))
            place(new Card(), HexString.hexToBuffer(uid));
    }

    /** Brings a card into the field. */
    public synchronized void place(Card card, byte[] cardUid)
    {
        chip = card;
        uid = cardUid.clone();
        woken = selected = false;
    }

    /** Takes the card out of the field. */
    public synchronized void remove()
    {
        chip = null;
        uid = null;
        woken = selected = false;
    }

    @Override
    public synchronized void handle(Terminal terminal, int cls, int cmd, byte[] payload)
    {
        byte[] answer = null;
        byte[] error = null;
        if (cmd == 1)
            initialized = true;
        else if (cmd == 6)
            initialized = woken = selected = false;
        else if (!initialized)
            error = new byte[] {0x42};
        else if (chip == null)
            error = new byte[] {0x41};
        else if (cmd == 2)
        {
            // ATQA (its top bits tell a 7-byte UID from a 4-byte one), SAK, two reserved bytes, UID length, UID
            answer = new byte[6 + uid.length];
            answer[0] = (byte) (uid.length == 7 ? 0x44 : 0x04);
            answer[2] = 0x20;
            answer[5] = (byte) uid.length;
            System.arraycopy(uid, 0, answer, 6, uid.length);
            woken = true;
            selected = false;
        }
        else if (cmd == 3 && !woken)
            error = new byte[] {0x44};
        else if (cmd == 3 && !Arrays.equals(payload, uid))
            error = new byte[] {0x45};
        else if (cmd == 3)
        {
            selected = true;
            chip.reset();
        }
        else if (!selected)
            error = new byte[] {0x46};
        else if (cmd == 4)
            answer = chip.atr.clone();
        else
        {
            // The card's data alone after 90 00; any other status word is the reader's error bytes
            answer = chip.transmit(payload);
            int n = answer.length;
            if (answer[n - 2] != (byte) 0x90 || answer[n - 1] != 0)
                error = Arrays.copyOfRange(answer, n - 2, n);
            answer = Arrays.copyOf(answer, n - 2);
        }
        terminal.reply(Terminal.frame(cls, cmd, error == null ? 0x80 : 0x40, error == null ? answer : error));
    }
}
