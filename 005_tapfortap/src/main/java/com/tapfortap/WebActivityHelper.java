package com.tapfortap;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * WebActivityHelper is a class you can use to interact with HTML content
 * shown in a webview.
 */
public interface WebActivityHelper {	

	/**
	 * Set the reference to the web activity being used.
	 */
	abstract void setWebActivity(TapForTapActivity activity);
	
	/**
	 * Notifies when the ready URL or HTML content has finished loading.
	 */
	abstract void onReady(WebView webView);
	
	/**
	 * Return true to handle the URL instead of letting the web view load it.
	 */
	abstract boolean shouldOverrideUrlLoading(String url);
	
	/**
	 * Return true if the back press was handled.
	 * Return false to let the activity handle it.
	 */	
	abstract boolean onBackPressed();
	
	/**
	 * Set the reference to the web activity extras.
	 */
	abstract void setExtras(Bundle extras);
}
