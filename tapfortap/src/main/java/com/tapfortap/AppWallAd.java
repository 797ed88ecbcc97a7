package com.tapfortap;

import android.app.Activity;
import android.content.Context;

/**
 * Thin public wrapper around a FullScreenAd of the app-wall type. Every method delegates to it.
 */
public final class AppWallAd {
    private static final String TAG = AppWallAd.class.getName();
    private static final String APP_WALL_PATH = "ad/app-wall";
    private FullScreenAd fullScreenAd;

    public interface AppWallAdListener {
        void appWallAdOnReceive(AppWallAd ad);

        void appWallAdOnFail(AppWallAd ad, String reason, Throwable e);

        void appWallAdOnShow(AppWallAd ad);

        void appWallAdOnTap(AppWallAd ad);

        void appWallAdOnDismiss(AppWallAd ad);
    }

    private AppWallAd() {
    }

    /**
     * Get an {@code AppWallAd} using the {@link AppWallAdListener} specified to get callbacks
     * when the {@code AppWallAd} receives, fails to receive, shows, is tapped, or is dismissed.
     * <p/>
     * <em>Note</em> TapForTap suggests using an anonymous inner class or an outer class, as
     * Activities holding a reference to AppWallAd may leak memory.
     *
     * @param applicationContext {@link Context} to use for initialization.
     * @param responseListener   {@link AppWallAdListener} to use for callbacks.
     * @return the newly created {@code AppWallAd}
     */
    public static AppWallAd createAndLoad(final Context applicationContext, final AppWallAdListener responseListener) {
        // Only a warning. An Activity listener is still accepted.
        if (responseListener instanceof Activity) {
            TapForTapLog.w(TAG, "TapForTap suggests not using an Activity as a response listener as it may cause the Activity to leak. Please use an anonymous inner class or a regular class. Visit www.sdk-docs.example/Documentation/Android for more details.");
        }

        final AppWallAd appWallAd = new AppWallAd();

        // Each FullScreenAd callback is forwarded with this wrapper as the ad argument, so the
        // listener can tell which AppWallAd fired.
        appWallAd.fullScreenAd = FullScreenAd.create(applicationContext, APP_WALL_PATH, FullScreenAd.FullScreenAdType.APP_WALL.getType(), new FullScreenAd.ResponseListener() {
            @Override
            public void fullScreenOnReceive() {
                responseListener.appWallAdOnReceive(appWallAd);
            }

            @Override
            public void fullScreenOnFail(String reason, Throwable e) {
                responseListener.appWallAdOnFail(appWallAd, reason, e);
            }

            @Override
            public void fullScreenOnShow() {
                responseListener.appWallAdOnShow(appWallAd);
            }

            @Override
            public void fullScreenOnTap() {
                responseListener.appWallAdOnTap(appWallAd);
            }

            @Override
            public void fullScreenOnDismiss() {
                responseListener.appWallAdOnDismiss(appWallAd);
            }
        });

        // Loading starts right away. Wait for appWallAdOnReceive, or check isReadyToShow, before
        // calling show.
        appWallAd.load();

        return appWallAd;
    }

    /**
     * Get an {@code AppWallAd} with default logging.
     *
     * @param applicationContext {@link Context} to use for initialization.
     * @return the newly created {@code AppWallAd}
     */
    public static AppWallAd createAndLoad(Context applicationContext) {
        // Uses the shared logging listener, so callbacks are only logged.
        return createAndLoad(applicationContext, DefaultAppWallAdListener.DEFAULT_RESPONSE_LISTENER);
    }

    /**
     * Show the {@code AppWallAd}.
     */
    public void show() {
        fullScreenAd.show();
    }

    /**
     * Load an {@code AppWallAd}.
     */
    public void load() {
        fullScreenAd.load();
    }

    /**
     * Returns if an {@code AppWallAd} is loaded and ready to be shown.
     * This should be used along with the {@link AppWallAdListener}.
     *
     * @return if an {@code AppWallAd} is loaded and ready to be shown.
     */
    public boolean isReadyToShow() {
        return fullScreenAd.isReadyToShow();
    }
}
