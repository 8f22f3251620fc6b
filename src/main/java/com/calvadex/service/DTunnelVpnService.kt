/*
 * Runs an Android VpnService that turns start intents into a tunnel session and tears it down
 * again. onStartCommand handles stop and restart actions first; otherwise it parses a profile and
 * endpoint list into a TunnelConfig, bumps a generation counter under the state lock and calls
 * createConnection. createConnection stacks a TCP target, host steps and an HTTP, TLS or payload
 * transport into a chain, then attaches a LibDTProto client whose callbacks are wrapped in a
 * SessionGuard built from the cleaning-up check and that generation. cleanup, restartSession,
 * stopTunnel and scheduleCheck read or change the shared VpnServiceState inside synchronized
 * blocks, and onDestroy runs cleanup before shutting down the executor.
 */
package com.calvadex.service

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.Parcelable
import java.util.concurrent.RejectedExecutionException
import libDTProto.DTProtoClientConfig
import libDTProto.LibDTProto
import unnamed.BhttpTransport
import unnamed.CallbackAdapter
import unnamed.CallbackBridge
import unnamed.ChainHook
import unnamed.ChainSession
import unnamed.ChainStep
import unnamed.ClassLogger
import unnamed.ConfigParser
import unnamed.ConnectTask
import unnamed.ConnectionObserver
import unnamed.ConnectionProvider
import unnamed.ConnectionStage
import unnamed.ConnectivityCheck
import unnamed.CrlfToken
import unnamed.Endpoint
import unnamed.ExecutorHolder
import unnamed.GenerationCheck
import unnamed.GuardedCallback
import unnamed.GuardedEventHandler
import unnamed.HostMapping
import unnamed.HostSpec
import unnamed.HostToken
import unnamed.IntentExtras
import unnamed.Label
import unnamed.Labels
import unnamed.ListenerRegistry
import unnamed.LogForwarder
import unnamed.MessageReceiver
import unnamed.NetworkAwareCallback
import unnamed.NetworkMonitor
import unnamed.NetworkPolicy
import unnamed.NotificationCancel
import unnamed.NotificationUpdate
import unnamed.PayloadStep
import unnamed.PayloadToken
import unnamed.PortToken
import unnamed.ProtoConnection
import unnamed.ProtoEventHandler
import unnamed.ProtoLogCallback
import unnamed.Schemes
import unnamed.ServiceAction
import unnamed.ServiceCallback
import unnamed.ServiceEventCallback
import unnamed.ServiceEventListener
import unnamed.ServiceUtils
import unnamed.SessionGuard
import unnamed.SocketHelper
import unnamed.StageBroadcaster
import unnamed.StatusCallback
import unnamed.StatusNotifier
import unnamed.TcpTarget
import unnamed.TcpTransport
import unnamed.TlsLayer
import unnamed.TunnelConfig
import unnamed.UiDispatcher
import unnamed.UserAgentToken
import unnamed.VpnConnectionState
import unnamed.VpnProfile
import unnamed.VpnServiceState
import unnamed.WakeLockController
import unnamed.XhttpTransport

class DTunnelVpnService : VpnService() {

    /**
     * Starts as Disconnected, which stopTunnel treats as nothing to stop, so a cleanup before any
     * start publishes Stopped but never Stopping.
     */
    val state = VpnServiceState().apply { status = VpnConnectionState.Disconnected }
    val listeners = ListenerRegistry()
    val logger = ClassLogger(DTunnelVpnService::class.java)
    val statusReporter = lazy { StatusNotifier(this) }

    val stageBroadcaster = lazy { StageBroadcaster() }
    val wakeLock = lazy { WakeLockController(this) }
    /**
     * Current session: null before the first start and after cleanup, and restartSession and
     * scheduleCheck return early while it is null.
     */
    var connection: ChainSession? = null
    var messageReceiver: MessageReceiver? = null
    val scheduler = lazy(ServiceCallback(this, 4))

    /**
     * Created in onCreate and shut down and nulled in onDestroy; scheduleCheck does nothing while
     * it is null.
     */
    var executor: ExecutorHolder? = null
    val watchdog = lazy(ServiceCallback(this, 5))


    override fun onCreate() {
        super.onCreate()

        android.util.Log.d("DTunnelVpnService", "VPN service created")
        executor = ExecutorHolder(2)

        // Held from creation until cleanup releases it in its list of independent steps.
        wakeLock.value.acquire()
        // Registers the receiver only once; it is handed restartSession, so a received message can
        // rebuild the session, and cleanup later removes it with unregisterReceiver.
        if (messageReceiver == null) {
            messageReceiver = MessageReceiver(state::currentState, ServiceCallback(this, 6), ::restartSession).also { it.register(this) }
        }

        reportStatus(ServiceUtils.statusText())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        android.util.Log.d("DTunnelVpnService", "onStartCommand: ${intent?.action}")

        // The platform passes a null intent when it recreates a sticky service; with no config to
        // read, the service stops and asks not to be recreated.
        if (intent == null) {
            android.util.Log.d("DTunnelVpnService", "Null intent, likely system restart")
            stopSelf()
            return START_NOT_STICKY
        }

        if (ServiceUtils.actionOf(intent.action) == ServiceAction.Stop) {
            stopVpn()
            return START_NOT_STICKY
        }

        // Keeps the current config; if no session exists yet, restartSession returns without doing
        // anything.
        if (ServiceUtils.actionOf(intent.action) == ServiceAction.Restart) {
            restartSession()
            return START_STICKY
        }

        // Check if already running
        val running = synchronized(state) { state.isRunning }
        // A second start while running does not build a parallel session, and any config in that
        // intent is ignored.
        if (running) {
            android.util.Log.d("DTunnelVpnService", "VPN service already running")
            return START_STICKY
        }

        // Parse intent - DTunnel config with endpoints support
        val parsed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34 and later the typed helper is used; older releases fall back to the
            // untyped extra under "vpn_config", and a wrong type casts to null.
            IntentExtras.readConfig(intent)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>("vpn_config") as? VpnProfile
        }

        val config = parsed?.let { profile ->
            runCatching {
                // A missing endpoint list becomes an empty list, so ConfigParser always receives a
                // non-null list.
                val endpointList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    IntentExtras.readEndpoints(intent)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Endpoint>("vpn_endpoints")
                }
                ConfigParser.parse(profile, endpointList ?: emptyList())
            }.onFailure {
                android.util.Log.e(
                    "DTunnelVpnService", "Invalid DTunnel config: ${it.message}", it
                )
            }.getOrNull()
        }

        // Null means either no profile extra or a ConfigParser failure already logged above;
        // nothing has been marked running yet, so stopSelf alone is enough.
        if (config == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Clears cleaningUp so a later cleanup can run again, then bumps the generation: for
        // example 3 after a previous cleanup becomes 4, and 4 is this session's instanceId.
        val instanceId = synchronized(state) {
            state.cleaningUp = false
            state.isRunning = true
            state.status = VpnConnectionState.Connecting
            state.generation += 1L
            state.generation
        }

        // Any exception from createConnection, such as the missing TLS version check, leads to
        // stopVpn, which resets isRunning through cleanup; the return inside getOrElse leaves
        // onStartCommand itself.
        connection = runCatching { createConnection(config, instanceId) }.getOrElse {
            stopVpn()
            return START_NOT_STICKY
        }

        val reporter = statusReporter.value
        UiDispatcher.post(
            NotificationUpdate(
                reporter,
                config.profile.name,
                ServiceUtils.statusText(),
                state.currentState()
            )
        )

        // Queues a ConnectTask for the new session on the executor.
        scheduleCheck()

        return START_STICKY
    }

    override fun onDestroy() {
        android.util.Log.d("DTunnelVpnService", "VPN service destroyed")

        // Cleanup runs first so the session is closed before the notification is removed both
        // through the reporter and directly by id.
        cleanup()
        val reporter = statusReporter.value
        UiDispatcher.post(
            NotificationCancel(
                reporter,
                true
            )
        )

        getSystemService(NotificationManager::class.java)?.cancel(1661)

        // Wrapped so a failure here still lets the executor shut down and super.onDestroy run.
        runCatching {
            stopForeground(STOP_FOREGROUND_REMOVE)
        }

        // shutdown lets queued tasks finish but rejects new ones, which scheduleCheck absorbs by
        // catching RejectedExecutionException.
        executor?.let { it.executorService.shutdown() }
        executor = null
        super.onDestroy()
    }

    /**
     * Runs once per session: the cleaningUp flag makes repeat calls return at once until
     * onStartCommand or restartSession clears it, and the generation bump makes the running
     * session's instanceId stale.
     */
    fun cleanup() {
        synchronized(state) {
            if (state.cleaningUp) return
            state.cleaningUp = true
            state.isRunning = false
            state.generation += 1L
        }

        android.util.Log.d("DTunnelVpnService", "Cleaning up VPN service")

        // Closes the session before the wake lock is released and the receiver removed.
        stopTunnel()

        // Each step runs even if an earlier one fails
        arrayOf<() -> Unit>(
            wakeLock.value::release, ::unregisterMessageReceiver, ServiceCallback(this, 7)
        ).forEach { runCatching { it() } }

        // After this, reportStatus falls back to getAppName for the notification title.
        connection = null
        // Published even when stopTunnel skipped publishing Stopping.
        stageBroadcaster.value.publish(ConnectionStage.Stopped)
    }

    private fun unregisterMessageReceiver() {
        // unregisterReceiver throws for a receiver that is not registered; cleanup's runCatching
        // absorbs that so the other steps still run.
        messageReceiver?.let { unregisterReceiver(it) }
    }

    /**
     * Passed to NetworkAwareCallback as the action to take while no network is available; it only
     * logs and refreshes the notification.
     */
    private fun handleWaitingForNetwork() {
        android.util.Log.d("DTunnelVpnService", "Waiting for network")
        reportStatus(ServiceUtils.statusText())
    }

    /**
     * Builds the session for one generation: it resolves names through the endpoint mappings,
     * stacks steps and layers by server.transport, and stores a LibDTProto client in clientRef
     * before returning.
     */
    fun createConnection(
        config: TunnelConfig,
        instanceId: Long,
    ): ChainSession {
        val cleaningUpCheck = state::isCleaningUp
        val generationCheck = GenerationCheck(this, instanceId)
        val onStatus = ServiceEventCallback(this, 0)
        val onTraffic = ServiceEventCallback(this, 1)
        val onMessage = ServiceEventCallback(this, 2)
        val waitingForNetwork = ::handleWaitingForNetwork
        val eventListener = ServiceEventListener(0, this)
        val server = config.server
        val serverHost = server.host
        val serverPort = server.port
        val protector = SocketHelper(this)
        val policy = NetworkPolicy.Default
        val connectivityManager = applicationContext.getSystemService(ConnectivityManager::class.java)
        val networkMonitor = NetworkMonitor(ConnectivityCheck(23, connectivityManager), policy, 1000L)
        val observer = ConnectionObserver(CallbackAdapter(14, onTraffic))
        val logCallback = CallbackAdapter(15, listeners)

        // These mappings feed both the resolver and the PayloadStep, so endpoint hosts are
        // rewritten in the TCP target, host steps and payload alike.
        val mappings = config.endpoints.map { HostMapping(it.host, it.address, it.scheme, it.path) }
        val resolver = SocketHelper(mappings)
        val serverName = server.serverName
        val resolvedHost = resolver.resolve(serverPort, serverHost, serverName)
        val resolvedServerName = resolver.resolve(serverPort, serverName, serverName)
        // The TLS host is resolved only when the server sets one; null means no TLS name step.
        val tlsHost = server.tlsHost?.let { resolver.resolve(serverPort, it, serverName) }
        val extraTokens = ArrayList<PayloadToken>()

        val hook = ChainHook(13)
        val builder = ChainSession(hook, logCallback)
        builder.addStep(ChainStep(TcpTarget(resolvedHost, serverPort)))

        // "xhttp" adds the server-name step and, if the TLS name is non-empty, a second step;
        // "bhttp" adds only the server-name step; any other value, including an unknown one, takes
        // the plain TCP path.
        val chain = when (server.transport) {
            "xhttp" -> {
                builder.addStep(ChainStep(HostSpec(resolvedServerName), 1))
                if (tlsHost != null) {
                    val tlsName = tlsHost.takeIf { it.isNotEmpty() }
                    if (tlsName != null) {
                        builder.addStep(ChainStep(HostSpec(tlsName), 2))
                    }
                }
                builder.addLayer(
                    XhttpTransport(protector, observer, hook, resolvedServerName, tlsHost, server.tlsVersion, logCallback)
                )
                builder.build()
            }

            "bhttp" -> {
                builder.addStep(ChainStep(HostSpec(resolvedServerName), 1))
                builder.addLayer(BhttpTransport(protector, observer, hook, server.bhttpSettings, logCallback))
                builder.build()
            }

            else -> {
                builder.addLayer(TcpTransport(protector, observer, hook))
                val tlsVersion = server.tlsVersion
                if (!tlsHost.isNullOrEmpty()) {
                    builder.addStep(ChainStep(HostSpec(tlsHost), 2))
                    // Throws IllegalArgumentException when TLS is on without a version, which
                    // onStartCommand catches and turns into stopVpn.
                    requireNotNull(tlsVersion) { "TLS version required when TLS is enabled" }
                    builder.addLayer(TlsLayer(CallbackBridge(tlsVersion, logCallback), hook))
                }
                val payload = server.payload
                // The payload stage is added only for a non-empty payload: it gets the host, port,
                // CRLF and user-agent tokens plus extraTokens, which is always empty here.
                if (payload.isNotEmpty()) {
                    val payloadHost = HostSpec(payload, scheme = Schemes.DEFAULT)
                    val targetHost = HostSpec(resolvedServerName)
                    val tokens = listOf<PayloadToken>(HostToken(), PortToken(), CrlfToken, UserAgentToken()) + extraTokens
                    builder.addStep(ChainStep(PayloadStep(payloadHost, targetHost, tokens, mappings, serverPort)))
                    builder.addLayer(TcpTransport(hook, logCallback))
                }
                builder.build()
            }
        }

        val provider = ConnectionProvider(chain)
        val tunnelSession = ChainSession(config, provider)
        // Every status, network and event callback below goes through this guard, built from the
        // cleaning-up check and the GenerationCheck for this instanceId.
        val guard = SessionGuard(6, cleaningUpCheck, generationCheck)
        val currentConnection = provider::current
        val networkCallback = NetworkAwareCallback(networkMonitor, waitingForNetwork, guard, 3)
        val statusCallback = GuardedCallback(16, guard, onStatus)
        val eventHandler = GuardedEventHandler(guard, eventListener)
        val logForwarder = LogForwarder(21, listeners)

        val clientConfig =
            DTProtoClientConfig().apply {
                    // The client gets the raw server host, not the mapped resolvedHost, and the
                    // port as a string.
                    host = serverHost
                    port = serverPort.toString()
                    username = server.username
                    password = server.password
                    keepAliveInterval = 30
                    keepAliveMaxRetry = 5
                    reconnectDelay = 1
                }

        val instance = ProtoConnection(LibDTProto.new_(
            clientConfig,
            StatusCallback(20, guard, statusCallback),
            CallbackBridge(guard, currentConnection, networkCallback, 16),
            CallbackAdapter(1, onMessage),
            ProtoEventHandler(eventHandler),
            ProtoLogCallback(17, logForwarder)
        ))
        // The client is attached to the session here; the chain and provider alone hold no client
        // reference.
        tunnelSession.clientRef.set(instance)
        return tunnelSession
    }

    fun restartSession() {
        val c = connection ?: return
        val config = c.config as TunnelConfig

        // The generation is bumped before the old session is closed, so the old instanceId no
        // longer matches state.generation while it shuts down; isRunning is left unchanged.
        val instanceId = synchronized(state) {
            state.cleaningUp = false
            state.status = VpnConnectionState.Connecting
            state.generation += 1L
            state.generation
        }

        connection?.close()

        connection = createConnection(
            config,
            instanceId
        )

        // The new session is reported as Connecting and gets its own ConnectTask, just as a fresh
        // start does.
        stageBroadcaster.value.publish(ConnectionStage.Connecting)
        reportStatus(ServiceUtils.statusText())

        scheduleCheck()
    }

    fun scheduleCheck() {
        val c = connection ?: return

        // Don't schedule if stopped
        if (synchronized(state) { state.cleaningUp }) return

        val check = ConnectTask(10, this, c)

        executor?.let { exec ->
            try {
                // The task is queued, not run, so the caller returns at once; a shut-down executor
                // rejects it and the exception is ignored.
                exec.executorService.execute { check() }
            } catch (_: RejectedExecutionException) {
                // Executor is shutting down, ignore
            }
        }
    }

    fun stopTunnel() {
        run {
            synchronized(state) {
                val status = state.status
                // return@run skips only the state change and the Stopping broadcast; the session
                // below is closed in every case.
                if (status == VpnConnectionState.Stopping || status == VpnConnectionState.Disconnected) return@run
                state.status = VpnConnectionState.Stopping
            }

            stageBroadcaster.value.publish(ConnectionStage.Stopping)
        }
        connection?.close()
    }

    fun stopVpn() {
        android.util.Log.d("DTunnelVpnService", "Stopping VPN service")
        cleanup()
        stopSelf()
    }

    fun reportStatus(message: String) {
        val reporter = statusReporter.value
        // Uses the profile name while a session exists; otherwise the app label.
        val name = connection?.config?.profile?.name ?: getAppName()
        UiDispatcher.post(NotificationUpdate(reporter, name, message, state.currentState()))
    }

    companion object {
        @JvmStatic
        fun getAppName(): String {
            // When the label table has no app-name entry, a fixed default label is used.
            val label = Labels.current().entries["LBL_APP_NAME"]
                ?: Label("LBL_APP_NAME", "DTunnel VPN", null)
            return label.value as String
        }

        const val defaultFlags = 0
    }
}
