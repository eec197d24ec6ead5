package com.qualera.tully.redesign.Studio.CallBacks;

/**
 * Asked by the multitrack menu to mix the project's tracks into a new mix.
 */
public interface CreateMixCallback {
    void createMix();
}
