/*
 * Sets the service's bat_lev to true when the action name ends in "LOW" and to false otherwise, so
 * the OKAY actions clear it.
 */
package com.dalrerix.flashblinksc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BatteryReceiver extends BroadcastReceiver {

    public BatteryReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BroadcastReceiverService.bat_lev = action.endsWith("LOW");
    }
}
