// Stand-in for the ad SDK's MobileAds (its release 19 names): no ad network is reached.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** The stand-in has nothing to start. */
    public static void initialize(Context context, String appId) {
    }
}
