// Stand-in for the ad service's AdRequest: not the real ads SDK. An ad request carries nothing here.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
