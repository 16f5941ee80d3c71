/*
 * Keeps a foreground service running that decides whether a VPN tunnel should be up or down, based
 * on the current Wi-Fi SSID, and asks another app to switch it by broadcast. onCreate fills the
 * context and system-service fields from the generated component. onStartCommand posts the ongoing
 * notification, reads the "network" and "tunnel" extras and launches ServiceTask(this) on an IO
 * scope. updateTunnelState uses queryNetworkState, compares the result with whether the active
 * network already carries VPN transport, and broadcasts only when they differ. The lateinit fields
 * network and tunnel must be set by onStartCommand before either of these methods runs, and
 * onDestroy cancels the job and the scope.
 */
package de.sytavex.wgautoconnect.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.widget.RemoteViews
import androidx.collection.ArraySet
import dagger.hilt.internal.GeneratedComponentManager
import de.sytavex.wgautoconnect.MainActivity
import de.sytavex.wgautoconnect.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import unnamed.Assertions
import unnamed.ForegroundServices
import unnamed.NotificationApi24
import unnamed.NotificationApi26
import unnamed.NotificationApi29
import unnamed.NotificationApi31
import unnamed.NotificationApi36
import unnamed.NotificationChannels
import unnamed.NotificationManagerWrapper
import unnamed.ServiceComponentHolder
import unnamed.ServiceComponentImpl
import unnamed.ServiceTask
import unnamed.TunnelState
import unnamed.WifiStateCollector

/**
 * Implements GeneratedComponentManager so callers can get the dependency component from the
 * service; the component is built lazily on the first request.
 */
class NetworkMonitorService : Service(), GeneratedComponentManager<Any> {

    /**
     * Volatile makes a holder written under the lock visible to threads that read it without
     * taking the lock.
     */
    @Volatile
    private var component: ServiceComponentHolder? = null

    private val lock: Any = Any()

    /**
     * Guards onCreate so the context and manager fields are assigned only once per instance.
     */
    private var initialized: Boolean = false

    /**
     * The SupervisorJob keeps one failing child from cancelling the scope and its other children;
     * the IO dispatcher carries the blocking work.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Stays null until onStartCommand launches the task, so later start commands do not launch a
     * second one.
     */
    private var job: Job? = null

    lateinit var context: Context

    private lateinit var connectivityManager: ConnectivityManager

    lateinit var wifiManager: WifiManager

    lateinit var notificationManager: NotificationManagerWrapper

    /**
     * SSID in which the tunnel should be down; reading it before onStartCommand assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var network: String

    /**
     * Tunnel name sent with every broadcast as the "tunnel" extra.
     */
    lateinit var tunnel: String

    companion object {
        const val REQUEST_CODE: Int = 0
    }

    override fun generatedComponent(): Any {
        // Double-checked locking: the unlocked check avoids synchronizing after the first call,
        // and the check inside the lock stops two threads from both creating a holder.
        if (component == null) {
            synchronized(lock) {
                if (component == null)
                    component = ServiceComponentHolder(this)
            }
        }
        return component!!.generatedComponent()
    }

    /**
     * When checkNetwork is false, the wanted state is Up without any Wi-Fi query. For example, if
     * Up is wanted and the active network already has VPN transport, state becomes null and
     * nothing is sent. If there is no active network, the capabilities are null: an Up request
     * still broadcasts, and a Down request sends nothing.
     */
    suspend fun updateTunnelState(checkNetwork: Boolean) {
        var state: TunnelState? = if (!checkNetwork) TunnelState.Up
        else queryNetworkState()

        // Only switch when the VPN is not already in the wanted state
        if (state == TunnelState.Up) {
            state = if (getConnectivityManager().getNetworkCapabilities(getConnectivityManager().activeNetwork)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) != true
            ) state else null

        } else if (state == TunnelState.Down) {
            state = if (getConnectivityManager().getNetworkCapabilities(getConnectivityManager().activeNetwork)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            ) state else null
        }

        // Null means the VPN already matches the wanted state.
        if (state == null) return

        val t = tunnel

        val intent = Intent()
        // Setting the package limits the broadcast to that one app, so no other receiver gets the
        // action.
        intent.setPackage("com.wireguard.android")

        intent.setAction(
            when (state) {
                TunnelState.Up -> "com.wireguard.android.action.SET_TUNNEL_UP"
                TunnelState.Down -> "com.wireguard.android.action.SET_TUNNEL_DOWN"
            }
        )

        intent.putExtra("tunnel", t)
        sendBroadcast(intent)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    fun getConnectivityManager(): ConnectivityManager {
        return connectivityManager
    }

    override fun onCreate() {
        if (!initialized) {
            initialized = true

            val singletonComponent =
                (generatedComponent() as ServiceComponentImpl).singletonComponent
            val contextHolder = singletonComponent.contextHolder
            this.context = contextHolder.context
            // The !! throws if the system returns no ConnectivityManager, and onCreate then fails.
            this.connectivityManager = this.context.getSystemService(ConnectivityManager::class.java)!!
            this.wifiManager = contextHolder.context.getSystemService(WifiManager::class.java)!!
            this.notificationManager =
                NotificationManagerWrapper(contextHolder.context)
        }
        super.onCreate()
    }

    /**
     * Takes only the first value emitted by the Wi-Fi state flow; firstOrNull gives null if the
     * flow ends without emitting. A missing SSID yields Up. The match is exact string equality:
     * with network "Home", SSID "Home" gives Down and SSID "Cafe" gives Up.
     */
    suspend fun queryNetworkState(): TunnelState {
        val wifi = callbackFlow(WifiStateCollector(this)).firstOrNull()
        val ssid = wifi?.ssid

        val state: TunnelState = TunnelState.Up

        if (ssid == null) return state

        // Connected to the configured network: the tunnel is not needed
        return if (ssid == network) TunnelState.Down
        else state
    }

    override fun onDestroy() {
        this.job?.cancel(null)
        this.scope.cancel(null)
    }

    /**
     * The service is put in the foreground before anything else on every start command.
     * START_REDELIVER_INTENT makes the system restart a killed service with its last intent, so
     * the extras can be read again. A null intent leaves the job unstarted.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundServices.startForeground(this, buildNotification())
        } else {
            startForeground(1, buildNotification())
        }
        if (job == null) {
            if (intent != null) {
                // Both extras are required; a missing one throws NullPointerException from !!.
                this.network = intent.getStringExtra("network")!!
                this.tunnel = intent.getStringExtra("tunnel")!!
                this.job =
                    this.scope.launch(block = ServiceTask(this))
            }
        }
        return Service.START_REDELIVER_INTENT
    }

    /**
     * Builds the ongoing notification whose tap opens MainActivity. On O and above, it first makes
     * sure the channel exists. Returns null when any of the action or person lists has entries.
     */
    fun buildNotification(): Notification? {
        // With FLAG_IMMUTABLE, the system cannot change this intent.
        val contentIntent = PendingIntent.getActivity(
                this, REQUEST_CODE,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
        val sdk = Build.VERSION.SDK_INT
        val isAtLeastO = sdk >= Build.VERSION_CODES.O
        if (isAtLeastO) {
            // The channel is created only when the lookup finds none, so repeated builds reuse the
            // same channel.
            val existing =
                if (sdk >= Build.VERSION_CODES.O) NotificationApi26.getChannel(notificationManager.manager) else null
            if (existing == null) {
                val manager = notificationManager
                NotificationChannels.prepareChannel()
                val channel: NotificationChannel =
                    NotificationChannels.newChannel(context.getString(R.string.network_service))
                if (sdk >= Build.VERSION_CODES.O) {
                    NotificationApi26.createChannel(manager.manager, channel)
                }
            }
        }
        val legacyActionList = ArrayList<Any>()
        val personList = ArrayList<Any>()
        val invisibleActionList = ArrayList<Any>()
        val n = Notification()
        n.`when` = System.currentTimeMillis()
        n.audioStreamType = Notification.STREAM_DEFAULT
        var people = ArrayList<String>()
        val title = getString(R.string.wireguard_app)
        // Titles longer than 5120 characters are cut: a 6000-character title keeps its first 5120.
        val shortTitle: CharSequence = if (title.length > 5 * 1024) {
            title.subSequence(0, 5 * 1024)
        } else {
            title
        }
        // This flag later feeds setOngoing(true), so the user cannot swipe the notification away.
        n.flags = n.flags or Notification.FLAG_ONGOING_EVENT
        n.icon = R.drawable.ic_service_on
        val extras = Bundle()

        // On O and above, the builder comes from the API 26 helper; older versions use the plain
        // constructor.
        val builder = if (isAtLeastO) NotificationApi26.newBuilder(context) else Notification.Builder(context)

        builder.setWhen(n.`when`)
            .setSmallIcon(n.icon, n.iconLevel)
            .setContent(n.contentView)
            .setTicker(n.tickerText, null as RemoteViews?)
            .setVibrate(n.vibrate)
            .setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
            .setOngoing(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
            .setOnlyAlertOnce(n.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
            .setAutoCancel(n.flags and Notification.FLAG_AUTO_CANCEL != 0)
            .setDefaults(n.defaults)
            .setContentTitle(shortTitle)
            .setContentText(null)
            .setContentInfo(null)
            .setContentIntent(contentIntent)
            .setDeleteIntent(n.deleteIntent)
            .setFullScreenIntent(null, n.flags and Notification.FLAG_HIGH_PRIORITY != 0)
            .setNumber(0)
            .setProgress(0, 0, false)

        builder.setLargeIcon(null as Icon?)
        builder.setSubText(null)
            .setUsesChronometer(false)
            .setPriority(Notification.PRIORITY_DEFAULT)

        val actionIterator = legacyActionList.iterator()
        if (actionIterator.hasNext()) {
            actionIterator.next()
            Assertions.fail()
            return null
        }

        builder.setShowWhen(true)
        builder.setLocalOnly(false)
            .setGroup(null)
            .setSortKey(null)
            .setGroupSummary(false)
            .setCategory(null)
            .setColor(Notification.COLOR_DEFAULT)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(null)
            .setSound(n.sound, n.audioAttributes)

        // Below P, person entries and plain names are merged through an ArraySet, so the same name
        // is added only once.
        if (sdk < Build.VERSION_CODES.P) {
            val personPeople = ArrayList<String>(personList.size)
            val personIterator = personList.iterator()
            if (personIterator.hasNext()) {
                personIterator.next()
                Assertions.fail()
                return null
            }
            val merged = ArraySet<String>(personPeople.size + people.size)
            merged.addAll(personPeople)
            merged.addAll(people)
            people = ArrayList(merged)
        }
        if (people.isNotEmpty()) {
            for (person in people) {
                builder.addPerson(person)
            }
        }

        // Extras for the builder exist only when there are invisible actions; otherwise setExtras
        // receives null on N and above.
        val builderExtras: Bundle?
        if (invisibleActionList.size > 0) {
            builderExtras = Bundle()
            val carExtender = builderExtras.getBundle("android.car.EXTENSIONS") ?: Bundle()
            val carExtenderCopy = Bundle(carExtender)
            val invisibleActions = Bundle()
            if (invisibleActionList.size > 0) {
                Assertions.fail()
                return null
            }
            carExtender.putBundle("invisible_actions", invisibleActions)
            carExtenderCopy.putBundle("invisible_actions", invisibleActions)
            builderExtras.putBundle("android.car.EXTENSIONS", carExtender)
            extras.putBundle("android.car.EXTENSIONS", carExtenderCopy)
        } else {
            builderExtras = null
        }
        // setExtras and the remote input history are applied only from N on; older versions get
        // their extras just before build.
        if (sdk >= Build.VERSION_CODES.N) {
            builder.setExtras(builderExtras)
            NotificationApi24.setRemoteInputHistory(builder)
        }
        if (isAtLeastO) {
            NotificationApi26.setBadgeIconType(builder)
            NotificationApi26.setSettingsText(builder)
            NotificationApi26.setShortcutId(builder)
            NotificationApi26.setTimeoutAfter(builder)
            NotificationApi26.setGroupAlertBehavior(builder)
            // The channel id is set, so sound and vibration come from the channel
            if (!TextUtils.isEmpty("network_service")) {
                builder.setSound(null)
                    .setDefaults(0)
                    .setLights(0, 0, 0)
                    .setVibrate(null)
            }
        }
        if (sdk >= Build.VERSION_CODES.P) {
            val personIterator = personList.iterator()
            if (personIterator.hasNext()) {
                personIterator.next()
                Assertions.fail()
                return null
            }
        }
        if (sdk >= Build.VERSION_CODES.Q) {
            NotificationApi29.setAllowSystemGeneratedContextualActions(builder)
            NotificationApi29.setBubbleMetadata(builder)
        }
        if (sdk >= Build.VERSION_CODES.S) {
            NotificationApi31.setForegroundServiceBehavior(builder)
        }
        // 36 is compared as a raw SDK number, so these options apply only on devices reporting
        // that level or higher.
        if (sdk >= 36) {
            NotificationApi36.applyApi36Options(builder)
        }
        // Below N, the separately built extras bundle, which holds a copy of the car extension
        // bundle, is set just before build.
        return if (isAtLeastO) {
            builder.build()
        } else if (sdk >= Build.VERSION_CODES.N) {
            builder.build()
        } else {
            builder.setExtras(extras)
            builder.build()
        }
    }
}
