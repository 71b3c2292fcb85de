/*
 * Lists the reports of one dashboard. The dashboard index arrives as the "dashboardIdx" intent
 * extra and selects a JSON object from the DashboardManager singleton. OMDashboardAdapter builds
 * the rows from that object and receives this activity. showReport stores a report as OMUser's
 * current report and opens OMDataReportVC. The adapter's task state is written to and read back
 * from the instance-state bundle, and the shared activity id in OMUser decides whether onStop
 * saves the user.
 */
package com.dorrivan.android.dasboard.viewer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrivan.android.dasboard.viewer.adapters.OMDashboardAdapter;
import com.dorrivan.android.dasboard.viewer.model.report.OMReport;
import com.dorrivan.android.dasboard.viewer.model.user.DashboardManager;
import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.utilities.TrackingHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class OMDashboardListVC extends ListActivity {
	// ==================================================================================================================
	//	Constants
	private final static String PAGE_NAME = "DashboardDetail";
	/**
	 * Menu item ids; onMenuItemSelected matches REFRESH and LOGOUT against the selected item's id.
	 */
	public static final int REFRESH = Menu.FIRST;
	public static final int LOGOUT = Menu.FIRST + 1;
	public static final int RESULT_BACK = 9999;
	

	// ==================================================================================================================
	//	Utilities
	private int mDashboardIdx;
	/**
	 * Null when the lookup finds no dashboard; the screen then shows the deleted-dashboard
	 * message.
	 */
	private JSONObject mDashboard_json_obj;

	private OMDashboardAdapter mAdapter = null;
	
	/**
	 * Time of the last resume, also written to OMUser; onStop compares the two so that only the
	 * activity resumed last saves the user.
	 */
	private long mActivityId = 0;
	
	


	/* Activity Lifecycle
	 * ================================================================================================================*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mDashboardIdx = getIntent().getIntExtra("dashboardIdx", -1);
		// A missing extra gives -1, and a null result is handled in displayReportNames.
		mDashboard_json_obj = DashboardManager.getInstance().getJsonAtIndex(mDashboardIdx);

		_setupContentView();
	}

	private void _setupContentView(){
		setContentView(R.layout.om_vc_dashboard_list);
		// no_reports is the list's empty-list text
		getListView().setEmptyView(findViewById(R.id.no_reports));

		try {
			((TextView)findViewById(R.id.om_header_title)).setText(mDashboard_json_obj != null ? mDashboard_json_obj.getString("name") : "Dashboard");
		} catch (JSONException e) {
			((TextView)findViewById(R.id.om_header_title)).setText("Dashboard");
		}
		
		displayReportNames();
	}

	private void displayReportNames() {

		if (mDashboard_json_obj == null)
		{
			displayNoReports("This dashboard has been deleted in SiteCatalyst.");
		}
		else
		{
			((TextView) findViewById(R.id.no_reports)).setText("No Reports in this Dashboard!");
			// The adapter gets the row layout, the dashboard JSON and this activity; the
			// empty-list text set above shows only when it has no rows.
			mAdapter = new OMDashboardAdapter(R.layout.om_list_item_dashboard, mDashboard_json_obj, this);
			setListAdapter(mAdapter);	
		}
	}
	
	private void displayNoReports(String error){
		if(error == null) error = "";
		
		// A deleted dashboard has no JSON and so no adapter; the empty view shows the message.
		mAdapter = mDashboard_json_obj == null ? null : new OMDashboardAdapter(R.layout.om_list_item_dashboard, mDashboard_json_obj, this);
		setListAdapter(mAdapter);
		((TextView) findViewById(R.id.no_reports)).setText(error);
	}

	protected void onListItemClick (ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, LOGOUT, 0, "Logout").setIcon(R.drawable.ico_logout);

		return true;

	}
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// Starts as true so that REFRESH and LOGOUT report the item as handled, while other items
		// take the superclass answer.
		boolean result = true;

		switch (item.getItemId()) {

		case REFRESH:
			// Builds a new adapter from the same JSON, which drops the adapter's earlier state;
			// the message is visible only while the list is empty.
			displayNoReports("Loading ...");
			break;
		case LOGOUT:
			Intent i = new Intent(this, OMLoginScreenVC.class);
			OMUser.logout();
			i = i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			// CLEAR_TOP removes activities above an existing login screen, and finish closes this
			// screen.
			finish();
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
	
	@Override
	protected void onResume() {		
		super.onResume();
        
        TrackingHelper.startSession(this);
		TrackingHelper.trackPageView(PAGE_NAME);
        TrackingHelper.trackViewDashboard();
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
        // If the ids differ, another activity resumed later and this activity skips the save.
        if(mActivityId==OMUser.getActivityId()) OMUser.save();
	}

	public void showReport(OMReport report) {

		// OMDataReportVC reads the current report from OMUser when it builds its header, so it
		// must be set before the activity starts.
		OMUser.setCurrentReport(report);

		Intent i = new Intent(this, OMDataReportVC.class);
		startActivityForResult(i, 0);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onRestoreInstanceState runs after onCreate, so the adapter from _setupContentView exists
		// here unless the dashboard was missing.
		restoreTasks(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Task state is written only when the activity will be recreated, not when it is finishing.
		if (!isFinishing())	saveTasks(outState);
	}
	
	private void saveTasks(Bundle outState){
		// mAdapter is null when there is no dashboard JSON, and then there is no task state to
		// write.
		if (mAdapter != null)		mAdapter.saveTasks(outState);
	}


	private void restoreTasks(Bundle savedInstanceState){
		if (mAdapter != null)	mAdapter.restoreTasks(savedInstanceState);
	}
}
