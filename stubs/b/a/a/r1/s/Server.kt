// Stand-in for the async socket library, which is not served: the HTTP router and server.
package b.a.a.r1.s

import b.a.a.r1.HttpRequest
import b.a.a.r1.HttpResponse
import b.a.a.r1.o

// Routes by method and path.
class c {
    val routes = mutableMapOf<String, suspend (HttpRequest) -> HttpResponse>()

    suspend fun a(request: HttpRequest) = routes["${request.method} ${request.h().path}"]?.invoke(request) ?: o.NOT_FOUND.b()
}

class e_2(val handler: suspend (HttpRequest) -> HttpResponse)
