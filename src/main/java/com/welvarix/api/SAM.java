/*
 * Drives a SAM card slot over a pair of byte streams by wrapping each command in a frame of header
 * 0x8A, class 0x90, command byte, two-byte little-endian length, payload and trailer 0x04, writing
 * it and parsing the framed reply. Each public operation first checks the licence mode through
 * Setup and doVerification, then calls buildFrame and transceive. transceive records the outcome
 * in returnCode as a side effect, so callers read iGetReturnCode after a null result. Waits are
 * bounded by a static Timer and the static timedOut flag, which every instance shares.
 */
package com.welvarix.api;

import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SAM
{
    /**
     * Framing constants written around every command frame; buildFrame puts the header first and
     * the trailer last.
     */
    private static byte headerByte = (byte) 0x8A;
    private static byte trailerByte = (byte) 0x04;
    private static byte commandClass = (byte) 0x90;
    private Setup setup = null;
    private InputStream inStream = null;
    private OutputStream outStream = null;

    /**
     * Negative SAM_* status codes that transceive and iGetCardStatus store in returnCode next to
     * the Setup codes.
     */
    public static final int SAM_PRESENT = -21;

    public static final int SAM_NOT_PRESENT = -22;

    public static final int SAM_READER_ERROR = -23;

    public static final int SAM_MALFUNCTION = -24;

    public static final int SAM_ERROR_BYTES = -25;

    public static final int SAM_NO_DATA = -26;
    /**
     * Command: Smart Card Power Up
     */
    private static byte powerUpCommand = (byte) 0x01;
    /**
     * Command: Smart Card Power Down
     */
    private static byte powerDownCommand = (byte) 0x02;
    /**
     * Command: Sends Smart Card Status
     */
    private static byte cardStatusCommand = (byte) 0x03;
    /**
     * Command: Send Receive APDU
     */
    private static byte apduCommand = (byte) 0x04;

    private static final String TAG = "Ezy SAM ";

    private TimerTask timeoutTask;

    /**
     * Used by both waits in transceive, one for the first reply byte and one for the rest of the
     * reply.
     */
    private long timeoutMillis = 3000;
    // Status
    private int returnCode = 0;

    /**
     * This flag is static, so it is shared by every SAM instance. transceive() clears it at the
     * start of each request, and the timeout task or abort() sets it.
     */
    volatile static boolean timedOut = false;

    /**
     * Static, so startTimer on any instance replaces the timer that cancelTimer on any instance
     * will cancel.
     */
    private static Timer timer;
    boolean sessionOpen;
    boolean verified;
    boolean pending;

    /**
     * Returns -1 to mean the caller may go on. In DEVICE_LIST mode an unverified device is
     * verified over the streams, and any result other than -1 becomes -33. Modes other than
     * FULL_VERSION and DEMO_MODE give -30. Example: DEVICE_LIST with the device already verified
     * returns -1 without touching the streams.
     */
    private synchronized int doVerification()
    {
        int iRetVal = -1;
        Setup.logDebug(TAG, "iDoSamVerification");
        if (setup.getMode() == Setup.LicenseMode.DEVICE_LIST)
        {
            if (!setup.isDeviceVerified())
            {
                if (setup.verifyDevice(outStream, inStream) != -1)
                    iRetVal = -33;
            }
        }
        else if (setup.getMode() != Setup.LicenseMode.FULL_VERSION
                && setup.getMode() != Setup.LicenseMode.DEMO_MODE)
        {
            iRetVal = -30;
        }


        return iRetVal;
    }

    /**
     * Builds the frame bytes. A power up with null data gives 8A 90 01 00 00 04, six bytes. A
     * 300-byte APDU has length 0x012C, written as 2C then 01, followed by the 300 bytes and 04.
     * Returns null if building throws.
     */
    private byte[] buildFrame(byte commandByte, byte[] dataBytes)
    {
        byte[] frame = null;
        try
        {
            ByteBuffer buffer = new ByteBuffer();

            int iLength = 0;
            buffer.appendByte(headerByte);
            buffer.appendByte(commandClass);
            buffer.appendByte(commandByte);

            if (dataBytes != null)
                iLength = dataBytes.length;
            // Only the low 16 bits of the length are sent, low byte first.
            byte msb = (byte) ((iLength >> 8) & 0xFF);
            byte lsb = (byte) (iLength & 0xFF);
            buffer.appendByte(lsb);
            buffer.appendByte(msb);

            if (iLength > 0)
            {
                buffer.appendBytes(dataBytes);
            }
            buffer.appendByte(trailerByte);
            frame = buffer.getBuffer();
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }

        return frame;
    }

    /**
     * Read given No. of bytes from Stream
     *
     * @param iNoofBytes no of bytes should be read
     * @param in         InputStream
     * @return byte array of the bytes read, else NULL
     */
    private byte[] readResponse(int iNoofBytes, InputStream in)
    {
        // Blocks until iNoofBytes bytes have been read. An exception, such as a lost link, is
        // logged and ends the read with null, as does an iNoofBytes of 0 or less.
        byte received[] = null;
        Setup.logDebug(TAG, "<<<<<<<<<<  iReadNoofBytes : " + iNoofBytes);
        ByteBuffer buffer = new ByteBuffer();

        // Locks the stream so another reader that locks the same stream cannot take bytes from the
        // middle of this read.
        synchronized (in)
        {
            int iCount = 0;
            while (iCount < iNoofBytes)
            {
                try
                {
                    int c = in.read();
                    buffer.appendByte((byte) c);
                    iCount++;
                }
                catch (Exception e)
                {
                    Setup.logDebug(TAG, "Exception is " + e);
                    return null;
                }
            }
        }

        received = buffer.getBuffer();

        // An empty result becomes null, and transceive treats null as FAILURE.
        if (received.length == 0)
        {
            received = null;
        }
        else
        {
            Setup.logDebug(TAG, ">>>>>>>>>>  Response  <" + iNoofBytes + "> "
                    + HexString.bufferToHex(received));
            Setup.logDebug(TAG, "Response: " + HexString.bufferToHex(received));
        }
        return received;
    }

    /**
     * Sends one frame and returns the reply payload. The steps are: flush, drop stale input,
     * write, wait for the first byte, read the 6-byte header, then read payload plus trailer, then
     * classify status byte 3. It returns the payload for status 0x80 and the raw error bytes for
     * an unclassified 0x40 reply, and null otherwise. Every path sets returnCode.
     */
    private byte[] transceive(byte[] frame)
    {
        byte[] data = null;
        // A timeout left over from an earlier request must not end this one.
        timedOut = false;

        try
        {
            outStream.flush();
            // Lets bytes still in flight arrive before skip discards what is pending.
            SystemClock.sleep(200);

            // Drop stale bytes so this request does not read a previous response
            inStream.skip(inStream.available());
            outStream.write(frame);

            // Combined with the timer, the first reply byte is awaited for about 500 ms plus
            // timeoutMillis.
            SystemClock.sleep(500);

            startTimer();
            Setup.logDebug(TAG, "Response Length : " + inStream.available());
            // Polls every 100 ms until input appears or the timeout task sets timedOut.
            while (true)
            {
                if (timedOut)
                {
                    cancelTimer();
                    returnCode = Setup.NO_RESPONSE;

                    return data;
                }

                SystemClock.sleep(100);

                if (inStream.available() > 0)
                {
                    break;
                }
            }

            cancelTimer();
            // Reply header: byte 3 is the status and bytes 4 and 5 are the payload length, low
            // byte first.
            byte[] header = readResponse(6, inStream);

            if (header == null)
            {
                returnCode = Setup.FAILURE;

                return data;
            }

            Setup.logDebug(TAG, "Initial Response : " + HexString.bufferToHex(header));

            ByteBuffer buffer = new ByteBuffer();
            buffer.appendBytes(header);

            int iLenLow = header[4] & 0xff;
            int iLenHigh = header[5] & 0xff;
            // Example: length bytes 0A 00 give 10 payload bytes, so 11 bytes remain once the
            // trailer is counted.
            int iDataRecivedCount = iLenLow + iLenHigh * 256;

            int iTotalRead = 0;
            // Payload length plus the trailer byte
            iDataRecivedCount = iDataRecivedCount + 1;

            // The rest of the reply is read every 200 ms, at most 250 bytes per pass and never
            // more than the reply still needs. The loop ends when the count reaches payload plus
            // trailer, or with -4 when the rest does not come within timeoutMillis.
            int iDefaultByteCount = 250;

            // The timer is restarted so the payload gets its own full timeoutMillis, separate from
            // the first-byte wait.
            timedOut = false;
            startTimer();
            while (iTotalRead < iDataRecivedCount)
            {
                if (timedOut)
                {
                    cancelTimer();
                    returnCode = Setup.NO_RESPONSE;

                    return null;
                }
                SystemClock.sleep(200);
                Setup.logDebug(TAG, "Inputstream available data : " + inStream.available());


                // Example: a 300-byte payload needs 301 bytes. With 400 available the min is 301,
                // which is capped to 250; the next pass reads the remaining 51.
                int iChunkLen = Math.min(inStream.available(), iDataRecivedCount - iTotalRead);
                byte[] chunk;
                if (iChunkLen <= iDefaultByteCount)
                {

                    chunk = new byte[iChunkLen];
                }
                else
                {
                    iChunkLen = iDefaultByteCount;
                    chunk = new byte[iChunkLen];
                }

                // With nothing available this pass reads nothing, and the loop sleeps again until
                // data or the timeout.
                if (iChunkLen != 0)
                {
                    int readnow = inStream.read(chunk);
                    // A short read counts only the bytes actually read, and -1 counts as 0, so
                    // iTotalRead never runs past the data appended.
                    if (readnow < iChunkLen)
                    {
                        iChunkLen = Math.max(readnow, 0);
                    }

                    iTotalRead = iTotalRead + iChunkLen;
                    Setup.logDebug(TAG, ">>Data Read :\n" + HexString.bufferToHex(chunk));
                    Setup.logDebug(TAG, "X: " + readnow + ", read1: " + iTotalRead + ", readnow: " + iChunkLen
                            + ", rev: " + iDataRecivedCount);
                    // Appends only the first iChunkLen bytes of chunk, dropping the unfilled tail
                    // of a short read.
                    buffer.appendBytes(chunk, iChunkLen);
                }
            }
            cancelTimer();

            // data now holds header, payload and trailer together.
            data = buffer.getBuffer();

            if (data != null)
            {
                Setup.logDebug(TAG, ">>>>> Final Data Read :\n" + HexString.bufferToHex(data));
            }

            if (data[3] == (byte) 0x80) // If Data Reponse is OK
            {
                returnCode = Setup.SUCCESS;
                iLenLow = data[4] & 0xff;
                iLenHigh = data[5] & 0xff;
                int iPayloadLen = iLenLow + iLenHigh * 256;

                // A 0x80 reply with an empty payload gives SAM_NO_DATA and null; iPowerDown treats
                // that pair as success.
                if (iPayloadLen == 0)
                {
                    Setup.logDebug(TAG, "No Data recived even at 0x80");
                    returnCode = SAM_NO_DATA;
                    data = null;
                }
                else
                {
                    Setup.logDebug(TAG,
                            "Actual Final Response : " + HexString.bufferToHex(data, 6, iPayloadLen));
                    byte[] response = new byte[iPayloadLen];

                    // Strips the 6-byte header and the trailer. Example: a 17-byte reply with
                    // length 10 yields the 10 bytes starting at index 6.
                    System.arraycopy(data, 6, response, 0, iPayloadLen);

                    data = response;
                }

                return data;
            }
            else if (data[3] == (byte) 0x60) // If no data response
            {
                Setup.logDebug(TAG, "No Data recived");
                // Status 0x60 carries no usable payload and is reported as PACKET_ERROR.
                returnCode = Setup.PACKET_ERROR;
                data = null;
            }
            else if (data[3] == (byte) 0x40) // If failure Reponse..
            {
                iLenLow = data[4] & 0xff;
                iLenHigh = data[5] & 0xff;
                int iPayloadLen = iLenLow + iLenHigh * 256;

                // A failure reply with no payload is reported as plain FAILURE.
                if (iPayloadLen == 0 && data[3] == 0x40)
                {
                    Setup.logDebug(TAG, "Failure 40 and No Data Received");
                    returnCode = Setup.FAILURE;
                    return null;
                }

                byte[] errorBytes = new byte[iPayloadLen];
                Setup.logDebug(TAG, "Actual Err Response : " + HexString.bufferToHex(data, 6, iPayloadLen));
                System.arraycopy(data, 6, errorBytes, 0, iPayloadLen);

                // Single-byte failure payloads map to codes: C0 and 00 mean not present, 80 means
                // malfunction, 01 means present. Data is then null, so callers such as
                // iGetCardStatus take the result from returnCode.
                if (iPayloadLen == 1 && data[6] == (byte) 0xC0)
                {
                    Setup.logDebug(TAG, "Response CO occoured: SMARTCARD_NOT_PRESENT");
                    returnCode = SAM_NOT_PRESENT;
                }
                else if (iPayloadLen == 1 && data[6] == (byte) 0x80)
                {
                    Setup.logDebug(TAG, "Response 80 occoured: SMARTCARD_MALFUNCTION");
                    returnCode = SAM_MALFUNCTION;
                }
                else if (iPayloadLen == 1 && data[6] == 0x00)
                {
                    Setup.logDebug(TAG, "Response 00 occoured: SMARTCARD_NOT_PRESENT");
                    returnCode = SAM_NOT_PRESENT;
                }
                else if (iPayloadLen == 1 && data[6] == 0x01)
                {
                    Setup.logDebug(TAG, "Response 01 occoured: SMARTCARD_PRESENT");
                    returnCode = SAM_PRESENT;
                }
                else
                {
                    // A failure payload that matches none of the single-byte codes is the only
                    // non-success case that returns bytes, flagged with SAM_ERROR_BYTES.
                    if (iPayloadLen >= 1)
                    {
                        Setup.logDebug(TAG, "Response unknown error occoured: SMARTCARD_ERROR_BYTES received " + iPayloadLen);
                        returnCode = SAM_ERROR_BYTES;
                        return errorBytes;
                    }
                    else
                    {
                        Setup.logDebug(TAG, "Response unknown error occoured: SMARTCARD_READER_ERROR");
                        returnCode = SAM_READER_ERROR;
                    }

                }

                data = null;
            }
            else
            {
                // Invalid status byte
                Setup.logDebug(TAG, "Invalid Status byte ");
                returnCode = Setup.FAILURE;
                data = null;
            }

        }
        catch (Exception e)
        {
            Setup.logDebug(TAG, "IO Exception Occcoured");
            e.printStackTrace();
            // Cancels any running timer so no timeout fires after the exception has ended the
            // request.
            cancelTimer();
            returnCode = Setup.FAILURE;

            data = null;
        }


        return data;
    }

    /**
     * Each wait gets a fresh task bound to this instance.
     */
    private TimerTask createTimeoutTask()
    {
        return new SamTimeoutTask(this);
    }

    /**
     * Setting timedOut makes the polling loop in transceive stop at its next check, within one
     * sleep interval.
     */
    private void abort()
    {
        timedOut = true;
        cancelTimer();
    }

    /**
     * Each call replaces the shared static timer with a new one. Scheduling errors are ignored,
     * and then only timedOut can end the wait.
     */
    private void startTimer()
    {
        try
        {
            timer = new Timer();

            timeoutTask = createTimeoutTask();

            Setup.logDebug(TAG, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");
            timer.schedule(timeoutTask, timeoutMillis);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Any exception is swallowed, so calling this with no timer running, where timer is null, does
     * nothing.
     */
    final void cancelTimer()
    {
        try
        {
            timer.cancel();
            timeoutTask = null;
            timer = null;
            Setup.logDebug(TAG, "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
        }
        catch (Exception e)
        {
        }
    }

    /**
     * @param setup   Setup
     * @param outStr  OutputStream
     * @param inputSt InputStream
     * @throws Exception Exception
     */
    public SAM(Setup setup, OutputStream outStr, InputStream inputSt) throws Exception
    {
        // Rejects null arguments, then checks that both streams respond to flush and available
        // before keeping them.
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

        sessionOpen = true;
        verified = true;
        pending = false;
    }

    /**
     * Power ups the SAM and returns the current card state
     *
     * @return Returns card state. Returns null if couldn't power up.
     */
    public byte[] bPowerUp()
    {
        int iRetVal;
        byte[] state = null;
        // If isDemoMode is false the device is not contacted; the result is null with returnCode
        // -30.
        if (!setup.isDemoMode())
        {
            returnCode = -30;
        }
        else
        {
            iRetVal = doVerification();
            // Any value other than -1 from doVerification is a refusal code, which is passed on in
            // returnCode.
            if (iRetVal != -1)
            {
                returnCode = iRetVal;
            }
            else
            {
                byte[] frame = buildFrame(powerUpCommand, null);
                state = transceive(frame);
            }
        }

        return state;
    }

    /**
     * Power Down the current SAM card
     *
     * @return Success or Failure .
     */
    public int iPowerDown()
    {
        // Power down is expected to answer 0x80 with an empty payload. transceive reports that as
        // SAM_NO_DATA, and this method turns it into SUCCESS. Any other outcome returns returnCode
        // as transceive left it.
        int iRetVal;

        if (!setup.isDemoMode())
        {
            iRetVal = -30;
        }
        else
        {
            iRetVal = doVerification();
            if (iRetVal == -1)
            {
                byte[] frame = buildFrame(powerDownCommand, null);
                byte[] data = transceive(frame);

                if (data == null && returnCode == SAM_NO_DATA)
                {
                    returnCode = Setup.SUCCESS;
                    iRetVal = Setup.SUCCESS;

                }
                else
                {
                    iRetVal = returnCode;
                }
            }
        }

        return iRetVal;
    }

    /**
     * Sends APDU command and returns the response
     *
     * @param bApduCommand Sends APDU Command
     * @return Returns Card's response. Returns null if error occurred during
     * communication.
     */
    public byte[] bSendReceiveApdu(byte[] bApduCommand)
    {
        int iRetVal;
        byte[] data = null;

        // Sending an APDU needs both isDemoMode and isFullMode. The second check fails with -32.
        if (!setup.isDemoMode())
        {
            this.returnCode = -30;
        }
        else if (!setup.isFullMode())
        {
            this.returnCode = -32;
        }
        else
        {

            iRetVal = doVerification();
            if (iRetVal != -1)
            {
                this.returnCode = iRetVal;
            }
            else
            {
                // A null APDU is rejected, but an empty array is sent as a frame with length 0.
                if (bApduCommand == null)
                {
                    this.returnCode = Setup.PARAM_ERROR;

                }
                else
                {
                    byte[] frame = buildFrame(apduCommand, bApduCommand);
                    data = transceive(frame);
                }
            }
        }

        return data;
    }

    /**
     * gets the current SAM card status
     *
     * @return Returns SAM status, or an error code if status is not available.
     */
    public int iGetCardStatus()
    {
        // Card state can come back two ways. One is a 0x40 reply with one byte, which transceive
        // already maps into returnCode and which returns null. The other is a 0x80 reply with a
        // one-byte payload, which is mapped here: 01 present, 00 not present, 40 reader error. Any
        // other reply is FAILURE.
        int iRetVal;

        if (!setup.isDemoMode())
        {
            iRetVal = -30;
        }
        else
        {
            iRetVal = doVerification();
            if (iRetVal == -1)
            {
                byte[] frame = buildFrame(cardStatusCommand, null);
                byte[] data = transceive(frame);

                if (data == null)
                {
                    iRetVal = this.returnCode;
                }
                else if (data.length == 1)
                {
                    if (data[0] == 0x01)
                    {
                        iRetVal = SAM_PRESENT;
                    }
                    else if (data[0] == 0x00)
                    {
                        iRetVal = SAM_NOT_PRESENT;
                    }
                    else if (data[0] == 0x40)
                    {
                        iRetVal = SAM_READER_ERROR;
                    }
                    else
                    {
                        iRetVal = Setup.FAILURE;
                    }

                }
                else
                {
                    iRetVal = Setup.FAILURE;
                }
            }
        }

        return iRetVal;
    }

    /**
     * gets the return status of last command
     *
     * @return Returns return Status of last command Sent.
     */
    public int iGetReturnCode()
    {
        // Holds the code from the most recent call on this instance; each public call overwrites
        // it.
        return returnCode;
    }

}
