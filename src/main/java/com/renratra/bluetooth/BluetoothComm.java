package com.renratra.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Bluetooth link to the terminal: an RFCOMM socket on the serial port profile. Its streams
 * are static, so every screen hands the same link to its SDK class.
 */
public class BluetoothComm
{
	/** Serial port profile. */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static OutputStream mosOut = null;
	public static InputStream misIn = null;
	private static BluetoothSocket mbsSocket = null;

	/**
	 * Opens the link to the device with the given address; a link already open is closed first.
	 *
	 * @return true when the streams are set
	 */
	public static boolean createConn(String sAddress)
	{
		closeConn();
		try
		{
			mbsSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sAddress)
					.createRfcommSocketToServiceRecord(SPP_UUID);
			mbsSocket.connect();
			mosOut = mbsSocket.getOutputStream();
			misIn = mbsSocket.getInputStream();
			return true;
		}
		catch (IOException e)
		{
			closeConn();
			return false;
		}
	}

	/** Closes the link and clears the streams. */
	public static void closeConn()
	{
		try
		{
			if (mbsSocket != null)
				mbsSocket.close();
		}
		catch (IOException e)
		{
		}
		mbsSocket = null;
		mosOut = null;
		misIn = null;
	}
}
