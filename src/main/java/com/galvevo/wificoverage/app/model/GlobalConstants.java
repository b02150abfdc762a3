package com.galvevo.wificoverage.app.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's shared calculations and its connection to the cloud server.
 */
public class GlobalConstants {

	/**
	 * Address of the cloud server that postJSON sends to.
	 */
	public static String serverUrl = "http://localhost:8086/wificoverage";

	/**
	 * Metres from the signal level (dBm) and frequency (MHz), by free-space path loss.
	 */
	public static double calculateDistance(double levelInDb, double freqInMHz) {
		// Example: -50 dBm at 2412 MHz gives (27.55 - 67.65 + 50) / 20 = 0.495, so about 3.13 m;
		// -100 dBm gives about 989 m. The sign of the level is ignored; a frequency of 0 gives
		// infinity.
		double exp = (27.55 - (20 * Math.log10(freqInMHz)) + Math.abs(levelInDb)) / 20.0;
		return Math.pow(10.0, exp);
	}

	/**
	 * Great-circle distance in metres between two points given in degrees.
	 */
	public static double distFrom(double lat1, double lng1, double lat2, double lng2) {
		// Mean Earth radius in metres. Example: 0.0001 degrees of latitude is about 11.12 m;
		// 0.0003 degrees of longitude at latitude 51.5 is about 20.8 m.
		double earthRadius = 6371000;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return earthRadius * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * One coordinate of the access point from two readings distance1 and distance2 metres from it,
	 * taken pointDistance metres apart. NaN when the two circles do not meet.
	 */
	public static double getCoordinate(double coordinate, double distance1, double distance2,
			double pointDistance, double other1, double other2, int sign) {
		// a is how far from the first reading, along the line between the readings, the chord
		// through both crossings lies; h is half that chord. Example: 10 m and 12 m, 20 m apart,
		// give a = 8.9 and h = 4.56.
		double a = (distance1 * distance1 - distance2 * distance2 + pointDistance * pointDistance)
				/ (2 * pointDistance);
		// When distance1 is shorter than |a| this is the root of a negative and gives NaN;
		// pointDistance 0 divides by zero.
		double h = Math.sqrt(distance1 * distance1 - a * a);
		// sign picks which side of the line the result lies on.
		return coordinate + sign * h * (other2 - other1) / pointDistance;
	}

	/**
	 * Asks the user to turn location on when the device's location is off.
	 */
	public static void locationChecker(GoogleApiClient client, final Activity activity) {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Only GPS is checked, so a device with network location alone still gets the prompt.
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			new AlertDialog.Builder(activity)
					.setMessage("Location is off. Turn it on?")
					.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					})
					.setNegativeButton("Cancel", null)
					.show();
		}
	}

	/**
	 * POSTs the JSON text to the cloud server and returns the response body.
	 */
	public static String postJSON(String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops the line breaks, so a multi-line body comes back on one line.
				body.append(line);
			}
			reader.close();
			return body.toString();
		} finally {
			connection.disconnect();
		}
	}
}
