/*
 * Hashes a string to a fixed-length lowercase hex SHA-1 fingerprint.
 */
package com.dorrivan.android.dasboard.viewer.utilities;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SimpleSHA1
{
	/**
	 * Lowercase hex of the SHA-1 digest of the text's UTF-8 bytes, 40 characters.
	 */
	public static String SHA1Hex( String text ) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		byte[] digest = MessageDigest.getInstance( "SHA-1" ).digest( text.getBytes( "UTF-8" ) );
		// BigInteger with signum 1 reads the digest as positive but drops leading zero bytes;
		// %040x pads them back, so a digest starting with byte 0x05 still yields text starting
		// "05".
		return String.format( "%040x", new BigInteger( 1, digest ) );
	}
}
