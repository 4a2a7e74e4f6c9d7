// Stand-in for the ad service's rewarded video: not the real ads SDK. Loading always succeeds at
// once, and showing plays the whole video at once: opened, started, rewarded, closed.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Calls onRewardedVideoAdLoaded before returning and ignores the ad unit and request; the real
     * SDK loads in the background and reports later.
     */
    public void loadAd(String adUnitId, AdRequest request) {
        loaded = true;
        listener.onRewardedVideoAdLoaded();
    }

    public void show() {
        loaded = false;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewarded(new RewardItem() {
        });
        listener.onRewardedVideoAdClosed();
    }

    /** Drops the listener and any loaded video; the screen that showed the ad is done with it. */
    public void destroy(Context context) {
        listener = null;
        loaded = false;
    }
}
