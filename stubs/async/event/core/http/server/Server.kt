// Stand-in for the async socket library, which is not served: the HTTP router and server.
package async.event.core.http.server

import async.event.core.http.HttpRequest
import async.event.core.http.HttpResponse
import async.event.core.http.HttpStatus

// Routes by method and path.
class HttpRouter {
    val routes = mutableMapOf<String, suspend (HttpRequest) -> HttpResponse>()

    suspend fun route(request: HttpRequest) = routes["${request.method} ${request.uri.path}"]?.invoke(request) ?: HttpStatus.NOT_FOUND.response()
}

class HttpServer(val handler: suspend (HttpRequest) -> HttpResponse)
