/*
 * Stand-in for Google's ads SDK, an ad service that is not rebuilt here: only the members that
 * the app calls. A request carries nothing that the stand-in uses.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
