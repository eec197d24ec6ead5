package com.qualera.tully.RealmModels;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Waveform of a library beat, keyed "<legacyUserId>_<filename>".
 */
public class BeatWaveData extends RealmObject {

    @PrimaryKey
    private String id;
    private byte[] waves;

    public byte[] getWaves() {
        return waves;
    }
}
