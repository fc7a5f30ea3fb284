// Stands in for the Facebook SDK's GraphRequest: the Graph API can't be reached from this build, so
// every request answers an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import org.json.JSONObject;

public class GraphRequest {
  private final Callback callback;

  public GraphRequest(AccessToken token, String graphPath, Bundle parameters, HttpMethod method,
      Callback callback) {
    this.callback = callback;
  }

  public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
    // The callback is dropped, so executeAsync on this request never calls it, unlike the SDK,
    // which hands the callback its response.
    return new GraphRequest(token, "me", null, HttpMethod.GET, null);
  }

  public void setParameters(Bundle parameters) {
  }

  public GraphResponse executeAndWait() {
    return new GraphResponse(new FacebookRequestError("The Facebook Graph API is not available in this build"));
  }

  public void executeAsync() {
    if (callback == null) {
      return;
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        callback.onCompleted(executeAndWait());
      }
    });
  }

  public interface Callback {
    void onCompleted(GraphResponse response);
  }

  public interface GraphJSONObjectCallback {
    void onCompleted(JSONObject object, GraphResponse response);
  }
}
