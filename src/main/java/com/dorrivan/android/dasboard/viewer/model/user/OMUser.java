/*
 * Holds the app-wide user session as static state. Credentials and flags live in SharedPreferences
 * through PrefsHelper, while the current report, dashboard and activity id live in static fields.
 * getInstance must run first: it binds the Context and the prefs and editor that PrefsHelper
 * captures once, and that serialize and the file helpers use. Session steps fan out to the
 * managers in a fixed order: initData and _loadCache to set up, loginUser to choose between login
 * and purgeCache, and _cache to persist. The object is serialized to a private file, but static
 * fields are never serialized, so only cacheDir is written.
 */
package com.dorrivan.android.dasboard.viewer.model.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.dorrivan.android.dasboard.viewer.model.report.OMReport;
import com.dorrivan.android.dasboard.viewer.utilities.TrackingHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

public class OMUser implements Serializable {
	
    public static final boolean DEV_ENVIRON = false;
    public static final boolean LOG_STATEMENTS = false;
 
	/**
	 * Must stay unchanged. A different value makes readObject in load fail on a stored file, so
	 * load returns false and a fresh instance is built.
	 */
	private static final long serialVersionUID = 2183872529191477554L;

	/**
	 * Set by the constructor and again on every getInstance call. PrefsHelper copies both on its
	 * first getInstance, so they must be non-null before then.
	 */
	public static SharedPreferences prefs = null;
	public static SharedPreferences.Editor prefsEditor = null;

	public static final int HIRES_DENSITY_FLAG = 490;
	
	private static Context mContext = null;
	
	private static OMReport mCurrentReport = null;
	private static JSONObject mCurrentDashboard = null;
	
	private static OMUser instance = null;

	private static long mActivityId = 0;
	
	public static boolean highRes = true;

	public static int chartWidth = 300;
	public static int chartHeight = 400;

	public static int reportWidth = 300;
	public static int reportHeight = 400;
	
	public static int miniReportWidth = 300;
	public static int miniReportHeight = 400;
	
	public static boolean v15 = false;
	
	private File cacheDir = null;

	
	public static final int MINI_REPORT_TODAY = 0;
	public static final int MINI_REPORT_LAST_WEEK = 1;
	public static final int MINI_REPORT_LAST_MONTH = 2;
	
	// CONSTRUCTOR =====================================================================================
	private OMUser(Context c) 
	{
		mContext = c;
		prefs = c.getSharedPreferences(PREFSKEYS.PREFS_NAME, Context.MODE_PRIVATE);
		prefsEditor  = prefs.edit();
	}
	
	public static OMUser getInstance(Context c) 
	{
		// load fills instance from the stored file. A new instance is built only when that fails.
		if (instance==null) 
		{
			if (!load(c)) 
			{
				instance = new OMUser(c);
			}
		}
		// Runs on every call, so the static Context and prefs follow the latest caller even when a
		// stored instance was just loaded.
		mContext = c;
		prefs = c.getSharedPreferences(PREFSKEYS.PREFS_NAME, Context.MODE_PRIVATE);
		prefsEditor  = prefs.edit();
		setContext(c);
		return instance;
	}
		
	public static void initData()
	{
		v15 = false;
		NetworkManager.getInstance().initData();
		AuthenticationManager.getInstance().initData();
		BookmarkManager.getInstance().initData();
		DashboardManager.getInstance().initData();
		MiniReportManager.getInstance().initData();
		SuiteManager.getInstance().initData();
	}
	
	public static void _loadCache()
	{
		NetworkManager.getInstance().loadCache();
		AuthenticationManager.getInstance().loadCache();
		BookmarkManager.getInstance().loadCache();
		DashboardManager.getInstance().loadCache();
		MiniReportManager.getInstance().loadCache();
		SuiteManager.getInstance().loadCache();
	}
	
	public static void _cache()
	{
		NetworkManager.getInstance().cache();
		AuthenticationManager.getInstance().cache();
		BookmarkManager.getInstance().cache();
		DashboardManager.getInstance().cache();
		SuiteManager.getInstance().cache();
	}
	
	public static void setSignEula( boolean signed )
	{
		PrefsHelper.getInstance()._insertBoolWithKey( PREFSKEYS.EULA_KEY, signed );
	}
	
	public static boolean hasSignedEULA()
	{
		return PrefsHelper.getInstance()._getBoolWithKey( PREFSKEYS.EULA_KEY );
	}
	
	/**
	 * Compares the stored LAST_USER string with company, username and password joined with no
	 * separator. For example, company "acme", user "bob" and password "pw" must match "acmebobpw".
	 * On a match the managers resume the session through login; otherwise the previous user's
	 * caches are purged.
	 */
	public static synchronized void loginUser() 
	{		
		String user_hash = PrefsHelper.getInstance()._getPrefWithKey(PREFSKEYS.LAST_USER);
		if( user_hash.equals( getCompany()+getUsername()+getPassword() ) )
		{
			login();
		}
		else 
		{
			purgeCache();
		}
	}

	public static void logout()
	{
		TrackingHelper.trackLogout();
		
		PrefsHelper.getInstance()._insertBoolWithKey( PREFSKEYS.SAVE_INFO_KEY, false );
		
        // Rewrites the EULA flag with its own stored value, so acceptance is kept across logout
        // while SAVE_INFO_KEY is cleared.
        setSignEula( PrefsHelper.getInstance()._getBoolWithKey( PREFSKEYS.EULA_KEY ) );
	}
	
	public static void login()
	{
		AuthenticationManager.getInstance().login();	
		BookmarkManager.getInstance().login();
		DashboardManager.getInstance().login();
		MiniReportManager.getInstance().login();	
		ReportDownloader.getInstance().login();
		ReportManager.getInstance().login();
	}
	
	public static void purgeCache()
	{
	
		NetworkManager.getInstance().purgeCache();
		BookmarkManager.getInstance().purgeCache();
		DashboardManager.getInstance().purgeCache();
		MiniReportManager.getInstance().purgeCache();	
		ReportDownloader.getInstance().purgeCache();
		ReportManager.getInstance().purgeCache();
					
	}
	
	public static long getActivityId()
	{
		return mActivityId;
	}

	public static void setActivityId(long activityId) 
	{
		mActivityId = activityId;
	}
	
	public static Context getContext() 
	{
		return mContext;
	}

	public static String getUsername()
	{
		return PrefsHelper.getInstance()._getPrefWithKey( PREFSKEYS.USERNAME_KEY );
	}
	
	public static String getPassword()
	{
		return PrefsHelper.getInstance()._getPrefWithKey( PREFSKEYS.PASSWORD_KEY );
	}
	
	public static String getCompany()
	{
		return PrefsHelper.getInstance()._getPrefWithKey( PREFSKEYS.COMPANY_KEY );
	}
	
	
	public static void setUsername(String user) 
	{
		PrefsHelper.getInstance()._insertPrefWithKey( PREFSKEYS.USERNAME_KEY, user );
	}

	public static void setPassword(String password) 
	{
		PrefsHelper.getInstance()._insertPrefWithKey( PREFSKEYS.PASSWORD_KEY, password );
	}

	public static void setCompany(String company) 
	{
		PrefsHelper.getInstance()._insertPrefWithKey( PREFSKEYS.COMPANY_KEY, company );
	}

	public static boolean areFoldersCached()
	{
		return PrefsHelper.getInstance()._getBoolWithKey( PREFSKEYS.ARE_FOLDERS_CACHED );
	}
	
	public static boolean areDashboardsCached()
	{
		return PrefsHelper.getInstance()._getBoolWithKey( PREFSKEYS.ARE_DASHBOARDS_CACHED );
	}
	
	private static void setContext(Context c) 
	{
		mContext = c;
	}
	
	// SAVE AND LOAD METHODS ===========================================================================
	public static void save() 
	{
		// serialize is private and called only here, so nothing is written unless
		// AuthenticationManager reports an authenticated session.
		if( AuthenticationManager.getInstance().isAuthenticated() )
		{
			serialize();
		}
	}
	
	private static void serialize() 
	{
		// Replaces user.txt in app-private storage. It needs mContext, so getInstance must have
		// run first, and every failure is swallowed.
		try (ObjectOutputStream oout = new ObjectOutputStream(mContext.openFileOutput("user.txt", Context.MODE_PRIVATE)))
		{
			oout.writeObject(instance);
		}
		catch( Exception e )
		{
		}
	}
	
	private static boolean load(Context c) {
		
		// Any failure, such as a missing file or a class mismatch, returns false so getInstance
		// builds a new instance. On success the static instance is replaced.
		try (FileInputStream fin = c.openFileInput("user.txt"))
		{
		  	ObjectInputStream oin = new ObjectInputStream(fin);
		  	instance = (OMUser) oin.readObject();
		  	setContext(c);
		  	
		  	return true;
		}
		catch( Exception e )
		{
		 	return false;
		}
	}

	
	/**
	 * Appends a newline after every line, so a file holding "a\nb" comes back as "a\nb\n". Returns
	 * null for a null name or on any error, including a missing file.
	 */
	public static String readFileString( String fileName )
	{
		String result = null;

		try
		{
			if( fileName != null )
			{
				FileInputStream fin = OMUser.getContext().openFileInput(fileName);
				
				if( fin != null )
				{
					InputStreamReader isr = new InputStreamReader(fin);
					BufferedReader reader = new BufferedReader(isr,8192);
					StringBuffer str_buffer = new StringBuffer();
					String str;
					while ((str = reader.readLine()) != null) 
					{
						str_buffer.append(str+"\n");
					}
					result = str_buffer.toString();
					fin.close();
				}
			}
		}
		catch (Exception e) 
		{
			result = null;
		}
		
		return result;
	}
	
	
	/**
	 * Overwrites the named private file with data's bytes in the default charset. Returns true
	 * even when fileName is null and nothing is written, and false when anything throws, including
	 * for null data.
	 */
	public static boolean writeFileString( String fileName, String data )
	{
		boolean result = false;

		try
		{
			if( fileName != null )
			{
				FileOutputStream fout = OMUser.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
				
				fout.write( data.getBytes() );
				
				fout.close();
			}
		}
		catch (Exception e) 
		{
			return result;
		}
		
		return true;
	}

	
	/**
	 * Logging hook; currently does nothing.
	 * @param caller	The object logging the message.
	 * @param log_msg	What's to log.
	 */
	public static void log( Object caller, String log_msg )
	{
	}
	
	/**
	 * Returns the HiRes string to pass into requests
	 * @return the HiRes flag, always "0"
	 */
	public static String generateHiResSpec()
	{
		return "0";
	}
	
	
	/**
	 * Static, so every screen in the process shares it, and it is never part of the serialized
	 * object.
	 */
	public static void setCurrentDashboard( JSONObject dashboard )
	{
		mCurrentDashboard = dashboard;
	}
	
	public static JSONObject getCurrentDashboard( )
	{
		return mCurrentDashboard;
	}
	

	public static void setCurrentReport( OMReport report )
	{
		mCurrentReport = report;
	}
	
	public static OMReport getCurrentReport( )
	{
		return mCurrentReport;
	}
	
	/**
	 * Picks external storage when it is mounted, otherwise the app cache directory, and creates
	 * the directory if absent. The result is memoized in the serialized cacheDir, so an instance
	 * restored by load reuses the stored path without checking storage again.
	 */
	public File getCacheDirectory() {
		if (cacheDir == null) {
    		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    			cacheDir = new File(Environment.getExternalStorageDirectory(),"SiteCatalystData");
    		} else {
    			cacheDir = getContext().getCacheDir();
    		}
        	if (!cacheDir.exists()) {
        		cacheDir.mkdirs();
    		}
		}
		return cacheDir;
	}
	
}
