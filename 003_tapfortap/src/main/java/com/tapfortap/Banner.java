/*
 * Shows ads in two alternating BannerAd web views and slides the next one up when its page
 * finishes loading. startShowingAds initializes the SDK, and success leads to getBannerAd. That
 * method fetches an ad, gives it to one child, clears the other, logs impressions and schedules
 * the next fetch through RolloverTimerTask after the ad's refresh rate. Fetches are put off while
 * the screen is off or the view is hidden, and scheduling stops when auto-rollover is off or ads
 * are stopped. Listener callbacks are posted to the view's thread.
 */
package com.tapfortap;

import android.content.Context;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import org.json.JSONException;

public final class Banner extends ViewFlipper {
  public static interface BannerListener {
    void bannerOnReceive(Banner banner);
    void bannerOnFail(Banner banner, String message, Throwable e);
    void bannerOnTap(Banner banner);
  }

  private static final String TAG = Banner.class.getName();
  private static final String BANNER_PATH = "ad/banner";

  private TapForTap.InitializationListener initializeResponseListener;
  private BannerListener bannerListener;

  private BannerAd banner1;
  private BannerAd banner2;
  private RolloverTimerTask rolloverTask;
  private PowerManager powerManager;

  private boolean autoRollover = true;
  private boolean stopped = false;
  /**
   * True means the next ad goes to banner1; it flips after each successful fetch.
   */
  private boolean show1 = true;
  /**
   * When set, ads are fetched even while the view is not shown.
   */
  private boolean forceLoad = false;

  private GestureDetector gestureDetector;

  public static Banner create(Context context, BannerListener listener) {
    Banner banner = new Banner(context, listener);

    // In the layout editor no ads are started.
    if (!banner.isInEditMode()) {
      banner.startShowingAds();
    }

    return banner;
  }

  public static Banner create(Context context) {
    return create(context, DefaultBannerListener.DEFAULT_LISTENER);
  }

  private Banner(Context context, BannerListener bannerListener) {
    super(context);

    init(context, bannerListener);
  }

  public Banner(Context context, AttributeSet attributes) {
    super(context, attributes);

    // A view inflated from XML ignores all events until setListener supplies a real listener.
    init(context, new BannerListener() {
      @Override
      public void bannerOnReceive(Banner banner) { }

      @Override
      public void bannerOnFail(Banner banner, String message, Throwable e) { }

      @Override
      public void bannerOnTap(Banner banner) { }
    });

    startShowingAds();
  }

  private void init(Context context, BannerListener bannerListener) {
    // In edit mode no children, timer or services are made, and startShowingAds and stopShowingAds
    // return early.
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
    gestureDetector = new GestureDetector(getContext().getApplicationContext(), new GestureListener());

    setInAnimation(getDefaultInAnimation());
    setOutAnimation(getDefaultOutAnimation());

    banner1 = createBannerAd(context, bannerListener);
    banner2 = createBannerAd(context, bannerListener);

    // banner2 is child 0 and is displayed first while empty. The first ad goes to banner1, and
    // showNext on its page load flips to index 1, which is banner1.
    addView(banner2);
    addView(banner1);

    initializeResponseListener = getInitializeResponseListener();

    rolloverTask = new RolloverTimerTask(new Runnable() {
      @Override
      public void run() {
        getBannerAd();
      }
    });

    powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
  }

  public void startShowingAds() {
    if (isInEditMode()) return;

    // The pending rollover timer is stopped before initialization starts a new fetch.
    stopShowingAds();

    stopped = false;

    TapForTap.initialize(getContext(), initializeResponseListener);
  }

  public void stopShowingAds() {
    if (isInEditMode()) return;

    stopped = true;
    rolloverTask.stopTimerTask();
  }

  public void enableAutoRollover() {
    autoRollover = true;
  }

  public void disableAutoRollover() {
    autoRollover = false;
  }

  public void enableForceLoad() {
    forceLoad = true;
  }

  public void disableForceLoad() {
    forceLoad = false;
  }

  private BannerAd createBannerAd(Context context, BannerListener bannerListener) {
    BannerAd banner = new BannerAd(context, new WebBannerAdClient(), bannerListener);
    banner.setLayoutParams(new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.WRAP_CONTENT,
          FrameLayout.LayoutParams.WRAP_CONTENT));
    return banner;
  }

  public void setListener(BannerListener bannerListener) {
    // A null listener falls back to the default one. Both children are updated so their events
    // reach the same listener.
    if (bannerListener == null) {
      this.bannerListener = DefaultBannerListener.DEFAULT_LISTENER;

      banner1.setResponseListener(DefaultBannerListener.DEFAULT_LISTENER);
      banner2.setResponseListener(DefaultBannerListener.DEFAULT_LISTENER);
    } else {
      this.bannerListener = bannerListener;

      banner1.setResponseListener(bannerListener);
      banner2.setResponseListener(bannerListener);
    }
  }

  private class WebBannerAdClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView view, String url) {
      // Each finished page flips to the other child and tells the listener an ad arrived.
      showNext();
      postOnReceive();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      TapForTapLog.e(TAG, description + ":" + failingUrl);
      postOnFailureToReceive(description + ":" + failingUrl, null);
    }
  }

  private void getBannerAd() {
    // The screen being off is checked first and retried every 5 s; a hidden view is retried every
    // 1 s unless forceLoad is set.
    if (!powerManager.isScreenOn()) {
      tryIn(5 * 1000);
      return;
    }

    if (!isShown() && !forceLoad) {
      tryIn(1000);
      return;
    }

    AdRequest.start(BANNER_PATH, new AdRequest.ResponseListener() {
      @Override
      public void onSuccess(Ad ad) {
        // The child that gets the ad alternates. For example, with show1 true banner1 loads the
        // ad, banner2 is cleared, and show1 becomes false for the next round.
        if (show1) {
          banner1.setAd(ad);
          banner2.setAd(null);
        } else {
          banner1.setAd(null);
          banner2.setAd(ad);
        }

        try {
          ImpressionRequest.start(ad.getImpressionIds());
        } catch (JSONException e) {
          TapForTapLog.e(TAG, "Failed to log impression.", e);
        }

        show1 = !show1;

        // The refresh rate is in seconds; 1000L keeps the product a long, so a rate of 60
        // schedules 60000 ms.
        tryIn(ad.getRefreshRate() * 1000L);
      }

      @Override
      public void onFailure(String message, Throwable e) {
        // A failed request is tried again in 30 s, the refresh rate of an ad that gives none.
        postOnFailureToReceive(message, e);
        tryIn(30 * 1000L);
      }
    });
  }
  @Override
  protected void onDetachedFromWindow() {
    try {
      super.onDetachedFromWindow();
    } catch (IllegalArgumentException e) {
      stopFlipping();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    float density = getResources().getDisplayMetrics().density;

    // Each ratio compares the space to a 320x50 dp banner. Example with density 2, 640x200 px:
    // widthRatio 1 and heightRatio 2, so width limits and height becomes ceil(0.15625*640) = 100,
    // since 0.15625 is 50/320.
    double widthRatio = width / (320.0 * density);
    double heightRatio = height / (50.0 * density);

    // Fit the 320x50 banner shape into the available space
    if (widthRatio <= heightRatio) {
      height = (int) Math.ceil(0.15625 * width);
    } else {
      // Example with density 2, 1280x100 px: widthRatio 2 and heightRatio 1, so width becomes
      // 6.4*100 = 640.
      width = (int) Math.ceil((320 / 50.0) * height);
    }

    for (int i = 0; i < getChildCount(); i++) {
      // Children are measured with the incoming specs, not the fitted size.
      getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
    }

    setMeasuredDimension(width, height);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Returning true claims every touch for this view, so children never see it; taps reach them
    // only through the gesture listener.
    gestureDetector.onTouchEvent(event);

    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    gestureDetector.onTouchEvent(event);

    return true;
  }

  private boolean tryIn(long delay) {
    // False means nothing was scheduled, either because auto-rollover is off or because ads are
    // stopped.
    if (!autoRollover || stopped) return false;

    rolloverTask.tryIn(delay);

    return true;
  }

  private TapForTap.InitializationListener getInitializeResponseListener() {
    return new TapForTap.InitializationListener() {
      @Override
      public void onSuccess(boolean isInitialized) {
        // Ads stopped while initializing stay stopped.
        if (!stopped) {
          getBannerAd();
        }
      }

      @Override
      public void onFail(String message, Throwable e) {
        postOnFailureToReceive("Failed to initialize", e);
      }
    };
  }

  private class GestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
      ((BannerAd)getCurrentView()).onTap(event.getX(), event.getY());
      return true;
    }
  }

  void postOnReceive() {
    // post runs the listener on the view's UI thread, whatever thread reported the event.
    post(new Runnable() {
      @Override
      public void run() {
        bannerListener.bannerOnReceive(Banner.this);
      }
    });
  }

  void postOnFailureToReceive(final String message, final Throwable e) {
    post(new Runnable() {
      @Override
      public void run() {
        bannerListener.bannerOnFail(Banner.this, message, e);
      }
    });
  }

  private TranslateAnimation getDefaultOutAnimation() {
    // The outgoing view slides up by one parent height over 750 ms; fillAfter keeps it at its end
    // position.
    TranslateAnimation anim = new TranslateAnimation(
        TranslateAnimation.RELATIVE_TO_PARENT,
        0.0f,
        TranslateAnimation.RELATIVE_TO_PARENT,
        0.0f,
        TranslateAnimation.RELATIVE_TO_PARENT,
        0.0f,
        TranslateAnimation.RELATIVE_TO_PARENT,
        -1.0f);

    anim.setDuration(750);
    anim.setFillEnabled(true);
    anim.setFillAfter(true);

    return anim;
  }

  private TranslateAnimation getDefaultInAnimation() {
    // The incoming view slides up from one parent height below into place over 750 ms.
    TranslateAnimation anim = new TranslateAnimation(
        TranslateAnimation.RELATIVE_TO_PARENT,
        0.0f,
        TranslateAnimation.RELATIVE_TO_PARENT,
        0.0f,
        TranslateAnimation.RELATIVE_TO_PARENT,
        1.0f,
        TranslateAnimation.RELATIVE_TO_PARENT,
        0.0f);

    anim.setDuration(750);
    anim.setFillEnabled(true);
    anim.setFillAfter(true);

    return anim;
  }
}
