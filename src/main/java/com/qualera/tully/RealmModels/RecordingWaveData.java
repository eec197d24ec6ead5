package com.qualera.tully.RealmModels;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Waveform of a project recording, keyed "<legacyUserId>_<tid>" and found by project_id.
 */
public class RecordingWaveData extends RealmObject {

    @PrimaryKey
    private String id;
    private String project_id;
    private String recording_id;
    private byte[] waves;

    public String getRecording_id() {
        return recording_id;
    }

    public byte[] getWaves() {
        return waves;
    }
}
