/*
 * Settings screen for the flash-blink notifier. It lists the cameras that have a flash, loads
 * every stored timing and switch into static fields brought in by the static import from
 * BroadcastReceiverService, and keeps those fields in step with edits. In onCreate the service is
 * started, the camera list and click handlers are built, and this activity registers for
 * preference changes. onResume reloads all values and summaries, onSharedPreferenceChanged
 * normalizes and applies single edits, and onPause saves the global on/off flag. The options menu
 * drives a steady torch through getCamera, flashws and CameraRelease, guarded by the shared
 * initialized, flashblink and flashactive flags.
 */
package com.dalrerix.flashblinksc;

import static com.dalrerix.flashblinksc.BroadcastReceiverService.*;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the listener on the default SharedPreferences, so each edit made on this
 * screen reaches the shared static values at once, not only at the next onResume.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Default preferences behind the preference XML. Assigned in onCreate and read by getsetting,
	 * onResume and the listener.
	 */
	public SharedPreferences settings;
	/**
	 * Used by LoadApplications on its worker thread to list apps, labels and icons.
	 */
	public PackageManager packageManager = null;
	/**
	 * Null means the per-app list has not been loaded. Clicking the app screen loads it only in
	 * that state, and turning income_app off sets it back to null.
	 */
	public List<ApplicationInfo> appList = null;
	/**
	 * Separate private file "global_setting" that holds only the "enabled" flag. It is read in
	 * onCreate and written in onPause.
	 */
	public SharedPreferences mSettings;
	/**
	 * Set in onCreateOptionsMenu. iconFlashOn and iconFlashOff post icon changes to it from any
	 * thread.
	 */
	public static MenuItem item_flashlight;

    @SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs on every creation; startService on an already running service does not create a
		// second instance, it only delivers another start request.
		startService(new Intent(this, BroadcastReceiverService.class));
		
		// Parallel lists: index k of the names is the label for index k of the ids. They become
		// the entries and entry values of the camera_id list.
		List<String> Camera_Name = new ArrayList<>();
        List<String> Camera_Id = new ArrayList<>();

		// Entry 0 is always the default item with id "-1". onResume and the camera_id branch of
		// the listener show the default summary for that id.
		Camera_Name.add(getString(R.string.default_item));
		Camera_Id.add("-1");
		
        // Below API 21 the legacy Camera API numbers cameras 0..count-1, so the ids stored are
        // "0", "1" and so on. From API 21 the camera2 string ids are stored as given.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Camera cam;
			int CamCount = Camera.getNumberOfCameras();
            for (int i = 0; i < CamCount; i++) {
                // Each camera is opened only to read its flash modes and is released straight
                // away. A null mode list, or a failure while opening it or reading it, means no
                // flash, and that camera is left out of the list.
                try {
                	cam = Camera.open(i);
                } catch (Exception ignored) { continue; }
				
				List<String> supportedFlashModes = null;
				try {
					supportedFlashModes = cam.getParameters().getSupportedFlashModes();
				} catch (Exception ignored){}

                try {
					cam.release();
				} catch (Exception ignored) {}
				
				if (supportedFlashModes != null) {
					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(i, info);
					// Facing is read from static camera info, so the camera does not need to be
					// opened again. A camera that is neither back nor front facing adds nothing.
					if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
			        	Camera_Name.add(getString(R.string.back_flashlight));
			            Camera_Id.add(String.valueOf(i));
					}
					if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
			        	Camera_Name.add(getString(R.string.front_flashlight));
			            Camera_Id.add(String.valueOf(i));
					}
				}
			}
        } else {
            // camera2 path: a camera is listed only when FLASH_INFO_AVAILABLE is true and it faces
            // back or front. A missing (null) characteristic counts as no.
            CameraManager mCameraManager = (CameraManager) this.getSystemService( Context.CAMERA_SERVICE );
            // If getCameraIdList or any getCameraCharacteristics call throws, scanning stops at
            // that point and the cameras already added stay. At worst only the default entry is
            // offered.
            try {
				String[] ids = mCameraManager.getCameraIdList();
				for (String id : ids) {
					CameraCharacteristics c = mCameraManager.getCameraCharacteristics(id);

					Boolean flashAvailable = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
					Integer lensFacing = c.get(CameraCharacteristics.LENS_FACING);
					if(flashAvailable != null && flashAvailable && lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK){
						Camera_Name.add(getString(R.string.back_flashlight));
						Camera_Id.add(id);
					}
					if(flashAvailable != null && flashAvailable && lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT){
						Camera_Name.add(getString(R.string.front_flashlight));
						Camera_Id.add(id);
					}
				}
			} catch (Exception ignored) {}
        }

		// Must come before every findPreference below, which looks keys up in the hierarchy this
		// XML creates.
		addPreferencesFromResource(R.xml.pref_general);
		
        // getActionBar exists from API 11 and may return null, for example under a theme without
        // an action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionbar = getActionBar();
            if(actionbar != null) {
                actionbar.setSubtitle(R.string.app_version);
            }
        }

		// Static field, kept so the listener can uncheck income_app when NotificationService is
		// not active.
		AppCheckBox = (CheckBoxPreference) findPreference("income_app");
		
		// First run has no stored flag, so notifications start enabled.
		mSettings = getSharedPreferences("global_setting",Context.MODE_PRIVATE);
		global_enabled = mSettings.getBoolean("enabled",true);
		
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// From here on until onDestroy, every change in the default preferences reaches
		// onSharedPreferenceChanged.
		// This includes values the code writes itself through setValue, setText or setChecked.
		settings.registerOnSharedPreferenceChangeListener(this);
		
		packageManager = getPackageManager();
		
		// The first click starts LoadApplications. After a load appList is non-null, so later
		// clicks just open the already filled screen.
		SelectAppScreen = (PreferenceScreen) findPreference("income_app_select");
        SelectAppScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(appList==null){
                	new LoadApplications().execute();
                }
                return true;
            }
		});
        
        // Both list preferences are static fields, read again in onResume and in the listener.
        SelectDriverScreen = (ListPreference) findPreference("drivers_id");
        SelectFlashlightScreen = (ListPreference) findPreference("camera_id");
       
        // Each array is sized exactly to its list, so toArray fills and returns it. Entries and
        // entry values always have equal length.
        SelectFlashlightScreen.setEntries(Camera_Name.toArray(new String[Camera_Name.size()]));
        SelectFlashlightScreen.setEntryValues(Camera_Id.toArray(new String[Camera_Id.size()]));

        // Plain informational dialog. The OK listener is empty, so the button only dismisses it.
        aboutScreen = (PreferenceScreen) findPreference("id_about");
        aboutScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(getString(R.string.about));
                builder.setMessage(getString(R.string.msg_about_text));
                builder.setCancelable(true);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setPositiveButton(getString(R.string.b_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                builder.create().show();
                return true;
            }
        });
				
        // Test buttons: flashblink is set before CallFlash so the pattern starts in blinking
        // state. The arguments are on time, off time, strobe flag, flash count, pause and repeat
        // flag from the call settings. Cancel or a back-press cancel clears flashblink, which is
        // how the dialog ends the test.
        test_call = (PreferenceScreen) findPreference("test_call");
        test_call.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	flashblink = true;
                CallFlash(inmsec1_call, outmsec1_call, chek_call_strobe, call_count, pause_call_count, repeat_call);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(getString(R.string.test_str));
                builder.setMessage(getString(R.string.test_str_message));
                builder.setCancelable(true);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setNegativeButton(getString(R.string.b_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                        		flashblink = false;
                            }
                        });
                
                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                	@Override
                    public void onCancel(DialogInterface dialog) {
                		flashblink = false;
                	}
                });

                builder.create().show();
                return true;
            }
        });
                
        // Same test flow as the call button, fed with the missed-call values.
        test_misscall = (PreferenceScreen) findPreference("test_misscall");
        test_misscall.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	flashblink = true;
                CallFlash(inmsec1_misscall, outmsec1_misscall, chek_misscall_strobe, misscall_count, pause_misscall_count, repeat_miss);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(getString(R.string.test_str));
                builder.setMessage(getString(R.string.test_str_message));
                builder.setCancelable(true);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setNegativeButton(getString(R.string.b_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	flashblink = false;
                            }
                        });
                
                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                	@Override
                    public void onCancel(DialogInterface dialog) {
                		flashblink = false;
                	}
                });

                builder.create().show();
                return true;
            }
        });
                
        // Same test flow, fed with the SMS values.
        test_sms = (PreferenceScreen) findPreference("test_sms");
        test_sms.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	flashblink = true;
                CallFlash(inmsec1_sms, outmsec1_sms, chek_sms_strobe, sms_count, pause_sms_count, repeat_sms);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(getString(R.string.test_str));
                builder.setMessage(getString(R.string.test_str_message));
                builder.setCancelable(true);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setNegativeButton(getString(R.string.b_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                        		flashblink = false;
                            }
                        });

                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                	@Override
                    public void onCancel(DialogInterface dialog) {
                		flashblink = false;
                	}
                });

                builder.create().show();
                return true;
            }
        });
        
        // Same test flow, fed with the alarm values.
        test_alarm = (PreferenceScreen) findPreference("test_alarm");
        test_alarm.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	flashblink = true;
                CallFlash(inmsec1_alarm, outmsec1_alarm, chek_alarm_strobe, alarm_count, pause_alarm_count, repeat_alarm);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(getString(R.string.test_str));
                builder.setMessage(getString(R.string.test_str_message));
                builder.setCancelable(true);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setNegativeButton(getString(R.string.b_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                        		flashblink = false;
                            }
                        });

                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                	@Override
                    public void onCancel(DialogInterface dialog) {
                		flashblink = false;
                	}
                });
                
                builder.create().show();
                return true;
            }
        });
        
        // Same test flow, fed with the per-app notification values.
        test_app = (PreferenceScreen) findPreference("test_app");
        test_app.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	flashblink = true;
                CallFlash(inmsec1_app, outmsec1_app, chek_app_strobe, app_count, pause_app_count, repeat_app);

                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(getString(R.string.test_str));
                builder.setMessage(getString(R.string.test_str_message));
                builder.setCancelable(true);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setNegativeButton(getString(R.string.b_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                        		flashblink = false;
                            }
                        });

                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                	@Override
                    public void onCancel(DialogInterface dialog) {
                		flashblink = false;
                	}
                });

                builder.create().show();
                return true;
            }
        });
    }
    
    /**
     * Building the menu also resets the steady torch. The icon shows off and flashligth becomes
     * false. The camera is switched off and released only when it is initialized and no blink
     * pattern (flashblink or flashactive) is using it. The enable icon is then matched to
     * global_enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem enable_item = menu.findItem(R.id.app_active);
        item_flashlight = menu.findItem(R.id.flashlight);
		iconFlashOff();
        flashligth = false;
        if (initialized  && !flashblink && !flashactive) {
        	flashws(false, driver_ver);
        	CameraRelease(driver_ver);
        }
        if(global_enabled) {
        	enable_item.setIcon(R.drawable.ic_flash_on_white_48dp);
        } else {
        	enable_item.setIcon(R.drawable.ic_flash_off_white_48dp);
        }
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);	
    }
     
    /**
     * menustop clears flashblink. app_active toggles global_enabled and its icon; the new value
     * reaches disk in onPause. The flashlight item toggles the steady torch. Every item then goes
     * to super, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        int id = item.getItemId();
        if (id == R.id.menustop) {
        	flashblink = false;
        }
       
        if (id == R.id.app_active){  
       
        	if(global_enabled) {
        		item.setIcon(R.drawable.ic_flash_off_white_48dp);
        		global_enabled = false;
        	} else {
        		item.setIcon(R.drawable.ic_flash_on_white_48dp);
        		global_enabled = true;
        	}
        }
        
        if (id == R.id.flashlight){  
        	
        	if(flashligth == true) {
                // Turning off happens only when the camera is idle apart from the torch. While a
                // pattern runs nothing changes and flashligth stays true.
                if (initialized  && !flashblink && !flashactive) {
                    flashws(false, driver_ver);
                    CameraRelease(driver_ver);
                    iconFlashOff();
                    flashligth = false;
                }
        	} else {
		        // Turning on opens the camera only if none is initialized. getCamera's result
		        // becomes the shared initialized flag, so a failure leaves it false and shows a
		        // toast.
		        if (!initialized  && !flashblink && !flashactive) {
                    initialized = getCamera(driver_ver, camera_id);
		        	if(initialized) {
		        		flashws(true, driver_ver);
		        		iconFlashOn();
		        		flashligth = true;
		        	} else {
                        msg("Error: Camera is not initialized");
		        	}
		        }
        	}
        }
        
        return super.onOptionsItemSelected(item);		
    }
    
    /**
     * Reads a numeric setting stored as text. A missing key returns DEFF and an empty string falls
     * back to DEFF. For example "" with DEFF "25" gives 25, and "300" gives 300. Stored text that
     * is not an int makes parseInt throw NumberFormatException. Values edited on this screen are
     * kept as digit strings by the listener.
     */
    public int getsetting(String KEY, String DEFF){
    	int outVAL = 0;
    	String s = settings.getString(KEY, DEFF);
        if(s.equals("")) {
        	outVAL = Integer.parseInt(DEFF);
        } else {
        	outVAL = Integer.parseInt(s);
        }
    	
    	 return outVAL;
    }

    /**
     * Copies every stored value into the shared static fields each time the screen returns, so
     * changes made elsewhere are picked up. The defaults here match those used in the listener's
     * boolean branches.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onResume() {
        super.onResume();
        
        inmsec1_call = getsetting("income_call_in", "25");
        outmsec1_call = getsetting("income_call_out", "50");
        
        inmsec1_misscall = getsetting("missed_call_in", "25");
        outmsec1_misscall = getsetting("missed_call_out", "1000");
        
        inmsec1_sms = getsetting("income_sms_in", "10");
        outmsec1_sms = getsetting("income_sms_out", "500");
        
        inmsec1_alarm = getsetting("income_alarm_in", "300");
        outmsec1_alarm = getsetting("income_alarm_out", "300");
        
        inmsec1_app = getsetting("income_app_in", "25");
        outmsec1_app = getsetting("income_app_out", "50");
        
        call_count = getsetting("income_call_count", "10");
        pause_call_count = getsetting("income_call_wait", "1000");

        misscall_count = getsetting("missed_call_count", "10");
        pause_misscall_count = getsetting("missed_call_wait", "1000");

        sms_count = getsetting("income_sms_count", "10");
        pause_sms_count = getsetting("income_sms_wait", "50");
        
        alarm_count = getsetting("income_alarm_count", "10");
        pause_alarm_count = getsetting("income_alarm_wait", "50");

        app_count = getsetting("income_app_count", "3");
        pause_app_count = getsetting("income_app_wait", "500");
        
        active_min = getsetting("active_safe_mode_value", "5");

        chek_call = settings.getBoolean("income_call", true);
        chek_misscall = settings.getBoolean("missed_call", true);
        chek_sms = settings.getBoolean("income_sms", true);
        chek_alarm = settings.getBoolean("income_alarm", true);
        chek_app = settings.getBoolean("income_app", false);

        chek_call_strobe = settings.getBoolean("income_call_strobe", true);
        chek_misscall_strobe = settings.getBoolean("missed_call_strobe", false);
        chek_sms_strobe = settings.getBoolean("income_sms_strobe", false);
        chek_alarm_strobe = settings.getBoolean("income_alarm_strobe", false);
        chek_app_strobe = settings.getBoolean("income_app_strobe", true);
        
        chek_safe = settings.getBoolean("safe_mode", true);
        chek_night = settings.getBoolean("sleep_time", true);
        chek_active_save = settings.getBoolean("active_safe_mode", false);
        
        sensitivity = getsetting("accel_sensitivity_count", "10");
        active_accel = settings.getBoolean("active_accel", false);
        
        repeat_call = settings.getBoolean("income_call_repeat", true);
        repeat_miss = settings.getBoolean("income_miss_repeat", true);
        repeat_sms = settings.getBoolean("income_sms_repeat", true);
        repeat_alarm = settings.getBoolean("income_alarm_repeat", true);
        repeat_app = settings.getBoolean("income_app_repeat", true);
              
        // Timing summaries read "<setval> <n> <msec>."; for example income_call_in 25 shows
        // "<setval> 25 <msec>.".
        findPreference("income_call_in").setSummary(getString(R.string.setval) + " " + String.valueOf(inmsec1_call) + " " + getString(R.string.msec) + ".");

        findPreference("income_call_out").setSummary(getString(R.string.setval) + " " + String.valueOf(outmsec1_call) + " " + getString(R.string.msec) + ".");
        
        findPreference("missed_call_in").setSummary(getString(R.string.setval) + " " + String.valueOf(inmsec1_misscall) + " " + getString(R.string.msec) + ".");

        findPreference("missed_call_out").setSummary(getString(R.string.setval) + " " + String.valueOf(outmsec1_misscall) + " " + getString(R.string.msec) + ".");

        findPreference("income_sms_in").setSummary(getString(R.string.setval) + " " + String.valueOf(inmsec1_sms) + " " + getString(R.string.msec) + ".");
        
        findPreference("income_sms_out").setSummary(getString(R.string.setval) + " " + String.valueOf(outmsec1_sms) + " " + getString(R.string.msec) + ".");
        
        findPreference("income_alarm_in").setSummary(getString(R.string.setval) + " " + String.valueOf(inmsec1_alarm) + " " + getString(R.string.msec) + ".");

        findPreference("income_alarm_out").setSummary(getString(R.string.setval) + " " + String.valueOf(outmsec1_alarm) + " " + getString(R.string.msec) + ".");
        
        findPreference("income_app_in").setSummary(getString(R.string.setval) + " " + String.valueOf(inmsec1_app) + " " + getString(R.string.msec) + ".");

        findPreference("income_app_out").setSummary(getString(R.string.setval) + " " + String.valueOf(outmsec1_app) + " " + getString(R.string.msec) + ".");

        // Count summaries carry no unit and no period, the same form the listener gives keys
        // ending in "count".
        findPreference("income_call_count").setSummary(getString(R.string.setval) + " " + String.valueOf(call_count));

        findPreference("income_call_wait").setSummary(getString(R.string.setval) + " " + String.valueOf(pause_call_count) + " " + getString(R.string.msec) + ".");
          
        findPreference("missed_call_count").setSummary(getString(R.string.setval) + " " + String.valueOf(misscall_count));

        findPreference("missed_call_wait").setSummary(getString(R.string.setval) + " " + String.valueOf(pause_misscall_count) + " " + getString(R.string.msec) + ".");
          
        findPreference("income_sms_count").setSummary(getString(R.string.setval) + " " + String.valueOf(sms_count));

        findPreference("income_sms_wait").setSummary(getString(R.string.setval) + " " + String.valueOf(pause_sms_count) + " " + getString(R.string.msec) + ".");
        
        findPreference("income_alarm_count").setSummary(getString(R.string.setval) + " " + String.valueOf(alarm_count));

        findPreference("income_alarm_wait").setSummary(getString(R.string.setval) + " " + String.valueOf(pause_alarm_count) + " " + getString(R.string.msec) + ".");
        
        findPreference("income_app_count").setSummary(getString(R.string.setval) + " " + String.valueOf(app_count));

        findPreference("income_app_wait").setSummary(getString(R.string.setval) + " " + String.valueOf(pause_app_count) + " " + getString(R.string.msec) + ".");

        // Shown in minutes, matching the listener's branch for keys ending in "value".
        findPreference("active_safe_mode_value").setSummary(getString(R.string.setval) + " " + String.valueOf(active_min) + " " + getString(R.string.min) + ".");
        
        findPreference("accel_sensitivity_count").setSummary(getString(R.string.setval) + " " + String.valueOf(sensitivity));      
        
        // Driver 2 needs API 21 and driver 3 needs API 23. On older systems the choice falls back
        // to 1, and setValue("1") stores it, which also fires the listener for drivers_id. A value
        // outside 1 to 3 leaves the summary unchanged.
        driver_ver = Integer.parseInt(SelectDriverScreen.getValue());

		switch (driver_ver) {
		case 1:
			SelectDriverScreen.setSummary(R.string.driver_name_1);
			break;

		case 2:
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				SelectDriverScreen.setSummary(R.string.driver_name_2);
			} else {
				SelectDriverScreen.setSummary(R.string.driver_name_1);
				SelectDriverScreen.setValue("1");
				driver_ver = 1;
			}
			break;
			
		case 3:
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				SelectDriverScreen.setSummary(R.string.driver_name_3);
			} else {
				SelectDriverScreen.setSummary(R.string.driver_name_1);
				SelectDriverScreen.setValue("1");
				driver_ver = 1;
			}
			break;	
		}
			
        // The summary is the default label for "-1". Otherwise getEntry finds the label whose
        // entry value equals the stored id in the list built in onCreate.
        camera_id = SelectFlashlightScreen.getValue();
		if(camera_id.equals("-1")){
			SelectFlashlightScreen.setSummary(R.string.default_item);
		} else {
			SelectFlashlightScreen.setSummary(SelectFlashlightScreen.getEntry());
		}

	}

	/**
	 * Saves the global flag with apply, which writes to disk in the background. Leaving the screen
	 * also switches off a steady torch, but only when no blink pattern holds the camera.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		int driver = driver_ver;			
		
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putBoolean("enabled", global_enabled);
		editor.apply();
		
		if(flashligth == true) {
	        if (initialized  && !flashblink && !flashactive) {
				flashws(false, driver);
	        	CameraRelease(driver);
	        	iconFlashOff();
	        	flashligth = false;
	        }

		}
		
	}

	@Override
	protected void onDestroy() {
		settings.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	/**
	 * Runs on every change to the default preferences, including writes made by this method
	 * itself. Numeric text fields are normalized first, then switches, driver, camera and per-app
	 * changes are applied to the shared fields.
	 */
	@SuppressWarnings("unused")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    
		// Only EditTextPreference keys enter the numeric block. Checkbox and list keys, including
		// the per-app checkboxes keyed by package name, go only to the key checks below.
		Preference pref = findPreference(key);
		// Every numeric field is normalized here. Empty text, or a number beyond an int, counts
		// as "0" and the sign is dropped, so "-40" is stored as "40". Math.abs leaves
		// "-2147483648" negative. When normalization changes the text, the setText calls below
		// store it again, and this listener runs once more for the same key with the normalized
		// value.
		if(pref instanceof EditTextPreference) {
            EditTextPreference etp = (EditTextPreference) pref;
            String text = etp.getText();
            if(text.equals("")){text="0";}
            try {
            	text = String.valueOf(Math.abs(Integer.parseInt(text)));
            } catch (NumberFormatException e) {text="0";}

            // Each matching key stores the normalized int in its shared field and writes it back
            // as text; for example "0040" becomes 40 and "40". The second pass finds "40" already
            // normalized and stores the same value. Storing an unchanged value raises no further
            // change notice, so the loop ends.
            if (key.equals("income_call_in")) {
				inmsec1_call = Integer.parseInt(text);
				etp.setText(String.valueOf(inmsec1_call));
            }
            if (key.equals("income_call_out")) {
				outmsec1_call = Integer.parseInt(text);
				etp.setText(String.valueOf(outmsec1_call));
            }
            
            if (key.equals("missed_call_in")) {
				inmsec1_misscall = Integer.parseInt(text);
				etp.setText(String.valueOf(inmsec1_misscall));
            }
            if (key.equals("missed_call_out")) {
				outmsec1_misscall = Integer.parseInt(text);
				etp.setText(String.valueOf(outmsec1_misscall));
            }
            
            if (key.equals("income_sms_in")) {
				inmsec1_sms = Integer.parseInt(text);
				etp.setText(String.valueOf(inmsec1_sms));
            }
            if (key.equals("income_sms_out")) {
				outmsec1_sms = Integer.parseInt(text);
				etp.setText(String.valueOf(outmsec1_sms));
            }
            
            if (key.equals("income_app_in")) {
				inmsec1_app = Integer.parseInt(text);
				etp.setText(String.valueOf(inmsec1_app));
            }
            if (key.equals("income_app_out")) {
				outmsec1_app = Integer.parseInt(text);
				etp.setText(String.valueOf(outmsec1_app));
            }
            
            if (key.equals("income_alarm_in")) {
				inmsec1_alarm = Integer.parseInt(text);
				etp.setText(String.valueOf(inmsec1_alarm));
            }
            if (key.equals("income_alarm_out")) {
				outmsec1_alarm = Integer.parseInt(text);
				etp.setText(String.valueOf(outmsec1_alarm));
            }
            
            if (key.equals("income_call_count")) {
				call_count = Integer.parseInt(text);
				etp.setText(String.valueOf(call_count));
            }
            if (key.equals("income_call_wait")) {
				pause_call_count = Integer.parseInt(text);
				etp.setText(String.valueOf(pause_call_count));
            }
            
            if (key.equals("missed_call_count")) {
				misscall_count = Integer.parseInt(text);
				etp.setText(String.valueOf(misscall_count));
            }
            if (key.equals("missed_call_wait")) {
				pause_misscall_count = Integer.parseInt(text);
				etp.setText(String.valueOf(pause_misscall_count));
            }
            
            if (key.equals("income_sms_count")) {
				sms_count = Integer.parseInt(text);
				etp.setText(String.valueOf(sms_count));
            }
            if (key.equals("income_sms_wait")) {
				pause_sms_count = Integer.parseInt(text);
				etp.setText(String.valueOf(pause_sms_count));
            }
            if (key.equals("income_alarm_count")) {
				alarm_count = Integer.parseInt(text);
				etp.setText(String.valueOf(alarm_count));
            }
            if (key.equals("income_alarm_wait")) {
				pause_alarm_count = Integer.parseInt(text);
				etp.setText(String.valueOf(pause_alarm_count));
            }
            if (key.equals("income_app_count")) {
				app_count = Integer.parseInt(text);
				etp.setText(String.valueOf(app_count));
            }
            if (key.equals("income_app_wait")) {
				pause_app_count = Integer.parseInt(text);
				etp.setText(String.valueOf(pause_app_count));
            }
            
            if (key.equals("active_safe_mode_value")) {
				active_min = Integer.parseInt(text);
				etp.setText(String.valueOf(active_min));
            }
            
            if (key.equals("accel_sensitivity_count")) {
				sensitivity = Integer.parseInt(text);
				etp.setText(String.valueOf(sensitivity));
            }
                       
            // The unit follows the key suffix. "income_call_count" and "accel_sensitivity_count"
            // show no unit, "active_safe_mode_value" shows minutes, and every other key, such as
            // "income_sms_wait", shows ms.
            if (key.endsWith("count")) {
                pref.setSummary(getString(R.string.setval) + " " + text);
            } else if (key.endsWith("value")) {
                pref.setSummary(getString(R.string.setval) + " " + text + " " + getString(R.string.min) + ".");
            } else {
                pref.setSummary(getString(R.string.setval) + " " + text + " " + getString(R.string.msec) + ".");
            }
		}
		
		// Turning a category on sets its flag and plays its pattern through testCallFlash as a
		// preview. Turning it off clears flashblink, which also stops any pattern still running.
		if (key.equals("income_call")) {
			if(sharedPreferences.getBoolean("income_call", true)) {
				chek_call = true;
				testCallFlash(inmsec1_call, outmsec1_call, chek_call_strobe, call_count, pause_call_count, repeat_call);      
			} else {
                flashblink = false;
				chek_call=false;
			}
		}
		
		if (key.equals("missed_call")) {
			if(sharedPreferences.getBoolean("missed_call", true)) {
				chek_misscall = true;
                testCallFlash(inmsec1_misscall, outmsec1_misscall, chek_misscall_strobe, misscall_count, pause_misscall_count, repeat_miss);
			} else {
                flashblink = false;
                chek_misscall = false;
			}
		}
		
		if (key.equals("income_sms")) {
			if(sharedPreferences.getBoolean("income_sms", true)) {
				chek_sms = true;
                testCallFlash(inmsec1_sms, outmsec1_sms, chek_sms_strobe, sms_count, pause_sms_count, repeat_sms);
			} else {
                flashblink = false;
                chek_sms = false;
			}
		}
		
		if (key.equals("income_alarm")) {
			if(sharedPreferences.getBoolean("income_alarm", true)) {
				chek_alarm = true;
                testCallFlash(inmsec1_alarm, outmsec1_alarm, chek_alarm_strobe, alarm_count, pause_alarm_count, repeat_alarm);
			} else {
                flashblink = false;
				chek_alarm=false;
			}
		}
		
		// Per-app flashing also needs NotificationService to be active. If it is not,
		// setChecked(false) stores false, and that re-enters this method through the off branch,
		// which clears the app list. The dialog then offers to open the accessibility settings.
		if (key.equals("income_app")) {
			if(sharedPreferences.getBoolean("income_app", false)) {

				if(NotificationService.isActive()) {
					chek_app = true;
                    testCallFlash(inmsec1_app, outmsec1_app, chek_app_strobe, app_count, pause_app_count, repeat_app);	
				} else {
					AppCheckBox.setChecked(false);
                    flashblink = false;
                    chek_app = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.msg_servece_title));
					builder.setMessage(getString(R.string.msg_servece_text));
					builder.setCancelable(true);
					builder.setIcon(R.mipmap.ic_launcher);
					builder.setNegativeButton(getString(R.string.b_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					builder.setPositiveButton(getString(R.string.b_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									startActivityForResult(new Intent(
											Settings.ACTION_ACCESSIBILITY_SETTINGS),
											0);
								}
							});

					builder.create().show();
				}
			} else {
                // The per-app screen is emptied down to a single category header. appList goes
                // back to null, so the next click loads the apps again.
                flashblink = false;
                chek_app = false;
                SelectAppScreen.removeAll();
                PreferenceCategory pcb = new PreferenceCategory(global_context);
                pcb.setTitle(getString(R.string.select_incomeapp_summary));
                SelectAppScreen.addPreference(pcb);
                appList=null;

			}
		}
		
		// The torch is switched off with the old driver_ver, before it is reassigned, so the
		// driver that opened the camera also releases it.
		if (key.equals("drivers_id")) {
			
			if (flashligth == true  && initialized == true ) {
		    	flashws(false, driver_ver);
		    	CameraRelease(driver_ver);
		    	iconFlashOff();
		    	flashligth = false;
			}
			
			driver_ver = Integer.parseInt(SelectDriverScreen.getValue());
			
			switch (driver_ver) {
			case 1:
				SelectDriverScreen.setSummary(R.string.driver_name_1);
				break;

			case 2:
				// On systems too old for the chosen driver, it is reset to 1 and an error dialog
				// is shown. setValue("1") re-enters this method with the value 1, which only sets
				// the summary.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					SelectDriverScreen.setSummary(R.string.driver_name_2);
				} else {
					SelectDriverScreen.setSummary(R.string.driver_name_1);
					SelectDriverScreen.setValue("1");
					driver_ver = 1;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.error));
					builder.setMessage(getString(R.string.error_api_text));
					builder.setCancelable(true);
					builder.setIcon(R.mipmap.ic_launcher);
					builder.setPositiveButton(getString(R.string.b_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					builder.create().show();
				}
				break;
			case 3:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					SelectDriverScreen.setSummary(R.string.driver_name_3);
				} else {
					SelectDriverScreen.setSummary(R.string.driver_name_1);
					SelectDriverScreen.setValue("1");
					driver_ver = 1;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.error));
					builder.setMessage(getString(R.string.error_api_text));
					builder.setCancelable(true);
					builder.setIcon(R.mipmap.ic_launcher);
					builder.setPositiveButton(getString(R.string.b_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					builder.create().show();
				}
				break;

			}
		}
		
		// An open torch is released first. The next torch use opens the newly chosen id through
		// getCamera in the menu handler.
		if (key.equals("camera_id")) {
		    if (flashligth  && initialized  ) {
		    	flashws(false, driver_ver);	    		
		    	CameraRelease(driver_ver);
		    	iconFlashOff();
		    	flashligth = false;
		    }
		    
    		camera_id = SelectFlashlightScreen.getValue();
    		if(camera_id.equals("-1")){
    			SelectFlashlightScreen.setSummary(R.string.default_item);
    		} else {
    			SelectFlashlightScreen.setSummary(SelectFlashlightScreen.getEntry());
    		}
		}

		// The remaining switches only copy their stored boolean into the shared field, using the
		// same defaults as onResume.
		if (key.equals("safe_mode")) {
			chek_safe = sharedPreferences.getBoolean("safe_mode", true);
		}

		if (key.equals("sleep_time")) {
			chek_night = sharedPreferences.getBoolean("sleep_time", true);
		}
		
		if (key.equals("income_call_strobe")) {
			chek_call_strobe = sharedPreferences.getBoolean("income_call_strobe", true);
		}
		
		if (key.equals("missed_call_strobe")) {
			chek_misscall_strobe = sharedPreferences.getBoolean("missed_call_strobe", false);
		}
		
		if (key.equals("income_sms_strobe")) {
			chek_sms_strobe = sharedPreferences.getBoolean("income_sms_strobe", false);
		}
		
		if (key.equals("income_alarm_strobe")) {
			chek_alarm_strobe = sharedPreferences.getBoolean("income_alarm_strobe", false);
		}
		
		if (key.equals("income_app_strobe")) {
			chek_app_strobe = sharedPreferences.getBoolean("income_app_strobe", true);
		}
		
		if (key.equals("active_safe_mode")) {
			chek_active_save = sharedPreferences.getBoolean("active_safe_mode", false);
		}
		
		if (key.equals("active_accel")) {
			active_accel = sharedPreferences.getBoolean("active_accel", false);
		}
		
		if (key.equals("income_call_repeat")) {
			repeat_call = sharedPreferences.getBoolean("income_call_repeat", true);
		}
		
		if (key.equals("income_miss_repeat")) {
			repeat_miss = sharedPreferences.getBoolean("income_miss_repeat", true);
		}
		
		if (key.equals("income_sms_repeat")) {
			repeat_sms = sharedPreferences.getBoolean("income_sms_repeat", true);
		}
		
		if (key.equals("income_alarm_repeat")) {
			repeat_alarm = sharedPreferences.getBoolean("income_alarm_repeat", true);
		}
		
		if (key.equals("income_app_repeat")) {
			repeat_app = sharedPreferences.getBoolean("income_app_repeat", true);
		}
		
	}
	
 
	/**
	 * onPreExecute shows a progress dialog on the UI thread. doInBackground lists installed apps
	 * and builds a checkbox for each launchable one, keyed by package name. onPostExecute
	 * dismisses the dialog once all additions have been posted.
	 */
	private class LoadApplications extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress = null;
 
		@Override
		protected Void doInBackground(Void... params) {
			// After this assignment appList is non-null, so clicks on the app screen no longer
			// start another task.
			appList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			
			for (ApplicationInfo app : appList) {
				try{
					// Only packages with a launcher intent are listed, so services and libraries
					// without one are skipped.
					if (packageManager.getLaunchIntentForPackage(app.packageName) != null)
					{
						final CheckBoxPreference chb = new CheckBoxPreference(SettingsActivity.this);
						chb.setKey(app.packageName);
						chb.setTitle(app.loadLabel(packageManager));
						chb.setSummary(app.packageName);
						// Preference.setIcon exists from API 11 only.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
							chb.setIcon(app.loadIcon(packageManager));
						}
						chb.setChecked(false);
						// The preference tree belongs to the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SelectAppScreen.addPreference(chb);
							}
						});
					}
				}catch(Exception e){msg("Error: "+e);}
			}
		
			return null;
		}
 
		@Override
		protected void onPostExecute(Void result) {
			// progress was created in onPreExecute, which always runs before this method.
			progress.dismiss();
			super.onPostExecute(result);
		}
 
		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(SettingsActivity.this, null, getString(R.string.load_app_info));
			super.onPreExecute();
		}
	}

	/**
	 * Static and callable from any thread, including doInBackground. The toast is posted to the
	 * main looper and uses the shared global_context instead of this activity.
	 */
	public static void msg(final String string) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
                Toast.makeText(global_context, string, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Posts to the main looper so services and worker threads can update the menu. item_flashlight
	 * must have been set by onCreateOptionsMenu before the runnable runs.
	 */
	public static void iconFlashOff() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				item_flashlight.setIcon(R.drawable.ic_flashlight_off_white_48dp);
			}
		});
	}
	
	/**
	 * Counterpart of iconFlashOff, posted to the main looper in the same way.
	 */
	public static void iconFlashOn() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				item_flashlight.setIcon(R.drawable.ic_flashlight_on_white_48dp);
			}
		});
	}
 
}
