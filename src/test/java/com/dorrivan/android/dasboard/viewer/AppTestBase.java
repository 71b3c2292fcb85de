/*
 * Shared harness for the app's Robolectric tests. Every test gets reset singletons, synchronous
 * background tasks and a freshly started WebApiStandIn whose domain the app is pointed at. Helpers
 * drive screens the way a user would. Navigation pops the intent an activity started and builds
 * that activity, so each intent is followed only once. A helper that triggers main-looper work
 * idles the looper before the caller reads the result.
 */
package com.dorrivan.android.dasboard.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.dorrivan.android.dasboard.viewer.model.user.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.WebApiStandIn;

/**
 * Starts each test on a fresh install: the app's singletons, which outlive a test in Robolectric's
 * sandbox, are dropped, and background tasks run in place so that a test reads their results
 * after idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** The tab bar's menu item ids, private to OMTabBarVC. */
	protected static final int TAB_BAR_REFRESH = 2;
	protected static final int TAB_BAR_LOGOUT = 3;

	/**
	 * Started anew before each test, so its call log holds only that test's requests.
	 */
	protected WebApiStandIn api;

	@Before
	public void freshInstall() throws Exception {
		// Each listed class keeps its singleton in a static field named instance; setting it to
		// null makes the next getInstance build fresh state. A class without that field makes
		// setup throw NoSuchFieldException.
		for (Class<?> c : new Class<?>[] { OMUser.class, PrefsHelper.class, AuthHelper.class, NetworkManager.class,
				AuthenticationManager.class, SuiteManager.class, MiniReportManager.class, BookmarkManager.class,
				DashboardManager.class, ReportDownloader.class, ReportManager.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		Field shared = ADMS_Measurement.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		shared.set(null, null);
		// A static flag that would otherwise carry the previous test's value into this one.
		OMUser.v15 = false;
		// Clears reports cached by earlier tests, so that a report's first request in a test
		// reaches the server, where the tests count it.
		ReportDownloader.getInstance().purgeCache();
		// AsyncTask background work runs at once on the calling thread; results posted back to the
		// main looper still wait for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowLog.clear();
		api = WebApiStandIn.start();
		// Set after start() because the domain is only known once the server runs.
		System.setProperty(NetworkManager.DOMAIN_SETTING, api.domain());
	}

	@After
	public void stopApi() {
		api.stop();
		// Cleared so that a later test does not reach a stopped server.
		System.clearProperty(NetworkManager.DOMAIN_SETTING);
	}

	/** Starts the launcher activity as Android does. */
	protected static Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start and resume and makes it visible, as a
		// real launch would.
		return Robolectric.buildActivity(OMLoginScreenVC.class, intent).setup().get();
	}

	/** The login screen, agreeing to the licence first if it is asked for. */
	protected static OMLoginScreenVC loginScreen() throws Exception {
		Activity launched = launch();
		// The launcher finishes itself when the licence has not been agreed yet, and starts the
		// licence screen instead.
		if (!launched.isFinishing()) {
			return (OMLoginScreenVC) launched;
		}
		OMEULAScreenVC eula = follow(launched);
		eula.findViewById(R.id.agree).performClick();
		return follow(eula);
	}

	/** Types the credentials into the login screen and taps Login; returns the screen opened, if any. */
	protected static <T extends Activity> T logIn(Activity login, String company, String username, String password,
			boolean remember) throws Exception {
		((TextView) login.findViewById(R.id.company)).setText(company);
		((TextView) login.findViewById(R.id.username)).setText(username);
		((TextView) login.findViewById(R.id.password)).setText(password);
		CheckBox rememberBox = login.findViewById(R.id.togglebutton);
		// performClick toggles the box, so it is clicked only when the box differs from the wanted
		// state.
		if (rememberBox.isChecked() != remember) {
			rememberBox.performClick();
		}
		login.findViewById(R.id.login).performClick();
		// Lets the login's posted result arrive before the next started activity is read.
		idle();
		return follow(login);
	}

	/** The tab bar of the demo account, just logged in. */
	protected OMTabBarVC demoTabBar() throws Exception {
		OMTabBarVC tabBar = logIn(loginScreen(), WebApiStandIn.DEMO_COMPANY, WebApiStandIn.DEMO_USERNAME,
				WebApiStandIn.DEMO_PASSWORD, false);
		// Lets the loads that the tab bar starts on opening deliver their results.
		idle();
		return tabBar;
	}

	/** Logs out from the tab bar and logs the demo user in again. */
	protected static OMTabBarVC logInAgain(OMTabBarVC tabBar) throws Exception {
		shadowActivity(tabBar).clickMenuItem(TAB_BAR_LOGOUT);
		// Discards the login-screen intent from logout so it is never followed later; a fresh
		// launch is used instead.
		shadowActivity(tabBar).getNextStartedActivity();
		OMTabBarVC again = logIn(launch(), WebApiStandIn.DEMO_COMPANY, WebApiStandIn.DEMO_USERNAME, WebApiStandIn.DEMO_PASSWORD, false);
		idle();
		return again;
	}

	/** Switches the tab bar to the tab of the given radio button. */
	protected static void showTab(OMTabBarVC tabBar, int radioButton) {
		tabBar.findViewById(radioButton).performClick();
		idle();
	}

	/** Taps the row of the shown tab's list (dashboards or bookmark folders). */
	protected static void tapRow(OMTabBarVC tabBar, int position) {
		android.widget.ListView list = tabBar.getTabHost().getCurrentView().findViewById(R.id.om_list_view);
		list.performItemClick(null, position, position);
		idle();
	}

	/** Opens a bookmark from the bookmarks tab: its folder's row, then its own row. */
	protected static OMDataReportVC openBookmark(OMTabBarVC tabBar, int folder, int bookmark) throws Exception {
		showTab(tabBar, R.id.tab_bar_third_tab);
		tapRow(tabBar, folder);
		OMBookmarkListVC bookmarks = follow(tabBar);
		bookmarks.getListView().performItemClick(null, bookmark, bookmark);
		OMDataReportVC viewer = follow(bookmarks);
		idle();
		return viewer;
	}

	/** Starts the activity that the given one asked for, or returns null if it asked for none. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from) throws Exception {
		// Popping the intent means that a second follow of the same activity returns null unless
		// it has started another one.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		// The cast is unchecked: a caller expecting the wrong activity type fails with
		// ClassCastException at its own assignment.
		Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	protected static void idle() {
		// Runs everything already due on the main looper, including results posted by background
		// tasks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work handed to other threads. */
	protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 10 ms, about two seconds, before the assertion fails with "timed
		// out".
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		Assert.assertTrue("timed out", condition.getAsBoolean());
	}

	/** The message of the alert dialog shown last. */
	protected static String alertMessage() {
		// getLatestAlertDialog gives null when no alert has been shown, which ends in a
		// NullPointerException here.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
	}

	/** The title of the alert dialog shown last. */
	protected static String alertTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** How many times the stand-in has answered the given method. */
	protected long callsOf(String method) {
		// Calls are recorded as "version method", e.g. "1.2 Company.GetReportSuites", so matching
		// a space plus the name counts a method across API versions.
		return api.calls().stream().filter(call -> call.endsWith(" " + method)).count();
	}

	/** The activity's shadow (shadowOf a TabActivity expects Robolectric's own tab shadow). */
	protected static ShadowActivity shadowActivity(Activity activity) {
		return shadowOf(activity);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
