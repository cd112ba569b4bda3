// Stand-in for the ad SDK's InterstitialAd, which no registry here serves: a load succeeds at once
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
        loaded = true;
    }

    /** Whether an ad is loaded. */
    public boolean a() {
        return loaded;
    }

    /** Whether an ad is still loading; here a load completes at once. */
    public boolean b() {
        return false;
    }

    /** Shows the ad, which here closes at once. */
    public void c() {
        loaded = false;
        listener.c();
    }
}
