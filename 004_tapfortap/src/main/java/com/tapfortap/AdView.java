/*
 * Shows a row of banner ads and keeps replacing them on a timer whose interval the server sets.
 * loadAds schedules a first fetch after one second. loadAdsWithApiKey then cancels the timer and
 * either posts an "ad/fill" request or, when the view is hidden or the screen is off, schedules
 * itself again. A "refresh N" line in the response schedules the next fetch N seconds later. The
 * parsed ads go to displayAds, which fetches each image through one static cache; once every
 * bitmap of the current batch is in, the view redraws and the listener gets onReceiveAd. Touches
 * pick an ad by x position. When the context is an Activity, listener callbacks and requests are
 * posted to its UI thread.
 */
package com.tapfortap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * An {@code AdView} automatically loads banner ads from the Tap for Tap network
 * at regular intervals.
 *
 * <p>An {@code AdView} may appear as stand alone view or embedded in a layout.
 * For example, it may be placed in an XML layout file by using its fully
 * qualified class name:
 *
 * <pre>
 * &lt;com.tapfortap.AdView
 *     android:id=&quot;@+id/tftAdView&quot;
 *     android:layout_width=&quot;300dp&quot;
 *     android:layout_height=&quot;50dp&quot; /&gt;</pre>
 *
 * <p>With this approach, the app must supply an API key using
 * {@link TapForTap#initialize(Activity, String)}.
 * Alternatively, the constructor {@link #AdView(Context, String)} may be used,
 * which initializes TapForTap with the given API key.
 */
public class AdView extends View
{
    private static final String TAG = "com.tapfortap.AdView";

    /**
     * Shared by all AdView instances and created on the first image request by getImageCache.
     */
    private static ImageCache imageCache;

    /**
     * Null when the view was created with a context that is not an Activity; callbacks then run
     * directly on whichever thread reaches them.
     */
    private Activity activity;

    /**
     * Created on demand by getRefreshTimer and set to null after every cancel, because a cancelled
     * Timer cannot schedule again.
     */
    private Timer refreshTimer;

    /**
     * Set by stopLoadingAds and cleared by loadAds, so that a request still under way schedules
     * no further load.
     */
    private volatile boolean stopped = false;

    private AdViewListener listener;

    /**
     * The ads of the latest fill, in left-to-right order; displayAds replaces the whole list, and
     * getImage compares list identity to spot bitmaps from an older batch.
     */
    private List<Ad> ads;

    /**
     * Number of bitmaps that have arrived for the current ads list; displayAds resets it to zero,
     * and it is compared with the list size to detect a complete batch.
     */
    private int bitmapsLoaded;

    /**
     * Set this property to {@code true} to enable automatic ad loading (the default).
     * If set to {@code false}, only one ad is loaded and no further ads are
     * fetched.
     */
    public boolean autoRollover = true;

    /**
     * Timing entries from the latest fill response; image timings are added, the map goes to
     * Utils.addRequestTimes once all images arrive, and then it is cleared.
     */
    private Map<String, String> requestTimes;

    /**
     * {@inheritDoc}
     */
    public AdView(Context context) {
        super(context);
        // Only an Activity can run work on the UI thread, so any other context leaves activity
        // null.
        if (context instanceof Activity) {
            this.activity = (Activity)context;
        }
        // Loading starts at construction, so a view inflated from XML needs no further call as
        // long as an API key is set before the timer fires.
        this.loadAds();
    }

    /**
     * Creates an instance of {@code AdView} programmatically, with the given
     * API key.
     *
     * <p>The given API key is passed to {@link TapForTap#initialize(Activity, String)}.
     */
    public AdView(Context context, String apiKey) {
        this(context);
        // The API key is read only when the first timer tick runs, one second after this(context)
        // scheduled it, so initializing here still feeds that first load.
        TapForTap.initialize(this.activity, apiKey);
    }

    /**
     * {@inheritDoc}
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof Activity) {
            this.activity = (Activity)context;
        }
        this.loadAds();
    }

    /**
     * Asynchronously loads ads from the Tap for Tap network.
     *
     * <p>Use {@link #setListener(com.tapfortap.AdView.AdViewListener)} to register for event callbacks.
     */
    public void loadAds() {
        // Clearing the flag lets responses from this new cycle schedule refreshes again.
        this.stopped = false;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                loadAdsWithApiKey(TapForTap.getApiKey());
            }
        };
        // The first load starts after a one second delay.
        this.getRefreshTimer().schedule(new TimerTask() {
            @Override
            public void run() {
                // The load runs on the UI thread when an Activity is known; otherwise it runs on
                // the timer thread.
                if (activity != null) {
                    activity.runOnUiThread(runnable);
                }
                else {
                    runnable.run();
                }
            }
        }, 1000);
    }

    /**
     * Stops background loading of ads (which is started by {@link #loadAds()}).
     */
    public void stopLoadingAds() {
        // Set before cancelling, so a response or failure still in flight sees it and schedules no
        // further refresh.
        this.stopped = true;
        if (this.refreshTimer != null) {
            // The field is non-null here, so getRefreshTimer returns the existing timer rather
            // than creating a new one.
            getRefreshTimer().cancel();
            this.refreshTimer = null;
        }
    }

    /**
     * Returns an {@link com.tapfortap.AdView.AdViewListener} that receives
     * event callbacks.
     *
     * @return associated listener
     */
    public AdViewListener getListener() {
        return this.listener;
    }

    /**
     * Registers for event callbacks once ads are loaded.
     *
     * @param listener handles event callbacks (must conform to
     * {@link com.tapfortap.AdView.AdViewListener} protocol)
     */
    public void setListener(AdViewListener listener) {
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every other action is consumed without effect, so the view keeps receiving the gesture
        // until ACTION_UP.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        if (this.ads == null) {
            return true;
        }

        if (this.ads.size() == 0) {
            return true;
        }

        // TODO: support banners with more than 2 ads
        // TODO: account for left/right padding
        float x = event.getX();
        int index;
        // The width is split into equal slots, but only the first slot is told apart from the
        // rest; with width 320 and two ads each slot is 160, so x = 200 selects index 1.
        if (x < this.getWidth() / this.ads.size()) {
            index = 0;
        }
        else {
            index = 1;
        }
        // Clamps the index when there is one ad, where a touch at x equal to the full width would
        // otherwise pick index 1.
        if (index > (this.ads.size() - 1)) {
            index = this.ads.size() - 1;
        }
        Ad ad = this.ads.get(index);
        if (ad != null) {
            // The listener hears about the tap before the tap report is sent or any page opens.
            this.didTapAd();
            if (ad.hasTapPath()) {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // Reports where inside the view the tap landed, in view pixels.
                params.add(new BasicNameValuePair("coordinates", "" + event.getX() + "," + event.getY()));
                Request request = new Request(ad.getTapPath(), params);
                new RequestTask().execute(request);
            }
            String target = ad.target;
            // The target takes priority over the url: "pitch" and "app-wall" targets open from the
            // ad's JSON. Otherwise a url opens in TapForTapActivity when the ad is internal, or
            // through Utils.openUrl when it is not.
            if (target != null && target.equals("pitch")) {
                TapForTap.showPitchPage(this.getContext(), ad.json);
            }
            else if (target != null && target.equals("app-wall")) {
                TapForTap.showAppWall(this.getContext(), ad.json);
            }
            else if (ad.url != null) {
                if (ad.internal) {
                    Intent intent = new Intent(this.getContext(), TapForTapActivity.class);
                    intent.putExtra("url", ad.url);
                    this.getContext().startActivity(intent);
                }
                else {
                    Utils.openUrl(this.activity != null ? this.activity : this.getContext(), ad.url);
                }
            }
        }
        // The event is always consumed, even when no ad matched.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first fill there are no ads, so only the default drawing happens.
        if (this.ads == null) {
            super.onDraw(canvas);
            return;
        }
        // TODO: properly handle padding
        int w = this.getWidth();
        int h = this.getHeight();
        Bitmap bmp;
        int x = 0;
        // Ads are drawn left to right. A drawn ad moves x on by its scaled width; an ad still
        // without a bitmap moves x on by the full view width.
        for (Ad ad : this.ads) {
            if (ad.bitmap != null) {
                // scale keeps the aspect ratio, so the drawn bitmap can be narrower than the width
                // asked for.
                bmp = this.scale(ad.bitmap, ad.getWidth(w), h);
                canvas.drawBitmap(bmp, x, 0, null);
                x += bmp.getWidth();
            }
            else {
                x += w;
            }
        }
    }

    /**
     * Runs from the first loadAds tick and from every RefreshTimerTask, and is the only place a
     * fill request is built.
     */
    private void loadAdsWithApiKey(String apiKey) {
        if (apiKey == null) {
            this.didFailToReceiveAd("Cannot load ads without a Tap for Tap API key. Call TapForTap.initialize() first.");
            return;
        }
        // Drops any pending tick, so only the timer scheduled below or by the response decides
        // when the next load happens.
        this.getRefreshTimer().cancel();
        this.refreshTimer = null;

        PowerManager powerManager = (PowerManager)this.getContext().getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();

        // A fill is requested only while the view is shown on a screen that is on; with
        // autoRollover off, the request goes ahead regardless.
        if ((this.isShown() && isScreenOn) || !this.autoRollover) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("dimensions", this.getAdDimensions()));
            params.add(new BasicNameValuePair("coordinates", this.getAdCoordinates()));
            params.add(new BasicNameValuePair("opacity", this.getAdOpacity()));
            params.add(new BasicNameValuePair("network", Utils.getNetwork(this.getContext())));
            params.add(new BasicNameValuePair("orientation", Utils.getOrientation(this.getContext())));
            // Tells the server whether this view already holds ads from an earlier fill.
            params.add(new BasicNameValuePair("has-ads", hasAds() ? "true" : "false"));
            final Request request = new Request("ad/fill", params, new RequestListener() {
                @Override
                public void onResult(String result, Map<String, String> requestTimes) {
                    requestTimes.put("name", "banner");
                    AdView.this.requestTimes = requestTimes;
                    // Each response line is either a "refresh N" instruction, with N in seconds,
                    // or one encoded ad.
                    String[] lines = TextUtils.split(result, "\n");
                    List<Ad> ads = new ArrayList<Ad>();
                    for (String line : lines) {
                        if (line.startsWith("refresh")) {
                            // without auto rollover, or once stopped, don't enqueue refresh
                            if (!AdView.this.autoRollover || AdView.this.stopped) {
                                continue;
                            }
                            // For example, "refresh 30" leaves "30", which becomes 30 * 1000 =
                            // 30000 ms before the next load.
                            long millis = 1000 * Long.parseLong(line.replace("refresh ", ""));
                            AdView.this.getRefreshTimer().schedule(new RefreshTimerTask(), millis);
                        }
                        else {
                            Map<String, String> decoded = Utils.decodeLine(line);
                            ads.add(new Ad(decoded));
                        }
                    }
                    // Replaces the current ads even when the response held no ad lines.
                    AdView.this.displayAds(ads);
                }

                @Override
                public void onFail(String reason) {
                    // with no ads loaded yet there is nothing to show again
                    if (reason.equals("rate limit") && AdView.this.ads != null) {
                        // Showing the current ads again refetches their images, and onReceiveAd
                        // fires again once all of them are in.
                        AdView.this.displayAds(AdView.this.ads);
                    }
                    else {
                        AdView.this.didFailToReceiveAd(reason);
                    }
                    // try to recover if the reason is not invalid API, unless stopped
                    if (!reason.equals("invalid api key") && !AdView.this.stopped) {
                        // Retries the fill 30 seconds later for every failure except an invalid
                        // API key.
                        AdView.this.getRefreshTimer().schedule(new RefreshTimerTask(), 30000);
                    }
                }
            });

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    new RequestTask().execute(request);
                }
            };
            // The request task is started on the UI thread when an Activity is known.
            if (this.activity != null) {
                this.activity.runOnUiThread(runnable);
            }
            else {
                runnable.run();
            }
        }
        else {
            // When the view is hidden or the screen is off, no request is sent; the check repeats
            // after 1 s while the screen is on and after 5 s while it is off.
            long wait = isScreenOn ? 1000 : 5000;
            this.getRefreshTimer().schedule(new RefreshTimerTask(), wait);
        }
    }

    /**
     * This helper and the two below share one pattern: check for a listener, post the call, then
     * check again when it runs, because the listener may have been cleared in between.
     */
    private void didFailToReceiveAd(final String reason) {
        if (this.listener != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (AdView.this.listener != null) {
                        AdView.this.listener.onFailToReceiveAd(reason);
                    }
                }
            };
            if (this.activity != null) {
                this.activity.runOnUiThread(runnable);
            }
            else {
                runnable.run();
            }
        }
        else {
            // Without a listener, failures are only logged.
            Log.e(TAG, "Failed to fill ads: " + reason);
        }
    }

    /**
     * Called only from getImage, once every bitmap of the batch is in place.
     */
    private void didReceiveAd() {
        if (this.listener != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (AdView.this.listener != null) {
                        AdView.this.listener.onReceiveAd();
                    }
                }
            };
            if (this.activity != null) {
                this.activity.runOnUiThread(runnable);
            }
            else {
                runnable.run();
            }
        }
    }

    /**
     * Called from onTouchEvent before the tapped ad is acted on.
     */
    private void didTapAd() {
        if (this.listener != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (AdView.this.listener != null) {
                        AdView.this.listener.onTapAd();
                    }
                }
            };
            if (this.activity != null) {
                this.activity.runOnUiThread(runnable);
            }
            else {
                runnable.run();
            }
        }
    }

    private String getAdDimensions() {
        // Size in pixels, for example "320x50".
        return this.getWidth() + "x" + this.getHeight();
    }

    private String getAdCoordinates() {
        // Top comes first and left second, for example "100x0" for a view 100 px from the top at
        // the left edge.
        return this.getTop() + "x" + this.getLeft();
    }

    private String getAdOpacity() {
        try {
            // View.getAlpha exists only from API 11; older devices throw NoSuchMethodError and
            // report full opacity. The US locale keeps a dot as the decimal separator, so 0.5
            // becomes "0.50".
            return String.format(Locale.US, "%1.2f", this.getAlpha());
        } catch (NoSuchMethodError e) {
            return "1.0";
        }
    }

    private boolean hasAds() {
        return this.ads != null && this.ads.size() > 0;
    }

    private void displayAds(List<Ad> ads) {
        // The counter is reset before the list is swapped, so counting starts fresh for the new
        // batch.
        this.bitmapsLoaded = 0;
        this.ads = ads;
        int i = 0;
        if (this.requestTimes != null) {
            this.requestTimes.put("images_start", "" + System.currentTimeMillis());
        }
        for (Ad ad : ads) {
            // The index i ties each image callback to its position in this list.
            this.getImage(ad.imageUrl, i++);
        }
    }

    private void getImage(final String url, final int i) {
        // the batch that i refers to; a later fill replaces ads
        final List<Ad> batch = this.ads;
        this.getImageCache().get(url, new ImageCache.ImageCacheListener() {
            @Override
            public void onBitmapReady(final String url, final Bitmap bitmap) {
                // Callbacks for positions beyond the current list are dropped before anything is
                // posted.
                if (AdView.this.ads == null || AdView.this.ads.size() < (i + 1)) {
                    return;
                }
                if (AdView.this.requestTimes != null) {
                    AdView.this.requestTimes.put("image_" + i + "_finish", "" + System.currentTimeMillis());
                }
                Runnable runnable = new Runnable() {
                    public void run() {
                        // Compares identity, so a bitmap from a replaced batch is ignored even
                        // when the new list has the same size.
                        if (AdView.this.ads != batch) {
                            return;
                        }
                        Ad ad = AdView.this.ads.get(i);
                        if (ad != null) {
                            ad.bitmap = bitmap;
                        }
                        AdView.this.bitmapsLoaded++;
                        // The redraw and onReceiveAd happen only when the count reaches the list
                        // size; a failed image reports through onBitmapFailed instead of adding to
                        // the count.
                        if (AdView.this.bitmapsLoaded == AdView.this.ads.size()) {
                            if (AdView.this.requestTimes != null) {
                                AdView.this.requestTimes.put("images_finish", "" + System.currentTimeMillis());
                                Utils.addRequestTimes(AdView.this.requestTimes);
                                AdView.this.requestTimes = null;
                            }
                            invalidate();
                            didReceiveAd();
                        }
                    }
                };
                if (AdView.this.activity != null) {
                    AdView.this.activity.runOnUiThread(runnable);
                }
                else {
                    runnable.run();
                }
            }

            @Override
            public void onBitmapFailed(String url, String reason) {
                // Each failed image reports on its own, so one batch can produce several failure
                // callbacks.
                AdView.this.didFailToReceiveAd("failed to fetch image");
            }
        });
    }

    // TODO: improve performance
    private Bitmap scale(Bitmap bitmap, int width, int height) {
        // Fits the bitmap inside the box while keeping its aspect ratio. For example, a 600x200
        // bitmap in a 300x50 box gives ratios 2 and 4, so height limits the result: width = 50 /
        // 200 * 600 = 150, giving 150x50. A 900x100 bitmap gives ratios 3 and 2 and becomes
        // 300x33.
        float widthRatio = (float)bitmap.getWidth() / width;
        float heightRatio = (float)bitmap.getHeight() / height;
        if (widthRatio >= heightRatio) {
            // stretch width
            height = (int)(((float)width / bitmap.getWidth()) * bitmap.getHeight());
        }
        else {
            // stretch height
            width = (int)(((float)height / bitmap.getHeight()) * bitmap.getWidth());
        }
        // Rounding can collapse a side to zero, and createBitmap needs positive sizes, so the
        // original bitmap is returned unchanged.
        if (width == 0 || height == 0) {
            return bitmap;
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float scaleWidth = (float)width / bitmap.getWidth();
        float scaleHeight = (float)height / bitmap.getHeight();

        float pivotX = (float)width / 2;
        float pivotY = (float)height / 2;

        Matrix transformation = new Matrix();
        // Scaling about the centre of the result while drawing the source centred on that same
        // point maps the source onto the whole result area; the left edge lands at pivotX - width
        // / 2 = 0.
        transformation.setScale(scaleWidth, scaleHeight, pivotX, pivotY);

        Canvas canvas = new Canvas(result);
        canvas.setMatrix(transformation);
        // FILTER_BITMAP_FLAG smooths the bitmap while it is scaled.
        canvas.drawBitmap(
            bitmap,
            pivotX - (float)(bitmap.getWidth() / 2),
            pivotY - (float)(bitmap.getHeight() / 2),
            new Paint(Paint.FILTER_BITMAP_FLAG));

        return result;
    }

    private ImageCache getImageCache() {
        // Built once for every AdView, using the cache directory of the first view that asks.
        if (AdView.imageCache == null) {
            File cacheDir = this.getCacheDir();
            if (cacheDir == null) {
                AdView.imageCache = ImageCache.getImageCache();
            }
            else {
                AdView.imageCache = DiskImageCache.getImageCache(cacheDir);
            }
        }
        return AdView.imageCache;
    }

    private File getCacheDir() {
        // Starts from the internal cache directory and switches to external storage when it is
        // mounted, or on API 9+ when it is not removable; either way the result is a "tft-cache"
        // subdirectory.
        File cacheDir = this.getContext().getCacheDir();
        // SDK OPT: external storage only enabled in API level 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                cacheDir = this.getContext().getExternalCacheDir();
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !Environment.isExternalStorageRemovable()) {
                // SDK OPT: isExternalStorageRemovable() is only available on API level 9+
                cacheDir =  this.getContext().getExternalCacheDir();
            }
        }
        return new File(cacheDir, "tft-cache");
    }

    /**
     * Creates a new timer whenever the previous one was cancelled and cleared.
     */
    private Timer getRefreshTimer() {
        if (this.refreshTimer == null) {
            this.refreshTimer = new Timer();
        }
        return refreshTimer;
    }

    /**
     * Runs on the timer thread and calls loadAdsWithApiKey directly.
     */
    private class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            AdView.this.loadAdsWithApiKey(TapForTap.getApiKey());
        }
    }

    /**
     * Handles {@code AdView} event callbacks.
     */
    public interface AdViewListener {
        /**
         * Called when an ad is successfully loaded and ready for display.
         */
        public void onReceiveAd();
        /**
         * Called if the {@code AdView} is unable to load a new ad. This method
         * may indicate a configuration problem or a more temporary state, like
         * no ads available.
         */
        public void onFailToReceiveAd(String description);
        /**
         * Called when the user taps an ad.
         */
        public void onTapAd();
    }

}
