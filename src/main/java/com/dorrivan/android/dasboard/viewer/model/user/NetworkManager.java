/*
 * Sends web-service calls over HTTP and returns the replies as text or parsed JSON. The first call
 * resolves the company's service endpoint through Company.GetEndpoint and keeps it in mEndPointURL
 * until initData clears it. Each later URL is that endpoint plus a method query built from a
 * JSONObject and one-time auth parameters. Each request checks connectivity first, reads the whole
 * body into one string, logs it with the elapsed time and reports named calls to tracking as
 * succeeded or failed. callJSONWebMethod parses a reply as an object, or as an array when that
 * fails, and turns error fields into OMException.
 */
package com.dorrivan.android.dasboard.viewer.model.user;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dorrivan.android.dasboard.viewer.model.OMException;
import com.dorrivan.android.dasboard.viewer.utilities.TrackingHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager
{
	public static final String DEFAULT_DOMAIN = "https://sitecatalyst.dorrivan.com/p/am/1.2/";
	/** System property that points the first request elsewhere, DEFAULT_DOMAIN when unset. */
	public static final String DOMAIN_SETTING = "viewer.domain";
	public static final String ENDPOINT_PAGE = "rest-api.html";
	public static final String APP_KEY = "YOUR_APP_KEY";
	public static final String APP_KEY_SHARED_SECRET = "YOUR_APP_KEY_SHARED_SECRET";
	public static final String COMPANY_KEY = "company";
	
	/**
	 * Version name looked for in the Company.GetVersionAccess reply.
	 */
	public static final String SC15_STRING = "sc15";
	
	/**
	 * Resolved endpoint ending in "rest/"; null until the first call needs it, and reset by
	 * initData on logout and purge.
	 */
	private String mEndPointURL = null;
	private static NetworkManager instance = null;
	public static NetworkManager getInstance()
	{
		if (instance == null)
		{
			instance = new NetworkManager();
		}
		return instance;
	}
	public void loadCache()
	{
		// no need to load cache
	}
	
	public void cache()
	{
		// no need to write cache
	}
	
	public void initData()
	{
		mEndPointURL = null;
	}

	public synchronized void purgeCache()
	{
		initData();
	}
	
	public synchronized void logout()
	{
		initData();
	}
	
	public synchronized void login()
	{
		loadCache();
	}

	/**
	 * Only ever sets OMUser.v15; a false result leaves the flag as it was.
	 */
	public void setv15Enabled() throws OMException
	{
		if (v15Enabled())
		{
			OMUser.v15 = true; 
		}		
	}
	private boolean v15Enabled() throws OMException
	{
		if (mEndPointURL == null)
		{
			getServiceEndpointForCompany(OMUser.getCompany());
		}
		try
		{
			JSONObject parameters = new JSONObject();
			// The company is URL-encoded and "+" becomes "%20", so "my co" is sent as "my%20co".
			parameters.put(COMPANY_KEY, URLEncoder.encode(OMUser.getCompany(), "UTF-8").replace(":", "%3a").replace("+", "%20"));
			JSONArray versions = (JSONArray)callJSONWebMethod("Company.GetVersionAccess", parameters);
			if ((versions != null) && (versions.length() != 0))
			{
				for (int i = 0; i < versions.length(); i++)
				{
					String version =  versions.getString(i);
					// Returns true on the first "sc15" entry. JSON errors are printed and fall
					// through to false.
					if (version.equals(SC15_STRING))
					{
						return true;
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException uee)
		{
			uee.printStackTrace();
			throw new OMException(OMException.ERR_URL_ENCODING);	// should never happen
		}
		return false;
	}	
	
	public synchronized String getServiceEndpointForCompany(String company) throws OMException
	{
		if (!isOnline())
		{
			throw new OMException("Unable to connect to server.  Check your internet connection and try again.");			
		}

		try
		{			
			String url_string = System.getProperty(DOMAIN_SETTING, DEFAULT_DOMAIN) + ENDPOINT_PAGE  + "?method=Company.GetEndpoint&" + COMPANY_KEY + "=" + URLEncoder.encode(company, "UTF-8").replace(":", "%3a").replace("+", "%20");
			
			String endpoint = _callWebMethod(url_string, null);
			
			try
			{
				// Parsed only to detect an error object. A reply that is not an object throws
				// JSONException, which is ignored; the OMExceptions thrown here propagate.
				JSONObject test_obj = new JSONObject(endpoint);
				if (test_obj.has("errors"))
				{
					throw new OMException(test_obj.getJSONArray("errors").getString(0));
				}
				else if (test_obj.has("error"))
				{
					throw new OMException(test_obj.getString("error"));
				}
			}
			catch (JSONException e)
			{
				// do nothing, we're just checking to see if an error object has been returned
			}
			endpoint = endpoint.replace("\\", "").replace("\"", "");
		
			
			
			return endpoint + "rest/";
		}
		catch (UnsupportedEncodingException e) 
		{
			throw new OMException(OMException.ERR_URL_ENCODING);	// should never happen
		}
	}	
	
	
	private synchronized String createWebMethodURL(String method, JSONObject json_parameters) throws OMException
	{
		if (mEndPointURL == null)
		{
			mEndPointURL = getServiceEndpointForCompany(OMUser.getCompany());			
		}
		// Replaces the first match of the regex "1.2", whose dot matches any character, with
		// "1.3". The result is stored back into mEndPointURL.
		if (OMUser.v15)
		{
			Pattern p = Pattern.compile("1.2");
			mEndPointURL = p.matcher(mEndPointURL).replaceFirst("1.3");
		}

		
		String parameters = _parametersFromJSON(method, json_parameters);
		// New one-time auth parameters are fetched for each URL built, including URLs that are
		// only logged.
		AuthParams auth_parameters = AuthHelper.getInstance().getOneTimeAuthParams();
		parameters = parameters + auth_parameters.getCompleteAuthString();

		return mEndPointURL + parameters;
	}
	
	public void printWebMethodURL(String method, JSONObject json_parameters) throws OMException
	{
		OMUser.log(this, "URL : " + createWebMethodURL(method, json_parameters));
	}
	
	/**
	 * Checking here stops the endpoint lookup in createWebMethodURL when offline; _callWebMethod
	 * checks again.
	 */
	public String callWebMethod(String method, JSONObject json_parameters) throws OMException
	{
		if (!isOnline())
		{
			throw new OMException("Unable to connect to server.  Check your internet connection and try again.");			
		}
		String url_request = createWebMethodURL(method, json_parameters);
		return _callWebMethod(url_request, method);
	}
	
	/**
	 * Lines are joined with no separator, so line breaks in the reply are lost. Any exception,
	 * including an HTTP error, becomes ERR_CONNECTION and skips tracking.
	 */
	private String _callWebMethod(String url_request, String method) throws OMException
	{
		if (!isOnline())
		{
			throw new OMException("Unable to connect to server.  Check your internet connection and try again.");			
		}
		try
		{
			long startTime = System.currentTimeMillis();
			OMUser.log(this, "REQUEST = " + url_request);
			URL request = new URL(url_request);
			URLConnection request_conn = request.openConnection();

			BufferedReader in = new BufferedReader(new InputStreamReader(
					request_conn.getInputStream()), 8192);
			String inputLine;

			String responseString = "";
			while ((inputLine = in.readLine()) != null)
			{
				responseString += inputLine;
			}

			in.close();
			long endTime = System.currentTimeMillis();

			// In seconds, so 1500 ms logs 1.5.
			double duration = ((endTime - startTime)/1000.0);

			OMUser.log(this , "RESPONSE_TIME = " + duration);

			OMUser.log(this, "RESPONSE = " + responseString);
			
			// if method is not null, then we should send this info off to the
			// tracking manager
			if (method != null)
			{
				// An empty body counts as a failed call for tracking but is still returned.
				if ((responseString == null) || responseString.equals(""))
				{
					failedCallTracking(method, duration);
				}
				else
				{
					callTracking(method, duration);
				}
			}

			return responseString;
		}
		catch (Exception e)
		{
			throw new OMException(OMException.ERR_CONNECTION);
		}
	}
	/**
	 * For example, {"error":"x"} throws OMException("x"), "[1,2]" fails as an object and returns a
	 * JSONArray, and plain text throws the data error.
	 */
	public Object callJSONWebMethod(String method, JSONObject parameters) throws OMException
	{
		String json_string = callWebMethod(method, parameters);
		if (json_string == null)
		{
			throw new OMException("Unable to connect to server.  Check your internet connection and try again.");			
		}
		Object o;
		try
		{
			JSONObject json_object = new JSONObject(json_string);
			o = json_object;
			if (json_object.has("error"))
			{
				throw new OMException(json_object.getString("error"));
			}
			if (json_object.has("errors"))
			{
				throw new OMException(json_object.getString("errors"));
			}			
		}
		catch (OMException e)
		{
			// Rethrown so the generic handler below does not treat a service error as a reply to
			// retry as an array.
			throw e;
		}
		catch (Exception e)
		{
			try
			{
				JSONArray json_array = new JSONArray(json_string);
				o = json_array;				
			}
			catch (Exception e1)
			{
				throw new OMException("Unable to retrieve data.  Check your internet connection and try again.");							
			}
		}
		return o;
	}	
	/**
	 * Method "M" with {"rsid":"s"} gives "?method=M&rsid=s". Values are not encoded here, and the
	 * key order follows the JSONObject's iteration order.
	 */
	private String _parametersFromJSON(String method, JSONObject json_parameters)
	{
		String parameters = "?method=" + method;

		if (json_parameters != null)
		{

			Iterator<String> json_keys = json_parameters.keys();
			while (json_keys.hasNext())
			{
				try
				{
					String key = json_keys.next();
					Object val = json_parameters.get(key);
					
					parameters += "&" + key + "=" + val.toString();
				}
				catch (JSONException e)
				{
					// just skip any unanticipated json errors
				}

			}
		}
		return parameters;
	}
	/**
	 * True only when an active network exists and is connected or connecting.
	 */
	public synchronized boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) OMUser.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() == null ? false : cm
				.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	/**
	 * Forwards the method name and the duration in seconds to tracking.
	 */
	private void callTracking(String callName, double duration)
	{
		TrackingHelper.trackApiCall(callName, duration);
	}
	
	private void failedCallTracking(String callName, double duration)
	{
		TrackingHelper.trackApiCallFailed(callName, duration);
	}

}
