/*
 * Wraps the SharedPreferences and editor that OMUser set up, with typed getters and setters keyed
 * by PREFSKEYS strings. Every setter commits right away, so the value is written before it
 * returns. A null key makes a setter do nothing and makes a getter return its default: an empty
 * string, false, zero or the passed default.
 */
package com.dorrivan.android.dasboard.viewer.model.user;

import android.content.SharedPreferences;

public class PrefsHelper 
{
	private static SharedPreferences settings;
	private static SharedPreferences.Editor editor;
	public static final String PREFS_NAME = "OMUSER_PREFS";

	private static PrefsHelper instance = null;

	/**
	 * Copies OMUser.prefs and prefsEditor only once, on the first getInstance. OMUser.getInstance
	 * must have run before then, or both fields stay null.
	 */
	private PrefsHelper(){
		settings =  OMUser.prefs;
		editor =   OMUser.prefsEditor;
	}
	
	public static PrefsHelper getInstance() 
	{
		if (instance==null) 
		{
			instance = new PrefsHelper();
		}
		return instance;
	}
	
	
	public boolean _prefExistsWithKey( String key )
	{
		return settings.contains( key );
	}
	
	
	public void _insertPrefWithKey( String key, String pref )
	{
		if( key != null )
		{
			editor.putString( key, pref );
			editor.commit();
		}
	}
	
	public void _insertBoolWithKey( String key, boolean bool )
	{
		if( key != null )
		{
			editor.putBoolean( key, bool );
			editor.commit();
		}
	}

	public void _insertLongWithKey( String key, long long_val )
	{
		if( key != null )
		{
			editor.putLong( key, long_val );
			editor.commit();
		}
	}

	public void _insertIntWithKey( String key, int int_val )
	{
		if( key != null )
		{
			// Takes a fresh editor from settings instead of the shared one; it writes to the same
			// preferences.
			SharedPreferences.Editor editor = settings.edit();

			editor.putInt( key, int_val );
			editor.commit();
		}
	}

	
	public String _getPrefWithKey( String key )
	{
		// Gives an empty string rather than null for a missing key, so OMUser.loginUser can call
		// equals on the result directly.
		String string_val = "";
		
		if( key != null )
		{
			string_val = settings.getString( key , "");	
		}
		
		return string_val;
	}
	
	/**
	 * The caller's default comes back both for a null key and for a key that is absent.
	 */
	public String _getPrefWithKey( String key, String _default )
	{
		if( key != null )
		{
			_default = settings.getString( key , _default );	
		}
		
		return _default;
	}
	
	public boolean _getBoolWithKey( String key )
	{
		boolean bool_val = false;
		
		if( key != null )
		{
			bool_val = settings.getBoolean( key , false );	
		}
		
		return bool_val;
	}
	
	public boolean _getBoolWithKey( String key, boolean _default )
	{
		if( key != null )
		{
			_default = settings.getBoolean( key , _default );	
		}
		
		return _default;
	}

	public long _getLongWithKey( String key )
	{
		long long_val = 0;
		
		if( key != null )
		{
			long_val = settings.getLong( key , 0 );	
		}
		
		return long_val;
	}
	
	public long _getLongWithKey( String key, long _default )
	{
		if( key != null )
		{
			_default = settings.getLong( key , _default );	
		}
		
		return _default;
	}
	
	public int _getIntWithKey( String key )
	{
		int int_val = 0;
		
		if( key != null )
		{
			int_val = settings.getInt( key , 0 );	
		}
		
		return int_val;
	}
	
	public int _getIntWithKey( String key, int _default )
	{
		if( key != null )
		{
			_default = settings.getInt( key , _default );	
		}
		
		return _default;
	}

}
