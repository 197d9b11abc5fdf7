/*
 * Gives a BTClassicBrutoDevicesFragment its connectionManager field from a single
 * BluetoothConnectionManager provider, resolved anew each time injectMembers runs.
 */
package com.ixretra.gofree.track.ux.devices;

import com.ixretra.gofree.track.bluetooth.bruto.BluetoothConnectionManager;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BTClassicBrutoDevicesFragmentMembersInjector implements MembersInjector<BTClassicBrutoDevicesFragment> {
  private final Provider<BluetoothConnectionManager> brutoManagerProvider;

  public BTClassicBrutoDevicesFragmentMembersInjector(Provider<BluetoothConnectionManager> brutoManagerProvider) {
    // This check runs only with Java assertions enabled. Otherwise a null provider fails later, at
    // get.
    assert brutoManagerProvider != null;
    this.brutoManagerProvider = brutoManagerProvider;
  }

  public static MembersInjector<BTClassicBrutoDevicesFragment> create(Provider<BluetoothConnectionManager> brutoManagerProvider) {
    return new BTClassicBrutoDevicesFragmentMembersInjector(brutoManagerProvider);
  }

  @Override
  public void injectMembers(BTClassicBrutoDevicesFragment instance) {
    // A null target is refused before the provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.connectionManager = brutoManagerProvider.get();
  }
}
