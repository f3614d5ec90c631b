/*
 * Starts an alarm flash sequence when one of the registered alarm broadcasts arrives, provided
 * chek_alarm is on. It uses the alarm timing, strobe, count, pause and repeat values held in
 * BroadcastReceiverService's static fields. With chek_safe set, nothing flashes while bat_lev
 * marks the battery as low.
 */
package com.dalrerix.flashblinksc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (BroadcastReceiverService.chek_alarm){
            if (BroadcastReceiverService.chek_safe){
                if (!BroadcastReceiverService.bat_lev){
                    // flashblink must be true before CallFlash, because the flashing loop in the
                    // service runs only while it stays true.
                    BroadcastReceiverService.flashblink = true;
                    BroadcastReceiverService.CallFlash( BroadcastReceiverService.inmsec1_alarm,
                            BroadcastReceiverService.outmsec1_alarm,
                            BroadcastReceiverService.chek_alarm_strobe,
                            BroadcastReceiverService.alarm_count ,
                            BroadcastReceiverService.pause_alarm_count,
                            BroadcastReceiverService.repeat_alarm);
                }
            }else{
                // Without safe mode the battery state is ignored, and the same sequence starts as
                // in the branch above.
                BroadcastReceiverService.flashblink = true;
                BroadcastReceiverService.CallFlash( BroadcastReceiverService.inmsec1_alarm,
                        BroadcastReceiverService.outmsec1_alarm,
                        BroadcastReceiverService.chek_alarm_strobe,
                        BroadcastReceiverService.alarm_count ,
                        BroadcastReceiverService.pause_alarm_count,
                        BroadcastReceiverService.repeat_alarm);
            }
        }
    }
}
