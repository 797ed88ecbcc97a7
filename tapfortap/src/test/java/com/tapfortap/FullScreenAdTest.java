package com.tapfortap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Interstitials and app walls, shown in FullScreenAdActivity and driven by its page. */
public class FullScreenAdTest extends AdServerTestCase {

    @Test
    public void interstitialLoadsShowsAndReportsThePagesEvents() throws Exception {
        TapForTap.initialize(activity, API_KEY);
        Interstitial interstitial = Interstitial.create(activity, new Recorder(events));
        waitForEvent("interstitialOnReceive");
        // Ready means an ad has been received and a show can start the activity at once.
        assertTrue(interstitial.isReadyToShow());

        interstitial.show();
        FullScreenAdActivity shown = startShownActivity("interstitial");
        WebView page = webView(shown);
        String asset = new File(activity.getCacheDir(), "tft-interstitial").getAbsolutePath();
        assertEquals("file://" + asset, shadowOf(page).getLastLoadedUrl());
        assertTrue(new File(asset).isFile());
        // An alert of the page's script is answered, so the script goes on.
        boolean[] answered = {false};
        // The JsResult callback sets the flag when the client confirms the alert; an alert left
        // unanswered keeps the page's script waiting.
        shadowOf(page).getWebChromeClient().onJsAlert(page, asset, "hello", new JsResult(result -> answered[0] = true));
        assertTrue(answered[0]);

        // getData is answered by loading javascript:setData with the ad's JSON, the same ad that
        // came in the intent extra.
        navigate(shown, "tapfortap://getData");
        String setData = shadowOf(page).getLastLoadedUrl();
        assertTrue(setData.startsWith("javascript:setData("));
        // The impression id is read from the first entry of the ads array in the intent's JSON
        // extra.
        String impressionId = new JSONObject(shown.getIntent().getStringExtra(FullScreenAd.FULL_SCREEN_AD))
                .getJSONArray("ads").getJSONObject(0).getString("impression_id");
        assertTrue(setData.contains("\"impression_id\":\"" + impressionId + "\""));

        // logImpression fires the show event and sends that impression id to the server.
        navigate(shown, "tapfortap://logImpression");
        waitForEvent("interstitialOnShow");
        assertEquals(impressionId, waitForRequests("impression", 1).get(0).getJSONArray("impression_ids").getString(0));

        // The tap URL carries the impression id, the point and the percent-encoded destination,
        // which is decoded before it is opened.
        navigate(shown, "tapfortap://tap?tap_id=" + impressionId + "&x_coordinate=5&y_coordinate=6"
                + "&url=https%3A%2F%2Fadvertiser.example%2Fapp-1");
        waitForEvent("interstitialOnTap");
        assertEquals("5.0,6.0", waitForRequests("tap/" + impressionId, 1).get(0).getString("coordinates"));
        assertEquals("https://advertiser.example/app-1", shadowOf(shown).getNextStartedActivity().getDataString());
        assertNull(shadowOf(shown).getNextStartedActivity());

        // back reports the dismiss and asks the page to run dismiss(); the activity stays open
        // until the page navigates to dismiss.
        navigate(shown, "tapfortap://back");
        waitForEvent("interstitialOnDismiss");
        assertEquals("javascript:dismiss()", shadowOf(page).getLastLoadedUrl());
        navigate(shown, "tapfortap://dismiss");
        assertTrue(shown.isFinishing());
    }

    @Test
    public void showBeforeAnAdIsReadyShowsItOnArrivalAndShowAndLoadLoadsTheNext() throws Exception {
        checkIn();
        Interstitial interstitial = Interstitial.create(activity, new Recorder(events));
        // A show before an ad is ready is remembered, and the activity starts from the application
        // once the ad arrives.
        interstitial.show();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        FullScreenAdActivity shown = startShownActivity("interstitial");
        navigate(shown, "tapfortap://back");
        waitForEvent("interstitialOnDismiss");

        waitFor(interstitial::isReadyToShow);
        int requests = server.received("ad/interstitial").size();
        // showAndLoad shows the ready ad and requests the next one, so exactly one more
        // ad/interstitial request follows.
        interstitial.showAndLoad();
        startShownActivity("interstitial");
        waitForRequests("ad/interstitial", requests + 1);
        waitFor(interstitial::isReadyToShow);
    }

    @Test
    public void aShowWhileAnAdIsOnScreenWaitsForItsDismissAndAPageThatFailsCloses() throws Exception {
        checkIn();
        Interstitial interstitial = Interstitial.create(activity, new Recorder(events));
        waitFor(interstitial::isReadyToShow);
        // The next ad, which show() starts to fetch, fails while the first one is on screen.
        server.stop();
        interstitial.show();
        FullScreenAdActivity first = startShownActivity("interstitial");
        waitForEvent("interstitialOnFail:Failed to execute post request.");
        server.start();

        // This show is held: an ad becomes ready, but no activity starts while the first one is
        // still open.
        interstitial.show();
        waitFor(interstitial::isReadyToShow);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        navigate(first, "tapfortap://back");
        waitForEvent("interstitialOnDismiss");
        // Dismissing the first ad performs the held show.
        FullScreenAdActivity second = startShownActivity("interstitial");
        waitFor(interstitial::isReadyToShow);

        WebView page = webView(second);
        // A page load error is reported as the description, a colon and the failing URL, and it
        // closes the activity.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "no page", "file://missing");
        waitForEvent("interstitialOnFail:no page: file://missing");
        assertTrue(second.isFinishing());
        // The queued show was performed once, so this dismiss shows nothing more.
        waitFor(() -> Collections.frequency(events, "interstitialOnDismiss") == 2);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void aSecondAdsEventsReachTheListenerOnce() throws Exception {
        checkIn();
        Interstitial interstitial = Interstitial.create(activity, new Recorder(events));
        // Two rounds on one Interstitial: each show's events must be counted once, not once per ad
        // shown so far.
        for (int shows = 1; shows <= 2; shows++) {
            waitFor(interstitial::isReadyToShow);
            interstitial.show();
            FullScreenAdActivity shown = startShownActivity("interstitial");
            navigate(shown, "tapfortap://logImpression");
            navigate(shown, "tapfortap://back");
            waitForEvent("interstitialOnDismiss");
            // Idling lets any duplicate event be delivered before the count.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shows, Collections.frequency(events, "interstitialOnShow"));
            assertEquals(shows, Collections.frequency(events, "interstitialOnDismiss"));
        }
    }

    @Test
    public void appWallShowsItsPageWithEveryAd() throws Exception {
        checkIn();
        AppWall appWall = AppWall.create(activity, new Recorder(events));
        waitForEvent("appWallOnReceive");
        appWall.show();
        FullScreenAdActivity shown = startShownActivity("app-wall");
        // App wall pages are stored under tft-app-wall.
        assertTrue(shadowOf(webView(shown)).getLastLoadedUrl().endsWith("/tft-app-wall"));
        navigate(shown, "tapfortap://logImpression");
        waitForEvent("appWallOnShow");
        JSONObject impression = waitForRequests("impression", 1).get(0);
        // One impression request carries all three ad ids on the wall.
        assertEquals(3, impression.getJSONArray("impression_ids").length());
        navigate(shown, "tapfortap://back");
        waitForEvent("appWallOnDismiss");
        assertTrue(server.paths().contains("ad/app-wall"));
    }

    @Test
    public void olderInterstitialAdAndAppWallAdLoadAndShow() {
        checkIn();
        // The older classes load on creation and name their callbacks with an Ad suffix.
        InterstitialAd interstitialAd = InterstitialAd.createAndLoad(activity, new Recorder(events));
        waitForEvent("interstitialAdOnReceive");
        interstitialAd.show();
        FullScreenAdActivity shown = startShownActivity("interstitial");
        navigate(shown, "tapfortap://logImpression");
        navigate(shown, "tapfortap://back");
        waitForEvent("interstitialAdOnShow");
        waitForEvent("interstitialAdOnDismiss");

        AppWallAd appWallAd = AppWallAd.createAndLoad(activity, new Recorder(events));
        waitForEvent("appWallAdOnReceive");
        assertTrue(appWallAd.isReadyToShow());
        appWallAd.show();
        shown = startShownActivity("app-wall");
        navigate(shown, "tapfortap://logImpression");
        navigate(shown, "tapfortap://back");
        waitForEvent("appWallAdOnShow");
        waitForEvent("appWallAdOnDismiss");
    }

    @Test
    public void failuresReachTheListenerAndOtherAdsEventsAreIgnored() {
        checkIn();
        Interstitial interstitial = Interstitial.create(activity, new Recorder(events));
        waitFor(interstitial::isReadyToShow);
        interstitial.show();
        FullScreenAdActivity shown = startShownActivity("interstitial");

        // A broadcast with another impression id is dropped, so this ad records no show.
        Intent foreign = new Intent("FULL_SCREEN_AD_EVENT").setPackage(activity.getPackageName())
                .putExtra("impression_id", "another-ad").putExtra("event", "show");
        activity.sendBroadcast(foreign);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("interstitialOnShow"));

        // error reports the decoded message and closes the activity.
        navigate(shown, "tapfortap://error?message=broken%20page");
        waitForEvent("interstitialOnFail:broken page");
        assertTrue(shown.isFinishing());

        // An ad that cannot be read closes its activity at once.
        Intent unreadable = new Intent(activity, FullScreenAdActivity.class)
                .putExtra(FullScreenAd.FULL_SCREEN_AD_TYPE, "interstitial")
                .putExtra(FullScreenAd.FULL_SCREEN_AD, "{unreadable");
        // Malformed JSON in the extra finishes the activity during create.
        assertTrue(Robolectric.buildActivity(FullScreenAdActivity.class, unreadable).create().get().isFinishing());

        // A refused key makes the request fail before any ad is ready.
        server.reject(API_KEY);
        Interstitial.create(activity, new Recorder(events));
        waitForEvent("interstitialOnFail:Failed to request ad.");
    }
}
