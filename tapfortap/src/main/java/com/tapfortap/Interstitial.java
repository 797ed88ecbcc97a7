/*
 * Wraps a FullScreenAd set up with the interstitial path and type, and turns its callbacks into
 * InterstitialListener events. The only way to get an instance is create, which builds the
 * FullScreenAd, wires a ResponseListener that reposts every callback to the main looper with this
 * Interstitial as argument, and starts loading at once. The public methods only delegate to the
 * shared fullScreenAd, so they rely on create having assigned it first.
 */
package com.tapfortap;

import android.app.Activity;
import android.content.Context;

public final class Interstitial {

    private static final String TAG = Interstitial.class.getName();
    /**
     * Request path handed to FullScreenAd.create; together with the INTERSTITIAL type it selects
     * what kind of ad is fetched.
     */
    private static final String INTERSTITIAL_PATH = "ad/interstitial";

    /**
     * Assigned once inside create, before load runs; every public method dereferences it.
     */
    private FullScreenAd fullScreenAd;

    /**
     * A listener interface to receive notifications if an ad is
     * received and when and why it is dismissed.
     */
    public interface InterstitialListener {
        /**
         * A callback that is called when an ad is received and ready to be displayed.
         *
         * @param interstitial the Interstitial object that received the ad.
         */
        void interstitialOnReceive(Interstitial interstitial);

        /**
         * A callback that is called when a failure is encountered.
         *
         * @param interstitial the Interstitial object that failed to receive an ad.
         * @param message is a short description of the failure.
         * @param throwable that caused the failure, or null.
         */
        void interstitialOnFail(Interstitial interstitial, String message, Throwable throwable);

        /**
         * A callback that is called when the ad is displayed.
         *
         * @param interstitial the Interstitial object that is displaying the ad.
         */
        void interstitialOnShow(Interstitial interstitial);

        /**
         * A callback that is called when the ad is tapped.
         *
         * @param interstitial the Interstitial object that is displaying the ad.
         */
        void interstitialOnTap(Interstitial interstitial);

        /**
         * A callback that is called when the ad is dismissed.
         *
         * @param interstitial the Interstitial object that is displaying the ad.
         */
        void interstitialOnDismiss(Interstitial interstitial);
    }

    /**
     * Private so instances only come from create, which guarantees fullScreenAd is set.
     */
    private Interstitial() {}

    /**
     * Create a default interstitial object.
     *
     * @param context of the activity or application.
     */
    public static Interstitial create(Context context) {
        // Delegates to the two-argument overload with a shared default listener, so loading still
        // starts even when the caller supplies no listener.
        return create(context, DefaultInterstitialListener.DEFAULT_LISTENER);
    }

    /**
     * Create an interstitial object with a response listener.
     *
     * @param context of the activity or application.
     * @param interstitialListener to receive the ad events.
     */
    public static Interstitial create(Context context, final InterstitialListener interstitialListener) {
        // Only logs a warning; creation continues with the Activity as listener.
        if (interstitialListener instanceof Activity) {
            TapForTapLog.e(TAG, "Tap for Tap suggests not using an Activity as a response listener " +
                "as it may cause the Activity to leak. Please use an anonymous inner class or a regular" +
                " class. Visit tapfortap.com/doc/android for more details.");
        }

        // Held in a final local so the anonymous callbacks below can capture it and pass this same
        // instance back to the listener.
        final Interstitial interstitial = new Interstitial();

        // Must be assigned before the load call further down, since load dereferences this field.
        interstitial.fullScreenAd = FullScreenAd.create(
            context,
            INTERSTITIAL_PATH,
            FullScreenAd.FullScreenAdType.INTERSTITIAL.getType(),
            new FullScreenAd.ResponseListener() {
                @Override
                public void fullScreenOnReceive() {
                    // Each callback reposts to the main looper, so listener methods run there
                    // whatever thread FullScreenAd reports from, and they run later rather than
                    // inside this call.
                    Utils.postToMainLooper(new Runnable() {
                        @Override
                        public void run() { interstitialListener.interstitialOnReceive(interstitial); }
                    });
                }

                @Override
                public void fullScreenOnFail(final String message, final Throwable throwable) {
                    // message and throwable are final so the Runnable can capture them; throwable
                    // may be null per the listener contract.
                    Utils.postToMainLooper(new Runnable() {
                        @Override
                        public void run() { interstitialListener.interstitialOnFail(interstitial, message, throwable); }
                    });
                }

                @Override
                public void fullScreenOnShow() {
                    Utils.postToMainLooper(new Runnable() {
                        @Override
                        public void run() { interstitialListener.interstitialOnShow(interstitial); }
                    });
                }

                @Override
                public void fullScreenOnTap() {
                    Utils.postToMainLooper(new Runnable() {
                        @Override
                        public void run() { interstitialListener.interstitialOnTap(interstitial); }
                    });
                }

                @Override
                public void fullScreenOnDismiss() {
                    Utils.postToMainLooper(new Runnable() {
                        @Override
                        public void run() { interstitialListener.interstitialOnDismiss(interstitial); }
                    });
                }
            }
        );
        // Loading starts immediately, so callers need not call load; interstitialOnReceive or
        // interstitialOnFail arrives later through the main looper.
        interstitial.load();

        return interstitial;
    }

    /**
     * Display an ad to the user in the context.
     */
    public void show() {
        // Delegates directly; whether anything is shown depends on FullScreenAd, so check
        // isReadyToShow first.
        fullScreenAd.show();
    }

    /**
     * Display an ad to the user while in the background load the next ad.
     */
    public void showAndLoad() {
        // Delegates to showAndLoadNext, which shows the current ad and starts fetching the next
        // one without a separate load call.
        fullScreenAd.showAndLoadNext();
    }

    /**
     * Load a new ad.
     */
    public void load() {
        // Same call create makes at the end; use it to fetch again after a failure or dismissal.
        fullScreenAd.load();
    }

    /**
     * @return true if an ad is ready to be displayed, false otherwise.
     */
    public boolean isReadyToShow() {
        return fullScreenAd.isReadyToShow();
    }
}
