package com.qualera.tully.RealmModels;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Waveform of a library beat, with its key and BPM (null when unknown), keyed "<legacyUserId>_<filename>".
 */
public class BeatWaveData extends RealmObject {

    @PrimaryKey
    private String id;
    private byte[] waves;
    private String keyBpm;
    private Float valueBpm;

    public BeatWaveData() {
    }

    public BeatWaveData(String id, byte[] waves, String keyBpm, Float valueBpm) {
        this.id = id;
        this.waves = waves;
        this.keyBpm = keyBpm;
        this.valueBpm = valueBpm;
    }

    public byte[] getWaves() {
        return waves;
    }

    public String getKeyBpm() {
        return keyBpm;
    }

    public Float getValueBpm() {
        return valueBpm;
    }
}
