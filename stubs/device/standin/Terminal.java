// Stand-in for the handheld terminal, a device that is not rebuilt here: it plays the device's end of
// the Bluetooth link. It reads each command frame the SDK writes (8A CLASS CMD LEN_lo LEN_hi payload 04),
// hands it to the unit for its class byte, and queues each reply as one whole write.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.Shadows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Terminal
{
    /** One part of the terminal: answers the frames sent to its class byte. */
    public interface Unit
    {
        void handle(Terminal terminal, int cls, int cmd, byte[] payload) throws Exception;
    }

    private static Terminal current = new Terminal();

    /** The terminal the Bluetooth link reaches. */
    public static synchronized Terminal get()
    {
        return current;
    }

    /** Replaces the terminal with a new one holding what the system properties give. */
    public static synchronized Terminal reset()
    {
        current.worker.shutdownNow();
        current = new Terminal();
        return current;
    }

    /** What the SDK reads: the replies, queued whole. */
    public final ReplyStream input = new ReplyStream();
    /** What the SDK writes: the commands, cut into frames. */
    public final OutputStream output = new CommandStream();

    private final Map<Integer, Unit> units = new HashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stand-in terminal");
        t.setDaemon(true);
        return t;
    });

    public final PrinterUnit printer = new PrinterUnit();
    public final FingerUnit scanner = new FingerUnit();
    public final CardUnit sam = new CardUnit(System.getProperty("standin.sam", "yes"));
    public final CardUnit primary = new CardUnit(System.getProperty("standin.primary", "yes"));
    public final CardUnit secondary = new CardUnit(System.getProperty("standin.secondary", "no"));
    public final SerialUnit serial = new SerialUnit();
    public final MagUnit magnetic = new MagUnit(System.getProperty("standin.tracks",
            "%B4111111111111111^STANDIN/CARD^2912101000000000?|;4111111111111111=29121010000000000?|"));
    public final ContactlessUnit contactless = new ContactlessUnit(System.getProperty("standin.rfcard", "5A3C9E21"));

    public Terminal()
    {
        attach(0x90, sam);
        attach(0x91, scanner);
        attach(0x92, printer);
        attach(0x93, primary);
        attach(0x94, secondary);
        attach(0x95, contactless);
        attach(0x96, serial);
        attach(0x97, magnetic);
        input.onEmptyPoll = () -> serial.listen(this);
    }

    /** Pairs the terminal with the Android host, as a user does in the Bluetooth settings. */
    public static BluetoothDevice pair()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(System.getProperty("standin.address", "00:12:6F:5A:00:01"));
        Shadows.shadowOf(device).setName(System.getProperty("standin.name", "EZY-STANDIN"));
        Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** Puts a unit on the class byte it answers. */
    public void attach(int cls, Unit unit)
    {
        units.put(cls & 0xFF, unit);
    }

    /** Sends one reply packet to the SDK in a single write. */
    public void reply(byte[] packet)
    {
        input.put(packet);
    }

    /** Builds a reply frame: 8A CLASS CMD STATUS LEN_lo LEN_hi payload 04. */
    public static byte[] frame(int cls, int cmd, int status, byte[] payload)
    {
        int n = payload == null ? 0 : payload.length;
        byte[] f = new byte[n + 7];
        f[0] = (byte) 0x8A;
        f[1] = (byte) cls;
        f[2] = (byte) cmd;
        f[3] = (byte) status;
        f[4] = (byte) n;
        f[5] = (byte) (n >> 8);
        if (n > 0)
            System.arraycopy(payload, 0, f, 6, n);
        f[n + 6] = 4;
        return f;
    }

    private void dispatch(byte[] frame)
    {
        int cls = frame[1] & 0xFF;
        int cmd = frame[2] & 0xFF;
        byte[] payload = new byte[frame.length - 6];
        System.arraycopy(frame, 5, payload, 0, payload.length);
        Unit unit = units.get(cls);
        if (unit == null)
            return;
        worker.execute(() -> {
            try
            {
                unit.handle(this, cls, cmd, payload);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
    }

    /** Collects written bytes until a whole frame has come, then dispatches it. */
    private class CommandStream extends OutputStream
    {
        private final java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream();
        /** The whole frame's length, known once its length bytes have come. */
        private int frameLength;

        @Override
        public synchronized void write(int b)
        {
            if (pending.size() == 0 && (byte) b != (byte) 0x8A)
                return; // nothing but a frame start begins a command
            pending.write(b);
            if (pending.size() == 5)
            {
                byte[] f = pending.toByteArray();
                frameLength = ((f[3] & 0xFF) | (f[4] & 0xFF) << 8) + 6;
            }
            if (pending.size() > 5 && pending.size() == frameLength)
            {
                byte[] f = pending.toByteArray();
                pending.reset();
                dispatch(f);
            }
        }
    }

    /** The SDK's input: a queue whose available() counts every queued byte. */
    public static class ReplyStream extends InputStream
    {
        private final java.util.ArrayDeque<Byte> queue = new java.util.ArrayDeque<>();
        /** Runs when a reader polls with nothing queued: a part that answers listening rather than commands. */
        Runnable onEmptyPoll;

        synchronized void put(byte[] packet)
        {
            for (byte b : packet)
                queue.add(b);
            notifyAll();
        }

        @Override
        public synchronized int read() throws IOException
        {
            while (queue.isEmpty())
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    throw new IOException(e);
                }
            }
            return queue.poll() & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException
        {
            if (len == 0)
                return 0;
            b[off] = (byte) read();
            int n = 1;
            while (n < len && !queue.isEmpty())
                b[off + n++] = queue.poll();
            return n;
        }

        @Override
        public synchronized int available()
        {
            if (queue.isEmpty() && onEmptyPoll != null)
                onEmptyPoll.run();
            return queue.size();
        }

        @Override
        public synchronized long skip(long n)
        {
            long k = 0;
            while (k < n && !queue.isEmpty())
            {
                queue.poll();
                k++;
            }
            return k;
        }
    }
}
