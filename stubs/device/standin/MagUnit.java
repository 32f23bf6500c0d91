// Stand-in for the terminal's magnetic stripe reader: it holds the card it is given (tracks 1-3, any of them
// empty), the selected algorithm, its factory keys and a session key received under the authentication key. A
// read waits for the swipe until its timeout, then sends the tracks encrypted under the active key.
package standin;

import com.welvarix.api.HexString;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MagUnit implements Terminal.Unit
{
    /** The reader's factory keys: AES, Triple DES and the authentication key. */
    static final byte[] AES_KEY = HexString.hexToBuffer("2B7E151628AED2A6ABF7158809CF4F3C");
    static final byte[] TDES_KEY = HexString.hexToBuffer("0123456789ABCDEFFEDCBA9876543210");
    static final byte[] AUTH_KEY = HexString.hexToBuffer("000102030405060708090A0B0C0D0E0F");

    private volatile String[] tracks;
    private int algorithm = 1;
    private byte[] key = AES_KEY;

    /** Tracks 1-3 separated by "|" (an empty one stays empty); an empty string means no card is swiped. */
    public MagUnit(String card)
    {
        if (card != null && !card.isEmpty())
            setCard(card.split("\\|", -1));
    }

    /** The card that is swiped at the next read: its tracks 1-3; none means nobody swipes. */
    public void setCard(String... cardTracks)
    {
        tracks = cardTracks.length == 0 ? null : Arrays.copyOf(cardTracks, 3);
    }

    /** 1 is AES, 2 Triple DES, whose 16-byte keys are K1 K2 K1. */
    private static Cipher cipher(int alg, byte[] k, int mode, String padding) throws Exception
    {
        String name = alg == 1 ? "AES" : "DESede";
        if (alg == 2 && k.length == 16)
        {
            byte[] full = Arrays.copyOf(k, 24);
            System.arraycopy(k, 0, full, 16, 8);
            k = full;
        }
        Cipher c = Cipher.getInstance(name + "/ECB/" + padding);
        c.init(mode, new SecretKeySpec(k, name));
        return c;
    }

    @Override
    public synchronized void handle(Terminal terminal, int cls, int cmd, byte[] payload) throws Exception
    {
        byte[] answer = null;
        int error = 0;
        if (cmd == 1)
        {
            algorithm = payload[0];
            key = algorithm == 1 ? AES_KEY : TDES_KEY;
        }
        else if (payload[0] != algorithm)
            error = 0x17; // not the selected algorithm
        else if (cmd == 2)
            key = cipher(algorithm, AUTH_KEY, Cipher.DECRYPT_MODE, "NoPadding")
                    .doFinal(payload, 1, payload.length - 1);
        else if (tracks == null)
        {
            Thread.sleep((payload[1] & 0xFF) | (payload[2] & 0xFF) << 8 | (payload[3] & 0xFF) << 16
                    | (payload[4] & 0xFF) << 24);
            error = 0x05; // nobody swiped
        }
        else
        {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (String track : tracks)
            {
                byte[] enc = track == null || track.isEmpty() ? new byte[0]
                        : cipher(algorithm, key, Cipher.ENCRYPT_MODE, "PKCS5Padding")
                                .doFinal(track.getBytes(StandardCharsets.US_ASCII));
                out.write(enc.length);
                out.write(enc.length >> 8);
                out.write(enc);
            }
            answer = out.toByteArray();
        }
        terminal.reply(error == 0 ? Terminal.frame(cls, cmd, 0x80, answer)
                : Terminal.frame(cls, cmd, 0x40, new byte[] {(byte) error}));
    }
}
