/*
 * A base ViewModel that cancels its registered Volley requests when it is cleared. It also runs
 * coroutine work on the IO dispatcher with optional error and finally callbacks.
 */
package com.qualera.tully.redesign.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.volley.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

abstract class BaseViewModel : ViewModel() {

    private val requestList = mutableListOf<Request<*>>()

    override fun onCleared() {
        super.onCleared()
        // Requests are never removed from the list, so each one added stays referenced until the
        // ViewModel is cleared.
        requestList.forEach {
            it.cancel()
        }
    }

    protected fun addToCancellationList(request: Request<*>) {
        requestList.add(request)
    }

    fun launchVM(
        error: ((Throwable) -> Unit)? = null,
        finalBlock: (() -> Unit)? = null,
        block: suspend CoroutineScope.() -> Unit
    ) {
        // The error and finalBlock callbacks also run on the IO thread, so any LiveData update
        // from them needs postValue.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                block()
            } catch (e: Throwable) {
                error?.invoke(e)
            } finally {
                finalBlock?.invoke()
            }
        }
    }

}
