/*
 * Works the launcher screen through Screen and the Device helpers and checks what a user would
 * see: list rows, the filter text, toasts, dialogs and the map. Each scan is pushed with
 * Device.scan and handled by the open screen, which stores measurements through GroupInfoDAO.
 * Several tests reopen the screen because an open list is not refreshed by these scans.
 */
package com.galvevo.wificoverage.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.google.android.gms.ads.AdView;
import com.galvevo.wificoverage.app.model.CordinateAverage;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class LocationsListFragmentTest {

    static final String CAFE = "66:77:88:99:aa:bb", HOME = "00:11:22:33:44:55";

    @Test
    public void startsOnItsScreen() {
        Screen screen = Screen.open();
        assertEquals("Location list", screen.activity.getTitle());
        assertEquals("free", screen.text(R.id.map_filter));
        assertTrue(screen.activity.findViewById(R.id.adView2) instanceof AdView);
        GoogleMap map = screen.map();
        assertTrue(map.isMyLocationEnabled());
        assertTrue(map.getUiSettings().isZoomControlsEnabled());
    }

    @Test
    public void scanWithFixIsStoredAndWithoutFixIsNot() {
        // Device.setUp alone leaves the device without a fix, so the first scan has no position.
        Device.setUp();
        Screen screen = Screen.reopen();
        Device.scan(asList(Device.network("CafeFree", CAFE, "[ESS]", -60, 2412)));
        // The toast text is compared character for character.
        assertEquals("Kindly enable your GPS location for accuracy.A", ShadowToast.getTextOfLatestToast());
        assertEquals(0, screen.dao().getAllLocations("").size());

        Device.fix(Screen.LAT, Screen.LNG);
        Device.scan(asList(Device.network("CafeFree", CAFE, "[ESS]", -60, 2412),
                Device.network("HomeNet", HOME, "[WPA2-PSK-CCMP]", -50, 2412)));
        // One scan makes no access point, but each of the two networks gets a place row.
        assertTrue(screen.text(R.id.txt_info).startsWith("scanned.ap[0] .areas[2] .networks[ 2] @ "));
        assertEquals(2, screen.dao().getAllLocations("").size());
    }

    @Test
    public void closedAppTakesNoMoreScans() {
        Device.setUp();
        // setup() takes the activity through resume and the rest tears it down; the test passes
        // only if the later scan throws nothing.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // A receiver left registered would take this scan and toast on the gone activity.
        Device.scan(asList(Device.network("CafeFree", CAFE, "[ESS]", -60, 2412)));
    }

    @Test
    public void repeatedScansAtAPlaceCreateAnAccessPointThatTheListShows() {
        Screen screen = Screen.open();
        Device.scan(asList(Device.network("CafeFree", CAFE, "[WPA2-PSK-CCMP]", -50, 2412)));
        Device.scan(asList(Device.network("CafeFree", CAFE, "[WPA2-PSK-CCMP]", -60, 2412)));
        // The open list still shows nothing; the access point appears only on the reopened screen.
        assertEquals(asList(), screen.rows());
        // Count is 0 because only one place was seen. The 10.00 comes from -60 dBm at 2412 MHz,
        // about 9.89 m, stored as a whole number.
        assertEquals(asList("CafeFree|" + CAFE + "|0|10.00|WPA2-PSK"), Screen.reopen().rows());
    }

    /** Two scans at each place, so that each network gets an access point row. */
    static void scanTwice(String ssid, String bssid, int level1, int level2) {
        Device.scan(asList(Device.network(ssid, bssid, "[ESS]", level1, 2412)));
        Device.scan(asList(Device.network(ssid, bssid, "[ESS]", level2, 2412)));
    }

    @Test
    public void filterListsTheMatchingAccessPointsAndIsKept() {
        Screen screen = Screen.open();
        scanTwice("CafeFree", CAFE, -50, -60);
        scanTwice("HomeNet", HOME, -50, -60);
        screen.filter("Home", Screen.YES);
        assertEquals(asList("HomeNet|" + HOME + "|0|10.00|Open"), screen.rows());
        screen = Screen.reopen();
        assertEquals("Home", screen.text(R.id.map_filter));
        assertEquals(1, screen.rows().size());
        screen.filter("x", Screen.YES);
        // A filter that matches no network still lists both rows.
        assertEquals(2, screen.rows().size());
        // Cancel leaves both the filter text and the list as they were.
        screen.filter("Cafe", Screen.CANCEL);
        assertEquals("x", screen.text(R.id.map_filter));
        assertEquals(2, screen.rows().size());
    }

    @Test
    public void tapDrawsTheAccessPointsCoverage() {
        Screen screen = Screen.open();
        scanTwice("CafeFree", CAFE, -50, -60);
        // Moves the fix about 20.8 m west, so the second pair of scans adds a second place for the
        // same access point.
        Device.fix(Screen.LAT, -0.1281);
        scanTwice("CafeFree", CAFE, -92, -95);
        screen = Screen.reopen();
        screen.tap(0);
        GoogleMap map = screen.map();
        CordinateAverage ap = screen.dao().getAPByBSSID(CAFE);
        assertEquals(ap.getLatitude(), map.getCameraTarget().latitude, 0);
        assertEquals(ap.getLongitude(), map.getCameraTarget().longitude, 0);
        List<Integer> icons = new ArrayList<Integer>();
        for (MarkerOptions marker : map.getMarkers()) {
            icons.add(marker.getIcon().getResourceId());
        }
        assertEquals(asList(R.drawable.wifi_router_16, R.drawable.marker_green_16, R.drawable.marker_pink_16), icons);
        assertEquals(2, map.getPolygons().size());
        assertEquals(4, map.getPolygons().get(0).getPoints().size());
    }

    @Test
    public void longPressDeletesTheAccessPointOnYesOnly() {
        Screen screen = Screen.open();
        scanTwice("CafeFree", CAFE, -50, -60);
        screen = Screen.reopen();
        assertEquals("Delete: CafeFree," + CAFE, screen.longPress(0));
        Screen.press(Screen.CANCEL);
        // getAllLocations counts both the place row and the access point row, so 2 means Cancel
        // deleted nothing.
        assertEquals(2, screen.dao().getAllLocations("").size());
        assertEquals(1, screen.rows().size());
        screen.longPress(0);
        Screen.press(Screen.YES);
        // Yes removes the place row together with the access point row.
        assertEquals(0, screen.dao().getAllLocations("").size());
        assertEquals(asList(), screen.rows());
    }

    @Test
    public void coarseLocationAloneTurnsOnTheMyLocationLayer() {
        // Only coarse location is granted here, without fine location.
        Device.setUp(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(Screen.reopen().map().isMyLocationEnabled());
    }
}
