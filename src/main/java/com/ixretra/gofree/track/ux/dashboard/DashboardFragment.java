/*
 * Shows a spinner over a web view when started, then either opens the dashboard URL in another app
 * or, on a start after a pause, sends the user back to NavigationActivity. onCreateView binds the
 * views and injects `preferences` and `deviceManager`. Each onStart re-reads `hasBeenConfigured`
 * from the arguments Bundle, and that flag decides whether the ESN from `deviceManager` joins the
 * saved token in the URL. The `wasPaused` flag is set by onPause and cleared after the relaunch,
 * so starts alternate between opening the browser and going back to navigation.
 */
package com.ixretra.gofree.track.ux.dashboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.bluetooth.bruto.BluetoothConnectionManager;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoDeviceInfo;
import com.ixretra.gofree.track.ux.TrackApp;
import com.ixretra.gofree.track.ux.nav.NavigationActivity;

public class DashboardFragment extends Fragment {
    private static final String TAG = DashboardFragment.class.getSimpleName();

    SharedPreferences preferences;

    BluetoothConnectionManager deviceManager;

    @BindView(R.id.progBar)
    ProgressBar mProgressView;

    @BindView(R.id.webview)
    WebView mWebView;

    private boolean hasBeenConfigured = false;
    private boolean wasPaused = false;

    /**
     * Sets no arguments, yet loadArguments reads getArguments() without a check, so the caller
     * must attach a Bundle with setArguments before the fragment starts.
     */
    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }


    /**
     * Binds the views first, then fills the injected fields through the application's component;
     * the fragment must already be attached, because getActivity() is dereferenced.
     */
    private void injectViews(View view){
        ButterKnife.bind(this, view);
        TrackApp app = ((TrackApp) this.getActivity().getApplication());
        app.getComponent().inject(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showLoading(final boolean loading){

        // showLoading can be reached while the fragment is detached; getResources() and the view
        // animations need an attached fragment, so the method returns early.
        if (getActivity() == null){
            return ;
        }
        if (!isAdded()) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            int inAnimDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
            // Visibility is set at once and set again in onAnimationEnd, so the final state holds
            // once the alpha fade has run.
            mWebView.setVisibility(loading ? View.GONE : View.VISIBLE);

            mWebView.animate().setDuration(inAnimDuration).alpha(
                    loading ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mWebView.setVisibility(loading ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(loading ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(inAnimDuration).alpha(
                    loading ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(loading ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Below API 13 the views swap with no fade.
            mProgressView.setVisibility(loading ? View.VISIBLE : View.GONE);
            mWebView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }

    }
    private void loadArguments() {
        Bundle b = getArguments();
        // A missing key reads as false, so the URL leaves out the ESN.
        hasBeenConfigured = b.getBoolean("hasBeenConfigured");
    }
    /**
     * Hands the URL to any app that handles ACTION_VIEW for it, usually a browser; this fragment
     * then pauses.
     */
    private void openInBrowser(){
        // Create the url string
        String url = hasBeenConfigured ? buildUrlWithDeviceId() : buildUrl();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }
    /**
     * The token from preferences becomes `s` and the device ESN becomes `esn`. For example, token
     * "abc" and ESN "123" give "...Index?s=abc&esn=123", and token "abc" with a null ESN gives
     * "...Index?s=abc". With an empty token the bare URL is returned even when an ESN is known.
     */
    private String buildUrlWithDeviceId() {
        String baseUrl = "https://dashboard.example/Home/Index";
        String esn = null;

        String token = preferences.getString("TOKEN", "");
        BrutoDeviceInfo deviceInfo = deviceManager.getDeviceInfo();
        esn = deviceInfo.getEsn();


        if (!token.isEmpty() && esn != null) {
            baseUrl =  baseUrl + "?s=" +  token + "&esn=" + esn;
        } else if (!token.isEmpty()) {
            baseUrl =  baseUrl + "?s=" +  token;
        }

        return baseUrl;
    }
    /**
     * Same URL as buildUrlWithDeviceId but without the ESN; the token is appended only when it is
     * not empty.
     */
    private String buildUrl() {
        String baseUrl = "https://dashboard.example/Home/Index";

        String token = preferences.getString("TOKEN", "");

        if (!token.isEmpty()) {
            baseUrl = baseUrl + "?s=" + token;
        }
        return baseUrl;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.activity_web_view, container, false);
        injectViews(v);
        return v;
    }

    @Override
    public void onPause() {
        super .onPause();
        // Marks that the fragment went to the background (for instance behind the browser it
        // opened), so the next onStart returns to navigation instead of reopening the URL.
        wasPaused = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Retrieve the arguments that were passed by the activity
        loadArguments();

        // Setup the UX
        showLoading(true);
        // On the first start the URL opens. On a start after a pause, NavigationActivity is
        // brought up with CLEAR_TOP, which removes activities above it, and hasBeenConfigured set
        // to true. The flag is then reset, so the next start opens the browser again.
        if (!wasPaused) {
            openInBrowser();
        } else {
            Intent intent = new Intent(getContext(), NavigationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("hasBeenConfigured", true);
            startActivity(intent);
            wasPaused = false;
        }
    }
}
