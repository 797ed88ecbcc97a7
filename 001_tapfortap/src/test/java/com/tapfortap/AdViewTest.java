package com.tapfortap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import java.util.Map;

import org.junit.Test;

/** The v1 API: check-in and the AdView strip. */
public class AdViewTest extends AdServerTestCase {
    private static final String APP_ID = "app-1";

    @Test
    public void checkInOnceAndRememberIt() throws Exception {
        TapForTap.checkIn(activity, null);
        TapForTap.checkIn(activity, APP_ID);
        waitFor(() -> activity.getSharedPreferences("tapfortap", Context.MODE_PRIVATE)
                .getBoolean("has-checked-in", false));

        String body = server.received("check-in").get(0);
        assertTrue(body.contains("app_id=" + APP_ID));
        assertTrue(body.contains("device%5Bmodel%5D="));

        TapForTap.checkIn(activity, APP_ID);
        shadowOf(activity.getMainLooper()).idle();
        Thread.sleep(200);
        assertEquals(1, server.received("check-in").size());
    }

    @Test
    public void loadAdsShowsOneButtonPerAdAndOpensThem() throws Exception {
        server.addAppId(APP_ID);
        server.refreshRate = 1;
        AdView adView = show(new AdView(activity));
        adView.setAppId(APP_ID);
        adView.loadAds();

        waitForEvent("didReceiveAd");
        assertEquals(2, adView.getChildCount());
        ImageView withUrl = (ImageView) adView.getChildAt(0);
        ImageView withoutUrl = (ImageView) adView.getChildAt(1);
        waitFor(() -> withUrl.getDrawable() != null && withoutUrl.getDrawable() != null);

        // After "refresh" seconds the strip loads again, until it is stopped.
        waitFor(() -> events.size() == 2);
        adView.stopLoadingAds();
        Thread.sleep(1500);
        assertEquals(2, server.received("ad/fill").size());

        Map<String, String> fill = fill(server.received("ad/fill").get(0));
        assertEquals(APP_ID, fill.get("app_id"));

        withUrl.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().startsWith("https://advertiser.example/v1-imp-"));

        // Without a url the tap goes through go/<impression id>, which redirects to the ad.
        ((ImageView) adView.getChildAt(1)).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        String destination = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(destination.startsWith("https://advertiser.example/v1-imp-"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutAnAppIdNothingIsRequested() {
        AdView adView = show(new AdView(activity));
        adView.loadAds();
        waitForEvent("didFailToReceiveAd:Cannot load ads without a Tap for Tap ID");
        assertTrue(server.paths().isEmpty());
    }

    @Test
    public void anInvalidAppIdFails() {
        AdView adView = show(new AdView(activity));
        adView.setAppId("unknown");
        adView.loadAds();
        waitForEvent("didFailToReceiveAd:invalid app id");
        assertNotNull(server.received("ad/fill").get(0));
    }

    private AdView show(AdView adView) {
        adView.setListener(new Recorder(events));
        return show(adView, 320, 50);
    }

    private static Map<String, String> fill(String body) {
        return URIUtils.decodeUrl(body);
    }
}
