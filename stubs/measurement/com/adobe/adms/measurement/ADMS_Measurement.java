/*
 * Stand-in for the usage-measurement library's shared measurement object, which can't be had
 * here. It keeps what the app sets, logs one line a hit under the tag "ADMS_Measurement", and
 * sends nothing.
 */
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class ADMS_Measurement {
	private static final String TAG = "ADMS_Measurement";
	private static ADMS_Measurement sharedInstance = null;

	private String reportSuiteIDs;
	private String currencyCode;
	private boolean ssl;
	private String trackingServer;
	private String products;
	private String events;
	private String appState;
	private final Hashtable<Integer, String> evars = new Hashtable<Integer, String>();

	/**
	 * The context argument is ignored here, while the library's own sharedInstance makes use of
	 * it; the first call makes the one instance and every later call returns that same object.
	 */
	public static synchronized ADMS_Measurement sharedInstance(Context context) {
		if (sharedInstance == null) {
			sharedInstance = new ADMS_Measurement();
		}
		return sharedInstance;
	}

	public void setReportSuiteIDs(String reportSuiteIDs) {
		this.reportSuiteIDs = reportSuiteIDs;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public void setTrackingServer(String trackingServer) {
		this.trackingServer = trackingServer;
	}

	public void setProducts(String products) {
		this.products = products;
	}

	public void setEvar(int number, String value) {
		evars.put(number, value);
	}

	public void setEvents(String events) {
		this.events = events;
	}

	public void setAppState(String appState) {
		this.appState = appState;
	}

	public String getAppState() {
		return appState;
	}

	public void startActivity(Activity activity) {
		Log.i(TAG, "startActivity " + activity.getClass().getSimpleName());
	}

	public void stopActivity() {
		Log.i(TAG, "stopActivity");
	}

	public void track() {
		Log.i(TAG, "track appState=" + appState + " evars=" + evars);
	}

	public void trackLink(String linkURL, String linkType, String linkName, Hashtable<String, Object> contextData, Hashtable<String, Object> overrides) {
		Log.i(TAG, "trackLink events=" + events + " " + overrides);
	}
}
