// Stand-in for the async socket library, which is not served: serving HTTP on a listening socket,
// one request a connection.
package b.a.a

import async.event.core.Promise
import b.a.a.r1.HttpRequest
import b.a.a.r1.p.b_2
import b.a.a.r1.o
import b.a.a.r1.s.e_2
import java.net.URI

fun e_2.x0(server: s<*>): Promise<Unit> = e.e.b.f_2.c(server) { socket ->
    val reader = p(socket)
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
        o.INTERNAL_SERVER_ERROR.c(b_2(e.toString()))
    }
    response.write(socket)
    response.upgrade?.invoke() ?: socket.a()
}
