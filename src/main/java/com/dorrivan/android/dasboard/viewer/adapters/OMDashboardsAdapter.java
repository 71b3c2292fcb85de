/*
 * Feeds an array of dashboard names to a list, one om_list_item row each, with its text in
 * list_item_text. ArrayAdapter is built with no data of its own, so getCount and getItem read the
 * held array directly.
 */
package com.dorrivan.android.dasboard.viewer.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dorrivan.android.dasboard.viewer.OMTabBarVC;
import com.dorrivan.android.dasboard.viewer.R;

/**
 * Lists dashboard names in om_list_item rows. The array passed in is kept, not copied.
 */
public class OMDashboardsAdapter extends ArrayAdapter<String> {
	private String[] mDashboards;

	public OMDashboardsAdapter(Context context, OMTabBarVC parent_activity, String[] dashboards) {
		super(context, R.layout.om_list_item, R.id.list_item_text);
		mDashboards = dashboards;
	}

	public int getCount() {
		return mDashboards.length;
	}

	public String getItem(int position) {
		return mDashboards[position];
	}

	/**
	 * Swaps the array without notifying observers, so the caller notifies the adapter for the list
	 * to redraw.
	 */
	public void setDashboards(String[] dashboards) {
		mDashboards = dashboards;
	}
}
