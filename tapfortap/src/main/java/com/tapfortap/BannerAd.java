package com.tapfortap;

import android.content.Context;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewFlipper;

/**
 * {@code BannerAd} is a view that rolls over ads automatically or manually.
 */
public final class BannerAd extends ViewFlipper {
    private static final String TAG = BannerAd.class.getName();
    private static final String BANNER_PATH = "ad/banner";

    /**
     * Ads keep rotating until disbleAutoRollover or stopShowingAds is called.
     */
    private boolean autoRollover = true;
    private boolean stopped = false;
    /**
     * Chooses which banner receives the next ad. It is flipped after every successful request.
     */
    private boolean show1 = true;

    private TapForTap.InitializationListener initializeResponseListener;
    private BannerAdListener bannerAdListener;
    private WebBannerAd banner1;
    private WebBannerAd banner2;
    private RolloverTimerTask rolloverTask;
    private PowerManager powerManager;

    /**
     * Get a {@code BannerAd} using the {@link BannerAdListener} specified to get callbacks when
     * the {@code BannerAd} receives, fails to receive, or is tapped.
     * <p/>
     * <em>Note</em> TapForTap suggests using an anonymous inner class or an outer class, as
     * Activities holding a reference to BannerAd may leak memory.
     *
     * @param context          {@link Context} used to create this {@code BannerAd}.
     * @param responseListener {@link BannerAdListener} to use for callbacks.
     * @return the newly created {@code BannerAd}.
     */
    public static BannerAd createAndShow(Context context, BannerAdListener responseListener) {
        BannerAd result = new BannerAd(context, responseListener);
        result.startShowingAds();
        return result;
    }

    /**
     * Get a {@code BannerAd} with default logging sent when the {@code BannerAd} receives, fails
     * to receive, or is tapped.
     *
     * @param context {@link Context} used to create this {@code BannerAd}.
     * @return the newly created {@code BannerAd}
     */
    public static BannerAd createAndShow(Context context) {
        return createAndShow(context, DefaultBannerAdListener.DEFAULT_RESPONSE_LISTENER);
    }

    private BannerAd(Context context, BannerAdListener responseListener) {
        super(context);
        init(context, responseListener);
    }

    /**
     * {@code BannerAd} contructor for use in xml layouts.  If you're creating a new {@code
     * BannerAd} programmatically, please use {@link #createAndShow(Context)} or {@link
     * #createAndShow(Context, BannerAd.BannerAdListener)}.
     *
     * @param context {@link Context} used to create this {@code BannerAd}.
     * @param attrs   {@link android.util.AttributeSet} to use for this {@code BannerAd}.
     */
    public BannerAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, new BannerAdListener() {
            @Override
            public void bannerAdOnReceive(BannerAd ad) {
                // do nothing.
            }

            @Override
            public void bannerAdOnFail(BannerAd ad, String message, Throwable e) {
                // do nothing.
            }

            @Override
            public void bannerAdOnTap(BannerAd ad) {
                // do nothing.
            }
        });
        // In the layout editor init leaves every field null, so ads must not be started.
        if (!isInEditMode()) {
            startShowingAds();
        }
    }

    private void init(Context context, BannerAdListener bannerAdListener) {
        // In the layout editor nothing is created, so no network or timer work is set up there.
        if (isInEditMode()) {
            initializeResponseListener = null;
            this.bannerAdListener = null;
            banner1 = null;
            banner2 = null;
            rolloverTask = null;
            powerManager = null;
            return;
        }

        this.bannerAdListener = bannerAdListener;

        setInAnimation(getDefaultInAnimation());
        setOutAnimation(getDefaultOutAnimation());
        // Two banners alternate: one loads the next ad while the other stays visible.
        banner1 = createBannerAd(context, bannerAdListener);
        banner2 = createBannerAd(context, bannerAdListener);
        // banner2 is child 0 and shown first, and the first ad goes to banner1 at child 1.
        // showNext then always lands on the banner that just loaded, wrapping back to child 0 for
        // the next ad.
        addView(banner2);
        addView(banner1);

        initializeResponseListener = getInitializeResponseListener();
        // The timer task runs getBannerAd each time a scheduled try comes due.
        rolloverTask = new RolloverTimerTask(new Runnable() {
            @Override
            public void run() {
                getBannerAd();
            }
        });

        powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    }

    private WebBannerAd createBannerAd(Context context, BannerAdListener bannerAdListener) {
        final WebBannerAd bannerAd = new WebBannerAd(context, new WebBannerAdClient(), bannerAdListener);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bannerAd.setLayoutParams(layoutParams);
        return bannerAd;
    }

    /**
     * Start loading and displaying ads.
     */
    public void startShowingAds() {
        // Cancels any pending try first, then clears stopped. The first request is scheduled only
        // once initialization succeeds.
        stopShowingAds();
        stopped = false;
        TapForTap.initialize(getContext(), initializeResponseListener);
    }

    /**
     * Stop loading and displaying ads. Useful to stop network activity on an inactive {@code BannerAd}.
     */
    public void stopShowingAds() {
        stopped = true;
        rolloverTask.stopTimerTask();
    }

    /**
     * Start rolling over this {@code BannerAd}. The ads returned from TapForTap will contain
     * the suggested rollover rate which will be used to rollover the ads in this {@code BannerAd}.
     */
    public void enableAutoRollover() {
        autoRollover = true;
    }

    /**
     * Stop rolling over this {@code BannerAd}.
     */
    public void disbleAutoRollover() {
        autoRollover = false;
    }

    /**
     * Get a banner ad using the TapForTap API. If the screen is on and the {@code BannerAd} is
     * shown, request a new {@link Ad}. If an {@link Ad} is retrieved successfully, show the {@link
     * Ad} on the {@code BannerAd} and attempt to rollover in the suggested rollover rate. If the
     * screen is off or the {@code BannerAd} is not shown, schedule an attempt to refresh the
     * {@code BannerAd} in 5 seconds.
     */
    private void getBannerAd() {
        // Requests are skipped while the screen is off or the view is hidden. Polling continues
        // every 5 seconds until both conditions hold.
        if (powerManager.isScreenOn() && isShown()) {
            AdRequest.start(BANNER_PATH, new AdRequest.ResponseListener() {
                @Override
                public void onSuccess(Ad ad) {
                    if (show1) {
                        banner1.setAd(ad);
                    } else {
                        banner2.setAd(ad);
                    }
                    show1 = !show1;
                    // The refresh rate is in seconds, so a rate of 30 schedules the next try in
                    // 30000 ms. The new ad becomes visible only when its page finishes loading.
                    tryIn(ad.getRefreshRate() * 1000L);
                }

                @Override
                public void onFailure(String message, Throwable e) {
                    postOnFailureToReceive(message, e);
                    // A failed request is tried again in 30 s, the refresh rate of an ad that
                    // gives none.
                    tryIn(30 * 1000L);
                }
            });
        } else {
            tryIn(5000);
        }
    }

    /**
     * Listener calls are posted to this view's thread, since request results arrive from the
     * background request thread.
     */
    void postOnReceive() {
        post(new Runnable() {
            @Override
            public void run() {
                bannerAdListener.bannerAdOnReceive(BannerAd.this);
            }
        });
    }

    void postOnFailureToReceive(final String message, final Throwable e) {
        post(new Runnable() {
            @Override
            public void run() {
                bannerAdListener.bannerAdOnFail(BannerAd.this, message, e);
            }
        });
    }

    private TapForTap.InitializationListener getInitializeResponseListener() {
        return new TapForTap.InitializationListener() {
            @Override
            public void onSuccess(boolean isUpdated) {
                // Without auto rollover the one request is made here, unless the ads were
                // stopped meanwhile.
                if (!tryIn(0L) && !stopped) {
                    getBannerAd();
                }
            }

            @Override
            public void onFail(String reason, Throwable e) {
                postOnFailureToReceive("Failed to initialize", e);
            }
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        float devicePixelDensity = getResources().getDisplayMetrics().density;
        double bannerWidthInPixels = 320.0 * devicePixelDensity;
        double bannerHeightInPixels = 50.0 * devicePixelDensity;

        int width;
        int height;
        // Compares how many banner widths and banner heights fit the parent, to see which side
        // limits. At density 2, a 720x300 parent gives 720/640 = 1.125 against 300/100 = 3. Width
        // stays 720 and height becomes ceil(50/320 * 720) = 113.
        if (parentWidth / bannerWidthInPixels <= parentHeight / bannerHeightInPixels) {
            width = parentWidth;
            height = (int) Math.ceil(50.0 / 320.0 * parentWidth);
        } else {
            height = parentHeight;
            width = (int) Math.ceil(320.0 / 50.0 * parentHeight);
        }

        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            // Children are measured with the parent's specs, not with the computed width and
            // height.
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Set the {@link com.tapfortap.BannerAd.BannerAdListener} for use by this instance. If null is
     * passed as {@link com.tapfortap.BannerAd.BannerAdListener} the default one will be used.
     *
     * @param responseListener the {@link com.tapfortap.BannerAd.BannerAdListener} to register.
     */
    public void setBannerAdListener(BannerAdListener responseListener) {
        if (responseListener == null) {
            bannerAdListener = DefaultBannerAdListener.DEFAULT_RESPONSE_LISTENER;
        } else {
            bannerAdListener = responseListener;
        }
        banner1.setResponseListener(bannerAdListener);
        banner2.setResponseListener(bannerAdListener);
    }

    /**
     * Interface for receiving and handling callbacks from a {@code BannerAd}.
     */
    public interface BannerAdListener {
        void bannerAdOnReceive(BannerAd ad);

        void bannerAdOnFail(BannerAd ad, String reason, Throwable e);

        void bannerAdOnTap(BannerAd ad);
    }

    private class WebBannerAdClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Flipping waits for the page to finish, so the old ad stays on screen while the new
            // one loads.
            showNext();
            postOnReceive();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            TapForTapLog.e(TAG, description + ":" + failingUrl);
            postOnFailureToReceive(description + ":" + failingUrl, null);
        }
    }

    /**
     * Returns false without scheduling when auto rollover is off or the banner is stopped. That
     * ends the fetch cycle until startShowingAds runs again.
     */
    private boolean tryIn(long milliseconds) {
        if (!autoRollover || stopped) {
            return false;
        }
        rolloverTask.tryIn(milliseconds);
        return true;
    }

    private TranslateAnimation getDefaultOutAnimation() {
        // The outgoing banner slides up by one parent height over 750 ms. Fill-after holds it at
        // the end position.
        TranslateAnimation outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1);
        outAnimation.setDuration(750);
        outAnimation.setFillEnabled(true);
        outAnimation.setFillAfter(true);
        return outAnimation;
    }

    private TranslateAnimation getDefaultInAnimation() {
        // The incoming banner slides up from one parent height below into place, in step with the
        // outgoing one.
        TranslateAnimation inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0);
        inAnimation.setDuration(750);
        inAnimation.setFillEnabled(true);
        inAnimation.setFillAfter(true);
        return inAnimation;
    }
}
