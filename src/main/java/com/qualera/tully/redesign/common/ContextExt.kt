/*
 * Audio counts as playable when a local copy exists on the device or a non-empty download URL can
 * be streamed.
 */
@file:JvmName("ContextExtKt")

package com.qualera.tully.redesign.common

import android.content.Context
import com.qualera.tully.redesign.model.AudioModel

fun Context.checkPlayAvailable(audioModel: AudioModel): Boolean {
    val localFile = this.getFileFromDevice(audioModel)
    return (localFile != null && localFile.exists()) || audioModel.downloadURL.isNotEmpty()
}
