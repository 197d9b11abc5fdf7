/*
 * Looks up the four views of a Wi-Fi row in the row's root view, stores them in the holder's
 * fields, and sets those fields back to null on unbind.
 */
package com.ixretra.gofree.track.ux.wifi;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.joanzapata.iconify.widget.IconTextView;
import com.ixretra.gofree.track.R;

public class WifiRecyclerViewAdapter$DeviceViewHolder_ViewBinding<T extends WifiRecyclerViewAdapter.DeviceViewHolder> implements Unbinder {
  protected T target;

  public WifiRecyclerViewAdapter$DeviceViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // Butter Knife's findRequiredViewAsType throws if the id is missing or the view is of another
    // type, and the quoted field name goes into that error message.
    target.mWifiName = Utils.findRequiredViewAsType(source, R.id.text_wifi_name, "field 'mWifiName'", TextView.class);
    target.txvArrow = Utils.findRequiredViewAsType(source, R.id.txvArrow, "field 'txvArrow'", IconTextView.class);
    target.txvWifi = Utils.findRequiredViewAsType(source, R.id.txvWifi, "field 'txvWifi'", IconTextView.class);
    target.txvLock = Utils.findRequiredViewAsType(source, R.id.txvLock, "field 'txvLock'", IconTextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The holder reference is the bound-or-not flag, so a second unbind throws instead of quietly
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWifiName = null;
    target.txvArrow = null;
    target.txvWifi = null;
    target.txvLock = null;
  }
}
