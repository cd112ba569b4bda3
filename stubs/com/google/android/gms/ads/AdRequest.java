// Stand-in for the ad SDK's AdRequest (its release 19 names): no ad network is reached.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /** Adds a test device id; with no ad network, there is nothing to send it to. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
