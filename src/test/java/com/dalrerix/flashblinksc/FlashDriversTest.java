/*
 * Checks drivers 2 and 3 by what reaches the camera. A shadow of the capture session records the
 * flash mode that driver 2 last requested, and the shadow camera manager reports driver 3's torch
 * mode. lightsAndPutsOut switches the menu flashlight on and off, then plays and cancels a test
 * flash, checking the torch at each step. Without a back camera, both drivers must fail with an
 * error message and leave nothing lit.
 */
package com.dalrerix.flashblinksc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.preference.ListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Drivers 2 and 3, chosen on the settings screen, on a phone whose back camera has a flash. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlashDriversTest.TorchSession.class)
public class FlashDriversTest extends AppTest {

	/** Robolectric's capture session records nothing: this one keeps the flash mode last asked for. */
	@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
	public static class TorchSession extends ShadowCameraCaptureSessionImpl {
		/**
		 * Volatile because it is written by whichever thread sends the request and read by the
		 * test thread while it polls.
		 */
		static volatile Integer flashMode;

		@Implementation
		@Override
		protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
				Handler handler) throws CameraAccessException {
			flashMode = request.get(CaptureRequest.FLASH_MODE);
			return super.setRepeatingRequest(request, callback, handler);
		}
	}

	@Before
	public void noTorchYet() {
		// Static, so it is cleared before each test.
		TorchSession.flashMode = null;
	}

	private static boolean session() {
		Integer mode = TorchSession.flashMode;
		return mode != null && mode == CaptureRequest.FLASH_MODE_TORCH;
	}

	private static boolean torchMode() {
		CameraManager manager = (CameraManager) App.activity.get().getSystemService(Context.CAMERA_SERVICE);
		try {
			return shadowOf(manager).getTorchMode("0");
		} catch (RuntimeException neverSet) {
			return false;
		}
	}

	/** The menu's flashlight and a test flash, through the driver chosen on the screen. */
	private static void lightsAndPutsOut(String driver, BooleanSupplier torch) {
		((ListPreference) App.pref("drivers_id")).setValue(driver);
		SettingsActivity screen = App.activity.get();
		// The menu flashlight is checked straight after each click, with no waiting, in both
		// directions.
		shadowOf(screen).clickMenuItem(R.id.flashlight);
		assertTrue("flashlight on, driver " + driver, torch.getAsBoolean());
		shadowOf(screen).clickMenuItem(R.id.flashlight);
		assertFalse("flashlight off, driver " + driver, torch.getAsBoolean());

		App.click("test_alarm");
		// Unlike the menu checks, this one polls for up to 3 s.
		assertTrue("test flash, driver " + driver, App.waitFor(torch, 3000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button is expected to end the test flash; afterwards neither the chosen
		// driver nor driver 1 may be lit.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.idle();
		assertTrue(App.waitFor(() -> !BroadcastReceiverService.flashactive, 3000));
		assertFalse(torch.getAsBoolean());
		assertFalse(App.torch());
	}

	@Test
	public void driver2LightsThroughACaptureSession() {
		App.addBackCamera();
		App.start();
		lightsAndPutsOut("2", FlashDriversTest::session);
	}

	@Test
	public void driver3LightsThroughTorchMode() {
		App.addBackCamera();
		App.start();
		lightsAndPutsOut("3", FlashDriversTest::torchMode);
	}

	@Test
	public void missingCameraIsReportedNotLit() {
		App.start();
		// Both drivers are tried in turn on the same screen, with no camera added.
		for (String driver : new String[] {"2", "3"}) {
			((ListPreference) App.pref("drivers_id")).setValue(driver);
			shadowOf(App.activity.get()).clickMenuItem(R.id.flashlight);
			App.idle();
			assertFalse(BroadcastReceiverService.initialized);
			assertFalse(BroadcastReceiverService.flashligth);
			assertEquals("Error: Camera is not initialized", ShadowToast.getTextOfLatestToast());
			// Toast counts add up over the loop, and at least two must have been shown by the end
			// of the first round.
			assertTrue(ShadowToast.shownToastCount() >= 2);
		}
	}
}
