/*
 * Full-screen, title-less Activity that shows an HTML string or a URL from its launching Intent's
 * extras in a WebView, and passes navigation, page-ready and back events to a WebActivityHelper.
 * onCreate copies the extras into a field, and getUrl, hasHtml, getHtml and getJson all read that
 * field. The helper is made on first use, from a class named in the "helper-class" extra or as
 * DefaultWebActivityHelper, and is then reused for the life of the Activity.
 */
package com.tapfortap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

public class TapForTapActivity extends Activity {
	private static final String TAG = "com.tapfortap.TapForTapActivity";
	
	private WebActivityHelper helper = null;
	private WebView webView;
	private Bundle extras = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        Intent intent = getIntent();
        if(intent != null) {
        	extras = intent.getExtras();
        }
        
        // requestWindowFeature has to run before setContentView, so the title bar is dropped
        // before any layout is built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
                
        LinearLayout mainLayout = new LinearLayout(this);        
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT); 

        webView = new WebView(this);
	    webView.setLayoutParams(params);
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setLoadsImagesAutomatically(true);
	    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	    webView.setWebViewClient(new MyWebViewClient());
	    webView.setWebChromeClient(new MyWebChromeClient());
	    
	    // The "html" extra wins: when it is present, the "url" extra is ignored even if it is set.
	    if(hasHtml()) {
	    	webView.loadDataWithBaseURL(null, getHtml(), "text/html", "UTF-8", null);
	    } else {
	    	webView.loadUrl(getUrl());
	    }
	    
	    mainLayout.addView(webView);
        setContentView(mainLayout);
	}
	
	@Override
	public void onBackPressed() {
		// The helper gets the first chance to handle the back press. Only when it returns false
		// does the default behaviour run, and a NullPointerException or IllegalStateException from
		// it is logged, not rethrown.
		if(!getHelper().onBackPressed()){
			try {
				super.onBackPressed(); // Calls finish();
			} catch(NullPointerException e) {
				Log.e(TAG, "Failed to run onBackpressed", e);
			} catch(IllegalStateException e) {
				Log.e(TAG, "Failed to run onBackpressed", e);
			}
		}
	}
	
	public String getUrl() {
		if(extras != null) {
			String url = extras.getString("url");
			return url != null ? url : "";
		}
		return "";
	}
	
	public boolean hasHtml() {
		return extras != null && extras.containsKey("html");
	}
	
	public String getHtml() {
		if(extras != null) {
			String html = extras.getString("html");
			return html != null ? html : "";
		}
		return "";
	}
	
	/**
	 * Gives "{}" when the extras exist but have no "json" key, and "" when there are no extras at
	 * all.
	 */
	public String getJson() {
		if(extras != null) {
			String json = extras.getString("json");
			return json != null ? json : "{}";
		}
		return "";
	}
	
	public WebView getWebView() {
		return webView;
	}
	
	public WebActivityHelper getHelper() {
		if(helper == null) {
			// Instantiate user defined web activity helper, if available.
			String helperClass = getIntent().getExtras().getString("helper-class");
			if(helperClass != null) {
				try {
					helper = (WebActivityHelper)Class.forName(helperClass).newInstance();
				} catch (InstantiationException e) {
					Log.d(TAG, "invalid helper class", e);
				} catch (IllegalAccessException e) {
					Log.d(TAG, "invalid helper class", e);
				} catch (ClassNotFoundException e) {
					Log.d(TAG, "invalid helper class", e);
				}
			}			
			
			// If we don't have a custom helper, then we instantiate the default helper
			if(helper == null) {
				helper = new DefaultWebActivityHelper(this);				
			}
			
			// Custom and default helpers alike get the Activity and the Intent extras here, before
			// the helper is first returned.
			helper.setWebActivity(this);
			helper.setExtras(getIntent().getExtras());
		}
		return helper;
	}
	
	private class MyWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.equals(getUrl()) == false) {
				if(url.startsWith("market://") || url.contains("play.google.com")) {
					Utils.openUrl(TapForTapActivity.this, url);
					return true;
				} else if(getHelper().shouldOverrideUrlLoading(url)) {
					return true;
				}
			}
			
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// && binds tighter than ||, so onReady fires when HTML content has finished loading
			// under the about:blank base, or when the finished URL equals the "url" extra.
			if(hasHtml() && url.equals("about:blank") || (getUrl() != null && getUrl().equals(url))) {
				if(getHelper() != null) {
					getHelper().onReady(webView);
				}
			}
			super.onPageFinished(view, url);
		}
		
	}
	
	private class MyWebChromeClient extends WebChromeClient{
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Log.d(TAG, "JS alert from " + url + ": " + message);
			return super.onJsAlert(view, url, message, result);
		}
	}
}
