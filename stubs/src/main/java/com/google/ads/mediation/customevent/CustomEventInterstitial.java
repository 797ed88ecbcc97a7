// Stand-in for the AdMob SDK, which the host app supplies: only what the adapters call.
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventInterstitial {
    void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity,
                               String label, String serverParameter, MediationAdRequest request,
                               Object extras);

    void showInterstitial();

    void destroy();
}
