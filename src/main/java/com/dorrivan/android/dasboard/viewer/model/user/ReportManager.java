/*
 * Builds and runs single-report requests. Report data, given as a JSON object or as separate name,
 * id and suite values, is placed in an OMReport. The report's id is parsed as an integer bookmark
 * and sent to the Report.GetReportJSON web method through NetworkManager, together with
 * Base64-encoded JSON specs and chart sizes read from OMUser. The first element of the reply is
 * loaded into the report, and any failure becomes an error message on it. The report is then
 * always cached. fetchSingleReport checks the cache first and goes to the network only when no
 * unexpired cached copy exists.
 */
package com.dorrivan.android.dasboard.viewer.model.user;

import com.dorrivan.android.dasboard.viewer.R;
import com.dorrivan.android.dasboard.viewer.model.OMException;
import com.dorrivan.android.dasboard.viewer.model.report.OMReport;
import com.dorrivan.android.dasboard.viewer.utilities.Base64Coder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportManager 
{
   /**
    * Created on the first getInstance call and reused for the rest of the process.
    */
   private static ReportManager instance = null;

   /**
    * Returns the singleton instance.
    */
   
   public static ReportManager getInstance() 
   {
      if( instance == null )
      {
         instance = new ReportManager();
      }
      
      return instance;
   }
   
   public synchronized void login()
   {
      loadCache();
   }

   private void loadCache()
   {
   }
   
   public synchronized void purgeCache()
   {
   }
   
   /**
    * The result comes from OMReport.loadCache using only the argument's id, so it is a different
    * object from the report passed in.
    */
   public OMReport fetchReportFromCache( OMReport report )
   {
      return OMReport.loadCache( report.getId() );
   }
   
   /**
    * Only bookmark_id is used as the cache key.
    */
   public OMReport fetchCacheReport( String name, 
         String bookmark_id, String rsid )
   {
      return OMReport.loadCache( bookmark_id );
   }

   /**
    * getString throws on the first missing key, so later fields keep their initial values; for
    * example, an object without "name" yields a report with its id set, but rsid is never read
    * even if present.
    */
   public OMReport fetchReport( JSONObject report_obj ) throws OMException {
      String bookmark_id = "";
      String name = "";
      String rsid = "";
      
      try {
         bookmark_id = report_obj.getString( "id" );
         name = report_obj.getString( "name" );
         rsid = report_obj.getString( "rsid" );
      } catch (JSONException e) {
      }
      
      return fetchReport( name, bookmark_id, rsid );
   }
   
   /**
    * Builds a new OMReport keyed by bookmark_id and delegates to fetchReport(OMReport), which does
    * the network request and the caching.
    */
   public OMReport fetchReport( String name, 
         String bookmark_id, String rsid ) throws OMException
   {
         OMReport report = new OMReport( bookmark_id );
      
         report.setName(name);
         report.setRsid(rsid);
      
      return fetchReport( report );
   }

   public OMReport fetchReport( String name, 
         String bookmark_id, String rsid, int width, int height ) throws OMException
   {
         OMReport report = new OMReport( bookmark_id );
      
         report.setName(name);
         report.setRsid(rsid);
      
      return fetchReport( report );
   }
   
   /**
    * The cache is used only when an entry exists for the id and has not expired; a report that is
    * already loaded is then returned unchanged, otherwise the cached copy replaces it. In every
    * other case the report is fetched from the network, which also refreshes the cache.
    */
   public OMReport fetchSingleReport( OMReport report ) throws OMException 
   {
      String bookmark_id = report.getId();
      
      if( OMReport.isReportCached( bookmark_id ) && 
         !OMReport.hasReportCacheExpired( bookmark_id ) )
      {
         if( !report.isLoaded() )
         {
            report = OMReport.loadCache( bookmark_id );
         }
      }
      else
      {
         report = fetchReport( report );
      }
      
      return report;
   }   
   
   /**
    * Every path, including failures, reaches report.cache(), so a failed fetch is stored with its
    * error message.
    */
   public OMReport fetchReport( OMReport report ) throws OMException 
   {
      String name = report.getName();
      String bookmark_id = report.getId();
      String report_suite = report.getReportSuite();

      try
      {
         // The spec is a one-element array built from OMUser.chartWidth/chartHeight, while the
         // chart_width and chart_height parameters below use OMUser.reportWidth/reportHeight.
         String specs = generateReportSpecs( name, 
               OMUser.chartWidth, OMUser.chartHeight );
         
         // A non-numeric id makes Integer.parseInt throw NumberFormatException, which the general
         // Exception handler turns into the error message.
         int[] bookmarks_array = { Integer.parseInt( bookmark_id ) };
         String bookmarks = generateEncodedListOfBookmarks( bookmarks_array );
   
         JSONObject reportParameters = new JSONObject();
      
         reportParameters.put( REPORT_SPECS_KEY, specs );
         reportParameters.put( SHOW_GRAPH_KEY, "1" );
         reportParameters.put( BOOKMARK_IDS_KEY, 
               bookmarks );
         reportParameters.put( CHART_WIDTH_KEY, 
               ""+OMUser.reportWidth);
         reportParameters.put( CHART_HEIGHT_KEY, 
               ""+OMUser.reportHeight);
         reportParameters.put( HIRES_KEY, 
               OMUser.generateHiResSpec() );
         
         // A reply that is not a JSONArray raises ClassCastException, which is handled below in
         // the same way as a JSON error.
         JSONArray array = (JSONArray) NetworkManager.getInstance().
            callJSONWebMethod("Report.GetReportJSON", reportParameters);
         
         // Only the first element is loaded; an empty array leaves the report as it was, with no
         // message set.
         if( array.length() > 0 )
         {
            if( array != null )
            {
               JSONObject report_obj = array.getJSONObject(0);
               report.loadFromJSONObject( report_obj );
            }
         }
      }
      catch (JSONException e)
      {
         e.printStackTrace();
         // All three handlers print the trace and set the localized error text, so callers get a
         // report back rather than these exceptions.
         report.setMessage( OMUser.getContext().getString(R.string.error_report_text ) );
      }
      catch( ClassCastException cce )
      {
         cce.printStackTrace();
         report.setMessage( OMUser.getContext().getString(R.string.error_report_text ) );
      }
      catch( Exception e )
      {
         e.printStackTrace();
         report.setMessage( OMUser.getContext().getString(R.string.error_report_text ) );
      }

      report.cache();
      
      // When the JSON was cached but no images and no message were, the no-image text is set and
      // cached as well; a message that is already cached is left in place.
      if( report.isJSONCached() && !report.areImagesCached() && 
         ! report.isMessageCached() )
      {
         report.setMessage( OMUser.getContext().
               getString( R.string.no_image_report_text ) );
         
         report.cacheMessage();
      }
      
      return report;
   }
   
   /**
    * Produces Base64 of text such as [{"name":"Visits","width":300,"height":200}]; the plain JSON
    * is also logged through OMUser.log.
    */
   private String generateReportSpecs( String name, int width, int height )
      throws JSONException
   {
      JSONObject json = new JSONObject();
      json.put(NAME_KEY, name );
      json.put(WIDTH_KEY, width );
      json.put(HEIGHT_KEY, height );
      
      JSONArray array = new JSONArray();
      array.put( json );
      
      OMUser.log( this, array.toString() );
      return Base64Coder.encodeBytes( array.toString().getBytes() );
   }
   
   /**
    * For an input of {42}, the encoded text is [42].
    */
   private String generateEncodedListOfBookmarks( int[] bookmark_array ) 
      throws JSONException
   {
      JSONArray array = new JSONArray();
      for( int i : bookmark_array )
      {
         array.put( i );
      }
      
      return Base64Coder.encodeBytes( array.toString().getBytes() );
   }   
   
   /**
    * Parameter keys for the Report.GetReportJSON request.
    */
   private static final String REPORT_SPECS_KEY = "report_specs";
   private static final String SHOW_GRAPH_KEY = "Show_graph";
   private static final String BOOKMARK_IDS_KEY = "bookmark_ids";
   private static final String CHART_WIDTH_KEY = "chart_width";
   private static final String CHART_HEIGHT_KEY = "chart_height";
   private static final String HIRES_KEY = "high_res";
   
   /**
    * Keys inside each report spec object.
    */
   private static final String NAME_KEY = "name";
   private static final String WIDTH_KEY = "width";
   private static final String HEIGHT_KEY = "height";
}
