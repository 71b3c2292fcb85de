/*
 * Lists mini reports by name and narrows them with a case-insensitive substring filter. It holds
 * two lists, the full set and the filtered view; getCount, getView and getmMini_reports all read
 * the filtered one. The filter builds its result on a worker thread, and publishResults swaps in
 * the filtered reference and refreshes the list.
 */
package com.dorrivan.android.dasboard.viewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dorrivan.android.dasboard.viewer.R;
import com.dorrivan.android.dasboard.viewer.model.OMMiniReport;

import java.util.ArrayList;

public class OMMiniReportsAdapter extends ArrayAdapter<OMMiniReport> implements Filterable {
	private MiniReportsFilter filter;
	private ArrayList<OMMiniReport> mMini_reports = new ArrayList<OMMiniReport>();
	private ArrayList<OMMiniReport> mFiltered_mini_reports = new ArrayList<OMMiniReport>();
	/**
	 * Static, so all instances share one inflater, replaced by whichever constructor ran last.
	 */
	private static LayoutInflater inflater=null;

	public static class ViewHolder {            
		public TextView text;
	}

	public OMMiniReportsAdapter(Context context, int textViewResourceId, ArrayList<OMMiniReport> items) {
		super(context, textViewResourceId, items);
		mMini_reports = items;
		// Starts unfiltered by sharing the same list object as the full set.
		mFiltered_mini_reports = mMini_reports;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return mFiltered_mini_reports.size();
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {          
		View vi = convertView;
		ViewHolder holder;

		if(convertView == null){
			vi = inflater.inflate(R.layout.om_list_item, null);
			holder = new ViewHolder();
			holder.text = (TextView) vi.findViewById(R.id.list_item_text);
			vi.setTag(holder);                    
		}else{           
			holder = (ViewHolder)vi.getTag();
		}

		holder.text.setText(mFiltered_mini_reports.get(position).getName());

		return vi;
	}

	public ArrayList<OMMiniReport> getmMini_reports() {
		return mFiltered_mini_reports;
	}

	/**
	 * Resets the view to the full list and drops any active filter; the list redraws only after
	 * notifyDataSetChanged.
	 */
	public void setmMini_reports(ArrayList<OMMiniReport> mMini_reports) {
		this.mMini_reports = mMini_reports;
		this.mFiltered_mini_reports = this.mMini_reports;
	}

	public Filter getFilter() {
		if (filter == null)
			filter = new MiniReportsFilter();
		return filter;
	}

	private class MiniReportsFilter extends Filter {
		/**
		 * Filter calls this on the UI thread once performFiltering has finished.
		 */
		protected void publishResults(CharSequence prefix, FilterResults results) {
			mFiltered_mini_reports = (ArrayList<OMMiniReport>) results.values;
			notifyDataSetChanged();
		}

		/**
		 * Lowercases both sides and matches the text anywhere in the name, so "sal" keeps "Q1
		 * Sales". Null or empty input returns the full list object itself, not a copy.
		 */
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			ArrayList<OMMiniReport> filtered = new ArrayList<OMMiniReport>();
			OMMiniReport mini_report;

			if (prefix == null || prefix.toString().length() <= 0) {
				synchronized (mMini_reports) {
					results.values = mMini_reports;
					results.count = mMini_reports.size();
				}
			} else {
				for (int index = 0; index < mMini_reports.size(); index++) {
					mini_report = mMini_reports.get(index);
					String name = mini_report.getName().toLowerCase();
					String lc_prefix = prefix.toString().toLowerCase();
					if (name.contains(lc_prefix))
						filtered.add(mini_report);
				}
				results.values = filtered;
				results.count = filtered.size();
			}
			return results;
		}
	}
}
