/*
 * Turns phone-state broadcasts into flash sequences by setting the static flags of
 * BroadcastReceiverService and calling its CallFlash. RINGING marks the call as missed and plays
 * the call pattern, OFFHOOK stops it and clears the mark, and IDLE stops it, waits for it to end,
 * then plays the missed-call pattern if the mark is still set. missevent is the only state carried
 * from one broadcast to the next, so a RINGING followed by IDLE with no OFFHOOK between them is
 * what counts as missed.
 */
package com.dalrerix.flashblinksc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // With no state extra, state is null and no branch matches, so the broadcast changes
        // nothing.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            // Until it is answered, a ringing call counts as missed.
            BroadcastReceiverService.missevent = true;
            // The same rule as AlarmReceiver: in safe mode a low battery skips the flash.
            if (BroadcastReceiverService.chek_call
                    && !(BroadcastReceiverService.chek_safe && BroadcastReceiverService.bat_lev)) {
                BroadcastReceiverService.flashblink = true;
                BroadcastReceiverService.CallFlash( BroadcastReceiverService.inmsec1_call,
                        BroadcastReceiverService.outmsec1_call,
                        BroadcastReceiverService.chek_call_strobe,
                        BroadcastReceiverService.call_count,
                        BroadcastReceiverService.pause_call_count,
                        BroadcastReceiverService.repeat_call);
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Answered (or dialling out): not a missed call.
            BroadcastReceiverService.flashblink = false;
            BroadcastReceiverService.missevent = false;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            BroadcastReceiverService.flashblink = false;
            // The ringing sequence has to end before the missed-call flash raises flashblink again,
            // or it would go on with the call pattern. It ends within a few milliseconds.
            for (int i = 0; i < 1000 && BroadcastReceiverService.flashactive; i++)
                SystemClock.sleep(1);
            // The call rang and ended without being answered.
            if (BroadcastReceiverService.missevent && BroadcastReceiverService.chek_misscall
                    && !(BroadcastReceiverService.chek_safe && BroadcastReceiverService.bat_lev)) {
                BroadcastReceiverService.flashblink = true;
                BroadcastReceiverService.CallFlash( BroadcastReceiverService.inmsec1_misscall,
                        BroadcastReceiverService.outmsec1_misscall,
                        BroadcastReceiverService.chek_misscall_strobe,
                        BroadcastReceiverService.misscall_count,
                        BroadcastReceiverService.pause_misscall_count,
                        BroadcastReceiverService.repeat_miss);
            }
            // Cleared even when no missed flash played, so a later IDLE that follows no RINGING
            // cannot flash.
            BroadcastReceiverService.missevent = false;
        }
    }
}
