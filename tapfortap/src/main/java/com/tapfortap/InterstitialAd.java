/*
 * Public handle for a full-screen interstitial ad, backed by a FullScreenAd that does the fetching
 * and display. createAndLoad builds the FullScreenAd with an adapter listener that relays each
 * FullScreenAd event to the caller's InterstitialAdListener, passing this wrapper instead of the
 * inner ad. It then starts the first download at once. show, load and isReadyToShow delegate
 * directly to the same FullScreenAd, so every call acts on the one ad created here.
 */
package com.tapfortap;

import android.app.Activity;
import android.content.Context;

public final class InterstitialAd {

	private static final String TAG = InterstitialAd.class.getName();

	private static final String INTERSTITIAL_PATH = "ad/interstitial";

	private FullScreenAd fullScreenAd;

	/**
	 * Private, so instances come only from createAndLoad, which always sets fullScreenAd before
	 * returning.
	 */
	private InterstitialAd() {
	}

	/**
	 * Creates an intersitial ad and starts downloading it in the background.
	 * 
	 * @param context is required by the operating system to launch activities.
	 * @param interstitialAdListener listens for new ads, failed ads, when an ad is shown, 
	 * when an ad is tapped and when an ad is closed by the user.
	 */
	public static InterstitialAd createAndLoad(Context context, final InterstitialAdListener interstitialAdListener) {
		// This is only a warning and the Activity is still used. The adapter below holds a strong
		// reference to the listener for as long as the FullScreenAd keeps it.
		if (interstitialAdListener instanceof Activity) {
			TapForTapLog.e(TAG, "TapForTap suggests not using an "
					+ "Activity as a response listener as "
					+ "it may cause the "
					+ "Activity"
					+ " to leak. Please use an anonymous inner class or a "
					+ "regular class. Visit www.sdkhost.example/Documentation/Android for more details.");
		}
		
		// Declared final so the anonymous adapter can capture it. Each callback then reports this
		// wrapper, which is the object the caller gets back.
		final InterstitialAd interstitialAd = new InterstitialAd();

		interstitialAd.fullScreenAd = FullScreenAd.create(
				context,
				INTERSTITIAL_PATH,
				FullScreenAd.FullScreenAdType.INTERSTITIAL.getType(),
				new FullScreenAd.ResponseListener() {
					@Override
					public void fullScreenOnReceive() {
						interstitialAdListener.interstitialAdOnReceive(interstitialAd);
					}

					@Override
					public void fullScreenOnFail(String message, Throwable ex) {
						interstitialAdListener.interstitialAdOnFail(interstitialAd, message, ex);
					}

					@Override
					public void fullScreenOnShow() {
						interstitialAdListener.interstitialAdOnShow(interstitialAd);
					}

					@Override
					public void fullScreenOnTap() {
						interstitialAdListener.interstitialAdOnTap(interstitialAd);
					}

					@Override
					public void fullScreenOnDismiss() {
						interstitialAdListener.interstitialAdOnDismiss(interstitialAd);
					}
				});
		// The download starts before the caller has the returned object. Callbacks report the
		// captured wrapper, so they name the right ad whenever they arrive.
		interstitialAd.load();

		return interstitialAd;
	}

	/**
	 * Creates an intersitial ad with the default listener and starts downloading it in the background.
	 * 
	 * @param context is required by the operating system to launch activities.
	 */
	public static InterstitialAd createAndLoad(Context context) {
		// Uses a shared default listener, so a caller who needs no events can omit one.
		return createAndLoad(context, DefaultInterstitialAdAdListener.DEFAULT_RESPONSE_LISTENER);
	}

	/**
	 * If this ad was successfully fetched, shows the ad.
	 * Note: Do not call this method before interstitialAdOnReceive() is called.
	 */
	public void show() {
		// This wrapper does no readiness check of its own. Whether showing an unready ad is
		// handled is up to FullScreenAd; isReadyToShow lets the caller check first.
		fullScreenAd.show();
	}

	/** Attempts to get another interstitial ad. */
	public void load() {
		// Reuses the same FullScreenAd and listener adapter, so events for the new ad go to the
		// original listener.
		fullScreenAd.load();
	}

	/** Is this ad ready to show to the user? */
	public boolean isReadyToShow() {
		return fullScreenAd.isReadyToShow();
	}

	/**
	 * Allows for several callback methods to notify you of different events.
	 */
	public interface InterstitialAdListener {
		/**
		 * Implement this method to get control when an ad is loaded from the TapForTap servers.
		 * 
		 */
		void interstitialAdOnReceive(InterstitialAd interstitialAd);

		/**
		 * Implement this method to get control when an ad fails to load from the TapForTap servers
		 * 
		 * @param message details about the failure.
		 * @param ex application failure that may have caused it.
		 */
		void interstitialAdOnFail(InterstitialAd interstitialAd, String message, Throwable ex);
		
		/**
		 * Implement this method to get control when an ad is displayed by the TapForTap SDK.
		 * 
		 */
		void interstitialAdOnShow(InterstitialAd interstitialAd);
		
		/**
		 * Implement this method to get control when an ad is displayed and the user clicks on it.
		 */
		void interstitialAdOnTap(InterstitialAd interstitialAd);
		
		/**
		 * Implement this method to get control when an ad is closed.
		 */
		void interstitialAdOnDismiss(InterstitialAd interstitialAd);
	}

}
