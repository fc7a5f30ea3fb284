// Stands in for Google Mobile Ads' InitializationStatus, used as a type only.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
