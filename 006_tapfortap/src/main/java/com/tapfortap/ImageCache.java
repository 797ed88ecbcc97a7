/*
 * Keeps fetched bitmaps in memory, keyed by the URL's hashCode, and downloads misses on a
 * background thread, reporting each outcome through ImageCacheListener. get serves a hit straight
 * from the map, or passes a miss to internalGet. fetchBitmap then runs the download on a new
 * thread, stores the decoded bitmap with put and notifies the listener. put stamps each entry with
 * the current time and calls evictOldest, which drops the oldest entries once the map grows past
 * maxSize. dumpStats logs counters for adds, removals, evictions, gets, hits and misses.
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
     * Shared instance created lazily by getImageCache. The maxSize of the first call fixes its
     * size, and later calls return it whatever size they pass.
     */
    protected static ImageCache instance = null;
    
    protected int maxSize;
	/**
	 * Maps the URL's String.hashCode, widened to long, to the entry holding its bitmap and
	 * insertion time.
	 */
	protected Map<Long, CacheItem> cache;
	
    // stats
    protected int added = 0;
    protected int removed = 0;
    protected int evicted = 0;
    protected int gets = 0;
    protected int memoryHits = 0;
    protected int memoryMisses = 0;
	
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
		cache = new ConcurrentHashMap<Long, CacheItem>();
	}
	
	/**
	 * On a hit the listener is called synchronously on the caller's thread. On a miss it is called
	 * later from the fetch thread, so callers cannot assume which thread delivers the bitmap.
	 */
	public void get(String url, ImageCacheListener listener) {
	    gets++;
	    long key = url.hashCode();
	    if (cache.containsKey(key)) {
	        memoryHits++;
	        listener.onBitmapReady(url, cache.get(key).bitmap);
	    } else {
	        memoryMisses++;
	        internalGet(url, listener);
	    }
	}
	
	/**
	 * Replaces the map with an empty one rather than clearing it, and leaves every counter
	 * unchanged.
	 */
	public void evictAll() {
	    cache = new ConcurrentHashMap<Long, CacheItem>();
	}
	
	public void remove(String url) {
	    remove(url.hashCode());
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
	
	protected void remove(long key) {
	    if (cache.containsKey(key)) {
	        removed++;
	        cache.remove(key);
	    }
	}
	
	/**
	 * Sorts a snapshot of the entries by timestamp, oldest first, and removes the surplus. For
	 * example, maxSize 100 with 102 entries gives n = 2, so the two oldest go, each counted in
	 * both evicted and removed.
	 */
	protected void evictOldest() {
		if (cache.size() <= maxSize) {
			return;
		}
		
		List<CacheItem> items = new ArrayList<CacheItem>();
		items.addAll(cache.values());
		
		Comparator<CacheItem> comp = new Comparator<CacheItem>() {
			public int compare(CacheItem item1, CacheItem item2) {
				long t1 = item1.timestamp;
				long t2 = item2.timestamp;
				return t1 < t2 ? -1 : t1 == t2 ? 0 : 1;
			}
		};
		Collections.sort(items, comp);
		
		int n = items.size() - maxSize;
		for (int i = 0; i < n; i++) {
		    evicted++;
			remove(items.get(i).key);
		}
	}
	
	protected void fetchBitmap(final String url, final ImageCacheListener listener) {
	    fetchBitmap(url, listener, true);
	}
	
	/**
	 * retry allows one more download when decoding throws. The second attempt runs on a fresh
	 * thread with retry false, so a second throw falls through to onBitmapFailed. A connection
	 * failure reports onBitmapFailed from the catch and leaves is null, so the decode block is
	 * skipped.
	 */
	protected void fetchBitmap(final String url, final ImageCacheListener listener, final boolean retry) {
	    new Thread(new Runnable() {
            public void run() {
                InputStream is = null;
                try {
                    URL u = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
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
                        if (retry) {
                            fetchBitmap(url, listener, false);
                            return;
                        }
                    } finally {
                        try {
                            is.close();
                        } catch (IOException e) {}
                    }
                    
                    // The bitmap is stored before the listener is told, so a get made from inside
                    // onBitmapReady finds it in memory.
                    if (bitmap != null) {
                        long key = url.hashCode();
                        put(key, bitmap);
                        listener.onBitmapReady(url, bitmap);
                    } else {
                        listener.onBitmapFailed(url, "network error");
                    }
                }
            }
        }).start();
	}
	
	protected void put(long key, Bitmap bitmap) {
	    added++;
		cache.put(key, new CacheItem(key, bitmap, new Date().getTime()));
		// Keeps the cache within maxSize.
		evictOldest();
	}

    static class CacheItem {
    	public long key;
    	public Bitmap bitmap;
    	public long timestamp;
        public CacheItem(long key, Bitmap bitmap, long timestamp) {
        	this.key = key;
        	this.bitmap = bitmap;
        	this.timestamp = timestamp;
        }
    }
    
    interface ImageCacheListener {
    	void onBitmapReady(String url, Bitmap bitmap);
    	void onBitmapFailed(String url, String reason);
    }
    
}
