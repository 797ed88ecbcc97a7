/*
 * Sends one form-encoded POST to the ad server in the background and passes the parsed reply to a
 * listener on the UI thread. doInBackground adds shared parameters (API key, versions, device
 * info) and any queued timing records from Utils, posts, un-gzips the body when needed and reads
 * it line by line. A first line of "ok" means success: "assets" lines update the AssetManager and
 * the other lines are joined into the result. Otherwise a reason taken from the second line
 * becomes failureReason, and onPostExecute calls onFail with it instead of onResult.
 */
package com.tapfortap;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class RequestTask extends AsyncTask<Request, Integer, String> {
	private static final String TAG = "com.tapfortap.RequestTask";
	
	/**
	 * Set in doInBackground and read in onPostExecute; AsyncTask runs these two in order, so no
	 * locking is used.
	 */
	private Request request;
	/**
	 * Message given to onFail; stays at this generic text unless a later step (paused, not
	 * initialized, server reason, encoding) overwrites it.
	 */
	private String failureReason = "network error";

    /**
     * Timing map passed to onResult, holding request_start and request_finish in milliseconds; it
     * stays null if doInBackground returns before creating it.
     */
    Map<String, String> requestTimes; // epoch UTC
	
	 /*
      * Shared single-thread executor used for all requests on API level 11 and up.
      */
	private static ExecutorService tftExecutor = Executors.newFixedThreadPool(1);

	/**
	 * From API 11 up, every task goes to the one shared thread, so requests from all instances run
	 * one at a time; older versions use plain execute().
	 */
	@SuppressLint("NewApi")
	public void start(Request... requests) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			executeOnExecutor(tftExecutor, requests);
		else
			execute(requests);		
	}

	@Override
	protected String doInBackground(Request... requests) {
		// Only the first Request is sent; any further arguments are ignored. It is kept before any
		// early failure, so that onPostExecute reports that failure to its listener.
		request = requests[0];

		// Only the check-in path is still sent while earning is paused; every other request fails
		// at once with this reason.
		if (TapForTap.earningPaused && !requests[0].path.equals("check-in")) {
			failureReason = "Earning is paused";
			return null;
		}
		
		AssetManager manager = AssetManager.getManager();
		// Requires initialize to have run: both a stored context and an asset manager must exist.
		if (!TapForTap.hasContext() || manager == null) {
			failureReason = "Tap for Tap is not initialized";
			return null;
		}

		requestTimes = new HashMap<String, String>();
        requestTimes.put("request_start", "" + System.currentTimeMillis());

		// These pairs are added to the caller's own params list, so sending the same Request
		// object again would carry each of them twice.
		if (TapForTap.testMode)
			request.params.add(new BasicNameValuePair("test", "true"));
		request.params.add(new BasicNameValuePair("platform_id", "android"));
		request.params.add(new BasicNameValuePair("api_key", TapForTap.getApiKey()));
		request.params.add(new BasicNameValuePair("bundle_id", TapForTap.getPackageName()));
		request.params.add(new BasicNameValuePair("sdk_version", TapForTap.SDK_VERSION));
		request.params.add(new BasicNameValuePair("asset_version", "" + manager.getVersion()));
		request.params.add(new BasicNameValuePair("plugin", TapForTap.plugin + ""));
		request.params.add(new BasicNameValuePair("plugin_version", TapForTap.pluginVersion + ""));
		request.params.addAll(TapForTap.getDeviceInfo());

        // Add any past request times that haven't been sent yet
        int index = 0;
        // Copy of the timing records queued by earlier requests. Each non-null map becomes
        // request_times[i][name] fields plus a platform field, with i counting only non-null maps;
        // two maps give indexes 0 and 1.
        List<Map<String,String>> requestTimesList = new ArrayList<Map<String,String>>(Utils.getRequestTimes());
        for (Map<String,String> times : requestTimesList) {
            if (times != null) {
                request.params.add(new BasicNameValuePair("request_times[" + index + "][platform]", "android"));
                for (String name : times.keySet()) {
                    request.params.add(new BasicNameValuePair("request_times[" + index + "][" + name + "]", times.get(name)));
                }
                index += 1;
            }
        }
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(TapForTap.urlFor(request.path));
		HttpResponse response = null;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(request.params, "UTF-8"));
            // Asks for a gzip body; the Content-Encoding check below decides whether to unzip it.
            if (!httpPost.containsHeader("Accept-Encoding")) {
                httpPost.addHeader("Accept-Encoding", "gzip");
            }
			response = httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			Log.d(TAG, "Failed to request " + request.path, e);
		} catch (IOException e) {
			Log.d(TAG, "Failed to request " + request.path, e);
		} catch (Exception e) {
			Log.d(TAG, "Failed to request " + request.path, e);
			response = null;
		}

		// Any exception above leaves response null. A status line whose text has no "200" also
		// fails, keeping the default network error reason.
		if (response == null || !response.getStatusLine().toString().contains("200")) {
			Log.d(TAG, "Failed to request " + request.path);
			return null;
		}

        // request_finish is recorded only after a 200 response, before the body is read.
        requestTimes.put("request_finish", "" + System.currentTimeMillis());

		InputStream is = null;
        InputStream dataIs = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;
		String result;
		try {
			is = response.getEntity().getContent();
            dataIs = is;
            // The body is wrapped in GZIPInputStream only when the server declares gzip; either
            // way it is decoded as UTF-8 through an 8 KB buffer.
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                dataIs = new GZIPInputStream(is);
            }
			isr = new InputStreamReader(dataIs, "UTF-8");
			reader = new BufferedReader(isr, 8 * 1024);
			String line;
			List<String> lines = new ArrayList<String>();
			while ((line = reader.readLine()) != null) {
                lines.add(line);
			}
            // Reached only after the whole body was read, so a failed request leaves the queued
            // records for the next one; the count that was sent is passed.
            Utils.clearRequestTimes(requestTimesList.size());

			// parse
			List<String> data = new ArrayList<String>();
			String status;
			// An empty body counts as status "fail".
			status = lines.size() > 0 ? lines.get(0) : "fail";
			if (status.equals("ok")) {
				for(String l : lines) {
					// The loop also visits the status line itself, which the "ok" test skips
					// together with blank lines.
					if (l == null || l.trim().equals("") || l.equals("ok")) {
						continue;
					}
					
					// Asset lines hold the version starting at index 7 up to the next space, then
					// an encoded map; "assets 12 a=b" gives version 12 and the map decoded from
					// "a=b".
					if(l.startsWith("assets")) {
						int indexOfVersion = l.indexOf(" ", 7);
						int version = Integer.parseInt(l.substring(7, indexOfVersion));
						Map<String, String> map = Utils.decodeLine(l.substring(indexOfVersion + 1));
					    AssetManager.getManager().update(version, map);
					} else {
						data.add(l);
					}
				}
				result = TextUtils.join("\n", data);
			} else {
				result = null;
				// The second line is read as reason=<URL-encoded text>; the prefix is dropped and
				// the rest decoded, so "reason=No+ads" becomes "No ads".
				if (lines.size() > 1) {
					try {
						failureReason = URLDecoder.decode(lines.get(1).replace("reason=", ""), "UTF-8");
					}
					catch (Exception ex) {
						// we don't care about the decoding error, just fail to fetch error is enough
						failureReason = "Failed to fetch ad and decode reason.";
					}
				}
				Log.d(TAG, "failed to request " + request.path + ": " + failureReason);
			}

		} catch (UnsupportedEncodingException e) {
			result = null;
			Log.d(TAG, "Failed to request " + request.path, e);
			failureReason = "encoding error";
		} catch (IOException e) {
			result = null;
			Log.d(TAG, "Failed to request " + request.path, e);
		} finally {
			// Errors while closing are swallowed, so they never change the result.
			try {
				if (is != null) {
					is.close();
				}
                if (dataIs != null) {
                    dataIs.close();
                }
				if (isr != null) {
					isr.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				// pass
			}
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread; without a request or listener the outcome is dropped. A null
		// result always means failure.
		if (request == null || request.listener == null) {
			return;
		}
		if (result != null) {
			RequestListener listener = request.listener;
			if (listener != null) {
				listener.onResult(result, requestTimes);
			}
		} else {		
			RequestListener listener = request.listener;			
			if (listener != null)
				listener.onFail(failureReason);
		}
	}
}
