/*
 * Checks model rules below the screens: the password hash and which API version each call uses. It
 * also covers the mini-report cache and its one-day expiry, the report cache flags and file round
 * trip, and the order of report rows. The cache tests call OMUser.getInstance first so that OMUser
 * exists before anything is cached.
 */
package com.dorrivan.android.dasboard.viewer;

import static org.junit.Assert.*;

import com.dorrivan.android.dasboard.viewer.model.OMMiniReport;
import com.dorrivan.android.dasboard.viewer.model.report.OMReport;
import com.dorrivan.android.dasboard.viewer.model.report.OMReportData;
import com.dorrivan.android.dasboard.viewer.model.report.OMReportRow;
import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.model.user.PrefsHelper;
import com.dorrivan.android.dasboard.viewer.utilities.MySQLPasswordHash;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ModelRulesTest extends AppTestBase {
	@Test
	public void passwordHashIsTheMd5OfMySqlsOldPasswordFunction() throws Exception {
		// MariaDB's documentation: OLD_PASSWORD('MariaDB42!') = 0732aa4d6a3a72a8
		byte[] md5 = MessageDigest.getInstance("MD5").digest("0732aa4d6a3a72a8".getBytes("UTF-8"));
		// The expected value is built with the same MD5-to-hex steps as SimpleMD5, applied to the
		// old-password hash text.
		String expected = String.format("%032x", new BigInteger(1, md5));
		assertEquals(expected, MySQLPasswordHash.EncryptPassword("MariaDB42!"));
		// spaces and tabs do not count
		assertEquals(expected, MySQLPasswordHash.EncryptPassword("Maria DB42!\t"));
	}

	@Test
	public void endpointVersionIsRewrittenOnlyForSc15Companies() throws Exception {
		OMTabBarVC tabBar = demoTabBar();
		List<String> calls = api.calls();
		// The first two calls use 1.2 because the version is not known yet; once GetVersionAccess
		// answers for the demo company, every later call uses 1.3.
		assertEquals("1.2 Company.GetReportSuites", calls.get(0));
		assertEquals("1.2 Company.GetVersionAccess", calls.get(1));
		assertTrue(calls.subList(2, calls.size()).stream().allMatch(call -> call.startsWith("1.3 ")));

		shadowActivity(tabBar).clickMenuItem(TAB_BAR_LOGOUT);
		int before = api.calls().size();
		logIn(launch(), "classic", "analyst", "classic1", false);
		idle();
		// Requiring more than two calls ensures that calls beyond the first two are checked; the
		// classic company stays on 1.2 throughout.
		assertTrue(api.calls().size() > before + 2);
		assertTrue(api.calls().subList(before, api.calls().size()).stream().allMatch(call -> call.startsWith("1.2 ")));
	}

	@Test
	public void miniReportCacheKeepsItsMetadataAndExpiresAfterADay() {
		OMUser.getInstance(RuntimeEnvironment.getApplication());
		OMMiniReport report = new OMMiniReport("Visits", "13", "Main Website", "demo-main", "");
		report.setStartDate("Dec 16, 2026");
		// Dates are stored as given; the cache does not check that the start comes before the end.
		report.setEndDate("Dec 10, 2026");
		report.cache();
		assertFalse(report.hasCacheExpired());

		// Built with an empty key, it loads the metadata that cache() stored.
		OMMiniReport loaded = new OMMiniReport("");
		assertEquals("13", loaded.getOid());
		assertEquals("Visits", loaded.getName());
		assertEquals("demo-main", loaded.getRsid());
		assertEquals("Main Website", loaded.getReportSuite());
		assertEquals("Dec 16, 2026", loaded.getStartDate());
		assertEquals("Dec 10, 2026", loaded.getEndDate());

		// The load time is set to one day (86400000 ms) plus one second ago, just past the expiry.
		PrefsHelper.getInstance()._insertLongWithKey(OMMiniReport.PREFS_LOADTIME_KEY, System.currentTimeMillis() - 86400000L - 1000);
		assertTrue(loaded.hasCacheExpired());
		report.cache();
		// refresh() marks the cache expired even right after cache().
		report.refresh();
		assertTrue(loaded.hasCacheExpired());
	}

	private static List<String> values(OMReportData data) {
		List<String> values = new ArrayList<String>();
		for (OMReportRow row : data.getmReport_rows()) {
			values.add(row.getmReport_row_items().get(0).get_value());
		}
		return values;
	}

	@Test
	public void reportCacheFlagsFollowWhatItHoldsAndItsFileRoundTrips() throws Exception {
		OMUser.getInstance(RuntimeEnvironment.getApplication());
		OMReport report = new OMReport("301");
		report.setName("Orders");
		report.setImage(new byte[] { 1, 2, 3 });
		report.initReport_data(new JSONObject("{\"content\":" + section("a") + "}"));
		// The flags follow what cache() has written, not what the object holds, so they are all
		// false before the first cache().
		assertFalse(OMReport.isReportCached("301"));
		report.cache();
		assertTrue(OMReport.areReportImagesCached("301"));
		assertTrue(OMReport.isReportJSONCached("301"));
		// No message was set, so only the images and the JSON count as cached.
		assertFalse(OMReport.isReportMessageCached("301"));
		assertFalse(OMReport.hasReportCacheExpired("301"));

		OMReport loaded = OMReport.loadCache("301");
		assertEquals("Orders", loaded.getName());
		assertArrayEquals(new byte[] { 1, 2, 3 }, loaded.getChart());
		// Four rows: the header, two main rows and the footer.
		assertEquals(4, loaded.getReport_data().getmReport_rows().size());
		loaded.refresh();
		// refresh() expires the cache without removing it; purgeCache removes it, so loadCache
		// then returns null.
		assertTrue(OMReport.hasReportCacheExpired("301"));
		loaded.purgeCache();
		assertFalse(OMReport.isReportCached("301"));
		assertNull(OMReport.loadCache("301"));
	}

	/** A section whose keys come in the order footer, main, header. */
	private static String section(String name) {
		return "{\"footer\":[[{\"content\":{\"value\":\"" + name + "-total\"}}]],"
				+ "\"main\":[[{\"content\":{\"value\":\"" + name + "-1\"}}],[{\"content\":{\"value\":\"" + name + "-2\"}}]],"
				+ "\"header\":[[{\"content\":{\"value\":\"" + name + "-head\"}}]]}";
	}

	@Test
	public void reportDataListsHeaderThenMainThenFooterSectionBySection() throws Exception {
		OMReportData single = new OMReportData("{\"content\":" + section("a") + "}");
		// Rows come header, main, footer whatever the JSON key order; an array of sections is read
		// one section after another.
		assertEquals(List.of("a-head", "a-1", "a-2", "a-total"), values(single));
		OMReportData sections = new OMReportData("{\"content\":[" + section("a") + "," + section("b") + "]}");
		assertEquals(List.of("a-head", "a-1", "a-2", "a-total", "b-head", "b-1", "b-2", "b-total"), values(sections));
	}
}
