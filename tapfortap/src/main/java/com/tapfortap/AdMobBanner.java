/*
 * Adapts the SDK's Banner to AdMob's custom-event banner interface. The first request initializes
 * the SDK when a server parameter is given and creates one Banner with forced loading and no
 * automatic rollover. That Banner is sized to AdMob's AdSize in pixels. Banner callbacks are
 * forwarded to the latest CustomEventBannerListener, and destroy detaches and drops both.
 */
package com.tapfortap;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class AdMobBanner implements Banner.BannerListener, CustomEventBanner {
    private CustomEventBannerListener listener;
    private Banner banner;

    public void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label, String serverParameter,
                                AdSize adSize, MediationAdRequest request) {
        // The overload without extras passes null for them.
        requestBannerAd(listener, activity, label, serverParameter, adSize, request, null);
    }

    public void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label, String serverParameter,
                                AdSize adSize, MediationAdRequest request, Object extras) {
        // The banner is created, started by create, and sized on the first request only. Later
        // requests reuse it, reattach this adapter as listener and restart ads.
        if (banner == null) {
            // The server parameter is used as the key for TapForTap.initialize; when it is null,
            // initialization is skipped.
            if (serverParameter != null) {
                TapForTap.initialize(activity.getApplicationContext(), serverParameter);
            }
            banner = Banner.create(activity, this);
            banner.enableForceLoad();
            banner.disableAutoRollover();

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(adSize.getWidthInPixels(activity), 
                                                                             adSize.getHeightInPixels(activity));
            banner.setLayoutParams(layoutParams);
        } else {
            banner.setListener(this);
            banner.startShowingAds();
        }

        // Set last, so it replaces any listener from an earlier request.
        this.listener = listener;
    }

    public void bannerOnReceive(Banner banner) {
        listener.onReceivedAd(banner);
    }

    public void bannerOnFail(Banner banner, String reason, Throwable throwable) {
        // The reason and throwable are dropped because AdMob's callback takes no arguments.
        listener.onFailedToReceiveAd();
    }

    public void bannerOnTap(Banner banner) {
        listener.onClick();
    }

    public void destroy() {
        listener = null;
        // Detaching stops further Banner callbacks reaching this adapter; the next request then
        // builds a new Banner.
        banner.setListener(null);
        banner = null;
    }
}
