/*
 * Runs one Request as a form-encoded HTTP POST off the main thread and hands the outcome to the
 * request's listener. doInBackground adds the shared SDK parameters and any stored request
 * timings, then posts to the URL built from the request path. It reads the possibly gzipped body
 * line by line and checks its first line. On "ok", asset lines update AssetManager and the other
 * lines are returned joined with newlines; anything else yields a failure reason. onPostExecute,
 * on the main thread, then calls onResult with the text and this request's timings, or onFail with
 * failureReason.
 */
package com.tapfortap;

import android.os.AsyncTask;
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
     * Reported to onFail whenever doInBackground returns null. It stays "network error" unless
     * initialization, a failed status line or an encoding error replaces it.
     */
    private String failureReason = "network error";
    
    /**
     * Timings for this request: request_start before the POST, request_finish only after a 200
     * response. Passed to onResult.
     */
    Map<String, String> requestTimes;
    
    private Request request;
    
    @Override
    protected String doInBackground(Request... params) {
        // Only the first Request is used. It is kept first, so onPostExecute reports an early
        // failure to its listener.
        request = params[0];
        AssetManager assets = AssetManager.getManager();
        
        // Gives up only when there is neither a TapForTap context nor an AssetManager. It returns
        // before requestTimes is created.
        if (!TapForTap.hasContext() && assets == null) {
            failureReason = "Tap for Tap is not initialized";
            return null;
        }
        
        requestTimes = new HashMap<String, String>();
        requestTimes.put("request_start", "" + System.currentTimeMillis());
        
        if (TapForTap.testMode) {
            request.params.add(new BasicNameValuePair("test", "true"));
        }

        request.params.add(new BasicNameValuePair("platform_id", "android"));
        request.params.add(new BasicNameValuePair("api_key", TapForTap.getApiKey()));
        request.params.add(new BasicNameValuePair("bundle_id", TapForTap.getPackageName()));
        request.params.add(new BasicNameValuePair("sdk_version", "2.1.1"));
        request.params.add(new BasicNameValuePair("asset_version", "" + assets.getVersion()));
        request.params.add(new BasicNameValuePair("plugin", "" + TapForTap.plugin));
        
        request.params.addAll(TapForTap.getDeviceInfo());
        
        // i counts only non-null timing maps, so indices stay contiguous. For example, stored maps
        // [A, null, B] become request_times[0][...] from A and request_times[1][...] from B, each
        // with a platform entry.
        int i = 0;
        // Copies the stored timings so the count later passed to clearRequestTimes matches exactly
        // what was sent.
        List<Map<String, String>> prevRequestTimes = new ArrayList<Map<String, String>>(Utils.getRequestTimes());
        for (Map<String, String> prevRequestTime : prevRequestTimes) {
            if (prevRequestTime != null) {
                request.params.add(new BasicNameValuePair("request_times[" + i + "][platform]", "android"));
                for (String key : prevRequestTime.keySet()) {
                    request.params.add(new BasicNameValuePair("request_times[" + i + "][" + key + "]", prevRequestTime.get(key)));
                }
                i++;
            }
        }
        
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(TapForTap.urlFor(request.path));

        HttpResponse response = null;
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(request.params, "UTF-8"));
            // Asks for gzip unless the header is already set. The body is unwrapped below only
            // when the response names gzip in Content-Encoding.
            if (!httpPost.containsHeader("Accept-Encoding")) {
                httpPost.addHeader("Accept-Encoding", "gzip");
            }

            response = httpClient.execute(httpPost);
        } catch (ClientProtocolException e) {
            Log.d(TAG, "Failed to request " + request.path, e);
        } catch (IOException e) {
            Log.d(TAG, "Failed to request " + request.path, e);
        }
        
        // The check matches "200" anywhere in the status line text, for example "HTTP/1.1 200 OK".
        if (response != null && response.getStatusLine().toString().contains("200")) {
            requestTimes.put("request_finish", "" + System.currentTimeMillis());
            
            InputStream is = null;
            InputStream gzis = null;
            InputStreamReader isr = null;
            BufferedReader reader = null;
            
            try {
                is = response.getEntity().getContent();
                Header contentHeader = response.getFirstHeader("Content-Encoding");
                if (contentHeader != null) {
                    if (contentHeader.getValue().equalsIgnoreCase("gzip")) {
                        gzis = new GZIPInputStream(is);
                    }
                }
                
                isr = new InputStreamReader(gzis != null ? gzis : is, "UTF-8");
                reader = new BufferedReader(isr, 8192);
                String tmpLine;

                List<String> responseLines = new ArrayList<String>();
                while ((tmpLine = reader.readLine()) != null) {
                    responseLines.add(tmpLine);
                }
                
                // Runs once the whole body is read and before the status line is checked, so it
                // runs whether the server answered ok or not. An IOException while reading skips
                // it.
                Utils.clearRequestTimes(prevRequestTimes.size());
                
                List<String> lines = new ArrayList<String>();
                String status = responseLines.size() > 0 ? responseLines.get(0) : "fail";
                if (status.equals("ok")) {
                    // Pull out asset lines
                    for (String line : responseLines) {
                        // Skips blank lines and any line equal to "ok", which includes the status
                        // line itself.
                        if (line == null || line.trim().equals("") || line.equals("ok")) {
                            continue;
                        }
                        
                        if (line.startsWith("assets")) {
                            AssetManager assetManager = AssetManager.getManager();
                            // Index 7 is just past "assets ". For example, "assets 12 x" gives
                            // startMapIndex 9, version 12 and the map text "x" from index 10.
                            int startVersionIndex = 7;
                            int startMapIndex = line.indexOf(" ", startVersionIndex);
                            int version = Integer.parseInt(line.substring(startVersionIndex, startMapIndex));
                            Map<String, String> map = Utils.decodeLine(line.substring(startMapIndex+1));
                            assetManager.update(version, map);
                        } else {
                            lines.add(line);
                        }
                    }
                    return TextUtils.join("\n", lines); 
                } else {
                    if (responseLines.size() > 1) {
                        // The second line carries the reason after a "reason=" prefix and is
                        // URL-decoded, so "reason=bad%20key" becomes "bad key". With a single line
                        // the default reason stays.
                        failureReason = URLDecoder.decode(responseLines.get(1).replace("reason=", ""), "UTF-8");
                    }
                    Log.d(TAG, "failed to request " + request.path + ": " + failureReason);
                }
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, "Failed to request " + request.path, e);
                failureReason = "encoding error";
            } catch (IOException e) {
                Log.d(TAG, "Failed to request " + request.path, e);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (gzis != null) {
                        gzis.close();
                    }
                    if (isr != null) {
                        isr.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {}
            }
        } else {
            Log.d(TAG, "Failed to request " + request.path);
        }
        return null;
    }
    
    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread after doInBackground. Only a null result means failure, so an
        // empty success text still reaches onResult.
        if (request != null && request.listener != null) {
            if (result != null) {
                request.listener.onResult(result, requestTimes);
            } else {
                request.listener.onFail(failureReason);
            }
        }
    }

}
