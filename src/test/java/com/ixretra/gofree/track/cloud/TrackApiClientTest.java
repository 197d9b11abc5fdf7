/*
 * Runs the app's API client against a local test cloud that is started before each test and
 * stopped after it. Each asynchronous answer is collected in an Answer, and the test pumps the
 * main thread until the answer arrives. The tests cover storing and removing the sign-in token, a
 * rejected password, a refused photo extension, a refused token fetch, and server errors reaching
 * each kind of call.
 */
package com.ixretra.gofree.track.cloud;

import static com.ixretra.gofree.track.Phone.app;
import static com.ixretra.gofree.track.Phone.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixretra.gofree.track.cloud.api.ApiCallback;
import com.ixretra.gofree.track.cloud.api.SignInResponse;
import com.ixretra.gofree.track.host.TrackCloud;
import com.ixretra.gofree.track.ux.AppComponent;
import com.ixretra.gofree.track.ux.TrackApp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackApiClientTest {
    /**
     * The test server the client talks to; removing entries from its data map changes what it
     * answers.
     */
    private TrackCloud cloud;
    /**
     * The component the running application built, so the test uses the same client and
     * preferences as the app.
     */
    private AppComponent component;

    /** What a call answered: its result, or its error. */
    private static final class Answer implements ApiCallback, TokenFetchTask.Callback<Object> {
        /**
         * Volatile so that the test thread polling it in await sees writes made by callbacks
         * running on another thread.
         */
        volatile boolean done;
        /**
         * Names the callback that ran, "onResult" or "onError"; onFailure leaves it unset and
         * stores only its message.
         */
        String ran;
        Object result;
        Throwable error;
        String failure;

        @Override public <T> void onResult(T result) {
            this.result = result;
            ran = "onResult";
            done = true;
        }

        @Override public void onError(Throwable error) {
            this.error = error;
            ran = "onError";
            done = true;
        }

        /**
         * A successful token fetch goes through onResult, so it looks the same as an API result.
         */
        @Override public void onSuccess(Object result) {
            onResult(result);
        }

        @Override public void onFailure(String message) {
            failure = message;
            done = true;
        }

        /**
         * Runs the main thread until a callback sets done; pumpUntil gives up with an
         * AssertionError after about 20 seconds.
         */
        Answer await() {
            pumpUntil(() -> done);
            return this;
        }
    }

    @Before
    public void setUp() throws IOException {
        cloud = new TrackCloud().start();
        component = ((TrackApp) app()).getComponent();
    }

    @After
    public void tearDown() throws IOException {
        cloud.stop();
    }

    @Test
    public void signInSavesTheTokenAndSignOutRemovesIt() {
        Answer answer = new Answer();
        component.getApiClient().signIn("skipper@example.com", "harbour-light", answer);
        // The token is both returned in the sign-in response and saved under the TOKEN preference
        // key.
        assertEquals("c2tpcHBlci10b2tlbg", ((SignInResponse) answer.await().result).token);
        assertEquals("c2tpcHBlci10b2tlbg", component.getPreferences().getString("TOKEN", null));

        // signOut is called with a null callback, and the key must already be gone when it
        // returns, since the check follows with no pumping.
        component.getApiClient().signOut(null);
        assertFalse(component.getPreferences().contains("TOKEN"));
    }

    @Test
    public void wrongPasswordIsAnError() {
        Answer answer = new Answer();
        component.getApiClient().signIn("skipper@example.com", "wrong", answer);
        assertEquals("onError", answer.await().ran);
        assertFalse(component.getPreferences().contains("TOKEN"));
    }

    @Test
    public void unsuccessfulPhotoExtensionIsReportedAsUploadUnsuccessful() {
        Answer answer = new Answer();
        component.getApiClient().setPhotoExtension("skipper", "4000000000", "PNG", "1", new Date(), answer);
        assertEquals("UploadUnsuccessful", answer.await().error.getMessage());
    }

    @Test
    public void tokenFetchRefusedGivesTheServersMessage() {
        // Without its "upload" entry the cloud refuses the token fetch; the failure callback gets
        // the server's message, and no KEY preference is saved.
        cloud.data.remove("upload");
        Answer answer = new Answer();
        new TokenFetchTask(app(), component.getApiClient(), component.getPreferences(), answer).execute();
        assertEquals("Photo uploads are not available", answer.await().failure);
        assertFalse(component.getPreferences().contains("KEY"));
    }

    @Test
    public void errorStatusesReachTheCallers() throws IOException {
        // Stops the test cloud so that a MockWebServer can take its port, then queues as many 500
        // responses as there are calls below.
        cloud.stop();
        MockWebServer failing = new MockWebServer();
        for (int i = 0; i < 5; i++) {
            failing.enqueue(new MockResponse().setResponseCode(500));
        }
        failing.start(InetAddress.getByName("127.0.0.1"), TrackCloud.PORT);
        try {
            TrackApiClient client = component.getApiClient();
            Answer token = new Answer();
            new TokenFetchTask(app(), client, component.getPreferences(), token).execute();
            // The token fetch reports the status as "HTTP 500" through onFailure, while the other
            // client calls report it through onError.
            assertEquals("HTTP 500", token.await().failure);
            Answer details = new Answer();
            client.fetchDeviceDetails("4123456789", details);
            assertEquals("onError", details.await().ran);
            Answer photo = new Answer();
            client.uploadPhoto("skipper", "4123456789", "1", photo);
            assertEquals("onError", photo.await().ran);
            Answer pins = new Answer();
            client.fetchAccessPins("4123456789", pins);
            assertEquals("onError", pins.await().ran);
            Answer access = new Answer();
            client.requestDeviceAccess("4123456791", "1", access);
            assertEquals("onError", access.await().ran);
        } finally {
            // Runs even when an assertion fails, so the port is free for the next test's cloud.
            failing.shutdown();
        }
    }
}
