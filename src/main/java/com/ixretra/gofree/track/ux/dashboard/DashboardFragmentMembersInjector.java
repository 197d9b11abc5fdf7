/*
 * Dagger members injector for DashboardFragment that fills its package-visible `preferences` and
 * `deviceManager` fields from two providers. create only wraps the constructor. Each injectMembers
 * call asks every provider for a value again, so the providers' scoping decides whether fragments
 * share instances.
 */
package com.ixretra.gofree.track.ux.dashboard;

import android.content.SharedPreferences;

import com.ixretra.gofree.track.bluetooth.bruto.BluetoothConnectionManager;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class DashboardFragmentMembersInjector implements MembersInjector<DashboardFragment> {
  private final Provider<SharedPreferences> preferencesProvider;
  private final Provider<BluetoothConnectionManager> deviceManagerProvider;


  public DashboardFragmentMembersInjector(
      Provider<SharedPreferences> preferencesProvider,
      Provider<BluetoothConnectionManager> deviceManagerProvider) {
      
    // These asserts run only when the JVM enables assertions; otherwise a null provider is stored
    // and fails later inside injectMembers.
    assert preferencesProvider != null;
    this.preferencesProvider = preferencesProvider;
    assert deviceManagerProvider != null;
    this.deviceManagerProvider = deviceManagerProvider;
  }

  public static MembersInjector<DashboardFragment> create(
      Provider<SharedPreferences> preferencesProvider,
      Provider<BluetoothConnectionManager> deviceManagerProvider) {    
     return new DashboardFragmentMembersInjector(
        preferencesProvider, deviceManagerProvider);
  }

  @Override
  public void injectMembers(DashboardFragment instance) {
    // A null fragment raises NullPointerException with a clear message rather than failing on the
    // first field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.preferences = preferencesProvider.get();
    instance.deviceManager = deviceManagerProvider.get();
  }
}
