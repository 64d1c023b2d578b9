// Stand-in for the async socket library, which is not served: its helper functions.
package common.util.ext

import app.buffers.BufferList
import async.event.core.Async
import async.event.core.LineReader
import async.event.core.http.client.HttpClient
import async.event.core.http.websocket.WebSocket
import async.event.core.loop.EventLoop
import java.io.IOException
import java.net.URI
import java.nio.ByteBuffer
import java.util.Base64
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.random.Random

// Goes on on the loop's thread.
suspend fun awaitLoop(loop: EventLoop) = suspendCoroutine { continuation -> loop.execute { continuation.resume(Unit) } }

fun setLoopName(loop: EventLoop, name: String) = loop.execute { Thread.currentThread().name = name }

fun toBase64(bytes: ByteArray): ByteArray = Base64.getEncoder().encode(bytes)

fun bytesToString(bytes: ByteArray) = String(bytes)

suspend fun connectWebSocket(client: HttpClient, url: String, protocol: String): WebSocket {
    val uri = URI(url)
    val socket = Async.connect(client.loop, uri.host, uri.port)
    val request = BufferList()
    request.add(ByteBuffer.wrap(("GET ${uri.rawPath} HTTP/1.1\r\nHost: ${uri.host}:${uri.port}\r\nUpgrade: websocket\r\n" +
        "Connection: Upgrade\r\nSec-WebSocket-Key: ${bytesToString(toBase64(Random.nextBytes(16)))}\r\n" +
        "Sec-WebSocket-Version: 13\r\nSec-WebSocket-Protocol: $protocol\r\n\r\n").toByteArray()))
    socket.write(request)
    val reader = LineReader(socket)
    val status = reader.line()
    while (reader.line().isNotBlank()) {
    }
    if (status.split(" ").getOrNull(1) != "101") {
        socket.close()
        throw IOException("websocket refused: ${status.trim()}")
    }
    return WebSocket(socket, reader, true)
}
