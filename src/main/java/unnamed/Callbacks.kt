/*
 * Adapts DTunnelVpnService state into the handler shapes the libDTProto client takes, so a
 * callback can tell whether it still belongs to the live session. Guards such as GenerationCheck
 * and SessionGuard read service.state under its own lock, and the Guarded* wrappers drop calls
 * once their guard fails. CallbackBridge serves as the client's Dialer and refuses to dial for a
 * stale session. NetworkMonitor blocks until the connectivity check passes. ServiceEventCallback
 * and ServiceEventListener turn client statuses and the "tun" event into service state, stage,
 * notification text and a VPN interface.
 */
package unnamed

import android.net.ConnectivityManager
import com.calvadex.service.DTunnelVpnService
import java.io.IOException
import java.net.*
import javax.net.ssl.SSLSocket
import libDTProto.*

class ProtoConnection(private val client: Client) {
    fun start() = client.start()
    fun close() = client.stop()
}

class ConnectTask(val id: Int, private val service: DTunnelVpnService, private val session: ChainSession) : () -> Unit {
    override fun invoke() {
        // The identity check means a task queued for a session the service has since replaced
        // starts nothing.
        if (service.connection === session) session.clientRef.get()?.start()
    }
}

class GenerationCheck(private val service: DTunnelVpnService, private val instanceId: Long) : () -> Boolean {
    /**
     * Takes the same lock as the other writers of service.state, so the generation it compares is
     * never read mid-update.
     */
    override fun invoke() = synchronized(service.state) { service.state.generation == instanceId }
}

class SessionGuard(val id: Int, private val cleaningUp: () -> Boolean, private val current: () -> Boolean) : () -> Boolean {
    override fun invoke() = !cleaningUp() && current()
}

class ConnectivityCheck(val id: Int, private val manager: ConnectivityManager?) : () -> Boolean {
    override fun invoke() = manager?.activeNetwork != null
}

enum class NetworkPolicy { Default }

class NetworkMonitor(private val check: () -> Boolean, val policy: NetworkPolicy, private val interval: Long) {
    /**
     * onWaiting fires at most once, and only if the network is missing while the guard holds. The
     * loop then polls every interval ms. If the guard turns false first, the result is a fresh
     * check(), so it is false unless a network came up in the meantime.
     */
    fun await(onWaiting: () -> Unit, guard: () -> Boolean): Boolean {
        if (!check() && guard()) onWaiting()
        while (!check() && guard()) Thread.sleep(interval)
        return check()
    }
}

class NetworkAwareCallback(private val monitor: NetworkMonitor, private val onWaiting: () -> Unit, private val guard: () -> Boolean, val id: Int) : () -> Boolean {
    override fun invoke() = monitor.await(onWaiting, guard)
}

/** The TLS handshake's version and log; or, from guard, connection and network, the client's dialer. */
class CallbackBridge(
    private val tlsVersion: String?, private val log: ((String) -> Unit)?,
    private val guard: () -> Boolean = { false }, private val connection: (() -> Socket)? = null, private val network: () -> Boolean = { false }, val id: Int = 0,
) : Dialer {
    constructor(guard: () -> Boolean, connection: () -> Socket, network: () -> Boolean, id: Int) : this(null, null, guard, connection, network, id)

    // A non-null tlsVersion pins the enabled protocols to exactly that one. log must be set, so
    // only the primary constructor with a log can handshake.
    fun handshake(socket: SSLSocket) = socket.apply {
        tlsVersion?.let { enabledProtocols = arrayOf(it) }
        startHandshake()
        log!!("TLS ${session.protocol} ${session.cipherSuite}")
    }

    // network() is called for its effect and its result is ignored. The guard is then checked, and
    // its message is what the client logs as "connection lost: session is no longer current".
    // connection must be set, as the four-argument constructor does.
    override fun dial(): Socket {
        network()
        if (!guard()) throw IOException("session is no longer current")
        return connection!!()
    }
}

open class GuardedCallback(val id: Int, private val guard: () -> Boolean, private val target: (String) -> Unit) : (String) -> Unit {
    override fun invoke(text: String) {
        if (guard()) target(text)
    }
}

class StatusCallback(id: Int, guard: () -> Boolean, target: (String) -> Unit) : GuardedCallback(id, guard, target), StatusHandler {
    override fun status(status: String) = invoke(status)
}

class GuardedEventHandler(private val guard: () -> Boolean, private val target: (String, String) -> Int) : (String, String) -> Int {
    /**
     * The -1 for a dropped event is the same "no descriptor" value ServiceEventListener returns.
     */
    override fun invoke(name: String, data: String) = if (guard()) target(name, data) else -1
}

class ProtoEventHandler(handler: (String, String) -> Int) : EventHandler by EventHandler(handler)
class ProtoLogCallback(val id: Int, target: (String) -> Unit) : LogHandler by LogHandler(target)
class LogForwarder(val id: Int, listeners: ListenerRegistry) : (String) -> Unit by listeners
class CallbackAdapter(val id: Int, target: (String) -> Unit) : (String) -> Unit by target, MessageHandler by MessageHandler(target)

class ServiceEventCallback(private val service: DTunnelVpnService, val id: Int) : (String) -> Unit {
    override fun invoke(text: String) {
        // Only id 0 interprets the text; any other id passes it to reportStatus unchanged.
        if (id != 0) return service.reportStatus(text)
        if (text == "CONNECTED" || text == "CONNECTING") {
            // "CONNECTED" becomes "Connected", the constant name in both VpnConnectionState and
            // ConnectionStage. Other texts such as "DISCONNECTED" leave state and stage alone.
            val name = text.lowercase().replaceFirstChar(Char::uppercaseChar)
            synchronized(service.state) { service.state.status = VpnConnectionState.valueOf(name) }
            service.stageBroadcaster.value.publish(ConnectionStage.valueOf(name))
        }
        if (text == "AUTH_FAILED") service.stopVpn()
        // Whatever the text, the status label (by default "VPN status") is reported last, even
        // after an AUTH_FAILED stop.
        service.reportStatus(ServiceUtils.statusText())
    }
}

class ServiceEventListener(val id: Int, private val service: DTunnelVpnService) : (String, String) -> Int {
    override fun invoke(name: String, data: String): Int {
        if (name != "tun") return -1
        val (address, prefix) = data.split('/')
        return service.Builder().setSession(DTunnelVpnService.getAppName())
            .addAddress(InetAddress.getByName(address), prefix.toInt()).addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .establish()?.detachFd() ?: -1
    }
}
