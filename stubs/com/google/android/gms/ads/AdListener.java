// Stand-in for the ad SDK's AdListener, which no registry here serves: callbacks that do nothing
// by themselves; c() is "the ad was closed".
package com.google.android.gms.ads;

public class AdListener {

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
