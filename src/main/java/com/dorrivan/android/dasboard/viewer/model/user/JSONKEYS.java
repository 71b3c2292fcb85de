/*
 * Holds string constants used for two purposes. Some are field names read from server JSON, such
 * as name, id and rsid. Others are the keys under which BookmarkManager and DashboardManager store
 * cached JSON and load times.
 */
package com.dorrivan.android.dasboard.viewer.model.user;

public class JSONKEYS {
		// KEYS TO OBJECTS IN COLLECTION	
		public static final String DATA_KEY = "data";		
		
		// Failure Keys
		public static final String NOTICE_KEY		= "notice";
		public static final String FAILURE_KEY 	= "failure";
		
		// Bookmarks Keys
		public static final String FOLDER_BOOKMARKS_KEY		= "bookmarks";
		public static final String BOOKMARK_NAME_KEY 			= "name";
		public static final String BOOKMARK_RSID_KEY 			= "rsid";
		public static final String BOOKMARK_ID_KEY 				= "id";
		/**
		 * Folder, bookmark, dashboard and report names are all read from the same name field, so
		 * these constants share one value.
		 */
		public static final String FOLDER_NAME_KEY            = "name";
		/**
		 * Unlike the field names above, these two are storage keys that BookmarkManager passes to
		 * PrefsHelper.
		 */
		public static final String BOOKMARK_JSON_KEY 			= "BOOKMARK_JSON_KEY";
		public static final String BOOKMARK_JSON_LOADTIME_KEY = "BOOKMARK_JSON_LOADTIME_KEY";

		// Dashboard Keys
		public static final String DASHBOARD_REPORTLETS_KEY = "reportlets";
		public static final String DASHBOARD_NAME_KEY 			= "name";
		/**
		 * DashboardManager uses this as the OMUser file key rather than a preferences key. Its
		 * load-time key goes to PrefsHelper.
		 */
		public static final String DASHBOARD_JSON_KEY 			= "DASHBOARD_JSON_KEY";
		public static final String DASHBOARD_JSON_LOADTIME_KEY = "DASHBOARD_JSON_LOADTIME_KEY";
		
		// Report Keys
		public static final String REPORTS_KEY							= "reports";
		public static final String REPORT_NAME_KEY 					= "name";
		public static final String REPORT_ID_KEY 						= "id";
		public static final String REPORT_RSID_KEY 					= "rsid";
		public static final String REPORT_TRACK_STRING_KEY 	= "report_track_string";
		public static final String GRAPH_KEY 								= "graph";
		public static final String JSON_KEY 								= "json";
}
