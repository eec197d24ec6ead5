package com.qualera.tully.wave;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

/** 16-bit mono PCM WAV files for the tests. */
public final class Wavs {
    private Wavs() {
    }

    /** Writes the samples (from -1 to 1) at that rate to file. */
    public static File write(File file, int rate, float[] samples) throws IOException {
        // A 44-byte header plus 2 bytes per sample.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is file length minus 8. fmt is 16 bytes: PCM, mono, 2 bytes per frame, 16
        // bits.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(2 * samples.length);
        // A sample outside -1..1 wraps around in the short cast instead of clipping.
        for (float sample : samples) wav.putShort((short) Math.round(sample * 32767));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file;
    }

    /**
     * A click track: on each beat a burst of that many ms fading out (noise, or the given pitches in Hz sounding
     * together), silence between.
     */
    public static float[] clicks(int rate, int seconds, int bpm, int millis, double... pitches) {
        float[] samples = new float[rate * seconds];
        // Fixed seed, so the noise is identical on every run.
        Random noise = new Random(1);
        int burst = rate * millis / 1000;
        // Integer samples per beat: 8000 * 60 / 120 = 4000.
        for (int start = 0; start < samples.length; start += rate * 60 / bpm) {
            // The last burst is cut off at the end of the file.
            for (int i = 0; i < burst && start + i < samples.length; i++) {
                double sound = pitches.length == 0 ? noise.nextFloat() * 2 - 1 : 0;
                // Each pitch is divided by the count, so the chord stays within -1..1 before the
                // 0.8 gain and the linear fade.
                for (double pitch : pitches) sound += Math.sin(2 * Math.PI * pitch * i / rate) / pitches.length;
                samples[start + i] = (float) (0.8 * sound * (1 - i / (double) burst));
            }
        }
        return samples;
    }
}
