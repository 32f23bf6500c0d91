// Stand-in for a WSQ encoder (no served package encodes WSQ). Being written: see the fingerprint-images issue.
package com.welvarix.api;

import java.io.OutputStream;

class WsqEncoder
{
    static void encode(OutputStream out, WsqImage image, float bitrate, boolean nistHeader, String comment)
    {
        throw new UnsupportedOperationException("WSQ encoding is not written yet");
    }
}
