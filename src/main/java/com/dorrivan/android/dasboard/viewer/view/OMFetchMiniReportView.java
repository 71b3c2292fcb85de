/*
 * Shows one mini report as a graph page and a data-list page inside a ViewFlipper, plus a
 * date-range page reached from the date button. Construction inflates the layout, caches the child
 * views into static fields, wires the buttons and starts a FetchMiniReportTask. That task loads
 * the selected report off the UI thread, then fills the title, the list, the graph and the parent
 * tab bar. A preferences flag under MINI_REPORTS_UPDATING_KEY marks a fetch in progress: it is set
 * when a task starts and cleared when the task finishes or is stopped, and launchFetchTask starts
 * nothing while it is true. Picking a range stores granularity and report type in preferences,
 * flips back and fetches again.
 */
package com.dorrivan.android.dasboard.viewer.view;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorrivan.android.dasboard.viewer.OMTabBarVC;
import com.dorrivan.android.dasboard.viewer.R;
import com.dorrivan.android.dasboard.viewer.adapters.OMDataMiniReportAdapter;
import com.dorrivan.android.dasboard.viewer.model.OMException;
import com.dorrivan.android.dasboard.viewer.model.OMMiniReport;
import com.dorrivan.android.dasboard.viewer.model.user.MiniReportManager;
import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.model.user.PREFSKEYS;
import com.dorrivan.android.dasboard.viewer.model.user.PrefsHelper;
import com.dorrivan.android.dasboard.viewer.utilities.TrackingHelper;

public class OMFetchMiniReportView extends FrameLayout {
	/**
	 * Localized strings, loaded once in the constructor from the context's resources.
	 */
	private String mini_report_select_date_header = "";
	private String mini_report_granularity_hour = "";
	private String mini_report_granularity_day = "";
	private String error_pulling_mini_report = "";
	
	private OMMiniReport mMini_report = null;
	/**
	 * These view references are static, so every instance shares them and each construction
	 * overwrites them in _inflate; the static returnFromDatePicker relies on them.
	 */
	private static FrameLayout mMini_reports_graph_view;
	private static FrameLayout mMini_reports_data_view;

	private static ViewFlipper view_flipper;
	
	private static ProgressBar mMini_report_view_progress_bar;
	private static ProgressBar mMini_report_data_view_progress_bar;
	private static ProgressBar mMini_inline_progress_bar;
	private static ImageView mMini_report_graph_img;
    private static TextView mMini_report_view_no_mini_report_text;
	private static TextView mMini_report_view_no_mini_graph_text;
	
	private static TextView mMini_report_data_date;
	private static TextView mMini_report_header;
	private static ImageButton mMini_report_date_btn;
	private static ImageButton mInfo_btn;
	private static ImageButton mData_info_btn;
	private static Button mToday_btn;
	private static Button mLast_week_btn;
	private static Button mLast_month_btn;
	private static Button mCancel_btn;
	private static TextView mMini_report_data_graph_name;
	
	private OMDataMiniReportAdapter mReport_adapter;
	private ListView mData_report_list;
	
	// Direction the flipper has to move to leave the date picker again
	private static boolean forward;
	
	/**
	 * The most recent fetch task, kept so stopTasks can cancel it; null until the first launch.
	 */
	private FetchMiniReportTask mFetchTask;
	private OMTabBarVC mParent_activity;
	
	public OMFetchMiniReportView(Context context, OMTabBarVC parent_activity) {
		super(context);
		mParent_activity = parent_activity;
		
		mFetchTask = null;
		mReport_adapter = null;
		mData_report_list = null;
		
		mini_report_select_date_header = context.getString(R.string.mini_report_select_date_header);
		mini_report_granularity_hour = context.getString(R.string.mini_report_granularity_hour);
		mini_report_granularity_day = context.getString(R.string.mini_report_granularity_day);
		error_pulling_mini_report = context.getString(R.string.error_pulling_mini_report);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.om_view_mini_report, this);
		
		_inflate();
		initButtons();
		
        // The updating flag lives in preferences and so outlasts this view; resetting it here
        // stops a value left true earlier from blocking the first fetch. info_btn_on set to true
        // means the graph page's info button is the one offered.
        PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.MINI_REPORTS_UPDATING_KEY, false);
        PrefsHelper.getInstance()._insertBoolWithKey("info_btn_on", true);
		
		// The header reads Loading... until the first fetch ends.
		setTitleToLoading();
		_drawView();
	}
	
	/**
	 * Must run after the layout has been inflated into this view, because findViewById searches
	 * this view's children; initButtons needs these fields already set.
	 */
	public void _inflate() {
		mMini_reports_graph_view = (FrameLayout)findViewById(R.id.mini_reports_graph_view);
		mMini_reports_data_view = (FrameLayout)findViewById(R.id.mini_report_data_view);

		view_flipper = (ViewFlipper)findViewById(R.id.view_flipper);
		
		mMini_report_view_progress_bar = (ProgressBar)findViewById(R.id.mini_report_view_progress_bar);
		mMini_report_data_view_progress_bar = (ProgressBar)findViewById(R.id.mini_report_data_view_progress_bar);
		mMini_inline_progress_bar = (ProgressBar)findViewById(R.id.mini_inline_progress_bar);
		
		mMini_report_graph_img = (ImageView)findViewById(R.id.mini_report_graph_img);
		mMini_report_view_no_mini_report_text = (TextView)findViewById(R.id.mini_report_view_no_mini_report_text);
		mMini_report_view_no_mini_graph_text = (TextView)findViewById(R.id.mini_report_view_no_mini_graph_text);
		
		mMini_report_data_date = (TextView)findViewById(R.id.mini_report_data_date);
		mMini_report_header = (TextView)findViewById(R.id.mini_report_header);
		mMini_report_date_btn = (ImageButton)findViewById(R.id.mini_report_date_btn);
		mInfo_btn = (ImageButton)findViewById(R.id.mini_graph_info_btn);
		mData_info_btn = (ImageButton)findViewById(R.id.mini_report_info_btn);
		mToday_btn = (Button)findViewById(R.id.today_btn);
		mLast_week_btn = (Button)findViewById(R.id.last_week_btn);
		mLast_month_btn = (Button)findViewById(R.id.last_month_btn);
		mCancel_btn = (Button)findViewById(R.id.cancel_btn);
		mMini_report_data_graph_name = (TextView)findViewById(R.id.mini_report_data_graph_name);

		mData_report_list = (ListView)findViewById(R.id.data_report_list);
	}
	
	public void initButtons() {
		// Moves from the graph page to the data page and records the choice in info_btn_on, so
		// setInfoButtons later offers the matching button.
		mInfo_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				TrackingHelper.trackViewData();
				view_flipper.showNext();
				PrefsHelper.getInstance()._insertBoolWithKey("info_btn_on", false);
				mInfo_btn.setVisibility(View.GONE);
				mData_info_btn.setVisibility(View.VISIBLE);
			}
		});
		
		// Reverse of the info button: back to the graph page, with info_btn_on set to true.
		mData_info_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				TrackingHelper.trackViewGraph();
				view_flipper.showPrevious();
				PrefsHelper.getInstance()._insertBoolWithKey("info_btn_on", true);
				mInfo_btn.setVisibility(View.VISIBLE);
				mData_info_btn.setVisibility(View.GONE);
			}
		});
		
		mMini_report_date_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTitleToSelectDateRange();
				// From the graph page the flipper steps back to reach the picker, so leaving it
				// again means stepping forward (forward = true); from the data page the case is
				// mirrored.
				if (view_flipper.getCurrentView() == mMini_reports_graph_view) {
					setDateButtonDirection(true);
					view_flipper.showPrevious();
				} else if (view_flipper.getCurrentView() == mMini_reports_data_view) {
					setDateButtonDirection(false);
					view_flipper.showNext();
				}
			}
		});
	}
	
	public void setTitleToLoading() {
		hideInfoButtons();
		mMini_report_data_date.setVisibility(View.GONE);
		mMini_report_data_graph_name.setVisibility(View.GONE);
		mMini_report_header.setVisibility(View.VISIBLE);
		mMini_report_header.setText("Loading...");
	}
	
	public void setTitleToSelectDateRange() {
		hideInfoButtons();
		mMini_report_data_date.setVisibility(View.GONE);
		mMini_report_data_graph_name.setVisibility(View.GONE);
		mMini_report_header.setVisibility(View.VISIBLE);
		mMini_report_header.setText(mini_report_select_date_header);
	}
	
	public void setTitleToReportName() {
		mMini_report_header.setVisibility(View.GONE);
		mMini_report_data_graph_name.setVisibility(View.VISIBLE);
		// Needs mMini_report set; for example, name Visits and suite Main give "Visits - Main".
		mMini_report_data_graph_name.setText(mMini_report.getName() + " - " + mMini_report.getReportSuite());
		mMini_report_data_date.setVisibility(View.VISIBLE);
		// A single-day range shows one date; otherwise the end date comes first, so start A and
		// end B show "B  -  A".
		if (mMini_report.getStartDate().equals(mMini_report.getEndDate())) {
			mMini_report_data_date.setText(mMini_report.getStartDate());
		} else {
			mMini_report_data_date.setText(mMini_report.getEndDate() + "  -  " + mMini_report.getStartDate());
		}
		mMini_report_date_btn.setVisibility(View.VISIBLE);
		setInfoButtons();
	}
	
	public void hideInfoButtons() {
		mInfo_btn.setVisibility(View.GONE);
		mData_info_btn.setVisibility(View.GONE);
		mMini_report_date_btn.setVisibility(View.GONE);
	}
	
	public void setDateButtonDirection(boolean forward) {
		// This writes the static field, and the listeners below read OMFetchMiniReportView.forward
		// when clicked, so they always see the latest direction.
		this.forward = forward;
		
		// Cancel flips back and restores the title without storing dates or fetching again.
		View.OnClickListener cancel_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnFromDatePicker(OMFetchMiniReportView.forward);
				setTitleToReportName();
			}
		};
		
		// Today uses hour granularity; the last-week and last-month buttons use day granularity.
		View.OnClickListener today_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackingHelper.trackChangeDate("Today");
				setDates(mini_report_granularity_hour, OMUser.MINI_REPORT_TODAY);
				handleDateSelection(OMFetchMiniReportView.forward);
			}
		};
		
		View.OnClickListener last_week_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackingHelper.trackChangeDate("Last 7 Days");
				setDates(mini_report_granularity_day, OMUser.MINI_REPORT_LAST_WEEK);
				handleDateSelection(OMFetchMiniReportView.forward);
			}
		};
		
		View.OnClickListener last_month_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackingHelper.trackChangeDate("Last 30 Days");
				setDates(mini_report_granularity_day, OMUser.MINI_REPORT_LAST_MONTH);
				handleDateSelection(OMFetchMiniReportView.forward);
			}
		};
		
		// These listeners are replaced each time the date button is tapped.
		mToday_btn.setOnClickListener(today_listener);
		mLast_week_btn.setOnClickListener(last_week_listener);
		mLast_month_btn.setOnClickListener(last_month_listener);
		mCancel_btn.setOnClickListener(cancel_listener);
	}
	
	public void handleDateSelection(boolean forward) {
		// The flip uses the static field set by setDateButtonDirection.
		returnFromDatePicker(OMFetchMiniReportView.forward);
		setTitleToReportName();
		// stopTasks must come before refresh because it clears the updating flag; without that,
		// launchFetchTask would skip the new fetch while an older one is still marked as running.
		stopTasks();
		refresh();
	}
	
	public void setDates(String granularity, int report_type) {
		// Only written here; nothing in this file reads these keys back.
		PrefsHelper.getInstance()._insertPrefWithKey(PREFSKEYS.GRANULARITY_KEY, granularity);
		PrefsHelper.getInstance()._insertIntWithKey(PREFSKEYS.MINI_REPORT_TYPE_KEY, report_type);
	}
	
	/**
	 * Static because it touches only static fields.
	 */
	public static void returnFromDatePicker(boolean forward) {
		if (forward) {
			view_flipper.showNext();
		} else {
			view_flipper.showPrevious();
		}
		mMini_report_date_btn.setVisibility(View.VISIBLE);
	}
	
	public void refresh() {
		// The manager is told to refresh the selected report before the task reads it.
		MiniReportManager.getInstance().refreshSelectedMiniReport();
		launchFetchTask();
	}
	
	public void _drawView() {
		launchFetchTask();
	}
	
	public void launchFetchTask() {
		// The flag is set in onPreExecute, which AsyncTask runs on the calling thread inside
		// execute, so a second call right after this one sees true and does nothing.
		if (!PrefsHelper.getInstance()._getBoolWithKey(PREFSKEYS.MINI_REPORTS_UPDATING_KEY)) {
			// false gives the inline spinner rather than the full-page progress bars.
			mFetchTask = new FetchMiniReportTask(false);
			mFetchTask.execute();
		}
	}
	
	public void setMiniReport(OMMiniReport mini_report) {
		// Call only with a non-null report: _initListView skips null, and the adapter may then
		// still be unset.
		mMini_report = mini_report;
		_initListView();
		mReport_adapter.setmReport(mMini_report);
	    mReport_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs one fetch of the selected mini report; only the UI-thread callbacks touch views.
	 */
	private class FetchMiniReportTask extends AsyncTask<Void, Void, OMMiniReport>
    {
        private final boolean showIndicator;
        
        public FetchMiniReportTask(final boolean showIndicator){
            this.showIndicator = showIndicator;
        }
        
        @Override
        protected void onPreExecute() {
            PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.MINI_REPORTS_UPDATING_KEY, true);
            mParent_activity.setStateLoading();
            _displayActivityIndicator(showIndicator);
            _displayActivityIndicatorInline(!showIndicator);
        }
        
        @Override
        protected OMMiniReport doInBackground(Void... none) {        	
        	OMMiniReport mini_report = null;
        	try{
        		// Runs on the worker thread, not the UI thread.
        		mini_report = MiniReportManager.getInstance().getSelectedMiniReport();
        	} catch(OMException e) {
        		// a failed fetch leaves the report null
        	}
            return mini_report;
        }

        @Override
        protected void onPostExecute(OMMiniReport mini_report) {
            // Cleared before the cancel check, so a task that reaches this point never leaves the
            // flag set.
            PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.MINI_REPORTS_UPDATING_KEY, false);
			if (!this.isCancelled()) {
				// A null report means the fetch failed: the error text goes into the header and
				// onto both pages.
				if (mini_report == null) {
					_displayActivityIndicatorInline(false);
					mMini_report_header.setText(error_pulling_mini_report);
					showNoChartView(error_pulling_mini_report);
				} else {
		            setMiniReport(mini_report);
		            displayReport();
				}
				// Reached only when the task was not cancelled.
				mParent_activity.setStateLoadingFinished();
			}
        }
    }
	
	/**
	 * Needs mMini_report set, which setMiniReport does just before this in onPostExecute.
	 */
	private void displayReport() {
		_displayActivityIndicator(false);
		_displayActivityIndicatorInline(false);
		setTitleToReportName();
		// the tab bar's landscape layout shows the same graph, title and date
		mParent_activity.updateGraphTitle(mMini_report_data_graph_name.getText().toString());
		mParent_activity.updateGraphDate(mMini_report_data_date.getText().toString());
		mParent_activity.updateGraphImg(mMini_report.getChart());
		// A cached image wins over a cached message; if neither is cached, the pages keep what
		// _displayActivityIndicator(false) left visible.
		if (mMini_report.isImageCached()) {
			showReportGraph();
		} else if (mMini_report.isMessageCached()) {
			mMini_report_graph_img.setImageDrawable(null);
			showNoChartView(mMini_report.getMessage());
		}
	}
	
	public void showReportGraph() {
		mMini_report_graph_img.setImageDrawable(mMini_report.getChart());
	    // Refreshes the data list along with the graph.
	    mReport_adapter.notifyDataSetChanged();
	}
	
	private void _initListView(){
        if (mMini_report != null){
            if (mData_report_list.getAdapter() == null){
                mReport_adapter = new OMDataMiniReportAdapter(mMini_report, null);
                mData_report_list.setAdapter(mReport_adapter);
            }
            mReport_adapter.setmReport(mMini_report);
        }
    }
	
	/**
	 * Busy hides both info buttons; not busy only hides the spinner and leaves the buttons to
	 * setInfoButtons.
	 */
	public void _displayActivityIndicatorInline(boolean busy) {
    	if (busy) {
			mMini_inline_progress_bar.setVisibility(View.VISIBLE);
			mInfo_btn.setVisibility(View.GONE);
			mData_info_btn.setVisibility(View.GONE);
    	} else {
			mMini_inline_progress_bar.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Busy swaps the title to Loading... and replaces both pages' content with progress bars; not
     * busy shows the graph image and the list again. Both cases hide the no-report texts, so
     * showNoChartView must run after this for a message to stay visible.
     */
    public void _displayActivityIndicator(boolean busy) {
    	if (busy) {
    		setTitleToLoading();
			mMini_report_view_progress_bar.setVisibility(View.VISIBLE);
			mMini_report_data_view_progress_bar.setVisibility(View.VISIBLE);
			mMini_report_graph_img.setVisibility(View.GONE);
			mData_report_list.setVisibility(View.GONE);
			hideInfoButtons();
    	} else {
			mMini_report_view_progress_bar.setVisibility(View.GONE);
			mMini_report_data_view_progress_bar.setVisibility(View.GONE);
			mMini_report_graph_img.setVisibility(View.VISIBLE);
			mData_report_list.setVisibility(View.VISIBLE);
    	}
		mMini_report_view_no_mini_report_text.setVisibility(View.GONE);
		mMini_report_view_no_mini_graph_text.setVisibility(View.GONE);
    }
    
    /**
     * Turns on one of the two info buttons according to info_btn_on and leaves the other one as it
     * was.
     */
    public void setInfoButtons() {
    	if (PrefsHelper.getInstance()._getBoolWithKey("info_btn_on")) {
    		mInfo_btn.setVisibility(View.VISIBLE);
    	} else {
    		mData_info_btn.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * The message goes onto both the graph page and the data page, so it is seen whichever page
     * the flipper shows.
     */
    public void showNoChartView(String msg) {
        mMini_report_graph_img.setVisibility(View.GONE);
		mData_report_list.setVisibility(View.GONE);
        mMini_report_view_no_mini_graph_text.setVisibility(View.VISIBLE);
        mMini_report_view_no_mini_graph_text.setText(msg);
        mMini_report_view_no_mini_report_text.setVisibility(View.VISIBLE);
        mMini_report_view_no_mini_report_text.setText(msg);
    }
	
	/**
	 * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the flag must be cleared
	 * here or every later launchFetchTask would be skipped. cancel(true) also interrupts the
	 * background thread if it is running.
	 */
	public void stopTasks() {
		PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.MINI_REPORTS_UPDATING_KEY, false);
		if(mFetchTask != null) {
			mFetchTask.cancel(true);
		}
	}
}
