/*
 * Shows a list of dashboard names that are loaded in the background, with a progress display while
 * loading, an empty-list message, and an error message. The constructor inflates the layout, binds
 * the views and starts drawing. Because the name array starts empty, drawing always leads to a
 * fetch unless the shared "updating" preference flag is set. FetchDashboardsTask sets that flag
 * while it runs, clears it afterwards, and on the UI thread either shows an error or passes the
 * names to setmDashboards and then displayDashboards. The constructor and the task together decide
 * which of the list, the progress bars and the message text are visible.
 */
package com.dorrivan.android.dasboard.viewer.view;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrivan.android.dasboard.viewer.OMTabBarVC;
import com.dorrivan.android.dasboard.viewer.R;
import com.dorrivan.android.dasboard.viewer.adapters.OMDashboardsAdapter;
import com.dorrivan.android.dasboard.viewer.model.OMException;
import com.dorrivan.android.dasboard.viewer.model.user.DashboardManager;
import com.dorrivan.android.dasboard.viewer.model.user.PREFSKEYS;
import com.dorrivan.android.dasboard.viewer.model.user.PrefsHelper;

public class OMFetchDashboardsView extends FrameLayout
{
	private String header_string;
	private String no_available_dashboards;
	private String error_pulling_dashboards;

	private ListView mDashboards_listview;
	private String[] mDashboardNames;
	private OMDashboardsAdapter mDashboards_adapter;

	private TextView mNo_data_text;
	private ProgressBar mProgress_bar;
	private ProgressBar mInline_progress_bar;
	private TextView om_header_title;

	private OMTabBarVC mParent_activity;
	private FetchDashboardsTask mFetchTask;

	/**
	 * Fetches dashboard names off the UI thread and chooses which progress bar to show from the
	 * constructor flag.
	 */
	private class FetchDashboardsTask extends AsyncTask<Void, Void, String[]>
	{
		private final boolean showIndicator;

		public FetchDashboardsTask(boolean showIndicator) {
			this.showIndicator = showIndicator;
		}

		@Override
		protected void onPreExecute() {
			// When showIndicator is true, the full-size bar replaces the list. When it is false,
			// the inline bar appears and the list stays visible.
			_displayActivityIndicator(showIndicator);
			_displayActivityIndicatorInline(!showIndicator);

			// The flag is set before the background work starts, so _drawView skips starting
			// another fetch while this one runs.
			PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.DASHBOARDS_UPDATING_KEY, true);
		}

		@Override
		protected String[] doInBackground(Void... params) {
			String[] strDashboards;
			try {
				strDashboards = DashboardManager.getInstance().fetchDashboardNames();
			} catch (OMException e) {
				// A fetch failure becomes null, which onPostExecute turns into the error message.
				strDashboards = null;
			}
			// The flag is cleared on the background thread after every attempt, whether it
			// succeeded or failed.
			PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.DASHBOARDS_UPDATING_KEY, false);

			return strDashboards;
		}

		@Override
		protected void onPostExecute(String[] strDashboards) {
			// A task cancelled through stopTasks leaves the views untouched.
			if (!isCancelled()) {
				if (strDashboards == null) {
					showPullDashboardsError();
				} else {
					setmDashboards(strDashboards);
					displayDashboards();
				}
			}
		}
	}

	public OMFetchDashboardsView(Context context, OMTabBarVC parent_Activity)
	{
		super(context);

		// Starts as an empty, non-null array so the adapter gets a valid list and _drawView's
		// length check leads to a fetch.
		mDashboardNames = new String[0];
		mDashboards_adapter = null;

		header_string = "";
		no_available_dashboards = "";
		error_pulling_dashboards = "";

		mParent_activity = parent_Activity;
		mFetchTask = null;

		// Cleared here so that a true value left in preferences does not stop _drawView from
		// fetching.
		PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.DASHBOARDS_UPDATING_KEY, false);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.om_list_tab_bar, this);

		header_string = context.getString(R.string.dashboards_list_header);
		no_available_dashboards = context.getString(R.string.no_available_dashboards);
		error_pulling_dashboards = context.getString(R.string.error_pulling_dashboards);

		// _inflate needs the inflated layout and the header string loaded above. _drawView needs
		// the views that _inflate binds.
		_inflate();
		_drawView();

	}

	public void _inflate() {
		om_header_title = (TextView) findViewById(R.id.om_header_title);
		om_header_title.setText(header_string);

		mDashboards_listview = (ListView) findViewById(R.id.om_list_view);

		mInline_progress_bar = (ProgressBar) findViewById(R.id.om_tab_inline_progress_bar);
		mProgress_bar = (ProgressBar) findViewById(R.id.om_tab_progress_bar);
		mNo_data_text = (TextView) findViewById(R.id.om_tab_no_reports);

		// The adapter starts with the empty array. setmDashboards later replaces its contents
		// rather than the adapter.
		mDashboards_adapter = new OMDashboardsAdapter(mParent_activity, mParent_activity, mDashboardNames);
		mDashboards_listview.setAdapter(mDashboards_adapter);
	}

	public void refresh() {
		// The manager refreshes first, then a fetch runs with the inline bar so the current list
		// stays visible during the reload.
		DashboardManager.getInstance().refreshDashboards();
		mFetchTask = new FetchDashboardsTask(false);
		mFetchTask.execute();

	}

	public void _drawView() {
		if (mDashboardNames.length != 0) {
			displayDashboards();
		} else if (!PrefsHelper.getInstance()._getBoolWithKey(PREFSKEYS.DASHBOARDS_UPDATING_KEY)) {
			// If the names are already cached, the argument is false and only the inline bar
			// shows. With nothing cached, the full bar hides the list.
			mFetchTask = new FetchDashboardsTask(!DashboardManager.getInstance().areDashboardsCached());
			mFetchTask.execute();
		}
	}


	public void setmDashboards(String[] mDashboards) {
		this.mDashboardNames = mDashboards;
		this.mDashboards_adapter.setDashboards(mDashboards);
		this.mDashboards_adapter.notifyDataSetChanged();

		// The click listener is attached only when there are names. The clicked position is the
		// index into the array just set, and it is passed to pushDashboard.
		if (mDashboardNames.length != 0) 
		{
			mDashboards_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					mParent_activity.pushDashboard(position);
				}
			});
		}

	}

	/** displays either dashboards or the no dashboards message, depending on
	 * whether or not there are dashboards to display
	 */
	private void displayDashboards()
	{

		if (mDashboardNames.length != 0)
		{
			showDashboards();
		}
		else
		{
			// just display the no dashboards message
			showNoDashboards();
		}
	}

	/** Shows and hides the inline (top) progress indicator
	 */
	public void _displayActivityIndicatorInline(boolean show)
	{
		if(show)
		{
			mInline_progress_bar.setVisibility(View.VISIBLE);
		}
		else
		{
			mInline_progress_bar.setVisibility(View.GONE);
		}
	}

	/** Shows and hides the progress indicator (and the list of dashboards)
	 */
	public void _displayActivityIndicator(boolean show)
	{
		if(show)
		{
			mDashboards_listview.setVisibility(View.GONE);
			mProgress_bar.setVisibility(View.VISIBLE);
		}
		else
		{
			mDashboards_listview.setVisibility(View.VISIBLE);
			mProgress_bar.setVisibility(View.GONE);
		}
	}

	/** Shows the dashboards
	 */
	public void showDashboards()
	{
		mDashboards_listview.setVisibility(View.VISIBLE);
		mNo_data_text.setVisibility(View.GONE);
		mInline_progress_bar.setVisibility(View.GONE);
		mProgress_bar.setVisibility(View.GONE);
	}

	/** Shows that there are no dashboards
	 */
	public void showNoDashboards()
	{
		mInline_progress_bar.setVisibility(View.GONE);
		mProgress_bar.setVisibility(View.GONE);
		mDashboards_listview.setVisibility(View.GONE);
		mNo_data_text.setVisibility(View.VISIBLE);
		mNo_data_text.setText(no_available_dashboards);
	}

	/** Show that there was an error getting the dashboards
	 */
	public void showPullDashboardsError()
	{
		mInline_progress_bar.setVisibility(View.GONE);
		mProgress_bar.setVisibility(View.GONE);
		mDashboards_listview.setVisibility(View.GONE);
		mNo_data_text.setVisibility(View.VISIBLE);
		mNo_data_text.setText(error_pulling_dashboards);
	}

	public void stopTasks() {
		if(mFetchTask!=null){
			// cancel(true) may interrupt the background fetch, and it makes onPostExecute skip all
			// view updates.
			mFetchTask.cancel(true);
		}

	}

}
