/*
 * Fills the three dependency fields of a WifiActivity from the three Providers given at
 * construction, calling get() on each provider once per injectMembers call.
 */
package com.ixretra.gofree.track.ux.wifi;

import com.ixretra.gofree.track.bluetooth.bruto.BluetoothConnectionManager;
import com.ixretra.gofree.track.core.device.DeviceService;
import com.ixretra.gofree.track.core.device.DeviceStore;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class WifiActivityMembersInjector implements MembersInjector<WifiActivity> {
  private final Provider<BluetoothConnectionManager> firstProvider;

  private final Provider<DeviceService> secondProvider;

  private final Provider<DeviceStore> thirdProvider;

  public WifiActivityMembersInjector(
      Provider<BluetoothConnectionManager> firstProvider,
      Provider<DeviceService> secondProvider,
      Provider<DeviceStore> thirdProvider) {
    // The asserts only run when assertions are enabled, so a null provider may otherwise get
    // through and fail later at get().
    assert firstProvider != null;
    this.firstProvider = firstProvider;
    assert secondProvider != null;
    this.secondProvider = secondProvider;
    assert thirdProvider != null;
    this.thirdProvider = thirdProvider;
  }

  public static MembersInjector<WifiActivity> create(
      Provider<BluetoothConnectionManager> firstProvider,
      Provider<DeviceService> secondProvider,
      Provider<DeviceStore> thirdProvider) {
    return new WifiActivityMembersInjector(firstProvider, secondProvider, thirdProvider);
  }

  @Override
  public void injectMembers(WifiActivity instance) {
    // A null target throws before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are assigned in a fixed order, so if a provider throws, the fields after it stay
    // unset.
    instance.bluetoothConnectionManager = firstProvider.get();
    instance.deviceService = secondProvider.get();
    instance.deviceStore = thirdProvider.get();
  }
}
