/*
 * Opens a camera2 device and a capture session on a private handler thread, and waits on latches
 * so that FlashlightInitialized returns only once both are ready or have failed. setFlashlight
 * reuses the kept request builder, changing only FLASH_MODE and sending the request again, so the
 * torch stays in the last mode set. All fields are static, so only one camera is held at a time.
 * release tears everything down and nulls it, which also readies the class for another init.
 */
package com.dalrerix.flashblinksc;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Flash driver 2 (API 21, before torch mode existed): the camera is opened with camera2 and a
 * capture session on a SurfaceTexture keeps a repeating preview request whose flash mode is TORCH
 * or OFF.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FlashlightControllerL {

	private static HandlerThread mThread;
	private static Handler mHandler;
	private static CameraDevice mCameraDevice;
	private static CameraCaptureSession mSession;
	private static CaptureRequest.Builder mBuilder;
	private static SurfaceTexture mSurfaceTexture;
	private static Surface mSurface;

	/**
	 * Blocks until the camera is open and its session configured, as the callers go on to light
	 * the torch at once. Camera callbacks run on a thread of their own, so this may be called on
	 * the main thread too. An error is reported, not thrown.
	 */
	public static boolean FlashlightInitialized(Context ctx, String cam_id) {
		// Releases any earlier camera and thread first, so a repeated init does not leave the old
		// ones open.
		release();
		try {
			CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
			mThread = new HandlerThread("FlashBlinkSC.camera2");
			mThread.start();
			mHandler = new Handler(mThread.getLooper());

			// Every callback outcome counts the latch down, so a failure ends the wait at once;
			// only a camera that never answers uses the full 3 s.
			final CountDownLatch opened = new CountDownLatch(1);
			manager.openCamera(cam_id, new CameraDevice.StateCallback() {
				@Override
				public void onOpened(CameraDevice camera) {
					mCameraDevice = camera;
					opened.countDown();
				}

				@Override
				public void onDisconnected(CameraDevice camera) {
					camera.close();
					opened.countDown();
				}

				@Override
				public void onError(CameraDevice camera, int error) {
					camera.close();
					opened.countDown();
				}
			}, mHandler);
			opened.await(3, TimeUnit.SECONDS);
			// The await's result is not checked: success is judged only by whether onOpened stored
			// the device.
			if (mCameraDevice == null)
				throw new IllegalStateException("camera " + cam_id + " did not open");

			// With no buffer size set, the camera picks the nearest supported preview size.
			mSurfaceTexture = new SurfaceTexture(0);
			mSurface = new Surface(mSurfaceTexture);
			final CountDownLatch configured = new CountDownLatch(1);
			mCameraDevice.createCaptureSession(Collections.singletonList(mSurface),
					new CameraCaptureSession.StateCallback() {
						@Override
						public void onConfigured(CameraCaptureSession session) {
							mSession = session;
							configured.countDown();
						}

						@Override
						public void onConfigureFailed(CameraCaptureSession session) {
							configured.countDown();
						}
					}, mHandler);
			configured.await(3, TimeUnit.SECONDS);
			if (mSession == null)
				throw new IllegalStateException("camera " + cam_id + " has no capture session");

			// Built once and kept; its only target is the one surface the session was created
			// with, which the request must name.
			mBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			mBuilder.addTarget(mSurface);
			return true;
		} catch (Exception e) {
			SettingsActivity.msg("Error: " + e.getMessage());
			release();
			return false;
		}
	}

	public static void setFlashlight(boolean enabled) {
		try {
			mBuilder.set(CaptureRequest.FLASH_MODE, enabled
					? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
			// A new repeating request replaces the previous one, so the flash mode holds until the
			// next call.
			mSession.setRepeatingRequest(mBuilder.build(), null, mHandler);
		} catch (Exception e) {
			SettingsActivity.msg("Error: " + e.getMessage());
		}
	}

	public static void release() {
		if (mSession != null) {
			// Puts the torch out before the session closes, and only when a session exists.
			setFlashlight(false);
			mSession.close();
		}
		if (mCameraDevice != null)
			mCameraDevice.close();
		if (mSurface != null)
			mSurface.release();
		if (mSurfaceTexture != null)
			mSurfaceTexture.release();
		if (mThread != null)
			mThread.quitSafely();
		mSession = null;
		mCameraDevice = null;
		mBuilder = null;
		mSurface = null;
		mSurfaceTexture = null;
		mThread = null;
		mHandler = null;
	}
}
