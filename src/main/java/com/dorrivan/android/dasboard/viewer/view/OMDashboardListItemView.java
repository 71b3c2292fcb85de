/*
 * Shows one dashboard entry as a list row: a name, a chart image or a message, a progress bar, and
 * select and refresh buttons. initView puts the row into a loading state. setReport later stores
 * the OMReport and shows its cached chart or message, while displayDownloadError shows a
 * no-connection message instead. The select button does nothing while loading; showReport wires it
 * to hand mReport to the parent OMDashboardListVC. refresh asks the report to refresh and asks the
 * adapter to load into this same row again, using the name, id and rsid kept from initView.
 */
package com.dorrivan.android.dasboard.viewer.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrivan.android.dasboard.viewer.OMDashboardListVC;
import com.dorrivan.android.dasboard.viewer.R;
import com.dorrivan.android.dasboard.viewer.adapters.OMDashboardAdapter;
import com.dorrivan.android.dasboard.viewer.model.report.OMReport;
import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.utilities.BitmapDecoder;

public class OMDashboardListItemView extends FrameLayout {
	private ProgressBar mDashboard_inline_progress_bar;
	private ImageView mDashboard_list_graph;
	private TextView mNo_graph_text;
	private String mName;
	private String mId;
	private String mRsid;
	private TextView mDashboard_list_graph_name;
	private Button mDashboard_list_select_btn;
	private Button mDashboard_list_refresh_btn;
	private OMReport mReport;
	private OMDashboardListVC mParent_activity = null;
	private OMDashboardAdapter mAdapter = null;

	public OMDashboardListItemView(Context context, OMDashboardListVC parent_activity, OMDashboardAdapter adapter) {
		super(context);
		mParent_activity = parent_activity;
		mAdapter = adapter;
		_inflate();
	}

	/**
	 * Inflates the row layout into this FrameLayout and caches its child views. Every other method
	 * uses these fields, so this must run first, as the constructor does.
	 */
	public void _inflate() {
		LayoutInflater inflater =
			(LayoutInflater)super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.om_list_item_dashboard, this);
		mDashboard_list_graph_name = (TextView)findViewById(R.id.dashboard_list_graph_name);
		mDashboard_inline_progress_bar = (ProgressBar)findViewById(R.id.dashboard_inline_progress_bar);
		mDashboard_list_graph = (ImageView)findViewById(R.id.dashboard_list_graph);
		mNo_graph_text = (TextView)findViewById(R.id.no_graph_text);
		mDashboard_list_select_btn = (Button)findViewById(R.id.dashboard_list_select_btn);
		mDashboard_list_refresh_btn = (Button)findViewById(R.id.dashboard_list_refresh_btn);
	}

	/**
	 * With a null name or id the call is ignored and the row keeps its previous state. rsid may be
	 * null; it is only passed on to the adapter by refresh.
	 */
	public void initView(String name, String id, String rsid) {
		if (name != null && id != null) {
			mName = name;
			mId = id;
			mRsid = rsid;
			mDashboard_list_graph_name.setText(mName);
			_displayActivityIndicator(true);
			// Clears any chart shown before, so only the loading text is visible until a report
			// arrives.
			mDashboard_list_graph.setImageDrawable(null);
			// Replaces the fixed loading text that _displayActivityIndicator just set with the
			// string resource.
			mNo_graph_text.setText(OMUser.getContext().getString(R.string.loading_header));
		}
	}

	/**
	 * Both branches disable the select button; only showReport wires it again. Busy hides refresh
	 * and shows the spinner and loading text, while not busy swaps them back but leaves the text
	 * as it is.
	 */
	public void _displayActivityIndicator(boolean busy) {
		deactivateDashboardButton();
		if (busy) {
			mDashboard_list_refresh_btn.setVisibility(View.GONE);
			mDashboard_inline_progress_bar.setVisibility(View.VISIBLE);
			mNo_graph_text.setVisibility(View.VISIBLE);
			mNo_graph_text.setText("Loading...");
		} else {
			mDashboard_inline_progress_bar.setVisibility(View.GONE);
			mDashboard_list_refresh_btn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Needs mReport set, because showNoChartView reads the report name.
	 */
	public void displayDownloadError() {
		_displayActivityIndicator(false);
		showNoChartView(OMUser.getContext().getString(R.string.no_connection_graph_text));
	}

	public void setReport(OMReport report) {
		// A null report is ignored, leaving any earlier report and display in place.
		if (report != null) {
			mReport = report;
			showReport();
		}
	}

	public OMReport getReport() {
		return mReport;
	}

	/**
	 * Needs mReport set. If neither images nor a message are cached, the chart and text stay as
	 * they were and only the indicator and buttons change.
	 */
	public void showReport() {
		_displayActivityIndicator(false);
		if (mReport.areImagesCached()) {
			mDashboard_list_graph.setVisibility(View.VISIBLE);
			mDashboard_list_graph.setImageDrawable(new BitmapDrawable(BitmapDecoder.decodeByteArr(mReport.getChart())));
			mNo_graph_text.setVisibility(View.GONE);
		} else if (mReport.isMessageCached()) {
			mDashboard_list_graph.setVisibility(View.GONE);
			mNo_graph_text.setVisibility(View.VISIBLE);
			String message = mReport.getMessage();
			if (mReport.isJSONCached()) {
				message += "\n\n" + OMUser.getContext().getString(R.string.click_for_data_text);
			}
			// The check runs after the optional click-for-data suffix, so it only matches when no
			// JSON is cached. A message equal to the error text then gains the check-connection
			// hint, while the same message with JSON cached gets only the click hint.
			if (message.equals(OMUser.getContext().getString(R.string.error_report_text))) {
				message += "\n\n" + OMUser.getContext().getString(R.string.check_internet_connection_text);
			}
			mNo_graph_text.setText(message);
		}
		activateDashboardButton();
		activateRefreshButton();
	}

	public void showNoChartView(String msg) {
		mDashboard_list_graph.setVisibility(View.GONE);
		mNo_graph_text.setVisibility(View.VISIBLE);
		mDashboard_list_graph_name.setText(mReport.getName());
		mNo_graph_text.setText(msg);
	}

	/**
	 * Shows the spinner in place of the refresh button without calling _displayActivityIndicator,
	 * so the select button stays wired during the reload.
	 */
	private void refresh() {
		mReport.refresh();
		mDashboard_inline_progress_bar.setVisibility(View.VISIBLE);
		mDashboard_list_refresh_btn.setVisibility(View.GONE);
		mAdapter.pullReportToView(this, mName, mId, mRsid);
	}

	private void activateRefreshButton() {
		mDashboard_list_refresh_btn.setTag(mReport);
		// The listener calls refresh on click; the tag holds the report but is not read here.
		mDashboard_list_refresh_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		});
	}

	private void activateDashboardButton() {
		mDashboard_list_select_btn.setTag(mReport);
		// The listener reads the mReport field at click time, not the tag, so a later setReport
		// changes which report is pushed.
		mDashboard_list_select_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pushReport(mReport);
			}
		});
	}

	/**
	 * Replaces the listener with an empty one, so clicks on the select button do nothing.
	 */
	private void deactivateDashboardButton() {
		mDashboard_list_select_btn.setTag(mReport);
		mDashboard_list_select_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
	}

	private void pushReport(OMReport report) {
		mParent_activity.showReport(report);
	}

	public String getmName() {
		return mName;
	}

	public String getmId() {
		return mId;
	}
}
