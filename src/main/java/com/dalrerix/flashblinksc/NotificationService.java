/*
 * Receives notification events as an accessibility service and plays the app-notification pattern
 * when the posting app's checkbox is ticked. The static active flag follows the connection: it is
 * set on connect and cleared on unbind and on destroy. isActive lets other code check it without
 * holding a reference to the service.
 */
package com.dalrerix.flashblinksc;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * The app's accessibility service: the system connects it once the user switches it on in the
 * accessibility settings, and hands it each notification that an app posts.
 */
public class NotificationService extends AccessibilityService {

	/**
	 * Static, so it describes the one service in this process and keeps its value until a callback
	 * changes it.
	 */
	private static boolean active = false;

	public static boolean isActive() {
		return active;
	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		active = true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		active = false;
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		active = false;
		super.onDestroy();
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Other event types are ignored, and a missing package name leaves no key to look up.
		if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
				|| event.getPackageName() == null)
			return;
		// An app flashes when its checkbox on the income_app_select screen is ticked; that
		// checkbox's key is the package name.
		boolean ticked = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(event.getPackageName().toString(), false);
		// The same rule as AlarmReceiver: in safe mode a low battery skips the flash.
		if (ticked && BroadcastReceiverService.chek_app
				&& !(BroadcastReceiverService.chek_safe && BroadcastReceiverService.bat_lev)) {
			BroadcastReceiverService.flashblink = true;
			BroadcastReceiverService.CallFlash( BroadcastReceiverService.inmsec1_app,
					BroadcastReceiverService.outmsec1_app,
					BroadcastReceiverService.chek_app_strobe,
					BroadcastReceiverService.app_count,
					BroadcastReceiverService.pause_app_count,
					BroadcastReceiverService.repeat_app);
		}
	}

	/**
	 * Nothing here runs long enough to need interrupting.
	 */
	@Override
	public void onInterrupt() {}
}
