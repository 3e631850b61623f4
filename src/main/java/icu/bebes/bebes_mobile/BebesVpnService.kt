/*
 * Runs the VPN as a foreground service. It fetches proxy profiles from the backend, builds a TUN
 * interface, and starts the embedded Lanvatia proxy on it, trying profiles in order until one
 * passes a probe. Start intents begin a session, "routing" intents rebuild the tunnel with the
 * current bypass setting, and "stop" intents or revocation tear it down. Tunnel and profile work
 * runs as tasks on one single-thread executor, which also runs a monitor that refreshes the
 * config, checks its expiry and reconnects when the probe fails. Status is published through the
 * volatile companion fields, and the stopped flag is checked before and during connection work.
 */
package icu.bebes.bebes_mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import lanvatia.Lanvatia
import org.json.JSONObject

/** Owns TUN and the lifetime of the embedded proxy until disconnect. */
class BebesVpnService : VpnService() {
    companion object {
        /**
         * Takes "disconnected", "connecting", "reconnecting", "connected", "disconnecting" or
         * "failed", written by update, requestStop, finish, fail and onDestroy.
         */
        @Volatile var state = "disconnected"
        @Volatile var selectedMode = "auto"
        @Volatile var activeMode = ""
        @Volatile var lastError = ""
        val modes = listOf("auto", "primary", "reserve", "compatible")
        /**
         * True means no session should run; it starts true so that the first start intent can
         * claim it with compareAndSet.
         */
        private val stopped = AtomicBoolean(true)
        /**
         * Only raises flags; the tunnel itself is closed later by finish on the worker.
         */
        fun requestStop() { stopped.set(true); state = "disconnecting" }
    }

    /**
     * Tasks queued here run one at a time, so connect, monitor and finish never overlap.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private var descriptor: ParcelFileDescriptor? = null
    private var profiles = emptyList<JSONObject>()
    /**
     * EPOCH means no config has been loaded yet, so connect's expiry check stops at once until
     * loadProfiles sets a real value.
     */
    private var expires = Instant.EPOCH
    private var refreshedAt = Instant.EPOCH
    private var bypassEnabled = false
    private var connecting = false

    override fun onCreate() {
        super.onCreate()
        MobileApi.initialize(this)
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("vpn", "Bebes VPN", NotificationManager.IMPORTANCE_LOW))
        // Fixed delay: the monitor first runs 30 s after creation, then 30 s after each run ends.
        worker.scheduleWithFixedDelay(::monitor, 30, 30, TimeUnit.SECONDS)
    }

    private fun notification(text: String): Notification {
        // The different request codes (1 and 2) keep the open and stop PendingIntents from
        // replacing each other.
        val open = PendingIntent.getActivity(this, 1, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val close = PendingIntent.getService(this, 2,
            Intent(this, BebesVpnService::class.java).setAction("stop"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Builder(this, "vpn")
            .setSmallIcon(R.drawable.ic_vpn_notification)
            .setContentTitle("Bebes VPN")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, getString(R.string.vpn_disconnect), close).build())
            .build()
    }

    private fun update(value: String) {
        state = value
        // Every state except "connected", including "reconnecting", shows the connecting text.
        val text = getString(if (value == "connected") R.string.vpn_connected else R.string.vpn_connecting)
        // Id 10 matches startForeground, so this replaces the foreground notification instead of
        // adding a second one.
        getSystemService(NotificationManager::class.java).notify(10, notification(text))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "stop") { requestStop(); worker.execute(::finish); return START_NOT_STICKY }
        // A null intent carries no mode, so the service stops instead of connecting.
        if (intent == null) { stopSelf(); return START_NOT_STICKY }
        // Reapplies the bypass setting to a running session and keeps selectedMode; it is ignored
        // when no session is active.
        if (intent.action == "routing") {
            if (stopped.get()) return START_NOT_STICKY
            update("reconnecting")
            worker.execute {
                if (stopped.get()) return@execute
                try { bypassEnabled = BypassPolicy.enabled(this); loadProfiles(); connect() }
                catch (_: Exception) { fail("connection_failed") }
            }
            return START_NOT_STICKY
        }
        startForeground(10, notification(getString(R.string.vpn_connecting)))
        // startForeground runs first, so every start intent posts the notification; compareAndSet
        // then succeeds only if stopped was true, which rejects a duplicate start.
        if (connecting || !stopped.compareAndSet(true, false)) return START_NOT_STICKY
        connecting = true; lastError = ""
        bypassEnabled = BypassPolicy.enabled(this)
        // A missing or unknown mode falls back to "auto".
        selectedMode = intent.getStringExtra("mode")?.takeIf { it in modes } ?: "auto"
        update("connecting")
        worker.execute {
            try { loadProfiles(); connect() }
            catch (error: Exception) {
                // A 403 from the config request means the subscription is inactive; any other
                // error is reported as connection_failed.
                fail(if (error is ApiFailure && error.status == 403) "subscription_inactive" else "connection_failed")
            }
            finally { connecting = false }
        }
        return START_NOT_STICKY
    }

    private fun loadProfiles() {
        val response = MobileApi.request("GET", "/config")
        if (response.getInt("schema_version") != 1) throw ApiFailure(502, "invalid_response")
        val validUntil = Instant.parse(response.getString("valid_until"))
        // valid_until must lie in the future and at most 960 s ahead. For example, now plus 1000 s
        // is rejected as invalid_response.
        if (!validUntil.isAfter(Instant.now()) || validUntil.isAfter(Instant.now().plusSeconds(960))) {
            throw ApiFailure(502, "invalid_response")
        }
        val source = response.getJSONArray("profiles")
        if (source.length() !in 1..12) throw ApiFailure(502, "invalid_response")
        val raw = List(source.length()) { source.getJSONObject(it) }
        // "auto" keeps every profile in server order. Any other mode keeps only matching profiles,
        // so "reserve" with no reserve entries ends in 503 profiles_unavailable.
        val filtered = raw.filter { selectedMode == "auto" || it.getString("mode") == selectedMode }
        if (filtered.isEmpty()) throw ApiFailure(503, "profiles_unavailable")
        // Fields are assigned only after all checks pass, so a failed load keeps the previous
        // profiles and expiry.
        profiles = filtered
        expires = validUntil
        refreshedAt = Instant.now()
    }

    private fun closeTunnel() {
        Lanvatia.stop()
        descriptor?.close(); descriptor = null; activeMode = ""
    }

    private fun connect() {
        for (profile in profiles) {
            if (stopped.get() || !Instant.now().isBefore(expires)) break
            // Stops whatever proxy the previous attempt left running before a new tunnel is built.
            Lanvatia.stop(); activeMode = ""
            try {
                // Default routes for both address families send all traffic into the tunnel. This
                // app is excluded, so its own API and proxy connections stay outside. 1280 is the
                // IPv6 minimum MTU.
                val rules = Builder()
                    .setSession("Bebes VPN")
                    .setMtu(1280)
                    .addAddress("10.77.0.2", 30)
                    .addAddress("fd66:6265:6265::2", 126)
                    .addRoute("0.0.0.0", 0)
                    .addRoute("::", 0)
                    .addDnsServer("1.1.1.1")
                    .addDnsServer("2606:4700:4700::1111")
                    .addDisallowedApplication(packageName)
                    .setBlocking(false)
                if (bypassEnabled) BypassPolicy.apply(this, rules)
                // establish returns null without VPN permission; the exception is caught below and
                // the next profile is tried.
                val next = rules.establish() ?: throw IllegalStateException("vpn_permission_required")
                // The new descriptor is stored before the old one is closed, so the field always
                // holds the live tunnel.
                val old = descriptor; descriptor = next; old?.close()
                // The proxy gets the raw fd number, while descriptor keeps ownership and closes it
                // in closeTunnel.
                Lanvatia.startWithBypass(profile.getString("uri"), next.fd.toLong(), bypassEnabled)
                // A failed probe leaves the proxy running; the next iteration's stop, or
                // closeTunnel after the loop, cleans it up.
                if (!Lanvatia.probe() || stopped.get() || !Instant.now().isBefore(expires)) continue
                activeMode = profile.getString("mode"); update("connected"); return
            } catch (_: Exception) {
                // A failed profile must not terminate the remaining candidate list.
            }
        }
        // Reached only without success: a requested stop ends quietly, while exhausted or expired
        // profiles count as a failure.
        if (stopped.get()) finish() else fail("connection_failed")
    }

    private fun monitor() {
        if (stopped.get() || state !in listOf("connected", "reconnecting")) return
        // Refreshes once 300 s have passed. Errors other than 401 or 403 are ignored, and the old
        // config stays in use until it expires.
        try { if (!Instant.now().isBefore(refreshedAt.plusSeconds(300))) loadProfiles() }
        catch (error: Exception) {
            if (error is ApiFailure && error.status in listOf(401, 403)) { fail("subscription_inactive"); return }
        }
        // An expired config ends the session instead of reconnecting on stale profiles.
        if (!Instant.now().isBefore(expires)) { fail("session_check_failed"); return }
        if (Lanvatia.probe() || stopped.get()) return
        update("reconnecting")
        try { connect() } catch (_: Exception) { fail("connection_failed") }
    }

    /**
     * state is set after finish so that "failed" overwrites the "disconnected" that finish writes.
     */
    private fun fail(code: String) { lastError = code; finish(); state = "failed" }
    private fun finish() { stopped.set(true); closeTunnel(); state = "disconnected"; stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
    override fun onRevoke() { requestStop(); worker.execute(::finish); super.onRevoke() }
    override fun onDestroy() {
        stopped.set(true)
        // Queued before shutdown, which still runs tasks already submitted; a "failed" state is
        // kept for readers.
        worker.execute { closeTunnel(); if (state != "failed") state = "disconnected" }
        worker.shutdown(); super.onDestroy()
    }
}
