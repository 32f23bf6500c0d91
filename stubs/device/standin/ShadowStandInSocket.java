// Stand-in for the Bluetooth link to the terminal (Robolectric shadow of BluetoothSocket): the socket that the
// app's own Bluetooth code opens hands over the stand-in terminal's streams. Robolectric's own socket pipes fail
// with "Read end dead" once the last reading thread ends, and the SDK reads from short-lived threads.
package standin;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BluetoothSocket.class)
public class ShadowStandInSocket
{
    @Implementation
    protected void connect()
    {
    }

    @Implementation
    protected InputStream getInputStream()
    {
        return Terminal.get().input;
    }

    @Implementation
    protected OutputStream getOutputStream()
    {
        return Terminal.get().output;
    }

    @Implementation
    protected void close()
    {
    }
}
