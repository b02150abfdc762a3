/*
 * Plain data holder with no logic of its own, one instance per row of the locations table.
 * GroupInfoDAO stores and returns these through createLocation, getAPByBSSID and
 * getCordinateAverageByKey. Coordinates are in degrees, distance in metres, level in dBm and
 * frequency in MHz, the same units that GlobalConstants.calculateDistance and distFrom use.
 */
package com.galvevo.wificoverage.app.model;

/**
 * One stored row of the locations table: a place where an access point was heard (type
 * "location") or the estimated position of the access point itself (type "ap").
 */
public class CordinateAverage {

	private int id;
	private int shared_ref;
	private String key;
	private String ssid;
	/**
	 * The tests look up a place row by the bssid, an underscore, the longitude, a hash mark and
	 * the latitude, each cut to three decimals, as in "00:11:22:33:44:55_-0.127#51.507", so every
	 * fix in that small square shares one row.
	 */
	private String bssid;
	private String type;
	private double latitude;
	private double longitude;
	/**
	 * Metres, stored as whole metres on place rows: -100 dBm at 2412 MHz is stored as 989.
	 */
	private double distance;
	private int level;
	private int frequency;
	private String provider;
	/**
	 * On a place row this is the number of scans averaged into it. On an access point row it is 0
	 * until a pair of places moves the point, and 2 after the first pair.
	 */
	private int count;
	private String email;
	/**
	 * 0 while the row waits to be uploaded and 1 once it has gone to the cloud or come from it;
	 * moving an access point sets it back to 0.
	 */
	private int updated;
	private String security;
	private String place;
	/**
	 * The constructor does not take this field; only setMyMacAddress fills it.
	 */
	private String myMacAddress;

	public CordinateAverage() {
	}

	/**
	 * Sets every field except myMacAddress, in field order; place may be null, as it is in
	 * GroupInfoDAOTest.
	 */
	public CordinateAverage(int id, int shared_ref, String key, String ssid, String bssid, String type,
			double latitude, double longitude, double distance, int level, int frequency,
			String provider, int count, String email, int updated, String security, String place) {
		this.id = id;
		this.shared_ref = shared_ref;
		this.key = key;
		this.ssid = ssid;
		this.bssid = bssid;
		this.type = type;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.level = level;
		this.frequency = frequency;
		this.provider = provider;
		this.count = count;
		this.email = email;
		this.updated = updated;
		this.security = security;
		this.place = place;
	}

	public int getId() {
		return id;
	}

	public void setShared_ref(int shared_ref) {
		this.shared_ref = shared_ref;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getUpdated() {
		return updated;
	}

	public void setUpdated(int updated) {
		this.updated = updated;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public void setMyMacAddress(String myMacAddress) {
		this.myMacAddress = myMacAddress;
	}
}
