/*
 * Caches bitmaps in memory, keyed by URL with file-name-unsafe characters removed, and fetches
 * over HTTP on a miss. get answers a hit at once. A miss goes through internalGet to fetchBitmap,
 * whose background thread decodes the image, stores it with put and then notifies the listener.
 * put stamps each item with the current time, and evictOldest drops the earliest stamps beyond
 * maxSize. The counters only feed dumpStats, which logs a header and then the body.
 */
package com.tapfortap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class ImageCache {

    private static final String TAG = "com.tapfortap.ImageCache";

    protected static final int DEFAULT_MAX_SIZE = 100;

    /**
     * getImageCache creates this on its first call. Later maxSize arguments are ignored.
     */
    protected static ImageCache instance = null;

    protected int maxSize;
    protected Map<String, CacheItem> cache;

    // stats
    protected int added = 0;
    /**
     * These counters are only read by dumpStatsBody.
     */
    protected int removed = 0;
    protected int evicted = 0;
    protected int gets = 0;
    protected int memoryHits = 0;
    protected int memoryMisses = 0;

    static interface ImageCacheListener {

        void onBitmapReady(String url, Bitmap bitmap);
        void onBitmapFailed(String url, String reason);

    }

    /**
     * timestamp records when the item was stored, in milliseconds. A memory hit does not change
     * it, so eviction goes by the time an item was stored, not the time it was last read.
     */
    static class CacheItem {

        public String key;
        public Bitmap bitmap;
        public long timestamp;

        public CacheItem(String key, Bitmap bitmap, long timestamp) {
            this.key = key;
            this.bitmap = bitmap;
            this.timestamp = timestamp;
        }

    }

    public static ImageCache getImageCache() {
        return getImageCache(DEFAULT_MAX_SIZE);
    }

    public static ImageCache getImageCache(int maxSize) {
        if (instance == null) {
            instance = new ImageCache(maxSize);
        }
        return instance;
    }

    public ImageCache() {
        this(DEFAULT_MAX_SIZE);
    }

    /**
     * Fetch threads store into the map while callers read it, so it is a concurrent map.
     */
    public ImageCache(int maxSize) {
        this.maxSize = maxSize;
        cache = new ConcurrentHashMap<String, CacheItem>();
    }

    /**
     * On a hit the listener runs on the calling thread. On a miss it may run later on a fetch
     * thread.
     */
    public void get(String url, ImageCacheListener listener) {
        gets++;
        String key = getKey(url);
        if (cache.containsKey(key)) {
            memoryHits++;
            listener.onBitmapReady(url, cache.get(key).bitmap);
        } else {
            memoryMisses++;
            internalGet(url, listener);
        }
    }

    /**
     * Swapping in a new map empties memory. The stats counters keep their values.
     */
    public void evictAll() {
        cache = new ConcurrentHashMap<String, CacheItem>();
    }

    protected void remove(String url) {
        String key = getKey(url);

        // removed only counts keys that were present.
        if (cache.containsKey(key)) {
            removed++;
            cache.remove(key);
        }
    }

    public int size() {
        return cache.size();
    }

    public void dumpStats() {
        dumpStatsHeader();
        dumpStatsBody();
    }

    public void dumpStatsHeader() {
        Log.d(TAG, ">>> ImageCache(" + maxSize + ")");
    }

    public void dumpStatsBody() {
        Log.d(TAG, ">>> added:         " + added);
        Log.d(TAG, ">>> removed:       " + removed);
        Log.d(TAG, ">>> evicted:       " + evicted);
        Log.d(TAG, ">>> gets:          " + gets);
        Log.d(TAG, ">>> memory hits:   " + memoryHits);
        Log.d(TAG, ">>> memory misses: " + memoryMisses);
    }

    protected void internalGet(String url, ImageCacheListener listener) {
        fetchBitmap(url, listener);
    }

    /**
     * With maxSize 100 and 102 items, the items are sorted by timestamp and the two oldest are
     * removed. Each adds to evicted, and remove also adds to removed.
     */
    protected void evictOldest() {
        if (cache.size() <= maxSize) {
            return;
        }

        List<CacheItem> items = new ArrayList<CacheItem>();
        items.addAll(cache.values());

        Collections.sort(items,
                new Comparator<CacheItem>() {
                    @Override
                    public int compare(CacheItem c1, CacheItem c2) {
                        if (c1.timestamp < c2.timestamp) {
                            return -1;
                        } else {
                            return (c1.timestamp == c2.timestamp) ? 0 : 1;
                        }
                    }
                }
        );

        final int overflow = items.size() - maxSize;

        for (int i = 0; i < overflow; i++) {
            evicted++;
            remove(items.get(i).key );
        }
    }

    protected void fetchBitmap(final String url, final ImageCacheListener listener) {
        fetchBitmap(url, listener, true);
    }

    /**
     * A decode exception triggers one new fetch with canRetry false. If that fetch also fails to
     * produce a bitmap, the listener gets onBitmapFailed. The finally block still closes the
     * stream when the retry path returns.
     */
    protected void fetchBitmap(final String url, final ImageCacheListener listener,
                               final boolean canRetry) {
        new Thread(new Runnable() {
            public void run() {
                InputStream is = null;
                try {
                    HttpURLConnection conn =
                          (HttpURLConnection)new URL(url).openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    is = conn.getInputStream();
                } catch (IOException e) {
                    Log.d(TAG, "Failed to fetch image at " + url + ".", e);
                    listener.onBitmapFailed(url, "network error");
                }
                if (is != null) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = BitmapFactory.decodeStream(is);
                    } catch (Exception e) {
                        if (canRetry) {
                            Log.e(TAG, "Failed to decode bitmap: " + e.getCause() + "retry once...",
                                  e);
                            fetchBitmap(url, listener, false);
                            return;
                        }
                    } finally {
                        try {
                            is.close();
                        } catch (IOException e) {}
                    }

                    // The bitmap is stored before the listener runs, so DiskImageCache's file
                    // already exists by then. The callback runs on this background thread.
                    if (bitmap != null) {
                        String key = getKey(url);
                        put(key, bitmap);
                        listener.onBitmapReady(url, bitmap);
                    } else {
                        listener.onBitmapFailed(url, "network error");
                    }
                }
            }
        }).start();
    }

    protected void put(String url, Bitmap bitmap) {
        added++;
        cache.put(url, new CacheItem(
                url,
                bitmap,
                new Date().getTime()
        ));
        // A fetched image counts toward maxSize.
        evictOldest();
    }

    protected String getKey(String url) {
        return url.replaceAll("[\\\\/:\"*?<>|]+", "");
    }

}
