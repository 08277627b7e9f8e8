package com.melbero.android

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Receiver's rules against answers that the server stand-in never gives, over plain HTTP. */
@RunWith(RobolectricTestRunner::class)
class ReceiverRulesTest {
    private val app = RuntimeEnvironment.getApplication() as MelbeRo
    private val server = MockWebServer()
    private val statuses = CopyOnWriteArrayList<String>()
    private val acks = CopyOnWriteArrayList<String>()
    private val profile = "0123456789abcdef0123456789abcdef-7"

    @After
    fun tearDown() = server.shutdown()

    private fun message(id: Int, title: String = "m$id") = """{"id":$id,"title":"$title","body":"b","source":"s","created_at":1}"""

    private fun serve(me: MockResponse, messages: String = "[]", events: MockResponse = MockResponse()) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.requestUrl!!.encodedPath) {
                "/v1/me" -> me
                "/v1/messages" -> MockResponse().setBody(messages)
                "/v1/events" -> events
                else -> MockResponse().also { acks += request.body.readUtf8() }
            }
        }
    }

    private fun identity() = MockResponse().setBody("""{"instance":"0123456789ABCDEF0123456789abcdef","id":7,"name":"d"}""")

    /** Runs a Receiver on its own thread until the condition holds. */
    private fun receive(until: () -> Boolean) {
        val receiver = Receiver(Endpoint(server.url("").toString().trimEnd('/'), "t"), app.inbox,
            { status, _ -> statuses += status }, { _, _, _, _ -> })
        val worker = thread { receiver.run() }
        poll({ "timed out; statuses: $statuses" }, 20, until)
        receiver.stop()
        worker.join()
    }

    @Test
    fun pagesOutOfOrderOrNotAfterTheCursorAreRefused() {
        val refused = "服务器返回了无效的消息顺序 · 1 秒后重连"
        serve(identity(), "[${message(2)},${message(1)}]")
        receive { refused in statuses }
        app.inbox.save(profile, listOf(Message(5, "t", "b", "s", 1)))
        statuses.clear()
        serve(identity(), "[${message(5)}]")
        receive { refused in statuses }
        assertEquals(listOf(5L), app.inbox.recent(profile, 10).map { it.id })
    }

    @Test
    fun eventStreamJoinsDataLinesSkipsCommentsAndDropsReplays() {
        val stream = ": heartbeat\nevent: message\ndata: {\"id\":1,\"title\":\"one\",\ndata: \"body\":\"b\",\"source\":\"s\",\"created_at\":1}\n\n" +
            "data: ${message(1, "again")}\n\n" + "data: ${message(2)}\n\n"
        serve(identity(), events = MockResponse().setHeader("Content-Type", "text/event-stream").setBody(stream))
        receive { acks.size >= 2 }
        assertEquals(listOf("m2", "one"), app.inbox.recent(profile, 10).map { it.title })
        assertEquals(listOf("""{"id":1}""", """{"id":2}"""), acks)
    }

    @Test
    fun otherThanAnEventStreamFails() {
        serve(identity(), events = MockResponse().setHeader("Content-Type", "application/json").setBody("[]"))
        receive { "服务器未返回消息事件流 · 1 秒后重连" in statuses }
    }

    @Test
    fun failuresBackOff() {
        serve(MockResponse().setResponseCode(500))
        receive { "服务器返回 HTTP 500 · 2 秒后重连" in statuses }
        assertEquals(listOf("正在连接", "服务器返回 HTTP 500 · 1 秒后重连", "正在连接", "服务器返回 HTTP 500 · 2 秒后重连"), statuses)
    }
}
