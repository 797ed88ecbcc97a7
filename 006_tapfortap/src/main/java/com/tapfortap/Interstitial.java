package com.tapfortap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Static methods drive one shared instance that holds at most one ad and at most one load in
 * flight.
 */
public class Interstitial {
    
    private static final String TAG = "com.tapfortap.Interstitial";

    private InterstitialListener listener;
    
    private boolean bypassDismissListener;
    
    private boolean loading;
    private boolean showImmediately;
    private boolean stale;
    
    private Context context;
    private Ad ad;
    
	private static Interstitial instance;
    
	/**
	 * Prepare an Interstitial. The context's application context is kept as the current context.
	 * 
	 * @param context The application Context
	 */
	
	public static void prepare(Context context) {
	    prepare(context, null);
	}
	
	/**
	 * Prepare an Interstitial. The context's application context is kept as the current context.
	 * 
	 * @param context The application Context
	 * @param listener Listener for interstitial callbacks
	 */
	
	public static void prepare(Context context, InterstitialListener listener) {
	    // The listener is only used when the instance is created. Later calls ignore it;
	    // setListener replaces it.
	    if (instance == null) {
	        instance = new Interstitial(context, listener);
	    } else if (instance.stale) {
	        instance.reload();
	    }
	}
	
	/**
     * Returns true if there is an interstitial loaded and ready to show.
     * 
     * @return true if there is an interstitial loaded and ready to show
     */
	
    public static boolean isPrepared() {
        return instance != null && instance.isReady();
    }
    
    /**
     * Shows an interstitial. If there is no interstitial ready to show immediately, this method
     * will call prepare(Context) and then show it automatically.
     * 
     * @param context The application Context
     */

	public static void show(Context context) {
	    prepare(context);
	    instance.context = context.getApplicationContext();
	    instance.show();
	}

	/**
	 * Sets the listener that will be notified of interstitial events.
	 * Be sure to call Interstitial.prepare(Context) before calling this method.
	 * 
	 * @param listener Listener for interstitial callbacks
	 */
	
	public static void setListener(InterstitialListener listener) {
	    if (instance != null) {
	        instance.listener = listener;
	    } else {
	        Log.d(TAG, "ERROR: cannot set a listener before calling Interstitial.prepare(Context)");
	    }
	}
	
	/**
	 * Returns the listener that is being notified of interstitial events.
	 * 
	 * @return The listener that is being notified of interstitial events or null
	 */
	
	public static InterstitialListener getListener() {
	    return instance != null ? instance.listener : null;
	}

	/**
	 * Notifies the listener whether or not the last show bypassed the dismiss listener.
	 */
	static void onBackPressed() {
		if (instance != null && instance.listener != null) {
			instance.listener.onDismiss();
		}
	}
	
    public Interstitial(Context context, InterstitialListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        load();
    }
    
    public Interstitial(Context context) {
        this(context, null);
    }
    
    public boolean isReady() {
        return ad != null;
    }
    
    /**
     * The flag is consumed by the next actual display. If no ad is loaded yet, it waits until the
     * load completes.
     */
    void show(boolean bypassDismissListener) {
        this.bypassDismissListener = bypassDismissListener;
        show();
    }

    public void show() {
        // With no ad, showImmediately makes onResult call show again once the ad arrives.
        if (ad == null) {
            showImmediately = true;
            load();
        } else {
            showImmediately = false;
            TapForTap.showInterstitial(context, ad.json, bypassDismissListener);
            bypassDismissListener = false;
            // Each ad is shown once, then the next one is fetched.
            reload();
        }
    }
    
	void reload() {
	    ad = null;
	    stale = false;
	    load();
	}
    
    void load() {
        String apiKey = TapForTap.getApiKey();
        // Returns before setting loading, so a later call can still start a load.
        if (apiKey == null) {
            Log.e(TAG, "Cannot load an interstitial without a Tap for Tap API key. Call TapForTap.initialize() first.");
            return;
        }
        
        // Prevents duplicate requests. Both callbacks clear the flag.
        if (loading) {
            return;
        }
        loading = true;
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("network", Utils.getNetwork(context)));
        params.add(new BasicNameValuePair("orientation", Utils.getOrientation(context)));

        final Request request = new Request("ad/interstitial", params, new RequestListener() {
            // Runs on the main thread through onPostExecute.
            public void onResult(String result, Map<String, String> requestTimes) {
                requestTimes.put("name", "interstitial");
                Utils.addRequestTimes(requestTimes);
                
                loading = false;
                ad = new Ad(Utils.decodeLine(result));
                stale = false;
                if (showImmediately) {
                    showImmediately = false;
                    show();
                }
            }
            
            public void onFail(String reason) {
                Log.e(TAG, "Failed to load interstitial: " + reason);
                // showImmediately stays set, so the next successful load shows straight away.
                loading = false;
            }
        });

        // AsyncTask.execute must be invoked on the UI thread, so it is posted to the main looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            public void run() {
                new RequestTask().execute(request);
            }
        });
    }
    
    public interface InterstitialListener {
    	public void onDismiss();
    }
    
}
