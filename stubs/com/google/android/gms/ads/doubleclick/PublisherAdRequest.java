package com.google.android.gms.ads.doubleclick;

/**
 * Stand-in for the ad service's request, which no registry here serves. It carries nothing.
 */
public final class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
