/*
 * Builds each shared object once, in the constructor, and hands them to the screens. Every inject
 * method wraps the held instances in lambdas for the matching MembersInjector, so each screen gets
 * the same preferences, connection manager, settings and API client. The constructor order is a
 * dependency order, since each object takes ones built before it. API calls go through a Retrofit
 * service whose callbacks are posted to the main thread.
 */
package com.ixretra.gofree.track.ux;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.bluetooth.bruto.BleSettings;
import com.ixretra.gofree.track.bluetooth.bruto.BluetoothConnectionManager;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoSettings;
import com.ixretra.gofree.track.cloud.TrackApiClient;
import com.ixretra.gofree.track.cloud.TrackService;
import com.ixretra.gofree.track.core.device.DeviceService;
import com.ixretra.gofree.track.core.device.DeviceStore;
import com.ixretra.gofree.track.ux.dashboard.DashboardFragment;
import com.ixretra.gofree.track.ux.dashboard.DashboardFragmentMembersInjector;
import com.ixretra.gofree.track.ux.devices.BLEDeviceDetailActivity;
import com.ixretra.gofree.track.ux.devices.BLEDeviceDetailActivityMembersInjector;
import com.ixretra.gofree.track.ux.devices.BTClassicBrutoDevicesFragment;
import com.ixretra.gofree.track.ux.devices.BTClassicBrutoDevicesFragmentMembersInjector;
import com.ixretra.gofree.track.ux.devices.BrutoDeviceChecksActivity;
import com.ixretra.gofree.track.ux.devices.BrutoDeviceChecksActivityMembersInjector;
import com.ixretra.gofree.track.ux.devices.BrutoDevicesFragment;
import com.ixretra.gofree.track.ux.devices.BrutoDevicesFragmentMembersInjector;
import com.ixretra.gofree.track.ux.wifi.WifiActivity;
import com.ixretra.gofree.track.ux.wifi.WifiActivityMembersInjector;
import com.ixretra.gofree.track.ux.wifi.WifiPasswordActivity;
import com.ixretra.gofree.track.ux.wifi.WifiPasswordActivityMembersInjector;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app-wide single instances, and the injection of each screen through its MembersInjector.
 */
public class AppComponent {
    private final SharedPreferences preferences;
    private final DeviceStore deviceStore;
    private final BluetoothConnectionManager connectionManager;
    private final BleSettings bleSettings;
    private final BrutoSettings brutoSettings;
    private final DeviceService deviceService;
    private final TrackApiClient apiClient;

    public AppComponent(Context context) {
        // The default shared preferences are the single store behind DeviceStore, the API client
        // and any caller of getPreferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        deviceStore = new DeviceStore(preferences);
        connectionManager = new BluetoothConnectionManager(deviceStore);
        bleSettings = new BleSettings(context, connectionManager);
        brutoSettings = new BrutoSettings(connectionManager, bleSettings);
        // bleSettings doubles as the DeviceService's CommandSender, so Wi-Fi requests from the
        // screens go out through the same object the device check and detail screens are given.
        deviceService = new DeviceService(bleSettings);
        Handler mainThread = new Handler(Looper.getMainLooper());
        // Retrofit requires the base URL from the string resource to end in a slash, or build
        // throws IllegalArgumentException; Gson maps JSON onto the public fields of the api
        // classes.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.api_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainThread::post)
                .build();
        apiClient = new TrackApiClient(retrofit.create(TrackService.class), preferences);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public TrackApiClient getApiClient() {
        return apiClient;
    }

    public void inject(DashboardFragment fragment) {
        // Each lambda returns the field, so repeated injections share one instance instead of
        // building new ones.
        DashboardFragmentMembersInjector.create(() -> preferences, () -> connectionManager)
                .injectMembers(fragment);
    }

    public void inject(BrutoDevicesFragment fragment) {
        BrutoDevicesFragmentMembersInjector.create(() -> connectionManager).injectMembers(fragment);
    }

    public void inject(BTClassicBrutoDevicesFragment fragment) {
        BTClassicBrutoDevicesFragmentMembersInjector.create(() -> connectionManager).injectMembers(fragment);
    }

    public void inject(BrutoDeviceChecksActivity activity) {
        // BrutoDeviceChecksActivity and BLEDeviceDetailActivity get identical dependencies,
        // including both settings objects.
        BrutoDeviceChecksActivityMembersInjector.create(() -> apiClient, () -> preferences,
                () -> connectionManager, () -> brutoSettings, () -> bleSettings).injectMembers(activity);
    }

    public void inject(BLEDeviceDetailActivity activity) {
        BLEDeviceDetailActivityMembersInjector.create(() -> apiClient, () -> preferences,
                () -> connectionManager, () -> brutoSettings, () -> bleSettings).injectMembers(activity);
    }

    public void inject(WifiActivity activity) {
        // The Wi-Fi screens get the connection manager, the DeviceService built on bleSettings,
        // and the store that holds the last network.
        WifiActivityMembersInjector.create(() -> connectionManager, () -> deviceService, () -> deviceStore)
                .injectMembers(activity);
    }

    public void inject(WifiPasswordActivity activity) {
        WifiPasswordActivityMembersInjector.create(() -> connectionManager, () -> deviceService,
                () -> deviceStore).injectMembers(activity);
    }
}
