/*
 * Stand-in for the phone that the app runs on, under Robolectric: it grants the app's location
 * permissions, gives GPS fixes and delivers Wi-Fi scans, the way the platform hands them to the
 * app, and runs the app's background tasks in turn.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Device {

    /** One entry of a data file such as stubs/scans.csv: a fix, and the scan made there. */
    public static class Scan {
        public double latitude;
        public double longitude;
        public final List<ScanResult> results = new ArrayList<ScanResult>();
    }

    /** Grants the given permissions, by default both location permissions, and runs background tasks in turn. */
    public static void setUp(String... permissions) {
        if (permissions.length == 0) {
            permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION };
        }
        shadowOf(app()).grantPermissions(permissions);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A GPS fix, ten seconds of the device's clock after the one before. */
    public static void fix(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    public static ScanResult network(String ssid, String bssid, String capabilities, int level, int frequency) {
        return ShadowScanResult.newInstance(ssid, bssid, capabilities, level, frequency);
    }

    public static void scan(List<ScanResult> results) {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(results);
        app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
    }

    /** Makes the fix and the scan of each entry in turn. */
    public static void play(List<Scan> scans) {
        for (Scan scan : scans) {
            fix(scan.latitude, scan.longitude);
            scan(scan.results);
        }
    }

    public static List<Scan> read(String path) throws IOException {
        List<Scan> scans = new ArrayList<Scan>();
        for (String line : Files.readAllLines(Paths.get(path))) {
            String[] cells = line.split(",");
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            } else if (cells[0].equals("fix")) {
                Scan scan = new Scan();
                scan.latitude = Double.parseDouble(cells[1]);
                scan.longitude = Double.parseDouble(cells[2]);
                scans.add(scan);
            } else {
                scans.get(scans.size() - 1).results.add(network(cells[0], cells[1], cells[2],
                        Integer.parseInt(cells[3]), Integer.parseInt(cells[4])));
            }
        }
        return scans;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
