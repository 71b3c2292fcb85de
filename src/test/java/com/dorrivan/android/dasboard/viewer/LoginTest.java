/*
 * Checks logging in and out against the demo and classic accounts. It covers refused logins, the
 * remembered user, a login cut short by a rotation, logout, the back key, offline errors and
 * measurement events. Remembering the user makes the next launch log in by itself, and several
 * tests rely on that to reach a tab bar without typing.
 */
package com.dorrivan.android.dasboard.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.dorrivan.AppMeasurement;
import com.dorrivan.android.dasboard.viewer.utilities.TrackingHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class LoginTest extends AppTestBase {
	@Test
	public void loginOpensTheTabBar() throws Exception {
		assertNotNull(demoTabBar());
		// Login asks for the report suites exactly once.
		assertEquals(1, callsOf("Company.GetReportSuites"));
	}

	@Test
	public void refusedLoginsShowTheApiReason() throws Exception {
		OMLoginScreenVC login = loginScreen();
		// A refused login opens nothing; the alert shows the API's own reason, both for a wrong
		// password and for an unknown company.
		assertNull(logIn(login, "demo", "analyst", "not-the-password", false));
		assertEquals("The username, company or password is not valid.", alertMessage());
		assertNull(logIn(launch(), "nowhere", "analyst", "demo123", false));
		assertEquals("Unknown company: nowhere", alertMessage());
	}

	@Test
	public void rememberedUserIsLoggedInAtTheNextStartUntilLogout() throws Exception {
		assertNotNull(logIn(loginScreen(), "demo", "analyst", "demo123", true));
		// The remembered user is logged in automatically; idling delivers that login before follow
		// reads it.
		Activity next = launch();
		idle();
		OMTabBarVC again = follow(next);
		assertNotNull(again);
		shadowActivity(again).clickMenuItem(TAB_BAR_LOGOUT);
		assertNotNull(shadowActivity(again).getNextStartedActivity());
		next = launch();
		idle();
		// After logout nothing is remembered, so the launch stays on the login screen.
		assertNull(follow(next));
	}

	@Test
	public void aLoginInterruptedByARotationClosesItsDialogAndRunsOnceAgain() throws Exception {
		assertNotNull(logIn(loginScreen(), "demo", "analyst", "demo123", true));
		// Tasks are only collected, so the automatic login started by this new screen keeps its
		// progress dialog open.
		ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
		ActivityController<OMLoginScreenVC> login = Robolectric.buildActivity(OMLoginScreenVC.class).setup();
		Dialog loggingIn = ShadowDialog.getLatestDialog();
		assertTrue(loggingIn.isShowing());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Recreating with tasks running at once again: the old dialog must close, and the new
		// screen logs in exactly once, so a second follow finds nothing.
		login.recreate();
		idle();
		assertFalse(loggingIn.isShowing());
		assertNotNull(follow(login.get()));
		assertNull(follow(login.get()));
	}

	@Test
	public void logoutReturnsToTheLoginScreen() throws Exception {
		OMTabBarVC tabBar = demoTabBar();
		shadowActivity(tabBar).clickMenuItem(TAB_BAR_LOGOUT);
		Intent next = shadowActivity(tabBar).getNextStartedActivity();
		assertEquals(OMLoginScreenVC.class.getName(), next.getComponent().getClassName());
		// CLEAR_TOP removes the tab bar and anything above the login screen from the stack.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(tabBar.isFinishing());
	}

	@Test
	public void backKeyOnTheTabBar() throws Exception {
		OMTabBarVC remembered = logIn(loginScreen(), "demo", "analyst", "demo123", true);
		// With the user remembered, back sends the task to the background without logging out.
		remembered.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowActivity(remembered).isTaskMovedToBack());
		shadowActivity(remembered).clickMenuItem(TAB_BAR_LOGOUT);

		OMTabBarVC tabBar = logIn(launch(), "demo", "analyst", "demo123", false);
		// With the user not remembered, back asks "Logout?", and confirming goes to the login
		// screen.
		tabBar.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(shadowActivity(tabBar).isTaskMovedToBack());
		assertEquals("Logout?", alertTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(OMLoginScreenVC.class.getName(), shadowActivity(tabBar).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineCallsShowUnableToConnect() throws Exception {
		OMTabBarVC tabBar = demoTabBar();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app counts as offline; both the refresh and a new login
		// report that they cannot connect.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowActivity(tabBar).clickMenuItem(TAB_BAR_REFRESH);
		idle();
		assertTrue(text(tabBar, R.id.mini_report_view_no_mini_graph_text).startsWith("Unable to connect to server"));
		assertNull(logIn(launch(), "demo", "analyst", "demo123", false));
		assertTrue(alertMessage().startsWith("Unable to connect to server"));
	}

	@Test
	public void pageViewsAndEventsReachTheMeasurementLibrary() throws Exception {
		demoTabBar();
		assertEquals("SiteMetrics", ADMS_Measurement.sharedInstance(RuntimeEnvironment.getApplication()).getAppState());
		assertTrue(ShadowLog.getLogsForTag("ADMS_Measurement").stream().anyMatch(item -> item.msg.contains("events=event4")));
		assertTrue(ShadowLog.getLogsForTag("AppMeasurement").stream().anyMatch(item -> item.msg.contains("events=event1")));
		// Reads the private static s field of TrackingHelper to check that its measurement object
		// sends over SSL.
		Field measurement = TrackingHelper.class.getDeclaredField("s");
		measurement.setAccessible(true);
		assertTrue(((AppMeasurement) measurement.get(null)).ssl);
	}
}
