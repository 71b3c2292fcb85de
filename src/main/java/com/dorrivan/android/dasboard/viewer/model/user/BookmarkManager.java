/*
 * Keeps the user's bookmark folder list, fetched from the web method User.GetBookmarkFolders and
 * stored as raw JSON text in preferences together with a load time. loadCache restores the folder
 * names and folder objects from that text. fetchFolderNames refetches when the in-memory list is
 * empty or the stored time is more than a day old, then cache rewrites the stored JSON, time and
 * cached flag. folderNamesFromJSON fills the name list and the folder object list together, so
 * index i in each refers to the same folder.
 */
package com.dorrivan.android.dasboard.viewer.model.user;

import com.dorrivan.android.dasboard.viewer.model.OMException;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkManager {

 private static BookmarkManager instance = null;
	
	public static BookmarkManager getInstance() {
		if(instance == null) {
			instance = new BookmarkManager();
		}
		return instance;
	}
	
	public synchronized void login() {
		loadCache();
	}
	
	/**
	 * Sets the cached flag after reading, true only when folders are stored. A null stored string
	 * gives an empty list.
	 */
	public void loadCache() {
		mLoadTime 	= PrefsHelper.getInstance()._getLongWithKey(getLoadTimeKey());
		// json_string is kept in memory so that a later cache call writes this same text back.
		json_string 	= PrefsHelper.getInstance()._getPrefWithKey(getJsonKey());
		mFolderNames = folderNamesFromJSONString(json_string);
		PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.ARE_FOLDERS_CACHED, mFolderNames.size() != 0);
	}
	
	public synchronized void cache() {
		purgeCache();
		
		mLoadTime = System.currentTimeMillis();
		PrefsHelper.getInstance()._insertPrefWithKey(getJsonKey(), json_string);
		PrefsHelper.getInstance()._insertLongWithKey(getLoadTimeKey(), mLoadTime);
		PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.ARE_FOLDERS_CACHED, true);
	}
	
	/**
	 * Clears only the stored copy. The in-memory lists and json_string are untouched.
	 */
	public synchronized void purgeCache() {
		PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.ARE_FOLDERS_CACHED, false);
		PrefsHelper.getInstance()._insertPrefWithKey(getJsonKey(), null);
		PrefsHelper.getInstance()._insertLongWithKey(getLoadTimeKey(), 0);
	}
	
	/**
	 * Resets memory and the cached flag but leaves the stored JSON and load time in preferences.
	 */
	public void initData() {
		PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.ARE_FOLDERS_CACHED, false);
		mFolderNames 	= new ArrayList<String>();
		mFolderJSON 	= new ArrayList<JSONObject>();
		json_string 		= "";
		mLoadTime			= 0;
	}
	
	/**
	 * Rereads the stored time each call. Once purgeCache or refreshFolders sets it to 0, now minus
	 * 0 exceeds 86,400,000 ms and the cache counts as expired.
	 */
	public boolean hasCacheExpired() {	
		mLoadTime 	= PrefsHelper.getInstance()._getLongWithKey(getLoadTimeKey());
		
		return (System.currentTimeMillis() - mLoadTime) > MAX_CACHE_SHELF_LIFE;
	}
	
	public ArrayList<String> fetchFolderNames() throws OMException {
		// If the response is not a JSONObject, the ClassCastException is swallowed and handled
		// like a null result.
		if(mFolderNames.size() == 0 || hasCacheExpired()) {
			try {
				JSONObject results = (JSONObject) NetworkManager.getInstance().callJSONWebMethod("User.GetBookmarkFolders", null);
				
				if(results != null) {
					mFolderNames 	= folderNamesFromJSON(results);
					json_string = results.toString();
				}
			} catch (ClassCastException e) {
				
			}

			// Runs even when the fetch produced nothing. The previous json_string is then stored
			// again with a fresh load time, so the cache counts as fresh for another day.
			cache();
		}
			
		return mFolderNames;
	}
	
	/**
	 * Returns null at or past the end of the list. A negative index reaches ArrayList.get, which
	 * throws.
	 */
	public JSONObject getJsonAtIndex(int i) {
		if(i >= mFolderJSON.size()) {
			return null;
		} else {
			return mFolderJSON.get(i);
		}
	}
	
	private String json_string = "";
	private ArrayList<String> mFolderNames = new ArrayList<String>();
	private ArrayList<JSONObject> mFolderJSON = new ArrayList<JSONObject>();
	/**
	 * 86,400,000 ms.
	 */
	private static final long MAX_CACHE_SHELF_LIFE = 1000 * 60 * 60 * 24; // 1 Day.
  private long mLoadTime = 0;
	
	private ArrayList<String> folderNamesFromJSONString(String json_string) {
		ArrayList<String> folder_names = new ArrayList<String>();
		if(json_string == null) {
			folder_names = new ArrayList<String>();
		} else {
			JSONObject json_object;
			
			try {
				// Unparseable text also yields an empty list. A successful parse also replaces
				// mFolderJSON through folderNamesFromJSON.
				json_object = new JSONObject(json_string);
				folder_names = folderNamesFromJSON(json_object);
			} catch (JSONException e) {
				folder_names = new ArrayList<String>();
			}
		}
		
		return folder_names;
	}
	
	/**
	 * Replaces mFolderNames and mFolderJSON as a side effect. Entries that are not objects or have
	 * no name are skipped.
	 */
	private ArrayList<String> folderNamesFromJSON(JSONObject json_object) {					
		ArrayList<String> temp_folder_names = new ArrayList<String>();
		ArrayList<JSONObject> temp_folder_json = new ArrayList<JSONObject>();
		
		// Every top-level key is read as one folder. The order follows the JSONObject key
		// iterator, not the server's text.
		Iterator<String> json_keys = json_object.keys();

		while(json_keys.hasNext()) {
			try {
				String key = json_keys.next();
				JSONObject folder_json = json_object.getJSONObject(key);
				temp_folder_names.add(folder_json.getString(JSONKEYS.FOLDER_NAME_KEY));
				temp_folder_json.add(folder_json);
			} catch (JSONException e) {
				
			}
		}
				
		// Both lists are assigned only after the loop, so they are swapped together and always
		// have the same length.
		mFolderNames = temp_folder_names;
		mFolderJSON = temp_folder_json;
		
		return mFolderNames;
	}
	
	/**
	 * Uses the same bounds rule as getJsonAtIndex. For example, row 2 needs at least 3 folders.
	 */
	public JSONObject getFolder(int row) {
		if(mFolderJSON.size() >= row+1) {
			return mFolderJSON.get(row);
		} else {
			return null;
		}
	}
	
	/**
	 * Forces the next fetchFolderNames to go to the network through hasCacheExpired, while the
	 * stored JSON stays in place.
	 */
	public void refreshFolders() {
		mLoadTime = 0;
		
		PrefsHelper.getInstance()._insertLongWithKey(getLoadTimeKey(), 0);
	}
	
	public String getJsonKey() {
		return JSONKEYS.BOOKMARK_JSON_KEY;
	}
	
	public String getLoadTimeKey() {
		return JSONKEYS.BOOKMARK_JSON_LOADTIME_KEY;
	}
	
	public boolean areBookmarksCached() {
		return PrefsHelper.getInstance()._getBoolWithKey(PREFSKEYS.ARE_FOLDERS_CACHED);
	}
}
