/*
 * Carries the inputs for one audio mix: sample rate and buffer size, input paths, recordings and
 * effects, an output path, a base temp path and a size. The constructor sets every field, and only
 * the recordings can be replaced afterwards. Arrays are stored as passed, so a caller that later
 * changes an array also changes what this object returns.
 */
package com.qualera.tully.FirebaseDataModels;

import com.qualera.tully.FirebaseDataModels.AudioEffects.AEffect;

public class MixAudio {
    private int samplerate;
    private int buffersize;
    private String[] path;
    private AEffect[] aEffects;
    private String outputPath;
    private String baseTempPath;
    private Recording[] recordings;
    private int size;

    /**
     * The parameter order differs from the field order: recordings comes before the effects array,
     * so check positions when calling.
     */
    public MixAudio(int samplerate, int buffersize, String[] path, Recording[] recordings, AEffect[] aEffect, String outputPath, String baseTempPath, int size) {
        this.samplerate = samplerate;
        this.buffersize = buffersize;
        this.path = path;
        this.recordings = recordings;
        this.aEffects = aEffect;
        this.outputPath = outputPath;
        this.baseTempPath = baseTempPath;
        this.size = size;
    }

    public Recording[] getRecordings() {
        return recordings;
    }

    public void setRecordings(Recording[] recordings) {
        this.recordings = recordings;
    }

    public int getSamplerate() {
        return samplerate;
    }

    public int getBuffersize() {
        return buffersize;
    }

    public String[] getPath() {
        return path;
    }

    public AEffect[] getaEffects() {
        return aEffects;
    }

    public String getBaseTempPath() {
        return baseTempPath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public int getSize() {
        return size;
    }
}
