// Stand-in for the async socket library, which is not served: HTTP/1.1 requests and responses,
// status codes, bodies, the router and the server.
package b.a.a.r1

import app.buffers.BufferList
import b.a.a.t
import java.net.URI
import java.nio.ByteBuffer

class HttpRequest(val method: String, private val uri: URI, val headers: Map<String, String>, val socket: t, val reader: b.a.a.p) {
    fun h() = uri
}

// After a response with an upgrade is written, the connection belongs to the upgrade.
class HttpResponse(val status: o, val body: b.a.a.r1.p.a?, val headers: Map<String, String> = emptyMap(),
                   val upgrade: (suspend () -> Unit)? = null) {
    suspend fun write(socket: t) {
        val head = StringBuilder("HTTP/1.1 ${status.code} ${status.reason}\r\n")
        for ((name, value) in headers) head.append("$name: $value\r\n")
        if (upgrade == null) head.append("Connection: close\r\nContent-Length: ${body?.bytes?.size ?: 0}\r\n")
        if (body != null) head.append("Content-Type: ${body.mime}\r\n")
        val list = BufferList()
        list.p(ByteBuffer.wrap(head.append("\r\n").toString().toByteArray()))
        if (body != null) list.p(ByteBuffer.wrap(body.bytes))
        socket.d(list)
    }
}

enum class o(val code: Int, val reason: String) {
    SWITCHING_PROTOCOLS(101, "Switching Protocols"),
    OK(200, "OK"),
    UNAUTHORIZED(401, "Unauthorized"),
    NOT_FOUND(404, "Not Found"),
    INTERNAL_SERVER_ERROR(500, "Internal Server Error");

    fun b() = HttpResponse(this, null)

    fun c(body: b.a.a.r1.p.a? = null) = HttpResponse(this, body)
}
