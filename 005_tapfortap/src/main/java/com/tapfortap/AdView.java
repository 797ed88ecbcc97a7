package com.tapfortap;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A view designed to add in-app advertisements to an activity.
 * 
 * <p>To include an ad in your application, add an <code>&lt;tapfortap:AdView/&gt;</code>
 * element to your XML layout. AdView will automatically load new ads at an
 * interval specified on a per-ad basis.</p>
 * 
 * <p>AdView ads may contain up to 2 individual ads. When supporting multi-ad
 * creatives, AdView will display the first ad on one half of the view and
 * the second ad on the other.</p>
 * 
 * <p>Each ad in the AdView is clickable, opening a pitch page or app wall
 * if one is set. If a target URL has been set, AdView will fall back behind
 * these two options and will open the ad URL using either the
 * {@link TapForTapActivity} (for internal ads) or the default browser
 * (for external ads).</p>
 */
public class AdView extends View {
    private static final String TAG = "com.tapfortap.AdView";

    public boolean autoRollover = true;

    private boolean buffer = false;

    private List<Ad> ads;
    private int bitmapsLoaded;

    private Timer refreshTimer;
    /**
     * Set by stopLoadingAds and cleared by loadAds, so that a request still under way schedules no
     * further fetch.
     */
    private volatile boolean stopped = false;
    private Map<String, String> requestTimes;

    private AdViewListener listener;
    
    /**
     * @param context This view's context
     */
    public AdView(Context context) {
        super(context);
        loadAds();
    }

    /**
     * This constructor is a convenience for calling
     * {@link TapForTap#initialize(Context, String)} automatically.
     * 
     * @param context This view's context
     * @param apiKey Your Tap for Tap API key
     */
    public AdView(Context context, String apiKey) {
        this(context);
        TapForTap.initialize(context, apiKey);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAds();
    }

    /**
     * Starts loading ads after a short delay, on the main thread.
     */
    public void loadAds() {
        stopped = false;
        // The first fetch waits one second on the refresh timer and then runs on the main thread;
        // stopLoadingAds before then cancels it.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                loadAdsWithApiKey(TapForTap.getApiKey());
            }
        };
        final Handler handler = new Handler(Looper.getMainLooper());
        getRefreshTimer().schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(runnable);
            }
        }, 1000);
    }

    private Timer getRefreshTimer() {
        if (refreshTimer == null) {
            refreshTimer = new Timer();
        }
        return refreshTimer;
    }
    
    private boolean canUseExternalStorage() {
        return (this.getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    // automatically fetch a new ad and schedule another fetch
    private class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            // This runs on the Timer's own thread, unlike the first fetch in loadAds, which is
            // posted to the main thread.
            loadAdsWithApiKey(TapForTap.getApiKey());
        }
    }

    /**
     * Interface for receiving callbacks from the AdView when an ad is received.
     */
    public interface AdViewListener {
        /**
         * The AdView received an ad.
         */
        void onReceiveAd();

        /**
         * The AdView failed to receive an ad.
         * @param message A message explaining why the ad was not received.
         */
        void onFailToReceiveAd(String message);

        /**
         * The ad was tapped and is taking the user to the landing page.
         */
        void onTapAd();
    }

    /**
     * Sets the listener object for receiving callbacks related to ad status.
     * @param listener The object to receive callbacks from AdView.
     */
    public void setListener(AdViewListener listener) {
        this.listener = listener;
    }

    /**
     * Call this to stop loading ads.
     */
    public void stopLoadingAds() {
      stopped = true;
      // A cancelled Timer cannot schedule again, so it is dropped here and getRefreshTimer creates
      // a new one on the next load.
      if (refreshTimer != null) {
          getRefreshTimer().cancel();
          refreshTimer = null;
      }
    }
    
    /**
     * @return The AdViewListener attached to this AdView.
     */
    public AdViewListener getListener() {
        return this.listener;
    }

    /**
     * When set to true, the AdView is "buffered". This means that the AdView should attempt to
     * always fetch ads and display them, even when it is not shown or the screen is off.
     * @param buffer A boolean on whether the AdView should stay fully loaded with ads.
     */
    public void setBuffer(boolean buffer) {
        this.buffer = buffer;
    }
    
    // handle ad taps
    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
    	// Only a finger release counts as a tap; every other action is still consumed.
    	if (e.getAction() != MotionEvent.ACTION_UP) return true;
    	
        if (ads == null) 
        	return true;
        
        if (ads.size() == 0) 
        	return true;

        // The view is split evenly among the ads: with width 320 and two ads, x below 160 picks
        // the first. With a single ad the clamp below keeps the index at 0.
        int position = (e.getX() < this.getWidth() / ads.size()) ? 0 : 1;
        
        if (position > ads.size() - 1)
        	position = ads.size() - 1;

        Ad ad = ads.get(position);

        if (ad != null) {
            // The listener is notified before the tap is reported and before any navigation.
            didTapAd();
            
            if (ad.hasTapPath()) {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("coordinates", "" + e.getX() + "," + e.getY()));

                Request request = new Request(ad.getTapPath(), params);
                new RequestTask().start(request);
            }

            // A pitch page wins over the app wall, which wins over the URL. An ad with none of
            // these only reports the tap.
            String target = ad.target;
            if (target != null && target.equals("pitch")) {
                TapForTap.showPitchPage(getContext(), ad.json);
            } else if (target != null && target.equals("app-wall")) {
                TapForTap.showAppWall(getContext(), ad.json);
            } else if (ad.url != null) {
                // Passes the URL to a new TapForTap activity.
                if (ad.internal) {
                	Intent intent = new Intent(getContext(), TapForTapActivity.class);
                	intent.putExtra("url", ad.url);
                	getContext().startActivity(intent);
                } else {
                	Utils.openUrl(getContext(), ad.url);
                }
            }
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (ads == null) {
            super.onDraw(canvas);
            return;
        }

        int width = this.getWidth();
        int height = this.getHeight();

        int position = 0;
        // Ads are drawn left to right. An ad whose image has not arrived advances by the full view
        // width, which pushes any later ad past the right edge.
        for (Ad ad : ads) {
            if (ad.bitmap != null) {
                // A new scaled copy is made on every draw.
                Bitmap bitmap = scale(ad.bitmap, ad.getWidth(width), height);
                canvas.drawBitmap(bitmap, position, 0, null);
                position += bitmap.getWidth();
            } else {
                position += width;
            }
        }
    }

    private void loadAdsWithApiKey(String apiKey) {
        if (apiKey == null) {
            didFailToReceiveAd("Cannot load ads without a Tap for Tap API key. Call TapForTap.initialize() first.");
            return;
        }

        // Any pending fetch is cancelled. The cancelled Timer cannot be reused, so it is discarded
        // and the next schedule call creates a fresh one.
        getRefreshTimer().cancel();
        refreshTimer = null;

        // don't load an ad unless we would actually show it
        boolean isActive = ((PowerManager) this.getContext().getSystemService(Context.POWER_SERVICE)).isScreenOn();
        // Fetch only when buffering or when visible with the screen on. With autoRollover off, the
        // fetch happens regardless.
        boolean bufferAd = buffer || (isShown() && isActive);
        
        if (bufferAd || !autoRollover) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("dimensions", getAdDimensions()));
            params.add(new BasicNameValuePair("coordinates", getAdCoordinates()));
            params.add(new BasicNameValuePair("opacity", getAdOpacity()));
            params.add(new BasicNameValuePair("network", Utils.getNetwork(this.getContext())));
            params.add(new BasicNameValuePair("orientation", Utils.getOrientation(this.getContext())));
            params.add(new BasicNameValuePair("has-ads", hasAds() ? "true" : "false"));
            
            // The response is line based: a "refresh N" line schedules the next fetch, and every
            // other line is decoded into one Ad.
            final Request request = new Request("ad/banner", params, new RequestListener() {
                public void onResult(String result, Map<String, String> times) {
                	times.put("name", "banner");
                    requestTimes = times;
                    String[] lines = TextUtils.split(result, "\n");
                    List<Ad> newAds = new ArrayList<Ad>();

                    for (String line : lines) {
                        if (line.startsWith("refresh")) {
                            if (autoRollover && !stopped) {
                                // N is in seconds: "refresh 30" gives 30000 ms. Without a refresh
                                // line, with autoRollover off or once stopped, no further fetch is
                                // scheduled.
                                long delay = 1000 * Long.parseLong(line.replace("refresh ", ""));
                                getRefreshTimer().schedule(new RefreshTimerTask(), delay);
                            }
                        } else {
                        	Map<String, String> args = Utils.decodeLine(line);
                            newAds.add(new Ad(args));
                        }
                    }

                    // An empty list still replaces the current ads, but no image is requested, so
                    // neither onReceiveAd nor an impression follows.
                    displayAds(newAds);
                }

                public void onFail(String errorMessage) {
                	/* If we specifically hit the rate limit, display the ads once more, if any. */
                	if (errorMessage.equals("rate limit") && ads != null) {
                		// This reloads the images of the current ads; once they all arrive, the
                		// listener hears onReceiveAd and another impression is recorded.
                		displayAds(ads);
                	} else {
                		didFailToReceiveAd(errorMessage);
                	}
                	
                	// Any failure except an invalid API key retries after 30 seconds, unless the
                	// loading was stopped. An invalid key stops refreshing.
                	if (!errorMessage.equals("invalid api key") && !stopped) {
                		getRefreshTimer().schedule(new RefreshTimerTask(), 30 * 1000);
                	}
                }
            });

            // The request is always started from the main thread, even when this method runs on
            // the refresh timer's thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    new RequestTask().start(request);
                }
            });
        } else {
            // check again later, less often while the screen is off
            getRefreshTimer().schedule(new RefreshTimerTask(), isActive ? 1000 : 5000);
        }
    }
    
    private void didFailToReceiveAd(final String message) {
        if (listener != null) {
            // The listener is checked again when the post runs, since it may have been cleared in
            // the meantime. The other callbacks do the same.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onFailToReceiveAd(message);
                }
            });
        } else {
            // Without a listener, failures are only logged.
            Log.e(TAG, "Failed to fill ads: " + message);
        }
    }

    private void didReceiveAd() {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onReceiveAd();
                }
            });
        }
    }

    private void didTapAd() {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onTapAd();
                }
            });
        }
    }

    private String getAdDimensions() {
        return this.getWidth() + "x" + this.getHeight();
    }

    private String getAdCoordinates() {
        // Sent as top,left, so the vertical offset comes first.
        return this.getTop() + "," + this.getLeft();
    }

    private String getAdOpacity() {
        try {
            // Two decimals, for example "1.00" for a fully opaque view. The fallback string has
            // one decimal.
            return String.format(Locale.US, "%1.2f", this.getAlpha());
        } catch (NoSuchMethodError e) {
            return "1.0"; // getAlpha() is unavailable on older platforms
        }
    }

    private boolean hasAds() {
        return ads != null && ads.size() > 0;
    }

    private void displayAds(List<Ad> newAds) {
        // The counter is reset before the list is swapped, so the new batch counts from zero. Each
        // ad's list index identifies its image callback.
        bitmapsLoaded = 0;
        ads = newAds;

        int i = 0;

        if (requestTimes != null) {
            requestTimes.put("images_start", "" + System.currentTimeMillis());
        }
        for (final Ad ad : ads) {
            getImage(ad.imageUrl, i);
            i++;
        }
    }

    /**
     * Fetches an image to be stored in the ad
     */
    private void getImage(final String imageUrl, final int index) {
        // The batch that index refers to; a later fill replaces ads.
        final List<Ad> batch = ads;
        ImageCache imageCache = Utils.getImageCache(this.getContext());
        imageCache.get( imageUrl, new ImageCache.ImageCacheListener() {
            @Override
            public void onBitmapReady(final String imageUrl, final Bitmap b) {
                // double check that we actually still care about this index
                if (ads == null || ads.size() < index + 1)
                    return;
                
                // Timings are stored only until the batch completes; after that requestTimes is
                // null.
                if (requestTimes != null)
                    requestTimes.put("image_" + index +"_finish", "" + System.currentTimeMillis());
                
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // This runs on the main thread, so the bitmap assignment, the counter and
                        // the completion check never interleave with each other. An image of an
                        // earlier batch is dropped.
                        if (ads != batch) {
                            return;
                        }
                        Ad ad = ads.get(index);
                        if (ad != null) {
                            ad.bitmap = b;
                        }
    
                        bitmapsLoaded += 1;
    
                        // Completion requires an image for every ad in the batch: then redraw,
                        // record one impression for all ads and notify the listener.
                        if (bitmapsLoaded == ads.size()) {
                            if (requestTimes != null) {
                                requestTimes.put("images_finish", "" + System.currentTimeMillis());
                                // Timings are reported once per batch and then dropped.
                                Utils.addRequestTimes(requestTimes);
                                requestTimes = null;
                            }
                            
                            AdView.this.invalidate();
                            recordImpression();
                            didReceiveAd(); // notify the listener that we got an ad
                        }
                    }
                });
            }

            @Override
            public void onBitmapFailed(String imageUrl, String reason) {
                // A failed image is not counted, so this batch never reaches completion: no
                // redraw, impression or onReceiveAd follows for it.
                didFailToReceiveAd("failed to fetch image");
            }
        });
    }

    private void recordImpression() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        List<String> ids = new ArrayList<String>(ads.size());
        
        for (Ad ad : ads) {
            ids.add(ad.impressionId);
        }

        // Impression IDs are sent comma-joined in list order, for example "a,b" for two ads.
        params.add(new BasicNameValuePair("impression_ids", TextUtils.join(",", ids)));

        new RequestTask().start(new Request("impressions", params));
    }

    // scales the bitmap to fit within the given size, keeping its aspect ratio
    private Bitmap scale(Bitmap bm, int dstWidth, int dstHeight) {
        int width, height;

        // Fit inside the box while keeping the aspect ratio; the side with the larger ratio to its
        // target is fixed. A 200x50 image into 160x50 gives 160x40. A 100x50 image into 160x50
        // stays 100x50.
        if ((float) bm.getWidth() / dstWidth >= (float) bm.getHeight()
                / dstHeight) {
            width = dstWidth;
            height = (int) (((float) width / bm.getWidth()) * bm.getHeight());
        } else {
            height = dstHeight;
            width = (int) (((float) height / bm.getHeight()) * bm.getWidth());
        }

        // Either width or height is 0; can't scale the bitmap at all
        if ((width == 0) || (height == 0))
            return bm;
        
        Bitmap temp = null;
        try {
            // If allocation throws, the listener is told and the unscaled image is drawn instead.
            temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            Log.e(TAG, "Failed to scale ad: " + e.getCause(), e);
            didFailToReceiveAd("Cannot scale ad: " + e.getCause());
            return bm;
        }
        
        float scaleX = width / (float) bm.getWidth();
        float scaleY = height / (float) bm.getHeight();

        float pivotX = width / 2f;
        float pivotY = height / 2f;

        Matrix matrix = new Matrix();
        // Scaling about the target's centre, together with drawing the source centred on that
        // point, makes the source span the whole target.
        matrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(temp);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(bm, pivotX - (bm.getWidth() / 2),
                pivotY - (bm.getHeight() / 2), new Paint(Paint.FILTER_BITMAP_FLAG));

        return temp;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sw = View.MeasureSpec.getSize(widthMeasureSpec);
        int sh = View.MeasureSpec.getSize(heightMeasureSpec);

        /* Fit the 320x50 banner proportions into the available space. */
        double scale = this.getResources().getDisplayMetrics().density;

        double w = 320.0;
        double h = 50.0;

        // wd and hd are how many banners fit along each side; the smaller one limits the size.
        double wd = sw / (w * scale);
        double hd = sh / (h * scale);

        if (wd <= hd) {
            // 0.15625 is 50/320, so a 320-pixel width gives a height of 50.
            sh = (int) Math.ceil(0.15625 * sw);
        } else {
            // When height is the limit, width becomes 6.4 (320/50) times the height, so a height
            // of 50 gives 320.
            sw = (int) Math.ceil(6.4 * sh);
        }

        this.setMeasuredDimension(sw, sh);
    }
}
