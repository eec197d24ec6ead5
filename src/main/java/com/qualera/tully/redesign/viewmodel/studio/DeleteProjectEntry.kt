/*
 * Deletes a project through lyricSource in a coroutine on Dispatchers.Default and passes any
 * failure to onError.
 */
package com.qualera.tully.redesign.viewmodel.studio

import androidx.lifecycle.viewModelScope
import com.qualera.tully.approach.utils.toIntSafely
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun MainStudioViewModel.deleteProject(
    id: String?,
    onError: ((Throwable) -> Unit)? = null,
    onFinally: (() -> Unit)? = null
) = viewModelScope.launch(Dispatchers.Default) {
    try {
        // A null id skips the deletion silently: onFinally still runs and onError is not called.
        if (id != null) {
            lyricSource.deleteProject(id.toIntSafely())
        }

    } catch (e: Throwable) {
        onError?.invoke(e)
    } finally {
        onFinally?.invoke()
    }
}
