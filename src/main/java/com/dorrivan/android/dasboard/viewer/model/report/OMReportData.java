/*
 * Flattens a report's table JSON into one ordered list of OMReportRow. The content value may be an
 * array of sections or a single section object; each section adds its header, main and footer rows
 * in that order. A missing content key throws JSONException out of either constructor, while a
 * content of any other type leaves the list empty.
 */
package com.dorrivan.android.dasboard.viewer.model.report;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OMReportData implements Serializable {

	private static final long serialVersionUID = 5575056019638890066L;
	private ArrayList<OMReportRow> mReport_rows = new ArrayList<OMReportRow>();

	public OMReportData(String json_string) throws JSONException {
		JSONObject json_object = new JSONObject(json_string);
		pullFromJSONObject(json_object);
	}

	public OMReportData(JSONObject json_object) throws JSONException {

		pullFromJSONObject(json_object);

	}


	/**
	 * Example: content holding two sections yields section 0's header, main and footer rows, then
	 * section 1's header, main and footer rows, all appended to the same list.
	 */
	private void pullFromJSONObject(JSONObject json_obj) throws JSONException {

		if (json_obj.get("content") instanceof JSONArray) {
			JSONArray sections_array = json_obj.getJSONArray("content");
			for (int i = 0; i < sections_array.length(); i++) {
				JSONObject section_dictionary = sections_array
						.getJSONObject(i);

				this.mReport_rows
						.addAll(_createArrayFromReportJSONObject(
								section_dictionary, "header"));
				this.mReport_rows
						.addAll(_createArrayFromReportJSONObject(
								section_dictionary, "main"));
				this.mReport_rows
						.addAll(_createArrayFromReportJSONObject(
								section_dictionary, "footer"));

			}
		} else {
			if (json_obj.get("content") instanceof JSONObject) {
				JSONObject section_dictionary = json_obj
						.getJSONObject("content");
				this.mReport_rows
						.addAll(_createArrayFromReportJSONObject(
								section_dictionary, "header"));
				this.mReport_rows
						.addAll(_createArrayFromReportJSONObject(
								section_dictionary, "main"));
				this.mReport_rows
						.addAll(_createArrayFromReportJSONObject(
								section_dictionary, "footer"));
			}

		}
	}

	/**
	 * A missing key or a non-array value gives an empty list; each element must itself be an
	 * array, or getJSONArray throws and the whole parse fails.
	 */
	private ArrayList<OMReportRow> _createArrayFromReportJSONObject(
			JSONObject json_object, String array_key) throws JSONException {

		ArrayList<OMReportRow> rows_array = new ArrayList<OMReportRow>();
		if (json_object.has(array_key)
				&& json_object.get(array_key) instanceof JSONArray) {
			JSONArray content_array = json_object.getJSONArray(array_key);
			for (int i = 0; i < content_array.length(); i++) {
				JSONArray row_array = content_array.getJSONArray(i);
				OMReportRow report_row = new OMReportRow(row_array);
				rows_array.add(report_row);
			}
			return rows_array;
		} else {
			return rows_array;
		}

	}

	public ArrayList<OMReportRow> getmReport_rows() {
		return mReport_rows;
	}

	public void setmReport_rows(ArrayList<OMReportRow> mReportRows) {
		this.mReport_rows = mReportRows;
	}

}
