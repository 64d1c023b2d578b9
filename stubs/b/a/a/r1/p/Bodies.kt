// Stand-in for the async socket library, which is not served: response bodies.
package b.a.a.r1.p

open class a(val bytes: ByteArray, val mime: String)

class b_2(text: String) : a(text.toByteArray(), "text/plain; charset=utf-8")
