package com.tapfortap;

import android.content.Context;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import org.json.JSONException;

/** A ViewFlipper which shows and rotates through Tap for Tap banner ads. */
public final class Banner extends ViewFlipper {
  private static final String TAG = Banner.class.getName();
  private static final String BANNER_PATH = "ad/banner";

  private BannerListener bannerListener;
  private WebBannerAd banner1;
  private WebBannerAd banner2;
  private TapForTap.InitializationListener initializeResponseListener;
  /**
   * Drives the request loop: each tryIn schedules the next getBannerAd call.
   */
  private RolloverTimerTask rolloverTask;
  private PowerManager powerManager;
  private boolean autoRollover = true;
  private boolean stopped = false;
  /**
   * Chooses which BannerAd receives the next ad; it flips after every successful response.
   */
  private boolean show1 = true;
  private boolean forceLoad = false;
  private GestureDetector gestureDetector;

  /** Notified on banner ad responses (success or failure) */
  public interface BannerListener {
    /** banner ad received and ready to show */
    public void bannerOnReceive(Banner banner);
    /** banner ad failed, message will explain */
    public void bannerOnFail(Banner banner, String message, Throwable t);
    /** user touched banner ad */
    public void bannerOnTap(Banner banner);
  }
  
  /**
   * Create a banner view in code.
   * 
   * @param context         the Context the Banner is running in, usually an Activity
   * @param bannerListener  a reference to a listener for Banner 
   *                        events, see {@link BannerListener}.
   */
  public static Banner create(final Context context, 
                              final BannerListener bannerListener) {
    final Banner banner = new Banner(context, bannerListener);
    // In edit mode init leaves every field null, so ads must not be started.
    if (!banner.isInEditMode())
      banner.startShowingAds();
    
    return banner;
  }

  public static Banner create(final Context context) {
    return create(context, DefaultBannerListener.DEFAULT_LISTENER);
  }
  
  private Banner(final Context context, final BannerListener bannerListener) {
    super(context);
    init(context, bannerListener);
  }
  
  private void init(final Context context, final BannerListener bannerListener) {
    // Public methods check isInEditMode before touching these fields, because they stay null in
    // edit mode.
    if (isInEditMode()) {
      initializeResponseListener = null;
      this.bannerListener = null;
      banner1 = null;
      banner2 = null;
      rolloverTask = null;
      powerManager = null;
      
      return;
    }
    
    this.bannerListener = bannerListener;
    gestureDetector =
      new GestureDetector(getContext().getApplicationContext(), 
                          new GestureListener());
    
    setInAnimation(getDefaultInAnimation());
    setOutAnimation(getDefaultOutAnimation());
    
    banner1 = createBannerAd(context, bannerListener);
    banner2 = createBannerAd(context, bannerListener);
   
    // ViewFlipper first displays child 0, which is banner2. The first ad goes to banner1 (show1
    // starts true), and showNext in onPageFinished flips to it. Ads are therefore always loaded
    // into the view that is not currently displayed.
    addView(banner2);
    addView(banner1);
    
    initializeResponseListener = getInitializeResponseListener();
        
    rolloverTask = new RolloverTimerTask(new Runnable() {
                                           public void run() {
                                             Banner.this.getBannerAd();
                                           }
                                         });
    
    powerManager = (PowerManager) getContext().getSystemService(
      Context.POWER_SERVICE);
  }
  
  public Banner(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    init(context, new BannerListener() {
           @Override public void bannerOnTap(Banner banner) { }
           @Override public void bannerOnFail(Banner banner, String message,
                                              Throwable t) { }
           @Override public void bannerOnReceive(Banner banner) { }
         });
    startShowingAds();
  }
  
  /** start requesting and showing ads */
  public void startShowingAds() {
    if (isInEditMode()) return;
    
    // Cancels any pending rollover before reinitializing. The first request is made from the
    // initialization listener's onSuccess.
    stopShowingAds();
    stopped = false;
    
    TapForTap.initialize(getContext(), initializeResponseListener);
  }
  
  /** stop requesting ads */
  public void stopShowingAds() {
    if (isInEditMode()) return;
    
    stopped = true;
    rolloverTask.stopTimerTask();
  }
  
  /** keep calling server and rotating banners until stopped */
  public void enableAutoRollover()  { autoRollover = true;  }
  /** call server only when {@link #startShowingAds()} is called again */
  public void disableAutoRollover() { autoRollover = false; }
  
  /** keep calling server even when hidden behind other views */
  public void enableForceLoad()  { forceLoad = true;  }
  /** stop calling server when not visible to user */
  public void disableForceLoad() { forceLoad = false; }
  
  /**
   * Register a listener for banner events, see {@link BannerListener}.
   * You can also register a listener when the view is created in code by
   * using {@link #create}.
   */
  public void setListener(final BannerListener bannerListener) {
    // A null argument falls back to the default listener, so bannerListener is never null after
    // this call. WebBannerAd holds the listener weakly, and this field keeps it reachable.
    if (null == bannerListener) {
      this.bannerListener = DefaultBannerListener.DEFAULT_LISTENER;
      banner1.setResponseListener(DefaultBannerListener.DEFAULT_LISTENER);
      banner2.setResponseListener(DefaultBannerListener.DEFAULT_LISTENER);
    } else {
      this.bannerListener = bannerListener;
      banner1.setResponseListener(bannerListener);
      banner2.setResponseListener(bannerListener);
    }
  }

  private void getBannerAd() {
    // With the screen off, the check is retried in 5 s. When the view is hidden and forceLoad is
    // off, it is retried in 1 s. No request is sent in either case.
    if (!powerManager.isScreenOn()) {
      tryIn(5000);
      return;
    }
    if (!isShown() && !forceLoad) {
      tryIn(1000);
      return;
    }
    
    AdRequest.start(BANNER_PATH, new AdRequest.ResponseListener() {
        @Override
        public void onSuccess(final Ad ad) {
          // The displayed view's ad is set to null, so taps on it are ignored by WebBannerAd.onTap
          // until the flip.
          if (show1) {
            banner1.setAd(ad);
            banner2.setAd(null);
          } else {
            banner1.setAd(null);
            banner2.setAd(ad);
          }
          
          try {
            // The impression is recorded once the ad is assigned, before its page has finished
            // loading.
            ImpressionRequest.start(ad.getImpressionIds());
          } catch (final JSONException e) {
            TapForTapLog.e(TAG, "Failed to log impression.", e);
          }
          
          show1 = !show1;
          
          // The refresh rate is in seconds; 30 becomes 30000 ms, and the 1000L keeps the product a
          // long.
          tryIn(ad.getRefreshRate() * 1000L);
        }

        @Override
        public void onFailure(final String message, final Throwable throwable) {
          postOnFailureToReceive(message, throwable);
          // A failed request is tried again in 30 s, the refresh rate of an ad that gives none.
          tryIn(30 * 1000L);
        }
      });
  }
  
  /**
   * Delivers the callback on the UI thread, also while the banner is not attached yet (AdMob
   * attaches it only after its onReceivedAd).
   */
  void postOnReceive() {
    Utils.postToMainLooper(new Runnable() {
        public void run() { bannerListener.bannerOnReceive(Banner.this); }
      });
  }

  void postOnFailureToReceive(final String message, final Throwable throwable) {
    Utils.postToMainLooper(new Runnable() {
        public void run() { 
          bannerListener.bannerOnFail(Banner.this, message, throwable); }
      });
  }
  
  private TapForTap.InitializationListener getInitializeResponseListener() {
    return new TapForTap.InitializationListener() {
      @Override
      public void onSuccess(final boolean isConfigured) {
        // isConfigured is ignored; any successful initialization starts the first request, unless
        // the ads were stopped meanwhile.
        if (!stopped)
          Banner.this.getBannerAd();
      }
    
      @Override
      public void onFail(final String message, final Throwable throwable) {
        postOnFailureToReceive("Failed to initialize", throwable);
      }
    };
  }
  
  /**
   * Fits the largest 320:50 box inside the given size. Example at density 2 with a 720x200 spec:
   * the ratios are 1.125 and 2, so width limits and height = ceil(50/320*720) = 113. Children are
   * measured with the unscaled specs.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    int height = View.MeasureSpec.getSize(heightMeasureSpec);
    
    final float density = getResources().getDisplayMetrics().density;
    final double widthNeeded = 320.0 * density;
    final double heightNeeded = 50.0 * density;
    
    final double widthRatio = width / widthNeeded;
    final double heightRatio = height / heightNeeded;
    
    // we pick one side of our normal rectangle and scale to either
    // match the width or height of the view. The sides of the rectangle
    // are in the ratio 320x50
    if (widthRatio <= heightRatio) {
      height = (int) Math.ceil((50 / 320.0) * width);
    } else {
      width = (int) Math.ceil((320 / 50.0) * height);
    }

    final int childCount = getChildCount();
    for (int i = 0; i < childCount; i++)
      getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
    
    setMeasuredDimension(width, height);

    if (!isInEditMode()) {
      banner1.setMeasuredWidth(width);
      banner2.setMeasuredWidth(width);
    }
  }
  
  /**
   * Schedules only while auto rollover is on and ads are not stopped; otherwise the request loop
   * ends here.
   */
  private boolean tryIn(final long milliseconds) {
    if (autoRollover && !stopped) {
      rolloverTask.tryIn(milliseconds);
      return true;
    }
    return false;
  }
  
  /**
   * Slides the old banner up by the full parent height over 750 ms. fillAfter keeps it at the end
   * position.
   */
  private TranslateAnimation getDefaultOutAnimation() {
    TranslateAnimation outAnimation =
      new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                             Animation.RELATIVE_TO_PARENT, 0.0f,
                             Animation.RELATIVE_TO_PARENT, 0.0f,
                             Animation.RELATIVE_TO_PARENT, -1.0f);
    outAnimation.setDuration(750);
    outAnimation.setFillEnabled(true);
    outAnimation.setFillAfter(true);
    
    return outAnimation;
  }
  
  /**
   * Slides the new banner in from one parent height below, over the same 750 ms.
   */
  private TranslateAnimation getDefaultInAnimation() {
    final TranslateAnimation inAnimation =
      new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                             Animation.RELATIVE_TO_PARENT, 0.0f,
                             Animation.RELATIVE_TO_PARENT, 1.0f,
                             Animation.RELATIVE_TO_PARENT, 0.0f);
    inAnimation.setDuration(750);
    inAnimation.setFillEnabled(true);
    inAnimation.setFillAfter(true);

    return inAnimation;
  }
  
  private WebBannerAd createBannerAd(final Context context, 
                                  final BannerListener bannerListener) {
    final WebBannerAd bannerAd = new WebBannerAd(context, new WebBannerAdClient(), bannerListener);
    bannerAd.setLayoutParams(
      new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                   FrameLayout.LayoutParams.WRAP_CONTENT));
    return bannerAd;
  }
  
  @Override
  protected void onDetachedFromWindow() {
    // An IllegalArgumentException from the superclass is not propagated; flipping is stopped
    // instead.
    try {
      super.onDetachedFromWindow();
    } catch (final IllegalArgumentException e) {
      stopFlipping();
    }
  }
  
  /**
   * Returning true takes every touch away from the child WebViews. Taps reach an ad only through
   * gestureDetector.
   */
  @Override
  public boolean onInterceptTouchEvent(final MotionEvent event) { 
    gestureDetector.onTouchEvent(event);
    return true;
  }
    
  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    gestureDetector.onTouchEvent(event);
    return true;
  }
 
  private class WebBannerAdClient extends WebViewClient {
    public void onPageFinished(WebView view, String url) {
      // Flipping waits until the new ad's page has loaded, so the previous banner stays up until
      // then.
      Banner.this.showNext();
      Banner.this.postOnReceive();
    }
    
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
      TapForTapLog.e(TAG, description + ":" + failingUrl);
      Banner.this.postOnFailureToReceive(description + ":" + failingUrl, null);
    }
  }
    
  private class GestureListener extends GestureDetector.SimpleOnGestureListener {
    public boolean onSingleTapUp(final MotionEvent event) {
      // The cast holds because init only adds WebBannerAd children.
      final WebBannerAd bannerAd = (WebBannerAd) Banner.this.getCurrentView();
      bannerAd.onTap(event.getX(), event.getY());
      return true;
    }
  }
}
