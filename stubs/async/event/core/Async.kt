// Stand-in for the async socket library, which is not served: its entry points.
package async.event.core

import async.event.core.http.HttpRequest
import async.event.core.http.HttpResponse
import async.event.core.http.HttpStatus
import async.event.core.http.server.HttpRouter
import async.event.core.http.websocket.WebSocket
import async.event.core.loop.EventLoop
import common.util.ext.awaitLoop
import kotlinx.coroutines.channels.Channel
import java.net.InetSocketAddress
import java.nio.channels.AsynchronousSocketChannel
import java.security.MessageDigest
import java.util.Base64

object Async {
    // Runs the block on the affinity's loop.
    fun <T : Affinity, R> runOn(affinity: T, block: suspend T.() -> R) = Promise {
        awaitLoop(affinity.loop)
        affinity.block()
    }

    suspend fun connect(loop: EventLoop, host: String, port: Int): AsyncSocket {
        val channel = AsynchronousSocketChannel.open()
        loop.io<Void?> { channel.connect(InetSocketAddress(host, port), null, it) }
        return AsyncSocket(loop, channel)
    }

    // Runs the block for each connection, each in its own coroutine; close ends each socket after.
    fun <T : AsyncSocket> acceptAll(server: ListeningSocket<T>, close: Boolean = false, block: suspend (T) -> Unit): Promise<Unit> = Promise {
        for (connection in server.connections) Promise {
            try {
                block(connection)
            } catch (e: Throwable) {
                report(e)
            } finally {
                if (close) connection.close()
            }
        }
    }

    suspend fun readLine(reader: LineReader) = reader.line()

    fun get(router: HttpRouter, path: String, handler: suspend (HttpRequest) -> HttpResponse) {
        router.routes["GET $path"] = handler
    }

    // Websockets upgraded from GET requests on the path.
    fun websocketServer(router: HttpRouter, path: String, protocol: String): ListeningSocket<WebSocket> {
        val sockets = Channel<WebSocket>(Channel.UNLIMITED)
        get(router, path) { request ->
            val key = request.headers["sec-websocket-key"] ?: return@get HttpStatus.NOT_FOUND.response()
            val accept = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray())
            val headers = mapOf("Upgrade" to "websocket", "Connection" to "Upgrade",
                "Sec-WebSocket-Accept" to Base64.getEncoder().encodeToString(accept))
            val requested = request.headers["sec-websocket-protocol"]?.split(",")?.any { it.trim() == protocol } == true
            HttpResponse(HttpStatus.SWITCHING_PROTOCOLS, null, if (requested) headers + ("Sec-WebSocket-Protocol" to protocol) else headers) {
                sockets.send(WebSocket(request.socket, request.reader, false))
            }
        }
        return ListeningSocket(sockets) { sockets.close() }
    }

    fun parseQuery(query: String?, delimiter: String, unquote: Boolean, decode: (String) -> String) =
        (query ?: "").split(delimiter).filter { it.isNotEmpty() }.associate {
            val value = decode(it.substringAfter('=', ""))
            decode(it.substringBefore('=')) to if (unquote) value.removeSurrounding("\"") else value
        }

    fun queryValue(parsed: Map<String, String>, name: String) = parsed[name]

    fun report(e: Throwable) = e.printStackTrace()
}
