// Stand-in for the AppLovin mediation adapter: not the real one. GameCardSdkImpl.checkLibraries only loads it by name.
package com.applovin.mediation;

public final class ApplovinAdapter {
}
