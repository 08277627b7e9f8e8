package com.melbero.android

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as MelbeRo

    /** Runs what the inbox thread and the main thread have queued, twice for work that hands on. */
    private fun settle() = repeat(2) {
        app.inboxThread.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { settle() }

    private fun configure(autoStart: Boolean = true) =
        app.settings.save(Endpoint.parse("https://example.test/", "abc"), true, autoStart, false)

    private fun started() = shadowOf(app).nextStartedService?.component?.className

    private fun saveMessages() {
        app.settings.profile = "p"
        app.inbox.save("p", listOf(Message(1, "old", "body 1", "src", 1), Message(2, "new", "body 2", "src", 2)))
    }

    /** Types into the fields and presses Save, as a user would. */
    private fun MainActivity.submit(serverText: String, tokenText: String) {
        server.setText(serverText)
        token.setText(tokenText)
        save.performClick()
    }

    private val MainActivity.rows get() = (0 until inbox.childCount).map { (inbox.getChildAt(it) as TextView).text.toString() }

    @Test
    fun appComesUpFromManifest() {
        assertEquals(34, app.applicationInfo.targetSdkVersion)
        assertEquals("MelbeRo", app.getString(R.string.app_name))
        assertNotNull(app.getDrawable(R.drawable.ic_app))
        assertNotNull(app.getDrawable(R.drawable.ic_inbox))
        assertNotNull(app.notifications.getNotificationChannel(MelbeRo.MESSAGE_CHANNEL))
    }

    @Test
    fun statusFollowsReportsWhileShown() {
        val controller = launch()
        val activity = controller.get()
        assertEquals("未在接收", activity.status.text.toString())
        app.report("已连接 · 手机")
        assertEquals("已连接 · 手机", activity.status.text.toString())
        controller.pause().stop()
        assertTrue(app.listeners.isEmpty())
    }

    @Test
    fun saveStoresEndpointAndStartsReceiving() {
        launch().get().submit(" https://example.test/ ", "abc")
        // A new store reads and decrypts what was saved.
        assertEquals(Endpoint("https://example.test", "abc"), SettingsStore(app).endpoint())
        assertEquals(ReceiveService::class.java.name, started())
    }

    @Test
    fun badServerShowsItsMessageAndSavesNothing() {
        launch().get().submit("http://example.test", "abc")
        assertEquals("请输入完整的 HTTPS 服务器地址", ShadowToast.getTextOfLatestToast())
        assertFalse(app.settings.configured)
        assertNull(started())
    }

    @Test
    fun blankFieldsClearCredentialsAndStopReceiving() {
        configure()
        val activity = launch().get()
        assertEquals("abc", activity.token.text.toString())
        activity.submit("", "")
        assertFalse(app.settings.configured)
        assertEquals(ReceiveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun rowsShowReadStateAndOpeningOneReadsItAndDropsItsAlert() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        saveMessages()
        app.inbox.open("p", 1)
        app.alerts.post("p", 1, 2, false)
        val activity = launch().get()
        assertEquals(2, activity.rows.size)
        assertTrue(activity.rows[0], activity.rows[0].startsWith("new\n未读 · src · "))
        assertTrue(activity.rows[1], activity.rows[1].startsWith("old\nsrc · "))
        activity.inbox.getChildAt(0).performClick()
        settle()
        assertTrue(activity.rows[0], activity.rows[0].startsWith("new\nsrc · "))
        assertTrue(app.notifications.activeNotifications.isEmpty())
        assertEquals("body 2", shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).message.lines()[0])
    }

    @Test
    fun notificationIntentOpensItsMessage() {
        saveMessages()
        val controller = launch(shadowOf(app.openInbox("p", 1)).savedIntent)
        assertEquals("old", shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).title)
        controller.newIntent(shadowOf(app.openInbox("p", 2)).savedIntent)
        settle()
        assertEquals("new", shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).title)
        assertTrue(app.inbox.recent("p", 2).all { it.read })
    }

    @Test
    fun launchStartsReceivingAndAsksToNotify() {
        configure()
        val activity = launch().get()
        assertEquals(ReceiveService::class.java.name, started())
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun bootStartsReceivingOnlyWithAutoStart() {
        configure(autoStart = false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(started())
        configure(autoStart = true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ReceiveService::class.java.name, started())
    }
}
