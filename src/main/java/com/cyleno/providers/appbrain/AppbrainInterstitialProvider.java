/*
 * Adapts AppBrain interstitials to the mediation InterstitialProvider interface. init stores one
 * string argument, load runs a one-time c_2 setup call and then reports a load to the listener,
 * and showInterstitial always returns true. setListener must come before load, or the loaded
 * callback is lost.
 */
package com.cyleno.providers.appbrain;

import android.content.Context;

import com.appbrain.c_2;
import com.cyleno.common.android.Proguard;
import com.cyleno.mediation.AdListener;
import com.cyleno.mediation.ProviderException;
import com.cyleno.mediation.InterstitialProvider;

public class AppbrainInterstitialProvider implements InterstitialProvider, Proguard.KeepMethods {

    private String slotAdSourceId;
    private boolean initialized = false;
    private AdListener listener;

    @Override
    public void destroy() {

    }

    public void init(Object... args) throws ProviderException {
        // Any argument count but exactly one fails. A non-String argument then fails the cast.
        if ( args.length != 1 ) {
            throw new ProviderException("Expecting slotAdSourceId argument, got :"+args.length+" args.");
        }
        this.slotAdSourceId = (String)args[0];
    }

    @Override
    public void load(Context context) {
        // The AppBrain SDK is initialized only once per provider instance
        if ( !initialized ) {
            c_2.a(context);
            initialized = true;
        }
        // The load is reported on every call, not only the first.
        if ( listener != null )
            listener.onLoaded("AppbrainInterstitialProvider");
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean showInterstitial(Context context) {
        c_2.a().b(context);
        return true;
    }
}
