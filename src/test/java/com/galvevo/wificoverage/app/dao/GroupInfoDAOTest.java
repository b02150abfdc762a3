/*
 * Checks GroupInfoDAO against a real database on the test application. It covers how scans become
 * averaged place rows, how pairs of place rows move the access point row, how security labels are
 * chosen, and how pending access points are handed out for upload. Every stored row belongs to the
 * same BSSID, AP, so calcAPLocations sees all of them.
 */
package com.galvevo.wificoverage.app.dao;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.net.wifi.ScanResult;

import com.galvevo.wificoverage.app.model.CordinateAverage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class GroupInfoDAOTest {

    static final String AP = "00:11:22:33:44:55";

    GroupInfoDAO dao = new GroupInfoDAO(RuntimeEnvironment.getApplication());

    /**
     * Stores a row for AP with level -60 at 2412 MHz; only the key, type, position, distance and
     * updated flag vary.
     */
    CordinateAverage store(String key, String type, double lat, double lng, double distance, int updated) {
        return dao.createLocation(new CordinateAverage(0, 0, key, "Net", AP, type, lat, lng, distance, -60,
                2412, "location", 1, "me", updated, "Open", null));
    }

    static Location fix(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    static ScanResult heard(int level) {
        return Device.network("Net", AP, "[ESS]", level, 2412);
    }

    @Test
    public void accessPointIsCreatedFromTheFirstMeasurementAndMovedByPairs() {
        store("a", "location", 51.5074, -0.1278, 10, 1);
        dao.calcAPLocations(AP);
        CordinateAverage ap = dao.getAPByBSSID(AP);
        assertEquals(51.5074, ap.getLatitude(), 0);
        // One place is enough to create the access point, at that place, with count 0.
        assertEquals(0, ap.getCount());

        // 20.8 m west of the first, 12 m from the access point: the circles meet north of the line.
        store("b", "location", 51.5074, -0.1281, 12, 1);
        dao.calcAPLocations(AP);
        ap = dao.getAPByBSSID(AP);
        assertEquals(51.5074261, ap.getLatitude(), 1e-7);
        assertEquals(-0.1278, ap.getLongitude(), 1e-9);
        // The distance stays that of the first place, and updated drops to 0, so the moved point
        // waits for upload.
        assertEquals(10, ap.getDistance(), 0);
        assertEquals(2, ap.getCount());
        assertEquals(0, ap.getUpdated());
    }

    @Test
    public void movingTheAccessPointKeepsThePlaceThatTheCloudGave() {
        // An access point row that came from the cloud, with updated 1 and place "Library", exists
        // before any place row.
        dao.createLocation(new CordinateAverage(0, 0, AP, "Net", AP, "ap", 51.5074, -0.1278, 10, -60, 2412,
                "Network", 0, "anonymous", 1, "Open", "Library"));
        store("a", "location", 51.5074, -0.1278, 10, 1);
        store("b", "location", 51.5074, -0.1281, 12, 1);
        dao.calcAPLocations(AP);
        CordinateAverage ap = dao.getAPByBSSID(AP);
        assertEquals(2, ap.getCount());
        assertEquals("Library", ap.getPlace());
    }

    @Test
    public void pairWhoseCirclesDoNotMeetIsSkipped() {
        store("a", "location", 51.5074, -0.1278, 3, 1);
        // 0.0012 degrees of longitude here is about 83 m, far more than the 3 m + 3 m radii, so
        // the circles do not meet and getCoordinate gives NaN.
        store("b", "location", 51.5074, -0.1290, 3, 1);
        dao.calcAPLocations(AP);
        CordinateAverage ap = dao.getAPByBSSID(AP);
        assertEquals(-0.1278, ap.getLongitude(), 0);
        // The pair is skipped: the point stays at the first place and count stays 0.
        assertEquals(0, ap.getCount());
    }

    @Test
    public void scansAreAveragedPerPlaceAndStoredOnlyWhenTheDistanceMoves() {
        // A null fix stores nothing and returns this code.
        assertEquals("location.error", dao.analyzeScanner(asList(heard(-50)), null, "me"));
        // -101 dBm at 2412 MHz is about 1109 m and is not stored, while -100 dBm, about 989 m, is
        // stored.
        assertTrue(dao.analyzeScanner(asList(heard(-101)), fix(51.5074, -0.1278), "me").startsWith(
                "scanned.ap[0] .areas[0] .networks[ 1] @ "));
        assertEquals(0, dao.getAllLocations("").size());

        dao.analyzeScanner(asList(heard(-100)), fix(51.5074, -0.1278), "me");
        // The key cuts the fix to three decimals, so -0.1278 gives -0.127, and the fixes below
        // share this key.
        String key = AP + "_-0.127#51.507";
        assertEquals(989, dao.getCordinateAverageByKey(key).getDistance(), 0);
        dao.analyzeScanner(asList(heard(-50)), fix(51.50741, -0.12781), "me");
        CordinateAverage place = dao.getCordinateAverageByKey(key);
        assertEquals(2, place.getCount());
        assertEquals(-75, place.getLevel());
        assertEquals(51.507405, place.getLatitude(), 1e-9);
        // Level and position are averages of the two scans, for example (-100 + -50) / 2 = -75.
        // The distance comes from the latest reading, -50 dBm or about 3.13 m, not from -75 dBm.
        assertEquals(3, place.getDistance(), 0);

        // -51 dBm rounds to the same 3 m: nothing is written.
        dao.analyzeScanner(asList(heard(-51)), fix(51.5075, -0.1279), "me");
        assertEquals(2, dao.getCordinateAverageByKey(key).getCount());
    }

    @Test
    public void securityLabelsTakeTheFirstMatchInOrder() {
        // The first label in the DAO's order wins: WEP is found before WPA-PSK, and WPA-PSK before
        // WPA2-PSK.
        assertEquals("WEP", GroupInfoDAO.getSecurity("[WEP][WPA-PSK]"));
        assertEquals("WPA-PSK", GroupInfoDAO.getSecurity("[WPA-PSK-CCMP][WPA2-PSK-CCMP]"));
        assertEquals("WPA2-PSK", GroupInfoDAO.getSecurity("[WPA2-PSK-CCMP]"));
        assertEquals("WPA2", GroupInfoDAO.getSecurity("[WPA2-EAP-CCMP]"));
        assertEquals("WPA", GroupInfoDAO.getSecurity("[WPA-EAP-TKIP]"));
        // RSN capabilities without WPA get labels of their own.
        assertEquals("EAP.WPA_WPA2", GroupInfoDAO.getSecurity("[RSN-EAP]"));
        assertEquals("PSK", GroupInfoDAO.getSecurity("[RSN-PSK]"));
        assertEquals("Open", GroupInfoDAO.getSecurity("[ESS]"));
    }

    @Test
    public void uploadTakesElevenPendingAccessPointsAtATimeThenNothing() throws Exception {
        for (int i = 0; i < 12; i++) {
            store("ap" + i, "ap", 51.5, -0.12, 5, 0);
        }
        // A pending place row, which the upload does not take.
        store("place", "location", 51.5, -0.12, 5, 0);
        JSONObject upload = new JSONObject(dao.updateCloudLocations("me", "51.5", "-0.12"));
        assertEquals("update_locations", upload.getString("do"));
        assertEquals(11, upload.getJSONArray("locations").length());
        // Eleven rows were sent and marked as updated; one access point row is still pending.
        assertEquals(1, dao.getAllMyLocationsUpdated("me").size());
        assertEquals(1, new JSONObject(dao.updateCloudLocations("me", "51.5", "-0.12")).getJSONArray("locations").length());
        // With nothing pending, the request's action is "nothing".
        assertEquals("nothing", new JSONObject(dao.updateCloudLocations("me", "51.5", "-0.12")).getString("do"));
    }
}
