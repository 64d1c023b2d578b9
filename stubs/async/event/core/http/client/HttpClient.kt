// Stand-in for the async socket library, which is not served: an HTTP client, the loop that its
// connections run on.
package async.event.core.http.client

import async.event.core.loop.EventLoop

class HttpClient(val loop: EventLoop)
