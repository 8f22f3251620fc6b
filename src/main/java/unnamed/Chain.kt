/*
 * Builds the socket to the tunnel server as a stack of Layers. ChainSession.connect folds its
 * layers in order, and each layer receives the shared step list and the socket from the previous
 * layer, so the layer that opens TCP must come first. Steps carry typed values (TcpTarget,
 * HostSpec, PayloadStep) that layers look up by type and kind. Every socket opened is registered
 * with a ChainHook so close() can tear the stack down. Sockets come from ConnectionObserver, which
 * counts their bytes, and the HTTP layers share one blocking head exchange.
 */
package unnamed

import android.net.VpnService
import java.io.*
import java.net.*
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.*
import javax.net.ssl.*
import org.json.JSONObject

/** Gets the chain's steps and the socket so far; returns the next socket. */
typealias Layer = (List<ChainStep>, Socket?) -> Socket

/** Kind 1 is the server name (HTTP Host), kind 2 the TLS SNI name. */
class ChainStep(val value: Any, val kind: Int = 0)
class TcpTarget(val host: String, val port: Int)
class HostSpec(val name: String, val scheme: String = Schemes.DEFAULT)
class HostMapping(val host: String, val address: String, val scheme: String, val path: String)

object Schemes {
    const val DEFAULT = "tcp"
}

/**
 * Takes the first step with the matching kind and a value of type T. If none matches it throws
 * NoSuchElementException, so a chain without a TcpTarget fails at connect.
 */
private inline fun <reified T> List<ChainStep>.valueOf(kind: Int = 0) = first { it.kind == kind && it.value is T }.value as T

class SocketHelper(private val service: VpnService?, private val mappings: List<HostMapping> = emptyList()) {
    constructor(mappings: List<HostMapping>) : this(null, mappings)

    /**
     * Protected sockets bypass the VPN's own interface; this needs the VpnService constructor.
     */
    fun protect(socket: Socket) = service!!.protect(socket)
    fun resolve(port: Int, host: String, serverName: String) = mappings.firstOrNull { it.host == host }?.address ?: host
}

class ChainHook(val id: Int) {
    private val sockets = CopyOnWriteArrayList<Socket>()

    /**
     * Closed sockets are pruned on each add so the list does not grow across reconnects. The
     * copy-on-write list lets close() iterate while another thread adds.
     */
    fun track(socket: Socket) = socket.also { sockets.removeAll(Socket::isClosed); sockets += it }
    /**
     * Failures are swallowed so one bad close does not skip the remaining sockets.
     */
    fun close() = sockets.forEach { runCatching { it.close() } }
}

/** The builder of a chain, which connects through its layers; or, given config and provider, a tunnel session. */
class ChainSession(private val hook: ChainHook?, private val log: ((String) -> Unit)?, val config: TunnelConfig? = null, private val provider: ConnectionProvider? = null) {
    constructor(config: TunnelConfig, provider: ConnectionProvider) : this(null, null, config, provider)

    private val steps = ArrayList<ChainStep>()
    private val layers = ArrayList<Layer>()
    val clientRef = AtomicReference<ProtoConnection?>()

    fun addStep(step: ChainStep) = steps.add(step)
    fun addLayer(layer: Layer) = layers.add(layer)
    fun build() = this

    /**
     * The fold starts from null, so the first layer must open its own socket. An empty layer list
     * makes the !! throw, and the log must be set.
     */
    fun connect() = layers.fold(null as Socket?) { socket, layer -> layer(steps, socket) }!!.also {
        log!!("connected to ${it.inetAddress.hostAddress}:${it.port}")
    }

    /**
     * Stops the client before closing the provider's chain and the tracked sockets.
     */
    fun close() {
        clientRef.get()?.close()
        provider?.chain?.close()
        hook?.close()
    }
}

class ConnectionProvider(val chain: ChainSession) {
    private var last: Socket? = null

    /**
     * Each call builds a new stack and only then closes the previous one. Only the newest socket
     * stays open, and a failed connect leaves the old one in place.
     */
    @Synchronized
    fun current() = chain.connect().also { last?.close(); last = it }
}

/** Counts the bytes of the sockets it opens, and reports them at most once a second. */
class ConnectionObserver(private val callback: (String) -> Unit) {
    private val sent = AtomicLong()
    private val received = AtomicLong()
    @Volatile private var reported = 0L

    /**
     * The socket is unconnected. Each stream getter wraps a fresh filter, but all of them add to
     * the same two counters.
     */
    fun socket(): Socket = object : Socket() {
        override fun getInputStream(): InputStream = object : FilterInputStream(super.getInputStream()) {
            override fun read() = super.read().also { count(received, if (it >= 0) 1 else 0) }
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, len).also { count(received, it) }
        }

        override fun getOutputStream(): OutputStream = object : FilterOutputStream(super.getOutputStream()) {
            override fun write(b: Int) = out.write(b).also { count(sent, 1) }
            override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len).also { count(sent, len) }
        }
    }

    /**
     * End of stream (-1) and zero-length reads count nothing. reported starts at 0, so the first
     * byte always reports. After that, totals are sent only when 1000 ms or more have passed:
     * bytes at 0.4 s after a report are counted but shown with the next report.
     */
    private fun count(counter: AtomicLong, bytes: Int) {
        if (bytes <= 0) return
        counter.addAndGet(bytes.toLong())
        if (System.currentTimeMillis() - reported < 1000) return
        reported = System.currentTimeMillis()
        callback("sent ${sent.get()} B, received ${received.get()} B")
    }
}

private fun exchange(socket: Socket, text: String): String {
    socket.getOutputStream().apply { write(text.toByteArray()); flush() }
    val input = socket.getInputStream()
    val head = StringBuilder()
    // Reading byte by byte stops exactly at the blank line, leaving any later bytes unread for the
    // next layer. A close before that throws "no reply".
    while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: throw EOFException("no reply"))
    return head.lines().first()
}

private fun request(socket: Socket, method: String, path: String, host: String, log: (String) -> Unit, headers: String = "") {
    val status = exchange(socket, "$method $path HTTP/1.1\r\nHost: $host\r\n$headers\r\n").also(log)
    // "HTTP/1.1 403 Forbidden" gives "403", which throws with the whole status line. Only 101 and
    // 2xx pass, and a status line with no second token gives "", which also throws.
    val code = status.split(' ').getOrNull(1).orEmpty()
    if (code != "101" && !code.startsWith("2")) throw IOException(status)
}

/** Opens a protected, observed socket to the TcpTarget; or, given only hook and log, sends the payload. */
class TcpTransport(private val protector: SocketHelper?, private val observer: ConnectionObserver?, private val hook: ChainHook, private val log: ((String) -> Unit)? = null) : Layer {
    constructor(hook: ChainHook, log: (String) -> Unit) : this(null, null, hook, log)

    override fun invoke(steps: List<ChainStep>, socket: Socket?): Socket {
        // Without a protector the socket must already exist. The rendered payload is sent and its
        // reply status line logged, but the reply code is not checked here.
        if (protector == null) return socket!!.also { log!!(exchange(it, steps.valueOf<PayloadStep>().render())) }
        val target = steps.valueOf<TcpTarget>()
        // The socket is tracked before connect, so a failed connect still leaves it for
        // ChainHook.close. It is protected before connecting so its traffic bypasses the VPN.
        return hook.track(observer!!.socket()).apply {
            protector.protect(this)
            connect(InetSocketAddress(target.host, target.port))
        }
    }
}

class TlsLayer(private val bridge: CallbackBridge, private val hook: ChainHook) : Layer {
    override fun invoke(steps: List<ChainStep>, socket: Socket?): Socket {
        val target = steps.valueOf<TcpTarget>()
        // A kind-2 HostSpec overrides the name sent in SNI, otherwise the target host is used.
        // autoClose true makes closing the TLS socket close the one beneath.
        val host = steps.firstOrNull { it.kind == 2 }?.let { (it.value as HostSpec).name } ?: target.host
        val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(socket, host, target.port, true)
        return hook.track(bridge.handshake(tls as SSLSocket))
    }
}

class PayloadStep(val payloadHost: HostSpec, val targetHost: HostSpec, val tokens: List<PayloadToken>, val mappings: List<HostMapping>, val port: Int) {
    /**
     * The template text is payloadHost.name, and tokens apply in list order. "CONNECT
     * [host]:[port]" with target front.example and port 443 renders "CONNECT front.example:443".
     */
    fun render() = tokens.fold(payloadHost.name) { text, token -> token.apply(text, this) }
}

interface PayloadToken {
    fun apply(text: String, step: PayloadStep): String
}

class HostToken : PayloadToken {
    override fun apply(text: String, step: PayloadStep) = text.replace("[host]", step.targetHost.name)
}

class PortToken : PayloadToken {
    override fun apply(text: String, step: PayloadStep) = text.replace("[port]", step.port.toString())
}

object CrlfToken : PayloadToken {
    override fun apply(text: String, step: PayloadStep) = text.replace("[crlf]", "\r\n")
}

class UserAgentToken : PayloadToken {
    /**
     * An unset http.agent property leaves "User-Agent: " empty, as the tests expect.
     */
    override fun apply(text: String, step: PayloadStep) = text.replace("[ua]", System.getProperty("http.agent").orEmpty())
}

class XhttpTransport(
    protector: SocketHelper, observer: ConnectionObserver, private val hook: ChainHook,
    private val serverName: String, private val tlsHost: String?, private val tlsVersion: String?, private val log: (String) -> Unit,
) : Layer {
    private val tcp = TcpTransport(protector, observer, hook)

    override fun invoke(steps: List<ChainStep>, socket: Socket?): Socket {
        // TLS wraps the TCP socket only when tlsHost is set, using a fresh bridge per connect. The
        // GET / then carries serverName as Host.
        val opened = tcp(steps, socket).let { if (tlsHost == null) it else TlsLayer(CallbackBridge(tlsVersion, log), hook)(steps, it) }
        return opened.also { request(it, "GET", "/", serverName, log) }
    }
}

class BhttpTransport(protector: SocketHelper, observer: ConnectionObserver, hook: ChainHook, private val settings: JSONObject, private val log: (String) -> Unit) : Layer {
    private val tcp = TcpTransport(protector, observer, hook)

    override fun invoke(steps: List<ChainStep>, socket: Socket?) = tcp(steps, socket).also {
        val headers = settings.optJSONObject("headers") ?: JSONObject()
        // {"X-Id":"7"} adds "X-Id: 7\r\n" after the Host line. method and path default to GET and
        // "/", and Host is the kind-1 HostSpec's name.
        val lines = headers.keys().asSequence().joinToString("") { name -> "$name: ${headers.getString(name)}\r\n" }
        request(it, settings.optString("method", "GET"), settings.optString("path", "/"), steps.valueOf<HostSpec>(1).name, log, lines)
    }
}
