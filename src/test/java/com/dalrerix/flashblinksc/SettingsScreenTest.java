/*
 * Robolectric tests that drive the settings screen through the App helper: start the activity and
 * service, change preferences, click entries and menu items, then check preference summaries,
 * dialogs, the torch and the static fields of BroadcastReceiverService. Each test calls
 * App.start() first, and tests that need a back camera call App.addBackCamera() before it. Torch
 * state is awaited with App.waitFor and a timeout rather than read once.
 */
package com.dalrerix.flashblinksc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest extends AppTest {

	/**
	 * String.valueOf turns a null summary into the text "null", so a missing summary fails the
	 * comparison instead of throwing.
	 */
	private static String summary(String key) {
		return String.valueOf(App.pref(key).getSummary());
	}

	/**
	 * Compares icons by the drawable resource id they were created from, which the Robolectric
	 * shadow records.
	 */
	private static int iconOf(MenuItem item) {
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	@Test
	public void screenOpensWithSummariesCamerasAndService() {
		App.addBackCamera();
		App.start();
		assertEquals("Set value: 25 msec.", summary("income_call_in"));
		assertEquals("Set value: 3", summary("income_app_count"));
		assertEquals("Set value: 5 min.", summary("active_safe_mode_value"));
		assertEquals("Camera (legacy)", summary("drivers_id"));
		assertEquals("Default", summary("camera_id"));
		ListPreference cameras = (ListPreference) App.pref("camera_id");
		assertArrayEquals(new CharSequence[] {"Default", "Back camera flash"}, cameras.getEntries());
		assertArrayEquals(new CharSequence[] {"-1", "0"}, cameras.getEntryValues());
		// Starting leaves exactly five receivers registered on the application.
		assertEquals(5, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
	}

	@Test
	public void numberFieldDropsSignAndEmptyIsZero() {
		App.start();
		EditTextPreference in = (EditTextPreference) App.pref("income_call_in");
		in.setText("-40");
		assertEquals("40", in.getText());
		assertEquals(40, BroadcastReceiverService.inmsec1_call);
		assertEquals("Set value: 40 msec.", summary("income_call_in"));
		EditTextPreference count = (EditTextPreference) App.pref("income_sms_count");
		count.setText("");
		assertEquals("0", count.getText());
		assertEquals(0, BroadcastReceiverService.sms_count);
		assertEquals("Set value: 0", summary("income_sms_count"));
		count.setText("99999999999");
		assertEquals("beyond an int counts as 0", "0", count.getText());
		((EditTextPreference) App.pref("active_safe_mode_value")).setText("-7");
		assertEquals(7, BroadcastReceiverService.active_min);
		assertEquals("Set value: 7 min.", summary("active_safe_mode_value"));
	}

	@Test
	public void onlyTheOpenScreenHandlesChanges() {
		App.start();
		// Recreating leaves an old activity instance behind, so the dialog raised below must
		// belong to the new one.
		App.activity.recreate();
		SettingsActivity screen = App.activity.get();
		((EditTextPreference) App.pref("income_call_in")).setText("40");
		assertEquals(40, BroadcastReceiverService.inmsec1_call);
		((CheckBoxPreference) App.pref("income_app")).setChecked(true);
		App.idle();
		Context owner = ShadowAlertDialog.getLatestAlertDialog().getContext();
		// The dialog's context may be wrapped, for example by a theme, so base contexts are
		// unwrapped until an Activity is reached.
		while (!(owner instanceof Activity))
			owner = ((ContextWrapper) owner).getBaseContext();
		assertSame("the open screen asks", screen, owner);
	}

	@Test
	public void switchingEventTypeOnPreviewsAndOffDisables() {
		App.start();
		CheckBoxPreference call = (CheckBoxPreference) App.pref("income_call");
		call.setChecked(false);
		assertFalse(BroadcastReceiverService.chek_call);
		call.setChecked(true);
		assertTrue(BroadcastReceiverService.chek_call);
		// Turning an event type on previews it with that type's pattern, here the call pattern.
		assertTrue("preview lights the torch", App.waitFor(App::torch, 3000));
		assertArrayEquals(new Integer[] {25, 50, 1, 10, 1000, 1}, BroadcastReceiverService.ArrayParam);
		call.setChecked(false);
		assertTrue("switching off ends the preview", App.waitFor(() -> !BroadcastReceiverService.flashactive, 3000));
		assertFalse(App.torch());
	}

	@Test
	public void testEntriesFlashUntilCancel() {
		App.start();
		String[] keys = {"test_call", "test_misscall", "test_sms", "test_alarm", "test_app"};
		// patterns[i] is the ArrayParam expected after clicking keys[i]; the two arrays are paired
		// by index.
		Integer[][] patterns = {{25, 50, 1, 10, 1000, 1}, {25, 1000, 0, 10, 1000, 1}, {10, 500, 0, 10, 50, 1},
				{300, 300, 0, 10, 50, 1}, {25, 50, 1, 3, 500, 1}};
		for (int i = 0; i < keys.length; i++) {
			App.click(keys[i]);
			assertTrue(keys[i] + " lights the torch", App.waitFor(App::torch, 3000));
			assertArrayEquals(keys[i], patterns[i], BroadcastReceiverService.ArrayParam);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Test", shadowOf(dialog).getTitle().toString());
			// Cancel is the negative button; App.idle runs the queued work before the flash is
			// polled.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			App.idle();
			assertTrue(keys[i] + " Cancel stops", App.waitFor(() -> !BroadcastReceiverService.flashactive, 3000));
			assertFalse(App.torch());
		}
	}

	@Test
	public void aboutShowsItsDialog() {
		App.start();
		App.click("id_about");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("About", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void driverAndCameraSelectionReleaseTheLitTorchFirst() {
		App.addBackCamera();
		App.start();
		// The torch is lit from the menu first so the driver change has a lit torch to release.
		shadowOf(App.activity.get()).clickMenuItem(R.id.flashlight);
		assertTrue(App.torch());
		((ListPreference) App.pref("drivers_id")).setValue("3");
		assertFalse("old driver put the torch out", App.torch());
		// After the switch to driver "3" no camera is held and the torch flag is cleared.
		assertEquals(null, BroadcastReceiverService.mCamera);
		assertFalse(BroadcastReceiverService.flashligth);
		assertEquals(3, BroadcastReceiverService.driver_ver);
		assertEquals("Torch mode (API 23)", summary("drivers_id"));
		((ListPreference) App.pref("camera_id")).setValue("0");
		assertEquals("0", BroadcastReceiverService.camera_id);
		assertEquals("Back camera flash", summary("camera_id"));
	}

	@Test
	public void menuSwitchesAlertsTorchAndStop() {
		App.start();
		SettingsActivity screen = App.activity.get();
		MenuItem torchItem = SettingsActivity.item_flashlight;
		shadowOf(screen).clickMenuItem(R.id.flashlight);
		App.idle();
		assertTrue(App.torch());
		assertEquals(R.drawable.ic_flashlight_on_white_48dp, iconOf(torchItem));
		shadowOf(screen).clickMenuItem(R.id.flashlight);
		App.idle();
		assertFalse(App.torch());
		assertEquals(R.drawable.ic_flashlight_off_white_48dp, iconOf(torchItem));

		App.click("test_sms");
		assertTrue(App.waitFor(App::torch, 3000));
		shadowOf(screen).clickMenuItem(R.id.menustop);
		assertTrue("menustop ends the flash", App.waitFor(() -> !BroadcastReceiverService.flashactive, 3000));

		// A fake item passed straight to onOptionsItemSelected lets the test read back the icon
		// the screen sets on it.
		MenuItem alerts = new RoboMenuItem(R.id.app_active);
		screen.onOptionsItemSelected(alerts);
		assertFalse(BroadcastReceiverService.global_enabled);
		assertEquals(R.drawable.ic_flash_off_white_48dp, iconOf(alerts));
		// Pausing writes the switch to "global_setting"; the default of true makes a false read
		// prove the value was stored.
		App.activity.pause();
		assertFalse(screen.getSharedPreferences("global_setting", 0).getBoolean("enabled", true));
		App.activity.resume();
		App.click("test_call");
		assertFalse("alerts off: no flash", App.waitFor(App::torch, 300));
		// Closes the dialog left by the test click before the service is stopped.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		App.stop();
		// The static flag is forced to true before a new service is created, so a false afterwards
		// can only come from the service reading the stored switch.
		BroadcastReceiverService.global_enabled = true;
		App.service = Robolectric.buildService(BroadcastReceiverService.class).create();
		assertFalse("the service honours the stored switch", BroadcastReceiverService.global_enabled);
	}
}
