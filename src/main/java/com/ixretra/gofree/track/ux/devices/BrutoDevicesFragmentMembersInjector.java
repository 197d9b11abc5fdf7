/*
 * Sets the brutoManager field of a BrutoDevicesFragment from a BluetoothConnectionManager
 * provider. The provider is called once per injectMembers call, and the fragment reaches this
 * through its component's inject.
 */
package com.ixretra.gofree.track.ux.devices;

import com.ixretra.gofree.track.bluetooth.bruto.BluetoothConnectionManager;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BrutoDevicesFragmentMembersInjector implements MembersInjector<BrutoDevicesFragment> {
  private final Provider<BluetoothConnectionManager> brutoManagerProvider;

  public BrutoDevicesFragmentMembersInjector(Provider<BluetoothConnectionManager> brutoManagerProvider) {
    // The assert applies only with assertions enabled. Otherwise a null provider fails at get.
    assert brutoManagerProvider != null;
    this.brutoManagerProvider = brutoManagerProvider;
  }

  public static MembersInjector<BrutoDevicesFragment> create(Provider<BluetoothConnectionManager> brutoManagerProvider) {
    return new BrutoDevicesFragmentMembersInjector(brutoManagerProvider);
  }

  @Override
  public void injectMembers(BrutoDevicesFragment instance) {
    // A null target throws before the provider is used.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.brutoManager = brutoManagerProvider.get();
  }
}
