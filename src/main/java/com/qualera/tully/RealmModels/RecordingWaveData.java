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

    public RecordingWaveData() {
    }

    public RecordingWaveData(String id, String project_id, String recording_id, byte[] waves) {
        this.id = id;
        this.project_id = project_id;
        this.recording_id = recording_id;
        this.waves = waves;
    }

    public String getRecording_id() {
        return recording_id;
    }

    public byte[] getWaves() {
        return waves;
    }
}
