package com.tapfortap;

/**
 * {@code DefaultInterstitialListener} is the default implementation that will be used
 * if no listener is specified when an {@code Interstitial} is created.
 */
public class DefaultInterstitialListener implements Interstitial.InterstitialListener {
    private static final String TAG = DefaultInterstitialListener.class.getName();
    /**
     * Shared instance used by create(Context).
     */
    static final Interstitial.InterstitialListener DEFAULT_LISTENER = new DefaultInterstitialListener();

    @Override
    public void interstitialOnReceive(Interstitial interstitial) {
        TapForTapLog.d(TAG, interstitial.hashCode() + ": interstitialOnReceive.");
    }

    @Override
    public void interstitialOnFail(Interstitial interstitial, String message, Throwable throwable) {
        TapForTapLog.d(TAG, interstitial.hashCode() + ": interstitialOnFail because: " + message, throwable);
    }

    @Override
    public void interstitialOnShow(Interstitial interstitial) {
        TapForTapLog.d(TAG, interstitial.hashCode() + ": interstitialOnShow.");
    }

    @Override
    public void interstitialOnTap(Interstitial interstitial) {
        TapForTapLog.d(TAG, interstitial.hashCode() + ": interstitialOnTap.");
    }

    @Override
    public void interstitialOnDismiss(Interstitial interstitial) {
        TapForTapLog.d(TAG, interstitial.hashCode() + ": interstitialOnDismiss.");
    }
}
