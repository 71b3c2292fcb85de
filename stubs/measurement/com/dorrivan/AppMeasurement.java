/*
 * Stand-in for the usage-measurement library's AppMeasurement, which can't be had here. It keeps
 * what the app sets, logs one line a hit under the tag "AppMeasurement", and sends nothing.
 */
package com.dorrivan;

import android.app.Application;
import android.util.Log;

import java.util.Hashtable;

public class AppMeasurement {
	private static final String TAG = "AppMeasurement";

	public String account;
	public String currencyCode;
	public boolean ssl;
	public String trackingServer;
	public String products;
	public String events;
	public String pageName;
	public String eVar1;
	public String eVar3;
	public String eVar4;
	public String eVar5;
	public String eVar9;

	public AppMeasurement(Application application) {
	}

	public void track(Hashtable<String, String> overrides) {
		Log.i(TAG, "track page=" + pageName + " " + overrides);
	}

	public void trackLink(String linkURL, String linkType, String linkName, Hashtable<String, String> overrides) {
		Log.i(TAG, "trackLink events=" + events + " " + overrides);
	}
}
