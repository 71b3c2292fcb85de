package com.dorrivan.android.dasboard.viewer.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrivan.android.dasboard.viewer.R;
import com.dorrivan.android.dasboard.viewer.model.report.OMReport;
import com.dorrivan.android.dasboard.viewer.model.report.OMReportRow;
import com.dorrivan.android.dasboard.viewer.model.report.OMReportRowItem;
import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.utilities.BitmapDecoder;
import com.dorrivan.android.dasboard.viewer.utilities.DateUtilities;

public class OMDataReportAdapter extends BaseAdapter {
	/**
	 * The report being shown. getCount and getView read it on every call, so it must be non-null
	 * before the list asks for cells; setmReport swaps it.
	 */
	private OMReport mReport = null;
	private static final int REPORT_DETAILS_ON = 1;
	private static final int REPORT_IMAGE_ON = 1;
	private static final int COPYRIGHT_NOTICE_ON = 1;
	/**
	 * Sizes in dp; getView multiplies them by display density and rounds them to pixels.
	 */
	private final float ROW_HEIGHT = 20f;
	private final float LEFT_MARGIN = 10f;
	
	
	public int getCount() {
		int number_items = 0;
		
		if(mReport.getReport_data() == null)
			number_items = 2+REPORT_DETAILS_ON;
		else
			number_items = (mReport.getReport_data().getmReport_rows().size()+REPORT_DETAILS_ON+REPORT_IMAGE_ON+COPYRIGHT_NOTICE_ON);
		return number_items;
	}

	/**
	 * Caches the child views of one inflated cell in its tag, so recycled cells skip the
	 * findViewById lookups.
	 */
	public static class ViewHolder {            
        public TextView data_report_name;
        public TextView data_report_date;
        public TextView data_report_message;
        public TextView copyright_notice;
        public ImageView data_report_graph;
        public ImageView adobe_logo_sm;
        public LinearLayout data_report_row_main;
    }

	public OMDataReportAdapter(OMReport report, String name){
		mReport = report;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returning false from both makes every cell non-selectable and non-clickable.
	 */
	public boolean areAllItemsEnabled(){
		return false;
	}

	public boolean isEnabled(int position){
		return false;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        ViewHolder holder;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater)OMUser.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.om_data_report_cell, null);
			
			holder = new ViewHolder();
			holder.data_report_name = (TextView) v.findViewById(R.id.data_report_name);
			holder.data_report_date = (TextView) v.findViewById(R.id.data_report_date);
			holder.data_report_message = (TextView) v.findViewById(R.id.data_report_message);
			holder.data_report_graph = (ImageView) v.findViewById(R.id.data_report_graph);
			holder.data_report_row_main = (LinearLayout) v.findViewById(R.id.data_report_row_main);
			holder.copyright_notice = (TextView) v.findViewById(R.id.copyright_notice);
			holder.adobe_logo_sm = (ImageView) v.findViewById(R.id.adobe_logo_sm);
			v.setTag(holder);
        }else{
            holder = (ViewHolder)v.getTag();
        }

		// Rebuilt on each bind from the current year, placed between two string resources; it is
		// visible only in the last cell.
		holder.copyright_notice.setText(OMUser.getContext().getString(R.string.copyright_notice_start) + DateUtilities.getCurrentYear() + OMUser.getContext().getString(R.string.copyright_notice_end));
		
		if(position == (getCount()-1)){
			v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
			v.setBackgroundColor(Color.TRANSPARENT);
			holder.copyright_notice.setVisibility(View.VISIBLE);
			holder.adobe_logo_sm.setVisibility(View.VISIBLE);
			holder.data_report_name.setVisibility(View.GONE);
			holder.data_report_date.setVisibility(View.GONE);
			holder.data_report_message.setVisibility(View.GONE);
			holder.data_report_graph.setVisibility(View.GONE);
			holder.data_report_row_main.setVisibility(View.GONE);
			holder.data_report_row_main.setBackgroundResource(R.drawable.clear_btn);
		} else{
			setVisibleViews(position, holder);
			// Clears backgrounds a recycled cell may carry, including the dark grey that a header
			// or footer item puts on the row container.
			holder.data_report_name.setBackgroundResource(R.color.om_list_text_white);
			holder.data_report_date.setBackgroundResource(R.color.om_list_text_white);
			holder.data_report_row_main.setBackgroundResource(R.color.om_list_text_white);
			// Recycled cells still hold the labels of the row they last showed; without this,
			// labels would pile up across binds.
			holder.data_report_row_main.removeAllViews();
			if(position == 0){
				int white = OMUser.getContext().getResources().getColor(R.color.om_list_white);
				v.setDrawingCacheBackgroundColor(white);
				v.setBackgroundColor(white);
				holder.data_report_name.setText(mReport.getName());
				// A single date shows when the end is null or equal to the start; otherwise the
				// text is "start - end". With no start date, the date text is not set here.
				if(mReport.getStartDate() != null)
					if(mReport.getStartDate().equals(mReport.getEndDate()) || (mReport.getEndDate() == null))
						holder.data_report_date.setText(mReport.getStartDate());
					else
						holder.data_report_date.setText(mReport.getStartDate() + " - " + mReport.getEndDate());
			} else if(position == 1){
				if(mReport.getChart() != null){ //display a graph image
					holder.data_report_message.setVisibility(View.GONE);
					holder.data_report_graph.setVisibility(View.VISIBLE);
					// The chart bytes are decoded into a new bitmap each time position 1 is bound.
					holder.data_report_graph.setImageDrawable(new BitmapDrawable(BitmapDecoder.decodeByteArr(mReport.getChart())));
					holder.data_report_graph.setBackgroundColor(Color.WHITE);
				} else if(mReport.getMessage() != null){
					holder.data_report_message.setVisibility(View.VISIBLE);
					String message = mReport.getMessage();
					// An empty message becomes the no-image text. A message equal to the error
					// text gets a blank line and the connection hint appended.
					if(mReport.getMessage().equals(""))
						message = OMUser.getContext().getString(R.string.no_image_report_text);
					if(message.equals(OMUser.getContext().getString(R.string.error_report_text)))
						message = message + "\n\n" + OMUser.getContext().getString(R.string.check_internet_connection_text);
					holder.data_report_message.setText(message);
					holder.data_report_graph.setVisibility(View.GONE);
				}
			} else{
				holder.data_report_message.setVisibility(View.GONE);
				OMReportRow report_row = mReport.getReport_data().getmReport_rows().get(position-2);
				// Even positions get grey and odd positions white, so the first table row
				// (position 2) is grey. A header or footer item can then override the container
				// colour in _getRowForItem.
				if(position%2 == 0){
					int grey = OMUser.getContext().getResources().getColor(R.color.om_list_grey);
					v.setDrawingCacheBackgroundColor(grey);
					v.setBackgroundColor(grey);
					holder.data_report_row_main.setBackgroundResource(R.color.om_list_grey);
				}else{
					int white = OMUser.getContext().getResources().getColor(R.color.om_list_white);
					v.setDrawingCacheBackgroundColor(white);
					v.setBackgroundColor(white);
					holder.data_report_row_main.setBackgroundResource(R.color.om_list_white);
				}

				float scale = OMUser.getContext().getResources().getDisplayMetrics().density;
				// Rounded to the nearest pixel: at density 1.5, margin 10 gives 15.5 and then 15,
				// and height 20 gives 30.5 and then 30.
				int margin_width = (int)(LEFT_MARGIN*scale + 0.5f);
				int row_item_height = (int)(ROW_HEIGHT*scale + 0.5f);
				
				//Add an empty label at the front of each row
				TextView margin_lbl = _marginClassLbl(margin_width, row_item_height);
				holder.data_report_row_main.addView(margin_lbl);
				
				// A null row leaves only the margin label in the container.
				if(report_row != null){
					for(OMReportRowItem row_item : report_row.getmReport_row_items()){
						// The width string must parse as a float, or NumberFormatException leaves
						// getView. The extra 2.5 adds two pixels beyond rounding: width "40" at
						// density 1.5 gives 62.5 and then 62.
						int row_item_width = (int)(Float.parseFloat(row_item.get_width())*scale + 2.5f);
						TextView row_item_lbl = _getRowForItem(holder.data_report_row_main, row_item, row_item_width, row_item_height, position);
						row_item_lbl.setText(row_item.get_value());
						holder.data_report_row_main.addView(row_item_lbl);
					}
				}
			}
		}
		return v;
	}
	
	/**
	 * Picks the label builder and alignment from the item's exact style string. Header and footer
	 * styles also paint the whole row container dark grey, replacing the parity colour getView set
	 * just before. Among the listed styles, those containing "event" are right-aligned and the
	 * others left-aligned. The caller sets the text and adds the label.
	 */
	public TextView _getRowForItem(View data_report_row_main, OMReportRowItem row_item, int row_item_width, int row_item_height, int position){
		TextView row_item_lbl;
		
		if(row_item.get_style().equals("publishing_reportlet_data_table_header")){
			data_report_row_main.setBackgroundResource(R.color.om_list_dkgrey);
			row_item_lbl = _headerClassLbl(row_item, row_item_width, row_item_height);
			row_item_lbl.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		} else if(row_item.get_style().equals("publishing_reportlet_data_table_header_event_count")){
			data_report_row_main.setBackgroundResource(R.color.om_list_dkgrey);
			row_item_lbl = _headerClassLbl(row_item, row_item_width, row_item_height);
			row_item_lbl.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		} else if(row_item.get_style().equals("publishing_reportlet_data_table_body")){
			row_item_lbl = _mainClassLbl(row_item, position, row_item_width, row_item_height);
			row_item_lbl.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		} else if(row_item.get_style().equals("publishing_reportlet_data_table_body_border")){
			row_item_lbl = _mainClassLbl(row_item, position, row_item_width, row_item_height);
			row_item_lbl.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		} else if(row_item.get_style().equals("publishing_reportlet_data_table_body_event")){
			row_item_lbl = _mainClassLbl(row_item, position, row_item_width, row_item_height);
			row_item_lbl.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		} else if(row_item.get_style().equals("publishing_reportlet_data_table_body_event_border")){
			row_item_lbl = _mainClassLbl(row_item, position, row_item_width, row_item_height);
			row_item_lbl.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		} else if(row_item.get_style().equals("publishing_reportlet_data_table_body_event_count")){
			row_item_lbl = _mainClassLbl(row_item, position, row_item_width, row_item_height);
			row_item_lbl.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		} else if(row_item.get_style().equals("publishing_reportlet_data_table_body_event_count_border")){
			row_item_lbl = _mainClassLbl(row_item, position, row_item_width, row_item_height);
			row_item_lbl.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}else if(row_item.get_style().equals("publishing_reportlet_data_table_footer")){
			row_item_lbl = _footerClassLbl(row_item, row_item_width, row_item_height);
			data_report_row_main.setBackgroundResource(R.color.om_list_dkgrey);
			row_item_lbl.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		} else if(row_item.get_style().equals("publishing_reportlet_data_table_footer_event")){
			row_item_lbl = _footerClassLbl(row_item, row_item_width, row_item_height);
			data_report_row_main.setBackgroundResource(R.color.om_list_dkgrey);
			row_item_lbl.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		} else if(row_item.get_style().equals("publishing_reportlet_data_table_footer_event_count")){
			row_item_lbl = _footerClassLbl(row_item, row_item_width, row_item_height);
			data_report_row_main.setBackgroundResource(R.color.om_list_dkgrey);
			row_item_lbl.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}else{ //Unknown style: fall back to a plain label that still shows the data
			row_item_lbl = _mainClassLbl(row_item, position, row_item_width, row_item_height);
			row_item_lbl.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
		return row_item_lbl;
	}
	
	/**
	 * Empty spacer label that gives each table row a fixed left inset.
	 */
	public TextView _marginClassLbl(int row_item_width, int row_item_height){
		TextView textview;
		
		textview = new TextView(OMUser.getContext());
		// FrameLayout parameters with a one-pixel margin on every side. Every builder repeats this
		// setup, so all labels in a row share the height passed in.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(row_item_width, row_item_height);
		params.setMargins(1, 1, 1, 1);
		textview.setLayoutParams(params);
		return textview;
	}
	
	/**
	 * Header labels are bold black at text size 8, the same look _footerClassLbl produces.
	 */
	public TextView _headerClassLbl(OMReportRowItem row_item, int row_item_width, int row_item_height){
		TextView textview;
		
		textview = new TextView(OMUser.getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(row_item_width, row_item_height);
		params.setMargins(1, 1, 1, 1);
		textview.setLayoutParams(params);
		
		textview.setTextColor(Color.BLACK);
		textview.setTypeface(Typeface.DEFAULT_BOLD);
		textview.setTextSize(8);
		
		return textview;
	}
	
	/**
	 * Body labels are black at text size 8 in regular weight.
	 */
	public TextView _mainClassLbl(OMReportRowItem row_item, int position, int row_item_width, int row_item_height){
		TextView textview;
		
		textview = new TextView(OMUser.getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(row_item_width, row_item_height);
		params.setMargins(1, 1, 1, 1);
		textview.setLayoutParams(params);
		textview.setTextColor(Color.BLACK);
		textview.setTextSize(8);
		
		return textview;
	}
	
	public TextView _footerClassLbl(OMReportRowItem row_item, int row_item_width, int row_item_height){
		TextView textview;
		
		textview = new TextView(OMUser.getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(row_item_width, row_item_height);
		params.setMargins(1, 1, 1, 1);
		textview.setLayoutParams(params);
		
		textview.setTextColor(Color.BLACK);
		textview.setTypeface(Typeface.DEFAULT_BOLD);
		textview.setTextSize(8);
		return textview;
	}
	
	public void setVisibleViews(int position, ViewHolder holder){
		holder.copyright_notice.setVisibility(View.GONE);
		holder.adobe_logo_sm.setVisibility(View.GONE);
		holder.data_report_message.setVisibility(View.GONE);

		switch(position){
		case 0:
			holder.data_report_date.setVisibility(View.VISIBLE);
			holder.data_report_name.setVisibility(View.VISIBLE);
			holder.data_report_graph.setVisibility(View.GONE);
			holder.data_report_row_main.setVisibility(View.VISIBLE);
			break;
		case 1:
			holder.data_report_date.setVisibility(View.GONE);
			holder.data_report_name.setVisibility(View.GONE);
			holder.data_report_graph.setVisibility(View.VISIBLE);
			holder.data_report_row_main.setVisibility(View.GONE);
			break;
		default:
			holder.data_report_date.setVisibility(View.GONE);
			holder.data_report_name.setVisibility(View.GONE);
			holder.data_report_graph.setVisibility(View.GONE);
			holder.data_report_row_main.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	public OMReport getmReport() {
		return mReport;
	}

	/**
	 * The cells already shown change only when the adapter is next asked to redraw; nothing here
	 * triggers that.
	 */
	public void setmReport(OMReport mReport) {
		this.mReport = mReport;
	}
}
