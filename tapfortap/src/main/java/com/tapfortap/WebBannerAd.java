/*
 * A WebView that shows one banner ad image and handles taps on it. setAd stores the ad and loads a
 * small centred HTML page containing the ad's first image, optionally scaled to measuredWidth. A
 * GestureDetector turns single taps into onTap, which logs the tap, tells the listeners and opens
 * the ad's link. Listeners are held through weak references and told about events using the parent
 * view, which must be a BannerAd or a Banner depending on which listener is set.
 */
package com.tapfortap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

import org.json.JSONException;

class WebBannerAd extends WebView {

	private static final String TAG = WebBannerAd.class.getName();

	private final GestureDetector gestureDetector;

	private Ad ad;

	/**
	 * A weak reference so this view does not keep the listener alive. A collected listener simply
	 * gets no callbacks.
	 */
	private WeakReference<BannerAd.BannerAdListener> responseListener;

	/**
	 * Set instead of responseListener when this view is a child of a Banner.
	 */
	private WeakReference<Banner.BannerListener> bannerListener = new WeakReference<Banner.BannerListener>(null);

	/**
	 * The width in pixels that the image is shown at, or 0 for its own width.
	 */
	private int measuredWidth = 0;
	
	WebBannerAd(Context context, WebViewClient webViewClient, final BannerAd.BannerAdListener responseListener) {
		super(context);
		WebSettings settings = getSettings();
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setLoadWithOverviewMode(true);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setWebViewClient(webViewClient);
		setBackgroundColor(Color.TRANSPARENT);
		
		this.responseListener = new WeakReference<BannerAd.BannerAdListener>(responseListener);
		// Built with the application context so the detector does not hold the Activity.
		gestureDetector = new GestureDetector(getContext()
				.getApplicationContext(), new GestureListener());
	}

	WebBannerAd(Context context, WebViewClient webViewClient, Banner.BannerListener bannerListener) {
		// The cast picks the BannerAdListener constructor. This leaves responseListener empty, and
		// the Banner listener is set afterwards.
		this(context, webViewClient, (BannerAd.BannerAdListener) null);
		setResponseListener(bannerListener);
	}

	void setMeasuredWidth(int measuredWidth) {
		this.measuredWidth = measuredWidth;
	}
	
	void setAd(Ad ad) {
		try {
			this.ad = ad;
			// On null the ad is cleared but no page is loaded, so the view keeps whatever it
			// showed before, and later taps are ignored.
			if (ad == null) {
				return;
			}
			final String imageUrl = ad.getFirstFileUrl();
			// The URL is HTML-encoded so quotes in it cannot break out of the src attribute.
			final String body = "<head><style type='text/css'>body{" +
					"margin:auto auto;" +
					"text-align:center;" +
					"} " +
					"</style></head>" +
					"<body>" +
					"<img src=\"" + TextUtils.htmlEncode(imageUrl) + "\"" + getImageWidth() + "/>" +
					"</body>";
			// WebView content is loaded on the main thread, so the load is posted there. This lets
			// setAd be called from another thread.
			Utils.postToMainLooper(new Runnable() {
				@Override
				public void run() {
					loadDataWithBaseURL("fake://not/needed", body, "text/html", "utf-8", "");
				}
			});
		} catch (JSONException e) {
			onFail("Failed to get URL from json.", e);
		}
	}

	/**
	 * The image's width in CSS pixels, which are density independent.
	 */
	private String getImageWidth() {
		if (measuredWidth == 0) {
			return "";
		}
		// Converts device pixels to CSS pixels: measuredWidth 480 at density 1.5 gives
		// width="320".
		return " width=\"" + Math.round(measuredWidth / getResources().getDisplayMetrics().density) + "\"";
	}

	private void onFail(String message, Throwable e) {
		BannerAd.BannerAdListener bannerAdListener = responseListener.get();
		if (bannerAdListener != null) {
			// Both listener kinds are checked, so whichever one is set, or both, receives the
			// failure.
			bannerAdListener.bannerAdOnFail((BannerAd) getParent(), message, e);
		}
		Banner.BannerListener listener = bannerListener.get();
		if (listener != null) {
			listener.bannerOnFail((Banner) getParent(), message, e);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// The detector's result is ignored, so the WebView still handles every event normally.
		return super.onTouchEvent(event);
	}
	
	void postOnTap() {
		// Posted so listener callbacks run on the view's thread after the tap handling has
		// finished.
		post(new Runnable() {
			@Override
			public void run() {
				BannerAd.BannerAdListener bannerAdListener = responseListener.get();
				if (bannerAdListener != null) {
					bannerAdListener.bannerAdOnTap((BannerAd) getParent());
				}
				Banner.BannerListener listener = bannerListener.get();
				if (listener != null) {
					listener.bannerOnTap((Banner) getParent());
				}
			}
		});
	}
	
    void setResponseListener(BannerAd.BannerAdListener responseListener) {
    	this.responseListener = new WeakReference<BannerAd.BannerAdListener>(responseListener);
    }

    void setResponseListener(Banner.BannerListener bannerListener) {
    	this.bannerListener = new WeakReference<Banner.BannerListener>(bannerListener);
    }

	/**
	 * Logs the tap at (x, y) and opens the ad. Without an ad the tap is ignored.
	 */
	boolean onTap(float x, float y) {
		// Returning true still consumes the tap even when there is no ad.
		if (ad == null) {
			return true;
		} else {
			try {
				// The tap is logged and listeners are notified before the link opens. A JSON error
				// in getFirstImpressionId skips all three steps.
				TapRequest.start(ad.getFirstImpressionId(), x, y);
				postOnTap();
				// When URIUtils.loadUrl returns false, the URL is opened with a plain ACTION_VIEW
				// intent instead.
				if (!URIUtils.loadUrl(getContext(), ad.getFirstUrl())) {
					Intent clickIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(ad.getFirstUrl()));
					getContext().startActivity(clickIntent);
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				onFail("Failed to parse json.", e);
				return false;
			}
		}
	}
    
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			// Only single tap-ups count as taps. Scrolls and flings never reach onTap.
			return onTap(event.getX(), event.getY());
		}

	}

}
