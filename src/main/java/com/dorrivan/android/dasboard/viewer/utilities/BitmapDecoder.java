/*
 * Decodes image bytes into a Bitmap with BitmapFactory, which returns null when the bytes cannot
 * be decoded.
 */
package com.dorrivan.android.dasboard.viewer.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Utility class to decode a graph image from raw bytes.
 */
public class BitmapDecoder {
	public static Bitmap decodeByteArr( byte[] byte_data )
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 16;
		options.inDither = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		// A null array throws NullPointerException when its length is read.
		return BitmapFactory.decodeByteArray( 
				byte_data, 
				0, byte_data.length );
	}
}
