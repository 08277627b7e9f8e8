/*
 * Keeps one device's inbox in step with a server over HTTP. Each attempt of run reads the device
 * identity, pages through messages after the stored cursor, acknowledges the newest one, and then
 * follows a server-sent event stream for new messages. Saved messages go to InboxStore and are
 * announced through deliver, while progress and errors go to status. Other threads call stop,
 * reconnect or reconnectIfStale, which change state under connectionLock and cancel the registered
 * call so that the blocked run thread fails and loops. run blocks the thread it is called on and
 * returns only after stop.
 */
package com.melbero.android

import android.os.SystemClock
import java.io.EOFException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.SSLException
import kotlin.concurrent.withLock
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * deliver receives the profile, the cursor before and after the newly saved messages, and whether
 * more than one message was saved.
 */
class Receiver(
    private val endpoint: Endpoint,
    private val inbox: InboxStore,
    private val status: (String, String?) -> Unit,
    private val deliver: (profile: String, previous: Long, latest: Long, batch: Boolean) -> Unit
) {
    /**
     * Guards stopped, generation, attempt and activeCall; change lets stop or reconnect wake the
     * backoff wait in run early.
     */
    private val connectionLock = ReentrantLock()
    private val change = connectionLock.newCondition()
    private var stopped = false
    /**
     * reconnect bumps generation, and attempt holds the generation the running attempt started
     * with, so a mismatch means that attempt is superseded.
     */
    private var generation = 0L
    private var attempt = 0L
    private var activeCall: Call? = null
    private var retrySeconds = 1L
    /**
     * Volatile because reconnectIfStale reads it without taking the lock.
     */
    @Volatile private var lastHeartbeatAt = 0L

    fun stop() {
        connectionLock.withLock {
            stopped = true
            // Cancelling makes the blocked execute or stream read throw, so run comes back to the
            // lock, sees stopped and returns.
            activeCall?.cancel()
            change.signalAll()
        }
    }

    /**
     * Starts a new attempt: the old one stops being current, its call fails, and run resets the
     * backoff to 1 second.
     */
    fun reconnect() {
        connectionLock.withLock {
            generation++
            activeCall?.cancel()
            change.signalAll()
        }
    }

    fun reconnectIfStale() {
        val heartbeat = lastHeartbeatAt
        // A heartbeat of 0 also counts as stale; for example, 29 s after the last line nothing
        // happens, but at 30 s it reconnects.
        if (heartbeat == 0L || SystemClock.elapsedRealtime() - heartbeat >= STALE_HEARTBEAT_MS) reconnect()
    }

    fun run() {
        while (true) {
            connectionLock.withLock {
                if (stopped) return
                // A new generation starts with a 1 second backoff, while a plain retry keeps the
                // value doubled after the last failure.
                if (attempt != generation) retrySeconds = 1L
                attempt = generation
            }
            // Cleared so that reconnectIfStale treats the new attempt as stale until the stream
            // yields a line.
            lastHeartbeatAt = 0L
            try {
                status("正在连接", null)
                sync()
            } catch (exception: Exception) {
                // Stopped or superseded attempts fail through cancellation, so their error is not
                // shown.
                if (running) {
                    val reason = when (exception) {
                        is ServerFailure -> exception.message
                        is SSLException -> "HTTPS 证书校验或握手失败"
                        is UnknownHostException -> "找不到服务器"
                        is SocketTimeoutException -> "连接超时"
                        is IOException -> "连接中断"
                        else -> "处理消息失败"
                    }
                    status("$reason · $retrySeconds 秒后重连", null)
                }
            }
            connectionLock.withLock {
                // Waits up to retrySeconds unless stop or reconnect signals first, then doubles
                // the delay with a cap, giving 1, 2, 4, 8, 16, 32, 45, 45 seconds.
                var nanos = TimeUnit.SECONDS.toNanos(retrySeconds)
                while (current && nanos > 0) nanos = change.awaitNanos(nanos)
                retrySeconds = (retrySeconds * 2).coerceAtMost(45L)
            }
        }
    }

    private val running get() = connectionLock.withLock { current }
    /**
     * Must be read while holding connectionLock; running is the locking form for code outside it.
     */
    private val current get() = !stopped && attempt == generation

    private fun sync() {
        val identity = request("/v1/me") { response -> JSONObject(response.body!!.string()) }
        val instance = identity.getString("instance")
        val deviceId = identity.getLong("id")
        val deviceName = identity.getString("name")
        // Requiring 32 hex characters and a positive id keeps profile in a fixed form: 32
        // lowercase hex characters, a dash and the id.
        if (!instanceIdPattern.matches(instance) || deviceId <= 0) throw ServerFailure("服务器标识无效")
        val profile = "${instance.lowercase(Locale.ROOT)}-$deviceId"
        status("正在同步 · $deviceName", profile)
        val firstCursor = inbox.cursor(profile)
        var cursor = firstCursor
        var saved = 0
        try {
            while (true) {
                val page = request("/v1/messages?after=$cursor&limit=$PAGE_SIZE") { response ->
                    val messages = JSONArray(response.body!!.string())
                    ArrayList<Message>(messages.length()).apply {
                        for (index in 0 until messages.length()) add(Message.fromJson(messages.getJSONObject(index)))
                    }
                }
                // A page must start above the cursor and rise strictly; for example, ids 12 then
                // 11, or a first id equal to the cursor, are rejected, while an empty page passes.
                val ordered = page.zipWithNext().all { (left, right) -> left.id < right.id }
                if (page.isNotEmpty() && (page.first().id <= cursor || !ordered)) {
                    throw ServerFailure("服务器返回了无效的消息顺序")
                }
                if (page.isNotEmpty()) {
                    inbox.save(profile, page)
                    cursor = page.last().id
                    saved += page.size
                }
                // A short page ends paging: with cursor 10 and pages 11–60 then 61–63, the loop
                // stops after the 3-message page with cursor 63 and saved 53.
                if (page.size != PAGE_SIZE) break
            }
        } finally {
            // Runs even if a later page fails, so messages already saved are still announced; the
            // example above gives deliver(profile, 10, 63, true).
            if (saved > 0) deliver(profile, firstCursor, cursor, saved > 1)
        }
        // Acknowledges the highest id reached, except while the cursor is still 0.
        if (cursor > 0) acknowledge(cursor)
        listen(profile, deviceName, cursor)
    }

    private fun listen(profile: String, deviceName: String, after: Long) {
        val request = buildRequest("/v1/events?after=$after").header("Accept", "text/event-stream").build()
        execute(streamClient.newCall(request)) { response ->
            var cursor = after
            // A missing content type also fails, because the let result is then null and null !=
            // false.
            if (response.body!!.contentType()?.let { it.type != "text" || it.subtype != "event-stream" } != false) {
                throw ServerFailure("服务器未返回消息事件流")
            }
            status("已连接 · $deviceName", profile)
            val source = response.body!!.source()
            val data = StringBuilder()
            // Follows server-sent events: data lines gather into one payload joined by newlines, a
            // blank line ends the event, and other lines are ignored but still count as a
            // heartbeat.
            while (running) {
                // Throws if the stream ends or no newline comes within MAX_EVENT_SIZE bytes, which
                // ends this attempt.
                val line = source.readUtf8LineStrict(MAX_EVENT_SIZE)
                lastHeartbeatAt = SystemClock.elapsedRealtime()
                // Any line proves that the link works, so the next failure waits only 1 second
                // again.
                retrySeconds = 1L
                when {
                    line.isEmpty() && data.isNotEmpty() -> {
                        val message = Message.fromJson(JSONObject(data.toString()))
                        data.clear()
                        // Ids at or below the cursor were already saved and are skipped; each new
                        // message is delivered as a single one and acknowledged at once.
                        if (message.id > cursor) {
                            inbox.save(profile, listOf(message))
                            cursor = message.id
                            deliver(profile, cursor - 1L, cursor, false)
                            acknowledge(cursor)
                        }
                    }
                    line.startsWith("data:") -> {
                        if (data.isNotEmpty()) data.append('\n')
                        data.append(line.removePrefix("data:").removePrefix(" "))
                        if (data.length > MAX_EVENT_SIZE) throw IOException("SSE event exceeds size limit")
                    }
                }
            }
        }
        // Leaving the stream while this attempt is still current counts as a dropped connection,
        // so run shows an error and backs off.
        if (running) throw EOFException()
    }

    private fun acknowledge(id: Long) {
        val body = JSONObject().put("id", id).toString().toRequestBody("application/json".toMediaType())
        // The response body is ignored; only the status checks in execute apply.
        execute(client.newCall(buildRequest("/v1/ack").post(body).build())) { }
    }

    private fun buildRequest(path: String): Request.Builder =
        Request.Builder().url(endpoint.server + path).header("Authorization", "Bearer ${endpoint.token}")

    private fun <T> request(path: String, read: (Response) -> T) = execute(client.newCall(buildRequest(path).build()), read)

    // Registers the call as cancellable while it runs, then restores the previous one.
    private fun <T> execute(call: Call, read: (Response) -> T): T {
        var previous: Call? = null
        connectionLock.withLock {
            // Refuses to start a call for a stopped or superseded attempt, so a late step cannot
            // open a new connection.
            if (!current) throw IOException("Connection superseded")
            previous = activeCall
            activeCall = call
        }
        try {
            return call.execute().use { response ->
                if (response.code == 401) throw ServerFailure("设备令牌无效或已撤销")
                // Because redirects are disabled, a 3xx response also ends up here.
                if (!response.isSuccessful) throw ServerFailure("服务器返回 HTTP ${response.code}")
                read(response)
            }
        } finally {
            connectionLock.withLock {
                // acknowledge runs nested inside listen, so previous can be the stream call;
                // reconnect cancelled only the inner call, so the outer one is cancelled here
                // before it is restored.
                if (!current && previous != null) previous!!.cancel()
                activeCall = previous
            }
        }
    }

    /**
     * As an IOException it takes the same path as network errors, and run shows its message as the
     * reason.
     */
    private class ServerFailure(message: String) : IOException(message)

    companion object {
        private const val PAGE_SIZE = 50
        /**
         * Caps both a single line and a joined event payload at 128 KiB.
         */
        private const val MAX_EVENT_SIZE = 128L * 1024
        private const val STALE_HEARTBEAT_MS = 30_000L
        private val instanceIdPattern = "[0-9a-fA-F]{32}".toRegex()

        /**
         * Redirects are not followed; each plain call has 10 s to connect and 20 s in total.
         */
        private val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(10, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
        /**
         * Built from client, so it shares its pool and settings, but it has no total limit because
         * the stream stays open; 45 s without data fails the read.
         */
        private val streamClient = client.newBuilder()
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .build()
    }
}
