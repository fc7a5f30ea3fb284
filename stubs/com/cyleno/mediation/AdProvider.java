// Stands in for the CyleNo mediation SDK's AdProvider: the plug-in face of one ad network.
package com.cyleno.mediation;

import android.content.Context;

public interface AdProvider {
    void init(Object... params) throws ProviderException;

    void load(Context context);

    void setListener(AdListener listener);

    void destroy();
}
