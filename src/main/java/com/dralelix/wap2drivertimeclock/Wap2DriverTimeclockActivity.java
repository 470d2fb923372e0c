/*
 * Runs a driver time clock that reads the phone's position, keeps a local history log and posts
 * each position with an action code to every server in a list. On startup it reads the saved
 * driver code, posts it to a lookup service to get that list, and shows the main screen on success
 * or the settings screen otherwise. Each button on the main screen and each GPS update reads
 * `lastlocation`, appends to the log and calls `uploadLocation`, which calls `postLocation` once
 * per host. The active screen is tracked in `actualScreen` so that upload results can redraw the
 * history only when the main screen is showing.
 */
package com.dralelix.wap2drivertimeclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * A single activity that swaps between the main and settings layouts with `setContentView` instead
 * of starting other activities, so all state lives in the fields below.
 */
public class Wap2DriverTimeclockActivity extends Activity {
	private static final String TAG = "Wap2 GPS";
	private SoundPool soundPool;
	private int soundID;
	/**
	 * Text of the most recent log entry; the upload, error and lookup paths overwrite it and then
	 * pass it to `writeLog`.
	 */
	private String screenTextUpdate = ""; 
	/**
	 * Static, so the last fix is shared by the GPS listener, the buttons, `postLocation` and
	 * `getLiteralAddress`, which all read it rather than taking a location argument.
	 */
	private static Location lastlocation;
	/**
	 * Loaded from settings.dat by `readSettings` and replaced by `writeSettings`; it is sent to
	 * both the lookup service and every host as the `phonenumber` field.
	 */
	private static String driverCode = "";
	/**
	 * `setSettings` and `readAddionalSettings` set these three to the strings "320", "10" and
	 * "ENABLED" when nothing else applies.
	 */
	private static String minTime="";
	private static String minDistance="";
	private static String appSound=""; //ENABLED OR DISABLED
	
	private LocationManager lm = null;
	
	private Criteria crta = null;
	/**
	 * Filled by `getIpOfServerFromDralelix` and walked by every upload loop; an empty list after
	 * lookup sends the user back to settings.
	 */
	private static List<String> hostsList = new ArrayList<String>();

	/**
	 * Either "MAIN" or "SETTINGS"; upload handlers and `onBackPressed` branch on it.
	 */
	private static String actualScreen = "";

	private static String IPAddress = "";

	private static String bkTextViewHistory = "";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hide the status bar and other OS-level chrome
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);


		// Keeps the first non-loopback address found, or null when there is none.
		IPAddress = this.getLocalIpAddress();

		// Opening log.dat in private (overwrite) mode empties it, so the history starts fresh each
		// time `onCreate` runs, including the runs started from Save and Back.
		buildLog();


		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		Boolean GPSenabled = lm
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// The alert does not block the rest of setup; both of its buttons later finish the
		// activity.
		if (!GPSenabled) {
			createGpsDisabledAlert();
		}

		try {
			// Fine accuracy at low power with cost allowed; `getBestProvider` uses these criteria
			// whenever a button needs a fresh last-known fix.
			crta = new Criteria();
			crta.setAccuracy(Criteria.ACCURACY_FINE);
			crta.setAltitudeRequired(false);
			crta.setBearingRequired(false);
			crta.setCostAllowed(true);
			crta.setPowerRequirement(Criteria.POWER_LOW);
			// Registers the GPS listener before the driver code is known, so early fixes are
			// logged even while the settings screen is shown.
			StartLocationManager();

			readSettings(); //read driverCode from file

			// An empty code means settings.dat was missing, unreadable or had no first line, so
			// the user must enter one first.
			if (driverCode =="") {

				setSettings();

			} else {

				// Clears and refills `hostsList`; on network or parse failure it shows the
				// settings screen itself.
				getIpOfServerFromDralelix(driverCode); //the driver code is sent as the phone number
				if (!hostsList.isEmpty()){
					mainMenu();
				}else
				{
					setSettings();
				}
			}

		} catch (Exception x) {
			x.printStackTrace();
		}
	}


	/**
	 * Modal, non-cancelable prompt; both choices end the activity, and "Enable GPS" opens the
	 * location settings first.
	 */
	private void createGpsDisabledAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"Your GPS is disabled! Would you like to enable it?")
				.setCancelable(false)
				.setPositiveButton("Enable GPS",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showGpsOptions();
						finish();
					}
				});
		builder.setNegativeButton("Do nothing",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();

			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showGpsOptions() {
		Intent gpsOptionsIntent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(gpsOptionsIntent);
	}

	/**
	 * Rebuilds the whole main layout and re-registers every button listener, so calling it again
	 * doubles as a history refresh after each upload.
	 */
	private void mainMenu() {

		setContentView(R.layout.main);

		actualScreen = "MAIN";

		TextView textViewHistory = (TextView) findViewById(R.id.textViewHistory);
		textViewHistory.setText("");
		// Clearing the last entry here means a later error path cannot show stale text from before
		// the redraw.
		screenTextUpdate = "";

		String logText = readLog();
		// Entries are stored with `<br />` separators and `readLog` drops line breaks, so this
		// turns the separators back into visible lines.
		logText = logText.replaceAll("<br />", "\n");

		textViewHistory.setText(logText);

		Button buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
		buttonRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Each button asks for the best enabled provider's last-known fix instead of
				// waiting for a new one; with no fix yet the click is silently ignored.
				String provider = lm.getBestProvider(crta, true);
				lastlocation = lm.getLastKnownLocation(provider);
				if (lastlocation == null) {
					return;
				}
				double lattitude = lastlocation.getLatitude();
				double longitude = lastlocation.getLongitude();

				// The log entry is written before any upload, so it appears even when every host
				// fails.
				writeLog("Location changed <br /> "	+ 
						"Lon: " + Double.toString(longitude) + 
						"<br /> Lat: " + Double.toString(lattitude)	+ "<br /> " +
						getLiteralAddress());
				// One POST per host, in list order; instruction "0" marks a plain position report.
				for (Iterator<String> i = hostsList.iterator(); i.hasNext();){
					String hostIp = i.next();				    
					uploadLocation(lastlocation,hostIp, "0"); //0 no action
				}
			}
		});

		Button buttonPunchIn = (Button) findViewById(R.id.buttonPunchIn);
		buttonPunchIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String provider = lm.getBestProvider(crta, true);
				lastlocation = lm.getLastKnownLocation(provider);
				if (lastlocation == null) {
					return;
				}
				double lattitude = lastlocation.getLatitude();
				double longitude = lastlocation.getLongitude();

				writeLog("Punch In <br /> "	+ 
						"Lon: " + Double.toString(longitude) + 
						"<br /> Lat: " + Double.toString(lattitude)	+ "<br /> " +
						getLiteralAddress());
				for (Iterator<String> i = hostsList.iterator(); i.hasNext();){
					String hostIp = i.next();				    
					uploadLocation(lastlocation, hostIp,"1"); //1 punch in
				}
			}
		});

		Button buttonPunchOut = (Button) findViewById(R.id.buttonPunchOut);
		buttonPunchOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String provider = lm.getBestProvider(crta, true);
				lastlocation = lm.getLastKnownLocation(provider);
				if (lastlocation == null) {
					return;
				}
				double lattitude = lastlocation.getLatitude();
				double longitude = lastlocation.getLongitude();

				writeLog("Punch Out <br /> "	+ 
						"Lon: " + Double.toString(longitude) + 
						"<br /> Lat: " + Double.toString(lattitude)	+ "<br /> " +
						getLiteralAddress());
				for (Iterator<String> i = hostsList.iterator(); i.hasNext();){
					String hostIp = i.next();				    
					uploadLocation(lastlocation, hostIp,"2"); //2 punch out
				}
			}
		});

		Button buttonStartBreak = (Button) findViewById(R.id.buttonStartBreak);
		buttonStartBreak.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String provider = lm.getBestProvider(crta, true);
				lastlocation = lm.getLastKnownLocation(provider);
				if (lastlocation == null) {
					return;
				}
				double lattitude = lastlocation.getLatitude();
				double longitude = lastlocation.getLongitude();

				writeLog("Start Break <br /> "	+ 
						"Lon: " + Double.toString(longitude) + 
						"<br /> Lat: " + Double.toString(lattitude)	+ "<br /> " +
						getLiteralAddress());
				for (Iterator<String> i = hostsList.iterator(); i.hasNext();){
					String hostIp = i.next();				    
					uploadLocation(lastlocation, hostIp,"3"); //3 start break
				}
			}
		});

		Button buttonEndBreak = (Button) findViewById(R.id.buttonEndBreak);
		buttonEndBreak.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String provider = lm.getBestProvider(crta, true);
				lastlocation = lm.getLastKnownLocation(provider);
				if (lastlocation == null) {
					return;
				}
				double lattitude = lastlocation.getLatitude();
				double longitude = lastlocation.getLongitude();

				writeLog("End Break <br /> "	+ 
						"Lon: " + Double.toString(longitude) + 
						"<br /> Lat: " + Double.toString(lattitude)	+ "<br /> " +
						getLiteralAddress());
				for (Iterator<String> i = hostsList.iterator(); i.hasNext();){
					String hostIp = i.next();				    
					uploadLocation(lastlocation, hostIp,"4"); //4 end break
				}
			}
		});		

		Button buttonSettings = (Button) findViewById(R.id.buttonSettings);
		buttonSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Settings resets the option fields to their defaults and shows the current driver
				// code for editing.
				setSettings();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		// Unregisters the listener added in `StartLocationManager` so no fixes arrive after the
		// activity is gone.
		lm.removeUpdates(locationListener);
		super.onDestroy();
	}

	private void StartLocationManager() {
		// Seeds `lastlocation` so address lookup and uploads have a fix before the first GPS
		// callback.
		String provider = lm.getBestProvider(crta, true);
		lastlocation = lm.getLastKnownLocation(provider); // the last known location
		// (Provider, Min Time Between Updates, Min Distance)
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10,
				locationListener);
	}



	/**
	 * Called by the GPS provider at most once per 60000 ms (one minute) and only after 10 m of
	 * movement, as requested in `StartLocationManager`.
	 */
	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Stores the fix in the shared field first because `getLiteralAddress` and
			// `postLocation` read `lastlocation`, not the argument.
			lastlocation = location;
			double lattitude = lastlocation.getLatitude();
			double longitude = lastlocation.getLongitude();

			writeLog("Location changed <br /> "	+ 
					"Lon: " + Double.toString(longitude) + 
					"<br /> Lat: " + Double.toString(lattitude)	+ "<br /> " +
					getLiteralAddress());
			// Automatic fixes go to every host with instruction "0", the same code the Refresh
			// button uses.
			for (Iterator<String> i = hostsList.iterator(); i.hasNext();){
				String hostIp = i.next();				    
				uploadLocation(location, hostIp,"0"); //no action
			}
		}

		@Override
		public void onProviderDisabled(String provider) {			
		}

		@Override
		public void onProviderEnabled(String provider) {			
		}

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {			
		}
	};

	/**
	 * Walks every network interface and returns the first address that is not loopback, which may
	 * be IPv4 or IPv6 depending on enumeration order; returns null if none exist or the interfaces
	 * cannot be listed.
	 */
	public String getLocalIpAddress() {

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();	

					}
				}
			}
		} catch (SocketException ex) {
		}
		return null;
	}

	/**
	 * Sends one fix to one host with an action code ("0" position, "1" punch in, "2" punch out,
	 * "3" start break, "4" end break); failures are turned into a toast and a log line instead of
	 * being thrown.
	 */
	protected void uploadLocation(Location location, String hostIp, String instruction) {
		try {

			double lattitude;
			double longitude;

			// Overwrites the shared fix so `postLocation`, which takes no location, sends this
			// one.
			lastlocation = location;

			lattitude = lastlocation.getLatitude();
			longitude = lastlocation.getLongitude();

			try {
				if (driverCode != "" || hostIp != "")
				{
					postLocation(hostIp, instruction);
				}

			} catch (Exception e) {
				// Reached only if `postLocation` throws something it did not catch itself; the log
				// line records the host that failed.
				DisplayToast("Problem updating location to " );
				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				String format = s.format(new Date());
				screenTextUpdate = format + " -> Problem updating location to: " + hostIp;
				writeLog(screenTextUpdate);
				// Redraws the main screen so the new log entry is visible; on the settings screen
				// the log is only written.
				if (actualScreen.equals("MAIN")) {
					mainMenu();
				}
			}

		} catch (Exception e) {
			// Covers failures before the post, such as a null location.
			DisplayToast("Problem updating location to: " + hostIp);
			SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			String format = s.format(new Date());
			screenTextUpdate = format + " -> Problem updating location to server: " + hostIp;
			writeLog(screenTextUpdate);
			if (actualScreen.equals("MAIN")) {
				mainMenu();
			}
		}
	}


	/**
	 * Saves only the driver code, as a single line in private app storage that replaces the
	 * previous file; the in-memory code is updated even if writing fails.
	 */
	protected void writeSettings(EditText editTextDriverId) {
		try{
			OutputStreamWriter out = new OutputStreamWriter(openFileOutput("settings.dat", Context.MODE_PRIVATE));
			driverCode = editTextDriverId.getText().toString();
			out.write(editTextDriverId.getText().toString());
			out.close();
		} catch (IOException ioe) {	}	
	}

	/**
	 * Only the first line is read; on a missing or unreadable file the code becomes empty, which
	 * sends startup to the settings screen.
	 */
	private void readSettings() {
		try {
			InputStream instream = openFileInput("settings.dat");
			if (instream != null){
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line= buffreader.readLine();
				if (line !=null) {
					driverCode = line;
				}
			}
			instream.close();

		}

		catch (FileNotFoundException e) {
			driverCode = "";
			Log.e(TAG, "FileNotFoundException"); 
		}

		catch (IOException e) {
			driverCode = "";
			Log.e(TAG, "IOException"); 
		}
	}



	private void setSettings() {	

		setContentView(R.layout.settings);
		actualScreen = "SETTINGS";
		// Options are reset to their defaults on every visit, so the radio buttons below always
		// show "320", "10" and "ENABLED" rather than saved values.
		minDistance = "320";
		minTime = "10";
		appSound = "ENABLED";

		final EditText editTextDriverId = (EditText) findViewById(R.id.editTextDriverId);

		RadioButton radioDistance0 =(RadioButton) findViewById(R.id.radioDistance0);
		RadioButton radioDistance1 =(RadioButton) findViewById(R.id.radioDistance1);
		RadioButton radioDistance2 =(RadioButton) findViewById(R.id.radioDistance2);
		RadioButton radioTime0 =(RadioButton) findViewById(R.id.radioTime0);
		RadioButton radioTime1 =(RadioButton) findViewById(R.id.radioTime1);
		RadioButton radioTime2 =(RadioButton) findViewById(R.id.radioTime2);
		CheckBox    checkBoxSound1 =(CheckBox) findViewById(R.id.checkBoxSound1);
		LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);

		// Check the radio buttons and the checkbox that match the current settings
		if (minDistance.equals("160")) {
			// The distance choice is matched by its string value; anything but "160" or "240"
			// selects the third button.
			radioDistance0.setChecked(true);
		}else if (minDistance.equals("240")) {
			radioDistance1.setChecked(true);
		} else {
			radioDistance2.setChecked(true);
		}

		if (minTime.equals("1")) {
			radioTime0.setChecked(true);
		}else if (minTime.equals("5")) {
			radioTime1.setChecked(true);
		} else {
			radioTime2.setChecked(true);
		} 

		if (appSound.equals("ENABLED")){
			checkBoxSound1.setChecked(true);
		} else {
			checkBoxSound1.setChecked(false);	
		}

		// The block holding the distance, time and sound options is hidden, leaving only the
		// driver code field visible.
		linearLayout2.setVisibility(LinearLayout.GONE);

		editTextDriverId.setText(driverCode);


		Button buttonSaveSettings = (Button) findViewById(R.id.buttonSaveSettings);

		buttonSaveSettings.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				// hide the soft keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before the layout is replaced, because the view that holds
				// the input window is about to be discarded.
				imm.hideSoftInputFromWindow(editTextDriverId.getWindowToken(), 0);

				// An empty code is refused with a toast and nothing is saved.
				if (!editTextDriverId.getText().toString().equals("")) {
					writeSettings(editTextDriverId);
					if (radioDistance0.isChecked() || radioDistance1.isChecked()) {
					}
					if (radioTime0.isChecked() || radioTime1.isChecked()) {
					}
					if (checkBoxSound1.isChecked()) {
					}

					// Reruns the whole startup with the new code: the log is emptied, a GPS
					// listener is registered again and the host lookup is repeated.
					onCreate(null);


				}else {
					DisplayToast("Host and Driver Cannot be empty!");
				}

			}

		});

		editTextDriverId.setOnKeyListener(new View.OnKeyListener() {     
			public boolean onKey(View v, int keyCode, KeyEvent event) {      
				// If the event is a key-down event on the "enter" button      
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Consuming Enter on key-down keeps it from reaching the field, so the driver
					// code stays on one line.
					return true;
				}
				return false;
			}
		});	


	}


	/**
	 * Asks the lookup service for the host list of this driver, parsing a small tagged text reply
	 * by substring search rather than with an XML parser.
	 */
	private void getIpOfServerFromDralelix(String driverId) {


		String hostsRetrieved = "";
		Integer i = 0;
		// The list is emptied before the request, so any failure leaves it empty and the caller
		// falls back to settings.
		hostsList.clear();

		try {
			DisplayToast("Retrieving Ip of server from auth-server.example");
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://auth-server.example/wap2gpsauth/index.php");
			try 
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				// The lookup service receives the driver code under the field name `phonenumber`.
				nameValuePairs.add(new BasicNameValuePair("phonenumber", driverId));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					// Whitespace is trimmed so surrounding blank lines do not change the text
					// between tags.
					String responseText = EntityUtils.toString(response.getEntity()).trim();
					// The 10 skips the ten characters of `<response>`; if a tag is missing,
					// `indexOf` returns -1 and `substring` throws, which lands in the outer catch
					// and shows settings.
					String hasResponse = responseText.substring(responseText.indexOf("<response>")+10, responseText.indexOf("</response>"));

					if (hasResponse.equals("OK")) {
						// number of servers in the response
						String serversRetrieved = responseText.substring(responseText.indexOf("<servers>")+9, responseText.indexOf("</servers>"));

						// A non-numeric count throws `NumberFormatException`, which is also
						// handled by the outer catch.
						int serversRetrievedInt = Integer.parseInt(serversRetrieved);

						for (i = 0; i < serversRetrievedInt ; i++)
						{	
							// Hosts are read from numbered tags starting at `<server1>`; the 9
							// skips the nine characters of an opening tag such as `<server1>`, so
							// a reply with `<servers>2</servers>` yields the text of `<server1>`
							// and `<server2>`.
							hostsList.add(responseText.substring(responseText.indexOf("<server" + String.valueOf(i+1) + ">")+9, responseText.indexOf("</server" + String.valueOf(i+1) + ">")));
						} 
					} else {
						// A reply other than "OK", or any non-200 status, leaves the list empty
						// and logs "FAIL".
						hostsRetrieved = "FAIL";
					}

				} else {   
					hostsRetrieved = "FAIL";
				}
				
				if (hostsRetrieved.equals("FAIL")) {
					screenTextUpdate= hostsRetrieved;
				}else{
					// On success the log gets one line per host, so the history shows where
					// uploads will go.
					screenTextUpdate= "Hosts to Update";
					for (Iterator<String> j = hostsList.iterator(); j.hasNext();){
						String hostIp = j.next();				    
						screenTextUpdate+= "<br /> " + hostIp;
					}
				}
				writeLog(screenTextUpdate);
			} catch (ClientProtocolException e) {	
				DisplayToast("Error retrieving server ip");
				SimpleDateFormat s3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String format3 = s3.format(new Date());
				screenTextUpdate= format3 + " -> Error retrieving server ip";
				writeLog(screenTextUpdate);
				// Each failure path shows settings here; `onCreate` then finds the list empty and
				// shows settings again.
				setSettings();

			} catch (IOException e) {
				DisplayToast("Error retrieving server ip");
				SimpleDateFormat s3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String format3 = s3.format(new Date());
				screenTextUpdate= format3 + " -> Error retrieving server ip";
				writeLog(screenTextUpdate);
				setSettings();

			}
		} catch (Exception e) {
			DisplayToast("Error retrieving server ip");
			SimpleDateFormat s3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String format3 = s3.format(new Date());
			screenTextUpdate= format3 + " -> Error retrieving server ip";
			writeLog(screenTextUpdate);
			setSettings();
		}
	}


	/**
	 * Short toast on the activity; every status and error message goes through here.
	 */
	private void DisplayToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}


	/**
	 * Builds one form POST from the shared fix and the driver code, sends it with short timeouts
	 * and records the result in the log, catching every exception itself.
	 */
	protected void postLocation(String hostIp, String instruction) {
		try{
			DisplayToast("Uploading location to: " + hostIp);

			// Bearing and altitude are sent as whatever the provider reported, which may be zero
			// when the fix carries neither.
			double lattitude = lastlocation.getLatitude();
			double longitude = lastlocation.getLongitude();
			double direction = lastlocation.getBearing();
			double altitude = lastlocation.getAltitude();

			// The address is looked up here and again for the form field, so each upload calls the
			// geocoder twice.
			screenTextUpdate = "Lon: " + Double.toString(longitude) + 
					"<br /> Lat: " +	Double.toString(lattitude) + "<br /> " + getLiteralAddress();


			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 3000;
			// 3000 ms to connect and 5000 ms to wait for data, so a dead host fails in seconds
			// instead of hanging.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			// Each host gets the same fixed path over plain HTTP; `hostIp` may include a port
			// since it is inserted as written.
			HttpPost httppost = new HttpPost("http://" + hostIp + "/wap2gps/addgpsfix.php");
			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("phonenumber", driverCode));

				SimpleDateFormat s2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				// The phone time is sent with '-' turned into 'D' and ':' into 'T', so `yyyy-MM-dd
				// HH:mm:ss` becomes `yyyyDMMDdd HHTmmTss`.
				String format2 = s2.format(new Date());
				// replace '-' with 'D' and ':' with 'T'
				format2 = format2.replaceAll("-", "D");
				format2 = format2.replaceAll(":", "T");
				nameValuePairs.add(new BasicNameValuePair("phone_timestamp", format2));

				// Signs become hemisphere letters with a positive number: -33.5 is sent as "S
				// 33.5" and 12.25 as "N 12.25"; exactly 0.0 is not greater than zero, so it goes
				// out as "S 0.0".
				if (lattitude > 0 ) {
					String lat = Double.toString(lattitude);
					nameValuePairs.add(new BasicNameValuePair("latitude", "N " + lat));
				} else {
					String lat =Double.toString(-1 * lattitude);
					nameValuePairs.add(new BasicNameValuePair("latitude", "S " + lat));
				}

				// Same rule for longitude: negative values become "W" with the sign removed, and
				// 0.0 becomes "W 0.0".
				if (longitude > 0 ) {
					String lon = Double.toString(longitude);
					nameValuePairs.add(new BasicNameValuePair("longitude", "E " + lon));
				} else {
					String lon= Double.toString(-1 * longitude) ;
					nameValuePairs.add(new BasicNameValuePair("longitude", "W " + lon));
				}

				String dir = Double.toString(direction);
				nameValuePairs.add(new BasicNameValuePair("direction", dir));

				String alt = Double.toString(altitude);
				nameValuePairs.add(new BasicNameValuePair("altitude", alt));          

				nameValuePairs.add(new BasicNameValuePair("literaladdress", getLiteralAddress()));
				// The action code chosen by the caller, "0" through "4".
				nameValuePairs.add(new BasicNameValuePair("instruction", instruction));



				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				httpclient.execute(httppost);

				// The reply is not read, so any completed request, whatever its status, is logged
				// as uploaded.
				DisplayToast("Location uploaded to: " + hostIp);
				SimpleDateFormat s3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String format3 = s3.format(new Date());
				// The timestamped result is put in front of the position text built earlier,
				// forming one log entry.
				screenTextUpdate= format3 + " -> Location uploaded to: " + hostIp + " <br /> " + screenTextUpdate;
				writeLog(screenTextUpdate);
				// Redrawing re-reads the log so the new entry shows at once on the main screen.
				if (actualScreen.equals("MAIN")) {
					mainMenu();
				}
			} catch (ClientProtocolException e) {
				// Protocol, I/O and timeout failures each log the host that failed and leave other
				// hosts' uploads unaffected, since the caller loops per host.
				DisplayToast("Error uploading location");
				SimpleDateFormat s3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String format3 = s3.format(new Date());
				screenTextUpdate= format3 + " -> Error uploading location to: " + hostIp;
				writeLog(screenTextUpdate);
				if (actualScreen.equals("MAIN")) {
					mainMenu();
				}

			} catch (IOException e) {
				DisplayToast("Error uploading location");
				SimpleDateFormat s3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String format3 = s3.format(new Date());
				screenTextUpdate= format3 + " -> Error uploading location to: " + hostIp;
				writeLog(screenTextUpdate);
				if (actualScreen.equals("MAIN")) {
					mainMenu();
				}

			}
		} catch (Exception e) {
			DisplayToast("Error uploading location");
			SimpleDateFormat s3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String format3 = s3.format(new Date());
			screenTextUpdate= format3 + " -> Error uploading location to: " + hostIp;
			writeLog(screenTextUpdate);
			if (actualScreen.equals("MAIN")) {
				mainMenu();
			}
		}

	}


	/**
	 * Reverse-geocodes the shared fix into "line - locality - postal code - country"; any failure,
	 * including a null fix or no geocoder result, returns "No address found".
	 */
	private String getLiteralAddress() {

		String addressString = "No address found";

		try {

			double lattitude = lastlocation.getLatitude();
			double longitude = lastlocation.getLongitude();

			Geocoder gcd = new Geocoder(this, Locale.getDefault());
			List<Address> addresses = gcd.getFromLocation(lattitude, longitude, 1);

			StringBuilder sb = new StringBuilder();
			if (addresses.size() > 0) {
				Address address = addresses.get(0);
				for (int i = 0; i < addresses.size(); i++) {
					sb.append(address.getAddressLine(i)).append(" - ");
					sb.append(address.getLocality()).append(" - ");
					sb.append(address.getPostalCode()).append(" - ");
					sb.append(address.getCountryName());
				}
				addressString = sb.toString();

			}

		} catch (Exception ex) {

		}
		return addressString;

	}
	/**
	 * Back never reaches the default handler, so it does not close the activity: on the main
	 * screen it redraws, and on settings it reruns startup.
	 */
	@Override
	public void onBackPressed() {
		if (actualScreen.equals("MAIN")) {
			mainMenu();
		}
		if (actualScreen.equals("SETTINGS")) {
			onCreate(null);
		}
	}	


	/**
	 * Plays the default notification sound, falling back to the alarm and then the ringtone sound
	 * if no default is set.
	 */
	public void soundNow() {
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (alert == null) {
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (alert == null) {
				alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
		}
		MediaPlayer mMediaPlayer = new MediaPlayer();

		try {
			mMediaPlayer.setDataSource(this, alert);//Context, Uri
			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Plays only when the alarm stream volume is above zero, and routes the sound through
			// that stream.
			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (SecurityException e) {

			e.printStackTrace();
		} catch (IllegalStateException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

	}



	/**
	 * Stores the three options on one line separated by '~', the format `readAddionalSettings`
	 * splits.
	 */
	protected void writeAddionalSettings(String distanceOption, String timeOption, String soundOption) {
		try{
			OutputStreamWriter out = new OutputStreamWriter(openFileOutput("addionalsettings.dat", Context.MODE_PRIVATE));
			out.write(distanceOption+"~"+timeOption+"~"+soundOption);
			out.close();
		} catch (IOException ioe) {	}	
	}


	/**
	 * Reads the '~'-separated options; a line with fewer than three parts, a missing file or a
	 * read error all give "320", "10" and "ENABLED".
	 */
	private void readAddionalSettings() {
		try {
			InputStream instream = openFileInput("addionalsettings.dat");
			if (instream != null){
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line= buffreader.readLine();
				if (line !=null) {
			        String[] arrayLine = line.split("~");
			        // Extra parts beyond the third are ignored, so "160~1~DISABLED~x" still loads
			        // the first three.
			        if (arrayLine.length >= 3)
			        {
			        	minDistance = arrayLine[0];
				        minTime = arrayLine[1];
				        appSound =  arrayLine[2];						 
					} else
					{
						minDistance = "320";
						minTime = "10";
						appSound = "ENABLED"; 					
					}
					
				}
			}
			instream.close();

		}

		catch (FileNotFoundException e) {
			minDistance = "320";
			minTime = "10";
			appSound = "ENABLED";
			
			Log.e(TAG, "FileNotFoundException"); 
		}

		catch (IOException e) {
			minDistance = "320";
			minTime = "10";
			appSound = "ENABLED"; 
			Log.e(TAG, "IOException"); 
		}
	}


	/**
	 * Creates or truncates log.dat, leaving an empty history.
	 */
	protected void buildLog() {
		try{
			OutputStreamWriter out = new OutputStreamWriter(openFileOutput("log.dat", Context.MODE_PRIVATE));
			out.close();
		} catch (IOException ioe) {	}	
	}

	/**
	 * Appends one entry followed by a dashed separator, both bracketed by `<br />` so `mainMenu`
	 * can turn them into line breaks.
	 */
	protected void writeLog(String newText) {
		try {

			OutputStreamWriter out = new OutputStreamWriter(openFileOutput("log.dat", Context.MODE_APPEND));
			out.write(newText + "<br />" + "-------------------------" + "<br />");
			out.close();

		}catch (Exception e) {
			System.out.println("Error: " + e.getMessage());
		}
	}

	/**
	 * Joins all lines of the log without line breaks, relying on the `<br />` markers inside
	 * entries; returns an empty string if the file is missing or unreadable.
	 */
	private String readLog() {
		String textLog= "";
		try {
			InputStream instream = openFileInput("log.dat");
			if (instream != null){
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line;
				while ((line=buffreader.readLine()) != null) {
					// Line breaks are dropped here, so any newline inside an entry (for example in
					// a geocoded address) disappears from the display.
					textLog += line ;
				}
			}
			instream.close();

		}

		catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException"); 
		}

		catch (IOException e) {
			Log.e(TAG, "IOException"); 
		}
		return textLog;			
	}


}
