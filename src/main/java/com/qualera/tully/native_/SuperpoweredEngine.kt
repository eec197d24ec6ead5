/*
 * Loads the native SuperpoweredEngine library on construction and exposes its setup, teardown,
 * sound-loading and playback calls.
 */
package com.qualera.tully.native_

import android.app.Activity

class SuperpoweredEngine  {

    init {
        System.loadLibrary("SuperpoweredEngine")
    }

    external fun init(activity: Activity)
    external fun deinit()
    external fun loadSound(path: String)
    external fun playLoadedSound()

}
