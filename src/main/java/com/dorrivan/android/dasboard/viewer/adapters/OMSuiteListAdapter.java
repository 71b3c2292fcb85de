/*
 * Shows suites by name in a list that a case-insensitive substring search can narrow. The adapter
 * keeps the complete suite list plus a filtered view, and getCount, getView and getSuites read
 * only the filtered view. SuiteFilter computes matches off the UI thread, then publishResults
 * replaces the filtered view and asks the list to refresh.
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
import com.dorrivan.android.dasboard.viewer.model.OMSuite;

import java.util.ArrayList;

public class OMSuiteListAdapter extends ArrayAdapter<OMSuite> implements Filterable{
	private SuiteFilter filter;
	private ArrayList<OMSuite> mSuites = new ArrayList<OMSuite>();
	private ArrayList<OMSuite> mFilteredSuites = new ArrayList<OMSuite>();
	/**
	 * Shared by every instance because it is static; each constructor call replaces it.
	 */
	private static LayoutInflater inflater = null;
	
	public static class ViewHolder {            
		public TextView text;
    }

    public OMSuiteListAdapter(Context context, int textViewResourceId, ArrayList<OMSuite> items) {
            super(context, textViewResourceId, items);
            mSuites = items;
            // Both fields point at one list until a filter publishes a narrowed copy.
            mFilteredSuites = mSuites;
            inflater = LayoutInflater.from(context);
    }

    public int getCount() {
            return mFilteredSuites.size();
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
            
            holder.text.setText(mFilteredSuites.get(position).getName());
            
            return vi;
    }

	public ArrayList<OMSuite> getSuites() {
		return mFilteredSuites;
	}

	/**
	 * Replaces the data and shows it unfiltered, discarding any filter result. Nothing redraws
	 * until notifyDataSetChanged is called.
	 */
	public void setSuites(ArrayList<OMSuite> mSuites) {
		this.mSuites = mSuites;
		this.mFilteredSuites = this.mSuites;
	}
	
	public Filter getFilter() {
        if (filter == null)
            filter = new SuiteFilter();
        return filter;
    }
	
	private class SuiteFilter extends Filter {
		/**
		 * Filter runs this on the UI thread after the background performFiltering step.
		 */
		protected void publishResults(CharSequence prefix, FilterResults results) {
			mFilteredSuites = (ArrayList<OMSuite>) results.values;
			notifyDataSetChanged();
		}
	
		/**
		 * Each suite name is lowercased and tested for the lowercased text at any position; "ops"
		 * would match "DevOps Suite". Null or empty text yields the full list object itself, so
		 * the view returns to unfiltered.
		 */
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			ArrayList<OMSuite> filtered = new ArrayList<OMSuite>();
			OMSuite suite;
	
			if (prefix == null || prefix.toString().length() <= 0) {
				synchronized (mSuites) {
					results.values = mSuites;
					results.count = mSuites.size();
				}
			} else {
				for (int index = 0; index < mSuites.size(); index++) {
					suite = mSuites.get(index);
					String name = suite.getName().toLowerCase();
					String lc_prefix = prefix.toString().toLowerCase();
					if (name.contains(lc_prefix))
						filtered.add(suite);
				}
				results.values = filtered;
				results.count = filtered.size();
			}
			return results;
		}
	}
}
