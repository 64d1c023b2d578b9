// Stand-in for the async socket library, which is not served: the query decoder.
package async.event.core.http

import java.net.URLDecoder

object Decoders {
    val url: (String) -> String = { URLDecoder.decode(it, "UTF-8") }
}
