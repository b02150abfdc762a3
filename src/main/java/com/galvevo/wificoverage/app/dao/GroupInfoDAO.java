/*
 * Stores Wi-Fi observations in the SQLite table "locations" through MyDBHandler and keeps them in
 * step with a server through GlobalConstants.postJSON. analyzeScanner turns each scan result into
 * a "location" row keyed by BSSID plus truncated coordinates, averages repeat sightings into that
 * row and then runs calcAPLocations, which creates or moves the matching "ap" row for the BSSID.
 * The "updated" column serves as the upload flag: updateCloudLocations gathers "ap" rows holding
 * 0, sets them to 1 and returns the payload, while fetched rows are inserted or overwritten by
 * key. Every query reads rows through cursorToCordinateAverage, so all of them depend on the
 * column order of mAllColumnsLocations. Server traffic runs in the AsyncTask subclasses, which
 * call back into the same DAO methods from worker threads.
 */
package com.galvevo.wificoverage.app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.galvevo.wificoverage.app.model.CordinateAverage;
import com.galvevo.wificoverage.app.model.GlobalConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each public method fetches the database from mDbHelper again, so callers do not have to call
 * open() before querying or writing.
 */
public class GroupInfoDAO {
	private Context context;
	public final static String TAG = "GroupInfoDAO";
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Reassigned at the start of each method; it holds whichever database handle the helper
	 * returned most recently.
	 */
	private SQLiteDatabase mDatabase;
	private MyDBHandler mDbHelper;
	private String[] mAllColumnsGroups = { "_id", "ref", "name", "owner", "enabled" };

	private String[] mAllColumnsGroupMembers = { "_id", "ref", "group_id", "owner", "access", "name" };

	private String[] mAllColumnsGroupSSID = { "_id", "ref", "group_id", "ssid" };

	/**
	 * The order here must match the positional reads in cursorToCordinateAverage (index 0 is _id,
	 * 16 is place); reordering one without the other shifts every field.
	 */
	private String[] mAllColumnsLocations = { "_id", "ref", "key", "ssid", "bssid", "type", "latitude",
			"longitude", "distance", "level", "frequency", "provider", "count", "email", "updated",
			"security", "place" };

	public GroupInfoDAO(Context context) {
		this.context = context;
		mDbHelper = new MyDBHandler(context);

	}
	/**
	 * A failure here is reported with a Toast and a log entry and is not rethrown, so mDatabase
	 * can remain unset after the call returns.
	 */
	public void open() throws SQLException {
		try {
			mDatabase = mDbHelper.getWritableDatabase();

		} catch (Exception ce) {
			Toast.makeText(context, "SQLException on openning database " + ce.getMessage(),
					Toast.LENGTH_SHORT).show();
			Log.e(TAG, "SQLException on openning database " + ce.getMessage());
			ce.printStackTrace();
		}
	}

	/**
	 * Closes the helper's database; later calls reopen it through getWritableDatabase or
	 * getReadableDatabase.
	 */
	public void close() {
		mDbHelper.close();
	}
	/**
	 * Inserts one row and returns it as re-read from the table, so the result carries the
	 * generated _id. Returns null when the insert or the read-back fails.
	 */
	public CordinateAverage createLocation(CordinateAverage dataCordinateAverage) {
		CordinateAverage newCordinate = null;
		try {
			mDatabase = mDbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			// ref is always stored as "0", whatever shared_ref the argument holds.
			values.put("ref", "0");
			values.put("key", dataCordinateAverage.getKey());
			values.put("ssid",
					dataCordinateAverage.getSsid().replace("'", "_"));
			values.put("bssid", dataCordinateAverage.getBssid());
			values.put("type", dataCordinateAverage.getType());
			values.put("latitude", "" + dataCordinateAverage.getLatitude());
			values.put("longitude", "" + dataCordinateAverage.getLongitude());
			values.put("distance", "" + dataCordinateAverage.getDistance());

			values.put("level", "" + dataCordinateAverage.getLevel());
			values.put("frequency", "" + dataCordinateAverage.getFrequency());
			values.put("provider", dataCordinateAverage.getProvider());
			values.put("count", "" + dataCordinateAverage.getCount());

			values.put("email", dataCordinateAverage.getEmail());

			values.put("updated", "" + dataCordinateAverage.getUpdated());
			values.put("security", "" + dataCordinateAverage.getSecurity());
			values.put("place", "" + dataCordinateAverage.getPlace());
			// insert returns -1 on failure; the query below then finds no row,
			// cursorToCordinateAverage catches the read error, and null is returned.
			long insertId = mDatabase.insert("locations", null, values);
			Cursor cursor = mDatabase.query("locations", mAllColumnsLocations,
					"_id = " + insertId, null, null, null, null);

			cursor.moveToFirst();
			newCordinate = cursorToCordinateAverage(cursor);
			cursor.close();
		} catch (Exception ee) {
			Toast.makeText(context, "GroupInfoDAO createCordinate.Exc501: " + ee.getMessage(),
					Toast.LENGTH_SHORT).show();
			ee.printStackTrace();
			newCordinate = null;
		}
		return newCordinate;
	}
	/**
	 * Formats with the device's default locale, for example 2 seconds past noon becomes "...
	 * 12:00:02".
	 */
	private String getDateTime(Date currDate) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		String date = dateFormat.format(currDate);
		return date;
	}
	
	/**
	 * Reads all 17 columns by position, starting at index 0, from the cursor's current row; the
	 * cursor must already sit on a row. Any read error is printed and null is returned instead of
	 * a partial object.
	 */
	protected CordinateAverage cursorToCordinateAverage(Cursor cursor) {
		CordinateAverage cordinate = null;
		int colIndex = 0;
		try {
			int insertId = cursor.getInt(colIndex++);
			int shared_ref = cursor.getInt(colIndex++);
			String key = cursor.getString(colIndex++);

			String ssid = cursor.getString(colIndex++);
			String bssid = cursor.getString(colIndex++);
			String type = cursor.getString(colIndex++);
			double latitude = cursor.getDouble(colIndex++);
			double longitude = cursor.getDouble(colIndex++);
			double distance = cursor.getDouble(colIndex++);
			int level = cursor.getInt(colIndex++);
			int frequency = cursor.getInt(colIndex++);
			String provider = cursor.getString(colIndex++);
			int count = cursor.getInt(colIndex++);

			String email = cursor.getString(colIndex++);
			int updated = cursor.getInt(colIndex++);
			String security = cursor.getString(colIndex++);
			String place = cursor.getString(colIndex++);

			cordinate = new CordinateAverage(insertId, shared_ref, key, ssid, bssid, type,
					latitude, longitude, distance, level, frequency, provider, count, email,
					updated, security, place);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return cordinate;
	}
	/**
	 * Returns one SSID per case-insensitive name: the first spelling met in SSID order wins, so
	 * "Home" and "home" yield a single entry.
	 */
	public List<String> getAllSSID() {
		mDatabase = mDbHelper.getReadableDatabase();

		List<String> listGroups = new ArrayList<String>();
		HashSet<String> listGroupsHS = new HashSet<String>();

		// SQLite's default ORDER BY is case-sensitive, so upper-case names sort before lower-case
		// ones, which decides which spelling is kept.
		Cursor cursor = mDatabase.query("locations",
				mAllColumnsLocations, null, null, null, null,
				"ssid ASC ");
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CordinateAverage data = cursorToCordinateAverage(cursor);
				// HashSet.add returns false for a lower-cased name already seen, which skips the
				// row.
				if (listGroupsHS.add(data.getSsid().toLowerCase())) {
					listGroups.add(data.getSsid());
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return listGroups;
	}	
	
	/**
	 * Same deduplication as getAllSSID, but returns the whole first row for each case-insensitive
	 * SSID.
	 */
	public List<CordinateAverage> getAllSSIDLocations() {
		mDatabase = mDbHelper.getReadableDatabase();

		List<CordinateAverage> listGroups = new ArrayList<CordinateAverage>();
		HashSet<String> listGroupsHS = new HashSet<String>();

		Cursor cursor = mDatabase.query("locations",
				mAllColumnsLocations, null, null, null, null,
				"ssid ASC ");
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CordinateAverage data = cursorToCordinateAverage(cursor);
				if (listGroupsHS.add(data.getSsid().toLowerCase())) {
					listGroups.add(data);
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return listGroups;
	}
	/**
	 * Without a search term, or with one shorter than two characters after trimming, the filter
	 * stays empty and every row is returned.
	 */
	public List<CordinateAverage> getAllLocations(String keyStr) {
		mDatabase = mDbHelper.getReadableDatabase();

		List<CordinateAverage> listGroups = new ArrayList<CordinateAverage>();
		String filter = "";
		String[] filterArgs = null;
		// For "ab" the pattern becomes "%ab%" and matches ssid, bssid or place; SQLite's LIKE
		// ignores ASCII case.
		if (keyStr.trim().length() >= 2) {
			filter = "( ssid like ? OR bssid like ? OR place like ? )";
			String pattern = "%" + keyStr.trim() + "%";
			filterArgs = new String[] { pattern, pattern, pattern };
		}
		// Within one SSID, nearer measurements come first.
		String sortField = "ssid ASC, distance ASC ";
		
		Cursor cursor = mDatabase.query("locations",
				mAllColumnsLocations, filter, filterArgs, null, null,
				sortField, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CordinateAverage data = cursorToCordinateAverage(cursor);
				listGroups.add(data);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return listGroups;
	}
	/**
	 * Selects "ap" rows whose upload flag is still 0; the filter refers only to updated and type.
	 */
	public List<CordinateAverage> getAllMyLocationsUpdated(String email) {
		mDatabase = mDbHelper.getReadableDatabase();
		mDatabase = mDbHelper.getReadableDatabase();

		List<CordinateAverage> listGroups = new ArrayList<CordinateAverage>();
		String filter = "updated=0  and type='ap' ";

		Cursor cursor = mDatabase.query("locations",
				mAllColumnsLocations, filter, null, null, null, null,
				null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CordinateAverage data = cursorToCordinateAverage(cursor);
				listGroups.add(data);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return listGroups;
	}
	/**
	 * Returns access point rows whose trimmed SSID has at least two characters, optionally
	 * narrowed by a search term and ordered by SSID and then most-seen first.
	 */
	public List<CordinateAverage> getAllAPLocations(String keyStr) {
		mDatabase = mDbHelper.getReadableDatabase();

		List<CordinateAverage> listGroups = new ArrayList<CordinateAverage>();
		String filter = "type='ap' ";
		String[] filterArgs = null;
		// The leading space is removed again by trim below, so it does not affect the pattern; a
		// null keyStr turns into the text "null" here and is searched as such.
		keyStr = " " + keyStr;
		if (keyStr.trim().length() >= 2) {
			filter += " AND ( ssid like ? OR bssid like ? OR security like ? OR place like ?  )";
			String pattern = "%" + keyStr.trim() + "%";
			// security and place are matched against the lower-cased term, while ssid and bssid
			// use the term as given.
			String lowerPattern = "%" + keyStr.toLowerCase().trim() + "%";
			filterArgs = new String[] { pattern, pattern, lowerPattern, lowerPattern };
		}
		String sortField = "ssid ASC, count DESC ";
		Cursor cursor = mDatabase.query("locations",
				mAllColumnsLocations, filter, filterArgs, null, null,
				sortField, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CordinateAverage data = cursorToCordinateAverage(cursor);
				
				String tempSsid = data.getSsid().trim();
				if (tempSsid.length() >= 2){
					listGroups.add(data);
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return listGroups;
	}

	/**
	 * Returns the first row whose key equals the trimmed argument, or null when none exists.
	 */
	public CordinateAverage getCordinateAverageByKey(String key) {
		mDatabase = mDbHelper.getReadableDatabase();
		CordinateAverage cordinateAverageData = null;

		String filter = "key=?";

		Cursor cursor = mDatabase.query("locations",
				mAllColumnsLocations, filter, new String[] { key.trim() }, null, null,
				null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				cordinateAverageData = cursorToCordinateAverage(cursor);
			}
			cursor.close();
		}
		return cordinateAverageData;
	}

	/**
	 * Like getCordinateAverageByKey but also requires the email column to match; any exception
	 * yields null.
	 */
	public CordinateAverage getCordinateAverageByKeyByEmail(String key, String email) {
		CordinateAverage cordinateAverageData = null;
		try {
			mDatabase = mDbHelper.getReadableDatabase();
			
			String filter = "key=? AND email =? ";

			Cursor cursor = mDatabase.query("locations",
					mAllColumnsLocations, filter, new String[] { key.trim(), email }, null, null,
					null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					cordinateAverageData = cursorToCordinateAverage(cursor);
				}
				cursor.close();
			}
		} catch (Exception ee) {
			ee.getMessage();
			cordinateAverageData = null;
		}
		return cordinateAverageData;
	}
	/**
	 * Returns the measured locations for one BSSID, one per case-insensitive key, in the order the
	 * query returns them; calcAPLocations uses this list as its input.
	 */
	public List<CordinateAverage> getAllDeviceLocationsByBSSID(String bssid) {
		mDatabase = mDbHelper.getReadableDatabase();

		List<CordinateAverage> listGroups = new ArrayList<CordinateAverage>();
		HashSet<String> listGroupsHS = new HashSet<String>();
		String filter = "bssid=? ";
		
		Cursor cursor = mDatabase.query( "locations", mAllColumnsLocations,
				filter, new String[] { bssid.trim() }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CordinateAverage data = cursorToCordinateAverage(cursor);
				// Access point rows are skipped, only measured locations are returned
				if (!data.getType().equalsIgnoreCase("ap") && listGroupsHS.add(data.getKey().toLowerCase())) {
					listGroups.add(data);
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return listGroups;
	}
	
	/**
	 * Unlike getAllLocationsByBSSID's sibling above, "ap" rows are kept; ordering by distance
	 * first means the deduplication keeps the nearest row for each key.
	 */
	public List<CordinateAverage> getAllLocationsByBSSID(String bssid) {
		mDatabase = mDbHelper.getReadableDatabase();

		List<CordinateAverage> listGroups = new ArrayList<CordinateAverage>();
		HashSet<String> listGroupsHS = new HashSet<String>();
		String filter = "bssid=? ";
		String sortField =  "distance ASC, count DESC "; 
		Cursor cursor = mDatabase.query("locations", mAllColumnsLocations,
				filter, new String[] { bssid.trim() }, null, null, sortField, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CordinateAverage data = cursorToCordinateAverage(cursor);
				if (listGroupsHS.add(data.getKey().toLowerCase())) {
					listGroups.add(data);
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return listGroups;
	}
	
	
	/**
	 * Returns the first row of type exactly "ap" in latitude-then-longitude order, or null; the
	 * match here is case-sensitive.
	 */
	public CordinateAverage getAPByBSSID(String bssid) {
		mDatabase = mDbHelper.getReadableDatabase();
		CordinateAverage apDevice = null;
		String filter = "bssid=? ";
		String sortField =   "latitude ASC, longitude ASC ";
		
		Cursor cursor = mDatabase.query("locations", mAllColumnsLocations,
				filter, new String[] { bssid.trim() }, null, null, sortField, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CordinateAverage data = cursorToCordinateAverage(cursor);
				// The "ap" row is converted a second time from the same cursor position for the
				// result.
				if (data.getType().equals("ap")) {
					apDevice = cursorToCordinateAverage(cursor);
					break;
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return apDevice;
	}
	/**
	 * Exact SSID match; only "ap" rows are kept, least-seen first.
	 */
	public List<CordinateAverage> getAPsBySSID(String ssid) {
		mDatabase = mDbHelper.getReadableDatabase();

		List<CordinateAverage> listGroups = new ArrayList<CordinateAverage>();
		String filter = "ssid=?";
		Cursor cursor = mDatabase.query("locations",
				mAllColumnsLocations, filter, new String[] { ssid.trim() }, null, null,
				"count ASC ", null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CordinateAverage data = cursorToCordinateAverage(cursor);
				if (data.getType().equalsIgnoreCase("ap"))
				{
					listGroups.add(data);					
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return listGroups;
	}

	/**
	 * Queues the server delete before the local delete, so the request is sent even when no local
	 * row matches. Returns true when at least one local row was removed.
	 */
	public boolean deleteCordinate(String bssid_key, String email) {
		mDatabase = mDbHelper.getWritableDatabase();

		String filter = "key=?";
		new HttpAsyncDeleteLocationInfoTask().execute(bssid_key, email);

		// The key is trimmed for the local delete but sent untrimmed to the server.
		return mDatabase.delete("locations", filter, new String[] { bssid_key.trim() }) > 0;

	}
	/**
	 * Deletes all rows for a BSSID and queues one server delete per distinct key.
	 */
	public boolean deleteCordinates(String bssid, String email) {
		mDatabase = mDbHelper.getWritableDatabase();
		boolean resp = false;
		
		// The keys are collected before deleting, because they are no longer readable afterwards.
		List<CordinateAverage> devList = getAllLocationsByBSSID(bssid);
		
		if (devList.size() > 0){
			String filter = "bssid=?";
			resp = mDatabase.delete("locations", filter, new String[] { bssid.trim() }) > 0;
			// Server deletes are queued only when the local delete removed something.
			if (resp){
				for (CordinateAverage tempCord : devList){
					new HttpAsyncDeleteLocationInfoTask().execute(tempCord.getKey(), email);
				}
			}
		}		
		return resp;
	}
	
	/**
	 * Expects the map to hold "key" plus the column values as strings; returns the number of rows
	 * changed, or 0 after any exception.
	 */
	public int updateLocation(HashMap<String, String> queryValues) {
		int updCount = 0;
		try {
			mDatabase = mDbHelper.getWritableDatabase();

			String filter = "key=?";

			ContentValues values = new ContentValues();
			values.put("count", queryValues.get("count"));
			values.put("level", queryValues.get("level"));
			values.put("longitude", queryValues.get("longitude"));
			values.put("latitude", queryValues.get("latitude"));
			values.put("distance", queryValues.get("distance"));

			// place and updated are written only when supplied, so callers that omit them leave the
			// stored place and the upload flag untouched. Every other listed column is written even
			// when its entry is absent.
			if (queryValues.get("place") != null){
				values.put("place", queryValues.get("place"));
			}
			if (queryValues.get("updated") != null){
				values.put("updated", queryValues.get("updated"));
			}
			
			// Rows are matched on the exact "key" value, without trimming.
			updCount = mDatabase.update("locations", values, filter,
					new String[] { queryValues.get("key") });
		} catch (Exception ce) {
			ce.printStackTrace();
			updCount = 0;
		}

		return updCount;
	}
	
	/**
	 * Sets the upload flag to 1 so that getAllMyLocationsUpdated no longer returns the row.
	 */
	public int updateLocationResetUpdate(String key) {
		int updCount = 0;
		try {
			mDatabase = mDbHelper.getWritableDatabase();

			String filter = "key=?";

			ContentValues values = new ContentValues();
						
			values.put("updated", 1);				
			updCount = mDatabase.update("locations", values, filter, new String[] { key });
			
		} catch (Exception ce) {
			ce.printStackTrace();
			updCount = 0;
		}

		return updCount;
	}
	/**
	 * Derives an "ap" row for a BSSID from its measured locations, creating it from the first
	 * measurement when none exists and then moving it with each later pair of measurements. Any
	 * exception stops the loop, and the method returns "success" in every case.
	 */
	public String calcAPLocations(String bssid) {
		int count = 0;
		List<CordinateAverage> apItems = new ArrayList<CordinateAverage>();
		try {

			// Only non-"ap" rows, one per key.
			List<CordinateAverage> locItems = getAllDeviceLocationsByBSSID(bssid);
			CordinateAverage apDevice = getAPByBSSID(bssid);
			CordinateAverage firstPoint = new CordinateAverage();
			CordinateAverage secondPoint = new CordinateAverage();
			int tempCount = 0;

			for (CordinateAverage tempLoc : locItems) {
				tempCount++;
				// The new "ap" row takes its key from the BSSID and copies position, distance,
				// level and security from the first measurement; it starts with count 0 and upload
				// flag 0.
				if (apDevice == null) {
					CordinateAverage 	tempCoordBSSID = new CordinateAverage();
					tempCoordBSSID.setKey(tempLoc.getBssid());
					tempCoordBSSID.setBssid( tempLoc.getBssid());
					tempCoordBSSID.setSsid(tempLoc.getSsid().replace("\\/", "_"));
					tempCoordBSSID.setUpdated(0);
					tempCoordBSSID.setMyMacAddress(tempLoc.getBssid());
					tempCoordBSSID.setEmail(tempLoc.getEmail());
											
					tempCoordBSSID.setType("ap");					
					tempCoordBSSID.setProvider("Network");
					
					tempCoordBSSID.setLatitude(tempLoc.getLatitude());
					tempCoordBSSID.setLongitude(tempLoc.getLongitude());
					tempCoordBSSID.setDistance(tempLoc.getDistance());
					tempCoordBSSID.setCount(count);
					tempCoordBSSID.setLevel(tempLoc.getLevel());
					tempCoordBSSID.setSecurity(tempLoc.getSecurity());
											
					try {
						apDevice = createLocation(tempCoordBSSID);
						
					} catch (Exception ce) {
						ce.getMessage();
					}					
				}

				// Consecutive measurements alternate between the two reference points
				if (tempCount % 2 == 0) {
					secondPoint = tempLoc;
				} else {
					firstPoint = tempLoc;
				}
				// A pair exists only from the second measurement on; with one measurement the loop
				// can only create the "ap" row.
				if (tempCount >= 2) {
					double distancePoints = GlobalConstants.distFrom(apDevice.getLatitude(),
							apDevice.getLongitude(), tempLoc.getLatitude(),
							tempLoc.getLongitude());

					// The smaller of the two reference distances, capped by how far the current
					// measurement lies from the AP; for 40 and 25 with an AP 18 away the result is
					// 18.
					double distance = firstPoint.getDistance() < secondPoint.getDistance() ? firstPoint
							.getDistance() : secondPoint.getDistance();
					distance = distance > distancePoints ? distancePoints : distance;

					// The separation of the two reference points, passed to
					// GlobalConstants.getCoordinate along with their distances.
					double pointDistance = GlobalConstants.distFrom(firstPoint.getLatitude(),
							firstPoint.getLongitude(), secondPoint.getLatitude(),
							secondPoint.getLongitude());

					// Longitude is computed from the two longitudes with the latitudes as the
					// other axis; latitude below swaps the roles.
					double tempLongitude = GlobalConstants.getCoordinate(firstPoint.getLongitude(), firstPoint.getDistance(), secondPoint.getDistance(),
									pointDistance,firstPoint.getLatitude(),secondPoint.getLatitude(),-1);
					
					
					// Skip results that are NaN
					String testStart = tempLongitude + "";
					if (testStart.trim().startsWith("N")) {
						continue;
					}
					// The new estimate is averaged with the AP's current position, so each pair
					// moves the AP halfway toward it.
					double tempLatitude = GlobalConstants.getCoordinate(firstPoint
							.getLatitude(),firstPoint.getDistance(), secondPoint.getDistance(),
									pointDistance,firstPoint.getLongitude(),secondPoint.getLongitude(),-1);						
					tempLatitude = (apDevice.getLatitude() + tempLatitude) / 2;
					tempLongitude = (apDevice.getLongitude() + tempLongitude) / 2;																
					
					apDevice.setLatitude(tempLatitude);
					apDevice.setLongitude(tempLongitude);									
										
					apDevice.setDistance(distance);
					// Integer division truncates toward zero before rounding: levels -60 and -71
					// give -131 / 2 = -65.
					apDevice.setLevel(Math.round((apDevice.getLevel() + tempLoc.getLevel()) / 2));
					apDevice.setCount(apItems.size());
					
					try {						
						HashMap mapValues = new HashMap();							
						// The stored count is the number of measured locations for the BSSID.
						mapValues.put("count", "" + (locItems.size()));
						mapValues.put("key", apDevice.getKey());						
						mapValues.put("longitude", "" + (apDevice.getLongitude()));
						mapValues.put("latitude", "" + (apDevice.getLatitude()));
						mapValues.put("distance", "" + (apDevice.getDistance()));
						mapValues.put("level", "" + (apDevice.getLevel()));
						// Resetting the flag to 0 queues the moved AP row for the next upload.
						mapValues.put("updated", "0");
						
						updateLocation(mapValues);
					} catch (Exception ce) {
						ce.getMessage();
					}
				}
			}
		} catch (Exception ee) {
			ee.getMessage();
		}
		return "success";
	}
	/**
	 * Starts the upload and then the fetch; with AsyncTask's default serial executor the upload
	 * finishes before the fetch begins.
	 */
	public void synchUpdateCloud(String device, String lat, String lng) {
		try {							
			new HttpAsyncUpdateLocationsInfoTask().execute(device, lat, lng);
			new HttpAsyncFetchLocationsInfoTask().execute(device, lat, lng);
		} catch (Exception ee) {
			ee.getMessage();
		}
	}
	
	/**
	 * Builds the upload request as a JSON string, including at most 11 pending AP rows, and marks
	 * each included row as uploaded. The caller posts the string.
	 */
	public String updateCloudLocations(String device, String lat, String lng) {
		JSONObject parentObj = new JSONObject();
		try {
			parentObj.put("do", "update_locations");
			parentObj.put("device", device);
			
			// The device argument is sent under both "device" and "ip_address".
			parentObj.put("ip_address", device);
			// A lat or lng that is not a number throws here; the catch below returns the JSON
			// built so far, without coordinates.
			parentObj.put("lat", Double.valueOf( lat));
			parentObj.put("lng",Double.valueOf( lng));
						
			// Without a connection the object still carries "do" = "update_locations" but has no
			// "locations" array.
			if (isNetworkConnection()) {
				int count = 0;
				JSONArray jsonArray_Devices = new JSONArray();
				List<CordinateAverage> cordItems = getAllMyLocationsUpdated(device);
				// With nothing pending, "do" is replaced by "nothing".
				if (cordItems.size() > 0) {
					for (CordinateAverage tempCoord : cordItems) {
						JSONObject obj = new JSONObject();

						obj.put("ap_area_uid", "" + tempCoord.getKey());
						obj.put("bssid", "" + tempCoord.getBssid());
						obj.put("ssid", "" + tempCoord.getSsid());
						obj.put("lat", tempCoord.getLatitude());
						obj.put("lng", tempCoord.getLongitude());
						obj.put("provider", "" + tempCoord.getProvider());
						obj.put("level", tempCoord.getLevel());
						obj.put("frequency", tempCoord.getFrequency());
						obj.put("updated", tempCoord.getUpdated());
						obj.put("security", "" + tempCoord.getSecurity());
						// The check comes before adding, so items are added while count is 0
						// through 10, which caps the array at 11 entries.
						if (count > 10){
							break;
						}
						try{							
							jsonArray_Devices.put(obj);
							// The flag is set while the payload is built, before the caller sends
							// it.
							updateLocationResetUpdate(tempCoord.getKey());
							count ++;
						} catch (Exception ce11) {
							ce11.getMessage();
						}
					}
					parentObj.put("locations", jsonArray_Devices);
				} else {
					parentObj.put("do", "nothing");
				}
			}
		} catch (Exception ce) {
			ce.getMessage();
		}
		return parentObj.toString();
	}
	
	/**
	 * Concatenates every line without the line breaks, then closes the stream.
	 */
	private static String convertInputStreamToString(InputStream inputStream) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while ((line = bufferedReader.readLine()) != null)
			result += line;

		inputStream.close();
		return result;

	}
	/**
	 * Starts a background server search; its results are written into the local table when the
	 * response arrives.
	 */
	public void searchLocationsInfoJob(String searchTxt) {

		new searchLocationsInfoTask().execute(searchTxt);
	}
	/**
	 * Sends the search term as "searchstr"; respStr stays null on failure, and onPostExecute then
	 * stores nothing.
	 */
	public class searchLocationsInfoTask extends AsyncTask<String, Void, String> {
		String respStr = null;
		@Override
		protected String doInBackground(String... locations) {
			try {

				JSONObject parentObj = new JSONObject();
				parentObj.put("do", "search_wifi_location");
				parentObj.put("searchstr", locations[0]);
				respStr = GlobalConstants.postJSON(parentObj.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return respStr;

		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, so the local upsert in
			// fetchUpdateLocationUpdateLocal runs there.
			if (result != null) {
				try {
					fetchUpdateLocationUpdateLocal(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Expects device, lat and lng; builds the payload, which reads and flags local rows, on the
	 * worker thread and posts it. The response is not used.
	 */
	public class HttpAsyncUpdateLocationsInfoTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... args) {
			String respStr = null;
			try {
				respStr = GlobalConstants.postJSON(updateCloudLocations(args[0], args[1], args[2]));

			} catch (Exception ce) {
				respStr = "HttpAsyncUpdateLocationsInfoTask.error: " + ce.getMessage();
			}
			return respStr;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Runs fetchLocationUpdateDB on a worker thread with device, lat and lng; the result is not
	 * used.
	 */
	public class HttpAsyncFetchLocationsInfoTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... args) {
			return fetchLocationUpdateDB( args[0], args[1], args[2]);
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}
	
	/**
	 * Asks the server for locations around lat and lng, then inserts unknown keys and overwrites
	 * known ones in the local table. Returns the raw response with " <>" and the place appended
	 * for each stored row, or "{}" when the post fails.
	 */
	public String fetchLocationUpdateDB(String gcmregid, String lat, String lng) {
		String locationJsonStr = "{}";
		try {
			JSONObject parentObj = new JSONObject();
			parentObj.put("do", "fetch_locations_area");
			parentObj.put("lat", Double.valueOf( lat));
			parentObj.put("lng",Double.valueOf( lng));
			parentObj.put("device", gcmregid);

			// The response must be a JSON object holding a "locations" array.
			locationJsonStr = GlobalConstants.postJSON(parentObj.toString());

			JSONObject jObj = new JSONObject(locationJsonStr);

			// Each element must provide every field read below; a missing field throws and stops
			// processing of the remaining elements.
			JSONArray groupsLocations = jObj.getJSONArray("locations");

			for (int i = 0; i < groupsLocations.length(); i++) {
				JSONObject jsonObj = groupsLocations.getJSONObject(i);
				CordinateAverage cord = new CordinateAverage();
				cord.setSsid(jsonObj.getString("ssid"));
				cord.setBssid(jsonObj.getString("bssid"));
				cord.setType(jsonObj.getString("type"));
				cord.setKey(jsonObj.getString("key"));
				cord.setSecurity(jsonObj.getString("security"));

				cord.setLatitude(jsonObj.getDouble("latitude"));
				cord.setLongitude(jsonObj.getDouble("longitude"));
				cord.setDistance(jsonObj.getDouble("distance"));
				// createLocation stores ref as "0", so this value is not written for new rows.
				cord.setShared_ref(jsonObj.getInt("ref"));

				cord.setCount(jsonObj.getInt("seen"));
				cord.setLevel(jsonObj.getInt("level"));
				cord.setProvider(jsonObj.getString("provider"));
				cord.setMyMacAddress(jsonObj.getString("macaddress"));
				// Rows from the server get email "anonymous", not the device's own address.
				cord.setEmail("anonymous");
				cord.setPlace(jsonObj.getString("place"));
				
				// Flag 1 keeps fetched rows out of the next upload.
				cord.setUpdated(1);

				// Matching is on key alone, so a key already stored locally is overwritten with
				// the server's values.
				CordinateAverage tempCord = getCordinateAverageByKey(cord.getKey());
				if ((tempCord == null) ) {
					tempCord = createLocation(cord);
				} else {
					
					HashMap mapValues = new HashMap();
					
					mapValues.put("key", "" + cord.getKey());
					mapValues.put("count", "" + (cord.getCount()));
					mapValues.put("longitude", "" + (cord.getLongitude()));
					mapValues.put("latitude", "" + (cord.getLatitude()));
					mapValues.put("distance", "" + (cord.getDistance()));
					mapValues.put("level", "" + cord.getLevel());
					mapValues.put("place", "" + cord.getPlace());
					mapValues.put("updated", "1");
					updateLocation(mapValues);
				}
				// If createLocation returned null, this line throws and the catch ends the loop.
				locationJsonStr = locationJsonStr + " <>" + tempCord.getPlace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On a parse or field error the raw response is still returned, with places appended only
		// for rows processed before the error.
		return locationJsonStr;
	}
	
	/**
	 * Same upsert as fetchLocationUpdateDB, but works on a response already received and returns
	 * the input string with places appended.
	 */
	public String fetchUpdateLocationUpdateLocal( String locationJsonStr) {		
		try {		
			JSONObject jObj = new JSONObject(locationJsonStr);

			JSONArray groupsLocations = jObj.getJSONArray("locations");

			for (int i = 0; i < groupsLocations.length(); i++) {
				JSONObject jsonObj = groupsLocations.getJSONObject(i);
				CordinateAverage cord = new CordinateAverage();
				cord.setSsid(jsonObj.getString("ssid"));
				cord.setBssid(jsonObj.getString("bssid"));
				cord.setType(jsonObj.getString("type"));
				cord.setKey(jsonObj.getString("key"));
				cord.setSecurity(jsonObj.getString("security"));

				cord.setLatitude(jsonObj.getDouble("latitude"));
				cord.setLongitude(jsonObj.getDouble("longitude"));
				cord.setDistance(jsonObj.getDouble("distance"));
				cord.setShared_ref(jsonObj.getInt("ref"));

				cord.setCount(jsonObj.getInt("seen"));
				cord.setLevel(jsonObj.getInt("level"));
				cord.setProvider(jsonObj.getString("provider"));
				cord.setMyMacAddress(jsonObj.getString("macaddress"));
				cord.setEmail("anonymous");
				cord.setPlace(jsonObj.getString("place"));
				
				// Unlike fetchLocationUpdateDB, stored rows get flag 0, so those of type "ap"
				// become eligible for the next upload.
				cord.setUpdated(0);

				CordinateAverage tempCord = getCordinateAverageByKey(cord.getKey());
				if ((tempCord == null) ) {
					tempCord = createLocation(cord);
				} else {
					HashMap mapValues = new HashMap();
					mapValues.put("key", "" + cord.getKey());
					mapValues.put("count", "" + (cord.getCount()));
					mapValues.put("longitude", "" + (cord.getLongitude()));
					mapValues.put("latitude", "" + (cord.getLatitude()));
					mapValues.put("distance", "" + (cord.getDistance()));
					mapValues.put("level", "" + cord.getLevel());
					mapValues.put("place", "" + cord.getPlace());
					mapValues.put("updated", "0");
					updateLocation(mapValues);
				}
				locationJsonStr = locationJsonStr + " <>" + tempCord.getPlace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return locationJsonStr;
	}
	
	/**
	 * Returns "{}" without any network request.
	 */
	public class HttpAsyncUpdateGroupInfoTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String respStr = "{}";
			return respStr;

		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	
	/**
	 * Expects the row key and an email, posted as "keyref" and "email"; returns "_" on failure,
	 * and the result is not used.
	 */
	public class HttpAsyncDeleteLocationInfoTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String respStr = "_";
			try {
				JSONObject parentObj = new JSONObject();
				parentObj.put("do", "delete_location");
				parentObj.put("keyref", params[0]);
				parentObj.put("email", params[1]);
				respStr = GlobalConstants.postJSON(parentObj.toString());
			} catch (Exception e) {
				e.printStackTrace();
				respStr = "_";
			}
			return respStr;

		}

		@Override
		protected void onPostExecute(String result) {
		}

	}
	/**
	 * Records one scan: each network estimated within 1000 of the device becomes or updates a
	 * "location" row for the current position. Returns a one-line summary, or "location.error"
	 * when no position is known.
	 */
	public	 String analyzeScanner(List<ScanResult> mScanned, Location location,String myDeviceEmail) {
		String scannResult;
		CordinateAverage srchCoord;
		int count_ap = 0;
		int count_device = 0;
		int count_scanned = mScanned.size();
		String coordinateKey;

		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		Date currDate = new Date();
		String dateToStr = format.format(currDate);
		if (location == null) {
			scannResult = "location.error";
		} else {
			double distanceMeters = 0;
			for (ScanResult scan : mScanned) {
				CordinateAverage tempCoord = new CordinateAverage();
				String scanBssid = scan.BSSID;
				// The estimate from signal level and frequency is rounded to a whole number before
				// the 1000 limit is applied.
				distanceMeters = Math.round(GlobalConstants.calculateDistance(scan.level,
						scan.frequency));
				// Scan results estimated beyond 1000 are ignored and are not counted in
				// count_device.
				if (distanceMeters <= 1000) {
					String textLongitude = "" + location.getLongitude();
					String textLatitude = "" + location.getLatitude();
					// Key: BSSID plus the first six characters of longitude and latitude
					coordinateKey = scan.BSSID
							+ "_"
							+ textLongitude.substring(0,
									(textLongitude.trim().length() < 6 ? textLongitude.length()
											: 6))
							+ "#"
							+ textLatitude.substring(0,
									(textLatitude.trim().length() < 6 ? textLatitude.length()
											: 6));
					
					
					// A lookup failure is treated as "not found", so a new row is attempted.
					srchCoord = null;
					try {
						srchCoord = getCordinateAverageByKey(coordinateKey);
					} catch (Exception ee) {
						ee.printStackTrace();
					}
					// A new row starts with count 1 and flag 1; flag 1 keeps it out of
					// getAllMyLocationsUpdated, which only looks at "ap" rows anyway.
					if (srchCoord == null) {
					
						tempCoord = new CordinateAverage();												
						// Counted even when the row is not stored because its SSID is too short.
						count_device++;
						tempCoord.setKey(coordinateKey);
						tempCoord.setBssid(scan.BSSID);
						tempCoord.setSsid(scan.SSID.replace("\\/", "_"));
						tempCoord.setMyMacAddress("myMACAddress");
						tempCoord.setEmail(myDeviceEmail);
						tempCoord.setProvider("location");
						tempCoord.setLongitude(location.getLongitude());
						tempCoord.setLatitude(location.getLatitude());							
						tempCoord.setDistance(distanceMeters);							
						tempCoord.setFrequency(scan.frequency);							
						tempCoord.setType("location");
						tempCoord.setLevel(scan.level);
						tempCoord.setSecurity(getSecurity(scan.capabilities));
													
						tempCoord.setUpdated(1);
						tempCoord.setCount(1);
						
						try {
							// Networks whose trimmed SSID has fewer than two characters, such as
							// hidden ones, are counted but not stored.
							if (tempCoord.getSsid().trim().length() >= 2){								
								tempCoord = createLocation(tempCoord);
							}
						} catch (Exception ce) {
							ce.getMessage();
						}
					} else {							
						// For existing rows the flag is incremented, so it grows with each repeat
						// sighting rather than staying 0 or 1.
						srchCoord.setUpdated((srchCoord.getUpdated()+1));
						
						// Running averages weighted by the number of earlier samples
						srchCoord.setLongitude((srchCoord.getLongitude() * srchCoord.getCount() + location
								.getLongitude()) / (srchCoord.getCount() + 1));
						// Example: stored latitude 10.0 with count 3 and a new reading of 14.0
						// give (30.0 + 14.0) / 4 = 11.0.
						srchCoord.setLatitude((srchCoord.getLatitude() * srchCoord.getCount() + location
								.getLatitude()) / (srchCoord.getCount() + 1));
						srchCoord.setDistance(distanceMeters);
						// Level uses the same weighting: -60 over 3 samples plus -72 gives (-180 -
						// 72) / 4 = -63.
						srchCoord.setLevel((int) Math.round((((double) (srchCoord.getLevel() * srchCoord
								.getCount()) + scan.level) / (srchCoord.getCount() + 1))));
						srchCoord.setCount(srchCoord.getCount() + 1);	
						boolean isUpdated = true;
						try{								
							HashMap mapValues = new HashMap();
							
							mapValues.put("count", "" + (srchCoord.getCount()));
							mapValues.put("key", "" + (srchCoord.getKey()));
							
							mapValues.put("longitude", "" + (srchCoord.getLongitude()));
							mapValues.put("latitude", "" + (srchCoord.getLatitude()));
							mapValues.put("distance", "" + (srchCoord.getDistance()));
							mapValues.put("level", "" + srchCoord.getLevel());
							mapValues.put("updated", "" + srchCoord.getUpdated());
							
							// Re-reads the stored row to compare the new distance estimate with
							// the saved one.
							CordinateAverage tempCoord2 = getCordinateAverageByKey(coordinateKey);
							// Averages are saved, and the AP recalculated, only when the estimate
							// moved by more than 1.01; smaller changes leave the stored row as it
							// was.
							isUpdated = (Math.abs( srchCoord.getDistance() - tempCoord2.getDistance()) > 1.01 );
							if (isUpdated){
								updateLocation(mapValues);
								calcAPLocations(srchCoord.getBssid());
							}								
						} catch (Exception ce) {
							ce.getMessage();
						}									
					}
				}
			}
			// Summary such as "scanned.ap[0] .areas[2] .networks[ 7] @ 14:03:09"; areas counts new
			// keys, networks counts all scan results.
			scannResult = "scanned.ap[" + count_ap + "] .areas[" + count_device + "] "
					+ ".networks[ " + count_scanned + "] @ " + dateToStr;
		}
		return scannResult;
	}
	
	/**
	 * Maps a scan result's capability string to one label; the first matching check wins. For
	 * example "[WPA2-PSK-CCMP][ESS]" gives "WPA2-PSK", "[WPA2-EAP-CCMP]" gives "WPA2" because that
	 * check precedes "EAP", and text without any listed token gives "Open".
	 */
	static String getSecurity(String result) {
		String security = "Open";
		// A string carrying both "[WPA-PSK...]" and "[WPA2-PSK...]" is labelled "WPA-PSK", since
		// that check comes first.
		if (result.contains("WEP")) {
			security = "WEP";
		} else if (result.contains("WPA-PSK")) {
			security = "WPA-PSK";
		} else if (result.contains("WPA2-PSK")) {
			security = "WPA2-PSK";
		} else if (result.contains("WPA2")) {
			security = "WPA2";
		} else if (result.contains("WPA")) {
			security = "WPA";
		} else if (result.contains("EAP")) {
			security = "EAP.WPA_WPA2";
		} else if (result.contains("PSK")) {
			security = "PSK";
		} else {
			security = "Open";
		}
		return security;
	}


	/**
	 * True only when an active network exists and reports itself connected; getActiveNetworkInfo
	 * needs the ACCESS_NETWORK_STATE permission.
	 */
	public boolean isNetworkConnection() {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}
	
}
