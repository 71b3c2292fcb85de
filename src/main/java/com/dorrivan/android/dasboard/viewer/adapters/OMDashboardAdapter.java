/*
 * Turns a dashboard JSON object into list rows, one per entry of its "reportlets" array, and hands
 * report downloads to the shared ReportDownloader singleton. The constructor fills three parallel
 * arrays of name, id and rsid, then starts ReportsDLTask, which asks for every report with no view
 * attached. Later, each row drawn by getView is set up through initView and asks for its report
 * again, this time with its own view. Download state lives in the singleton, so saveTasks and
 * restoreTasks only pass a Bundle through to it.
 */
package com.dorrivan.android.dasboard.viewer.adapters;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorrivan.android.dasboard.viewer.OMDashboardListVC;
import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.model.user.ReportDownloader;
import com.dorrivan.android.dasboard.viewer.view.OMDashboardListItemView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OMDashboardAdapter extends BaseAdapter {

    /**
     * The three arrays are indexed by list position and getCount reads only names, so all three
     * must keep the same length; they start empty, so a dashboard whose "reportlets" lookup throws
     * gives an empty list.
     */
    private String[] names = new String[0];
    private String[] ids = new String[0];
    private String[] rsids = new String[0];
    private OMDashboardListVC mParent_activity;

    public OMDashboardAdapter(final int listTextViewResourceId,
                              final JSONObject dashboard_obj,
                              final OMDashboardListVC activity) {
        super();
        mParent_activity = activity;
        try {
            final JSONArray items = dashboard_obj.getJSONArray("reportlets");
            names = new String[items.length()];
            ids = new String[names.length];
            rsids = new String[names.length];

            for (int i = 0; i < items.length(); i++) {
                final JSONObject reportlet_object = items.getJSONObject(i);
                // A missing key becomes an empty string rather than an exception, so one
                // incomplete reportlet does not stop the rest from being read.
                names[i] = reportlet_object.has("name")
                        ? reportlet_object.getString("name")
                        : "";
                ids[i] = reportlet_object.has("id")
                        ? reportlet_object.getString("id")
                        : "";
                rsids[i] = reportlet_object.has("rsid")
                        ? reportlet_object.getString("rsid")
                        : "";
            }
            // This runs only after every entry has been read, starting downloads for all
            // reportlets before any row is drawn.
            new ReportsDLTask(names, ids, rsids).execute();
        } catch (final JSONException e) {
        }
    }

    @Override
    public int getCount() {
        return names.length;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // The cast assumes any recycled view passed back is one this adapter created earlier.
        OMDashboardListItemView vi = (OMDashboardListItemView) convertView;
        ViewHolder holder;

        if (convertView == null) {
            vi = new OMDashboardListItemView(OMUser.getContext(), mParent_activity, this);
            holder = new ViewHolder();
            holder.li_view = vi;
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // The row is set up with its labels first, then the download is aimed at that same view.
        holder.li_view.initView(names[position], ids[position], rsids[position]);

        pullReportToView(holder.li_view, names[position], ids[position], rsids[position]);

        return vi;
    }

    public void pullReportToView(final OMDashboardListItemView db_view,
                                 final JSONObject report) {

        // Unlike the constructor, this overload needs all three keys; if one is missing, getString
        // throws, the trace is printed and no download starts.
        try {
            final String name = report.getString("name");
            final String bookmark_id = report.getString("id");
            final String rsid = report.getString("rsid");
            pullReportToView(db_view, name, bookmark_id, rsid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Download a report through the shared ReportDownloader into the given view,
     * which may be null.
     */
    public void pullReportToView(final OMDashboardListItemView db_view,
                                 final String name, final String bookmark_id, final String rsid) {
        ReportDownloader.getInstance()
                .downloadReportToView(db_view, name, bookmark_id, rsid);
    }

    /**
     * The adapter keeps no download state of its own, so saving and restoring go straight to the
     * singleton.
     */
    public void saveTasks(final Bundle outState) {
        ReportDownloader.getInstance().saveTasks(outState);
    }

    public void restoreTasks(final Bundle savedInstanceState) {
        ReportDownloader.getInstance().restoreTasks(savedInstanceState);
    }

    static public class ViewHolder {
        public OMDashboardListItemView li_view;
    }

    /**
     * The task holds the adapter's own array references, so it reads whatever those arrays hold
     * when it runs.
     */
    class ReportsDLTask extends AsyncTask<Void, Void, Void> {

        private String[] task_names;
        private String[] task_ids;
        private String[] task_rsids;

        public ReportsDLTask(final String[] names_arr, final String[] ids_arr,
                             final String[] rsids_arr) {
            task_names = names_arr;
            task_ids = ids_arr;
            task_rsids = rsids_arr;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // Each call passes a null view, so these downloads are not tied to any row.
            for (int i = 0; i < task_names.length; i++) {
                pullReportToView(null, task_names[i], task_ids[i], task_rsids[i]);
            }
            return null;
        }
    }
}
