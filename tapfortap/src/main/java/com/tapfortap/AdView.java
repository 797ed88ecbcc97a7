/*
 * Shows a horizontal row of ad images fetched from the ad server and reloads them on a timer.
 * loadAds waits 300 ms on the refresh Timer, then on the UI thread loadAdsWithAppId cancels that
 * Timer and, if the view is shown, gathers time, layout, network and device fields and starts
 * FillAdsTask. FillAdsTask posts them to ad/fill, turns each ad line of the reply into a map, and
 * hands the list to displayAds on the UI thread, which builds one ImageView per ad and loads each
 * image on its own thread. The next load comes from the reply's refresh line, after 30 s when a
 * fill fails for any reason but an invalid app id, or after 10 s while the view is hidden.
 * refreshTimer and stopped are shared by the UI, Timer and background threads, and the Timer is
 * replaced each time it is cancelled.
 */
package com.tapfortap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AdView extends LinearLayout {

	/**
	 * Every call to these callbacks is made on the UI thread: didReceiveAd after displayAds has
	 * built the buttons, didFailToReceiveAd with a reason such as "network error" or the server's
	 * text.
	 */
	public interface AdViewListener {
		void didReceiveAd();
		void didFailToReceiveAd(String errorMessage);
	}
	
	public enum Gender {
		NONE, MALE, FEMALE
	}
	
	private static final String TAG = "com.tapfortap.AdView";
	
	/**
	 * The buttons of the latest fill, in ad order; null until the first displayAds.
	 */
	private List<ImageView> adButtons;
	/**
	 * Both constructors cast their context, so building an AdView from a context that is not an
	 * Activity throws ClassCastException.
	 */
	private Activity activity;
	private String appId;
	private Gender gender;
	private Location location;
	/**
	 * Zero or below sends an empty device[age].
	 */
	private int age;
	/**
	 * Created on demand by getRefreshTimer and set to null after each cancel, so every reference
	 * goes through getRefreshTimer.
	 */
	private Timer refreshTimer;
	/**
	 * Set by stopLoadingAds and cleared by loadAds. A fill that is still running then schedules no
	 * further load.
	 */
	private volatile boolean stopped = false;
	
	private AdViewListener listener;
	
	public AdView(Context context) {
		super(context);
		this.activity = (Activity) context;
		this.gender = AdView.Gender.NONE;
		setOrientation(LinearLayout.HORIZONTAL);
	}
	
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = (Activity) context;
		this.gender = AdView.Gender.NONE;
		setOrientation(LinearLayout.HORIZONTAL);
	}

	/**
	 * Also reached from RefreshTimerTask on the Timer thread; the actual load is moved to the UI
	 * thread, so the listener and views are only touched there.
	 */
	public void loadAds() {
		stopped = false;
		// Load after a short delay
		getRefreshTimer().schedule(new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An id from setAppId wins; with neither set, loadAdsWithAppId reports the
						// missing id.
						loadAdsWithAppId(appId != null ? appId : TapForTap.getDefaultAppId());
					}});
			}}, 300);
	}
	
	/**
	 * Cancelling drops every task still queued on the Timer, including a pending 300 ms load or
	 * refresh.
	 */
	public synchronized void stopLoadingAds() {
		stopped = true;
		if (refreshTimer != null) {
			getRefreshTimer().cancel();
			refreshTimer = null;
		}
	}

	private void loadAdsWithAppId(String appId) {
		// Validate app id
		if (appId == null) {
			if (listener != null) {
				listener.didFailToReceiveAd("Cannot load ads without a Tap for Tap ID");
			} else {
				Log.w(TAG, "Cannot load ads without a Tap for Tap ID");
			}
			return;
		}

		// Reset timer (if one exists). A cancelled Timer throws IllegalStateException on schedule(),
		// so the field is cleared and getRefreshTimer() builds a new one. The lock keeps a running
		// fill from scheduling on the Timer in between.
		synchronized (this) {
			getRefreshTimer().cancel();
			refreshTimer = null;
		}

		// isShown is false while this view or an ancestor is not visible; the retry goes through
		// loadAds, so it runs about 10.3 s later.
		if (!isShown()) {
			// Try again in 10 seconds
			getRefreshTimer().schedule(new RefreshTimerTask(), 10000);
			return;
		}
		
		// Set up parameters for API
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_id", 		appId));
		params.add(new BasicNameValuePair("weekday", 		isWeekday() ? "true" : "false"));
		params.add(new BasicNameValuePair("work_hours", 	isWorkHours() ? "true" : "false"));
		params.add(new BasicNameValuePair("time_block", 	getTimeBlock()));
		params.add(new BasicNameValuePair("dimensions", 	getAdDimensions()));
		params.add(new BasicNameValuePair("coordinates", 	getAdCoordinates()));
		params.add(new BasicNameValuePair("opacity", 		getAdOpacity()));
		params.add(new BasicNameValuePair("network", 		getNetwork()));
		params.addAll(getDeviceInfo());
		
		// AsyncTask.execute must be called on the UI thread; runOnUiThread runs the task at once
		// when already there, as it is when reached through loadAds.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new FillAdsTask().execute(params);
			}});
	}
	
	/**
	 * No active network gives "offline"; types other than wifi and mobile give "unknown".
	 */
	private String getNetwork() {
		ConnectivityManager connMgr = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		if (activeInfo == null) {
			return "offline";
		}
		int type = activeInfo.getType();
		if (type == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		} else if (type == ConnectivityManager.TYPE_MOBILE) {
			return "cell";
		}
		return "unknown";
	}
	
	/**
	 * Before layout both sizes are 0, giving "0x0".
	 */
	private String getAdDimensions() {
		return getWidth() + "x" + getHeight();
	}
	
	/**
	 * With no background getBackground returns null and the caught exception gives "(unknown)";
	 * note the order is top, then left.
	 */
	private String getAdCoordinates() {
		try {
			Rect bounds = getBackground().getBounds();
			return bounds.top + "," + bounds.left;
		} catch (Exception e) {
			return "(unknown)";
		}
	}
	
	/**
	 * Maps the background's PixelFormat opacity to a fraction: TRANSPARENT "0.00", TRANSLUCENT
	 * "0.50", OPAQUE "1.00".
	 */
	private String getAdOpacity() {
		try {
			int opacity = getBackground().getOpacity();
			if (opacity == PixelFormat.TRANSPARENT) {
				return "0.00";
			} else if (opacity == PixelFormat.TRANSLUCENT) {
				return "0.50";
			} else if (opacity == PixelFormat.OPAQUE) {
				return "1.00";
			} else {
				return "(unknown)";
			}
		} catch (Exception e) {
			return "(unknown)";
		}
	}
	
	/**
	 * Removes the buttons from the previous fill, then splits the width evenly. For example, 320
	 * px and 2 ads give two 160 px buttons. An empty fill leaves no buttons.
	 */
	private void displayAds(final List<Map<String, String>> ads) {
		if (adButtons != null) {
			for (ImageView button : adButtons) {
				((ViewGroup)button.getParent()).removeView(button);
			}
		}
		adButtons = new ArrayList<ImageView>();
		// Math.max keeps an empty list from dividing by zero; the integer division leaves the
		// remainder unused, so 321 px and 2 ads give two 160 px buttons.
		int maxAdWidth = getWidth() / Math.max(1, ads.size());
		int maxAdHeight = getHeight();
		for (final Map<String, String> ad : ads) {
			// Taken before the add, so it equals this button's position in adButtons, which
			// getImage uses.
			final int index = adButtons.size();
			final ImageView button = new ImageView(getContext());
			button.setFocusable(true);
			button.setClickable(true);
			button.setLayoutParams(new LinearLayout.LayoutParams(maxAdWidth, maxAdHeight));
							
			button.setScaleType(ImageView.ScaleType.FIT_CENTER);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Keys come from decodeUrlEncodedBody of the ad's line in the fill reply.
					String url = ad.get("url");
					if (url != null) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						getContext().startActivity(i);
						
					// No URL given: resolve the referral redirect instead
					} else {
						// A new thread because openReferralUrl does blocking network I/O.
						new Thread(new Runnable() {
							@Override
							public void run() {
								openReferralUrl(TapForTap.urlFor("go/" + ad.get("impression_id")));
							}
						}).start();
					}
				}
			});
			adButtons.add(button);
			addView(button);
			
			// Fetch the image in the background
			getImage(ad.get("image_url"), index);
		}
	}
	
	/**
	 * Downloads on a new thread and sets the bitmap on the UI thread. index refers to the
	 * adButtons list as it stood when the download started, which a later fill replaces.
	 */
	private void getImage(final String url, final int index) {
		final List<ImageView> buttons = adButtons;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();
					// decodeStream returns null for data it cannot decode, which leaves the button
					// with no image.
					final Bitmap bitmap = BitmapFactory.decodeStream(input);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							buttons.get(index).setImageBitmap(bitmap);
						}});
				} catch (IOException e) {
					Log.e(TAG, "Failed to fetch image at " + url + ".", e);
				}
			}}).start();
	}
	
	/**
	 * Redirects are not followed so that the 302's Location header can be read and opened in a
	 * viewer; any other status, or 0 when the connection failed, is only logged.
	 */
	private void openReferralUrl(String url) {
		HttpURLConnection connection = null;
		int statusCode = 0;
		
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setDoInput(true);
			connection.connect();
			statusCode = connection.getResponseCode();
			
		} catch (IOException exc) {
			Log.e(TAG, "Failed to open url: " + url, exc);
		}
		
		if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
			String location = connection.getHeaderField("Location");
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
				getContext().startActivity(i);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "Failed to open url: " + url, e);
			}
		} else {
			Log.e(TAG, "Failed to open url: " + url);
		}
	}
	
	/**
	 * TapForTap.getDeviceInfo builds a new list on each call, so these three entries are added to
	 * this request alone.
	 */
	private List<NameValuePair> getDeviceInfo() {
		List<NameValuePair> deviceInfo = TapForTap.getDeviceInfo(activity);
		deviceInfo.add(new BasicNameValuePair("device[age]", getAgeString()));
		deviceInfo.add(new BasicNameValuePair("device[gender]", getGenderString()));
		deviceInfo.add(new BasicNameValuePair("device[location]", getLocationString()));		
		return deviceInfo;
	}
	
	/**
	 * Runs on the Timer thread; loadAds moves the work to the UI thread.
	 */
	private class RefreshTimerTask extends TimerTask {
		@Override
		public void run() {
			loadAds();
		}
	}
	
	/**
	 * Splits on "&" then "=", URL-decodes both sides, skips empty keys and keeps only the text up
	 * to a second "=". For example, "impression_id=7&url=a%20b&x" gives impression_id "7", url "a
	 * b" and x "". A repeated key keeps its last value.
	 */
	private Map<String, String> decodeUrlEncodedBody(String body) {
		Map<String, String> data = new HashMap<String, String>();
		String [] pairs = TextUtils.split(body, "&");
		for (String pair : pairs) {
			String [] components = TextUtils.split(pair, "=");
			String key = components.length > 0 ? components[0] : "";
			String value = components.length > 1 ? components[1] : "";
			if (key.length() > 0) {
				try {
					data.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {}
			}
		}
		return data;
	}
	
	/**
	 * doInBackground returns whether onPostExecute should schedule the 30 s retry.
	 */
	private class FillAdsTask extends AsyncTask<List<NameValuePair>, Integer, Boolean> {	
		@Override
		protected Boolean doInBackground(List<NameValuePair>... paramList) {
			List<NameValuePair> params = paramList[0];
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(TapForTap.urlFor("ad/fill"));
			HttpResponse response = null;
			// Cleared only by an "ok" reply or by the reason "invalid app id"; every other failure
			// keeps it true.
			boolean shouldRetry = true;
			
			// Make HTTP request
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				response = httpClient.execute(httpPost);
			} catch (ClientProtocolException e) {
				if (listener != null) {
					didFailToReceiveAd("network error");
				} else {
					Log.e(TAG, "Failed to fill ads.", e);
				}
			} catch (IOException e) {
				if (listener != null) {
					didFailToReceiveAd("network error");
				} else {
					Log.e(TAG, "Failed to fill ads.", e);
				}
			}
			
			// Process response
			if (response != null && response.getStatusLine().toString().contains("200")) {
				try {
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					response.getEntity().writeTo(ostream);
					String responseBody = ostream.toString("UTF-8");
					String [] lines = TextUtils.split(responseBody, "\n");
					String status = lines[0];
					
					if (status.equals("ok")) {
						// Parse the ads
						final List<Map<String, String>> ads = new ArrayList<Map<String, String>>();
						for (String line : lines) {
							if (line.equals("ok")) {
								continue;
							}
							if (line.startsWith("refresh")) {
								// "refresh", one separator character, then the refresh time in seconds
								long refreshTime = 1000 * Long.parseLong(line.substring(8));
								// For example, "refresh=60" schedules the next load in 60000 ms. A
								// successful fill turns off the 30 s retry, so without a refresh
								// line the ads stay as they are. A stop ends the loading.
								synchronized (AdView.this) {
									if (!stopped) {
										getRefreshTimer().schedule(new RefreshTimerTask(), refreshTime);
									}
								}
							} else {
								Map<String, String> ad = decodeUrlEncodedBody(line);
								ads.add(ad);
							}
						}
					
						// Display the ads
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								displayAds(ads);
								if (listener != null) {
									listener.didReceiveAd();
								}
							}});
						shouldRetry = false;
					} else {
						String errorMessage = "(unknown)";
						if (lines.length > 1) {
							errorMessage = URLDecoder.decode(lines[1].replace("reason=", ""), "UTF-8");
						}
						
						if (listener != null) {
							didFailToReceiveAd(errorMessage);
						} else {
							Log.e(TAG, "Failed to fill ads: " + errorMessage);
						}
						
						if (errorMessage.equals("invalid app id")) {
							shouldRetry = false;
						}
					}
				} catch (UnsupportedEncodingException e) {
					if (listener != null) {
						didFailToReceiveAd("network error");
					} else {
						Log.e(TAG, "Failed to fill ads.", e);
					}
				} catch (IOException e) {
					if (listener != null) {
						didFailToReceiveAd("network error");
					} else {
						Log.e(TAG, "Failed to fill ads.", e);
					}
				}
			} else if (response == null){
				if (listener != null) {
					didFailToReceiveAd("network error");
				} else {
					Log.e(TAG, "Failed to fill ads.");
				}
			} else {
				// For a non-200 status the whole body becomes the error message.
				try {
					String body = EntityUtils.toString(response.getEntity(), "UTF-8");
					if (listener != null) {
						didFailToReceiveAd(body);
					} else {
						Log.e(TAG, "Failed to fill ads: " + body);
					}
				} catch (IOException exc) {
					if (listener != null) {
						didFailToReceiveAd("network error");
					} else {
						Log.e(TAG, "Failed to fill ads.", exc);
					}
				}
			}
			
			return shouldRetry;
		}
		
		/**
		 * Tells the listener on the UI thread, as a received fill is told.
		 */
		private void didFailToReceiveAd(final String errorMessage) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.didFailToReceiveAd(errorMessage);
					}
				}});
		}
		
		@Override
		protected void onPostExecute(Boolean shouldRetry) {
			if (shouldRetry && !stopped) {
				// Retry in 30 seconds
				getRefreshTimer().schedule(new RefreshTimerTask(), 30000);
			}
		}
	}
	
	// ================================================================
	// Time, date, location
	
	private boolean isWeekday() {
		// Uses the device's default time zone, as do the two methods below.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		return day != Calendar.SATURDAY && day != Calendar.SUNDAY;
	}
	
	private boolean isWorkHours() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Hours 9 through 17 inclusive, so 17:59 counts and 18:00 does not.
		return hour >= 9 && hour <= 17;
	}
	
	private String getTimeBlock() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The hour from 0 to 23 as text, e.g. "14" at 2 PM.
		return "" + hour;
	}
	
	// ================================================================
	// Demographic info
	
	private String getAgeString() {
		return age > 0 ? "" + age : "";
	}
	
	private String getGenderString() {
		// NONE, or a gender set to null, sends an empty string.
		return gender == Gender.MALE ? "m" : (gender == Gender.FEMALE ? "f" : "");
	}
	
	private String getLocationString() {
		// Locale.US keeps a dot as the decimal mark; latitude 37.5 gives "37.500000000".
		return location != null ? String.format(Locale.US, "%1.9f,%1.9f", location.getLatitude(), location.getLongitude()) : "";
	}

	/**
	 * A cancelled Timer cannot be reused, and each new Timer starts its own background thread.
	 */
	private Timer getRefreshTimer() {
		if (refreshTimer == null) {
			refreshTimer = new Timer();
		}
		return refreshTimer;
	}

	// ================================================================
	// Getters and setters
	
	public String getAppId() {
		return appId;
	}

	/**
	 * Used from the next load on; null falls back to TapForTap's default id.
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public AdViewListener getListener() {
		return listener;
	}

	/**
	 * With no listener, failures are written to the log instead.
	 */
	public void setListener(AdViewListener listener) {
		this.listener = listener;
	}
}
