package com.melbero.android

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Starts the app under Robolectric, its host here, and plays the system's part for a while; it is no
 * test, and `mvn test` leaves it out. Start it as the README says:
 *   mvn -q test -Dtest=Launch -Dlaunch.server=https://localhost:8443 -Dlaunch.token=TOKEN -Dlaunch.seconds=120
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as MelbeRo
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className).asSubclass(Activity::class.java), launcher)
            .setup().get() as MainActivity
        // The user allows notifications when the app asks.
        if (shadowOf(activity).lastRequestedPermission != null) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        System.getProperty("launch.server")?.let {
            activity.server.setText(it)
            activity.token.setText(System.getProperty("launch.token", ""))
            activity.save.performClick()
        }
        var service: ServiceController<ReceiveService>? = null
        var startId = 0
        var shown = ""
        val end = System.currentTimeMillis() + System.getProperty("launch.seconds", "60").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(app).nextStartedService?.let {
                service = (service ?: Robolectric.buildService(ReceiveService::class.java, it).create()).withIntent(it).startCommand(0, ++startId)
            }
            val stopped = shadowOf(app).nextStoppedService != null
            service?.let { if (stopped || shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
            shadowOf(Looper.getMainLooper()).idle()
            val screen = buildString {
                appendLine("== ${activity.status.text}")
                for (row in 0 until activity.inbox.childCount)
                    appendLine("   ${(activity.inbox.getChildAt(row) as TextView).text.toString().replace("\n", " · ")}")
                app.notifications.activeNotifications.forEach {
                    appendLine("[通知] ${it.notification.extras.getString(Notification.EXTRA_TITLE)}: ${it.notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")
                }
            }
            if (screen != shown) print(screen).also { shown = screen }
            Thread.sleep(100)
        }
        service?.destroy()
    }
}
