/*
 * Stand-in for Google's ads SDK, an ad service that is not rebuilt here: only the members that
 * the app calls. The app overrides what it needs.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
