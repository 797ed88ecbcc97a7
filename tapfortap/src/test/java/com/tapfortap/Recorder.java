/*
 * Implements the listener interface of every ad type here, plus the mediation custom-event
 * listeners, and appends one string per callback to a list that the test owns. Tests wait on and
 * count these strings. Each entry is therefore the callback's name, with a failure's message after
 * a colon, and the ad object and any Throwable are dropped. Several recorders can share one list,
 * and their events are then merged in the order they arrive.
 */
package com.tapfortap;

import android.view.View;

import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

import java.util.List;

/**
 * A listener of every kind that writes down what it hears: the callback's name, and a failure's
 * message after a colon.
 */
class Recorder implements Banner.BannerListener, BannerAd.BannerAdListener,
        Interstitial.InterstitialListener, InterstitialAd.InterstitialAdListener,
        AppWall.AppWallListener, AppWallAd.AppWallAdListener, AdView.AdViewListener,
        CustomEventBannerListener, CustomEventInterstitialListener {
    /**
     * Owned by the test; the recorder only appends to it and never clears it.
     */
    private final List<String> events;

    Recorder(List<String> events) {
        this.events = events;
    }

    public void bannerOnReceive(Banner banner) { events.add("bannerOnReceive"); }
    /**
     * Only the message is kept, so assertions compare against strings such as bannerOnFail:Failed
     * to request ad.
     */
    public void bannerOnFail(Banner banner, String message, Throwable t) { events.add("bannerOnFail:" + message); }
    public void bannerOnTap(Banner banner) { events.add("bannerOnTap"); }

    public void bannerAdOnReceive(BannerAd ad) { events.add("bannerAdOnReceive"); }
    public void bannerAdOnFail(BannerAd ad, String reason, Throwable e) { events.add("bannerAdOnFail:" + reason); }
    public void bannerAdOnTap(BannerAd ad) { events.add("bannerAdOnTap"); }

    public void interstitialOnReceive(Interstitial i) { events.add("interstitialOnReceive"); }
    public void interstitialOnFail(Interstitial i, String message, Throwable t) { events.add("interstitialOnFail:" + message); }
    public void interstitialOnShow(Interstitial i) { events.add("interstitialOnShow"); }
    public void interstitialOnTap(Interstitial i) { events.add("interstitialOnTap"); }
    public void interstitialOnDismiss(Interstitial i) { events.add("interstitialOnDismiss"); }

    public void interstitialAdOnReceive(InterstitialAd ad) { events.add("interstitialAdOnReceive"); }
    public void interstitialAdOnFail(InterstitialAd ad, String message, Throwable e) { events.add("interstitialAdOnFail:" + message); }
    public void interstitialAdOnShow(InterstitialAd ad) { events.add("interstitialAdOnShow"); }
    public void interstitialAdOnTap(InterstitialAd ad) { events.add("interstitialAdOnTap"); }
    public void interstitialAdOnDismiss(InterstitialAd ad) { events.add("interstitialAdOnDismiss"); }

    public void appWallOnReceive(AppWall a) { events.add("appWallOnReceive"); }
    public void appWallOnFail(AppWall a, String message, Throwable t) { events.add("appWallOnFail:" + message); }
    public void appWallOnTap(AppWall a) { events.add("appWallOnTap"); }
    public void appWallOnShow(AppWall a) { events.add("appWallOnShow"); }
    public void appWallOnDismiss(AppWall a) { events.add("appWallOnDismiss"); }

    public void appWallAdOnReceive(AppWallAd ad) { events.add("appWallAdOnReceive"); }
    public void appWallAdOnFail(AppWallAd ad, String reason, Throwable e) { events.add("appWallAdOnFail:" + reason); }
    public void appWallAdOnShow(AppWallAd ad) { events.add("appWallAdOnShow"); }
    public void appWallAdOnTap(AppWallAd ad) { events.add("appWallAdOnTap"); }
    public void appWallAdOnDismiss(AppWallAd ad) { events.add("appWallAdOnDismiss"); }

    /**
     * The v1 AdView callbacks; the error message follows the colon in the same way.
     */
    public void didReceiveAd() { events.add("didReceiveAd"); }
    public void didFailToReceiveAd(String errorMessage) { events.add("didFailToReceiveAd:" + errorMessage); }

    /**
     * The View overload gets its own suffix, so it can be told apart from the no-argument
     * onReceivedAd.
     */
    public void onReceivedAd(View view) { events.add("onReceivedAd(view)"); }
    public void onReceivedAd() { events.add("onReceivedAd"); }
    public void onFailedToReceiveAd() { events.add("onFailedToReceiveAd"); }
    /**
     * These callbacks carry no ad object, so an entry cannot tell which ad the event was for.
     */
    public void onClick() { events.add("onClick"); }
    public void onPresentScreen() { events.add("onPresentScreen"); }
    public void onDismissScreen() { events.add("onDismissScreen"); }
    public void onLeaveApplication() { events.add("onLeaveApplication"); }
}
