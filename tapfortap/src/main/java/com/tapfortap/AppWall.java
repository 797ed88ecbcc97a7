package com.tapfortap;

import android.app.Activity;
import android.content.Context;

/**
 * <code>AppWall</code> loads full screen app wall ads and handles 
 * communication between Tap for Tap and your application.
 */
public final class AppWall {
  private static final String TAG = AppWall.class.getName();
  private static final String APP_WALL_PATH = "ad/app-wall";
  
  private FullScreenAd fullScreenAd;
  
  /**
   * Create an AppWall and start loading it.
   * 
   * @param context          the Context the AppWall is running in, 
   *                         usually an Activity
   * @param appWallListener  a reference to a listener for AppWall 
   *                         events, see {@link AppWallListener}
   */
  public static AppWall create(final Context context,
                               final AppWallListener appWallListener) {
    // An Activity listener only triggers a warning and is still used. The callbacks below hold it
    // for as long as the FullScreenAd lives.
    if (appWallListener instanceof Activity) {
      TapForTapLog.w(TAG,
        "Tap for Tap suggests not using an Activity as a "
        + "response listener as it may cause the Activity to leak. "
        + "Please use an anonymous inner class or a regular class. "
        + "Visit docs.example/doc/android for more details.");
    }
    
    final AppWall appWall = new AppWall();
    
    // Every FullScreenAd callback is handed to Utils.postToMainLooper rather than called inline.
    // Each one passes this AppWall, never the FullScreenAd.
    appWall.fullScreenAd =
        FullScreenAd.create(context, APP_WALL_PATH,
        FullScreenAd.FullScreenAdType.APP_WALL.getType(),
        new FullScreenAd.ResponseListener() {
      @Override
      public void fullScreenOnReceive() { postOnReceive(); }
      @Override
      public void fullScreenOnFail(final String message,
                                   final Throwable throwable) {
        postOnFailureToReceive(message, throwable);
      }
      @Override
      public void fullScreenOnShow() { postOnShow(); }
      @Override
      public void fullScreenOnTap() { postOnTap(); }
      @Override
      public void fullScreenOnDismiss() { postOnDismiss(); }
      
      private void postOnReceive() {
        Utils.postToMainLooper(new Runnable() {
              @Override
              public void run() {
                appWallListener.appWallOnReceive(appWall);
              }
            });
      }
      
      private void postOnFailureToReceive(final String message,
                                          final Throwable throwable) {
        Utils.postToMainLooper(new Runnable() {
              @Override
              public void run() {
                appWallListener.appWallOnFail(appWall, message, throwable);
              }
            });
      }

      private void postOnShow() {
        Utils.postToMainLooper(new Runnable() {
              @Override
              public void run() {
                appWallListener.appWallOnShow(appWall);
              }
            });
      }

      private void postOnDismiss() {
        Utils.postToMainLooper(new Runnable() {
              @Override
              public void run() {
                appWallListener.appWallOnDismiss(appWall);
              }
            });
      }
      
      private void postOnTap() {
        Utils.postToMainLooper(new Runnable() {
              @Override
              public void run() {
                appWallListener.appWallOnTap(appWall);
              }
            });
      }
    });
    // This must run after fullScreenAd is assigned, because load() calls straight into it.
    appWall.load();
    
    return appWall;
  }
  
    
    
  /**
   * Events go to DefaultAppWallListener.DEFAULT_LISTENER.
   */
  public static AppWall create(final Context context) {
    return create(context, DefaultAppWallListener.DEFAULT_LISTENER);
  }
  
  /**
   * Instances come only from create, which always sets fullScreenAd before returning. Otherwise
   * show, load and isReadyToShow would throw NullPointerException.
   */
  private AppWall() { }
  
  /**
   * Show the AppWall. See {@link #isReadyToShow()}.
   */
  public void show() {
    fullScreenAd.show();
  }
  
  /**
   * Show the AppWall and load the next one.
   * See {@link #isReadyToShow()}.
   */
  public void showAndLoad() {
    fullScreenAd.showAndLoadNext();
  }
  
  /**
   * Pre-load an AppWall.
   * See {@link #show()} and {@link #showAndLoad()}.
   */
  public void load() {
    fullScreenAd.load();
  }
  
  /**
   * Is an AppWall loaded and ready to show?
   * 
   * @return true if the AppWall is already loaded and ready to shown
   */
  public boolean isReadyToShow() {
    return fullScreenAd.isReadyToShow();
  }
  
  /** get notified when the AppWall is ready to show, or fails to load */
  public interface AppWallListener {
    /** received an AppWall that can be shown */
    public void appWallOnReceive(AppWall appWall);
    /** failed to receive an AppWall */
    public void appWallOnFail(AppWall appWall, String message, Throwable t);
    /** user tapped the AppWall */
    public void appWallOnTap(AppWall appWall);
    /** AppWall was shown */
    public void appWallOnShow(AppWall appWall);
    /** AppWall was dismissed */
    public void appWallOnDismiss(AppWall appWall);
  }
}
