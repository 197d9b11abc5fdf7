/*
 * Binds the three views of BrutoDeviceDebugActivity from a root view into its fields, and clears
 * them again on unbind. Each lookup is required, so a layout that lacks one of the IDs fails
 * inside the constructor.
 */
package com.ixretra.gofree.track.ux.devices;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixretra.gofree.track.R;

public class BrutoDeviceDebugActivity_ViewBinding<T extends BrutoDeviceDebugActivity> implements Unbinder {
  protected T target;

  public BrutoDeviceDebugActivity_ViewBinding(T target, View source) {
    this.target = target;

    // The quoted field name appears in the exception message when a view is missing or has the
    // wrong type.
    target.mDeviceName = Utils.findRequiredViewAsType(source, R.id.text_device_name, "field 'mDeviceName'", TextView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mStatusText = Utils.findRequiredViewAsType(source, R.id.statusText, "field 'mStatusText'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target was nulled the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDeviceName = null;
    target.mToolbar = null;
    target.mStatusText = null;
  }
}
