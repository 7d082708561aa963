/*
 * Stand-in for the ad service's listener: not the ad service. AdView's stand-in calls
 * onAdFailedToLoad for every request.
 */
package com.google.android.gms.ads;

/**
 * Unlike the Google Mobile Ads class, no onAdOpened or onAdClosed.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
