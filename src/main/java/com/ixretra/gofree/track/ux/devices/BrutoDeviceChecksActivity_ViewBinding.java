/*
 * Puts the device checks screen's views onto its fields: the device name and status labels, the
 * toolbar, and the inner, middle and outer circle progress views. Each view is found by id in the
 * source view and must exist with the stated type. unbind clears all six fields and drops the
 * target, so the fields no longer hold the views.
 */
package com.ixretra.gofree.track.ux.devices;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixretra.gofree.track.R;

public class BrutoDeviceChecksActivity_ViewBinding<T extends BrutoDeviceChecksActivity> implements Unbinder {
  protected T target;

  public BrutoDeviceChecksActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mDeviceName = Utils.findRequiredViewAsType(source, R.id.text_device_name, "field 'mDeviceName'", TextView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mStatusText = Utils.findRequiredViewAsType(source, R.id.statusText, "field 'mStatusText'", TextView.class);
    target.innerProgressView = Utils.findRequiredViewAsType(source, R.id.innerCircleProgressView, "field 'innerProgressView'", CircleProgressView.class);
    target.middleProgressView = Utils.findRequiredViewAsType(source, R.id.middleCircleProgressView, "field 'middleProgressView'", CircleProgressView.class);
    target.outerProgressView = Utils.findRequiredViewAsType(source, R.id.outerCircleProgressView, "field 'outerProgressView'", CircleProgressView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDeviceName = null;
    target.mToolbar = null;
    target.mStatusText = null;
    target.innerProgressView = null;
    target.middleProgressView = null;
    target.outerProgressView = null;
  }
}
