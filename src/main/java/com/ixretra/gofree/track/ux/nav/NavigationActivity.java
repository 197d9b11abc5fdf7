/*
 * Sets up the toolbar and three buttons, each of which swaps one fragment into the container. It
 * also starts a TokenFetchTask with the app's API client and preferences. The dashboard fragment
 * gets a hasBeenConfigured argument copied from the launching intent.
 */
package com.ixretra.gofree.track.ux.nav;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.cloud.TokenFetchTask;
import com.ixretra.gofree.track.ux.AppComponent;
import com.ixretra.gofree.track.ux.TrackApp;
import com.ixretra.gofree.track.ux.dashboard.DashboardFragment;
import com.ixretra.gofree.track.ux.devices.BTClassicBrutoDevicesFragment;
import com.ixretra.gofree.track.ux.devices.BrutoDevicesFragment;

/**
 * The launcher: its buttons show the BLE device list, the classic device list or the dashboard.
 * Starting it also fetches the photo upload credentials.
 */
public class NavigationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.nav_ble_devices).setOnClickListener(v -> show(BrutoDevicesFragment.newInstance()));
        findViewById(R.id.nav_classic_devices).setOnClickListener(v -> show(new BTClassicBrutoDevicesFragment()));
        findViewById(R.id.nav_dashboard).setOnClickListener(v -> showDashboard());

        AppComponent component = ((TrackApp) getApplication()).getComponent();
        // Runs on every onCreate, so it starts again whenever the activity is recreated, for
        // example after a rotation.
        new TokenFetchTask(this, component.getApiClient(), component.getPreferences(), null).execute();
    }

    private void showDashboard() {
        DashboardFragment fragment = DashboardFragment.newInstance();
        Bundle arguments = new Bundle();
        // Defaults to false when the launching intent carries no such extra.
        arguments.putBoolean("hasBeenConfigured", getIntent().getBooleanExtra("hasBeenConfigured", false));
        fragment.setArguments(arguments);
        show(fragment);
    }

    private void show(Fragment fragment) {
        // replace removes whatever fragment the container held, so only one list or the dashboard
        // shows at a time; the commit is carried out asynchronously.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
