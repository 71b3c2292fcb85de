/*
 * Stand-in for the usage-measurement library's install referrer handler, which can't be had here.
 * It logs the referrer it is handed under the tag "ADMS_ReferrerHandler" and sends nothing.
 */
package com.adobe.adms.measurement;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ADMS_ReferrerHandler {
	public void processIntent(Context context, Intent intent) {
		Log.i("ADMS_ReferrerHandler", "referrer=" + intent.getStringExtra("referrer"));
	}
}
