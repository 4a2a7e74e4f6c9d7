// Stand-in for the AppLovin ad SDK: not the real one. It does nothing.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {

    private AppLovinSdk() {
    }

    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        return new AppLovinSdk();
    }
}
