/*
 * Shows stored Wi-Fi access point locations as a list beside a Google map, records Wi-Fi scan
 * results against the device's current position, and draws per-network coverage on the map.
 * onCreateView wires the views, builds the Google API client, requests the map asynchronously and
 * registers a scan-results receiver. onStart connects the client, and onConnected starts fused
 * location updates that keep the shared location field current. Each scan broadcast, list refresh,
 * deletion and heat-map drawing goes through a new GroupInfoDAO and depends on that location or on
 * the map having arrived. The filter text, device id and last coordinates are kept in the
 * commuter_prefs shared preferences.
 */
package com.galvevo.wificoverage.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.galvevo.wificoverage.app.adapter.ListLocationsAdapter;
import com.galvevo.wificoverage.app.dao.GroupInfoDAO;
import com.galvevo.wificoverage.app.model.CordinateAverage;
import com.galvevo.wificoverage.app.model.GlobalConstants;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Acts as its own connection, connection-failure and location listener, so the single
 * GoogleApiClient built in buildGoogleApiClient reports back to this fragment.
 */
public class LocationsListFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public static final String TAG = "LocationsListFragment";
    /**
     * Null until the map callback registered in onCreateView fires; refreshCordinateAverage checks
     * it before moving the camera because a refresh can run before the map is ready.
     */
    GoogleMap googleMap;

    GroupInfoDAO mGroupInfoDao;
    private ListView mListviewGroups;
    private ListLocationsAdapter mAdapter;
    /**
     * Rows currently shown in the list; the click and long-click listeners index straight into it
     * by position, so it is replaced together with the adapter in refreshCordinateAverage.
     */
    private List<CordinateAverage> mListGroups;
    TextView map_filter, txt_info;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private ConnectionResult mConnectionResult;
    /**
     * Formats distances to at most two decimals with no trailing zeros, for example 12.3456
     * becomes 12.35 and 4.0 becomes 4.
     */
    DecimalFormat df = new DecimalFormat("#.##");
    /**
     * Starts at construction time, so the first cloud sync happens only for a scan arriving at
     * least 10 seconds after the fragment was created.
     */
    Date dateLastSync = new Date();
    /**
     * Latest known position, set from getLastLocation and onLocationChanged; scan results and list
     * refreshes are skipped while it is null.
     */
    Location location = null;
    String[] dispMapTypes = {"Normal", "Satellite", "Terrain", "Hybrid"};

    /**
     * Identifier passed to the DAO for scans, syncs and deletions; replaced in onCreateView by the
     * value saved under the device preference key.
     */
    private String device = "55.00.00.00.00:00";
    private WifiManager wifiManager;
    /**
     * Kept so onDestroy can unregister the same receiver instance that wifiScanner registered.
     */
    private BroadcastReceiver scanReceiver;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here rather than in onCreateView because getView returns the inflated layout only
        // after onCreateView has returned it.
        AdView mAdView = (AdView) getView().findViewById(R.id.adView2);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.locations_list_view, container, false);
        mListviewGroups = (ListView) rootView.findViewById(R.id.list_locations);
        map_filter = (TextView) rootView.findViewById(R.id.map_filter);
        txt_info = (TextView) rootView.findViewById(R.id.txt_info);
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "commuter_prefs", Context.MODE_PRIVATE);

        // Restores the last filter the user searched with, falling back to free when none was
        // saved.
        if (prefs.getString("map_filter", "free") != null)
            map_filter.setText("" + prefs.getString("map_filter", "free"));
        else
            map_filter.setText("free");

        device = prefs.getString("device", "55.11.00.00.00.00");


        try {
            // Initialization failures are only logged, so the rest of the setup still runs.
            MapsInitializer.initialize(this.getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        getActivity().setTitle("Location list");

        try {
            MapsInitializer.initialize(this.getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The client must exist before onStart, which connects it.
        buildGoogleApiClient();

        // The map sits in a framework MapFragment looked up through the activity's framework
        // fragment manager, not this support fragment's manager; onDestroy removes it the same
        // way.
        MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager()
                .findFragmentById(R.id.map_view_fragment);

        // The map arrives later on this callback, so code that runs before it sees googleMap as
        // null.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;

                // The my-location layer is turned on when either fine or coarse location
                // permission is granted; with neither it stays off.
                if (ContextCompat.checkSelfPermission(LocationsListFragment.this.getActivity(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                } else if (ContextCompat.checkSelfPermission(LocationsListFragment.this.getActivity(),
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    googleMap.setMyLocationEnabled(true);
                }
                if (googleMap != null) {
                    googleMap.setIndoorEnabled(true);

                    googleMap.getUiSettings().setZoomControlsEnabled(true);
                    googleMap.getUiSettings().setAllGesturesEnabled(true);
                    googleMap.getUiSettings().setCompassEnabled(true);
                    googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
                    googleMap.setTrafficEnabled(true);
                }


            }
        });

        startWifiScan();
        // Registers the receiver that handles the scan-results broadcasts following the scan
        // requested just above.
        wifiScanner();

        map_filter.setOnClickListener(new View.OnClickListener() {
            // Dialog to filter by network name or AP mac address
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                // Setting Dialog Title
                alertDialog.setTitle("Network name or ap mac-address");

                alertDialog.setCancelable(false);

                final EditText input = new EditText(getActivity());
                input.setId(0);
                alertDialog.setView(input);
                input.setText(map_filter.getText().toString());
                // Setting Search Button
                alertDialog.setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {

                            map_filter.setText(input.getText().toString());

                            // searchLocationsInfoJob is called with the entered text before
                            // refreshCordinateAverage reloads the list with that same text.
                            mGroupInfoDao = new GroupInfoDAO(getActivity());
                            mGroupInfoDao.searchLocationsInfoJob(input.getText().toString());

                            refreshCordinateAverage(input.getText().toString());

                            // Clears any previous heat map; nothing is redrawn here, only when a
                            // list row is clicked.
                            googleMap.clear();

                            // The filter is saved only when it matched at least one row, so a
                            // search with no results leaves the earlier saved filter for the next
                            // start.
                            if (mListGroups != null && !mListGroups.isEmpty()) {

                                SharedPreferences pref = getActivity().getSharedPreferences("commuter_prefs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();

                                editor.putString("map_filter", input.getText().toString());
                                editor.commit();
                                mListviewGroups.setVisibility(View.VISIBLE);
                            } else
                                mListviewGroups.setVisibility(View.GONE);

                        } catch (Exception e) {
                            e.printStackTrace();
                            // On failure the dialog is dismissed here; on success the positive
                            // button closes it by itself.
                            dialog.dismiss();
                        }
                    }
                });

                // Setting Cancel Button
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Action for 'NO' Button
                        dialog.cancel();

                    }
                });
                AlertDialog alert = alertDialog.create();
                // Showing Alert Message
                alert.show();
            }
        });

        mListviewGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches mListGroups because the adapter was built from that same
                // list.
                CordinateAverage selectedCordinateAverage = mListGroups.get(position);

                CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(selectedCordinateAverage.getLatitude(), selectedCordinateAverage.getLongitude()));
                googleMap.moveCamera(center);

                // Only rows whose type is ap, compared case-insensitively, redraw the heat map,
                // and they draw it for the row's SSID, so every AP sharing that network name is
                // shown.
                if (selectedCordinateAverage.getType().toLowerCase().equals("ap")) {
                    drawAP_HeatMaps(selectedCordinateAverage.getSsid());
                }
            }
        });

        mListviewGroups.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                CordinateAverage selectedCordinateAverage = mListGroups.get(position);

                final String ssid = selectedCordinateAverage.getSsid();
                final String bssid = selectedCordinateAverage.getBssid();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setCancelable(true);
                builder.setTitle("Delete: " + ssid + "," + bssid);
                builder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                try {
                                    // Deletion runs in two stages: each device location recorded
                                    // for the BSSID is deleted by its trimmed key for this device,
                                    // then deleteCordinates is called for the BSSID and device.
                                    mGroupInfoDao = new GroupInfoDAO(getActivity());
                                    List<CordinateAverage> respList = mGroupInfoDao.getAllDeviceLocationsByBSSID(bssid);

                                    for (CordinateAverage cord : respList) {
                                        mGroupInfoDao.deleteCordinate(cord.getKey().trim(), device);
                                    }

                                    if (mGroupInfoDao.deleteCordinates(bssid, device)) {
                                        // Only when deleteCordinates returns true are the AP
                                        // locations recalculated, the list reloaded with the
                                        // current filter and, if rows remain, the heat map redrawn
                                        // using the filter text as network name.
                                        mGroupInfoDao.calcAPLocations(bssid);
                                        refreshCordinateAverage("" + map_filter.getText().toString());
                                        if (mListGroups != null && !mListGroups.isEmpty())
                                            drawAP_HeatMaps(map_filter.getText().toString());
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                dialog.dismiss();
                            }
                        });

                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();

                // Returning true consumes the long click so the ordinary item click does not also
                // fire.
                return true;
            }
        });

        // If no location is known yet, refreshCordinateAverage only shows the GPS message and
        // leaves mListGroups as it was, so the list is hidden while it is still null.
        refreshCordinateAverage(map_filter.getText().toString());

        if (mListGroups != null && !mListGroups.isEmpty())            mListviewGroups.setVisibility(View.VISIBLE);
        else			mListviewGroups.setVisibility(View.GONE);
        refreshCordinateAverage(map_filter.getText().toString());
        return rootView;
    }


    /**
     * Makes sure Wi-Fi is switched on and requests a scan only when the active network is Wi-Fi;
     * with no active network at all Wi-Fi is switched on but no scan is requested in this call.
     */
    private void startWifiScan() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

            wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                Toast.makeText(getActivity(), "No connection", Toast.LENGTH_SHORT).show();
                wifiManager.setWifiEnabled(true);
            }

            if (wifiManager.isWifiEnabled() && networkInfo != null) {
                int netType = networkInfo.getType();
                // We ARE on wifi
                if (netType == ConnectivityManager.TYPE_WIFI) {
                    wifiManager.startScan();
                }
            }

            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }

        } catch (Exception e1) {
            // Errors are shown in the info line and logged instead of being rethrown.
            txt_info.setText("Error.302: " + e1.getMessage());
            e1.printStackTrace();
        }
    }

    /**
     * Registers a receiver on the activity for scan-result broadcasts; each broadcast is checked
     * against the current location and device, and the text returned by analyzeScanner is shown in
     * the info line.
     */
    public void wifiScanner() {
        try {

            getActivity().registerReceiver(scanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    Date dateNow = new Date();
                    if (location != null) {
                        mGroupInfoDao = new GroupInfoDAO(getActivity());

                        txt_info.setText(mGroupInfoDao.analyzeScanner(wifiManager.getScanResults(), location, device));

                        // Sync to the cloud depending on the seconds elapsed since the last sync
                        if (((dateNow.getTime() - dateLastSync.getTime()) / 1000) >= 10) {
                            // Example: if dateLastSync is t and a scan arrives at t plus 9500 ms,
                            // integer division gives 9 and nothing is sent; at t plus 10000 ms it
                            // gives 10, the timestamp moves to now and the coordinates are sent as
                            // strings.
                            dateLastSync = dateNow;

                            mGroupInfoDao.synchUpdateCloud(device, location.getLatitude() + "", location.getLongitude() + "");
                        }

                    } else {
                        // Without a location the scan results are ignored, and the prompt is
                        // repeated on every broadcast.
                        Toast.makeText(getActivity(), "Kindly enable your GPS location for accuracy.A", Toast.LENGTH_LONG).show();
                    }
                }
            }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        } catch (Exception e1) {
            txt_info.setText("Wifi.scan.E292: " + e1.getMessage());
            e1.printStackTrace();
        }
    }

    /**
     * Re-render list of AP locations.
     */
    public void refreshCordinateAverage(String keyStr) {

        try {
            // Nothing is loaded until a location is known, even though the query itself uses only
            // the filter text.
            if (location != null) {
                mGroupInfoDao = new GroupInfoDAO(getActivity());
                mGroupInfoDao.open();

                // A space is appended to the trimmed filter, so a filter of free reaches the DAO
                // as free followed by one space.
                mListGroups = mGroupInfoDao.getAllAPLocations(keyStr.trim() + " ");

                if (mListGroups != null && mListGroups.size() > 0) {
                        mAdapter = new ListLocationsAdapter(getActivity(), mListGroups);
                        mListviewGroups.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                        mListviewGroups.setVisibility(View.VISIBLE);

                        // The list still updates when the map has not arrived yet; only the camera
                        // move is skipped.
                        if (googleMap != null) {
                            txt_info.setBackgroundColor(Color.GREEN);

                            // Centres on the first returned row, then animates to zoom level 15.
                            CameraUpdate center =
                                    CameraUpdateFactory.newLatLng(new LatLng(mListGroups.get(0).getLatitude(), mListGroups.get(0).getLongitude()));
                            googleMap.moveCamera(center);
                            googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
                        }
                } else
                    mListviewGroups.setVisibility(View.GONE);
            } else {
                txt_info.setText("Kindly enable GPS location for accuracy.K");
            }
        } catch (Exception e) {
            // Any failure while loading is shown in the info line instead of being rethrown.
            txt_info.setText("Error.313: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting leads to onConnected, which requests location updates.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        // The client is disconnected on every stop; the next onStart reconnects it and onConnected
        // requests updates again.
        mGoogleApiClient.disconnect();
        super.onStop();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    @SuppressLint("NewApi")
    public void onDestroy() {
        mGoogleApiClient.disconnect();
        super.onDestroy();

        try {
            // The receiver and the map fragment are released here; an exception, such as
            // unregistering a receiver that was never registered, is only logged.
            getActivity().unregisterReceiver(scanReceiver);
            getActivity().getFragmentManager().beginTransaction().remove(getActivity().getFragmentManager().
                    findFragmentById(R.id.map_view_fragment)).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * @see GoogleApiClient.ConnectionCallbacks
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Updates need a connected client, so they are requested here, on each connect.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        // Seeds location at once so scans and refreshes can proceed before the first update
        // arrives; the result can be null when no fix is cached.
        location = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);
    }

    /**
     * @see GoogleApiClient.OnConnectionFailedListener
     */
    @Override
    @SuppressLint("NewApi")
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the reference doc for ConnectionResult to see what error codes might
        // be returned in onConnectionFailed.
        mConnectionResult = result;
        // The result is stored in mConnectionResult and shown in a short toast; no reconnect is
        // attempted here.
        Toast.makeText(getActivity(), "onConnectionFailed.result" + result, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("LocationFragment", "Connection suspended");
        // Reconnecting right after a suspension lets onConnected request updates again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        try {
            // Every update replaces location, but only some are written to preferences.
            location = newLocation;
            Random rn = new Random();
            // nextInt(20) gives 0 to 19, and the multiples of 3 among them are 0, 3, 6, 9, 12, 15
            // and 18, so on average 7 of every 20 updates are saved.
            int lat_alt = rn.nextInt(20);


            // Persist only some of the updates
            if (lat_alt % 3 == 0) {
                SharedPreferences prefs = getActivity().getSharedPreferences("commuter_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("lat", "" + newLocation.getLatitude());
                editor.putString("lng", "" + newLocation.getLongitude());
                editor.commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the location client with this fragment as both callbacks, then configures the request
     * that onConnected uses.
     */
    protected synchronized void buildGoogleApiClient() {
        try {

            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            GlobalConstants.locationChecker(mGoogleApiClient, getActivity());

            // Timing below uses integer arithmetic: 5 * 1000 gives a 5000 ms interval and 5 * 1000
            // / 2 gives a 2500 ms fastest interval.
            mLocationRequest = LocationRequest.create();
            // Sets the desired interval for active location updates. This interval is
            // inexact. You may not receive updates at all if no location sources are available, or
            // you may receive them slower than requested. You may also receive updates faster than
            // requested if other applications are requesting location at a faster interval.
            mLocationRequest.setInterval(5 * 1000);

            // Sets the fastest rate for active location updates. This interval is exact, and your
            // application will never receive updates faster than this value.
            mLocationRequest.setFastestInterval(5 * 1000 / 2);

            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);


            // Updates are delivered only after the device has moved at least 2 metres.
            mLocationRequest.setSmallestDisplacement(2);

            // onConnected reads the last location again once the client is connected.
            location = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Clears the map and, for each AP whose SSID matches network_name, places a router marker, a
     * marker for each recorded device location, and translucent blue polygons joining the AP to
     * consecutive locations.
     */
    public void drawAP_HeatMaps(String network_name) {
        List<CordinateAverage> responseList = new ArrayList<CordinateAverage>();
        mGroupInfoDao = new GroupInfoDAO(getActivity());

        try {

            int countDev = 0;
            googleMap.clear();
            mGroupInfoDao.open();

            List<CordinateAverage> apItems = mGroupInfoDao.getAPsBySSID(network_name);
            for (CordinateAverage tempAP : apItems) {

                PolygonOptions rectOptions = new PolygonOptions();
                // The colour is ARGB: alpha 0x55, 85 of 255 or about one third opaque, over pure
                // blue, with no outline.
                rectOptions.fillColor(0x550000ff);
                rectOptions.strokeWidth(0);

                // Titles use the AP's distance formatted by df, so the AP marker and all its
                // location markers show the same distance.
                MarkerOptions markerAP = new MarkerOptions()
                        .position(new LatLng(tempAP.getLatitude(), tempAP.getLongitude()))
                        .title(tempAP.getSsid() + "/" + tempAP.getBssid() + "] [" + df.format(tempAP.getDistance()) + "m]")
                        .snippet(tempAP.getPlace())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.wifi_router_16));
                googleMap.addMarker(markerAP);

                // Device locations are fetched per BSSID, so several APs sharing one SSID each get
                // their own markers and polygons.
                List<CordinateAverage> locItems = mGroupInfoDao.getAllDeviceLocationsByBSSID(tempAP.getBssid());

                rectOptions.add(new LatLng(tempAP.getLatitude(), tempAP.getLongitude()));

                int counter = 0;
                for (CordinateAverage tempLoc : locItems) {
                    counter += 1;
                    GlobalConstants.distFrom(tempAP.getLatitude(), tempAP.getLongitude(),
                            tempLoc.getLatitude(),
                            tempLoc.getLongitude());

                    rectOptions.add(new LatLng(tempLoc.getLatitude(), tempLoc.getLongitude()));

                    MarkerOptions marker1;

                    // Levels above -90 get green markers and -90 or lower get pink ones; for
                    // example -75 is green and -90 is pink.
                    if (tempLoc.getLevel() > -90) {
                        marker1 = new MarkerOptions()
                                .position(new LatLng(tempLoc.getLatitude(), tempLoc.getLongitude()))
                                .title(tempAP.getSsid() + "/" + tempAP.getBssid() + "] [" + df.format(tempAP.getDistance()) + "m]")
                                .snippet("signal[" + tempLoc.getLevel() + "] " + tempLoc.getPlace())
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_green_16));
                        googleMap.addMarker(marker1);
                    } else {
                        marker1 = new MarkerOptions()
                                .position(new LatLng(tempLoc.getLatitude(), tempLoc.getLongitude()))
                                .title(tempAP.getSsid() + "/" + tempAP.getBssid() + "] [" + df.format(tempAP.getDistance()) + "m]")
                                .snippet("signal[" + tempLoc.getLevel() + "] " + tempLoc.getPlace())
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_pink_16));
                        googleMap.addMarker(marker1);
                    }

                    // Counts locations across all APs of the network, not per AP.
                    countDev += 1;


                    // With locations L1, L2 and L3 this yields AP-L1-L2-AP and AP-L2-L3-AP, each
                    // closed back at the AP, and after the loop a final AP-L3-AP; with no
                    // locations only AP-AP is added.
                    if (counter >= 2) {

                        rectOptions.add(new LatLng(tempAP.getLatitude(), tempAP.getLongitude()));

                        googleMap.addPolygon(rectOptions);
                        rectOptions = new PolygonOptions();
                        rectOptions.fillColor(0x550000ff);
                        rectOptions.strokeWidth(0);

                        rectOptions.add(new LatLng(tempAP.getLatitude(), tempAP.getLongitude()));
                        rectOptions.add(new LatLng(tempLoc.getLatitude(), tempLoc.getLongitude()));
                    }
                }

                rectOptions.add(new LatLng(tempAP.getLatitude(), tempAP.getLongitude()));
                googleMap.addPolygon(rectOptions);

                // Set inside the AP loop, so after the last AP it shows the total over all APs;
                // with no matching APs the info text is left unchanged.
                txt_info.setText("ap: " + apItems.size() + " locations " + countDev);
            }
        } catch (Exception e) {
            // A failure stops drawing and is shown in the info line, leaving whatever markers were
            // already added.
            txt_info.setText("Error.315: " + e.getMessage());
            e.getMessage();
        }
    }

}
