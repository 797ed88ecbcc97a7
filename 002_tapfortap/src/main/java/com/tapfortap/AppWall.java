package com.tapfortap;

import android.app.Activity;
import android.content.Context;

/**
 * Wraps a FullScreenAd of the app wall type. The constructor is private, so instances come only
 * from create, and fullScreenAd is always set before any public method runs.
 */
public final class AppWall {
    private FullScreenAd fullScreenAd;

    private static final String TAG = AppWall.class.getName();
    private static final String APP_WALL_PATH = "ad/app-wall";

    public interface AppWallListener {
        void appWallOnReceive(AppWall appWall);

        void appWallOnFail(AppWall appWall, String msg, Throwable e);

        void appWallOnShow(AppWall appWall);

        void appWallOnTap(AppWall appWall);

        void appWallOnDismiss(AppWall appWall);
    }

    private AppWall() {}

    /**
     * Create and start loading an app wall.<br />
     * Once loaded, it will call <code>appWallOnReceive</code> on the listener specified.
     * If no app wall is available, it will call <code>appWallOnFail</code>
     * @param context the context to use when loading the App Wall content
     * @param appWallListener the listener to which you want to notify
     * @return the generated app wall
     */
    public static AppWall create(Context context, final AppWallListener appWallListener) {
        // This only warns and the listener is still used. The response listener held by
        // fullScreenAd keeps it reachable for as long as the ad lives.
        if (appWallListener instanceof Activity) {
            TapForTapLog.w(TAG, "TapForTap suggests not using an Activity as a response listener as it may cause the Activity to leak. Please use an anonymous inner class or a regular class. Visit www.tapfortap.com/Documentation/Android for more details.");
        }
        // Final so the callbacks below can hand this same instance back to the caller's listener.
        final AppWall appWall = new AppWall();
        appWall.fullScreenAd = FullScreenAd.create(
                context,
                APP_WALL_PATH,
                FullScreenAd.FullScreenAdType.APP_WALL.getType(),
                new FullScreenAd.ResponseListener(){
                    // Each callback dereferences appWallListener, so a null listener fails only
                    // when the first event arrives, not here.
                    @Override
                    public void fullScreenOnReceive() {
                        appWallListener.appWallOnReceive(appWall);
                    }

                    @Override
                    public void fullScreenOnFail(String msg, Throwable e) {
                        appWallListener.appWallOnFail(appWall, msg, e);
                    }

                    @Override
                    public void fullScreenOnShow() {
                        appWallListener.appWallOnShow(appWall);
                    }

                    @Override
                    public void fullScreenOnTap() {
                        appWallListener.appWallOnTap(appWall);
                    }

                    @Override
                    public void fullScreenOnDismiss() {
                        appWallListener.appWallOnDismiss(appWall);
                    }
                }
        );

        // Must come after fullScreenAd is assigned, because load delegates to it. Loading starts
        // before the caller receives the instance.
        appWall.load();
        return appWall;
    }

    /**
     * create a new app wall and request it use the default app wall listener.
     * @see #create
     * @param context the context to use when loading the app wall content
     * @return the generated app wall
     */
    public static AppWall create(Context context) {
        return create(context, DefaultAppWallListener.DEFAULT_LISTENER);
    }

    /**
     * Show the app wall.
     */
    public void show() {
        fullScreenAd.show();
    }

    /**
     * Show the app wall and start loading the next one.
     */
    public void showAndLoad() {
        fullScreenAd.showAndLoadNext();
    }

    public void load() {
        fullScreenAd.load();
    }

    /**
     * @return true if the app wall is loaded and ready to be shown
     */
    public boolean isReadyToShow() {
        return fullScreenAd.isReadyToShow();
    }
}
