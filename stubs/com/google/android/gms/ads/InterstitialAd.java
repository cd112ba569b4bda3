// Stand-in for the ad SDK's InterstitialAd (its release 19 names): a load succeeds at once
// and showing the ad closes it at once; no ad network is reached.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener listener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Never calls onAdLoaded, which the SDK's ad calls once loaded.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** A load completes at once here, so none is ever still loading. */
    public boolean isLoading() {
        return false;
    }

    /** The ad closes as soon as it is shown. */
    public void show() {
        loaded = false;
        listener.onAdClosed();
    }
}
