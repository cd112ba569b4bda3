// Stand-in for the ad SDK's AdRequest, which no registry here serves; no ad network is reached.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /** Adds a test device id; with no ad network, there is nothing to send it to. */
        public Builder b(String deviceId) {
            return this;
        }

        /** Builds the request. */
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
