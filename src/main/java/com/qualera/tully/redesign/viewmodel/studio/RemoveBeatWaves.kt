package com.qualera.tully.redesign.viewmodel.studio

import androidx.lifecycle.viewModelScope
import io.realm.RealmObject
import kotlinx.coroutines.launch

// Deletes the given object inside a transaction on its own Realm, if it is still attached to one.
fun MainStudioViewModel.removeBeatWaves(
    beat: RealmObject,
    onError: ((Throwable) -> Unit)? = null,
    onFinally: (() -> Unit)? = null
) = beat.apply {
    // The coroutine runs on the scope's default dispatcher, so the transaction executes on the
    // main thread; cancelling the view model scope drops a pending delete.
    viewModelScope.launch {
        try {
            // A detached or unmanaged object has no realm, so the call is skipped and no error is
            // reported.
            realm?.executeTransaction { deleteFromRealm() }

        } catch (e: Throwable) {
            onError?.invoke(e)
        } finally {
            onFinally?.invoke()
        }
    }
}
