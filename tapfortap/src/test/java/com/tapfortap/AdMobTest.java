package com.tapfortap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The AdMob custom events, called as AdMob calls them. */
public class AdMobTest extends AdServerTestCase {

    @Test
    public void adMobBannerReportsAdsTapsAndFailures() throws Exception {
        AdMobBanner adapter = new AdMobBanner();
        adapter.requestBannerAd(new Recorder(events), activity, "label", API_KEY, new AdSize(320, 50),
                new MediationAdRequest(), null);
        Banner banner = banner(adapter);
        assertEquals(new AdSize(320, 50).getWidthInPixels(activity), banner.getLayoutParams().width);

        // The page loads while the banner is not on screen yet: AdMob adds it after onReceivedAd.
        WebBannerAd first = (WebBannerAd) banner.getChildAt(1);
        finishPage(first);
        waitForEvent("onReceivedAd(view)");
        show(banner, 320, 50);
        tap(banner, 1, 1);
        waitForEvent("onClick");
        // Made before check-in, the first request asks for one ad.
        assertEquals(1, server.received("ad/banner").size());

        // A second request reuses the banner; a failing one is reported.
        List<String> second = new ArrayList<String>();
        server.reject(API_KEY);
        adapter.requestBannerAd(new Recorder(second), activity, "label", API_KEY, new AdSize(320, 50),
                new MediationAdRequest(), null);
        assertSame(banner, banner(adapter));
        waitFor(() -> second.contains("onFailedToReceiveAd"));

        adapter.destroy();
        int heard = second.size();
        banner.startShowingAds();
        waitFor(() -> server.received("ad/banner").size() >= 3);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(heard, second.size());
    }

    @Test
    public void adMobInterstitialLoadsShowsAndReportsTheScreen() {
        AdMobInterstitial adapter = new AdMobInterstitial();
        adapter.requestInterstitialAd(new Recorder(events), activity, "label", API_KEY,
                new MediationAdRequest(), null);
        waitForEvent("onReceivedAd");

        adapter.showInterstitial();
        FullScreenAdActivity shown = startShownActivity("interstitial");
        navigate(shown, "tapfortap://logImpression");
        waitForEvent("onPresentScreen");
        navigate(shown, "tapfortap://tap?tap_id=x&url=https%3A%2F%2Fadvertiser.example%2F");
        waitForEvent("onLeaveApplication");
        navigate(shown, "tapfortap://back");
        waitForEvent("onDismissScreen");

        // Already loaded: the answer comes after a short delay, with no new request.
        List<String> again = new ArrayList<String>();
        waitFor(() -> events.lastIndexOf("onReceivedAd") > 0);
        int requests = server.received("ad/interstitial").size();
        adapter.requestInterstitialAd(new Recorder(again), activity, "label", API_KEY,
                new MediationAdRequest(), null);
        waitFor(() -> again.contains("onReceivedAd"));
        assertEquals(requests, server.received("ad/interstitial").size());

        server.reject(API_KEY);
        new AdMobInterstitial().requestInterstitialAd(new Recorder(again), activity, "label", API_KEY,
                new MediationAdRequest(), null);
        waitFor(() -> again.contains("onFailedToReceiveAd"));
        assertTrue(again.indexOf("onFailedToReceiveAd") > 0);
    }

    private static Banner banner(AdMobBanner adapter) throws Exception {
        Field banner = AdMobBanner.class.getDeclaredField("banner");
        banner.setAccessible(true);
        return (Banner) banner.get(adapter);
    }
}
