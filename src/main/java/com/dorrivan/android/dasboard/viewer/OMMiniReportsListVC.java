/*
 * Lists the mini reports of the report suite stored in preferences, fetching them in the
 * background with FetchMiniReportsTask and filtering them as the user types. The suite is resolved
 * from "selected_report_rsid" in onCreate, and again whenever a child activity returns
 * RESULT_SELECTED. The options menu opens the suite list for a result, refetches, or logs out back
 * to the login screen. A running fetch is cancelled in onSaveInstanceState and started again in
 * onResume, because mMRTask is then null. The activity id stamped on resume limits OMUser saving
 * in onStop, as on the login screen.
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
import android.widget.Toast;

import com.dorrivan.android.dasboard.viewer.adapters.OMMiniReportsAdapter;
import com.dorrivan.android.dasboard.viewer.model.OMException;
import com.dorrivan.android.dasboard.viewer.model.OMMiniReport;
import com.dorrivan.android.dasboard.viewer.model.OMSuite;
import com.dorrivan.android.dasboard.viewer.model.user.MiniReportManager;
import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.model.user.PrefsHelper;
import com.dorrivan.android.dasboard.viewer.model.user.SuiteManager;
import com.dorrivan.android.dasboard.viewer.utilities.TrackingHelper;

import java.util.ArrayList;

/**
 * Lists the mini reports of the selected report suite. Picking one caches it and finishes with
 * result code OMTabBarVC.RESULT_SELECTED.
 */
public class OMMiniReportsListVC extends ListActivity
{
    private static final String PAGE_NAME = "MetricsList";
    private FetchMiniReportsTask mMRTask;
    private ArrayList<OMMiniReport> mMini_reports = new ArrayList<OMMiniReport>();
    private OMMiniReportsAdapter mMini_reports_adapter = null;
    private OMSuite mSuite = null;
    private ProgressBar reports_list_progress_bar;
    private TextView reports_list_text;
    private EditText filterText = null;
    /**
     * Menu.FIRST is 1, so the three menu item ids are 1, 2 and 3.
     */
    private static final int CHANGE_REPORT = Menu.FIRST;
    private static final int REFRESH = Menu.FIRST + 1;
    private static final int LOGOUT = Menu.FIRST + 2;
    /**
     * This timestamp is private to this class. It is compared with OMUser's shared id in onStop.
     */
    private static long mActivityId = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {       
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // If the lookup throws, the fetch runs with the stored suite id and name.
        String rsid = PrefsHelper.getInstance()._getPrefWithKey("selected_report_rsid");
        
        try
        {
            // If the lookup succeeds, the catch is skipped and the suite comes from SuiteManager.
            mSuite = SuiteManager.getInstance().getSuiteWithID(rsid);
        }
        catch (OMException e)
        {
            mSuite = new OMSuite(rsid, PrefsHelper.getInstance()._getPrefWithKey("selected_report_suite"));
        }
        
        // report suits change notification
        if (!PrefsHelper.getInstance()._getBoolWithKey("report_suites_notification"))
        {
        	// The flag is stored before the toast, so the hint appears only once across launches.
        	PrefsHelper.getInstance()._insertBoolWithKey("report_suites_notification", true);
        	toastMessage("Report Suite can be changed from the menu.");
        }
        
        _setupContentView();
        
        // Because mMRTask is now set, the onResume that follows does not start a second fetch.
        mMRTask = new FetchMiniReportsTask(true);
        mMRTask.execute(mSuite);
    }
    
    private void _setupContentView()
    {
        setContentView(R.layout.om_list_search_vc);
        
        // The adapter wraps mMini_reports. Each call to _setupContentView replaces the adapter and
        // the views.
        mMini_reports_adapter = new OMMiniReportsAdapter(getApplicationContext(), R.id.filter_edit_text, mMini_reports);
        setListAdapter(mMini_reports_adapter);

        filterText = (EditText) findViewById(R.id.filter_edit_text);
        addFilterListener();
        
        reports_list_text = (TextView)findViewById(R.id.om_header_title);
        reports_list_text.setText(getString(R.string.report_list_header_text));
        
        reports_list_progress_bar = (ProgressBar)findViewById(R.id.suites_list_progress_bar);
    }
    
    private void addFilterListener()
    {
        filterText.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s) 
            {
                // Refilters the adapter on every edit, using the full current text.
                mMini_reports_adapter.getFilter().filter(filterText.getText());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // a new report suite was chosen
        if (resultCode == OMTabBarVC.RESULT_SELECTED)
        {
            // requestCode is not checked. Any child finishing with RESULT_SELECTED reloads the suite
            // from preferences and refetches.
            String rsid = PrefsHelper.getInstance()._getPrefWithKey("selected_report_rsid");
            
            try
            {
                // If the lookup throws, mSuite keeps the previous suite, and that suite is fetched
                // again.
                mSuite = SuiteManager.getInstance().getSuiteWithID(rsid);
            }
            catch (OMException e)
            {
            }
            
            // Rebuilds the views and the adapter before the new fetch fills them.
            _setupContentView();
            mMRTask = new FetchMiniReportsTask(true);
            mMRTask.execute(mSuite);
        }
    }
    
    private class FetchMiniReportsTask extends AsyncTask<OMSuite, Void, ArrayList<OMMiniReport>>
    {
        /**
         * Decides whether onPreExecute shows the progress bar. Every caller in this class passes
         * true.
         */
        private final boolean showIndicator;
        /**
         * Written on the background thread and read in onPostExecute, which runs after
         * doInBackground returns.
         */
        private String mError = null;
        
        public FetchMiniReportsTask(boolean animate)
        {
            showIndicator = animate;
        }
        
        @Override
        protected void onPreExecute()
        {
            _displayActivityIndicator(showIndicator);
        }
        
        @Override
        protected ArrayList<OMMiniReport> doInBackground(OMSuite... msuite)
        {
            // This stays null when an OMException is thrown, and onPostExecute shows its message.
            ArrayList<OMMiniReport> mini_reports = null;

            try
            {
                // Only the first suite passed to execute is used.
                mini_reports = MiniReportManager.getInstance().getAvailableMiniReportsForSuite(msuite[0]);
            }
            catch (OMException e)
            {
                e.printStackTrace();
                mError = e.getMessage();
            }
            
            return mini_reports;
        }
        
        @Override
        protected void onPostExecute(ArrayList<OMMiniReport> result)
        {
            if (!isCancelled())
            {
                _displayActivityIndicator(false);
                
                // A null or empty result shows an error. The exception message is used when there
                // is one; otherwise the no-reports string is shown.
                if (result == null || result.size() == 0)
                {
                	_displayError(mError != null ? mError : getString(R.string.no_reports_error));
                }
                else
                {
                    // Hands the new list to the adapter, replacing what it showed before.
                    mMini_reports_adapter.setmMini_reports(result);
                    mMini_reports_adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    private void _displayActivityIndicator(boolean yes)
    {
        if (yes)
        {
            reports_list_progress_bar.setVisibility(ProgressBar.VISIBLE);
        }
        else
        {
            reports_list_progress_bar.setVisibility(ProgressBar.GONE);
        }
    }
    
    private void _displayError(String error_message)
    {
        // Guards against a null message so the header shows empty text instead.
        if (error_message == null)
        {
            error_message = "";
        }
        
        reports_list_text.setVisibility(TextView.VISIBLE);
        reports_list_text.setText(error_message);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        // The position is looked up in the adapter's current list, not in the mMini_reports field.
        OMMiniReport mini_report = mMini_reports_adapter.getmMini_reports().get(position);
        MiniReportManager.getInstance().cacheSelectedReport(mini_report);
        // The tracked report key is the oid and the unit joined by a colon; for example, oid 42
        // with unit "day" gives "42:day".
        TrackingHelper.trackReportChange(mSuite.getId(), String.valueOf(mini_report.getOid()) + ":" + mini_report.getEc_unit());
        
        Intent intent = new Intent();
        setResult(OMTabBarVC.RESULT_SELECTED, intent);
        finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        
        menu.add(0, CHANGE_REPORT, 0, "Change Report Suite").setIcon(R.drawable.ico_change_report);
        menu.add(0, REFRESH, 0, "Refresh").setIcon(R.drawable.ico_refresh);
        menu.add(0, LOGOUT, 0, "Logout").setIcon(R.drawable.ico_logout);
        
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
    	boolean result = true;
    	
        switch (item.getItemId())
        {
	        case CHANGE_REPORT:
	        {
	            Intent intent = new Intent(this, OMSuiteListVC.class);
	            // The request code 9999 is never checked. onActivityResult reacts to the result
	            // code alone.
	            startActivityForResult(intent, 9999);
	            break;
	        }
	        
	        case REFRESH:
            {
                // Starts a new fetch without cancelling one that may still be running. The mMRTask
                // field then points to the newest fetch.
                mMRTask = new FetchMiniReportsTask(true);
                mMRTask.execute(mSuite);
                break;
            }
	        
	        case LOGOUT:
	        {
                Intent i = new Intent(this, OMLoginScreenVC.class);
                // CLEAR_TOP brings an existing login screen forward and removes the activities
                // above it.
                OMUser.logout();

                i = i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
                startActivity(i);
                finish();
                break;
            }
	        
	        // Menu ids this activity does not define go to the superclass.
	        default: result = super.onMenuItemSelected(featureId, item);
        }
        
        return result;
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
    
        TrackingHelper.startSession(this);
        TrackingHelper.trackPageView(PAGE_NAME);
        // mSuite was set in onCreate, or kept from an earlier suite choice.
        TrackingHelper.trackViewMetrics(mSuite.getId());
        // A null task here means saveTasks cancelled an unfinished fetch, or no fetch has been
        // created yet.
        if (mMRTask == null)
        {
            mMRTask = new FetchMiniReportsTask(true);
            mMRTask.execute(mSuite);
        }
        // set current time as activity id;
        mActivityId = System.currentTimeMillis();
        OMUser.setActivityId(mActivityId);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        TrackingHelper.stopSession();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves only if no activity resumed after this one and replaced the id.
        if (mActivityId == OMUser.getActivityId())
            OMUser.save();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        saveTasks(outState);
    }
    
    /**
     * An unfinished fetch is cancelled, and onResume starts it again.
     */
    private void saveTasks(Bundle outState)
    {
        FetchMiniReportsTask task = mMRTask;
        
        // Only an unfinished task is cancelled. A finished task stays in mMRTask, so onResume will
        // not refetch.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
        {
            task.cancel(true);
            mMRTask = null;
        }
    }
    
    public void toastMessage(String msg)
    {
    	// The toast uses the long duration so the menu hint stays visible longer.
    	Toast mstop = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        mstop.show();
    }
}
