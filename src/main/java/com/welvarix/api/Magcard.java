package com.welvarix.api;

import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Drives the magnetic stripe reader: framed requests with command class 0x97 over the given
 * streams. The reader sends a swiped card's tracks encrypted under its active key, the selected
 * algorithm's default key or a session key sent under the authentication key, and this class
 * decrypts them with the key it is given. Each call to the reader returns its outcome, where -1
 * means success.
 */
public class Magcard
{
    /** The cipher the reader encrypts the tracks with. */
    public enum Algorithm
    {
        AES, TRIPLE_DES
    }

    private static byte headerByte = (byte) 0x8A;
    private static byte trailerByte = (byte) 0x04;
    private static byte commandClass = (byte) 0x97;
    private Setup setup = null;
    private InputStream inStream = null;
    private OutputStream outStream = null;

    public static final int MAGCARD_TRACK1_FAILED = -13;

    public static final int MAGCARD_READ_ERROR = -16;

    public static final int MAGCARD_WRONG_ALGORITHM = -17;

    private static byte modeCommand = (byte) 0x01;
    private static byte sessionKeyCommand = (byte) 0x02;
    private static byte readCommand = (byte) 0x03;

    /** The reader's factory keys. */
    private static final byte[] DEFAULT_AES_KEY = HexString.hexToBuffer("2B7E151628AED2A6ABF7158809CF4F3C");
    private static final byte[] DEFAULT_TDES_KEY = HexString.hexToBuffer("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] DEFAULT_AUTH_KEY = HexString.hexToBuffer("000102030405060708090A0B0C0D0E0F");

    private static final String TAG = "Ezy Magcard ";

    private static Timer timer;
    private TimerTask timeoutTask;
    /** The wait for a reply beyond the swipe time the reader is given. */
    private long timeoutMillis = 3000;
    private int returnCode = 0;
    private byte[][] tracks = new byte[3][];

    /** Set from the timer thread by MagTimeoutTask. */
    static volatile boolean timedOut = false;

    /**
     * @param setup   Setup
     * @param outStr  OutputStream
     * @param inputSt InputStream
     * @throws Exception Exception
     */
    public Magcard(Setup setup, OutputStream outStr, InputStream inputSt) throws Exception
    {
        if (setup == null || outStr == null || inputSt == null)
        {
            throw new Exception("Null Parameters");
        }

        try
        {
            outStr.flush();
            inputSt.available();
        }
        catch (Exception ex)
        {
            throw new Exception("Invalid Streams\n" + ex);
        }

        inStream = inputSt;
        outStream = outStr;
        this.setup = setup;
    }

    /**
     * Returns -1 when the command may go ahead; in DEVICE_LIST mode an unverified device is
     * checked once, and a failure gives -33.
     */
    private synchronized int doVerification()
    {
        int iRetVal = -1;
        if (setup.getMode() == Setup.LicenseMode.DEVICE_LIST)
        {
            if (!setup.isDeviceVerified() && setup.verifyDevice(outStream, inStream) != -1)
                iRetVal = -33;
        }
        else if (setup.getMode() != Setup.LicenseMode.FULL_VERSION
                && setup.getMode() != Setup.LicenseMode.DEMO_MODE)
        {
            iRetVal = -30;
        }
        return iRetVal;
    }

    /**
     * Runs one command after the licence gates: -30 when not activated, -32 when the command
     * needs the full licence, the device check, then iParamError when it is not -1. lWait is how
     * long the reader may take beyond the usual reply time.
     */
    private byte[] command(byte commandByte, byte[] dataBytes, boolean blFullOnly, int iParamError, long lWait)
    {
        if (!setup.isDemoMode())
        {
            returnCode = -30;
        }
        else if (blFullOnly && !setup.isFullMode())
        {
            returnCode = -32;
        }
        else if ((returnCode = doVerification()) == -1)
        {
            if (iParamError != Setup.SUCCESS)
            {
                returnCode = iParamError;
            }
            else
            {
                return transceive(buildFrame(commandByte, dataBytes), lWait);
            }
        }
        return null;
    }

    /**
     * Frame layout: header, class 0x97, command, length low byte, length high byte, payload,
     * trailer.
     */
    private byte[] buildFrame(byte commandByte, byte[] dataBytes)
    {
        ByteBuffer buffer = new ByteBuffer();
        buffer.appendByte(headerByte);
        buffer.appendByte(commandClass);
        buffer.appendByte(commandByte);
        buffer.appendByte((byte) (dataBytes.length & 0xFF));
        buffer.appendByte((byte) ((dataBytes.length >> 8) & 0xFF));
        buffer.appendBytes(dataBytes);
        buffer.appendByte(trailerByte);
        return buffer.getBuffer();
    }

    /** Blocking reads of exactly iNoofBytes bytes. */
    private byte[] readResponse(int iNoofBytes) throws Exception
    {
        byte[] data = new byte[iNoofBytes];
        int iCount = 0;
        while (iCount < iNoofBytes)
        {
            int n = inStream.read(data, iCount, iNoofBytes - iCount);
            if (n < 0)
            {
                throw new Exception("End of stream");
            }
            iCount += n;
        }
        return data;
    }

    /**
     * Writes the frame and reads the reply: [3] status, [4..5] payload length, the payload, the
     * trailer. Status 0x80 returns the payload (empty when there is none) with -1; 0x40 carries the
     * reader's error byte.
     */
    private byte[] transceive(byte[] frame, long lWait)
    {
        timedOut = false;
        try
        {
            outStream.flush();
            SystemClock.sleep(50);
            // Drop stale bytes so this request does not read a previous response
            inStream.skip(inStream.available());
            outStream.write(frame);
            Setup.logDebug(TAG, "Command Sent: " + HexString.bufferToHex(frame));

            startTimeout(timeoutMillis + lWait);
            while (inStream.available() <= 0)
            {
                if (timedOut)
                {
                    cancelTimeout();
                    returnCode = Setup.NO_RESPONSE;
                    return null;
                }
                SystemClock.sleep(100);
            }
            cancelTimeout();

            byte[] header = readResponse(6);
            int iLength = (header[4] & 0xFF) + (header[5] & 0xFF) * 256;
            byte[] data = Arrays.copyOf(readResponse(iLength + 1), iLength);
            Setup.logDebug(TAG, "Response: " + HexString.bufferToHex(header) + HexString.bufferToHex(data));

            if (header[3] == (byte) 0x80)
            {
                returnCode = Setup.SUCCESS;
                return data;
            }
            else if (header[3] == (byte) 0x60)
            {
                returnCode = Setup.PACKET_ERROR;
            }
            else if (header[3] == (byte) 0x40 && iLength == 1 && data[0] == 0x05)
            {
                returnCode = Setup.TIME_OUT;
            }
            else if (header[3] == (byte) 0x40 && iLength == 1 && data[0] == 0x17)
            {
                returnCode = MAGCARD_WRONG_ALGORITHM;
            }
            else if (header[3] == (byte) 0x40)
            {
                returnCode = MAGCARD_READ_ERROR;
            }
            else
            {
                returnCode = Setup.FAILURE;
            }
        }
        catch (Exception e)
        {
            Setup.logDebug(TAG, "IO Exception Occcoured");
            returnCode = Setup.FAILURE;
        }
        return null;
    }

    private void startTimeout(long lMillis)
    {
        try
        {
            timer = new Timer();
            timeoutTask = new MagTimeoutTask(this);
            timer.schedule(timeoutTask, lMillis);
        }
        catch (Exception e)
        {
        }
    }

    /** Safe to call more than once: a missing timer is ignored. */
    final void cancelTimeout()
    {
        try
        {
            timer.cancel();
            timeoutTask = null;
            timer = null;
        }
        catch (Exception e)
        {
        }
    }

    private static byte algorithmByte(Algorithm algorithm)
    {
        return (byte) (algorithm == Algorithm.AES ? 0x01 : 0x02);
    }

    /**
     * A cipher for the algorithm; a 16-byte Triple DES key is used as K1 K2 K1.
     */
    private static Cipher cipher(Algorithm algorithm, byte[] bKey, int iMode, String sPadding) throws Exception
    {
        String sName = algorithm == Algorithm.AES ? "AES" : "DESede";
        byte[] bFullKey = bKey;
        if (algorithm == Algorithm.TRIPLE_DES && bKey.length == 16)
        {
            bFullKey = Arrays.copyOf(bKey, 24);
            System.arraycopy(bKey, 0, bFullKey, 16, 8);
        }
        Cipher cipher = Cipher.getInstance(sName + "/ECB/" + sPadding);
        cipher.init(iMode, new SecretKeySpec(bFullKey, sName));
        return cipher;
    }

    /** True when the key has a length the algorithm takes: 16 bytes for AES, 16 or 24 for Triple DES. */
    private static boolean blKeyFits(Algorithm algorithm, byte[] bKey)
    {
        return algorithm != null && bKey != null
                && (bKey.length == 16 || (algorithm == Algorithm.TRIPLE_DES && bKey.length == 24));
    }

    /**
     * @param algorithm AES or TRIPLE_DES
     * @return the reader's default key for the algorithm; no device is asked.
     */
    public byte[] bGetbDefaultEncKey(Algorithm algorithm)
    {
        return (algorithm == Algorithm.TRIPLE_DES ? DEFAULT_TDES_KEY : DEFAULT_AES_KEY).clone();
    }

    /**
     * @return the reader's default authentication key, under which session keys are sent; no
     * device is asked.
     */
    public byte[] bGetDefaultAuthKey()
    {
        return DEFAULT_AUTH_KEY.clone();
    }

    /**
     * Selects the algorithm the reader encrypts with; its default key becomes the active key.
     *
     * @return -1 on success, or an error code.
     */
    public int iEncModeSelection(Algorithm algorithm)
    {
        command(modeCommand, algorithm == null ? null : new byte[] {algorithmByte(algorithm)}, false,
                algorithm == null ? Setup.PARAM_ERROR : Setup.SUCCESS, 0);
        return returnCode;
    }

    /**
     * Sends a session key, encrypted under the authentication key, for the selected algorithm;
     * it becomes the reader's active key.
     *
     * @param algorithm   the selected algorithm
     * @param bAuthKey    the 16-byte authentication key
     * @param bSessionKey the session key: 16 bytes for AES, 16 or 24 for Triple DES
     * @return -1 on success, or an error code.
     */
    public int iSendSessionEncKey(Algorithm algorithm, byte[] bAuthKey, byte[] bSessionKey)
    {
        byte[] bData = null;
        try
        {
            if (blKeyFits(algorithm, bSessionKey) && bAuthKey != null && bAuthKey.length == 16)
            {
                byte[] bEncrypted = cipher(algorithm, bAuthKey, Cipher.ENCRYPT_MODE, "NoPadding").doFinal(bSessionKey);
                bData = new byte[bEncrypted.length + 1];
                bData[0] = algorithmByte(algorithm);
                System.arraycopy(bEncrypted, 0, bData, 1, bEncrypted.length);
            }
        }
        catch (Exception e)
        {
            Setup.logDebug(TAG, "Session key not encrypted: " + e);
        }
        command(sessionKeyCommand, bData, true, bData == null ? Setup.PARAM_ERROR : Setup.SUCCESS, 0);
        return returnCode;
    }

    /**
     * Waits for a card to be swiped and reads its tracks, decrypting them with the given key.
     *
     * @param lTimeout  how long to wait for the swipe, in milliseconds
     * @param algorithm the selected algorithm
     * @param bKey      the reader's active key: the default key or the session key sent
     * @return -1 on success, after which the track getters return this read's data; -5 when no
     * card was swiped in time; -13, -14 or -15 when a track does not decrypt; or an error code.
     */
    public int iReadMagcardData(long lTimeout, Algorithm algorithm, byte[] bKey)
    {
        tracks = new byte[3][];
        byte[] bData = null;
        if (lTimeout > 0 && blKeyFits(algorithm, bKey))
        {
            bData = new byte[5];
            bData[0] = algorithmByte(algorithm);
            for (int i = 0; i < 4; i++)
                bData[i + 1] = (byte) (lTimeout >> (8 * i));
        }
        byte[] bResp = command(readCommand, bData, true, bData == null ? Setup.PARAM_ERROR : Setup.SUCCESS, Math.max(lTimeout, 0));
        if (bResp == null)
            return returnCode;

        // Each track: its encrypted length (2 bytes, low first), then its encrypted bytes; 0 for an empty track
        int iPos = 0;
        for (int i = 0; i < 3; i++)
        {
            try
            {
                int iLength = (bResp[iPos] & 0xFF) + (bResp[iPos + 1] & 0xFF) * 256;
                iPos += 2;
                if (iLength > 0)
                {
                    byte[] bTrack = cipher(algorithm, bKey, Cipher.DECRYPT_MODE, "PKCS5Padding")
                            .doFinal(bResp, iPos, iLength);
                    // A track holds printable characters only; anything else is a wrong key
                    for (byte b : bTrack)
                        if (b < 0x20 || b > 0x7E)
                            throw new Exception("Not track data");
                    tracks[i] = bTrack;
                }
                iPos += iLength;
            }
            catch (Exception e)
            {
                Setup.logDebug(TAG, "Track " + (i + 1) + " not read: " + e);
                tracks = new byte[3][];
                returnCode = MAGCARD_TRACK1_FAILED - i;
                return returnCode;
            }
        }
        return returnCode;
    }

    /** @return track 1 of the last successful read, or null when it is empty. */
    public byte[] bGetTrack1Data()
    {
        return tracks[0];
    }

    /** @return track 2 of the last successful read, or null when it is empty. */
    public byte[] bGetTrack2Data()
    {
        return tracks[1];
    }

    /** @return track 3 of the last successful read, or null when it is empty. */
    public byte[] bGetTrack3Data()
    {
        return tracks[2];
    }
}
