/*
 * Checks a first start. The launcher hands over to the licence, and agreeing leads to login and is
 * remembered. Empty login fields are caught on the device in the order company, username,
 * password. An install-referrer broadcast reaches its receiver. Every test starts from
 * freshInstall, so the licence has never been agreed.
 */
package com.dorrivan.android.dasboard.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class FirstStartTest extends AppTestBase {
	@Test
	public void firstStartShowsTheAgreement() throws Exception {
		Activity login = launch();
		// With the licence not yet agreed, the login screen finishes itself at once and starts the
		// licence screen.
		assertTrue(login.isFinishing());
		OMEULAScreenVC eula = follow(login);
		assertEquals(eula.getString(R.string.eula), ((TextView) eula.findViewById(R.id.eula_text)).getText().toString());
		assertNotNull(eula.findViewById(R.id.agree));
	}

	@Test
	public void agreeingOpensLoginAndIsNotAskedAgain() throws Exception {
		OMEULAScreenVC eula = follow(launch());
		eula.findViewById(R.id.agree).performClick();
		assertTrue(eula.isFinishing());
		OMLoginScreenVC login = follow(eula);
		assertFalse(login.isFinishing());
		// Agreement is stored: the login screen starts nothing, and a new launch no longer
		// finishes.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(launch().isFinishing());
	}

	@Test
	public void emptyFieldsAreReportedInOrderWithoutARequest() throws Exception {
		loginScreen();
		// Each case leaves the next field empty, so the first empty field is the one reported.
		String[][] cases = { { "", "", "" }, { "acme", "", "" }, { "acme", "ann", "" } };
		int[] messages = { R.string.incomplete_company_error_message, R.string.incomplete_username_error_message,
				R.string.incomplete_password_error_message };
		for (int i = 0; i < cases.length; i++) {
			// a fresh screen each time: Robolectric prepares a managed dialog only when it creates it
			Activity login = launch();
			((TextView) login.findViewById(R.id.company)).setText(cases[i][0]);
			((TextView) login.findViewById(R.id.username)).setText(cases[i][1]);
			((TextView) login.findViewById(R.id.password)).setText(cases[i][2]);
			login.findViewById(R.id.login).performClick();
			assertEquals(login.getString(messages[i]), alertMessage());
		}
		// No progress dialog means that no login request was sent for incomplete fields.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof ProgressDialog);
		}
	}

	@Test
	public void installReferrerReachesTheReferrerHandler() {
		// Sent explicitly to the app's package; the receiver logs the referrer under
		// ADMS_ReferrerHandler, which the test searches.
		Intent referral = new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra("referrer", "utm_source=newsletter");
		RuntimeEnvironment.getApplication().sendBroadcast(referral);
		idle();
		assertTrue(ShadowLog.getLogsForTag("ADMS_ReferrerHandler").stream()
				.anyMatch(item -> item.msg.contains("utm_source=newsletter")));
	}
}
