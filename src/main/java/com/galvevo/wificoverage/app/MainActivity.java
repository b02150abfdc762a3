package com.galvevo.wificoverage.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.MapFragment;

/**
 * The launcher screen: the map above, the list of access points below.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_view);
        // Only on first creation; on a restart the fragment managers restore both fragments, and
        // adding them again would duplicate them.
        if (savedInstanceState == null) {
            // The map is a platform fragment, so it goes through the platform's fragment manager,
            // where LocationsListFragment looks it up.
            getFragmentManager().beginTransaction().add(R.id.map_view_fragment, new MapFragment()).commit();
            // Commits the map at once, so it exists before the list fragment looks it up.
            getFragmentManager().executePendingTransactions();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.list_container, new LocationsListFragment()).commit();
        }
    }
}
