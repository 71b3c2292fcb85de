package com.dorrivan.android.dasboard.viewer.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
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
import com.dorrivan.android.dasboard.viewer.model.OMMiniReport;
import com.dorrivan.android.dasboard.viewer.model.report.OMReportRow;
import com.dorrivan.android.dasboard.viewer.model.report.OMReportRowItem;
import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.utilities.DateUtilities;

public class OMDataMiniReportAdapter extends BaseAdapter {

    private OMMiniReport mReport;
    /**
     * Adds this many cells to getCount, and getView shows the footer only when it equals 1; set to
     * 0, the last report row would be treated as a normal row and no footer would appear.
     */
    private final static int COPYRIGHT_NOTICE_ON = 1;
    private static final float LEFT_MARGIN = 10.0f; //dp, scaled by display density
    private static final float ROW_HEIGHT = 20.0f;  //dp, scaled by display density

    /**
     * The msg argument is not stored or read. The report is loaded here only when its JSON is null
     * or the empty string, so an already loaded report is not parsed again.
     */
    public OMDataMiniReportAdapter(OMMiniReport report, String msg) {
        this.mReport = report;
        if (this.mReport.getJSON() == null || this.mReport.getJSON().equals("")) {
            this.mReport.loadJSON();
        }
    }

    /**
     * Together with isEnabled, this makes every cell, including the footer, non-clickable and
     * non-selectable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }


    /**
     * Returns 0 when the report has no parsed data, so no footer appears either; otherwise, for
     * example, 5 rows give 6 cells, with the footer at position 5.
     */
    @Override
    public int getCount() {
       // one extra row for the copyright footer
       return (this.mReport.getReport_data() == null) ? 0 : this.mReport.getReport_data().getmReport_rows().size() + (COPYRIGHT_NOTICE_ON);
    }

    /**
     * There are no item objects to return; getView reads rows straight from the report by
     * position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Cell positions map directly to report row indices, and the last position is the footer,
     * which has no row behind it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ViewHolder holder;

        // Only a new cell inflates the layout and looks up its children; a recycled cell gets its
        // holder back from the view tag.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) OMUser.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.om_data_report_cell, null);

            holder = new ViewHolder();
            holder.data_report_name = (TextView) v.findViewById(R.id.data_report_name);
            holder.data_report_date = (TextView) v.findViewById(R.id.data_report_date);
            holder.data_report_message = (TextView) v.findViewById(R.id.data_report_message);
			holder.data_report_graph = (ImageView)v.findViewById(R.id.data_report_graph);
            holder.data_report_row_main = (LinearLayout) v.findViewById(R.id.data_report_row_main);
            holder.copyright_notice = (TextView) v.findViewById(R.id.copyright_notice);
            holder.adobe_logo_sm = (ImageView) v.findViewById(R.id.adobe_logo_sm);

            // Resource id 0 removes any background the layout gave these views, so the stripe
            // colors set later are what shows.
            holder.data_report_name.setBackgroundResource(0);
            holder.data_report_date.setBackgroundResource(0);
            holder.data_report_row_main.setBackgroundResource(0);
			
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }


        // The footer text is set on every cell, even when it is hidden; it is the start string,
        // then the current year, then the end string.
        holder.copyright_notice.setText(OMUser.getContext().getString(R.string.copyright_notice_start) + DateUtilities.getCurrentYear() + OMUser.getContext().getString(R.string.copyright_notice_end));
        if (position == this.getCount() - 1 && COPYRIGHT_NOTICE_ON == 1) {
            v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
            holder.copyright_notice.setVisibility(View.VISIBLE);
            holder.adobe_logo_sm.setVisibility(View.VISIBLE);
            holder.data_report_name.setVisibility(View.GONE);
            holder.data_report_date.setVisibility(View.GONE);
            holder.data_report_message.setVisibility(View.GONE);
            holder.data_report_graph.setVisibility(View.GONE);
            holder.data_report_row_main.setVisibility(View.GONE);
            // A recycled data cell may come back as the footer, so every child's visibility is set
            // in both branches.
            v.setBackgroundResource(R.drawable.clear_btn);
        } else {
            holder.copyright_notice.setVisibility(View.GONE);
            holder.adobe_logo_sm.setVisibility(View.GONE);
            holder.data_report_name.setVisibility(View.GONE);
            holder.data_report_date.setVisibility(View.GONE);
            holder.data_report_message.setVisibility(View.GONE);
            holder.data_report_graph.setVisibility(View.GONE);
            holder.data_report_row_main.setVisibility(View.VISIBLE);


            // A recycled cell still holds the labels of the row it showed before; without this,
            // old and new labels would pile up.
            holder.data_report_row_main.removeAllViews();
            // Safe only for positions below getCount() - 1; the footer position has no row in this
            // list.
            OMReportRow report_row = this.mReport.getReport_data().getmReport_rows().get(position);


            // Even positions get grey and odd get white, for example rows 0, 2, 4 grey.
            // _getRowForItem may then override this with dark grey for header and footer items, so
            // it must run afterwards.
            if (position % 2 == 0) {
                v.setDrawingCacheBackgroundColor(OMUser.getContext().getResources().getColor(R.color.om_list_grey));
                holder.data_report_row_main.setBackgroundResource(R.color.om_list_grey);
            } else {
                v.setDrawingCacheBackgroundColor(OMUser.getContext().getResources().getColor(R.color.om_list_white));
                holder.data_report_row_main.setBackgroundResource(R.color.om_list_white);
            }

            float scale = OMUser.getContext().getResources().getDisplayMetrics().density;
            // Converts dp to pixels, rounding to the nearest value; at density 1.5, 10 dp gives
            // 15.5, truncated to 15 px, and 20 dp gives 30.5, so 30 px high.
            int margin_width = (int) (LEFT_MARGIN * scale + 0.5f);
            int row_item_height = (int) (ROW_HEIGHT * scale + 0.5f);

            // An empty label of margin width that indents every data row before its first item.
            TextView margin_lbl = _marginClassLbl(margin_width, row_item_height);
            holder.data_report_row_main.addView(margin_lbl);
            if (report_row != null) {
                for (OMReportRowItem row_item : report_row.getmReport_row_items()) {
                    // The item width is parsed as dp; non-numeric text makes Float.parseFloat
                    // throw NumberFormatException. The 2.5f adds about two pixels; at density 2.0
                    // a width of "50" gives 102 px.
                    int row_item_width = (int) (Float.parseFloat(row_item.get_width()) * scale + 2.5f);
                    TextView row_item_lbl = _getRowForItem(holder.data_report_row_main, row_item, row_item_width, row_item_height, position);
                    row_item_lbl.setText(row_item.get_value());
                    holder.data_report_row_main.addView(row_item_lbl);
                }
            }

        }
        return v;

    }

    /**
     * Sets paint to black, filled, antialiased, 10 px text and always fake bold; only the
     * alignment depends on the style. The header, body and footer styles align left, and every
     * other style, including unknown ones, aligns right. Returns the same Paint it was given, now
     * changed.
     */
    public Paint _getRowPaintForItem(OMReportRowItem row_item, Paint paint) {
	            paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.FILL);
				paint.setAntiAlias(true);
        paint.setTextSize(10.0f);
        if (row_item.get_style().equals("publishing_reportlet_data_table_header")) {
            paint.setFakeBoldText(true);
            paint.setTextAlign(Paint.Align.LEFT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_header_event_count")) {
            paint.setFakeBoldText(true);
            paint.setTextAlign(Paint.Align.RIGHT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_body")) {
            paint.setFakeBoldText(true);
            paint.setTextAlign(Paint.Align.LEFT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_body_border")) {
            paint.setFakeBoldText(true);
            paint.setTextAlign(Paint.Align.RIGHT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_body_event")) {
            paint.setFakeBoldText(true);
            paint.setTextAlign(Paint.Align.RIGHT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_body_event_border")) {
            paint.setFakeBoldText(true);
            paint.setTextAlign(Paint.Align.RIGHT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_body_event_count")) {
            paint.setFakeBoldText(true);
            paint.setTextAlign(Paint.Align.RIGHT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_body_event_count_border")) {
            paint.setFakeBoldText(true);
            paint.setTextAlign(Paint.Align.RIGHT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_footer")) {
            paint.setFakeBoldText(true);
            paint.setTextAlign(Paint.Align.LEFT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_footer_event_count")) {
            paint.setFakeBoldText(true);
            paint.setTextAlign(Paint.Align.RIGHT);
        } else {
            paint.setFakeBoldText(true);
            paint.setTextAlign(Paint.Align.RIGHT);
        }
        return paint;
    }

    /**
     * Picks the label factory and gravity from the item's style. Header and footer styles also
     * paint the whole row container dark grey, so one such item colors the entire row. Unknown
     * styles become body labels aligned left, so their alignment differs from the right alignment
     * _getRowPaintForItem gives them. A null style makes equals throw NullPointerException.
     */
    public TextView _getRowForItem(View data_report_row_main,OMReportRowItem row_item, int row_item_width,
                                   int row_item_height, int position) {
        TextView row_item_lbl;
        if (row_item.get_style().equals("publishing_reportlet_data_table_header")) {
            data_report_row_main.setBackgroundResource(R.color.om_list_dkgrey);
            row_item_lbl = _headerClassLbl(row_item, row_item_width, row_item_height);
            row_item_lbl.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_header_event_count")) {
            data_report_row_main.setBackgroundResource(R.color.om_list_dkgrey);
            row_item_lbl = _headerClassLbl(row_item, row_item_width, row_item_height);
            row_item_lbl.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_body")) {
            row_item_lbl = _mainClassLbl(row_item, position, row_item_width, row_item_height);
            row_item_lbl.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_body_border")) {
            row_item_lbl = _mainClassLbl(row_item, position, row_item_width, row_item_height);
            row_item_lbl.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_body_event")) {
            row_item_lbl = _mainClassLbl(row_item, position, row_item_width, row_item_height);
            row_item_lbl.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_body_event_border")) {
            row_item_lbl = _mainClassLbl(row_item, position, row_item_width, row_item_height);
            row_item_lbl.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_body_event_count")) {
            row_item_lbl = _mainClassLbl(row_item, position, row_item_width, row_item_height);
            row_item_lbl.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_body_event_count_border")) {
            row_item_lbl = _mainClassLbl(row_item, position, row_item_width, row_item_height);
            row_item_lbl.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_footer")) {
            row_item_lbl = _footerClassLbl(row_item, row_item_width, row_item_height);
            data_report_row_main.setBackgroundResource(R.color.om_list_dkgrey);
            row_item_lbl.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_footer_event")) {
            row_item_lbl = _footerClassLbl(row_item, row_item_width, row_item_height);
            data_report_row_main.setBackgroundResource(R.color.om_list_dkgrey);
            row_item_lbl.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        } else if (row_item.get_style().equals("publishing_reportlet_data_table_footer_event_count")) {
            row_item_lbl = _footerClassLbl(row_item, row_item_width, row_item_height);
            data_report_row_main.setBackgroundResource(R.color.om_list_dkgrey);
            row_item_lbl.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        } else {
            row_item_lbl = _mainClassLbl(row_item, position, row_item_width, row_item_height);
            row_item_lbl.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        return row_item_lbl;
    }

    /**
     * Builds the blank leading spacer, with width and height in pixels and a 1 px margin on every
     * side.
     */
    public TextView _marginClassLbl(int row_item_width, int row_item_height) {
        TextView row_item_lbl = new TextView(OMUser.getContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(row_item_width, row_item_height);
        params.setMargins(1, 1, 1, 1);
        row_item_lbl.setLayoutParams(params);
        return row_item_lbl;
    }

    /**
     * Header labels use black bold text; setTextSize takes scaled pixels, so 8 follows the user's
     * font scale. The row_item argument is not read.
     */
    public TextView _headerClassLbl(OMReportRowItem row_item, int row_item_width, int row_item_height) {

        TextView row_item_lbl = new TextView(OMUser.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(row_item_width, row_item_height);
        params.setMargins(1, 1, 1, 1);
        row_item_lbl.setLayoutParams(params);

        row_item_lbl.setTextColor(Color.BLACK);
        row_item_lbl.setTypeface(Typeface.DEFAULT_BOLD);

        row_item_lbl.setTextSize(8.000f);
        return row_item_lbl;
    }

    /**
     * Body labels are black, not bold, at 8 sp; row_item and position are not read, so striping
     * comes only from the row container's background.
     */
    public TextView _mainClassLbl(OMReportRowItem row_item, int position, int row_item_width, int row_item_height) {
        TextView row_item_lbl = new TextView(OMUser.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(row_item_width, row_item_height);
        params.setMargins(1, 1, 1, 1);
        row_item_lbl.setLayoutParams(params);
        row_item_lbl.setTextColor(Color.BLACK);
        row_item_lbl.setTextSize(8.000f);
        return row_item_lbl;
    }

    /**
     * Footer labels match header labels, black bold 8 sp text, so the two differ only in which
     * style strings lead here.
     */
    public TextView _footerClassLbl(OMReportRowItem row_item, int row_item_width, int row_item_height) {
        TextView row_item_lbl = new TextView(OMUser.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(row_item_width, row_item_height);
        params.setMargins(1, 1, 1, 1);
        row_item_lbl.setLayoutParams(params);
        row_item_lbl.setTextColor(Color.BLACK);
        row_item_lbl.setTypeface(Typeface.DEFAULT_BOLD);

        row_item_lbl.setTextSize(8.000f);
        return row_item_lbl;
    }

    public OMMiniReport getmReport() {
        return mReport;
    }

    /**
     * Replacing the report does not reload its JSON the way the constructor does, so a report
     * passed in here should already be loaded.
     */
    public void setmReport(OMMiniReport mReport) {
        this.mReport = mReport;
    }

    /**
     * Holds child view lookups for one inflated cell and is stored as that cell's tag, so a reused
     * cell skips findViewById.
     */
    public static class ViewHolder {
        public TextView data_report_name;
        public TextView data_report_date;
        public TextView data_report_message;
        public ImageView data_report_graph;
        public ImageView adobe_logo_sm;
        public LinearLayout data_report_row_main;
        public TextView copyright_notice;
    }
	
	/**
	 * An inner class, so it can call the adapter's _getRowPaintForItem and read the margin and
	 * height constants.
	 */
	private class TestReportView extends View
{
	OMReportRow report_row = null;
	public TestReportView(Context context,OMReportRow row)
	{
		super(context);
		report_row = row;
	}
	@Override
	protected void onDraw(Canvas canvas) 
	{
	    super.onDraw(canvas);
		// Same dp-to-pixel rounding as getView, taking density from this view's own context rather
		// than the user context.
		float scale = this.getContext().getResources().getDisplayMetrics().density;
        int margin_width = (int) (LEFT_MARGIN * scale + 0.5f);
        int row_item_height = (int) (ROW_HEIGHT * scale + 0.5f);
		
		int x = margin_width;
        int y = 10;
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		// Drawing with a transparent fill leaves the canvas contents as they were.
		paint.setColor(Color.TRANSPARENT);
		
		canvas.drawPaint(paint);
		
		
		
			if(report_row != null)
        {
            for(OMReportRowItem row_item : report_row.getmReport_row_items())
            {
                int row_item_width = (int) (x * scale + 4.5f);
				
				// The one Paint object is reused for every item, and each call resets its color,
				// size, bold and alignment.
				paint = _getRowPaintForItem(row_item, paint);
				
				canvas.drawText(row_item.get_value(),row_item_width,row_item_height,x,y,paint);
				
				// Moves the next item's x by the raw width number, without density scaling, unlike
				// getView, which scales widths to pixels.
				x += (int) (Float.parseFloat(row_item.get_width()) );
                
			}
		}

	}
}

}
