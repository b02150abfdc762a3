/*
 * Checks that a ScannerNetworkAdapter row shows one scan result's texts, signal bar and colours,
 * and that a reused row loses the green colours of an open network.
 */
package com.galvevo.wificoverage.app.adapter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvevo.wificoverage.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class ScannerNetworkAdapterTest {

    @Test
    public void rowShowsTheScanResultAndOpenNetworksGetTheGreenHeader() {
        Context context = RuntimeEnvironment.getApplication();
        ScannerNetworkAdapter adapter = new ScannerNetworkAdapter(context, asList(
                Device.network("Library", "11:22:33:44:55:66", "[WPA2-EAP-CCMP]", -50, 2412),
                Device.network("Park", "22:33:44:55:66:77", "[ESS]", -80, 2437)));
        // A null view to reuse makes the adapter inflate a new row.
        View row = adapter.getView(0, null, new ListView(context));
        StringBuilder text = new StringBuilder();
        for (int id : new int[] { R.id.txt_ssid_name, R.id.txt_bssid_name, R.id.txt_frequency,
                R.id.txt_distance, R.id.txt_capabilities, R.id.txt_signal }) {
            text.append(((TextView) row.findViewById(id)).getText()).append(' ');
        }
        // 3.1m is -50 dBm at 2412 MHz by free-space path loss, about 3.13 m; [WPA2] is the label
        // for WPA2-EAP capabilities.
        assertEquals("Library 11:22:33:44:55:66 [2412 Mhz] [3.1m] [WPA2] [-50 dBm] ", text.toString());
        assertEquals(70, ((ProgressBar) row.findViewById(R.id.progress_bar)).getProgress());
        // A secured network leaves the header without a background.
        assertEquals(null, row.findViewById(R.id.view_header).getBackground());

        View open = adapter.getView(1, null, new ListView(context));
        assertEquals(Color.GREEN, ((ColorDrawable) open.findViewById(R.id.view_header).getBackground()).getColor());

        // The open network's row, recycled for the secured one, loses the open colours.
        View recycled = adapter.getView(0, open, new ListView(context));
        assertEquals(null, recycled.findViewById(R.id.view_header).getBackground());
        // The container's background has to be cleared as well as the header's.
        assertEquals(null, recycled.findViewById(R.id.container).getBackground());
    }
}
