/*
 * Shows a filterable list of the suites returned by SuiteManager and hands the user's pick back to
 * the activity that opened this one. A FetchSuitesTask loads the suites off the UI thread and then
 * either fills the adapter or shows an error in the header text. A tap stores the chosen suite's
 * id in preferences and finishes with OMTabBarVC.RESULT_SELECTED. onResume cancels any running
 * fetch and starts a new one, and onSaveInstanceState cancels an unfinished one. The static
 * mActivityId is registered with OMUser on resume, so onStop saves the user only if no other
 * activity has resumed since.
 */
package com.dorrivan.android.dasboard.viewer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrivan.android.dasboard.viewer.adapters.OMSuiteListAdapter;
import com.dorrivan.android.dasboard.viewer.model.OMException;
import com.dorrivan.android.dasboard.viewer.model.OMMiniReport;
import com.dorrivan.android.dasboard.viewer.model.OMSuite;
import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.model.user.PrefsHelper;
import com.dorrivan.android.dasboard.viewer.model.user.SuiteManager;
import com.dorrivan.android.dasboard.viewer.utilities.TrackingHelper;

import java.util.ArrayList;

public class OMSuiteListVC extends ListActivity {
	/**
	 * Menu item id; onMenuItemSelected matches on it.
	 */
	public static final int LOGOUT = 1;
	/**
	 * Starts empty and is handed to the adapter; _setSuites later replaces it with the fetched
	 * list.
	 */
	private ArrayList<OMSuite> mSuites = new ArrayList<OMSuite>();
	private OMSuiteListAdapter mSuites_adapter = null;
	private TextView suites_list_text;
	private ProgressBar suites_list_progress_bar;
	private FetchSuitesTask mFetchTask = null;
	private EditText filterText = null;
	/**
	 * Static, so it is shared by every instance; holds the time of the last onResume for the check
	 * in onStop.
	 */
	private static long mActivityId = 0;
	private static final String PAGE_NAME = "SuiteList";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to run before any content is set, so it comes before
		// _setupContentView calls setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		_setupContentView();
		mFetchTask = new FetchSuitesTask(true);
		mFetchTask.execute();
	}
	
	private void _setupContentView(){
	      setContentView(R.layout.om_list_search_vc);
	      // The adapter starts over the empty mSuites and is only filled once a fetch succeeds.
	      mSuites_adapter = new OMSuiteListAdapter(getApplicationContext(), R.id.filter_edit_text, mSuites);
	      setListAdapter(mSuites_adapter);
	      getListView().setTextFilterEnabled(true);
	      filterText = (EditText)findViewById(R.id.filter_edit_text);
	      
	      // Runs after the adapter and filterText are assigned, because the listener uses both.
	      addFilterListener();

	      suites_list_text = (TextView)findViewById(R.id.om_header_title);
	      suites_list_text.setText(getString(R.string.report_suite_list_header_text));
	      suites_list_progress_bar = (ProgressBar)findViewById(R.id.suites_list_progress_bar);
	   }
	
	 private void addFilterListener(){
	       filterText.addTextChangedListener(new TextWatcher(){
	          public void afterTextChanged(Editable s){
	        	  // Filters again on every edit. onListItemClick reads the clicked row through
	        	  // mSuites_adapter.getSuites(), not mSuites.
	        	  mSuites_adapter.getFilter().filter(filterText.getText());
	          }
	          public void beforeTextChanged(CharSequence s, int start, int count, int after){
	          }
	          public void onTextChanged(CharSequence s, int start, int before, int count){
	          }
	       });
	    }
	

	/**
	 * Fetches the suites in doInBackground. A failure is kept in mError rather than thrown, so
	 * onPostExecute can choose which message to show.
	 */
	private class FetchSuitesTask extends AsyncTask<Void, Void, ArrayList<OMSuite>> {

		private final boolean showIndicator;
		private String mError = null;

		public FetchSuitesTask(boolean showIndicator) {
			this.showIndicator = showIndicator;
		}

		protected void onPreExecute() {
			_displayActivityIndicator(showIndicator);
			_displayActivityIndicatorInline(!showIndicator);
		}

		protected ArrayList<OMSuite> doInBackground(Void... params) {
			ArrayList<OMSuite> results = null;
			try {
				results = SuiteManager.getInstance().getAvailableSuites();
			} catch (OMException e) {
				// results stays null here, so onPostExecute takes the error branch.
				mError = e.getMessage();
			}
			return results;
		}

		protected void onPostExecute(ArrayList<OMSuite> suites) {
			// A task cancelled by onResume or _saveTasks leaves the UI as it is.
			if (!this.isCancelled()) {
				_displayActivityIndicator(false);
				_displayActivityIndicatorInline(false);
				if (suites == null || suites.size() == 0) {
					// Null and empty results are both treated as failure. An exception with
					// message "X" shows "X", while a successful call that returns zero suites
					// shows no_report_suites_error.
					_displayError(mError != null ? mError : getString(R.string.no_report_suites_error));
				} else {
					_setSuites(suites);
				}
			}
		}
	}
	
	
	/**
	 * Hiding also hides the header text; _displayError and _setSuites make it visible again.
	 */
	private void _displayActivityIndicator(boolean show){
        if( show ){
        	suites_list_progress_bar.setVisibility(View.VISIBLE);
        } else{
        	suites_list_progress_bar.setVisibility(View.GONE);
        	suites_list_text.setVisibility(View.GONE);
        }
     }
  
     private void _displayActivityIndicatorInline(boolean show){
     }
   
	private void _displayError(String message) {
		// A null message shows as empty text.
		if (message == null)
			message = "";
		suites_list_text.setVisibility(View.VISIBLE);
		suites_list_text.setText(message);
	}
	
	private void _setSuites(ArrayList<OMSuite> suites) {
		mSuites = suites;
		mSuites_adapter.setSuites(suites);
		mSuites_adapter.notifyDataSetChanged();
		suites_list_text.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// position indexes the adapter's current list; the suite's id is stored under
		// "selected_report_rsid" for the caller to read.
		OMSuite suite = mSuites_adapter.getSuites().get(position);
		PrefsHelper.getInstance()._insertPrefWithKey("selected_report_rsid",
				suite.getId());
		Intent startIntent = new Intent();
		// The intent carries no extras; only the result code matters to the caller.
		setResult(OMTabBarVC.RESULT_SELECTED, startIntent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, LOGOUT, 0, "Logout").setIcon(R.drawable.ico_logout);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case LOGOUT:
			OMUser.logout();
			// CLEAR_TOP brings the login screen to the front and clears the activities above it in
			// the task.
			Intent intent = new Intent(this, OMLoginScreenVC.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			finish();
			result = true;
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
			break;
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == OMTabBarVC.RESULT_BACK){
			// nothing to do
		} else if (resultCode == OMTabBarVC.RESULT_SELECTED){
			// When a child reports a selection, a mini report built with null is cached and the
			// same result code is passed up before finishing.
			OMMiniReport mini_report = new OMMiniReport(null);
			mini_report.cache();
			Intent startIntent = new Intent();
			setResult(OMTabBarVC.RESULT_SELECTED, startIntent);
			finish();
		}
     }
	 
	
	@Override 
    protected void onResume(){
      super.onResume();
      
		TrackingHelper.startSession(this);
		TrackingHelper.trackPageView(PAGE_NAME);

		// onResume also follows onCreate, so a task started there may still be running; it is
		// cancelled before a new one starts.
		if (mFetchTask != null && !mFetchTask.isCancelled()) {
			mFetchTask.cancel(true);
			mFetchTask = null;
		}

		mFetchTask = new FetchSuitesTask(true);
		mFetchTask.execute();

		// Marks this instance as the most recently resumed activity, for the comparison in onStop.
		mActivityId = System.currentTimeMillis();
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
	    
	    // Saves only when no other activity has resumed since this one and replaced the id.
	    if( mActivityId == OMUser.getActivityId() ){
	      OMUser.save();
	    }
	}
   
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		_saveTasks(outState);
	}
   
	/**
	 * An unfinished fetch is cancelled and dropped; onResume starts a new one when the activity
	 * comes back.
	 */
	private void _saveTasks(Bundle outState) {
		FetchSuitesTask existingTask = mFetchTask;
		if ((existingTask != null)
				&& (existingTask.getStatus() != AsyncTask.Status.FINISHED)) {
			existingTask.cancel(true);
			mFetchTask = null;
		}
	}
   
}
