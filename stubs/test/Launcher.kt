// Stand-in for the phone opening the app, run by the README's start command alone: it connects from
// MainActivity against the API stand-in and prints the status and the notification.
package icu.bebes.bebes_mobile

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.ServerSocket
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test fun start() {
        val closed = ServerSocket(0).use { it.localPort }
        ServerSocket(0).use { proxy ->
            ApiServer("primary" to "socks://127.0.0.1:$closed", "reserve" to "socks://127.0.0.1:${proxy.localPort}").use {
                val activity = openApp(it.url)
                tapConnect(activity)
                await { BebesVpnService.state != "connecting" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                println("Status: " + (activity.view(4) as TextView).text)
                println("Notification: " + notifications().lastOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT))
            }
        }
    }
}

fun openApp(baseUrl: String): MainActivity {
    RuntimeEnvironment.getApplication().getSharedPreferences("bebes_api_v1", Context.MODE_PRIVATE)
        .edit().putString("base_url", baseUrl).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The screen's views: mode, Connect, Disconnect, Banks and shopping, status. */
fun MainActivity.view(index: Int): View = (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(index)

fun tapConnect(activity: MainActivity) = with(shadowOf(activity)) {
    activity.view(1).performClick()
    // Answers the VPN consent request with RESULT_OK at once, where on a device the system shows a
    // dialog that the user must accept; the next line then creates and starts the service by hand,
    // since Robolectric only records the started service.
    receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
    Robolectric.buildService(BebesVpnService::class.java, shadowOf(activity.application).nextStartedService).create().startCommand(0, 1)
}

fun notifications(): List<Notification> =
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

fun await(done: () -> Boolean) {
    for (attempt in 1..100) {
        if (done()) return
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
