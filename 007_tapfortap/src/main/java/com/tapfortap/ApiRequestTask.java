/*
 * Runs one API call off the UI thread and reports back to the ApiRequest that asked for it. It
 * builds a JSON POST from shared SDK, app and device fields plus the request's own fields, then
 * sends it. It decodes the JSON reply, which may be gzipped, stores any assets it carries, and
 * hands the parsed object to the request. Each stage that fails logs, calls onFailure with its own
 * message and returns at once, so later stages never run.
 */
package com.tapfortap;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

class ApiRequestTask extends AsyncTask<ApiRequest, Void, Void> {
  private static final String TAG = ApiRequestTask.class.getName();
  @Override
  protected Void doInBackground(ApiRequest... requests) {
    // Only the first request is handled, so callers must pass at least one; any extra arguments
    // are ignored.
    ApiRequest request = requests[0];

    // This check comes before any payload or network work, so a disabled SDK never touches the
    // network.
    if (TapForTap.isDisabled()) {
      TapForTapLog.e(TAG, "Tap for Tap is disabled.");
      request.onFailure("Tap for Tap is disabled.", new Exception("Tap for Tap is disabled."));
      return null;
    }
    
    HttpPost post = null;
    try {
      post = getPostRequest(request);
    } catch (Exception e) {
      TapForTapLog.e(TAG, "Failed to create post request.");
      request.onFailure("Failed to create post request.", e);
      return null;
    }
    
    HttpResponse response = null;
    try {
      // A new client is made for each call, and any exception here, including I/O errors, is
      // reported as an execute failure.
      response = (new DefaultHttpClient()).execute(post);
    } catch (Exception e) {
      TapForTapLog.e(TAG, "Failed to execute post request.");
      request.onFailure("Failed to execute post request.", e);
      return null;
    }
    
    InputStream is = null;
    try {
      is = getInputStream(response);

      // The "\A" delimiter makes Scanner return the whole stream as one token; an empty body makes
      // next() throw, which lands in the read-failure branch below.
      String payload = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
      JSONObject json = new JSONObject(payload);
      
      // A missing "status" key throws JSONException and is reported as a read failure; any value
      // other than "fail" counts as success.
      String status = json.getString("status");
      if (status.equals("fail")) {
        TapForTapLog.e(TAG, "Failed to request ad.");
        request.onFailure("Failed to request ad.", null);
        return null;
      }

      // Assets are written before onSuccess, so a failure while writing them is reported as a
      // failure rather than a success; "asset_version" must accompany "assets" or getString
      // throws.
      if (json.has("assets")) {
        AssetManager.writeAssets(json.getString("asset_version"), json.getJSONObject("assets"));
      }
      
      request.onSuccess(json);
    } catch (Exception e) {
      TapForTapLog.e(TAG, "Failed to read response.");
      request.onFailure("Failed to read response.", e);
      return null;
    } finally {
      // The finally block closes the stream on every exit from the try, including the early return
      // on a "fail" status.
      try {
        if (is != null) is.close();
      } catch (IOException e) {
        TapForTapLog.v(TAG, "Failed to close input stream.");
      }
    }
    
    return null;
  }
  
  private InputStream getInputStream(final HttpResponse response) throws IOException {
    InputStream is = response.getEntity().getContent();
    
    Header contentEncoding = response.getFirstHeader("Content-Encoding");
    // The stream is wrapped only when the server declares gzip (case-insensitive); any other
    // encoding is read as is.
    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
      is = new GZIPInputStream(is);
    }
    
    return is;
  }
  
  private HttpPost getPostRequest(ApiRequest request) throws JSONException, UnsupportedEncodingException {
    HttpPost post = new HttpPost(request.getPath());
    // The request's own fields are added after the shared ones, so JSONObject.put lets a request
    // replace a shared key of the same name.
    addHeaders(post);
    
    JSONObject obj = createJSONPayload(); 
    request.addTo(obj);
    StringEntity entity = new StringEntity(obj.toString(), "UTF-8");
    entity.setContentType(new BasicHeader("Content-Type", "application/json"));
    post.setEntity(entity);
    
    return post;
  }
  
  private JSONObject createJSONPayload() throws JSONException {
    JSONObject payload = new JSONObject();
    
    // "test_mode" is only sent in test mode; otherwise the key is absent rather than false.
    if (TapForTap.isInTestMode()) {
      payload.put("test_mode", true);
    }
    
    payload.put("format", "json");
    payload.put("platform_id", "android");
    payload.put("api_key", TapForTap.getApiKey());
    payload.put("sdk_version", "3.0.3");
    payload.put("plugin", TapForTap.PLUGIN);
    payload.put("plugin_version", TapForTap.PLUGIN_VERSION);
    payload.put("bundle_id", IdInfo.getPackageName());
    
    // If the asset version can't be read, an empty version is sent instead of failing the request.
    try {
      payload.put("asset_version", AssetManager.getVersion());
    } catch (IOException e) {
      payload.put("asset_version", "");
    }
    payload.put("orientation", DeviceInfo.getOrientation());

    FormatsInfo.addTo(payload);
    
    // Identity, device and user fields go into a nested "device" object, while format information
    // goes at the top level.
    JSONObject device = new JSONObject();
    
    IdInfo.addTo(device);
    DeviceInfo.addTo(device);
    UserInfo.addTo(device);
    
    payload.put("device", device);
    
    return payload;
  }
  
  private void addHeaders(HttpPost post) {
    // On a freshly made HttpPost these checks always pass, so all three headers are added; they
    // only matter if headers already exist.
    if (!post.containsHeader("Accept-Encoding")) {
        post.addHeader("Accept-Encoding", "gzip");
    }
    
    if (!post.containsHeader("Accept")) {
        post.addHeader("Accept", "application/json");
    }
    
    if (!post.containsHeader("Content-type")) {
        post.addHeader("Content-type", "application/json");
    }
  }
}
