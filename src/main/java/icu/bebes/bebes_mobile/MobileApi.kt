/*
 * Keeps one SharedPreferences that every request reads for its base URL, so initialize must run
 * first or the lateinit field throws. A 2xx status returns the parsed body, and any other status
 * throws ApiFailure.
 */
package icu.bebes.bebes_mobile

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Client of the app's API; its base URL is the "base_url" setting, production by default. */
object MobileApi {
    private lateinit var settings: SharedPreferences

    fun initialize(context: Context) {
        settings = context.getSharedPreferences("bebes_api_v1", Context.MODE_PRIVATE)
    }

    fun request(method: String, path: String): JSONObject {
        val base = settings.getString("base_url", null) ?: "https://api.bebes.icu"
        val connection = URL(base + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            val status = connection.responseCode
            // errorStream can be null, which leaves an empty body.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status in 200..299) return JSONObject(body)
            // The code is the body's "error" string, or "http_<status>" when the body has none or
            // isn't JSON (a bare 404 gives "http_404").
            throw ApiFailure(status, runCatching { JSONObject(body).getString("error") }.getOrDefault("http_$status"))
        } finally {
            connection.disconnect()
        }
    }
}
