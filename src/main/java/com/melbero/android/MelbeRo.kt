/*
 * Holds process-wide state: lazily built settings, inbox and alert helpers, two single-thread
 * executors, and a status string plus inbox revision that UI listeners observe. Notification
 * channels are created at start, before any notification is posted. report() is the single path
 * that changes status and revision, and it then calls every registered listener.
 */
package com.melbero.android

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MelbeRo : Application() {
    val settings: SettingsStore by lazy { SettingsStore(this) }
    val inbox: InboxStore by lazy { InboxStore(this) }
    /**
     * Each executor runs one task at a time, so all receiving loops share one thread and all inbox
     * and alert work is serialized on the other.
     */
    val receiverThread: ExecutorService = Executors.newSingleThreadExecutor()
    val inboxThread: ExecutorService = Executors.newSingleThreadExecutor()
    val alerts: MessageAlerts by lazy { MessageAlerts(this) }
    var status: String? = null
        private set
    var inboxRevision = 0
        private set

    val main = Handler(Looper.getMainLooper())
    val listeners = mutableSetOf<() -> Unit>()

    override fun onCreate() {
        super.onCreate()
        notifications.createNotificationChannels(
            listOf(
                NotificationChannel(
                    SERVICE_CHANNEL,
                    "后台接收",
                    NotificationManager.IMPORTANCE_LOW
                ).apply { setShowBadge(false); description = "显示 MelbeRo 的后台接收状态" },
                NotificationChannel(
                    MESSAGE_CHANNEL,
                    "新消息",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        )
        // This is queued on the inbox thread, so it is ordered with later alerts.post calls made
        // there.
        inboxThread.execute { alerts.reconcile() }
    }

    val notifications: NotificationManager get() = getSystemService(NotificationManager::class.java)

    /**
     * A missing channel leaves importance null, which counts as enabled. Below API 33, no runtime
     * permission is checked.
     */
    fun canNotify(channel: String): Boolean =
        (Build.VERSION.SDK_INT < 33 ||
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) &&
            notifications.areNotificationsEnabled() &&
            (notifications.getNotificationChannel(channel)?.importance ==
                NotificationManager.IMPORTANCE_NONE).not()

    companion object {
        const val SERVICE_CHANNEL = "receiver"
        const val MESSAGE_CHANNEL = "messages"
        const val EXTRA_PROFILE = "profile"
        const val EXTRA_MESSAGE = "message"
    }

    /**
     * A new non-null profile is saved and bumps inboxRevision, and inboxChanged bumps it again, so
     * the two together add 2. Listeners are called over a copy, so one may unregister itself while
     * being called.
     */
    fun report(value: String?, profile: String? = null, inboxChanged: Boolean = false) {
        status = value
        if (profile != null && profile != settings.profile) {
            settings.profile = profile
            inboxRevision++
        }
        if (inboxChanged) inboxRevision++
        listeners.toList().forEach { it() }
    }
}
