/*
 * Keeps the user's dashboard list, fetched from the web method User.GetDashboardsAPI as a JSON
 * array. The array text is written to a file through OMUser, while the load time and cached flag
 * go to preferences. fetchDashboardNames refetches when no names are held or the stored time is
 * more than a day old. loadCache rebuilds the names and dashboard objects from the file.
 * dashboardNamesFromJSON builds the name array and the object array with matching indices.
 */
package com.dorrivan.android.dasboard.viewer.model.user;

import com.dorrivan.android.dasboard.viewer.model.OMException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardManager {
	 /**
	  * 86,400,000 ms, compared against now minus the stored load time.
	  */
	 private static final long MAX_CACHE_SHELF_LIFE = 1000 * 60 * 60 * 24; // 1 Day.
	 private static DashboardManager instance = null;
		
		public static DashboardManager getInstance() {
			if(instance == null) {
				instance = new DashboardManager();
			}

			return instance;
		}
	
		public synchronized void login() {
			loadCache();
		}
		
		public void loadCache() {
			mLoadTime 		= PrefsHelper.getInstance()._getLongWithKey(getLoadTimeKey());
			// The file text is parsed as a JSONArray. A null read or a parse failure gives zero
			// names, which sets the cached flag to false.
			mDashboardNames = dashboardNamesFromJSONString(OMUser.readFileString(getJSONKey()));
			PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.ARE_DASHBOARDS_CACHED, mDashboardNames.length != 0);
		}
		
		/**
		 * Does not touch the JSON file. fetchDashboardNames writes the file before calling this.
		 */
		public void cache() {
			purgeCache();
			
			mLoadTime = System.currentTimeMillis();
			PrefsHelper.getInstance()._insertLongWithKey(getLoadTimeKey(), mLoadTime);
			PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.ARE_DASHBOARDS_CACHED, true);
		}
		
		/**
		 * Resets the flag and the time but leaves the JSON file, so loadCache can still rebuild
		 * names from it afterwards.
		 */
		public synchronized void purgeCache() {
			PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.ARE_DASHBOARDS_CACHED, false);
			PrefsHelper.getInstance()._insertLongWithKey(getLoadTimeKey(), 0);
		}
		
		public void initData() {
			PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.ARE_DASHBOARDS_CACHED, false);
			mDashboardNames 	= new String[0];
			mDashboardJSON 		= new JSONObject[0];
			mLoadTime						= 0;
		}
		
		public boolean hasCacheExpired() {	
			mLoadTime 	= PrefsHelper.getInstance()._getLongWithKey(getLoadTimeKey());
			
			return (System.currentTimeMillis() - mLoadTime) > MAX_CACHE_SHELF_LIFE;
		}
		
		public String[] fetchDashboardNames() throws OMException {
			// A response that is not an array throws ClassCastException, which is swallowed. The
			// old names stay, and cache still stamps a fresh load time.
			if(mDashboardNames.length == 0 || hasCacheExpired()) {
				try {
					JSONArray results = (JSONArray) NetworkManager.getInstance().callJSONWebMethod("User.GetDashboardsAPI", null);
					if(results != null) {
						mDashboardNames = dashboardNamesFromJSON(results);
						OMUser.writeFileString(getJSONKey(), results.toString());
					}
				} catch (ClassCastException e) {
					
				} 

				cache();
			} 

			return mDashboardNames;
		}
		
		/**
		 * Returns null at or past the end of the array. A negative index throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public JSONObject getJsonAtIndex(int i) {
			if(i >= mDashboardJSON.length) {
				return null;
			} else {
				return mDashboardJSON[i];
			}
		}
		
		private String[] mDashboardNames = new String[0];
		private JSONObject[] mDashboardJSON = new JSONObject[0];
	  private long mLoadTime = 0;
		
		private String[] dashboardNamesFromJSONString(String json_string) {
			String[] dashboard_names = new String[0];
			if(json_string == null) {
				dashboard_names = new String[0];
			} else {
				JSONArray json_array = null;
				
				try {
					json_array = new JSONArray(json_string);
					dashboard_names = dashboardNamesFromJSON(json_array);
				} catch (JSONException e) {
					dashboard_names = new String[0];
				}
			}
			
			
			return dashboard_names;		
		}
		
		private String[] dashboardNamesFromJSON(JSONArray json_array) {					
			// Both arrays are sized to the whole input, so an entry that is not an object or has
			// no name leaves null at its index instead of being skipped. For example, three
			// entries with a bad second one give names {a, null, c}.
			String[] db_names = new String[json_array.length()];
			// Replaced as a side effect, so after a load or fetch the objects line up by index
			// with the returned names.
			mDashboardJSON	 = new JSONObject[db_names.length];
			
			for(int i = 0; i < json_array.length(); i++) {
				try {
					JSONObject dashboard_json = json_array.getJSONObject(i);
					db_names[i] = dashboard_json.getString(JSONKEYS.DASHBOARD_NAME_KEY);
					mDashboardJSON[i] = dashboard_json;
				} catch (JSONException e) {
					
				}
			}
				
			return db_names;
		}
		
		/**
		 * Zeroing the stored time makes hasCacheExpired true on the next fetch, while the JSON
		 * file is kept.
		 */
		public void refreshDashboards() {
			mLoadTime = 0;
			
			PrefsHelper.getInstance()._insertLongWithKey(getLoadTimeKey(), 0);
		}
		
		public String getJSONKey() {
			return JSONKEYS.DASHBOARD_JSON_KEY;
		}
		
		public String getLoadTimeKey() {
			return JSONKEYS.DASHBOARD_JSON_LOADTIME_KEY;
		}
		
		public boolean areDashboardsCached() {
			return PrefsHelper.getInstance()._getBoolWithKey(PREFSKEYS.ARE_DASHBOARDS_CACHED);
		}
}
