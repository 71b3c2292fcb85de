/*
 * Converts between bytes and base64 text with the JDK codec: encoding gives the basic alphabet
 * with padding and no line breaks, and decoding uses the MIME decoder.
 */
package com.dorrivan.android.dasboard.viewer.utilities;

import java.io.IOException;
import java.util.Base64;

/**
 * Plain standard base64, handed to the JDK's codec.
 */
public class Base64Coder
{
	public static String encodeBytes( byte[] data )
	{
		return Base64.getEncoder().encodeToString( data );
	}

	/**
	 * Line breaks and other characters outside the alphabet are skipped; malformed input throws.
	 */
	public static byte[] decode( String data ) throws IOException
	{
		try
		{
			return Base64.getMimeDecoder().decode( data );
		}
		catch ( IllegalArgumentException e )
		{
			// The decoder's IllegalArgumentException is rethrown as a checked IOException, with it
			// as the cause.
			throw new IOException( e );
		}
	}
}
