// Stand-in for the async socket library, which is not served: response bodies.
package async.event.core.http

open class Body(val bytes: ByteArray, val mime: String)

class TextBody(text: String) : Body(text.toByteArray(), "text/plain; charset=utf-8")
