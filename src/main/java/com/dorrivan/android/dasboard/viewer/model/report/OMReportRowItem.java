/*
 * Reads one table cell from JSON into width, value and style strings, each starting empty and
 * never set to null through the setters.
 */
package com.dorrivan.android.dasboard.viewer.model.report;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OMReportRowItem implements Serializable {
	private static final long serialVersionUID = -4610391941102996523L;
	public static final String WIDTH_KEY = "width";
	public static final String CONTENT_KEY = "content";
	public static final String VALUE_KEY = "value";
	public static final String ALIGN_KEY = "align";
	public static final String STYLE_KEY = "cls";
	public static final String PERCENT_KEY = "percent";

	private String mWidth = "";
	private String mValue = "";
	private String mAlign = "";
	private String mStyle = "";

	/**
	 * Width defaults to "0" when absent; value comes from content.value only when content is an
	 * object and value is not itself an object, otherwise it stays empty; style is read from the
	 * cls key.
	 */
	public OMReportRowItem(JSONObject report_row_item_json) throws JSONException {

		if (report_row_item_json.has(WIDTH_KEY)) {
			String width = report_row_item_json.getString(WIDTH_KEY);
			this.set_width(width);

		} else {
			this.set_width("0");
		}

		if (report_row_item_json.has(CONTENT_KEY) && report_row_item_json.get(CONTENT_KEY) instanceof JSONObject){
			JSONObject content_object = report_row_item_json.
					getJSONObject(CONTENT_KEY);
			if ((content_object.has(VALUE_KEY) && !(content_object.get(
					VALUE_KEY) instanceof JSONObject))){
				String value = content_object.getString(VALUE_KEY);
				this.set_value(value);
			}
		}

		if (report_row_item_json.has(STYLE_KEY)) {
			String style = report_row_item_json.getString(STYLE_KEY);
			this.set_style(style);
		}

	}


	public String get_width() {
		return mWidth;
	}

	/**
	 * A null width maps to "0", matching the constructor's default for a missing width key.
	 */
	public void set_width(String width) {
		mWidth = (width == null) ? "0" : width;
	}

	public String get_value() {
		return mValue;
	}

	public void set_value(String value) {
		// A null value is ignored, so the field keeps its earlier value.
		if (value != null)
			mValue = value;
	}

	public String get_align() {
		return mAlign;
	}

	public void set_align(String align) {
		if (align != null)
			mAlign = align;
	}

	public String get_style() {
		return mStyle;
	}

	public void set_style(String style) {
		if (style != null)
			mStyle = style;
	}

}
