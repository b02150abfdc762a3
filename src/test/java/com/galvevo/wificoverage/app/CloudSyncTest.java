/*
 * Checks the sync between the app and a cloud server running on this machine. Before each test a
 * fresh CloudServer starts, GlobalConstants.serverUrl is pointed at it, and one access point is
 * seeded as if from another device. Each test then works the screen and compares the server's rows
 * with the local database. The server is stopped after each test, so no row carries over into the
 * next.
 */
package com.galvevo.wificoverage.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvevo.wificoverage.app.model.GlobalConstants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import cloud.CloudServer;
import device.Device;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    static final String CAFE = LocationsListFragmentTest.CAFE, MALL = "aa:bb:cc:dd:ee:ff";

    CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudServer.start(0);
        // postJSON reads this static field on every call, so it has to change before the first
        // post, the seed below included.
        GlobalConstants.serverUrl = cloud.url();
        // Another device has uploaded an access point near here.
        GlobalConstants.postJSON("{'do': 'update_locations', 'device': 'other', 'lat': 51.5074, 'lng': -0.1278,"
                + " 'locations': [{'ap_area_uid': '" + MALL + "', 'bssid': '" + MALL + "', 'ssid': 'FreeMall',"
                + " 'lat': 51.5075, 'lng': -0.1278, 'provider': 'Network', 'level': -70, 'frequency': 2412,"
                + " 'security': 'Open'}]}");
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** Makes an access point row of CafeFree, then a scan ten seconds after the last sync. */
    static Screen scanAndSync() {
        Screen screen = Screen.open();
        Device.scan(asList(Device.network("CafeFree", CAFE, "[ESS]", -50, 2412)));
        Device.scan(asList(Device.network("CafeFree", CAFE, "[ESS]", -60, 2412)));
        // Puts the last sync eleven seconds in the past, so the third scan is the one that syncs.
        screen.fragment().dateLastSync = new Date(System.currentTimeMillis() - 11000);
        Device.scan(asList(Device.network("CafeFree", CAFE, "[ESS]", -60, 2412)));
        return screen;
    }

    /**
     * Returns the server's matches as JSON text, "[]" when there are none, so tests can check the
     * result with contains.
     */
    static String cloudRows(String search) throws Exception {
        return new JSONObject(GlobalConstants.postJSON("{'do': 'search_wifi_location', 'searchstr': '" + search + "'}"))
                .getJSONArray("locations").toString();
    }

    @Test
    public void syncUploadsPendingAccessPointsAndStoresTheNearbyOnes() throws Exception {
        Screen screen = scanAndSync();
        assertTrue(cloudRows("CafeFree").contains("\"key\":\"" + CAFE + "\""));
        assertEquals(0, screen.dao().getAllMyLocationsUpdated("").size());
        assertEquals(1, screen.dao().getCordinateAverageByKey(MALL).getUpdated());
        // MALL lies 0.0001 degrees of latitude north of the fix, which distFrom makes 6371000 ×
        // 0.0001 × π / 180 ≈ 11.12 m.
        assertEquals(asList("CafeFree|" + CAFE + "|1|0.00|Open", "FreeMall|" + MALL + "|1|11.12|Open"),
                Screen.reopen().rows());
    }

    @Test
    public void searchStoresTheServersMatchingRows() {
        Screen screen = Screen.open();
        screen.filter("Mall", Screen.YES);
        assertEquals("FreeMall", screen.dao().getCordinateAverageByKey(MALL).getSsid());
        // CafeFree is never scanned or uploaded in this test, so the search cannot bring it.
        assertEquals(null, screen.dao().getCordinateAverageByKey(CAFE));
    }

    @Test
    public void deleteAlsoRemovesTheKeysFromTheServer() throws Exception {
        Screen screen = scanAndSync();
        Screen.reopen().longPress(0);
        Screen.press(Screen.YES);
        assertEquals("[]", cloudRows("CafeFree"));
        assertTrue(cloudRows("FreeMall").contains(MALL));
    }
}
