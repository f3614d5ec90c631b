/*
 * Test helper that keeps the activity and service controllers in static fields shared by all
 * tests. start, store and click act as the user and the system would, and waitFor spins on a
 * condition until a deadline. torch reads driver 1's flash mode. stop undoes the static state the
 * app leaves in BroadcastReceiverService, so tests do not leak into one another.
 */
package com.dalrerix.flashblinksc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.function.BooleanSupplier;

/**
 * The phone's part under Robolectric: launches SettingsActivity and creates the
 * BroadcastReceiverService that it started, as the OS does on a phone.
 */
final class App {
	static ActivityController<SettingsActivity> activity;
	static ServiceController<BroadcastReceiverService> service;

	static SettingsActivity start() {
		activity = Robolectric.buildActivity(SettingsActivity.class).setup();
		// The intent the activity passed to startService is reused, so the service is created as
		// the activity asked for it.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// startCommand(0, 1) passes no flags and start id 1.
		service = Robolectric.buildService(BroadcastReceiverService.class, started).create().startCommand(0, 1);
		idle();
		return activity.get();
	}

	/** Stores settings as the screen would, before the app starts. */
	static void store(String key, Object value) {
		Context ctx = RuntimeEnvironment.getApplication();
		// Booleans go in as booleans; any other value is cast to String, so a value of another
		// type throws ClassCastException. commit writes before it returns, so the app reads the
		// value at start.
		if (value instanceof Boolean)
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(key, (Boolean) value).commit();
		else
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, (String) value).commit();
	}

	static Preference pref(String key) {
		return activity.get().findPreference(key);
	}

	static void click(String key) {
		pref(key).performClick(activity.get().getPreferenceScreen());
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.nanoTime() + millis * 1_000_000L;
		// The condition is checked before the deadline, so one already true returns true even with
		// 0 ms; otherwise the loop spins without sleeping until the condition holds or the
		// deadline passes.
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end)
				return false;
			Thread.onSpinWait();
		}
		return true;
	}

	/** Adds the phone's back camera, with a flash, as id "0". */
	static void addBackCamera() {
		CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics sc = Shadow.extract(c);
		sc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		sc.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
		shadowOf(manager).addCamera("0", c);
	}

	/** Driver 1's torch: the flash mode last handed to the legacy camera. */
	static boolean torch() {
		return BroadcastReceiverService.mParams != null
				&& "torch".equals(BroadcastReceiverService.mParams.getFlashMode());
	}

	/** Ends any flash sequence and the service, so static state does not reach the next test. */
	static void stop() {
		BroadcastReceiverService.flashblink = false;
		// The camera is released only after this wait ends, once flashactive has dropped or 5 s
		// have passed.
		waitFor(() -> !BroadcastReceiverService.flashactive, 5000);
		if (BroadcastReceiverService.initialized)
			BroadcastReceiverService.CameraRelease(BroadcastReceiverService.driver_ver);
		BroadcastReceiverService.flashligth = false;
		if (service != null)
			service.destroy();
		service = null;
		BroadcastReceiverService.bat_lev = false;
		BroadcastReceiverService.missevent = false;
		BroadcastReceiverService.mParams = null;
	}
}
