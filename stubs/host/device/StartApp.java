/*
 * The app's start on this machine: Robolectric hosts the launcher activity, the device stand-in
 * feeds it the fixes and scans of stubs/scans.csv, and the cloud server's stand-in runs at the
 * address that GlobalConstants.serverUrl names. It prints what the screen shows, then reopens the
 * app as a user does and prints it again. Run it with the README's start command.
 */
package device;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevo.wificoverage.app.MainActivity;
import com.galvevo.wificoverage.app.R;
import com.galvevo.wificoverage.app.model.GlobalConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.util.List;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        CloudServer cloud = CloudServer.start(URI.create(GlobalConstants.serverUrl).getPort());
        try {
            Device.setUp();
            List<Device.Scan> scans = Device.read("stubs/scans.csv");
            Device.fix(scans.get(0).latitude, scans.get(0).longitude);
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            show("The app starts", app.get());
            Device.play(scans);
            show("After the scans of stubs/scans.csv", app.get());
            app.pause().stop().destroy();
            show("The app reopened", Robolectric.buildActivity(MainActivity.class).setup().get());
        } finally {
            cloud.stop();
        }
    }

    private static void show(String when, MainActivity activity) {
        System.out.println("== " + when);
        System.out.println("title:  " + activity.getTitle());
        System.out.println("filter: " + text(activity.findViewById(R.id.map_filter)));
        System.out.println("info:   " + text(activity.findViewById(R.id.txt_info)));
        ListView list = (ListView) activity.findViewById(R.id.list_locations);
        ListAdapter rows = list.getAdapter();
        int count = list.getVisibility() != View.VISIBLE || rows == null ? 0 : rows.getCount();
        System.out.println("list:   " + count + " row(s)");
        for (int i = 0; i < count; i++) {
            System.out.println("  " + text(rows.getView(i, null, list)));
        }
    }

    /** The text of a view, or of the text views in it joined by " | ". */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            text.append(i == 0 ? "" : " | ").append(text(group.getChildAt(i)));
        }
        return text.toString();
    }
}
