package com.tapfortap;

/**
 * {@code DefaultBannerListener} is the default implementation that will be used
 * if no listener is specified when a {@code Banner} is created.
 */
public class DefaultBannerListener implements Banner.BannerListener {
    private static final String TAG = DefaultBannerListener.class.getName();
    /**
     * Shared instance used by create(Context) and when setListener is given null.
     */
    static final Banner.BannerListener DEFAULT_LISTENER = new DefaultBannerListener();

    @Override
    public void bannerOnReceive(Banner banner) {
        TapForTapLog.v(TAG, banner.hashCode() + " : bannerOnReceive");
    }

    @Override
    public void bannerOnFail(Banner banner, String reason, Throwable e) {
        TapForTapLog.e(TAG, banner.hashCode() + " : bannerOnFail because: " + reason, e);
    }

    @Override
    public void bannerOnTap(Banner banner) {
        TapForTapLog.v(TAG, banner.hashCode() + " : bannerOnTap");
    }
}
