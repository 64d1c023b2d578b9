// Stand-in for the async socket library, which is not served: the query decoder.
package b.a.a.e

import java.net.URLDecoder

object a {
    val a_3: (String) -> String = { URLDecoder.decode(it, "UTF-8") }
}
