// Stand-in for the app's ad manager. Ads are not rebuilt and no ad network is named, so init()
// does nothing.
package com.Veltafen.Ismail;

final class AdManager {

    private AdManager() {
    }

    static void init() {
    }
}
