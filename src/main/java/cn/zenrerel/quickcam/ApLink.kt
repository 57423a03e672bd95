/*
 * Sends plain HTTP GET requests straight to a robot's access point at `host`, bypassing any system
 * proxy, to drive it, stop it, switch its LED, read its status, take a photo and save Wi-Fi or
 * site settings. Every request goes through `open`, which sets both timeouts. `get` reads the
 * whole body as text and disconnects in `finally`; `snap` reads raw bytes instead. `streamUrl`
 * only builds an address on port 81 and fetches nothing.
 */
package cn.zenrerel.quickcam

import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * 与机器人 SoftAP HTTP 直连（手机连机器人热点 → 192.168.4.1）。
 * 直连走 Proxy.NO_PROXY。
 */
class ApLink(var host: String = "192.168.4.1") {

    private fun open(path: String, timeout: Int): HttpURLConnection {
        return (URL("http://$host$path").openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
            connectTimeout = timeout
            readTimeout = timeout
        }
    }

    private fun get(path: String, timeout: Int = 2000): String {
        val c = open(path, timeout)
        // `get` never checks the status code. An error status makes `inputStream` throw, so
        // callers get an exception rather than an error body.
        return try { c.inputStream.bufferedReader().readText() } finally { c.disconnect() }
    }

    fun drive(x: Int, y: Int) { get("/drive?x=$x&y=$y", 1500) }
    fun stop() { get("/stop", 1500) }
    fun led(on: Boolean) { get("/led?on=${if (on) 1 else 0}", 1500) }
    fun status(): JSONObject = JSONObject(get("/status", 2500))

    /** 拍照：返回图片字节，读超时放宽到 5 秒 */
    fun snap(): ByteArray {
        val c = open("/snap", 3000)
        // `open` set both timeouts to 3000 ms, so connecting still fails after 3 s while reading
        // the image may take up to 5 s.
        c.readTimeout = 5000
        return try {
            if (c.responseCode != 200) throw RuntimeException("拍照失败 HTTP ${c.responseCode}")
            c.inputStream.readBytes()
        } finally {
            c.disconnect()
        }
    }

    fun saveWifi(ssid: String, pwd: String): String =
        get("/savewifi?ssid=${URLEncoder.encode(ssid, "UTF-8")}&pwd=${URLEncoder.encode(pwd, "UTF-8")}", 5000)

    fun saveSite(cn: Boolean): String = get("/savesite?site=" + (if (cn) "cn" else "int"), 5000)

    fun streamUrl(): String = "http://$host:81/"
}
