// Stand-in for the ad SDK's banner view (its release 19 names): an empty banner area; no
// ad network is reached, so its listener is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Discards the listener; the SDK's view keeps it.
     */
    public void setAdListener(AdListener listener) {
    }
}
