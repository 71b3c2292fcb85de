/*
 * Holds one table row as cells kept in the order of its JSON array, one OMReportRowItem per
 * element.
 */
package com.dorrivan.android.dasboard.viewer.model.report;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OMReportRow implements Serializable {


	private static final long serialVersionUID = -6424578190567955435L;
	private ArrayList<OMReportRowItem> mReport_row_items = new ArrayList<OMReportRowItem>();

	/**
	 * Each element must be a JSON object; a bad element throws, which aborts the enclosing
	 * OMReportData parse.
	 */
	public OMReportRow(JSONArray report_row_json) throws JSONException {

		for (int i = 0; i < report_row_json.length(); i++) {
			JSONObject report_row_item_json = report_row_json.getJSONObject(i);
			OMReportRowItem report_row_item = new OMReportRowItem(
					report_row_item_json);
			this.mReport_row_items.add(report_row_item);
		}

	}

	public ArrayList<OMReportRowItem> getmReport_row_items() {
		return mReport_row_items;
	}

	public void setmReport_row_items(ArrayList<OMReportRowItem> mReportRowItems) {
		this.mReport_row_items = mReportRowItems;
	}

}
