/*
 * Shows the data of OMUser's current report. Setup sets the header to the report suite and embeds
 * an OMFetchDataReportView that receives both the application context and this activity. setHeader
 * and showInlineProgress let code holding the activity change the title and the inline progress
 * bar. The Refresh menu item asks the view to refresh. A static resume timestamp, also written to
 * OMUser, decides whether onStop saves the user.
 */
package com.dorrivan.android.dasboard.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.utilities.TrackingHelper;
import com.dorrivan.android.dasboard.viewer.view.OMFetchDataReportView;

public class OMDataReportVC extends Activity {
	// ==================================================================================================================
	//	Constants
	private final static String PAGE_NAME = "ReportViewer";
	public static final int REFRESH = Menu.FIRST;
	public static final int LOGOUT = Menu.FIRST + 1;
	
	// ==================================================================================================================
	//	Utilities
	private static long mActivityId = 0;
	
	/**
	 * Created in _setupContentView; the Refresh menu item calls it, so it must exist before the
	 * menu is used.
	 */
	private OMFetchDataReportView reportView = null;
	private TextView om_header_title;
	private ProgressBar data_report_inline_progress_bar;
	
	/* Activity Lifecycle
	 * ================================================================================================================*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		_setupContentView();
	}

	/* Setup Content
	 * ================================================================================================================*/
	private void _setupContentView(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

		setContentView(R.layout.om_vc_data_report);
		// Set at once, so whichever way this screen closes, the activity that started it receives
		// OMTabBarVC.RESULT_BACK.
		setResult(OMTabBarVC.RESULT_BACK);
		
		om_header_title = (TextView)findViewById(R.id.om_header_title);
		// Needs a current report in OMUser before this activity starts; both list screens set one
		// before launching it.
		setHeader(OMUser.getCurrentReport().getReportSuite());
		
		// Looked up once here; showInlineProgress relies on this field being set.
		data_report_inline_progress_bar = ((ProgressBar)findViewById(R.id.data_report_inline_progress_bar));
		
		// The view receives this activity as well as the context, so it can call setHeader and
		// showInlineProgress.
		reportView = new OMFetchDataReportView(getApplicationContext(), this);
		((FrameLayout)findViewById(R.id.data_report)).addView(reportView);		

	}

	/*	Options Menu
	 * ================================================================================================================*/
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, REFRESH, 0, "Refresh").setIcon(R.drawable.ico_refresh);
		menu.add(0, LOGOUT, 0, "Logout").setIcon(R.drawable.ico_logout);

		return true;
	}
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {
		case REFRESH:
			// Handled by the embedded view; this activity does not reload anything itself.
			reportView.refresh();
			break;
		case LOGOUT:
			Intent i = new Intent(this, OMLoginScreenVC.class);
			OMUser.logout();
			i = i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			break;

		default:
			result = super.onMenuItemSelected(featureId, item);
			break;
		}
		return result;
	}

	public void setHeader (String header_text){
		om_header_title.setText(header_text);
	}
	
	public void showInlineProgress (boolean show){
		// GONE, unlike INVISIBLE, also removes the bar's space from the layout.
		if (show) data_report_inline_progress_bar.setVisibility(ProgressBar.VISIBLE);
		else data_report_inline_progress_bar.setVisibility(ProgressBar.GONE);
	}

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
		// If another activity resumed after this one, it replaced the id in OMUser and this
		// activity skips the save.
		if(mActivityId==OMUser.getActivityId()) OMUser.save();
	}	

}
