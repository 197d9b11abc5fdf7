/*
 * Puts a device list row's name label, address label and icon onto the holder's public fields.
 * Each view is looked up by id in the row view, and the lookup fails if a view is absent or has
 * another type. unbind nulls those fields and drops the target.
 */
package com.ixretra.gofree.track.ux.devices;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixretra.gofree.track.R;

public class BLEDeviceRecyclerViewAdapter$DeviceViewHolder_ViewBinding<T extends BLEDeviceRecyclerViewAdapter.DeviceViewHolder> implements Unbinder {
  protected T target;

  public BLEDeviceRecyclerViewAdapter$DeviceViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.mDeviceName = Utils.findRequiredViewAsType(source, R.id.text_device_name, "field 'mDeviceName'", TextView.class);
    target.mDeviceAddress = Utils.findRequiredViewAsType(source, R.id.text_device_address, "field 'mDeviceAddress'", TextView.class);
    target.mImageIcon = Utils.findRequiredViewAsType(source, R.id.image_device_icon, "field 'mImageIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Only one unbind per binding works: a second call finds target already null and throws
    // instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDeviceName = null;
    target.mDeviceAddress = null;
    target.mImageIcon = null;
  }
}
