/*
 * Keeps one shared app wall ad loaded ahead of time so it can be shown at once. The static methods
 * work on a single instance created by the first prepare. load sends an "ad/app-wall" request,
 * guarded by the loading flag, and stores the decoded ad. show displays the stored ad and starts
 * loading the next one right away. When no ad is stored yet, show sets showImmediately so the
 * response displays the ad as soon as it arrives.
 */
package com.tapfortap;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

/**
 * Manages requests to display the Tap for Tap proprietary app wall.
 */
public class AppWall {
    private static final String TAG = "com.tapfortap.AppWall";

    /**
     * Created by the first prepare; later prepare calls keep its activity and listener unchanged.
     */
    private static AppWall instance;

    private AppWallListener listener;

    private Activity activity;

    /**
     * True while a request is outstanding; load returns early instead of sending a second one.
     */
    private boolean loading;
    /**
     * Set when show runs before an ad exists, and cleared by the response that then shows it.
     */
    private boolean showImmediately;
    /**
     * When set, the next prepare discards the stored ad and reloads.
     */
    private boolean stale;

    private Ad ad;

    /**
     * Prepares the app wall in the background.
     *
     * <p>Automatically reloads when the existing app wall is stale.
     *
     * @param activity the calling activity
     */
    public static void prepare(Activity activity) {
        prepare(activity, null);
    }

    /**
     * Prepares the app wall in the background, and registers a listener for event callbacks.
     *
     * <p>Automatically reloads when the existing app wall is stale.
     *
     * @param activity the calling activity
     * @param listener handles app wall event callbacks
     */
    public static void prepare(Activity activity, AppWallListener listener) {
        // The listener passed in only takes effect when the instance is created here.
        if (instance == null) {
            instance = new AppWall(activity, listener);
        }
        else if (instance.stale) {
            instance.reload();
        }
    }

    /**
     * Indicates whether the app wall is ready for display.
     *
     * <p>If the app wall is loading or has yet to prepare (using {@link #prepare(Activity)}),
     * this method returns {@code false}.
     *
     * @return {@code true} if an app wall is available, otherwise {@code false}
     */
    public static boolean isPrepared() {
        return instance != null && instance.isReady();
    }

    /**
     * Prepares (if necessary) and displays an app wall.
     *
     * @param activity the calling activity
     */
    public static void show(Activity activity) {
        prepare(activity);
        // The latest caller's activity is used for display and for later requests, even when the
        // instance was prepared from another one.
        instance.activity = activity;
        instance.show();
    }

    /**
     * Provides a way to register a listener for event callbacks when
     * AppWall was initialized without one, using
     * {@link #prepare(Activity)} instead of
     * {@link #prepare(Activity, AppWallListener)}.
     *
     * @param listener handles app wall event callbacks
     */
    public static void setListener(AppWallListener listener) {
        if (instance != null) {
            instance.listener = listener;
        }
        else {
            Log.d(TAG, "ERROR: cannot set a listener before calling AppWall.prepare(Activity)");
        }
    }

    /**
     * Returns an {@link com.tapfortap.AppWall.AppWallListener} that receives
     * event callbacks.
     *
     * @return associated listener
     */
    public static AppWallListener getListener() {
        return (instance != null) ? instance.listener : null;
    }

    /**
     * Called by AppWallHelper when the app wall is dismissed with the back button.
     */
    static void onBackPressed() {
        // Requires prepare to have created the instance.
        if (instance.listener != null) {
            instance.listener.onDismiss();
        }
    }

    /**
     * Creates the {@code AppWall} instance for the given Activity.
     *
     * <p>This class is designed as a Singleton.
     * For normal usage, use the static methods, such as {@link #prepare(Activity)} and {@link #show(Activity)}.
     *
     * @param activity the calling activity
     * @param listener handles app wall event callbacks
     */
    public AppWall(Activity activity, AppWallListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Loading starts as soon as the object is built.
        this.load();
    }

    public AppWall(Activity activity) {
        this(activity, null);
    }

    /**
     * Indicates whether the app wall is ready for display.
     *
     * <p>If the app wall is loading or has yet to prepare (using {@link #prepare(Activity)}),
     * this method returns {@code false}.
     *
     * @return {@code true} if an app wall is available, otherwise {@code false}
     */
    public boolean isReady() {
        return this.ad != null;
    }

    public void show() {
        // If a load is already under way, load returns early and the pending response shows the
        // wall.
        if (this.ad == null) {
            this.showImmediately = true;
            this.load();
            return;
        }
        TapForTap.showAppWall(this.activity, this.ad.json);
        // Reloads right after showing, so the same ad is not shown twice and the next show has a
        // fresh one.
        this.reload();
    }

    void reload() {
        this.ad = null;
        this.stale = false;
        this.load();
    }

    void load() {
        String apiKey = TapForTap.getApiKey();
        if (apiKey == null) {
            Log.e(TAG, "Cannot load the app wall without a Tap for Tap API key. Call TapForTap.initialize() first.");
            return;
        }
        if (this.loading) {
            return;
        }
        this.loading = true;
        final Request request = new Request("ad/app-wall", new RequestListener() {
            @Override
            public void onResult(String result, Map<String, String> requestTimes) {
                requestTimes.put("name", "app-wall");
                Utils.addRequestTimes(requestTimes);
                AppWall.this.loading = false;
                // The whole response body is one encoded line.
                Map<String, String> decoded = Utils.decodeLine(result);
                AppWall.this.ad = new Ad(decoded);
                AppWall.this.stale = false;
                // Serves a show call that arrived before the ad did.
                if (AppWall.this.showImmediately) {
                    AppWall.this.showImmediately = false;
                    AppWall.this.show();
                }
            }

            @Override
            public void onFail(String reason) {
                Log.e(TAG, "Failed to show app wall: " + reason);
                // No retry is scheduled here, and a pending showImmediately stays set, so the next
                // successful load shows the wall.
                AppWall.this.loading = false;
            }
        });
        // Requires a non-null activity, since the request task is started on its UI thread.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new RequestTask().execute(request);
            }
        });
    }

    /**
     * Handles AppWall event callbacks.
     */
    public interface AppWallListener {
        /**
         * Called when the user dismisses an app wall.
         */
        public void onDismiss();
    }

}
