package com.qualera.tully.redesign.Studio.CallBacks;

import com.qualera.tully.FirebaseDataModels.BeatAudio;

/**
 * The multitrack menu's chosen beat, to become the project beat.
 */
public interface ChangeBeatCallback {
    void changeBeat(BeatAudio audioFile);
}
