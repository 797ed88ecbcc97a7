/*
 * Manages one full-screen ad slot: it loads an ad through initialization and AdRequest, holds it
 * until asked to show, starts FullScreenAdActivity with the ad's serialized form, and turns the
 * activity's broadcasts into listener callbacks. Shared flags order the steps: loading blocks
 * overlapping requests, readyToShow marks an unshown ad in nextAd, showing marks an ad on screen,
 * and showWhenReady defers a show until a load completes or the current ad is dismissed. All
 * listener callbacks are posted to the main looper.
 */
package com.tapfortap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.json.JSONException;

class FullScreenAd {
  private static final String TAG = FullScreenAd.class.getName();
  /**
   * Keys for the intent extras that showAd attaches when it starts the activity.
   */
  static final String FULL_SCREEN_AD_TYPE = "com.tapfortap.full_screen_ad_type";
  static final String FULL_SCREEN_AD = "com.tapfortap.full_screen_ad";
  
  enum FullScreenAdType {
    APP_WALL("app-wall"),
    INTERSTITIAL("interstitial");
    
    private final String type;
    FullScreenAdType(String type) {
      this.type = type;
    }
    String getType() { return this.type; };
  };
  
  interface ResponseListener {
    void fullScreenOnReceive();
    void fullScreenOnFail(String message, Throwable throwable);
    void fullScreenOnShow();
    void fullScreenOnTap();
    void fullScreenOnDismiss();
  }

  private final BroadcastReceiver receiver;
  private final IntentFilter filter;
  private final ResponseListener responseListener;
  private final TapForTap.InitializationListener initializeResponseListener;
  private final Context context;
  private final String path;
  private final String type;
  
  /**
   * ad is the one on screen, used to match broadcasts; nextAd is the loaded ad waiting to be
   * shown.
   */
  private Ad ad;
  private Ad nextAd;
  private boolean readyToShow = false;
  private boolean showWhenReady = false;
  private boolean showing = false;
  private boolean loading = false;
  private boolean loadNext = false;

  static FullScreenAd create(Context context, String path, String type, ResponseListener responseListener) {
    return new FullScreenAd(context, path, type, responseListener);
  }
  
  private FullScreenAd(Context context, String path, String type, ResponseListener responseListener) {
    this.responseListener = responseListener;
    // The application context is used both to register the receiver and to start the activity,
    // which is why FLAG_ACTIVITY_NEW_TASK is added.
    this.context = context.getApplicationContext();
    this.path = path;
    this.type = type;
    initializeResponseListener = getInitializeResponseListener();
    receiver = new FullScreenAdReceiver();
    filter = new IntentFilter();
    // The receiver is registered only while an ad is showing and unregistered on dismiss or error.
    filter.addAction("FULL_SCREEN_AD_EVENT");
  }
  
  void showAndLoadNext() {
    // loadNext is set on every call, so a later show() turns off the preload that showAndLoadNext
    // turned on.
    loadNext = true;
    showAd();
  }
  
  void show() {
    loadNext = false;
    showAd();
  }
  
  void showAd() {
    TapForTapLog.d(TAG, "Starting to show a full screen ad.");
    if (readyToShow && !showing) {
      TapForTapLog.d(TAG, "Showing a full screen ad.");
      showing = true;
      readyToShow = false;
      
      // nextAd moves into ad before any preload starts, so a new load can replace nextAd without
      // breaking the impression-id match for the ad on screen.
      ad = nextAd;
      if (loadNext) {
        load();
      }
      // Registering before starting the activity means its first broadcasts can be received.
      context.registerReceiver(receiver, filter);

      Intent intent = new Intent(context, FullScreenAdActivity.class);
      intent.putExtra(FULL_SCREEN_AD_TYPE, type);
      intent.putExtra(FULL_SCREEN_AD, ad.getAdAsString());
      /*
       * FLAG_ACTIVITY_NO_ANIMATION dictates how this new activity enters the stack.
       * We don't want any animation if anything since this is a modal.    
       */
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } else {
      TapForTapLog.d(TAG, "No full screen ad ready to show, loading a new one.");
      if (showing) {
        TapForTapLog.w(TAG, "You have called show before the previous ad was dismissed. This will cause a new ad to be shown as soon as it soon it is downloaded and the previous ad is dismissed. Use the InterstitialAd.ResponseListener to make sure you are showing ads when you intend to.");
      } else {
        TapForTapLog.w(TAG, "You have called show before a new ad is ready. This will cause an ad to show as soon as it is downloaded. This may cause ads to show at an undesirable time if the user has poor network connectivity. Check isReadyToShow or use the InterstitialAd.ResponseListener to make sure you are showing ads when you intend to.");
      }
      // The deferred show runs from the request's onSuccess or, if an ad is on screen, from its
      // dismiss broadcast once the next ad is ready.
      showWhenReady = true;
      load();
    }
    
  }
  
  public void load() {
    // Every load goes through initialization, whose listener either announces an ad that is
    // already waiting again or requests a new one.
    TapForTap.initialize(context, initializeResponseListener);
  }
  
  boolean isReadyToShow() {
    return readyToShow;
  }
  
  void getFullScreenAd() {
    TapForTapLog.d(TAG, "Getting a full screen ad.");
    // A duplicate request is dropped, not queued; a pending showWhenReady is still honored when
    // the running request completes.
    if (loading) {
      TapForTapLog.d(TAG, "Already loading a full screen ad.");
      return;
    }
    loading = true;
    
    AdRequest.start(path, new AdRequest.ResponseListener() {
      
      @Override
      public void onSuccess(final Ad ad) {
        // The flags are set before postOnReceive and showAd, so showAd sees readyToShow true and
        // shows this ad.
        nextAd = ad;
        loading = false;
        readyToShow = true;
        postOnReceive();
        if (showWhenReady) {
          showWhenReady = false;
          showAd();
        }
      }
      
      @Override
      public void onFailure(String message, Throwable throwable) {
        TapForTapLog.e(TAG, "Failed to get a full screen ad: " + message);
        // showWhenReady is left set, so a later successful load still shows its ad right away.
        loading = false;
        readyToShow = false;
        postOnFail(message, throwable);
      }
    });
  }
  
  private TapForTap.InitializationListener getInitializeResponseListener() {
    return new TapForTap.InitializationListener() {
      public void onSuccess(boolean success) {
        if (readyToShow) {
          postOnReceive();
        } else {
          getFullScreenAd();
        }
      }
      
      public void onFail(String message, Throwable throwable) {
        postOnFail("Failed to initialize: " + message, throwable);
      }
    };
  }
  
  private void postOnReceive() {
    Utils.postToMainLooper(new Runnable() {
      public void run() {
        responseListener.fullScreenOnReceive();
      }
    });
  }
  
  private void postOnFail(final String message, final Throwable throwable) {
    Utils.postToMainLooper(new Runnable() {
      @Override
      public void run() {
        responseListener.fullScreenOnFail(message, throwable);
      }
    });
  }
  
  private void postOnShow() {
    Utils.postToMainLooper(new Runnable() {
      @Override
      public void run() {
        responseListener.fullScreenOnShow();
      }
    });
  }
  
  private void postOnTap() {
    Utils.postToMainLooper(new Runnable() {
      @Override
      public void run() {
        responseListener.fullScreenOnTap();
      }
    });
  }
  
  private void postOnDismiss() {
    Utils.postToMainLooper(new Runnable() {
      @Override
      public void run() {
        responseListener.fullScreenOnDismiss();
      }
    });
  }
  
  
  private class FullScreenAdReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      // Broadcasts for other ads are ignored by matching against the first impression id of the ad
      // on screen; a JSONException from that lookup is reported as a failure.
      String impressionId = extras.getString("impression_id");
      
      try {
        if (impressionId.equals(ad.getFirstImpressionId())) {
          String event = extras.getString("event");
          
          if (event.equals("show")) {
            postOnShow();
          } else if (event.equals("tap")) {
            postOnTap();
          } else if (event.equals("dismiss")) {
            try {
              // An IllegalArgumentException from a receiver that is no longer registered is logged
              // and ignored so the dismiss still completes.
              context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
              TapForTapLog.d(TAG, "Failed to un-register receiver for some reason...");
            }
            showing = false;
            postOnDismiss();
            // a show called while this ad was on screen is performed now that the next ad is ready
            if (showWhenReady && readyToShow) {
              showWhenReady = false;
              showAd();
            }
          } else if (event.equals("error")) {
            try {
              context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
              TapForTapLog.d(TAG, "Failed to un-register receiver for some reason...");
            }
            // Unlike dismiss, an error does not perform a deferred show.
            showing = false;
            
            String message = extras.getString("message");
            postOnFail(message, new Exception("Failed to render html."));
          }
        }
      } catch (JSONException ex) {
        postOnFail("Failed to parse json.", ex);
      }
    }
    
  }
}
