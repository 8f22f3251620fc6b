/*
 * Holds the service-side state and Android plumbing around the tunnel. VpnServiceState keeps
 * status, flags and the generation counter under its own monitor, and StageBroadcaster publishes
 * the latest stage. Notification updates go through Runnables posted to the main looper.
 * MessageReceiver maps this app's Stop and Restart broadcasts to service actions, and labels and
 * listeners supply status text and log fan-out.
 */
package unnamed

import android.app.*
import android.content.*
import android.os.*
import com.calvadex.service.DTunnelVpnService
import java.util.concurrent.*

enum class VpnConnectionState { Disconnected, Connecting, Connected, Stopping }
enum class ConnectionStage { Connecting, Connected, Stopping, Stopped }

/**
 * The fields are plain vars. Readers and writers take the lock on this instance, as the accessors
 * below and the callbacks' synchronized(service.state) do.
 */
class VpnServiceState {
    var status = VpnConnectionState.Disconnected
    var isRunning = false
    var cleaningUp = false
    var generation = 0L

    fun isCleaningUp() = synchronized(this) { cleaningUp }
    fun currentState() = synchronized(this) { status }
}

class StageBroadcaster {
    @Volatile var stage = ConnectionStage.Stopped
        private set

    /**
     * Only the newest stage is kept; the volatile write makes it visible to pollers on other
     * threads.
     */
    fun publish(stage: ConnectionStage) = run { this.stage = stage }
}

class WakeLockController(context: Context) {
    /**
     * A partial wake lock keeps the CPU running with the screen off.
     */
    private val lock = context.getSystemService(PowerManager::class.java)!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DTunnel:vpn")

    fun acquire() = lock.acquire()
    /**
     * Releasing a lock that is not held would throw, so that case is skipped.
     */
    fun release() = if (lock.isHeld) lock.release() else Unit
}

class StatusNotifier(private val service: Service) {
    init {
        val channel = NotificationChannel("vpn_status", "VPN status", NotificationManager.IMPORTANCE_LOW)
        service.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * The fixed id 1661 makes each call replace the same foreground notification. Its text reads
     * like "VPN status: Connected".
     */
    fun show(title: String, text: String, state: VpnConnectionState) = service.startForeground(
        1661,
        Notification.Builder(service, "vpn_status").setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(title).setContentText("$text: $state").setOngoing(true).build(),
    )

    /**
     * true removes the notification; false only detaches it from the service.
     */
    fun cancel(remove: Boolean) = service.stopForeground(if (remove) Service.STOP_FOREGROUND_REMOVE else Service.STOP_FOREGROUND_DETACH)
}

class NotificationUpdate(private val reporter: StatusNotifier, private val title: String, private val text: String, private val state: VpnConnectionState) : Runnable {
    override fun run() = reporter.show(title, text, state)
}

class NotificationCancel(private val reporter: StatusNotifier, private val remove: Boolean) : Runnable {
    override fun run() = reporter.cancel(remove)
}

object UiDispatcher {
    fun post(runnable: Runnable) = Handler(Looper.getMainLooper()).post(runnable)
}

enum class ServiceAction(val action: String) {
    Stop("com.calvadex.service.STOP"),
    Restart("com.calvadex.service.RESTART"),
}

object ServiceUtils {
    /**
     * A null or unknown action gives null, which onReceive ignores.
     */
    fun actionOf(action: String?) = ServiceAction.values().firstOrNull { it.action == action }
    /**
     * Falls back to "VPN status" while no LBL_STATUS label is in force.
     */
    fun statusText() = Labels.current().entries["LBL_STATUS"]?.text()?.toString() ?: "VPN status"
}

class Labels(val entries: Map<String, Label> = emptyMap()) {
    companion object {
        /**
         * A single volatile instance; until replaced it is empty, so labels fall back to their
         * defaults.
         */
        @Volatile var inForce = Labels()
        fun current() = inForce
    }
}

class Label(val key: String, val value: Any, private val text: CharSequence?) {
    fun text(): CharSequence = text ?: value.toString()
}

class ListenerRegistry : (String) -> Unit {
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

    fun add(listener: (String) -> Unit) = listeners.add(listener)
    /**
     * Every line reaches each listener in the order they were added. The copy-on-write list
     * tolerates adds during dispatch.
     */
    override fun invoke(line: String) = listeners.forEach { it(line) }
}

class ClassLogger(val type: Class<*>)

class ExecutorHolder(threads: Int) {
    val executorService: ExecutorService = Executors.newFixedThreadPool(threads)
}

/**
 * Registers for every ServiceAction as not exported, so only this app's broadcasts arrive.
 */
class MessageReceiver(private val currentState: () -> VpnConnectionState, private val onStop: () -> Unit, private val onRestart: () -> Unit) : BroadcastReceiver() {
    fun register(context: Context) =
        context.registerReceiver(this, IntentFilter().apply { ServiceAction.values().forEach { addAction(it.action) } }, Context.RECEIVER_NOT_EXPORTED)

    override fun onReceive(context: Context, intent: Intent) = when (ServiceUtils.actionOf(intent.action)) {
        ServiceAction.Stop -> onStop()
        // Restart is honoured only while Connecting or Connected. Stop always goes through.
        ServiceAction.Restart -> if (currentState() !in listOf(VpnConnectionState.Disconnected, VpnConnectionState.Stopping)) onRestart() else Unit
        null -> Unit
    }
}

class ServiceCallback(private val service: DTunnelVpnService, val id: Int) : () -> Unit {
    /**
     * Only ids 6 and 7 act: 6 stops the VPN, and 7 sets the status to Disconnected under the state
     * lock.
     */
    override fun invoke() = when (id) {
        6 -> service.stopVpn()
        7 -> synchronized(service.state) { service.state.status = VpnConnectionState.Disconnected }
        else -> Unit
    }
}
