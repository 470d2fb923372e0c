/*
 * Starts the stub back end, gives the location service one GPS fix, then builds the timeclock
 * activity through its full lifecycle and prints every visible text view on its window, so the
 * test output shows the first screen. The back end is stopped in finally, so a failing setup still
 * frees its ports.
 */
package com.dralelix.wap2drivertimeclock;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Backend;

/** The start (mvn -B test -Dtest=Start): the host's part, then what the first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Backend.start();
		try {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(40.4168);
			fix.setLongitude(-3.7038);
			shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			print(Robolectric.setupActivity(Wap2DriverTimeclockActivity.class).getWindow().getDecorView());
		} finally {
			Backend.stop();
		}
	}

	private static void print(View view) {
		// A view that is not visible returns before its children are visited, so nothing inside a
		// hidden group is printed, even a child marked visible.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(view.getClass().getSimpleName() + ": " + text.getText() + (text.getHint() == null ? "" : " (" + text.getHint() + ")"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
