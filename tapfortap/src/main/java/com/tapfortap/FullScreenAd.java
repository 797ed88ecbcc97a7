package com.tapfortap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.json.JSONException;

/**
 * Shows full screen ads that cover the whole screen. An ad is requested when
 * an app calls {@link #show()} or {@link #load()}; after {@link #show()} it is
 * presented as soon as it is received from the ad server.
 */
class FullScreenAd {

    private static final String TAG = FullScreenAd.class.getName();
    static final String FULL_SCREEN_AD_TYPE = "com.tapfortap.full_screen_ad_type";
    static final String FULL_SCREEN_AD = "com.tapfortap.full_screen_ad";

    private final ResponseListener responseListener;
    private final Context context;
    private final String path;
    private final String type;
    private final TapForTap.InitializationListener initializeResponseListener;
    private final BroadcastReceiver receiver;
    private final IntentFilter filter;
    /**
     * The ad on screen; its first impression id decides which activity broadcasts are handled.
     */
    private Ad ad;
    /**
     * The most recently received ad, waiting to become ad on the next show().
     */
    private Ad nextAd;
    /**
     * Set when a fetch succeeds and cleared when the ad is shown or a fetch fails.
     */
    private boolean readyToShow = false;
    /**
     * Set when show() finds no ready ad; onSuccess clears it and calls show() again.
     */
    private boolean showWhenReady = false;
    /**
     * True from show() until a dismiss or error event. While it is true, a show() only queues
     * another one, which the dismiss performs.
     */
    private boolean showing = false;
    /**
     * Stops getFullScreenAd() from starting a second request while one is in flight.
     */
    private boolean loading = false;

    static FullScreenAd create(Context context, String path, String type,
            FullScreenAd.ResponseListener responseListener) {
        return new FullScreenAd(context, path, type, responseListener);
    }

    private FullScreenAd(Context context,
                         String path,
                         String type,
                         FullScreenAd.ResponseListener responseListener) {
        this.responseListener = responseListener;
        // The application context outlives any activity, which is why the activity start below
        // needs FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        this.path = path;
        this.type = type;
        this.initializeResponseListener = getInitializeResponseListener();
        this.receiver = new FullScreenAdReceiver();
        this.filter = new IntentFilter();
        // Must match the action FullScreenAdActivity broadcasts with.
        filter.addAction("FULL_SCREEN_AD_EVENT");
    }

    /**
     * Shows an ad as soon as one is ready.
     * <p>
     * If an ad is ready and no other ad is showing, it is shown right away and the next ad
     * starts loading. Otherwise an ad is loaded and shown once it has been received.
     *
     * @see com.tapfortap.FullScreenAd.ResponseListener#fullScreenOnReceive()
     * @see com.tapfortap.FullScreenAd.ResponseListener#fullScreenOnShow()
     * @see com.tapfortap.FullScreenAd.ResponseListener#fullScreenOnFail(String, Throwable)
     */
    public void show() {
        TapForTapLog.d(TAG, "Starting to show a full screen ad.");

        if (readyToShow && !showing) {
            TapForTapLog.d(TAG, "Showing a full screen ad.");
            showing = true;
            readyToShow = false;
            // This show performs any that was queued.
            showWhenReady = false;
            // nextAd is promoted before load(), so the next fetch can replace nextAd without
            // touching the ad being shown.
            ad = nextAd;
            DeviceInfo.setOrientation();
            // readyToShow is already false here, so the initialization listener fetches a new ad
            // instead of re-announcing the old one.
            load();

            // Registered before the activity starts, so its "show" event is not missed. An earlier
            // show's registration is dropped first, so that each event arrives once.
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                TapForTapLog.v(TAG, "The receiver was not registered yet.");
            }
            context.registerReceiver(receiver, filter);

            Intent showFullScreenIntent = new Intent(context, FullScreenAdActivity.class);
            showFullScreenIntent.putExtra(FULL_SCREEN_AD_TYPE, type);
            showFullScreenIntent.putExtra(FULL_SCREEN_AD, ad.getAdAsString());
            showFullScreenIntent
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(showFullScreenIntent);

        } else {
            TapForTapLog.d(TAG, "No full screen ad ready to show, loading a new one.");

            if (showing) {
                TapForTapLog.w(TAG,
                    "You have called show before the previous ad was dismissed. This will cause a"
                    + " new ad to be shown as soon as it soon it is downloaded and the previous"
                    + " ad is dismissed. Use the InterstitialAd.ResponseListener to make sure you"
                    + " are showing ads when you intend to.");
            } else {
                TapForTapLog.w(TAG,
                    "You have called show before a new ad is ready. This will cause an ad to show"
                    + " as soon as it is downloaded. This may cause ads to show at an undesirable"
                    + " time if the user has poor network connectivity. Check isReadyToShow or use"
                    + " the InterstitialAd.ResponseListener to make sure you are showing ads when"
                    + " you intend to.");
            }
            showWhenReady = true;
            load();
        }
    }

    /**
     * Shows an ad and loads the next one; {@link #show()} already does both.
     */
    void showAndLoadNext() {
        show();
    }

    /**
     * Loads an ad so that it is ready to be shown at a pre-determined time. This method should be
     * called well in advance of showing an ad, which will give the ad time to load.
     * <p>
     * {@link FullScreenAd.ResponseListener#fullScreenOnReceive()} will be
     * called when an ad is ready to be shown, and
     * {@link FullScreenAd.ResponseListener#fullScreenOnFail(String, Throwable)} if it fails to load.
     */
    public void load() {
        // Every load goes through initialization, and the fetch itself starts from
        // initializeResponseListener.
        TapForTap.initialize(context, initializeResponseListener);
    }

    // Package Private Scope

    boolean isReadyToShow() {
        return readyToShow;
    }

    void getFullScreenAd() {
        TapForTapLog.d(TAG, "Getting a full screen ad.");
        if (loading) {
            TapForTapLog.d(TAG, "Already loading a full screen ad.");
            return;
        }

        loading = true;
        AdRequest.start(path, new AdRequest.ResponseListener() {

            public void onSuccess(Ad ad) {
                nextAd = ad;
                loading = false;
                readyToShow = true;
                postOnReceive();

                if (showWhenReady) {
                    showWhenReady = false;
                    show();
                }
            }

            public void onFailure(String message, Throwable throwable) {
                TapForTapLog.e(TAG, "Failed to get a full screen ad: " + message);
                loading = false;
                // The next show() or load() starts a fresh request. An ad on screen stays showing.
                readyToShow = false;
                postOnFail(message, throwable);
            }
        });
    }

    // Helper Methods

    /**
     * The response listener for {@code TapForTap.initialize} that kicks off getting an ad.
     */
    private TapForTap.InitializationListener getInitializeResponseListener() {
        return new TapForTap.InitializationListener() {

            public void onSuccess(boolean didInitialize) {
                // A load while an ad is already waiting only re-announces it and does not fetch
                // another.
                if (readyToShow) {
                    postOnReceive();
                } else {
                    getFullScreenAd();
                }
            }

            public void onFail(String message, Throwable e) {
                // The initialization message replaces the given one, but the throwable is still
                // passed on.
                postOnFail("Failed to initialize.", e);
            }
        };
    }

    private void postOnReceive() {
        Utils.postToMainLooper(new Runnable() {
            @Override
            public void run() {
                responseListener.fullScreenOnReceive();
            }
        });
    }

    private void postOnFail(final String message, final Throwable throwable) {
        Utils.postToMainLooper(new Runnable() {
            @Override
            public void run() {
                // A failed fetch leaves an ad on screen showing. An error event has already cleared
                // showing, so a show() from inside fullScreenOnFail() is not treated as
                // overlapping an ad on screen.
                responseListener.fullScreenOnFail(message, throwable);
            }
        });
    }

    private void postOnShow() {
        Utils.postToMainLooper(new Runnable() {
            @Override
            public void run() {
                responseListener.fullScreenOnShow();
            }
        });
    }

    private void postOnTap() {
        Utils.postToMainLooper(new Runnable() {
            @Override
            public void run() {
                responseListener.fullScreenOnTap();
            }
        });
    }

    private void postOnDismiss() {
        Utils.postToMainLooper(new Runnable() {
            @Override
            public void run() {
                // As with a failure, showing is cleared first so fullScreenOnDismiss() can call
                // show() directly.
                cleanUp();
                responseListener.fullScreenOnDismiss();
                // A show() called while the ad was on screen is performed now, once the next ad is
                // ready; otherwise the fetch performs it on arrival.
                if (showWhenReady && readyToShow) {
                    show();
                }
            }
        });
    }

    private void cleanUp() {
        showing = false;
    }

    /**
     * Receives the events of a full screen ad. Every callback is posted to the main looper.
     */
    interface ResponseListener {

        /**
         * Called when an ad has been fetched from the ad server and can be loaded for presentation.
         */
        void fullScreenOnReceive();

        /**
         * Called when an error occurs in the process of getting or rendering an ad.
         *
         * @param message a detailed message
         * @param e       additional information in the form of a throwable
         */
        void fullScreenOnFail(String message, Throwable e);

        /**
         * Called as soon as an ad is on the screen.
         */
        void fullScreenOnShow();

        /**
         * Called when the user taps an ad.
         */
        void fullScreenOnTap();

        /**
         * Called when the user closes an ad.
         */
        void fullScreenOnDismiss();
    }

    enum FullScreenAdType {

        APP_WALL("app-wall"),
        INTERSTITIAL("interstitial");

        private final String type;

        FullScreenAdType(String type) {
            this.type = type;
        }

        String getType() {
            return type;
        }
    }

    /**
     * Broadcast receiver that gets notified of events from the full screen ad activity and
     * forwards those of the current ad to the {@link #responseListener}.
     */
    private class FullScreenAdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String impressionId = bundle.getString("impression_id");

            try {
                // Events carrying any other impression id, such as those from an earlier ad's
                // activity, are ignored.
                if (impressionId.equals(ad.getFirstImpressionId())) {
                    String event = bundle.getString("event");
                    if (event.equals("show")) {
                        postOnShow();
                    } else if (event.equals("tap")) {
                        postOnTap();
                    } else if (event.equals("dismiss")) {
                        postOnDismiss();
                    } else if (event.equals("error")) {
                        // A render error clears showing, so a later show() is not queued behind an
                        // ad that never appeared.
                        loading = false;
                        showing = false;
                        String message = bundle.getString("message");
                        postOnFail(message, new Exception("Failed to render html."));
                    }
                }
            } catch (JSONException e) {
                postOnFail("Failed to parse json.", e);
            }
        }
    }
}
