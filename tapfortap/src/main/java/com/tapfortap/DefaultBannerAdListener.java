package com.tapfortap;

/**
 * {@code DefaultBannerAdListener} is the default implementation that will be used
 * if no listener is specified when a {@code BannerAd} is created.
 */
public class DefaultBannerAdListener implements BannerAd.BannerAdListener {
    private static final String TAG = DefaultBannerAdListener.class.getName();
    /**
     * Shared instance used by createAndShow(Context) and when setBannerAdListener is given null.
     */
    static final BannerAd.BannerAdListener DEFAULT_RESPONSE_LISTENER = new DefaultBannerAdListener();

    @Override
    public void bannerAdOnReceive(BannerAd ad) {
        TapForTapLog.v(TAG, ad.hashCode() + " : bannerAdOnReceive");
    }

    @Override
    public void bannerAdOnFail(BannerAd ad, String reason, Throwable e) {
        // Failures log at error level. Receive and tap log only at verbose, and the tap line
        // carries no hash code.
        TapForTapLog.e(TAG, ad.hashCode() + " : bannerAdOnFail because: " + reason, e);
    }

    @Override
    public void bannerAdOnTap(BannerAd ad) {
        TapForTapLog.v(TAG, "bannerAdOnTap");
    }
}
