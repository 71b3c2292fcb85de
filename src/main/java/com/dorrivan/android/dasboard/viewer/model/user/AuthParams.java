/*
 * Holds the values of one authentication exchange and formats them as either query-string
 * parameters or a UsernameToken header value. Values arrive through the setters or through the
 * seven-argument constructor. Most setters URL-encode their input and also turn encoded spaces
 * into %20. The constructor URL-encodes all seven values in the plain way. The getters and the
 * string builders return the stored text exactly as it is, with no further encoding.
 */
package com.dorrivan.android.dasboard.viewer.model.user;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AuthParams {
	
	public AuthParams () {
		
	}
	
	/**
	 * Plain URLEncoder output keeps + for spaces, unlike the setters. If encoding throws, the
	 * fields assigned before the failure keep their values and the rest stay null.
	 */
	public AuthParams (String auth_username, String auth_nonce, String auth_created, String auth_digest, String appdigest, String appnonce, String appkey) {
		try {
			mAuth_username = URLEncoder.encode(auth_username,"UTF-8");
			mAuth_nonce = URLEncoder.encode(auth_nonce,"UTF-8");
			mAuth_created = URLEncoder.encode(auth_created,"UTF-8");
			mAuth_digest = URLEncoder.encode(auth_digest,"UTF-8");
			mAppdigest = URLEncoder.encode(appdigest,"UTF-8");
			mAppnonce = URLEncoder.encode(appnonce,"UTF-8");
			mAppkey = URLEncoder.encode(appkey,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			
		}
	}
	
	/**
	 * Begins with & so it can be appended to a query string that already has parameters. A field
	 * that was never set appears as the text null.
	 */
	public String getCompleteAuthString() {
		String auth_string = "&auth_username=" + mAuth_username + "&auth_created=" + mAuth_created + "&auth_digest=" +
		mAuth_digest + "&auth_nonce=" + mAuth_nonce + "&appkey=" + mAppkey + "&appdigest=" + 
		mAppdigest + "&appnonce=" + mAppnonce;
		
		return auth_string;
	}
	
	/**
	 * Carries only the app portion of the parameters, leaving out the user name, timestamp and
	 * user digest.
	 */
	public String getAppKeyString() {
		String app_key_string = "&appkey=" + mAppkey + "&appdigest=" + 
		mAppdigest + "&appnonce=" + mAppnonce;
		
		return app_key_string;
	}
	
	/**
	 * Each value is wrapped in double quotes and taken as stored, so the username and nonce appear
	 * in their URL-encoded form.
	 */
	public String getAuthString() {
		String auth_string = "UsernameToken Username=\"" + mAuth_username + "\", PasswordDigest=\"" + mAuth_digest 
														+ "\", Nonce=\"" + mAuth_nonce + "\", Created=\"" + mAuth_created + "\"";
		
		return auth_string;
	}
	
	/**
	 * Produces text identical to getAuthString.
	 */
	public String getWSSE() {
		String auth_string = "UsernameToken Username=\"" + mAuth_username + "\", PasswordDigest=\"" + mAuth_digest 
														+ "\", Nonce=\"" + mAuth_nonce + "\", Created=\"" + mAuth_created + "\"";
		
		return auth_string;
	}

	/**
	 * Each field holds the text exactly as it will appear in the output strings.
	 */
	private String mAuth_username;
  private String mAuth_nonce;
  private String mAuth_created;
  private String mAuth_digest;
	private String mAppdigest;
	private String mAppnonce;
	private String mAppkey;	

	public String getmAuth_username() {
		return mAuth_username;
	}

	public void setmAuth_username(String mAuth_username) {
		try {
			// The plus-to-%20 step affects only encoded spaces. For example, "a b" encodes to
			// "a+b" and is stored as "a%20b". A literal plus was already encoded as %2B, so it is
			// left alone. If encoding throws, the field keeps its previous value.
			mAuth_username = URLEncoder.encode(mAuth_username, "UTF-8").replace(":", "%3a").replace("+", "%20");
			this.mAuth_username = mAuth_username;
		} catch (UnsupportedEncodingException e) {
			
		}
	}

	public String getmAuth_nonce() {
		return mAuth_nonce;
	}

	public void setmAuth_nonce(String mAuth_nonce) {
		try {
			mAuth_nonce = URLEncoder.encode(mAuth_nonce, "UTF-8").replace(":", "%3a").replace("+", "%20");
			this.mAuth_nonce = mAuth_nonce;
		} catch (UnsupportedEncodingException e) {
			
		}
	}

	public String getmAuth_created() {
		return mAuth_created;
	}

	public void setmAuth_created(String mAuth_created) {
		try {
			mAuth_created = URLEncoder.encode(mAuth_created, "UTF-8").replace(":", "%3a").replace("+", "%20");
			this.mAuth_created = mAuth_created;
		} catch (UnsupportedEncodingException e) {
			
		}
	}

	public String getmAuth_digest() {
		return mAuth_digest;
	}

	/**
	 * Stored as given, without the URL encoding the neighbouring setters apply. setmAppdigest
	 * below behaves the same way.
	 */
	public void setmAuth_digest(String mAuth_digest) {
		this.mAuth_digest = mAuth_digest;
	}

	public String getmAppdigest() {
		return mAppdigest;
	}

	public void setmAppdigest(String mAppdigest) {
		this.mAppdigest = mAppdigest;
	}

	public String getmAppnonce() {
		return mAppnonce;
	}

	public void setmAppnonce(String mAppnonce) {
		try {
			mAppnonce = URLEncoder.encode(mAppnonce, "UTF-8").replace(":", "%3a").replace("+", "%20");
			this.mAppnonce = mAppnonce;
		} catch (UnsupportedEncodingException e) {
			
		}
	}

	public String getmAppkey() {
		return mAppkey;
	}

	public void setmAppkey(String mAppkey) {
		try {
			mAppkey = URLEncoder.encode(mAppkey, "UTF-8").replace(":", "%3a").replace("+", "%20");
			this.mAppkey = mAppkey;
		} catch (UnsupportedEncodingException e) {
			
		}
	}
}
