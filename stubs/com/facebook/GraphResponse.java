// Stands in for the Facebook SDK's GraphResponse: the stand-in's requests all end in an error.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
  private final FacebookRequestError error;

  GraphResponse(FacebookRequestError error) {
    this.error = error;
  }

  public JSONObject getJSONObject() {
    return null;
  }

  public FacebookRequestError getError() {
    return error;
  }
}
