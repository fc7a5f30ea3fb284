// Stands in for Google Mobile Ads' ResponseInfo (the stand-in never loads an ad, so none is made).
package com.google.android.gms.ads;

public class ResponseInfo {
  public String getMediationAdapterClassName() {
    return null;
  }
}
