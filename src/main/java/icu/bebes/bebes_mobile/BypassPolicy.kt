/*
 * Stores an on/off flag for excluding a bundled list of apps from the VPN, and adds each listed
 * package to a VpnService.Builder as a disallowed application. The flag lives in private shared
 * preferences, and the list is read again from an asset on every apply call.
 */
package icu.bebes.bebes_mobile

import android.content.Context
import android.content.pm.PackageManager
import android.net.VpnService
import org.json.JSONObject

/** Applies the "banks and shopping" Android bypass policy. */
object BypassPolicy {
    private fun prefs(context: Context) =
        context.getSharedPreferences("bebes_routing_v1", Context.MODE_PRIVATE)

    fun enabled(context: Context) = prefs(context).getBoolean("banks_shopping", false)

    fun save(context: Context, enabled: Boolean) {
        // commit writes synchronously; check throws IllegalStateException if the write fails.
        check(prefs(context).edit().putBoolean("banks_shopping", enabled).commit())
    }

    fun apply(context: Context, builder: VpnService.Builder) {
        val config = context.assets.open("banks-shopping.json").bufferedReader().use {
            JSONObject(it.readText())
        }
        // Any version other than 1 throws.
        check(config.getInt("version") == 1)
        val services = config.getJSONArray("services")
        for (index in 0 until services.length()) {
            try {
                builder.addDisallowedApplication(services.getJSONObject(index).getString("package"))
            } catch (_: PackageManager.NameNotFoundException) {
                // Services that are not installed are skipped.
            }
        }
    }
}
