/*
 * Names the SharedPreferences file and the keys read and written through PrefsHelper. The key
 * strings are saved on the device, so renaming one leaves earlier values stored under the old
 * name, and reads of the new key return their defaults.
 */
package com.dorrivan.android.dasboard.viewer.model.user;

public class PREFSKEYS 
{
    // Preferences
	public static final String PREFS_NAME = "OMUSER_PREFS";
	
	// Auth Data
	public static final String USERNAME_KEY = "username";
	public static final String PASSWORD_KEY = "password";
	public static final String COMPANY_KEY = "company";
	/**
	 * Written by OMUser.setSignEula and kept through logout.
	 */
	public static final String EULA_KEY = "eula";
	public static final String HIRES_KEY = "HIRES";
	public static final String GRANULARITY_KEY = "granularity";
	public static final String AUTHENTICATED_KEY = "authenticated";

	
	// Sync State Booleans
	public static final String BOOKMARKS_UPDATING_KEY = "bookmarks_updating";
	public static final String MINI_REPORTS_UPDATING_KEY = "mini_reports_updating";
	public static final String DASHBOARDS_UPDATING_KEY = "dashboards_updating";
	public static final String LOGGING_IN = "logging_in";
	public static final String MINI_REPORT_TYPE_KEY = "mini_report_type";
	/**
	 * Set to false by OMUser.logout.
	 */
	public static final String SAVE_INFO_KEY = "save_info";

	// CACHE CHECKS
	public static final String ARE_FOLDERS_CACHED = "ARE_FOLDERS_CACHED";
	/**
	 * Read by OMUser.areDashboardsCached; an absent key reads as false.
	 */
	public static final String ARE_DASHBOARDS_CACHED = "ARE_DASHBOARDS_CACHED";
	
	// Mini Report cache
	public static final String IS_MINI_REPORT_CACHED = "IS_MINI_REPORT_CACHED";
	public static final String IS_SELECTED_MINI_REPORT_CACHED = "IS_SELECTED_MINI_REPORT_CACHED";
	
	// Last User Logged In
	public static final String LAST_USER = "LAST_USER";
	
}
