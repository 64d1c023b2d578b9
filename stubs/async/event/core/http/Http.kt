// Stand-in for the async socket library, which is not served: HTTP/1.1 requests and responses,
// status codes, bodies, the router and the server.
package async.event.core.http

import app.buffers.BufferList
import async.event.core.AsyncSocket
import async.event.core.LineReader
import java.net.URI
import java.nio.ByteBuffer

class HttpRequest(val method: String, val uri: URI, val headers: Map<String, String>, val socket: AsyncSocket, val reader: LineReader)

// After a response with an upgrade is written, the connection belongs to the upgrade.
class HttpResponse(val status: HttpStatus, val body: Body?, val headers: Map<String, String> = emptyMap(),
                   val upgrade: (suspend () -> Unit)? = null) {
    suspend fun write(socket: AsyncSocket) {
        val head = StringBuilder("HTTP/1.1 ${status.code} ${status.reason}\r\n")
        for ((name, value) in headers) head.append("$name: $value\r\n")
        if (upgrade == null) head.append("Connection: close\r\nContent-Length: ${body?.bytes?.size ?: 0}\r\n")
        if (body != null) head.append("Content-Type: ${body.mime}\r\n")
        val list = BufferList()
        list.add(ByteBuffer.wrap(head.append("\r\n").toString().toByteArray()))
        if (body != null) list.add(ByteBuffer.wrap(body.bytes))
        socket.write(list)
    }
}

enum class HttpStatus(val code: Int, val reason: String) {
    SWITCHING_PROTOCOLS(101, "Switching Protocols"),
    OK(200, "OK"),
    UNAUTHORIZED(401, "Unauthorized"),
    NOT_FOUND(404, "Not Found"),
    INTERNAL_SERVER_ERROR(500, "Internal Server Error");

    fun response(body: Body? = null) = HttpResponse(this, body)
}
