// Stand-in for the ad SDK's MobileAds, which no registry here serves; no ad network is reached.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** Takes the app id; the stand-in has nothing to start. */
    public static void a(Context context, String appId) {
    }
}
