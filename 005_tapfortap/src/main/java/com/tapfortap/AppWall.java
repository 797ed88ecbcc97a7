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

/**
 * This class is used for explicitly controlling the app wall.
 * 
 * <p>To show the app wall, call {@link #show(Context)} and follow its control
 * flow.</p>
 * 
 * <p>Should you want to receive callbacks listing the app wall's status,
 * create an {@link AppWallListener} object and pass it into {@link #prepare(Context, AppWallListener)}.</p>
 *
 * <p>Should you want static control of the App Wall or do not want to work
 * with a callback, just call {@link #show(Context)} or {@link #isPrepared()}.</p>
 */
public class AppWall {
    private static final String TAG = "com.tapfortap.AppWall";

    /**
     * This is the shared instance behind the static methods. The first prepare creates it, and it
     * is never replaced.
     */
    private static AppWall instance = null;

    private AppWallListener listener;
    private Context context;
    private ImageCache imageCache;

    /**
     * loading blocks a second request while one is in flight. stale marks a failed load, so the
     * next prepare retries.
     */
    private boolean loading;
    private boolean stale;
    private boolean isReady;
    private boolean showImmediately;

    /**
     * ad and its json are guarded by adLock, because image path callbacks rewrite json while
     * reload clears ad.
     */
    private Ad ad;
    private final Object adLock = new Object();
    /**
     * This applies to the next show only and is reset right after the wall is opened.
     */
    private boolean bypassDismissListener;


    /** 
     * Prepares the app wall for displaying as soon as it becomes available. 
     *
     * <p>AppWall will begin loading a new app wall. Prepare may be extremely
     * useful if you want to say, prepare on the previous screen and then
     * show AppWall on tapping a button.</p>
     * 
     * @param context The context within which AppWall is created in.
     */
    public static void prepare(Context context) {
        prepare(context, null);

    }

    /**
     * Prepares the app wall for displaying as soon as it becomes available. 
     *
     * <p>AppWall will begin loading a new app wall. Prepare may be extremely
     * useful if you want to say, prepare on the previous screen and then
     * show AppWall on tapping a button.</p>
     * 
     * <p>This is a static method version for {@link AppWall#AppWall(Context, AppWallListener)}</p>.
     *
     * @param context The context within which AppWall is created in.
     * @param listener An interface for appwall-specific callbacks.
     */
    public static void prepare(Context context, AppWallListener listener) {
    	
    		// Later calls reuse the instance. They reload only after a failed load and replace the
    		// listener only when a non-null one is given.
    		if (instance == null) {
    			instance = new AppWall(context, listener);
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
     * Check if the app wall is prepared.
     *
     * <p>It's possible to implement AppWall without registering an
     * {@link AppWallListener} callback object. If you do this, use
     * AppWall's control over static state to determine when it is
     * ready to show the app wall to the user.</p>
     *
     * @return Whether or not the app wall is prepared.
     */
    public static boolean isPrepared() {
    		return instance != null && instance.isReady();
    }

    /**
     * Shows the app wall.
     *
     * <p>This is a static show method for {@link #show()}</p>.
     * @param context The context within which AppWall is created in.
     */
    public static void show(Context context) {
        // AppWall.show has to show it no matter what. If the ad isn't pre-loaded, cheat a little here and let us figure it out for them.
        prepare(context);
        // prepare above guarantees an instance. Its context is replaced with this call's
        // application context before showing.
        instance.context = context.getApplicationContext();
        instance.show();
    }

    /**
     * Sets the AppWallListener callback object.
     * 
     * 
     * <p>This is a static setter method for {@link AppWall} variables.</p> 
     *
     * @param listener AppWallListener implemented interface. 
     */
    public static void setListener(AppWallListener listener) {
    		if (instance != null) {
    		    instance.listener = listener;
    		} else {
    			Log.d(TAG, "ERROR: cannot set a listener before calling AppWall.prepare(Context)");
    		}
    }

    /**
     * Returns the AppWallListener callback object linked to the appwall. 
     * 
     * <p>This is a static getter method for {@link AppWall} variables.</p> 
     *
     * @return AppWall listener if its set, null if the app wall hasn't been prepared.
     */
    public static AppWallListener getListener() {
        return (instance != null) ? instance.listener : null;
    }

    /**
     * onDismiss is called whenever a listener is set, regardless of bypassDismissListener.
     */
    static void onBackPressed() {
        if (instance != null && instance.listener != null) {
            instance.listener.onDismiss();
        }
    }

    /**
     * Create the App Wall to prepare it for use as soon as it becomes available.
     * 
     * <p>A version of prepare that follows Android semantics. Use this constructor if you want
     * auto-loading for a specific view. You can always use AppWall.prepare(Context) 
     * or AppWall#AppWall(Context, AppWallListener) within your view.</p>
     * 
     * @param context The context within which AppWall is created in.
     * @param listener An interface for appwall-specific callbacks.
     */
    public AppWall(Context context, AppWallListener listener) {
        // Only the application context is kept, so the wall does not hold on to the caller's
        // Activity.
        this.context = context.getApplicationContext();
        this.listener = listener;

        load();
    }

    /**
     * Create the App Wall to prepare it for use as soon as it becomes available.
     * 
     * <p>A version of prepare that follows Android semantics. Use this constructor if you want
     * auto-loading for a specific view. You can always use AppWall.prepare(Context) within your view.</p>
     * 
     * @param context The context within which AppWall is created in.
     */
    public AppWall(Context context) {
        this(context, null);
    }

    /**
     * Indicates whether the AppWall is loaded and ready for showing.
     *
     * @return Whether AppWall is loaded and ready for to be shown.
     */
    public boolean isReady() {
        return isReady;
    }

    /**
     * Shows the app wall, passing along whether to skip the normal behavior of calling
     * {@link AppWallListener#onDismiss()} when it closes.
     * @param bypassDismissListener A boolean for whether or not to call the {@link AppWallListener#onDismiss()}
     * listener callback when user closes AppWall. 
     */    
    void show(boolean bypassDismissListener) {
        this.bypassDismissListener = bypassDismissListener;
        show();
    }

    /**
     * Shows the app wall to the user. 
     *
     * <p>If the app wall isn't loaded yet, it is loaded and shown as soon as it
     * becomes available.</p> 
     * 
     */
    public void show() {
        // With no wall yet, or one whose images are still on their way, the request is remembered
        // and the load completes it. If a load is already running, load returns at once and that
        // load will show the wall.
        if (ad == null || !isReady) {
            showImmediately = true;
            
            // force a reload with the latest API key
            load();
        } else {
            showImmediately = false;
            // A shown wall is used up: isReady drops, and reload below fetches the next one
            // immediately.
            isReady = false;
            
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onShow();
                    }
                });
            }
            
            TapForTap.showAppWall(context, ad.json, bypassDismissListener);
            bypassDismissListener = false;

            reload();
        }
    }

    void reload() {
        // ad is cleared under adLock so that a late image callback sees null and leaves the json
        // alone.
        synchronized (adLock) {
            this.ad = null;
        }
        this.stale = false;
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
                        listener.onFail("Cannot load the app wall without a Tap for Tap API key. Call TapForTap.initialize() first.");
                    }
                });
            }
            Log.e(TAG, "Cannot load the app wall without a Tap for Tap API key. Call TapForTap.initialize() first.");
            return;
        }

        // Only one request runs at a time. loading is cleared only when all images finish or the
        // request fails.
        if (loading)
            return;
        else
            loading = true;

        final Request request = new Request("ad/app-wall", new RequestListener() {
            @Override
            public void onResult(final String result, Map<String, String> requestTimes) {
            	requestTimes.put("name", "app-wall");
                Utils.addRequestTimes(requestTimes);

                List<String> imageUrls = new ArrayList<String>();

                synchronized (adLock) {
                    // The response is a single line, decoded like a banner ad; its json carries
                    // the image URLs.
                    AppWall.this.ad = new Ad(Utils.decodeLine(result));
                    imageUrls = getImageUrls(ad.json);
                }

                // There is one count per image URL. The wall is ready only after every image path
                // has been reported.
                final CountDownLatch latch = new CountDownLatch(imageUrls.size());
                final Object lock = new Object();
                // Runs once every image path has been reported, or at once for a wall without
                // images.
                final Runnable loaded = new Runnable() {
                    @Override
                    public void run() {
                        isReady = true;
                        // loading must be false before show below, because show calls
                        // reload, and load would otherwise return without fetching the
                        // next wall.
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
                        
                        if (showImmediately) {
                            showImmediately = false;
                            show();
                        }
                    }
                };

                for (final String imageUrl : imageUrls) {
                    DiskImageCache.getImageCache(Utils.getCacheDir(context)).getPath(imageUrl, new DiskImageCache.DiskImageCacheListener() {
                        @Override
                        public void onFilePath(String filepath) {
                            // The outer lock makes countDown and the check a single step, so only
                            // the last callback sees zero and runs completion.
                            synchronized (lock) {
                                synchronized (adLock) {
                                    // only replace the URL if we were forced to download the image
                                    if ((!filepath.equals(imageUrl)) && ad != null) {
                                        // Every occurrence of the remote URL in the json is
                                        // replaced with the local file URL.
                                        ad.json = replaceUrl(ad.json, imageUrl, "file://" + filepath);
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
            public void onFail(final String errorMessage) {
                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFail(errorMessage);
                        }
                    });
                } else {
                    Log.e(TAG, "Failed to show app wall: " + errorMessage);
                }

                loading = false;
                stale = true; // reload on the next prepare
            }
        });

        // The request is started from the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                new RequestTask().start(request);
            }
        });
    }

    private List<String> getImageUrls(String json) {
        List<String> imageUrls = new ArrayList<String>(10);

        // The json is split on commas. A piece mentioning image_url is cut from two characters past
        // its colon to the closing quote, or to its end without one, so "image_url":"a.png" gives
        // a.png, also when a brace follows. This expects the quoted value right after the colon.
        Scanner scanner = new Scanner(json).useDelimiter(",");
        while (scanner.hasNext()) {
            String k = scanner.next();
            if (k.contains("image_url")) {
                int start = k.indexOf(":") + 2;
                int end = k.indexOf("\"", start);
                imageUrls.add(k.substring(start, end < 0 ? k.length() : end));
            }
        }

        return imageUrls;
    }

    private String replaceUrl(String json, String url, String filepath) {
        // Every occurrence is replaced, not only the first.
        return json.replace(url, filepath);
    }
    
    public interface AppWallListener {
        /**
         * The AppWall received an ad and is ready to be shown.
         */
        void onReceiveAd();
        
        /**
         * The AppWall failed to receive an ad.
         * @param message A message explaining why the AppWall failed to receive an ad.
         */
        void onFail(String message);
        
        /**
         * AppWall is showing.
         *
         */ 
        void onShow();


    	/**
         * AppWall has been dismissed.
         */
        void onDismiss();
    }
}
