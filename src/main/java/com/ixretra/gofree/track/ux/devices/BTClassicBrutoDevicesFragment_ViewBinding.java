/*
 * Puts the device list fragment's RecyclerView and progress spinner onto its fields from the
 * inflated layout. Binding fails at once if either id is missing or has another type, and unbind
 * clears both fields and the target.
 */
package com.ixretra.gofree.track.ux.devices;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixretra.gofree.track.R;

public class BTClassicBrutoDevicesFragment_ViewBinding<T extends BTClassicBrutoDevicesFragment> implements Unbinder {
  protected T target;

  public BTClassicBrutoDevicesFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mProgressIndicator = Utils.findRequiredViewAsType(source, R.id.progress_indicator, "field 'mProgressIndicator'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Unbinding twice throws, because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mProgressIndicator = null;
  }
}
