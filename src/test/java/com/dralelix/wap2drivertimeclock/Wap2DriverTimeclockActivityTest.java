package com.dralelix.wap2drivertimeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Wap2DriverTimeclockActivityTest {

	private Wap2DriverTimeclockActivity start() {
		return Robolectric.buildActivity(Wap2DriverTimeclockActivity.class).setup().get();
	}

	@Test
	public void firstStartShowsSettings() {
		Wap2DriverTimeclockActivity activity = start();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.editTextDriverId).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.linearLayout2).getVisibility());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void gpsDisabledAlertEnablesOrCloses() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		Wap2DriverTimeclockActivity activity = start();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your GPS is disabled! Would you like to enable it?", shadowOf(alert).getMessage().toString());
		assertEquals("Enable GPS", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());

		activity = start();
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do nothing", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}
}
