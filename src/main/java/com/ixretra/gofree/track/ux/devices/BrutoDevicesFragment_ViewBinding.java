/*
 * Finds the required RecyclerView with ID list in the source view, stores it in the fragment's
 * field, and nulls the field again on unbind.
 */
package com.ixretra.gofree.track.ux.devices;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixretra.gofree.track.R;

public class BrutoDevicesFragment_ViewBinding<T extends BrutoDevicesFragment> implements Unbinder {
  protected T target;

  public BrutoDevicesFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
