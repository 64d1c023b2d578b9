// Stand-in for the async socket library, which is not served: a list of byte buffers in one byte
// order, filled by the app and taken whole by sockets and pipes.
package app.buffers

import java.nio.ByteBuffer
import java.nio.ByteOrder

class BufferList {
    private val buffers = ArrayDeque<ByteBuffer>()
    private var byteOrder = ByteOrder.BIG_ENDIAN

    fun order(order: ByteOrder) {
        byteOrder = order
    }

    // A buffer of the given size in the list's byte order.
    fun allocate(size: Int): ByteBuffer = ByteBuffer.allocate(size).order(byteOrder)

    fun add(buffer: ByteBuffer) {
        buffers.add(buffer)
    }

    fun addInt(value: Int) = add(allocate(4).putInt(value).flip())

    fun take() = buffers.toList().also { buffers.clear() }

    fun hasRemaining() = buffers.any { it.hasRemaining() }

    // Hands the buffers to an engine that reads them, and drops those it has emptied.
    fun <T> useBuffers(use: (Array<ByteBuffer>) -> T): T =
        use(buffers.toTypedArray()).also { buffers.removeAll { !it.hasRemaining() } }
}
