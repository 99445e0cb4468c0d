/*
 * INSTANCE is built once, when Holder is first touched by the class loader.
 */
package com.Veltafen.Ismail;

/**
 * Created once at startup through its holder.
 */
final class StartupSingleton {

    static final class Holder {
        static final StartupSingleton INSTANCE = new StartupSingleton();
    }

    private StartupSingleton() {
    }
}
