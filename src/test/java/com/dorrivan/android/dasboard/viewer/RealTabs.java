/*
 * Each nested shadow declares no methods of its own, so Robolectric shadows only what
 * ShadowActivityGroup and ShadowViewGroup already shadow, and every other TabActivity, TabHost and
 * TabSpec method runs its framework code. The TabSpec shadow has no parent shadow, so nothing of
 * TabSpec is replaced.
 */
package com.dorrivan.android.dasboard.viewer;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host set-up (robolectric.properties): Robolectric's own TabActivity, TabHost and TabSpec shadows keep the
 * tabs in a TabHost of their own that is never shown. These replace them with shadows that leave
 * Android's code to run, so the tab bar shows its tabs as on a device.
 */
public class RealTabs {
	@Implements(TabActivity.class)
	public static class ShadowRealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class ShadowRealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
