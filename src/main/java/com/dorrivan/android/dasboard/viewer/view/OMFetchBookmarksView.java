/*
 * Shows a tab's list of bookmark folder names, fetching them off the UI thread with
 * FetchFoldersTask. Depending on the state it shows a full-screen spinner, an inline spinner, the
 * list, an empty message or an error. A persisted BOOKMARKS_UPDATING_KEY flag is set in
 * onPreExecute and cleared in doInBackground, and it keeps _drawView from starting a second fetch
 * while one runs; the constructor clears it first. The fetch result replaces mFolderNames and the
 * adapter's list through setmFolders, and tapping a row passes its position to the parent
 * OMTabBarVC. refresh makes BookmarkManager refresh before fetching again, and stopTasks cancels
 * the running fetch.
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
import com.dorrivan.android.dasboard.viewer.adapters.OMFoldersAdapter;
import com.dorrivan.android.dasboard.viewer.model.OMException;
import com.dorrivan.android.dasboard.viewer.model.user.BookmarkManager;
import com.dorrivan.android.dasboard.viewer.model.user.PREFSKEYS;
import com.dorrivan.android.dasboard.viewer.model.user.PrefsHelper;

import java.util.ArrayList;

public class OMFetchBookmarksView extends FrameLayout {
	private ProgressBar mProgress_bar;
	private ProgressBar mInline_progress_bar;
	private TextView mNo_data_text;
	private TextView om_header_title;
	private String header_string = "";
	private String no_available_bookmarks = "";
	private String error_pulling_bookmarks = "";
	private ListView mFolders_listview;
	/**
	 * Starts empty and is replaced, not filled, by setmFolders.
	 */
	private ArrayList<String> mFolderNames = new ArrayList<String>();
	private OMFoldersAdapter mFolders_adapter = null;
	private OMTabBarVC mParent_activity = null;
	private FetchFoldersTask mFetchTask = null;

	public OMFetchBookmarksView(Context context, OMTabBarVC parent_Activity) {
		super(context);
		mParent_activity = parent_Activity;
		// The persisted flag stays true after a fetch cut off by the app's end. Clearing it here lets
		// this new view start a fetch in _drawView.
		PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.BOOKMARKS_UPDATING_KEY, false);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.om_list_tab_bar, this);
		// The strings are read before _inflate, which puts header_string into the title view.
		header_string = context.getString(R.string.bookmarks_list_header);
		no_available_bookmarks = context.getString(R.string.no_available_bookmarks);
		error_pulling_bookmarks = context.getString(R.string.error_pulling_bookmarks);
		_inflate();
		_drawView();
	}

	public void _inflate() {
		om_header_title = (TextView)findViewById(R.id.om_header_title);
		om_header_title.setText(header_string);
		mFolders_listview = (ListView)findViewById(R.id.om_list_view);
		mInline_progress_bar = (ProgressBar)findViewById(R.id.om_tab_inline_progress_bar);
		mProgress_bar = (ProgressBar)findViewById(R.id.om_tab_progress_bar);
		mNo_data_text = (TextView)findViewById(R.id.om_tab_no_reports);
		// The adapter gets the same list object as mFolderNames until setmFolders hands it a new
		// one.
		mFolders_adapter = new OMFoldersAdapter(mParent_activity, mParent_activity, mFolderNames);
		mFolders_listview.setAdapter(mFolders_adapter);
	}

	/**
	 * Always uses the inline spinner, so the current list stays visible during the reload. The
	 * updating flag is not checked here.
	 */
	public void refresh() {
		BookmarkManager.getInstance().refreshFolders();
		mFetchTask = new FetchFoldersTask(false);
		mFetchTask.execute();
	}

	/**
	 * From the constructor mFolderNames is still empty, so the first branch is skipped and only
	 * the fetch runs. The full-screen spinner is used only when nothing is cached: with no cached
	 * bookmarks the list is hidden behind the big spinner, while with a cache it stays visible
	 * beside the inline one.
	 */
	public void _drawView() {
		if (mFolderNames.size() != 0) {
			displayBookmarks();
		}
		if (!PrefsHelper.getInstance()._getBoolWithKey(PREFSKEYS.BOOKMARKS_UPDATING_KEY)) {
			boolean noBookmarksCache = !BookmarkManager.getInstance().areBookmarksCached();
			mFetchTask = new FetchFoldersTask(noBookmarksCache);
			mFetchTask.execute();
		}
	}

	/**
	 * The item listener is set only for a non-empty list, so an empty result leaves any earlier
	 * listener in place.
	 */
	public void setmFolders(ArrayList<String> mFolders) {
		this.mFolderNames = mFolders;
		mFolders_adapter.setmFolders(mFolders);
		mFolders_adapter.notifyDataSetChanged();
		if (mFolderNames.size() != 0) {
			mFolders_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					mParent_activity.pushFolder(position);
				}
			});
		}
	}

	private void displayBookmarks() {
		if (mFolderNames.size() != 0) {
			showBookmarks();
		} else {
			showNoBookmarks();
		}
	}

	public void _displayActivityIndicatorInline(boolean busy) {
		if (busy) {
			mInline_progress_bar.setVisibility(View.VISIBLE);
		} else {
			mInline_progress_bar.setVisibility(View.GONE);
		}
	}

	public void _displayActivityIndicator(boolean busy) {
		if (busy) {
			mFolders_listview.setVisibility(View.GONE);
			mProgress_bar.setVisibility(View.VISIBLE);
		} else {
			mFolders_listview.setVisibility(View.VISIBLE);
			mProgress_bar.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets both spinners and the empty text, then passes mFolderNames to the adapter again
	 * before notifying it.
	 */
	public void showBookmarks() {
		_displayActivityIndicator(false);
		_displayActivityIndicatorInline(false);
		mFolders_listview.setVisibility(View.VISIBLE);
		mNo_data_text.setVisibility(View.GONE);
		mInline_progress_bar.setVisibility(View.GONE);
		mProgress_bar.setVisibility(View.GONE);
		mFolders_adapter.setmFolders(mFolderNames);
		mFolders_adapter.notifyDataSetChanged();
	}

	public void showNoBookmarks() {
		_displayActivityIndicator(false);
		_displayActivityIndicatorInline(false);
		mFolders_listview.setVisibility(View.GONE);
		mNo_data_text.setVisibility(View.VISIBLE);
		mNo_data_text.setText(no_available_bookmarks);
	}

	/**
	 * Sets visibility directly instead of through the indicator helpers, so the list stays hidden
	 * behind the error text.
	 */
	public void showPullBookmarksError() {
		mInline_progress_bar.setVisibility(View.GONE);
		mProgress_bar.setVisibility(View.GONE);
		mFolders_listview.setVisibility(View.GONE);
		mNo_data_text.setVisibility(View.VISIBLE);
		mNo_data_text.setText(error_pulling_bookmarks);
	}

	/**
	 * Only the newest task is held, because each refresh or _drawView replaces mFetchTask. After
	 * cancel, the isCancelled check in onPostExecute keeps a late result from changing the views.
	 */
	public void stopTasks() {
		if (mFetchTask != null) {
			mFetchTask.cancel(true);
		}
	}

	/**
	 * When showIndicator is true the full-screen spinner is used, and when false the inline one;
	 * the two are always set to opposite states.
	 */
	private class FetchFoldersTask extends AsyncTask<Void, Void, ArrayList<String>>{
		private final boolean showIndicator;

		public FetchFoldersTask(boolean showIndicator) {
			this.showIndicator = showIndicator;
		}

		@Override
		protected void onPreExecute() {
			_displayActivityIndicator(showIndicator);
			_displayActivityIndicatorInline(!showIndicator);
			PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.BOOKMARKS_UPDATING_KEY, true);
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			// An OMException becomes null, which onPostExecute shows as the error.
			ArrayList<String> folders;
			try {
				folders = BookmarkManager.getInstance().fetchFolderNames();
			} catch (OMException e) {
				folders = null;
			}
			// Cleared here on the background thread for both outcomes, before onPostExecute runs.
			PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.BOOKMARKS_UPDATING_KEY, false);
			return folders;
		}

		protected void onPostExecute(ArrayList<String> folders) {
			if (!isCancelled()) {
				// a null result means the fetch failed
				if (folders == null) {
					showPullBookmarksError();
				} else {
					setmFolders(folders);
					displayBookmarks();
				}
			}
		}
	}
}
