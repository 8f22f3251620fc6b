// Stand-in for the tunnel server, which can't be had: libDTProto's protocol on a port of this machine, over TLS
// given a PKCS12 file. A first HTTP head gets 101 when it asks to upgrade, else 200; wrong credentials get E,
// else the client gets its address (O) and the message (M); K is answered, P counted.
package libDTProto

import java.io.*
import java.net.*
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.*
import kotlin.concurrent.thread

class TunnelServer(port: Int, private val user: String, private val password: String, private val address: String, private val message: String, keyStore: String? = null, keyPassword: String = "") : Closeable {
    private val server = if (keyStore == null) ServerSocket(port) else tls(keyStore, keyPassword.toCharArray()).createServerSocket(port)
    private val clients = CopyOnWriteArrayList<Socket>()
    val port get() = server.localPort
    val sessions = AtomicInteger()
    val packets = AtomicInteger()

    init {
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { server.accept() }.getOrNull()?.also(clients::add) ?: break
                thread(isDaemon = true) {
                    runCatching { client.use(::serve) }.onFailure { println("ended: ${it.message}; packets: $packets") }
                    clients -= client
                }
            }
        }
    }

    fun drop() = clients.forEach(Socket::close)

    override fun close() = server.close().also { drop() }

    private fun serve(client: Socket) {
        val input = DataInputStream(BufferedInputStream(client.getInputStream())).apply { mark(1) }
        val out = client.getOutputStream()
        val first = input.read().also { input.reset() }
        if (first != 'A'.code) {
            @Suppress("DEPRECATION")
            val upgrade = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.toList().any { it.startsWith("Upgrade:", true) }
            out.write((if (upgrade) "HTTP/1.1 101 Switching Protocols\r\n\r\n" else "HTTP/1.1 200 OK\r\n\r\n").toByteArray())
        }
        val (type, credentials) = readFrame(input)
        if (type != 'A' || String(credentials) != "$user\n$password") {
            println("refused: ${String(credentials).substringBefore('\n')}")
            return writeFrame(out, 'E', "wrong user or password".toByteArray())
        }
        println("session ${sessions.incrementAndGet()}: $user at $address")
        writeFrame(out, 'O', address.toByteArray())
        writeFrame(out, 'M', message.toByteArray())
        while (true) when (readFrame(input).first) {
            'K' -> writeFrame(out, 'K')
            'P' -> packets.incrementAndGet()
        }
    }

    private fun tls(file: String, password: CharArray) = SSLContext.getInstance("TLS").apply {
        val keys = KeyStore.getInstance(File(file), password)
        init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, password) }.keyManagers, null, null)
    }.serverSocketFactory
}

/** Arguments: port, user, password, interface address (a.b.c.d/prefix), message, and for TLS a PKCS12 file and its password. */
fun main(args: Array<String>) {
    TunnelServer(args[0].toInt(), args[1], args[2], args[3], args[4], args.getOrNull(5), args.getOrElse(6) { "" })
    println("listening on port ${args[0]}")
    Thread.currentThread().join()
}
