/*
 * Checks the dashboards tab and a dashboard's reportlet list against the demo account. It covers
 * listing, opening, failed and deleted states and refreshing. It also covers how ReportDownloader
 * behaves when tasks are held back, joined or cancelled by a rotation. Several tests swap the
 * AsyncTask executor for a list that only collects tasks, so downloads stay pending until they are
 * run by hand, or are never run. Request counts rely on freshInstall having purged the report
 * cache.
 */
package com.dorrivan.android.dasboard.viewer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrivan.android.dasboard.viewer.adapters.OMDashboardAdapter;
import com.dorrivan.android.dasboard.viewer.model.user.ReportDownloader;
import com.dorrivan.android.dasboard.viewer.view.OMDashboardListItemView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class DashboardsTest extends AppTestBase {
	/**
	 * Dashboards are on the second tab; the tapped row starts OMDashboardListVC, which is built
	 * and returned.
	 */
	private OMDashboardListVC openDashboard(OMTabBarVC tabBar, int position) throws Exception {
		showTab(tabBar, R.id.tab_bar_second_tab);
		tapRow(tabBar, position);
		return follow(tabBar);
	}

	/** The row view that the list asks its adapter for at the given position. */
	private static OMDashboardListItemView row(OMDashboardListVC dashboard, int position) {
		// Asks the adapter directly instead of relying on layout, then idles so that the row's
		// download result is delivered to it.
		ListView list = dashboard.getListView();
		OMDashboardListItemView row = (OMDashboardListItemView) list.getAdapter().getView(position, null, list);
		idle();
		return row;
	}

	@Test
	public void dashboardsListAndOpenTheirReportlets() throws Exception {
		OMTabBarVC tabBar = demoTabBar();
		showTab(tabBar, R.id.tab_bar_second_tab);
		ListView dashboards = tabBar.getTabHost().getCurrentView().findViewById(R.id.om_list_view);
		assertEquals(3, dashboards.getCount());
		// The third dashboard has no reportlets, so an alert appears and nothing starts.
		tapRow(tabBar, 2);
		assertEquals("No Dashboards Available", alertTitle());
		assertNull(follow(tabBar));

		OMDashboardListVC dashboard = openDashboard(tabBar, 0);
		assertEquals("Executive Overview", text(dashboard, R.id.om_header_title));
		assertEquals(3, dashboard.getListView().getCount());
		assertEquals(View.GONE, dashboard.findViewById(R.id.no_reports).getVisibility());
		OMDashboardListItemView chart = row(dashboard, 0);
		assertEquals("Page Views, Last 7 Days", ((TextView) chart.findViewById(R.id.dashboard_list_graph_name)).getText().toString());
		assertNotNull(((ImageView) chart.findViewById(R.id.dashboard_list_graph)).getDrawable());
		// The third reportlet's report cannot be delivered, so its row shows the unavailable text
		// instead of a chart.
		OMDashboardListItemView failed = row(dashboard, 2);
		assertEquals("This report is no longer available.", ((TextView) failed.findViewById(R.id.no_graph_text)).getText().toString());

		long before = callsOf("Report.GetReportJSON");
		// The refresh button fetches again even though the report is already held, making exactly
		// one more request.
		chart.findViewById(R.id.dashboard_list_refresh_btn).performClick();
		idle();
		assertEquals(before + 1, callsOf("Report.GetReportJSON"));
		chart.findViewById(R.id.dashboard_list_select_btn).performClick();
		OMDataReportVC viewer = follow(dashboard);
		assertEquals("Main Website", text(viewer, R.id.om_header_title));
	}

	@Test
	public void aDashboardTheManagerDoesNotHoldShowsAsDeleted() throws Exception {
		OMTabBarVC tabBar = demoTabBar();
		// Index 99 is beyond the demo dashboards, so the list shows the deleted message and no
		// rows.
		Intent intent = new Intent(tabBar, OMDashboardListVC.class).putExtra("dashboardIdx", 99);
		OMDashboardListVC dashboard = Robolectric.buildActivity(OMDashboardListVC.class, intent).setup().get();
		assertEquals("This dashboard has been deleted in SiteCatalyst.", text(dashboard, R.id.no_reports));
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.no_reports).getVisibility());
		assertEquals(0, dashboard.getListView().getCount());
	}

	@Test
	public void moreReportletsThanTheDownloaderRunsAtOnceAllGetTheirReport() throws Exception {
		OMDashboardListVC everything = openDashboard(demoTabBar(), 1);
		// Opening alone fetches all six reportlets; reading the rows afterwards adds no request,
		// since the reports are already held.
		assertEquals(6, callsOf("Report.GetReportJSON"));
		for (int i = 0; i < 6; i++) {
			assertNotNull(row(everything, i).getReport());
		}
		assertEquals(6, callsOf("Report.GetReportJSON"));
	}

	@Test
	public void downloadsCancelledByARotationRunAgainInTheRecreatedList() throws Exception {
		OMTabBarVC tabBar = demoTabBar();
		showTab(tabBar, R.id.tab_bar_second_tab);
		// Background tasks are only collected and never run, so the first list's downloads stay
		// pending until the rotation cancels them.
		ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
		tapRow(tabBar, 0);
		Intent open = shadowActivity(tabBar).getNextStartedActivity();
		ActivityController<OMDashboardListVC> dashboard = Robolectric.buildActivity(OMDashboardListVC.class, open).setup();
		row(dashboard.get(), 0);
		// Tasks run at once again, so the recreated list downloads afresh. Three calls in total
		// means that none of the held tasks reached the server.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		dashboard.recreate();
		idle();
		assertEquals(3, callsOf("Report.GetReportJSON"));
		assertNotNull(row(dashboard.get(), 0).getReport());
	}

	@Test
	public void aSecondRequestForTheSameReportJoinsTheRunningOne() throws Exception {
		OMDashboardListVC dashboard = openDashboard(demoTabBar(), 0);
		OMDashboardAdapter adapter = (OMDashboardAdapter) dashboard.getListAdapter();
		List<Runnable> running = new ArrayList<Runnable>();
		// Tasks are only collected, so the test decides when the single download runs.
		ShadowPausedAsyncTask.overrideExecutor(running::add);
		// The opening filled the cache; purging it makes the two requests below go to the network.
		ReportDownloader.getInstance().purgeCache();
		OMDashboardListItemView first = new OMDashboardListItemView(dashboard, dashboard, adapter);
		OMDashboardListItemView second = new OMDashboardListItemView(dashboard, dashboard, adapter);
		long before = callsOf("Report.GetReportJSON");
		for (OMDashboardListItemView view : new OMDashboardListItemView[] { first, second }) {
			view.initView("Unique Visitors, Last 14 Days", "105", "demo-main");
			ReportDownloader.getInstance().downloadReportToView(view, "Unique Visitors, Last 14 Days", "105", "demo-main");
		}
		// The second request for the same name, id and suite joins the running task instead of
		// queueing another.
		assertEquals(1, running.size());
		running.get(0).run();
		idle();
		assertEquals(before + 1, callsOf("Report.GetReportJSON"));
		// The result goes to the view that asked last; the first view gets nothing.
		assertNotNull(second.getReport());
		assertNull(first.getReport());
	}

	@Test
	public void dashboardRowsStayAlignedWhenAReportletLacksAKey() throws Exception {
		OMDashboardListVC dashboard = openDashboard(demoTabBar(), 0);
		// The first reportlet has no name and the second has no rsid; each row must still show its
		// own id and name.
		JSONObject json = new JSONObject("{\"name\":\"Mixed\",\"reportlets\":[{\"id\":\"101\",\"rsid\":\"demo-main\"},"
				+ "{\"name\":\"Shop Revenue\",\"id\":\"102\"}]}");
		ListAdapter adapter = new OMDashboardAdapter(R.layout.om_list_item_dashboard, json, dashboard);
		idle();
		assertEquals(2, adapter.getCount());
		OMDashboardListItemView unnamed = (OMDashboardListItemView) adapter.getView(0, null, dashboard.getListView());
		OMDashboardListItemView noSuite = (OMDashboardListItemView) adapter.getView(1, null, dashboard.getListView());
		idle();
		// A missing name becomes an empty string, and a missing rsid still lets the report load.
		assertEquals("", unnamed.getmName());
		assertEquals("101", unnamed.getmId());
		assertEquals("Shop Revenue", noSuite.getmName());
		assertEquals("102", noSuite.getmId());
		assertNotNull(noSuite.getReport());
	}
}
