/*
 * Formats and converts mini-report dates in two string forms, a numeric month/day/year form and a
 * short display form, and also gives the current year. Day offsets count back from now with
 * GregorianCalendar, and a null date falls back to now. condensedDateStringToExtendedDateString
 * parses the numeric form and reformats it for display. Every call reuses the same static
 * formatters.
 */
package com.dorrivan.android.dasboard.viewer.utilities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtilities 
{

	/**
	 * The numeric form uses two-digit month and day and a four-digit year with slashes; the
	 * display form uses an abbreviated month name in the default locale and an unpadded day.
	 */
	private static DateFormat mini_report_date           = new SimpleDateFormat       ( "MM/dd/yyyy"                      );
	private static DateFormat mini_report_display_date   = new SimpleDateFormat       ( "MMM d, yyyy"                     );
	private static DateFormat current_year				 = new SimpleDateFormat       ( "yyyy"                            );
	
	public static String formatMiniReportDate            (                     ) { return formatMiniReportDate( new Date() ); }
	/**
	 * numDays 7 moves back seven calendar days from now, and a negative value moves forward;
	 * Calendar.add carries the change across month and year boundaries.
	 */
	public static String formatMiniReportDateSinceToday ( int numDays)       
	{ 
		int prevDays = 0 - numDays;
		Calendar cal = new GregorianCalendar();
		cal.setTime(new Date());
		cal.add(Calendar.DATE, prevDays);
		Date prevDate = cal.getTime();
		return formatMiniReportDate( prevDate );
	}
	
	/**
	 * A null date is treated as now rather than throwing.
	 */
	public static String formatMiniReportDate            ( Date t              ) { return t == null ? formatMiniReportDate( new Date() ) : mini_report_date.format          ( t ); }
	
	public static String getCurrentYear()
	{
		Date date = new Date();
		return current_year.format           ( date );
	}
	/**
	 * Formats date to this specific format mmm d, yyyy
	 * @param numDays number of days before today's date.
	 * @return today's date minus numDays.
	 */
	public static String formatMiniReportDisplayDateSinceToday ( int numDays)       
	{ 
		int prevDays = 0 - numDays;
		Calendar cal = new GregorianCalendar();
		cal.setTime(new Date());
		cal.add(Calendar.DATE, prevDays);
		Date prevDate = cal.getTime();
		return formatMiniReportDisplayDate( prevDate );
	}
	
	public static String formatMiniReportDisplayDate     (                     ) { return formatMiniReportDisplayDate( new Date() ); }
	public static String formatMiniReportDisplayDate     ( Date t              ) { return t == null ? formatMiniReportDisplayDate( new Date() ) : mini_report_display_date.format     ( t ); }

	/**
	 * Converts a date stored in an exact saved format (mini_report_date) to
	 * a date stored in the legible display format (mini_report_display_date).
	 * @param orig_date  Original representation of the date in the mini report 
	 *                   date format.
	 * @return           String with the date in legible display format.
	 */
	public static String condensedDateStringToExtendedDateString( String orig_date )
	{
	    // Null or empty input returns null.
	    String new_date = null;
	    if ( orig_date != null && ! orig_date.equals("") )
		{
			Date date = null;
            try
            {
                date = mini_report_date.parse( orig_date );
            }
            catch ( ParseException x )
            {
                x.printStackTrace();
            }
            
            new_date = formatMiniReportDisplayDate( date );
		}
	    
	    return new_date;
	}
}
