/*
 * Drives the real MainActivity and BebesVpnService against an ApiServer and a listening
 * ServerSocket that serves as the reachable proxy. A profile on a port with no listener fails its
 * probe. Tests wait on the service's static state and reach private members by reflection. Every
 * started service is kept so that @After can destroy it and await its worker.
 */
package icu.bebes.bebes_mobile

import android.content.Intent
import android.content.pm.PackageInfo
import android.widget.Spinner
import android.widget.TextView
import java.net.ServerSocket
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import lanvatia.Lanvatia
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val listening = ServerSocket(0)
    private val proxy = "socks://127.0.0.1:${listening.localPort}"
    private val api = ApiServer("primary" to proxy)
    private val services = mutableListOf<BebesVpnService>()

    /**
     * The status is "state mode" with lastError appended directly, so a failure with no mode reads
     * "failed subscription_inactive". The assert follows because await gives up silently.
     */
    private fun expect(status: String) {
        val now = { with(BebesVpnService) { "$state $activeMode$lastError" } }
        await { now() == status }
        assertEquals(status, now())
    }

    /**
     * Selects the spinner position before tapping and keeps the service for cleanup. It returns
     * once the state leaves "connecting".
     */
    private fun connect(activity: MainActivity = openApp(api.url), mode: Int = 0) = activity.also {
        (it.view(0) as Spinner).setSelection(mode)
        services += tapConnect(it).get()
        await { BebesVpnService.state != "connecting" }
    }

    private fun reach(name: String) = BebesVpnService::class.java.getDeclaredField(name).apply { isAccessible = true }

    private fun monitor() = BebesVpnService::class.java.getDeclaredMethod("monitor").apply { isAccessible = true }(services.last())

    @After fun stop() {
        for (service in services) {
            service.onDestroy()
            (reach("worker").get(service) as ExecutorService).awaitTermination(5, TimeUnit.SECONDS)
        }
        api.close()
        listening.close()
    }

    @Test fun connectsInTheChosenModePastAProfileThatFailsItsProbe() {
        // The first reserve port was bound and closed, so nothing listens there. The service must
        // pass it and connect through the second.
        api.profiles += listOf("reserve" to ServerSocket(0).use { "socks://127.0.0.1:${it.localPort}" }, "reserve" to proxy)
        val screen = connect(mode = 2).view(4) as TextView
        expect("connected reserve")
        assertTrue(Lanvatia.probe())
        await { screen.text == "connected · reserve" }
        assertEquals("connected · reserve", screen.text)
    }

    @Test fun refusedConnectsFail() {
        api.subscriptionActive = false
        connect()
        expect("failed subscription_inactive")
        api.subscriptionActive = true
        // Version 2 replaces the server's 1 and must fail as connection_failed.
        api.overrides.put("schema_version", 2)
        connect()
        expect("failed connection_failed")
    }

    @Test fun configIsChecked() {
        // Each bad config is tried in turn: valid_until 1000 seconds ahead instead of 900, then 13
        // copies of the primary profile, then no profiles.
        for (invalid in listOf({ api.overrides.put("valid_until", Instant.now().plusSeconds(1000).toString()) },
            { api.overrides.remove("valid_until"); repeat(12) { api.profiles += api.profiles[0] } }, { api.profiles.clear() })) {
            invalid()
            connect()
            expect("failed connection_failed")
        }
        api.profiles += "reserve" to proxy
        // The unknown mode "turbo" still connects, and selectedMode must fall back to "auto".
        services += Robolectric.buildService(BebesVpnService::class.java, Intent().putExtra("mode", "turbo")).create().startCommand(0, 1).get()
        expect("connected reserve")
        assertEquals("auto", BebesVpnService.selectedMode)
    }

    @Test fun disconnectEndsTheSessionAndItsNotification() {
        val activity = connect()
        val fromNotification = shadowOf(notifications().single().actions[0].actionIntent).savedIntent
        activity.view(2).performClick()
        val fromScreen = shadowOf(activity.application).nextStartedService
        assertEquals("stop stop", "${fromScreen.action} ${fromNotification.action}")
        // Robolectric only records started services, so the screen's intent is delivered by hand.
        services.last().onStartCommand(fromScreen, 0, 2)
        expect("disconnected ")
        assertTrue(notifications().isEmpty())
    }

    @Test fun banksAndShoppingStayOutOfTheTunnel() {
        val activity = openApp(api.url)
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "ru.ozon.app.android" })
        val before = BebesVpnService.state
        // "Routing" sent with no session must leave the state unchanged.
        activity.view(3).performClick()
        services += Robolectric.buildService(BebesVpnService::class.java, shadowOf(activity.application).nextStartedService).create().startCommand(0, 1).get()
        assertEquals(before, BebesVpnService.state)
        connect(activity)
        assertEquals(listOf(activity.packageName, "ru.ozon.app.android"), ShadowVpnBuilder.disallowed)
        activity.view(3).performClick()
        services.last().onStartCommand(shadowOf(activity.application).nextStartedService, 0, 2)
        expect("connected primary")
        assertEquals(listOf(activity.packageName), ShadowVpnBuilder.disallowed)
    }

    @Test fun monitorRefreshesChecksAndReconnects() = ServerSocket(0).use {
        api.profiles += "reserve" to "socks://127.0.0.1:${it.localPort}"
        connect()
        // With the proxy closed, monitor must move to the reserve profile, whose port stays open
        // for this block.
        listening.close()
        monitor()
        expect("connected reserve")
        // A refreshedAt at the epoch makes monitor fetch the config again, and that fetch now
        // meets the inactive subscription.
        reach("refreshedAt").set(services.last(), Instant.EPOCH)
        api.subscriptionActive = false
        monitor()
        expect("failed subscription_inactive")
        api.subscriptionActive = true
        connect()
        reach("expires").set(services.last(), Instant.EPOCH)
        monitor()
        expect("failed session_check_failed")
    }

    @Test fun revokeEndsTheSession() {
        connect()
        services.last().onRevoke()
        expect("disconnected ")
    }

    @Test fun apiFailuresCarryTheirStatusAndCode() {
        MobileApi.initialize(openApp(api.url))
        api.subscriptionActive = false
        // An unknown path gives a bare 404 that falls back to http_404.
        for ((path, failure) in listOf("/config" to "403 subscription_inactive", "/missing" to "404 http_404")) {
            val error = assertThrows(ApiFailure::class.java) { MobileApi.request("GET", path) }
            assertEquals(failure, "${error.status} ${error.code}")
        }
    }
}
