/*
 * Clears the shared flashblink flag on every broadcast it gets, whatever the action, which ends a
 * running flash sequence.
 */
package com.dalrerix.flashblinksc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FlashOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Screen off, or an alarm dismissed or snoozed: the running flash sequence ends.
        BroadcastReceiverService.flashblink = false;
    }
}
