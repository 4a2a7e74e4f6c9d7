// Stand-in for the AppLovin ad SDK's settings: not the real one. It holds no settings.
package com.applovin.sdk;

public final class AppLovinSdkSettings {
}
