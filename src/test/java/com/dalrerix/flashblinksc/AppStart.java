/*
 * Smoke test that starts the app with a back camera, prints the settings tree and the names of the
 * registered receivers, then releases everything. It asserts nothing, so it fails only if
 * something throws.
 */
package com.dalrerix.flashblinksc;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The start: the app comes up under Robolectric and the settings screen is printed. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		App.addBackCamera();
		SettingsActivity screen = App.start();
		System.out.println("== " + screen.getTitle() + " (" + screen.getActionBar().getSubtitle() + ")");
		print(screen.getPreferenceScreen(), "");
		System.out.print("Service receivers:");
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			BroadcastReceiver r = w.getBroadcastReceiver();
			System.out.print(" " + r.getClass().getSimpleName());
		}
		System.out.println();
		// Called directly, since this class does not extend AppTest.
		App.stop();
	}

	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			// Checkboxes print as [x] or [ ] and other entries get no mark; the summary follows
			// after " | " when there is one, and each nested group is indented two more spaces.
			String box = p instanceof CheckBoxPreference ? (((CheckBoxPreference) p).isChecked() ? "[x] " : "[ ] ") : "";
			System.out.println(indent + box + p.getTitle() + (p.getSummary() == null ? "" : " | " + p.getSummary()));
			if (p instanceof PreferenceGroup)
				print((PreferenceGroup) p, indent + "  ");
		}
	}
}
