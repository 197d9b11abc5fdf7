/*
 * ButterKnife binding that finds the web view and progress bar in the inflated fragment view and
 * assigns them to the fragment's fields. unbind nulls those fields and its own target, so calling
 * it a second time throws IllegalStateException.
 */
package com.ixretra.gofree.track.ux.dashboard;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixretra.gofree.track.R;

public class DashboardFragment_ViewBinding<T extends DashboardFragment> implements Unbinder {
  protected T target;

  public DashboardFragment_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the layout or the view has another
    // type, and the field named in the message appears in that error.
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'mWebView'", WebView.class);
    target.mProgressView = Utils.findRequiredViewAsType(source, R.id.progBar, "field 'mProgressView'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
    target.mProgressView = null;
  }
}
