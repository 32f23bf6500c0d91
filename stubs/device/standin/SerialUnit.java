// Stand-in for the terminal's serial port and the barcode scanner on it: it keeps the data sent to the port, and
// while the SDK's serial read listens, the scanner sends its barcode as raw bytes (a real scanner's same-code
// delay keeps one read from getting the code twice).
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class SerialUnit implements Terminal.Unit
{
    /** About how long a scanner waits before it sends the same code again, in ms of real time. */
    static final long SAME_CODE_DELAY = 1000;

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile String barcode = System.getProperty("standin.barcode", "0123456789012");
    private long lastScan;
    private boolean scanned;

    /** The barcode the scanner is given; "" or null leaves nothing to scan. */
    public void setBarcode(String code)
    {
        barcode = code == null ? "" : code;
    }

    /** Everything sent to the serial port so far. */
    public synchronized byte[] received()
    {
        return received.toByteArray();
    }

    @Override
    public synchronized void handle(Terminal terminal, int cls, int cmd, byte[] payload)
    {
        if (cmd == 1)
            received.write(payload, 0, payload.length);
    }

    /** Called when a reader polls the terminal's input with nothing queued. */
    public synchronized void listen(Terminal terminal)
    {
        String code = barcode;
        if (code.isEmpty() || scanned && System.nanoTime() - lastScan < SAME_CODE_DELAY * 1000000L || !serialReading())
            return;
        scanned = true;
        lastScan = System.nanoTime();
        terminal.reply(code.getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the polling thread is in the SDK's serial read. */
    private static boolean serialReading()
    {
        return StackWalker.getInstance().walk(s -> s.anyMatch(f -> f.getClassName().equals("com.welvarix.api.SerialPort")
                && f.getMethodName().equals("bReadBinaryData")));
    }
}
