/*
 * Shows the licence agreement screen. Tapping the agree button records acceptance in OMUser, then
 * opens the login screen and closes this one. Tracking runs from resume to pause under this
 * screen's page name.
 */
package com.dorrivan.android.dasboard.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.utilities.TrackingHelper;

public class OMEULAScreenVC extends Activity {
	// ==================================================================================================================
	//	Constants
	private static final String PAGE_NAME = "EULA";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The tracking context is set here already; onResume starts the session and then tracks
		// the page view.
		TrackingHelper.setContext(this);

		setContentView(R.layout.om_vc_eula_screen);

		
		Button agreeButton=(Button) findViewById(R.id.agree);
		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OMUser.setSignEula(true);
				// CLEAR_TOP removes activities above an existing login screen, and finish drops
				// this screen, so going back never returns to the agreement.
				Intent i = new Intent(OMEULAScreenVC.this, OMLoginScreenVC.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();				
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Ends the tracking session that onResume starts, so each visible period is one session.
		TrackingHelper.stopSession();
	}

	@Override
	protected void onResume() {		
		super.onResume();
		TrackingHelper.startSession(this);
		TrackingHelper.trackPageView(PAGE_NAME);
	}

}
