/*
 * Runs the timeclock activity under Robolectric with the Geocoder replaced by AddressBook, against
 * the stub back end, which is restarted for every test with empty fix and address stores. Tests
 * reach the main screen through saved(), which types a driver id and clicks save. They feed GPS
 * fixes through fix(), which idles the main looper so the activity's callbacks and posts have run
 * before it returns. They then check the toasts, the dialogs, the history text and the fixes each
 * tracking server took. assertPosted expects exactly one post per server, in SERVERS order, and
 * clears the store so the next check counts only new posts.
 */
package com.dralelix.wap2drivertimeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Wap2DriverTimeclockActivityTest.AddressBook.class)
public class Wap2DriverTimeclockActivityTest {
	private static final String DRIVER = "1001";
	/**
	 * These are the servers the lookup must return for DRIVER, in the order their posts are
	 * expected to arrive, since assertPosted matches the fix at index i with SERVERS[i].
	 */
	private static final String[] SERVERS = {"localhost:8081", "localhost:8082"};

	/** The host's geocoder: answers with the address kept for a fix's coordinates. */
	@Implements(Geocoder.class)
	public static class AddressBook {
		/**
		 * The key is the two doubles joined by string concatenation, so a fix at 40.4, -3.7 looks
		 * up "40.4,-3.7". The map is static, so it lives across tests until cleared.
		 */
		static final Map<String, Address> addresses = new HashMap<String, Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = addresses.get(latitude + "," + longitude);
			// An unknown coordinate gives an empty list, not null, and the tests then expect the
			// activity to show "No address found".
			return address == null ? new ArrayList<Address>() : Arrays.asList(address);
		}
	}

	@Before
	public void startBackend() throws IOException {
		// Both stores are static, so clearing them before each start keeps one test's posts and
		// addresses out of the next.
		Backend.fixes.clear();
		AddressBook.addresses.clear();
		Backend.start();
	}

	@After
	public void stopBackend() {
		Backend.stop();
	}

	private Wap2DriverTimeclockActivity start() {
		// setup() runs create, start and resume, so the returned activity already shows its first
		// screen and has run its start-up checks.
		return Robolectric.buildActivity(Wap2DriverTimeclockActivity.class).setup().get();
	}

	private Wap2DriverTimeclockActivity saved(String driverId) {
		Wap2DriverTimeclockActivity activity = start();
		((EditText) activity.findViewById(R.id.editTextDriverId)).setText(driverId);
		activity.findViewById(R.id.buttonSaveSettings).performClick();
		return activity;
	}

	private LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	private void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The fix is stamped with the current elapsed clock, so a fix sent after idleFor carries
		// the advanced time.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean onSettings(Activity activity) {
		// The settings screen is recognised by the driver id field being present. After a
		// successful save the field is absent from the window and this returns false.
		return activity.findViewById(R.id.editTextDriverId) != null;
	}

	private String history(Activity activity) {
		return ((TextView) activity.findViewById(R.id.textViewHistory)).getText().toString();
	}

	private void assertPosted(String instruction, String latitude, String longitude, String address) {
		assertEquals(SERVERS.length, Backend.fixes.size());
		for (int i = 0; i < SERVERS.length; i++) {
			Map<String, String> fix = Backend.fixes.get(i);
			assertEquals(SERVERS[i], fix.get("server"));
			assertEquals(DRIVER, fix.get("phonenumber"));
			assertEquals(instruction, fix.get("instruction"));
			assertEquals(latitude, fix.get("latitude"));
			assertEquals(longitude, fix.get("longitude"));
			assertEquals(address, fix.get("literaladdress"));
		}
		// Clearing here lets each call check only the posts made since the previous one.
		Backend.fixes.clear();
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
		// GPS is switched off before the activity starts, so its start-up check shows the alert.
		// Both answers finish the activity, and only "Enable GPS" launches the location settings
		// screen.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		Wap2DriverTimeclockActivity activity = start();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your GPS is disabled! Would you like to enable it?", shadowOf(alert).getMessage().toString());
		assertEquals("Enable GPS", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());

		// The provider is still off, so a second start shows the alert again.
		activity = start();
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do nothing", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void saveWithEmptyIdShowsToast() {
		Wap2DriverTimeclockActivity activity = saved("");

		assertEquals("Host and Driver Cannot be empty!", ShadowToast.getTextOfLatestToast());
		assertTrue(onSettings(activity));
	}

	@Test
	public void savedIdLooksUpServersAtEachStart() {
		Wap2DriverTimeclockActivity activity = saved(DRIVER);
		assertFalse(onSettings(activity));
		assertTrue(history(activity).startsWith("Hosts to Update\n localhost:8081\n localhost:8082\n---"));

		activity = start();
		assertFalse(onSettings(activity));
		// The number of pieces from split, minus one, counts the occurrences. The history starts
		// with the phrase, so one occurrence splits into an empty string and the rest, and 2 - 1 =
		// 1. The list is therefore shown once, not repeated.
		assertEquals(1, history(activity).split("Hosts to Update").length - 1);
	}

	@Test
	public void failedLookupStaysOnSettings() throws IOException {
		// A driver id for which the lookup returns no servers keeps the activity on the settings
		// screen.
		assertTrue(onSettings(saved("9999")));

		// With the back end stopped, the lookup cannot connect. That failure gives its own toast
		// and a line in log.dat in the app's files directory.
		Backend.stop();
		Wap2DriverTimeclockActivity activity = saved(DRIVER);
		assertTrue(onSettings(activity));
		assertEquals("Error retrieving server ip", ShadowToast.getTextOfLatestToast());
		String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "log.dat").toPath()));
		assertTrue(log.contains(" -> Error retrieving server ip"));
	}

	@Test
	public void eachButtonPostsTheFixToEveryServer() {
		Wap2DriverTimeclockActivity activity = saved(DRIVER);

		int[] buttons = {R.id.buttonPunchIn, R.id.buttonPunchOut, R.id.buttonStartBreak, R.id.buttonEndBreak, R.id.buttonRefresh};
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
		}
		// Without any fix yet, no button posts anything.
		assertTrue(Backend.fixes.isEmpty());

		fix(40.4, -3.7);
		// The fix itself is posted as a location update, so it is cleared here to leave only the
		// button posts.
		Backend.fixes.clear();
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			// The stub keeps the posted fields in the order they arrived and appends "server"
			// last, so this checks the activity's field order too.
			assertEquals(Arrays.asList("phonenumber", "phone_timestamp", "latitude", "longitude", "direction", "altitude", "literaladdress", "instruction", "server"),
					new ArrayList<String>(Backend.fixes.get(0).keySet()));
			// "12340" gives each button's instruction code in turn: punch in 1, punch out 2, start
			// break 3, end break 4, refresh 0. Coordinates are sent unsigned with a hemisphere
			// letter, so 40.4 becomes "N 40.4" and -3.7 becomes "W 3.7".
			assertPosted("12340".substring(i, i + 1), "N 40.4", "W 3.7", "No address found");
		}
		assertTrue(history(activity).contains("Location uploaded to: localhost:8082"));
	}

	@Test
	public void serverDownIsInTheHistory() {
		fix(40.4, -3.7);
		Wap2DriverTimeclockActivity activity = saved(DRIVER);
		// Stopping after the save lets the lookup succeed, so only the uploads fail, and each
		// server gets its own error line.
		Backend.stop();

		activity.findViewById(R.id.buttonPunchIn).performClick();
		assertTrue(history(activity).contains("Error uploading location to: localhost:8081"));
		assertTrue(history(activity).contains("Error uploading location to: localhost:8082"));
	}

	@Test
	public void locationUpdateLogsAndPostsItsOwnFix() {
		fix(40.4, -3.7);
		Wap2DriverTimeclockActivity activity = saved(DRIVER);

		fix(-33.9, 18.4);
		assertTrue(history(activity).contains("Location changed \n Lon: 18.4\n Lat: -33.9\n No address found"));
		// A fix arriving on the main screen is posted by itself with instruction "0", with no
		// button pressed.
		assertPosted("0", "S 33.9", "E 18.4", "No address found");

		activity.findViewById(R.id.buttonSettings).performClick();
		((EditText) activity.findViewById(R.id.editTextDriverId)).setText("2002");
		// The driver id is typed but not saved. A minute passes before the next fix, and that fix
		// is still posted under the saved DRIVER while the field keeps "2002".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		fix(51.5, -0.1);
		assertEquals("2002", ((EditText) activity.findViewById(R.id.editTextDriverId)).getText().toString());
		assertPosted("0", "N 51.5", "W 0.1", "No address found");
	}

	@Test
	public void addressOfTheFixIsPostedAndShown() {
		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, "Gran Via 1");
		address.setLocality("Madrid");
		address.setPostalCode("28013");
		address.setCountryName("Spain");
		// The key must match the concatenated doubles that fix() passes, or the geocoder returns
		// nothing.
		AddressBook.addresses.put("40.4,-3.7", address);
		fix(40.4, -3.7);
		Wap2DriverTimeclockActivity activity = saved(DRIVER);

		activity.findViewById(R.id.buttonPunchIn).performClick();
		// The address parts are joined with " - " in this order: first line, locality, postal
		// code, country.
		assertPosted("1", "N 40.4", "W 3.7", "Gran Via 1 - Madrid - 28013 - Spain");
		assertTrue(history(activity).contains("Punch In \n Lon: -3.7\n Lat: 40.4\n Gran Via 1 - Madrid - 28013 - Spain"));
	}

	@Test
	public void settingsShowsSavedIdAndBackReturns() {
		fix(40.4, -3.7);
		Wap2DriverTimeclockActivity activity = saved(DRIVER);

		activity.findViewById(R.id.buttonSettings).performClick();
		assertEquals(DRIVER, ((EditText) activity.findViewById(R.id.editTextDriverId)).getText().toString());
		activity.onBackPressed();
		assertFalse(onSettings(activity));
		// A second back press on the main screen leaves it in place. The later punch out still
		// posts the fix made before the save.
		activity.onBackPressed();
		assertFalse(onSettings(activity));

		activity.findViewById(R.id.buttonPunchOut).performClick();
		assertPosted("2", "N 40.4", "W 3.7", "No address found");
	}
}
