package com.qualera.tully.redesign.controller.tracks;

/** What the MixAudio stand-in (stubs/native/MixAudio.c) holds: its tracks, whether it plays, a track's volume, latency lead and loop. */
public final class MixAudioState {
    static {
        // Runs once, when the class is first used. Every call fails with UnsatisfiedLinkError if
        // MixAudio is not on java.library.path.
        System.loadLibrary("MixAudio");
    }

    public static native int tracks();

    public static native boolean playing();

    /** -1 when there is no track at pos. */
    public static native int volume(int pos);

    /** How many ms ahead the track's file is read for the latency offset; -1 when there is no track at pos. */
    public static native int lead(int pos);

    /** {loop start, loop end} in ms, -1 where unset; null when there is no track at pos. */
    public static native double[] loop(int pos);
}
