// Stand-in for the async socket library, which is not served: a running count of bytes.
package app.buffers

class ByteCounter {
    var count = 0L

    fun add(bytes: Int) {
        count += bytes
    }
}
