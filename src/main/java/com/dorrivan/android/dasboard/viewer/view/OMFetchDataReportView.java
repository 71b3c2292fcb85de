/*
 * Shows one report as a list, taking the report from the current user state. If the report is
 * already loaded, it is displayed at once. Otherwise FetchReportTask loads it in the background
 * and hands it back through returnFromTask. A full progress bar is used for the first load, and
 * the parent's inline progress is used for refreshes. The list adapter is created on the first
 * display and reused after that.
 */
package com.dorrivan.android.dasboard.viewer.view;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrivan.android.dasboard.viewer.OMDataReportVC;
import com.dorrivan.android.dasboard.viewer.R;
import com.dorrivan.android.dasboard.viewer.adapters.OMDataReportAdapter;
import com.dorrivan.android.dasboard.viewer.model.OMException;
import com.dorrivan.android.dasboard.viewer.model.report.OMReport;
import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.model.user.ReportManager;
import com.dorrivan.android.dasboard.viewer.utilities.TrackingHelper;

public class OMFetchDataReportView extends FrameLayout {

	private OMDataReportVC mParent_vc;
	private OMReport mReport;
	private OMDataReportAdapter mReport_adapter;
	private ListView mData_report_list;
	private TextView mNo_data_report_text;
	private ProgressBar mData_report_progress_bar;
	/**
	 * Only read and written through isUpdating and setUpdating. This view's own loading code does
	 * not change it.
	 */
	private boolean mUpdating=false;
	private AsyncTask<Void, Void, OMReport> mTask=null;





	public OMFetchDataReportView(Context context, OMDataReportVC parent_vc) {
		super(context);

		mParent_vc = parent_vc;
		// May be null, in which case _drawView shows nothing and starts no task.
		mReport = OMUser.getCurrentReport();

		_inflate();
		_drawView();
	}


	public void _inflate()
	{
		LayoutInflater inflater = (LayoutInflater) OMUser.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.om_view_data_report, this);

		mData_report_list = (ListView) findViewById(R.id.data_report_list);
		mNo_data_report_text = (TextView) findViewById(R.id.no_data_report_text);
		mData_report_progress_bar = (ProgressBar) findViewById(R.id.data_report_progress_bar);
	}	
	public void _drawView(){

		if (mReport != null)
		{
			if(mReport.isLoaded())
			{
				// An already loaded report skips the background task and goes straight to display.
				returnFromTask(mReport);
			}
			else
			{
				new FetchReportTask(this, true).execute(mReport);
			}
		}
	}
	
	public void refresh(){
		// Refresh the data in the report
		mReport.refresh();
			// Uses the inline indicator so the report already shown stays visible while new data
			// loads.
			new FetchReportTask(this, false).execute(mReport);

	}

	public void returnFromTask(OMReport report) {

		mReport = report;

		// Both indicators are hidden before display, so they are cleared even when displayReport
		// then shows nothing.
		_displayActivityIndicator(false);
		_displayActivityIndicatorInline(false);

		// display the charts
		displayReport(mReport);

	}


	private void displayReport(OMReport report) {
		mReport = report;

		// as long as we at least have one image or no charts message cached, display the report
		if (mReport.areImagesCached() || mReport.isMessageCached()) {
			showReport();
		}

	}


	public void _displayActivityIndicatorInline(boolean show) {
		// Inline progress belongs to the parent, not to this view's layout.
		mParent_vc.showInlineProgress(show);
	}

	public void _displayActivityIndicator(boolean show)
	{
		if(show)
		{
			mData_report_progress_bar.setVisibility(View.VISIBLE);
			// The message text is shown together with the progress bar during a full load.
			mNo_data_report_text.setVisibility(View.VISIBLE);
		}
		else
		{
			mData_report_progress_bar.setVisibility(View.GONE);
			mNo_data_report_text.setVisibility(View.GONE);
		}
	}

	public void showReport()
	{
		mData_report_list.setVisibility(View.VISIBLE);
		mNo_data_report_text.setVisibility(View.GONE);
		mData_report_progress_bar.setVisibility(View.GONE);

		// Ensures the adapter exists and holds the current report before notifyDataSetChanged is
		// called on it.
		_initListView();

		mReport_adapter.notifyDataSetChanged();
	}


	private class FetchReportTask extends AsyncTask<OMReport, Void, OMReport>
	{
		private final boolean showIndicator;
		private final OMFetchDataReportView report_view_ref;

		public FetchReportTask(OMFetchDataReportView report_view, boolean showIndicator) {
			report_view_ref = report_view;
			this.showIndicator = showIndicator;
		}

		@Override
		protected void onPreExecute() {
			_displayActivityIndicator(showIndicator);
			_displayActivityIndicatorInline(!showIndicator);
		}

		@Override
		protected OMReport doInBackground(OMReport... params) {
			OMReport response;

			try {
				response = ReportManager.getInstance().fetchSingleReport(params[0]);

				// Tracking runs only after a successful fetch, because a thrown OMException skips
				// it.
				TrackingHelper.trackViewReportlet(response.getReportSuite(), response.getReportTrackString());
			} catch (OMException e) {
				response = null;
			}

			return response;
		}
		@Override
		protected void onPostExecute(OMReport response)
		{
			// A null response from a failed fetch leaves the indicators as they are and shows
			// nothing new.
			if (!isCancelled() && report_view_ref != null)
			{
				if (response != null)
				{
					report_view_ref.returnFromTask(response);
				}
			}
		}
	}

	private void _initListView()
	{
		// The adapter is created only once, on the first display. Later calls just swap in the
		// current report.
		if(mData_report_list.getAdapter()==null)
		{
			mReport_adapter = new OMDataReportAdapter(mReport,null);
			mData_report_list.setAdapter(mReport_adapter);
		}
		mReport_adapter.setmReport(mReport);
	}

	public boolean isUpdating() {
		return mUpdating;
	}


	public void setUpdating(boolean mUpdating) {
		this.mUpdating = mUpdating;
	}


	public void showNoChartView(String msg) {
		mNo_data_report_text.setVisibility(View.VISIBLE);
		mData_report_progress_bar.setVisibility(View.GONE);
		mData_report_list.setVisibility(View.GONE);
		
		// A null message keeps the text that was already displayed.
		if(msg!=null)mNo_data_report_text.setText(msg);
	}




	public OMReport getmReport() {
		return mReport;
	}



	public void setTask(AsyncTask<Void, Void, OMReport> mTask) {
		this.mTask = mTask;
	}



	public AsyncTask<Void, Void, OMReport> getTask() {
		return mTask;
	}




}
