package com.ixretra.gofree.track.ux.dashboard;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.a.b_2;

import com.ixretra.gofree.track.R;

/**
 * Assigns the bound views by id; the lookup helper is given a field description to use when a view
 * is missing.
 */
public class DashboardFragment_ViewBinding<T extends DashboardFragment> implements Unbinder {
  protected T target;

  public DashboardFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mWebView = b_2.a(source, R.id.webview, "field 'mWebView'", WebView.class);
    target.mProgressView = b_2.a(source, R.id.progBar, "field 'mProgressView'", ProgressBar.class);
  }
}
