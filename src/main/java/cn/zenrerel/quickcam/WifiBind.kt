/*
 * Binds this whole process's network traffic to a Wi-Fi network, which is either one that is
 * already connected or one requested through a WifiNetworkSpecifier for a fixed hotspot that has
 * no internet capability. The chosen Network is kept in current and passed to
 * bindProcessToNetwork. gatewayIp() and ownIp() read its link properties and fall back to the
 * process's bound network. connect() calls release() first, so at most one request callback stays
 * registered, and release() unbinds the process and unregisters that callback.
 */
package cn.zenrerel.quickcam

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper

/**
 * 把整个进程绑到相机热点。
 */
class WifiBind(context: Context) {
    private val cm = context.getSystemService(ConnectivityManager::class.java)
    private val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val main = Handler(Looper.getMainLooper())
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var current: Network? = null

    /** 若当前已连上 Wi-Fi（如手动连到热点），直接绑成本进程默认网络。成功返回 true。*/
    fun bindExistingWifi(): Boolean {
        // Takes the first network with Wi-Fi transport, so the order of allNetworks decides when
        // there are several.
        for (net in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(net) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                current = net
                cm.bindProcessToNetwork(net)
                return true
            }
        }
        return false
    }

    /** 当前已连 Wi-Fi 的 SSID（位置权限未授予时 Android 返回 <unknown ssid>）。*/
    fun currentSsid(): String? {
        return try {
            @Suppress("DEPRECATION")
            val s = wm.connectionInfo?.ssid?.trim('"')
            // The SSID comes wrapped in quotes, which are stripped here, and the placeholder is
            // treated as not known.
            if (s.isNullOrBlank() || s == "<unknown ssid>") null else s
        } catch (e: Exception) {
            null
        }
    }

    /** 绑定后 Wi-Fi 链路上首个带网关的路由的网关地址；拿不到返回 null。*/
    fun gatewayIp(): String? {
        // Prefers the network this class chose, then whatever the process is bound to.
        val net = current ?: cm.boundNetworkForProcess ?: return null
        val lp = cm.getLinkProperties(net) ?: return null
        // Routes without a gateway are skipped, and the first gateway with a host address wins.
        for (route in lp.routes) {
            val gw = route.gateway
            if (gw != null) gw.hostAddress?.let { return it }
        }
        return null
    }

    /** 绑定后 Wi-Fi 链路上本机的地址；拿不到返回 null。*/
    fun ownIp(): String? {
        val net = current ?: cm.boundNetworkForProcess ?: return null
        val lp = cm.getLinkProperties(net) ?: return null
        // Returns the first link address, which may be IPv4 or IPv6 depending on its order.
        return lp.linkAddresses.firstOrNull()?.address?.hostAddress
    }

    fun connect(onOk: () -> Unit, onFail: (String) -> Unit) {
        // Drops any earlier request and binding before a new one is made.
        release()
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid("zenrerel_quick")
            .setWpa2Passphrase("12345678")
            .build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        // Makes sure only one of onOk and onFail fires. The callbacks run on the main-looper
        // Handler.
        var done = false
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                current = network
                // Binding happens before onOk is posted, so the caller's requests already use the
                // hotspot.
                cm.bindProcessToNetwork(network)
                if (!done) { done = true; main.post { onOk() } }
            }

            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                // 每次链路更新重绑一次
                current = network
                // Keeps current and the process binding on the latest network after each link
                // change.
                cm.bindProcessToNetwork(network)
            }

            override fun onUnavailable() {
                if (!done) {
                    done = true
                    main.post { onFail("未连上热点：弹窗被取消或超时，可手动连 zenrerel_quick 后选“已进入”") }
                }
            }
        }
        callback = cb
        try {
            // 30s 超时；release 可随时取消请求
            cm.requestNetwork(request, cb, main, 30_000)
        } catch (e: Exception) {
            // This failure reports through onFail at once on the caller's thread, unlike the
            // posted paths.
            callback = null
            onFail("${e.message}（请确认已开启定位服务）")
        }
    }

    fun release() {
        // Errors are ignored, so release() also works when nothing was bound or registered.
        try { cm.bindProcessToNetwork(null) } catch (_: Exception) {}
        callback?.let {
            try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        callback = null
        current = null
    }
}
