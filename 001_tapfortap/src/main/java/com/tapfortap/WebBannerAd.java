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

	private WeakReference<BannerAd.BannerAdListener> responseListener;
	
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
		gestureDetector = new GestureDetector(getContext()
				.getApplicationContext(), new GestureListener());
	}
	
	void setAd(Ad ad) {
		try {
			this.ad = ad;
			final String imageUrl = ad.getFirstFileUrl();
			final String body = "<head><style type='text/css'>body{" +
					"margin:auto auto;" +
					"text-align:center;" +
					"} " +
					"</style></head>" +
					"<body>" +
					"<img src=\"" + TextUtils.htmlEncode(imageUrl) + "\"/>" +
					"</body>";
			Utils.postToMainLooper(new Runnable() {
				@Override
				public void run() {
					loadDataWithBaseURL("fake://not/needed", body, "text/html", "utf-8", "");
				}
			});
		} catch (JSONException e) {
			BannerAd.BannerAdListener bannerAdListener = responseListener.get();
			if (bannerAdListener != null) {
				bannerAdListener.bannerAdOnFail((BannerAd) getParent(), "Failed to get URL from json.", e);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
	
	void postOnTap() {
		post(new Runnable() {
			@Override
			public void run() {
				BannerAd.BannerAdListener bannerAdListener = responseListener.get();
				if (bannerAdListener != null) {
					bannerAdListener.bannerAdOnTap((BannerAd) getParent());
				}
			}
		});
	}
	
    void setResponseListener(BannerAd.BannerAdListener responseListener) {
    	this.responseListener = new WeakReference<BannerAd.BannerAdListener>(responseListener);
    }
    
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			if (ad == null) {
				return true;
			} else {
				try {
					TapRequest.start(ad.getFirstImpressionId(), event.getX(),
							event.getY());
					postOnTap();
					if (!URIUtils.loadUrl(getContext(), ad.getFirstUrl())) {
						Intent clickIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(ad.getFirstUrl()));
						getContext().startActivity(clickIntent);
					}
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
					BannerAd.BannerAdListener bannerAdListener = responseListener.get();
					if (bannerAdListener != null) {
						bannerAdListener.bannerAdOnFail((BannerAd) getParent(), "Failed to parse json.", e);
					}
					return false;
				}
			}
		}

	}

}
