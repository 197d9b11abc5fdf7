/*
 * Checks the dashboard entry of the navigation screen. It opens the dashboard in the browser with
 * an ACTION_VIEW intent whose URL depends on the saved token and the known ESN, and coming back
 * restarts the screen through a launcher intent. known sets both values before a screen is opened.
 */
package com.ixretra.gofree.track.ux.dashboard;

import static com.ixretra.gofree.track.Phone.app;
import static com.ixretra.gofree.track.Phone.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.ux.AppComponent;
import com.ixretra.gofree.track.ux.TrackApp;
import com.ixretra.gofree.track.ux.nav.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private static final String HOME = "https://dashboard.example/Home/Index";

    /**
     * Builds and sets up NavigationActivity with the hasBeenConfigured extra, taps the dashboard
     * menu entry and pumps 50 ms so the work the tap starts can run.
     */
    private static ActivityController<NavigationActivity> openDashboard(boolean configured) {
        ActivityController<NavigationActivity> nav = Robolectric.buildActivity(NavigationActivity.class,
                new Intent().putExtra("hasBeenConfigured", configured)).setup();
        nav.get().findViewById(R.id.nav_dashboard).performClick();
        pump(50);
        return nav;
    }

    /**
     * Each call opens a fresh navigation screen and reads the intent it started, so one test can
     * compare the URLs for several settings.
     */
    private static String browserUrl(boolean configured) {
        Intent view = shadowOf(openDashboard(configured).get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    /** The ESN the checks screen found, and the saved sign-in token. */
    private static void known(String esn, String token) {
        AppComponent component = ((TrackApp) app()).getComponent();
        // A spare fragment is injected only to reach the device manager the component provides;
        // the ESN set there appears in URLs built by screens opened afterwards.
        DashboardFragment probe = new DashboardFragment();
        component.inject(probe);
        probe.deviceManager.getDeviceInfo().setEsn(esn);
        // A null token removes the TOKEN key rather than storing null; apply updates the in-memory
        // preferences at once, so the next screen sees the change.
        if (token == null) {
            component.getPreferences().edit().remove("TOKEN").apply();
        } else {
            component.getPreferences().edit().putString("TOKEN", token).apply();
        }
    }

    @Test
    public void opensTheDashboardInTheBrowserAndComingBackRestartsTheLauncher() {
        known(null, "T0K3N");
        ActivityController<NavigationActivity> nav = openDashboard(false);
        // While the browser is open, the screen shows its progress bar and hides its web view.
        assertEquals(View.VISIBLE, nav.get().findViewById(R.id.progBar).getVisibility());
        assertEquals(View.GONE, nav.get().findViewById(R.id.webview).getVisibility());
        // Clears the browser intent so that the next started activity read is the one caused by
        // coming back.
        shadowOf(nav.get()).clearNextStartedActivities();

        // Walks the lifecycle as when returning from the browser; the screen then restarts
        // NavigationActivity with CLEAR_TOP and hasBeenConfigured true, even though it was opened
        // with false.
        nav.pause().stop().restart().start().resume();
        Intent launcher = shadowOf(nav.get()).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(launcher.getBooleanExtra("hasBeenConfigured", false));
    }

    @Test
    public void theUrlCarriesTheTokenAndOnceConfiguredTheEsnButNeverTheEsnAlone() {
        known("4123456789", "T0K3N");
        // A token and an ESN with configured true give both parameters; configured false or no ESN
        // drops esn, and with no token the query goes entirely, so the ESN never appears alone.
        assertEquals(HOME + "?s=T0K3N&esn=4123456789", browserUrl(true));
        assertEquals(HOME + "?s=T0K3N", browserUrl(false));
        known(null, "T0K3N");
        assertEquals(HOME + "?s=T0K3N", browserUrl(true));
        known("4123456789", null);
        assertEquals(HOME, browserUrl(true));
        assertEquals(HOME, browserUrl(false));
    }
}
