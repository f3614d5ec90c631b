/*
 * Drives each alert from the outside under Robolectric. Broadcasts are sent to the application and
 * the main looper is idled so that registered receivers run. The outcome is read from driver 1's
 * torch state and from the pattern recorded in BroadcastReceiverService.ArrayParam. flashes and
 * staysDark poll for the torch, with staysDark waiting only 400 ms, and ends waits for both flags
 * to drop. Every test starts the app through App.start, and AppTest clears state after each one.
 */
package com.dalrerix.flashblinksc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.TimeZone;

/** The alerts, through the receivers that the service registers. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends AppTest {

	/**
	 * Expected values of ArrayParam; the call and missed patterns differ at index 1, 50 against
	 * 1000, which the missed-call test uses to tell them apart.
	 */
	private static final Integer[] CALL = {25, 50, 1, 10, 1000, 1};
	private static final Integer[] MISSED = {25, 1000, 0, 10, 1000, 1};
	private static final Integer[] SMS = {10, 500, 0, 10, 50, 1};

	private static void send(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
		// Idling lets the receivers, which run on the main looper, handle the broadcast before the
		// test goes on.
		App.idle();
	}

	private static void phone(String state) {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		App.idle();
	}

	private static boolean flashes() {
		return App.waitFor(App::torch, 3000);
	}

	private static boolean staysDark() {
		return !App.waitFor(App::torch, 400);
	}

	private static boolean ends() {
		return App.waitFor(() -> !BroadcastReceiverService.flashactive && !BroadcastReceiverService.flashblink, 3000);
	}

	@Test
	public void ringingFlashesTheCallPatternAndAnsweringStopsIt() {
		App.start();
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		assertTrue(flashes());
		assertArrayEquals(CALL, BroadcastReceiverService.ArrayParam);
		// OFFHOOK clears missevent, so the IDLE that follows must not flash the missed pattern.
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertTrue(ends());
		assertFalse(App.torch());
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		assertTrue("an answered call is not missed", staysDark());
	}

	@Test
	public void unansweredCallFlashesTheMissedPattern() {
		App.start();
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		assertTrue(flashes());
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		// The torch alone could still belong to the call pattern, so the wait also requires index
		// 1 to read 1000.
		assertTrue(App.waitFor(() -> App.torch() && BroadcastReceiverService.ArrayParam[1].equals(1000), 3000));
		assertArrayEquals(MISSED, BroadcastReceiverService.ArrayParam);
	}

	@Test
	public void smsFlashesUnlessSwitchedOff() {
		App.start();
		send("android.provider.Telephony.SMS_RECEIVED");
		assertTrue(flashes());
		assertArrayEquals(SMS, BroadcastReceiverService.ArrayParam);
		// Stopped and restarted so that the stored income_sms value is read again at start.
		App.stop();
		App.store("income_sms", false);
		App.start();
		send("android.provider.Telephony.SMS_RECEIVED");
		assertTrue(staysDark());
	}

	@Test
	public void alarmFlashesTheAlarmPattern() {
		App.start();
		send("com.android.deskclock.ALARM_ALERT");
		assertTrue(flashes());
		assertArrayEquals(new Integer[] {300, 300, 0, 10, 50, 1}, BroadcastReceiverService.ArrayParam);
	}

	@Test
	public void safeModeSkipsAlertsWhileTheBatteryIsLow() {
		App.start();
		// After BATTERY_LOW, all four alerts are expected to stay dark, and one SMS sent after
		// BATTERY_OKAY is expected to flash again.
		send("android.intent.action.BATTERY_LOW");
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		send("android.provider.Telephony.SMS_RECEIVED");
		send("com.android.deskclock.ALARM_ALERT");
		assertTrue(staysDark());
		send("android.intent.action.BATTERY_OKAY");
		send("android.provider.Telephony.SMS_RECEIVED");
		assertTrue(flashes());
	}

	@Test
	public void screenOffEndsAFlash() {
		App.start();
		send("com.android.deskclock.ALARM_ALERT");
		assertTrue(flashes());
		send(Intent.ACTION_SCREEN_OFF);
		assertTrue(ends());
		assertFalse(App.torch());
	}

	@Test
	public void nightRuleHoldsFrom23To6() {
		TimeZone zone = TimeZone.getDefault();
		try {
			App.store("sleep_time", true);
			App.start();
			// Whole hours since the epoch, taken mod 24, give the current UTC hour.
			int utcHour = (int) (System.currentTimeMillis() / 3_600_000L % 24);
			TimeZone.setDefault(TimeZone.getTimeZone(offsetTo(2, utcHour)));
			send("android.provider.Telephony.SMS_RECEIVED");
			assertTrue("02:xx: no flash", staysDark());
			TimeZone.setDefault(TimeZone.getTimeZone(offsetTo(12, utcHour)));
			send("android.provider.Telephony.SMS_RECEIVED");
			assertTrue("12:xx: flash", flashes());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** A zone in which the local hour is the one wanted. */
	private static String offsetTo(int hour, int utcHour) {
		// Example: wanting hour 02 at UTC hour 20 gives (2 - 20 + 24) % 24 = 6, so GMT+06:00;
		// wanting 12 gives 16, which exceeds 12 and becomes -8, so GMT-08:00. The offset always
		// ends up within -11..12 hours.
		int offset = (hour - utcHour + 24) % 24;
		if (offset > 12)
			offset -= 24;
		return String.format("GMT%s%02d:00", offset < 0 ? "-" : "+", Math.abs(offset));
	}

	@Test
	public void autoOffEndsARepeatingFlash() {
		App.store("active_safe_mode", true);
		// With an auto-off time of "0", the call pattern, which would otherwise repeat, is
		// expected to end by itself.
		App.store("active_safe_mode_value", "0");
		App.start();
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		assertTrue("the repeating call flash ends by itself", ends());
	}

	@Test
	public void faceDownOnlyFlashesWhileLyingFaceDown() {
		App.store("active_accel", true);
		App.start();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sensors);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadow.addSensor(accel);
		// Gravity along +z reads as face up and along -z as face down.
		float[] faceUp = {0f, 0f, 9.8f};
		float[] faceDown = {0f, 0f, -9.8f};

		send("android.provider.Telephony.SMS_RECEIVED");
		// The reading is sent after the SMS, once a listener has registered.
		read(shadow, accel, faceUp);
		assertTrue(staysDark());

		send("android.provider.Telephony.SMS_RECEIVED");
		read(shadow, accel, faceDown);
		assertTrue(flashes());
		read(shadow, accel, faceUp);
		assertTrue("picking the phone up ends the flash", ends());
	}

	/** Hands the next accelerometer reading to the listener that SensorController waits on. */
	private static void read(ShadowSensorManager shadow, Sensor accel, float[] values) {
		// Waits for a registered listener, since an event sent with none would be lost.
		assertTrue(App.waitFor(() -> !shadow.getListeners().isEmpty(), 5000));
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, values).build());
	}

	@Test
	public void serviceStartedAloneReadsTheStoredSettings() {
		App.store("income_call_in", "100");
		App.store("income_app_count", "7");
		App.store("missed_call_out", "");
		App.store("drivers_id", "3");
		App.store("active_safe_mode_value", "2");
		// Created without the activity, so only values read from stored preferences can account
		// for these fields.
		App.service = Robolectric.buildService(BroadcastReceiverService.class).create();
		assertEquals(100, BroadcastReceiverService.inmsec1_call);
		assertEquals(7, BroadcastReceiverService.app_count);
		assertEquals("empty gives the default", 1000, BroadcastReceiverService.outmsec1_misscall);
		assertEquals(3, BroadcastReceiverService.driver_ver);
		assertEquals(2, BroadcastReceiverService.active_min);
	}
}
