package com.jalravik.nfiqscore;

import android.content.Context;
import android.util.Log;

import com.welvarix.api.Setup;

public class Nfiq {
	
	/**
	 * compute NFIQ score
	 * 
	 * @param RawImage          The byte array containing the raw image buffer
	 * @param width             The width of the image in pixels
	 * @param height            The height of the image in pixels
	 * @param quantizationBits  Specifies how many bits gray levels are to be quantized
	 * 							before block wise image quality is calculated.
	 * @param samplingInterval  The sampling interval in the image.
	 * 
	 * @return NFIQ score
	 */
	private native int a(byte[] RawImage, int width, int height, int quantizationBits, int samplingInterval);
	public static final int FAILURE = -11;
	public static final int INVALID_IMAGE_DATA = -12;
	public static final int INVALID_IMAGE_INPUTS = -13;
	public static final int INVALID_DEVICE_SDK = -14;
	private String leftPad(String originalString, String padChar, int length) {		  
		  String pad = "";
		  while (pad.length() + originalString.length() < length) {
		    pad = pad + padChar + pad;
		  }
		  return pad + originalString;
		}
	private Context appContext;


	
	public Nfiq(Context appContext,Setup setup) {
		this.appContext=appContext;
		this.setup = setup;
		System.loadLibrary("MorphoNfiq");
	}
	
	private Setup setup;
	
	/**
	 * iGetNfiqValue is use to get the NFIQ value 
	 * 
	 * @param bRawImage is a byte RawImage array of finger print buffer for the raw image.
	 * @param iWidth is the width of the image
	 * @param iHeight is the Height of the image
	 * @return  NFIQ score if successful or various negative error codes.
	 */
	public int iGetNfiqValue( byte[] bRawImage , int iWidth, int iHeight ) {
	
		// Activation is checked before the image, so an inactive SDK returns INVALID_DEVICE_SDK
		// even for bad input.
		if( !setup.isLibActivated()) {
			Log.d("Prowess NFIQ", "SDK is NOT activated ");
			return (INVALID_DEVICE_SDK);
		}
		else {
			Log.d("Prowess NFIQ", "SDK is activated ");
		}


		// Only 256x400 images are accepted, and the null test comes first so the length check
		// never sees null.
		if (null == bRawImage || iWidth != 256 || iHeight != 400) 
			return (INVALID_IMAGE_DATA);
		try 
		{
			// The buffer must hold exactly width*height bytes plus 12 more, so for 256x400 that is
			// 102412 bytes.
			if((bRawImage.length - 12) != (iWidth * iHeight)) 
				return (INVALID_IMAGE_INPUTS);
			// Native scoring uses fixed 8-bit quantization and sampling interval 500, and its
			// result is returned unchanged.
			return a(bRawImage, iWidth, iHeight, 8, 500);
		} 
		catch (Exception e) 
		{
			Log.e("Nfiq","Class name :-"+"Nfiq"+", Method Name:-"+"getNfiqValue", e);
			e.printStackTrace();
			return FAILURE;
		}
	}
}
