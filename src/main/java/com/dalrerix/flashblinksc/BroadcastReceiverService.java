/*
 * Runs as a started service that loads flash settings from preferences into static fields and
 * registers receivers for calls, SMS, alarms, battery and flash-off events. Those receivers read
 * the shared static flags and start a sequence through CallFlash. CallFlash packs its arguments
 * and runs a Flashing task, which opens the camera through one of three drivers. The task toggles
 * the light in 1 ms sleep steps while flashblink stays true, then releases the camera. flashblink
 * is the shared stop signal: callers set it before CallFlash, and timer threads or other code
 * clear it. flashactive keeps a second sequence from starting while one runs.
 */
package com.dalrerix.flashblinksc;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.Calendar;
import java.util.Date;

/**
 * All state is static, so receivers and tasks reach it without a service instance, and it outlives
 * each service instance within the process.
 */
public class BroadcastReceiverService extends Service {

	/**
	 * Set to the application context in onCreate; drivers 2 and 3 need it to initialize the flash.
	 */
	public static Context global_context = null;
	/**
	 * Driver 1 camera and its parameters; null until initCamera_1 opens it, and reset to null by
	 * CameraRelease.
	 */
	public static Camera mCamera;
	public static Camera.Parameters mParams;
	/**
	 * True after getCamera succeeds and false again after CameraRelease; Flashing opens the camera
	 * only while this is false.
	 */
	public static boolean initialized = false;
	/**
	 * Sleep step in milliseconds; each duration value counts these steps, so the loops can check
	 * flashblink once per step and stop early.
	 */
	public static int MIN_SPLASH_DURATION = 1;
	/**
	 * A non-null receiver field means that receiver is registered; onCreate registers only when
	 * the field is null, and onDestroy clears it.
	 */
	public static BroadcastReceiver call_receiver = null;
	public static BroadcastReceiver messages_receiver = null;
	public static BroadcastReceiver battery_receiver = null;
	public static BroadcastReceiver alarms_receiver = null;
	public static BroadcastReceiver off_flash_receiver = null;
	/**
	 * Holds the six values of the latest CallFlash in order: on time, off time, strobe 1/0, count,
	 * pause, repeat 1/0.
	 */
	public static Object[] ArrayParam;

	/**
	 * Run signal for the flashing loop and the test timer; every wait loop checks it each step and
	 * ends once it turns false.
	 */
	public static boolean flashblink;

	/**
	 * On and off durations per event type, in MIN_SPLASH_DURATION steps.
	 */
	public static int inmsec1_call;
	public static int outmsec1_call;
	public static int inmsec1_misscall;
	public static int outmsec1_misscall;
	public static int inmsec1_sms;
	public static int outmsec1_sms;
	public static int inmsec1_alarm;
	public static int outmsec1_alarm;
	public static int inmsec1_app;
	public static int outmsec1_app;

	/**
	 * Set by BatteryReceiver; with chek_safe on, AlarmReceiver skips flashing while this is true.
	 */
	public static boolean bat_lev = false;
	/**
	 * True while a Flashing loop is running; a new task and testCallFlash both do nothing while it
	 * is set.
	 */
	public static boolean flashactive = false;
	/**
	 * Minutes after which threadsleep clears flashblink, used only when chek_active_save is on.
	 */
	public static int active_min = 5;
	/**
	 * When set, flashing starts only if SensorController reports face down, and it stops once that
	 * check turns false.
	 */
	public static boolean active_accel = false;
	public static int sensitivity = 10;

	public static boolean chek_call = true;
	public static boolean chek_misscall = true;
	public static boolean missevent = false;
	public static boolean global_enabled = true;
	public static boolean chek_sms = true;
	public static boolean chek_app = false;
	public static boolean chek_alarm = true;
	public static boolean chek_call_strobe = true;
	public static boolean chek_misscall_strobe = false;
	public static boolean chek_sms_strobe = false;
	public static boolean chek_app_strobe = true;
	public static boolean chek_alarm_strobe = false;
	public static boolean chek_safe = true;
	/**
	 * When set, flashing is allowed only from hour 6 through hour 22.
	 */
	public static boolean chek_night = true;
	public static boolean chek_active_save = false;
	/**
	 * 1 selects the Camera API, 2 FlashlightControllerL, and any other value FlashlightController.
	 */
	public static int driver_ver = 1;
	/**
	 * When true and the camera is initialized, Flashing first turns the light off and releases it
	 * before it starts.
	 */
	public static boolean flashligth = false;
	/**
	 * Camera id as a string; getCamera maps "-1" or "" to "0".
	 */
	public static String camera_id = "0";

	public static boolean repeat_call = true;
	public static boolean repeat_miss = true;
	public static boolean repeat_sms = true;
	public static boolean repeat_alarm = true;
	public static boolean repeat_app = true;

	/**
	 * In strobe mode, the count is flashes per burst and the pause is the wait in steps after each
	 * burst.
	 */
	public static int call_count;
	public static int pause_call_count;
	public static int misscall_count;
	public static int pause_misscall_count;
	public static int sms_count;
	public static int pause_sms_count;
	public static int alarm_count;
	public static int pause_alarm_count;
	public static int app_count;
	public static int pause_app_count;

	public static PreferenceScreen test_call;
	public static PreferenceScreen test_misscall;
	public static PreferenceScreen test_sms;
	public static PreferenceScreen test_alarm;
	public static PreferenceScreen test_app;
	public static PreferenceScreen aboutScreen;
	public static PreferenceScreen SelectAppScreen;
	public static ListPreference SelectFlashlightScreen;
	public static ListPreference SelectDriverScreen;
	public static CheckBoxPreference AppCheckBox;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		global_context = getApplicationContext();

		// The enabled switch comes from a separate "global_setting" file, not from the default
		// preferences read below.
		SharedPreferences settings = global_context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
		global_enabled = settings.getBoolean("enabled", true);

		settings = PreferenceManager.getDefaultSharedPreferences(global_context);

		// Each numeric setting is stored as a string and parsed by getsetting.
		inmsec1_call = getsetting(settings, "income_call_in", "25");
		outmsec1_call = getsetting(settings, "income_call_out", "50");
		inmsec1_misscall = getsetting(settings, "missed_call_in", "25");
		outmsec1_misscall = getsetting(settings, "missed_call_out", "1000");
		inmsec1_sms = getsetting(settings, "income_sms_in", "10");
		outmsec1_sms = getsetting(settings, "income_sms_out", "500");
		inmsec1_alarm = getsetting(settings, "income_alarm_in", "300");
		outmsec1_alarm = getsetting(settings, "income_alarm_out", "300");
		inmsec1_app = getsetting(settings, "income_app_in", "25");
		outmsec1_app = getsetting(settings, "income_app_out", "50");

		chek_call = settings.getBoolean("income_call", true);
		chek_misscall = settings.getBoolean("missed_call", true);
		chek_sms = settings.getBoolean("income_sms", true);
		chek_alarm = settings.getBoolean("income_alarm", true);
		chek_app = settings.getBoolean("income_app", false);
		chek_safe = settings.getBoolean("safe_mode", true);
		chek_night = settings.getBoolean("sleep_time", true);

		repeat_call = settings.getBoolean("income_call_repeat", true);
		repeat_miss = settings.getBoolean("income_miss_repeat", true);
		repeat_sms = settings.getBoolean("income_sms_repeat", true);
		repeat_alarm = settings.getBoolean("income_alarm_repeat", true);
		repeat_app = settings.getBoolean("income_app_repeat", true);

		call_count = getsetting(settings, "income_call_count", "10");
		pause_call_count = getsetting(settings, "income_call_wait", "1000");
		misscall_count = getsetting(settings, "missed_call_count", "10");
		pause_misscall_count = getsetting(settings, "missed_call_wait", "1000");
		sms_count = getsetting(settings, "income_sms_count", "10");
		pause_sms_count = getsetting(settings, "income_sms_wait", "50");
		alarm_count = getsetting(settings, "income_alarm_count", "10");
		pause_alarm_count = getsetting(settings, "income_alarm_wait", "50");
		app_count = getsetting(settings, "income_app_count", "3");
		pause_app_count = getsetting(settings, "income_app_wait", "500");

		active_min = getsetting(settings, "active_safe_mode_value", "5");

		chek_call_strobe = settings.getBoolean("income_call_strobe", true);
		chek_misscall_strobe = settings.getBoolean("missed_call_strobe", false);
		chek_sms_strobe = settings.getBoolean("income_sms_strobe", false);
		chek_alarm_strobe = settings.getBoolean("income_alarm_strobe", false);
		chek_app_strobe = settings.getBoolean("income_app_strobe", true);

		chek_active_save =  settings.getBoolean("active_safe_mode", false);

		driver_ver = getsetting(settings, "drivers_id", "1");
		camera_id = settings.getString("camera_id", "0");

		active_accel =  settings.getBoolean("active_accel", false);

		sensitivity = getsetting(settings, "accel_sensitivity_count", "10");

		// Falls back to an older driver on older Android versions. Driver 2 needs an API level
		// above LOLLIPOP. Driver 3 becomes 2 at M or below, and then 1 at LOLLIPOP or below.
		if (driver_ver == 2 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
			 driver_ver = 1;

		if (driver_ver == 3)
		{
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
				driver_ver = 2;

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
				driver_ver = 1;
		}

		// Screen-off, alarm dismiss and alarm snooze broadcasts all go to FlashOffReceiver.
		IntentFilter intentFOffFlash = new IntentFilter();
		intentFOffFlash.addAction(Intent.ACTION_SCREEN_OFF);
		intentFOffFlash.addAction("com.android.deskclock.ALARM_DONE");
		intentFOffFlash.addAction("com.android.deskclock.ALARM_SNOOZE");
		intentFOffFlash.addAction("com.htc.lockscreen.volumekey");
		intentFOffFlash.addAction("alarm_killed");			//alarm killed
		intentFOffFlash.addAction("cancel_snooze");			//alert snooze canceled
		intentFOffFlash.addAction("cancel_alert");			//alerts canceled
		intentFOffFlash.addAction("com.htc.intent.lockscreen.StopAlarmRinging"); //htc
		intentFOffFlash.addAction("com.htc.intent.action.snooze.dismiss.receive"); //for HTC
		intentFOffFlash.addAction("cancel_snooze_alarmclock");
		intentFOffFlash.addAction("shutdown_alarmclock");
		// The null check prevents a second registration if onCreate runs again while the static
		// field is still set.
		if (off_flash_receiver == null) {
			off_flash_receiver = new FlashOffReceiver();
			registerReceiver(off_flash_receiver, intentFOffFlash);
		}

		IntentFilter intentFCalls = new IntentFilter();
		intentFCalls.addAction("android.intent.action.PHONE_STATE");
		if (call_receiver == null) {
			call_receiver = new CallReceiver();
			registerReceiver(call_receiver, intentFCalls);
		}

		IntentFilter intentFSMS = new IntentFilter();
		intentFSMS.addAction("android.provider.Telephony.SMS_RECEIVED");
		intentFSMS.setPriority(0);
		if (messages_receiver == null) {
			messages_receiver = new SMSReceiver();
			registerReceiver(messages_receiver, intentFSMS);
		}

		IntentFilter intentFAlarms = new IntentFilter();
		intentFAlarms.addAction("com.android.deskclock.ALARM_ALERT");
		intentFAlarms.addAction("com.android.alarmclock.ALARM_ALERT");
		intentFAlarms.addAction("com.htc.worldclock.ALARM_ALERT");
		intentFAlarms.addAction("com.sonyericsson.alarm.ALARM_ALERT");
		intentFAlarms.addAction("com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT");
		intentFAlarms.addAction("com.htc.android.worldclock.ALARM_ALERT");
		intentFAlarms.addAction("zte.com.cn.alarmclock.ALARM_ALERT");
		intentFAlarms.addAction("com.motorola.blur.alarmclock.ALARM_ALERT");
		intentFAlarms.addAction("com.motorola.blur.alarmclock.ALARM_ALERT");
		intentFAlarms.addAction("com.urbandroid.sleep.alarmclock.ALARM_ALERT");
		intentFAlarms.addAction("com.splunchy.android.alarmclock.ALARM_ALERT");
		intentFAlarms.addAction("com.lge.clock.alarmclock");
		if (alarms_receiver == null) {
			alarms_receiver = new AlarmReceiver();
			registerReceiver(alarms_receiver, intentFAlarms);
		}

		// Both short and ACTION_-prefixed forms are listed; BatteryReceiver only checks whether
		// the action ends in "LOW".
		IntentFilter intentFBattery = new IntentFilter();
		intentFBattery.addAction("android.intent.action.BATTERY_LOW");
		intentFBattery.addAction("android.intent.action.BATTERY_OKAY");
		intentFBattery.addAction("android.intent.action.ACTION_BATTERY_LOW");
		intentFBattery.addAction("android.intent.action.ACTION_BATTERY_OKAY");
		if (battery_receiver == null) {
			battery_receiver = new BatteryReceiver();
			registerReceiver(battery_receiver, intentFBattery);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY asks the system to recreate the service after killing it, so onCreate
		// registers the receivers again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {

		// Each receiver is unregistered and its field set to null, so the next onCreate registers
		// a fresh one.
		if (off_flash_receiver != null) {
			unregisterReceiver(off_flash_receiver);
			off_flash_receiver =  null;
		}

		if (call_receiver != null) {
			unregisterReceiver(call_receiver);
			call_receiver =  null;
		}

		if (messages_receiver != null) {
			unregisterReceiver(messages_receiver);
			messages_receiver =  null;
		}

		if (alarms_receiver != null) {
			unregisterReceiver(alarms_receiver);
			alarms_receiver = null;
		}

		if (battery_receiver != null) {
			unregisterReceiver(battery_receiver);
			battery_receiver = null;
		}

	}

	/**
	 * Reads a number stored as a string, as SettingsActivity.getsetting does: "" gives DEFF.
	 */
	private static int getsetting(SharedPreferences settings, String KEY, String DEFF) {
		String s = settings.getString(KEY, DEFF);
		// An empty string falls back to DEFF; any other non-numeric text makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(s.equals("") ? DEFF : s);
	}

	public static boolean initCamera_1(String cam_id) {
		// an already opened camera counts as success
		boolean result = true;
		if (mCamera == null) {
			try {
				// A bad id string throws NumberFormatException, which is a RuntimeException, so
				// the catch below also handles it.
				mCamera = Camera.open(Integer.parseInt(cam_id));
				mParams = mCamera.getParameters();
				result = true;
			} catch  (RuntimeException e) {
				SettingsActivity.msg("Error: "+e.getMessage());
				result = false;
			}
		}

		return (result);
	}

	/**
	 * Normalizes the id, then picks the init method by driver number; for example, driver 1 with
	 * "-1" opens camera 0.
	 */
	public static boolean getCamera(int driver,String cam_id){
		boolean result=false;
		String camera_id_tmp;

		if (cam_id.equals("-1") || cam_id.equals(""))
			camera_id_tmp = "0";
		else
			camera_id_tmp = cam_id;

		if (driver==1)
			result = BroadcastReceiverService.initCamera_1(camera_id_tmp);
		else if(driver==2)
			result = BroadcastReceiverService.initCamera_2(camera_id_tmp);
		else
			result = BroadcastReceiverService.initCamera_3(camera_id_tmp);

		return (result);
	}

	/**
	 * Driver 1 needs mCamera to be open here. Every branch clears initialized so the next sequence
	 * reopens the camera.
	 */
	public static void CameraRelease(int driver)
	{
		if (driver==1){
			mCamera.stopPreview();
			mCamera.release();
			mCamera=null;
			initialized=false;
		}else if (driver==2){
			CameraClose_2();
			initialized=false;
		}else{
			CameraClose_3();
			initialized=false;
		}
	}

	/**
	 * For driver 1, torch mode switches the light on and FLASH_MODE_OFF switches it off;
	 * startPreview runs after each parameter change.
	 */
	public static void flashws(boolean sw,int driver){
		if (sw) {
			if (driver==1){
				mParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(mParams);
				mCamera.startPreview();
			}else if(driver==2){
				Flashlight_driver_2(true);
			}else{
				Flashlight_driver_3(true);
			}
		} else {
			if (driver==1){
				mParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(mParams);
				mCamera.startPreview();
			}else if(driver==2){
				Flashlight_driver_2(false);
			}else{
				Flashlight_driver_3(false);
			}
		}
	}

	/**
	 * Starts a short test sequence and a timer thread. The thread clears flashblink after about
	 * 2000 one-millisecond sleeps, or exits sooner if flashblink is already false. It is skipped
	 * when disabled or while a sequence is running.
	 */
	public static void testCallFlash(final int inmsec,final int outmsec,
									 final boolean strobe,final int count,
									 final int pause , final boolean check_repeat){

		if (BroadcastReceiverService.global_enabled){
			if(!flashactive) {
				flashblink=true;
				CallFlash( inmsec, outmsec, strobe, count , pause , check_repeat);
				Thread thread_test = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							for (int i = 0; i < 2000; i = i + 1) {
								if (flashblink)
									Thread.sleep(MIN_SPLASH_DURATION);
								else
									break;
							}
							flashblink=false;
						} catch (final InterruptedException e) {
							SettingsActivity.msg("Error: " + e);
						}
					}
				});
				thread_test.start();

			}
		}

	}

	/**
	 * Booleans become 1 or 0 because the task takes only Integer arguments. The cast below is
	 * valid because the array was created as Integer[].
	 */
	public static void CallFlash(int inmsec, int outmsec, boolean strobe, int count, int pause , boolean check_repeat)
	{
		ArrayParam = new Integer[6];
		ArrayParam[0] = inmsec;
		ArrayParam[1] = outmsec;
		if (strobe){
			ArrayParam[2] = 1;
		}else{
			ArrayParam[2] = 0;
		}
		ArrayParam[3] = count;
		ArrayParam[4] = pause;
		if (check_repeat){
			ArrayParam[5] = 1;
		}else{
			ArrayParam[5] = 0;
		}

		Flashing flashing = new Flashing();
		flashing.execute((Integer[])ArrayParam);
	}

	/**
	 * Runs one flash sequence off the main thread, from camera setup to release.
	 */
	private static class Flashing extends AsyncTask<Integer, Void,Void> {

		private int inmsec = 0;
		private int outmsec = 0;
		private boolean strobe = false;
		private int count= 0;
		private int pause= 0;
		private boolean check_repeat= false;

		public Flashing() {
		}

		@Override
		protected Void doInBackground(Integer... params) {

			// Unpacks the six values in the order CallFlash stored them.
			inmsec=params[0];
			outmsec=params[1];
			strobe=(params[2]!=0);
			count=params[3];
			pause=params[4];
			check_repeat=(params[5]!=0);

			// The driver and camera id are read once, so the release at the end uses the same
			// driver the camera was opened with.
			int driver=BroadcastReceiverService.driver_ver;
			String cam_id= BroadcastReceiverService.camera_id;

			// If the steady flashlight is on, it is switched off and released first, so the
			// sequence can reopen the camera.
			if (BroadcastReceiverService.flashligth) {

				if (BroadcastReceiverService.initialized) {
					BroadcastReceiverService.flashws(false,driver);
					BroadcastReceiverService.CameraRelease(driver);
					SettingsActivity.iconFlashOff();
					BroadcastReceiverService.flashligth = false;
				}

			}


			if (BroadcastReceiverService.global_enabled){
				// Stays true only if every enabled check passes: the night window, then the
				// face-down check.
				boolean cheking = true;

				if (!BroadcastReceiverService.flashactive) {


					if ((BroadcastReceiverService.chek_night == true) &&
							(cheking == true)) {

							// Only the hour counts: 22:59 gives 22 and is allowed, while 23:00 or
							// 05:59 blocks flashing.
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(System.currentTimeMillis());
							Date date = cal.getTime();
							int mHour = date.getHours();

							if (mHour <= 22 && mHour >= 6) {
								cheking = true;
							} else {
								cheking = false;
							}
					}

				   if ((BroadcastReceiverService.active_accel == true)  && (cheking == true))
					   cheking = SensorController.isFacedown();

					if ((cheking == true))
					{
						// If the open fails, initialized stays false and the loop below never
						// runs.
						if (!BroadcastReceiverService.initialized) {
							BroadcastReceiverService.initialized=BroadcastReceiverService.getCamera(driver,cam_id);
						}

						// Sleeps active_min minutes, for example 5 × 60 × 1000 = 300000 ms, then
						// ends the sequence by clearing flashblink.
						Thread threadsleep = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(BroadcastReceiverService.active_min * 60 * 1000);
									if (flashblink)
										flashblink = false;
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						});

						// Polls every 3 s and clears flashblink once the phone is no longer face
						// down; it exits without clearing if flashblink was already false.
						Thread threadAccelOffFlash = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									while (SensorController.isFacedown()) {
										if (flashblink)
											Thread.sleep(3000);
										else
											break;
									}
									flashblink=false;
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						});

						// Helper threads start only when the loop will actually run.
						if (flashblink && initialized) {
							if (BroadcastReceiverService.chek_active_save)
								threadsleep.start();
							if (BroadcastReceiverService.active_accel)
								threadAccelOffFlash.start();
						}

						while (flashblink && initialized) {
							flashactive = true;
							try {
								// Each strobe pass gives count flashes, then a pause. With the
								// call defaults (10 flashes, 25 on, 50 off, pause 1000), that is
								// about 750 steps of flashing and 1000 steps of pause.
								if (strobe) {

										for (int j = 0; j < count; j = j + 1) {
											if (flashblink)
												BroadcastReceiverService.flashws(true,driver);
											else
											    break;
											for (int k = 0; k < inmsec; k = k + 1) {
												if (flashblink)
											  	    Thread.sleep(MIN_SPLASH_DURATION);
												else
													break;
											}
											// Runs even when the on-wait ended early, so a stop
											// during the on phase still switches the light off.
											BroadcastReceiverService.flashws(false,driver);
											for (int k = 0; k < outmsec; k = k + 1) {
												if (flashblink)
													Thread.sleep(MIN_SPLASH_DURATION);
												else
													break;
											}
										}

										// The pause is skipped once a stop has been requested, so
										// the loop exits promptly.
										if (flashblink){
											for (int p = 0; p < pause; p = p + 1) {
												if (flashblink)
													Thread.sleep(MIN_SPLASH_DURATION);
												else
													break;
											}
										}

								} else {
									// Non-strobe mode gives one on/off cycle per pass and ignores
									// count and pause.
									BroadcastReceiverService.flashws(true,driver);
									for (int k = 0; k < inmsec; k = k + 1) {
										if (flashblink)
											Thread.sleep(MIN_SPLASH_DURATION);
										else
											break;
									}
									BroadcastReceiverService.flashws(false,driver);
									for (int k = 0; k < outmsec; k = k + 1) {
										if (flashblink)
											Thread.sleep(MIN_SPLASH_DURATION);
										else
											break;
									}
								}
							} catch (InterruptedException e) {
								SettingsActivity.msg("Error: " + e);
							}
							// Without repeat, the sequence ends after one pass even while
							// flashblink is still true.
							if (!check_repeat) {
								break;
							}
						}

						// Interrupting makes the helpers' sleep throw InterruptedException, so
						// they end without clearing flashblink later.
						if (threadsleep.isAlive())
							threadsleep.interrupt();

						if (threadAccelOffFlash.isAlive())
							threadAccelOffFlash.interrupt();

						// CameraRelease clears initialized, so the next task opens the camera
						// again.
						if (initialized) {
							BroadcastReceiverService.CameraRelease(driver);
						}
						// Clearing this lets the next CallFlash or testCallFlash start a sequence.
						flashactive = false;
					}

				}
			}

			return null;
		}

		@Override
		protected void onCancelled(Void resul) {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Driver 2 delegates init, switching and release to FlashlightControllerL.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static boolean initCamera_2(String cam_id)
	{
		return FlashlightControllerL.FlashlightInitialized(BroadcastReceiverService.global_context,cam_id);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void Flashlight_driver_2(boolean enabled)
	{
		FlashlightControllerL.setFlashlight(enabled);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void CameraClose_2()
	{
		FlashlightControllerL.release();
	}

	/**
	 * Driver 3 delegates init, switching and release to FlashlightController.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static boolean initCamera_3(String cam_id)
	{
		return FlashlightController.FlashlightInitialized(BroadcastReceiverService.global_context,cam_id);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static void Flashlight_driver_3(boolean enabled)
	{
		FlashlightController.setFlashlight(enabled);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static void CameraClose_3()
	{
		FlashlightController.release();
	}
}
