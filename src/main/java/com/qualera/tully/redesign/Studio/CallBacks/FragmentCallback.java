package com.qualera.tully.redesign.Studio.CallBacks;

/**
 * Told by AudioMixOutputFragment, when its dialog is closed, whether the mix was made.
 */
public interface FragmentCallback {
    void onMixOutputFinish(boolean wasSuccess);
}
