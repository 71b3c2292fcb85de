package com.dorrivan.android.dasboard.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.dorrivan.android.dasboard.viewer.adapters.OMMiniReportsAdapter;
import com.dorrivan.android.dasboard.viewer.model.OMMiniReport;
import com.dorrivan.android.dasboard.viewer.model.user.SuiteManager;
import com.dorrivan.android.dasboard.viewer.utilities.DateUtilities;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SiteMetricsTest extends AppTestBase {
	/**
	 * Menu item ids handed to clickMenuItem: the first on the tab bar, the other two on the
	 * mini-report list screen.
	 */
	private static final int TAB_BAR_CHANGE_REPORT = 1;
	private static final int LIST_CHANGE_SUITE = 1;
	private static final int LIST_REFRESH = 2;

	private static int rows(OMTabBarVC tabBar) {
		return ((ListView) tabBar.findViewById(R.id.data_report_list)).getAdapter().getCount();
	}

	/**
	 * Gives the id of the flipper's visible child, so a test can compare it with a page's layout
	 * id.
	 */
	private static int shownPage(OMTabBarVC tabBar) {
		ViewFlipper flipper = tabBar.findViewById(R.id.view_flipper);
		return flipper.getCurrentView().getId();
	}

	@Test
	public void defaultReportShowsGraphNameSuiteDatesAndFlipsToItsData() throws Exception {
		OMTabBarVC tabBar = demoTabBar();
		assertEquals("Page Views - Main Website", text(tabBar, R.id.mini_report_data_graph_name));
		// Six days back through today is seven days inclusive, which matches the seven day rows
		// counted below.
		assertEquals(DateUtilities.formatMiniReportDisplayDateSinceToday(6) + "  -  " + DateUtilities.formatMiniReportDisplayDate(),
				text(tabBar, R.id.mini_report_data_date));
		assertNotNull(((ImageView) tabBar.findViewById(R.id.mini_report_graph_img)).getDrawable());
		// The two info buttons flip the same ViewFlipper between the graph page and the data page.
		tabBar.findViewById(R.id.mini_graph_info_btn).performClick();
		assertEquals(R.id.mini_report_data_view, shownPage(tabBar));
		assertEquals(7 + 2 + 1, rows(tabBar)); // days, header and total, copyright
		tabBar.findViewById(R.id.mini_report_info_btn).performClick();
		assertEquals(R.id.mini_reports_graph_view, shownPage(tabBar));
	}

	@Test
	public void dateRangeChoicesRefetchWithTheirDatesAndGranularity() throws Exception {
		OMTabBarVC tabBar = demoTabBar();
		// The date button flips to the range picker, and a range choice flips back to the graph
		// once the new data has come in.
		tabBar.findViewById(R.id.mini_report_date_btn).performClick();
		assertEquals(R.id.select_date_range_view, shownPage(tabBar));
		tabBar.findViewById(R.id.today_btn).performClick();
		idle();
		assertEquals(R.id.mini_reports_graph_view, shownPage(tabBar));
		assertEquals(DateUtilities.formatMiniReportDisplayDate(), text(tabBar, R.id.mini_report_data_date));
		// Today gives hourly rows, 24 of them, plus the same three extra rows counted above.
		assertEquals(24 + 3, rows(tabBar));

		tabBar.findViewById(R.id.mini_report_date_btn).performClick();
		tabBar.findViewById(R.id.last_month_btn).performClick();
		idle();
		// Last month reaches back 29 days, so 29 + 1 = 30 day rows plus 3 extra rows gives 33.
		assertEquals(DateUtilities.formatMiniReportDisplayDateSinceToday(29) + "  -  " + DateUtilities.formatMiniReportDisplayDate(),
				text(tabBar, R.id.mini_report_data_date));
		assertEquals(30 + 3, rows(tabBar));
		// Three fetches: the default report, then today, then last month.
		assertEquals(3, callsOf("Report.GetMiniReportJSON"));

		tabBar.findViewById(R.id.mini_report_date_btn).performClick();
		tabBar.findViewById(R.id.cancel_btn).performClick();
		assertEquals(R.id.mini_reports_graph_view, shownPage(tabBar));
		// Cancel flips back without a fetch, so the count stays 3.
		assertEquals(3, callsOf("Report.GetMiniReportJSON"));
	}

	@Test
	public void changeReportListsFiltersAndShowsThePick() throws Exception {
		OMTabBarVC tabBar = demoTabBar();
		shadowActivity(tabBar).clickMenuItem(TAB_BAR_CHANGE_REPORT);
		// Robolectric does not pass a finished activity's result back to its caller. The started
		// intent is kept here so the test can hand the result over itself with receiveResult.
		Intent asked = shadowActivity(tabBar).peekNextStartedActivity();
		OMMiniReportsListVC list = follow(tabBar);
		assertEquals(3, list.getListView().getCount());
		shadowActivity(list).clickMenuItem(LIST_REFRESH);
		idle();
		assertEquals(3, callsOf("ReportSuite.GetAvailableMiniReports")); // default report, list, refresh
		((EditText) list.findViewById(R.id.filter_edit_text)).setText("vis");
		// The wait is for the list to shrink, not for a fixed time: "vis" must leave two of the
		// three reports before the first one is picked.
		idleUntil(() -> list.getListView().getCount() == 2);
		list.getListView().performItemClick(null, 0, 0);
		assertTrue(list.isFinishing());
		shadowActivity(tabBar).receiveResult(asked, shadowActivity(list).getResultCode(), shadowActivity(list).getResultIntent());
		idle();
		// The pick reaches the tab bar only through the result passed on above; the graph title
		// then names the picked report.
		assertEquals("Visits - Main Website", text(tabBar, R.id.mini_report_data_graph_name));
	}

	@Test
	public void changeSuitePicksFromTheFilteredList() throws Exception {
		demoTabBar();
		// The list is built directly rather than through the tab bar's menu. demoTabBar still runs
		// first so the app has a signed-in session.
		OMMiniReportsListVC list = Robolectric.buildActivity(OMMiniReportsListVC.class).setup().get();
		shadowActivity(list).clickMenuItem(LIST_CHANGE_SUITE);
		Intent asked = shadowActivity(list).peekNextStartedActivity();
		OMSuiteListVC suites = follow(list);
		assertEquals(3, suites.getListView().getCount());
		((EditText) suites.findViewById(R.id.filter_edit_text)).setText("shop");
		// "shop" must leave exactly one of the three suites. Picking it reloads the report list
		// for that suite, so the first report belongs to demo-shop.
		idleUntil(() -> suites.getListView().getCount() == 1);
		suites.getListView().performItemClick(null, 0, 0);
		shadowActivity(list).receiveResult(asked, shadowActivity(suites).getResultCode(), shadowActivity(suites).getResultIntent());
		idle();
		OMMiniReport first = ((OMMiniReportsAdapter) list.getListAdapter()).getmMini_reports().get(0);
		assertEquals("demo-shop", first.getRsid());
		assertEquals("Revenue", first.getName());
	}

	@Test
	public void aFetchCancelledWhileTheSuitePickerShowsRunsAgainOnReturn() throws Exception {
		demoTabBar();
		// Collecting the tasks into a list that nobody runs leaves the fetch started when the
		// picker opens forever unfinished.
		ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
		ActivityController<OMMiniReportsListVC> list = Robolectric.buildActivity(OMMiniReportsListVC.class).setup();
		shadowActivity(list.get()).clickMenuItem(LIST_CHANGE_SUITE);
		// Pause, save state and stop imitate the picker covering the list.
		list.pause().saveInstanceState(new Bundle()).stop();
		// From here on, tasks run at once, so the fetch started on restart and resume completes
		// during idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		list.restart().resume();
		idle();
		assertEquals(3, list.get().getListView().getCount());
		// Three rows and a hidden progress bar show that the lost fetch was started again rather
		// than left pending.
		assertEquals(View.GONE, list.get().findViewById(R.id.suites_list_progress_bar).getVisibility());
	}

	@Test
	public void changeReportOfflineInANewProcessShowsUnableToConnect() throws Exception {
		demoTabBar();
		// Clearing SuiteManager's static instance by reflection drops whatever it held in memory,
		// as a new process would.
		Field suites = SuiteManager.class.getDeclaredField("instance");
		suites.setAccessible(true);
		suites.set(null, null);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, ConnectivityManager reports no connection, so the list's
		// fetch can't start.
		shadowOf(cm).setActiveNetworkInfo(null);
		OMMiniReportsListVC list = Robolectric.buildActivity(OMMiniReportsListVC.class).setup().get();
		assertTrue(text(list, R.id.om_header_title).startsWith("Unable to connect to server"));
	}

	@Test
	public void refreshRefetchesTheShownReport() throws Exception {
		OMTabBarVC tabBar = demoTabBar();
		shadowActivity(tabBar).clickMenuItem(TAB_BAR_REFRESH);
		idle();
		// Two fetches: the default report plus the one the refresh made.
		assertEquals(2, callsOf("Report.GetMiniReportJSON"));
	}

	@Test
	public void landscapeShowsTheGraphFullScreen() throws Exception {
		OMTabBarVC tabBar = demoTabBar();
		// A changed copy of the current configuration is handed straight to
		// onConfigurationChanged, so the same activity swaps layouts without being recreated.
		Configuration landscape = new Configuration(tabBar.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		tabBar.onConfigurationChanged(landscape);
		assertEquals(android.view.View.VISIBLE, tabBar.findViewById(R.id.landscapeLayout).getVisibility());
		assertEquals(android.view.View.GONE, tabBar.findViewById(R.id.portraitLayout).getVisibility());
		assertEquals("Page Views - Main Website", text(tabBar, R.id.full_screen_graph_title));
		// The full-screen date must match the portrait date text exactly.
		assertEquals(text(tabBar, R.id.mini_report_data_date), text(tabBar, R.id.full_screen_graph_date));
		assertNotNull(((ImageView) tabBar.findViewById(R.id.full_screen_graph)).getDrawable());
	}

	@Test
	public void suitesAndTheMiniReportComeFromTheCacheWithinADay() throws Exception {
		OMTabBarVC tabBar = demoTabBar();
		Robolectric.buildActivity(OMSuiteListVC.class).setup();
		idle();
		// Opening the suite list fetches the suites once.
		assertEquals(1, callsOf("Company.GetReportSuites"));
		OMTabBarVC again = logInAgain(tabBar);
		assertEquals("Page Views - Main Website", text(again, R.id.mini_report_data_graph_name));
		// After the fresh login the same report title shows, with the mini-report fetch count
		// still at the one made by demoTabBar, so the report came from the cache.
		assertEquals(1, callsOf("Report.GetMiniReportJSON"));
	}
}
