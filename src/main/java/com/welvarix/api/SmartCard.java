/*
 * Drives a smart-card reader over a pair of byte streams by packing each card operation into a
 * framed command, sending it and parsing the framed reply. Each public operation first passes the
 * licence checks on the Setup object and then checkDeviceVerification. It then validates and packs
 * its arguments and goes through buildCommand and sendCommand. Reply data comes back as the
 * returned array, and the outcome is kept in return_code, which callers read through
 * iGetReturnCode. sendCommand bounds its waits with a Timer that startTimeout and cancelTimeout
 * bracket, watching the shared timedOut flag. iSelectSCReader picks the mode byte used both to
 * build frames and to accept replies, so it must run before commands meant for the secondary
 * reader.
 */
package com.welvarix.api;

import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SmartCard
{
    /**
     * Card status codes. sendCommand stores them in return_code when a reply's error payload
     * identifies the card state, and iGetCardStatus returns them directly.
     */
    public final static int SMARTCARD_NOT_PRESENT = -22;
    public final static int SMARTCARD_ERROR_BYTES = -25;
    
    public final static int SMARTCARD_PRESENT = -21;	   
    public final static int SMARTCARD_READER_ERROR = -23;
    
    public final static int SMARTCARD_MALFUNCTION = -24;
    
    public final static int SMARTCARD_NO_DATA = -26;
    
    public final static int SMARTCARD_EXCESS_DATA = -27;
    
    //Constants specific to this class

    private static final String TAG = "Ezy SmartCard ";

    private Setup setup;
    private InputStream input_stream;
    private OutputStream output_stream;
    /**
     * Bounds each of the two waits in sendCommand: the wait for the first reply byte and the wait
     * for the rest of the reply. The constructor sets 3000 ms, so a reply that never starts fails
     * after about three seconds.
     */
    private long timeout_millis;
    /**
     * Outcome of the most recent operation. It is set on every path through sendCommand and on the
     * failed checks of the data-returning methods, and it is not cleared at the start of a call,
     * so read it right after the operation of interest. iGetCardStatus leaves it unchanged on its
     * own failed checks.
     */
    private int return_code;

    /**
     * Static, so this Timer slot and the timedOut flag are shared by every SmartCard instance.
     * startTimeout replaces it and cancelTimeout stops and clears it, so commands on different
     * instances must not overlap.
     */
    private static Timer timer;
    private TimerTask timeoutTask;
 
    boolean initialized;
    boolean streams_valid;
    boolean busy;
    
    /**
     * Frame markers. buildCommand writes start_byte first, the selected reader's mode byte second
     * and end_byte last. sendCommand requires a reply's first two bytes to equal start_byte and
     * the mode byte of the reader currently selected.
     */
    private static byte start_byte = (byte)0x8A;
    private static byte end_byte = 0x04;
    private static byte primary_mode_byte =  (byte)0x93;
    private static byte secondary_mode_byte = (byte)0x94;

    static volatile boolean timedOut = false;      //Volatile because it is set from the timer thread
    /**
     * Command codes that buildCommand writes as the third frame byte; each command-sending method
     * uses exactly one of them.
     */
    private static byte cmdPowerUp = 0x01;
    private static byte cmdPowerDown = 0x02;
    private static byte cmdGetStatus = 0x03;
    private static byte cmdSendApdu = 0x04;
    private static byte cmdCreateFile = 0x05;
    private static byte cmdDeleteFile = 0x06;
    private static byte cmdSelectFile = 0x07;
    private static byte cmdReadBinary = 0x08;
    private static byte cmdWriteBinary = 0x09;
    private static byte cmdUpdateBinary = 0x0A;
    private static byte cmdEraseBinary = 0x0B;
    private static byte cmdCreateRecord = 0x0C;
    private static byte cmdWriteRecord = 0x0D;
    private static byte cmdReadRecord = 0x0E;
    private static byte cmdAppendRecord = 0x0F;
    private static byte cmdUpdateRecord = 0x10;

    /**
     * Argument to iSelectSCReader, which maps it onto PrimaryReader.
     */
    public enum SCReader
    {
        PRIMARY,
        SECONDARY
    };
    /**
     * True selects primary_mode_byte and false selects secondary_mode_byte, for outgoing frames
     * and for the check on replies alike. It stays on the primary reader until iSelectSCReader
     * changes it.
     */
    private boolean  PrimaryReader = true;

    /**
     * Rejects any null argument with "Null Parameters". It probes the streams with flush and
     * available so that a broken stream fails here, wrapped as "Invalid Streams", rather than on
     * the first command. The fields are assigned only after both probes succeed.
     */
    public SmartCard(Setup iSetup, OutputStream outSt, InputStream inSt) throws Exception
    {
        setup = null;
        input_stream = null;
        output_stream = null;
        timeout_millis = 3000;
        return_code = 0;

        // Check for null objects
        if(iSetup != null && outSt != null && inSt != null)
        {
            // Try flushing and checking availability of bytes
            try
            {
                outSt.flush();
                inSt.available();
            }
            catch(Exception e)
            {
                throw new Exception("Invalid Streams\n" + e);
            }

            input_stream = inSt;
            output_stream = outSt;
            setup = iSetup;
            initialized = true;
            streams_valid = true;
            busy = false;
        }
        else
            throw new Exception("Null Parameters");
    }
    
    // Returns -1 when the device may be used, otherwise an error code
    private synchronized int checkDeviceVerification()
    {
    	// Starts at -33, which is returned when a device-list licence cannot verify this device.
    	int iReturnCode = -33;
    	Setup.logDebug(TAG, "iDoSamrtCardVerification");
        // In device-list mode, a device already verified passes at once. Otherwise verifyDevice
        // runs an exchange over the same streams this class uses, and only a result of -1 passes.
        // Full and demo licences pass without any I/O, and any other mode yields -30. The method
        // is synchronized so two threads cannot run the verification exchange together on one
        // instance.
        if(setup.getMode() == Setup.LicenseMode.DEVICE_LIST)
        {
            if (setup.isDeviceVerified())
            {
            	iReturnCode = -1;
            }
            else
            {
            	int iStatus = setup.verifyDevice(output_stream, input_stream);
            	if (iStatus == -1)
            	{
                	iReturnCode = -1;
            	}
            }
        }
        else if(setup.getMode() == Setup.LicenseMode.FULL_VERSION
        		|| setup.getMode() == Setup.LicenseMode.DEMO_MODE)
        {
        	iReturnCode = -1;
        }
        else
        	iReturnCode = -30;
		return iReturnCode;
    }
        
    /**
     * Frame layout is start_byte, mode byte, command code, payload length as two bytes low first,
     * the payload, then end_byte. A 300-byte payload (0x012C) gives length bytes 0x2C then 0x01. A
     * null payload gives a six-byte frame with both length bytes zero.
     */
    private byte[] buildCommand(byte bCmd, byte[] bCmdData)
    {
        byte[] buffer = null;
        try
        {
            ByteBuffer cmd = new ByteBuffer();
            cmd.appendByte(start_byte);
            if(PrimaryReader)
            {
                 cmd.appendByte(primary_mode_byte);
            }
            else
                cmd.appendByte(secondary_mode_byte);
            
            cmd.appendByte(bCmd);

            //	Build the length byte-pair
            int len = bCmdData != null ? bCmdData.length : 0;
            byte lengthByteHi = (byte)(((len >> 8) & 0xFF));
            byte lengthByteLo = (byte)((len & 0xFF));
            // Low byte first, the same order sendCommand uses when it rebuilds lengths from reply
            // bytes 4 and 5.
            cmd.appendByte(lengthByteLo);
            cmd.appendByte(lengthByteHi);
   
            if(len > 0)
	            cmd.appendBytes(bCmdData);
            
            cmd.appendByte(end_byte);
            buffer = cmd.getBuffer();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return buffer;
    }
    
    /**
     * Reads exactly no_of_bytes_to_read bytes, one read() at a time, blocking until each arrives.
     * It holds the stream's lock so another reader synchronized on the same stream cannot
     * interleave. It returns null when an exception occurs or when nothing was collected.
     */
    private byte[] readBytes(int no_of_bytes_to_read,InputStream in)
    {
        byte[] readback = null;
        
        Setup.logDebug(TAG, "<<<<<<<<<< SC iReadNoofBytes : " + no_of_bytes_to_read);
        ByteBuffer response = new ByteBuffer();
        synchronized(in)
        {
            try
            {
            	int read = 0;
                for(int i = 0; i < no_of_bytes_to_read; i++)
                {
                    read = in.read();
                    response.appendByte((byte)read);
                }
               
            readback = response.getBuffer();
            }
            catch(Exception e)
            {
                Setup.logDebug(TAG, "Exception is " + e);
                return null;
            }
        }

        // Return the bytes read, or null if there are none
        if(readback.length != 0)
        {
            Setup.logDebug(TAG, ">>>>>>>>>> SC Response  <" + no_of_bytes_to_read +"> " + HexString.bufferToHex(readback));
            return readback;
        }
        else
            return null;

    }
    
    /**
     * Performs one request and response exchange. It returns the reply payload only for a success
     * status that carries data, or for an error payload it does not recognise. Every other outcome
     * returns null with the reason in return_code.
     */
    private byte[] sendCommand(byte[] bCmd)
    {
        byte[] received = null;
        // Cleared first, because a flag left true by an earlier expiry would end the first wait
        // loop at once.
        timedOut = false;
       
        try
        {
            output_stream.flush();
            SystemClock.sleep(50);
            // Throws away any bytes already waiting, so leftovers from an earlier exchange are not
            // parsed as the header of this reply.
            input_stream.skip(input_stream.available()); 
            Setup.logDebug(TAG, "Command Sent: " + HexString.bufferToHex(bCmd));
            output_stream.write(bCmd);
            SystemClock.sleep(50);
            // The timer starts only after the write, so timeout_millis measures the wait for the
            // reply rather than the send.
            startTimeout();
            Setup.logDebug(TAG, "Response Length : "+ input_stream.available());
            // First wait: polls every 100 ms until a byte is available or the timer has fired. On
            // expiry the result is Setup.NO_RESPONSE with null.
            do
            {
            	if(timedOut)
            	{
            		cancelTimeout();
            		return_code = Setup.NO_RESPONSE;
            		return received;
            	}
            	
            	SystemClock.sleep(100);
            }
            while(input_stream.available()<= 0);

	        // Stopped here because the second wait below starts its own timer.
	        cancelTimeout();
			
            // Reply bytes 0 to 5 hold the start byte, the mode byte, an unchecked byte, the
            // status, and the payload length low and high.
            byte[] bHeader  = readBytes(6,input_stream);
            if (bHeader==null)
            {
                return_code = Setup.FAILURE;
            	return received;
            }
            Setup.logDebug(TAG, "Initial Response : "+ HexString.bufferToHex(bHeader));

            ByteBuffer reply = new ByteBuffer();
            reply.appendBytes(bHeader);
            // Bytes still to read after the header are the payload length plus one trailing byte.
            // Length bytes 0x05, 0x00 give 5 + 0*256 + 1 = 6. Bytes 0x2C, 0x01 give 44 + 256 + 1 =
            // 301.
            int ilen = (bHeader[4] & 0xff) + ((bHeader[5] & 0xff)*256)+1;
            int iTotalRead = 0;

            // Reads whatever is available, at most 250 bytes at a time and never more than the
            // reply still needs, pausing 200 ms between polls, until the count reaches ilen. If
            // the rest does not come within timeout_millis, the command ends with -4.
            timedOut = false;
            startTimeout();
            while(iTotalRead < ilen)
            {
            	if(timedOut)
            	{
            		cancelTimeout();
            		return_code = Setup.NO_RESPONSE;
            		return received;
            	}
                SystemClock.sleep(200);
                Setup.logDebug(TAG, "Inputstream available data : " + input_stream.available());
                // Suppose 301 bytes are outstanding and 280 are available. The first pass reads
                // min(280, min(250, 301)) = 250, and a later pass reads the remaining 51 once they
                // arrive. A zero result just loops to the next poll.
                int readnow = Math.min(input_stream.available() , Math.min(250, ilen - iTotalRead));
                if(readnow != 0)
                {
                    byte[] iData = new byte[readnow];
                    int iBytesRead = input_stream.read(iData);
                    // A short read counts only the bytes actually received, and a -1 end-of-stream
                    // result counts as 0. This keeps iTotalRead and the appended length in step
                    // with real data.
                    if(iBytesRead < readnow)
                        readnow = Math.max(iBytesRead, 0);
                    iTotalRead += readnow;
                    Setup.logDebug(TAG, ">>Data Read :\n" + HexString.bufferToHex(iData));
                    Setup.logDebug(TAG, "X: " + iBytesRead + ", read1: " + iTotalRead + ", readnow: " + readnow + ", rev: " + ilen);
                    // Only the first readnow bytes of iData are appended, so unused slots from a
                    // short read never enter the reply.
                    reply.appendBytes(iData, readnow);
                }
            }
            cancelTimeout();

            byte[] Data = reply.getBuffer();
            if (Data!=null)
            {
                Setup.logDebug(TAG, ">>>>> Final Data Read :\n" + HexString.bufferToHex(Data));
            }

            // A reply whose first two bytes don't match start_byte and the current reader's mode
            // byte fails with Setup.FAILURE. That includes a reply framed for the other reader.
            if(PrimaryReader)
            {
            	if(!(Data[0] == start_byte
            			&& Data[1] == primary_mode_byte))
                {
            		Setup.logDebug(TAG, "Invalid Mode Pri Smart Card Mode"); 
            		return_code = Setup.FAILURE;
            		return received;
                }
            }
            else
            {
            	if(!(Data[0] == start_byte
            			&& Data[1] == secondary_mode_byte))
                {
            		Setup.logDebug(TAG, "Invalid Mode Sec Smart Card Mode"); 
            		return_code = Setup.FAILURE;
            		return received;
                }
            }
            // Status 0x80 means success. The payload starts at offset 6, and its length is rebuilt
            // from bytes 4 and 5. A zero-length success is reported as SMARTCARD_NO_DATA with
            // null, which iPowerDown treats as its normal outcome.
            if(Data[3] == (byte)0x80)
            {
                return_code = Setup.SUCCESS;
            	int iLenByte1 = Data[4] & 0xff;
                int iLenByte2 = Data[5] & 0xff;
                int ilenc = (iLenByte1) + (iLenByte2*256);
	            if(ilenc == 0)
	            {
	                Setup.logDebug(TAG, "No Data recived even at 0x80"); 
	                return_code = SMARTCARD_NO_DATA;
	                return received;
	            }
	            else
	            {
	                Setup.logDebug(TAG, "Actual Final Response : " + HexString.bufferToHex(Data, 6, ilenc));
	                byte[] icdata = new byte[ilenc];
	                System.arraycopy(Data, 6, icdata, 0, ilenc);
	                return icdata;
	            }
            }
            
            
            // Status 0x60 maps to Setup.PACKET_ERROR with no data.
            if(Data[3] == (byte)0x60)
            {
                Setup.logDebug(TAG, "No Data recived"); 
                return_code = Setup.PACKET_ERROR;
                return received;
            }
            else if(Data[3] == (byte)0x40)
            {
                // Status 0x40 carries an error payload. When that payload is a single byte, it
                // classifies the card: 0xC0 and 0x00 mean not present, 0x80 means malfunction and
                // 0x01 means present. An empty payload gives Setup.FAILURE.
                int iLenByte1 = Data[4] & 0xff;
                int iLenByte2 = Data[5] & 0xff;
                int irLen = (iLenByte1) + (iLenByte2*256);
                if(irLen == 0)
	            {
                	if(Data[3] == (byte)0x40)
	                {
		                Setup.logDebug(TAG, "Failure 40 and No Data Received"); 
				        return_code = Setup.FAILURE;
				        return received;
	                }
	            }
                
                byte[] irdata = new byte[irLen];
                Setup.logDebug(TAG, "Actual Err Response : " + HexString.bufferToHex(Data, 6, irLen));
                System.arraycopy(Data, 6, irdata, 0, irLen);
                if(irLen == 1 && Data[6] == (byte)0xC0)
                {
                    Setup.logDebug(TAG, "Response CO occoured: SMARTCARD_NOT_PRESENT");
                    return_code = SMARTCARD_NOT_PRESENT;
                    return received;
                }
                else if(irLen == 1 && Data[6] == (byte)0x80)
                {
                    Setup.logDebug(TAG, "Response 80 occoured: SMARTCARD_MALFUNCTION");
                    return_code = SMARTCARD_MALFUNCTION;
                    return received;
                }
                else if(irLen == 1 && Data[6] == (byte)0x00)
                {
                    Setup.logDebug(TAG, "Response 00 occoured: SMARTCARD_NOT_PRESENT");
                    return_code = SMARTCARD_NOT_PRESENT;
                    return received;
                }
                else if(irLen == 1 && Data[6] == (byte)0x01)
                {
                    Setup.logDebug(TAG, "Response 01 occoured: SMARTCARD_PRESENT");
                    return_code = SMARTCARD_PRESENT;
                    return received;
                }
                else if(irLen >= 1)
                {
                	Setup.logDebug(TAG, "Response unknown error occoured: SMARTCARD_ERROR_BYTES received " + irLen);
                    return_code = SMARTCARD_ERROR_BYTES;
                    return irdata;
                }
                else
                {
                	Setup.logDebug(TAG, "Response unknown error occoured: SMARTCARD_READER_ERROR");
                    return_code = SMARTCARD_READER_ERROR;
                    return received;
                }
            }
            else
            {
                // Any status other than 0x80, 0x60 and 0x40 gives Setup.FAILURE.
                Setup.logDebug(TAG, "Invalid Status byte ");
                return_code = Setup.FAILURE;
                return received;
            }
            
        }
        catch(Exception e)
        {
        // Any exception, including one from a reply too short for the bytes indexed above, ends
        // with Setup.FAILURE. The timer is cancelled so no task outlives the exchange.
        Setup.logDebug(TAG, "IO Exception Occcoured");
            e.printStackTrace();
            cancelTimeout();
            return_code = Setup.FAILURE;
        }
        return received;
    }

    /**
     * Supplies the task that startTimeout schedules. sendCommand watches only timedOut for expiry,
     * so this task must set that flag for a wait to end when no reply comes.
     */
    private TimerTask createTimeoutTask()
    {
    	return new SmartCardTimeoutTask(this);
    }
     
    /**
     * Creates a fresh Timer and task for each wait, since a cancelled java.util.Timer cannot be
     * scheduled again. The previous timer is overwritten without being cancelled, so each
     * startTimeout needs a matching cancelTimeout.
     */
    private void startTimeout()
    {
        try
        {
            timer = new Timer();                            //Initialize the timer
            timeoutTask = createTimeoutTask();                     //Initialize the timertask
            timer.schedule(timeoutTask, timeout_millis);    //Schedule the timertask
        }catch(Exception e)
        {
            //Ignored
        }
    }

    /**
     * Package-visible so a timeout task can stop the timer after it fires. With no timer, the call
     * throws on the null field and the exception is swallowed, so repeated calls have no effect.
     */
    final void cancelTimeout()
    {
        try
        {
            timer.cancel();
            timeoutTask = null;
            timer = null;
        }catch(Exception e)
        {
            //Ignored
        }
    }
  

    /**
     * Checks run in order: isDemoMode false gives -30, isFullMode false gives -32, failed
     * verification gives its own code, and empty data gives Setup.PARAM_ERROR. The payload is a
     * one-byte length followed by the data, at most 248 bytes. For example, d0 d1 d2 becomes 03 d0
     * d1 d2, and the frame length field is 4.
     */
    public byte[] bAppendRecord(byte[] bData)
    {
        byte[]bResult = null;
        
        if(!setup.isDemoMode())
        {
            return_code = -30;
        }   
        else if(!setup.isFullMode())
        {
            return_code = -32;
        }
        else
        {
        	int iStatus = checkDeviceVerification();
        	if(iStatus != -1)
        	{
                return_code = iStatus;
        	}
	        else if(bData==null || bData.length==0 )
	        {
	            return_code = Setup.PARAM_ERROR;
	        }  
	        else
	        {
	            if(bData.length >248)
	            {
	                 return_code = SMARTCARD_EXCESS_DATA;
	            }
	            else
	            {
	                ByteBuffer cmd = new ByteBuffer();
	                cmd.appendByte((byte)(bData.length & 0xFF));
	                cmd.appendBytes(bData);
	                byte[]bTemp = cmd.getBuffer();
	                cmd = null;
	                bResult = sendCommand(buildCommand(cmdAppendRecord, bTemp));
	                bTemp = null;
	            }
	        }
        }
        return bResult;
    }
    
    /**
     * Both the size and the file ID must be exactly two bytes. They are sent as a four-byte
     * payload, size first, each in the caller's byte order.
     */
    public byte[] bCreateFile(byte[] bSizeofFile,byte[] bFileId)
    {
        byte[]bResult = null;
        
        if(!setup.isDemoMode())
        {
            return_code = -30;
        }   
        else if(!setup.isFullMode())
        {
            return_code = -32;
        }
        else
        {
        	int iStatus = checkDeviceVerification();
        	if(iStatus != -1)
        	{
                return_code = iStatus;
        	}
	        else if(bSizeofFile==null || bFileId==null || bSizeofFile.length !=2 ||
	                bFileId.length !=2)
	        {
	            return_code = Setup.PARAM_ERROR;
	        }  
	        else 
	        {
	            ByteBuffer cmd = new ByteBuffer();
	            cmd.appendBytes(bSizeofFile);
	            cmd.appendBytes(bFileId);
	            byte[]bTemp = cmd.getBuffer();
	            cmd = null;
	            bResult = sendCommand(buildCommand(cmdCreateFile, bTemp));
	            bTemp = null;
	        }
        }
        return bResult;
    }
    
    /**
     * The payload is five bytes: the two-byte record size, the record count, then the two-byte
     * file ID.
     */
    public byte[] bCreateRecord(byte[] bRecordSize, byte bNoofRecords, byte[] bFileID)
    {
        byte[]bResult = null;
        
        if(!setup.isDemoMode())
        {
            return_code = -30;
        }   
        else if(!setup.isFullMode())
        {
            return_code = -32;
        }
        else
        {
        	int iStatus = checkDeviceVerification();
        	if(iStatus != -1)
        	{
                return_code = iStatus;
        	}
	        else if(bRecordSize==null || bFileID==null ||  bRecordSize.length !=2 || bFileID.length !=2)
	        {
	            return_code = Setup.PARAM_ERROR;
	        } 
	        else 
	        {
	            ByteBuffer cmd = new ByteBuffer();
	            cmd.appendBytes(bRecordSize);
	            cmd.appendByte(bNoofRecords);
	            cmd.appendBytes(bFileID);
	            byte[]btemp = cmd.getBuffer();
	            cmd = null;
	            bResult = sendCommand(buildCommand(cmdCreateRecord, btemp));
	            btemp = null;
	        }
        }
        return bResult;
    }
    
    /**
     * The two file-ID bytes are the whole payload; the licence and verification gates match
     * bAppendRecord's.
     */
    public byte[] bDeleteFile(byte[]bFileId)
    {
        byte[]bResult = null;
        
        if(!setup.isDemoMode())
        {
            return_code = -30;
        }   
        else if(!setup.isFullMode())
        {
            return_code = -32;
        }
        else
        {
        	int iStatus = checkDeviceVerification();
        	if(iStatus != -1)
        	{
                return_code = iStatus;
        	}
	        else if(bFileId==null ||  bFileId.length !=2)
	        {
	            return_code = Setup.PARAM_ERROR;
	        } 
	        else 
	        {
	            ByteBuffer cmd = new ByteBuffer();
	            cmd.appendBytes(bFileId);
	            byte[]bTemp = cmd.getBuffer();
	            cmd = null;
	            bResult = sendCommand(buildCommand(cmdDeleteFile, bTemp));
	            bTemp = null;
	        }
        }
        return bResult;
    }
    
    /**
     * The payload is P1, P2, a marker byte and the two length bytes. The marker is 0x00 only when
     * P1, P2 and both length bytes are all zero, and 0x02 otherwise. So all zeros gives 00 00 00
     * 00 00, while P2=0x10 with length 00 20 gives 00 10 02 00 20.
     */
    public byte[] bEraseBinary(byte bP1,byte bP2,byte[]bDataLen)
    {
        byte[]bResult = null;
        
        if(!setup.isDemoMode())
        {
            return_code = -30;
        }   
        else if(!setup.isFullMode())
        {
            return_code = -32;
        }
        else
        {
        	int iStatus = checkDeviceVerification();
        	if(iStatus != -1)
        	{
                return_code = iStatus;
        	}
	        else if(bDataLen ==null || bDataLen.length !=2)
	        {
	            return_code = Setup.PARAM_ERROR;
	        } 
	        else 
	        {
	            ByteBuffer cmd = new ByteBuffer();
	           
	            if(bP1==(byte)0x00 && bP2==(byte)0x00 && bDataLen[0]==(byte)0x00 && 
	                    bDataLen[1]==(byte)0x00)
	            {
	                cmd.appendByte(bP1);
	                cmd.appendByte(bP2);
	                cmd.appendByte((byte)0x00);
	                cmd.appendBytes(bDataLen);
	            }
	            else
	            {
	          
	              cmd.appendByte(bP1);
	              cmd.appendByte(bP2);
	              cmd.appendByte((byte)0x02);
	              cmd.appendBytes(bDataLen);
	            }
	            byte[]btempdata = cmd.getBuffer();
	            cmd = null;
	            bResult = sendCommand(buildCommand( cmdEraseBinary, btempdata));
	            btempdata = null;
	        }
        }
        return bResult;
    }
    
    /**
     * Gated only by isDemoMode and device verification, without the isFullMode check the file and
     * record methods apply. The frame carries no payload.
     */
    public byte[] bPowerUp()
    {
        byte[]bResult = null;
        
        if(!setup.isDemoMode())
        {
            return_code = -30;
        }   
        else
        {
        	int iStatus = checkDeviceVerification();
        	if(iStatus != -1)
        	{
                return_code = iStatus;
        	}
	        else 
	        {
	            bResult = sendCommand(buildCommand( cmdPowerUp, null));
	        }
        }
        return bResult;
    }  
    
    /**
     * P1, P2 and Le are sent unchecked as a three-byte payload, and the bytes read come back as
     * the success payload.
     */
    public byte[] bReadBinary(byte bP1,byte bP2,byte bLe)
    {
        byte[]bResult = null;
        
        if(!setup.isDemoMode())
        {
            return_code = -30;
        }   
        else if(!setup.isFullMode())
        {
            return_code = -32;
        }
        else
        {
        	int iStatus = checkDeviceVerification();
        	if(iStatus != -1)
        	{
                return_code = iStatus;
        	}
	        else 
	        {
	            ByteBuffer cmd = new ByteBuffer();
	            cmd.appendByte(bP1);
	            cmd.appendByte(bP2);
	            cmd.appendByte(bLe);
	            byte[]btemp = cmd.getBuffer();
	            cmd = null;
	            bResult = sendCommand(buildCommand(cmdReadBinary, btemp));
	            btemp = null;
	        }
        }
        return bResult;
    }
    
    /**
     * Same three-byte P1, P2, Le payload as bReadBinary, sent with the read-record command code.
     */
    public byte[] bReadRecord(byte bP1, byte bP2,byte bLe)
    {
        byte[]bResult = null;
        
        if(!setup.isDemoMode())
        {
            return_code = -30;
        }   
        else if(!setup.isFullMode())
        {
            return_code = -32;
        }
        else
        {
        	int iStatus = checkDeviceVerification();
        	if(iStatus != -1)
        	{
                return_code = iStatus;
        	}
	        else 
	        {
	            ByteBuffer cmd = new ByteBuffer();
	            cmd.appendByte(bP1);
	            cmd.appendByte(bP2);
	            cmd.appendByte(bLe);
	            byte[]btemp = cmd.getBuffer();
	            cmd = null;
	            bResult = sendCommand(buildCommand(cmdReadRecord, btemp));
	            btemp = null;
	        }
        }
        return bResult;
    }
    
    /**
     * Same two-byte file-ID payload as bDeleteFile, sent with the select command code.
     */
    public byte[] bSelectFile(byte[]bFileId)
    {
        byte[]bResult = null;
        
        if(!setup.isDemoMode())
        {
            return_code = -30;
        }   
        else if(!setup.isFullMode())
        {
            return_code = -32;
        }
        else
        {
        	int iStatus = checkDeviceVerification();
        	if(iStatus != -1)
        	{
                return_code = iStatus;
        	}
	        else if(bFileId==null ||  bFileId.length !=2)
	        {
	            return_code = Setup.PARAM_ERROR;
	        }
	        else 
	        {
	            ByteBuffer cmd = new ByteBuffer();
	            cmd.appendBytes(bFileId);
	            byte[]data = cmd.getBuffer();
	            cmd = null;
	            bResult = sendCommand(buildCommand(cmdSelectFile, data));
	            data = null;
	        }
        }
        return bResult;
    }
    
    /**
     * The APDU is passed through unchanged as the payload. Unlike the write methods there is no
     * 248-byte limit here, only the two-byte length field that buildCommand writes.
     */
    public byte[] bSendReceiveApdu(byte[] bApduCommand)
    {
        byte[]bResult = null;
        
        if(!setup.isDemoMode())
        {
            return_code = -30;
        }   
        else if(!setup.isFullMode())
        {
            return_code = -32;
        }
        else
        {
        	int iStatus = checkDeviceVerification();
        	if(iStatus != -1)
        	{
                return_code = iStatus;
        	}
	        else if(bApduCommand==null || bApduCommand.length ==0)
	        {
	            return_code = Setup.PARAM_ERROR;
	        }
	        else 
	        {
	        	bResult =sendCommand(buildCommand(cmdSendApdu, bApduCommand));	            
	        }
        }
        return bResult;
    }
    
    /**
     * The payload is P1, P2, one length byte, then the data. The 248-byte limit keeps the length
     * within one unsigned byte; for example, 200 bytes gives length byte 0xC8.
     */
    public byte[] bUpdateBinary(byte bP1,byte bP2,byte[] bData)
    {
        byte[]bResult = null;
        
        if(!setup.isDemoMode())
        {
            return_code = -30;
        }   
        else if(!setup.isFullMode())
        {
            return_code = -32;
        }
        else
        {
        	int iStatus = checkDeviceVerification();
        	if(iStatus != -1)
        	{
                return_code = iStatus;
        	}
	        else if(bData==null || bData.length ==0)
	        {
	            return_code = Setup.PARAM_ERROR;
	        } 
	        else 
	        {
	            if(bData.length >248)
	            {
	                 return_code = SMARTCARD_EXCESS_DATA;
	            }
	            else
	            {
	                ByteBuffer cmd = new ByteBuffer();
	                byte bLen = (byte) (bData.length & 0xFF);
	                cmd.appendByte(bP1);
	                cmd.appendByte(bP2);
	                cmd.appendByte(bLen);
	                cmd.appendBytes(bData);
	                byte[]btemp = cmd.getBuffer();
	                cmd = null;
	                bResult = sendCommand(buildCommand(cmdUpdateBinary, btemp));
	                btemp = null;
	            }
	        }
        }
        return bResult;
    }
    
    /**
     * Same P1, P2, length and data layout, and the same 248-byte limit, as bUpdateBinary, sent
     * with the update-record command code.
     */
    public byte[] bUpdateRecord(byte bP1, byte bP2,byte[] bData)
    {
        byte[]bResult = null;
        
        if(!setup.isDemoMode())
        {
            return_code = -30;
        }   
        else if(!setup.isFullMode())
        {
            return_code = -32;
        }
        else
        {
        	int iStatus = checkDeviceVerification();
        	if(iStatus != -1)
        	{
                return_code = iStatus;
        	}
	        else if(bData==null || bData.length ==0)
	        {
	            return_code = Setup.PARAM_ERROR;
	        } 
	        else 
	        {
	            if(bData.length >248)
	            {
	                 return_code = SMARTCARD_EXCESS_DATA;
	            }
	            else
	            {	            
	                ByteBuffer cmd = new ByteBuffer();
	                byte bLen = (byte) (bData.length & 0xFF);
	                cmd.appendByte(bP1);
	                cmd.appendByte(bP2);
	                cmd.appendByte(bLen);
	                cmd.appendBytes(bData);
	                byte[]btemp = cmd.getBuffer();
	                cmd = null;
	                bResult = sendCommand(buildCommand(cmdUpdateRecord, btemp));
	                btemp = null;
	            }
	        }
        }
        return bResult;
    }
    
    /**
     * The payload is a length byte followed by the data, with no P1 or P2.
     */
    public byte[] bWriteBinary(byte[] bData)
    {
        byte[]bResult = null;
        
        if(!setup.isDemoMode())
        {
            return_code = -30;
        }   
        else if(!setup.isFullMode())
        {
            return_code = -32;
        }
        else
        {
        	int iStatus = checkDeviceVerification();
        	if(iStatus != -1)
        	{
                return_code = iStatus;
        	}
	        else if(bData==null || bData.length ==0)
	        {
	            return_code = Setup.PARAM_ERROR;
	        }
	        else 
	        {
	            if(bData.length >248)
	            {
	                 return_code = SMARTCARD_EXCESS_DATA;
	            }
	            else
	            {
	                ByteBuffer cmd = new ByteBuffer();
	                byte bLen = (byte) (bData.length & 0xFF);
	                cmd.appendByte(bLen);
	                cmd.appendBytes(bData);
	                byte[]data = cmd.getBuffer();
	                cmd = null;
	                bResult = sendCommand(buildCommand(cmdWriteBinary, data));
	                data = null;
	            }
	        }
        }
        return bResult;
    }  

    /**
     * Same P1, P2, length and data layout as bUpdateRecord, sent with the write-record command
     * code.
     */
    public byte[] bWriteRecord(byte bP1, byte bP2,byte[] bData)
    {
        byte[]bResult = null;
        
        if(!setup.isDemoMode())
        {
            return_code = -30;
        }   
        else if(!setup.isFullMode())
        {
            return_code = -32;
        }
        else
        {
        	int iStatus = checkDeviceVerification();
        	if(iStatus != -1)
        	{
                return_code = iStatus;
        	}
	        else if(bData==null || bData.length ==0)
	        {
	            return_code = Setup.PARAM_ERROR;
	        }
	        else 
	        {
	            if(bData.length >248)
	            {
	                 return_code = SMARTCARD_EXCESS_DATA;
	            }
	            else
	            {
	                ByteBuffer cmd = new ByteBuffer();
	                byte bDataLen = (byte) (bData.length & 0xFF);
	                cmd.appendByte(bP1);
	                cmd.appendByte(bP2);
	                cmd.appendByte(bDataLen);
	                cmd.appendBytes(bData);
	                byte[]data = cmd.getBuffer();
	                cmd = null;
	                bResult = sendCommand(buildCommand(cmdWriteRecord, data));
	                data = null;
	            }
	        }
        }
        return bResult;
    }
    
    
    /**
     * Returns a status instead of data. A one-byte success payload of 1, 0 or 64 maps to present,
     * not present or reader error. A failed licence or verification check returns that check's
     * code without touching return_code.
     */
    public int iGetCardStatus()
    {
        int iResult;
        
        if(!setup.isDemoMode())
        {
            iResult = -30;
        }   
        else
        {
	        iResult = checkDeviceVerification();
	        if(iResult == -1)
	        {
	            byte[] iCmdResponse = sendCommand(buildCommand(cmdGetStatus, null));
	            // Null means sendCommand has already recorded the reason. A 0x40 reply with
	            // payload 0x01, for instance, has set SMARTCARD_PRESENT there, and that code is
	            // returned.
	            if (iCmdResponse == null)
	            {
	            	iResult = return_code;
	            }
	            else if(iCmdResponse.length == 1)
	            {
	                if(iCmdResponse[0] == 1)
	                {
	                    iResult = SMARTCARD_PRESENT;
	                }
	                else if(iCmdResponse[0] == 0)
	                {
	                    iResult = SMARTCARD_NOT_PRESENT;
	                }
	                else if(iCmdResponse[0] == 64)
	                {
	                    iResult = SMARTCARD_READER_ERROR;
	                }
	                else
	                {
	                    iResult = Setup.FAILURE;
	                }
	            }
	            else
	            {
	                iResult = Setup.FAILURE;
	            }
	        }
	     }
        return iResult;    
    }
    
    /**
     * The next operation overwrites this value.
     */
    public int iGetReturnCode()
    {
        return return_code;
    }
    
    /**
     * A power-down success normally has no payload, so sendCommand's SMARTCARD_NO_DATA with null
     * is turned into Setup.SUCCESS. Any other outcome returns return_code as sendCommand left it.
     */
    public int iPowerDown()
    {
        int iResult = -30;
        
        if(!setup.isDemoMode())
        {
            return_code = -30;
        }   
        else
        {
        	iResult = checkDeviceVerification();
        	if(iResult != -1)
        	{
        		return_code = iResult;
        		return iResult;
        	}
        	else
        	{
	            byte[]bTemp = sendCommand(buildCommand(cmdPowerDown, null));
		        if(bTemp==null && return_code==SMARTCARD_NO_DATA)
	            {
	                 return_code = Setup.SUCCESS;
	                 iResult = Setup.SUCCESS;
	            }
		        else
		        {
		        	iResult = return_code;
		        }
	            bTemp = null;
        	}
        }
        return iResult;
    }
    
     
    /**
     * Changes only PrimaryReader and sends nothing to the reader. A null argument fails the enum
     * test and yields Setup.PARAM_ERROR.
     */
    public int iSelectSCReader(SCReader bReader)
    {
        int iResult = -30;
        
        if(!setup.isDemoMode())
        {
            return_code = -30;
        }   
        else
        {
        	iResult = checkDeviceVerification();
        	if(iResult != -1)
        	{
        		return_code = iResult;
        		return iResult;
        	}
	        else if(bReader != SCReader.PRIMARY && bReader != SCReader.SECONDARY)
	        {
	            return_code = Setup.PARAM_ERROR;
	            iResult = Setup.PARAM_ERROR;
	        } 
	        else
	        {
		         if(bReader == SCReader.PRIMARY)
		         {
		             PrimaryReader = true;
		         }
		         else
		             PrimaryReader = false;
		         iResult = Setup.SUCCESS;
		         return_code = Setup.SUCCESS;
	        }
        }
        return iResult;
    }
}
