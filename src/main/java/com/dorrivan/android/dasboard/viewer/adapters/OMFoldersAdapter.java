/*
 * Feeds a list of bookmark folder names to a list, one om_list_item row each, with its text in
 * list_item_text. Count and items come from the held ArrayList rather than ArrayAdapter's own
 * empty storage. Later changes to that list show once the adapter is notified.
 */
package com.dorrivan.android.dasboard.viewer.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dorrivan.android.dasboard.viewer.OMTabBarVC;
import com.dorrivan.android.dasboard.viewer.R;

import java.util.ArrayList;

/**
 * Lists bookmark folder names in om_list_item rows. The list passed in is kept, not copied.
 */
public class OMFoldersAdapter extends ArrayAdapter<String> {
	private ArrayList<String> mFolders;

	public OMFoldersAdapter(Context context, OMTabBarVC parent_activity, ArrayList<String> folders) {
		super(context, R.layout.om_list_item, R.id.list_item_text);
		mFolders = folders;
	}

	public int getCount() {
		return mFolders.size();
	}

	public String getItem(int position) {
		return mFolders.get(position);
	}

	public void setmFolders(ArrayList<String> folders) {
		mFolders = folders;
	}
}
