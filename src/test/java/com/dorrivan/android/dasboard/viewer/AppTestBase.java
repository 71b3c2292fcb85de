package com.dorrivan.android.dasboard.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.dorrivan.android.dasboard.viewer.model.user.*;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts each test on a fresh install: the app's singletons, which outlive a test in Robolectric's
 * sandbox, are dropped, and background tasks run in place so that a test reads their results
 * after idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Before
	public void freshInstall() throws Exception {
		for (Class<?> c : new Class<?>[] { OMUser.class, PrefsHelper.class, AuthHelper.class, NetworkManager.class,
				AuthenticationManager.class, SuiteManager.class, MiniReportManager.class, BookmarkManager.class,
				DashboardManager.class, ReportDownloader.class, ReportManager.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		java.lang.reflect.Field shared = ADMS_Measurement.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		shared.set(null, null);
		OMUser.v15 = false;
		ReportDownloader.getInstance().purgeCache();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowLog.clear();
	}

	/** Starts the launcher activity as Android does. */
	protected static Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(OMLoginScreenVC.class, intent).setup().get();
	}

	/** The login screen of a user who has agreed to the licence. */
	protected static OMLoginScreenVC loginScreen() throws Exception {
		OMEULAScreenVC eula = follow(launch());
		eula.findViewById(R.id.agree).performClick();
		return follow(eula);
	}

	/** Starts the activity that the given one asked for, or returns null if it asked for none. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
