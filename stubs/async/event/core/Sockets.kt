// Stand-in for the async socket library, which is not served: affinities, sockets, listening
// sockets, the line reader and the pipe, on java.nio asynchronous channels.
package async.event.core

import app.buffers.BufferList
import async.event.core.loop.EventLoop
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
interface Affinity {
    val loop: EventLoop

    companion object {
        val default: Affinity get() = EventLoop.default
    }
}

// A connected socket.
open class AsyncSocket(override val loop: EventLoop, internal val channel: AsynchronousSocketChannel) : Affinity {
    val closed = CompletableDeferred<Unit>()
    private val writing = Mutex()

    init {
        loop.sockets.add(this)
    }

    open fun close() {
        channel.close()
        closed.complete(Unit)
        loop.sockets.remove(this)
    }

    suspend fun awaitLoop() = common.util.ext.awaitLoop(loop)

    suspend fun write(list: BufferList) = writing.withLock {
        for (buffer in list.take())
            while (buffer.hasRemaining()) loop.io<Int> { channel.write(buffer, null, it) }
    }

    // The end of the stream, or a failed read, closes the socket.
    suspend fun read(buffer: ByteBuffer): Int {
        val count = try {
            loop.io<Int> { channel.read(buffer, null, it) }
        } catch (e: Throwable) {
            close()
            throw e
        }
        if (count < 0) close()
        return count
    }

    suspend fun drain() {
        val buffer = ByteBuffer.allocate(8192)
        while (read(buffer) >= 0) buffer.clear()
    }
}

// A listening socket: the connections it accepts, until it is closed.
class ListeningSocket<out T : AsyncSocket>(val connections: ReceiveChannel<T>, private val closer: () -> Unit) {
    fun close() = closer()
}

// Reads a socket by lines and by counts of bytes.
class LineReader(private val socket: AsyncSocket) {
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
class Pipe(private val highWater: Int, private val drained: () -> Unit) {
    constructor(drained: () -> Unit) : this(65536, drained)

    private val queue = Channel<ByteBuffer>(Channel.UNLIMITED)
    private val queued = AtomicInteger()

    // Takes the list's bytes; says whether the pipe is still below its high water mark.
    fun write(list: BufferList): Boolean {
        for (buffer in list.take()) {
            queued.addAndGet(buffer.remaining())
            queue.trySend(buffer)
        }
        return queued.get() < highWater
    }

    fun end() {
        queue.close()
    }

    private fun taken(buffer: ByteBuffer) {
        if (queued.addAndGet(-buffer.remaining()) == 0) drained()
    }

    suspend fun drain() {
        for (buffer in queue) taken(buffer)
    }

    suspend fun copyTo(socket: AsyncSocket) {
        val out = BufferList()
        while (true) {
            val buffer = select<ByteBuffer?> {
                queue.onReceiveCatching { it.getOrNull() }
                socket.closed.onAwait { throw ClosedChannelException() }
            } ?: return
            taken(buffer)
            out.add(buffer)
            socket.write(out)
        }
    }
}

// Suspends until the block calls one of the two.
object Callbacks {
    suspend fun <T> await(block: (resolve: (T) -> Unit, reject: (Throwable) -> Unit) -> Unit): T {
        val result = CompletableDeferred<T>()
        block({ result.complete(it) }, { result.completeExceptionally(it) })
        return result.await()
    }
}
