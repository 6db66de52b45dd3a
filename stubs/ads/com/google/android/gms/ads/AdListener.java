/*
 * Stand-in for the Google Mobile Ads SDK, which is not rebuilt here. There is no ad server: loadAd
 * loads nothing, so isLoaded() stays false and no ad is ever shown.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
