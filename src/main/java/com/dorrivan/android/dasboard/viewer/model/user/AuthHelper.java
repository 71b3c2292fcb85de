/*
 * Builds the one-time authentication values sent with requests. It draws on the current user's
 * login, company and stored password, plus an app key and shared secret. getInstance lazily
 * creates a single shared helper. getOneTimeAuthParams then draws two fresh nonces from
 * generateNonce and stamps a creation time. It hashes one nonce with the time and password, and
 * the other with the shared secret. The results go into an AuthParams, whose setters apply URL
 * encoding. The app key and shared secret are fixed when the instance is first created and are
 * never updated afterwards.
 */
package com.dorrivan.android.dasboard.viewer.model.user;

import com.dorrivan.android.dasboard.viewer.utilities.Base64Coder;
import com.dorrivan.android.dasboard.viewer.utilities.ISOUtilities;
import com.dorrivan.android.dasboard.viewer.utilities.SimpleMD5;
import com.dorrivan.android.dasboard.viewer.utilities.SimpleSHA1;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class AuthHelper {

 /**
  * Created on the first getInstance call and reused by every later call.
  */
 private static AuthHelper instance = null;
 /**
  * One generator shared by every nonce this helper produces.
  */
 private static final SecureRandom RANDOM = new SecureRandom();
	
	public AuthHelper(String user, String company, String passwd, String app_key, String app_shared_secret) {
		mUser_login = user;
		mCompany = company;
		mHashed_password = passwd;
		mApp_key = app_key;
		mApp_shared_secret = app_shared_secret;
	}
	
	public static AuthHelper getInstance() {
		String company = OMUser.getCompany();
		String user_login = OMUser.getUsername();
		String hashed_password = OMUser.getPassword();
		String app_key = NetworkManager.APP_KEY;
		String app_shared_secret = "YOUR_APP_SHARED_SECRET";
		
		if(instance == null) {
			instance = new AuthHelper(user_login, company, hashed_password, app_key, app_shared_secret);
		}
		
		// Refreshed on every call so the digest always uses the login, company and password OMUser
		// holds now. The app key and shared secret are not refreshed here.
		instance.setCompany(company);
		instance.setUser_login(user_login);
		instance.setHashed_password(hashed_password);
		
		return instance;
	}
	
	/**
	 * Each call yields new nonces and a new timestamp. Calling it twice never returns equal
	 * digests.
	 */
	public AuthParams getOneTimeAuthParams() {
		AuthParams auth_params = new AuthParams();
		
		String auth_nonce = generateNonce();
		String app_nonce = generateNonce();
		
		try {
			String auth_created = ISOUtilities.formatDateTime();
			
			// 1. Build digest
			String tempDigest = auth_nonce + auth_created + mHashed_password;
			// The user digest covers the nonce, then the creation time, then the stored password,
			// joined in that order. Changing the order changes every digest.
			String auth_digest_sha_1 = SimpleSHA1.SHA1Hex(tempDigest);
			
			// 2. Build App Digest
			String tempAppDigest = app_nonce + mApp_shared_secret;
			// The app digest covers only the second nonce and the shared secret, with no
			// timestamp.
			String tempAppDigestSHA1 = SimpleSHA1.SHA1Hex(tempAppDigest);
			
			// Sent as login:company. setmAuth_username URL-encodes it before storing.
			auth_params.setmAuth_username(mUser_login + ":" + mCompany);
			auth_params.setmAuth_nonce(auth_nonce);
			auth_params.setmAuth_created(auth_created);
			// The bytes of the returned hash string, in the platform default charset, are what
			// Base64Coder encodes. setmAuth_digest and setmAppdigest store their values without
			// URL encoding.
			auth_params.setmAuth_digest(Base64Coder.encodeBytes(auth_digest_sha_1.getBytes()));
			auth_params.setmAppdigest(Base64Coder.encodeBytes(tempAppDigestSHA1.getBytes()));
			auth_params.setmAppnonce(app_nonce);
			auth_params.setmAppkey(mApp_key);
		} catch (NoSuchAlgorithmException e) {
			auth_params = null;
		} catch (UnsupportedEncodingException e) {
			auth_params = null;
		}
		
		return auth_params;
	}
	
	/**
	 * Draws 130 random bits and writes them in base 32, which is at most 26 digits. That text is
	 * passed through SimpleMD5.MD5. If the hash call throws, the method returns null.
	 */
	public String generateNonce() {		
		String nonce = null;

		String random_string = new BigInteger(130, RANDOM).toString(32);
		
		try {
			nonce = SimpleMD5.MD5(random_string);
		} catch (NoSuchAlgorithmException e) {

		} catch (UnsupportedEncodingException e) {

		}
				
		return nonce;
	}
	
	/**
	 * mHashed_password only ever feeds the digest. It is never copied into AuthParams itself.
	 */
	private String mUser_login;
  private String mCompany;
  private String mHashed_password;
  private String mApp_shared_secret;
  private String mApp_key;
	
	public String getUser_login() {
		return mUser_login;
	}

	public void setUser_login(String user_login) {
		this.mUser_login = user_login;
	}

	public String getCompany() {
		return mCompany;
	}

	public void setCompany(String company) {
		this.mCompany = company;
	}

	public String getHashed_password() {
		return mHashed_password;
	}

	public void setHashed_password(String hashed_password) {
		this.mHashed_password = hashed_password;
	}
}
