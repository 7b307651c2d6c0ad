// Stand-in for a library class that the live session calls only by its obfuscated name (r.a.a.c):
// the connectivity observer its resume step collects (observeInternetConnectivity and
// observeNetworkConnectivity, as the session's own logs call b() and d()). That library is not
// served here, so it is written under that name with the members called.
package r.a.a

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOf
import java.net.NetworkInterface

class c {
    /** The device's network state at one moment: [a] tells whether it is connected. */
    class Connectivity(private val connected: Boolean) {
        fun a(): Boolean = connected
    }

    /** Whether the device has an outside network interface up (checked once). */
    fun b(): Flow<Boolean> = flowOf(
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().any { it.isUp && !it.isLoopback }
    )

    /** The network state of [context], now and at each change. */
    fun d(context: Context): Flow<Connectivity> = callbackFlow {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(Connectivity(true))
            }

            override fun onLost(network: Network) {
                trySend(Connectivity(false))
            }
        }
        manager.registerDefaultNetworkCallback(callback)
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }
}
