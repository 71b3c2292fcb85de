/*
 * Runs the app once end to end, for a person to look at rather than to assert on. It starts
 * WebApiStandIn, launches the launcher activity, follows at most one hand-over and saves a PNG of
 * the result. The domain property is set before the launch so that the app's network calls go to
 * the local server.
 */
package com.dorrivan.android.dasboard.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.dorrivan.android.dasboard.viewer.model.user.NetworkManager;

import standin.WebApiStandIn;

/**
 * The start (README): brings up the web API stand-in and points the app at it, launches the app
 * under Robolectric as Android would, follows the activity that the launcher hands on to, and
 * writes the screen shown to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		WebApiStandIn api = WebApiStandIn.start();
		System.setProperty(NetworkManager.DOMAIN_SETTING, api.domain());
		System.out.println("Web API stand-in at " + api.domain() + "; demo account: company " + WebApiStandIn.DEMO_COMPANY
				+ ", username " + WebApiStandIn.DEMO_USERNAME + ", password " + WebApiStandIn.DEMO_PASSWORD);
		Activity shown = AppTestBase.launch();
		// On a first start the launcher finishes and hands on to the licence screen; when it
		// starts nothing, follow returns null and the launched screen is kept.
		Activity next = AppTestBase.follow(shown);
		if (next != null) {
			shown = next;
		}
		View screen = shown.getWindow().getDecorView();
		// The decor view already has its size from setup(); NATIVE graphics mode makes draw render
		// real pixels into the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory; the target directory has to exist, or the
		// stream fails to open.
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen shown: " + shown.getClass().getSimpleName() + ", written to " + png.getAbsolutePath());
		api.stop();
	}
}
