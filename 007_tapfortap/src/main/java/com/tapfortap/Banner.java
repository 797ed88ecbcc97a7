/*
 * A banner view that alternates between two web ad views: each new ad is loaded into the hidden
 * view and shown by flipping once its page has finished loading. Control runs from startShowingAds
 * to TapForTap.initialize, then the init listener calls getBannerAd, which sends an AdRequest and
 * fills banner1 or banner2 by turns. WebBannerAdClient.onPageFinished then flips the view and
 * fires the receive callback. Every outcome goes through tryIn, which schedules the next
 * getBannerAd on the rollover timer only while autoRollover is on and stopped is false. A screen
 * that is off or a banner that is hidden backs off and retries instead of requesting.
 */
package com.tapfortap;

import android.content.Context;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

public final class Banner extends ViewFlipper {
  private static final String TAG = Banner.class.getName();
  
  
  /**
   * Interface for receiving ad events for <code>Banner</code> ads.
   */
  public static interface BannerListener {
    void bannerOnReceive(Banner banner);
    void bannerOnFail(Banner banner, String message, Throwable throwable);
    void bannerOnTap(Banner banner);
  }
  
  private static final String BANNER_PATH = "ad/banner";
  /**
   * Both this flag and stopped must allow it before tryIn schedules anything; this one is the
   * caller's toggle, while stopped follows start and stop.
   */
  private boolean autoRollover = true;
  private boolean stopped = false;
  /**
   * Picks the view that receives the next ad. Example: banner2 is child 0 and shows first, the
   * first ad goes into banner1 (child 1) and showNext reveals it, and the second ad then goes into
   * the now-hidden banner2.
   */
  private boolean show1 = true;
  private boolean forceLoad = false;
  private BannerListener bannerListener;
  private WebBannerAd banner1;
  private WebBannerAd banner2;
  private RolloverTimerTask rolloverTask;
  private PowerManager powerManager;
  private TapForTap.InitializationListener initializeResponseListener;
  
  /**
   * Factory method for receiving <code>Banner</code> ads.
   * 
   * @param context Android <code>Context</code>.
   * @param bannerListener <code>BannerListener</code> to listen for ad callbacks.
   * @return <code>Banner</code> created with the given parameters.
   */
  public static Banner create(Context context, BannerListener bannerListener) {
    Banner banner = new Banner(context, bannerListener);
    
    // Starting right after construction means initialization, and so the first request, begins as
    // soon as the banner is created.
    banner.startShowingAds();
    
    return banner;
  }
  
  /**
   * Factory method that does not require a listener.
   * 
   * @param context Android <code>Context</code>.
   * @return <code>Banner</code> created with the given parameters.
   */
  public static Banner create(Context context) {
    return create(context, DefaultBannerListener.DEFAULT_LISTENER);
  }
  
  private Banner(Context context, BannerListener bannerListener) {
    super(context);
    init(context, bannerListener);
  }
  
  private void init(Context context, BannerListener bannerListener) {
    if(isInEditMode()) {
      // if in the layout editor, all members get nulled
      initializeResponseListener = null;
      this.bannerListener = null;
      banner1 = null;
      banner2 = null;
      rolloverTask = null;
      powerManager = null;
      return;
    }
    
    this.bannerListener = bannerListener;

    setInAnimation(getDefaultInAnimation());
    setOutAnimation(getDefaultOutAnimation());
    
    banner1 = createBannerAd(context, bannerListener);
    banner2 = createBannerAd(context, bannerListener);
    // Adding banner2 first makes it the child shown at first, so the first ad, loaded into
    // banner1, arrives off screen.
    addView(banner2);
    addView(banner1);
    
    initializeResponseListener = getInitializeResponseListener();
    
    // The timer only runs getBannerAd; each request schedules the next one through tryIn, so the
    // cycle continues only while requests keep completing.
    rolloverTask = new RolloverTimerTask(new Runnable() {
      public void run() {
        getBannerAd();
      }
    });

    // Checked before every request, so the banner backs off while the screen is off.
    powerManager = ((PowerManager)getContext().getSystemService(Context.POWER_SERVICE));
  }
  
  /**
   * Starts showing ads. This will always begin initializing TapForTap. If you want
   * to stop showing ads, disable auto rollovers. This will stop any
   * automatic rollovers, but it will keep the Banner created so that
   * you can then enable rollovers again without having to create a new object.
   */
  public void startShowingAds() {
    // The rollover timer is stopped before stopped is cleared and initialization restarts the
    // cycle, so a restart begins from a single fresh request.
    stopShowingAds();

    stopped = false;
    // Requests begin only from the init listener's onSuccess, not from this call directly.
    TapForTap.initialize(this.getContext(), initializeResponseListener);
  }
  
  /**
   * Stops showing ads. This will cause the banner to stop automatically rolling over.
   * Once started, rollovers will started up again.
   */
  public void stopShowingAds() {
    // Setting stopped also makes tryIn refuse to reschedule, so a request already in flight won't
    // restart the timer when it completes.
    stopped = true;
    rolloverTask.stopTimerTask();
  }
  
  /**
   * Enables auto rollover. This is generally a bad idea to call manually unless
   * {@link #disableAutoRollover()} was called previously. 
   */
  public void enableAutoRollover() {
    // This only gates tryIn and schedules nothing itself; rollovers resume when the next request
    // completes and calls tryIn.
    autoRollover = true;
  }
  
  /**
   * Disables auto rollover. Once disabled, you will need to call {@link #enableAutoRollover() enableAutoRollover} to resume rollovers.  
   */
  public void disableAutoRollover() {
    // The timer is left running, but the next completion's tryIn schedules nothing, so the current
    // ad stays on screen.
    autoRollover = false;
  }
  
  /**
   * Enables force load. When force load is enabled, calling {@link #startShowingAds()} will cause ads to load immediately even though
   * the banner is non-visible state. This could be used for caching ads. This is disabled by default.
   */
  public void enableForceLoad() {
    forceLoad = true;
  }
  
  /**
   * Disables force load. When force load is disabled, calling {@link #startShowingAds()} when the banner is a non-visible state will cause ads will not be loaded until
   * the banner becomes visible. This is disabled by default.
   */
  public void disableForceLoad() {
    forceLoad = false;
  }
  
  /**
   * Sets the listener for tracking Banner events.
   * 
   * @param bannerListener The BannerListener that will receive the ad events. Null will cause the default listener to be used.
   */
  public void setListener(BannerListener bannerListener) {
    if (bannerListener == null) {
      this.bannerListener = DefaultBannerListener.DEFAULT_LISTENER;
    } else {
      this.bannerListener = bannerListener;
    }
    // Both views are updated, since each holds its own listener for its ad events.
    banner1.setResponseListener(this.bannerListener);
    banner2.setResponseListener(this.bannerListener);
  }

  private void getBannerAd() {
    // The screen check comes first (retry in 5 s), then visibility (retry in 1 s); both retries go
    // through tryIn, so nothing is scheduled while stopped or with rollover off.
    if (!powerManager.isScreenOn()) {
      // back off if the screen isn't on
      tryIn(5000L);
      return;
    }
    
    if (!isShown() && !forceLoad) {
      // If the View is not currently visible, we
      // might as well not request an ad since it
      // will never be viewed. However, we still want
      // to call refresh just in case the banner becomes
      // visible in the future.
      tryIn(1000L);
      return;
    }

    AdRequest.start(BANNER_PATH, new AdRequest.ResponseListener() {
      public void onSuccess(final Ad ad) {
        // The ad goes into the view that is hidden now; it is shown only when its page finishes
        // loading.
        if (show1) {
          banner1.setAd(ad);
        } else {
          banner2.setAd(ad);
        }
        
        show1 = !show1;
        
        // The refresh rate is in seconds, so a rate of 30 schedules the next request in 30000 ms.
        tryIn(ad.getRefreshRate() * 1000L);
      }
      
      public void onFailure(String message, Throwable throwable) {
        postOnFailureToReceive(message, throwable);
        // try again in 30 s, the refresh rate of an ad that gives none
        tryIn(30 * 1000L);
      }
    });
  }
  
  void postOnReceive() {
    // View.post runs the callback on the UI thread whatever thread calls this method.
    post(new Runnable() {
      public void run() {
        bannerListener.bannerOnReceive(Banner.this);
      }
    });
  }
  
  void postOnFailureToReceive(final String message, final Throwable throwable) {
    post(new Runnable() {
      public void run() {
        bannerListener.bannerOnFail(Banner.this, message, throwable);
      }
    });
  }
  
  private TapForTap.InitializationListener getInitializeResponseListener() {
    return new TapForTap.InitializationListener() {
      // The success flag is ignored; any successful initialization starts requesting.
      public void onSuccess(boolean success) {
        // ads stopped while initializing stay stopped
        if (!stopped) {
          getBannerAd();
        }
      }
      
      public void onFail(String message, Throwable throwable) {
        // The initializer's message is replaced by a fixed text, and nothing is rescheduled, so
        // ads don't start until startShowingAds is called again.
        postOnFailureToReceive("Failed to initialize", throwable);
      }
    };
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width  = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    float density = displayMetrics.density;

    // keep the banner's aspect ratio within the available space
    if ((width/(320.0*density)) <= (height/(50.0*density))) {
      height = (int)Math.ceil(width*0.15625);
    } else {
      width  = (int)Math.ceil(height*6.4);
    }

    final int count = getChildCount();
    for (int i = 0; i < count; i++) {
      final View child = getChildAt(i);
      // Children are measured with the incoming specs, not with the adjusted width and height.
      child.measure(widthMeasureSpec, heightMeasureSpec);
    }
    
    setMeasuredDimension(width, height);
  }
  
  /**
   * Returns whether a retry was scheduled; the callers here ignore the result.
   */
  private boolean tryIn(long delay) {
    if (autoRollover && !stopped) {
      rolloverTask.tryIn(delay);
      return true;
    }
    
    return false;
  }
  
  private TranslateAnimation getDefaultOutAnimation() {
    // Slides the outgoing view up by the parent's height over 750 ms; fill-after keeps it at its
    // final position.
    TranslateAnimation outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, -1.0f);
    outAnimation.setDuration(750);
    outAnimation.setFillEnabled(true);
    outAnimation.setFillAfter(true);
    return outAnimation;
  }

  private TranslateAnimation getDefaultInAnimation() {
    // The incoming view slides up from one parent height below, matching the out animation so the
    // two move together.
    TranslateAnimation inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f);
    inAnimation.setDuration(750);
    inAnimation.setFillEnabled(true);
    inAnimation.setFillAfter(true);
    return inAnimation;
  }
  
  /**
   * Used by Android to instantiate the Banner.
   * <p>
   * Call {@link #stopShowingAds()} to stop the automatic rollovers of this
   * <code>Banner</code>.
   * <p>
   * If you do not store Android XML layouts in your application, you can ignore this constructor.
   *
   * @param context Android <code>Context</code>.
   * @param attrs <code>AttributeSet</code> with all the <code>Banner</code>'s properties.
   */
  public Banner(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Banners inflated from XML get a do-nothing listener, which setListener can replace.
    BannerListener bannerListener = new BannerListener() {
      public void bannerOnTap(Banner banner) { }
      public void bannerOnFail(Banner banner, String message, Throwable throwable) { }
      public void bannerOnReceive(Banner banner) { }
    };
    init(context, bannerListener);
    // In edit mode init leaves every member null, so starting is skipped.
    if (!isInEditMode()) {
      startShowingAds();
    }
  }
  
  private WebBannerAd createBannerAd(Context context, BannerListener bannerListener) {
    // Each view gets its own client tied to this Banner, so either view finishing a page flips
    // this banner.
    WebBannerAd banner = new WebBannerAd(context, new WebBannerAdClient(), bannerListener);
    FrameLayout.LayoutParams params = 
      new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    banner.setLayoutParams(params);
    return banner;
  }
  
  private class WebBannerAdClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView webView, String url) {
      // The flip and the receive callback wait for the page to finish loading, not for the ad data
      // to arrive.
      Banner.this.showNext();
      Banner.this.postOnReceive();
    }

    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
      TapForTapLog.e(TAG, description + ":" + failingUrl);
      // No flip happens here, so the previous ad stays visible; the next request was already
      // scheduled when the ad data arrived.
      Banner.this.postOnFailureToReceive(description + ":" + failingUrl, null);
    }
  }

}
