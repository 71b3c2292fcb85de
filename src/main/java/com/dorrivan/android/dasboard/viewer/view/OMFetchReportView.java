/*
 * Builds an OMReport from a stored bookmark id and name and starts a FetchReportTask for it. The
 * task shows a full-page busy indicator when the report is not cached and an inline one when it
 * is. refresh asks the current report to refresh and reruns the task with the inline indicator.
 * _returnFromTask rebuilds the report, clears both indicators and calls showReport when images or
 * a message are cached.
 */
package com.dorrivan.android.dasboard.viewer.view;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.FrameLayout;

import com.dorrivan.android.dasboard.viewer.model.report.OMReport;

import java.util.ArrayList;

public class OMFetchReportView extends FrameLayout {
	private String mBookmark_id = "";
	private String mBookmark_name = "";
	private OMReport mReport;
	
	/**
	 * Only read and written through isUpdating and setUpdating.
	 */
	private boolean mUpdating = false;
	
	public OMFetchReportView(Context context, String bookmark_id, String name) {
		super(context);
		mBookmark_id = bookmark_id;
		mBookmark_name = name;
		_inflate();
	}
	
	/**
	 * Replaces the bookmark id but keeps the name given to the constructor.
	 */
	public void setupView(Context context, String bookmark_id) {
		mBookmark_id = bookmark_id;
		_initUIComponents();
		_drawView();		
	}
	
	public void _inflate() {
		
	}
	
	public void _initUIComponents() {
		
	}
	
	public void _drawView() {
		// A fresh OMReport is built from the id each time; isCached picks the indicator: a report
		// not yet cached gets the full one (true), a cached one the inline one.
		mReport = _getReportObj();
		
		if (mReport.isCached()) {
			ArrayList<OMReport> reports = new ArrayList<OMReport>();
			reports.add(mReport);
			new FetchReportTask(this, false).execute(reports);
		} else {
			ArrayList<OMReport> reports = new ArrayList<OMReport>();
			reports.add(mReport);
			new FetchReportTask(this, true).execute(reports);
		}
	}
	
	public void refresh() {
		// mReport must already be set by _drawView or _returnFromTask; the task runs with the
		// inline indicator.
		mReport.refresh();
		ArrayList<OMReport> reports = new ArrayList<OMReport>();
		reports.add(mReport);
		new FetchReportTask(this, false).execute(reports);
	}

	public void _returnFromTask() {
		mReport = _getReportObj();
		_displayActivityIndicator(false);
		_displayActivityIndicatorInline(false);
		displayReport(mReport);
	}

	/**
	 * Each report object carries the stored name as well as the id.
	 */
	private OMReport _getReportObj() {
		OMReport report = new OMReport(mBookmark_id);
		report.setName(mBookmark_name);
		return report;
	}
	
	private void displayReport(OMReport report) {
		mReport = report;
		// Nothing is shown unless images or a message are cached.
		if (mReport.areImagesCached() || mReport.isMessageCached()) {
			showReport();
		}
	}

	public void _displayActivityIndicatorInline(boolean busy) {
	}

	public void _displayActivityIndicator(boolean busy) {
	}
	
	public void showReport() {
		
	}

	public boolean isUpdating() {
		return mUpdating;
	}

	public void setUpdating(boolean mUpdating) {
		this.mUpdating = mUpdating;
	}
	
	public void showNoChartView(String msg) {
		
	}
	
	public OMReport getmReport() {
		return mReport;
	}
	
	private class FetchReportTask extends AsyncTask<ArrayList<OMReport>, Void, Void>
    {
        private final boolean showIndicator;
        
        public FetchReportTask(final OMFetchReportView report_view, final boolean showIndicator){
            this.showIndicator = showIndicator;
        }
        
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background step, showing the full or the inline
            // indicator.
            if (showIndicator) {
            	_displayActivityIndicator(true);
            } else {
            	_displayActivityIndicatorInline(true);
            }
        }
        
		@Override
		protected Void doInBackground(ArrayList<OMReport>... reports) {
			return null;
		}
    }
}
