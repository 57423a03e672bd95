/*
 * Client for a cloud JSON API with two selectable base URLs, keeping the chosen site and a
 * separate token per site in SharedPreferences. Every call goes through `post`, which sends the
 * JSON body and reads the reply from the input or error stream. Any reply whose `code` field is
 * not 0 is treated as a failure, and a 401 also drops the stored token. `login` saves the token
 * under the current site's key. Assigning `baseUrl` reloads the token for the new site, so
 * switching sites switches sessions.
 */
package cn.zenrerel.quickcam

import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * 云端 API 客户端（国内 / 国际两个站点）。
 * 全部 POST + JSON body；凭证走 Authorization: Bearer <token>。
 */
class CloudLink(private val prefs: SharedPreferences) {

    companion object {
        const val CN = "https://cloud-cn.example"
        const val INT = "https://cloud-intl.example"
    }

    var baseUrl: String = prefs.getString("cloud_site", CN) ?: CN
        set(v) {
            field = v
            prefs.edit().putString("cloud_site", v).apply()
            // If nothing was saved for the new site, `token` becomes null and `isLoggedIn` turns
            // false.
            token = prefs.getString(tokenKey(), null)
        }

    private fun tokenKey() = "token_$baseUrl"
    /**
     * Declared after `baseUrl` so that `tokenKey()` reads the already-loaded site when this
     * initializer runs.
     */
    var token: String? = prefs.getString(tokenKey(), null)
        private set
    val isLoggedIn get() = !token.isNullOrEmpty()

    private fun post(path: String, body: JSONObject, auth: Boolean = true): JSONObject {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 6000; conn.readTimeout = 8000
        conn.setRequestProperty("Content-Type", "application/json")
        if (auth && !token.isNullOrEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
        conn.doOutput = true
        val code: Int
        val text: String
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            code = conn.responseCode
            // Non-2xx replies are read from `errorStream`, which can be null. That yields empty
            // text, and the check below then throws with the HTTP code.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            text = stream?.bufferedReader()?.readText().orEmpty()
        } finally { conn.disconnect() }
        if (text.isEmpty()) throw RuntimeException("网络错误 HTTP $code")
        val j = JSONObject(text)
        // The default of -1 makes a body without a `code` field count as a failure too.
        if (j.optInt("code", -1) != 0) {
            // token 失效（401）即刻清掉
            if (code == 401 || j.optInt("code") == 401) {
                token = null
                prefs.edit().remove(tokenKey()).apply()
            }
            throw RuntimeException(j.optString("message", "请求失败"))
        }
        return j
    }

    fun login(account: String, password: String): JSONObject {
        val j = post("/api/auth/login",
            JSONObject().put("account", account).put("password", password).put("device", "android-apk"),
            auth = false)
        val data = j.getJSONObject("data")
        token = data.getString("access_token")
        prefs.edit().putString(tokenKey(), token).apply()
        return data
    }

    fun logout() {
        token = null
        prefs.edit().remove(tokenKey()).apply()
    }

    /** 设备列表，返回 data.list */
    fun devices(): JSONArray {
        // Only the first page of up to 50 devices is requested.
        val j = post("/api/device/list", JSONObject().put("page", 1).put("size", 50))
        return j.getJSONObject("data").getJSONArray("list")
    }

    fun command(id: Int, cmd: String) {
        post("/api/device/command", JSONObject().put("id", id).put("command", cmd))
    }

    /** 最新一条遥测的原始 data，附带 _reported_at */
    fun latestTelemetry(id: Int): JSONObject? {
        val j = post("/api/device/telemetry", JSONObject().put("id", id).put("limit", 1))
        // Returns null when there is no data array, the array is empty, the row has no `data`, or
        // that value cannot be parsed. `data` may arrive as an object or as a string holding JSON.
        val arr = j.optJSONArray("data") ?: return null
        if (arr.length() == 0) return null
        val row = arr.getJSONObject(0)
        val d = row.opt("data") ?: return null
        val inner = when (d) {
            is JSONObject -> d
            else -> runCatching { JSONObject(d.toString()) }.getOrNull() ?: return null
        }
        // Set to an empty string when the row has no `reported_at`.
        inner.put("_reported_at", row.optString("reported_at"))
        return inner
    }
}
