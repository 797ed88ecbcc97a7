package com.tapfortap;

/**
 * {@code DefaultAppWallListener} is the default implementation that will be used
 * if no listener is specified when an {@code AppWall} is created.
 */
public class DefaultAppWallListener implements AppWall.AppWallListener {
    private static final String TAG = DefaultAppWallListener.class.getName();
    /**
     * Shared instance used by create(Context).
     */
    static final AppWall.AppWallListener DEFAULT_LISTENER = new DefaultAppWallListener();

    @Override
    public void appWallOnReceive(AppWall appWall) {
        TapForTapLog.d(TAG, appWall.hashCode() + ": appWallOnReceive.");
    }

    @Override
    public void appWallOnFail(AppWall appWall, String message, Throwable t) {
        TapForTapLog.d(TAG, appWall.hashCode() + ": appWallOnFail because: " + message, t);
    }

    @Override
    public void appWallOnTap(AppWall appWall) {
        TapForTapLog.d(TAG, appWall.hashCode() + ": appWallOnTap.");
    }

    @Override
    public void appWallOnShow(AppWall appWall) {
        TapForTapLog.d(TAG, appWall.hashCode() + ": appWallOnShow.");
    }

    @Override
    public void appWallOnDismiss(AppWall appWall) {
        TapForTapLog.d(TAG, appWall.hashCode() + ": appWallOnDismiss.");
    }
}
