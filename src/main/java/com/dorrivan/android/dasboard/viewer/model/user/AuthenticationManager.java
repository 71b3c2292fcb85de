/*
 * Tracks whether the user is authenticated, using a boolean kept in preferences through
 * PrefsHelper. Because of that, the flag outlives this shared instance and app restarts.
 * authenticate treats a non-null suite list from SuiteManager as proof that the credentials work.
 * logout and purgeCache clear the flag.
 */
package com.dorrivan.android.dasboard.viewer.model.user;

import com.dorrivan.android.dasboard.viewer.model.OMException;
import com.dorrivan.android.dasboard.viewer.model.OMSuite;

import java.util.ArrayList;

public class AuthenticationManager {

 private static AuthenticationManager instance = null;
	
	public static AuthenticationManager getInstance() {
		if(instance == null) {
			instance = new AuthenticationManager();
		}
		
		return instance;
	}
	
	/**
	 * Skips the network when the flag is already true. An OMException from fetching suites
	 * propagates and leaves the flag as it was.
	 */
	public boolean authenticate() throws OMException {
		boolean success = false;
		
		if(!isAuthenticated()) {
			ArrayList<OMSuite> suites = SuiteManager.getInstance().getAvailableSuites();
			if(suites != null) {
				setAuthenticated(true);
			} else {
				setAuthenticated(false);
			}
			
			success = isAuthenticated();
		} else {
			success = true;
		}
		
		return success;
	}
	
	public void setAuthenticated(boolean val) {
		PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.AUTHENTICATED_KEY, val);
	}
	
	public boolean isAuthenticated() {
		return PrefsHelper.getInstance()._getBoolWithKey(PREFSKEYS.AUTHENTICATED_KEY);
	}
	
	public void loadCache() {
		
	}
	
	public void purgeCache() {
		setAuthenticated(false);
	}
	
	public void cache() {
		
	}
	
	public void initData() {
		
	}
	
	public synchronized void login() {
		loadCache();
	}
	
	public synchronized void logout() {
		purgeCache();
		initData();
	}
}
