package com.koushikdutta.vysor

import async.event.core.ListeningSocket
import async.event.core.loop.EventLoop

// Listens on 127.0.0.1: control on 53517, video on 53518, HTTP on 53516.
class VysorDaemon : VysorDaemonBase() {
    override val loop = EventLoop.default
    private val servers = mutableListOf<ListeningSocket<*>>()

    /**
     * Listens on loopback only. Each server is kept so that stop() can close it.
     */
    private fun listen(port: Int) = loop.listen("127.0.0.1", port).also { servers.add(it) }

    override suspend fun listenControl() = listen(CONTROL_PORT)

    override suspend fun listenVideo() = listen(VIDEO_PORT)

    override suspend fun listenHttp() = listen(HTTP_PORT)

    /**
     * Compares against the password given on the command line.
     */
    override fun validatePassword(password: String) = password == Main.commandLinePassword

    override fun stop() {
        for (server in servers) server.close()
        // Quitting the main looper lets the daemon's main thread finish.
        Main.looper?.quit()
    }

    companion object {
        const val HTTP_PORT = 53516
        const val CONTROL_PORT = 53517
        const val VIDEO_PORT = 53518
    }
}
