/*
 * Drives the flash through CameraManager torch mode, keeping its state in static fields.
 * FlashlightInitialized must succeed first, setFlashlight then switches the torch, and release
 * turns it off and forgets the camera. Calls made before a successful init, or after release, hit
 * a null manager and are reported through SettingsActivity.msg rather than thrown.
 */
package com.dalrerix.flashblinksc;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Build;

/**
 * Flash driver 3: the torch mode of CameraManager (API 23), which needs no open camera.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FlashlightController {

	private static CameraManager mCameraManager;
	private static String mCameraId;

	/**
	 * Checks that the camera exists; an error is reported, not thrown.
	 */
	public static boolean FlashlightInitialized(Context ctx, String cam_id) {
		try {
			mCameraManager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
			// The result is unused; the call only serves to throw for an unknown id.
			mCameraManager.getCameraCharacteristics(cam_id);
			mCameraId = cam_id;
			return true;
		} catch (Exception e) {
			SettingsActivity.msg("Error: " + e.getMessage());
			mCameraId = null;
			return false;
		}
	}

	public static void setFlashlight(boolean enabled) {
		try {
			mCameraManager.setTorchMode(mCameraId, enabled);
		} catch (Exception e) {
			SettingsActivity.msg("Error: " + e.getMessage());
		}
	}

	public static void release() {
		if (mCameraId != null)
			setFlashlight(false);
		mCameraId = null;
		mCameraManager = null;
	}
}
