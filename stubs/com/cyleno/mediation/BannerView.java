// Stands in for the CyleNo mediation SDK's BannerView: a provider's banner as the mediation shows it.
package com.cyleno.mediation;

import android.view.View;

public abstract class BannerView {
    public abstract View getView();

    public abstract void destroy();
}
