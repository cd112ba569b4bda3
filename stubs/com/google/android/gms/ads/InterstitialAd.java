// Stand-in for the ad SDK's InterstitialAd, which no registry here serves: a load succeeds at once
// and showing the ad closes it at once; no ad network is reached.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener listener = new AdListener();
    private boolean loaded, shown;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        shown = false;
    }

    /** Whether an ad is loaded. */
    public boolean a() {
        return loaded;
    }

    /** Whether an ad is loading or loaded and not yet shown. */
    public boolean b() {
        return loaded && !shown;
    }

    /** Shows the ad, which here closes at once. */
    public void c() {
        shown = true;
        listener.c();
    }
}
