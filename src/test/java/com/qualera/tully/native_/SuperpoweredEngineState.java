package com.qualera.tully.native_;

/** What the SuperpoweredEngine stand-in (stubs/native/SuperpoweredEngine.c) holds: plays since init, loaded sound. */
public final class SuperpoweredEngineState {
    static {
        // Loaded once, on first use of the class; if the library is not on the library path, that
        // use throws UnsatisfiedLinkError.
        System.loadLibrary("SuperpoweredEngine");
    }

    public static native int plays();

    public static native String loadedSound();
}
