/*
 * Keeps one instance, built when the nested holder class is first used.
 */
package com.Veltafen.Ismail;

/**
 * The app's rating prompt, created once at startup through its holder.
 */
final class AppRate {

    static final class Holder {
        static final AppRate INSTANCE = new AppRate();
    }

    private AppRate() {
    }
}
