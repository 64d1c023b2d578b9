// Stand-in for the async socket library, which is not served: an event loop, one thread that the
// coroutines awaiting it run on, and the java.nio channels whose completions it resumes.
package async.event.core.loop

import async.event.core.Affinity
import async.event.core.AsyncSocket
import async.event.core.ListeningSocket
import async.event.core.Promise
import kotlinx.coroutines.channels.Channel
import java.net.InetSocketAddress
import java.net.StandardSocketOptions
import java.nio.channels.AsynchronousServerSocketChannel
import java.nio.channels.CompletionHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class EventLoop : Affinity, Executor {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "EventLoop").apply { isDaemon = true } }
    override val loop get() = this

    // Once released, what is still resumed runs where it completes.
    override fun execute(command: Runnable) = if (executor.isShutdown) command.run() else executor.execute(command)

    val sockets: MutableSet<AsyncSocket> = ConcurrentHashMap.newKeySet()

    // Closes the sockets that run on this loop, then stops it.
    fun release() {
        for (socket in sockets) socket.close()
        executor.shutdown()
    }

    // Starts an asynchronous channel operation and resumes on this loop when it completes.
    suspend fun <T> io(start: (CompletionHandler<T, Any?>) -> Unit): T = suspendCoroutine { continuation ->
        start(object : CompletionHandler<T, Any?> {
            override fun completed(result: T, attachment: Any?) = execute { continuation.resume(result) }
            override fun failed(error: Throwable, attachment: Any?) = execute { continuation.resumeWithException(error) }
        })
    }

    fun listen(host: String, port: Int): ListeningSocket<AsyncSocket> {
        val server = AsynchronousServerSocketChannel.open().setOption(StandardSocketOptions.SO_REUSEADDR, true)
            .bind(InetSocketAddress(host, port))
        val connections = Channel<AsyncSocket>(Channel.UNLIMITED)
        Promise {
            try {
                while (true) connections.send(AsyncSocket(this, io { server.accept(null, it) }))
            } finally {
                connections.close()
            }
        }
        return ListeningSocket(connections) { server.close() }
    }

    companion object {
        val default = EventLoop()
    }
}
