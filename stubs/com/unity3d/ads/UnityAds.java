// Stand-in for the Unity Ads SDK: not the real one. GameCardSdkImpl.checkLibraries only loads it by name.
package com.unity3d.ads;

public final class UnityAds {
}
