// Stand-in for the Unity Ads mediation adapter: not the real one. GameCardSdkImpl.checkLibraries only loads it by name.
package com.google.ads.mediation.unity;

public final class UnityAdapter {
}
