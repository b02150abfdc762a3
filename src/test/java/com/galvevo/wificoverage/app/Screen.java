/*
 * Test helper that opens MainActivity with Robolectric and acts on it as a user would: reading
 * texts and list rows, typing in the filter dialog, tapping and long-pressing rows and pressing
 * dialog buttons. open resets the device with Device.setUp and sets a fix. reopen builds a new
 * activity on the same device, so stored rows and the saved filter carry over. Methods that finish
 * an action a user started call Device.idle, so posted work has run before the test checks
 * anything.
 */
package com.galvevo.wificoverage.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevo.wificoverage.app.dao.GroupInfoDAO;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import device.Device;

/** The launcher screen as a user sees and works it, for the tests. */
class Screen {

    /**
     * The same point that CloudSyncTest's seed reports as the uploading device's position.
     */
    static final double LAT = 51.5074, LNG = -0.1278;

    final MainActivity activity;

    Screen(MainActivity activity) {
        this.activity = activity;
    }

    /** Opens the app with the device's fix at LAT, LNG. */
    static Screen open() {
        Device.setUp();
        Device.fix(LAT, LNG);
        return reopen();
    }

    /** Opens the app again, as the user does, on the same device. */
    static Screen reopen() {
        return new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    LocationsListFragment fragment() {
        // MainActivity adds the list fragment to the support fragment manager under this container
        // id.
        return (LocationsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.list_container);
    }

    GroupInfoDAO dao() {
        // A new DAO on each call, which reads whatever the activity has stored so far.
        return new GroupInfoDAO(activity);
    }

    GoogleMap map() {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map_view_fragment))
                .getMapAsync(new OnMapReadyCallback() {
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        // Stays null unless getMapAsync calls back before it returns.
        return map[0];
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    ListView list() {
        return (ListView) activity.findViewById(R.id.list_locations);
    }

    /** The rows that the list shows, each as its texts joined by "|". */
    List<String> rows() {
        List<String> rows = new ArrayList<String>();
        ListView list = list();
        // A hidden list counts as having no rows.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            // With no view to reuse, the adapter builds each row afresh.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(join(row, R.id.txt_dev_ssid, R.id.txt_dev_bssid, R.id.txt_ap_count,
                    R.id.txt_ap_distance_min, R.id.txt_ap_security));
        }
        return rows;
    }

    static String join(View row, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(text.length() == 0 ? "" : "|").append(((TextView) row.findViewById(id)).getText());
        }
        return text.toString();
    }

    /** Taps the filter line, types the text and presses the button. */
    void filter(String text, int button) {
        activity.findViewById(R.id.map_filter).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        press(button);
    }

    void tap(int position) {
        // Passes a null view, so the item click listener receives no row view.
        list().performItemClick(null, position, 0);
        Device.idle();
    }

    /** Long-presses a row and returns the title of the dialog that opens. */
    String longPress(int position) {
        // Calls the listener directly with a null view instead of simulating a touch.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, 0);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Device.idle();
    }

    static final int YES = DialogInterface.BUTTON_POSITIVE, CANCEL = DialogInterface.BUTTON_NEGATIVE;
}
