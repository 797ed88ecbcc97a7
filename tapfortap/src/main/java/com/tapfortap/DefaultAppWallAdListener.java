/*
 * Logs each app wall callback at debug level, prefixed with the ad's hashCode so that lines from
 * one ad can be told apart, and takes no other action.
 */
package com.tapfortap;

/**
 * {@code DefaultAppWallAdListener} is the default implementation that will be used
 * if no listener is specified when a {@code AppWallAd} is created.
 */
public class DefaultAppWallAdListener implements AppWallAd.AppWallAdListener {
    private static final String TAG = DefaultAppWallAdListener.class.getName();
    /**
     * Holds no state, so this one shared instance serves every AppWallAd created through
     * createAndLoad without a listener.
     */
    static final AppWallAd.AppWallAdListener DEFAULT_RESPONSE_LISTENER = new DefaultAppWallAdListener();

    @Override
    public void appWallAdOnReceive(AppWallAd ad) {
        TapForTapLog.d(TAG, ad.hashCode() + ": appWallAdOnReceive.");
    }

    @Override
    public void appWallAdOnFail(AppWallAd ad, String reason, Throwable e) {
        // The reason is appended to the message, and the Throwable goes to the logger as its own
        // argument.
        TapForTapLog.d(TAG, ad.hashCode() + ": appWallAdOnFail because: " + reason, e);
    }

    @Override
    public void appWallAdOnShow(AppWallAd ad) {
        TapForTapLog.d(TAG, ad.hashCode() + ": appWallAdOnShow.");
    }

    @Override
    public void appWallAdOnTap(AppWallAd ad) {
        TapForTapLog.d(TAG, ad.hashCode() + ": appWallAdOnTap.");
    }

    @Override
    public void appWallAdOnDismiss(AppWallAd ad) {
        TapForTapLog.d(TAG, ad.hashCode() + ": appWallAdOnDismiss.");
    }
}
