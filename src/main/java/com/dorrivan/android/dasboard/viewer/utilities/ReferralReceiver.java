/*
 * Broadcast receiver that hands every intent it receives, with its context, to a new
 * ADMS_ReferrerHandler; which broadcasts arrive depends on how the receiver is registered.
 */
package com.dorrivan.android.dasboard.viewer.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adobe.adms.measurement.ADMS_ReferrerHandler;

public class ReferralReceiver extends BroadcastReceiver {
    
	public void onReceive(Context context, Intent intent) 
    {
        
        ADMS_ReferrerHandler handler = new ADMS_ReferrerHandler();
        handler.processIntent(context, intent);
    }

}
