// Stand-in for libDTProto, the tunnel client library, which can't be had: a working client of its frame
// protocol (a type byte, a 2-byte big-endian length, the bytes). TunnelServer.kt serves it.
package libDTProto

import android.os.ParcelFileDescriptor
import java.io.*
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class DTProtoClientConfig {
    var host = ""
    var port = ""
    var username = ""
    var password = ""
    var keepAliveInterval = 0L
    var keepAliveMaxRetry = 0L
    var reconnectDelay = 0L
}

fun interface StatusHandler { fun status(status: String) }
fun interface Dialer { fun dial(): Socket }
fun interface MessageHandler { fun message(text: String) }
fun interface EventHandler { fun event(name: String, data: String): Int }
fun interface LogHandler { fun log(line: String) }

object LibDTProto {
    @JvmStatic
    fun new_(config: DTProtoClientConfig, status: StatusHandler, dialer: Dialer, message: MessageHandler, events: EventHandler, log: LogHandler) =
        Client(config, status, dialer, message, events, log)
}

internal fun writeFrame(out: OutputStream, type: Char, data: ByteArray = ByteArray(0)) = synchronized(out) {
    out.write(byteArrayOf(type.code.toByte(), (data.size shr 8).toByte(), data.size.toByte()) + data)
    out.flush()
}

internal fun readFrame(input: DataInputStream): Pair<Char, ByteArray> {
    val type = input.read().takeIf { it >= 0 } ?: throw EOFException("connection closed")
    return type.toChar() to ByteArray(input.readUnsignedShort()).also(input::readFully)
}

class Client internal constructor(
    private val config: DTProtoClientConfig, private val status: StatusHandler, private val dialer: Dialer,
    private val message: MessageHandler, private val events: EventHandler, private val log: LogHandler,
) {
    @Volatile private var stopped = false
    @Volatile private var socket: Socket? = null
    @Volatile private var tun: ParcelFileDescriptor? = null
    @Volatile private var tunOut: FileOutputStream? = null

    /** Blocks until stopped or refused, dialling again reconnectDelay after a lost connection. */
    fun start() {
        while (!stopped) {
            status.status("CONNECTING")
            try {
                if (session(dialer.dial())) return status.status("AUTH_FAILED")
            } catch (e: Exception) {
                log.log("connection lost: ${e.message}")
            }
            status.status("DISCONNECTED")
            if (!stopped) Thread.sleep(config.reconnectDelay * 1000)
        }
    }

    fun stop() {
        stopped = true
        runCatching { socket?.close() }
        runCatching { tun?.close() }
    }

    /** True when the credentials are refused. */
    private fun session(s: Socket): Boolean = s.use {
        socket = s.apply { if (stopped) close() }
        val input = DataInputStream(s.getInputStream())
        val out = s.getOutputStream()
        writeFrame(out, 'A', "${config.username}\n${config.password}".toByteArray())
        val missed = AtomicLong()
        thread(isDaemon = true) {
            while (!s.isClosed) {
                Thread.sleep(config.keepAliveInterval * 1000)
                runCatching { if (missed.getAndIncrement() < config.keepAliveMaxRetry) writeFrame(out, 'K') else s.close() }
            }
        }
        var refused = false
        while (!refused) {
            val (type, data) = readFrame(input)
            missed.set(0)
            when (type) {
                'O' -> status.status("CONNECTED").also { openTun(String(data), out) }
                'E' -> log.log("refused: ${String(data)}").also { refused = true }
                'M' -> message.message(String(data))
                'P' -> tunOut?.write(data)
            }
        }
        refused
    }

    private fun openTun(address: String, out: OutputStream) {
        val fd = events.event("tun", address)
        log.log("interface $address: ${if (fd >= 0) "fd $fd" else "none"}")
        if (fd < 0) return
        val pfd = ParcelFileDescriptor.adoptFd(fd).also { tun?.close(); tun = it; tunOut = FileOutputStream(it.fileDescriptor) }
        thread(isDaemon = true) {
            val input = FileInputStream(pfd.fileDescriptor)
            val buffer = ByteArray(65535)
            runCatching { while (true) writeFrame(out, 'P', buffer.copyOf(input.read(buffer).takeIf { it >= 0 } ?: break)) }
        }
    }
}
