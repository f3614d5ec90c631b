/*
 * Covers the app-notification feature. Ticking income_app needs the accessibility service to be
 * connected. The app list shows only launchable apps and is filled on the main thread. A
 * notification from a ticked package flashes the app pattern. The service is built and connected
 * by hand, and its controller is kept so it can be destroyed after each test, which clears the
 * static active flag.
 */
package com.dalrerix.flashblinksc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppNotificationsTest extends AppTest {

	private ServiceController<NotificationService> accessibility;

	@After
	public void disconnect() {
		if (accessibility != null)
			accessibility.destroy();
	}

	/** The system's part: the user switched the service on and the system connected it. */
	private NotificationService connect() {
		accessibility = Robolectric.buildService(NotificationService.class).create();
		accessibility.get().onServiceConnected();
		return accessibility.get();
	}

	private static void notify(NotificationService service, String packageName) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(packageName);
		service.onAccessibilityEvent(event);
	}

	@Test
	public void incomeAppNeedsTheConnectedService() {
		SettingsActivity screen = App.start();
		CheckBoxPreference appBox = (CheckBoxPreference) App.pref("income_app");
		// Without a connected service the tick is undone and a dialog offers the accessibility
		// settings; its positive button opens them.
		appBox.setChecked(true);
		App.idle();
		assertFalse(appBox.isChecked());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

		connect();
		assertTrue(NotificationService.isActive());
		// Once the service is connected, the same tick holds and switches chek_app on.
		appBox.setChecked(true);
		assertTrue(appBox.isChecked());
		assertTrue(BroadcastReceiverService.chek_app);
		assertTrue("preview", App.waitFor(App::torch, 3000));
		accessibility.destroy();
		// Nulled so the @After method does not destroy it a second time.
		accessibility = null;
		assertFalse(NotificationService.isActive());
	}

	@Test
	public void appSelectionListsLaunchableApps() {
		// A package with no launchable activity, which the list is expected to leave out.
		PackageInfo service = new PackageInfo();
		service.packageName = "com.example.background";
		service.applicationInfo = new ApplicationInfo();
		service.applicationInfo.packageName = service.packageName;
		App.start();
		shadowOf(App.activity.get().getPackageManager()).installPackage(service);
		// the load runs on a thread of its own and has ended when the tap returns
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Thread worker = new Thread(task);
			worker.start();
			try {
				worker.join();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		App.pref("income_app_select").performClick(App.activity.get().getPreferenceScreen());
		assertNotNull("progress dialog", ShadowAlertDialog.getLatestAlertDialog());
		PreferenceGroup list = (PreferenceGroup) App.pref("income_app_select");
		// Before idling, the posted results have not run, so the app's own package is not in the
		// list yet.
		assertEquals("nothing is added off the main thread", null, list.findPreference("com.dalrerix.flashblinksc"));
		App.idle();
		assertTrue(list.findPreference("com.dalrerix.flashblinksc") instanceof CheckBoxPreference);
		assertEquals(null, list.findPreference("com.example.background"));
	}

	@Test
	public void notificationOfATickedAppFlashes() {
		App.store("income_app", true);
		// The package name is the checkbox key that NotificationService reads.
		App.store("com.example.chat", true);
		App.start();
		NotificationService service = connect();
		notify(service, "com.example.other");
		// An unticked package must not light the torch within 400 ms.
		assertFalse("unticked app", App.waitFor(App::torch, 400));
		notify(service, "com.example.chat");
		assertTrue(App.waitFor(App::torch, 3000));
		// Index 3 reads 3 and index 4 reads 500 here, where the call pattern has 10 and 1000.
		assertArrayEquals(new Integer[] {25, 50, 1, 3, 500, 1}, BroadcastReceiverService.ArrayParam);
	}
}
