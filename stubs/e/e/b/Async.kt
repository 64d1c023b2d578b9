// Stand-in for the async socket library, which is not served: its entry points.
package e.e.b

import async.event.core.Promise
import async.event.core.http.websocket.WebSocket
import async.event.core.loop.EventLoop
import b.a.a.p
import b.a.a.r1.HttpRequest
import b.a.a.r1.HttpResponse
import b.a.a.r1.o
import b.a.a.r1.s.c
import b.a.a.s
import b.a.a.t
import common.util.ext.awaitLoop
import kotlinx.coroutines.channels.Channel
import java.net.InetSocketAddress
import java.nio.channels.AsynchronousSocketChannel
import java.security.MessageDigest
import java.util.Base64

object f_2 {
    // Runs the block on the affinity's loop.
    fun <T : b.a.a.f_2, R> l(affinity: T, block: suspend T.() -> R) = Promise {
        awaitLoop(affinity.loop)
        affinity.block()
    }

    suspend fun A(loop: EventLoop, host: String, port: Int): t {
        val channel = AsynchronousSocketChannel.open()
        loop.io<Void?> { channel.connect(InetSocketAddress(host, port), null, it) }
        return t(loop, channel)
    }

    // Runs the block for each connection, each in its own coroutine; close ends each socket after.
    fun <T : t> c(server: s<T>, close: Boolean = false, block: suspend (T) -> Unit): Promise<Unit> = Promise {
        for (connection in server.connections) Promise {
            try {
                block(connection)
            } catch (e: Throwable) {
                O(e)
            } finally {
                if (close) connection.a()
            }
        }
    }

    suspend fun Z0(reader: p) = reader.line()

    fun b0(router: c, path: String, handler: suspend (HttpRequest) -> HttpResponse) {
        router.routes["GET $path"] = handler
    }

    // Websockets upgraded from GET requests on the path.
    fun J1(router: c, path: String, protocol: String): s<WebSocket> {
        val sockets = Channel<WebSocket>(Channel.UNLIMITED)
        b0(router, path) { request ->
            val key = request.headers["sec-websocket-key"] ?: return@b0 o.NOT_FOUND.b()
            val accept = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray())
            val headers = mapOf("Upgrade" to "websocket", "Connection" to "Upgrade",
                "Sec-WebSocket-Accept" to Base64.getEncoder().encodeToString(accept))
            val requested = request.headers["sec-websocket-protocol"]?.split(",")?.any { it.trim() == protocol } == true
            HttpResponse(o.SWITCHING_PROTOCOLS, null, if (requested) headers + ("Sec-WebSocket-Protocol" to protocol) else headers) {
                sockets.send(WebSocket(request.socket, request.reader, false))
            }
        }
        return s(sockets) { sockets.close() }
    }

    fun S0(query: String?, delimiter: String, unquote: Boolean, decode: (String) -> String) =
        (query ?: "").split(delimiter).filter { it.isNotEmpty() }.associate {
            val value = decode(it.substringAfter('=', ""))
            decode(it.substringBefore('=')) to if (unquote) value.removeSurrounding("\"") else value
        }

    fun h0(parsed: Map<String, String>, name: String) = parsed[name]

    fun O(e: Throwable) = e.printStackTrace()
}
