/*
 * Plays the SMS flash pattern for every broadcast it gets, as long as SMS alerts are switched on
 * and safe mode with a low battery does not forbid it. The intent is never read, so the message
 * itself does not matter.
 */
package com.dalrerix.flashblinksc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The same rule as AlarmReceiver: in safe mode a low battery skips the flash.
        if (BroadcastReceiverService.chek_sms
                && !(BroadcastReceiverService.chek_safe && BroadcastReceiverService.bat_lev)) {
            BroadcastReceiverService.flashblink = true;
            BroadcastReceiverService.CallFlash( BroadcastReceiverService.inmsec1_sms,
                    BroadcastReceiverService.outmsec1_sms,
                    BroadcastReceiverService.chek_sms_strobe,
                    BroadcastReceiverService.sms_count,
                    BroadcastReceiverService.pause_sms_count,
                    BroadcastReceiverService.repeat_sms);
        }
    }
}
