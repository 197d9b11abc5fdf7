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
import butterknife.a.a_2;
import butterknife.a.b_2;

import com.joanzapata.iconify.widget.IconTextView;
import com.ixretra.gofree.track.R;

public class BLEDeviceDetailActivity_ViewBinding<T extends BLEDeviceDetailActivity> implements Unbinder {
  protected T target;

  private View wifiNameView;
  private View vesselButtonView;
  private View securityCheckBoxView;

  /**
   * Binds the fields and routes clicks and check changes to the activity's handlers.
   */
  public BLEDeviceDetailActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.mDeviceName = b_2.a(source, R.id.textDeviceName, "field 'mDeviceName'", TextView.class);
    View view;
    // The view is fetched once and both stored as a field and given a click listener; the
    // description names both uses for the error raised if the id is missing.
    view = b_2.a(source, R.id.txt_wifi_name, "field 'mWifiName' and method 'handleWifiChange'");
    target.mWifiName = b_2.b(view, R.id.txt_wifi_name, "field 'mWifiName'", TextView.class);
    wifiNameView = view;
    // Clicking the Wi-Fi name opens the Wi-Fi settings screen for the current device.
    view.setOnClickListener(new a_2() {
      @Override
      public void a(View clicked) {
        target.handleWifiChange();
      }
    });
    target.mToolbar = b_2.a(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mImageVessel = b_2.a(source, R.id.image_vessel, "field 'mImageVessel'", ImageView.class);
    view = b_2.a(source, R.id.button_vessel_change_icon, "field 'butVessel' and method 'changeVesselPhotoAction'");
    target.butVessel = b_2.b(view, R.id.button_vessel_change_icon, "field 'butVessel'", ImageButton.class);
    vesselButtonView = view;
    // The vessel button opens the photo picker; updateVesselButton may disable it afterwards.
    view.setOnClickListener(new a_2() {
      @Override
      public void a(View clicked) {
        target.changeVesselPhotoAction();
      }
    });
    target.txvWifiStatus = b_2.a(source, R.id.txvWifiStatus, "field 'txvWifiStatus'", IconTextView.class);
    target.pbVesselImage = b_2.a(source, R.id.pbVesselImage, "field 'pbVesselImage'", ProgressBar.class);
    view = b_2.a(source, R.id.checkbox_security_system, "field 'chkSecuritySystem' and method 'onChecked'");
    target.chkSecuritySystem = b_2.b(view, R.id.checkbox_security_system, "field 'chkSecuritySystem'", AppCompatCheckBox.class);
    securityCheckBoxView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onChecked(isChecked);
      }
    });
  }
}
