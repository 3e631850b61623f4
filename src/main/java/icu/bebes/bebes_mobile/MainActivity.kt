/*
 * Builds a one-screen UI in code and drives BebesVpnService only through intents. Connect asks for
 * VPN consent and then starts the service in the foreground with the chosen mode. Disconnect sends
 * a "stop" action, and the switch saves BypassPolicy and sends "routing". While the activity is
 * resumed, a main-looper Runnable redraws the status once a second from the service's static
 * state, activeMode and lastError.
 */
package icu.bebes.bebes_mobile

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

/** The app's start: picks the mode, connects, disconnects, sets banks and shopping and shows the status. */
class MainActivity : Activity() {
    private lateinit var mode: Spinner
    private lateinit var status: TextView
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Empty parts are dropped before joining, so state "connected", mode "reserve" and no error
     * show "connected · reserve". The runnable reposts itself until onPause removes it.
     */
    private val refresh: Runnable = Runnable {
        status.text = with(BebesVpnService) { listOf(state, activeMode, lastError) }.filter { it.isNotEmpty() }.joinToString(" · ")
        handler.postDelayed(refresh, 1000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.NormalTheme)
        super.onCreate(savedInstanceState)
        mode = Spinner(this).apply { adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, BebesVpnService.modes) }
        status = TextView(this)
        val bypass = Switch(this).apply { text = "Banks and shopping"; isChecked = BypassPolicy.enabled(context) }
        // The choice goes to the service as a "routing" action at once, whether or not a session
        // is running.
        bypass.setOnCheckedChangeListener { _, checked -> BypassPolicy.save(this, checked); startService(service("routing")) }
        // AppTest finds these views by position (0 mode through 4 status), so reordering the
        // addView calls breaks it.
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(mode)
            addView(button("Connect", ::connect))
            addView(button("Disconnect") { startService(service("stop")) })
            addView(bypass)
            addView(status)
        })
    }

    private fun connect() {
        // prepare gives null when consent was already granted. In that case the result path is
        // called directly with request code 1, as if the dialog had returned OK.
        val consent = VpnService.prepare(this)
        if (consent == null) onActivityResult(1, RESULT_OK, null) else startActivityForResult(consent, 1)
    }

    private fun button(label: String, action: () -> Unit) = Button(this).apply { text = label; setOnClickListener { action() } }

    private fun service(action: String?) = Intent(this, BebesVpnService::class.java).setAction(action)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A refused consent starts nothing. The extra is the name in BebesVpnService.modes at the
        // spinner's position, sent with a null action.
        if (requestCode == 1 && resultCode == RESULT_OK) startForegroundService(service(null).putExtra("mode", BebesVpnService.modes[mode.selectedItemPosition]))
    }

    override fun onResume() { super.onResume(); handler.post(refresh) }

    override fun onPause() { handler.removeCallbacks(refresh); super.onPause() }
}
