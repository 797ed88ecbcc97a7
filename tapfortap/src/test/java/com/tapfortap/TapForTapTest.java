/*
 * Tests TapForTap initialization against the ad server test harness: a keyed check-in carrying app
 * and device details, failure without a key, and a paused key disabling later ad requests. Each
 * test records listener callbacks into the shared events list and checks which requests the test
 * server received.
 */
package com.tapfortap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class TapForTapTest extends AdServerTestCase {

    /**
     * Turns each callback into a string in events, so tests can compare outcomes in order, such as
     * "success:false" or "fail:" plus the message.
     */
    private final TapForTap.InitializationListener listener = new TapForTap.InitializationListener() {
        public void onSuccess(boolean isConfigured) {
            events.add("success:" + isConfigured);
        }

        public void onFail(String message, Throwable throwable) {
            events.add("fail:" + message);
        }
    };

    @Test
    public void initializeChecksInWithTheKeyAndTheDevice() throws Exception {
        TapForTap.setYearOfBirth(1990);
        TapForTap.setGender(TapForTap.Gender.FEMALE);
        TapForTap.initialize(activity, API_KEY);

        // The listener form checks in using the key set by the previous call.
        TapForTap.initialize(activity, listener);
        waitFor(() -> events.size() == 1);
        assertTrue(events.get(0).startsWith("success:"));

        JSONObject checkIn = waitForRequests("check-in", 1).get(0);
        assertEquals(API_KEY, checkIn.getString("api_key"));
        assertEquals(activity.getPackageName(), checkIn.getString("bundle_id"));
        JSONObject device = checkIn.getJSONObject("device");
        assertEquals("Android", device.getString("system"));
        assertTrue(device.getString("resolution").matches("\\d+x\\d+"));
        assertEquals("1990", device.getString("year_of_birth"));
        // Gender FEMALE goes out as "f", and the year of birth as a string.
        assertEquals("f", device.getString("gender"));

        // Once checked in, this process does not check in again.
        int checkIns = server.received("check-in").size();
        TapForTap.initialize(activity, listener);
        // The repeat call reports at once, without waitFor, and passes false.
        assertEquals("success:false", events.get(1));
        assertEquals(checkIns, server.received("check-in").size());
    }

    @Test
    public void withoutAKeyInitializeFails() {
        TapForTap.initialize(activity, (String) null);
        TapForTap.initialize(activity, listener);
        assertEquals("fail:Cannot initialize without a Tap for Tap API key.", events.get(0));
        // An empty path list shows that no request of any kind reached the server.
        assertTrue(server.paths().isEmpty());
    }

    @Test
    public void aPausedKeyDisablesEveryLaterRequest() throws Exception {
        server.pause(API_KEY);
        TapForTap.initialize(activity, API_KEY);
        // Polls because the paused check-in turns on isDisabled only after the server answers.
        waitFor(TapForTap::isDisabled);

        Interstitial.create(activity, new Recorder(events));
        waitForEvent("interstitialOnFail:Tap for Tap is disabled.");
        // The interstitial fails on the client and never requests its ad endpoint.
        assertFalse(server.paths().contains("ad/interstitial"));
    }
}
