/*
 * Talks to a fingerprint sensor over an output stream and an input stream supplied by the caller.
 * Public methods check the license state held by Setup and the device check in doFpsVerification,
 * then hand off to private routines that capture a template, capture an image with its template,
 * match templates on the device, or read the serial number. Each routine first drains stale input
 * through flushJunkData and a helper thread, then writes one framed command. It then polls
 * available() with short sleeps, reading a status header, then five-byte finger-position events in
 * asynchronous mode, and finally a body whose length the header announces. Deadlines come from one
 * static Timer whose expiry the loops see through the static timerExpired flag, and a silence
 * timer restarted after each chunk ends a stalled transfer. Results go into the static
 * lastReturnCode, read back with iGetReturnCode, and the static command arrays are patched in
 * place on every call, so all instances share them.
 */
package com.welvarix.api;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each instance holds its two streams, the template from its last image capture in templateBuffer,
 * and its latest finger position. The command arrays, lastReturnCode, timeoutTimer and the timer
 * and junk flags are static, so two Fps objects on different streams overwrite each other's state.
 * Only doFpsVerification and iGetAsyncData are synchronized, so one thread can poll finger
 * position while another runs a capture or verify, and nothing here serializes two captures.
 */
public class Fps {
    /**
     * Each constant selects one code for capture commands (FRAME_CODE_ONE to FRAME_CODE_NINE, with
     * FRAME_END_MARK giving ANSI its 4) and one code for verify commands (the *_CODE bytes). Every
     * switch in this class lists all nine constants, so none of them reaches a default branch. A
     * null value instead throws NullPointerException from the switch, outside any try, straight to
     * the caller.
     */
    public enum Template {
        ISO_19794_02_FMC_COMPACT,
        PK_COMP_V2,
        PK_MAT,
        ANSI,
        ISO_19794_02_FMC_NORMAL,
        ISO_19794_02_FMR,
        MINEX_A,
        PK_MAT_NORM,
        PK_COMP_NORM,
    }

    /**
     * Chooses the format byte written at index 8 of captureImageCommand. UNCOMPRESSED also changes
     * how the reply is read: an 8-byte header and 32-bit lengths instead of 6 bytes and 16-bit
     * lengths. Only captureImage accepts WSQ, and it drops the first 24 bytes of the returned
     * image.
     */
    public enum ImageData{
        WSQ,
        COMPRESSED,
        UNCOMPRESSED,
    }
    /**
     * Prefix passed to every Setup log call in this class.
     */
    private static final String TAG = " FPS ";
    /**
     * Finger-guidance values returned by iGetAsyncData. setAsyncFingerPosition maps the status
     * byte of each asynchronous progress event onto them. They lie in 30 to 40, so they never
     * collide with the negative error codes declared below.
     */
    public static final int MOVE_FINGER_UP = 31;
    public static final int MOVE_FINGER_DOWN = 32;
    public static final int MOVE_FINGER_LEFT = 33;
    public static final int MOVE_FINGER_RIGHT = 34;
    public static final int PRESS_HARDER = 35;
    public static final int FINGER_ON_SAME_PLACE = 36;
    public static final int REMOVE_FINGER = 37;
    public static final int AQUISITION_COMPLETE = 38;
    public static final int FINGER_POOR_QUALITY = 39;
    public static final int FINGER_OK = 40;
    public static final int NO_FINGER_DETECTED = 30;

    // Template type codes used in verify commands
    private static final byte ANSI_CODE = 65;
    /**
     * Written into index 4 of verifyTemplateCommand or index 1 of verifyManyCommand, and from
     * there into the template-type byte of a verify payload. These differ from the capture codes:
     * ANSI is 65 here but 4 in a capture command.
     */
    private static final byte PK_MAT_NORM_CODE = 3;
    private static final byte PK_COMP_NORM_CODE = 1;
    private static final byte ISO_FMC_NORMAL_CODE = 109;
    private static final byte ISO_FMR_CODE = 110;
    private static final byte MINEX_A_CODE = 111;
    private static final byte ISO_FMC_COMPACT_CODE = 108;
    private static final byte PK_MAT_CODE = 2;
    private static final byte PK_COMP_V2_CODE = 0;

    /**
     * Negative result codes left in lastReturnCode and returned by the verify methods.
     * decodeReturnCode derives most of them from a device status byte. INCONSISTENT_DATA is set
     * locally when a wait timer fires or when more bytes arrive than a header announced.
     */
    public static final int OPERATION_NOT_SUPPORTED = -13;
    public static final int CRYPTOGRAPHIC_ERROR = -12;
    public static final int COMMAND_USED_WHILE_ANOTHER_COMMAND_RUNNING = -11;
    public static final int COMMAND_USED_WHILE_BIOMETRIC_PROCESS = -10;
    public static final int FINGER_USED_TWICE = -9;
    public static final int COMMAND_CANCELED = -8;
    public static final int FINGER_DETECTION_TIMEOUT = -7;	// timeout on finger detection
    public static final int MORE_INPUT_PARAMETERS = -6;
    public static final int FALSE_FINGER_DETECTION = -14;
    public static final int SCANNER_IS_WET = -15;		// scanner is wet
    public static final int FALSE_FINGER_DETECTED = -16;		// Finger is false
    public static final int SCANNER_IS_MOIST = -17;		// scanner is moist
    public static final int AUTHENTICATION_FAILED = -18;
    public static final int INCONSISTENT_DATA = -19;		// If anything which is returned and processed is inconsistent
    public static final int REFERANCE_MINUTIAE_INVALID = -20;

    // Template type codes used in capture commands
    private static final byte FRAME_CODE_SIX = 6;
    private static final byte FRAME_CODE_SEVEN = 7;
    private static final byte FRAME_CODE_EIGHT = 8;
    private static final byte FRAME_CODE_NINE = 9;

    /**
     * The capture switches use value 4 as the ANSI template code. frameCommand writes its own
     * literal 4 as the end mark, so changing this constant changes only the ANSI capture code.
     */
    private static final byte FRAME_END_MARK = 4;
    private static final byte FRAME_CODE_TWO = 2;
    private static final byte FRAME_CODE_THREE = 3;
    private static final byte FRAME_CODE_FIVE = 5;
    private static final byte FRAME_CODE_ONE = 1;
    /**
     * Extra time added to the device-side timeout for the host-side wait on the first reply. A
     * 10-second request gives 3000 + 10 * 1000 = 13000 ms before the wait gives up. With the
     * 0..3600 range check the product stays far inside int range.
     */
    private static final long BASE_TIMEOUT_MS = 3000L;
    /**
     * Nine bytes in frameCommand's layout: two lead bytes, then a code slot at index 2 that
     * captureTemplate overwrites with the template code, then data length 3 at indices 3 and 4.
     * Data sits at 5..7 (timeout low byte, timeout high byte, async flag) and the end mark 4 at
     * index 8. Being static and patched in place, it keeps the last call's values until the next
     * call rewrites them.
     */
    private static byte[] captureTemplateCommand = new byte[] { -118, -111, 0, 3, 0, 0, 0, 0, 4 };
    /**
     * Eleven bytes in the same layout, with code 12 and data length 5. Indices 5 and 6 hold the
     * timeout low and high byte, 7 the template code, 8 the image format, 9 the async flag and 10
     * the end mark. The image capture methods rewrite every data byte before each write.
     */
    private static byte[] captureImageCommand = new byte[] { -118, -111, 12, 5, 0, 0, 0, 0, 0, 0, 4 };
    /**
     * Only index 4 is ever written. It holds the chosen template code until that code is copied
     * into the verify payload, and the array itself is never sent.
     */
    private static byte[] verifyTemplateCommand = new byte[5];
    /**
     * Only index 1 is used, as scratch for the template code in verifyMany and verifyMatch.
     */
    private static byte[] verifyManyCommand = new byte[2];
    /**
     * Single deadline timer shared by all instances. startTimeoutTimer replaces it and cancelTimer
     * cancels and clears it, so only one timeout is tracked at a time.
     */
    private static Timer timeoutTimer;
    private static int initFlag = 1;
    static int pendingCount = 0;
    /**
     * Result of the most recent operation on any instance, returned by iGetReturnCode. Most paths
     * overwrite it, so it must be read before the next call on any Fps object.
     */
    private static int lastReturnCode = Setup.FAILURE;
    /**
     * Handshake flag of the stale-input flush. flushJunkData clears it and spins until it becomes
     * true, and JunkReaderThread returns once it sees it true. cancelJunkTimer and the thread's
     * exception handler set it. volatile makes a write on one thread visible to the polling loops
     * on the others.
     */
    static volatile boolean junkDone = false;
    /**
     * Delay of the most recently scheduled timeout, set by startTimeoutTimer.
     */
    static volatile long timeoutMillis = 0L;
    /**
     * Every wait loop gives up with INCONSISTENT_DATA or NO_RESPONSE as soon as it reads true.
     * Each caller clears it before starting a new timer, so a value left over from an earlier
     * timer cannot end the new wait at once.
     */
    static volatile boolean timerExpired = false;
    private Setup setup;
    private OutputStream outputStream;
    private InputStream inputStream;
    private Timer junkTimer;
    private TimerTask junkTimerTask;
    /**
     * Delay in ms after which the JunkTask runs once the reader thread has started.
     */
    private long junkTimerDelay = 200L;
    private TimerTask timeoutTask;
    JunkReaderThread junkThread;
    /**
     * Latest finger-guidance code. It is reset to NO_FINGER_DETECTED at the start of each capture
     * or verify and updated from each asynchronous progress event. It is volatile because
     * iGetAsyncData reads it from another thread while an unsynchronized capture or verify writes
     * it.
     */
    private volatile int asyncFingerPosition = NO_FINGER_DETECTED;
    /**
     * Template bytes split out of the last image capture. Both image capture methods replace it
     * with an empty buffer before sending, so after a failed capture bGetImageTemplate sees length
     * 0 and returns null.
     */
    ByteBuffer templateBuffer = new ByteBuffer();

    /**
     * Rejects null arguments and probes both streams before storing them, so a closed or broken
     * stream fails here, with its exception text in the message, rather than on the first command.
     * The streams are kept as given and are also read by the thread that flushJunkData starts.
     */
    public Fps(Setup setup, OutputStream outputStream, InputStream inputStream) throws Exception {


        if (setup == null || outputStream == null || inputStream == null)
            throw new Exception("Null Parameters");

        try {
            outputStream.flush();
            inputStream.available();
        } catch (Exception e) {
            throw new Exception("Invalid Streams\n"+e);
        }

        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.setup = setup;
    }

    /**
     * Maps the device's status or error byte to this class's result codes. Each listed value
     * returns its constant, while 64 and any unlisted byte give Setup.FAILURE. For example -6
     * yields FINGER_DETECTION_TIMEOUT (-7), -28 yields FINGER_USED_TWICE (-9) and -128 yields
     * Setup.SUCCESS. Callers pass index 6 of the reply.
     */
    private static int decodeReturnCode(final byte b) {
        int iRetVal = Setup.FAILURE;
        Setup.logInfo(TAG, "iVerifyReturnCode");
        if (b == -128) {
            Setup.logError(TAG, "Setup.SUCCESS");
            iRetVal = Setup.SUCCESS;
        }
        else if(b == 64) {
            Setup.logError(TAG, "Setup.FAILURE");
        }
        else if (b == 96) {
            Setup.logError(TAG, "Setup.PACKET_ERROR");
            iRetVal = Setup.PACKET_ERROR;
        } else if (b == -2) {
            Setup.logError(TAG, "MORE_INPUT_PARAMETERS");
            iRetVal = MORE_INPUT_PARAMETERS;
        } else if (b == -6) {
            Setup.logError(TAG, "FINGER_DETECTION_TIMEOUT");
            iRetVal = FINGER_DETECTION_TIMEOUT;
        } else if (b == -27) {
            iRetVal = COMMAND_CANCELED;
        } else if (b == -28) {
            Setup.logError(TAG, "FINGER_USED_TWICE");
            iRetVal = FINGER_USED_TWICE;
        } else if (b == -11) {
            Setup.logError(TAG, "COMMAND_USED_WHILE_BIOMETRIC_PROCESS");
            iRetVal = COMMAND_USED_WHILE_BIOMETRIC_PROCESS;
        } else if (b == -12) {
            Setup.logError(TAG, "COMMAND_USED_WHILE_ANOTHER_COMMAND_RUNNING");
            iRetVal = COMMAND_USED_WHILE_ANOTHER_COMMAND_RUNNING;
        } else if (b == -34) {
            Setup.logError(TAG, "CRYPTOGRAPHIC_ERROR");
            iRetVal = CRYPTOGRAPHIC_ERROR;
        } else if (b == -57) {
            Setup.logError(TAG, "OPERATION_NOT_SUPPORTED");
            iRetVal = OPERATION_NOT_SUPPORTED;
        }
        else if (b == -37) {
            Setup.logError(TAG, "FALSE_FINGER_DETECTION");
            iRetVal = FALSE_FINGER_DETECTION;
        }
        else if (b == -38) {
            Setup.logError(TAG, "SCANNER_IS_WET");
            iRetVal = SCANNER_IS_WET;
        }
        else if (b == 34) {
            Setup.logError(TAG, "FALSE_FINGER_DETECTED");
            iRetVal = FALSE_FINGER_DETECTED;
        }
        else if (b == 35) {
            Setup.logError(TAG, "SCANNER_IS_MOIST");
            iRetVal = SCANNER_IS_MOIST;
        }
        else if (b == 2) {
            Setup.logError(TAG, "AUTHENTICATION_FAILED");
            iRetVal = AUTHENTICATION_FAILED;
        }
        else if (b == -3) {
            Setup.logError(TAG, "REFERANCE_MINUTIAE_INVALID");
            iRetVal = REFERANCE_MINUTIAE_INVALID;
        }
        else{
            Setup.logError(TAG, "FAILURE");
        }

        return iRetVal;
    }

    /**
     * Decides whether a command may proceed and returns -1 for yes; every public wrapper tests for
     * -1, and any other value is an error code they pass on. FULL_VERSION and DEMO_MODE always
     * proceed. DEVICE_LIST proceeds if Setup already marks the device verified or if verifyDevice
     * on these streams returns -1, and otherwise gives -33. Any other mode gives -30.
     * lastReturnCode gets the same value, so a call that proceeds starts with lastReturnCode at
     * -1.
     */
    private synchronized int doFpsVerification() {
        // -1 is the go-ahead value, so only the -33 and -30 branches change it.
        int iRetVal = -1;
        Setup.logDebug(TAG, "iDoFpsVerification");
        Setup.LicenseMode eLicenceMode = setup.getMode();
        if (eLicenceMode == Setup.LicenseMode.DEVICE_LIST) {
            if (setup.isDeviceVerified()) {
                lastReturnCode = -1;
            } else if (setup.verifyDevice(outputStream, inputStream) == -1) {
                lastReturnCode = -1;
            } else {
                lastReturnCode = -33;
                iRetVal = -33;
            }
        } else if (eLicenceMode == Setup.LicenseMode.FULL_VERSION) {
            lastReturnCode = -1;
        } else if (eLicenceMode == Setup.LicenseMode.DEMO_MODE) {
            lastReturnCode = -1;
        } else {
            lastReturnCode = -30;
            iRetVal = -30;
        }

        return iRetVal;
    }

    /**
     * Gates an image capture. isDemoMode false stores -30, isFullMode false stores -32, and a
     * failing doFpsVerification stores its code; each of these returns null. Otherwise
     * captureImage runs and both the image and lastReturnCode come from it. The template half of
     * the reply is then available through bGetImageTemplate.
     */
    public byte[] bCaptureImage(int iTimeOut, boolean bAsyncEvent, Template eMinutiaeType, ImageData eImageType) {
        byte[] vData = null;
        // isDemoMode is tested first, so a setup that is neither demo nor full gets -30, not -32.
        if (setup.isDemoMode() == false) {
            lastReturnCode = -30;
        } else if (setup.isFullMode() == false) {
            lastReturnCode = -32;
        } else {
            int iDoserVal = doFpsVerification();
            if (iDoserVal != -1) {
                lastReturnCode = iDoserVal;
            } else {
                vData = captureImage(eMinutiaeType, eImageType, iTimeOut, bAsyncEvent, outputStream, inputStream);
            }
        }

        return vData;
    }

    /**
     * Gates a template capture on isDemoMode and doFpsVerification only, not on isFullMode. It
     * returns captureTemplate's bytes, or null with the reason in lastReturnCode.
     */
    public byte[] bCaptureTemplate(int iTimeOut, boolean bAsyncEvent, Template eMinutiaeType) {
        byte[] vData = null;
        if (setup.isDemoMode()) {
            int iDoserVal = doFpsVerification();
            if (iDoserVal != -1) {
                lastReturnCode = iDoserVal;
            } else {
                vData = captureTemplate(eMinutiaeType, iTimeOut, bAsyncEvent, outputStream, inputStream);
            }
        } else {
            lastReturnCode = -30;
        }

        return vData;
    }

    /**
     * Returns the template kept from the last image capture, after the same three gates as
     * bCaptureImage. When the gates pass but no template is held, it returns null and
     * lastReturnCode stays at the -1 left by doFpsVerification.
     */
    public byte[] bGetImageTemplate() {
        byte[] vData = null;
        if (setup.isDemoMode()) {
            if (setup.isFullMode()) {
                int iDoserVal = doFpsVerification();
                if (iDoserVal != -1) {
                    lastReturnCode = iDoserVal;
                } else if (this.templateBuffer != null && this.templateBuffer.length() != 0) {
                    vData = this.templateBuffer.getBuffer();
                }
            } else {
                lastReturnCode = -32;
            }
        } else {
            lastReturnCode = -30;
        }

        return vData;
    }

    /**
     * Reports the finger guidance seen so far by a running asynchronous capture or verify. It
     * returns -30 or -32 for failing license gates and doFpsVerification's code if that fails.
     * Otherwise it returns the current asyncFingerPosition, for example MOVE_FINGER_LEFT (33)
     * after an event with status byte 3. On the -30 and -32 paths it leaves lastReturnCode
     * unchanged.
     */
    public synchronized int iGetAsyncData() {
        int iRetVal;
        Setup.logDebug(TAG, "iGetAsyncData");
        if (setup.isDemoMode()) {
            if (setup.isFullMode()) {
                iRetVal = doFpsVerification();
                if (iRetVal != -1) {
                    return iRetVal;
                } else {
                    return this.asyncFingerPosition;
                }
            } else {
                return -32;
            }
        } else {
            return -30;
        }
    }

    /**
     * Reads the shared static result, so it reflects the latest call on any instance, not only
     * this one.
     */
    public int iGetReturnCode() {

        return lastReturnCode;
    }

    /**
     * Gates a one-to-many verify and returns verifyMany's result: a match index, a negative code,
     * or Setup.PARAM_ERROR. verifyMany's range and count checks return Setup.PARAM_ERROR without
     * storing it, so in those cases lastReturnCode stays at the -1 from doFpsVerification.
     */
    public int iVerifyManyTemplates(int iTimeout, boolean blAsyncEvent, Template eMinutiaeType, int iNoofTemplates, byte[][] bSearchtemplate) {
        int iRetVal;
        if (setup.isDemoMode()) {
            if (setup.isFullMode()) {
                iRetVal = doFpsVerification();
                if (iRetVal != -1) {
                    lastReturnCode = iRetVal;
                    return iRetVal;
                } else {
                    return verifyMany(iNoofTemplates, iTimeout, blAsyncEvent, eMinutiaeType, bSearchtemplate, outputStream, inputStream);
                }
            } else {
                lastReturnCode = -32;
                return -32;
            }
        } else {
            lastReturnCode = -30;
            return -30;
        }
    }

    /**
     * Gates a comparison of supplied templates on the device. It takes no timeout or async flag
     * because verifyMatch always runs the command synchronously with timeout 0.
     */
    public int iVerifyMatchTemplates(Template eMinutiaeType, int iNoofTemplates, byte[] bCmpTemplate, byte[][] bSearchtemplate) {
        int iRetVal;
        if (setup.isDemoMode()) {
            if (setup.isFullMode()) {
                iRetVal = doFpsVerification();
                if (iRetVal != -1) {
                    lastReturnCode = iRetVal;
                    return iRetVal;
                } else {
                    // This assignment replaces what verifyMatch stored. After a match,
                    // lastReturnCode reads 0 rather than Setup.SUCCESS; otherwise it reads the
                    // device result or Setup.PARAM_ERROR.
                    return lastReturnCode = verifyMatch(iNoofTemplates, eMinutiaeType, bCmpTemplate, bSearchtemplate, outputStream, inputStream);
                }
            } else {
                lastReturnCode = -32;
                return -32;
            }
        } else {
            lastReturnCode = -30;
            return -30;
        }
    }

    /**
     * Gates a one-template verify on isDemoMode and doFpsVerification, and the -30 path returns
     * without touching lastReturnCode. Otherwise it returns verifyTemplate's result: Setup.SUCCESS
     * for a match without an index, an index taken from a reply body, or a negative code.
     */
    public int iVerifyTemplate(int iTimeout, boolean blAsyncEvent, Template eMinutaeType, byte[] bTemplate) {
        int iRetVal;
        if (setup.isDemoMode()) {
            iRetVal = doFpsVerification();
            if (iRetVal != -1) {
                lastReturnCode = iRetVal;
                return iRetVal;
            } else {
                return verifyTemplate(iTimeout, blAsyncEvent, eMinutaeType, bTemplate, outputStream, inputStream);
            }
        } else {
            return -30;
        }
    }

    /**
     * Returns the sensor's serial number as text, or null with the reason in lastReturnCode. Only
     * isDemoMode and doFpsVerification gate it.
     */
    public String sReadFpsSerialNumber() {
        String sRetVal = null;
        if (setup.isDemoMode()) {
            int iDoserVal = doFpsVerification();
            if (iDoserVal != -1) {
                lastReturnCode = iDoserVal;
            } else {
                sRetVal = readSerialNumber(outputStream, inputStream);
            }
        } else {
            lastReturnCode = -30;
        }

        return sRetVal;
    }

    /**
     * Builds a frame: two fixed lead bytes, the command code, the data length as two bytes low
     * first, the data, and end mark 4, so a frame is always 6 bytes longer than its data. Example:
     * code 10 with 257 data bytes gives length bytes 1 and 1 (1 * 256 + 1) and a 263-byte frame.
     * Null or empty data gives a 6-byte frame with length 0, and any exception from ByteBuffer
     * makes it return null.
     */
    private static byte[] frameCommand(final byte bCmdCode, final byte[] bCmddata) {
        ByteBuffer bb = null;
        byte[] vRetByte = null;
        try {
            bb = new ByteBuffer();
            bb.appendByte((byte) (-118));
            bb.appendByte((byte) (-111));
            bb.appendByte(bCmdCode);

            int iCmddataLen = 0;
            if (bCmddata != null) {
                iCmddataLen = bCmddata.length;
            }
            // Only the low 16 bits of the data length are sent.
            final byte bCmddataLenMsb = (byte) (iCmddataLen >> 8 & 0xFF);
            final byte bCmddataLenLsb = (byte) (iCmddataLen & 0xFF);
            bb.appendByte(bCmddataLenLsb);
            bb.appendByte(bCmddataLenMsb);
            if (iCmddataLen > 0) {
                bb.appendBytes(bCmddata);
            }

            final byte bEndMark = 4;
            bb.appendByte(bEndMark);
            vRetByte = bb.getBuffer();
        } catch (Exception e) {
            e.printStackTrace();
            vRetByte = null;
        }

        return vRetByte;
    }

    /**
     * Captures one minutiae template. It patches captureTemplateCommand with template code,
     * timeout and async flag, flushes stale input and writes the command. It then reads the reply
     * either directly (sync) or after a stream of five-byte finger events (async). On success it
     * returns the body without its 6-byte header and trailing byte and sets Setup.SUCCESS. Every
     * failure returns null with the reason in lastReturnCode, and I/O exceptions become
     * Setup.FAILURE.
     */
    private byte[] captureTemplate(final Template eMinutiaeType, final int iTimeOutInSeconds, final boolean bAsynchronousEvent, final OutputStream outputStream, final InputStream inputStream) {
        Setup.logDebug(TAG, "iFPsCaptureTemplate2");
        byte[] vResponseData = new byte[6];
        ByteBuffer bbReceivedData = new ByteBuffer();

        // The template code goes into index 2, the frame's code slot, not into the data bytes.
        switch (eMinutiaeType) {
            case ISO_19794_02_FMC_COMPACT: {
                captureTemplateCommand[2] = FRAME_CODE_ONE;
                break;
            }
            case PK_COMP_V2: {
                captureTemplateCommand[2] = FRAME_CODE_TWO;
                break;
            }
            case PK_MAT: {
                captureTemplateCommand[2] = FRAME_CODE_THREE;
                break;
            }
            case ANSI: {
                captureTemplateCommand[2] = FRAME_END_MARK;
                break;
            }
            case ISO_19794_02_FMC_NORMAL: {
                captureTemplateCommand[2] = FRAME_CODE_FIVE;
                break;
            }
            case ISO_19794_02_FMR: {
                captureTemplateCommand[2] = FRAME_CODE_SIX;
                break;
            }
            case MINEX_A:{
                captureTemplateCommand[2] = FRAME_CODE_SEVEN;
                break;
            }
            case PK_MAT_NORM:{
                captureTemplateCommand[2] = FRAME_CODE_EIGHT;
                break;
            }
            case PK_COMP_NORM:{
                captureTemplateCommand[2] = FRAME_CODE_NINE;
                break;
            }
            default: {
                lastReturnCode = Setup.PARAM_ERROR;
                return null;
            }
        }

        byte[] vRetData = null;
        // Timeouts outside 0..3600 seconds are refused with Setup.PARAM_ERROR before anything is
        // sent. A timeout of 0 means the wait for the first reply has no host deadline.
        if (iTimeOutInSeconds >= 0 && iTimeOutInSeconds <= 3600) {
            Setup.logInfo(TAG, "######### Calling vFlushJunkData ");
            // Passing 0 maps to NO_FINGER_DETECTED, so iGetAsyncData does not report a position
            // left over from an earlier command.
            setAsyncFingerPosition((byte) 0);
            // Drains leftover bytes and then waits another 350 ms, so at least 850 ms pass before
            // the command is written (flushJunkData itself ends with 500 ms). Without it, bytes
            // from an earlier exchange could be read as this command's header.
            flushJunkData();
            Setup.logInfo(TAG, "######### Called vFlushJunkData Sleep");
            SystemClock.sleep(350L);
            Setup.logInfo(TAG, "######### Called vFlushJunkData Sleep OVER.");

            try {
                if (bAsynchronousEvent) {
                    captureTemplateCommand[7] = 1;

                } else {
                    captureTemplateCommand[7] = 0;
                }
                // The timeout is sent low byte first: 300 seconds gives 44 at index 5 and 1 at
                // index 6 (1 * 256 + 44). The else branch writes zeros explicitly because the
                // static array still holds the previous call's value.
                if(iTimeOutInSeconds > 0){
                    captureTemplateCommand[5] = (byte) (iTimeOutInSeconds & 0xFF);
                    captureTemplateCommand[6] = (byte) (iTimeOutInSeconds >> 8 & 0xFF);
                }else{
                    captureTemplateCommand[5] = 0;
                    captureTemplateCommand[6] = 0;
                }

                // skip(available()) discards whatever arrived after the flush, so the first bytes
                // read afterwards belong to this command's reply.
                outputStream.flush();
                inputStream.skip(inputStream.available());
                Setup.logDebug(TAG, "Enroll Template Cmd: " + HexString.bufferToHex(captureTemplateCommand));
                outputStream.write(captureTemplateCommand);

                byte[] vAsyncData = new byte[6];

                // Synchronous mode: no progress events are expected, only the final reply, read as
                // a 6-byte header followed by the announced body.
                if(bAsynchronousEvent == false){
                    Setup.logDebug(TAG, "NON Asynchronous Execution......!");
                    SystemClock.sleep(100);

                    int dataLen;
                    boolean blTimerStarted;
                    Setup.logDebug(TAG, "Sync inputstream available 1: " + inputStream.available());

                    // With timeout 0 no timer is started, so the loop below waits for the first
                    // byte without limit.
                    if(iTimeOutInSeconds == 0){
                        blTimerStarted = false;
                        Setup.logDebug(TAG,"Sync Waiting for input has been canceled due to infinite time Timer Not Started");
                    }else{
                        Fps.timerExpired = false;
                        blTimerStarted = true;
                        this.startTimeoutTimer(Fps.BASE_TIMEOUT_MS + (iTimeOutInSeconds * 1000), "Sync Tot i/p Wait");
                    }

                    // Polls every 100 ms until bytes are available. The deadline is checked on
                    // every pass, so an expired timer ends the wait even if no data ever comes.
                    do {
                        dataLen = inputStream.available();
                        if (blTimerStarted && Fps.timerExpired) {
                            cancelTimer();
                            Setup.logError(TAG,"Sync No Input data recived for long duration");
                            lastReturnCode = Fps.INCONSISTENT_DATA;
                            return null;
                        }
                        SystemClock.sleep(100);
                        Setup.logDebug(TAG,"Sync Waiting for input");
                    } while (dataLen == 0);

                    if (blTimerStarted) {
                        cancelTimer();
                    }

                    // The header's index 3 is the status, and indices 4 and 5 give the body length
                    // low byte first.
                    int result = inputStream.read(vResponseData);
                    bbReceivedData.appendBytes(vResponseData);
                    Setup.logDebug(TAG,"Sync Response data: "+ HexString.bufferToHex(vResponseData, 0, result));
                    // announced payload length plus one trailing byte
                    int iRespDataLen = (vResponseData[4] & 255) + (vResponseData[5] & 255) * 256 + 1;

                    // Status -128 means success. 96 is reported as a packet error. 64 means an
                    // error reply whose byte at index 6 is decoded, but only if more bytes are
                    // already available and the reply reaches 7 bytes; otherwise the result is
                    // Setup.FAILURE. Any other status is Setup.FAILURE.
                    if (vResponseData[3] != (byte) -128) {
                        if (vResponseData[3] == 96) {
                            lastReturnCode = Setup.PACKET_ERROR;
                            return null;
                        }
                        if (vResponseData[3] == 64) {
                            ByteBuffer bb = new ByteBuffer();

                            bb.appendBytes(vResponseData);

                            if (inputStream.available() > 0) {
                                byte[] vData = new byte[inputStream.available()];
                                inputStream.read(vData);
                                bb.appendBytes(vData);

                                byte[] vErrData = bb.getBuffer();

                                Setup.logDebug(TAG,"Sync Complete Err Response data: " + HexString.bufferToHex(vErrData));

                                if (vErrData.length < 7) {
                                    lastReturnCode = Setup.FAILURE;
                                } else {
                                    lastReturnCode = decodeReturnCode(vErrData[6]);
                                }
                                return null;
                            }

                            lastReturnCode = Setup.FAILURE;
                            return null;
                        }
                        lastReturnCode = Setup.FAILURE;
                        return null;
                    }

                    Setup.logDebug(TAG,"Sync Response 80 Verified");
                    // The body is read under a 3-second silence timer. The timer is cancelled
                    // after each chunk and restarted on the next empty poll, so the transfer can
                    // take any length of time as long as no gap reaches 3 seconds.
                    Fps.timerExpired = false;
                    this.startTimeoutTimer(3000, "Template Data");
                    boolean blSilenceTimerStarted = true;
                    int iTempTot = 0;

                    // Counts body bytes until exactly the expected number has arrived. More bytes
                    // than that, for example part of a following packet, end the call with
                    // INCONSISTENT_DATA. Example: length bytes 32 and 1 give 288, plus the
                    // trailing byte 289 bytes to read.
                    while (iTempTot != iRespDataLen) {
                        if (iTempTot > iRespDataLen) {
                            lastReturnCode = Fps.INCONSISTENT_DATA;
                            Setup.logError(TAG,"=== Sync EXCESS INCONSISTENT DATA at Temp and Img Data");
                            Setup.logError(TAG,"=== Sync Expected Data: " + iRespDataLen + ", Received Data so far: " + iTempTot);
                            return null;
                        }
                        SystemClock.sleep(25);
                        dataLen = inputStream.available();
                        Setup.logDebug(TAG,"Sync inputstream available 2: " + dataLen);
                        if (Fps.timerExpired) {
                            cancelTimer();
                            lastReturnCode = Fps.INCONSISTENT_DATA;
                            Setup.logError(TAG,"=== Sync INCONSISTENT DATA at Temp and Img Data");
                            Setup.logError(TAG,"=== Sync Expected Data: " + iRespDataLen + ", Received Data so far: " + iTempTot);
                            return null;
                        }
                        // Caps the count at the 8192-byte read buffer. After the read the count is
                        // replaced by what read actually returned, so iTempTot tracks the bytes
                        // really received.
                        if (dataLen > 8192) {
                            dataLen = 8192;
                        }
                        // Empty poll: a silence timer is started only if none is running, and the
                        // loop polls again after its 25 ms sleep.
                        if (dataLen == 0) {
                            if (blSilenceTimerStarted == false) {
                                Fps.timerExpired = false;
                                this.startTimeoutTimer(3000, "Template Sync Data");
                                blSilenceTimerStarted = true;
                            }
                            continue;
                        }
                        // Data arrived: the silence timer is cancelled and marked not running, so
                        // the next empty poll opens a fresh 3-second window.
                        this.cancelTimer();
                        Fps.timerExpired = false;
                        blSilenceTimerStarted = false;
                        byte[] vRecData = new byte[8192];
                        int iReadLen = inputStream.read(vRecData);
                        if (iReadLen < 8192) {
                            Setup.logDebug(TAG,"<<><<>><>> Sync TO BE READ : 8192, but now : " + iReadLen);
                            dataLen = iReadLen;
                        }

                        iTempTot += dataLen;
                        if (dataLen > 10) {
                            Setup.logDebug(TAG,">>> >> > Sync Data Read : " + HexString.bufferToHex(vRecData, 0, 10));
                        } else {
                            Setup.logDebug(TAG,">>> >> > Sync Data Read : " + HexString.bufferToHex(vRecData, 0, dataLen));
                        }
                        Setup.logDebug(TAG," Sync rev: " + iRespDataLen + " X: " + iReadLen + ", read1: " + iTempTot + ", readnow: " + dataLen);
                        bbReceivedData.appendBytes(vRecData, dataLen);
                        Setup.logDebug(TAG,">>> >> > Sync Curr Buff Len ! : " + bbReceivedData.length());
                    }

                    // With 289 body bytes the buffer holds 295. Dropping the 6-byte header and the
                    // trailing byte returns 288 bytes, the length the header announced.
                    byte[] vTotalData = bbReceivedData.getBuffer();
                    Setup.logDebug(TAG, "Total Recd minutiae1 data: " + HexString.bufferToHex(vTotalData));
                    vRetData = new byte[vTotalData.length - 7];
                    System.arraycopy(vTotalData, 6, vRetData, 0, vTotalData.length - 7);
                    Setup.logDebug(TAG, "Resp data: " + HexString.bufferToHex(vRetData));
                    lastReturnCode = Setup.SUCCESS;
                    return vRetData;
                }

                // Asynchronous mode: five-byte progress packets arrive until one with a non-zero
                // byte 2 starts the final reply. Each progress packet updates asyncFingerPosition
                // from its byte 3.
                Setup.logDebug(TAG, "Asynchronous Execution......!");
                int iCount = 1;
                boolean blRecData = false;
                boolean blTimerStarted;

                if (iTimeOutInSeconds == 0) {
                    blTimerStarted = false;
                } else {
                    Fps.timerExpired = false;
                    // Deadline for the whole event phase. Example: 20 seconds gives 23000 ms, and
                    // progress events do not extend it.
                    this.startTimeoutTimer(Fps.BASE_TIMEOUT_MS + (iTimeOutInSeconds * 1000), "Async Temp");
                    blTimerStarted = true;
                }

                // Every exit from this loop is a return. While events keep arriving, the deadline
                // check in the inner loop still runs on each pass, so a long run of events ends
                // when the deadline passes.
                while (true) {
                    SystemClock.sleep(100);
                    int instdataLen;
                    do {
                        instdataLen = inputStream.available();
                        if (blTimerStarted && Fps.timerExpired) {
                            cancelTimer();
                            lastReturnCode = Fps.INCONSISTENT_DATA;
                            Setup.logDebug(TAG,"INCONSISTENT DATA at Async Data");
                            return null;
                        }
                        SystemClock.sleep(100);
                        Setup.logDebug(TAG,"> Waiting for Temp async input");
                    } while (instdataLen == 0);

                    Setup.logDebug(TAG,"Async Available Data to read: " + instdataLen);
                    if (instdataLen > 0) {
                        // Reads at most five bytes. iNoRead says how many landed, and only that
                        // many are copied when the packet is final.
                        byte[] vEventData = new byte[5];
                        int iNoRead = inputStream.read(vEventData);
                        Setup.logDebug(TAG,"Async Current read Data<" + iCount + ">: " + HexString.bufferToHex(vEventData));
                        iCount++;
                        if (vEventData[2] != 0) {
                            blRecData = true;
                            Setup.logDebug(TAG,"Async Data Complete....!");
                            System.arraycopy(vEventData, 0, vAsyncData, 0, iNoRead);
                        } else {
                            this.setAsyncFingerPosition(vEventData[3]);
                        }

                        if (blRecData) {
                            if (blTimerStarted) {
                                this.cancelTimer();
                            }

                            // After a 100 ms pause, one more byte is read into index 5, completing
                            // the 6-byte header whose bytes 4 and 5 give the body length.
                            SystemClock.sleep(100);
                            Setup.logDebug(TAG,"Async inputstream available1: " + inputStream.available());
                            byte[] vLastData = new byte[1];
                            Setup.logDebug(TAG,"Async Available Data: " + 0);
                            inputStream.read(vLastData);

                            System.arraycopy(vLastData, 0, vAsyncData, 5, vLastData.length);
                            Setup.logDebug(TAG,"> Async Response data: " + HexString.bufferToHex(vAsyncData));
                            bbReceivedData.appendBytes(vAsyncData);
                            // Example: bytes 4 and 5 of 16 and 2 give 2 * 256 + 16 = 528, and with
                            // the trailing byte 529 bytes are read.
                            int iRespDataLenX = vAsyncData[4] & 255;
                            int iRespDataLenY = vAsyncData[5] & 255;
                            int iRespDataLen = iRespDataLenY * 256 + iRespDataLenX;
                            Setup.logDebug(TAG,"> Async Calculated rev: " + iRespDataLen + ", h: " + iRespDataLenY + ", l:" + iRespDataLenX);
                            ++iRespDataLen;
                            Setup.logDebug(TAG,"> Async Total rev: " + iRespDataLen);
                            byte[] vRespData = new byte[iRespDataLen];

                            Fps.timerExpired = false;
                            this.startTimeoutTimer(3000, "Tmp&Img Data");
                            boolean blSilenceTimerStarted = true;
                            int iTempTot = 0;

                            // Same counting loop as the synchronous path, but polling every 100
                            // ms. Here the status is checked only after the whole body has
                            // arrived.
                            while (iTempTot != iRespDataLen) {
                                if (iTempTot > iRespDataLen) {
                                    lastReturnCode = Fps.INCONSISTENT_DATA;
                                    Setup.logError(TAG,"=== Async EXCESS INCONSISTENT DATA at Temp and Img Data");
                                    Setup.logError(TAG,"=== Async Expected Data: " + iRespDataLen + ", Received Data so far: " + iTempTot);
                                    return null;
                                }
                                SystemClock.sleep(100);
                                instdataLen = inputStream.available();
                                Setup.logDebug(TAG,"XAsync inputstream available 2: " + instdataLen);
                                if (Fps.timerExpired) {
                                    this.cancelTimer();
                                    lastReturnCode = Fps.INCONSISTENT_DATA;
                                    Setup.logError(TAG,"=== INCONSISTENT DATA at Temp and Img Data");
                                    Setup.logError(TAG,"=== Expected Data: " + iRespDataLen + ", Received Data so far: " + iTempTot);
                                    return null;
                                }
                                if (instdataLen > 8192) {
                                    instdataLen = 8192;
                                }
                                if (instdataLen == 0) {
                                    if (blSilenceTimerStarted == false) {
                                        Fps.timerExpired = false;
                                        this.startTimeoutTimer(3000, "Template Data");
                                        blSilenceTimerStarted = true;
                                    }
                                    continue;
                                }
                                this.cancelTimer();
                                Fps.timerExpired = false;
                                blSilenceTimerStarted = false;
                                byte[] vRecData = new byte[8192];
                                int iReadLen = inputStream.read(vRecData);
                                if (iReadLen < 8192) {
                                    Setup.logDebug(TAG,"<<><<>><>> Async TO BE READ : 8192, but now : " + iReadLen);
                                    instdataLen = iReadLen;
                                }

                                iTempTot += instdataLen;
                                if (instdataLen > 10) {
                                    Setup.logDebug(TAG,">>> >> > Async Temp Data Read : " + HexString.bufferToHex(vRecData, 0, 10));
                                } else {
                                    Setup.logDebug(TAG,">>> >> > Async Temp Data Read : " + HexString.bufferToHex(vRecData, 0, instdataLen));
                                }
                                Setup.logDebug(TAG," ! rev: " + iRespDataLen + " X: " + iReadLen + ", read1: " + iTempTot + ", readnow: " + instdataLen);
                                bbReceivedData.appendBytes(vRecData, instdataLen);
                                Setup.logDebug(TAG,">>> >> > Async Curr Buff Len : " + bbReceivedData.length());
                            }

                            byte[] vTotalData = bbReceivedData.getBuffer();
                            Setup.logDebug(TAG,"Final data to process: " + HexString.bufferToHex(vTotalData));
                            // For an error status the whole announced body has already been read,
                            // so index 6 holds the device's error byte. Status 96 is reported as a
                            // packet error instead.
                            if (vTotalData[3] != -128) {
                                Setup.logDebug(TAG,">>> >>> >>> Error Found ");

                                if (vTotalData[3] == 96) {
                                    lastReturnCode = Setup.PACKET_ERROR;
                                    return null;
                                }

                                lastReturnCode = decodeReturnCode(vTotalData[6]);
                                return null;
                            }

                            // Drops the 6-byte header and the trailing byte, leaving exactly the
                            // announced length.
                            vRetData = new byte[vTotalData.length - 7];
                            Setup.logDebug(TAG,"Real data: " + HexString.bufferToHex(vTotalData));
                            System.arraycopy(vTotalData, 6, vRetData, 0, vTotalData.length - 7);
                            Setup.logDebug(TAG,"Out data" + HexString.bufferToHex(vRetData));
                            lastReturnCode = Setup.SUCCESS;
                            return vRetData;
                        }
                    }
                }
            } catch (Exception e) {
                // Any I/O or array error during the exchange ends here with Setup.FAILURE and
                // null.
                Setup.logDebug(TAG,"Exception in Capture Template " + e);
                e.printStackTrace();
                lastReturnCode = Setup.FAILURE;
                vRetData = null;
            }
        } else {
            lastReturnCode = Setup.PARAM_ERROR;
            vRetData = null;
        }
        return vRetData;
    }

    /**
     * Captures a finger image together with its template from one reply. It follows
     * captureTemplate's flush, poll and silence-timer pattern but uses captureImageCommand, and
     * UNCOMPRESSED replies carry an 8-byte header with 32-bit lengths. The body has an extra
     * layer: template type, 16-bit template length, template bytes, a marker byte, the image
     * length and the image. The template is kept in templateBuffer and the image is returned,
     * minus 24 leading bytes for WSQ.
     */
    private byte[] captureImage(final Template eMinutiaeType, final ImageData eImageDataFormat, final int iTimeOutInSeconds, final boolean bAsynchronousEvent, final OutputStream outputStream, final InputStream inputStream) {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        byte[] vResponseData = new byte[6];
        ByteBuffer bbReceivedData = new ByteBuffer();
        switch (eMinutiaeType) {
            case ISO_19794_02_FMC_COMPACT:{
                captureImageCommand[7] = FRAME_CODE_ONE;
                break;
            }
            case PK_COMP_V2:{
                captureImageCommand[7] = FRAME_CODE_TWO;
                break;
            }
            case PK_MAT:{
                captureImageCommand[7] = FRAME_CODE_THREE;
                break;
            }
            case ANSI:{
                captureImageCommand[7] = FRAME_END_MARK;
                break;
            }
            case ISO_19794_02_FMC_NORMAL: {
                captureImageCommand[7] = FRAME_CODE_FIVE;
                break;
            }
            case ISO_19794_02_FMR: {
                captureImageCommand[7] = FRAME_CODE_SIX;
                break;
            }
            case MINEX_A:{
                captureImageCommand[7] = FRAME_CODE_SEVEN;
                break;
            }
            case PK_MAT_NORM:{
                captureImageCommand[7] = FRAME_CODE_EIGHT;
                break;
            }
            case PK_COMP_NORM:{
                captureImageCommand[7] = FRAME_CODE_NINE;
                break;
            }
            default: {
                lastReturnCode = Setup.PARAM_ERROR;
                return null;
            }
        }
        // Kept to compare with the first payload byte; a mismatch is only logged and the capture
        // still succeeds.
        final byte bTemplateType = captureImageCommand[7];

        byte[] vRetData = null;
        if (iTimeOutInSeconds < 0 || iTimeOutInSeconds > 3600) {
            lastReturnCode = Setup.PARAM_ERROR;
            vRetData = null;
        } else {
            try {
                Setup.logInfo(TAG, "######### Calling vFlushJunkData ");
                setAsyncFingerPosition((byte) 0);
                // The template and result are cleared before anything is sent, so once this call
                // has started bGetImageTemplate cannot return the previous capture's template.
                templateBuffer = new ByteBuffer();
                lastReturnCode = Setup.FAILURE;
                flushJunkData();
                Setup.logInfo(TAG, "######### Called vFlushJunkData Sleep");
                SystemClock.sleep(350L);
                Setup.logInfo(TAG, "######### Called vFlushJunkData Sleep OVER.");

                // The async flag goes to index 9 of the static command. Both values are written so
                // nothing carries over from the previous call.
                if (bAsynchronousEvent) {
                    captureImageCommand[9] = 1;

                } else {
                    captureImageCommand[9] = 0;
                }

                // The timeout goes to indices 5 and 6, low byte first: 3600 seconds gives 16 and
                // 14 (14 * 256 + 16).
                if(iTimeOutInSeconds > 0){
                    captureImageCommand[5] = (byte) (iTimeOutInSeconds & 0xFF);
                    captureImageCommand[6] = (byte) (iTimeOutInSeconds >> 8 & 0xFF);
                }else{
                    captureImageCommand[5] = 0;
                    captureImageCommand[6] = 0;
                }

                // Writes the format byte at index 8. A null eImageDataFormat matches none of the
                // three and is refused with Setup.PARAM_ERROR, after the flush but before anything
                // is written.
                if (eImageDataFormat == ImageData.COMPRESSED) {
                    captureImageCommand[8] = 60;
                } else if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                    captureImageCommand[8] = 44;
                }else if(eImageDataFormat == ImageData.WSQ){
                    captureImageCommand[8] = -100;
                }else {
                    lastReturnCode = Setup.PARAM_ERROR;
                    return null;
                }

                // Skips whatever the buffered stream already reports available, so the first bytes
                // read are this command's reply.
                outputStream.flush();
                bufferedInputStream.skip(bufferedInputStream.available());
                outputStream.write(captureImageCommand);
                Setup.logDebug(TAG, "Capture Image Cmd: " + HexString.bufferToHex(captureImageCommand));

                // Synchronous mode, polling every 50 ms for the first reply.
                if(bAsynchronousEvent == false){
                    Setup.logDebug(TAG, "NON Asynchronous Execution......!");
                    SystemClock.sleep(50);
                    int instdataLen;
                    boolean blTimerStarted;
                    Setup.logDebug(TAG, "Sync inputstream available 1 : " + bufferedInputStream.available());

                    // Timeout 0 waits for the first byte without a deadline. Otherwise the
                    // deadline is 3 seconds past the device timeout, so 60 seconds gives 63000 ms.
                    if (iTimeOutInSeconds == 0) {
                        blTimerStarted = false;
                        Setup.logDebug(TAG,"Sync Waiting for input has been canceled due to infinite time Timer Not Started");
                    }else {
                        Fps.timerExpired = false;
                        blTimerStarted = true;
                        this.startTimeoutTimer(Fps.BASE_TIMEOUT_MS+(iTimeOutInSeconds*1000),"Sync Tot i/p Wait");
                    }

                    do {
                        instdataLen = bufferedInputStream.available();
                        if (blTimerStarted && Fps.timerExpired) {
                            cancelTimer();
                            Setup.logError(TAG,"Sync No Input data recived for long duration");
                            lastReturnCode = Fps.INCONSISTENT_DATA;
                            return null;
                        }
                        SystemClock.sleep(50);
                        Setup.logDebug(TAG,"Sync Waiting for input");
                    } while (instdataLen == 0);

                    if (blTimerStarted) {
                        cancelTimer();
                    }

                    // The header buffer becomes 8 bytes only for UNCOMPRESSED, whose length field
                    // is 32 bits wide at indices 4 to 7.
                    if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                        vResponseData = new byte[8];
                    }

                    bufferedInputStream.read(vResponseData);
                    bbReceivedData.appendBytes(vResponseData);
                    Setup.logDebug(TAG,"Sync response data: "+ HexString.bufferToHex(vResponseData));

                    if (vResponseData[3] != -128) {
                        if(vResponseData[3] == 96){
                            Setup.logDebug(TAG, "Sync Packet Err");
                            lastReturnCode = Setup.PACKET_ERROR;
                            return null;
                        }

                        if(vResponseData[3] == 64){
                            Setup.logDebug(TAG, "Sync 0x40 Err Occoured");
                            ByteBuffer bb = new ByteBuffer();
                            bb.appendBytes(vResponseData);
                            // vResponseData is 6 or 8 bytes long, so this holds only for the 8-byte
                            // uncompressed header. In that case [6] is read as the error byte.
                            if(vResponseData.length >= 7){
                                Setup.logDebug(TAG, "Sync 0x40 Err Handeled I hope it works...! ");
                                lastReturnCode = decodeReturnCode(vResponseData[6]);
                                return null;
                            }
                            if(bufferedInputStream.available() > 0){
                                byte[] vData = new byte[bufferedInputStream.available()];
                                bufferedInputStream.read(vData);
                                bb.appendBytes(vData);

                                byte[] vErrData = bb.getBuffer();

                                Setup.logDebug(TAG,"Sync Complete Err Response data: " + HexString.bufferToHex(vErrData));

                                if(vErrData.length < 7){
                                    lastReturnCode = Setup.FAILURE;
                                }else{
                                    lastReturnCode = decodeReturnCode(vErrData[6]);
                                }
                                Setup.logDebug(TAG, "Sync Err Returned....! 1 ");
                                return null;
                            }
                            Setup.logDebug(TAG, "Sync Err Returned....! 2 ");
                            lastReturnCode = Setup.FAILURE;
                            return null;
                        }
                        Setup.logDebug(TAG, "Sync Err Returned....! 3 ");
                        lastReturnCode = Setup.FAILURE;
                        return null;
                    }
                    Setup.logDebug(TAG, "Sync Response 80 Verified");

                    // Body length from the header, low byte first. Uncompressed bytes 0, 16, 1, 0
                    // at indices 4..7 give 65536 + 4096 = 69632; compressed bytes 0 and 8 at
                    // indices 4 and 5 give 2048.
                    int iRespDataLen;

                    if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                        Setup.logDebug(TAG, "Sync Doing UN-Compressed");
                        int iRespDataLenX = vResponseData[4] & 255;
                        int iRespDataLenY = vResponseData[5] & 255;
                        int iRespDataLenZ = vResponseData[6] & 255;
                        iRespDataLen = (vResponseData[7] & 255) * 256 * 256 * 256 + iRespDataLenZ * 256 * 256 + iRespDataLenY * 256 + iRespDataLenX;
                    } else {
                        Setup.logDebug(TAG, ">>>>>>>>>>>>>>>>>>>> Doing Compressed");
                        int iRespDataLenX = vResponseData[4] & 255;
                        iRespDataLen = (vResponseData[5] & 255) * 256 + iRespDataLenX;
                    }

                    Setup.logDebug(TAG, "Calculated rev: " + iRespDataLen);
                    // Two bytes are added to the announced length (the increment, then +1), so
                    // 2048 means 2050 body bytes to read. The data phase compares against iTot.
                    ++iRespDataLen;
                    int iTot = iRespDataLen + 1;
                    Fps.timerExpired = false;

                    this.startTimeoutTimer(3000, "Tmp&Img Data");
                    boolean blSilenceTimerStarted = true;
                    int iTempTot = 0;

                    while (iTempTot != iTot) {
                        if (iTempTot > iTot) {
                            lastReturnCode = Fps.INCONSISTENT_DATA;
                            Setup.logError(TAG,"=== Sync EXCESS INCONSISTENT DATA at Temp and Img Data");
                            Setup.logError(TAG,"=== Sync Expected Data: " + iTot + ", Received Data so far: " + iTempTot);
                            return null;
                        }
                        SystemClock.sleep(25);
                        instdataLen = bufferedInputStream.available();
                        Setup.logDebug(TAG,">>>> >>> >> > Sync inputstream data available 2 inst : " + instdataLen);
                        if (Fps.timerExpired) {
                            cancelTimer();
                            lastReturnCode = Fps.INCONSISTENT_DATA;
                            Setup.logError(TAG,"=== Sync INCONSISTENT DATA at Temp and Img Data");
                            Setup.logError(TAG,"=== Sync Expected Data: " + iTot + ", Received Data so far: " + iTempTot);
                            return null;
                        }
                        if (instdataLen > 8192) {
                            instdataLen = 8192;
                        }
                        if (instdataLen == 0) {
                            if (blSilenceTimerStarted == false) {
                                Fps.timerExpired = false;
                                this.startTimeoutTimer(3000, "Temp&Img Sync Data");
                                blSilenceTimerStarted = true;
                            }
                            continue;
                        }
                        // Data arrived: the silence timer is cancelled and marked not running, so
                        // only a fresh 3-second gap can end the transfer.
                        this.cancelTimer();
                        Fps.timerExpired = false;
                        blSilenceTimerStarted = false;
                        byte[] vRecData = new byte[8192];
                        int iReadLen = bufferedInputStream.read(vRecData);
                        // read may return fewer bytes than the capped count; the actual number
                        // replaces it before counting and copying.
                        if (iReadLen < 8192) {
                            Setup.logDebug(TAG,"<<><<>><>> Sync TO BE READ : 8192, but now : " + iReadLen);
                            instdataLen = iReadLen;
                        }

                        iTempTot += instdataLen;
                        if (instdataLen > 10) {
                            Setup.logDebug(TAG,">>> >> > Sync Data Read : " + HexString.bufferToHex(vRecData, 0, 10));
                        } else {
                            Setup.logDebug(TAG,">>> >> > Sync Data Read : " + HexString.bufferToHex(vRecData, 0, instdataLen));
                        }
                        Setup.logDebug(TAG," Sync rev: " + iTot + " X: " + iReadLen + ", read1: " + iTempTot + ", readnow: " + instdataLen);
                        bbReceivedData.appendBytes(vRecData, instdataLen);
                        Setup.logDebug(TAG,">>> >> > Sync Curr Buff Len ! : " + bbReceivedData.length());
                    }

                    // The whole reply. The header (8 or 6 bytes) and the last byte are stripped
                    // into vPayloadData.
                    byte[] vTotalData = bbReceivedData.getBuffer();
                    int iTrimLen;
                    int iHeaderLen;
                    if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                        iTrimLen = 9;
                        iHeaderLen = 8;
                    } else {
                        iTrimLen = 7;
                        iHeaderLen = 6;
                    }

                    // With header size H and announced length L, the buffer holds H + L + 2 bytes
                    // and the payload keeps L + 1 of them, starting right after the header.
                    byte[] vPayloadData = new byte[vTotalData.length - iTrimLen];
                    Setup.logDebug(TAG, "Sync Total data Len: " + vTotalData.length);
                    Setup.logDebug(TAG, "Sync Image data Len: " + vPayloadData.length);
                    Setup.logDebug(TAG, "\nSync Tot Image data: " + HexString.bufferToHex(vTotalData, 0, 70));
                    System.arraycopy(vTotalData, iHeaderLen, vPayloadData, 0, vTotalData.length - iTrimLen);
                    Setup.logDebug(TAG, "Sync Resp data: " + HexString.bufferToHex(vPayloadData, 0, 70));
                    if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                        Setup.logDebug(TAG, "Sync Doing UN-Compressed");
                        if (bTemplateType == vPayloadData[0]) {
                            Setup.logDebug(TAG,"Sync Template Verified: " + vPayloadData[0]);
                        } else {
                            Setup.logDebug(TAG,"Sync Template NOT Verified: " + vPayloadData[0]);
                        }

                        // Payload byte 0 is the template type, bytes 1 and 2 the template length
                        // low byte first, and the template follows. Example: 0 and 2 give 512
                        // bytes copied from index 3 into templateBuffer.
                        int iTempDataLen = (vPayloadData[1] & 255) + (vPayloadData[2] & 255) * 256;
                        Setup.logDebug(TAG,"Sync Template Length: " + iTempDataLen);
                        byte[] vTempData = new byte[iTempDataLen];
                        System.arraycopy(vPayloadData, 3, vTempData, 0, iTempDataLen);
                        templateBuffer = new ByteBuffer();
                        templateBuffer.appendBytes(vTempData);
                        Setup.logDebug(TAG,"Sync Template DATA:\n" + HexString.bufferToHex(vTempData));

                        // iOffF points just past the template; with a 512-byte template it is 515.
                        int iOffF = iTempDataLen + 3;
                        Setup.logDebug(TAG, ">>>>> OFFSET: " + iOffF);
                        Setup.logDebug(TAG, "Sync Data at Offset: " + HexString.bufferToHex(vPayloadData, iOffF, 70));

                        // The byte here is compared with 61 only for logging; a different value
                        // does not stop parsing.
                        if (vPayloadData[iOffF] == 61) {
                            Setup.logDebug(TAG, "Sync VERIFIED.........3d");
                        } else {
                            Setup.logDebug(TAG, "Sync NOT VERIFIED.........3d");
                        }

                        // For UNCOMPRESSED the image length is 32 bits at iOffF+3..iOffF+6, low
                        // byte first, and the image starts at iOffF+7 (the += 3 plus the + 4
                        // below). With iOffF 515 the image is copied from index 522.
                        int iImageLenX = vPayloadData[iOffF + 3] & 255;
                        int iImageLen = (vPayloadData[iOffF + 4] & 255) * 256
                                + ((vPayloadData[iOffF + 5] & 255) * 256 * 256 + (vPayloadData[iOffF + 6] & 255) * 256 * 256 * 256) + iImageLenX;
                        Setup.logDebug(TAG,"Sync (Uncmp)Image Data Length: " + iImageLen);
                        vRetData = new byte[iImageLen];
                        iOffF += 3;
                        System.arraycopy(vPayloadData, iOffF + 4, vRetData, 0, iImageLen);
                        Setup.logDebug(TAG,"Sync Image DATA:\n" + HexString.bufferToHex(vRetData, 0, 70));
                        lastReturnCode = Setup.SUCCESS;
                        return vRetData;
                    }

                    Setup.logDebug(TAG, "Sync Doing Compressed");
                    if (bTemplateType == vPayloadData[0]) {
                        Setup.logDebug(TAG,"Sync Template Verified" + vPayloadData[0]);
                    } else {
                        Setup.logDebug(TAG,"Sync Template NOT Verified" + vPayloadData[0]);
                    }

                    int iTempDataLen = (vPayloadData[1] & 255) + (vPayloadData[2] & 255) * 256;
                    Setup.logDebug(TAG,"Sync Finger Template Length: " + iTempDataLen);
                    byte[] vTempData = new byte[iTempDataLen];
                    System.arraycopy(vPayloadData, 3, vTempData, 0, iTempDataLen);
                    templateBuffer = new ByteBuffer();
                    templateBuffer.appendBytes(vTempData);
                    Setup.logDebug(TAG,"Sync Finger Template DATA:\n" + HexString.bufferToHex(vTempData));

                    int iOffF = iTempDataLen + 3;
                    Setup.logDebug(TAG, ">>>>>Sync OFFSET: " + iOffF);
                    Setup.logDebug(TAG, "Sync Data at Offset: " + HexString.bufferToHex(vPayloadData, iOffF, 70));

                    if (vPayloadData[iOffF] == 61) {
                        Setup.logDebug(TAG, "Sync VERIFIED.........3d");
                    } else {
                        Setup.logDebug(TAG, "Sync NOT VERIFIED.........3d");
                    }

                    // For compressed formats the image length is 16 bits at iOffF+1 and iOffF+2,
                    // and the image starts at iOffF+3. With iOffF 515, bytes 0 and 16 give 4096
                    // bytes copied from index 518.
                    int iImageLenX = vPayloadData[iOffF + 1] & 255;
                    int iImageLen = (vPayloadData[iOffF + 2] & 255) * 256 + iImageLenX;
                    Setup.logDebug(TAG,"Sync Image Data(Cmp) Length: " + iImageLen);
                    byte[] vImageData = new byte[iImageLen];
                    iOffF += 3;
                    System.arraycopy(vPayloadData, iOffF, vImageData, 0, iImageLen);
                    Setup.logDebug(TAG,"Sync Image (Cmp) DATA:\n" + HexString.bufferToHex(vImageData, 0, 70));
                    lastReturnCode = Setup.SUCCESS;
                    // WSQ output drops the first 24 bytes of the image. An image shorter than 24
                    // bytes gives a negative array size, which the catch turns into Setup.FAILURE
                    // and null even though SUCCESS was just stored.
                    if (eImageDataFormat == ImageData.WSQ) {
                        Setup.logDebug(TAG, "Removing the unwanted header bytes of WSQ format");
                        vRetData = new byte[vImageData.length - 24];
                        System.arraycopy(vImageData, 24, vRetData, 0, vRetData.length);
                        return vRetData;
                    }
                    return vImageData;
                }

                // Asynchronous mode: the complete header is 8 bytes for UNCOMPRESSED and 6
                // otherwise. It is built from the first five bytes of the final packet plus 3 or 1
                // more bytes.
                byte[] vAsyncData;
                if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                    vAsyncData = new byte[8];
                } else {
                    vAsyncData = new byte[6];
                }
                Setup.logDebug(TAG, "Asynchronous Execution......!");
                int iCount = 1;
                boolean blRecData = false;
                boolean blTimerStarted;

                if (iTimeOutInSeconds == 0) {
                    blTimerStarted = false;
                } else {
                    Fps.timerExpired = false;
                    // Deadline for the whole event phase, 3 seconds past the device timeout;
                    // progress events do not extend it.
                    this.startTimeoutTimer(Fps.BASE_TIMEOUT_MS + (iTimeOutInSeconds * 1000), "Async Data");
                    blTimerStarted = true;
                }

                while (true) {
                    SystemClock.sleep(50);
                    int instdataLen;
                    do {
                        instdataLen = bufferedInputStream.available();
                        if (blTimerStarted && Fps.timerExpired) {
                            cancelTimer();
                            lastReturnCode = Fps.INCONSISTENT_DATA;
                            Setup.logDebug(TAG,"INCONSISTENT DATA at Async Data");
                            return null;
                        }
                        SystemClock.sleep(50);
                        Setup.logDebug(TAG,"Waiting for async input");
                    } while (instdataLen == 0);

                    Setup.logDebug(TAG,"Available Data to read: " + instdataLen);
                    if (instdataLen > 0) {
                        byte[] vEventData = new byte[5];
                        int iNoRead = bufferedInputStream.read(vEventData);
                        Setup.logDebug(TAG,"Current read Data<" + iCount + ">: " + HexString.bufferToHex(vEventData));
                        iCount++;
                        // A non-zero byte 2 marks the first five bytes of the final reply. A zero
                        // marks a progress event whose byte 3 is the finger status.
                        if (vEventData[2] != 0) {
                            blRecData = true;
                            System.arraycopy(vEventData, 0, vAsyncData, 0, iNoRead);
                            Setup.logDebug(TAG,">>> Async Data Complete....! minData: " + HexString.bufferToHex(vAsyncData));
                        } else {
                            this.setAsyncFingerPosition(vEventData[3]);
                        }

                        if (blRecData) {
                            if (blTimerStarted) {
                                this.cancelTimer();
                            }

                            // After a 50 ms pause the rest of the header is read: 3 bytes into
                            // indices 5..7 for UNCOMPRESSED, 1 byte into index 5 otherwise.
                            SystemClock.sleep(50);
                            Setup.logDebug(TAG,"inputstream available 1 : " + bufferedInputStream.available());
                            int iCnt = bufferedInputStream.available();
                            byte[] vLastData;
                            if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                                vLastData = new byte[3];
                            } else {
                                vLastData = new byte[1];
                            }
                            Setup.logDebug(TAG,"Available Data:>" + iCnt);
                            Setup.logDebug(TAG,"result: " + bufferedInputStream.read(vLastData) + ", data1Len: " + vLastData.length);
                            System.arraycopy(vLastData, 0, vAsyncData, 5, vLastData.length);
                            Setup.logDebug(TAG,"response data: " + HexString.bufferToHex(vAsyncData));
                            bbReceivedData.appendBytes(vAsyncData);

                            // In this branch the status is judged on the header alone, before the
                            // body is read. For UNCOMPRESSED, index 6 of the 8-byte header is
                            // decoded.
                            if (vAsyncData[3] != -128) {
                                Setup.logError(TAG,"..... A ERROR IS PRESENT, STATUS NOT 0x80 .....");
                                if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                                    Setup.logError(TAG,"..... Un-Comp ERROR Data is, " + HexString.bufferToHex(vAsyncData));
                                    lastReturnCode = decodeReturnCode(vAsyncData[6]);
                                    return null;
                                }
                                // For compressed formats, four more bytes are read after the
                                // 6-byte header, and index 6, the first of them, is decoded.
                                byte[] vErrData = new byte[10];
                                byte[] vErrTail = new byte[4];
                                int result = bufferedInputStream.read(vErrTail);
                                System.arraycopy(vAsyncData, 0, vErrData, 0, vAsyncData.length);
                                System.arraycopy(vErrTail, 0, vErrData, vAsyncData.length, result);
                                Setup.logError(TAG,"..... Comp ERROR Data is, " + HexString.bufferToHex(vErrData));
                                lastReturnCode = decodeReturnCode(vErrData[6]);
                                return null;
                            }
                            Setup.logInfo(TAG,"..... 0x80 Received hence continue .....");

                            // Same 16- or 32-bit length rule as the synchronous branch, and again
                            // 2 is added, so the totals and payload offsets below match it
                            // exactly.
                            int iRespDataLen;
                            if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                                Setup.logDebug(TAG, "Doing UN-Compressed");
                                iRespDataLen = (vAsyncData[4] & 255) + ((vAsyncData[5] & 255) * 256
                                        + ((vAsyncData[6] & 255) * 256 * 256 + (vAsyncData[7] & 255) * 256 * 256 * 256));
                            } else {
                                Setup.logDebug(TAG,"Doing Compressed");
                                iRespDataLen = (vAsyncData[4] & 255) + (vAsyncData[5] & 255) * 256;
                            }

                            Setup.logInfo(TAG,"Starting Data Read - Calculated rev: " + iRespDataLen);
                            ++iRespDataLen;
                            // Example: an announced length of 1000 gives iTot 1002 and, after
                            // trimming, a payload of 1001 bytes.
                            int iTot = iRespDataLen + 1;
                            Setup.logDebug(TAG,"Calculated Total Expected Data(rev): " + iTot);
                            byte[] vRespData = new byte[iTot];

                            Fps.timerExpired = false;
                            this.startTimeoutTimer(3000, "Temp&Img Data");
                            boolean blSilenceTimerStarted = true;
                            int iTempTot = 0;

                            // Chunked body read under the 3-second silence timer, polling every 25
                            // ms. Reading more than iTot ends with INCONSISTENT_DATA.
                            while (iTempTot != iTot) {
                                if (iTempTot > iTot) {
                                    lastReturnCode = Fps.INCONSISTENT_DATA;
                                    Setup.logError(TAG,"=== EXCESS INCONSISTENT DATA at Temp and Img Data");
                                    Setup.logError(TAG,"=== Expected Data: " + iTot + ", Received Data so far: " + iTempTot);
                                    return null;
                                }
                                SystemClock.sleep(25);
                                instdataLen = bufferedInputStream.available();
                                Setup.logDebug(TAG,">>>> >> > inst data available 2 ! : " + instdataLen);
                                if (Fps.timerExpired) {
                                    cancelTimer();
                                    lastReturnCode = Fps.INCONSISTENT_DATA;
                                    Setup.logError(TAG,"=== INCONSISTENT DATA at Temp and Img Data");
                                    Setup.logError(TAG,"=== Expected Data: " + iTot + ", Received Data so far: " + iTempTot);
                                    return null;
                                }
                                // At most 8192 bytes per read, the size of the buffer below.
                                if (instdataLen > 8192) {
                                    instdataLen = 8192;
                                }
                                if (instdataLen == 0) {
                                    if (blSilenceTimerStarted == false) {
                                        Fps.timerExpired = false;
                                        this.startTimeoutTimer(3000, "Tmp&Img Data");
                                        blSilenceTimerStarted = true;
                                    }
                                    continue;
                                }
                                this.cancelTimer();
                                Fps.timerExpired = false;
                                blSilenceTimerStarted = false;
                                byte[] vRecData = new byte[8192];
                                int iReadLen = bufferedInputStream.read(vRecData);
                                if (iReadLen < 8192) {
                                    Setup.logDebug(TAG,"<<><<>><>> TO BE READ ! : 8192, but now : " + iReadLen);
                                    instdataLen = iReadLen;
                                }
                                iTempTot += instdataLen;
                                if (instdataLen > 10) {
                                    Setup.logError(TAG,">>> >> > Data Read ! : " + HexString.bufferToHex(vRecData, 0, 10));
                                } else {
                                    Setup.logError(TAG,">>> >> > Data Read ! : " + HexString.bufferToHex(vRecData, 0, instdataLen));
                                }
                                Setup.logDebug(TAG," ! rev: " + iTot + " X: " + iReadLen + ", read1: " + iTempTot + ", readnow: " + instdataLen);
                                bbReceivedData.appendBytes(vRecData, instdataLen);
                                Setup.logDebug(TAG,">>> >> > Curr Buff Len ! : " + bbReceivedData.length());
                            }

                            // From here parsing matches the synchronous branch; only the logged
                            // byte counts differ.
                            byte[] vTotalData = bbReceivedData.getBuffer();
                            int iTrimLen;
                            int iHeaderLen;
                            if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                                iTrimLen = 9;
                                iHeaderLen = 8;
                            } else {
                                iTrimLen = 7;
                                iHeaderLen = 6;
                            }

                            byte[] vPayloadData = new byte[vTotalData.length - iTrimLen];
                            Setup.logDebug(TAG, "Total data Len: " + vTotalData.length);
                            Setup.logDebug(TAG, "Image data Len: " + vPayloadData.length);
                            Setup.logDebug(TAG, "\nTot Image data: " + HexString.bufferToHex(vTotalData, 0, 200));
                            System.arraycopy(vTotalData, iHeaderLen, vPayloadData, 0, vTotalData.length - iTrimLen);
                            Setup.logDebug(TAG,"Resp data: " + HexString.bufferToHex(vPayloadData, 0, 200));
                            if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                                Setup.logDebug(TAG,"Doing UN-Compressed");
                                if (bTemplateType == vPayloadData[0]) {
                                    Setup.logDebug(TAG,"Template Verified: " + vPayloadData[0]);
                                } else {
                                    Setup.logDebug(TAG,"Template NOT Verified: " + vPayloadData[0]);
                                }

                                // Template length low byte first. Example: 100 and 1 give 356
                                // bytes copied from index 3 into templateBuffer.
                                int iTempDataLen = (vPayloadData[1] & 255) + (vPayloadData[2] & 255) * 256;
                                Setup.logDebug(TAG,"Template Length: " + iTempDataLen);
                                byte[] vTempData = new byte[iTempDataLen];
                                System.arraycopy(vPayloadData, 3, vTempData, 0, iTempDataLen);
                                templateBuffer = new ByteBuffer();
                                templateBuffer.appendBytes(vTempData);
                                Setup.logDebug(TAG,"Template DATA:\n" + HexString.bufferToHex(vTempData));

                                int iOffF = iTempDataLen + 3;
                                Setup.logDebug(TAG,">>>>>OFFSET: " + iOffF);
                                Setup.logDebug(TAG,"Data at Offset: " + HexString.bufferToHex(vPayloadData, iOffF, 200));

                                if (vPayloadData[iOffF] == 61) {
                                    Setup.logDebug(TAG,"VERIFIED.........3d");
                                } else {
                                    Setup.logDebug(TAG,"NOT VERIFIED.........3d");
                                }

                                // 32-bit image length placed three bytes past the marker; the
                                // image starts seven bytes past it.
                                int iImageLenX = vPayloadData[iOffF + 3] & 255;
                                int iImageLen = (vPayloadData[iOffF + 4] & 255) * 256
                                        + ((vPayloadData[iOffF + 5] & 255) * 256 * 256 + (vPayloadData[iOffF + 6] & 255) * 256 * 256 * 256)
                                        + iImageLenX;
                                Setup.logDebug(TAG,"Uncmp Image Length: " + iImageLen);
                                vRetData = new byte[iImageLen];
                                iOffF += 3;
                                System.arraycopy(vPayloadData, iOffF + 4, vRetData, 0, iImageLen);
                                Setup.logDebug(TAG,"Uncmp Image DATA:\n" + HexString.bufferToHex(vRetData, 0, 200));
                                lastReturnCode = Setup.SUCCESS;
                                return vRetData;
                            }

                            Setup.logDebug(TAG,"Doing Compressed");
                            if (bTemplateType == vPayloadData[0]) {
                                Setup.logDebug(TAG,"Template Verified" + vPayloadData[0]);
                            } else {
                                Setup.logDebug(TAG,"Template NOT Verified" + vPayloadData[0]);
                            }

                            int iTempDataLen = (vPayloadData[1] & 255) + (vPayloadData[2] & 255) * 256;
                            Setup.logDebug(TAG,"Template Length: " + iTempDataLen);
                            byte[] vTempData = new byte[iTempDataLen];
                            System.arraycopy(vPayloadData, 3, vTempData, 0, iTempDataLen);
                            templateBuffer = new ByteBuffer();
                            templateBuffer.appendBytes(vTempData);
                            Setup.logDebug(TAG,"Template DATA:\n" + HexString.bufferToHex(vTempData));

                            int iOffF = iTempDataLen + 3;
                            Setup.logDebug(TAG,">>>>>OFFSET: " + iOffF);
                            Setup.logDebug(TAG,"Data at Offset: " + HexString.bufferToHex(vPayloadData, iOffF, 700));

                            if (vPayloadData[iOffF] == 61) {
                                Setup.logDebug(TAG,"VERIFIED.........3d");
                            } else {
                                Setup.logDebug(TAG,"NOT VERIFIED.........3d");
                            }

                            // 16-bit image length right after the marker. Example: iOffF 359 with
                            // bytes 0 and 4 gives 1024 bytes copied from index 362.
                            int iImageLenX = vPayloadData[iOffF + 1] & 255;
                            int iImageLen = (vPayloadData[iOffF + 2] & 255) * 256 + iImageLenX;
                            Setup.logDebug(TAG,"Template Length: " + iImageLen);
                            byte[] vImageData = new byte[iImageLen];
                            iOffF += 3;
                            System.arraycopy(vPayloadData, iOffF, vImageData, 0, iImageLen);
                            Setup.logDebug(TAG,"Template DATA:\n" + HexString.bufferToHex(vImageData, 0, 700));
                            lastReturnCode = Setup.SUCCESS;
                            // As in the synchronous branch, WSQ loses its first 24 image bytes.
                            if (eImageDataFormat == ImageData.WSQ) {
                                Setup.logDebug(TAG, "Removing the unwanted header bytes of WSQ format");
                                vRetData = new byte[vImageData.length - 24];
                                System.arraycopy(vImageData, 24, vRetData, 0, vRetData.length);
                                return vRetData;
                            }
                            return vImageData;
                        }
                    }
                }
            } catch (Exception e) {
                Setup.logDebug(TAG,"Exception in Capture " + e);
                e.printStackTrace();
                // Exceptions from the streams or from out-of-range payload offsets end here as
                // Setup.FAILURE with null.
                lastReturnCode = Setup.FAILURE;
                vRetData = null;
            }
        }
        return vRetData;
    }

    /**
     * Image capture that accepts only COMPRESSED and UNCOMPRESSED and never trims the image, so
     * WSQ is refused with Setup.PARAM_ERROR. Its asynchronous body loop reads exactly what is
     * available and stops once the count reaches the total, instead of reading in 8192-byte
     * chunks.
     */
    private byte[] captureImageWithoutWsq(final Template eMinutiaeType, final ImageData eImageDataFormat, final int iTimeOutInSeconds, final boolean bAsynchronousEvent, final OutputStream outputStream, final InputStream inputStream) {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        byte[] vResponseData = new byte[6];
        ByteBuffer bbReceivedData = new ByteBuffer();
        switch (eMinutiaeType) {
            case ISO_19794_02_FMC_COMPACT:{
                captureImageCommand[7] = FRAME_CODE_ONE;
                break;
            }
            case PK_COMP_V2:{
                captureImageCommand[7] = FRAME_CODE_TWO;
                break;
            }
            case PK_MAT:{
                captureImageCommand[7] = FRAME_CODE_THREE;
                break;
            }
            case ANSI:{
                captureImageCommand[7] = FRAME_END_MARK;
                break;
            }
            case ISO_19794_02_FMC_NORMAL: {
                captureImageCommand[7] = FRAME_CODE_FIVE;
                break;
            }
            case ISO_19794_02_FMR: {
                captureImageCommand[7] = FRAME_CODE_SIX;
                break;
            }
            case MINEX_A:{
                captureImageCommand[7] = FRAME_CODE_SEVEN;
                break;
            }
            case PK_MAT_NORM:{
                captureImageCommand[7] = FRAME_CODE_EIGHT;
                break;
            }
            case PK_COMP_NORM:{
                captureImageCommand[7] = FRAME_CODE_NINE;
                break;
            }
            default: {
                lastReturnCode = Setup.PARAM_ERROR;
                return null;
            }
        }
        // Kept only for the logged comparison with payload byte 0.
        final byte bTemplateType = captureImageCommand[7];

        byte[] vRetData = null;
        if (iTimeOutInSeconds < 0 || iTimeOutInSeconds > 3600) {
            lastReturnCode = Setup.PARAM_ERROR;
            vRetData = null;
        } else {
            try {
                Setup.logInfo(TAG, "######### Calling vFlushJunkData ");
                // Resets finger position, template and result, then drains stale input, as
                // captureImage does.
                setAsyncFingerPosition((byte) 0);
                templateBuffer = new ByteBuffer();
                lastReturnCode = Setup.FAILURE;
                flushJunkData();
                Setup.logInfo(TAG, "######### Called vFlushJunkData Sleep");
                SystemClock.sleep(350L);
                Setup.logInfo(TAG, "######### Called vFlushJunkData Sleep OVER.");

                if (bAsynchronousEvent) {
                    captureImageCommand[9] = 1;
                } else {
                    captureImageCommand[9] = 0;
                }

                if(iTimeOutInSeconds > 0){
                    captureImageCommand[5] = (byte) (iTimeOutInSeconds & 0xFF);
                    captureImageCommand[6] = (byte) (iTimeOutInSeconds >> 8 & 0xFF);
                }else{
                    captureImageCommand[5] = 0;
                    captureImageCommand[6] = 0;
                }

                // Any other format, WSQ or null included, is refused with Setup.PARAM_ERROR before
                // the command is written.
                if (eImageDataFormat == ImageData.COMPRESSED) {
                    captureImageCommand[8] = 60;
                } else {
                    if (eImageDataFormat != ImageData.UNCOMPRESSED) {
                        lastReturnCode = Setup.PARAM_ERROR;
                        return null;
                    }
                    captureImageCommand[8] = 44;
                }

                outputStream.flush();
                bufferedInputStream.skip(bufferedInputStream.available());
                outputStream.write(captureImageCommand);
                Setup.logDebug(TAG, "Capture Image Cmd: " + HexString.bufferToHex(captureImageCommand));

                // Synchronous mode, polling every 100 ms for the first reply.
                if(bAsynchronousEvent == false){
                    Setup.logDebug(TAG, "NON Asynchronous Execution......!");
                    SystemClock.sleep(100);
                    int instdataLen;
                    boolean blTimerStarted;
                    Setup.logDebug(TAG, "Sync inputstream available 1 : " + bufferedInputStream.available());

                    if (iTimeOutInSeconds == 0) {
                        blTimerStarted = false;
                        Setup.logDebug(TAG,"Sync Waiting for input has been canceled due to infinite time Timer Not Started");
                    }else {
                        Fps.timerExpired = false;
                        blTimerStarted = true;
                        this.startTimeoutTimer(Fps.BASE_TIMEOUT_MS+(iTimeOutInSeconds*1000),"Sync Tot i/p Wait");
                    }

                    do {
                        instdataLen = bufferedInputStream.available();
                        if (blTimerStarted && Fps.timerExpired) {
                            cancelTimer();
                            Setup.logError(TAG,"Sync No Input data recived for long duration");
                            lastReturnCode = Fps.INCONSISTENT_DATA;
                            return null;
                        }
                        SystemClock.sleep(100);
                        Setup.logDebug(TAG,"Sync Waiting for input");
                    } while (instdataLen == 0);

                    if (blTimerStarted) {
                        cancelTimer();
                    }

                    // 8-byte header for UNCOMPRESSED, 6 bytes otherwise.
                    if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                        vResponseData = new byte[8];
                    }

                    bufferedInputStream.read(vResponseData);
                    bbReceivedData.appendBytes(vResponseData);
                    Setup.logDebug(TAG,"Sync response data: "+ HexString.bufferToHex(vResponseData));

                    if (vResponseData[3] != -128) {
                        if (vResponseData[3] == 96) {
                            lastReturnCode = Setup.PACKET_ERROR;
                            return null;
                        }
                        // For status 64 the byte at index 6 is decoded only when more bytes are
                        // already available after the header; otherwise the result is
                        // Setup.FAILURE.
                        if (vResponseData[3] == 64) {
                            ByteBuffer bb = new ByteBuffer();
                            bb.appendBytes(vResponseData);
                            if (bufferedInputStream.available() > 0) {
                                byte[] vData = new byte[bufferedInputStream.available()];
                                bufferedInputStream.read(vData);
                                bb.appendBytes(vData);

                                byte[] vErrData = bb.getBuffer();

                                Setup.logDebug(TAG,"Sync Complete Err Response data: " + HexString.bufferToHex(vErrData));

                                if (vErrData.length < 7) {
                                    lastReturnCode = Setup.FAILURE;
                                } else {
                                    lastReturnCode = decodeReturnCode(vErrData[6]);
                                }
                                return null;
                            }
                            lastReturnCode = Setup.FAILURE;
                            return null;
                        }
                        lastReturnCode = Setup.FAILURE;
                        return null;
                    }
                    Setup.logDebug(TAG, "Sync Response 80 Verified");

                    int iRespDataLen;

                    // Same length rule as captureImage: 16 bits from indices 4 and 5, or 32 bits
                    // from indices 4..7 for UNCOMPRESSED.
                    if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                        Setup.logDebug(TAG, "Sync Doing UN-Compressed");
                        int iRespDataLenX = vResponseData[4] & 255;
                        int iRespDataLenY = vResponseData[5] & 255;
                        int iRespDataLenZ = vResponseData[6] & 255;
                        iRespDataLen = (vResponseData[7] & 255) * 256 * 256 * 256 + iRespDataLenZ * 256 * 256 + iRespDataLenY * 256 + iRespDataLenX;
                    } else {
                        Setup.logDebug(TAG, ">>>>>>>>>>>>>>>>>>>> Doing Compressed");
                        int iRespDataLenX = vResponseData[4] & 255;
                        iRespDataLen = (vResponseData[5] & 255) * 256 + iRespDataLenX;
                    }

                    Setup.logDebug(TAG, "Calculated rev: " + iRespDataLen);
                    ++iRespDataLen;
                    // iTot is the announced length plus 2, so L + 1 payload bytes remain after
                    // trimming the header and one byte.
                    int iTot = iRespDataLen + 1;
                    Fps.timerExpired = false;

                    this.startTimeoutTimer(3000, "Tmp&Img Data");
                    boolean blSilenceTimerStarted = true;
                    int iTempTot = 0;

                    while (iTempTot != iTot) {
                        if (iTempTot > iTot) {
                            lastReturnCode = Fps.INCONSISTENT_DATA;
                            Setup.logError(TAG,"=== Sync EXCESS INCONSISTENT DATA at Temp and Img Data");
                            Setup.logError(TAG,"=== Sync Expected Data: " + iTot + ", Received Data so far: " + iTempTot);
                            return null;
                        }
                        SystemClock.sleep(25);
                        instdataLen = bufferedInputStream.available();
                        Setup.logDebug(TAG,">>>> >>> >> > Sync inputstream data available 2 inst : " + instdataLen);
                        if (Fps.timerExpired) {
                            cancelTimer();
                            lastReturnCode = Fps.INCONSISTENT_DATA;
                            Setup.logError(TAG,"=== Sync INCONSISTENT DATA at Temp and Img Data");
                            Setup.logError(TAG,"=== Sync Expected Data: " + iTot + ", Received Data so far: " + iTempTot);
                            return null;
                        }
                        if (instdataLen > 8192) {
                            instdataLen = 8192;
                        }
                        if (instdataLen == 0) {
                            if (blSilenceTimerStarted == false) {
                                Fps.timerExpired = false;
                                this.startTimeoutTimer(3000, "Temp&Img Sync Data");
                                blSilenceTimerStarted = true;
                            }
                            continue;
                        }
                        this.cancelTimer();
                        Fps.timerExpired = false;
                        blSilenceTimerStarted = false;
                        byte[] vRecData = new byte[8192];
                        int iReadLen = bufferedInputStream.read(vRecData);
                        if (iReadLen < 8192) {
                            Setup.logDebug(TAG,"<<><<>><>> Sync TO BE READ : 8192, but now : " + iReadLen);
                            instdataLen = iReadLen;
                        }

                        iTempTot += instdataLen;
                        if (instdataLen > 10) {
                            Setup.logDebug(TAG,">>> >> > Sync Data Read : " + HexString.bufferToHex(vRecData, 0, 10));
                        } else {
                            Setup.logDebug(TAG,">>> >> > Sync Data Read : " + HexString.bufferToHex(vRecData, 0, instdataLen));
                        }
                        Setup.logDebug(TAG," Sync rev: " + iTot + " X: " + iReadLen + ", read1: " + iTempTot + ", readnow: " + instdataLen);
                        bbReceivedData.appendBytes(vRecData, instdataLen);
                        Setup.logDebug(TAG,">>> >> > Sync Curr Buff Len ! : " + bbReceivedData.length());
                    }

                    // The whole reply, which is trimmed by header size plus one.
                    byte[] vTotalData = bbReceivedData.getBuffer();
                    int iTrimLen;
                    int iHeaderLen;
                    if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                        iTrimLen = 9;
                        iHeaderLen = 8;
                    } else {
                        iTrimLen = 7;
                        iHeaderLen = 6;
                    }

                    byte[] vPayloadData = new byte[vTotalData.length - iTrimLen];
                    Setup.logDebug(TAG, "Sync Total data Len: " + vTotalData.length);
                    Setup.logDebug(TAG, "Sync Image data Len: " + vPayloadData.length);
                    Setup.logDebug(TAG, "\nSync Tot Image data: " + HexString.bufferToHex(vTotalData, 0, 70));
                    System.arraycopy(vTotalData, iHeaderLen, vPayloadData, 0, vTotalData.length - iTrimLen);
                    Setup.logDebug(TAG, "Sync Resp data: " + HexString.bufferToHex(vPayloadData, 0, 70));
                    // Uncompressed payload, parsed as in captureImage: template length at bytes 1
                    // and 2, the marker after the template, the 32-bit image length three bytes
                    // past the marker and the image seven bytes past it.
                    if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                        Setup.logDebug(TAG, "Sync Doing UN-Compressed");
                        if (bTemplateType == vPayloadData[0]) {
                            Setup.logDebug(TAG,"Sync Template Verified: " + vPayloadData[0]);
                        } else {
                            Setup.logDebug(TAG,"Sync Template NOT Verified: " + vPayloadData[0]);
                        }

                        int iTempDataLen = (vPayloadData[1] & 255) + (vPayloadData[2] & 255) * 256;
                        Setup.logDebug(TAG,"Sync Template Length: " + iTempDataLen);
                        byte[] vTempData = new byte[iTempDataLen];
                        System.arraycopy(vPayloadData, 3, vTempData, 0, iTempDataLen);
                        templateBuffer = new ByteBuffer();
                        templateBuffer.appendBytes(vTempData);
                        Setup.logDebug(TAG,"Sync Template DATA:\n" + HexString.bufferToHex(vTempData));

                        int iOffF = iTempDataLen + 3;
                        Setup.logDebug(TAG, ">>>>> OFFSET: " + iOffF);
                        Setup.logDebug(TAG, "Sync Data at Offset: " + HexString.bufferToHex(vPayloadData, iOffF, 70));

                        if (vPayloadData[iOffF] == 61) {
                            Setup.logDebug(TAG, "Sync VERIFIED.........3d");
                        } else {
                            Setup.logDebug(TAG, "Sync NOT VERIFIED.........3d");
                        }

                        int iImageLenX = vPayloadData[iOffF + 3] & 255;
                        int iImageLen = (vPayloadData[iOffF + 4] & 255) * 256
                                + ((vPayloadData[iOffF + 5] & 255) * 256 * 256 + (vPayloadData[iOffF + 6] & 255) * 256 * 256 * 256) + iImageLenX;
                        Setup.logDebug(TAG,"Sync (Uncmp)Image Data Length: " + iImageLen);
                        vRetData = new byte[iImageLen];
                        iOffF += 3;
                        System.arraycopy(vPayloadData, iOffF + 4, vRetData, 0, iImageLen);
                        Setup.logDebug(TAG,"Sync Image DATA:\n" + HexString.bufferToHex(vRetData, 0, 70));
                        lastReturnCode = Setup.SUCCESS;
                        return vRetData;
                    }

                    Setup.logDebug(TAG, "Sync Doing Compressed");
                    if (bTemplateType == vPayloadData[0]) {
                        Setup.logDebug(TAG,"Sync Template Verified" + vPayloadData[0]);
                    } else {
                        Setup.logDebug(TAG,"Sync Template NOT Verified" + vPayloadData[0]);
                    }

                    int iTempDataLen = (vPayloadData[1] & 255) + (vPayloadData[2] & 255) * 256;
                    Setup.logDebug(TAG,"Sync Finger Template Length: " + iTempDataLen);
                    byte[] vTempData = new byte[iTempDataLen];
                    System.arraycopy(vPayloadData, 3, vTempData, 0, iTempDataLen);
                    templateBuffer = new ByteBuffer();
                    templateBuffer.appendBytes(vTempData);
                    Setup.logDebug(TAG,"Sync Finger Template DATA:\n" + HexString.bufferToHex(vTempData));

                    int iOffF = iTempDataLen + 3;
                    Setup.logDebug(TAG, ">>>>>Sync OFFSET: " + iOffF);
                    Setup.logDebug(TAG, "Sync Data at Offset: " + HexString.bufferToHex(vPayloadData, iOffF, 70));

                    if (vPayloadData[iOffF] == 61) {
                        Setup.logDebug(TAG, "Sync VERIFIED.........3d");
                    } else {
                        Setup.logDebug(TAG, "Sync NOT VERIFIED.........3d");
                    }

                    // 16-bit image length right after the marker and the image three bytes past
                    // the marker. The image is returned whole.
                    int iImageLenX = vPayloadData[iOffF + 1] & 255;
                    int iImageLen = (vPayloadData[iOffF + 2] & 255) * 256 + iImageLenX;
                    Setup.logDebug(TAG,"Sync Image Data(Cmp) Length: " + iImageLen);
                    vRetData = new byte[iImageLen];
                    iOffF += 3;
                    System.arraycopy(vPayloadData, iOffF, vRetData, 0, iImageLen);
                    Setup.logDebug(TAG,"Sync Image (Cmp) DATA:\n" + HexString.bufferToHex(vRetData, 0, 70));
                    lastReturnCode = Setup.SUCCESS;
                    return vRetData;
                }

                byte[] vAsyncData;
                if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                    vAsyncData = new byte[8];
                } else {
                    vAsyncData = new byte[6];
                }
                Setup.logDebug(TAG, "Asynchronous Execution......!");
                int iCount = 1;
                boolean blRecData = false;
                boolean blTimerStarted;

                if (iTimeOutInSeconds == 0) {
                    blTimerStarted = false;
                } else {
                    Fps.timerExpired = false;
                    this.startTimeoutTimer(Fps.BASE_TIMEOUT_MS + (iTimeOutInSeconds * 1000), "Async Data");
                    blTimerStarted = true;
                }

                // Asynchronous mode with 25 ms polling for progress events.
                while (true) {
                    SystemClock.sleep(25);
                    int instdataLen;
                    do {
                        instdataLen = bufferedInputStream.available();
                        if (blTimerStarted && Fps.timerExpired) {
                            cancelTimer();
                            lastReturnCode = Fps.INCONSISTENT_DATA;
                            Setup.logDebug(TAG,"INCONSISTENT DATA at Async Data");
                            return null;
                        }
                        SystemClock.sleep(25);
                        Setup.logDebug(TAG,"Waiting for async input");
                    } while (instdataLen == 0);

                    Setup.logDebug(TAG,"Available Data to read: " + instdataLen);
                    if (instdataLen > 0) {
                        byte[] vEventData = new byte[5];
                        int iNoRead = bufferedInputStream.read(vEventData);
                        Setup.logDebug(TAG,"Current read Data<" + iCount + ">: " + HexString.bufferToHex(vEventData));
                        iCount++;
                        // Byte 2 decides between the final packet and a progress event, as in the
                        // other asynchronous paths.
                        if (vEventData[2] != 0) {
                            blRecData = true;
                            System.arraycopy(vEventData, 0, vAsyncData, 0, iNoRead);
                            Setup.logDebug(TAG,">>> Async Data Complete....! minData: " + HexString.bufferToHex(vAsyncData));
                        } else {
                            this.setAsyncFingerPosition(vEventData[3]);
                        }

                        if (blRecData) {
                            if (blTimerStarted) {
                                this.cancelTimer();
                            }

                            // After a 25 ms pause the header is completed with 3 bytes for
                            // UNCOMPRESSED or 1 byte otherwise.
                            SystemClock.sleep(25);
                            int iCnt = bufferedInputStream.available();
                            Setup.logDebug(TAG,"inputstream available 1 : " + iCnt);
                            byte[] vLastData;
                            if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                                vLastData = new byte[3];
                            } else {
                                vLastData = new byte[1];
                            }
                            Setup.logDebug(TAG,"Available Data:>" + iCnt);
                            Setup.logDebug(TAG,"result: " + bufferedInputStream.read(vLastData) + ", data1Len: " + vLastData.length);
                            System.arraycopy(vLastData, 0, vAsyncData, 5, vLastData.length);
                            Setup.logDebug(TAG,"response data: " + HexString.bufferToHex(vAsyncData));
                            bbReceivedData.appendBytes(vAsyncData);

                            // The status is checked on the header before the body. Compressed
                            // errors read four more bytes and decode index 6.
                            if (vAsyncData[3] != -128) {
                                Setup.logError(TAG,"..... A ERROR IS PRESENT, STATUS NOT 0x80 .....");
                                if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                                    Setup.logError(TAG,"..... Un-Comp ERROR Data is, " + HexString.bufferToHex(vAsyncData));
                                    lastReturnCode = decodeReturnCode(vAsyncData[6]);
                                    return null;
                                }
                                byte[] vErrData = new byte[10];
                                byte[] vErrTail = new byte[4];
                                int result = bufferedInputStream.read(vErrTail);
                                System.arraycopy(vAsyncData, 0, vErrData, 0, vAsyncData.length);
                                System.arraycopy(vErrTail, 0, vErrData, vAsyncData.length, result);
                                Setup.logError(TAG,"..... Comp ERROR Data is, " + HexString.bufferToHex(vErrData));
                                lastReturnCode = decodeReturnCode(vErrData[6]);
                                return null;
                            }
                            Setup.logInfo(TAG,"..... 0x80 Received hence continue .....");

                            int iRespDataLen;
                            if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                                Setup.logDebug(TAG, "Doing UN-Compressed");
                                iRespDataLen = (vAsyncData[4] & 255) + ((vAsyncData[5] & 255) * 256
                                        + ((vAsyncData[6] & 255) * 256 * 256 + (vAsyncData[7] & 255) * 256 * 256 * 256));
                            } else {
                                Setup.logDebug(TAG,"Doing Compressed");
                                iRespDataLen = (vAsyncData[4] & 255) + (vAsyncData[5] & 255) * 256;
                            }

                            // Announced length plus 2 gives iTot, as in the synchronous path.
                            Setup.logInfo(TAG,"Starting Data Read - Calculated rev: " + iRespDataLen);
                            ++iRespDataLen;
                            int iTot = iRespDataLen + 1;
                            Setup.logDebug(TAG,"Calculated Total Expected Data(rev): " + iTot);
                            byte[] vRespData = new byte[iTot];

                            Fps.timerExpired = false;
                            this.startTimeoutTimer(3000, "Temp&Img Data");
                            boolean blSilenceTimerStarted = true;
                            int iTempTot = 0;

                            // This loop checks for overrun and expiry before polling and does not
                            // sleep between empty polls, so it calls available() repeatedly while
                            // the silence timer runs.
                            while (iTempTot != iTot) {
                                if (iTempTot > iTot) {
                                    lastReturnCode = Fps.INCONSISTENT_DATA;
                                    Setup.logError(TAG,"=== EXCESS INCONSISTENT DATA at Temp and Img Data");
                                    Setup.logError(TAG,"=== Expected Data: " + iTot + ", Received Data so far: " + iTempTot);
                                    return null;
                                }
                                if (Fps.timerExpired) {
                                    cancelTimer();
                                    lastReturnCode = Fps.INCONSISTENT_DATA;
                                    Setup.logError(TAG,"=== INCONSISTENT DATA at Temp and Img Data");
                                    Setup.logError(TAG,"=== Expected Data: " + iTot + ", Received Data so far: " + iTempTot);
                                    return null;
                                }
                                instdataLen = bufferedInputStream.available();
                                Setup.logDebug(TAG,">>>> >> > inst data available 2 ! : " + instdataLen);
                                // The buffer is sized to what is available; the value 1 only
                                // applies when nothing is available, and that case returns to the
                                // loop before any read.
                                int iSize = 1;
                                if (instdataLen > 0) {
                                    iSize = instdataLen;
                                }

                                if (instdataLen == 0) {
                                    if (blSilenceTimerStarted == false) {
                                        Fps.timerExpired = false;
                                        this.startTimeoutTimer(3000, "Tmp&Img Data");
                                        blSilenceTimerStarted = true;
                                    }
                                    continue;
                                }
                                byte[] vRecData = new byte[iSize];
                                int iReadLen = bufferedInputStream.read(vRecData);
                                // Only positive reads are counted. Each one cancels the silence
                                // timer, and reaching or passing iTot ends the loop, so bytes
                                // beyond iTot are kept rather than reported.
                                if (iReadLen > 0) {
                                    bbReceivedData.appendBytes(vRecData, iReadLen);
                                    iTempTot += iReadLen;
                                    Setup.logDebug(TAG,"x: " + iReadLen+", read1: " + iTempTot + ", Data Read : " + HexString.bufferToHex(vRecData));
                                    this.cancelTimer();
                                    if (iTempTot >= iTot) {
                                        break;
                                    }
                                }

                                // Runs after every non-empty poll, including a read that returned
                                // 0 or -1, so the next empty poll starts a fresh 3-second timer.
                                Fps.timerExpired = false;
                                blSilenceTimerStarted = false;
                            }
                            // Cancels the last silence timer when the loop ended through the
                            // break. A second cancel does nothing visible because cancelTimer
                            // swallows the exception from a null timer.
                            this.cancelTimer();

                            byte[] vTotalData = bbReceivedData.getBuffer();
                            int iTrimLen;
                            int iHeaderLen;
                            if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                                iTrimLen = 9;
                                iHeaderLen = 8;
                            } else {
                                iTrimLen = 7;
                                iHeaderLen = 6;
                            }

                            byte[] vPayloadData = new byte[vTotalData.length - iTrimLen];
                            Setup.logDebug(TAG, "Total data Len: " + vTotalData.length);
                            Setup.logDebug(TAG, "Image data Len: " + vPayloadData.length);
                            Setup.logDebug(TAG, "\nTot Image data: " + HexString.bufferToHex(vTotalData, 0, 200));
                            System.arraycopy(vTotalData, iHeaderLen, vPayloadData, 0, vTotalData.length - iTrimLen);
                            Setup.logDebug(TAG,"Resp data: " + HexString.bufferToHex(vPayloadData, 0, 200));
                            if (eImageDataFormat == ImageData.UNCOMPRESSED) {
                                Setup.logDebug(TAG,"Doing UN-Compressed");
                                if (bTemplateType == vPayloadData[0]) {
                                    Setup.logDebug(TAG,"Template Verified: " + vPayloadData[0]);
                                } else {
                                    Setup.logDebug(TAG,"Template NOT Verified: " + vPayloadData[0]);
                                }

                                int iTempDataLen = (vPayloadData[1] & 255) + (vPayloadData[2] & 255) * 256;
                                Setup.logDebug(TAG,"Template Length: " + iTempDataLen);
                                byte[] vTempData = new byte[iTempDataLen];
                                System.arraycopy(vPayloadData, 3, vTempData, 0, iTempDataLen);
                                templateBuffer = new ByteBuffer();
                                templateBuffer.appendBytes(vTempData);
                                Setup.logDebug(TAG,"Template DATA:\n" + HexString.bufferToHex(vTempData));

                                int iOffF = iTempDataLen + 3;
                                Setup.logDebug(TAG,">>>>>OFFSET: " + iOffF);
                                Setup.logDebug(TAG,"Data at Offset: " + HexString.bufferToHex(vPayloadData, iOffF, 200));

                                if (vPayloadData[iOffF] == 61) {
                                    Setup.logDebug(TAG,"VERIFIED.........3d");
                                } else {
                                    Setup.logDebug(TAG,"NOT VERIFIED.........3d");
                                }

                                int iImageLenX = vPayloadData[iOffF + 3] & 255;
                                int iImageLen = (vPayloadData[iOffF + 4] & 255) * 256
                                        + ((vPayloadData[iOffF + 5] & 255) * 256 * 256 + (vPayloadData[iOffF + 6] & 255) * 256 * 256 * 256)
                                        + iImageLenX;
                                Setup.logDebug(TAG,"Uncmp Image Length: " + iImageLen);
                                vRetData = new byte[iImageLen];
                                iOffF += 3;
                                System.arraycopy(vPayloadData, iOffF + 4, vRetData, 0, iImageLen);
                                Setup.logDebug(TAG,"Uncmp Image DATA:\n" + HexString.bufferToHex(vRetData, 0, 200));
                                lastReturnCode = Setup.SUCCESS;
                                return vRetData;
                            }

                            Setup.logDebug(TAG,"Doing Compressed");
                            if (bTemplateType == vPayloadData[0]) {
                                Setup.logDebug(TAG,"Template Verified" + vPayloadData[0]);
                            } else {
                                Setup.logDebug(TAG,"Template NOT Verified" + vPayloadData[0]);
                            }

                            int iTempDataLen = (vPayloadData[1] & 255) + (vPayloadData[2] & 255) * 256;
                            Setup.logDebug(TAG,"Template Length: " + iTempDataLen);
                            byte[] vTempData = new byte[iTempDataLen];
                            System.arraycopy(vPayloadData, 3, vTempData, 0, iTempDataLen);
                            templateBuffer = new ByteBuffer();
                            templateBuffer.appendBytes(vTempData);
                            Setup.logDebug(TAG,"Template DATA:\n" + HexString.bufferToHex(vTempData));

                            int iOffF = iTempDataLen + 3;
                            Setup.logDebug(TAG,">>>>>OFFSET: " + iOffF);
                            Setup.logDebug(TAG,"Data at Offset: " + HexString.bufferToHex(vPayloadData, iOffF, 700));

                            if (vPayloadData[iOffF] == 61) {
                                Setup.logDebug(TAG,"VERIFIED.........3d");
                            } else {
                                Setup.logDebug(TAG,"NOT VERIFIED.........3d");
                            }

                            int iImageLenX = vPayloadData[iOffF + 1] & 255;
                            int iImageLen = (vPayloadData[iOffF + 2] & 255) * 256 + iImageLenX;
                            Setup.logDebug(TAG,"Template Length: " + iImageLen);
                            vRetData = new byte[iImageLen];
                            iOffF += 3;
                            System.arraycopy(vPayloadData, iOffF, vRetData, 0, iImageLen);
                            Setup.logDebug(TAG,"Template DATA:\n" + HexString.bufferToHex(vRetData, 0, 700));
                            lastReturnCode = Setup.SUCCESS;
                            return vRetData;
                        }
                    }
                }
            } catch (Exception e) {
                Setup.logDebug(TAG,"Exception in Capture " + e);
                e.printStackTrace();
                lastReturnCode = Setup.FAILURE;
                vRetData = null;
            }
        }
        return vRetData;
    }

    /**
     * Runs a device-side verify against one template. The payload is timeout low and high byte,
     * count 1, async flag and the verify template code, followed by the length-prefixed template
     * from packTemplates; it is framed as command 10 and exchanged by runVerifyCommand. Returns
     * Setup.PARAM_ERROR for a bad timeout, otherwise runVerifyCommand's result, which is also
     * stored in lastReturnCode.
     */
    private int verifyTemplate(final int timeout, final boolean bAsynchronousEvent, final Template eMinutiaeType, final byte[] bTemplate, final OutputStream outputstream, final InputStream inputStream) {
        int verifystatus = Setup.PARAM_ERROR;
        switch (eMinutiaeType) {
            case ISO_19794_02_FMC_COMPACT:{
                verifyTemplateCommand[4] = ISO_FMC_COMPACT_CODE;
                break;
            }
            case PK_COMP_V2:{
                verifyTemplateCommand[4] = PK_COMP_V2_CODE;
                break;
            }
            case PK_MAT: {
                verifyTemplateCommand[4] = PK_MAT_CODE;
                break;
            }
            case ANSI:{
                verifyTemplateCommand[4] = ANSI_CODE;
                break;
            }
            case ISO_19794_02_FMC_NORMAL: {
                verifyTemplateCommand[4] = ISO_FMC_NORMAL_CODE;
                break;
            }
            case ISO_19794_02_FMR: {
                verifyTemplateCommand[4] = ISO_FMR_CODE;
                break;
            }
            case MINEX_A:{
                verifyTemplateCommand[4] = MINEX_A_CODE;
                break;
            }
            case PK_MAT_NORM:{
                verifyTemplateCommand[4] = PK_MAT_NORM_CODE;
                break;
            }
            case PK_COMP_NORM:{
                verifyTemplateCommand[4] = PK_COMP_NORM_CODE;
                break;
            }
            default: {
                lastReturnCode = Setup.PARAM_ERROR;
                return verifystatus;
            }
        }
        // Read back from the static scratch byte just written; it holds the verify code chosen by
        // the switch.
        final byte bTemplateType = verifyTemplateCommand[4];
        byte bAsyncCode = 0;

        if (bAsynchronousEvent) {
            bAsyncCode = 1;
        } else {
            bAsyncCode = 0;
        }

        // A one-element array, so the single template goes through the same packTemplates path as
        // verifyMany's list.
        final byte bNoOfTemplate = 1;
        byte[][] bTemplates = new byte[bNoOfTemplate][];

        // A timeout outside 0..3600 stores and returns Setup.PARAM_ERROR without contacting the
        // device.
        if (timeout < 0 || timeout > 3600) {
            lastReturnCode = Setup.PARAM_ERROR;
        } else {

            // Example: timeout 30, sync, ANSI and a 250-byte template give payload bytes 30, 0, 1,
            // 0, 65, then two length bytes and the template, 257 bytes in all, framed to 263.
            ByteBuffer cmdPayload = new ByteBuffer();
            bTemplates[0] = bTemplate;
            cmdPayload.appendByte((byte) (timeout & 0xff));         // Timeout Lsb
            cmdPayload.appendByte((byte) (timeout >> 8 & 0xff));    // Timeout Msb
            cmdPayload.appendByte(bNoOfTemplate);                     // No of Templates
            cmdPayload.appendByte(bAsyncCode);                      // Async
            cmdPayload.appendByte(bTemplateType);                       // Template type
            cmdPayload.appendBytes(packTemplates(bTemplates));

            // Framed as command 10, the same code verifyMany uses; only the payload's count and
            // templates differ.
            final byte[] verifytemplatecommand = frameCommand((byte) 10, cmdPayload.getBuffer());
            Setup.logDebug(TAG, "iVerifyTemplate1 Command : " + HexString.bufferToHex(verifytemplatecommand));

            lastReturnCode = runVerifyCommand(bAsynchronousEvent, verifytemplatecommand, timeout, outputstream, inputStream);
            verifystatus = lastReturnCode;
        }

        return verifystatus;
    }

    /**
     * Sends up to ten templates in one command-10 frame and lets the device report which one
     * matched. A count outside 1..10, a count different from searchTemplates.length, or a bad
     * timeout returns Setup.PARAM_ERROR without storing it in lastReturnCode. A null
     * searchTemplates throws NullPointerException to the caller, since nothing here catches it.
     */
    private int verifyMany(final int iNoOfTemplates, final int timeout, final boolean bAsynchronousEvent, final Template eMinutiaeType, final byte[][] searchTemplates, final OutputStream outputstream, final InputStream inputStream) {
        Setup.logDebug(TAG, "Verify Many....!");
        switch (eMinutiaeType) {
            case ISO_19794_02_FMC_COMPACT:{
                verifyManyCommand[1] = ISO_FMC_COMPACT_CODE;
                break;
            }
            case PK_COMP_V2:{
                verifyManyCommand[1] = PK_COMP_V2_CODE;
                break;
            }
            case PK_MAT: {
                verifyManyCommand[1] = PK_MAT_CODE;
                break;
            }
            case ANSI:{
                verifyManyCommand[1] = ANSI_CODE;
                break;
            }
            case ISO_19794_02_FMC_NORMAL: {
                verifyManyCommand[1] = ISO_FMC_NORMAL_CODE;
                break;
            }
            case ISO_19794_02_FMR: {
                verifyManyCommand[1] = ISO_FMR_CODE;
                break;
            }
            case MINEX_A:{
                verifyManyCommand[1] = MINEX_A_CODE;
                break;
            }
            case PK_MAT_NORM:{
                verifyManyCommand[1] = PK_MAT_NORM_CODE;
                break;
            }
            case PK_COMP_NORM:{
                verifyManyCommand[1] = PK_COMP_NORM_CODE;
                break;
            }
            default: {
                lastReturnCode = Setup.PARAM_ERROR;
                return Setup.PARAM_ERROR;
            }
        }
        final byte bTemplateType = verifyManyCommand[1];
        int verifystatus;

        if (timeout >= 0 && timeout <= 3600) {
            // The count byte keeps only the low 8 bits, which the 1..10 range check makes exact.
            if (iNoOfTemplates > 0 && iNoOfTemplates <= 10) {
                final byte bNoOfTemplate = (byte) (iNoOfTemplates & 0xff);
                // The count must equal the number of arrays supplied; for example 3 with four
                // arrays is refused before any framing.
                if (iNoOfTemplates != searchTemplates.length) {
                    verifystatus = Setup.PARAM_ERROR;
                } else {
                    ByteBuffer cmdPayload = new ByteBuffer();
                    Setup.logDebug(TAG, "No of templates: " + searchTemplates.length);
                    byte bAsyncCode = 0;
                    if (bAsynchronousEvent) {
                        bAsyncCode = 1;
                    }
                    cmdPayload.appendByte((byte) (timeout & 0xff));         // Timeout Lsb
                    cmdPayload.appendByte((byte) (timeout >> 8 & 0xff));    // Timeout Msb
                    cmdPayload.appendByte(bNoOfTemplate);                   // No of Templates
                    cmdPayload.appendByte(bAsyncCode);                      // Async
                    cmdPayload.appendByte(bTemplateType);                       // Template type
                    cmdPayload.appendBytes(packTemplates(searchTemplates));

                    final byte[] verifymanycommand = frameCommand((byte) 10, cmdPayload.getBuffer());
                    Setup.logDebug(TAG, "iVerifyMany Command: " + HexString.bufferToHex(verifymanycommand));

                    verifystatus = runVerifyCommand(bAsynchronousEvent, verifymanycommand, timeout, outputstream, inputStream);
                    // lastReturnCode keeps runVerifyCommand's value, so it reads Setup.SUCCESS
                    // where the return value below becomes 0.
                    lastReturnCode = verifystatus;
                    // a single matching template is reported as index 0
                    if (verifystatus == Setup.SUCCESS) {
                        verifystatus = 0;
                    }
                }
            } else {
                verifystatus = Setup.PARAM_ERROR;
            }
        } else {
            verifystatus = Setup.PARAM_ERROR;
        }

        return verifystatus;
    }

    /**
     * Asks the device to compare cmpTemplate with the search templates using command 11. Its
     * payload has no timeout or async bytes: count, template code, the packed comparison template,
     * then the packed search templates. It returns 0 on Setup.SUCCESS and runVerifyCommand's value
     * otherwise, with a count outside 1..10 giving Setup.PARAM_ERROR.
     */
    private int verifyMatch(final int iNoOfTemplates, final Template eMinutiaeType, final byte[] cmpTemplate, final byte[][] searchTemplates, final OutputStream outputstream, final InputStream inputStream) {
        int verifystatus = 0;
        Setup.logDebug(TAG, "Verify Match....!");
        switch (eMinutiaeType) {
            case ISO_19794_02_FMC_COMPACT:{
                verifyManyCommand[1] = ISO_FMC_COMPACT_CODE;
                break;
            }
            case PK_COMP_V2:{
                verifyManyCommand[1] = PK_COMP_V2_CODE;
                break;
            }
            case PK_MAT: {
                verifyManyCommand[1] = PK_MAT_CODE;
                break;
            }
            case ANSI:{
                verifyManyCommand[1] = ANSI_CODE;
                break;
            }
            case ISO_19794_02_FMC_NORMAL: {
                verifyManyCommand[1] = ISO_FMC_NORMAL_CODE;
                break;
            }
            case ISO_19794_02_FMR: {
                verifyManyCommand[1] = ISO_FMR_CODE;
                break;
            }
            case MINEX_A:{
                verifyManyCommand[1] = MINEX_A_CODE;
                break;
            }
            case PK_MAT_NORM:{
                verifyManyCommand[1] = PK_MAT_NORM_CODE;
                break;
            }
            case PK_COMP_NORM:{
                verifyManyCommand[1] = PK_COMP_NORM_CODE;
                break;
            }
            default: {
                lastReturnCode = Setup.PARAM_ERROR;
                return Setup.PARAM_ERROR;
            }
        }
        // Read back from the scratch byte the switch just wrote.
        final byte bTemplateType = verifyManyCommand[1];

        if (iNoOfTemplates > 0 && iNoOfTemplates <= 10) {
            ByteBuffer cmdPayload = new ByteBuffer();
            Setup.logDebug(TAG, "No of templates: " + searchTemplates.length);
            // Example: three PK_MAT search templates give payload bytes 3 and 2, then the
            // comparison template with its two length bytes, then each search template with its
            // own.
            cmdPayload.appendByte((byte) (iNoOfTemplates & 0xff));  // No of Templates
            cmdPayload.appendByte(bTemplateType);                       // Template type
            cmdPayload.appendBytes(packTemplates(new byte[][] { cmpTemplate }));
            cmdPayload.appendBytes(packTemplates(searchTemplates));

            final byte[] verifymatchcommand = frameCommand((byte) 11, cmdPayload.getBuffer());
            Setup.logDebug(TAG, ">VerifyMatch Command: " + HexString.bufferToHex(verifymatchcommand));

            // Always synchronous with timeout 0, so the first reply is awaited without a host
            // deadline; the silence timer still bounds the body.
            int result = runVerifyCommand(false, verifymatchcommand, 0, outputstream, inputStream);
            lastReturnCode = result;
            // A result of Setup.SUCCESS leaves verifystatus at its initial 0; an error code, or an
            // index from a reply body, is returned as is.
            if (result != Setup.SUCCESS) {
                verifystatus = result;
            }
        } else {
            lastReturnCode = Setup.PARAM_ERROR;
            verifystatus = Setup.PARAM_ERROR;
        }

        return verifystatus;
    }

    /**
     * Reads the serial number with a short fixed command and a single read of the reply. A -128
     * status yields the text; any other status yields Setup.FAILURE and null, and no reply within
     * the deadline gives Setup.NO_RESPONSE.
     */
    private String readSerialNumber(final OutputStream outputStream, final InputStream inputStream) {
        String sRetSerialNumber = null;
        byte[] vRecData = new byte[70];
        // The command has frameCommand's layout for code 13 with no data: indices 3 and 4 stay 0
        // as an empty length, and index 5 holds the end mark 4.
        byte[] vSerialNumberCommand = new byte[6];
        vSerialNumberCommand[0] = -118;
        vSerialNumberCommand[1] = -111;
        vSerialNumberCommand[2] = 13;
        vSerialNumberCommand[5] = 4;
        try {

            // Drains stale input first; unlike the capture and verify routines there is no extra
            // 350 ms pause afterwards.
            flushJunkData();

            outputStream.flush();
            inputStream.skip(inputStream.available());
            outputStream.write(vSerialNumberCommand);
            Fps.timerExpired = false;
            int dataLen = 0;
            // A fixed 500 ms pause after writing, then a 3-second timer bounds the wait for the
            // first byte, polled every 100 ms. No silence timer follows because the reply is taken
            // in one read of up to 70 bytes.
            SystemClock.sleep(500);
            this.startTimeoutTimer(3000, "Serial No");
            Setup.logDebug(TAG,"Response Length : " + inputStream.available());
            while (true) {
                if (Fps.timerExpired) {
                    cancelTimer();
                    lastReturnCode = Setup.NO_RESPONSE;
                    return null;
                }

                SystemClock.sleep(100);
                dataLen = inputStream.available();

                if (dataLen <= 0) {
                    continue;
                }

                cancelTimer();
                break;
            }
            inputStream.read(vRecData);
            Setup.logDebug(TAG,"The received Data is:\n" + HexString.bufferToHex(vRecData));
            // Index 3 is the status byte, with -128 meaning success as in the other replies.
            if (vRecData[3] == -128) {
                lastReturnCode = Setup.SUCCESS;
                // Only index 4 is used as the length, and the text starts at index 6: with 10 at
                // index 4, bytes 6..15 are taken. A length above 64 runs past the 70-byte buffer,
                // and the exception is caught as Setup.FAILURE.
                int iLen = vRecData[4] & 255;
                byte[] vSerialNo = new byte[iLen];
                System.arraycopy(vRecData, 6, vSerialNo, 0, iLen);
                Setup.logDebug(TAG,"Bytes Data is: " + HexString.bufferToHex(vSerialNo));
                // new String(byte[]) decodes with the platform's default charset.
                sRetSerialNumber = new String(vSerialNo);
                Setup.logDebug(TAG,"Serial No is: " + sRetSerialNumber);
            } else {
                lastReturnCode = Setup.FAILURE;
            }
        } catch (Exception e) {
            e.printStackTrace();
            lastReturnCode = Setup.FAILURE;
        }

        return sRetSerialNumber;
    }

    /**
     * Concatenates templates, each preceded by a two-byte length built from Integer.toHexString,
     * which has no leading zeros (250 becomes "fa"). A two-byte result from hexToBuffer is written
     * in reverse order, a one-byte result is followed by 0, and any other result writes two zeros.
     * A null array or a null element raises an exception that is caught, and the method returns
     * null.
     */
    private static byte[] packTemplates(byte[][] bInputTemplate) {


        byte[] vRetData;
        try {
            int iLen = 0;
            byte[] vLenData = null;
            ByteBuffer bb = new ByteBuffer();
            for (int i = 0; i < bInputTemplate.length; i++) {
                iLen = bInputTemplate[i].length;
                vLenData = HexString.hexToBuffer(Integer.toHexString(iLen));
                Setup.logDebug(TAG, " i:" + (i + 1) + "Len: " + iLen + ", LenHex: " + HexString.bufferToHex(vLenData));

                // each template is prefixed by its length, low byte first
                if (vLenData.length == 2) {
                    bb.appendByte(vLenData[1]);
                    bb.appendByte(vLenData[0]);
                } else if (vLenData.length == 1) {
                    bb.appendByte(vLenData[0]);
                    bb.appendByte((byte) 0);
                } else {
                    bb.appendByte((byte) 0);
                    bb.appendByte((byte) 0);
                }

                bb.appendBytes(bInputTemplate[i]);
            }

            vRetData = bb.getBuffer();
        } catch (Exception e) {
            e.printStackTrace();
            vRetData = null;
        }

        return vRetData;
    }

    /**
     * Sends a verify or match frame and interprets the reply. Like the capture routines it flushes
     * stale input, writes the frame, and waits for a 6-byte header, either directly or after
     * progress events. It then reads the announced length plus one byte under the 3-second silence
     * timer and classifies the reply by its status byte. The result is stored in lastReturnCode
     * and returned: Setup.PACKET_ERROR, a decoded error, Setup.SUCCESS, a match index,
     * INCONSISTENT_DATA on timeout or overrun, or Setup.FAILURE.
     */
    private int runVerifyCommand(final boolean bAsynchronousEvent, final byte[] vInputTemplate, final int iTimeOutInSeconds, final OutputStream outputStream, final InputStream inputStream) {
        Setup.logDebug(TAG,"<<<<< Verify ALL >>>>>");
        byte[] vHeaderData = new byte[6];
        ByteBuffer bb = new ByteBuffer();
        try {
            Setup.logInfo(TAG, "######### Calling vFlushJunkData ");
            // Resets finger position to NO_FINGER_DETECTED before the flush and the 350 ms pause,
            // as the capture routines do.
            setAsyncFingerPosition((byte) 0);
            flushJunkData();
            Setup.logInfo(TAG, "######### Called vFlushJunkData Sleep");
            SystemClock.sleep(350L);
            Setup.logInfo(TAG, "######### Called vFlushJunkData Sleep OVER.");
            outputStream.flush();
            inputStream.skip(inputStream.available());
            outputStream.write(vInputTemplate);
            Setup.logDebug(TAG,"Enroll Cmd: " + HexString.bufferToHex(vInputTemplate));
            byte[] vRespData = new byte[6];

            if (!bAsynchronousEvent) {
                Setup.logDebug(TAG,"NON Asynchronous Execution......!");
                // A 200 ms pause before polling, longer than the capture routines use.
                SystemClock.sleep(200);
                int dataLen;
                boolean blTimerStarted;
                Setup.logDebug(TAG,"Sync inputstream available 1 : " + inputStream.available());

                if(iTimeOutInSeconds == 0){
                    blTimerStarted = false;
                    Setup.logDebug(TAG,"Sync Waiting for input has been canceled due to infinite time Timer Not Started");
                }else{
                    Fps.timerExpired = false;
                    blTimerStarted = true;
                    this.startTimeoutTimer(Fps.BASE_TIMEOUT_MS+(iTimeOutInSeconds*1000),"Sync Tot i/p Wait");
                }

                do {
                    dataLen = inputStream.available();
                    if (blTimerStarted && Fps.timerExpired) {
                        cancelTimer();
                        Setup.logError(TAG,"Sync No Input data recived for long duration");
                        lastReturnCode = Fps.INCONSISTENT_DATA;
                        return lastReturnCode;
                    }

                    SystemClock.sleep(100);

                    Setup.logDebug(TAG,"Sync Waiting for input");
                } while (dataLen == 0);

                if (blTimerStarted) {
                    cancelTimer();
                }

                // Header index 3 is the status, and indices 4 and 5 give the body length low byte
                // first. Unlike the synchronous capture paths, the status is judged only after the
                // body has been read.
                int result = inputStream.read(vHeaderData);
                bb.appendBytes(vHeaderData);
                Setup.logDebug(TAG,"response data: " + HexString.bufferToHex(vHeaderData, 0, result));
                int iRespDataLenX = vHeaderData[4] & 255;
                int iRespDataLenY = vHeaderData[5] & 255;
                int iRespDataLen = iRespDataLenY * 256 + iRespDataLenX;
                // announced payload length plus one trailing byte
                int iTot = iRespDataLen + 1;
                Fps.timerExpired = false;
                this.startTimeoutTimer(3000, "Tmp&Img Data");
                int iTempTot = 0;
                boolean blSilenceTimerStarted = true;
                // Example: length bytes 1 and 0 give one body byte plus the trailing byte, so 2
                // bytes are read, and the match index lands at index 6.
                while (iTempTot != iTot) {
                    if (iTempTot > iTot) {
                        lastReturnCode = Fps.INCONSISTENT_DATA;
                        Setup.logError(TAG,"=== Sync EXCESS INCONSISTENT DATA at Temp and Img Data");
                        Setup.logError(TAG,"=== Sync Expected Data: " + iTot + ", Received Data so far: " + iTempTot);
                        return lastReturnCode;
                    }
                    SystemClock.sleep(100);
                    dataLen = inputStream.available();
                    Setup.logDebug(TAG,"Sync inputstream available 2 : " + dataLen);
                    if (Fps.timerExpired) {
                        cancelTimer();
                        lastReturnCode = Fps.INCONSISTENT_DATA;
                        Setup.logError(TAG,"=== Sync INCONSISTENT DATA at Temp and Img Data");
                        Setup.logError(TAG,"=== Sync Expected Data: " + iTot + ", Received Data so far: " + iTempTot);
                        return lastReturnCode;
                    }
                    if (dataLen > 8192) {
                        dataLen = 8192;
                    }
                    if (dataLen == 0) {
                        if (blSilenceTimerStarted == false) {
                            Fps.timerExpired = false;
                            this.startTimeoutTimer(3000, "Tmp&Img Sync Data");
                            blSilenceTimerStarted = true;
                        }
                        continue;
                    }
                    this.cancelTimer();
                    Fps.timerExpired = false;
                    blSilenceTimerStarted = false;
                    byte[] vRecData = new byte[8192];
                    int iReadLen = inputStream.read(vRecData);
                    if (iReadLen < 8192) {
                        Setup.logDebug(TAG,"<<><<>><>> Sync TO BE READ : 8192, but now : " + iReadLen);
                        dataLen = iReadLen;
                    }
                    iTempTot += dataLen;
                    if (dataLen > 10) {
                        Setup.logDebug(TAG,">>> >> > Sync Data Read : " + HexString.bufferToHex(vRecData, 0, 10));
                    } else {
                        Setup.logDebug(TAG,">>> >> > Sync Data Read : " + HexString.bufferToHex(vRecData, 0, dataLen));
                    }
                    Setup.logDebug(TAG," Sync rev: " + iTot + " X: " + iReadLen + ", read1: " + iTempTot + ", readnow: " + dataLen);
                    bb.appendBytes(vRecData, dataLen);
                    Setup.logDebug(TAG,">>> >> > Sync Curr Buff Len ! : " + bb.length());
                }

                byte[] vTotalData = bb.getBuffer();
                Setup.logDebug(TAG,"Sync Verify minutiae1 data: " + HexString.bufferToHex(vTotalData));
                // Status 96 is a packet error whatever the length.
                if (vTotalData[3] == 96) {
                    Setup.logDebug(TAG,"Sync Verify Invalid packet....!");
                    lastReturnCode = Setup.PACKET_ERROR;
                    return lastReturnCode;
                }

                // Status 64 with a body decodes the error byte at index 6; status 64 with an empty
                // body falls through to Setup.FAILURE.
                if (vTotalData[3] == 64 && iRespDataLen > 0) {
                    Setup.logError(TAG,"Error occoured");
                    byte errorIndex = vTotalData[6];
                    Setup.logError(TAG,"Error index is: " + errorIndex);
                    lastReturnCode = decodeReturnCode(vTotalData[6]);
                    return lastReturnCode;
                }

                // Status -128 with an empty body is a match without an index, reported as
                // Setup.SUCCESS.
                if (iRespDataLen == 0 && vTotalData[3] == -128) {
                    Setup.logDebug(TAG,"Only one template given and it matched");
                    lastReturnCode = Setup.SUCCESS;
                    return lastReturnCode;
                }
                if (vTotalData[3] == -128 && iRespDataLen > 0) {
                    Setup.logDebug(TAG,"More than one template given \niRespDataLen: " + iRespDataLen);
                    // The byte is signed, so indices 0..127 come back unchanged and
                    // 128..255 come back negative.
                    int matchedIndex = vTotalData[6];
                    Setup.logDebug(TAG,"Matched index is: " + matchedIndex);
                    lastReturnCode = matchedIndex;
                    return lastReturnCode;
                }
                Setup.logError(TAG,"Unknown Occourance iRespDataLen:" + iRespDataLen);
                lastReturnCode = Setup.FAILURE;
                return lastReturnCode;
            }

            // Asynchronous mode: progress packets update asyncFingerPosition until a packet with a
            // non-zero byte 2 starts the final reply. That reply is then completed, read and
            // classified exactly as in the synchronous branch.
            Setup.logDebug(TAG,"Asynchronous Execution......!");
            int iCount = 1;
            boolean blRecData = false;
            boolean blTimerStarted;

            if (iTimeOutInSeconds == 0) {
                blTimerStarted = false;
            } else {
                Fps.timerExpired = false;
                // Deadline for the event phase, 3 seconds past the device timeout; timeout 0
                // leaves it without one.
                this.startTimeoutTimer(Fps.BASE_TIMEOUT_MS + (iTimeOutInSeconds * 1000), "Async Verify");
                blTimerStarted = true;
            }

            while (true) {
                SystemClock.sleep(100);
                int instdataLen;
                do {
                    instdataLen = inputStream.available();
                    if (blTimerStarted && Fps.timerExpired) {
                        cancelTimer();
                        lastReturnCode = Fps.INCONSISTENT_DATA;
                        Setup.logDebug(TAG,"INCONSISTENT DATA at Async Data");
                        return lastReturnCode;
                    }

                    SystemClock.sleep(100);
                    Setup.logDebug(TAG,"Waiting for input");
                } while (instdataLen == 0);

                Setup.logDebug(TAG,"Available Data to read: " + instdataLen);
                if (instdataLen > 0) {
                    byte[] vEventData = new byte[5];
                    int iNoRead = inputStream.read(vEventData);
                    Setup.logDebug(TAG,"Current read Data<" + iCount + ">: " + HexString.bufferToHex(vEventData));
                    ++iCount;
                    if (vEventData[2] != 0) {
                        blRecData = true;
                        Setup.logDebug(TAG,"Async Data Complete....!");
                        System.arraycopy(vEventData, 0, vRespData, 0, iNoRead);
                    } else {
                        this.setAsyncFingerPosition(vEventData[3]);
                    }

                    if (blRecData) {
                        if (blTimerStarted) {
                            this.cancelTimer();
                        }

                        SystemClock.sleep(100);
                        Setup.logDebug(TAG,"Async inputstream available 1 : " + inputStream.available());
                        // One more byte completes the 6-byte header at index 5.
                        byte[] vLastData = new byte[1];
                        Setup.logDebug(TAG,"Async Available Data: " + 0);
                        inputStream.read(vLastData);
                        System.arraycopy(vLastData, 0, vRespData, 5, vLastData.length);
                        Setup.logDebug(TAG,"Async Response data: " + HexString.bufferToHex(vRespData));
                        bb.appendBytes(vRespData);
                        int iRespDataLenX = vRespData[4] & 255;
                        int iRespDataLenY = vRespData[5] & 255;
                        int iRespDataLen = iRespDataLenY * 256 + iRespDataLenX;
                        Setup.logDebug(TAG,"> Calculated rev: " + iRespDataLen + ", h: " + iRespDataLenY + ", l:" + iRespDataLenX);
                        int iTot = iRespDataLen + 1;
                        Setup.logDebug(TAG,"> Expected rev: " + iTot);
                        byte[] vRespData1 = new byte[iTot];
                        Fps.timerExpired = false;
                        this.startTimeoutTimer(3000, "Tmp&Img Data");
                        boolean blSilenceTimerStarted = true;
                        int iTempTot = 0;

                        while (iTempTot != iTot) {
                            if (iTempTot > iTot) {
                                lastReturnCode = Fps.INCONSISTENT_DATA;
                                Setup.logError(TAG,"=== EXCESS INCONSISTENT DATA at Temp and Img Data");
                                Setup.logError(TAG,"=== Expected Data: " + iTot + ", Received Data so far: " + iTempTot);
                                return lastReturnCode;
                            }
                            SystemClock.sleep(100);
                            instdataLen = inputStream.available();
                            Setup.logDebug(TAG,"X Async Verify inputstream available 2: " + instdataLen);
                            if (Fps.timerExpired) {
                                cancelTimer();
                                lastReturnCode = Fps.INCONSISTENT_DATA;
                                Setup.logError(TAG,"=== Async INCONSISTENT DATA at Temp and Img Data");
                                Setup.logError(TAG,"=== Async Expected Data: " + iTot + ", Received Data so far: " + iTempTot);
                                return lastReturnCode;
                            }

                            if (instdataLen > 8192) {
                                instdataLen = 8192;
                            }

                            if (instdataLen == 0) {
                                if (blSilenceTimerStarted == false) {
                                    Fps.timerExpired = false;
                                    this.startTimeoutTimer(3000, "Verify Temp");
                                    blSilenceTimerStarted = true;
                                }
                                continue;
                            }
                            this.cancelTimer();
                            Fps.timerExpired = false;
                            blSilenceTimerStarted = false;
                            byte[] vRecData = new byte[8192];
                            int iReadLen = inputStream.read(vRecData);
                            if (iReadLen < 8192) {
                                Setup.logDebug(TAG,"<<><<>><>> TO BE READ : 8192, but now : " + iReadLen);
                                instdataLen = iReadLen;
                            }
                            iTempTot += instdataLen;
                            if (instdataLen > 10) {
                                Setup.logDebug(TAG,">>> >> > Data Read : " + HexString.bufferToHex(vRecData, 0, 10));
                            } else {
                                Setup.logDebug(TAG,">>> >> > Data Read : " + HexString.bufferToHex(vRecData, 0, instdataLen));
                            }
                            Setup.logDebug(TAG," ! rev: " + iTot + " X: " + iReadLen + ", read1: " + iTempTot + ", readnow: " + instdataLen);
                            bb.appendBytes(vRecData, instdataLen);
                            Setup.logDebug(TAG,">>> >> > Verify Async Curr Buff Len : " + bb.length());
                        }

                        byte[] vTotalData = bb.getBuffer();
                        Setup.logDebug(TAG,"Real data: " + HexString.bufferToHex(vTotalData));
                        if (vTotalData[3] == 96) {
                            lastReturnCode = Setup.PACKET_ERROR;
                            return lastReturnCode;
                        }

                        if (vTotalData[3] == 64 && iRespDataLen > 0) {
                            Setup.logDebug(TAG,"Error occoured");
                            byte errorIndex = vTotalData[6];
                            Setup.logDebug(TAG,"Error index is: " + errorIndex);
                            lastReturnCode = decodeReturnCode(vTotalData[6]);
                            return lastReturnCode;
                        }

                        if (iRespDataLen == 0 && vTotalData[3] == -128) {
                            Setup.logDebug(TAG,"Only one template given and it matched");
                            lastReturnCode = Setup.SUCCESS;
                            return lastReturnCode;
                        }

                        if (vTotalData[3] == -128 && iRespDataLen > 0) {
                            Setup.logDebug(TAG,"More than one template given \niRespDataLen: " + iRespDataLen);
                            int matchedIndex = vTotalData[6];
                            Setup.logDebug(TAG,"Matched index is: " + matchedIndex);
                            lastReturnCode = matchedIndex;
                            return lastReturnCode;
                        }

                        Setup.logDebug(TAG,"Unknown Occourance iRespDataLen:" + iRespDataLen);
                        lastReturnCode = Setup.FAILURE;
                        return lastReturnCode;
                    }
                }
            }
        } catch (Exception e) {
            Setup.logDebug(TAG,"Exception in verify " + e);
            e.printStackTrace();
            // Stream errors end the exchange with Setup.FAILURE, which is also returned.
            lastReturnCode = Setup.FAILURE;
            return lastReturnCode;
        }
    }

    /**
     * Translates a progress-event status byte into a finger-guidance constant. -128 is FINGER_OK,
     * 64 is FINGER_POOR_QUALITY, and 0 to 8 map to the byte plus 30, from NO_FINGER_DETECTED to
     * AQUISITION_COMPLETE. Callers also pass 0 to reset the value before a new command.
     */
    private void setAsyncFingerPosition(final byte bCmdCode) {
        // Cleared first, so a byte with no case leaves 0, which is none of the finger-guidance
        // constants.
        asyncFingerPosition = 0;

        switch(bCmdCode){
            case -128:{
                asyncFingerPosition = Fps.FINGER_OK;
                Setup.logDebug(TAG,"setAsyncFingerPosition : FINGER_OK");
                break;
            }
            case 0:{
                asyncFingerPosition = Fps.NO_FINGER_DETECTED;
                Setup.logDebug(TAG,"setAsyncFingerPosition : NO_FINGER_DETECTED");
                break;
            }
            case 1:{
                asyncFingerPosition = Fps.MOVE_FINGER_UP;
                Setup.logDebug(TAG,"setAsyncFingerPosition : MOVE_FINGER_UP");
                break;
            }
            case 2:{
                asyncFingerPosition = Fps.MOVE_FINGER_DOWN;
                Setup.logDebug(TAG,"setAsyncFingerPosition : MOVE_FINGER_DOWN");
                break;
            }
            case 3:{
                asyncFingerPosition = Fps.MOVE_FINGER_LEFT;
                Setup.logDebug(TAG,"setAsyncFingerPosition : MOVE_FINGER_LEFT");
                break;
            }
            case 4:{
                asyncFingerPosition = Fps.MOVE_FINGER_RIGHT;
                Setup.logDebug(TAG,"setAsyncFingerPosition : MOVE_FINGER_RIGHT");
                break;
            }
            case 5:{
                asyncFingerPosition = Fps.PRESS_HARDER;
                Setup.logDebug(TAG,"setAsyncFingerPosition : PRESS_HARDER");
                break;
            }
            case 6:{
                asyncFingerPosition = Fps.FINGER_ON_SAME_PLACE;
                Setup.logDebug(TAG,"setAsyncFingerPosition : FINGER_ON_SAME_PLACE");
                break;
            }
            case 7:{
                asyncFingerPosition = Fps.REMOVE_FINGER;
                Setup.logDebug(TAG,"setAsyncFingerPosition : REMOVE_FINGER");
                break;
            }
            case 8:{
                asyncFingerPosition = Fps.AQUISITION_COMPLETE;
                Setup.logDebug(TAG,"setAsyncFingerPosition : AQUISITION_COMPLETE");
                break;
            }
            case 64:{
                asyncFingerPosition = Fps.FINGER_POOR_QUALITY;
                Setup.logDebug(TAG,"setAsyncFingerPosition : FINGER_POOR_QUALITY");
                break;
            }
            default:{
                break;
            }
        }
    }

    /**
     * Schedules a one-shot FpsTimeoutTask on a new Timer after time ms. The static timeoutTimer
     * reference is replaced, so cancel any running timer first, or its thread can no longer be
     * reached. Callers clear timerExpired before calling. Exceptions are ignored, and the wait
     * then runs with no deadline.
     */
    private void startTimeoutTimer(final long time, final String timerName) {
        // The Timer goes into the static field while the task goes into an instance field, so
        // cancelTimer on any instance stops whichever timer was started last.
        try {
            timeoutTimer = new Timer();
            timeoutTask = this.createTimeoutTask();
            Fps.timeoutMillis = time;
            Setup.logInfo(TAG," ### <<<<< <<<< " + timerName + " Timer Started " + Fps.timeoutMillis + " >>>> >>>>>");
            timeoutTimer.schedule(timeoutTask, time);
        } catch (Exception ex) {

        }
    }

    /**
     * Creates the task scheduled as the deadline and hands it this instance.
     */
    private TimerTask createTimeoutTask() {
        return new FpsTimeoutTask(this);
    }

    /**
     * Stops the current deadline and drops both references. With no timer running, timeoutTimer is
     * null and the resulting exception is swallowed, so extra calls, such as the one after an
     * asynchronous body loop, have no effect.
     */
    final void cancelTimer() {
        try {
            timeoutTimer.cancel();
            timeoutTask = null;
            timeoutTimer = null;
            Setup.logInfo(TAG," ### <<<<< <<<< Timer Canceled >>>> >>>>>");
        } catch (Exception ex) {

        }
    }

    /**
     * Creates the task that the junk Timer runs once after junkTimerDelay, handing it this
     * instance.
     */
    private TimerTask createJunkTask() {
        return new JunkTask(this);
    }

    /**
     * Starts the draining thread and schedules the JunkTask for 200 ms later. A failure while
     * starting either one stores Setup.FAILURE without rethrowing.
     */
    private void startJunkTimer() {
        try {
            Setup.logDebug(TAG, "Start Junk Timer.........");
            this.junkThread = new JunkReaderThread();
            this.junkThread.start();
            this.junkTimer = new Timer();
            this.junkTimerTask = this.createJunkTask();
            this.junkTimer.schedule(this.junkTimerTask, this.junkTimerDelay);
        } catch (Exception ex) {
            lastReturnCode = Setup.FAILURE;
        }
    }

    /**
     * Sets junkDone first so the reader thread returns at its next check, then interrupts it and
     * cancels the junk Timer. SystemClock.sleep does not throw on interrupt, so the flag, not the
     * interrupt, is what stops the loop. A call with junkThread already null throws inside the try
     * and only stores Setup.FAILURE.
     */
    private void cancelJunkTimer() {
        try {
            junkDone = true;
            Setup.logDebug(TAG,"Cancel Junk Timer.........");
            this.junkThread.interrupt();
            this.junkThread = null;
            this.junkTimer.cancel();
            this.junkTimerTask = null;
            this.junkTimer = null;
            this.junkThread = null;
        } catch (Exception ex) {
            lastReturnCode = Setup.FAILURE;
        }
    }

    /**
     * Drains stale input before a command. It clears junkDone, starts the reader thread and the
     * junk timer, sleeps in 50 ms steps until junkDone becomes true, shuts both down and then
     * waits a further 500 ms. Nothing in this method sets junkDone before the wait ends, so
     * another thread must set it, such as the reader thread's exception handler.
     */
    private void flushJunkData() {
        try {
            Setup.logDebug(TAG,"FlushJunkData");
            Fps.junkDone = false;
            this.startJunkTimer();

            while (true) {
                Setup.logDebug(TAG,"Waiting for Junk......!");
                SystemClock.sleep(50);
                if(junkDone){
                    break;
                }
            }
            // The second call finds junkThread already null, so its exception is caught and
            // lastReturnCode becomes Setup.FAILURE until the calling routine stores its own
            // result.
            cancelJunkTimer();
            cancelJunkTimer();
            Setup.logDebug(TAG,"Just a sleep......!");
            // Every command therefore waits at least 500 ms here, plus the caller's own 350 ms
            // pause in the capture and verify routines.
            SystemClock.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Background drain for flushJunkData. While junkDone is false it reads and discards every byte
     * that appears on inputStream, checking about every 40 ms, and once junkDone is true it
     * returns.
     */
    class JunkReaderThread extends Thread {
        private JunkReaderThread() {
        }

        @Override
        public void run() {
            try {
                int iData = 0;
                int iCheckavailability = 0;
                int iJunk = 0;
                Setup.logDebug(TAG, "Checking the JUNK availability.......!");
                while (true) {
                    while (true) {
                        Setup.logDebug(TAG, "Check availability : " + iCheckavailability);
                        // available() and read are done while holding inputStream's monitor. The
                        // command routines read only after flushJunkData has told this thread to
                        // stop.
                        synchronized(inputStream) {
                            iData = inputStream.available();
                        }
                        Setup.logDebug(TAG, "Current JUNK availabile : " + iData);
                        SystemClock.sleep(40);
                        // No data and not done: keep polling. iCheckavailability only feeds the
                        // log line.
                        if (iData == 0 && junkDone==false) {
                            iCheckavailability = iData;
                        } else {
                            SystemClock.sleep(25);
                            Setup.logDebug(TAG,"toWaitForJunkAvailability: " + junkDone);
                            // Once junkDone is set the thread returns without reading, leaving any
                            // newly arrived bytes for the caller's own skip.
                            if (junkDone) {
                                Setup.logDebug(TAG,"Just another try to kill the thread..!");
                                super.run();
                                return;
                            }

                            // Reads and drops the number of bytes seen available. read may return
                            // fewer, and the rest are picked up on the next pass.
                            if (iData > 0 && junkDone==false) {
                                byte[] vData = new byte[iData];
                                synchronized(inputStream) {
                                    iJunk = inputStream.read(vData);
                                }
                                Setup.logDebug(TAG,"Something Junk is Available.......: " + iData + ", and read: " + iJunk);
                            }
                            SystemClock.sleep(15);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception from the stream ends the thread and sets junkDone, which also
                // releases flushJunkData's wait.
                Setup.logDebug(TAG,"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                Fps.junkDone = true;
                ex.printStackTrace();
            }
            // The thread was created without a Runnable, so Thread.run does nothing here.
            super.run();
        }
    }
}
