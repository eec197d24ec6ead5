/*
 * Loads a project's lyrics in the view-model scope, using getLyricByProjectId when online and
 * getLyricFromDB when offline. A found lyric is flagged and posted to liveLyrics; a missing one
 * sets isLyricsNullLive to true.
 */
package com.qualera.tully.redesign.viewmodel.studio

import androidx.lifecycle.viewModelScope
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.Utils.ReactJSHelper
import com.qualera.tully.approach.utils.toIntSafely
import com.qualera.tully.redesign.Studio.Model.Lyrics
import kotlinx.coroutines.launch

internal fun MainStudioViewModel.launchLoadLyrics(onError: ((it: Throwable) -> Unit)?, onFinally: (() -> Unit)?, isInternetAvailable: Boolean, project: Project) {
    viewModelScope.launch {
        try {
            val projectId: Int = project.id.toIntSafely()
            if (isInternetAvailable) {
                val lyrics: Lyrics? = lyricSource.getLyricByProjectId(projectId)
                if (lyrics != null) {
                    // The flag is set before posting, so observers receive lyrics that already
                    // carry it.
                    lyrics.setLyricsUpdatedWithFakeID(true)
                    liveLyrics.postValue(lyrics)
                } else {
                    isLyricsNullLive.postValue(true)
                }
            } else {
                // offline: only the locally saved lyric is available
                val lyrics: Lyrics? = lyricSource.getLyricFromDB(projectId)
                if (lyrics != null) {
                    lyrics.setLyricsUpdatedWithFakeID(true)
                    liveLyrics.postValue(lyrics)
                } else {
                    // no lyrics saved
                    ReactJSHelper().getLyrics(project.id)
                    isLyricsNullLive.postValue(true)
                }
            }

            // Reached only when nothing above threw, so a failed load leaves isLyricsLoaded
            // unchanged.
            isLyricsLoaded = true
        } catch (e: Throwable) {
            // Failures from the project id conversion or the source calls go to onError, and
            // onFinally runs after either outcome.
            onError?.invoke(e)
        } finally {
            onFinally?.invoke()
        }
    }
}
