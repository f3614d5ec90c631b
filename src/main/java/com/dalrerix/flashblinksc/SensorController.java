/*
 * Answers whether the device lies face down by taking one accelerometer reading. isFacedown holds
 * a dim-screen wake lock, registers a listener on a background handler thread, then spins on a
 * shared volatile flag until the listener has computed the result and unregistered itself. The
 * static fields carry the sensor manager, the flag and the result between the calling thread and
 * the handler thread.
 */
package com.dalrerix.flashblinksc;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;

public class SensorController {    	
	
	/**
	 * Written by the listener on the handler thread, and read by isFacedown only after waitSensor
	 * turns false.
	 */
	private static boolean results = false;
	/**
	 * Volatile so that the spinning caller sees the handler thread clear it.
	 */
	private static volatile boolean waitSensor = false;
	private static SensorEventListener accelerometerListener;	
	private static final String TAG = "FlashBlinkSC.sensor";
	private static Handler mHandler;
	static SensorManager sensorManager;
	
    /**
     * Synchronized so that concurrent first calls start only one handler thread; later calls reuse
     * it.
     */
    private static synchronized void ensureHandler() {
        if (mHandler == null) {
	        HandlerThread thread = new HandlerThread("FlashBlinkSC.sensor", Process.THREAD_PRIORITY_BACKGROUND);
	        thread.start();
        
	        mHandler = new Handler(thread.getLooper());
        }
    }	
	
	private static boolean initialized_sensor() {
	    // Set before the listener is registered, so the caller's wait cannot miss a reading that
	    // arrives quickly.
	    waitSensor = true;
	    boolean retVal = false;
	    
		sensorManager = (SensorManager) BroadcastReceiverService.global_context.getSystemService(Context.SENSOR_SERVICE);
	    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);    
        
        if (sensor != null)
        {
	        retVal = true;	        
	       	accelerometerListener = new sensoreventlistener();
	       	
	        ensureHandler();	       	
	        sensorManager.registerListener(accelerometerListener, sensor, SensorManager.SENSOR_DELAY_FASTEST, mHandler);
        }

        return retVal;
	}
	
	public static boolean isFacedown()	{			
        PowerManager pm = (PowerManager) BroadcastReceiverService.global_context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        wl.acquire();
        
        if (initialized_sensor())
	    {            	    	     
	        // Block until the listener has handled the first accelerometer reading
	        while (waitSensor) {}	        
	       
	        wl.release(); 	    
	        return SensorController.results;
        }
	    else 
        {
        	wl.release();
        	// With no accelerometer, the device counts as face down.
        	return true;
        }
	}
	
	static class sensoreventlistener implements SensorEventListener {

	    public void onSensorChanged(SensorEvent event) {
	        onAccelerometerChange(event);

	        // Cleared only after results is set, so the waiting caller reads the finished value.
	        waitSensor = false;
	        // Unregistering after the first event limits each check to a single reading.
	        sensorManager.unregisterListener(accelerometerListener);
	    }
	    
	    public void onAccelerometerChange(SensorEvent event) {
	    	// Reset first so that a reading outside the window reports false instead of an earlier
	    	// result.
	    	results = false;
	        float x = event.values[0];
	        float y = event.values[1];
	        float z = event.values[2];	       
	       
	        // Tilt of the z axis against the horizontal plane; about -90 degrees when lying face down
	        double tilt = Math.atan2(z, Math.sqrt(x * x + y * y));
	        tilt = Math.toDegrees(tilt);
	        
	        // Face down gives about -90; e.g. tilt -85 with sensitivity 10 gives |5| <= 10,
	        // true, while face up (+90) gives 180.
	        if (Math.abs(90d + tilt) <= BroadcastReceiverService.sensitivity) results = true;	        
	    }    

	    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	}		

}
