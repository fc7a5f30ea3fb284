// Stands in for the CyleNo mediation SDK's BannerProvider.
package com.cyleno.mediation;

public interface BannerProvider extends AdProvider {
    void pause();

    void resume();

    BannerView getView();
}
