/*
 * Lists the reports bookmarked in one folder and opens the one the user taps. The folder index
 * arrives as the "folderIdx" intent extra and selects a JSON object from the BookmarkManager
 * singleton. Its "bookmarks" array is split into three parallel arrays of names, ids and rsids,
 * and the names feed the list. A tap builds an OMReport from the three arrays, stores it as
 * OMUser's current report and starts OMDataReportVC. Each resume stamps a shared activity id in
 * OMUser, and onStop saves the user only while that id is still this activity's.
 */
package com.dorrivan.android.dasboard.viewer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrivan.android.dasboard.viewer.model.report.OMReport;
import com.dorrivan.android.dasboard.viewer.model.user.BookmarkManager;
import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.utilities.TrackingHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OMBookmarkListVC extends ListActivity {
	// ==================================================================================================================
	//	Constants
	private final static String PAGE_NAME = "BookmarkDetail";
	public static final int RESULT_BACK = 9999;

	// ==================================================================================================================
	//	Utilities
	private int mFolderIdx;
	private JSONObject mFolder_json_obj;

	private ArrayAdapter<String> mAdapter;
	/**
	 * Parallel arrays indexed by list position: entry i of each describes the same bookmark, and
	 * onListItemClick reads all three at the tapped position.
	 */
	private String[] reportNames = {};
	private String[] reportIds = {};
	private String[] reportRsids = {};
	
	/**
	 * Time of the last resume, also written to OMUser; onStop compares the two to tell whether
	 * another activity has resumed since.
	 */
	private long mActivityId=0;
	


	/* Activity Lifecycle
	 * ================================================================================================================*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		// A missing extra gives -1. A null result from the lookup is shown as a deleted folder by
		// displayReportNames.
		mFolderIdx = getIntent().getIntExtra("folderIdx", -1);
		mFolder_json_obj = BookmarkManager.getInstance().getJsonAtIndex(mFolderIdx);

		_setupContentView();
	}

	private void _setupContentView(){
		setContentView(R.layout.om_vc_dashboard_list);
		// no_reports is the list's empty-list text
		getListView().setEmptyView(findViewById(R.id.no_reports));

		try {
			((TextView)findViewById(R.id.om_header_title)).setText(mFolder_json_obj != null ? mFolder_json_obj.getString("name") : "Dashboard");
		} catch (JSONException e) {
			((TextView)findViewById(R.id.om_header_title)).setText("Dashboard");
		}

		displayReportNames();
	}
	
	private void displayReportNames() {

		if (mFolder_json_obj == null)
		{
			displayNoReports("This folder has been deleted in SiteCatalyst.");
		}
		else
		{
			// Reset first so the arrays are empty if the "bookmarks" array can't be read at all.
			reportNames= new String[] {};
			reportIds= new String[] {};
			reportRsids= new String[] {};

			try {
				JSONArray bookmarks = mFolder_json_obj.getJSONArray("bookmarks");
				reportNames= new String[bookmarks.length()];
				reportIds= new String[reportNames.length];
				reportRsids= new String[reportNames.length];
				
				// With two bookmarks, indexes 0 and 1 of all three arrays are filled, matching
				// list positions 0 and 1.
				for (int i = 0; i < bookmarks.length(); i++) {
					JSONObject bookmark_object = bookmarks.getJSONObject(i);
					reportNames[i] = bookmark_object.getString("name");
					reportIds[i] = bookmark_object.getString("id");
					reportRsids[i] = bookmark_object.getString("rsid");
					
				}

			} catch (JSONException e) {
				// Only the names are cleared, so the list shows no rows and none can be tapped;
				// the id and rsid arrays may still hold entries filled before the failure.
				reportNames = new String[] {};
			}
			((TextView) findViewById(R.id.no_reports)).setText("No Reports in this Folder!");

			// An empty reportNames gives no rows, so the no_reports view appears with the text set
			// just above.
			mAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.om_list_item, R.id.list_item_text, reportNames);
			setListAdapter(mAdapter);	
		}
	}
	
	private void displayNoReports(String error){
		if(error == null) error = "";

		// A local empty array; the fields are left as they were.
		String[] reportNames= new String[] {};
		
		mAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.om_list_item, R.id.list_item_text, reportNames);
		setListAdapter(mAdapter);
		((TextView)findViewById(R.id.no_reports)).setText(error);
	}

	protected void onListItemClick (ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The position is in range for all three arrays because the list rows come from
		// reportNames, which has the same length.
		OMReport report = new OMReport(reportIds[position]);
		report.setName(reportNames[position]);
		report.setRsid(reportRsids[position]);
		OMUser.setCurrentReport(report);

		Intent i = new Intent(this, OMDataReportVC.class);
		// Request code 0; onActivityResult only passes the result to the superclass.
		startActivityForResult(i, 0);

	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, LOGOUT, 0, "Logout").setIcon(R.drawable.ico_logout);

		return true;

	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {

		case LOGOUT:
			Intent i = new Intent(this, OMLoginScreenVC.class);
			OMUser.logout();
			// CLEAR_TOP removes activities above an existing login screen in the task, so going
			// back doesn't return to this list after logout.
			i = i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			result = true;
			break;

		default:
			result = super.onMenuItemSelected(featureId, item);
			break;
		}
		return result;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Menu.FIRST is used both when adding the item and when matching it in onMenuItemSelected.
	 */
	public static final int LOGOUT = Menu.FIRST;

	@Override
	protected void onResume() {		
		super.onResume();

		TrackingHelper.startSession(this);
		TrackingHelper.trackPageView(PAGE_NAME);
        mActivityId=System.currentTimeMillis();
        OMUser.setActivityId(mActivityId);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TrackingHelper.stopSession();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// If another activity resumed after this one, it replaced the id in OMUser, the two differ
		// and this activity skips the save.
		if(mActivityId==OMUser.getActivityId()) OMUser.save();
	}


}
