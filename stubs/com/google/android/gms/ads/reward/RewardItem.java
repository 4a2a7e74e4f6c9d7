// Stand-in for the ad service's reward item: not the real ads SDK. The SDK reads nothing from it.
package com.google.android.gms.ads.reward;

/**
 * Has no methods, unlike the real RewardItem, which gives getType and getAmount.
 */
public interface RewardItem {
}
