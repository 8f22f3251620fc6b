/*
 * Robolectric tests for CoreApplication and DTunnelVpnService, run against libDTProto's
 * TunnelServer and local ServerSockets. Each service test drives the service through Session,
 * which steps the main looper until a condition holds. They cover the lifecycle (wake lock,
 * receiver, notifications, restart, stop, destroy), rejection of unusable profiles, and the exact
 * bytes each transport writes. They also cover waiting for a network, reconnecting after a drop,
 * ignoring a stale session and stopping on refused credentials.
 */
package com.calvadex.service

import android.app.Activity
import android.app.Notification.EXTRA_TITLE
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Looper
import com.core.app.CoreApplication
import java.net.ServerSocket
import kotlin.concurrent.thread
import libDTProto.TunnelServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock
import unnamed.*
import unnamed.ServiceAction.*
import unnamed.VpnConnectionState.*

@RunWith(RobolectricTestRunner::class)
class CoreApplicationTest {
    @Test
    fun `the app reaches the natives, which give no credential, and follows the newest activity`() {
        val app = RuntimeEnvironment.getApplication() as CoreApplication
        app.onConfigurationChanged(Configuration())
        app.onLowMemory()
        app.onTrimMemory(0)
        app.run()
        app.onClick(null, 0)
        // The elvis passes only when both natives give null.
        assertNull(CoreApplication.nGetCredential() ?: CoreApplication.nGetAttestation())
        val first = Robolectric.buildActivity(Activity::class.java).create()
        val second = Robolectric.buildActivity(Activity::class.java).create().start().resume()
        first.destroy()
        // Destroying the older activity leaves the newest resumed one as current; destroying that
        // one too leaves none.
        assertSame(second.get(), CoreApplication.getCurrentActivity())
        second.destroy()
        assertNull(CoreApplication.getCurrentActivity())
        app.onTerminate()
    }
}

fun config(port: Int, extra: String = "", host: String = "127.0.0.1") = """{"host":"$host","port":$port,"username":"user","password":"pass"$extra}"""

@RunWith(RobolectricTestRunner::class)
class DTunnelVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val receivers get() = shadowOf(app).registeredReceivers.count { it.broadcastReceiver is MessageReceiver }
    private val server = TunnelServer(0, "user", "pass", "10.8.0.2/24", "Welcome")
    private val session = Session(profileIntent(config(server.port)))
    private val service = session.service

    @After
    fun close() = server.close()

    private fun connected(sessions: Int) = session.await { server.sessions.get() == sessions && service.state.currentState() == Connected }

    @Test
    fun `it shows the app's name, connects under the profile's, restarts, stops once and is destroyed`() {
        // Creating the service alone has already taken the wake lock and registered one
        // MessageReceiver.
        assertTrue(getLatestWakeLock().isHeld && receivers == 1)
        session.await { session.notification?.getString(EXTRA_TITLE) == "DTunnel VPN" }
        session.start()
        val first = service.connection
        // A second start command with another profile while running keeps the same connection.
        session.controller.withIntent(profileIntent(config(1))).startCommand(0, 2)
        assertSame(first, service.connection)
        connected(1)
        assertEquals("Test", session.notification!!.getString(EXTRA_TITLE))
        app.sendBroadcast(Intent(Restart.action))
        connected(2)
        // With the status forced to Disconnected, this Restart must be ignored; idle() runs the
        // broadcast before Stop.
        synchronized(service.state) { service.state.status = Disconnected }
        app.sendBroadcast(Intent(Restart.action))
        shadowOf(Looper.getMainLooper()).idle()
        app.sendBroadcast(Intent(Stop.action))
        session.await { service.stageBroadcaster.value.stage == ConnectionStage.Stopped }
        // Stop releases the wake lock, unregisters the receiver, clears isRunning and stops the
        // service.
        assertFalse(service.state.isRunning || getLatestWakeLock().isHeld || receivers > 0)
        assertTrue(shadowOf(service).isStoppedBySelf)
        session.controller.destroy()
        assertEquals(3L, service.state.generation)
        assertNull(service.executor)
    }

    @Test
    fun `an intent without a usable profile stops the service, and so does a Stop intent`() {
        // The intents are no intent, no extras, no host and a non-numeric port. Each stops the
        // service with generation still 0.
        for (intent in listOf(null, Intent(), profileIntent("""{"port":1}"""), profileIntent("""{"host":"h","port":"x"}"""))) {
            assertEquals(0L, Session(intent).start().service.also { assertTrue(shadowOf(it).isStoppedBySelf) }.state.generation)
        }
        Session(profileIntent(config(1, ""","tlsHost":"t""""))).start().service.let { assertTrue(shadowOf(it).isStoppedBySelf && !it.state.isRunning) }
        session.start().controller.withIntent(Intent(Stop.action)).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf && service.state.currentState() == Disconnected)
    }

    /** Connects to a server that answers an HTTP head with the reply, until it or the log has the text. */
    private fun wire(extra: String, arrives: String, reply: String = "HTTP/1.1 200 OK\r\n\r\n") = ServerSocket(0).use { server ->
        val received = StringBuffer()
        // The reader decodes as ISO-8859-1, so each byte maps to one char and binary frame bytes
        // survive for matching. It answers each time the text so far ends a header, and appends
        // "[closed]" once the client hangs up.
        thread {
            server.accept().use {
                val buffer = ByteArray(4096)
                while (true) {
                    received.append(String(buffer, 0, it.getInputStream().read(buffer).takeIf { n -> n > 0 } ?: break, Charsets.ISO_8859_1))
                    if (received.endsWith("\r\n\r\n")) it.getOutputStream().write(reply.toByteArray())
                }
            }
            received.append("[closed]")
        }
        // The profile names tunnel.example, and only the endpoint maps it to 127.0.0.1. Reaching
        // this server therefore shows the mapping was applied.
        val session = Session(profileIntent(config(server.localPort, extra, "tunnel.example"), Endpoint("tunnel.example", "127.0.0.1", "tcp", "/")))
        // The expected text may show up in the wire bytes or in the logs; "PORT" stands for the
        // server's real port.
        session.start().await { arrives.replace("PORT", "${server.localPort}") in "$received ${session.logs}" }
        session.service.stopVpn()
        session.await { received.endsWith("[closed]") }
    }

    @Test
    fun `each transport puts its request on the wire, to the mapped address, and fails on a refusing reply`() {
        val front = ""","serverName":"front.example""""
        // With no extra, the frame is 'A', the length 9 as bytes 0 and 9, then "user\npass". The
        // CONNECT, xhttp and bhttp entries must show their head, with serverName as Host, followed
        // by that frame. The TLS entry finds only "sni.example", the one name sent in clear in the
        // ClientHello.
        mapOf(
            "" to "A\u0000\u0009user\npass",
            """$front,"payload":"CONNECT [host]:[port] HTTP/1.1[crlf]User-Agent: [ua][crlf][crlf]"""" to "CONNECT front.example:PORT HTTP/1.1\r\nUser-Agent: \r\n\r\nA",
            ""","tlsHost":"sni.example","tlsVersion":"TLSv1.2"""" to "sni.example",
            """$front,"transport":"xhttp"""" to "GET / HTTP/1.1\r\nHost: front.example\r\n\r\nA",
            """$front,"transport":"bhttp","bhttpSettings":{"method":"POST","path":"/t","headers":{"X-Id":"7"}}""" to "POST /t HTTP/1.1\r\nHost: front.example\r\nX-Id: 7\r\n\r\nA",
        ).forEach { (extra, arrives) -> wire(extra, arrives) }
        // A 403 head makes request throw, and the client logs the status line as the lost
        // connection's reason.
        wire(""","transport":"xhttp"""", "connection lost: HTTP/1.1 403 Forbidden", "HTTP/1.1 403 Forbidden\r\n\r\n")
    }

    @Test
    fun `it waits for a network, authenticates, reports, logs, dials again when dropped, does not hear a stale session`() {
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        network.setDefaultNetworkActive(false)
        // With no active network the service logs that it is waiting, and the server sees no
        // session yet.
        session.start().await { ShadowLog.getLogsForTag("DTunnelVpnService").any { it.msg == "Waiting for network" } }
        assertEquals(0, server.sessions.get())
        network.setDefaultNetworkActive(true)
        session.await { "Welcome: Connected" in session.texts && ConnectionStage.Connected == service.stageBroadcaster.value.stage }
        // The notification shows the status label and a byte count with at least one byte sent.
        assertTrue("VPN status: Connected" in session.texts && session.texts.any { it.matches(Regex("sent [1-9]\\d* B, received \\d+ B: .*")) })
        assertTrue(session.logs.containsAll(listOf("connected to 127.0.0.1:${server.port}", "interface 10.8.0.2/24: none")))
        server.drop()
        // After the drop, "Connecting" must appear later than the first "Connected".
        session.await { session.texts.lastIndexOf("VPN status: Connecting") > session.texts.indexOf("VPN status: Connected") }
        connected(2)
        // The extra session must not connect: its dial is refused by the guard while the current
        // one stays Connected. It runs on a thread because the client's start blocks.
        val stale = service.createConnection(service.connection!!.config!!, 0)
        thread { stale.clientRef.get()!!.start() }
        session.await { "connection lost: session is no longer current" in session.logs }
        stale.close()
        assertEquals(Connected, service.state.currentState())
    }

    @Test
    fun `a wrong password stops the service`() {
        // A refused login makes the client report AUTH_FAILED, and ServiceEventCallback answers
        // that with stopVpn.
        val refused = Session(profileIntent(config(server.port).replace("\"pass\"", "\"nope\""))).start()
        refused.await { shadowOf(refused.service).isStoppedBySelf }
    }
}
