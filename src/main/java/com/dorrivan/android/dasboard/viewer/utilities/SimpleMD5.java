/*
 * Hashes a string to a fixed-length lowercase hex MD5 fingerprint.
 */
package com.dorrivan.android.dasboard.viewer.utilities;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SimpleMD5
{
	/**
	 * Lowercase hex of the MD5 digest of the text's UTF-8 bytes, 32 characters.
	 */
	public static String MD5( String text ) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		byte[] digest = MessageDigest.getInstance( "MD5" ).digest( text.getBytes( "UTF-8" ) );
		// BigInteger with signum 1 reads the digest as positive but drops leading zero bytes;
		// %032x pads them back, so a digest starting with byte 0x0a still yields text starting
		// "0a".
		return String.format( "%032x", new BigInteger( 1, digest ) );
	}
}
