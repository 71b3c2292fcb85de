/*
 * Sends usage analytics through two trackers at once, an AppMeasurement instance and the shared
 * ADMS_Measurement, giving both the same account, server, product and eVar settings. setContext or
 * startSession must run before any track call, because the static trackers are null until then.
 * Each named track method maps an app action to a fixed event name and calls trackEvent.
 * trackEvent builds per-call eVar overrides from the current login, the saved-info preference and
 * its arguments, sends a link hit on both trackers and then clears the event. trackPageView sends
 * a page view instead.
 */
package com.dorrivan.android.dasboard.viewer.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.dorrivan.AppMeasurement;
import com.dorrivan.android.dasboard.viewer.model.user.AuthHelper;
import com.dorrivan.android.dasboard.viewer.model.user.PREFSKEYS;
import com.dorrivan.android.dasboard.viewer.model.user.PrefsHelper;

import java.util.Hashtable;
import java.util.Locale;

public class TrackingHelper 
{
	private static final String PRODUCT_ID       = "metrics";
	private static final String DEFAULT_ORIENTATION = "portrait";
	private static final String CURRENCY_CODE	 = "USD";
	
	private static final String PLATFORM         = "android";
	private static final String VERSION_NUMBER	 = "1.3";

	private static final String TRACKING_SERVER	 = "metrics.tracking.example";
	
	private static final String TRACKING_RSID	 = "REPORT_SUITE_ID_PLACEHOLDER";
	
	private static final String TRACKING_RSIDV3	 = "CAMPAIGN_REPORT_SUITE_ID_PLACEHOLDER";
	
	/**
	 * Static state shared by all calls and null until setContext runs.
	 */
	private static ADMS_Measurement measurement = null;
	private static AppMeasurement s = null;
	private static Context context = null;
	
	/**
	 * The context is cast to Activity to reach the Application, so any other Context throws
	 * ClassCastException; each call builds a new AppMeasurement and configures both trackers
	 * again.
	 */
	public static void setContext(Context context){
		TrackingHelper.context = context;
		s = new AppMeasurement( ((Activity)context).getApplication() );
		measurement = ADMS_Measurement.sharedInstance(context);
	    
		configureAppMeasurement();
	}
	
	/**
	 * setContext runs first so that measurement exists before startActivity is called.
	 */
	public static void startSession(Context context)
	{
	    setContext(context);
	    measurement.startActivity((Activity)context);
	}
	
	/**
	 * Throws NullPointerException if neither setContext nor startSession has run.
	 */
	public static void stopSession()
	{
		measurement.stopActivity();
	}

    public static void configureAppMeasurement() 
    {
		/* ADMS -- DO NOT MODIFY */
		s.account = TRACKING_RSID;
		s.currencyCode = CURRENCY_CODE;
		s.ssl = true;
		s.trackingServer = TRACKING_SERVER;
		s.products = PRODUCT_ID;
		
		measurement.setReportSuiteIDs(TRACKING_RSIDV3);
		measurement.setCurrencyCode(CURRENCY_CODE);
        measurement.setSSL(true);
		measurement.setTrackingServer(TRACKING_SERVER);
		measurement.setProducts(PRODUCT_ID);
		
		// If the package lookup throws, VERSION_NUMBER is used, so eVar1 reads android:1.3.
		String applicationVersion = VERSION_NUMBER;
		try 
		{
			applicationVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
		} 
		catch ( Exception e ) 
		{
		    e.printStackTrace();
		}
		
		// eVar3 joins the device model and OS release, and eVar5 holds the language code, such as
		// en; the same four values go to measurement by number below.
		s.eVar1 = PLATFORM+":"+applicationVersion;
		s.eVar3 = Build.MODEL+":"+Build.VERSION.RELEASE;
		s.eVar4 = DEFAULT_ORIENTATION;
		s.eVar5 = Locale.getDefault().getLanguage();

		measurement.setEvar( 1, PLATFORM+":"+applicationVersion );
		measurement.setEvar( 3, Build.MODEL+":"+Build.VERSION.RELEASE );
		measurement.setEvar( 4, DEFAULT_ORIENTATION );
		measurement.setEvar( 5, Locale.getDefault().getLanguage() );

		/* END SECTION */
    }
    
	/**
	 * time is truncated to two decimals, so 1.239 becomes 1.23 and is sent in eVar11 with the call
	 * name in eVar10.
	 */
	public static void trackApiCall( String callName, double time )
	{
		trackEvent( "event1", null, callName, ""+truncate(time), null, null, null );
	}

	public static void trackApiCallFailed( String callName, double time )
	{
		trackEvent( "event2", null, callName, ""+truncate(time), null, null, null );
	}

	public static void trackLogin()
	{
		trackEvent( "event4", null, null, null, null, null, null );
	}

	public static void trackFailedLogin()
	{
		trackEvent( "event5", null, null, null, null, null, null );
	}

	public static void trackWakeUp()
	{
		trackEvent( "event6", null, null, null, null, null, null );
	}

	public static void trackLogout()
	{
		trackEvent( "event7", null, null, null, null, null, null );
	}

	public static void trackViewDashboard()
	{
		trackEvent( "event9", null, null, null, null, null, null );
	}
	public static void trackViewReportlet(String rsidName, String report)
	{
		trackEvent( "event10", null, null, null, rsidName, report, null );
	}
	public static void trackReportChange(String rsidName, String report)
	{
		trackEvent( "event11", null, null, null, rsidName, report, null );
	}
	public static void trackViewMetrics(String rsidName)
	{
		trackEvent( "event12", null, null, null, rsidName, null, null );
	}	
	public static void trackViewData()
	{
		trackEvent( "event13", null, null, null, null, null, null );
	}
	public static void trackViewGraph()
	{
		trackEvent( "event14", null, null, null, null, null, null );
	}
	public static void trackChangeDate(String dateRange)
	{
		trackEvent( "event15", null, null, null, null, null, dateRange );
	}

	
	/**
	 * Null arguments are left out; non-null ones map in order to eVar9 (page) through eVar14
	 * (daterange).
	 */
	public static void trackEvent( String eventName,
								   String page,
			                       String call,
			                       String roundtrip,
			                       String rsid,
			                       String report,
			                       String daterange )
	{
		// Local eVar numbers, turned into keys such as "eVar6" by string concatenation.
		byte EVAR6	= 6;
		byte EVAR8	= 8;

		byte EVAR9	= 9;
		byte EVAR10	= 10;
		byte EVAR11	= 11;
		byte EVAR12	= 12;
		byte EVAR13	= 13;
		byte EVAR14	= 14;

		Hashtable<String, String> evarOverrides = new Hashtable<String, String>();
		
		s.events = eventName;
		// Reset on every call so a previous page name is not reused; it ends up as the page
		// argument or the fixed default below.
		s.pageName = null;

		/* ADMS -- DO NOT MODIFY */
		measurement.setEvents(eventName);
		/* END SECTION*/

		AuthHelper auth_helper = AuthHelper.getInstance();
		
		// eVar6 is company:login only when both are set; eVar8 holds the SAVE_INFO_KEY preference
		// as true or false whenever an AuthHelper is returned.
		if ( auth_helper != null )
        {
	        if ( auth_helper.getCompany() != null && auth_helper.getUser_login() != null )
	        {
	           evarOverrides.put( "eVar" + EVAR6, auth_helper.getCompany() + ":" + auth_helper.getUser_login() );
	        }
	        
	        evarOverrides.put( "eVar" + EVAR8, PrefsHelper.getInstance()._getBoolWithKey(PREFSKEYS.SAVE_INFO_KEY) ? "true" : "false" );
        }

		if ( page != null )
		{
			evarOverrides.put( "eVar" + EVAR9, page );
			s.pageName = page;
			/* ADMS -- DO NOT MODIFY */
            measurement.setAppState( page );
            /* End Section */
		}
		if ( call != null )
		{
			evarOverrides.put( "eVar" + EVAR10, call );
		}
		if ( roundtrip != null )
		{
			evarOverrides.put( "eVar" + EVAR11, roundtrip );
		}
		if ( rsid != null )
		{
			evarOverrides.put( "eVar" + EVAR12, rsid );
		}
		if ( report != null )
		{
			evarOverrides.put( "eVar" + EVAR13, report );
		}
		if ( daterange != null )
		{
			evarOverrides.put( "eVar" + EVAR14, daterange );
		}
				
		if ( s.pageName == null )
		{
		    s.pageName = "SiteCatalyst/1.6";
		}
		
		/* ADMS -- DO NOT MODIFY */
		if ( measurement.getAppState() == null )
		{
		    measurement.setAppState( "SiteCatalyst/1.6" );
		}
		/* End Section */
		
		s.trackLink("", "o","link",evarOverrides);
		// Cleared so that the next hit on s does not carry this event again.
		s.events = null;
		
        /* ADMS -- DO NOT MODIFY */
        Hashtable<String, Object> overrides = new Hashtable<String, Object>(evarOverrides);
        
	    // Receives the same eVar map, copied into an Object-valued Hashtable to match this
	    // trackLink signature, and its events are then cleared as on s.
	    measurement.trackLink("", "o","link", null, overrides );
	    measurement.setEvents(null);
        /* END SECTION */
	}
	
	/**
	 * Puts the page name into eVar9, the page name and the app state on both trackers, then sends
	 * a page view instead of a link hit; no event is set here.
	 */
	public static void trackPageView( String pageName )
	{
		Hashtable<String, String> evarOverrides = new Hashtable<String, String>();
		evarOverrides.put( "eVar9", pageName );
		s.eVar9 = pageName;
		s.pageName = pageName;
		s.track(evarOverrides);

		/* ADMS -- DO NOT MODIFY */
		measurement.setEvar( 9, pageName );
		measurement.setAppState( pageName );
		measurement.track();
		/* END SECTION */
	}

	/* truncates to two decimal places */
	private static double truncate( double orig )
	{
		// The long cast drops the fraction toward zero: 2.999 becomes 299.9, then 299, then 2.99,
		// and -1.239 becomes -1.23.
		return ( long ) ( orig * 100 ) / 100.0;
	}
}
