/*
 * Test helpers and a manual runner. profileIntent packs a profile and endpoints under the extra
 * keys IntentExtras reads. Session creates the service under Robolectric, keeps changed
 * notification texts and every log line, and polls the main looper one task at a time until a
 * condition holds or 15 s pass. StartVpn runs a profile from a file for a set number of seconds,
 * then sends Stop and steps a while longer.
 */
package com.calvadex.service

import android.app.Notification.*
import android.content.Intent
import android.os.Looper
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import unnamed.*

fun profileIntent(config: String, vararg endpoints: Endpoint, name: String = "Test"): Intent =
    Intent().putExtra("vpn_config", VpnProfile(name, config)).putParcelableArrayListExtra("vpn_endpoints", arrayListOf(*endpoints))

/** The service as its host creates it; step() runs the main looper, noting each notification text. */
class Session(private val intent: Intent?, private val echo: Boolean = false) {
    // create() runs only onCreate; start() sends the command later.
    val controller = Robolectric.buildService(DTunnelVpnService::class.java, intent).create()
    val service: DTunnelVpnService = controller.get()
    val notification get() = shadowOf(service).lastForegroundNotification?.extras
    val texts = ArrayList<String>()
    // The listener is added before start, so no line is lost. The copy-on-write list is needed
    // because client threads log while the test reads.
    val logs = CopyOnWriteArrayList<String>().also { logs -> service.listeners.add { logs += it; if (echo) println("log: $it") } }
    private var seen = ""

    /** Unlike the controller's, leaves the main looper to step(): no notification is missed. */
    fun start() = apply { service.onStartCommand(intent, 0, 1) }

    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        do {
            // done() is checked only after a step, so at least one step always runs. A timeout
            // message carries the last state line, the texts and the logs.
            check(System.currentTimeMillis() < end) { "timed out at $seen, $texts, $logs" }
            step()
        } while (!done())
    }

    fun step() {
        // Running one task at a time lets each notification be sampled. The 20 ms sleep when idle
        // gives background threads time to post.
        shadowOf(Looper.getMainLooper()).run { if (isIdle) Thread.sleep(20) else runOneTask() }
        // Only a text different from the last recorded one is added, so consecutive repeats
        // collapse.
        notification?.getString(EXTRA_TEXT)?.takeIf { it != texts.lastOrNull() }?.let(texts::add)
        val now = "state ${service.state.currentState()}, stage ${service.stageBroadcaster.value.stage}, " +
            "notification ${notification?.getString(EXTRA_TITLE)}: ${texts.lastOrNull()}"
        if (echo && now != seen) println(now)
        seen = now
    }
}

/** The host's part of the README's start. */
@RunWith(RobolectricTestRunner::class)
class StartVpn {
    @Test
    fun start() {
        // The "profile" property names a JSON file with "name", a "config" object and an
        // "endpoints" array of host, address, scheme and path.
        val profile = JSONObject(File(System.getProperty("profile")).readText())
        val list = profile.getJSONArray("endpoints")
        val endpoints = Array(list.length()) { list.getJSONObject(it).run { Endpoint(getString("host"), getString("address"), getString("scheme"), getString("path")) } }
        val session = Session(profileIntent(profile.getJSONObject("config").toString(), *endpoints, name = profile.getString("name")), echo = true).start()
        // Runs for the "seconds" property, 10 by default.
        val end = System.currentTimeMillis() + System.getProperty("seconds", "10").toLong() * 1000
        while (System.currentTimeMillis() < end) session.step()
        session.controller.withIntent(Intent(ServiceAction.Stop.action)).startCommand(0, 2)
        // The 20 extra steps let the posted stop work run.
        repeat(20) { session.step() }
    }
}
