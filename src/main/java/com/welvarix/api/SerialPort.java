/*
 * Passes bytes to a serial device behind the reader and reads raw bytes back. Outgoing data uses
 * the same frame layout as the SAM commands, with class 0x96. iSendData only builds and writes a
 * frame and parses no reply. bReadBinaryData waits up to the caller's timeout for the first byte,
 * using the static readTimer and static timedOut flag, then drains whatever the stream holds. Both
 * check the licence mode through Setup and doVerification first and record their outcome in
 * returnCode.
 */
package com.welvarix.api;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class provides methods for sending data and for receiving data from Serial Port connected to the
 * EzyReaders
 * 
 */
public class SerialPort 
{
    /**
     * Framing constants; class 0x96 is what sets a serial-port frame apart from a SAM frame.
     */
    private static byte headerByte = (byte) 0x8A;
    private static byte trailerByte = (byte) 0x04;
    private static byte commandClass = (byte) 0x96;
    private Setup setup = null;
    private InputStream inStream = null;
    private OutputStream outStream = null;
    /**
     * Data not present in response buffer
     */
    public static final int DATA_NOT_PRESENT = -51;
    private static final String TAG = "Ezy Serialport " ;
    /**
     * Command: Send Data to SerialPort
     */
    private static byte sendCommand = (byte) 0x01;
    private static Timer timer;
    //for timeout 
    private TimerTask timeoutTask;

    private static Timer readTimer;
    //For read timeout 
    private TimerTask readTimeoutTask;
    private long timeoutMillis = 3000;
    // Status
    private int returnCode = Setup.FAILURE;


    /**
     * Static flags shared by all instances. write clears cancelled and abort sets it;
     * bReadBinaryData clears timedOut before each read and stops waiting when it is set.
     */
    volatile static boolean cancelled = false;
    volatile static boolean timedOut = false;
    /**
     * Set from the caller's lTimeout just before each read timer is started.
     */
    private long readTimeoutMillis = 0;
    
	/**
	 * 
	 * @param setup Setup
	 * @param outStr OutputStream
	 * @param inputSt InputStream
	 * @throws Exception Exception
	 */
	public SerialPort(Setup setup, OutputStream outStr, InputStream inputSt)throws Exception
	{
		// Rejects null arguments and checks that both streams respond before keeping them.
		if(setup == null || outStr == null || inputSt == null)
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
			throw new Exception("Invalid Streams\n"+ ex);
		}
		this.inStream = inputSt;
		this.outStream = outStr;
		this.setup = setup;
	}

	/**
	 * Returns -1 when the operation may go on, -33 when device-list verification fails, and -30
	 * for modes other than full version and demo.
	 */
	private synchronized int doVerification()
	{
		int iRetVal = -1;
		Setup.logDebug(TAG, "iDoSerPortVerification");
		if ((setup.getMode() == Setup.LicenseMode.DEVICE_LIST))
		{
			if (!setup.isDeviceVerified())
			{
				iRetVal = setup.verifyDevice(outStream, inStream);
				if(iRetVal == -1)
				{
					
				}
				else
				{
					iRetVal = -33;
				}
			}
		}
		else if ((setup.getMode() != Setup.LicenseMode.FULL_VERSION)
				&& (setup.getMode() != Setup.LicenseMode.DEMO_MODE))
		{
			iRetVal = -30;
		}
		return iRetVal;
	}
	
	/**
	 * Creates a new static Timer on every call. Scheduling errors are swallowed, so in that case
	 * the wait has no deadline.
	 */
	private void startReadTimer()
    {
        try
        {
        	readTimer = new Timer();
            readTimeoutTask = createReadTimeoutTask();            
            Setup.logDebug(TAG, "<<<<<<<<<<<<<<<<Timer 1 Started>>>>>>>>>>>>>>>");
            readTimer.schedule(readTimeoutTask, readTimeoutMillis);
        }
        catch (Exception e)
        {
        }
    }
	
	//Write Function
	private int write(byte[] frame, byte[] pStatus)
	{
		// Returns SUCCESS once the frame has been written to the stream, without waiting for any
		// reply, and FAILURE on any exception.
		cancelled = false;
		try
		{
			outStream.flush();
			
			// Pending input is discarded before sending, so a later read starts with bytes that
			// arrived after this write.
			SystemClock.sleep(100);
			inStream.skip(inStream.available());

			outStream.write(frame);
			

		}
		catch (Exception e)
		{
			Setup.logDebug(TAG, "IO Exception Occcoured");
			e.printStackTrace();
			return Setup.FAILURE;
		}

		return Setup.SUCCESS;
	}
	
	
	/**
	 * Example: data 41 42 gives 8A 96 01 02 00 41 42 04, with the length sent low byte first.
	 */
	private byte[] buildFrame(byte aCommandByte, byte[] aDataBytes)
    {
        byte[] frame = null;
        try
        {
            ByteBuffer lBuffer = new ByteBuffer();
            int lDataByteLength = 0;
            byte lLengthLow = 0;

            lBuffer.appendByte(headerByte);
            lBuffer.appendByte(commandClass);
            lBuffer.appendByte(aCommandByte);

            if (aDataBytes != null)
                lDataByteLength =  aDataBytes.length;
            byte lLengthHigh = (byte) ((lDataByteLength >> 8) & 0xFF);
            lLengthLow = (byte) (lDataByteLength & 0xFF);
            lBuffer.appendByte(lLengthLow);  // ** We use 2 bytes for Data Length.. Not 1 byte..
            lBuffer.appendByte(lLengthHigh);

            if (lDataByteLength > 0)
            {
                lBuffer.appendBytes(aDataBytes);
            }
            lBuffer.appendByte(trailerByte);
            frame = lBuffer.getBuffer();
        }
        catch (Exception e)
        {
            e.printStackTrace();
    
        }
        return frame;
    }
	private TimerTask createTimeoutTask()
    {
        return new SerialTimeoutTask(this);
    }

	/**
	 * Sets cancelled and stops the shared write timer.
	 */
	private void abort()
    {
        cancelled = true;
        cancelTimer();
    }

    //for timeout
    private void startTimer()
    {
        try
        {
        	timer = new Timer();
            timeoutTask = createTimeoutTask();            
            timer.schedule(timeoutTask, timeoutMillis);
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Exceptions are swallowed, so this does nothing when no timer exists.
     */
    final void cancelTimer()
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
    
    private TimerTask createReadTimeoutTask()
    {
        return new ReadTimeoutTask(this);
    }
    /**
     * Stops the shared read timer. A null timer is ignored because the exception is swallowed.
     */
    private void cancelReadTimer()
    {
        try
        {
        	readTimer.cancel();
        	readTimeoutTask = null;
        	readTimer = null;
            Setup.logDebug(TAG, "<<<<<<<<<<<<<<<<Timer 1 canceled>>>>>>>>>>>>>>>");
        }
        catch (Exception e)
        {
        }
       
    }
    
    /**
     * This function sends the data to the connected SerialPort
     * 
     * @param bData
     *            Data to be sent to Serial Port
     * @return Returns success or failure status.
     */
    public int iSendData(byte[] bData)
    {
    	 byte[] lCommand;
    	 int iRetVal;
    	 // Each exit sets the returned value and returnCode to the same code.
    	 if (!setup.isDemoMode())
         {
             iRetVal = -30;
             returnCode = -30;
         }
         else if (!setup.isFullMode())
         {
        	 returnCode =  -32;
        	 iRetVal =  -32;
         }
         else
         {
        	 iRetVal = doVerification();
             Setup.logDebug(TAG, "iDoSerPortVerification Res: " + iRetVal);
             if (iRetVal != -1)
             {
            	 returnCode = iRetVal;
             }
             else 
             {
            	 // Empty data is rejected as well as null, so no frame is ever sent with length 0.
            	 if (bData == null || bData.length == 0)
                 {
                     returnCode = Setup.PARAM_ERROR;
                     iRetVal = Setup.PARAM_ERROR;
                 }
                 else
                 {
                	 lCommand = buildFrame(sendCommand, bData);
                	 Setup.logDebug(TAG, HexString.bufferToHex(lCommand));
                	 iRetVal = write(lCommand, null);
                	 returnCode= iRetVal;                 
                 }
             }
         }
         return iRetVal;
    }
    
	/**
     * Reads the data from the connected device and returns
     * 
     * @param lTimeout
     *            Read Timeout in milliseconds.
     * @param iRespBufferLen
     *            Size of the response buffer. Response data beyond this size is cut off.
     * @return Returns the response buffer, or null if no data could be read.
     */
	public byte[] bReadBinaryData(long lTimeout, int iRespBufferLen) 
	{
		// Returns null for refusals, bad arguments, a timeout or an exception; returnCode says
		// which.
		int iRetVal;
		byte[] btArrayData = null;
        if (!setup.isDemoMode())
        {
            returnCode = -30;
        }
        else if (!setup.isFullMode())
        {
        	returnCode =  -32;
        }
        else 
        {
        	iRetVal = doVerification();
            Setup.logDebug(TAG, "iDoSerPortVerification Res: " + iRetVal);
            if (iRetVal != -1)
            {
           	 	returnCode = iRetVal;
           	 	
            }
            else if (lTimeout <= 0 || iRespBufferLen <= 0)
            {
           	 returnCode = Setup.PARAM_ERROR;
            }
            else
            {
                // The result always has iRespBufferLen entries. If fewer bytes arrived, the tail
                // stays zero, so the array length does not show how many bytes were received.
                byte[] data = new byte[iRespBufferLen];
                timedOut = false;
                
            	try
            	{

                    readTimeoutMillis = lTimeout;
                    startReadTimer();
                	
                	// Wraps the stream in a new buffer on each call; the availability checks and
                	// reads below go through this wrapper.
                	BufferedInputStream buf = new BufferedInputStream(inStream);
                	// Checks for input about every 100 ms until bytes appear or timedOut is set.
                	do
                	{
						if (timedOut)
                        {
                            cancelReadTimer();
                            returnCode = Setup.NO_RESPONSE;
                            return btArrayData;
                        }
						SystemClock.sleep(100);
                	}
                	while(buf.available() <= 0);

				cancelReadTimer();

                	Setup.logDebug(TAG, "> Response Length : " + buf.available() );
					// Gives more of the reply time to arrive, because the drain below stops as
					// soon as nothing is available.
					SystemClock.sleep(200);
					
					ByteBuffer byteBuffer = new ByteBuffer();
					
                    while(buf.available() > 0)
                    {

                    	Setup.logDebug(TAG, "> Reading...... " + buf.available()  );
                    	byte[] lData = new byte[1024];
                    	// Reads up to 1024 bytes per pass and appends only the count actually
                    	// read.
                    	int lBytesRead = buf.read(lData);
                    	
                    	byteBuffer.appendBytes(lData, lBytesRead);
                
                		Setup.logDebug(TAG, ">>> Read Again.......? " + buf.available() );
                    }
                    btArrayData = byteBuffer.getBuffer();
                    int nBytes = btArrayData.length;
                    // Extra bytes are dropped. Example: 1500 bytes received into a 1024-byte
                    // buffer keeps the first 1024.
                    if (nBytes > data.length)
                    {
                        nBytes = data.length;
                    }
                    System.arraycopy(btArrayData, 0, data, 0, nBytes);
                	
                    Setup.logDebug(TAG, "> Total Response : " + HexString.bufferToHex(data, 0, nBytes) );
                    returnCode = Setup.SUCCESS;                                                                           
                	return data;
            	}
            	catch (Exception e)
            	{
            		Setup.logDebug(TAG, "IO Exception Occcoured");
            		e.printStackTrace();
            		cancelReadTimer();
            		returnCode = Setup.FAILURE;
            		btArrayData = null; 
            	}
            	
            }
        }
        return btArrayData;
	}

	/**
	 * gets the return status of last command
	 * @return StatusCode
	 */
	public int iGetReturnCode() 
	{
		// Code from the latest call on this instance; each public call overwrites it.
		return returnCode; 
	}

}
