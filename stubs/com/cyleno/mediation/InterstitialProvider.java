// Stands in for the CyleNo mediation SDK's InterstitialProvider.
package com.cyleno.mediation;

import android.content.Context;

public interface InterstitialProvider extends AdProvider {
    boolean showInterstitial(Context context);
}
