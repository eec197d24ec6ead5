package com.qualera.tully.FirebaseDataModels;

import java.io.Serializable;

/**
 * An audio file on the device: its title, the local file name (tid) and path, size in bytes, and
 * the beat's tempo and key.
 */
public class AudioFile implements Serializable {
    private String title;
    private String tid;
    private String localPath;
    private long size;
    /**
     * 0 until known; see isNeedToGenerateBPMOrAudioKey().
     */
    private float bpm;
    private String key;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public float getBpm() {
        return bpm;
    }

    /** The key or the BPM is not known yet, so the audio needs analysing. */
    public boolean isNeedToGenerateBPMOrAudioKey() {
        // A bpm of 0 (the default) or below counts as unknown, so a newly made AudioFile needs
        // analysing until both key and bpm are set.
        return key == null || bpm <= 0;
    }

    public void setBpm(float bpm) {
        this.bpm = bpm;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
