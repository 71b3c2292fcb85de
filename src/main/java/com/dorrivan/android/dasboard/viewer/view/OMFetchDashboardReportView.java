/*
 * A dashboard list row built on OMFetchReportView that inflates om_list_item_dashboard itself.
 * Each override calls the superclass method first and then sets this row's chart image, message
 * text, inline progress bar and its select and refresh buttons. Both indicator methods disable the
 * two buttons, and only showReport wires them again, so clicks do nothing while a load is shown.
 * The select button hands the report stored in its tag to the parent OMDashboardListVC, and the
 * refresh button calls refresh.
 */
package com.dorrivan.android.dasboard.viewer.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrivan.android.dasboard.viewer.OMDashboardListVC;
import com.dorrivan.android.dasboard.viewer.R;
import com.dorrivan.android.dasboard.viewer.model.report.OMReport;
import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.utilities.BitmapDecoder;

public class OMFetchDashboardReportView extends OMFetchReportView {

	private ProgressBar mDashboard_inline_progress_bar;
	private ImageView mDashboard_list_graph;
	private TextView mNo_graph_text;
	private TextView mDashboard_list_graph_name;
	private Button mDashboard_list_select_btn;
	private Button mDashboard_list_refresh_btn;
	private OMDashboardListVC mParentActivity;
	private String mBookmark_name;

	/**
	 * mBookmark_name is assigned only after super(...) returns, so if the superclass constructor
	 * calls the overridden _inflate, that call sees a null name.
	 */
	public OMFetchDashboardReportView(Context context, String bookmark_id, String name, OMDashboardListVC parent_activity) {
		super(context, bookmark_id, name);
		mParentActivity = parent_activity;
		mBookmark_name = name;
	}

	/**
	 * Sets the name after super.setupView, so it replaces whatever name text was shown before.
	 */
	public void setupView(Context context, String bookmark_id, String bookmark_name) {
		super.setupView(context, bookmark_id);
		mBookmark_name = bookmark_name;
		mDashboard_list_graph_name.setText(mBookmark_name);
	}

	@Override
	public void _initUIComponents() {
		super._initUIComponents();
		mDashboard_list_graph_name.setText("");
	}

	@Override
	public void refresh() {
		super.refresh();
	}

	@Override
	public void _inflate() {
		LayoutInflater inflater =
			(LayoutInflater)OMUser.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.om_list_item_dashboard, this);
		mDashboard_list_graph_name = (TextView)findViewById(R.id.dashboard_list_graph_name);
		mDashboard_list_graph_name.setText(mBookmark_name);
		mDashboard_inline_progress_bar = (ProgressBar)findViewById(R.id.dashboard_inline_progress_bar);
		mDashboard_list_graph = (ImageView)findViewById(R.id.dashboard_list_graph);
		mNo_graph_text = (TextView)findViewById(R.id.no_graph_text);
		mDashboard_list_select_btn = (Button)findViewById(R.id.dashboard_list_select_btn);
		mDashboard_list_refresh_btn = (Button)findViewById(R.id.dashboard_list_refresh_btn);
	}

	@Override
	public void _displayActivityIndicatorInline(boolean busy) {
		super._displayActivityIndicator(busy);
		deactivateRefreshButton();
		deactivateDashboardButton();
		if (busy) {
			mDashboard_inline_progress_bar.setVisibility(View.VISIBLE);
			mDashboard_list_refresh_btn.setVisibility(View.GONE);
		} else {
			mDashboard_inline_progress_bar.setVisibility(View.GONE);
			mDashboard_list_refresh_btn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void _displayActivityIndicator(boolean busy) {
		super._displayActivityIndicator(busy);
		deactivateRefreshButton();
		deactivateDashboardButton();
		// Busy hides the chart and the inline spinner and shows a fixed loading text. Not busy
		// shows the chart and refresh button even before any chart is decoded, until showReport or
		// showNoChartView sets the final state.
		if (busy) {
			mDashboard_list_graph.setVisibility(View.GONE);
			mDashboard_list_refresh_btn.setVisibility(View.GONE);
			mDashboard_inline_progress_bar.setVisibility(View.GONE);
			mNo_graph_text.setVisibility(View.VISIBLE);
			mNo_graph_text.setText("Loading...");
		} else {
			mDashboard_list_graph.setVisibility(View.VISIBLE);
			mDashboard_list_refresh_btn.setVisibility(View.VISIBLE);
			mDashboard_inline_progress_bar.setVisibility(View.GONE);
			mNo_graph_text.setVisibility(View.GONE);
		}
	}

	@Override
	public void showReport() {
		super.showReport();
		mDashboard_inline_progress_bar.setVisibility(View.GONE);
		mDashboard_list_refresh_btn.setVisibility(View.VISIBLE);
		mDashboard_list_graph_name.setText(super.getmReport().getName());
		if (super.getmReport().areImagesCached()) {
			mDashboard_list_graph.setVisibility(View.VISIBLE);
			mDashboard_list_graph.setImageDrawable(new BitmapDrawable(BitmapDecoder.decodeByteArr(super.getmReport().getChart())));
			mNo_graph_text.setVisibility(View.GONE);
		} else if (super.getmReport().isMessageCached()) {
			mDashboard_list_graph.setVisibility(View.GONE);
			mNo_graph_text.setVisibility(View.VISIBLE);
			String message = super.getmReport().getMessage();
			if (super.getmReport().isJSONCached()) {
				message += OMUser.getContext().getString(R.string.click_for_data_text);
			}
			mNo_graph_text.setText(message);
		}
		activateDashboardButton();
		activateRefreshButton();
	}

	private void activateRefreshButton() {
		mDashboard_list_refresh_btn.setTag(super.getmReport());
		mDashboard_list_refresh_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		});
	}

	private void activateDashboardButton() {
		mDashboard_list_select_btn.setTag(super.getmReport());
		mDashboard_list_select_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The report is read from the tag at click time, so it is the one stored when
				// showReport last ran.
				OMReport report = (OMReport)v.getTag();
				showReport(report);
			}
		});
	}

	/**
	 * The empty listeners keep the buttons clickable but make clicks do nothing.
	 */
	private void deactivateRefreshButton() {
		mDashboard_list_refresh_btn.setTag(super.getmReport());
		mDashboard_list_refresh_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
	}

	private void deactivateDashboardButton() {
		mDashboard_list_select_btn.setTag(super.getmReport());
		mDashboard_list_select_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
	}

	/**
	 * Unlike the public showReport() it redraws nothing; it only passes the report to the parent
	 * activity.
	 */
	private void showReport(OMReport report) {
		mParentActivity.showReport(report);
	}

	@Override
	public void showNoChartView(String msg) {
		super.showNoChartView(msg);
		mDashboard_list_graph.setVisibility(View.GONE);
		mNo_graph_text.setVisibility(View.VISIBLE);
		mDashboard_list_graph_name.setText(super.getmReport().getName());
		mNo_graph_text.setText(msg);
	}
}
