/*
 * One end-to-end Robolectric test of choosing a Wi-Fi network for a device. From the detail screen
 * it opens WifiActivity, checks the two networks and how a locked row reads, opens the info screen
 * from the arrow and the password screen from the row, sends the password, and waits for the
 * device to join. It then brings the detail screen back to the front and expects a new WIFI? query
 * whose answer shows the joined network. The TrackCloud is stopped in finally, so a failed
 * assertion still shuts it down.
 */
package com.ixretra.gofree.track.ux.wifi;

import static com.ixretra.gofree.track.Phone.follow;
import static com.ixretra.gofree.track.Phone.pumpUntil;
import static com.ixretra.gofree.track.Phone.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixretra.gofree.track.Phone;
import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoDeviceInfo;
import com.ixretra.gofree.track.host.TrackCloud;
import com.ixretra.gofree.track.host.TrackDevice;
import com.ixretra.gofree.track.ux.devices.BLEDeviceDetailActivity;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {

    @Test
    public void networkChosenOnTheWifiScreenIsJoinedAndReportedByTheDetailScreen() throws Exception {
        Phone.ready();
        TrackCloud cloud = new TrackCloud().start();
        try {
            TrackDevice track = new TrackDevice("00:11:22:33:44:01", "Track 1", "4123456789").advertise(true);
            track.networks.put("Boatyard", "anchor");
            // This name has a non-ASCII character, and it must come through unchanged in the list
            // row, the chosen info, the password form and the device's saved SSID.
            track.networks.put("Café du Port", "harbour-light");
            BLEDeviceDetailActivity detail = Phone.openDetail(track);

            Phone.tap(detail.findViewById(R.id.txt_wifi_name));
            WifiActivity wifi = (WifiActivity) follow(detail);
            RecyclerView list = wifi.findViewById(R.id.list);
            // The rows load asynchronously, so the test waits until both are present before
            // reading them.
            pumpUntil(() -> list.getAdapter().getItemCount() == 2);
            assertEquals(Arrays.asList("Boatyard", "Café du Port"), rows(list, R.id.text_wifi_name));

            View cafe = Phone.row(list, R.id.text_wifi_name, "Café du Port");
            // The three labels of the locked row, joined with single spaces, must read "Wi-Fi
            // locked >".
            assertEquals("Wi-Fi locked >", ((TextView) cafe.findViewById(R.id.txvWifi)).getText() + " "
                    + ((TextView) cafe.findViewById(R.id.txvLock)).getText() + " " + ((TextView) cafe.findViewById(R.id.txvArrow)).getText());
            cafe.findViewById(R.id.txvArrow).performClick();
            // The arrow starts an activity carrying a BrutoDeviceInfo under "WIFI_INFO"; taking
            // that intent clears it before the row tap below.
            BrutoDeviceInfo chosen = shadowOf(wifi).getNextStartedActivity().getParcelableExtra("WIFI_INFO");
            assertEquals("Café du Port", chosen.ssid);
            cafe.performClick();
            WifiPasswordActivity password = (WifiPasswordActivity) follow(wifi);
            assertEquals("Café du Port", ((EditText) password.findViewById(R.id.edit_wifi_ssid)).getText().toString());
            ((EditText) password.findViewById(R.id.edit_wifi_password)).setText("harbour-light");
            password.findViewById(R.id.button_wifi_send).performClick();
            // The password screen finishes as soon as send is tapped; the device joins later, so
            // the test pumps until it has.
            assertTrue(password.isFinishing());
            pumpUntil(() -> track.joined);
            assertEquals("Café du Port", track.savedSsid);

            // Remembers how many commands the device has heard, so the first command sent after
            // the detail screen returns can be picked out.
            int heard = track.received.size();
            // Restart, start and resume bring the detail screen back to the front, which should
            // query the device's Wi-Fi again.
            Phone.screen(detail).restart().start().resume();
            TextView status = detail.findViewById(R.id.txvWifiStatus);
            pumpUntil(() -> track.received.size() > heard && status.getText().toString().equals("connected"));
            assertEquals("WIFI?", track.received.get(heard));
            assertEquals("Café du Port  >>", ((TextView) detail.findViewById(R.id.txt_wifi_name)).getText().toString());
        } finally {
            cloud.stop();
        }
    }
}
