/*
 * Tracks whether the system's default network carries wifi and/or cellular transport, and exposes
 * this as a StateFlow. The first value is read synchronously from the active network's
 * capabilities. After that, the default-network callback replaces it on every capability change
 * and resets both flags to false when the network is lost.
 */
package com.briberia.angelguard.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Transportes de la red por defecto (wifi / móvil), al día con el callback del sistema. */
class ConnectivityMonitor(context: Context) {

    data class State(val wifi: Boolean = false, val cellular: Boolean = false)

    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * When there is no active network, the capabilities are null, and read turns that into
     * State(false, false).
     */
    private val _state = MutableStateFlow(read(cm.getNetworkCapabilities(cm.activeNetwork)))
    val state: StateFlow<State> = _state.asStateFlow()

    init {
        // The callback runs on a system thread; writing MutableStateFlow.value from there is
        // allowed.
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                _state.value = read(caps)
            }

            override fun onLost(network: Network) {
                _state.value = State()
            }
        })
    }

    /**
     * The "== true" check maps null capabilities to false. A network with both transports sets
     * both flags.
     */
    private fun read(caps: NetworkCapabilities?) = State(
        wifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
        cellular = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true,
    )
}
