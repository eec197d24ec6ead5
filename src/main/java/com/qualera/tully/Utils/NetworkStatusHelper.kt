package com.qualera.tully.Utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.MutableLiveData

enum class NetworkStatus { Available, Unavailable }

/**
 * Posts the device's connection state while the network callback is registered.
 */
class NetworkStatusHelper(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val connectionStatus = MutableLiveData<NetworkStatus>()

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = connectionStatus.postValue(NetworkStatus.Available)

        override fun onLost(network: Network) = connectionStatus.postValue(NetworkStatus.Unavailable)
    }

    fun getConnectionStatus(): MutableLiveData<NetworkStatus> = connectionStatus

    fun registerNetworkCallback() {
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    fun unregisterNetworkCallback() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
}
