/*
 * Exercises the banner views, Banner and the older BannerAd, against the test server. Each view
 * holds two WebBannerAd children. It loads an ad into the hidden child, then brings that child on
 * screen and reports an impression. The main looper clock is advanced to trigger refresh and retry
 * timers, and sleeps let background requests arrive before they are counted. Taps go through the
 * view to a tap request and an ACTION_VIEW intent. Events reach the listener given at creation or
 * one set later, and null falls back to DefaultBannerListener.
 */
package com.tapfortap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class BannerTest extends AdServerTestCase {

    @Test
    public void bannerShowsRotatesAndOpensAds() throws Exception {
        server.refreshRate = 5;
        TapForTap.initialize(activity, API_KEY);
        // 640 by 100 pixels; the page's width below is derived from this in density-independent
        // units.
        Banner banner = show(Banner.create(activity, new Recorder(events)), 640, 100);
        // Child 1 is filled first and child 0 gets the next ad, so the two children alternate.
        WebBannerAd first = (WebBannerAd) banner.getChildAt(1);
        WebBannerAd second = (WebBannerAd) banner.getChildAt(0);

        // The ad's image is fetched into the disk cache, and the hidden child shows it.
        String page = finishPage(first);
        // Pulls the local path out of the src attribute; (?s) lets the match run across line
        // breaks in the page.
        String file = page.replaceFirst("(?s).*src=\"file://([^\"]*)\".*", "$1");
        assertTrue(new File(file).isFile());
        // The width is the view's 640 pixels divided by the screen density and rounded, for
        // example 320 at density 2.
        assertTrue(page.contains("width=\"" + Math.round(640 / activity.getResources().getDisplayMetrics().density) + "\""));
        waitForEvent("bannerOnReceive");
        // Once its page has finished, the loaded child is the one on screen.
        assertSame(first, banner.getCurrentView());
        waitForRequests("impression", 1);

        // After the ad's refresh rate the next ad goes to the other child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        finishPage(second);
        assertSame(second, banner.getCurrentView());
        // The second impression belongs to the ad now on screen, and the tap below is reported
        // under its id.
        String impressionId = waitForRequests("impression", 2).get(1).getJSONArray("impression_ids").getString(0);

        tap(banner, 10, 20);
        waitForEvent("bannerOnTap");
        JSONObject tap = waitForRequests("tap/" + impressionId, 1).get(0);
        // The tap point is sent as x,y floats.
        assertEquals("10.0,20.0", tap.getString("coordinates"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().startsWith("https://advertiser.example/"));
        // One tap starts exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void stoppedBannerRequestsNoMoreAndANullListenerFallsBackToTheDefault() throws Exception {
        server.refreshRate = 1;
        checkIn();
        Banner banner = show(Banner.create(activity, new Recorder(events)), 320, 50);
        waitForRequests("ad/banner", 1);
        // With null the banner uses DefaultBannerListener, which logs under its class name instead
        // of calling the Recorder.
        banner.setListener(null);
        banner.stopShowingAds();
        WebBannerAd first = (WebBannerAd) banner.getChildAt(1);
        // The first page finishes after the stop, yet no event reaches the list and no refresh is
        // scheduled.
        finishPage(first);
        // Three seconds at a one-second refresh would allow several more requests if the stop had
        // not held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(300);

        assertEquals(1, server.received("ad/banner").size());
        assertTrue(events.isEmpty());
        assertFalse(ShadowLog.getLogsForTag(DefaultBannerListener.class.getName()).isEmpty());
    }

    @Test
    public void aServerFailureReachesTheListenerAndIsTriedAgain() throws Exception {
        checkIn();
        // The server refuses this key, so every ad request fails with the message below.
        server.reject(API_KEY);
        show(Banner.create(activity, new Recorder(events)), 320, 50);
        waitForEvent("bannerOnFail:Failed to request ad.");
        // Within 30 simulated seconds the failed banner tries again, which makes the second
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitForRequests("ad/banner", 2);

        // BannerAd reports the same failure through its own callback name, and it too is tried
        // again once the clock moves 30 seconds.
        show(BannerAd.createAndShow(activity, new Recorder(events)), 320, 50);
        waitForEvent("bannerAdOnFail:Failed to request ad.");
        waitForRequests("ad/banner", 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitForRequests("ad/banner", 4);
    }

    @Test
    public void bannersStoppedBeforeCheckInAnswersRequestNothing() throws Exception {
        // The latch keeps the server's answers back, here the check-in answer, until both views
        // are stopped.
        server.held = new CountDownLatch(1);
        TapForTap.initialize(activity, API_KEY);
        Banner banner = Banner.create(activity, new Recorder(events));
        BannerAd bannerAd = BannerAd.createAndShow(activity, new Recorder(events));
        LinearLayout both = new LinearLayout(activity);
        both.setOrientation(LinearLayout.VERTICAL);
        both.addView(banner, 320, 50);
        both.addView(bannerAd, 320, 50);
        show(both, 320, 100);
        banner.stopShowingAds();
        bannerAd.stopShowingAds();

        // Releasing the check-in answer now must not start either banner.
        server.held.countDown();
        waitForRequests("check-in", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Neither stopped view requested a banner after check-in finished.
        assertEquals(0, server.received("ad/banner").size());
    }

    @Test
    public void bannersFromXmlShowAdsByThemselves() {
        TapForTap.initialize(activity, API_KEY);
        // An empty attribute set exercises the constructor that layout inflation uses, and loading
        // starts with no further call.
        Banner banner = show(new Banner(activity, Robolectric.buildAttributeSet().build()), 320, 50);
        waitForPage((WebBannerAd) banner.getChildAt(1));
        BannerAd bannerAd = show(new BannerAd(activity, Robolectric.buildAttributeSet().build()), 320, 50);
        waitForPage((WebBannerAd) bannerAd.getChildAt(1));
    }

    @Test
    public void bannerAdShowsAdsAndHandlesItsOwnTaps() throws Exception {
        checkIn();
        BannerAd bannerAd = show(BannerAd.createAndShow(activity, new Recorder(events)), 320, 50);
        WebBannerAd first = (WebBannerAd) bannerAd.getChildAt(1);
        finishPage(first);
        waitForEvent("bannerAdOnReceive");
        assertSame(first, bannerAd.getCurrentView());

        List<String> others = new java.util.ArrayList<String>();
        Recorder earlier = new Recorder(others);
        // A listener set after creation replaces the one given to createAndShow.
        bannerAd.setBannerAdListener(earlier);
        tap(first, 3, 4);
        waitFor(() -> others.contains("bannerAdOnTap"));
        // A tap request is sent for each tap, whichever listener hears it.
        waitForRequests("tap/", 1);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With null the default listener takes over, and the earlier one hears no more taps.
        bannerAd.setBannerAdListener(null);
        tap(first, 3, 4);
        waitForRequests("tap/", 2);
        // The earlier listener heard only the first tap.
        assertEquals(1, Collections.frequency(others, "bannerAdOnTap"));
    }

    @Test
    public void bannerAdWithAutoRolloverOffShowsOneAd() throws Exception {
        server.refreshRate = 1;
        // Holds the requests back until the view is on screen with auto-rollover off.
        CountDownLatch ready = holdSerialExecutor();
        TapForTap.initialize(activity, API_KEY);
        BannerAd bannerAd = BannerAd.createAndShow(activity, new Recorder(events));
        // Called before the view is shown and before any request is answered, so the first ad is
        // the only one.
        bannerAd.disbleAutoRollover();
        show(bannerAd, 320, 50);
        ready.countDown();

        WebBannerAd first = (WebBannerAd) bannerAd.getChildAt(1);
        finishPage(first);
        waitForEvent("bannerAdOnReceive");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(300);
        // With a one-second refresh and three seconds idled, a single request shows that no
        // rollover was scheduled.
        assertEquals(1, server.received("ad/banner").size());
    }
}
