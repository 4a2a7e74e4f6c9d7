// Stand-in for the AppLovin ad SDK's utilities: not the real one.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdkUtils {

    private AppLovinSdkUtils() {
    }

    public static AppLovinSdkSettings retrieveUserSettings(Context context) {
        return new AppLovinSdkSettings();
    }
}
