/*
 * Keeps the user's selected mini report: it stores the report's identifying fields in preferences,
 * rebuilds the report from them and fetches its data from the web service. getSelectedMiniReport
 * is the main path. When no report is held or the held one's cache has expired, it first stores
 * the default suite's first report if no selection is stored, reloads the stored fields, then
 * hands the report to fetchMiniReport. fetchMiniReport either loads the report's own cache or
 * builds a dated, Base64-encoded request and sends it through NetworkManager. The held report
 * lives in the singleton's mMiniReport, which initData clears and purgeCache refreshes and purges.
 */
package com.dorrivan.android.dasboard.viewer.model.user;

import com.dorrivan.android.dasboard.viewer.R;
import com.dorrivan.android.dasboard.viewer.model.OMException;
import com.dorrivan.android.dasboard.viewer.model.OMMiniReport;
import com.dorrivan.android.dasboard.viewer.model.OMSuite;
import com.dorrivan.android.dasboard.viewer.utilities.Base64Coder;
import com.dorrivan.android.dasboard.viewer.utilities.DateUtilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiniReportManager
{
	/**
	 * JSON keys for the per-report objects that the two Base64 encoders at the end build.
	 */
	private static final String JSON_MINI_REPORTS_KEY = "mini_reports";
	private static final String JSON_NAME_KEY = "name";
	private static final String JSON_WIDTH_KEY = "width";	
	private static final String JSON_HEIGHT_KEY = "height";
	private static final String JSON_OID_KEY = "oid";
	private static final String JSON_ECUNIT_KEY = "ec_unit";
	
	
	/**
	 * Query parameter names sent with Report.GetMiniReportJSON.
	 */
	private static final String RSID_KEY = "rsid";
	private static final String START_DATE_KEY = "date_to";
	private static final String END_DATE_KEY = "date_from";
	private static final String GRANULARITY_KEY = "gran";
	private static final String REPORTS_KEY = "reports";	
	private static final String REPORT_SPECS_KEY = "report_specs";
	private static final String SHOW_GRAPH_KEY = "show_graph";
	private static final String HIRES_KEY = "high_res";
	private static final String CHART_WIDTH_KEY = "chart_width";
	private static final String CHART_HEIGHT_KEY = "chart_height";

	
	/**
	 * Days back from today for the far end of the range: 6 prior days plus today make seven, 29
	 * plus today make thirty.
	 */
	private static final int DAYS_PRIOR_LAST_7 = 6;
	private static final int DAYS_PRIOR_LAST_30 = 29;
	
	/**
	 * Report held between calls; null until getSelectedMiniReport or purgeCache creates one, and
	 * initData sets it back to null.
	 */
	OMMiniReport mMiniReport = null;

	private static MiniReportManager instance = null;

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static MiniReportManager getInstance()
	{
		if (instance == null)
		{
			instance = new MiniReportManager();
		}
		return instance;
	}
	
	/**
	 * Writes the report's name, id, rsid, EC unit and suite as strings under fixed preference
	 * keys, then sets the cached flag so getSelectedMiniReport will read them back through
	 * loadSelectedReport.
	 */
	public void cacheSelectedReport(OMMiniReport _miniReport) 
	{
		PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.IS_SELECTED_MINI_REPORT_CACHED, true);
		PrefsHelper.getInstance()._insertPrefWithKey("selected_report_name", _miniReport.getName());
		PrefsHelper.getInstance()._insertPrefWithKey("selected_report_id", _miniReport.getId());
		PrefsHelper.getInstance()._insertPrefWithKey("selected_report_rsid", _miniReport.getRsid());
		PrefsHelper.getInstance()._insertPrefWithKey("selected_report_ecunit", _miniReport.getEc_unit());
		PrefsHelper.getInstance()._insertPrefWithKey("selected_report_suite", _miniReport.getReportSuite());
	}
	
	/**
	 * Only the flag is cleared; the stored fields remain, but getSelectedMiniReport stores a
	 * default report over them before reading them again.
	 */
	public void purgeSelectedReport() 
	{
		PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.IS_SELECTED_MINI_REPORT_CACHED, false);
	}
	
	/**
	 * Reads the fields that cacheSelectedReport wrote without checking the cached flag, so the
	 * caller decides whether they are current.
	 */
	public OMMiniReport loadSelectedReport() 
	{
		String name = PrefsHelper.getInstance()._getPrefWithKey("selected_report_name");
		String bookmark_id = PrefsHelper.getInstance()._getPrefWithKey("selected_report_id");
		String rsid = PrefsHelper.getInstance()._getPrefWithKey("selected_report_rsid");
		String ec_unit = PrefsHelper.getInstance()._getPrefWithKey("selected_report_ecunit");
		String report_suite = PrefsHelper.getInstance()._getPrefWithKey("selected_report_suite");
		return new OMMiniReport(name, bookmark_id, report_suite, rsid, ec_unit);
	}
	
	public synchronized void login()
	{
		loadCache();
	}
	
	/**
	 * Loads nothing; login only calls this.
	 */
	public void loadCache()
	{
		// no need to load cache
	}
	
	/**
	 * Clears the selection flag, then refreshes and purges the held report, creating one with an
	 * empty name first so the report-level purge runs even when nothing was loaded.
	 */
	public void purgeCache()
	{
		purgeSelectedReport();
		if (mMiniReport == null)
		{
			mMiniReport = new OMMiniReport("");
		}
		mMiniReport.refresh();
		mMiniReport.purgeCache();
	}
	

	public void initData()
	{
		mMiniReport = null;
	}
	
	public void refreshSelectedMiniReport()
	{
		// Needs a held report; with mMiniReport null, as after initData, this throws
		// NullPointerException.
		mMiniReport.refresh();
	}
	
	public OMMiniReport getSelectedMiniReport() throws OMException 
	{
		if ((mMiniReport == null) || mMiniReport.hasCacheExpired())
		{
			// With no stored selection, getDefaultMiniReport stores the default suite's first
			// report, so the load below reads that one.
			if (!PrefsHelper.getInstance()._getBoolWithKey(PREFSKEYS.IS_SELECTED_MINI_REPORT_CACHED))
			{
				getDefaultMiniReport();
			}
			mMiniReport = loadSelectedReport();
			// fetchMiniReport returns null when the id, name or rsid is missing, and mMiniReport
			// then becomes null.
			mMiniReport = fetchMiniReport(mMiniReport);
		}
		
		return mMiniReport;
	}
	
	
	/**
	 * Returns an empty list for a null suite. An OMException from the call propagates, while any
	 * other failure, such as a missing mini_reports key, is swallowed and yields the reports
	 * parsed so far.
	 */
	public ArrayList<OMMiniReport> getAvailableMiniReportsForSuite(OMSuite suite_in) throws OMException 
	{
		ArrayList<OMMiniReport> available_mini_reports = new ArrayList<OMMiniReport>();		
		if (suite_in != null)
		{
			final String suite_id = suite_in.getId();
			JSONObject parameters = new JSONObject();
	
			try
			{
				// The bracketed name is passed through as the query key as written.
				parameters.put("rsid_list[]", suite_id);
			}
			catch (JSONException e)
			{	
				// do nothing
			}
			
			try
			{	
				JSONObject mini_reports_json = (JSONObject) NetworkManager.getInstance().callJSONWebMethod("ReportSuite.GetAvailableMiniReports", parameters);
				
				JSONArray mini_reports = mini_reports_json.getJSONArray(JSON_MINI_REPORTS_KEY);
				for (int i = 0; i < mini_reports.length(); i++)
				{
					JSONObject mini_report = mini_reports.getJSONObject(i);
					OMMiniReport report = new OMMiniReport(mini_report, suite_in);
					// Tags each report with the suite id, which fetchMiniReport sends as its rsid.
					report.setRsid(suite_id);
					available_mini_reports.add(report);
				}
			}
			catch (Exception e)
			{
				if (e instanceof OMException)
				{
					throw (OMException) e;	
				}			
			}
		}
		
		return available_mini_reports;
	}
	
	public void getDefaultMiniReport() throws OMException 
	{
		OMSuite suite = SuiteManager.getInstance().getDefaultSuite();
		// get(0) throws IndexOutOfBoundsException when the suite is null or offers no reports.
		OMMiniReport mini_report = getAvailableMiniReportsForSuite(suite).get(0);
		cacheSelectedReport(mini_report);
	}
	
	public OMMiniReport fetchMiniReport(OMMiniReport mini_report) throws OMException
	{
		// An unexpired report reloads its own cache and makes no network call.
		if (!mini_report.hasCacheExpired())
		{
			mini_report.loadCache();
		}
		else
		{
			String name = mini_report.getName();
			String id = mini_report.getId();
			String rsid = mini_report.getRsid();
			String ec_unit = mini_report.getEc_unit();
			// A report missing any of these three fields is returned as null and is not cached.
			if ((mini_report.getId() == null) || (mini_report.getName() == null) || (mini_report.getRsid() == null))
			{
				mini_report = null;
			}
			else
			{

				try 
				{
					// The range type defaults to last week when none was stored.
					int report_type = PrefsHelper.getInstance()._getIntWithKey(PREFSKEYS.MINI_REPORT_TYPE_KEY, OMUser.MINI_REPORT_LAST_WEEK);	
					
					String start_date = DateUtilities.formatMiniReportDate();
					String start_date_string = DateUtilities.formatMiniReportDisplayDate();

					String end_date = "";
					String end_date_string = "";
					
					// For last week, the start is today's date and the end comes from
					// formatMiniReportDateSinceToday(6). An unknown type leaves both end strings
					// empty.
					switch (report_type)
					{
						case OMUser.MINI_REPORT_TODAY:
							end_date = DateUtilities.formatMiniReportDate();
							end_date_string = DateUtilities.formatMiniReportDisplayDate();							
							break;

						case OMUser.MINI_REPORT_LAST_WEEK:
							end_date = DateUtilities.formatMiniReportDateSinceToday(DAYS_PRIOR_LAST_7);
							end_date_string = DateUtilities.formatMiniReportDisplayDateSinceToday(DAYS_PRIOR_LAST_7);
							break;
							
						case OMUser.MINI_REPORT_LAST_MONTH:
							end_date = DateUtilities.formatMiniReportDateSinceToday(DAYS_PRIOR_LAST_30);
							end_date_string = DateUtilities.formatMiniReportDisplayDateSinceToday(DAYS_PRIOR_LAST_30);
							break;
					}
					mini_report.setStartDate(start_date_string);
					mini_report.setEndDate(end_date_string);
					
					String granularity = PrefsHelper.getInstance()._getPrefWithKey(PREFSKEYS.GRANULARITY_KEY, "day");

					// The specs use OMUser.chartWidth and chartHeight, while the chart size
					// parameters below use miniReportWidth and miniReportHeight.
					String specs = generateReportSpecs(name, OMUser.chartWidth
							, OMUser.chartHeight);
					String oidNameECUnit = generateOidAndNameAndECUnitEncoding(name, id, ec_unit);
					JSONObject reportParameters = new JSONObject();
					
					reportParameters.put(RSID_KEY, rsid);
					reportParameters.put(START_DATE_KEY, start_date);
					reportParameters.put(END_DATE_KEY, end_date);
					reportParameters.put(GRANULARITY_KEY, granularity);
					reportParameters.put(SHOW_GRAPH_KEY, "1");
					reportParameters.put(HIRES_KEY, OMUser.generateHiResSpec());
					reportParameters.put(CHART_WIDTH_KEY, "" + OMUser.miniReportWidth);
					reportParameters.put(CHART_HEIGHT_KEY, "" + OMUser.miniReportHeight);
					reportParameters.put(REPORTS_KEY, oidNameECUnit);
					reportParameters.put(REPORT_SPECS_KEY, specs);

					// A reply that is a JSONObject fails this cast; the ClassCastException is
					// caught below and the report's data stays unchanged.
					JSONArray returnArray = (JSONArray)NetworkManager.getInstance().callJSONWebMethod("Report.GetMiniReportJSON", reportParameters);
					if (returnArray != null)
					{
						mini_report.loadFromJSONArray(returnArray);
					}
				}
				catch (JSONException e) 
				{
					// do nothing
				}
				catch (ClassCastException e) 
				{	
					// do nothing
				}
				catch (Exception e)
				{
					// Any other failure, including an OMException from the network layer or a
					// non-numeric id, replaces the report's message with two joined error strings.
					mini_report.setMessage(OMUser.getContext().getString(R.string.error_report_text) + "\n\n" + OMUser.getContext().getString(R.string.check_internet_connection_text));
				}
				// Runs after both success and failure, so an error message is cached along with
				// the report.
				mini_report.cache();				
			}
		}
		return mini_report;
	}
	
	/**
	 * For name "Visits", oid "12" and an empty EC unit, this encodes an array such as
	 * [{"name":"Visits","oid":12}]. A non-numeric oid throws NumberFormatException from parseInt.
	 */
	private String generateOidAndNameAndECUnitEncoding(String name, String oid, String ecunit) throws JSONException
	{

		JSONObject json = new JSONObject();

		json.put(JSON_NAME_KEY, name);

		int OID = Integer.parseInt(oid);
		json.put(JSON_OID_KEY, OID);

		if (ecunit != null && !ecunit.equals("")) {
			json.put(JSON_ECUNIT_KEY, ecunit);
		}
		
		JSONArray array = new JSONArray();
		array.put(json);
		
		// getBytes uses the platform's default charset.
		return Base64Coder.encodeBytes(array.toString().getBytes());
	}
	/**
	 * Encodes a one-element array holding the report name and the chart size, in the same Base64
	 * form as the encoder above.
	 */
	private String generateReportSpecs(String name, int width, int height) throws JSONException 
	{
		JSONObject json = new JSONObject();
		
		json.put(JSON_NAME_KEY, name);		
		json.put(JSON_WIDTH_KEY, width);		
		json.put(JSON_HEIGHT_KEY, height);
		
		JSONArray array = new JSONArray();
		array.put(json);
		
		return Base64Coder.encodeBytes(array.toString().getBytes());
	}	
	
}
