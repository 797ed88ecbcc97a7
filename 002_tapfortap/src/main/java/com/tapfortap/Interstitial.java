package com.tapfortap;

import android.app.Activity;
import android.content.Context;

/**
 * Wraps a FullScreenAd of the interstitial type. The constructor is private, so only create builds
 * instances, and fullScreenAd is never null once a caller holds one.
 */
public final class Interstitial {
    private FullScreenAd fullScreenAd;

    private static final String TAG = Interstitial.class.getName();
    private static final String INTERSTITIAL_PATH = "ad/interstitial";

    public interface InterstitialListener {
        void interstitialOnReceive(Interstitial interstitial);

        void interstitialOnFail(Interstitial interstitial, String msg, Throwable e);

        void interstitialOnShow(Interstitial interstitial);

        void interstitialOnTap(Interstitial interstitial);

        void interstitialOnDismiss(Interstitial interstitial);
    }

    private Interstitial() {
    }

    /**
     * Create and start loading an interstitial.<br />
     * Once loaded, it will call <code>interstitialOnReceive</code> on the listener specified.
     * If no interstitial is available, it will call <code>interstitialOnFail</code>
     * @return the generated interstitial
     */
    public static Interstitial create(Context context, final InterstitialListener interstitialListener) {
        // This logs at error level but does not reject the Activity. The anonymous response
        // listener below captures it for the lifetime of fullScreenAd.
        if (interstitialListener instanceof Activity) {
            TapForTapLog.e(TAG, "TapForTap suggests not using an Activity as a response listener as it may cause the Activity to leak. Please use an anonymous inner class or a regular class. Visit www.tapfortap.com/Documentation/Android for more details.");
        }
        // Final so every callback can pass this exact instance to interstitialListener.
        final Interstitial interstitial = new Interstitial();
        interstitial.fullScreenAd = FullScreenAd.create(
                context,
                INTERSTITIAL_PATH,
                FullScreenAd.FullScreenAdType.INTERSTITIAL.getType(),
                new FullScreenAd.ResponseListener(){
        
                    // No null check is made on interstitialListener, so a null listener throws on
                    // the first callback rather than during create.
                    @Override
                    public void fullScreenOnReceive() {
                        interstitialListener.interstitialOnReceive(interstitial);
                    }

                    @Override
                    public void fullScreenOnFail(String msg, Throwable e) {
                        interstitialListener.interstitialOnFail(interstitial, msg, e);
                    }

                    @Override
                    public void fullScreenOnShow() {
                        interstitialListener.interstitialOnShow(interstitial);
                    }

                    @Override
                    public void fullScreenOnTap() {
                        interstitialListener.interstitialOnTap(interstitial);
                    }

                    @Override
                    public void fullScreenOnDismiss() {
                        interstitialListener.interstitialOnDismiss(interstitial);
                    }
                }
        );

        // Order matters: load delegates to fullScreenAd, which must already be assigned. The
        // request is in flight before create returns.
        interstitial.load();
        return interstitial;
    }

    /**
     * create a new interstitial and request it use the default interstitial listener
     * @see #create
     * @return the generated interstitial
     */
    public static Interstitial create(Context context) {
        return Interstitial.create(context, DefaultInterstitialListener.DEFAULT_LISTENER);
    }

    /**
     * Show the interstitial.
     */
    public void show() {
        fullScreenAd.show();
    }

    /**
     * Show the interstitial and start loading the next one.
     */
    public void showAndLoad() {
        fullScreenAd.showAndLoadNext();
    }

    /**
     * @see #create
     */
    public void load() {
        fullScreenAd.load();
    }

    /**
     * @return true if the interstitial is loaded and ready to be shown
     */
    public boolean isReadyToShow() {
        return fullScreenAd.isReadyToShow();
    }
}
