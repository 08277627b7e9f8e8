/*
 * Runs the background receiver as a foreground service. It starts one Receiver per endpoint and
 * credential revision on the shared receiver thread, forwards that worker's callbacks to the main
 * thread, and updates the app status and the ongoing notification. Network and power callbacks ask
 * the current Receiver to reconnect when the default network switches, regains validation, or when
 * the device wakes. onDestroy stops the worker, unregisters both callbacks and clears the status.
 */
package com.melbero.android

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

class ReceiveService : Service() {
    private var receiver: Receiver? = null
    private var endpoint: Endpoint? = null
    private var credentialRevision = -1
    private var network: Network? = null
    /**
     * A null value means unknown. It is reset whenever the tracked network changes, so only an
     * observed false-to-true transition counts as regaining validation.
     */
    private var validated: Boolean? = null
    private val app get() = application as MelbeRo
    private val connectivity get() = getSystemService(ConnectivityManager::class.java)

    /**
     * These callbacks are registered with app.main, so they run on the main thread alongside
     * onStartCommand and the posted worker callbacks.
     */
    private val networkChanges = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(available: Network) {
            if (available == network) return
            network = available
            validated = null
            receiver?.reconnect()
        }

        override fun onLost(lost: Network) {
            if (network != lost) return
            network = null
            validated = null
            receiver?.reconnect()
        }

        override fun onCapabilitiesChanged(changed: Network, capabilities: NetworkCapabilities) {
            if (changed != network) return
            val isValidated = capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            )
            // For example, false then true triggers a stale check, but the first true after a
            // network switch (validated null) does not.
            if (isValidated && validated == false) receiver?.reconnectIfStale()
            validated = isValidated
        }
    }

    private val powerChanges = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Screen-on and idle-mode changes both arrive here. A stale connection is re-checked
            // only when the device is out of idle.
            if (!getSystemService(PowerManager::class.java).isDeviceIdleMode)
                receiver?.reconnectIfStale()
        }
    }

    override fun onCreate() {
        super.onCreate()
        network = connectivity.activeNetwork
        connectivity.registerDefaultNetworkCallback(networkChanges, app.main)
        val filter = IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            .apply { addAction(Intent.ACTION_SCREEN_ON) }
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(powerChanges, filter, RECEIVER_NOT_EXPORTED)
        else @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(powerChanges, filter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            app.settings.stopReceiving()
            stopSelf()
            return START_NOT_STICKY
        }
        // startForeground runs before the endpoint check, even when the service then stops,
        // because a service started through startForegroundService must enter the foreground
        // promptly.
        val notification = ongoingNotification(app.status ?: "正在连接")
        if (Build.VERSION.SDK_INT >= 34) startForeground(
            SERVICE_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        )
        else startForeground(SERVICE_ID, notification)

        // If endpoint() throws, the result is treated like having no endpoint, and the service
        // stops.
        val current = runCatching { app.settings.endpoint() }.getOrNull()
        if (current == null || !app.settings.receive) {
            stopSelf()
            return START_NOT_STICKY
        }
        val revision = app.settings.credentialRevision
        // A running worker is kept unless the endpoint or the credential revision changed, or no
        // worker exists. Otherwise the old worker is stopped first.
        if (current != endpoint || receiver == null || revision != credentialRevision) {
            receiver?.stop()
            endpoint = current
            credentialRevision = revision
            app.report("正在连接")
            // lateinit lets the callbacks below compare against the worker they belong to.
            lateinit var worker: Receiver
            // Callbacks from a replaced worker or an outdated credential revision are ignored.
            worker = Receiver(
                current,
                app.inbox,
                { status, profile ->
                    app.main.post {
                        if (receiver == worker && app.settings.receive &&
                            revision == app.settings.credentialRevision) {
                            app.report(status, profile)
                            app.notifications.notify(SERVICE_ID, ongoingNotification(status))
                        }
                    }
                },
                { profile, after, through, grouped ->
                    app.main.post {
                        if (receiver == worker && app.settings.receive &&
                            revision == app.settings.credentialRevision) {
                            app.report(app.status, profile, inboxChanged = true)
                            // Alert posting is queued on the inbox thread after the revision bump
                            // has been reported to listeners.
                            app.inboxThread.execute {
                                app.alerts.post(profile, after, through, grouped)
                            }
                        }
                    }
                }
            )
            receiver = worker
            app.receiverThread.execute { worker.run() }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // this method with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        receiver?.stop()
        receiver = null
        connectivity.unregisterNetworkCallback(networkChanges)
        unregisterReceiver(powerChanges)
        stopForeground(STOP_FOREGROUND_REMOVE)
        // This clears the status and notifies listeners, so observers drop the old state.
        app.report(null)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun ongoingNotification(status: String): Notification {
        // Request code 0 and a fixed intent yield the same PendingIntent every time. Tapping the
        // action reaches onStartCommand with ACTION_STOP.
        val stop = PendingIntent.getService(
            this,
            0,
            Intent(this, ReceiveService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, MelbeRo.SERVICE_CHANNEL)
            .setContentTitle("MelbeRo 后台接收")
            .setContentText(status)
            .setSmallIcon(R.drawable.ic_inbox)
            .setContentIntent(app.openInbox())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(Notification.Action.Builder(null, "停止接收", stop).build())
            .build()
    }

    companion object {
        private const val SERVICE_ID = 1
        private const val ACTION_STOP = "com.melbero.android.STOP_RECEIVING"

        fun start(app: MelbeRo) {
            try {
                app.startForegroundService(Intent(app, ReceiveService::class.java))
            } catch (error: IllegalStateException) {
                Log.w("MelbeRo", "Foreground service start was blocked", error)
                app.report("系统暂未允许启动后台接收")
            }
        }
    }
}
