/*
 * Logs each interstitial callback at debug level with the ad's hashCode. This includes failures,
 * which DefaultBannerAdListener logs at error level instead.
 */
package com.tapfortap;

/**
 * {@code DefaultInterstitialAdAdListener} is the default implementation that will be used
 * if no listener is specified when a {@code InterstitialAd} is created.
 */
public class DefaultInterstitialAdAdListener implements InterstitialAd.InterstitialAdListener {
    private static final String TAG = DefaultInterstitialAdAdListener.class.getName();
    /**
     * Stateless, so this single shared instance can be handed to any number of ads.
     */
    static final InterstitialAd.InterstitialAdListener DEFAULT_RESPONSE_LISTENER = new DefaultInterstitialAdAdListener();

    @Override
    public void interstitialAdOnReceive(InterstitialAd ad) {
        TapForTapLog.d(TAG, ad.hashCode() + ": interstitialAdOnReceive.");
    }

    @Override
    public void interstitialAdOnFail(InterstitialAd ad, String reason, Throwable e) {
        // The reason is appended to the message, and the Throwable goes to the logger as a
        // separate argument.
        TapForTapLog.d(TAG, ad.hashCode() + ": interstitialOnFail because: " + reason, e);
    }

    @Override
    public void interstitialAdOnShow(InterstitialAd ad) {
        TapForTapLog.d(TAG, ad.hashCode() + ": interstitialAdOnShow.");
    }

    @Override
    public void interstitialAdOnTap(InterstitialAd ad) {
        TapForTapLog.d(TAG, ad.hashCode() + ": interstitialAdOnTap.");
    }

    @Override
    public void interstitialAdOnDismiss(InterstitialAd ad) {
        TapForTapLog.d(TAG, ad.hashCode() + ": interstitialAdOnDismiss.");
    }
}
