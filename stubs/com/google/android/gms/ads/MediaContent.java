// Stands in for Google Mobile Ads' MediaContent, used as a type only.
package com.google.android.gms.ads;

public interface MediaContent {
}
