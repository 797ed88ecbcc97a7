/*
 * Drives the v1 API against the test ad server. It covers a check-in that is sent once and then
 * remembered in shared preferences. It also covers the AdView strip, which fetches ad/fill, shows
 * one ImageView per ad and loads again every refreshRate seconds until stopLoadingAds. Each test
 * sets the server up first and attaches a Recorder to the shared events list. It then waits for
 * the events and the requests that the server records. Timing checks idle the main looper and then
 * sleep briefly, so background requests have time to land before they are counted.
 */
package com.tapfortap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

/** The v1 API: check-in and the AdView strip. */
public class AdViewTest extends AdServerTestCase {
    private static final String APP_ID = "app-1";

    @Test
    public void checkInOnceAndRememberIt() throws Exception {
        // Device info outside Latin-1, in a locale that writes a decimal comma, arrives as it is.
        ShadowBuild.setModel("Ωmega");
        Locale locale = Locale.getDefault();
        // GERMANY writes decimals with a comma, so the screenScale pattern below fails if the
        // value is formatted with the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            // Only one check-in reaches the server across all three calls, and it carries app-1,
            // so the call with a null id sends nothing.
            TapForTap.checkIn(activity, null);
            TapForTap.checkIn(activity, APP_ID);
            waitFor(() -> activity.getSharedPreferences("tapfortap", Context.MODE_PRIVATE)
                    .getBoolean("has-checked-in", false));
        } finally {
            // Restored in finally, so a failed wait cannot leave the German locale set for the
            // tests that follow.
            Locale.setDefault(locale);
        }

        String body = server.received("check-in").get(0);
        assertTrue(body.contains("app_id=" + APP_ID));
        // The model must come through the request encoding and URIUtils.decodeUrl unchanged, even
        // though Ω lies outside Latin-1.
        assertEquals("Ωmega", fill(body).get("device[model]"));
        assertTrue(fill(body).get("device[screenScale]").matches("\\d+\\.\\d\\d"));

        TapForTap.checkIn(activity, APP_ID);
        // Runs anything the third call posted, then gives a background request time to arrive
        // before the count is taken.
        shadowOf(activity.getMainLooper()).idle();
        Thread.sleep(200);
        assertEquals(1, server.received("check-in").size());
    }

    @Test
    public void loadAdsShowsOneButtonPerAdAndOpensThem() throws Exception {
        server.addAppId(APP_ID);
        // With a one-second refresh, the second fill, and with it a second didReceiveAd, follows
        // the first after about a second.
        server.refreshRate = 1;
        AdView adView = show(new AdView(activity));
        adView.setAppId(APP_ID);
        adView.loadAds();

        waitForEvent("didReceiveAd");
        // The server answers with two ads, one with a url and one without, and each becomes an
        // ImageView child in that order.
        assertEquals(2, adView.getChildCount());
        ImageView withUrl = (ImageView) adView.getChildAt(0);
        ImageView withoutUrl = (ImageView) adView.getChildAt(1);
        waitFor(() -> withUrl.getDrawable() != null && withoutUrl.getDrawable() != null);

        // After "refresh" seconds the strip loads again, until it is stopped.
        waitFor(() -> events.size() == 2);
        adView.stopLoadingAds();
        // 1.5 s is longer than the one-second refresh, so a third fill would have been counted if
        // stopping had not cancelled it.
        Thread.sleep(1500);
        assertEquals(2, server.received("ad/fill").size());

        Map<String, String> fill = fill(server.received("ad/fill").get(0));
        assertEquals(APP_ID, fill.get("app_id"));

        withUrl.performClick();
        // An ad with a url opens an ACTION_VIEW intent at once, with no request in between.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().startsWith("https://advertiser.example/v1-imp-"));

        // Without a url the tap goes through go/<impression id>, which redirects to the ad.
        ((ImageView) adView.getChildAt(1)).performClick();
        // The go/ request takes time, so the test waits for the started activity instead of
        // reading it at once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        String destination = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(destination.startsWith("https://advertiser.example/v1-imp-"));
        // Exactly one activity is started per tap.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRefreshWithFewerAdsReplacesTheButtonsWhileImagesAreOnTheirWay() throws Exception {
        server.addAppId(APP_ID);
        server.refreshRate = 1;
        // The latch holds back the first fill's image answers until it is counted down below.
        server.held = new CountDownLatch(1);
        AdView adView = show(new AdView(activity));
        adView.setAppId(APP_ID);
        adView.loadAds();
        waitForEvent("didReceiveAd");
        assertEquals(2, adView.getChildCount());

        // The next fill has no ads, and the first fill's images arrive after it.
        server.v1Ads = 0;
        waitFor(() -> events.size() == 2);
        adView.stopLoadingAds();
        // Stopping after the empty fill leaves no buttons.
        assertEquals(0, adView.getChildCount());
        server.held.countDown();
        Thread.sleep(500);
        shadowOf(activity.getMainLooper()).idle();
        // The late images find no button to draw into, so none is added back.
        assertEquals(0, adView.getChildCount());
    }

    @Test
    public void stopWhileAFillIsPendingEndsTheLoading() throws Exception {
        server.addAppId(APP_ID);
        server.refreshRate = 1;
        // Requests wait on this latch, so the fill is still pending when stopLoadingAds runs.
        CountDownLatch ready = holdSerialExecutor();
        AdView adView = show(new AdView(activity));
        adView.setAppId(APP_ID);
        adView.loadAds();
        Thread.sleep(500);
        shadowOf(activity.getMainLooper()).idle();
        adView.stopLoadingAds();
        // Releasing the latch lets the pending fill finish. It still reports didReceiveAd, but the
        // stop means no refresh follows.
        ready.countDown();

        // A refresh would load again 1 s after the fill, and then after 300 ms more.
        waitForEvent("didReceiveAd");
        Thread.sleep(1500);
        shadowOf(activity.getMainLooper()).idle();
        Thread.sleep(500);
        // Only the fill issued before the stop reached the server.
        assertEquals(1, server.received("ad/fill").size());
    }

    @Test
    public void withoutAnAppIdNothingIsRequested() {
        AdView adView = show(new AdView(activity));
        adView.loadAds();
        waitForEvent("didFailToReceiveAd:Cannot load ads without a Tap for Tap ID");
        // No path was requested at all, so the missing id is caught before any network call.
        assertTrue(server.paths().isEmpty());
    }

    @Test
    public void anInvalidAppIdFailsOnTheMainThread() {
        AdView adView = show(new AdView(activity));
        adView.setAppId("unknown");
        adView.setListener(new Recorder(events) {
            @Override
            public void didFailToReceiveAd(String errorMessage) {
                // Records only when called on the main looper, so the awaited event proves the
                // failure was delivered there.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    super.didFailToReceiveAd(errorMessage);
                }
            }
        });
        adView.loadAds();
        waitForEvent("didFailToReceiveAd:invalid app id");
        // The failure comes from the server's answer, since a fill request was sent for the
        // unknown id.
        assertNotNull(server.received("ad/fill").get(0));
    }

    private AdView show(AdView adView) {
        adView.setListener(new Recorder(events));
        // Lays the strip out at 320 by 50, the size every test here uses.
        return show(adView, 320, 50);
    }

    /**
     * Splits a form-encoded request body into its parameters for the assertions.
     */
    private static Map<String, String> fill(String body) {
        return URIUtils.decodeUrl(body);
    }
}
