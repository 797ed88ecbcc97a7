/*
 * Adapts the SDK's Interstitial to AdMob's custom-event interstitial interface. The first request
 * initializes the SDK when a server parameter is given and creates one Interstitial on the
 * application context. Later requests reuse it, either reporting an already loaded ad or loading
 * again. Interstitial callbacks map onto AdMob's: receive to received, fail to failed, show to
 * present, dismiss to dismiss and tap to leave application.
 */
package com.tapfortap;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

import java.util.Timer;
import java.util.TimerTask;

public class AdMobInterstitial implements Interstitial.InterstitialListener, CustomEventInterstitial {
    private CustomEventInterstitialListener listener;
    private Interstitial interstitial;

    public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label, String serverParameter,
                                      MediationAdRequest request, Object extras) {
        // Set before loading, so callbacks from this load reach the new listener.
        this.listener = listener;

        if (interstitial == null) {
            if (serverParameter != null) {
                TapForTap.initialize(activity.getApplicationContext(), serverParameter);
            }
            interstitial = Interstitial.create(activity.getApplicationContext(), this);
        }
        // Already loaded: report it as received after a short delay instead of loading again.
        if (interstitial.isReadyToShow()) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, 500 ms after scheduling; the thread then ends.
                    timer.cancel();
                    // Called on the Timer thread, not the UI thread; the argument is unused by
                    // interstitialOnReceive.
                    interstitialOnReceive(interstitial);
                }
            }, 500);
        } else {
            // The outcome arrives later through interstitialOnReceive or interstitialOnFail.
            interstitial.load();
        }
    }

    public void showInterstitial() {
        // Requires an earlier requestInterstitialAd and no destroy since, or interstitial is null.
        interstitial.show();
    }

    public void destroy() {
        // The listener is kept; the next request creates a fresh Interstitial.
        interstitial = null;
    }

    public void interstitialOnReceive(Interstitial interstitial) {
        listener.onReceivedAd();
    }

    public void interstitialOnFail(Interstitial interstitial, String reason, Throwable throwable) {
        // The reason and throwable are dropped because AdMob's callback takes no arguments.
        listener.onFailedToReceiveAd();
    }

    public void interstitialOnDismiss(Interstitial interstitial) {
        listener.onDismissScreen();
    }

    public void interstitialOnShow(Interstitial interstitial) {
        listener.onPresentScreen();
    }

    public void interstitialOnTap(Interstitial interstitial) {
        listener.onLeaveApplication();
    }
}
