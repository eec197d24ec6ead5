package com.qualera.tully.RealmModels;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Waveform of a project's beat, keyed "<legacyUserId>_<tid>".
 */
public class ProjectBeatWaveData extends RealmObject {

    @PrimaryKey
    private String id;
    private byte[] waves;

    public byte[] getWaves() {
        return waves;
    }
}
