/*
 * Runs one API request off the main thread. It builds a JSON POST from shared SDK settings plus
 * the request's own fields, sends it, reads and un-gzips the reply if needed, and parses it as
 * JSON. Results go back through the request's onSuccess or onFailure callbacks. Each stage has its
 * own catch, and every failure path calls onFailure and stops the later stages. A reply that
 * carries assets is written through AssetManager before onSuccess is called.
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

class ApiRequestTask extends AsyncTask<ApiRequest, Void, Void> {
  private static final String TAG = ApiRequestTask.class.getName();

  @Override
  protected Void doInBackground(ApiRequest... requests) {
    // Only requests[0] is used; any further requests passed to execute are ignored.
    ApiRequest request = requests[0];

    if (TapForTap.isDisabled()) {
      TapForTapLog.e(TAG, "Tap for Tap is disabled.");
      request.onFailure("Tap for Tap is disabled.", new Exception("Tap for Tap is disabled."));
      return null;
    }

    HttpPost postRequest = null;

    try {
      postRequest = getPostRequest(request);
    } catch (Exception e) {
      TapForTapLog.e(TAG, "Failed to create post request.");
      request.onFailure("Failed to create post request.", e);
      return null;
    }

    HttpResponse response = null;

    try {
      HttpClient client = new DefaultHttpClient();
      response = client.execute(postRequest);
    } catch (Exception e) {
      TapForTapLog.e(TAG, "Failed to execute post request.");
      request.onFailure("Failed to execute post request.", e);
      return null;
    }

    InputStream input = null;

    try {
      input = getInputStream(response);

      // The \A delimiter matches only at the start of input, so next() returns the whole body as
      // one token. An empty body makes next() throw, which the catch below reports as a failure.
      String jsonString = new Scanner(input, "UTF-8")
        .useDelimiter("\\A")
        .next();

      JSONObject jsonResponse = new JSONObject(jsonString);

      // getString throws when status is absent, which also ends in the catch. Any status other
      // than fail counts as success.
      if (jsonResponse.getString("status").equals("fail")) {
        TapForTapLog.e(TAG, "Failed to request ad.");
        request.onFailure("Failed to request ad.", null);
        return null;
      }

      if (jsonResponse.has("assets")) {
        // Writing assets comes before onSuccess, so an exception here skips onSuccess and reports
        // "Failed to read response." instead.
        AssetManager.writeAssets(
            jsonResponse.getString("asset_version"),
            jsonResponse.getJSONObject("assets"));
      }

      request.onSuccess(jsonResponse);
    } catch (Exception e) {
      TapForTapLog.e(TAG, "Failed to read response.", e);
      request.onFailure("Failed to read response.", e);
    } finally {
      // The stream is closed on every path through the try, including failures; a close error is
      // only logged.
      try {
        if (input != null) input.close();
      } catch (IOException e) {
        TapForTapLog.v(TAG, "Failed to close input stream.", e);
      }
    }

    return null;
  }

  private InputStream getInputStream(HttpResponse response) throws IOException {
    InputStream input = response.getEntity().getContent();

    // Only the first Content-Encoding header is checked, and only gzip is unwrapped; any other
    // encoding is returned as the raw stream.
    Header encoding = response.getFirstHeader("Content-Encoding");

    if (encoding != null) {
      String encodingValue = encoding.getValue();
      if (encodingValue.equalsIgnoreCase("gzip")) {
        input = new GZIPInputStream(input);
      }
    }

    return input;
  }

  private HttpPost getPostRequest(ApiRequest request)
      throws JSONException, UnsupportedEncodingException {
    HttpPost postRequest = new HttpPost(request.getPath());

    addHeaders(postRequest);

    JSONObject json = createJSONPayload();
    // request.addTo runs after the shared fields are set, so any key it puts replaces a shared
    // field of the same name.
    request.addTo(json);

    StringEntity entity = new StringEntity(json.toString(), "UTF-8");
    entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
    postRequest.setEntity(entity);

    return postRequest;
  }

  private JSONObject createJSONPayload() throws JSONException {
    JSONObject json = new JSONObject();

    if (TapForTap.isInTestMode()) {
      json.put("test", true);
    }

    json.put("format", "json");
    json.put("platform_id", "android");
    json.put("api_key", TapForTap.getApiKey());
    json.put("sdk_version", "3.0.8");
    json.put("plugin", TapForTap.PLUGIN);
    json.put("plugin_version", TapForTap.PLUGIN_VERSION);
    json.put("bundle_id", IdInfo.getPackageName());

    try {
      json.put("asset_version", AssetManager.getVersion());
    } catch (IOException e) {
      // An unreadable asset version is sent as an empty string rather than failing the request.
      json.put("asset_version", "");
    }

    json.put("orientation", DeviceInfo.getOrientation());

    FormatsInfo.addTo(json);

    // Identity, device and user details go into a nested device object; the format data goes at
    // the top level.
    JSONObject deviceJSON = new JSONObject();
    IdInfo.addTo(deviceJSON);
    DeviceInfo.addTo(deviceJSON);
    UserInfo.addTo(deviceJSON);

    json.put("device", deviceJSON);

    return json;
  }

  private void addHeaders(HttpPost post) {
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
