/*
 * Injects five dependencies into a BrutoDeviceChecksActivity. A component obtains it through
 * create, then calls injectMembers on an existing activity to set its fields in one pass. The
 * assignment follows the provider types, not the field names: TrackApiClient to deviceAccessApi,
 * SharedPreferences to prefs, BluetoothConnectionManager to deviceConnection, BrutoSettings to
 * heartBeat and BleSettings to commandSender. Whether two activities share an instance depends on
 * each provider.
 */
package com.ixretra.gofree.track.ux.devices;

import android.content.SharedPreferences;

import com.ixretra.gofree.track.cloud.TrackApiClient;
import com.ixretra.gofree.track.bluetooth.bruto.BleSettings;
import com.ixretra.gofree.track.bluetooth.bruto.BluetoothConnectionManager;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoSettings;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BrutoDeviceChecksActivityMembersInjector implements MembersInjector<BrutoDeviceChecksActivity> {
  private final Provider<TrackApiClient> dataManagerProvider;

  private final Provider<SharedPreferences> preferencesProvider;

  private final Provider<BluetoothConnectionManager> brutoManagerProvider;

  private final Provider<BrutoSettings> brutoSettingsProvider;

  private final Provider<BleSettings> bleSettingsProvider;

  /**
   * The asserts fire only when assertions are enabled. Otherwise a null provider is kept and
   * throws at its get call during injection.
   */
  public BrutoDeviceChecksActivityMembersInjector(Provider<TrackApiClient> dataManagerProvider, Provider<SharedPreferences> preferencesProvider, Provider<BluetoothConnectionManager> brutoManagerProvider, Provider<BrutoSettings> brutoSettingsProvider, Provider<BleSettings> bleSettingsProvider) {
    assert dataManagerProvider != null;
    this.dataManagerProvider = dataManagerProvider;
    assert preferencesProvider != null;
    this.preferencesProvider = preferencesProvider;
    assert brutoManagerProvider != null;
    this.brutoManagerProvider = brutoManagerProvider;
    assert brutoSettingsProvider != null;
    this.brutoSettingsProvider = brutoSettingsProvider;
    assert bleSettingsProvider != null;
    this.bleSettingsProvider = bleSettingsProvider;
  }

  /**
   * This static factory forwards to the constructor and hands back the interface type.
   */
  public static MembersInjector<BrutoDeviceChecksActivity> create(Provider<TrackApiClient> dataManagerProvider, Provider<SharedPreferences> preferencesProvider, Provider<BluetoothConnectionManager> brutoManagerProvider, Provider<BrutoSettings> brutoSettingsProvider, Provider<BleSettings> bleSettingsProvider) {
    return new BrutoDeviceChecksActivityMembersInjector(dataManagerProvider, preferencesProvider, brutoManagerProvider, brutoSettingsProvider, bleSettingsProvider);
  }

  @Override
  public void injectMembers(BrutoDeviceChecksActivity instance) {
    // A null target throws before any provider is resolved.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The providers are called in this order on every injection. If one throws, the fields after
    // it stay unset.
    instance.deviceAccessApi = dataManagerProvider.get();
    instance.prefs = preferencesProvider.get();
    instance.deviceConnection = brutoManagerProvider.get();
    instance.heartBeat = brutoSettingsProvider.get();
    instance.commandSender = bleSettingsProvider.get();
  }
}
