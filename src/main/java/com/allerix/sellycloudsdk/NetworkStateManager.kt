/*
 * Tracks whether the device has a usable internet connection and tells registered listeners when
 * that state flips. One shared instance comes from getInstance, is set up once with initialize and
 * is torn down with release. On API 24 and up, a system network callback feeds the events; below
 * that, a connectivity broadcast receiver does. Both paths update the shared flag
 * cachedNetworkAvailable and compare against it, so listeners hear of a change rather than every
 * event. isNetworkAvailable, by contrast, asks the system afresh each time.
 */
package com.allerix.sellycloudsdk

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.CopyOnWriteArraySet

class NetworkStateManager private constructor() {

    companion object {
        private const val TAG = "NetworkStateManager"

        @Volatile
        private var INSTANCE: NetworkStateManager? = null

        fun getInstance(): NetworkStateManager {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside the lock stops two racing threads from each building
            // one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: NetworkStateManager().also { INSTANCE = it }
            }
        }
    }

    interface NetworkStateListener {
        fun onNetworkAvailable()
        fun onNetworkLost()
    }

    private var context: Context? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    // Notified by iteration over a snapshot, so a listener may be added or removed meanwhile, by
    // another thread or by itself.
    private val listeners = CopyOnWriteArraySet<NetworkStateListener>()
    // The networks the callback reports as satisfying the request; a handover briefly has two.
    private val availableNetworks = mutableSetOf<Network>()
    /**
     * Last known state, set by the callback, the receiver or checkCurrentNetworkState; change
     * notifications are decided by comparing against it.
     */
    private var cachedNetworkAvailable = false
    /**
     * Gates isNetworkAvailable, which returns false until this is true.
     */
    private var isInitialized = false

    fun initialize(context: Context) {
        // The application context is kept so the singleton does not hold on to an activity.
        this.context = context.applicationContext
        this.connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (!hasAccessNetworkStatePermission()) {
            Log.w(TAG, "🌐 Missing ACCESS_NETWORK_STATE; NetworkStateManager disabled")
            // Marked initialized so callers see a settled state, but with no callback or receiver
            // registered the flag stays false for good.
            isInitialized = true
            cachedNetworkAvailable = false
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerNetworkCallback()
        } else {
            registerNetworkReceiver()
        }

        // Must be set before checkCurrentNetworkState, since isNetworkAvailable returns false
        // while this is false and would seed the cache wrongly.
        isInitialized = true
        checkCurrentNetworkState()
        Log.d(TAG, "🌐 网络状态监听器初始化完成")
    }

    fun addNetworkStateListener(listener: NetworkStateListener) {
        listeners.add(listener)
    }

    fun removeNetworkStateListener(listener: NetworkStateListener) {
        listeners.remove(listener)
    }

    @SuppressLint("MissingPermission")
    fun isNetworkAvailable(): Boolean {
        // Before initialize, and after release, which clears the context, the permission check
        // also fails, so this is false in both states.
        if (!isInitialized) return false
        if (!hasAccessNetworkStatePermission()) return false
        val cm = connectivityManager ?: return false

        // A network counts only when it can reach the internet and the system has validated it;
        // having INTERNET alone, as on an unvalidated captive network, gives false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm.activeNetwork ?: return false
            val networkCapabilities = cm.getNetworkCapabilities(network) ?: return false
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } else {
            val networkInfo = cm.activeNetworkInfo
            networkInfo?.isConnected ?: false
        }
    }

    @SuppressLint("MissingPermission")
    private fun registerNetworkCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        if (!hasAccessNetworkStatePermission()) return

        // Matches the two capabilities that isNetworkAvailable checks, so the callback and the
        // direct query agree on what "available" means.
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                Log.d(TAG, "🌐 网络连接可用")
                availableNetworks.add(network)
                cachedNetworkAvailable = true
                notifyNetworkAvailable()
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                Log.d(TAG, "🌐 网络连接丢失")
                // Only the loss of the last one is a loss of the network.
                availableNetworks.remove(network)
                // For example, with networks A and B both available, losing A leaves B in the set,
                // so this returns without notifying; losing B afterwards empties it and listeners
                // hear of the loss.
                if (availableNetworks.isNotEmpty()) return
                cachedNetworkAvailable = false
                notifyNetworkLost()
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val isValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

                Log.d(TAG, "🌐 网络能力变化: Internet=$hasInternet, Validated=$isValidated")

                // Only a transition notifies: going from false to validated internet sends one
                // "available", and later matching updates send nothing.
                if (hasInternet && isValidated && !cachedNetworkAvailable) {
                    cachedNetworkAvailable = true
                    notifyNetworkAvailable()
                } else if ((!hasInternet || !isValidated) && cachedNetworkAvailable) {
                    cachedNetworkAvailable = false
                    notifyNetworkLost()
                }
            }
        }

        connectivityManager?.registerNetworkCallback(networkRequest, networkCallback!!)
    }

    private fun registerNetworkReceiver() {
        if (!hasAccessNetworkStatePermission()) return

        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        context?.registerReceiver(networkReceiver, filter)
    }

    /**
     * Initialized with the object, so it exists before initialize can register it.
     */
    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                val wasNetworkAvailable = cachedNetworkAvailable
                // isNetworkAvailable() queries the system afresh; its result replaces the cached
                // flag.
                cachedNetworkAvailable = isNetworkAvailable()

                Log.d(TAG, "🌐 网络状态变化: $wasNetworkAvailable -> $cachedNetworkAvailable")

                // Going from false to true notifies "available" and from true to false "lost"; an
                // unchanged state, such as true to true, sends nothing.
                if (!wasNetworkAvailable && cachedNetworkAvailable) {
                    notifyNetworkAvailable()
                } else if (wasNetworkAvailable && !cachedNetworkAvailable) {
                    notifyNetworkLost()
                }
            }
        }
    }

    private fun checkCurrentNetworkState() {
        cachedNetworkAvailable = isNetworkAvailable()
        Log.d(TAG, "🌐 当前网络状态: ${if (cachedNetworkAvailable) "可用" else "不可用"}")
    }

    private fun hasAccessNetworkStatePermission(): Boolean {
        // With no context, meaning before initialize or after release, the permission counts as
        // missing.
        val ctx = context ?: return false
        // ContextCompat, as Context.checkSelfPermission exists from API 23 only.
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_NETWORK_STATE) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun notifyNetworkAvailable() {
        // Each listener is called in its own try block, so one that throws is logged and the rest
        // are still notified.
        listeners.forEach { listener ->
            try {
                listener.onNetworkAvailable()
            } catch (e: Exception) {
                Log.e(TAG, "通知网络可用时发生异常", e)
            }
        }
    }

    private fun notifyNetworkLost() {
        listeners.forEach { listener ->
            try {
                listener.onNetworkLost()
            } catch (e: Exception) {
                Log.e(TAG, "通知网络丢失时发生异常", e)
            }
        }
    }

    fun release() {
        try {
            // Chooses the same version branch as initialize, so it undoes whichever mechanism was
            // registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
            } else {
                context?.unregisterReceiver(networkReceiver)
            }
        } catch (e: Exception) {
            Log.e(TAG, "释放网络监听器时发生异常", e)
        }

        // Listeners are dropped too, so callers must add theirs again after calling initialize a
        // second time.
        listeners.clear()
        availableNetworks.clear()
        context = null
        connectivityManager = null
        networkCallback = null
        isInitialized = false

        Log.d(TAG, "🌐 网络状态监听器已释放")
    }
}
