// Stand-in for the async socket library, which is not served: a TLS connection over a socket, its
// data and handshake going through the app/tls engine actions.
package shared.util.extensions

import app.buffers.BufferList
import app.buffers.ByteCounter
import app.tls.EngineHandshakeStatus
import app.tls.EngineState
import app.tls.EngineStatus
import app.tls.StatusSwitchMap
import app.tls.UnwrapAction
import app.tls.WrapCountAction
import async.event.core.Promise
import async.event.core.AsyncSocket
import java.nio.ByteBuffer
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult

class TlsSocket(val socket: AsyncSocket, val engine: SSLEngine) {
    // Ciphertext from the peer, in write mode.
    val netIn: ByteBuffer = ByteBuffer.allocate(engine.session.packetBufferSize)
    val written = ByteCounter()
    val received = ByteCounter()

    private fun handshakeStatus(status: SSLEngineResult.HandshakeStatus) =
        when (StatusSwitchMap.`$SwitchMap$javax$net$ssl$SSLEngineResult$HandshakeStatus`[status.ordinal]) {
            1 -> EngineHandshakeStatus.NEED_TASK
            2, 3 -> EngineHandshakeStatus.FINISHED
            4 -> EngineHandshakeStatus.NEED_UNWRAP
            5 -> EngineHandshakeStatus.NEED_WRAP
            else -> throw IllegalStateException("handshake status $status")
        }

    private fun state(result: SSLEngineResult) = EngineState(
        when (StatusSwitchMap.`$SwitchMap$javax$net$ssl$SSLEngineResult$Status`[result.status.ordinal]) {
            1 -> EngineStatus.CLOSED
            2 -> EngineStatus.OK
            4 -> EngineStatus.BUFFER_UNDERFLOW
            else -> throw IllegalStateException("engine status ${result.status}")
        }, handshakeStatus(result.handshakeStatus))

    // Encrypts the plaintext and writes it, in order, without waiting for the write.
    fun send(plaintext: BufferList) {
        do {
            val output = ByteBuffer.allocate(engine.session.packetBufferSize)
            val result = WrapCountAction(plaintext, written, engine).invoke(output)
            val packet = BufferList()
            packet.add(output.flip())
            Promise { socket.write(packet) }
        } while (state(result).status == EngineStatus.OK && plaintext.hasRemaining())
    }

    // Decrypts what has come in as far as it goes; the plaintext is appended to the list.
    fun unwrap(plaintext: BufferList): EngineState {
        val output = BufferList()
        output.add(ByteBuffer.allocate(engine.session.applicationBufferSize))
        netIn.flip()
        val result = output.useBuffers(UnwrapAction(engine, netIn, received))
        netIn.compact()
        for (buffer in output.take()) if (buffer.position() > 0) plaintext.add(buffer.flip())
        return state(result)
    }

    // Runs the handshake as far as the bytes at hand take it: true once done, false when it needs
    // more from the peer.
    fun step(): Boolean {
        while (true) {
            when (handshakeStatus(engine.handshakeStatus)) {
                EngineHandshakeStatus.NEED_TASK -> engine.delegatedTask?.run()
                EngineHandshakeStatus.NEED_WRAP -> send(BufferList())
                EngineHandshakeStatus.NEED_UNWRAP -> if (unwrap(BufferList()).status == EngineStatus.BUFFER_UNDERFLOW) return false
                EngineHandshakeStatus.FINISHED -> return true
            }
        }
    }

    // The next plaintext from the peer, or null once the connection has closed.
    suspend fun read(): BufferList? {
        while (true) {
            val plaintext = BufferList()
            val state = unwrap(plaintext)
            when {
                plaintext.hasRemaining() -> return plaintext
                state.status == EngineStatus.CLOSED -> return null
                state.status == EngineStatus.BUFFER_UNDERFLOW -> if (socket.read(netIn) < 0) return null
                // Handshake messages after the handshake.
                else -> step()
            }
        }
    }
}
