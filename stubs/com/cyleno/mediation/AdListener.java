// Stands in for the CyleNo mediation SDK's AdListener, which a provider reports its ad's events to.
package com.cyleno.mediation;

public interface AdListener {
    void onLoaded(String providerName);

    void onFailedToLoad(AdError error);

    void onClicked();

    void onDismissed();
}
