// Stand-in for the async socket library, which is not served: affinities, sockets, listening
// sockets, the line reader and the pipe, on java.nio asynchronous channels.
package b.a.a

import app.buffers.BufferList
import async.event.core.loop.EventLoop
import common.util.ext.awaitLoop
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.channels.AsynchronousSocketChannel
import java.nio.channels.ClosedChannelException
import java.util.concurrent.atomic.AtomicInteger

// What code can be run on: its event loop.
interface f_2 {
    val loop: EventLoop

    companion object {
        val b: f_2 get() = EventLoop.default
    }
}

// A connected socket.
open class t(override val loop: EventLoop, internal val channel: AsynchronousSocketChannel) : f_2 {
    val closed = CompletableDeferred<Unit>()
    private val writing = Mutex()

    init {
        loop.sockets.add(this)
    }

    fun a() {
        channel.close()
        closed.complete(Unit)
        loop.sockets.remove(this)
    }

    suspend fun c() = awaitLoop(loop)

    suspend fun d(list: BufferList) = writing.withLock {
        for (buffer in list.take())
            while (buffer.hasRemaining()) loop.io<Int> { channel.write(buffer, null, it) }
    }

    // The end of the stream, or a failed read, closes the socket.
    suspend fun read(buffer: ByteBuffer): Int {
        val count = try {
            loop.io<Int> { channel.read(buffer, null, it) }
        } catch (e: Throwable) {
            a()
            throw e
        }
        if (count < 0) a()
        return count
    }

    suspend fun i() {
        val buffer = ByteBuffer.allocate(8192)
        while (read(buffer) >= 0) buffer.clear()
    }
}

// A listening socket: the connections it accepts, until it is closed.
class s<out T : t>(val connections: ReceiveChannel<T>, private val closer: () -> Unit) {
    fun close() = closer()
}

// Reads a socket by lines and by counts of bytes.
class p(private val socket: t) {
    private var data = ByteArray(0)

    private suspend fun fill(): Boolean {
        val buffer = ByteBuffer.allocate(8192)
        if (socket.read(buffer) < 0) return false
        data += buffer.array().copyOf(buffer.position())
        return true
    }

    private fun take(count: Int) = data.copyOf(count).also { data = data.copyOfRange(count, data.size) }

    // The next line with its '\n'; at the end what is left, "" when nothing is; reading on throws.
    suspend fun line(): String {
        while (true) {
            val end = data.indexOf('\n'.code.toByte())
            if (end >= 0) return String(take(end + 1))
            if (!fill()) return String(take(data.size))
        }
    }

    suspend fun bytes(count: Int): ByteArray {
        while (data.size < count) if (!fill()) throw EOFException()
        return take(count)
    }
}

// A pipe: bytes queued into it are copied into a socket, or drained, until it ends.
class a(private val highWater: Int, private val drained: () -> Unit) {
    constructor(drained: () -> Unit) : this(65536, drained)

    private val queue = Channel<ByteBuffer>(Channel.UNLIMITED)
    private val queued = AtomicInteger()

    // Takes the list's bytes; says whether the pipe is still below its high water mark.
    fun e(list: BufferList): Boolean {
        for (buffer in list.take()) {
            queued.addAndGet(buffer.remaining())
            queue.trySend(buffer)
        }
        return queued.get() < highWater
    }

    fun a() {
        queue.close()
    }

    private fun taken(buffer: ByteBuffer) {
        if (queued.addAndGet(-buffer.remaining()) == 0) drained()
    }

    suspend fun i() {
        for (buffer in queue) taken(buffer)
    }

    suspend fun c(socket: t) {
        val out = BufferList()
        while (true) {
            val buffer = select<ByteBuffer?> {
                queue.onReceiveCatching { it.getOrNull() }
                socket.closed.onAwait { throw ClosedChannelException() }
            } ?: return
            taken(buffer)
            out.p(buffer)
            socket.d(out)
        }
    }
}

// Suspends until the block calls one of the two.
object d0 {
    suspend fun <T> a(block: (resolve: (T) -> Unit, reject: (Throwable) -> Unit) -> Unit): T {
        val result = CompletableDeferred<T>()
        block({ result.complete(it) }, { result.completeExceptionally(it) })
        return result.await()
    }
}
