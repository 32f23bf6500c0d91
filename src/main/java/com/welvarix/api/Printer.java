/*
 * Drives a thermal printer over a pair of byte streams, turning queued text, barcodes, table rows
 * and BMP images into frames of the form 8A 92, command, two-byte little-endian length, data, 04.
 * Most public calls first pass the Setup license checks and verifyPrinter, then build frames with
 * buildCommand or by hand and send them through sendAndCheckCode or sendAndVerify. Those two wait
 * for a 7-byte reply and map its fourth byte to a return code through verifyReturnCode. Text is
 * only queued by iAddData as PrintItem entries; it goes out when iStartPrinting splits each item
 * into padded 24- or 42-character rows, each prefixed by its font code. Image calls must run
 * readBmpHeader on a stream before convertAndPrint or convertImageToPackets, because those read
 * the width, height and bit depth it leaves in instance fields. Every wait for a reply polls the
 * volatile timedOut flag while a Timer armed for timeoutMillis runs.
 */
package com.welvarix.api;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Gives the API to access the Printer device from a Java application.
 * Public methods return -1 on success and a negative error code otherwise.
 */
public class Printer {
	/**
	 * Error codes are negative and -1 (Setup.SUCCESS) means success. Besides the codes below, the
	 * methods return Setup.FAILURE (-2), Setup.PARAM_ERROR (-3), Setup.NO_RESPONSE (-4, when the
	 * timeout fires) and Setup.PACKET_ERROR (-35), and -30, -32 and -33 (licensing) as literals.
	 */
	public static final int CHARACTER_NOT_SUPPORTED = -15;
	public static final int FILE_ERROR = -10;
	public static final int FONT_ORIENTATION_MISMATCH = -13;
	public static final int HEADTEMP_HIGH = -8;
	public static final int HEADTEMP_LOW = -9;
	public static final int IMPROPER_VOLTAGE = -11;
	public static final int LIMIT_EXCEEDED = -14;
	public static final int NO_DATA = -12;
	public static final int PAPER_OUT = -6;
	public static final int PLATEN_OPEN = -7;

	private static final String TAG = "Printer ";

	/**
	 * The queue is static, so all Printer objects share it, and each constructor call replaces it
	 * with an empty Vector; items stay queued after printing until iFlushBuf clears them.
	 */
	private static Vector<PrintItem> printQueue;

	/**
	 * Static like the queue; startTimeout creates a new Timer before each wait, and cancelTimeout
	 * cancels it and sets the field back to null.
	 */
	private static Timer timer;

	// Frame layout: frameStart, frameSecond, command, length (2 bytes, little endian), data, frameEnd
	private static byte frameStart = (byte) 0x8A;
	private static byte frameEnd = (byte) 0x04;
	private static byte frameSecond = (byte) 0x92;
	/**
	 * The command codes below fill the third frame byte in buildCommand; table and Unicode frames
	 * use 0x19 and 0x1E, and those frames are assembled by hand instead.
	 */
	private static byte cmdDiagnostics = (byte) 0x01;
	private static byte cmdTestPrint = (byte) 0x02;
	private static byte cmdPaperFeed = (byte) 0x03;
	private static byte cmdPrintData = (byte) 0x04;
	private static byte cmdBarcode = (byte) 0x05;
	private static byte cmdPacket = (byte) 0x06;
	private static byte cmdBitmap = (byte) 0x0F;
	private static byte cmdFirmwareNumber = (byte) 0x10;
	private static byte cmdReset = (byte) 0x11;
	private static byte cmdIdentify = (byte) 0x12;
	private static byte cmdBattery = (byte) 0x13;
	private static byte cmdSerialNumber = (byte) 0x14;

	/**
	 * Set to false at the start of each send method and polled every 100 or 200 ms while waiting
	 * for a reply; it is volatile so that a write from another thread is seen by the polling
	 * loops.
	 */
	static volatile boolean timedOut = false;

	private TimerTask timerTask;
	/**
	 * Delay passed to Timer.schedule in startTimeout, so the timeout task runs 15 seconds after
	 * polling for a reply begins.
	 */
	private long timeoutMillis = 15 * 1000;
	/**
	 * Status of the last call that returns data instead of a code (bGetBmpPackets,
	 * sGetFirmwareNumber, sGetSerialNumber), read back through iGetReturnCode;
	 * convertImageToPackets and buildPackets also write it on their exit paths.
	 */
	private int returnCode = 0;

	// BMP header values
	int signature = 0;
	int fileSize = 0;
	int dataOffset = 0;
	int headerSize = 0;
	/**
	 * imageWidth and imageHeight come from the info header and drive every pixel loop;
	 * convertAndPrint accepts only a width of exactly 384, while convertImageToPackets accepts any
	 * width up to 384.
	 */
	int imageWidth = 0;
	int imageHeight = 0;
	int bitsPerPixel = 0;
	int imageDataSize = 0;
	/**
	 * is24Bit selects a pixel stride of 3 bytes, otherwise 4 for a 32-bit image; readBmpHeader
	 * sets it before either converter reads it.
	 */
	boolean is24Bit = false;

	/**
	 * Source of the license mode and device verification that the public methods consult before
	 * touching the streams.
	 */
	Setup setup = null;
	InputStream inputStream = null;
	OutputStream outputStream = null;

	private String serialNumber = "";
	private String firmwareNumber = "";

	/**
	 * Both streams are kept as given and used for every frame; a null argument, or a stream that
	 * throws on flush or available, raises an Exception, so construction fails instead of
	 * producing a Printer whose streams did not answer.
	 */
	public Printer(Setup setup, OutputStream outSt, InputStream inSt) throws Exception
	{
		if (setup == null || outSt == null || inSt == null)
		{
			throw new Exception("Null Parameters");
		}
		try
		{
			// flush and available serve only as probes: either one throws on a stream that cannot
			// be used, and the catch turns that into the Invalid Streams exception.
			outSt.flush();
			inSt.available();
		}
		catch (Exception e)
		{
			throw new Exception("Invalid Streams\n" + e);
		}
		inputStream = inSt;
		outputStream = outSt;
		this.setup = setup;
		printQueue = new Vector<>();
	}

	// Sends the wake-up sequences to the printer
	private int runHandshake()
	{
		// Sends three wake-up sequences with pauses of 1.5 s, 1.5 s and 1 s after them, about 4
		// seconds plus the reply waits; only the result of the last probe is returned, because
		// each call overwrites iResult.
		int iResult = 0;
		sendSyncBytes();
		SystemClock.sleep(1500);
		iResult = sendProbeOne();
		SystemClock.sleep(1500);
		iResult = sendProbeTwo();
		SystemClock.sleep(1000);

		return iResult;
	}

	/**
	 * Eight bytes of 0xAA are written raw, without the frame bytes of buildCommand, and the reply
	 * is checked like any other command through sendAndCheckCode.
	 */
	private int sendSyncBytes()
	{
		byte[] bAryData = null;
		int iResult = 0;
		bAryData = new byte[8];
		bAryData[0] = (byte) 0xAA;
		bAryData[1] = (byte) 0xAA;
		bAryData[2] = (byte) 0xAA;
		bAryData[3] = (byte) 0xAA;
		bAryData[4] = (byte) 0xAA;
		bAryData[5] = (byte) 0xAA;
		bAryData[6] = (byte) 0xAA;
		bAryData[7] = (byte) 0xAA;
		iResult = sendAndCheckCode(bAryData);
		Setup.logDebug(TAG, "Resp 1 : " + iResult);
		return iResult;
	}

	/**
	 * Raw two-byte probe 01 05 sent without frame bytes; its result is logged and returned, then
	 * overwritten in runHandshake.
	 */
	private int sendProbeOne()
	{
		byte[] bAryData = null;
		int iResult = 0;
		bAryData = new byte[2];
		bAryData[0] = 0x01;
		bAryData[1] = 0x05;
		iResult = sendAndCheckCode(bAryData);
		Setup.logDebug(TAG, "Resp 2 : " + iResult);
		return iResult;
	}

	/**
	 * Raw two-byte probe 00 80; its result becomes the result of runHandshake.
	 */
	private int sendProbeTwo()
	{
		byte[] bAryData = null;
		int iResult = 0;
		bAryData = new byte[2];
		bAryData[0] = 0x00;
		bAryData[1] = (byte) 0x80;
		iResult = sendAndCheckCode(bAryData);
		Setup.logDebug(TAG, "Resp 3 : " + iResult);
		return iResult;
	}

	/**
	 * Sends the whole queue as one job. Every item becomes one or more rows of font code, 0x01 and
	 * the text bytes, all rows go into one list in queue order, and the list is cut into
	 * print-data commands of at most 50 rows. Returns NO_DATA on an empty queue; otherwise it
	 * returns the reply of the single command, or the first failing or last reply from
	 * sendPackets.
	 */
	private int printElementsForward()
	{
		int iPrintElementsCount = printQueue.size();
		int iResult = 0;

		if (printQueue.isEmpty())
			return NO_DATA;

		Setup.logDebug(TAG, ">>Total Elements: " + iPrintElementsCount);

		try
		{
			// Build individual queue items into packets
			ArrayList arrPackets = new ArrayList();
			boolean bSmall = false;
			boolean isFontReversed = false;
			String[] textLines;

			for (int i = 0; i < printQueue.size(); i++)
			{
				Setup.logDebug(TAG, ">>> ");
				PrintItem currentElement = printQueue.get(i);
				byte fontCodeCurrent = currentElement.fontCode;

				// Binary items already hold a full padded row from iAddData, so they become a
				// single row packet and skip the text splitting below.
				if (currentElement.isText == false)
				{
					arrPackets.add(prependCommandHeader(fontCodeCurrent, currentElement.binaryData));
					Setup.logDebug(TAG, ">>> >> > " + "CONTINUING DUE TO BINARY DATA ");
					continue;
				}

				// The limit -1 keeps trailing empty strings, so "A\n" gives two lines and the
				// empty one prints as a row of blanks through splitAndPad.
				textLines = currentElement.text.split("\n", -1);
				bSmall = currentElement.smallFont;
				isFontReversed = isReversedFont(currentElement.fontCode);

				Setup.logDebug(TAG, "     " + ">>> Current Font <" + HexString.bufferToHex(new byte[] { fontCodeCurrent })
						+ ">, Orientation rev: " + isFontReversed);

				// Large fonts wrap at 24 characters and small ones at 42; for a reversed font both
				// the lines and the rows within each line are taken last to first.
				if (!isFontReversed)
				{
					// Normal orientation
					for (int j = 0; j < textLines.length; j++)
					{
						String[] sRows;
						if (bSmall)
							sRows = splitAndPad(textLines[j], 42);
						else
							sRows = splitAndPad(textLines[j], 24);

						for (int k = 0; k < sRows.length; k++)
						{
							byte[] bRowPacket = prependCommandHeader(fontCodeCurrent,
									sRows[k].getBytes());
							Setup.logDebug(TAG, ">>> >> > " + sRows[k]);
							arrPackets.add(bRowPacket);
							Setup.logDebug(TAG, ">>> " + HexString.bufferToHex(bRowPacket));
						}
					}
				}
				else
				{
					// Reversed orientation: lines are sent last to first
					for (int j = (textLines.length) - 1; j >= 0; j--)
					{
						String[] sRows;
						if (bSmall)
							sRows = splitAndPad(textLines[j], 42);
						else
							sRows = splitAndPad(textLines[j], 24);

						for (int k = (sRows.length) - 1; k >= 0; k--)
						{
							byte[] bRowPacket = prependCommandHeader(fontCodeCurrent,
									sRows[k].getBytes());
							Setup.logDebug(TAG, "<<< " + "<< < " + sRows[k]);
							arrPackets.add(bRowPacket);
							Setup.logDebug(TAG, "<<< " + HexString.bufferToHex(bRowPacket));
						}
					}
				}
			}
			Setup.logDebug(TAG, "");
			Setup.logDebug(TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			Setup.logDebug(TAG, "");

			// Copies the raw list into an array so each row can be sized and concatenated; the log
			// at each entry skips the two header bytes to show only the text.
			byte[][] arrAryPackets = new byte[arrPackets.size()][];

			for (int i = 0; i < arrPackets.size(); i++)
			{
				arrAryPackets[i] = (byte[]) arrPackets.get(i);
				Setup.logDebug(TAG, "===>>> <" + i + ">: " + new String(arrAryPackets[i], 2, arrAryPackets[i].length - 2));
			}

			Setup.logDebug(TAG, "");
			int iTotalLen = 0;
			for (int i = 0; i < arrAryPackets.length; i++)
			{
				Setup.logDebug(TAG, ":::>>> " + "Len: " + arrAryPackets[i].length + " " + HexString.bufferToHex(arrAryPackets[i]) + ", " + (i + 1));
				iTotalLen += arrAryPackets[i].length;
			}
			Setup.logDebug(TAG, "Total Len: " + iTotalLen);

			Setup.logDebug(TAG, "");
			Setup.logDebug(TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			Setup.logDebug(TAG, "");

			// Up to 50 rows fit in one print-data command whose data is the rows joined end to
			// end, each 26 bytes for a large font or 44 for a small one.
			if (arrAryPackets.length <= 50)
			{
				ByteBuffer byteArr = new ByteBuffer();
				for (byte[] bRow : arrAryPackets)
				{
					byteArr.appendBytes(bRow);
				}
				byte[] bToPrint = byteArr.getBuffer();
				byte[] curElement = buildCommand(cmdPrintData, bToPrint);
				Setup.logDebug(TAG, ">>>>>>>>>> " + HexString.bufferToHex(curElement));
				return sendAndCheckCode(curElement);
			}

			// More than 50 lines: split into print commands of up to 50 lines each
			Setup.logDebug(TAG, ":::>>> " + "Multiple Packets: " + arrAryPackets.length + " Total Length: " + iTotalLen);

			// q full chunks plus one partial chunk when r is nonzero. Example: 120 rows give q =
			// 2, r = 20 and lim = 3, and the loop below fills chunks of rows 0-49, 50-99 and
			// 100-119.
			int q = (arrAryPackets.length / 50);
			int r = (arrAryPackets.length % 50);
			int lim = 0;

			if (r > 0)
				lim = q + 1;
			else
				lim = q;

			Setup.logDebug(TAG, ":::>>> " + "q:" + q + ", r:" + r + ", lim:" + lim);

			byte[] curElement = null;

			byte[][] matrixToSend = new byte[lim][];
			int iCountPackets = 0;

			ByteBuffer curPByteArr = new ByteBuffer();

			int iTotalLenAfterCal = 0;
			String sPayLoad = "";
			// Row 0 is appended before the loop, which then skips n = 0; each multiple of 50
			// closes the current chunk before that row starts the next one.
			curPByteArr.appendBytes(arrAryPackets[0]);
			for (int n = 0; n < arrAryPackets.length; n++)
			{
				if (n == 0) continue;
				sPayLoad += String.format(" i:%3d", n);

				// Closing a chunk wraps it in a print-data command in place, so matrixToSend ends
				// up holding complete frames.
				if (n % 50 == 0)
				{
					matrixToSend[iCountPackets++] = curPByteArr.getBuffer();
					sPayLoad += String.format(" >r:%2d Len: %d\n", r, matrixToSend[iCountPackets - 1].length);
					iTotalLenAfterCal += matrixToSend[iCountPackets - 1].length;
					curElement = buildCommand(cmdPrintData, matrixToSend[iCountPackets - 1]);
					matrixToSend[iCountPackets - 1] = curElement;

					Setup.logDebug(TAG, ">> " + sPayLoad + ", cmdLen: " + matrixToSend[iCountPackets - 1].length);
					sPayLoad = "";
					curPByteArr = new ByteBuffer();
				}
				curPByteArr.appendBytes(arrAryPackets[n]);
				// The final row closes the last chunk even when it holds a single row. Example: 51
				// rows give chunks 0-49 and 50, matching lim = 2.
				if (n == arrAryPackets.length - 1) // Last Packet
				{
					matrixToSend[iCountPackets++] = curPByteArr.getBuffer();
					sPayLoad += String.format(" >r:%2d Len: %d\n", r, matrixToSend[iCountPackets - 1].length);
					iTotalLenAfterCal += matrixToSend[iCountPackets - 1].length;
					curElement = buildCommand(cmdPrintData, matrixToSend[iCountPackets - 1]);
					matrixToSend[iCountPackets - 1] = curElement;

					Setup.logDebug(TAG, ">> " + sPayLoad + ", cmdLen: " + matrixToSend[iCountPackets - 1].length);
					sPayLoad = "";
					curPByteArr = new ByteBuffer();
				}
			}

			// The count comparison only logs; the frames are sent either way.
			if (iCountPackets == lim)
			{
				Setup.logDebug(TAG, ":::>>> " + "Total Now: " + iTotalLenAfterCal);
				Setup.logDebug(TAG, ":::>>> " + "Everthing looks ok....! " + iCountPackets);
			}
			else
			{
				Setup.logDebug(TAG, ":::>>> " + "Everthing NOT ok....! " + iCountPackets);
			}

			// sendPackets stops at the first command whose reply is not SUCCESS.
			return sendPackets(matrixToSend);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			iResult = -1;
		}
		return iResult;
	}

	/**
	 * Used when the queue holds 180-degree fonts. Each item is sent as its own job in queue order:
	 * its rows are cut into commands of at most 24 rows, and those commands are sent last to
	 * first. An item that fits in 24 rows goes out as a single command. The first failing command
	 * ends the print and its code is returned.
	 */
	private int printElementsReverse()
	{
		int iPrintElementsCount = printQueue.size();
		int iResult = 0;

		if (printQueue.isEmpty())
			return NO_DATA;

		Setup.logDebug(TAG, ">>Total Elements: " + iPrintElementsCount);

		try
		{
			ArrayList arrPackets;
			boolean bSmall = false;
			boolean isFontReversed = false;
			String[] textLines;

			for (int i = 0; i < printQueue.size(); i++)
			{
				// The row list is rebuilt for every item, unlike printElementsForward, which
				// collects the whole queue first.
				arrPackets = new ArrayList();
				Setup.logDebug(TAG, ">>> ");
				PrintItem currentElement = printQueue.get(i);
				byte fontCodeCurrent = currentElement.fontCode;

				if (currentElement.isText == false)
				{
					arrPackets.add(prependCommandHeader(fontCodeCurrent, currentElement.binaryData));
					Setup.logDebug(TAG, ">>> >> > " + "BINARY DATA ROW");
				}

				// Binary items contribute no text lines, so only the single row added above is
				// sent for them.
				textLines = currentElement.isText ? currentElement.text.split("\n", -1) : new String[0];
				bSmall = currentElement.smallFont;
				isFontReversed = isReversedFont(currentElement.fontCode);

				Setup.logDebug(TAG, "     " + ">>> Current Font <" + HexString.bufferToHex(new byte[] { fontCodeCurrent })
						+ ">, Orientation rev: " + isFontReversed);

				// Lines and their rows are collected last to first here; the copy below reverses
				// the list again, leaving arrAryPackets in top-to-bottom order.
				for (int j = (textLines.length) - 1; j >= 0; j--)
				{
					String[] sRows;
					if (bSmall)
						sRows = splitAndPad(textLines[j], 42);
					else
						sRows = splitAndPad(textLines[j], 24);

					for (int k = (sRows.length) - 1; k >= 0; k--)
					{
						byte[] bRowPacket = prependCommandHeader(fontCodeCurrent,
								sRows[k].getBytes());
						Setup.logDebug(TAG, "<<< " + "<< < " + sRows[k]);
						arrPackets.add(bRowPacket);
						Setup.logDebug(TAG, "<<< " + HexString.bufferToHex(bRowPacket));
					}
				}

				Setup.logDebug(TAG, "");
				Setup.logDebug(TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
				Setup.logDebug(TAG, "");

				byte[][] arrAryPackets = new byte[arrPackets.size()][];

				int listItem = 0;
				// Fills arrAryPackets from the end while reading arrPackets from the start.
				// Example: collected rows C, B, A become A, B, C.
				for (int j = arrPackets.size() - 1; j >= 0; j--)
				{
					arrAryPackets[j] = (byte[]) arrPackets.get(listItem++);
					Setup.logDebug(TAG, "===>>> <" + j + ">: " + new String(arrAryPackets[j], 2, arrAryPackets[j].length - 2));
				}

				Setup.logDebug(TAG, "");
				int iTotalLen = 0;
				for (int j = 0; j < arrAryPackets.length; j++)
				{
					Setup.logDebug(TAG, ":::>>> " + "Len: " + arrAryPackets[j].length + " " + HexString.bufferToHex(arrAryPackets[j]) + ", " + (j + 1));
					iTotalLen += arrAryPackets[j].length;
				}
				Setup.logDebug(TAG, "Total Len: " + iTotalLen);

				Setup.logDebug(TAG, "");
				Setup.logDebug(TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
				Setup.logDebug(TAG, "");

				// An item of up to 24 rows goes out as one print-data command, and a failure ends
				// the whole print.
				if (arrAryPackets.length <= 24)
				{
					ByteBuffer byteArr = new ByteBuffer();
					for (byte[] bRow : arrAryPackets)
					{
						byteArr.appendBytes(bRow);
					}
					byte[] bToPrint = byteArr.getBuffer();
					byte[] curElement = buildCommand(cmdPrintData, bToPrint);
					Setup.logDebug(TAG, ">>>>>>>>>> " + HexString.bufferToHex(curElement));
					iResult = sendAndCheckCode(curElement);
					if (iResult != Setup.SUCCESS)
						return iResult;
				}
				else
				{
					// More than 24 lines: split into print commands of up to 24 lines each
					Setup.logDebug(TAG, ":::>>> " + "Multiple Packets: " + arrAryPackets.length + " Total Length: " + iTotalLen);

					// Same chunking as the forward path with 24 in place of 50. Example: 60 rows
					// give q = 2, r = 12 and lim = 3, with chunks of rows 0-23, 24-47 and 48-59.
					int q = (arrAryPackets.length / 24);
					int r = (arrAryPackets.length % 24);
					int lim = 0;

					if (r > 0)
						lim = q + 1;
					else
						lim = q;

					Setup.logDebug(TAG, ":::>>> " + "q:" + q + ", r:" + r + ", lim:" + lim);

					byte[] curElement = null;

					byte[][] matrixToSend = new byte[lim][];
					int iCountPackets = 0;

					ByteBuffer curPByteArr = new ByteBuffer();

					int iTotalLenAfterCal = 0;
					String sPayLoad = "";
					curPByteArr.appendBytes(arrAryPackets[0]);
					for (int n = 0; n < arrAryPackets.length; n++)
					{
						if (n == 0) continue;
						sPayLoad += String.format(" i:%3d", n);

						if (n % 24 == 0)
						{
							matrixToSend[iCountPackets++] = curPByteArr.getBuffer();
							sPayLoad += String.format(" >r:%2d Len: %d\n", r, matrixToSend[iCountPackets - 1].length);
							iTotalLenAfterCal += matrixToSend[iCountPackets - 1].length;
							curElement = buildCommand(cmdPrintData, matrixToSend[iCountPackets - 1]);
							matrixToSend[iCountPackets - 1] = curElement;

							Setup.logDebug(TAG, ">> " + sPayLoad + ", cmdLen: " + matrixToSend[iCountPackets - 1].length);
							sPayLoad = "";
							curPByteArr = new ByteBuffer();
						}
						curPByteArr.appendBytes(arrAryPackets[n]);
						if (n == arrAryPackets.length - 1) // Last Packet
						{
							matrixToSend[iCountPackets++] = curPByteArr.getBuffer();
							sPayLoad += String.format(" >r:%2d Len: %d\n", r, matrixToSend[iCountPackets - 1].length);
							iTotalLenAfterCal += matrixToSend[iCountPackets - 1].length;
							curElement = buildCommand(cmdPrintData, matrixToSend[iCountPackets - 1]);
							matrixToSend[iCountPackets - 1] = curElement;

							Setup.logDebug(TAG, ">> " + sPayLoad + ", cmdLen: " + matrixToSend[iCountPackets - 1].length);
							sPayLoad = "";
							curPByteArr = new ByteBuffer();
						}
					}

					if (iCountPackets == lim)
					{
						Setup.logDebug(TAG, ":::>>> " + "Total Now: " + iTotalLenAfterCal);
						Setup.logDebug(TAG, ":::>>> " + "Everthing looks ok....! " + iCountPackets);
					}
					else
					{
						Setup.logDebug(TAG, ":::>>> " + "Everthing NOT ok....! " + iCountPackets);
					}

					// Commands are sent last to first
					byte[][] reversedCommands = new byte[matrixToSend.length][];

					// Reverses the frames: for the 60-row example the chunk of rows 48-59 is sent
					// first and the chunk of rows 0-23 last.
					int m = 0;
					int n = matrixToSend.length - 1;
					while (n >= 0)
					{
						reversedCommands[n] = matrixToSend[m];
						n--;
						m++;
					}

					// A successful item moves on to the next queued item; any other code ends the
					// print.
					iResult = sendPackets(reversedCommands);
					if (iResult == Setup.SUCCESS)
						continue;

					return iResult;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			iResult = -1;
		}
		return iResult;
	}

	/**
	 * Sends one table row directly, without queuing. bData must be exactly 42 bytes for a small
	 * font or 24 for a large one, and the frame carries the font code and 0x01 ahead of it, with
	 * command 0x19.
	 */
	private int printTableData(Font font, byte[] bData)
	{
		if (this.inputStream == null || this.outputStream == null || bData == null || bData.length == 0)
			return Setup.PARAM_ERROR;
		byte[] bBuff = null;
		boolean bSmallFont = false;
		int fCode = 0;
		// The font codes match iAddData: 0x90-0x97 for upright fonts and 0xD0-0xD7 for their
		// 180-degree forms; the small fonts are the codes ending in 2, 3, 6 and 7.
		if (font == Font.LARGE_NORMAL)
			fCode = 0x90;
		else if (font == Font.LARGE_BOLD)
			fCode = 0x91;
		else if (font == Font.SMALL_NORMAL)
		{
			fCode = 0x92;
			bSmallFont = true;
		}
		else if (font == Font.SMALL_BOLD)
		{
			fCode = 0x93;
			bSmallFont = true;
		}
		else if (font == Font.UL_LARGE_NORMAL)
			fCode = 0x94;
		else if (font == Font.UL_LARGE_BOLD)
			fCode = 0x95;
		else if (font == Font.UL_SMALL_NORMAL)
		{
			fCode = 0x96;
			bSmallFont = true;
		}
		else if (font == Font.UL_SMALL_BOLD)
		{
			fCode = 0x97;
			bSmallFont = true;
		}
		else if (font == Font.LARGE_NORMAL_180)
			fCode = 0xD0;
		else if (font == Font.LARGE_BOLD_180)
			fCode = 0xD1;
		else if (font == Font.SMALL_NORMAL_180)
		{
			fCode = 0xD2;
			bSmallFont = true;
		}
		else if (font == Font.SMALL_BOLD_180)
		{
			fCode = 0xD3;
			bSmallFont = true;
		}
		else if (font == Font.UL_LARGE_NORMAL_180)
			fCode = 0xD4;
		else if (font == Font.UL_LARGE_BOLD_180)
			fCode = 0xD5;
		else if (font == Font.UL_SMALL_NORMAL_180)
		{
			fCode = 0xD6;
			bSmallFont = true;
		}
		else if (font == Font.UL_SMALL_BOLD_180)
		{
			fCode = 0xD7;
			bSmallFont = true;
		}
		else
			return Setup.PARAM_ERROR;
		try
		{
			int iNoofBytes = 0;
			if (bSmallFont)
			{
				if (bData == null || bData.length != 42)
				{
					Setup.logDebug(TAG, "Param error 42");
					return Setup.PARAM_ERROR;
				}
				// iNoofBytes counts the two font bytes together with the data, 44 for a small row
				// and 26 for a large one, and becomes the frame's length field.
				iNoofBytes = 42 + 2;
			}
			else
			{
				if (bData == null || bData.length != 24)
				{
					Setup.logDebug(TAG, "Param error 24");
					return Setup.PARAM_ERROR;
				}
				iNoofBytes = 24 + 2;
			}
			// Frame size is 3 start bytes, 2 length bytes, 2 font bytes, the data and 1 end byte,
			// which is iNoofBytes + 6: 50 bytes for a small row and 32 for a large one.
			bBuff = new byte[iNoofBytes + 6];
			// The first two bytes equal frameStart and frameSecond, and the third is command 0x19.
			byte[] bCmdStart = HexString.hexToBuffer("8A9219");
			byte[] bLength = new byte[] { (byte) (iNoofBytes & 0xFF), (byte) ((iNoofBytes >> 8) & 0xFF) };
			byte[] bFont = new byte[] { (byte) fCode, 1 };
			byte[] bFrameEnd = new byte[] { frameEnd };
			System.arraycopy(bCmdStart, 0, bBuff, 0, bCmdStart.length);
			System.arraycopy(bLength, 0, bBuff, bCmdStart.length, bLength.length);
			System.arraycopy(bFont, 0, bBuff, bCmdStart.length + bLength.length,
					bFont.length);
			System.arraycopy(bData, 0, bBuff, bCmdStart.length + bLength.length + bFont.length,
					bData.length);
			System.arraycopy(bFrameEnd, 0, bBuff, bCmdStart.length + bLength.length
					+ bFont.length + bData.length, bFrameEnd.length);
		}
		catch (Exception ex)
		{
			Setup.logError(TAG, "Table print Protocol Exception");
			ex.printStackTrace();
			return Setup.FAILURE;
		}
		// Reached only when the frame was built; the reply is checked like every other command.
		return sendAndCheckCode(bBuff);
	}

	/**
	 * Reads the BMP header and, when it is valid, hands the same stream, now at the pixel data, to
	 * convertAndPrint; any header problem becomes FILE_ERROR.
	 */
	private int printBmpStream(InputStream isPrintDataInputStream, boolean isGrayscale)
	{
		int iRet;
		if (!readBmpHeader(isPrintDataInputStream))
		{
			iRet = FILE_ERROR;
		}
		else
		{
			Setup.logDebug(TAG, "Got the file INFO........!");
			iRet = convertAndPrint(isPrintDataInputStream, isGrayscale);
		}
		return iRet;
	}

	/**
	 * Validates the data for the chosen symbology and sends one barcode frame whose payload starts
	 * with a type byte (0x90 to 0x98, or 0x9B) followed by the data. Each branch has its own
	 * length limit and character check: text that is too long gives PARAM_ERROR, and a character
	 * outside the allowed set gives CHARACTER_NOT_SUPPORTED.
	 */
	private int printBarcode(OutputStream outputStream, InputStream inputStream, Barcode bType, String sBarcodeData)
	{
		int retVal = 0;
		// A null or empty string is refused here, so the per-type checks below only see text of
		// length 1 or more.
		if (inputStream == null || outputStream == null || sBarcodeData == null || sBarcodeData.length() == 0)
			return Setup.PARAM_ERROR;
		try
		{
			byte[] data;

			if (bType == Barcode.COMPRESSED_2of5)
			{
				if (sBarcodeData == null || sBarcodeData.length() > 25)
				{
					retVal = Setup.PARAM_ERROR;
				}
				else if (!isDigitString(sBarcodeData, 25))
				{
					retVal = CHARACTER_NOT_SUPPORTED;
				}
				else
				{
					// The type byte, written as two hex digits, is put in front of the
					// HexString.stringToHex form of the data, and the whole string is turned back
					// into bytes for buildCommand.
					String sCmdStr = "92" + HexString.stringToHex(sBarcodeData);
					data = HexString.hexToBuffer(sCmdStr);
					byte[] bCommand = buildCommand(cmdBarcode, data);
					retVal = sendAndCheckCode(bCommand);
				}
			}
			else if (bType == Barcode.UNCOMPRESSED_2of5)
			{
				if (sBarcodeData == null || sBarcodeData.length() > 12)
				{
					retVal = Setup.PARAM_ERROR;
				}
				else if (!isDigitString(sBarcodeData, 12))
				{
					retVal = CHARACTER_NOT_SUPPORTED;
				}
				else
				{
					String sCmdStr = "93" + HexString.stringToHex(sBarcodeData);
					data = HexString.hexToBuffer(sCmdStr);
					byte[] bCommand = buildCommand(cmdBarcode, data);
					retVal = sendAndCheckCode(bCommand);
				}
			}
			else if (bType == Barcode.COMPRESSED_3of9)
			{
				if (sBarcodeData == null || sBarcodeData.length() > 25)
				{
					retVal = Setup.PARAM_ERROR;
				}
				else if (!isCode39String(sBarcodeData.getBytes()))
				{
					retVal = CHARACTER_NOT_SUPPORTED;
				}
				else
				{
					String sCmdStr = "90" + HexString.stringToHex(sBarcodeData);
					data = HexString.hexToBuffer(sCmdStr);
					byte[] bCommand = buildCommand(cmdBarcode, data);
					retVal = sendAndCheckCode(bCommand);
				}
			}
			else if (bType == Barcode.UNCOMPRESSED_3of9)
			{
				if (sBarcodeData == null || sBarcodeData.length() > 12)
				{
					retVal = Setup.PARAM_ERROR;
				}
				else if (!isCode39String(sBarcodeData.getBytes()))
				{
					retVal = CHARACTER_NOT_SUPPORTED;
				}
				else
				{
					String sCmdStr = "91" + HexString.stringToHex(sBarcodeData);
					data = HexString.hexToBuffer(sCmdStr);
					byte[] bCommand = buildCommand(cmdBarcode, data);
					retVal = sendAndCheckCode(bCommand);
				}
			}
			else if (bType == Barcode.EAN13_STANDARD)
			{
				if (sBarcodeData == null || sBarcodeData.length() > 12)
				{
					retVal = Setup.PARAM_ERROR;
				}
				else if (!isDigitString(sBarcodeData, 12))
				{
					retVal = CHARACTER_NOT_SUPPORTED;
				}
				else
				{
					String sCmdStr = "94" + HexString.stringToHex(sBarcodeData);
					data = HexString.hexToBuffer(sCmdStr);
					byte[] bCommand = buildCommand(cmdBarcode, data);
					retVal = sendAndCheckCode(bCommand);
				}
			}
			else if (bType == Barcode.CODE_93)
			{
				// CODE_93 and CODE_93_HORIZONTAL accept the same character set as the 3 of 9
				// types, checked with isCode39String.
				if (sBarcodeData == null || sBarcodeData.length() > 14)
				{
					retVal = Setup.PARAM_ERROR;
				}
				else if (!isCode39String(sBarcodeData.getBytes()))
				{
					retVal = CHARACTER_NOT_SUPPORTED;
				}
				else
				{
					String sCmdStr = "95" + HexString.stringToHex(sBarcodeData);
					data = HexString.hexToBuffer(sCmdStr);
					byte[] bCommand = buildCommand(cmdBarcode, data);
					retVal = sendAndCheckCode(bCommand);
				}
			}
			else if (bType == Barcode.CODE_128)
			{
				if (sBarcodeData == null || sBarcodeData.length() > 14)
				{
					retVal = Setup.PARAM_ERROR;
				}
				else if (!isCode128String(sBarcodeData.getBytes()))
				{
					retVal = CHARACTER_NOT_SUPPORTED;
				}
				else
				{
					String sCmdStr = "96" + HexString.stringToHex(sBarcodeData);
					data = HexString.hexToBuffer(sCmdStr);
					byte[] bCommand = buildCommand(cmdBarcode, data);
					retVal = sendAndCheckCode(bCommand);
				}
			}
			else if (bType == Barcode.CODE_93_HORIZONTAL)
			{
				if (sBarcodeData == null || sBarcodeData.length() > 50)
				{
					retVal = Setup.PARAM_ERROR;
				}
				else if (!isCode39String(sBarcodeData.getBytes()))
				{
					retVal = CHARACTER_NOT_SUPPORTED;
				}
				else
				{
					String sCmdStr = "97" + HexString.stringToHex(sBarcodeData);
					data = HexString.hexToBuffer(sCmdStr);
					byte[] bCommand = buildCommand(cmdBarcode, data);
					retVal = sendAndCheckCode(bCommand);
				}
			}
			else if (bType == Barcode.CODE_128_HORIZONTAL)
			{
				if (sBarcodeData == null || sBarcodeData.length() > 50)
				{
					retVal = Setup.PARAM_ERROR;
				}
				else if (!isCode128String(sBarcodeData.getBytes()))
				{
					retVal = CHARACTER_NOT_SUPPORTED;
				}
				else
				{
					String sCmdStr = "98" + HexString.stringToHex(sBarcodeData);
					data = HexString.hexToBuffer(sCmdStr);
					byte[] bCommand = buildCommand(cmdBarcode, data);
					retVal = sendAndCheckCode(bCommand);
				}
			}
			else if (bType == Barcode.CODE_25_HORIZONTAL)
			{
				if (sBarcodeData == null || sBarcodeData.length() > 50)
				{
					retVal = Setup.PARAM_ERROR;
				}
				else if (!isDigitString(sBarcodeData, 50))
				{
					retVal = CHARACTER_NOT_SUPPORTED;
				}
				else
				{
					// CODE_25_HORIZONTAL accepts up to 50 digits, the longest of the digit-only
					// types.
					String sCmdStr = "9B" + HexString.stringToHex(sBarcodeData);
					data = HexString.hexToBuffer(sCmdStr);
					byte[] bCommand = buildCommand(cmdBarcode, data);
					retVal = sendAndCheckCode(bCommand);
				}
			}
			else
			{
				return Setup.PARAM_ERROR;
			}
		}
		catch (Exception ex)
		{
			// Any exception while encoding or sending is reported as PARAM_ERROR rather than
			// FAILURE.
			return Setup.PARAM_ERROR;
		}

		return retVal;
	}

	/**
	 * Sends caller-encoded bytes as one frame with command 0x1E and the font bytes FF 01 ahead of
	 * the data. The streams passed in are only null-checked; sendAndCheckCode writes to the
	 * instance streams.
	 */
	private int printUnicodeData(OutputStream outputStream, InputStream inputStream, byte[] bData)
	{
		if (inputStream == null || outputStream == null || bData == null || bData.length == 0)
			return Setup.PARAM_ERROR;
		byte[] bCmdStart, bFont, bLength, bFrameEnd;

		timedOut = false;

		int PrintDataSize = bData.length;
		// Same start bytes as frameStart and frameSecond, with command 0x1E.
		bCmdStart = new byte[] { (byte) 0x8A, (byte) 0x92, (byte) 0x1E };
		bFont = new byte[] { (byte) 0xFF, (byte) 0x01 };
		int iNoofBytes = 0;
		if (bData != null)
			iNoofBytes = bData.length + 2;
		else
			iNoofBytes = 0;
		byte bLengthLow = (byte) (iNoofBytes & 0xFF);
		byte bLengthHigh = (byte) ((iNoofBytes >> 8) & 0xFF);
		// 2 byte little endian
		bLength = new byte[] { (bLengthLow), (bLengthHigh) };
		bFrameEnd = new byte[] { 0x04 };
		// Example: 10 data bytes give a length field of 12, sent as 0C 00, and a frame of 3 + 2 +
		// 2 + 10 + 1 = 18 bytes.
		int arrLength = bCmdStart.length + bFont.length + bLength.length + PrintDataSize + bFrameEnd.length;
		byte[] totalDatatoSend;
		try
		{
			totalDatatoSend = new byte[arrLength];
			System.arraycopy(bCmdStart, 0, totalDatatoSend, 0, bCmdStart.length);
			// The length (bLength) is copied before bFont so that it follows the command byte, as in
			// every frame.
			System.arraycopy(bLength, 0, totalDatatoSend, bCmdStart.length, bLength.length);
			System.arraycopy(bFont, 0, totalDatatoSend, bCmdStart.length + bLength.length, bFont.length);
			System.arraycopy(bData, 0, totalDatatoSend, bCmdStart.length + bLength.length + bFont.length, bData.length);
			System.arraycopy(bFrameEnd, 0, totalDatatoSend, bCmdStart.length + bLength.length + bFont.length + bData.length, bFrameEnd.length);
			Setup.logDebug(TAG, "Unicode data print 1 command:\n" + HexString.bufferToHex(totalDatatoSend));
		}
		catch (Exception ex)
		{
			Setup.logError(TAG, "Exception Generated...!");
			ex.printStackTrace();
			return Setup.FAILURE;
		}
		return sendAndCheckCode(totalDatatoSend);
	}

	/**
	 * Sends a status request and parses the reply.
	 * statusType: 1 battery level, 2 peripherals, 3 serial number, 4 firmware number.
	 */
	private int sendAndReadStatus(byte[] dataToSend, int length, int statusType)
	{
		// Sends a status request and waits like sendAndCheckCode, but reads the reply with one
		// read of up to 20 bytes and parses it by statusType. length is the exact reply size
		// expected for types 2 to 4. Returns FAILURE for a reply of the wrong size and NO_RESPONSE
		// on timeout.
		int responseCode = Setup.FAILURE;
		byte[] bResp = new byte[20];

		timedOut = false;

		try
		{
			outputStream.flush();
			// Skipping whatever is already available drops stale bytes, so the read below sees
			// only this request's reply.
			inputStream.skip(inputStream.available());
			outputStream.write(dataToSend);
			// A fixed 1-second pause before the timeout starts gives the device time to answer;
			// the poll below then runs every 100 ms.
			SystemClock.sleep(1000);

			startTimeout();
			Setup.logDebug(TAG, "Response Length : " + inputStream.available());
			while (true)
			{
				if (timedOut == true)
				{
					cancelTimeout();
					return Setup.NO_RESPONSE;
				}
				SystemClock.sleep(100);

				if (inputStream.available() > 0)
				{
					break;
				}
			}

			cancelTimeout();

			// One read takes whatever is available, up to 20 bytes; the size checks below compare
			// that count with the expected reply length.
			int len = inputStream.read(bResp);

			Setup.logDebug(TAG, "Response : " + HexString.bufferToHex(bResp, 0, len));

			if (statusType == 1)
			{
				// Battery status
				if (len == 7)
				{
					// Battery level from the low nibbles of two digit bytes. Example: bytes 0x38
					// and 0x35 give 8 * 10 + 5 = 85.
					responseCode = ((bResp[3] & 0x0F) * 10) + (bResp[4] & 0x0F);
				}
				else if (len == 8)
				{
					// An 8-byte reply carries three digits. Example: 0x31, 0x30, 0x30 give 100.
					responseCode = ((bResp[3] & 0x0F) * 100) + ((bResp[4] & 0x0F) * 10) + (bResp[5] & 0x0F);
				}
				else
				{
					return responseCode;
				}
				Setup.logDebug(TAG, "Ret : " + responseCode);
				return responseCode;
			}
			if (statusType == 2)
			{
				// Identify peripherals
				if (len != length)
				{
					Setup.logDebug(TAG, "Improper Response Length");
					return responseCode;
				}

				return bResp[4] & 0xFF;
			}
			if (statusType == 3)
			{
				// Serial number
				serialNumber = "";
				if (len != length)
				{
					Setup.logDebug(TAG, "Improper Response Length");
					return responseCode;
				}

				// Reply layout for a serial number is 3 header bytes, 13 characters and 1 more
				// byte, the 17 bytes that sGetSerialNumber asks for; the string uses the platform
				// default charset.
				byte[] bSno = new byte[13];
				System.arraycopy(bResp, 3, bSno, 0, 13);
				String sSerialNumber = new String(bSno);

				Setup.logDebug(TAG, "Serial Number is : " + sSerialNumber);
				serialNumber = sSerialNumber;
				return Setup.SUCCESS;
			}
			if (statusType == 4)
			{
				// Firmware number
				firmwareNumber = "";
				if (len != length)
				{
					Setup.logDebug(TAG, "Improper Response Length");
					return responseCode;
				}

				// Firmware replies hold 9 characters after the same 3-byte header, 13 bytes with
				// the trailing byte, as sGetFirmwareNumber expects.
				byte[] bFirmware = new byte[9];
				System.arraycopy(bResp, 3, bFirmware, 0, 9);
				String sFirmware = new String(bFirmware);

				Setup.logDebug(TAG, "Serial Number is : " + sFirmware);
				firmwareNumber = sFirmware;
				responseCode = Setup.SUCCESS;
			}
		}
		catch (Exception e)
		{
			Setup.logDebug(TAG, "        EXCEPTION OCCOURED " + e);
			e.printStackTrace();
			cancelTimeout();
		}

		return responseCode;
	}

	/**
	 * Builds a 16-bit value through a hex string: the two bytes are put in big-endian order and
	 * parsed as hex. Example: little-endian bytes 42 4D give 0x4D42 = 19778, the value
	 * readBmpHeader compares the signature with.
	 */
	private int readTwoByteInt(byte[] bInput, int dOffSet, boolean bBigEndian)
	{
		byte[] bRB = new byte[2];

		if (bBigEndian)
		{
			bRB[0] = bInput[dOffSet];
			bRB[1] = bInput[dOffSet + 1];
		}
		else
		{
			bRB[0] = bInput[dOffSet + 1];
			bRB[1] = bInput[dOffSet];
		}

		return Integer.parseInt(HexString.bufferToHex(bRB), 16);
	}

	/**
	 * XOR of the first count entries. Example: 24 01 FF gives DA.
	 */
	private int xorChecksum(int[] bData, int count)
	{
		int xRet = 0;
		for (int i = 0; i < count; i++)
		{
			xRet = xRet ^ bData[i];
		}

		return xRet;
	}

	/**
	 * Frames a command as 8A 92, the command byte, the data length low byte then high byte, the
	 * data and 04; null data gives a length of zero and no data bytes. Example: cmdPaperFeed with
	 * null gives 8A 92 03 00 00 04, and 9600 data bytes give the length bytes 80 25. Returns null
	 * if building throws.
	 */
	private byte[] buildCommand(byte cmdByte, byte[] data)
	{
		byte[] byteCommand = null;
		try
		{
			ByteBuffer frame = new ByteBuffer();
			frame.appendByte(frameStart);
			frame.appendByte(frameSecond);
			frame.appendByte(cmdByte);

			int dataLen = 0;
			if (data != null)
			{
				dataLen = data.length;
			}
			byte lenHigh = (byte) ((dataLen >> 8) & 0xFF);
			byte lenLow = (byte) (dataLen & 0xFF);
			frame.appendByte(lenLow);
			frame.appendByte(lenHigh);
			if (dataLen > 0)
				frame.appendBytes(data);
			frame.appendByte(frameEnd);
			byteCommand = frame.getBuffer();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			byteCommand = null;
		}
		return byteCommand;
	}

	/**
	 * Returns nosToFill copies of filler; the text builders use it to give every row the same font
	 * code.
	 */
	private static byte[] fillBytes(int nosToFill, byte filler)
	{
		byte[] filledBytes = new byte[nosToFill];
		for (int i = 0; i < filledBytes.length; i++)
		{
			filledBytes[i] = filler;
		}
		return filledBytes;
	}

	/**
	 * Reads exactly iReadNoofBytes single bytes, blocking on each, while holding the stream's
	 * lock. A read that returns -1 at end of stream is stored as 0xFF, and a read that throws is
	 * skipped, so the result can be shorter than asked.
	 */
	private byte[] readBytes(int iReadNoofBytes, InputStream is)
	{
		byte[] byteBuff = null;
		Setup.logDebug(TAG, "<<<<<<<<<<  iReadNoofBytes : " + iReadNoofBytes);

		ByteBuffer byteStream = new ByteBuffer();
		synchronized (is)
		{
			for (int i = 0; i < iReadNoofBytes; i++)
			{
				try
				{
					byteStream.appendByte((byte) is.read());
				}
				catch (Exception e)
				{
					Setup.logDebug(TAG, "Exception is " + e);
				}
			}
		}

		byteBuff = byteStream.getBuffer();

		// An empty result becomes null, and both send methods then keep their FAILURE result.
		if (byteBuff.length == 0)
			byteBuff = null;
		else
		{
			Setup.logDebug(TAG, ">>>>>>>>>>  Response  <" + iReadNoofBytes + "> " + HexString.bufferToHex(byteBuff));
			Setup.logDebug(TAG, "Response: " + HexString.bufferToHex(byteBuff));
		}

		return byteBuff;
	}

	/**
	 * Turns a 3x3 block of dither levels into three 24-bit masks, one per line, setting a dot
	 * where the level is at or below that position's threshold. Dots go to bits 23, 22 and 21
	 * (8388608, 4194304 and 2097152) for left, middle and right, ready for convertAndPrint to
	 * shift into place.
	 */
	private int[] packDitherBits(int topLeft, int topMiddle, int topRight, int middleLeft, int center, int middleRight, int bottomLeft, int bottomMiddle, int bottomRight)
	{
		int[] output = new int[3];
		// Thresholds by position, row by row. Example: level 5 sets the dots whose thresholds are
		// 5 or more, which are top middle, middle left, center, bottom left and bottom right.
		// Level 0 sets all nine, and level 9 sets only bottom right.
		int[] thresholds = { 1, 8, 4, 7, 6, 3, 5, 2, 9 };
		int dotTopLeft = 0;
		int dotTopMiddle = 0;
		int dotTopRight = 0;

		int dotMiddleLeft = 0;
		int dotCenter = 0;
		int dotMiddleRight = 0;

		int dotBottomLeft = 0;
		int dotBottomMiddle = 0;
		int dotBottomRight = 0;
		if (topLeft <= thresholds[0])
			dotTopLeft = 1;
		if (topMiddle <= thresholds[1])
			dotTopMiddle = 1;
		if (topRight <= thresholds[2])
			dotTopRight = 1;

		int set = 0;
		if (dotTopLeft == 1)
			set |= 8388608;
		if (dotTopMiddle == 1)
			set |= 4194304;
		if (dotTopRight == 1)
			set |= 2097152;

		output[0] = set;

		if (middleLeft <= thresholds[3])
			dotMiddleLeft = 1;
		if (center <= thresholds[4])
			dotCenter = 1;
		if (middleRight <= thresholds[5])
			dotMiddleRight = 1;

		set = 0;
		if (dotMiddleLeft == 1)
			set |= 8388608;
		if (dotCenter == 1)
			set |= 4194304;
		if (dotMiddleRight == 1)
			set |= 2097152;

		output[1] = set;

		if (bottomLeft <= thresholds[6])
			dotBottomLeft = 1;
		if (bottomMiddle <= thresholds[7])
			dotBottomMiddle = 1;
		if (bottomRight <= thresholds[8])
			dotBottomRight = 1;

		set = 0;
		if (dotBottomLeft == 1)
			set |= 8388608;
		if (dotBottomMiddle == 1)
			set |= 4194304;
		if (dotBottomRight == 1)
			set |= 2097152;

		output[2] = set;
		return output;
	}

	// Splits the string into chunks of minLen characters, padding the last chunk with blanks
	private static String[] splitAndPad(String sStringToSplit, int minLen)
	{
		String[] rows;

		// An empty line still yields one row of minLen blanks, so blank lines keep their vertical
		// space.
		if (sStringToSplit.length() == 0)
		{
			rows = new String[] { "" };
			for (int i = 0; i < minLen; i++)
			{
				rows[0] = rows[0].concat(" ");
			}
			return rows;
		}
		// The row count is the length divided by minLen, rounded up. Example: 50 characters at 24
		// give 3 rows of 24, 24 and 2 characters.
		rows = new String[(int) Math.ceil((double) sStringToSplit.length() / minLen)];

		int lastIndex = rows.length - 1;
		int chunkPos = 0;

		for (int i = 0; i < lastIndex; i++)
		{
			rows[i] = sStringToSplit.substring(chunkPos, chunkPos + minLen);
			chunkPos += minLen;
		}

		rows[lastIndex] = sStringToSplit.substring(chunkPos);

		// Padding works on the bytes of the last chunk; in the 50-character example the
		// 2-character chunk gets 22 blanks. A chunk that encodes to more than minLen bytes is cut
		// to minLen bytes.
		if (rows[lastIndex].length() != minLen)
		{
			byte[] paddedRow = new byte[minLen];
			byte[] lineItemOriginal = rows[lastIndex].getBytes();

			int len = lineItemOriginal.length;
			if (len > minLen)
				len = minLen;

			System.arraycopy(lineItemOriginal, 0, paddedRow, 0, len);

			for (int j = minLen - 1; j >= len; j--)
			{
				paddedRow[j] = 0x20;
			}
			rows[lastIndex] = new String(paddedRow);
		}
		return rows;
	}

	/**
	 * Converts a BMP stream whose header was already read into draw-image packet commands, for
	 * later printing through iBmpPrint(byte[][]). Pixels become 1 bit each, rows are padded to
	 * whole bytes, and buildPackets run-length encodes them. On a failure it returns null and sets
	 * returnCode.
	 */
	private byte[][] convertImageToPackets(InputStream isPrintDataInputStream)
	{
		Setup.logDebug(TAG, ">>>>>>>>> convertAndPrintNew...");
		int[] arrRGB = new int[4];
		byte[][] bOutPutBufferPackets;

		try
		{
			// 24-bit pixels take 3 bytes and 32-bit pixels 4; only the first three bytes of each
			// pixel are tested.
			int iPixelStride = is24Bit ? 3 : 4;
			Setup.logDebug(TAG, ">>>>>>>> AFTER new size.....< 2 >....!");
			byte[] bSrcTemp = new byte[8192];
			Setup.logDebug(TAG, ">>>>>>>> AFTER new size.....< 2a >....!");
			ByteBuffer byteStream = new ByteBuffer();

			int iBytesRead;
			// The whole rest of the stream is buffered before conversion, so pixel reads index
			// into memory.
			while ((iBytesRead = isPrintDataInputStream.read(bSrcTemp)) >= 0)
			{
				byteStream.appendBytes(bSrcTemp, iBytesRead);
			}
			byte[] bPixel = byteStream.getBuffer();
			Setup.logDebug(TAG, ">>>>>>>> AFTER new size.....< 2b >....!");

			// Widths over 384 are refused, as is pixel data too short for the header's dimensions.
			if (this.imageWidth > 384 || !hasPixelData(bPixel, iPixelStride))
			{
				Setup.logDebug(TAG, "Image size not supported : " + this.imageWidth + " x " + this.imageHeight);
				isPrintDataInputStream.close();
				returnCode = FILE_ERROR;
				return null;
			}
			// Each row takes (width + 7) / 8 bytes. Example: width 100 gives 13 bytes per row, the
			// last one holding 4 pixels and 4 white bits.
			int[] bmpbuffer = new int[((this.imageWidth + 7) / 8) * this.imageHeight];

			// Pack 8 pixels per byte; a dark pixel sets its bit
			int byteForBlackOrWhite = 0x80;
			int k = 0;
			int byteEquivalentOfEightPixels = 0;
			int pixelOffset = 0;
			int totalArraySize = this.imageWidth * this.imageHeight;
			// Pixels are read in file order, skipping each row's padding to 4 bytes, and packed 8
			// per byte with the most significant bit first. Each row starts on a byte of its own,
			// so the last byte of a row whose width is not a multiple of 8 ends in white.
			for (int pixel = 0; pixel < totalArraySize; pixel++)
			{
				arrRGB[0] = bPixel[pixelOffset];
				arrRGB[1] = bPixel[pixelOffset + 1];
				arrRGB[2] = bPixel[pixelOffset + 2];
				pixelOffset += iPixelStride;

				// The bytes are sign-extended, so bytes of 0x80 and above become negative and fail
				// the test; a pixel counts as dark exactly when all three bytes are below 0x80.
				// Example: 0x7F gives 0x7F ^ 0xFF = 128, which is above 100.
				if ((arrRGB[0] ^ 0xFF) > 100 && (arrRGB[1] ^ 0xFF) > 100 && (arrRGB[2] ^ 0xFF) > 100)
				{
					byteEquivalentOfEightPixels |= byteForBlackOrWhite;
				}
				byteForBlackOrWhite >>= 1;

				boolean blRowEnd = (pixel + 1) % this.imageWidth == 0;
				if (byteForBlackOrWhite == 0 || blRowEnd)
				{
					bmpbuffer[k++] = byteEquivalentOfEightPixels;
					byteEquivalentOfEightPixels = 0;
					byteForBlackOrWhite = 0x80;
				}
				if (blRowEnd)
				{
					// Rounds the offset up to the next multiple of 4, the BMP row alignment.
					// Example: a 5-pixel 24-bit row ends at offset 15, and the next row starts at
					// 16.
					pixelOffset = (pixelOffset + 3) / 4 * 4;
				}
			}

			if (isPrintDataInputStream != null)
			{
				try
				{
					isPrintDataInputStream.close();
				}
				catch (Exception ex)
				{
					Setup.logError(TAG, "Image Pack Exception in packet formation" + "\n");
					returnCode = Setup.FAILURE;
					return null;
				}
			}

			int nTemp = (bmpbuffer.length % 48);
			Setup.logDebug(TAG, "~~~~~~~~~~~~~~~~~~~~");
			Setup.logDebug(TAG, "The bmpbuffer after decoding - Length: " + bmpbuffer.length + ", is multiple of 48....> "
					+ nTemp);
			Setup.logDebug(TAG, "~~~~~~~~~~~~~~~~~~~~");
			// buildPackets also reads imageWidth and imageHeight, so they must still describe this
			// image.
			bOutPutBufferPackets = buildPackets(bmpbuffer);
		}
		catch (FileNotFoundException fe)
		{
			Setup.logDebug(TAG, "Exception File IO occoured");
			returnCode = FILE_ERROR;
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			returnCode = Setup.FAILURE;
			return null;
		}
		returnCode = Setup.SUCCESS;
		return bOutPutBufferPackets;
	}

	/**
	 * Wraps the text into 42- or 24-character rows and puts rowsPerCommand rows in each print-data
	 * command, with the last command taking the remainder. Example: 5 rows at 2 per command give
	 * 2, 2 and 1. Reversed fonts get the commands in reverse order. rowsPerCommand must be positive.
	 */
	private byte[][] buildTextCommands(String strTextData, byte fontSetupCommand,
			byte rowsPerCommand, boolean bSmall)
	{
		Setup.logDebug(TAG, ">>>" + "getPrintCommands : \n" + HexString.bufferToHex(strTextData.getBytes()));

		String[] rows;

		if (bSmall)
			rows = splitAndPad(strTextData, 42);
		else
			rows = splitAndPad(strTextData, 24);

		byte[][] arrByteData = new byte[rows.length][];

		Setup.logDebug(TAG, "No of Lines :" + arrByteData.length);

		for (int i = 0; i < arrByteData.length; i++)
		{
			arrByteData[i] = rows[i].getBytes();
			Setup.logDebug(TAG, "<" + i + "> " + "Line data :" + new String(arrByteData[i]));
		}

		byte[] fontCode = fillBytes(arrByteData.length, fontSetupCommand);

		for (int i = 0; i < arrByteData.length; i++)
		{
			arrByteData[i] = prependCommandHeader(fontCode[i], arrByteData[i]);
		}

		// Multiple Packets
		int l = (arrByteData.length);
		// k is the number of commands: the row count divided by rowsPerCommand, rounded up.
		int k = (l % rowsPerCommand == 0) ? (l / rowsPerCommand) : (l / rowsPerCommand + 1);

		byte[][] arrAryCommandsData = new byte[k][];

		int i, j = 0;

		// Group individual lines into packets
		for (i = 0; i < k; i++)
		{
			if (i == k - 1)
			{
				// The last command takes whatever rows remain, l - j, which lies between 1 and
				// rowsPerCommand.
				rowsPerCommand = (byte) (l - j);
			}
			ByteBuffer curByteArr = new ByteBuffer();
			for (int p = 0; p < rowsPerCommand; p++)
			{
				curByteArr.appendBytes(arrByteData[j]);
				j++;
			}
			arrAryCommandsData[i] = buildCommand(cmdPrintData, curByteArr.getBuffer());
			Setup.logDebug(TAG, "Packet : " + "<" + i + "> : " + HexString.bufferToHex(arrAryCommandsData[i]));
		}

		// For a reversed font the finished commands are returned last to first, while the rows
		// inside each command stay in order.
		if (isReversedFont(fontSetupCommand))
		{
			byte[][] arrAryCommandsDataRev = new byte[k][];
			int dst = k - 1, src = 0;
			for (int idx = 0; idx < k; idx++)
			{
				arrAryCommandsDataRev[dst--] = arrAryCommandsData[src++];
			}
			return arrAryCommandsDataRev;
		}

		return arrAryCommandsData;
	}

	/**
	 * Splits the text at each '\n' and turns every line into one fixed-width row; unlike
	 * splitAndPad, a line longer than 24 or 42 characters is cut rather than wrapped. Example:
	 * "A\n" gives the lines "A" and "", so two rows.
	 */
	private static byte[][] splitLinesToRows(String strBuffDataFullLines, boolean bSmall)
	{
		Vector lines = new Vector();
		int i = 0;
		int lineEnd = 0;
		while (true)
		{
			lineEnd = strBuffDataFullLines.indexOf('\n', i);
			if (lineEnd == -1)
				lineEnd = strBuffDataFullLines.length();
			lines.addElement(strBuffDataFullLines.substring(i, lineEnd));
			if (lineEnd == strBuffDataFullLines.length())
				break;
			i = lineEnd + 1;
		}
		// Pad each line with blanks to the protocol line size
		byte[][] arrAryPacketLines;
		if (bSmall)
			arrAryPacketLines = vectorToByteRows(lines, (byte) (42));
		else
			arrAryPacketLines = vectorToByteRows(lines, (byte) (24));
		return arrAryPacketLines;
	}

	/**
	 * Copies each string's bytes into a row of exactly minInnerArrayLen bytes, blank-filled at the
	 * end and truncated if longer; 24 and 42 both fit the byte parameter.
	 */
	private static byte[][] vectorToByteRows(Vector dataElements, byte minInnerArrayLen)
	{
		int k = dataElements.size();
		int l = minInnerArrayLen;

		byte[][] rows = new byte[k][l];
		for (int i = 0; i < rows.length; i++)
		{
			byte[] lineBytes = ((String) dataElements.elementAt(i)).getBytes();
			int len = lineBytes.length;
			if (len > minInnerArrayLen)
				len = minInnerArrayLen;
			System.arraycopy(lineBytes, 0, rows[i], 0, len);
			for (int j = minInnerArrayLen - 1; j >= len; j--)
			{
				rows[i][j] = (byte) ' ';
			}
		}
		return rows;
	}

	/**
	 * Encodes the 1-bit image rows (bottom row first) into draw-image frames.
	 * Each row is run-length encoded: 0x24 literal bytes, 0x40 run of 0xFF,
	 * 0x5E run of 0x00, 0x25 end of row. Identical consecutive rows share one
	 * entry whose first value is the repeat count.
	 */
	private byte[][] buildPackets(int[] bBMPData)
	{
		Setup.logDebug(TAG, "finalPacketFnNew...");
		int nTotalPackets = 1;
		// Holds the finished frames, up to 2000 of them.
		byte[][] arrAryPacketLines = new byte[2000][];
		int nPacketsCounter = 0;
		// Frame header: 8A, C6, 94 and the payload length, set when a frame is closed. The header
		// and the 2-byte trailer are stripped again at the end, before each payload is wrapped
		// with buildCommand.
		int[] iCmdDraw = new int[4];
		iCmdDraw[0] = 0x8A;
		iCmdDraw[1] = 0xC6;
		iCmdDraw[2] = 0x94;
		int[] iChkSum = new int[2];
		int[] arrCurrentRow = new int[48];
		int[] arrLiterals = new int[48];
		// arrPrev holds the previous row's encoding with its repeat count in slot 0;
		// arrIntEncodedCommand holds the current row's encoding, with slot 0 left for that count.
		int[] arrPrev = new int[75];
		int[] arrIntEncodedCommand = new int[75];
		int nPacketLen = 0;
		// Payload of the frame being filled; nPacketLen is its length.
		int[] arrFrame = new int[200];
		// Rows are walked from the end of bBMPData back to its start.
		int nRow = imageHeight - 1;
		int nPrevLen = 0;

		while (nRow >= 0)
		{
			byte[] bHeader = null;
			byte[] bPayload = null;
			byte[] bTrailer = null;

			for (int x1 = 0; x1 < (imageWidth + 7) / 8; x1++)
			{
				// Each row is (imageWidth + 7) / 8 bytes, so a 384-pixel row gives 48 bytes.
				arrCurrentRow[x1] = bBMPData[(imageWidth + 7) / 8 * nRow + x1];
			}

			int nZeroRun = 0;
			int nFullRun = 0;
			int nLiterals = 0;
			int nLastKind = 0; // 0 none, 1 zero byte, 2 0xFF byte, 3 other
			// Starts at 1 because slot 0 of each row entry is the repeat count.
			int nEncLen = 1;

			// Runs of up to three 0x00 or 0xFF bytes are held in arrLiterals and written as
			// literals inside a 0x24 segment. A longer run closes the pending literals and is
			// written as 0x5E n or 0x40 n. Example: 00 00 00 00 00 12 encodes as 5E 05 24 01 12,
			// and FF FF 12 encodes as 24 03 FF FF 12.
			for (int x1 = 0; x1 < (imageWidth + 7) / 8; x1++)
			{
				int nCurByte = arrCurrentRow[x1];
				if (nCurByte == 0)
				{
					if (nLastKind == 0)
					{
						nLiterals = 0;
						nZeroRun = 1;
						nFullRun = 0;
					}
					else if (nLastKind == 1)
					{
						// A third equal byte after pending literals writes the literals now, and
						// the run continues on its own. Example: 12 00 00 00 34 encodes as 24 01
						// 12 5E 03 24 01 34 25.
						if (nLiterals != 0 && nZeroRun == 2)
						{
							nZeroRun++;
							arrIntEncodedCommand[nEncLen++] = 0x24;
							arrIntEncodedCommand[nEncLen++] = nLiterals;
							for (int z2 = 0; z2 < nLiterals; z2++)
								arrIntEncodedCommand[nEncLen++] = arrLiterals[z2];
							nLiterals = 0;
							nFullRun = 0;
						}
						else
						{
							nZeroRun++;
						}
					}
					else if (nLastKind == 2)
					{
						if (nLiterals != 0)
						{
							if (nFullRun > 3)
							{
								arrIntEncodedCommand[nEncLen++] = 0x24;
								arrIntEncodedCommand[nEncLen++] = nLiterals;
								for (int z2 = 0; z2 < nLiterals; z2++)
									arrIntEncodedCommand[nEncLen++] = arrLiterals[z2];
								nLiterals = 0;
								arrIntEncodedCommand[nEncLen++] = 0x40;
								arrIntEncodedCommand[nEncLen++] = nFullRun;
								nFullRun = 0;
								nZeroRun = 1;
							}
							else
							{
								for (int k1 = 0; k1 < nFullRun; k1++)
									arrLiterals[nLiterals + k1] = 0xFF;
								nLiterals += nFullRun;
								nFullRun = 0;
								nZeroRun = 1;
							}
						}
						else if (nFullRun < 3)
						{
							// One or two 0xFF bytes before a zero become literals. Example: FF 00
							// at the end of a row gives 24 02 FF 00.
							nZeroRun = 1;
							arrLiterals[0] = 0xFF;
							arrLiterals[1] = 0xFF;
							nLiterals = nFullRun;
							nFullRun = 0;
						}
						else
						{
							arrIntEncodedCommand[nEncLen++] = 0x40;
							arrIntEncodedCommand[nEncLen++] = nFullRun;
							nZeroRun = 1;
							nFullRun = 0;
						}
					}
					else
					{
						nZeroRun = 1;
					}
					nLastKind = 1;
				}
				else if (nCurByte == 0xFF)
				{
					if (nLastKind == 0)
					{
						nLiterals = 0;
						nFullRun = 1;
						nZeroRun = 0;
					}
					else if (nLastKind == 2)
					{
						if (nLiterals != 0 && nFullRun == 2)
						{
							nFullRun++;
							arrIntEncodedCommand[nEncLen++] = 0x24;
							arrIntEncodedCommand[nEncLen++] = nLiterals;
							for (int z2 = 0; z2 < nLiterals; z2++)
								arrIntEncodedCommand[nEncLen++] = arrLiterals[z2];
							nLiterals = 0;
							nZeroRun = 0;
						}
						else
						{
							nFullRun++;
						}
					}
					else if (nLastKind == 1)
					{
						if (nLiterals != 0)
						{
							if (nZeroRun > 3)
							{
								arrIntEncodedCommand[nEncLen++] = 0x24;
								arrIntEncodedCommand[nEncLen++] = nLiterals;
								for (int z2 = 0; z2 < nLiterals; z2++)
									arrIntEncodedCommand[nEncLen++] = arrLiterals[z2];
								nLiterals = 0;
								arrIntEncodedCommand[nEncLen++] = 0x5E;
								arrIntEncodedCommand[nEncLen++] = nZeroRun;
								nZeroRun = 0;
								nFullRun = 1;
							}
							else
							{
								for (int k1 = 0; k1 < nZeroRun; k1++)
									arrLiterals[nLiterals + k1] = 0x00;
								nLiterals += nZeroRun;
								nZeroRun = 0;
								nFullRun = 1;
							}
						}
						else if (nZeroRun < 3)
						{
							arrLiterals[0] = 0x00;
							arrLiterals[1] = 0x00;
							nLiterals = nZeroRun;
							nZeroRun = 0;
							nFullRun = 1;
						}
						else
						{
							arrIntEncodedCommand[nEncLen++] = 0x5E;
							arrIntEncodedCommand[nEncLen++] = nZeroRun;
							nFullRun = 1;
							nZeroRun = 0;
						}
					}
					else
					{
						nFullRun = 1;
					}
					nLastKind = 2;
				}
				else
				{
					if (nLastKind == 0)
					{
						nLiterals = 1;
						nFullRun = 0;
						nZeroRun = 0;
						arrLiterals[0] = nCurByte;
					}
					else if (nLastKind == 1)
					{
						if (nLiterals == 0)
						{
							if (nZeroRun < 3)
							{
								arrLiterals[0] = 0x00;
								if (nZeroRun == 2)
								{
									arrLiterals[1] = 0x00;
									arrLiterals[2] = nCurByte;
									nLiterals = 3;
								}
								else
								{
									arrLiterals[1] = nCurByte;
									nLiterals = 2;
								}
								nZeroRun = 0;
								nFullRun = 0;
							}
							else
							{
								arrIntEncodedCommand[nEncLen++] = 0x5E;
								arrIntEncodedCommand[nEncLen++] = nZeroRun;
								arrLiterals[0] = nCurByte;
								nZeroRun = 0;
								nFullRun = 0;
								nLiterals = 1;
							}
						}
						else if (nZeroRun > 3)
						{
							arrIntEncodedCommand[nEncLen++] = 0x24;
							arrIntEncodedCommand[nEncLen++] = nLiterals;
							for (int z2 = 0; z2 < nLiterals; z2++)
								arrIntEncodedCommand[nEncLen++] = arrLiterals[z2];
							arrIntEncodedCommand[nEncLen++] = 0x5E;
							arrIntEncodedCommand[nEncLen++] = nZeroRun;
							arrLiterals[0] = nCurByte;
							nZeroRun = 0;
							nFullRun = 0;
							nLiterals = 1;
						}
						else
						{
							// One or two zeros between literals join them. Example: 12 00 00 34
							// encodes as 24 04 12 00 00 34 25.
							arrLiterals[nLiterals++] = 0x00;
							if (nZeroRun == 2)
								arrLiterals[nLiterals++] = 0x00;
							arrLiterals[nLiterals++] = nCurByte;
							nZeroRun = 0;
							nFullRun = 0;
						}
					}
					else if (nLastKind == 2)
					{
						if (nLiterals == 0)
						{
							if (nFullRun < 3)
							{
								arrLiterals[0] = 0xFF;
								if (nFullRun == 2)
								{
									arrLiterals[1] = 0xFF;
									arrLiterals[2] = nCurByte;
									nLiterals = 3;
								}
								else
								{
									arrLiterals[1] = nCurByte;
									nLiterals = 2;
								}
								nZeroRun = 0;
								nFullRun = 0;
							}
							else
							{
								arrIntEncodedCommand[nEncLen++] = 0x40;
								arrIntEncodedCommand[nEncLen++] = nFullRun;
								arrLiterals[0] = nCurByte;
								nZeroRun = 0;
								nFullRun = 0;
								nLiterals = 1;
							}
						}
						else if (nFullRun > 3)
						{
							arrIntEncodedCommand[nEncLen++] = 0x24;
							arrIntEncodedCommand[nEncLen++] = nLiterals;
							for (int z2 = 0; z2 < nLiterals; z2++)
								arrIntEncodedCommand[nEncLen++] = arrLiterals[z2];
							arrIntEncodedCommand[nEncLen++] = 0x40;
							arrIntEncodedCommand[nEncLen++] = nFullRun;
							arrLiterals[0] = nCurByte;
							nZeroRun = 0;
							nFullRun = 0;
							nLiterals = 1;
						}
						else
						{
							arrLiterals[nLiterals++] = 0xFF;
							if (nFullRun == 2)
								arrLiterals[nLiterals++] = 0xFF;
							arrLiterals[nLiterals++] = nCurByte;
							nZeroRun = 0;
							nFullRun = 0;
						}
					}
					else if (nLastKind == 3)
					{
						// A plain byte after another plain byte just extends the literal list.
						arrLiterals[nLiterals] = nCurByte;
						nZeroRun = 0;
						nFullRun = 0;
						nLiterals++;
					}
					nLastKind = 3;
				}
			}

			// Flush what is pending at the end of the row
			if (nLastKind == 1)
			{
				// At the row end a run of three or more is written as a run command, and a shorter
				// one is added to the literals. Example: 12 00 ends as 24 02 12 00.
				if (nLiterals != 0)
				{
					if (nZeroRun > 2)
					{
						arrIntEncodedCommand[nEncLen++] = 0x24;
						arrIntEncodedCommand[nEncLen++] = nLiterals;
						for (int z2 = 0; z2 < nLiterals; z2++)
							arrIntEncodedCommand[nEncLen++] = arrLiterals[z2];
						arrIntEncodedCommand[nEncLen++] = 0x5E;
						arrIntEncodedCommand[nEncLen++] = nZeroRun;
					}
					else
					{
						arrIntEncodedCommand[nEncLen++] = 0x24;
						arrIntEncodedCommand[nEncLen++] = nLiterals + nZeroRun;
						for (int z2 = 0; z2 < nLiterals; z2++)
							arrIntEncodedCommand[nEncLen++] = arrLiterals[z2];
						arrIntEncodedCommand[nEncLen++] = 0x00;
						if (nZeroRun == 2)
							arrIntEncodedCommand[nEncLen++] = 0x00;
					}
				}
				else if (nZeroRun > 2)
				{
					arrIntEncodedCommand[nEncLen++] = 0x5E;
					arrIntEncodedCommand[nEncLen++] = nZeroRun;
				}
				else
				{
					arrIntEncodedCommand[nEncLen++] = 0x24;
					arrIntEncodedCommand[nEncLen++] = nZeroRun;
					arrIntEncodedCommand[nEncLen++] = 0x00;
					if (nZeroRun == 2)
						arrIntEncodedCommand[nEncLen++] = 0x00;
				}
			}
			else if (nLastKind == 2)
			{
				if (nLiterals != 0)
				{
					if (nFullRun > 2)
					{
						arrIntEncodedCommand[nEncLen++] = 0x24;
						arrIntEncodedCommand[nEncLen++] = nLiterals;
						for (int z2 = 0; z2 < nLiterals; z2++)
							arrIntEncodedCommand[nEncLen++] = arrLiterals[z2];
						arrIntEncodedCommand[nEncLen++] = 0x40;
						arrIntEncodedCommand[nEncLen++] = nFullRun;
					}
					else
					{
						arrIntEncodedCommand[nEncLen++] = 0x24;
						arrIntEncodedCommand[nEncLen++] = nLiterals + nFullRun;
						for (int z2 = 0; z2 < nLiterals; z2++)
							arrIntEncodedCommand[nEncLen++] = arrLiterals[z2];
						arrIntEncodedCommand[nEncLen++] = 0xFF;
						if (nFullRun == 2)
							arrIntEncodedCommand[nEncLen++] = 0xFF;
					}
				}
				else if (nFullRun > 2)
				{
					arrIntEncodedCommand[nEncLen++] = 0x40;
					arrIntEncodedCommand[nEncLen++] = nFullRun;
				}
				else
				{
					arrIntEncodedCommand[nEncLen++] = 0x24;
					arrIntEncodedCommand[nEncLen++] = nFullRun;
					arrIntEncodedCommand[nEncLen++] = 0xFF;
					if (nFullRun == 2)
						arrIntEncodedCommand[nEncLen++] = 0xFF;
				}
			}
			else
			{
				arrIntEncodedCommand[nEncLen++] = 0x24;
				arrIntEncodedCommand[nEncLen++] = nLiterals;
				for (int z2 = 0; z2 < nLiterals; z2++)
					arrIntEncodedCommand[nEncLen++] = arrLiterals[z2];
			}

			// 0x25 closes every row entry, so nCurLen counts the count slot, the encoding and this
			// byte.
			arrIntEncodedCommand[nEncLen++] = 0x25;
			int nCurLen = nEncLen;

			boolean bAreArraysEqual = false;
			// Rows compare from slot 1, skipping the repeat count, so an identical row only raises
			// the count.
			if (nPrevLen == nCurLen)
			{
				bAreArraysEqual = true;
				for (int k1 = 1; k1 < nCurLen; k1++)
				{
					if (arrPrev[k1] != arrIntEncodedCommand[k1])
					{
						bAreArraysEqual = false;
						break;
					}
				}
			}

			// A new row first moves the previous entry, with its final count, into the frame, then
			// becomes the pending entry with a count of 1.
			if (!bAreArraysEqual)
			{
				if (nPrevLen != 0)
				{
					// A frame is closed before adding the entry would take it past 112 bytes; the
					// entry then starts a fresh frame.
					if (nPacketLen + nPrevLen > 112)
					{
						// Frame full: emit it
						iCmdDraw[3] = nPacketLen;
						try
						{
							bHeader = new byte[iCmdDraw.length];
							for (int i3 = 0; i3 < iCmdDraw.length; i3++)
								bHeader[i3] = (byte) iCmdDraw[i3];
							// The checksum is the XOR of the payload bytes with 0x0D, the length
							// and 4, stored after a 04 byte in the trailer.
							int checkSum = xorChecksum(arrFrame, nPacketLen) ^ 0x0D ^ nPacketLen ^ 4;
							bPayload = new byte[nPacketLen];
							for (int i3 = 0; i3 < nPacketLen; i3++)
								bPayload[i3] = (byte) arrFrame[i3];
							iChkSum[0] = 4;
							iChkSum[1] = checkSum;
							bTrailer = new byte[2];
							for (int i3 = 0; i3 < 2; i3++)
								bTrailer[i3] = (byte) iChkSum[i3];
						}
						catch (Exception ex)
						{
						}
						nPacketLen = 0;
					}
					System.arraycopy(arrPrev, 0, arrFrame, nPacketLen, nPrevLen);
					nPacketLen += nPrevLen;
				}
				for (int k1 = 0; k1 < nCurLen; k1++)
					arrPrev[k1] = arrIntEncodedCommand[k1];
				// Three identical rows in succession end up as one entry with count 3 once the
				// next different row arrives.
				arrPrev[0] = 1;
			}
			else
			{
				// Counts stop at 60: the next repeat flushes the entry with count 60 and restarts
				// counting, so 61 identical rows become entries of 60 and 1.
				if (arrPrev[0] >= 60)
				{
					if (nPacketLen + nCurLen > 112)
					{
						// Frame full: emit it
						iCmdDraw[3] = nPacketLen;
						try
						{
							bHeader = new byte[iCmdDraw.length];
							for (int i3 = 0; i3 < iCmdDraw.length; i3++)
								bHeader[i3] = (byte) iCmdDraw[i3];
							int checkSum = xorChecksum(arrFrame, nPacketLen) ^ 0x0D ^ nPacketLen ^ 4;
							bPayload = new byte[nPacketLen];
							for (int i3 = 0; i3 < nPacketLen; i3++)
								bPayload[i3] = (byte) arrFrame[i3];
							iChkSum[0] = 4;
							iChkSum[1] = checkSum;
							bTrailer = new byte[2];
							for (int i3 = 0; i3 < 2; i3++)
								bTrailer[i3] = (byte) iChkSum[i3];
						}
						catch (Exception ex)
						{
						}
						nPacketLen = 0;
					}
					System.arraycopy(arrPrev, 0, arrFrame, nPacketLen, nCurLen);
					nPacketLen += nCurLen;
					arrPrev[0] = 0;
				}
				arrPrev[0]++;
			}

			// bHeader, bPayload and bTrailer are only set when a frame was closed while handling
			// this row; otherwise nTotal stays 0 and nothing is stored.
			int nTotal = 0;
			if (bHeader != null && bHeader.length > 0)
				nTotal += bHeader.length;
			if (bPayload != null && bPayload.length > 0)
				nTotal += bPayload.length;
			if (bTrailer != null && bTrailer.length > 0)
				nTotal += bTrailer.length;
			byte[] bByteArr = new byte[nTotal];
			int iVal = 0;
			if (bHeader != null && bHeader.length > 0)
			{
				System.arraycopy(bHeader, 0, bByteArr, iVal, bHeader.length);
				iVal += bHeader.length;
			}
			if (bPayload != null && bPayload.length > 0)
			{
				System.arraycopy(bPayload, 0, bByteArr, iVal, bPayload.length);
				iVal += bPayload.length;
			}
			if (bTrailer != null && bTrailer.length > 0)
			{
				System.arraycopy(bTrailer, 0, bByteArr, iVal, bTrailer.length);
			}
			if (bByteArr.length > 0)
			{
				Setup.logDebug(TAG, "==================================================");
				Setup.logDebug(TAG, "Packet :" + nTotalPackets + " Length : " + bByteArr.length);
				Setup.logDebug(TAG, "Packet Data :\n" + HexString.bufferToHex(bByteArr, 0, bByteArr.length));
				arrAryPacketLines[nPacketsCounter] = new byte[bByteArr.length];
				System.arraycopy(bByteArr, 0, arrAryPacketLines[nPacketsCounter], 0, bByteArr.length);
				nPacketsCounter++;
				nTotalPackets++;
			}
			nPrevLen = nCurLen;
			nRow--;
		}

		// Last frame with the remaining rows
		System.arraycopy(arrPrev, 0, arrFrame, nPacketLen, nPrevLen);
		nPacketLen += nPrevLen;
		// The final frame takes what the loop left in arrFrame plus the pending entry, and is
		// emitted after the loop ends.
		iCmdDraw[3] = nPacketLen;
		byte[] bHeader = null;
		byte[] bPayload = null;
		byte[] bTrailer = null;
		try
		{
			bHeader = new byte[iCmdDraw.length];
			for (int i3 = 0; i3 < iCmdDraw.length; i3++)
				bHeader[i3] = (byte) iCmdDraw[i3];
			int checkSum = xorChecksum(arrFrame, nPacketLen) ^ 0x0D ^ nPacketLen ^ 4;
			bPayload = new byte[nPacketLen];
			for (int i3 = 0; i3 < nPacketLen; i3++)
				bPayload[i3] = (byte) arrFrame[i3];
			iChkSum[0] = 4;
			iChkSum[1] = checkSum;
			bTrailer = new byte[2];
			for (int i3 = 0; i3 < 2; i3++)
				bTrailer[i3] = (byte) iChkSum[i3];
		}
		catch (Exception ex)
		{
		}

		int nLastLen = 0;
		if (bHeader != null && bHeader.length > 0)
			nLastLen += bHeader.length;
		if (bPayload != null && bPayload.length > 0)
			nLastLen += bPayload.length;
		byte[] bLastPacket = new byte[bTrailer != null && bTrailer.length > 0 ? nLastLen + bTrailer.length : nLastLen];
		int iVal = 0;
		if (bHeader != null && bHeader.length > 0)
		{
			System.arraycopy(bHeader, 0, bLastPacket, 0, bHeader.length);
			iVal += bHeader.length;
		}
		if (bPayload != null && bPayload.length > 0)
		{
			System.arraycopy(bPayload, 0, bLastPacket, iVal, bPayload.length);
			iVal += bPayload.length;
		}
		if (bTrailer != null && bTrailer.length > 0)
		{
			try
			{
				System.arraycopy(bTrailer, 0, bLastPacket, iVal, bTrailer.length);
			}
			catch (Exception ex)
			{
				Setup.logDebug(TAG, "Error in logo packet...");
				ex.printStackTrace();
			}
		}
		if (bLastPacket.length > 0)
		{
			arrAryPacketLines[nPacketsCounter] = new byte[bLastPacket.length];
			System.arraycopy(bLastPacket, 0, arrAryPacketLines[nPacketsCounter], 0, bLastPacket.length);
			nPacketsCounter++;
		}
		Setup.logDebug(TAG, "Total packets : " + nPacketsCounter);

		byte[][] bCommands;
		try
		{
			// Strip the frame header and trailer, then wrap each frame in a packet command
			bCommands = new byte[nPacketsCounter][];
			Setup.logDebug(TAG, "\n<><><><><><><><><><><><><><><><><><><><><><><>");
			Setup.logDebug(TAG, "Total Packets: " + bCommands.length);
			for (int i = 0; i < nPacketsCounter; i++)
			{
				// Stripping removes the 4 header bytes and the 2 trailer bytes, so each command
				// carries only row entries.
				int nStrippedLen = arrAryPacketLines[i].length - 6;
				bCommands[i] = new byte[nStrippedLen];
				Setup.logDebug(TAG, "Row : " + i + " Curr Len : " + nStrippedLen);
				System.arraycopy(arrAryPacketLines[i], 4, bCommands[i], 0, nStrippedLen);
				Setup.logDebug(TAG, "Content : " + HexString.bufferToHex(bCommands[i]));
			}

			int totalPackets = 1;
			Setup.logDebug(TAG, "\n************************************************");
			for (int i = 0; i < nPacketsCounter; i++)
			{
				// Each payload goes out as an 8A 92 06 frame through buildCommand, which writes
				// its own length.
				bCommands[i] = buildCommand(cmdPacket, bCommands[i]);
				Setup.logDebug(TAG, "NewPacket: " + totalPackets + ", Length: " + bCommands[i].length + "\n Aft Packet Data: "
						+ HexString.bufferToHex(bCommands[i], 0, bCommands[i].length));
				totalPackets++;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			returnCode = Setup.FAILURE;
			return null;
		}
		returnCode = Setup.SUCCESS;
		return bCommands;
	}

	/**
	 * Prints a BMP stream whose header was already read, in one of two modes: threshold mode packs
	 * each pixel into one bit, and grayscale mode computes a lightness per pixel and dithers 3x3
	 * blocks. Rows are reordered from the bottom-up storage to top-down and sent as bitmap
	 * commands of up to 9600 bytes, 200 rows of 48 bytes, stopping at the first failing reply.
	 */
	private int convertAndPrint(InputStream isPrintDataInputStream, boolean isGrayscale)
	{
		Setup.logDebug(TAG, ">>>>>>>>> convertAndPrintNew...");
		int[] arrRGB = new int[4];

		try
		{
			// Only 384-pixel widths are printed, which makes every packed row 48 bytes; 384 * 3 =
			// 1152 and 384 * 4 = 1536 are multiples of 4, so the pixel loop has no row padding to
			// skip.
			if (this.imageWidth != 384)
			{
				Setup.logDebug(TAG, "Width is not supported : " + this.imageWidth);
				isPrintDataInputStream.close();
				return FILE_ERROR;
			}
			int iPixelStride = is24Bit ? 3 : 4;

			Setup.logDebug(TAG, ">>>>>>>> AFTER new size.....< 2 >....!");
			byte[] bSrcTemp = new byte[8192];
			Setup.logDebug(TAG, ">>>>>>>> AFTER new size.....< 2a >....!");

			ByteBuffer byteStream = new ByteBuffer();
			int iBytesRead;
			// Everything from dataOffset on, where readBmpHeader left the stream, is read as pixel
			// data.
			while ((iBytesRead = isPrintDataInputStream.read(bSrcTemp)) >= 0)
			{
				byteStream.appendBytes(bSrcTemp, iBytesRead);
			}
			byte[] bPixel = byteStream.getBuffer();

			Setup.logDebug(TAG, ">>>>>>>> AFTER new size.....< 2b >....!");

			if (!hasPixelData(bPixel, iPixelStride))
			{
				Setup.logDebug(TAG, "Height is not supported : " + this.imageHeight);
				isPrintDataInputStream.close();
				return FILE_ERROR;
			}
			// 48 bytes per row in threshold mode, filled by the loop below; grayscale mode
			// replaces this buffer after dithering.
			int[] bmpbuffer = new int[(this.imageWidth * this.imageHeight) / 8];

			// One lightness value per pixel, used only in grayscale mode.
			int[] allGray = new int[this.imageWidth * this.imageHeight];
			int k = 0;
			int pixelOffset = 0;
			int byteEquivalentOfEightPixels = 0;
			int byteForBlackOrWhite = 0x80;
			for (int pixel = 0; pixel < this.imageWidth * this.imageHeight; pixel++)
			{
				arrRGB[0] = bPixel[pixelOffset];
				arrRGB[1] = bPixel[pixelOffset + 1];
				arrRGB[2] = bPixel[pixelOffset + 2];
				pixelOffset += iPixelStride;

				if (isGrayscale)
				{
					// rgbLevel gives the same answer for any order of the three bytes, so the
					// order of the colour bytes in the file does not matter here. Example: 200,
					// 100 and 50 give (200 + 50) / 2 = 125.
					int grayLevel = rgbLevel(arrRGB[0] & 0xFF, arrRGB[1] & 0xFF, arrRGB[2] & 0xFF);
					if (grayLevel < 0)
						grayLevel = 0;
					if (grayLevel > 255)
						grayLevel = 255;
					allGray[pixel] = grayLevel;
				}
				else
				{
					// Same dark test as convertImageToPackets: a pixel is dark when all three
					// bytes are below 0x80.
					if ((arrRGB[0] ^ 0xFF) > 100 && (arrRGB[1] ^ 0xFF) > 100 && (arrRGB[2] ^ 0xFF) > 100)
					{
						byteEquivalentOfEightPixels |= byteForBlackOrWhite;
					}
					byteForBlackOrWhite >>= 1;
					if (byteForBlackOrWhite == 0)
					{
						bmpbuffer[k] = byteEquivalentOfEightPixels;
						byteForBlackOrWhite = 0x80;
						byteEquivalentOfEightPixels = 0;
						k++;
					}
				}
			}
			if (isGrayscale)
			{
				// Ordered dither: each 3x3 block of gray levels becomes 3x3 printer dots
				try
				{
					// The height is rounded up to a multiple of 3 for the padded buffers. Example:
					// 100 rows give h = 102, and the loop below runs 100 / 3 = 33 times, covering
					// rows 0 to 98.
					int h = this.imageHeight;
					if (this.imageHeight % 3 != 0)
						h += 3 - this.imageHeight % 3;
					int[] paddedGray = new int[h * 384];
					bmpbuffer = new int[h * 48];
					System.arraycopy(allGray, 0, paddedGray, 0, allGray.length);
					ByteBuffer outputBuffer = new ByteBuffer();
					int firstRowIndex = 0;
					// Each pass handles one triple of rows: 128 blocks across and 8 blocks per
					// 24-bit group, so each line gets 16 groups of 3 bytes, 48 bytes.
					for (int g = 0; g < this.imageHeight / 3; g++)
					{
						ByteBuffer topLine = new ByteBuffer();
						ByteBuffer middleLine = new ByteBuffer();
						ByteBuffer bottomLine = new ByteBuffer();
						int topGroup = 0;
						int middleGroup = 0;
						int bottomGroup = 0;
						int groupBits = 0;
						// firstRowIndex points at the top-left pixel of the current block; adding
						// 384 and 768 reaches the same column in the next two rows.
						for (int x = 0; x < this.imageWidth; x += 3)
						{
							int topLeft = ditherLevel(paddedGray[firstRowIndex]);
							int topMiddle = ditherLevel(paddedGray[firstRowIndex + 1]);
							int topRight = ditherLevel(paddedGray[firstRowIndex + 2]);
							int middleLeft = ditherLevel(paddedGray[firstRowIndex + 384]);
							int center = ditherLevel(paddedGray[firstRowIndex + 385]);
							int middleRight = ditherLevel(paddedGray[firstRowIndex + 386]);
							int bottomLeft = ditherLevel(paddedGray[firstRowIndex + 768]);
							int bottomMiddle = ditherLevel(paddedGray[firstRowIndex + 769]);
							int bottomRight = ditherLevel(paddedGray[firstRowIndex + 770]);
							firstRowIndex += 3;

							// Example of placement: the third block of a group has groupBits = 6,
							// so its dots shift right by 6 into bits 17, 16 and 15.
							int[] dots = packDitherBits(topLeft, topMiddle, topRight, middleLeft, center, middleRight, bottomLeft, bottomMiddle, bottomRight);
							int topDots = dots[0];
							int middleDots = dots[1];
							int bottomDots = dots[2];

							// groupBits counts the bits already used in the group: 0, 3, ... 21. The
							// block's triple lands at bits 23-groupBits down to 21-groupBits.
							int rem = groupBits % 24;

							switch (rem)
							{
							case 0: topGroup |= (topDots >> rem); middleGroup |= (middleDots >> rem); bottomGroup |= (bottomDots >> rem); break;
							case 3: topGroup |= (topDots >> rem); middleGroup |= (middleDots >> rem); bottomGroup |= (bottomDots >> rem); break;
							case 6: topGroup |= (topDots >> rem); middleGroup |= (middleDots >> rem); bottomGroup |= (bottomDots >> rem); break;
							case 9: topGroup |= (topDots >> rem); middleGroup |= (middleDots >> rem); bottomGroup |= (bottomDots >> rem); break;
							case 12: topGroup |= (topDots >> rem); middleGroup |= (middleDots >> rem); bottomGroup |= (bottomDots >> rem); break;
							case 15: topGroup |= (topDots >> rem); middleGroup |= (middleDots >> rem); bottomGroup |= (bottomDots >> rem); break;
							case 18: topGroup |= (topDots >> rem); middleGroup |= (middleDots >> rem); bottomGroup |= (bottomDots >> rem); break;
							case 21: topGroup |= (topDots >> rem); middleGroup |= (middleDots >> rem); bottomGroup |= (bottomDots >> rem); break;
							default: break;
							}
							groupBits += 3;
							// After 8 blocks a group is full, and it is written high byte first to
							// each of the three lines.
							if (groupBits == 24)
							{
								topLine.appendByte((byte) ((topGroup >> 16) & 0xFF));
								middleLine.appendByte((byte) ((middleGroup >> 16) & 0xFF));
								bottomLine.appendByte((byte) ((bottomGroup >> 16) & 0xFF));

								topLine.appendByte((byte) ((topGroup >> 8) & 0xFF));
								middleLine.appendByte((byte) ((middleGroup >> 8) & 0xFF));
								bottomLine.appendByte((byte) ((bottomGroup >> 8) & 0xFF));

								topLine.appendByte((byte) (topGroup & 0xFF));
								middleLine.appendByte((byte) (middleGroup & 0xFF));
								bottomLine.appendByte((byte) (bottomGroup & 0xFF));

								groupBits = 0;
								topGroup = 0;
								middleGroup = 0;
								bottomGroup = 0;
							}
						}
						// The block loop has already advanced by 384, one row, so adding 768 skips
						// the other two rows of the triple.
						firstRowIndex += 768;
						byte[] bLine1 = topLine.getBuffer();
						byte[] bLine2 = middleLine.getBuffer();
						byte[] bLine3 = bottomLine.getBuffer();
						Setup.logDebug(TAG, "DITHER bLine1 = :" + bLine1.length);
						Setup.logDebug(TAG, "DITHER bLine2 = :" + bLine2.length);
						Setup.logDebug(TAG, "DITHER bLine3 = :" + bLine3.length);

						outputBuffer.appendBytes(bLine1);
						outputBuffer.appendBytes(bLine2);
						outputBuffer.appendBytes(bLine3);
					}

					byte[] output = outputBuffer.getBuffer();
					Setup.logDebug(TAG, "DITHER Ends.... : " + output.length + ", LenExp: " + bmpbuffer.length);
					// The dithered lines, top, middle and bottom for each triple, replace the
					// threshold buffer byte for byte.
					for (int n = 0; n < output.length; n++)
					{
						bmpbuffer[n] = (output[n] & 0xFF);
					}
				}
				catch (Exception ex)
				{
					Setup.logDebug(TAG, "DIETHER RELATIVE IDEA FAILED....!");
					if (isPrintDataInputStream != null)
					{
						isPrintDataInputStream.close();
					}
					return Setup.FAILURE;
				}
			}
			if (isPrintDataInputStream != null)
			{
				try
				{
					isPrintDataInputStream.close();
				}
				catch (Exception ex)
				{
					Setup.logDebug(TAG, "Image Pack Exception in packet formation" + "\n");
				}
			}

			int nTemp = (bmpbuffer.length % 48);
			Setup.logDebug(TAG, "~~~~~~~~~~~~~~~~~~~~");
			Setup.logDebug(TAG, "infoWidth : " + this.imageWidth + ", infoHeight : " + this.imageHeight);
			Setup.logDebug(TAG, "The bmpbuffer after decoding - Length: " + bmpbuffer.length + ", is multiple of 48....> " + nTemp);
			Setup.logDebug(TAG, "~~~~~~~~~~~~~~~~~~~~");
			// A buffer that is not a whole number of 48-byte rows is refused.
			if (nTemp != 0)
				return FILE_ERROR;

			byte[] bmpbufferByteArray = new byte[bmpbuffer.length];
			byte[] dataBmp = new byte[bmpbuffer.length];
			for (int i = 0; i < bmpbuffer.length; i++)
			{
				bmpbufferByteArray[i] = (byte) (bmpbuffer[i] & 0xFF);
			}
			Setup.logDebug(TAG, "The Decoded Content:\n" + HexString.bufferToHex(bmpbufferByteArray));
			Setup.logDebug(TAG, "~~~~~~~~~~~~~~~~~~~~");
			Setup.logDebug(TAG, "TRY....\n");

			// BMP rows are stored bottom-up; reorder them top-down
			int row = this.imageHeight - 1;
			// Rows are copied starting from the last one in the buffer. Example: with 3 rows,
			// buffer rows 2, 1 and 0 become output rows 0, 1 and 2.
			int outIndex = 0;
			while (row >= 0)
			{
				for (int x1 = 0; x1 < this.imageWidth / 8; x1++)
				{
					dataBmp[outIndex++] = bmpbufferByteArray[(this.imageWidth / 8) * row + x1];
				}
				row--;
			}

			Setup.logDebug(TAG, "\n OlD is stoppedTRY....\n");
			Setup.logDebug(TAG, "The Command is: ");
			// Up to 9600 bytes, 200 rows of 48, go out as a single bitmap command.
			if (dataBmp.length <= 9600)
			{
				byte[] curElement = buildCommand(cmdBitmap, dataBmp);
				Setup.logDebug(TAG, ">>>>>>>>>> " + HexString.bufferToHex(curElement));
				return sendAndCheckCode(curElement);
			}

			// Large image: send in chunks of 9600 bytes
			Setup.logDebug(TAG, "BigFile: " + dataBmp.length);
			// Example: 480 rows are 23040 bytes, giving 3 chunks of 9600, 9600 and 3840 bytes.
			int packetCount = (dataBmp.length / 9600);
			if ((dataBmp.length % 9600) > 0)
				packetCount = packetCount + 1;
			byte[][] imgPackets = new byte[packetCount][];
			int totalFileLen = dataBmp.length;
			for (int j = 0; j < packetCount; j++)
			{
				int size;
				if (totalFileLen > 9600)
					size = 9600;
				else
					size = totalFileLen;
				imgPackets[j] = new byte[size];
				System.arraycopy(dataBmp, (j * 9600), imgPackets[j], 0, size);
				// Bytes left after this chunk; once 9600 or fewer remain, the next chunk takes all
				// of them.
				totalFileLen = totalFileLen - 9600;
				Setup.logDebug(TAG, "totlen: " + totalFileLen);
			}
			int retVal = Setup.FAILURE;
			for (int j = 0; j < packetCount; j++)
			{
				byte[] curElement = buildCommand(cmdBitmap, imgPackets[j]);
				Setup.logDebug(TAG, ">>>>>>>>>> i: " + (j + 1));
				Setup.logDebug(TAG, ">>>>>>>>>> " + HexString.bufferToHex(curElement, 0, 100));
				retVal = sendAndCheckCode(curElement);
				if (retVal != Setup.SUCCESS)
				{
					return retVal;
				}
			}
			return retVal;
		}
		catch (FileNotFoundException fe)
		{
			Setup.logDebug(TAG, "Exception File IO occoured");
			fe.printStackTrace();
			return FILE_ERROR;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return Setup.FAILURE;
		}
	}

	// Checks that the header dimensions are positive and covered by the pixel data read
	private boolean hasPixelData(byte[] bPixel, int iPixelStride)
	{
		// The last pixel reads 3 bytes starting after height - 1 rows, each padded to 4 bytes, and
		// width - 1 pixels. Example: 384 x 2 at 24 bits needs 1152 + 383 * 3 + 3 = 2304 bytes.
		// Using long keeps the product from overflowing.
		if (this.imageWidth <= 0 || this.imageHeight <= 0)
			return false;
		long rowBytes = ((long) this.imageWidth * iPixelStride + 3) / 4 * 4;
		long needed = rowBytes * (this.imageHeight - 1) + (long) (this.imageWidth - 1) * iPixelStride + 3;
		return needed <= bPixel.length;
	}

	/**
	 * Same as readTwoByteInt for four bytes. Example: little-endian 80 01 00 00 gives 0x00000180 =
	 * 384. A value of 0x80000000 or more is outside the int range of Integer.parseInt and throws
	 * NumberFormatException, which readBmpHeader's catch turns into false.
	 */
	private int readFourByteInt(byte[] bInput, int dOffSet, boolean bBigEndian)
	{
		byte[] bRB = new byte[4];

		if (bBigEndian)
		{
			bRB[0] = bInput[dOffSet];
			bRB[1] = bInput[dOffSet + 1];
			bRB[2] = bInput[dOffSet + 2];
			bRB[3] = bInput[dOffSet + 3];
		}
		else
		{
			bRB[0] = bInput[dOffSet + 3];
			bRB[1] = bInput[dOffSet + 2];
			bRB[2] = bInput[dOffSet + 1];
			bRB[3] = bInput[dOffSet];
		}

		return Integer.parseInt(HexString.bufferToHex(bRB), 16);
	}

	/**
	 * Sends each frame with sendAndVerify and stops at the first reply other than SUCCESS; an
	 * empty array returns FAILURE.
	 */
	private int sendPackets(byte[][] writeArray)
	{
		int responseCode = Setup.FAILURE;

		for (int k = 0; k < writeArray.length; k++)
		{
			Setup.logDebug(TAG, "Current packet : " + HexString.bufferToHex(writeArray[k]));
			responseCode = sendAndVerify(writeArray[k]);

			if (responseCode != Setup.SUCCESS)
				break;
		}
		return responseCode;
	}

	/**
	 * A fresh task is made for each wait, since a TimerTask can be scheduled only once.
	 */
	private TimerTask createTimeoutTask()
	{
		return new PrintTimeoutTask(this);
	}

	/**
	 * Reads the 14-byte file header and the 40-byte info header, leaving the stream at the pixel
	 * data, which starts at dataOffset.
	 * Returns false and closes the stream when the signature or bit depth is wrong, or on any
	 * exception, including a null stream.
	 */
	private boolean readBmpHeader(InputStream isPrintDataInputStream)
	{
		boolean bRet = false;

		byte[] bHeaderData = new byte[14];
		byte[] bInfoData = new byte[40];

		int iBytesRead = 0;
		byte[] bRB;

		try
		{
			iBytesRead = isPrintDataInputStream.read(bHeaderData, 0, 14);

			// Returns false when the first read yields no bytes.
			if (iBytesRead <= 0 && (iBytesRead != 14))
			{
				isPrintDataInputStream.close();
				return bRet;
			}

			// Bitmap file header (14 bytes)
			bRB = new byte[2]; // Signature
			System.arraycopy(bHeaderData, 0, bRB, 0, 2);
			// The signature is compared with 19778, which is the bytes 42 4D ("BM") read little
			// endian.
			signature = readTwoByteInt(bRB, 0, false);

			bRB = new byte[4]; // FileSize
			System.arraycopy(bHeaderData, 2, bRB, 0, 4);
			fileSize = readFourByteInt(bRB, 0, false);

			bRB = new byte[4]; // Data Offset
			System.arraycopy(bHeaderData, 10, bRB, 0, 4);
			dataOffset = readFourByteInt(bRB, 0, false);

			// 1st two bytes should be "BM"
			if (19778 != signature)
			{
				isPrintDataInputStream.close();
				return bRet;
			}

			// Bitmap info header (40 bytes)
			iBytesRead = isPrintDataInputStream.read(bInfoData, 0, 40);
			if (iBytesRead <= 0 && (iBytesRead != 40))
			{
				isPrintDataInputStream.close();
				return bRet;
			}

			bRB = new byte[4]; // HeaderSize
			System.arraycopy(bInfoData, 0, bRB, 0, 4);
			headerSize = readFourByteInt(bRB, 0, false);

			bRB = new byte[4]; // Image Width
			System.arraycopy(bInfoData, 4, bRB, 0, 4);
			imageWidth = readFourByteInt(bRB, 0, false);

			bRB = new byte[4]; // Image Height
			System.arraycopy(bInfoData, 8, bRB, 0, 4);
			imageHeight = readFourByteInt(bRB, 0, false);

			bRB = new byte[2]; // Bits Per pixel
			System.arraycopy(bInfoData, 14, bRB, 0, 2);
			is24Bit = false;

			// Only 24 and 32 bit images are supported
			if (bRB[0] != 0x18 || bRB[1] != 0x00)
			{
				// 0x18 is 24 and 0x20 is 32 bits per pixel; any other depth closes the stream and
				// fails.
				if ((bRB[0] != 0x20 || bRB[1] != 0x00))
				{
					isPrintDataInputStream.close();
					return bRet;
				}
				is24Bit = false;
			}
			else
			{
				is24Bit = true;
			}

			bitsPerPixel = readTwoByteInt(bRB, 0, false);

			bRB = new byte[4]; // Image Data size
			System.arraycopy(bInfoData, 20, bRB, 0, 4);
			imageDataSize = readFourByteInt(bRB, 0, false);

			// A larger info header or colour masks come before the pixel data
			if (dataOffset > 54)
				isPrintDataInputStream.skip(dataOffset - 54);
			// After the skip the stream stands at the first pixel byte. Example: a dataOffset of
			// 138 skips 84 bytes of extra header after the 54 already read.
			bRet = true;
		}
		catch (Exception ex)
		{
			try
			{
				isPrintDataInputStream.close();
			}
			catch (Exception e1)
			{
			}
		}

		return bRet;
	}

	/**
	 * True only for a non-null string of at most allowedSize characters whose bytes are all ASCII
	 * digits 0x30 to 0x39; an empty string passes.
	 */
	private boolean isDigitString(String sStr, int allowedSize)
	{
		boolean bRet = false;
		if (sStr == null || sStr.length() > allowedSize)
			return bRet;
		byte[] bChars = sStr.getBytes();
		for (int i = 0; i < bChars.length; i++)
		{
			if ((bChars[i] < 0x30) || (bChars[i] > 0x39))
				return bRet;
		}
		return true;
	}

	/**
	 * Row packet header: the font code, then 0x01, then the data. Example: font 0x92 and "AB" give
	 * 92 01 41 42.
	 */
	private static byte[] prependCommandHeader(byte cmd, byte[] data)
	{
		byte[] bDataTemp = new byte[data.length + 1 + 1];
		bDataTemp[0] = cmd;
		bDataTemp[1] = 0x01;
		System.arraycopy(data, 0, bDataTemp, 2, data.length);
		return bDataTemp;
	}

	/**
	 * Like buildTextCommands, but built on splitLinesToRows, so each input line is one row, and
	 * rows are taken from last to first into commands of commandLen rows. Example: 5 rows with
	 * commandLen 2 give commands holding rows 4 and 3, then 2 and 1, then 0.
	 */
	private byte[][] buildTextPackets(String strTextData, byte fontSetupCommand, byte commandLen, boolean bSmall)
	{
		Setup.logDebug(TAG, "getPrintCommands: " + strTextData);

		byte[][] linesRowsBytes = splitLinesToRows(strTextData, bSmall);
		byte[] fontCode = fillBytes(linesRowsBytes.length, fontSetupCommand);
		Setup.logDebug(TAG, ">>> " + "No of Lines : " + linesRowsBytes.length);

		for (int i = 0; i < linesRowsBytes.length; i++)
		{
			linesRowsBytes[i] = prependCommandHeader(fontCode[i], linesRowsBytes[i]);
		}

		int iCmdOffSet = linesRowsBytes.length;

		/* Multiple Packets */
		int m = 0;
		if (iCmdOffSet % commandLen == 0)
			m = iCmdOffSet / commandLen;
		else
			m = (iCmdOffSet / commandLen) + 1;

		byte[][] finalPack = new byte[m][];

		int j = 0, k = linesRowsBytes.length - 1;

		Setup.logDebug(TAG, "index: " + 0);
		for (int i = 0; i < m; i++)
		{
			if (i == m - 1)
			{
				commandLen = (byte) (iCmdOffSet - j); // Last Packet
			}

			ByteBuffer singlePacketCommand = new ByteBuffer();
			for (int p = 0; p < commandLen; p++)
			{
				singlePacketCommand.appendBytes(linesRowsBytes[k]);
				j++;
				k--;
			}
			finalPack[i] = buildCommand(cmdPrintData, singlePacketCommand.getBuffer());
		}
		return finalPack;
	}

	/**
	 * Maps the reply's status byte: 0x80 is success, each of the listed error bytes waits 2
	 * seconds before returning its code, and anything unlisted is FAILURE.
	 */
	private int verifyReturnCode(byte retCode)
	{
		Setup.logDebug(TAG, "iVerifyRetCode");
		int rCode;

		// Java bytes are signed, so 0x80 arrives as -128, which is -1 * 0x80.
		if (retCode == -1 * 0x80)
			rCode = Setup.SUCCESS;
		else if (retCode == 0x60)
		{
			pauseBriefly();
			rCode = Setup.PACKET_ERROR;
		}
		else if (retCode == 0x41)
		{
			pauseBriefly();
			rCode = PAPER_OUT;
		}
		else if (retCode == 0x42)
		{
			pauseBriefly();
			rCode = PLATEN_OPEN;
		}
		else if (retCode == 0x48)
		{
			pauseBriefly();
			rCode = HEADTEMP_HIGH;
		}
		else if (retCode == 0x44)
		{
			pauseBriefly();
			rCode = HEADTEMP_LOW;
		}
		else if (retCode == 0x50)
		{
			pauseBriefly();
			rCode = IMPROPER_VOLTAGE;
		}
		else
			rCode = Setup.FAILURE;

		return rCode;
	}

	/**
	 * Writes one frame and waits for its reply: pending input is discarded and the frame written,
	 * then after 100 ms the input is polled every 100 ms until data arrives or timedOut is set.
	 * Seven bytes are read; a reply starting 8A 92 is mapped by its fourth byte, and anything else
	 * leaves FAILURE.
	 */
	private int sendAndCheckCode(byte[] dataToSend)
	{
		int responseCode = Setup.FAILURE;
		timedOut = false;

		try
		{
			outputStream.flush();
			inputStream.skip(inputStream.available()); // Discard anything pending
			Setup.logDebug(TAG, HexString.bufferToHex(dataToSend));
			outputStream.write(dataToSend);
			SystemClock.sleep(100);
			startTimeout();
			Setup.logDebug(TAG, "Response Length : " + inputStream.available());
			while (true)
			{
				if (timedOut == true)
				{
					cancelTimeout();
					return Setup.NO_RESPONSE;
				}
				SystemClock.sleep(100);

				if (inputStream.available() > 0)
				{
					break;
				}
			}
			cancelTimeout();

			// Reads the fixed 7-byte reply; the timer is already cancelled at this point.
			byte[] bRespData = readBytes(7, inputStream);
			if (bRespData != null)
			{
				Setup.logDebug(TAG, "Response : " + HexString.bufferToHex(bRespData));
				if (bRespData[0] == frameStart && bRespData[1] == frameSecond)
				{
					responseCode = verifyReturnCode(bRespData[3]);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			cancelTimeout();
		}

		return responseCode;
	}

	/**
	 * Arms a new Timer that runs a fresh timeout task after timeoutMillis; the static timer field
	 * is replaced, and the send methods cancel it with cancelTimeout once their wait ends.
	 */
	private void startTimeout()
	{
		try
		{
			timer = new Timer();
			timerTask = createTimeoutTask();
			Setup.logDebug(TAG, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");
			timer.schedule(timerTask, timeoutMillis);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Prints the queue noCopies times, rebuilding every packet on each pass. The first item's font
	 * picks the orientation for the whole queue, which iAddData keeps uniform, and the first
	 * failing copy stops the loop.
	 */
	private int printCopies(int noCopies)
	{
		if (printQueue.isEmpty())
			return NO_DATA;

		int responseCode = 0;
		for (int i = 0; i < noCopies; i++)
		{
			byte c = printQueue.get(0).fontCode;
			if (isReversedFont(c))
				responseCode = printElementsReverse();
			else
				responseCode = printElementsForward();
			if (responseCode != Setup.SUCCESS)
				return responseCode;
		}
		return responseCode;
	}

	/**
	 * Same exchange as sendAndCheckCode, but polling every 200 ms and pausing 25 ms after the
	 * reply; used for image packets.
	 */
	private int sendAndVerify(byte[] dataToSend)
	{
		int responseCode = Setup.FAILURE;
		timedOut = false;

		try
		{
			outputStream.flush();
			inputStream.skip(inputStream.available()); // Discard anything pending
			outputStream.write(dataToSend);

			SystemClock.sleep(100);

			startTimeout();

			while (true)
			{
				if (timedOut == true)
				{
					cancelTimeout();
					return Setup.NO_RESPONSE;
				}
				SystemClock.sleep(200);

				if (inputStream.available() > 0)
					break;
			}

			cancelTimeout();
			Setup.logDebug(TAG, "Response Length : " + inputStream.available());
			byte[] bRespData = readBytes(7, inputStream);

			SystemClock.sleep(25);
			Setup.logDebug(TAG, "Response : " + HexString.bufferToHex(bRespData));

			if (bRespData[0] == frameStart && bRespData[1] == frameSecond)
			{
				responseCode = verifyReturnCode(bRespData[3]);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			cancelTimeout();
		}

		return responseCode;
	}

	/**
	 * Any exception, such as when no timer is armed, is swallowed, so the send methods can call
	 * this on every exit from their wait.
	 */
	final void cancelTimeout()
	{
		try
		{
			timer.cancel();
			timerTask = null;
			timer = null;
			Setup.logDebug(TAG, "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
		}
		catch (Exception e)
		{
		}
	}

	// Fonts with code 0xD0..0xD7 print rotated by 180 degrees
	private static boolean isReversedFont(byte fontCode)
	{
		boolean bIfSetsInverseFont = false;

		Setup.logDebug(TAG, "getFontOrientation Font : " + fontCode);

		int iVal = (fontCode & 0xFF);

		// Masking with 0xD0 tells the two groups apart. Example: 0x92 & 0xD0 = 0x90, not reversed;
		// 0xD5 & 0xD0 = 0xD0, reversed; the code 0 used for an unmatched font is not reversed.
		if ((iVal & 0xD0) == 0xD0)
		{
			Setup.logDebug(TAG, "getFontOrientation True: " + iVal);
			bIfSetsInverseFont = true;
		}
		else
		{
			Setup.logDebug(TAG, "getFontOrientation False : " + iVal);
			bIfSetsInverseFont = false;
		}

		return bIfSetsInverseFont;
	}

	// Maps a gray level (0..255) to a dither level 0..9
	private int ditherLevel(int gray)
	{
		// Bands of 24 gray levels, except level 7, which covers 169 to 216. Example: gray 125
		// falls in 121 to 144 and gives 5; lower levels, from darker pixels, set more dots in
		// packDitherBits.
		if (gray <= 24)
			return 0;
		else if (gray > 24 && gray <= 48)
			return 1;
		else if (gray > 48 && gray <= 72)
			return 2;
		else if (gray > 72 && gray <= 96)
			return 3;
		else if (gray > 96 && gray <= 120)
			return 4;
		else if (gray > 120 && gray <= 144)
			return 5;
		else if (gray > 144 && gray <= 168)
			return 6;
		else if (gray > 168 && gray <= 216)
			return 7;
		else if (gray > 216 && gray <= 240)
			return 8;
		else
			return 9;
	}

	/**
	 * Accepts A-Z, 0-9 and the symbols space, $, %, +, -, . and /.
	 */
	private boolean isCode39Char(byte ch)
	{
		boolean bRet = true;

		if ((ch >= 'A') && (ch <= 'Z'))
		{
		}
		else if ((ch >= '0') && (ch <= '9'))
		{
		}
		else
		{
			switch (ch)
			{
			case 0x20:
			case 0x24:
			case 0x25:
			case 0x2B:
			case 0x2D:
			case 0x2E:
			case 0x2F:
				break;
			default:
				bRet = false;
			}
		}
		return bRet;
	}

	private boolean isCode39String(byte[] bToValidate)
	{
		boolean bRet = false;

		if (bToValidate == null || bToValidate.length == 0)
			return bRet;

		for (int i = 0; i < bToValidate.length; i++)
		{
			if (!isCode39Char(bToValidate[i]))
				return bRet;
		}
		return true;
	}

	/**
	 * Accepts letters of both cases, digits and the listed punctuation; characters such as " * : ;
	 * < = > ? @ and | are refused.
	 */
	private boolean isCode128Char(byte ch)
	{
		boolean bRet = true;

		if ((ch >= 'A') && (ch <= 'Z'))
		{
		}
		else if ((ch >= 'a') && (ch <= 'z'))
		{
		}
		else if ((ch >= 0x30) && (ch <= 0x39))
		{
		}
		else
		{
			switch (ch)
			{
			case ' ':
			case '!':
			case '#':
			case '$':
			case '%':
			case '&':
			case '\'':
			case '(':
			case ')':
			case '+':
			case ',':
			case '-':
			case '.':
			case '/':
			case '[':
			case '\\':
			case ']':
			case '^':
			case '_':
			case '`':
			case '{':
			case '}':
			case '~':
				break;
			default:
				bRet = false;
			}
		}
		return bRet;
	}

	private boolean isCode128String(byte[] bToValidate)
	{
		boolean bRet = false;

		if (bToValidate == null || bToValidate.length == 0)
			return bRet;

		for (int i = 0; i < bToValidate.length; i++)
		{
			if (!isCode128Char(bToValidate[i]))
				return bRet;
		}
		return true;
	}

	/**
	 * Returns -1 when printing may go ahead, -33 in device list mode when the device is not yet
	 * verified and verifyDevice does not return -1, and -30 for modes other than full version and
	 * demo.
	 */
	private synchronized int verifyPrinter()
	{
		int iRet = -1;
		Setup.logDebug(TAG, "iDoPrnVerification");
		if (setup.getMode() == Setup.LicenseMode.DEVICE_LIST)
		{
			// verifyDevice runs only while the device is not yet verified, and a -1 result from it
			// allows printing.
			if (!setup.isDeviceVerified() && setup.verifyDevice(outputStream, inputStream) != -1)
			{
				iRet = -33;
			}
		}
		else if (setup.getMode() != Setup.LicenseMode.FULL_VERSION && setup.getMode() != Setup.LicenseMode.DEMO_MODE)
		{
			iRet = -30;
		}
		return iRet;
	}

	/**
	 * Pause of 2 seconds after an error reply.
	 */
	private void pauseBriefly()
	{
		try
		{
			SystemClock.sleep(2000);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * On ties the later argument is returned, which has the same value.
	 */
	int maxOf3(int dInput1, int dInput2, int dInput3)
	{
		int nOutput = 0;
		if (dInput1 > dInput2)
		{
			if (dInput1 > dInput3)
				nOutput = dInput1;
			else
				nOutput = dInput3;
		}
		else
		{
			if (dInput2 > dInput3)
				nOutput = dInput2;
			else
				nOutput = dInput3;
		}
		return nOutput;
	}

	int minOf3(int dInput1, int dInput2, int dInput3)
	{
		int nOutput = 0;
		if (dInput1 < dInput2)
		{
			if (dInput1 < dInput3)
				nOutput = dInput1;
			else
				nOutput = dInput3;
		}
		else
		{
			if (dInput2 < dInput3)
				nOutput = dInput2;
			else
				nOutput = dInput3;
		}
		return nOutput;
	}

	/**
	 * Prepares an image once for repeated printing: after the license checks and verifyPrinter,
	 * the file is read and converted into packet commands without sending anything. Returns null
	 * on any failure, with the reason in returnCode; the packets go to iBmpPrint(byte[][]).
	 */
	public byte[][] bGetBmpPackets(File fBmpImgFile)
	{
		byte[][] bPackets = null;

		Setup.logDebug(TAG, "bGetBmpPackets(File)");

		// Proceeds only when Setup reports both demo mode and full mode; otherwise -30 or -32 is
		// stored in returnCode.
		if (!setup.isDemoMode())
		{
			returnCode = -30;
		}
		else if (!setup.isFullMode())
		{
			returnCode = -32;
		}
		else
		{
			int iRes = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + iRes);
			if (iRes != -1)
			{
				returnCode = iRes;
			}
			else
			{
				FileInputStream isPrintDataInputStream;
				try
				{
					isPrintDataInputStream = new FileInputStream(fBmpImgFile);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					returnCode = FILE_ERROR;
					isPrintDataInputStream = null;
				}
				// A file that could not be opened leaves the stream null, and readBmpHeader then
				// fails, keeping FILE_ERROR.
				if (!readBmpHeader(isPrintDataInputStream))
				{
					returnCode = FILE_ERROR;
				}
				else
				{
					Setup.logDebug(TAG, "Got the file INFO........!");
					bPackets = convertImageToPackets(isPrintDataInputStream);
				}
			}
		}
		return bPackets;
	}

	/**
	 * Lightness as the mean of the largest and smallest channel. Example: 200, 100 and 50 give
	 * 125.
	 */
	int rgbLevel(int R, int G, int B)
	{
		return (maxOf3(R, G, B) + minOf3(R, G, B)) / 2;
	}

	/**
	 * Queues text for iStartPrinting without sending it: the font becomes its code, and at print
	 * time small fonts wrap at 42 characters and large ones at 24. Returns
	 * FONT_ORIENTATION_MISMATCH when the font's orientation differs from the last queued item, and
	 * PARAM_ERROR for null or empty text.
	 */
	public int iAddData(Font bFont, String stTextData)
	{
		boolean bSmall = false;
		Setup.logDebug(TAG, "iPrinterAddData");
		int nRet;

		if (!setup.isDemoMode())
		{
			nRet = -30;
		}
		else if (!setup.isFullMode())
		{
			nRet = -32;
		}
		else
		{
			nRet = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + nRet);
			if (nRet == -1)
			{
				if (stTextData != null && stTextData.length() != 0)
				{
					int fCode;
					if (bFont == Font.LARGE_NORMAL)
						fCode = 0x90;
					else if (bFont == Font.LARGE_BOLD)
						fCode = 0x91;
					else if (bFont == Font.SMALL_NORMAL)
					{
						fCode = 0x92;
						bSmall = true;
					}
					else if (bFont == Font.SMALL_BOLD)
					{
						fCode = 0x93;
						bSmall = true;
					}
					else if (bFont == Font.UL_LARGE_NORMAL)
						fCode = 0x94;
					else if (bFont == Font.UL_LARGE_BOLD)
						fCode = 0x95;
					else if (bFont == Font.UL_SMALL_NORMAL)
					{
						fCode = 0x96;
						bSmall = true;
					}
					else if (bFont == Font.UL_SMALL_BOLD)
					{
						fCode = 0x97;
						bSmall = true;
					}
					else if (bFont == Font.LARGE_NORMAL_180)
						fCode = 0xD0;
					else if (bFont == Font.LARGE_BOLD_180)
						fCode = 0xD1;
					else if (bFont == Font.SMALL_NORMAL_180)
					{
						fCode = 0xD2;
						bSmall = true;
					}
					else if (bFont == Font.SMALL_BOLD_180)
					{
						fCode = 0xD3;
						bSmall = true;
					}
					else if (bFont == Font.UL_LARGE_NORMAL_180)
						fCode = 0xD4;
					else if (bFont == Font.UL_LARGE_BOLD_180)
						fCode = 0xD5;
					else if (bFont == Font.UL_SMALL_NORMAL_180)
					{
						fCode = 0xD6;
						bSmall = true;
					}
					else if (bFont == Font.UL_SMALL_BOLD_180)
					{
						fCode = 0xD7;
						bSmall = true;
					}
					else
						fCode = 0;

					// A font matching none of the cases keeps code 0, which isReversedFont treats
					// as upright.
					PrintItem curPrintItem = new PrintItem();

					curPrintItem.fontCode = (byte) (fCode & 0xFF);
					curPrintItem.text = stTextData;
					curPrintItem.smallFont = bSmall;
					curPrintItem.isText = true;

					Setup.logDebug(TAG, "Added data : \n" + stTextData);

					// Comparing with the last item is enough, because every earlier addition
					// passed the same check.
					if (!printQueue.isEmpty())
					{
						// All queued items must share the same orientation
						int lastIndex = printQueue.size() - 1;
						if (isReversedFont(printQueue.get(lastIndex).fontCode) != isReversedFont(curPrintItem.fontCode))
						{
							Setup.logDebug(TAG, "ORIENTATION MISMATCH");
							return FONT_ORIENTATION_MISMATCH;
						}
						Setup.logDebug(TAG, "-------- SAME ORIENTATION ---------");
					}
					printQueue.addElement(curPrintItem);
					nRet = Setup.SUCCESS;
				}
				else
				{
					nRet = Setup.PARAM_ERROR;
				}
			}
		}
		return nRet;
	}

	/**
	 * Queues one raw row: the bytes are copied over a row of blanks, 42 wide for small fonts and
	 * 24 for large ones, and longer data gives LIMIT_EXCEEDED. Example: 3 bytes with a large font
	 * become those 3 bytes plus 21 blanks.
	 */
	public int iAddData(Font bFont, byte[] bData)
	{
		// Starts true and is cleared by each large-font branch and by the unmatched case.
		boolean bSmall = true;
		Setup.logDebug(TAG, "iPrinterAddData");
		int nRet;

		if (!setup.isDemoMode())
		{
			nRet = -30;
		}
		else if (!setup.isFullMode())
		{
			nRet = -32;
		}
		else
		{
			nRet = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + nRet);
			if (nRet == -1)
			{
				if (bData != null && bData.length != 0)
				{
					int fCode;
					if (bFont == Font.LARGE_NORMAL)
					{
						fCode = 0x90;
						bSmall = false;
					}
					else if (bFont == Font.LARGE_BOLD)
					{
						fCode = 0x91;
						bSmall = false;
					}
					else if (bFont == Font.SMALL_NORMAL)
						fCode = 0x92;
					else if (bFont == Font.SMALL_BOLD)
						fCode = 0x93;
					else if (bFont == Font.UL_LARGE_NORMAL)
					{
						fCode = 0x94;
						bSmall = false;
					}
					else if (bFont == Font.UL_LARGE_BOLD)
					{
						fCode = 0x95;
						bSmall = false;
					}
					else if (bFont == Font.UL_SMALL_NORMAL)
						fCode = 0x96;
					else if (bFont == Font.UL_SMALL_BOLD)
						fCode = 0x97;
					else if (bFont == Font.LARGE_NORMAL_180)
					{
						fCode = 0xD0;
						bSmall = false;
					}
					else if (bFont == Font.LARGE_BOLD_180)
					{
						fCode = 0xD1;
						bSmall = false;
					}
					else if (bFont == Font.SMALL_NORMAL_180)
						fCode = 0xD2;
					else if (bFont == Font.SMALL_BOLD_180)
						fCode = 0xD3;
					else if (bFont == Font.UL_LARGE_NORMAL_180)
					{
						fCode = 0xD4;
						bSmall = false;
					}
					else if (bFont == Font.UL_LARGE_BOLD_180)
					{
						fCode = 0xD5;
						bSmall = false;
					}
					else if (bFont == Font.UL_SMALL_NORMAL_180)
						fCode = 0xD6;
					else if (bFont == Font.UL_SMALL_BOLD_180)
						fCode = 0xD7;
					else
					{
						fCode = 0;
						bSmall = false;
					}

					if (bSmall && bData.length > 42)
					{
						nRet = LIMIT_EXCEEDED;
					}
					else if (!bSmall && bData.length > 24)
					{
						nRet = LIMIT_EXCEEDED;
					}
					else
					{
						PrintItem curPrintItem = new PrintItem();

						curPrintItem.fontCode = (byte) (fCode & 0xFF);

						// Rows of 42 and 24 spaces used as the padding base.
						byte[] bSpacesFor42 = "                                          ".getBytes();
						byte[] bSpacesFor24 = "                        ".getBytes();

						if (bSmall)
						{
							Setup.logDebug(TAG, "Binary Small Font 42");
							curPrintItem.binaryData = new byte[42];
							System.arraycopy(bSpacesFor42, 0, curPrintItem.binaryData, 0, 42);
						}
						else
						{
							Setup.logDebug(TAG, "Binary Small Font 24");
							curPrintItem.binaryData = new byte[24];
							System.arraycopy(bSpacesFor24, 0, curPrintItem.binaryData, 0, 24);
						}

						System.arraycopy(bData, 0, curPrintItem.binaryData, 0, bData.length);

						curPrintItem.smallFont = bSmall;
						curPrintItem.isText = false;

						Setup.logDebug(TAG, "Added BIN data : \n" + HexString.bufferToHex(curPrintItem.binaryData));

						if (!printQueue.isEmpty())
						{
							// All queued items must share the same orientation
							int lastIndex = printQueue.size() - 1;
							if (isReversedFont(printQueue.get(lastIndex).fontCode) != isReversedFont(curPrintItem.fontCode))
							{
								Setup.logDebug(TAG, "ORIENTATION MISMATCH");
								return FONT_ORIENTATION_MISMATCH;
							}
							Setup.logDebug(TAG, "-------- SAME ORIENTATION ---------");
						}
						printQueue.addElement(curPrintItem);
						nRet = Setup.SUCCESS;
					}
				}
				else
				{
					nRet = Setup.PARAM_ERROR;
				}
			}
		}
		return nRet;
	}

	/**
	 * License checks and verifyPrinter, then printBarcode with the instance streams.
	 */
	public int iBarcodePrint(Barcode bBarcodeType, String stData)
	{
		Setup.logDebug(TAG, "iPrintBarcode");
		int nRet;
		if (!setup.isDemoMode())
		{
			nRet = -30;
		}
		else if (!setup.isFullMode())
		{
			nRet = -32;
		}
		else
		{
			nRet = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + nRet);
			if (nRet == -1)
			{
				nRet = printBarcode(outputStream, inputStream, bBarcodeType, stData);
			}
		}
		return nRet;
	}

	/**
	 * Opens a raw app resource and prints it through iBmpPrint(InputStream); a resource that
	 * cannot be opened gives FILE_ERROR.
	 */
	public int iBmpPrint(Context contextOfApp, int iResId)
	{
		Setup.logDebug(TAG, "iBMPPrint File");

		InputStream instBmpFileDataInputStream;

		try
		{
			Setup.logDebug(TAG, "Extracting the resourse");
			instBmpFileDataInputStream = contextOfApp.getResources().openRawResource(iResId);
			Setup.logError(TAG, "Resourse extracted");
		}
		catch (Exception fnfEx)
		{
			fnfEx.printStackTrace();
			return FILE_ERROR;
		}
		Setup.logDebug(TAG, "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");
		return iBmpPrint(instBmpFileDataInputStream);
	}

	/**
	 * Opens the file, prints it in threshold mode, then closes it, ignoring any error from the
	 * close.
	 */
	public int iBmpPrint(File fBmpImgFile)
	{
		Setup.logDebug(TAG, "iBMPPrint File");
		FileInputStream fin;
		try
		{
			fin = new FileInputStream(fBmpImgFile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return FILE_ERROR;
		}
		Setup.logDebug(TAG, "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");

		// The print closes the file itself unless it returns early
		int iRet = iBmpPrint(fin);
		try
		{
			fin.close();
		}
		catch (Exception e)
		{
		}
		return iRet;
	}

	/**
	 * Threshold print of a BMP stream: after the license checks and verifyPrinter, the stream must
	 * report at least 60 available bytes, more than the 54 header bytes, before printBmpStream
	 * reads it.
	 */
	public int iBmpPrint(InputStream instBmpFileDataInputStream)
	{
		Setup.logDebug(TAG, "iBMPPrint instBmpFileDataInputStream");
		int iRet;
		if (!setup.isDemoMode())
		{
			iRet = -30;
		}
		else if (!setup.isFullMode())
		{
			iRet = -32;
		}
		else
		{
			iRet = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + iRet);
			if (iRet == -1)
			{
				try
				{
					Setup.logDebug(TAG, "Extracting the resourse");
					if (instBmpFileDataInputStream.available() < 60)
						return FILE_ERROR;
					Setup.logDebug(TAG, "Resourse extracted");
				}
				catch (Exception ex)
				{
					Setup.logError(TAG, "Resource not found");
					return FILE_ERROR;
				}

				Setup.logDebug(TAG, "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");

				iRet = printBmpStream(instBmpFileDataInputStream, false);
			}
		}
		return iRet;
	}

	/**
	 * Sends packets from bGetBmpPackets as they are, stopping at the first reply other than
	 * SUCCESS; an empty array returns 0.
	 */
	public int iBmpPrint(byte[][] bSavedBmpPackets)
	{
		Setup.logDebug(TAG, "iBMPPrint Packets");
		int iRetVal;

		if (!setup.isDemoMode())
		{
			iRetVal = -30;
		}
		else if (!setup.isFullMode())
		{
			iRetVal = -32;
		}
		else
		{
			iRetVal = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + iRetVal);
			if (iRetVal == -1)
			{
				Setup.logDebug(TAG, "No of Packets: " + bSavedBmpPackets.length);
				iRetVal = 0;
				for (int i = 0; i < bSavedBmpPackets.length; i++)
				{
					Setup.logDebug(TAG, "Current Packet Data : " + HexString.bufferToHex(bSavedBmpPackets[i]));
					iRetVal = sendAndVerify(bSavedBmpPackets[i]);
					if (iRetVal != Setup.SUCCESS)
						return iRetVal;
				}
			}
		}
		return iRetVal;
	}

	/**
	 * Sends the diagnostics command; only isDemoMode is checked before verifyPrinter, not
	 * isFullMode.
	 */
	public int iDiagnostics()
	{
		int iRetVal;

		if (!setup.isDemoMode())
		{
			iRetVal = -30;
		}
		else
		{
			iRetVal = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + iRetVal);
			if (iRetVal == -1)
			{
				byte[] bCommand = buildCommand(cmdDiagnostics, null);
				Setup.logDebug(TAG, HexString.bufferToHex(bCommand));
				iRetVal = sendAndCheckCode(bCommand);
			}
		}
		return iRetVal;
	}

	/**
	 * Empties the shared print queue; nothing is sent to the printer.
	 */
	public int iFlushBuf()
	{
		Setup.logDebug(TAG, "iFlushBuf");
		int iRet;
		if (!setup.isDemoMode())
		{
			iRet = -30;
		}
		else if (!setup.isFullMode())
		{
			iRet = -32;
		}
		else
		{
			iRet = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + iRet);
			if (iRet == -1)
			{
				if (inputStream != null && outputStream != null)
				{
					printQueue.removeAllElements();
					Setup.logDebug(TAG, "REMOVE ALL ELEMENTS CLEAR ");
					iRet = Setup.SUCCESS;
				}
				else
				{
					iRet = Setup.FAILURE;
				}
			}
		}
		return iRet;
	}

	/**
	 * Returns the battery level parsed by sendAndReadStatus, 0 or more, or a negative code.
	 */
	public int iGetBatteryStatus()
	{
		int iResponse;

		if (!setup.isDemoMode())
		{
			iResponse = -30;
		}
		else if (!setup.isFullMode())
		{
			iResponse = -32;
		}
		else
		{
			iResponse = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + iResponse);
			if (iResponse == -1)
			{
				byte[] bCommand = buildCommand(cmdBattery, null);
				Setup.logDebug(TAG, HexString.bufferToHex(bCommand));
				iResponse = sendAndReadStatus(bCommand, 7, 1);
			}
		}
		return iResponse;
	}

	// Result code of the last call that returns data instead of a status
	public int iGetReturnCode()
	{
		return returnCode;
	}

	/**
	 * Opens a raw app resource and prints it through iGrayscalePrint(InputStream); a resource that
	 * cannot be opened gives FILE_ERROR.
	 */
	public int iGrayscalePrint(Context contextOfApp, int iResId)
	{
		Setup.logDebug(TAG, "iBMPPrint File");

		InputStream instBmpFileDataInputStream;

		try
		{
			Setup.logDebug(TAG, "Extracting the resourse");
			instBmpFileDataInputStream = contextOfApp.getResources().openRawResource(iResId);
			Setup.logError(TAG, "Resourse extracted");
		}
		catch (Exception fnfEx)
		{
			fnfEx.printStackTrace();
			return FILE_ERROR;
		}
		Setup.logDebug(TAG, "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");
		return iGrayscalePrint(instBmpFileDataInputStream);
	}

	/**
	 * Opens the file, prints it in grayscale mode, then closes it, ignoring any error from the
	 * close.
	 */
	public int iGrayscalePrint(File fBmpImgFile)
	{
		Setup.logDebug(TAG, "iBMPPrint File");
		FileInputStream fin;
		try
		{
			fin = new FileInputStream(fBmpImgFile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return FILE_ERROR;
		}
		Setup.logDebug(TAG, "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");

		// The print closes the file itself unless it returns early
		int iRet = iGrayscalePrint(fin);
		try
		{
			fin.close();
		}
		catch (Exception e)
		{
		}
		return iRet;
	}

	/**
	 * Grayscale print of a BMP stream, with the same checks as iBmpPrint(InputStream), passing
	 * true so convertAndPrint dithers instead of thresholding.
	 */
	public int iGrayscalePrint(InputStream instBmpFileDataInputStream)
	{
		Setup.logDebug(TAG, "iBMPPrint instBmpFileDataInputStream");
		int iRet;
		if (!setup.isDemoMode())
		{
			iRet = -30;
		}
		else if (!setup.isFullMode())
		{
			iRet = -32;
		}
		else
		{
			iRet = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + iRet);
			if (iRet == -1)
			{
				try
				{
					Setup.logDebug(TAG, "Extracting the resourse");
					if (instBmpFileDataInputStream.available() < 60)
						return FILE_ERROR;
					Setup.logDebug(TAG, "Resourse extracted");
				}
				catch (Exception ex)
				{
					Setup.logError(TAG, "Resource not found");
					return FILE_ERROR;
				}

				Setup.logDebug(TAG, "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");

				iRet = printBmpStream(instBmpFileDataInputStream, true);
			}
		}
		return iRet;
	}

	/**
	 * Returns the peripheral byte from a 6-byte reply, 0 to 255, or a negative code.
	 */
	public int iIdentifyPeripherals()
	{
		int iRetVal;

		if (!setup.isDemoMode())
		{
			iRetVal = -30;
		}
		else if (!setup.isFullMode())
		{
			iRetVal = -32;
		}
		else
		{
			iRetVal = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + iRetVal);
			if (iRetVal == -1)
			{
				byte[] bCommand = buildCommand(cmdIdentify, null);
				Setup.logDebug(TAG, HexString.bufferToHex(bCommand));
				iRetVal = sendAndReadStatus(bCommand, 6, 2);
			}
		}
		return iRetVal;
	}

	/**
	 * Paper feed; like iDiagnostics it checks only isDemoMode before verifyPrinter.
	 */
	public int iPaperFeed()
	{
		int iRetVal;

		if (!setup.isDemoMode())
		{
			iRetVal = -30;
		}
		else
		{
			iRetVal = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + iRetVal);
			if (iRetVal == -1)
			{
				byte[] bCommand = buildCommand(cmdPaperFeed, null);
				Setup.logDebug(TAG, HexString.bufferToHex(bCommand));
				iRetVal = sendAndCheckCode(bCommand);
			}
		}
		return iRetVal;
	}

	/**
	 * Reset command, sent after both mode checks and verifyPrinter pass.
	 */
	public int iResetDevice()
	{
		int iRetVal;

		if (!setup.isDemoMode())
		{
			iRetVal = -30;
		}
		else if (!setup.isFullMode())
		{
			iRetVal = -32;
		}
		else
		{
			iRetVal = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + iRetVal);
			if (iRetVal == -1)
			{
				byte[] bCommand = buildCommand(cmdReset, null);
				Setup.logDebug(TAG, HexString.bufferToHex(bCommand));
				iRetVal = sendAndCheckCode(bCommand);
			}
		}
		return iRetVal;
	}

	/**
	 * Prints the queue iNoofPrints times; a count below 1 gives PARAM_ERROR and an empty queue
	 * gives NO_DATA.
	 */
	public int iStartPrinting(int iNoofPrints)
	{
		Setup.logDebug(TAG, "iStartPrinting");
		int iRet;

		if (!setup.isDemoMode())
		{
			iRet = -30;
		}
		else if (!setup.isFullMode())
		{
			iRet = -32;
		}
		else
		{
			iRet = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + iRet);
			if (iRet == -1)
			{
				if (iNoofPrints < 1)
					iRet = Setup.PARAM_ERROR;
				else
					iRet = printCopies(iNoofPrints);
			}
		}
		return iRet;
	}

	/**
	 * Table row print after the license checks; printTableData enforces the exact row width for
	 * the font.
	 */
	public int iTablePrint(Font bFont, byte[] bData)
	{
		int iRet;

		if (!setup.isDemoMode())
		{
			iRet = -30;
		}
		else if (!setup.isFullMode())
		{
			iRet = -32;
		}
		else
		{
			iRet = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + iRet);
			if (iRet == -1)
			{
				if (inputStream != null && outputStream != null)
					iRet = printTableData(bFont, bData);
				else
					iRet = Setup.FAILURE;
			}
		}
		return iRet;
	}

	/**
	 * Test print with a 2-second pause after the reply, whatever its code.
	 */
	public int iTestPrint()
	{
		int iRetVal;

		if (!setup.isDemoMode())
		{
			iRetVal = -30;
		}
		else
		{
			iRetVal = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + iRetVal);
			if (iRetVal == -1)
			{
				byte[] bCommand = buildCommand(cmdTestPrint, null);
				Setup.logDebug(TAG, HexString.bufferToHex(bCommand));
				iRetVal = sendAndCheckCode(bCommand);

				SystemClock.sleep(2000);
			}
		}
		return iRetVal;
	}

	/**
	 * Sends caller-encoded bytes through printUnicodeData after the license checks and
	 * verifyPrinter.
	 */
	public int iUnicodePrint(byte[] bData)
	{
		int iRet;

		if (!setup.isDemoMode())
		{
			iRet = -30;
		}
		else if (!setup.isFullMode())
		{
			iRet = -32;
		}
		else
		{
			iRet = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + iRet);
			if (iRet == -1)
			{
				if (inputStream != null && outputStream != null)
					iRet = printUnicodeData(outputStream, inputStream, bData);
				else
					iRet = Setup.FAILURE;
			}
		}
		return iRet;
	}

	/**
	 * Returns the 9-character firmware string or null; returnCode is set to SUCCESS only when the
	 * reply parses.
	 */
	public String sGetFirmwareNumber()
	{
		String sRet = null;
		if (!setup.isDemoMode())
		{
			returnCode = -30;
		}
		else if (!setup.isFullMode())
		{
			returnCode = -32;
		}
		else
		{
			int iRes = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + iRes);
			if (iRes != -1)
			{
				returnCode = iRes;
			}
			else
			{
				byte[] bCommand = buildCommand(cmdFirmwareNumber, null);
				Setup.logDebug(TAG, HexString.bufferToHex(bCommand));

				// Expects a 13-byte reply; firmwareNumber is filled by sendAndReadStatus before it
				// returns SUCCESS.
				if (sendAndReadStatus(bCommand, 13, 4) == Setup.SUCCESS)
				{
					returnCode = Setup.SUCCESS;
					sRet = firmwareNumber;
				}
			}
		}
		return sRet;
	}

	public String sGetSerialNumber()
	{
		String sRet = null;
		if (!setup.isDemoMode())
		{
			returnCode = -30;
		}
		else if (!setup.isFullMode())
		{
			returnCode = -32;
		}
		else
		{
			int iRes = verifyPrinter();
			Setup.logDebug(TAG, "iDoPrnVerification Res: " + iRes);
			if (iRes != -1)
			{
				returnCode = iRes;
			}
			else
			{
				byte[] bCommand = buildCommand(cmdSerialNumber, null);
				Setup.logDebug(TAG, HexString.bufferToHex(bCommand));

				// Expects a 17-byte reply; serialNumber is filled by sendAndReadStatus before it
				// returns SUCCESS.
				if (sendAndReadStatus(bCommand, 17, 3) == Setup.SUCCESS)
				{
					returnCode = Setup.SUCCESS;
					sRet = serialNumber;
				}
			}
		}
		return sRet;
	}

	/**
	 * printBarcode sends these in order with the type bytes 0x92, 0x93, 0x90, 0x91, 0x94, 0x95,
	 * 0x96, 0x97, 0x98 and 0x9B.
	 */
	public enum Barcode
	{
		COMPRESSED_2of5,
		UNCOMPRESSED_2of5,
		COMPRESSED_3of9,
		UNCOMPRESSED_3of9,
		EAN13_STANDARD,
		CODE_93,
		CODE_128,
		CODE_93_HORIZONTAL,
		CODE_128_HORIZONTAL,
		CODE_25_HORIZONTAL
	}

	/**
	 * Font codes by position: the first eight map to 0x90-0x97 and the last eight to 0xD0-0xD7,
	 * the 180-degree forms.
	 */
	public enum Font
	{
		LARGE_NORMAL,
		LARGE_BOLD,
		SMALL_NORMAL,
		SMALL_BOLD,
		UL_LARGE_NORMAL,
		UL_LARGE_BOLD,
		UL_SMALL_NORMAL,
		UL_SMALL_BOLD,
		LARGE_NORMAL_180,
		LARGE_BOLD_180,
		SMALL_NORMAL_180,
		SMALL_BOLD_180,
		UL_LARGE_NORMAL_180,
		UL_LARGE_BOLD_180,
		UL_SMALL_NORMAL_180,
		UL_SMALL_BOLD_180
	}

	/**
	 * One queued entry, either text wrapped at print time or a binary row already padded to full
	 * width; isText picks which field is read.
	 */
	private class PrintItem
	{
		public byte fontCode;
		public String text;
		public boolean smallFont;
		/**
		 * Set only for binary rows, already padded to 24 or 42 bytes by iAddData.
		 */
		public byte[] binaryData = null;
		/**
		 * True for text added by iAddData(Font, String); the byte overload sets it to false.
		 */
		public boolean isText = true;
	}
}
