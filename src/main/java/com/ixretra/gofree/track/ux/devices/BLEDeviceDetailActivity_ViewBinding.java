/*
 * ButterKnife binding for BLEDeviceDetailActivity: it assigns eight views from the layout to the
 * activity's fields and wires three listeners. A click on the Wi-Fi name calls handleWifiChange, a
 * click on the photo button calls changeVesselPhotoAction, and any checkbox change calls
 * onChecked. The three listener views are kept so unbind can detach them; unbind also clears every
 * field, and a second call throws IllegalStateException.
 */
package com.ixretra.gofree.track.ux.devices;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.joanzapata.iconify.widget.IconTextView;
import com.ixretra.gofree.track.R;

public class BLEDeviceDetailActivity_ViewBinding<T extends BLEDeviceDetailActivity> implements Unbinder {
  protected T target;

  /**
   * These fields are kept only so unbind can remove the listeners it attached.
   */
  private View wifiNameView;
  private View vesselButtonView;
  private View securityCheckBoxView;

  public BLEDeviceDetailActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.mDeviceName = Utils.findRequiredViewAsType(source, R.id.textDeviceName, "field 'mDeviceName'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.txt_wifi_name, "field 'mWifiName' and method 'handleWifiChange'");
    target.mWifiName = Utils.castView(view, R.id.txt_wifi_name, "field 'mWifiName'", TextView.class);
    wifiNameView = view;
    // DebouncingOnClickListener ignores repeat clicks that come before the first one has been
    // handled, so a double tap opens WifiActivity only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.handleWifiChange();
      }
    });
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mImageVessel = Utils.findRequiredViewAsType(source, R.id.image_vessel, "field 'mImageVessel'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.button_vessel_change_icon, "field 'butVessel' and method 'changeVesselPhotoAction'");
    target.butVessel = Utils.castView(view, R.id.button_vessel_change_icon, "field 'butVessel'", ImageButton.class);
    vesselButtonView = view;
    // Same debouncing for the photo button, so one double tap opens the picker dialog only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.changeVesselPhotoAction();
      }
    });
    target.txvWifiStatus = Utils.findRequiredViewAsType(source, R.id.txvWifiStatus, "field 'txvWifiStatus'", IconTextView.class);
    target.pbVesselImage = Utils.findRequiredViewAsType(source, R.id.pbVesselImage, "field 'pbVesselImage'", ProgressBar.class);
    // This listener runs on every checked change, including ones made with setChecked in code, and
    // every run reaches onChecked.
    view = Utils.findRequiredView(source, R.id.checkbox_security_system, "field 'chkSecuritySystem' and method 'onChecked'");
    target.chkSecuritySystem = Utils.castView(view, R.id.checkbox_security_system, "field 'chkSecuritySystem'", AppCompatCheckBox.class);
    securityCheckBoxView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onChecked(isChecked);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds the target cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDeviceName = null;
    target.mWifiName = null;
    target.mToolbar = null;
    target.mImageVessel = null;
    target.butVessel = null;
    target.txvWifiStatus = null;
    target.pbVesselImage = null;
    target.chkSecuritySystem = null;

    // Detaches each listener so the views stop calling into the activity once the bindings are
    // cleared.
    wifiNameView.setOnClickListener(null);
    wifiNameView = null;
    vesselButtonView.setOnClickListener(null);
    vesselButtonView = null;
    ((CompoundButton) securityCheckBoxView).setOnCheckedChangeListener(null);
    securityCheckBoxView = null;
  }
}
