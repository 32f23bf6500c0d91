/*
 * Reads the whole stream into a byte array, decodes it with the jnbis WSQ decoder, and copies the
 * bitmap's pixels and attributes into a WsqImage.
 */
package com.welvarix.api;

import java.io.IOException;
import java.io.InputStream;

import org.jnbis.api.model.Bitmap;

/**
 * Decodes WSQ through jnbis.
 */
class WsqDecoder
{
    static WsqImage decode(InputStream in) throws IOException
    {
        byte[] vData = new byte[in.available()];
        in.read(vData);
        Bitmap bitmap = new org.jnbis.internal.WsqDecoder().decode(vData);
        return new WsqImage(bitmap.getPixels(), bitmap.getWidth(), bitmap.getHeight(), bitmap.getPpi(),
                bitmap.getDepth(), bitmap.getLossyFlag());
    }
}
