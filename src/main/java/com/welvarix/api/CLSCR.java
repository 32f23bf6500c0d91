package com.welvarix.api;

import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives the contactless (RF) card reader: framed requests with command class 0x95 over the given
 * streams, and the framed reply decoded into data and returnCode. returnCode is -1 for success,
 * or the number of data bytes when a call returns data.
 */
public class CLSCR
{
    private static byte headerByte = (byte) 0x8A;
    private static byte trailerByte = (byte) 0x04;
    private static byte commandClass = (byte) 0x95;
    private Setup setup = null;
    private InputStream inStream = null;
    private OutputStream outStream = null;

    public static final int CLSCR_NO_RF_TAG = -41;

    public static final int CLSCR_NOT_INITIALIZED = -42;

    public static final int CLSCR_ATQ_FAILED = -44;

    public static final int CLSCR_UID_NOT_IN_RANGE = -45;

    public static final int CLSCR_CARD_NOT_SELECTED = -46;

    public static final int CLSCR_ERROR_BYTES = -47;

    private static byte initializeCommand = (byte) 0x01;
    private static byte atqCommand = (byte) 0x02;
    private static byte selectCommand = (byte) 0x03;
    private static byte cardDetailsCommand = (byte) 0x04;
    private static byte apduCommand = (byte) 0x05;
    private static byte powerDownCommand = (byte) 0x06;

    private static final String TAG = "Ezy CLSCR ";

    private static Timer timer;
    private TimerTask timeoutTask;
    private long timeoutMillis = 3000;
    private int returnCode = 0;

    /** Set from the timer thread by ClscrTimeoutTask. */
    static volatile boolean timedOut = false;

    /**
     * @param setup   Setup
     * @param outStr  OutputStream
     * @param inputSt InputStream
     * @throws Exception Exception
     */
    public CLSCR(Setup setup, OutputStream outStr, InputStream inputSt) throws Exception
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
     * needs the full licence, the device check, then iParamError when it is not -1.
     */
    private byte[] command(byte commandByte, byte[] dataBytes, boolean blFullOnly, int iParamError)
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
                return transceive(buildFrame(commandByte, dataBytes));
            }
        }
        return null;
    }

    /**
     * Frame layout: header, class 0x95, command, length low byte, length high byte, payload,
     * trailer.
     */
    private byte[] buildFrame(byte commandByte, byte[] dataBytes)
    {
        ByteBuffer buffer = new ByteBuffer();
        int iLength = dataBytes == null ? 0 : dataBytes.length;
        buffer.appendByte(headerByte);
        buffer.appendByte(commandClass);
        buffer.appendByte(commandByte);
        buffer.appendByte((byte) (iLength & 0xFF));
        buffer.appendByte((byte) ((iLength >> 8) & 0xFF));
        if (iLength > 0)
        {
            buffer.appendBytes(dataBytes);
        }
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
     * trailer. Status 0x80 returns the payload (null when empty); 0x40 carries the reader's error
     * byte, or the card's error bytes, which are returned with -47.
     */
    private byte[] transceive(byte[] frame)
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

            startTimeout();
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
            byte[] body = readResponse(iLength + 1);
            byte[] data = new byte[iLength];
            System.arraycopy(body, 0, data, 0, iLength);
            Setup.logDebug(TAG, "Response: " + HexString.bufferToHex(header) + HexString.bufferToHex(body));

            if (header[3] == (byte) 0x80)
            {
                returnCode = iLength > 0 ? iLength : Setup.SUCCESS;
                return iLength > 0 ? data : null;
            }
            else if (header[3] == (byte) 0x60)
            {
                returnCode = Setup.PACKET_ERROR;
            }
            else if (header[3] == (byte) 0x40 && iLength == 1)
            {
                if (data[0] == 0x41)
                    returnCode = CLSCR_NO_RF_TAG;
                else if (data[0] == 0x42)
                    returnCode = CLSCR_NOT_INITIALIZED;
                else if (data[0] == 0x44)
                    returnCode = CLSCR_ATQ_FAILED;
                else if (data[0] == 0x45)
                    returnCode = CLSCR_UID_NOT_IN_RANGE;
                else if (data[0] == 0x46)
                    returnCode = CLSCR_CARD_NOT_SELECTED;
                else
                    returnCode = Setup.FAILURE;
            }
            else if (header[3] == (byte) 0x40 && iLength > 1)
            {
                returnCode = CLSCR_ERROR_BYTES;
                return data;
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

    private void startTimeout()
    {
        try
        {
            timer = new Timer();
            timeoutTask = new ClscrTimeoutTask(this);
            timer.schedule(timeoutTask, timeoutMillis);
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

    /**
     * Switches the RF field on and makes the reader ready.
     *
     * @return -1 on success, or an error code.
     */
    public int iReaderInitialize()
    {
        command(initializeCommand, null, false, Setup.SUCCESS);
        return returnCode;
    }

    /**
     * Wakes the card in the field and reads its ATQ and UID.
     *
     * @return the ATQ bytes, the UID length at [5] and the UID from [6]; null on failure.
     */
    public byte[] bGetATQUID()
    {
        return command(atqCommand, null, false, Setup.SUCCESS);
    }

    /**
     * Selects the card with this UID.
     *
     * @param bUID a 4- or 7-byte UID
     * @return -1 on success, or an error code.
     */
    public int iSelectCard(byte[] bUID)
    {
        int iParamError = Setup.SUCCESS;
        if (bUID == null)
            iParamError = Setup.PARAM_ERROR;
        else if (bUID.length != 4 && bUID.length != 7)
            iParamError = CLSCR_UID_NOT_IN_RANGE;
        command(selectCommand, bUID, false, iParamError);
        return returnCode;
    }

    /**
     * @return the selected card's details (its answer to select); null on failure.
     */
    public byte[] bGetCardDetails()
    {
        return command(cardDetailsCommand, null, false, Setup.SUCCESS);
    }

    /**
     * Sends an APDU to the selected card.
     *
     * @param bApdu the command APDU
     * @return the card's response data, without its status word 90 00 (null, with -1, when it
     * has none); for another status word, that status word with -47; null on failure.
     */
    public byte[] bSendReceiveApdu(byte[] bApdu)
    {
        return command(apduCommand, bApdu, true, (bApdu == null || bApdu.length == 0) ? Setup.PARAM_ERROR : Setup.SUCCESS);
    }

    /**
     * Powers the card down and switches the RF field off.
     *
     * @return -1 on success, or an error code.
     */
    public int iReaderPowerDown()
    {
        command(powerDownCommand, null, false, Setup.SUCCESS);
        return returnCode;
    }

    /**
     * gets the return status of last command
     *
     * @return -1 for success, the number of data bytes a data call returned, or an error code.
     */
    public int iGetReturnCode()
    {
        return returnCode;
    }
}
