package com.tapfortap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A preloadable full-screen ad.
 *
 * An Interstitial can be shown using Interstitial.show(Context) to show a generalized
 * Interstitial using a shared instance, or using new Interstitial(Context).show() to generate
 * a custom Interstitial specific to its preloading Context.
 *
 * <p>Once shown, an Interstitial is prepared again. If Interstitial.show() is
 * called before pre-loading has finished, the Interstitial will show immediately after it has
 * finished loading.
 *
 * <p>To pre-load an Interstitial:
 * <code><pre>
 * Interstitial.prepare(context);
 * </pre></code>
 *
 * <p>Displaying a pre-loaded Interstitial:
 * <code><pre>
 * if (Interstitial.isPrepared()) {
 *     Interstitial.show(context);
 * }
 * </pre></code>
 */
public class Interstitial {

    private static final String TAG = "com.tapfortap.Interstitial";

    /**
     * Shared instance behind the static methods, created by the first prepare call.
     */
    private static Interstitial instance;

    private Ad ad;
    /**
     * Guards ad and ad.json, which the request callback and image callbacks change from other
     * threads.
     */
    private final Object adLock = new Object();
    /**
     * Set when a load fails, so the next prepare on the shared instance starts a new load.
     */
    private boolean stale = false;
    private boolean loading = false;

    private Context context;
    private boolean isReady = false;
    private boolean showImmediately;
    private InterstitialListener listener;
    private boolean bypassDismissListener;
    private ImageCache imageCache;

    public static interface InterstitialListener {

        /**
         * Invoked when a request to fetch an ad succeeded.
         *
         * <p>This method is called on the main thread.
         */
        void onReceiveAd();

        /**
         * Invoked when the ad was dismissed by the user.
         *
         * <p>This method is called on the main thread.
         */
        void onDismiss();

        /**
         * Invoked when a request to fetch an ad failed.
         *
         * <p>This method is called on the main thread.
         */
        void onFail(String reason);

        /**
         * Invoked when the ad is about to be shown.
         *
         * <p>This method is called on the main thread.
         */
        void onShow();

    }

    /**
     * Preload an Interstitial using a shared instance.
     * <code><pre>
     * Interstitial.prepare(context);
     * </pre></code>
     * @param context
     */
    public static void prepare(Context context) {
        prepare(context, null);
    }

    /**
     * Preload an Interstitial using a shared instance.
     * <code><pre>
     * Interstitial.prepare(context);
     * </pre></code>
     * @param context
     * @param listener
     */
    public static void prepare(Context context, InterstitialListener listener) {
        // The first call creates the instance and starts loading. Later calls reload only after a
        // failed load, and a null listener never replaces an existing one.
        if (instance == null) {
            instance = new Interstitial(context, listener);
        } else {
            if (instance.stale) {
                instance.reload();
            }
            if (listener != null) {
                instance.listener = listener;
            }
        }
    }

    /**
     * Returns true if the shared instance is ready to be shown.
     * @return
     */
    public static boolean isPrepared() {
        return (instance != null ? instance.isReady() : false);
    }

    /**
     * Show a prepared Interstitial.
     * <code><pre>
     * Interstitial.show(context);
     * </pre></code>
     * @param context
     */
    public static void show(Context context) {
        // prepare guarantees instance exists before it is used. The ad is then shown from the
        // application context.
        prepare(context);
        instance.context = context.getApplicationContext();
        instance.show();
    }

    /**
     * Set the listener of the shared instance.
     */
    public static void setListener(InterstitialListener listener) {
        if (instance != null) {
            instance.listener = listener;
        } else {
            Log.d(TAG,
                    "ERROR: cannot set a listener before calling Interstitial.prepare(Context)");
        }
    }

    /**
     * Return the listener of the current instance, if it exists.
     * @return
     */
    public static InterstitialListener getListener() {
        return (instance != null ? instance.listener : null);
    }

    /**
     * A back press counts as a dismissal for the shared instance's listener.
     */
    static void onBackPressed() {
        if (instance != null && instance.listener != null) {
            instance.listener.onDismiss();
        }
    }

    /**
     * Preload an Interstitial in the given Context.
     * @param context
     */
    public Interstitial(Context context) {
        this(context, null);
    }

    /**
     * Preload an Interstitial in the given Context with an associated InterstitialListener.
     * @param context
     */
    public Interstitial(Context context, InterstitialListener listener) {
        // avoiding context bleed (when the context is an Activity, for instance)
        this.context = context.getApplicationContext();
        this.listener = listener;
        load();
    }

    /**
     * Returns true if the Interstitial is ready to be shown.
     * @return
     */
    public boolean isReady() {
        return isReady;
    }

    /**
     * The flag applies only to the next showing and is cleared once it has been passed on.
     */
    void show(boolean bypassDismissListener) {
        this.bypassDismissListener = bypassDismissListener;
        show();
    }

    /**
     * Show the Interstitial, and preload it again afterward.
     *
     * <p>If Interstitial.show() is called before pre-loading has finished, the Interstitial
     * will show immediately after it has finished loading.
     */
    public void show() {
        // With no ad yet, or one whose images are still on their way, the request to show is
        // remembered and a load is ensured; the last image callback then calls show. load returns
        // early if one is already running.
        if (ad == null || !isReady) {
            showImmediately = true;
            load();
            return;
        }
        showImmediately = false;
        isReady = false;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onShow();
                }
            });
        }
        TapForTap.showInterstitial(context, ad.json, bypassDismissListener);
        bypassDismissListener = false;
        // The next ad starts loading as soon as this one has been handed off.
        reload();
    }

    void reload() {
        synchronized (adLock) {
            // Cleared under the lock because image callbacks read and rewrite ad.
            ad = null;
        }
        stale = false;
        load();
    }

    void load() {
        // Without an API key nothing is requested and loading stays false, so a later call can try
        // again.
        if (TapForTap.getApiKey() == null) {
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                listener.onFail("Cannot load an interstitial without a Tap for Tap API key. " +
                        "Call TapForTap.initialize() first.");
                    }
                });
            } else {
                Log.e(TAG, "Cannot load an interstitial without a Tap for Tap API key. Call " +
                        "TapForTap.initialize() first.");
            }
            return;
        }
        // Only one request runs at a time; a call during loading waits for that request's result.
        if (loading) {
            return;
        }
        loading = true;
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(
              new BasicNameValuePair("network", Utils.getNetwork(context)));
        params.add(
              new BasicNameValuePair("orientation", Utils.getOrientation(context)));
        final Request request = new Request("ad/interstitial", params, new RequestListener() {

            @Override
            public void onResult(String json, Map<String, String> times) {
                times.put("name", "interstitial");
                Utils.addRequestTimes(times);
                List<String> imageUrls = new ArrayList<String>();
                synchronized (adLock) {
                    ad = new Ad(Utils.decodeLine(json));
                    imageUrls = getImageUrls(ad.json);
                }
                // One count per image url. The ad is ready only after every image has resolved,
                // either to a local file or to a failure.
                final CountDownLatch latch = new CountDownLatch(imageUrls.size());
                final Object lock = new Object();
                // Runs once every image has resolved, or at once for an ad without images.
                final Runnable loaded = new Runnable() {
                    @Override
                    public void run() {
                        isReady = true;
                        loading = false;
                        stale = false;
                        if (listener != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onReceiveAd();
                                }
                            });
                        }
                        // Honors a show() that arrived during loading. The flag is
                        // cleared first so show() does not repeat it.
                        if (showImmediately) {
                            showImmediately = false;
                            show();
                        }
                    }
                };
                for (final String imageUrl : imageUrls) {
                    DiskImageCache.getImageCache(Utils.getCacheDir(context)).getPath(imageUrl,
                            new DiskImageCache.DiskImageCacheListener() {
                        public void onFilePath(String path) {
                            // Callbacks may arrive on the caller's thread for a disk hit or on
                            // fetch threads, so this lock makes the count and the ready flags
                            // change together.
                            synchronized (lock) {
                                synchronized (adLock) {
                                    // A path equal to the url means the image failed; the json
                                    // keeps the remote url.
                                    if (!path.equals(imageUrl) && ad != null) {
                                        ad.json = replaceUrl(ad.json, imageUrl, "file://" + path);
                                    }
                                }
                                latch.countDown();
                                if (latch.getCount() <= 0) {
                                    loaded.run();
                                }
                            }
                        }
                    });
                }
                if (imageUrls.isEmpty()) {
                    loaded.run();
                }
            }

            @Override
            public void onFail(final String reason) {
                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFail(reason);
                        }
                    });
                } else {
                    Log.e(TAG, "Failed to load interstitial: " + reason);
                }
                // stale makes the next prepare on the shared instance start a new load.
                loading = false;
                stale = true;
            }

        });
        // The request is always started from the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new RequestTask().start(request);
            }
        });
    }

    private List<String> getImageUrls(String json) {
        List<String> imageUrls = new ArrayList<String>(10);
        Scanner scanner = new Scanner(json).useDelimiter(",");
        while (scanner.hasNext()) {
            String property = scanner.next();
            if (property.contains("image_url")) {
                // The value runs from after the colon and its opening quote to the closing quote,
                // also when the property ends its object, or to the end without one.
                int start = property.indexOf(":") + 2;
                int end = property.indexOf("\"", start);
                String imageUrl = property.substring(start, end < 0 ? property.length() : end);
                imageUrls.add(imageUrl);
            }
        }
        return imageUrls;
    }

    private String replaceUrl(String json, String oldUrl, String newUrl) {
        // Replaces every occurrence of oldUrl in the json.
        return json.replace(oldUrl, newUrl);
    }

}
