// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK).
// It is a stand-in: the request carries nothing, since no ad is ever loaded.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
