// Stand-in for the terminal's fingerprint scanner (class 91): captures templates and images of the finger laid on it, verifies and matches templates.
package standin;

import com.welvarix.api.FpsImageAPI;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FingerUnit implements Terminal.Unit
{
    private static final int CLS = 0x91;
    /** Error bytes the scanner answers with status 40: no finger came, no template matched, not supported. */
    private static final int NO_FINGER = 0xFA, NO_MATCH = 0x02, UNSUPPORTED = 0xC7;
    /** Template type codes used by verify and match commands, at the index of their capture code 1..9. */
    private static final int[] VERIFY_CODES = { -1, 0x6C, 0x00, 0x02, 0x41, 0x6D, 0x6E, 0x6F, 0x03, 0x01 };
    /** Finger events of an asynchronous capture: finger detected, acquisition complete, remove finger. */
    private static final int[] EVENTS = { 0x80, 0x08, 0x07 };
    /** Real time between two finger events, as a finger takes time to settle and lift. */
    private static final long EVENT_GAP_MS = 250;

    private volatile Finger finger;
    /** Serial number of the scanner. */
    public volatile String serial = System.getProperty("standin.fpsserial", "FPS00000001");
    /** Every command received: the command code, then its payload. */
    public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<>());

    public FingerUnit()
    {
        setFinger(System.getProperty("standin.finger", "right-index"));
    }

    /** Lays the named finger on the scanner; null or "" leaves it empty. */
    public void setFinger(String name)
    {
        finger = name == null || name.isEmpty() ? null : new Finger(name);
    }

    /** The finger on the scanner, or null. */
    public Finger getFinger()
    {
        return finger;
    }

    @Override
    public void handle(Terminal terminal, int cls, int cmd, byte[] payload) throws Exception
    {
        byte[] seen = new byte[payload.length + 1];
        seen[0] = (byte) cmd;
        System.arraycopy(payload, 0, seen, 1, payload.length);
        commands.add(seen);
        Finger f = finger;
        if (cmd >= 1 && cmd <= 9) // template capture: tl th async
        {
            if (!events(terminal, payload[2], f))
                terminal.reply(Terminal.frame(CLS, cmd, 0x40, new byte[] { (byte) NO_FINGER }));
            else
                terminal.reply(Terminal.frame(CLS, cmd, 0x80, f.template(cmd)));
        }
        else if (cmd == 0x0C) // image capture: tl th type format async
        {
            int type = payload[2], format = payload[3] & 0xFF;
            byte[] image = f == null ? null : image(f, format, f.template(type).length);
            if (!events(terminal, payload[4], f))
                terminal.reply(Terminal.frame(CLS, cmd, 0x40, new byte[] { (byte) NO_FINGER }));
            else if (image == null)
                terminal.reply(Terminal.frame(CLS, cmd, 0x40, new byte[] { (byte) UNSUPPORTED }));
            else
                terminal.reply(imageFrame(type, f.template(type), image, format == 0x2C));
        }
        else if (cmd == 0x0A) // verify: tl th n async type, then n templates
        {
            int type = type(payload[4]);
            if (!events(terminal, payload[3], f))
                terminal.reply(Terminal.frame(CLS, cmd, 0x40, new byte[] { (byte) NO_FINGER }));
            else
                terminal.reply(match(cmd, payload[2] & 0xFF, type < 0 ? null : f.template(type), payload, 5));
        }
        else if (cmd == 0x0B) // match: n type, the probe, then n templates
        {
            int len = (payload[2] & 0xFF) | (payload[3] & 0xFF) << 8;
            byte[] probe = new byte[len];
            System.arraycopy(payload, 4, probe, 0, len);
            terminal.reply(match(cmd, payload[0] & 0xFF, type(payload[1]) < 0 ? null : probe, payload, 4 + len));
        }
        else if (cmd == 0x0D)
            terminal.reply(Terminal.frame(CLS, cmd, 0x80, serial.getBytes("US-ASCII")));
        else
            terminal.reply(Terminal.frame(CLS, cmd, 0x40, new byte[] { (byte) UNSUPPORTED }));
    }

    /** In asynchronous mode, sends the finger events one by one; says whether a finger is there. */
    private static boolean events(Terminal terminal, byte async, Finger f) throws InterruptedException
    {
        if (async == 1)
        {
            int[] codes = f == null ? new int[] { 0x00 } : EVENTS;
            for (int i = 0; i < codes.length; i++)
            {
                if (i > 0)
                    Thread.sleep(EVENT_GAP_MS);
                terminal.reply(new byte[] { (byte) 0x8A, (byte) CLS, 0, (byte) codes[i], 4 });
            }
        }
        return f != null;
    }

    /** Capture code 1..9 of a verify type code, or -1. */
    private static int type(byte verifyCode)
    {
        for (int t = 1; t < VERIFY_CODES.length; t++)
            if (VERIFY_CODES[t] == verifyCode)
                return t;
        return -1;
    }

    /** Looks for the wanted template among the n templates (2-byte length first) from offset at; answers its index. */
    private static byte[] match(int cmd, int n, byte[] wanted, byte[] payload, int at)
    {
        if (wanted == null)
            return Terminal.frame(CLS, cmd, 0x40, new byte[] { (byte) UNSUPPORTED });
        for (int i = 0; i < n && at + 2 <= payload.length; i++)
        {
            int len = (payload[at] & 0xFF) | (payload[at + 1] & 0xFF) << 8;
            byte[] t = new byte[len];
            System.arraycopy(payload, at + 2, t, 0, Math.min(len, payload.length - at - 2));
            if (java.util.Arrays.equals(t, wanted))
                return Terminal.frame(CLS, cmd, 0x80, n == 1 ? null : new byte[] { (byte) i });
            at += 2 + len;
        }
        return Terminal.frame(CLS, cmd, 0x40, new byte[] { (byte) NO_MATCH });
    }

    /** The 12-byte raw image header: rows, columns, 500 dpi each way, format, 8 bits a pixel. */
    static byte[] header(int format)
    {
        int w = Finger.WIDTH, h = Finger.HEIGHT;
        return new byte[] { 0, 10, (byte) h, (byte) (h >> 8), (byte) w, (byte) (w >> 8), (byte) 0xF4, 1, (byte) 0xF4, 1, (byte) format, 8 };
    }

    /** The image block of a format (2C raw, 3C compressed, 9C WSQ), or null when it cannot be made. */
    private static byte[] image(Finger f, int format, int templateLength)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] raw = f.image();
        out.write(header(0x2C), 0, 12);
        out.write(raw, 0, raw.length);
        if (format == 0x3C)
        {
            // The length field holds 16 bits: a coarser detail step when the image would not fit.
            byte[] c = null;
            for (int step = 1; step <= 64 && (c == null || c.length + templateLength + 6 > 0xFFFF); step *= 2)
                c = CompressedImage.encode(raw, Finger.WIDTH, Finger.HEIGHT, step, 2);
            return c;
        }
        else if (format == 0x9C)
        {
            byte[] wsq = FpsImageAPI.bConvertRaw2Wsq(out.toByteArray(), 0.75f, false);
            if (wsq == null)
                return null;
            // 24 bytes ahead of the WSQ data, which the SDK drops: the image header and the WSQ length.
            out.reset();
            out.write(header(0x9C), 0, 12);
            out.write(new byte[] { (byte) wsq.length, (byte) (wsq.length >> 8), (byte) (wsq.length >> 16), (byte) (wsq.length >> 24) }, 0, 4);
            out.write(new byte[8], 0, 8);
            out.write(wsq, 0, wsq.length);
        }
        else if (format != 0x2C)
            return null;
        return out.toByteArray();
    }

    /**
     * An image reply: [type][template length][template] 3D [image length][image], the length field
     * counting the bytes after the type byte; the raw format gives it 4 bytes, and its image length too
     * (behind the low 16 bits).
     */
    private static byte[] imageFrame(int type, byte[] template, byte[] image, boolean wide)
    {
        ByteArrayOutputStream v = new ByteArrayOutputStream();
        v.write(type);
        v.write(template.length);
        v.write(template.length >> 8);
        v.write(template, 0, template.length);
        v.write(0x3D);
        v.write(image.length);
        v.write(image.length >> 8);
        if (wide)
        {
            for (int i = 0; i < 4; i++)
                v.write(image.length >> 8 * i);
        }
        v.write(image, 0, image.length);
        int len = v.size() - 1;
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x8A);
        f.write(CLS);
        f.write(0x0C);
        f.write(0x80);
        for (int i = 0; i < (wide ? 4 : 2); i++)
            f.write(len >> 8 * i);
        f.write(v.toByteArray(), 0, v.size());
        f.write(4);
        return f.toByteArray();
    }
}
