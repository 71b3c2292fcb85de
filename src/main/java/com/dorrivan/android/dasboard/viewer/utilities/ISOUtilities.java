/*
 * Formats a Date as text, or the current time when it is null or omitted: either local time with a
 * numeric zone offset such as +0100, or a timestamp that adds milliseconds.
 */
package com.dorrivan.android.dasboard.viewer.utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ISOUtilities 
{

	private static DateFormat m_ISO8601Local = new SimpleDateFormat  ( "yyyy-MM-dd'T'HH:mm:ssZZZ" );
	/**
	 * Milliseconds follow the seconds with no separator and no zone is written, so 10:30:45 plus
	 * 123 ms becomes 10:30:45123.
	 */
	private static DateFormat mMilliTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssSSS");
	
	public static String formatDateTime                    (                     ) { return formatDateTime( new Date() ); }
	public static String formatDateTime                    ( Date d              ) { return d == null ? formatDateTime( new Date() ) : m_ISO8601Local.format( d ); }
	
	public static String milliDateTime                    (                     ) { return milliDateTime( new Date() ); }
	public static String milliDateTime                    ( Date d              ) { return d == null ? milliDateTime( new Date() ) : mMilliTime.format( d ); }
}
