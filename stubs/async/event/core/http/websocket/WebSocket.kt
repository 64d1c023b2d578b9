// Stand-in for the async socket library, which is not served: a websocket (RFC 6455 frames) over a
// socket, and a socket itself. A client masks what it sends. messages ends with an error when the
// socket closes.
package async.event.core.http.websocket

import app.buffers.BufferList
import async.event.core.AsyncSocket
import async.event.core.LineReader
import async.event.core.Promise
import kotlinx.coroutines.channels.Channel
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.random.Random

class WebSocket(socket: AsyncSocket, private val reader: LineReader, private val masked: Boolean) : AsyncSocket(socket.loop, socket.channel) {
    val messages = Channel<WebSocketMessage>(Channel.UNLIMITED)

    init {
        Promise { receive() }
    }

    private suspend fun receive() {
        try {
            var opcode = 0
            var data = ByteArray(0)
            while (true) {
                val head = reader.bytes(2)
                var length = head[1].toInt() and 0x7f
                if (length == 126) length = ByteBuffer.wrap(reader.bytes(2)).short.toInt() and 0xffff
                else if (length == 127) length = ByteBuffer.wrap(reader.bytes(8)).long.toInt()
                val mask = if (head[1].toInt() and 0x80 != 0) reader.bytes(4) else null
                val payload = reader.bytes(length)
                if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                when (val op = head[0].toInt() and 0x0f) {
                    8 -> {
                        send(8, payload)
                        throw IOException("websocket closed")
                    }
                    9 -> send(10, payload)
                    10 -> {}
                    else -> {
                        if (op != 0) opcode = op
                        data += payload
                        if (head[0].toInt() and 0x80 != 0) {
                            messages.send(WebSocketMessage(opcode, data))
                            data = ByteArray(0)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            messages.close(e)
            super.close()
        }
    }

    private suspend fun send(opcode: Int, payload: ByteArray) {
        val frame = ByteArrayOutputStream()
        frame.write(0x80 or opcode)
        val maskBit = if (masked) 0x80 else 0
        when {
            payload.size < 126 -> frame.write(maskBit or payload.size)
            payload.size < 65536 -> frame.write(byteArrayOf((maskBit or 126).toByte(), (payload.size shr 8).toByte(), payload.size.toByte()))
            else -> frame.write(ByteBuffer.allocate(9).put((maskBit or 127).toByte()).putLong(payload.size.toLong()).array())
        }
        val mask = Random.nextBytes(4)
        if (masked) frame.write(mask)
        frame.write(if (masked) ByteArray(payload.size) { (payload[it].toInt() xor mask[it % 4].toInt()).toByte() } else payload)
        val list = BufferList()
        list.add(ByteBuffer.wrap(frame.toByteArray()))
        write(list)
    }

    fun send(text: String) = Promise { send(1, text.toByteArray()) }

    // Sends a close frame first.
    override fun close() {
        Promise {
            try {
                send(8, ByteArray(0))
            } finally {
                super.close()
            }
        }
    }
}

class WebSocketMessage(private val opcode: Int, private val data: ByteArray) {
    // Whether it is a text message.
    fun isText() = opcode == 1

    fun text() = String(data)
}
