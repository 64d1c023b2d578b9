// Stand-in for the async socket library, which is not served: serving HTTP on a listening socket,
// one request a connection.
package async.event.core.http.server

import async.event.core.Async
import async.event.core.LineReader
import async.event.core.ListeningSocket
import async.event.core.Promise
import async.event.core.http.HttpRequest
import async.event.core.http.HttpStatus
import async.event.core.http.TextBody
import java.net.URI

fun HttpServer.listen(server: ListeningSocket<*>): Promise<Unit> = Async.acceptAll(server) { socket ->
    val reader = LineReader(socket)
    val (method, target) = reader.line().trim().split(" ")
    val headers = mutableMapOf<String, String>()
    while (true) {
        val line = reader.line().trim()
        if (line.isEmpty()) break
        headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
    }
    val response = try {
        handler(HttpRequest(method, URI(target), headers, socket, reader))
    } catch (e: Throwable) {
        HttpStatus.INTERNAL_SERVER_ERROR.response(TextBody(e.toString()))
    }
    response.write(socket)
    response.upgrade?.invoke() ?: socket.close()
}
