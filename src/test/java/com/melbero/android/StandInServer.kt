package com.melbero.android

import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Runs stubs/server/MelbeRoServer.java in its own process on a free port and reads what it prints. */
class StandInServer(token: String) : AutoCloseable {
    private val port = ServerSocket(0).use { it.localPort }
    val url = "https://localhost:$port"
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
        "stubs/server/MelbeRoServer.java", "$port", token, "target/cert/server.p12").redirectErrorStream(true).start()
    private val output = CopyOnWriteArrayList<String>()

    init {
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { output += it } }
        await("listening on $url")
    }

    /** Each line is a message, "title|body|source". */
    fun send(vararg lines: String) = process.outputStream.run { write(lines.joinToString("") { "$it\n" }.toByteArray()); flush() }

    fun await(line: String) = poll({ "no \"$line\" in $output" }) { line in output }

    override fun close() { process.destroy(); process.waitFor() }
}

/** Polls the condition until it holds, and fails with what describe says once the seconds run out. */
fun poll(describe: () -> String, seconds: Int = 30, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < deadline, describe)
        Thread.sleep(20)
    }
}
