/*
 * Launches a coroutine on viewModelScope that stores a lyric through lyricSource and passes any
 * thrown error to onError.
 */
package com.qualera.tully.redesign.viewmodel.studio

import androidx.lifecycle.viewModelScope
import com.qualera.tully.redesign.Studio.Model.Lyrics
import kotlinx.coroutines.launch

fun MainStudioViewModel.createEntryInDB(
    lyrics: Lyrics,
    onError: ((Throwable) -> Unit)? = null,
    onFinally: (() -> Unit)? = null
) = viewModelScope.launch {
    try {
        lyricSource.createEntryInDB(lyrics)

    } catch (e: Throwable) {
        onError?.invoke(e)
    } finally {
        // Runs after success or failure alike.
        onFinally?.invoke()
    }
}
