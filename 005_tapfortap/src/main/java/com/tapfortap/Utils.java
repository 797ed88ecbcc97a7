/*
 * Static helpers shared across the package: they decode "key=value&..." strings into maps, label
 * the network type and screen orientation, open URLs in other apps and report failures, build one
 * process-wide image cache under a chosen cache directory, and keep a list of request-timing maps.
 * The image cache and the request-time list are static state seen by every caller. Adds and clears
 * lock on the list itself, while getRequestTimes hands out that same list.
 */
package com.tapfortap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Utils {
	private static final String TAG = "com.tapfortap.Utils";
	/*
	 * Given a string that looks like "this=that&the=other", you get a Map like
	 * {
	 *     "this" => "that",
	 *     "the" => "other"
	 * }
	 */
	static Map<String, String> decodeLine(String line) {
		Map<String, String> map = new HashMap<String, String>();
		// Each pair is split on "=" and only its first two pieces are used, so "a=b=c" maps "a" to
		// "b". Example: "x=1&y&=z" decodes to {x=1, y=""}, because "y" has no value and "=z" has
		// an empty key and is dropped. A pair whose decoding throws is logged and skipped, and the
		// other pairs are kept.
		String[] entries = TextUtils.split(line, "&");
		for(String entry : entries) {
			String[] parts = TextUtils.split(entry, "=");
			try {
				String key;
				if(parts.length > 0) {
					key = URLDecoder.decode(parts[0], "UTF-8");
				} else {
					key = "";
				}
				String val;
				if(parts.length > 1) {
					val = URLDecoder.decode(parts[1], "UTF-8");
				} else {
					val = "";
				}
				if(key.length() > 0) {
					map.put(key, val);
				}
			} catch(Exception e) {
				Log.e(TAG, "Failed to decode key/value.", e);
			}
		}
		return map;
	}
	
	static String getNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		
		// No active network is reported as "offline", and any type other than Wi-Fi or mobile
		// becomes "unknown".
		if(activeNetwork == null) {
			return "offline";
		}
		
		int networkType = activeNetwork.getType();
		if(networkType == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		} else if(networkType == ConnectivityManager.TYPE_MOBILE) {
			return "cell";
		} else {
			return "unknown";
		}
	}
	
	static String getOrientation(Context context) {
		// From API 8 the display rotation is used: 0 and 180 degrees give portrait, 90 and 270
		// give landscape. Older versions read the configuration, where only ORIENTATION_LANDSCAPE
		// gives "landscape" and every other value falls through to "portrait".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			switch(((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()){
			case Surface.ROTATION_0: return "portrait";
			case Surface.ROTATION_180: return "portrait";
			case Surface.ROTATION_270: return "landscape";
			case Surface.ROTATION_90: return "landscape";
			default: return "portrait";
			}
		} 
		switch (context.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				return "landscape";
			case Configuration.ORIENTATION_PORTRAIT:
			case Configuration.ORIENTATION_SQUARE:
			case Configuration.ORIENTATION_UNDEFINED:
		}
		return "portrait";
	}
	
	static void openUrl(Context context, String encodedUrl) {
		try {
			// If starting a viewer for the URL throws, for example because no installed app
			// handles it, the error goes to reportRedirectError and is not propagated.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(encodedUrl)));
		} catch (Exception e) {
			reportRedirectError(context, encodedUrl, e);
		}	
	}
	
	static void reportRedirectError(Context context, String encodedUrl, Exception e) {
		if(encodedUrl.startsWith("market://") && android.os.Build.MODEL.equals("google_sdk")) {
			TapForTap.notify(context, "No Google Play", "This link normally goes to Google Play, but there is no Google Play app in the Android emulator.");
		} else {
			if(e != null) {
				Log.d(TAG, "Failed to open url: " + encodedUrl, e);
			} else {
				Log.d(TAG, "Failed to open url: " + encodedUrl);
			}
		}		
		
	}
	
	private static ImageCache imageCache;
	static ImageCache getImageCache(Context context) {
		// Built on the first call and kept for the life of the process. When a directory is given,
		// it is a DiskImageCache rooted there.
		if(imageCache == null) {
			File cacheDir = getCacheDir(context);
			if(cacheDir == null) {
				imageCache =  ImageCache.getImageCache();
			} else {
				imageCache = DiskImageCache.getImageCache(cacheDir);
			}
		}
		return imageCache;
	}
	
	static File getCacheDir(Context context) {
		// Starts from the app's internal cache. With WRITE_EXTERNAL_STORAGE granted on API 8 or
		// later, it switches to the external cache when that storage is mounted, or on API 9+ when
		// external storage is not removable. The result is the "tft-cache" subdirectory of the
		// chosen cache.
		File cacheDir = context.getCacheDir();
		if(canUseExternalStorage(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				cacheDir = context.getExternalCacheDir();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !Environment.isExternalStorageRemovable()) {
				cacheDir = context.getExternalCacheDir();
			}
		}
		
		return new File(cacheDir, "tft-cache");
	}
	
	private static boolean canUseExternalStorage(Context context) {
        return (context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }
	
	private static final List<Map<String, String>> requestTimes = new ArrayList<Map<String, String>>();
	
	static List<Map<String, String>> getRequestTimes() {
		// Returns the live list, so a caller iterating it should synchronize on it, as the add and
		// clear methods here do.
		return requestTimes;
	}
	
	static void clearRequestTimes() {
		synchronized (requestTimes) {
			requestTimes.clear();
		}
	}
	
	/*
	 * Instead of clearing all of them, we clear just the first 'amount' of them.
	 */
	static void clearRequestTimes(int amount) {
		// Example: with 5 entries, amount 5 clears them all at once, amount 2 drops the two
		// oldest, and amount 8 stops after 5 removals once the list is empty.
		if(amount == requestTimes.size()) {
			clearRequestTimes();
		} else {
			synchronized (requestTimes) {				
				// Removes from the front, so the oldest entries go first, until amount are gone or
				// the list is empty.
				for(int i = 0; i < amount && !requestTimes.isEmpty(); i++) {
					requestTimes.remove(0);
				}
			}
		}
	}
	
	static void addRequestTimes(Map<String, String> data) {		
		synchronized (requestTimes) {
			requestTimes.add(data);
		}
	}
}
