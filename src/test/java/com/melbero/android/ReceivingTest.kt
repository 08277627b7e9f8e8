package com.melbero.android

import android.Manifest
import android.app.Notification
import android.net.ConnectivityManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork

/** The receiving jobs through ReceiveService, Receiver, InboxStore and MessageAlerts, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReceivingTest {
    private val app = RuntimeEnvironment.getApplication() as MelbeRo
    private val server = StandInServer("secret")
    private val statuses = mutableListOf<String?>()
    private var service: ServiceController<ReceiveService>? = null
    private val connected = "已连接 · 测试设备"
    private val profile get() = app.settings.profile!!

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.listeners += { statuses += app.status }
    }

    @After
    fun tearDown() {
        service?.destroy()
        server.close()
    }

    /** Saves credentials, asks for the service as the app does, and starts it as the system would. */
    private fun startReceiving(token: String = "secret") {
        app.settings.save(Endpoint.parse(server.url, token), true, false, false)
        ReceiveService.start(app)
        service = Robolectric.buildService(ReceiveService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** Runs the main looper and the inbox thread until the condition holds. */
    private fun until(condition: () -> Boolean) = poll({ "timed out; statuses: $statuses" }) {
        shadowOf(Looper.getMainLooper()).idle()
        app.inboxThread.submit {}.get()
        condition()
    }

    private fun alert(tag: String) = app.notifications.activeNotifications.firstOrNull { it.tag == tag }?.notification
    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun receivesMissedThenStreamedMessages() {
        server.send(*Array(120) { "title $it|body $it|source" })
        server.await("message 120")
        startReceiving()
        server.await("ack 120")
        until { app.status == connected }
        assertEquals(listOf("正在连接", "正在同步 · 测试设备", connected), statuses.distinct())
        assertEquals(connected, shadowOf(app.notifications).getNotification(1).text)
        // One summary for the whole sync shows that all three pages belong to it.
        until { alert("$profile/history")?.title == "120 条新消息" }
        server.send("new|fresh|source")
        server.await("ack 121")
        until { app.inbox.cursor(profile) == 121L }
        assertEquals(121, app.inbox.recent(profile, 200).size)
        server.close()
        until { app.status == "连接中断 · 2 秒后重连" }
    }

    @Test
    fun wrongTokenIsReported() {
        startReceiving("wrong")
        until { app.status == "设备令牌无效或已撤销 · 1 秒后重连" }
    }

    @Test
    fun alertsSummarizeSyncsAndFollowReading() {
        server.send("a|body a|s", "b|body b|s", "c|body c|s")
        startReceiving()
        until { app.status == connected }
        until { alert("$profile/history") != null }
        val summary = alert("$profile/history")!!
        assertEquals("3 条新消息", summary.title)
        assertEquals("com.melbero.android.OPEN_INBOX", shadowOf(summary.contentIntent).savedIntent.action)
        server.send("d|body d|s")
        until { alert("$profile/4") != null }
        val single = alert("$profile/4")!!
        assertEquals("d" to "body d", single.title to single.text)
        assertEquals(4L, shadowOf(single.contentIntent).savedIntent.getLongExtra(MelbeRo.EXTRA_MESSAGE, 0))
        app.inboxThread.submit { listOf(4L, 3L).forEach { app.inbox.open(profile, it); app.alerts.read(profile, it) } }.get()
        assertNull(alert("$profile/4"))
        assertEquals("2 条新消息", alert("$profile/history")!!.title)
        // At app start, alerts whose messages were read elsewhere are dropped.
        app.inboxThread.submit { listOf(1L, 2L).forEach { app.inbox.open(profile, it) }; app.alerts.reconcile() }.get()
        assertNull(alert("$profile/history"))
    }

    @Test
    fun stopActionEndsReceiving() {
        startReceiving()
        until { app.status == connected }
        val stop = shadowOf(app.notifications).getNotification(1).actions.single { it.title == "停止接收" }
        val controller = service!!.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertFalse(app.settings.receive)
        controller.destroy()
        service = null
        assertNull(app.status)
    }

    @Test
    fun networkChangeReconnectsFromTheInboxCursor() {
        server.send("a|body a|s")
        startReceiving()
        server.await("ack 1")
        until { app.status == connected }
        statuses.clear()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(42)) }
        until { statuses.distinct() == listOf("正在连接", "正在同步 · 测试设备", connected) }
        server.send("b|body b|s")
        server.await("ack 2")
        until { app.inbox.cursor(profile) == 2L }
        assertEquals(2, app.inbox.recent(profile, 10).size)
        assertEquals(connected, app.status)
    }
}
