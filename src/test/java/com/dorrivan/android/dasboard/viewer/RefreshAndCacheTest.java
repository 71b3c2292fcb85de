/*
 * Checks two things. A refresh re-requests only the data of the tab that is showing. Dashboard,
 * bookmark-folder and report responses are reused across a fresh login until their stored load
 * times are pushed two days back, after which each is requested again. Call counts come from
 * callsOf, which the test treats as a running total for the session.
 */
package com.dorrivan.android.dasboard.viewer;

import static org.junit.Assert.*;

import com.dorrivan.android.dasboard.viewer.model.user.PrefsHelper;

import org.junit.Test;

public class RefreshAndCacheTest extends AppTestBase {
	/**
	 * The order here fixes the order of every expected array below: index i of browse's result
	 * counts CALLS[i].
	 */
	private static final String[] CALLS = { "User.GetDashboardsAPI", "User.GetBookmarkFolders", "Report.GetReportJSON" };

	@Test
	public void refreshRefetchesTheShownTab() throws Exception {
		OMTabBarVC tabBar = demoTabBar();
		showTab(tabBar, R.id.tab_bar_second_tab);
		shadowActivity(tabBar).clickMenuItem(TAB_BAR_REFRESH);
		idle();
		// Two dashboard calls: the one made before the refresh plus the one the refresh on the
		// second tab triggered.
		assertEquals(2, callsOf("User.GetDashboardsAPI"));
		showTab(tabBar, R.id.tab_bar_third_tab);
		shadowActivity(tabBar).clickMenuItem(TAB_BAR_REFRESH);
		idle();
		assertEquals(2, callsOf("User.GetBookmarkFolders"));
		// Dashboards stay at 2 after the refresh on the third tab, so that refresh reached only
		// the folders it shows.
		assertEquals(2, callsOf("User.GetDashboardsAPI"));
	}

	/** Opens both tabs and the first folder's first bookmark; returns how many of CALLS it made. */
	private long[] browse(OMTabBarVC tabBar) throws Exception {
		// Each entry starts as the negated running count and has the later count added at the end,
		// so it holds only the calls browse itself caused. For example, a count of 1 before and 2
		// after gives -1 + 2 = 1.
		long[] made = new long[CALLS.length];
		for (int i = 0; i < CALLS.length; i++) {
			made[i] = -callsOf(CALLS[i]);
		}
		showTab(tabBar, R.id.tab_bar_second_tab);
		openBookmark(tabBar, 0, 0);
		for (int i = 0; i < CALLS.length; i++) {
			made[i] += callsOf(CALLS[i]);
		}
		return made;
	}

	@Test
	public void dashboardsFoldersAndReportsComeFromTheCacheWithinADay() throws Exception {
		OMTabBarVC tabBar = demoTabBar();
		assertArrayEquals(new long[] { 1, 1, 1 }, browse(tabBar));
		tabBar = logInAgain(tabBar);
		// The second login within the same session finds every response already cached, so
		// browsing makes none of the three calls.
		assertArrayEquals(new long[] { 0, 0, 0 }, browse(tabBar));
		// 2 * 86400000 ms is two days. Writing that time under the three load-time keys makes the
		// cached copies look stale, so the third browse fetches each of them once again.
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		PrefsHelper.getInstance()._insertLongWithKey("DASHBOARD_JSON_LOADTIME_KEY", twoDaysAgo);
		PrefsHelper.getInstance()._insertLongWithKey("BOOKMARK_JSON_LOADTIME_KEY", twoDaysAgo);
		PrefsHelper.getInstance()._insertLongWithKey("LOADTIME101", twoDaysAgo);
		tabBar = logInAgain(tabBar);
		assertArrayEquals(new long[] { 1, 1, 1 }, browse(tabBar));
	}
}
