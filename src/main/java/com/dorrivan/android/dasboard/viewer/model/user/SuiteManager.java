/*
 * Keeps the list of available report suites. The list is loaded from preferences through
 * PrefsHelper at login, fetched from Company.GetReportSuites when it is empty, sorted by name, and
 * written back with a load timestamp. The raw reply text is kept in json_string so that cache()
 * stores exactly what was received, and mLoadTime drives the one-day expiry check. getSuiteWithID
 * searches this list. getDefaultSuite asks User.GetLastUsedReportSuite and accepts the suite
 * either wrapped in a field or as the whole reply.
 */
package com.dorrivan.android.dasboard.viewer.model.user;

import com.dorrivan.android.dasboard.viewer.model.OMException;
import com.dorrivan.android.dasboard.viewer.model.OMSuite;
import com.dorrivan.android.dasboard.viewer.utilities.ArrayListSorter;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuiteManager 
{
   private static SuiteManager instance = null;
   
   /**
    * loadCache, initData and getAvailableSuites each replace this with a new list before
    * refilling, so a list returned earlier is not cleared by those calls.
    */
   private ArrayList< OMSuite > mAvailable_suites =
      new ArrayList< OMSuite >();
   
   /**
    * Milliseconds of the last cache() call; the value 0 makes hasCacheExpired return true.
    */
   private long mLoadTime = 0;
   /**
    * Raw JSON text of the last successful server reply, which cache() writes to preferences
    * unchanged.
    */
   private String json_string = "";
   
   /**
    * One day in milliseconds: 1000*60*60*24 = 86,400,000.
    */
   private static final long MAX_AVAILABLE_CACHE_SHELF_LIFE = 1000 * 60 * 60 * 24;
   
   /**
    * Returns the singleton instance.
    */
   
   public static SuiteManager getInstance() 
   {
      if( instance == null )
      {
         instance = new SuiteManager();
      }
      
      return instance;
   }
   
   public synchronized void login()
   {
      loadCache();
   }
   
   public String getJsonKey()
   {
      return AVAILABLE_REPORTS_JSON_KEY;
   }
   
   public String getLoadTimeKey()
   {
      return AVAILABLE_REPORTS_LOADTIME_KEY;
   }
   
   /**
    * Reads the timestamp and the JSON from preferences with null as the fallback; when no JSON is
    * stored, the list stays empty and the next getAvailableSuites call goes to the server.
    */
   public void loadCache()
   {
      mAvailable_suites = new ArrayList< OMSuite >();
      
      mLoadTime = PrefsHelper.getInstance()._getLongWithKey( AVAILABLE_REPORTS_LOADTIME_KEY );
      json_string = PrefsHelper.getInstance()._getPrefWithKey( AVAILABLE_REPORTS_JSON_KEY, null );
      
      loadAvailableSuitesFromJSONString( json_string );
   }
   
   /**
    * Called after every server attempt, so the stored time reflects the last attempt; if the reply
    * was null, the previous json_string is written again.
    */
   public void cache()
   {
      mLoadTime = System.currentTimeMillis();

      PrefsHelper.getInstance()._insertPrefWithKey( AVAILABLE_REPORTS_JSON_KEY, json_string );
      PrefsHelper.getInstance()._insertLongWithKey( AVAILABLE_REPORTS_LOADTIME_KEY, mLoadTime );
   }
   
   /**
    * Clears only the stored copy; the in-memory list, json_string and mLoadTime stay until
    * initData or loadCache runs.
    */
   public void purgeCache()
   {
      PrefsHelper.getInstance()._insertPrefWithKey( AVAILABLE_REPORTS_JSON_KEY, null );
      PrefsHelper.getInstance()._insertLongWithKey( AVAILABLE_REPORTS_LOADTIME_KEY, 0l );
   }
   
   /**
    * Resets the in-memory state; with mLoadTime at 0, the cache reads as expired.
    */
   public void initData()
   {
      mAvailable_suites = new ArrayList< OMSuite >();
      
      json_string = "";
      mLoadTime = 0;
   }
   
   /**
    * For example, a cache loaded at time T is expired at T+86,400,001 ms, but not at exactly
    * T+86,400,000.
    */
   public boolean hasCacheExpired()
   {
      return System.currentTimeMillis() - mLoadTime > MAX_AVAILABLE_CACHE_SHELF_LIFE;
   }
   
   public ArrayList< OMSuite > getAvailableSuites() throws OMException
   {
      /* if nothing is loaded yet, fetch from the server and cache the result */
      if( mAvailable_suites.size() == 0 )
      {
         mAvailable_suites = new ArrayList< OMSuite >();
         try
         {
            // The call sends no parameters; a reply that is not a JSONObject throws
            // ClassCastException, which is ignored, so the list stays empty and the next call
            // tries again.
            JSONObject results = (JSONObject) NetworkManager.getInstance().
               callJSONWebMethod( "Company.GetReportSuites", null );
            if( results != null )
            {
               loadAvailableSuitesFromJSON( results );
               json_string = results.toString();
            }
         }
         catch( ClassCastException cce )
         {
         }
         
         mAvailable_suites = ArrayListSorter.sortSuitesByName( mAvailable_suites );
         
         cache();
      }
      return mAvailable_suites;
   }
   
   /**
    * Invalid JSON text is ignored and the list keeps whatever it held.
    */
   private void loadAvailableSuitesFromJSONString( String json_string )
   {
      if( json_string != null )
      {
         try
         {
            JSONObject json_suites = new JSONObject( json_string );
            
            loadAvailableSuitesFromJSON( json_suites );
            
            mAvailable_suites = ArrayListSorter.sortSuitesByName( mAvailable_suites );
         }
         catch( JSONException e )
         {
         }
      }
   }
   
   /**
    * Clears the list and then appends; a failure partway through keeps the suites already added,
    * so if the third entry fails the first two remain.
    */
   private void loadAvailableSuitesFromJSON( JSONObject json_suites )
   {
      if( json_suites != null )
      {
         mAvailable_suites.clear();
         
         try
         {
            JSONArray report_suites_array = json_suites.getJSONArray( 
               "report_suites" );
            
            for( int i = 0; i< report_suites_array.length(); ++i )
            {
               JSONObject report_suite_obj = report_suites_array.getJSONObject(i);
               OMSuite report_suite = new OMSuite( report_suite_obj );
               
               mAvailable_suites.add( report_suite );
            }
         }
         catch( OMException oe )
         {
         }
         catch( JSONException je )
         {
         }
      }
   }
   
   /**
    * Returns null when the call fails. If the reply has no "reportsuite" field, the call is made a
    * second time and the whole reply is used as the suite; an error on that second attempt is
    * printed and the result stays null.
    */
   public OMSuite getDefaultSuite()
   {
      OMSuite suite = null;
      
      try
      {
         /* expect the suite wrapped in a "reportsuite" field */
         JSONObject results = (JSONObject) NetworkManager.getInstance().
         callJSONWebMethod( "User.GetLastUsedReportSuite", null );
         
         if( results != null )
         {
            JSONObject report_suite_obj = results.getJSONObject( 
               "reportsuite" );
            
            suite = new OMSuite( report_suite_obj );
         }
      }
      catch( ClassCastException cce )
      {
      }
      catch( JSONException e )
      {
         try
         {
            /* otherwise read the whole result as the suite object */
            JSONObject report_suite_obj = (JSONObject) NetworkManager.getInstance().
            callJSONWebMethod( "User.GetLastUsedReportSuite", null );
            
            suite = new OMSuite( report_suite_obj );
         }
         catch( Exception e1 )
         {
            e1.printStackTrace();
         }
      }
      catch( OMException oe )
      {
      }
      
      return suite;
   }
   
   /**
    * Ids are compared ignoring case, so "ABC" matches "abc"; the result is null when nothing
    * matches. This can trigger a server fetch through getAvailableSuites when no suites are
    * loaded.
    */
   public OMSuite getSuiteWithID( String suite_id ) throws OMException
   {
      OMSuite found_suite = null;
      
      Iterator< OMSuite > suites;
      OMSuite suite;
      
      for( suites = getAvailableSuites().iterator(); suites.hasNext() && ( found_suite == null ); )
      {
         suite = suites.next();
         if( suite.getId().equalsIgnoreCase( suite_id ) )
         {
            found_suite = suite;
            break;
         }
      }
      
      return found_suite;
   }
   
   /**
    * Preference keys for the cached JSON and its load time, also returned by getJsonKey and
    * getLoadTimeKey.
    */
   private static final String AVAILABLE_REPORTS_JSON_KEY = "available_reports_json_key";
   private static final String AVAILABLE_REPORTS_LOADTIME_KEY = "available_reports_loadtime_key";
}
