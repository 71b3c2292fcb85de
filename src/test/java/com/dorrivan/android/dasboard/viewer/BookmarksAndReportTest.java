/*
 * Checks the bookmarks tab and the report viewer against the demo account: three folders, an empty
 * one answered with an alert, a folder's bookmarks opening a report, and the viewer's rows,
 * colours and refresh. Each test starts after demoTabBar has logged in and idled. Navigation goes
 * through follow, so a screen that was not started shows as null.
 */
package com.dorrivan.android.dasboard.viewer;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrivan.android.dasboard.viewer.utilities.DateUtilities;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;

public class BookmarksAndReportTest extends AppTestBase {
	@Test
	public void bookmarkFoldersListAndOpenTheirBookmarks() throws Exception {
		OMTabBarVC tabBar = demoTabBar();
		showTab(tabBar, R.id.tab_bar_third_tab);
		assertEquals(3, ((ListView) tabBar.getTabHost().getCurrentView().findViewById(R.id.om_list_view)).getCount());
		// The third folder holds no bookmarks, so the tap shows an alert and starts nothing.
		tapRow(tabBar, 2);
		assertEquals("No Bookmarks Available", alertTitle());
		assertNull(follow(tabBar));

		tapRow(tabBar, 0);
		OMBookmarkListVC traffic = follow(tabBar);
		assertEquals("Traffic", text(traffic, R.id.om_header_title));
		assertEquals(3, traffic.getListView().getCount());
		assertEquals(View.GONE, traffic.findViewById(R.id.no_reports).getVisibility());
		// Opening the second bookmark row makes it the current report, whose name is checked
		// below.
		traffic.getListView().performItemClick(null, 1, 1);
		assertNotNull(follow(traffic));
		assertEquals("Blog Visits Today", com.dorrivan.android.dasboard.viewer.model.user.OMUser.getCurrentReport().getName());
	}

	@Test
	public void reportViewerShowsTheWholeReportAndRefreshes() throws Exception {
		OMDataReportVC viewer = openBookmark(demoTabBar(), 0, 0);
		assertEquals("Main Website", text(viewer, R.id.om_header_title));
		ListView list = viewer.findViewById(R.id.data_report_list);
		ListAdapter rows = list.getAdapter();
		assertEquals(3 + 1 + 7 + 1, rows.getCount()); // details, chart, header, days, total, copyright
		View details = rows.getView(0, null, list);
		assertEquals("Page Views, Last 7 Days", ((TextView) details.findViewById(R.id.data_report_name)).getText().toString());
		DateTimeFormatter shown = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);
		// The range covers seven days inclusive, from today minus six through today, each date in
		// MMM d, yyyy form with a US locale.
		assertEquals(LocalDate.now().minusDays(6).format(shown) + " - " + LocalDate.now().format(shown),
				((TextView) details.findViewById(R.id.data_report_date)).getText().toString());
		assertNotNull(((ImageView) rows.getView(1, null, list).findViewById(R.id.data_report_graph)).getDrawable());
		// Details and data rows have white backgrounds, while the header row is light grey.
		assertEquals(0xFFFFFFFF, ((ColorDrawable) details.getBackground()).getColor());
		View header = rows.getView(2, null, list);
		assertEquals(3, ((android.view.ViewGroup) header.findViewById(R.id.data_report_row_main)).getChildCount());
		assertEquals(0xFFEEEEEE, ((ColorDrawable) header.getBackground()).getColor());
		assertEquals(0xFFFFFFFF, ((ColorDrawable) rows.getView(3, null, list).getBackground()).getColor());
		View footer = rows.getView(rows.getCount() - 1, null, list);
		assertEquals("Copyright © " + DateUtilities.getCurrentYear() + ". All rights reserved.",
				((TextView) footer.findViewById(R.id.copyright_notice)).getText().toString());

		shadowActivity(viewer).clickMenuItem(OMDataReportVC.REFRESH);
		idle();
		// The opening fetch is the first call; the refresh must reach the server rather than the
		// cache, which makes two.
		assertEquals(2, callsOf("Report.GetReportJSON"));
	}
}
