package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener, which no registry here serves. The callbacks the app
 * overrides, each doing nothing by default. The stand-in ad never calls them.
 */
public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
